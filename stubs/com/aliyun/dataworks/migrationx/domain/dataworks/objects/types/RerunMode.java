/*
 * Stand-in for the platform maker's RerunMode type, written from its callers in this project:
 * the rerun modes of a DataWorks node and their numeric values.
 */
package com.aliyun.dataworks.migrationx.domain.dataworks.objects.types;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RerunMode {
    ALL_DENIED(0),
    ALL_ALLOWED(1),
    FAILURE_ALLOWED(2),
    UNKNOWN(-1);

    private final Integer value;

    /** The mode with this value; UNKNOWN for a value that names none. */
    public static RerunMode getByValue(Integer value) {
        for (RerunMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
