package com.weltaren;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what Safaricom said after a sale, and decides whether it confirms
 * the order, refuses it, names something else, or leaves it unclear.
 *
 * <p>A pop-up can end on success for a sale that went somewhere else. So every
 * number and size Safaricom names in its text is checked against the order,
 * and a mismatch is reported as a wrong delivery.</p>
 */
public final class DeliveryText {

    public static final int OK = 0, FAILED = 1, WRONG = 2, UNSURE = 3;

    private static final String[] FAIL = {
        "insufficient", "not enough", "balance is low", "low balance",
        "not successful", "unsuccessful", "was not successful",
        "unable", "failed", "failure", "declined", "rejected", "not allowed",
        "not eligible", "invalid", "error", "try again", "unavailable",
        "not processed", "could not", "cannot", "can't", "can not", "not able"
    };

    /** Reasons that are unambiguous: nothing was bought. */
    private static final String[] STRONG_FAIL = {
        "insufficient", "not successful", "unsuccessful", "failed", "declined",
        "rejected", "not processed"
    };

    private static final String[] SUCCESS = {
        "success", "you have sold", "you have bought", "you have purchased",
        "you have recommended", "has been sent", "have been sent",
        "has been activated", "have been activated", "activated",
        "has been credited", "has been awarded",
        "has received", "purchased", "sent to"
    };

    /** Safaricom is working on it. Treated as a doubt. */
    private static final String[] PENDING = {
        "being processed", "will receive", "shortly", "request received",
        "request has been received", "request is being", "accepted",
        "in progress", "queued"
    };

    /**
     * A mobile number written out: nine digits starting with 7 or 1,
     * optionally after a +254 or 0 prefix, with optional spaces between
     * the digit groups.
     */
    private static final Pattern FULL = Pattern.compile(
            "(?<![\\d])(?:\\+?254\\s?|0)?([17]\\d{2})\\s?(\\d{3})\\s?(\\d{3})(?![\\d])");

    /** A number with its +254 or 0 prefix whose digits may be masked by '*' or 'x'. */
    private static final Pattern MASKED = Pattern.compile(
            "(?<![\\d])(?:\\+?254|0)([17][\\d*x]{8})(?![\\d])");

    private DeliveryText() {}

    /** A USSD window that only echoed OK, Cancel, a number, or command text. */
    public static boolean isEchoOnly(String reply) {
        String s = lower(reply)
                .replaceAll("\\b(ok|cancel|send|dismiss|close|reply)\\b", " ")
                .replaceAll("[\\s*#+.]+", " ").trim();
        return s.isEmpty() || s.matches("\\d{1,12}");
    }

    /** Only the digits of a reply. */
    public static String echoValue(String reply) {
        return lower(reply).replaceAll("\\D", "");
    }

    /** The reply says the selling SIM does not have enough airtime. */
    public static boolean isLowAirtime(String reply) {
        String s = lower(reply);
        return s.contains("insufficient") || s.contains("not enough")
                || s.contains("balance is low") || s.contains("low balance")
                || s.contains("not have sufficient") || s.contains("dont have sufficient")
                || s.contains("don't have sufficient") || s.contains("sufficient airtime")
                || s.contains("sufficient balance") || s.contains("sufficient funds")
                || s.contains("top-up and try") || s.contains("top up and try")
                || s.contains("please top up") || s.contains("please top-up");
    }

    public static boolean saysFailed(String reply) {
        return anyOf(lower(reply), FAIL);
    }

    /** M-PESA notices are payment evidence, not proof that Safaricom delivered. */
    public static boolean isMpesaReceipt(String reply) {
        String s = lower(reply).replaceAll("\\s+", " ");
        if (!s.contains("confirmed")) return false;
        return s.contains("received from") || s.contains("new m-pesa balance")
                || s.contains("transaction cost")
                || (s.contains("ksh") && (s.contains("sent to") || s.contains("paid to")));
    }

    /** Safaricom accepted the request but has not confirmed the delivery. */
    public static boolean saysAccepted(String reply) {
        String s = lower(reply).replaceAll("\\s+", " ");
        if (anyOf(s, FAIL) || isLowAirtime(s)) return false;
        return s.contains("thank you for choosing safaricom")
                || s.contains("kindly wait as we process")
                || s.contains("wait as we process your request")
                || s.contains("we are processing your request")
                || s.contains("your request is being processed");
    }

    public static boolean saysSuccess(String reply) {
        String s = lower(reply);
        return !anyOf(s, FAIL) && anyOf(s, SUCCESS);
    }

    /** A wording that is certain nothing was bought (see STRONG_FAIL). */
    public static boolean saysClearFail(String reply) {
        return anyOf(lower(reply), STRONG_FAIL) || isLowAirtime(reply);
    }

    /** A verdict on Safaricom's reply, with the reason for it. */
    public static final class Result {
        /** OK, FAILED, WRONG or UNSURE. */
        public final int verdict;
        /** One line naming the reason, for the log and for a support call. */
        public final String reason;
        Result(int verdict, String reason) {
            this.verdict = verdict;
            this.reason = reason;
        }
    }

