/*
 * Builds shop notifications and alarms from local data: day totals of delivered sales, a daily
 * summary sent at a chosen hour, a low-airtime warning, and a run-out forecast based on the last
 * hour of deliveries. It also keeps a retry deadline for each job and wakes ShopCareReceiver when
 * that deadline comes. The state lives in one private preferences file: summary settings, the
 * low-airtime level, warning time stamps, a sales counter, and a retry_<jobId> time for each job.
 * The summary alarm fires once and sendSummary sets it again. afterSale starts a balance refresh,
 * and when it succeeds it runs checkLow and forecast.
 */
package com.weltaren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

public final class ShopCare {

    private static final String CHANNEL = "shop_care";

    public static final String ACTION_SUMMARY = "com.weltaren.SHOP_SUMMARY";
    public static final String ACTION_RETRY = "com.weltaren.RETRY_DUE";

    private static final String PREFS_NAME = "shop_care";

    private ShopCare() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * On API 26 and up, creates the channel the first time, because a notification needs one
     * there; older versions use the builder without a channel. The notification id is also the
     * PendingIntent request code, so each kind keeps its own tap target. Any exception is
     * swallowed and the notification is simply not shown.
     */
    static void notify(Context context, int id, String title, String body) {
        try {
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL, "Shop updates", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Daily summary and low airtime warnings");
                manager.createNotificationChannel(channel);
            }
            Intent open = new Intent(context, AccountAccessActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder notification = Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL)
                    : new Notification.Builder(context);
            notification.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pending);
            manager.notify(id, notification.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns {sales, total price, total buy cost, profit, unresolved issues, costed sales}. A
     * price that cannot be parsed counts as a sale worth 0. Only rows with a positive known buy
     * price add to cost and profit. Example: prices 50 and 100, where only the first has a buy
     * price of 45, give value 150, buyTotal 45, profit 5, costed 1.
     */
    public static int[] day(Context context, long fromMillis, long toMillis) {
        DatabaseHelper db = new DatabaseHelper(context);
        int sales = 0;
        int value = 0;
        int buyTotal = 0;
        int profit = 0;
        int costed = 0;
        List<String[]> rows = db.deliveredRowsBetween(fromMillis, toMillis);
        for (String[] row : rows) {
            int price = 0;
            try {
                price = Integer.parseInt(row[0].trim());
            } catch (Exception ignored) {
            }
            sales++;
            value += price;
            int buy = row[1] == null ? 0 : SmartUssd.knownPrice(context, row[1]);
            if (buy > 0) {
                costed++;
                buyTotal += buy;
                profit += price - buy;
            }
        }
        // Gets only fromMillis, with no upper bound.
        int unresolved = db.dashboardCountSince("ISSUES", fromMillis);
        return new int[]{sales, value, buyTotal, profit, unresolved, costed};
    }

    public static int[] today(Context context) {
        long todayStart = DailyLimitText.dayStart(System.currentTimeMillis());
        // The window is the 24 hours that start at the day start from DailyLimitText.dayStart.
        return day(context, todayStart, todayStart + 86_400_000L);
    }

    public static String kes(int amount) {
        // 12345 gives "KES 12,345"; Locale.US fixes the comma grouping.
        return "KES " + String.format(java.util.Locale.US, "%,d", amount);
    }

    public static boolean summaryOn(Context context) {
        return prefs(context).getBoolean("summary_on", true);
    }

    public static void setSummaryOn(Context context, boolean on) {
        prefs(context).edit().putBoolean("summary_on", on).apply();
        scheduleSummary(context);
    }

    public static int summaryHour(Context context) {
        return prefs(context).getInt("summary_hour", 21);
    }

    public static void setSummaryHour(Context context, int hour) {
        // Clamps to 0–23 (25 becomes 23, -1 becomes 0), then reschedules so the new hour takes
        // effect.
        prefs(context).edit().putInt("summary_hour", Math.max(0, Math.min(23, hour))).apply();
        scheduleSummary(context);
    }

    public static void scheduleSummary(Context context) {
        try {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) {
                return;
            }
            // The fixed request code with FLAG_UPDATE_CURRENT makes each call replace the earlier
            // alarm, and lets cancel find it.
            PendingIntent pending = PendingIntent.getBroadcast(context, 7301,
                    new Intent(context, ShopCareReceiver.class).setAction(ACTION_SUMMARY),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (!summaryOn(context)) {
                alarms.cancel(pending);
                return;
            }
            java.util.Calendar when = java.util.Calendar.getInstance();
            when.set(java.util.Calendar.HOUR_OF_DAY, summaryHour(context));
            when.set(java.util.Calendar.MINUTE, 0);
            when.set(java.util.Calendar.SECOND, 0);
            when.set(java.util.Calendar.MILLISECOND, 0);
            // A time already past, or less than a minute away, moves to the next day: at 20:59:30
            // with hour 21, the alarm is set for 21:00 tomorrow.
            if (when.getTimeInMillis() <= System.currentTimeMillis() + 60_000L) {
                when.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
            // This alarm is inexact and may fire after the hour.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pending);
        } catch (Exception ignored) {
        }
    }

    public static String summaryText(Context context) {
        int[] today = today(context);
        StringBuilder text = new StringBuilder();
        text.append(today[0]).append(today[0] == 1 ? " sale" : " sales")
                .append("  •  ").append(kes(today[1]));
        // Profit and airtime appear only if at least one sale had a known buy price. hideMoney
        // swaps them for a notice and also hides the balance line, but the sales total on the
        // first line stays.
        boolean countable = today[5] > 0;
        boolean hidden = AppPrefs.hideMoney(context);
        if (countable && hidden) {
            text.append("\nProfit and airtime are hidden – open the app to see them");
        } else if (countable) {
            text.append("\nProfit about ").append(kes(today[3]))
                    .append("  •  airtime used ").append(kes(today[2]));
            // For example, "(3 of 5 sales counted)" when two sales had no buy price.
            if (today[5] < today[0]) {
                text.append(" (").append(today[5]).append(" of ").append(today[0])
                        .append(" sales counted)");
            }
        }
        if (today[4] > 0) {
            text.append("\n").append(today[4]).append(today[4] == 1 ? " order needs" : " orders need")
                    .append(" attention – open Orders");
        }
        double balance = balance(context);
        // balance returns -1 when unknown or stale, which leaves this line out.
        if (balance >= 0 && !hidden) {
            text.append("\nAirtime left: KES ")
                    .append(String.format(java.util.Locale.US, "%,.0f", balance));
        }
        return text.toString();
    }

    public static void sendSummary(Context context) {
        int[] today = today(context);
        String title = today[0] == 0
                ? "No sales today"
                : "Today: " + kes(today[1]) + " from " + today[0]
                + (today[0] == 1 ? " sale" : " sales");
        notify(context, 7302, title, summaryText(context));
        // Sets the alarm for the next day, because each alarm fires only once.
        scheduleSummary(context);
    }

    public static int lowAirtime(Context context) {
        // Default 100; a level of 0 turns off airtimeLow and afterSale's check.
        return prefs(context).getInt("low_airtime", 100);
    }

    public static void setLowAirtime(Context context, int amount) {
        prefs(context).edit().putInt("low_airtime", Math.max(0, amount)).apply();
    }

    public static double balance(Context context) {
        long seen = AppPrefs.balanceLastUpdated(context);
        // A balance more than 24 hours old, or never recorded, counts as unknown.
        if (seen == 0 || System.currentTimeMillis() - seen > 86_400_000L) {
            return -1;
        }
        String text = AppPrefs.liveAirtimeBalance(context);
        if (text == null) {
            return -1;
        }
        // Takes the first number in the text: "Bal: KES 1,234.50" gives 1234.5 once the commas are
        // removed.
        java.util.regex.Matcher number = java.util.regex.Pattern
                .compile("([0-9][0-9,]*(?:\\.[0-9]{1,2})?)").matcher(text);
        if (!number.find()) {
            return -1;
        }
        try {
            return Double.parseDouble(number.group(1).replace(",", ""));
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static boolean airtimeLow(Context context) {
        double balance = balance(context);
        // Low means a known balance strictly below a positive warning level.
        return balance >= 0 && lowAirtime(context) > 0 && balance < lowAirtime(context);
    }

    public static void checkLow(Context context) {
        if (!airtimeLow(context)) {
            return;
        }
        long last = prefs(context).getLong("low_warned", 0);
        // At most one warning every three hours.
        if (System.currentTimeMillis() - last < 3 * 60L * 60_000L) {
            return;
        }
        // The time stamp is saved before notifying, so a notification that fails still holds off
        // repeats.
        prefs(context).edit().putLong("low_warned", System.currentTimeMillis()).apply();
        String amount = String.format(java.util.Locale.US, "%,.0f", balance(context));
        if (AppPrefs.hideMoney(context)) {
            notify(context, 7304, "Airtime is low",
                    "Top up the selling SIM soon so customers' offers keep going through.");
        } else {
            notify(context, 7304, "Airtime is low: KES " + amount,
                    "Top up the selling SIM soon so customers' offers keep going through."
                    + " Warning level: KES " + lowAirtime(context) + ".");
        }
        // The server alert includes the amount even when hideMoney hides it in the notification.
        ServerSync.alert(context, "low_airtime", "Airtime low: KES " + amount);
    }

    /**
     * Estimates hours left as balance divided by the buy cost of deliveries in the last hour. A
     * delivery's cost is OfferCatalog.costOf for its offer code, or the row amount when that is
     * not positive. It needs at least 5 deliveries and a positive total, warns only under two
     * hours, and warns at most once every two hours.
     */
    public static void forecast(Context context) {
        try {
            double balance = balance(context);
            if (balance < 0) {
                return;
            }
            long since = System.currentTimeMillis() - 60L * 60_000L;
            android.database.Cursor cursor = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                    "SELECT offer_code, amount FROM worker_transactions"
                            + " WHERE status='DELIVERED' AND created_at>=?",
                    new String[]{String.valueOf(since)});
            int sold = 0;
            int spent = 0;
            while (cursor.moveToNext()) {
                String code = cursor.getString(0);
                int buy = OfferCatalog.costOf(context, code);
                if (buy <= 0) {
                    buy = cursor.getInt(1);
                }
                spent += buy;
                sold++;
            }
            cursor.close();
            if (sold < 5 || spent <= 0) {
                return;
            }
            // For example, a balance of 300 with 400 spent in the hour gives 0.75 hours.
            double hours = balance / spent;
            if (hours >= 2.0) {
                return;
            }
            long last = prefs(context).getLong("forecast_warned", 0);
            if (System.currentTimeMillis() - last < 2 * 60L * 60_000L) {
                return;
            }
            prefs(context).edit().putLong("forecast_warned", System.currentTimeMillis()).apply();
            // Rounds the minutes to the nearest 5, with 5 as the minimum: 0.75 h gives 45, 1.6 h
            // (96 min) gives 95, and 0.01 h gives 5.
            int left = (int) Math.max(5, Math.round(hours * 60.0 / 5.0) * 5);
            // 95 becomes "about 1 h 35 min"; an exact 60 leaves a trailing space that trim removes
            // in the body.
            String time = left >= 60
                    ? "about " + (left / 60) + " h " + (left % 60 > 0 ? (left % 60) + " min" : "")
                    : "about " + left + " min";
            String body = "Airtime runs out in " + time.trim() + " at this hour's pace"
                    + (AppPrefs.hideMoney(context) ? ""
                    : String.format(java.util.Locale.US, " (KES %,.0f left,"
                    + " selling about KES %,d an hour)", balance, spent))
                    + ". Top up now so selling does not stop.";
            notify(context, 7305, "Top up airtime soon", body);
            ServerSync.alert(context, "airtime_soon", body);
            new DatabaseHelper(context).addLog(body);
        } catch (Exception ignored) {
        }
    }

    /**
     * From the fifth sale on, checks the balance 8 seconds later on the main thread. The counter
     * resets only when the refresh actually starts, so a check skipped because the worker is
     * running or a USSD job is ready or running is tried again after the next sale. Nothing
     * happens below API 26 or when the warning level is 0.
     */
    public static void afterSale(Context context) {
        // The application context is kept so the delayed callback does not hold the caller's
        // context.
        Context app = context.getApplicationContext();
        int sales = prefs(app).getInt("sales_since_check", 0) + 1;
        prefs(app).edit().putInt("sales_since_check", sales).apply();
        if (sales < 5 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || lowAirtime(app) <= 0) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (WorkerPrefs.running(app)) {
                    return;
                }
                DatabaseHelper db = new DatabaseHelper(app);
                if (db.countStatus("READY_FOR_USSD") + db.countStatus("USSD_RUNNING") > 0) {
                    return;
                }
                prefs(app).edit().putInt("sales_since_check", 0).apply();
                SimBalanceManager.refreshBalance(app, new SimBalanceManager.Callback() {
                    @Override
                    public void onSuccess(String result, String simKey) {
                        try {
                            db.saveAirtimeBalanceHistory(AppPrefs.selectedSubscriptionId(app),
                                    AppPrefs.selectedSimLabel(app), result, simKey);
                        } catch (Exception ignored) {
                        }
                        // The warnings run only after a successful refresh; onError does nothing.
                        checkLow(app);
                        forecast(app);
                    }

                    @Override
                    public void onError(String message) {
                    }
                }, false);
            } catch (Exception ignored) {
            }
        }, 8000);
    }

