package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bundle catalogues you can download from.
 *
 * The server catalogue (read from ServerSync.catalogFile) wins when present; ITEMS below
 * is the built-in offline fallback.
 *
 * The server catalogue is filtered twice: Safaricom paths (OfferPolicy) and the RETIRED
 * list. Item.cost is what the package costs; price is the displayed price, used as the
 * cost only when no cost is on file.
 */
public final class OfferCatalog {

    public static final String DATA = "DATA";
    public static final String MINUTES = "MINUTES";
    public static final String SMS = "SMS";

    /**
     * One catalogue line. price is what the client sees, and cost is what the package costs,
     * falling back to price. Only backup, cost, hours, popular and fallback change after
     * construction.
     */
    public static final class Item {
        public final String code;
        public final String name;
        public final String kind;
        public final String validity;
        public final String channel;
        public final int price;
        public final String ussd;
        public final String option;
        public boolean backup;      // backup lines are left out of slotMates
        public int cost;            // what the package costs
        public int[] hours;
        /** Flagged as popular. */
        public boolean popular;
        /**
         * When this package's daily Safaricom limit is hit, which one to dial instead.
         * "" means none is published.
         */
        public String fallback = "";

        Item(String code, String name, String kind, String validity,
             String channel, int price, String ussd, String option) {
            this.code = code;
            this.name = name;
            this.kind = kind;
            this.validity = validity;
            this.channel = channel;
            this.price = price;
            this.ussd = ussd;
            this.option = option;
        }

        /**
         * The hours this offer is sold: its own hours when set, else the catalogue's
         * default window. null means no fixed window.
         */
        public int[] sellHours() {
            // Returns a copy so callers cannot alter the item's own hours. Index 0 is the start
            // and 1 the end, in minutes since midnight.
            if (hours != null) return new int[]{hours[0], hours[1]};
            return OfferCatalog.defaultHours(code);
        }

        /** This package is sold over the Bingwa dealer code (*180). */
        public boolean isBingwa() {
            // Any *180 path counts, including the plain "*180#" lines of the 30-day bundles.
            return ussd.startsWith("*180");
        }

        public String title() {
            return name + "  •  " + validity;
        }

        /**
         * The name a client should see for this line. Bingwa lines (*180 ...) get labelled
         * plainly, e.g. "1GB Data"; others also name their channel and USSD code.
         */
        public String offerName() {
            // A data name that already names a bundle (e.g. "250MB + 30 SMS") is left as given.
            String base = "DATA".equals(kind) && !name.contains("+") ? (name + " Data") : name;
            // e.g. "1GB" on Bingwa gives "1GB Data", and "1GB" Gift on *544# gives "1GB Data –
            // Gift *544#". An SMS item with no channel gives "20 SMS – *188#".
            if (isBingwa()) return base;
            return base + " – " + (channel.isEmpty() ? ussd : channel + " " + ussd);
        }

        public Offer toOffer() {
            Offer o = new Offer(code, offerName(), kind, price, validity, ussd, option);
            o.ussdCode = ussd;
            o.active = true;           // a download starts active
            return o;
        }
    }

    private static final Map<String, Integer> COSTS = new HashMap<>();
    private static final Map<String, int[]> DEFAULT_HOURS = new HashMap<>();
    private static final Map<String, String> DEFAULT_FALLBACK = new HashMap<>();

    public static final Item[] ITEMS;

    private static final Set<String> POPULAR = new HashSet<>(Arrays.asList(
            "SP_DATA_1GB_1H",
            "SP_DATA_250MB_24H",
            "SP_DATA_15GB_3H",
            "SP_DATA_1GB_MID",
            "SP_DATA_15GB_24H",
            "SP_DATA_400MB_7D",
            "ST_45MIN3H_444",
            "ST_50MIN_MID",
            "ST_200SMS_1D",
            "ST_1000SMS_7D"));

    /** Codes retired from the catalogue: never loaded from the server and removed by retire. */
    public static final Set<String> RETIRED = new HashSet<>(Arrays.asList(
            "ST_1000SMS_30D", "ST_1GB1H_PATAMORE", "ST_250MB_WA_24H", "ST_1GB1H_TUNUKIWA",
            "ST_1GB1H_555", "ST_1GB1H_NORMAL544", "ST_1GB1H_NOTIF555", "ST_1GB1H_NORMAL555",
            "ST_1GB1H_544", "ST_1GB1H_100", "ST_15GB3H_555", "ST_15GB3H_MULTI",
            "ST_750MB_WA_24H", "ST_2GB24H_MULTI", "ST_2GB24H_555", "ST_4GB_24H",
            "ST_5GB_3D", "ST_2GB_150_7D", "ST_25GB_7D", "ST_45MIN3H_444", "ST_350FLEX_2H",
            "ST_45MIN3H_544", "ST_45MIN3H_544B", "ST_20MIN_MID", "ST_50MIN_MID",
            "ST_200CREDO_MID", "ST_50MIN_MID_EASY", "ST_60MIN_MID", "ST_100MIN_MID",
            "ST_250MIN_7D", "ST_500MIN_7D", "ST_200MIN_7D_EASY", "ST_1250MIN_30D"));

