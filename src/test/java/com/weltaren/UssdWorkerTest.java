package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6-J9: what the USSD worker does when Safaricom is silent, short of airtime or off its menu. */
@RunWith(RobolectricTestRunner.class)
public class UssdWorkerTest {
    @Before
    public void setUp() { Phone.shop(); }

    @Test
    public void silentSafaricomIsRetriedLaterAndSilenceAfterPayingCountsAsDelivered() {
        Phone.pay(20, Phone.CUSTOMER, "TLH1BC2DE3");
        assertEquals("*180*5*2#", Phone.dialled());
        Phone.ussd("Enter phone number to buy for");
        assertTrue(Phone.alarm(UssdTimeoutReceiver.class));
        assertEquals("READY_FOR_USSD", Phone.status(1));
        assertTrue(Phone.db().orderById(1)[7].startsWith("Safaricom did not answer in time. Last steps:"));
        // Its retry wait runs out and the shop-care wake-up sends it again, in a fresh process.
        OfferRules.OFFERS.clear();
        Phone.pause(10_500);
        assertTrue(Phone.alarm(ShopCareReceiver.class));
        assertEquals("*180*5*2#", Phone.dialled());
        Phone.sell(null);
        assertTrue(Phone.alarm(UssdTimeoutReceiver.class));
        assertEquals("DELIVERED", Phone.status(1));
    }

    @Test
    public void lowAirtimePausesSellingUntilTheBalanceCheckSeesATopUp() {
        Phone.pay(20, Phone.CUSTOMER, "TLI1BC2DE3");
        Phone.dialled();
        Phone.sell("Sorry, you have insufficient airtime balance to complete this request.");
        assertEquals("READY_FOR_USSD", Phone.status(1));
        assertFalse(AppPrefs.isWorkerActive(Phone.app()));
        // The silent *144# request fails, so the next poll dials it and reads Safaricom's answer.
        Phone.app().sendBroadcast(new Intent(Phone.app(), ServerSyncReceiver.class));
        Phone.later(0);
        assertEquals("*144#", Phone.dialled());
        Phone.ussd("Your airtime balance is Ksh 250.00. Valid till 31-12-2027.");
        assertEquals("KES 250.00", AppPrefs.liveAirtimeBalance(Phone.app()));
        assertTrue(AppPrefs.isWorkerActive(Phone.app()));
        Phone.later(1000);
        assertEquals("*180*5*2*0712345678*2#", Phone.dialled());
    }

    @Test
    public void anOfferMissingFromSafaricomsMenuThreeSalesInARowIsSwitchedOff() {
        for (int i = 1; i <= 3; i++) {
            Phone.pay(20, Phone.CUSTOMER, "TLJ" + i + "BC2DE3");
            assertEquals("*180*5*2#", Phone.dialled());
            Phone.ussd("Enter phone number to buy for");
            Phone.ussd("Bingwa Data: 1. 1GB 1hr @Sh19 2. 1.5GB 3hrs @Sh50 0. Back");
            assertEquals("READY_FOR_USSD", Phone.status(i));
        }
        assertFalse(OfferRules.findByCode(Phone.bundle.code).active);
        assertEquals(1, OfferHealth.paused(Phone.app()).size());
        Phone.pay(20, Phone.CUSTOMER, "TLJ4BC2DE3");
        assertEquals("UNMATCHED", Phone.status(4));
    }

    @Test
    public void pathCheckWalksToThePaymentStepAndBuysNothing() {
        String code = Phone.bundle.code;
        // What Offers > Check path starts: a test order to the check number for a pending code.
        AppPrefs.setLearnPending(Phone.app(), code);
        Phone.db().saveWorkerTransaction("MANUAL_TEST", "CHECK1", "0700000000", 20,
                Phone.bundle, "READY_FOR_USSD", "Path check");
        UssdQueueManager.startNext(Phone.app());
        assertEquals("*180#", Phone.dialled());
        Phone.ussd("Safaricom: 1. Data 2. SMS 3. Minutes 4. Tunukiwa 5. Bingwa Sokoni 6. My Account");
        Phone.ussd("Bingwa Sokoni: 1. Buy for self 2. Buy for other");
        Phone.sell(null);
        assertEquals("MAPPED", Phone.status(1));
        assertTrue(Phone.db().isOfferMapped(code));
        assertEquals(100, Phone.db().tokenBalance());
    }