    /**
     * Judges the final USSD reply of a sale.
     *
     * @param reply    that window's text (a dismissed or empty window is a doubt)
     * @param bundle   the bundle name the customer paid for
     * @param validity the offer's validity, or null
     * @param target   the number that was bought for
     * @return a result with OK, FAILED, WRONG or UNSURE
     */
    public static Result judge(String reply, String bundle, String validity, String target) {
        String s = lower(reply).trim();
        if (s.isEmpty()) {
            return new Result(UNSURE, "Safaricom showed no final message");
        }
        boolean failed = anyOf(s, FAIL);
        boolean success = anyOf(s, SUCCESS);

        // A clear refusal, or failure wording without any success wording.
        if (anyOf(s, STRONG_FAIL) || (failed && !success)) {
            return new Result(FAILED, "Safaricom said: " + clip(reply));
        }
        if (failed) {
            return new Result(UNSURE, "Safaricom's reply is unclear: " + clip(reply));
        }
        if (success) {
            // It claims success. Check whether it was for this customer and this
            // size, because a pop-up is allowed to succeed in the wrong direction.
            String wrong = mismatch(reply, bundle, validity, target);
            if (wrong != null) {
                return new Result(WRONG, wrong + ". Safaricom said: " + clip(reply));
            }
            return new Result(OK, "Safaricom confirmed: " + clip(reply));
        }
        if (anyOf(s, PENDING)) {
            return new Result(UNSURE, "Safaricom is still processing it: " + clip(reply));
        }
        return new Result(UNSURE, "Safaricom's reply did not say it was successful: " + clip(reply));
    }

    // ---- wrong-size -----------------------------------------------------

    /**
     * Looks for a sign that the reply was for a purchase the customer did not
     * make: another number, or a different data size, minutes or SMS count.
     * Only those stated facts are read, not the words around them.
     *
     * @return a sentence for the UI, or null if nothing contradicts the order
     */
    public static String mismatch(String reply, String bundle, String validity, String target) {
        String s = lower(reply);
        String line = last9(target);

        // --- the line it names: a plain comparison, never a parse ---
        List<String[]> found = phones(s);
        if (!found.isEmpty() && line.length() == 9) {
            boolean named = false;
            for (String[] p : found) {
                if (samePhone(p, line)) {
                    named = true;
                    break;
                }
            }
            if (!named) {
                return "The screen shows number " + show(found.get(0))
                        + ", not the customer's 0" + line;
            }
        }

        // --- the size it names, read with the same reader the app
        //     uses to size offers ---
        OfferMatcher.Features asked = OfferMatcher.features(bundle + " "
                + (validity == null ? "" : validity));
        OfferMatcher.Features read = OfferMatcher.features(s);
        if (asked.mb > 0 && read.mb > 0 && !OfferMatcher.sameSize(asked.mb, read.mb)) {
            return "The screen shows " + mbLabel(read.mb) + ", not " + mbLabel(asked.mb);
        }
        if (asked.minutes > 0 && read.minutes > 0 && asked.minutes != read.minutes) {
            return "The screen shows " + read.minutes + " minutes, not " + asked.minutes;
        }
        if (asked.sms > 0 && read.sms > 0 && asked.sms != read.sms) {
            return "The screen shows " + read.sms + " SMS, not " + asked.sms;
        }
        return null;
    }

    /**
     * Whether a reply names this customer's number. A reply with no number at
     * all, or a target without nine digits, never matches.
     */
    public static boolean mentionsPhone(String reply, String target) {
        String line = last9(target);
        if (line.length() != 9) return false;
        for (String[] p : phones(lower(reply))) {
            if (samePhone(p, line)) return true;
        }
        return false;
    }

    /** Numbers found in the text, each as a one-element array holding its
     *  last nine digits, with masked digits shown as '*'. */
    static List<String[]> phones(String s) {
        List<String[]> out = new ArrayList<>();
        Matcher m = FULL.matcher(s);
        while (m.find()) {
            String nine = m.group(1) + m.group(2) + m.group(3);
            String raw = m.group(0).replaceAll("[^0-9]", "");
            // A bare 9-digit group only counts as a number when it starts with 7;
            // anything else can be a reference.
            if (raw.length() == 9 && !nine.startsWith("7")) continue;
            out.add(new String[] { nine });
        }
        // Masked numbers have to be checked too.
        Matcher masked = MASKED.matcher(s);
        while (masked.find()) {
            String nine = masked.group(1).replace('x', '*');
            if (!nine.contains("*")) continue;
            out.add(new String[] { nine });
        }
        return out;
    }

    /** Whether a found number, where '*' stands for any digit, matches the order's last nine digits. */
    private static boolean samePhone(String[] seen, String order) {
        String nine = seen[0];
        if (nine.length() != 9) return false;
        // Every character that is not a star must match.
        for (int i = 0; i < 9; i++) {
            char ch = nine.charAt(i);
            if (ch != '*' && ch != order.charAt(i)) return false;
        }
        return true;
    }

    private static String show(String[] p) {
        return "0" + p[0];
    }

    /**
     * Returns the final nine digits of a number: 0712345678 and
     * +254712345678 reduce to the same comparison key.
     */
    static String last9(String number) {
        String n = number == null ? "" : number.replaceAll("[^0-9]", "");
        return n.length() >= 9 ? n.substring(n.length() - 9) : n;
    }

    private static String mbLabel(double mb) {
        if (mb >= 1000) {
            double gb = mb / 1024;
            if (Math.abs(gb - Math.round(gb)) < 0.05) return Math.round(gb) + "GB";
            return String.format(Locale.US, "%.1fGB", gb);
        }
        return Math.round(mb) + "MB";
    }

    private static boolean anyOf(String text, String[] needles) {
        for (String n : needles) {
            if (text.contains(n)) return true;
        }
        return false;
    }

    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.US);
    }

    static String clip(String text) {
        String flat = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        return flat.length() > 480 ? flat.substring(0, 477) + "\u2026" : flat;
    }
}
