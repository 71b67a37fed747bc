/*
 * Converts a migration Workflow and its WorkflowNodes into DataWorks workflow spec objects,
 * optionally layered onto an existing online workflow spec. convertWorkflow wraps the result of
 * convertSingleWorkflow in a main spec whose flow lists the workflow's upstream outputs.
 * convertSingleWorkflow fills id, path, trigger, strategy, outputs, nodes (through
 * convertSingleNode and a node converter from DwNewideConvertFactory), dependencies and
 * parameters, then stores the spec as JSON under the "spec" custom property of the workflow and of
 * each node. The 4Mx pair reads those stored "spec" strings back and only re-points ids, owner and
 * node scripts at the existing workflow. Static helpers match nodes between the two sides and
 * normalize names and cron strings.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.workflow;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.RerunMode;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.constant.BwmCommonConstant;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.common.DependencySingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.StrategySpec;
import com.aliyun.migration.spec.domain.dataworks.common.TriggerSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.AbstractNodeConverter;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.DwNewideConvertFactory;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instance state is the configuration plus the two objects handed to every node converter; it is
 * set in the constructor, and taskContextConf is read again while resolving instance mode and
 * rerun settings.
 */
@Slf4j
public class WorkflowConverter {

    //task config
    protected BwmConfiguration taskContextConf;
    /**
     * Only passed on to DwNewideConvertFactory when a node converter is built.
     */
    protected WorkflowProjectPackage workflowProjectPackage;
    /**
     * Like workflowProjectPackage, only passed on to the node converter factory.
     */
    protected DataWorksNodeTypeUtils dataWorksNodeTypeUtils;

    /**
     * Goes through setConf so that a wrapping "conf" section is unwrapped before any lookup.
     */
    public WorkflowConverter(WorkflowProjectPackage workflowProjectPackage, BwmConfiguration taskContextConf,
        DataWorksNodeTypeUtils dataWorksNodeTypeUtils) {
        this.workflowProjectPackage = workflowProjectPackage;
        setConf(taskContextConf);
        this.dataWorksNodeTypeUtils = dataWorksNodeTypeUtils;
    }

    /**
     * A null configuration becomes BwmConfiguration.newDefault(); when the given configuration has
     * a "conf" entry, that nested section is used instead of the outer one, so keys such as
     * "instance.mode" and "auto.rerun.times" are looked up inside it.
     */
    public void setConf(BwmConfiguration taskContextConf) {
        if (Objects.isNull(taskContextConf)) {
            this.taskContextConf = BwmConfiguration.newDefault();
        } else if (Objects.nonNull(taskContextConf.get("conf"))) {
            this.taskContextConf = taskContextConf.getConfiguration("conf");
        } else {
            this.taskContextConf = taskContextConf;
        }
    }

