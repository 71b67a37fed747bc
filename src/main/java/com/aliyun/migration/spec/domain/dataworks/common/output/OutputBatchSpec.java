/*
 * Used by NodeSingleSpec for both inputs and outputs: node outputs and variables.
 */
package com.aliyun.migration.spec.domain.dataworks.common.output;

import java.util.List;

import lombok.Data;

@Data
public class OutputBatchSpec {
    private List<NodeOutputSpec> nodeOutputs;
    private List<VariablesSpec> variables;
}
