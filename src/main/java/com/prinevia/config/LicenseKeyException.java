/*
 * Unchecked, because it extends IllegalArgumentException, so a catch of IllegalArgumentException
 * also catches it, as setLicenseKey does. The message ends with the enum name, for example
 * LICENSE_KEY_TOO_SMALL.
 */
package com.prinevia.config;

public class LicenseKeyException extends IllegalArgumentException {

    public enum ErrorCode {

        LICENSE_INVALID_KEY(100011),
        LICENSE_DECRYPT_ERROR(100012),
        LICENSE_GENERIC_ERROR(100013),
        LICENSE_KEY_TOO_SMALL(100014),
        LICENSE_KEY_NO_JSON(100015),
        LICENSE_KEY_INVALID_JWT(100016);

        private int code;

        ErrorCode(int errorCode) {
            this.code = errorCode;
        }
    }

    private ErrorCode reason;

    public LicenseKeyException(ErrorCode errorCode) {
        super("License Key Error: Invalid license key provided: " + errorCode);
        reason = errorCode;
    }
}
