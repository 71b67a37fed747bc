/*
 * Converts Lindorm Spark SQL nodes by copying a sparkConf custom property into the script's
 * runtime map after the default conversion.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.HashMap;

import org.apache.commons.collections4.MapUtils;

public class LindormSparkSqlNodeConverter extends DefaultNodeConverter {
    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        NodeSingleSpec result = super.convert(workflowNode, existedNode);

        // Assumes the converted spec has a script. The runtime map is created only when sparkConf
        // is present.
        if (MapUtils.isNotEmpty(workflowNode.getCustomProperties()) && workflowNode.getCustomProperties().containsKey("sparkConf")) {
            if (result.getScript().getRuntime() == null) {
                result.getScript().setRuntime(new HashMap<>());
            }

            // A JSONObject is stored as is and a String is parsed into one. Any other value type
            // leaves sparkConf out, though the runtime map may already have been created.
            if (workflowNode.getCustomProperties().get("sparkConf") instanceof JSONObject) {
                result.getScript().getRuntime().put(
                        "sparkConf", workflowNode.getCustomProperties().get("sparkConf"));
            } else if (workflowNode.getCustomProperties().get("sparkConf") instanceof String) {
                result.getScript().getRuntime().put(
                        "sparkConf", JSONObject.parseObject(
                                (String) workflowNode.getCustomProperties().get("sparkConf")));
            }

        }
        return result;
    }
}