    public static int delayRetry(Context context, long jobId, int attempt) {
        int wait = retryWaitSeconds(attempt);
        // attempt 1 waits 1 second and later attempts wait 2; the deadline is stored and then the
        // retry alarm is set.
        long until = System.currentTimeMillis() + wait * 1000L;
        prefs(context).edit().putLong("retry_" + jobId, until).apply();
        wakeAt(context, until);
        return wait;
    }

    public static void delayRetrySeconds(Context context, long jobId, int seconds) {
        // 1000L makes the multiplication long, so large second counts do not overflow int.
        long until = System.currentTimeMillis() + seconds * 1000L;
        prefs(context).edit().putLong("retry_" + jobId, until).apply();
        wakeAt(context, until);
    }

    /// Seconds to wait before a retry: one for the first attempt, two after that.
    static int retryWaitSeconds(int attempt) {
        // Zero or negative attempts also get 1 second.
        return attempt > 1 ? 2 : 1;
    }

    public static boolean waiting(Context context, long jobId) {
        // True only while the stored deadline is in the future; a missing entry reads as 0.
        return prefs(context).getLong("retry_" + jobId, 0) > System.currentTimeMillis();
    }

    public static long waitUntil(Context context, long jobId) {
        return prefs(context).getLong("retry_" + jobId, 0);
    }

