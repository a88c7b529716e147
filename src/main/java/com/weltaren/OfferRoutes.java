/*
 * Holds route state for USSD sales in the "offer_routes" preferences. roots builds the ordered
 * list of roots to try for an offer. start resets the shared keys "cur", "tried" and "tries" and
 * picks the first root, and next walks the untried roots. Those keys are global, so only one
 * sale's state is held at a time, and start must run before next, current or learn. Per-offer keys
 * keep the learned root ("root_"), a menu shortcut ("sc_") and when a shortcut was refused
 * ("scbad_").
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Device-specific route memory: which USSD roots were tried for the current sale,
 *  which root worked for each offer, and learned menu shortcuts.
 */
public final class OfferRoutes {

    /**
     * This count includes the root chosen by start, so at most four roots are dialled for one
     * sale.
     */
    static final int MAX_TRIES = 4;
    private static final String PREFS_NAME = "offer_routes";

    private OfferRoutes() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Maps an offer to SMS, MINUTES or DATA. Callback types take their kind from the name, and
     * anything unmatched, including a null offer, is DATA.
     */
    static String kind(Offer offer) {
        String type = offer == null || offer.type == null
            ? "" : offer.type.toUpperCase(Locale.US);
        if (OfferMatcher.isCallback(type)) {
            String k = OfferMatcher.callbackKind(offer.name);
            return "SMS".equals(k) ? "SMS" : ("MIN".equals(k) ? "MINUTES" : "DATA");
        }
        return type.contains("SMS") ? "SMS" : (type.contains("MIN") ? "MINUTES" : "DATA");
    }

    /**
     * SMS is checked before callback, so a type containing both gets "*188#".
     */
    public static String defaultCode(String type) {
        String t = type == null ? "" : type.toUpperCase(Locale.US);
        if (t.contains("SMS")) return "*188#";
        if (OfferMatcher.isCallback(t)) return "*544#";
        return "*180#";
    }

    /**
     * The learned root is only placed first when it equals the configured one, so a root learned
     * under an older configuration is not dialled. The set drops repeats, and offer must not be
     * null.
     */
    public static List<String> roots(Context c, Offer offer) {
        LinkedHashSet<String> ordered = new LinkedHashSet<String>();
        String configured = offer.ussdStart == null ? "" : offer.ussdStart.trim();
        String saved = learned(c, offer.code);
        if (OfferPolicy.allowed(saved) && saved.equals(configured)) ordered.add(saved);
        if (OfferPolicy.allowed(configured)) {
            ordered.add(configured);
            // For a template route, also try its base when the name gives no unit count.
            if (OfferMatcher.isTemplate(configured)
                && OfferMatcher.flexUnits(offer.name) < 0)
                ordered.add(OfferMatcher.base(configured));
        }

        List<String> out = new ArrayList<String>();
        boolean callback = OfferMatcher.isCallback(offer.type);
        for (String r : ordered) {
            // Callback offers never use *180 roots.
            if (callback && r.startsWith("*180")) continue;
            out.add(r);
        }
        // This also makes start and next throw for an offer whose USSD code fails OfferPolicy.
        if (out.isEmpty()) throw new IllegalArgumentException("Offer has no allowed USSD route");
        return out;
    }

    /**
     * Uses commit, which writes before returning, so the reset count and route are stored before
     * the caller dials.
     */
    public static String start(Context c, Offer offer) {
        String first = roots(c, offer).get(0);
        prefs(c).edit().putString("cur", first).putString("tried", first)
            .putInt("tries", 1).commit();
        return first;
    }

    /**
     * Wrapping the list in commas makes matches exact. For example, "*180#,*544#" becomes
     * ",*180#,*544#,", so "*180#" matches only that whole entry. It returns null at the try limit
     * or when every root has been tried.
     */
    public static String next(Context c, Offer offer) {
        SharedPreferences p = prefs(c);
        int tries = p.getInt("tries", 1);
        if (tries >= MAX_TRIES) return null;
        String tried = "," + p.getString("tried", "") + ",";
        for (String r : roots(c, offer)) {
            if (tried.contains("," + r + ",")) continue;
            p.edit().putString("cur", r).putString("tried", p.getString("tried", "") + "," + r)
                .putInt("tries", tries + 1).commit();
            return r;
        }
        return null;
    }

    public static String current(Context c) {
        return prefs(c).getString("cur", "");
    }

    /**
     * For example, "*180#,*544#" becomes ". Looked in *180#, *544#". It is empty when nothing was
     * tried.
     */
    public static String triedText(Context c) {
        String t = prefs(c).getString("tried", "");
        return t.isEmpty() ? "" : ". Looked in " + t.replace(",", ", ");
    }

    /**
     * Stores the root in use for the current sale against this offer. It does nothing if no sale
     * has been started.
     */
    public static void learn(Context c, String code) {
        String cur = current(c);
        if (code == null || cur.isEmpty()) return;
        prefs(c).edit().putString("root_" + code, cur).apply();
    }

    public static String learned(Context c, String code) {
        return code == null ? "" : prefs(c).getString("root_" + code, "");
    }

    /** Drops the remembered root and shortcut state for this offer. */
    public static void forget(Context c, String code) {
        if (code == null) return;
        prefs(c).edit().remove("root_" + code).remove("sc_" + code)
            .remove("scbad_" + code).apply();
    }

    /**
     * Accepts one to four comma-separated steps of one or two digits, such as "3,1". Saving a
     * shortcut clears any earlier refusal.
     */
    public static void learnShortcut(Context c, String code, String relative) {
        if (code == null || relative == null || !relative.matches("\\d{1,2}(,\\d{1,2}){0,3}")) return;
        prefs(c).edit().putString("sc_" + code, relative).remove("scbad_" + code).apply();
    }

    /**
     * Stamps the refusal time, which makes shortcut return null for the next 24 hours.
     */
    public static void refuseShortcut(Context c, String code) {
        if (code != null) prefs(c).edit().remove("sc_" + code)
            .putLong("scbad_" + code, System.currentTimeMillis()).apply();
    }

    /** Splits a template route into a dialled prefix of leading digit steps and the
     *  remaining menu steps. Not used for a day after a shortcut was refused. */
    public static String[] shortcut(Context c, Offer offer, String configuredRoot) {
        if (offer == null || configuredRoot == null || offer.code == null) return null;
        long bad = prefs(c).getLong("scbad_" + offer.code, 0L);
        // 24 hours is 86,400,000 ms. With no refusal stored, bad is 0 and the gap is always
        // larger.
        if (System.currentTimeMillis() - bad < 24L * 60L * 60L * 1000L) return null;
        String root = OfferMatcher.root(configuredRoot);
        // Strips the leading '*' and trailing '#', so "*180#" gives "180".
        String digits = root.substring(1, root.length() - 1);
        if (OfferMatcher.isTemplate(configuredRoot)) {
            String[] steps = OfferMatcher.steps(configuredRoot).split(",");
            StringBuilder base = new StringBuilder();
            int i = 0;
            while (i < steps.length && steps[i].matches("\\d{1,2}")) base.append('*').append(steps[i++]);
            // Returns null when the first step is not a digit step, or when every step is one,
            // which leaves no menu steps to enter.
            if (base.length() == 0 || i >= steps.length) return null;
            StringBuilder rest = new StringBuilder();
            while (i < steps.length) { if (rest.length() > 0) rest.append(','); rest.append(steps[i++]); }
            return new String[]{"*" + digits + base + "#", rest.toString()};
        }
        return null;
    }
}
