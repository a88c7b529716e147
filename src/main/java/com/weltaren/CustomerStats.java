package com.weltaren;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Customer statistics, derived from two tables:
 *
 *   worker_transactions  one row per delivered bundle ("when did they buy")
 *   customers            one row per person
 *
 * Identity rule: the last 9 digits of the phone are the customer key.
 *
 * Only a REAL sale (phone present, not a test, not loyalty) counts as a
 * customer buying.
 *
 * This class is pure logic over a {@link Q} row source.
 */
public final class CustomerStats {

    public static final long MINUTE        = 60_000L;
    public static final long HOUR          = 3_600_000L;
    /**
     * HOUR is a long, so DAY and every multiple of it are computed in long; 30 * DAY is about 2.6
     * billion ms, past the int range.
     */
    public static final long DAY           = 24 * HOUR;
    /** A later buy within this of the first one is the same visit, not a return. */
    public static final long SAME_VISIT    = 30 * MINUTE;
    /** The short return window; also how long a loyal buyer may be away before slipping. */
    public static final long SLIPPING      = 7 * DAY;
    /** Past this it is gone quiet, not slipping. */
    public static final long QUIET         = 30 * DAY;
    /** Returning after at least this long away counts as won back. */
    public static final long WON_BACK_GAP  = 30 * DAY;

    // ── Period keys ──────────────────────────────────────────────────────────
    public static final String TODAY        = "TODAY";
    public static final String YESTERDAY    = "YESTERDAY";
    public static final String DAYS7        = "7D";
    public static final String DAYS30       = "30D";
    public static final String MONTH        = "MONTH";
    public static final String DAYS         = "DAYS";
    public static final String WEEKS        = "WEEKS";
    public static final String MONTHS       = "MONTHS";

    public static final String LOYAL         = "LOYAL";
    public static final String OCCASIONAL    = "OCCASIONAL";
    public static final String ONCE          = "ONCE";
    public static final String SLIPPING_AWAY = "SLIPPING";
    public static final String GONE_QUIET    = "QUIET";

    private CustomerStats() {}

    /** A REAL sale: identifiable phone, not a test, not loyalty. */
    static final String REAL = "status='DELIVERED' AND COALESCE(phone,'')<>''"
            + " AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
            + " AND COALESCE(source,'')<>'LOYALTY'";

    /** The last-9-digit customer key, for SQL. */
    static final String P9 = "substr(phone,-9)";

    /** Any delivered row of alias w for the given customer key; tests and loyalty included. */
    private static String anyOf(String p9) {
        // The outer query must alias worker_transactions as w. p9 is pasted in as an SQL
        // expression. Test and loyalty rows count here, so any earlier delivered row marks a
        // customer as not new.
        return "substr(w.phone,-9)=" + p9 + " AND w.status='DELIVERED'";
    }

    /** A real sale of alias w for the given customer key. */
    private static String realOf(String p9) {
        return anyOf(p9)
                + " AND COALESCE(w.mpesa_code,'') NOT LIKE 'TEST%'"
                + " AND COALESCE(w.source,'')<>'LOYALTY'";
    }

    private static String num(long v)        { return Long.toString(v); }

    // ═════════════════════════════════════════════════════════════════════
    // Periods — moment-stamped so every function below is pure and testable.
    // ═════════════════════════════════════════════════════════════════════

    /** A resolved period: the window, the window it is compared against, and how to say so. */
    public static final class Period {
        public String key;
        /** Window being shown, [from, to). */
        public long from, to;
        /** The window it is measured against. */
        public long prevFrom, prevTo;
        /** Same window last week, for the weekday comparison; -1 when N/A. */
        public long weekFrom = -1, weekTo = -1;
        public String label;        // "Today", "7 days", "This month"
        public String title;        // lowercase: "today", "in the last 7 days"
        public String cmpLabel;     // comparison name: "yesterday by this time"
        public String weekLabel;    // weekday name for the same-day comparison
    }

