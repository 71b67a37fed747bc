package com.aliyun.migration.spec.domain.dataworks.resource;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;

import java.util.List;

import lombok.Data;

/** The spec of file resources, as sent to create or update a resource. */
@Data
public class ResourceMainSpec {
    private String version;
    private ElementKind kind;
    private List<ResourceSpec> spec;

    public static JSONObject getResourceMainSpecJson(ResourceMainSpec spec) {
        return JSONObject.parseObject(JSON.toJSONString(spec));
    }
}
