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

}
