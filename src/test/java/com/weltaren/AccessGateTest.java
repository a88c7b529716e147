/*
 * Robolectric tests that drive AccountAccessActivity through its own views, finding inputs by
 * order and buttons by label through Views. One test walks through account creation, sign-out,
 * five wrong passcodes that lead to a 30-second block, and a reset with the recovery code. The
 * other checks that a PIN lock due on return sends the gate to AppLockActivity before
 * MainActivity. Waits are made by idling the main looper, so they take no real time.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.weltaren")
public class AccessGateTest {

    /**
     * Sets the i-th value into the i-th EditText found under root. Any extra inputs keep their
     * text, and passing more values than there are inputs throws from List.get.
     */
    private static void type(View root, String... values) {
        List<EditText> inputs = Views.inputs(root);
        for (int i = 0; i < values.length; i++) inputs.get(i).setText(values[i]);
    }

    /**
     * Returns the first view text shaped like a recovery code: four uppercase letters or digits, a
     * dash, then four more, e.g. AB12-CD34. When nothing matches, it fails and reports every text
     * on screen.
     */
    private static String recoveryCode(View root) {
        for (View v : Views.all(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().matches("[A-Z0-9]{4}-[A-Z0-9]{4}")) {
                return ((TextView) v).getText().toString();
            }
        }
        throw new AssertionError("No recovery code in:\n" + Views.texts(root));
    }

    /**
     * Passes when the gate's next started intent targets MainActivity and the gate is finishing.
     */
    private static void opensMain(Activity gate) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void createSignOutSignInLockoutAndRecoveryReset() {
        Context c = RuntimeEnvironment.getApplication();
        Activity gate = Robolectric.buildActivity(AccountAccessActivity.class).setup().get();
        View root = gate.getWindow().getDecorView();
        // The phone is typed with spaces here but without them at sign-in, so both forms must
        // reach the same account.
        type(root, "0712 345 678", "4826", "4826");
        Views.click(root, "Create account");
        assertTrue(ShopAccount.isSignedIn(c));
        // The code is read now, while the screen shows it, because it is needed later for the
        // reset.
        String code = recoveryCode(root);
        Views.click(root, "Continue");
        opensMain(gate);

        ShopAccount.signOut(c);
        gate = Robolectric.buildActivity(AccountAccessActivity.class).setup().get();
        root = gate.getWindow().getDecorView();
        // Each of the four wrong passcodes shows its attempt count; the fifth, below, starts the
        // block.
        for (int i = 1; i <= 4; i++) {
            type(root, "0712345678", "1111");
            Views.click(root, "Sign in");
            assertTrue(Views.texts(root).contains("Attempt " + i + " of 5"));
        }
        type(root, "0712345678", "1111");
        Views.click(root, "Sign in");
        assertTrue(Views.texts(root).contains("Try again in 30 seconds"));
        type(root, "0712345678", "4826");
        Views.click(root, "Sign in");
        assertFalse(ShopAccount.isSignedIn(c));   // blocked: even the right passcode waits

        // Idling 31 seconds of looper time goes just past the 30-second block, so the block has
        // ended before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Views.click(root, "Forgot passcode?");
        // The fields are phone, recovery code, new passcode and its repeat. The code is typed in
        // lower case, so the match must ignore case.
        type(root, "0712345678", code.toLowerCase(), "9052", "9052");
        Views.click(root, "Reset passcode");
        assertTrue(ShopAccount.isSignedIn(c));
        assertFalse(code.equals(recoveryCode(root)));
        Views.click(root, "Continue");
        opensMain(gate);
        ShopAccount.signOut(c);
        assertTrue(ShopAccount.verify(c, "0712345678", "9052"));
    }

    @Test
    public void pinLockDueOnReturnIsShownBeforeTheApp() {
        Context c = RuntimeEnvironment.getApplication();
        ShopAccount.create(c, "0712345678", "4826");
        AppSecurity.setPin(c, "2580");
        // Five minutes of idle time makes the PIN lock due before the gate is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        ActivityController<AccountAccessActivity> gate =
                Robolectric.buildActivity(AccountAccessActivity.class).setup();
        assertEquals(AppLockActivity.class.getName(),
                shadowOf(gate.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(gate.get().isFinishing());
        // Verifying the PIN directly stands in for the lock screen's Unlock, so that pause and
        // resume can show the gate now moving on to MainActivity.
        assertTrue(AppSecurity.verifyPin(c, "2580"));   // the lock screen's Unlock
        gate.pause().resume();
        opensMain(gate.get());
    }
}
