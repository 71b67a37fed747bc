/*
 * Stand-in for the platform maker's EmrCode, written from its one caller in this project: it
 * parses the JSON code of an EMR node and keeps properties.arguments.
 */
package com.aliyun.dataworks.common.spec.domain.dw.codemodel;

import com.alibaba.fastjson2.JSON;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class EmrCode {
    private EmrProperty properties = new EmrProperty();

    public EmrCode parse(String code) {
        EmrCode parsed = JSON.parseObject(code, EmrCode.class);
        if (parsed != null && parsed.getProperties() != null) {
            this.properties = parsed.getProperties();
        }
        return this;
    }

    @Data
    public static class EmrProperty {
        private List<Object> arguments = new ArrayList<>();
    }
}
