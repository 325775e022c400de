/*
 * Opens the app database through DbHelper and serves two tasks on it: reading the newest cached
 * session key from key_info and saving audit records. open must run before readKey or save, since
 * db stays null until then; close releases the database.
 */
package ma;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.DbHelper;

/** A session on the key database: the session key cached most recently for a lock, and the audit records kept. */
public class ReaderSession {
    private final DbHelper helper;
    private SQLiteDatabase db;

    public ReaderSession(Context context) {
        helper = new DbHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    /** The newest cached session key, or no bytes when none is cached. */
    public byte[] readKey() {
        try (Cursor cursor = db.rawQuery("SELECT key FROM key_info ORDER BY date DESC LIMIT 1", null)) {
            // Rows are ordered by date, newest first; with no rows an empty array is returned,
            // never null.
            return cursor.moveToFirst() ? cursor.getBlob(0) : new byte[0];
        }
    }

    public void save(AccessRecord record) {
        record.save(db);
    }

    public void close() {
        helper.close();
    }
}
