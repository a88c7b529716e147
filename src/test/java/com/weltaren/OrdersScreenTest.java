/*
 * Robolectric tests drive MainActivity's order screens: search, order details, the issues list,
 * reversals, the queue, expected payments and Quick dial. Each test signs in, feeds payment SMS
 * through pay, and then opens a screen with start, which passes one intent extra or none. The main
 * looper is idled after each step so posted UI work finishes before the screen is read. Dialogs
 * are answered through choose (a list item by its text) and answer (type into the dialog's first
 * input and confirm). Order status and the token balance are read from DatabaseHelper, so each
 * action's effect on the queue and the wallet is checked directly.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders, order details, failed, unmatched, reversed, queue, expected payments and Quick dial. */
@RunWith(RobolectricTestRunner.class)
public class OrdersScreenTest {
    /**
     * Shared by the database helper and the permission grant.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private MainActivity main;

    @Before
    public void signedInShopWithAnOffer() {
        Phone.signedIn();
        db = new DatabaseHelper(app);
    }

    /**
     * The from text carries the payer's name and number, as it appears in the payment SMS.
     */
    private static void pay(String receipt, int kes, String from) {
        Sms.receive("MPESA", receipt + " Confirmed. Ksh" + kes + ".00 received from " + from
                + " on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.");
    }

    /** The phone may dial, so the worker really starts a paid order. */
    private void allowCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * Long values go in as long extras, such as an order id, and other values as strings; a null
     * key starts the activity with no extra.
     */
    private View start(String key, Object value) {
        Intent intent = new Intent(app, MainActivity.class);
        if (value instanceof Long) intent.putExtra(key, (Long) value);
        else if (key != null) intent.putExtra(key, (String) value);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return root();
    }

    private View root() {
        // Idles before returning the root, so every read sees the screen after posted updates.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getWindow().getDecorView();
    }

    private String screen() { return Views.texts(root()); }