    /**
     * The single workflow is converted first because its id becomes the node id of the flow entry;
     * kind and type are set to manual or cycle together on the main spec and on its batch spec.
     */
    public CycleWorkflowMainSpec convertWorkflow(Workflow workflow, CycleWorkflowSingleSpec existedWorkflow) {
        CycleWorkflowMainSpec spec = new CycleWorkflowMainSpec();
        CycleWorkflowSingleSpec workflowSingleSpec = convertSingleWorkflow(workflow, existedWorkflow);
        spec.setVersion("1.1.0");
        spec.setSpec(new CycleWorkflowBatchSpec());
        //设置类型为周期还是手动
        if (isManual(workflow)) {
            spec.setKind(ElementKind.MANUAL_WORKFLOW);
            spec.getSpec().setType(ElementKind.MANUAL_WORKFLOW);
        } else {
            spec.setKind(ElementKind.CYCLE_WORKFLOW);
            spec.getSpec().setType(ElementKind.CYCLE_WORKFLOW);
        }
        spec.getSpec().setName(workflow.getWorkflowName());
        // List.of yields an unmodifiable one-element list, so later code cannot add workflows to
        // it.
        spec.getSpec().setWorkflows(List.of(workflowSingleSpec));
        spec.getSpec().setFlow(new ArrayList<>());

        // The flow holds one entry for the workflow itself, listing the outputs it waits on.
        DependencyNodeSpec dependencyNodeSpec = new DependencyNodeSpec();
        dependencyNodeSpec.setNodeId(workflowSingleSpec.getId());
        dependencyNodeSpec.setDepends(new ArrayList<>());

        // The property must hold an ArrayList of strings, or the cast fails; each parent id gains
        // "_out" to name that parent's output, so "p1" becomes a Normal dependency on "p1_out".
        if (workflow.getCustomProperties() != null && workflow.getCustomProperties().containsKey("parentTargetIds")) {
            ArrayList<String> parentTargetIds = (ArrayList<String>) workflow.getCustomProperties().get(
                "parentTargetIds");
            parentTargetIds.forEach(parentTargetId -> {
                DependencySingleSpec dependencySingleSpec = new DependencySingleSpec();
                dependencySingleSpec.setType("Normal");
                dependencySingleSpec.setOutput(parentTargetId + "_out");
                dependencyNodeSpec.getDepends().add(dependencySingleSpec);
            });
        }

        // Added even when depends stayed empty, so the flow always has exactly one entry.
        spec.getSpec().getFlow().add(dependencyNodeSpec);

        return spec;
    }

