package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.SmsManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Relay forwarding of payments by SMS.
 *
 * Every message carries an HMAC-SHA256 signature made with a shared key.
 * A message is trusted ONLY if the sender number is the relay number AND the
 * signature matches — otherwise it is ignored and logged.
 */
public final class RelaySms {

    private static final String PREFS_NAME = "relay_sms";
    /** The label a forward message carries. */
    static final String LABEL = "BR1";
    /**
     * Groups: code of 6–12 uppercase letters or digits, amount of 1–6 digits, seller in 07/01
     * ten-digit form, and an 8-hex-digit lowercase signature. find() lets text come before the
     * label.
     */
    private static final Pattern MSG = Pattern.compile(
            "BR1\\s+([A-Z0-9]{6,12})\\s+(\\d{1,6})\\s+(0[17]\\d{8})\\s+([0-9a-f]{8})");

    private RelaySms() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean on(Context ctx) {
        return prefs(ctx).getBoolean("on", true);
    }

    public static void setOn(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean("on", v).apply();
    }

    /** The shared signing key, created once and then reused on this phone. */
    public static String key(Context ctx) {
        // Created lazily on first use and then kept. Ten picks from a 32-character alphabet give
        // 32^10 = 2^50 possible keys.
        String k = prefs(ctx).getString("key", "");
        if (k.isEmpty()) {
            SecureRandom r = new SecureRandom();
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // unambiguous characters
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
            k = sb.toString();
            prefs(ctx).edit().putString("key", k).apply();
        }
        return k;
    }

    /** A 10-character key shown as ABCD-EFGH-JK. */
    public static String shownKey(String k) {
        // Any other length is returned unchanged. For example, "ABCDEFGHJK" becomes
        // "ABCD-EFGH-JK".
        if (k.length() != 10) return k;
        return k.substring(0, 4) + "-" + k.substring(4, 8) + "-" + k.substring(8);
    }

    /** The sender number of THIS phone (07xxxxxxxx). */
    public static String myNumber(Context ctx) {
        return prefs(ctx).getString("me", "");
    }

    public static void setMyNumber(Context ctx, String phone) {
        prefs(ctx).edit().putString("me", local(phone)).apply();
    }

    /** The number stored for a linked seller device, by device id. */
    public static String sellerNumber(Context ctx, long deviceId) {
        return prefs(ctx).getString("dev_" + deviceId, "");
    }

    public static void setSellerNumber(Context ctx, long deviceId, String phone) {
        String n = local(phone);
        // An empty or invalid number removes the stored entry instead of saving "".
        if (n.isEmpty()) prefs(ctx).edit().remove("dev_" + deviceId).apply();
        else prefs(ctx).edit().putString("dev_" + deviceId, n).apply();
    }

    // ── QR LINK ───────────────────────────────────────────────────────────

    /**
     * The text encoded in the QR: this phone's device id, its number when it
     * is set, and the signing key.
     */
    public static String qrText(Context ctx, String deviceId) {
        // Example: "BINGWA-LINK:42|N=07xxxxxxxx|K=ABCDEFGHJK". The N part is omitted when no
        // number is set.
        StringBuilder sb = new StringBuilder("BINGWA-LINK:").append(deviceId);
        String me = myNumber(ctx);
        if (!me.isEmpty()) sb.append("|N=").append(me);
        sb.append("|K=").append(key(ctx));
        return sb.toString();
    }

    // ── SELLER SIDE: forward the payment by SMS ───────────────────────────

