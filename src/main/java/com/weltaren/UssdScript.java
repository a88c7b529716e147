package com.weltaren;

import android.content.Context;

/**
 * Given the saved step and the dialog text, works out what to reply to the USSD menu.
 */
public class UssdScript {

    /**
     * A daily-limit message only counts when the current offer is unknown or a
     * Bingwa offer.
     */
    private static boolean limitApplies(Context context) {
        // An offer code that OfferRules cannot find counts as unknown, so a limit message still
        // stops the run.
        Offer offer = OfferRules.findByCode(WorkerPrefs.smartCode(context));
        return offer == null || DailyLimit.isBingwaOffer(offer);
    }

    /** @return the reply to send, or a control code such as __WAIT__. */
    public static String replyForStep(Context context, String content) {
        return replyForStep(context, content, true);
    }

    /**
     * Same as above; when transientFailureCanRetry is false a failure screen ends
     * the run with __FAIL_RETRY__.
     */
    public static String replyForStep(Context context, String content, boolean transientFailureCanRetry) {
        int step = WorkerPrefs.step(context);
        // Lower-cased with the device locale, unlike the Locale.US calls in UssdRetryManager.
        String text = content == null ? "" : content.toLowerCase();

        // Checked before smart mode, so the daily limit stops both scripted and smart runs.
        if (DailyLimitText.isLimitMessage(text) && limitApplies(context)) {
            return "__LIMIT__";
        }

        if (WorkerPrefs.isSmart(context)) {
            // Smart runs return here, so the airtime, failure and success checks below apply only
            // to scripted runs.
            return SmartUssd.reply(context, text, transientFailureCanRetry);
        }

        if (DeliveryText.isLowAirtime(text)) {
            return "__FAIL_FLOAT__";
        }

        // A failure screen only ends the run when a transient failure may not be retried.
        if (DeliveryText.saysFailed(text) && !transientFailureCanRetry) {
            return "__FAIL_RETRY__";
        }

        // Success wording only counts from step 4, once the confirming reply has been sent.
        if (DeliveryText.saysSuccess(text) && step >= 4) {
            return "__SUCCESS__";
        }

        if (step == 0) {
            return "5";
        }

        if (step == 1) {
            return "1";
        }

        if (step == 2) {
            return WorkerPrefs.receiver(context);
        }

        if (step == 3) {
            return WorkerPrefs.offerOption(context);
        }

        if (step == 4) {
            return "1";
        }

        // Steps past 4 have no scripted reply. The run waits for the next screen or its timeout.
        return "__WAIT__";
    }

}
