/*
 * Data source name and type; getWorkflowNode copies only the name.
 */
package com.aliyun.migration.spec.domain.dataworks.common;

import lombok.Data;

@Data
public class DatasourceSpec {
    private String name;
    private String type;
}