    /** Resolves any period key to concrete bounds for one instant. "D" + millis picks a single day. */
    public static Period period(String key, long now, TimeZone tz) {
        Period p = new Period();
        if (key == null) key = TODAY;
        p.key = key;
        long todayStart = dayStart(now, tz);
        SimpleDateFormat wd = fmt("EEEE", tz);
        SimpleDateFormat day = fmt("EEE d MMM", tz);

        // Any key that starts with "D" and is longer than one character lands here, DAYS included.
        // When the rest is not a number, parseLong falls back to today's start, so the result is
        // today's single day compared by this time.
        if (key.startsWith("D") && key.length() > 1) {
            p.from = dayStart(parseLong(key.substring(1), todayStart), tz);
            p.to = addDays(p.from, 1, tz);
            p.prevFrom = addDays(p.from, -1, tz);
            p.prevTo = p.from;
            p.weekFrom = addDays(p.from, -7, tz);
            p.weekTo = addDays(p.to, -7, tz);
            p.label = p.from == todayStart ? "Today"
                    : p.from == addDays(todayStart, -1, tz) ? "Yesterday"
                    : day.format(p.from);
            p.title = p.from == todayStart ? "today"
                    : p.from == addDays(todayStart, -1, tz) ? "yesterday"
                    : "on " + day.format(p.from);
            p.cmpLabel = "the day before";
            p.weekLabel = "the " + wd.format(p.weekFrom) + " before";
            // Today picked by millis gets the same by-this-time comparisons as TODAY.
            if (p.from == todayStart) {
                // "Today by this time" compares like-for-like with yesterday
                p.to = now + 1;
                p.prevTo = p.prevFrom + (now - todayStart);
                p.cmpLabel = "yesterday by this time";
                p.weekTo = p.weekFrom + (now - todayStart);
                p.weekLabel = "last " + wd.format(p.weekFrom);
            }
            return p;
        }

        switch (key) {
            // Unknown keys fall through to TODAY, and p.key is rewritten to TODAY.
            default:
            case TODAY:
                p.key = TODAY;
                p.from = todayStart;
                // Windows are half-open [from, to), so now + 1 keeps a row stamped exactly now.
                p.to = now + 1;                      // open today: "by now"
                p.prevFrom = addDays(todayStart, -1, tz);
                // Elapsed millis since midnight are carried over. At 14:30 the comparison is
                // yesterday 00:00 to 14:30. On a clock-change day the cutoff differs from the same
                // wall-clock time by the shift.
                p.prevTo = p.prevFrom + (now - todayStart);  // like-for-like
                p.weekFrom = addDays(todayStart, -7, tz);
                p.weekTo = p.weekFrom + (now - todayStart);
                p.label = "Today";
                p.title = "today";
                p.cmpLabel = "yesterday by this time";
                p.weekLabel = "last " + wd.format(p.weekFrom);
                break;
            case YESTERDAY:
                p.from = addDays(todayStart, -1, tz);
                p.to = todayStart;
                p.prevFrom = addDays(todayStart, -2, tz);
                p.prevTo = p.from;
                p.weekFrom = addDays(p.from, -7, tz);
                p.weekTo = addDays(p.to, -7, tz);
                p.label = "Yesterday";
                p.title = "yesterday";
                p.cmpLabel = "the day before";
                p.weekLabel = "the " + wd.format(p.weekFrom) + " before";
                break;
            case DAYS7:
                p.from = addDays(todayStart, -6, tz);
                p.to = now + 1;
                p.prevFrom = addDays(p.from, -7, tz);
                // The window is six whole days plus today so far. The comparison is moved back 7
                // days with the same length, so it ends at this time of day a week ago.
                p.prevTo = p.prevFrom + (p.to - p.from);
                p.label = "7 days";
                p.title = "in the last 7 days";
                p.cmpLabel = "the 7 days before";
                break;
            case DAYS30:
                p.from = addDays(todayStart, -29, tz);
                p.to = now + 1;
                p.prevFrom = addDays(p.from, -30, tz);
                p.prevTo = p.prevFrom + (p.to - p.from);
                p.label = "30 days";
                p.title = "in the last 30 days";
                p.cmpLabel = "the 30 days before";
                break;
            case MONTH: {
                Calendar c = cal(todayStart, tz);
                c.set(Calendar.DAY_OF_MONTH, 1);
                p.from = c.getTimeInMillis();
                p.to = now + 1;
                // The comparison starts on the 1st of last month and runs as long as the current
                // window, in millis. It is capped at this month's start. At noon on 31 March the
                // span is 30.5 days; counted from 1 February that passes 1 March, so the
                // comparison is all of February.
                c.add(Calendar.MONTH, -1);
                p.prevFrom = c.getTimeInMillis();
                // From.. same days last month (not the whole of last month)
                p.prevTo = Math.min(p.prevFrom + (p.to - p.from), p.from);
                p.label = "This month";
                p.title = "this month";
                p.cmpLabel = "the same days last month";
                break;
            }
        }
        return p;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Summary — customers, returns, new faces for a window.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Summary {
        public int customers;          // identified, paying people who bought
        public int orders;
        public int kes;
        /** Identified now, nothing before the window. */
        public int fresh;
        /** Identified now, bought before. */
        public int back;
        /** Of those back, the ones away for 30+ days. */
        public int wonBack;
        public int kesBack;
        /** Customers left out of the new/returning split. */
        public int unk;
        /** Identified customers in the compared window / the same window last week. */
        public int prevCustomers = -1;
        public int weekCustomers = -1;
        public final java.util.List<Person> people = new java.util.ArrayList<>();

        public int returnPct() {
            // unk is left out of the denominator. With 3 back of 8 known, 37.5 rounds to 38 and
            // newPct is 62; when known > 0 the two always add to 100.
            int known = customers - unk;
            return known <= 0 ? 0 : Math.round(back * 100f / known);
        }
        public int newPct() {
            int known = customers - unk;
            return known <= 0 ? 0 : 100 - returnPct();
        }
        public int backKesPct() {
            return kes <= 0 ? 0 : Math.round(kesBack * 100f / kes);
        }
    }

    public static final class Person {
        public String p9;
        public int orders;
        public int kes;
        public long firstIn;
        public String offer;        // what they bought in the window
        /** Last bundle before the window, 0 = first time ever. */
        public long prev;

        public boolean isNew() { return prev <= 0; }
        /**
         * Example: previous buy on day 0 and first in the window on day 31 means won back,
         * awayDays 31. At 29.9 days away it is not won back, and awayDays truncates to 29.
         */
        public boolean wonBack() { return prev > 0 && firstIn - prev >= WON_BACK_GAP; }
        public int awayDays() { return prev > 0 ? (int) ((firstIn - prev) / DAY) : 0; }
    }

    /** Summary for a period, with the customer counts of its comparison windows. */
    public static Summary summary(Q src, Period p) {
        Summary s = summary(src, p.from, p.to);
        s.prevCustomers = countCustomers(src, p.prevFrom, p.prevTo);
        // weekFrom is -1 for 7D, 30D and MONTH, so weekCustomers stays -1 there.
        if (p.weekFrom >= 0) s.weekCustomers = countCustomers(src, p.weekFrom, p.weekTo);
        return s;
    }

    public static Summary summary(Q src, long from, long to) {
        Summary s = new Summary();
        // One row per person in the window, with their last buy before it.
        // Real sales only: a test row proves nothing.
        List<Object[]> rows = src.rows(
                "SELECT t.p9, t.n, t.kes, t.first_in, t.offer,"
                        + " (SELECT MAX(w.created_at) FROM worker_transactions w"
                        + " WHERE " + anyOf("t.p9") + " AND w.created_at<" + num(from) + ")"
                        + " FROM (SELECT " + P9 + " AS p9, COUNT(*) AS n,"
                        + " COALESCE(SUM(amount),0) AS kes, MIN(created_at) AS first_in,"
                        + " offer_name AS offer FROM worker_transactions WHERE " + REAL
                        + " AND created_at>=" + num(from) + " AND created_at<" + num(to)
                        + " GROUP BY p9) t");
        for (Object[] r : rows) {
            Person p = new Person();
            p.p9 = str(r[0]);
            p.orders = (int) lng(r[1]);
            p.kes = (int) lng(r[2]);
            p.firstIn = lng(r[3]);
            p.offer = str(r[4]);
            // A NULL MAX (no earlier row) reads as 0, which makes the person new. Earlier rows are
            // taken with anyOf, so an earlier test or loyalty row makes the person back rather
            // than fresh.
            p.prev = lng(r[5]);
            s.people.add(p);
            s.customers++;
            s.orders += p.orders;
            s.kes += p.kes;
            if (p.isNew()) {
                s.fresh++;
            } else {
                s.back++;
                s.kesBack += p.kes;
                if (p.wonBack()) s.wonBack++;
            }
        }
        return s;
    }

    /** Identified customers buying in a window — the comparison number. */
    public static int countCustomers(Q src, long from, long to) {
        // An empty or inverted window gives 0 without a query.
        if (to <= from) return 0;
        return (int) one(src, "SELECT COUNT(DISTINCT " + P9 + ") FROM worker_transactions"
                + " WHERE " + REAL + " AND created_at>=" + num(from) + " AND created_at<" + num(to));
    }

    // ═════════════════════════════════════════════════════════════════════
    // Buckets — the trend strip: customers per day/week/month.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Bucket {
        public long from, to;
        public String label;            // axis label: "Wed 9"
        public String shortLabel;       // short label: "9"
        public boolean current;         // the bucket in progress
        public int customers;           // identified real buyers
        public int fresh;               // ...of whom had never bought before
        public int kes;                 // revenue of real sales
        public int unk;                 // customers counted as neither new nor back

        /**
         * fill never sets unk, so after fill this is customers - fresh.
         */
        public int back() { return customers - fresh - unk; }
        public int returnPct() {
            return customers == 0 ? 0 : Math.round(back() * 100f / customers);
        }
    }