    /**
     * Starting from a deep copy of the online spec keeps any field not reassigned below, such as
     * an existing delaySeconds or rerun mode. The method also mutates the workflow: it sets
     * TWorkflowId, may add "instance.mode", and always writes "spec".
     */
    public CycleWorkflowSingleSpec convertSingleWorkflow(Workflow workflow, CycleWorkflowSingleSpec existedWorkflow) {
        CycleWorkflowSingleSpec spec = new CycleWorkflowSingleSpec();
        if (existedWorkflow != null) {
            //fork线上拷贝
            spec = BwmJsonUtil.deepCopy(existedWorkflow, CycleWorkflowSingleSpec.class);
            //设置线上id
            workflow.setTWorkflowId(existedWorkflow.getId());
        } else {
            // An empty spec stands in for a missing online workflow, and TWorkflowId is cleared so
            // an id left from an earlier run is not reused; node matching then finds no existing
            // nodes.
            existedWorkflow = new CycleWorkflowSingleSpec();
            workflow.setTWorkflowId(null);
        }

        // 优先沿用线上流程ID，其次沿用离线写入的流程ID
        if (workflow.getTWorkflowId() != null) {
            spec.setId(workflow.getTWorkflowId());
        } else {
            spec.setId(workflow.getWorkflowId());
        }
        spec.setName(nameStandard(workflow.getWorkflowName()));
        if (workflow.getOwner() != null) {
            spec.setOwner(workflow.getOwner());
        } else if (existedWorkflow != null && existedWorkflow.getOwner() != null) {
            spec.setOwner(existedWorkflow.getOwner());
        }
        if (workflow.getDescription() != null) {
            spec.setDescription(workflow.getDescription());
        }
        // 路径
        if (spec.getScript() == null) {
            spec.setScript(new ScriptSpec());
        }
        // Example: category "a/b/wf" with name "wf": "/a/b/wf" ends with "/wf", so the path
        // becomes "a/b/", then "a/b//wf" after joining, and the slash collapse gives "a/b/wf". The
        // suffix test uses the raw name, while the appended part uses nameStandard.
        if (workflow.getCategoryValue() != null) {
            String workflowPath = workflow.getCategoryValue();
            // A category whose last folder is the workflow name has it removed, so the name is
            // not appended twice.
            if (("/" + workflowPath).endsWith("/" + workflow.getWorkflowName())) {
                workflowPath = workflowPath.substring(0, workflowPath.length() - workflow.getWorkflowName().length());
            }
            if (workflowPath.endsWith("/")) {
                workflowPath.substring(0, workflowPath.length() - 1);
            }
            spec.getScript().setPath(workflowPath + "/" + nameStandard(workflow.getWorkflowName()));
            spec.getScript().setPath(spec.getScript().getPath().replaceAll("/+", "/").replaceFirst("^/", ""));
        } else {
            spec.getScript().setPath(nameStandard(workflow.getWorkflowName()));
        }
        if (spec.getScript().getRuntime() == null) {
            spec.getScript().setRuntime(new HashMap<>());
        }
        // The runtime command mirrors the manual or cycle choice made by isManual.
        if (isManual(workflow)) {
            spec.getScript().getRuntime().put("command", "MANUAL_WORKFLOW");
        } else {
            spec.getScript().getRuntime().put("command", "WORKFLOW");
        }

        if (spec.getTrigger() == null) {
            spec.setTrigger(new TriggerSpec());
        }
        // Only the first trigger is read; for manual workflows any cron or times from the copied
        // spec are left as they were.
        if (isManual(workflow)) {
            spec.getTrigger().setType("Manual");
        } else {
            spec.getTrigger().setType("Scheduler");
            if (workflow.getTriggers() != null && !workflow.getTriggers().isEmpty()) {
                spec.getTrigger().setCron(cronStandard(workflow.getTriggers().get(0).getCron()));
                //日期
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                if (!Objects.isNull(workflow.getTriggers().get(0).getStartTime())) {
                    spec.getTrigger()
                        .setStartTime(workflow.getTriggers().get(0).getStartTime().format(formatter));
                } else {
                    spec.getTrigger().setStartTime("1970-01-01 00:00:00");
                }
                if (!Objects.isNull(workflow.getTriggers().get(0).getEndTime())) {
                    spec.getTrigger().setEndTime(workflow.getTriggers().get(0).getEndTime().format(formatter));
                } else {
                    spec.getTrigger().setEndTime("9999-01-01 00:00:00");
                }
                //时区
                if (workflow.getTriggers().get(0).getTimezone() != null) {
                    // Without a trigger timezone, the JVM default zone id is written, so output
                    // can differ between hosts.
                    spec.getTrigger().setTimezone(workflow.getTriggers().get(0).getTimezone().toString());
                } else {
                    spec.getTrigger().setTimezone(ZoneId.systemDefault().toString());
                }

            }
            // A delay copied from the online spec is kept; only a missing one becomes 0.
            if (spec.getTrigger().getDelaySeconds() == null) {
                spec.getTrigger().setDelaySeconds(0);
            }
        }

        if (spec.getStrategy() == null) {
            spec.setStrategy(new StrategySpec());
        }
        //超时时间
        spec.getStrategy().setTimeout(0);

        // Later steps put "instance.mode" and "spec" into this map, so it must exist.
        if (workflow.getCustomProperties() == null) {
            workflow.setCustomProperties(new HashMap<>());
        }

        //调度方式转换
        String instanceMode = "T_PLUS_1";
        Object workflowInstanceMode = workflow.getCustomProperties().get("instance.mode");
        if (Objects.isNull(workflowInstanceMode)) {
            workflow.getCustomProperties().put("instance.mode", instanceMode);
        } else {
            instanceMode = workflowInstanceMode.toString();
        }

        // Whatever value taskContextConf.getValue resolves, only "IMMEDIATELY" maps to
        // "Immediately"; "T_PLUS_1" and every other string map to "T+1".
        switch (taskContextConf.getValue(
            "instance.mode",
            instanceMode,
            "instance.mode",
            String.class,
            BwmServiceErrorCode.CONFIG_ERROR)) {
            case "T_PLUS_1":
                spec.getStrategy().setInstanceMode("T+1");
                break;
            case "IMMEDIATELY":
                spec.getStrategy().setInstanceMode("Immediately");
                break;
            default:
                spec.getStrategy().setInstanceMode("T+1");
        }
        //重跑模式转换
        if (workflow.getCustomProperties().containsKey("rerun.mode")
            && workflow.getCustomProperties().get("rerun.mode") instanceof Integer) {
            switch (RerunMode.getByValue(taskContextConf.getValue("rerun.mode",
                (Integer) workflow.getCustomProperties().get("rerun.mode"),
                BwmCommonConstant.Dataworks.RERUN_MODE_DEFAULT,
                Integer.class,
                BwmServiceErrorCode.CONFIG_ERROR
            ))) {
                case ALL_ALLOWED:
                    spec.getStrategy().setRerunMode("Allowed");
                    break;
                case ALL_DENIED:
                    spec.getStrategy().setRerunMode("Denied");
                    break;
                case FAILURE_ALLOWED:
                    spec.getStrategy().setRerunMode("FailureAllowed");
                    break;
                case UNKNOWN:
                    spec.getStrategy().setRerunMode("Allowed");
                    break;
                default:
                    break;
            }
        } else if (workflow.getCustomProperties().containsKey("rerun.mode")
            && workflow.getCustomProperties().get("rerun.mode") instanceof String) {
            spec.getStrategy().setRerunMode(taskContextConf.getValue("rerun.mode",
                (String) workflow.getCustomProperties().get("rerun.mode"),
                RerunMode.getByValue(
                    BwmCommonConstant.Dataworks.RERUN_MODE_DEFAULT).name(),
                String.class,
                BwmServiceErrorCode.CONFIG_ERROR));
        }
        //失败重跑
        spec.getStrategy().setRerunTimes(taskContextConf.getValue("auto.rerun.times",
            (Integer) workflow.getCustomProperties().get("auto.rerun.times"),
            BwmCommonConstant.Dataworks.AUTO_RERUN_TIMES_DEFAULT,
            Integer.class,
            BwmServiceErrorCode.CONFIG_ERROR));
        //失败重跑间隔
        spec.getStrategy().setRerunInterval(taskContextConf.getValue("auto.rerun.interval.millis",
            (Integer) workflow.getCustomProperties().get("auto.rerun.interval.millis"),
            BwmCommonConstant.Dataworks.AUTO_RERUN_INTERVAL_MILLIS_DEFAULT,
            Integer.class,
            BwmServiceErrorCode.CONFIG_ERROR));
        // The citable check must come before setCitable(false): a copied citable spec turns
        // recurrence into "NoneAuto", and citable is then always cleared.
        spec.getStrategy().setFailureStrategy("Break");
        spec.getStrategy().setRecurrenceType("Normal");
        if (Objects.nonNull(spec.getCitable()) && spec.getCitable()) {
            spec.getStrategy().setRecurrenceType("NoneAuto");
        }
        spec.setCitable(false);
        // Makes sure the output "<project>.<workflowId>_out" is present, e.g. project "p" and id
        // "w1" give "p.w1_out"; other existing outputs are kept and the entry is appended only
        // when missing. It uses workflowId even when the spec id came from TWorkflowId.
        if (spec.getOutputs() == null) {
            spec.setOutputs(new OutputBatchSpec());
        }
        if (spec.getOutputs().getNodeOutputs() == null) {
            spec.getOutputs().setNodeOutputs(new ArrayList<>());
        }
        if (spec.getOutputs().getNodeOutputs().size() != 0) {
            Boolean outputMissing = true;
            for (NodeOutputSpec output : spec.getOutputs().getNodeOutputs()) {
                if (output.getData().equals(
                    String.format("%s.%s_out", workflow.getProjectName(), workflow.getWorkflowId()))) {
                    outputMissing = false;
                    break;
                }
            }
            if (outputMissing) {
                NodeOutputSpec output = new NodeOutputSpec();
                output.setData(String.format("%s.%s_out", workflow.getProjectName(), workflow.getWorkflowId()));
                output.setArtifactType("NodeOutput");
                spec.getOutputs().getNodeOutputs().add(output);
            }
        } else {
            NodeOutputSpec output = new NodeOutputSpec();
            output.setData(String.format("%s.%s_out", workflow.getProjectName(), workflow.getWorkflowId()));
            output.setArtifactType("NodeOutput");
            spec.getOutputs().getNodeOutputs().add(output);
        }
        //覆盖步骤(线上fork-migrationx)
        spec.setNodes(new ArrayList<>());
        for (WorkflowNode workflowNode : workflow.getWorkflowNodes()) {
            NodeSingleSpec nodeSpec = convertSingleNode(workflowNode, existedWorkflow);
            if (nodeSpec != null) {
                spec.getNodes().add(nodeSpec);
            }
        }
        // 依赖关系
        spec.setDependencies(new ArrayList<>());
        // Only nodes with parents get an entry; it is keyed by the matched online id when one was
        // found, otherwise by the node's own id, and each parent id gains "_out".
        for (WorkflowNode workflowNode : workflow.getWorkflowNodes()) {
            if (workflowNode.getParentTargetIds() != null && workflowNode.getParentTargetIds().size() > 0) {
                DependencyNodeSpec dependency = new DependencyNodeSpec();

                if (workflowNode.getTNodeId() != null) {
                    dependency.setNodeId(workflowNode.getTNodeId());
                } else {
                    dependency.setNodeId(workflowNode.getNodeId());
                }

                dependency.setDepends(new ArrayList<>());
                for (String parentId : workflowNode.getParentTargetIds()) {
                    DependencySingleSpec parentDependency = new DependencySingleSpec();
                    parentDependency.setType("Normal");
                    parentDependency.setOutput(parentId + "_out");
                    dependency.getDepends().add(parentDependency);
                }
                spec.getDependencies().add(dependency);
            }
        }
        // 参数
        spec.getScript().setParameters(new ArrayList<>());
        if (workflow.getParamMap() != null && !workflow.getParamMap().isEmpty()) {
            for (String key : workflow.getParamMap().keySet()) {
                ScriptSpec.ScriptParameterSpec scriptParameterSpec = new ScriptSpec.ScriptParameterSpec();
                scriptParameterSpec.setType("Constant");
                scriptParameterSpec.setScope("Workflow");
                scriptParameterSpec.setName(key);
                if (workflow.getParamMap().get(key) != null) {
                    scriptParameterSpec.setValue(workflow.getParamMap().get(key).toString());
                } else {
                    scriptParameterSpec.setValue("");
                }
                spec.getScript().getParameters().add(scriptParameterSpec);
            }
        }

        //set classic spec into customProperties
        if (workflow.getCustomProperties() == null) {
            workflow.setCustomProperties(new HashMap<>());
        }
        // Stored JSON is what convertSingleWorkflow4Mx parses later, so this write must happen
        // after every field above is set.
        workflow.getCustomProperties().put("spec", CycleWorkflowSingleSpec.getCycleWorkflowSingleSpecJson(spec)
            .toJSONString());
        return spec;
    }

