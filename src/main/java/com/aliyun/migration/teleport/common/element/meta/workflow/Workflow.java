/*
 * A workflow to migrate: its source project and identity, triggers, parameters, and the nodes,
 * node relations, files and functions it holds. BwmTaskMain rewrites the path of each entry in
 * files against the package file's folder before a writer sees it.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Workflow {
    private String workflowId;
    /** The workflow's id in the target project, once known. */
    private String tWorkflowId;
    private String workflowName;
    private String projectId;
    private String projectName;
    private String owner;
    private String description;
    private String categoryValue;
    /** A business workflow only groups standalone nodes. */
    private Boolean isBusiness;
    private List<WorkflowTrigger> triggers;
    private Map<String, Object> paramMap;
    private Map<String, Object> customProperties;
    private List<WorkflowNode> workflowNodes;
    private List<RelationPackage> nodeRelations;
    private List<WorkflowFileResource> files;
    private List<WorkflowFunctionResource> functions;
}
