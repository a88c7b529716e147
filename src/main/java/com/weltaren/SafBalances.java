package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Reads Safaricom balances for the seller: commission (*180*5*12#) and Bonga points (*126#) by
 *  USSD, falling back to the accessibility screen read, and the SMS bundles of the SMS line from
 *  Safaricom's usage SMS. Stores the latest readings. */
public final class SafBalances {

    public static final String COMMISSION_USSD = "*180*5*12#";
    public static final String BONGA_USSD = "*126#";
    private static final String PREFS = "saf_balances";
    // How often the automatic check may run.
    private static final long EVERY = 600000L;
    // How often the automatic SMS-bundle check may run.
    private static final long SMS_EVERY = 7200000L;
    // Automatic checks wait this long after a sale.
    private static final long QUIET = 3 * 60_000L;
    // How long a screen-read probe waits for the answer.
    private static final long PROBE_MS = 30_000L;
    private static volatile boolean busy;
    private static volatile boolean allowScreen = true; // only an explicit "check now" forces it
    private static volatile long probeAt;
    private static volatile Step probeStep;
    private static volatile boolean probeCommission;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // "This week: Ksh 65.00" and the like, with or without spaces or the dot after "ksh".
    private static final Pattern WEEK = Pattern.compile("(?i)this\\s*week\\s*:?\\s*ksh\\.?\\s*([0-9.,]*)");
    private static final Pattern LAST = Pattern.compile("(?i)last\\s*week\\s*:?\\s*ksh\\.?\\s*([0-9.,]*)");
    private static final Pattern YEAR = Pattern.compile("(?i)this\\s*year\\s*:?\\s*ksh\\.?\\s*([0-9.,]*)");
    /** Bonga points and the optional "= ksh …" value. */
    private static final Pattern BONGA = Pattern.compile(
            "(?i)bonga\\s*points?\\s*:?\\s*([0-9][0-9,]*)(?:\\s*=\\s*(?:ksh|kes)\\.?\\s*([0-9][0-9,]*(?:\\.[0-9]+)?))?");

    private SafBalances() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stored readings; -1 (or 0 for times) when not yet known. */
    public static double commissionWeek(Context c) {
        // SharedPreferences has no double type, so each double is kept as its raw long bits. The
        // default encodes -1.0, meaning not yet read.
        return Double.longBitsToDouble(prefs(c).getLong("cw", Double.doubleToLongBits(-1.0)));
    }
    public static double commissionLastWeek(Context c) {
        return Double.longBitsToDouble(prefs(c).getLong("cl", Double.doubleToLongBits(-1.0)));
    }
    public static double commissionYear(Context c) {
        return Double.longBitsToDouble(prefs(c).getLong("cy", Double.doubleToLongBits(-1.0)));
    }
    public static long commissionAt(Context c) { return prefs(c).getLong("c_at", 0); }
    public static int bongaPoints(Context c) { return prefs(c).getInt("bp", -1); }
    public static double bongaKes(Context c) {
        return Double.longBitsToDouble(prefs(c).getLong("bk", Double.doubleToLongBits(-1.0)));
    }
    public static long bongaAt(Context c) { return prefs(c).getLong("b_at", 0); }

    /**
     * A leading dot is taken as the stray dot after "ksh", not a decimal point, so ".75" reads as
     * 75. Trailing sentence punctuation is dropped, so "65.00." reads as 65.0. The patterns can
     * capture an empty amount, which gives -1.
     */
    static double money(String s) { // "241.90" / ".75" / "1,204.50" → double, or -1 when unreadable
        if (s == null) return -1;
        s = s.trim();
        while (s.startsWith(".")) s = s.substring(1);
        while (s.endsWith(".") || s.endsWith(",")) s = s.substring(0, s.length() - 1);
        s = s.replace(",", "");
        if (s.isEmpty()) return -1;
        try { return Double.parseDouble(s); } catch (Exception e) { return -1; }
    }

    /** Read and store a commission reply; true when this week or last week was recognised. */
    static boolean saveCommission(Context c, String text) {
        // Locale.US keeps the lower-casing independent of the device language.
        if (text == null || !text.toLowerCase(Locale.US).contains("commission")) return false;
        Matcher w = WEEK.matcher(text), l = LAST.matcher(text), y = YEAR.matcher(text);
        double week = w.find() ? money(w.group(1)) : -1;
        double last = l.find() ? money(l.group(1)) : -1;
        double year = y.find() ? money(y.group(1)) : -1;
        // The reply is stored when either week figure was read. The missing one is stored as 0,
        // not -1, while a missing year stays -1.
        if (week < 0 && last < 0) return false;
        prefs(c).edit()
                .putLong("cw", Double.doubleToLongBits(Math.max(0, week)))
                .putLong("cl", Double.doubleToLongBits(Math.max(0, last)))
                .putLong("cy", Double.doubleToLongBits(year)) // -1 when the reply omitted it
                .putLong("c_at", System.currentTimeMillis()).apply();
        return true;
    }

    /** Read and store a Bonga reply; true when points were recognised. */
    static boolean saveBonga(Context c, String text) {
        if (text == null) return false;
        Matcher m = BONGA.matcher(text);
        if (!m.find()) return false;
        int points;
        // Points too large for an int fail to parse, and the whole reply is rejected.
        try { points = Integer.parseInt(m.group(1).replace(",", "")); } catch (Exception e) { return false; }
        double kes = m.group(2) != null ? money(m.group(2)) : -1; // -1: not known
        prefs(c).edit()
                .putInt("bp", points)
                .putLong("bk", Double.doubleToLongBits(kes))
                .putLong("b_at", System.currentTimeMillis()).apply();
        return true;
    }

    /** SMS bundles of the SIM that carries the messages. */
    public static int simSms(Context c) { return prefs(c).getInt("ss", -1); }
    public static long simSmsAt(Context c) { return prefs(c).getLong("ss_at", 0); }
    /** Soonest expiry across the bundle rows; 0 when not yet known. */
    public static long simSmsExpiry(Context c) { return prefs(c).getLong("ss_exp", 0); }

    // Rows like "123 SMS (expiry : 2026-09-24 02:08)" in Safaricom's usage reply.
    private static final Pattern SMS_LINE = Pattern.compile(
            "(?i)([0-9][0-9,]*)\\s*SMS\\s*\\(\\s*expiry\\s*:?\\s*(\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(?::\\d{2})?)");

    /** Only the selling edition that is not a relay reads balances. */
    private static boolean seller(Context c) {
        // Any failure to tell the edition counts as not a seller, so no balance is read.
        try { return !Relay.edition(c) && !Relay.isRelay(c); } catch (Exception e) { return false; }
    }

    /** Receives the message to show the seller. */
    public interface Done { void done(String message); }
    public static final String SMS_USSD = "*544*44#";

    /** Manual ask: send *544*44# on the SMS line. Safaricom answers by SMS, which onSms reads;
     *  done only reports whether the request went out. */
    public static void checkSimSms(Context ctx, Done done) {
        Context c = ctx.getApplicationContext();
        // sendUssdRequest exists from API 26 and needs CALL_PHONE.
        if (Build.VERSION.SDK_INT < 26 || c.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (done != null) done.done("Allow Phone permission first");
            return;
        }
        // This is stamped before sending, even if the request fails. onSms accepts the reply for 5
        // minutes from here, and maybeSimSms waits SMS_EVERY from here.
        prefs(c).edit().putLong("ss_tried", System.currentTimeMillis()).apply();
        try {
            // The chosen sending SIM where set; else the selected line, then the system's SMS default.
            int sub = SmsGateway.sendSub(c);
            if (sub < 0) sub = AppPrefs.selectedSubscriptionId(c);
            if (sub < 0) sub = SubscriptionManager.getDefaultSmsSubscriptionId();
            TelephonyManager tm = c.getSystemService(TelephonyManager.class);
            if (tm == null || sub < 0) { if (done != null) done.done("Choose the SMS line first"); return; }
            // The callback runs on the main looper. Its outcome only reports the request; the
            // balance itself arrives by SMS.
            tm.createForSubscriptionId(sub)
                    .sendUssdRequest(SMS_USSD, new TelephonyManager.UssdResponseCallback() {
                        @Override
                        public void onReceiveUssdResponse(TelephonyManager t, String r, CharSequence resp) {
                            if (done != null) done.done("Asked Safaricom – the SMS balance shows in a minute");
                        }
                        @Override
                        public void onReceiveUssdResponseFailed(TelephonyManager t, String r, int code) {
                            if (done != null) done.done("Safaricom did not answer – try again later");
                        }
                    }, MAIN);
        } catch (Exception e) {
            if (done != null) done.done("Could not ask Safaricom for the SMS balance");
        }
    }

    /** Reads the SMS bundle rows out of a Safaricom usage SMS and stores their total; expired rows
     *  don't count. True when the SMS was taken as a usage reply. */
    public static boolean onSms(Context c, String sender, String text) {
        if (text == null || sender == null) return false;
        if (!sender.toLowerCase(Locale.US).contains("safaricom")) return false;
        String low = text.toLowerCase(Locale.US);
        // Only Safaricom messages with bundle rows get past here. Any other SMS returns false
        // untouched.
        if (!low.contains("(expiry")) return false; // not a usage reply — leave others untouched
        // Taken only shortly after our own ask, or when it is plainly the usage reply.
        boolean armed = System.currentTimeMillis() - prefs(c).getLong("ss_tried", 0) < 300_000;
        if (!armed && !low.contains("account/usage")) return false;
        Matcher m = SMS_LINE.matcher(text);
        int total = 0;
        long soonest = 0, now = System.currentTimeMillis(), at = now;
        while (m.find()) {
            int left;
            try { left = Integer.parseInt(m.group(1).replace(",", "")); }
            catch (Exception e) { continue; }
            long ms = 0;
            try {
                String date = m.group(2).replace('T', ' ');
                // The date is "yyyy-MM-dd HH:mm", 16 characters; anything longer carries seconds.
                // 'T' was turned into a space above. The date is read in the device's time zone.
                // An unreadable date leaves ms at 0.
                ms = new SimpleDateFormat(date.length() > 16 ? "yyyy-MM-dd HH:mm:ss"
                        : "yyyy-MM-dd HH:mm", Locale.US).parse(date).getTime();
            } catch (Exception ignored) {}
            // Expired rows are skipped, but rows whose date could not be read still count.
            // Example: 100 expiring tomorrow plus 50 expired yesterday gives a total of 100.
            if (ms > 0 && ms < now) continue;
            total += left;
            if (ms > 0 && (soonest == 0 || ms < soonest)) soonest = ms;
        }
        // The total is stored even when no row matched, so a usage reply with no SMS bundles
        // records 0.
        prefs(c).edit().putInt("ss", total).putLong("ss_at", at).putLong("ss_exp", soonest).apply();
        return true;
    }

    /** Automatic SMS-bundle check for a seller without Sender ID who uses auto replies. */
    private static void maybeSimSms(Context c) {
        try {
            if (seller(c) && !CustomerSms.senderIdOn(c) && AppPrefs.autoReplies(c)) {
                // At most one automatic ask every 2 hours, counted from the last ask of any kind.
                if (System.currentTimeMillis() - prefs(c).getLong("ss_tried", 0) < SMS_EVERY) return;
                checkSimSms(c, null);
            }
        } catch (Exception e) {}
    }

    /** All stored readings as JSON. */
    public static JSONObject report(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("cw", commissionWeek(c)).put("cl", commissionLastWeek(c))
                    .put("cy", commissionYear(c)).put("c_at", commissionAt(c))
                    .put("bp", bongaPoints(c)).put("bk", bongaKes(c)).put("b_at", bongaAt(c))
                    .put("ss", simSms(c)).put("ss_at", simSmsAt(c)).put("ss_exp", simSmsExpiry(c));
        } catch (Exception e) {}
        return o;
    }

    private interface Step { void done(boolean ok); }

    private static boolean idle(Context c) { // nothing is being sent or probed
        try {
            if (WorkerPrefs.running(c) || SimBalanceManager.isProbing() || isProbing()) return false;
            DatabaseHelper db = new DatabaseHelper(c);
            // Queued or running sales count as busy, so balance USSD never overlaps them.
            return db.countStatus("READY_FOR_USSD") + db.countStatus("USSD_RUNNING") == 0;
        } catch (Exception e) { return false; }
    }

    /** Automatic, low-priority: runs only when the backed-off state says retry is due and nothing
     *  is in flight. */
    public static void maybeCheck(Context ctx) {
        Context c = ctx.getApplicationContext();
        if (!seller(c)) return;
        long now = System.currentTimeMillis();
        // After 3 background runs in a row where neither code was read, retries slow from 10
        // minutes to 2 hours.
        boolean backed = prefs(c).getInt("fails", 0) >= 3;
        if (now - prefs(c).getLong("tried", 0) < (backed ? 2 * 60 * 60_000L : EVERY)) return;
        // Skip while a sale went out recently, and while anything is in flight.
        if (now - prefs(c).getLong("last_sale", 0) < QUIET || !idle(c)) return;
        // The time is stamped before posting, so repeated calls within the gap don't queue more
        // checks.
        prefs(c).edit().putLong("tried", now).apply();
        MAIN.post(() -> check(c, null, false));
    }

    /** A sale just went out — automatic checks wait QUIET after it. */
    public static void afterSale(Context ctx) {
        prefs(ctx.getApplicationContext()).edit().putLong("last_sale", System.currentTimeMillis()).apply();
    }

    /** "Check now": fetch both codes. Done gets the outcome to show the seller. */
    public static void checkNow(Context ctx, Done done) { check(ctx, done, true); }

    private static void check(Context ctx, Done done, boolean allowScreen) {
        Context c = ctx.getApplicationContext();
        // busy is cleared only in the final Bonga step. Every path through one() and probe() must
        // reach step.done, or checks stay blocked.
        if (busy) { if (done != null) done.done("Already checking…"); return; }
        if (Build.VERSION.SDK_INT < 26) { if (done != null) done.done("Needs Android 8 or newer"); return; }
        if (c.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (done != null) done.done("Allow Phone permission first"); return; }
        if (!idle(c)) { if (done != null) done.done("A sale is being sent – try again in a moment"); return; }
        // Set only once this check runs, so a declined one leaves a running check's setting alone.
        SafBalances.allowScreen = allowScreen;
        busy = true;
        // Commission is asked first, then Bonga 2.5 s later, so the two sessions don't overlap.
        one(c, COMMISSION_USSD, true, commissionRead -> MAIN.postDelayed(() -> one(c, BONGA_USSD, false, bongaRead -> {
            busy = false;
            // Only background runs touch the failure count. Reading either code resets it to 0.
            if (done == null) prefs(c).edit().putInt("fails",
                    (!commissionRead && !bongaRead) ? prefs(c).getInt("fails", 0) + 1 : 0).apply();
            // Background runs only: the SMS-bundle check follows.
            if (done == null) MAIN.postDelayed(() -> {
                if (idle(c)) maybeSimSms(c);
            }, 2500);
            if (done != null) done.done(commissionRead && bongaRead ? "Commission and Bonga points updated"
                    : commissionRead ? "Commission updated – Bonga points could not be read"
                    : bongaRead ? "Bonga points updated – commission could not be read"
                    : "Safaricom did not answer – try again later");
        }), 2500));
    }

    /** Direct USSD reply to one code; on any failure fall back to the screen read. */
    private static void one(Context c, String code, boolean commission, Step step) {
        try {
            int sub = AppPrefs.selectedSubscriptionId(c);
            // Balance codes use the voice line. The SMS-bundle ask uses the SMS line instead.
            if (sub < 0) sub = SubscriptionManager.getDefaultVoiceSubscriptionId();
            TelephonyManager tm = c.getSystemService(TelephonyManager.class);
            if (tm == null || sub < 0) { probe(c, code, commission, step); return; }
            tm.createForSubscriptionId(sub).sendUssdRequest(code, new TelephonyManager.UssdResponseCallback() {
                @Override public void onReceiveUssdResponse(TelephonyManager t, String r, CharSequence resp) {
                    // A null reply becomes "", which fails to parse and falls through to the
                    // screen read.
                    String s = resp == null ? "" : resp.toString();
                    if (commission ? saveCommission(c, s) : saveBonga(c, s)) step.done(true);
                    else probe(c, code, commission, step); // replied but not readable
                }
                @Override public void onReceiveUssdResponseFailed(TelephonyManager t, String r, int failureCode) {
                    probe(c, code, commission, step);
                }
            }, MAIN);
        } catch (Exception e) { probe(c, code, commission, step); }
    }

    public static boolean isProbing() {
        // A probe counts as running only for PROBE_MS. An older probeStep no longer blocks other
        // work.
        return probeStep != null && System.currentTimeMillis() - probeAt < PROBE_MS;
    }
    /** A Bonga (not commission) screen-read probe is running. */
    public static boolean probingMenu() { return isProbing() && !probeCommission; }

    private static void probe(Context c, String code, boolean commission, Step step) {
        // Fallback: dial the code and let the accessibility service read the answer off the screen,
        // only when allowed and nothing else is running.
        if (!allowScreen || !idle(c) || SimBalanceManager.isProbing()
                || !AccessibilityHealth.isEnabled(c)) {
            // Declining still calls the step, so the chain goes on to the next code.
            step.done(false);
            return;
        }
        prefs(c).edit().putLong("screen_at", System.currentTimeMillis()).apply();
        probeStep = step; probeCommission = commission; probeAt = System.currentTimeMillis();
        // This token lets the timeout below clear only its own probe. A newer probe has a
        // different probeAt and is left alone.
        final long mine = probeAt;
        // If the dial did not start, nothing will answer, so the step is released at once.
        if (!UssdDialer.call(c, code)) { probeStep = null; step.done(false); return; }
        // Safety net: if the accessibility service never reads the answer, give up cleanly.
        MAIN.postDelayed(() -> {
            if (probeStep != null && probeAt == mine) { Step s = probeStep; probeStep = null; s.done(false); }
        }, PROBE_MS);
    }

    /** Called from the accessibility screen read: if a probe is waiting, parse the captured text. */
    public static boolean handleScreen(Context ctx, String text) {
        Step s = probeStep;
        if (s == null || text == null) return false;
        String low = text.toLowerCase(Locale.US);
        // Interim screens keep the probe waiting, and false lets the caller go on watching.
        if (low.contains("running") || low.contains("please wait")) return false; // still loading — wait for the answer
        boolean got = probeCommission ? saveCommission(ctx, text) : saveBonga(ctx, text);
        // Cleared before calling the step, so isProbing() is already false when the step runs.
        probeStep = null;
        s.done(got);
        return true;
    }
}
