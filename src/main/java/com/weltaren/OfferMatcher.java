package com.weltaren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offer matching for USSD bundle menus.
 *
 * Reads the numbered options of the menu that is currently on screen and maps an offer
 * (name, validity, price) to the option whose size/validity/features fit it.
 */
public final class OfferMatcher {

    private OfferMatcher() {}

    /** A command template carries a phone slot ({PHONE} or legacy Pn). */
    public static boolean isTemplate(String command) {
        return command != null && (command.contains("Pn") || command.contains("{PHONE}"));
    }

    /** @param number a phone number in any format (+254..., 07..., 7...) → 07... / blank. */
    public static String toLocal(String number) {
        // Only digits are kept. "+254 712 345 678" → "0712345678", "712345678" → "0712345678". Any
        // other length is returned as bare digits, and null gives "".
        String n = (number == null) ? "" : number.replaceAll("[^0-9]", "");
        if (n.startsWith("254") && n.length() == 12) return "0" + n.substring(3);
        if (n.length() == 9 && (n.startsWith("7") || n.startsWith("1"))) return "0" + n;
        return n;
    }

    /** Fill the phone slot of a command template ({PHONE} or legacy Pn). */
    public static String fill(String command, String digits) {
        String n = toLocal(digits);
        // {PHONE} is filled first, then Pn.
        return command.replace("{PHONE}", n).replace("Pn", n);
    }

    /** "*NNN#" / "*NNN*sub#" → parts; "Pn" marks the phone slot. Tolerant of missing #. */
    private static List<String> parts(String cmd) {
        // "*544*1#" → ["544", "1"]. Empty pieces between stars are kept: "*544**1#" → ["544", "",
        // "1"]. A blank command gives [""].
        String c = cmd.trim();
        if (c.startsWith("*")) c = c.substring(1);
        if (c.endsWith("#")) c = c.substring(0, c.length() - 1);
        List<String> out = new ArrayList<>();
        for (String p : c.split("\\*")) out.add(p.trim());
        return out;
    }

    /** Index of the phone digits in the parts list (Pn slot), or -1 if the code takes none. */
    private static int phoneIndex(List<String> parts) {
        for (int i = 0; i < parts.size(); i++) {
            if ("Pn".equals(parts.get(i)) || "{PHONE}".equals(parts.get(i))) return i;
        }
        return -1;
    }

    /** The code up to and including the filled phone slot:
     *  e.g. "*131*880*Pn*1#" → "*131*880*07xxxxxxxx#". A code without a slot gives "*#". */
    public static String prefix(String cmd, String digits) {
        List<String> p = parts(cmd);
        int pi = phoneIndex(p);
        StringBuilder sb = new StringBuilder("*");
        for (int i = 0; i <= pi; i++) {
            if (i > 0) sb.append('*');
            // Parts before the slot are copied, and the slot becomes the local number. Parts after
            // the slot are dropped.
            sb.append(i == pi ? OfferMatcher.toLocal(digits) : p.get(i));
        }
        sb.append('#');
        return sb.toString();
    }

    /** The menu ROOT a code starts from — "*544*1#" → "*544#". */
    public static String root(String cmd) {
        List<String> p = parts(cmd);
        // A command with no root code is returned unchanged.
        if (p.isEmpty() || p.get(0).isEmpty()) return cmd;
        return "*" + p.get(0) + "#";
    }

    /** All steps under the root, comma-separated — "*544*1*1#" → "1,1". */
    public static String steps(String cmd) {
        List<String> p = parts(cmd);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < p.size(); i++) {
            // Empty steps from doubled stars are skipped.
            if (p.get(i).isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(p.get(i));
        }
        return sb.toString();
    }

    /** Steps to run AFTER the phone slot, e.g. "*180*10*Pn*1*1#" → "1,1". */
    public static String tail(String cmd) {
        List<String> p = parts(cmd);
        int pi = phoneIndex(p);
        StringBuilder sb = new StringBuilder();
        // Without a slot pi is -1, so the root is included too: "*544*1#" → "544,1".
        for (int i = pi + 1; i < p.size(); i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(p.get(i));
        }
        return sb.toString();
    }

    /* ---------- reading the options that are on the CURRENT screen ---------- */

    public static final class Option {
        public final int number;
        public final String text;
        Option(int n, String t) { number = n; text = t; }
        @Override public String toString() { return number + ":" + text; }
    }

    // A marker is "1:" / "2)" or a bare "1." that is not glued to a word, dot, @ or slash;
    // a bare "N." must NOT be followed by a digit, so a decimal like "14.95" never splits.
    private static final Pattern MARKER = Pattern.compile(
            "(?<![\\w.@/])(\\d{1,2})\\s*(?::|\\)|\\.(?!\\d))\\s*");

