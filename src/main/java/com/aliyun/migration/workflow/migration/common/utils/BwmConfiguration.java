package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.util.TypeUtils;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task configuration: a JSON object whose keys are flat dotted names such as
 * "resource.group.identifier"; "conf" holds the nested object of writer settings.
 */
public class BwmConfiguration {
    private static final Logger log = LoggerFactory.getLogger(BwmConfiguration.class);

    private final JSONObject json;

    private BwmConfiguration(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public static BwmConfiguration newDefault() {
        return new BwmConfiguration(new JSONObject());
    }

    public static BwmConfiguration from(String text) {
        return new BwmConfiguration(JSONObject.parseObject(text));
    }

    public Object get(String key) {
        return json.get(key);
    }

    public BwmConfiguration getConfiguration(String key) {
        return new BwmConfiguration(json.getJSONObject(key));
    }

    public Boolean getBool(String key, Boolean defaultValue) {
        Boolean value = json.getBoolean(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The configured value when the configuration holds the key, so that a task-wide setting
     * applies to every node; else the node's own value when it is not null; else the default. A
     * configured value that is not of the type throws errorCode.
     */
    public <T> T getValue(String key, T nodeValue, T defaultValue, Class<T> type, BwmServiceErrorCode errorCode) {
        if (json.containsKey(key)) {
            try {
                return TypeUtils.cast(json.get(key), type);
            } catch (Exception e) {
                log.error("configuration {} is not a {}: {}", key, type.getSimpleName(), json.get(key));
                throw BwmException.asBwmException(errorCode);
            }
        }
        return nodeValue != null ? nodeValue : defaultValue;
    }
}
