package com.weltaren;

import android.content.Context;

/**
 * Numbers the shop no longer serves, kept on the customers table's blocked flag and matched on
 * their last 9 digits, so 0712345678, 254712345678 and +254 712 345 678 are one number.
 */
public final class Blacklist {
    private Blacklist() {}

    public static boolean isBlocked(Context context, String phone) {
        String key = CustomerStats.key(phone);
        if (key.isEmpty()) return false;
        try (android.database.Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                "SELECT 1 FROM customers WHERE blocked=1 AND substr(phone,-9)=? LIMIT 1",
                new String[]{key})) {
            return c.moveToFirst();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Blocks the number, adding a customer row for it when there is none yet. */
    public static void block(Context context, String phone) {
        String key = CustomerStats.key(phone);
        if (key.isEmpty()) return;
        android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL(
                "INSERT OR IGNORE INTO customers(phone,name,last_purchase_at) VALUES(?,'',0)",
                new Object[]{"0" + key});
        db.execSQL("UPDATE customers SET blocked=1 WHERE substr(phone,-9)=?",
                new Object[]{key});
    }
}
