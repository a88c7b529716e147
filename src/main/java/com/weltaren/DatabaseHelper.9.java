package com.weltaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context appCtx;

    /** One column of a customer's perks row as text, or null if there is none. */
    private String perkString(String phone, String col) {
        String ph = perkPhone(phone);
        // A phone that perkPhone reduces to empty is never queried.
        if (ph.isEmpty()) return null;
        // col is placed in the SQL text, not bound, so it must be one of this table's column
        // names. An unknown column throws and yields null.
        try (Cursor c = perksDb().rawQuery(
                "SELECT " + col + " FROM customer_perks WHERE phone=?", new String[]{ph})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) { return null; }
    }

    private int perkInt(String phone, String col) {
        // A missing row, a null value or non-numeric text all read as 0.
        try { String v = perkString(phone, col); return v == null ? 0 : Integer.parseInt(v); }
        catch (Exception e) { return 0; }
    }

    // ═════ BINGWA_PERKS: credit, loyalty, reminder opt-out ═════

    /** The customer's stored credit balance. Returns 0 if the customer has none. */
    public int customerCredit(String phone) {
        if (shopWide()) return ShopCustomers.credit(appCtx, phone);
        // Negative stored balances read as 0.
        return Math.max(0, perkInt(phone, "credit"));
    }

    /** Set a customer's credit balance. */
    public void setCustomerCredit(String phone, int amount) {
        // Shop-wide, the balance is written both to the shop store and to the local row, but
        // customerCredit then reads only the shop store.
        if (shopWide()) ShopCustomers.setCredit(appCtx, phone, Math.max(0, amount));
        setPerk(phone, "credit", Math.max(0, amount));
    }

    /** Customers holding credit, highest balance first. */
    public java.util.List<String[]> customersWithCredit(int limit) {
        // {phone, credit} rows, highest balance first
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Reads only the local table, even when shopWide() is on. A limit below 1 becomes 1.
        try (Cursor c = perksDb().rawQuery(
                "SELECT phone, credit FROM customer_perks WHERE credit>0 ORDER BY credit DESC LIMIT " + Math.max(1, limit),
                null)) {
            while (c.moveToNext()) out.add(new String[]{c.getString(0), String.valueOf(c.getInt(1))});
        } catch (Exception ignored) {}
        return out;
    }

    /** Tag an app order with the perk that produced it (e.g. 'credit', 'chosen', 'free').
     *  Re-marking overwrites. */
    public void markPerkOrder(long txId, String kind) {
        // Ids of zero or below are ignored. INSERT OR REPLACE keeps one perk kind per order, and
        // failures are silently dropped.
        if (txId <= 0) return;
        try {
            perksDb().execSQL(
                    "INSERT OR REPLACE INTO order_perk(tx_id, kind, at) VALUES(?,?,?)",
                    new Object[]{txId, kind, System.currentTimeMillis()});
        } catch (Exception ignored) {}
    }

    /** The perk kind behind an order, or null. */
    public String perkOrder(long txId) {
        if (txId <= 0) return null;
        try (Cursor c = perksDb().rawQuery(
                "SELECT kind FROM order_perk WHERE tx_id=?", new String[]{String.valueOf(txId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) { return null; }
    }

    /** Remember a customer's outstanding SMS option reply. */
    public void saveReplyChoice(String phone, String kind, long txId, int total, String optionsCsv) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return;
        try {
            // One outstanding choice is kept per phone, and a new save replaces the previous one.
            // Null options are stored as "".
            perksDb().execSQL(
                    "INSERT OR REPLACE INTO reply_choice(phone, kind, tx_id, total, options, created_at) "
                            + "VALUES(?,?,?,?,?,?)",
                    new Object[]{ph, kind, txId, total, optionsCsv == null ? "" : optionsCsv,
                            System.currentTimeMillis()});
        } catch (Exception ignored) {}
    }

    /** Outstanding reply choice for a phone: {kind, txId, total, options, createdAt} or null. */
    public String[] replyChoice(String phone) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return null;
        try (Cursor c = perksDb().rawQuery(
                "SELECT kind, tx_id, total, options, created_at FROM reply_choice WHERE phone=?",
                new String[]{ph})) {
            if (!c.moveToFirst()) return null;
            // Every field comes back as text, and null options come back as "" to match how they
            // are saved.
            return new String[]{c.getString(0), String.valueOf(c.getLong(1)),
                    String.valueOf(c.getInt(2)), c.getString(3) == null ? "" : c.getString(3),
                    String.valueOf(c.getLong(4))};
        } catch (Exception e) { return null; }
    }

    public void clearReplyChoice(String phone) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return;
        try { perksDb().delete("reply_choice", "phone=?", new String[]{ph}); }
        catch (Exception ignored) {}
    }

    /** Assign a chosen offer to an UNMATCHED order.
     *  Returns false (order untouched) when no deliveries remain. */
    public boolean assignChosenOffer(long txId, Offer o, String log) {
        if (txId <= 0 || o == null) return false;
        boolean ok = false;
        // The order, the wallet and order_perk are all changed through this one handle inside one
        // transaction. Any exception skips setTransactionSuccessful and rolls all three back.
        SQLiteDatabase db = perksDb();
        db.beginTransaction();
        try {
            String status = null;
            try (Cursor c = db.rawQuery(
                    "SELECT status FROM worker_transactions WHERE id=?",
                    new String[]{String.valueOf(txId)})) {
                if (c.moveToFirst()) status = c.getString(0);
            }
            // Status is read inside the transaction, so only an order that is still UNMATCHED gets
            // assigned. A second reply for the same order finds READY_FOR_USSD and returns false.
            if ("UNMATCHED".equals(status)) {
                boolean unlimited = planUntilFrom(db) > System.currentTimeMillis();
                int bal = 0;
                try (Cursor c = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null)) {
                    if (c.moveToFirst()) bal = c.getInt(0);
                }
                if (unlimited || bal > 0) {
                    ContentValues v = new ContentValues();
                    v.put("offer_name", o.name);
                    v.put("offer_code", o.code);
                    v.put("status", "READY_FOR_USSD");
                    v.put("note", log == null ? "" : log);
                    db.update("worker_transactions", v,
                            "id=?", new String[]{String.valueOf(txId)});
                    // Credit is spent only when no plan is active. For example, a balance of 3
                    // becomes 2, while with an active plan it stays 3.
                    if (!unlimited) {
                        ContentValues w = new ContentValues();
                        w.put("balance", bal - 1);
                        db.update("token_wallet", w, "id=1", null);
                    }
                    db.execSQL("INSERT OR REPLACE INTO order_perk(tx_id, kind, at) VALUES(?,?,?)",
                            new Object[]{txId, "chosen", System.currentTimeMillis()});
                    db.setTransactionSuccessful();
                    ok = true;
                }
            }
        } catch (Exception e) {
        } finally { db.endTransaction(); }
        // Logged only on success and only after the transaction has ended.
        if (ok) addLog("Order " + txId + ": customer chose " + o.code + " by SMS");
        return ok;
    }

    /** The loyalty counters for a phone: {count toward current card, free orders earned}. */
    public int[] loyaltyState(String phone) {
        if (shopWide()) return new int[]{
                ShopCustomers.loyaltyCount(appCtx, phone), ShopCustomers.rewardsHere(appCtx, phone)};
        return new int[]{Math.max(0, perkInt(phone, "loyalty_count")),
                Math.max(0, perkInt(phone, "loyalty_rewards"))};
    }

    /** Write loyalty counters for a phone. */
    public void setLoyaltyState(String phone, int count, int rewards) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return;
        // Shop-wide, only the rewards count goes to the shop store; the card count is kept only
        // locally.
        if (shopWide()) ShopCustomers.setRewardsHere(appCtx, ph, rewards);
        try {
            SQLiteDatabase db = perksDb();
            // INSERT OR IGNORE followed by UPDATE makes sure the row exists without touching its
            // credit, reminder or other columns. A replacing insert would reset those columns.
            db.execSQL("INSERT OR IGNORE INTO customer_perks(phone, updated_at) VALUES(?,?)",
                    new Object[]{ph, System.currentTimeMillis()});
            db.execSQL("UPDATE customer_perks SET loyalty_count=?, loyalty_rewards=?, "
                    + "updated_at=? WHERE phone=?",
                    new Object[]{Math.max(0, count), Math.max(0, rewards),
                            System.currentTimeMillis(), ph});
        } catch (Exception ignored) {}
    }

    /**
     * Create a zero-amount order from a free loyalty reward. Uses one delivery credit
     * unless a plan is active. Returns the new order id, -1 on invalid input or
     * failure, or -2 when no credit remains.
     */
    public long enqueueFreeOrder(String phone, Offer o, String log) {
        String ph = perkPhone(phone);
        if (ph.isEmpty() || o == null) return -1;
        SQLiteDatabase db = perksDb();
        db.beginTransaction();
        try {
            boolean unlimited = planUntilFrom(db) > System.currentTimeMillis();
            int bal = 0;
            try (Cursor c = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null)) {
                if (c.moveToFirst()) bal = c.getInt(0);
            }
            // Returning here ends the transaction in finally without setTransactionSuccessful, so
            // nothing is written when no credit remains.
            if (!unlimited && bal <= 0) return -2;
            ContentValues v = new ContentValues();
            v.put("source", "LOYALTY");
            // A unique code per free order
            v.put("mpesa_code", "FREE" + System.currentTimeMillis());
            v.put("phone", ph);
            v.put("amount", 0);
            v.put("offer_name", o.name);
            v.put("offer_code", o.code);
            v.put("status", "READY_FOR_USSD");
            v.put("note", log == null ? "Free bundle – loyalty reward" : log);
            v.put("created_at", System.currentTimeMillis());
            // insertOrThrow sends an insert failure to the catch, which rolls back and returns -1
            // before any credit is spent.
            long id = db.insertOrThrow("worker_transactions", null, v);
            if (!unlimited) {
                ContentValues w = new ContentValues();
                w.put("balance", bal - 1);
                db.update("token_wallet", w, "id=1", null);
            }
            db.execSQL("INSERT OR REPLACE INTO order_perk(tx_id, kind, at) VALUES(?,?,?)",
                    new Object[]{id, "free", System.currentTimeMillis()});
            db.setTransactionSuccessful();
            return id;
        } catch (Exception e) { return -1; }
        finally { db.endTransaction(); }
    }

    /** Stop or resume daily reminders for a customer. */
    public void setRemindersOff(String phone, boolean off) {
        // Shop-wide, the flag is written to both stores, but remindersOff reads only the shop
        // store.
        if (shopWide()) ShopCustomers.setStopped(appCtx, phone, off);
        setPerk(phone, "reminders_off", off ? 1 : 0);
    }

    /** True if this customer has asked to stop daily reminders. */
    public boolean remindersOff(String phone) {
        if (shopWide()) return ShopCustomers.stopped(appCtx, phone);
        return perkInt(phone, "reminders_off") == 1;
    }

    /** The day a reminder was last sent to this customer, or null. */
    public String remindedDay(String phone) {
        if (shopWide()) return ShopCustomers.remindedDay(appCtx, phone);
        return perkString(phone, "reminded_day");
    }

    public void setRemindedDay(String phone, String day) {
        if (shopWide()) ShopCustomers.setRemindedDay(appCtx, phone, day);
        setPerk(phone, "reminded_day", day);
    }

    // ── Daily caps on the local log ─────

    /** Texts of this template not marked failed since a cutoff. */
    public int smsSentSince(String tpl, long sinceMs) {
        try {
            ensureAllTables();
            // A NULL status fails status<>'FAILED', so such rows are not counted, while rows not
            // yet marked failed do count. Any error returns 0.
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM sms_log WHERE tpl=? AND at>=? AND status<>'FAILED'",
                    new String[]{tpl, String.valueOf(sinceMs)})) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        } catch (Exception e) { return 0; }
    }

    /**
     * Paid, delivered bundle orders since sinceMs: {phone, createdAtMs, offerCode,
     * offerName, amount}, oldest first. Test orders (TEST-prefixed) are left out.
     */
    public java.util.List<String[]> regularBuyerRows(long sinceMs) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        try {
            ensureAllTables();
            // amount>0 leaves out free loyalty orders. A NULL mpesa_code makes the NOT LIKE test
            // NULL, so those rows are dropped too. Rows come oldest first under LIMIT 20000, so a
            // full result loses the newest rows.
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT phone, created_at, offer_code, offer_name, amount FROM worker_transactions"
                    + " WHERE created_at>=? AND amount>0 AND COALESCE(offer_code,'')<>'' AND COALESCE(phone,'')<>''"
                    + " AND status IN ('DELIVERED','RELAYED','RELAYED_OK')"
                    + " AND source IN ('MPESA_SMS','WEBSITE','PENDING_REQUEST','RELAY')"
                    + " AND UPPER(mpesa_code) NOT LIKE 'TEST%' ORDER BY created_at LIMIT 20000",
                    new String[]{String.valueOf(sinceMs)})) {
                while (c.moveToNext())
                    out.add(new String[]{c.getString(0), String.valueOf(c.getLong(1)),
                            c.getString(2), c.getString(3) == null ? "" : c.getString(3),
                            String.valueOf(c.getInt(4))});
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Did this phone have any order since a cutoff? Shop-wide, the last-order time
     *  across the shop counts too. */
    public boolean orderedSince(String phone, long sinceMs) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return false;
        if (shopWide() && ShopCustomers.lastAt(appCtx, ph) >= sinceMs) return true;
        try {
            ensureAllTables();
            // substr(phone,-9) yields at most nine characters, so a match needs ph without its
            // first character to equal the stored number's last nine digits. For example,
            // 0712345678 matches 254712345678 and +254712345678.
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM worker_transactions WHERE substr(phone, -9)=? AND created_at>=?",
                    new String[]{ph.substring(1), String.valueOf(sinceMs)})) {
                return c.moveToFirst() && c.getInt(0) > 0;
            }
        } catch (Exception e) { return false; }
    }

    /**
     * Totals for the summary: {customers with credit, total credit, pending reply
     * choices, loyalty rewards, reminder opt-outs}.
     */
    public int[] perksSummary() {
        int[] out = new int[5];
        if (shopWide()) {
            // Shop-wide totals; the reply-choice count is still local to this phone.
            out = ShopCustomers.summary(appCtx);
            // out now holds the array from summary, so that array must have at least three entries
            // for out[2] to be set.
            try (Cursor c = perksDb().rawQuery("SELECT COUNT(*) FROM reply_choice", null)) {
                if (c.moveToFirst()) out[2] = c.getInt(0);
            } catch (Exception ignored) {}
            return out;
        }
        try {
            SQLiteDatabase db = perksDb();
            try (Cursor c = db.rawQuery(
                    "SELECT SUM(CASE WHEN credit>0 THEN 1 ELSE 0 END), "
                    + "COALESCE(SUM(credit),0), COALESCE(SUM(loyalty_rewards),0), "
                    + "SUM(CASE WHEN reminders_off=1 THEN 1 ELSE 0 END) FROM customer_perks", null)) {
                if (c.moveToFirst()) {
                    out[0] = c.getInt(0); out[1] = c.getInt(1);
                    out[3] = c.getInt(2); out[4] = c.getInt(3);
                }
            }
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM reply_choice", null)) {
                if (c.moveToFirst()) out[2] = c.getInt(0);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Per-customer perks keyed by phone: {credit, loyaltyCount, rewards,
     * remindersOff, optionsOn}.
     */
    public java.util.Map<String, int[]> perksByPhone() {
        java.util.Map<String, int[]> out = new java.util.HashMap<>();
        try {
            SQLiteDatabase db = perksDb();
            if (shopWide()) {
                out = ShopCustomers.perksByPhone(appCtx);
            } else {
                // Local fallback
                try (Cursor c = db.rawQuery(
                        "SELECT phone, credit, loyalty_count, loyalty_rewards, reminders_off FROM customer_perks", null)) {
                    while (c.moveToNext())
                        out.put(c.getString(0), new int[]{c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), 0});
                }
            }
            // Local reply-choice flag, for both shop-wide and solo
            try (Cursor c = db.rawQuery("SELECT phone FROM reply_choice", null)) {
                while (c.moveToNext()) {
                    // A phone with a reply choice but no perks row gets an all-zero entry with
                    // only index 4 set. Shop-wide, the flag joins an existing entry only if
                    // ShopCustomers keys phones in the same form as perkPhone.
                    int[] a = out.get(c.getString(0));
                    if (a == null) { a = new int[5]; out.put(c.getString(0), a); }
                    a[4] = 1;
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Local perk rows with any perk set: {phone, credit, loyaltyCount, rewards, remindersOff}. */
    public java.util.List<String[]> localPerks() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        // Reads only the local table regardless of shopWide(), and skips rows with no perk set.
        try (Cursor c = perksDb().rawQuery(
                "SELECT phone, credit, loyalty_count, loyalty_rewards, reminders_off FROM customer_perks"
                + " WHERE credit>0 OR loyalty_count>0 OR loyalty_rewards>0 OR reminders_off=1", null)) {
            while (c.moveToNext())
                out.add(new String[]{c.getString(0), String.valueOf(c.getInt(1)),
                        String.valueOf(c.getInt(2)), String.valueOf(c.getInt(3)),
                        String.valueOf(c.getInt(4))});
        } catch (Exception ignored) {}
        return out;
    }

    /** All non-empty customer phones. */
    public java.util.List<String> customerPhones() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT phone FROM customers WHERE COALESCE(phone,'')<>''", null)) {
                while (c.moveToNext()) out.add(c.getString(0));
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ── Perks performance: incentive events → measurable business outcomes ──────
    // Events live in the perks database.

    /** Log one perks send, e.g. 'reminder', 'free_offer', 'choose'. Prunes
     *  events older than 60 days on each write. */
    public void logPerkEvent(String phone, String kind) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return;
        try {
            SQLiteDatabase db = perksDb();
            long now = System.currentTimeMillis();
            db.execSQL("INSERT INTO perk_events(phone, kind, at) VALUES(?,?,?)",
                    new Object[]{ph, kind, now});
            // 60L makes the product a long: 60 × 24 × 3,600,000 = 5,184,000,000 ms, which would
            // overflow an int. Because every write prunes, no event older than 60 days is left for
            // perksReport or lastPerkEventAt.
            db.execSQL("DELETE FROM perk_events WHERE at<?",
                    new Object[]{now - 60L * 24 * 3600_000});
        } catch (Exception ignored) {}
    }

    /** When this phone last got this event kind, 0 if never. */
    public long lastPerkEventAt(String phone, String kind) {
        String ph = perkPhone(phone);
        if (ph.isEmpty()) return 0;
        try (Cursor c = perksDb().rawQuery(
                "SELECT MAX(at) FROM perk_events WHERE phone=? AND kind=?", new String[]{ph, kind})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } catch (Exception e) { return 0; }
    }

    /** Count of one event kind since a cutoff. */
    public int perkEventsSince(String kind, long sinceMs) {
        try (Cursor c = perksDb().rawQuery(
                "SELECT COUNT(*) FROM perk_events WHERE kind=? AND at>=?",
                new String[]{kind, String.valueOf(sinceMs)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) { return 0; }
    }

    /**
     * Performance report since a cutoff, returned as an int[]:
     *   [0] choose messages SENT           [1] delivered orders from a chosen bundle
     *   [2] total amount from chosen bundles [3] delivered credit-funded orders
     *   [4] daily reminders SENT           [5] delivered orders that followed a reminder
     *   [6] amount from reminder-driven orders [7] free-order offers SENT   [8] free bundles DELIVERED
     */
    public int[] perksReport(long sinceMs) {
        int[] r = new int[9];
        try {
            SQLiteDatabase db = perksDb();
            // These counts come from perk_events, which keeps only 60 days, so a sinceMs further
            // back does not raise them.
            r[0] = perkEventsSince("choose", sinceMs);
            r[4] = perkEventsSince("reminder", sinceMs);
            r[7] = perkEventsSince("free_offer", sinceMs);
            // Delivered orders split by the perk that produced each.
            try (Cursor c = db.rawQuery(
                    "SELECT p.kind, COUNT(*), COALESCE(SUM(w.amount),0) FROM order_perk p"
                    + " JOIN worker_transactions w ON w.id=p.tx_id"
                    + " WHERE w.status='DELIVERED' AND w.created_at>=? GROUP BY p.kind",
                    new String[]{String.valueOf(sinceMs)})) {
                // Only DELIVERED orders count here; RELAYED ones do not. Free orders have amount
                // 0, so they add nothing to any sum.
                while (c.moveToNext()) {
                    String kind = c.getString(0);
                    if ("chosen".equals(kind))      { r[1] = c.getInt(1); r[2] = c.getInt(2); }
                    else if ("credit".equals(kind)) { r[3] = c.getInt(1); }
                    else if ("free".equals(kind))   { r[8] = c.getInt(1); }
                }
            }
            // Reminder-attributed orders: delivered, paid, not test, and placed within
            // 24h after a daily reminder went to the same customer.
            try (Cursor c = db.rawQuery(
                    "SELECT COUNT(*), COALESCE(SUM(w.amount),0) FROM worker_transactions w"
                    + " WHERE w.status='DELIVERED' AND w.amount>0 AND w.created_at>=?"
                    + " AND UPPER(w.mpesa_code) NOT LIKE 'TEST%'"
                    + " AND EXISTS (SELECT 1 FROM perk_events e WHERE e.kind='reminder'"
                    + "  AND substr(e.phone,-9)=substr(w.phone,-9)"
                    + "  AND e.at<=w.created_at AND e.at>=w.created_at-86400000)",
                    new String[]{String.valueOf(sinceMs)})) {
                // This query is independent of order_perk, so one order can count both here and
                // under a perk kind. The window is the 86,400,000 ms (24 h) up to and including
                // the order's creation time.
                if (c.moveToFirst()) { r[5] = c.getInt(0); r[6] = c.getInt(1); }
            }
        } catch (Exception ignored) {}
        return r;
    }

    /** Normalize a phone to its digits without a leading 254 or 0, so different
     * formats of one number match. Null if unsuitable. */
    static String phoneSearchCore(String phone) {
        if (phone == null) return null;
        String p = phone.trim();
        // Letters or other symbols, or fewer than 3 or more than 20 characters, give null.
        if (!p.matches("[+0-9 ()\\-]{3,20}")) return null;
        String core = p.replaceAll("[^0-9]", "");
        if (core.length() < 3) return null;
        // Prefixes are stripped only when the number is long enough. "+254 712 345 678" and
        // "0712345678" both become "712345678", but "254" stays "254" and "0123" stays "0123".
        if (core.startsWith("254") && core.length() >= 6) core = core.substring(3);
        else if (core.startsWith("0") && core.length() >= 10) core = core.substring(1);
        return core;
    }

}
