/*
 * Arms and cancels one AlarmManager broadcast per schedule, each aimed at ScheduledOrderReceiver
 * with the schedule id as an extra. restoreAll reads the active rows from the database and arms
 * each one. schedule and cancel build the PendingIntent through the same helper, so cancel matches
 * whatever schedule set for that id.
 */
package com.weltaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class ScheduledOrderManager {
    public static final String EXTRA_SCHEDULE_ID = "schedule_id";

    private ScheduledOrderManager() {
    }

    public static void schedule(Context context, ScheduledOrder order) {
        if (context == null || order == null || !order.active) return;
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;

        // A past or imminent time is pushed to one second from now, so an overdue plan fires
        // almost at once instead of being armed in the past; nextRunAt 0 becomes now + 1000.
        long triggerAt = Math.max(order.nextRunAt, System.currentTimeMillis() + 1000L);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context, order.id));
    }

    public static void cancel(Context context, long scheduleId) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager != null) alarmManager.cancel(pendingIntent(context, scheduleId));
    }

    public static void restoreAll(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        List<ScheduledOrder> orders = db.activeScheduledOrders();
        for (ScheduledOrder order : orders) schedule(context, order);
        db.addLog("Restored scheduled orders: " + orders.size());
    }

    /** One cadence step from `from`; 0 for one-off plans. */
    public static long calculateNextRun(String cycle, long from) {
        return SchedulePlan.advance(cycle, from);
    }

    private static PendingIntent pendingIntent(Context context, long scheduleId) {
        Intent intent = new Intent(context, ScheduledOrderReceiver.class);
        intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        // The request code is the id masked to 31 bits, so it stays non-negative; with
        // FLAG_UPDATE_CURRENT a later alarm for the same code replaces the earlier one instead of
        // adding a second.
        return PendingIntent.getBroadcast(context, (int) (scheduleId & 0x7fffffff), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
