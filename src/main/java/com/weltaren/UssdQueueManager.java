package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class UssdQueueManager {
    /**
     * 30 minutes (1,800,000 ms). An order counts as fresh only if it was never tried and is
     * younger than this.
     */
    private static final long FRESH_MS = 30L * 60L * 1000L;
    /**
     * synchronized is reentrant, so this flag, not the lock, stops a nested startNext on the same
     * thread while a sale is being started.
     */
    private static boolean starting = false;
    /**
     * Ensures only one delayed wake is pending during a rest, however often startNext is called.
     */
    private static boolean restPosted = false;

    private UssdQueueManager() {}

    /**
     * 150 s. A running sale older than this is treated as stuck.
     */
    private static final long STALE_RUNNING_MS = 150_000L;

    public static synchronized boolean startNext(Context context) {
        if (context == null || starting) return false;
        if (Relay.edition(context)) {
            // Relay edition: don't sell USSD locally - forward any ready
            // order to the selling phone, then idle.
            try {
                DatabaseHelper h = new DatabaseHelper(context);
                for (Long id : h.idsWithStatus("READY_FOR_USSD", 200)) {
                    Relay.forwardRetry(context, id);
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        if (!AppPrefs.isWorkerActive(context)) return false;
        // Selling is suspended: start no new sales.
        if (ServerSync.suspended(context)) return false;
        // Resting between sales: come back once the rest is over.
        long restMillis = UssdRetryManager.restLeft(context);
        // Resting only applies when no sale is running. The wake comes 50 ms after the rest ends,
        // so restLeft has reached zero by then.
        if (restMillis > 0 && !WorkerPrefs.running(context)) {
            if (!restPosted) {
                restPosted = true;
                // The posted runnable keeps only the application context, not the caller's.
                Context appCtx = context.getApplicationContext();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    restPosted = false;
                    startNext(appCtx);
                }, restMillis + 50);
            }
            return false;
        }
        DatabaseHelper db = new DatabaseHelper(context);
        // A queue run started by an alarm may be the first thing in a fresh process.
        OfferRules.ensureLoaded(context);
        // Safety net: a sale running for far too long is treated as stuck and
        // released, so one bad order can never freeze the whole queue.
        if (WorkerPrefs.running(context)) {
            long busyFor = System.currentTimeMillis() - WorkerPrefs.startedAt(context);
            if (busyFor <= STALE_RUNNING_MS) return false;
            long stuckTx = WorkerPrefs.txId(context);
            boolean payReached = SmartUssd.paid(context);
            WorkerPrefs.stop(context);
            db.addLog("Queue self-heal: sale " + stuckTx + " stuck for "
                    + (busyFor / 1000) + "s \u2014 released, the queue moves on");
            // With no valid order id the method does not return here and goes on through the
            // idle-state checks.
            if (stuckTx > 0) {
                if (payReached) {
                    // Payment may have gone through - never auto-requeue.
                    DeliveryCheck.hold(context, stuckTx,
                            "The sale stopped after airtime was chosen", false);
                } else {
                    UssdRetryManager.requeueLater(context, stuckTx,
                            "The USSD sale was stuck with no answer");
                }
                return false;
            }
        }
        // Self-heal the opposite state: the worker says "idle" but durable state
        // still has sales marked USSD_RUNNING - they'd be invisible to the
        // queue forever. Return them to Check.
        if (!WorkerPrefs.running(context) && db.hasActiveUssdJob()) {
            int healed = db.recoverInterruptedUssdJobs();
            if (healed > 0) {
                db.addLog("Queue self-heal: " + healed + " interrupted sale(s) moved to Check");
            }
        }
        // Release daily-limit holds that are due.
        DailyLimit.releaseDue(context);
        try {
            DeliveryCheck.sweepAutoRetries(context);
        } catch (Exception ignored) {
        }
        try {
            // Paid, but no tokens left: once tokens are available, waiting
            // orders go back to the queue - first paid, first sold.
            boolean relayNow = "RELAY".equals(Relay.role(context));
            if (db.tokenBalance() > 0 || db.planActive()) {
                // In relay role, a null result means the order was forwarded and counts as sent.
                // "__SELL_HERE__" falls through to a local requeue, and any other answer stops the
                // pass.
                int sent = 0;
                for (Long id : db.idsWithStatus("INSUFFICIENT_TOKEN", 200)) {
                    if (relayNow) {
                        String answer = Relay.forwardRetry(context, id);
                        if (answer == null) {
                            sent++;
                            continue;
                        }
                        if (!Relay.SELL_HERE.equals(answer)) break;
                    }
                    // Stop at the first failure instead of skipping, so later-paid orders never
                    // overtake an earlier one.
                    if (!db.requeueOrder(id)) break;
                    db.updateWorkerTransactionStatus(id, "READY_FOR_USSD",
                            "Tokens added - back in the queue in its turn");
                    sent++;
                }
                if (sent > 0) {
                    db.addLog("Tokens available: " + sent
                            + " waiting order(s) put back in the queue");
                }
            }
            // Paused sales (parked WORKER_PAUSED): restore the ones from the
            // last 24 hours to the queue, first in first out, paying a token
            // if one is free; without a token they wait for tokens. A relay
            // phone forwards them as the pass above does.
            if (OperatingHours.isOpen(context)) {
                // Cutoff is 24 h (86,400,000 ms) back. Older paused orders are left as they are.
                long pausedCutoff = System.currentTimeMillis() - 24L * 3600L * 1000L;
                int sent = 0;
                for (Long id : db.idsWithStatusSince("WORKER_PAUSED", pausedCutoff, 200)) {
                    // With no token it waits as INSUFFICIENT_TOKEN, which the pass above forwards.
                    if (relayNow && (db.tokenBalance() > 0 || db.planActive())) {
                        String answer = Relay.forwardRetry(context, id);
                        if (answer == null) {
                            sent++;
                            continue;
                        }
                        if (!Relay.SELL_HERE.equals(answer)) break;
                    }
                    // A token is taken before requeueing. An order with no token is marked
                    // INSUFFICIENT_TOKEN and picked up by the pass above once tokens exist.
                    if (!db.deductToken()) {
                        db.updateWorkerTransactionStatus(id, "INSUFFICIENT_TOKEN",
                                "Selling is on again but there are no tokens - sent when tokens are added");
                        continue;
                    }
                    if (!db.requeueOrder(id)) continue;
                    db.updateWorkerTransactionStatus(id, "READY_FOR_USSD",
                            "Selling is on again - back in the queue in its turn");
                    sent++;
                }
                if (sent > 0) {
                    db.addLog("Selling on again: " + sent
                            + " order(s) paid while paused put in the queue");
                }
            }
        } catch (Exception ignored) {
        }
        // One sale at a time: back off while a durable USSD job is still active.
        if (db.hasActiveUssdJob()) return false;

        // Row fields as used here: [0] id, [1] test marker, [2] phone, [3] paid amount, [4] offer
        // name, [5] offer code, [6] status, optional [8] created time. Rows shorter than 8 are
        // skipped.
        List<String[]> allRows = db.queueTransactionsDetailed();
        String[] next = null;
        String learnPending = AppPrefs.learnPending(context);
        // A pending learn wins. The capture request is only used when no learn is pending.
        if ((learnPending == null || learnPending.isEmpty())) {
            String capPending = AppPrefs.capturePending(context);
            if (capPending != null && !capPending.isEmpty()) learnPending = capPending;
            else learnPending = null;
        }
        if (learnPending != null) {
            // Path check / map capture: run that exact offer first.
            for (String[] row : allRows) {
                if (row != null && row.length >= 8
                        && "READY_FOR_USSD".equals(row[6])
                        && learnPending.equals(row[5])
                        && !waitingRetry(context, row[0])) { next = row; break; }
            }
        }
        // Otherwise choose between the first fresh order and the first retry.
        if (next == null) {
            long now = System.currentTimeMillis();
            String[] firstNew = null;
            String[] firstRetry = null;
            for (String[] row : allRows) {
                if (row == null || row.length < 8
                        || !"READY_FOR_USSD".equals(row[6])) continue;
                if (waitingRetry(context, row[0])) continue;
                long txId = 0;
                try { txId = Long.parseLong(row[0]); } catch (Exception ignored) {
                }
                // A missing or unreadable created time counts as now, so the row is treated as
                // young. An unreadable id gives txId 0.
                long createdAt = now;
                try { if (row.length > 8) createdAt = Long.parseLong(row[8]); } catch (Exception ignored) {
                }
                boolean isNew = UssdRetryManager.tries(context, txId) == 0
                        && (now - createdAt) < FRESH_MS;
                if (isNew) { if (firstNew == null) firstNew = row; }
                else { if (firstRetry == null) firstRetry = row; }
                // Scanning stops once the first fresh and the first retry in list order are both
                // known.
                if (firstNew != null && firstRetry != null) break;
            }
            // Fairness mix: fresh orders dial first in runs of up to 3, then a
            // retry gets its turn.
            android.content.SharedPreferences qp = context.getSharedPreferences(
                    "queue_mix", Context.MODE_PRIVATE);
            int streak = qp.getInt("fresh_run", 0);
            // Fairness counter: with a retry waiting, fresh orders win while the streak is 0, 1 or
            // 2 (stored as 1, 2, 3), so at 3 the retry goes and the streak resets. With no retry
            // waiting the streak stays 0.
            if (firstNew != null && (firstRetry == null || streak < 3)) {
                qp.edit().putInt("fresh_run", firstRetry == null ? 0 : streak + 1).apply();
                next = firstNew;
            } else if (firstRetry != null) {
                qp.edit().putInt("fresh_run", 0).apply();
                next = firstRetry;
            }
        }
        if (next == null) {
            // Nothing dialable now - if something is waiting, make sure we
            // wake for it.
            long dueAt = ShopCare.earliestWait(context, allRows);
            if (dueAt > 0) ShopCare.wakeAt(context, dueAt);
            return false;
        }
        // The finally block always clears this flag. The early returns below also clear it before
        // they hold an order.
        starting = true;
        long failedTx = -1;
        try {
            long txId = Long.parseLong(next[0]);
            // failedTx is set only after the id parses, so a bad id stays -1 and no hold is
            // attempted.
            failedTx = txId;
            String phone = next[2];
            String offerName = next[4];
            String offerCode = next[5];
            boolean learn = "0700000000".equals(phone) && offerCode != null && offerCode.equals(AppPrefs.learnPending(context));
            boolean capture = "0700000000".equals(phone) && offerCode != null && offerCode.equals(AppPrefs.capturePending(context));
            boolean probe = learn || capture;
            // Owner test order: runs the automated path but buys nothing.
            boolean dry = TestOrders.isTest(next[1]);
            // A catalog edit (new price / new code) may have left the sale on an
            // offer that no longer exists or is off - re-match it to what is on
            // sale at the paid amount, exactly like a fresh purchase would.
            Offer offNow = OfferRules.findByCode(offerCode);
            String[] limit = db.orderLimit(txId);
            // Java binds && before ||, so this reads (ALTERNATIVE limit) OR (perk order). Either
            // one makes the order bound to its offer.
            boolean boundOffer = limit != null && "ALTERNATIVE".equals(limit[0])
                    || db.perkOrder(txId) != null;
            int payNow = 0; try { payNow = Integer.parseInt(next[3]); } catch (Exception ignored) {}
            // Re-matching happens when the offer is gone, or, for normal orders, when it is off,
            // not allowed, or (unbound only) not the selected offer at the paid amount. A probe
            // whose offer is gone also lands here, finds no match and waits.
            if (offNow == null
                    || !probe && (!offNow.active || !OfferPolicy.allowed(offNow)
                    || !boundOffer && OfferPolicy.selected(offerCode, payNow) == null)) {
                // Bound orders and path checks are not re-matched; they wait.
                Offer match = !probe && !boundOffer && payNow > 0
                        ? OfferRules.findExact(payNow) : null;
                if (match == null) {
                    // No eligible offer can safely fulfil this exact amount.
                    String whyHold = payNow > 0
                            ? "Waiting: no offer is switched on at KES " + payNow
                            : "Waiting: the offer for this order is switched off";
                    db.addLog("Queue: order " + txId + " waits - " + whyHold);
                    starting = false;
                    // Held for 120 s, in the same seconds unit as the other holds below.
                    UssdRetryManager.holdInQueue(context, txId, whyHold, 2 * 60);
                    return false;
                }
                offNow = match;
                offerCode = match.code;
                offerName = match.name;
                db.setOrderOffer(txId, match.name, match.code);
                db.addLog("Queue re-matched transaction " + txId + " to "
                        + match.code + " (KES " + payNow + ")");
            }
            // Shop hours: an offer outside its hours is swapped for an open one
            // at the same amount, or the sale waits (visibly) until it opens.
            boolean hoursBound = boundOffer;
            if (!probe && !dry && !OfferHours.openNow(offNow.code)) {
                // Bound orders look for the offer's own amount; others look for the amount
                // actually paid.
                int amount = !hoursBound && payNow > 0 ? payNow : offNow.amount;
                String now = OfferHours.hhmm(OfferHours.nowMinute());
                Offer open = openInstead(context, offNow, amount, limit);
                android.content.SharedPreferences wp = context.getSharedPreferences(
                        "offer_hours_wait", Context.MODE_PRIVATE);
                if (open != null) {
                    // Sell the open alternative now and re-point the order to it.
                    String msg = offNow.name + " is sold " + OfferHours.label(offNow.code)
                            + " only and it is " + now + " now - sent " + open.name
                            + " instead (KES " + amount + ", on sale now)";
                    db.setOrderOffer(txId, open.name, open.code);
                    db.addUssdStep(txId, "info", msg);
                    db.addLog("Order " + txId + ": " + msg);
                    // Clears the stored wait message so a later wait for this order is recorded
                    // afresh.
                    wp.edit().remove("w" + txId).apply();
                    offerName = open.name;
                    offerCode = open.code;
                    offNow = open;
                } else {
                    // Nothing at this amount is open: hold the order until the
                    // earliest opening, re-checked within 1 to 15 minutes.
                    int waitMin = minutesToOpen(offNow, amount);
                    String openAt = OfferHours.hhmm(
                            (OfferHours.nowMinute() + waitMin) % 1440);
                    String msg = offNow.name + " is sold " + OfferHours.label(offNow.code)
                            + " only and no other offer at KES " + amount + " is on sale at "
                            + now + " - it is sent at " + openAt
                            + ", or tap Send another offer";
                    // The wait message is stored per order, so repeated checks with the same
                    // message add no new steps or logs. Only a changed message is recorded again.
                    if (!msg.equals(wp.getString("w" + txId, ""))) {
                        wp.edit().putString("w" + txId, msg).apply();
                        db.addUssdStep(txId, "info", msg);
                        db.addLog("Order " + txId + " waits: " + msg);
                        UssdRetryManager.stillComing(context, txId, true);
                    }
                    starting = false;
                    UssdRetryManager.holdInQueue(context, txId,
                            "Waiting: " + msg,
                            Math.max(60, Math.min(waitMin * 60 + 5, 15 * 60)));
                    return false;
                }
            }
            // Stock check: hold the order if the airtime balance cannot cover
            // it. Skipped for path checks and test orders - nothing is bought.
            String airLow = probe || dry ? null
                    : AirtimeGuard.check(context, offNow);
            if (airLow != null) {
                AirtimeGuard.hold(context, txId, airLow);
                return false;
            }
            // The order is marked running before the job is recorded and dialled. A failed dial
            // below puts it back on hold.
            db.updateWorkerTransactionStatus(txId, "USSD_RUNNING", "Started automatically from durable queue");
            WorkerPrefs.setJob(context, txId, phone, offerName, offNow.offerOption);

            String ussdPath = OfferRoutes.start(context, offNow);
            boolean smart = OfferMatcher.isTemplate(ussdPath);
            WorkerPrefs.setSmart(context, offNow.code, smart ? OfferMatcher.tail(ussdPath) : "", OfferMatcher.navHints(ussdPath));
            WorkerPrefs.setSteps(context, OfferMatcher.steps(ussdPath));

            String ussdCode = OfferMatcher.root(ussdPath);

            if (!probe) {
                // Dial the prepared shortcut when one is known, and a single
                // full dial when oneShot allows it.
                String[] shortcut = OfferRoutes.shortcut(context, offNow, ussdPath);
                if (shortcut != null) {
                    // The full path steps go to the shortcut record, then the active steps are
                    // replaced by the shortcut's remainder.
                    WorkerPrefs.setShortcut(context, OfferMatcher.steps(ussdPath));
                    WorkerPrefs.setSteps(context, shortcut[1]);
                    if (!smart) WorkerPrefs.setSmartBrand(context);
                    ussdCode = shortcut[0];
                    String[] singleDial = oneShot(context, offNow, ussdPath, shortcut, phone);
                    if (singleDial != null) {
                        ussdCode = singleDial[0];
                        WorkerPrefs.setSteps(context, singleDial[1]);          // remaining menu choices
                        WorkerPrefs.setSmartPhoneSent(context);
                        WorkerPrefs.setSmartStage(context, 1);
                        WorkerPrefs.setOneShot(context, true);
                    }
                }
            }

            if (learn || dry) WorkerPrefs.setVerify(context, true);
            if (dry) WorkerPrefs.setDry(context, true);
            if (capture) WorkerPrefs.setCapture(context, true);
            if (learn) WorkerPrefs.clearMapSteps(context);
            // A sale is starting: make sure keep-alive is watching the
            // accessibility service.
            AutomationKeepAliveService.wakeForSale(context);
            // Close a leftover Safaricom screen before dialling.
            try {
                if (UssdAutomationService.closeLeftover()) {
                    db.addLog("Closed an old Safaricom screen before dialling");
                }
            } catch (Exception ignored) {
            }
            UssdAutomationService.freshSale();
            // A dial that does not start holds the order for 15 s instead of failing it.
            if (!UssdDialer.call(context, ussdCode)) {
                // The dial did not start: hold the order and try again shortly.
                starting = false;
                UssdRetryManager.holdInQueue(context, txId,
                        "The phone could not start the USSD call "
                        + "(check the Phone permission and the SIM)", 15);
                return false;
            }
            // Watchdog for a USSD that never gets answered.
            UssdTimeoutScheduler.schedule(context, txId);
            // Quick first check: if the first USSD screen has not appeared
            // after 10 seconds, re-dial once.
            final long firstDialTx = txId;
            final String firstDialCode = ussdCode;
            Context appCtx = context.getApplicationContext();
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> firstScreenCheck(appCtx, firstDialTx, firstDialCode), 10_000L);
            db.addUssdStep(txId, "start",
                    (learn ? "Path check: " : (dry ? "Test order (nothing bought): " : "Started ")) + offNow.name + "  \u00b7  dialled " + ussdCode);
            db.addLog("Automatically started queued transaction " + txId);
            return true;
        } catch (Exception e) {
            db.addLog("Queue start error: " + e.getMessage());
            WorkerPrefs.stop(context);
            // Park the failed order so the queue moves on.
            if (failedTx > 0) {
                try {
                    UssdRetryManager.holdInQueue(context, failedTx,
                            "Could not start this sale (" + e.getMessage() + ")", 30);
                    return false;
                } catch (Exception holdError) {
                    scheduleNext(context);
                    return false;
                }
            }
            scheduleNext(context);
            return false;
        } finally {
            starting = false;
        }
    }

    private static final long NEXT_JOB_DELAY_MS = 400L;

    /**
     * Posts to the main looper with the application context, so it can be called from any thread.
     * The next start runs 400 ms later.
     */
    public static void scheduleNext(Context context) {
        if (context == null) return;
        Context appCtx = context.getApplicationContext();
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> startNext(appCtx), NEXT_JOB_DELAY_MS);
    }

    /** One-shot dialling switch (on by default). */
    public static boolean oneShotOn(Context c) {
        return c.getSharedPreferences("one_shot", Context.MODE_PRIVATE).getBoolean("on", true);
    }

    public static void setOneShotOn(Context c, boolean on) {
        c.getSharedPreferences("one_shot", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
    }

    /**
     * One-shot launch: when the shop has recently learned THIS template's
     * option line, turn the walk into a single complete shortcut dialled
     * up-front. Returns {dialCode, remainingSteps} or null to run the normal
     * walk. Hard fail -> null.
     */
    static String[] oneShot(Context context, Offer offer, String ussdPath,
                            String[] shortcut, String recipient) {
        try {
            if (!oneShotOn(context)) return null;
            if (offer == null || !DailyLimit.isBingwaOffer(offer)) return null;
            if (!OfferMatcher.isTemplate(ussdPath)) return null;
            // Only roots starting with *180 and ending in # are spliced, because the final # is
            // cut off below.
            if (!shortcut[0].startsWith("*180") || !shortcut[0].endsWith("#")) return null;
            String[] steps = shortcut[1].split(",");
            if (steps.length < 2) return null;
            // The template must begin with the phone leg followed by a one- or two-digit bundle
            // option.
            boolean phoneLeg = "Pn".equals(steps[0]) || "{PHONE}".equals(steps[0]);
            if (!phoneLeg || !steps[1].matches("\\d{1,2}")) return null;  // not a bundle template
            String local = OfferMatcher.toLocal(recipient);
            // The recipient must be a 10-digit local number starting 01 or 07.
            if (local == null || !local.matches("0[17]\\d{8}")) return null;
            String option = SmartUssd.learnedLine(context, offer.code);
            // The learned option must be under an hour old (3,600,000 ms) and must start with the
            // template's option digit and a colon. A null option throws, is caught, and returns
            // null.
            if (System.currentTimeMillis() - SmartUssd.learnedAt(context, offer.code) > 60L * 60L * 1000L
                    || !option.startsWith(steps[1] + ":")) return null;
            // Every 10th sale takes the guided path.
            SharedPreferences oneShotPrefs = context.getSharedPreferences("one_shot", Context.MODE_PRIVATE);
            // The counter rises on every call that passes the checks above and is persisted, so
            // every 10th eligible sale runs the guided walk.
            int n = oneShotPrefs.getInt("n", 0) + 1;
            oneShotPrefs.edit().putInt("n", n).apply();
            if (n % 10 == 0) return null;
            // Splice: base root without its final '#' + the phone number + the
            // bundle option; the remaining steps stay as menu choices.
            StringBuilder rest = new StringBuilder();
            for (int i = 2; i < steps.length; i++) {
                if (rest.length() > 0) rest.append(',');
                rest.append(steps[i]);
            }
            String base = shortcut[0];
            // Splice example: base "*180*A#" with local number L and steps "Pn,3,1,2" dials
            // "*180*A*L*3#" and leaves "1,2" as menu choices.
            String dial = base.substring(0, base.length() - 1) + "*" + local + "*" + steps[1] + "#";
            return new String[]{dial, rest.toString()};
        } catch (Exception ignored) {
            return null;
        }
    }

    /** True while ShopCare holds this order back; false for unreadable ids. */
    private static boolean waitingRetry(Context context, String txId) {
        try { return ShopCare.waiting(context, Long.parseLong(txId)); } catch (Exception ignored) { return false; }
    }

    /**
     * First-screen check: if no Safaricom menu appeared 10 s after the dial,
     * dial once more; if still nothing after another 10 s, requeue the sale.
     */
    private static void firstScreenCheck(Context context, long txId, String ussdCode) {
        try {
            // Does nothing if the sale has ended or a different sale is now running.
            if (!WorkerPrefs.running(context) || WorkerPrefs.txId(context) != txId) return;
            if (SmartUssd.paid(context)) return;   // it already reached payment - healthy
            if (UssdAutomationService.answeredThisSale()) return; // a customer / menu engaged - never dial over it
            DatabaseHelper d = new DatabaseHelper(context);
            if (!d.transactionHasStatus(txId, "USSD_RUNNING")) return;
            d.addUssdStep(txId, "info", "No Safaricom menu after 10 s - dialled "
                    + ussdCode + " again");
            // The timeout watchdog is re-armed before the redial.
            UssdTimeoutScheduler.schedule(context, txId);
            UssdAutomationService.freshSale();
            UssdDialer.call(context, ussdCode);
            // Only one redial per sale. If there is still no menu 10 s after it, the order is
            // requeued.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (WorkerPrefs.running(context)
                            && WorkerPrefs.txId(context) == txId
                            && !SmartUssd.paid(context)
                            && !UssdAutomationService.answeredThisSale()) {
                        DatabaseHelper laterDb = new DatabaseHelper(context);
                        if (laterDb.transactionHasStatus(txId, "USSD_RUNNING")) {
                            UssdRetryManager.requeueLater(context, txId,
                                    "No Safaricom menu after two dials");
                        }
                    }
                } catch (Exception ignored) {
                }
            }, 10_000L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Find an open offer that can fulfil the same exact amount. A limited-offer
     * relationship restricts the choice to eligible backups of the related
     * offer.
     */
    private static Offer openInstead(Context context, Offer asleep, int amount, String[] limit) {
        Offer firstOther = null;
        // A related offer applies only to ALTERNATIVE limits that carry a second entry.
        Offer related = limit != null && "ALTERNATIVE".equals(limit[0])
                && limit.length > 1 ? OfferRules.findByCode(limit[1]) : null;
        boolean callback = OfferMatcher.isCallback(asleep.type);
        // The first same-kind candidate at this amount, other than the asleep offer, is returned
        // at once.
        for (Offer c : OfferRules.candidatesAtAmount(amount)) {
            if (c == null || c.code == null
                    || c.code.equals(asleep.code)
                    || related != null && !DailyLimit.eligibleBackup(c, related)) {
                continue;
            }
            // Prefer an offer of the same kind (callback or not); keep the
            // first of the other kind as a fallback.
            if (OfferMatcher.isCallback(c.type) != callback) {
                if (firstOther == null) firstOther = c;
                continue;
            }
            return c;
        }
        if (firstOther != null) return firstOther;
        // A related limited offer may only switch to its backup or a PATA
        // MORE tier at this amount.
        if (related != null) {
            Offer chosen = DailyLimit.backupFor(context, related);
            if (chosen == null) {
                chosen = DailyLimit.pataMoreFor(related, amount);
            }
            // The backup comes first, then a PATA MORE tier, but never the asleep offer itself.
            return chosen != null && !chosen.code.equals(asleep.code) ? chosen : null;
        }
        // Otherwise take the exact-amount offer.
        Offer exact = OfferRules.findExact(amount);
        return exact != null && !exact.code.equals(asleep.code) ? exact : null;
    }

    /**
     * Minutes until ANY offer that can fulfil the order's exact amount opens,
     * so the waiting row can set its own park length. At most 1440.
     */
    private static int minutesToOpen(Offer asleep, int amount) {
        int now = OfferHours.nowMinute();
        int best = 1440;
        for (Offer c : OfferRules.all()) {
            if (c == null || c.code == null || !c.active
                    || !OfferPolicy.allowed(c)
                    || c != asleep && c.amount != amount
                    && !OfferPrices.sells(c, amount)) continue;
            int[] w = OfferHours.get(c.code);
            // Offers with no hours, or with equal start and end, never set a wait time. If none
            // qualify the result stays 1440.
            if (w == null || w[0] == w[1]) continue;
            // w[0] is read as the opening minute of the day. Opening at 360 with now at 1380 gives
            // (360 - 1380 + 1440) % 1440 = 420 minutes. A window opening this very minute gives 0
            // and is ignored.
            int next = (w[0] - now + 1440) % 1440;
            if (next > 0 && next < best) best = next;
        }
        return best;
    }
}
