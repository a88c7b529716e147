/*
 * Stores the agent's settings for sending receipt texts and calls the SMS providers' web APIs to
 * send texts and read balances. Every setting lives in one private SharedPreferences file that
 * each getter reads through prefs(), so the one-time migration runs before any value is seen.
 * save() stores the form and drops any earlier verification when something changes. test() runs
 * testNow() on a single worker thread, which reads the balance or sends a test text and records
 * the outcome under "ok", "error", "credits" and "checked". send() sends only when ready() holds,
 * and it updates the same keys after each attempt, while all provider calls go through http() and
 * come back as two-element status and message arrays.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the customer's receipt either from the phone's SIM or through a
 * Sender-ID SMS company (Onfon Media, Advanta, Africa's Talking, or any other
 * gateway), and reads that company's balance.
 *
 * Network calls run on a background thread; the UI is told only by callback.
 */
public final class SmsGateway {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private SmsGateway() {}

    /** Send the receipt with the chosen SIM. */
    public static final String VIA_SIM = "sim";

    /** Send through a Sender-ID SMS company's API. */
    public static final String VIA_SENDER = "sender";

    /** SIM sentinel: use whichever line Bingwa uploads from. */
    public static final int SELLING_SIM = -1;

    /**
     * Callback for test(); it runs on the main thread through MAIN, not on the worker.
     */
    public interface Done {
        /** ok: whether the check passed; result: a readable message for the agent. */
        void done(boolean ok, String result);
    }

    /**
     * Provider keys stored under "provider"; provider() falls back to ONFON when none is saved,
     * and every switch here treats an unknown key like ONFON.
     */
    public static final String ONFON = "onfon";
    public static final String ADVANTA = "advanta";
    public static final String AFRICASTALKING = "africastalking";
    public static final String CUSTOM = "custom";

    private static final String PREFS_NAME = "sms_gateway";
    /**
     * Body used by CUSTOM when the saved "body" is blank. It starts with "{", so sendRaw treats it
     * as JSON and fill() escapes each value, and a message containing a double quote still yields
     * valid JSON.
     */
    public static final String DEFAULT_BODY =
            "{\"apikey\":\"{key}\",\"sender\":\"{sender}\","
                    + "\"to\":\"{to}\",\"message\":\"{message}\"}";

