/*
 * One resource of a ResourceMainSpec; createResource fills its name, lowercase type, script and
 * file spec, and listResourcePathId keys resources by the script path.
 */
package com.aliyun.migration.spec.domain.dataworks.resource;

import com.aliyun.migration.spec.domain.dataworks.common.DatasourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.RuntimeResourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;

import lombok.Data;

@Data
public class ResourceSpec {
    private String id;
    private String name;
    private String type;
    private ScriptSpec script;
    private RuntimeResourceSpec runtimeResource;
    private FileSpec fileSpec;
    private DatasourceSpec datasource;
}
