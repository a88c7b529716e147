package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shop's main settings, kept in "bingwa_prefs" (the file that backups carry): the worker
 * switch, auto replies, the agent's name, till and phone, hiding money, the selling SIM, the last
 * airtime balance read, and the offer codes waiting for a path check or a capture.
 */
public final class AppPrefs {
    private static final String PREFS = "bingwa_prefs";

    private AppPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isWorkerActive(Context c) { return prefs(c).getBoolean("worker_active", true); }
    public static void setWorkerActive(Context c, boolean on) { prefs(c).edit().putBoolean("worker_active", on).apply(); }

    public static boolean autoReplies(Context c) { return prefs(c).getBoolean("auto_replies", true); }
    public static void setAutoReplies(Context c, boolean on) { prefs(c).edit().putBoolean("auto_replies", on).apply(); }

    public static String agentName(Context c) { return prefs(c).getString("agent_name", ""); }
    public static String agentTill(Context c) { return prefs(c).getString("agent_till", ""); }
    public static String agentPhone(Context c) { return prefs(c).getString("agent_phone", ""); }

    /** Null values are stored as empty text and the others trimmed, so the getters never return null. */
    public static void setAgent(Context c, String name, String till, String phone) {
        prefs(c).edit().putString("agent_name", name == null ? "" : name.trim())
                .putString("agent_till", till == null ? "" : till.trim())
                .putString("agent_phone", phone == null ? "" : phone.trim()).apply();
    }

    public static boolean hideMoney(Context c) { return prefs(c).getBoolean("hide_money", false); }
    public static void setHideMoney(Context c, boolean on) { prefs(c).edit().putBoolean("hide_money", on).apply(); }

    /** The selling SIM's subscription id, or -1 when none is chosen. */
    public static int selectedSubscriptionId(Context c) { return prefs(c).getInt("selected_sub_id", -1); }
    public static void setSelectedSubscriptionId(Context c, int id) { prefs(c).edit().putInt("selected_sub_id", id).apply(); }
    public static String selectedSimLabel(Context c) { return prefs(c).getString("selected_sim_label", ""); }
    public static void setSelectedSimLabel(Context c, String label) {
        prefs(c).edit().putString("selected_sim_label", label == null ? "" : label).apply();
    }

    public static String liveAirtimeBalance(Context c) { return prefs(c).getString("live_airtime_balance", ""); }
    public static void setLiveAirtimeBalance(Context c, String balance) {
        prefs(c).edit().putString("live_airtime_balance", balance == null ? "" : balance).apply();
    }
    public static long balanceLastUpdated(Context c) { return prefs(c).getLong("balance_last_updated", 0); }
    public static void setBalanceLastUpdated(Context c, long at) { prefs(c).edit().putLong("balance_last_updated", at).apply(); }

    /** The offer code whose menu path is being checked ("" when none). */
    public static String learnPending(Context c) { return prefs(c).getString("learn_pending", ""); }
    public static void setLearnPending(Context c, String code) {
        prefs(c).edit().putString("learn_pending", code == null ? "" : code).apply();
    }
    public static void clearLearnPending(Context c) { prefs(c).edit().remove("learn_pending").apply(); }

    /** The offer code whose menus are being captured by hand ("" when none). */
    public static String capturePending(Context c) { return prefs(c).getString("capture_pending", ""); }
    public static void setCapturePending(Context c, String code) {
        prefs(c).edit().putString("capture_pending", code == null ? "" : code).apply();
    }
    public static void clearCapturePending(Context c) { prefs(c).edit().remove("capture_pending").apply(); }
}
