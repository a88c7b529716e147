/*
 * Keeps one shop account in a private SharedPreferences file: a phone normalized to 10 digits, a
 * salted PBKDF2 hash of a numeric passcode, a sign-in flag, a failure counter with a timed block,
 * and a salted hash of a recovery code. verify and resetWithRecovery both refuse while
 * blockedSeconds is positive, and both call recordFailure on a mismatch, so failures from either
 * path add to the same count toward the 30-second block. Each successful create, verify or reset
 * stores a hex login key as pending, and it stays until loginKeySent is called with the same key.
 * Pay method, pay account and care phone are read and written in a separate preferences file.
 */
package com.weltaren;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class ShopAccount {

    private static final String PREFS = "shop_account";
    private static final String CREATED = "created";
    private static final String SIGNED_IN = "signed_in";
    private static final String PHONE = "phone";
    private static final String SALT = "passcode_salt";
    private static final String HASH = "passcode_hash";
    /**
     * Consecutive failures across verify and resetWithRecovery; recordFailure sets it back to 0
     * when a block starts.
     */
    private static final String FAILED = "failed_attempts";
    /**
     * Wall-clock milliseconds; 0 or a past time means no block.
     */
    private static final String BLOCKED_UNTIL = "blocked_until";

    private static final String RC_SALT = "recovery_salt";
    private static final String RC_HASH = "recovery_hash";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Holds the hex login key until loginKeySent confirms the same value.
     */
    private static final String KEY_PENDING = "login_key_pending";

    private static final int MAX_ATTEMPTS = 5;
    private static final long BLOCK_MILLIS = 30_000L;
    private static final int ITERATIONS = 120_000;
    /**
     * In bits, so derive returns 32 bytes.
     */
    private static final int KEY_LENGTH = 256;

    private ShopAccount() {
    }

    public static boolean hasAccount(Context context) {
        return prefs(context).getBoolean(CREATED, false);
    }

    /**
     * SIGNED_IN counts only while an account exists.
     */
    public static boolean isSignedIn(Context context) {
        return hasAccount(context) && prefs(context).getBoolean(SIGNED_IN, false);
    }

    /**
     * Returns an empty string until create has stored a phone.
     */
    public static String phone(Context context) {
        return prefs(context).getString(PHONE, "");
    }

    /**
     * PBKDF2-HMAC-SHA1 with a fixed salt, 20,000 iterations and 256 bits, written as 64 lowercase
     * hex characters, so the same passcode always gives the same key. A null passcode is treated
     * as empty, and any exception returns an empty string.
     */
    public static String loginKey(String passcode) {
        try {
            char[] chars = (passcode == null ? "" : passcode).toCharArray();
            PBEKeySpec spec = new PBEKeySpec(chars, "bingwa-login-v1".getBytes("UTF-8"), 20000, 256);
            byte[] out = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            spec.clearPassword();
            StringBuilder b = new StringBuilder();
            for (byte v : out) {
                // %02x prints a negative byte as its unsigned value (-1 gives ff), so each byte
                // adds exactly two characters.
                b.append(String.format("%02x", v));
            }
            return b.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String pendingLoginKey(Context context) {
        return prefs(context).getString(KEY_PENDING, "");
    }

    public static void loginKeySent(Context context, String key) {
        // Clears only on a match, so a newer key stored by a later sign-in survives. The key must
        // not be null.
        if (key.equals(pendingLoginKey(context))) {
            prefs(context).edit().remove(KEY_PENDING).apply();
        }
    }

    public static boolean validPasscode(String passcode) {
        // The whole string must be 4 to 8 digits: 0123 passes, while 123 and 12a4 fail.
        return passcode != null && passcode.matches("[0-9]{4,8}");
    }

    public static boolean create(Context context, String phone, String passcode) {
        String cleanPhone = normalizePhone(phone);
        // The phone must normalize to exactly 10 digits.
        if (cleanPhone.length() != 10 || !validPasscode(passcode)) {
            return false;
        }
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // Signs in at once and resets any earlier failures or block. apply writes to disk
            // later, so true can be returned before the write lands.
            prefs(context).edit()
                    .putBoolean(CREATED, true)
                    .putBoolean(SIGNED_IN, true)
                    .putString(PHONE, cleanPhone)
                    .putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(HASH, Base64.encodeToString(derive(passcode, salt), Base64.NO_WRAP))
                    .putInt(FAILED, 0)
                    .putLong(BLOCKED_UNTIL, 0)
                    .putString(KEY_PENDING, loginKey(passcode))
                    .apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean verify(Context context, String phone, String passcode) {
        SharedPreferences prefs = prefs(context);
        // An absent or blocked account is refused without adding a failure.
        if (!hasAccount(context) || blockedSeconds(context) > 0) {
            return false;
        }
        // A wrong phone counts as a failure, the same as a wrong passcode.
        if (!phone(context).equals(normalizePhone(phone))) {
            recordFailure(prefs);
            return false;
        }
        try {
            byte[] salt = Base64.decode(prefs.getString(SALT, ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString(HASH, ""), Base64.NO_WRAP);
            byte[] candidate = derive(passcode == null ? "" : passcode, salt);
            // The comparison takes the same time wherever the bytes differ.
            if (MessageDigest.isEqual(expected, candidate)) {
                prefs.edit()
                        .putString(KEY_PENDING, loginKey(passcode))
                        .putBoolean(SIGNED_IN, true)
                        .putInt(FAILED, 0)
                        .putLong(BLOCKED_UNTIL, 0)
                        .apply();
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached on a mismatch and on any exception, such as stored text that is not valid
        // Base64.
        recordFailure(prefs);
        return false;
    }

    public static void signOut(Context context) {
        prefs(context).edit().putBoolean(SIGNED_IN, false).apply();
    }

    public static long blockedSeconds(Context context) {
        long until = prefs(context).getLong(BLOCKED_UNTIL, 0);
        long remaining = until - System.currentTimeMillis();
        // Rounds up to whole seconds: 1 ms left gives 1, 30,000 ms gives 30, 30,001 ms gives 31.
        return remaining > 0 ? (remaining + 999) / 1000 : 0;
    }

    public static int failedAttempts(Context context) {
        return prefs(context).getInt(FAILED, 0);
    }

    public static String normalizePhone(String phone) {
        // Strips non-digits first, then writes two forms with a leading zero: "+254 712 345 678"
        // becomes 254712345678 and then 0712345678, and 712345678 becomes 0712345678. Any other
        // digit string is returned as it is, so callers check its length.
        String clean = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (clean.startsWith("254") && clean.length() == 12) {
            return "0" + clean.substring(3);
        }
        if ((clean.startsWith("7") || clean.startsWith("1")) && clean.length() == 9) {
            return "0" + clean;
        }
        return clean;
    }

    static void recordFailure(SharedPreferences prefs) {
        int failed = prefs.getInt(FAILED, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit().putInt(FAILED, failed);
        // On the fifth failure the count goes back to 0 and a 30-second block starts, so the next
        // round again allows five tries.
        if (failed >= MAX_ATTEMPTS) {
            // This second put of FAILED on the same editor replaces the incremented value.
            editor.putInt(FAILED, 0).putLong(BLOCKED_UNTIL, System.currentTimeMillis() + BLOCK_MILLIS);
        }
        editor.apply();
    }

    static byte[] derive(String passcode, byte[] salt) throws Exception {
        // The passcode must not be null; clearPassword runs in finally even when derivation
        // throws.
        PBEKeySpec spec = new PBEKeySpec(passcode.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasRecoveryCode(Context context) {
        // Only the hash and salt are stored here, never the code itself.
        return !prefs(context).getString(RC_HASH, "").isEmpty();
    }

    @SuppressLint("ApplySharedPref")
    public static String newRecoveryCode(Context context) {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                code.append('-');
            }
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        try {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            prefs(context).edit()
                    .putString(RC_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(RC_HASH, Base64.encodeToString(derive(cleanCode(code.toString()), salt),
                            Base64.NO_WRAP))
                    .commit();
            return code.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    @SuppressLint("ApplySharedPref")
    public static String resetWithRecovery(Context context, String phone, String code, String newPasscode) {
        SharedPreferences prefs = prefs(context);
        // An invalid new passcode is rejected before any check, so it adds no failure.
        if (!hasAccount(context) || blockedSeconds(context) > 0 || !validPasscode(newPasscode)) {
            return null;
        }
        boolean ok = false;
        try {
            if (phone(context).equals(normalizePhone(phone)) && hasRecoveryCode(context)) {
                byte[] salt = Base64.decode(prefs.getString(RC_SALT, ""), Base64.NO_WRAP);
                byte[] expected = Base64.decode(prefs.getString(RC_HASH, ""), Base64.NO_WRAP);
                ok = MessageDigest.isEqual(expected, derive(cleanCode(code), salt));
            }
        } catch (Exception ignored) {
            ok = false;
        }
        if (!ok) {
            recordFailure(prefs);
            return null;
        }
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            prefs.edit()
                    .putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(HASH, Base64.encodeToString(derive(newPasscode, salt), Base64.NO_WRAP))
                    .putString(KEY_PENDING, loginKey(newPasscode))
                    .putBoolean(SIGNED_IN, true)
                    .putInt(FAILED, 0)
                    .putLong(BLOCKED_UNTIL, 0)
                    .commit();
        } catch (Exception ignored) {
            return null;
        }
        // Keep the app lock PIN in step with the new passcode.
        if (AppSecurity.isEnabled(context)) {
            AppSecurity.setPin(context, newPasscode);
        }
        // Issues a new code, so the code just used stops matching.
        return newRecoveryCode(context);
    }

    private static String cleanCode(String code) {
        // For example, " abcd-efgh " becomes ABCDEFGH.
        return code == null ? "" : code.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    public static String payMethod(Context context) {
        String m = context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE)
                .getString("pay_method", "TILL");
        // Anything other than PAYBILL, including no stored value, reads as TILL.
        return "PAYBILL".equals(m) ? "PAYBILL" : "TILL";
    }

    public static String payAccount(Context context) {
        return context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE)
                .getString("pay_account", "");
    }

    public static String carePhone(Context context) {
        return context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE)
                .getString("care_phone", "");
    }

    public static void savePayDetails(Context context, String method, String account,
            String carePhone) {
        // Values are normalized on write: the method becomes PAYBILL or TILL, and null text is
        // saved as empty, other text trimmed.
        context.getSharedPreferences("bingwa_prefs", Context.MODE_PRIVATE).edit()
                .putString("pay_method", "PAYBILL".equals(method) ? "PAYBILL" : "TILL")
                .putString("pay_account", account == null ? "" : account.trim())
                .putString("care_phone", carePhone == null ? "" : carePhone.trim())
                .apply();
    }

    public static String payLabel(String method) {
        return "PAYBILL".equals(method) ? "Paybill" : "Till (Buy Goods)";
    }
}
