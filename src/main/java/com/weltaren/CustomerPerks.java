package com.weltaren;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The seller's customer perks:
 *
 *  1. CHOOSE OR KEEP - a payment that matches no bundle gets an SMS listing the
 *     affordable offers; the customer replies with a number and the rest stays
 *     as credit against the next bundle.
 *  2. REMIND REGULARS - people who buy on a pattern get a reminder when they are
 *     due, naming their usual bundle and where to pay.
 *  3. FREE BUNDLE AFTER N - after every N paid purchases the customer is offered
 *     a free bundle and replies with the one they want.
 *  4. MARKETING SMS - win-back texts and a queued promo outbox.
 *
 * Customers can always reply STOP to stop reminders.
 */
public final class CustomerPerks {

    /** Alarm action for the reminder pass. */
    public static final String ACTION_REMIND = "com.weltaren.REMIND_REGULARS";
    /** Scheduled send of queued marketing SMS - drains under a cap instead of in one burst. */
    public static final String ACTION_PROMO = "com.weltaren.SEND_PROMOS";
    private static final int SIM_BATCH = 25; // texts from the SIM per window
    private static final long SIM_WINDOW = 31L * 60000L; // ...and no bursting inside this window

    private static final String PREFS = "customer_perks";
    private static final AtomicBoolean DRAINING = new AtomicBoolean(false);

    private static final int REMIND_FROM = 7;    // remind between 07:00...
    private static final int REMIND_TO = 20;     // ...and 20:00
    private static final int REGULAR_DAYS = 4;
    private static final int REMIND_DELAY_MIN = 60;
    /** Win-back SMS per run without a Sender ID. */
    public static final int WIN_BACK_MAX = 30;
    private static final long FREE_DAYS = 7L;    // how long a free-bundle reply stays open
    private static final long PICK_HOURS = 24L;  // how long a "reply 1/2/3" choice stays open

