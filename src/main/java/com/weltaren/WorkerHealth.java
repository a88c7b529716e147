/*
 * Runs a fixed series of checks in inspect, one after another, and turns each into an Item.
 * Inspect also keeps two counters as it goes: every failing check adds to problems, and a failing
 * critical check also adds to critical. The items and both counters are then packed into a Report,
 * which turns them into a health verdict and a short summary. Reading the token and queue figures
 * relies on DatabaseHelper.
 */
package com.weltaren;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only health inspection of the worker. It does not change worker state.
 */
public final class WorkerHealth {
    private WorkerHealth() {
    }

    public static Report inspect(Context context) {
        List<Item> items = new ArrayList<>();
        int problems = 0;
        int critical = 0;

        boolean accessibilityEnabled = accessibilityEnabled(context);
        items.add(new Item("USSD Accessibility",
                accessibilityEnabled ? "Enabled and ready" : "Disabled; automatic USSD cannot complete",
                accessibilityEnabled, true));
        // A failed critical check raises both counters, so criticalProblems can never exceed
        // problems.
        if (!accessibilityEnabled) { problems++; critical++; }

        boolean smsAccess = granted(context, Manifest.permission.RECEIVE_SMS)
                && granted(context, Manifest.permission.READ_SMS);
        items.add(new Item("M-Pesa SMS Permission",
                smsAccess ? "SMS access granted" : "SMS permission is missing",
                smsAccess, true));
        if (!smsAccess) { problems++; critical++; }

        boolean callPermission = granted(context, Manifest.permission.CALL_PHONE);
        items.add(new Item("USSD Call Permission",
                callPermission ? "Call permission granted" : "Call permission is missing",
                callPermission, true));
        if (!callPermission) { problems++; critical++; }

        boolean workerActive = AppPrefs.isWorkerActive(context);
        items.add(new Item("Worker Status",
                workerActive ? "Worker is active" : "Worker is paused",
                workerActive, false));
        // A paused worker only raises problems, so on its own it shows up as a warning.
        if (!workerActive) problems++;

        boolean activeSim = hasActiveSim(context);
        items.add(new Item("Transaction SIM",
                activeSim ? "An active SIM is available" : "No accessible active SIM found",
                activeSim, true));
        if (!activeSim) { problems++; critical++; }

        DatabaseHelper db = new DatabaseHelper(context);
        int tokens = db.tokenBalance();
        // Tokens are usable with at least 10 tokens or an active plan. With 5 tokens and no plan,
        // the check raises problems only. With 0 tokens and no plan, it also raises critical.
        boolean tokenUsable = tokens >= 10 || db.planActive();
        // The item's critical flag follows tokens <= 0 alone. So 0 tokens with an active plan
        // gives a healthy item that is flagged critical, and neither counter moves.
        items.add(new Item("Processing Tokens", tokens + " token(s) available",
                tokenUsable, tokens <= 0));
        if (!tokenUsable) {
            problems++;
            if (tokens <= 0) critical++;
        }

        // 5 * 60 * 1000 = 300000 ms, the same five minutes the detail text mentions.
        int staleJobs = db.countStuckUssdJobs(5L * 60L * 1000L);
        boolean queueHealthy = staleJobs == 0;
        items.add(new Item("USSD Queue",
                queueHealthy ? "No stuck USSD jobs" : staleJobs + " job(s) running over 5 minutes",
                queueHealthy, true));
        if (!queueHealthy) { problems++; critical++; }

        int reviews = db.countStatus("REVERSAL_REVIEW");
        boolean reversalsClear = reviews == 0;
        items.add(new Item("Reversal Reviews",
                reversalsClear ? "No reversal reviews pending" : reviews + " reversal(s) need review",
                reversalsClear, false));
        if (!reversalsClear) problems++;

        return new Report(items, problems, critical);
    }

    public static boolean accessibilityEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null or blank setting means no accessibility service is enabled at all.
        if (enabled == null || enabled.trim().isEmpty()) return false;
        ComponentName expected = new ComponentName(context, UssdAutomationService.class);
        String full = expected.flattenToString();
        String shortName = expected.flattenToShortString();
        // The setting lists the enabled services. Matching is a case-insensitive substring test
        // that accepts the full, short, or package-plus-lowercase-class form of the component
        // name.
        String lower = enabled.toLowerCase();
        return lower.contains(full.toLowerCase())
                || lower.contains(shortName.toLowerCase())
                || lower.contains(context.getPackageName().toLowerCase() + "/.ussdautomationservice");
    }

    private static boolean hasActiveSim(Context context) {
        // Without READ_PHONE_STATE this reports no SIM instead of querying the subscription list.
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) return false;
        try {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            if (manager == null) return false;
            List<SubscriptionInfo> active = manager.getActiveSubscriptionInfoList();
            return active != null && !active.isEmpty();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Healthy and critical are independent. Critical says how serious the item would be if it
     * failed, not whether it failed.
     */
    public static final class Item {
        public final String title;
        public final String detail;
        public final boolean healthy;
        public final boolean critical;

        public Item(String title, String detail, boolean healthy, boolean critical) {
            this.title = title;
            this.detail = detail;
            this.healthy = healthy;
            this.critical = critical;
        }
    }

    /**
     * Items keep the order in which inspect ran its checks, and the two counts come straight from
     * inspect's counters.
     */
    public static final class Report {
        public final List<Item> items;
        public final int problems;
        public final int criticalProblems;

        Report(List<Item> items, int problems, int criticalProblems) {
            this.items = items;
            this.problems = problems;
            this.criticalProblems = criticalProblems;
        }

        public boolean isHealthy() {
            return problems == 0;
        }

        /**
         * Critical problems take priority over warnings. With problems 3 and criticalProblems 1
         * this returns "1 critical problem(s)"; with problems 2 and criticalProblems 0 it returns
         * "2 warning(s)".
         */
        public String summary() {
            if (isHealthy()) return "All systems operational";
            if (criticalProblems > 0) return criticalProblems + " critical problem(s)";
            return problems + " warning(s)";
        }
    }
}
