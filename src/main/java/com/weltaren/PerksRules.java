package com.weltaren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure business rules, independent of the UI layer. */
public final class PerksRules {
    private PerksRules() {}

    // ---------- customer upsell choices ----------

    /** Top affordable active non-callback offers, highest first, without duplicate codes. */
    public static List<Offer> choices(List<Offer> offers, int amountPaid, int max) {
        List<Offer> out = new ArrayList<>();
        // Returns an empty list for null offers or a non-positive amount or max.
        if (offers == null || amountPaid <= 0 || max <= 0) return out;
        for (Offer o : offers) {
            if (o == null || !o.active || o.amount <= 0 || o.amount > amountPaid) continue;
            String type = o.type == null ? "" : o.type.toUpperCase(java.util.Locale.US);
            if (type.startsWith("CALLBACK")) continue;
            boolean duplicate = false;
            // Checked before sorting, so the first offer with a code in input order is kept. Null
            // codes never count as duplicates.
            for (Offer existing : out) if (existing.code != null && existing.code.equals(o.code)) duplicate = true;
            if (!duplicate) out.add(o);
        }
        // Subtraction cannot overflow here, because amounts are between 1 and amountPaid. The sort
        // is stable, so equal prices keep input order.
        Collections.sort(out, (a, b) -> b.amount - a.amount);
        if (out.size() > max) out = new ArrayList<>(out.subList(0, max));
        return out;
    }

    /** 1-based numeric choice from a reply like " 2 " or "#2"; 0 when not a choice reply. */
    public static int choiceNumber(String reply) {
        if (reply == null) return 0;
        // Leading "#", "*" and spaces and trailing ".", "!" and spaces are stripped. Only a single
        // digit 1-9 counts. Example: "#2." gives 2, "10" gives 0.
        String t = reply.trim().replaceAll("^[#*\\s]+|[.!\\s]+$", "");
        return t.matches("[1-9]") ? Integer.parseInt(t) : 0;
    }

    /** Opt-out keywords a customer may text; case-insensitive exact match, trailing "." or "!" ignored. */
    public static boolean isStop(String message) {
        if (message == null) return false;
        String t = message.trim().toLowerCase(java.util.Locale.US).replaceAll("[.!]+$", "");
        return t.equals("stop") || t.equals("stop reminders") || t.equals("stop sms")
                || t.equals("stop all") || t.equals("unsubscribe");
    }

    /** "Reply 1 for 1GB (KES 55) or 2 for X" style choice line; prices are left out when hidePrice is set. */
    public static String choiceLine(List<Offer> choices, List<String> labels, boolean hidePrice) {
        StringBuilder sb = new StringBuilder("Reply ");
        for (int i = 0; i < choices.size(); i++) {
            // Example with three choices: "Reply 1 for A, 2 for B or 3 for C". labels needs at
            // least as many entries as choices.
            sb.append(i == 0 ? "" : (i == choices.size() - 1 ? " or " : ", "))
              .append(i + 1).append(" for ").append(labels.get(i));
            if (!hidePrice) sb.append(" (KES ").append(choices.get(i).amount).append(")");
        }
        return sb.toString();
    }

    // ---------- loyalty count ----------

    /**
     * Returns {newCount, rewarded}: every purchase advances the count; reaching
     * {@code pullsToReward} resets it to 0 and awards (rewarded = 1). Disabled
     * (pullsToReward < 2) never awards.
     */
    public static int[] loyaltyStep(int currentPull, int pullsToReward) {
        // A negative count is treated as 0. Example with pullsToReward 5: count 3 becomes 4 with
        // no reward, and 4 becomes 0 with a reward.
        if (pullsToReward < 2) return new int[]{0, 0};
        int next = Math.max(0, currentPull) + 1;
        return next >= pullsToReward ? new int[]{0, 1} : new int[]{next, 0};
    }

    // ---------- regulars detection ----------

    public static final class Regular {
        public final String phone;
        public final String code;     // most-bought offer code
        public final String name;     // offer name from the last row with that code
        public final int amount;      // price from the last row with that code
        public final int days;        // distinct days with a purchase
        public final int minute;      // median purchase minute-of-day (0-1439), device-local time
        Regular(String phone, String code, String name, int amount, int days, int minute) {
            this.phone = phone; this.code = code; this.name = name; this.amount = amount;
            this.days = days; this.minute = minute;
        }
    }