    private CustomerPerks() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean chooseOn(Context c) { return prefs(c).getBoolean("choose_on", true); }
    public static void setChooseOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("choose_on", on).apply();
    }

    public static boolean remindOn(Context c) { return prefs(c).getBoolean("remind_on", false); }
    public static void setRemindOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("remind_on", on).apply();
        // Forced, so turning reminders on schedules an alarm right away and turning them off
        // cancels it.
        scheduleReminders(c, true);
    }
    public static int remindMax(Context c) { return prefs(c).getInt("remind_max", WIN_BACK_MAX); }
    public static void setRemindMax(Context c, int max) {
        // 1..500 a day: 0 would silently stop every reminder
        prefs(c).edit().putInt("remind_max", Math.max(1, Math.min(500, max))).apply();
    }

    public static boolean loyaltyOn(Context c) { return prefs(c).getBoolean("loyalty_on", false); }
    public static void setLoyaltyOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("loyalty_on", on).apply();
    }
    public static int loyaltyEvery(Context c) { return prefs(c).getInt("loyalty_every", 10); }
    public static void setLoyaltyEvery(Context c, int every) {
        // Clamped to 2..100, so a reward never comes after every single purchase.
        prefs(c).edit().putInt("loyalty_every", Math.max(2, Math.min(100, every))).apply();
    }

    /** The most a free loyalty bundle may cost, in KES. */
    public static int loyaltyMax(Context c) { return prefs(c).getInt("loyalty_max", 20); }
    public static void setLoyaltyMax(Context c, int max) {
        // 5..1000 KES
        prefs(c).edit().putInt("loyalty_max", Math.max(5, Math.min(1000, max))).apply();
    }

    // ---- shared guards --------------------------------------------------------

    /** Customer SMS needs SEND_SMS plus the SMS-replies toggle. */
    private static boolean canSms(Context c) {
        // Unlike canMarket, a Sender ID is not enough here: choice and reward texts need SEND_SMS.
        return c.checkSelfPermission(Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED && AppPrefs.autoReplies(c);
    }

    /** The shop name to send from (empty when unset - the SMS just omits it). */
    private static String shop(Context c) {
        String s = AppPrefs.agentName(c);
        return s == null || s.trim().isEmpty() ? "" : s.trim();
    }

    /** The currently sellable catalogue (active, allowed by policy, and in its times). */
    static List<Offer> sellable(Context c) {
        OfferRules.ensureLoaded(c);
        List<Offer> out = new ArrayList<>();
        for (Offer o : OfferRules.all()) {
            if (o == null || !o.active) continue;
            if (!OfferPolicy.allowed(o)) continue;
            // Offers outside their selling hours are left out, so no SMS names something that
            // cannot be bought now.
            if (!OfferHours.openNow(o.code)) continue;
            out.add(o);
        }
        return out;
    }

    private static List<String> labels(List<Offer> offers) {
        List<String> out = new ArrayList<>();
        for (Offer o : offers) out.add(CustomerSms.offerLabel(o.code, o.name));
        return out;
    }

    private static String codes(List<Offer> offers) {
        StringBuilder b = new StringBuilder();
        for (Offer o : offers) {
            if (b.length() > 0) b.append(',');
            b.append(o.code);
        }
        return b.toString();
    }

    private static void refresh(Context c) {
        // Ask the dashboard to redraw.
        Intent i = new Intent("com.weltaren.REFRESH_DASHBOARD");
        i.setPackage(c.getPackageName());
        c.sendBroadcast(i);
    }

    // ---- 1. choose or keep the random amount ----------------------------------

    /**
     * For the payment flow: does this payment match a bundle once a credit this
     * customer already holds is added? Returns that bundle, or null.
     */
    public static Offer creditOffer(Context c, String customerKey, int amountKes) {
        if (!chooseOn(c)) return null;
        int credit = new DatabaseHelper(c).customerCredit(customerKey);
        if (credit <= 0) return null;
        // The payment plus the held credit must equal a bundle price exactly. For example, KES 45
        // paid with 5 credit matches a 50 bundle.
        Offer o = OfferRules.findExact(amountKes + credit);
        return o != null && OfferPolicy.allowed(o) ? o : null;
    }

    /** Record that a credit was spent to complete a purchase, so it is not counted twice. */
    public static void creditSpent(Context c, String customerKey, int creditUsed, long orderId) {
        DatabaseHelper db = new DatabaseHelper(c);
        // Clamped at 0, so using more than the stored credit leaves none, never a negative
        // balance.
        int left = Math.max(0, db.customerCredit(customerKey) - creditUsed);
        db.setCustomerCredit(customerKey, left);
        db.markPerkOrder(orderId, "credit");
        if (orderId > 0) {
            db.addUssdStep(orderId, "info", "KES " + creditUsed
                    + " of the customer's credit was added to this payment"
                    + (left > 0 ? " \u00b7 KES " + left + " credit left" : ""));
        }
    }

    /**
     * The customer's payment matches no bundle: SMS them the affordable bundles to
     * choose from, the rest kept as credit. Returns true if the SMS was sent.
     */
    public static boolean offerChoices(Context c, String customerKey, int paidKes, long orderId) {
        String phone = PerksRules.localPhone(customerKey);
        if (!chooseOn(c) || orderId <= 0 || phone == null || !canSms(c)) return false;
        DatabaseHelper db = new DatabaseHelper(c);
        // Credit is looked up by the local number here, while creditOffer looks it up by the key
        // it is given.
        int credit = db.customerCredit(phone);
        int available = paidKes + credit;
        // At most 3 offers that `available` can pay for, in the order PerksRules.choices returns.
        List<Offer> affordable = PerksRules.choices(sellable(c), available, 3);
        if (affordable.isEmpty()) return false;

        String shop = shop(c);
        String first = CustomerSms.firstName(c, phone);
        // Offer as many bundles as fit in one SMS, dropping from the end.
        List<Offer> sent = null;
        String body = null;
        // k counts down from the most bundles to one. The first k with any form that fits one SMS
        // wins, so the customer sees as many options as will fit.
        for (int k = affordable.size(); k >= 1 && body == null; k--) {
            List<Offer> top = new ArrayList<>(affordable.subList(0, k));
            String lead = "Hi " + first + ", KES " + paidKes + " received"
                    + (credit > 0 ? " (KES " + available + " with your credit)" : "")
                    + " but no bundle costs that. ";
            String opts = SmsFit.choiceLine(shortLabels(top), prices(top));
            body = firstFit(
                    lead + opts + ". The rest stays as your credit. " + shop,
                    lead + opts + ". The rest stays as your credit.",
                    lead + opts + ".",
                    "KES " + paidKes + " received, no bundle costs that. " + opts + ".");
            if (body != null) sent = top;
        }
        // Nothing is sent, so the order keeps waiting for the seller to handle it.
        if (body == null) return false; // even the shortest form is over the cap: ask nobody
        if (!CustomerSms.sendReplyable(c, phone, body, "choose_offer")) return false;

        // The reply maps by position (1,2,3), so remember the offered codes in that order.
        db.saveReplyChoice(phone, "pick", orderId, available, codes(sent));
        db.logPerkEvent(phone, "choose");
        db.setNote(orderId, "Wrong amount: waiting for the customer to reply 1-" + sent.size()
                + " by SMS (open for " + PICK_HOURS
                + " hours). You can still give it an offer yourself.");
        StringBuilder opts = new StringBuilder();
        for (String l : labels(sent)) opts.append(opts.length() == 0 ? "" : " / ").append(l);
        db.addUssdStep(orderId, "info", "Asked the customer by SMS to choose: " + opts);
        return true;
    }

    // ---- inbound: "1"/"2"/"3" or STOP from customer SMS -----------------------

    /**
     * Handle a short numbered reply to a choice SMS, or an opt-out. Returns true when
     * the message was one of ours.
     */
    public static boolean onCustomerSms(Context c, String fromNumber, String body) {
        String phone = PerksRules.localPhone(fromNumber);
        // Anything over 20 characters is not a reply to a perk. Returning false leaves the message
        // to the normal SMS handling.
        if (phone == null || body == null || body.trim().length() > 20) return false;
        DatabaseHelper db = new DatabaseHelper(c);

        // STOP is checked before any digit, so an opt-out is honoured even while a choice is open.
        if (PerksRules.isStop(body)) {
            db.setRemindersOff(phone, true);
            db.addLog("Customer " + phone + " replied STOP: no more reminders");
            return true;
        }
        int number = PerksRules.choiceNumber(body);
        if (number <= 0) return false;

        String[] slot = db.replyChoice(phone);
        if (slot == null) return false;
        boolean reward = "free".equals(slot[0]);

        // slot holds {kind, orderId, amount available, offered codes, time made}. An unreadable
        // time parses as 0, so the choice reads as stale and is cleared.
        long made = parseLong(slot[4]);
        // A free offer stays open for 7 × 24 × 3,600,000 = 604,800,000 ms, and a pick for 24 ×
        // 3,600,000 = 86,400,000 ms.
        long window = reward ? FREE_DAYS * 24 * 3600000L : PICK_HOURS * 3600000L;
        if (System.currentTimeMillis() - made > window) {
            db.clearReplyChoice(phone); // stale choice
            return false;
        }
        String[] codes = slot[3].split(",");
        // This digit was never offered. The message is still claimed, and the open choice is kept
        // so a valid digit can follow.
        if (number > codes.length) return true; // a digit we never offered: ignore it

        OfferRules.ensureLoaded(c);
        Offer bought = OfferRules.findByCode(codes[number - 1]);
        // For a pick this is the paid amount plus any credit held at the time. For a free offer it
        // is loyaltyMax as it was when the offer went out.
        int paid = (int) parseLong(slot[2]);
        // The offer must still be on sale and within what was paid.
        if (bought == null || !bought.active || bought.amount > paid) {
            db.addLog("Customer " + phone + " replied " + number
                    + " but that offer is no longer on sale");
            return true;
        }

        if (reward) {
            long id = db.enqueueFreeOrder(phone, bought, "Free bundle \u2013 loyalty reward (customer chose "
                    + bought.name + " by SMS)");
            if (id > 0) {
                int[] st = db.loyaltyState(phone);
                // The owed count drops only once the free order is queued, so a failed queue does
                // not use up the reward.
                db.setLoyaltyState(phone, st[0], st[1] - 1);
                db.clearReplyChoice(phone);
                db.addUssdStep(id, "info", "Loyalty reward: the customer replied "
                        + number + " for " + bought.name);
                UssdQueueManager.startNext(c);
            } else {
                // The slot survives, so a later reply can still claim the reward.
                db.addLog("Loyalty reward for " + phone + " waits: "
                        + (id == -2L ? "no tokens left" : "could not queue it"));
            }
        } else {
            long orderId = parseLong(slot[1]);
            // setCustomerCredit below replaces the old credit, because `paid` already included it.
            // For example, credit 10 plus paid 45 gives 55; choosing a 50 bundle leaves 5 as the
            // new credit.
            int kept = paid - bought.amount;
            String detail = "The customer chose " + bought.name + " by SMS"
                    + (kept > 0 ? " \u00b7 KES " + kept + " kept as credit" : "");
            if (!db.assignChosenOffer(orderId, bought, detail)) {
                // The order is no longer waiting: do not bank a credit the customer never kept.
                db.clearReplyChoice(phone);
                db.addLog("Reply " + number + " from " + phone
                        + " not used: the order was already handled or there are no tokens");
            } else {
                db.setCustomerCredit(phone, kept);
                db.clearReplyChoice(phone);
                db.addUssdStep(orderId, "info", "The customer replied " + number
                        + ": " + bought.name
                        + (kept > 0 ? " \u00b7 KES " + kept + " kept as credit" : ""));
                UssdQueueManager.startNext(c);
            }
        }
        refresh(c);
        return true;
    }

    // ---- 1b. free bundle: loyalty reward after the Nth paid sale --------------

    /**
     * Called after a sale completes. Advances the buyer's paid-purchase count and,
     * once a free bundle is owed, offers it by SMS; the customer replies with the
     * one bundle they want.
     */
    public static void onDelivered(Context c, long orderId) {
        if (!loyaltyOn(c)) return;
        DatabaseHelper db = new DatabaseHelper(c);
        String[] o = db.orderById(orderId);
        // Zero-amount and test orders never count toward the loyalty reward.
        if (o == null || parseLong(o[3]) <= 0 || TestOrders.isTest(o[1])) return;
        // Only paid sales from these sources count.
        String src = o[9] == null ? "" : o[9];
        if (!"MPESA_SMS".equals(src) && !"WEBSITE".equals(src) && !"PENDING_REQUEST".equals(src)) return;
        String phone = PerksRules.localPhone(o[2]);
        if (phone == null) return;
        // When ShopCustomers is on, it does the counting, and the state kept here is not touched.
        if (ShopCustomers.on(c)) {
            ShopCustomers.paid(c, phone, loyaltyEvery(c), orderId);
            return;
        }

        int[] st = db.loyaltyState(phone); // {paidCount, pendingFrees}
        // Returns {new paid count, free bundles earned by this sale}. Earned frees add to those
        // already owed.
        int[] step = PerksRules.loyaltyStep(st[0], loyaltyEvery(c));
        int free = st[1] + step[1];
        db.setLoyaltyState(phone, step[0], free);
        // Offer only when no other reply choice is waiting for this customer.
        if (free > 0 && db.replyChoice(phone) == null) {
            offerReward(c, phone);
        }
    }

    /** Give a customer a free bundle by hand: they reply with the one they want. */
    public static String giveFreeBundle(Context c, String customerKey) {
        String phone = PerksRules.localPhone(customerKey);
        if (phone == null) return "Not a valid number";
        if (!canSms(c)) return "Turn on SMS replies first";
        // There must be something small enough to offer before promising anything.
        List<Offer> choices = PerksRules.choices(sellable(c), loyaltyMax(c), 3);
        if (choices.isEmpty()) return "No offer up to KES " + loyaltyMax(c) + " is on sale now";
        DatabaseHelper db = new DatabaseHelper(c);
        int[] st = db.loyaltyState(phone);
        // Raises the owed count to 1 only when nothing is owed, never stacking. It stays set even
        // if the SMS fails.
        if (st[1] <= 0) db.setLoyaltyState(phone, st[0], 1);
        boolean sent = offerReward(c, phone);
        return sent ? "Sent: they reply with the bundle they want" : "Could not send the SMS";
    }

    // ---- helpers for opaque customer ids --------------------------------------

    /**
     * Maps ids made by pid() back to local numbers (with the leading 0).
     */
    public static List<String> phonesFor(Context c, Collection<String> pids) {
        List<String> out = new ArrayList<>();
        if (pids == null || pids.isEmpty()) return out;
        Set<String> left = new HashSet<>(pids);
        // Every stored key is hashed until all ids are found, up to a million keys. Ids that match
        // nothing are dropped. Output follows key order, not the order of `pids`, and duplicate
        // ids collapse into one.
        for (String key : new DatabaseHelper(c).customerKeysAfter("", 1000000)) {
            // Stored keys lack the leading 0, so it is added back here.
            if (left.remove(pid(c, key))) out.add("0" + key);
            if (left.isEmpty()) break;
        }
        return out;
    }

    /**
     * The seller's own text, filled in - or the default usual-bundle nudge when none
     * was written. {name}, {payto}, {till} and {shop} are filled in.
     */
    public static String promoText(Context c, DatabaseHelper db, String customerKey,
            String template, boolean formatted) {
        String payTo = payTo(c);
        String shop = shop(c);
        String first = CustomerSms.firstName(c, customerKey);
        // Formatted texts get 145 characters and no STOP clause; plain texts get 160 with the
        // clause.
        int cap = formatted ? 145 : 160;
        String stop = formatted ? "" : " Reply STOP to stop.";

        if (template != null && !template.trim().isEmpty()) {
            // The seller's words: if they do not fit with the STOP clause, they are cut to leave
            // room for it within the budget.
            int budget = formatted ? 291 : 160;
            String body = template.trim().replace("{name}", first).replace("{payto}", payTo)
                    .replace("{till}", payTo).replace("{shop}", shop);
            String same = fitTo(budget, body + stop);
            return same != null ? same : SmsFit.cut(SmsFit.clean(body), budget - stop.length()) + stop;
        }
        // Default: name the customer's usual sellable bundle.
        Offer fav = OfferRules.findByCode(db.favouriteOfferCode(customerKey));
        if (fav != null && fav.active && OfferPolicy.allowed(fav) && OfferHours.openNow(fav.code)) {
            String label = CustomerSms.offerLabel(fav.code, fav.name);
            return remindText(first, label, SmsFit.shortOffer(label), fav.amount, payTo, shop, formatted);
        }
        // No past bundle to name: a general nudge.
        return fitTo(cap,
                "Hi " + first + ", get your bundles" + (shop.isEmpty() ? "" : " from " + shop)
                        + " in seconds: pay to " + payTo + " for any offer." + stop,
                "Hi " + first + ", bundles in seconds: pay to " + payTo + " for any offer." + stop,
                "Bundles in seconds: pay " + payTo + "." + stop);
    }

    /** Why no promo can go out yet, or "" when it can. */
    public static String promoProblem(Context c) {
        if (payTo(c).isEmpty()) return "Add your till or paybill number first (Settings \u203a Shop), "
                + "so the SMS can say where to pay.";
        if (!CustomerSms.senderIdOn(c)
                && c.checkSelfPermission(Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
            return "Allow Bingwa Link to send SMS first (phone Settings \u203a Apps "
                    + "\u203a Bingwa Link \u203a Permissions).";
        }
        return "";
    }

    /**
     * Send one customer a reminder now, naming their usual bundle. Returns a message
     * for the seller. Still honours the STOP opt-out and the block list.
     */
    public static String remindNow(Context c, String customerKey) {
        String problem = promoProblem(c);
        if (!problem.isEmpty()) return problem;
        String phone = PerksRules.localPhone(customerKey);
        if (phone == null || phone.isEmpty()) return "Not a valid number";
        DatabaseHelper db = new DatabaseHelper(c);
        if (Blacklist.isBlocked(c, phone)) return "This number is blocked";
        if (db.remindersOff(phone)) return "This customer replied STOP \u2013 turn their reminders back on first";
        OfferRules.ensureLoaded(c);

        String text = promoText(c, db, phone, "", false);
        String full = promoText(c, db, phone, "", true);
        String how = CustomerSms.sendPromo(c, phone, text, full, "reminder");
        if (how == null) return "Could not send the SMS";
        db.logPerkEvent(phone, "reminder");
        db.addLog("Reminder sent to " + phone + " (" + how + ")");
        return "Reminder sent" + ("SIM".equals(how) ? " from your SIM" : " by your Sender ID");
    }

    // ---- 3. marketing SMS outbox ----------------------------------------------

    /** How many marketing SMS are waiting in the queue. */
    public static synchronized int outboxSize(Context c) {
        try { return new JSONArray(prefs(c).getString("promo_box", "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Queue marketing SMS to a list of numbers, each once. Returns how many were
     * added (already-queued and malformed are skipped).
     */
    public static int queuePromo(Context c, List<String> numbers, String text, boolean nudge) {
        int added = 0;
        synchronized (CustomerPerks.class) {
            try {
                JSONArray out = new JSONArray(prefs(c).getString("promo_box", "[]"));
                Set<String> queued = new HashSet<>();
                // The set starts with the phones already in the box. Its add() also drops repeats
                // within `numbers`.
                for (int i = 0; i < out.length(); i++) queued.add(out.getJSONObject(i).optString("p"));
                for (String n : numbers) {
                    String k = PerksRules.localPhone(n);
                    if (k == null || k.isEmpty() || !queued.add(k)) continue;
                    // Past 3000 rows, numbers are neither queued nor counted, but they still enter
                    // `queued`.
                    if (out.length() < 3000) { // cap the box
                        out.put(new JSONObject().put("p", k)
                                .put("t", text == null ? "" : text.trim())
                                .put("f", nudge));
                        added++;
                    }
                }
                prefs(c).edit().putString("promo_box", out.toString()).apply();
            } catch (Exception ignored) {}
        }
        // Start sending in the background.
        final Context app = c.getApplicationContext();
        // A drain is started on every call. If one is already running, this thread returns at once
        // and the running drain sends the new rows.
        new Thread(() -> { try { drainPromos(app); } catch (Exception ignored) {} }).start();
        return added;
    }

    /**
     * Send the marketing queue, under the SIM cap when there is no Sender ID.
     * Returns how many went out.
     */
    public static int drainPromos(Context c) {
        // Only one drain runs at a time. A second caller gets 0 straight away, and the running
        // drain still picks up rows queued meanwhile because it re-reads the box on every turn.
        // The finally block (or the empty-box check) must clear this flag, or no drain could ever
        // run again.
        if (!DRAINING.compareAndSet(false, true)) return 0; // never two drains at once
        int sent = 0, sim = 0, bySenderId = 0, skipped = 0;
        boolean emptied = false;
        try {
            if (!promoProblem(c).isEmpty()) return 0;
            DatabaseHelper db = new DatabaseHelper(c);
            OfferRules.ensureLoaded(c);
            SharedPreferences p = prefs(c);
            long now = System.currentTimeMillis();
            // Computed once per pass. A row marked "f" skips this 20-hour check, but blocked
            // numbers and STOP replies are always skipped.
            long lastTouch = now - 20 * 3600000L; // a non-free text must not follow another text of ours within 20 hours

            while (true) {
                JSONObject row;
                synchronized (CustomerPerks.class) {
                    JSONArray out = new JSONArray(p.getString("promo_box", "[]"));
                    if (out.length() == 0) {
                        // Cleared under the queue's lock, so rows queued after this look start a
                        // drain of their own.
                        DRAINING.set(false);
                        emptied = true;
                        break;
                    }
                    row = out.getJSONObject(0);
                }

                // Without a Sender ID at most SIM_BATCH texts leave the SIM per SIM_WINDOW;
                // the rest waits for an alarm.
                if (!CustomerSms.senderIdOn(c)) {
                    // `now` is fixed when the pass starts, so the SIM window never rolls over
                    // inside one pass. An unset promo_sim_from of 0 makes `opened` huge, which
                    // starts a fresh window.
                    long opened = now - p.getLong("promo_sim_from", 0L);
                    int used = opened < SIM_WINDOW ? p.getInt("promo_sim_n", 0) : 0;
                    if (opened >= SIM_WINDOW) {
                        p.edit().putLong("promo_sim_from", now).putInt("promo_sim_n", 0).apply();
                    }
                    // When the cap is hit the current row stays queued. The alarm fires when the
                    // window ends: a window opened at 10:00 that has used 25 texts wakes the drain
                    // at 10:31.
                    if (used >= SIM_BATCH) {
                        schedulePromos(c, p.getLong("promo_sim_from", now) + SIM_WINDOW);
                        break;
                    }
                }

                String phone = row.optString("p");
                String text = row.optString("t");
                // "f" exempts a row from the once-a-day rule; blocked and STOP always skip.
                boolean live = !(Blacklist.isBlocked(c, phone) || db.remindersOff(phone)
                        || (!row.optBoolean("f") && (db.lastPerkEventAt(phone, "promo") > lastTouch
                                || db.lastPerkEventAt(phone, "reminder") > lastTouch)));
                String how = live ? CustomerSms.sendPromo(c, phone,
                        promoText(c, db, phone, text, false), promoText(c, db, phone, text, true),
                        text.isEmpty() ? "reminder" : "promo") : null;

                // Re-read under the lock before removing the row: the box may have changed meanwhile.
                synchronized (CustomerPerks.class) {
                    JSONArray fresh = new JSONArray(p.getString("promo_box", "[]"));
                    JSONArray rest = new JSONArray();
                    boolean took = false;
                    for (int i = 0; i < fresh.length(); i++) {
                        JSONObject x = fresh.getJSONObject(i);
                        if (!took && phone.equals(x.optString("p"))) took = true;
                        else rest.put(x);
                    }
                    p.edit().putString("promo_box", rest.toString()).apply();
                }
                if (!live) { skipped++; continue; }
                if (how != null) {
                    db.logPerkEvent(phone, text.isEmpty() ? "reminder" : "promo");
                    sent++;
                    if ("SIM".equals(how)) {
                        sim++;
                        // Only SIM sends count against SIM_BATCH. Texts sent by Sender ID never
                        // use up the window.
                        p.edit().putInt("promo_sim_n", p.getInt("promo_sim_n", 0) + 1).apply();
                    } else bySenderId++;
                }
            }
        } catch (Exception ignored) {
            // a failure ends this pass; what went out so far is still reported
        } finally { if (!emptied) DRAINING.set(false); }
        if (sent > 0 || skipped > 0) {
            StringBuilder m = new StringBuilder("Marketing SMS: sent ").append(sent);
            if (bySenderId > 0) m.append(" (").append(bySenderId).append(" by Sender ID")
                    .append(sim > 0 ? ", " + sim + " from the SIM" : "").append(")");
            else if (sim > 0) m.append(" from the SIM");
            if (skipped > 0) m.append(", skipped ").append(skipped)
                    .append(" (reminded in the last day, replied STOP or blocked)");
            try { new DatabaseHelper(c).addLog(m.toString()); } catch (Exception ignored) {}
        }
        return sent;
    }

    private static void schedulePromos(Context c, long at) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Request codes 7312 here and 7311 for reminders are kept apart, so the two alarms
            // never replace each other.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                    PendingIntent.getBroadcast(c, 7312,
                            new Intent(c, ShopCareReceiver.class).setAction(ACTION_PROMO),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception ignored) {}
    }

    /** The where-to-pay clause the promo texts carry, or empty when there is none. */
    public static String payToText(Context c) { return payTo(c); }

    private static String payTo(Context c) {
        String till = AppPrefs.agentTill(c);
        if (till == null || till.trim().isEmpty()) return "";
        // A paybill adds its account only when one is set. A till shows the number alone.
        if ("PAYBILL".equals(ShopAccount.payMethod(c))) {
            String account = ShopAccount.payAccount(c);
            return "Paybill " + till.trim()
                    + ((account == null || account.trim().isEmpty()) ? "" : ", account " + account.trim());
        }
        return "Till " + till.trim();
    }

    /** Settings and counters of the perks for the dashboard. */
    public static JSONObject report(Context c) {
        JSONObject out = new JSONObject();
        try {
            DatabaseHelper db = new DatabaseHelper(c);
            int[] sum = db.perksSummary();
            int[] week = db.perksReport(System.currentTimeMillis() - 7L * 86400000L);
            out.put("choose_on", chooseOn(c)).put("remind_on", remindOn(c))
                    .put("remind_max", remindMax(c)).put("loyalty_on", loyaltyOn(c))
                    .put("loyalty_every", loyaltyEvery(c)).put("loyalty_max", loyaltyMax(c))
                    .put("sms_on", canMarket(c)).put("sender_id", CustomerSms.senderIdOn(c))
                    .put("outbox", outboxSize(c)).put("sms", smsReport(c, false))
                    .put("inv_left", Invites.left(c)).put("inv_sent", Invites.sent(c))
                    .put("inv_fail", Invites.failed(c)).put("credit_customers", sum[0]).put("credit_kes", sum[1])
                    .put("waiting", sum[2]).put("free_owed", sum[3]).put("stopped", sum[4])
                    .put("d7", new JSONObject().put("choose_sent", week[0]).put("chosen", week[1])
                            .put("chosen_kes", week[2]).put("credit_orders", week[3])
                            .put("reminders", week[4]).put("reminder_sales", week[5])
                            .put("reminder_kes", week[6]).put("free_sent", week[7])
                            .put("free_given", week[8]));
        } catch (Exception ignored) {}
        return out;
    }

    /** How customer SMS go out right now: by Sender ID, through the website, or from the SIM. */
    static JSONObject smsReport(Context c, boolean force) {
        JSONObject out = new JSONObject();
        try {
            // Sender ID is used first, then the website, then the SIM. The balance is rechecked
            // only when it is tracked and the last check is over 30 minutes old, or when forced.
            if (SmsGateway.ready(c) || (SmsGateway.viaSender(c) && SmsGateway.configured(c))) {
                // Recheck the balance when asked, or when the last check is over 30 minutes old.
                if (SmsGateway.hasBalance(c)
                        && (force || System.currentTimeMillis() - SmsGateway.checkedAt(c) > 30L * 60000L)) {
                    try { SmsGateway.testNow(c, false); } catch (Exception ignored) {}
                }
                out.put("via", "sender").put("ready", SmsGateway.ready(c))
                        .put("company", SmsGateway.providerName(SmsGateway.provider(c)))
                        .put("sender", SmsGateway.sender(c)).put("balance", SmsGateway.balance(c))
                        .put("checked", SmsGateway.checkedAt(c)).put("error", SmsGateway.lastError(c))
                        .put("sent", SmsGateway.sentCount(c)).put("has_balance", SmsGateway.hasBalance(c));
            } else if (!SmsGateway.chosen(c) && ServerSync.senderIdReady(c)) {
                out.put("via", "website").put("ready", true);
            } else {
                out.put("via", "sim").put("ready", c.checkSelfPermission(Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED);
                if (SafBalances.simSms(c) >= 0) {
                    out.put("balance", SafBalances.simSms(c) + " SMS")
                            .put("checked", SafBalances.simSmsAt(c));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ---- 2. regulars reminder to pay their usual bundle -----------------------

    public static List<PerksRules.Regular> regularsNow(Context c) {
        long now = System.currentTimeMillis();
        return PerksRules.regulars(new DatabaseHelper(c)
                .regularBuyerRows(now - 14L * 86400000L), now, REGULAR_DAYS);
    }

    // ---- scheduling ------------------------------------------------------------

    static boolean offerHeldReward(Context c, String phone) { return offerReward(c, phone); }

    private static boolean offerReward(Context c, String phone) {
        if (!canSms(c)) return false;
        // Only bundles up to loyalty_max that are on sale now.
        List<Offer> affordable = PerksRules.choices(sellable(c), loyaltyMax(c), 3);
        if (affordable.isEmpty()) return false;
        String shop = shop(c);
        String first = CustomerSms.firstName(c, phone);
        int threshold = loyaltyEvery(c);
        List<Offer> sent = null;
        String body = null;
        for (int k = affordable.size(); k >= 1 && body == null; k--) {
            List<Offer> top = new ArrayList<>(affordable.subList(0, k));
            // No prices are shown, since the bundle is free.
            String opts = SmsFit.choiceLine(shortLabels(top), null); // a free bundle: no prices
            body = firstFit(
                "Thank you " + first + "! You bought " + threshold + " bundles"
                    + (shop.isEmpty() ? "" : " from " + shop)
                    + ", so your next one is FREE. " + opts + ".",
                "Thank you " + first + "! " + threshold + " bundles bought, so your next one is FREE. "
                    + opts + ".",
                "Your next bundle is FREE! " + opts + ".");
            if (body != null) sent = top;
        }
        if (body == null) return false;
        if (!CustomerSms.sendReplyable(c, phone, body, "loyalty_reward")) return false;
        // The reply maps by position, the same rule the choose-or-keep pick follows.
        DatabaseHelper db = new DatabaseHelper(c);
        // Order id 0 marks a free slot. The loyaltyMax stored here is the budget a reply is
        // checked against, even if the setting changes later.
        db.saveReplyChoice(phone, "free", 0L, loyaltyMax(c), codes(sent));
        db.logPerkEvent(phone, "free_offer");
        return true;
    }

    public static void scheduleReminders(Context c) { scheduleReminders(c, false); }

    public static void scheduleReminders(Context c, boolean force) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(c, ShopCareReceiver.class).setAction(ACTION_REMIND);
            PendingIntent pi = PendingIntent.getBroadcast(c, 7311, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
            // The stored target is cleared too, so turning reminders back on schedules at once
            // instead of waiting on an old target.
            if (!remindOn(c)) { am.cancel(pi); prefs(c).edit().remove("remind_next").apply(); return; }

            // Unless forced, leave an alarm that is already due within SIM_WINDOW alone.
            long now = System.currentTimeMillis();
            long target = prefs(c).getLong("remind_next", 0);
            // An alarm already due within the next 31 minutes is kept, so repeated calls do not
            // keep pushing it back. A fresh target is always 30 minutes out, which falls inside
            // that span.
            if (!force && target > now && target < now + SIM_WINDOW) return;
            long at = now + 30L * 60000L;
            prefs(c).edit().putLong("remind_next", at).apply();
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception ignored) {}
    }

    // ---- the reminder pass -----------------------------------------------------

    /**
     * The regulars reminder pass (ACTION_REMIND). Returns how many reminders went out.
     */
    public static int runReminders(Context c) {
        int sent = 0;
        if (!remindOn(c)) return 0;
        // canMarket accepts a Sender ID in place of the SEND_SMS permission.
        if (!canMarket(c) || Relay.isSeller(c)) return 0;
        // A relay must be forwarding; any other phone must have its worker active.
        if ("RELAY".equals(Relay.role(c)) ? !Relay.forwarding(c) : !AppPrefs.isWorkerActive(c)) return 0;
        if (!OperatingHours.isOpen(c)) return 0;
        // The reminder says where to pay.
        String payTo = payTo(c);
        if (payTo.isEmpty()) return 0;
        Calendar now = Calendar.getInstance();
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Reminders go out from 07:00 up to, but not including, 20:00: minutes 420 to 1199 of the
        // local day.
        if (nowMin < REMIND_FROM * 60 || nowMin >= REMIND_TO * 60) return 0;

        Calendar dayStart = (Calendar) now.clone();
        dayStart.set(Calendar.HOUR_OF_DAY, 0); dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0); dayStart.set(Calendar.MILLISECOND, 0);
        long todayStart = dayStart.getTimeInMillis();
        String today = String.valueOf(DateFormat.format("yyyyMMdd", now));

        DatabaseHelper db = new DatabaseHelper(c);
        // A daily ceiling on top of the per-customer once-a-day rule.
        int reminded = db.perkEventsSince("reminder", todayStart);
        int max = remindMax(c);
        if (reminded >= max) return 0;
        OfferRules.ensureLoaded(c);
        long windowStart = now.getTimeInMillis() - 14L * 86400000L;
        List<PerksRules.Regular> due = PerksRules.regulars(
                db.regularBuyerRows(windowStart), now.getTimeInMillis(), REGULAR_DAYS);
        String shop = shop(c);
        for (PerksRules.Regular r : due) {
            if (reminded >= max) break;
            if (!PerksRules.reminderDue(r.minute, nowMin, REMIND_DELAY_MIN,
                    REMIND_FROM, REMIND_TO)) continue;
            // remindedDay is a local yyyyMMdd string, so the once-a-day rule resets at local
            // midnight.
            if (db.remindersOff(r.phone) || today.equals(db.remindedDay(r.phone))) continue;
            // A customer who has ordered today is not reminded.
            if (db.orderedSince(r.phone, todayStart)) continue;
            Offer offer = OfferRules.findByCode(r.code);
            if (offer == null || !offer.active || !OfferPolicy.allowed(offer)
                    || !OfferHours.openNow(offer.code)) continue; // only ever remind about things we can sell
            String first = CustomerSms.firstName(c, r.phone);
            String label = CustomerSms.offerLabel(offer.code, offer.name);
            String shortLabel = SmsFit.shortOffer(label);
            String body = remindText(first, label, shortLabel, offer.amount, payTo, shop, false);
            String full = remindText(first, label, shortLabel, offer.amount, payTo, shop, true);
            if (body == null) continue;
            if (Blacklist.isBlocked(c, r.phone)) continue;
            String way = CustomerSms.sendPromo(c, r.phone, body, full, "reminder");
            if (way != null) {
                // Day and event are recorded only after a send succeeds, so a failed send can be
                // retried on a later pass.
                db.setRemindedDay(r.phone, today);
                db.logPerkEvent(r.phone, "reminder");
                reminded++;
                sent++;
            }
        }
        if (sent > 0) db.addLog("Reminders sent to " + sent + " regular buyer" + (sent == 1 ? "" : "s"));
        return sent;
    }

    /** Why win-back SMS cannot go out, or "" when they can. */
    public static String winBackProblem(Context c) {
        if (!CustomerSms.senderIdOn(c)
                && c.checkSelfPermission(Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
            return "Allow Bingwa Link to send SMS first (phone Settings \u203a Apps "
                    + "\u203a Bingwa Link \u203a Permissions).";
        }
        if (!AppPrefs.autoReplies(c)) return "Turn on SMS replies to customers first "
                + "(Settings \u203a Reply messages).";
        if (payTo(c).isEmpty()) return "Add your till or paybill number first (Settings \u203a "
                + "Shop), so the SMS can say where to pay.";
        return "";
    }

    /** The most win-back SMS to send in one go: more with a Sender ID. */
    public static int winBackMax(Context c) {
        // With a Sender ID the limit is 300 per call; from the SIM it is WIN_BACK_MAX.
        return CustomerSms.senderIdOn(c) ? 300 : WIN_BACK_MAX;
    }

    /**
     * Win back people who have gone quiet. One offer each (their favourite bundle,
     * or a general nudge), only to customers not sent a win-back this week, not
     * blocked and who never replied STOP. Returns how many were sent.
     */
    public static int winBack(Context c, List<String> phones) {
        if (phones == null || phones.isEmpty() || !winBackProblem(c).isEmpty()) return 0;
        DatabaseHelper db = new DatabaseHelper(c);
        OfferRules.ensureLoaded(c);
        String payTo = payTo(c);
        String shop = shop(c);
        // Customers sent a win-back within the last 7 days are skipped.
        long lastTouch = System.currentTimeMillis() - 7L * 86400000L;
        int sent = 0;
        int cap = winBackMax(c);
        for (String raw : phones) {
            // The cap counts only texts that went out. Skipped numbers do not use it up.
            if (sent >= cap) break;
            String phone = PerksRules.localPhone(raw);
            if (phone == null || phone.isEmpty()) continue;
            if (db.remindersOff(phone)) continue;
            if (Blacklist.isBlocked(c, phone)) continue;
            if (db.lastPerkEventAt(phone, "winback") > lastTouch) continue;
            String first = CustomerSms.firstName(c, phone);
            Offer fav = OfferRules.findByCode(db.favouriteOfferCode(phone));
            String body = winBackText(first, fav, payTo, shop, false);
            String full = winBackText(first, fav, payTo, shop, true);
            if (body == null) continue;
            String way = CustomerSms.sendPromo(c, phone, body, full, "winback");
            if (way == null) continue;
            db.logPerkEvent(phone, "winback");
            sent++;
        }
        if (sent > 0) db.addLog("Win-back SMS sent to " + sent + " customer"
                + (sent == 1 ? "" : "s") + " who had gone quiet");
        return sent;
    }

    /** A reminder naming the bundle, its price and where to pay; the first form that fits. */
    private static String remindText(String first, String label, String shortLabel, int amount,
            String payTo, String shop, boolean formatted) {
        String stop = formatted ? "" : " Reply STOP to stop reminders.";
        String stopShort = formatted ? "" : " Reply STOP to stop.";
        int cap = formatted ? 145 : 160;
        return fitTo(cap,
                "Hi " + first + ", time for your " + label + "? Pay KES " + amount + " to " + payTo
                        + " and it is sent to you straight away." + stop + (shop.isEmpty() ? "" : " " + shop),
                "Hi " + first + ", time for your " + label + "? Pay KES " + amount + " to " + payTo
                        + " and it is sent to you straight away." + stop,
                "Hi " + first + ", time for your " + shortLabel + "? Pay KES " + amount + " to " + payTo
                        + " and get it at once." + stopShort,
                "Time for your " + shortLabel + "? Pay KES " + amount + " to " + payTo + "." + stopShort);
    }

    /** A favourite bundle that is still on sale is named, price included; otherwise a general nudge. */
    private static String winBackText(String first, Offer fav, String payTo, String shop, boolean formatted) {
        String stop = formatted ? "" : " Reply STOP to stop reminders.";
        String stopShort = formatted ? "" : " Reply STOP to stop.";
        int cap = formatted ? 145 : 160;
        if (fav != null && fav.active && OfferPolicy.allowed(fav)
                && OfferHours.openNow(fav.code)) {
            String label = CustomerSms.offerLabel(fav.code, fav.name);
            String shortLabel = SmsFit.shortOffer(label);
            return fitTo(cap,
                    "Hi " + first + ", we miss you! Your " + label + " is KES " + fav.amount
                            + ". Pay to " + payTo + " and it is sent at once." + stop
                            + (shop.isEmpty() ? "" : " " + shop),
                    "Hi " + first + ", we miss you! Your " + label + " is KES " + fav.amount
                            + ". Pay to " + payTo + " and it is sent at once." + stop,
                    "Hi " + first + ", we miss you! " + shortLabel + " is KES " + fav.amount
                            + ", pay " + payTo + "." + stopShort,
                    "We miss you! " + shortLabel + " KES " + fav.amount + ", pay " + payTo + "." + stopShort);
        }
        return fitTo(cap,
                "Hi " + first + ", we miss you" + (shop.isEmpty() ? "" : " at " + shop)
                        + "! Pay to " + payTo + " for any bundle and it is sent at once." + stop,
                "Hi " + first + ", we miss you! Pay to " + payTo
                        + " for any bundle and it is sent at once." + stopShort,
                "We miss you! Bundles: pay " + payTo + "." + stopShort);
    }

    private static boolean canMarket(Context c) {
        return AppPrefs.autoReplies(c)
                && (CustomerSms.senderIdOn(c)
                        || c.checkSelfPermission(Manifest.permission.SEND_SMS)
                                == PackageManager.PERMISSION_GRANTED);
    }

    // ---- helpers --------------------------------------------------------------

    /** HMAC keyed with a random per-install secret kept in the prefs. */
    private static Mac pidMac;

    /**
     * An opaque id for a phone: the first 8 bytes of an HMAC of its last nine
     * digits, as hex, or "" when the number is too short.
     */
    public static synchronized String pid(Context c, String phone) {
        // Only the last nine digits are hashed, so one number written with a leading 0 or with a
        // country prefix gets the same id. For example, "0712345678" becomes "712345678".
        String key = phone == null ? "" : phone.replaceAll("\\D", "");
        if (key.length() < 9) return "";
        key = key.substring(key.length() - 9);
        try {
            // The Mac is built once and reused. The method is synchronized because a Mac object is
            // not safe to use from several threads at once.
            if (pidMac == null) {
                SharedPreferences p = prefs(c);
                String secret = p.getString("pid_secret", "");
                // The secret is made once per install. If it is lost, every earlier id stops
                // matching, and phonesFor can no longer map those ids back.
                if (secret.isEmpty()) {
                    secret = UUID.randomUUID().toString()
                            + UUID.randomUUID();
                    p.edit().putString("pid_secret", secret).apply();
                }
                Mac m = Mac.getInstance("HmacSHA256");
                m.init(new SecretKeySpec(
                        secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                pidMac = m;
            }
            byte[] h = pidMac.doFinal(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // 8 bytes give a 16-character hex id.
            for (int i = 0; i < 8; i++) out.append(String.format(Locale.US, "%02x", h[i]));
            return out.toString();
        } catch (Exception ignored) { return ""; }
    }

    /** The first text that still fits one SMS after cleaning, or null. */
    private static String firstFit(String... texts) {
        for (String t : texts) {
            if (t == null) continue;
            String clean = SmsFit.clean(t);
            if (SmsFit.fits(clean)) return clean;
        }
        return null;
    }

    /** The first text that fits the given budget after cleaning, or null. */
    private static String fitTo(int budget, String... texts) {
        for (String t : texts) {
            if (t == null) continue;
            String clean = SmsFit.clean(t);
            if (SmsFit.fits(clean, budget)) return clean;
        }
        return null;
    }

    private static List<String> shortLabels(List<Offer> offers) {
        List<String> out = new ArrayList<>();
        for (Offer o : offers) out.add(SmsFit.shortOffer(CustomerSms.offerLabel(o.code, o.name)));
        return out;
    }

    private static List<Integer> prices(List<Offer> offers) {
        List<Integer> out = new ArrayList<>();
        for (Offer o : offers) out.add(o.amount);
        return out;
    }

    private static long parseLong(String s) {
        // Null or malformed input gives 0. Callers treat 0 as "no order" or "too old".
        try { return Long.parseLong(s); }
        catch (Exception e) { return 0L; }
    }
}
