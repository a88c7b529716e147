package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Decides whether a failed USSD order is retried, put back in the queue or failed.
 *
 * <p>TEST orders use the transaction retry counter. Other orders go back in the
 * queue with a growing wait, unless the customer's number is invalid.</p>
 */
public final class UssdRetryManager {

    /** Automatic retries allowed for TEST orders. */
    private static final int MAX_RETRIES = 0;

    /** Waits, in seconds, between re-queues after Safaricom could not serve an order. */
    private static final int[] ABANDON_WAIT_SEC = {10, 20, 30, 60, 120};

    /** Wait, in seconds, once ABANDON_WAIT_SEC is used up. */
    private static final int LONG_WAIT_SEC = 180;

    /** Re-queues a TEST order gets before it is failed. */
    private static final int MAX_ABANDONS = 3;

    /** Waits, in seconds, while the offer is not on Safaricom's menu. */
    private static final int[] OFFER_WAIT_SEC = {60, 120, 300, 600};

    /** SharedPreferences: consecutive network trouble count and rest time. */
    private static final String NET = "ussd_net";

    private UssdRetryManager() {
    }

    /**
     * Handles a failed run for a USSD worker request.
     *
     * <p>Non-test orders are re-queued unless the number is invalid. TEST orders are
     * retried up to MAX_RETRIES times and then marked FAILED.</p>
     */
    public static void handleFailure(Context context, long transactionId, String reason) {
        // Only non-test orders get the early bad-number exit; a TEST order with a bad number goes
        // through the retry counter like any other TEST failure.
        boolean test = isTestOrder(context, transactionId);

        // Sender-side / permanent validation failures must NOT be re-queued - retrying a
        // wrong or dead customer number just fails again. Fail the order now.
        if (!test && badNumber(reason)) {
            failNow(context, transactionId, reason);
            return;
        }

        // requeueLater checks badNumber again, so callers that reach it directly still fail bad
        // numbers instead of re-queuing them.
        if (!test) {
            requeueLater(context, transactionId, reason);
            return;
        }

        DatabaseHelper db = new DatabaseHelper(context);

        // Cancel the pending timeout before the status changes, so a late timer or backup alarm
        // does not handle this run a second time.
        UssdTimeoutScheduler.cancel(context, transactionId);

        // The stored retry count goes up before the limit check. With MAX_RETRIES at 0, any count
        // of 1 or more goes straight to FAILED.
        int attempts = db.incrementTransactionRetry(transactionId);

        WorkerPrefs.stop(context);

        if (attempts <= MAX_RETRIES) {
            int waitSeconds = ShopCare.delayRetry(context, transactionId, attempts);
            // Integer division drops seconds: 45 gives "45 sec", 90 gives "1 min", 120 gives "2
            // min".
            String gap = waitSeconds < 60 ? waitSeconds + " sec" : waitSeconds / 60 + " min";
            db.updateWorkerTransactionStatus(transactionId,
                    "READY_FOR_USSD",
                    reason + ". Automatic retry " + attempts + " of " + MAX_RETRIES
                            + " in " + gap);

            db.addLog("Transaction " + transactionId + " returned to queue for retry");
        } else {
            db.updateWorkerTransactionStatus(transactionId,
                    "FAILED",
                    reason + ". Not retried automatically - tap Retry when ready");

            CustomerSms.sendForOrder(context, "failed_transaction", transactionId);

            db.addLog("Transaction " + transactionId + " failed - moved to Failed, queue continues");
        }

        // This order's USSD is finished either way (waiting for a retry, or FAILED) - hand
        // the phone to the next customer.
        UssdQueueManager.scheduleNext(context);
    }

