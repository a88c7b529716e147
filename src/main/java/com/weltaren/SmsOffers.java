package com.weltaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer texts OFFERS and gets the bundles on sale now with their prices, cheapest first, as
 * many as fit one SMS.
 */
public final class SmsOffers {
    /** The command a customer texts; shown with the reply templates. */
    public static final String KEYWORD = "OFFERS";

    private SmsOffers() {}

    public static boolean handle(Context c, String sender, String body) {
        String phone = SmsStatus.command(sender, body, KEYWORD);
        if (phone == null) return false;
        List<Offer> offers = new ArrayList<>(CustomerPerks.sellable(c));
        offers.sort((a, b) -> a.amount - b.amount);
        String shop = AppPrefs.agentName(c);
        String head = (shop == null || shop.trim().isEmpty() ? "Our" : shop.trim()) + " offers: ";
        String payTo = CustomerSms.payTo(c);
        String tail = payTo.isEmpty() ? "." : ". Pay to " + payTo + ".";
        int limit = CustomerSms.limit(c);
        List<String> items = new ArrayList<>();
        String text = "Sorry, no offers are on sale right now.";
        for (Offer o : offers) {
            if (o.amount <= 0 || OfferMatcher.isCallback(o.type)) continue;
            String item = SmsFit.shortOffer(CustomerSms.offerLabel(o.code, o.name)) + " KES " + o.amount;
            // Offers with the same short name and price are listed once.
            if (items.contains(item)) continue;
            items.add(item);
            String next = SmsFit.clean(head + String.join(", ", items) + tail);
            if (!SmsFit.fits(next, limit)) break;
            text = next;
        }
        SmsStatus.reply(c, phone, "offers", text);
        return true;
    }
}
