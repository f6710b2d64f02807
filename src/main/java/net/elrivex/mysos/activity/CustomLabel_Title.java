package net.elrivex.mysos.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

//見出し(タイトル)を出力するカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Title extends CustomParent {

    //コンストラクタ
    public CustomLabel_Title(Context context) {
        super(context);
        // A large bold title, centred, on a light grey band.
        getTextView().setTextSize(22);
        getTextView().setTypeface(null, Typeface.BOLD);
        getTextView().setGravity(Gravity.CENTER_HORIZONTAL);
        getTextView().setBackgroundColor(Color.rgb(238, 238, 238));
        addView(getTextView());
    }
}
