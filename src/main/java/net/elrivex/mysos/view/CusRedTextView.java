package net.elrivex.mysos.view;

import android.content.Context;

/**
 * Emergency guide row of urgency 2, emergency (救急): colour #D4141A, flag urgency2.
 */
public class CusRedTextView extends DealContentView {

    public CusRedTextView(Context context) {
        super(context, "#D4141A", 2);
    }
}
