package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues invite SMS in a TSV file (phone\tname\ttextId per row) and sends
 * them one at a time by Sender ID, with a gap between sends. Texts are kept
 * once per id rather than once per row. The position is persisted in
 * SharedPreferences so a later run resumes where the last one stopped.
 */
public final class Invites {
    private Invites() {}

    private static final String PREFS_NAME = "invites";
    private static final String FILE = "invites.tsv";
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    private static File file(Context c) { return new File(c.getApplicationContext().getFilesDir(), FILE); }

    public static int left(Context c) {
        SharedPreferences p = prefs(c);
        // Clamped so a position past the total never reads as negative.
        return Math.max(0, p.getInt("total", 0) - p.getInt("pos", 0));
    }
    public static int sent(Context c) { return prefs(c).getInt("sent", 0); }
    public static int failed(Context c) { return prefs(c).getInt("fail", 0); }

    /** Appends the valid rows to the drain file, stores the text under
     * baseId and starts the drainer. Returns the number of rows added. */
    public static synchronized int add(Context c, long baseId, String text, JSONArray rows) {
        // Nothing is written and the drainer is not started for empty rows or blank text.
        if (rows == null || rows.length() == 0 || text == null || text.trim().isEmpty()) return 0;
        int added = 0;
        try (FileWriter fw = new FileWriter(file(c), true)) {
            for (int i = 0; i < rows.length(); i++) {
                JSONArray pair = rows.optJSONArray(i);
                if (pair == null) continue;
                String phone = MpesaParser.normalizePhone(pair.optString(0));
                // Only 10-digit numbers starting 07 or 01 after normalising are queued.
                if (!phone.matches("0[17]\\d{8}")) continue;
                // Tabs and line breaks would split the row, so the name is flattened to keep three
                // fields on one line.
                String nm = pair.optString(1, "").replaceAll("[\\t\\n\\r]", " ").trim();
                fw.write(phone + "\t" + nm + "\t" + baseId + "\n");
                added++;
            }
        } catch (Exception e) { return 0; }
        try {
            JSONObject texts = new JSONObject(prefs(c).getString("texts", "{}"));
            // A repeated baseId replaces the text for every row already queued under it.
            texts.put(String.valueOf(baseId), text.trim());
            prefs(c).edit().putString("texts", texts.toString())
                    .putInt("total", prefs(c).getInt("total", 0) + added).apply();
        } catch (Exception ignore) {}
        start(c);
        return added;
    }

    private static final AtomicBoolean DRAINING = new AtomicBoolean(false);

    public static void start(Context c) {
        final Context app = c.getApplicationContext();
        // Only a fast skip; drain's compareAndSet is what keeps a single drainer running.
        if (left(app) <= 0 || DRAINING.get()) return;
        new Thread(() -> {
            try { drain(app); } catch (Exception ignored) {}
        }, "invites").start();
    }

    private static void drain(Context c) {
        if (!DRAINING.compareAndSet(false, true)) return;
        try {
            // Returns without moving the position, so the queue waits and the finally block clears
            // the flag.
            if (!CustomerSms.senderIdOn(c)) return; // paused until Sender ID is live
            SharedPreferences p = prefs(c);
            JSONObject texts = new JSONObject(p.getString("texts", "{}"));
            String payTo = CustomerPerks.payToText(c);
            int pos = p.getInt("pos", 0), sent = p.getInt("sent", 0), fail = p.getInt("fail", 0);
            int streak = 0; // consecutive failures — Sender ID dying mid-drain stops the run
            try (BufferedReader br = new BufferedReader(new FileReader(file(c)))) {
                String line; int i = 0;
                while ((line = br.readLine()) != null) {
                    // i counts file lines, so skipped, malformed and blocked rows still advance
                    // the position.
                    if (i++ < pos) continue;
                    String[] t = line.split("\t", -1);
                    if (t.length >= 3) {
                        String phone = t[0];
                        String nm = t[1].isEmpty() ? "there" : t[1];
                        // A row added since the texts were read: add stores its text under the
                        // same lock, so read them again there.
                        if (!texts.has(t[2])) {
                            synchronized (Invites.class) { texts = new JSONObject(p.getString("texts", "{}")); }
                        }
                        String tmpl = texts.optString(t[2], "");
                        if (!tmpl.isEmpty() && !Blacklist.isBlocked(c, phone)) {
                            String msg = SmsFit.clean(tmpl.replace("{name}", nm)
                                    .replace("{payto}", payTo.isEmpty() ? "us" : payTo));
                            // Too long: retry without the name greeting.
                            if (!SmsFit.fits(msg, 291))
                                msg = SmsFit.clean(tmpl.replace("Hi {name}, ", "").replace("Hi {name},", "")
                                        .replace("{name}", "").replace("{payto}", payTo.isEmpty() ? "us" : payTo));
                            String id = CustomerSms.sendPromo(c, phone, null, msg, "invite");
                            if (id != null) { sent++; streak = 0; } else { fail++; streak++; }
                        }
                    }
                    // Saved after every row so a stopped run resumes at the next one.
                    p.edit().putInt("pos", i).putInt("sent", sent).putInt("fail", fail).apply();
                    // The position already includes the twentieth failure, so a resumed run starts
                    // after it.
                    if (streak >= 20) {
                        // Sender ID looks dead — pause, keeping the position.
                        new DatabaseHelper(c).addLog("Invites paused: 20 in a row failed by Sender ID – check its balance");
                        return;
                    }
                    // 120 ms gap between rows.
                    try { Thread.sleep(120); } catch (InterruptedException ignored) {}
                    pos = i;
                }
            }
            // Drain complete. Checked under add's lock, so rows it appends meanwhile are not wiped.
            synchronized (Invites.class) {
                if (pos >= p.getInt("total", 0)) {
                    file(c).delete();
                    p.edit().putInt("pos", 0).putInt("total", 0).putString("texts", "{}").apply();
                    new DatabaseHelper(c).addLog("Invites done: " + sent + " sent by Sender ID"
                            + (fail > 0 ? ", " + fail + " failed" : ""));
                }
            }
        } catch (Exception ignored) {
        } finally {
            DRAINING.set(false);
        }
    }
}
