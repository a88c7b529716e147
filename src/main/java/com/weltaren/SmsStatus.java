package com.weltaren;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;

/**
 * A customer texts STATUS and gets the state of their latest order: in the queue (and where), being
 * sent, sent (and when), or not sent. Also holds what SmsOffers shares: the command check and the
 * capped reply.
 */
public final class SmsStatus {
    /** The command a customer texts; shown with the reply templates. */
    public static final String KEYWORD = "STATUS";
    /** Replies of one kind a day, so a flood of commands cannot use up the SIM's texts. */
    static final int DAILY_CAP = 100;

    private SmsStatus() {}

    public static boolean handle(Context c, String sender, String body) {
        String phone = command(sender, body, KEYWORD);
        if (phone == null) return false;
        DatabaseHelper db = new DatabaseHelper(c);
        String[] order = db.latestOrderFor(phone, 0);
        String text;
        if (order == null) {
            text = "Hi {name}, we have no order from {phone}. Text "
                    + SmsOffers.KEYWORD + " for our offers. {shop}";
        } else {
            switch (order[3]) {
                case "READY_FOR_USSD":
                    text = "Hi {name}, your {offer} for KES {amount} is number "
                            + db.queuePosition(Long.parseLong(order[0])) + " in the queue and goes out soon. {shop}";
                    break;
                case "USSD_RUNNING": case DeliveryCheck.STATUS: case "RELAYED":
                    text = "Hi {name}, your {offer} for KES {amount} is being sent now. {shop}";
                    break;
                case "DELIVERED": case "RELAYED_OK":
                    long done = Long.parseLong(order[5]);
                    text = "Hi {name}, your {offer} for KES {amount} was sent"
                            + (done > 0 ? " on " + DateFormat.format("d MMM 'at' h:mm a", done) : "")
                            + ". {shop}";
                    break;
                case "FAILED":
                    text = "Hi {name}, your {offer} for KES {amount} could not be sent. Please call {care}. {shop}";
                    break;
                case DailyLimit.TOMORROW:
                    text = "Hi {name}, your {offer} for KES {amount} goes out after midnight. {shop}";
                    break;
                default:
                    text = "Hi {name}, we have your KES {amount} and are working on your {offer}. Help: {care}. {shop}";
            }
        }
        String offer = order == null ? "" : CustomerSms.offerLabel(null, order[2]);
        String amount = order == null ? "" : order[1];
        reply(c, phone, "status", CustomerSms.fillOne(c, text, phone, offer, amount));
        return true;
    }

    /** The customer's local number when the body is this command from a customer's number, else null. */
    static String command(String sender, String body, String keyword) {
        // Short commands only, matched whole: a payment or any longer text is never taken.
        if (body == null || !body.trim().replaceAll("[.!?]+$", "").equalsIgnoreCase(keyword)) return null;
        return PerksRules.localPhone(sender);
    }

    /** Replies by SIM, so the customer can text again, while auto replies are on and under the day's cap. */
    static void reply(Context c, String phone, String kind, String text) {
        DatabaseHelper db = new DatabaseHelper(c);
        String asked = phone + " texted " + kind.toUpperCase(Locale.US);
        if (!AppPrefs.autoReplies(c)) {
            db.addLog(asked + ": not answered, auto replies are off");
        } else if (db.smsSentSince(kind, DailyLimitText.dayStart(System.currentTimeMillis())) >= DAILY_CAP) {
            db.addLog(asked + ": not answered, " + DAILY_CAP + " such replies went out today");
        } else {
            CustomerSms.sendReplyable(c, phone, text, kind);
        }
    }
}
