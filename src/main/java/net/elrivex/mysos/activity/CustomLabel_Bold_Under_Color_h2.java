/*
 * A bold 18 sp black heading over a red rule, built by the h1 label's underline helper; it differs
 * from h1_2 only in being 2 sp smaller.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;

//太字で下に色付きの線を引いて中見出し(h2)を出力するカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Bold_Under_Color_h2 extends CustomParent {

    //コンストラクタ
    public CustomLabel_Bold_Under_Color_h2(Context context) {
        super(context);
        // Black text over a red rule.
        CustomLabel_Bold_Under_Color_h1.underline(this, 18, Color.BLACK, CustomLabel_Bold_Under_Color_h1.RED);
    }
}
