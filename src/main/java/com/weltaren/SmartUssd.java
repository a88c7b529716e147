/*
 * Decides, one USSD screen at a time, what to send back while an offer is being bought for a
 * customer: a menu number, the customer's number, or a marker string followed by a reason or a
 * dial code. reply reads the session state kept in WorkerPrefs (stage, learned steps and their
 * index, a navigation counter, and flags for number sent and brand found), updates that state, and
 * returns a single answer for the caller to act on. The stage value drives the flow: 0 before the
 * offer is chosen, 1 once it is chosen, 2 and above after a confirmation or payment press, and 100
 * upward while the offer list is paged with MORE. The offer-finding helpers (nextStep, flexWalk,
 * minsWalk, samePrice) fall back to notFound, which redials on another route when one is left and
 * otherwise returns GUARD_FAIL. stopMismatch and block record a stop before paying, and learn and
 * knownPrice keep per-offer menu facts in a private preferences file.
 */
package com.weltaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

/**
 * Offer Guard: walks Safaricom's USSD menus to the bought offer, checks the
 * offer on screen before paying and learns the option it was found at.
 */
public final class SmartUssd {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SmartUssd() { }

    /**
     * Reply markers: any result of reply that is not a plain option or phone number starts with
     * one of these, and the caller reads what follows the marker; __WAIT__, __FAIL_FLOAT__ and
     * __FAIL_RETRY__ are returned as string literals rather than through constants.
     */
    public static final String SUCCESS = "__SUCCESS__";
    public static final String ABANDON = "__ABANDON__";
    /**
     * Followed by the root code to dial, for example REDIAL + OfferMatcher.root(restartCode), so
     * the session starts again from the top menu.
     */
    public static final String REDIAL = "__REDIAL__";
    /**
     * Returned in verify mode when a payment or confirmation screen is reached, in place of
     * pressing anything on that screen.
     */
    public static final String MAPPED = "__MAPPED__";
    public static final String CHECK = "__CHECK__";
    /**
     * Followed by the judged reason when the text after payment says a different bundle was
     * delivered.
     */
    public static final String CHECK_WRONG = "__CHECKWRONG__";
    /** Wrong offer on screen: block before payment. */
    public static final String MISMATCH = "__MISMATCH__";
    /**
     * notFound returns a string with this prefix when no other route is left, and reply checks for
     * the prefix to tell a real reroute from a block.
     */
    public static final String GUARD_FAIL = "__FAIL_GUARD__";
    /** An echo that is not the code that was just sent. */
    public static final String STRAY = "__STRAY__";
    /**
     * Name of the private preferences file that holds the line_, seen_ and price_ keys for each
     * offer and the alert* keys of the last stop.
     */
    private static final String PREFS = "offer_guard";

    /**
     * Because walking and settled both require stage < PAGE, a session that is paging the list
     * never counts as having chosen or paid.
     */
    private static final int PAGE = 100;      // stage>=100: the MORE walk on the offer list

    /**
     * Stage goes 0 → 100 → 101 → 102 → 103 as MORE is pressed, and paging stops when stage reaches
     * 103, so the list walk presses MORE at most four times.
     */
    private static final int MAX_PAGE = 103;

