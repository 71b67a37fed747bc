package com.aliyun.migration.spec.domain.dataworks;

import com.alibaba.fastjson2.JSON;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

/** A manual workflow spec. It has the shape of the cycle one; only its kind and trigger differ. */
public class ManualWorkflowMainSpec extends CycleWorkflowMainSpec {

    public static ManualWorkflowMainSpec getManualWorkflowMainSpec(String text) {
        return JSON.parseObject(text, ManualWorkflowMainSpec.class);
    }

    public static CycleWorkflowMainSpec toCycleWorkflowMainSpec(ManualWorkflowMainSpec spec) {
        return BwmJsonUtil.deepCopy(spec, CycleWorkflowMainSpec.class);
    }
}
