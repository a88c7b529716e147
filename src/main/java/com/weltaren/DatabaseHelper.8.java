package com.weltaren;

import android.database.sqlite.SQLiteOpenHelper;
import java.util.Calendar;

public class DatabaseHelper extends SQLiteOpenHelper {
  private static volatile boolean tokenPurchaseReportCol=false;
  private static volatile boolean perksReady=false;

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
  public void setOfferMapped(String code,String steps,boolean ver){
    if(code==null||code.isEmpty())return;
    ensureAllTables();
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("code",code);v.put("verified",ver?1:0);v.put("steps",steps==null?"":steps);
    v.put("learned_at",System.currentTimeMillis());
    // REPLACE overwrites any earlier mapping for this code, including its learned_at. A failed
    // write is ignored, yet the log line below is still written.
    try{getWritableDatabase().insertWithOnConflict("offer_mapping",null,v,
        android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);}catch(Exception ignored){}
    addLog((ver?"Mapping verified: ":"Mapping check stopped before Accept: ")+code);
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

}
