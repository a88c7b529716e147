/*
 * Keeps extra prices per bundle code, beyond its own amount. They are stored in SharedPreferences
 * under "p_" plus the code as a comma-separated string and mirrored in CACHE. load must run before
 * extras or sells can see stored prices, and set keeps the store and cache in step.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** OfferPrices stores extra price points at which one bundle may be sold. */
public final class OfferPrices {

    private static final String PREFS_NAME = "offer_prices";
    // In-memory mirror of the stored prices.
    private static final Map<String, int[]> CACHE =
        new ConcurrentHashMap<String, int[]>();

    private OfferPrices() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the cache from scratch. It skips keys without the "p_" prefix and non-string
     * values, and drops entries that parse to no prices.
     */
    public static void load(Context context) {
        if (context == null) return;
        CACHE.clear();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (!e.getKey().startsWith("p_") || !(e.getValue() instanceof String)) continue;
            // Passing 0 as the exclusion removes nothing extra, since parse already drops values
            // below 1.
            int[] p = parse((String) e.getValue(), 0);
            if (p.length > 0) CACHE.put(e.getKey().substring(2), p);
        }
    }

    /**
     * Never returns null; an unknown or null code gives an empty array.
     */
    public static int[] extras(String code) {
        if (code == null) return new int[0];
        int[] p = CACHE.get(code);
        return p == null ? new int[0] : p;
    }

    /**
     * For example, with amount 55 and extras {50, 60}, 60 is sold and 45 is not.
     */
    public static boolean sells(Offer offer, int amount) {
        if (offer == null) return false;
        if (offer.amount == amount) return true;
        int[] prices = extras(offer.code);
        for (int p : prices) if (p == amount) return true;
        return false;
    }

    /**
     * Joins the prices with a comma and space, for example "50, 60". It is empty when there are
     * none.
     */
    public static String label(String code) {
        StringBuilder out = new StringBuilder();
        for (int p : extras(code)) {
            if (out.length() > 0) out.append(", ");
            out.append(p);
        }
        return out.toString();
    }

    /**
     * A null or empty list deletes the entry. Otherwise the prices are written as "50,60" and
     * cached.
     */
    public static void set(Context context, String code, int[] prices) {
        if (context == null || code == null) return;
        if (prices == null || prices.length == 0) {
            prefs(context).edit().remove("p_" + code).apply();
            CACHE.remove(code);
            return;
        }
        StringBuilder out = new StringBuilder();
        for (int p : prices) {
            if (out.length() > 0) out.append(',');
            out.append(p);
        }
        prefs(context).edit().putString("p_" + code, out.toString()).apply();
        CACHE.put(code, prices);
    }

    /**
     * Splits on runs of non-digits and keeps each value from 1 to 99999 except the one equal to
     * exclude. Duplicates are dropped, keeping first-seen order, and digit runs too large for an
     * int are skipped. For example, "50, 60;50 x 200000" gives {50, 60}.
     */
    public static int[] parse(String text, int exclude) {
        LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
        for (String part : (text == null ? "" : text).split("[^0-9]+")) {
            if (part.isEmpty()) continue;
            try {
                int n = Integer.parseInt(part);
                if (n > 0 && n != exclude && n < 100000) set.add(n);
            } catch (Exception ignored) {}
        }
        int[] out = new int[set.size()];
        int i = 0;
        for (int n : set) out[i++] = n;
        return out;
    }
}
