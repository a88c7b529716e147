/*
 * Handles incoming SMS broadcasts by joining the message parts and offering the text to a chain of
 * other handlers. Whatever is left and looks like M-Pesa is handled either as a reversal or as a
 * payment. process runs the payment pipeline: duplicate check, blacklist, choice of receiving
 * phone, rejection of business or masked payers, offer choice, closing hours, relay hand-off,
 * daily-limit top-up, pause, credit, and handling of unmatched amounts. A payment that passes all
 * of these is queued and the USSD queue is started. Most exits broadcast a dashboard refresh.
 */
package com.weltaren;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class MpesaSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        // Logged-out workers ignore every SMS.
        if (!ShopAccount.hasAccount(context) || !ShopAccount.isSignedIn(context)) return;

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        // One byte-array PDU for each part of a multipart message.
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) return;

        String format = bundle.getString("format");
        StringBuilder body = new StringBuilder();
        String sender = "";
        long timestamp = System.currentTimeMillis();

        // Parts are joined in order, and the sender and timestamp come from the last part.
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
            sender = sms.getDisplayOriginatingAddress();
            body.append(sms.getMessageBody());
            timestamp = sms.getTimestampMillis();
        }

        String messageBody = body.toString();
        // Other handlers look at the SMS first; some of them consume it.
        try {
            // Each handler's exceptions are swallowed so that one failure cannot stop the rest. A
            // true result ends processing; the results of TokenPurchase and DeliveryCheck are
            // ignored.
            if (RelaySms.handle(context, sender, messageBody)) return;
        } catch (Exception ignored) {}
        try {
            TokenPurchase.handleSms(context, sender, messageBody);
        } catch (Exception ignored) {}
        try {
            if (SafBalances.onSms(context, sender, messageBody)) return;
        } catch (Exception ignored) {}
        try {
            DeliveryCheck.onSms(context, sender, messageBody);
        } catch (Exception ignored) {}
        try {
            if (CustomerPerks.onCustomerSms(context, sender, messageBody)) return;
        } catch (Exception ignored) {}
        try {
            if (FakeSms.check(context, sender, messageBody)) return;
        } catch (Exception ignored) {}
        try {
            if (SmsStatus.handle(context, sender, messageBody)) return;
        } catch (Exception ignored) {}
        try {
            if (SmsOffers.handle(context, sender, messageBody)) return;
        } catch (Exception ignored) {}
        if (!MpesaParser.looksLikeMpesa(sender, messageBody)) return;

        DatabaseHelper db = new DatabaseHelper(context);
        // Checked before parse, because isIncoming rejects any text mentioning a reversal.
        if (MpesaReversalParser.isReversal(sender, messageBody)) {
            String receipt = MpesaReversalParser.extractOriginalReceipt(messageBody);
            MpesaReversalResult result = db.applyMpesaReversal(receipt, messageBody);
            // Only a transaction that was mid-USSD has a pending timeout to cancel.
            if (result.transactionId > 0 &&
                    "USSD_RUNNING".equals(result.previousStatus)) {
                UssdTimeoutScheduler.cancel(context, result.transactionId);
            }
            sendRefresh(context);
            return;
        }
        MpesaPayment payment = MpesaParser.parse(messageBody, sender, timestamp);
        // The receipt is the duplicate key, so a payment without one is dropped.
        if (payment == null || payment.amount <= 0 || payment.receipt.isEmpty()) return;
        process(context, payment, messageBody, false, null);
    }

    /**
     * useReceipt is cleared in finally, so the tie is removed even when processing throws.
     */
    static void process(Context context, MpesaPayment payment, String messageBody,
                        boolean fromRelay, String relayCustomerPhone) {
        // Tie customer messages to this receipt while the payment is processed.
        CustomerSms.useReceipt(payment == null ? null : payment.receipt);
        try {
            processPayment(context, payment, messageBody, fromRelay, relayCustomerPhone);
        } finally {
            CustomerSms.useReceipt(null);
        }
    }

    private static void processPayment(Context context, MpesaPayment payment, String messageBody,
                        boolean fromRelay, String relayCustomerPhone) {
        DatabaseHelper db = new DatabaseHelper(context);
        if (payment == null || payment.amount <= 0 || payment.receipt == null || payment.receipt.isEmpty()) return;
        String rawMessage = messageBody == null ? "" : messageBody;
        // A repeated receipt, such as the same SMS arriving again or being relayed, ends here
        // without a refresh.
        if (db.receiptExists(payment.receipt)) return;

        // Saved before any branch, so the SMS of every new receipt is kept even if it is rejected
        // later.
        db.saveOrderSms(payment.receipt, rawMessage);

        // Load the offers before any branch needs them.
        OfferRules.ensureLoaded(context);

        boolean isTestOrder = TestOrders.isTest(payment.receipt);
        if (!isTestOrder) {
            CustomerSms.rememberName(context, payment.senderPhone,
                    CustomerNames.fromSms(rawMessage));
        }
        // Relayed payments skip the blacklist and opening-hours checks.
        if (!fromRelay && Blacklist.isBlocked(context, payment.senderPhone)) {
            sendRefresh(context);
            return;
        }

        String requestedOffer = payment.offerCode == null ? "" : payment.offerCode.trim();
        // Falls back to the current time when the payment time is zero or negative.
        long verifiedAt = payment.time > 0 ? payment.time : System.currentTimeMillis();

        // Relayed payments are never matched to a pending request.
        PendingRequest matchedRequest = fromRelay ? null
                : db.matchPendingRequestByAmount(payment.amount, requestedOffer, verifiedAt);

        // Deliver to the relay's customer, the account number, the pending request's
        // receiver, or the payer, in that order.
        String orderPhone = relayCustomerPhone != null && !relayCustomerPhone.isEmpty()
                ? relayCustomerPhone
                : MpesaParser.validPhone(payment.accountPhone)
                ? payment.accountPhone
                : matchedRequest != null && matchedRequest.receiverPhone != null
                && !matchedRequest.receiverPhone.isEmpty()
                ? matchedRequest.receiverPhone : payment.senderPhone;
        // Only reached without a usable phone; fromBusiness is true when the text shows neither a
        // payer number nor a masked one.
        if (!MpesaParser.validPhone(orderPhone) && !fromRelay
                && MpesaParser.fromBusiness(rawMessage)) {
            // Money from a business is only logged, not turned into an order.
            db.addLog("M-Pesa money " + payment.receipt + " (KES " + payment.amount
                    + ") came from a business, not a customer's phone - not an order: "
                    + (rawMessage.length() > 140 ? rawMessage.substring(0, 140) + "\u2026"
                            : rawMessage));
            return;
        }
        if (!MpesaParser.validPhone(orderPhone)) {
            String masked = MpesaParser.maskedPayer(rawMessage);
            String phoneHint = masked == null || masked.isEmpty() ? "" : " (" + masked + ")";
            // When no mask is available, the invalid orderPhone is recorded in its place.
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt,
                    masked == null || masked.isEmpty() ? orderPhone : masked,
                    payment.amount, OfferRules.findExact(payment.amount), "FAILED",
                    "Masked number: M-Pesa hid the customer's number" + phoneHint +
                    ", which happens with Send Money. Nothing was sent. Ask the customer to pay to your Till or Paybill");
            db.addLog("Payment " + payment.receipt + " failed: masked number" + phoneHint);
            sendRefresh(context);
            return;
        }

        // The offer code comes from the payment first, and from the matched request otherwise.
        if (requestedOffer.isEmpty()) {
            requestedOffer = matchedRequest == null ? "" : matchedRequest.offerCode;
        }
        Offer exactOffer = requestedOffer == null || requestedOffer.isEmpty()
                ? OfferRules.findExact(payment.amount)
                : OfferPolicy.selected(requestedOffer, payment.amount);
        // A requested offer is dropped when it is inactive or its price differs from the amount
        // paid, e.g. a code for a 100 offer paid with 50 falls back to findExact(50).
        if (exactOffer != null && (!exactOffer.active || exactOffer.amount != payment.amount)) {
            exactOffer = null;
        }
        if (exactOffer == null) exactOffer = OfferRules.findExact(payment.amount);
        // exactOffer may still be null here and is saved as it stands.
        if (!fromRelay && !OperatingHours.isOpen(context)) {
            CustomerSms.sendClosed(context, payment.senderPhone, payment.amount);
            // Kept like an order paid while selling is paused, for the receiver and offer worked
            // out above; the queue sends it once the shop opens.
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, orderPhone,
                    payment.amount, exactOffer, "WORKER_PAUSED", "Paid while the shop was closed");
            if (matchedRequest != null) db.markPendingRequestMatched(matchedRequest.id);
            java.util.Calendar opens = java.util.Calendar.getInstance();
            opens.set(java.util.Calendar.HOUR_OF_DAY, OperatingHours.getOpenHour(context));
            opens.set(java.util.Calendar.MINUTE, 0);
            // The next opening is today at the open hour on the hour, or tomorrow if that time has
            // passed; e.g. with opening at 7, 21:00 gives tomorrow 07:00 and 06:30 gives today
            // 07:00.
            if (opens.getTimeInMillis() <= System.currentTimeMillis()) opens.add(java.util.Calendar.DAY_OF_YEAR, 1);
            ShopCare.wakeAt(context, opens.getTimeInMillis(), 7306);
            sendRefresh(context);
            return;
        }

        if (!fromRelay && "RELAY".equals(Relay.role(context))) {
            String requestCode = !requestedOffer.isEmpty() ? requestedOffer
                    : matchedRequest == null ? "" : matchedRequest.offerCode;
            Offer relayOfferRecord = !requestCode.isEmpty()
                    ? OfferPolicy.selected(requestCode, payment.amount)
                    : OfferRules.findExact(payment.amount);
            if (relayOfferRecord == null) relayOfferRecord = OfferRules.findExact(payment.amount);
            // If the hand-off fails, the payment continues on this phone.
            if (Relay.handOff(context, payment, rawMessage, orderPhone, relayOfferRecord)) {
                if (matchedRequest != null) db.markPendingRequestMatched(matchedRequest.id);
                sendRefresh(context);
                return;
            }
        }

        // Only non-test payments with no matched request, and either no requested offer or a
        // relayed origin, are offered to the daily limit; a true result ends processing, and an
        // exception lets it continue.
        if (!isTestOrder && (requestedOffer.isEmpty() || fromRelay) && matchedRequest == null) {
            try {
                if (DailyLimit.takeTopUp(context, payment, orderPhone)) {
                    sendRefresh(context);
                    return;
                }
            } catch (Exception ignored) {}
        }
        if (!AppPrefs.isWorkerActive(context)) {
            // Saved without an offer.
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, orderPhone,
                    payment.amount, null, "WORKER_PAUSED", fromRelay
                    ? "From the relay phone \u2013 selling is paused on this phone"
                    : "Worker is paused");
            sendRefresh(context);
            return;
        }
        int creditChange = 0;
        // With no matching offer, the customer's credit may cover a dearer one.
        if (exactOffer == null && !isTestOrder) {
            try {
                exactOffer = CustomerPerks.creditOffer(context,
                        payment.senderPhone, payment.amount);
                if (exactOffer != null) {
                    // E.g. a credit offer priced 100 paid with 80 gives 20; it is charged only
                    // after the order is queued.
                    creditChange = exactOffer.amount - payment.amount;
                }
            } catch (Exception ignored) {
                // Never let payment verification crash because menu data is unavailable.
            }
        }

        if (exactOffer == null) {
            String unmatchedReason = OfferRules.unmatchedReason(payment.amount, null);
            // The saved row's id is passed to offerChoices.
            long unmatchedId = db.saveWorkerTransaction("MPESA_SMS", payment.receipt,
                    orderPhone, payment.amount, null, "UNMATCHED", unmatchedReason);
            boolean sentChoices = false;
            if (!isTestOrder) {
                try {
                    sentChoices = CustomerPerks.offerChoices(context,
                            payment.senderPhone, payment.amount, unmatchedId);
                } catch (Exception ignored) {}
            }
            // Send the unmatched notice only when no offer choices went out.
            if (!isTestOrder && !sentChoices) {
                CustomerSms.sendUnmatched(context, payment.senderPhone,
                        payment.amount, AppPrefs.agentName(context));
            }
            sendRefresh(context);
            return;
        }

        String queuedPhone = MpesaParser.normalizePhone(payment.senderPhone);
        String paybillDetail = "";
        // Note when the Paybill account number differs from the payer's phone.
        if (!fromRelay && MpesaParser.validPhone(payment.accountPhone)
                && !payment.accountPhone.equals(queuedPhone)) {
            StringBuilder out = new StringBuilder(" \u2013 Paybill: sent to account number ")
                    .append(payment.accountPhone);
            if (!queuedPhone.isEmpty()) out.append(", paid by ").append(queuedPhone);
            paybillDetail = out.toString();
        }
        long txId = db.enqueuePaidOrder("MPESA_SMS", payment, orderPhone, exactOffer,
                (fromRelay ? "Payment from the relay phone \u2013 queued" : "Payment verified and queued") + paybillDetail);
        // -2 means no token balance; any other negative ends processing silently, and a positive
        // value is the transaction id.
        if (txId == -2L) {
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, orderPhone,
                    payment.amount, exactOffer, "INSUFFICIENT_TOKEN", "No token balance");
            if (!isTestOrder) {
                CustomerSms.sendNoTokens(context, orderPhone,
                        CustomerSms.offerLabel(exactOffer.code, exactOffer.name), payment.amount);
            }
            sendRefresh(context);
            return;
        }
        if (txId < 0) return;

        if (creditChange > 0) {
            try {
                CustomerPerks.creditSpent(context, payment.senderPhone, creditChange, txId);
            } catch (Exception ignored) {}
        }

        // On this path the pending request is marked only once the order is queued.
        if (matchedRequest != null) db.markPendingRequestMatched(matchedRequest.id);
        if (!isTestOrder) {
            CustomerSms.rememberName(context, orderPhone,
                    CustomerNames.nameFor(rawMessage, orderPhone));
            CustomerContacts.saveIfNew(context, rawMessage, orderPhone);
        }
        String productLabel = CustomerSms.offerLabel(exactOffer.code, exactOffer.name);
        if (!isTestOrder) {
            // A paused worker gets the paused notice and a busy USSD line gets the received
            // notice; otherwise no SMS is sent here.
            if (!AppPrefs.isWorkerActive(context)) {
                CustomerSms.sendPaused(context, orderPhone, productLabel, payment.amount);
            } else if (db.hasActiveUssdJob()) {
                // A USSD job is already running; this order waits in the queue.
                CustomerSms.sendReceived(context, orderPhone, productLabel, payment.amount);
            }
        }
        UssdQueueManager.startNext(context);
        sendRefresh(context);
    }

    private void dial(Context context, String number) {
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) return;

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UssdDialer.onSelectedSim(context, intent);
        context.startActivity(intent);
    }

    private static void sendRefresh(Context context) {
        Intent refresh = new Intent("com.weltaren.REFRESH_DASHBOARD");
        // Limits the broadcast to this app's own receivers.
        refresh.setPackage(context.getPackageName());
        context.sendBroadcast(refresh);
    }
}
