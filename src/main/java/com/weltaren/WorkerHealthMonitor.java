/*
 * Runs the periodic worker health check and alerts the worker when something is wrong. schedule
 * sets an inexact repeating wake-up alarm, first about a minute out and then every 15 minutes,
 * that broadcasts to WorkerHealthReceiver; checkNow inspects the worker and posts one notification
 * that opens MainActivity. A private preferences file holds the last problem signature and the
 * time of the last alert, used to avoid repeating the same alert.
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

public final class WorkerHealthMonitor {
    private static final long INTERVAL = 15L * 60L * 1000L;
    private static final String CHANNEL_ID = "worker_health";
    private static final String PREFS = "worker_health_monitor";

    private WorkerHealthMonitor() {}

    public static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent on each call,
        // so scheduling again replaces the alarm rather than adding a second one.
        alarms.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60_000L,
                INTERVAL,
                pendingIntent(context)
        );
    }

    public static void checkNow(Context context) {
        WorkerHealth.Report report = WorkerHealth.inspect(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Joins the counts with the summary, so two problems with one critical start with "2:1:",
        // and any change in counts or summary counts as a new problem.
        String signature = report.problems + ":" + report.criticalProblems + ":" + report.summary();
        String previous = preferences.getString("last_signature", "");
        long lastSent = preferences.getLong("last_notification", 0L);
        long now = System.currentTimeMillis();
        // A healthy check saves its signature but no time, so the next problem always differs from
        // it and alerts at once.
        if (report.problems == 0) {
            preferences.edit().putString("last_signature", signature).apply();
            return;
        }
        // Avoid spamming the worker: notify when the problem changes or once an hour.
        if (signature.equals(previous) && now - lastSent < 60L * 60L * 1000L) return;
        showNotification(context, report);
        preferences.edit()
                .putString("last_signature", signature)
                .putLong("last_notification", now)
                .apply();
    }

    private static void showNotification(Context context, WorkerHealth.Report report) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Android never raises an existing channel's importance, so critical alerts have their own.
        String channelId = report.criticalProblems > 0 ? CHANNEL_ID + "_critical" : CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    report.criticalProblems > 0 ? "Worker Health (critical)" : "Worker Health",
                    report.criticalProblems > 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Alerts when the Bingwa worker needs attention");
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(
                context, 6101, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Bingwa worker needs attention")
                .setContentText(report.summary())
                .setAutoCancel(true)
                .setContentIntent(openPending);
        // A fixed id means each alert replaces the previous one instead of piling up.
        manager.notify(6101, builder.build());
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, WorkerHealthReceiver.class);
        intent.setAction("com.weltaren.CHECK_WORKER_HEALTH");
        return PendingIntent.getBroadcast(
                context, 6102, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