    public static List<Option> options(String screen) {
        List<Option> out = new ArrayList<>();
        if (screen == null) return out;
        // Flattening newlines puts a space before each line's marker, so MARKER's lookbehind still
        // matches at line starts.
        String flat = screen.replace('\n', ' ');
        Matcher m = MARKER.matcher(flat);
        List<int[]> hits = new ArrayList<>();          // {number, markStart, afterEnd}
        while (m.find()) hits.add(new int[]{Integer.parseInt(m.group(1)), m.start(), m.end()});
        // Real list numbers count up contiguously from 1 (or from the smallest marker below 90),
        // so numbers quoted inside prose can't pose as options.
        int first = Integer.MAX_VALUE; boolean hasOne = false;
        for (int[] h : hits) {
            if (h[0] == 1) hasOne = true;
            // Markers 0 and 90+ are treated as navigation and never start the numbered list.
            if (h[0] >= 1 && h[0] < 90 && h[0] < first) first = h[0];   // smallest real marker
        }
        // With no "1" marker the list starts at the smallest marker from 1 to 89. With none in
        // that range, `want` stays 1 and nothing is collected, so the list is empty.
        int want = hasOne ? 1 : (first == Integer.MAX_VALUE ? 1 : first);
        List<int[]> list = new ArrayList<>();
        for (int[] h : hits) {                          // collect option markers counting UP from want
            // Collects markers counting up from `want`; any other number is skipped but scanning
            // goes on. Markers 1, 2, 5, 3 give options 1, 2, 3, and the text of option 2 runs up
            // to marker 3, so it includes "5: …".
            if (h[0] == want) { list.add(h); want++; }
        }
        for (int i = 0; i < list.size(); i++) {
            int start = list.get(i)[2];
            int end = (i + 1 < list.size()) ? list.get(i + 1)[1] : flat.length();
            // The LAST option has no following marker; cut it at the next "0" or 90+ marker
            // so it doesn't swallow what the menu prints after the list.
            if (i + 1 >= list.size()) {
                for (int[] t : hits) {
                    // The last option ends at the first 0 or 90+ marker after its text starts, or
                    // at the end of the screen if there is none.
                    if (t[1] >= start && (t[0] == 0 || t[0] >= 90)) { end = t[1]; break; }
                }
            }
            String text = flat.substring(start, end).trim();
            // Repeats until nothing changes, so stacked prompts go: "1GB Send OK" → "1GB". The \b
            // keeps words like "resend" intact.
            for (;;) {                                       // strip TRAILING prompts iteratively
                String t = text.replaceAll("(?i)\\s*\\b(cancel|send|reply|ok)\\s*$", "").trim();
                if (t.equals(text)) break;
                text = t;
            }
            out.add(new Option(list.get(i)[0], text));
        }
        // A "0" marker becomes option 0 only when its line is itself a bundle row
        // (price plus size); navigation lines like "0 Back" are skipped.
        for (int h = 0; h < hits.size(); h++) {
            if (hits.get(h)[0] != 0) continue;
            int start = hits.get(h)[2];
            int end = (h + 1 < hits.size()) ? hits.get(h + 1)[1] : flat.length();
            String text = flat.substring(start, end).trim();
            for (;;) {
                String t = text.replaceAll("(?i)\\s*\\b(cancel|send|reply|ok)\\s*$", "").trim();
                if (t.equals(text)) break;
                text = t;
            }
            if (!text.isEmpty() && zeroIsBundle(text)) {
                out.add(0, new Option(0, text));
                return out;
            }
        }
        return out;
    }

    /* ---------- FLEX bundles ---------- */

