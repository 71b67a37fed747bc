package com.aliyun.migration.spec.domain.dataworks.node;

import lombok.Data;

/** The workflow that a sub-process node calls. */
@Data
public class SubflowSpec {
    private String id;
    private String output;
    private String name;
}
