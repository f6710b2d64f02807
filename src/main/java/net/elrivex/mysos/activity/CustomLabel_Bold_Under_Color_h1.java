/*
 * Builds a bold 20 sp red heading over a red rule, and holds the colours and the underline helper
 * that the other underlined labels share.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

//太字で下に色付きの線を引いて大見出し(h1)を出力するカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Bold_Under_Color_h1 extends CustomParent {

    /** The guide's heading red. */
    static final int RED = Color.rgb(204, 0, 0);
    /** Rule under the smaller headings. */
    static final int GRAY = Color.rgb(204, 204, 204);

    //コンストラクタ
    public CustomLabel_Bold_Under_Color_h1(Context context) {
        super(context);
        underline(this, 20, RED, RED);
    }

    //太字にして文字色と下線を付け、ラベルと下線を登録
    static void underline(CustomParent label, float size, int textColor, int lineColor) {
        label.getTextView().setTextSize(size);
        label.getTextView().setTypeface(null, Typeface.BOLD);
        label.getTextView().setTextColor(textColor);
        // The text goes in before the rule so the rule follows it; calling this twice on one label
        // would re-add a TextView that already has a parent, which Android rejects.
        label.addView(label.getTextView());
        View line = new View(label.getContext());
        line.setBackgroundColor(lineColor);
        label.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
    }
}
