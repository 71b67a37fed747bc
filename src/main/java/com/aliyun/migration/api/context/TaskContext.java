package com.aliyun.migration.api.context;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import lombok.Data;

/**
 * What one migration task hands to its writer, and what the writer leaves behind: the package it
 * wrote and the statistics of what succeeded.
 */
@Data
public class TaskContext {
    private String bwmConfiguration;
    private Datasource writerDatasource;
    private StatisticOp statisticOp = new StatisticOp();
    private WorkflowProjectPackage workflowProjectPackage;
    private WorkflowProjectPackage targetWorkflowProjectPackage;
}
