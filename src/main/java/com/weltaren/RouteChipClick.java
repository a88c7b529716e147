package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Routing click handler. It passes two shared string arrays, a fixed string and a shared list,
 * with the clicked view last.
 */
public final class RouteChipClick implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] ids;
    public final String[] names;
    public final String code;
    public final List chips;

    public RouteChipClick(MainActivity activity, String[] ids, String[] names, String code, List chips) {
        this.activity = activity;
        this.ids = ids;
        this.names = names;
        this.code = code;
        this.chips = chips;
    }

    @Override
    public final void onClick(View view) {
        this.activity.pickRoute(this.ids, this.names, this.code, this.chips, view);
    }
}
