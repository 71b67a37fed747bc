/*
 * A variable in an OutputBatchSpec; it may carry a reference to a variable of another node's
 * output.
 */
package com.aliyun.migration.spec.domain.dataworks.common.output;

import lombok.Data;

@Data
public class VariablesSpec {
    private String name;
    private String type;
    private String scope;
    private String value;
    private String artifactType;
    private String nodeOutputName;
    private ReferenceVariableSpec referenceVariable;
}
