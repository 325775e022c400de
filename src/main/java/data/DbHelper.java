/*
 * Opens the key database at version 1 and, on first open, creates the CardKey and KeyInfo tables.
 */
package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ma.CardKey;

/** The lock keys' database, shared by the lock service and its plug-in. */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "alv2keys.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate in one transaction, so both tables are made or neither
        // is.
        CardKey.createTable(db);
        KeyInfo.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
