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

import website.ShopWebsite;

@RunWith(RobolectricTestRunner.class)
public class RelayScreenTest {
    private static final String SHOP = "0712345678", PASS = "4826";
    private ShopWebsite site;

    @After
    public void stop() {
        site.stop();
    }

    @Test
    public void phonesLinkedThroughTheWebsiteAndAnOfferRoutedToTheChosenSeller() throws Exception {
        OfferRules.OFFERS.clear();
        site = Website.connect(RuntimeEnvironment.getApplication(), SHOP, PASS);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).saveCustomOffer(
                new Offer("SP_DATA_750MB_SMS", "750MB + 50 SMS", "DATA", 50, "24 Hours", "*180*5*2*Pn*3*1#", "3"));
        String[] counter = Website.otherPhone(site, SHOP, PASS, "Counter", "SELLER");
        String[] back = Website.otherPhone(site, SHOP, PASS, "Back office", "SELLER");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings opens this screen; it is opened directly here.
        main.open(main::showRelay);
        View root = main.getWindow().getDecorView();
        Views.click(root, "Receives M-Pesa (relay)");
        for (String[] phone : new String[][]{{counter[1], "Counter"}, {back[1], "Back office"}}) {
            codeInput(main).setText(phone[0].replace("BS-", "bl-"));
            Views.click(main.getWindow().getDecorView(), "Link");
            Phone.until(() -> Views.texts(main.getWindow().getDecorView()).contains(phone[1] + "\nSells offers"));
        }
        Views.click(main.getWindow().getDecorView(), "Who sells what");
        // Fixed routes: no sharing out by load.
        Views.click(main.getWindow().getDecorView(), "Share out automatically");
        Views.click(main.getWindow().getDecorView(), "Back office");

        Sms.receive("MPESA", "TLG7H2K9QX Confirmed. You have received Ksh50.00 from JANE WANJIKU "
                + "0722111333 on 16/12/26 at 12:00 PM New M-PESA balance is Ksh1,050.00.");
        JSONArray[] got = {new JSONArray()};
        Phone.until(() -> {
            try { got[0] = Website.call(site, "/api/relay_pull.php", back[0], new JSONObject()).getJSONArray("orders"); }
            catch (Exception e) { throw new RuntimeException(e); }
            return got[0].length() > 0;
        });
        assertEquals("SP_DATA_750MB_SMS", got[0].getJSONObject(0).getString("offer_code"));
        assertEquals(0, Website.call(site, "/api/relay_pull.php", counter[0], new JSONObject()).getJSONArray("orders").length());
    }

    private static EditText codeInput(MainActivity main) {
        for (EditText e : Views.inputs(main.getWindow().getDecorView())) {
            if ("e.g. BL-4K7Q2Z".contentEquals(e.getHint())) return e;
        }
        throw new AssertionError("no code field");
    }
}
