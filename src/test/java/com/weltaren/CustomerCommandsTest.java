/*
 * Robolectric tests check how SMS arriving on the phone are handled: a payment confirmation
 * becomes an order, and short customer commands are answered by SMS. The shop is built directly in
 * setup: the static offer list is cleared, SEND_SMS granted, subscription 1 chosen as the selling
 * SIM, an account created and two offers saved at KES 19 and 50. Replies are read from
 * Robolectric's record of the last text sent on that subscription, and the shop's SMS log confirms
 * what was handled.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerCommandsTest {
    private static final String CUSTOMER = "0712345678";
    private Application app;
    private DatabaseHelper db;

    @Before
    public void shop() {
        app = RuntimeEnvironment.getApplication();
        OfferRules.OFFERS.clear();   // the catalogue is static: start from this shop's offers only
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        AppPrefs.setSelectedSubscriptionId(app, 1);   // the selling SIM
        ShopAccount.create(app, "0799000111", "4826");
        db = new DatabaseHelper(app);
        // The 19-shilling price is what lets the 19.00 payment below match this offer.
        db.saveCustomOffer(new Offer("D1", "1GB \u2013 1 hour", "DATA", 19, "1 hour", "*180*5*2*{PHONE}#", "1"));
        db.saveCustomOffer(new Offer("D2", "1.5GB \u2013 3 hours", "DATA", 50, "3 hours", "*180*5*3*{PHONE}#", "1"));
    }

    /**
     * Reads the last text sent on subscription 1, the SIM selected in setup; this fails if nothing
     * has been sent.
     */
    private static String lastSms() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams().getText();
    }

    @Test
    public void mpesaPaymentStillBecomesAnOrderAndStatusReportsIt() {
        Sms.receive("MPESA", "TLK1AB2CD3 Confirmed. Ksh19.00 received from JANE WANJIKU " + CUSTOMER
                + " on 16/12/26 at 12:00 PM. New M-PESA balance is Ksh1,019.00.");
        // Fields 1 and 3 of the order row hold the amount and the status.
        String[] order = db.latestOrderFor(CUSTOMER, 0);
        assertEquals("19", order[1]);
        assertEquals("READY_FOR_USSD", order[3]);

        // The command comes from the +254 form of the paying number and is still tied to that
        // customer's order; the reply uses the first name in title case.
        Sms.receive("+254712345678", "status");
        String reply = lastSms();
        assertTrue(reply, reply.startsWith("Hi Jane, your 1GB for KES 19 is number 1 in the queue"));
        // The SMS log is read newest first; field 1 names the kind of message handled.
        assertEquals("status", db.smsLog(1).get(0)[1]);
    }

    @Test
    public void offersCommandListsWhatIsOnSaleWithPrices() {
        // The match ignores case: "Offers" is accepted and the reply lists each offer's size and
        // price.
        Sms.receive(CUSTOMER, "Offers");
        assertEquals("Our offers: 1GB KES 19, 1.5GB KES 50.", lastSms());
        // Anything longer is not the command: no reply goes out for it.
        Sms.receive(CUSTOMER, "offers please");
        // The log holds one entry, the reply to "Offers", confirming the longer text was not
        // answered.
        assertEquals(1, db.smsLog(10).size());
    }
}
