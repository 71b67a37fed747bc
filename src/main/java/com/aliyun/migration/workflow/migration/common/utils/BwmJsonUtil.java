package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSON;

public class BwmJsonUtil {

    /** A copy made by writing the object as JSON and reading it back as the given class. */
    public static <T> T deepCopy(Object object, Class<T> clazz) {
        return JSON.parseObject(JSON.toJSONString(object), clazz);
    }
}
