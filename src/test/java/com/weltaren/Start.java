/*
 * Launches the app as a first start goes and prints what each screen shows. main runs this class
 * through JUnitCore, prints each failure's trace, and exits with 0 on success or 1 otherwise.
 * launch creates an account on the access gate and follows the gate to MainActivity. It then saves
 * one offer and delivers a payment SMS. show prints the visible texts after each step and saves
 * one screenshot at the end.
 */
package com.weltaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher does, prints the texts on screen and saves a
 * screenshot to start-screen.png. Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h800dp")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // First run: the launcher opens the access gate, where the shop creates its account.
        Activity gate = Robolectric.buildActivity(AccountAccessActivity.class).setup().get();
        View root = gate.getWindow().getDecorView();
        show(gate, null);
        java.util.List<android.widget.EditText> fields = Views.inputs(root);
        // The three fields are filled in screen order: a phone number, then the same passcode
        // twice.
        fields.get(0).setText("0712345678");
        fields.get(1).setText("4826");
        fields.get(2).setText("4826");
        Views.click(root, "Create account");
        show(gate, null);
        Views.click(root, "Continue");
        // The gate forwards to the main screen; a customer's M-Pesa payment then arrives.
        Intent next = shadowOf(gate).getNextStartedActivity();
        // The main screen is built from the intent the gate started, so it opens as the gate
        // directed.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        new DatabaseHelper(main).saveCustomOffer(new Offer("DATA_1GB_1H", "1GB 1 Hour", "DATA", 20,
                "1 hour", "*180*5*2*Pn#", "1"));
        Sms.receive("MPESA", "TLG4HX2KQ7 Confirmed. Ksh20.00 received from JANE WANJIKU 0722123456 "
                + "on 16/12/26 at 10:15 AM. New M-PESA balance is Ksh1,520.00.");
        show(main, "start-screen.png");
    }

    private static void show(Activity activity, String png) throws Exception {
        // Idles the main looper first, so queued work is on screen before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        System.out.print(Views.texts(root));
        // With no file name, only the texts are printed.
        if (png == null) return;
        // The bitmap takes the decor view's laid-out size, which the w400dp-h800dp qualifiers set.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
