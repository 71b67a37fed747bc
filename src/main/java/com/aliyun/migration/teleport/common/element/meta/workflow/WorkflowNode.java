/*
 * A node to migrate: its source project and workflow, script, scheduling settings (trigger, state,
 * timeout, rerun settings, instance mode), runtime resource, the parents it depends on, and its
 * files and functions. tNodeId stays empty until the node exists in the target project. The
 * written package then carries it under the key TNodeId, which is where the test reads it.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WorkflowNode {
    private String nodeId;
    /** The node's id in the target project, once known. */
    private String tNodeId;
    private String nodeName;
    private String nodeType;
    private String projectId;
    private String projectName;
    private String workflowId;
    private String workflowName;
    private String owner;
    private String description;
    private String script;
    private String categoryValue;
    private Map<String, Object> paramMap;
    private Map<String, Object> customProperties;
    private Map<String, String> runtimeResource;
    private Integer timeout;
    private State state;
    private WorkflowTrigger trigger;
    private Integer rerunTimes;
    private Integer rerunInterval;
    private String instanceMode;
    private String rerunMode;
    /** Outputs this node depends on, as "<project>.<id>" of each parent. */
    private List<String> parentTargetIds;
    private List<WorkflowFileResource> files;
    private List<WorkflowFunctionResource> functions;
    private String scriptPathPreFix;

    public enum State {
        NORMAL, PAUSE, SKIP, MANUAL
    }
}
