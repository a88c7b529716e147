package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms server polling and runs one sync kick in the background.
 */
public class ServerSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        ServerSync.startPolling(context); // re-arm the poller
        // The poll also paces the phone's own checks: resuming after a top-up, Safaricom balances.
        AirtimeResume.tick(context);
        SafBalances.maybeCheck(context);

        // goAsync keeps the broadcast open beyond onReceive. finish runs in finally so it is
        // always released, even if kick throws.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                ServerSync.kick(context);
                // An interrupt ends the wait early and goes straight to finish.
                Thread.sleep(20000); // keep the receiver alive while the sync runs
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }).start();
    }
}
