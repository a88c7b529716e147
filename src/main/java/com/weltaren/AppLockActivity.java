/*
 * Full-screen PIN gate shown over the app when AppSecurity has locking enabled; it closes itself
 * at once if locking is off. The whole view tree is built in code, and then the button and status
 * line are set to a blocked or ready state. Each unlock attempt first checks for an active lockout
 * and then verifies the PIN. Success finishes the activity. Failure clears the field and shows
 * either the attempt count or a lockout countdown that refreshes every second until the block
 * ends.
 */
package com.weltaren;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AppLockActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText pinInput;
    private TextView status;
    private Button unlockButton;

    /**
     * Applies the app font scale before resources are used, so each text size here is 0.9 of the
     * device's; for example, 24sp at device scale 1.0 renders like 21.6sp.
     */
    @Override protected void attachBaseContext(Context newBase) { super.attachBaseContext(AppFont.wrap(newBase)); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the PIN screen out of screenshots and shows it blank in the recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        AppUi.applyWindow(this);
        // Returns right after finish so no views are built and no countdown is scheduled for an
        // activity that is closing.
        if (!AppSecurity.isEnabled(this)) {
            finish();
            return;
        }
        buildScreen();
        // Must run after buildScreen, because it touches unlockButton and status, which are null
        // until then.
        updateBlockedState();
    }

    /**
     * Sends the whole task to the background instead of finishing, so Back cannot dismiss the lock
     * and reveal the screen beneath.
     */
    @Override public void onBackPressed() {
        moveTaskToBack(true);
    }

    private void buildScreen() {
        Ui.init(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(22), dp(28), dp(22), dp(28));
        root.setBackgroundColor(Ui.BRAND);

        ImageView mark = Ui.icon(this, R.drawable.ic_lock, Ui.BRAND);
        mark.setPadding(dp(20), dp(20), dp(20), dp(20));
        mark.setBackground(round(0xFFFFFFFF, dp(26), 0));
        root.addView(mark, new LinearLayout.LayoutParams(dp(72), dp(72)));

        TextView title = text("Bingwa Link", 24, 0xFFFFFFFF, true);
        title.setTypeface(Ui.extrabold());
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(4));
        root.addView(title);

        TextView subtitle = text("Locked to keep your sales safe", 13, Ui.ON_BRAND_MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(20), dp(18), dp(18));
        card.setBackground(round(0xFFFFFFFF, dp(24), 0));

        TextView label = text("ENTER YOUR PIN", 11, Ui.MUTED, true);
        label.setLetterSpacing(0.08f);
        label.setGravity(Gravity.CENTER);
        card.addView(label);

        pinInput = new EditText(this);
        pinInput.setHint("• • • •");
        pinInput.setGravity(Gravity.CENTER);
        pinInput.setTextSize(24);
        pinInput.setTypeface(Ui.bold());
        pinInput.setTextColor(Ui.INK);
        pinInput.setHintTextColor(Ui.MUTED);
        pinInput.setLetterSpacing(0.35f);
        pinInput.setSingleLine(true);
        // Numeric keypad with masked digits.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setBackground(round(Ui.GROUND, dp(16), Ui.LINE));
        // Any editor action, such as the keyboard's Done key, submits the PIN; returning true
        // consumes the event.
        pinInput.setOnEditorActionListener((view, actionId, event) -> {
            unlock();
            return true;
        });
        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60));
        pinParams.setMargins(0, dp(12), 0, dp(12));
        card.addView(pinInput, pinParams);

        unlockButton = new Button(this);
        unlockButton.setText("Unlock");
        unlockButton.setAllCaps(false);
        unlockButton.setTextColor(0xFFFFFFFF);
        unlockButton.setTextSize(16);
        unlockButton.setTypeface(Ui.bold());
        unlockButton.setStateListAnimator(null);
        unlockButton.setBackground(round(Ui.BRAND, dp(14), 0));
        unlockButton.setOnClickListener(view -> unlock());
        card.addView(unlockButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        status = text("", 13, Ui.RED, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(12), 0, 0);
        card.addView(status);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(24), 0, 0);
        root.addView(card, cardParams);

        setContentView(root);
    }

    private void unlock() {
        // Checked before verifying, so no PIN is tested while a lockout is running; the screen
        // just refreshes its countdown.
        long blockedSeconds = AppSecurity.blockedSeconds(this);
        if (blockedSeconds > 0) {
            updateBlockedState();
            return;
        }
        if (AppSecurity.verifyPin(this, pinInput.getText().toString())) {
            Toast.makeText(this, "Unlocked", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            pinInput.setText("");
            // Re-checked after a failed verify, because that failure may itself have started a
            // lockout; then the countdown replaces the attempt message.
            if (AppSecurity.blockedSeconds(this) > 0) {
                updateBlockedState();
            } else {
                status.setText("Incorrect PIN. Attempt " + AppSecurity.failedAttempts(this) + " of 5.");
            }
        }
    }

    /**
     * Re-enables the button and clears the message once the block reports zero seconds. While
     * blocked, it reposts itself every 1000 ms, so the seconds shown count down until the block
     * ends.
     */
    private void updateBlockedState() {
        long blockedSeconds = AppSecurity.blockedSeconds(this);
        if (blockedSeconds <= 0) {
            unlockButton.setEnabled(true);
            unlockButton.setAlpha(1f);
            status.setText("");
            return;
        }
        unlockButton.setEnabled(false);
        unlockButton.setAlpha(0.5f);
        status.setText("Too many attempts. Try again in " + blockedSeconds + " seconds.");
        handler.postDelayed(this::updateBlockedState, 1000);
    }

    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(strong ? Ui.bold() : Ui.regular());
        return view;
    }

    /**
     * A strokeColor of 0 means no border, so a fully transparent colour cannot be used as a
     * stroke.
     */
    private GradientDrawable round(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels using the screen density, rounded; for example, 72 at density 2.0
     * gives 144 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