    static {
        COSTS.put("ST_1GB1H_GIFT", 20);
        COSTS.put("ST_20SMS_1D", 5);
        COSTS.put("ST_200SMS_1D", 10);
        COSTS.put("ST_100SMS_7D", 20);
        COSTS.put("ST_1000SMS_7D", 30);
        COSTS.put("ST_1500SMS_30D", 100);
        COSTS.put("ST_3500SMS_30D", 200);
        COSTS.put("ST_2GB24H_GIFT", 100);
        COSTS.put("ST_250MB30SMS_PATAMORE", 20);
        COSTS.put("ST_750MB40SMS_PATAMORE", 50);
        COSTS.put("ST_15GB40SMS_PATAMORE", 99);
        COSTS.put("SP_DATA_400MB_7D", 50);
        COSTS.put("ST_300MIN_30D", 500);
        COSTS.put("ST_400MIN_30D", 500);
        COSTS.put("ST_400MIN400SMS_30D", 500);
        COSTS.put("ST_20GB_100MIN_30D", 1000);
        COSTS.put("ST_800MIN_30D", 1000);
        COSTS.put("ST_1000MIN1000SMS_30D", 1000);
        COSTS.put("ST_50MIN_MID_ET", 50);
        COSTS.put("ST_100MIN_MID_ET", 100);
        COSTS.put("ST_200MIN_7D_ET", 250);
        COSTS.put("ST_500MIN_7D_ET", 500);
        COSTS.put("ST_1000MIN_30D_ET", 1000);
        COSTS.put("ST_400MIN400SMS_30D_ET", 500);
        COSTS.put("ST_1000MIN1000SMS_30D_ET", 1000);
        COSTS.put("ST_2200MIN2000SMS_30D_ET", 2000);
        COSTS.put("ST_4000MIN4000SMS_30D_ET", 3000);

        COSTS.put("SP_DATA_400MB_1H", 20);
        COSTS.put("SP_DATA_750MB_SMS_NIGHT", 50);
        COSTS.put("ST_250MB30SMS_PATAMORE_NIGHT", 20);
        COSTS.put("SP_DATA_1GB_1H", 20);
        COSTS.put("SP_DATA_250MB_24H", 20);
        COSTS.put("SP_DATA_750MB_SMS", 50);
        COSTS.put("SP_DATA_15GB_24H", 99);
        COSTS.put("SP_DATA_1GB_MID", 55);
        COSTS.put("SP_DATA_15GB_3H", 50);
        COSTS.put("ST_8GB_400MIN_30D", 1000);
        COSTS.put("ST_10GB_30D", 1000);
        COSTS.put("ST_15GB3H_PATAMORE", 50);
    }

    public static final String[] BUCKET_NAMES = {
            "A few hours",
            "Till midnight & 24 hours",
            "2 to 7 days",
            "30 days"
    };

    // ----- Default selling windows (minutes since midnight) -----
    private static final int[] NIGHT_HOURS = {1380, 1140};   // 23:00 to 19:00

    static {
        // Codes not listed here have no fixed window.
        DEFAULT_HOURS.put("SP_DATA_1GB_1H", NIGHT_HOURS);
        // 1140 to 1380 is 19:00 to 23:00 (19×60 and 23×60), the hours NIGHT_HOURS leaves out.
        DEFAULT_HOURS.put("SP_DATA_400MB_1H", new int[]{1140, 1380});
        DEFAULT_HOURS.put("SP_DATA_15GB_3H", NIGHT_HOURS);
        DEFAULT_HOURS.put("SP_DATA_750MB_SMS_NIGHT", new int[]{1140, 1380});
        DEFAULT_HOURS.put("ST_1GB1H_GIFT", NIGHT_HOURS);
        DEFAULT_HOURS.put("ST_250MB30SMS_PATAMORE_NIGHT", new int[]{1140, 1380});
    }

    // ----- Last-resort fallbacks (fallbackFor): used when the catalogue item names none. -----

