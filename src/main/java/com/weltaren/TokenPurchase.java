/*
 * Runs a single airtime-transfer purchase of tokens or of a timed plan, and keeps its progress in
 * one private preferences file under the keys state, id, started, tokens, kes, plan_days,
 * plan_name and note. start or startPlan records a WAITING purchase and dials the USSD code.
 * Replies then reach handleText either directly from USSD or through handleSms and scanInbox from
 * the SMS inbox. Each reply is judged against failure and success keywords, the expected amount
 * and the seller's number. finish writes the final state, mirrors it in the database and asks the
 * dashboard to refresh. A waiting purchase expires 15 minutes after it started.
 */
package com.weltaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sends the Sambaza USSD and watches Safaricom confirmations. */
public final class TokenPurchase {
    private static final String PREFS_NAME = "token_purchase";
    /**
     * 15 × 60 × 1000 = 900000 ms, measured from the "started" timestamp.
     */
    private static final long WINDOW_MS = 15 * 60 * 1000L;
    public static final String WAITING = "WAITING";
    public static final String CREDITED = "CREDITED";
    public static final String FAILED = "FAILED";
    public static final String EXPIRED = "EXPIRED";

    private TokenPurchase() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Polling this also drives expiry: a purchase started at time t and checked at t + 900001 ms
     * is finished as EXPIRED here, and false is returned.
     */
    public static boolean isWaiting(Context context) {
        SharedPreferences p = prefs(context);
        if (!WAITING.equals(p.getString("state", ""))) return false;
        if (System.currentTimeMillis() - p.getLong("started", 0) > WINDOW_MS) {
            finish(context, EXPIRED, "Safaricom did not confirm within 15 minutes");
            return false;
        }
        return true;
    }

    public static String state(Context context) { return prefs(context).getString("state", ""); }

    public static int tokens(Context context) { return prefs(context).getInt("tokens", 0); }

    public static int kes(Context context) { return prefs(context).getInt("kes", 0); }

    public static long started(Context context) { return prefs(context).getLong("started", 0); }

    public static String note(Context context) { return prefs(context).getString("note", ""); }

    /** The *140* Sambaza code sending the given KES amount to the seller's number. */
    public static String ussdFor(int kesAmount) {
        // For a kesAmount of 50 this yields *140*50*, then the seller number with surrounding
        // spaces trimmed, then #.
        return "*140*" + kesAmount + "*" + TokenSales.SELLER_PHONE.trim() + "#";
    }

    /**
     * Refuses to start while another purchase is still waiting. The id doubles as the start time.
     * plan_days is reset to 0 so that handleText credits tokens, not a plan. If the dialer cannot
     * be launched, the purchase is finished as FAILED at once and false is returned.
     */
    public static synchronized boolean start(Context context, int tokenAmount, int kesAmount) {
        if (isWaiting(context)) return false;
        long id = System.currentTimeMillis();
        // commit writes synchronously, so the WAITING state is on disk before the USSD call can
        // produce a reply.
        prefs(context).edit()
            .putString("state", WAITING).putLong("id", id).putLong("started", id)
            .putInt("tokens", tokenAmount).putInt("kes", kesAmount).putInt("plan_days", 0).putString("plan_name", "").putString("note", "")
            .commit();
        DatabaseHelper db = new DatabaseHelper(context);
        db.saveTokenPurchase(id, tokenAmount, kesAmount, WAITING, "Sambaza started");
        db.addLog("Token purchase started: " + tokenAmount + " tokens for KES " + kesAmount);
        boolean launched = UssdDialer.call(context, ussdFor(kesAmount));
        if (!launched) finish(context, FAILED, "The phone could not start the Sambaza call");
        return launched;
    }

    public static int planDays(Context context) { return prefs(context).getInt("plan_days", 0); }

    /**
     * Same flow as start, but tokens is 0 and a positive plan_days makes handleText activate a
     * plan. A null name is stored as "Unlimited plan".
     */
    public static synchronized boolean startPlan(Context context, int days, String name, int kesAmount) {
        if (isWaiting(context)) return false;
        long id = System.currentTimeMillis();
        prefs(context).edit()
            .putString("state", WAITING).putLong("id", id).putLong("started", id)
            .putInt("tokens", 0).putInt("kes", kesAmount).putInt("plan_days", days)
            .putString("plan_name", name != null ? name : "Unlimited plan").putString("note", "")
            .commit();
        DatabaseHelper db = new DatabaseHelper(context);
        db.saveTokenPurchase(id, 0, kesAmount, WAITING, "Sambaza started for " + (name != null ? name : "plan"));
        db.addLog("Plan purchase started: " + name + " for KES " + kesAmount);
        boolean launched = UssdDialer.call(context, ussdFor(kesAmount));
        if (!launched) finish(context, FAILED, "The phone could not start the Sambaza call");
        return launched;
    }

    public static void cancel(Context context) {
        // Acts only on the stored WAITING state, without the expiry check that isWaiting applies.
        if (WAITING.equals(state(context))) finish(context, FAILED, "Cancelled");
    }

