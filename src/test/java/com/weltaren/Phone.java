package com.weltaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The phone around the app: a signed-in shop with its selling SIM (subscription 1), the dialler,
 * Safaricom's USSD dialogs as the accessibility service sees them, the SMS it sends and its alarms.
 */
final class Phone {
    private Phone() {}

    static final String CUSTOMER = "0712345678";
    static UssdAutomationService service;
    /** The shop's bundle: 250MB for 24 hours at KES 20. */
    static Offer bundle;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static DatabaseHelper db() { return new DatabaseHelper(app()); }

    /** A fresh process of a signed-in shop selling 250MB for KES 20 (starter pack *180*5*2*Pn*2*1#). */
    static void shop() {
        shadowOf(app()).grantPermissions("android.permission.CALL_PHONE", "android.permission.SEND_SMS",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS", "android.permission.RECEIVE_SMS",
                "android.permission.READ_SMS", "android.permission.BLUETOOTH_CONNECT");
        ShopAccount.create(app(), "0722000111", "482615");
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Safaricom")
                        .buildSubscriptionInfo());
        AppPrefs.setSelectedSubscriptionId(app(), 1);
        AppPrefs.setAgent(app(), "Mama Mboga", "555111", "0722000111");
        freshProcess();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app(), UssdAutomationService.class).flattenToString());
        answers(new HashMap<>());
        bundle = offer(1, 20);
        service = Robolectric.setupService(UssdAutomationService.class);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

    /** A fresh process of a signed-in shop selling 1GB 1 Hour for KES 20: where the screen tests start. */
    static void signedIn() {
        freshProcess();
        if (!ShopAccount.create(app(), "0711000111", "2468")) throw new AssertionError("no account");
        db().saveCustomOffer(new Offer("DATA_1GB_1H", "1GB 1 Hour", "DATA", 20, "1 hour", "*180*5*2*Pn#", "1"));
    }

    /** Forgets what an earlier test left in static memory, as a newly started process would. */
    static void freshProcess() {
        String[] fields = {"DatabaseHelper.tablesReady", "DatabaseHelper.perksReady", "DatabaseHelper.statsIndexed",
                "DatabaseHelper.tokenPurchaseReportCol", "OfferHours.loaded", "SafBalances.busy", "SafBalances.probeStep",
                "SimBalanceManager.probeCallback", "AirtimeResume.checking", "Relay.flushing",
                "UssdQueueManager.starting", "UssdQueueManager.restPosted"};
        try {
            for (String f : fields) {
                Field field = Class.forName("com.weltaren." + f.split("\\.")[0])
                        .getDeclaredField(f.split("\\.")[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        OfferRules.OFFERS.clear();
    }

    /** Safaricom's answers to the app's own USSD requests on the selling SIM; other codes fail. */
    static void answers(Map<String, String> replies) {
        TelephonyManager sim = new TelephonyManager(app()) {
            @Override
            public void sendUssdRequest(String code, UssdResponseCallback callback, Handler handler) {
                String reply = replies.get(code);
                handler.post(() -> {
                    if (reply == null) callback.onReceiveUssdResponseFailed(this, code, -1);
                    else callback.onReceiveUssdResponse(this, code, reply);
                });
            }
        };
        shadowOf(app().getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(1, sim);
    }

    /** Adds starter-pack item i at the price, as the Offers screen saves it. */
    static Offer offer(int item, int price) {
        Offer o = OfferStarterPack.ITEMS[item].toOffer(price);
        db().saveCustomOffer(o);
        return o;
    }

    static void pay(int amount, String phone, String receipt) {
        Sms.receive("MPESA", receipt + " Confirmed. You have received Ksh" + amount + ".00 from JOHN KAMAU "
                + phone + " on 16/12/26 at 12:00 PM. New M-PESA balance is Ksh1,000.00.");
    }

    /** The USSD code the app dialled last since the previous call, or null. */
    static String dialled() {
        String code = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) code = Uri.decode(i.getData().getSchemeSpecificPart());
        }
        return code;
    }

    /** Safaricom shows a USSD dialog: its text, a reply box when it asks for one, and its buttons. */
    static void ussd(String text) {
        boolean input = text.matches("(?s)(.*\\s)?\\d{1,2}[.:)]\\s.*|.*[Ee]nter.*");
        AccessibilityNodeInfo root = node("android.app.AlertDialog", null);
        shadowOf(root).addChild(node("android.widget.TextView", text));
        if (input) shadowOf(root).addChild(node("android.widget.EditText", null));
        for (String b : input ? new String[]{"Cancel", "Send"} : new String[]{"OK"}) {
            AccessibilityNodeInfo button = node("android.widget.Button", b);
            button.setClickable(true);
            shadowOf(root).addChild(button);
        }
        for (int i = 0; i < root.getChildCount(); i++) root.getChild(i).setSealed(true);
        root.setSealed(true);
        pause(200); // the service answers at most one screen per 150 ms of wall-clock time
        ((ShadowAccessibilityService) Shadow.extract(service)).setRootInActiveWindow(root);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.android.phone");
        service.onAccessibilityEvent(e);
        later(1000);
        // A message without a reply box is closed once read (OK pressed).
        if (!input) ((ShadowAccessibilityService) Shadow.extract(service)).setRootInActiveWindow(null);
    }

    private static AccessibilityNodeInfo node(String cls, String text) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName("com.android.phone");
        n.setClassName(cls);
        n.setText(text);
        return n;
    }

    /** Safaricom's menus for the 250MB offer up to paying with airtime, then its answer (if any). */
    static void sell(String answer) {
        ussd("Enter phone number to buy for");
        ussd("Bingwa Data: 1. 1GB 1hr @Sh19 2. 250MB 24hrs @Sh20 3. 750MB+50SMS @Sh50 0. Back");
        ussd("Pay with 1. Airtime 2. M-PESA");
        if (answer != null) ussd(answer);
    }

    static void sold(String number) {
        sell("You have successfully purchased 250MB data valid for 24 hours for " + number + ".");
    }

    /** The last SMS the selling SIM sent, as "to: text" (cleared once read), or null. */
    static String sms() {
        ShadowSmsManager sim = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        ShadowSmsManager.TextSmsParams p = sim.getLastSentTextMessageParams();
        sim.clearLastSentTextMessageParams();
        return p == null ? null : p.getDestinationAddress() + ": " + p.getText();
    }

    static String status(long id) {
        String[] o = db().orderById(id);
        return o == null ? null : o[6];
    }

    /** Lets the clock run, running whatever falls due. */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real seconds pass, for what the app times by the wall clock. */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        later(0);
    }

    /** Waits (up to 20 s) for work the app does on its own threads. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return;
            pause(50);
        }
        throw new AssertionError("still waiting");
    }

    /**
     * Waits for the next alarm set for the receiver and delivers it, unless the app's own timer for
     * the same job got there first and cancelled it; false when none is set.
     */
    static boolean alarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (!receiver.getName().equals(i.getComponent().getClassName())) continue;
            // Only the elapsed-time clock can be run forward; wall-clock alarms are delivered now.
            if (a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                later(Math.max(0, a.triggerAtTime - SystemClock.elapsedRealtime()));
            }
            if (alarms.getScheduledAlarms().contains(a)) alarms.fireAlarm(a);
            later(0);
            return true;
        }
        return false;
    }
}
