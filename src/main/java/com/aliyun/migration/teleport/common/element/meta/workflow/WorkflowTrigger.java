/*
 * A schedule: trigger kind, cron expression, a window from startTime to endTime, and the zone
 * those local times belong to.
 */
package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.time.LocalDateTime;
import java.time.ZoneId;

import lombok.Data;

@Data
public class WorkflowTrigger {
    /** "Scheduler" or "Manual". */
    private String type;
    private String cron;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private ZoneId timezone;
}