    /**
     * Reads Safaricom's reply while the offer code is driving the menu:
     *  - __SUCCESS__&lt;text&gt;   the purchase went through
     *  - __REDIAL__&lt;code&gt;    dial again with the given code
     *  - numeric               the option to send now
     *  - __WAIT__               press nothing and wait for the next screen
     *  - __MISMATCH__&lt;reason&gt;   wrong offer on sale: block before paying
     *  - __FAIL_GUARD__&lt;reason&gt; no safe path: block before paying
     */
    public static String reply(Context context, String text, boolean promptFresh) {
        // The stage is read once here; later setSmartStage calls in this method do not change this
        // local copy, so every check below sees the stage the screen arrived in.
        int stage = WorkerPrefs.smartStage(context);
        // If the stored offer code no longer matches any offer, the session is blocked before
        // anything else is read.
        Offer offer = OfferRules.findByCode(WorkerPrefs.smartCode(context));
        if (offer == null) {
            return GUARD_FAIL + "The offer was deleted";
        }
        // tail[1], when present and not empty, is the fallback option for the airtime line on a
        // payment screen where airtimeOption finds none.
        String[] tail = WorkerPrefs.smartTail(context).split(",");
        // Stays empty unless the navigation branch near the end reads a hint for the current nav
        // step.
        String hint = "";
        // Lower-casing with Locale.US keeps the keyword checks from depending on the device
        // locale; a null text becomes an empty string, so none of the checks below sees null.
        String lower = text == null ? "" : text.toLowerCase(Locale.US);
        // walking covers stages 1–99 (offer chosen) and settled covers stages 2–99 (confirmed or
        // paid); for example stage 1 is walking but not settled, and stage 100 is neither.
        boolean walking = stage >= 1 && stage < PAGE;
        boolean settled = stage >= 2 && stage < PAGE;

        // A temporary "USSD code running / please wait" screen: wait for the next one.
        if (lower.contains("ussd code running")
                || lower.contains("running ussd")
                || lower.contains("please wait")) {
            // Returned before any other check, so a passing "please wait" screen can never be read
            // as a failure or as a menu.
            return "__WAIT__";
        }
        // Verify mode only maps the path: as soon as a payment screen shows, the walk ends here
        // with MAPPED and nothing is pressed.
        if (WorkerPrefs.isVerify(context) && OfferMatcher.isPaymentMode(lower)) {
            return MAPPED;
        }

        // Only checked before the payment is settled; after that, the screen is read as the final
        // result below.
        if (!settled && OfferMatcher.isInvalidChoice(lower)) {
            // The learned path no longer fits the menu: forget it and relearn once.
            DatabaseHelper invalidDb = new DatabaseHelper(context);
            // The learned route is dropped, and for a template start code the shortcut is refused
            // too, so the restart walks the menu by content.
            OfferRoutes.forget(context, offer.code);
            if (OfferMatcher.isTemplate(offer.ussdStart)) {
                OfferRoutes.refuseShortcut(context, offer.code);
            }
            // Only the learned line and its time are removed here; the price_ entry stays, unlike
            // forgetPrice, which removes all three.
            prefs(context).edit().remove("line_" + offer.code).remove("seen_" + offer.code).apply();
            try {
                // clearOfferMapping is wrapped so that a storage error does not stop the session
                // from restarting.
                invalidDb.clearOfferMapping(offer.code);
            } catch (Exception ignored) {
                // A storage failure must not stop the relearn.
            }
            // When smartFallback is already set, the session abandons instead of restarting again.
            if (!WorkerPrefs.smartFallback(context)) {
                String restartCode = offer.ussdStart == null ? "" : offer.ussdStart;
                boolean templateRestart = OfferMatcher.isTemplate(restartCode);
                WorkerPrefs.clearShortcut(context);
                // The restart keeps the tail only for a template start code, reloads the nav hints
                // from that code, and clears the learned steps, so nextStep has nothing to follow
                // and the new walk goes by screen content.
                WorkerPrefs.restartSmart(context, templateRestart ? OfferMatcher.tail(restartCode) : "",
                        OfferMatcher.navHints(restartCode));
                WorkerPrefs.setSteps(context, "");
                WorkerPrefs.addTrace(context, "Safaricom said invalid choice - relearning the menu");
                invalidDb.addUssdStep(WorkerPrefs.txId(context), "info",
                        "Safaricom changed its menu (invalid choice) - relearning the path now");
                invalidDb.addLog(offer.name + ": Safaricom said invalid choice - learned path cleared, relearning the menu");
                // The restart dials the root of the offer's own start code, not the route that
                // failed.
                return REDIAL + OfferMatcher.root(restartCode);
            }
            return ABANDON + "Safaricom said invalid choice twice while relearning the menu: "
                    + DeliveryText.clip(text);
        }

        // An echo is only judged before payment and on a screen that is not a fresh prompt;
        // afterwards the reply is treated as the final result.
        if (!promptFresh && !settled && DeliveryText.isEchoOnly(lower)) {
            String echoed = DeliveryText.echoValue(lower);
            // Non-digits are stripped from the last sent string before comparing; for example
            // "*180*5#" becomes "1805", and an echo of "1805" means the session dropped.
            String sentDigits = UssdAutomationService.lastSent().replaceAll("\\D", "");
            if (!sentDigits.isEmpty() && !echoed.isEmpty() && echoed.equals(sentDigits)) {
                // The session echoes the code that was just sent back.
                return ABANDON + "Safaricom dropped the session (the phone showed \""
                    + DeliveryText.clip(text).trim() + "\")";
            }
            // Any other echo is reported as STRAY rather than as a result.
            return STRAY;
        }

        // The Buy Once choice is made on any fresh screen after the offer was chosen, even if it
        // is not in the learned steps.
        if (walking && promptFresh) {
            String buyOnce = buyOnceOption(lower);
            if (buyOnce != null) {
                String[] steps = WorkerPrefs.steps(context);
                int index = WorkerPrefs.stepIndex(context);
                // The step index only moves on when the learned step is that same option, so a
                // learned list that skipped this screen stays aligned with the screens that
                // follow.
                if (index < steps.length && steps[index].trim().equals(buyOnce)) {
                    WorkerPrefs.setStepIndex(context, index + 1);
                }
                WorkerPrefs.addTrace(context, "chose Buy Once (option " + buyOnce + "), not Auto Renew");
                return buyOnce;
            }
        }

        // From here on the payment was pressed. The checks run in a fixed order: low airtime
        // without success words, then an explicit acceptance, then network errors, then the judged
        // verdict. Any verdict other than OK, FAILED or WRONG falls through to the menu handling
        // below.
        if (settled) {
            // Past the payment press: read the final screen.
            if (WorkerPrefs.isVerify(context)) {
                return MAPPED;
            }
            // Low-airtime words count as a failure only when no success words appear, so a success
            // reply that mentions the balance still passes.
            if (DeliveryText.isLowAirtime(lower) && !DeliveryText.saysSuccess(lower)) {
                return "__FAIL_FLOAT__";
            }
            // An explicit acceptance is checked before network errors, so an accepted text that
            // also contains error words still counts as paid.
            if (DeliveryText.saysAccepted(lower)) {
                return SUCCESS + "Safaricom accepted the purchase: "
                        + DeliveryText.clip(text);
            }
            if (OfferMatcher.isNetworkError(lower)) {
                // After payment, "connection problem" and "invalid MMI" count as paid without
                // judging the text. Other network errors are judged, and only a FAILED verdict
                // becomes a retry.
                if (!lower.contains("connection problem")
                        && !lower.contains("invalid mmi")) {
                    // Network errors other than the two phrases are judged against the offer and
                    // the receiver; only a FAILED verdict becomes a retry, and any other verdict
                    // counts as paid.
                    DeliveryText.Result busy = DeliveryText.judge(
                        text, offer.name, offer.validity, WorkerPrefs.receiver(context));
                    if (busy.verdict == DeliveryText.FAILED) {
                        return "__FAIL_RETRY__" + busy.reason;
                    }
                    return SUCCESS + "Paid with airtime, Safaricom closed the session without an error: "
                            + DeliveryText.clip(text);
                }
                return SUCCESS + "Paid with airtime, no error from Safaricom";
            }
            // Verdicts: OK = delivered, FAILED = failed, WRONG = wrong bundle delivered.
            DeliveryText.Result verdict = DeliveryText.judge(
                text, offer.name, offer.validity, WorkerPrefs.receiver(context));
            // judge compares the text with the offer name, validity and receiver; an OK verdict is
            // reported with the reason it gives.
            if (verdict.verdict == DeliveryText.OK) {
                return SUCCESS + verdict.reason;
            }
            if (verdict.verdict == DeliveryText.WRONG) {
                return CHECK_WRONG + verdict.reason;
            }
            if (verdict.verdict == DeliveryText.FAILED) {
                // A FAILED verdict with low-airtime words is reported as __FAIL_FLOAT__ (no reason
                // attached); any other FAILED verdict is retried with its reason.
                return !DeliveryText.isLowAirtime(lower) ? "__FAIL_RETRY__" + verdict.reason : "__FAIL_FLOAT__";
            }
            // No verdict, on a screen that is not a fresh prompt and shows fewer than two options,
            // counts as paid; a fresh prompt or a real menu falls through to the menu handling.
            if (!promptFresh && OfferMatcher.options(lower).size() < 2) {
                return SUCCESS + "Paid with airtime, no error from Safaricom: "
                        + DeliveryText.clip(text);
            }
        } else if (!promptFresh && OfferMatcher.options(lower).size() < 2 && !OfferMatcher.isNetworkError(lower)) {
            // Before payment, a plain reply screen that is not a menu or a network error is
            // checked for low airtime and then for failure words; any other text falls through.
            if (DeliveryText.isLowAirtime(lower)) {
                return "__FAIL_FLOAT__";
            }
            if (DeliveryText.saysFailed(lower)) {
                return ABANDON + "Safaricom said: " + DeliveryText.clip(text);
            }
        }

        // FLEX offers move between options, so the FLEX list is walked by content.
        if (stage == 0 && promptFresh && OfferMatcher.flexUnits(offer.name) > 0
                && WorkerPrefs.steps(context).length == 0 && !OfferMatcher.isNetworkError(lower)) {
            // flexWalk runs only at stage 0 on a fresh prompt with no learned steps and an offer
            // name that carries FLEX units; a null result means flexWalk had nothing to say and
            // handling goes on.
            String flex = flexWalk(context, offer, text, lower);
            if (flex != null) return flex;
        }

        if (stage == 0 && promptFresh && WorkerPrefs.steps(context).length == 0
                && !OfferMatcher.isNetworkError(lower)) {
            // The current route's code takes priority; the offer's own start code, with null read
            // as "", is used only when no route is current.
            String startCode = OfferRoutes.current(context);
            if (startCode.isEmpty()) {
                startCode = offer.ussdStart == null ? "" : offer.ussdStart;
            }
            // minsWalkOffer decides from the start code, name and type whether this offer is
            // bought through the Mins walk, which returns null on a screen with fewer than two
            // options.
            if (OfferMatcher.minsWalkOffer(startCode, offer.name, offer.type)) {
                String mins = minsWalk(context, offer, text, lower);
                if (mins != null) return mins;
            }
        }

        // nextStep returns null when it has no learned step to apply, so the checks below only run
        // when the learned path is used up, paging, or not fresh.
        String learnedStep = nextStep(context, offer, text, lower, promptFresh, stage);
        if (learnedStep != null) {
            return learnedStep;
        }

        // The learned steps are used up: continue the Mins walk with the number already sent.
        if (stage == 0 && promptFresh && !OfferMatcher.isNetworkError(lower)
                && WorkerPrefs.steps(context).length > 0
                && WorkerPrefs.stepIndex(context) >= WorkerPrefs.steps(context).length) {
            String startCode = OfferRoutes.current(context);
            if (startCode.isEmpty()) {
                startCode = offer.ussdStart == null ? "" : offer.ussdStart;
            }
            if (OfferMatcher.minsWalkOffer(startCode, offer.name, offer.type)) {
                // The number is marked as sent before minsWalk so that it takes its phoneSent
                // branch and first looks for the offer itself on this screen.
                WorkerPrefs.setSmartPhoneSent(context);
                String mins = minsWalk(context, offer, text, lower);
                if (mins != null) return mins;
            }
        }

        // A network error at this point is never after payment, since settled errors returned
        // earlier; at stage 0 or while paging another route is tried first.
        if (OfferMatcher.isNetworkError(lower)) {
            if (stage == 0 || stage >= PAGE) {
                String other = notFound(context, offer, "Safaricom did not accept the code", false);
                // If notFound would only block, the session is abandoned with the network text
                // instead of being blocked.
                if (!other.startsWith(GUARD_FAIL)) {
                    return other;
                }
            }
            return ABANDON + "Safaricom did not accept the code (" + DeliveryText.clip(text).trim() + ")";
        }

        String startCode = OfferRoutes.current(context);
        if (startCode.isEmpty()) {
            startCode = offer.ussdStart == null ? "" : offer.ussdStart;
        }
        // On a start code that begins with *180, the brand, Buy for Other and number-first checks
        // below are skipped, and for a non-callback type navPick picks the route instead of
        // navPickCallback.
        boolean bingwaRoot = startCode.startsWith("*180");

        // Safaricom waits for the customer's number.
        if (OfferMatcher.asksForNumber(lower)) {
            // On such a root, or once the number was sent, a second number request after the offer
            // was chosen blocks the sale rather than sending the number again.
            if (walking && (bingwaRoot || WorkerPrefs.smartPhoneSent(context))) {
                return GUARD_FAIL + "Safaricom asked for the number again after the offer was chosen";
            }
            // The local form of the receiver must be exactly ten characters; any other length
            // blocks before anything is sent.
            String local = OfferMatcher.toLocal(WorkerPrefs.receiver(context));
            if (local.length() != 10) {
                return GUARD_FAIL + "Customer number is not valid";
            }
            WorkerPrefs.setSmartPhoneSent(context);
            return local;
        }

        // Here the offer is chosen (stages 1–99) and the screen was not settled as a result above,
        // so only payment and confirmation screens are answered.
        if (stage != 0 && stage < PAGE) {
            // The offer was chosen: answer the payment and confirmation screens.
            if (stage == 1 && !bingwaRoot && !WorkerPrefs.smartPhoneSent(context)) {
                // At stage 1, before the number was sent on a non-*180 root, a Buy for Other line
                // is pressed first; the true argument is passed through to otherNumberOption.
                int otherNumber = OfferMatcher.otherNumberOption(lower, true);
                if (otherNumber > 0) {
                    return String.valueOf(otherNumber);
                }
            }
            // Until the payment is pressed (stages 1–2), a fresh screen that is not an offer list
            // is checked against the offer and receiver, and a mismatch blocks before paying.
            if (stage <= 2 && promptFresh && !OfferMatcher.isOfferList(lower)) {
                String shape = DeliveryText.mismatch(
                    text, offer.name, offer.validity, WorkerPrefs.receiver(context));
                if (shape != null) {
                    return GUARD_FAIL + shape;
                }
            }
            // Reaching payment or confirmation without ever sending the number on a non-template,
            // non-*180 path would buy for the phone's own line; depthIsOpen true lets notFound try
            // another route even while walking.
            if (!bingwaRoot && !OfferMatcher.isTemplate(offer.ussdStart) && !WorkerPrefs.smartPhoneSent(context)
                    && (OfferMatcher.isPaymentMode(lower) || confirmOption(lower) != null)) {
                return notFound(context, offer,
                    "This menu never asked for the customer's number, so the bundle would go to your own line",
                    true);
            }
            // Payment screen: the airtime option is pressed when found, else tail[1] when set,
            // else "1"; the stage moves to 3.
            if (OfferMatcher.isPaymentMode(lower)) {
                int airtime = OfferMatcher.airtimeOption(lower);
                WorkerPrefs.setSmartStage(context, 3);
                return airtime > 0 ? String.valueOf(airtime)
                    : (tail.length > 1 && !tail[1].isEmpty() ? tail[1] : "1");
            }
            // A confirm press moves the stage up by one, so 1 becomes 2 (settled) and 3 becomes 4;
            // in verify mode the walk stops with MAPPED instead.
            if (stage <= 3) {
                String confirm = confirmOption(lower);
                if (confirm != null) {
                    if (WorkerPrefs.isVerify(context)) {
                        return MAPPED;
                    }
                    WorkerPrefs.setSmartStage(context, stage + 1);
                    return confirm;
                }
            }
            // Any other screen after the offer was chosen is answered by waiting.
            return "__WAIT__";
        }

        // At stage 0 or while paging, a payment screen means the list was skipped, so the offer
        // could not be checked and another route or a block follows.
        if (OfferMatcher.isPaymentMode(lower)) {
            return notFound(context, offer,
                "Safaricom skipped the offer list, so the app could not check the offer", false);
        }
        // A number prompt on a fresh screen before the list is answered directly with the
        // customer's number, but only once and only off the *180 root.
        if (!bingwaRoot && !WorkerPrefs.smartPhoneSent(context) && promptFresh && OfferMatcher.numberPrompt(lower)) {
            String local = OfferMatcher.toLocal(WorkerPrefs.receiver(context));
            if (local.length() == 10) {
                WorkerPrefs.setSmartPhoneSent(context);
                WorkerPrefs.addTrace(context, "entered the customer number (no MORE needed)");
                return local;
            }
        }
        // A screen with fewer than two options is not a menu yet, so nothing is pressed.
        if (OfferMatcher.options(lower).size() < 2) {
            return "__WAIT__";
        }

        // Brand handling runs only at stage 0, off the *180 root, and until smartBrand is set, so
        // the brand line is pressed at most once per session.
        String[] brand = OfferMatcher.brandWords(offer.name);
        if (brand.length > 0 && !bingwaRoot && !WorkerPrefs.smartBrand(context) && stage == 0) {
            // Order on this menu: the brand line, then Buy for Other while the number is unsent,
            // then a screen that already names the brand, then an offer list that holds the offer
            // itself.
            int brandAt = OfferMatcher.brandOption(lower, brand);
            if (brandAt > 0) {
                WorkerPrefs.setSmartBrand(context);
                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                WorkerPrefs.addTrace(context,
                    "found " + brand[0].toUpperCase(Locale.US) + " at option " + brandAt);
                return String.valueOf(brandAt);
            }
            int otherNumber = WorkerPrefs.smartPhoneSent(context) ? -1 : OfferMatcher.otherNumberOption(lower, false);
            if (otherNumber > 0) {
                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                return String.valueOf(otherNumber);
            }
            if (OfferMatcher.screenNamesBrand(lower, brand)) {
                WorkerPrefs.setSmartBrand(context);
            } else {
                OfferMatcher.Match listed = OfferMatcher.isOfferList(lower)
                    ? OfferMatcher.find(lower, offer.name, offer.validity, offer.amount,
                        knownPrice(context, offer.code))
                    : null;
                if (listed == null || !listed.ok) {
                    String more = OfferMatcher.moreOption(lower);
                    // MORE is pressed while the shared nav counter is below 8, so this and the
                    // navigation below together allow at most eight presses.
                    if (more != null && WorkerPrefs.smartNav(context) < 8) {
                        WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                        return more;
                    }
                    return notFound(context, offer,
                        brand[0].toUpperCase(Locale.US) + " is not on this menu: " + DeliveryText.clip(text),
                        false);
                }
                WorkerPrefs.setSmartBrand(context);
                WorkerPrefs.addTrace(context,
                    brand[0].toUpperCase(Locale.US) + " list opened without its name - " + listed.line
                        + " is at option " + listed.option);
            }
        }
        // After the brand is known, the offer may already be on a screen that isOfferList does not
        // detect, so it is looked for by content.
        if (brand.length > 0 && !bingwaRoot && stage == 0 && !OfferMatcher.isOfferList(lower)) {
            OfferMatcher.Match match = OfferMatcher.find(lower, offer.name, offer.validity, offer.amount,
                knownPrice(context, offer.code));
            if (match.ok) {
                WorkerPrefs.setSmartStage(context, 1);
                learn(context, offer.code, match.option, match.line, match.menuPrice);
                OfferRoutes.learn(context, offer.code);
                return String.valueOf(match.option);
            }
        }
        // Once inside the brand and before the number is sent, a period line matching the offer's
        // hours is pressed when present.
        if (brand.length > 0 && !bingwaRoot && stage == 0 && WorkerPrefs.smartBrand(context)
                && !WorkerPrefs.smartPhoneSent(context) && !OfferMatcher.isOfferList(lower)) {
            int period = OfferMatcher.periodOption(lower,
                OfferMatcher.offerHours(offer.name, offer.validity));
            if (period > 0) {
                WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                return String.valueOf(period);
            }
        }
        // Without brand words, the offer may already be on the first menu; a match here is chosen
        // and learned just like a list match.
        if (brand.length == 0 && !bingwaRoot && stage == 0 && !OfferMatcher.isOfferList(lower)) {
            OfferMatcher.Match match = OfferMatcher.find(lower, offer.name, offer.validity, offer.amount,
                knownPrice(context, offer.code));
            if (match.ok) {
                WorkerPrefs.setSmartStage(context, 1);
                WorkerPrefs.addTrace(context, "found the bundle on the first menu at option " + match.option);
                learn(context, offer.code, match.option, match.line, match.menuPrice);
                OfferRoutes.learn(context, offer.code);
                return String.valueOf(match.option);
            }
        }

        // Not yet on the offer list: navigate towards it.
        if (!OfferMatcher.isOfferList(lower) && stage == 0) {
            // The nav counter caps the walk at eight presses; hints are indexed by nav, so with
            // hints "2,1" the first press uses hint "2", the second "1", and later presses use
            // none.
            int nav = WorkerPrefs.smartNav(context);
            if (nav >= 8) {
                return notFound(context, offer, "Could not reach the offer menu", false);
            }
            String[] hints = WorkerPrefs.smartHints(context).split(",");
            if (nav < hints.length) {
                hint = hints[nav];
            }
            int pick;
            // A non-callback offer on the *180 root uses navPick; every other case uses
            // navPickCallback, which also sees the callback kind, the offer hours, whether the
            // number was sent and the nav count.
            if (!OfferMatcher.isCallback(offer.type) && bingwaRoot) {
                pick = OfferMatcher.navPick(lower, offer.type, hint);
            } else {
                pick = OfferMatcher.navPickCallback(lower, OfferMatcher.callbackKind(offer.name),
                    OfferMatcher.offerHours(offer.name, offer.validity),
                    WorkerPrefs.smartPhoneSent(context), nav, hint);
            }
            // A negative pick means no way to the list was found on this screen.
            if (pick < 0) {
                return notFound(context, offer,
                    "Could not find the way to the offer menu. Safaricom showed: " + DeliveryText.clip(text),
                    false);
            }
            WorkerPrefs.setSmartNav(context, nav + 1);
            return String.valueOf(pick);
        }

        // On the list, before the number is sent off the *180 root, a Buy for Other line takes
        // priority over the offer itself.
        if (!bingwaRoot && !WorkerPrefs.smartPhoneSent(context)) {
            int otherNumber = OfferMatcher.otherNumberOption(lower, false);
            if (otherNumber > 0) {
                WorkerPrefs.addTrace(context, "chose Buy for Other (option " + otherNumber + ")");
                return String.valueOf(otherNumber);
            }
        }

        // Finding the offer on the list moves the stage to 1 and records both the option line and
        // the route for later sessions.
        OfferMatcher.Match match = OfferMatcher.find(lower, offer.name, offer.validity, offer.amount,
            knownPrice(context, offer.code));
        if (match.ok) {
            WorkerPrefs.setSmartStage(context, 1);
            learn(context, offer.code, match.option, match.line, match.menuPrice);
            OfferRoutes.learn(context, offer.code);
            return String.valueOf(match.option);
        }
        // notHere means the offer is not on this page, so paging goes on while stage is below
        // MAX_PAGE; from stage 0 the first MORE or Monthly press sets stage to PAGE, and each
        // later MORE adds one.
        if (match.notHere && stage < MAX_PAGE) {
            String monthly = OfferMatcher.monthlyOption(lower);
            // Monthly is opened only from stage 0 and only for offers that wantsMonthly accepts.
            if (stage == 0 && monthly != null && OfferMatcher.wantsMonthly(offer.name, offer.validity)) {
                WorkerPrefs.setSmartStage(context, PAGE);
                return monthly;
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null) {
                WorkerPrefs.setSmartStage(context, stage == 0 ? PAGE : stage + 1);
                return more;
            }
        }
        // Last resort on a list: another offer at the same price on the same root may be sold in
        // place of this one.
        if (OfferMatcher.isOfferList(lower)) {
            String dupStep = samePrice(context, offer, text, lower, 0);
            if (dupStep != null) {
                return dupStep;
            }
        }
        // The reason from find is passed on, so the block message says why the offer was not
        // accepted.
        return notFound(context, offer, match.reason, false);
    }

