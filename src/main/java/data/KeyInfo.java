/*
 * Maps one row of key_info, keyed by address, to an object. find reads a row by address, insert
 * adds a new row, and update overwrites an existing one. Dates are stored as epoch milliseconds.
 * DbHelper calls createTable when the database is first created.
 */
package data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/** The session key cached for one lock (by address) and when it was made. */
public class KeyInfo {
    private String address;
    private byte[] key;
    private Date date;

    static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run against a database that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS key_info (address TEXT PRIMARY KEY, key BLOB, date INTEGER)");
    }

    public static KeyInfo find(SQLiteDatabase db, String address) {
        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor cursor = db.rawQuery("SELECT key, date FROM key_info WHERE address = ?", new String[] {address})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            KeyInfo info = new KeyInfo();
            info.address = address;
            info.key = cursor.getBlob(0);
            // Rebuilds the date from the stored millisecond count.
            info.date = new Date(cursor.getLong(1));
            return info;
        }
    }

    public void insert(SQLiteDatabase db) {
        // address is the primary key, so inserting an address that already has a row throws
        // SQLException.
        db.insertOrThrow("key_info", null, values());
    }

    public void update(SQLiteDatabase db) {
        // Changes nothing when no row has this address, so a new key needs insert instead.
        db.update("key_info", values(), "address = ?", new String[] {address});
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("key", key);
        // date must be set before insert or update, or getTime throws NullPointerException.
        values.put("date", date.getTime());
        return values;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public byte[] getKey() {
        // Returns the stored array itself, not a copy.
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
