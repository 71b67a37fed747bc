package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

@Data
public class WorkflowFileResource {
    private String name;
    /** The folder in the target project. */
    private String folder;
    /** The local file to upload. */
    private String path;
    private String fileType;
    private String projectId;
}
