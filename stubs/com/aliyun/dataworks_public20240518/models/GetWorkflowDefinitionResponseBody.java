/*
 * Stand-in for the DataWorks OpenAPI SDK's GetWorkflowDefinition response body (see Client).
 */
package com.aliyun.dataworks_public20240518.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GetWorkflowDefinitionResponseBody {
    private GetWorkflowDefinitionResponseBodyWorkflowDefinition workflowDefinition;

    @Data
    @AllArgsConstructor
    public static class GetWorkflowDefinitionResponseBodyWorkflowDefinition {
        private String id;
        private String spec;
    }
}
