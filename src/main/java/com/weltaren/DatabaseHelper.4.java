package com.weltaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Local SQLite database of the app. */
public class DatabaseHelper extends SQLiteOpenHelper {

    // ===== Worker transactions =====

    /**
     * Update one order status. READY_FOR_USSD/USSD_RUNNING reset done_at;
     * final statuses (see doneStatus) stamp it with the current time.
     */
    public void updateWorkerTransactionStatus(long id, String status, String note) {
        ensureAllTables();
        ContentValues c = new ContentValues();
        c.put("status", status);
        c.put("note", note == null ? "" : note);
        if (doneStatus(status)) {
            c.put("done_at", System.currentTimeMillis());
        } else if ("READY_FOR_USSD".equals(status) || "USSD_RUNNING".equals(status)) {
            c.put("done_at", 0);
        }
        try {
            getWritableDatabase().update("worker_transactions", c, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception first) {
            // Retry the update without the done_at column.
            c.remove("done_at");
            getWritableDatabase().update("worker_transactions", c, "id=?", new String[]{String.valueOf(id)});
        }
        addLog("Transaction " + id + " updated to " + status);
    }

    /** True when the status is final. */
    public static boolean doneStatus(String s) {
        return "DELIVERED".equals(s) || "FAILED".equals(s) || "RELAYED_OK".equals(s) || "RELAYED".equals(s);
    }

    /** Delivered order count per offer code since [since]; rows without a
     *  code are skipped. */
    public Map<String, Integer> soldByOfferSince(long since) {
        Map<String, Integer> out = new HashMap<>();
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT offer_code, COUNT(*) FROM worker_transactions "
                            + "WHERE status='DELIVERED' AND created_at>=? GROUP BY offer_code",
                    new String[]{String.valueOf(since)})) {
                while (c.moveToNext()) {
                    if (c.getString(0) != null) out.put(c.getString(0), c.getInt(1));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** The newest order for a phone (matched on its last 9 digits) since [since],
     *  or null: {id, amount, offerName, status, createdAt, doneAt}. */
    public String[] latestOrderFor(String normPhone, long since) {
        String key = normPhone == null ? "" : normPhone.replaceAll("[^0-9]", "");
        if (key.length() < 9) return null;
        key = key.substring(key.length() - 9);
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    // done_at=0 → fall back to the result step time, else 0.
                    "SELECT id,amount,offer_name,status,created_at,"
                            + "COALESCE(NULLIF(done_at,0),"
                            + "(SELECT MAX(at) FROM ussd_steps WHERE tx_id=worker_transactions.id AND kind='result'),0)"
                            + " FROM worker_transactions"
                            + " WHERE substr(phone,-9)=? AND created_at>=? ORDER BY created_at DESC LIMIT 1",
                    new String[]{key, String.valueOf(since)})) {
                if (!c.moveToFirst()) return null;
                return new String[]{String.valueOf(c.getLong(0)), String.valueOf(c.getInt(1)),
                        c.getString(2) == null ? "" : c.getString(2),
                        c.getString(3) == null ? "" : c.getString(3),
                        String.valueOf(c.getLong(4)), String.valueOf(c.getLong(5))};
            }
        } catch (Exception e) { return null; }
    }

    /** This order's 1-based position in the READY_FOR_USSD queue (created-time
     *  order) — 0 if it is not waiting. */
    public int queuePosition(long txId) {
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM worker_transactions w, worker_transactions me"
                            + " WHERE me.id=? AND me.status='READY_FOR_USSD'"
                            + " AND w.status='READY_FOR_USSD' AND w.created_at<=me.created_at",
                    new String[]{String.valueOf(txId)})) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        } catch (Exception e) { return 0; }
    }

    /** Completion time of an order: done_at when the row carries one,
     *  otherwise its result step's timestamp, otherwise 0. */
    public long orderDoneAt(long txId) {
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT COALESCE(NULLIF(done_at,0),"
                            + "(SELECT MAX(at) FROM ussd_steps WHERE tx_id=worker_transactions.id AND kind='result'),0)"
                            + " FROM worker_transactions WHERE id=?",
                    new String[]{String.valueOf(txId)})) {
                return c.moveToFirst() ? c.getLong(0) : 0L;
            }
        } catch (Exception e) { return 0L; }
    }

    /** Append one USSD lifecycle record (kind defaults to "info"). */
    public void addUssdStep(long txId, String kind, String text) {
        if (txId <= 0 || text == null) return;
        String t = text.replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) return;
        if (t.length() > 500) t = t.substring(0, 497) + "…";
        try {
            ensureAllTables();
            SQLiteDatabase db = getWritableDatabase();
            // At most 150 records per order.
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ussd_steps WHERE tx_id=?", new String[]{String.valueOf(txId)})) {
                if (c.moveToFirst() && c.getInt(0) >= 150) return;
            }
            ContentValues v = new ContentValues();
            v.put("tx_id", txId);
            v.put("kind", kind == null ? "info" : kind);
            v.put("text", t);
            v.put("at", System.currentTimeMillis());
            db.insert("ussd_steps", null, v);
        } catch (Exception ignored) {}
    }

    /** Ordered step list for one order: rows of {kind, text, at(ms)}. */
    public List<String[]> ussdSteps(long txId) {
        List<String[]> out = new ArrayList<>();
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT kind,text,at FROM ussd_steps WHERE tx_id=? ORDER BY id ASC",
                    new String[]{String.valueOf(txId)})) {
                while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1), String.valueOf(c.getLong(2))});
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Whether this order already has a record of {kind}. */
    public boolean hasUssdStep(long txId, String kind) {
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT 1 FROM ussd_steps WHERE tx_id=? AND kind=? LIMIT 1", new String[]{String.valueOf(txId), kind})) {
                return c.moveToFirst();
            }
        } catch (Exception ignored) { return false; }
    }

    // ── Order SMS storage ──────────────────────────────────────────────────

    /** Remember an order's SMS under its receipt (first one wins). */
    public void saveOrderSms(String receipt, String sms) {
        if (receipt == null || receipt.trim().isEmpty()) return;
        if (sms == null || sms.trim().length() < 20) return;
        try {
            ensureAllTables();
            String s = sms.trim();
            if (s.length() > 1000) s = s.substring(0, 1000);
            ContentValues c = new ContentValues();
            c.put("receipt", receipt.trim().toUpperCase(Locale.US));
            c.put("sms", s);
            c.put("at", System.currentTimeMillis());
            getWritableDatabase().insertWithOnConflict("order_sms", null, c, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception ignored) {}
    }

    /** The stored SMS for a receipt, or "" if none was kept. */
    public String orderSms(String receipt) {
        if (receipt == null || receipt.trim().isEmpty()) return "";
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT sms FROM order_sms WHERE receipt=?",
                    new String[]{receipt.trim().toUpperCase(Locale.US)})) {
                return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
            }
        } catch (Exception ignored) { return ""; }
    }

    /** Recent delivered or running orders since [since] ms: rows of {id, phone}. */
    public List<String[]> recentSentOrders(long since) {
        List<String[]> out = new ArrayList<>();
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT id,phone FROM worker_transactions"
                            + " WHERE status IN ('DELIVERED','USSD_RUNNING') AND created_at>=?"
                            + " ORDER BY created_at DESC LIMIT 30",
                    new String[]{String.valueOf(since)})) {
                while (c.moveToNext()) out.add(new String[]{String.valueOf(c.getLong(0)),
                        c.getString(1) == null ? "" : c.getString(1)});
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ===== SMS log =====

    /** Record one SMS attempt (status=SENDING until result) → returns row id. */
    public long logSms(String phone, String tpl, String message) {
        return logSms(phone, tpl, message, null);
    }

    /** Same, plus the receipt so the order can link to its SMS later. */
    public long logSms(String phone, String tpl, String message, String receipt) {
        try {
            ensureAllTables();
            SQLiteDatabase db = getWritableDatabase();
            ContentValues c = new ContentValues();
            c.put("phone", phone);
            c.put("tpl", tpl == null ? "" : tpl);
            c.put("message", message);
            c.put("channel", "");
            c.put("status", "SENDING");
            c.put("at", System.currentTimeMillis());
            c.put("receipt", receipt == null ? "" : receipt.trim());
            long id = db.insert("sms_log", null, c);
            // keep only the latest 1000 rows
            db.execSQL("DELETE FROM sms_log WHERE id <= ?", new Object[]{id - 1000});
            return id;
        } catch (Exception e) { return -1; }
    }

    /** Update an SMS attempt with its final channel/status. */
    public void setSmsResult(long id, String channel, boolean ok) {
        if (id <= 0) return;
        try {
            ContentValues c = new ContentValues();
            c.put("channel", channel);
            c.put("status", ok ? "SENT" : "FAILED");
            getWritableDatabase().update("sms_log", c, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception ignored) {}
    }

    /** Recent SMS attempts (phone, tpl, message, channel, status, at). */
    public List<String[]> smsLog(int limit) {
        List<String[]> out = new ArrayList<>();
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT phone,tpl,message,channel,status,at FROM sms_log ORDER BY id DESC LIMIT " + Math.max(1, limit), null)) {
                while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), String.valueOf(c.getLong(5))});
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * SMS attempts that belong to one order. This prefers an exact saved
     * receipt; for rows whose `receipt` column is empty it falls back to the
     * same phone from one minute before creation through 24 hours after it.
     */
    public List<String[]> smsForOrder(String receipt,
            String phone, long createdAt) {
        List<String[]> out = new ArrayList<>();
        try {
            ensureAllTables();
            String r = receipt == null ? "" : receipt.trim();
            String p = com.weltaren.MpesaParser.normalizePhone(phone);
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT tpl,message,channel,status,at FROM sms_log"
                            + " WHERE (receipt<>'' AND receipt=?)"
                            + " OR (COALESCE(receipt,'')='' AND phone=?"
                            + " AND at>=? AND at<?)"
                            + " ORDER BY id ASC LIMIT 20",
                    new String[]{r.isEmpty() ? "\u0000" : r, p,
                            String.valueOf(createdAt - 60 * 1000L),
                            String.valueOf(createdAt + 24L * 60L * 60L * 1000L)})) {
                while (c.moveToNext()) out.add(new String[]{c.getString(0),
                        c.getString(1), c.getString(2), c.getString(3),
                        String.valueOf(c.getLong(4))});
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Count attempts since [since]. */
    public int smsCountSince(long since) {
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM sms_log WHERE at>=?", new String[]{String.valueOf(since)})) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        } catch (Exception e) { return 0; }
    }

    // ===== Order limit table =====

    /** Record an order's limit decision, replacing any earlier one for the order. */
    public void setOrderLimit(long txId, String outcome, String fromCode,
                              String fromName, boolean smsSent) {
        if (txId <= 0) return;
        try {
            ensureAllTables();
            ContentValues c = new ContentValues();
            c.put("tx_id", txId);
            c.put("outcome", outcome);
            c.put("from_code", fromCode == null ? "" : fromCode);
            c.put("from_name", fromName == null ? "" : fromName);
            c.put("sms", smsSent ? 1 : 0);
            c.put("at", System.currentTimeMillis());
            getWritableDatabase().insertWithOnConflict("order_limit", null, c,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
    }

    /** Move an existing order_limit record to another outcome. */
    public void setOrderLimitOutcome(long txId, String outcome) {
        try {
            ensureAllTables();
            getWritableDatabase().execSQL(
                    "UPDATE order_limit SET outcome=? WHERE tx_id=?",
                    new Object[]{outcome, txId});
        } catch (Exception ignored) {}
    }

    /** @return {outcome, fromCode, fromName, smsSent(0/1), at} or null */
    public String[] orderLimit(long txId) {
        try {
            ensureAllTables();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT outcome,from_code,from_name,sms,at FROM order_limit WHERE tx_id=?",
                    new String[]{String.valueOf(txId)})) {
                if (c.moveToFirst()) {
                    return new String[]{c.getString(0), c.getString(1), c.getString(2),
                            String.valueOf(c.getInt(3)), String.valueOf(c.getLong(4))};
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ===== USSD path memory =====

    /** Store the menu path for a transaction. */
    public void setUssdPath(long txId, String path) {
        if (txId <= 0) return;
        try {
            ContentValues c = new ContentValues();
            c.put("tx_id", txId);
            c.put("path", path == null ? "" : path);
            c.put("updated_at", System.currentTimeMillis());
            getWritableDatabase().insertWithOnConflict("ussd_paths", null, c, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
    }

    /** Menu path for a transaction, or "" if none recorded. */
    public String ussdPath(long txId) {
        try {
            ensureAllTables();
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT path FROM ussd_paths WHERE tx_id=?", new String[]{String.valueOf(txId)});
            String p = c.moveToFirst() ? c.getString(0) : "";
            c.close();
            return p == null ? "" : p;
        } catch (Exception e) { return ""; }
    }

    // ===== Order edits =====

    /** Change the phone number of an order and optionally its note. */
    public void setOrderPhone(long id, String phone, String newNote) {
        ensureAllTables();
        ContentValues c = new ContentValues();
        c.put("phone", phone == null ? "" : phone.trim());
        if (newNote != null) c.put("note", newNote);
        getWritableDatabase().update("worker_transactions", c, "id=?", new String[]{String.valueOf(id)});
        addLog("Transaction " + id + " number changed to " + phone);
    }

    /** Delete an order together with its stored SMS and related records. */
    public void deleteOrder(long id) {
        ensureAllTables();
        SQLiteDatabase db = getWritableDatabase();
        String[] idArg = {String.valueOf(id)};
        // Drop its stored SMS too.
        try (Cursor c = db.rawQuery("SELECT mpesa_code FROM worker_transactions WHERE id=?", idArg)) {
            if (c.moveToFirst() && c.getString(0) != null && !c.getString(0).isEmpty())
                db.delete("order_sms", "receipt=?", new String[]{c.getString(0).toUpperCase(Locale.US)});
        } catch (Exception ignored) {}
        db.delete("worker_transactions", "id=?", idArg);
        try { db.delete("ussd_paths", "tx_id=?", idArg); } catch (Exception ignored) {}
        try { db.delete("ussd_steps", "tx_id=?", idArg); } catch (Exception ignored) {}
        try { db.delete("order_limit", "tx_id=?", idArg); } catch (Exception ignored) {}
        try { db.delete("transaction_retries", "tx_id=?", idArg); } catch (Exception ignored) {}
        addLog("Transaction " + id + " deleted by agent");
    }

    /** Switch an order to a backup offer and queue it again for USSD. */
    public void switchOrderToBackup(long id, Offer backup, String note) {
        ensureAllTables();
        if (orderById(id) == null || !OfferPolicy.allowed(backup) || !backup.active) return;
        ContentValues c = new ContentValues();
        c.put("offer_code", backup.code);
        c.put("offer_name", backup.name);
        c.put("status", "READY_FOR_USSD");
        c.put("note", note == null ? "" : note);
        getWritableDatabase().update("worker_transactions", c, "id=?", new String[]{String.valueOf(id)});
        addLog("Transaction " + id + " switched to fallback offer " + backup.code);
    }

    /** Switch an order to another offer of exactly the same amount and queue
     *  it again for USSD. */
    public void switchOrderOffer(long id, Offer chosen, String note) {
        ensureAllTables();
        String[] o = orderById(id);
        if (o == null || !OfferPolicy.allowed(chosen) || !chosen.active || chosen.amount != Integer.parseInt(o[3])) return;
        ContentValues c = new ContentValues();
        c.put("offer_code", chosen.code);
        c.put("offer_name", chosen.name);
        c.put("status", "READY_FOR_USSD");
        c.put("note", note == null ? "" : note);
        getWritableDatabase().update("worker_transactions", c, "id=?", new String[]{String.valueOf(id)});
        setOrderLimitOutcome(id, "ALTERNATIVE");
        addLog("Transaction " + id + " switched to selected offer " + chosen.code
                + " at KES " + chosen.amount);
    }

    // ===== Custom / imported offers =====

    /** Save a custom offer; returns -1 if it is not allowed or its code is archived. */
    public long saveCustomOffer(Offer offer) {
        if (!OfferPolicy.allowed(offer)) return -1;
        // Independent offers do not keep a callback type.
        if (OfferPolicy.independent(offer) && OfferMatcher.isCallback(offer.type)) {
            offer.type = OfferMatcher.callbackKind(offer.name);
        }
        ensureAllTables();
        try (Cursor check = getReadableDatabase().rawQuery(
                "SELECT 1 FROM custom_offers WHERE code=? AND archived=1",
                new String[]{offer.code})) {
            if (check.moveToFirst()) return -1;
        }
        ContentValues c = new ContentValues();
        c.put("code", offer.code);
        c.put("name", offer.name);
        c.put("type", offer.type);
        c.put("amount", offer.amount);
        c.put("validity", offer.validity);
        c.put("ussd_start", offer.ussdStart);
        c.put("offer_option", offer.offerOption);
        c.put("active", offer.active ? 1 : 0);
        c.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("custom_offers", null, c,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setCustomOfferActive(String code, boolean active) {
        ensureAllTables();
        ContentValues c = new ContentValues();
        c.put("active", active ? 1 : 0);
        getWritableDatabase().update("custom_offers", c, "code=?", new String[]{code});
        addLog("Offer " + code + " active=" + active);
    }

    /** Un-archive an offer under its original code; true if an archived
     *  row with that code existed. */
    public boolean restoreArchivedOffer(String code) {
        if (code == null) return false;
        ensureAllTables();
        ContentValues c = new ContentValues();
        c.put("archived", 0);
        return getWritableDatabase().update("custom_offers", c,
                "code=? AND archived=1", new String[]{code}) > 0;
    }

    /** Delete unused catalogue entries outright. Once an offer appears in
     *  orders, payments, queued/scheduled work, logs or other history,
     *  mark it inactive and archived instead. */
    public void deleteCustomOffer(String code) {
        ensureAllTables();
        removeCatalogOffer(getWritableDatabase(), code);
    }

    /** Archives the offer if any row refers to it, otherwise deletes it. */
    private static void removeCatalogOffer(SQLiteDatabase db, String code) {
        String used = "SELECT 1 FROM worker_transactions WHERE offer_code=? "
                + "UNION ALL SELECT 1 FROM payments WHERE offer_code=? "
                + "UNION ALL SELECT 1 FROM pending_requests WHERE offer_code=? "
                + "UNION ALL SELECT 1 FROM scheduled_orders WHERE offer_code=? "
                + "UNION ALL SELECT 1 FROM logs WHERE instr(message,?)>0 "
                + "UNION ALL SELECT 1 FROM quick_dial_history WHERE offer_name IN "
                + "(SELECT name FROM custom_offers WHERE code=?) "
                + "UNION ALL SELECT 1 FROM auto_renewals WHERE offer_name IN "
                + "(SELECT name FROM custom_offers WHERE code=?) "
                + "UNION ALL SELECT 1 FROM customers WHERE last_offer IN "
                + "(SELECT name FROM custom_offers WHERE code=?) LIMIT 1";
        boolean inUse = false;
        try (Cursor u = db.rawQuery(used,
                new String[]{code, code, code, code, code, code, code, code})) {
            inUse = u.moveToFirst();
        }
        if (inUse) {
            db.execSQL("UPDATE custom_offers SET active=0,archived=1 WHERE code=?",
                    new Object[]{code});
        } else {
            db.delete("custom_offers", "code=?", new String[]{code});
        }
    }

}
