package com.weltaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times out a USSD run that never reports back: an in-process timer, plus a
 * backup alarm that fires the same receiver.
 */
public final class UssdTimeoutScheduler {
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";

    // Timeout for a normal run.
    private static final long TIMEOUT_MS = 20_000;

    // Shorter timeout once the live run has paid.
    private static final long PAID_TIMEOUT_MS = 10_000;

    // Backup alarm in case the in-process timer never runs.
    private static final long BACKUP_MS = 45_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Pending in-process timers by transaction id.
    private static final Map<Long, Runnable> TIMERS = new ConcurrentHashMap<>();

    private UssdTimeoutScheduler() {
    }

    public static void schedule(Context context, long transactionId) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Without an AlarmManager, neither the in-process timer nor the backup alarm is set.
        if (alarms == null) return;

        PendingIntent pending = createPendingIntent(context, transactionId);
        // The timer captures the application context, so a pending callback does not hold on to
        // the caller's context.
        Context appContext = context.getApplicationContext();

        // Rescheduling the same transaction replaces its old timer instead of leaving two running.
        Runnable old = TIMERS.remove(transactionId);
        if (old != null) MAIN.removeCallbacks(old);

        Runnable receiverTimeout = () -> {
            // The timer removes itself, so a later cancel finds nothing to remove.
            TIMERS.remove(transactionId);
            Intent intent = new Intent(appContext, UssdTimeoutReceiver.class)
                    .putExtra(EXTRA_TRANSACTION_ID, transactionId);
            try {
                // React immediately, but still gate the state change through the
                // same receiver used by the backup alarm.
                new UssdTimeoutReceiver().onReceive(appContext, intent);
            } catch (Exception ignored) {
            }
        };
        TIMERS.put(transactionId, receiverTimeout);

        long timeoutMs = TIMEOUT_MS;
        // If the paid check throws, the normal 20 s timeout is used.
        try {
            if (WorkerPrefs.txId(appContext) == transactionId && SmartUssd.paid(appContext)) {
                timeoutMs = PAID_TIMEOUT_MS;
            }
        } catch (Exception ignored) {
        }

        MAIN.postDelayed(receiverTimeout, timeoutMs);

        // The 45 s backup lands after either in-process timeout (10 s or 20 s). It wakes the
        // device and may still fire in Doze, though not at an exact time.
        alarms.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + BACKUP_MS,
                pending
        );
    }

    public static void cancel(Context context, long transactionId) {
        Runnable timer = TIMERS.remove(transactionId);
        if (timer != null) MAIN.removeCallbacks(timer);

        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;

        // The PendingIntent is rebuilt with the same request code, so it matches the alarm set in
        // schedule.
        alarms.cancel(createPendingIntent(context, transactionId));
    }

    private static PendingIntent createPendingIntent(Context context, long transactionId) {
        Intent intent = new Intent(context, UssdTimeoutReceiver.class);
        intent.putExtra(EXTRA_TRANSACTION_ID, transactionId);

        // PendingIntent equality ignores extras, so the request code keeps one
        // timeout per transaction.
        return PendingIntent.getBroadcast(
                context,
                (int) (transactionId & Integer.MAX_VALUE),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
