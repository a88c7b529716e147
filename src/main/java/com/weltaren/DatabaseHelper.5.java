package com.weltaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public List<Offer> customOffers() {
        ensureAllTables();
        List<Offer> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT code,name,type,amount,validity,ussd_start,offer_option,active FROM custom_offers WHERE archived=0 ORDER BY created_at DESC", null);
        while (c.moveToNext()) {
            Offer o = new Offer(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6));
            // Only a stored 1 counts as active. Archived offers are left out by the query.
            o.active = c.getInt(7) == 1;
            out.add(o);
        }
        c.close();
        return out;
    }

    public long saveAutoRenewal(String name, String phone, String offerName, String time, String repeat) {
        ensureAllTables();
        ContentValues counties = new ContentValues();
        counties.put("customer_name", name);
        counties.put("phone", phone);
        counties.put("offer_name", offerName);
        counties.put("renewal_time", time);
        counties.put("repeat_cycle", repeat);
        counties.put("active", 1);
        counties.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("auto_renewals", null, counties);
    }

    public void toggleAutoRenewal(long id, boolean active) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("active", active ? 1 : 0);
        getWritableDatabase().update("auto_renewals", v, "id=?", new String[]{String.valueOf(id)});
    }

    public List<AutoRenewal> autoRenewals() {
        ensureAllTables();
        List<AutoRenewal> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,customer_name,phone,offer_name,renewal_time,repeat_cycle,active FROM auto_renewals ORDER BY created_at DESC", null);
        while (c.moveToNext()) out.add(new AutoRenewal(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6) == 1));
        c.close();
        return out;
    }

    public void seedDefaultReplyTemplates() {
        ensureAllTables();
        ensureReplyTemplate("daily_limit_tomorrow", "Daily Limit – Sends Tomorrow",
                "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}");
        ensureReplyTemplate("daily_limit_refund", "Daily Limit – Refund",
                "Hi {name}, {phone} already got a Bingwa offer today, so {offer} was not sent. Your KES {amount} is safe - call {care} to sort it out. {shop}");
        ensureReplyTemplate("daily_limit_fallback", "Daily Limit – Alternative Offer",
                "Hi {name}, {phone} already got a Bingwa offer today, so we sent you {offer} instead. Safaricom may show it under another name. {shop}");
        // The three daily-limit templates above are each added when their key is missing. The
        // seven below are written only while the table holds three rows or fewer, as on a fresh
        // table or after resetReplyTemplates. Then 3 rows pass, 7 are saved, and later calls see
        // 10 and stop here, so the seven are not written again.
        if (replyTemplates().size() > 3) return;
        saveReplyTemplate(new ReplyTemplate("payment_received", "Payment Received", "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}", true));
        saveReplyTemplate(new ReplyTemplate("bundle_delivered", "Bundle Delivered", "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!", true));
        saveReplyTemplate(new ReplyTemplate("unmatched_amount", "Unmatched Amount", "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}", true));
        saveReplyTemplate(new ReplyTemplate("offer_unavailable", "Offer Unavailable", "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}", true));
        saveReplyTemplate(new ReplyTemplate("worker_paused", "Worker Paused", "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}", true));
        saveReplyTemplate(new ReplyTemplate("failed_transaction", "Failed Transaction", "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}", true));
        saveReplyTemplate(new ReplyTemplate("insufficient_token", "Insufficient Token", "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}", true));
    }

    /**
     * The check is by key only, so a template the user edited keeps its text and only a missing
     * key is added back.
     */
    private void ensureReplyTemplate(String key, String title, String message) {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM reply_templates WHERE template_key=?", new String[]{key});
        boolean exists = c.moveToFirst();
        c.close();
        if (!exists) saveReplyTemplate(new ReplyTemplate(key, title, message, true));
    }

    // Offer codes already delivered to this phone since `since`.
    public List<String> deliveredOfferCodesSince(String phone, long since) {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        // since is inclusive. Duplicates are kept, one entry per delivered row, and a null code
        // comes back as "".
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT offer_code FROM worker_transactions WHERE phone=? AND status='DELIVERED' AND created_at>=?",
                new String[]{phone, String.valueOf(since)});
        while (c.moveToNext()) out.add(c.getString(0) == null ? "" : c.getString(0));
        c.close();
        return out;
    }

    // [count, amount sum, other (sends tomorrow), LIMIT_REFUND, REFUNDED]
    public int[] dailyLimitStats(long start, long end) {
        ensureAllTables();
        int[] out = new int[5];
        // The window is half-open, from start up to but not including end, so back-to-back windows
        // never count a row twice.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT status, amount, note FROM worker_transactions WHERE created_at>=? AND created_at<? "
                        + "AND (status IN ('LIMIT_TOMORROW','LIMIT_REFUND','REFUNDED') OR note LIKE '%daily limit%')",
                new String[]{String.valueOf(start), String.valueOf(end)});
        // Every matched row adds to the count and the amount sum, then lands in exactly one of
        // slots 2 to 4, so out[2]+out[3]+out[4] always equals out[0]. A row matched only by its
        // note falls into slot 2. Example: LIMIT_TOMORROW for 50 and REFUNDED for 20 give [2, 70,
        // 1, 0, 1].
        while (c.moveToNext()) {
            String s = c.getString(0) == null ? "" : c.getString(0);
            out[0]++;
            out[1] += c.getInt(1);
            if ("LIMIT_REFUND".equals(s)) out[3]++;
            else if ("REFUNDED".equals(s)) out[4]++;
            else out[2]++;
        }
        c.close();
        return out;
    }

    public void saveReplyTemplate(ReplyTemplate template) {
        ensureAllTables();
        ContentValues values = new ContentValues();
        values.put("template_key", template.key);
        values.put("title", template.title);
        values.put("message", template.message);
        values.put("enabled", template.enabled ? 1 : 0);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("reply_templates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<ReplyTemplate> replyTemplates() {
        ensureAllTables();
        List<ReplyTemplate> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT template_key,title,message,enabled FROM reply_templates ORDER BY title ASC", null);
        while (c.moveToNext()) result.add(new ReplyTemplate(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1));
        c.close();
        return result;
    }

    public void resetReplyTemplates() {
        ensureAllTables();
        // Emptying the table first lets the seeder's row-count gate pass, so all ten defaults come
        // back and any edits are lost.
        getWritableDatabase().delete("reply_templates", null, null);
        seedDefaultReplyTemplates();
    }

    public long saveQuickDial(String phone, Offer offer, String status) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("phone", phone);
        // A null offer is stored with an empty name, an empty ussd_start and amount 0.
        v.put("offer_name", offer == null ? "" : offer.name);
        v.put("amount", offer == null ? 0 : offer.amount);
        v.put("ussd_start", offer == null ? "" : offer.ussdStart);
        v.put("status", status);
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("quick_dial_history", null, v);
    }

    public List<String> quickDialHistory() {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT phone,offer_name,amount,status FROM quick_dial_history ORDER BY created_at DESC LIMIT 20", null);
        while (c.moveToNext()) out.add(c.getString(0) + " | " + c.getString(1) + " | Ksh " + c.getInt(2) + " | " + c.getString(3));
        c.close();
        return out;
    }

    public List<String[]> quickDialHistoryDetailed() {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id,phone,offer_name,amount,ussd_start,status FROM quick_dial_history ORDER BY created_at DESC LIMIT 50", null);
        while (c.moveToNext()) out.add(new String[]{String.valueOf(c.getLong(0)), c.getString(1), c.getString(2), String.valueOf(c.getInt(3)), c.getString(4), c.getString(5)});
        c.close();
        return out;
    }

    public void updateQuickDialStatus(long id, String status) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("status", status);
        getWritableDatabase().update("quick_dial_history", v, "id=?", new String[]{String.valueOf(id)});
        // The log line is written even when no row has that id.
        addLog("Quick dial " + id + " updated to " + status);
    }

    public String transactionsCsv() {
        ensureAllTables();
        StringBuilder sb = new StringBuilder("source,mpesa_code,phone,amount,offer_name,offer_code,status,note,created_at\n");
        Cursor c = getReadableDatabase().rawQuery("SELECT source,mpesa_code,phone,amount,offer_name,offer_code,status,note,created_at FROM worker_transactions ORDER BY created_at DESC", null);
        while (c.moveToNext()) {
            // amount and created_at are written unquoted. Text columns are quoted, and a null
            // becomes an empty field, unlike an empty string, which gives "".
            sb.append(csv(c.getString(0))).append(",").append(csv(c.getString(1))).append(",").append(csv(c.getString(2))).append(",").append(c.getInt(3)).append(",").append(csv(c.getString(4))).append(",").append(csv(c.getString(5))).append(",").append(csv(c.getString(6))).append(",").append(csv(c.getString(7))).append(",").append(c.getLong(8)).append("\n");
        }
        c.close();
        return sb.toString();
    }

    private String csv(String s) {
        if (s == null) return "";
        // Inner quotes are doubled, so 2"GB becomes "2""GB".
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public String fullBackupText() {
        // Each section's reader sets up the tables itself, so this method needs no setup call of
        // its own.
        StringBuilder sb = new StringBuilder();
        sb.append("BINGWA LINK WORKER BACKUP\n\n=== CUSTOM OFFERS ===\n");
        for (Offer o : customOffers()) sb.append(o.code).append(" | ").append(o.name).append(" | ").append(o.type).append(" | Ksh ").append(o.amount).append("\n");
        sb.append("\n=== AUTO RENEWALS ===\n");
        for (AutoRenewal r : autoRenewals()) sb.append(r.customerName).append(" | ").append(r.phone).append(" | ").append(r.offerName).append("\n");
        sb.append("\n=== AUTO REPLIES ===\n");
        for (ReplyTemplate t : replyTemplates()) sb.append(t.title).append(" | ").append(t.message).append("\n");
        sb.append("\n=== TRANSACTIONS ===\n").append(transactionsCsv());
        return sb.toString();
    }

    public int analyticsAirtimeUsed() {
        ensureAllTables();
        // The same three statuses count as a sale in analyticsAirtimeUsed,
        // analyticsTopSellingOffer and analyticsSalesCount, so sends still in flight are included.
        // Change all three together.
        Cursor c = getReadableDatabase().rawQuery("SELECT SUM(amount) FROM worker_transactions WHERE status='DELIVERED' OR status='READY_FOR_USSD' OR status='USSD_RUNNING'", null);
        // SUM over no rows gives NULL, which is read here as 0.
        int sum = c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
        c.close();
        return sum;
    }

    public String analyticsTopSellingOffer() {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT offer_name, COUNT(*) AS total FROM worker_transactions WHERE offer_name IS NOT NULL AND offer_name<>'' AND (status='DELIVERED' OR status='READY_FOR_USSD' OR status='USSD_RUNNING') GROUP BY offer_name ORDER BY total DESC LIMIT 1", null);
        // With no qualifying row this returns "No sales yet". When two offers tie on count, the
        // query does not fix which name comes first.
        String top = c.moveToFirst() ? c.getString(0) + " (" + c.getInt(1) + ")" : "No sales yet";
        c.close();
        return top;
    }

    public int analyticsSalesCount() {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE status='DELIVERED' OR status='READY_FOR_USSD' OR status='USSD_RUNNING'", null);
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    public int removeLegacyDemoData() {
        ensureAllTables();
        SQLiteDatabase db = getWritableDatabase();
        // All deletes commit together or not at all. If any one throws, the whole set rolls back
        // and the exception propagates.
        db.beginTransaction();
        int removed;
        try {
            removed = db.delete("worker_transactions", "source='TEST' OR mpesa_code IN ('TEST001','TEST002','TEST003','TEST004','TEST005','TEST006')", null);
            db.delete("payments", "receipt IN ('TEST001','TEST002','TEST003','TEST004','TEST005','TEST006')", null);
            db.delete("quick_dial_history", "phone='0777777777' AND offer_name='1GB Test Data'", null);
            db.delete("pending_requests", "receiver_phone='0788888888' AND note='Test expected request'", null);
            // This runs after the worker_transactions delete so that retry rows belonging to the
            // orders just removed are dropped too.
            db.execSQL("DELETE FROM transaction_retries WHERE tx_id NOT IN (SELECT id FROM worker_transactions)");
            // Offers whose ussd_start contains Pn are kept even when their code is listed. SQLite
            // LIKE ignores ASCII case, so pn also keeps them.
            db.delete("custom_offers", "code IN ('DATA_1GB_1HR','DATA_250MB_24H','DATA_1GB_24H','DATA_1250MB_MID','DATA_15GB_3H','DATA_2GB_24H','SMS_100_WEEK','SMS_1500_MONTH','MIN_45_3H','MIN_50_MID','TEST_DATA_1GB','TEST_SMS_100','TEST_MIN_45') AND ussd_start NOT LIKE '%Pn%'", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The count covers worker_transactions rows only.
        return removed;
    }

    public void clearTestData() {
        ensureAllTables();
        // Delete everything tagged as test/manual, plus anything with a TEST receipt code.
        int n = getWritableDatabase().delete("worker_transactions",
                "source IN ('TEST','MANUAL_TEST','MANUAL_SMS_TEST') OR mpesa_code LIKE 'TEST%'", null);
        // These deletes run outside a transaction, so earlier ones stay done if a later one
        // throws. SQLite LIKE ignores ASCII case, so receipts starting with test also match.
        getWritableDatabase().delete("payments", "receipt LIKE 'TEST%'", null);
        // Any failure deleting from order_sms is swallowed so the log line below is still written.
        try { getWritableDatabase().delete("order_sms", "receipt LIKE 'TEST%'", null); } catch (Exception ignored) { }
        // n counts worker_transactions rows only.
        addLog("Test data cleared (" + n + " test orders)");
    }

    public void addLog(String msg) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("message", msg);
        v.put("created_at", System.currentTimeMillis());
        getWritableDatabase().insert("logs", null, v);
    }

    public int recoverInterruptedUssdJobs() {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("status", "CHECK_DELIVERY");
        v.put("note", "Stopped while dialling (app or phone was interrupted). Check the customer did not get it, then tap Send again");
        // Every USSD_RUNNING row is moved regardless of age, so a dial still in progress would be
        // moved as well.
        int changed = getWritableDatabase().update("worker_transactions", v, "status=?", new String[]{"USSD_RUNNING"});
        if (changed > 0) addLog("Interrupted USSD sales moved to Check: " + changed);
        return changed;
    }

    public int transactionRetryCount(long id) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT retry_count FROM transaction_retries WHERE tx_id=?", new String[]{String.valueOf(id)});
        int out = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return out;
    }

    public int incrementTransactionRetry(long id) {
        ensureAllTables();
        // A missing retry row reads as 0, so the first call stores 1. The count is read and then
        // written in two separate steps.
        int next = transactionRetryCount(id) + 1;
        ContentValues v = new ContentValues();
        v.put("tx_id", id);
        v.put("retry_count", next);
        v.put("last_attempt_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("transaction_retries", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        addLog("Transaction " + id + " retry count: " + next);
        return next;
    }

    public void clearTransactionRetry(long id) {
        ensureAllTables();
        getWritableDatabase().delete("transaction_retries", "tx_id=?", new String[]{String.valueOf(id)});
    }

    public boolean transactionHasStatus(long id, String status) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE id=? AND status=?", new String[]{String.valueOf(id), status});
        boolean ok = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return ok;
    }

    public long saveAirtimeBalanceHistory(int subId, String sim, String balance, String raw) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("subscription_id", subId);
        v.put("sim_label", sim == null ? "" : sim);
        v.put("balance", balance == null ? "" : balance);
        v.put("full_response", raw == null ? "" : raw);
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("airtime_balance_history", null, v);
    }

    public List<String> airtimeBalanceHistory(int limit) {
        ensureAllTables();
        List<String> out = new ArrayList<>();
        // The limit is clamped to 1..50 before being joined into the SQL. For example, 0 becomes 1
        // and 200 becomes 50.
        int safeLimit = Math.max(1, Math.min(limit, 50));
        Cursor c = getReadableDatabase().rawQuery("SELECT sim_label,balance,created_at FROM airtime_balance_history ORDER BY created_at DESC LIMIT " + safeLimit, null);
        while (c.moveToNext()) {
            out.add(c.getString(1) + " | " + c.getString(0) + " | " + DateFormat.format("dd MMM, HH:mm", c.getLong(2)));
        }
        c.close();
        return out;
    }
}
