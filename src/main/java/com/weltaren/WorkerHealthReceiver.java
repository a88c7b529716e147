/*
 * Runs the health check when the alarm fires, and after boot or an app update also re-arms the
 * alarm first; nothing happens without a signed-in shop account.
 */
package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WorkerHealthReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ShopAccount.hasAccount(context) || !ShopAccount.isSignedIn(context)) return;
        String action = intent == null ? "" : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            WorkerHealthMonitor.schedule(context);
        }
        WorkerHealthMonitor.checkNow(context);
    }
}
