/*
 * Scheduling strategy of a workflow; getWorkflowList copies instanceMode, rerunMode, rerunTimes
 * and rerunInterval into custom properties.
 */
package com.aliyun.migration.spec.domain.dataworks.common;

import lombok.Data;

@Data
public class StrategySpec {
    private Integer timeout;
    private String instanceMode;
    private String rerunMode;
    private Integer rerunTimes;
    private Integer rerunInterval;
    private String failureStrategy;
    private String recurrenceType;
}