    /**
     * A node converter is chosen by node type; if building it throws, the error is logged and null
     * is returned, which makes convertSingleWorkflow skip the node. Matching runs before TNodeId
     * is reset, so an id from an earlier run still takes part in it.
     */
    public NodeSingleSpec convertSingleNode(WorkflowNode workflowNode, CycleWorkflowSingleSpec existedWorkflow) {
        AbstractNodeConverter converter;
        try {
            converter = DwNewideConvertFactory.buildConvert(workflowNode.getNodeType(),
                workflowProjectPackage, taskContextConf, dataWorksNodeTypeUtils);
        } catch (Exception e) {
            log.error("Node Converter Error! {}", workflowNode.getNodeType(), e);
            return null;
        }
        NodeSingleSpec existedNode = null;
        if (existedWorkflow != null) {
            existedNode = findExistedNode(workflowNode, existedWorkflow.getNodes());
        }
        if (existedNode != null) {
            // TNodeId is set to the matched online id or cleared, and convertSingleWorkflow uses
            // it as the dependency node id.
            workflowNode.setTNodeId(existedNode.getId());
        } else {
            workflowNode.setTNodeId(null);
        }
        NodeSingleSpec nodeSpec = converter.convert(workflowNode, existedNode);
        //set classic spec into customProperties
        if (workflowNode.getCustomProperties() == null) {
            workflowNode.setCustomProperties(new HashMap<>());
        }
        // Stored node JSON is later read by findExistedNode and convertSingleWorkflow4Mx.
        workflowNode.getCustomProperties().put("spec", NodeSingleSpec.getNodeSingleSpecJson(nodeSpec)
            .toJSONString());
        return nodeSpec;
    }