    /**
     * An order counts as a test when it has no id or no row, when the live run is a
     * verify or dry run, or when its product name or note says TEST.
     */
    static boolean isTestOrder(Context context, long transactionId) {
        // Zero or negative ids have no row to read, so they are treated as tests and never
        // re-queued as real orders.
        if (transactionId <= 0) {
            return true;
        }

        try {
            // A live USSD run knows exactly which order it is - trust that first.
            if (WorkerPrefs.txId(context) == transactionId
                    && (WorkerPrefs.isVerify(context) || WorkerPrefs.isDry(context))) {
                return true;
            }

            // Column 1 holds the product name and column 9 the note.
            String[] order = new DatabaseHelper(context).orderById(transactionId);

            if (order == null) {
                return true;
            }

            // Locale.US keeps the upper-casing of "TEST" independent of the device language.
            String productName = order[1] == null ? "" : order[1].toUpperCase(Locale.US);

            // The note column may be missing from shorter rows.
            String note = order.length > 9 && order[9] != null
                    ? order[9].toUpperCase(Locale.US) : "";

            // The product must start with TEST, but the note may contain it anywhere.
            return productName.startsWith("TEST") || note.contains("TEST");
        } catch (Exception error) {
            // When the database cannot be read, treat it as a real order.
            return false;
        }
    }

    /** Re-queues plus offer waits this order has had so far. */
    public static int tries(Context context, long transactionId) {
        SharedPreferences abandon = context.getSharedPreferences("ussd_abandon", Context.MODE_PRIVATE);
        // Sums the two separate counters. Either key is missing until its path has run, which
        // reads as 0.
        return abandon.getInt("n_" + transactionId, 0) + abandon.getInt("offer_" + transactionId, 0);
    }

    /**
     * Sender-side validation failure (bad / non-Safaricom / dead number). Retrying these is
     * pointless, so the order is failed instead.
     */
    static boolean badNumber(String reason) {
        // The match ignores case and needs only a substring, so wording around the phrase does not
        // matter. A null reason never matches.
        String text = reason == null ? "" : reason.toLowerCase(Locale.US);
        return text.contains("number is not valid") || text.contains("invalid number")
                || text.contains("invalid phone") || text.contains("invalid msisdn")
                || text.contains("invalid mobile") || text.contains("invalid recipient")
                || text.contains("not a safaricom") || text.contains("not a valid safaricom");
    }

    /** Fails a sender-side-validation order immediately (no retry), then moves the queue on. */
    static void failNow(Context context, long transactionId, String reason) {
        DatabaseHelper db = new DatabaseHelper(context);
        UssdTimeoutScheduler.cancel(context, transactionId);
        WorkerPrefs.stop(context);
        // The retry counter is not touched, so a later manual retry starts from whatever count is
        // stored.
        db.updateWorkerTransactionStatus(transactionId, "FAILED",
                reason + ". The customer's number cannot get bundles, so it is not tried again - check the number with the customer");
        CustomerSms.sendForOrder(context, "failed_transaction", transactionId);
        db.addLog("Order " + transactionId + " failed: the customer's number is not valid");
        UssdQueueManager.scheduleNext(context);
    }

    /** Tells the customer their order is still coming - at most once per order. */
    static void stillComing(Context context, long transactionId, boolean offerMissing) {
        SharedPreferences abandon = context.getSharedPreferences("ussd_abandon", Context.MODE_PRIVATE);
        // The "told_" flag is cleared only by markSuccessful, so the customer gets at most one
        // message per order until it succeeds.
        if (abandon.getBoolean("told_" + transactionId, false)) {
            return;
        }
        // The flag is written before sending, so a send that throws is not tried again on the next
        // failure.
        abandon.edit().putBoolean("told_" + transactionId, true).apply();
        try {
            CustomerSms.sendStillComing(context, transactionId, offerMissing);
        } catch (Exception ignored) {
        }
    }

