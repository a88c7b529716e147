package com.weltaren;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shop-wide customer directory: a local SQLite mirror of the server's customer index,
 * plus a queue of this device's unsynced customer events.
 *
 * <p>Rows are keyed by an opaque {@code k}, an HMAC of the phone's last nine digits
 * under a server-issued shop secret, derived locally by {@link #key}. Reads are local
 * queries; a separate keymap table maps keys back to phones this device has seen.
 *
 * <p>Sync rides the regular request: {@link #fill} adds {@code cust_v},
 * {@code cust_index} and {@code cust_events} to the request body; {@link #apply}
 * consumes {@code cust_secret}, {@code cust_key_ver}, {@code cust_events_done},
 * {@code cust_rows}, {@code cust_index}, {@code cust_index_next} and
 * {@code cust_index_more} from the response.
 */
public final class ShopCustomers {

    private static final String PREFS = "shop_customers";
    private static final long DAY = 86_400_000L;
    /** Key scheme version this client implements; advertised as {@code cust_v}. */
    private static final int KEY_VER = 2;

    private static Store store;
    /** Cached HMAC instance + the secret it was keyed with — rebuilt only when the
     *  secret changes. */
    private static Mac mac;
    private static String macFor = "";

    private ShopCustomers() {}

    /**
     * The helper is created once, lazily, under the class lock and shared by every caller.
     */
    private static synchronized SQLiteDatabase db(Context c) {
        if (store == null) store = new Store(c);
        return store.getWritableDatabase();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String secret(Context c) {
        return prefs(c).getString("secret", "");
    }

    private static long me(Context c) {
        return prefs(c).getLong("me", 0);
    }

    // ── Who may contribute ───────────────────────────────────────────────────

    /**
     * True when this device may mirror/read the shop directory: a secret has been
     * issued and the shop is connected.
     */
    public static boolean on(Context c) {
        try {
            // Any failure, including a prefs or connection check that throws, reads as off.
            return c != null && !secret(c).isEmpty() && ServerSync.connected(c.getApplicationContext());
        } catch (Exception ignore) {
            return false;
        }
    }

    // ── Key derivation ───────────────────────────────────────────────────────

    /**
     * The opaque customer key for a phone: hex of the first ten bytes of
     * HMAC-SHA256 over the phone's last nine digits under this shop's secret.
     * Empty string when there is no secret or the phone has fewer than nine digits.
     */
    public static String key(Context c, String phone) {
        return keyWith(secret(c), phone);
    }

    /** Same derivation under an explicit secret. */
    static synchronized String keyWith(String secret, String phone) {
        // Only digits count and only the last nine are hashed, so "0712 345 678" and
        // "+254712345678" both key on "712345678".
        if (secret == null || secret.isEmpty() || phone == null) return "";
        StringBuilder digits = new StringBuilder(16);
        for (int i = 0; i < phone.length(); i++) {
            char ch = phone.charAt(i);
            if (ch >= '0' && ch <= '9') digits.append(ch);
        }
        if (digits.length() < 9) return "";
        try {
            // The Mac is shared and stateful, so this method is synchronized on the class. The Mac
            // is re-keyed only when the secret text differs from the one it was built with.
            if (mac == null || !secret.equals(macFor)) {
                mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8),
                        "HmacSHA256"));
                macFor = secret;
            }
            // Ten of the 32 bytes are kept, giving an 80-bit key written as 20 lowercase hex
            // characters.
            byte[] hash = mac.doFinal(digits.substring(digits.length() - 9)
                    .getBytes(StandardCharsets.UTF_8));
            // first ten bytes, as 20 hex chars
            char[] out = new char[20];
            for (int i = 0; i < 10; i++) {
                // Masking with 0xff stops negative bytes from sign-extending before the nibble
                // lookup.
                int b = hash[i] & 0xff;
                out[i * 2] = HEX[b >>> 4];
                out[i * 2 + 1] = HEX[b & 0xf];
            }
            return new String(out);
        } catch (Exception e) {
            return ""; // HmacSHA256 is mandated on Android; defensive only
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // ── Read API (every call is local SQL) ───────────────────────────────────

    /**
     * The mirrored index row for a key, or null. Columns: 0 n, 1 last, 2 credit,
     * 3 loyalty count, 4 rewards held, 5 giver shop id, 6 stop flag,
     * 7 last reminder day.
     */
    private static Object[] row(Context c, String k) {
        if (k.isEmpty()) return null;
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT n, last, credit, loyalty, rewards, giver, stop, reminded "
                        + "FROM idx WHERE k=?", new String[]{k})) {
            return cur.moveToFirst() ? new Object[]{
                    cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getLong(3),
                    cur.getLong(4), cur.getLong(5), cur.getLong(6), cur.getString(7)} : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static long num(Object[] r, int i) {
        // A missing row reads as 0 for every column; the cast unboxes the Long stored by row().
        return r == null ? 0 : (long) r[i];
    }

    /** Sum/count of this device's not-yet-synced events of {@code type} for {@code k}
     *  — the overlay that keeps local edits visible before the next sync. */
    private static long pending(Context c, String k, String type, boolean countRows) {
        if (k.isEmpty()) return 0;
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT " + (countRows ? "COUNT(*)"
                        : "COALESCE(SUM(CAST(v AS INTEGER)),0)")
                        + " FROM ev WHERE k=? AND t=?",
                new String[]{k, type})) {
            return cur.moveToFirst() ? cur.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** This device's newest pending value of {@code type} for {@code k}, or null. */
    private static String pendingLast(Context c, String k, String type) {
        if (k.isEmpty()) return null;
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT v FROM ev WHERE k=? AND t=? ORDER BY id DESC LIMIT 1",
                new String[]{k, type})) {
            return cur.moveToFirst() ? cur.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Directory has known this phone shop-wide. */
    public static boolean known(Context c, String phone) {
        if (!on(c)) return false;
        return num(row(c, key(c, phone)), 0) > 0;
    }

    /** The mirrored {@code last} timestamp, or 0. */
    public static long lastAt(Context c, String phone) {
        if (!on(c)) return 0;
        return num(row(c, key(c, phone)), 1);
    }

    /** Shop credit balance — mirrored credit plus this device's unsynced deltas. */
    public static int credit(Context c, String phone) {
        String k = key(c, phone);
        // The sum is floored at zero before narrowing to int.
        return (int) Math.max(0, num(row(c, k), 2) + pending(c, k, "credit", false));
    }

    /** Loyalty progress: mirrored count plus this device's unsynced paid events. */
    public static int loyaltyCount(Context c, String phone) {
        String k = key(c, phone);
        return (int) Math.max(0, num(row(c, k), 3) + pending(c, k, "paid", true));
    }

    /** Rewards held at THIS shop (only a row whose giver is this shop counts). */
    public static int rewardsHere(Context c, String phone) {
        String k = key(c, phone);
        Object[] r = row(c, k);
        long giver = num(r, 5);
        // A mirrored reward counts here only when its giver equals this shop's id. Until the
        // server has sent an id (me is 0), no mirrored reward counts, though pending events still
        // do.
        long base = (r != null && giver == me(c) && me(c) > 0) ? num(r, 4) : 0;
        long add = pending(c, k, "reward_add", true);
        long used = pending(c, k, "reward_used", true);
        return (int) Math.max(0, base + add - used);
    }

    /** Rewards held regardless of giver. */
    public static int rewardsAll(Context c, String phone) {
        String k = key(c, phone);
        return (int) Math.max(0, num(row(c, k), 4)
                + pending(c, k, "reward_add", true)
                - pending(c, k, "reward_used", true));
    }

    /** The customer's stop flag (unsynced changes win). */
    public static boolean stopped(Context c, String phone) {
        String k = key(c, phone);
        String pending = pendingLast(c, k, "stop");
        // Only the newest pending stop event counts; older pending toggles are ignored.
        return pending != null ? "1".equals(pending) : num(row(c, k), 6) == 1;
    }

    /** Newest reminder day recorded for the customer ("YYYYMMDD") from the mirror
     *  or this device's pending events, or null. */
    public static String remindedDay(Context c, String phone) {
        String k = key(c, phone);
        Object[] r = row(c, k);
        String base = r == null ? null : (String) r[7];
        String pending = pendingLast(c, k, "reminded");
        if (base == null || base.isEmpty()) return pending;
        // Fixed-width YYYYMMDD strings sort the same as the days they name, so string comparison
        // picks the later day.
        if (pending != null && pending.compareTo(base) > 0) return pending;
        return base;
    }

    // ── Contribution (the push side) ─────────────────────────────────────────

    /** Queue one event; {@code v} is the value as text (or "" for a presence
     *  event). A given {@code eid} makes repeated queuing idempotent. */
    private static void event(Context c, String type, String phone, String v, int r, String eid) {
        String p = PerksRules.localPhone(phone);
        String k = key(c, p);
        // With no secret or fewer than nine digits nothing is queued and no sync is kicked.
        if (p == null || k.isEmpty()) return; // no secret or unusable phone
        try {
            ContentValues cv = new ContentValues();
            // Without an eid, each call gets a fresh id, so nothing is deduplicated.
            cv.put("eid", eid != null ? eid
                    : type + '.' + System.currentTimeMillis() + '.'
                    + (int) (Math.random() * 1_000_000));
            cv.put("t", type);
            cv.put("p", p);
            cv.put("k", k);
            cv.put("v", v == null ? "" : v);
            cv.put("r", r);
            cv.put("at", System.currentTimeMillis());
            // eid is UNIQUE, so a repeated eid keeps the first queued row and drops this one.
            db(c).insertWithOnConflict("ev", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            // Records the phone so mirrored rows for this key can be resolved back to a phone
            // later.
            remember(c, k, p);
        } catch (Exception ignore) { }
        // The sync is kicked even if the insert failed.
        ServerSync.kickSoon(c);
    }

    /** A paid sale: one "paid" event, identified by the transaction id. */
    public static void paid(Context c, String phone, int value, long txId) {
        event(c, "paid", phone, String.valueOf(value), 0, "p" + txId);
    }

    /** Set the credit balance by queueing the delta. Clamped at zero. */
    public static void setCredit(Context c, String phone, int newCredit) {
        // The delta is taken against the overlay value, so queued but unsynced changes are
        // included. Example: shown credit 150 and newCredit 100 queues -50. A negative newCredit
        // is treated as 0.
        int delta = Math.max(0, newCredit) - credit(c, phone);
        if (delta != 0) event(c, "credit", phone, String.valueOf(delta), 0, null);
    }

    /** Move the count of rewards held here toward {@code newCount}, at most five
     *  events per call. */
    public static void setRewardsHere(Context c, String phone, int newCount) {
        int delta = Math.max(0, newCount) - rewardsHere(c, phone);
        // Each event moves the count by one. Going from 2 to 10 queues 5 adds, and a later call
        // queues the remaining 3.
        for (int i = 0; i < Math.abs(delta) && i < 5; i++) {
            event(c, delta > 0 ? "reward_add" : "reward_used", phone, "", 0, null);
        }
    }

    /** Stop flag toggle. */
    public static void setStopped(Context c, String phone, boolean on) {
        if (stopped(c, phone) != on) {
            event(c, "stop", phone, on ? "1" : "0", 0, null);
        }
    }

    /** Record a reminder send day ("YYYYMMDD"). */
    public static void setRemindedDay(Context c, String phone, String day) {
        if (day == null || !day.matches("\\d{8}")) return;
        // The eid gives one reminded event per phone and day while queued; a repeat is ignored by
        // the eid unique constraint.
        event(c, "reminded", phone, day, 0,
                "m" + day + '.' + PerksRules.localPhone(phone));
    }

    /**
     * Mark a receipt as this device's own. Remembers the last 72h of receipts,
     * pruned on write.
     */
    public static void markOwn(Context c, String receipt) {
        if (receipt == null || receipt.isEmpty()) return;
        try {
            long now = System.currentTimeMillis();
            SQLiteDatabase d = db(c);
            d.execSQL("INSERT OR REPLACE INTO own(receipt, at) VALUES(?,?)",
                    new Object[]{receipt.toUpperCase(), now});
            // 72 h is 259,200,000 ms; older marks are dropped on every write.
            d.execSQL("DELETE FROM own WHERE at<?", new Object[]{now - 72 * 3_600_000L});
        } catch (Exception ignore) { }
    }

    /** True when this device marked {@code receipt} in the last 72h.
     *  Case-insensitive. */
    public static boolean ownReceipt(Context c, String receipt) {
        if (receipt == null || receipt.isEmpty()) return false;
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT 1 FROM own WHERE receipt=? AND at>=?",
                new String[]{receipt.toUpperCase(), String.valueOf(System.currentTimeMillis() - 72 * 3_600_000L)})) {
            return cur.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    // ── Phone registry ───────────────────────────────────────────────────────

    private static void remember(Context c, String k, String p) {
        try {
            db(c).execSQL("INSERT OR IGNORE INTO keymap(k, p) VALUES(?,?)", new Object[]{k, p});
        } catch (Exception ignore) { }
    }

    /** The phone for a key this device has mapped, or null. */
    public static String phoneOf(Context c, String k) {
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT p FROM keymap WHERE k=?", new String[]{k})) {
            return cur.moveToFirst() ? cur.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * key→phone for a list of keys, queried in chunks to stay under SQLite's
     * bound-parameter limit.
     */
    public static Map<String, String> phonesOf(Context c, List<String> keys) {
        Map<String, String> out = new HashMap<>();
        // 400 keys per query stays below the 999 bound parameters older SQLite builds allow.
        // Example: 1000 keys take queries of 400, 400 and 200.
        for (int from = 0; from < keys.size(); from += MAX_KEYS_PER_REQUEST) {
            List<String> part = keys.subList(from,
                    Math.min(keys.size(), from + MAX_KEYS_PER_REQUEST));
            StringBuilder ph = new StringBuilder();
            for (int i = 0; i < part.size(); i++) ph.append(i == 0 ? "?" : ",?");
            try (android.database.Cursor cur = db(c).rawQuery(
                    "SELECT k, p FROM keymap WHERE k IN (" + ph + ")",
                    part.toArray(new String[0]))) {
                while (cur.moveToNext()) out.put(cur.getString(0), cur.getString(1));
            } catch (Exception ignore) { }
        }
        return out;
    }

    /**
     * Add keymap rows for every customer phone in the local ledger that isn't
     * mapped yet, so mirrored rows of existing customers resolve to phones.
     */
    public static void mapOwnCustomers(Context c) {
        if (secret(c).isEmpty()) return; // not keyed yet
        try {
            // Phones already mapped are skipped so their keys are not recomputed.
            Set<String> have = new HashSet<>();
            try (android.database.Cursor cur = db(c)
                    .rawQuery("SELECT p FROM keymap", null)) {
                while (cur.moveToNext()) have.add(cur.getString(0));
            }
            SQLiteDatabase d = db(c);
            // All inserts share one transaction, so a failure part-way adds none of them.
            d.beginTransaction();
            try {
                for (String phone : new DatabaseHelper(c).customerPhones()) {
                    String p = PerksRules.localPhone(phone);
                    if (p != null && !have.contains(p)) {
                        String k = key(c, p);
                        if (!k.isEmpty()) {
                            d.execSQL("INSERT OR IGNORE INTO keymap(k, p) VALUES(?,?)",
                                    new Object[]{k, p});
                            have.add(p);
                        }
                    }
                }
                d.setTransactionSuccessful();
            } finally {
                d.endTransaction();
            }
        } catch (Exception ignore) { }
    }

    /**
     * {phone → {credit, loyalty, rewards held here, stop, 0}} from mirrored rows,
     * adjusted by this device's pending events.
     */
    public static Map<String, int[]> perksByPhone(Context c) {
        Map<String, int[]> out = new HashMap<>();
        long me = me(c);
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT m.p, i.credit, i.loyalty, CASE WHEN i.giver=? AND CAST(? AS INTEGER)>0 THEN i.rewards ELSE 0 END, i.stop "
                        + "FROM idx i JOIN keymap m ON m.k=i.k "
                        + "WHERE i.credit>0 OR i.loyalty>0 OR i.rewards>0 OR i.stop=1",
                new String[]{String.valueOf(me), String.valueOf(me)})) {
            while (cur.moveToNext()) {
                out.put(cur.getString(0), new int[]{cur.getInt(1), cur.getInt(2),
                        cur.getInt(3), cur.getInt(4), 0});
            }
        } catch (Exception ignore) { }
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT e.k, m.p, e.t, COUNT(*), COALESCE(SUM(CAST(e.v AS INTEGER)),0), MAX(e.id) "
                        + "FROM ev e JOIN keymap m ON m.k=e.k GROUP BY e.k, e.t",
                null)) {
            while (cur.moveToNext()) {
                String p = cur.getString(1);
                int[] a = out.get(p);
                // Phones with pending events but no qualifying mirrored row start from zeros.
                if (a == null) out.put(p, a = new int[5]);
                switch (cur.getString(2)) {
                    // Credit and rewards are floored at zero as the deltas are applied, matching
                    // credit() and rewardsHere().
                    case "credit": a[0] = Math.max(0, a[0] + cur.getInt(4)); break;
                    case "paid": a[1] += cur.getInt(3); break;
                    case "reward_add": a[2] += cur.getInt(3); break;
                    case "reward_used": a[2] = Math.max(0, a[2] - cur.getInt(3)); break;
                    // The stop flag is taken from stopped(), where the newest pending value wins
                    // over the mirror.
                    case "stop": a[3] = stopped(c, p) ? 1 : 0; break;
                }
            }
        } catch (Exception ignore) { }
        return out;
    }

    /** Shop-summary counters: {credited phones, total credit, 0, rewards held,
     *  stopped phones} — mirrored rows only. */
    public static int[] summary(Context c) {
        // Slot 2 stays 0. Rewards are totalled regardless of giver, and pending events are not
        // included.
        int[] s = new int[5];
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT SUM(CASE WHEN credit>0 THEN 1 ELSE 0 END), COALESCE(SUM(credit),0),"
                        + " COALESCE(SUM(rewards),0), SUM(CASE WHEN stop=1 THEN 1 ELSE 0 END) FROM idx",
                null)) {
            if (cur.moveToFirst()) {
                s[0] = cur.getInt(0);
                s[1] = cur.getInt(1);
                s[3] = cur.getInt(2);
                s[4] = cur.getInt(3);
            }
        } catch (Exception ignore) { }
        return s;
    }

    /** Phones in the mirrored directory with n>0. */
    public static int count(Context c) {
        try (android.database.Cursor cur =
                     db(c).rawQuery("SELECT COUNT(*) FROM idx WHERE n>0", null)) {
            return cur.moveToFirst() ? cur.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // ── Sync contract ────────────────────────────────────────────────────────

    /** What one request carried — {@link #apply} trims these on ack. */
    static final class Sent {
        final List<Long> ids = new ArrayList<>();
    }

    /** Events per request. */
    private static final int MAX_EVENTS_PER_REQUEST = 300;
    /** Keys per keymap lookup — under SQLite's bound-parameter limit. */
    private static final int MAX_KEYS_PER_REQUEST = 400;

    /**
     * Add the directory fields to an outgoing sync body: the key version, the
     * index cursor and up to {@link #MAX_EVENTS_PER_REQUEST} queued events, oldest
     * first. Returns the ids of the events sent so {@link #apply} can trim them.
     */
    static Sent fill(Context c, JSONObject body) {
        Sent sent = new Sent();
        try {
            body.put("cust_v", KEY_VER);
            SharedPreferences p = prefs(c);
            body.put("cust_index", new JSONArray()
                    .put(p.getLong("ix_at", 0)).put(p.getString("ix_key", "")));
            // Version and cursor are still sent without a secret; only the events need one.
            if (secret(c).isEmpty()) return sent; // unkeyed: no events are queued
            JSONArray events = new JSONArray();
            try (android.database.Cursor cur = db(c).rawQuery(
                    "SELECT id, eid, t, p, v, r FROM ev ORDER BY id LIMIT " + MAX_EVENTS_PER_REQUEST,
                    null)) {
                while (cur.moveToNext()) {
                    JSONObject ev = new JSONObject()
                            .put("id", cur.getString(1))
                            .put("t", cur.getString(2))
                            .put("p", cur.getString(3));
                    String v = cur.getString(4);
                    if (v != null && !v.isEmpty()) {
                        // integer values go out as numbers
                        ev.put("v", v.matches("-?\\d{1,9}") ? Long.parseLong(v) : v);
                    }
                    // "r" is omitted when zero.
                    if (cur.getInt(5) != 0) ev.put("r", cur.getInt(5));
                    events.put(ev);
                    sent.ids.add(cur.getLong(0));
                }
            }
            if (events.length() > 0) body.put("cust_events", events);
        } catch (Exception ignore) { }
        return sent;
    }

    /**
     * Adopt a response: store a new secret (re-keying queued events), record this
     * shop's id, trim the events the server acknowledged, upsert index rows and
     * advance the index cursor.
     *
     * @return true after a key reset or when the server reports more index rows.
     */
    static boolean apply(Context c, JSONObject resp, Sent sent, long me) {
        try {
            String secret = resp.optString("cust_secret", "");
            // With no secret in the response nothing is applied: queued events stay and the cursor
            // does not move.
            if (secret.isEmpty()) return false;
            SharedPreferences prefs = prefs(c);
            SQLiteDatabase d = db(c);
            // A secret change or key-version change makes the old keys unreachable:
            // drop the mirror and keymap, then re-key the queued events.
            boolean eraReset = !secret.equals(secret(c))
                    || prefs.getInt("kv", 0) != resp.optInt("cust_key_ver", KEY_VER);
            if (eraReset) {
                d.execSQL("DELETE FROM idx");
                d.execSQL("DELETE FROM keymap");
                prefs.edit().putString("secret", secret)
                        .putInt("kv", resp.optInt("cust_key_ver", KEY_VER))
                        .putLong("ix_at", 0).putString("ix_key", "").apply();
                synchronized (ShopCustomers.class) {
                    mac = null; // re-key with the new secret
                }
                // Ids and phones are read into a list first so no cursor on ev is open while its
                // rows are updated.
                List<Object[]> evs = new ArrayList<>();
                try (android.database.Cursor cur =
                             d.rawQuery("SELECT id, p FROM ev", null)) {
                    while (cur.moveToNext()) evs.add(new Object[]{cur.getLong(0), cur.getString(1)});
                }
                for (Object[] ev : evs) {
                    // key() reads the secret from prefs; apply() above updates the in-memory prefs
                    // at once, so these keys are already derived under the new secret.
                    d.execSQL("UPDATE ev SET k=? WHERE id=?", new Object[]{key(c, (String) ev[1]), ev[0]});
                }
            }
            if (me > 0) prefs.edit().putLong("me", me).apply();
            // Trim the first N sent events the server acknowledged and store the
            // returned rows in one transaction.
            int done = Math.min(sent.ids.size(), resp.optInt("cust_events_done", 0));
            // Trimming and upserts commit together, so acknowledged events never disappear from
            // the pending overlay before the rows that include them are stored.
            d.beginTransaction();
            try {
                for (int i = 0; i < done; i++) {
                    d.execSQL("DELETE FROM ev WHERE id=?", new Object[]{sent.ids.get(i)});
                }
                upsertIndex(d, resp.optJSONArray("cust_rows"));
                upsertIndex(d, resp.optJSONArray("cust_index"));
                d.setTransactionSuccessful();
            } finally {
                d.endTransaction();
            }
            // Advance the index cursor only after the upserts commit, and not
            // after a reset.
            JSONArray nextIndex = resp.optJSONArray("cust_index_next");
            // After a reset the cursor was just zeroed; a cursor from this response would skip
            // rows of the new key era.
            if (!eraReset && nextIndex != null && nextIndex.length() == 2) {
                prefs.edit().putLong("ix_at", nextIndex.optLong(0))
                        .putString("ix_key", nextIndex.optString(1)).apply();
            }
            // One-time upload of the local ledger's perks.
            if (!prefs.getBoolean("seeded", false)) seed(c);
            // A reset asks the caller for another round so the emptied mirror refills from the
            // zeroed cursor.
            return eraReset || resp.optBoolean("cust_index_more", false);
        } catch (Exception e) {
            return false;
        }
    }

    private static void upsertIndex(SQLiteDatabase d, JSONArray rows) {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.optJSONArray(i);
            // Rows need all nine fields; shorter ones are skipped without error.
            if (r == null || r.length() < 9) continue;
            // REPLACE overwrites the whole row, so every column comes from the server. When a key
            // appears in both cust_rows and cust_index, the later cust_index row wins.
            d.execSQL(
                    "INSERT OR REPLACE INTO idx(k, n, last, credit, loyalty, rewards, giver, stop, reminded)"
                            + " VALUES(?,?,?,?,?,?,?,?,?)",
                    new Object[]{r.optString(0), r.optLong(1), r.optLong(2), r.optLong(3),
                            r.optLong(4), r.optLong(5), r.optLong(6), r.optLong(7), r.optString(8)});
        }
    }

    /**
     * Queue the local ledger's perks once as events. Fixed {@code seed.*} ids make
     * a repeated run deduplicate.
     */
    private static void seed(Context c) {
        try {
            for (String[] row : new DatabaseHelper(c).localPerks()) {
                String p = row[0];
                // The last nine characters of the ledger phone as stored make the seed ids stable
                // across runs.
                String seedPhone = p.length() >= 9 ? p.substring(p.length() - 9) : p;
                int credit = Integer.parseInt(row[1]);
                int count = Integer.parseInt(row[2]);
                int rewards = Integer.parseInt(row[3]);
                if (count > 0 || rewards > 0) {
                    // The seed event carries the loyalty count as v and rewards held as r.
                    event(c, "seed", p, String.valueOf(count), rewards, "seed.l." + seedPhone);
                }
                if (credit > 0) {
                    event(c, "credit", p, String.valueOf(credit), 0, "seed.c." + seedPhone);
                }
                if ("1".equals(row[4])) {
                    event(c, "stop", p, "1", 0, "seed.s." + seedPhone);
                }
            }
            prefs(c).edit().putBoolean("seeded", true).apply();
        } catch (Exception ignore) { }
    }

    // ── Held rewards ─────────────────────────────────────────────────────────

    /**
     * Go through mirrored rows holding rewards from this shop or no giver:
     * <ul>
     *   <li>no giver: queue a {@code reward_take} event, at most once per key per
     *       day;</li>
     *   <li>this shop as giver: offer the held reward via
     *       {@link CustomerPerks#offerHeldReward} when one is held here, no reply
     *       is pending and no free offer went out within seven days.</li>
     * </ul>
     */
    static void offerHeld(Context c) {
        if (!on(c) || !CustomerPerks.loyaltyOn(c)) return;
        long me = me(c);
        if (me <= 0) return;
        List<String[]> held = new ArrayList<>();
        try (android.database.Cursor cur = db(c).rawQuery(
                "SELECT k, giver FROM idx WHERE rewards>0 AND (giver=? OR giver=0) LIMIT 50",
                new String[]{String.valueOf(me)})) {
            while (cur.moveToNext()) {
                held.add(new String[]{cur.getString(0), String.valueOf(cur.getLong(1))});
            }
        } catch (Exception ignore) { }
        if (held.isEmpty()) return;
        // Maps local ledger phones first; keys with no mapped phone are skipped below.
        mapOwnCustomers(c); // let keys of local customers resolve to phones
        DatabaseHelper db = new DatabaseHelper(c);
        // A free offer recorded after this instant, within the last seven days, blocks a new one.
        long cooldown = System.currentTimeMillis() - 7 * DAY;
        for (String[] h : held) {
            String phone = phoneOf(c, h[0]);
            if (phone == null) continue; // key not mapped on this device
            if ("0".equals(h[1])) {
                // Milliseconds divided by DAY is a UTC day number, so a second take for the same
                // key on the same UTC day reuses this eid and is ignored while the first is
                // queued.
                event(c, "reward_take", phone, "", 0, "take." + h[0] + '.' + System.currentTimeMillis() / DAY);
                continue;
            }
            // Re-checked through the overlay so reward_used events not yet synced stop a repeat
            // offer.
            if (rewardsHere(c, phone) <= 0) continue; // nothing held here
            if (db.replyChoice(phone) != null
                    || db.lastPerkEventAt(phone, "free_offer") > cooldown) {
                continue; // mid-offer, or offered within the window
            }
            CustomerPerks.offerHeldReward(c, phone);
        }
    }

    /** The directory's SQLite store. */
    private static final class Store extends SQLiteOpenHelper {
        Store(Context c) {
            // Schema version 1; onUpgrade does nothing, so any schema change must come with a
            // version bump and migration.
            super(c.getApplicationContext(), "shop_customers.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase d) {
            d.execSQL("CREATE TABLE idx(k TEXT PRIMARY KEY, n INTEGER NOT NULL DEFAULT 0,"
                    + " last INTEGER NOT NULL DEFAULT 0, credit INTEGER NOT NULL DEFAULT 0,"
                    + " loyalty INTEGER NOT NULL DEFAULT 0, rewards INTEGER NOT NULL DEFAULT 0,"
                    + " giver INTEGER NOT NULL DEFAULT 0, stop INTEGER NOT NULL DEFAULT 0, reminded TEXT)");
            // Serves the rewards>0 scan in offerHeld().
            d.execSQL("CREATE INDEX idx_rewards ON idx(rewards)");
            // The UNIQUE eid is what makes queuing idempotent. AUTOINCREMENT ids never repeat,
            // which keeps send order stable.
            d.execSQL("CREATE TABLE ev(id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT UNIQUE, t TEXT,"
                    + " p TEXT, k TEXT, v TEXT, r INTEGER NOT NULL DEFAULT 0, at INTEGER)");
            // Serves the per-key pending queries.
            d.execSQL("CREATE INDEX ev_k ON ev(k)");
            d.execSQL("CREATE TABLE keymap(k TEXT PRIMARY KEY, p TEXT)");
            d.execSQL("CREATE TABLE own(receipt TEXT PRIMARY KEY, at INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {}
    }

}
