package com.weltaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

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

    public int countStatus(String sms) {
        ensureAllTables();
        int c=0;
        // The same status is counted in both tables and the two counts are added.
        Cursor cr=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM worker_transactions WHERE status=?", new String[]{sms});
        if(cr.moveToFirst()) c=cr.getInt(0);
        cr.close();
        Cursor cp=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM payments WHERE status=?", new String[]{sms});
        if(cp.moveToFirst()) c+=cp.getInt(0);
        cp.close(); return c;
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
}
