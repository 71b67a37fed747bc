package com.aliyun.migration.workflow.migration.common.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers a plug-in's class under its keyword. Each plug-in lists its supervisor as a service
 * of this interface, and the start calls register() on every one it loads.
 */
public interface BwmPluginRegisterSupervisor {
    Map<String, String> PLUGINS = new ConcurrentHashMap<>();

    String keyword();

    void register();

    static void register(String keyword, String className) {
        PLUGINS.put(keyword, className);
    }

    /** The class registered under the keyword, or null. */
    static String lookup(String keyword) {
        return PLUGINS.get(keyword);
    }
}