    @Test
    public void captureShowsEachMenuToTheOwnerAndTypesTheirChoice() {
        String code = Phone.bundle.code;
        List<String> shown = new ArrayList<>();
        CaptureBridge.listener = (text, options, freeText) -> shown.add(text + " / " + options.size());
        AppPrefs.setCapturePending(Phone.app(), code);
        Phone.db().saveWorkerTransaction("MANUAL_TEST", "TEST-MAP1", "0700000000", 20,
                Phone.bundle, "READY_FOR_USSD", "Map capture");
        UssdQueueManager.startNext(Phone.app());
        assertEquals("*180#", Phone.dialled());
        Phone.ussd("Safaricom: 1. Data 2. Bingwa Sokoni");
        assertEquals(Collections.singletonList("Safaricom: 1. Data 2. Bingwa Sokoni Cancel Send / 2"), shown);
        assertTrue(UssdAutomationService.captureChoose("2", "Bingwa Sokoni", false, "2"));
        AccessibilityNodeInfo box = Phone.service.getRootInActiveWindow().getChild(1);
        assertEquals("2", shadowOf(box).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        assertTrue(WorkerPrefs.mapSteps(Phone.app()).contains("Bingwa Sokoni"));
    }

    private static final String LIMIT = "Sorry, this number has already been recommended a Bingwa offer today.";

    @Test
    public void dailyLimitSendsAFallbackToAnOwnCustomer() {
        Phone.db().saveCustomOffer(new Offer("PM_250MB", "250MB PataMore", "DATA", 25, "24 Hours", "*544*1*Pn*1#", "1"));
        Phone.pay(20, Phone.CUSTOMER, "TLK1BC2DE3");
        Phone.dialled();
        Phone.sold(Phone.CUSTOMER);
        Phone.later(1000);
        Phone.pay(20, Phone.CUSTOMER, "TLK1BC2DE4");
        Phone.dialled();
        Phone.ussd(LIMIT);
        assertEquals("PM_250MB", Phone.db().orderById(2)[5]);
        assertEquals("0712345678: Hi John, 0712345678 already got a Bingwa offer today, so we sent you 250MB"
                + " PataMore (24 Hours) instead. Safaricom may show it under another name. Mama Mboga", Phone.sms());
        Phone.pause(2600);
        Phone.later(3000);
        assertEquals("*544*1#", Phone.dialled());
    }

    @Test
    public void dailyLimitMakesANewcomerWaitForMidnightUnlessTheyPayForTheFallback() {
        Phone.db().saveCustomOffer(new Offer("PM_250MB", "250MB PataMore", "DATA", 25, "24 Hours", "*544*1*Pn*1#", "1"));
        Phone.pay(20, Phone.CUSTOMER, "TLK1BC2DE5");
        Phone.dialled();
        Phone.ussd(LIMIT);
        assertEquals(DailyLimit.TOMORROW, Phone.status(1));
        assertEquals("0712345678: You betrayed us by buying Bingwa elsewhere! 250MB Data comes at midnight, or pay"
                + " KES 5 more to Till 555111 to get it now. Choose us next time! Help: 0722000111", Phone.sms());
        assertTrue(Phone.alarm(DailyLimitReceiver.class));
        assertEquals(DailyLimit.TOMORROW, Phone.status(1));
        Phone.pay(5, Phone.CUSTOMER, "TLK1BC2DE6");
        assertEquals("PM_250MB", Phone.db().orderById(1)[5]);
        assertEquals("TOPUP", Phone.status(2));
        Phone.pause(2600);
        Phone.later(3000);
        assertEquals("*544*1#", Phone.dialled());
    }

    @Test
    public void dailyLimitRefundsANewcomerWithAFallbackUnderTheRefundPolicy() {
        Phone.db().saveCustomOffer(new Offer("PM_250MB", "250MB PataMore", "DATA", 25, "24 Hours", "*544*1*Pn*1#", "1"));
        DailyLimit.setRefundMode(Phone.app(), true);
        Phone.pay(20, Phone.CUSTOMER, "TLK1BC2DE7");
        Phone.dialled();
        Phone.ussd(LIMIT);
        assertEquals(DailyLimit.REFUND, Phone.status(1));
    }

    @Test
    public void dailyLimitRefundsOrHoldsTheOrderUntilMidnightByTheShopsChoice() {
        DailyLimit.setRefundMode(Phone.app(), true);
        Phone.pay(20, "0798765432", "TLL1BC2DE3");
        Phone.dialled();
        Phone.ussd(LIMIT);
        assertEquals(DailyLimit.REFUND, Phone.status(1));
        assertEquals(100, Phone.db().tokenBalance());
        assertEquals("0798765432: Hi John, 0798765432 already got a Bingwa offer today, so 250MB Data (24 Hours) was"
                + " not sent. Your KES 20 is safe - call 0722000111 to sort it out. Mama Mboga", Phone.sms());

        DailyLimit.setRefundMode(Phone.app(), false);
        Phone.pause(2600);
        Phone.pay(20, Phone.CUSTOMER, "TLL1BC2DE4");
        Phone.dialled();
        Phone.ussd(LIMIT);
        assertEquals(DailyLimit.TOMORROW, Phone.status(2));
        assertEquals("0712345678: Hi John, 0712345678 already got a Bingwa offer today. Your KES 20 is safe: 250MB"
                + " Data comes at midnight. Thank you for buying from us! Help: 0722000111", Phone.sms());
        // Midnight passes and the release alarm fires.
        Phone.app().getSharedPreferences("limit_holds", 0).edit().putLong("2", System.currentTimeMillis()).apply();
        Phone.pause(2600);
        assertTrue(Phone.alarm(DailyLimitReceiver.class));
        assertEquals("USSD_RUNNING", Phone.status(2));
        assertEquals("*180*5*2#", Phone.dialled());
    }
}