    static {
        DEFAULT_FALLBACK.put("SP_DATA_1GB_1H", "ST_1GB1H_GIFT");
        DEFAULT_FALLBACK.put("SP_DATA_400MB_1H", "ST_250MB30SMS_PATAMORE_NIGHT");
        DEFAULT_FALLBACK.put("SP_DATA_250MB_24H", "ST_250MB30SMS_PATAMORE");
        DEFAULT_FALLBACK.put("SP_DATA_750MB_SMS", "ST_750MB40SMS_PATAMORE");
        DEFAULT_FALLBACK.put("SP_DATA_400MB_7D", "ST_750MB40SMS_PATAMORE");
        DEFAULT_FALLBACK.put("SP_DATA_750MB_SMS_NIGHT", "ST_750MB40SMS_PATAMORE");
        DEFAULT_FALLBACK.put("SP_DATA_15GB_3H", "ST_750MB40SMS_PATAMORE");
        DEFAULT_FALLBACK.put("SP_DATA_1GB_MID", "ST_750MB40SMS_PATAMORE");
        // ST_15GB_WA_24H is not in ITEMS, so this fallback resolves only when the server catalogue
        // lists it. Otherwise applyFallbacks skips it.
        DEFAULT_FALLBACK.put("SP_DATA_15GB_24H", "ST_15GB_WA_24H");
    }

    // ----- Built-in catalogue -----

    static {
        ITEMS = new Item[]{
                data("SP_DATA_1GB_1H", "1GB", "1 Hour", "Bingwa", 19, bingwaUssd("1"), "1"),
                data("SP_DATA_400MB_1H", "400MB", "1 Hour", "Bingwa", 19, bingwaUssd("1"), "1"),
                data("SP_DATA_750MB_SMS_NIGHT", "750MB + 50 SMS", "24 Hours", "Bingwa", 52, bingwaUssd("3"), "3"),
                data("ST_250MB30SMS_PATAMORE_NIGHT", "250MB + 30 SMS", "24 Hours", "PataMore", 24, "*544#", ""),
                data("ST_1GB1H_GIFT", "1GB", "1 Hour", "Gift", 24, "*544#", ""),
                data("SP_DATA_250MB_24H", "250MB", "24 Hours", "Bingwa", 20, bingwaUssd("2"), "2"),
                data("SP_DATA_750MB_SMS", "750MB + 50 SMS", "24 Hours", "Bingwa", 50, bingwaUssd("3"), "3"),
                data("SP_DATA_400MB_7D", "400MB", "7 Days", "Bingwa", 51, bingwaUssd("4"), "4"),
                data("SP_DATA_15GB_3H", "1.5GB", "3 Hours", "Bingwa", 52, bingwaUssd("7"), "7"),
                data("SP_DATA_1GB_MID", "1GB", "Till Midnight", "Bingwa", 55, bingwaUssd("6"), "6"),
                data("SP_DATA_15GB_24H", "1.5GB", "24 Hours", "Bingwa", 99, bingwaUssd("5"), "5"),
                data("ST_250MB30SMS_PATAMORE", "250MB + 30 SMS", "24 Hours", "PataMore", 25, "*544#", ""),
                data("ST_750MB40SMS_PATAMORE", "750MB + 40 SMS", "24 Hours", "PataMore", 57, "*544#", ""),
                data("ST_15GB40SMS_PATAMORE", "1.5GB + 40 SMS", "24 Hours", "PataMore", 115, "*544#", ""),
                data("ST_2GB24H_GIFT", "2GB", "24 Hours", "Gift", 100, "*544#", ""),
                minutes("ST_50MIN_MID_ET", "50 Minutes", "Till Midnight", "Easy-Talk", 60, "*444#"),
                minutes("ST_100MIN_MID_ET", "100 Minutes", "Till Midnight", "Easy-Talk", 120, "*444#"),
                minutes("ST_200MIN_7D_ET", "200 Minutes", "7 Days", "Easy-Talk", 275, "*444#"),
                minutes("ST_500MIN_7D_ET", "500 Minutes", "7 Days", "Easy-Talk", 525, "*444#"),
                minutes("ST_1000MIN_30D_ET", "1000 Minutes", "30 Days", "Easy-Talk", 1050, "*444#"),
                minutes("ST_400MIN400SMS_30D_ET", "400 Minutes + 400 SMS", "30 Days", "Easy-Talk", 550, "*444#"),
                minutes("ST_1000MIN1000SMS_30D_ET", "1000 Minutes + 1000 SMS", "30 Days", "Easy-Talk", 1200, "*444#"),
                minutes("ST_2200MIN2000SMS_30D_ET", "2200 Minutes + 2000 SMS", "30 Days", "Easy-Talk", 2500, "*444#"),
                minutes("ST_4000MIN4000SMS_30D_ET", "4000 Minutes + 4000 SMS", "30 Days", "Easy-Talk", 3500, "*444#"),
                data("ST_25GB_30D", "2.5GB", "30 Days", "Bingwa", 250, "*180#", ""),
                data("ST_7GB_30D", "7GB", "30 Days", "Bingwa", 500, "*180#", ""),
                data("ST_3GB_300_30D", "3GB + 300 Minutes + 300 SMS", "30 Days", "Bingwa", 580, "*180#", ""),
                data("ST_21GB_30D", "21GB", "30 Days", "Bingwa", 1000, "*180#", ""),
                data("ST_20GB_100MIN_30D", "20GB + 100 Minutes", "30 Days", "Bingwa", 1002, "*180#", ""),
                data("ST_6GB_550_30D", "6GB + 550 Minutes + 550 SMS", "30 Days", "Bingwa", 1100, "*180#", ""),
                data("ST_8GB_400MIN_30D", "8GB + 400 Minutes", "30 Days", "Bingwa", 1001, "*180#", ""),
                data("ST_10GB_30D", "10GB", "30 Days", "Bingwa", 1010, "*180#", ""),
                minutes("ST_400MIN_30D", "400 Minutes", "30 Days", "Bingwa", 502, "*180#"),
                minutes("ST_400MIN400SMS_30D", "400 Minutes + 400 SMS", "30 Days", "Bingwa", 503, "*180#"),
                minutes("ST_1000MIN1000SMS_30D", "1000 Minutes + 1000 SMS", "30 Days", "Bingwa", 1004, "*180#"),
                minutes("ST_300MIN_30D", "300 Minutes", "30 Days", "Bingwa", 501, "*180#"),
                minutes("ST_800MIN_30D", "800 Minutes", "30 Days", "Bingwa", 1003, "*180#"),
                sms("ST_20SMS_1D", "20 SMS", "24 Hours", 5),
                sms("ST_200SMS_1D", "200 SMS", "24 Hours", 10),
                sms("ST_100SMS_7D", "100 SMS", "7 Days", 21),
                sms("ST_1000SMS_7D", "1000 SMS", "7 Days", 30),
                sms("ST_1500SMS_30D", "1500 SMS", "30 Days", 101),
                sms("ST_3500SMS_30D", "3500 SMS", "30 Days", 200)
        };
        // cost comes from COSTS where listed, else from the price. SP_DATA_1GB_1H sells at 19 and
        // costs 20, while ST_25GB_30D has no entry and costs its price, 250.
        for (Item it : ITEMS) {
            it.popular = POPULAR.contains(it.code);
            it.cost = defaultCost(it.code, it.price);
        }
        for (Item it : ITEMS) {
            it.backup = false;
        }
    }

