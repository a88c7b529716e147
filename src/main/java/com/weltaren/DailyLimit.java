/*
 * Decides what happens to an order when the network replies that a number has already used its
 * daily *180 offer. hold() is the entry point: it stamps the phone's limit time, then sends a
 * fallback offer, holds the order until the limit resets, switches it to a refund, or fails it and
 * asks the customer to call. Holds live in their own preferences file as order id to release time,
 * and one shared alarm is re-armed by schedule(). releaseDue() puts due holds back in the USSD
 * queue. takeTopUp() lets an extra payment turn a held order into its fallback at once. Settings
 * and per-offer fallback choices share a third preferences file.
 */
package com.weltaren;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Handles Safaricom's "already recommended" answer, given when a number
 * already got a Bingwa offer today: sends a fallback offer, holds the order
 * until the limit resets, or turns it into a refund.
 */
public final class DailyLimit {

    /**
     * Settings file: the limit policy, the own-customers-only flag, the send-now extra and one
     * "callback_for_<code>" fallback choice per offer.
     */
    private static final String PREFS = "bingwa_prefs";
    /**
     * Maps a normalized phone number to the wall-clock millis of its last daily-limit reply.
     */
    private static final String PHONES = "limit_phones";
    /**
     * Maps an order id, written as a string, to the millis at which its hold is due.
     */
    private static final String HOLDS = "limit_holds";
    /**
     * Fixed request code, so every schedule() call replaces the same single pending alarm instead
     * of adding one.
     */
    private static final int ALARM_ID = 7310;

    /** Transaction status values written to the worker tables. */
    public static final String REFUND = "LIMIT_REFUND";
    /**
     * These status strings differ from the policy names kept under "limit_policy": the policy
     * "REFUND" leads to the status "LIMIT_REFUND".
     */
    public static final String TOMORROW = "LIMIT_TOMORROW";
    public static final String REFUNDED = "REFUNDED";

    /**
     * Only static helpers; never instantiated.
     */
    private DailyLimit() {
    }

    /** Current policy: CALLBACK (the default), REFUND, or TOMORROW. */
    public static String policy(Context context) {
        // The stored string is not validated. Any value other than "REFUND" or "TOMORROW" gives
        // the default path in hold(): the order fails and the customer is asked to call. The
        // fallback branch in hold() runs before the policy is read.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("limit_policy", "CALLBACK");
    }

