package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

/**
 * While selling is paused for airtime, periodically probes the SIM balance
 * and resumes selling by itself once the balance covers the oldest waiting
 * order. The Resume button still works; resuming by hand ends this wait.
 */
public final class AirtimeResume {
    private static final String PREFS_NAME = "airtime_resume";
    private static final long EVERY = 3 * 60 * 1000L;
    /** Stop waiting after this long without a top-up. */
    private static final long GIVE_UP = 12 * 60 * 60 * 1000L;

    /**
     * Stops a second probe from starting while one is in flight; volatile so a reset made on the
     * callback's thread is seen by later ticks.
     */
    private static volatile boolean checking = false;

    private AirtimeResume() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Records the start of a pause and resets the probe timer. */
    public static void paused(Context context) {
        // Resetting tried to 0 lets the first tick after a pause probe straight away.
        prefs(context).edit().putLong("since", System.currentTimeMillis()).putLong("tried", 0).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove("since").apply();
    }

    public static boolean waiting(Context context) {
        return prefs(context).getLong("since", 0) > 0;
    }

    /** Checks whether a paused shop can resume; probes at most every EVERY ms. */
    public static void tick(Context context) {
        Context app = context.getApplicationContext();
        long since = prefs(app).getLong("since", 0);
        long now = System.currentTimeMillis();
        if (since <= 0 || checking) return;
        // An active worker means selling was resumed by hand, so the wait ends.
        if (AppPrefs.isWorkerActive(app)) {
            clear(app);
            return;
        }
        // After GIVE_UP (12 hours) without a top-up, the wait ends and no more probes run.
        if (now - since > GIVE_UP) {
            clear(app);
            return;
        }
        if (now - prefs(app).getLong("tried", 0) < EVERY) return;
        // Probes only run on Android 8.0 (API 26) and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Don't start a balance probe while the worker runs or another probe is active.
        if (WorkerPrefs.running(app) || SimBalanceManager.isProbing() || SafBalances.isProbing())
            return;

        // The try time is stored before probing, so even a failed probe waits EVERY (3 minutes)
        // before the next one.
        prefs(app).edit().putLong("tried", now).apply();
        // The amount needed is read once, before the probe starts.
        int need = needed(app);
        checking = true;
        SimBalanceManager.refreshBalance(app, new SimBalanceManager.Callback() {
            @Override
            public void onSuccess(String balanceText, String responseText) {
                checking = false;
                double balance = ShopCare.balance(app);
                // A negative balance means it could not be read, so the shop stays paused.
                if (balance < 0 || balance < need) return; // still not enough
                // The probe is asynchronous, so the pause is checked again before resuming.
                if (!waiting(app) || AppPrefs.isWorkerActive(app)) return; // user resumed meanwhile
                clear(app);
                AppPrefs.setWorkerActive(app, true);
                new DatabaseHelper(app).addLog("Airtime topped up ("
                        + (AppPrefs.hideMoney(app) ? "enough" : "KES " + Math.round(balance))
                        + ") - selling resumed by itself");
                ServerSync.alert(app, "resumed", "Selling resumed by itself after a top-up");
                ShopCare.notify(app, 7311, "Selling resumed",
                        "The SIM was topped up \u2013 waiting orders are going out now.");
                UssdQueueManager.scheduleNext(app);
            }

            @Override
            public void onError(String error) {
                // checking must be reset here too, or no tick would ever probe again.
                checking = false;
            }
        }, AccessibilityHealth.isEnabled(app));
    }

    /** Airtime needed for the oldest waiting order, at least KES 5. */
    private static int needed(Context context) {
        Cursor cursor = null;
        try {
            cursor = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                    "SELECT offer_code, amount FROM worker_transactions "
                            + "WHERE status='READY_FOR_USSD' ORDER BY created_at LIMIT 1", null);
            if (cursor.moveToFirst()) {
                int cost = OfferCatalog.costOf(context, cursor.getString(0));
                // The catalog cost wins when positive; the result is never below 5, so an amount
                // of 3 with no catalog cost needs 5.
                return Math.max(5, cost > 0 ? cost : cursor.getInt(1));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // When no order is waiting or the query fails, KES 5 is required.
        return 5;
    }
}