    /**
     * Send the payment details to the relay number. Returns true when the SMS
     * was handed off for sending.
     */
    static boolean forward(Context ctx, String toNumber, String code, int amount, String fromPhone) {
        String to = local(toNumber);
        String from = local(fromPhone);
        if (to.isEmpty() || from.isEmpty() || code == null || code.isEmpty()) return false;
        // The signature is made over the cleaned code, the same text that goes into the message,
        // so the receiver recomputes it from identical input. A code outside 6–12 characters, or
        // an amount over 6 digits, will not match the receiver's pattern.
        String c = code.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        String sig = RelaySms.sig(key(ctx), c, amount, from);
        String text = "Bingwa Relay payment " + LABEL + " " + c + " " + amount + " " + from + " " + sig;
        if (ctx.checkSelfPermission(android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            SmsManager sm = SmsManager.getDefault();
            // Send from the SIM the user picked, when one is set.
            int sid = AppPrefs.selectedSubscriptionId(ctx);
            // A negative id means no SIM was chosen. If the per-SIM manager cannot be obtained,
            // the default one is kept.
            if (sid >= 0) {
                try { sm = SmsManager.getSmsManagerForSubscriptionId(sid); }
                catch (Exception ignored) { }
            }
            // No sent or delivery intents are passed, so true means only that the SMS was handed
            // over, not that it arrived.
            sm.sendTextMessage(to, null, text, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ── SCANNING PHONE SIDE: remember where to send from a QR ─────────────

    public static String relayNumber(Context ctx) {
        return prefs(ctx).getString("relay", "");
    }

    public static String relayKey(Context ctx) {
        return prefs(ctx).getString("relaykey", "");
    }

    public static void setRelay(Context ctx, String number, String key) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        if (number != null) e.putString("relay", local(number));
        // The key is cleaned the same way the seller's key is built (uppercase letters and
        // digits), so a lowercase or dashed key from a QR still signs alike.
        if (key != null) e.putString("relaykey",
                key.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", ""));
        e.apply();
    }

    /** Ready = a relay number AND a key are both known on this phone. */
    public static boolean ready(Context ctx) {
        return !relayNumber(ctx).isEmpty() && relayKey(ctx).length() >= 8;
    }

    /** Parse a BINGWA-LINK QR and remember the relay contact when present. */
    public static boolean learnFromQr(Context ctx, String qr) {
        if (qr == null) return false;
        // A number the N pattern accepts can still reduce to "" in local(). ready() then stays
        // false.
        Matcher n = Pattern.compile("\\|N=(\\+?\\d{9,13})").matcher(qr);
        Matcher k = Pattern.compile("\\|K=([A-Za-z0-9]{8,16})").matcher(qr);
        boolean learned = false;
        // Key and number are stored separately. A QR holding only one of them still counts as
        // learned and keeps the other stored value.
        if (k.find()) { setRelay(ctx, null, k.group(1)); learned = true; }
        if (n.find()) { setRelay(ctx, n.group(1), null); learned = true; }
        return learned;
    }

    // ── RECEIVING PHONE SIDE: turn an SMS into a payment ──────────────────

    /**
     * Returns true when the message is a BR1 relay message, whether it was
     * handled or rejected; false for any other message.
     */
    public static boolean handle(Context ctx, String sender, String body) {
        // A cheap substring test before the regex. Returning false lets the caller treat the SMS
        // as an ordinary message.
        if (body == null || !body.contains(LABEL + " ")) return false;
        Matcher m = MSG.matcher(body);
        if (!m.find()) return false;

        DatabaseHelper db = new DatabaseHelper(ctx);
        String from = local(sender);
        // Trust requires the pairing to exist, the sender to match the relay
        // number, AND a valid signature with its shared key.
        if (!ready(ctx) || from.isEmpty() || !from.equals(relayNumber(ctx))) {
            db.addLog("Relay SMS ignored: it did not come from your relay phone ("
                    + (sender == null ? "?" : sender) + ")");
            return true;
        }

        String code = m.group(1);
        // At most 6 digits, so the parse cannot overflow.
        int amount = Integer.parseInt(m.group(2));
        String seller = m.group(3);
        String sig = m.group(4);
        String expected = RelaySms.sig(relayKey(ctx), code, amount, seller);
        // Both sides are lowercase hex from sig(). isEqual compares in time independent of where
        // they differ.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                sig.getBytes(StandardCharsets.UTF_8))) {
            db.addLog("Relay SMS ignored: the key does not match (check the relay key in Link devices)");
            return true;
        }
        // The payment time is the moment the SMS was received, not when the seller was paid.
        MpesaPayment p = new MpesaPayment(code, "MPESA", seller, amount, System.currentTimeMillis());
        p.raw = "";
        db.addLog("Payment " + code + " (KES " + amount + ") came from the relay by SMS");
        // Hand the payment to the normal payment processing.
        MpesaSmsReceiver.process(ctx, p, "", true, seller);
        return true;
    }

    // ── UTILITIES ─────────────────────────────────────────────────────────

    public static boolean online(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service, like an exception, counts as online. Only a known network
            // without internet gives false.
            if (cm == null) return true;
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = (n == null) ? null : cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // unknown state counts as online
        }
    }

    /** First 8 hex chars of HMAC-SHA256 over code|amount|seller. */
    static String sig(String key, String code, int amount, String seller) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            // Signed text example: "ABC123|100|07xxxxxxxx".
            byte[] h = mac.doFinal((code + "|" + amount + "|" + seller).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte formats as exactly two hex digits, negative ones included, so four bytes
            // always give 8 characters.
            for (int i = 0; i < 4; i++) sb.append(String.format(Locale.US, "%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            return "00000000";
        }
    }

    /** Reduce any Kenyan number to the local 07/01 form (empty when invalid). */
    private static String local(String phone) {
        String n = MpesaParser.normalizePhone(phone == null ? "" : phone);
        // Anything not in the ten-digit 07/01 form becomes "". Callers test for empty to reject
        // the number.
        return n.matches("0[17]\\d{8}") ? n : "";
    }
}
