package com.weltaren;

import android.view.View;

/**
 * Click handler for an unmatched item. The long, offer and string are bound at construction, so
 * every click passes the same three values.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda868 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ Offer f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda868(MainActivity mainActivity, long longValue, Offer offer, String str) {
        this.f$0 = mainActivity;
        this.f$1 = longValue;
        this.f$2 = offer;
        this.f$3 = str;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showUnmatched$181$com_weltaren_MainActivity(this.f$1, this.f$2, this.f$3, view);
    }
}