    /** The Bingwa dealer USSD string for the given option number. */
    private static String bingwaUssd(String option) {
        // e.g. option "1" gives "*180*5*2*Pn*1*1#", which isBingwa accepts.
        return "*180*5*2*Pn*" + option + "*1#";
    }

    private static Item data(String code, String name, String validity, String channel,
                             int price, String ussd, String option) {
        return new Item(code, name, DATA, validity, channel, price, ussd, option);
    }

    private static Item minutes(String code, String name, String validity, String channel,
                                int price, String ussd) {
        return new Item(code, name, MINUTES, validity, channel, price, ussd, "");
    }

    private static Item sms(String code, String name, String validity, int price) {
        return new Item(code, name, SMS, validity, "", price, "*188#", "");
    }

    /**
     * The backup to dial when this offer's daily Safaricom limit is reached: the
     * catalogue item's own fallback, then the fixed map. "" when none is on file.
     */
    public static String fallbackFor(Context c, String code) {
        // The item's own fallback wins over DEFAULT_FALLBACK, and an empty one falls through to
        // it. A null code returns "".
        Item it = byCode(c, code);
        if (it != null && it.fallback != null && !it.fallback.isEmpty()) return it.fallback;
        String v = code == null ? null : DEFAULT_FALLBACK.get(code);
        return v == null ? "" : v;
    }

