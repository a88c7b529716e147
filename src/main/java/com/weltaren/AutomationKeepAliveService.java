package com.weltaren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Keeps the process in the foreground while a sale (or a balance probe) is dialled and answered,
 * so the phone does not sleep between the USSD screens. The wake lock ends by itself after two
 * minutes in case the sale never releases it.
 */
public class AutomationKeepAliveService extends Service {
    private static final String CHANNEL = "selling";
    private static final int NOTIFICATION_ID = 7401;
    private static final long LOCK_MILLIS = 2 * 60_000L;
    private static PowerManager.WakeLock saleLock;

    /** Takes a fresh wake lock for this sale and puts the service in the foreground. */
    public static synchronized void wakeForSale(Context context) {
        Context app = context.getApplicationContext();
        try {
            if (saleLock == null) {
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                saleLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weltaren:sale");
                saleLock.setReferenceCounted(false);
            }
            saleLock.acquire(LOCK_MILLIS);
        } catch (Exception ignored) {
        }
        try {
            Intent intent = new Intent(app, AutomationKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent);
            else app.startService(intent);
        } catch (Exception ignored) {
            // Starting a foreground service from the background can be refused; the wake lock
            // alone still keeps the sale going.
        }
    }

    /** Ends the sale's wake lock; the service itself stays until the system stops it. */
    public static synchronized void releaseSaleLock() {
        try {
            if (saleLock != null && saleLock.isHeld()) saleLock.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Selling",
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_bolt).setContentTitle("Selling bundles")
                .setContentText("Sending paid orders").setOngoing(true);
        try {
            startForeground(NOTIFICATION_ID, b.build());
        } catch (Exception ignored) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
