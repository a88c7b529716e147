package com.weltaren;

/** OfferPolicy limits which USSD codes a bundle may dial. */
public final class OfferPolicy {

    // Allowed USSD roots, followed by digit steps or a phone-number placeholder.
    private static final String SAFE =
        "\\*(180|544|188|444)(\\*(?:[0-9]+|Pn|\\{PHONE\\}))*#";

    private OfferPolicy() {}

    public static boolean allowed(String ussd) {
        // matches() needs the whole code to fit. "*180*3*{PHONE}#" passes, while "*181#" and
        // "*180#1" do not.
        return ussd != null && ussd.matches(SAFE);
    }

    public static boolean allowed(Offer offer) {
        return offer != null && allowed(offer.ussdStart);
    }

    /** True for allowed offers dialled under *544. */
    public static boolean independent(Offer offer) {
        // Matches "*544#" on its own or "*544*…#".
        return allowed(offer) && offer.ussdStart.matches("\\*544(?:\\*.*)?#");
    }

    /** The active, allowed offer with this code if it sells the paid amount, else null. */
    public static Offer selected(String code, int paidAmount) {
        return selected(code, paidAmount, null);
    }

    /** As above, and when known, the offer must also sell the amount the payer entered. */
    public static Offer selected(String code, int paidAmount, Integer payerAmount) {
        Offer offer = OfferRules.findByCode(code);
        if (!allowed(offer) || !offer.active) return null;
        if (!OfferPrices.sells(offer, paidAmount)) return null;
        // A null payer amount skips this second check.
        if (payerAmount != null && !OfferPrices.sells(offer, payerAmount)) return null;
        return offer;
    }
}
