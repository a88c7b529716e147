package com.weltaren;

import java.util.Calendar;
import java.util.Locale;

/** Rules for one-off and repeating order schedules. */
public final class SchedulePlan {

    public static final int UNTIL_STOPPED = -1;
    public static final long RETRY_MS = 15L * 60L * 1000L;
    // A one-off that is later than this is dropped instead of delivered.
    public static final long ONCE_GRACE_MS = 6L * 60L * 60L * 1000L;

    private SchedulePlan() {
    }

    /**
     * Anything other than DAILY, WEEKLY or MONTHLY counts as a one-off, including null, blank or
     * misspelled values. Case and surrounding spaces are ignored.
     */
    public static String norm(String cycle) {
        String c = cycle == null ? "" : cycle.trim().toUpperCase(Locale.US);
        if (c.equals("DAILY") || c.equals("WEEKLY") || c.equals("MONTHLY")) return c;
        return "ONCE";
    }

    public static boolean once(String cycle) {
        return norm(cycle).equals("ONCE");
    }

    public static long advance(String cycle, long from) {
        String c = norm(cycle);
        // A result of 0 means there is no next run. One-offs and a cursor of zero or below always
        // give 0.
        if (c.equals("ONCE") || from <= 0) return 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(from);
        // Calendar steps in the default time zone, so the local clock time is kept. A month step
        // from the 31st clamps to the month's last day, and later steps continue from that day.
        if (c.equals("DAILY")) cal.add(Calendar.DAY_OF_YEAR, 1);
        else if (c.equals("WEEKLY")) cal.add(Calendar.WEEK_OF_YEAR, 1);
        else cal.add(Calendar.MONTH, 1);
        return cal.getTimeInMillis();
    }

    /** Latest occurrence on the cursor's cadence that is not after now; the cursor itself if none is. */
    public static long latestDue(String cycle, long cursor, long now) {
        long due = cursor;
        // The 2000-step cap bounds the loop. For example, a daily cursor more than 2000 days old
        // stops short of now.
        for (int k = 0; k < 2000; k++) {
            long next = advance(cycle, due);
            if (next <= 0 || next > now) break;
            due = next;
        }
        return due;
    }

    /** Number of occurrences from the cursor onward that fall before now. */
    public static int missedBefore(String cycle, long cursor, long now) {
        int missed = 0;
        long at = cursor;
        // The cursor itself counts when it is before now. A daily cursor 3.5 days old gives 4: the
        // cursor, then +1, +2 and +3 days. A one-off stops after 1 because advance returns 0.
        while (at > 0 && at < now && missed < 2000) {
            missed++;
            at = advance(cycle, at);
        }
        return missed;
    }

    public static boolean tooLate(String cycle, long due, long now) {
        // Only one-offs ever expire, and only after more than 6 hours past due. Repeating plans
        // never count as too late.
        return once(cycle) && now - due > ONCE_GRACE_MS;
    }

    public static int runsFor(String cycle, int requestedRuns) {
        if (once(cycle)) return 1;
        // A count of zero or below means repeat until stopped.
        return requestedRuns <= 0 ? UNTIL_STOPPED : requestedRuns;
    }

    public static String describe(String cycle, int runsLeft, int runsTotal) {
        String c = norm(cycle);
        if (c.equals("ONCE")) return "Once";
        String base = c.equals("DAILY") ? "Every day" : c.equals("WEEKLY") ? "Every week" : "Every month";
        if (runsLeft < 0) return base + " · until you stop it";
        if (runsTotal > 0) return base + " · " + runsLeft + " of " + runsTotal + " left";
        return base + " · " + runsLeft + " left";
    }

    /** Run counts offered for the given cycle. */
    public static int[] choices(String cycle) {
        String c = norm(cycle);
        if (c.equals("WEEKLY")) return new int[]{4, 8, 12};
        if (c.equals("MONTHLY")) return new int[]{3, 6, 12};
        return new int[]{7, 14, 30};
    }

    public static String unit(String cycle, int amount) {
        String c = norm(cycle);
        String word = c.equals("WEEKLY") ? "week" : c.equals("MONTHLY") ? "month" : "day";
        return amount + " " + word + (amount == 1 ? "" : "s");
    }

    /** Counts a limited plan down after a run; unlimited plans stay as they are. */
    public static int afterRun(int runsLeft) {
        // 0 stays 0 and -1 (until stopped) stays -1, so neither can go negative further.
        return runsLeft > 0 ? runsLeft - 1 : runsLeft;
    }
}