    /**
     * For each Bingwa offer without a backup choice, picks its catalogue fallback as the
     * backup, downloading the fallback offer first when it is not present yet. A fallback
     * is not downloaded when an active non-callback offer of the same amount already
     * sells in an overlapping window.
     *
     * @return how many backup choices were set
     */
    public static int applyFallbacks(Context c) {
        DatabaseHelper db = new DatabaseHelper(c);
        int chosen = 0;
        boolean downloaded = false;
        // Iterates a snapshot, since loadCustom is called inside the loop.
        List<Offer> all = new ArrayList<>(OfferRules.all());
        for (Offer live : all) {
            if (live == null || live.code == null) continue;
            if (!DailyLimit.isBingwaOffer(live)) continue;
            // An existing backup choice is never replaced.
            if (!DailyLimit.backupChoice(c, live.code).isEmpty()) continue;
            String fb = fallbackFor(c, live.code);
            if (fb.isEmpty()) continue;
            Offer fbOffer = OfferRules.findByCode(fb);
            if (fbOffer == null) {
                Item item = byCode(c, fb);
                if (item == null) continue;
                Offer built = item.toOffer();
                int[] fbh = item.sellHours();
                // Skip the download when an active offer of the same amount already
                // holds an overlapping selling window.
                boolean slotTaken = false;
                for (Offer o : OfferRules.all()) {
                    if (o != null && o.active && o.amount == built.amount
                            && !OfferMatcher.isCallback(o.type)
                            && OfferHours.overlap(OfferHours.get(o.code), fbh)) {
                        slotTaken = true;
                        break;
                    }
                }
                if (slotTaken) continue;
                // A negative result means the save failed, and the offer gets no hours and no
                // snapshot.
                if (db.saveCustomOffer(built) < 0) continue;
                if (fbh != null) OfferHours.set(c, built.code, fbh);
                // Without this snapshot, the next applyToDownloaded would only record a baseline
                // for this offer and would not push feed changes.
                remember(c, item);                            // baseline for later republishes
                // Reloaded here so the findByCode two lines down can see the offer just saved.
                OfferRules.loadCustom(db.customOffers());
                downloaded = true;
                fbOffer = OfferRules.findByCode(fb);
                db.addLog("Downloaded " + built.name + " as the fallback for " + live.name);
            }
            if (fbOffer == null) {
                continue;
            }
            // A freshly downloaded fallback that is not an eligible backup stays downloaded but is
            // not chosen.
            if (!DailyLimit.eligibleBackup(fbOffer, live)) continue;
            DailyLimit.setBackupChoice(c, live.code, fbOffer.code);
            chosen++;
        }
        if (chosen > 0) db.addLog("Fallback offers set from the catalog: " + chosen);
        if (downloaded) OfferRules.loadCustom(db.customOffers());
        return chosen;
    }

    /** The catalogue's own schedule for an offer, as a copy - or null if it has none. */
    public static int[] defaultHours(String code) {
        // Returns a copy because several codes share the one NIGHT_HOURS array, and a caller
        // writing into it would change them all.
        int[] h = code == null ? null : DEFAULT_HOURS.get(code);
        return h == null ? null : new int[]{h[0], h[1]};
    }

    /** One of the four index buckets, derived from the validity text. */
    public static int bucket(Item it) {
        // "1 Hour" and "3 Hours" give 0. "24 Hours", "Till Midnight" and "1 Day" give 1. "7 Days"
        // and "2 Weeks" give 2, and "30 Days" gives 3. Text with none of these words gives 1. The
        // result indexes BUCKET_NAMES.
        String v = it.validity == null ? "" : it.validity.toLowerCase(Locale.US);
        int num = 0;
        Matcher m = Pattern.compile("(\\d+)").matcher(v);
        if (m.find()) {
            try {
                // A number too large for an int fails to parse and leaves num at 0, so e.g.
                // "99999999999 days" lands in bucket 1.
                num = Integer.parseInt(m.group(1));
            } catch (Exception ignored) {
            }
        }
        // Checked before the hour rule, so "Till Midnight" never reaches it. "hr" catches short
        // forms such as "3 hrs".
        if (v.contains("midnight")) return 1;
        if (v.contains("hour") || v.contains("hr")) return num >= 24 ? 1 : 0;
        if (v.contains("week")) return 2;
        if (v.contains("day")) {
            if (num >= 28) return 3;
            return num <= 1 ? 1 : 2;
        }
        if (v.contains("month")) return 3;
        return 1;
    }

    /**
     * True when two entries are the SAME package under different names: same kind, same
     * hours and midnight flag, megabytes within 1MB and the same SMS and minutes counts.
     */
    static boolean samePackage(Item a, Item b) {
        if (!a.kind.equals(b.kind)) return false;
        OfferMatcher.Features fa = OfferMatcher.features(a.name + " " + a.validity);
        OfferMatcher.Features fb = OfferMatcher.features(b.name + " " + b.validity);
        if (fa.midnight != fb.midnight) return false;
        if (!(Math.abs(fa.hours - fb.hours) < 0.01)) return false;
        // When either side has megabytes, the SMS and minute counts must also match, and the
        // megabyte gap must be strictly under 1.
        if (fa.mb > 0 || fb.mb > 0) return Math.abs(fa.mb - fb.mb) < 1.0
                && fa.sms == fb.sms && fa.minutes == fb.minutes;
        if (fa.minutes > 0 || fb.minutes > 0) return fa.minutes == fb.minutes;
        if (fa.sms > 0 || fb.sms > 0) return fa.sms == fb.sms;
        // With no megabytes, minutes or SMS on either side, only a case-insensitive name match
        // counts.
        return a.name.toLowerCase(Locale.US).equals(b.name.toLowerCase(Locale.US));
    }

