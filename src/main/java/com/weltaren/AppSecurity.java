package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The app's PIN lock. The PIN (4 to 8 digits) is kept only as a salted hash in its own preferences
 * file, which backups leave out. Five wrong PINs in a row block tries for 30 seconds. The lock is
 * due again once the app has been away for 5 minutes.
 */
public final class AppSecurity {
    private static final String PREFS = "app_security";
    private static final String SALT = "pin_salt";
    private static final String HASH = "pin_hash";
    private static final String FAILED = "failed_attempts";
    private static final String BLOCKED_UNTIL = "blocked_until";
    private static final long AWAY_MILLIS = 5 * 60_000L;

    /** When a screen last saw the app unlocked; 0 until the first unlock in this process. */
    private static volatile long lastUnlocked = 0;

    private AppSecurity() {}

    public static boolean validPin(String pin) {
        return pin != null && pin.matches("[0-9]{4,8}");
    }

    public static boolean isEnabled(Context context) {
        return !prefs(context).getString(HASH, "").isEmpty();
    }

    public static boolean setPin(Context context, String pin) {
        if (!validPin(pin)) return false;
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            boolean saved = prefs(context).edit()
                    .putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(HASH, Base64.encodeToString(ShopAccount.derive(pin, salt), Base64.NO_WRAP))
                    .putInt(FAILED, 0).putLong(BLOCKED_UNTIL, 0).commit();
            if (saved) markUnlocked();
            return saved;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Checks the PIN; a wrong one counts toward the lockout, and none is checked during it. */
    public static boolean verifyPin(Context context, String pin) {
        if (!isEnabled(context) || blockedSeconds(context) > 0) return false;
        SharedPreferences prefs = prefs(context);
        try {
            byte[] salt = Base64.decode(prefs.getString(SALT, ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString(HASH, ""), Base64.NO_WRAP);
            if (MessageDigest.isEqual(expected, ShopAccount.derive(pin == null ? "" : pin, salt))) {
                prefs.edit().putInt(FAILED, 0).putLong(BLOCKED_UNTIL, 0).apply();
                markUnlocked();
                return true;
            }
        } catch (Exception ignored) {
        }
        // Counted and blocked as ShopAccount does (same keys in this file).
        ShopAccount.recordFailure(prefs);
        return false;
    }

    public static boolean changePin(Context context, String oldPin, String newPin) {
        return validPin(newPin) && verifyPin(context, oldPin) && setPin(context, newPin);
    }

    public static boolean disable(Context context, String pin) {
        if (!verifyPin(context, pin)) return false;
        prefs(context).edit().clear().apply();
        return true;
    }

    public static int failedAttempts(Context context) {
        return prefs(context).getInt(FAILED, 0);
    }

    /** Seconds left in the lockout, rounded up; 0 when there is none. */
    public static long blockedSeconds(Context context) {
        long remaining = prefs(context).getLong(BLOCKED_UNTIL, 0) - System.currentTimeMillis();
        return remaining > 0 ? (remaining + 999) / 1000 : 0;
    }

    /** Called by the screens while they are shown: the app counts as unlocked from now. */
    public static void markUnlocked() {
        lastUnlocked = System.currentTimeMillis();
    }

    /** True when the lock is on and the app was never unlocked or has been away 5 minutes. */
    public static boolean lockDue(Context context) {
        return isEnabled(context) && System.currentTimeMillis() - lastUnlocked >= AWAY_MILLIS;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
