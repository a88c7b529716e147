package com.weltaren;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/** Window colours shared by every screen. Window flags such as FLAG_SECURE are left as they are. */
public final class AppUi {
    private AppUi() {}

    public static void applyWindow(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Ui.BRAND_INK);
        window.setNavigationBarColor(Ui.GROUND);
        window.getDecorView().setBackgroundColor(Ui.GROUND);
    }
}
