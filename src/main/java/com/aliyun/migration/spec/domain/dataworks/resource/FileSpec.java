/*
 * Where a resource's file lives; createResource stores it locally at the resource path.
 */
package com.aliyun.migration.spec.domain.dataworks.resource;

import lombok.Data;

@Data
public class FileSpec {
    private String path;
    private StorageSpec storage;
}
