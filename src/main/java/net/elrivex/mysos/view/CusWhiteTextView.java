package net.elrivex.mysos.view;

import android.content.Context;

/**
 * Emergency guide row of urgency 5, not urgent (非緊急): colour #FFFFFF, flag urgency5.
 */
public class CusWhiteTextView extends DealContentView {

    public CusWhiteTextView(Context context) {
        super(context, "#FFFFFF", 5);
    }
}
