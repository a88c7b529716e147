/*
 * Drives MainActivity's settings screen and the payment path under Robolectric, for a signed-in
 * shop with call and phone-state permissions. open starts the activity at a named screen through
 * the open_screen extra. root gives the decor view in which Views finds rows and fields by their
 * visible text. pay sends a payment SMS for a receipt and number. Each test changes a setting
 * through the screen, then checks the stored value or what the app does with it.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the test application, so every test reads and writes the same database the screens
     * use.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    @Before
    public void signedInShopWithAnOffer() {
        Phone.signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * setup() takes the activity through create, start and resume, so the screen is drawn before
     * Views looks in it.
     */
    static MainActivity open(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("open_screen", screen)).setup().get();
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * The receipt is the first word of the text and the number follows the payer name; the amount
     * is always 20.
     */
    static void pay(String receipt, String phone) {
        Sms.receive("MPESA", receipt + " Confirmed. Ksh20.00 received from JANE WANJIKU " + phone
                + " on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.");
    }

    @Test
    public void theChosenSellingSimIsTheOneTheWorkerDialsOn() {
        // Two SIMs: subscription 3 in slot 0 and subscription 4 in slot 1.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName("Airtel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).setCarrierName("Safaricom").buildSubscriptionInfo());
        MainActivity main = open("settings");
        // Picks the second-slot SIM by its row label.
        Views.click(root(main), "SIM 2 - Safaricom");
        assertTrue(Views.texts(root(main)).contains("Bundles are sold from this SIM"));
        pay("TLG4HX2KQ7", "0722123456");
        // The payment starts the dial, which is the next activity the app launched.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dial carries the chosen SIM: subscription 4 and slot 1, not slot 0's subscription 3.
        assertEquals(4, dial.getIntExtra("subscription_id", -1));
        assertEquals(1, dial.getIntExtra("slot", -1));
    }

    @Test
    public void openingHoursAreSavedAndTurnedOnAndOff() {
        MainActivity main = open("settings");
        Views.input(root(main), "Opens (hour 0-23)").setText("7");
        Views.input(root(main), "Closes (hour 0-23)").setText("21");
        Views.click(root(main), "Save hours");
        // The same row is clicked twice: here to turn the saved hours on, and below to turn them
        // off.
        Views.click(root(main), "Opening hours");
        assertTrue(OperatingHours.isEnabled(app));
        assertEquals(7, OperatingHours.getOpenHour(app));
        assertEquals(21, OperatingHours.getCloseHour(app));
        Views.click(root(main), "Opening hours");
        assertFalse(OperatingHours.isEnabled(app));
    }

    @Test
    public void payDetailsAreLabelledAsTheCustomerSmsReadsThem() {
        MainActivity main = open("settings");
        Views.input(root(main), "Till or paybill number").setText("778899");
        // Choosing Paybill puts the account number into the label, as the expected string shows.
        Views.click(root(main), "Paybill");
        Views.input(root(main), "Account number (paybill only)").setText("400200");
        Views.click(root(main), "Save shop details");
        assertEquals("Paybill 778899, account 400200", CustomerSms.payTo(app));
    }

    @Test
    public void backupRestoredIntoAFreshInstallBringsBackEveryTable() throws Exception {
        // Puts a row in the orders, token purchases, coupons and customer credit, plus one
        // preference, so the restore can be checked for each.
        pay("TLG4HX2KQ7", "0722123456");
        long id = db.orderIdByReceipt("TLG4HX2KQ7");
        assertTrue(id > 0);
        db.saveTokenPurchase(7, 500, 50, TokenPurchase.CREDITED, "");
        assertTrue(db.redeemCoupon(11, 100, "GIFT100"));
        db.setCustomerCredit("0722123456", 5);
        app.getSharedPreferences("bingwa_prefs", 0).edit().putFloat("ratio", 2.5f).commit();
        MainActivity main = open("settings");
        File file = new File(app.getCacheDir(), "shop.bsbackup");
        Uri uri = Uri.parse("content://files/shop.bsbackup");
        // Both suppliers read and write the same cache file behind one content URI, so the restore
        // reads exactly the bytes the backup wrote.
        shadowOf(main.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        pickFile(main, "Back up to a file", uri);
        assertTrue(file.length() > 0);
        // Removes the order so that only the restore can bring it back.
        db.deleteOrder(id);
        // A fresh install has not yet made the tables that are made on first use.
        for (String table : new String[]{"token_purchases", "coupon_redemptions", "customer_perks"}) db.getWritableDatabase().execSQL("DROP TABLE " + table);
        // Runs after the tables are dropped and before the restore.
        Phone.freshProcess();
        pickFile(main, "Restore a backup", uri);
        // Confirms the dialog the restore opens.
        Views.yes();
        assertTrue(db.orderIdByReceipt("TLG4HX2KQ7") > 0);
        assertEquals(1, db.tokenPurchases(5).size());
        assertEquals(1, db.recentCoupons(5).size());
        assertEquals(5, db.customerCredit("0722123456"));
        // The saved float 2.5 must come back with no tolerance allowed.
        assertEquals(2.5f, app.getSharedPreferences("bingwa_prefs", 0).getFloat("ratio", 0), 0);
    }

    /**
     * Clicks the row, types the backup password into its dialog and confirms. It then answers the
     * file picker the app started with uri and idles the main looper, so the result is handled
     * before returning.
     */
    private static void pickFile(MainActivity main, String row, Uri uri) {
        Views.click(root(main), row);
        Views.input(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Backup password").setText("shop-secret-1");
        Views.yes();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUpdateIsInstalledThroughASessionAndItsFailureShownInSettings() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        assertTrue(UpdateReceiver.install(app, apk));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The install opened one session; its id is taken from the first in the list.
        int session = installer.getAllSessions().get(0).getSessionId();
        // Marking the session failed and idling the looper delivers the failure, which the
        // settings screen opened afterwards must show.
        shadowOf(installer).setSessionFails(session);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Views.texts(root(open("settings"))).contains("The update was not installed"));
    }
}
