/*
 * Resource group of a node; getWorkflowNode copies it as resource.group.identifier.
 */
package com.aliyun.migration.spec.domain.dataworks.common;

import lombok.Data;

@Data
public class RuntimeResourceSpec {
    private String resourceGroup;
}
