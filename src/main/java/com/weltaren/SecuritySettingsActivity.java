/*
 * Builds a settings page whose content depends on whether AppSecurity reports a PIN lock. With no
 * lock it shows a two-field form to set one; with a lock it shows rows that open change and
 * disable dialogs. After AppSecurity accepts the new PIN, or a dialog's call returns either way,
 * render clears the page and rebuilds it from the current lock state, so the screen switches
 * layouts in place.
 */
package com.weltaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SecuritySettingsActivity extends Activity {
    private AppPage page;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppFont.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots/recents previews of this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        AppUi.applyWindow(this);
        // The page is created once here, and render only clears and refills it, so render must not
        // run before this line.
        page = new AppPage(this, "App security", "PIN lock for this phone", true);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mark the app unlocked while on this screen.
        AppSecurity.markUnlocked();
    }

    private void render() {
        page.clear();
        // Read fresh on every render and drives both the header and which card layout is built, so
        // a PIN set or removed shows up on the next render.
        boolean locked = AppSecurity.isEnabled(this);

        page.heroTop(locked ? "Protected" : "Not locked",
                locked ? "A PIN opens the app  \u00b7  locks again after 5 minutes away"
                        : "anyone with this phone can open the app",
                locked ? R.drawable.ic_shield : R.drawable.ic_alert,
                locked ? "PIN on" : "PIN off",
                locked ? Ui.BRAND_INK : Ui.AMBER);

        LinearLayout c = page.content;
        if (!locked) {
            c.addView(page.note(R.drawable.ic_alert, Ui.AMBER_BG, Ui.AMBER,
                    "Your app is not locked",
                    "Anyone who picks up this phone can see your sales and send bundles."));

            c.addView(page.section("Turn on PIN lock"));
            LinearLayout card = page.card();
            card.addView(page.text("Pick 4 to 8 numbers you will remember.", 13, Ui.MUTED, false));
            card.addView(page.fieldLabel("New PIN"));
            EditText pin1 = page.pinInput("••••");
            card.addView(pin1);
            card.addView(page.fieldLabel("Type it again"));
            EditText pin2 = page.pinInput("••••");
            card.addView(pin2);

            Button enable = page.primary("Turn on PIN lock");
            enable.setOnClickListener(v -> {
                String a = pin1.getText().toString();
                // Checks the first field's format, then the match against the second; setError
                // marks the field that failed and nothing is saved.
                if (!AppSecurity.validPin(a)) { pin1.setError("Use 4 to 8 numbers"); return; }
                if (!a.equals(pin2.getText().toString())) { pin2.setError("PINs do not match"); return; }
                // Only a successful save re-renders into the locked layout; on failure the form
                // keeps the typed PINs.
                if (AppSecurity.setPin(this, a)) { toast("PIN lock is on"); render(); }
                else toast("PIN could not be saved");
            });
            // Full width, 52dp tall with a 14dp top margin separating the button from the second
            // PIN field.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, page.dp(52));
            lp.setMargins(0, page.dp(14), 0, 0);
            card.addView(enable, lp);
            c.addView(card);
        } else {
            c.addView(page.section("PIN"));
            LinearLayout card = page.listCard();
            card.addView(page.row(R.drawable.ic_lock, Ui.BLUE, Ui.BLUE_BG,
                    "Change PIN", "Pick a new PIN", this::changePinDialog));
            card.addView(page.divider());
            card.addView(page.row(R.drawable.ic_close, Ui.RED, Ui.RED_BG,
                    "Turn off PIN lock", "Not recommended on a shared phone", this::disablePinDialog));
            c.addView(card);
        }

        // Appended after either layout, so the tips show whether or not the lock is on.
        c.addView(page.tips("Good to know",
                "Too many wrong PINs locks the app for a while.",
                "Your PIN is not in backups \u2013 set it again after a restore.",
                "Don't use your M-Pesa PIN here."));
    }

    private void changePinDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(page.dp(20), page.dp(8), page.dp(20), 0);
        EditText old = page.pinInput("Current PIN");
        EditText n1 = page.pinInput("New PIN");
        EditText n2 = page.pinInput("New PIN again");
        box.addView(old); box.addView(n1); box.addView(n2);
        new AlertDialog.Builder(this).setTitle("Change PIN").setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Change", (d, w) -> {
                    String a = n1.getText().toString();
                    // The new PIN is checked before AppSecurity sees the current one, so a wrong
                    // current PIN is reported only after both new fields pass. AlertDialog buttons
                    // dismiss on click, so a failed check here closes the dialog and the user must
                    // reopen it.
                    if (!AppSecurity.validPin(a)) { toast("New PIN must be 4 to 8 numbers"); return; }
                    if (!a.equals(n2.getText().toString())) { toast("New PINs do not match"); return; }
                    // changePin's result picks the toast, and any false is reported as a wrong
                    // current PIN.
                    toast(AppSecurity.changePin(this, old.getText().toString(), a)
                            ? "PIN changed" : "Current PIN is wrong");
                    // Runs after success or failure; a failed change leaves the lock on and
                    // rebuilds the same layout.
                    render();
                }).show();
    }

    private void disablePinDialog() {
        // The only input is the current PIN, which AppSecurity.disable checks before turning the
        // lock off.
        EditText pin = page.pinInput("Current PIN");
        LinearLayout box = new LinearLayout(this);
        box.setPadding(page.dp(20), page.dp(8), page.dp(20), 0);
        box.addView(pin, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, page.dp(54)));
        new AlertDialog.Builder(this).setTitle("Turn off PIN lock?")
                .setMessage("Anyone with this phone will be able to open the app.")
                .setView(box).setNegativeButton("Keep it on", null)
                .setPositiveButton("Turn off", (d, w) -> {
                    // On false the lock stays on, and the render below rebuilds the locked layout;
                    // on true it switches to the setup form.
                    toast(AppSecurity.disable(this, pin.getText().toString())
                            ? "PIN lock is off" : "Current PIN is wrong");
                    render();
                }).show();
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
