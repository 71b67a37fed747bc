/*
 * Imports converted workflows into target projects and decides, one workflow at a time, whether to
 * create a new definition or overwrite an existing one. importWorkflows orders workflows by the
 * dependency sort and caches each project's existing workflows once. It then converts each
 * workflow, marks those referenced by sub-process nodes as citable, skips those used inside
 * traverse or cycle controllers, and imports or updates the rest. saveSpec runs after conversion
 * and again after a verified import, copying target ids and attributes back onto the source
 * Workflow and its nodes. Every outcome is counted through the task context's StatisticOp.
 * updateWorkflow updates a definition and then each node separately; getWorkflowWithSpec reads
 * back an imported definition in cycle form.
 */
package com.aliyun.migration.workflow.migration.dw.newide.handler;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponseBody;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.ManualWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.NodeMainSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;
import com.aliyun.migration.workflow.migration.dw.newide.tools.DataWorksTopologicalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowSubmiter {
    private static final Logger log = LoggerFactory.getLogger(WorkflowSubmiter.class);

    private WorkflowProjectPackage workflowProjectPackage;
    private TaskContext taskContext;
    protected DataWorksNodeTypeUtils dataWorksNodeTypeUtils;
    protected DwNewideClient client;
    /**
     * When true, both import paths return right after the import call. They skip the wait, the
     * read-back and saveSpec, record no success or failure statistic, and keep only the returned
     * id as the target workflow id.
     */
    protected Boolean crazyMode = false;

    public WorkflowSubmiter(WorkflowProjectPackage workflowProjectPackage,
                            TaskContext taskContext,
                            DataWorksNodeTypeUtils dataWorksNodeTypeUtils,
                            DwNewideClient client,
                            Boolean crazyMode) {
        this.workflowProjectPackage = workflowProjectPackage;
        this.taskContext = taskContext;
        this.dataWorksNodeTypeUtils = dataWorksNodeTypeUtils;
        this.client = client;
        this.crazyMode = crazyMode;
    }

    /**
     * Adds the whole workflow count to the total before any work, so workflows skipped later still
     * count in the total but get no success or failure entry.
     */
    public void importWorkflows() {
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        StatisticOp statisticOp = taskContext.getStatisticOp();
        statisticOp.addWorkflowTotal(workflowList.size());

        // Keyed by project id and filled on first use, so each project is listed once. The cache
        // is never refreshed, so workflows created earlier in this loop do not appear in it.
        Map<String, List<CycleWorkflowMainSpec>> existedWorkflowInProject = new HashMap<>();
        // One-based position used only in the progress log.
        Integer wfIndex = 1;

        // 按照workflow之间的依赖关系排序
        List<String> workflowIdSortList = new ArrayList<>();

        // 下游依赖整理
        Map<String, Set<String>> downstreamDependencies = new HashMap<>();

        // Fills the two collections passed in. The order of workflowIdSortList sets the order in
        // which workflows are converted and imported below.
        DataWorksTopologicalUtils.sortWorkflowByDependency4OriginalId(workflowProjectPackage, dataWorksNodeTypeUtils, workflowIdSortList, downstreamDependencies);

        Map<String, List<Workflow>> workflowMap = new HashMap<>();
        for (Workflow workflow : workflowList) {
            workflowMap.computeIfAbsent(workflow.getWorkflowId(), id -> new ArrayList<>()).add(workflow);
        }
        // The copies of a workflow split across target projects share its id, so each id gives
        // every workflow that carries it, in list order.
        List<Workflow> sortedWorkflowList = new ArrayList<>();
        workflowIdSortList.forEach(workflowId -> sortedWorkflowList.addAll(workflowMap.get(workflowId)));
        // Conversion, path lookup and import happen one workflow at a time in sorted order, so
        // each step sees the target ids that earlier workflows stored through saveSpec.
        for (Workflow workflow : sortedWorkflowList) {
            log.info("[WRITE-WORKFLOW]({}/{})", wfIndex, sortedWorkflowList.size());
            wfIndex++;
            if (!existedWorkflowInProject.containsKey(workflow.getProjectId())) {
                log.info("为判断创建/更新，获取project下已经存在的workflow");
                // The boolean argument is passed through to the client as is; the list is what
                // getExistTargetWorkflowSpec matches against by id and path.
                existedWorkflowInProject.put(workflow.getProjectId(), client.listWorkflowMainSpec(workflow.getProjectId(), false));
            }
            // A fresh converter is built for every workflow from the package, the task's
            // configuration and the node type helper.
            WorkflowConverter workflowConverter = new WorkflowConverter(workflowProjectPackage,
                BwmConfiguration.from(taskContext.getBwmConfiguration()), dataWorksNodeTypeUtils);
            CycleWorkflowMainSpec workflowMainSpec;
            CycleWorkflowSingleSpec existTargetWorkflow;
            // A workflow that already carries a "spec" custom property goes the mx way. With isMx
            // true, the path lookup uses the bare workflow name instead of category plus name.
            if (workflow.getCustomProperties() != null && workflow.getCustomProperties().containsKey("spec")) {
                // mx文件的转换
                existTargetWorkflow
                    = getExistTargetWorkflowSpec(existedWorkflowInProject.get(workflow.getProjectId()), workflow, true);
                workflowMainSpec = workflowConverter.convertWorkflow4Mx(workflow, existTargetWorkflow);
            } else {
                existTargetWorkflow
                    = getExistTargetWorkflowSpec(existedWorkflowInProject.get(workflow.getProjectId()), workflow, false);
                workflowMainSpec = workflowConverter.convertWorkflow(workflow, existTargetWorkflow);
            }

            // Defaults a workflow whose citable flag the converter left unset to a non-citable,
            // Scheduler-triggered one; the scan below may still override this.
            if (workflowMainSpec.getSpec().getWorkflows().get(0).getCitable() == null) {
                workflowMainSpec.getSpec().getWorkflows().get(0).setCitable(false);
                workflowMainSpec.getSpec().getWorkflows().get(0).getTrigger().setType("Scheduler");
            }
            // Searches every workflow's nodes, not only the sorted list, for a SUB_PROCESS node
            // whose script names this workflow by source id or by target id. One hit makes it
            // citable with trigger "None". The inner break ends the node loop, and the check after
            // it ends the workflow loop.
            for (Workflow wf : workflowList) {
                for (WorkflowNode node : wf.getWorkflowNodes()) {
                    if (dataWorksNodeTypeUtils.getNodeType(node.getNodeType()).equals(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS)
                            && !StringUtils.isBlank(node.getScript())
                            && (node.getScript().equals(workflow.getWorkflowId()) ||
                            (workflow.getTWorkflowId()!=null && node.getScript().equals(workflow.getTWorkflowId())))
                    ) {
                        workflowMainSpec.getSpec().getWorkflows().get(0).setCitable(true);
                        workflowMainSpec.getSpec().getWorkflows().get(0).getTrigger().setType("None");
                        break;
                    }
                }
                // Never null here, because the default above has already filled it in when the
                // converter left it empty.
                if (workflowMainSpec.getSpec().getWorkflows().get(0).getCitable()) {
                    break;
                }
            }

            // Only the source workflow id is compared here, unlike the sub-process check, which
            // also accepts the target id. Either controller type, traverse or cycle, marks the
            // workflow as a loop body.
            boolean isForeach = false;
            for (Workflow wf : workflowList) {
                for (WorkflowNode node : wf.getWorkflowNodes()) {
                    if ((dataWorksNodeTypeUtils.getNodeType(node.getNodeType()).equals(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_TRAVERSE)
                        || dataWorksNodeTypeUtils.getNodeType(node.getNodeType()).equals(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_CYCLE))
                        && !StringUtils.isBlank(node.getScript())
                        && node.getScript().equals(workflow.getWorkflowId())
                    ) {
                        isForeach = true;
                        break;
                    }
                }
                if (isForeach) {
                    break;
                }
            }

            // A loop-body workflow is dropped entirely: no saveSpec, no import and no spec
            // property, so its tWorkflowId keeps whatever value it had before.
            if (isForeach) {
                log.info("Foreach节点内部Workflow，跳过创建");
                continue;
            }

            // Runs before the import so the ids and attributes from the converted spec are already
            // on the workflow and its nodes when the import methods record statistics.
            saveSpec(workflow, workflowMainSpec);

            // No existing match means a fresh import. A match means the same import call goes
            // through the update path, which judges success by the job log instead of the
            // read-back.
            if (existTargetWorkflow == null) {
                importWorkflow(workflow, workflowMainSpec);
            } else {
                importWorkflowForUpdate(workflow, workflowMainSpec);
            }

            // Stores the final spec JSON on the workflow. From then on the workflow carries a
            // "spec" property, which the check above treats as the mx conversion path.
            workflow.getCustomProperties().put("spec", CycleWorkflowMainSpec.getWorkflowMainSpecJson(workflowMainSpec).toJSONString());
        }

        log.info("[WRITE-WORKFLOW] DONE");
    }

    /**
     * 判断是否存在可以更新的目标Workflow
     */
    private CycleWorkflowSingleSpec getExistTargetWorkflowSpec(List<CycleWorkflowMainSpec> existedWorkflowList,
                                                           Workflow workflow,
                                                           Boolean isMx) {
        // 判断是否可以更新存在的workflow
        for (CycleWorkflowMainSpec existWf : existedWorkflowList) {
            // First pass: an existing workflow whose spec id equals the recorded target id wins
            // outright, before any path or trigger check.
            if (existWf.getSpec().getId().equals(workflow.getTWorkflowId())) {
                // 直接使用id判断，更新
                return existWf.getSpec().getWorkflows().get(0);
            }
        }
        

        // From here on the workflow always has a custom properties map, even when no match is
        // found.
        if (workflow.getCustomProperties() == null) {
            workflow.setCustomProperties(new HashMap<>());
        }

        String uploadPath = null;
        if (isMx) {
            uploadPath = workflow.getWorkflowName();
        } else if (workflow.getCategoryValue() != null) {
            String workflowPath = workflow.getCategoryValue();
            // The leading "/" makes only a whole last segment match. With category "a/b/etl" and
            // name "etl", "/a/b/etl" ends with "/etl", so the path becomes "a/b/". With category
            // "a/xetl", nothing is stripped.
            if (("/" + workflowPath).endsWith("/" + workflow.getWorkflowName())) {
                workflowPath = workflowPath.substring(0, workflowPath.length() - workflow.getWorkflowName().length());
            }

            if (workflowPath.endsWith("/")) {
                workflowPath.substring(0, workflowPath.length() - 1);
            }

            // Continuing the example, with N standing for nameStandard("etl"), this gives
            // "a/b//N". The slash collapse below turns it into "a/b/N".
            uploadPath = workflowPath + "/" + WorkflowConverter.nameStandard(workflow.getWorkflowName());

            uploadPath = uploadPath.replaceAll("/+", "/");
            // Strips one leading slash. When the category equals the name, "/N" becomes just "N",
            // the same as the no-category case.
            if (uploadPath.startsWith("/")) {
                uploadPath = uploadPath.substring(1);
            }
        } else {
            // workflow无目录
            uploadPath = WorkflowConverter.nameStandard(workflow.getWorkflowName());
        }


        // 判断workflow路径，是否和已存在的路径一样，如果一样，则使用已存在的workflow进行覆盖
        // 自动和手动这里区分逻辑，isManual：自动认为是scheduler的周期任务，手动视为manual
        for (CycleWorkflowMainSpec existWf : existedWorkflowList) {
            // The path must match first, then the trigger type. A manual workflow matches only
            // "Manual", a non-manual one matches only "Scheduler", and any workflow matches
            // "None". A path match with the wrong trigger keeps scanning, and the first existing
            // workflow in list order that passes is returned.
            if (StringUtils.equals(existWf.getSpec().getWorkflows().get(0).getScript().getPath(), uploadPath)) {
                if (WorkflowConverter.isManual(workflow) && StringUtils.equals(existWf.getSpec().getWorkflows().get(0).getTrigger().getType(), "Manual")) {
                    return existWf.getSpec().getWorkflows().get(0);
                } else if (((!WorkflowConverter.isManual(workflow))
                        && StringUtils.equals(existWf.getSpec().getWorkflows().get(0).getTrigger().getType(), "Scheduler"))
                    || StringUtils.equals(existWf.getSpec().getWorkflows().get(0).getTrigger().getType(), "None")) {
                    return existWf.getSpec().getWorkflows().get(0);
                }
            }
        }
        // Null tells importWorkflows to create a new workflow instead of updating one.
        return null;
    }

    /**
     * Copies the identity and settings of the first workflow in the given spec, and of its
     * matching nodes, back onto the source workflow. importWorkflows calls it with the converted
     * spec; the import methods call it again with the definition read back from the server.
     */
    private void saveSpec(Workflow workflow, CycleWorkflowMainSpec spec) {
        Workflow targetWf = CycleWorkflowMainSpec.getWorkflowList(spec).get(0);
        // The target id is written only when it differs from the source id. Equal ids leave any
        // earlier tWorkflowId in place.
        if (!StringUtils.equals(targetWf.getWorkflowId(), workflow.getWorkflowId())) {
            workflow.setTWorkflowId(targetWf.getWorkflowId());
        }
        workflow.setOwner(targetWf.getOwner());
        workflow.setDescription(targetWf.getDescription());
        workflow.setTriggers(targetWf.getTriggers());
        workflow.setParamMap(targetWf.getParamMap());
        // The workflow now holds the target's property map, so the removal below acts on that map.
        workflow.setCustomProperties(targetWf.getCustomProperties());
        if (workflow.getCustomProperties() != null && workflow.getCustomProperties().containsKey("MigrationOriginalId")) {
            workflow.getCustomProperties().remove("MigrationOriginalId");
        }
        workflow.setTriggers(targetWf.getTriggers());

        // Each source node is paired by findExistedNode with a node of the spec's first workflow.
        // Unmatched nodes keep all their old values, including tNodeId.
        for (WorkflowNode node : workflow.getWorkflowNodes()) {
            NodeSingleSpec targetNode = WorkflowConverter.findExistedNode(node,
                spec.getSpec().getWorkflows().get(0).getNodes());
            if (targetNode != null) {
                WorkflowNode resultNode = NodeSingleSpec.getWorkflowNode(targetNode);
                // As with workflows, tNodeId is written only when the matched id differs from the
                // source node id.
                if (!StringUtils.equals(resultNode.getNodeId(), node.getNodeId())) {
                    node.setTNodeId(resultNode.getNodeId());
                }
                node.setNodeName(resultNode.getNodeName());
                node.setOwner(resultNode.getOwner());
                node.setDescription(resultNode.getDescription());
                node.setTrigger(resultNode.getTrigger());
                node.setRuntimeResource(resultNode.getRuntimeResource());
                node.setState(resultNode.getState());
                node.setTimeout(resultNode.getTimeout());
                node.setInstanceMode(resultNode.getInstanceMode());
                node.setRerunMode(resultNode.getRerunMode());
                node.setCustomProperties(resultNode.getCustomProperties());
                node.setRerunTimes(resultNode.getRerunTimes());
                node.setRerunInterval(resultNode.getRerunInterval());
                node.setParamMap(resultNode.getParamMap());
                if (node.getCustomProperties() != null && node.getCustomProperties().containsKey("MigrationOriginalId")) {
                    node.getCustomProperties().remove("MigrationOriginalId");
                }
            }
        }
    }

    /**
     * Creates the workflow with one import call and, unless crazyMode is set, waits and reads the
     * definition back to confirm it and collect target node ids.
     */
    private void importWorkflow(Workflow workflow, CycleWorkflowMainSpec spec) {
        log.info("import workflow projectId={} workflowName={}", workflow.getProjectId(), workflow.getWorkflowName());

        CycleWorkflowMainSpec result = null;
        String targetId = null;
        try {

            // The node total is added before the call, so every exit path below that records a
            // workflow failure also records a failure for each node.
            taskContext.getStatisticOp().addWorkflowNodeTotal(workflow.getWorkflowNodes().size());
            targetId = client.importWorkflowDefinition(workflow.getProjectId(), CycleWorkflowMainSpec.getWorkflowMainSpecJson(spec).toJSONString());
            if (crazyMode) {
                log.info("疯狂模式开启，跳过导入结果的检验");
                workflow.setTWorkflowId(targetId);
                return;
            }
            // The read-back happens only after waiting, so it sees the finished import.
            client.waitingForComplete();
            GetWorkflowDefinitionResponse workflowDefinitionResp = client.getWorkflowDefinition(workflow.getProjectId(), targetId, false);
            // Null when the returned definition has a blank spec or a kind that is neither cycle
            // nor manual.
            result = getWorkflowWithSpec(workflowDefinitionResp.getBody().getWorkflowDefinition());

        } catch (Exception e) {
            log.error("create workflow error projectId={} workflowName={}", workflow.getProjectId(), workflow.getWorkflowName(), e);
            taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), e.getMessage());
            workflow.getWorkflowNodes().forEach(node -> {
                taskContext.getStatisticOp().addWorkflowNodeFailure(node.getNodeId(), "import workflow error");
            });
            return;
        }

        // The definition could not be read back, so the message comes from the asynchronous job
        // log for the returned id. SUB_PROCESS nodes are not given node failures on this path.
        if(result == null) {
            log.error("create workflow error projectId={} workflowName={}", workflow.getProjectId(), workflow.getWorkflowName());
            // get error message
            String errorMsg = client.getDwNewideAsyncJobLogByElementId(targetId).getErrorMsg();
            taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), errorMsg);

            workflow.getWorkflowNodes().forEach(node -> {
                if (!dataWorksNodeTypeUtils.getNodeType(node.getNodeType()).equals(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS)) {
                    taskContext.getStatisticOp().addWorkflowNodeFailure(node.getNodeId(), "import workflow error: " + errorMsg);
                }
            });
        } else {
            workflow.setTWorkflowId(result.getSpec().getId());
            taskContext.getStatisticOp().addWorkflowSuccess(workflow.getWorkflowId());

            // 后处理，导入过程分析
            // 整理 workflowId，workflow 的名字是唯一， 可以通过这个信息 修改 到 可以与原始信息 对应
            saveSpec(workflow, result);
            for (WorkflowNode node : workflow.getWorkflowNodes()) {
                // A node counts as created only if saveSpec gave it a target id. Otherwise the job
                // log is fetched again for each such node to build its failure message.
                if (!StringUtils.isEmpty(node.getTNodeId())) {
                    taskContext.getStatisticOp().addWorkflowNodeSuccess(node.getNodeId());
                } else {
                    taskContext.getStatisticOp().addWorkflowNodeFailure(node.getNodeId(), "import workflow error: "
                        + client.getDwNewideAsyncJobLogByElementId(targetId).getErrorMsg());
                }
            }
        }
    }
    /**
     * Uses the same import call as a fresh create but judges the outcome by the job log's error
     * message, since the read-back alone may not show a partial update.
     */
    private void importWorkflowForUpdate(Workflow workflow, CycleWorkflowMainSpec spec) {
        log.info("update workflow projectId={} workflowName={}", workflow.getProjectId(), workflow.getWorkflowName());

        CycleWorkflowMainSpec result = null;
        String targetId = null;
        try {
            taskContext.getStatisticOp().addWorkflowNodeTotal(workflow.getWorkflowNodes().size());
            targetId = client.importWorkflowDefinition(workflow.getProjectId(), CycleWorkflowMainSpec.getWorkflowMainSpecJson(spec).toJSONString());
            if (crazyMode) {
                log.info("疯狂模式开启，跳过导入结果的检验");
                workflow.setTWorkflowId(targetId);
                return;
            }
            client.waitingForComplete();
            result = getWorkflowWithSpec(client.getWorkflowDefinition(workflow.getProjectId(), targetId, false).getBody().getWorkflowDefinition());
        } catch (Exception e) {
            log.error("update workflow error projectId={} workflowName={}", workflow.getProjectId(), workflow.getWorkflowName(), e);
            taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), e.getMessage());
            workflow.getWorkflowNodes().forEach(node -> {
                taskContext.getStatisticOp().addWorkflowNodeFailure(node.getNodeId(), "update workflow error: " + e.getMessage());
            });
            return;
        }

        // An error in the job log fails the workflow and all its nodes. No error counts as full
        // success even if the read-back returned null.
        String errorMsg = client.getDwNewideAsyncJobLogByElementId(targetId).getErrorMsg();
        if(errorMsg != null) {
            taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), "update workflow error (可能是部分更新错误，需要人工核对): " + errorMsg);
            workflow.getWorkflowNodes().forEach(node -> {
                taskContext.getStatisticOp().addWorkflowNodeFailure(node.getNodeId(), "update workflow error (可能是部分更新错误，需要人工核对): " + errorMsg);
            });
        } else {
            taskContext.getStatisticOp().addWorkflowSuccess(workflow.getWorkflowId());
            workflow.getWorkflowNodes().forEach(node -> {
                taskContext.getStatisticOp().addWorkflowNodeSuccess(node.getNodeId());
            });
        }

        // saveSpec runs only when the definition was read back, so on a null result the node
        // target ids stay as the converted spec set them.
        if (result != null) {
            // 后处理，导入过程分析
            // 整理 workflowId，workflow 的名字是唯一， 可以通过这个信息 修改 到 可以与原始信息 对应
            saveSpec(workflow, result);
        }

    }
    /**
     * Updates the workflow definition, then creates or updates each node of the new spec one by
     * one. The node pass runs even if the workflow update failed or threw.
     */
    public void updateWorkflow(Workflow workflow, CycleWorkflowSingleSpec workflowSingleSpec, CycleWorkflowSingleSpec existedWorkflowSingleSpec) {
        log.info("update workflow projectId={} workflowName={}", workflow.getProjectId(),
            workflow.getWorkflowName());
        try {
            CycleWorkflowMainSpec spec = new CycleWorkflowMainSpec();
            // Wraps the single workflow spec in a cycle-workflow main spec so it can be sent as a
            // whole definition.
            spec.setVersion("1.1.0");
            spec.setKind(ElementKind.CYCLE_WORKFLOW);
            spec.setSpec(new CycleWorkflowBatchSpec());
            spec.getSpec().setName(workflow.getWorkflowName());
            spec.getSpec().setType(ElementKind.CYCLE_WORKFLOW);
            spec.getSpec().setWorkflows(List.of(workflowSingleSpec));

            // Success depends only on the client's boolean result; false records a generic failure
            // without a message.
            if (client.updateWorkflowDefinition(workflow.getProjectId(), workflowSingleSpec.getId(),
                CycleWorkflowMainSpec.getWorkflowMainSpecJson(spec).toJSONString())) {
                workflow.setTWorkflowId(workflowSingleSpec.getId());
                taskContext.getStatisticOp().addWorkflowSuccess(workflow.getWorkflowId());
            } else {
                taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), "update workflow error");
            }
        } catch (Exception e) {
            log.error("update workflow error projectId={} workflowName={}", workflow.getProjectId(),
                workflow.getWorkflowName(), e);
            taskContext.getStatisticOp().addWorkflowFailure(workflow.getWorkflowId(), e.getMessage());
        }

        // 更新节点
        if (workflow.getWorkflowNodes() == null || workflow.getWorkflowNodes().size() == 0) {
            return;
        }
        // The total counts source nodes, while the loop below walks the spec's nodes. Nodes with a
        // subflow are skipped without a success or failure entry.
        taskContext.getStatisticOp().addWorkflowNodeTotal(workflow.getWorkflowNodes().size());
        // The ids of the nodes already in the existing spec decide whether each new spec node is
        // created or updated.
        List<String> existedNodeIdList = new ArrayList<>();
        existedWorkflowSingleSpec.getNodes().forEach(node -> {
            existedNodeIdList.add(node.getId());
        });
        for (NodeSingleSpec nodeSingleSpec : workflowSingleSpec.getNodes()) {
            try {
                // Each node is sent in its own NodeMainSpec holding just that one node, with the
                // same version string as the workflow spec.
                NodeMainSpec nodeMainSpec = new NodeMainSpec();
                nodeMainSpec.setVersion("1.1.0");
                nodeMainSpec.setKind(ElementKind.NODE);
                nodeMainSpec.setSpec(List.of(nodeSingleSpec));
                // 判断没有存在的节点，新建，存在节点则更新
                if (!existedNodeIdList.contains(nodeSingleSpec.getId())) {
                    if (nodeSingleSpec.getSubflow() != null) {
                        continue;
                    }
                    log.info("create node projectId={} workflowName={} nodeName={}", workflow.getProjectId(),
                        workflow.getWorkflowName(), nodeSingleSpec.getName());
                    String nodeId = client.createNode(workflow.getProjectId(), workflowSingleSpec.getId(),
                        NodeMainSpec.getNodeMainSpecJson(nodeMainSpec).toJSONString());

                    // The created node is mapped back to its source node to store the new id. With
                    // no source node, the failure is recorded under the spec node's id.
                    WorkflowNode node = WorkflowConverter.findBwmNode(nodeSingleSpec, workflow.getWorkflowNodes());
                    if (node != null) {
                        node.setTNodeId(nodeId);
                        taskContext.getStatisticOp().addWorkflowNodeSuccess(node.getNodeId());
                    } else {
                        taskContext.getStatisticOp().addWorkflowNodeFailure(nodeSingleSpec.getId(),
                            String.format("create node error projectId=%s workflowName=%s nodeName=%s",
                                workflow.getProjectId(),
                                workflow.getWorkflowName(), nodeSingleSpec.getName()));
                    }
                } else {
                    if (nodeSingleSpec.getSubflow() != null) {
                        continue;
                    }
                    log.info("update node projectId={} workflowName={} nodeName={}", workflow.getProjectId(),
                        workflow.getWorkflowName(), nodeSingleSpec.getName());

                    // An existing node is updated in place, so on success its spec id is also its
                    // target id.
                    boolean res = client.updateNode(workflow.getProjectId(), nodeSingleSpec.getId(),
                        NodeMainSpec.getNodeMainSpecJson(nodeMainSpec).toJSONString());
                    if (res) {
                        WorkflowNode node = WorkflowConverter.findBwmNode(nodeSingleSpec, workflow.getWorkflowNodes());
                        node.setTNodeId(nodeSingleSpec.getId());
                        taskContext.getStatisticOp().addWorkflowNodeSuccess(node.getNodeId());
                    } else {
                        taskContext.getStatisticOp().addWorkflowNodeFailure(nodeSingleSpec.getId(),
                            String.format("update node error projectId=%s workflowName=%s nodeName=%s",
                                workflow.getProjectId(),
                                workflow.getWorkflowName(), nodeSingleSpec.getName()));
                    }
                }
            } catch (Exception e) {
                taskContext.getStatisticOp().addWorkflowNodeFailure(nodeSingleSpec.getId(),
                    String.format("create node error projectId=%s workflowName=%s nodeName=%s",
                        workflow.getProjectId(),
                        workflow.getWorkflowName(), nodeSingleSpec.getName()));
            }
        }
    }

    /**
     * 转换，返回workflow的spec格式；spec有周期和手动两种格式，需先根据kind手动判断格式
     * @return CycleWorkflowMainSpec | null
     */
    public CycleWorkflowMainSpec getWorkflowWithSpec(GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition workflowDefinition) {
        // The response carries the spec as a JSON string. A blank string, a missing "kind", or any
        // kind other than cycle or manual gives null.
        if (StringUtils.isNotBlank(workflowDefinition.getSpec())) {
            // 手动判断kind
            JSONObject jsonObject = JSONObject.parseObject(workflowDefinition.getSpec());
            if (jsonObject.containsKey("kind") && StringUtils.equals(jsonObject.getString("kind"),
                ElementKind.CYCLE_WORKFLOW.getKind())) {
                return CycleWorkflowMainSpec.getWorkflowMainSpec(workflowDefinition.getSpec());
            } else if (jsonObject.containsKey("kind") && StringUtils.equals(jsonObject.getString("kind"),
                ElementKind.MANUAL_WORKFLOW.getKind())) {
                // A manual workflow spec is converted into cycle form, so callers always get a
                // CycleWorkflowMainSpec whichever kind was imported.
                ManualWorkflowMainSpec manualWorkflowMainSpec = ManualWorkflowMainSpec.getManualWorkflowMainSpec(workflowDefinition.getSpec());
                return ManualWorkflowMainSpec.toCycleWorkflowMainSpec(manualWorkflowMainSpec);
            }
        }
        return null;
    }
}
