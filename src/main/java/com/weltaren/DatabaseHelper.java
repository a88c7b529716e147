package com.weltaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.text.TextUtils;
import android.text.format.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Local SQLite database of the app. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bingwa_worker.db";
    private static final int DB_VERSION = 12;
    /** One-time (per-process) ensure markers. */
    private static volatile boolean tablesReady, perksReady, tokenPurchaseReportCol, statsIndexed;
    /** Application context for the shop-wide gate (null-safe). */
    private final android.content.Context appCtx;

    /** Whether shop-wide customer mode is on. */
    private boolean shopWide() { return appCtx != null && ShopCustomers.on(appCtx); }

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context is kept rather than the caller's context; a null context leaves
        // shopWide() false.
        this.appCtx = context != null ? context.getApplicationContext() : null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) { createTables(db); }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { createTables(db); }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // ALTER and UPDATE cannot run on a read-only handle, so the schema top-up and catalog
        // cleanup wait for the next writable open.
        if (db.isReadOnly()) return;
        // The column additions, the catalog purge and its log row commit together; if
        // insertOrThrow or any statement throws, none of them is kept.
        db.beginTransaction();
        try {
            boolean customArchived = false;
            try (Cursor c = db.rawQuery("PRAGMA table_info(custom_offers)", null)) {
                while (c.moveToNext()) if ("archived".equals(c.getString(1))) customArchived = true;
            }
            // SQLiteOpenHelper calls onOpen after onCreate or onUpgrade, so custom_offers already
            // exists here and needs no existence check.
            if (!customArchived) db.execSQL("ALTER TABLE custom_offers ADD COLUMN archived INTEGER NOT NULL DEFAULT 0");

            // Only alter when the table exists (PRAGMA returned columns).
            boolean smsLogSeen = false, smsReceipt = false;
            try (Cursor c = db.rawQuery("PRAGMA table_info(sms_log)", null)) {
                while (c.moveToNext()) {
                    smsLogSeen = true;
                    if ("receipt".equals(c.getString(1))) smsReceipt = true;
                }
            }
            if (smsLogSeen && !smsReceipt) db.execSQL("ALTER TABLE sms_log ADD COLUMN receipt TEXT");

            boolean txSeen = false, history = false;
            try (Cursor c = db.rawQuery("PRAGMA table_info(worker_transactions)", null)) {
                while (c.moveToNext()) {
                    txSeen = true;
                    if ("done_at".equals(c.getString(1))) history = true;
                }
            }
            if (txSeen && !history) db.execSQL("ALTER TABLE worker_transactions ADD COLUMN done_at INTEGER NOT NULL DEFAULT 0");

            boolean runs = false, total = false, rid = false, note = false;
            try (Cursor c = db.rawQuery("PRAGMA table_info(scheduled_orders)", null)) {
                while (c.moveToNext()) {
                    String n = c.getString(1);
                    if ("runs_left".equals(n)) runs = true;
                    if ("runs_total".equals(n)) total = true;
                    if ("rid".equals(n)) rid = true;
                    if ("note".equals(n)) note = true;
                }
            }
            // These defaults match the createTables definitions, so upgraded installs and fresh
            // installs end up with the same scheduled_orders columns and values.
            if (!runs) db.execSQL("ALTER TABLE scheduled_orders ADD COLUMN runs_left  INTEGER NOT NULL DEFAULT -1");
            if (!total) db.execSQL("ALTER TABLE scheduled_orders ADD COLUMN runs_total INTEGER NOT NULL DEFAULT 0");
            if (!rid) db.execSQL("ALTER TABLE scheduled_orders ADD COLUMN rid        INTEGER NOT NULL DEFAULT 0");
            if (!note) db.execSQL("ALTER TABLE scheduled_orders ADD COLUMN note       TEXT");

            // Codes are collected first and removed only after the cursor has closed, so the table
            // is not changed while it is being iterated.
            List<String> disallowed = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT code,ussd_start FROM custom_offers WHERE archived=0", null)) {
                while (c.moveToNext()) if (!OfferPolicy.allowed(c.getString(1))) disallowed.add(c.getString(0));
            }
            for (String code : disallowed) removeCatalogOffer(db, code);
            // Runs on every writable open, and rows stop matching once their type leaves
            // CALLBACK%. The CASE is checked in order and SQLite LIKE ignores ASCII case, so "1gb
            // + 50 Min" becomes DATA. Names matching none of the patterns also become DATA.
            db.execSQL("UPDATE custom_offers SET type=CASE WHEN name LIKE '%GB%' OR name LIKE '%MB%' THEN 'DATA' WHEN name LIKE '%Min%' THEN 'MINUTES' WHEN name LIKE '%SMS%' THEN 'SMS' ELSE 'DATA' END WHERE type LIKE 'CALLBACK%' AND (ussd_start='*544#' OR ussd_start LIKE '*544*%#') AND archived=0");
            // A log row is written only when something was purged, so ordinary opens leave the
            // logs table unchanged.
            if (!disallowed.isEmpty()) {
                ContentValues cv = new ContentValues();
                cv.put("message", "Catalog policy purged " + disallowed.size() + " offers outside *180#, *544#, *188#, *444#");
                cv.put("created_at", System.currentTimeMillis());
                db.insertOrThrow("logs", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ussd_paths(tx_id INTEGER PRIMARY KEY, path TEXT, updated_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ussd_steps(id INTEGER PRIMARY KEY AUTOINCREMENT, tx_id INTEGER, kind TEXT, text TEXT, at INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ussd_steps_tx ON ussd_steps(tx_id)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sms_log(id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, tpl TEXT, message TEXT, channel TEXT, status TEXT, at INTEGER, receipt TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS order_limit(tx_id INTEGER PRIMARY KEY, outcome TEXT, from_code TEXT, from_name TEXT, sms INTEGER DEFAULT 0, at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS order_sms(receipt TEXT PRIMARY KEY, sms TEXT, at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS offer_mapping(code TEXT PRIMARY KEY, verified INTEGER, steps TEXT, learned_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS token_wallet(id INTEGER PRIMARY KEY, balance INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS token_plan(id INTEGER PRIMARY KEY, until_ms INTEGER DEFAULT 0, name TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS logs(id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS payments(id INTEGER PRIMARY KEY AUTOINCREMENT, receipt TEXT, sender_phone TEXT, receiver_phone TEXT, amount INTEGER, offer_code TEXT, offer_name TEXT, status TEXT, note TEXT, raw_sms TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_offers(code TEXT PRIMARY KEY, name TEXT, type TEXT, amount INTEGER, validity TEXT, ussd_start TEXT, offer_option TEXT, active INTEGER, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS auto_renewals(id INTEGER PRIMARY KEY AUTOINCREMENT, customer_name TEXT, phone TEXT, offer_name TEXT, renewal_time TEXT, repeat_cycle TEXT, active INTEGER, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS reply_templates(template_key TEXT PRIMARY KEY, title TEXT, message TEXT, enabled INTEGER, updated_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS quick_dial_history(id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, offer_name TEXT, amount INTEGER, ussd_start TEXT, status TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS worker_transactions(id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT, mpesa_code TEXT, phone TEXT, amount INTEGER, offer_name TEXT, offer_code TEXT, status TEXT, note TEXT, created_at INTEGER, done_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_worker_mpesa_code ON worker_transactions(mpesa_code)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_worker_queue ON worker_transactions(status, created_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_worker_created ON worker_transactions(created_at)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pending_requests(id INTEGER PRIMARY KEY AUTOINCREMENT, receiver_phone TEXT, amount INTEGER, offer_code TEXT, note TEXT, status TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS transaction_retries(tx_id INTEGER PRIMARY KEY, retry_count INTEGER NOT NULL DEFAULT 0, last_attempt_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS airtime_balance_history(id INTEGER PRIMARY KEY AUTOINCREMENT, subscription_id INTEGER, sim_label TEXT, balance TEXT, full_response TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS customers(phone TEXT PRIMARY KEY, name TEXT, total_orders INTEGER NOT NULL DEFAULT 0, total_spent INTEGER NOT NULL DEFAULT 0, last_offer TEXT, last_purchase_at INTEGER, blocked INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS scheduled_orders(id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL, offer_code TEXT NOT NULL, repeat_cycle TEXT NOT NULL, next_run_at INTEGER NOT NULL, last_run_at INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 1, customer_authorized INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, runs_left INTEGER NOT NULL DEFAULT -1, runs_total INTEGER NOT NULL DEFAULT 0, rid INTEGER NOT NULL DEFAULT 0, note TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_scheduled_due ON scheduled_orders(active,next_run_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_customers_last_purchase ON customers(last_purchase_at DESC)");
        // Seed the wallet row (id=1) with 100 tokens when it is missing.
        Cursor walletCheck = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null);
        boolean walletExists = walletCheck.moveToFirst();
        walletCheck.close();
        if (!walletExists) {
            ContentValues seed = new ContentValues();
            seed.put("id", 1);
            seed.put("balance", 100);
            db.insert("token_wallet", null, seed);
        }
    }

    /** Run createTables once per process. */
    private void ensureAllTables() {
        // Double-checked with a volatile static flag. The lock is on the class because the flag is
        // shared by every instance in the process.
        if (tablesReady) return;
        synchronized (DatabaseHelper.class) {
            if (tablesReady) return;
            createTables(getWritableDatabase());
            tablesReady = true;
        }
    }

    public List<String[]> reconciliationIssues() {
        ensureAllTables();
        List<String[]> issues = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Cutoffs are measured from created_at, not from when the status was set: 10 min = 600,000
        // ms and 30 min = 1,800,000 ms.
        long readyCutoff = now - 10L * 60L * 1000L;
        long unmatchedCutoff = now - 30L * 60L * 1000L;
        String cols = "id,mpesa_code,phone,amount,offer_name,created_at";
        Cursor c = getReadableDatabase().rawQuery("SELECT " + cols + " FROM worker_transactions WHERE status='USSD_RUNNING' AND created_at<? ORDER BY created_at ASC", new String[]{String.valueOf(now - 5L * 60L * 1000L)});
        while (c.moveToNext()) issues.add(reconciliationRow("CRITICAL", "STUCK_USSD", c, "USSD running for over 5 minutes"));
        c.close();
        c = getReadableDatabase().rawQuery("SELECT " + cols + " FROM worker_transactions WHERE status='READY_FOR_USSD' AND created_at<? ORDER BY created_at ASC", new String[]{String.valueOf(readyCutoff)});
        while (c.moveToNext()) issues.add(reconciliationRow("WARNING", "OLD_QUEUE", c, "Waiting in the USSD queue for over 10 minutes"));
        c.close();
        // Reversals have no age cutoff and are reported as soon as they are in this status.
        c = getReadableDatabase().rawQuery("SELECT " + cols + " FROM worker_transactions WHERE status='REVERSAL_REVIEW' ORDER BY created_at ASC", null);
        while (c.moveToNext()) issues.add(reconciliationRow("CRITICAL", "REVERSAL", c, "M-Pesa reversal requires manual review"));
        c.close();
        c = getReadableDatabase().rawQuery("SELECT " + cols + " FROM worker_transactions WHERE status='UNMATCHED' AND created_at<? ORDER BY created_at ASC", new String[]{String.valueOf(unmatchedCutoff)});
        while (c.moveToNext()) issues.add(reconciliationRow("WARNING", "UNMATCHED", c, "Payment has remained unmatched for over 30 minutes"));
        c.close();
        // Looks back 72 h = 259,200,000 ms. Grouping by UPPER merges "abc123" and "ABC123". Each
        // MIN is taken separately, so phone and amount may come from different rows of the group.
        // Columns 0..5 match the reconciliationRow layout, and COUNT(*) is column 6.
        c = getReadableDatabase().rawQuery("SELECT MIN(id),mpesa_code,MIN(phone),MIN(amount),MIN(offer_name),MIN(created_at),COUNT(*) FROM worker_transactions " +
                "WHERE created_at>=? AND mpesa_code IS NOT NULL AND mpesa_code<>'' GROUP BY UPPER(mpesa_code) HAVING COUNT(*)>1", new String[]{String.valueOf(now - 72L * 60L * 60L * 1000L)});
        while (c.moveToNext()) issues.add(reconciliationRow("CRITICAL", "DUPLICATE_RECEIPT", c, "Receipt appears " + c.getInt(6) + " times"));
        c.close();
        return issues;
    }

    /**
     * Layout: severity, type, id, receipt, phone, amount, offer, created_at, reason. Null text
     * columns become "". reconciliationReport reads indexes 0, 1, 3, 4, 5 and 8.
     */
    private String[] reconciliationRow(String severity, String type, Cursor c, String reason) {
        return new String[]{severity, type, String.valueOf(c.getLong(0)), c.getString(1) == null ? "" : c.getString(1),
                c.getString(2) == null ? "" : c.getString(2), String.valueOf(c.getInt(3)), c.getString(4) == null ? "" : c.getString(4),
                String.valueOf(c.getLong(5)), reason};
    }

    /**
     * Runs every reconciliation query just to count the rows.
     */
    public int reconciliationIssueCount() { return reconciliationIssues().size(); }

    public String reconciliationReport() {
        List<String[]> issues = reconciliationIssues();
        StringBuilder sb = new StringBuilder("Bingwa Link Reconciliation Report\n");
        sb.append("Generated: ").append(new java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date())).append("\n");
        sb.append("Open issues: ").append(issues.size()).append("\n\n");
        for (String[] r : issues) sb.append(r[0]).append(" | ").append(r[1]).append(" | Receipt: ").append(r[3])
                .append(" | Phone: ").append(r[4]).append(" | KES ").append(r[5]).append(" | ").append(r[8]).append("\n");
        return sb.toString();
    }

    public List<String[]> auditLogs(String filter, int limit) {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        String f = filter == null ? "" : filter.trim();
        // The limit is clamped to 1..500, so 0 or a negative value still returns one row. Only
        // this int is concatenated into the SQL; the filter is bound.
        int max = Math.max(1, Math.min(limit, 500));
        Cursor c = f.isEmpty() ? getReadableDatabase().rawQuery("SELECT id,message,created_at FROM logs ORDER BY created_at DESC LIMIT " + max, null)
                : getReadableDatabase().rawQuery("SELECT id,message,created_at FROM logs WHERE message LIKE ? ORDER BY created_at DESC LIMIT " + max, new String[]{"%" + f + "%"});
        while (c.moveToNext()) out.add(new String[]{String.valueOf(c.getLong(0)), c.getString(1), String.valueOf(c.getLong(2))});
        c.close();
        return out;
    }

    /** Purge old audit-log rows so the DB doesn't grow forever. Keeps the most recent
     *  7..365 days; pass the number of days to RETAIN. Returns rows removed. The
     *  transaction ledger is untouched — only diagnostic log lines are pruned. */
    public int purgeOldAuditLogs(int keepDays) {
        ensureAllTables();
        // keepDays is clamped to 7..365, so 3 keeps 7 days. Long arithmetic is needed: 365 ×
        // 86,400,000 = 31,536,000,000 exceeds int.
        int days = Math.max(7, Math.min(keepDays, 365));
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        int removed = getWritableDatabase().delete("logs", "created_at<?", new String[]{String.valueOf(cutoff)});
        // Logged after the delete, with the current time, so this row falls inside the retained
        // window.
        addLog("Purged " + removed + " audit log(s) older than " + days + " days");
        return removed;
    }

    public String auditLogsText(int limit) {
        List<String[]> rows = auditLogs("", limit);
        StringBuilder sb = new StringBuilder("Bingwa Link Diagnostic Log\n");
        sb.append("Generated: ").append(new java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date())).append("\n\n");
        for (String[] r : rows) {
            long at = 0L;
            // An unparsable timestamp falls back to 0 and prints as the epoch instead of aborting
            // the export.
            try { at = Long.parseLong(r[2]); } catch (Exception ignored) {}
            sb.append(new java.text.SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date(at))).append(" | ").append(r[1] == null ? "" : r[1]).append("\n");
        }
        return sb.toString();
    }

    public int tokenBalance() {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery("SELECT balance FROM token_wallet WHERE id=1", null);
        // Returns 0 when the wallet row is missing.
        int balance = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return balance;
    }
    /**
     * CONFLICT_REPLACE recreates row id=1 even if it was missing. A failure deleting the token
     * plan is ignored, so the wallet reset and its log line still happen.
     */
    public void resetWallet() { ensureAllTables(); ContentValues wallet = new ContentValues(); wallet.put("id", 1); wallet.put("balance", 0); getWritableDatabase().insertWithOnConflict("token_wallet", null, wallet, SQLiteDatabase.CONFLICT_REPLACE); try { getWritableDatabase().delete("token_plan","id=1",null);} catch(Exception e){} addLog("Wallet reset to 0"); }
    /**
     * A negative amount lowers the balance. The update only touches an existing id=1 row, which
     * ensureAllTables seeds on first use.
     */
    public void addTokens(int amount) { ensureAllTables(); int newBalance = tokenBalance() + amount; ContentValues wallet = new ContentValues(); wallet.put("balance", newBalance); getWritableDatabase().update("token_wallet", wallet, "id=1", null); addLog("Added tokens: " + amount); }


    public boolean deductToken() {
        ensureAllTables();
        // An active unlimited plan needs no token.
        if (planActive()) return true;
        // With no plan, at least one token is needed, and the balance never drops below zero here.
        int b = tokenBalance();
        if (b <= 0) return false;
        ContentValues v = new ContentValues();
        v.put("balance", b - 1);
        getWritableDatabase().update("token_wallet", v, "id=1", null);
        addLog("Deducted 1 token");
        return true;
    }

    private static long planUntilFrom(SQLiteDatabase db) {
        long until = 0;
        try (Cursor c = db.rawQuery("SELECT until_ms FROM token_plan WHERE id=1", null)) {
            if (c.moveToFirst()) until = c.getLong(0);
        } catch (Exception ignored) {}
        return until;
    }
    public long planUntil() { ensureAllTables(); return planUntilFrom(getReadableDatabase()); }
    /**
     * The plan is active only strictly before until_ms, so an until_ms of 0 is never active.
     */
    public boolean planActive() { return planUntil() > System.currentTimeMillis(); }
    public String planName() {
        ensureAllTables();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM token_plan WHERE id=1", null)) {
            if (c.moveToFirst()) return c.getString(0) == null ? "" : c.getString(0);
        } catch (Exception ignored) {}
        return "";
    }

    public void setPlan(long durationMs, String name) {
        ensureAllTables();
        // New time is added to whichever is later, now or the current expiry. For example, a plan
        // ending in 2 days plus 7 days ends in 9 days, while an expired plan plus 7 days ends 7
        // days from now.
        long base = Math.max(System.currentTimeMillis(), planUntil());
        ContentValues v = new ContentValues();
        v.put("id", 1);
        v.put("until_ms", base + durationMs);
        v.put("name", name == null ? "Unlimited plan" : name);
        getWritableDatabase().insertWithOnConflict("token_plan", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        addLog("Unlimited plan active: " + name + " until " + (base + durationMs));
    }

    public int countStatus(String status) {
        ensureAllTables();
        int count=0;
        // The same status is counted in both tables and the two counts are added.
        Cursor cr=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE status=?", new String[]{status});
        if(cr.moveToFirst()) count=cr.getInt(0);
        cr.close();
        Cursor cp=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM payments WHERE status=?", new String[]{status});
        if(cp.moveToFirst()) count+=cp.getInt(0);
        cp.close(); return count;
    }

    public long savePayment(MpesaPayment p, Offer o, String status, String note, String target) {
        ensureAllTables();
        ContentValues v=new ContentValues();
        v.put("receipt", p==null?"":p.receipt);
        v.put("sender_phone", p==null?"":p.senderPhone);
        // The sender's phone is used only when target is null and a payment exists. If both are
        // null, receiver_phone is null.
        v.put("receiver_phone", target==null && p!=null?p.senderPhone:target);
        v.put("amount", p==null?0:p.amount);
        v.put("offer_code", o==null?"":o.code);
        v.put("offer_name", o==null?"":o.name);
        v.put("status", status); v.put("note", note);
        v.put("raw_sms", p!=null?p.raw:"");
        v.put("created_at", System.currentTimeMillis());
        long id=getWritableDatabase().insert("payments", null, v); addLog("Saved payment "+status); return id;
    }



    public MpesaReversalResult applyMpesaReversal(String receiptIn, String rawSms) {
        ensureAllTables();
        // Receipts are trimmed and upper-cased here, and matched against UPPER(mpesa_code), so
        // differences in case still match.
        String receipt = receiptIn == null ? "" : receiptIn.trim().toUpperCase();
        if (receipt.isEmpty()) return new MpesaReversalResult("", "NOT_FOUND", -1, "", false);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Running inside the transaction means the lookup, status change, token refund and
            // reversal record commit together or not at all.
            db.execSQL("CREATE TABLE IF NOT EXISTS mpesa_reversals(id INTEGER PRIMARY KEY AUTOINCREMENT,original_receipt TEXT NOT NULL UNIQUE,transaction_id INTEGER,previous_status TEXT,result TEXT NOT NULL,raw_sms TEXT,created_at INTEGER NOT NULL)");
            Cursor prior = db.rawQuery("SELECT transaction_id,previous_status,result FROM mpesa_reversals WHERE original_receipt=? LIMIT 1",new String[]{receipt});
            // A receipt already in mpesa_reversals returns DUPLICATE with the stored transaction
            // id and previous status, so the same reversal is never applied twice. The transaction
            // is still marked successful, and no token is reported back to the caller.
            if (prior.moveToFirst()) { long id=prior.getLong(0); String st=prior.getString(1); prior.close(); db.setTransactionSuccessful(); return new MpesaReversalResult(receipt,"DUPLICATE",id,st,false); }
            prior.close();
            Cursor c = db.rawQuery("SELECT id,status FROM worker_transactions WHERE UPPER(mpesa_code)=? LIMIT 1",new String[]{receipt});
            long txId = -1; String previous = "";
            if (c.moveToFirst()) { txId=c.getLong(0); previous=c.getString(1); }
            c.close();
            String result; boolean reverseToken=false;
            if (txId < 0) result = "NOT_FOUND";
            else if ("READY_FOR_USSD".equals(previous)) {
                result="REVERSED"; reverseToken=true;
                // The status condition limits the update to rows still READY_FOR_USSD.
                ContentValues v=new ContentValues(); v.put("status",result); v.put("note","M-Pesa payment reversed before USSD started"); db.update("worker_transactions",v,"id=? AND status='READY_FOR_USSD'",new String[]{String.valueOf(txId)});
                // Only this branch gives a token back, and reverseToken tells the caller that it
                // did.
                db.execSQL("UPDATE token_wallet SET balance=balance+1 WHERE id=1");
                db.delete("transaction_retries","tx_id=?",new String[]{String.valueOf(txId)});
            } else if ("USSD_RUNNING".equals(previous) || "DELIVERED".equals(previous)) {
                // Fulfillment may already have happened, so no token is returned. The row waits in
                // REVERSAL_REVIEW until markReversalReviewed moves it on.
                result="REVIEW_REQUIRED";
                ContentValues v=new ContentValues(); v.put("status","REVERSAL_REVIEW"); v.put("note","M-Pesa reversal received after fulfillment started; manual review required"); db.update("worker_transactions",v,"id=?",new String[]{String.valueOf(txId)});
                db.delete("transaction_retries","tx_id=?",new String[]{String.valueOf(txId)});
            } else {
                // Every other status becomes REVERSED without a refund, and the old status is kept
                // in the note.
                result="REVERSED";
                ContentValues v=new ContentValues(); v.put("status",result); v.put("note","M-Pesa payment reversed; previous status: "+previous); db.update("worker_transactions",v,"id=?",new String[]{String.valueOf(txId)});
                db.delete("transaction_retries","tx_id=?",new String[]{String.valueOf(txId)});
            }
            // NOT_FOUND is recorded too, with transaction_id -1, so a repeat SMS for that receipt
            // comes back as DUPLICATE. The UNIQUE original_receipt makes insertOrThrow throw on a
            // clash, which ends the transaction unsuccessful and rolls back the status change and
            // the refund.
            ContentValues r=new ContentValues(); r.put("original_receipt",receipt); r.put("transaction_id",txId); r.put("previous_status",previous); r.put("result",result); r.put("raw_sms",rawSms==null?"":rawSms); r.put("created_at",System.currentTimeMillis());
            db.insertOrThrow("mpesa_reversals",null,r); db.setTransactionSuccessful(); addLog("M-Pesa reversal "+receipt+" result: "+result);
            return new MpesaReversalResult(receipt,result,txId,previous,reverseToken);
        } finally { db.endTransaction(); }
    }

    public List<String> reversedTransactions() {
        ensureAllTables(); List<String> out=new ArrayList<>();
        Cursor c=getReadableDatabase().rawQuery("SELECT mpesa_code,phone,amount,offer_name,status,note FROM worker_transactions WHERE status='REVERSED' OR status='REVERSAL_REVIEW' ORDER BY created_at DESC LIMIT 100",null);
        while(c.moveToNext()) out.add(c.getString(4)+" | Code: "+c.getString(0)+" | Phone: "+c.getString(1)+" | Ksh "+c.getInt(2)+" | "+c.getString(3)+" | "+c.getString(5));
        c.close(); return out;
    }

    public List<String[]> reversedTransactionsDetailed() {
        ensureAllTables();
        List<String[]> out=new ArrayList<>();
        SQLiteDatabase db=getReadableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS mpesa_reversals(id INTEGER PRIMARY KEY AUTOINCREMENT,original_receipt TEXT NOT NULL UNIQUE,transaction_id INTEGER,previous_status TEXT,result TEXT NOT NULL,raw_sms TEXT,created_at INTEGER NOT NULL)");
        // The LEFT JOIN keeps reversed rows that have no reversal record. Those show an empty
        // previous status and are dated by their own created_at. The array holds id, code, phone,
        // amount, offer, status, note, previous status and time.
        Cursor c=db.rawQuery("SELECT wt.id,wt.mpesa_code,wt.phone,wt.amount,wt.offer_name,wt.status,wt.note,COALESCE(mr.previous_status,''),COALESCE(mr.created_at,wt.created_at) FROM worker_transactions wt LEFT JOIN mpesa_reversals mr ON mr.transaction_id=wt.id WHERE wt.status='REVERSED' OR wt.status='REVERSAL_REVIEW' OR wt.status='REVERSAL_REVIEWED' ORDER BY COALESCE(mr.created_at,wt.created_at) DESC LIMIT 100",null);
        while(c.moveToNext()) out.add(new String[]{String.valueOf(c.getLong(0)),c.getString(1),c.getString(2),String.valueOf(c.getInt(3)),c.getString(4),c.getString(5),c.getString(6),c.getString(7),String.valueOf(c.getLong(8))});
        c.close(); return out;
    }

    public boolean markReversalReviewed(long txId, String note) {
        ensureAllTables();
        Cursor c=getReadableDatabase().rawQuery("SELECT note,status FROM worker_transactions WHERE id=? LIMIT 1",new String[]{String.valueOf(txId)});
        if(!c.moveToFirst()){c.close();return false;}
        String old=c.getString(0); String status=c.getString(1); c.close();
        if(!"REVERSAL_REVIEW".equals(status)) return false;
        String clean = old == null ? "" : old.trim();
        // A non-blank note is appended as "old | Review: note". A blank note keeps the old text
        // trimmed.
        String improved = (note == null ? "" : note.trim()).isEmpty() ? clean : clean + " | Review: "+note.trim();
        ContentValues v=new ContentValues(); v.put("status","REVERSAL_REVIEWED"); v.put("note",improved);
        // Repeating the status condition makes the call return false if the row has already left
        // REVERSAL_REVIEW.
        int n=getWritableDatabase().update("worker_transactions",v,"id=? AND status='REVERSAL_REVIEW'",new String[]{String.valueOf(txId)});
        if(n>0) addLog("Reversal review completed for transaction "+txId); return n>0;
    }

    public long orderIdByReceipt(String receipt) {
        ensureAllTables();
        long id = -1;
        if (receipt == null || receipt.trim().isEmpty()) return -1;
        // Matching ignores case, and the newest id wins when a receipt appears more than once.
        Cursor c = getReadableDatabase().rawQuery("SELECT id FROM worker_transactions WHERE UPPER(mpesa_code)=UPPER(?) ORDER BY id DESC LIMIT 1", new String[]{receipt.trim()});
        if (c.moveToFirst()) id = c.getLong(0);
        c.close();
        return id;
    }

    /** Relay counts since startMs: total, relayed, failed, and amount sum. */
    public int[] relayToday(long startMs) {
        ensureAllTables();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*), SUM(CASE WHEN status IN ('RELAYED','RELAYED_OK') THEN 1 ELSE 0 END), SUM(CASE WHEN status IN ('RELAYED_FAIL','RELAY_FAILED') THEN 1 ELSE 0 END), COALESCE(SUM(amount),0) FROM worker_transactions WHERE created_at>=? AND source='RELAY'",
                new String[]{String.valueOf(startMs)});
        int[] out = new int[4];
        // Index 3 is COALESCEd to 0. The first three columns come from COUNT and SUM over only
        // RELAY rows since startMs.
        if (c.moveToFirst()) for (int i = 0; i < 4; i++) out[i] = c.getInt(i);
        c.close();
        return out;
    }

    /** ids and receipts of orders still in RELAYED status since startMs. */
    public java.util.List<String[]> relayedOrders(long startMs) {
        ensureAllTables();
        java.util.List<String[]> out = new java.util.ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, mpesa_code FROM worker_transactions WHERE status='RELAYED' AND created_at>=? ORDER BY id DESC LIMIT 150",
                new String[]{String.valueOf(startMs)});
        while (c.moveToNext()) out.add(new String[]{String.valueOf(c.getLong(0)), c.getString(1)});
        c.close();
        return out;
    }

    /** True if this M-Pesa receipt already exists in worker_transactions or payments. */
    public boolean receiptExists(String receipt) {
        ensureAllTables();
        if (receipt == null || receipt.trim().length() == 0) return false;
        int c = 0;
        // A single query adds the counts from both tables. The receipt is compared exactly,
        // without trimming or case folding.
        Cursor cr = getReadableDatabase().rawQuery(
                "SELECT (SELECT COUNT(*) FROM worker_transactions WHERE mpesa_code=?) + " +
                "(SELECT COUNT(*) FROM payments WHERE receipt=?)",
                new String[]{receipt, receipt});
        if (cr.moveToFirst()) c = cr.getInt(0);
        cr.close();
        return c > 0;
    }

    /** Records a worker transaction with the given status. */
    public long saveWorkerTransaction(String source, String receipt, String phone, int amount,
                                       Offer offer, String status, String note) {
        ensureAllTables();
        ContentValues v = new ContentValues();
        v.put("source", source == null ? "" : source);
        v.put("mpesa_code", receipt == null ? "" : receipt);
        v.put("phone", phone == null ? "" : phone);
        v.put("amount", amount);
        v.put("offer_name", offer == null ? "" : offer.name);
        v.put("offer_code", offer == null ? "" : offer.code);
        v.put("status", status == null ? "" : status);
        v.put("note", note == null ? "" : note);
        v.put("created_at", System.currentTimeMillis());
        long id = getWritableDatabase().insert("worker_transactions", null, v);
        addLog("Worker transaction " + status);
        return id;
    }

    /**
     * Queues a paid order as READY_FOR_USSD in one transaction, spending a token unless a plan
     * is active or the receipt is a test order.
     *
     * Returns the new worker_transactions id, -1 if the input is incomplete or the receipt
     * is already queued, or -2 if no tokens are left.
     */
    public long enqueuePaidOrder(String source, MpesaPayment pay, String senderPhone, Offer off, String note) {
        if (pay == null || off == null || pay.receipt == null || pay.receipt.trim().isEmpty()) return -1L;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Duplicate check inside the same write transaction.
            Cursor done = db.rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE mpesa_code=?",
                    new String[]{pay.receipt});
            boolean already = done.moveToFirst() && done.getInt(0) > 0;
            done.close();
            if (already) return -1L;
            // A test receipt skips the token like an active plan does. The plan is read through db
            // so that the read happens inside this write transaction.
            boolean planOk = planUntilFrom(db) > System.currentTimeMillis() || TestOrders.isTest(pay.receipt);
            int beforeBal = 0;
            Cursor bal = db.rawQuery("SELECT balance FROM token_wallet WHERE id=1", null);
            if (bal.moveToFirst()) beforeBal = bal.getInt(0);
            bal.close();
            // Returning here ends the transaction without marking it successful, so nothing is
            // written.
            if (!planOk && beforeBal <= 0) return -2L;
            ContentValues v = new ContentValues();
            v.put("source", source); v.put("mpesa_code", pay.receipt);
            v.put("phone", senderPhone == null ? "" : senderPhone);
            v.put("amount", pay.amount);
            v.put("offer_name", off.name); v.put("offer_code", off.code);
            v.put("status", "READY_FOR_USSD");
            v.put("note", note == null ? "" : note);
            // A positive payment time becomes created_at, so the stuck-job cutoff and the
            // dashboard windows count from when the payment was made.
            v.put("created_at", pay.time > 0 ? pay.time : System.currentTimeMillis());
            long newId = db.insertOrThrow("worker_transactions", null, v);
            // The token is spent in the same transaction as the insert, so if insertOrThrow
            // throws, the balance is left unchanged.
            if (!planOk) {
                ContentValues u = new ContentValues();
                u.put("balance", beforeBal - 1);
                db.update("token_wallet", u, "id=1", null);
            }
            db.setTransactionSuccessful();
            return newId;
        } finally { db.endTransaction(); }
    }

    /** Counts USSD_RUNNING rows older than the given age (at least one minute). */
    public int countStuckUssdJobs(long olderThanMs) {
        ensureAllTables();
        // The age is never less than one minute. An input of 30_000 still uses now minus 60_000.
        // The age is measured from created_at.
        long cutoff = System.currentTimeMillis() - Math.max(olderThanMs, 60_000L);
        int n = 0;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM worker_transactions WHERE status='USSD_RUNNING' AND created_at<?",
                new String[]{String.valueOf(cutoff)});
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    public boolean hasActiveUssdJob() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE status='USSD_RUNNING'", null);
        boolean active = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return active;
    }

    public int dashboardCountSince(String metric, long sinceMs) {
        ensureAllTables();
        // A null metric means RECEIVED, and an unrecognised metric also adds no status filter, so
        // every row since sinceMs is counted.
        String m = metric == null ? "RECEIVED" : metric.trim().toUpperCase(Locale.US);
        String where = "RECEIVED".equals(m) ? "" :
                "DELIVERED".equals(m) ? " AND status='DELIVERED'" :
                "WAITING".equals(m) ? " AND (status='READY_FOR_USSD' OR status='USSD_RUNNING' OR status='LIMIT_TOMORROW')" :
                "ISSUES".equals(m) ? " AND (status='FAILED' OR status='UNMATCHED' OR status='INSUFFICIENT_TOKEN' OR status='WORKER_PAUSED' OR status='REVERSAL_REVIEW' OR status='LIMIT_REFUND' OR status='CHECK_DELIVERY')" : "";
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE created_at>=?"+where, new String[]{String.valueOf(sinceMs)});
        int n=0; if(c.moveToFirst()) n=c.getInt(0); c.close(); return n;
    }

    public String[] activeDashboardTransaction() {
        ensureAllTables();
        // A running job is shown ahead of queued ones, otherwise the oldest queued job. The result
        // is null when there is neither.
        Cursor c=getReadableDatabase().rawQuery("SELECT phone,amount,offer_name,status,note,created_at FROM worker_transactions WHERE status='USSD_RUNNING' OR status='READY_FOR_USSD' ORDER BY CASE WHEN status='USSD_RUNNING' THEN 0 ELSE 1 END,created_at ASC LIMIT 1",null);
        String[] r=null; if(c.moveToFirst()) r=new String[]{c.getString(0),String.valueOf(c.getInt(1)),c.getString(2),c.getString(3),c.getString(4),String.valueOf(c.getLong(5))}; c.close(); return r;
    }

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
    public List<String[]> orderChipGroups(String sourceFilter, String dateFilter) {
        ensureAllTables();
        List<String[]> out = new ArrayList<>();
        String src = sourceFilter == null ? "ALL" : sourceFilter.trim().toUpperCase();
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
                List<String> tokenClauses = new ArrayList<>();
                List<String> tokenArgs = new ArrayList<>();
                // Every whitespace-separated token must match (the clauses are joined with AND),
                // but each token may match in any of the seven places.
                for (String tok : q.split("\\s+")) {
                    if (tok.trim().isEmpty()) continue;
                    String tokenLike = "%" + tok.trim() + "%";
                    // Build a WHERE clause fragment using LIKE patterns
                    StringBuilder wc = new StringBuilder();
                    wc.append("(phone LIKE ? OR mpesa_code LIKE ? OR offer_name LIKE ? OR source LIKE ? OR note LIKE ? OR substr(phone,-9) IN (SELECT substr(phone,-9) FROM customers WHERE name LIKE ?) OR mpesa_code IN (SELECT receipt FROM order_sms WHERE sms LIKE ?))");
                    // There are seven arguments per token, one for each placeholder in the
                    // fragment above and in the same order.
                    for (int i = 0; i < 7; i++) tokenArgs.add(tokenLike);
                    tokenClauses.add(wc.toString());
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
                String baseClause = tokenClauses.isEmpty() ? "0" : "(" + TextUtils.join(" AND ", tokenClauses) + ")";
                // Customer phone matches are ORed with the token clause, so a phone from
                // matchingCustomerPhones9 widens the result even when no token matches. They are
                // written into the SQL as quoted literals, but only strings of exactly nine digits
                // reach this list.
                cond.add(matchedPhones.length() == 0 ? baseClause : "(" + baseClause + " OR substr(phone,-9) IN (" + matchedPhones + "))");
                args.addAll(tokenArgs);
            }
        }

        String where = cond.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", cond);
        // If order_limit holds several rows for one transaction, the scalar subquery yields just
        // one outcome. NULLIF turns a zero done_at into NULL, so COALESCE falls through to the
        // latest 'result' USSD step and then to 0.
        String sql = "SELECT id,mpesa_code,phone,amount,offer_name,status,note,created_at,source," +
                "(SELECT outcome FROM order_limit WHERE tx_id=worker_transactions.id)," +
                "COALESCE(NULLIF(done_at,0)," +
                "(SELECT MAX(at) FROM ussd_steps WHERE tx_id=worker_transactions.id AND kind='result'),0) FROM worker_transactions" + where +
                " ORDER BY created_at DESC LIMIT 250";
        Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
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
            String offerName = c.getString(2);
            out.add(c.getString(3) + " | " + phone + " | Ksh " + amount + " | " + offerName + " | " + c.getString(4));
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
            String p = MpesaParser.normalizePhone(phone);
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
        c.put("done_at", 0);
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
        c.put("done_at", 0);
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
        ContentValues values = new ContentValues();
        values.put("customer_name", name);
        values.put("phone", phone);
        values.put("offer_name", offerName);
        values.put("renewal_time", time);
        values.put("repeat_cycle", repeat);
        values.put("active", 1);
        values.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("auto_renewals", null, values);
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

    // set once the customer-stats indexes exist, so later calls skip the check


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
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT substr(phone,-9) AS p9, MAX(last_purchase_at) AS at FROM customers "
                        + "WHERE last_purchase_at>=? "
                        + "GROUP BY p9 ORDER BY at LIMIT " + Math.max(1, limit),
                new String[]{String.valueOf(after)})) {
            while (c.moveToNext())
                rows.add(new String[]{c.getString(0), String.valueOf(c.getLong(1))});
        }
        return rows;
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
        java.util.Map<String, StringBuilder> series = new java.util.HashMap<>();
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
                StringBuilder b = series.get(c.getString(0));
                if (b == null) { b = new StringBuilder(); series.put(c.getString(0), b); }
                if (b.length() > 0) b.append(',');
                // Each bucket appends "key:count:revenue", e.g. 3 orders totalling 450 give
                // "<key>:3:450".
                b.append(c.getString(1)).append(':').append(c.getLong(2))
                        .append(':').append(c.getLong(3));
            }
        }
        for (java.util.Map.Entry<String, StringBuilder> e : series.entrySet()) {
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
            String key = CustomerStats.key(k);
            // Only stored phones equal to "0" followed by the key are found.
            if (!key.isEmpty()) phones.add("0" + key);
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
    public java.util.Map<String, String> payersOf(java.util.Collection<String> receipts) {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        java.util.List<String> codes = new java.util.ArrayList<>();
        for (String receipt : receipts) {
            if (receipt == null) continue;
            // trim: a receipt padded with spaces should still match
            String t = receipt.trim();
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
    public String payerOf(String receipt) {
        String sms = orderSms(receipt);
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
    public boolean isOwnCustomer(long excludeId, String phone, String receipt) {
        try {
            ensureCustomerStatsIndexes();
            java.util.List<String> keys = new java.util.ArrayList<>();
            String recipient = CustomerStats.key(phone);
            if (!recipient.isEmpty()) keys.add(recipient);
            String payer = CustomerStats.key(payerOf(receipt));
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
                if (ShopCustomers.ownReceipt(appCtx, receipt)
                        || ShopCustomers.known(appCtx, phone)) return true;
                String payerPhone = payerOf(receipt);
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


  /** Amounts sitting UNMATCHED, grouped, most frequent first: rows{amount,count,totalKes}. */
  public java.util.List<int[]> unmatchedAmountSummary(int limit){
    ensureAllTables(); java.util.List<int[]> r=new java.util.ArrayList<>();
    // limit is clamped to at least 1 before being spliced into the SQL. Equal counts are ordered
    // by the smaller amount first.
    android.database.Cursor c=getReadableDatabase().rawQuery(
      "SELECT amount, COUNT(*) AS n, SUM(amount) FROM worker_transactions WHERE status='UNMATCHED' GROUP BY amount ORDER BY n DESC, amount ASC LIMIT "+Math.max(1,limit),null);
    while(c.moveToNext())r.add(new int[]{c.getInt(0),c.getInt(1),c.getInt(2)});
    c.close();return r;
  }
  /** Total KES sitting in unmatched payments. */
  public int unmatchedTotal(){
    ensureAllTables();
    // COALESCE gives 0 when nothing is unmatched.
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount),0) FROM worker_transactions WHERE status='UNMATCHED'",null);
    int v=c.moveToFirst()?c.getInt(0):0;c.close();return v;
  }
  /** Unmatched payments newest-first: rows{id,code,phone,amount,note,createdAt}. */
  public java.util.List<String[]> unmatchedDetailed(){
    ensureAllTables(); java.util.List<String[]> r=new java.util.ArrayList<>();
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT id,mpesa_code,phone,amount,note,created_at FROM worker_transactions WHERE status='UNMATCHED' ORDER BY created_at DESC LIMIT 100",null);
    while(c.moveToNext())r.add(new String[]{String.valueOf(c.getLong(0)),c.getString(1)==null?"":c.getString(1),c.getString(2)==null?"":c.getString(2),String.valueOf(c.getInt(3)),c.getString(4)==null?"":c.getString(4),String.valueOf(c.getLong(5))});
    c.close();return r;
  }
  /** Failed/stuck orders newest-first, with timestamps. */
  public java.util.List<String[]> failedDetailedWithTime(){
    ensureAllTables(); java.util.List<String[]> r=new java.util.ArrayList<>();
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT id,mpesa_code,phone,amount,offer_name,offer_code,status,note,created_at FROM worker_transactions WHERE status='FAILED' OR status='INSUFFICIENT_TOKEN' OR status='WORKER_PAUSED' ORDER BY created_at DESC LIMIT 100",null);
    while(c.moveToNext())r.add(new String[]{String.valueOf(c.getLong(0)),c.getString(1)==null?"":c.getString(1),c.getString(2)==null?"":c.getString(2),String.valueOf(c.getInt(3)),c.getString(4)==null?"":c.getString(4),c.getString(5)==null?"":c.getString(5),c.getString(6)==null?"":c.getString(6),c.getString(7)==null?"":c.getString(7),String.valueOf(c.getLong(8))});
    c.close();return r;
  }
  /** How many orders were handed to USSD since a given time. */
  public int ordersSentSince(long since){
    ensureAllTables();
    // Counts only statuses from READY_FOR_USSD onward. UNMATCHED, INSUFFICIENT_TOKEN and
    // WORKER_PAUSED are not included.
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE created_at>=? AND status IN ('READY_FOR_USSD','USSD_RUNNING','DELIVERED','FAILED','REVERSAL_REVIEW','REVERSAL_REVIEWED')",new String[]{String.valueOf(since)});
    int n=c.moveToFirst()?c.getInt(0):0;c.close();return n;
  }

  // --- Coupon redemption ---
  private void ensureCouponTable(){
    getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS coupon_redemptions(serial INTEGER PRIMARY KEY, tokens INTEGER, code TEXT, redeemed_at INTEGER)");
  }
  /**
   * Redeem a coupon once: the serial is stored locally and tokens are credited only the
   * first time this coupon is used.
   */
  public boolean redeemCoupon(int serial,int tokens,String code){
    ensureAllTables();
    ensureCouponTable();
    android.database.sqlite.SQLiteDatabase db=getWritableDatabase();
    // Check, insert and wallet credit share one transaction, so a repeated serial never credits
    // tokens twice. The early return below skips setTransactionSuccessful, and endTransaction then
    // rolls back.
    db.beginTransaction();
    try {
      android.database.Cursor c=db.rawQuery("SELECT COUNT(*) FROM coupon_redemptions WHERE serial=?",new String[]{String.valueOf(serial)});
      boolean used=c.moveToFirst()&&c.getInt(0)>0;c.close();
      if(used)return false;
      android.content.ContentValues rv=new android.content.ContentValues();
      rv.put("serial",serial);rv.put("tokens",tokens);rv.put("code",code);rv.put("redeemed_at",System.currentTimeMillis());
      // serial is the primary key, so a concurrent duplicate throws here and the whole
      // transaction, wallet credit included, is rolled back.
      db.insertOrThrow("coupon_redemptions",null,rv);
      // Credit the token wallet, creating its row if missing.
      android.database.Cursor wc=db.rawQuery("SELECT balance FROM token_wallet WHERE id=1",null);
      boolean hasWallet=wc.moveToFirst();int cur=hasWallet?wc.getInt(0):0;wc.close();
      android.content.ContentValues wv=new android.content.ContentValues();wv.put("balance",cur+tokens);
      // The wallet is the single row with id=1. When it is absent, it is created holding just this
      // coupon's tokens.
      if(hasWallet)db.update("token_wallet",wv,"id=1",null);else{wv.put("id",1);db.insert("token_wallet",null,wv);}
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    // Logged only after a committed credit; a rejected or failed redemption never reaches this
    // line.
    addLog("Coupon redeemed: "+tokens+" tokens (serial "+serial+")");
    return true;
  }
  /** Recent coupons: rows{tokens,code,redeemedAt}. */
  public java.util.List<String[]> recentCoupons(int limit){
    // Creates only the coupon table. An empty table yields an empty list.
    ensureCouponTable(); java.util.List<String[]> r=new java.util.ArrayList<>();
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT tokens, code, redeemed_at FROM coupon_redemptions ORDER BY redeemed_at DESC LIMIT "+Math.max(1,limit),null);
    while(c.moveToNext()){r.add(new String[]{String.valueOf(c.getInt(0)),c.getString(1)==null?"":c.getString(1),String.valueOf(c.getLong(2))});}
    c.close();
    return r;
  }

  private void ensureTokenPurchaseTable(){
    getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS token_purchases(id INTEGER PRIMARY KEY, tokens INTEGER, kes INTEGER, status TEXT, note TEXT, updated_at INTEGER)");
    // Adds the reported column once; the ALTER fails harmlessly if it already exists.
    if(!tokenPurchaseReportCol){
      try{getWritableDatabase().execSQL("ALTER TABLE token_purchases ADD COLUMN reported INTEGER NOT NULL DEFAULT 0");}catch(Exception ignored){}
      // The flag is set even when the ALTER throws, so the column is attempted once per process,
      // shared by all helper instances.
      tokenPurchaseReportCol=true;
    }
  }
  /** Terminal token orders (CREDITED/EXPIRED only) not yet reported, oldest first. */
  public java.util.List<String[]> tokenPurchasesToReport(int limit){
    java.util.List<String[]> r=new java.util.ArrayList<>();
    try{
      ensureTokenPurchaseTable();
      try(android.database.Cursor c=getReadableDatabase().rawQuery("SELECT id,tokens,kes,status,note FROM token_purchases WHERE status IN ('CREDITED','EXPIRED') AND COALESCE(reported,0)=0 ORDER BY id ASC LIMIT "+Math.max(1,limit),null)){
        while(c.moveToNext())r.add(new String[]{String.valueOf(c.getLong(0)),String.valueOf(c.getInt(1)),String.valueOf(c.getInt(2)),c.getString(3)==null?"":c.getString(3),c.getString(4)==null?"":c.getString(4)});
      }
    }catch(Exception ignored){}
    // Any database error is swallowed, so an empty list can mean either nothing to report or a
    // failed query.
    return r;
  }
  public void markTokenPurchasesReported(java.util.List<String[]> ids){
    if(ids==null||ids.isEmpty())return;
    // Each id comes from column 0 of a tokenPurchasesToReport row. Updates run one by one without
    // a transaction; the first row whose id fails to parse ends the loop, and rows before it stay
    // marked.
    try{ensureTokenPurchaseTable();android.database.sqlite.SQLiteDatabase db=getWritableDatabase();for(String[]r:ids)db.execSQL("UPDATE token_purchases SET reported=1 WHERE id=?",new Object[]{Long.parseLong(r[0])});}catch(Exception ignored){}
  }

  // --- Token purchase history ---
  public void saveTokenPurchase(long id,int tokens,int kes,String status,String note){
    ensureTokenPurchaseTable();
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("id",id);v.put("tokens",tokens);v.put("kes",kes);v.put("status",status);v.put("note",note==null?"":note);v.put("updated_at",System.currentTimeMillis());
    // REPLACE rewrites the whole row, so reported falls back to its default 0 and a re-saved
    // purchase becomes reportable again.
    getWritableDatabase().insertWithOnConflict("token_purchases",null,v,android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
  }
  /** Token purchases newest-first: rows{tokens,kes,status,note,id}. */
  public java.util.List<String[]> tokenPurchases(int limit){
    ensureTokenPurchaseTable(); java.util.List<String[]> r=new java.util.ArrayList<>();
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT tokens,kes,status,note,id FROM token_purchases ORDER BY id DESC LIMIT "+Math.max(1,limit),null);
    while(c.moveToNext()){r.add(new String[]{String.valueOf(c.getInt(0)),String.valueOf(c.getInt(1)),c.getString(2)==null?"":c.getString(2),c.getString(3)==null?"":c.getString(3),String.valueOf(c.getLong(4))});}
    c.close();return r;
  }

  // --- Dashboard / reporting queries (read-only, from the local ledger) ---
  /** Returns [ordersCompleted, revenueKes, ordersFailed, ordersTotal] for an epoch-ms range. */
  public int[] salesSummary(long fromMs,long toMs){
    ensureAllTables();
    int completed=0,revenue=0,failed=0,total=0;
    // Test and manual test rows are excluded so the figures reflect real payments only.
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT SUM(CASE WHEN status='DELIVERED' THEN 1 ELSE 0 END),COALESCE(SUM(CASE WHEN status='DELIVERED' THEN amount ELSE 0 END),0),SUM(CASE WHEN status IN ('FAILED','INSUFFICIENT_TOKEN') THEN 1 ELSE 0 END),SUM(CASE WHEN status NOT IN ('UNMATCHED') THEN 1 ELSE 0 END) FROM worker_transactions WHERE created_at>=? AND created_at<? AND mpesa_code NOT LIKE 'TEST%' AND COALESCE(source,'') NOT IN ('TEST','MANUAL_TEST','MANUAL_SMS_TEST')",new String[]{String.valueOf(fromMs),String.valueOf(toMs)});
    // SUM over zero rows yields NULL, which is why each column is null-checked to fall back to 0.
    if(c.moveToFirst()){completed=c.isNull(0)?0:c.getInt(0);revenue=c.isNull(1)?0:c.getInt(1);failed=c.isNull(2)?0:c.getInt(2);total=c.isNull(3)?0:c.getInt(3);}
    c.close();return new int[]{completed,revenue,failed,total};
  }
  /** Revenue bucketed into equal windows. Returns sums index 0.. (oldest..newest). */
  public int[] salesBuckets(long fromMs,long bucketMs,int n){
    ensureAllTables();
    // n must not be negative, or the array allocation throws.
    int[] sums=new int[n];
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT created_at, amount FROM worker_transactions WHERE status='DELIVERED' AND created_at>=? AND created_at<? AND mpesa_code NOT LIKE 'TEST%' AND COALESCE(source,'') NOT IN ('TEST','MANUAL_TEST','MANUAL_SMS_TEST')",new String[]{String.valueOf(fromMs),String.valueOf(fromMs+bucketMs*n)});
    // Example: fromMs=0, bucketMs=3,600,000, a row at 5,400,000 falls in index 1. The bounds check
    // keeps any stray index out of the array.
    while(c.moveToNext()){long t=c.getLong(0);int idx=(int)((t-fromMs)/bucketMs);if(idx>=0&&idx<n)sums[idx]+=c.getInt(1);}
    c.close();return sums;
  }
  /** Delivered orders per hour-of-day (0..23) in a range, test rows excluded. */
  public int[] ordersByHour(long fromMs,long toMs){
    ensureAllTables();
    int[] hours=new int[24];
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT created_at FROM worker_transactions WHERE status='DELIVERED' AND created_at>=? AND created_at<? AND mpesa_code NOT LIKE 'TEST%'",new String[]{String.valueOf(fromMs),String.valueOf(toMs)});
    // Hours follow the device's default time zone.
    Calendar cal=Calendar.getInstance();
    while(c.moveToNext()){cal.setTimeInMillis(c.getLong(0));hours[cal.get(Calendar.HOUR_OF_DAY)]++;}
    c.close();return hours;
  }
  /** Customers who bought the same offer 3+ times in the last 30 days, most frequent first. */
  public java.util.List<String[]> regularCustomers(int limit){
    ensureAllTables(); java.util.List<String[]> r=new java.util.ArrayList<>();
    // 30L forces long arithmetic: 30*24*60*60*1000 = 2,592,000,000, which overflows int. Only a
    // lower bound applies, so every row from then on counts.
    long since=System.currentTimeMillis()-30L*24*60*60*1000; // last 30 days
    // ORDER BY 4, 6 sorts by purchase count, then by the latest purchase time.
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT phone, offer_code, MAX(offer_name), COUNT(*), MIN(created_at), MAX(created_at) FROM worker_transactions WHERE status='DELIVERED' AND created_at>=? AND mpesa_code NOT LIKE 'TEST%' AND COALESCE(phone,'')<>'' AND COALESCE(offer_code,'')<>'' GROUP BY phone, offer_code HAVING COUNT(*)>=3 ORDER BY 4 DESC, 6 DESC LIMIT "+Math.max(1,limit),new String[]{String.valueOf(since)});
    while(c.moveToNext())r.add(new String[]{c.getString(0),c.getString(1),c.getString(2),String.valueOf(c.getInt(3)),String.valueOf(c.getLong(4)),String.valueOf(c.getLong(5))});
    c.close();return r;
  }
  /** Top delivered offers in range: rows of [name, count, revenue], by revenue desc. */
  public java.util.List<String[]> topOffers(long fromMs,long toMs,int limit){
    ensureAllTables(); java.util.List<String[]> r=new java.util.ArrayList<>();
    // ORDER BY 3 ranks offers by revenue.
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT offer_name, COUNT(*), COALESCE(SUM(amount),0) FROM worker_transactions WHERE status='DELIVERED' AND created_at>=? AND created_at<? AND mpesa_code NOT LIKE 'TEST%' AND COALESCE(offer_name,'')<>'' GROUP BY offer_name ORDER BY 3 DESC LIMIT "+Math.max(1,limit),new String[]{String.valueOf(fromMs),String.valueOf(toMs)});
    while(c.moveToNext())r.add(new String[]{c.getString(0),String.valueOf(c.getInt(1)),String.valueOf(c.getInt(2))});
    c.close();return r;
  }
  /** Distinct customers who received data in range. */
  public int customersServed(long fromMs,long toMs){
    ensureAllTables();
    android.database.Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(DISTINCT phone) FROM worker_transactions WHERE status='DELIVERED' AND created_at>=? AND created_at<? AND COALESCE(phone,'')<>'' AND mpesa_code NOT LIKE 'TEST%'",new String[]{String.valueOf(fromMs),String.valueOf(toMs)});
    int n=c.moveToFirst()?c.getInt(0):0;c.close();return n;
  }

  // --- Offer USSD mappings ---
  /** Store an offer bundle's USSD steps and whether the mapping was verified. */
  public void setOfferMapped(String code,String steps){setOfferMapped(code,steps,true);}
  public void setOfferMapped(String code,String steps,boolean verified){
    if(code==null||code.isEmpty())return;
    ensureAllTables();
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("code",code);v.put("verified",verified?1:0);v.put("steps",steps==null?"":steps);
    v.put("learned_at",System.currentTimeMillis());
    // REPLACE overwrites any earlier mapping for this code, including its learned_at. A failed
    // write is ignored, yet the log line below is still written.
    try{getWritableDatabase().insertWithOnConflict("offer_mapping",null,v,
        android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);}catch(Exception ignored){}
    addLog((verified?"Mapping verified: ":"Mapping check stopped before Accept: ")+code);
  }
  /** True only when this bundle's saved mapping is marked verified. */
  public boolean isOfferMapped(String code){
    if(code==null||code.isEmpty())return false;
    ensureAllTables();
    try(android.database.Cursor c=getReadableDatabase().rawQuery(
        "SELECT verified FROM offer_mapping WHERE code=?",new String[]{code})){
      // A missing row or a read error both count as not mapped.
      return c.moveToFirst()&&c.getInt(0)==1;
    }catch(Exception e){return false;}
  }
  /** Stored USSD steps for a bundle, or "" if none. */
  public String offerMappingSteps(String code){
    if(code==null||code.isEmpty())return "";
    ensureAllTables();
    try(android.database.Cursor c=getReadableDatabase().rawQuery(
        "SELECT steps FROM offer_mapping WHERE code=?",new String[]{code})){
      return(c.moveToFirst()&&c.getString(0)!=null)?c.getString(0):"";
    }catch(Exception e){return "";}
  }
  /** When a bundle was last mapped (epoch ms), or 0 if never. */
  public long offerMappedAt(String code){
    if(code==null||code.isEmpty())return 0L;
    ensureAllTables();
    try(android.database.Cursor c=getReadableDatabase().rawQuery(
        "SELECT learned_at FROM offer_mapping WHERE code=?",new String[]{code})){
      return c.moveToFirst()?c.getLong(0):0L;
    }catch(Exception e){return 0L;}
  }
  /** Drop a bundle's saved USSD steps entirely. */
  public void clearOfferMapping(String code){
    if(code==null||code.isEmpty())return;
    ensureAllTables();
    try{getWritableDatabase().delete("offer_mapping","code=?",new String[]{code});}catch(Exception ignored){}
  }

  // ====================================================================
  // CUSTOMER PERKS
  // ====================================================================

  private android.database.sqlite.SQLiteDatabase perksDb(){
    android.database.sqlite.SQLiteDatabase db=getWritableDatabase();
    // The flag is set only after every statement succeeds, so a failure makes the next call retry
    // creation. After success, the tables are created once per process.
    if(!perksReady){
      // Perk tables are created lazily on first use.
      db.execSQL("CREATE TABLE IF NOT EXISTS customer_perks(phone TEXT PRIMARY KEY, credit INTEGER NOT NULL DEFAULT 0, loyalty_count INTEGER NOT NULL DEFAULT 0, loyalty_rewards INTEGER NOT NULL DEFAULT 0, reminders_off INTEGER NOT NULL DEFAULT 0, reminded_day TEXT, updated_at INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS reply_choice(phone TEXT PRIMARY KEY, kind TEXT, tx_id INTEGER, total INTEGER, options TEXT, created_at INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS order_perk(tx_id INTEGER PRIMARY KEY, kind TEXT, at INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS perk_events(id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, kind TEXT, at INTEGER)");
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_perk_events ON perk_events(kind, at)");
      perksReady=true;
    }
    return db;
  }
  private static String perkPhone(String p){
    // A phone that localPhone cannot normalise becomes "", which callers treat as "no customer".
    String l=PerksRules.localPhone(p);return l==null?"":l;
  }
  private void setPerk(String phone,String column,Object value){
    String ph=perkPhone(phone);if(ph.isEmpty())return;
    try{
      android.database.sqlite.SQLiteDatabase db=perksDb();
      // Ensures the row exists so the following UPDATE always has a row to change. An existing row
      // is left untouched.
      db.execSQL("INSERT OR IGNORE INTO customer_perks(phone, updated_at) VALUES(?,?)",new Object[]{ph,System.currentTimeMillis()});
      // column is spliced into the SQL text, so it must be one of the customer_perks column names.
      // Any failure is silently ignored.
      db.execSQL("UPDATE customer_perks SET "+column+"=?, updated_at=? WHERE phone=?",new Object[]{value,System.currentTimeMillis(),ph});
    }catch(Exception ignored){}
  }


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
