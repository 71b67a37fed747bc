/*
 * Builds a NodeSingleSpec from a WorkflowNode, starting from a deep copy of an existing spec when
 * one is given, so that fields not set here carry over. Node values and taskContextConf settings
 * together decide recurrence, instance mode, rerun policy and resource group. The node type is
 * mapped through dataWorksNodeTypeUtils to a command code and a datasource type. Inputs and
 * outputs are rebuilt on every call: a node lists each parent's output name as an input and
 * publishes one output of its own, so both names must be formed the same way. The passed node is
 * changed too, since empty property maps are added to it.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.RerunMode;
import com.aliyun.migration.api.constant.BwmCommonConstant;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.common.DatasourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.RuntimeResourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.TriggerSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.ReferenceVariableSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.VariablesSpec;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses such as DoWhileNodeConverter call convert first and then add to the spec it returns.
 */
public class DefaultNodeConverter extends AbstractNodeConverter {

    private static final Logger log = LoggerFactory.getLogger(DefaultNodeConverter.class);

    /**
     * Turns a parent id into the input name this node waits on; parent id "p.n1" gives "p.n1_out".
     */
    protected String pre_node_output_format = "%s_out";
    /**
     * For example, project "p" and node "n1" give "p.n1_out". This is the same string a child
     * lists as an input when its parent id is "p.n1".
     */
    protected String node_output_format = "%s.%s_out"; //projectName.nodeId_out


    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        // A deep copy keeps every field of the existing spec that the steps below do not
        // overwrite, without changing the caller's object; a new spec instead takes its id from
        // the workflow node.
        NodeSingleSpec spec = new NodeSingleSpec();
        if (existedNode != null) {
            spec = BwmJsonUtil.deepCopy(existedNode, NodeSingleSpec.class);
        } else {
            spec.setId(workflowNode.getNodeId());
            // An empty spec here lets the owner fallback below read from it without a null check,
            // which gives a null owner for a new node without one.
            existedNode = new NodeSingleSpec();
        }

        // Both maps are created on the passed node itself, so the casts and containsKey calls
        // below never meet a null map, and the caller sees the added maps afterwards.
        if (workflowNode.getCustomProperties() == null) {
            workflowNode.setCustomProperties(new HashMap<>());
        }

        if (workflowNode.getRuntimeResource() == null) {
            workflowNode.setRuntimeResource(new HashMap<>());
        }

        // The script path is set from this name below, so both always match.
        spec.setName(WorkflowConverter.nameStandard(workflowNode.getNodeName()));

        if (workflowNode.getOwner() != null) {
            spec.setOwner(workflowNode.getOwner());
        } else if (existedNode != null) {
            spec.setOwner(existedNode.getOwner());
        }

        // An empty or null description keeps whatever the copied spec had.
        if (!StringUtils.isEmpty(workflowNode.getDescription())) {
            spec.setDescription(workflowNode.getDescription());
        }

        List<ScriptSpec.ScriptParameterSpec> parameters = new ArrayList<>();

        // Keys are sorted so the parameter order is the same on every run; for example {b=2, a=x}
        // gives a=x then b=2, each a constant node parameter holding the value's toString. Null
        // values are dropped, and when the map itself is null the copied parameters are kept.
        if (workflowNode.getParamMap() != null) {
            List<String> keys = new ArrayList<>();
            workflowNode.getParamMap().keySet().forEach(keys::add);
            Collections.sort(keys);

            for (String key : keys) {
                if (workflowNode.getParamMap().get(key) == null) {
                    continue;
                }
                ScriptSpec.ScriptParameterSpec scriptParameterSpec = new ScriptSpec.ScriptParameterSpec();
                scriptParameterSpec.setType("Constant");
                scriptParameterSpec.setScope("NodeParameter");
                scriptParameterSpec.setName(key);

                if (workflowNode.getParamMap().get(key) != null) {
                    scriptParameterSpec.setValue(workflowNode.getParamMap().get(key).toString());
                } else {
                    scriptParameterSpec.setValue("");
                }
                parameters.add(scriptParameterSpec);
            }
            if (spec.getScript() == null) {
                spec.setScript(new ScriptSpec());
            }
            spec.getScript().setParameters(parameters);
        }

        if (workflowNode.getTimeout() != null) {
            spec.setTimeout(workflowNode.getTimeout());
        }

