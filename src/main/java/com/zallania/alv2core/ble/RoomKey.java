/*
 * Loads one stored key row through CardKey's query and builds the key while the cursor is still
 * open. The constructor is private, so loadById is the only way to get one.
 */
package com.zallania.alv2core.ble;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ma.CardKey;

/** A stored key that the service opens a room with. */
public class RoomKey extends CardKey {

    private RoomKey(Cursor row) {
        super(row);
    }

    /** The key stored under this id, or null. */
    public static RoomKey loadById(SQLiteDatabase db, long id) {
        Cursor row = queryById(db, id);
        // A null cursor from queryById gives a null result.
        if (row == null) {
            return null;
        }
        // The constructor reads the row first, and the finally closes the cursor even if that read
        // throws.
        try {
            return new RoomKey(row);
        } finally {
            row.close();
        }
    }
}
