/*
 * Stores an optional daily trading window in the shared preferences file and checks the current
 * hour against it. When the window is disabled, which is the default, isOpen is always true. When
 * it is enabled, the window defaults to 6 to 21 and uses whole hours only.
 */
package com.weltaren;

import android.content.Context;

public class OperatingHours {
    private static final String PREFS = "bingwa_prefs";

    /**
     * The close hour is exclusive: with 6 to 21, 20:59 is open and 21:00 is closed. A wrapping
     * window of 22 to 5 is open at 23 and at 3, and closed at 12. Equal hours mean open all day.
     */
    public static boolean isOpen(Context ctx) {
        if (!isEnabled(ctx)) return true;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
        int open = getOpenHour(ctx);
        int close = getCloseHour(ctx);
        if (open == close) return true;
        if (open < close) return hour >= open && hour < close;
        // Window wraps past midnight.
        return hour >= open || hour < close;
    }

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("hours_enabled", false);
    }

    public static void setEnabled(Context ctx, boolean v) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("hours_enabled", v).apply();
    }

    public static int getOpenHour(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("open_hour", 6);
    }

    public static int getCloseHour(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("close_hour", 21);
    }

    /**
     * Both values are checked before anything is written, and they are stored in one edit so they
     * apply together.
     */
    public static void setHours(Context ctx, int open, int close) {
        if (open < 0 || open > 23 || close < 0 || close > 23)
            throw new IllegalArgumentException("Hours must be between 0 and 23");
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("open_hour", open).putInt("close_hour", close).apply();
    }

    /**
     * Hours are not zero-padded, giving "Open 6:00 - 21:00". For a wrapping window the end hour is
     * lower than the start.
     */
    public static String getStatus(Context ctx) {
        if (!isEnabled(ctx)) return "Always open";
        return "Open " + getOpenHour(ctx) + ":00 - " + getCloseHour(ctx) + ":00";
    }
}
