/*
 * Keeps the state of one automation job in a single private SharedPreferences file, so every
 * caller going through these static methods reads and writes the same values. setJob starts a job
 * and stop ends it, while setSmart, restartSmart and setSmartFallback each reset a different
 * subset of the smart-driver keys when a smart run begins or is re-armed. Readers return a fixed
 * default when a key is absent: false, 0, -1 for txId, "" or "[]". Most writes use apply(), which
 * persists in the background, and a few use commit(), which returns only after the write. snapshot
 * and restore copy the whole file out and put it back.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkerPrefs {

    /**
     * Every method in the class uses this one file name, so renaming it would leave all previously
     * stored job state unreachable.
     */
    private static final String PREFS_NAME = "worker_state";

    /**
     * Null strings are stored as "", so the matching readers never return null. It writes
     * smart=false, so a smart job has to call setSmart after setJob, or the flag is overwritten.
     * verify, dry, capture, smartCode, seqSteps and mapSteps are not touched here and keep
     * whatever an earlier job or stop() left.
     */
    public static void setJob(Context c, long txId, String receiver, String offerName, String offerOption) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("running", true)
                .putLong("startedAt", System.currentTimeMillis())
                .putLong("txId", txId)
                .putString("receiver", receiver == null ? "" : receiver)
                .putString("offerName", offerName == null ? "" : offerName)
                .putString("offerOption", offerOption == null ? "" : offerOption)
                .putInt("step", 0)
                .putBoolean("smart", false)
                .putInt("smartStage", 0)
                .putBoolean("commitSent", false)
                // A fresh job starts a fresh trace and path.
                .putString("trace", "")
                .putString("wordPath", "")
                .apply();
    }

    /**
     * Appends one step to the trace, keeping only the most recent stretch.
     * Returns the resulting text.
     */
    public static String addTrace(Context c, String line) {
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cur = sp.getString("trace", "");
        // Every run of whitespace, including newlines, becomes a single space, so each step stays
        // on one line of the trace.
        String add = line == null ? "" : line.replaceAll("\\s+", " ").trim();
        // Null or blank input leaves the stored trace unchanged and returns it as it is.
        if (add.isEmpty()) return cur;
        // A long step is cut to 217 characters plus an ellipsis, for example a 300-character line
        // becomes 218 characters.
        if (add.length() > 220) add = add.substring(0, 217) + "…";
        // Steps are joined with a five-character separator, space space › space space.
        if (!cur.isEmpty()) add = cur + "  ›  " + add;
        // The joined text is capped at 700 characters by keeping the newest 699 and prefixing an
        // ellipsis, for example 750 characters become "…" plus the last 699. The oldest steps are
        // dropped first.
        if (add.length() > 700) add = "…" + add.substring(add.length() - 699);
        sp.edit().putString("trace", add).apply();
        return add;
    }

    // Appends one step to the USSD path of the current job and returns the
    // resulting text.
    public static String addPathStep(Context c, String part) {
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cur = sp.getString("wordPath", "");
        // Same normalisation as addTrace, but a single step is capped at 58 characters (57 plus
        // "…"). The whole path has no overall cap, so it grows with every step until setJob clears
        // it.
        String add = part == null ? "" : part.replaceAll("\\s+", " ").trim();
        if (add.isEmpty()) return cur;
        if (add.length() > 60) add = add.substring(0, 57) + "…";
        if (!cur.isEmpty()) add = cur + "  ›  " + add;
        // The text just written is also passed to DatabaseHelper under txId(c), the id stored by
        // setJob. After stop() that id is -1.
        sp.edit().putString("wordPath", add).apply();
        // Store the path with the current transaction as well.
        new DatabaseHelper(c).setUssdPath(txId(c), add);
        return add;
    }

    public static String trace(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("trace", "");
    }

    public static boolean running(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("running", false);
    }

    public static long startedAt(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("startedAt", 0);
    }

    /**
     * Returns -1 before any job is set and after stop() resets it.
     */
    public static long txId(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong("txId", -1);
    }

    /**
     * Counts from 0, which setJob and stop both write. nextStep is the only method here that
     * raises it.
     */
    public static int step(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("step", 0);
    }

    public static String receiver(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("receiver", "");
    }

    public static String offerName(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("offerName", "");
    }

    public static String offerOption(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("offerOption", "");
    }

    /**
     * Reads the current value, defaulting to 0, and writes back one more, for example 2 becomes 3.
     */
    public static void nextStep(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt("step", sp.getInt("step", 0) + 1).apply();
    }

    /**
     * The sale lock is released first, and the job flags are then cleared in one apply().
     * Receiver, offer fields, startedAt, trace, wordPath, smartCode and the step sequence are left
     * in place, so they can still be read after the job ends.
     */
    public static void stop(Context c) {
        // Release the sale lock before clearing the job state.
        AutomationKeepAliveService.releaseSaleLock();

        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("running", false)
                .putLong("txId", -1)
                .putInt("step", 0)
                .putBoolean("smart", false)
                .putInt("smartStage", 0)
                .putBoolean("verify", false)
                .putBoolean("dry", false)
                .putBoolean("commitSent", false)
                .putBoolean("capture", false)
                .apply();
    }

    // ── Smart mode ───────────────────────────────────────────────────────────

    public static void setSmart(Context c, String ussdCode, String senderTail) {
        // Same as the four-argument form with empty hints.
        setSmart(c, ussdCode, senderTail, "");
    }

    /** Start a smart-driver job and reset its per-job state. */
    public static void setSmart(Context c, String ussdCode, String senderTail, String hints) {
        // Resets every per-job smart flag, the navSent list and the shortcut keys, but leaves
        // running, txId and the step sequence as they are, so it sets up the smart part of a job
        // that setJob has already started.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("smart", true)
                .putString("smartCode", ussdCode == null ? "" : ussdCode)
                .putString("smartTail", senderTail == null ? "" : senderTail)
                .putString("smartHints", hints == null ? "" : hints)
                .putInt("smartStage", 0)
                .putInt("smartNav", 0)
                .putBoolean("smartFallback", false)
                .putBoolean("commitSent", false)
                .putBoolean("smartPhoneSent", false)
                .putBoolean("smartBrand", false)
                .putBoolean("smartSubCat", false)
                .putBoolean("verify", false)
                .putBoolean("dry", false)
                .putBoolean("capture", false)
                .putBoolean("scUsed", false)
                .putString("scFull", "")
                .putString("navSent", "")
                .putBoolean("scSaved", false)
                .putBoolean("oneShot", false)
                .apply();
    }

    /**
     * Cleared again by setSmart and restartSmart, so the flag lasts only for the current smart
     * run.
     */
    public static void setOneShot(Context c, boolean on) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("oneShot", on).apply();
    }

    public static boolean oneShot(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("oneShot", false);
    }

    /** Marks a shortcut dial as used for the current job and stores the
     *  full dialed code. */
    public static void setShortcut(Context c, String full) {
        // A null code is stored as "". clearShortcut later resets only scUsed, so shortcutFull
        // keeps returning this value until setSmart clears it.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("scUsed", true)
                .putString("scFull", full == null ? "" : full).apply();
    }

    public static boolean shortcutUsed(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("scUsed", false);
    }

    public static String shortcutFull(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("scFull", "");
    }

    /**
     * scFull is deliberately left alone here; only the used flag goes back to false.
     */
    public static void clearShortcut(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("scUsed", false).apply();
    }

    /** Appends a sent value to this job's comma-joined list of sent values. */
    public static void addNavSent(Context c, String sent) {
        // Builds the list by string joining, for example "" plus "1" gives "1", and then "3" gives
        // "1,3". setSmart and restartSmart reset it to "".
        String cur = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("navSent", "");
        String next = cur.isEmpty() ? sent : cur + "," + sent;
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("navSent", next).apply();
    }

    public static String navSent(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("navSent", "");
    }

    public static boolean shortcutSaved(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("scSaved", false);
    }

    public static void setShortcutSaved(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("scSaved", true).apply();
    }

    public static boolean isSmart(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("smart", false);
    }

    public static String smartCode(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("smartCode", "");
    }

    // Updates the dialed code and offer name of a running job without resetting
    // stage/nav. Written synchronously (commit) so the new code is visible at once.
    public static void setSmartCode(Context c, String ussdCode, String offerName) {
        // offerName is the same key that setJob writes, so offerName(c) returns the new value
        // straight away.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("smartCode", ussdCode == null ? "" : ussdCode)
                .putString("offerName", offerName == null ? "" : offerName)
                .commit();
    }

    // Copies the whole worker state so it can be put back later with restore().
    public static Map<String, ?> snapshot(Context c) {
        // The outer map is a new HashMap, so later edits to the preferences do not change the
        // returned snapshot.
        return new HashMap<>(c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll());
    }

    public static void restore(Context c, Map<String, ?> snap) {
        // A null snapshot leaves the current state untouched.
        if (snap == null) return;
        // clear() on an editor is applied before that editor's puts, so keys missing from the
        // snapshot are removed and the file ends up holding only the snapshot's entries.
        SharedPreferences.Editor e = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear();
        for (Map.Entry<String, ?> en : snap.entrySet()) {
            Object v = en.getValue();
            String k = en.getKey();
            // Each value is written back with the putter for its runtime type, and values of any
            // other type are skipped.
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Long) e.putLong(k, (Long) v);
            else if (v instanceof Float) e.putFloat(k, (Float) v);
            else if (v instanceof String) e.putString(k, (String) v);
            else if (v instanceof Set) e.putStringSet(k, (Set<String>) v);
        }
        // Written synchronously, so readers see the restored state as soon as restore returns.
        e.commit();
    }

    public static String smartTail(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("smartTail", "");
    }

    public static String smartHints(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("smartHints", "");
    }

    public static int smartStage(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("smartStage", 0);
    }

    public static void setSmartStage(Context c, int stage) {
        // For example, stage 2 or 99 goes through commit() and returns once written, while stage
        // 0, 1 or 100 goes through apply().
        SharedPreferences.Editor ed = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("smartStage", stage);
        // Stages 2..99 are written synchronously; all others asynchronously.
        if (stage >= 2 && stage < 100) ed.commit(); else ed.apply();
    }

    public static boolean commitSent(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("commitSent", false);
    }

    /**
     * Reset to false by setJob, stop, setSmart, restartSmart and setSmartFallback.
     */
    public static void setCommitSent(Context c, boolean v) {
        // Written synchronously with commit().
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("commitSent", v).commit();
    }

    public static int smartNav(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("smartNav", 0);
    }

    /**
     * Reset to 0 by setSmart, restartSmart and setSmartFallback.
     */
    public static void setSmartNav(Context c, int n) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("smartNav", n).apply();
    }

    public static boolean smartPhoneSent(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("smartPhoneSent", false);
    }

    /**
     * The flag can only be set to true here; setSmart and restartSmart are what put it back to
     * false.
     */
    public static void setSmartPhoneSent(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("smartPhoneSent", true).apply();
    }

    // Re-arms a smart job as a fallback: resets the selection and screen state
    // while keeping the job's identity (txId/offerName).
    public static void restartSmart(Context c, String tail, String hints) {
        // Unlike setSmart, this keeps smartCode, verify, dry, capture and the shortcut keys, and
        // it sets smartFallback to true instead of false.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("smartTail", tail == null ? "" : tail)
                .putString("smartHints", hints == null ? "" : hints)
                .putInt("smartStage", 0)
                .putInt("smartNav", 0)
                .putBoolean("smartFallback", true)
                .putBoolean("commitSent", false)
                .putBoolean("smartPhoneSent", false)
                .putBoolean("smartBrand", false)
                .putBoolean("smartSubCat", false)
                .putString("navSent", "")
                .putBoolean("oneShot", false)
                .apply();
    }

    // ── Step sequence ───────────────────────────────────────────────────────
    // A comma-joined sequence of steps held in prefs; stepIndex = how many
    // entries have been used.
    public static void setSteps(Context c, String commaSeq) {
        // Always restarts the index at 0, so a new sequence is read from its first entry.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("seqSteps", commaSeq == null ? "" : commaSeq)
                .putInt("seqIdx", 0).apply();
    }

    /** The step sequence for the current run (empty if none). */
    public static String[] steps(Context c) {
        String csv = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("seqSteps", "");
        // Empty storage gives a zero-length array rather than one empty entry. String.split keeps
        // inner empty entries but drops trailing ones, so "a,,b" gives three entries and "a,b,"
        // gives two.
        return csv.isEmpty() ? new String[0] : csv.split(",");
    }

    public static int stepIndex(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("seqIdx", 0);
    }

    /**
     * Any int is stored as given. Callers keep it within steps().length, and setSteps sets it back
     * to 0.
     */
    public static void setStepIndex(Context c, int i) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("seqIdx", i).apply();
    }

    public static boolean smartFallback(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("smartFallback", false);
    }

    /**
     * A lighter reset than restartSmart: tail, hints, smartPhoneSent, navSent and oneShot keep
     * their values, while navigation, stage, brand, sub-category and commitSent start over.
     */
    public static void setSmartFallback(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("smartFallback", true)
                .putInt("smartNav", 0)
                .putInt("smartStage", 0)
                .putBoolean("smartBrand", false)
                .putBoolean("smartSubCat", false)
                .putBoolean("commitSent", false).apply();
    }

    /**
     * Set only by setSmartBrand and cleared by setSmart, restartSmart and setSmartFallback.
     */
    public static boolean smartBrand(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("smartBrand", false);
    }

    public static void setSmartBrand(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("smartBrand", true).apply();
    }

    /**
     * Follows the same set and clear rules as smartBrand.
     */
    public static boolean smartSubCat(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("smartSubCat", false);
    }

    public static void setSmartSubCat(Context c) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("smartSubCat", true).apply();
    }

    // Per-run map steps, serialized as a JSON array of
    // { "sent": <sent value>, "label": <label> }.
    public static void clearMapSteps(Context c) {
        // None of setJob, stop or setSmart touches this key, so the map steps build up until this
        // is called.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("mapSteps", "[]").apply();
    }

    public static String mapSteps(Context c) {
        // Returns the raw JSON text, "[]" when nothing has been stored.
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("mapSteps", "[]");
    }

    public static void addMapStep(Context c, String sent, String label) {
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // Reads the whole array, appends one object and writes the array back, for example []
            // becomes [{"sent":"1","label":"Data"}] after one call with those values.
            JSONArray a = new JSONArray(sp.getString("mapSteps", "[]"));
            JSONObject o = new JSONObject();
            o.put("sent", sent == null ? "" : sent);
            o.put("label", label == null ? "" : label);
            a.put(o);
            sp.edit().putString("mapSteps", a.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static boolean isVerify(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("verify", false);
    }

    /**
     * Reset to false by stop and setSmart, but left as it is by setJob and restartSmart.
     */
    public static void setVerify(Context c, boolean v) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("verify", v).apply();
    }

    public static boolean isDry(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("dry", false);
    }

    /**
     * Follows the same reset rules as verify.
     */
    public static void setDry(Context c, boolean v) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("dry", v).apply();
    }

    public static boolean isCapture(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("capture", false);
    }

    /**
     * Follows the same reset rules as verify and dry.
     */
    public static void setCapture(Context c, boolean v) {
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("capture", v).apply();
    }
}
