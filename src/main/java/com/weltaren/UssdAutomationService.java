package com.weltaren;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class UssdAutomationService extends AccessibilityService {

    private long lastAction = 0;

    private String lastScreen = "";
    private long lastScreenAt = 0;

    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    private boolean recheckPending = false;

    private boolean keyboardHidden = false;

    private final Runnable recheck = () -> {
        recheckPending = false;
        process(null);
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Runs before and apart from the sale logic. Text is passed on when it comes from a phone,
        // telephony or STK package, or mentions Safaricom or USSD, even when the package is
        // unknown.
        if (TokenPurchase.isWaiting(this)) {
            try {
                String pkg = event == null ? null : event.getPackageName() == null
                        ? null : event.getPackageName().toString().toLowerCase();
                android.view.accessibility.AccessibilityNodeInfo root = getRootInActiveWindow();
                if (root != null && !isDialerScreen(root)) {
                    String txt = collectText(root);
                    String low = txt.toLowerCase();
                    if (pkg != null && (pkg.contains("phone") || pkg.contains("telephony")
                            || pkg.contains("stk")) || low.contains("safaricom")
                            || low.contains("ussd")) {
                        TokenPurchase.handleText(this, txt, "USSD");
                    }
                }
            } catch (Exception ignored) { }
        }

        process(event);
    }

    private String lastTraced = "";

    private void recordScreen(String shown, CharSequence winPkg) {
        try {
            // Whitespace is collapsed so the same screen re-rendered is traced only once in a row.
            String s = shown == null ? "" : shown.replaceAll("\\s+", " ").trim();
            if (s.isEmpty() || s.equals(lastTraced)) return;
            String pkg = winPkg == null ? "" : winPkg.toString().toLowerCase();
            boolean phoneWin = pkg.contains("phone") || pkg.contains("dialer")
                    || pkg.contains("telephony") || pkg.contains("stk") || pkg.contains("ussd");
            boolean looksUssd = s.contains("ussd") || s.contains("safaricom")
                    || MENU_LINE.matcher(s).find();
            if (!phoneWin && !looksUssd) return;

            lastTraced = s;
            // Each new USSD-looking screen restarts the sale's timeout.
            resetWatchdog();

            final String shownCopy = s;
            final String traceEntry = WorkerPrefs.addTrace(this, "\"" + shownCopy + "\"");
            final long txId = WorkerPrefs.txId(this);
            // Database writes are posted to the main handler, after the current event's handling
            // finishes.
            handler.post(() -> {
                try {
                    DatabaseHelper dbx = new DatabaseHelper(this);
                    dbx.addUssdStep(txId, "screen", shownCopy);
                    dbx.setNote(txId, "Phone shows: " + traceEntry);
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    private String lastRawScreen = "";

    private void recordReply(String sent) {
        try {
            String s = sent == null ? "" : sent.trim();

            // Readable label for the path: the menu option's text for a menu number
            String pressed = s;
            // A one- or two-digit reply is a menu choice, labelled with the option text read from
            // lastRawScreen. process sets lastRawScreen to the screen being answered before this
            // runs.
            if (s.matches("\\d{1,2}")) {
                for (OfferMatcher.Option op : OfferMatcher.options(lastRawScreen)) {
                    if (String.valueOf(op.number).equals(s)) {
                        if (!op.text.isEmpty()) pressed = op.text;
                        break;
                    }
                }
            } else if (s.replaceAll("\\D", "").length() >= 9) {
                pressed = "number " + mask(s);
            }
            WorkerPrefs.addPathStep(this, pressed);

            if (WorkerPrefs.isVerify(this)) {
                String rec = "";
                if (s.matches("\\d{1,2}")) {
                    rec = s;
                    for (OfferMatcher.Option op : OfferMatcher.options(lastRawScreen)) {
                        if (String.valueOf(op.number).equals(s)) {
                            rec = op.number + ":" + op.text;
                            break;
                        }
                    }
                } else if (lastRawScreen != null) {
                    rec = lastRawScreen.replaceAll("\\s+", " ").trim();
                }
                // Longer than 72 characters: kept as the first 70 plus an ellipsis, 71 characters
                // in all.
                if (rec.length() > 72) rec = rec.substring(0, 70) + "…";
                WorkerPrefs.addMapStep(this, s, rec);
            }

            String traceLine = WorkerPrefs.addTrace(this, "app sent " + mask(sent));
            final long txId = WorkerPrefs.txId(this);
            final String uiStep = (s.matches("\\d{1,2}") && !pressed.equals(s))
                    ? (s + "  ·  " + pressed) : mask(sent);
            handler.post(() -> {
                try {
                    DatabaseHelper dbx = new DatabaseHelper(this);
                    dbx.addUssdStep(txId, "reply", uiStep);
                    dbx.setNote(txId, "Phone shows: " + traceLine);
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    // Matches numbered menu entries such as "1." "2:" "3)" but not times or decimals
    private static final Pattern MENU_LINE = Pattern.compile(
            "(?<![\\d:.])\\b\\d{1,2}\\s*[:.)](?!\\d)");

    private void resetWatchdog() {
        long txId = WorkerPrefs.txId(this);
        if (txId > 0) {
            UssdTimeoutScheduler.cancel(this, txId);
            UssdTimeoutScheduler.schedule(this, txId);
        }
    }

    /**
     * Polls every 200 ms while a sale runs, catching screens that raise no event. Clearing polling
     * on stop lets freshSale start it again.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!WorkerPrefs.running(UssdAutomationService.this)) {
                polling = false;
                return;
            }
            try {
                process(null);
            } catch (Exception ignored) { }
            handler.postDelayed(this, 200);
        }
    };

    private boolean polling = false;

    private void process(AccessibilityEvent event) {

        // Static helpers reach the service through instance; onUnbind clears it.
        instance = this;

        {
            // setShowMode is called only when the running state changes. The keyboard stays hidden
            // only while a sale runs.
            boolean working = WorkerPrefs.running(this);
            try {
                if (working && !keyboardHidden) {

                    getSoftKeyboardController().setShowMode(
                            AccessibilityService.SHOW_MODE_HIDDEN);
                    keyboardHidden = true;
                } else if (!working && keyboardHidden) {
                    getSoftKeyboardController().setShowMode(
                            AccessibilityService.SHOW_MODE_AUTO);
                    keyboardHidden = false;
                }
            } catch (Exception ignored) { }
        }

        // Balance probes run only while no sale is running. They ignore this app's own windows and
        // the dialer, and always return, so probe screens never reach the sale logic.
        if (SafBalances.isProbing()
                && !WorkerPrefs.running(this)) {
            CharSequence epkg = event == null ? null : event.getPackageName();
            if (epkg != null && getPackageName().contentEquals(epkg)) {
                return;
            }

            android.view.accessibility.AccessibilityNodeInfo sroot =
                    getRootInActiveWindow();
            if (sroot == null) return;
            CharSequence spkg = sroot.getPackageName();
            if (spkg != null && getPackageName().contentEquals(spkg)) {
                return;
            }

            if (isDialerScreen(sroot)) return;

            boolean balanceAsk = SafBalances.probingMenu();
            String stxt = collectText(sroot);
            if (SafBalances.handleScreen(this, stxt)) {

                // balanceAsk is read before handleScreen, so the button follows the state the
                // screen was handled under.
                if (balanceAsk) {
                    clickCancel(sroot);
                } else {
                    clickDismiss(sroot);
                }
            }
            return;
        }

        if (SimBalanceManager.isProbing()
                && !WorkerPrefs.running(this)) {
            CharSequence epkg = event == null ? null : event.getPackageName();
            if (epkg != null && getPackageName().contentEquals(epkg)) return;

            android.view.accessibility.AccessibilityNodeInfo sroot =
                    getRootInActiveWindow();
            if (sroot == null) return;
            CharSequence spkg = sroot.getPackageName();
            if (spkg != null && getPackageName().contentEquals(spkg)) return;

            if (isDialerScreen(sroot)) return;

            String stxt = collectText(sroot);
            if (SimBalanceManager.handleScreen(this, stxt)) {
                clickDismiss(sroot);
            }
            return;
        }

        // With no sale running but the worker on, leftover phone pop-ups are closed, except while
        // a token purchase waits. anyScreen false leaves input dialogs and multi-button dialogs
        // alone.
        if (!WorkerPrefs.running(this)) {

            if (AppPrefs.isWorkerActive(this)) {
                if (!TokenPurchase.isWaiting(this)) {
                    closeStray(getRootInActiveWindow(), false);
                }
            }
            return;
        }

        CharSequence pkg = event == null ? null : event.getPackageName();
        if (pkg != null && getPackageName().contentEquals(pkg)) return;

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        CharSequence winPkg = root.getPackageName();
        if (winPkg != null && getPackageName().contentEquals(winPkg)) return;

        String winPkgLow = winPkg == null ? "" : winPkg.toString().toLowerCase();
        // Launcher, system UI and keyboard windows are never answered.
        if (winPkgLow.contains("launcher") || winPkgLow.contains("systemui")
                || winPkgLow.contains("home") || winPkgLow.contains("lockscreen")
                || winPkgLow.contains("inputmethod") || winPkgLow.contains("keyboard")
                || winPkgLow.contains("honeyboard")) {
            return;
        }

        if (isDialerScreen(root)) return;

        String screen = collectText(root);
        String screenLow = screen.toLowerCase();
        if (DeliveryText.isMpesaReceipt(screenLow)) return;

        // A window that cannot take a reply is still processed for a paid sale showing success or
        // failure text, so the outcome is recorded. Any typed reply is refused further down.
        boolean answerableWindow = answerable(root, screenLow);
        if (!answerableWindow) {
            final boolean paidSale = SmartUssd.paid(this);
            if (!paidSale
                    || (!DeliveryText.saysSuccess(screenLow) && !DeliveryText.saysFailed(screenLow))) {
                return;
            }
        }
        recordScreen(screenLow, winPkg);

        boolean menuLooking = MENU_LINE.matcher(screenLow).find();
        boolean looksUssd = screenLow.contains("ussd")
                || screenLow.contains("safaricom")
                || screenLow.contains("bingwa")
                || screenLow.contains("m-pesa")
                || screenLow.contains("reply")
                || screenLow.contains("send")
                || screenLow.contains("cancel")
                || screenLow.contains("mmi")
                || (WorkerPrefs.isSmart(this) && menuLooking)
                || (WorkerPrefs.isSmart(this) && fromPhoneApp(winPkg)
                        && DeliveryText.isEchoOnly(screenLow))
                || (SmartUssd.paid(this)
                        && (fromPhoneApp(winPkg)
                                || DeliveryText.saysSuccess(screenLow)
                                || DeliveryText.saysFailed(screenLow)));
        if (!looksUssd) return;

        long now = System.currentTimeMillis();
        // At most one action every 150 ms. A screen arriving sooner is not dropped: a single
        // recheck is queued, and recheckPending stops a pile-up of them.
        if (now - lastAction < 150) {
            if (!recheckPending) {
                recheckPending = true;
                handler.postDelayed(recheck, 150);
            }
            return;
        }

        // The identical screen is not answered twice within 15 s, which covers a dialog that is
        // slow to change after Send.
        if (screenLow.equals(lastScreen) && now - lastScreenAt < 15000) return;

        List<AccessibilityNodeInfo> inputs = new ArrayList<>();
        findEditTexts(root, inputs);
        boolean hasInputBox = !inputs.isEmpty();

        // In capture mode the screen goes to CaptureBridge instead of being answered. rest marks
        // an input box with no numbered options. Stamping the screen memory keeps the same screen
        // from being shown again for 15 s.
        if (WorkerPrefs.isCapture(this)) {
            java.util.List<OfferMatcher.Option> opts = OfferMatcher.options(screen);
            boolean rest = hasInputBox && opts.isEmpty();
            CaptureBridge.show(screen.trim(), opts, rest);
            lastAction = now;
            lastScreen = screenLow;
            lastScreenAt = now;
            return;
        }

        // Box-wait timing and typing failures are counted per distinct screen text.
        if (!screenLow.equals(boxWaitScreen)) {
            boxWaitScreen = screenLow;
            boxWaitSince = now;
            typeFails = 0;
        }
        // A menu dialog whose input box has not appeared yet: give it a moment
        if (!hasInputBox && answerableWindow
                && (menuLooking || OfferMatcher.asksForNumber(screenLow))
                && findButton(root, false, "Send", "Reply") != null
                && now - boxWaitSince < 1500) {

            // Rechecks every 120 ms while the menu dialog's input box is missing, for at most 1500
            // ms from boxWaitSince; after that the screen is handled without a box.
            if (!recheckPending) {
                recheckPending = true;
                handler.postDelayed(recheck, 120);
            }
            return;
        }

        // -1 marks a non-smart run; learnShortcut returns at once for it.
        final int stageBefore =
                WorkerPrefs.isSmart(this) ? WorkerPrefs.smartStage(this) : -1;
        final boolean phoneSentBefore = WorkerPrefs.smartPhoneSent(this);
        // Taken before replyForStep, which may advance the script. Restored when the reply cannot
        // be typed or the window cannot take it, so no step counts as sent unless it really was.
        final Map snapshotBefore = WorkerPrefs.snapshot(this);
        String reply = UssdScript.replyForStep(this, screenLow, hasInputBox);

        // lastScreen is cleared so the screen behind the closed pop-up is handled even if its text
        // matches.
        if ("__STRAY__".equals(reply)) {
            clickDismiss(root);
            lastScreen = "";
            final long txId = WorkerPrefs.txId(this);
            final String shown = screenLow.trim();
            handler.post(() -> {
                try {
                    new DatabaseHelper(this).addUssdStep(txId, "info",
                            "Closed an old Safaricom pop-up (\"" + shown
                                    + "\") - this sale carries on");
                } catch (Exception ignored) { }
            });
            return;
        }

        // Only a real reply stamps lastAction and the screen memory. "__WAIT__" and empty replies
        // leave them unchanged, so the same screen is examined again on the next event or poll.
        if (!"__WAIT__".equals(reply) && reply.length() > 0) {
            lastAction = now;

            lastRawScreen = screen;
            lastScreen = screenLow;
            lastScreenAt = now;

            resetWatchdog();
        }

        DatabaseHelper db = new DatabaseHelper(this);
        long txId = WorkerPrefs.txId(this);
        boolean dry = WorkerPrefs.isDry(this);
        boolean verifyMap = WorkerPrefs.isVerify(this) && !dry;

        if (reply.startsWith("__MISMATCH__")) {

            clickCancel(root);
            if (verifyMap) {
                db.setOfferMapped(WorkerPrefs.smartCode(this),
                        WorkerPrefs.mapSteps(this), false);
                AppPrefs.clearLearnPending(this);
            }
            SmartUssd.stopMismatch(this, txId,
                    reply.substring("__MISMATCH__".length()));
            return;
        }

        // Both "__FAIL_GUARD__" and "__FAIL_FLOAT__" also start with "__FAIL", so they must be
        // tested before the general "__FAIL" branch further down or they would be handled as plain
        // failures.
        if (reply.startsWith("__FAIL_GUARD__")) {
            clickCancel(root);
            if (verifyMap) {
                db.setOfferMapped(WorkerPrefs.smartCode(this),
                        WorkerPrefs.mapSteps(this), false);
                AppPrefs.clearLearnPending(this);
            }
            SmartUssd.block(this, txId,
                    reply.substring("__FAIL_GUARD__".length()));
            return;
        }

        if (reply.startsWith("__ABANDON__")) {

            clickDismiss(root);
            String why = reply.substring("__ABANDON__".length());
            if (verifyMap) {
                db.setOfferMapped(WorkerPrefs.smartCode(this),
                        WorkerPrefs.mapSteps(this), false);
                AppPrefs.clearLearnPending(this);
                UssdRetryManager.handleFailure(this, txId,
                        why + " during the path check - run the check again");
            } else {
                UssdRetryManager.requeueLater(this, txId, why);
            }
            return;
        }

        // A dry run stops at Accept without saving the path. Otherwise the walked steps are stored
        // as a mapped path. Either way nothing is accepted and the queue moves on.
        if (reply.startsWith("__MAPPED__")) {

            clickCancel(root);
            if (dry) {
                db.addUssdStep(txId, "result",
                        "Test order reached Accept - stopped, nothing bought");
                db.updateWorkerTransactionStatus(txId, "MAPPED",
                        "Test order: walked to Accept - nothing bought");
                WorkerPrefs.stop(this);

                UssdQueueManager.scheduleNext(this);
                return;
            }
            String code = WorkerPrefs.smartCode(this);
            WorkerPrefs.addMapStep(this, "",
                    "Reached Accept — stopped here (not pressed)");
            db.setOfferMapped(code, WorkerPrefs.mapSteps(this), true);
            db.updateWorkerTransactionStatus(txId, "MAPPED",
                    "Path checked to the Accept step - nothing bought");
            AppPrefs.clearLearnPending(this);
            WorkerPrefs.stop(this);
            UssdQueueManager.scheduleNext(this);
            return;
        }

        // Rests 2500 ms before the next queued sale.
        if ("__LIMIT__".equals(reply)) {

            db.addUssdStep(txId, "limit",
                    "Safaricom: already recommended – this number already got a Bingwa offer today");
            clickDismiss(root);
            DailyLimit.hold(this, txId, WorkerPrefs.receiver(this),
                    "Safaricom said: " + screenLow.trim());
            WorkerPrefs.stop(this);
            UssdRetryManager.restFor(this, 2500);
            UssdQueueManager.scheduleNext(this);
            return;
        }

        // The watchdog restarts for the new code. Dialling waits 300 ms so the current dialog's
        // cancel goes first.
        if (reply.startsWith("__REDIAL__")) {
            String code = reply.substring("__REDIAL__".length());
            clickCancel(root);
            db.addLog("Offer not found there, looking in " + code);
            db.addUssdStep(txId, "info", "Offer not on this menu – trying " + code);
            WorkerPrefs.addTrace(this, "Looking in " + code);
            WorkerPrefs.addPathStep(this, "not here, trying " + code);

            UssdTimeoutScheduler.cancel(this, txId);
            UssdTimeoutScheduler.schedule(this, txId);
            lastScreen = "";
            handler.postDelayed(() -> UssdDialer.call(this, code), 300);
            return;
        }

        if (reply.startsWith("__SUCCESS__")) {
            clickDismiss(root);
            String detail = reply.length() > "__SUCCESS__".length()
                    ? reply.substring("__SUCCESS__".length())
                    : "Safaricom confirmed the sale";
            db.addUssdStep(txId, "result", "Delivered – " + detail);
            DeliveryCheck.delivered(this, txId, detail);
            return;
        }

        // "__CHECKWRONG__" also starts with "__CHECK", so it has to be tested before "__CHECK__"
        // to keep its own hold with the flag set to true.
        if (reply.startsWith("__CHECKWRONG__")) {
            db.addUssdStep(txId, "result",
                    "Check – Safaricom named a different bundle or number: "
                            + screenLow.trim());
            clickDismiss(root);
            DeliveryCheck.hold(this, txId, reply.substring("__CHECKWRONG__".length()), true);
            return;
        }

        if (reply.startsWith("__CHECK__")) {
            db.addUssdStep(txId, "result", "Check – Safaricom did not clearly confirm: "
                    + screenLow.trim());
            clickDismiss(root);
            DeliveryCheck.hold(this, txId, reply.substring("__CHECK__".length()), false);
            return;
        }

        if (reply.startsWith("__FAIL_FLOAT__")) {
            clickDismiss(root);
            DeliveryCheck.lowAirtime(this, txId);
            return;
        }

        if (reply.startsWith("__FAIL")) {
            // Every double underscore is removed, so "__FAIL_X__" becomes "FAIL_X" and that reason
            // goes to the retry manager.
            String why = reply.replace("__", "");
            db.addUssdStep(txId, "result", "Not delivered – " + screenLow.trim());
            // After airtime was chosen on a paid sale, a failure is held for checking rather than
            // retried, since a retry could buy twice.
            if (SmartUssd.paid(this)) {
                clickDismiss(root);
                String shown = screenLow.trim();
                if (DeliveryText.saysClearFail(shown)) {
                    DeliveryCheck.hold(this, txId,
                            "Safaricom said: " + shown
                            + " – after airtime was chosen. Check whether airtime was used, then tap Send again",
                            false, false);
                } else {
                    DeliveryCheck.hold(this, txId,
                            "Safaricom's reply was unclear: " + shown + ". Waiting for the delivery SMS to confirm.",
                            false);
                }
                return;
            }
            clickDismiss(root);
            UssdRetryManager.handleFailure(this, txId, why);
            return;
        }

        if ("__WAIT__".equals(reply) || reply.length() == 0) return;

        // Only the paid-sale result path gets here. The reply cannot be typed into this window, so
        // the script state is rolled back and lastScreen cleared for a fresh look.
        if (!answerableWindow) {

            WorkerPrefs.restore(this, snapshotBefore);
            lastScreen = "";
            return;
        }

        // Typing failed: roll the script back and retry a few times
        if (!typeReply(root, reply)) {
            // Every failure rolls the script back to its state before replyForStep, and up to
            // three retries follow (typeFails 0, 1, 2). Clearing lastScreen, lastScreenAt and
            // lastAction lets the recheck pass both the 150 ms gap and the 15 s same-screen guard.
            // After that the screen is left alone until its text changes, which resets typeFails.
            WorkerPrefs.restore(this, snapshotBefore);
            if (typeFails++ < 3) {
                lastScreen = "";
                lastScreenAt = 0;
                lastAction = 0;
                if (!recheckPending) {
                    recheckPending = true;
                    handler.postDelayed(recheck, 150);
                }
            }
            return;
        }

        UssdRetryManager.networkOk(this);
        lastSentReply = reply.trim();

        // Stages 2 to 99 of a smart sale are past the point of commit, so the flag is set before
        // Send is pressed.
        if (WorkerPrefs.isSmart(this)
                && WorkerPrefs.smartStage(this) >= 2
                && WorkerPrefs.smartStage(this) < 100) {
            WorkerPrefs.setCommitSent(this, true);
        }
        clickSend(root);
        WorkerPrefs.nextStep(this);

        recordReply(reply);

        learnShortcut(reply, stageBefore, phoneSentBefore);

        String dbMsg = "USSD step " + WorkerPrefs.step(this) + " reply sent: " + mask(reply);
        handler.post(() -> {
            try {
                new DatabaseHelper(this).addLog(dbMsg);
            } catch (Exception ignored) { }
        });
    }

    // Walks the node tree looking for dialer keypad parts and system dialog messages
    private static void look(AccessibilityNodeInfo n, Looked r, int depth) {
        // Stops past depth 40, after about 800 nodes, or once a keypad part is found. The node
        // count is bumped before the dialerPart test, so nodes stays a rough size of the tree
        // either way.
        if (n == null || depth > 40 || r.nodes++ > 800 || r.dialerPart) return;

        CharSequence t = n.getText();
        if (t != null && t.length() <= 6
                && PAD_LETTERS.contains(t.toString().replace(" ", "").toLowerCase(java.util.Locale.US))) {
            r.padLetters++;
        }
        String id = n.getViewIdResourceName();
        if (id != null) {
            String lower = id.toLowerCase(java.util.Locale.US);
            // With no '/' in the id, indexOf gives -1, so tail is the whole lowercased id.
            String tail = lower.substring(lower.indexOf('/') + 1);

            if (tail.equals("digits") || tail.startsWith("dialpad")
                    || tail.startsWith("dialtacts") || tail.contains("call_log")
                    || tail.contains("calllog") || tail.equals("one")
                    || tail.equals("pound") || tail.equals("star")) {
                r.dialerPart = true;
            }
            // && binds tighter than ||, so the "android:id/" prefix applies only to message and
            // alerttitle. An id whose tail holds "ussd" or "mmi" counts as a dialog message in any
            // package.
            if (lower.startsWith("android:id/")
                    && (tail.equals("message") || tail.equals("alerttitle"))
                    || tail.contains("ussd") || tail.contains("mmi")) {
                r.dialogMessage = true;
            }
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            look(n.getChild(i), r, depth + 1);
        }
    }

    private static boolean isDialerScreen(AccessibilityNodeInfo root) {
        if (root == null) return false;
        Looked r = new Looked();
        look(root, r, 0);

        // Four or more keypad letter groups, such as "abc" and "def", or any keypad or call-log
        // view id mark the screen as the dialer. Nothing on it is ever typed or pressed.
        if (r.padLetters >= 4 || r.dialerPart) return true;

        CharSequence pkg = root.getPackageName();
        String pkgLow = pkg == null ? "" : pkg.toString().toLowerCase(java.util.Locale.US);
        boolean dialerPkg = pkgLow.contains("dialer") || pkgLow.contains("contacts")
                || pkgLow.contains("incall") || pkgLow.contains("truecaller");
        // A dialer, contacts or in-call package with no system dialog message is treated as the
        // dialer when its tree is large (more than 60 nodes) or it offers no dialog button at all.
        if (dialerPkg && !r.dialogMessage) {
            return r.nodes > 60
                    || findButton(root, false, "Send", "Reply", "OK", "Cancel", "Dismiss") == null;
        }
        return false;
    }

    // Letter groups printed on dialer keypad keys
    private static final java.util.Set<String> PAD_LETTERS = new java.util.HashSet<>(
            java.util.Arrays.asList("abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"));

    private static final class Looked {
        boolean dialerPart;
        boolean dialogMessage;
        int padLetters;
        int nodes;
    }

    private long boxWaitSince = 0;
    private String boxWaitScreen = "";

    private int typeFails = 0;

    /**
     * Own-app and STK windows and the dialer are never touched. With anyScreen false, only a
     * single-button pop-up with no input box is closed. With anyScreen true, an input dialog is
     * cancelled.
     */
    private boolean closeStray(AccessibilityNodeInfo root, boolean anyScreen) {
        if (root == null) return false;
        CharSequence pkg = root.getPackageName();

        if (pkg == null || getPackageName().contentEquals(pkg)
                || pkg.toString().toLowerCase().contains("stk")) return false;
        if (!fromPhoneApp(pkg)) return false;

        if (isDialerScreen(root)) return false;

        List<AccessibilityNodeInfo> boxes = new ArrayList<>();
        findEditTexts(root, boxes);
        if (!boxes.isEmpty()) {

            if (!anyScreen) return false;
            clickCancel(root);
            return true;
        }

        AccessibilityNodeInfo ok = findButton(root, false, "OK", "Dismiss");
        if (ok == null) return false;

        // countButtons counts clickable nodes whose class name contains "button".
        if (!anyScreen && countButtons(root, 0) > 1) return false;
        ok.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        return true;
    }

    private static int countButtons(AccessibilityNodeInfo n, int depth) {
        if (n == null || depth > 40) return 0;
        int c = 0;
        CharSequence cls = n.getClassName();
        if (n.isClickable() && cls != null
                && cls.toString().toLowerCase(java.util.Locale.US).contains("button")) {
            c++;
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            c += countButtons(n.getChild(i), depth + 1);
        }
        return c;
    }

    private static boolean fromPhoneApp(CharSequence pkg) {
        if (pkg == null) return false;
        String p = pkg.toString().toLowerCase();
        return p.contains("phone") || p.contains("dialer") || p.contains("telephony")
                || p.contains("stk") || p.contains("ussd");
    }

    private boolean mayPress(AccessibilityNodeInfo root) {
        return root != null && answerable(root, collectText(root).toLowerCase()) && !isDialerScreen(root);
    }

    /**
     * Any phone-app window counts. Another window counts only with a system dialog message plus
     * USSD-looking text.
     */
    private static boolean answerable(AccessibilityNodeInfo root, String screenLow) {
        if (root == null) return false;
        if (fromPhoneApp(root.getPackageName())) return true;

        Looked r = new Looked();
        look(root, r, 0);
        String s = screenLow == null ? "" : screenLow;
        return r.dialogMessage && (s.contains("safaricom") || s.contains("bingwa")
                || s.contains("ussd") || MENU_LINE.matcher(s).find());
    }

    private String collectText(AccessibilityNodeInfo node) {
        StringBuilder sb = new StringBuilder();
        collect(node, sb);
        return sb.toString();
    }

    private void collect(AccessibilityNodeInfo node, StringBuilder sb) {
        if (node == null) return;
        CharSequence t = node.getText();
        if (t != null) sb.append(t).append(" ");
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), sb);
        }
    }

    /**
     * Only the first edit box gets the text, and ACTION_SET_TEXT replaces what it held. The result
     * is whether that action reported success.
     */
    private boolean typeReply(AccessibilityNodeInfo root, String reply) {

        if (root == null || isDialerScreen(root)) return false;
        List<AccessibilityNodeInfo> inputs = new ArrayList<>();
        findEditTexts(root, inputs);
        if (inputs.isEmpty()) return false;

        AccessibilityNodeInfo field = inputs.get(0);
        Bundle args = new Bundle();
        args.putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, reply);
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    private void findEditTexts(AccessibilityNodeInfo node,
                               List<AccessibilityNodeInfo> result) {
        if (node == null) return;
        CharSequence cls = node.getClassName();
        if (cls != null && cls.toString().toLowerCase().contains("edittext")) {
            result.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            findEditTexts(node.getChild(i), result);
        }
    }

    /**
     * Presses nothing outside a window answerable takes a reply in (a phone-app window, or a system
     * dialog with USSD text) or on the dialer, the same rule as clickCancel and clickSend.
     */
    private void clickDismiss(AccessibilityNodeInfo root) {
        if (!mayPress(root)) return;
        AccessibilityNodeInfo btn =
                findButton(root, true, "OK", "Dismiss", "Cancel");
        if (btn != null) btn.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    private void clickCancel(AccessibilityNodeInfo root) {
        if (!mayPress(root)) return;
        AccessibilityNodeInfo btn =
                findButton(root, true, "Cancel", "Dismiss");
        // With no Cancel or Dismiss button, the Back action closes the dialog instead.
        if (btn != null) {
            btn.performAction(AccessibilityNodeInfo.ACTION_CLICK);

        } else {
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    private void clickSend(AccessibilityNodeInfo root) {

        if (!mayPress(root)) return;
        AccessibilityNodeInfo btn =
                findButton(root, true, "Send", "OK", "Reply");
        if (btn != null) btn.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    // First pass: exact label match; with fuzzy, a second pass accepts buttons containing the word
    private static AccessibilityNodeInfo findButton(AccessibilityNodeInfo root,
                                                    boolean fuzzy, String... words) {
        if (root == null) return null;
        int tiers = fuzzy ? 2 : 1;
        // Within each tier the words are tried in the order given, so an earlier word wins.
        // clickSend takes an exact "OK" before a fuzzy "Send".
        for (int tier = 0; tier < tiers; tier++) {
            for (String word : words) {
                List<AccessibilityNodeInfo> nodes =
                        root.findAccessibilityNodeInfosByText(word);
                if (nodes == null) continue;
                for (AccessibilityNodeInfo node : nodes) {
                    CharSequence raw = node.getText();
                    // Icon buttons with no text are matched by their content description.
                    if (raw == null || raw.length() <= 0) raw = node.getContentDescription();
                    if (raw == null) raw = "";
                    String text = raw.toString().trim();
                    if (tier == 0) {
                        if (!text.equalsIgnoreCase(word)) continue;
                        if (node.isClickable()) return node;
                        AccessibilityNodeInfo parent = node.getParent();
                        if (parent != null && parent.isClickable()) return parent;
                    } else {
                        CharSequence cls = node.getClassName();
                        if (cls != null
                                && cls.toString().toLowerCase(java.util.Locale.US).contains("button")
                                && node.isClickable()
                                && text.toLowerCase(java.util.Locale.US)
                                        .contains(word.toLowerCase(java.util.Locale.US))) {
                            return node;
                        }
                    }
                }
            }
        }
        return null;
    }

    private String mask(String number) {
        if (number == null) return "";
        if (number.matches("0\\d{9}")) {
            // Only a 10-digit number starting with 0 is masked, e.g. "0712345678" becomes
            // "0712***678". Anything else is returned unchanged.
            return number.substring(0, 4) + "***" + number.substring(7);
        }
        return number;
    }

    private static volatile String lastSentReply = "";

    /**
     * Clears the screen memory so the first screen of a new sale is answered at once, and starts
     * the poll loop 300 ms later unless it already runs.
     */
    public static void freshSale() {
        lastSentReply = "";
        UssdAutomationService inst = instance;
        if (inst == null) return;
        inst.lastScreen = "";
        inst.lastScreenAt = 0;
        inst.lastAction = 0;
        if (!inst.polling) {
            inst.polling = true;
            inst.handler.postDelayed(inst.poll, 300);
        }
    }

    public static String lastSent() {
        return lastSentReply == null ? "" : lastSentReply;
    }

    /**
     * True once any reply or capture step has stamped lastAction since the last freshSale.
     */
    public static boolean answeredThisSale() {
        UssdAutomationService inst = instance;
        return inst != null && inst.lastAction > 0;
    }

    public static boolean closeLeftover() {
        UssdAutomationService inst = instance;
        if (inst == null) return false;
        try {
            return inst.closeStray(inst.getRootInActiveWindow(), true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only for smart runs outside verify mode, before a shortcut is used, and for offers whose
     * start code is not a template. Menu digits sent at stage 0 are collected. The path is saved
     * once, when the stage leaves 0 or the phone number is first sent.
     */
    private void learnShortcut(String reply, int stageBefore, boolean phoneSentBefore) {
        try {
            if (stageBefore < 0
                    || WorkerPrefs.isVerify(this)
                    || WorkerPrefs.shortcutUsed(this)) {
                return;
            }
            String code = WorkerPrefs.smartCode(this);
            Offer o = OfferRules.findByCode(code);
            if (o == null || OfferMatcher.isTemplate(o.ussdStart)) return;
            if (OfferMatcher.isTemplate(OfferRoutes.current(this))) return;

            int stage = WorkerPrefs.smartStage(this);
            String sent = reply == null ? "" : reply.trim();

            if (stageBefore == 0 && stage == 0 && !phoneSentBefore
                    && sent.matches("\\d{1,2}")) {
                WorkerPrefs.addNavSent(this, sent);

            } else if (stageBefore == 0 && stage >= 1 && stage < 100
                    && !WorkerPrefs.shortcutSaved(this)) {
                String nav = WorkerPrefs.navSent(this);
                if (!nav.isEmpty() && !WorkerPrefs.smartFallback(this)) {
                    OfferRoutes.learnShortcut(this, code, nav);
                }
                WorkerPrefs.setShortcutSaved(this);

            } else if (stageBefore == 0 && !phoneSentBefore
                    && WorkerPrefs.smartPhoneSent(this)
                    && !WorkerPrefs.shortcutSaved(this)) {
                String nav = WorkerPrefs.navSent(this);
                if (!nav.isEmpty() && !WorkerPrefs.smartFallback(this)) {
                    OfferRoutes.learnShortcut(this, code, nav);
                }
                WorkerPrefs.setShortcutSaved(this);
            }
        } catch (Exception ignored) { }
    }

    private static UssdAutomationService instance = null;

    static boolean captureChoose(String id, String offerText,
                                 boolean allow, String reply) {
        UssdAutomationService inst = instance;
        if (inst == null) return false;
        return inst.doCaptureSend(id, offerText, allow, reply);
    }

    /**
     * The map step is recorded as "Pn" when allow is set, otherwise under the given id. lastScreen
     * is cleared so the next screen is handled.
     */
    private boolean doCaptureSend(String id, String offerText,
                                  boolean allow, String reply) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return false;
        if (!typeReply(root, reply)) return false;
        clickSend(root);

        WorkerPrefs.addMapStep(this, allow ? "Pn" : id, offerText);
        CaptureBridge.waiting = true;
        CaptureBridge.stamp = System.currentTimeMillis();
        lastScreen = "";
        return true;
    }

    @Override
    public void onInterrupt() { }

    /**
     * Gives the keyboard back its normal mode and stops the poll and recheck when the service
     * unbinds; clearing their flags lets the next sale start them again.
     */
    @Override
    public boolean onUnbind(android.content.Intent intent) {
        try {
            getSoftKeyboardController().setShowMode(
                    AccessibilityService.SHOW_MODE_AUTO);
        } catch (Exception ignored) { }
        keyboardHidden = false;
        handler.removeCallbacks(poll);
        handler.removeCallbacks(recheck);
        polling = false;
        recheckPending = false;
        instance = null;
        return super.onUnbind(intent);
    }
}