        // The node's state name is passed together with the default NORMAL. Any value outside the
        // four cases becomes Normal, while MANUAL sets nothing, leaving the copied recurrence, or
        // none on a new spec.
        String schedulerType = taskContextConf.getValue("scheduler.type", workflowNode.getState() != null ? workflowNode.getState().name() : null, "NORMAL", String.class, BwmServiceErrorCode.CONFIG_ERROR);

        if (schedulerType != null) {
            switch (schedulerType) {
                case "NORMAL":
                    spec.setRecurrence("Normal");
                    break;
                case "PAUSE":
                    spec.setRecurrence("Pause");
                    break;
                case "SKIP":
                    spec.setRecurrence("Skip");
                    break;
                case "MANUAL":
                    log.info("TODO: 手动任务后面再处理");
                    break;
                default:
                    spec.setRecurrence("Normal");
                    break;
            }
        } else {
            spec.setRecurrence("Normal");
        }

        // The node's own startImmediately and rerun.mode values sit in customProperties and are
        // cast to Boolean and Integer before being handed to taskContextConf.
        if (taskContextConf.getValue("startImmediately", (Boolean) workflowNode.getCustomProperties().get("startImmediately") , BwmCommonConstant.Dataworks.START_IMMEDIATELY_DEFAULT, Boolean.class, BwmServiceErrorCode.CONFIG_ERROR)) {
            spec.setInstanceMode("Immediately");
        } else {
            spec.setInstanceMode("T+1");
        }

        // UNKNOWN is treated like ALL_ALLOWED; any other mode leaves the rerun mode taken from the
        // copy.
        switch (RerunMode.getByValue(taskContextConf.getValue("rerun.mode", (Integer) workflowNode.getCustomProperties().get("rerun.mode"), BwmCommonConstant.Dataworks.RERUN_MODE_DEFAULT, Integer.class, BwmServiceErrorCode.CONFIG_ERROR))) {
            case ALL_ALLOWED:
                spec.setRerunMode("Allowed");
                break;
            case ALL_DENIED:
                spec.setRerunMode("Denied");
                break;
            case FAILURE_ALLOWED:
                spec.setRerunMode("FailureAllowed");
                break;
            case UNKNOWN:
                spec.setRerunMode("Allowed");
                break;
            default:
        }

        spec.setRerunTimes(taskContextConf.getValue("auto.rerun.times", workflowNode.getRerunTimes(), BwmCommonConstant.Dataworks.AUTO_RERUN_TIMES_DEFAULT, Integer.class, BwmServiceErrorCode.CONFIG_ERROR));
        spec.setRerunInterval(taskContextConf.getValue("auto.rerun.interval.millis", workflowNode.getRerunInterval(), BwmCommonConstant.Dataworks.AUTO_RERUN_INTERVAL_MILLIS_DEFAULT, Integer.class, BwmServiceErrorCode.CONFIG_ERROR));

        if (spec.getScript() == null) {
            spec.setScript(new ScriptSpec());
        }

        spec.getScript().setPath(spec.getName());

        if (spec.getScript().getRuntime() == null) {
            spec.getScript().setRuntime(new HashMap<>());
        }

        // The raw node type is stored as the command, and its code from dataWorksNodeTypeUtils as
        // commandTypeId.
        spec.getScript().getRuntime().put("command", workflowNode.getNodeType());
        spec.getScript().getRuntime().put("commandTypeId", dataWorksNodeTypeUtils.getCode(workflowNode.getNodeType()));

        // Without a workflow.schedule.cu entry, any cu copied from the existing spec is removed,
        // so a stale value does not survive a re-conversion.
        if (workflowNode.getRuntimeResource() != null && workflowNode.getRuntimeResource().containsKey("workflow.schedule.cu")) {
            spec.getScript().getRuntime().put("cu", workflowNode.getRuntimeResource().get("workflow.schedule.cu"));
        } else if (spec.getScript().getRuntime() != null && spec.getScript().getRuntime().containsKey("cu")) {
            spec.getScript().getRuntime().remove("cu");
        }

        // The container always gets an imageId, falling back to Default when the node names no
        // image.
        if (workflowNode.getRuntimeResource() != null && workflowNode.getRuntimeResource().containsKey("resource.group.image.id")) {
            JSONObject containerJsonObject = new JSONObject();
            containerJsonObject.put("imageId", workflowNode.getRuntimeResource().get("resource.group.image.id"));
            spec.getScript().getRuntime().put("container", containerJsonObject);
        } else {
            JSONObject containerJsonObject = new JSONObject();
            containerJsonObject.put("imageId", "Default");
            spec.getScript().getRuntime().put("container", containerJsonObject);
        }
        // The content is the node's script text as is, and any language copied from an existing
        // spec is cleared.
        spec.getScript().setContent(workflowNode.getScript());
        spec.getScript().setLanguage(null);

