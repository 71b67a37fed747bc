package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Writer;

/** Keeps the task of a writer; the package to write is the one the task holds. */
public abstract class AbstractWriter implements Writer {
    protected TaskContext taskContext;
    protected WorkflowProjectPackage workflowProjectPackage;

    @Override
    public Writer init(TaskContext taskContext) {
        this.taskContext = taskContext;
        return this;
    }

    public WorkflowProjectPackage getWorkflowPackage() {
        return taskContext.getWorkflowProjectPackage();
    }

    @Override
    public void close() {
    }
}
