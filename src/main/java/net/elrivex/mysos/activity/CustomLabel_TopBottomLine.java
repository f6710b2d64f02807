/*
 * Frames a 16 sp black label between two 2-pixel red rules, adding rule, text, rule in that order.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

//上下に罫線を引いてラベルを出力する機能をもつカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_TopBottomLine extends CustomParent {

    //コンストラクタ
    public CustomLabel_TopBottomLine(Context context) {
        super(context);
        getTextView().setTextSize(16);
        getTextView().setTextColor(Color.BLACK);
        // Each rule has to be a new View, because one view cannot be added to a layout twice, so
        // rule builds a fresh one on each call.
        addView(rule(context));
        addView(getTextView());
        addView(rule(context));
    }

    // A 2 px red rule across the label.
    private static View rule(Context context) {
        View line = new View(context);
        line.setBackgroundColor(CustomLabel_Bold_Under_Color_h1.RED);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        return line;
    }
}
