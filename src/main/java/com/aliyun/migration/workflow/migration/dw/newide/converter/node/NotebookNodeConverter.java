/*
 * Converts notebook nodes by passing them unchanged to the default conversion, adding nothing of
 * its own to the resulting spec.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

/**
 * <pre>
 *
 * TODO 还未实现notebook任务的转换
 *
 * </pre>
 *
 */
public class NotebookNodeConverter extends DefaultNodeConverter {

    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {

        return super.convert(workflowNode, existedNode);
    }
}