    public static void clearRetry(Context context, long jobId) {
        prefs(context).edit().remove("retry_" + jobId).apply();
    }

    public static void wakeAt(Context context, long triggerAt) {
        // Uses 7303, the request code shared by every job's retry.
        wakeAt(context, triggerAt, 7303);
    }

    /** The same under its own request code: the opening wake (7306) and retries (7303) keep apart. */
    public static void wakeAt(Context context, long triggerAt, int code) {
        try {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) {
                return;
            }
            // Each call replaces the pending alarm of the same request code, even one due earlier.
            PendingIntent pending = PendingIntent.getBroadcast(context, code,
                    new Intent(context, ShopCareReceiver.class).setAction(ACTION_RETRY),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // On API 31 and up, exact alarms need permission; without it the inexact form is used
            // and may fire late.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || alarms.canScheduleExactAlarms();
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Considers only rows with at least 7 fields whose index 6 is READY_FOR_USSD and whose index 0
     * parses as a job id. Returns the soonest future retry deadline among them, or 0 if none is
     * waiting. Deadlines now+2s, now+1s and one already past give now+1s.
     */
    public static long earliestWait(Context context, List<String[]> rows) {
        long earliest = 0;
        for (String[] row : rows) {
            if (row == null || row.length < 7 || !"READY_FOR_USSD".equals(row[6])) {
                continue;
            }
            long jobId;
            try {
                jobId = Long.parseLong(row[0]);
            } catch (Exception ignored) {
                continue;
            }
            long until = waitUntil(context, jobId);
            // 0 means nothing has been found yet, so the first future deadline is always taken.
            if (until > System.currentTimeMillis() && (earliest == 0 || until < earliest)) {
                earliest = until;
            }
        }
        return earliest;
    }

}
