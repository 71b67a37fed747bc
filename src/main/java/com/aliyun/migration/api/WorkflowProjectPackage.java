package com.aliyun.migration.api;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;

import lombok.Data;

/**
 * The package a reader hands to a writer: the source project, its workflows and its file
 * resources. filePath is the folder the package was read from.
 */
@Data
public class WorkflowProjectPackage {
    private WorkflowProject workflowProject;
    private List<Workflow> workflowList;
    private List<WorkflowFileResource> files;
    private String filePath;
}