    /**
     * Tries four rules in order and returns the first hit: own node id equals an online id, then
     * TNodeId equals an online id, then the first output of the node's stored "spec" equals any
     * online output, then an online output equals "<project>.<nodeId>_out". An empty or null list
     * returns null at once.
     */
    public static NodeSingleSpec findExistedNode(WorkflowNode node, List<NodeSingleSpec> existedNodes) {
        if (existedNodes == null || existedNodes.size() == 0) {
            return null;
        }
        //首先匹配主键
        if (node.getNodeId() != null) {
            for (NodeSingleSpec existedNode : existedNodes) {
                if (existedNode.getId() != null && existedNode.getId().equals(node.getNodeId())) {
                    return existedNode;
                }
            }
        }
        //然后匹配线上id
        if (node.getTNodeId() != null) {
            for (NodeSingleSpec existedNode : existedNodes) {
                if (existedNode.getId() != null && existedNode.getId().equals(node.getTNodeId())) {
                    return existedNode;
                }
            }
        }
        //然后匹配线上spec的output
        if (node.getCustomProperties() != null && node.getCustomProperties().containsKey("spec")) {
            // Only the first output of the stored spec is compared; online nodes without outputs
            // are skipped.
            NodeSingleSpec existedSpec = NodeSingleSpec.getNodeSingleSpec(
                (String) node.getCustomProperties().get("spec"));
            String oneOutput = existedSpec.getOutputs().getNodeOutputs().get(0).getData();
            for (NodeSingleSpec existedNode : existedNodes) {
                if (existedNode.getOutputs() == null || existedNode.getOutputs().getNodeOutputs() == null
                    || existedNode.getOutputs().getNodeOutputs().size() <= 0) {
                    continue;
                }
                for (NodeOutputSpec output : existedNode.getOutputs().getNodeOutputs()) {
                    if (output.getData().equals(oneOutput)) {
                        return existedNode;
                    }
                }
            }

        }
        //然后匹配output
        for (NodeSingleSpec existedNode : existedNodes) {
            if (existedNode.getOutputs() == null || existedNode.getOutputs().getNodeOutputs() == null
                || existedNode.getOutputs().getNodeOutputs().size() <= 0) {
                continue;
            }
            for (NodeOutputSpec output : existedNode.getOutputs().getNodeOutputs()) {
                // Example: project "p" and node id "n1" match an online node listing output
                // "p.n1_out".
                if (output.getData().equals(node.getProjectName() + "." + node.getNodeId() + "_out")) {
                    return existedNode;
                }
            }
        }
        return null;
    }

