/*
 * Shows a checklist of what the worker needs to send paid orders unattended, built from a
 * WorkerHealth.Report by refresh, which runs on create, on resume, after a permission answer and
 * after a manual re-check. It draws a count and a progress bar, then a To fix list with critical
 * items first and a Ready list. Each row looks up its check title in parallel switches for icon,
 * wording, button label and fix action, so a new title needs an entry in each switch or it gets
 * the defaults.
 */
package com.weltaren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WorkerHealthActivity extends Activity {
    /**
     * Created once in onCreate; every refresh empties and refills it instead of making a new page.
     */
    private AppPage page;

    @Override protected void attachBaseContext(Context newBase) { super.attachBaseContext(AppFont.wrap(newBase)); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUi.applyWindow(this);
        page = new AppPage(this, "Worker health", "What the app needs to sell on its own", true);
        refresh();
    }

    /**
     * On first launch this runs right after onCreate's refresh, so the screen is built twice;
     * returning from settings or a permission prompt rebuilds it so changes show at once.
     */
    @Override protected void onResume() { super.onResume(); if (page != null) refresh(); }

    /**
     * Starts by clearing the page so repeated calls replace rows rather than stacking them.
     */
    private void refresh() {
        page.clear();
        WorkerHealth.Report report = WorkerHealth.inspect(this);
        int done = 0;
        for (WorkerHealth.Item item : report.items) if (item.healthy) done++;
        int total = report.items.size();
        // ok comes from report.isHealthy(), not from done == total, so the headline state follows
        // the report's own rule.
        boolean ok = report.isHealthy();

        // Three states pick text, icon, badge and colour: all healthy is green, any critical
        // problem is red "Not selling", otherwise amber "Check"; for example, 6 of 8 with one
        // critical problem shows red.
        page.heroTop(done + " of " + total,
                ok ? "ready  ·  paid orders are sent automatically"
                   : report.criticalProblems > 0 ? "ready  ·  fix the red items first"
                   : "ready  ·  a few items need a look",
                ok ? R.drawable.ic_check : R.drawable.ic_alert,
                ok ? "Ready to sell" : report.criticalProblems > 0 ? "Not selling" : "Check",
                ok ? Ui.BRAND_INK : report.criticalProblems > 0 ? Ui.RED : Ui.AMBER);

        // The "ready" bar — how close to done.
        FrameLayout bar = new FrameLayout(this);
        bar.setBackground(page.round(0x3CFFFFFF, page.dp(5), 0, 0));
        View value = new View(this); value.setBackground(page.round(0xFFFFFFFF, page.dp(5), 0, 0));
        bar.addView(value, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        // done is changed in the loop above, so the lambda needs this effectively final copy.
        int filled = done;
        // The width is set in post, after layout, since the bar has no measured width while
        // refresh is still building views; the white fill starts at width 0.
        bar.post(() -> { ViewGroup.LayoutParams params = value.getLayoutParams();
            // Multiplying before dividing keeps integer precision: a 300 px bar with 5 of 8 done
            // gives 300*5/8 = 187 px; max(1, total) avoids dividing by zero when the report has no
            // items.
            params.width = bar.getWidth() * filled / Math.max(1, total); value.setLayoutParams(params); });
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, page.dp(8));
        barParams.setMargins(0, page.dp(14), 0, 0);
        page.headerExtra.addView(bar, barParams);

        // One plain checklist split into what to fix and what's already on.
        List<WorkerHealth.Item> fix = new ArrayList<>();
        List<WorkerHealth.Item> ready = new ArrayList<>();
        // Critical problems are inserted at the front and others appended, so critical ones lead
        // in reverse report order: items A critical, B not, C critical give C, A, B.
        for (WorkerHealth.Item item : report.items) {
            if (item.healthy) ready.add(item);
            else if (item.critical) fix.add(0, item);
            else fix.add(item);
        }
        if (!fix.isEmpty()) { page.content.addView(page.section("To fix")); page.content.addView(checklist(fix)); }
        if (!ready.isEmpty()) { page.content.addView(page.section("Ready")); page.content.addView(checklist(ready)); }

        Button again = page.secondary("Check again");
        // Runs the same check as the background alarm, which may post a notification, then redraws
        // from a fresh inspect.
        again.setOnClickListener(v -> { WorkerHealthMonitor.checkNow(this); refresh(); });
        page.content.addView(again);
    }

    private LinearLayout checklist(List<WorkerHealth.Item> items) {
        LinearLayout card = page.listCard();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) card.addView(page.divider());
            card.addView(checkRow(items.get(i)));
        }
        return card;
    }

    private LinearLayout checkRow(WorkerHealth.Item item) {
        // Healthy wins over critical, so a healthy item marked critical is still green.
        int color = item.healthy ? Ui.BRAND_INK : item.critical ? Ui.RED : Ui.AMBER;
        int bg = item.healthy ? Ui.BRAND_SOFT : item.critical ? Ui.RED_BG : Ui.AMBER_BG;
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, page.dp(12), 0, page.dp(12));
        row.addView(page.tile(icon(item.title), color, bg), page.tileParams());

        LinearLayout words = new LinearLayout(this); words.setOrientation(LinearLayout.VERTICAL);
        words.addView(page.text(plainTitle(item.title), 14, Ui.INK, true));
        // Healthy rows show the report's detail as is; problem rows show plain advice, which for
        // some titles ignores detail.
        TextView hint = page.text(item.healthy ? item.detail : plainHelp(item.title, item.detail), 12, Ui.MUTED, false);
        hint.setPadding(0, page.dp(2), 0, 0); words.addView(hint);
        row.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Only problem rows get a button; its click passes the raw title to fix, which maps it to
        // an action.
        if (!item.healthy) {
            TextView fixButton = page.action(0, fixLabel(item.title), Ui.BRAND);
            fixButton.setOnClickListener(v -> fix(item.title));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(page.dp(8), 0, 0, 0); row.addView(fixButton, buttonParams);
        } else {
            row.addView(Ui.icon(this, R.drawable.ic_check, Ui.BRAND),
                    new LinearLayout.LayoutParams(page.dp(16), page.dp(16)));
        }
        return row;
    }

    // ---- Plain words and matching tile icon for each check title. ---------
    private int icon(String title) {
        // These switches match the report's titles exactly, case and spacing included; any other
        // title gets the info icon here and raw text, a Fix label and app settings below.
        switch (title) {
            case "Worker Status": return R.drawable.ic_play;
            case "M-Pesa SMS Permission": return R.drawable.ic_chat;
            case "USSD Call Permission": return R.drawable.ic_phone;
            case "USSD Accessibility": return R.drawable.ic_bolt;
            case "Transaction SIM": return R.drawable.ic_sim;
            case "USSD Queue": return R.drawable.ic_queue;
            case "Processing Tokens": return R.drawable.ic_tokens;
            case "Reversal Reviews": return R.drawable.ic_back;
            default: return R.drawable.ic_info;
        }
    }

    private String plainTitle(String title) {
        switch (title) {
            case "Worker Status": return "Automation switched on";
            case "M-Pesa SMS Permission": return "Read M-Pesa messages";
            case "USSD Call Permission": return "Dial USSD codes";
            case "USSD Accessibility": return "Read network menus";
            case "Transaction SIM": return "Delivery SIM chosen";
            case "USSD Queue": return "Queue moving";
            case "Processing Tokens": return "Tokens available";
            case "Reversal Reviews": return "Reversals checked";
            default: return title;
        }
    }

    private String plainHelp(String title, String detail) {
        // Processing Tokens keeps the report's detail and adds a top-up hint; USSD Queue and
        // Reversal Reviews fall to default and show detail unchanged.
        switch (title) {
            case "Worker Status": return "Automation is paused. Paid orders are saved but not sent.";
            case "M-Pesa SMS Permission": return "Allow SMS so the app sees payments the moment they arrive.";
            case "USSD Call Permission": return "Allow Phone so the app can dial *180# and similar codes.";
            case "USSD Accessibility": return "Turn on “Bingwa USSD Worker Service” under Accessibility so the app can answer the network menu.";
            case "Transaction SIM": return "Choose which SIM sends the bundles.";
            case "Processing Tokens": return detail + ". Top up so orders keep sending.";
            default: return detail;
        }
    }

    private String fixLabel(String title) {
        switch (title) {
            case "Worker Status": return "Resume";
            case "M-Pesa SMS Permission": return "Allow";
            case "USSD Call Permission": return "Allow";
            case "USSD Accessibility": return "Turn on";
            case "Transaction SIM": return "Choose";
            case "USSD Queue": return "Open";
            case "Processing Tokens": return "Tokens";
            case "Reversal Reviews": return "Review";
            default: return "Fix";
        }
    }

    private void fix(String title) {
        switch (title) {
            case "M-Pesa SMS Permission":
                // Request codes 301 and 302 are not read back; onRequestPermissionsResult treats
                // every request alike.
                requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 301);
                break;
            case "USSD Call Permission":
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 302);
                break;
            case "USSD Accessibility":
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            case "Transaction SIM": openMain("settings"); break;
            case "USSD Queue": openMain("queue"); break;
            case "Processing Tokens": openMain("tokens"); break;
            case "Reversal Reviews": openMain("reversed"); break;
            case "Worker Status":
                // Resumes without leaving the screen: the flag is saved, the next queue run is
                // scheduled, and the page is redrawn to show the new state.
                AppPrefs.setWorkerActive(this, true);
                UssdQueueManager.scheduleNext(this);
                refresh();
                break;
            default:
                Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settings.setData(Uri.parse("package:" + getPackageName()));
                startActivity(settings);
                break;
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        boolean denied = false;
        // Any single refusal counts as denied; if the request was cancelled, results is empty and
        // no dialog appears.
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) denied = true;
        if (denied) new AlertDialog.Builder(this)
                .setTitle("Permission not given")
                .setMessage("Open the app's settings and allow it under Permissions.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Open settings", (dialog, i) -> {
                    Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settings.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(settings);
                }).show();
        refresh();
    }

    private void openMain(String screen) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops screens above it
        // rather than stacking a new one; this screen then finishes, so Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_screen", screen);
        startActivity(intent); finish();
    }
}
