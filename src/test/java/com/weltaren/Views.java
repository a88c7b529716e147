package com.weltaren;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views on a screen the way a user sees them: by their text. */
final class Views {
    private Views() {}

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Every visible text on the screen, one per line. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : all(root)) {
            if (v instanceof TextView && !(v instanceof EditText)) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.length() > 0) sb.append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /** The first visible TextView (or button) whose text equals the given one. */
    static TextView withText(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        throw new AssertionError("No view with text \"" + text + "\" in:\n" + texts(root));
    }

    static List<EditText> inputs(View root) {
        List<EditText> out = new ArrayList<>();
        for (View v : all(root)) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    /** The first visible input showing the hint. */
    static EditText input(View root, String hint) {
        for (EditText e : inputs(root)) if (e.getHint() != null && hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("No input with hint \"" + hint + "\" in:\n" + texts(root));
    }

    /** Clicks the view showing the text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        View v = withText(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
