/*
 * Robolectric tests of the PIN lock. They cover turning it on from the settings screen, blocking
 * after five wrong PINs on the lock screen, locking the main screen after time away, and the
 * return values of AppSecurity's PIN calls. The away test rewinds AppSecurity's static
 * lastUnlocked by reflection instead of waiting.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @Test
    public void pinTurnedOnInSettingsIsAskedForAndFiveWrongPinsBlock() {
        Activity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        // The first two inputs take the PIN and its repeat, in that order.
        List<EditText> pins = Views.inputs(root);
        pins.get(0).setText("4826");
        pins.get(1).setText("4826");
        Views.click(root, "Turn on PIN lock");
        assertTrue(AppSecurity.isEnabled(settings));
        assertTrue(Views.texts(root).contains("Change PIN"));

        Activity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        View lockRoot = lock.getWindow().getDecorView();
        EditText pin = Views.inputs(lockRoot).get(0);
        for (int i = 1; i <= 4; i++) {
            pin.setText("1111");
            Views.click(lockRoot, "Unlock");
            assertTrue(Views.texts(lockRoot).contains("Attempt " + i + " of 5"));
        }
        pin.setText("1111");
        Views.click(lockRoot, "Unlock");
        assertTrue(Views.texts(lockRoot).contains("Too many attempts. Try again in 30 seconds."));
        // While blocked even the right PIN does not open the app.
        pin.setText("4826");
        Views.click(lockRoot, "Unlock");
        // Unlocking shows as the lock activity finishing, so a lock screen that has not finished
        // means the right PIN was refused.
        assertFalse(lock.isFinishing());
    }

    @Test
    public void mainScreenBackAfterSixMinutesStaysLockedUntilThePinIsTyped() throws Exception {
        Phone.signedIn();
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertTrue(AppSecurity.setPin(c, "4826"));
        // lastUnlocked is a static field, so it is set with a null target. Six minutes back is
        // past the five-minute limit, so the lock is due at once.
        java.lang.reflect.Field away = AppSecurity.class.getDeclaredField("lastUnlocked");
        away.setAccessible(true);
        away.set(null, System.currentTimeMillis() - 6 * 60_000L);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity starts AppLockActivity during setup when the lock is due.
        assertEquals(AppLockActivity.class.getName(),
                Shadows.shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause();
        // Pausing the main screen does not clear the due lock; only the right PIN on the lock
        // screen does.
        assertTrue(AppSecurity.lockDue(c));
        Activity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        Views.inputs(lock.getWindow().getDecorView()).get(0).setText("4826");
        Views.click(lock.getWindow().getDecorView(), "Unlock");
        assertFalse(AppSecurity.lockDue(c));
    }

    @Test
    public void lockIsDueOnlyWhenOnAndAwayFiveMinutes() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertFalse(AppSecurity.lockDue(c));
        // 12a4 is refused because it contains a letter, while the six-digit 123456 is accepted.
        assertFalse(AppSecurity.setPin(c, "12a4"));
        assertTrue(AppSecurity.setPin(c, "123456"));
        assertFalse(AppSecurity.lockDue(c));          // just set: counts as unlocked
        // A wrong current PIN in changePin counts as one failed attempt, and a successful change
        // resets the count to zero.
        assertFalse(AppSecurity.changePin(c, "000000", "4321"));
        assertEquals(1, AppSecurity.failedAttempts(c));
        assertTrue(AppSecurity.changePin(c, "123456", "4321"));
        assertEquals(0, AppSecurity.failedAttempts(c));
        // disable asks for the current PIN, so the replaced 123456 no longer works.
        assertFalse(AppSecurity.disable(c, "123456"));
        assertTrue(AppSecurity.disable(c, "4321"));
        assertFalse(AppSecurity.isEnabled(c));
    }
}
