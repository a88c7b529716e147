/*
 * Checks that what happens on the phone reaches a local ShopWebsite, and that what the site sends
 * back changes how the phone sells. Before each test, connect() links the phone to a new site with
 * the shop number and passcode. After each test, stop() ends that site. A test makes a payment, a
 * sale or a screen action on the phone, or writes site.admin. It then calls ServerSync.kick and
 * polls with Phone.until, because the sync finishes later. Reads of the site's devices, shops and
 * orders are made inside synchronized (site).
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import website.ShopWebsite;

/** The phone against the website stand-in in stubs/, connected as Settings > Website connects it. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * SHOP is the login passed to Website.connect and also the key the tests use in site.shops and
     * in the suspended list of site.admin.
     */
    private static final String SHOP = "0712345678", PASS = "4826";
    /**
     * The receipt TLG7H2K9QX, the payer's number and the capitalised payer name in this text are
     * what the tests later look for on the site and in stats.
     */
    private static final String PAID = "TLG7H2K9QX Confirmed. You have received Ksh50.00 from JANE WANJIKU "
            + "0722111333 on 16/12/26 at 12:00 PM New M-PESA balance is Ksh1,050.00.";
    private static final Offer OFFER = new Offer("SP_DATA_750MB_SMS", "750MB + 50 SMS", "DATA", 50, "24 Hours",
            "*180*5*2*{PHONE}*3*1#", "3");
    private ShopWebsite site;
    private Context app;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        site = Website.connect(app, SHOP, PASS);
    }

    @After
    public void stop() {
        site.stop();
    }

    @Test
    public void ordersAndAlertsReachTheWebsiteAfterAKick() {
        Sms.receive("MPESA", PAID);
        // Same wording and amount, but with a new receipt and a sender that is a phone number; the
        // check below expects the site to hold a fake_sms alert for it.
        Sms.receive("0733444555", PAID.replace("TLG7H2K9QX", "TLG0FAKE01"));  // a fake, from a phone number
        // kick does not wait for the upload, so the result is polled for below.
        ServerSync.kick(app);
        // The phone's own device entry, found by its Relay id; it is fetched once, and its orders
        // and alerts are re-read on each poll.
        ShopWebsite.Device me = site.devices.get(Relay.myId(app));
        Phone.until(() -> {
            synchronized (site) {
                return me.orders.values().stream().anyMatch(o -> "TLG7H2K9QX".equals(o.get("receipt")))
                        && me.alerts.stream().anyMatch(a -> "fake_sms".equals(a.get("kind")));
            }
        });
    }

    @Test
    public void thePayersContactReachesTheWebsiteOnce() {
        new DatabaseHelper(app).saveCustomOffer(OFFER);
        Sms.receive("MPESA", PAID);
        ServerSync.kick(app);
        // Waits on the phone's queue of unsent contacts rather than on the site. It then checks
        // that the site stored the payer under the number, with the name title-cased.
        Phone.until(() -> CustomerContacts.unsent(app, 10).isEmpty());
        synchronized (site) {
            assertEquals("Jane Wanjiku", site.shops.get(SHOP).contacts.get("0722111333").get("name"));
        }
    }

    @Test
    public void customerStatsNameTheBuyerAndMarkSalesTheWebsiteHoldsNoOrdersFor() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        db.saveCustomOffer(OFFER);
        Sms.receive("MPESA", PAID);
        // Marks the phone's order for PAID delivered, so the order the site ends up holding has
        // status DELIVERED.
        db.updateWorkerTransactionStatus(db.orderIdByReceipt("TLG7H2K9QX"), "DELIVERED", "Safaricom confirmed");
        // The shop's second till counted two paid sales for her in the shop's index; it syncs no orders.
        String till2 = Website.otherPhone(site, SHOP, PASS, "Till 2", "ALL")[0];
        JSONArray paid = new JSONArray();
        for (int i = 0; i < 2; i++) {
            paid.put(new JSONObject().put("id", "t2." + i).put("t", "paid").put("p", "0722111333"));
        }
        // Posted to the sync endpoint as Till 2, with paid events t2.0 and t2.1 for the payer's
        // number and no orders.
        Website.call(site, "/api/sync.php", till2, new JSONObject().put("cust_events", paid));
        ServerSync.kick(app);
        ShopWebsite.Device me = site.devices.get(Relay.myId(app));
        // Waiting for DELIVERED on the site means the phone's sale has been uploaded before stats
        // are fetched.
        Phone.until(() -> {
            synchronized (site) {
                return me.orders.values().stream().anyMatch(o -> "DELIVERED".equals(o.get("status")));
            }
        });
        ShopStats.Page page = ShopStats.fetch(app, CustomerStats.period(CustomerStats.TODAY, System.currentTimeMillis(),
                java.util.TimeZone.getDefault()), "DAYS", "RECENT", "", 1);
        // Joins the first row's name, page.partial and summary.unk so one assertion checks all
        // three.
        assertEquals("Jane Wanjiku 1 1", page.rows.get(0).name + " " + page.partial + " " + page.summary.unk);
        assertTrue(page.rows.get(0).partial);
    }

    @Test
    public void suspensionFromTheWebsiteStopsNewSales() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.saveCustomOffer(OFFER);
        // site.admin is the JSON the site returns to the phone; this one lists SHOP as suspended.
        site.admin = "{\"suspended\":[\"" + SHOP + "\"]}";
        ServerSync.kick(app);
        Phone.until(() -> ServerSync.suspended(app));

        // Granting the call permission here means a false from startNext below is not caused by a
        // missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Sms.receive("MPESA", PAID);
        assertFalse(UssdQueueManager.startNext(app));
        // The order from PAID still has READY_FOR_USSD in the seventh field of its row, so it was
        // not started.
        assertEquals("READY_FOR_USSD", db.orderById(db.orderIdByReceipt("TLG7H2K9QX"))[6]);

        // An empty admin object lifts the suspension, and the same waiting order can then start.
        site.admin = "{}";
        ServerSync.kick(app);
        Phone.until(() -> !ServerSync.suspended(app));
        assertTrue(UssdQueueManager.startNext(app));
    }

    @Test
    public void tokenPricesAndCatalogueFromTheWebsiteAreUsed() {
        // Sets 20 tokens per KES, packs of 300 and 600, and a catalogue of one data offer.
        site.admin = "{\"token_prices\":{\"per_kes\":20,\"packs\":[300,600]},\"catalog\":[{\"code\":\"WEB_1GB_2H\","
                + "\"name\":\"1GB\",\"kind\":\"data\",\"validity\":\"2 Hours\",\"price\":25,\"ussd\":\"*180*5*2*{PHONE}*1*1#\"}]}";
        ServerSync.kick(app);
        Phone.until(() -> OfferCatalog.items(app).length == 1 && "WEB_1GB_2H".equals(OfferCatalog.items(app)[0].code));
        assertEquals(20, TokenSales.perKes(app));
        // A 300-token pack at 20 tokens per KES costs 300 / 20 = 15.
        assertEquals(15, TokenSales.priceFor(app, 300));
    }

    @Test
    public void connectFromSettingsThenTheOfferedUpdateIsInstalled() throws Exception {
        // Drops the connection made in connect() so this test connects again through the settings
        // screen.
        ServerSync.disconnect(app);
        android.content.Intent open = new android.content.Intent(app, MainActivity.class).putExtra("open_screen", "settings");
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, open).setup().get();
        android.view.View root = main.getWindow().getDecorView();
        Views.input(root, "Website address, e.g. https://...").setText(site.url());
        Views.input(root, "Shop passcode").setText(PASS);
        Views.click(root, "Connect");
        // Waits for both the stored connection and the status line naming the shop the site
        // assigned.
        Phone.until(() -> ServerSync.connected(app) && Views.texts(main.getWindow().getDecorView()).contains("Connected  \u00b7  shop S1001"));

        java.io.File apk = java.io.File.createTempFile("newer", ".apk");
        java.nio.file.Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        site.admin = "{\"update\":{\"version\":2,\"apk\":\"" + apk.getPath() + "\"}}";
        ServerSync.kick(app);
        // The installer's result comes back to UpdateReceiver.
        Phone.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                i.getComponent() != null && i.getComponent().getClassName().equals(UpdateReceiver.class.getName())));
    }

    @Test
    public void aFailedUpdateDownloadIsShownAndTriedAgainOnTheNextSync() throws Exception {
        // The file is not written yet, so the first download fails.
        java.io.File apk = new java.io.File(app.getCacheDir(), "newer.apk");   // not on the website yet
        site.admin = "{\"update\":{\"version\":2,\"apk\":\"" + apk.getPath() + "\"}}";
        android.content.SharedPreferences prefs = app.getSharedPreferences("bingwa_prefs", 0);
        ServerSync.kick(app);
        Phone.until(() -> prefs.getString("update_error", "").startsWith("Update download failed"));
        // Writing the file before the second kick lets the retry succeed and the error clear.
        java.nio.file.Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        ServerSync.kick(app);
        Phone.until(() -> !prefs.getString("update_error", "").startsWith("Update download failed"));
    }

    @Test
    public void aCouponTheWebsiteIssuedIsCreditedOnce() {
        // Coupon 17 under two codes: the website vouches for each, so the second meets the phone's own check.
        site.admin = "{\"coupons\":[{\"code\":\"GIFT-2026\",\"serial\":17,\"tokens\":200},"
                + "{\"code\":\"GIFT-2026-SMS\",\"serial\":17,\"tokens\":200}]}";
        android.content.Intent open = new android.content.Intent(app, MainActivity.class).putExtra("open_screen", "tokens");
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Codes are typed in lower case. The first must credit 200 tokens; the second shares
        // serial 17 and must be refused.
        String[][] tries = {{"gift-2026", "200 tokens added"}, {"gift-2026-sms", "This coupon was already used"}};
        for (String[] t : tries) {
            android.view.View root = main.getWindow().getDecorView();
            Views.input(root, "Coupon code").setText(t[0]);
            Views.click(root, "Redeem");
            Phone.until(() -> t[1].equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        }
        // The balance reaches 300 with only one 200-token credit, and only one coupon is recorded.
        Phone.until(() -> new DatabaseHelper(app).tokenBalance() == 300);
        assertEquals(1, new DatabaseHelper(app).recentCoupons(5).size());
    }
}
