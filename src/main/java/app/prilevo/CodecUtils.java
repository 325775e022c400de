/*
 * Builds the core's ErrorRecords from a ResultCode and text, and encodes a dotted version string
 * as Base64 bytes. encodeDottedQuad reports every malformed input as an EncodingException carrying
 * a WRONG_PARAMETER record.
 */
package app.prilevo;

import android.util.Base64;

import core.ErrorRecord;
import core.Status;

/** Error records of the core, and the version encoding that the plug-in gets. */
public final class CodecUtils {

    private CodecUtils() {
    }

    public static ErrorRecord buildCoreError(ResultCode code, String message) {
        return new ErrorRecord(ErrorRecord.Kind.CORE_ERROR, new Status(code.getCode(), message));
    }

    /**
     * Only the cause's text is kept, appended after ": ". The Throwable itself is not stored in
     * the record.
     */
    public static ErrorRecord buildCoreErrorWithCause(ResultCode code, String message, Throwable cause) {
        return buildCoreError(code, message + ": " + cause);
    }

    /** A dotted quad such as "2.4.4.0" as its four bytes in Base64 ("AgQEAA=="). */
    public static String encodeDottedQuad(String dotted) throws EncodingException {
        // split drops trailing empty strings, so "1.2.3." gives three parts and is rejected.
        // "1..2.3" gives four parts, and its empty part fails in parseInt.
        String[] parts = dotted.split("\\.");
        if (parts.length != 4) {
            throw new EncodingException(buildCoreError(ResultCode.WRONG_PARAMETER, "Not four numbers: " + dotted));
        }
        byte[] bytes = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int value = Integer.parseInt(parts[i]);
                // Throwing NumberFormatException lets the catch below report the range error the
                // same way as unparsable text. parseInt accepts signs, so "+7" and "-0" both pass.
                if (value < 0 || value > 255) {
                    throw new NumberFormatException("out of range: " + value);
                }
                // Values from 128 to 255 become negative bytes but keep the same bits, so 255
                // encodes as 0xFF.
                bytes[i] = (byte) value;
            }
        } catch (NumberFormatException e) {
            throw new EncodingException(buildCoreErrorWithCause(ResultCode.WRONG_PARAMETER, "Not a number in " + dotted, e));
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