    /**
     * Another offer at the same price on the same USSD root, found on this
     * offer list. The order is switched to it and its option is returned, or
     * null when there is none.
     */
    private static String samePrice(Context context, Offer offer, String text, String lower, int currentOption) {
        // Never switches offers in verify or dry mode, or on a screen that is not an offer list.
        if (offer == null || WorkerPrefs.isVerify(context) || WorkerPrefs.isDry(context)
                || !OfferMatcher.isOfferList(lower)) {
            return null;
        }
        // Roots are compared with null start codes read as "", so an offer without a start code
        // only pairs with candidates that also have none.
        String offerRoot = OfferMatcher.root(offer.ussdStart == null ? "" : offer.ussdStart);
        // The first candidate found on this screen is used, in the order candidatesAtAmount
        // returns them; candidates with a null code, the same code, a different callback kind or a
        // different root are skipped.
        for (Offer candidate : OfferRules.candidatesAtAmount(offer.amount)) {
            if (candidate == null || candidate.code == null
                    || candidate.code.equals(offer.code)
                    || OfferMatcher.isCallback(candidate.type) != OfferMatcher.isCallback(offer.type)
                    // A different USSD root is a different offer list.
                    || !offerRoot.equals(OfferMatcher.root(
                    candidate.ussdStart == null ? "" : candidate.ussdStart)))
                continue;

            int candidatePrice = 0;
            String candidateLine;
            int candidateOption;
            // When the learned option's line passes checkLine for the candidate, that option is
            // used; its text and price come from the matching screen option, and stay "" and 0 if
            // no option carries that number.
            if (currentOption > 0 && OfferMatcher.checkLine(text, currentOption,
                    candidate.name, candidate.validity, candidate.amount,
                    knownPrice(context, candidate.code)) == null) {
                // The learned option shows this candidate.
                candidateLine = "";
                for (OfferMatcher.Option o : OfferMatcher.options(lower)) {
                    if (o.number == currentOption) {
                        candidateLine = o.text;
                        candidatePrice = OfferMatcher.priceOf(o.text);
                    }
                }
                candidateOption = currentOption;
            } else {
                OfferMatcher.Match match = OfferMatcher.find(lower, candidate.name,
                    candidate.validity, candidate.amount, knownPrice(context, candidate.code));
                if (match.ok) {
                    candidateOption = match.option;
                    candidateLine = match.line;
                    candidatePrice = match.menuPrice;
                } else {
                    candidateOption = -1;
                    candidateLine = "";
                }
            }
            // A candidate that is not on this screen is skipped and the next one is tried.
            if (candidateOption <= 0) continue;

            long txId = WorkerPrefs.txId(context);
            // The session code is switched to the candidate, so every later screen is judged
            // against the candidate and not the original offer.
            WorkerPrefs.setSmartCode(context, candidate.code, candidate.name);
            WorkerPrefs.setSmartStage(context, 1);
            // The learned line and price are stored under the candidate's code, not the original
            // offer's.
            learn(context, candidate.code, candidateOption, candidateLine, candidatePrice);
            OfferRoutes.learn(context, candidate.code);

            DatabaseHelper db = new DatabaseHelper(context);
            // The order now carries the offer that is actually sent.
            db.setOrderOffer(txId, candidate);
            String lineText = "Safaricom sells " + candidate.name + " at this price right now, not "
                + offer.name + " - sent " + candidate.name
                + " (same price, option " + candidateOption + ")";
            WorkerPrefs.addTrace(context, lineText);
            db.addUssdStep(txId, "info", lineText);
            db.addLog("Order " + txId + ": " + lineText);
            // The candidate's option is sent; the stage was already set to 1 above, so later
            // screens follow the chosen-offer branch.
            return String.valueOf(candidateOption);
        }
        return null;
    }

