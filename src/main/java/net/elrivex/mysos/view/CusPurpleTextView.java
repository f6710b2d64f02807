package net.elrivex.mysos.view;

import android.content.Context;

/**
 * Emergency guide row of urgency 1, resuscitation (心肺): colour #7B3F98, flag urgency1.
 */
public class CusPurpleTextView extends DealContentView {

    public CusPurpleTextView(Context context) {
        super(context, "#7B3F98", 1);
    }
}