    /**
     * Works the other way from findExistedNode: it takes an online node and finds the workflow
     * node whose TNodeId equals its id, otherwise the one whose "<project>.<nodeId>_out" is among
     * its outputs; nodes with a null project or id are skipped in that second pass.
     */
    public static WorkflowNode findBwmNode(NodeSingleSpec existedNode, List<WorkflowNode> nodes) {
        if (nodes == null || nodes.size() == 0) {
            return null;
        }
        if (existedNode.getId() != null) {
            for (WorkflowNode node : nodes) {
                if (node.getTNodeId() != null && node.getTNodeId().equals(existedNode.getId())) {
                    return node;
                }
            }
        }
        List<String> outputList = new ArrayList<>();
        existedNode.getOutputs().getNodeOutputs().forEach(output -> {
            outputList.add(output.getData());
        });
        for (WorkflowNode node : nodes) {
            if (node.getProjectName() != null && node.getNodeId() != null && outputList.contains(
                node.getProjectName() + "." + node.getNodeId() + "_out")) {
                return node;
            }
        }
        return null;
    }

    /**
     * Same shape as convertWorkflow, but the kind is always cycle, with no check for a manual
     * trigger.
     */
    public CycleWorkflowMainSpec convertWorkflow4Mx(Workflow workflow, CycleWorkflowSingleSpec existedWorkflow) {
        CycleWorkflowMainSpec spec = new CycleWorkflowMainSpec();
        CycleWorkflowSingleSpec workflowSingleSpec = convertSingleWorkflow4Mx(workflow, existedWorkflow);
        spec.setVersion("1.1.0");
        spec.setKind(ElementKind.CYCLE_WORKFLOW);
        spec.setSpec(new CycleWorkflowBatchSpec());
        spec.getSpec().setName(workflow.getWorkflowName());
        spec.getSpec().setType(ElementKind.CYCLE_WORKFLOW);
        spec.getSpec().setWorkflows(List.of(workflowSingleSpec));
        spec.getSpec().setFlow(new ArrayList<>());

        DependencyNodeSpec dependencyNodeSpec = new DependencyNodeSpec();
        dependencyNodeSpec.setNodeId(workflowSingleSpec.getId());
        dependencyNodeSpec.setDepends(new ArrayList<>());

        if (workflow.getCustomProperties() != null && workflow.getCustomProperties().containsKey("parentTargetIds")) {
            ArrayList<String> parentTargetIds = (ArrayList<String>) workflow.getCustomProperties().get(
                "parentTargetIds");
            parentTargetIds.forEach(parentTargetId -> {
                DependencySingleSpec dependencySingleSpec = new DependencySingleSpec();
                dependencySingleSpec.setType("Normal");
                dependencySingleSpec.setOutput(parentTargetId + "_out");
                dependencyNodeSpec.getDepends().add(dependencySingleSpec);
            });
        }

        spec.getSpec().getFlow().add(dependencyNodeSpec);

        return spec;
    }

