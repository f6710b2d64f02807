/*
 * Shows a bold 18 sp red label with a full-width red rule added ahead of it.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

//太字で上に色付きの線を引いてラベルを出力する機能をもつカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Bold_Top_Color extends CustomParent {

    //コンストラクタ
    public CustomLabel_Bold_Top_Color(Context context) {
        super(context);
        getTextView().setTextSize(18);
        getTextView().setTypeface(null, Typeface.BOLD);
        getTextView().setTextColor(CustomLabel_Bold_Under_Color_h1.RED);
        View line = new View(context);
        line.setBackgroundColor(CustomLabel_Bold_Under_Color_h1.RED);
        // The rule is added before the text, so it comes first in the layout; its height is 4
        // pixels, not dp.
        addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4));
        addView(getTextView());
    }
}
