/*
 * One workflow of a workflow spec, bound to JSON by fastjson2. The two static helpers parse text
 * into it and turn it back into a JSONObject by round-tripping through a JSON string.
 */
package com.aliyun.migration.spec.domain.dataworks;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.common.StrategySpec;
import com.aliyun.migration.spec.domain.dataworks.common.TriggerSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;

import java.util.List;

import lombok.Data;

/** One workflow: its own settings, its nodes and the dependencies between them. */
@Data
public class CycleWorkflowSingleSpec {
    private String id;
    private String name;
    private String owner;
    private String description;
    private ScriptSpec script;
    private TriggerSpec trigger;
    private StrategySpec strategy;
    private Boolean citable;
    private OutputBatchSpec outputs;
    private List<NodeSingleSpec> nodes;
    private List<DependencyNodeSpec> dependencies;

    /**
     * By default fastjson2 does not write null fields, so the JSONObject holds keys only for
     * fields that are set.
     */
    public static JSONObject getCycleWorkflowSingleSpecJson(CycleWorkflowSingleSpec spec) {
        return JSONObject.parseObject(JSON.toJSONString(spec));
    }

    public static CycleWorkflowSingleSpec getCycleWorkflowSingleSpec(String text) {
        return JSON.parseObject(text, CycleWorkflowSingleSpec.class);
    }
}
