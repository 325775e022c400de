/*
 * Enumerates ATT protocol error codes, each constant holding the numeric status value that getCode
 * returns for a response's status field.
 */
package ble;

/**
 * ATT Errors to be sent in status field
 */
public enum AttErrorCode {
    /**
     * Codes run from 0x00 to 0x11 without gaps and in declaration order, so ordinal() equals
     * getCode() for every constant.
     */
    AttErrorSuccess(0x00),
    AttErrorInvalidHandle(0x01),
    AttErrorReadNotPermitted(0x02),
    AttErrorWriteNotPermitted(0x03),
    AttErrorInvalidPdu(0x04),
    AttErrorInsufficientAuthentication(0x05),
    AttErrorRequestNotSupported(0x06),
    AttErrorInvalidOffset(0x07),
    AttErrorInsufficientAuthorization(0x08),
    AttErrorPrepareQueueFull(0x09),
    AttErrorAttributeNotFound(0x0A),
    AttErrorAttributeNotLong(0x0B),
    AttErrorInsufficientEncryptionKeySize(0x0C),
    AttErrorInvalidAttributeValueLength(0x0D),
    AttErrorUnlikelyError(0x0E),
    AttErrorInsufficientEncryption(0x0F),
    AttErrorUnsupportedGroupType(0x10),
    AttErrorInsufficientResources(0x11);

    AttErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private int code;
}
