/*
 * Works out token prices, pack sizes, plan lists and promotion bonuses from the server price JSON,
 * which is read and parsed afresh on every call. Each field falls back to the constants here when
 * the JSON is absent, malformed or holds no usable value. The overloads without a Context ignore
 * the server and any bonus, and use the fixed rate alone.
 */
package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Token pricing, unlimited plans and the seller's Safaricom number receiving payments. */
public final class TokenSales {
    public static final String SELLER_PHONE = "0700000000";
    public static final String SELLER_NAME = "Token Shop";
    public static final String SELLER_WHATSAPP = "254700000000";
    public static final int TOKENS_PER_KES = 10;
    /**
     * Also used when the server list exists but holds no positive entry.
     */
    public static final int[] PACKS = { 500, 1000 }; // fallback only

    // Fallback plans used when the server prices have no plan list.
    private static final Object[][] PLANS = {
        { "Daily unlimited", 1, 20 },
        { "Weekly unlimited", 7, 150 },
        { "Monthly unlimited", 30, 750 }
    };

    private TokenSales() {}

    /** Dynamic prices from the server, or null while not yet loaded. */
    private static JSONObject prices(Context context) {
        // A null context, an empty or null string, or a parse error all give null, which makes
        // every caller use its fallback.
        try {
            String json = context == null ? "" : ServerSync.tokenPricesJson(context);
            return (json == null || json.isEmpty()) ? null : new JSONObject(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static int perKes(Context context) {
        JSONObject p = prices(context);
        int value = p == null ? 0 : p.optInt("per_kes", 0);
        // A missing, zero or negative per_kes falls back to 10 tokens per KES.
        return value > 0 ? value : TOKENS_PER_KES;
    }

    public static int[] packs(Context context) {
        JSONObject p = prices(context);
        JSONArray arr = p == null ? null : p.optJSONArray("packs");
        // A clone is returned so that callers cannot change the shared fallback array.
        if (arr == null) return PACKS.clone();
        List<Integer> out = new ArrayList<>();
        // Keeps at most four positive values, in server order, and silently skips zero or negative
        // ones.
        for (int i = 0; i < arr.length() && out.size() < 4; i++) {
            int value = arr.optInt(i, 0);
            if (value > 0) out.add(value);
        }
        if (out.isEmpty()) return PACKS.clone();
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    /** Each entry is {name, days, kesPrice}. */
    public static List<Object[]> plans(Context context) {
        // Fallback rows are copied into fresh arrays so that callers cannot alter PLANS.
        List<Object[]> list = new ArrayList<>();
        JSONObject p = prices(context);
        JSONArray arr = p == null ? null : p.optJSONArray("plans");
        if (arr == null) {
            for (Object[] plan : PLANS) list.add(new Object[] { plan[0], plan[1], plan[2] });
            return list;
        }
        // At most four valid plans are kept. Entries that are not objects, or that have
        // non-positive days or kes, are skipped. A missing name is derived from days, so 14 days
        // gives "14-day unlimited".
        for (int i = 0; i < arr.length() && list.size() < 4; i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            int days = item.optInt("days", 0);
            int kes = item.optInt("kes", 0);
            if (days <= 0 || kes <= 0) continue;
            String name = item.optString("name", "");
            if (name.isEmpty()) {
                if (days == 1) name = "Daily unlimited";
                else if (days == 7) name = "Weekly unlimited";
                else if (days == 30) name = "Monthly unlimited";
                else name = days + "-day unlimited";
            }
            list.add(new Object[] { name, days, kes });
        }
        return list;
    }

    public static int priceFor(Context context, int tokenAmount) {
        // Rounds up and charges at least 1 KES: 105 tokens at 10 per KES gives 11, and 0 tokens
        // gives 1.
        return Math.max(1, (int) Math.ceil(tokenAmount / (double) perKes(context)));
    }

    public static int tokensForKes(Context context, int kesAmount) {
        // Negative amounts count as 0. At 10 per KES with a 20% bonus, 50 KES gives 500 tokens,
        // then 600.
        return withBonus(context, Math.max(0, kesAmount) * perKes(context));
    }

    /** Active promotion percentage (0 when none is running). */
    public static int bonusPct(Context context) {
        JSONObject p = prices(context);
        if (p == null) return 0;
        // The percentage is clamped to 0–100 and counts only while bonus_until, in epoch
        // milliseconds, lies in the future.
        int pct = Math.min(100, Math.max(0, p.optInt("bonus_pct", 0)));
        return (pct > 0 && p.optLong("bonus_until", 0) > System.currentTimeMillis()) ? pct : 0;
    }

    /** Deadline of the active promotion in ms (0 when none is running). */
    public static long bonusUntil(Context context) {
        JSONObject p = prices(context);
        // Returns 0 once bonusPct reports no active promotion, even if bonus_until is still
        // stored.
        return (bonusPct(context) > 0 && p != null) ? p.optLong("bonus_until", 0) : 0;
    }

    public static int withBonus(Context context, int tokens) {
        int pct = bonusPct(context);
        // Long arithmetic avoids overflow for large purchases at higher rates.
        return pct > 0 ? tokens + (int) ((long) tokens * pct / 100) : tokens;
    }

    public static int priceFor(int tokenAmount) {
        return Math.max(1, (int) Math.ceil(tokenAmount / (double) TOKENS_PER_KES));
    }

    public static int tokensForKes(int kesAmount) {
        return Math.max(0, kesAmount) * TOKENS_PER_KES;
    }
}
