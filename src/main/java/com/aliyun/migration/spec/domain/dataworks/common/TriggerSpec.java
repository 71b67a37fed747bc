/*
 * When a node or workflow runs; toWorkflowTrigger parses startTime and endTime with the pattern
 * "yyyy-MM-dd HH:mm:ss".
 */
package com.aliyun.migration.spec.domain.dataworks.common;

import lombok.Data;

@Data
public class TriggerSpec {
    /** "Scheduler", "Manual" or "None". */
    private String type;
    private String cron;
    private String startTime;
    private String endTime;
    private String timezone;
    private Integer delaySeconds;
}
