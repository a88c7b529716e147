/*
 * Robolectric tests drive the Customers screen and the SMS setup screens of MainActivity through
 * the Views helpers. The pay helper feeds a payment SMS, marks the order delivered with
 * DeliveryCheck and idles the main looper, so each customer counts as a completed buyer; it
 * returns the order id, which is not positive when the payment was ignored. Screens load data
 * asynchronously, so shows polls until a text is present before the tests read the whole view
 * tree. One test runs a local HTTP server as a custom SMS gateway to check that a delivery receipt
 * is posted through it after setup.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomersScreenTest {
    /**
     * The application context is shared by the database helper and the gateway check.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);

    @Before
    public void signedInShopWithAnOffer() {
        Phone.signedIn();
        // CALL_PHONE lets the order queue dial, so paid orders start and can be confirmed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** A customer pays by M-Pesa; the order the queue starts dialling is then confirmed as the USSD walk does on Safaricom's success screen. */
    private long pay(String receipt, String name, String phone) {
        Sms.receive("MPESA", receipt + " Confirmed. Ksh20.00 received from " + name + " " + phone
                + " on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.");
        // Looks up the order the payment created; a blocked number yields no positive id.
        long id = db.orderIdByReceipt(receipt);
        // Delivery is only confirmed for an order that exists, so an ignored payment is left alone
        // and its non-positive id is returned.
        if (id > 0) DeliveryCheck.delivered(app, id, "Safaricom confirmed the sale");
        // Runs work posted to the main thread, such as screen refreshes and reply sending, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private static View root(MainActivity main) {
        return main.getWindow().getDecorView();
    }

    private static void shows(MainActivity main, String text) {
        // Polls rather than asserting once, because the screen fills in after background loading.
        Phone.until(() -> Views.texts(root(main)).contains(text));
    }

    private MainActivity customers() {
        // setup() takes the activity through create, start and resume before the tab is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(root(main), "Customers");
        return main;
    }

    @Test
    public void customerListCountsTheBuyersAndTheProfileShowsTheirBuys() {
        pay("TLG4HX2KQ7", "JANE WANJIKU", "0722123456");
        pay("TLG4HX2KQ8", "JANE WANJIKU", "0722123456");
        pay("TLH5JX3LR9", "PETER OTIENO", "0733987654");
        MainActivity main = customers();
        shows(main, "customers today");
        String screen = Views.texts(root(main));
        assertTrue(screen, screen.startsWith("Customers\n"));
        // Three 20-shilling payments from two numbers give 2 customers and KES 60 in total.
        assertTrue(screen, screen.contains("2\ncustomers today  \u00b7  KES 60"));
        // One customer has one buy of 20, while the other's two buys add up to 40 on the profile.
        assertTrue(screen, screen.contains("Peter Otieno\n0733987654  \u00b7  1 buy  \u00b7  KES 20"));
        Views.click(root(main), "Jane Wanjiku");
        shows(main, "2 buys  \u00b7  KES 40");
        // Repeat buys of the same offer are grouped with a count rather than listed twice.
        assertTrue(Views.texts(root(main)).contains("1GB 1 Hour  \u00d7 2"));
    }

    @Test
    public void theBusiestWeekdayIsTheDayTheSalesWereMade() {
        pay("TLG4HX2KQ7", "JANE WANJIKU", "0722123456");
        MainActivity main = customers();
        // Today's weekday name in English, because the only sale is made today and must be the
        // busiest day.
        String today = java.time.LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
        Phone.until(() -> Views.texts(root(main)).contains("Busiest "));
        String screen = Views.texts(root(main));
        // The day appears in plural form within the sentence, e.g. "Mondays".
        assertTrue(screen, screen.contains(" and on " + today + "s; quietest "));
    }

    @Test
    public void searchFindsACustomerByTheNameTheListShows() {
        pay("TLG4HX2KQ7", "JANE WANJIKU", "0722123456");
        pay("TLH5JX3LR9", "PETER OTIENO", "0733987654");
        MainActivity main = customers();
        shows(main, "Jane Wanjiku");
        // A lower-case surname matches the title-cased name shown in the list.
        Views.input(root(main), "Name or number").setText("wanjiku");
        Views.click(root(main), "Search");
        shows(main, "0722123456  \u00b7  1 buy");
        // The other customer is filtered out of the results.
        assertFalse(Views.texts(root(main)).contains("Peter Otieno"));
    }

    @Test
    public void blockingACustomerMakesTheirNextPaymentIgnored() {
        pay("TLG4HX2KQ7", "JANE WANJIKU", "0722123456");
        MainActivity main = customers();
        shows(main, "Jane Wanjiku");
        Views.click(root(main), "Jane Wanjiku");
        // Blocking asks for confirmation; the positive button of the latest dialog confirms it.
        Views.click(root(main), "Block");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Views.texts(root(main)).contains("Payments from this number are ignored."));
        // The blocked number's next payment is ignored and returns no order id.
        assertTrue(pay("TLJ6KX4MS1", "JANE WANJIKU", "0722123456") < 0);
        // Blocking affects one number only: another customer's payment still becomes an order.
        assertTrue(pay("TLK7LX5NT2", "PETER OTIENO", "0733987654") > 0);
    }

    @Test
    public void customGatewaySetUpOnTheScreenCarriesTheNextReceipt() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves both links: bodies sent to /send are recorded, and any other path
        // answers with a credit balance.
        gateway.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().equals("/send")) sent.add(body);
            byte[] answer = (ex.getRequestURI().getPath().equals("/send") ? "{\"status\":\"queued\"}" : "{\"credits\":250}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            // Closing the response body completes the exchange for the client.
            try (OutputStream out = ex.getResponseBody()) { out.write(answer); }
        });
        gateway.start();
        try {
            String base = "http://127.0.0.1:" + gateway.getAddress().getPort();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Opens the SMS section directly instead of navigating through the tabs.
            main.open(main::showSms);
            Views.click(root(main), "SMS setup");
            Views.click(root(main), "Sender ID");
            Views.click(root(main), "Other SMS company");
            Views.input(root(main), "Sender ID").setText("TOKENSHOP");
            Views.input(root(main), "Send link").setText(base + "/send");
            Views.input(root(main), "Balance link").setText(base + "/balance");
            Views.click(root(main), "Save and test");
            // The balance link's credits of 250 show as KSh 250.00, proving the test call reached
            // the server.
            shows(main, "Balance KSh 250.00");
            assertTrue(SmsGateway.ready(app));
            pay("TLG4HX2KQ7", "JANE WANJIKU", "0722123456");
            // The receipt is posted in the background after delivery, so the test polls for it.
            Phone.until(() -> !sent.isEmpty());
            // The recipient goes out in 254 form, and the body carries the delivery text naming
            // the offer and number.
            assertTrue(sent.get(0), sent.get(0).contains("\"to\":\"254722123456\""));
            assertTrue(sent.get(0), sent.get(0).contains("1GB 1 Hour sent to 0722123456"));
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void anEditedReplyIsTheTextTheNextDeliveredOrderSends() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.open(main::showSms);
        Views.click(root(main), "Reply messages");
        Views.click(root(main), "Bundle Delivered");
        Views.input(root(main), "Message").setText("Asante {name}! {offer} is on {phone}.");
        // The editor previews the template with sample values before saving.
        assertTrue(Views.texts(root(main)).contains("Asante John! 1GB Data (1 Hour) is on 0712345678."));
        Views.click(root(main), "Save");
        pay("TLG4HX2KQ7", "JANE WANJIKU", "0722123456");
        // The newest log entry is the delivery reply sent for the order just paid.
        String[] last = db.smsLog(1).get(0);
        assertEquals("bundle_delivered", last[1]);
        // The saved template is used with this order's first name, offer name and number filled
        // in.
        assertEquals("Asante Jane! 1GB 1 Hour is on 0722123456.", last[2]);
    }
}
