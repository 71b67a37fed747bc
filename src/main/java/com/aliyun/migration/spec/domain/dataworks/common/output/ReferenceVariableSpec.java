/*
 * A variable that is taken from another node's output, named by nodeOutputName.
 */
package com.aliyun.migration.spec.domain.dataworks.common.output;

import lombok.Data;

@Data
public class ReferenceVariableSpec {
    private String name;
    private String artifactType;
    private String scope;
    private String type;
    private String nodeOutputName;
}
