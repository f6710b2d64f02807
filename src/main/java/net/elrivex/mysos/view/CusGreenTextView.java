package net.elrivex.mysos.view;

import android.content.Context;

/**
 * Emergency guide row of urgency 4, low (低): colour #517549, flag urgency4.
 */
public class CusGreenTextView extends DealContentView {

    public CusGreenTextView(Context context) {
        super(context, "#517549", 4);
    }
}
