/*
 * One upstream dependency: its type and the output it depends on.
 */
package com.aliyun.migration.spec.domain.dataworks.common;

import lombok.Data;

@Data
public class DependencySingleSpec {
    private String type;
    private String output;
}
