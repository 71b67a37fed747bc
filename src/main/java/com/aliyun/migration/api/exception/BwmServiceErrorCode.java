/*
 * Error codes of the migration service; each pairs a fixed code text with a short description that
 * BwmException puts into its message.
 */
package com.aliyun.migration.api.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BwmServiceErrorCode {
    CONFIG_ERROR("BWM-CONFIG-001", "invalid configuration value"),
    BWM_TYPE_NOT_SUPPORTED_ERROR("BWM-TYPE-001", "node type not supported"),
    PROJECT_CONF_NOT_FOUND("BWM-PROJECT-001", "project id not found or not a number");

    private final String code;
    private final String description;
}
