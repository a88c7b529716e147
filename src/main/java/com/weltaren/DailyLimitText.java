package com.weltaren;

/** Pure helpers for "You have already bought this today" detection. */
public final class DailyLimitText {

    private DailyLimitText() {}

    /** True if the message says the customer already bought this offer today. */
    public static boolean isLimitMessage(String msg) {
        if (msg == null) return false;
        // Lower-cased and whitespace collapsed, so phrases broken across lines or double spaces
        // still match.
        String s = msg.toLowerCase(java.util.Locale.US).replaceAll("\\s+", " ");
        // "already" alone is not enough; it must come with one of the companion words.
        return s.contains("once a day")
                || s.contains("once per day")
                || s.contains("one offer per day")
                || s.contains("daily limit")
                || s.contains("limit reached")
                || s.contains("exceeded the limit")
                || s.contains("only buy once")
                || s.contains("only purchase once")
                || (s.contains("already") && (
                s.contains("recommend") || s.contains("purchase")
                        || s.contains("bought") || s.contains("received")
                        || s.contains("subscribed") || s.contains("opted")
                        || s.contains("benefited") || s.contains("enjoyed")
                        || s.contains("has an active")
                        || s.contains("offer today")
                        || s.contains("bundle today")));
    }

    /** When a limited phone may next be used: 00:00:01 tomorrow. */
    public static long releaseTime(long now) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now);
        // Between midnight and 00:30 the new day has already begun -
        // retry in five minutes instead of waiting for tomorrow.
        if (c.get(java.util.Calendar.HOUR_OF_DAY) == 0
                && c.get(java.util.Calendar.MINUTE) < 30) {
            // e.g. at 00:10 the retry is at 00:15.
            return now + 5 * 60 * 1000L;
        }
        // Otherwise the time moves to 00:00:01 of the next local day, e.g. from 14:00 to 00:00:01
        // tomorrow.
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 1);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // Adding the day after setting the time lets Calendar roll over month and year ends.
        c.add(java.util.Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** Start of the local day containing "now". */
    public static long dayStart(long now) {
        // Uses the device's default time zone, the same as releaseTime.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
