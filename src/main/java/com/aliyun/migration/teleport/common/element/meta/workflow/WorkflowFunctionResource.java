/*
 * A function resource, carrying only the project id it comes from.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

@Data
public class WorkflowFunctionResource {
    private String projectId;
}
