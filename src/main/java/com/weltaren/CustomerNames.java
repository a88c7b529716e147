package com.weltaren;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the customer's name inside an M-PESA confirmation.
 * Works for these message formats:
 *
 *  1. Name BEFORE the number: "... from NAME 07xxxxxxxx ..."
 *  2. Name AFTER the number:  "... 07xxxxxxxx - NAME on DATE ..."
 *  3. Name TRAILING the number: "from 07xxxxxxxx NAME New account balance ..."
 */
public final class CustomerNames {

    // "from NAME 07xxxxxxxx "  -> group = name before the number
    private static final Pattern NAME_BEFORE_PHONE = Pattern.compile(
            "(?i)\\bfrom\\s+([A-Za-z][A-Za-z.'\\- ]{1,60}?)\\s+(?:\\+?254|0)\\s?[17]\\d{2}[\\d*xX ]{5,9}");

    // "2547xxxxxxxx - NAME on DATE"
    // group 1 = name between "- " and the " on"/" at " before the date.
    private static final Pattern NAME_AFTER_PHONE = Pattern.compile(
            "(?i)(?:\\+?254|0)[17]\\d{8}\\s*-\\s*([A-Za-z][A-Za-z.'\\- ]{1,60}?)(?=\\s+(?:on|at)\\b|[.,]|$)");

    // Name TRAILING the phone: "from 01xxxxxxxx NAME  New account balance is..."
    // group 1 = the name between the phone number and "New Account".
    private static final Pattern NAME_FROM_TILL = Pattern.compile(
            "(?i)from\\s+(?:\\+?254|0)\\s?[17]\\d{8}\\s+([A-Za-z][A-Za-z.'\\- ]{1,60}?)\\s*(?=[.,]|\\bnew\\s+account\\b|$)");

    // Any 07/01 phone in the SMS, possibly masked (the 9 characters after the prefix).
    private static final Pattern ANY_PHONE = Pattern.compile(
            "(?:\\+?254|0)\\s?([17][\\d*xX]{8})");

    private CustomerNames() {}

    /** Extract the customer name, or "" if none found. */
    public static String fromSms(String body) {
        if (body == null) return "";
        String raw = "";
        // The patterns are tried in this order and the first non-empty match wins.
        Matcher beforePhone = NAME_BEFORE_PHONE.matcher(body);
        if (beforePhone.find()) raw = beforePhone.group(1);

        if (raw.isEmpty()) {
            Matcher afterPhone = NAME_AFTER_PHONE.matcher(body);
            if (afterPhone.find()) raw = afterPhone.group(1);
        }
        if (raw.isEmpty()) {
            Matcher fromTill = NAME_FROM_TILL.matcher(body);
            if (fromTill.find()) raw = fromTill.group(1);
        }
        return titleCase(raw);
    }

    /**
     * The customer's name, but ONLY when this SMS shows a phone number that
     * can be THIS phone number (every visible digit agrees). Otherwise the
     * name must not be attributed to this phone, and "" is returned.
     */
    public static String nameFor(String body, String normalizedPhone) {
        String name = fromSms(body);
        if (name.isEmpty() || body == null || normalizedPhone == null) return "";
        // Brings the number to the local 10-digit form, e.g. 254712345678 becomes 0712345678.
        String phone = normalizedPhone.replaceAll("[^0-9]", "");
        if (phone.startsWith("254") && phone.length() == 12) {
            phone = "0" + phone.substring(3);
        }
        // Other lengths cannot be compared digit by digit, so no name is given.
        if (phone.length() != 10) return "";
        Matcher m = ANY_PHONE.matcher(body);
        while (m.find()) {
            String candidate = "0" + m.group(1).replace(" ", "");
            if (candidate.length() != 10) continue;
            boolean possiblySame = true;   // every visible character agrees
            for (int i = 0; i < 10; i++) {
                char a = candidate.charAt(i);
                // Masked characters (* or x) agree with any digit. "0712***678" matches 0712345678
                // but not 0799345678.
                if (Character.isDigit(a) && a != phone.charAt(i)) {
                    possiblySame = false;
                    break;
                }
            }
            // One agreeing number anywhere in the SMS is enough.
            if (possiblySame) return name;
        }
        return "";
    }

    /**
     * Build the name to save for a new customer: the first name (and the
     * second one too when {@code twoNames} is set), or "Customer" plus the
     * phone's last four digits when no name is known, followed by the ending.
     *
     * @param fullName as given in the SMS
     * @param phone    normalised number, e.g. 0712345678
     */
    public static String contactName(String fullName, String phone,
                                     boolean twoNames, String ending) {
        String displayName;
        String clean = titleCase(fullName);
        String[] parts = clean.split(" ");
        // titleCase("") splits to [""], so an unknown name lands here.
        if (parts.length == 0 || parts[0].isEmpty()) {
            // No name recognised: label them by their phone number instead.
            String p = phone == null ? "" : phone.replaceAll("[^0-9]", "");
            // e.g. 0712345678 gives "Customer 5678"; shorter numbers use all their digits.
            String tail = p.length() >= 4 ? p.substring(p.length() - 4) : p;
            displayName = "Customer " + tail;
        } else if (twoNames && parts.length >= 2) {
            displayName = parts[0] + " " + parts[1];
        } else {
            displayName = parts[0];
        }
        // Append the chosen ending, e.g. "Bingwa" (empty = save name only).
        String trail = ending == null ? "" : ending.trim();
        // e.g. "John Doe" with ending "Bingwa" gives "John Doe Bingwa", or "John Bingwa" when
        // twoNames is off.
        return trail.isEmpty() ? displayName : displayName + " " + trail;
    }

    public static String titleCase(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String w : s.trim().split("\\s+")) {
            // Drops digits, dots and other marks but keeps ' and -; words left empty are skipped.
            // e.g. " mary-ann O'NEIL 2" gives "Mary-ann O'neil".
            w = w.replaceAll("[^A-Za-z'\\-]", "");
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0)))
              .append(w.substring(1).toLowerCase(Locale.US));
        }
        return sb.toString();
    }
}
