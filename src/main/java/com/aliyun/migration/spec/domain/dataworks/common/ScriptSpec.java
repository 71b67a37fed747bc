/*
 * Script of a node or workflow with its parameters. A parameter may point, through
 * ReferenceVariable, to a variable of another node that ReferenceVariableSpecNode identifies.
 * NodeSingleSpec.toParamMap keeps only each parameter's name and value.
 */
package com.aliyun.migration.spec.domain.dataworks.common;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class ScriptSpec {
    private String path;
    private String content;
    private String language;
    /**
     * Free-form map; getWorkflowNode reads its "cu" value and the "imageId" inside its "container"
     * entry.
     */
    private Map<String, Object> runtime;
    private List<ScriptParameterSpec> parameters;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScriptParameterSpec {
        private String name;
        private String artifactType;
        private String scope;
        private String type;
        private String value;
        private String description;
        private ReferenceVariable referenceVariable;
    }

    /** A variable of another node that a parameter takes its value from. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReferenceVariable {
        private String name;
        private String artifactType;
        private String scope;
        private String type;
        private String value;
        private ReferenceVariableSpecNode node;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReferenceVariableSpecNode {
        private String id;
        private String output;
        private String name;
    }
}