    private void click(String text) {
        Views.click(root(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Finds the dialog list item whose text equals the given text and clicks it; an unknown item
     * fails the test.
     */
    private static void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.contentEquals(items[i])) { shadowOf(dialog()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("No item " + item);
    }

    /**
     * Types into the first input of the latest dialog and presses its positive button.
     */
    private static void answer(String typed) {
        Views.inputs(dialog().getWindow().getDecorView()).get(0).setText(typed);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open order is marked failed, then its customer refunded (its token comes back). */
    private void markFailedThenRefund() {
        click("Mark failed");
        Views.yes();
        click("Retry or refund");
        choose("Refund the customer");
        Views.yes();
    }

    /**
     * Field 6 of an order row is its status.
     */
    private String status(String receipt) { return db.orderById(db.orderIdByReceipt(receipt))[6]; }

    @Test
    public void searchFindsAnOrderByReceiptAndOpensIt() {
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        pay("TLG4HX2KQ9", 20, "PETER KAMAU 0744123456");
        // open_search starts the Orders screen already filtered to this receipt.
        start("open_search", "TLG4HX2KQ7");
        String shown = screen();
        assertTrue(shown, shown.contains("TLG4HX2KQ7"));
        assertFalse(shown, shown.contains("TLG4HX2KQ9"));
        // A lower-case part of the payer's name also finds the order.
        Views.inputs(root()).get(0).setText("kamau");
        assertTrue(screen().contains("TLG4HX2KQ9"));
        assertFalse(screen().contains("TLG4HX2KQ7"));
        click("1GB 1 Hour  \u00b7  KES 20");
        // The details screen shows the original payment SMS text.
        assertTrue(screen(), screen().contains("received from PETER KAMAU 0744123456"));
    }

    @Test
    public void detailsShowTheStepsAndAChangedNumberSticks() {
        allowCalls();
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        long id = db.orderIdByReceipt("TLG4HX2KQ7");
        start("open_order_id", id);
        // The allowed call lets the worker start the order, so the details list its first step.
        assertTrue(screen(), screen().contains("Started 1GB 1 Hour \u00b7 dialled *180*5*2#"));
        // Each row holds the typed number, the expected toast and the stored number: an empty or
        // non-Safaricom entry leaves the number unchanged, and a +254 number with spaces is stored
        // as 0712345678.
        String[][] tries = {{"", "Type the customer's number", "0722123456"},
                {"0799", "0799 is not a Safaricom number (07\u2026 or 01\u2026)", "0722123456"},
                {"+254 712 345 678", "Number changed to 0712345678", "0712345678"}};
        for (String[] t : tries) {
            click("Change number");
            answer(t[0]);
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
            // Field 2 of the order row is the customer's number.
            assertEquals(t[2], db.orderById(id)[2]);
        }
        assertTrue(screen().contains("0712345678"));
    }

    @Test
    public void failedOrderRetriedGoesBackToTheQueueWhileTokensLast() {
        // With selling paused, paid orders are held with status WORKER_PAUSED and show under
        // Issues.
        AppPrefs.setWorkerActive(app, false);
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        pay("TLG4HX2KQ8", 20, "JANE WANJIKU 0722123456");
        assertEquals("WORKER_PAUSED", status("TLG4HX2KQ7"));
        start(null, null);
        click("Issues");
        click("Payment  \u00b7  KES 20");
        choose("Retry");
        assertEquals("Back in the queue", ShadowToast.getTextOfLatestToast());
        // One retry costs one token: the balance goes from 100 to 99.
        assertEquals(99, db.tokenBalance());
        // With the wallet empty, the next retry has no token to spend.
        db.resetWallet();
        click("Payment  \u00b7  KES 20");
        choose("Retry");
        // The refused retry leaves that order paused, while the first retry queued the later
        // payment.
        assertEquals("No tokens left: add tokens, then retry", ShadowToast.getTextOfLatestToast());
        assertEquals("READY_FOR_USSD", status("TLG4HX2KQ8"));
        assertEquals("WORKER_PAUSED", status("TLG4HX2KQ7"));
    }

    @Test
    public void unmatchedPaymentAssignedAnOfferIsQueued() {
        // No offer costs 37, so the payment stays unmatched.
        pay("TLG4HX2KQ7", 37, "JANE WANJIKU 0722123456");
        assertEquals("UNMATCHED", status("TLG4HX2KQ7"));
        db.saveCustomOffer(new Offer("DATA_1_5GB", "1.5GB 3 Hours", "DATA", 37, "3 hours", "*180*5*2*Pn#", "2"));
        // Reloads the offer rules so the new 37-shilling offer can be chosen.
        OfferRules.ensureLoaded(app);
        start(null, null);
        click("KES 37 paid with no matching offer");
        click("Send 1.5GB 3 Hours");
        // Assigning the offer queues the order and charges one token, from 100 to 99.
        assertEquals("READY_FOR_USSD", status("TLG4HX2KQ7"));
        assertEquals("1.5GB 3 Hours", db.orderById(db.orderIdByReceipt("TLG4HX2KQ7"))[4]);
        assertEquals(99, db.tokenBalance());
        // With no payment left unmatched, the list shows its empty message.
        assertTrue(screen().contains("Every payment has an offer"));
    }

    @Test
    public void refundedOrderSentAnotherOfferPaysItsTokenAgain() {
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        db.saveCustomOffer(new Offer("DATA_350MB_7D", "350MB 7 Days", "DATA", 20, "7 days", "*180*5*2*Pn#", "2"));
        OfferRules.ensureLoaded(app);
        start("open_order_id", db.orderIdByReceipt("TLG4HX2KQ7"));
        markFailedThenRefund();
        // The refund returns the order's token, bringing the balance back to 100.
        assertEquals(100, db.tokenBalance());
        click("Retry or refund");
        choose("Send another offer");
        choose("350MB 7 Days");
        assertEquals("READY_FOR_USSD", status("TLG4HX2KQ7"));
        // Sending another offer charges the token again, bringing the balance to 99.
        assertEquals(99, db.tokenBalance());
        // Back in the queue, it no longer shows when it failed.
        assertTrue(screen(), screen().contains("Number 1 in the queue"));
    }

    @Test
    public void refundedOrderCannotBeMarkedFailedAndRefundedAgain() {
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        start("open_order_id", db.orderIdByReceipt("TLG4HX2KQ7"));
        markFailedThenRefund();
        click("Retry or refund");
        choose("Mark refunded");
        // Marking refunded is final: the order can no longer be failed or delivered.
        assertEquals("REFUNDED", status("TLG4HX2KQ7"));
        assertFalse(screen(), screen().contains("Mark failed") || screen().contains("Mark delivered"));
        // The balance stays at 100, so no second refund credit was given.
        assertEquals(100, db.tokenBalance());
    }

    @Test
    public void unmatchedPaymentCannotBeMarkedFailedToSellItFree() {
        pay("TLG4HX2KQ7", 37, "JANE WANJIKU 0722123456");
        String shown = Views.texts(start("open_order_id", db.orderIdByReceipt("TLG4HX2KQ7")));
        // An order with no offer has no failed or delivered action and no retry, so it cannot be
        // pushed through for free.
        assertTrue(shown, shown.contains("No offer yet"));
        assertFalse(shown, shown.contains("Mark failed") || shown.contains("Mark delivered"));
        assertFalse(shown, shown.contains("Retry or refund"));
    }

    @Test
    public void reversalMarkedReviewedLeavesTheReviewList() {
        allowCalls();
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        // A reversal SMS for a paid order moves it to review.
        Sms.receive("MPESA", "TLG4HX2KQ7 has been reversed. Ksh20.00 is back in your account.");
        assertEquals("REVERSAL_REVIEW", status("TLG4HX2KQ7"));
        start("open_screen", "reversed");
        click("Mark reviewed");
        answer("Customer got the bundle");
        assertEquals("REVERSAL_REVIEWED", status("TLG4HX2KQ7"));
        assertFalse(screen().contains("Mark reviewed"));
        // Field 7 holds the order's notes, and the review note is appended at the end.
        assertTrue(db.orderById(db.orderIdByReceipt("TLG4HX2KQ7"))[7].endsWith("Review: Customer got the bundle"));
    }

    @Test
    public void queueSendNowSendsAnOrderPaidWhileSellingWasPaused() {
        AppPrefs.setWorkerActive(app, false);
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        // The order was paid while paused, so it stays out of the queue after selling resumes.
        AppPrefs.setWorkerActive(app, true);
        allowCalls();
        start("open_screen", "queue");
        // The paused order does not count as waiting in the queue.
        assertTrue(screen().contains("Nothing waiting"));
        click("Send now");
        assertEquals("Sending the next order", ShadowToast.getTextOfLatestToast());
        // Send now starts the held order, which then appears first in the list.
        assertEquals("USSD_RUNNING", status("TLG4HX2KQ7"));
        assertTrue(screen(), screen().contains("1.  1GB 1 Hour  \u00b7  KES 20"));
    }

    @Test
    public void expectedPaymentNamingItsOfferIsSoldAsThatOffer() {
        db.saveCustomOffer(new Offer("DATA_350MB_7D", "350MB 7 Days", "DATA", 20, "7 days", "*180*5*2*Pn#", "2"));
        OfferRules.ensureLoaded(app);
        start(null, null);
        click("Orders");
        click("Expected payments");
        // The first input takes the customer's number and the second the amount.
        Views.inputs(root()).get(0).setText("0799");
        Views.inputs(root()).get(1).setText("20");
        click("Add");
        assertEquals("0799 is not a Safaricom number (07\u2026 or 01\u2026)", ShadowToast.getTextOfLatestToast());
        // A number that is not a Safaricom number adds no expected payment.
        assertTrue(db.pendingRequests().isEmpty());
        Views.inputs(root()).get(0).setText("0744111222");
        click("Any offer at the amount");
        // Naming an offer makes a payment of 20 be sold as that offer rather than as any offer at
        // the price.
        choose("1GB 1 Hour");
        click("Add");
        assertTrue(screen(), screen().contains("KES 20  \u00b7  0744111222  \u00b7  1GB 1 Hour"));
        Phone.pause(1000);   // the SMS carries its time to the second
        pay("TLG4HX2KQ7", 20, "JANE WANJIKU 0722123456");
        String[] o = db.orderById(db.orderIdByReceipt("TLG4HX2KQ7"));
        // The payment from another number is tied to the expected payment: the order takes the
        // expected number and the named offer's id.
        assertEquals("0744111222 DATA_1GB_1H", o[2] + " " + o[5]);
        // The expected payment is marked as matched by this payment.
        assertEquals("MATCHED", db.pendingRequests().get(0).status);
    }

    @Test
    public void quickDialQueuesWithTokensAndIsRefusedWithout() {
        start(null, null);
        click("Quick dial");
        click("Data");
        click("1GB 1 Hour  \u00b7  KES 20");
        click("Send 1GB 1 Hour");
        // An empty number is refused before any order is made.
        assertEquals("Type the customer's number", ShadowToast.getTextOfLatestToast());
        Views.inputs(root()).get(0).setText("0799");
        click("Send 1GB 1 Hour");
        assertEquals("0799 is not a Safaricom number (07\u2026 or 01\u2026)", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt created an order.
        assertTrue(db.orderTransactions("ALL", "").isEmpty());
        Views.inputs(root()).get(0).setText("0722123456");
        click("Send 1GB 1 Hour");
        assertEquals("READY_FOR_USSD", db.orderTransactions("ALL", "0722123456").get(0)[5]);
        // A valid number queues the order and charges one token, from 100 to 99.
        assertEquals(99, db.tokenBalance());
        db.resetWallet();
        Views.inputs(root()).get(0).setText("0722123456");
        click("Send 1GB 1 Hour");
        // With no tokens, no second order is made, and the history records the attempt as
        // NO_TOKENS.
        assertEquals(1, db.orderTransactions("ALL", "").size());
        assertEquals("NO_TOKENS", db.quickDialHistoryDetailed().get(0)[5]);
        // The refusal dialog's positive button opens the Tokens screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screen().startsWith("Tokens"));
    }
}
