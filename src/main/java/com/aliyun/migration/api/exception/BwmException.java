/*
 * Unchecked exception carrying a BwmServiceErrorCode, created only through asBwmException; its
 * message joins the code and description with ": ".
 */
package com.aliyun.migration.api.exception;

import lombok.Getter;

@Getter
public class BwmException extends RuntimeException {
    private final BwmServiceErrorCode errorCode;

    private BwmException(BwmServiceErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode) {
        return new BwmException(errorCode);
    }
}
