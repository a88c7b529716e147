package com.weltaren;

import android.view.View;

import java.util.List;

/**
 * Order-results click handler. The int and both strings are fixed at construction, while the list
 * is shared, so items added or removed later are visible on click.
 */
public final class OrderRowClick implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final List rows;
    public final String query;
    public final String status;

    public OrderRowClick(MainActivity activity, int index, List rows, String query, String status) {
        this.activity = activity;
        this.index = index;
        this.rows = rows;
        this.query = query;
        this.status = status;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openOrderRow(this.index, this.rows, this.query, this.status, view);
    }
}
