/*
 * One named output of a node, with its artifact type.
 */
package com.aliyun.migration.spec.domain.dataworks.common.output;

import lombok.Data;

@Data
public class NodeOutputSpec {
    /** The output name, "<project>.<id>_out". */
    private String data;
    private String artifactType;
}