    /**
     * Requires custom properties holding a "spec" JSON string, as written by
     * convertSingleWorkflow. With no online workflow, the parsed spec is returned unchanged and
     * nothing is written back. Otherwise id, owner, description and node ids are moved onto the
     * online workflow and "spec" is rewritten.
     */
    public CycleWorkflowSingleSpec convertSingleWorkflow4Mx(Workflow workflow, CycleWorkflowSingleSpec existedWorkflow) {
        CycleWorkflowSingleSpec spec = CycleWorkflowSingleSpec.getCycleWorkflowSingleSpec(
            (String) workflow.getCustomProperties().get("spec"));

        if (existedWorkflow == null) {
            return spec;
        }

        workflow.setTWorkflowId(existedWorkflow.getId());
        if (workflow.getDescription() != null) {
            spec.setDescription(workflow.getDescription());
        }

        // Unlike convertSingleWorkflow, the id is always the online one here, and the owner falls
        // back to the online owner.
        spec.setId(existedWorkflow.getId());
        if (workflow.getOwner() != null) {
            spec.setOwner(workflow.getOwner());
        } else {
            spec.setOwner(existedWorkflow.getOwner());
        }
        spec.setCitable(false);

        // Only nodes that carry a stored "spec" are kept; any other node is dropped from the
        // result.
        spec.setNodes(new ArrayList<>());
        if (workflow.getWorkflowNodes() != null && workflow.getWorkflowNodes().size() > 0) {
            for (WorkflowNode node : workflow.getWorkflowNodes()) {
                if (node.getCustomProperties() != null && node.getCustomProperties().containsKey("spec")) {
                    NodeSingleSpec nodeSingleSpec = NodeSingleSpec.getNodeSingleSpec(
                        (String) node.getCustomProperties().get("spec"));
                    // With no match, the node keeps the id from its stored spec and its TNodeId is
                    // left unchanged.
                    String nodeId = findExistedNodeId4Mx(node, existedWorkflow.getNodes());
                    if (nodeId != null) {
                        nodeSingleSpec.setId(nodeId);
                        node.setTNodeId(nodeId);
                    }

                    // The node's current script replaces the stored content, so edits made after
                    // the first conversion reach the output, and the node's "spec" is refreshed to
                    // match.
                    nodeSingleSpec.getScript().setContent(node.getScript());
                    node.getCustomProperties().put("spec",
                        NodeSingleSpec.getNodeSingleSpecJson(nodeSingleSpec).toJSONString());
                    spec.getNodes().add(nodeSingleSpec);
                }
            }
        }

        workflow.getCustomProperties().put("spec", CycleWorkflowSingleSpec.getCycleWorkflowSingleSpecJson(spec)
            .toJSONString());
        return spec;
    }

