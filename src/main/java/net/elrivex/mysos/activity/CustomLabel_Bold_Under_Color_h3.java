package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;

//太字で下に色付きの線を引いて小見出し(h3)を出力するカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Bold_Under_Color_h3 extends CustomParent {

    //コンストラクタ
    public CustomLabel_Bold_Under_Color_h3(Context context) {
        super(context);
        // Link-blue text (the index entries that jump to their section) over a grey rule.
        CustomLabel_Bold_Under_Color_h1.underline(this, 16, Color.rgb(0, 102, 204), CustomLabel_Bold_Under_Color_h1.GRAY);
    }
}
