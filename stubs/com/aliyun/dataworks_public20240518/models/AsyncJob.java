/*
 * Stand-in for the DataWorks OpenAPI SDK's asynchronous job (see Client): elementId is the
 * workflow the job writes, status "Success" or "Fail", error the message of a failed job.
 */
package com.aliyun.dataworks_public20240518.models;

import lombok.Data;

@Data
public class AsyncJob {
    private String id;
    private String elementId;
    private String status;
    private String error;
}
