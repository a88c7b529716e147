/*
 * Turns the current offer catalogue into shareable text, either a customer-facing price list or a
 * CSV export, and hands it to the Android share sheet. Both formatters read OfferRules.all() in
 * list order. The share path wraps an ACTION_SEND intent in a chooser.
 */
package com.weltaren;

import android.content.Context;
import android.content.Intent;

public final class OfferShareHelper {
    private OfferShareHelper() {}

    /**
     * A header is written whenever the type differs from the previous offer's type, so a list
     * ordered DATA, SMS, DATA prints three headers. Inactive offers are skipped. Because the agent
     * name is written first, a blank line always comes before each header.
     */
    public static String customerOfferText(Context ctx) {
        StringBuilder out = new StringBuilder();
        out.append(AppPrefs.agentName(ctx)).append("\nAVAILABLE OFFERS\n\n");
        String lastHeader = "";
        for (Offer offer : OfferRules.all()) {
            if (offer == null || !offer.active) continue;
            String header = offer.type == null ? "OTHER" : offer.type.toUpperCase();
            if (!header.equals(lastHeader)) {
                if (out.length() > 0) out.append("\n");
                out.append(header).append("\n");
                lastHeader = header;
            }
            out.append(offer.name).append(" - KES ").append(offer.amount);
            if (offer.validity != null && !offer.validity.trim().isEmpty()) out.append(" - ").append(offer.validity.trim());
            out.append("\n");
        }
        String till = AppPrefs.agentTill(ctx);
        String support = AppPrefs.agentPhone(ctx);
        // The till and support lines appear only when non-blank, and their values are trimmed.
        if (till != null && !till.trim().isEmpty()) out.append("\nTill: ").append(till.trim()).append("\n");
        if (support != null && !support.trim().isEmpty()) out.append("Support: ").append(support.trim()).append("\n");
        out.append("Instant processing");
        return out.toString();
    }

    /**
     * Inactive offers are included, marked in the status column. The price column is an unquoted
     * integer.
     */
    public static String offersCsv() {
        StringBuilder out = new StringBuilder("code,name,category,price,validity,status\n");
        for (Offer offer : OfferRules.all()) {
            if (offer == null) continue;
            out.append(cell(offer.code)).append(',')
                    .append(cell(offer.name)).append(',')
                    .append(cell(offer.type)).append(',')
                    .append(offer.amount).append(',')
                    .append(cell(offer.validity)).append(',')
                    .append(offer.active ? "ACTIVE" : "INACTIVE")
                    .append('\n');
        }
        return out.toString();
    }

    public static void shareOffers(Context ctx) {
        share(ctx, customerOfferText(ctx), "Share available offers", "text/plain");
    }

    public static void exportCsv(Context ctx) {
        share(ctx, offersCsv(), "Export offers CSV", "text/csv");
    }

    private static void share(Context ctx, String body, String subject, String mime) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(send, subject);
        // This flag lets the chooser start from a non-Activity context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    /**
     * Every cell is quoted and embedded quotes are doubled, so commas or quotes in names cannot
     * shift columns. null becomes "".
     */
    private static String cell(String value) {
        String text = value == null ? "" : value.replace("\"", "\"\"");
        return "\"" + text + "\"";
    }
}
