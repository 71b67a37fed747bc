/*
 * Stand-in for the DataWorks OpenAPI SDK's GetWorkflowDefinition response (see Client).
 */
package com.aliyun.dataworks_public20240518.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GetWorkflowDefinitionResponse {
    private GetWorkflowDefinitionResponseBody body;
}
