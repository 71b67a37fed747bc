/*
 * Prepares a migration package for a DataWorks target and pushes it there. init normalizes names,
 * restores original ids, maps each workflow and node to a target project, clears owners who are
 * not project members, turns relations into parentTargetIds strings, and splits workflows so that
 * each copy holds the nodes of one project. All of these steps edit the shared
 * workflowProjectPackage field in place and rely on running in that order. write then calls
 * submit, which uploads file resources through the shared client and hands the package to the
 * single-node and workflow submitters. Settings come from the task context's JSON configuration
 * text, mostly under its conf object.
 */
package com.aliyun.migration.workflow.migration.dw.newide.module;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.api.plugin.Writer;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.EndPoint;
import com.aliyun.migration.spec.domain.dataworks.node.ResourceFileType;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFunctionResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.AbstractWriter;
import com.aliyun.migration.workflow.migration.common.config.WriterProjectMappingRuleGroup;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;
import com.aliyun.migration.workflow.migration.dw.newide.handler.SingleNodeSubmiter;
import com.aliyun.migration.workflow.migration.dw.newide.handler.WorkflowSubmiter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer for the DataWorks target; init must run before write, because write depends on the
 * client, the node type table and the reshaped package that init builds.
 */
public class DwNewideWriter extends AbstractWriter {

    private static final Logger log = LoggerFactory.getLogger(DwNewideWriter.class);

