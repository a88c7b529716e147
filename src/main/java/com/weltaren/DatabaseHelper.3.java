package com.weltaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public List<String> recentTransactions(int limit) {
        ensureAllTables();
        // The limit is clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
        int safeLimit = Math.max(1, Math.min(limit, 20));
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT phone,amount,offer_name,status,source,created_at FROM worker_transactions ORDER BY created_at DESC LIMIT " + safeLimit, null);
        while (c.moveToNext()) {
            String phone = c.getString(0) == null ? "" : c.getString(0);
            // A null or blank offer name is shown as a placeholder.
            String offer = c.getString(2) == null || c.getString(2).trim().isEmpty() ? "Offer not assigned" : c.getString(2);
            String status = c.getString(3) == null ? "" : c.getString(3);
            String source = c.getString(4) == null ? "APP" : c.getString(4);
            // created_at is epoch milliseconds, formatted in the device's time zone.
            String time = DateFormat.format("dd MMM, HH:mm", c.getLong(5)).toString();
            // Each entry is three lines. Underscores in the source become spaces, so MPESA_SMS
            // shows as "MPESA SMS".
            out.add(status + "  •  " + phone + "\n" + offer + "  •  KES " + c.getInt(1) + "\n" + source.replace('_', ' ') + "  •  " + time);
        }
        c.close();
        return out;
    }

    /**
     * Counts transactions per status, source and limit outcome, using the same source and date
     * filters as orderTransactions. The LEFT JOIN keeps transactions with no order_limit row,
     * which get a null outcome.
     */
    public List<String[]> orderChipGroups(String filter, String dateFilter) {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        String src = filter == null ? "ALL" : filter.trim().toUpperCase();
        String dt = dateFilter == null ? "ALL" : dateFilter.trim().toUpperCase();

        List<String> condParts = new ArrayList<>();
        List<String> argList = new ArrayList<>();

        if ("WEBSITE".equals(src)) condParts.add("(source='WEBSITE' OR source='MPESA_SMS' OR source='PENDING_REQUEST')");
        else if ("MANUAL".equals(src)) condParts.add("(source='QUICK_DIAL' OR source='MANUAL' OR source='MANUAL_TEST')");
        else if ("SCHEDULED".equals(src)) condParts.add("source='SCHEDULED_ORDER'");

        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0); today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0); today.set(java.util.Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        if ("TODAY".equals(dt)) { condParts.add("w.created_at>=?"); argList.add(String.valueOf(todayStart)); }
        else if ("YESTERDAY".equals(dt)) { condParts.add("w.created_at>=? AND w.created_at<?"); argList.add(String.valueOf(todayStart - 86400000L)); argList.add(String.valueOf(todayStart)); }
        else if ("7_DAYS".equals(dt)) { condParts.add("w.created_at>=?"); argList.add(String.valueOf(System.currentTimeMillis() - 7L * 86400000L)); }
        else if ("30_DAYS".equals(dt)) { condParts.add("w.created_at>=?"); argList.add(String.valueOf(System.currentTimeMillis() - 30L * 86400000L)); }

        // With no conditions the whole table is grouped.
        String where = condParts.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", condParts);
        String sql = "SELECT w.status, w.source, l.outcome, COUNT(*) FROM worker_transactions w"
                + " LEFT JOIN order_limit l ON l.tx_id = w.id"
                + where
                + " GROUP BY w.status, w.source, l.outcome";
        // The cursor is closed by try-with-resources even if reading throws.
        try (Cursor c = getReadableDatabase().rawQuery(sql, argList.toArray(new String[0]))) {
            while (c.moveToNext()) {
                out.add(new String[]{c.getString(0), c.getString(1), c.getString(2), String.valueOf(c.getLong(3))});
            }
        }
        return out;
    }

    public List<String[]> orderTransactions(String filter, String query) { return orderTransactions(filter, query, "ALL", "ALL"); }
    public List<String[]> orderTransactions(String filter, String query, String sourceFilter, String dateFilter) {
        return orderTransactions(filter, query, sourceFilter, dateFilter, null);
    }

    /**
     * Filters the Orders screen by status group, source, date range and a free-text query.
     * Phones (last 9 digits) in matchingCustomerPhones9 also match the text query.
     */
    public List<String[]> orderTransactions(String filter, String query, String sourceFilter, String dateFilter, Collection<String> matchingCustomerPhones9) {
        ensureAllTables();

        List<String[]> out = new ArrayList<>();
        String f = filter == null ? "ALL" : filter.trim().toUpperCase();
        String src = sourceFilter == null ? "ALL" : sourceFilter.trim().toUpperCase();
        String dt = dateFilter == null ? "ALL" : dateFilter.trim().toUpperCase();
        String q = query == null ? "" : query.trim();
        ArrayList<String> cond = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();

        // LIVE, PENDING and QUEUED are aliases for the same status group. Any unrecognised filter
        // adds no condition.
        if ("LIVE".equals(f) || "PENDING".equals(f) || "QUEUED".equals(f)) {
            cond.add("(status='READY_FOR_USSD' OR status='USSD_RUNNING')");
        } else if ("DELIVERED".equals(f) || "SUCCESS".equals(f)) {
            cond.add("(status='DELIVERED' OR status='MAPPED')");
        } else if ("FORWARDED".equals(f)) {
            cond.add("(status='RELAYED' OR status='RELAYED_OK')");
        } else if ("FAILED".equals(f)) {
            cond.add("(status='FAILED' OR status='INSUFFICIENT_TOKEN' OR status='WORKER_PAUSED' OR status='RELAY_FAILED' OR status='RELAYED_FAIL')");
        } else if ("NEEDYOU".equals(f)) {
            // This is the FAILED group plus the check, unmatched and reversal-review states.
            cond.add("status IN ('FAILED','INSUFFICIENT_TOKEN','WORKER_PAUSED','RELAY_FAILED','RELAYED_FAIL','CHECK_DELIVERY','UNMATCHED','LIMIT_REFUND','REVERSAL_REVIEW')");
        } else if ("CHECK".equals(f)) {
            cond.add("status='CHECK_DELIVERY'");
        } else if ("SCHEDULED".equals(f)) {
            // LIMIT_TOMORROW rows match from any source. Queued or running rows match only when
            // they are scheduled orders.
            cond.add("(status='LIMIT_TOMORROW' OR (source='SCHEDULED_ORDER' AND status IN ('READY_FOR_USSD','USSD_RUNNING')))");
        } else if ("UNMATCHED".equals(f)) {
            cond.add("status='UNMATCHED'");
        } else if ("REVERSED".equals(f)) {
            cond.add("(status='REVERSED' OR status='REVERSAL_REVIEW' OR status='REVERSAL_REVIEWED')");
        } else if ("ALTERNATIVE".equals(f)) {
            cond.add("id IN (SELECT tx_id FROM order_limit WHERE outcome='ALTERNATIVE')");
        } else if ("RECOMMENDED".equals(f)) {
            cond.add("id IN (SELECT tx_id FROM order_limit)");
        }
        // "ALL" → no condition

        if (!"ALL".equals(src)) {
            if ("WEBSITE".equals(src)) {
                cond.add("(source='WEBSITE' OR source='MPESA_SMS' OR source='PENDING_REQUEST')");
            } else if ("MANUAL".equals(src)) {
                cond.add("(source='QUICK_DIAL' OR source='MANUAL' OR source='MANUAL_TEST')");
            } else if ("SCHEDULED".equals(src)) {
                cond.add("source='SCHEDULED_ORDER'");
            }
        }

        // Midnight is taken in the device's default time zone. YESTERDAY is the fixed 86,400,000
        // ms before it. 7_DAYS and 30_DAYS are rolling windows from now: at 15:00 the 7-day window
        // starts at 15:00 seven days earlier.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0); today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0); today.set(java.util.Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        if ("TODAY".equals(dt)) { cond.add("created_at>=?"); args.add(String.valueOf(todayStart)); }
        else if ("YESTERDAY".equals(dt)) { cond.add("created_at>=? AND created_at<?"); args.add(String.valueOf(todayStart - 86400000L)); args.add(String.valueOf(todayStart)); }
        else if ("7_DAYS".equals(dt)) { cond.add("created_at>=?"); args.add(String.valueOf(System.currentTimeMillis() - 7L * 86400000L)); }
        else if ("30_DAYS".equals(dt)) { cond.add("created_at>=?"); args.add(String.valueOf(System.currentTimeMillis() - 30L * 86400000L)); }

        if (!q.isEmpty()) {
            String like = "%" + q + "%";
            // A non-null result sends the query down the phone-style search; otherwise it is split
            // into words.
            String digits = phoneSearchCore(q);
            if (digits != null) {
                String digitsLike = "%" + digits + "%";
                // Spaces and '+' are stripped from the stored phone and spaces from the SMS body,
                // so a digit search still matches numbers stored with a prefix or spacing. The
                // receipt code is matched against the raw query, so the argument order is digits,
                // raw, digits.
                cond.add("(REPLACE(REPLACE(phone,' ',''),'+','') LIKE ? OR mpesa_code LIKE ? OR mpesa_code IN (SELECT receipt FROM order_sms WHERE REPLACE(sms,' ','') LIKE ?))");
                args.add(digitsLike); args.add(like); args.add(digitsLike);
            } else {
                List<String> t2 = new ArrayList<>();
                List<String> targ2 = new ArrayList<>();
                // Every whitespace-separated token must match (the clauses are joined with AND),
                // but each token may match in any of the seven places.
                for (String tok : q.split("\\s+")) {
                    if (tok.trim().isEmpty()) continue;
                    String tl2 = "%" + tok.trim() + "%";
                    // Build a WHERE clause fragment using LIKE patterns
                    StringBuilder wc = new StringBuilder();
                    wc.append("(phone LIKE ? OR mpesa_code LIKE ? OR offer_name LIKE ? OR source LIKE ? OR note LIKE ? OR substr(phone,-9) IN (SELECT substr(phone,-9) FROM customers WHERE name LIKE ?) OR mpesa_code IN (SELECT receipt FROM order_sms WHERE sms LIKE ?))");
                    // There are seven arguments per token, one for each placeholder in the
                    // fragment above and in the same order.
                    for (int i = 0; i < 7; i++) targ2.add(tl2);
                    t2.add(wc.toString());
                }
                StringBuilder matchedPhones = new StringBuilder();
                if (matchingCustomerPhones9 != null) {
                    for (String p9 : matchingCustomerPhones9) {
                        if (p9 == null || !p9.matches("\\d{9}")) continue;
                        if (matchedPhones.length() > 0) matchedPhones.append(',');
                        matchedPhones.append('\'').append(p9).append('\'');
                        // The list stops growing once it passes 6000 characters. At 12 characters
                        // per entry (nine digits, two quotes, one comma), that is about 500
                        // phones. The check runs after appending, so the text can overshoot by one
                        // entry.
                        if (matchedPhones.length() > 6000) break;
                    }
                }
                // With no token clauses the base clause is SQL false ("0"), so only the customer
                // phone list can match.
                String baseClause = t2.isEmpty() ? "0" : "(" + TextUtils.join(" AND ", t2) + ")";
                // Customer phone matches are ORed with the token clause, so a phone from
                // matchingCustomerPhones9 widens the result even when no token matches. They are
                // written into the SQL as quoted literals, but only strings of exactly nine digits
                // reach this list.
                cond.add(matchedPhones.length() == 0 ? baseClause : "(" + baseClause + " OR substr(phone,-9) IN (" + matchedPhones + "))");
                args.addAll(targ2);
            }
        }

        String where = cond.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", cond);
        // If order_limit holds several rows for one transaction, the scalar subquery yields just
        // one outcome. NULLIF turns a zero done_at into NULL, so COALESCE falls through to the
        // latest 'result' USSD step and then to 0.
        String query2 = "SELECT id,mpesa_code,phone,amount,offer_name,status,note,created_at,source," +
                "(SELECT outcome FROM order_limit WHERE tx_id=worker_transactions.id)," +
                "COALESCE(NULLIF(done_at,0)," +
                "(SELECT MAX(at) FROM ussd_steps WHERE tx_id=worker_transactions.id AND kind='result'),0) FROM worker_transactions" + where +
                " ORDER BY created_at DESC LIMIT 250";
        Cursor c = getReadableDatabase().rawQuery(query2, args.toArray(new String[args.size()]));
        while (c.moveToNext()) {
            // Array layout: id, receipt, phone, amount, offer, status, note, created_at, source,
            // limit outcome (empty if none), completion time (0 if unknown).
            out.add(new String[]{
                String.valueOf(c.getLong(0)),
                c.getString(1),
                c.getString(2),
                String.valueOf(c.getInt(3)),
                c.getString(4),
                c.getString(5),
                c.getString(6),
                String.valueOf(c.getLong(7)),
                c.getString(8),
                c.getString(9) == null ? "" : c.getString(9),
                String.valueOf(c.getLong(10))  // done_at falls back to last USSD result step timestamp
            });
        }
        c.close();
        return out;
    }

    public List<String> workerTransactions(String status) {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        // Null, empty or "ALL" in any case means no filter. Any other value is compared exactly,
        // including case.
        String where = status == null || status.length() == 0 || status.equalsIgnoreCase("ALL") ? "" : " WHERE status=?";
        String[] args = where.isEmpty() ? null : new String[]{status};
        Cursor c = getReadableDatabase().rawQuery("SELECT phone,amount,offer_name,status,note FROM worker_transactions" + where + " ORDER BY created_at DESC LIMIT 50", args);
        while (c.moveToNext()) out.add(c.getString(3) + " | " + c.getString(0) + " | Ksh " + c.getInt(1) + " | " + c.getString(2) + " | " + c.getString(4));
        c.close();
        return out;
    }

    public List<String> unmatchedTransactions() {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT mpesa_code,phone,amount,note FROM worker_transactions WHERE status='UNMATCHED' ORDER BY created_at DESC LIMIT 50", null);
        while (c.moveToNext()) out.add("Code: " + c.getString(0) + " | Phone: " + c.getString(1) + " | Ksh " + c.getInt(2) + " | " + c.getString(3));
        c.close();
        return out;
    }

    public List<String> failedTransactions() {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        // Only three failure statuses are covered here, fewer than the FAILED filter in
        // orderTransactions.
        Cursor c = getReadableDatabase().rawQuery("SELECT mpesa_code,phone,amount,offer_name,note FROM worker_transactions WHERE status='FAILED' OR status='INSUFFICIENT_TOKEN' OR status='WORKER_PAUSED' ORDER BY created_at DESC LIMIT 50", null);
        while (c.moveToNext()) out.add("Code: " + c.getString(0) + " | Phone: " + c.getString(1) + " | Ksh " + c.getInt(2) + " | Offer: " + c.getString(3) + " | " + c.getString(4));
        c.close();
        return out;
    }

    /**
     * Oldest first, so the queue reads in arrival order, capped at 1000 rows.
     */
    public List<String> ussdQueueTransactions() {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        String sql = "SELECT mpesa_code,phone,amount,offer_name,offer_code,note " +
                "FROM worker_transactions " +
                "WHERE status='READY_FOR_USSD' " +
                "OR status='USSD_RUNNING' " +
                "ORDER BY created_at ASC LIMIT 1000";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            out.add("Code: " + c.getString(0) + " | Phone: " + c.getString(1) + " | Ksh " + c.getInt(2) + " | Offer: " + c.getString(3) + " | Offer Code: " + c.getString(4) + " | " + c.getString(5));
        }
        c.close();
        return out;
    }

    public List<String[]> queueTransactionsDetailed() {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        // Array layout: id, receipt, phone, amount, offer name, offer code, status, note,
        // created_at.
        String sql = "SELECT id,mpesa_code,phone,amount,offer_name,offer_code,status,note,created_at " +
                "FROM worker_transactions " +
                "WHERE status='READY_FOR_USSD' " +
                "OR status='USSD_RUNNING' " +
                "ORDER BY created_at ASC LIMIT 1000";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            out.add(new String[]{
                    String.valueOf(c.getLong(0)),
                    c.getString(1),
                    c.getString(2),
                    String.valueOf(c.getInt(3)),
                    c.getString(4),
                    c.getString(5),
                    c.getString(6),
                    c.getString(7),
                    String.valueOf(c.getLong(8))
            });
        }
        c.close();
        return out;
    }

    public List<String[]> failedTransactionsDetailed() {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        String sql = "SELECT id,mpesa_code,phone,amount,offer_name,offer_code,status,note " +
                "FROM worker_transactions " +
                "WHERE status='FAILED' OR status='INSUFFICIENT_TOKEN' OR status='WORKER_PAUSED' " +
                "ORDER BY created_at DESC LIMIT 50";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            out.add(new String[]{
                    String.valueOf(c.getLong(0)),
                    c.getString(1),
                    c.getString(2),
                    String.valueOf(c.getInt(3)),
                    c.getString(4),
                    c.getString(5),
                    c.getString(6),
                    c.getString(7)
            });
        }
        c.close();
        return out;
    }

    public String lastMpesaSmsPreview() {
        ensureAllTables();
        String out = "";
        Cursor c = getReadableDatabase().rawQuery("SELECT mpesa_code,phone,amount,offer_name,status,note FROM worker_transactions WHERE source='MPESA_SMS' ORDER BY created_at DESC LIMIT 1", null);
        // Only the single newest M-Pesa SMS row is read. With none found, a fixed message is
        // returned instead of an empty string.
        if (c.moveToFirst()) out = "Receipt: " + c.getString(0) + "\nPhone: " + c.getString(1) + "\nAmount: Ksh " + c.getInt(2) + "\nOffer: " + c.getString(3) + "\nStatus: " + c.getString(4) + "\nNote: " + c.getString(5);
        c.close();
        return out.length() == 0 ? "No M-Pesa SMS detected yet." : out;
    }

    public List<String> latestTransactions(int limit) {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT phone,amount,offer_name,status,note FROM worker_transactions ORDER BY created_at DESC LIMIT " + limit, null);
        while (c.moveToNext()) {
            String phone = c.getString(0);
            int amount = c.getInt(1);
            String realOffer = c.getString(2);
            out.add(c.getString(3) + " | " + phone + " | Ksh " + amount + " | " + realOffer + " | " + c.getString(4));
        }
        c.close();
        return out;
    }

    /**
     * New requests start as WAITING_PAYMENT. The return value is the row id from
     * SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    public long savePendingRequest(String phone, int amount, String offerCode, String note) {
        ensureAllTables();
        ContentValues cv = new ContentValues();
        cv.put("receiver_phone", phone == null ? "" : phone);
        cv.put("amount", amount);
        cv.put("offer_code", offerCode == null ? "" : offerCode);
        cv.put("note", note == null ? "" : note);
        cv.put("status", "WAITING_PAYMENT");
        cv.put("created_at", System.currentTimeMillis());
        long id = getWritableDatabase().insert("pending_requests", null, cv);
        addLog("Pending request saved " + phone + " Ksh " + amount);
        return id;
    }

    public PendingRequest matchPendingRequestByAmount(int amount) {
        // Passes no SMS phone and the current time as the call time.
        return matchPendingRequestByAmount(amount, "", System.currentTimeMillis());
    }

    /**
     * Candidates are unmatched requests with exactly this amount, oldest first.
     * PendingRequestMatcher.select makes the final choice.
     */
    public PendingRequest matchPendingRequestByAmount(int amount, String smsPhone, long callAt) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,receiver_phone,amount,offer_code,note,status,created_at FROM pending_requests WHERE amount=? AND status='WAITING_PAYMENT' ORDER BY created_at ASC", new String[]{String.valueOf(amount)});
        List<PendingRequest> requests = new ArrayList<>();
        while (c.moveToNext()) requests.add(new PendingRequest(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4), c.getString(5), c.getLong(6)));
        c.close(); return PendingRequestMatcher.select(requests, amount, smsPhone, callAt);
    }

    public void markPendingRequestMatched(long id) {
        ensureAllTables();
        ContentValues cv = new ContentValues();
        cv.put("status", "MATCHED");
        // The status guard makes this a no-op for a request that is no longer waiting, so it moves
        // to MATCHED at most once. The log line is written either way.
        getWritableDatabase().update("pending_requests", cv, "id=? AND status='WAITING_PAYMENT'", new String[]{String.valueOf(id)});
        addLog("Pending request matched " + id);
    }

    public List<PendingRequest> pendingRequests() {
        ensureAllTables();
        List<PendingRequest> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,receiver_phone,amount,offer_code,note,status,created_at FROM pending_requests ORDER BY created_at DESC LIMIT 50", null);
        while (c.moveToNext()) out.add(new PendingRequest(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4), c.getString(5), c.getLong(6)));
        c.close();
        return out;
    }

    // Only updates the note while the transaction's USSD run is in progress.
    public void setNote(long id, String note) {
        ensureAllTables();
        ContentValues cv = new ContentValues();
        cv.put("note", note == null ? "" : note);
        // A row in any other status is left unchanged and no error is raised.
        getWritableDatabase().update("worker_transactions", cv, "id=? AND status='USSD_RUNNING'", new String[]{String.valueOf(id)});
    }

    /**
     * Delegates to updateWorkerTransactionStatus with the same arguments.
     */
    public void updateStatus(long id, String status, String note) {
        updateWorkerTransactionStatus(id, status, note);
    }

}