    /**
     * One worker thread, so two test() calls never run their network calls at the same time; they
     * run in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so Done callbacks can touch the UI.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The file is looked up through the application context, and every read or write passes
     * through here.
     */
    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One-time carry-over from the older Onfon-only settings, so an agent
        // who already had a Sender ID set up keeps it.
        if (!prefs.getBoolean("migrated", false)) {
            SharedPreferences old = app.getSharedPreferences("onfon_sms", Context.MODE_PRIVATE);
            // "migrated" is set even when the old file is empty, so later calls skip this whole
            // block.
            SharedPreferences.Editor e = prefs.edit().putBoolean("migrated", true);
            // Only an old entry with an API key is carried over; the old "on" flag picks the
            // sending way.
            if (!old.getString("api", "").isEmpty()) {
                e.putString("provider", ONFON)
                        .putString("api", old.getString("api", ""))
                        .putString("client", old.getString("client", ""))
                        .putString("access", old.getString("access", ""))
                        .putString("sender", old.getString("sender", ""))
                        .putString("via", old.getBoolean("on", false) ? VIA_SENDER : VIA_SIM);
            }
            // apply() writes to disk later but updates the in-memory values at once, so the prefs
            // returned below already show the migrated keys.
            e.apply();
        }
        return prefs;
    }

    /**
     * Missing keys read as "", never null, so callers can call isEmpty() directly.
     */
    private static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /** True once the agent has ever picked a way to send - absent, we assume SIM. */
    public static boolean chosen(Context context) {
        // Checks presence, not value: via() returns VIA_SIM for an absent key, so only this tells
        // "never chosen" apart from "chose SIM".
        return prefs(context).contains("via");
    }

    public static String via(Context context) {
        return prefs(context).getString("via", VIA_SIM);
    }

    public static boolean viaSender(Context context) {
        return VIA_SENDER.equals(via(context));
    }

    public static void setVia(Context context, String via) {
        prefs(context).edit().putString("via", via).apply();
    }

    public static int smsSub(Context context) {
        return prefs(context).getInt("sub", SELLING_SIM);
    }

    public static void setSmsSub(Context context, int sub) {
        prefs(context).edit().putInt("sub", sub).apply();
    }

    /** SIM the text leaves on - resolved live, so SELLING_SIM tracks a flip. */
    public static int sendSub(Context context) {
        // Example: a stored 3 is returned as is, while the default -1 is replaced by
        // AppPrefs.selectedSubscriptionId on each call, so no re-save is needed.
        int sub = smsSub(context);
        return sub == SELLING_SIM ? AppPrefs.selectedSubscriptionId(context) : sub;
    }

    public static String provider(Context context) {
        String p = getPref(context, "provider");
        return p.isEmpty() ? ONFON : p;
    }

    public static String providerName(String provider) {
        // A null provider is mapped to "" so the switch does not throw; it and any unknown key get
        // the default label.
        switch (provider == null ? "" : provider) {
            case ADVANTA:
                return "Advanta";
            case AFRICASTALKING:
                return "Africa's Talking";
            case CUSTOM:
                return "Other SMS company";
            case ONFON:
            default:
                return "Onfon Media";
        }
    }

    public static String sender(Context context) {
        return getPref(context, "sender");
    }

    public static String apiKey(Context context) {
        return getPref(context, "api");
    }

    public static String clientId(Context context) {
        return getPref(context, "client");
    }

    public static String accessKey(Context context) {
        return getPref(context, "access");
    }

    public static String username(Context context) {
        return getPref(context, "user");
    }

    public static String partnerId(Context context) {
        return getPref(context, "partner");
    }

    public static String url(Context context) {
        return getPref(context, "url");
    }

    public static String body(Context context) {
        return getPref(context, "body");
    }

    public static String header(Context context) {
        return getPref(context, "header");
    }

    public static String okWord(Context context) {
        return getPref(context, "okword");
    }

    public static String balanceUrl(Context context) {
        return getPref(context, "balurl");
    }

    /**
     * True when this provider's send call has every piece it needs.
     */
    public static boolean configured(Context context) {
        // A Sender ID is required for every provider, CUSTOM included.
        if (sender(context).isEmpty()) {
            return false;
        }
        switch (provider(context)) {
            case CUSTOM:
                return url(context).matches("(?i)https?://\\S+");
            case AFRICASTALKING:
                return !username(context).isEmpty() && !apiKey(context).isEmpty();
            case ADVANTA:
                return !partnerId(context).isEmpty() && !apiKey(context).isEmpty();
            case ONFON:
            default:
                // This branch also covers unknown provider keys; the access key is optional and is
                // sent as a header only when present.
                return !apiKey(context).isEmpty() && !clientId(context).isEmpty();
        }
    }

    /**
     * True once the form has been verified for real - a balance read that came
     * back, or a test text that went out. Saving the fields alone does not set
     * this.
     */
    public static boolean verified(Context context) {
        // Set by testNow(); cleared by save() on a change, by failed tests and by send() on an
        // "auth" refusal.
        return prefs(context).getBoolean("ok", false);
    }

    /**
     * Whether SMS will really go out through the company: the agent chose the
     * Sender ID way, the form is complete and a test passed.
     */
    public static boolean ready(Context context) {
        // All three must hold, so a complete, tested form still does not send while the agent has
        // chosen the SIM.
        return viaSender(context) && configured(context) && verified(context);
    }

    /** Whether this provider can report a balance; a custom one only with a balance link. */
    public static boolean hasBalance(Context context) {
        // Every built-in provider has a balance call; CUSTOM has one only once a balance link is
        // saved.
        return !CUSTOM.equals(provider(context)) || !balanceUrl(context).isEmpty();
    }

    public static String balance(Context context) {
        return getPref(context, "credits");
    }

    public static long checkedAt(Context context) {
        // 0 means never checked, which makes send()'s one-minute age test always pass.
        return prefs(context).getLong("checked", 0L);
    }

    /** The company's last complaint - the real reason a send didn't go out. */
    public static String lastError(Context context) {
        return getPref(context, "error");
    }

    /** Sender IDs the account actually has approved (Onfon only; else empty). */
    public static String approvedSenders(Context context) {
        return getPref(context, "senders");
    }

    /** Texts sent through the company, shown next to the balance. */
    public static int sentCount(Context context) {
        return prefs(context).getInt("sent", 0);
    }

    /**
     * Save the form. Stored as given and verified only by a real test.
     * Changing the key, company or Sender ID forgets any earlier verification.
     * Blank credential fields keep their saved value.
     */
    public static void save(Context context, String provider, String sender,
                            Map<String, String> fields) {
        // All puts go onto one editor, so the form is written by a single apply().
        SharedPreferences prefs = prefs(context);
        // Saving always switches sending to the provider, though ready() still needs a passing
        // test.
        SharedPreferences.Editor e = prefs.edit().putString("via", VIA_SENDER);
        boolean changed = !provider.equals(provider(context));
        // Keeps letters, digits, space, underscore, dot, ampersand and hyphen, then trims and cuts
        // to 11 characters; " My-Shop!! Ltd 2024" becomes "My-Shop Ltd 2024" and then "My-Shop
        // Ltd".
        String newSender = sender == null ? "" : sender.replaceAll("[^A-Za-z0-9 _.&-]", "").trim();
        if (newSender.length() > 11) {
            newSender = newSender.substring(0, 11);
        }
        changed |= !newSender.equals(sender(context));
        e.putString("provider", provider).putString("sender", newSender);
        // Field keys are stored exactly as given, so they must match the getters' keys such as
        // "api", "client", "user", "url" or "balurl".
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String value = field.getValue() == null ? "" : field.getValue().trim();
            // Only "api" and "access" are kept when blank; any other field saved blank, such as
            // "client", overwrites its stored value.
            if (("api".equals(field.getKey())
                    || "access".equals(field.getKey())) && value.isEmpty()) {
                continue; // a blank key box keeps the saved key
            }
            // Compares the trimmed value with the stored one, so re-saving an unchanged form keeps
            // verification.
            changed |= !value.equals(prefs.getString(field.getKey(), ""));
            e.putString(field.getKey(), value);
        }
        if (changed) {
            // Any change drops the verified flag, cached balance, check time and approved list and
            // clears the last error, so ready() stays false until the next passing test.
            e.putBoolean("ok", false).remove("credits").remove("checked")
                    .remove("senders").putString("error", "");
        }
        e.apply();
    }

    /**
     * Verify the form, off the main thread. A balance check is the gentle test;
     * a test SMS comes back with the company's delivery error when it refuses
     * to send.
     */
    public static void test(Context context, boolean sendSmsToo, Done done) {
        // The task captures the application context rather than the context passed in.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            String[] result = testNow(app, sendSmsToo);
            // done receives true only when the first entry is "ok"; a null done still runs the
            // test.
            if (done != null) MAIN.post(() -> done.done("ok".equals(result[0]), result[1]));
        });
    }

    /** Background-thread core of {@link #test}; also the re-check's core. */
    static String[] testNow(Context ctx, boolean sendSmsToo) {
        // Returns {"ok" or "bad", message}; an incomplete form fails without any network call and
        // without touching stored state.
        if (!configured(ctx)) {
            return new String[]{"bad", "Fill in every key for " + providerName(provider(ctx))};
        }
        try {
            if (!hasBalance(ctx)) {
                // No balance to read (a custom endpoint may not have one).
                // Only a real send proves it.
                if (!sendSmsToo) {
                    // Without a test send this just reports the flag left by an earlier test, with
                    // no network call.
                    return new String[]{verified(ctx) ? "ok" : "bad",
                            verified(ctx) ? "Connected (tested with an SMS)"
                                    : "Not tested yet"};
                }
                // The shop's number is used unless it has fewer than nine digits once non-digits
                // are stripped (e.g. "07-12" has four); then the agent's number is used.
                String number = ShopAccount.phone(ctx);
                if (number == null || number.replaceAll("\\D", "").length() < 9) {
                    number = AppPrefs.agentPhone(ctx);
                }
                // sendRaw rejects anything that is not a 254 mobile number, so a bad fallback
                // shows as "Invalid customer number".
                String[] sent = sendRaw(ctx, number, "Test from " + sender(ctx)
                        + ": your Sender ID works with Bingwa Link.");
                // Unlike send(), any failed test send clears "ok", not only an "auth" one.
                prefs(ctx).edit().putLong("checked", System.currentTimeMillis())
                        .putBoolean("ok", "ok".equals(sent[0]))
                        .putString("error", "ok".equals(sent[0]) ? "" : sent[1])
                        .apply();
                return "ok".equals(sent[0])
                        ? new String[]{"ok", "Connected – a test SMS was sent to " + number}
                        : sent;
            }
            String[] balance = readBalance(ctx);
            SharedPreferences.Editor e = prefs(ctx).edit()
                    .putLong("checked", System.currentTimeMillis());
            // Every failed read reaches the caller as "bad", whatever its kind.
            if (!"ok".equals(balance[0])) {
                // An unreachable network must not cool off an account that worked last time.
                if (!"net".equals(balance[0])) e.putBoolean("ok", false);
                e.putString("error", balance[1]).apply();
                return new String[]{"bad", balance[1]};
            }
            // The balance is stored already formatted by money().
            e.putBoolean("ok", true).putString("error", "").putString("credits", balance[1])
                    .apply();
            // Only ONFON fetches approved Sender IDs; errors there are swallowed so the balance
            // result stands.
            if (ONFON.equals(provider(ctx))) onfonSenders(ctx);
            // An empty balance text still counts as success and is shown as "read".
            String msg = providerName(provider(ctx)) + " balance: "
                    + (balance[1].isEmpty() ? "read" : balance[1]);
            String approved = approvedSenders(ctx);
            // The list is filled only by onfonSenders and removed by save() on change, so other
            // providers normally skip this. Example: list "SHOPA, SHOPB" with sender "shopb"
            // passes, since inList ignores case and surrounding spaces.
            if (!approved.isEmpty() && !inList(approved, sender(ctx))) {
                // A Sender ID missing from the account's approved list is not
                // trusted for sending.
                prefs(ctx).edit().putBoolean("ok", false).apply();
                return new String[]{"bad", "“" + sender(ctx) + "” is not approved by Onfon, "
                        + "so SMS fall back to the SIM. "
                        + "Approved Sender IDs on this account: " + approved
                        + ". Type one of those EXACTLY (no spaces)."};
            }
            return new String[]{"ok", msg};
        } catch (Exception e) {
            String why = "Could not reach " + providerName(provider(ctx)) + " – check the internet";
            prefs(ctx).edit().putString("error", why).apply();
            return new String[]{"bad", why};
        }
    }

    /** {ok | net | bad, readable message}. */
    private static String[] readBalance(Context ctx) throws Exception {
        // Returns {"ok", formatted balance}, {"bad", reason} or, only from the ONFON branch,
        // {"net", reason}; exceptions from http() propagate to testNow.
        switch (provider(ctx)) {
            case CUSTOM: {
                // Filled with an empty number and message, so only {sender} and {key} carry
                // values; being a link, they are URL-encoded.
                Object[] r = http("GET", fill(balanceUrl(ctx), ctx, "", "", false),
                        null, null, headerPair(ctx));
                int code = (Integer) r[0];
                if (code < 200 || code >= 300) {
                    return new String[]{"bad", providerName(CUSTOM) + ": "
                            + reason(r, "HTTP " + code)};
                }
                String text = (String) r[1];
                // Finds a "balance", "credit", "credits" or "units" key, allowing a quoted value
                // with a letter prefix; "credits": "KES 1200.5" gives "KES 1200.5", which money()
                // turns into "KES 1,200.50".
                Matcher amount = Pattern.compile("(?i)\"(balance|credit|credits|units)\"\\s*:"
                        + "\\s*\"?([A-Za-z ]*[0-9][0-9.,]*)").matcher(text);
                // Without a match the clipped body itself is shown as the balance.
                return new String[]{"ok", amount.find() ? money(amount.group(2)) : clip(text)};
            }
            case AFRICASTALKING: {
                // A username of "sandbox", in any case, picks the sandbox host; sendRaw applies
                // the same rule.
                String host = "sandbox".equalsIgnoreCase(username(ctx))
                        ? "https://api.sandbox.africastalking.com"
                        : "https://api.africastalking.com";
                Object[] r = http("GET", host + "/version1/user?username="
                                + enc(username(ctx)), null, null,
                        new String[]{"apiKey", apiKey(ctx)});
                JSONObject json = json(r);
                JSONObject userData = json == null ? null : json.optJSONObject("UserData");
                // A body without UserData, non-JSON included, is reported as a bad username or
                // key.
                if (userData == null) {
                    return new String[]{"bad", "Africa's Talking: "
                            + reason(r, "check the username and API key")};
                }
                return new String[]{"ok", money(userData.optString("balance", ""))};
            }
            case ADVANTA: {
                String body = new JSONObject()
                        .put("apikey", apiKey(ctx))
                        .put("partnerID", partnerId(ctx)).toString();
                Object[] r = http("POST",
                        "https://quicksms.advantasms.com/api/services/getbalance/",
                        body, "application/json", null);
                JSONObject json = json(r);
                // A missing "response-code" defaults to 200, so an answer carrying credit or
                // balance without a code is accepted.
                if (json == null || (!json.has("credit") && !json.has("balance"))
                        || json.optInt("response-code", 200) != 200) {
                    // Message preference: response-description, then errors, then the clipped
                    // body, then the fixed hint.
                    return new String[]{"bad", "Advanta: " + (json == null
                            ? reason(r, "no answer")
                            : json.optString("response-description", json.optString("errors",
                            reason(r, "check the partner ID and API key"))))};
                }
                return new String[]{"ok", money(json.optString("credit",
                        json.optString("balance", "")))};
            }
            case ONFON:
            default: {
                // Key and client ID are URL-encoded so characters such as "+" or "&" in them don't
                // split the query.
                String query = "?ApiKey=" + enc(apiKey(ctx)) + "&ClientId=" + enc(clientId(ctx));
                Object[] r = http("GET", "https://api.onfonmedia.co.ke/v1/sms/Balance" + query,
                        null, "application/json", accessHeader(ctx));
                JSONObject json = json(r);
                // Nonzero covers a provider error code and -1 for an answer not in the expected
                // JSON shape.
                int errorCode = onfonCode(json);
                if (errorCode != 0) {
                    // "net" only when nothing parseable came back and the status is 0; testNow
                    // then keeps the earlier verified flag.
                    return new String[]{json == null && (Integer) r[0] == 0 ? "net" : "bad",
                            "Onfon: " + (json == null ? reason(r, "no answer")
                                    : onfonError(json, errorCode))};
                }
                // Take the first wallet in "Data", but prefer the SMS wallet by name.
                JSONArray data = json.optJSONArray("Data");
                String credits = "";
                // The first item's Credits is taken, then overwritten by every later SMS item, so
                // [{Credits:"10",PluginType:"Voice"},{Credits:"500",PluginType:"SMS"}] gives
                // "500"; with several SMS items the last wins.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item == null) continue;
                    String value = item.optString("Credits", "");
                    if (credits.isEmpty()
                            || "SMS".equalsIgnoreCase(item.optString("PluginType", ""))) {
                        credits = value;
                    }
                }
                // With no wallets, money("") returns "" and testNow shows "read".
                return new String[]{"ok", money(credits)};
            }
        }
    }

    /** Onfon's approved Sender IDs - best effort, never blocks the balance. */
    private static void onfonSenders(Context ctx) {
        try {
            String query = "?ApiKey=" + enc(apiKey(ctx)) + "&ClientId=" + enc(clientId(ctx));
            Object[] r = http("GET", "https://api.onfonmedia.co.ke/v1/sms/SenderId" + query,
                    null, "application/json", accessHeader(ctx));
            JSONObject json = json(r);
            // onfonCode gives -1 for a null json, so json is non-null past this line.
            if (onfonCode(json) != 0) return;
            StringBuilder list = new StringBuilder();
            JSONArray data = json.optJSONArray("Data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                // Entries may be objects with SenderId or Name, or plain strings; blanks are
                // skipped and the rest joined as "A, B", the form inList splits on.
                String id = item == null ? data.optString(i, "")
                        : item.optString("SenderId", item.optString("Name", ""));
                if (id == null || id.trim().isEmpty()) continue;
                if (list.length() > 0) list.append(", ");
                list.append(id.trim());
            }
            // An empty Data array stores "", which testNow treats as no list, so it blocks
            // nothing.
            prefs(ctx).edit().putString("senders", list.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Send one text. Returns true if the company accepted it. Only sends for a
     * verified Sender-ID setup and never throws. After a successful send the
     * balance is re-read when the last check is over a minute old.
     */
    static boolean send(Context ctx, String phone, String message) {
        // Runs synchronously, network included, on the calling thread; false here means nothing
        // was attempted or recorded.
        if (!ready(ctx)) return false;
        String[] sent;
        try {
            sent = sendRaw(ctx, phone, message);
        } catch (Exception e) {
            // An exception counts as not sent and, unlike a refused answer, records no error.
            return false;
        }
        boolean ok = "ok".equals(sent[0]);
        SharedPreferences.Editor e = prefs(ctx).edit();
        if (ok) {
            // Only accepted texts are counted, and a success clears the last error.
            e.putInt("sent", sentCount(ctx) + 1).putString("error", "");
        } else {
            // A refused credential stops sending through the company, but
            // any other failure does not.
            e.putString("error", sent[1]);
            if ("auth".equals(sent[0])) e.putBoolean("ok", false);
        }
        e.apply();
        // Example: with the last check at 0 or 90 seconds ago the balance is re-read here on this
        // thread, but not at 30 seconds; that re-read can itself clear "ok".
        if (ok && hasBalance(ctx)
                && System.currentTimeMillis() - checkedAt(ctx) > 60_000L) testNow(ctx, false);
        return ok;
    }

    /** {ok | auth | bad, message-id-or-reason}. Never called from the UI thread. */
    private static String[] sendRaw(Context ctx, String phone, String message) throws Exception {
        // intl() turns "0712 345 678", "712345678" and "+254712345678" into "254712345678"; the
        // pattern then needs 254, a 1 or 7, and eight more digits.
        String to = intl(phone);
        if (!to.matches("254[17]\\d{8}")) {
            return new String[]{"bad", "Invalid customer number"};
        }
        if (message == null || message.isEmpty()) {
            return new String[]{"bad", "Empty message"};
        }
        switch (provider(ctx)) {
            case CUSTOM: {
                // A template starting with "{" or "[" is sent as JSON and any other as a form, and
                // fill() escapes values to match.
                String template = body(ctx).isEmpty() ? DEFAULT_BODY : body(ctx);
                boolean json = template.trim().startsWith("{")
                        || template.trim().startsWith("[");
                Object[] r = http("POST", fill(url(ctx), ctx, to, message, false),
                        fill(template, ctx, to, message, json),
                        json ? "application/json" : "application/x-www-form-urlencoded",
                        headerPair(ctx));
                int code = (Integer) r[0];
                // Lowercased for the checks below; the reply shown to the agent keeps its case.
                String text = ((String) r[1]).toLowerCase(Locale.US);
                // Only these two codes count as a refused key, which makes send() clear "ok".
                if (code == 401 || code == 403) {
                    return new String[]{"auth", providerName(CUSTOM) + ": refused the key"
                            + " (HTTP " + code + ")"};
                }
                if (code < 200 || code >= 300) {
                    return new String[]{"bad", providerName(CUSTOM) + ": "
                            + reason(r, "HTTP " + code)};
                }
                String want = okWord(ctx).toLowerCase(Locale.US).trim();
                // With no success word, any 2xx reply passes unless it says "success": false or
                // "status" fail, failed or error; with a word, the lowercased reply must contain
                // it, so "Queued" accepts {"state":"queued"}.
                boolean accepted = want.isEmpty()
                        ? !text.matches("(?s).*\"success\"\\s*:\\s*false.*")
                            && !text.matches("(?s).*\"status\"\\s*:\\s*\"(fail|failed|error)\".*")
                        : text.contains(want);
                return accepted
                        ? new String[]{"ok", clip((String) r[1])}
                        : new String[]{"bad", providerName(CUSTOM) + " answered: "
                                + clip((String) r[1])};
            }
            case AFRICASTALKING: {
                String host = "sandbox".equalsIgnoreCase(username(ctx))
                        ? "https://api.sandbox.africastalking.com"
                        : "https://api.africastalking.com";
                // The number goes out with a leading "+", e.g. "+254712345678".
                String form = "username=" + enc(username(ctx))
                        + "&to=" + enc("+" + to)
                        + "&message=" + enc(message)
                        + (sender(ctx).isEmpty() ? "" : "&from=" + enc(sender(ctx)));
                Object[] r = http("POST", host + "/version1/messaging", form,
                        "application/x-www-form-urlencoded",
                        new String[]{"apiKey", apiKey(ctx)});
                int code = (Integer) r[0];
                JSONObject json = json(r);
                JSONObject sms = json == null ? null : json.optJSONObject("SMSMessageData");
                JSONArray recipients = sms == null ? null : sms.optJSONArray("Recipients");
                // No recipients means the request itself failed; only HTTP 401 there counts as
                // "auth".
                if (recipients == null || recipients.length() == 0) {
                    return new String[]{code == 401 ? "auth" : "bad",
                            "Africa's Talking: " + (sms == null ? reason(r, "HTTP " + code)
                                    : sms.optString("Message", ""))};
                }
                JSONObject first = recipients.optJSONObject(0);
                int status = first == null ? 0 : first.optInt("statusCode", 0);
                // Status codes 100-102 mean the text was accepted.
                if (status >= 100 && status <= 102) {
                    return new String[]{"ok", first.optString("messageId", "")};
                }
                String why = first == null ? "" : first.optString("status", "");
                // Recipient status 403 or 404, or a status text mentioning "sender", counts as
                // "auth".
                boolean auth = status == 403 || status == 404
                        || why.toLowerCase(Locale.US).contains("sender");
                return new String[]{auth ? "auth" : "bad",
                        "Africa's Talking: " + why + " (" + status + ")"};
            }
            case ADVANTA: {
                String payload = new JSONObject()
                        .put("apikey", apiKey(ctx))
                        .put("partnerID", partnerId(ctx))
                        .put("message", message)
                        .put("shortcode", sender(ctx))
                        .put("mobile", to).toString();
                Object[] r = http("POST", "https://quicksms.advantasms.com/api/services/sendsms/",
                        payload, "application/json", null);
                JSONObject json = json(r);
                JSONArray responses = json == null ? null : json.optJSONArray("responses");
                // Falls back to the top-level object when there is no responses array, so both
                // shapes are read alike.
                json = responses != null && responses.length() > 0
                        ? responses.optJSONObject(0) : json;
                int status = json == null ? -1 : json.optInt("response-code",
                        json.optInt("respose-code", -1)); // this endpoint misspells the key
                if (status == 200) {
                    return new String[]{"ok", json.optString("messageid", "")};
                }
                String why = json == null ? reason(r, "no answer")
                        : json.optString("response-description", reason(r, "error"));
                // These four codes count as "auth"; any other non-200 code, including -1 for no
                // parsable answer, is "bad".
                boolean auth = status == 1001 || status == 1004
                        || status == 1005 || status == 1006;
                return new String[]{auth ? "auth" : "bad", "Advanta: " + why + " (" + status + ")"};
            }
            case ONFON:
            default: {
                // One recipient inside the bulk call's MessageParameters list, with unicode and
                // flash off.
                String payload = new JSONObject()
                        .put("SenderId", sender(ctx))
                        .put("IsUnicode", false)
                        .put("IsFlash", false)
                        .put("MessageParameters", new JSONArray().put(new JSONObject()
                                .put("Number", to).put("Text", message)))
                        .put("ApiKey", apiKey(ctx))
                        .put("ClientId", clientId(ctx)).toString();
                Object[] r = http("POST", "https://api.onfonmedia.co.ke/v1/sms/SendBulkSMS",
                        payload, "application/json", accessHeader(ctx));
                JSONObject json = json(r);
                JSONArray data = json == null ? null : json.optJSONArray("Data");
                int code = onfonCode(json);
                // A refused text can return 200 with the reason in the DATA.
                if (code == 0 && data != null && data.length() > 0) {
                    JSONObject recipient = data.optJSONObject(0);
                    if (recipient != null && recipient.has("MessageErrorCode")
                            && recipient.optInt("MessageErrorCode", 0) != 0) {
                        // The recipient's description is wrapped so onfonError formats it like a
                        // top-level error, e.g. code 15 with its text gives "Onfon: <text> (code
                        // 15)".
                        json = new JSONObject().put("ErrorDescription",
                                recipient.optString("MessageErrorDescription", ""));
                        code = recipient.optInt("MessageErrorCode");
                    } else {
                        return new String[]{"ok",
                                recipient == null ? "" : recipient.optString("MessageId", "")};
                    }
                }
                // Code 0 without Data is still accepted, with no message ID.
                if (code == 0) return new String[]{"ok", ""};
                // 7, 10, 11 and 15 are the key, access, IP and Sender ID errors named in
                // onfonError; they make send() clear "ok".
                boolean auth = code == 7 || code == 10 || code == 11 || code == 15;
                return new String[]{auth ? "auth" : "bad",
                        "Onfon: " + (json == null ? reason(r, "no answer") : onfonError(json, code))};
            }
        }
    }

    /**
     * Fill a template. Values meant for a JSON body are quoted so a message
     * with a quote or comma in it cannot break the JSON; values meant for a
     * link or a form are URL-encoded instead.
     */
    private static String fill(String template, Context ctx, String to, String message,
                               boolean json) throws Exception {
        // For {to0}, "254712345678" becomes "0712345678"; other inputs are used unchanged.
        String local = to.startsWith("254") && to.length() == 12 ? "0" + to.substring(3) : to;
        String[][] values = {
                {"{to}", to}, {"{to0}", local}, {"{message}", message},
                {"{sender}", sender(ctx)}, {"{key}", apiKey(ctx)}};
        boolean inUrl = template.matches("(?i)https?://.*");
        String filled = template;
        for (String[] v : values) {
            String plain = v[1] == null ? "" : v[1];
            // JSONObject.quote adds surrounding quotes, which the substring strips, so a message
            // He said "hi" goes in as He said \"hi\" between the template's own quotes.
            String put = json ? JSONObject.quote(plain).substring(1,
                    JSONObject.quote(plain).length() - 1)
                    : (inUrl || !template.trim().startsWith("{")) ? enc(plain) : plain;
            // Every occurrence of a placeholder is replaced; placeholders the template lacks are
            // skipped.
            filled = filled.replace(v[0], put);
        }
        return filled;
    }

    /** The custom header as {name, value}, or null when it is blank. */
    private static String[] headerPair(Context ctx) {
        // Expects "Name: value"; "Authorization: Bearer {key}" gives {"Authorization", "Bearer "
        // followed by the API key}.
        String line = header(ctx).trim();
        int split = line.indexOf(':');
        // Covers a line without a colon (-1), a blank one included, and one starting with a colon
        // (empty name).
        if (split <= 0) return null;
        return new String[]{line.substring(0, split).trim(),
                line.substring(split + 1).trim().replace("{key}", apiKey(ctx))};
    }

    private static String[] accessHeader(Context ctx) {
        return accessKey(ctx).isEmpty() ? null
                : new String[]{"AccessKey", accessKey(ctx)};
    }

    /** One HTTP call. Returns {code, text}; text carries the error body too. */
    private static Object[] http(String method, String url, String body, String type,
                                 String[] header) throws Exception {
        // Connection and I/O exceptions are not caught here; callers turn them into results or
        // drop them.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Each connect waits up to 20 s and each read up to 25 s, blocking the calling thread.
        c.setConnectTimeout(20000);
        c.setReadTimeout(25000);
        c.setRequestProperty("Accept", "application/json");
        if (type != null) c.setRequestProperty("Content-Type", type);
        if (header != null && header.length == 2) {
            c.setRequestProperty(header[0], header[1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Any status is returned, not thrown; 4xx and 5xx bodies come from the error stream so the
        // provider's error text can be shown.
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        // getErrorStream can return null when there is no body, leaving text as "".
        if (in != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0;) buffer.write(chunk, 0, n);
            in.close();
            text = buffer.toString("UTF-8");
        }
        c.disconnect();
        // r[0] is the Integer status and r[1] the body String; callers cast by these positions.
        return new Object[]{code, text};
    }

    private static JSONObject json(Object[] r) {
        try {
            // null for anything not a JSON object, including a top-level array or an empty body.
            return new JSONObject((String) r[1]);
        } catch (Exception e) {
            return null;
        }
    }

    private static String reason(Object[] r, String fallback) {
        String text = clip(r == null ? "" : (String) r[1]);
        return text.isEmpty() ? fallback : text;
    }

    /** Onfon's ErrorCode - -1 when the answer was not JSON of their shape. */
    private static int onfonCode(JSONObject json) {
        if (json == null) return -1;
        // "ErrorCode" wins when present, then "errorCode"; neither gives -1.
        return json.has("ErrorCode") ? json.optInt("ErrorCode", -1)
                : json.optInt("errorCode", -1);
    }

    private static String onfonError(JSONObject json, int code) {
        // The fixed texts below only fill in for an empty description.
        String text = json.optString("ErrorDescription", json.optString("errorDescription", ""));
        if (text.isEmpty()) {
            text = code == 7 ? "Invalid API Key or Client ID"
                    : code == 15 ? "Invalid Sender ID"
                    : code == 13 ? "Invalid mobile number"
                    : code == 10 ? "Unauthorized API access"
                    : code == 11 ? "This IP address is not allowed on your Onfon account"
                    : code == 21 ? "Insufficient wallet credits" : "Error";
        }
        // Example: code 21 with no description gives "Insufficient wallet credits (code 21)".
        return text + " (code " + code + ")";
    }

    /** 07…/7…/+2547… all become the one form the APIs want. */
    private static String intl(String phone) {
        // Only digit counts are checked: ten digits starting with 0, or nine digits, get 254 in
        // front; anything else is returned as bare digits for sendRaw to judge.
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.length() == 10 && digits.startsWith("0")) return "254" + digits.substring(1);
        if (digits.length() == 9) return "254" + digits;
        return digits;
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String clip(String value) {
        if (value == null) return "";
        // Collapses whitespace runs into single spaces and cuts to 140 characters plus an
        // ellipsis, so messages stay on one line.
        value = value.replaceAll("\\s+", " ").trim();
        return value.length() > 140 ? value.substring(0, 140) + "…" : value;
    }

    /**
     * Normalise a reported balance to currency + 2 decimals, e.g. "KSh 6,180.00".
     * Keeps a letter prefix in front of the amount as the currency; defaults to
     * KSh when bare. Leaves any text without a number untouched.
     */
    static String money(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Takes the first number, with an optional minus, thousands commas and decimals.
        Matcher m = Pattern.compile("(-?[0-9][0-9,]*(?:\\.[0-9]+)?)").matcher(s);
        if (!m.find()) return s;
        try {
            // Example: "KES 6180" gives "KES 6,180.00", a bare "6180.5" gives "KSh 6,180.50", and
            // "Ksh. 1,200" drops the dot and gives "Ksh 1,200.00".
            double value = Double.parseDouble(m.group(1).replace(",", ""));
            String prefix = s.substring(0, m.start()).replaceAll("[^A-Za-z]", "");
            if (prefix.isEmpty()) prefix = "KSh";
            return prefix + " " + String.format(Locale.US, "%,.2f", value);
        } catch (Exception e) {
            return s;
        }
    }

    /** A Sender ID counts as approved when it appears in the comma-separated list. */
    private static boolean inList(String list, String id) {
        // A blank Sender ID always passes.
        if (id == null || id.isEmpty()) return true;
        // Entries are trimmed and compared without case, so "SHOPA, ShopB" contains "shopb".
        for (String part : list.split(",")) {
            if (part.trim().equalsIgnoreCase(id.trim())) return true;
        }
        return false;
    }
}
