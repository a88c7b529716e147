package com.weltaren;

/** One row of the auto_renewals table. */
public class AutoRenewal {
    public long id;
    public String customerName;
    public String phone;
    public String offerName;
    public String renewalTime;
    public String repeatCycle;
    public boolean active;

    public AutoRenewal(long id, String customerName, String phone, String offerName,
                       String renewalTime, String repeatCycle, boolean active) {
        this.id = id;
        this.customerName = customerName;
        this.phone = phone;
        this.offerName = offerName;
        this.renewalTime = renewalTime;
        this.repeatCycle = repeatCycle;
        this.active = active;
    }
}
