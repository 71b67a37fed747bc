/*
 * Maps a workflow definition to and from JSON with fastjson2, and turns each of its workflows into
 * the package model's Workflow. getWorkflowMainSpec parses text, and getWorkflowMainSpecJson
 * serializes the object back to a JSONObject. getWorkflowList reads the parsed object and relies
 * on NodeSingleSpec for trigger, parameter and rerun-mode conversion.
 */
package com.aliyun.migration.spec.domain.dataworks;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.StrategySpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

/** A workflow definition as DataWorks takes and returns it. */
@Data
public class CycleWorkflowMainSpec {
    private String version;
    private ElementKind kind;
    private CycleWorkflowBatchSpec spec;

    /**
     * Round-trips through a JSON string, so the result holds only what fastjson2 writes for the
     * bean, with kind written as its kind text.
     */
    public static JSONObject getWorkflowMainSpecJson(CycleWorkflowMainSpec spec) {
        return JSONObject.parseObject(JSON.toJSONString(spec));
    }

    public static CycleWorkflowMainSpec getWorkflowMainSpec(String text) {
        return JSON.parseObject(text, CycleWorkflowMainSpec.class);
    }

    /**
     * Reads each workflow of the spec back into the package model: the values that
     * WorkflowConverter.convertSingleWorkflow wrote, with the spec itself under "spec".
     */
    public static List<Workflow> getWorkflowList(CycleWorkflowMainSpec spec) {
        List<Workflow> workflows = new ArrayList<>();
        // Both spec and its workflows list must be set; a null for either throws
        // NullPointerException.
        for (CycleWorkflowSingleSpec single : spec.getSpec().getWorkflows()) {
            Workflow workflow = new Workflow();
            workflow.setWorkflowId(single.getId());
            workflow.setWorkflowName(single.getName());
            workflow.setOwner(single.getOwner());
            workflow.setDescription(single.getDescription());
            if (single.getTrigger() != null) {
                // List.of alone is immutable; copying it into an ArrayList lets the trigger list
                // be changed.
                workflow.setTriggers(new ArrayList<>(List.of(NodeSingleSpec.toWorkflowTrigger(single.getTrigger()))));
            }
            workflow.setParamMap(NodeSingleSpec.toParamMap(single.getScript()));
            // A fresh map for each workflow, so the puts below never meet a null map and every
            // workflow carries at least the "spec" entry.
            workflow.setCustomProperties(new HashMap<>());
            StrategySpec strategy = single.getStrategy();
            if (strategy != null) {
                if (strategy.getInstanceMode() != null) {
                    // Only the exact text "Immediately" gives "IMMEDIATELY"; any other value,
                    // including a different case, gives "T_PLUS_1".
                    workflow.getCustomProperties().put("instance.mode",
                            "Immediately".equals(strategy.getInstanceMode()) ? "IMMEDIATELY" : "T_PLUS_1");
                }
                if (strategy.getRerunMode() != null) {
                    workflow.getCustomProperties().put("rerun.mode", NodeSingleSpec.toRerunModeValue(strategy.getRerunMode()));
                }
                if (strategy.getRerunTimes() != null) {
                    workflow.getCustomProperties().put("auto.rerun.times", strategy.getRerunTimes());
                }
                if (strategy.getRerunInterval() != null) {
                    workflow.getCustomProperties().put("auto.rerun.interval.millis", strategy.getRerunInterval());
                }
            }
            // Stores the whole single spec, including its nodes and dependencies, as JSON text, so
            // what is not extracted above stays available.
            workflow.getCustomProperties().put("spec", CycleWorkflowSingleSpec.getCycleWorkflowSingleSpecJson(single).toJSONString());
            workflows.add(workflow);
        }
        return workflows;
    }
}
