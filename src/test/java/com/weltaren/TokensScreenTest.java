package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokensScreenTest {
    private static final String CONFIRMED = "Confirmed. You have transferred Ksh50.00 airtime to 0700000000 on 16/12/26 at 10:20 AM.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    private MainActivity main;
    private int before;

    @Before
    public void buyFiveHundredTokens() {
        Phone.signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        main = SettingsScreenTest.open("tokens");
        before = db.tokenBalance();
        Views.click(SettingsScreenTest.root(main), "500 tokens");
        Views.yes();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + TokenPurchase.ussdFor(50), android.net.Uri.decode(dial.getDataString()));
        assertTrue(Views.texts(SettingsScreenTest.root(main)).contains("Waiting for Safaricom"));
    }

    @Test
    public void nothingElseCreditsThem() {
        Sms.receive("0722123456", CONFIRMED);
        Sms.receive("SAFARICOM", CONFIRMED.replace("Ksh50", "Ksh500"));
        assertEquals(before, db.tokenBalance());
        Views.click(SettingsScreenTest.root(main), "Cancel");
        Sms.receive("SAFARICOM", CONFIRMED);
        assertEquals(before, db.tokenBalance());
        assertTrue(Views.texts(SettingsScreenTest.root(main)).contains("Not bought"));
    }
}
