/*
 * Reads the airtime balance of a chosen SIM by sending *144#, first as a silent TelephonyManager
 * USSD request and, when that fails and the caller allows it, by dialling on screen and waiting
 * for the dialog text. activeLines and saveSelectedLine store the subscription id that
 * refreshBalance later reads from AppPrefs. The on-screen path keeps its callback and start time
 * in shared static fields; handleScreen consumes the callback when dialog text holds a balance or
 * a failure, and a delayed main-thread task fails it after 35 seconds. Both paths parse replies
 * with extractBalance and save the formatted result and the time in AppPrefs.
 */
package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SimBalanceManager {
    /**
     * The error messages spell *144# literally, so changing this code means changing them too.
     */
    private static final String BALANCE_USSD = "*144#";
    /**
     * isProbing stops reporting true after this long, and the timeout task in dialAndRead fires
     * after it.
     */
    private static final long PROBE_TIMEOUT_MS = 35_000L;
    /**
     * Non-null means a screen probe is open; it is set by dialAndRead, read by handleScreen and
     * the timeout task, and cleared by whichever ends the probe first.
     */
    private static volatile Callback probeCallback;
    /**
     * The timeout task compares this with the value it captured, so an older timer cannot end a
     * newer probe.
     */
    private static volatile long probeStarted;

    public interface Callback {
        void onSuccess(String balance, String responseText);
        void onError(String message);
    }

    private SimBalanceManager() {
    }

    public static final class SimLine {
        public final int subscriptionId;
        public final int slotIndex;
        public final String carrier;
        public final String phone;
        public final String label;

        SimLine(int subscriptionId, int slotIndex, String carrier, String phone) {
            this.subscriptionId = subscriptionId;
            this.slotIndex = slotIndex;
            this.carrier = carrier;
            this.phone = phone;
            // Slot index is shown 1-based: slot 0, carrier "Net" and a blank phone give "SIM 1 -
            // Net"; a non-blank phone appends " - " and the number.
            this.label = "SIM " + (slotIndex + 1) + " - " + carrier
                    + (phone == null || phone.trim().isEmpty() ? "" : " - " + phone);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Returns an empty list, not null, when READ_PHONE_STATE is missing, the subscription service
     * is absent, it returns no list, or it throws SecurityException.
     */
    public static List<SimLine> activeLines(Context context) {
        List<SimLine> out = new ArrayList<>();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return out;
        }
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        if (manager == null) {
            return out;
        }
        List<SubscriptionInfo> subscriptions;
        try {
            subscriptions = manager.getActiveSubscriptionInfoList();
            if (subscriptions == null) {
                return out;
            }
        } catch (SecurityException security) {
            return out;
        }
        // A missing carrier name becomes "Unknown network"; a number blocked by SecurityException
        // stays an empty string.
        for (SubscriptionInfo subscription : subscriptions) {
            String carrier = subscription.getCarrierName() == null
                    ? "Unknown network"
                    : subscription.getCarrierName().toString();
            String number = "";
            try {
                number = subscription.getNumber();
            } catch (SecurityException ignored) {
            }
            out.add(new SimLine(
                    subscription.getSubscriptionId(),
                    subscription.getSimSlotIndex(),
                    carrier,
                    number));
        }
        return out;
    }

    /**
     * A null line is ignored; otherwise the id that refreshBalance reads and the label are stored
     * together.
     */
    public static void saveSelectedLine(Context context, SimLine line) {
        if (line == null) {
            return;
        }
        AppPrefs.setSelectedSubscriptionId(context, line.subscriptionId);
        AppPrefs.setSelectedSimLabel(context, line.label);
    }

    public static void refreshBalance(Context context, Callback callback) {
        refreshBalance(context, callback, true);
    }

    /**
     * Reads *144#. When {@code allowScreenProbe} is false and TelephonyManager
     * cannot answer silently, it reports an error instead of dialling on screen.
     */
    public static void refreshBalance(Context context, Callback callback, boolean allowScreenProbe) {
        // sendUssdRequest exists only from API 26, so older versions stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            callback.onError("Automatic balance checking requires Android 8 or newer");
            return;
        }
        // Every early exit reports through onError and stores nothing.
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onError("Allow Phone permission before checking balance");
            return;
        }
        // A negative saved id falls back to the default voice SIM; if that is also negative the
        // user must choose one.
        int subscriptionId = AppPrefs.selectedSubscriptionId(context);
        if (subscriptionId < 0) {
            subscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        }
        if (subscriptionId < 0) {
            callback.onError("Choose a transaction SIM in Settings");
            return;
        }
        TelephonyManager managerForSystem = context.getSystemService(TelephonyManager.class);
        if (managerForSystem == null) {
            callback.onError("Phone service is unavailable");
            return;
        }
        // The request targets the chosen subscription rather than the phone's default.
        final TelephonyManager manager =
                managerForSystem.createForSubscriptionId(subscriptionId);
        try {
            // Callbacks are posted to the main looper, so onSuccess and onError from this path run
            // on the main thread.
            manager.sendUssdRequest(BALANCE_USSD, new TelephonyManager.UssdResponseCallback() {
                @Override
                public void onReceiveUssdResponse(
                        TelephonyManager telephonyManager,
                        String request,
                        CharSequence response) {
                    // A null reply becomes empty text, which extractBalance cannot match, so it is
                    // reported as not found.
                    String responseText = response == null ? "" : response.toString().trim();
                    String balance = extractBalance(responseText);
                    if (balance == null) {
                        callback.onError("Balance was not found in the *144# response");
                        return;
                    }
                    // The balance and time are saved before onSuccess, so the callback already
                    // sees them in AppPrefs.
                    AppPrefs.setLiveAirtimeBalance(context, balance);
                    AppPrefs.setBalanceLastUpdated(context, System.currentTimeMillis());
                    callback.onSuccess(balance, responseText);
                }

                // The failure code is not inspected; every code takes the same branch.
                @Override
                public void onReceiveUssdResponseFailed(
                        TelephonyManager telephonyManager,
                        String request,
                        int failureCode) {
                    // Fall back to reading the dialler screen only when allowed.
                    if (allowScreenProbe) {
                        dialAndRead(context, callback);
                    } else {
                        callback.onError("Safaricom did not answer *144# in the background");
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (SecurityException security) {
            // Permission denial never falls back to dialling; any other exception takes the same
            // branch as a failed response.
            callback.onError("Phone permission was denied");
        } catch (Exception error) {
            if (allowScreenProbe) {
                dialAndRead(context, callback);
            } else {
                callback.onError("Could not check airtime in the background");
            }
        }
    }

    /**
     * A probe older than 35 seconds reads as closed even before the timeout task clears it.
     */
    public static boolean isProbing() {
        return probeCallback != null
                && System.currentTimeMillis() - probeStarted < PROBE_TIMEOUT_MS;
    }

    /**
     * Fallback: dial *144# on screen and wait for the accessibility service to
     * pass the reply to {@link #handleScreen}. Refused while a sale is running,
     * while another balance check is open, or when the accessibility service is off.
     */
    private static void dialAndRead(Context context, Callback callback) {
        // The three refusals come before any state is touched, so a refused probe leaves no
        // callback behind.
        if (WorkerPrefs.running(context)) {
            callback.onError(
                    "A sale is being sent right now. Check the balance again in a moment.");
            return;
        }
        if (SafBalances.isProbing()) {
            callback.onError("Another balance check is open. Try again in a moment.");
            return;
        }
        if (!AccessibilityHealth.isEnabled(context)) {
            callback.onError("Couldn't read the balance. Turn on the Bingwa "
                    + "accessibility service so the app can read *144#.");
            return;
        }
        // The callback and start time are set before dialling, so handleScreen can match a reply
        // as soon as the dial starts.
        probeCallback = callback;
        probeStarted = System.currentTimeMillis();
        AutomationKeepAliveService.wakeForSale(context);
        // A failed dial clears the callback so isProbing and handleScreen stop treating the probe
        // as open.
        if (!UssdDialer.call(context, BALANCE_USSD)) {
            probeCallback = null;
            callback.onError("Couldn't dial *144#. Allow Phone permission.");
            return;
        }
        final long started = probeStarted;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Callback pending = probeCallback;
            // The timer does nothing if the callback was already cleared or a newer probe replaced
            // the start time.
            if (pending != null && probeStarted == started) {
                probeCallback = null;
                pending.onError("Safaricom did not reply to *144#. Try again.");
            }
        }, PROBE_TIMEOUT_MS);
    }

    /**
     * Fed with USSD dialog text while a balance probe is open. Returns true
     * when the text was the *144# reply (or its failure) and has been handled.
     */
    public static boolean handleScreen(Context context, String text) {
        // The field is read once into a local; a false return leaves the probe open for later
        // screens or the timeout.
        Callback callback = probeCallback;
        if (callback == null || text == null) {
            return false;
        }
        String lower = text.toLowerCase(Locale.US);
        // Progress screens are not the reply yet.
        if (lower.contains("running") || lower.contains("please wait")) {
            return false;
        }
        // These failure screens end the probe with an error and count as handled.
        if (lower.contains("invalid mmi") || lower.contains("connection problem")) {
            probeCallback = null;
            callback.onError("Safaricom did not accept *144#. Try again.");
            return true;
        }
        // Without a balance word or currency the text returns false and the probe stays open.
        if (!(lower.contains("bal") || lower.contains("airtime")
                || lower.contains("ksh") || lower.contains("kes"))) {
            return false;
        }
        // Commission and points notices are not a balance.
        if (lower.contains("commission") || lower.contains("bonga point")
                || lower.contains("points")) {
            return false;
        }
        String balance = extractBalance(text);
        if (balance == null) {
            return false;
        }
        // Clearing first means a repeated reply screen afterwards returns false.
        probeCallback = null;
        AppPrefs.setLiveAirtimeBalance(context, balance);
        AppPrefs.setBalanceLastUpdated(context, System.currentTimeMillis());
        callback.onSuccess(balance, text.trim());
        return true;
    }

    // Picks the most likely airtime balance out of a USSD reply and formats it
    // as "KES 1,234.56". Amounts next to bundle, points, expiry or price words
    // are rejected; decimals are kept.
    private static String extractBalance(String response) {
        if (response == null) {
            return null;
        }
        // Three alternatives capture an amount: after KSH/KES with optional dot and colon, before
        // KSH/KES or "/=", or after "bal"/"balance" with optional "is" and colon; commas and one
        // or two decimals are allowed.
        Matcher matcher = Pattern.compile(
                "(?i)"
                        + "(?:(?:KSH|KES)\\.?\\s*:?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?))"
                        + "|(?:([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s*(?:KSH|KES|/=))"
                        + "|(?:\\b(?:bal|balance)\\b\\s*(?:is)?\\s*:?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?))")
                .matcher(response);
        String best = null;
        int bestScore = Integer.MIN_VALUE;
        while (matcher.find()) {
            String raw;
            if (matcher.group(1) != null) {
                raw = matcher.group(1);
            } else if (matcher.group(2) != null) {
                raw = matcher.group(2);
            } else {
                raw = matcher.group(3);
            }
            if (raw == null) {
                continue;
            }
            // Look at up to 40 characters before the amount, limited to the
            // current sentence, to decide what the amount belongs to.
            String context = response.substring(Math.max(0, matcher.start() - 40), matcher.start())
                    .toLowerCase(Locale.US);
            // Any '.', ';' or newline counts as a break, including an earlier amount's decimal
            // point; a break at the window's last character leaves the window whole.
            int sentence = Math.max(context.lastIndexOf('.'),
                    Math.max(context.lastIndexOf(';'), context.lastIndexOf('\n')));
            if (sentence >= 0 && sentence < context.length() - 1) {
                context = context.substring(sentence + 1);
            }
            // In "Airtime bal: Ksh 50.00. Bonus Ksh 20" the first match scores 5; the second's
            // window after the last '.' is " bonus ", which is excluded, so the result is "KES
            // 50.00".
            String checked = context + " " + matcher.group(0).toLowerCase(Locale.US);
            // Words match whole, so "data" drops a candidate but "database" does not.
            if (checked.matches("(?s).*\\b(bonus|okoa|debt|loan|owe|owing|data|bonga|"
                    + "points|sms|mins|minutes|mb|gb|expire|exp|offer|deal|buy|tariff|"
                    + "charge|cost)\\b.*")) {
                continue;
            }
            // Among what survives, prefer "airtime", then "bal", then
            // "main"/"account".
            int score = 0;
            if (checked.contains("airtime")) score += 3;
            if (checked.contains("bal")) score += 2;
            if (checked.contains("main") || checked.contains("account")) score += 1;
            // Only a strictly higher score replaces the best, so ties keep the earlier amount; a
            // lone survivor with score 0 still wins over the minimum start value.
            if (score > bestScore) {
                bestScore = score;
                best = raw;
            }
        }
        // No balance found.
        if (best == null) {
            return null;
        }
        try {
            // "1234.5" becomes "KES 1,234.50".
            double value = Double.parseDouble(best.replace(",", ""));
            return String.format(Locale.US, "KES %,.2f", value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
