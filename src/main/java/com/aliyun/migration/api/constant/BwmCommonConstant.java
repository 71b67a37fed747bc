package com.aliyun.migration.api.constant;

import com.aliyun.dataworks.migrationx.domain.dataworks.objects.types.RerunMode;

public class BwmCommonConstant {

    /**
     * Defaults of the DataWorks scheduling settings, used when neither the configuration nor the
     * node sets a value.
     */
    public static class Dataworks {
        public static final Integer AUTO_RERUN_INTERVAL_MILLIS_DEFAULT = 120000;
        public static final Integer AUTO_RERUN_TIMES_DEFAULT = 3;
        public static final Integer RERUN_MODE_DEFAULT = RerunMode.ALL_ALLOWED.getValue();
        public static final Boolean START_IMMEDIATELY_DEFAULT = false;
        public static final Float WORKFLOW_DI_CU_DEFAULT = 0.5f;
    }
}