    /** Bucket windows with their numbers filled in. */
    public static List<Bucket> buckets(Q src, String rangeKey, long now, TimeZone tz) {
        List<Bucket> b = bucketFrames(rangeKey, now, tz);
        fill(src, b);
        return b;
    }

    /** The windows on their own, with labels but no numbers — so the cheap half
     * can paint instantly while the query runs. */
    public static List<Bucket> bucketFrames(String rangeKey, long now, TimeZone tz) {
        List<Bucket> b = new java.util.ArrayList<>();
        long todayStart = dayStart(now, tz);
        SimpleDateFormat axis, fingerDate, fingerMonth, month;
        SimpleDateFormat dayOfMonth = fmt("d", tz);

        // Any other key, null included, gives the 14-day default below.
        if (WEEKS.equals(rangeKey)) {
            // 12 weeks, oldest first. Last bar = the week in progress.
            long thisWeek = weekStart(todayStart, tz);
            axis = fmt("d MMM", tz);
            fingerMonth = fmt("MMM", tz);
            for (int i = 11; i >= 0; i--) {
                Bucket w = new Bucket();
                w.from = addDays(thisWeek, -7 * i, tz);
                w.to = addDays(w.from, 7, tz);
                long lastDay = addDays(w.to, -1, tz);
                // Within one month: '20–26 Apr'; across months: '26 Apr – 2 May'.
                w.shortLabel = axis.format(w.from);
                boolean sameMonth = fingerMonth.format(w.from)
                        .equals(fmt("MMM", tz).format(lastDay));
                w.label = sameMonth
                        ? dayOfMonth.format(w.from) + "–"
                                + axis.format(lastDay)
                        : axis.format(w.from) + " – " + axis.format(lastDay);
                w.current = (i == 0);
                if (w.current) w.label = "This week";
                b.add(w);
            }
            return b;
        }

        if (MONTHS.equals(rangeKey)) {
            // 12 months, oldest first, last = this month
            Calendar c = cal(todayStart, tz);
            // The 1st is set first for the same reason: month arithmetic from day 1 never clamps.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -11);
            SimpleDateFormat m = fmt("MMM", tz);
            month = fmt("MMMM", tz);
            fingerDate = fmt("MMM yyyy", tz);
            int thisYear = cal(todayStart, tz).get(Calendar.YEAR);
            for (int i = 0; i < 12; i++) {
                Bucket mo = new Bucket();
                mo.from = c.getTimeInMillis();
                c.add(Calendar.MONTH, 1);
                mo.to = c.getTimeInMillis();
                mo.shortLabel = m.format(mo.from);
                // Only name the year when it is not the current one.
                boolean thisYearBar = cal(mo.from, tz).get(Calendar.YEAR) == thisYear;
                mo.label = thisYearBar ? month.format(mo.from)
                        : fingerDate.format(mo.from);
                mo.current = (i == 11);
                if (mo.current) mo.label = "This month";
                b.add(mo);
            }
            return b;
        }

        // Default: 14 days, oldest first, last = today.
        axis = fmt("EEE d", tz);
        for (int i = 13; i >= 0; i--) {
            Bucket d = new Bucket();
            d.from = addDays(todayStart, -i, tz);
            d.to = addDays(d.from, 1, tz);
            d.shortLabel = dayOfMonth.format(d.from);
            d.label = i == 0 ? "Today" : i == 1 ? "Yesterday" : axis.format(d.from);
            d.current = (i == 0);
            b.add(d);
        }
        return b;
    }

