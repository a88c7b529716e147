package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles a USSD run that is still marked running when its timeout is due: the
 * order is treated as delivered, held for checking, or put back in the queue.
 */
public class UssdTimeoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // -1 marks a missing extra. Only negative ids are ignored, so 0 still gets through.
        long transactionId = intent.getLongExtra(UssdTimeoutScheduler.EXTRA_TRANSACTION_ID, -1);

        if (transactionId < 0) {
            return;
        }

        DatabaseHelper db = new DatabaseHelper(context);

        // A finished run changes the row before its timeout is due. An unchanged
        // USSD_RUNNING row therefore means no callback completed or failed it.
        if (!db.transactionHasStatus(transactionId, "USSD_RUNNING")) {
            return;
        }

        db.addLog("USSD timeout detected for transaction " + transactionId);

        // A paid run with no error from Safaricom counts as delivered, never dialled again.
        if (WorkerPrefs.txId(context) == transactionId && SmartUssd.paid(context)) {
            DeliveryCheck.delivered(context, transactionId,
                    "Paid with airtime, no error from Safaricom");
            return;
        }

        // The steps seen in this run, if it is the live one.
        String trace = WorkerPrefs.txId(context) == transactionId
                ? WorkerPrefs.trace(context) : "";

        // A success message in the trace holds the order for checking instead of retrying it.
        if (!trace.isEmpty() && DeliveryText.saysSuccess(trace)) {
            db.addUssdStep(transactionId, "result",
                    "Safaricom showed a success message \u2013 held for checking, not sent again");
            DeliveryCheck.hold(context, transactionId,
                    "Safaricom showed a success message, but the app could not confirm it was this offer. Last steps: " + trace,
                    false);
            return;
        }

        // Otherwise put the order back in the queue with what was seen.
        UssdRetryManager.requeueLater(context, transactionId,
                "Safaricom did not answer in time. " + (trace.isEmpty()
                        ? "No Safaricom menu appeared on the phone (check the SIM, airtime and that Accessibility is on)."
                        : "Last steps: " + trace));
    }
}
