package net.elrivex.mysos.view;

import android.content.Context;

/**
 * Emergency guide row of urgency 3, soon (準急): colour #F39800, flag urgency3.
 */
public class CusYellowTextView extends DealContentView {

    public CusYellowTextView(Context context) {
        super(context, "#F39800", 3);
    }
}
