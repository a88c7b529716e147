package com.weltaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phones working together:
 *  RELAY  - receives M-Pesa payments and forwards them to linked seller phones
 *  SELLER - runs the USSD worker for payments it receives directly or from a relay phone
 * Phones are linked through the website (/api/link.php). Without internet,
 * forwarding falls back to same Wi-Fi, Bluetooth or SMS.
 */
public final class Relay {

    public static final String RELAY = "RELAY";
    public static final String SELLER = "SELLER";

    private static final String PREFS = "relay";

    /** Returned by {@link #forwardRetry} when this phone should sell the order itself. */
    public static final String SELL_HERE = "__SELL_HERE__";
    /**
     * A single thread serialises every network call and outbox rewrite started from this class.
     * Payments are appended to the outbox on the caller's thread, under the class lock.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean pulling = false;
    private static volatile boolean flushing = false;
    /**
     * This map is read and written only while holding its own lock.
     */
    private static final Map<Long, Integer> SENT_SINCE_LOADS = new HashMap<>();
    public static final String ALL = "ALL";

    private Relay() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when this build is the relay-only edition. */
    public static boolean edition(Context c) {
        return c != null && c.getPackageName().endsWith(".relay");
    }

    public static String role(Context c) {
        // On the relay-only edition the stored role is never read.
        if (edition(c)) return RELAY;
        return prefs(c).getString("role", ALL);
    }

    public static void setRole(Context c, String role) {
        // Any value other than RELAY or SELLER is stored as ALL.
        prefs(c).edit().putString("role", RELAY.equals(role) || SELLER.equals(role) ? role : ALL).apply();
        new DatabaseHelper(c).addLog("Phone role: " + roleLabel(role(c)));
        ServerSync.kick(c);
    }

    /** A relay phone only does the relay job while connected to the website. */
    public static boolean isRelay(Context c) {
        return RELAY.equals(role(c)) && ServerSync.connected(c);
    }

    /** A seller phone behaves as a normal phone until it is connected to the website. */
    public static boolean isSeller(Context c) {
        return SELLER.equals(role(c)) && ServerSync.connected(c);
    }

    public static String roleLabel(String role) {
        if (RELAY.equals(role)) return "Receives M-Pesa (relay)";
        if (SELLER.equals(role)) return "Sells offers";
        return "Receives & sells";
    }

    public static String phoneName(Context c) {
        String n = prefs(c).getString("name", "");
        return n.isEmpty() ? (Build.MANUFACTURER + " " + Build.MODEL).trim() : n;
    }

    public static void setPhoneName(Context c, String name) {
        prefs(c).edit().putString("name", name == null ? "" : name.trim()).apply();
        ServerSync.kick(c);
    }

    // ---- device ids & routing -----------------------------------------

    public static long myId(Context c) {
        return prefs(c).getLong("me", 0);
    }

    /** Master switch for forwarding queued payments. */
    public static boolean forwarding(Context c) {
        return prefs(c).getBoolean("forwarding", true);
    }

    public static void setForwarding(Context c, boolean on) {
        prefs(c).edit().putBoolean("forwarding", on).apply();
        new DatabaseHelper(c).addLog(on ? "Relay: forwarding started" : "Relay: forwarding paused");
        // switching it back on sends whatever was paused
        if (on) flush(c);
    }