    /** The offer is not on Safaricom's menu right now: put the order back and look again later. */
    public static void waitForOffer(Context context, long transactionId, String reason) {
        DatabaseHelper db = new DatabaseHelper(context);
        UssdTimeoutScheduler.cancel(context, transactionId);
        WorkerPrefs.stop(context);

        SharedPreferences abandon = context.getSharedPreferences("ussd_abandon", Context.MODE_PRIVATE);
        int previous = abandon.getInt("offer_" + transactionId, 0);
        int count = previous + 1;
        // This is separate from the "n_" re-queue counter and does not feed networkTrouble, so an
        // offer missing from the menu never rests the queue.
        abandon.edit().putInt("offer_" + transactionId, count).apply();

        // Counts past the table stay on the last entry: 1 gives 60 s, 2 gives 120 s, 3 gives 300
        // s, and 4 or more give 600 s.
        int waitSeconds = OFFER_WAIT_SEC[Math.min(count, OFFER_WAIT_SEC.length) - 1];
        // Every OFFER_WAIT_SEC entry is a whole number of minutes, so minutes alone are exact.
        String gap = waitSeconds / 60 + " min";
        ShopCare.delayRetrySeconds(context, transactionId, waitSeconds);
        db.updateWorkerTransactionStatus(transactionId, "READY_FOR_USSD",
                reason + ". No airtime was used. Looked for again in " + gap + " (try " + (previous + 2)
                        + ") - or tap Send another offer to sort it now");
        db.addUssdStep(transactionId, "info", "Offer not on Safaricom's menu now - looking again in " + gap);
        db.addLog("Order " + transactionId + ": offer not on Safaricom's menu - waiting " + gap);
        stillComing(context, transactionId, true);
        UssdQueueManager.scheduleNext(context);
    }

    /**
     * Counts one more network failure in a row and rests the queue: 3 s, 5 s, then
     * doubling from 10 s up to one minute.
     */
    static void networkTrouble(Context context) {
        SharedPreferences net = context.getSharedPreferences(NET, Context.MODE_PRIVATE);
        int streak = net.getInt("k", 0) + 1;
        long rest;
        if (streak == 1) {
            rest = 3000L;
        } else if (streak == 2) {
            rest = 5000L;
        } else {
            // Streak 3 gives 10 s, 4 gives 20 s, 5 gives 40 s, and 6 or more give 80 s capped to
            // 60 s. The inner min stops the shift from growing with long streaks.
            rest = Math.min(60000L, 10000L << Math.min(streak - 3, 3));
        }
        // Taking the max means a shorter new rest never cuts a longer one already set, including
        // one set by restFor.
        long until = Math.max(net.getLong("until", 0), System.currentTimeMillis() + rest);
        net.edit().putInt("k", streak).putLong("until", until).apply();
    }

    /**
     * Resets the network-trouble counter - it only ever measures a consecutive
     * streak, so a single success in between starts it over from zero.
     */
    public static void networkOk(Context context) {
        SharedPreferences net = context.getSharedPreferences(NET, Context.MODE_PRIVATE);
        // Skips the write when the counter and rest are already clear, which is the common case
        // after each success.
        if (net.getInt("k", 0) == 0 && net.getLong("until", 0) == 0) {
            return;
        }
        net.edit().putInt("k", 0).putLong("until", 0).apply();
    }

    /** Rests the queue for at least the given time; a longer rest already set is kept. */
    public static void restFor(Context context, long millis) {
        SharedPreferences net = context.getSharedPreferences(NET, Context.MODE_PRIVATE);
        long until = System.currentTimeMillis() + millis;
        // Only ever extends the rest, never shortens it.
        if (until > net.getLong("until", 0)) {
            net.edit().putLong("until", until).apply();
        }
    }

    /** The rest still owed, for the live log. 0 means the way is clear. */
    public static long restLeft(Context context) {
        long left = context.getSharedPreferences(NET, Context.MODE_PRIVATE)
                .getLong("until", 0) - System.currentTimeMillis();
        if (left <= 0) return 0;

        // Never report more than one minute.
        return Math.min(left, 60000L);
    }

