/*
 * Keeps a small SQLite store at schema version 3 whose table name, column names and SQL come from
 * the string table z that the static initializer builds. Both public a methods go through one
 * shared helper instance. The four-argument a inserts or updates a row keyed by a request id. The
 * two-argument a finds the first row whose id the given key ends with, deletes by that id, and
 * returns the row's alert, extra and type values joined together. An upgrade runs two statements
 * and then the onCreate statements again.
 */
package cn.jpush.android.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class c extends SQLiteOpenHelper {
    /**
     * Shared helper instance, built on the first call to a(Context) and reused after that.
     */
    private static c c;
    /**
     * Decoded table of 13 strings: z[0] is the table name, z[2] to z[5] are column names, z[1] is
     * a selection used with one id argument, and z[6] to z[12] hold upgrade, creation and
     * database-name text.
     */
    private static final String[] z;
    /**
     * Six column names: index 1 is shared with z[4], and the others are decoded directly into this
     * array.
     */
    public static final String[] a;
    /**
     * Projection used by both queries: index 0 is decoded, and indexes 1 to 3 are z[4], z[2] and
     * z[5].
     */
    public static final String[] b;

    private c(Context context) {
        super(context, z[12], null, 3);
    }

    /**
     * Any Context passed after the first call is not used, because the cached instance is
     * returned.
     */
    private static c a(Context context) {
        if (c == null)
            c = new c(context);
        return c;
    }

    /**
     * Returns alert + ext + type for the matched row, for example "A", "B" and "C" give "ABC". If
     * a cursor read throws, it returns "". If the delete throws, only alert is returned, because
     * ext and type have not yet been appended.
     */
    public static String a(Context context, String saveKey) {
        String alert_RPC = "";
        String _id_RPC = "";
        String alert = "";
        String ext = "";
        String type = "";
        Cursor cursor = null;
        SQLiteDatabase db = a(context).getWritableDatabase();
        try {
            // Reads every row with no selection, so the match is made in Java rather than by SQL.
            cursor = db.query(z[0], b, null, null, null, null, null);
            boolean found = false;
            if (cursor != null) {
                try {
                    // This holds for any count, including zero, so an empty table simply skips the
                    // loop.
                    if (cursor.getCount() >= 0) {
                        while (cursor.moveToNext()) {
                            _id_RPC = cursor.getString(cursor.getColumnIndex(z[2]));
                            alert = cursor.getString(cursor.getColumnIndex(z[4]));
                            ext = cursor.getString(cursor.getColumnIndex(z[5]));
                            type = cursor.getString(cursor.getColumnIndex(z[3]));
                            // Suffix match: key "x123" matches id "123", and an empty id matches
                            // any key. A null id makes endsWith throw, and the catch then returns
                            // "".
                            if (saveKey.endsWith(_id_RPC)) {
                                found = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    return "";
                }
            }
            // 没有匹配的记录时按空值处理
            if (!found) {
                type = "";
                _id_RPC = "";
                ext = "";
                alert = "";
            }
            alert_RPC = alert;
            db.delete(z[0], z[1], new String[]{_id_RPC});
            alert_RPC = alert_RPC + "" + ext + "" + type;
        } catch (Exception e) {
            // 删除失败时返回已读取的内容
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return alert_RPC;
    }

    /**
     * Upsert keyed by ReqId: message.c goes into the alert column and message.d into the type
     * column. Any database error is swallowed, and the finally block still closes the cursor.
     */
    public static void a(Context context, d message, String ReqId, String RpcStr) {
        String alert = message.c;
        String id = message.d;
        Cursor cursor = null;
        SQLiteDatabase db = a(context).getWritableDatabase();
        ContentValues values = null;
        try {
            cursor = db.query(z[0], b, z[1], new String[]{ReqId}, null, null, null);
            // The id column is only written on insert, because an existing row already carries
            // ReqId.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                values = new ContentValues();
                values.put(z[4], alert);
                values.put(z[5], RpcStr);
                values.put(z[3], id);
                db.update(z[0], values, z[1], new String[]{ReqId});
            } else {
                values = new ContentValues();
                values.put(z[4], alert);
                values.put(z[2], ReqId);
                values.put(z[5], RpcStr);
                values.put(z[3], id);
                db.insert(z[0], null, values);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Creates the schema from the two statements z[10] and z[11].
        cn.jpush.android.c.r.b();
        db.execSQL(z[10]);
        db.execSQL(z[11]);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new StringBuilder(z[6]).append(oldVersion).append(z[7]).append(newVersion).toString();
        cn.jpush.android.c.r.b();
        // Runs z[9] and z[8] first, then onCreate, so the creation statements always follow them
        // on any version change.
        db.execSQL(z[9]);
        db.execSQL(z[8]);
        onCreate(db);
    }

    // 解码字符串表
    static {
        // The decoder is a state machine: each pass of the tables loop turns one encoded string
        // into value, and step picks which slot receives it and which string comes next.
        String[] array = new String[13];
        String encoded = "";
        int step = -1;
        int index = 0;
        String[] table = array;
        String[] strings = null;
        String[] allColumns = null;
        String[] queryColumns;

        // Restarted with "continue tables" after each value is stored, and left with "break
        // tables" only once the last array is complete.
        tables:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position;
            int done;
            // done == 0 means the next character still needs XOR. A one-character string starts
            // decoding at once, while longer strings first pass the length check, which then
            // clears done.
            if (length == 1) {
                position = 0;
                done = 0;
            } else {
                position = 0;
                done = 1;
            }

            while (true) {
                if (done == 0) {
                    int at = position;
                    char[] original = chars;
                    while (true) {
                        char current = chars[at];
                        int mask;
                        // The key cycles by position modulo 5: position 7 gives 7 % 5 = 2, so mask
                        // 120, and the character is XORed with it.
                        switch (position % 5) {
                            case 0:
                                mask = 5;
                                break;
                            case 1:
                                mask = 63;
                                break;
                            case 2:
                                mask = 120;
                                break;
                            case 3:
                                mask = 15;
                                break;
                            default:
                                mask = 75;
                                break;
                        }
                        chars[at] = (char) (mask ^ current);
                        position++;
                        // One character is decoded per pass; the outer loop then rechecks position
                        // against length.
                        if (length != 0) {
                            break;
                        }
                        at = length;
                        chars = original;
                    }
                    chars = original;
                    done = 1;
                    continue;
                }
                // Once position reaches length, every character has been decoded, and the string
                // is interned and stored.
                if (length <= position) {
                    String value = new String(chars).intern();
                    // Step starts at -1, so the default case fills index 0. Steps 0 to 11 then
                    // fill indexes 1 to 12 of the 13-slot table.
                    switch (step) {
                        case 0:
                            array[index] = value;
                            encoded = "";
                            step = 1;
                            index = 2;
                            array = table;
                            continue tables;
                        case 1:
                            array[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            array = table;
                            continue tables;
                        case 2:
                            array[index] = value;
                            encoded = "";
                            step = 3;
                            index = 4;
                            array = table;
                            continue tables;
                        case 3:
                            array[index] = value;
                            encoded = "";
                            step = 4;
                            index = 5;
                            array = table;
                            continue tables;
                        case 4:
                            array[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            array = table;
                            continue tables;
                        case 5:
                            array[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            array = table;
                            continue tables;
                        case 6:
                            array[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            array = table;
                            continue tables;
                        case 7:
                            array[index] = value;
                            index = 9;
                            encoded = "";
                            step = 8;
                            array = table;
                            continue tables;
                        case 8:
                            array[index] = value;
                            index = 10;
                            encoded = "";
                            step = 9;
                            array = table;
                            continue tables;
                        case 9:
                            array[index] = value;
                            index = 11;
                            encoded = "";
                            step = 10;
                            array = table;
                            continue tables;
                        case 10:
                            array[index] = value;
                            index = 12;
                            encoded = "";
                            step = 11;
                            array = table;
                            continue tables;
                        // After the thirteenth string, the table is kept as strings, and a new
                        // six-slot array starts at index 0.
                        case 11:
                            array[index] = value;
                            strings = table;
                            array = new String[6];
                            encoded = "";
                            step = 12;
                            index = 0;
                            table = array;
                            continue tables;
                        case 12:
                            array[index] = value;
                            // Slot 1 is copied from strings[4] instead of decoded, so the next
                            // value goes to index 2.
                            table[1] = strings[4];
                            encoded = "";
                            step = 13;
                            index = 2;
                            array = table;
                            continue tables;
                        case 13:
                            array[index] = value;
                            index = 3;
                            encoded = "";
                            step = 14;
                            array = table;
                            continue tables;
                        case 14:
                            array[index] = value;
                            encoded = "";
                            step = 15;
                            index = 4;
                            array = table;
                            continue tables;
                        case 15:
                            array[index] = value;
                            encoded = "";
                            step = 16;
                            index = 5;
                            array = table;
                            continue tables;
                        // After index 5, the six-slot array is done and becomes allColumns, and a
                        // four-slot array starts.
                        case 16:
                            array[index] = value;
                            allColumns = table;
                            array = new String[4];
                            encoded = "";
                            step = 17;
                            index = 0;
                            table = array;
                            continue tables;
                        // Only index 0 of the last array is decoded; indexes 1 to 3 reuse entries
                        // of the first table.
                        case 17:
                            array[index] = value;
                            table[1] = strings[4];
                            table[2] = strings[2];
                            table[3] = strings[5];
                            queryColumns = table;
                            break tables;
                        default:
                            array[index] = value;
                            encoded = "";
                            step = 0;
                            index = 1;
                            array = table;
                            continue tables;
                    }
                }
                done = 0;
            }
        }

        // Published only after all three arrays are complete.
        z = strings;
        a = allColumns;
        b = queryColumns;
    }
}