    /** The flex units an offer name asks for ("8 FLEX"), or -1. */
    public static int flexUnits(String name) {
        // Only the core name before the dash is read, so units after it are ignored.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\s*flex\\b")
                .matcher(coreName(name).toLowerCase(java.util.Locale.US));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** The flex UNITS a MENU line sells, from its "Sh N = U" form; -1 = not a flex line
     *  (a unit followed by mb/gb/min/sms is a size, not flex units). */
    static int flexLineUnits(String line) {
        // The lookahead rejects sizes: "Sh 20 = 500 MB" → -1, "Sh 20 = 8" → 8.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:sh|ksh|kes)\\s*\\d+\\s*=\\s*(\\d+)\\b(?!\\s*(?:mb|gb|min|sms))")
                .matcher(line == null ? "" : line.toLowerCase(java.util.Locale.US));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** A flex line fits the offer: same units, same midnight flag, and a compatible validity. */
    public static boolean flexFits(String line, String name, String detail) {
        int units = flexUnits(name);
        // Both the offer and the line must state the same positive unit count: "8 FLEX" needs a
        // line like "Sh 20 = 8".
        if (units <= 0 || flexLineUnits(line) != units) return false;
        Features o = features(name + " " + (detail == null ? "" : detail));
        Features f = features(line);
        // A midnight offer needs a midnight line, and the other way round.
        if (o.midnight != f.midnight) return false;
        // The 0.01 tolerance absorbs double rounding in hours computed from days, weeks or months.
        if (o.hours > 0 && f.hours > 0 && Math.abs(o.hours - f.hours) > 0.01) return false;
        // A bounded offer must not land on a line with no validity stated.
        if (o.hours > 0 && f.hours <= 0 && !f.midnight) return false;
        return true;
    }

    /** The fitting flex option on THIS screen, or -1. */
    public static int flexOption(String screen, String name, String detail) {
        for (Option o : options(screen))
            if (flexFits(o.text, name, detail)) return o.number;
        return -1;
    }

    /** Two or more option lines sell flex units = the flex sub-menu. */
    public static boolean isFlexList(String screen) {
        int hits = 0;
        for (Option o : options(screen))
            if (flexLineUnits(o.text) > 0) hits++;
        return hits >= 2;
    }

    /** The option that OPENS a flex sub-menu (its label starts with "flex"), or -1. */
    public static int flexMenuOption(String screen) {
        for (Option o : options(screen))
            if (o.text.trim().toLowerCase(java.util.Locale.US).matches("flex\\b.*"))
                return o.number;
        return -1;
    }

    /** An option "0" counts as a bundle row only when it is not navigation (back/home/exit…)
     *  and carries a price plus a size, minutes or SMS. */
    static boolean zeroIsBundle(String text) {
        String l = (text == null) ? "" : text.toLowerCase(java.util.Locale.US);
        // "prev" already covers "previous".
        if (l.isEmpty() || l.contains("back") || l.contains("home") || l.contains("exit")
                || l.contains("main menu") || l.contains("previous") || l.contains("prev")) return false;
        Features f = features(l);
        // Needs a price plus some quantity. A size alone, or a price alone, does not make a bundle
        // row.
        return f.price > 0 && (f.mb > 0 || f.minutes > 0 || f.sms > 0);
    }

    /** An option that advances to MORE choices ("More", "Next", "More options", "More menu").
     *  Returns its NUMBER, or null. */
    public static String moreOption(String screen) {
        if (screen == null) return null;
        String flat = screen.replace('\n', ' ');
        Matcher m = MARKER.matcher(flat);
        List<int[]> hits = new ArrayList<>();
        while (m.find()) hits.add(new int[]{Integer.parseInt(m.group(1)), m.start(), m.end()});
        // Scans every marker, including 0 and 90+, which options() drops, so a "98: More" row is
        // found.
        for (int i = 0; i < hits.size(); i++) {
            int num = hits.get(i)[0];
            int start = hits.get(i)[2];
            int end = (i + 1 < hits.size()) ? hits.get(i + 1)[1] : flat.length();
            String t = flat.substring(start, end).toLowerCase(java.util.Locale.US).trim();   // strip a glued trailing prompt so "more … send" still matches
            for (;;) {
                String tt = t.replaceAll("(?i)\\s*\\b(cancel|send|reply|ok)\\s*$", "").trim();
                if (tt.equals(t)) break; t = tt;
            }
            // Drops trailing spaces, ">", dots and ellipses: "more… >" → "more".
            t = t.replaceAll("[\\s>.\\u2026]+$", "").trim();              // "more…… >" → "more"
            if (t.equals("more") || t.equals("next") || t.equals("more options") || t.equals("more menu"))
                return String.valueOf(num);
        }
        return null;
    }

    /** The option labelled just "Mins" / "Minutes" / "Min", or -1. */
    public static int minsMenuOption(String screen) {
        for (Option o : options(screen)) {
            String t = o.text.toLowerCase(java.util.Locale.US).replaceAll("[^a-z]", "");
            if (t.equals("mins") || t.equals("minutes") || t.equals("min")) return o.number;
        }
        return -1;
    }

    /** Is this reply marker ("N:" / "N)" / "N.") actually visible on the current screen? */
    public static boolean showsReply(String screen, String reply) {
        // The reply must be one or two digits, so it can go into the pattern as it is.
        if (screen == null || reply == null || !reply.matches("\\d{1,2}")) return false;
        return java.util.regex.Pattern
                .compile("(?<![\\w.@/])" + reply + "\\s*(?::|\\)|\\.(?!\\d))")
                .matcher(screen.replace('\n', ' ')).find();
    }

    /** The number of a "Home" row ("0: Home", "9. Home"), or null if there is none. */
    public static String homeOption(String screen) {
        if (screen == null) return null;
        // The lookbehind excludes only word characters, so unlike MARKER a number right after a
        // dot or slash still counts.
        Matcher m = java.util.regex.Pattern
                .compile("(?<![\\w])(\\d{1,2})\\s*[:.)]\\s*home\\b",
                        java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(screen.replace('\n', ' '));
        return m.find() ? m.group(1) : null;
    }

    /** A plain minutes offer (no data, no brand, not a callback) reached through *544#. */
    public static boolean minsWalkOffer(String root, String offerName, String type) {
        if (root == null || !root.trim().equals("*544#") || isCallback(type)) return false;
        if (brandWords(offerName).length > 0) return false;   // a branded bundle isn't this row
        Features f = features(offerName);
        // Minutes with no data size. An offer that also states SMS still qualifies.
        return f.minutes > 0 && f.mb <= 0;
    }

    /** For a MIN offer, the voice/talk category on the current menu. Returns its NUMBER, or null. */
    public static String minsSubCategoryOption(String screen, String catType) {
        if (!"MIN".equals(catType)) return null;
        String[] words = {"easy-talk", "easytalk", "talk", "voice"};
        for (Option o : options(screen)) {
            String t = o.text.toLowerCase(java.util.Locale.US);
            for (String w : words) if (t.contains(w)) return String.valueOf(o.number);
        }
        return null;   // no voice category labelled
    }

    /** Pick the row in a sub-category list whose PRICE matches (within 2). `namePrice` is
     *  used when positive, else `price`. Among several matches a minutes row is preferred. */
    public static String findByPriceInSubCat(String screen, int price, int namePrice) {
        List<Option> opts = options(screen);
        int target = (namePrice > 0) ? namePrice : price;
        if (target <= 0) return null;
        List<Option> hits = new ArrayList<>();
        for (Option o : opts) {
            Features f = features(o.text);
            // A row fits within 2 of the target: 50 → 48–52.
            if (f.price > 0 && Math.abs(f.price - target) <= 2) hits.add(o);
        }
        if (hits.isEmpty()) return null;
        if (hits.size() == 1) return String.valueOf(hits.get(0).number);
        // Among several price matches a minutes row wins, else the first match.
        for (Option o : hits) if (features(o.text).minutes > 0) return String.valueOf(o.number);
        return String.valueOf(hits.get(0).number);
    }

    /** The "Monthly" option on a period menu. Returns its NUMBER, or null. */
    public static String monthlyOption(String screen) {
        if (screen == null) return null;
        for (Option o : options(screen))
            if (o.text.toLowerCase(java.util.Locale.US).contains("monthly")) return String.valueOf(o.number);
        return null;
    }

    /** The menu is asking for a phone number to type. False once options are showing. */
    public static boolean asksForNumber(String screen) {
        if (screen == null) return false;
        String l = screen.toLowerCase(java.util.Locale.US);
        boolean ask = l.contains("customer number") || l.contains("phone number")
                || l.contains("mobile number") || l.contains("0xxxxxxxxx")
                || l.contains("other number") || l.contains("recipient") || l.contains("receiver")
                || l.contains("enter number") || l.contains("enter the number")
                || l.contains("number to") || l.contains("mobile no") || l.contains("phone no")
                || l.contains("msisdn") || (l.contains("enter") && l.contains("number"));
        // Fewer than two options means the screen is a prompt, not a menu with a number-related
        // row.
        return ask && options(screen).size() < 2;                     // a prompt, not an option list
    }

    /** The screen mentions a number prompt, without the options-absent guard. */
    public static boolean numberPrompt(String screen) {
        if (screen == null) return false;
        String l = screen.toLowerCase(Locale.US);
        return l.contains("other number") || l.contains("customer number") || l.contains("recipient")
                || l.contains("receiver") || l.contains("number to gift") || l.contains("number to send")
                || l.contains("enter the number") || l.contains("phone number") || l.contains("mobile number")
                || l.contains("0xxxxxxxxx")
                || (l.contains("enter") && l.contains("number"));
    }

    /** The screen asks how to pay (airtime vs M-PESA / Bonga / Okoa). */
    public static boolean isPaymentMode(String screen) {
        String l = screen == null ? "" : screen.toLowerCase(Locale.US);
        if (l.contains("airtime") && (l.contains("m-pesa") || l.contains("mpesa") || l.contains("payment")))
            return true;
        // An airtime option numbered 0 does not count here. The screen needs 2–4 options plus a
        // pay word.
        return airtimeOption(screen) > 0 && options(screen).size() >= 2 && options(screen).size() <= 4
                && (l.contains("pay") || l.contains("bonga") || l.contains("okoa"));
    }

    /** The option mentioning "airtime", or -1. */
    public static int airtimeOption(String screen) {
        for (Option o : options(screen))
            if (o.text.toLowerCase(Locale.US).contains("airtime")) return o.number;
        return -1;
    }

    /* ---------- callback-offer classification ---------- */

    /**
     * The brand words of an offer name: the words after the dash that are not generic
     * (size, period, "data" …). When there are several, their concatenation comes first.
     * Empty if the name has no dash.
     */
    public static String[] brandWords(String label) {
        // The name's dash may be an EN DASH (" – ") or a hyphen (" - ").
        String s = label == null ? "" : label;
        // Skips the three characters of space, dash, space. A name like "1GB – Tiktok Max" gives
        // ["tiktokmax", "tiktok", "max"].
        int d = s.indexOf(" \u2013 ");                     // space + EN DASH
        if (d < 0) d = s.indexOf(" - ");
        if (d < 0) return new String[0];                 // no label → no brand
        s = s.substring(d + 3).toLowerCase(Locale.US);
        s = s.replaceAll("\\*[0-9*#]+#?", " ");          // drop USSD codes (digits are not brands)
        List<String> brands = new ArrayList<>(); StringBuilder joined = new StringBuilder();
        for (String w : s.split("[^a-z0-9+]+")) {
            // Words under 3 letters, generic words and any word starting with "bingwa" are not
            // brands.
            if (w.length() < 3 || PLAIN.contains(w) || w.startsWith("bingwa")) continue;
            brands.add(w); joined.append(w);
        }
        // The joined form goes first so brandOption tries the most specific match first.
        if (brands.size() > 1) brands.add(0, joined.toString());
        return brands.toArray(new String[0]);
    }

    // generic words that reveal NO brand
    private static final Set<String> PLAIN = new HashSet<>(Arrays.asList(
            "data", "bundle", "bundles", "offer", "offers", "sms", "minutes", "mins",
            "min", "safaricom", "the", "and", "for", "hour", "hours", "hr", "hrs", "day",
            "days", "week", "weeks", "month", "months", "midnight", "midnyt", "midnite",
            "midnght", "till", "night", "daily", "weekly", "monthly", "gb", "mb", "kb",
            "whatsapp", "call", "calls", "voice", "talktime"));

    private static String squash(String s) {
        // Keeps "+", as brandWords does, so brand words like "data+" can still match.
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9+]", "");
    }

    /** The first option whose squashed label contains one of the brand words, or -1. */
    public static int brandOption(String screen, String[] brands) {
        if (brands == null || brands.length == 0) return -1;
        List<Option> opts = options(screen);
        // Brand order is the outer loop, so an earlier brand word wins over an earlier option.
        for (String b : brands)
            for (Option o : opts)
                if (squash(o.text).contains(b)) return o.number;
        return -1;
    }

    /** Does the screen name one of the brand words? */
    public static boolean screenNamesBrand(String screen, String[] brands) {
        if (brands == null || brands.length == 0) return false;
        String squashed = squash(screen);
        for (String b : brands) if (squashed.contains(b)) return true;
        return false;
    }

    /** A callback offer is tagged "CALLBACK…". */
    public static boolean isCallback(String type) {
        return type != null && type.toUpperCase(Locale.US).startsWith("CALLBACK");
    }

    /** The bundle KIND of an offer: DATA, SMS or MIN — sizes first, then words. */
    public static String callbackKind(String offerName) {
        Features f = features(offerName);
        // Sizes decide before words: "1GB + 50 SMS" → DATA. With no stated amounts the name words
        // decide, defaulting to DATA.
        if (f.mb > 0) return "DATA";
        if (f.sms > 0) return "SMS";
        if (f.minutes > 0) return "MIN";
        String n = offerName == null ? "" : offerName.toLowerCase(Locale.US);
        if (n.contains("sms")) return "SMS";
        if (n.contains("min") || n.contains("talk")) return "MIN";
        return "DATA";
    }

    /** Validity, in hours, of an offer — midnight = 24h. */
    public static double offerHours(String name, String validity) {
        Features f = features(name + " " + (validity == null ? "" : validity));
        // Midnight counts as 24 hours, whatever hours are stated.
        return f.midnight ? 24 : f.hours;
    }

    /* ---------- menu navigation ---------- */

    /**
     * Best next hop on a menu: a "bingwa" row first, then the single section that sells the
     * target kind (a "sell" row breaks a tie), else the explicit reply if it is on screen, else -1.
     */
    public static int navPick(String screen, String offerType, String hint) {
        List<Option> opts = options(screen);
        if (opts.size() < 2) return -1;
        // A "bingwa" row beats any kind match.
        for (Option o : opts) {
            String t = o.text.toLowerCase(Locale.US);
            if (t.contains("bingwa")) return o.number;
        }
        String t = offerType == null ? "" : offerType.toUpperCase(Locale.US);
        String[] want = t.contains("MIN") || t.contains("CALL") || t.contains("VOICE")
                ? new String[]{"call", "minute", "voice"}
                : t.contains("SMS") ? new String[]{"sms"} : new String[]{"data"};
        List<Option> hits = new ArrayList<>();
        for (Option o : opts) {
            String l = o.text.toLowerCase(Locale.US);
            for (String w : want) if (l.contains(w)) { hits.add(o); break; }
        }
        // Among several hits, a single "sell" row is the buy path.
        if (hits.size() > 1) {
            List<Option> buys = new ArrayList<>();
            for (Option h : hits) {
                String l = h.text.toLowerCase(Locale.US);
                if (l.contains("sell")) buys.add(h);
            }
            // Several kind rows are resolved only when exactly one of them says "sell".
            if (buys.size() == 1) return buys.get(0).number;
        }
        if (hits.size() == 1) return hits.get(0).number;
        if (hint != null && hint.matches("\\d{1,2}")) {
            int n = Integer.parseInt(hint);
            // The explicit reply is used only if that number is an option on this screen.
            for (Option o : opts) if (o.number == n) return n;   // explicit pick is always allowed
        }
        return -1;
    }

    /**
     * Next hop for a CALLBACK offer: a buy-for-other-number entry first, then rows naming the
     * offer's kind and validity period, then buy/bundle rows and "More"; with `periodFirst`
     * the period rows are tried before the kind rows. Falls back to the explicit reply, else -1.
     */
    public static int navPickCallback(String screen, String kind, double hours, boolean periodFirst,
                                      int attempt, String hint) {
        List<Option> opts = options(screen);
        if (opts.size() < 2) return -1;
        // Loose matching (gift, sambaza, …) applies only in kind-first mode.
        int otherNumber = otherNumberOption(screen, !periodFirst);
        if (otherNumber > 0) return otherNumber;
        String more = moreOption(screen);
        String[] periods = periodWords(hours);
        String[] want;
        if ("SMS".equals(kind)) want = new String[]{"sms", "message", "text"};
        else if ("MIN".equals(kind)) want = new String[]{"minute", "mins", "min", "talk", "voice", "call", "credo", "flex"};
        else want = new String[]{"data bundle", "internet", "data"};
        if (!periodFirst) {
            List<Option> hits = new ArrayList<>();
            for (Option o : opts) if (containsAny(o.text, want)) hits.add(o);
            if (hits.size() == 1) return hits.get(0).number;
            if (hits.size() > 1) {
                // Period words are tried in order against the kind rows, so "daily" beats "day".
                for (String w : periods)
                    for (Option o : hits)
                        if (o.text.toLowerCase(Locale.US).contains(w)) return o.number;
                // On the first attempt several kind rows fall back to the first one. Later
                // attempts go on to period, buy and More rows.
                if (attempt == 0) return hits.get(0).number;
            }
            for (String w : periods)
                for (Option o : opts)
                    if (o.text.toLowerCase(Locale.US).contains(w)) return o.number;
            for (Option o : opts)
                if (containsAny(o.text, new String[]{"buy", "purchase", "subscribe", "bundle"})) return o.number;
            if (more != null) return Integer.parseInt(more);
        } else {
            for (String w : periods)
                for (Option o : opts)
                    if (o.text.toLowerCase(Locale.US).contains(w)) return o.number;
            List<Option> hits = new ArrayList<>();
            for (Option o : opts) if (containsAny(o.text, want)) hits.add(o);
            if (hits.size() == 1) return hits.get(0).number;
            if (more != null) return Integer.parseInt(more);
        }
        if (hint != null && hint.matches("\\d{1,2}")) {
            int n = Integer.parseInt(hint);
            for (Option o : opts) if (o.number == n) { return n; }
        }
        return -1;
    }

    // the option naming the validity period the offer needs
    public static int periodOption(String screen, double hours) {
        List<Option> opts = options(screen);
        for (String w : periodWords(hours)) {
            for (Option o : opts) if (o.text.toLowerCase(Locale.US).contains(w)) return o.number;
        }
        return -1;
    }

    /**
     * 1–6 h → hour, 7–24 h → day, 25–168 h → week, more → month. Zero or negative hours give no
     * words, so period steps match nothing.
     */
    private static String[] periodWords(double hours) {
        if (hours <= 0) return new String[0];
        if (hours <= 6) return new String[]{"hour"};
        if (hours <= 24) return new String[]{"daily", "day", "24"};
        if (hours <= 168) return new String[]{"weekly", "week", "7 day"};
        if (hours > 168) return new String[]{"monthly", "month", "30 day"};
        return new String[0];
    }

    private static boolean containsAny(String label, String[] words) {
        String s = label == null ? "" : label.toLowerCase(Locale.US);
        for (String w : words) if (s.contains(w)) return true;
        return false;
    }

    /** The option for buying for another number. With `loose`, gift/sambaza/tunukia and
     *  plain "other" rows count too. Returns its NUMBER, or -1. */
    public static int otherNumberOption(String screen, boolean loose) {
        List<Option> opts = options(screen);
        for (Option o : opts) {
            String t = o.text.toLowerCase(Locale.US);
            if (t.contains("other number") || t.contains("buy for other") || t.contains("for other")
                    || t.contains("another number") || t.contains("someone else") || t.contains("for a friend"))
                return o.number;
        }
        if (!loose) return -1;
        for (Option o : opts) {
            String t = o.text.toLowerCase(Locale.US).trim();
            if (t.contains("gift") || t.contains("sambaza") || t.contains("tunukia") || t.contains("send to")
                    || t.equals("other") || t.equals("others") || t.startsWith("other no")
                    || t.startsWith("other phone"))
                return o.number;
        }
        return -1;
    }

    /* ---------- reading an offer's features ---------- */

    static final class Features {
        /**
         * -1 means the text did not state that value. Callers test > 0, so a stated 0 counts as
         * absent too.
         */
        double mb = -1; int minutes = -1; int sms = -1; double hours = -1; int price = -1; boolean midnight;
    }

    static Features features(String text) {
        Features f = new Features();
        String t = text == null ? "" : text.toLowerCase(Locale.US);
        // Only a comma followed by exactly three digits is a thousands separator: "1,000" →
        // "1000", but "1,5" keeps its comma and then becomes "1 5".
        t = t.replaceAll("(\\d),(\\d{3})(?!\\d)", "$1$2");     // glue thousands: "1,000" → "1000"
        t = t.replace(",", " ");
        t = t.replace("=", " = ").replace("+", " + ");
        // Takes the first size only. GB counts as 1024 MB: "1.5gb" → 1536.
        java.util.regex.Matcher md = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(gb|mb)\\b").matcher(t);
        if (md.find()) {
            double v = Double.parseDouble(md.group(1));
            f.mb = md.group(2).equals("gb") ? v * 1024 : v;
        }
        java.util.regex.Matcher mm = java.util.regex.Pattern.compile("(\\d+)\\s*(?:min|mins|minutes)\\b").matcher(t);
        if (mm.find()) f.minutes = Integer.parseInt(mm.group(1));
        java.util.regex.Matcher ms = java.util.regex.Pattern.compile("(\\d+)\\s*sms\\b").matcher(t);
        if (ms.find()) f.sms = Integer.parseInt(ms.group(1));
        java.util.regex.Matcher hr = java.util.regex.Pattern.compile("(\\d+)\\s*(?:hr|hrs|hour|hours)\\b").matcher(t);
        java.util.regex.Matcher day = java.util.regex.Pattern.compile("(\\d+)\\s*(?:day|days)\\b").matcher(t);
        java.util.regex.Matcher wk = java.util.regex.Pattern.compile("(\\d+)\\s*(?:week|weeks|wk)\\b").matcher(t);
        java.util.regex.Matcher mon = java.util.regex.Pattern.compile("(\\d+)\\s*(?:month|months)\\b").matcher(t);
        // Hours win over days, days over weeks, weeks over months. A week is 168 h and a month 720
        // h: "7 days" → 168, "2 months" → 1440.
        if (hr.find()) f.hours = Integer.parseInt(hr.group(1));
        else if (day.find()) f.hours = Integer.parseInt(day.group(1)) * 24.0;
        else if (wk.find()) f.hours = Integer.parseInt(wk.group(1)) * 168.0;
        else if (mon.find()) f.hours = Integer.parseInt(mon.group(1)) * 720.0;
        else if (t.contains("monthly") || t.contains("month")) f.hours = 720;
        else if (t.contains("weekly")) f.hours = 168;
        else if (t.contains("daily")) f.hours = 24;
        // Midnight is read on its own, so a text can have both hours and the midnight flag.
        f.midnight = t.contains("midnight") || t.contains("midnyt") || t.contains("midnite")
                || t.contains("mid nyt") || t.contains("mid nite")
                || t.contains("mdnight") || t.contains("mdnyt") || t.contains("till midnite") || t.contains("midnght");
        // the displayed price: "Ksh 100", "@100", "100/=", "100 bob" …
        java.util.regex.Matcher mp = java.util.regex.Pattern.compile(
                "(?:ksh|kes|sh|@)\\s*\\.?\\s*(\\d+)(?:\\.\\d{1,2})?|(\\d+)(?:\\.\\d{1,2})?\\s*(?:/=|/-|bob|ksh|kes)").matcher(t);
        // Group 1 is set by the prefix form and group 2 by the suffix form.
        if (mp.find()) f.price = Integer.parseInt(mp.group(1) != null ? mp.group(1) : mp.group(2));
        return f;
    }

    public static int priceOf(String text) { return features(text).price; }

    // the offer's validity is a month or longer
    static boolean wantsMonthly(String name, String validity) {
        // 720 hours is one month, so "30 days" and "4 weeks" (672) differ: only the first counts.
        return features(name + " " + (validity == null ? "" : validity)).hours >= 720;
    }

    // sizes count as equal within 1 MB, also when one side used decimal GB (×1000) and the other binary (×1024)
    static boolean sameSize(double a, double b) {
        // An unknown size (-1) never matches. Decimal and binary GB are equal: a 1000 MB line fits
        // a 1 GB offer (1024), since 1024 × 1000/1024 = 1000.
        if (a < 0 || b < 0) return false;
        return Math.abs(a - b) < 1
                || Math.abs(a - b * 1000.0 / 1024) < 1
                || Math.abs(b - a * 1000.0 / 1024) < 1;
    }

    /**
     * Find the option on the screen whose bundle matches the offer: same size (data), same
     * minutes or SMS, same extras and a compatible validity. Several equal candidates are
     * told apart by price; `costPrice` is preferred over `offerPrice` when positive.
     */
    public static Match find(String screen, String offerName, String validity, int offerPrice, int costPrice) {
        List<Option> opts = options(screen);
        if (opts.size() < 1) return new Match(false, -1, "", "No offer list on the screen", -1, false);
        Features o = features(offerName + " " + (validity == null ? "" : validity));
        List<Option> sure = new ArrayList<>();
        List<Option> loose = new ArrayList<>();   // fits, but the extras are only in the offer name
        boolean offerList = isOfferList(screen);
        for (Option opt : opts) {
            if (opt.text.isEmpty()) continue;
            Features f = features(opt.text);
            boolean fits;
            // Data offer: the sizes must match. SMS or minute counts conflict only when both sides
            // state them. A line that adds SMS to an offer without SMS is rejected.
            if (o.mb > 0) {
                fits = sameSize(o.mb, f.mb);
                if (fits && o.sms > 0 && f.sms > 0 && o.sms != f.sms) fits = false;
                if (fits && o.minutes > 0 && f.minutes > 0 && o.minutes != f.minutes) fits = false;
                if (fits && o.sms <= 0 && f.sms > 0) fits = false;
            } else if (o.minutes > 0) {
                // Minutes offer: the minutes must be equal. If the offer states SMS, the line's
                // SMS must be equal too.
                fits = o.minutes == f.minutes && !(o.sms > 0 && o.sms != f.sms);
            } else if (o.sms <= 0) {
                // No size, minutes or SMS in the offer: every word of its core name must appear in
                // the line.
                fits = nameFits(opt.text, offerName);
            } else {
                fits = o.sms == f.sms && f.mb < 0 && f.minutes < 0;
            }
            boolean exact = true;
            // An extras mismatch is kept only as a loose candidate, and only on an offer list
            // where the line names no extras and the name names only an app.
            if (fits && !sameExtras(offerName, opt.text)) {
                if (offerList && extrasOnlyInName(offerName, opt.text)) exact = false;
                else fits = false;
            }
            if (!fits) continue;
            // A midnight offer needs a midnight line. A timed offer rejects a midnight line unless
            // it is midnight too. A line with no validity is not rejected here.
            boolean wrongTime = (o.hours > 0 && f.hours > 0 && Math.abs(o.hours - f.hours) > 0.01)
                    || (o.midnight && f.hours > 0 && !f.midnight)
                    || (o.hours > 0 && f.midnight && !o.midnight)
                    || (o.midnight && !f.midnight);
            if (!wrongTime) {
                if (exact) sure.add(opt);
                else loose.add(opt);
            }
        }
        // Loose candidates count only when no exact one exists. They need a fitting price, and
        // either one such row or rows with identical text.
        if (sure.isEmpty() && !loose.isEmpty()) {
            List<Option> priced = new ArrayList<>();
            for (Option opt : loose)
                if (priceFits(features(opt.text).price, offerPrice, costPrice)) priced.add(opt);
            if (priced.size() == 1 || (priced.size() > 1 && allSame(priced))) sure.add(priced.get(0));
        }
        if (sure.isEmpty())
            return new Match(false, -1, "", "This offer is not on Safaricom's menu any more", -1, true);
        Option pick;
        if (sure.size() == 1) {
            pick = sure.get(0);
        } else {
            // Ties are broken by costPrice when positive, else offerPrice, within 1. With no price
            // match among several candidates, no pick is made.
            int target = costPrice <= 0 ? offerPrice : costPrice;
            List<Option> byPrice = new ArrayList<>();
            for (Option opt : sure)
                if (Math.abs(features(opt.text).price - target) <= 1) byPrice.add(opt);
            if (byPrice.size() == 1) pick = byPrice.get(0);
            else if (byPrice.size() > 1 && allSame(byPrice)) pick = byPrice.get(0);
            else pick = null;
        }
        if (pick == null) {
            // Reached only with two or more sure candidates, so sure.get(1) exists.
            return new Match(false, -1, "",
                    "Two menu lines look like this offer (" + sure.get(0).text + " / " + sure.get(1).text
                            + "). Add the validity to the offer, e.g. 1hr or 24hr", -1, false);
        }
        return new Match(true, pick.number, pick.text, "", features(pick.text).price, false);
    }

    public static String checkLine(String screen, int number, String offerName, String validity, int offerPrice) {
        // A costPrice of 0 makes priceFits fall back to offerPrice.
        return checkLine(screen, number, offerName, validity, offerPrice, 0);
    }

    /** Checks that option `number` on the screen is the offer's bundle. Returns null when it is,
     *  else a message saying what is wrong. */
    public static String checkLine(String screen, int number, String offerName, String validity,
                                   int offerPrice, int costPrice) {
        Option opt = null;
        for (Option o : options(screen)) {
            if (o.number == number) { opt = o; break; }
        }
        // A missing option and an option with empty text get the same message.
        if (opt == null || opt.text.isEmpty()) return "Option " + number + " is not on Safaricom's list";
        String line = opt.text.replaceAll("\\s+", " ").trim();
        Features o = features(offerName + " " + (validity == null ? "" : validity));
        Features f = features(opt.text);
        boolean fits;
        if (o.mb > 0) {
            fits = sameSize(o.mb, f.mb)
                    && !(o.sms > 0 && f.sms > 0 && o.sms != f.sms)
                    && !(o.minutes > 0 && f.minutes > 0 && o.minutes != f.minutes)
                    && !(o.sms <= 0 && f.sms > 0);
        } else if (o.minutes > 0) {
            fits = o.minutes == f.minutes && !(o.sms > 0 && o.sms != f.sms);
        } else if (o.sms <= 0) {
            fits = nameFits(opt.text, offerName);
        } else {
            fits = o.sms == f.sms && f.mb < 0 && f.minutes < 0;
        }
        if (fits && !sameExtras(offerName, opt.text)) {
            // Unlike find, a line matched only through the offer name's app passes here only when
            // its price also fits.
            fits = isOfferList(screen) && extrasOnlyInName(offerName, opt.text)
                    && priceFits(f.price, offerPrice, costPrice);
        }
        if (!fits) {
            return "Wrong bundle: option " + number + " is \"" + line + "\" (" + quantity(f)
                    + ") but your offer is " + offerName + " (" + quantity(o) + ")";
        }
        if ((o.hours > 0 && f.hours > 0 && Math.abs(o.hours - f.hours) > 0.01)
                || (o.midnight && !f.midnight)
                || (o.hours > 0 && f.midnight && !o.midnight)) {
            return "Wrong validity: option " + number + " is \"" + line + "\" (" + lasts(f)
                    + ") but your offer is " + offerName + " (" + lasts(o) + ")";
        }
        return null;
    }

    private static String quantity(Features f) {
        StringBuilder sb = new StringBuilder();
        // 1024 MB and above are shown in GB: 1536 → "1.5 GB".
        if (f.mb > 0) sb.append(f.mb >= 1024 ? trimNum(f.mb / 1024) + " GB" : trimNum(f.mb) + " MB");
        if (f.minutes > 0) sb.append(sb.length() > 0 ? " + " : "").append(f.minutes).append(" min");
        if (f.sms > 0) sb.append(sb.length() > 0 ? " + " : "").append(f.sms).append(" SMS");
        return sb.length() == 0 ? "size not shown" : sb.toString();
    }

    private static String lasts(Features f) {
        if (f.midnight) return "till midnight";
        if (f.hours <= 0) return "validity not shown";
        // 720 → "1 month", 168 → "1 week", 48 → "2 days". 24 and 36 fall through to "24 hours" and
        // "36 hours".
        if (f.hours >= 720 && f.hours % 720 == 0)
            return trimNum(f.hours / 720) + " month" + (f.hours != 720 ? "s" : "");
        if (f.hours >= 168 && f.hours % 168 == 0)
            return trimNum(f.hours / 168) + " week" + (f.hours != 168 ? "s" : "");
        if (f.hours >= 48 && f.hours % 24 == 0)
            return trimNum(f.hours / 24) + " day" + (f.hours != 24 ? "s" : "");
        return trimNum(f.hours) + " hour" + (f.hours != 1 ? "s" : "");
    }

    private static String trimNum(double d) {
        // Whole values have no decimals: 2.0 → "2", 1.5 → "1.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.1f", d);
    }

    // all options read the same, ignoring case and whitespace
    private static boolean allSame(List<Option> opts) {
        // Compares lowercased text with whitespace removed. The list must be non-empty.
        String first = opts.get(0).text.toLowerCase(Locale.US).replaceAll("\\s+", "");
        for (Option o : opts)
            if (!o.text.toLowerCase(Locale.US).replaceAll("\\s+", "").equals(first)) return false;
        return true;
    }

    /** The offer name before its dash (" – " or " - "). */
    public static String coreName(String name) {
        if (name == null) name = "";
        int d = name.indexOf(" \u2013 ");
        if (d < 0) d = name.indexOf(" - ");
        // A dash at position 0 keeps the whole name, unlike brandWords.
        return (d > 0 ? name.substring(0, d) : name).trim();
    }

    // every word of the offer's core name (except "data") appears in the line
    static boolean nameFits(String line, String name) {
        String l = line == null ? "" : line.toLowerCase(Locale.US);
        // Dots stay inside words so "1.5" stays one word, and "data" is removed. A name with no
        // remaining words never fits.
        String[] words = coreName(name).toLowerCase(Locale.US).replaceAll("\\bdata\\b", " ").split("[^a-z0-9.]+");
        boolean any = false;
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (!l.contains(w)) return false;
            any = true;
        }
        return any;
    }

    private static final String[] EXTRAS = {"whatsapp", "youtube", "tiktok", "facebook", "instagram", "social",
            "flex", "credo"};
    private static final String[] APPS = {"whatsapp", "youtube", "tiktok", "facebook", "instagram", "social"};

    // the offer name and the line mention the same extras
    static boolean sameExtras(String name, String line) {
        String n = coreName(name).toLowerCase(Locale.US);
        String l = line == null ? "" : line.toLowerCase(Locale.US);
        for (String e : EXTRAS) if (n.contains(e) != l.contains(e)) return false;
        return true;
    }

    // the line names no extras, and the offer name only names an app (not flex/credo)
    static boolean extrasOnlyInName(String name, String line) {
        String n = coreName(name).toLowerCase(Locale.US);
        String l = line == null ? "" : line.toLowerCase(Locale.US);
        for (String e : EXTRAS) if (l.contains(e)) return false;
        // Flex or credo in the name rules out this loose match even when an app is named too.
        if (!n.contains("flex") && !n.contains("credo")) {
            for (String a : APPS) if (n.contains(a)) return true;
        }
        return false;
    }

    // within 1 of costPrice when given, else at most offerPrice + 1
    static boolean priceFits(int price, int offerPrice, int costPrice) {
        if (price <= 0) return false;
        // With a cost price the line must be within 1: 50 → 49–51. Otherwise any positive price up
        // to offerPrice + 1 passes, and a non-positive offerPrice passes nothing.
        if (costPrice > 0) return Math.abs(price - costPrice) <= 1;
        return offerPrice > 0 && price <= offerPrice + 1;
    }

    /** "*544*1#" → "*544#". */
    public static String base(String cmd) {
        List<String> p = parts(cmd);
        return !p.isEmpty() ? "*" + p.get(0) + "#" : cmd;
    }

    /** The steps between the root and the phone slot (or the end), comma-separated. */
    public static String navHints(String cmd) {
        List<String> p = parts(cmd);
        int pi = phoneIndex(p);
        // Without a slot all steps are returned: "*544*1*2#" → "1,2". "*131*880*Pn*1#" → "880".
        if (pi < 0) pi = p.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < pi; i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(p.get(i));
        }
        return sb.toString();
    }

