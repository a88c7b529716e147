package com.weltaren;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits customer SMS into one message: text is made GSM-safe (no characters that would switch the
 * SMS to 70-character Unicode parts) and measured in GSM units, where ^ { } \ [ ] ~ | and € take two.
 */
public final class SmsFit {
    private static final String GSM =
            "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final String GSM_EXT = "^{}\\[]~|€";

    private SmsFit() {}

    /** GSM-safe text: typographic marks become plain ones, other characters go, blanks collapse. */
    public static String clean(String text) {
        if (text == null) return "";
        String t = text.replace('\u2013', '-').replace('\u2014', '-').replace('\u2212', '-')
                .replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201C', '"')
                .replace('\u201D', '"').replace("\u2026", "...").replace('\u00B7', '-')
                .replace('\u00A0', ' ').replace('\t', ' ');
        StringBuilder out = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (GSM.indexOf(ch) >= 0 || GSM_EXT.indexOf(ch) >= 0) out.append(ch);
        }
        return out.toString().replaceAll(" {2,}", " ").trim();
    }

    /** Length in GSM units. */
    private static int units(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) n += GSM_EXT.indexOf(text.charAt(i)) >= 0 ? 2 : 1;
        return n;
    }

    public static boolean fits(String text) { return fits(text, 160); }

    /** True when the text, as given, is GSM-safe and within the limit. */
    public static boolean fits(String text, int limit) {
        return text != null && text.equals(clean(text)) && units(text) <= limit;
    }

    public static String cut(String text) { return cut(text, 160); }

    /** The cleaned text, cut at the last word that fits the limit (mid-word only for one long word). */
    public static String cut(String text, int limit) {
        String t = clean(text);
        if (units(t) <= limit) return t;
        int end = 0, used = 0;
        while (end < t.length() && used + (GSM_EXT.indexOf(t.charAt(end)) >= 0 ? 2 : 1) <= limit) {
            used += GSM_EXT.indexOf(t.charAt(end)) >= 0 ? 2 : 1;
            end++;
        }
        int space = t.lastIndexOf(' ', end);
        return (space > 0 ? t.substring(0, space) : t.substring(0, end)).trim();
    }

    /**
     * The short form of an offer label, for texts that must be brief: the name before any bracket or
     * dash, e.g. "1GB (1 hour)" gives "1GB" and "1.5GB – 3 hours" gives "1.5GB".
     */
    public static String shortOffer(String label) {
        if (label == null) return "";
        String s = label.trim();
        for (String stop : new String[]{" (", " \u2013 ", " - ", " @ "}) {
            int at = s.indexOf(stop);
            if (at > 0) s = s.substring(0, at);
        }
        return s.trim();
    }

    /**
     * A template and its shorter versions, longest first: without {deal}, then without the greeting,
     * then dropping trailing sentences while a sentence with a placeholder stays.
     */
    public static List<String> shorter(String template) {
        List<String> out = new ArrayList<>();
        String t = template == null ? "" : template.trim();
        out.add(t);
        String v = t.replace(" {deal}", "").replace("{deal} ", "").replace("{deal}", "").trim();
        if (!v.equals(t)) out.add(v);
        if (v.startsWith("Hi {name}, ") && v.length() > 11) {
            v = Character.toUpperCase(v.charAt(11)) + v.substring(12);
            out.add(v);
        }
        while (true) {
            int cut = v.lastIndexOf(". ");
            if (cut < 0) break;
            String head = v.substring(0, cut + 1);
            if (head.indexOf('{') < 0) break;
            v = head;
            out.add(v);
        }
        return out;
    }

    /**
     * "Reply 1 for A (KES 20), 2 for B (KES 50) or 3 for C (KES 99)"; without prices when prices is
     * null, as for a free bundle.
     */
    public static String choiceLine(List<String> labels, List<Integer> prices) {
        StringBuilder sb = new StringBuilder("Reply ");
        for (int i = 0; i < labels.size(); i++) {
            sb.append(i == 0 ? "" : (i == labels.size() - 1 ? " or " : ", "))
              .append(i + 1).append(" for ").append(labels.get(i));
            if (prices != null && i < prices.size()) sb.append(" (KES ").append(prices.get(i)).append(")");
        }
        return sb.toString();
    }
}
