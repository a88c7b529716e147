/*
 * Robolectric tests cover two flows. The first is that a paying customer's number is written to
 * the device contacts once. The second is that invites delivered by the website sync wait until a
 * sender ID is set up and then go out as HTTP posts to a local server that records each request
 * body. Work runs asynchronously, so each test waits with Phone.until before asserting. The two
 * helpers must run in order: company starts the server, then senderId saves that server as the
 * custom gateway and proves it with a test SMS. That test SMS is the first recorded body, so
 * invite bodies start at index 1.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import website.ShopWebsite;

/** J14: paying customers saved to the phone's contacts, and invites sent by Sender ID. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Every test builds on the state Phone.shop() prepares before it runs.
     */
    @Before
    public void setUp() { Phone.shop(); }

    @Test
    public void aNewPayingCustomerIsSavedToContactsOnce() {
        // Two payments from the same customer with different receipts; the test expects a single
        // saved contact, so the second payment must not add another.
        Phone.pay(20, Phone.CUSTOMER, "TLQ1BC2DE3");
        Phone.pay(20, Phone.CUSTOMER, "TLQ1BC2DE4");
        // Saving happens off the test thread, so the test polls until the saved count reaches 1
        // rather than asserting at once.
        Phone.until(() -> CustomerContacts.savedCount(Phone.app()) == 1);
        // Robolectric's shadow content resolver keeps the batched operations applied per
        // authority, which shows exactly what was written to the contacts provider.
        List<ContentProviderOperation> ops = shadowOf(Phone.app().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // A second save of the same customer would double this to 6 operations.
        assertEquals(3, ops.size()); // one raw contact with its name and number
        // The first unsent row is read as number, state and stored name, joined with spaces so one
        // comparison checks all three fields.
        String[] row = CustomerContacts.unsent(Phone.app(), 10).get(0);
        assertEquals("0712345678 SAVED John Kamau Bingwa", row[0] + " " + row[1] + " " + row[2]);
    }

    @Test
    public void invitesWaitForTheSenderIdAndThenGoOutThroughIt() throws Exception {
        // The server's handler thread appends while the test thread reads, so the list is
        // synchronized.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        HttpServer company = company(sent);
        // Connects the app to a test website for this shop number; its admin field is the payload
        // served to the app on sync.
        ShopWebsite site = Website.connect(Phone.app(), "0722000111", "482615");
        try {
            // The website hands the shop its invites with the next sync.
            site.admin = "{\"invites\":{\"0722000111\":{\"id\":1,\"text\":\"Hi {name}, bundles in seconds: pay {payto}.\","
                    + "\"rows\":[[\"0711000011\",\"Ann\"],[\"0711000012\",\"\"]]}}}";
            // Forces a sync now rather than waiting for a scheduled one, so the invites arrive
            // within the poll.
            ServerSync.kick(Phone.app());
            // Both invites are stored but none goes out yet, because no sender ID exists at this
            // point.
            Phone.until(() -> Invites.left(Phone.app()) == 2);

            senderId(company);
            // Starting the invites only after the sender ID test has succeeded is what lets them
            // send.
            Invites.start(Phone.app());
            Phone.until(() -> Invites.left(Phone.app()) == 0);
            assertEquals(3, sent.size()); // the Sender ID test, then both invites
            // The local 07 number goes out in 254 form, and the {name} and {payto} placeholders
            // are filled from the row and the shop.
            assertTrue(sent.get(1).contains("\"to\":\"254711000011\",\"message\":\"Hi Ann, bundles in seconds: pay Till 555111.\""));
            // A row with an empty name falls back to "there" in the greeting.
            assertTrue(sent.get(2).contains("\"message\":\"Hi there, bundles in seconds: pay Till 555111.\""));
        } finally {
            // Both servers are stopped even when an assertion fails, so their threads and ports do
            // not outlive the test.
            site.stop();
            company.stop(0);
        }
    }

    @Test
    public void invitesAddedWhileOthersAreGoingOutAreSentToo() throws Exception {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        HttpServer company = company(sent);
        try {
            // The sender ID is ready before any invite exists, so sending begins as soon as the
            // first batch is added.
            senderId(company);
            org.json.JSONArray rows = new org.json.JSONArray();
            // Eight rows with numbers 0711000020 to 0711000027, all with the same name.
            for (int i = 0; i < 8; i++) rows.put(new org.json.JSONArray().put("071100002" + i).put("Ann"));
            Invites.add(Phone.app(), 1, "Hi {name}, bundles in seconds: pay {payto}.", rows);
            // Waiting for at least two bodies (the test SMS plus one invite) ensures the second
            // batch is added while the first is still going out.
            Phone.until(() -> sent.size() >= 2);
            Invites.add(Phone.app(), 2, "Hi {name}, new bundles: pay {payto}.",
                    new org.json.JSONArray().put(new org.json.JSONArray().put("0711000031").put("Bob")));
            Phone.until(() -> Invites.left(Phone.app()) == 0);
            assertEquals(10, sent.size()); // the Sender ID test, then all nine invites
            // Index 9 is the last body, so the later batch goes out after the whole first batch;
            // the body is the failure message.
            assertTrue(sent.get(9), sent.get(9).contains("\"message\":\"Hi Bob, new bundles: pay Till 555111.\""));
        } finally {
            company.stop(0);
        }
    }

    /** An SMS company that takes every send; what it was sent lands in the list. */
    private static HttpServer company(List<String> sent) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer company = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        company.createContext("/sms", x -> {
            // Each request body is recorded in arrival order, which the tests index into.
            sent.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{\"status\":\"sent\"}".getBytes(StandardCharsets.UTF_8);
            // The content length matches the exact bytes written, and the reply reports the send
            // as accepted.
            x.sendResponseHeaders(200, ok.length);
            x.getResponseBody().write(ok);
            x.close();
        });
        // The server must be running before senderId points the gateway at it.
        company.start();
        return company;
    }

    /** The shop's Sender ID set up with that company and proved by a test SMS. */
    private static void senderId(HttpServer company) {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        // The send URL is built from the port actually bound, since it is chosen at start.
        form.put("url", "http://127.0.0.1:" + company.getAddress().getPort() + "/sms");
        // Registers the custom gateway with a sender ID and the form carrying the send URL.
        SmsGateway.save(Phone.app(), SmsGateway.CUSTOM, "MAMAMBOGA", form);
        // A one-element array lets the callback lambda set the result that the poll below reads.
        boolean[] ok = new boolean[1];
        // The test sends an SMS through the gateway, which becomes the first body the server
        // records.
        SmsGateway.test(Phone.app(), true, (good, msg) -> ok[0] = good);
        Phone.until(() -> ok[0]);
    }
}