    // ----- Admin-side tracking: seeing when a downloaded offer changes -----
    // The "offer_admin" prefs hold a snapshot of each downloaded offer's last published
    // fields. When an offer differs from its snapshot, applyToDownloaded updates it in place.

    private static String sig(Item it) {
        // Only these fields mark an item as changed. cost, popular, channel and option are left
        // out, so a channel rename alone is not pushed to downloaded offers, even though it
        // changes offerName.
        return it.name + "|" + it.validity + "|" + it.price + "|" + it.ussd
                + "|" + it.backup + "|" + it.kind + "|" + OfferHours.label(it.hours)
                + "|" + it.fallback;
    }

    private static android.content.SharedPreferences adminPrefs(Context c) {
        return c.getSharedPreferences("offer_admin", Context.MODE_PRIVATE);
    }

    /** Snapshot an item as "last seen published". */
    public static void remember(Context c, Item it) {
        // apply() writes in the background.
        adminPrefs(c).edit().putString(it.code, sig(it)).apply();
    }

    // ----- Per-offer edit flag: has the CLIENT changed this offer in the app? -----
    // A flagged offer is not overwritten by applyToDownloaded.

    public static boolean editedByClient(Context c, String code) {
        return code != null && c.getSharedPreferences("offer_edits", Context.MODE_PRIVATE)
                .getBoolean(code, false);
    }

    public static void setEditedByClient(Context c, String code, boolean edited) {
        if (code == null) return;
        if (edited) {
            c.getSharedPreferences("offer_edits", Context.MODE_PRIVATE)
                    .edit().putBoolean(code, true).apply();
        } else {
            c.getSharedPreferences("offer_edits", Context.MODE_PRIVATE)
                    .edit().remove(code).apply();
        }
    }

    /**
     * Deletes downloaded offers that are RETIRED or fail OfferPolicy.
     *
     * @return number removed
     */
    public static int retire(Context c) {
        DatabaseHelper db = new DatabaseHelper(c);
        int removed = 0;
        // Iterates a copy because removeByCode changes OfferRules during the loop.
        for (Offer o : new ArrayList<>(OfferRules.all())) {
            if (o == null || o.code == null) continue;
            if (RETIRED.contains(o.code) || !OfferPolicy.allowed(o)) {
                // Removed from both the database and the live rules. A retired code goes even when
                // OfferPolicy allows it.
                db.deleteCustomOffer(o.code);
                OfferRules.removeByCode(o.code);
                removed++;
            }
        }
        // The count includes retired codes, not only disallowed paths.
        if (removed > 0) db.addLog("Removed " + removed + " offer"
                + (removed == 1 ? "" : "s") + " whose Safaricom path is not confirmed yet");
        return removed;
    }

