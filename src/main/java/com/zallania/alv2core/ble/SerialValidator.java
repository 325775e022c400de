/*
 * A static-only class whose private constructor blocks instances, and whose one check returns
 * false for every argument, null included.
 */
package com.zallania.alv2core.ble;

/**
 * The licence check of the lock service. Its rule is not part of this code, so no serial is
 * accepted.
 */
public final class SerialValidator {

    private SerialValidator() {
    }

    public static boolean isValid(String serial) {
        return false;
    }
}
