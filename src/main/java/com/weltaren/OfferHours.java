package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** OfferHours – when each bundle is worth selling.
 *
 *  Times are minutes since midnight. end==start means "24 hours a day".
 *  If end<start the window crosses midnight (e.g. 19:00-01:30).
 */
public final class OfferHours {

    private static final String PREFS = "offer_hours"; // offerCode -> "1140-90"

    /**
     * Keyed by offer code, with values {startMin, endMin}. An offer missing from the cache is
     * treated as always open.
     */
    private static final Map<String, int[]> CACHE = new HashMap<String, int[]>();
    private static boolean loaded;

    private OfferHours() {}

    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void load(Context c) {
        if (c == null) return;
        CACHE.clear();
        Map<String, ?> all = p(c).getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            // Stored values that do not parse are left out, so that offer reads as always open
            // instead of blocking sales.
            int[] hm = parse(String.valueOf(e.getValue()));
            if (hm != null) CACHE.put(e.getKey(), hm);
        }
        loaded = true;
    }

    /** @return {startMin,endMin} or null meaning "always open". */
    public static synchronized int[] get(String offerCode) {
        return offerCode == null ? null : CACHE.get(offerCode);
    }

    public static synchronized void set(Context c, String offerCode, int[] hm) {
        if (c == null || offerCode == null) return;
        // Equal start and end means all day, so it is stored as no entry at all.
        if (hm == null || hm[0] == hm[1]) {
            CACHE.remove(offerCode);
            p(c).edit().remove(offerCode).apply();
        } else {
            // The cache keeps its own copy, so later changes to the caller's array do not alter
            // it.
            CACHE.put(offerCode, new int[]{hm[0], hm[1]});
            p(c).edit().putString(offerCode, hm[0] + "-" + hm[1]).apply();
        }
    }

    public static boolean openAt(int[] hm, int nowMin) {
        if (hm == null || hm[0] == hm[1]) return true;
        int s = hm[0], e = hm[1];
        // The end minute is exclusive. For 1140-90 (19:00–01:30), 23:00 (1380) and 01:00 (60) are
        // open, and 12:00 (720) is closed.
        return s < e ? (nowMin >= s && nowMin < e) : (nowMin >= s || nowMin < e);
    }

    public static boolean openNow(String offerCode) {
        return openAt(get(offerCode), nowMinute());
    }

    public static int nowMinute() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** True when two windows share any minute of the day. */
    public static boolean overlap(int[] a, int[] b) {
        // Checking every minute of the day handles windows that cross midnight. A null or all-day
        // window overlaps any other window.
        for (int m = 0; m < 24 * 60; m++)
            if (openAt(a, m) && openAt(b, m)) return true;
        return false;
    }

    public static String label(int[] hm) {
        if (hm == null || hm[0] == hm[1]) return "";
        return hhmm(hm[0]) + "–" + hhmm(hm[1]);
    }

    public static String label(String offerCode) { return label(get(offerCode)); }

    public static String hhmm(int m) {
        // The % 24 wraps 1440 round to "00:00".
        return String.format(Locale.US, "%02d:%02d", m / 60 % 24, m % 60);
    }

    /** Parse a fixed clock time the owner typed. Empty or malformed means
     *  "always available" – never a mess left around to block sales. */
    public static int[] parseClock(String s) {
        try {
            if (s == null) return null;
            String t = s.trim();
            // Only H:MM-H:MM or HH:MM-HH:MM is accepted, minutes 00 to 59. For example,
            // "19:00-1:30" gives {1140, 90}.
            if (!t.matches("\\d{1,2}:[0-5]\\d-\\d{1,2}:[0-5]\\d")) return null;
            String[] x = t.split("[-:]");
            int a = Integer.parseInt(x[0]) * 60 + Integer.parseInt(x[1]);
            int b = Integer.parseInt(x[2]) * 60 + Integer.parseInt(x[3]);
            // Equal times return null (always open), the same way set() treats them.
            if (a == b || a >= 1440 || b >= 1440) return null;
            return new int[]{a, b};
        } catch (Exception e) { return null; }
    }

    /**
     * Reads the stored "start-end" form written by set(). Anything out of 0–1439 is dropped.
     */
    private static int[] parse(String s) {
        try {
            String[] x = s.split("-");
            int a = Integer.parseInt(x[0].trim());
            int b = Integer.parseInt(x[1].trim());
            if (a < 0 || a >= 1440 || b < 0 || b >= 1440) return null;
            return new int[]{a, b};
        } catch (Exception e) { return null; }
    }
}
