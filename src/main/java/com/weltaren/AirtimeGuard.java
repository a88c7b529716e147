package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Airtime awareness around dialling. estimate() derives the airtime left
 * from the last measured balance minus what was delivered since then.
 * check() only logs a throttled hint when airtime looks low and never
 * blocks a dial. hold() parks an order and pauses selling until the
 * selling SIM is topped up.
 */
public final class AirtimeGuard {
    /** How long a measured balance is trusted for an estimate. */
    private static final long FRESH_MS = 6 * 60 * 60 * 1000L;

    private static final String PREFS_NAME = "airtime_guard";

    private AirtimeGuard() {}

    /** Estimated airtime left in KES (may be negative), or -1 when no
     *  fresh, usable balance measurement is available. */
    public static int estimate(Context context) {
        long measuredAt = AppPrefs.balanceLastUpdated(context);
        long now = System.currentTimeMillis();
        // A time of zero or less means the balance was never measured; a reading older than
        // FRESH_MS (6 hours) is also refused.
        if (measuredAt <= 0 || now - measuredAt > FRESH_MS) return -1;
        // Selling was resumed after the last measurement: that balance may be stale.
        if (resumedAt(context) > measuredAt) return -1;
        // parse() returns -1 when the stored text holds no number, which makes the estimate -1
        // too.
        double measured = parse(AppPrefs.liveAirtimeBalance(context));
        if (measured < 0) return -1;
        int spent = 0;
        Cursor cursor = null;
        try {
            // Only DELIVERED orders created at or after the measurement are subtracted, so
            // created_at must use the same millisecond clock as balanceLastUpdated.
            cursor = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                    "SELECT offer_code, amount FROM worker_transactions "
                            + "WHERE status='DELIVERED' AND created_at>=?",
                    new String[] {String.valueOf(measuredAt)});
            while (cursor.moveToNext()) {
                // Prefer the catalog cost; fall back to the stored amount.
                int cost = OfferCatalog.costOf(context, cursor.getString(0));
                if (cost <= 0) cost = cursor.getInt(1);
                spent += cost;
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // For example, a measured 120.50 minus 100 delivered gives floor(20.5) = 20.
        return (int) Math.floor(measured - spent);
    }

    /** Logs a hint (at most once an hour) when the estimate is below the
     *  offer's cost. Always returns null: selling is never blocked here. */
    public static String check(Context context, Offer offer) {
        if (offer == null) return null;
        int left = estimate(context);
        if (left < 0) return null; // no reliable reading -> let it try
        int cost = OfferCatalog.costOf(context, offer.code);
        // The catalog cost is used when positive, else the offer's own amount; an estimate of 40
        // against a cost of 50 leads to a hint.
        if (left >= (cost > 0 ? cost : offer.amount)) return null;
        long lastHintAt = prefs(context).getLong("warned_at", 0);
        // warned_at defaults to 0, so the first low reading always logs; later hints need more
        // than an hour between them.
        if (System.currentTimeMillis() - lastHintAt > 60 * 60 * 1000L) {
            prefs(context).edit().putLong("warned_at", System.currentTimeMillis()).apply();
            try {
                new DatabaseHelper(context).addLog("Airtime may be low (about KES " + Math.max(left, 0)
                        + " by estimate) - still selling; Safaricom will say if it is not enough");
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Puts an order back to READY_FOR_USSD, pauses selling and asks the
     *  user to top up the selling SIM. */
    public static void hold(Context context, long txId, String reason) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.updateWorkerTransactionStatus(txId, "READY_FOR_USSD",
                "Waiting for airtime: " + reason + ". Top up the selling SIM, then tap Resume \u2013 it is sent then. Nothing was bought.");
        // Clearing the worker flag is what stops further dialling until someone resumes.
        AppPrefs.setWorkerActive(context, false);
        db.addLog("Selling paused before dialling: " + reason);
        // If the count fails, stuck stays 0 and the notice reads "An order is".
        int stuck = 0;
        try {
            Cursor cursor = db.getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM worker_transactions WHERE status='READY_FOR_USSD'", null);
            if (cursor.moveToFirst()) stuck = cursor.getInt(0);
            cursor.close();
        } catch (Exception ignored) {
        }
        ServerSync.alert(context, "low_airtime", "Selling paused: " + reason);
        ShopCare.notify(context, 7310, "Top up airtime \u2013 selling is paused",
                (stuck > 1 ? stuck + " orders are" : "An order is") + " waiting (" + reason
                        + "). Top up, then tap Resume on Home.");
    }

    public static void markResumed(Context context) {
        // Once this is stamped, estimate() ignores any balance measured earlier.
        prefs(context).edit().putLong("resumed_at", System.currentTimeMillis()).apply();
    }

    private static long resumedAt(Context context) {
        return prefs(context).getLong("resumed_at", 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 for null text or text without digits.
     */
    private static double parse(String text) {
        if (text == null) return -1;
        Matcher matcher = Pattern
                .compile("(\\d[\\d,]*(?:\\.\\d{1,2})?)").matcher(text);
        if (!matcher.find()) return -1;
        try {
            return Double.parseDouble(matcher.group(1).replace(",", ""));
        } catch (Exception e) {
            return -1;
        }
    }
}