    /**
     * A message that matches neither the failure rule nor every success condition leaves the
     * purchase WAITING. Being synchronized, it cannot interleave with start or startPlan.
     */
    public static synchronized void handleText(Context context, String body, String source) {
        if (body == null || !isWaiting(context)) return;
        // Commas are removed so "ksh 1,000" parses as 1000 in mentionsAmount.
        String text = body.toLowerCase(Locale.US).replace(",", "");
        int expectedKes = kes(context);
        boolean failed = containsAny(text, "insufficient", "not enough", "failed", "unable to",
            "invalid", "not allowed", "cannot", "could not", "low balance", "below the minimum",
            "try again later");
        boolean mentionsSambaza = containsAny(text, "transfer", "sambaza", "airtime", "sent", "shared");
        // Failure is tested first, so a text holding both "failed" and "transferred" counts as a
        // failure. A USSD reply needs only a failure word.
        if ((failed && mentionsSambaza) || (failed && "USSD".equals(source))) {
            finish(context, FAILED, "Safaricom said: " + shorten(body));
            return;
        }
        boolean success = containsAny(text, "success", "you have transferred", "you have sent",
            "transferred", "has been sent", "confirmed", "you have shared");
        boolean amountMatches = mentionsAmount(text, expectedKes);
        // Only the last six digits of the seller number are compared, and a shorter number is
        // compared whole. The digits of the whole message are joined before the search, so an SMS
        // can confirm only if it carries them. With an empty target, only a USSD reply can
        // confirm.
        String target = digits(TokenSales.SELLER_PHONE);
        if (target.length() >= 6) target = target.substring(target.length() - 6);
        boolean targetMentioned = !target.isEmpty() && digits(text).contains(target);
        if (success && amountMatches && ("USSD".equals(source) || targetMentioned)) {
            DatabaseHelper db = new DatabaseHelper(context);
            int planDays = prefs(context).getInt("plan_days", 0);
            if (planDays > 0) {
                String name = prefs(context).getString("plan_name", "Unlimited plan");
                // The long literal keeps the product from overflowing an int: 30 days gives
                // 2592000000 ms, which is above Integer.MAX_VALUE.
                db.setPlan(planDays * 86400000L, name);
                finish(context, CREDITED, name + " is now active after Sambaza of KES " + expectedKes);
            } else {
                int amount = tokens(context);
                db.addTokens(amount);
                finish(context, CREDITED, amount + " tokens added after Sambaza of KES " + expectedKes);
            }
            // Once the purchase is confirmed, pass on held payments and move on to the next queued order.
            Relay.forwardWaiting(context);
            UssdQueueManager.scheduleNext(context);
        }
    }

    /**
     * Accepts senders whose letters contain SAFARICOM, whose letters are exactly MPESA ("M-PESA"
     * qualifies), or that have no letters and one to five digits. The sender is appended to the
     * body before matching.
     */
    public static void handleSms(Context context, String address, String body) {
        String from = address == null ? "" : address.trim();
        String digits = from.replaceAll("[^0-9]", "");
        String alpha = from.toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        boolean safaricom = alpha.contains("SAFARICOM") || alpha.equals("MPESA") ||
            (alpha.isEmpty() && !digits.isEmpty() && digits.length() <= 5);
        if (safaricom) handleText(context, (body == null ? "" : body) + " " + from, "SMS");
    }

    /**
     * Catches confirmations that arrived before, or without, a live SMS broadcast. It reads the
     * inbox oldest first and stops once the purchase leaves WAITING, so later messages are not
     * judged. Any query failure is swallowed and leaves the state unchanged.
     */
    public static void scanInbox(Context context) {
        if (!isWaiting(context)) return;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] { "address", "body", "date" }, "date>=?",
                new String[] { String.valueOf(started(context) - 60000) }, "date ASC");
            if (cursor == null) return;
            while (cursor.moveToNext() && isWaiting(context)) {
                handleSms(context, cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The new state is committed before the database work. Because that work sits in its own try,
     * a database error still leaves the state changed and the dashboard broadcast sent. The row is
     * saved under the same id that start recorded.
     */
    private static void finish(Context context, String state, String note) {
        SharedPreferences p = prefs(context);
        long id = p.getLong("id", 0);
        p.edit().putString("state", state).putString("note", note).commit();
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            db.saveTokenPurchase(id, p.getInt("tokens", 0), p.getInt("kes", 0), state, note);
            db.addLog("Token purchase " + state + ": " + note);
        } catch (Exception ignored) {}
        Intent refresh = new Intent("com.weltaren.REFRESH_DASHBOARD");
        // Restricting the broadcast to this package keeps it inside the app.
        refresh.setPackage(context.getPackageName());
        context.sendBroadcast(refresh);
    }

    /**
     * Accepts a prefix form such as "ksh 50", "kes.50" or "sh50.00", and a suffix form such as "50
     * bob" or "50/=". Only the integer part is compared, and an unparseable or overflowing number
     * is skipped.
     */
    private static boolean mentionsAmount(String text, int kesAmount) {
        Matcher m = Pattern.compile("(?:ksh|kes|sh)\\s*\\.?\\s*([0-9]+)(?:\\.[0-9]{1,2})?").matcher(text);
        while (m.find()) {
            try { if (Integer.parseInt(m.group(1)) == kesAmount) return true; } catch (Exception ignored) {}
        }
        Matcher suffix = Pattern.compile("([0-9]+)(?:\\.[0-9]{1,2})?\\s*(?:ksh|kes|bob|shillings|/=)").matcher(text);
        while (suffix.find()) {
            try { if (Integer.parseInt(suffix.group(1)) == kesAmount) return true; } catch (Exception ignored) {}
        }
        return false;
    }

    private static boolean containsAny(String text, String... values) {
        for (String value : values) if (text.contains(value)) return true;
        return false;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /**
     * Collapses runs of whitespace and caps the text at 140 characters, adding an ellipsis when it
     * cuts.
     */
    private static String shorten(String text) {
        String clean = text.replaceAll("\\s+", " ").trim();
        return clean.length() > 140 ? clean.substring(0, 140) + "…" : clean;
    }
}