    /** Canonicalise a Kenyan phone to local 0XXXXXXXXX, or null if unusable. */
    public static String localPhone(String raw) {
        if (raw == null) return null;
        String p = raw.replaceAll("[^0-9]", "");
        // Example: "+254 712 345 678" and "712345678" both give "0712345678". Anything else must
        // already be 10 digits starting "01" or "07".
        if (p.startsWith("254") && p.length() == 12) p = "0" + p.substring(3);
        else if (p.length() == 9 && (p.startsWith("7") || p.startsWith("1"))) p = "0" + p;
        return p.matches("0[17]\\d{8}") ? p : null;
    }

    /**
     * Purchase rows (each element: {receiverPhone, timeMillis, offerCode, offerName, amount})
     * → customers who bought on at least minDays distinct days with a purchase in the last week.
     * Favourite offer = most frequent code, ties broken in favour of the most recently bought code,
     * with the name/price of the last row for that code. Minute is the median minute-of-day.
     */
    public static List<Regular> regulars(List<String[]> rows, long now, int minDays) {
        // Days and minutes use the device's default time zone. A day is keyed by year plus
        // day-of-year.
        long weekMillis = 7L * 24 * 60 * 60 * 1000;
        Map<String, List<String[]>> byPhone = new HashMap<>();
        for (String[] r : rows) {
            String canonical = localPhone(r[0]);
            if (canonical == null) continue;
            List<String[]> list = byPhone.get(canonical);
            if (list == null) { list = new ArrayList<>(); byPhone.put(canonical, list); }
            list.add(r);
        }
        List<Regular> out = new ArrayList<>();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        for (Map.Entry<String, List<String[]>> e : byPhone.entrySet()) {
            Set<String> days = new HashSet<>();
            List<Integer> minutes = new ArrayList<>();
            Map<String, Integer> codeCount = new HashMap<>();
            long newestAny = 0;
            String newestCode = "";
            for (String[] r : e.getValue()) {
                long t;
                // A row with an unparsable time is left out of counts, days and minutes, but can
                // still supply name and price below.
                try { t = Long.parseLong(r[1]); } catch (Exception ex) { continue; }
                cal.setTimeInMillis(t);
                days.add(cal.get(java.util.Calendar.YEAR) + "-" + cal.get(java.util.Calendar.DAY_OF_YEAR));
                minutes.add(cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE));
                Integer c = codeCount.get(r[2]);
                codeCount.put(r[2], c == null ? 1 : c + 1);
                // ">=" lets a later row with the same time take over. If no time parses, newestAny
                // stays 0 and the week check drops the phone, so minutes is never empty at the
                // median.
                if (t >= newestAny) { newestAny = t; newestCode = r[2]; }
            }
            if (days.size() < minDays) continue;
            if (now - newestAny > weekMillis) continue; // no purchase in the last week
            String bestCode = newestCode;
            int best = -1;
            for (Map.Entry<String, Integer> c : codeCount.entrySet()) {
                // Best starts at -1, so the first entry is always taken. Ties go to newestCode.
                // Any other tie depends on HashMap iteration order.
                if (c.getValue() > best || (c.getValue() == best && c.getKey().equals(newestCode))) {
                    best = c.getValue();
                    bestCode = c.getKey();
                }
            }
            String name = "";
            int amount = 0;
            // The last row in input order with this code wins, not the newest by time.
            for (String[] r : e.getValue()) {
                if (bestCode.equals(r[2])) {
                    name = r[3];
                    try { amount = Integer.parseInt(r[4]); } catch (Exception ignored) {}
                }
            }
            Collections.sort(minutes);
            // Even counts take the upper middle value. Example: [480, 600] gives 600.
            int median = minutes.get(minutes.size() / 2);
            out.add(new Regular(e.getKey(), bestCode, name, amount, days.size(), median));
        }
        return out;
    }

    /** A reminder is due when its hour window is open and we have not nudged that customer inside `minGapMinutes`. */
    public static boolean reminderDue(int lastRemindedMinute, int nowMinute, int minGapMinutes,
                                      int windowStartHour, int windowEndHour) {
        // The window does not wrap past midnight, so a start hour at or after the end hour is
        // never due. The end hour is exclusive. Example: last reminder at minute 600 with a gap of
        // 120 is due again from minute 720.
        if (nowMinute < windowStartHour * 60 || nowMinute >= windowEndHour * 60) return false;
        return nowMinute >= lastRemindedMinute + minGapMinutes;
    }
}
