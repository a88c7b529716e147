package com.weltaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The access gate and launcher: creates the shop account when there is none, signs in when signed
 * out (with the recovery-code reset for a forgotten passcode) and, signed in, opens MainActivity,
 * behind the PIN lock when that is due.
 */
public class AccountAccessActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppPage page;
    private TextView status;
    private Button action;
    /** Set while a recovery code is on screen, so nothing moves on before Continue. */
    private boolean showingCode;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppFont.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passcodes and recovery codes are typed and shown here: keep them out of screenshots.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        AppUi.applyWindow(this);
        page = new AppPage(this, getString(R.string.app_name), "", false);
        if (!ShopAccount.hasAccount(this)) renderCreate();
        else if (!ShopAccount.isSignedIn(this)) renderSignIn();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tapped while the gate is on top (singleTop): onResume decides again.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ShopAccount.isSignedIn(this) && !showingCode) open();
    }

    /** Signed in: the PIN lock first when it is due (this screen opens the app once it is back), else the app. */
    private void open() {
        if (AppSecurity.lockDue(this)) {
            startActivity(new Intent(this, AppLockActivity.class));
            return;
        }
        AppSecurity.markUnlocked();
        // A notification may open the gate over a running MainActivity: go back to that one.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void renderCreate() {
        start("Create your shop account");
        LinearLayout card = page.card();
        card.addView(page.text("Your phone number and a passcode of 4 to 8 numbers.", 13, Ui.MUTED, false));
        EditText phone = field(card, "Phone number", "07XX XXX XXX", InputType.TYPE_CLASS_PHONE);
        EditText pass1 = field(card, "Passcode", "\u2022\u2022\u2022\u2022", 0);
        EditText pass2 = field(card, "Type it again", "\u2022\u2022\u2022\u2022", 0);
        button(card, "Create account").setOnClickListener(v -> {
            String p = pass1.getText().toString();
            if (ShopAccount.normalizePhone(phone.getText().toString()).length() != 10) {
                phone.setError("Enter your 10-digit phone number"); return;
            }
            if (!ShopAccount.validPasscode(p)) { pass1.setError("Use 4 to 8 numbers"); return; }
            if (!p.equals(pass2.getText().toString())) { pass2.setError("Passcodes do not match"); return; }
            if (ShopAccount.create(this, phone.getText().toString(), p)) {
                showCode("Account created", ShopAccount.newRecoveryCode(this));
            } else {
                status.setText("The account could not be saved. Try again.");
            }
        });
        page.content.addView(card);
        page.content.addView(page.tips("Good to know",
                "You need the passcode to sign in on this phone.",
                "Don't use your M-Pesa PIN here."));
    }

    private void renderSignIn() {
        start("Sign in to your shop");
        LinearLayout card = page.card();
        EditText phone = field(card, "Phone number", "07XX XXX XXX", InputType.TYPE_CLASS_PHONE);
        EditText pass = field(card, "Passcode", "\u2022\u2022\u2022\u2022", 0);
        button(card, "Sign in").setOnClickListener(v -> {
            if (ShopAccount.verify(this, phone.getText().toString(), pass.getText().toString())) {
                open();
                return;
            }
            pass.setText("");
            failed("Wrong phone or passcode");
        });
        page.content.addView(card);
        Button forgot = page.secondary("Forgot passcode?");
        forgot.setOnClickListener(v -> renderReset());
        page.content.addView(forgot);
        blocked();
    }

    private void renderReset() {
        start("Reset your passcode");
        LinearLayout card = page.card();
        card.addView(page.text("Use the recovery code you wrote down when the account was made.",
                13, Ui.MUTED, false));
        EditText phone = field(card, "Phone number", "07XX XXX XXX", InputType.TYPE_CLASS_PHONE);
        EditText code = field(card, "Recovery code", "XXXX-XXXX",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText pass1 = field(card, "New passcode", "\u2022\u2022\u2022\u2022", 0);
        EditText pass2 = field(card, "Type it again", "\u2022\u2022\u2022\u2022", 0);
        button(card, "Reset passcode").setOnClickListener(v -> {
            String p = pass1.getText().toString();
            if (!ShopAccount.validPasscode(p)) { pass1.setError("Use 4 to 8 numbers"); return; }
            if (!p.equals(pass2.getText().toString())) { pass2.setError("Passcodes do not match"); return; }
            String next = ShopAccount.resetWithRecovery(this, phone.getText().toString(),
                    code.getText().toString(), p);
            if (next != null) showCode("Passcode reset", next);
            else failed("Wrong phone or recovery code");
        });
        page.content.addView(card);
        Button back = page.secondary("Back to sign in");
        back.setOnClickListener(v -> renderSignIn());
        page.content.addView(back);
        blocked();
    }

    /** The recovery code, shown once, and Continue into the app. */
    private void showCode(String done, String code) {
        showingCode = true;
        start(done);
        LinearLayout card = page.card();
        card.addView(page.text("YOUR RECOVERY CODE", 11, Ui.MUTED, true));
        TextView big = page.text(code == null ? "Not available" : code, 26, Ui.INK, true);
        big.setTypeface(Ui.extrabold());
        big.setPadding(0, page.dp(8), 0, page.dp(8));
        card.addView(big);
        card.addView(page.text("Write it down and keep it safe. It is shown only once, and it is the"
                + " only way to reset a forgotten passcode.", 13, Ui.MUTED, false));
        button(card, "Continue").setOnClickListener(v -> {
            showingCode = false;
            open();
        });
        page.content.addView(card);
    }

    private void start(String subtitle) {
        handler.removeCallbacksAndMessages(null);
        page.clear();
        page.subtitle.setText(subtitle);
        page.subtitle.setVisibility(View.VISIBLE);
    }

    private EditText field(LinearLayout card, String label, String hint, int type) {
        card.addView(page.fieldLabel(label));
        EditText input = page.pinInput(hint);
        if (type != 0) input.setInputType(type);
        card.addView(input);
        return input;
    }

    /** The card's main button, with the status line under it. */
    private Button button(LinearLayout card, String label) {
        action = page.primary(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, page.dp(52));
        lp.setMargins(0, page.dp(14), 0, 0);
        card.addView(action, lp);
        status = page.text("", 13, Ui.RED, true);
        status.setPadding(0, page.dp(10), 0, 0);
        card.addView(status);
        return action;
    }

    private void failed(String what) {
        // The fifth failure starts the lockout and sets the count back to 0.
        if (!blocked()) {
            status.setText(what + ". Attempt " + ShopAccount.failedAttempts(this) + " of 5.");
        }
    }

    /** Shows a running lockout, counting down each second; false when there is none. */
    private boolean blocked() {
        long seconds = ShopAccount.blockedSeconds(this);
        action.setEnabled(seconds <= 0);
        action.setAlpha(seconds > 0 ? 0.5f : 1f);
        if (seconds <= 0) return false;
        status.setText("Too many attempts. Try again in " + seconds + " seconds.");
        handler.postDelayed(() -> {
            if (!blocked()) status.setText("");
        }, 1000);
        return true;
    }
}
