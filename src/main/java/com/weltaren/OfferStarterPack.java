/*
 * Holds a fixed table of preset data offers that can be turned into Offer objects. Each Item
 * records two prices and a menu option, and its USSD dial string is built from that option when
 * the Item is created. toOffer makes an active Offer at a price the caller chooses, so neither
 * stored price is forced on the catalogue.
 */
package com.weltaren;

public final class OfferStarterPack {
    private OfferStarterPack() {}

    public static final class Item {
        public final String code;
        public final String name;
        public final String type;
        public final String validity;
        public final int safaricomPrice;
        public final int suggestedPrice;
        public final String ussd;
        public final String option;

        Item(String code, String name, String type, String validity,
             int safaricomPrice, int suggestedPrice, String option) {
            this.code = code;
            this.name = name;
            this.type = type;
            this.validity = validity;
            this.safaricomPrice = safaricomPrice;
            this.suggestedPrice = suggestedPrice;
            this.option = option;
            // Built once from the option. Between items, only the option segment of the string
            // differs.
            this.ussd = "*180*5*2*Pn*" + option + "*1#";
        }

        /**
         * amount is the selling price passed in and is not read from either price field. The
         * returned offer is always active.
         */
        public Offer toOffer(int amount) {
            Offer offer = new Offer(code, name, type, amount, validity, ussd, option);
            offer.ussdCode = ussd;
            offer.active = true;
            return offer;
        }
    }

    /**
     * Array order is the order callers iterate in. Every code is distinct.
     */
    public static final Item[] ITEMS = new Item[] {
            new Item("SP_DATA_1GB_1H", "1GB Data", "DATA", "1 Hour", 20, 19, "1"),
            new Item("SP_DATA_250MB_24H", "250MB Data", "DATA", "24 Hours", 20, 20, "2"),
            new Item("SP_DATA_750MB_SMS", "750MB + 50 SMS", "DATA", "24 Hours", 50, 49, "3"),
            new Item("SP_DATA_400MB_7D", "400MB Data", "DATA", "7 Days", 50, 50, "4"),
            new Item("SP_DATA_15GB_24H", "1.5GB Data", "DATA", "24 Hours", 99, 99, "5"),
            new Item("SP_DATA_1GB_MID", "1GB Data", "DATA", "Till Midnight", 55, 55, "6"),
            new Item("SP_DATA_15GB_3H", "1.5GB Data", "DATA", "3 Hours", 50, 51, "7")
    };
}
