package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the scheduled shop-care wake-ups and hands each action off to the
 * matching helper.
 */
public class ShopCareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives "" and a missing action gives "null"; neither matches an action
        // below, so nothing runs.
        String action = intent == null ? "" : String.valueOf(intent.getAction());

        if ("com.weltaren.SHOP_SUMMARY".equals(action)) {
            // Send the summary when it is switched on, otherwise just re-arm it.
            if (ShopCare.summaryOn(context)) ShopCare.sendSummary(context);
            else ShopCare.scheduleSummary(context);
        } else if ("com.weltaren.RETRY_DUE".equals(action)) {
            UssdQueueManager.startNext(context);
        } else if ("com.weltaren.SEND_PROMOS".equals(action)) {
            // Drain on a worker thread and hold the broadcast open until it
            // finishes.
            final PendingResult pending = goAsync();
            // The worker thread runs after onReceive has returned, so it uses the application
            // context rather than the receiver's.
            final Context app = context.getApplicationContext();
            new Thread(() -> {
                try { CustomerPerks.drainPromos(app); } catch (Exception ignored) {}
                // Exceptions are swallowed above so finish() is always reached and the broadcast
                // is released.
                pending.finish();
            }).start();
        } else if ("com.weltaren.REMIND_REGULARS".equals(action)) {
            // Run the reminders and re-arm the next one off the main thread.
            final PendingResult pending = goAsync();
            final Context app = context.getApplicationContext();
            new Thread(() -> {
                try { CustomerPerks.runReminders(app); } catch (Exception ignored) {}
                // Runs in its own try so the next reminder is re-armed even when the reminders
                // themselves threw.
                try { CustomerPerks.scheduleReminders(app, true); } catch (Exception ignored) {}
                pending.finish();
            }).start();
        }
    }
}