    /**
     * Safaricom could not serve the order: put it back in the queue after a growing
     * wait so the next customer is served first. A TEST order is failed after
     * MAX_ABANDONS re-queues; other orders keep trying.
     */
    public static void requeueLater(Context context, long transactionId, String reason) {
        DatabaseHelper db = new DatabaseHelper(context);
        UssdTimeoutScheduler.cancel(context, transactionId);
        WorkerPrefs.stop(context);

        SharedPreferences abandon = context.getSharedPreferences("ussd_abandon", Context.MODE_PRIVATE);
        int previous = abandon.getInt("n_" + transactionId, 0);
        int tries = previous + 1;
        // The counter is saved before the bad-number check. That branch removes it again so it
        // does not leak into tries().
        abandon.edit().putInt("n_" + transactionId, tries).apply();
        // Every re-queue also counts as network trouble, including ones that then fail for a bad
        // number.
        networkTrouble(context);

        if (transactionId > 0 && badNumber(reason)) {
            abandon.edit().remove("n_" + transactionId).apply();
            failNow(context, transactionId, reason);
            return;
        }

        boolean test = isTestOrder(context, transactionId);
        // Non-test orders are re-queued with no limit. TEST orders are re-queued on tries 1 to 3
        // and failed on try 4. Zero or negative ids skip both branches and only move the queue on.
        if (transactionId > 0 && (!test || tries <= MAX_ABANDONS)) {
            // When tries is 1 to 5, previous indexes ABANDON_WAIT_SEC directly (10, 20, 30, 60,
            // 120 s). Tries 6 and up wait LONG_WAIT_SEC, 180 s.
            int waitSeconds = tries <= ABANDON_WAIT_SEC.length ? ABANDON_WAIT_SEC[previous] : LONG_WAIT_SEC;
            // A real order sends the "still coming" message once, on its fourth re-queue.
            if (!test && tries == MAX_ABANDONS + 1) {
                stillComing(context, transactionId, false);
            }
            String gap = waitSeconds < 60 ? waitSeconds + " s" : waitSeconds / 60 + " min";
            ShopCare.delayRetrySeconds(context, transactionId, waitSeconds);
            String progress = test
                    ? " - try " + (previous + 2) + " of 4"
                    : " (try " + (previous + 2) + ") - it keeps trying until it goes through";
            db.updateWorkerTransactionStatus(transactionId, "READY_FOR_USSD",
                    reason + ". No airtime was used. Tried again automatically in " + gap + progress);
            db.addUssdStep(transactionId, "info",
                    "Safaricom could not serve this try - serving the next customer first, back in " + gap);
            db.addLog("Order " + transactionId + ": Safaricom could not serve it, back in the queue in " + gap
                    + " (try " + tries + ")");
        } else if (transactionId > 0) {
            // The counter is dropped when the order fails, so a manual Retry starts the re-queue
            // waits from 10 s again.
            abandon.edit().remove("n_" + transactionId).apply();
            db.updateWorkerTransactionStatus(transactionId, "FAILED",
                    reason + ". Safaricom dropped the session " + tries + " times. No airtime was used - tap Retry when ready");
            CustomerSms.sendForOrder(context, "failed_transaction", transactionId);
        }
        UssdQueueManager.scheduleNext(context);
    }

    /** Keeps the order in the queue for the given number of seconds without counting a failure. */
    public static void holdInQueue(Context context, long transactionId, String reason, int waitSeconds) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Cancelling is best-effort here. A failure must not stop the order from being held.
        try {
            UssdTimeoutScheduler.cancel(context, transactionId);
        } catch (Exception ignored) {
        }
        WorkerPrefs.stop(context);
        // Neither the retry nor the re-queue counters change, so holding never moves an order
        // closer to FAILED.
        if (transactionId > 0) {
            ShopCare.delayRetrySeconds(context, transactionId, waitSeconds);
            db.updateWorkerTransactionStatus(transactionId, "READY_FOR_USSD",
                    reason + ". Still in the queue - it is sent automatically as soon as it can be");
        }
        UssdQueueManager.scheduleNext(context);
    }

    /** Clears this order's retry counters and the network-trouble streak after a success. */
    public static void markSuccessful(Context context, long transactionId) {
        UssdTimeoutScheduler.cancel(context, transactionId);
        new DatabaseHelper(context).clearTransactionRetry(transactionId);
        networkOk(context);

        SharedPreferences abandon = context.getSharedPreferences("ussd_abandon", Context.MODE_PRIVATE);
        // Removes all three per-order keys, so a later failure of this order starts fresh waits
        // and may send "still coming" again.
        abandon.edit().remove("n_" + transactionId).remove("offer_" + transactionId).remove("told_" + transactionId).apply();
    }
}
