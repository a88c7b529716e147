package com.weltaren;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Hands the USSD screens met while capturing an offer's path from the accessibility service to the
 * screen that shows them; that screen answers through UssdAutomationService.captureChoose.
 */
public final class CaptureBridge {
    /** Receives each captured screen on the main thread. */
    public interface Listener {
        void onScreen(String text, List<OfferMatcher.Option> options, boolean freeText);
    }

    /** True from an answer until the next screen arrives. */
    public static volatile boolean waiting;
    /** When the last answer was sent or the last screen arrived. */
    public static volatile long stamp;
    public static volatile String screen = "";
    public static volatile List<OfferMatcher.Option> options;
    /** The screen asks for typed text (an input box with no numbered options). */
    public static volatile boolean freeText;
    public static volatile Listener listener;

    private CaptureBridge() {}

    public static void show(String text, List<OfferMatcher.Option> opts, boolean asksText) {
        screen = text == null ? "" : text;
        options = opts;
        freeText = asksText;
        waiting = false;
        stamp = System.currentTimeMillis();
        Listener l = listener;
        if (l != null) {
            String s = screen;
            new Handler(Looper.getMainLooper()).post(() -> l.onScreen(s, opts, asksText));
        }
    }
}
