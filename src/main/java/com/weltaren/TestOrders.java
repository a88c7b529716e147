package com.weltaren;

import java.util.Locale;

/** Test orders carry receipts that start with TEST; they are dry runs, never real sales. */
public final class TestOrders {
    private TestOrders() {}

    public static boolean isTest(String receipt) {
        return receipt != null && receipt.trim().toUpperCase(Locale.US).startsWith("TEST");
    }
}
