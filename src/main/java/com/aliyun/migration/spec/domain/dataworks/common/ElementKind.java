package com.aliyun.migration.spec.domain.dataworks.common;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The kind of a spec element. In JSON it is written and read as its kind text.
 */
@Getter
@AllArgsConstructor
public enum ElementKind {
    CYCLE_WORKFLOW("CycleWorkflow"),
    MANUAL_WORKFLOW("ManualWorkflow"),
    NODE("Node"),
    RESOURCE("Resource");

    @JSONField(value = true)
    private final String kind;
}
