/*
 * Small view animations for the home screen: a looping pulse, a number count-up, a staggered
 * slide-in and a brief flash. Every helper first checks enabled(), so turning off system
 * animations skips the motion. When it does, countUp still shows its final value and the other
 * helpers leave the view as it is.
 */
package com.weltaren;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

final class HomeMotion {
    private HomeMotion() {}

    static boolean enabled(Context c) {
        try {
            // A duration scale of 0 means animations are off in system settings; if reading it
            // throws, the decision falls to the API check below.
            float scale = Settings.Global.getFloat(c.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            if (scale == 0f) return false;
        } catch (Exception ignored) {}
        // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older versions count as
        // enabled.
        return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    }

    static void pulse(View view, long cycle) {
        if (view == null || !enabled(view.getContext())) return;
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.35f);
        // Each reverse leg is half a cycle, so fading out and back takes one full cycle, with each
        // leg at least 300 ms; a cycle of 1000 gives 500 ms legs.
        anim.setDuration(Math.max(300L, cycle / 2));
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                if (!anim.isStarted()) anim.start();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                anim.cancel();
                v.setAlpha(1f);
                // The listener removes itself on detach, so a later reattach does not restart the
                // pulse.
                v.removeOnAttachStateChangeListener(this);
            }
        });
        if (view.isAttachedToWindow()) anim.start();
    }

    static void countUp(TextView view, int from, int to, Format f) {
        if (view == null) return;
        // A negative start, or an end not above the start, skips the animation and shows the final
        // value.
        if (from < 0 || to <= from || !enabled(view.getContext())) {
            view.setText(f.text(to));
            return;
        }
        view.setText(f.text(from));
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        // Duration grows with the distance: 0 to 200 takes 550 ms, and any distance of 550 or more
        // is capped at 900 ms.
        anim.setDuration(Math.min(900L, 350L + (to - from)));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> view.setText(f.text((int) a.getAnimatedValue())));
        anim.start();
    }

    static void slideIn(View view, int stagger) {
        if (view == null || !enabled(view.getContext())) return;
        float d = view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        // The view starts 10 dp low, scaled by screen density.
        view.setTranslationY(10f * d);
        view.animate().alpha(1f).translationY(0f)
                .setStartDelay(stagger * 60L).setDuration(260L)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    static void flash(View view) {
        if (view == null || !enabled(view.getContext())) return;
        view.setAlpha(0.45f);
        view.animate().alpha(1f).setDuration(420L).start();
    }

    interface Format { String text(int value); }
}