    /**
     * The offer could not be reached on this path: retry without the shortcut
     * or on the next known route, else block before paying.
     */
    private static String notFound(Context context, Offer offer, String reason, boolean depthIsOpen) {
        // The stage is read again here because callers may have changed it in the same call.
        int stage = WorkerPrefs.smartStage(context);
        boolean walking = stage >= 1 && stage < PAGE;
        boolean settled = stage >= 2 && stage < PAGE;

        // If a shortcut was used and nothing is paid yet, it is refused for this offer and the
        // full steps are loaded, so the redial walks the menu; with an empty script the offer's
        // own start code is redialled.
        if (!settled && WorkerPrefs.shortcutUsed(context)) {
            String script = OfferRoutes.current(context);
            OfferRoutes.refuseShortcut(context, offer.code);
            WorkerPrefs.clearShortcut(context);
            WorkerPrefs.restartSmart(context,
                OfferMatcher.isTemplate(script) ? OfferMatcher.tail(script) : "",
                OfferMatcher.navHints(script));
            WorkerPrefs.setSteps(context, WorkerPrefs.shortcutFull(context));
            WorkerPrefs.addTrace(context,
                "shortcut did not work (" + reason + ") - walking the menu");
            return REDIAL + OfferMatcher.root(
                script.isEmpty() ? offer.ussdStart : script);
        }

        // Other known routes are tried only when nothing is chosen (stage 0 or paging) or when the
        // caller passes depthIsOpen; after payment this method never reroutes.
        if (!settled && (!walking || depthIsOpen)) {
            String drivePath = OfferRoutes.next(context, offer);
            if (drivePath != null) {
                WorkerPrefs.restartSmart(context,
                    OfferMatcher.isTemplate(drivePath) ? OfferMatcher.tail(drivePath) : "",
                    OfferMatcher.navHints(drivePath));
                // The steps from the new route replace the current ones, so nextStep follows them
                // from the first screen after the redial.
                WorkerPrefs.setSteps(context, OfferMatcher.steps(drivePath));
                return REDIAL + OfferMatcher.root(drivePath);
            }
        }

        // With no route left, the reason is returned with the text of the routes already tried
        // appended.
        return GUARD_FAIL + reason
            + OfferRoutes.triedText(context);
    }

