/*
 * Drives the Schedules screen, opened from Settings, for a shop whose only offer is 1GB 1 Hour.
 * Saving a schedule or renewal should list it and leave an alarm aimed at ScheduledOrderReceiver.
 * Stopping a renewal, or deleting the schedule under it, should leave none. The last test goes
 * back to Reports and checks that two payments become two orders, one of them delivered.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchedulesScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    /**
     * Local time one hour ahead, so the time typed in always lies in the future; near midnight it
     * wraps, e.g. 23:30 gives 00:30.
     */
    private final String inAnHour = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 3_600_000L));
    private MainActivity main;

    @Before
    public void schedulesOpenFromSettings() {
        Phone.signedIn();
        main = SettingsScreenTest.open("settings");
        Views.click(root(), "Schedules");
    }

    private View root() { return SettingsScreenTest.root(main); }

    /** The alarm that runs schedules, or null when none is set. */
    private ShadowAlarmManager.ScheduledAlarm scheduleAlarm() {
        // Alarms are matched by the component their intent targets; the first match is returned.
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (ScheduledOrderReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    private void saveRenewal() {
        Views.click(root(), "New renewal");
        // Inputs are found by their hint text, so the hints act as the field names here.
        Views.input(root(), "Jane").setText("Jane");
        Views.input(root(), "0712345678").setText("0722123456");
        Views.input(root(), "07:00").setText(inAnHour);
        Views.click(root(), "Every week");
        Views.click(root(), "Save renewal");
        // The row must show the offer, the repeat, the time and its on state, and an alarm must be
        // set.
        assertTrue(Views.texts(root()).contains("1GB 1 Hour  \u00b7  Every week \u00b7 until you stop it at " + inAnHour + "  \u00b7  on, tap to stop"));
        assertNotNull(scheduleAlarm());
    }

    @Test
    public void aSavedScheduleIsArmedForItsTime() {
        Views.input(root(), "0712345678").setText("0722123456");
        Views.input(root(), "18:30").setText(inAnHour);
        Views.click(root(), "Every day");
        Views.click(root(), "For 7 days");
        Views.click(root(), "Save schedule");
        assertTrue(Views.texts(root()).contains("Every day \u00b7 7 of 7 left"));
        // The alarm is set for exactly the run time stored with the schedule.
        assertEquals(db.allScheduledOrders().get(0).nextRunAt, scheduleAlarm().triggerAtTime);
    }

    @Test
    public void aSavedRenewalIsArmedUntilItIsStopped() {
        saveRenewal();
        // Tapping the renewal row stops it: the alarm is cancelled and the row reads paused.
        Views.click(root(), "Jane  \u00b7  0722123456");
        assertNull(scheduleAlarm());
        assertTrue(Views.texts(root()).contains("paused"));
    }

    @Test
    public void aRenewalWhoseScheduleIsDeletedIsOffAndArmsNothing() {
        saveRenewal();
        Views.click(root(), "0722123456  \u00b7  1GB 1 Hour");
        // The second item of the schedule row's menu, confirmed, deletes the schedule; the renewal
        // built on it is then shown as off.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Views.yes();
        assertTrue(Views.texts(root()).contains("off, tap to start"));
        Views.click(root(), "Jane  \u00b7  0722123456");
        // With its schedule gone, the renewal cannot be restarted: a toast explains, and it stays
        // off with no alarm.
        assertEquals("Its schedule was deleted: add the renewal again", ShadowToast.getTextOfLatestToast());
        assertTrue(Views.texts(root()).contains("off, tap to start"));
        assertNull(scheduleAlarm());
    }

    @Test
    public void reportsCountTheRunsOrders() {
        for (String[] p : new String[][]{{"TLG4HX2KQ7", "0722123456"}, {"TLG4HX2KQ8", "0733123456"}}) {
            // Each payment is timed one second ago and costs KES 20, the price of 1GB 1 Hour, so
            // both become orders for it.
            Sms.receiveAt("MPESA", p[0] + " Confirmed. Ksh20.00 received from JANE WANJIKU " + p[1]
                    + " on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.", System.currentTimeMillis() - 1_000L);
        }
        // Only one order is marked delivered, so Reports must show 1 delivered out of 2 orders,
        // and 1 sold.
        db.updateWorkerTransactionStatus(db.orderIdByReceipt("TLG4HX2KQ7"), "DELIVERED", "Delivered");
        // Back to Settings, then into Reports.
        main.onBackPressed();
        Views.click(root(), "Reports");
        String shown = Views.texts(root());
        assertTrue(shown, shown.contains("KES 20\n1 delivered  \u00b7  2 orders"));
        assertTrue(shown, shown.contains("1GB 1 Hour\n1 sold  \u00b7  KES 20"));
    }
}
