package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dependency from one node or workflow to another; reType says which ends are workflows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RelationPackage {
    private String from;
    private String to;
    private ReType reType;

    public enum ReType {
        NODE, WORKFLOW_NODE, NODE_WORKFLOW, WORKFLOW
    }
}
