package com.weltaren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * What happens to an order once Safaricom has answered (or not).
 *
 * <ul>
 *   <li><b>Delivered</b> when Safaricom confirmed it, on screen or by a
 *       success SMS that names the customer's number.</li>
 *   <li><b>Check delivery</b> when Safaricom named another number or offer,
 *       or did not give a clear answer. The order is parked for the client,
 *       who gets a notification, and may be sent again once by itself.</li>
 *   <li><b>Low airtime</b>: nothing was bought, the order goes back to the
 *       queue and selling is paused until a top-up.</li>
 * </ul>
 */
public final class DeliveryCheck {

    /** The reserved status value shown in the app. */
    public static final String STATUS = "CHECK_DELIVERY";

    private DeliveryCheck() {}

    /**
     * Safaricom confirmed the sale: mark it delivered and move on to the
     * next order.
     */
    public static void delivered(Context c, long orderId, String evidence) {
        // Feed the health strip while this is still the current job.
        if (WorkerPrefs.txId(c) == orderId) {
            try {
                OfferHealth.ok(c, WorkerPrefs.smartCode(c));
            } catch (Exception ignored) {}
        }

        confirm(c, orderId, evidence);

        // The order is over: wipe its retry notes.
        ShopCare.clearRetry(c, orderId);

        finishJob(c);

        // Push the sale to the server right away.
        ServerSync.kick(c);
        ShopCare.afterSale(c);
        // A sale has ended with this confirmation: let the balance tracker know.
        try {
            SafBalances.afterSale(c);
        } catch (Exception ignored) {}
    }

    /** A doubt: park the order for a human, notify the client, and retry
     *  once by itself after 90 s if it is not a wrong delivery and nothing
     *  confirms it in that time. */
    public static void hold(Context c, long orderId, String reason, boolean wrongDelivery) {
        hold(c, orderId, reason, wrongDelivery, !wrongDelivery);
    }

    /**
     * @param wrongDelivery true when Safaricom named a different bundle or number
     * @param safe true to send the order again once by itself if it is still
     *             unconfirmed after {@link #CHECK_RETRY_MS}
     */
    public static void hold(Context c, long orderId, String reason, boolean wrongDelivery, boolean safe) {
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            UssdTimeoutScheduler.cancel(c, orderId);
        } catch (Exception ignored) {
        }

        String chosenLine = SmartUssd.learnedLine(c, WorkerPrefs.smartCode(c));
        String status = (wrongDelivery ? "\u26A0 " : "") + reason
                + (chosenLine.isEmpty() ? "" : "  \u2022  App chose: " + chosenLine)
                + "  \u2022  Airtime was used, so it was NOT sent again.";
        db.updateWorkerTransactionStatus(orderId, STATUS, status);
        db.addLog("Delivery needs checking for order " + orderId + ": " + reason);
        ServerSync.alert(c, wrongDelivery ? "wrong_delivery" : "check_delivery", reason);
        notifyClient(c,
                wrongDelivery ? "Check this sale \u2013 Safaricom named a different bundle or number"
                        : "Check this sale \u2013 Safaricom did not confirm it",
                "Order to " + OfferMatcher.toLocal(WorkerPrefs.receiver(c))
                        + ". Open Orders > Check to confirm.");

