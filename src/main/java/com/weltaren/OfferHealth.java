package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** OfferHealth – switches off any bundle that keeps failing instead of letting one
 *  expired or broken bundle jam the whole queue.
 *
 *  When a bundle is switched off, its name, price, when and the reason are
 *  logged and sent to the owner, with where to switch it back on. */
public final class OfferHealth {

    /** Three failures in a row is not bad luck. */
    static final int FAIL_LIMIT = 3;

    private static final String PREFS = "offer_health";

    private OfferHealth() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Paused bundles as [code, reason, pausedAt millis]. */
    public static List<String[]> paused(Context c) {
        List<String[]> out = new ArrayList<String[]>();
        SharedPreferences sp = p(c);
        for (String k : sp.getAll().keySet()) {
            if (!k.startsWith("paused_")) continue;
            // "paused_" is 7 characters long, so this leaves only the offer code.
            String code = k.substring(7);
            Offer o = OfferRules.findByCode(code);
            if (o == null || o.active) {
                // The offer was removed or switched back on by hand, so this is stale
                sp.edit().remove(k).remove("pausedAt_" + code).apply();
                continue;
            }
            // The pause reason is the value of the "paused_" key. A missing pause time reads as 0.
            out.add(new String[]{code, sp.getString(k, ""),
                String.valueOf(sp.getLong("pausedAt_" + code, 0))});
        }
        return out;
    }

    /** The owner switched this bundle back on themselves, so it starts a clean count
     *  rather than a single new failure pushing it straight back over the limit. */
    public static void resumed(Context c, String code) {
        if (code == null) return;
        p(c).edit().remove("paused_" + code).remove("pausedAt_" + code)
            .remove("fail_" + code).apply();
    }

    /** A sale this bundle delivered should not be charged to it. */
    public static void ok(Context c, String offerCode) {
        if (c == null || offerCode == null || offerCode.isEmpty()) return;
        p(c).edit().remove("fail_" + offerCode).apply();
    }

    /** Record a failed sale, and switch the bundle off once it has failed enough times. */
    public static void failed(Context c, String offerCode, String reason) {
        if (c == null || offerCode == null || offerCode.isEmpty()) return;

        // A check is not a bundle
        if (WorkerPrefs.isVerify(c)) return;

        SharedPreferences sp = p(c);
        // The count holds consecutive failures only, because ok() clears it. With FAIL_LIMIT 3,
        // the first two failures store 1 and 2, and the third one switches the bundle off.
        int n = sp.getInt("fail_" + offerCode, 0) + 1;
        if (n < FAIL_LIMIT) {
            sp.edit().putInt("fail_" + offerCode, n).apply();
            return;
        }

        // Enough consecutive failures. Reset first, so even if the switching off
        // fails below it does not keep re-firing on every later sale.
        sp.edit().remove("fail_" + offerCode).apply();

        Offer o = OfferRules.findByCode(offerCode);
        // If the bundle is already off or no longer exists, there is nothing to switch off. Its
        // counter has still been cleared above.
        if (o == null || !o.active) return;

        DatabaseHelper db = new DatabaseHelper(c);
        // Save first, then rebuild OfferRules from the stored custom offers, so the switch-off
        // survives that reload.
        o.active = false;
        db.saveCustomOffer(o);
        OfferRules.loadCustom(db.customOffers());

        String name = OfferMatcher.coreName(o.name);
        String why = reason == null ? "" : reason;

        // Keep it so the owner can see it is off, and switch it back on from there
        sp.edit()
            .putString("paused_" + offerCode, reason == null ? "" : reason)
            .putLong("pausedAt_" + offerCode, System.currentTimeMillis())
            .apply();

        db.addLog("AUTO-PAUSE: " + name + " (KES " + o.amount + ") switched off after "
            + FAIL_LIMIT + " failed sales in a row. Last reason: " + why);

        // Each outward notice sits in its own try block, so one that throws cannot stop the rest.
        // The pause is already saved and logged before any of them run.
        try {
            ServerSync.alert(c, "offer_paused", name + " (KES " + o.amount
                + ") was paused after " + FAIL_LIMIT + " failed sales in a row: " + why);
        } catch (Exception e) {}

        try {
            ShopCare.notify(c, 7311,
                name + " paused – it keeps failing",
                "It failed " + FAIL_LIMIT + " times in a row, so other orders are not held "
                + "up. Check it under Offers, then switch it back on.");
        } catch (Exception e) {}

        try { ServerSync.kick(c); } catch (Exception e) {}
    }
}
