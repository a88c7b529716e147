/*
 * Turns an M-Pesa SMS into an MpesaPayment, or returns null when it is not an incoming customer
 * payment. parse first checks the sender, or the message signature, and the incoming-money
 * wording. It then pulls the amount, receipt, payer phone and account number out with regular
 * expressions. Phone numbers are normalized to a ten-digit local form starting with 0, which
 * validPhone and the account-phone check depend on. maskedPayer and fromBusiness share
 * extractPhone and MASK to tell a hidden payer number apart from no payer number at all.
 */
package com.weltaren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MpesaParser {

    private static final Pattern LOAN = Pattern.compile("\\bloans?\\b");
    /**
     * Accepts labels such as "Account No.", "Acc", "A/C" or "account #", then an optional colon,
     * hash or dot. Group 1 is an 8 to 16 character number that starts and ends with a digit and
     * may contain spaces and a leading plus.
     */
    private static final Pattern ACCOUNT = Pattern.compile(
            "(?i)\\b(?:account(?:\\s*(?:number|no\\.?|#))?|acc(?:\\.|\\s)*(?:no\\.?)?|a/c(?:\\s*no\\.?)?)\\s*[:#.]?\\s*(\\+?[0-9][0-9 ]{6,14}[0-9])");

    public static MpesaPayment parse(String message) {
        return parse(message, "", System.currentTimeMillis());
    }

    public static MpesaPayment parse(String message, String originatingNumber, long receivedAt) {
        if (message == null) return null;
        String cleanMessage = message.trim();
        if (!looksLikeMpesa(originatingNumber, cleanMessage)) return null;
        if (!isIncoming(cleanMessage)) return null;

        int amount = extractAmount(cleanMessage);
        if (amount <= 0) return null;

        String receipt = extractReceipt(cleanMessage);
        String rawPhone = extractPhone(cleanMessage);
        String phone = normalizePhone(rawPhone);
        // The sender field takes the originating address, not the payer's phone.
        MpesaPayment p = new MpesaPayment(
                receipt,
                originatingNumber == null ? "" : originatingNumber,
                phone,
                amount,
                receivedAt);
        p.raw = cleanMessage;
        p.senderPhone = phone;
        p.phone = phone;
        p.account = extractAccount(cleanMessage);
        String accountPhone = normalizePhone(p.account);
        // Set only when the account number is a local mobile number, e.g. "254700000001" becomes
        // "0700000001"; any other account value leaves it empty.
        if (accountPhone.matches("0[17]\\d{8}")) p.accountPhone = accountPhone;
        return p;
    }

    public static boolean looksLikeMpesa(String originatingNumber, String message) {
        String sender = originatingNumber == null
                ? ""
                : originatingNumber.toUpperCase().replaceAll("[^A-Z0-9]", "");
        String upper = message == null ? "" : message.toUpperCase();
        // A non-empty sender decides on its own, so a body that looks like M-Pesa but comes from
        // any other sender is rejected.
        if (!sender.isEmpty()) return sender.equals("MPESA");
        // Without a sender, fall back to the M-Pesa confirmation signature.
        return (upper.contains("MPESA") || upper.contains("M-PESA"))
                && upper.contains("CONFIRMED")
                && upper.contains("KSH");
    }

    /** Accept only a genuine customer payment received by us. */
    public static boolean isIncoming(String message) {
        String text = message == null ? "" : message.toLowerCase();
        // Every accepted message must contain "received"; any one of the phrases below, or the
        // whole word loan or loans, then rejects it.
        if (!text.contains("received")) return false;
        String[] outgoingOrOther = {
                "sent to", "paid to", "withdraw", "you bought", "bought ksh",
                "airtime for", "reversed", "reversal", "fuliza", "transferred to",
                "transferred from", "m-shwari", "mshwari", "kcb m-pesa",
                "lock savings", "give ksh", "failed", "hustler fund",
                "okoa jahazi"
        };
        for (String p : outgoingOrOther) if (text.contains(p)) return false;
        return !LOAN.matcher(text).find();
    }

    /** True when the message shows neither a payer phone nor a masked payer number. */
    public static boolean fromBusiness(String message) {
        // maskedPayer returns null when a payer phone is present, so this is true only for an
        // empty string: a null message, or one with neither a phone nor a mask.
        return "".equals(maskedPayer(message));
    }

    static String extractAccount(String message) {
        if (message == null) return "";
        Matcher m = ACCOUNT.matcher(message);
        // Only the first labelled number counts, with its spaces removed, e.g. "Account No: 0700
        // 000 001" gives "0700000001".
        return m.find() ? m.group(1).replace(" ", "") : "";
    }

    public static boolean validPhone(String value) {
        return normalizePhone(value).matches("0[17]\\d{8}");
    }

    public static String maskedPayer(String message) {
        if (message == null) return "";
        // Gives null when a full phone number is found, the masked text when one appears, and
        // empty when neither is found.
        if (!extractPhone(message).isEmpty()) return null;
        Matcher m = MASK.matcher(message);
        return m.find() ? m.group(1) : "";
    }

    public static String normalizePhone(String value) {
        if (value == null) return "";
        String p = value.replaceAll("[^0-9]", "");
        // E.g. "+254 700 000 001" strips to "254700000001" and becomes "0700000001", and
        // "700000001" becomes "0700000001"; any other length comes back as bare digits.
        if (p.startsWith("254") && p.length() == 12) return "0" + p.substring(3);
        if ((p.startsWith("7") || p.startsWith("1")) && p.length() == 9) return "0" + p;
        return p;
    }

    static String receiptOf(String message) {
        return message == null ? "" : extractReceipt(message.trim());
    }

    private static String extractReceipt(String message) {
        try {
            String[] parts = message.split("\\s+");
            // The receipt is the first word of a confirmation message.
            if (parts.length > 0 && message.toLowerCase().contains("confirmed")) {
                String token = parts[0].replaceAll("[^A-Za-z0-9]", "");
                if (token.length() >= 6 && token.length() <= 12) return token;
            }
        } catch (Exception ignored) {}
        return "";
    }

    static int extractAmount(String message) {
        try {
            Matcher m = AMOUNT.matcher(message);
            // The first acceptable Ksh amount wins and decimals are dropped, e.g. "Ksh1,500.00"
            // gives 1500. A parse failure, such as a value too large for an int, ends the search
            // and returns 0.
            while (m.find()) {
                // Without decimals, skip an amount glued to a following letter or digit.
                if (m.group(2) == null) {
                    int e = m.end();
                    if (e < message.length() && Character.isLetterOrDigit(message.charAt(e)))
                        continue;
                }
                String amount = m.group(1).replace(",", "");
                if (!amount.isEmpty()) return Integer.parseInt(amount);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private static final Pattern AMOUNT = Pattern.compile(
            "(?i)KSH\\.?\\s*([0-9][0-9,]*)(\\.[0-9]{1,2})?");
    /**
     * "from", then within 80 characters on the same line a number: optional 254 or 0, then 1 or 7,
     * up to three digits, two or more of *, x, X or bullet, and up to four digits, e.g. "from
     * 0712***678".
     */
    private static final Pattern MASK = Pattern.compile(
            "(?i)from\\s+[^\\n]{0,80}?((?:\\+?254|0)?[17][0-9]{0,3}[*xX\u2022]{2,}[0-9]{0,4})");

    private static String extractPhone(String message) {
        try {
            Matcher m = Pattern.compile(
                    "(?i)from\\s+[^0-9]{0,60}?(07\\d{8}|01\\d{8}|2547\\d{8}|2541\\d{8})")
                    .matcher(message);
            // Prefer the number right after "from" over the broad phone search below.
            if (m.find()) return m.group(1);
            // A masked payer after "from" stops the broad search, so a number found elsewhere in
            // the text is not taken as the payer.
            if (MASK.matcher(message).find()) return "";
            m = Pattern.compile("(07\\d{8}|01\\d{8}|2547\\d{8}|2541\\d{8})")
                    .matcher(message);
            if (m.find()) return m.group(1);
        } catch (Exception ignored) {}
        return "";
    }
}