    /** Two or more options carry a data size, minutes or SMS. */
    public static boolean isOfferList(String screen) {
        int hits = 0;
        for (Option o : options(screen)) {
            Features f = features(o.text);
            if (f.mb > 0 || f.minutes > 0 || f.sms > 0) hits++;
        }
        return hits >= 2;
    }

    /** The operator rejected the menu choice (not a number or network error). */
    public static boolean isInvalidChoice(String screen) {
        String l = screen == null ? "" : screen.toLowerCase(Locale.US);
        // Number, recipient and MMI errors return false first, even when a "choice" phrase appears
        // too.
        if (l.contains("invalid mmi") || l.contains("invalid number") || l.contains("invalid phone")
                || l.contains("invalid msisdn") || l.contains("invalid mobile") || l.contains("invalid recipient"))
            return false;
        return l.contains("invalid choice") || l.contains("invalid selection") || l.contains("invalid option")
                || l.contains("invalid input") || l.contains("invalid entry") || l.contains("invalid menu")
                || l.contains("wrong choice") || l.contains("wrong input") || l.contains("incorrect choice")
                || l.contains("incorrect selection") || l.contains("invalid response");
    }

    public static boolean isNetworkError(String screen) {
        String l = screen == null ? "" : screen.toLowerCase(Locale.US);
        return l.contains("invalid mmi") || l.contains("connection problem") || l.contains("unknown application")
                || l.contains("invalid ussd") || l.contains("invalid input") || l.contains("invalid choice")
                || l.contains("invalid selection");
    }

    /** The result of matching an offer to a screen. */
    public static final class Match {
        public final boolean ok;        // a safe option was found
        public final int option;        // number to send (when ok)
        public final String line;       // the matched line text
        public final String reason;     // why it doesn't auto-pick
        public final int menuPrice;     // the matched row's price, -1 if none
        // the menu has no such product any more
        public final boolean notHere;
        Match(boolean ok, int option, String line, String reason, int menuPrice, boolean notHere) {
            this.ok = ok; this.option = option; this.line = line; this.reason = reason; this.menuPrice = menuPrice; this.notHere = notHere;
        }
    }
}