    /** Fills customers / fresh / kes per bucket from the local table. */
    static void fill(Q src, List<Bucket> b) {
        if (b.isEmpty()) return;
        long from = b.get(0).from, to = b.get(b.size() - 1).to;
        String win = REAL + " AND created_at>=" + num(from) + " AND created_at<" + num(to);
        String bucketOf = bucketCase(b, "created_at");
        // Per customer and bucket, joined to each customer's first bucket.
        String idx = "SELECT substr(phone,-9) AS p9, " + bucketOf + " AS b, COALESCE(SUM(amount),0) AS kes"
                + " FROM worker_transactions WHERE " + win + " GROUP BY p9, b";
        String first = "SELECT p9, " + bucketCase(b, "m") + " AS first_b FROM"
                + " (SELECT substr(phone,-9) AS p9, MIN(created_at) AS m"
                + " FROM worker_transactions WHERE " + win + " GROUP BY p9)";
        // A customer is fresh only in their first bucket of the range, and only when no delivered
        // row of theirs (tests and loyalty included) exists before the range; in their later
        // buckets they count as back. COUNT(*) counts customers, because idx already holds one row
        // per customer and bucket.
        String sql = "SELECT x.b, COUNT(*),"
                + " SUM(CASE WHEN x.b=f.first_b AND NOT EXISTS (SELECT 1 FROM worker_transactions w"
                + " WHERE " + anyOf("x.p9") + " AND w.created_at<" + num(from) + ") THEN 1 ELSE 0 END),"
                + " SUM(x.kes)"
                + " FROM (" + idx + ") x JOIN (" + first + ") f ON f.p9=x.p9 GROUP BY x.b";
        for (Object[] r : src.rows(sql)) {
            int i = (int) lng(r[0]);
            // Indexes outside the list are skipped. Buckets with no sales keep their zeros.
            if (i < 0 || i >= b.size()) continue;
            Bucket bk = b.get(i);
            bk.customers = (int) lng(r[1]);
            bk.fresh = (int) lng(r[2]);
            bk.kes = (int) lng(r[3]);
        }
    }

    /** SQL CASE routing a timestamp to its bucket index. */
    private static String bucketCase(List<Bucket> b, String column) {
        // Relies on the buckets being contiguous and oldest first. Each WHEN catches what is
        // earlier than that bucket's end, and the last bucket takes the rest. For three buckets:
        // CASE WHEN c<t0 THEN 0 WHEN c<t1 THEN 1 ELSE 2 END. Times before the first bucket also
        // map to 0, so callers must limit rows to the range first.
        StringBuilder cs = new StringBuilder("CASE");
        for (int i = 0; i < b.size() - 1; i++) {
            cs.append(" WHEN ").append(column).append("<").append(b.get(i).to)
                    .append(" THEN ").append(i);
        }
        return cs.append(" ELSE ").append(b.size() - 1).append(" END").toString();
    }

    // ═════════════════════════════════════════════════════════════════════
    // Cohorts — of each week's NEW customers, how many came back, and when.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Cohort {
        public long from, to;
        public String label;           // 'This week', '9–15 Mar'
        public int fresh;              // identified, never bought before that week
        public int back7;              // ...bought again within 7 days
        public int back30;             // ...bought again within 30 days
        /** Window closed — a zero here is a real "none came back", not data in flight. */
        public boolean done7;
        public boolean done30;

