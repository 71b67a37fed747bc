package com.aliyun.migration.workflow.migration.common.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The outcome of one asynchronous DataWorks job; errorMsg is null when the job succeeded. */
@Data
@AllArgsConstructor
public class DwNewideAsyncJobLog {
    private String errorMsg;
}