    /** Follows the learned steps, checking each one against the screen. */
    private static String nextStep(Context context, Offer offer, String text, String lower,
                                   boolean promptFresh, int stage) {
        // While the page walk runs, learned steps are ignored and reply pages by content.
        if (stage >= PAGE) {
            return null;
        }
        String[] steps = WorkerPrefs.steps(context);
        int index = WorkerPrefs.stepIndex(context);
        // A learned step is used only on a fresh prompt with a step left and no network error.
        if (promptFresh && index < steps.length && !OfferMatcher.isNetworkError(lower)) {
            String step = steps[index].trim();
            // A step of "Pn" or "{PHONE}" marks the screen where the customer's number is to be
            // entered.
            boolean learnedPhone = "Pn".equals(step) || "{PHONE}".equals(step);
            List<OfferMatcher.Option> stepOptions = OfferMatcher.options(lower);
            // A number request counts as the customer-number prompt only when the screen has fewer
            // than two numbered options.
            boolean customerNumberPrompt =
                OfferMatcher.asksForNumber(lower)
                    && stepOptions.size() < 2;
            // A one-go dial that was expected to open the payment screen straight after choosing
            // clears its flag and reroutes, with depthIsOpen true so a walk can follow.
            if (WorkerPrefs.oneShot(context) && stage == 1
                    && !OfferMatcher.isPaymentMode(lower)) {
                WorkerPrefs.setOneShot(context, false);
                WorkerPrefs.addTrace(context,
                    "one-go Bingwa dial did not open the payment screen - walking the menu");
                return notFound(context, offer,
                    "The one-go Bingwa dial did not open the payment screen: "
                        + DeliveryText.clip(text), true);
            }

            // A second number request after the number was sent, on a step that is not the phone
            // step, blocks the sale.
            if (customerNumberPrompt && !learnedPhone && WorkerPrefs.smartPhoneSent(context)) {
                return GUARD_FAIL + "Safaricom asked for the customer's number twice";
            }

            // A customer-number prompt is one with no numbered options.
            if (!learnedPhone && (!customerNumberPrompt || WorkerPrefs.smartPhoneSent(context))) {
                // On the offer list at stage 0 a learned one- or two-digit step is checked with
                // checkLine; null means the option shows this offer, anything else is the mismatch
                // reason.
                if (OfferMatcher.isOfferList(lower) && stage == 0) {
                    if (step.matches("\\d{1,2}")) {
                        String mismatch = OfferMatcher.checkLine(
                            text, Integer.parseInt(step), offer.name, offer.validity,
                            offer.amount, knownPrice(context, offer.code));
                        if (mismatch != null) {
                            // The learned option shows another offer: look for this one on the screen.
                            OfferMatcher.Match moved = OfferMatcher.find(
                                lower, offer.name, offer.validity, offer.amount,
                                knownPrice(context, offer.code));
                            // The offer was found at a new option on this same page, which becomes
                            // the learned option and route, and the step index moves past the list
                            // step.
                            if (moved.ok) {
                                WorkerPrefs.addTrace(context,
                                    "Safaricom moved this offer from option "
                                        + step + " to option " + moved.option);
                                new DatabaseHelper(context).addLog(offer.name + ": Safaricom moved it from option "
                                    + step + " to " + moved.option + " - the app found it and sent the right bundle");
                                WorkerPrefs.setSmartStage(context, 1);
                                learn(context, offer.code, moved.option, moved.line, moved.menuPrice);
                                OfferRoutes.learn(context, offer.code);
                                WorkerPrefs.setStepIndex(context, index + 1);
                                return String.valueOf(moved.option);
                            }
                            // Not on this page: press MORE and continue in the page walk.
                            if (moved.notHere) {
                                String more = OfferMatcher.moreOption(lower);
                                if (more != null) {
                                    WorkerPrefs.addTrace(context,
                                        "option " + step + " is another bundle"
                                            + " - looking on the next page");
                                    WorkerPrefs.setSmartStage(context, PAGE);
                                    WorkerPrefs.setStepIndex(context, index + 1);
                                    return more;
                                }
                            }
                            // The learned option is passed so samePrice can first check whether
                            // that option now shows another same-price offer.
                            String dupStep = samePrice(context, offer, text, lower, Integer.parseInt(step));
                            if (dupStep != null) {
                                WorkerPrefs.setStepIndex(context, index + 1);
                                return dupStep;
                            }
                            // When find gave a reason for a near match it is appended; otherwise
                            // the message says the offer is nowhere on the list.
                            return MISMATCH + mismatch
                                + (!moved.notHere && !moved.reason.isEmpty()
                                    ? ". " + moved.reason
                                    : ". The offer is not anywhere on Safaricom's list");
                        }
                        // The learned option's text and price are stored so later checks can
                        // compare against the line seen today.
                        for (OfferMatcher.Option adoptedOptionLine : stepOptions) {
                            if (String.valueOf(adoptedOptionLine.number).equals(step)) {
                                learn(context, offer.code, adoptedOptionLine.number,
                                    adoptedOptionLine.text, OfferMatcher.priceOf(adoptedOptionLine.text));
                                break;
                            }
                        }
                        WorkerPrefs.setSmartStage(context, 1);
                        OfferRoutes.learn(context, offer.code);
                        WorkerPrefs.setStepIndex(context, index + 1);
                        return step;
                    }
                    // A non-numeric step on the list is matched by content instead; failing that,
                    // a same-price offer is tried before rerouting.
                    OfferMatcher.Match inlineMatch = OfferMatcher.find(lower,
                        offer.name, offer.validity, offer.amount,
                        knownPrice(context, offer.code));
                    if (!inlineMatch.ok) {
                        String dupStep = samePrice(context, offer, text, lower, 0);
                        if (dupStep != null) {
                            WorkerPrefs.setStepIndex(context, index + 1);
                            return dupStep;
                        }
                        return notFound(context, offer, inlineMatch.reason, false);
                    }
                    WorkerPrefs.setSmartStage(context, 1);
                    learn(context, offer.code, inlineMatch.option, inlineMatch.line, inlineMatch.menuPrice);
                    OfferRoutes.learn(context, offer.code);
                    WorkerPrefs.setStepIndex(context, index + 1);
                    return String.valueOf(inlineMatch.option);
                }
                // After the offer is chosen, the learned step is replaced by the screen's own
                // airtime or confirm option when one is found.
                if (stage >= 1 && stage < PAGE) {
                    if (WorkerPrefs.isVerify(context) && confirmOption(lower) != null
                            && !OfferMatcher.isPaymentMode(lower)) {
                        return MAPPED;
                    }
                    String shape = DeliveryText.mismatch(
                        text, offer.name, offer.validity, WorkerPrefs.receiver(context));
                    // A mismatch on the confirmation text blocks only at stage 1; from stage 2 on
                    // it is ignored here.
                    if (shape != null && stage < 2) {
                        return GUARD_FAIL + shape;
                    }
                    if (OfferMatcher.isPaymentMode(lower)) {
                        int airtime = OfferMatcher.airtimeOption(lower);
                        if (airtime > 0) step = String.valueOf(airtime);
                        WorkerPrefs.setSmartStage(context, 3);
                    } else {
                        String confirm = confirmOption(lower);
                        if (confirm != null) step = confirm;
                        // A confirm press sets the stage to at least 2: stage 1 becomes 2, stage 3
                        // becomes 4.
                        WorkerPrefs.setSmartStage(context, Math.max(stage + 1, 2));
                    }
                    WorkerPrefs.setStepIndex(context, index + 1);
                    return step;
                }
                // FLEX options move, so the learned number is checked against the FLEX list.
                if (OfferMatcher.flexUnits(offer.name) > 0
                        && step.matches("\\d{1,2}") && stage == 0) {
                    // On the Flex list the learned number is kept only if that option fits the
                    // offer; else the offer's Flex line on this page is used, else MORE is pressed
                    // while nav is below 4, else the sale is blocked.
                    if (OfferMatcher.isFlexList(lower)) {
                        int found = -1;
                        for (OfferMatcher.Option fo : stepOptions) {
                            if (String.valueOf(fo.number).equals(step)
                                && OfferMatcher.flexFits(fo.text, offer.name, offer.validity)) {
                                found = fo.number;
                            }
                        }
                        if (found < 0) {
                            int onPage = OfferMatcher.flexOption(lower, offer.name, offer.validity);
                            if (onPage >= 0) {
                                WorkerPrefs.addTrace(context,
                                    "Safaricom moved " + offer.name
                                        + " from option " + step + " to option " + onPage);
                                found = onPage;
                            } else {
                                String more = OfferMatcher.moreOption(lower);
                                if (more != null && WorkerPrefs.smartNav(context) < 4) {
                                    WorkerPrefs.setSmartNav(context, WorkerPrefs.smartNav(context) + 1);
                                    WorkerPrefs.addTrace(context,
                                        offer.name + " is not on this Flex page"
                                            + " - looking on the next page");
                                    return more;
                                }
                                return MISMATCH + offer.name + " (" + offer.validity
                                    + ") is not on Safaricom's Flex list: " + DeliveryText.clip(text);
                            }
                        }
                        // The option finally pressed is learned with its current text and price.
                        for (OfferMatcher.Option fo : stepOptions) {
                            if (fo.number == found) {
                                learn(context, offer.code, fo.number, fo.text, OfferMatcher.priceOf(fo.text));
                            }
                        }
                        OfferRoutes.learn(context, offer.code);
                        WorkerPrefs.setStepIndex(context, index + 1);
                        return String.valueOf(found);
                    }
                    // First step: press FLEX wherever it is on this menu.
                    int flexLine = OfferMatcher.flexMenuOption(lower);
                    // Only the first learned step is replaced with the FLEX line found on this
                    // menu; a menu with two or more options but no FLEX line is rerouted.
                    if (flexLine >= 0 && index == 0) {
                        if (!String.valueOf(flexLine).equals(step)) {
                            WorkerPrefs.addTrace(context,
                                "FLEX is option " + flexLine + " here (code said " + step + ")");
                        }
                        WorkerPrefs.setStepIndex(context, index + 1);
                        return String.valueOf(flexLine);
                    }
                    if (index == 0 && stepOptions.size() >= 2) {
                        return notFound(context, offer,
                            "This *444# menu has no FLEX line: " + DeliveryText.clip(text), false);
                    }
                }
                // A numeric step that equals the airtime option on a payment screen moves the
                // stage to 3, and one that equals the confirm option moves it to 2; in verify mode
                // the confirm screen returns MAPPED.
                if (step.matches("\\d{1,2}")) {
                    boolean airtime = OfferMatcher.isPaymentMode(lower)
                        && String.valueOf(OfferMatcher.airtimeOption(lower)).equals(step);
                    boolean confirmation = !airtime && step.equals(confirmOption(lower));
                    if (confirmation && WorkerPrefs.isVerify(context)) {
                        return MAPPED;
                    }
                    if (airtime || confirmation) {
                        WorkerPrefs.setSmartStage(context, airtime ? 3 : 2);
                        WorkerPrefs.setStepIndex(context, index + 1);
                        return step;
                    }
                }
                // On the first menu, follow the Bingwa line if the learned option shows something else.
                if (index == 0 && stepOptions.size() >= 2 && step.matches("\\d{1,2}")) {
                    // On the first menu, the line whose text contains the searched word is pressed
                    // when the learned option shows something else; if several lines match, the
                    // last one wins.
                    OfferMatcher.Option bingwaAt = null;
                    OfferMatcher.Option stepOn = null;
                    for (OfferMatcher.Option option : stepOptions) {
                        if (option.text.toLowerCase(Locale.US).contains("bingwa")) {
                            bingwaAt = option;
                        }
                        if (String.valueOf(option.number).equals(step)) {
                            stepOn = option;
                        }
                    }
                    if (bingwaAt != null
                            && (stepOn == null || !stepOn.text.toLowerCase(Locale.US).contains("bingwa"))) {
                        WorkerPrefs.addTrace(context,
                            "Bingwa is now option " + bingwaAt.number + " (code said " + step + ")");
                        WorkerPrefs.setStepIndex(context, index + 1);
                        return String.valueOf(bingwaAt.number);
                    }
                }
                // A learned number must be one of the options on the current screen.
                if (stepOptions.size() >= 2 && step.matches("\\d{1,2}")) {
                    // A learned number must match a numbered option or be shown in the reply text
                    // by showsReply; otherwise the menu changed and the route is dropped.
                    boolean visibleChoice = false;
                    for (OfferMatcher.Option visible : stepOptions) {
                        if (String.valueOf(visible.number).equals(step)) {
                            visibleChoice = true;
                            break;
                        }
                    }
                    visibleChoice = visibleChoice || OfferMatcher.showsReply(lower, step);
                    if (!visibleChoice) {
                        return notFound(context, offer,
                            "Safaricom's menu has no option " + step + ": "
                                + DeliveryText.clip(text), false);
                    }
                }
                // A step that passes every check is sent as learned.
                WorkerPrefs.setStepIndex(context, index + 1);
                return step;
            }
            // Here either the step is the phone step but the screen is a real menu, which
            // reroutes, or an unlearned number prompt arrived and is answered below.
            if (!customerNumberPrompt && stepOptions.size() >= 2) {
                return notFound(context, offer,
                    "Safaricom showed a menu where the code expected the customer's number: "
                        + DeliveryText.clip(text), false);
            }
            // The customer's number must be exactly ten characters in local form.
            String local = OfferMatcher.toLocal(WorkerPrefs.receiver(context));
            if (local.length() != 10) {
                return GUARD_FAIL + "Customer number is not valid";
            }
            // Once the offer is chosen and the number was already sent, a repeat request blocks
            // rather than sending it again.
            if (stage >= 1 && stage < PAGE && WorkerPrefs.smartPhoneSent(context)) {
                return GUARD_FAIL + "Safaricom asked for the number again after the offer was chosen";
            }
            WorkerPrefs.setSmartPhoneSent(context);
            // The index moves only for a learned phone step; an unlearned number prompt leaves the
            // learned step waiting for the next screen.
            if (learnedPhone) {
                WorkerPrefs.setStepIndex(context, index + 1);
            }
            return local;
        }
        // null tells reply that no learned step applied.
        return null;
    }

