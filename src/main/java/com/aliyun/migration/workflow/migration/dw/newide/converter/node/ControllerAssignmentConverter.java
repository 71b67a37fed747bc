/*
 * Converts an assignment controller node through the default conversion, then overrides the script
 * language with the node's "language" custom property when one is given.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import org.apache.commons.collections4.MapUtils;

public class ControllerAssignmentConverter extends DefaultNodeConverter{
    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        NodeSingleSpec result = super.convert(workflowNode, existedNode);
        // MapUtils.isNotEmpty is false for both a null and an empty property map, so
        // getCustomProperties is only dereferenced when it holds entries.
        if(MapUtils.isNotEmpty(workflowNode.getCustomProperties()) && workflowNode.getCustomProperties().containsKey("language")){
            result.getScript().setLanguage(workflowNode.getCustomProperties().get("language").toString());
        }
        return result;
    }
}
