/*
 * On each broadcast, calls DailyLimit.releaseDue and starts the next USSD queue item only when it
 * returns a positive count.
 */
package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyLimitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (DailyLimit.releaseDue(ctx) > 0) {
            UssdQueueManager.startNext(ctx);
        }
    }
}
