/*
 * Maps a DataWorks node between its JSON spec and the package model's WorkflowNode.
 * getNodeSingleSpec and getNodeSingleSpecJson move between text and object with fastjson2.
 * getWorkflowNode copies fields across and uses the three static helpers to turn the trigger,
 * parameters and rerun mode into model values. Component, subflow, foreach and dowhile bodies are
 * not mapped field by field; they are kept only inside the JSON stored under "spec".
 */
package com.aliyun.migration.spec.domain.dataworks.node;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.RerunMode;
import com.aliyun.migration.spec.domain.dataworks.common.DatasourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.RuntimeResourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.TriggerSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/** One node of DataWorks: its settings, script, upstream inputs and outputs. */
@Data
public class NodeSingleSpec {
    /**
     * Layout of trigger start and end times. Text in any other layout, for example with a "T"
     * between date and time, makes LocalDateTime.parse throw DateTimeParseException.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private String id;
    private String name;
    private String owner;
    private String description;
    private Integer timeout;
    private String recurrence;
    private String instanceMode;
    private String rerunMode;
    private Integer rerunTimes;
    private Integer rerunInterval;
    private ScriptSpec script;
    private TriggerSpec trigger;
    private RuntimeResourceSpec runtimeResource;
    private DatasourceSpec datasource;
    private OutputBatchSpec inputs;
    private OutputBatchSpec outputs;
    private ComponentSpec component;
    private SubflowSpec subflow;
    private ForeachNodeSpec foreach;
    private DowhileNodeSpec dowhile;

    public static JSONObject getNodeSingleSpecJson(NodeSingleSpec spec) {
        return JSONObject.parseObject(JSON.toJSONString(spec));
    }

    public static NodeSingleSpec getNodeSingleSpec(String text) {
        return JSON.parseObject(text, NodeSingleSpec.class);
    }

    /**
     * Reads the node back into the package model: the values that DefaultNodeConverter wrote,
     * with the spec itself under "spec".
     */
    public static WorkflowNode getWorkflowNode(NodeSingleSpec spec) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(spec.getId());
        node.setNodeName(spec.getName());
        node.setOwner(spec.getOwner());
        node.setDescription(spec.getDescription());
        node.setTimeout(spec.getTimeout());
        node.setInstanceMode(spec.getInstanceMode());
        node.setRerunMode(spec.getRerunMode());
        node.setRerunTimes(spec.getRerunTimes());
        node.setRerunInterval(spec.getRerunInterval());
        node.setParamMap(toParamMap(spec.getScript()));
        if (spec.getTrigger() != null) {
            node.setTrigger(toWorkflowTrigger(spec.getTrigger()));
        }
        // The recurrence text chooses the state: "Pause" gives PAUSE, "Skip" gives SKIP, and
        // anything else, such as "Normal", gives NORMAL. Without a recurrence, no state is set
        // here.
        if (spec.getRecurrence() != null) {
            switch (spec.getRecurrence()) {
                case "Pause":
                    node.setState(WorkflowNode.State.PAUSE);
                    break;
                case "Skip":
                    node.setState(WorkflowNode.State.SKIP);
                    break;
                default:
                    node.setState(WorkflowNode.State.NORMAL);
            }
        }
        // A fresh map for each node, so the puts below never meet a null map and every node
        // carries a map, even an empty one.
        node.setRuntimeResource(new HashMap<>());
        if (spec.getRuntimeResource() != null && spec.getRuntimeResource().getResourceGroup() != null) {
            node.getRuntimeResource().put("resource.group.identifier", spec.getRuntimeResource().getResourceGroup());
        }
        // Null when the script or its runtime is missing; both runtime branches below are then
        // skipped.
        Map<String, Object> runtime = spec.getScript() == null ? null : spec.getScript().getRuntime();
        if (runtime != null && runtime.get("cu") != null) {
            // toString keeps the number's own form, so 0.5 is stored as "0.5".
            node.getRuntimeResource().put("workflow.schedule.cu", runtime.get("cu").toString());
        }
        if (runtime != null && runtime.get("container") != null) {
            // The container entry is converted to a JSONObject. The image id "Default" is left
            // out, so a non-default image is recorded.
            String imageId = JSONObject.from(runtime.get("container")).getString("imageId");
            if (!"Default".equals(imageId)) {
                node.getRuntimeResource().put("resource.group.image.id", imageId);
            }
        }
        node.setCustomProperties(new HashMap<>());
        if (spec.getInstanceMode() != null) {
            // Stored as a Boolean: true only for "Immediately" and false for any other mode text.
            node.getCustomProperties().put("startImmediately", "Immediately".equals(spec.getInstanceMode()));
        }
        if (spec.getRerunMode() != null) {
            // rerunMode above keeps the raw text, while this property holds the numeric RerunMode
            // value; for example, "Denied" gives the value of ALL_DENIED.
            node.getCustomProperties().put("rerun.mode", toRerunModeValue(spec.getRerunMode()));
        }
        if (spec.getDatasource() != null && spec.getDatasource().getName() != null) {
            node.getCustomProperties().put("datasource", spec.getDatasource().getName());
        }
        // Keeps the whole spec as JSON text, so the nested parts not copied above remain
        // available.
        node.getCustomProperties().put("spec", getNodeSingleSpecJson(spec).toJSONString());
        return node;
    }

    /** The trigger of the package model that a converter turns into this trigger spec. */
    public static WorkflowTrigger toWorkflowTrigger(TriggerSpec triggerSpec) {
        WorkflowTrigger trigger = new WorkflowTrigger();
        // Type and cron are copied as given. A blank start time, end time or timezone leaves that
        // model field unset.
        trigger.setType(triggerSpec.getType());
        trigger.setCron(triggerSpec.getCron());
        if (StringUtils.isNotBlank(triggerSpec.getStartTime())) {
            trigger.setStartTime(LocalDateTime.parse(triggerSpec.getStartTime(), TIME_FORMAT));
        }
        if (StringUtils.isNotBlank(triggerSpec.getEndTime())) {
            trigger.setEndTime(LocalDateTime.parse(triggerSpec.getEndTime(), TIME_FORMAT));
        }
        if (StringUtils.isNotBlank(triggerSpec.getTimezone())) {
            // Accepts region ids such as "Asia/Shanghai" or offsets such as "+08:00"; an unknown
            // id throws DateTimeException.
            trigger.setTimezone(ZoneId.of(triggerSpec.getTimezone()));
        }
        return trigger;
    }

    /** Script parameters as name to value, in their order; null without parameters. */
    public static Map<String, Object> toParamMap(ScriptSpec script) {
        // A missing script or parameter list gives null, while an empty parameter list gives an
        // empty map.
        if (script == null || script.getParameters() == null) {
            return null;
        }
        Map<String, Object> paramMap = new LinkedHashMap<>();
        // With duplicate names, the last value is kept at the position of the first name.
        script.getParameters().forEach(parameter -> paramMap.put(parameter.getName(), parameter.getValue()));
        return paramMap;
    }

    /** The RerunMode value of a spec's rerun mode text ("Allowed", "Denied", "FailureAllowed"). */
    public static Integer toRerunModeValue(String rerunMode) {
        // A null rerunMode throws NullPointerException in the switch, so the shown callers check
        // for null first. Unrecognized text, as well as "Allowed", falls through to ALL_ALLOWED.
        switch (rerunMode) {
            case "Denied":
                return RerunMode.ALL_DENIED.getValue();
            case "FailureAllowed":
                return RerunMode.FAILURE_ALLOWED.getValue();
            default:
                return RerunMode.ALL_ALLOWED.getValue();
        }
    }
}
