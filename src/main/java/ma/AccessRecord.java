/*
 * Decodes a lock audit record held as a private copy, and stores it with the session key set
 * beforehand into table access_record. ReaderSession.save hands it the open database.
 */
package ma;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import util.ByteUtil;

/** An audit record of a lock (8 bytes): seconds since the epoch (4), room type (1), room id (2), battery (1). */
public class AccessRecord {
    private final byte[] data;
    private byte[] sessionKey;

    public AccessRecord(byte[] data) {
        // Cloned so later changes to the caller's array don't reach the record; data[4] and
        // data[7] throw on an array shorter than eight bytes.
        this.data = data.clone();
    }

    public Date getDate() {
        // Masked to unsigned before scaling to millis, so 0xFFFFFFFF seconds gives 4294967295000
        // ms rather than a negative date.
        return new Date((ByteUtil.readInt(data, 0) & 0xFFFFFFFFL) * 1000L);
    }

    public int getRoomType() {
        return ByteUtil.toUnsigned(data[4]);
    }

    public long getRoomId() {
        return ByteUtil.readValue(data, 5, 2);
    }

    public int getBattery() {
        return ByteUtil.toUnsigned(data[7]);
    }

    public void setSessionKey(byte[] sessionKey) {
        // Stored as given, without a copy.
        this.sessionKey = sessionKey;
    }

    /** Keeps the record, as received, with the session key it came under. */
    public void save(SQLiteDatabase db) {
        // Creates the table on demand, so saving works on a database where it doesn't exist yet;
        // insertOrThrow raises on a failed insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS access_record (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB, session_key BLOB)");
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("session_key", sessionKey);
        db.insertOrThrow("access_record", null, values);
    }
}