    /**
     * Reconciles downloaded offers with the current catalog in place: an offer whose
     * published fields changed since the last snapshot, and that the client has not
     * edited, gets the new name, validity, type, USSD path, amount and selling hours.
     * When the new amount is held by another active offer that is not in the current
     * catalogue but was downloaded earlier, that offer is paused. Fallbacks are applied
     * afterwards.
     *
     * @return number updated
     */
    public static int applyToDownloaded(Context c) {
        // Retired and disallowed offers are removed first, so they are neither reconciled nor
        // counted as holders of an amount below.
        retire(c);
        DatabaseHelper db = new DatabaseHelper(c);
        android.content.SharedPreferences prefs = adminPrefs(c);
        int updated = 0;
        // Who sells each KES value right now (active, non-callback). Updated as moves happen.
        Map<Integer, String> ownerByAmount = new HashMap<>();
        // When two active offers share an amount, the later one in OfferRules order is recorded.
        for (Offer o : OfferRules.all()) {
            if (o != null && o.active && !OfferMatcher.isCallback(o.type)) {
                ownerByAmount.put(o.amount, o.code);
            }
        }
        // Codes present in the current catalogue: their offers are never paused here.
        Set<String> catalogueCodes = new HashSet<>();
        for (OfferCatalog.Item item : items(c)) catalogueCodes.add(item.code);
        for (OfferCatalog.Item item : items(c)) {
            Offer live = OfferRules.findByCode(item.code);
            if (live == null) continue;                       // not a downloaded offer
            String sig = sig(item);
            String last = prefs.getString(item.code, null);
            // The snapshot is written before the change and edit checks. A client-edited offer, or
            // an amount that could not move below, therefore counts as seen, and that published
            // change is not replayed on a later run unless the feed changes again.
            prefs.edit().putString(item.code, sig).apply();
            // Fields are pushed only when the published feed changed and the client
            // has not edited the offer.
            if (last == null || last.equals(sig) || editedByClient(c, item.code)) continue;
            Offer fresh = item.toOffer();
            boolean changed = false;
            if (!fresh.name.equals(live.name)) { live.name = fresh.name; changed = true; }
            if (!same(fresh.validity, live.validity)) {
                live.validity = fresh.validity; changed = true;
            }
            if (!same(fresh.type, live.type)) { live.type = fresh.type; changed = true; }
            // The dialled path changed - take the new one and forget the old route.
            if (!same(fresh.ussdStart, live.ussdStart)) {
                live.ussdStart = fresh.ussdStart;
                live.ussdCode = fresh.ussdCode;
                live.offerOption = fresh.offerOption;
                OfferRoutes.forget(c, live.code);
                changed = true;
            }
            if (fresh.amount != live.amount) {
                // An active offer only takes a new amount when no other offer holds it,
                // or the holder is an earlier download no longer in the catalogue (which
                // is paused).
                boolean liveSlot = live.active && !OfferMatcher.isCallback(live.type);
                String owner = ownerByAmount.get(fresh.amount);
                // Only a holder that is outside the current catalogue and has an offer_admin
                // snapshot is paused. Offers with no snapshot keep their amount and block the
                // move.
                if (liveSlot && owner != null && !owner.equals(live.code)
                        && !catalogueCodes.contains(owner) && prefs.contains(owner)) {
                    Offer prev = OfferRules.findByCode(owner);
                    if (prev != null && prev.active) {
                        prev.active = false;
                        db.saveCustomOffer(prev);
                        db.addLog("KES " + fresh.amount + " moved from "
                                + prev.name + " to " + fresh.name
                                + " (admin replaced it) - " + prev.name
                                + " is paused");
                        // A paused holder counts towards the returned total.
                        updated++;
                    }
                    // The slot is freed even when the holder was missing or already inactive.
                    ownerByAmount.remove(fresh.amount);
                    owner = null;
                }
                // If the amount is still held by another offer, keep the old amount.
                if (!liveSlot || owner == null || owner.equals(live.code)) {
                    if (liveSlot) {
                        ownerByAmount.remove(live.amount);
                        ownerByAmount.put(fresh.amount, live.code);
                    }
                    live.amount = fresh.amount;
                    SmartUssd.forgetPrice(c, live.code);   // its detected price is for the old amount
                    changed = true;
                }
            }
            // Selling hours published by the catalogue.
            int[] sh = item.sellHours();
            // Compared by label, not by array. A catalogue item with no window (null) leaves the
            // offer's current hours as they are.
            if (sh != null && !same(OfferHours.label(sh), OfferHours.label(live.code))) {
                OfferHours.set(c, live.code, sh);
                changed = true;
            }
            if (changed) {
                db.saveCustomOffer(live);
                updated++;
            }
        }
        if (updated > 0) {
            OfferRules.loadCustom(db.customOffers());   // live matcher sees the edits now
            db.addLog("Admin updated " + updated + " downloaded offer" + (updated == 1 ? "" : "s"));
        }
        // Exceptions from the fallback pass are swallowed, and the updates above are already
        // saved.
        try {
            applyFallbacks(c);
        } catch (Exception ignored) {
            // a failed fallback pass does not undo the reconcile
        }
        return updated;
    }

    private static boolean same(String a, String b) {
        // null and "" compare equal.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    static int defaultCost(String code, int price) {
        Integer cost = COSTS.get(code);
        return cost != null ? cost : price;
    }

    public static Item byCode(Context c, String code) {
        if (code == null) return null;
        // Active catalog first; built-in items are the offline fallback.
        for (Item it : items(c)) if (code.equals(it.code)) return it;
        for (Item it : ITEMS) if (code.equals(it.code)) return it;
        return null;
    }

    // ----- Selling cost: SmartUssd's detected price first, then the catalogue cost;
    //       -1 when neither is known. -----

    public static int costOf(Context c, String offerCode) {
        int known = SmartUssd.knownPrice(c, offerCode);
        if (known > 0) return known;
        Item it = byCode(c, offerCode);
        // A SmartUssd price of 0 or less is ignored, and a cost of 0 gives -1.
        return it != null && it.cost > 0 ? it.cost : -1;
    }

    // ----- Pairs of bundles that are the same offer sold on different codes. -----
    private static final String[][] PAIRS = {
        {"SP_DATA_15GB_24H", "ST_15GB_WA_24H"},    // KES 99
        {"ST_2GB24H_GIFT", "ST_2GB24H_544"},        // KES 100
    };