    /**
     * API client built in init from the writer datasource's ak, sk and endpoint properties; it is
     * shared with both submitters.
     */
    protected DwNewideClient client;
    /**
     * Node type table used to turn source node type codes into target type names; init replaces
     * the default table when a readable xls path is configured.
     */
    protected DataWorksNodeTypeUtils dataWorksNodeTypeUtils;
    // crazyMode为疯狂模式，开启后不会轮询导入结果，也不会调接口验证导入结果
    protected Boolean crazyMode = false;
    /**
     * Builds the client and reshapes the package. The steps below depend on each other: ids are
     * restored before relations are resolved, projects are assigned before owners are checked, and
     * the split runs last so it sees final project ids. Throws PROJECT_CONF_NOT_FOUND when no
     * numeric project id is configured.
     */
    @Override
    public Writer init(TaskContext taskContext) {
        super.init(taskContext);
        // A blank configuration becomes an empty JSON object so the later parseObject calls get
        // valid JSON; a missing conf key then still fails, and that failure is caught.
        if(StringUtils.isBlank(taskContext.getBwmConfiguration())){
            taskContext.setBwmConfiguration("{}");
        }
        log.info("当前配置提交规则：{}", JSONObject.toJSONString(taskContext.getBwmConfiguration()));
        Datasource scheduleDataSource = taskContext.getWriterDatasource();
        Map<String, String> properties = scheduleDataSource.getProperties();
        String projectIdStr = properties.get("project_id");
        String projectNameStr = properties.get("project_name");
        // The project id falls back to the "project" property when "project_id" is blank.
        if (StringUtils.isBlank(projectIdStr)) {
            projectIdStr = properties.get("project");
        }
        // isDigits rejects null, empty and signed or decimal text, so a missing id or a value such
        // as "-3" stops init here.
        if (!NumberUtils.isDigits(projectIdStr)) {
            log.error("Project id is not number or not found");
            throw BwmException.asBwmException(BwmServiceErrorCode.PROJECT_CONF_NOT_FOUND);
        }

        // Credentials from these two environment variables replace the datasource's ak and sk, but
        // only when both are non-blank; the datasource properties map itself is overwritten.
        String env_ak = System.getenv("LHM_DW_AK");
        String env_sk = System.getenv("LHM_DW_SK");
        if (StringUtils.isNotBlank(env_ak)&&StringUtils.isNotBlank(env_sk)){
            properties.put("ak", env_ak);
            properties.put("sk", env_sk);
        }

        EndPoint endpoint = EndPoint.getEndPoint(properties.get("endpoint"));
        client = new DwNewideClient(properties.get("ak"), properties.get("sk"),
                null, properties.get("endpoint"),endpoint.getName());

        // 从taskcontext的bwmConfiguration中提取qps限制信息，如果有，就设置
        // 如果没有，就设置默认值
        try {
            // Reads conf."qps.limit". A missing conf object, a missing key (parseInt(null)) or a
            // non-numeric value all throw and are caught below, so the client keeps whatever limit
            // it was created with.
            String qpsLimit = ((JSONObject) JSONObject.parseObject(taskContext.getBwmConfiguration()).get("conf")).getString("qps.limit");
            // 转为int类型
            client.qpsControl(Integer.parseInt(qpsLimit));
        } catch (Exception e) {
            log.info("未找到有效的qps设置，默认设置为5");
        }

        // 从taskcontext的bwmConfiguration中提取crazyMode信息，如果有，就设置
        // 如果没有，设置为默认值false
        try {
            // Only a non-null boolean read from conf."crazy.mode" overrides the field; if conf is
            // absent, the cast or lookup throws and the field stays false.
            Boolean crazyModeSetting = ((JSONObject) JSONObject.parseObject(taskContext.getBwmConfiguration()).get("conf")).getBoolean("crazy.mode");
            if (crazyModeSetting != null) {
                crazyMode = crazyModeSetting;
            }
            // 如果crazyMode为true，就打印提示
            if ( crazyMode) {
                log.info("\n"
                        + "疯狂模式开启！\n"
                        + "不再等待导入完成、不再验证导入结果，谨慎使用。\n"
                        + "该模式下工具不对导入结果负责！\n"
                        + "如遇到问题请回归常规模式！\n"
                        + "导入报告无正常显示。");
            }
        } catch (Exception e) {
            log.info("未找到有效的crazyMode设置，默认设置为false");
        }

        // The package is loaded here and every later step mutates this same object in place.
        this.workflowProjectPackage = getWorkflowPackage();

        // 处理前先做标准化
        PackageNormalization(workflowProjectPackage);

        // 将package中的id替换为原始id
        RefreshIdInPackage(workflowProjectPackage);

        // 获取当前endpoint对应的nodetype
        dataWorksNodeTypeUtils = new DataWorksNodeTypeUtils();

        // A missing "dataworks.node.type.xls" key gives a null path, and new File(null) throws
        // NullPointerException; that lands in the catch, and the default table created just above
        // stays in use.
        try {
            // 获取配置
            String nodeTypeXls = ((JSONObject) JSONObject.parseObject(taskContext.getBwmConfiguration()).get("conf")).getString("dataworks.node.type.xls");
            // 检查文件是否存在
            File nodeTypeXlsFile = new File(nodeTypeXls);
            if (nodeTypeXlsFile.exists()) {
                // 如果文件存在，使用文件路径
                dataWorksNodeTypeUtils = new DataWorksNodeTypeUtils(nodeTypeXlsFile);
                log.info("DataWorks节点类型配置获取成功, nodeTypeXlsFile: {}", nodeTypeXlsFile.getAbsolutePath());
            } else {
                log.info("DataWorks节点类型配置获取失败, nodeTypeXlsFile不存在: {}", nodeTypeXlsFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.warn("DataWorks节点类型配置获取失败，使用默认CodeProgramType");
        }

        // The endpoint is set on whichever table survived, default or file-based, before
        // adaptNodeType runs inside freshProjectInfoInPackage.
        dataWorksNodeTypeUtils.setEndPoint(endpoint);

        WriterProjectMappingRuleGroup writerProjectMappingRuleGroup;
        // The check is a plain substring test on the raw configuration text; when it matches, the
        // value of the top-level "project.mapping" key is passed to the rule group as a JSON
        // string, otherwise every item falls back to the configured project id and name.
        if (taskContext.getBwmConfiguration() == null || !taskContext.getBwmConfiguration().contains("project.mapping")) {
            writerProjectMappingRuleGroup = new WriterProjectMappingRuleGroup(null, projectIdStr, projectNameStr);
        } else {
            writerProjectMappingRuleGroup = new WriterProjectMappingRuleGroup(JSONObject.parseObject(taskContext.getBwmConfiguration()).get("project.mapping").toString(), projectIdStr, projectNameStr);
        }
        // Assigns target projects and adapts node types; checkOwner and the split both read the
        // project ids written here.
        freshProjectInfoInPackage(writerProjectMappingRuleGroup);

        // 校验owner是否有效，若无效置空
        checkOwner(workflowProjectPackage);

        // 获取workflow的parentTargetIds
        findParentForEachNode();

        // 拆分workflow，每个项目中的节点归到一个workflow中
        splitWorkflowByTargetProject();
        // 节点没有trigger时，使用所在工作流的第一个trigger
        workflowProjectPackage.getWorkflowList()
                .forEach(
                        wf -> {
                            if (wf.getTriggers() != null && wf.getTriggers().size() > 0) {
                                wf.getWorkflowNodes().forEach(
                                        node -> {
                                            if (Objects.isNull(node.getTrigger())) {
                                                node.setTrigger(wf.getTriggers().get(0));
                                            }
                                        }
                                );
                            }
                        }
                );
        this.taskContext.setWorkflowProjectPackage(workflowProjectPackage);
        return this;
    }

    // 标准化，规整content数据
    // 规范工作流名称，并为重名节点添加序号
    private void PackageNormalization(WorkflowProjectPackage workflowProjectPackage) {
        // A null or empty workflow list leaves the package untouched.
        if (workflowProjectPackage.getWorkflowList() == null || workflowProjectPackage.getWorkflowList().isEmpty()) {
            return;
        }
        // 工作流层面
        workflowProjectPackage
                .getWorkflowList()
                .forEach(
                        wf -> {
                            wf.setWorkflowName(WorkflowConverter.nameStandard(wf.getWorkflowName()));
                            // A workflow without nodes still gets its name standardized above
                            // before this early return.
                            if (wf.getWorkflowNodes() == null || wf.getWorkflowNodes().isEmpty()) {
                                return;
                            }
                            // 节点层面
                            Map<String, Integer> nodeNameCount = new HashMap<>();
                            wf.getWorkflowNodes().forEach(
                                    node -> {
                                        if (nodeNameCount.containsKey(node.getNodeName())) {
                                            // 改名，保证唯一
                                            String nodeName = node.getNodeName();
                                            Integer index = nodeNameCount.get(nodeName)+1;
                                            node.setNodeName(nodeName + "_" + index);
                                            nodeNameCount.put(nodeName, index);
                                        } else {
                                            nodeNameCount.put(node.getNodeName(), 1);
                                        }
                                    }
                            );
                        }
                );
    }

    /**
     * Where a workflow or node carries the custom property MigrationOriginalId, that value is
     * restored as its id and the current id is kept in the T-prefixed field. The
     * current-to-original map built in the first pass is then used to rewrite relation endpoints
     * and sub-process scripts. Ids without that property stay as they are and are never rewritten.
     */
    protected void RefreshIdInPackage(WorkflowProjectPackage workflowProjectPackage) {
        // 当前id => 原始id
        Map<String, String> idMap = new HashMap<>();

        // 遍历所有workflow，把他们的id和对应子节点的id都替换为原始id
        if (workflowProjectPackage.getWorkflowList() != null && !workflowProjectPackage.getWorkflowList().isEmpty()) {
            workflowProjectPackage.getWorkflowList().forEach(
                    wf -> {
                        if (wf.getCustomProperties() != null && wf.getCustomProperties().containsKey("MigrationOriginalId")) {
                            // The current id is saved before it is overwritten, so the map entry
                            // below pairs current id to original id; for example, id 7 with
                            // original 1001 maps "7" to "1001".
                            wf.setTWorkflowId(wf.getWorkflowId());
                            wf.setWorkflowId(wf.getCustomProperties().get("MigrationOriginalId").toString());
                            idMap.put(wf.getTWorkflowId(), wf.getWorkflowId());
                        }
                        if (wf.getWorkflowNodes() != null && !wf.getWorkflowNodes().isEmpty()) {
                            wf.getWorkflowNodes().forEach(
                                    node -> {
                                        if (node.getCustomProperties() != null && node.getCustomProperties().containsKey("MigrationOriginalId")) {
                                            // The workflow's id has already been restored above,
                                            // so a node with an original id records the workflow's
                                            // original id; nodes without the property keep their
                                            // previous workflowId.
                                            node.setWorkflowId(wf.getWorkflowId());
                                            node.setTNodeId(node.getNodeId());
                                            node.setNodeId( node.getCustomProperties().get("MigrationOriginalId").toString());
                                            idMap.put(node.getTNodeId(), node.getNodeId());
                                        }
                                    }
                            );
                        }
                    }
            );
        }

        // 调度关系中的id也更新
        if (workflowProjectPackage.getWorkflowList() != null && !workflowProjectPackage.getWorkflowList().isEmpty()) {
            workflowProjectPackage.getWorkflowList().forEach(
                    wf -> {
                        if (wf.getNodeRelations() != null && !wf.getNodeRelations().isEmpty()) {
                            wf.getNodeRelations().forEach(
                                    relationPackage -> {
                                        // Endpoints missing from the map, such as ids of items
                                        // without an original id, are left unchanged.
                                        if (!StringUtils.isEmpty(relationPackage.getFrom()) && idMap.containsKey(relationPackage.getFrom())) {
                                            relationPackage.setFrom(idMap.get(relationPackage.getFrom()));
                                        }
                                        if (!StringUtils.isEmpty(relationPackage.getTo()) && idMap.containsKey(relationPackage.getTo())) {
                                            relationPackage.setTo(idMap.get(relationPackage.getTo()));
                                        }
                                    }
                            );
                        }
                    }
            );
        }

        // 子流程节点脚本中引用的id也更新
        if (CollectionUtils.isNotEmpty(workflowProjectPackage.getWorkflowList())) {
            workflowProjectPackage.getWorkflowList().forEach(
                    wf -> {
                        if (CollectionUtils.isNotEmpty(wf.getWorkflowNodes())) {
                            wf.getWorkflowNodes().forEach(
                                    node -> {
                                        // The static lookup is used because the instance table has
                                        // not been created yet at this point in init; for a
                                        // sub-process node, the script holds the id of the
                                        // workflow it calls.
                                        if (StringUtils.isNotBlank(node.getNodeType()) && DataWorksNodeTypeUtils.CustomCodeProgramType.getNodeType(node.getNodeType()).equals(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS)) {
                                            String subProcessId = node.getScript();
                                            if (idMap.containsKey(subProcessId)) {
                                                node.setScript(idMap.get(subProcessId));
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
        }
    }

    /**
     * Clears owners that cannot be verified as members of the item's project. A null project id or
     * a null owner also results in a null owner.
     */
    private void checkOwner(WorkflowProjectPackage workflowProjectPackage){
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        if (workflowList == null || workflowList.size() == 0){
            return;
        }
        // Member id lists are cached per project id, so each project is queried at most once
        // across all workflows and nodes.
        Map<String, List<String>> projectMemberMap = new HashMap<>();
        for (Workflow workflow : workflowList) {
            // 校验owner id是否为project的member，若不是，设置为空
            if (workflow.getProjectId() == null || workflow.getOwner() == null){
                workflow.setOwner(null);
            } else {
                if (!projectMemberMap.containsKey(workflow.getProjectId())){
                    try{
                        projectMemberMap.put(workflow.getProjectId(), client.listProjectMemberId(workflow.getProjectId()));
                    } catch (Exception e){
                        // 获取成员失败时按无成员处理，任务继续
                        projectMemberMap.put(workflow.getProjectId(), new ArrayList<>());
                    }
                }
                // Owners are compared against member ids by exact string equality; after a failed
                // lookup the list is empty, so every owner in that project is cleared.
                if (!projectMemberMap.get(workflow.getProjectId()).contains(workflow.getOwner())){
                    workflow.setOwner(null);
                }
            }
            // 所有node同理
            if (workflow.getWorkflowNodes() == null || workflow.getWorkflowNodes().size() == 0){
                continue;
            }
            for (WorkflowNode node : workflow.getWorkflowNodes()) {
                if (node.getProjectId() == null || node.getOwner() == null){
                    node.setOwner(null);
                } else {
                    if (!projectMemberMap.containsKey(node.getProjectId())){
                        try{
                            projectMemberMap.put(node.getProjectId(), client.listProjectMemberId(node.getProjectId()));
                        } catch (Exception e){
                            // 获取成员失败时按无成员处理，任务继续
                            projectMemberMap.put(node.getProjectId(), new ArrayList<>());
                        }
                    }
                    if (!projectMemberMap.get(node.getProjectId()).contains(node.getOwner())){
                        node.setOwner(null);
                    }
                }
            }
        }
    }

    /**
     * Turns the relations of every workflow into parent references of the form projectName.id.
     * Child nodes collect them in their parentTargetIds list, and child workflows collect them in
     * the custom property "parentTargetIds". It must run after project names are assigned, because
     * the strings embed them.
     */
    private void findParentForEachNode(){
        List<Workflow> workflowList = this.workflowProjectPackage.getWorkflowList();
        if (workflowList == null || workflowList.size() == 0){
            return;
        }
        // Nodes are indexed by id across all workflows, so relations in one workflow can point to
        // nodes in another; with duplicate node ids, the node seen last wins.
        Map<String, WorkflowNode> nodeMap = new HashMap<>();
        Map<String, List<Workflow>> workflowMap = new HashMap<>();
        for (Workflow workflow : workflowList) {
            // 为每一个workflownode添加上一个ParentTargetIds字段，初始为空列表
            if (workflow.getWorkflowNodes() != null && workflow.getWorkflowNodes().size() > 0){
                for (WorkflowNode node : workflow.getWorkflowNodes()) {
                    // Every node's parent list is reset to an empty list here, so a second run
                    // does not duplicate entries and nodes with no parent end up with an empty
                    // list rather than null.
                    node.setParentTargetIds(new ArrayList<>());
                    nodeMap.put(node.getNodeId(), node);
                }
            }
            // 维护另一张map，key是workflowId，value是对应的工作流
            if (! workflowMap.containsKey(workflow.getWorkflowId())){
                workflowMap.put(workflow.getWorkflowId(), new ArrayList<>());
            }
            workflowMap.get(workflow.getWorkflowId()).add(workflow);
        }
        // 为每个node查找父节点，并加入到父节点对应的列表中
        for (Workflow workflow : workflowList) {
            // Relations whose endpoints are not found in the maps, or whose type matches no branch
            // below, are ignored.
            if (workflow.getNodeRelations() == null || workflow.getNodeRelations().size() <= 0){
                continue;
            }
            for (RelationPackage relation : workflow.getNodeRelations()) {
                // 节点 -> 节点
                if (relation.getReType().equals(RelationPackage.ReType.NODE) && nodeMap.containsKey(relation.getFrom()) && nodeMap.containsKey(relation.getTo())){
                    WorkflowNode parentNode = nodeMap.get(relation.getFrom());
                    WorkflowNode childNode = nodeMap.get(relation.getTo());
                    // 若from节点为控制节点，则需要对它的script进行修改
                    if (dataWorksNodeTypeUtils.getNodeType(parentNode.getNodeType()).equals(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_BRANCH)){
                        JSONArray condition = JSONArray.parseArray(parentNode.getScript());
                        for (int i = 0;i<condition.size();i++) {
                            JSONObject conditionItem = condition.getJSONObject(i);
                            // Case with a dedicated output. For project p, parent 5 and child 42,
                            // an entry whose nodeoutput contains "to42_" becomes "p.5to42_out",
                            // and the child gets the parent "p.5to42".
                            if (conditionItem.containsKey("nodeoutput") && conditionItem.getString("nodeoutput").contains("to"+childNode.getNodeId()+"_")){
                                // 存在对应output，则修改它
                                String relationName = parentNode.getProjectName()+"."+parentNode.getNodeId()+"to"+childNode.getNodeId();
                                conditionItem.put("nodeoutput", relationName + "_out");
                                childNode.getParentTargetIds().add(relationName);
                            }
                            else if (conditionItem.containsKey("nodeoutput") && ("." + conditionItem.getString("nodeoutput")).contains("." + childNode.getNodeId()+"_")) {
                                // 若没有单独出线，把控制节点和其他节点的连接当做正常的依赖进行依赖配置
                                String relationName = parentNode.getProjectName()+"."+parentNode.getNodeId();
                                childNode.getParentTargetIds().add(relationName);
                                conditionItem.put("nodeoutput", relationName + "_out");
                            }
                        }
                        // The rewritten array is serialized back, so later readers of the
                        // controller's script see the new output names.
                        parentNode.setScript(condition.toJSONString());
                    }
                    else{
                        childNode.getParentTargetIds().add(parentNode.getProjectName() + "." + parentNode.getNodeId());
                    }
                }
                // 工作流 -> 节点
                else if (relation.getReType().equals(RelationPackage.ReType.WORKFLOW_NODE) && workflowMap.containsKey(relation.getFrom()) && nodeMap.containsKey(relation.getTo())){
                    List<Workflow> parentWorkflows = workflowMap.get(relation.getFrom());
                    WorkflowNode childNode = nodeMap.get(relation.getTo());
                    parentWorkflows.forEach(
                            parentWorkflow -> {
                                // 维护workflownode自己的parentTargetIds
                                childNode.getParentTargetIds().add(parentWorkflow.getProjectName() + "." + parentWorkflow.getWorkflowId());
                            }
                    );
                }
                // 节点 -> 工作流
                else if (relation.getReType().equals(RelationPackage.ReType.NODE_WORKFLOW) && nodeMap.containsKey(relation.getFrom()) && workflowMap.containsKey(relation.getTo())){
                    WorkflowNode parentNode = nodeMap.get(relation.getFrom());
                    List<Workflow> childWorkflows = workflowMap.get(relation.getTo());
                    childWorkflows.forEach(
                            childWorkflow -> {
                                if (childWorkflow.getCustomProperties() == null) {
                                    childWorkflow.setCustomProperties(new HashMap<>());
                                }
                                if (!childWorkflow.getCustomProperties().containsKey("parentTargetIds")){
                                    childWorkflow.getCustomProperties().put("parentTargetIds", new ArrayList<>());
                                }
                                ((ArrayList) childWorkflow.getCustomProperties().get("parentTargetIds")).add(parentNode.getProjectName() + "." + parentNode.getNodeId());
                            }
                    );
                }
                // 工作流 -> 工作流
                else if (relation.getReType().equals(RelationPackage.ReType.WORKFLOW) && workflowMap.containsKey(relation.getFrom()) && workflowMap.containsKey(relation.getTo())){
                    List<Workflow> parentWorkflows = workflowMap.get(relation.getFrom());
                    List<Workflow> childWorkflows = workflowMap.get(relation.getTo());
                    parentWorkflows.forEach(
                            parentWorkflow -> {
                                childWorkflows.forEach(
                                        childWorkflow -> {
                                            if (childWorkflow.getCustomProperties() == null) {
                                                childWorkflow.setCustomProperties(new HashMap<>());
                                            }
                                            if (!childWorkflow.getCustomProperties().containsKey("parentTargetIds")){
                                                childWorkflow.getCustomProperties().put("parentTargetIds", new ArrayList<>());
                                            }
                                            ((ArrayList) childWorkflow.getCustomProperties().get("parentTargetIds")).add(parentWorkflow.getProjectName() + "." + parentWorkflow.getWorkflowId());
                                        }
                                );
                            }
                    );
                }
            }
        }
    }

    protected void createFolder(String folderPath, String projectId, String workflowName) {

    }

    /**
     * Applies the mapping rules. Each workflow and each of its nodes is resolved separately, so
     * nodes can land in a project other than their workflow's. Attached files and functions follow
     * their owner's target project. Nodes also receive the workflow name, a trigger, the script
     * path prefix and a target node type name. The workflow list must be non-null here.
     */
    protected void freshProjectInfoInPackage(WriterProjectMappingRuleGroup writerProjectInfoRule) {
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        for(Workflow workflow: workflowList){
            // The pair's key is the target project id and its value is the project name.
            Pair<String, String> targetProjectInfo = writerProjectInfoRule.getTargetProjectId4Workflow(workflow);
            workflow.setProjectId(targetProjectInfo.getKey());
            workflow.setProjectName(targetProjectInfo.getValue());
            supplyFileAndFunction(workflow.getFiles(), workflow.getFunctions(), targetProjectInfo.getKey());
            List<WorkflowNode> workflowNodes = workflow.getWorkflowNodes();
            if(CollectionUtils.isNotEmpty(workflowNodes)){
                for(WorkflowNode node: workflowNodes){
                    targetProjectInfo = writerProjectInfoRule.getTargetProjectId4Node(node);
                    node.setProjectName(targetProjectInfo.getValue());
                    node.setProjectId(targetProjectInfo.getKey());
                    supplyFileAndFunction(node.getFiles(), node.getFunctions(), targetProjectInfo.getKey());
                    // 给工作流下的node设置工作流名称
                    node.setWorkflowName(workflow.getWorkflowName());

                    // 给node设置scriptPathPrefix
                    if(Objects.isNull(workflowProjectPackage.getFilePath())){
                        log.warn("not.found.project.prefix.path");
                    }
                    // 复制trigger到node里面
                    supplyTriggerNode(workflow.getTriggers(), node);
                    node.setScriptPathPreFix(workflowProjectPackage.getFilePath());
                    adaptNodeType(node);
                }
            }
        }
        // Package-level file resources get a project from their own rule, independent of any
        // workflow.
        if(CollectionUtils.isNotEmpty(workflowProjectPackage.getFiles())){
            for(WorkflowFileResource fileResource: workflowProjectPackage.getFiles()){
                Pair<String, String> targetProjectInfo = writerProjectInfoRule.getTargetProjectId4FileResource(fileResource);
                fileResource.setProjectId(targetProjectInfo.getKey());
            }
        }

    }

    protected Long existWorkflowId(Workflow workflow) {
        return null;
    }

    protected Long createWorkflowBaseReal(Workflow workflow) throws Exception {
        return null;
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * The package is stored as the target package only after submit returns, so it then holds
     * whatever changes the upload and the submitters made.
     */
    public String write() {
        String result = submit();
        taskContext.setTargetWorkflowProjectPackage(workflowProjectPackage);
        return result;
    }


    /**
     * Uploads resources first, then imports standalone nodes, then workflows, all with the same
     * client, type table and crazyMode flag. Returns the package's project name, or null when the
     * package has no project.
     */
    public String submit() {
        WorkflowProject workflowProject = workflowProjectPackage.getWorkflowProject();

        UploadResource(workflowProjectPackage);

        SingleNodeSubmiter singleNodeSubmiter = new SingleNodeSubmiter(workflowProjectPackage, taskContext, dataWorksNodeTypeUtils, client, crazyMode);
        singleNodeSubmiter.importSingleNodes();

        WorkflowSubmiter workflowSubmiter = new WorkflowSubmiter(workflowProjectPackage, taskContext, dataWorksNodeTypeUtils, client, crazyMode);
        workflowSubmiter.importWorkflows();

        return workflowProject == null? null: workflowProject.getName();
    }

    /**
     * Creates or updates each local file resource in its target project. Resources are grouped by
     * project id from both the workflows and the package, and each project's existing resources
     * are listed once as a map from path to resource id. Missing or directory files are skipped,
     * and a failed create or update is logged without stopping the loop.
     */
    public void UploadResource(WorkflowProjectPackage workflowProjectPackage) {
        // 创建一个projectId与fileResource的映射表
        Map<String, List<WorkflowFileResource>> projectResource = new HashMap<>();
        // 遍历所有workflow，将它们的fileResource放到map中
        if (CollectionUtils.isNotEmpty(workflowProjectPackage.getWorkflowList())) {
            for (Workflow wf : workflowProjectPackage.getWorkflowList()) {
                if (CollectionUtils.isNotEmpty(wf.getFiles())) {
                    for (WorkflowFileResource workflowFileResource : wf.getFiles()) {
                        // Workflow files are grouped under the workflow's project id, not the
                        // file's own, which freshProjectInfoInPackage has already set to the same
                        // value.
                        if (!projectResource.containsKey(wf.getProjectId())) {
                            projectResource.put(wf.getProjectId(), new ArrayList<>());
                        }
                        projectResource.get(wf.getProjectId()).add(workflowFileResource);
                    }
                }
            }
        }
        // 将projectPackage中的fileResource也放到map中
        if (CollectionUtils.isNotEmpty(workflowProjectPackage.getFiles())) {
            for (WorkflowFileResource workflowFileResource : workflowProjectPackage.getFiles()) {
                if (!projectResource.containsKey(workflowFileResource.getProjectId())) {
                    projectResource.put(workflowFileResource.getProjectId(), new ArrayList<>());
                }
                projectResource.get(workflowFileResource.getProjectId()).add(workflowFileResource);
            }
        }

        // 根据map中的projectId，获取Map<projectId，existedProjectResourcePathId>
        Map<String, Map<String, String>> existedProjectResource = new HashMap<>();
        for (String projectId : projectResource.keySet()) {
            // One listing call per project; an exception thrown here is not caught and ends the
            // whole upload.
            existedProjectResource.put(projectId, client.listResourcePathId(projectId));
        }

        // 遍历map中的projectId和fileResource
        for (String projectId : projectResource.keySet()) {
            for (WorkflowFileResource workflowFileResource : projectResource.get(projectId)) {
                File localFile = new File(workflowFileResource.getPath());
                if (!localFile.exists()) {
                    log.error("file not exist: " + workflowFileResource.getPath());
                    continue;
                }
                if (localFile.isDirectory()) {
                    log.warn("file is directory, skip upload: " + workflowFileResource.getPath());
                    continue;
                }
                // The project id on the resource is overwritten with the key it was grouped under.
                workflowFileResource.setProjectId(projectId);
                // Example: folder "/res/" and name "a.jar" give "/res//a.jar". The double slash
                // collapses to "/res/a.jar", and the leading slash is stripped to give
                // "res/a.jar", the form that is looked up in the existing-path map.
                String targetPath = workflowFileResource.getFolder() + "/" + workflowFileResource.getName();
                // 将targetPath中的//替换为/
                targetPath = targetPath.replaceAll("//", "/");
                if (targetPath.startsWith("/")) {
                    targetPath = targetPath.substring(1);
                }
                // 如果fileResource已存在，就更新它
                if (existedProjectResource.get(projectId).containsKey(targetPath)) {
                    // 先获取已存在的fileResource详细信息
                    String targetFileResourceId = existedProjectResource.get(projectId).get(targetPath);
                    // The current spec is read outside the try, so a failure here is not caught by
                    // the update's handler.
                    String spec = client.getResourceDetail(projectId, targetFileResourceId);
                    try {
                        client.updateResource(projectId,
                                existedProjectResource.get(projectId).get(targetPath),
                                spec,
                                localFile);
                    } catch (Exception e) {
                        log.error("update resource error", e);
                    }
                }
                // 如果fileResource不存在，就创建它
                else {
                    try {
                        // 通过client将fileResource上传到projectId下的targetPath
                        client.createResource(projectId,
                                workflowFileResource.getName(),
                                targetPath,
                                ResourceFileType.of(workflowFileResource.getFileType()),
                                localFile);
                    } catch (Exception e) {
                        log.error("create resource error", e);
                    }
                }
            }
        }
    }

    public String writeSingleWorkflow(Workflow workflow) throws Exception {
        return null;
    }

    protected Long existResourceFileId(WorkflowFileResource workflowFileResource, String projectId) {
        return null;
    }

    protected Long createNodeReal(WorkflowNode workflowNode) throws Exception {
        return null;
    }

    protected Long updateNodeReal(WorkflowNode workflowNode, String fieldId) throws Exception {
        return null;
    }

    protected void deleteResourceFile(long projectId, long fileId) throws Exception {

    }

    protected Object createResourceFileReal(WorkflowFileResource workflowFileResource, String projectId, String workflowName) throws Exception {
        return null;
    }

    protected Object createFunctionReal(WorkflowFunctionResource workflowFunctionResource, String projectId, String workflowName) throws Exception {
        return null;
    }

    protected void submitReal(String projectId, String fieldId) {
        return ;
    }


    protected Long getExistedNode(WorkflowNode workflowNode) {
        return null;
    }

    /**
     * Keeps any trigger the node already has; otherwise it uses the first workflow trigger, and
     * null or empty trigger lists change nothing.
     */
    private void supplyTriggerNode(List<WorkflowTrigger> triggers, WorkflowNode workflowNode) {
        if (CollectionUtils.isEmpty(triggers) || workflowNode.getTrigger() != null) {
            return;
        }
        workflowNode.setTrigger(triggers.get(0));
    }

    /**
     * A null list is treated as empty; each resource whose project id differs from the target,
     * including a null one, is set to the target.
     */
    private void supplyFileAndFunction(List<WorkflowFileResource> fileResources, List<WorkflowFunctionResource> functionResources, String projectIdStr) {
        Optional.ofNullable(fileResources).orElse(new ArrayList<>()).forEach(fileResource -> {
            if (!StringUtils.equals(fileResource.getProjectId(), projectIdStr)) {
                fileResource.setProjectId(projectIdStr);
            }
        });
        Optional.ofNullable(functionResources).orElse(new ArrayList<>()).forEach(functionResource -> {
            if (!StringUtils.equals(functionResource.getProjectId(), projectIdStr)) {
                functionResource.setProjectId(projectIdStr);
            }
        });
    }

    /**
     * Maps the source type code to a target type name through the instance table. "VI" and "SQL"
     * are handled explicitly, and every other code goes through the enum lookup. A null type is
     * logged and left null.
     */
    private void adaptNodeType(WorkflowNode node) {
        if(Objects.isNull(node.getNodeType())){
            log.warn("node type is null when adaptnodeType");
            return;
        }
        if (node.getNodeType().equals("VI")) {
            node.setNodeType(dataWorksNodeTypeUtils.getName(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL));
        } else if (node.getNodeType().equals("SQL")) {
            node.setNodeType(dataWorksNodeTypeUtils.getName(DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SQL));
        } else {
            node.setNodeType(dataWorksNodeTypeUtils.getName(DataWorksNodeTypeUtils.CustomCodeProgramType.getNodeType(node.getNodeType())));
        }
    }

    /**
     * Replaces each workflow with one deep copy per target project among the workflow's own and
     * its nodes' projects. Node objects are moved, not copied, and every copy keeps the original
     * workflow id. For example, a project-1 workflow with nodes in projects 1 and 2 becomes two
     * workflows.
     */
    private void splitWorkflowByTargetProject(){
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        List<Workflow> newWorkflowList = new ArrayList<>();
        for(Workflow workflow: workflowList){
            Map<String, Workflow> projectWorkflowMap = new HashMap<>();
            // The copy for the workflow's own project is always kept, even when all nodes go
            // elsewhere, so a workflow is never dropped.
            Workflow defaultWorkflow = BwmJsonUtil.deepCopy(workflow, Workflow.class);
            defaultWorkflow.setWorkflowNodes(new ArrayList<>());
            projectWorkflowMap.put(defaultWorkflow.getProjectId(), defaultWorkflow);
            if(CollectionUtils.isNotEmpty(workflow.getWorkflowNodes())){
                for(WorkflowNode node: workflow.getWorkflowNodes()){
                    String targetProjectId = node.getProjectId();
                    if(!projectWorkflowMap.containsKey(targetProjectId)){
                        // Copies made for a node's project inherit the workflow's triggers, custom
                        // properties and parentTargetIds, but take the project id and name from
                        // the first node that needed the copy.
                        Workflow newWorkflow = BwmJsonUtil.deepCopy(workflow, Workflow.class);
                        newWorkflow.setProjectId(node.getProjectId());
                        newWorkflow.setProjectName(node.getProjectName());
                        newWorkflow.setWorkflowNodes(new ArrayList<>());
                        projectWorkflowMap.put(targetProjectId, newWorkflow);
                    }
                    projectWorkflowMap.get(targetProjectId).getWorkflowNodes().add(node);
                }
            }
            // HashMap values give no fixed order, so the order of the per-project copies in the
            // new list is not defined.
            newWorkflowList.addAll(projectWorkflowMap.values());
        }
        workflowProjectPackage.setWorkflowList(newWorkflowList);
    }
}
