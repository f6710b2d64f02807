/*
 * A bold 16 sp black heading over the grey rule; it differs from the h3 label only in text colour,
 * and both use the h1 underline helper.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;

//太字で下に色付きの線を引いて小見出し(h3)を黒字で出力するカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Bold_Under_Color_h3_2 extends CustomParent {

    //コンストラクタ
    public CustomLabel_Bold_Under_Color_h3_2(Context context) {
        super(context);
        // Black text over a grey rule.
        CustomLabel_Bold_Under_Color_h1.underline(this, 16, Color.BLACK, CustomLabel_Bold_Under_Color_h1.GRAY);
    }
}
