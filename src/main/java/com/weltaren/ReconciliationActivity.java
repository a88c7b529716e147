/*
 * Lists payment problems reported by the database, grouped by type in a fixed priority order, with
 * a fix action on each row. render() rebuilds the whole screen from db.reconciliationIssues() on
 * create, on every resume, after each in-place action and on "Check again". Each issue is a String
 * array: severity, type, transaction id, receipt, phone, amount, offer, created time and a status
 * line. Row actions either change the transaction through the database and the USSD queue, or open
 * MainActivity with an extra and close this screen.
 */
package com.weltaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReconciliationActivity extends Activity {
    private DatabaseHelper db;
    private AppPage page;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppFont.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUi.applyWindow(this);
        db = new DatabaseHelper(this);
        page = new AppPage(this, "Reconciliation", "Payments compared with deliveries", true);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSecurity.markUnlocked();
        // Runs on every return to the screen so changes made elsewhere appear; on first launch
        // this follows the render already done in onCreate.
        if (page != null) render();
    }

    private void render() {
        // render rebuilds from scratch, so the previous views are cleared first to avoid stacking
        // a second copy.
        page.clear();

        LinearLayout content = page.content;
        List<String[]> issues = db.reconciliationIssues();
        int critical = 0;
        // Urgent counts issues whose severity field is "CRITICAL"; with three issues, two of them
        // critical, the strip shows 2.
        for (String[] issue : issues) if ("CRITICAL".equals(issue[0])) critical++;
        // The headline is the total issue count; exactly one issue reads "thing to check", any
        // other non-zero count "things to check".
        LinearLayout head = page.heroTop(String.valueOf(issues.size()),
                issues.isEmpty() ? "nothing to check  ·  every payment matches a delivery"
                    : ((issues.size() == 1 ? "thing to check" : "things to check") + "  ·  each one has a fix"),
                R.drawable.ic_share, "Share", Ui.BRAND_INK);
        if (head != null) head.setOnClickListener(v -> shareReport());
        // Sections are drawn in this order; an issue whose type is not listed still counts in the
        // headline but gets no section.
        String[] priority = {"STUCK_USSD", "REVERSAL", "DUPLICATE_RECEIPT", "OLD_QUEUE", "UNMATCHED"};
        int stuck = 0, waiting = 0;
        // Stuck counts STUCK_USSD only, while Waiting adds OLD_QUEUE and UNMATCHED together, so
        // these two stats can sum to less than the total.
        for (String[] issue : issues) {
            if ("STUCK_USSD".equals(issue[1])) stuck++;
            if ("OLD_QUEUE".equals(issue[1]) || "UNMATCHED".equals(issue[1])) waiting++;
        }
        page.heroStrip(
            page.heroStat(String.valueOf(critical), "Urgent", null),
            page.heroStat(String.valueOf(stuck), "Stuck", null),
            page.heroStat(String.valueOf(waiting), "Waiting", null));

        if (issues.isEmpty()) {
            content.addView(page.empty(R.drawable.ic_check, "All clear",
                "Every payment matches a delivery. Nothing is stuck."));
        }

        for (String type : priority) {
            List<String[]> group = new ArrayList<>();
            // Each type rescans the full list, so issue order inside a group follows the order the
            // database returned.
            for (String[] issue : issues) if (type.equals(issue[1])) group.add(issue);
            if (group.isEmpty()) continue;
            content.addView(page.section(groupTitle(type) + "  ·  " + group.size()));
            TextView explanation = page.text(groupExplanation(type), 12, Ui.MUTED, false);
            explanation.setPadding(page.dp(2), 0, 0, page.dp(10));
            content.addView(explanation);
            // The paused-automation note appears only above the "Waiting too long" group; tapping
            // it turns the worker on, schedules the next send and re-renders, which hides the
            // note.
            if ("OLD_QUEUE".equals(type) && !AppPrefs.isWorkerActive(this)) {
                LinearLayout warn = page.note(R.drawable.ic_pause, Ui.AMBER_BG, Ui.AMBER,
                    "Automation is paused", "Tap to resume so waiting orders are sent.");
                warn.setOnClickListener(v -> {
                    AppPrefs.setWorkerActive(this, true);
                    UssdQueueManager.scheduleNext(this);
                    render();
                });
                content.addView(warn);
            }
            LinearLayout card = page.listCard();
            for (int i = 0; i < group.size(); i++) {
                // Dividers go only between rows, never before the first.
                if (i > 0) card.addView(page.divider());
                card.addView(issueRow(group.get(i)));
            }
            content.addView(card);
        }

        Button refresh = page.secondary("Check again");
        refresh.setOnClickListener(v -> render());
        content.addView(refresh);
    }

    private LinearLayout issueRow(String[] issue) {
        String type = issue[1];
        // Transaction id drives every action on the row; the creation time below falls back to 0
        // when it does not parse.
        long txId = Long.parseLong(issue[2]);
        String receipt = issue[3], phone = issue[4], amount = issue[5], offer = issue[6];
        long createdAt = 0;
        try { createdAt = Long.parseLong(issue[7]); } catch (Exception ignored) {}
        // Severity alone picks the colour: CRITICAL rows are red, all others amber.
        boolean alertRow = "CRITICAL".equals(issue[0]);
        int tone = alertRow ? Ui.RED : Ui.AMBER;
        int tileBg = alertRow ? Ui.RED_BG : Ui.AMBER_BG;

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, page.dp(12), 0, page.dp(12));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(page.tile(typeIcon(type), tone, tileBg), page.tileParams());
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        // A row with no offer reads e.g. "Payment  ·  KES 50".
        TextView title = page.text((offer.isEmpty() ? "Payment" : offer) + "  ·  KES " + amount, 14, Ui.INK, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        // Phone becomes "No number" when blank and the receipt part is dropped when blank, e.g.
        // "No number  ·  12 Mar, 09:41".
        String subText = (phone.isEmpty() ? "No number" : phone) + (receipt.isEmpty() ? "" : "  ·  " + receipt)
            + "  ·  " + new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()).format(new Date(createdAt));
        TextView sub = page.text(subText, 12, Ui.MUTED, false);
        sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setPadding(0, page.dp(2), 0, 0);
        text.addView(sub);
        // The ninth field is shown as-is as the status line in the row's tone colour.
        TextView state = page.text(issue[8], 12, tone, true);
        state.setPadding(0, page.dp(3), 0, 0);
        text.addView(state);
        top.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(top);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(page.dp(52), page.dp(8), 0, 0);
        List<View> btnList = new ArrayList<>();
        // Only stuck sends get two choices, both behind a confirmation, because delivering twice
        // or never are both possible outcomes.
        if ("STUCK_USSD".equals(type)) {
            TextView done = page.action(R.drawable.ic_check, "It was delivered", Ui.BRAND);
            done.setOnClickListener(v -> confirm("Mark as delivered?", "Only if the customer got the bundle.", () -> {
                // Status is set first; a failure recording the customer purchase is swallowed so
                // the worker release and re-render still happen.
                db.updateWorkerTransactionStatus(txId, "DELIVERED", "Confirmed delivered during reconciliation");
                try { db.recordDeliveredCustomerPurchase(txId); } catch (Exception ignored) {}
                releaseWorker(txId); render();
            }));
            btnList.add(done);
            TextView retry = page.action(R.drawable.ic_refresh, "Retry", Ui.INK);
            retry.setOnClickListener(v -> confirm("Send it again?", "Only if the customer did NOT get the bundle.", () -> {
                // The worker is released before the transaction is re-queued and scheduleNext is
                // asked to send again; retry state is cleared so the send starts fresh.
                releaseWorker(txId);
                db.updateWorkerTransactionStatus(txId, "READY_FOR_USSD", "Retry after stuck send");
                db.clearTransactionRetry(txId);
                UssdQueueManager.scheduleNext(this);
                render();
            }));
            btnList.add(retry);
        } else if ("OLD_QUEUE".equals(type)) {
            TextView run = page.action(R.drawable.ic_play, "Send now", Ui.BRAND);
            run.setOnClickListener(v -> {
                // The toast reports whether startNext managed to begin a send; the screen
                // re-renders either way.
                Toast.makeText(this, UssdQueueManager.startNext(this)
                    ? "Sending the next order" : "Could not start – check Worker Health", Toast.LENGTH_LONG).show();
                render();
            });
            btnList.add(run);
        } else if ("UNMATCHED".equals(type)) {
            TextView assign = page.action(R.drawable.ic_offers, "Assign offer", Ui.BRAND);
            assign.setOnClickListener(v -> openInMain("open_order_id", txId, null));
            btnList.add(assign);
        } else if ("REVERSAL".equals(type)) {
            TextView review = page.action(R.drawable.ic_back, "Review reversal", Ui.RED);
            review.setOnClickListener(v -> openInMain("open_screen", 0, "reversed"));
            btnList.add(review);
        } else if ("DUPLICATE_RECEIPT".equals(type)) {
            TextView all = page.action(R.drawable.ic_search, "See all with this code", Ui.RED);
            all.setOnClickListener(v -> openInMain("open_search", 0, receipt));
            btnList.add(all);
        }
        // Every row ends with Details, whatever its type.
        TextView details = page.action(R.drawable.ic_info, "Details", Ui.INK);
        details.setOnClickListener(v -> openInMain("open_order_id", txId, null));
        btnList.add(details);

        for (int j = 0; j < btnList.size(); j++) {
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each button after the first gets an 8dp left gap.
            bp.setMargins(j == 0 ? 0 : page.dp(8), 0, 0, 0);
            btns.addView(btnList.get(j), bp);
        }
        // Buttons sit in a horizontal scroller so a row with three wide actions can scroll instead
        // of being cut off.
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        strip.addView(btns);
        row.addView(strip);
        return row;
    }

    private int typeIcon(String type) {
        if ("STUCK_USSD".equals(type)) return R.drawable.ic_refresh;
        if ("REVERSAL".equals(type)) return R.drawable.ic_back;
        if ("DUPLICATE_RECEIPT".equals(type)) return R.drawable.ic_receipt;
        if ("OLD_QUEUE".equals(type)) return R.drawable.ic_clock;
        if ("UNMATCHED".equals(type)) return R.drawable.ic_alert;
        // Unknown types fall back to the info icon.
        return R.drawable.ic_info;
    }

    private String groupTitle(String type) {
        if ("STUCK_USSD".equals(type)) return "Stuck while sending";
        if ("REVERSAL".equals(type)) return "Reversed by M-Pesa";
        if ("DUPLICATE_RECEIPT".equals(type)) return "Same M-Pesa code twice";
        if ("OLD_QUEUE".equals(type)) return "Waiting too long";
        if ("UNMATCHED".equals(type)) return "Paid but no offer";
        // Titles for unlisted types come from readableType, which returns the raw type for
        // anything it does not know.
        return readableType(type);
    }

    private String groupExplanation(String type) {
        if ("STUCK_USSD".equals(type))
            return "The app started sending over 5 minutes ago and never got an answer. Check the customer's phone, then mark it delivered or retry.";
        if ("REVERSAL".equals(type))
            return "The customer's money was taken back. If the bundle was already sent, talk to the customer.";
        if ("DUPLICATE_RECEIPT".equals(type))
            return "One payment was recorded more than once. Make sure the bundle was only sent once.";
        if ("OLD_QUEUE".equals(type))
            return "Paid and matched, but not sent for over 10 minutes.";
        if ("UNMATCHED".equals(type))
            return "The amount did not match any offer for over 30 minutes. Choose what to send.";
        // Unknown types get no explanation text.
        return "";
    }

    private void releaseWorker(long txId) {
        // Only the worker bound to this exact transaction is stopped; a worker busy with another
        // transaction is left running.
        if (WorkerPrefs.txId(this) == txId) WorkerPrefs.stop(this);
    }

    private void confirm(String title, String message, Runnable action) {
        // The action runs only on "Yes"; "Cancel" just dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Yes", (d, w) -> action.run()).show();
    }

    private void openInMain(String key, long id, String value) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and drops screens above it
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // open_order_id carries the long transaction id; every other key carries the string value,
        // so the id argument is ignored for them.
        if ("open_order_id".equals(key)) intent.putExtra(key, id);
        else intent.putExtra(key, value);
        startActivity(intent);
        // This screen closes after handing off, so going back does not return to a stale list.
        finish();
    }

    /**
     * Longer fallback labels; any other type is returned unchanged.
     */
    private String readableType(String type) {
        if ("STUCK_USSD".equals(type)) return "Stuck USSD";
        if ("OLD_QUEUE".equals(type)) return "Delayed Queue";
        if ("DUPLICATE_RECEIPT".equals(type)) return "Duplicate Receipt";
        if ("UNMATCHED".equals(type)) return "Old Unmatched Payment";
        if ("REVERSAL".equals(type)) return "Reversal Review";
        return type;
    }

    private void shareReport() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Bingwa Link Reconciliation Report");
        // The report text is built by the database at tap time, so it reflects the current state
        // rather than what is on screen.
        intent.putExtra(Intent.EXTRA_TEXT, db.reconciliationReport());
        startActivity(Intent.createChooser(intent, "Share reconciliation report"));
    }
}
