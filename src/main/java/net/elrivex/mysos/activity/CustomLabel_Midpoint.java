/*
 * Shows a 16 sp black line that starts with a katakana middle dot, U+30FB, which setText prepends
 * on each call, so setText("a") displays "・a".
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;

//行頭に中点(・)を付けてラベルを出力する機能をもつカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Midpoint extends CustomParent {

    //コンストラクタ
    public CustomLabel_Midpoint(Context context) {
        super(context);
        getTextView().setTextSize(16);
        getTextView().setTextColor(Color.BLACK);
        addView(getTextView());
    }

    //中点をつけてラベルを追加
    @Override
    public void setText(String str) {
        // getText() returns the point too.
        super.setText("\u30FB" + str);
    }
}
