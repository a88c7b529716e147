package com.weltaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // set once the customer-stats indexes exist, so later calls skip the check
    private static volatile boolean statsIndexed;

    private final Context appCtx;

    // Adds a delivered order to its customer's profile (orders, spend, last offer).
    public void recordDeliveredCustomerPurchase(long txId) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT phone,amount,offer_name FROM worker_transactions WHERE id=? LIMIT 1",
                new String[]{String.valueOf(txId)});
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        String phone = MpesaParser.normalizePhone(c.getString(0));
        int amount = c.getInt(1);
        String offerName = c.getString(2);
        c.close();
        // Rows whose normalized phone is not exactly 10 characters get no profile; they are only
        // logged.
        if (phone == null || phone.length() != 10) {
            addLog("Customer record skipped for transaction " + txId + ": invalid phone");
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Cursor cc = db.rawQuery("SELECT name,total_orders,total_spent,blocked FROM customers "
                + "WHERE phone=?", new String[]{phone});
        String name = "";
        int orders = 0, spent = 0, blocked = 0;
        if (cc.moveToFirst()) {
            name = cc.getString(0);
            orders = cc.getInt(1);
            spent = cc.getInt(2);
            blocked = cc.getInt(3);
        }
        cc.close();
        ContentValues cv = new ContentValues();
        cv.put("phone", phone);
        cv.put("name", name == null ? "" : name);
        cv.put("total_orders", orders + 1);
        cv.put("total_spent", spent + amount);
        cv.put("last_offer", offerName == null ? "" : offerName);
        // This is the time of recording, not the order's created_at. customersChangedSince pages
        // on this value.
        cv.put("last_purchase_at", System.currentTimeMillis());
        cv.put("blocked", blocked);
        // CONFLICT_REPLACE rewrites the whole row, so any column not put above would fall back to
        // its default. That is why name and blocked are read first and carried over. The read and
        // the write are separate steps, so two calls for the same phone at once can lose an order.
        db.insertWithOnConflict("customers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        addLog("Customer profile updated: " + phone);
    }

    public java.util.List<Customer> customers(String filter) {
        ensureAllTables();
        java.util.List<Customer> out = new java.util.ArrayList<>();
        // A null or blank filter lists the 200 most recent customers. % and _ typed in the filter
        // act as LIKE wildcards.
        String f = filter == null ? "" : filter.trim();
        Cursor c;
        if (f.isEmpty()) {
            c = getReadableDatabase().rawQuery("SELECT phone,name,total_orders,"
                    + "total_spent,last_offer,last_purchase_at,blocked FROM customers "
                    + "ORDER BY last_purchase_at DESC LIMIT 200", null);
        } else {
            String like = "%" + f + "%";
            c = getReadableDatabase().rawQuery("SELECT phone,name,total_orders,"
                    + "total_spent,last_offer,last_purchase_at,blocked FROM customers "
                    + "WHERE phone LIKE ? OR name LIKE ? ORDER BY last_purchase_at DESC "
                    + "LIMIT 200", new String[]{like, like});
        }
        while (c.moveToNext()) {
            out.add(new Customer(c.getString(0), c.getString(1), c.getInt(2),
                    c.getInt(3), c.getString(4), c.getLong(5), c.getInt(6) == 1));
        }
        c.close();
        return out;
    }

    public void updateCustomerName(String phone, String name) {
        ensureAllTables();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("name", name == null ? "" : name.trim());
        // Updates nothing if no customer row has this normalized phone; no row is created.
        getWritableDatabase().update("customers", cv, "phone=?",
                new String[]{MpesaParser.normalizePhone(phone)});
    }

    public void setCustomerBlocked(String phone, boolean blocked) {
        ensureAllTables();
        String p = MpesaParser.normalizePhone(phone);
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("blocked", blocked ? 1 : 0);
        // As with the name update, no row is created for an unknown phone.
        getWritableDatabase().update("customers", cv, "phone=?", new String[]{p});
    }

    // Add the indexes the customer pages need. Idempotent; call before any aggregate
    // query. Runs at most once per process.
    public void ensureCustomerStatsIndexes() {
        // Double-checked: the volatile read skips the lock once set. The lock is on the class
        // because the flag is static and shared by every helper instance.
        if (statsIndexed) return;
        synchronized (DatabaseHelper.class) {
            if (statsIndexed) return;
            ensureAllTables();
            android.database.sqlite.SQLiteDatabase db = getWritableDatabase();
            try {
                // The expression must match the substr(phone,-9) used in the queries exactly, or
                // SQLite cannot use this index.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_wt_customer ON worker_transactions"
                        + "(substr(phone,-9), status, created_at)");
            } catch (Exception e) {
                addLog("Customers page: could not add the customer index – counting may be "
                        + "slower (" + e.getMessage() + ")");
            }
            try {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_payments_receipt"
                        + " ON payments(receipt)");
            } catch (Exception ignored) {}
            // Set even when an index failed, so a failure is not retried in this process.
            statsIndexed = true;
        }
    }

    // Query runner for CustomerStats: runs the SQL on this helper's database and returns
    // each row as an array of Long, Double, String or null values.
    public CustomerStats.Q statsQ() {
        return (sql, args) -> {
            ensureCustomerStatsIndexes();
            String[] as = null;
            if (args != null && args.length > 0) {
                as = new String[args.length];
                // Every argument is bound as text; a null argument becomes the string "null", not
                // SQL NULL.
                for (int k = 0; k < args.length; k++) as[k] = String.valueOf(args[k]);
            }
            java.util.List<Object[]> out = new java.util.ArrayList<>();
            try (Cursor c = getReadableDatabase().rawQuery(sql, as)) {
                int n = c.getColumnCount();
                while (c.moveToNext()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        // Text and blob columns both go through getString.
                        switch (c.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                            case Cursor.FIELD_TYPE_FLOAT:   row[i] = c.getDouble(i); break;
                            case Cursor.FIELD_TYPE_NULL:    row[i] = null; break;
                            default:                        row[i] = c.getString(i); break;
                        }
                    }
                    out.add(row);
                }
            }
            return out;
        };
    }

    // Distinct customer numbers (last 9 digits) after the given key, one batch at a time.
    public java.util.List<String> customerKeysAfter(String afterKey, int limit) {
        ensureCustomerStatsIndexes();
        java.util.List<String> keys = new java.util.ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT substr(phone,-9) AS p9 FROM worker_transactions"
                        + " WHERE status='DELIVERED' AND COALESCE(phone,'')<>''"
                        + " AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
                        + " AND COALESCE(source,'')<>'LOYALTY'"
                        + " AND substr(phone,-9)>? ORDER BY p9 LIMIT "
                        + Math.max(1, limit),
                new String[]{afterKey == null ? "" : afterKey})) {
            while (c.moveToNext()) keys.add(c.getString(0));
        }
        return keys;
    }

    // Customers who bought at or after `after`, oldest first, one row per customer:
    // (customer key, latest purchase time).
    public java.util.List<String[]> customersChangedSince(long after, int limit) {
        ensureAllTables();
        java.util.List<String[]> ckv = new java.util.ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT substr(phone,-9) AS p9, MAX(last_purchase_at) AS at FROM customers "
                        + "WHERE last_purchase_at>=? "
                        + "GROUP BY p9 ORDER BY at LIMIT " + Math.max(1, limit),
                new String[]{String.valueOf(after)})) {
            while (c.moveToNext())
                ckv.add(new String[]{c.getString(0), String.valueOf(c.getLong(1))});
        }
        return ckv;
    }

    // Each row: phone, order count, revenue, first order, second order, last order, and two
    // bucket strings — DAY:count:revenue,… from (reference − 92 days), and
    // MONTH:count:revenue,… from (reference month − 12 months).
    public java.util.List<String[]> customerSummaries(java.util.List<String> keys, long lifeSince) {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        // An empty IN () list would be invalid SQL, so return before querying.
        if (keys == null || keys.isEmpty()) return rows;
        ensureCustomerStatsIndexes();
        SQLiteDatabase db = getReadableDatabase();
        String[] args = keys.toArray(new String[0]);
        // SQLite caps the number of bound parameters, and every query here binds all keys, so
        // callers should pass keys in bounded batches.
        String in = qMarks(args.length);

        // Lifetime totals per customer.
        java.util.Map<String, String[]> byKey = new java.util.LinkedHashMap<>();
        try (Cursor c = db.rawQuery(
                "SELECT substr(phone,-9) AS p9, COUNT(*), COALESCE(SUM(amount),0),"
                        + " MIN(created_at), MAX(created_at) FROM worker_transactions"
                        + " WHERE status='DELIVERED' AND COALESCE(phone,'')<>''"
                        + " AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
                        + " AND COALESCE(source,'')<>'LOYALTY'"
                        + " AND substr(phone,-9) IN (" + in + ")"
                        + " GROUP BY p9", args)) {
            // Row layout: 0 "0"+key (e.g. 712345678 → 0712345678), 1 count, 2 revenue, 3 first
            // order, 4 second order (filled below, "0" if none), 5 last order, 6 day buckets, 7
            // month buckets (both "" until filled).
            while (c.moveToNext()) byKey.put(c.getString(0), new String[]{
                    "0" + c.getString(0), String.valueOf(c.getLong(1)),
                    String.valueOf(c.getLong(2)), String.valueOf(c.getLong(3)), "0",
                    String.valueOf(c.getLong(4)), "", ""});
        }
        // No delivered orders for any key: skip the remaining three queries.
        if (byKey.isEmpty()) return rows;

        // Second order: the first delivered order more than 30 minutes after the first one.
        try (Cursor c = db.rawQuery(
                "SELECT t.p9, (SELECT MIN(w.created_at) FROM worker_transactions w "
                        + "WHERE substr(w.phone,-9)=t.p9 AND w.status='DELIVERED'"
                        + " AND COALESCE(w.mpesa_code,'') NOT LIKE 'TEST%'"
                        + " AND COALESCE(w.source,'')<>'LOYALTY'"
                        + " AND w.created_at>t.f+1800000)"
                        + " FROM (SELECT substr(phone,-9) AS p9, MIN(created_at) AS f"
                        + " FROM worker_transactions"
                        + " WHERE status='DELIVERED' AND COALESCE(phone,'')<>''"
                        + " AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
                        + " AND COALESCE(source,'')<>'LOYALTY'"
                        + " AND substr(phone,-9) IN (" + in + ")"
                        + " GROUP BY p9) t", args)) {
            while (c.moveToNext()) {
                String[] r = byKey.get(c.getString(0));
                if (r != null && !c.isNull(1)) r[4] = String.valueOf(c.getLong(1));
            }
        }

        // Daily and monthly series for these customers only.
        customerSeries(db, byKey, args, in, "%Y%m%d", lifeSince - 92L * 86_400_000L, 6);
        customerSeries(db, byKey, args, in, "%Y%m", monthStartAgo(lifeSince, 12), 7);

        rows.addAll(byKey.values());
        return rows;
    }

    // One grouped aggregate per bucket — never a row per order.
    private static void customerSeries(SQLiteDatabase db,
                                       java.util.Map<String, String[]> byKey,
                                       String[] args, String in, String format,
                                       long since, int idx) {
        // `since` goes last because created_at>=? follows the IN list in the SQL.
        String[] sargs = java.util.Arrays.copyOf(args, args.length + 1);
        sargs[args.length] = String.valueOf(since);
        java.util.Map<String, StringBuilder> sb = new java.util.HashMap<>();
        try (Cursor c = db.rawQuery(
                "SELECT substr(phone,-9) AS p9, strftime('" + format
                        + "', created_at/1000, 'unixepoch', 'localtime') AS k, COUNT(*),"
                        + " COALESCE(SUM(amount),0) FROM worker_transactions"
                        + " WHERE status='DELIVERED' AND COALESCE(phone,'')<>''"
                        + " AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
                        + " AND COALESCE(source,'')<>'LOYALTY'"
                        + " AND substr(phone,-9) IN (" + in + ")"
                        + " AND created_at>=? GROUP BY p9, k", sargs)) {
            while (c.moveToNext()) {
                StringBuilder b = sb.get(c.getString(0));
                if (b == null) { b = new StringBuilder(); sb.put(c.getString(0), b); }
                if (b.length() > 0) b.append(',');
                // Each bucket appends "key:count:revenue", e.g. 3 orders totalling 450 give
                // "<key>:3:450".
                b.append(c.getString(1)).append(':').append(c.getLong(2))
                        .append(':').append(c.getLong(3));
            }
        }
        for (java.util.Map.Entry<String, StringBuilder> e : sb.entrySet()) {
            String[] r = byKey.get(e.getKey());
            if (r != null) r[idx] = e.getValue().toString();
        }
    }

    /**
     * Start of the local month `months` before the month of `ref`. Setting day 1 before
     * subtracting avoids day clamping, e.g. the 31st moving into a shorter month. It uses the
     * default time zone, as 'localtime' does in the SQL.
     */
    private static long monthStartAgo(long ref, int months) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(ref);
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.add(java.util.Calendar.MONTH, -months);
        return cal.getTimeInMillis();
    }

    /**
     * n = 3 gives "?,?,?"; n = 0 gives "".
     */
    private static String qMarks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    // Stored rows keyed by canonical number, so rows match regardless of how the phone
    // was written.
    public java.util.Map<String, Customer> customersByKey(
            java.util.Collection<String> keys) {
        java.util.Map<String, Customer> out = new java.util.HashMap<>();
        java.util.List<String> phones = new java.util.ArrayList<>();
        for (String k : keys) {
            String c = CustomerStats.key(k);
            // Only stored phones equal to "0" followed by the key are found.
            if (!c.isEmpty()) phones.add("0" + c);
        }
        if (phones.isEmpty()) return out;
        ensureAllTables();
        // Batches of 200 keep each query's parameter count bounded. A failing batch is skipped,
        // and its customers are simply absent.
        for (int i = 0; i < phones.size(); i += 200) {
            java.util.List<String> part = phones.subList(i, Math.min(
                    phones.size(), i + 200));
            StringBuilder in = new StringBuilder();
            for (int k = 0; k < part.size(); k++) in.append(k == 0 ? "?" : ",?");
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT phone,name,total_orders,total_spent,last_offer,"
                            + "last_purchase_at,blocked FROM customers "
                            + "WHERE phone IN (" + in + ")",
                    part.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    Customer cu = new Customer(c.getString(0), c.getString(1),
                            c.getInt(2), c.getInt(3), c.getString(4),
                            c.getLong(5), c.getInt(6) == 1);
                    // Re-keyed by CustomerStats.key, so a later row with the same key replaces an
                    // earlier one.
                    out.put(CustomerStats.key(cu.phone), cu);
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    // Receipt code → the payer's number, read from stored payments in one batch.
    public java.util.Map<String, String> payersOf(java.util.Collection<String> orderSms) {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        java.util.List<String> codes = new java.util.ArrayList<>();
        for (String sms : orderSms) {
            if (sms == null) continue;
            // trim: a receipt padded with spaces should still match
            String t = sms.trim();
            if (!t.isEmpty()) codes.add(t);
        }
        if (codes.isEmpty()) return out;
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < codes.size(); i++) in.append(i == 0 ? "?" : ",?");
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT receipt, sender_phone FROM payments WHERE receipt IN (" + in + ")",
                codes.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // Payments without a sender number are left out, so a missing key means unknown.
                // Keys are the trimmed receipts, so callers must look up trimmed values.
                if (c.getString(1) != null && !c.getString(1).isEmpty())
                    out.put(c.getString(0), c.getString(1));
            }
        } catch (Exception ignored) {}
        return out;
    }

    // The number that paid for an order, parsed from its payment SMS ("" if unknown).
    public String payerOf(String orderSms) {
        String sms = orderSms(orderSms);
        if (sms.isEmpty()) return "";
        try {
            // Any parse failure or missing sender yields "", never null.
            MpesaPayment mp = MpesaParser.parse(sms, "MPESA", 0L);
            return mp != null && mp.senderPhone != null ? mp.senderPhone : "";
        } catch (Exception e) {
            return "";
        }
    }

    // Has this shopper (recipient or payer) already had a delivered order, or is known to
    // the shop's customer register?
    public boolean isOwnCustomer(long excludeId, String phone, String orderSms) {
        try {
            ensureCustomerStatsIndexes();
            java.util.List<String> keys = new java.util.ArrayList<>();
            String recipient = CustomerStats.key(phone);
            if (!recipient.isEmpty()) keys.add(recipient);
            String payer = CustomerStats.key(payerOf(orderSms));
            if (!payer.isEmpty() && !keys.contains(payer)) keys.add(payer);
            // With no usable number at all, the shopper is treated as known.
            if (keys.isEmpty()) return true;

            for (String key : keys) {
                try (Cursor c = getReadableDatabase().rawQuery(
                        "SELECT 1 FROM worker_transactions WHERE substr(phone,-9)=?"
                                + " AND status='DELIVERED' AND id<>?"
                                + " AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
                                + " AND COALESCE(source,'')<>'LOYALTY' LIMIT 1",
                        new String[]{key, String.valueOf(excludeId)})) {
                    if (c.moveToFirst()) return true;
                }
            }

            // Otherwise the shop's own customer register decides.
            if (appCtx != null && ShopCustomers.on(appCtx)) {
                if (ShopCustomers.ownReceipt(appCtx, orderSms)
                        || ShopCustomers.known(appCtx, phone)) return true;
                String payerPhone = payerOf(orderSms);
                if (!payerPhone.isEmpty() && ShopCustomers.known(appCtx, payerPhone)) return true;
            }
            return false;
        } catch (Exception e) {
            return true;   // on any error, treat the shopper as known
        }
    }

    // Latest order held as LIMIT_TOMORROW since `since` whose phone, or whose payer, matches
    // one of the given numbers: {id, amount, offer_code, phone}, or null.
    public String[] heldLimitOrderFor(String customerPhone, String altPhone, long since) {
        String k1 = CustomerStats.key(customerPhone);
        String k2 = CustomerStats.key(altPhone);
        if (k1.isEmpty() && k2.isEmpty()) return null;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, amount, offer_code, phone, mpesa_code FROM worker_transactions"
                + " WHERE status=? AND created_at>=? ORDER BY id DESC LIMIT 50",
                new String[]{"LIMIT_TOMORROW", String.valueOf(since)})) {
            while (c.moveToNext()) {
                String oPhone = CustomerStats.key(c.getString(3));
                boolean match = (!oPhone.isEmpty() && (oPhone.equals(k1) || oPhone.equals(k2)));
                // The payer, parsed from each order's SMS, is compared only with customerPhone,
                // not altPhone.
                if (!match && !k1.isEmpty())
                    match = k1.equals(CustomerStats.key(payerOf(c.getString(4))));
                if (match)
                    return new String[]{c.getString(0), c.getString(1), c.getString(2),
                            c.getString(3)};
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Points an order at a different offer.
    public void setOrderOffer(long orderId, Offer offer) {
        // A null offer leaves the order unchanged; update errors are swallowed.
        if (offer == null) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put("offer_code", offer.code);
            cv.put("offer_name", offer.name);
            getWritableDatabase().update("worker_transactions", cv, "id=?",
                    new String[]{String.valueOf(orderId)});
        } catch (Exception ignored) {}
    }

    // Adds delta to an order's stored amount.
    public void addToOrderAmount(long orderId, int delta) {
        if (delta == 0) return;
        try {
            // Adding in SQL avoids a separate read and write of the amount. A delta of 0 is
            // skipped, and errors are swallowed.
            getWritableDatabase().execSQL(
                    "UPDATE worker_transactions SET amount=amount+? WHERE id=?",
                    new Object[]{delta, orderId});
        } catch (Exception ignored) {}
    }

    // The offer this customer has had delivered most often ("" if none).
    public String favouriteOfferCode(String phone) {
        String key = CustomerStats.key(phone);
        if (key.isEmpty()) return "";
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT offer_code, COUNT(*) AS n FROM worker_transactions"
                        + " WHERE substr(phone,-9)=? AND status='DELIVERED'"
                        + " AND COALESCE(offer_code,'')<>'' AND COALESCE(source,'')<>'LOYALTY'"
                        + " GROUP BY offer_code ORDER BY n DESC LIMIT 1",
                new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static ScheduledOrder scheduledFrom(Cursor c) {
        // Column order must match the SELECT that produces this cursor.
        return new ScheduledOrder(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getLong(4), c.getLong(5), c.getInt(6) == 1, c.getInt(7) == 1, c.getInt(8),
                c.getInt(9), c.getLong(10), c.isNull(11) ? null : c.getString(11));
    }

}
