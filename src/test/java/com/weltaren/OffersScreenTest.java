/*
 * Robolectric tests use the Offers tab to check that offers made or changed there control which
 * payments match. Setup signs in, clears catalogue items kept from the server, and opens the tab,
 * so each test begins on the offer list. Payments are fed as SMS, and lastOrder reads the newest
 * order's offer name and status to show whether the payment matched. The editor is filled by
 * position through fillNewOffer, and confirmDialog accepts the latest confirmation and runs the
 * posted work.
 */
package com.weltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OffersScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private MainActivity main;

    @Before
    public void signedInShopOnTheOffersTab() {
        Phone.signedIn();
        // Clears server catalogue items left over from a previous test, so downloaded offers do
        // not carry over.
        OfferCatalog.forgetServerItems();
        db = new DatabaseHelper(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(root(), "Offers");
    }

    private View root() { return main.getWindow().getDecorView(); }

    private static void pay(String receipt, int amount) {
        Sms.receive("MPESA", receipt + " Confirmed. Ksh" + amount + ".00 received from JANE WANJIKU 0722123456 on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.");
    }

    /** {offer name, status} of the newest order. */
    private String[] lastOrder() {
        // Fields 0 and 5 of a dashboard order hold the offer name and the status.
        String[] o = db.recentDashboardOrders(1).get(0);
        return new String[]{o[0], o[5]};
    }

    /** Fills the New offer form: name, price, validity, USSD code, menu option, extra prices. */
    private void fillNewOffer(String... values) {
        Views.click(root(), "New offer");
        // Inputs are filled in screen order; passing fewer values leaves the later fields blank.
        List<EditText> in = Views.inputs(root());
        for (int i = 0; i < values.length; i++) in.get(i).setText(values[i]);
        Views.click(root(), "Save offer");
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offerAddedInTheEditorIsMatchedByItsPriceAndItsExtraPrice() {
        // The sixth value is an extra price, so both 99 and 95 should match this offer.
        fillNewOffer("2GB 24 Hours", "99", "24 Hours", "*180*5*2*Pn*5*1#", "5", "95");
        assertTrue(Views.texts(root()).contains("2GB 24 Hours  \u00b7  KES 99"));
        // A payment at the extra price matches the offer and is queued.
        pay("TLG4HX2KQ7", 95);
        assertArrayEquals(new String[]{"2GB 24 Hours", "READY_FOR_USSD"}, lastOrder());
        pay("TLG4HX2KQ8", 99);
        assertArrayEquals(new String[]{"2GB 24 Hours", "READY_FOR_USSD"}, lastOrder());
    }

    @Test
    public void bulkOffStopsMatching() {
        // The row's text view is found first, then its parents are walked up to the long-clickable
        // row that starts bulk selection.
        View row = Views.withText(root(), "1GB 1 Hour  \u00b7  KES 20");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        Views.click(root(), "Turn off");
        confirmDialog();
        // The row now shows it is off.
        assertTrue(Views.texts(root()).contains("Off"));
        pay("TLG4HX2KQ7", 20);
        // With its only offer at 20 off, a payment of 20 has nothing to match.
        assertEquals("UNMATCHED", lastOrder()[1]);
    }

    @Test
    public void downloadedCatalogueOfferAppearsInTheListWithItsHours() {
        Views.click(root(), "Download offers");
        // Picking a catalogue item adds it to the shop; back returns to the offer list.
        Views.click(root(), "400MB Data");
        main.onBackPressed();
        String shown = Views.texts(root());
        // The added offer's row shows its price, hours, today's sales count, path state and
        // selling window.
        assertTrue(shown, shown.contains("400MB Data  \u00b7  KES 19\n1 Hour  \u00b7  0 sold today\nPath not checked  \u00b7  sold 19:00\u201323:00"));
        // Its catalogue fallback for days Safaricom's limit is reached comes with it.
        assertTrue(shown, shown.contains("250MB + 30 SMS \u2013 PataMore *544#  \u00b7  KES 24"));
    }

    @Test
    public void editorRefusesADisallowedCodeAndAnEmptyNameOrPrice() {
        // The three forms are a disallowed USSD code, an empty name and an empty price.
        String[][] bad = {{"1GB", "55", "", "*181#"}, {"", "55", "", "*180#"}, {"1GB", "", "", "*180#"}};
        for (String[] form : bad) {
            fillNewOffer(form);
            boolean refused = false;
            // Refusal is detected by an error set on any input.
            for (EditText e : Views.inputs(root())) refused |= e.getError() != null;
            assertTrue(refused);
            // Back leaves the refused form so the next attempt starts from the list.
            main.onBackPressed();
        }
        // The custom offer count is still 1 after the three refused forms.
        assertEquals(1, db.customOffers().size());
    }

    @Test
    public void checkPathQueuesAPathCheckThatTheQueueRunsFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Views.click(root(), "1GB 1 Hour  \u00b7  KES 20");
        Views.click(root(), "Check path");
        // The offer awaiting a path check is recorded by its id.
        assertEquals("DATA_1GB_1H", AppPrefs.learnPending(app));
        String[] order = db.recentDashboardOrders(1).get(0);
        // The check runs as an order to a placeholder number, not to a customer.
        assertEquals("0700000000", order[1]);
        assertEquals("USSD_RUNNING", order[5]);
        // The first USSD step of that order describes it as a path check of the offer.
        String step = db.ussdSteps(db.orderIdByReceipt(order[3])).get(0)[1];
        assertTrue(step, step.startsWith("Path check: 1GB 1 Hour"));
        // The worker is switched to verify mode for the check.
        assertTrue(WorkerPrefs.isVerify(app));
    }
}
