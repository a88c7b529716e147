/*
 * Recognizes M-Pesa reversal notices and pulls out the receipt code of the transaction being
 * reversed. isReversal needs both an M-Pesa sender and a reversal phrase. extractOriginalReceipt
 * then tries its patterns in turn and keeps the first candidate that passes cleanup and the shape
 * check.
 */
package com.weltaren;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MpesaReversalParser {

    /**
     * Tried in this order: a labelled code, a code before "reversed", then a code after "reversal
     * of" or "reversal for".
     */
    private static final Pattern[] RECEIPT_PATTERNS = {
            Pattern.compile("(?i)(?:transaction|receipt|code)\\s*(?:number|no\\.?|id)?\\s*[:\\-]?\\s*([A-Z0-9]{8,12})"),
            Pattern.compile("(?i)([A-Z][A-Z0-9]{7,11})\\s+(?:has\\s+been|was|is)\\s+reversed"),
            Pattern.compile("(?i)reversal\\s+(?:of|for)\\s+([A-Z0-9]{8,12})")
    };

    private MpesaReversalParser() { }

    public static boolean isReversal(String sender, String body) {
        String from = sender == null ? "" : sender.toUpperCase(Locale.US);
        String text = body == null ? "" : body.toUpperCase(Locale.US);
        // A substring test, so any sender containing MPESA or M-PESA qualifies.
        boolean mpesa = from.contains("MPESA") || from.contains("M-PESA");
        boolean reversal = text.contains("HAS BEEN REVERSED")
                || text.contains("WAS REVERSED")
                || text.contains("TRANSACTION REVERSED")
                || text.contains("REVERSAL OF")
                || text.contains("REVERSAL FOR");
        return mpesa && reversal;
    }

    public static String extractOriginalReceipt(String body) {
        if (body == null || body.trim().isEmpty()) return "";
        for (Pattern p : RECEIPT_PATTERNS) {
            Matcher m = p.matcher(body);
            // Only the first match of each pattern is tried; if that candidate fails, the next
            // pattern gets its turn.
            if (m.find()) {
                String receipt = clean(m.group(1));
                if (isPossibleReceipt(receipt)) return receipt;
            }
        }
        return "";
    }

    private static String clean(String value) {
        if (value == null) return "";
        return value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
    }

    private static boolean isPossibleReceipt(String value) {
        if (value == null) return false;
        if (value.length() < 8 || value.length() > 12) return false;
        if (!value.matches("[A-Z0-9]+")) return false;
        // M-Pesa receipts normally contain both letters and digits. Ignore common
        // English words such as TRANSACTION and REVERSED even if capitalized in SMS.
        return value.matches(".*[A-Z].*") && value.matches(".*[0-9].*");
    }
}
