package com.aliyun.migration.api.plugin;

import com.aliyun.migration.api.context.TaskContext;

/**
 * A writer plug-in: init takes the task, write sends the package to the target and returns a
 * summary, close releases what the writer holds.
 */
public interface Writer {
    Writer init(TaskContext taskContext);

    String write();

    void close();
}