    public static void setPolicy(Context context, String policy) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("limit_policy", policy)
                .apply();
    }

    /**
     * Exact, case-sensitive match on the stored policy.
     */
    public static boolean refundMode(Context context) {
        return "REFUND".equals(policy(context));
    }

    /** Stored "fallback for own customers only" setting, on by default. */
    public static boolean fallbackOwnOnly(Context context) {
        // Read only by hold(), and only when a fallback was found.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("fallback_own_only", true);
    }

    public static void setFallbackOwnOnly(Context context, boolean ownOnly) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("fallback_own_only", ownOnly).apply();
    }

    /** Extra KES added on top of the price difference for a send-now top-up. */
    public static int sendNowExtra(Context context) {
        // Clamped on read too, so a negative stored value never makes the top-up smaller.
        return Math.max(0, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("send_now_extra", 0));
    }

    public static void setSendNowExtra(Context context, int extra) {
        // Stored clamped to 0..1000: 1500 is saved as 1000 and -5 as 0.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("send_now_extra", Math.max(0, Math.min(extra, 1000))).apply();
    }

    /** Amount customer must pay to make fallback eligible; 0 means waits. */
    static int topUpFor(android.content.Context context, Offer backup, int original) {
        // Example: fallback KES 250, paid 200, extra 10 gives 50 + 10 = 60. A cheaper fallback at
        // 150 gives max(0, -50) + 10 = 10. With extra 0 a cheaper fallback gives 0, which callers
        // treat as no top-up on offer. A null fallback always gives 0, whatever the extra.
        return backup == null ? 0 : Math.max(0, backup.amount - original) + sendNowExtra(context);
    }

    /** True selects REFUND, false selects TOMORROW. */
    public static void setRefundMode(android.content.Context context, boolean refund) {
        // Cannot restore the default; use setPolicy with "CALLBACK" for that.
        setPolicy(context, refund ? "REFUND" : "TOMORROW");
    }

    /**
     * Empty means no choice is stored, so an automatic name-matched replacement may be used.
     * "NONE" turns off both the stored fallback and the automatic one.
     */
    public static String backupChoice(android.content.Context context, String offerCode) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("callback_for_" + offerCode, "");
    }

    public static void setBackupChoice(android.content.Context context, String offerCode,
                                       String backupCode) {
        // A null choice is stored as empty, which returns the offer to automatic replacement.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("callback_for_" + offerCode, backupCode == null ? "" : backupCode)
                .apply();
    }

    public static boolean isBingwaOffer(Offer offer) {
        // Callback-type offers never count, whatever their code.
        if (offer == null || OfferMatcher.isCallback(offer.type)) return false;
        // A blank USSD start falls back to the default code for the offer type before the prefix
        // test.
        String code = offer.ussdStart == null || offer.ussdStart.trim().isEmpty()
                ? OfferRoutes.defaultCode(offer.type) : offer.ussdStart.trim();
        return code.startsWith("*180");
    }

    public static boolean samePackage(OfferMatcher.Features primary, Offer candidate) {
        // Features are parsed from the candidate's core name plus its validity text, the same way
        // callers build the primary's features.
        OfferMatcher.Features second = OfferMatcher.features(OfferMatcher.coreName(candidate.name)
                + " " + (candidate.validity == null ? "" : candidate.validity));
        // The unit is picked from the primary in the order MB, minutes, SMS. MB match within 1
        // (1024 and 1024.5 match). Minutes and SMS must be equal. A primary with none of the three
        // never matches.
        boolean volume =
                primary.mb > 0 ? Math.abs(primary.mb - second.mb) < 1 :
                        primary.minutes > 0 ? primary.minutes == second.minutes :
                                primary.sms > 0 && primary.sms == second.sms;
        // The midnight flag must agree. Hours are compared, within 0.01, only when both sides give
        // a positive value.
        boolean time = primary.midnight == second.midnight &&
                (primary.hours <= 0 || second.hours <= 0 ||
                        Math.abs(primary.hours - second.hours) < .01);
        return volume && time;
    }

    /** The fallback chosen for this offer, if still eligible and on sale now. */
    public static Offer backupFor(android.content.Context context, Offer original) {
        // Orders for offers outside *180 never get a fallback.
        if (original == null || !isBingwaOffer(original)) return null;
        String choice = backupChoice(context, original.code);
        if (choice.isEmpty() || "NONE".equals(choice)) return null;
        Offer backup = OfferRules.findByCode(choice);
        // The stored choice is re-checked on every call, so a choice that has since gone inactive,
        // been disallowed or is outside its selling hours gives null.
        return eligibleBackup(backup, original) && OfferHours.openNow(backup.code) ? backup : null;
    }

    public static boolean eligibleBackup(Offer candidate, Offer original) {
        // Rejects the same object or code, inactive or disallowed offers, and anything that is
        // itself a *180 offer.
        if (candidate == null || original == null || candidate == original ||
                candidate.code == null || candidate.code.equals(original.code) ||
                !candidate.active || !OfferPolicy.allowed(candidate) || isBingwaOffer(candidate)) {
            return false;
        }
        // Unlike isBingwaOffer, the raw trimmed start is tested here, so a null or blank start
        // passes both prefix checks.
        String code = candidate.ussdStart == null ? "" : candidate.ussdStart.trim();
        String type = candidate.type == null ? "" : candidate.type.toUpperCase(Locale.US);
        return !code.startsWith("*180") && !code.startsWith("*188") &&
                !type.equals("SMS") && !type.endsWith("_SMS");
    }

    public static boolean isMinutesOrSms(Offer o) {
        // Public wrapper around the private check below.
        return isMinutesOrSmsOffer(o);
    }

    /**
     * PataMore replacement: the same package first, otherwise the one closest
     * in price, the cheaper one on a tie.
     */
    public static Offer pataMoreFor(Offer original, int paidAmount) {
        if (original == null) return null;
        OfferMatcher.Features requested = OfferMatcher.features(
                OfferMatcher.coreName(original.name) + " " +
                        (original.validity == null ? "" : original.validity));
        // bestRank starts at the largest int, so the first eligible candidate is always taken.
        Offer best = null; int bestRank = Integer.MAX_VALUE;
        for (Offer candidate : OfferRules.all()) {
            if (candidate == null || candidate.name == null ||
                    !eligibleBackup(candidate, original) || !OfferHours.openNow(candidate.code)) {
                continue;
            }
            // Lower-cased with every non-letter removed, so spaces, digits and punctuation in the
            // name do not stop the match.
            String normalized = candidate.name.toLowerCase(Locale.US)
                    .replaceAll("[^a-z]", "");
            if (!normalized.contains("patamore")) continue;
            // The first same-package candidate in OfferRules.all() order wins outright, whatever
            // its price.
            if (samePackage(requested, candidate)) return candidate;
            int distance = Math.abs(candidate.amount - paidAmount);
            // Distance is doubled and 1 is added for a dearer candidate, so a tie in distance goes
            // to the cheaper one. Paid 100: 90 ranks 20 and 110 ranks 21, so 90 wins. Paid 100: 80
            // ranks 40 and 110 ranks 21, so 110 wins. An equal rank keeps the earlier candidate.
            int rank = distance * 2 + (candidate.amount > paidAmount ? 1 : 0);
            if (rank < bestRank) { bestRank = rank; best = candidate; }
        }
        return best;
    }

    /**
     * Answers from the type when it can, otherwise from features parsed from the name.
     */
    private static boolean isMinutesOrSmsOffer(Offer o) {
        if (o == null) return false;
        String t = o.type == null ? "" : o.type.toUpperCase(Locale.US);
        // "DATA" in the type wins even if it also names minutes or SMS.
        if (t.contains("DATA")) return false;
        // "CALL" counts, but "CALLBACK" does not.
        if (t.contains("MIN") || t.contains("SMS") ||
                (t.contains("CALL") && !t.contains("CALLBACK"))) return true;
        OfferMatcher.Features f = OfferMatcher.features(OfferMatcher.coreName(o.name)
                + " " + (o.validity == null ? "" : o.validity));
        // Needs no data volume and at least some minutes or SMS.
        return f.mb <= 0 && (f.minutes > 0 || f.sms > 0);
    }

    /** True if this phone hit the daily limit at or after the start of today. */
    public static boolean limitedToday(Context context, String phone) {
        String key = MpesaParser.normalizePhone(phone);
        // A number that normalizes to empty is never limited.
        if (key.isEmpty()) return false;
        long last = context.getSharedPreferences(PHONES, Context.MODE_PRIVATE).getLong(key, 0);
        // Older stamps are kept but ignored. A missing phone reads as 0 and gives false.
        return last >= DailyLimitText.dayStart(System.currentTimeMillis());
    }

    /**
     * Removes only the stored hold. Any armed alarm stays, and releaseDue() later finds no entry
     * for this order.
     */
    public static void cancelHold(Context context, long orderId) {
        context.getSharedPreferences(HOLDS, Context.MODE_PRIVATE)
                .edit()
                .remove(String.valueOf(orderId))
                .apply();
    }

    /**
     * Was this number already served today? True if it hit the daily limit
     * today. Otherwise asks the database for today's delivered orders and
     * compares the requested type with the types already delivered.
     */
    public static boolean alreadyServedToday(android.content.Context context, String phone,
                                             String offerType) {
        String key = MpesaParser.normalizePhone(phone);
        if (key.isEmpty()) return false;
        long today = DailyLimitText.dayStart(System.currentTimeMillis());
        long last = context.getSharedPreferences(PHONES, Context.MODE_PRIVATE).getLong(key, 0);
        if (last >= today) return true;            // known instantly, no database scan

        String wanted = offerType == null ? "" : offerType.toUpperCase(Locale.US);
        // With no offer type, only the stamp from hold() can say yes.
        if (wanted.isEmpty()) return false;

        // Codes no longer in OfferRules, or offers without a type, are skipped. Types must match
        // exactly, ignoring case.
        for (String code : new DatabaseHelper(context).deliveredOfferCodesSince(key, today)) {
            Offer previous = OfferRules.findByCode(code);
            if (previous != null && previous.type != null &&
                    wanted.equals(previous.type.toUpperCase(Locale.US))) {
                return true;                       // same kind served today
            }
        }
        return false;
    }

    /** Safaricom answered that this number already got a Bingwa offer today. */
    public static void hold(Context context, long orderId, String phone, String errorText) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Order row columns used here: 1 is passed on as the payment receipt, 2 is the phone, 3 is
        // the amount, 4 is the offer name, 5 is the offer code and 6 is the status.
        String[] order = db.orderById(orderId);
        String amount = cell(order, 3),
                offer = order == null ? "" : CustomerSms.offerLabel(cell(order, 5), cell(order, 4));
        String phoneKey = MpesaParser.normalizePhone(phone);
        long now = System.currentTimeMillis();
        // The phone is stamped before the offer is checked, so an ignored reply for a non-*180
        // offer still marks the number as limited for the day.
        if (!phoneKey.isEmpty()) {
            context.getSharedPreferences(PHONES, Context.MODE_PRIVATE)
                    .edit().putLong(phoneKey, now).apply();
        }
        // The pending USSD timeout is cancelled so it does not act on an order this method now
        // owns. Failures are ignored.
        try { UssdTimeoutScheduler.cancel(context, orderId); } catch (Exception ignored) {}

        Offer selected = order == null ? null : OfferRules.findByCode(cell(order, 5));
        // For an offer outside *180 the reply is only logged, and the order's status is left as it
        // was.
        if (selected != null && !isBingwaOffer(selected)) {
            db.addLog("Order " + orderId + ": 'already recommended' text seen while sending " +
                    selected.name + " – ignored");
            refresh(context);
            return;
        }
        if (selected != null) {
            Offer backup = backupFor(context, selected);
            boolean automatic = false;
            // The automatic replacement runs when no choice is stored, and also when the stored
            // choice exists but is not usable now. Only "NONE" stops it.
            if (backup == null && !"NONE".equals(backupChoice(context, selected.code))) {
                int paid = 0;
                // An amount that does not parse leaves paid at 0, so the replacement nearest KES
                // 0, the cheapest, is picked.
                try { paid = Integer.parseInt(amount); } catch (Exception ignored) {}
                backup = pataMoreFor(selected, paid);
                automatic = backup != null;
            }
            // Own-customer status is looked up by order id, phone and the receipt column.
            boolean own = db.isOwnCustomer(orderId, phone, cell(order, 1));
            // With "fallback for own customers only", a newcomer's order is refunded under the Refund
            // policy, else waits for midnight.
            if (backup != null && !own && fallbackOwnOnly(context)) {
                if (refundMode(context)) { switchToRefund(context, orderId); return; }
                // A newcomer waits for midnight under both the TOMORROW and CALLBACK policies.
                // Passing false lets the wait message offer a paid top-up to the fallback.
                waitForMidnight(context, db, orderId, order, selected, phone, errorText, amount, offer, false);
                refresh(context);
                return;
            }
            if (backup != null) {
                // The message becomes the order's visible reason for the switch.
                db.switchOrderToBackup(orderId, backup,
                        "This number already got a Bingwa offer today (" + errorText +
                                "). Sending your fallback offer " + backup.name +
                                " (" + backup.validity + ") instead.");
                db.addLog("Call back: order " + orderId + " for " + phoneKey + " -> " +
                        backup.name + (automatic ? " (PataMore chosen automatically)" : ""));
                // Own customers get the fallback SMS. Others get the loyal variant.
                // The receipt is set only for this send and is always cleared in finally, so it
                // does not carry into later messages.
                CustomerSms.useReceipt(cell(order, 1));
                boolean sms;
                try {
                    sms = own
                            ? CustomerSms.sendDailyLimitFallback(context, phone,
                            CustomerSms.brandLabel(backup), amount)
                            : CustomerSms.sendDailyLimitLoyal(context, phone,
                            CustomerSms.brandLabel(backup), amount);
                } catch (Exception unused) { sms = false; }
                finally { CustomerSms.useReceipt(null); }
                // The outcome keeps the originally requested code and name, not the fallback's.
                db.setOrderLimit(orderId, "ALTERNATIVE", selected.code, selected.name, sms);
                db.addUssdStep(orderId, "info", "Sending fallback offer " + backup.name +
                        (sms ? " · fallback SMS sent to the customer" : " · fallback SMS is switched off"));
                refresh(context);
                return;
            }
        }

        // No fallback: the limit policy decides - refund, or hold until the limit resets (an order
        // already held once keeps waiting); the default asks the customer to call.
        String[] held = db.orderLimit(orderId);
        // Refund wins even over an order that was already waiting for midnight.
        if (refundMode(context)) {
            switchToRefund(context, orderId);
            return;
        }
        if ("TOMORROW".equals(policy(context)) || held != null && "TOMORROW".equals(held[0])) {
            // True means no fallback or top-up is offered, since none is on sale.
            waitForMidnight(context, db, orderId, order, selected, phone, errorText, amount, offer, true);
            refresh(context);
            return;
        }
        String message = "Already recommended – this number already got a Bingwa offer today (" +
                errorText + ") and no fallback offer is on sale. Not sent, no airtime used. " +
                "Send another offer from this order, or call the customer.";
        // With the default policy the order ends as FAILED, with the reason shown to the worker.
        db.updateWorkerTransactionStatus(orderId, "FAILED", message);
        if (order != null) {
            // Guarded because order[1] is read directly, not through cell.
            CustomerSms.useReceipt(order[1]);
        }
        boolean sms;
        try { sms = CustomerSms.sendDailyLimit(context, phone, offer, amount, true); }
        catch (Exception unused) { sms = false; }
        finally { CustomerSms.useReceipt(null); }
        // "CALL" records that the customer was asked to call; code and name come from the order
        // row.
        db.setOrderLimit(orderId, "CALL", cell(order, 5), cell(order, 4), sms);
        db.addUssdStep(orderId, "info", "No fallback on sale – stopped, customer asked to call" +
                (sms ? " · SMS sent" : ""));
        db.addLog("Already recommended: order " + orderId + " for " + phoneKey +
                " – no fallback on sale, stopped, customer asked to call");
        refresh(context);
    }

    /**
     * Uses the same order of choice as hold(): the stored fallback first, then the automatic one
     * unless the choice is "NONE". A null original gives null.
     */
    static Offer fallbackFor(android.content.Context context, Offer original, int paidAmount) {
        Offer backup = backupFor(context, original);
        return backup != null ? backup :
                original != null && !"NONE".equals(backupChoice(context, original.code))
                        ? pataMoreFor(original, paidAmount) : null;
    }

    /** Holds the order until the daily limit resets and tells the customer. */
    private static void waitForMidnight(Context context, DatabaseHelper db, long orderId,
                                        String[] order, Offer requested, String phone,
                                        String errorText, String amount, String offer,
                                        boolean sameCustomer) {
        int paid = 0;
        // Same rule as in hold(): an unparsable amount counts as 0.
        try { paid = Integer.parseInt(amount.trim()); } catch (Exception ignored) {}
        // The release time comes from DailyLimitText.
        long releaseAt = DailyLimitText.releaseTime(System.currentTimeMillis());
        // The hold is written before the alarm is set. schedule() replaces the single alarm with
        // this time, and releaseDue() re-arms it for the earliest hold still waiting.
        context.getSharedPreferences(HOLDS, Context.MODE_PRIVATE)
                .edit().putLong(String.valueOf(orderId), releaseAt).apply();
        schedule(context, releaseAt);

        String[] limit = db.orderLimit(orderId);
        // A second limit reply after release, for an order already marked TOMORROW, only re-holds
        // and logs. No new customer SMS goes out.
        if (limit != null && "TOMORROW".equals(limit[0])) {
            db.updateWorkerTransactionStatus(orderId, TOMORROW,
                    "Already recommended – Safaricom has not reset this number's daily limit yet (" +
                            errorText + "). Trying again at " + whenText(releaseAt) + ". No airtime was used.");
            db.addUssdStep(orderId, "info", "Safaricom has not reset yet – trying again at " + whenText(releaseAt));
            db.addLog("Already recommended again: order " + orderId + " – trying again at " + whenText(releaseAt));
            return;
        }
        String code = requested != null ? requested.code : cell(order, 5);
        String label = requested != null ? requested.name : cell(order, 4);
        // When sameCustomer is true the fallback lookup is skipped, so topUp is 0 and no top-up is
        // offered.
        Offer fallback = sameCustomer || requested == null ? null : fallbackFor(context, requested, paid);
        int topUp = sameCustomer ? 0 : topUpFor(context, fallback, paid);
        boolean hasTopUp = fallback != null && topUp > 0;
        // requested is non-null whenever fallback is, since a fallback is only looked up for a
        // requested offer. The flag tells the SMS whether the fallback is the same bundle.
        boolean samePackage = fallback != null && samePackage(
                OfferMatcher.features(OfferMatcher.coreName(requested.name) + " " +
                        (requested.validity == null ? "" : requested.validity)), fallback);
        db.updateWorkerTransactionStatus(orderId, TOMORROW,
                "Already recommended – this number already got a Bingwa offer today (" + errorText +
                        (sameCustomer ? ") and no PataMore or other replacement is on sale" :
                                ") and never bought from you, so no fallback was sent") +
                        ". It sends automatically at " + whenText(releaseAt) +
                        (hasTopUp ? ". If the customer pays KES " + topUp + " more, "
                                + fallback.name + " goes out at once instead" : "") +
                        ". No airtime was used.");
        if (order != null) {
            // Column 1 is read directly here, so the null check is needed.
            CustomerSms.useReceipt(order[1]);
        }
        boolean sms;
        try {
            sms = sameCustomer
                    ? CustomerSms.sendDailyLimitOwnWait(context, phone, offer, amount)
                    : CustomerSms.sendDailyLimitWait(context, phone, offer, amount,
                    hasTopUp ? CustomerSms.brandLabel(fallback) : null,
                    samePackage, topUp);
        } catch (Exception unused) { sms = false; }
        finally { CustomerSms.useReceipt(null); }
        // "TOMORROW" is what hold() and releaseDue() later check for.
        db.setOrderLimit(orderId, "TOMORROW", code, label, sms);
        db.addUssdStep(orderId, "info", (sameCustomer ? "No replacement on sale: sends at " :
                "Never bought from you: no fallback – sends at ") + whenText(releaseAt) +
                (hasTopUp ? " · KES " + topUp + " more sends " + fallback.name + " now" : "") +
                (sms ? " · SMS sent" : ""));
        db.addLog("Already recommended: order " + orderId + " for " + MpesaParser.normalizePhone(phone) +
                (sameCustomer ? " – no replacement on sale, waits for midnight" :
                        " – never bought here, no fallback, waits for midnight"));
    }

    /**
     * A payment from a customer whose order is held for the daily limit: if it
     * covers the top-up, the order switches to the fallback offer and sends now.
     */
    public static boolean takeTopUp(Context context, MpesaPayment payment, String senderPhone) {
        // Zero or negative payments never count.
        if (payment == null || payment.amount <= 0) return false;
        DatabaseHelper db = new DatabaseHelper(context);
        // Searches by both the payment's sender and the separately given phone, and only among
        // orders held since the start of today.
        String[] held = db.heldLimitOrderFor(payment.senderPhone, senderPhone,
                DailyLimitText.dayStart(System.currentTimeMillis()));
        if (held == null) return false;
        long orderId;
        int paid;
        // Held row: 0 is the order id, 1 is the amount paid, 2 is the offer code, 3 is passed on
        // to the new transaction record. A bad id or amount means the payment is not taken.
        try { orderId = Long.parseLong(held[0]); paid = Integer.parseInt(held[1].trim()); }
        catch (Exception unused) { return false; }
        Offer backup = fallbackFor(context, OfferRules.findByCode(held[2]), paid);
        int topUp = topUpFor(context, backup, paid);
        // Paid 200, fallback 250, extra 0 gives a top-up of 50. A payment of 40 is refused and 50
        // is taken.
        if (backup == null || topUp <= 0 || payment.amount < topUp) return false;
        // An overpayment such as 100 is taken only if no offer costs exactly 100; otherwise the
        // payment is left alone.
        if (payment.amount != topUp && OfferRules.findExact(payment.amount) != null) return false;
        db.setOrderLimitOutcome(orderId, "ALTERNATIVE");
        db.addToOrderAmount(orderId, payment.amount);
        db.switchOrderToBackup(orderId, backup, "The customer paid KES " + payment.amount +
                " more (M-Pesa " + payment.receipt + "), so " + backup.name + " is sent now instead of waiting for midnight.");
        String[] current = db.orderById(orderId);
        if (current == null || !backup.code.equals(cell(current, 5))) {
            db.setOrderLimitOutcome(orderId, "TOMORROW");
            db.addToOrderAmount(orderId, -payment.amount);
            return false;
        }
        // Dropping the hold keeps releaseDue() from queueing the original offer at midnight as
        // well.
        cancelHold(context, orderId);
        db.saveWorkerTransaction("MPESA_SMS", payment.receipt, held[3], payment.amount,
                backup, "TOPUP", "Extra KES " + payment.amount + " for order #" +
                        orderId + " – added to it, which now sends " + backup.name + " at once");
        db.addUssdStep(orderId, "info", "Customer topped up KES " + payment.amount +
                " (M-Pesa " + payment.receipt + ") – sending " + backup.name + " now");
        db.addLog("Top-up KES " + payment.amount + " from " +
                MpesaParser.normalizePhone(payment.senderPhone) + ": order " + orderId +
                " sends " + backup.name + " now");
        // Starts the queue so the fallback goes out now. Errors are ignored.
        try { UssdQueueManager.startNext(context); } catch (Exception ignored) {}
        refresh(context);
        return true;
    }

    /**
     * Moves due holds back to the USSD queue. Holds whose order is gone or no
     * longer waiting are dropped, and the alarm is set for the next hold.
     */
    public static int releaseDue(Context context) {
        SharedPreferences holds = context.getSharedPreferences(HOLDS, Context.MODE_PRIVATE);
        // Works on a snapshot of the holds. All removals go through one editor, applied once after
        // the loop.
        Map<String, ?> all = holds.getAll();
        if (all.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        int released = 0; DatabaseHelper db = new DatabaseHelper(context);
        SharedPreferences.Editor edit = holds.edit();
        long nextAt = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // A value that is not a Long counts as due at 0, so it is released at once if its
            // order is still waiting.
            long due = entry.getValue() instanceof Long ? (Long) entry.getValue() : 0;
            long orderId;
            try { orderId = Long.parseLong(entry.getKey()); }
            catch (Exception unused) { edit.remove(entry.getKey()); continue; }
            String[] order = db.orderById(orderId);
            // Holds for orders that are missing, switched, refunded or otherwise not in
            // LIMIT_TOMORROW status are removed without a release.
            if (order == null || !TOMORROW.equals(cell(order, 6))) {
                edit.remove(entry.getKey());
            } else if (due <= now) {
                // READY_FOR_USSD returns the order to the USSD queue.
                db.updateWorkerTransactionStatus(orderId, "READY_FOR_USSD",
                        "Sending again after Safaricom's daily limit reset");
                edit.remove(entry.getKey()); released++;
            } else if (due < nextAt) {
                nextAt = due;
            }
        }
        edit.apply();
        // The alarm is re-armed only if a hold still lies in the future, for the earliest one.
        if (nextAt != Long.MAX_VALUE) schedule(context, nextAt);
        if (released > 0) {
            db.addLog("Daily limit: " + released + " held order(s) released");
            refresh(context);
        }
        return released;
    }

    /**
     * Turns a held order into a refund. Works for orders still in "waiting
     * for midnight" too – pulls them out of their hold first.
     */
    public static void switchToRefund(Context context, long orderId) {
        // The hold is removed first so releaseDue() cannot queue the order again.
        context.getSharedPreferences(HOLDS, Context.MODE_PRIVATE)
                .edit().remove(String.valueOf(orderId)).apply();
        DatabaseHelper db = new DatabaseHelper(context);
        String[] order = db.orderById(orderId);
        String amount = order == null ? "" : cell(order, 3);
        db.updateWorkerTransactionStatus(orderId, REFUND,
                "Changed to refund. Send KES " + amount +
                        " back to the customer, then tap “Mark refunded”.");
        // Adds one token through the database helper.
        db.addTokens(1);
        db.setOrderLimitOutcome(orderId, "REFUND");
        if (order != null) {
            // The refund SMS goes to the phone in column 2 and only when the order row exists.
            CustomerSms.sendDailyLimit(context, cell(order, 2),
                    CustomerSms.offerLabel(cell(order, 5), cell(order, 4)), amount, true);
        }
        refresh(context);
    }

    public static void markRefunded(Context context, long orderId) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Sets the status only; the money is sent outside this code.
        db.updateWorkerTransactionStatus(orderId, REFUNDED, "Money sent back to the customer");
        refresh(context);
    }

    /**
     * All failures are swallowed, so a hold whose alarm could not be set waits for the next
     * releaseDue() call.
     */
    private static void schedule(Context context, long releaseAt) {
        try {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) return;
            android.app.PendingIntent pending = android.app.PendingIntent.getBroadcast(context, ALARM_ID,
                    new android.content.Intent(context, DailyLimitReceiver.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT |
                            android.app.PendingIntent.FLAG_IMMUTABLE);
            // From API 31, without exact-alarm permission, the inexact variant is used, so a
            // release may fire late. RTC_WAKEUP uses wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, releaseAt, pending);
            } else {
                alarms.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, releaseAt, pending);
            }
        } catch (Exception ignored) {
        }
    }

    static String whenText(long millis) {
        // Uses the device's default time zone.
        String time = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(millis));
        // A time on a later day than now gets the note: a release at 00:05 tomorrow reads "12:05
        // AM (just after midnight)".
        return DailyLimitText.dayStart(millis) > DailyLimitText.dayStart(System.currentTimeMillis())
                ? time + " (just after midnight)" : time;
    }

    public static boolean exactAllowed(Context context) {
        // Below API 31 exact alarms need no permission.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarms != null && alarms.canScheduleExactAlarms();
    }

    private static void refresh(Context context) {
        android.content.Intent refresh = new android.content.Intent("com.weltaren.REFRESH_DASHBOARD");
        // Limited to this app's own package, so only its own receivers get the refresh.
        refresh.setPackage(context.getPackageName());
        context.sendBroadcast(refresh);
    }

    private static String cell(String[] row, int index) {
        // A null row reads as empty. The index is not range-checked.
        return row == null ? "" : row[index];
    }
}
