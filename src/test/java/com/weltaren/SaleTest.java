/*
 * Follows a payment SMS to a bundle bought on the selling SIM, starting from Phone.shop with its
 * 250MB offer at KES 20. A matching payment takes one token and dials the menu root. Phone.sell
 * then plays the carrier's dialogs, and each SMS to a customer is checked word for word. Other
 * tests cover payments that buy nothing, pending requests that redirect a payment, reversals,
 * closed hours, odd amounts settled by reply, and an empty wallet refilled by an airtime transfer.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4-J6: an M-Pesa payment SMS becomes a bundle bought through Safaricom's USSD menus. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {
    @Before
    public void setUp() { Phone.shop(); }

    @Test
    public void paymentIsSoldThroughTheMenusAndTheCustomerIsTexted() {
        Phone.pay(20, Phone.CUSTOMER, "TLA1BC2DE3");
        // One token taken for the sale, leaving 99.
        assertEquals(99, Phone.db().tokenBalance());
        assertEquals("*180*5*2#", Phone.dialled());
        // A second customer pays while the first sale runs: told it is coming, and it waits its turn.
        Phone.pay(20, "0798765432", "TLA1BC2DE4");
        assertEquals("0798765432: Hi John, KES 20 received (M-Pesa TLA1BC2DE4). Your 250MB Data (24 Hours)"
                + " is being sent to 0798765432. Mama Mboga", Phone.sms());
        assertNull(Phone.dialled());

        // Plays the three menus and the success message, which completes order 1 and sends the
        // thank-you SMS.
        Phone.sold(Phone.CUSTOMER);
        assertEquals("DELIVERED", Phone.status(1));
        assertEquals("0712345678: Hi John, 250MB Data (24 Hours) sent to 0712345678. Buy anytime on Till 555111."
                + " Thanks, Mama Mboga!", Phone.sms());
        // The next order goes out in one dial, with the option learned on this sale.
        Phone.later(1000);
        assertEquals("*180*5*2*0798765432*2#", Phone.dialled());
        assertEquals("USSD_RUNNING", Phone.status(2));
    }

    @Test
    public void unmatchedDuplicateFakeAndBlockedPaymentsBuyNothing() {
        // No offer costs 15, so the order is UNMATCHED and no token is spent.
        Phone.pay(15, Phone.CUSTOMER, "TLB1BC2DE3");
        assertEquals("UNMATCHED", Phone.status(1));
        assertEquals("0712345678: Hi John, KES 15 received (M-Pesa TLB1BC2DE3) but no offer costs that. Call"
                + " 0722000111 for help. Mama Mboga", Phone.sms());
        Phone.pay(20, Phone.CUSTOMER, "TLB1BC2DE4");
        Phone.pay(20, Phone.CUSTOMER, "TLB1BC2DE4");
        // The repeated receipt makes one order, not two: order 2 exists, order 3 does not, and
        // only order 2's token was spent.
        assertNull(Phone.db().orderById(3));
        assertEquals(99, Phone.db().tokenBalance());
        // A confirmation typed on a phone is fake; the second one blocks that number for good.
        String fake = "TLB1BC2DE5 Confirmed. You have received Ksh20.00 from JOHN KAMAU 0733999888.";
        // Sent from a phone number rather than MPESA, so it is treated as fake; after the second,
        // even a genuine payment from that number at 511 creates no order.
        Sms.receive("0733999888", fake);
        Sms.receive("0733999888", fake.replace("DE5", "DE6"));
        Phone.pay(20, "0733999888", "TLB1BC2DE7");
        assertNull(Phone.db().orderById(3));
        assertEquals(99, Phone.db().tokenBalance());
    }

    @Test
    public void paymentForAnExpectedRequestGoesToItsNumber() {
        Phone.db().savePendingRequest("0722333444", 20, "", "Bundle for my daughter");
        // Real time passes between saving the request and the payment, as Phone.pause does for
        // what the app times by the wall clock.
        Phone.pause(1000);
        Phone.pay(20, Phone.CUSTOMER, "TLC1BC2DE3");
        assertEquals("0722333444", Phone.db().orderById(1)[2]);
        assertEquals("MATCHED", Phone.db().pendingRequests().get(0).status);
    }

    @Test
    public void reversalRefundsAWaitingOrderAndFlagsARunningOne() {
        Phone.pay(20, Phone.CUSTOMER, "TLD1BC2DE3");
        Phone.pay(20, "0798765432", "TLD1BC2DE4");
        // Both payments took a token. Reversing the waiting second refunds it (99) and marks it
        // REVERSED. The first, already in USSD, is only flagged for review.
        assertEquals(98, Phone.db().tokenBalance());
        Sms.receive("MPESA", "TLR1ZZ9ZZ9 Confirmed. Transaction TLD1BC2DE4 has been reversed. Ksh20.00 is debited from your M-PESA account.");
        assertEquals("REVERSED", Phone.status(2));
        assertEquals(99, Phone.db().tokenBalance());
        Sms.receive("MPESA", "TLR1ZZ9ZZ8 Confirmed. Transaction TLD1BC2DE3 has been reversed. Ksh20.00 is debited from your M-PESA account.");
        assertEquals("REVERSAL_REVIEW", Phone.status(1));
    }

    @Test
    public void paymentWhileClosedKeepsItsRequestAndIsSentWhenTheShopOpens() {
        // Offer 0 is also priced at 20, so the request's offer code decides which of the two
        // bundles the order uses, as 554 checks.
        Phone.db().savePendingRequest("0722909090", 20, Phone.offer(0, 20).code, "1GB for my son");
        Phone.pause(1000);
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        OperatingHours.setEnabled(Phone.app(), true);
        // Hours start next hour, so the shop is closed now; % 24 wraps, e.g. 23 gives 0 to 1.
        OperatingHours.setHours(Phone.app(), (hour + 1) % 24, (hour + 2) % 24);
        Phone.pay(20, Phone.CUSTOMER, "TLE1BC2DE4");
        assertEquals("0712345678: Hi John, KES 20 received. Mama Mboga is closed now; your bundle goes out when we"
                + " open. Help: 0722000111", Phone.sms());
        assertNull(Phone.dialled());
        assertEquals("MATCHED", Phone.db().pendingRequests().get(0).status);
        // The first alarm fires while still closed. 552 then needs handling it to have left
        // another ShopCareReceiver alarm set, which runs the order once the hours include now.
        ShopCare.wakeAt(Phone.app(), System.currentTimeMillis());   // a USSD retry alarm, due while closed
        assertTrue(Phone.alarm(ShopCareReceiver.class));
        OperatingHours.setHours(Phone.app(), hour, (hour + 1) % 24);
        assertTrue(Phone.alarm(ShopCareReceiver.class));
        assertEquals("USSD_RUNNING", Phone.status(1));
        assertEquals("0722909090 SP_DATA_1GB_1H", Phone.db().orderById(1)[2] + " " + Phone.db().orderById(1)[5]);
    }

    @Test
    public void customerPicksABundleForAnOddAmountByReply() {
        Phone.pay(25, Phone.CUSTOMER, "TLF1BC2DE3");
        assertEquals("UNMATCHED", Phone.status(1));
        assertEquals("0712345678: Hi John, KES 25 received but no bundle costs that. Reply 1 for 250MB Data"
                + " (KES 20). The rest stays as your credit. Mama Mboga", Phone.sms());
        Sms.receive(Phone.CUSTOMER, "1");
        assertEquals("*180*5*2#", Phone.dialled());
        // 25 paid, 20 spent on the bundle, 5 left as credit.
        assertEquals(5, Phone.db().customerCredit(Phone.CUSTOMER));
    }

    @Test
    public void withoutTokensOrdersWaitUntilSafaricomConfirmsATokenPurchase() {
        Phone.db().resetWallet();
        Phone.pay(20, Phone.CUSTOMER, "TLG1BC2DE3");
        assertEquals("INSUFFICIENT_TOKEN", Phone.status(1));
        assertEquals("0712345678: Hi John, KES 20 received (M-Pesa TLG1BC2DE3). Your 250MB Data (24 Hours) will"
                + " be sent to 0712345678 soon. Mama Mboga", Phone.sms());
        assertNull(Phone.dialled());

        // After the carrier confirms the transfer, the order waiting for a token takes one of the
        // 500 credited, giving 499 at 582, and then dials.
        assertTrue(TokenPurchase.start(Phone.app(), 500, 50));
        assertEquals("*140*50*0700000000#", Phone.dialled());
        Sms.receive("SAFARICOM", "Confirmed. You have transferred Ksh50.00 airtime to 0700000000. Your balance is Ksh30.00.");
        assertEquals(TokenPurchase.CREDITED, TokenPurchase.state(Phone.app()));
        Phone.later(1000);
        assertEquals(499, Phone.db().tokenBalance());
        assertEquals("*180*5*2#", Phone.dialled());
    }
}
