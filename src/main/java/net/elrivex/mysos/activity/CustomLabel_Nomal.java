package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;

//通常の本文を出力するカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Nomal extends CustomParent {

    //コンストラクタ
    public CustomLabel_Nomal(Context context) {
        super(context);
        // Plain body text; its TextView may be given links (getTextView).
        getTextView().setTextSize(16);
        getTextView().setTextColor(Color.BLACK);
        addView(getTextView());
    }
}