    /** This phone's link code, taken from the cached device list. */
    public static String myCode(Context c) {
        JSONArray arr = devices(c);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject dev = arr.optJSONObject(i);
            if (dev != null && dev.optBoolean("me")) return dev.optString("code", "");
        }
        return "";
    }

    static void setMyId(Context c, long id) {
        // Non-positive ids are ignored, so a response without "me" keeps the known id. myId
        // returns 0 until an id has been saved.
        if (id > 0) prefs(c).edit().putLong("me", id).apply();
    }

    /** Which linked device should receive payments for one offer code. */
    public static long route(Context c, String code) {
        if (code == null) return 0;
        return prefs(c).getLong("route_" + code, 0);
    }

    /**
     * Assign an offer code to a linked device. A missing id or this phone's
     * own id removes the route.
     */
    public static void setRoute(Context c, String code, long deviceId) {
        if (code == null) return;
        // This phone selling an offer itself is the default, so choosing its own id clears the
        // route.
        if (deviceId > 0 && deviceId != myId(c))
            prefs(c).edit().putLong("route_" + code, deviceId).apply();
        else
            prefs(c).edit().remove("route_" + code).apply();
    }

    /** Automatically spread offers across live sellers. */
    public static boolean autoShare(Context c) {
        return prefs(c).getBoolean("auto_share", true);
    }

    public static void setAutoShare(Context c, boolean on) {
        prefs(c).edit().putBoolean("auto_share", on).apply();
    }

    /** Cache the latest per-device online/load report and reset the local send counts. */
    public static void saveLoads(Context c, JSONArray devices) {
        if (devices == null) return;
        prefs(c).edit().putString("loads", devices.toString())
                .putLong("loads_at", System.currentTimeMillis()).apply();
        synchronized (SENT_SINCE_LOADS) {
            // The counts are relative to the cached report, so a new report starts them from zero.
            SENT_SINCE_LOADS.clear();
        }
    }

    /** Pick the least-loaded live seller for an offer code. */
    public static long pickBalanced(Context c, String offerCode) {
        if (!autoShare(c)) return 0;
        long freshAt = prefs(c).getLong("loads_at", 0);
        // A load report older than 120,000 ms (2 minutes) is ignored. The caller then keeps its
        // fixed route.
        if (System.currentTimeMillis() - freshAt > 120000L) return 0;
        JSONArray devices;
        try { devices = new JSONArray(prefs(c).getString("loads", "[]")); }
        catch (Exception e) { return 0; }
        long me = myId(c);
        long best = 0;
        int bestScore = Integer.MAX_VALUE;
        synchronized (SENT_SINCE_LOADS) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d == null || !d.optBoolean("online") || !d.optBoolean("selling")) continue;
                long id = d.optLong("id");
                // This phone is skipped only on the relay-only edition. On other editions it may
                // be picked like any other seller.
                if (id <= 0 || (id == me && edition(c))) continue;
                // An empty or null offer code means the device's code list is not checked.
                if (offerCode != null && !offerCode.isEmpty()) {
                    JSONArray codes = d.optJSONArray("codes");
                    boolean sells = false;
                    for (int j = 0; codes != null && j < codes.length(); j++)
                        if (offerCode.equals(codes.optString(j))) { sells = true; break; }
                    if (!sells) continue;
                }
                Integer sent = SENT_SINCE_LOADS.get(id);
                // The score is the reported load plus the payments sent since that report. For
                // example, if A reports 2 and B reports 3, the first pick is A. A then counts as
                // 3, and a tie keeps whichever device comes first in the list.
                int score = d.optInt("load") + (sent == null ? 0 : sent);
                if (score < bestScore) { bestScore = score; best = id; }
            }
            // The count is kept per device until saveLoads clears it with the next report.
            if (best > 0) SENT_SINCE_LOADS.put(best, (SENT_SINCE_LOADS.containsKey(best) ? SENT_SINCE_LOADS.get(best) : 0) + 1);
        }
        return best;
    }

    /** Load report saved with the same cache used for balancing. */
    public static JSONObject loadFor(Context c, long id) {
        if (System.currentTimeMillis() - prefs(c).getLong("loads_at", 0) > 120000L) return null;
        try {
            JSONArray devices = new JSONArray(prefs(c).getString("loads", "[]"));
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.optJSONObject(i);
                if (d != null && d.optLong("id") == id) return d;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Fallback pick: the least-loaded linked, active seller phone. Offline or
     *  paused sellers score worse but are still a last resort. */
    public static long pickAnySeller(Context c) {
        JSONArray arr = devices(c);
        long me = myId(c);
        long best = 0; int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject d = arr.optJSONObject(i);
            if (d == null || d.optBoolean("me") || d.optLong("id") == me) continue;
            if (RELAY.equals(d.optString("role"))) continue;
            if (!"active".equals(d.optString("status", "active"))) continue;
            if (!isLinked(d)) continue;
            // Being offline adds 100,000 and being paused adds 50,000, followed by the queue
            // length. For example, an online paused phone with a queue of 3 (50,003) beats an
            // offline phone with an empty queue (100,000). Missing selling or status fields count
            // as selling and active.
            int score = (d.optBoolean("online") ? 0 : 100000)
                    + (d.optBoolean("selling", true) ? 0 : 50000)
                    + d.optInt("queue");
            if (score < bestScore) { bestScore = score; best = d.optLong("id"); }
        }
        return best;
    }

    /** Device that receives payments matching no offer. */
    public static long unmatchedRoute(Context c) {
        return prefs(c).getLong("route_unmatched", 0);
    }

    public static void setUnmatchedRoute(Context c, long deviceId) {
        if (deviceId > 0 && deviceId != myId(c)) {
            prefs(c).edit().putLong("route_unmatched", deviceId).apply();
        } else {
            prefs(c).edit().remove("route_unmatched").apply();
        }
    }

    /** Cached device list (set by the sync loop / refreshDevices). */
    public static JSONArray devices(Context c) {
        try {
            return new JSONArray(prefs(c).getString("devices", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Name of a linked device from the cached list, for labels in the UI. */
    public static String deviceName(Context c, long id) {
        // A non-positive id or this phone's own id are both labelled as this phone.
        if (id <= 0 || id == myId(c)) return "This phone";
        JSONArray arr = devices(c);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject dev = arr.optJSONObject(i);
            if (dev != null && dev.optLong("id") == id) return dev.optString("name", "Phone " + id);
        }
        return "Phone " + id;
    }

    public static void refreshDevices(Context c, ServerSync.Done done) {
        Context app = c.getApplicationContext();
        IO.execute(() -> {
            try {
                Object[] r = ServerSync.api(app, "/api/devices.php",
                        new JSONObject().put("name", phoneName(app)).put("role", role(app)));
                JSONObject body = (JSONObject) r[1];
                if ((int) r[0] != 200 || !body.optBoolean("ok")) {
                    post(done, false, body.optString("error", "Could not load your phones"));
                    return;
                }
                setMyId(app, body.optLong("me"));
                JSONArray d = body.optJSONArray("devices");
                prefs(app).edit().putString("devices", d == null ? "[]" : d.toString()).apply();
                post(done, true, (d == null ? 0 : d.length()) + " phones");
            } catch (Exception e) {
                post(done, false, "No internet – could not load your phones");
            }
        });
    }

    /** Give a linked phone a friendly name. */
    public static void renameDevice(Context c, long id, String name, ServerSync.Done done) {
        Context app = c.getApplicationContext();
        IO.execute(() -> {
            try {
                Object[] r = ServerSync.api(app, "/api/devices.php",
                        new JSONObject().put("name", phoneName(app)).put("role", role(app))
                                .put("rename_id", id).put("rename_name", name == null ? "" : name));
                JSONObject body = (JSONObject) r[1];
                if ((int) r[0] != 200 || !body.optBoolean("ok")) {
                    post(done, false, body.optString("error", "Could not rename the phone"));
                    return;
                }
                JSONArray d = body.optJSONArray("devices");
                prefs(app).edit().putString("devices", d == null ? "[]" : d.toString()).apply();
                post(done, true, name != null && !name.isEmpty() ? "Renamed to " + name : "Name cleared");
            } catch (Exception e) {
                post(done, false, "No internet – could not rename the phone");
            }
        });
    }

    // ---- QR code -------------------------------------------------------

    /**
     * Generate a QR bitmap for any text, black modules on white.
     * Returns null if encoding fails.
     */
    public static Bitmap qr(String content, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // This sets a quiet zone of one module instead of the encoder's wider default.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    sizePx, sizePx, hints);
            // The pixel array is row-major with sizePx squared entries. For example, 512 gives
            // 262,144 ints. Any exception, including one for a size the encoder or Bitmap rejects,
            // returns null.
            int[] px = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++)
                for (int x = 0; x < sizePx; x++)
                    px[y * sizePx + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, sizePx, 0, 0, sizePx, sizePx);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /** Display form of a link code: a stored BS- prefix is shown as BL-. */
    public static String shownCode(String code) {
        // Only a leading "BS-" is replaced.
        return code == null ? "" : code.replaceFirst("^BS-", "BL-");
    }

    /** Normalise a typed or scanned link code to the BS-XXXXXX form, or "" if invalid. */
    public static String cleanCode(String raw) {
        // Input is uppercased and stripped to letters, digits and hyphens. For example,
        // "bl-4k7q2z" becomes "BS-4K7Q2Z", and so does "4k7q2z".
        String c = raw == null ? "" : raw.toUpperCase(Locale.US).replaceAll("[^A-Z0-9-]", "");
        // Because find() is used, the code can sit inside longer scanned text, and characters
        // after the six are ignored. The bare form must be exactly six characters.
        Matcher m = Pattern.compile("B[SL]-?([A-Z0-9]{6})").matcher(c);
        if (m.find()) return "BS-" + m.group(1);
        if (c.matches("[A-Z0-9]{6}")) return "BS-" + c;
        return "";
    }

    // ---- linking -------------------------------------------------------

    /** True when a cached device entry is linked. */
    public static boolean isLinked(JSONObject dev) {
        return dev != null && dev.optBoolean("linked");
    }


    /** Link or unlink this phone with the phone that owns the code. */
    public static void link(Context c, String code, boolean unlink, ServerSync.Done done) {
        Context app = c.getApplicationContext();
        IO.execute(() -> {
            try {
                JSONObject p = new JSONObject().put("code", code)
                        .put("action", unlink ? "unlink" : "link");
                // Relay phones tell the server their role.
                if (RELAY.equals(role(app))) p.put("my_role", RELAY);
                Object[] r = ServerSync.api(app, "/api/link.php", p);
                JSONObject body = (JSONObject) r[1];
                if ((int) r[0] != 200 || !body.optBoolean("ok")) {
                    post(done, false, body.optString("error", "Could not link the phones"));
                    return;
                }
                // The server may tell this phone to act as a seller.
                if (!unlink && "SELLER".equals(body.optString("my_role")) && !edition(app)) {
                    prefs(app).edit().putString("role", SELLER).apply();
                    // Start the USSD worker on the new seller phone.
                    AppPrefs.setWorkerActive(app, true);
                }
                // Refresh the cached phone list so labels update right away.
                Object[] dr = ServerSync.api(app, "/api/devices.php",
                        new JSONObject().put("name", phoneName(app)).put("role", role(app)));
                JSONObject dbody = (JSONObject) dr[1];
                if ((int) dr[0] == 200 && dbody.optBoolean("ok")) {
                    setMyId(app, dbody.optLong("me"));
                    JSONArray d = dbody.optJSONArray("devices");
                    prefs(app).edit().putString("devices", d == null ? "[]" : d.toString()).apply();
                }
                new DatabaseHelper(app).addLog((unlink ? "Unlinked " : "Linked ") + code);
                post(done, true, unlink ? "Unlinked"
                        : body.optString("message", "Phones linked"));
            } catch (IllegalStateException e) {
                // An IllegalStateException from the request is reported as not being connected to
                // the website.
                post(done, false, "Connect to the website first (Settings › Admin website)");
            } catch (Exception e) {
                post(done, false, "No internet – could not link the phones");
            }
        });
    }

    // ---- relay phone → seller phone -----------------------------------

    /**
     * Send a received payment to the seller phone chosen for its offer.
     * Payments without an offer go to the unmatched route.
     * The caller never runs USSD for anything handed off here.
     *
     * @return true if the payment was handed off (caller must not sell it).
     */
    public static boolean handOff(Context c, MpesaPayment payment, String raw,
                                  String receiverPhone, Offer offer) {
        // The starting target is the offer's route, or the unmatched route when there is no offer.
        // Each later step may replace it.
        long to = offer != null ? route(c, offer.code) : unmatchedRoute(c);
        if (offer == null) {
            // A same-day Bingwa seller remembered for this customer is only looked up for payments
            // that have no offer.
            long attachedSeller = todaysBingwaSeller(c, payment.senderPhone, receiverPhone);
            if (attachedSeller > 0 && attachedSeller != myId(c)) to = attachedSeller;
        }
        if (offer != null) {
            // A fresh balanced pick overrides a fixed route. A stale or empty load report returns
            // 0 and leaves the route in place.
            long balanced = pickBalanced(c, offer.code);
            if (balanced > 0) to = balanced;
        }
        // No seller chosen yet: fall back to any linked seller.
        if ((to <= 0 || to == myId(c)) && autoShare(c)) {
            // This is used only when no other phone is chosen and auto-share is on.
            long any = pickAnySeller(c);
            if (any > 0) to = any;
        }
        DatabaseHelper db = new DatabaseHelper(c);

        // This edition never sells payments itself: a miss is kept for the
        // operator, never run through USSD.
        if ((to <= 0 || to == myId(c)) && edition(c)) {
            // On the relay-only edition, a miss falls back to the unmatched route. If that is also
            // empty, the payment is recorded as RELAY_FAILED, and true tells the caller not to
            // sell it.
            to = unmatchedRoute(c);
            if (to <= 0) {
                String failSubject = offer == null ? "KES " + payment.amount : offer.name;
                db.saveWorkerTransaction(RELAY, payment.receipt, receiverPhone, payment.amount, offer,
                        "RELAY_FAILED",
                        "No phone chosen for " + failSubject + ". Choose one in "
                                + "Who sells what, then tap Forward again.");
                db.addLog("Relay: no phone chosen for KES " + payment.amount + " ("
                        + payment.receipt + ")");
                return true;
            }
        }

        if (to > 0 && to != myId(c)) {
            // The token is spent before queueing. If the website rejects the payment later, flush
            // gives it back.
            String name = deviceName(c, to);
            // the relay phone uses its own token to forward
            if (!db.deductToken()) {
                db.saveWorkerTransaction(RELAY, payment.receipt, receiverPhone, payment.amount, offer,
                        "RELAY_FAILED",
                        "No tokens left on the relay phone, so it was not forwarded to "
                                + name + ". Buy tokens, then tap Forward again.");
                db.addLog("Relay: no tokens – payment " + payment.receipt + " kept here");
                return true;
            }
            db.saveWorkerTransaction(RELAY, payment.receipt, receiverPhone, payment.amount, offer,
                    "RELAYED", "Forwarding to " + name + "…");
            queue(c, payment.receipt, payment.amount, payment.senderPhone,
                    receiverPhone, payment.sender, raw, payment.time,
                    offer == null ? "" : offer.name, offer != null ? offer.code : "", to);
            // Keep the same seller for this customer's Bingwa offers for the rest of the day.
            if (offer != null && DailyLimit.isBingwaOffer(offer))
                rememberBingwaSeller(c, payment.senderPhone, receiverPhone, to);
            db.addLog("Relay: payment " + payment.receipt + " (KES " + payment.amount
                    + ") → " + name);
            // false is returned only when no other phone is chosen on a normal edition. The caller
            // then sells the payment itself.
            flush(c);
            return true;
        }
        return false;
    }

    private static void rememberBingwaSeller(Context c, String senderPhone, String receiverPhone, long deviceId) {
        try {
            long today = DailyLimitText.dayStart(System.currentTimeMillis());
            // The map belongs to one day. On the first write of a new day, the previous day's
            // entries are dropped.
            JSONObject root = new JSONObject(prefs(c).getString("bingwa_sellers", "{}"));
            JSONObject map = root.optLong("day") == today
                    ? root.optJSONObject("m") : null;
            if (map == null) map = new JSONObject();
            // Both the sender phone and the receiver phone are stored, so a later payment matching
            // either one finds the same seller. Keys that CustomerStats.key turns into "" are
            // skipped.
            for (String id : new String[]{senderPhone, receiverPhone}) {
                String key = CustomerStats.key(id);
                if (!key.isEmpty()) map.put(key, deviceId);
            }
            prefs(c).edit().putString("bingwa_sellers",
                    new JSONObject().put("day", today).put("m", map).toString()).apply();
        } catch (Exception ignored) {}
    }

    private static long todaysBingwaSeller(Context c, String senderPhone, String receiverPhone) {
        try {
            JSONObject root = new JSONObject(prefs(c).getString("bingwa_sellers", "{}"));
            if (root.optLong("day") != DailyLimitText.dayStart(System.currentTimeMillis())) return 0;
            JSONObject map = root.optJSONObject("m");
            if (map == null) return 0;
            for (String id : new String[]{senderPhone, receiverPhone}) {
                String key = CustomerStats.key(id);
                if (!key.isEmpty() && map.optLong(key) > 0) return map.optLong(key);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private static synchronized void queue(Context c, String receipt, int amount, String sender,
                              String receivePhone, String senderName, String raw,
                              long time, String offerName, String code, long deviceId) {
        try {
            // The outbox is read, appended to and written back under the class lock that flush and
            // smsFallback hold while they rewrite it. Any JSON error drops this entry silently.
            JSONArray arr = new JSONArray(prefs(c).getString("outbox", "[]"));
            arr.put(new JSONObject()
                    .put("receipt", receipt).put("amount", amount)
                    .put("sender_phone", sender == null ? "" : sender)
                    .put("receiver_phone", receivePhone == null ? "" : receivePhone)
                    .put("sender", senderName == null ? "" : senderName)
                    .put("raw", raw == null ? "" : raw)
                    .put("time", time > 0 ? time : System.currentTimeMillis())
                    .put("offer_name", offerName == null ? "" : offerName)
                    .put("offer_code", code == null ? "" : code)
                    .put("to_device", deviceId));
            prefs(c).edit().putString("outbox", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Forward a payment that failed to relay to the phone that sells its offer.
     * Returns null on success or the reason on failure.
     */
    public static String resend(Context c, long id) {
        DatabaseHelper db = new DatabaseHelper(c);
        String[] t = db.orderById(id);
        if (t == null) return "Order not found";
        // only payments that really failed can be forwarded again
        if (!"RELAY_FAILED".equals(t[6])) return "This payment was already forwarded";
        if (!ServerSync.connected(c)) return "Connect to the website first";
        int amount = 0;
        try { amount = Integer.parseInt(t[3]); } catch (Exception ignored) {}
        Offer offer = t[5] == null || t[5].isEmpty() ? null : OfferRules.findByCode(t[5]);
        // A stored offer code is only accepted if OfferPolicy.selected still accepts it at the
        // order's amount.
        if (t[5] != null && !t[5].isEmpty() && OfferPolicy.selected(t[5], amount) == null)
            return "Selected offer is unavailable or its price changed";
        if (offer == null) offer = OfferRules.findExact(amount);
        long to = offer != null ? route(c, offer.code) : 0;
        if (to <= 0 || to == myId(c)) to = unmatchedRoute(c);
        if (to <= 0 || to == myId(c)) {
            return "No phone sells " + (offer == null ? "KES " + amount : offer.name)
                    + " – choose one in Who sells what";
        }
        // The token is taken only after every check has passed, so a rejected order costs nothing.
        if (!db.deductToken()) return "No tokens left – buy tokens first";
        String name = deviceName(c, to);
        db.updateWorkerTransactionStatus(id, "RELAYED", "Forwarding to " + name + "…");
        long time = 0;
        try { time = Long.parseLong(t[8]); } catch (Exception ignored) {}
        queue(c, t[1], amount, t[2], t[2], "MPESA", "", time,
                offer == null ? "" : offer.name, offer != null ? offer.code : "", to);
        db.addLog("Relay: payment " + t[1] + " forwarded again → " + name);
        flush(c);
        return null;
    }

    /**
     * One button for a failed order: forward it to the phone that sells it,
     * or hand it to this phone for selling when no phone is chosen and this
     * is not the relay-only edition.
     * Returns null when forwarded, {@link #SELL_HERE} when this phone should
     * take the order itself, or a message to show.
     */
    public static String forwardRetry(Context c, long id) {
        DatabaseHelper db = new DatabaseHelper(c);
        String[] t = db.orderById(id);
        if (t == null) return "Order not found";
        String s = t[6] == null ? "" : t[6];
        // Delivered or already handed to a phone: nothing the button should do
        if ("DELIVERED".equals(s) || "RELAYED".equals(s) || "RELAYED_OK".equals(s))
            return "This payment was already forwarded";
        if ("USSD_RUNNING".equals(s)) return "This order is being sent right now";
        int amount = 0;
        try { amount = Integer.parseInt(t[3]); } catch (Exception ignored) {}
        Offer offer = t[5] == null || t[5].isEmpty() ? null : OfferRules.findByCode(t[5]);
        if (offer == null) offer = OfferRules.findExact(amount);
        long to = offer != null ? route(c, offer.code) : 0;
        if (to <= 0 || to == myId(c)) to = unmatchedRoute(c);
        if (to > 0 && to != myId(c)) {
            // resend accepts only RELAY_FAILED, so other states such as INSUFFICIENT_TOKEN are
            // switched first, and switched back with their note when the forward does not go out.
            if (!"RELAY_FAILED".equals(s))
                db.updateWorkerTransactionStatus(id, "RELAY_FAILED", "Waiting to be forwarded again");
            // Like resend, this checks the offer route and then the unmatched route. SELL_HERE is
            // returned only when both point to no other phone.
            String err = resend(c, id); // re-checks everything and queues it
            if (err != null && !"RELAY_FAILED".equals(s)) db.updateWorkerTransactionStatus(id, s, t[7]);
            return err;
        }
        // No phone for this offer: a normal edition sells it itself
        if (!edition(c)) return SELL_HERE;
        return "No phone sells " + (offer == null ? "KES " + amount : offer.name)
                + " – choose one in Who sells what";
    }

    /**
     * Forward payments that were held back for lack of tokens, oldest first,
     * within the last 24 hours. Stops when tokens run out or the website is
     * not connected; anything not sent is left waiting for the next round.
     * Returns how many were forwarded this round.
     */
    public static int forwardWaiting(Context c) {
        // This checks the stored role, not isRelay. The website connection is checked later by
        // resend, which returns "Connect…" when it is missing.
        if (!"RELAY".equals(role(c)) || !forwarding(c)) return 0;
        DatabaseHelper db = new DatabaseHelper(c);
        // Forwarding spends this phone's tokens unless a plan is active.
        if (db.tokenBalance() <= 0 && !db.planActive()) return 0;
        // 24 h = 86,400,000 ms. Orders whose time fails to parse count as 0 and are skipped.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        List<long[]> waiting = new ArrayList<>();
        for (String status : new String[]{"RELAY_FAILED", "INSUFFICIENT_TOKEN"}) {
            // At most 200 ids are taken per status, so a single round handles at most 400 orders.
            for (Long id : db.idsWithStatus(status, 200)) {
                String[] t = db.orderById(id);
                if (t == null) continue;
                long at = 0;
                try { at = Long.parseLong(t[8]); } catch (Exception ignored) {}
                if (at < cutoff) continue;                          // beyond the 24h window
                // only relay failures caused by missing tokens
                if ("RELAY_FAILED".equals(status) && (t[7] == null || !t[7].contains("No tokens"))) continue;
                // A RELAY_FAILED order gets here only if its note contains "No tokens". That
                // matches the note handOff writes when deductToken fails. INSUFFICIENT_TOKEN
                // orders are taken as they are.
                waiting.add(new long[]{at, id});
            }
        }
        Collections.sort(waiting, (a, b) -> Long.compare(a[0], b[0])); // oldest first
        int forwarded = 0;
        for (long[] w : waiting) {
            String err = forwardRetry(c, w[1]);
            // The prefixes match resend's "No tokens left…" and "Connect to the website first".
            // Either message means every later order would fail too, so the loop stops.
            if (err == null) { forwarded++; }
            else if (err.startsWith("No tokens") || err.startsWith("Connect")) break; // out of runway
            // any other reason: this payment stays waiting, try the next
        }
        if (forwarded > 0) {
            db.addLog("Relay: tokens available – " + forwarded
                    + " waiting payment(s) forwarded");
        }
        return forwarded;
    }

    /** How many payments are waiting to be sent to a seller phone. */
    public static int outboxSize(Context c) {
        try { return new JSONArray(prefs(c).getString("outbox", "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    /** Push the outbox to the server. Each entry carries its target device id, so
     *  one relay phone can send payments to all its sellers in one go.
     *  Never runs USSD. Removes only what the server accepted or rejected. */
    public static void flush(Context c) {
        Context app = c.getApplicationContext();
        // The flushing flag is set here on the caller's thread and cleared in the finally block on
        // the IO thread. A second call made before that returns does nothing. When forwarding is
        // off, the outbox is kept untouched.
        if (flushing || outboxSize(app) == 0 || !forwarding(app)) return; // nothing to send, or forwarding is off
        flushing = true;
        IO.execute(() -> {
            try {
                JSONArray arr = new JSONArray(prefs(app).getString("outbox", "[]"));
                if (arr.length() == 0) return;
                if (!ServerSync.connected(app) || !RelaySms.online(app)) {
                    smsFallback(app);
                    return;
                }
                // One request carries the whole outbox. Every entry names its own to_device, so
                // one push can serve several sellers.
                Object[] r = ServerSync.api(app, "/api/relay_push.php", new JSONObject().put("orders", arr));
                JSONObject body = (JSONObject) r[1];
                // A status of 0 or 500 and above sends the batch through smsFallback. Any other
                // non-200 answer, or an answer without "ok", leaves the outbox unchanged for the
                // next flush.
                if ((int) r[0] == 0 || (int) r[0] >= 500) {
                    // no answer or server error: deliver this batch without the website
                    smsFallback(app);
                    return;
                }
                if ((int) r[0] != 200 || !body.optBoolean("ok")) return;

                Set<String> removed = new HashSet<>();
                JSONArray accepted = body.optJSONArray("accepted");
                for (int i = 0; accepted != null && i < accepted.length(); i++)
                    removed.add(accepted.optString(i));
                DatabaseHelper db = new DatabaseHelper(app);
                JSONArray rejected = body.optJSONArray("rejected");
                for (int i = 0; rejected != null && i < rejected.length(); i++) {
                    JSONObject rj = rejected.optJSONObject(i);
                    if (rj == null) continue;
                    String receipt = rj.optString("receipt");
                    removed.add(receipt);
                    long id = db.orderIdByReceipt(receipt);
                    // A rejected payment goes back to RELAY_FAILED. Unless a plan is active, the
                    // one token taken by deductToken before queueing is returned.
                    if (id > 0) {
                        db.updateWorkerTransactionStatus(id, "RELAY_FAILED",
                                "Not forwarded: " + rj.optString("error")
                                        + ". Choose another phone in Who sells what, then tap Forward again.");
                        // give back the token spent on this payment
                        if (!db.planActive()) db.addTokens(1);
                    }
                }
                JSONArray left = new JSONArray();
                // The outbox is read again here instead of reusing arr, because entries queued
                // while the request was in flight must stay queued.
                synchronized (Relay.class) {
                    JSONArray current = new JSONArray(prefs(app).getString("outbox", "[]"));
                    for (int i = 0; i < current.length(); i++) {
                        JSONObject o = current.optJSONObject(i);
                        if (o == null) continue;
                        // Receipts are compared as uppercase letters and digits only. For example,
                        // "ab-12 cd" becomes "AB12CD". The server's accepted and rejected receipts are
                        // matched in that form.
                        String key = o.optString("receipt").toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
                        if (!removed.contains(key)) { left.put(o); continue; }
                        long id = db.orderIdByReceipt(o.optString("receipt"));
                        // A rejected payment stays RELAY_FAILED; only accepted ones count as forwarded.
                        if (id > 0 && !db.transactionHasStatus(id, "RELAY_FAILED"))
                            db.updateWorkerTransactionStatus(id, "RELAYED",
                                "Forwarded to " + deviceName(app, o.optLong("to_device")));
                    }
                    prefs(app).edit().putString("outbox", left.toString()).apply();
                }
                refresh(app);
            } catch (Exception ignored) {
                // Try delivering without the website instead.
                try {
                    smsFallback(app);
                } catch (Exception retryLater) { /* keep queued for another attempt */ }
            } finally { flushing = false; }
        });
    }

    /** No website? Deliver queued payments without an offer code over the
     *  same Wi-Fi, Bluetooth or SMS. */
    private static void smsFallback(Context c) {
        try {
            JSONArray q = new JSONArray(prefs(c).getString("outbox", "[]"));
            Set<String> delivered = new HashSet<>();
            DatabaseHelper db = new DatabaseHelper(c);
            // Local same-WiFi/Bluetooth delivery takes precedence over SMS.
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.optJSONObject(i);
                if (o == null) continue;
                long device = o.optLong("to_device");
                String receipt = o.optString("receipt");
                int amount = o.optInt("amount");
                // Only entries without an offer code go through Wi-Fi, Bluetooth or SMS. Entries
                // that have a code stay in the outbox until the website path accepts them.
                if (!o.optString("offer_code").isEmpty()) continue;
                String receiverPhone = o.optString("receiver_phone");
                String phone = RelaySms.sellerNumber(c, device);
                String via = null;
                // The order is same Wi-Fi first, then Bluetooth, then SMS. SMS is tried only when
                // it is switched on and the target seller has a known number.
                if (LocalLink.sendWifi(c, device, receipt, amount, receiverPhone)) via = "same Wi-Fi";
                else if (LocalLink.sendBluetooth(c, device, receipt, amount, receiverPhone)) via = "Bluetooth";
                else if (RelaySms.on(c) && !phone.isEmpty() && RelaySms.forward(c, phone, receipt, amount, receiverPhone)) via = "SMS";
                if (via != null) {
                    delivered.add(receipt);
                    long id = db.orderIdByReceipt(receipt);
                    if (id > 0) db.updateWorkerTransactionStatus(id, "RELAYED",
                            "Forwarded to " + deviceName(c, device) + " by " + via + " (no internet)");
                }
            }
            if (delivered.isEmpty()) return;
            JSONArray left = new JSONArray();
            // This is a fresh read, so anything queued during delivery is kept. Only receipts
            // delivered in this pass are removed.
            synchronized (Relay.class) {
                JSONArray current = new JSONArray(prefs(c).getString("outbox", "[]"));
                for (int i = 0; i < current.length(); i++) {
                    JSONObject o = current.optJSONObject(i);
                    if (o != null && !delivered.contains(o.optString("receipt"))) left.put(o);
                }
                prefs(c).edit().putString("outbox", left.toString()).apply();
            }
            db.addLog("Relay: " + delivered.size() + " payment(s) forwarded without internet");
            refresh(c);
        } catch (Exception ignored) {}
    }

    /** The relay phone learns what the seller phones did with each payment.
     *  Checked at most once every 20 seconds. */
    public static void refreshStatus(Context c) {
        if (c == null) return;
        Context app = c.getApplicationContext();
        long last = prefs(app).getLong("status_at", 0);
        // The timestamp is stored before the request is made, so a failed check also waits 20,000
        // ms before the next one.
        if (System.currentTimeMillis() - last < 20_000) return;
        prefs(app).edit().putLong("status_at", System.currentTimeMillis()).apply();
        IO.execute(() -> {
            try {
                DatabaseHelper db = new DatabaseHelper(app);
                // Only orders relayed in the last 48 hours are asked about.
                List<String[]> open = db.relayedOrders(System.currentTimeMillis() - 48L * 60 * 60 * 1000);
                if (open.isEmpty()) return;
                JSONArray receipts = new JSONArray();
                for (String[] t : open) receipts.put(t[1]);
                Object[] r = ServerSync.api(app, "/api/relay_status.php", new JSONObject().put("receipts", receipts));
                JSONObject body = (JSONObject) r[1];
                JSONObject items = body.optJSONObject("items");
                if (items == null) return;
                boolean changed = false;
                for (String[] t : open) {
                    JSONObject st = items.optJSONObject(
                            t[1].toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", ""));
                    if (st == null) continue;
                    String device = st.optString("device", "the selling phone");
                    String sale = st.optString("sale_status");
                    String status = "RELAYED", text;
                    // A delivered sale becomes RELAYED_OK and the failure states become
                    // RELAYED_FAIL. Every other answer keeps RELAYED and only updates the text.
                    if ("DELIVERED".equals(sale)) {
                        status = "RELAYED_OK";
                        text = device + ": Success – " + st.optString("offer");
                    } else if ("FAILED".equals(sale) || "INSUFFICIENT_TOKEN".equals(sale)
                            || "UNMATCHED".equals(sale)
                            || "LIMIT_TOMORROW".equals(sale) || "LIMIT_REFUND".equals(sale)) {
                        status = "RELAYED_FAIL";
                        text = device + ": " + friendly(sale)
                                + (st.optString("note").isEmpty() ? "" : " – " + st.optString("note"));
                    } else if (!sale.isEmpty()) {
                        text = device + ": " + friendly(sale);
                    } else if ("received".equals(st.optString("state"))) {
                        text = device + " got it – selling";
                    } else if ("delivered".equals(st.optString("state"))) {
                        text = "Sent to " + device + " – waiting for it";
                    } else {
                        text = "Waiting for " + device + " to come online";
                    }
                    db.updateWorkerTransactionStatus(Long.parseLong(t[0]), status, text);
                    changed = true;
                }
                if (changed) refresh(app);
            } catch (Exception ignored) {}
        });
    }

    private static String friendly(String s) {
        switch (s) {
            case "DELIVERED": return "Success";
            case "FAILED": return "Failed";
            case "USSD_RUNNING": return "Sending now";
            case "UNMATCHED": return "No offer for this amount on that phone";
            case "INSUFFICIENT_TOKEN": return "No tokens on that phone";
            case "READY_FOR_USSD": return "Waiting to send";
            case "LIMIT_TOMORROW": return "Already recommended – scheduled";
            case "LIMIT_REFUND": return "Refund due";
            // Unknown states are shown lowercased with spaces. For example, "SOME_STATE" becomes
            // "some state".
            default: return s.replace('_', ' ').toLowerCase(Locale.US);
        }
    }

    // ---- receiving on the seller (normal) phone -----------------------

    /**
     * Fetch payments sent to this phone and feed each one to
     * {@link MpesaSmsReceiver#process} in-process with fromRelay=true.
     * Each receipt is acknowledged on the next poll, after processing.
     */
    public static void pull(Context c) {
        // This runs on the caller's thread and then queues the real work on the single IO thread,
        // so pulls, flushes and website calls from this class never overlap. The pulling flag
        // keeps at most one pull loop queued at a time, and the finally block clears it on every
        // exit path.
        Context app = c.getApplicationContext();
        if (pulling) return;
        pulling = true;
        IO.execute(() -> {
            try {
                // This makes up to three request rounds per call. Each round sends the receipts
                // processed in the round before, so the seller confirms a batch only after
                // handling it. The receipts from the last round stay stored and go out with the
                // next pull.
                for (int pass = 0; pass < 3; pass++) {
                    JSONArray acks = new JSONArray(prefs(app).getString("acks", "[]"));
                    Object[] r = ServerSync.api(app, "/api/relay_pull.php",
                            new JSONObject().put("ack", acks).put("tests", 1));
                    JSONObject body = (JSONObject) r[1];
                    if ((int) r[0] != 200 || !body.optBoolean("ok")) return;
                    // The acknowledgements were delivered with this successful request.
                    prefs(app).edit().putString("acks", "[]").apply();

                    JSONArray orders = body.optJSONArray("orders");
                    if (orders == null || orders.length() == 0) return;
                    JSONArray got = new JSONArray();
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject o = orders.optJSONObject(i);
                        if (o == null) continue;

                        MpesaPayment p = new MpesaPayment();
                        p.receipt = o.optString("receipt");
                        p.amount = o.optInt("amount");
                        // The offer chosen by the relay phone, if any.
                        p.offerCode = o.optString("offer_code");
                        p.senderPhone = o.optString("sender_phone");
                        p.phone = p.senderPhone;
                        p.sender = o.optString("sender");
                        p.raw = o.optString("raw");
                        // Missing or seconds-based times are replaced by the current time.
                        long paidAt = o.optLong("time");
                        // Times of 1,000,000,000,000 or below are treated as missing or
                        // seconds-based and replaced by now. For example, 1,700,000,000 (seconds)
                        // becomes the current time, while 1,700,000,000,000 (milliseconds) is
                        // kept.
                        p.time = paidAt > 1_000_000_000_000L ? paidAt : System.currentTimeMillis();
                        // Phone number the relay phone recorded for this payment.
                        String receiver = o.optString("receiver_phone");
                        // Payments the server marks as the shop's own are noted as such.
                        if (o.optInt("own", 0) == 1) ShopCustomers.markOwn(app, p.receipt);

                        // Wait (up to 8 seconds) for MpesaSmsReceiver to process the
                        // payment before acknowledging that receipt.
                        final CountDownLatchLike latch = new CountDownLatchLike();
                        // process runs on the main thread while this worker thread blocks on the
                        // latch. Payments are therefore handled one at a time, in the order the
                        // server returned them.
                        MAIN.post(() -> {
                            try { MpesaSmsReceiver.process(app, p, p.raw, true, receiver); }
                            catch (Exception ignored) {}
                            finally { latch.release(); }
                        });
                        // The wait ends after at most 8,000 ms. The receipt is added to got once
                        // the wait returns, whether or not release was called.
                        latch.await(8000);
                        // This holds only the receipts for this round. They are stored after the
                        // loop, so a crash in the middle of the batch acknowledges none of them.
                        got.put(p.receipt);
                    }
                    // Store only after every receipt in this batch was processed.
                    prefs(app).edit().putString("acks", got.toString()).apply();
                    new DatabaseHelper(app).addLog("Got " + got.length()
                            + " payment(s) from the relay phone");
                }
            } catch (Exception e) {
                // network trouble – the ack list is kept for the next poll
            } finally { pulling = false; }
        });
    }

    /** Minimal latch: the worker thread waits until the main-thread processing
     *  of one payment finishes. */
    private static final class CountDownLatchLike {
        private boolean done = false;
        synchronized void release() { done = true; notifyAll(); }
        synchronized void await(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            // The loop guards against spurious wakeups. An interrupt ends the wait early without
            // setting done.
            while (!done) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) return;
                try { wait(wait); } catch (InterruptedException e) { return; }
            }
        }
    }

    // ---- helpers -------------------------------------------------------

    private static void refresh(Context c) {
        try {
            Intent i = new Intent("com.weltaren.REFRESH_DASHBOARD");
            // setPackage keeps the broadcast inside this app.
            i.setPackage(c.getPackageName());
            c.sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    private static void post(final ServerSync.Done done, final boolean ok, final String msg) {
        // A null callback is allowed. Results are delivered on the main thread.
        if (done == null) return;
        MAIN.post(() -> done.done(ok, msg));
    }
}
