/*
 * Component body with its script and its input and output parameters; getComponentSpec parses it
 * from JSON text with fastjson2.
 */
package com.aliyun.migration.spec.domain.dataworks.node;

import com.alibaba.fastjson2.JSON;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;

import java.util.List;

import lombok.Data;

/** The SQL component that a component SQL node runs. */
@Data
public class ComponentSpec {
    private String id;
    private String name;
    private String owner;
    private String description;
    private ScriptSpec script;
    /**
     * Same parameter type as script parameters, so inputs and outputs may also carry a reference
     * variable.
     */
    private List<ScriptSpec.ScriptParameterSpec> inputs;
    private List<ScriptSpec.ScriptParameterSpec> outputs;

    public static ComponentSpec getComponentSpec(String text) {
        return JSON.parseObject(text, ComponentSpec.class);
    }
}
