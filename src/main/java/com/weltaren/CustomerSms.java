/*
 * Builds and sends the shop's automatic customer SMS replies after a payment, for cases such as
 * delivered, failed, unavailable or delayed bundles. Fixed replies come from saved templates
 * through template(), while some cases build text from phrase variants scored by bestFit(). fill()
 * substitutes the placeholders, and fillOne() or bestFit() shortens the result until it fits
 * limit(). deliver() then logs the text and sends it by the sender-ID gateway, the website's
 * sender ID or the SIM, and logResult() records the outcome. A receipt set with useReceipt() is
 * per thread and must be cleared after the send that needs it.
 */
package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the class is never instantiated. Its only in-memory state is the
 * per-thread receipt in RECEIPT; everything else is read from or written to shared preferences and
 * the database.
 */
public class CustomerSms {
    // Version of the built-in reply wording; pushOnUpdate() resets replies when a phone has an older one.
    public static final int REPLIES_VERSION = 1021;

    // Older built-in wordings keyed by template key. Each entry is {key, oldText, newText}.
    // upgradeDefaults() and template() swap an oldText for the current default only when the message
    // still reads as untouched built-in text, so a message the shopkeeper tailored is left alone.
    private static final String[][] UPGRADES = {
        {"payment_received",
            "Payment received successfully. Your request is being processed. Please wait shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}"},
        {"payment_received",
            "Hi {name}, we have received your KES {amount} for {offer}. It is being sent now, please wait a moment.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}"},
        {"bundle_delivered",
            "Your bundle has been sent successfully. Thank you for using our service.",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!"},
        {"bundle_delivered",
            "Hi {name}, your purchase of {offer} was successful. Thank you for buying from {shop}.",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!"},
        {"unmatched_amount",
            "Payment received, but the amount does not match any active offer. Please contact support.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}"},
        {"unmatched_amount",
            "Hi {name}, we received KES {amount} but no offer costs that amount. Please call {shop} on {care} for help.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}"},
        {"offer_unavailable",
            "Sorry, the selected offer is currently unavailable. We will assist you shortly.",
            "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"offer_unavailable",
            "Hi {name}, sorry, {offer} is not available right now. Please call {shop} on {care} and we will help you.",
            "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"worker_paused",
            "Payment received. Processing is temporarily paused. Your request will be handled shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"worker_paused",
            "Hi {name}, we have received your KES {amount}. Your {offer} will be sent shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"failed_transaction",
            "Sorry, your request could not be completed at the moment. Please contact support for assistance.",
            "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}"},
        {"failed_transaction",
            "Hi {name}, sorry, we could not send your {offer} right now. Please call {shop} on {care} for help.",
            "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}"},
        {"insufficient_token",
            "Request received, but agent credits are low. Processing will continue after credits are topped up.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"insufficient_token",
            "Hi {name}, we have received your KES {amount}. Your {offer} will be sent shortly.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"daily_limit_tomorrow",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today. Your KES {amount} is safe: we will send your {offer} tomorrow morning.",
            "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}"},
        {"daily_limit_tomorrow",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today. Your KES {amount} is safe: we will send your {offer} just after midnight.",
            "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}"},
        {"daily_limit_refund",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today, so we could not send your {offer}. Your KES {amount} will be sent back to you shortly.",
            "Hi {name}, {phone} already got a Bingwa offer today, so {offer} was not sent. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"payment_received",
            "Hi {name}, we have received KES {amount} (M-Pesa {receipt}) for {offer}. It is being sent to {phone} now. - {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}"},
        {"bundle_delivered",
            "Hi {name}, your {offer} has been sent to {phone}. M-Pesa {receipt}, KES {amount}. Thank you for buying from {shop}! Help: {care}",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!"},
        {"bundle_delivered",
            "Dear {name}, your {offer} has been sent to {phone}. M-Pesa {receipt}. Thank you for choosing {shop}.",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!"},
        {"unmatched_amount",
            "Hi {name}, we received KES {amount} (M-Pesa {receipt}) but no offer costs that amount. Call {shop} on {care} and we will sort it out.",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}"},
        {"offer_unavailable",
            "Hi {name}, sorry, {offer} is not available on Safaricom right now. Your KES {amount} (M-Pesa {receipt}) is safe. Call {shop} on {care} for help.",
            "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"worker_paused",
            "Hi {name}, we have received KES {amount} (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. - {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"failed_transaction",
            "Hi {name}, sorry, we could not send your {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe. Call {shop} on {care} for help.",
            "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}"},
        {"insufficient_token",
            "Hi {name}, we have received KES {amount} (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. - {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"daily_limit_tomorrow",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today. Your KES {amount} (M-Pesa {receipt}) is safe: we will send your {offer} just after midnight. - {shop}",
            "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}"},
        {"daily_limit_refund",
            "Hi {name}, Safaricom allows one Bingwa offer per number per day and {phone} already got one today, so we could not send your {offer}. Your KES {amount} (M-Pesa {receipt}) will be sent back to you shortly. - {shop}",
            "Hi {name}, {phone} already got a Bingwa offer today, so {offer} was not sent. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"daily_limit_fallback",
            "Hi {name}, Safaricom says {phone} is already recommended today (one Bingwa offer per number per day). We have an alternative offer: we have redeemed {offer} for you, the same package, for your KES {amount} (M-Pesa {receipt}). - {shop}",
            "Hi {name}, {phone} already got a Bingwa offer today, so we sent you {offer} instead. Safaricom may show it under another name. {shop}"},
        {"payment_received",
            "Dear {name}, payment of KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}"},
        {"bundle_delivered",
            "Hello {name}, great news! Your {offer} has been successfully delivered to {phone}. Thank you for trusting {shop}. We truly appreciate your support! Need help? Call our friendly customer support team on {care}. M-Pesa Till: {till}. We're always happy to serve you!",
            "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!"},
        {"unmatched_amount",
            "Dear {name}, we received KES {amount} (M-Pesa {receipt}) but it does not match any offer. Please call {care} for assistance. {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}"},
        {"offer_unavailable",
            "Dear {name}, {offer} is currently unavailable. Your KES {amount} is safe. Call {care} for an alternative or a refund. {shop}",
            "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"worker_paused",
            "Dear {name}, payment of KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"failed_transaction",
            "Dear {name}, we could not send {offer} to {phone}. Your KES {amount} is safe. Please call {care}. {shop}",
            "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}"},
        {"insufficient_token",
            "Dear {name}, payment of KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} shortly. {shop}",
            "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}"},
        {"daily_limit_tomorrow",
            "Dear {name}, {phone} already received a Bingwa offer today. Your {offer} will be sent after midnight. {shop}",
            "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}"},
        {"daily_limit_refund",
            "Dear {name}, {phone} already received a Bingwa offer today, so {offer} was not sent. KES {amount} will be refunded. {shop}",
            "Hi {name}, {phone} already got a Bingwa offer today, so {offer} was not sent. Your KES {amount} is safe - call {care} to sort it out. {shop}"},
        {"daily_limit_fallback",
            "Dear {name}, {phone} already received a Bingwa offer today, so we have sent you {offer} instead. Thank you, {shop}.",
            "Hi {name}, {phone} already got a Bingwa offer today, so we sent you {offer} instead. Safaricom may show it under another name. {shop}"},
    };

    /**
     * Shared-preferences file that maps a normalized local number, as written by rememberName(),
     * to the customer's name. fullName() falls back to it when the contacts give no name with
     * letters.
     */
    private static final String NAMES = "customer_names";
    /**
     * sendDailyLimitWait() passes this to bestFit() as required text. Every betray variant
     * contains it, so any fitting message keeps one of them and the line is never dropped
     * entirely.
     */
    private static final String BETRAYED = "betrayed us";
    /**
     * The cost-0 closing line in sendDailyLimitWait(). Its shorter variant costs 1 and leaving the
     * line out costs 6.
     */
    public static final String CHOOSE_US = "Choose us first next time!";

    // Current built-in wordings. {name} is the customer's first name.
    public static final String NEW_RECEIVED =
        "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} is being sent to {phone}. {shop}";

    /**
     * Same text as NEW_NO_TOKENS and as the current UPGRADES default for both worker_paused and
     * insufficient_token.
     */
    public static final String NEW_PAUSED =
        "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}";

    public static final String NEW_NO_TOKENS =
        "Hi {name}, KES {amount} received (M-Pesa {receipt}). Your {offer} will be sent to {phone} soon. {shop}";

    /**
     * When the amount is blank, fill() turns "KES {amount}" into "your payment". A missing receipt
     * drops the whole bracketed receipt phrase, not just the code.
     */
    public static final String NEW_UNMATCHED =
        "Hi {name}, KES {amount} received (M-Pesa {receipt}) but no offer costs that. Call {care} for help. {shop}";

    /**
     * Has no {phone} or {receipt}, so fill() never needs a receipt lookup for this wording.
     */
    public static final String NEW_UNAVAILABLE =
        "Hi {name}, {offer} is not available now. Your KES {amount} is safe - call {care} to sort it out. {shop}";

    /**
     * When the offer is empty, fill() replaces {offer} here with "the bundle", giving "we could
     * not send the bundle to ...".
     */
    public static final String NEW_FAILED =
        "Hi {name}, we could not send {offer} to {phone}. Your KES {amount} (M-Pesa {receipt}) is safe - call {care} to sort it out. {shop}";

    /**
     * fill() writes {phone} in the normalized local form, whatever form the caller passed.
     */
    public static final String NEW_LIMIT_TOMORROW =
        "Hi {name}, {phone} already got a Bingwa offer today. Your KES {amount} is safe: {offer} goes out after midnight. {shop}";

    /**
     * sendDailyLimit() picks this key when its refund flag is true, and the tomorrow wording above
     * otherwise.
     */
    public static final String NEW_LIMIT_REFUND =
        "Hi {name}, {phone} already got a Bingwa offer today, so {offer} was not sent. Your KES {amount} is safe - call {care} to sort it out. {shop}";

    /**
     * Sent by sendDailyLimitFallback(). sendDailyLimitLoyal() also calls that method when none of
     * its own variants fit.
     */
    public static final String NEW_LIMIT_FALLBACK =
        "Hi {name}, {phone} already got a Bingwa offer today, so we sent you {offer} instead. Safaricom may show it under another name. {shop}";

    /**
     * {deal} is filled by deal() and {payto} by payTo(). When no number is known, fill() removes
     * the whole " Buy anytime on {payto}." sentence, leaving "Hi Ann, 1GB sent to 0712345678.
     * Thanks, us!"-style text.
     */
    public static final String NEW_DELIVERED =
        "Hi {name}, {offer} sent to {phone}. {deal} Buy anytime on {payto}. Thanks, {shop}!";

    // The M-Pesa receipt for the reply being built on this thread, used to fill {receipt}.
    // Set through useReceipt(); when unset, fill() looks up the customer's latest receipt.
    private static final ThreadLocal<String> RECEIPT = new ThreadLocal<>();

    // Human titles for the reply keys: key first, then title.
    private static final String[][] TITLES = {
        {"bundle_delivered", "Bundle Delivered"},
        {"daily_limit_fallback", "Daily Limit – Alternative Offer"},
        {"daily_limit_refund", "Daily Limit – Call Us"},
        {"failed_transaction", "Failed Transaction"},
        {"offer_unavailable", "Offer Unavailable"},
        {"unmatched_amount", "Unmatched Amount"},
        {"worker_paused", "Worker Paused"},
        {"insufficient_token", "Insufficient Token"},
        {"payment_received", "Payment Received"},
        {"daily_limit_tomorrow", "Daily Limit – Sends Tomorrow"},
    };

    // Reset every titled reply back to the built-in wording. Returns how many it touched.
    public static int resetAllDefaults(Context ctx) {
        // A fresh helper is created on each call, as in every other database use in this class.
        DatabaseHelper db = new DatabaseHelper(ctx);
        int touched = 0;
        // Only keys listed in TITLES are reset, and saved templates under any other key are left
        // as they are. All ten TITLES keys have an UPGRADES row, so a full run returns 10.
        for (String[] t : TITLES) {
            // defaultFor() returns the newText of the first UPGRADES row for the key. The null
            // check skips any titled key without a row.
            String msg = defaultFor(t[0]);
            if (msg == null) continue;
            // These two replies start switched off; the rest start on.
            boolean offByDefault = "payment_received".equals(t[0]) || "daily_limit_tomorrow".equals(t[0]);
            // Each template is built from scratch with the built-in text and the default enabled
            // flag, so an edited wording or on/off choice for that key is not carried into it.
            db.saveReplyTemplate(new ReplyTemplate(t[0], t[1], msg, !offByDefault));
            touched++;
        }
        // Remember which wording version was applied, so pushOnUpdate() does not reset again.
        ctx.getSharedPreferences("customer_names_v", Context.MODE_PRIVATE).edit()
            .putInt("replies_version", REPLIES_VERSION).apply();
        // The count in the log is the same number the method returns.
        db.addLog("SMS replies set to the latest built-in wording (" + touched + " messages)");
        return touched;
    }

    // Silent variant of the same reset: runs only when this build's wording is newer than the recorded one.
    public static void pushOnUpdate(Context ctx) {
        try {
            // A missing preference reads as 0, which is below REPLIES_VERSION. A phone that has
            // never recorded a version therefore gets a full reset on the first call.
            int recorded = ctx.getSharedPreferences("customer_names_v", Context.MODE_PRIVATE)
                .getInt("replies_version", 0);
            // Once a reset has stored REPLIES_VERSION, later calls compare equal and do nothing
            // until the constant is raised. Any failure, including one inside the reset, is
            // swallowed by the catch below.
            if (recorded < REPLIES_VERSION) resetAllDefaults(ctx);
        } catch (Exception ignored) {}
    }

    /**
     * packages becomes {offer} and amt becomes {amount}. sendTemplate() returns false when the
     * reply is off, and that result is dropped here.
     */
    public static void sendConfirmation(Context ctx, String phone, String packages, String amt) {
        sendTemplate(ctx, "bundle_delivered", phone, packages, amt);
    }

    /**
     * The offer is passed as empty, so fill() rewrites any {offer} in the template to "the bundle"
     * or "your bundle".
     */
    public static void sendUnmatched(Context ctx, String phone, int amt, String packages) {
        sendTemplate(ctx, "unmatched_amount", phone, "", String.valueOf(amt));
    }

    // The {payto} a customer should use for a repeat purchase: "Till <number>" for a till shop,
    // "Paybill <number>, account <account>" for a paybill one, empty when nothing is known.
    public static String payTo(Context ctx) {
        // Till and paybill numbers both come from agentTill(). An empty or blank value makes
        // fill() strip the buy-again sentence.
        String number = AppPrefs.agentTill(ctx);
        if (number == null || number.trim().isEmpty()) return "";

        // The account part is left out when none was typed.
        if ("PAYBILL".equals(ShopAccount.payMethod(ctx))) {
            String account = ShopAccount.payAccount(ctx);
            String acc = (account == null || account.trim().isEmpty())
                ? "" : ", account " + account.trim();
            return "Paybill " + number.trim() + acc;
        }
        return "Till " + number.trim();
    }

    // A nudge for the {deal} slot, e.g. "Try <bundle> for KES <amount>.", or "" when there is no
    // other package to suggest. Picks among active packages with a fixed price that are allowed and
    // on sale right now, skipping callback packages, Patamore bundles, the one just bought and
    // repeats of the same label at the same price. The pick rotates once a minute.
    public static String deal(String amount, String bought) {
        // The bought name is shortened with SmsFit.shortOffer() and lowercased, the same treatment
        // each candidate's label gets before the repeat check below.
        String boughtLabel = bought == null ? "" : SmsFit.shortOffer(bought).toLowerCase(Locale.US);
        List<Offer> pool = new ArrayList<>();
        try {
            for (Offer o : OfferRules.all()) {
                if (o == null || o.name == null) continue;
                // Inactive offers, offers with no positive price and callback types are never
                // suggested, so every nudge can quote a "KES n" price.
                if (!o.active || o.amount <= 0 || OfferMatcher.isCallback(o.type)) continue;
                if (!OfferPolicy.allowed(o)) continue;
                if (!OfferHours.openNow(o.code)) continue;
                // The key is letters only and lowercased, so the excluded word is caught whatever
                // spacing, hyphens, digits or case the offer name uses.
                String key = o.name.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
                if (key.contains("patamore")) continue;
                String word = SmsFit.shortOffer(offerLabel(o.code, o.name));
                // This skips suggesting the bundle just bought. When bought is null or shortens to
                // nothing, no offer is skipped on this test.
                if (!boughtLabel.isEmpty() && word.toLowerCase(Locale.US).equals(boughtLabel)) continue;
                boolean dup = false;
                // Two offers with the same short label (ignoring case) and the same price count
                // once. The same bundle listed under two codes therefore does not get two turns in
                // the rotation.
                for (Offer k : pool) if (k.amount == o.amount
                    && SmsFit.shortOffer(offerLabel(k.code, k.name)).equalsIgnoreCase(word)) { dup = true; break; }
                if (!dup) pool.add(o);
            }
        } catch (Exception ignored) { return ""; }
        if (pool.isEmpty()) return "";
        // A fixed order first, so one minute points at one bundle whatever order the offers come in.
        Collections.sort(pool, (a, b) -> a.amount != b.amount
            ? a.amount - b.amount
            : String.valueOf(a.code).compareTo(String.valueOf(b.code)));
        // Minutes since the epoch modulo the pool size. With 3 candidates, minute 28,000,001 gives
        // index 2 (its remainder by 3), and the next minute wraps to index 0.
        Offer pick = pool.get((int) ((System.currentTimeMillis() / 60000L) % pool.size()));
        return "Try " + SmsFit.shortOffer(offerLabel(pick.code, pick.name)) + " for KES " + pick.amount + ".";
    }

    /**
     * For callers with no bought offer, so no candidate is excluded as a repeat.
     */
    public static String deal(String amount) { return deal(amount, null); }

    // The offer label, prefixed with the part of the name after the dash (USSD codes stripped)
    // when that part is short enough.
    public static String brandLabel(Offer o) {
        if (o == null) return "";
        String bundle = offerLabel(o.code, o.name);
        // Looks for an en dash with a space on each side, the separator offerLabel() splits on. A
        // plain hyphen is not matched, and a null name returns the bare label.
        int dash = (o.name == null) ? -1 : o.name.indexOf(" – ");
        if (dash < 0) return bundle;
        // Adding 3 skips the dash and both spaces. The regex removes star-led dial strings such as
        // "*180#" or "*544*1#", keeping only the descriptive words.
        String detail = o.name.substring(dash + 3).replaceAll("\\*[0-9*#]+#?", "").trim();
        // Example: name "1GB – Weekend" gives "Weekend " followed by the label. A detail longer
        // than 14 characters, such as "Valid for seven days", is dropped and the bare label
        // returned.
        return (detail.isEmpty() || detail.length() > 14) ? bundle : detail + " " + bundle;
    }

    /**
     * Same shape as sendNoTokens() and sendUnavailable() below: the int amount is turned into
     * text, and the send result is not returned.
     */
    public static void sendPaused(Context ctx, String phone, String packages, int amt) {
        sendTemplate(ctx, "worker_paused", phone, packages, String.valueOf(amt));
    }

    public static void sendNoTokens(Context ctx, String phone, String packages, int amt) {
        sendTemplate(ctx, "insufficient_token", phone, packages, String.valueOf(amt));
    }

    public static void sendUnavailable(Context ctx, String phone, String packages, int amt) {
        sendTemplate(ctx, "offer_unavailable", phone, packages, String.valueOf(amt));
    }

    /**
     * Returns false when auto replies are off, the chosen reply is disabled or it has no default.
     * Callers can use this to tell whether anything was attempted.
     */
    public static boolean sendDailyLimit(Context ctx, String phone, String packages, String amt, boolean refund) {
        return sendTemplate(ctx, refund ? "daily_limit_refund" : "daily_limit_tomorrow", phone, packages, amt);
    }

    // The customer bought Bingwa elsewhere first today, so their bundle waits for midnight. When an
    // upgrade price is known, the reply also offers to send it now for the extra amount.
    // True if a message went out.
    public static boolean sendDailyLimitWait(Context ctx, String phone, String packages, String amt,
                                             String upgrade, boolean sameBundle, int extra) {
        // Checked here because this method builds its own text instead of going through
        // template(), which holds the same check.
        if (!AppPrefs.autoReplies(ctx)) return false;
        String payto = payTo(ctx);
        String care = ShopAccount.carePhone(ctx);
        // The care number falls back to the agent phone, the same rule careLine() uses. When both
        // are blank, the help part has only an empty variant.
        if (care == null || care.trim().isEmpty()) care = AppPrefs.agentPhone(ctx);
        boolean hasCare = care != null && !care.trim().isEmpty();

        // Each part is an array of variants with a parallel cost array. Index 0 is the fullest
        // wording at cost 0, and higher costs mark shorter or dropped wording, so bestFit() picks
        // the richest combination that fits.
        String[] paid   = {"Hi {name},", ""};
        int[] paidCost  = {0, 2};
        String[] betray = {"you betrayed us by buying Bingwa elsewhere first today!",
                           "you betrayed us by buying Bingwa elsewhere first!",
                           "you betrayed us by buying Bingwa elsewhere!",
                           "you betrayed us!"};
        // The bare "you betrayed us!" costs 9, so it wins only when no cheaper combination fits
        // the limit.
        int[] betrayCost = {0, 1, 2, 9};
        String[] choose = {CHOOSE_US, "Choose us next time!", ""};
        int[] chooseCost = {0, 1, 6};
        String[] help = hasCare ? new String[]{"Help: {care}", ""} : new String[]{""};
        int[] helpCost = hasCare ? new int[]{0, 7} : new int[]{0};

        String out = null;
        // The upgrade pitch needs a price difference above zero and somewhere to pay. Otherwise
        // only the plain waiting messages below are tried.
        if (upgrade != null && extra > 0 && !payto.isEmpty()) {
            String word = SmsFit.shortOffer(upgrade);
            // Example: extra 20 gives "or pay KES 20 more to {payto} ". The trailing space keeps
            // it separate from the ending appended next.
            String refer = "or pay KES " + extra + " more to {payto} ";
            String[] come = {"Your {offer} comes at midnight,", "{offer} comes at midnight,",
                             "Your bundle comes at midnight,"};
            // When the upgrade is the same bundle, the pitch says "get it now" and may shorten to
            // "now" at cost 4. Otherwise it has one variant naming the upgrade's short label.
            String[] pay = sameBundle
                ? new String[]{refer + "to get it now.", refer + "now."}
                : new String[]{refer + "for " + word + " now."};
            int[] payCost = sameBundle ? new int[]{0, 4} : new int[]{0};
            // Text every variant must keep.
            String[] keep = sameBundle
                ? new String[]{BETRAYED, SmsFit.clean(payto), "KES " + extra + " more"}
                : new String[]{BETRAYED, SmsFit.clean(payto), "KES " + extra + " more", SmsFit.clean(word)};
            out = bestFit(ctx, new String[][]{paid, betray, come, pay, choose, help},
                new int[][]{paidCost, betrayCost, {0, 1, 3}, payCost, chooseCost, helpCost},
                phone, packages, amt, keep);
            // If no full message fits, a bare two-part message with just the midnight line and the
            // pay line is tried. copyOfRange drops BETRAYED from the required list because neither
            // line carries it.
            if (out == null) {
                out = bestFit(ctx, new String[][]{{"Your bundle comes at midnight,"}, pay},
                    new int[][]{{0}, payCost}, phone, packages, amt, Arrays.copyOfRange(keep, 1, keep.length));
            }
        }
        // Reached when there is no upgrade pitch or neither upgrade message fit. Only BETRAYED is
        // required here.
        if (out == null) {
            String[] come = {"Your KES {amount} is safe: {offer} comes at midnight.",
                             "{offer} comes at midnight.",
                             "Your bundle comes at midnight."};
            out = bestFit(ctx, new String[][]{paid, betray, come, choose, help},
                new int[][]{paidCost, betrayCost, {0, 2, 4}, chooseCost, helpCost}, phone, packages, amt, BETRAYED);
        }
        // Last resort. fillOne() cuts its shortest version when nothing fits instead of giving up.
        if (out == null) {
            out = fillOne(ctx, "Hi {name}, {phone} already got a Bingwa offer today. "
                + "Your KES {amount} is safe: {offer} goes out after midnight. {shop}",
                phone, packages, amt);
        }
        // Returns true even when deliver() skips a number that does not match the local mobile
        // pattern, so true means a reply was attempted.
        deliver(ctx, phone, out, "daily_limit_wait");
        return true;
    }

    // The customer's number already got a Bingwa offer from us today, so this one waits for midnight.
    public static boolean sendDailyLimitOwnWait(Context ctx, String phone, String packages, String amt) {
        if (!AppPrefs.autoReplies(ctx)) return false;
        String[] paid   = {"Hi {name},", ""};
        String[] limit  = {"{phone} already got a Bingwa offer today.", "Bingwa allows one offer a day."};
        String[] come   = {"Your KES {amount} is safe: {offer} comes at midnight.",
                           "{offer} comes at midnight.",
                           "Your bundle comes at midnight."};
        String[] thanks = {"Thank you for buying from us!", ""};
        // careLine() and careCost() each read the settings. Both give two entries when a care or
        // agent phone is set and one otherwise, so variants and costs stay the same length.
        String out = bestFit(ctx, new String[][]{paid, limit, come, thanks, careLine(ctx)},
            new int[][]{{0, 2}, {0, 2}, {0, 2, 4}, {0, 3}, careCost(ctx)}, phone, packages, amt);
        // Same fixed fallback text as sendDailyLimitWait(), used when no variant combination fits.
        if (out == null) {
            out = fillOne(ctx, "Hi {name}, {phone} already got a Bingwa offer today. "
                + "Your KES {amount} is safe: {offer} goes out after midnight. {shop}",
                phone, packages, amt);
        }
        deliver(ctx, phone, out, "daily_limit_own_wait");
        return true;
    }

    // Status update for an order still waiting on Safaricom.
    public static void sendStillComing(Context ctx, long id, boolean unsellable) {
        if (!AppPrefs.autoReplies(ctx)) return;
        // As read here, the order array holds the receipt code at 1, phone at 2, amount at 3,
        // offer name at 4, offer code at 5 and note at 9. A missing order sends nothing.
        String[] o = new DatabaseHelper(ctx).orderById(id);
        if (o == null) return;
        // The length check covers a row too short to have a note, which then counts as no note.
        String note = o.length > 9 && o[9] != null ? o[9].toUpperCase(Locale.US) : "";
        // Never for test orders.
        if (note.contains("TEST")) return;
        String phone    = o[2];
        String amt      = o[3];
        String bundle   = offerLabel(o[5], o[4]);
        // An unsellable offer gets wording about the menu; otherwise the delay is put on the
        // network being busy. The two cases have different variant counts.
        String[] what   = unsellable
            ? new String[]{"{offer} is not on Safaricom's menu right now.", "Safaricom is not selling it right now."}
            : new String[]{"Safaricom is busy right now."};
        String[] assure = unsellable
            ? new String[]{"Your KES {amount} is safe: it goes to {phone} as soon as it is back.",
                "Your KES {amount} is safe: it goes out as soon as it is back."}
            : new String[]{"Your KES {amount} is safe: {offer} goes to {phone} as soon as it answers.",
                "Your KES {amount} is safe: {offer} goes out as soon as it answers.",
                "Your bundle goes out as soon as Safaricom answers."};
        String code = o[1] == null ? "" : o[1];
        // Sets this order's receipt so fill() quotes it instead of searching recent transactions.
        // An empty code makes fill() leave the receipt out rather than look one up.
        useReceipt(code);
        try {
            // The costs for the what and assure parts are chosen with the same unsellable flag as
            // their variants, keeping each cost array the length of its variant array.
            String out = bestFit(ctx, new String[][]{{"Hi {name},", ""}, what, assure, careLine(ctx)},
                new int[][]{{0, 2}, unsellable ? new int[]{0, 2} : new int[]{0},
                    unsellable ? new int[]{0, 2} : new int[]{0, 1, 3}, careCost(ctx)},
                phone, bundle, amt);
            // Nothing is sent when no combination fits. This method has no fixed fallback text.
            if (out != null) deliver(ctx, phone, out, "still_coming");
        } finally {
            // A receipt left set here would be used for the next message on this thread.
            useReceipt(null);
        }
    }

    /**
     * Returns the newText of the first UPGRADES row for the key. All rows for a key share the same
     * newText, so this is the current default.
     */
    public static String defaultFor(String key) {
        for (String[] u : UPGRADES) {
            if (u[0].equals(key)) return u[2];
        }
        // A key with no UPGRADES row gives null, which makes template() and resetAllDefaults()
        // skip it.
        return null;
    }

    public static void rememberName(Context ctx, String phone, String name) {
        String number = MpesaParser.normalizePhone(phone);
        // Only numbers that normalize to ten digits starting 07 or 01 are stored, keyed by that
        // local form. Blank names and a null context are ignored, and the name is trimmed.
        if (ctx != null && name != null && !name.trim().isEmpty() && number.matches("0[17]\\d{8}")) {
            ctx.getSharedPreferences(NAMES, Context.MODE_PRIVATE).edit().putString(number, name.trim()).apply();
        }
    }

    // The customer's name from contacts (minus the shop's contact-name ending), else the remembered one.
    public static String fullName(Context ctx, String phone) {
        String number = MpesaParser.normalizePhone(phone);
        // contactName() returns "" without contacts permission or when no contact matches, which
        // leads to the remembered name below.
        String name = contactName(ctx, number);
        if (!name.isEmpty()) {
            String ending = CustomerContacts.ending(ctx);
            // Example: ending "BW" and contact "Jane Doe BW" give "Jane Doe". The match ignores
            // case and needs a space before the ending, so "JaneBW" is left whole.
            if (ending != null && !ending.trim().isEmpty()
                    && name.toLowerCase(Locale.US).endsWith(" " + ending.trim().toLowerCase(Locale.US))) {
                name = name.substring(0, name.length() - ending.trim().length()).trim();
            }
        }
        // A contact name with no letters at all, such as one made of digits, is replaced by the
        // remembered name. The result is title-cased either way.
        return CustomerNames.titleCase(name.replaceAll("[^A-Za-z]", "").isEmpty()
            ? ctx.getSharedPreferences(NAMES, Context.MODE_PRIVATE).getString(number, "") : name);
    }

    public static String firstName(Context ctx, String phone) {
        // Only the first space-separated word is kept. An empty name, or the word "customer" in
        // any case, becomes "there", giving "Hi there,".
        String first = fullName(ctx, phone).split(" ")[0];
        if (!first.isEmpty() && !first.equalsIgnoreCase("customer")) return first;
        return "there";
    }

    /**
     * null clears this thread's value, so fill() goes back to looking up the latest receipt. Any
     * non-null value, even "", stops that lookup.
     */
    public static void useReceipt(String receipt) {
        if (receipt == null) {
            RECEIPT.remove();
        } else {
            RECEIPT.set(receipt);
        }
    }

    // The customer's latest M-Pesa code from the last three days, or "".
    private static String lastReceipt(Context ctx, String phone) {
        String number = MpesaParser.normalizePhone(phone);
        // Only local mobile numbers are queried. The pattern also guarantees substring(1) below
        // has a leading 0 to drop.
        if (!number.matches("0[17]\\d{8}")) return "";
        // Matches the phone stored either as 07... or as 254 plus the last nine digits. The window
        // is the last 259,200,000 ms (3 × 24 × 3,600,000), newest row first.
        try (Cursor cursor = new DatabaseHelper(ctx).getReadableDatabase()
                .rawQuery("SELECT mpesa_code FROM worker_transactions WHERE (phone=? OR phone=?) AND created_at>=? ORDER BY created_at DESC LIMIT 1",
                    new String[]{number, "254" + number.substring(1),
                        String.valueOf(System.currentTimeMillis() - 259200000L)})) {
            if (cursor.moveToFirst()) {
                String code = cursor.getString(0) == null ? "" : cursor.getString(0).trim();
                // A code starting "QD" or shorter than six characters is not quoted; others are
                // upper-cased. Only the newest row is checked, so an excluded newest code gives ""
                // even if an older row would qualify.
                return !code.startsWith("QD") && code.length() >= 6 ? code.toUpperCase(Locale.US) : "";
            }
        } catch (Exception ignored) {}
        return "";
    }

    private static String contactName(Context ctx, String number) {
        // The length check also guards the substring(1) below.
        if (number.length() == 10 && ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Tries the local form first, then +254 with the leading 0 dropped. The first lookup
            // that returns a row wins.
            String[] forms = {number, "+254" + number.substring(1)};
            for (String form : forms) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(form));
                try (Cursor cursor = ctx.getContentResolver()
                        .query(uri, new String[]{"display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // A null display name returns "" at once, without trying the second form.
                        return cursor.getString(0) == null ? "" : cursor.getString(0);
                    }
                } catch (Exception ignored) {}
            }
        }
        return "";
    }

    private static String[] careLine(Context ctx) {
        String care = ShopAccount.carePhone(ctx);
        if (care == null || care.trim().isEmpty()) care = AppPrefs.agentPhone(ctx);
        // Two variants, the help line or nothing, only when some care or agent number is set.
        // Otherwise a single empty variant.
        return care != null && !care.trim().isEmpty() ? new String[]{"Help: {care}", ""} : new String[]{""};
    }

    private static int[] careCost(Context ctx) {
        // Leaving the help line out costs 6. The length check keeps this array in step with
        // careLine()'s variant count.
        return careLine(ctx).length == 2 ? new int[]{0, 6} : new int[]{0};
    }

    // Tries every combination of variants (one per part, and the full or short offer name) and
    // returns the one with the lowest total cost that fits the SMS limit and contains every required
    // string; null when none fits.
    private static String bestFit(Context ctx, String[][] parts, int[][] costs, String phone, String offer,
                                  String amt, String... required) {
        int limit = limit(ctx);
        // Tries the full offer name, then its short form at one extra cost point. A null or blank
        // offer gives a single form, which fill() handles as "the bundle".
        String[] offers = offer != null && !offer.trim().isEmpty()
            ? new String[]{offer, SmsFit.shortOffer(offer)} : new String[]{offer};
        // Caches filled text per offer form and raw variant, so fill(), which may query contacts
        // and the database, runs once per distinct text.
        Map<String, String> filled = new HashMap<>();
        String best = null;
        int bestCost = Integer.MAX_VALUE;
        for (int o = 0; o < offers.length; o++) {
            String[][] texts = new String[parts.length][];
            for (int p = 0; p < parts.length; p++) {
                texts[p] = new String[parts[p].length];
                for (int v = 0; v < parts[p].length; v++) {
                    String raw = parts[p][v];
                    // Text with no placeholder is used as is, without trimming.
                    if (raw.indexOf('{') < 0) {
                        texts[p][v] = raw;
                    } else {
                        // The key includes the offer index because the same raw text fills
                        // differently with the short name.
                        String key = o + "|" + raw;
                        String done = filled.get(key);
                        if (done == null) {
                            done = fill(ctx, raw, phone, offers[o], amt).trim();
                            filled.put(key, done);
                        }
                        texts[p][v] = done;
                    }
                }
            }
            int[] pick = new int[parts.length];
            int p;
            do {
                // The cost starts at the offer index, so the short name adds 1 to every
                // combination.
                int cost = o;
                for (int k = 0; k < parts.length; k++) cost += costs[k][pick[k]];
                // Only combinations strictly cheaper than the best so far are built. On a tie the
                // one found first is kept, which means the full offer name beats the short one.
                if (cost < bestCost) {
                    StringBuilder builder = new StringBuilder();
                    for (int k = 0; k < parts.length; k++) {
                        String piece = texts[k][pick[k]];
                        if (!piece.isEmpty()) {
                            // Empty variants are skipped, so dropped parts leave no doubled
                            // spaces.
                            builder.append(builder.length() != 0 ? " " : "").append(piece);
                        }
                    }
                    String text = builder.length() == 0 ? ""
                        : SmsFit.clean(Character.toUpperCase(builder.charAt(0)) + builder.substring(1));
                    boolean ok = !text.isEmpty() && SmsFit.fits(text, limit);
                    for (int r = 0; ok && r < required.length; r++) ok = text.contains(required[r]);
                    if (ok) {
                        best = text;
                        bestCost = cost;
                    }
                }
                // Advance to the next combination, like an odometer.
                for (p = parts.length - 1; p >= 0 && ++pick[p] == parts[p].length; p--) {
                    pick[p] = 0;
                }
            } while (p >= 0);
        }
        // null when no combination both fits the limit and contains every required string.
        return best;
    }

    public static boolean sendDailyLimitLoyal(Context ctx, String phone, String packages, String amt) {
        if (!AppPrefs.autoReplies(ctx)) return false;
        // Four parts: greeting, what happened, a loyalty line and the shop name. Dropping the
        // loyalty line costs 8, so it goes last, after the shorter news lines have been tried.
        String out = bestFit(ctx,
            new String[][]{{"Hi {name},", ""},
                {"{phone} already got Bingwa elsewhere today, but we still sent you {offer}!",
                    "you got Bingwa elsewhere today, but we still sent you {offer}!", "we still sent you {offer}!"},
                {"Stay loyal to us - buy here first!", "Stay loyal to us!", ""}, {"{shop}", ""}},
            new int[][]{{0, 2}, {0, 2, 5}, {0, 1, 8}, {0, 3}}, phone, packages, amt);
        // If nothing fits, the template-based fallback is sent, and its result is returned; that
        // is false when the reply is off.
        if (out == null) return sendDailyLimitFallback(ctx, phone, packages, amt);
        deliver(ctx, phone, out, "daily_limit_loyal");
        return true;
    }

    public static boolean sendDailyLimitFallback(Context ctx, String phone, String packages, String amt) {
        return sendTemplate(ctx, "daily_limit_fallback", phone, packages, amt);
    }

    public static void sendFailed(Context ctx, String phone, String packages, int amt) {
        sendTemplate(ctx, "failed_transaction", phone, packages, String.valueOf(amt));
    }

    /**
     * Sends any template key for a stored order, filling phone, offer and amount from the order
     * row.
     */
    public static void sendForOrder(Context ctx, String key, long id) {
        try {
            String[] o = new DatabaseHelper(ctx).orderById(id);
            if (o == null) return;
            String note = o[9];
            // Test orders never get a message. A null note counts as empty.
            if ((note == null ? "" : note.toUpperCase(Locale.US)).contains("TEST")) return;
            // A null receipt code becomes "", so fill() leaves the receipt out instead of looking
            // up a recent one.
            useReceipt(o[1] != null ? o[1] : "");
            try {
                sendTemplate(ctx, key, o[2], offerLabel(o[5], o[4]), o[3]);
            } finally {
                // Cleared in finally so this order's receipt cannot carry into a later send on the
                // same thread.
                useReceipt(null);
            }
        } catch (Exception ignored) {}
    }

    // The offer's name before the dash, with its validity in brackets unless the name already says it.
    public static String offerLabel(String code, String name) {
        // Without a code, or with a code OfferRules does not know, the given name up to the en
        // dash is used.
        Offer offer = code == null ? null : OfferRules.findByCode(code);
        if (offer == null) return name != null ? name.split(" \u2013 ")[0] : "";
        String base = offer.name.split(" \u2013 ")[0].trim();
        String validity = offer.validity == null ? "" : offer.validity.trim();
        // Example: base "1GB 1 Hour" reduces to "1gb1hour", which contains "1hour" from validity
        // "1 Hour", so nothing is added. Base "1GB" with validity "24 hrs" gives "1GB (24 hrs)".
        boolean named = validity.isEmpty() || base.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "")
            .contains(validity.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", ""));
        return base + (named ? "" : " (" + validity + ")");
    }

    private static boolean sendTemplate(Context ctx, String key, String phone, String offer, String amount) {
        // template() gives null when auto replies are off, the key has no default or the saved
        // reply is disabled. false then tells the caller nothing was sent.
        String text = template(ctx, key);
        if (text == null) return false;
        deliver(ctx, phone, fillOne(ctx, text, phone, offer, amount), key);
        return true;
    }

    // Fills the first shortened version of the template that fits the SMS limit, trying the short
    // offer name as well; cuts the shortest one when none fits.
    public static String fillOne(Context ctx, String text, String phone, String offer, String amount) {
        int limit = limit(ctx);
        String shortName = SmsFit.shortOffer(offer);
        // SmsFit.shorter() gives the versions in the order they are tried, and the loop returns
        // the first that fits.
        List<String> versions = SmsFit.shorter(text);
        for (String version : versions) {
            // Within one version the full offer name is tried first. An earlier version with the
            // short name still wins over a later version with the full name.
            String full = SmsFit.clean(fill(ctx, version, phone, offer, amount));
            if (SmsFit.fits(full, limit)) return full;
            // The short name is tried only when it differs from the trimmed full name, which
            // avoids filling the same text twice.
            if (offer != null && !shortName.equals(offer.trim())) {
                String brief = SmsFit.clean(fill(ctx, version, phone, shortName, amount));
                if (SmsFit.fits(brief, limit)) return brief;
            }
        }
        // Nothing fitted, so the last version filled with the short name is cut to the limit.
        return SmsFit.cut(fill(ctx, versions.get(versions.size() - 1), phone, shortName, amount), limit);
    }

    // Character limit: 145 when a sender ID will carry the message, else 160.
    public static int limit(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            // Gateway ready gives 145. Gateway chosen but not ready gives 160. Otherwise the
            // result is 145 only when the website's sender ID is ready. These are the same
            // conditions deliver() uses to pick a route.
            if (!SmsGateway.ready(app)) {
                if (SmsGateway.chosen(app)) return 160;
                if (!ServerSync.senderIdReady(app)) return 160;
            }
            return 145;
        } catch (Exception ignored) {}
        return 160;
    }

    /**
     * Sends a fixed text rather than a saved template, with an empty offer. Only the global
     * auto-reply switch stops it.
     */
    public static void sendClosed(Context ctx, String phone, int amt) {
        if (!AppPrefs.autoReplies(ctx)) return;
        deliver(ctx, phone, fillOne(ctx,
            "Hi {name}, KES {amount} received. {shop} is closed now; your bundle goes out when we open. Help: {care}",
            phone, "", String.valueOf(amt)), "closed");
    }

    // Replaces the placeholders in a template, dropping the phrases around ones that have no value.
    public static String fill(Context ctx, String text, String phone, String offer, String amount) {
        String shop = AppPrefs.agentName(ctx);
        String care = ShopAccount.carePhone(ctx);
        // Falls back to the agent phone when the care number is null or empty.
        if (care == null || care.isEmpty()) care = AppPrefs.agentPhone(ctx);
        String out;
        if (offer != null && !offer.trim().isEmpty()) {
            out = text;
        } else {
            // Order matters: " for {offer}" is removed first, then "your {offer}" becomes "your
            // bundle", and any remaining {offer} becomes "the bundle". For example, "we could not
            // send {offer} to" becomes "we could not send the bundle to".
            out = text.replace(" for {offer}", "").replace("your {offer}", "your bundle").replace("{offer}", "the bundle");
        }
        if (amount == null || amount.trim().isEmpty()) {
            // ", KES {amount}" is removed outright. " your KES {amount}" becomes " your payment",
            // and any other "KES {amount}" becomes "your payment".
            out = out.replace(", KES {amount}", "").replace(" your KES {amount}", " your payment")
                .replace("KES {amount}", "your payment");
        }
        // No held value means the latest receipt from the last three days is used. A held value is
        // used only when it is at least six characters and does not start with "QD"; otherwise the
        // receipt is empty. Text without {receipt} triggers no lookup.
        String held = RECEIPT.get();
        String receipt;
        if (out.contains("{receipt}")) {
            if (held == null) {
                receipt = lastReceipt(ctx, phone);
            } else if (!held.trim().startsWith("QD") && held.trim().length() >= 6) {
                receipt = held.trim().toUpperCase(Locale.US);
            } else {
                receipt = "";
            }
        } else {
            receipt = "";
        }
        if (receipt.isEmpty()) {
            // Removes the receipt phrase along with its brackets or punctuation, longest forms
            // first, so a missing receipt leaves no stray "()" or ", ".
            out = out.replace(" (M-Pesa {receipt})", "").replace("M-Pesa {receipt}, ", "")
                .replace("M-Pesa {receipt}. ", "").replace("M-Pesa {receipt}", "").replace("{receipt}", "");
        }
        String till = AppPrefs.agentTill(ctx);
        String payto = payTo(ctx);
        // deal() runs only when the text asks for it. It gets the offer text being shown, so the
        // nudge skips that same bundle.
        String nudge = out.contains("{deal}") ? deal(amount, offer) : "";
        if (payto.isEmpty()) {
            // With no till or paybill number, the buy-again sentences are removed whole, before
            // the general {payto} removal.
            out = out.replace(" Buy again anytime: {payto}.", "").replace("Buy again anytime: {payto}. ", "")
                .replace(" Buy anytime on {payto}.", "").replace("Buy anytime on {payto}. ", "")
                .replace("{payto}", "");
        }
        // A link exists only when the server is connected and a shop code is set. Otherwise the
        // sentences that introduce it are removed first.
        String link = ServerSync.connected(ctx) && !ServerSync.shopCode(ctx).isEmpty()
            ? "https://portal.shoplink.example/s.php?c=" + ServerSync.shopCode(ctx) : "";
        if (link.isEmpty()) {
            out = out.replace(" Buy more anytime: {link}", "").replace(" Buy more from {shop}: {link}", "")
                .replace(" Order again: {link}", "").replace("{link}", "");
        }
        long now = System.currentTimeMillis();
        // Unknown names give "Customer" and "there", a missing shop gives "us" and a missing care
        // number "our number". The last steps collapse runs of whitespace and remove spaces before
        // "." or "," left by empty values.
        return out.replace("{fullname}", fullOr(ctx, phone)).replace("{name}", firstName(ctx, phone))
            .replace("{offer}", offer == null ? "" : offer).replace("{amount}", amount == null ? "" : amount)
            .replace("{receipt}", receipt).replace("{phone}", phone == null ? "" : MpesaParser.normalizePhone(phone))
            .replace("{shop}", shop == null || shop.isEmpty() ? "us" : shop)
            .replace("{care}", care == null || care.isEmpty() ? "our number" : care)
            .replace("{till}", till == null ? "" : till).replace("{payto}", payto).replace("{deal}", nudge)
            .replace("{date}", String.valueOf(DateFormat.format("dd MMM", now)))
            .replace("{time}", String.valueOf(DateFormat.format("h:mm a", now)))
            .replace("{link}", link).replaceAll("\\s{2,}", " ").replace(" .", ".").replace(" ,", ",").trim();
    }

    /**
     * Used for {fullname}, so a customer with no known name reads as "Customer".
     */
    private static String fullOr(Context ctx, String phone) {
        String name = fullName(ctx, phone);
        return name.isEmpty() ? "Customer" : name;
    }

    // Moves saved replies that still hold an old built-in wording to the current default.
    public static void upgradeDefaults(Context ctx) {
        try {
            DatabaseHelper db = new DatabaseHelper(ctx);
            for (ReplyTemplate t : db.replyTemplates()) {
                String msg = t.message == null ? "" : t.message.trim();
                String current = defaultFor(t.key);
                // A message already equal to the current default is left alone. Otherwise it is
                // replaced only when its trimmed text equals one of the key's old wordings, so any
                // edit keeps its text.
                if (current != null && !msg.equals(current)) {
                    for (String[] u : UPGRADES) {
                        if (u[0].equals(t.key) && u[1].equals(msg)) {
                            t.message = current;
                            db.saveReplyTemplate(t);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    // The reply text for a key: null when auto replies or this reply are off, the saved text when the
    // shopkeeper edited it, else the built-in default (saved back over an old built-in wording).
    private static String template(Context ctx, String key) {
        if (!AppPrefs.autoReplies(ctx)) return null;
        String fallback = defaultFor(key);
        if (fallback == null) return null;
        try {
            DatabaseHelper db = new DatabaseHelper(ctx);
            for (ReplyTemplate t : db.replyTemplates()) {
                if (!key.equals(t.key)) continue;
                // A disabled saved reply returns null, so the caller sends nothing.
                if (!t.enabled) return null;
                String msg = t.message == null ? "" : t.message.trim();
                boolean old = false;
                for (String[] u : UPGRADES) {
                    if (u[0].equals(key) && u[1].equals(msg)) old = true;
                }
                // Edited text, meaning anything not empty and not an old built-in wording, is
                // returned as saved.
                if (!msg.isEmpty() && !old) return msg;
                // Empty or old built-in text is replaced by the default and saved, so the upgrade
                // also happens on first use of the key.
                t.message = fallback;
                db.saveReplyTemplate(t);
                // Only the first saved row for the key is considered.
                return fallback;
            }
        } catch (Exception ignored) {}
        // With no saved row for the key, or a database error, the built-in default is returned
        // without being saved.
        return fallback;
    }

    // Logs and sends a reply: by sender ID when one is ready, else through the website's sender ID,
    // else by SIM; a failed sender ID send falls back to the SIM.
    private static void deliver(Context ctx, String phone, String text, String kind) {
        // Cut before logging, so the log row holds exactly the text that is sent.
        String body = SmsFit.cut(text, limit(ctx));
        String to = MpesaParser.normalizePhone(phone);
        // Nothing happens for a number that does not normalize to ten digits starting 07 or 01, or
        // for empty text.
        if (to.matches("0[17]\\d{8}") && body != null && !body.isEmpty()) {
            Context app = ctx.getApplicationContext();
            // The log row is created first, with this thread's receipt, and logResult() updates it
            // once the route is known. The receipt is read here because RECEIPT is per thread and
            // the send threads below would not see it.
            long logId = new DatabaseHelper(app).logSms(to, kind, body, RECEIPT.get());
            if (SmsGateway.ready(app)) {
                // Gateway and website sends run on a new thread, so the caller is not held up by
                // the network.
                new Thread(() -> {
                    if (SmsGateway.send(app, to, body)) {
                        logResult(app, logId, "Sender ID " + SmsGateway.sender(app), true);
                    } else {
                        String err = SmsGateway.lastError(app);
                        logResult(app, logId,
                            "SIM \u2014 Sender ID failed" + (err != null && !err.isEmpty() ? ": " + err : ""),
                            sendViaSim(app, to, body));
                    }
                }).start();
                return;
            }
            // Same condition that makes limit() return 145, so text cut for a sender ID goes out
            // by one.
            if (!SmsGateway.chosen(app) && ServerSync.senderIdReady(app)) {
                new Thread(() -> {
                    if (ServerSync.sendSmsViaServer(app, to, body)) {
                        logResult(app, logId, "Sender ID (website)", true);
                    } else {
                        logResult(app, logId, "SIM (Sender ID failed)", sendViaSim(app, to, body));
                    }
                }).start();
                return;
            }
            // The SIM route runs on the calling thread.
            logResult(app, logId, "SIM", sendViaSim(app, to, body));
        }
    }

    /**
     * Same route order as deliver(), but it runs on the calling thread, does not cut the text and
     * returns whether the message went out. A failed website send falls through to the SIM.
     */
    public static boolean sendBulkOne(Context ctx, String phone, String text) {
        Context app = ctx.getApplicationContext();
        String to = MpesaParser.normalizePhone(phone);
        if (to.matches("0[17]\\d{8}") && text != null && !text.trim().isEmpty()) {
            // Logged without a receipt, unlike deliver().
            long logId = new DatabaseHelper(app).logSms(to, "bulk", text);
            if (SmsGateway.ready(app)) {
                if (SmsGateway.send(app, to, text)) {
                    logResult(app, logId, "Sender ID " + SmsGateway.sender(app), true);
                    return true;
                }
                String err = SmsGateway.lastError(app);
                boolean sent = sendViaSim(app, to, text);
                logResult(app, logId,
                    "SIM \u2014 Sender ID failed" + (err != null && !err.isEmpty() ? ": " + err : ""), sent);
                return sent;
            }
            if (!SmsGateway.chosen(app) && ServerSync.senderIdReady(app)
                    && ServerSync.sendSmsViaServer(app, to, text)) {
                logResult(app, logId, "Sender ID (website)", true);
                return true;
            }
            boolean sent = sendViaSim(app, to, text);
            logResult(app, logId, "SIM", sent);
            return sent;
        }
        return false;
    }

    /**
     * Same decision as limit(): true exactly when limit() would return 145, and false on any
     * exception.
     */
    public static boolean senderIdOn(Context ctx) {
        boolean on = false;
        try {
            Context app = ctx.getApplicationContext();
            if (!SmsGateway.ready(app)) {
                if (SmsGateway.chosen(app)) return on;
                if (!ServerSync.senderIdReady(app)) return on;
            }
            on = true;
        } catch (Exception ignored) {}
        return on;
    }

    // Sends a promo by sender ID when possible, else the SIM text by SIM. Returns how it went out, or null.
    public static String sendPromo(Context ctx, String phone, String simText, String senderText, String kind) {
        Context app = ctx.getApplicationContext();
        String to = MpesaParser.normalizePhone(phone);
        if (!to.matches("0[17]\\d{8}")) return null;
        DatabaseHelper db = new DatabaseHelper(app);
        if (senderText != null && !senderText.trim().isEmpty()) {
            // Sender-ID text is cut to 291 characters here and SIM text to 160 further down.
            String body = SmsFit.cut(senderText, 291);
            if (SmsGateway.ready(app)) {
                long logId = db.logSms(to, kind, body);
                if (SmsGateway.send(app, to, body)) {
                    logResult(app, logId, "Sender ID " + SmsGateway.sender(app), true);
                    return "Sender ID";
                }
                String err = SmsGateway.lastError(app);
                // A failed sender-ID attempt is logged as failed. The SIM text, if given, is then
                // tried under its own log row.
                logResult(app, logId,
                    "Sender ID failed" + (err != null && !err.isEmpty() ? ": " + err : ""), false);
            } else if (!SmsGateway.chosen(app) && ServerSync.senderIdReady(app)) {
                long logId = db.logSms(to, kind, body);
                if (ServerSync.sendSmsViaServer(app, to, body)) {
                    logResult(app, logId, "Sender ID (website)", true);
                    return "Sender ID";
                }
                logResult(app, logId, "Sender ID failed", false);
            }
        }
        // Returns "Sender ID", "SIM" or null. null also covers an unavailable or failed sender-ID
        // route with no SIM text, or a failed SIM send.
        String via = null;
        if (simText != null && !simText.trim().isEmpty()) {
            String body = SmsFit.cut(simText, 160);
            long logId = db.logSms(to, kind, body);
            boolean sent = sendViaSim(app, to, body);
            logResult(app, logId, "SIM", sent);
            if (sent) via = "SIM";
        }
        return via;
    }

    // Always by SIM, so the customer can reply to it.
    public static boolean sendReplyable(Context ctx, String phone, String text, String kind) {
        // Cut with SmsFit.cut()'s one-argument form rather than limit(). The auto-reply switch is
        // not checked.
        String body = SmsFit.cut(text);
        Context app = ctx.getApplicationContext();
        String to = MpesaParser.normalizePhone(phone);
        if (to.matches("0[17]\\d{8}") && body != null && !body.trim().isEmpty()) {
            long logId = new DatabaseHelper(app).logSms(to, kind, body, RECEIPT.get());
            boolean sent = sendViaSim(app, to, body);
            logResult(app, logId, "SIM (so the customer can reply)", sent);
            return sent;
        }
        return false;
    }

    /**
     * Errors while recording the result are ignored, so a logging failure never turns into an
     * exception for the sender.
     */
    private static void logResult(Context ctx, long logId, String via, boolean sent) {
        try {
            new DatabaseHelper(ctx).setSmsResult(logId, via, sent);
        } catch (Exception ignored) {}
    }

    private static boolean sendViaSim(Context ctx, String to, String text) {
        // Without SEND_SMS nothing is sent and false is returned.
        if (ctx.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return false;
        try {
            SmsManager manager = SmsManager.getDefault();
            // A non-negative subscription id selects that SIM. If getting its manager throws, the
            // default manager is kept.
            int sub = SmsGateway.sendSub(ctx);
            if (sub >= 0) {
                try {
                    manager = SmsManager.getSmsManagerForSubscriptionId(sub);
                } catch (Exception ignored) {}
            }
            // divideMessage() splits text longer than one SMS into parts, which are sent as one
            // multipart message.
            ArrayList<String> pieces = manager.divideMessage(text);
            if (pieces.size() > 1) {
                manager.sendMultipartTextMessage(to, null, pieces, null, null);
            } else {
                manager.sendTextMessage(to, null, text, null, null);
            }
            // true means the platform accepted the send call. No sent or delivery reports are
            // requested, since both intent arguments are null.
            return true;
        } catch (Exception e) {
            // Any exception from the platform call returns false.
            return false;
        }
    }

    /**
     * Works like fillOne() with sample values: the first shortened version within limit(),
     * otherwise the last version cut.
     */
    public static String previewOne(Context ctx, String text) {
        int limit = limit(ctx);
        List<String> versions = SmsFit.shorter(text);
        for (String version : versions) {
            String filled = SmsFit.clean(preview(ctx, version));
            if (SmsFit.fits(filled, limit)) return filled;
        }
        return SmsFit.cut(preview(ctx, versions.get(versions.size() - 1)), limit);
    }

    // Fills a template with sample values for the editor preview.
    public static String preview(Context ctx, String text) {
        String shop = AppPrefs.agentName(ctx);
        String care = ShopAccount.carePhone(ctx);
        if (care == null || care.isEmpty()) care = AppPrefs.agentPhone(ctx);
        String till = AppPrefs.agentTill(ctx);
        // Sample customer values fill the text. Shop, care, till and {payto} use the real settings
        // when set and a sample otherwise. Unlike fill(), nothing is removed for empty values.
        return (text == null ? "" : text).replace("{fullname}", "John Kamau").replace("{name}", "John")
            .replace("{offer}", "1GB Data (1 Hour)").replace("{receipt}", "TJK1AB2CD3")
            .replace("{payto}", payTo(ctx).isEmpty() ? "Till 123456" : payTo(ctx))
            .replace("{deal}", "Try 1.5GB 3hrs for KES 50.").replace("{amount}", "19")
            .replace("{phone}", "0712345678").replace("{shop}", shop == null || shop.isEmpty() ? "us" : shop)
            .replace("{care}", care == null || care.isEmpty() ? "our number" : care)
            .replace("{till}", till == null || till.isEmpty() ? "123456" : till).replace("{date}", "14 Oct")
            .replace("{time}", "3:15 PM")
            .replace("{link}",
                ServerSync.connected(ctx) && !ServerSync.shopCode(ctx).isEmpty()
                    ? "https://portal.shoplink.example/s.php?c=" + ServerSync.shopCode(ctx)
                    : "portal.shoplink.example/s/yourshop");
    }

    /**
     * Lower-cases with the US locale so results do not change with the device locale, and null
     * gives "".
     */
    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.US);
    }

    /**
     * After resetAllDefaults() this reply is saved switched off, so it sends nothing until the
     * shopkeeper turns it on.
     */
    public static void sendReceived(Context ctx, String phone, String packages, int amt) {
        sendTemplate(ctx, "payment_received", phone, packages, String.valueOf(amt));
    }
}