        if (spec.getTrigger() == null) {
            spec.setTrigger(new TriggerSpec());
        }

        // A manual trigger gets only its type; cron, times and delay from a copied spec stay as
        // they were.
        if (isManual(workflowNode)) {
            spec.getTrigger().setType("Manual");
        } else {
            spec.getTrigger().setType("Scheduler");
            // For a scheduled node with no trigger, the copied cron, time window and timezone are
            // kept untouched.
            if (workflowNode.getTrigger() != null) {
                spec.getTrigger().setCron(WorkflowConverter.cronStandard(workflowNode.getTrigger().getCron()));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // Missing start and end times become fixed open-ended bounds in the same
                // yyyy-MM-dd HH:mm:ss form, and a missing timezone becomes the JVM default zone
                // id.
                if (!Objects.isNull(workflowNode.getTrigger().getStartTime())) {
                    spec.getTrigger().setStartTime(workflowNode.getTrigger().getStartTime().format(formatter));
                } else {
                    spec.getTrigger().setStartTime("1970-01-01 00:00:00");
                }

                if (!Objects.isNull(workflowNode.getTrigger().getEndTime())) {
                    spec.getTrigger().setEndTime(workflowNode.getTrigger().getEndTime().format(formatter));
                } else {
                    spec.getTrigger().setEndTime("9999-01-01 00:00:00");
                }

                if (workflowNode.getTrigger().getTimezone() != null) {
                    spec.getTrigger().setTimezone(workflowNode.getTrigger().getTimezone().toString());
                } else {
                    spec.getTrigger().setTimezone(ZoneId.systemDefault().toString());
                }
            }
            // The delay is only filled in when absent, so a copied delay survives.
            if (spec.getTrigger().getDelaySeconds() == null) {
                spec.getTrigger().setDelaySeconds(0);
            }
        }

        if (spec.getRuntimeResource() == null) {
            spec.setRuntimeResource(new RuntimeResourceSpec());
        }
        //task级别优先
        if(workflowNode.getRuntimeResource().containsKey("resource.group.identifier")){
            spec.getRuntimeResource().
                setResourceGroup(workflowNode.getRuntimeResource().get("resource.group.identifier").toString());

        }else {
            String targetResourceGroup = taskContextConf.getValue(
                "resource.group.identifier",
                workflowNode.getRuntimeResource().get("resource.group.identifier"),
                "",
                String.class,
                BwmServiceErrorCode.CONFIG_ERROR);

            if (spec.getRuntimeResource() == null && !StringUtils.isEmpty(targetResourceGroup)) {
                spec.setRuntimeResource(new RuntimeResourceSpec());
                spec.getRuntimeResource().setResourceGroup(targetResourceGroup);
            } else if (!StringUtils.isEmpty(targetResourceGroup)) {
                spec.getRuntimeResource().setResourceGroup(targetResourceGroup);
            } else {
                spec.getRuntimeResource().setResourceGroup(null);
            }
        }

        // A datasource is only rebuilt when the node names one; otherwise the copied datasource
        // stays. Its type follows the engine of the node type: GENERAL and most DATABASE types use
        // the lower-cased type name, the three Lindorm types share one value, and an unlisted
        // engine leaves the type unset.
        if (workflowNode.getCustomProperties().containsKey("datasource")) {
            spec.setDatasource(new DatasourceSpec());
            spec.getDatasource().setName((String) workflowNode.getCustomProperties().get("datasource"));

            DataWorksNodeTypeUtils.CustomCodeProgramType codeProgramType = dataWorksNodeTypeUtils.getNodeType(workflowNode.getNodeType());
            switch (codeProgramType.getCalcEngineType()) {
                case GENERAL:
                    spec.getDatasource().setType(dataWorksNodeTypeUtils.getName(codeProgramType).toLowerCase());
                    break;
                case ODPS:
                    spec.getDatasource().setType("odps");
                    break;
                case EMR:
                    spec.getDatasource().setType("emr");
                    break;
                case CLICKHOUSE:
                    spec.getDatasource().setType("clickhouse");
                    break;
                case ADB_MYSQL:
                    spec.getDatasource().setType("adb_mysql");
                    break;
                case HYBRIDDB_FOR_POSTGRESQL:
                    spec.getDatasource().setType("hybriddb_for_postgresql");
                    break;
                case STAR_ROCKS:
                    spec.getDatasource().setType("starrocks");
                    break;
                case DATABASE:
                    switch (codeProgramType) {
                        case LINDORM_OLAP:
                        case LINDORM_SPARK:
                        case LINDORM_SPARK_SQL:
                            spec.getDatasource().setType("lindorm_for_engine");
                            break;
                        default:
                            spec.getDatasource().setType(dataWorksNodeTypeUtils.getName(codeProgramType).toLowerCase());
                            break;
                    }
                    break;
                default:
            }
        }