        if (safe && orderId > 0) scheduleAutoRetry(c, orderId);
        finishJob(c);
    }

    private static SharedPreferences retryPrefs(Context c) {
        return c.getSharedPreferences("check_retry", Context.MODE_PRIVATE);
    }

    /** One quiet retry 90 s after a held sale if Safaricom has still
     *  not confirmed it. Survives an app restart via a sweep; never
     *  repeats for the same order. */
    static final long CHECK_RETRY_MS = 90000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static void scheduleAutoRetry(Context c, long orderId) {
        final Context app = c.getApplicationContext();
        SharedPreferences p = retryPrefs(app);
        if (p.getBoolean("done_" + orderId, false)) return;
        p.edit().putLong("at_" + orderId, System.currentTimeMillis()).apply();
        MAIN.postDelayed(() -> autoRetry(app, orderId), CHECK_RETRY_MS);
    }

    /** Pick up any retry whose timer was lost to an app restart. */
    public static void sweepAutoRetries(Context c) {
        SharedPreferences p = retryPrefs(c);
        long now = System.currentTimeMillis();
        for (String key : new ArrayList<>(p.getAll().keySet())) {
            if (!key.startsWith("at_")) continue;
            long at = p.getLong(key, 0);
            if (now - at < CHECK_RETRY_MS) continue;    // not due yet
            try {
                autoRetry(c, Long.parseLong(key.substring(3)));
            } catch (Exception ignored) {}
        }
    }

    private static synchronized void autoRetry(Context c, long orderId) {
        SharedPreferences p = retryPrefs(c);
        p.edit().remove("at_" + orderId).apply();
        // Only ever one automatic retry per order, however many entry
        // points (timer, sweep) call in.
        if (p.getBoolean("done_" + orderId, false)) return;

        DatabaseHelper db = new DatabaseHelper(c);
        // Confirmed in the meantime, or the client already decided: do nothing.
        if (!db.transactionHasStatus(orderId, STATUS)) return;

        p.edit().putBoolean("done_" + orderId, true).apply();
        db.clearTransactionRetry(orderId);
        // Fresh start: forget the order's retry notes.
        ShopCare.clearRetry(c, orderId);
        db.updateWorkerTransactionStatus(orderId, "READY_FOR_USSD",
            "Safaricom did not confirm it and no confirmation SMS came in 90 s"
            + " - sent again automatically (only once)");
        db.addUssdStep(orderId, "info",
            "No confirmation from Safaricom - sending again (once)");
        db.addLog("Order " + orderId + ": not confirmed in 90 s - sent again automatically");
        refresh(c);
        UssdQueueManager.scheduleNext(c);
    }

    /** The USSD itself refused the sale: not enough airtime and nothing
     *  was bought. Not a wrong delivery - send the order back so it goes
     *  through once the selling SIM has been topped up. */
    public static void lowAirtime(Context c, long orderId) {
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            UssdTimeoutScheduler.cancel(c, orderId);
        } catch (Exception ignored) {
        }
        db.updateWorkerTransactionStatus(orderId, "READY_FOR_USSD",
                "Not enough airtime on the selling SIM. Nothing was bought. "
                        + "Top up airtime, then resume automation \u2013 it will be sent then.");
        // Pause the worker instead of looping on the order. Automation
        // resumes either through AirtimeResume or when the client taps Resume.
        AppPrefs.setWorkerActive(c, false);
        db.addLog("Automation paused: not enough airtime - it resumes by itself after a top-up");
        AirtimeResume.paused(c);
        ServerSync.alert(c, "low_airtime", "Selling paused: not enough airtime on the selling SIM");
        notifyClient(c, "Top up airtime \u2013 selling is paused",
                "A customer's order is waiting. Top up the selling SIM \u2013 selling resumes by itself within "
                        + "a few minutes (or tap Resume on Home).");
        WorkerPrefs.stop(c);
        refresh(c);
    }

    /**
     * Marks an order delivered, for example from the final USSD window or
     * an inbound Safaricom success SMS. Does nothing for an unknown order
     * or one that is already delivered.
     */
    public static void confirm(Context c, long orderId, String evidence) {
        DatabaseHelper db = new DatabaseHelper(c);
        String[] order = db.orderById(orderId);
        if (order == null) return;
        if ("DELIVERED".equals(order[6])) return;
        db.updateWorkerTransactionStatus(orderId, "DELIVERED", evidence);
        // Record the purchase against the customer.
        db.recordDeliveredCustomerPurchase(orderId);
        try {
            UssdRetryManager.markSuccessful(c, orderId);
        } catch (Exception ignored) {
        }
        // Tell the person who paid that their bundle has arrived.
        CustomerSms.sendForOrder(c, "bundle_delivered", orderId);
        // Let the customer perks react to the delivery.
        try {
            CustomerPerks.onDelivered(c, orderId);
        } catch (Exception ignored) {
        }
        refresh(c);
    }

    /**
     * A phone text arrived. A Safaricom success SMS that names the
     * customer's number confirms a parked "check delivery" order from the
     * last 24 h; otherwise it is noted on a recent sent order to that number.
     *
     * @param sender who the text was from
     * @param body   what it said
     */
    public static void onSms(Context c, String sender, String body) {
        if (body == null || sender == null) return;
        // M-PESA messages are part of the payment trail, not network delivery proof.
        if (!fromNetwork(sender)) return;
        if (!DeliveryText.saysSuccess(body)) return;

        DatabaseHelper db = new DatabaseHelper(c);
        // Doubts keep their "needs checking" status for up to 24 h.
        // Confirm by recipient.
        long windowStart = System.currentTimeMillis() - SMS_WINDOW_MS;
        for (String[] doubt : db.checkDeliveryOrders(windowStart)) {
            if (!DeliveryText.mentionsPhone(body, doubt[1])) continue;
            Offer offer = OfferRules.findByCode(doubt[3]);
            String validity = offer == null ? null : offer.validity;
            // A success SMS with an explicit wrong size/duration/number is
            // not proof for that parked row. Leave it visible and pessimistic.
            if (DeliveryText.mismatch(body, doubt[2], validity, doubt[1]) != null) continue;
            confirm(c, Long.parseLong(doubt[0]), "Confirmed by Safaricom SMS: "
                    + DeliveryText.clip(body));
            db.addUssdStep(Long.parseLong(doubt[0]), "netsms", body);
            return;
        }

        for (String[] order : db.recentSentOrders(System.currentTimeMillis() - 3_600_000L)) {
            long id = Long.parseLong(order[0]);
            // Only proof that names the exact recipient, so an unrelated
            // Safaricom success is not noted on the wrong order.
            if (!DeliveryText.mentionsPhone(body, order[1])) continue;
            if (db.hasUssdStep(id, "netsms")) continue;
            db.addUssdStep(id, "netsms", body);
            return;
        }
    }

    /**
     * The sender looks like Safaricom's network (an alphanumeric name other
     * than M-PESA, or a short service code of up to six digits) rather than
     * a person's phone number.
     */
    static boolean fromNetwork(String sender) {
        String s = sender.trim();
        if (s.matches(".*[A-Za-z].*")) {
            // M-PESA messages are for the client, but they are not network
            // delivery confirmations.
            String u = s.toUpperCase();
            return !(u.contains("MPESA") || u.contains("M-PESA"));
        }
        String digits = s.replaceAll("[^0-9]", "");
        return digits.length() > 0 && digits.length() <= 6;   // numeric service code only
    }

    private static void finishJob(Context c) {
        WorkerPrefs.stop(c);
        UssdQueueManager.scheduleNext(c);
        refresh(c);
    }

    private static void refresh(Context c) {
        Intent refresh = new Intent("com.weltaren.REFRESH_DASHBOARD");
        refresh.setPackage(c.getPackageName());
        c.sendBroadcast(refresh);
    }

    /**
     * Tells the client in the notification bar that a sale needs their
     * attention.
     */
    private static void notifyClient(Context c, String title, String body) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "Sales to check", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("When a sale needs your attention");
                nm.createNotificationChannel(ch);
            }
            // Tap opens the app through the access gate.
            Intent open = new Intent(c, AccountAccessActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, 6202,
                    open, PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            nm.notify(6202, b.build());
        } catch (Exception ignored) {
            // A failed notification must never block recording the doubt.
        }
    }

    private static final String CHANNEL = "delivery_check";
    // A Safaricom success message is trusted for a full day.
    private static final long SMS_WINDOW_MS = 24L * 60L * 60L * 1000L;
}
