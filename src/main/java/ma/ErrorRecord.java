/*
 * Holds the payload of the last lock error and persists it as hex text under one key of a
 * preferences file that ServiceStore also uses, under other keys. load returns a record with a
 * zeroed payload when nothing is stored. The getters decode fixed offsets on each call.
 */
package ma;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.Date;

import util.ByteUtil;

/**
 * The last error a lock reported, kept in the app's preferences. Its 16-byte payload is the
 * lock's: room id (4), error code, room type, SP number and battery (1 each), date in millis (8).
 */
public class ErrorRecord {
    private static final String PREFERENCES = "alv2";
    private static final String KEY = "error_record";

    /**
     * Starts as 16 zero bytes, so a fresh record reads room 0 and the epoch date.
     */
    private byte[] payload = new byte[16];

    public static ErrorRecord load(Context context) {
        ErrorRecord record = new ErrorRecord();
        String stored = preferences(context).getString(KEY, null);
        if (stored != null) {
            record.payload = ByteUtil.hexToByte(stored);
        }
        return record;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void save(Context context) {
        // apply writes in the background and reports no failure.
        preferences(context).edit().putString(KEY, ByteUtil.toHex(payload)).apply();
    }

    public void setPayload(byte[] payload) {
        // Cloned; a payload shorter than 16 bytes makes getDate throw, since getLong(8) needs
        // eight bytes from offset 8.
        this.payload = payload.clone();
    }

    public long getRoomId() {
        // ByteBuffer reads big-endian by default, and the mask keeps the room id unsigned, so
        // bytes 80 00 00 01 give 2147483649.
        return ByteBuffer.wrap(payload).getInt(0) & 0xFFFFFFFFL;
    }

    public int getErrorCode() {
        return payload[4] & 0xFF;
    }

    public int getRoomType() {
        return payload[5] & 0xFF;
    }

    public int getSpNo() {
        return payload[6] & 0xFF;
    }

    public int getBattery() {
        return payload[7] & 0xFF;
    }

    public Date getDate() {
        return new Date(ByteBuffer.wrap(payload).getLong(8));
    }
}
