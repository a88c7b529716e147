/*
 * Reports whether the app's USSD automation accessibility service is switched on by matching its
 * flattened component name against the system's enabled list; status turns that into a display
 * label.
 */
package com.weltaren;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

public final class AccessibilityHealth {
    private AccessibilityHealth() {}

    public static boolean isEnabled(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null || enabledServices.trim().isEmpty()) return false;
        String expected = new ComponentName(context, UssdAutomationService.class).flattenToString();
        // The setting holds colon-separated component names, compared case-insensitively.
        for (String enabled : enabledServices.split(":")) {
            if (expected.equalsIgnoreCase(enabled.trim())) return true;
        }
        return false;
    }

    public static String status(Context context) {
        return isEnabled(context) ? "READY" : "ACTION REQUIRED";
    }
}
