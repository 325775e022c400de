/*
 * Holds a room key's raw card and verify data plus its name, room id and validity dates, and maps
 * them to rows of card_key. A key arrives from the lock as two arrays or from the app as three
 * that are joined, or is rebuilt from a row, where the stored columns override the room id parsed
 * from the card data. createTable must run before loadAll, queryById, save or the deletes. The
 * field getters decode fixed offsets of the raw arrays on each call.
 */
package ma;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import util.ByteUtil;

/**
 * A room key, stored in table card_key. Its card data (220 bytes, sent to the lock in four
 * 55-byte segments) starts with the room id (4 bytes), a second room (4), the staff level (1), the
 * staff code (2) and the position (1). Its verify data starts with the 48-byte key, five card ids
 * (4 bytes each) and the flags (2). Missing bytes read as zero.
 */
public class CardKey {
    /**
     * Column order matters: the Cursor constructor reads the columns by position, 0 to 6, in this
     * order.
     */
    private static final String COLUMNS = "id, name, room_id, start_date, end_date, card_data, verify_data";

    /**
     * Stays -1 until save assigns the row id; delete on an unsaved key matches no row, because
     * AUTOINCREMENT ids start at 1.
     */
    private long id = -1;
    /**
     * Both arrays are kept as given, not copied, and are what save writes back.
     */
    private final byte[] cardData;
    private final byte[] verifyData;
    private String name = "";
    private long roomId;
    /**
     * Epoch zero until set, so a key saved with the default end date has end_date 0 and is removed
     * by the next deleteCheckOutOver.
     */
    private Date startDate = new Date(0);
    private Date endDate = new Date(0);

    /** A key as the lock sends it: card data and verify data. */
    public CardKey(byte[] cardData, byte[] verifyData) {
        this.cardData = cardData;
        this.verifyData = verifyData;
        // Room id from the first four bytes, or 0 when cardData has fewer than four.
        this.roomId = field(cardData, 0, 4);
    }

    /** A key as the app hands it over: the basic card data and two extension blocks of verify data. */
    public CardKey(byte[] basic, byte[] ext1, byte[] ext2) {
        // ext1 comes first in the joined verify data; neither array may be null.
        this(basic, concat(ext1, ext2));
    }

    protected CardKey(Cursor row) {
        // Blob columns 5 and 6 go through the two-array constructor first, then the stored room id
        // replaces the one parsed from the card data.
        this(row.getBlob(5), row.getBlob(6));
        id = row.getLong(0);
        name = row.getString(1);
        roomId = row.getLong(2);
        startDate = new Date(row.getLong(3));
        endDate = new Date(row.getLong(4));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // Arrays.copyOf pads to the summed length with zeros, which the copy of second then
        // overwrites; for example 3 and 2 bytes give 5.
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static int field(byte[] data, int offset, int length) {
        // Bounds check first: with a 10-byte array, field(data, 8, 4) returns 0 because 8 + 4 >
        // 10, instead of reading past the end.
        return data.length < offset + length ? 0 : ByteUtil.readValue(data, offset, length);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS card_key (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "room_id INTEGER, start_date INTEGER, end_date INTEGER, card_data BLOB, verify_data BLOB)");
    }

    public static List<CardKey> loadAll(SQLiteDatabase db) {
        List<CardKey> keys = new ArrayList<>();
        // The cursor is closed by try-with-resources; rows come in id order, which is insertion
        // order.
        try (Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM card_key ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                keys.add(new CardKey(cursor));
            }
        }
        return keys;
    }

    /** The row of a key id, or null. */
    protected static Cursor queryById(SQLiteDatabase db, long id) {
        // The caller owns the returned cursor, already on its row, and must close it; on no match
        // it is closed here and null is returned.
        Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM card_key WHERE id = ?", new String[] {Long.toString(id)});
        if (cursor.moveToFirst()) {
            return cursor;
        }
        cursor.close();
        return null;
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("card_key", null, null);
    }

    /** Deletes the keys whose check-out time has passed. */
    public static void deleteCheckOutOver(SQLiteDatabase db) {
        // Compares the stored end_date millis with now using strict less-than, so a key ending in
        // the current millisecond survives until a later call.
        db.delete("card_key", "end_date < ?", new String[] {Long.toString(System.currentTimeMillis())});
    }

    /** Stores the key as a new row and returns its id. */
    public long save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("room_id", roomId);
        values.put("start_date", startDate.getTime());
        values.put("end_date", endDate.getTime());
        values.put("card_data", cardData);
        values.put("verify_data", verifyData);
        // Always inserts: saving the same key twice makes two rows, and id keeps the newer one.
        id = db.insertOrThrow("card_key", null, values);
        return id;
    }

    public void delete(SQLiteDatabase db) {
        db.delete("card_key", "id = ?", new String[] {Long.toString(id)});
    }

    public long id() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long room2() {
        // Masked to an unsigned 32-bit value, so a negative int from field becomes positive, for
        // example -1 becomes 4294967295.
        return field(cardData, 4, 4) & 0xFFFFFFFFL;
    }

    public int staffLevel() {
        return field(cardData, 8, 1);
    }

    public int staffCode() {
        return field(cardData, 9, 2);
    }

    public int pos() {
        return field(cardData, 11, 1);
    }

    public byte[] getSegment1() {
        // Arrays.copyOfRange pads with zeros when cardData ends inside the range and throws when
        // cardData is shorter than the start; a 100-byte array gives segment 2 with 10 trailing
        // zeros and makes segment 3 throw.
        return Arrays.copyOfRange(cardData, 0, 55);
    }

    public byte[] getSegment2() {
        return Arrays.copyOfRange(cardData, 55, 110);
    }

    public byte[] getSegment3() {
        return Arrays.copyOfRange(cardData, 110, 165);
    }

    public byte[] getSegment4() {
        return Arrays.copyOfRange(cardData, 165, 220);
    }

    public byte[] getKey() {
        // Copies the first 48 bytes, zero-padded if verifyData is shorter.
        return Arrays.copyOf(verifyData, 48);
    }

    /** The card ids that are set (not zero). */
    public List<Long> getCardIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Ids sit at offsets 48, 52, 56, 60 and 64; one that runs past a short array reads 0
            // and is skipped, just like a stored zero.
            long cardId = field(verifyData, 48 + 4 * i, 4) & 0xFFFFFFFFL;
            if (cardId != 0) {
                ids.add(cardId);
            }
        }
        return ids;
    }

    public int getFlags() {
        // The flags follow the five ids, at 48 + 5 × 4 = 68.
        return field(verifyData, 68, 2);
    }

    /** The card types that lock advertisements carry in their type byte. */
    public static final class CardType {

        private CardType() {
        }

        public static int fromCode(int code) {
            // Keeps the low eight bits, so a signed byte -1 becomes 255.
            return code & 0xFF;
        }
    }
}