        public int pct7() { return fresh == 0 ? 0 : Math.round(back7 * 100f / fresh); }
        public int pct30() { return fresh == 0 ? 0 : Math.round(back30 * 100f / fresh); }
    }

    /** One cohort per week, newest first. */
    public static List<Cohort> cohorts(Q src, int weeks, long now, TimeZone tz) {
        List<Cohort> cs = cohortFrames(weeks, now, tz);

        // Fresh means the first real buy in the week with no delivered row of any kind before the
        // week. A return is a real sale more than 30 minutes and at most 7 (or 30) days after that
        // first buy, even when it falls after the week. First in Monday 09:00: a buy at 09:20 is
        // the same visit, a buy at 09:31 counts. back30 always includes back7.
        for (Cohort c : cs) {
            // New that week = no sale before it. Back = a later real sale
            // within the next 7/30 days. One row, not a query per customer.
            List<Object[]> rs = src.rows(
                    "SELECT COUNT(*),"
                            + " SUM(CASE WHEN EXISTS (SELECT 1 FROM worker_transactions w WHERE " + realOf("t.p9")
                            + " AND w.created_at>t.first_in+" + num(SAME_VISIT) + " AND w.created_at<=t.first_in+" + num(SLIPPING) + ") THEN 1 ELSE 0 END),"
                            + " SUM(CASE WHEN EXISTS (SELECT 1 FROM worker_transactions w WHERE " + realOf("t.p9")
                            + " AND w.created_at>t.first_in+" + num(SAME_VISIT) + " AND w.created_at<=t.first_in+" + num(QUIET) + ") THEN 1 ELSE 0 END)"
                            + " FROM (SELECT " + P9 + " AS p9, MIN(created_at) AS first_in"
                            + " FROM worker_transactions WHERE " + REAL
                            + " AND created_at>=" + num(c.from) + " AND created_at<" + num(c.to)
                            + " GROUP BY p9) t"
                            + " WHERE NOT EXISTS (SELECT 1 FROM worker_transactions w"
                            + " WHERE " + anyOf("t.p9") + " AND w.created_at<" + num(c.from) + ")");
            // SUM over no rows comes back NULL, which lng reads as 0.
            if (!rs.isEmpty()) {
                c.fresh = (int) lng(rs.get(0)[0]);
                c.back7 = (int) lng(rs.get(0)[1]);
                c.back30 = (int) lng(rs.get(0)[2]);
            }
        }
        return cs;
    }

    /** The cohort weeks on their own — labels and window flags, no query — so
     * the cheap half paints instantly while {@link #cohorts} runs. */
    public static List<Cohort> cohortFrames(int weeks, long now, TimeZone tz) {
        List<Cohort> cs = new java.util.ArrayList<>();
        long thisWeek = weekStart(dayStart(now, tz), tz);
        SimpleDateFormat fmt = fmt("d MMM", tz);
        SimpleDateFormat shortFmt = fmt("d", tz);
        SimpleDateFormat shortMonth = fmt("MMM", tz);
        // Newest first, the reverse of the bucket frames. weeks of zero or less gives an empty
        // list.
        for (int i = 0; i < weeks; i++) {
            Cohort c = new Cohort();
            c.from = addDays(thisWeek, -7 * i, tz);
            c.to = addDays(c.from, 7, tz);
            long lastDay = addDays(c.to, -1, tz);
            // Within one month: '9–15 Mar'; across months: '26 Apr – 2 May'.
            boolean same = shortMonth.format(c.from)
                    .equals(shortMonth.format(lastDay));
            c.label = i == 0 ? "This week"
                    : same ? shortFmt.format(c.from) + "–" + fmt.format(lastDay)
                    : fmt.format(c.from) + " – " + fmt.format(lastDay);
            // A window is done once its full span after the week has passed.
            c.done7 = now >= (c.to + SLIPPING);
            // The week's last possible first buy is just before to, so its 7-day window closes at
            // to + 7 days. For a week ending Monday 00:00, done7 turns true the following Monday
            // 00:00, and done30 thirty days after to.
            c.done30 = now >= (c.to + QUIET);
            cs.add(c);
        }
        return cs;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Types — how many of each, live, right now.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Types {
        public int all, once, occasional, loyal, slipping, quiet;

        public int pct(int n) { return all == 0 ? 0 : Math.round(n * 100f / all); }
    }

    public static Types types(Q src, long now) {
        Types t = new Types();
        // The groups overlap: slipping and quiet customers are also counted in once, occasional or
        // loyal, so pct() over all six does not add to 100. With whole order counts, once +
        // occasional + loyal = all.
        List<Object[]> rs = src.rows(
                "SELECT COUNT(*),"
                        + " SUM(CASE WHEN total_orders<=1 THEN 1 ELSE 0 END),"
                        + " SUM(CASE WHEN total_orders BETWEEN 2 AND 3 THEN 1 ELSE 0 END),"
                        + " SUM(CASE WHEN total_orders>=4 THEN 1 ELSE 0 END),"
                        + " SUM(CASE WHEN " + slippingWhere(now) + " THEN 1 ELSE 0 END),"
                        + " SUM(CASE WHEN " + quietWhere(now) + " THEN 1 ELSE 0 END)"
                        + " FROM customers WHERE total_orders>0");
        if (!rs.isEmpty()) {
            Object[] r = rs.get(0);
            t.all = (int) lng(r[0]);
            t.once = (int) lng(r[1]);
            t.occasional = (int) lng(r[2]);
            t.loyal = (int) lng(r[3]);
            t.slipping = (int) lng(r[4]);
            t.quiet = (int) lng(r[5]);
        }
        return t;
    }

    /**
     * Last buy in [now - 30 days, now - 7 days): exactly 7 days old is not yet slipping, exactly
     * 30 days old still is. Quiet, by contrast, has no order-count condition.
     */
    private static String slippingWhere(long now) {
        // Loyal buyers (4+) whose last buy is between 7 and 30 days old.
        return "total_orders>=4 AND last_purchase_at<" + num(now - SLIPPING)
                + " AND last_purchase_at>=" + num(now - QUIET);
    }

    private static String quietWhere(long now) {
        return "last_purchase_at<" + num(now - QUIET);
    }

    /** Rows of one type for the drill-down sheet: [phone, orders, spent, lastAt]. */
    public static List<Object[]> ofType(Q src, String type, long now, int limit) {
        String where;
        switch (type == null ? "" : type) {
            case LOYAL:         where = "total_orders>=4"; break;
            case OCCASIONAL:    where = "total_orders BETWEEN 2 AND 3"; break;
            case ONCE:          where = "total_orders<=1"; break;
            case SLIPPING_AWAY: where = slippingWhere(now); break;
            case GONE_QUIET:    where = quietWhere(now); break;
            // An unknown or null type returns an empty list without querying.
            default:            return new java.util.ArrayList<>();
        }
        // The limit is raised to at least 1. Rows come most recent last buy first.
        return src.rows("SELECT substr(phone,-9), total_orders, total_spent, last_purchase_at"
                + " FROM customers WHERE total_orders>0 AND " + where
                + " ORDER BY last_purchase_at DESC LIMIT " + Math.max(1, limit));
    }

    // ═════════════════════════════════════════════════════════════════════
    // VIPs — the top 10% by value over the last 30 days.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Vip {
        public int customers;   // identified buyers in the window
        public int count;       // top-10% cut
        public int threshold;   // KES spent to be in the cut
        public int sharePct;    // their share of the revenue
        public final Set<String> p9s = new HashSet<>();
        public final List<Object[]> top = new java.util.ArrayList<>(); // [p9, kes]
    }

    public static Vip vip(Q src, long now, TimeZone tz) {
        Vip v = new Vip();
        // 30 days back, today included.
        long from = addDays(dayStart(now, tz), -29, tz);
        // Every customer's take for the month, biggest first
        List<Object[]> rows = src.rows(
                "SELECT " + P9 + " AS p9, COALESCE(SUM(amount),0) AS kes"
                        + " FROM worker_transactions WHERE " + REAL + " AND created_at>=" + num(from)
                        + " GROUP BY p9 ORDER BY kes DESC");
        // With under 5 customers, count, threshold and sharePct stay 0 and p9s stays empty.
        v.customers = rows.size();
        // The top 10% is only meaningful with at least 5 customers.
        if (v.customers < 5) return v;
        long total = 0;
        for (Object[] r : rows) total += lng(r[1]);
        // Math.round rounds half up. Customers 5 to 14 give a cut of 1, 15 gives 2 and 25 gives 3.
        int cut = Math.max(1, Math.round(v.customers * 0.10f));
        long vipKes = 0;
        for (int i = 0; i < cut; i++) {
            Object[] r = rows.get(i);
            long kes = lng(r[1]);
            // Stops at the first zero or negative total, so count can end below cut.
            if (kes <= 0) break;
            v.p9s.add(str(r[0]));
            v.top.add(r);
            vipKes += kes;
            // Rows come biggest first, so the last one kept sets the threshold, which is the
            // smallest spend inside the cut. A customer tied with it just past the cut is left
            // out.
            v.threshold = (int) lng(r[1]);
        }
        v.count = v.p9s.size();
        v.sharePct = total <= 0 ? 0 : Math.round(vipKes * 100f / total);
        return v;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Timing — when people buy. Pure read off the transaction times.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Hours {
        /** 24 slots, 00..23 in the shop's timezone. */
        public final int[] byHour = new int[24];
        /** 7 slots, index 0 = Monday. */
        public final int[] byWeekday = new int[7];
        public int total;

        public int busiestHour() { return maxAt(byHour, 0, 24); }
        public int busiestWeekday() { return maxAt(byWeekday, 0, 7); }
        public int quietestHour() {
            // Over hours people are actually awake; the small hours are empty
            // for everyone and naming them is true but useless.
            int best = 6;
            // Only hours 06 to 21 are considered. The strict < keeps the earliest hour on a tie.
            for (int i = 6; i < 22; i++) if (byHour[i] < byHour[best]) best = i;
            return best;
        }
    }

    public static Hours hours(Q src, long now, TimeZone tz) {
        Hours h = new Hours();
        // Last 4 weeks.
        long from = addDays(dayStart(now, tz), -27, tz);
        // One offset, the one in force at now, shifts every row. Rows from before a clock change
        // are read with the current offset.
        long shift = tz.getOffset(now);
        List<Object[]> rows = src.rows(
                "SELECT ((created_at+" + num(shift) + ")/" + num(HOUR) + ")%24 AS h,"
                        // Day 0 of the epoch was a Thursday, slot 3 when Monday is 0.
                        + " (((created_at+" + num(shift) + ")/" + num(DAY) + ")+3)%7 AS d,"
                        + " COUNT(*) FROM worker_transactions WHERE " + REAL
                        + " AND created_at>=" + num(from) + " GROUP BY h, d");
        for (Object[] r : rows) {
            int hour = (int) lng(r[0]), weekday = (int) lng(r[1]), n = (int) lng(r[2]);
            if (hour >= 0 && hour < 24) {
                h.byHour[hour] += n;
                h.total += n;
            }
            if (weekday >= 0 && weekday < 7) h.byWeekday[weekday] += n;
        }
        return h;
    }

    private static int maxAt(int[] a, int from, int to) {
        int best = from;
        // The strict > keeps the earliest index on a tie. With all counts equal, from is returned.
        for (int i = from; i < to; i++) if (a[i] > a[best]) best = i;
        return best;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Customer profile — open any number and see who this actually is.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Profile {
        public String p9;
        public int buys;
        public int spent;
        public long first, last;
        /** LOYALTY bundles given free — not buys. */
        public int freeBundles;
        /** Average days between buying days. */
        public double everyDays;
        public int daysSince;
        public int usualHour = -1;
        public int daysBought;            // distinct buying days
        public int breaks;                // gaps of 30+ days
        public int longestAwayDays;
        /** [offerName, bought] most-bought first. */
        public final List<Object[]> favourites = new java.util.ArrayList<>();
        /** Last 6 months: [label, kes]. */
        public final List<Object[]> months = new java.util.ArrayList<>();
        /** Recent buys: [atMs, offer, amount, mpesaCode, source]. */
        public final List<Object[]> recent = new java.util.ArrayList<>();
    }

    public static Profile profile(Q src, String phone, long now, TimeZone tz) {
        String tail = key(phone);
        if (tail.length() != 9) return null;       // not a phone number

        List<Object[]> rows = src.rows(
                "SELECT created_at, amount, offer_name, mpesa_code, source"
                        + " FROM worker_transactions WHERE " + P9 + "='" + tail
                        + "' AND status='DELIVERED' AND COALESCE(mpesa_code,'') NOT LIKE 'TEST%'"
                        + " ORDER BY created_at");

        Profile p = new Profile();
        p.p9 = tail;
        Map<String, Integer> offers = new HashMap<>();
        Set<Long> days = new HashSet<>();
        int[] hours = new int[24];
        long shift = tz.getOffset(now);
        long today = dayStart(now, tz);

        // Last 6 months, oldest first, current month last.
        Calendar c = cal(today, tz);
        // The 1st is set before moving months, so adding months never clamps a 29th to 31st.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -5);
        // Seven starts for six months. The seventh closes the current month, so month i is
        // [start[i], start[i+1]). Buys before the first month match no slot.
        long[] monthStart = new long[7];
        String[] monthLabel = new String[6];
        SimpleDateFormat mf = fmt("MMM", tz);
        for (int i = 0; i < 6; i++) {
            monthStart[i] = c.getTimeInMillis();
            monthLabel[i] = mf.format(monthStart[i]);
            c.add(Calendar.MONTH, 1);
        }
        monthStart[6] = c.getTimeInMillis();
        int[] monthKes = new int[6];

        long prevAt = 0;
        for (Object[] r : rows) {
            long at = lng(r[0]);
            int kes = (int) lng(r[1]);
            // Free bundles are skipped before prevAt moves, so they never split or close a gap and
            // add nothing to days, hours or months. The timeline below walks every row, so they do
            // appear there.
            if ("LOYALTY".equals(str(r[4]))) { p.freeBundles++; continue; }
            p.buys++;
            p.spent += kes;
            if (p.first == 0) p.first = at;
            p.last = at;
            days.add(dayStart(at, tz));
            int h = (int) ((at + shift) / HOUR % 24);
            // Java's % keeps the sign, so a negative local time would give a negative hour; adding
            // 24 brings it into 0..23.
            hours[(h + 24) % 24]++;
            String offer = str(r[2]).trim();
            if (!offer.isEmpty()) offers.put(offer, offers.containsKey(offer) ? offers.get(offer) + 1 : 1);
            if (prevAt > 0) {
                long gap = at - prevAt;
                // Gaps are measured between consecutive paid buys. A 45-day gap adds one break and
                // 45 away days.
                if (gap >= WON_BACK_GAP) {
                    p.breaks++;
                    p.longestAwayDays = Math.max(p.longestAwayDays, (int) (gap / DAY));
                }
            }
            prevAt = at;
            for (int i = 0; i < 6; i++) {
                if (at >= monthStart[i] && at < monthStart[i + 1]) { monthKes[i] += kes; break; }
            }
        }
        // Null only when the number has no rows at all. Loyalty-only history still gives a
        // profile, with buys 0, first 0 and no cadence.
        if (p.buys == 0 && p.freeBundles == 0) return null;

        p.daysBought = days.size();
        // Both ends count: a first buy today gives 1, yesterday gives 2.
        if (p.first > 0) p.daysSince = daysBetween(dayStart(p.first, tz), today, tz) + 1;
        // Example: first buy on a Monday, last on the next Monday, three buying days: 7 / 2 = 3.5,
        // which everyText shows as "every ~4 days".
        if (p.daysBought >= 2) {
            // Cadence is judged across BUYING DAYS, so five buys in one morning
            // still count as one day.
            p.everyDays = (double) daysBetween(dayStart(p.first, tz),
                    dayStart(p.last, tz), tz) / (p.daysBought - 1);
        }
        if (p.buys >= 3) p.usualHour = maxAt(hours, 0, 24);

        List<Map.Entry<String, Integer>> fav = new java.util.ArrayList<>(offers.entrySet());
        Collections.sort(fav, (a, b) -> b.getValue().equals(a.getValue())
                ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        // Top three by count, ties broken by name A to Z.
        for (int i = 0; i < fav.size() && i < 3; i++) {
            p.favourites.add(new Object[]{fav.get(i).getKey(), fav.get(i).getValue()});
        }
        for (int i = 0; i < 6; i++) p.months.add(new Object[]{monthLabel[i], monthKes[i]});

        // Last 8 buys, newest first, for the timeline.
        for (int i = rows.size() - 1; i >= 0 && p.recent.size() < 8; i--) {
            Object[] r = rows.get(i);
            p.recent.add(new Object[]{lng(r[0]), str(r[2]), (int) lng(r[1]), str(r[3]), str(r[4])});
        }
        return p;
    }

    /** Human cadence: 'every day', 'about weekly', 'about monthly'. */
    public static String everyText(double days) {
        // Examples: 1.5 gives "every 1–2 days", 14 gives "every ~2 weeks", 24 or more gives "about
        // monthly".
        if (days <= 0) return "—";
        if (days < 1.25) return "every day";
        if (days < 1.75) return "every 1–2 days";
        if (days < 6.5)  return "every ~" + Math.round(days) + " days";
        if (days < 10)   return "about weekly";
        if (days < 24)   return "every ~" + Math.round(days / 7) + " weeks";
        return "about monthly";
    }

    /** '7–8 am' style band for a start hour. */
    public static String hourText(int hour) {
        if (hour < 0) return "—";
        // am/pm follows the end hour: 7 gives "7–8 am", 11 gives "11–12 pm", 23 gives "11–12 am".
        return hour12(hour) + "–" + hour12(hour + 1) + " " + (((hour + 1) % 24) < 12 ? "am" : "pm");
    }

    /**
     * 0 and 12 both show as 12; 13 shows as 1.
     */
    static String hour12(int h) { h %= 12; return String.valueOf(h == 0 ? 12 : h); }

    // ═════════════════════════════════════════════════════════════════════
    // Sources — where customers come from, and how much came FREE.
    // ═════════════════════════════════════════════════════════════════════

    public static final class Sources {
        public int fresh;               // new customers in the window
        /** Offer name -> how many new customers it brought in. */
        public final LinkedHashMap<String, Integer> firstOffer = new LinkedHashMap<>();
        /** Channel label -> count. */
        public final LinkedHashMap<String, Integer> channel = new LinkedHashMap<>();
        public int paid = -1, gifts = -1;   // gifts = paid by someone else's number; -1 = unknown

        /**
         * Returns 0 both when gifts are unknown and when there are none; paid tells the two apart.
         */
        public int giftPct() { return paid <= 0 ? 0 : Math.round(gifts * 100f / paid); }
    }

    public static Sources sources(Q src, long now, TimeZone tz) {
        Sources s = new Sources();
        long from = addDays(dayStart(now, tz), -29, tz); // same 30-day window as the VIP card
        Map<String, Integer> offers = new HashMap<>();
        Map<String, Integer> channels = new HashMap<>();
        // A customer's FIRST offer and channel = whatever they bought in the
        // window and had never bought before it.
        for (Object[] r : src.rows(
                "SELECT t.offer, t.src FROM (SELECT " + P9 + " AS p9, MIN(created_at) AS first_in,"
                        + " offer_name AS offer, source AS src FROM worker_transactions WHERE " + REAL
                        + " AND created_at>=" + num(from) + " GROUP BY p9) t"
                        + " WHERE NOT EXISTS (SELECT 1 FROM worker_transactions w"
                        + " WHERE " + anyOf("t.p9") + " AND w.created_at<" + num(from) + ")")) {
            s.fresh++;
            String offer = str(r[0]).trim();
            // Blank offer names are pooled under "Other".
            if (offer.isEmpty()) offer = "Other";
            offers.put(offer, offers.containsKey(offer) ? offers.get(offer) + 1 : 1);
            String ch = channelName(str(r[1]));
            channels.put(ch, channels.containsKey(ch) ? channels.get(ch) + 1 : 1);
        }
        putSorted(offers, s.firstOffer);
        putSorted(channels, s.channel);

        // A 'gift' is a bundle whose payer's number is NOT the customer's.
        try {
            // If this query throws a RuntimeException, paid and gifts stay -1.
            List<Object[]> rs = src.rows(
                    "SELECT COUNT(*), SUM(CASE WHEN substr(p.sender_phone,-9)<>substr(w.phone,-9) THEN 1 ELSE 0 END)"
                            + " FROM worker_transactions w JOIN payments p ON p.receipt=w.mpesa_code"
                            + " WHERE w.status='DELIVERED' AND w.created_at>=" + num(from)
                            + " AND COALESCE(w.mpesa_code,'')<>'' AND COALESCE(w.mpesa_code,'') NOT LIKE 'TEST%'"
                            + " AND COALESCE(w.phone,'')<>'' AND length(COALESCE(p.sender_phone,''))>=9");
            if (!rs.isEmpty()) { s.paid = (int) lng(rs.get(0)[0]); s.gifts = (int) lng(rs.get(0)[1]); }
        } catch (RuntimeException notSyncedYet) {
            // query failed: leave paid and gifts unknown (-1)
        }
        return s;
    }

    /** Plain-English channel names — 'Sold in the app' not 'MANUAL'. */
    public static String channelName(String code) {
        switch (code == null ? "" : code) {
            case "PENDING_REQUEST": return "Expected orders";
            case "WEBSITE":         return "Your site link";
            case "MPESA_SMS":
            case "RELAY":           return "Paid by M-Pesa";
            case "SCHEDULED_ORDER": return "Schedules";
            case "APP":
            case "QUICK_DIAL":
            case "MANUAL":
            // A null or empty code reads as sold in the app; unknown codes become "Other".
            case "":                return "Sold in the app";
            default:                return "Other";
        }
    }

    private static void putSorted(Map<String, Integer> src, LinkedHashMap<String, Integer> dst) {
        List<Map.Entry<String, Integer>> es = new java.util.ArrayList<>(src.entrySet());
        Collections.sort(es, (a, b) -> b.getValue().equals(a.getValue())
                ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        // dst is not cleared: keys already in it keep their earlier position.
        for (Map.Entry<String, Integer> e : es) dst.put(e.getKey(), e.getValue());
    }

    // ═════════════════════════════════════════════════════════════════════
    // Plumbing
    // ═════════════════════════════════════════════════════════════════════

    /** Runs a SQL query and returns its rows. */
    public interface Q {
        /**
         * Every call in this class builds its values into the SQL text and passes no params.
         */
        List<Object[]> rows(String sql, Object... params);
    }

    private static long one(Q src, String sql) {
        List<Object[]> rs = src.rows(sql);
        // An empty result or an empty first row gives 0.
        return rs.isEmpty() || rs.get(0).length == 0 ? 0 : lng(rs.get(0)[0]);
    }

    static long lng(Object o) {
        if (o == null) return 0;
        if (o instanceof Number) return ((Number) o).longValue();
        // Non-numbers are parsed as a double and truncated toward zero, so "12.9" gives 12.
        // Anything unparsable gives 0, the same as null.
        try { return (long) Double.parseDouble(o.toString()); } catch (Exception e) { return 0; }
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    private static long parseLong(String s, long dflt) {
        try { return Long.parseLong(s); } catch (Exception e) { return dflt; }
    }

    /** Local display form of a 9-digit key: a leading 0 is added. */
    public static String local(String tail) {
        // A 9-digit key comes back as 10 characters.
        return tail == null || tail.isEmpty() ? "" : "0" + tail;
    }

    /** Last-9-digit customer key; empty when there are fewer than 9 digits. */
    public static String key(String phone) {
        // Every non-digit is stripped before the last nine digits are kept. Fewer than nine digits
        // gives "", which profile treats as not a phone.
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() >= 9 ? d.substring(d.length() - 9) : "";
    }

    static long dayStart(long ms, TimeZone tz) {
        Calendar c = cal(ms, tz);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Monday 00:00 of the week containing ms. */
    static long weekStart(long ms, TimeZone tz) {
        Calendar c = cal(ms, tz);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; adding 5 mod 7 maps Monday (2) to 0
        // and Sunday (1) to 6.
        int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
        c.add(Calendar.DAY_OF_MONTH, -dow);
        return dayStart(c.getTimeInMillis(), tz);
    }

    /** Whole calendar days, DST-safe: shift the date, not the millis. */
    static long addDays(long ms, int days, TimeZone tz) {
        // Moving the calendar date keeps local midnight across a 23- or 25-hour day, where adding
        // 24 hours would not.
        Calendar c = cal(ms, tz);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    static int daysBetween(long fromDayStart, long toDayStart, TimeZone tz) {
        // Rounding absorbs 23- and 25-hour days: a 23-hour span between day starts gives 1.
        return (int) Math.round((toDayStart - fromDayStart) / (double) DAY);
    }

    static Calendar cal(long ms, TimeZone tz) {
        // Locale.US gives English day and month names whatever the device locale. Each call
        // returns a new Calendar, so nothing is shared between calls.
        Calendar c = Calendar.getInstance(tz, Locale.US);
        c.setTimeInMillis(ms);
        return c;
    }

    static SimpleDateFormat fmt(String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f;
    }
}
