/*
 * Describes one sellable offer. ussdCode starts out equal to ussdStart and active starts true; the
 * receiver requires active and an exact price match before it accepts a requested offer.
 */
package com.weltaren;

public class Offer {
    public String code;
    public String name;
    public String type;
    public int amount;
    public String validity;
    public String ussdStart;
    public String ussdCode;
    public String offerOption;
    public boolean active;

    public Offer(String code, String name, String type, int amount,
                 String validity, String ussdStart, String offerOption) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.amount = amount;
        this.validity = validity;
        this.ussdStart = ussdStart;
        this.ussdCode = ussdStart;
        this.offerOption = offerOption;
        this.active = true;
    }
}