    /**
     * Walks to a FLEX offer by content, because its option number can change between sessions: it
     * presses the FLEX line, then the offer's line on the Flex list, paging with MORE while nav is
     * below 6, and returns null on a screen with fewer than two options so reply keeps going.
     */
    private static String flexWalk(Context context, Offer offer, String text, String lower) {
        List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        int nav = WorkerPrefs.smartNav(context);
        if (OfferMatcher.isFlexList(lower)) {
            // Only a positive option is chosen; the offer line is learned, the stage moves to 1
            // and the route is recorded.
            int found = OfferMatcher.flexOption(lower, offer.name, offer.validity);
            if (found > 0) {
                for (OfferMatcher.Option o : options) {
                    if (o.number == found) {
                        learn(context, offer.code, o.number, o.text, OfferMatcher.priceOf(o.text));
                    }
                }
                WorkerPrefs.setSmartStage(context, 1);
                OfferRoutes.learn(context, offer.code);
                WorkerPrefs.addTrace(context, "chose " + offer.name + " at option " + found);
                return String.valueOf(found);
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null && nav < 6) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                return more;
            }
            return MISMATCH + offer.name + " (" + offer.validity
                + ") is not on Safaricom's Flex list: " + DeliveryText.clip(text);
        }
        // Not the Flex list: find the FLEX line on this menu.
        if (options.size() < 2) return null;
        // On an ordinary menu with no payment or confirm line, the FLEX line or MORE is pressed;
        // without either, another route is tried.
        if (!OfferMatcher.isPaymentMode(lower) && confirmOption(lower) == null) {
            int flex = OfferMatcher.flexMenuOption(lower);
            if (flex > 0) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                WorkerPrefs.addTrace(context, "found FLEX at option " + flex);
                return String.valueOf(flex);
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null && nav < 6) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                WorkerPrefs.addTrace(context,
                    "no FLEX on this page - pressed MORE (" + more + ")");
                return more;
            }
            return notFound(context, offer,
                "Could not find FLEX on *444#: " + DeliveryText.clip(text), false);
        }
        // A payment or confirmation screen at the start is an old session: dial again once.
        if (WorkerPrefs.smartFallback(context)) {
            return GUARD_FAIL + "An old Safaricom screen stayed open: "
                + DeliveryText.clip(text);
        }
        // A payment or confirmation screen at the start means an older session is still open: the
        // session restarts with no tail or hints and redials, and when smartFallback is already
        // set it blocks instead.
        WorkerPrefs.restartSmart(context, "", "");
        WorkerPrefs.addTrace(context,
            "an old Safaricom screen was still open - closed it and dialled again");
        return REDIAL + OfferMatcher.root(offer.ussdStart);
    }

    /** Walks *544# to the Mins offer for the customer's number. */
    private static String minsWalk(Context context, Offer offer, String text, String lower) {
        // nav counts the presses of this walk and is capped at 10, and phoneSent selects between
        // reaching Buy For Other and finding the offer after it.
        List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        int nav = WorkerPrefs.smartNav(context);
        boolean phoneSent = WorkerPrefs.smartPhoneSent(context);
        // After the number is sent, the offer is looked for by its own line first, and then by
        // price once a sub-category was entered.
        if (phoneSent) {
            OfferMatcher.Match exact = OfferMatcher.find(lower, offer.name, offer.validity, offer.amount,
                knownPrice(context, offer.code));
            if (exact.ok) {
                WorkerPrefs.setSmartStage(context, 1);
                learn(context, offer.code, exact.option, exact.line, exact.menuPrice);
                OfferRoutes.learn(context, offer.code);
                WorkerPrefs.addTrace(context, "chose " + offer.name + " at option " + exact.option);
                return String.valueOf(exact.option);
            }
            if (WorkerPrefs.smartSubCat(context)) {
                String priced = OfferMatcher.findByPriceInSubCat(lower, offer.amount,
                    knownPrice(context, offer.code));
                if (priced != null) {
                    WorkerPrefs.setSmartStage(context, 1);
                    WorkerPrefs.addTrace(context, "chose sub-category option " + priced
                        + " by price for " + offer.name);
                    return priced;
                }
            }
        }
        // Fewer than two options is not a menu, so reply's other handling takes over.
        if (options.size() < 2) return null;
        if (!OfferMatcher.isPaymentMode(lower) && confirmOption(lower) == null) {
            if (nav >= 10) {
                return notFound(context, offer,
                    "Could not reach the Mins menu on *544#: " + DeliveryText.clip(text), false);
            }
            // Before the number is sent the walk looks for Buy For Other, then Monthly, then MORE,
            // in that order.
            if (!phoneSent) {
                // First reach Buy For Other, through Monthly if needed.
                int otherNumber = OfferMatcher.otherNumberOption(lower, false);
                if (otherNumber > 0) {
                    WorkerPrefs.setSmartNav(context, nav + 1);
                    WorkerPrefs.addTrace(context, "chose Buy For Other (option " + otherNumber + ")");
                    return String.valueOf(otherNumber);
                }
                String monthly = OfferMatcher.monthlyOption(lower);
                if (monthly != null) {
                    WorkerPrefs.setSmartNav(context, nav + 1);
                    WorkerPrefs.addTrace(context, "opened Monthly (option " + monthly
                        + ") to buy for the customer's number");
                    return monthly;
                }
                String more = OfferMatcher.moreOption(lower);
                if (more != null) {
                    WorkerPrefs.setSmartNav(context, nav + 1);
                    return more;
                }
                return notFound(context, offer,
                    "Could not find Monthly \u203a Buy For Other on *544#: "
                        + DeliveryText.clip(text), false);
            }
            // The smartBrand flag here marks that Mins was opened: MORE is pressed while present,
            // then one sub-category is entered, then the offer is reported as not on the Mins
            // menu.
            if (WorkerPrefs.smartBrand(context)) {
                String more = OfferMatcher.moreOption(lower);
                if (more != null) {
                    WorkerPrefs.setSmartNav(context, nav + 1);
                    return more;
                }
                if (!WorkerPrefs.smartSubCat(context)) {
                    String subOption = OfferMatcher.minsSubCategoryOption(lower, offer.type);
                    if (subOption != null) {
                        WorkerPrefs.setSmartSubCat(context);
                        WorkerPrefs.setSmartNav(context, nav + 1);
                        WorkerPrefs.addTrace(context,
                            "navigating into sub-category option " + subOption
                                + " for " + offer.name);
                        return subOption;
                    }
                }
                return MISMATCH + offer.name + " (" + offer.validity
                    + ") is not on Safaricom's Mins menu: " + DeliveryText.clip(text);
            }
            // Opening Mins sets smartBrand, which switches later screens to the branch above.
            int minsOption = OfferMatcher.minsMenuOption(lower);
            if (minsOption >= 0) {
                WorkerPrefs.setSmartBrand(context);
                WorkerPrefs.setSmartNav(context, nav + 1);
                WorkerPrefs.addTrace(context, "opened Mins (option " + minsOption + ")");
                return String.valueOf(minsOption);
            }
            // HOME is pressed when Mins is not on this screen; the number already entered stays
            // with the session.
            String home = OfferMatcher.homeOption(lower);
            if (home != null) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                WorkerPrefs.addTrace(context,
                    "went back to HOME (" + home + ") - the customer's number is kept");
                return home;
            }
            String more = OfferMatcher.moreOption(lower);
            if (more != null) {
                WorkerPrefs.setSmartNav(context, nav + 1);
                return more;
            }
            return notFound(context, offer,
                "Could not find Mins on *544#: " + DeliveryText.clip(text), false);
        }
        // Same stale-session rule as in flexWalk: one redial, then a block when smartFallback is
        // set.
        if (WorkerPrefs.smartFallback(context)) {
            return GUARD_FAIL + "An old Safaricom screen stayed open: "
                + DeliveryText.clip(text);
        }
        WorkerPrefs.restartSmart(context, "", "");
        WorkerPrefs.addTrace(context,
            "an old Safaricom screen was still open - closed it and dialled again");
        return REDIAL + OfferMatcher.root(offer.ussdStart);
    }

    /**
     * Treats every screen as a fresh prompt.
     */
    public static String reply(Context context, String text) {
        return reply(context, text, true);
    }

    /** True once the payment was pressed in a smart session. */
    public static boolean paid(Context context) {
        // Needs all three: a smart session, a stage from 2 to 99, and a sent commit.
        return WorkerPrefs.isSmart(context) && WorkerPrefs.smartStage(context) >= 2
            && WorkerPrefs.smartStage(context) < PAGE && WorkerPrefs.commitSent(context);
    }

    /** The "Buy Once" option on a menu that also offers auto renewal, or null. */
    static String buyOnceOption(String lower) {
        // Example: options "1. Buy Once" and "2. Auto Renew" give "1"; with no renew line, null is
        // returned, so a menu that never offers renewal is left to the other rules.
        List<OfferMatcher.Option> options = OfferMatcher.options(lower);
        if (options.size() < 2) {
            return null;
        }
        boolean renew = false;
        String once = null;
        for (OfferMatcher.Option option : options) {
            // Text is lower-cased and every non-letter becomes a space, so "One-Time" reads as
            // "one time"; a line containing "renew" is never taken as the once choice, and the
            // last once line wins.
            String words = option.text.toLowerCase(Locale.US).replaceAll("[^a-z ]", " ")
                .replaceAll("\\s+", " ").trim();
            if (words.contains("renew")) {
                renew = true;
                continue;
            }
            if (words.contains("buy once") || words.equals("once") || words.contains("one time")
                    || words.contains("onetime")) {
                once = String.valueOf(option.number);
            }
        }
        return renew && once != null ? once : null;
    }

    private static String confirmOption(String lower) {
        // The first option whose text starts with confirm, yes or accept, or is exactly "ok", is
        // returned.
        for (OfferMatcher.Option option : OfferMatcher.options(lower)) {
            String optionText = option.text.toLowerCase(Locale.US);
            if (optionText.startsWith("confirm") || optionText.startsWith("yes")
                    || optionText.startsWith("accept") || optionText.equals("ok")) {
                return String.valueOf(option.number);
            }
        }
        return null;
    }

    /**
     * Stops a sale before payment: a positive txId is passed to block; otherwise the offer health
     * failure is recorded, the timeout is cancelled, the transaction is marked FAILED with a
     * no-airtime message, an alert is stored and sent, the worker stops and the next queued item
     * is scheduled.
     */
    public static void stopMismatch(Context context, long txId, String reason) {
        if (txId > 0L) {
            block(context, txId, reason);
            return;
        }
        try {
            // Failures from OfferHealth and the timeout scheduler are ignored so that the rest of
            // the stop still runs.
            OfferHealth.failed(context, WorkerPrefs.smartCode(context), reason);
        } catch (Exception ignored) {
        }
        DatabaseHelper db = new DatabaseHelper(context);
        String code = WorkerPrefs.smartCode(context);
        Offer offer = OfferRules.findByCode(code);
        // With no matching offer, the code itself is used as the name in messages and the alert.
        String name = offer == null ? code : offer.name;
        try {
            UssdTimeoutScheduler.cancel(context, txId);
        } catch (Exception ignored) {
        }
        db.updateWorkerTransactionStatus(txId, "FAILED",
            "Stopped before paying - " + reason + ". No airtime was used. Fix the offer, then tap Retry.");
        prefs(context).edit().putString("alertCode", code).putString("alertName", name)
            .putString("alertReason", reason).putLong("alertAt", System.currentTimeMillis()).apply();
        db.addLog("Sale of " + name + " stopped before paying: " + reason);
        ServerSync.alert(context, "guard", "Sale of " + name + " stopped: " + reason);
        // The worker state is stopped before the next queued item is scheduled.
        WorkerPrefs.stop(context);
        UssdQueueManager.scheduleNext(context);
        Intent intent = new Intent("com.weltaren.REFRESH_DASHBOARD");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Stops the current order before paying and hands it to the retry manager: a test order goes
     * to handleFailure, a reason badNumber accepts fails at once, and any other reason waits for
     * the offer; unlike stopMismatch, it neither stops the worker nor schedules the next item.
     */
    public static void block(Context context, long txId, String reason) {
        DatabaseHelper db = new DatabaseHelper(context);
        String code = WorkerPrefs.smartCode(context);
        try {
            OfferHealth.failed(context, code, reason);
        } catch (Exception ignored) {
        }
        Offer offer = OfferRules.findByCode(code);
        String name = offer == null ? code : offer.name;
        if (UssdRetryManager.isTestOrder(context, txId)) {
            UssdRetryManager.handleFailure(context, txId,
                "Offer Guard stopped before paying: " + reason + ". No airtime was used");
        } else if (UssdRetryManager.badNumber(reason)) {
            UssdRetryManager.failNow(context, txId, "Offer Guard stopped before paying: " + reason);
        } else {
            UssdRetryManager.waitForOffer(context, txId, "Offer Guard stopped before paying: " + reason);
        }
        // The same four alert keys are written as in stopMismatch, so alert() reports whichever
        // stop came last.
        prefs(context).edit().putString("alertCode", code).putString("alertName", name)
            .putString("alertReason", reason).putLong("alertAt", System.currentTimeMillis()).apply();
        db.addLog("Offer Guard stopped a sale of " + name + " (offer stays on): " + reason);
        ServerSync.alert(context, "guard", "Offer Guard stopped a sale of " + name + ": " + reason);
        Intent intent = new Intent("com.weltaren.REFRESH_DASHBOARD");
        intent.setPackage(context.getPackageName());
        // The broadcast is limited to this app's package.
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        // One private preferences file holds all offer facts and alert keys of this class.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the chosen line as "option: text" with the time it was seen; for example option 3
     * with line "1GB 24hrs" is stored as "3: 1GB 24hrs".
     */
    private static void learn(Context context, String code, int option, String line, int menuPrice) {
        // menuPrice is the price on the chosen menu line, 0 when the line shows none.
        SharedPreferences.Editor edit = prefs(context).edit()
            .putString("line_" + code, option + ": " + line)
            .putLong("seen_" + code, System.currentTimeMillis());
        // A zero price leaves any earlier price in place, so a line without a price never erases a
        // known one.
        if (menuPrice > 0) edit.putInt("price_" + code, menuPrice);
        edit.apply();
    }

    /** The menu price last seen for this offer, 0 when none is on record. */
    public static int knownPrice(Context context, String code) {
        // Returns 0 when no price was learned, and that value is passed on to the matching calls
        // as the known price.
        return prefs(context).getInt("price_" + code, 0);
    }

    public static void forgetPrice(Context context, String code) {
        // Removes the price, line and seen time together.
        prefs(context).edit().remove("price_" + code).remove("line_" + code).remove("seen_" + code).apply();
    }

    /** The option line last chosen for this offer ("option: text"). */
    public static String learnedLine(Context context, String code) {
        // Returns "" when nothing was learned for the code.
        return prefs(context).getString("line_" + code, "");
    }

    public static long learnedAt(Context context, String code) {
        // Returns 0 when the offer was never learned.
        return prefs(context).getLong("seen_" + code, 0L);
    }

    /** Last stop reason from the past day: {code, name, reason} or null. */
    public static String[] alert(Context context) {
        SharedPreferences sp = prefs(context);
        String code = sp.getString("alertCode", "");
        // 24 × 3,600,000 ms is one day; an alert older than that, or with no stored code, gives
        // null.
        if (code.isEmpty() || System.currentTimeMillis() - sp.getLong("alertAt", 0L) > 24 * 3600000L) return null;
        return new String[]{code, sp.getString("alertName", ""), sp.getString("alertReason", "")};
    }

    public static void clearAlert(Context context) {
        // Only the code is removed, which is enough because alert() returns null when the code is
        // empty.
        prefs(context).edit().remove("alertCode").apply();
    }
}