    /**
     * The other non-backup catalogue items that share this item's slot: its PAIRS
     * partner, or items with the same price whose selling windows overlap.
     * Empty for a null or backup item.
     */
    public static List<Item> slotMates(Context c, Item offer) {
        List<Item> out = new ArrayList<>();
        if (offer == null || offer.backup) return out;
        for (Item m : items(c)) {
            // The item itself and backup lines are never mates.
            if (m == null || m.backup || m.code.equals(offer.code)) continue;
            // A PAIRS partner is a mate whatever its price or hours.
            if (pairedCodes(m.code, offer.code)) {
                out.add(m);
            } else if (m.price == offer.price
                    && OfferHours.overlap(m.sellHours(), offer.sellHours())) {
                out.add(m);
            }
        }
        return out;
    }

    static boolean pairedCodes(String a, String b) {
        for (String[] p : PAIRS) {
            // Pairs match in either order.
            if (p[0].equals(a) && p[1].equals(b)) return true;
            if (p[1].equals(a) && p[0].equals(b)) return true;
        }
        return false;
    }

    /**
     * The active offer holding this item's slot (one of its slotMates), or null when
     * none of them is active.
     */
    public static Offer slotHolder(Context c, Item offer) {
        Set<String> codes = new HashSet<>();
        for (Item m : slotMates(c, offer)) codes.add(m.code);
        if (codes.isEmpty()) return null;
        for (Offer o : OfferRules.all()) {
            // Returns the first active mate in OfferRules order. The item itself is never
            // returned.
            if (o != null && o.active && o.code != null && codes.contains(o.code)) return o;
        }
        return null;
    }

    /** Cached server catalog; null until loaded from disk. Invalidate after a refresh. */
    private static volatile Item[] serverItems;
    private static volatile boolean serverLoaded;

    public static void forgetServerItems() {
        serverItems = null;
        serverLoaded = false;
    }

    /** Offers for display/bundling: the server catalog when present, else the built-in fallback.
     *  Retired codes are filtered out when the server catalog is loaded. */
    public static Item[] items(Context c) {
        // A missing, unreadable or empty server catalogue is cached too, so the file is not read
        // again until forgetServerItems.
        if (!serverLoaded) {
            serverItems = loadServer(c);
            serverLoaded = true;
        }
        // An empty server list also falls back to ITEMS.
        return (serverItems != null && serverItems.length > 0) ? serverItems : ITEMS;
    }

    /** Counts from the active catalog (server when present, else built-in). */
    public static int count(Context c, String kind) {
        int n = 0;
        // A null kind counts every item.
        for (Item it : items(c)) if (kind == null || it.kind.equals(kind)) n++;
        return n;
    }

    private static Item[] loadServer(Context c) {
        try {
            File f = ServerSync.catalogFile(c);
            if (!f.exists()) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            }
            // A file that is not one JSON array throws, and the whole server catalogue is dropped.
            // A single non-object entry is only skipped.
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            List<Item> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String code = o.optString("code");
                String ussd = o.optString("ussd");
                // Only allowed Safaricom paths, never retired codes.
                if (code.isEmpty() || !OfferPolicy.allowed(ussd)) continue;
                // RETIRED filters the server list only. The built-in ITEMS are not filtered here.
                if (RETIRED.contains(code)) continue;
                // An unknown or blank kind counts as DATA.
                String k = o.optString("kind", DATA).toUpperCase(Locale.US);
                // Kind is case-insensitive, so "minutes" becomes MINUTES. Any other value, e.g.
                // "VOICE", becomes DATA.
                if (!k.equals(MINUTES) && !k.equals(SMS)) k = DATA;
                // A missing price reads as 0.
                Item it = new Item(code, o.optString("name"), k,
                        o.optString("validity"), o.optString("channel"), o.optInt("price"),
                        ussd, o.optString("option_no"));
                it.backup = false;
                // Published cost, else the built-in cost table.
                int publishedCost = o.optInt("cost", 0);
                // e.g. with no "cost", code SP_DATA_1GB_1H at price 19 gets cost 20 from COSTS. A
                // code not in COSTS gets its price.
                it.cost = publishedCost > 0 ? publishedCost : defaultCost(code, it.price);
                it.hours = OfferHours.parseClock(o.optString("hours", ""));
                // The published backup for this offer.
                it.fallback = o.optString("fallback", "");
                // Published "popular" flag; the built-in popularity list when absent.
                it.popular = o.optBoolean("popular", POPULAR.contains(code));
                list.add(it);
            }
            return list.toArray(new Item[0]);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Counts from the built-in fallback only (for offline checks). */
    public static int count(String kind) {
        int n = 0;
        for (Item it : ITEMS) if (kind == null || it.kind.equals(kind)) n++;
        return n;
    }

    private OfferCatalog() {
    }
}
