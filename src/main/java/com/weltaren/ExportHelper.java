/*
 * Builds a plain-text daily summary from DatabaseHelper counters and the agent name, then sends it
 * through an ACTION_SEND intent aimed at one messaging app by package name; if starting that
 * fails, a generic share chooser offers the same text.
 */
package com.weltaren;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportHelper {

    public static void shareToWhatsApp(Context context, DatabaseHelper db) {
        String agent   = AppPrefs.agentName(context);
        String today   = new java.text.SimpleDateFormat(
                "dd MMM yyyy", java.util.Locale.getDefault()).format(new java.util.Date());

        // Messages with either of these two statuses count as successful.
        int success   = db.countStatus("DELIVERED") + db.countStatus("READY_FOR_USSD");
        int failed    = db.countStatus("FAILED");
        int unmatched = db.countStatus("UNMATCHED");
        int tokens    = db.tokenBalance();
        int airtime   = db.analyticsAirtimeUsed();
        String top    = db.analyticsTopSellingOffer();
        int sales     = db.analyticsSalesCount();

        String text =
                "*Bingwa Link Daily Report*\n" +
                        "Agent: " + agent + "\n" +
                        "Date: " + today + "\n\n" +
                        "Successful: " + success + "\n" +
                        "Failed: " + failed + "\n" +
                        "Unmatched: " + unmatched + "\n" +
                        "Total sales: " + sales + "\n" +
                        "Airtime used: KES " + airtime + "\n" +
                        "Top bundle: " + top + "\n" +
                        "Tokens left: " + tokens + "\n\n" +
                        "_Sent from Bingwa Link Agent App_";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Limiting the intent to one package makes startActivity throw when that app is not
        // installed, which leads to the chooser fallback below.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // WhatsApp not installed - fall back to generic share
            Intent fallback = new Intent(Intent.ACTION_SEND);
            fallback.setType("text/plain");
            fallback.putExtra(Intent.EXTRA_TEXT, text);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // createChooser returns a new intent, so the chooser needs its own NEW_TASK flag.
            context.startActivity(Intent.createChooser(fallback, "Share report")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
