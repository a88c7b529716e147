package com.weltaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's client of the shop website. The website's address is a setting (Settings > Website):
 * {@link #connect} signs this phone in with the shop account's login key and keeps the device
 * token the website gives back. Each sync ({@link #kick}) sends what the phone keeps for the
 * website - orders, alerts, this phone's role, name and offers, finished token purchases, a new
 * login key, customer events, the customers' contact book - and brings back the shop code, the
 * Sender ID state, token prices, the offer catalogue, a suspension, the phone list, the
 * customer index and invites to send. A relay phone then forwards its payments; any other phone
 * fetches the payments relayed to it.
 */
public final class ServerSync {

    /** Result of a call made for a screen; delivered on the main thread. */
    public interface Done { void done(boolean ok, String msg); }

    private static final String PREFS_NAME = "server_sync";
    /** How often the poller syncs. */
    private static final long POLL = 60_000L;
    /** How long kickSoon waits, so a burst of customer events goes out in one sync. */
    private static final long SOON = 5_000L;
    /** One thread: syncs never overlap. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean queued = false;
    private static volatile boolean soonPosted = false;

    private ServerSync() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- connection (Settings > Website) --------------------------------

    /** The website address as saved, e.g. http://127.0.0.1:8080; "" when none. */
    public static String address(Context c) {
        return prefs(c).getString("url", "");
    }

    /** True while this phone holds a device token from the website. */
    public static boolean connected(Context c) {
        return !address(c).isEmpty() && !prefs(c).getString("token", "").isEmpty();
    }

    /**
     * Save the address and sign this phone in to the website with the shop account (its phone and
     * the login key of the passcode, checked here first). The first phone of a shop registers it.
     * On success polling starts and a first sync runs.
     */
    public static void connect(Context c, String baseUrl, String passcode, Done done) {
        Context app = c.getApplicationContext();
        String url = baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", "");
        IO.execute(() -> {
            try {
                if (!url.matches("https?://\\S+")) { post(done, false, "Type the website address"); return; }
                if (!ShopAccount.isSignedIn(app) || !ShopAccount.verify(app, ShopAccount.phone(app), passcode)) {
                    post(done, false, "Wrong passcode for the shop account");
                    return;
                }
                String key = ShopAccount.loginKey(passcode);
                Object[] r = call(url, "", "/api/connect.php", new JSONObject()
                        .put("phone", ShopAccount.phone(app)).put("key", key).put("device", installId(app))
                        .put("name", Relay.phoneName(app)).put("role", Relay.role(app)));
                JSONObject body = (JSONObject) r[1];
                if ((int) r[0] != 200 || !body.optBoolean("ok") || body.optString("token").isEmpty()) {
                    post(done, false, body.optString("error", "The website did not answer (" + r[0] + ")"));
                    return;
                }
                prefs(app).edit().putString("url", url).putString("token", body.optString("token"))
                        .putString("shop_code", body.optString("shop_code")).apply();
                ShopAccount.loginKeySent(app, key);
                Relay.setMyId(app, body.optLong("me"));
                new DatabaseHelper(app).addLog("Connected to the website " + url);
                startPolling(app);
                post(done, true, "Connected");
                try { sync(app); } catch (Exception ignored) {}
            } catch (Exception e) {
                post(done, false, "Could not reach " + url);
            }
        });
    }

    /** Forget the device token; the address stays for the next connect. */
    public static void disconnect(Context c) {
        prefs(c).edit().remove("token").apply();
        new DatabaseHelper(c).addLog("Disconnected from the website");
    }

    // ---- what the last sync brought back --------------------------------

    public static String shopCode(Context c) {
        return prefs(c).getString("shop_code", "");
    }

    /** The website sends customer SMS under the shop's approved Sender ID. */
    public static boolean senderIdReady(Context c) {
        return connected(c) && prefs(c).getBoolean("sender_id", false);
    }

    /** Token prices as the website last gave them (the object TokenSales reads), "" when none. */
    public static String tokenPricesJson(Context c) {
        return prefs(c).getString("token_prices", "");
    }

    /** The website's offer catalogue, a JSON array. */
    public static File catalogFile(Context c) {
        return new File(c.getFilesDir(), "catalog.json");
    }

    /** The website has suspended this shop. Kept after a disconnect until a sync lifts it. */
    public static boolean suspended(Context c) {
        return prefs(c).getBoolean("suspended", false);
    }

    // ---- sending ---------------------------------------------------------

    /** Sends one customer SMS through the website's Sender ID. Synchronous; false on any failure. */
    public static boolean sendSmsViaServer(Context c, String to, String body) {
        try {
            Object[] r = api(c, "/api/sms.php", new JSONObject().put("to", to).put("body", body));
            return (int) r[0] == 200 && ((JSONObject) r[1]).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    /** Queue an alert for the shop owner; it goes out with the next sync. */
    public static void alert(Context c, String kind, String text) {
        synchronized (ServerSync.class) {
            try {
                JSONArray a = new JSONArray(prefs(c).getString("alerts", "[]"));
                a.put(new JSONObject().put("kind", kind).put("text", text).put("at", System.currentTimeMillis()));
                // Only the newest 100 are kept while the website is out of reach.
                JSONArray keep = new JSONArray();
                for (int i = Math.max(0, a.length() - 100); i < a.length(); i++) keep.put(a.get(i));
                prefs(c).edit().putString("alerts", keep.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * One call to the website with this phone's token. Returns {Integer httpStatus, JSONObject
     * body}. Throws IllegalStateException when not connected; network errors are thrown too.
     */
    public static Object[] api(Context c, String path, JSONObject body) throws Exception {
        if (!connected(c)) throw new IllegalStateException("Not connected to the website");
        return call(address(c), prefs(c).getString("token", ""), path, body);
    }

    private static Object[] call(String base, String token, String path, JSONObject body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            h.setConnectTimeout(15000);
            h.setReadTimeout(30000);
            h.setDoOutput(true);
            h.setRequestMethod("POST");
            h.setRequestProperty("Content-Type", "application/json");
            if (!token.isEmpty()) h.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = h.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = h.getResponseCode();
            InputStream in = status < 400 ? h.getInputStream() : h.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = s.read(buf)) > 0; ) bytes.write(buf, 0, n);
                }
            }
            JSONObject json;
            // A body that is not JSON (a proxy page, say) reads as empty.
            try { json = new JSONObject(bytes.toString("UTF-8")); } catch (Exception e) { json = new JSONObject(); }
            return new Object[]{status, json};
        } finally {
            h.disconnect();
        }
    }

    // ---- syncing ----------------------------------------------------------

    /**
     * Arm the next poll; ServerSyncReceiver runs a sync and arms the one after. Armed without the
     * website too: the poll also paces AirtimeResume and SafBalances, and kick does nothing then.
     */
    public static void startPolling(Context c) {
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        Intent i = new Intent(c, ServerSyncReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(c, 6201, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + POLL, pi);
    }

    /** Sync now in the background. Never throws; a kick while one waits to run adds nothing. */
    public static void kick(Context c) {
        try {
            if (c == null || !connected(c) || queued) return;
            Context app = c.getApplicationContext();
            queued = true;
            IO.execute(() -> {
                queued = false;
                try { sync(app); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Sync in a few seconds: many calls in a row give one sync. */
    public static void kickSoon(Context c) {
        if (c == null || soonPosted) return;
        Context app = c.getApplicationContext();
        soonPosted = true;
        MAIN.postDelayed(() -> { soonPosted = false; kick(app); }, SOON);
    }

    /** One sync round trip, repeated while the website has more customer index rows. */
    private static void sync(Context c) throws Exception {
        DatabaseHelper db = new DatabaseHelper(c);
        OfferRules.ensureLoaded(c);
        for (int round = 0; round < 5; round++) {
            long startedAt = System.currentTimeMillis();
            JSONObject b = new JSONObject();
            JSONArray codes = new JSONArray();
            for (Offer o : OfferRules.all()) if (o != null && o.active) codes.put(o.code);
            int queue = db.countStatus("READY_FOR_USSD") + db.countStatus("USSD_RUNNING");
            b.put("name", Relay.phoneName(c)).put("role", Relay.role(c)).put("codes", codes)
                    .put("selling", AppPrefs.isWorkerActive(c) && !suspended(c)).put("queue", queue)
                    .put("tokens", db.tokenBalance()).put("perks", CustomerPerks.report(c))
                    .put("balances", SafBalances.report(c))
                    .put("catalog_v", prefs(c).getString("catalog_v", "")).put("version", version(c));
            // Orders change status after they are made, so the last day before the previous
            // sync goes again; the first sync sends the history.
            long from = prefs(c).getLong("orders_at", 0);
            JSONArray orders = new JSONArray();
            for (String[] o : db.syncOrders(from > 0 ? from - 86_400_000L : 0, 500)) {
                orders.put(new JSONObject().put("id", Long.parseLong(o[0])).put("receipt", o[1])
                        .put("phone", o[2]).put("amount", Integer.parseInt(o[3])).put("offer", o[4])
                        .put("code", o[5]).put("status", o[6]).put("note", o[7])
                        .put("at", Long.parseLong(o[8])).put("source", o[9]));
            }
            b.put("orders", orders);
            JSONArray alerts;
            synchronized (ServerSync.class) { alerts = new JSONArray(prefs(c).getString("alerts", "[]")); }
            b.put("alerts", alerts);
            List<String[]> bought = db.tokenPurchasesToReport(50);
            JSONArray purchases = new JSONArray();
            for (String[] t : bought) {
                purchases.put(new JSONObject().put("id", Long.parseLong(t[0])).put("tokens", Integer.parseInt(t[1]))
                        .put("kes", Integer.parseInt(t[2])).put("status", t[3]).put("note", t[4]));
            }
            b.put("token_purchases", purchases);
            List<String[]> contacts = CustomerContacts.unsent(c, 200);
            JSONArray book = new JSONArray();
            for (String[] k : contacts) {
                book.put(new JSONObject().put("phone", k[0]).put("status", k[1]).put("name", k[2])
                        .put("at", Long.parseLong(k[3])));
            }
            b.put("contacts", book);
            // A sign-in or passcode reset gives a new login key for the website.
            String key = ShopAccount.pendingLoginKey(c);
            if (!key.isEmpty()) b.put("login_key", key);
            ShopCustomers.Sent sent = ShopCustomers.fill(c, b);

            Object[] r = api(c, "/api/sync.php", b);
            JSONObject res = (JSONObject) r[1];
            if ((int) r[0] != 200 || !res.optBoolean("ok")) return;

            // What went out is done with.
            synchronized (ServerSync.class) {
                JSONArray now = new JSONArray(prefs(c).getString("alerts", "[]")), left = new JSONArray();
                for (int i = alerts.length(); i < now.length(); i++) left.put(now.get(i));
                prefs(c).edit().putString("alerts", left.toString()).apply();
            }
            db.markTokenPurchasesReported(bought);
            CustomerContacts.markSent(c, contacts);
            if (!key.isEmpty()) ShopAccount.loginKeySent(c, key);

            SharedPreferences.Editor e = prefs(c).edit().putLong("orders_at", startedAt)
                    .putString("shop_code", res.optString("shop_code", shopCode(c)))
                    .putBoolean("sender_id", res.optBoolean("sender_id"));
            boolean wasSuspended = suspended(c);
            e.putBoolean("suspended", res.optBoolean("suspended"));
            JSONObject prices = res.optJSONObject("token_prices");
            e.putString("token_prices", prices == null ? "" : prices.toString()).apply();
            if (wasSuspended != suspended(c)) {
                db.addLog(suspended(c) ? "The website suspended selling" : "The website lifted the suspension");
                if (!suspended(c)) UssdQueueManager.scheduleNext(c);
            }
            JSONArray catalog = res.optJSONArray("catalog");
            if (catalog != null) {
                try (FileOutputStream out = new FileOutputStream(catalogFile(c))) {
                    out.write(catalog.toString().getBytes(StandardCharsets.UTF_8));
                }
                prefs(c).edit().putString("catalog_v", res.optString("catalog_v")).apply();
                OfferCatalog.forgetServerItems();
                OfferCatalog.applyToDownloaded(c);
            }
            JSONObject invites = res.optJSONObject("invites");
            if (invites != null) {
                Invites.add(c, invites.optLong("id"), invites.optString("text"), invites.optJSONArray("rows"));
            }
            JSONObject update = res.optJSONObject("update");
            if (update != null) update(c, update);
            long me = res.optLong("me");
            Relay.setMyId(c, me);
            Relay.saveLoads(c, res.optJSONArray("loads"));
            if (!ShopCustomers.apply(c, res, sent, me)) break;
        }
        ShopCustomers.offerHeld(c);
        if (Relay.isRelay(c)) {
            Relay.refreshDevices(c, null);
            Relay.flush(c);
            Relay.refreshStatus(c);
            Relay.forwardWaiting(c);
        } else {
            Relay.pull(c);
        }
    }

    /** This build's version code; the website offers a newer build when it has one. */
    private static int version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Downloads the newer build the website offers and installs it, once per version downloaded; a
     * failed download is stored as the update error and tried again on a later sync.
     */
    private static void update(Context c, JSONObject update) throws Exception {
        int v = update.optInt("version");
        if (v <= version(c) || prefs(c).getInt("update_tried", 0) == v) return;
        HttpURLConnection h = (HttpURLConnection) new URL(address(c) + update.optString("path")).openConnection();
        File apk = new File(c.getCacheDir(), "update.apk");
        try {
            h.setRequestProperty("Authorization", "Bearer " + prefs(c).getString("token", ""));
            try (InputStream in = h.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } catch (Exception e) {
            c.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE).edit()
                    .putString("update_error", "Update download failed: " + e.getMessage()).apply();
            return;
        } finally {
            h.disconnect();
        }
        prefs(c).edit().putInt("update_tried", v).apply();
        new DatabaseHelper(c).addLog("Installing the app update " + v + " from the website");
        UpdateReceiver.install(c, apk);
    }

    /** A random id made once, so the website knows this phone again after a reconnect. */
    private static String installId(Context c) {
        String id = prefs(c).getString("install_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(c).edit().putString("install_id", id).apply();
        }
        return id;
    }

    private static void post(Done done, boolean ok, String msg) {
        if (done != null) MAIN.post(() -> done.done(ok, msg));
    }
}
