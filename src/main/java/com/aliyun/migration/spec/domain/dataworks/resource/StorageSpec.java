/*
 * The storage kind of a resource file; createResource always writes "local".
 */
package com.aliyun.migration.spec.domain.dataworks.resource;

import lombok.Data;

@Data
public class StorageSpec {
    private String type;
}
