/*
 * Handles one schedule's alarm. It first checks sign-in, the id extra, and that the row is active
 * and authorized. It then either expires a stale one-off, skips an unavailable offer, retries when
 * enqueueing reports -2, or queues a transaction and counts the run. Except on expiry and retry,
 * it advances from the latest due occurrence and re-arms through ScheduledOrderManager, unless the
 * reloaded row has become inactive.
 */
package com.weltaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduledOrderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!ShopAccount.hasAccount(context) || !ShopAccount.isSignedIn(context)) return;

        long scheduleId = intent.getLongExtra(ScheduledOrderManager.EXTRA_SCHEDULE_ID, -1);
        // A missing extra reads as -1 and stops here.
        if (scheduleId < 0) return;

        DatabaseHelper db = new DatabaseHelper(context);
        ScheduledOrder order = db.scheduledOrder(scheduleId);
        if (order == null || !order.active) return;
        // An unauthorized plan is switched off, not just skipped, so its next alarm returns at the
        // active check above.
        if (!order.customerAuthorized) {
            db.setScheduledOrderActive(order.id, false);
            db.addLog("Schedule " + order.id + " stopped: customer authorization missing");
            return;
        }

        long now = System.currentTimeMillis();
        // Catches the cursor up across missed occurrences. A daily cursor three days and three
        // hours behind now moves forward three days, so one order is placed and the next alarm
        // lands after now. For a one-off, advance gives 0 and the cursor stays.
        long due = SchedulePlan.latestDue(order.repeatCycle, order.nextRunAt, now);
        // Measured from the stored cursor, and only one-off plans more than six hours past it
        // qualify.
        if (SchedulePlan.tooLate(order.repeatCycle, order.nextRunAt, now)) {
            // Hours-late one-off: deliver nothing and close the plan.
            db.updateScheduledOrderAfterRun(order.id, 0, false);
            db.addLog("Schedule " + order.id + " expired: one-off is too old");
            return;
        }

        // The alarm may start a fresh process with no offers loaded yet.
        OfferRules.ensureLoaded(context);
        Offer offer = OfferRules.findByCode(order.offerCode);
        if (offer == null || !offer.active) {
            db.addLog("Schedule " + order.id + " skipped: offer unavailable");
            scheduleNext(context, db, order, due);
            return;
        }

        long txId = db.enqueueScheduledOrder(order, offer);
        // nextRunAt is left untouched; retryLater reuses the same PendingIntent slot, replacing
        // any pending alarm for this id.
        if (txId == -2) {
            db.addLog("Schedule " + order.id + " delayed: no tokens — retry in 15 min");
            retryLater(context, order);
            return;
        }
        if (txId > 0) {
            db.addLog("Schedule " + order.id + " queued transaction " + txId);
            db.planRan(order.id);
            UssdQueueManager.scheduleNext(context);
        }

        // Reloads the row so that a deactivation made by the calls above ends the plan here
        // instead of re-arming it.
        ScheduledOrder after = db.scheduledOrder(order.id);
        if (after != null && !after.active) {
            db.addLog("Schedule " + order.id + " plan complete");
            return;
        }
        scheduleNext(context, db, order, due);
    }

    private void scheduleNext(Context context, DatabaseHelper db, ScheduledOrder order, long newCursor) {
        // For a one-off, advance returns 0, so the row is stored inactive and no alarm is set.
        long next = SchedulePlan.advance(order.repeatCycle, newCursor);
        boolean active = next > 0;
        db.updateScheduledOrderAfterRun(order.id, next, active);
        if (active) {
            order.nextRunAt = next;
            ScheduledOrderManager.schedule(context, order);
        }
    }

    private void retryLater(Context context, ScheduledOrder order) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        long at = System.currentTimeMillis() + SchedulePlan.RETRY_MS;
        Intent intent = new Intent(context, ScheduledOrderReceiver.class);
        intent.putExtra(ScheduledOrderManager.EXTRA_SCHEDULE_ID, order.id);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                PendingIntent.getBroadcast(context, (int) (order.id & 0x7fffffff), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