        // Inputs are rebuilt from scratch on each call, discarding any copied inputs.
        spec.setInputs(new OutputBatchSpec());
        spec.getInputs().setNodeOutputs(new ArrayList<>());
        spec.getInputs().setVariables(new ArrayList<>());

        // Each parent id becomes an input such as "p.n1_out". A node with no parents instead gets
        // the single input "p_root" for project "p", which carries no artifact type.
        if (workflowNode.getParentTargetIds() != null && workflowNode.getParentTargetIds().size() > 0) {
            for (String parentId : workflowNode.getParentTargetIds()) {
                com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec parentOutput = new com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec();
                parentOutput.setData(String.format(pre_node_output_format, parentId));
                parentOutput.setArtifactType("NodeOutput");
                spec.getInputs().getNodeOutputs().add(parentOutput);
            }
        } else {
            com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec parentOutput = new com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec();
            parentOutput.setData(String.format("%s_root", workflowNode.getProjectName()));
            spec.getInputs().getNodeOutputs().add(parentOutput);
        }

        // 添加input 上下文
        if(null!= workflowNode.getCustomProperties() && null!= workflowNode.getCustomProperties().get("context.input")){
            spec.getInputs().setVariables(JSONArray.parseArray(workflowNode.getCustomProperties().get("context.input").toString(), VariablesSpec.class));
        }

        spec.setOutputs(new OutputBatchSpec());
        spec.getOutputs().setNodeOutputs(new ArrayList<>());
        spec.getOutputs().setVariables(new ArrayList<>());

        // The node's single output, for example "p.n1_out" for project "p" and node "n1", is the
        // name its children list as their input.
        com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec output = new com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec();
        output.setData(String.format(node_output_format, workflowNode.getProjectName(), workflowNode.getNodeId()));
        output.setArtifactType("NodeOutput");
        spec.getOutputs().getNodeOutputs().add(output);
        // 添加out 上下文 context.out
        if (null != workflowNode.getCustomProperties()) {
            // Exactly the text "[]" yields one "outputs" variable with value ${outputs}, bound to
            // this node's output and referencing it under the same name. Any other value is parsed
            // as a JSON array of variables, and a missing entry leaves the list empty.
            if("[]".equals(workflowNode.getCustomProperties().get("context.out"))){
                VariablesSpec variablesSpec = new VariablesSpec();
                variablesSpec.setName("outputs");
                variablesSpec.setType("NodeOutput");
                variablesSpec.setScope("NodeContext");
                variablesSpec.setValue("${outputs}");
                variablesSpec.setArtifactType("Variable");
                variablesSpec.setNodeOutputName(output.getData());
                ReferenceVariableSpec referenceVariableSpec = new ReferenceVariableSpec();
                referenceVariableSpec.setName("outputs");
                referenceVariableSpec.setArtifactType("Variable");
                referenceVariableSpec.setScope("NodeContext");
                referenceVariableSpec.setType("NodeOutput");
                referenceVariableSpec.setNodeOutputName(output.getData());
                variablesSpec.setReferenceVariable(referenceVariableSpec);
                spec.getOutputs().setVariables(Arrays.asList(variablesSpec));
            }else if(null!= workflowNode.getCustomProperties().get("context.out")){
                spec.getOutputs().setVariables(JSONArray.parseArray(workflowNode.getCustomProperties().get("context.out").toString(), VariablesSpec.class));
            }else{
                log.warn("no need add context output");
            }
        }

        return spec;
    }

    /**
     * Only a trigger type equal to Manual when case is ignored, such as MANUAL or manual, counts;
     * a null node, trigger or type gives false.
     */
    private Boolean isManual(WorkflowNode node) {
        if (node != null
                && node.getTrigger() != null
                && StringUtils.equalsIgnoreCase(node.getTrigger().getType(), "Manual")) {
            return true;
        }
        return false;
    }


}
