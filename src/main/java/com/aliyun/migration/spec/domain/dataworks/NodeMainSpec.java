/*
 * Spec of standalone nodes: a list of node specs with their upstream flow. getNodeMainSpecJson
 * serializes it to a JSONObject through a JSON string round trip.
 */
package com.aliyun.migration.spec.domain.dataworks;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;

import java.util.List;

import lombok.Data;

/** The spec of standalone nodes, as sent to create or update a node. */
@Data
public class NodeMainSpec {
    private String version;
    private ElementKind kind;
    /**
     * A list here, unlike CycleWorkflowMainSpec, whose spec is a single batch object.
     */
    private List<NodeSingleSpec> spec;
    private List<DependencyNodeSpec> flow;

    public static JSONObject getNodeMainSpecJson(NodeMainSpec spec) {
        return JSONObject.parseObject(JSON.toJSONString(spec));
    }
}
