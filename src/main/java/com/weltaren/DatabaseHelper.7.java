package com.weltaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public long saveScheduledOrder(String phone, String offerCode, String repeatCycle, long nextRunAt, boolean customerAuthorized) {
        ensureAllTables();
        String cleanPhone = MpesaParser.normalizePhone(phone);
        // Returns -1 without writing unless the phone normalizes to exactly 10 characters, the
        // offer code is non-blank and the run time is in the future.
        if (cleanPhone.length() != 10 || offerCode == null || offerCode.trim().isEmpty() || nextRunAt <= System.currentTimeMillis()) return -1;
        ContentValues v = new ContentValues();
        v.put("phone", cleanPhone);
        v.put("offer_code", offerCode);
        // A null cycle is stored as "ONCE".
        v.put("repeat_cycle", repeatCycle == null ? "ONCE" : repeatCycle);
        v.put("next_run_at", nextRunAt);
        v.put("last_run_at", 0L);
        v.put("active", 1);
        v.put("customer_authorized", customerAuthorized ? 1 : 0);
        v.put("created_at", System.currentTimeMillis());
        long id = getWritableDatabase().insert("scheduled_orders", null, v);
        addLog("Scheduled order created: " + id);
        return id;
    }

    /** Schedule with a run counter and stable request id (dupe-safe). */
    public long saveScheduledPlan(String phone, String offerCode, String repeatCycle, long nextRunAt,
                                   boolean customerAuthorized, int requestedRuns, int runsTotal,
                                   long rid, String note) {
        ensureAllTables();
        String cleanPhone = MpesaParser.normalizePhone(phone);
        if (cleanPhone.length() != 10 || offerCode == null || offerCode.trim().isEmpty()) return -1;
        String cycle = SchedulePlan.norm(repeatCycle);
        // Only a one-shot cycle is rejected for a late start time. Repeating cycles are accepted
        // with a past nextRunAt.
        if (SchedulePlan.once(cycle) && SchedulePlan.tooLate(cycle, nextRunAt, System.currentTimeMillis())) return -1;
        // A rid of zero or less disables the duplicate check, so each such call inserts a new row.
        if (rid > 0) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM scheduled_orders WHERE rid=? LIMIT 1", new String[]{String.valueOf(rid)})) {
                // The existing row is returned as is, and the new arguments are not applied to it.
                if (c.moveToFirst()) return c.getLong(0); // already scheduled with this id (dupe safe)
            }
        }
        int runs = SchedulePlan.runsFor(cycle, requestedRuns);
        ContentValues v = new ContentValues();
        v.put("phone", cleanPhone);
        v.put("offer_code", offerCode);
        v.put("repeat_cycle", cycle);
        v.put("next_run_at", nextRunAt);
        v.put("last_run_at", 0L);
        v.put("active", 1);
        v.put("customer_authorized", customerAuthorized ? 1 : 0);
        v.put("created_at", System.currentTimeMillis());
        v.put("runs_left", runs);
        v.put("runs_total", runsTotal);
        v.put("rid", rid);
        v.put("note", note);
        long id = getWritableDatabase().insert("scheduled_orders", null, v);
        addLog("Scheduled plan created: " + id + " cycle=" + cycle + " runsLeft=" + runs + " rid=" + rid);
        return id;
    }

    /** A repeated plan ran once — decrement runs, finish at the last run. */
    public void planRan(long id) {
        ensureAllTables();
        // SQLite evaluates every SET expression against the row as it was before the update, so
        // active is cleared when runs_left was 1 before this call. For example, 3 becomes 2 and
        // stays active, 1 becomes 0 and goes inactive, and 0 stays 0 with active left alone.
        getWritableDatabase().execSQL("UPDATE scheduled_orders SET runs_left = CASE WHEN runs_left > 0 THEN runs_left - 1 ELSE runs_left END, active = CASE WHEN runs_left = 1 THEN 0 ELSE active END WHERE id=?", new Object[]{id});
    }

    public ScheduledOrder scheduledOrder(long id) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,phone,offer_code,repeat_cycle,next_run_at,last_run_at,active,customer_authorized,runs_left,runs_total,rid,note FROM scheduled_orders WHERE id=? LIMIT 1", new String[]{String.valueOf(id)});
        ScheduledOrder order = null;
        if (c.moveToFirst()) order = scheduledFrom(c);
        c.close();
        return order;
    }

    public List<ScheduledOrder> activeScheduledOrders() {
        ensureAllTables();
        List<ScheduledOrder> out = new ArrayList<>();
        // Soonest due first.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,phone,offer_code,repeat_cycle,next_run_at,last_run_at,active,customer_authorized,runs_left,runs_total,rid,note FROM scheduled_orders WHERE active=1 ORDER BY next_run_at ASC", null);
        while (c.moveToNext()) out.add(scheduledFrom(c));
        c.close();
        return out;
    }

    public void updateScheduledOrderAfterRun(long id, long nextRunAt, boolean active) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        // last_run_at is stamped with the current time, not the scheduled time.
        v.put("last_run_at", System.currentTimeMillis());
        v.put("next_run_at", nextRunAt);
        v.put("active", active ? 1 : 0);
        getWritableDatabase().update("scheduled_orders", v, "id=?", new String[]{String.valueOf(id)});
    }

    public void setScheduledOrderActive(long id, boolean active) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("active", active ? 1 : 0);
        getWritableDatabase().update("scheduled_orders", v, "id=?", new String[]{String.valueOf(id)});
    }


    public List<ScheduledOrder> allScheduledOrders() {
        ensureAllTables();
        List<ScheduledOrder> out = new ArrayList<>();
        // Active schedules first, each group ordered by next run time.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,phone,offer_code,repeat_cycle,next_run_at,last_run_at,active,customer_authorized,runs_left,runs_total,rid,note FROM scheduled_orders ORDER BY active DESC,next_run_at ASC", null);
        while (c.moveToNext()) out.add(scheduledFrom(c));
        c.close();
        return out;
    }

    public boolean rescheduleScheduledOrder(long id, long nextRunAt) {
        ensureAllTables();
        // Past or current times are refused. Any accepted time reactivates the schedule even if it
        // had finished.
        if (nextRunAt <= System.currentTimeMillis()) return false;
        ContentValues v = new ContentValues();
        v.put("next_run_at", nextRunAt);
        v.put("active", 1);
        int changed = getWritableDatabase().update("scheduled_orders", v, "id=?", new String[]{String.valueOf(id)});
        if (changed > 0) addLog("Scheduled order resumed: " + id);
        // False means no row had this id.
        return changed > 0;
    }

    public boolean deleteScheduledOrder(long id) {
        ensureAllTables();
        int changed = getWritableDatabase().delete("scheduled_orders", "id=?", new String[]{String.valueOf(id)});
        if (changed > 0) addLog("Scheduled order deleted: " + id);
        return changed > 0;
    }

    /** Converts a due schedule into a READY_FOR_USSD job, consuming one token if needed. */
    public long enqueueScheduledOrder(ScheduledOrder order, Offer offer) {
        ensureAllTables();
        if (order == null || offer == null) return -1;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor wallet = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null);
            int balance = 0;
            if (wallet.moveToFirst()) balance = wallet.getInt(0);
            wallet.close();
            boolean unlimited = planUntilFrom(db) > System.currentTimeMillis();
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back and
            // neither the job nor a token change is written.
            if (!unlimited && balance <= 0) return -2;
            ContentValues v = new ContentValues();
            v.put("source", "SCHEDULED_ORDER");
            // Order id plus the current time gives each run of a schedule its own mpesa_code.
            v.put("mpesa_code", "SCHEDULED_" + order.id + "_" + System.currentTimeMillis());
            v.put("phone", order.phone);
            v.put("amount", offer.amount);
            v.put("offer_name", offer.name);
            v.put("offer_code", offer.code);
            v.put("status", "READY_FOR_USSD");
            v.put("note", "Authorized scheduled order");
            v.put("created_at", System.currentTimeMillis());
            // insertOrThrow throws on failure, which rolls back the transaction, so a token is
            // only taken when the job row exists.
            long id = db.insertOrThrow("worker_transactions", null, v);
            if (!unlimited) {
                ContentValues w = new ContentValues();
                // The token decrement commits in the same transaction as the insert. With an
                // active plan (planUntilFrom later than now) the balance is left untouched.
                w.put("balance", balance - 1);
                db.update("token_wallet", w, "id=1", null);
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }


    public List<String[]> recentDashboardOrders(int limit) {
        ensureAllTables();
        // The limit is clamped to 1-20, so 0 becomes 1 and 50 becomes 20. It is an int, which is
        // why it can be concatenated into the SQL.
        int safe = Math.max(1, Math.min(limit, 20));
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT offer_name,phone,amount,mpesa_code,source,status,note,created_at FROM worker_transactions ORDER BY created_at DESC LIMIT " + safe, null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0) == null ? "" : c.getString(0), c.getString(1) == null ? "" : c.getString(1), String.valueOf(c.getInt(2)), c.getString(3) == null ? "" : c.getString(3), c.getString(4) == null ? "" : c.getString(4), c.getString(5) == null ? "" : c.getString(5), c.getString(6) == null ? "" : c.getString(6), String.valueOf(c.getLong(7))});
        c.close();
        return out;
    }

    /** Amount and offer code of every delivered order created in [fromMs, toMs). */
    public List<String[]> deliveredRowsBetween(long fromMs, long toMs) {
        ensureAllTables();
        List<String[]> rows = new ArrayList<>();
        // The interval is half-open, so a row at exactly toMs falls in the next range.
        Cursor c = getReadableDatabase().rawQuery("SELECT amount, offer_code FROM worker_transactions WHERE status='DELIVERED' AND created_at>=? AND created_at<?", new String[]{String.valueOf(fromMs), String.valueOf(toMs)});
        while (c.moveToNext()) rows.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return rows;
    }

    public int dashboardSalesSince(long fromMs) {
        ensureAllTables();
        // COALESCE makes an empty range sum to 0 instead of NULL.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount),0) FROM worker_transactions WHERE status='DELIVERED' AND created_at>=?", new String[]{String.valueOf(fromMs)});
        int total = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return total;
    }

    public String[] orderById(long id) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,mpesa_code,phone,amount,offer_name,offer_code,status,note,created_at,source FROM worker_transactions WHERE id=?", new String[]{String.valueOf(id)});
        String[] row = null;
        if (c.moveToFirst()) {
            row = new String[10];
            row[0] = String.valueOf(c.getLong(0));
            // Column layout shared with syncOrders: 0 id, 1 mpesa_code, 2 phone, 3 amount, 4
            // offer_name, 5 offer_code, 6 status, 7 note, 8 created_at, 9 source. Callers read
            // fields by these indexes, and null text becomes "".
            for (int i = 1; i < 10; i++) if (i == 3) row[i] = String.valueOf(c.getInt(3)); else if (i == 8) row[i] = String.valueOf(c.getLong(8)); else row[i] = c.getString(i) == null ? "" : c.getString(i);
        }
        c.close();
        return row;
    }


    public boolean assignOfferToOrder(long id, Offer offer, String rawPhone) {
        if (offer == null) return false;
        String[] order = orderById(id);
        if (order == null) return false;
        // Only allowed, active offers whose amount matches the order's paid amount.
        if (!OfferPolicy.allowed(offer) || !offer.active || offer.amount != Integer.parseInt(order[3])) return false;
        ensureAllTables();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor wallet = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null);
            int balance = 0;
            if (wallet.moveToFirst()) balance = wallet.getInt(0);
            wallet.close();
            boolean unlimited = planUntilFrom(db) > System.currentTimeMillis();
            // Returning false inside the transaction rolls back, so the order keeps its status and
            // no token is spent.
            if (!unlimited && balance <= 0) return false;
            ContentValues v = new ContentValues();
            v.put("offer_name", offer.name);
            v.put("offer_code", offer.code);
            // A blank phone keeps the stored one. The new phone is trimmed but not normalized.
            if (rawPhone != null && !rawPhone.trim().isEmpty()) v.put("phone", rawPhone.trim());
            v.put("status", "READY_FOR_USSD");
            v.put("note", "Offer assigned by agent");
            db.update("worker_transactions", v, "id=?", new String[]{String.valueOf(id)});
            if (!unlimited) {
                ContentValues w = new ContentValues();
                w.put("balance", balance - 1);
                db.update("token_wallet", w, "id=1", null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Logged only after a committed assignment, because every false return happens earlier.
        addLog("Offer " + offer.code + " assigned to transaction " + id);
        return true;
    }

    public List<String[]> checkDeliveryOrders(long fromMs) {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,phone,offer_name,offer_code FROM worker_transactions WHERE status='CHECK_DELIVERY' AND created_at>=? ORDER BY created_at DESC LIMIT 50", new String[]{String.valueOf(fromMs)});
        while (c.moveToNext()) out.add(new String[]{String.valueOf(c.getLong(0)), c.getString(1) == null ? "" : c.getString(1), c.getString(2) == null ? "" : c.getString(2), c.getString(3) == null ? "" : c.getString(3)});
        c.close();
        return out;
    }

    public List<String[]> syncOrders(long fromMs, int limit) {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        // MANUAL_TEST rows are never synced. A limit below 1 is treated as 1.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,mpesa_code,phone,amount,offer_name,offer_code,status,note,created_at,source FROM worker_transactions WHERE created_at>=? AND source<>'MANUAL_TEST' ORDER BY created_at DESC LIMIT " + Math.max(1, limit), new String[]{String.valueOf(fromMs)});
        while (c.moveToNext()) { String[] row = new String[10]; row[0] = String.valueOf(c.getLong(0)); row[1] = c.getString(1) == null ? "" : c.getString(1); row[2] = c.getString(2) == null ? "" : c.getString(2); row[3] = String.valueOf(c.getInt(3)); row[4] = c.getString(4) == null ? "" : c.getString(4); row[5] = c.getString(5) == null ? "" : c.getString(5); row[6] = c.getString(6) == null ? "" : c.getString(6); row[7] = c.getString(7) == null ? "" : c.getString(7); row[8] = String.valueOf(c.getLong(8)); row[9] = c.getString(9) == null ? "" : c.getString(9); out.add(row); }
        c.close(); return out;
    }

    public void setOrderOffer(long id, String offerName, String offerCode) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        // Null names and codes are stored as "" so readers never see NULL.
        v.put("offer_name", offerName == null ? "" : offerName);
        v.put("offer_code", offerCode == null ? "" : offerCode);
        getWritableDatabase().update("worker_transactions", v, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Hourly order volume and delivered volume in one pass.
     * Index 0 = orders, 1 = delivered, per 0-23 hour, from sinceMs.
     */
    public int[][] ordersPerHour(long sinceMs) {
        ensureAllTables();
        int[][] out = new int[2][24];
        Calendar cal = Calendar.getInstance();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT created_at, status FROM worker_transactions WHERE created_at >= ?",
                new String[]{String.valueOf(sinceMs)})) {
            while (c.moveToNext()) {
                cal.setTimeInMillis(c.getLong(0));
                // HOUR_OF_DAY in the device's default time zone is always 0-23, so it fits the 24
                // buckets. Rows from different days fold into the same hour.
                int h = cal.get(Calendar.HOUR_OF_DAY);
                out[0][h]++;
                if ("DELIVERED".equals(c.getString(1))) out[1][h]++;
            }
        }
        return out;
    }

    /** created_at of the oldest READY_FOR_USSD order, or 0 if none. */
    public long oldestQueuedAt() {
        ensureAllTables();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(created_at) FROM worker_transactions WHERE status='READY_FOR_USSD'", null)) {
            // MIN over zero rows still returns one row holding NULL, so the null check is what
            // yields 0.
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        }
        return 0L;
    }

    /** Oldest→newest ids with the given status, bounded. */
    public List<Long> idsWithStatus(String status, int maxRows) {
        ensureAllTables();
        List<Long> ids = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM worker_transactions WHERE status=? ORDER BY created_at ASC LIMIT " + Math.max(1, maxRows),
                new String[]{status})) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** Ids with status + created_at >= sinceMs, oldest first, bounded. */
    public List<Long> idsWithStatusSince(String status, long sinceMs, int cap) {
        List<Long> ids = new ArrayList<>();
        // ensureAllTables is not called here, and any query error returns whatever ids were read
        // so far, possibly none.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM worker_transactions WHERE status=? AND created_at>=? ORDER BY created_at ASC LIMIT " + Math.max(1, cap), new String[]{status, String.valueOf(sinceMs)})) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        } catch (Exception e) {}
        return ids;
    }

    /**
     * Puts an order back to READY_FOR_USSD. An INSUFFICIENT_TOKEN order consumes one
     * token first. Returns true if requeued.
     */
    public boolean requeueOrder(long id) {
        ensureAllTables();
        String[] o = orderById(id);
        if (o == null) return false;
        String status = o[6];
        // Only INSUFFICIENT_TOKEN orders pay a token to requeue, and any other status is requeued
        // for free. A failed deduction leaves the order unchanged.
        if ("INSUFFICIENT_TOKEN".equals(status) && !deductToken()) return false;
        // Re-match by amount against the current catalog when the stored code no longer resolves.
        String code = o[5];
        Offer offer = (code != null && !code.isEmpty()) ? OfferRules.findByCode(code) : null;
        // This runs when the stored code is empty or no longer found. If no catalog offer matches
        // the amount either, the order is requeued with its old code.
        if (offer == null) {
            // An unparsable or non-positive amount skips re-matching.
            int amount = 0; try { amount = Integer.parseInt(o[3]); } catch (Exception ignored) {}
            if (amount > 0) offer = OfferRules.findExact(amount);
            if (offer != null) {
                ContentValues uv = new ContentValues();
                uv.put("offer_code", offer.code);
                uv.put("offer_name", offer.name);
                getWritableDatabase().update("worker_transactions", uv, "id=?", new String[]{String.valueOf(id)});
                addLog("Retry re-matched order " + id + " to " + offer.code + " (KES " + amount + ")");
            }
        }
        updateWorkerTransactionStatus(id, "READY_FOR_USSD", "Retry requested by agent");
        clearTransactionRetry(id);
        return true;
    }


    /**
     * Creates a READY_FOR_USSD order from a quick-dial entry, consuming one token unless
     * a plan is active. Returns -2 when no token is available.
     */
    public long enqueueManualOrder(String rawPhone, Offer offer) {
        if (offer == null) return -1;
        ensureAllTables();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor wallet = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null);
            int balance = 0;
            if (wallet.moveToFirst()) balance = wallet.getInt(0);
            wallet.close();
            boolean unlimited = planUntilFrom(db) > System.currentTimeMillis();
            // Same wallet rule as scheduled orders: -2 rolls back with nothing written.
            if (!unlimited && balance <= 0) return -2;
            ContentValues v = new ContentValues();
            v.put("source", "QUICK_DIAL");
            // The code is only time-based, so two quick-dial orders in the same millisecond get
            // the same mpesa_code.
            v.put("mpesa_code", "QD" + System.currentTimeMillis());
            // The phone is stored as given, without normalization, and null becomes "".
            v.put("phone", rawPhone == null ? "" : rawPhone);
            v.put("amount", offer.amount);
            v.put("offer_name", offer.name);
            v.put("offer_code", offer.code);
            v.put("status", "READY_FOR_USSD");
            v.put("note", "Quick Dial sale");
            v.put("created_at", System.currentTimeMillis());
            long id = db.insertOrThrow("worker_transactions", null, v);
            if (!unlimited) {
                ContentValues w = new ContentValues();
                w.put("balance", balance - 1);
                db.update("token_wallet", w, "id=1", null);
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

}
