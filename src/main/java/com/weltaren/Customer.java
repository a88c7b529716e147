package com.weltaren;

/** One row of the customers table. */
public class Customer {
    public String phone;
    public String name;
    public int totalOrders;
    public int totalSpent;
    public String lastOffer;
    public long lastPurchaseAt;
    public boolean blocked;

    public Customer(String phone, String name, int totalOrders, int totalSpent, String lastOffer,
                    long lastPurchaseAt, boolean blocked) {
        this.phone = phone;
        this.name = name;
        this.totalOrders = totalOrders;
        this.totalSpent = totalSpent;
        this.lastOffer = lastOffer;
        this.lastPurchaseAt = lastPurchaseAt;
        this.blocked = blocked;
    }
}
