/*
 * Exercises the relay screen and order details end to end. linkedAndRouted connects to the
 * website, links two seller phones by the codes the website issues, turns off automatic sharing
 * and routes the 750MB offer to the Back office. After that, a payment SMS must surface as an
 * order that only that seller pulls from relay_pull.php. The other tests block forwarding with an
 * empty wallet or with opening hours that exclude now. They then expect the order to go out later,
 * through the details screen's button, the shop-care alarm or Relay.forwardWaiting, at one token
 * per forward. stop needs site, which only linkedAndRouted assigns.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import website.ShopWebsite;

@RunWith(RobolectricTestRunner.class)
public class RelayScreenTest {
    /**
     * Shop number and pass, used both to connect this phone and to create the two other phones
     * under the same shop.
     */
    private static final String SHOP = "0712345678", PASS = "4826";
    private ShopWebsite site;

    @After
    public void stop() {
        site.stop();
    }

    /**
     * The payment is Ksh50, which only the 750MB offer saved at 275 costs; tests look its order up
     * by the receipt TLG7H2K9QX.
     */
    private static final String PAID = "TLG7H2K9QX Confirmed. You have received Ksh50.00 from JANE WANJIKU "
            + "0722111333 on 16/12/26 at 12:00 PM New M-PESA balance is Ksh1,050.00.";
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    private MainActivity main;
    /**
     * Each is what Website.otherPhone returns: index 0 is the credential relay_pull.php is called
     * with, index 1 the link code typed into the screen.
     */
    private String[] counter, back;

    /** This phone receives M-Pesa and routes the 750MB offer to the Back office, one of two linked sellers. */
    private void linkedAndRouted() throws Exception {
        // OFFERS is static, so clearing it keeps offers from an earlier test in this process out
        // of this one.
        OfferRules.OFFERS.clear();
        site = Website.connect(RuntimeEnvironment.getApplication(), SHOP, PASS);
        db.saveCustomOffer(new Offer("SP_DATA_750MB_SMS", "750MB + 50 SMS", "DATA", 50, "24 Hours", "*180*5*2*Pn*3*1#", "3"));
        counter = Website.otherPhone(site, SHOP, PASS, "Counter", "SELLER");
        back = Website.otherPhone(site, SHOP, PASS, "Back office", "SELLER");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings opens this screen; it is opened directly here.
        main.open(main::showRelay);
        Views.click(root(), "Receives M-Pesa (relay)");
        for (String[] phone : new String[][]{{counter[1], "Counter"}, {back[1], "Back office"}}) {
            // The code goes in with its BS- prefix rewritten as lower-case bl-, so linking must
            // accept the code in that form.
            codeInput(main).setText(phone[0].replace("BS-", "bl-"));
            Views.click(root(), "Link");
            // Linking talks to the website off the main thread, so the test polls until the phone
            // shows up as a seller.
            Phone.until(() -> Views.texts(root()).contains(phone[1] + "\nSells offers"));
        }
        Views.click(root(), "Who sells what");
        // Fixed routes: no sharing out by load.
        Views.click(root(), "Share out automatically");
        Views.click(root(), "Back office");
    }

    private View root() { return main.getWindow().getDecorView(); }

    /** Opening hours that start next hour, so the shop is closed now; returns this hour. */
    private int closedUntilNextHour() {
        // Read from the default calendar; at 23 the hours set below become 0 to 1, because % 24
        // keeps them in 0..23.
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        OperatingHours.setEnabled(main, true);
        OperatingHours.setHours(main, (hour + 1) % 24, (hour + 2) % 24);
        return hour;
    }

    /** The hours move to start at this hour, and the shop-care alarm that wakes the shop fires. */
    private void opensAt(int hour) {
        // Moving the start to this hour puts now inside the hours, e.g. 23 gives 23 to 0;
        // assertTrue then needs a ShopCareReceiver alarm to have been left set while closed.
        OperatingHours.setHours(main, hour, (hour + 1) % 24);
        assertTrue(Phone.alarm(ShopCareReceiver.class));
    }

    /** The orders the seller's phone pulls from the website, once there are any. */
    private JSONArray pulled(String[] seller) {
        // A one-element array, because the lambda may only capture effectively final locals yet
        // must hand back the last pull.
        JSONArray[] got = {new JSONArray()};
        Phone.until(() -> {
            try { got[0] = Website.call(site, "/api/relay_pull.php", seller[0], new JSONObject()).getJSONArray("orders"); }
            catch (Exception e) { throw new RuntimeException(e); }
            return got[0].length() > 0;
        });
        return got[0];
    }

    @Test
    public void phonesLinkedThroughTheWebsiteAndAnOfferRoutedToTheChosenSeller() throws Exception {
        linkedAndRouted();
        Sms.receive("MPESA", PAID);
        assertEquals("SP_DATA_750MB_SMS", pulled(back).getJSONObject(0).getString("offer_code"));
        // Routing is fixed, so the Counter phone must get nothing for this offer.
        assertEquals(0, Website.call(site, "/api/relay_pull.php", counter[0], new JSONObject()).getJSONArray("orders").length());
    }

    @Test
    public void aPaymentKeptForLackOfTokensIsForwardedAgainFromItsDetails() throws Exception {
        linkedAndRouted();
        // An empty wallet leaves no token to pay for forwarding, so the payment is kept as
        // RELAY_FAILED.
        db.resetWallet();
        Sms.receive("MPESA", PAID);
        long id = db.orderIdByReceipt("TLG7H2K9QX");
        assertEquals("RELAY_FAILED", db.orderById(id)[6]);
        db.addTokens(3);
        main.open(() -> main.showOrderDetails(id));
        Views.click(root(), "Forward again");
        assertEquals("Forwarded again", ShadowToast.getTextOfLatestToast());
        // Three tokens added, one spent by the forward: 3 - 1 = 2.
        assertEquals(2, db.tokenBalance());
        assertEquals("TLG7H2K9QX", pulled(back).getJSONObject(0).getString("receipt"));
    }

    @Test
    public void aPaymentTakenWhileClosedIsForwardedWhenTheShopOpens() throws Exception {
        linkedAndRouted();
        int hour = closedUntilNextHour();
        Sms.receive("MPESA", PAID);
        long id = db.orderIdByReceipt("TLG7H2K9QX");
        assertEquals("WORKER_PAUSED", db.orderById(id)[6]);
        int tokens = db.tokenBalance();
        opensAt(hour);
        assertEquals(tokens - 1, db.tokenBalance());
        assertEquals("TLG7H2K9QX", pulled(back).getJSONObject(0).getString("receipt"));
    }

    @Test
    public void paymentsWaitingForTokensAreForwardedAsTokensComeIn() throws Exception {
        linkedAndRouted();
        int hour = closedUntilNextHour();
        Sms.receive("MPESA", PAID);
        Sms.receive("MPESA", PAID.replace("TLG7H2K9QX", "TLG7H2K9QY"));
        // The wallet is emptied after both payments are held, so when the shop opens the forward
        // of the second one runs out of tokens.
        db.resetWallet();
        opensAt(hour);
        long second = db.orderIdByReceipt("TLG7H2K9QY");
        assertEquals("INSUFFICIENT_TOKEN", db.orderById(second)[6]);
        db.addTokens(1);
        // Each added token lets exactly one waiting payment go; the return value is how many were
        // forwarded in that call.
        assertEquals(1, Relay.forwardWaiting(main));
        db.addTokens(1);
        assertEquals(1, Relay.forwardWaiting(main));
        assertEquals("RELAYED", db.orderById(second)[6]);
    }

    private static EditText codeInput(MainActivity main) {
        for (EditText e : Views.inputs(main.getWindow().getDecorView())) {
            // The field is found by its hint, so changing that hint breaks this lookup.
            if ("e.g. BL-4K7Q2Z".contentEquals(e.getHint())) return e;
        }
        throw new AssertionError("no code field");
    }
}