    /**
     * The first two rules match findExistedNode; the third accepts an online output of the form
     * "<workflowName>.<nodeName>". Only the suffix and the total length are compared, e.g.
     * workflow "wf" and node "n1" accept "wf.n1" (5 = 2 + 2 + 1). It returns the matched online
     * id.
     */
    public static String findExistedNodeId4Mx(WorkflowNode node, List<NodeSingleSpec> existedNodes) {
        if (existedNodes == null || existedNodes.size() == 0) {
            return null;
        }
        //首先匹配主键
        if (node.getNodeId() != null) {
            for (NodeSingleSpec existedNode : existedNodes) {
                if (existedNode.getId() != null && existedNode.getId().equals(node.getNodeId())) {
                    return existedNode.getId();
                }
            }
        }
        //然后匹配线上id
        if (node.getTNodeId() != null) {
            for (NodeSingleSpec existedNode : existedNodes) {
                if (existedNode.getId() != null && existedNode.getId().equals(node.getTNodeId())) {
                    return existedNode.getId();
                }
            }
        }
        //然后匹配output
        for (NodeSingleSpec existedNode : existedNodes) {
            if (existedNode.getOutputs() == null || existedNode.getOutputs().getNodeOutputs() == null
                || existedNode.getOutputs().getNodeOutputs().size() <= 0) {
                continue;
            }
            for (NodeOutputSpec output : existedNode.getOutputs().getNodeOutputs()) {
                if (output.getData().endsWith("." + node.getNodeName()) && output.getData().length()
                    == node.getWorkflowName().length() + node.getNodeName().length() + 1) {
                    return existedNode.getId();
                }
            }
        }
        return null;
    }

    /**
     * 根据规则修正名称
     */
    public static String nameStandard(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        //英文字母、数字、点、下划线、中文
        return name.replaceAll("[^a-zA-Z0-9._\\u4e00-\\u9fa5]", "_");
    }

    /**
     * Same rule as nameStandard, except that "/" is kept, so "a/b c" gives "a/b_c".
     */
    public static String pathStandard(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        //英文字母、数字、点、下划线、斜杠、中文
        return name.replaceAll("[^a-zA-Z0-9._/\\u4e00-\\u9fa5]", "_");
    }

    /**
     * Null or empty input gives a daily midnight expression. Single digits that have no digit next
     * to them are padded, so "0 5 1 * * ?" gives "00 05 01 * * ?" and "1-5" gives "01-05", while
     * "10" stays. Splitting with limit 7 then keeps only the first six fields, so "0 0 1 * * ? *"
     * gives "00 00 01 * * ?".
     */
    public static String cronStandard(String orgCron) {
        if (StringUtils.isEmpty(orgCron)) {
            //默认每天零点
            return "00 00 00 * * ?";
        }
        String cron = orgCron;
        cron = cron.replaceAll("(?<!\\d)(\\d)(?!\\d)", "0$1");
        String[] parts = cron.split(" ", 7);
        if (parts.length > 6) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(parts[i]).append(" ");
            }
            cron = sb.toString().trim();
        }
        return cron;
    }

    /**
     * Only the first trigger decides: its type must equal "Manual" ignoring case. A null workflow
     * or an empty trigger list counts as cycle, returning false.
     */
    public static Boolean isManual(Workflow workflow) {
        if (workflow != null && CollectionUtils.isNotEmpty(workflow.getTriggers())
            && StringUtils.equalsIgnoreCase(workflow.getTriggers().get(0).getType(), "Manual")
        ) {
            return true;
        }
        return false;
    }

}
