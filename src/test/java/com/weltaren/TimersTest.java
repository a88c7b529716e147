/*
 * Checks that alarms and broadcasts start the shop's background jobs with no activity open. The
 * jobs covered are a scheduled order, the daily summary, the worker health check, the balance
 * poll, and the promo and reminder sends. Each test starts from Phone.shop() and triggers a
 * receiver through Phone.alarm or a broadcast. It reads the effect from the database, preferences,
 * the dialled code, the sent SMS or a posted notification. Several tests assert Phone.alarm for
 * the same receiver again afterwards, showing that an alarm was set once more.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8, J11: the jobs alarms and the poll start with no screen open. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    @Before
    public void setUp() { Phone.shop(); }

    /**
     * Returns null when no notification with that id is posted; otherwise returns its title and
     * text joined by ": ".
     */
    private static String notice(int id) {
        Notification n = shadowOf(Phone.app().getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void scheduledOrderIsQueuedByItsAlarmInAFreshProcessAndArmedForTomorrow() {
        // Due one second from now; Phone.pause(1100) below moves past it.
        long at = System.currentTimeMillis() + 1000;
        long id = Phone.db().saveScheduledOrder(Phone.CUSTOMER, Phone.bundle.code, "DAILY", at, true);
        ScheduledOrderManager.schedule(Phone.app(), Phone.db().scheduledOrder(id));
        // Empties the in-memory offers, so the alarm path must do without them, as in a new
        // process.
        OfferRules.OFFERS.clear();
        Phone.pause(1100);
        assertTrue(Phone.alarm(ScheduledOrderReceiver.class));
        Phone.later(500);
        assertEquals("*180*5*2#", Phone.dialled());
        assertEquals(99, Phone.db().tokenBalance());
        // The next run is computed by SchedulePlan.advance from the original due time at.
        assertEquals(SchedulePlan.advance("DAILY", at), Phone.db().scheduledOrder(id).nextRunAt);
        assertTrue(Phone.alarm(ScheduledOrderReceiver.class));
    }

    @Test
    public void dailySummaryAlarmPostsTodaysFigures() {
        Phone.pay(15, Phone.CUSTOMER, "TLM1BC2DE3");
        ShopCare.scheduleSummary(Phone.app());
        assertTrue(Phone.alarm(ShopCareReceiver.class));
        assertEquals("No sales today: 0 sales  •  KES 0\n1 order needs attention – open Orders", notice(7302));
        assertTrue(Phone.alarm(ShopCareReceiver.class));
    }

    @Test
    public void workerHealthIsCheckedAfterBootAndOnItsAlarm() {
        // The boot broadcast is limited to the app's package, and Phone.later(0) runs the work it
        // queues.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Phone.app().getPackageName()));
        Phone.later(0);
        // With the accessibility service still on, no health notice 6101 is posted.
        assertNull(notice(6101));
        // The accessibility service gets switched off; the next check tells the shop.
        android.provider.Settings.Secure.putString(Phone.app().getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        assertTrue(Phone.alarm(WorkerHealthReceiver.class));
        assertEquals("Bingwa worker needs attention: 1 critical problem(s)", notice(6101));
    }

    @Test
    public void pollReadsSafaricomBalancesAndTheSmsBundleReply() {
        Map<String, String> replies = new HashMap<>();
        // Replies are keyed by the USSD code dialled. The poll must parse the Ksh amounts, and
        // 1,250 with its comma becomes 1250.
        replies.put("*180*5*12#", "Bingwa commission. This week: Ksh 65.00. Last week: Ksh 120.50. This year: Ksh 3,400.00");
        replies.put("*126#", "Bonga Points: 1,250 = Ksh 25.00");
        replies.put("*544*44#", "Your request has been received. You will get an SMS shortly.");
        Phone.answers(replies);
        Phone.app().sendBroadcast(new Intent(Phone.app(), ServerSyncReceiver.class));
        // Gives the poll 6000 ms for its dials.
        Phone.later(6000);
        assertEquals(65.0, SafBalances.commissionWeek(Phone.app()), 0);
        assertEquals(120.5, SafBalances.commissionLastWeek(Phone.app()), 0);
        assertEquals(1250, SafBalances.bongaPoints(Phone.app()));
        Sms.receive("SAFARICOM", "Your SMS bundles: 100 SMS (expiry : 2030-12-31 23:59)");
        assertEquals(100, SafBalances.simSms(Phone.app()));
    }

    @Test
    public void pollWithoutTheWebsiteResumesSellingAfterATopUp() {
        ServerSync.startPolling(Phone.app());   // as the app's start arms it; the shop never connected
        Phone.pay(20, Phone.CUSTOMER, "TLP1BC2DE3");
        Phone.dialled();
        // An insufficient-airtime reply to the dial. The balance of 250 and the poll alarm below
        // must bring the worker back to active.
        Phone.sell("Sorry, you have insufficient airtime balance to complete this request.");
        Phone.answers(Map.of("*144#", "Your airtime balance is Ksh 250.00."));
        assertTrue(Phone.alarm(ServerSyncReceiver.class));
        assertTrue(AppPrefs.isWorkerActive(Phone.app()));
        assertTrue(Phone.alarm(ServerSyncReceiver.class));
    }

    @Test
    public void promosPastTheSimsBatchGoOutWhenThePromoAlarmFires() {
        List<String> numbers = new ArrayList<>();
        // 26 numbers, from 0711000010 to 0711000035.
        for (int i = 10; i < 36; i++) numbers.add("07110000" + i);
        assertEquals(26, CustomerPerks.queuePromo(Phone.app(), numbers, "Hi {name}, 2GB for KES 50 today at {shop}!", true));
        // 25 go out at once, leaving 26 - 25 = 1 in the outbox.
        Phone.until(() -> !Phone.db().auditLogs("Marketing SMS: sent 25", 1).isEmpty());
        assertEquals(1, CustomerPerks.outboxSize(Phone.app()));
        // The SIM's 31-minute sending window is over when the alarm fires.
        Phone.app().getSharedPreferences("customer_perks", 0).edit()
                .putLong("promo_sim_from", System.currentTimeMillis() - 31 * 60_000L).apply();
        assertTrue(Phone.alarm(ShopCareReceiver.class));
        Phone.until(() -> CustomerPerks.outboxSize(Phone.app()) == 0);
        // The last number gets the promo with {name} filled generically and a stop line added.
        assertEquals("0711000035: Hi there, 2GB for KES 50 today at Mama Mboga! Reply STOP to stop.", Phone.sms());
    }

    @Test
    public void aRegularBuyerIsRemindedOfTheirUsualBundle() {
        TimeZone zone = TimeZone.getDefault();
        // Worked example: at 09 UTC the zone becomes GMT+03:00, and the local clock reads 12.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The shop's clock reads some minutes past noon, inside the reminder hours.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        try {
            long now = System.currentTimeMillis();
            // Four delivered sales, for days 1 to 4, each backdated by that many days plus two
            // hours; day 1 is 26 hours ago.
            for (int day = 1; day <= 4; day++) {
                long id = Phone.db().saveWorkerTransaction("MPESA_SMS", "TLN" + day + "BC2DE3", Phone.CUSTOMER, 20,
                        Phone.bundle, "DELIVERED", "");
                Phone.db().getWritableDatabase().execSQL("UPDATE worker_transactions SET created_at=? WHERE id=?",
                        new Object[]{now - day * 86_400_000L - 2 * 3_600_000L, id});
            }
            CustomerPerks.setRemindOn(Phone.app(), true);
            assertTrue(Phone.alarm(ShopCareReceiver.class));
            String[] sms = new String[1];
            // The array lets the lambda keep the SMS it saw for the assertion.
            Phone.until(() -> (sms[0] = Phone.sms()) != null);
            assertEquals("0712345678: Hi there, time for your 250MB Data (24 Hours)? Pay KES 20 to Till 555111 and it"
                    + " is sent to you straight away. Reply STOP to stop reminders. Mama Mboga", sms[0]);
        } finally {
            // Restores the default zone even when an assertion fails, so later tests keep the real
            // clock.
            TimeZone.setDefault(zone);
        }
    }
}
