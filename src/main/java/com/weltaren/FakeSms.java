package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/** Detects fake M-Pesa SMS: a confirmation-style message sent from a plain phone number.
 * Counts repeats per sender and blocks repeat offenders. */
public final class FakeSms {

    private static final String FAKE_SMS_PREFS = "fake_sms";
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000L;

    private FakeSms() {}

    /** Returns true when the SMS looks like a fake payment message and has been handled. */
    public static boolean check(Context context, String sender, String body) {
        // This stripped form only filters. Counters and blocking use the normalized number n.
        String s = sender == null ? "" : sender.toUpperCase().replaceAll("[^A-Z0-9]", "");
        // Only senders reducing to 9–13 digits go further. Alphanumeric sender IDs return false.
        if (s.isEmpty() || s.equals("MPESA") || !s.matches("\\d{9,13}")) return false;
        String b = body == null ? "" : body.toUpperCase();
        // It must look like an M-Pesa confirmation message to get this far.
        boolean looksLikeMpesa = b.contains("CONFIRMED") && b.contains("KSH")
                && (b.contains("RECEIVED") || b.contains("M-PESA") || b.contains("MPESA"));
        if (!looksLikeMpesa) return false;
        String n = MpesaParser.normalizePhone(sender);
        DatabaseHelper db = new DatabaseHelper(context);
        String code = MpesaParser.receiptOf(body);
        // A receipt already stored returns handled without counting or blocking.
        if (!code.isEmpty() && db.receiptExists(code)) {
            // Receipt already recorded: treat as handled without counting or blocking.
            return true;
        }
        SharedPreferences sp = context.getSharedPreferences(FAKE_SMS_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long firstSeen = sp.getLong("first_" + n, 0);
        int count;
        // A first sighting reads firstSeen as 0, so the gap exceeds WEEK (604,800,000 ms) and the
        // count restarts at 1. Later repeats keep the original firstSeen.
        if (now - firstSeen > WEEK) {
            count = 1;
        } else {
            count = sp.getInt("n_" + n, 0) + 1;
        }
        sp.edit().putLong("first_" + n, count != 1 ? firstSeen : now).putInt("n_" + n, count).apply();
        // A second fake from the same number within the window blocks it.
        boolean nowBlocked = count >= 2;
        if (nowBlocked) Blacklist.block(context, n);
        String msg = "Fake M-Pesa message from " + n
                + (code.isEmpty() ? "" : " (code " + code + ")") + " – no bundle sent"
                + (nowBlocked ? ". Number blocked after " + count + " tries." : ".");
        db.addLog(msg);
        ServerSync.alert(context, "fake_sms", msg);
        ShopCare.notify(context, 7320, "Fake M-Pesa message", msg);
        return true;
    }
}
