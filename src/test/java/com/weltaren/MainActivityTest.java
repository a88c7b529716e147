/*
 * Robolectric tests check how MainActivity chooses and refreshes its screens. They cover the home
 * screen refreshing after a payment, intent extras opening particular screens with back returning
 * home, the selling switch changing the worker flag in AppPrefs, and a signed-out shop being sent
 * to the account gate. Each test starts from Phone.signedIn, and the screen helper reads every
 * text in the window so assertions can check headings and rows.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInShopWithAnOffer() {
        Phone.signedIn();
    }

    /**
     * Joins all texts under the decor view; the tests check headings with startsWith.
     */
    private static String screen(Activity a) {
        return Views.texts(a.getWindow().getDecorView());
    }

    @Test
    public void paymentReceivedWhileHomeIsOpenIsCountedAfterTheRefresh() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(screen(home.get()).contains("Paid"));
        // Before any payment the home screen shows the empty-orders message.
        assertTrue(screen(home.get()).contains("No orders yet"));
        Sms.receive("MPESA", "TLG4HX2KQ7 Confirmed. Ksh20.00 received from JANE WANJIKU 0722123456 on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.");
        // The refresh after the payment SMS is posted to the main looper, so it must be idled
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = screen(home.get());
        assertFalse(shown.contains("No orders yet"));
        assertTrue(shown, shown.contains("1GB 1 Hour  \u00b7  KES 20"));
    }

    @Test
    public void extrasOpenTheirScreensAndBackReturns() {
        // Each row holds the extra's key, its value and the heading expected on the opened screen;
        // open_search takes a receipt.
        String[][] ways = {{"open_screen", "settings", "Settings"}, {"open_screen", "queue", "Queue"},
                {"open_screen", "tokens", "Tokens"}, {"open_screen", "reversed", "Reversed"},
                {"open_search", "TLG4HX2KQ7", "Orders"}};
        for (String[] way : ways) {
            Intent intent = new Intent(app, MainActivity.class).putExtra(way[0], way[1]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertTrue(way[1], screen(main).startsWith(way[2]));
            // Back from any opened screen returns to the home screen, whose heading is checked
            // next.
            main.onBackPressed();
            assertTrue(way[1], screen(main).startsWith("Token Shop"));
        }
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // An already running activity gets the order id through onNewIntent; the pause and resume
        // around it match how a live activity receives a new intent.
        running.pause().newIntent(new Intent(app, MainActivity.class).putExtra("open_order_id", 7L)).resume();
        assertTrue(screen(running.get()).startsWith("Order"));
    }

    @Test
    public void pauseAndResumeFromHomeChangeTheWorker() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // Tapping the selling switch asks for confirmation, and the positive button confirms the
        // pause.
        Views.click(root, "Selling");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The worker flag is stored in preferences, so it is read directly rather than from the
        // screen.
        assertFalse(AppPrefs.isWorkerActive(app));
        // Resuming from the paused banner takes effect at once, with no dialog.
        Views.click(main.getWindow().getDecorView(), "Selling is paused");
        assertTrue(AppPrefs.isWorkerActive(app));
        assertTrue(screen(main).contains("Selling"));
    }

    @Test
    public void signedOutGoesToTheGate() {
        ShopAccount.signOut(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account, the activity starts the account gate and finishes itself.
        assertEquals(AccountAccessActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
