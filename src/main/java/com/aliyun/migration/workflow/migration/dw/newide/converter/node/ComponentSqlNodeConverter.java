/*
 * Converts a component SQL node through the default conversion, then attaches a component spec
 * built from the node's "component" custom property when one is present.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.node.ComponentSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

public class ComponentSqlNodeConverter extends DefaultNodeConverter {
    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        NodeSingleSpec result = super.convert(workflowNode, existedNode);
        // Nodes with no custom properties, or without this key, are returned as the default
        // conversion left them.
        if(workflowNode.getCustomProperties() != null && workflowNode.getCustomProperties().containsKey("component")){
            ComponentSpec componentSpec = ComponentSpec.getComponentSpec(workflowNode.getCustomProperties().get("component").toString());
            result.setComponent(componentSpec);
        }
        return result;
    }
}
