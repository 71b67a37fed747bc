package com.aliyun.migration.teleport.common.element.meta;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * A datasource of the task, such as the writer's target: endpoint, ak, sk, project_id or project,
 * project_name.
 */
@Data
public class Datasource {
    private Map<String, String> properties = new HashMap<>();
}
