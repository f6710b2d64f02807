/*
 * Label view that adds its padded TextView in a larger 18sp size and prefixes two spaces to every
 * text it sets.
 */
package net.elrivex.mysos.activity;

import android.content.Context;

//インデントタグを付けてラベルを出力する機能をもつカスタムテキスト
//ラベルを直接扱えないので、LinearLayoutで囲む形でラベルを設定させるためのクラス
public class CustomLabel_Indent extends CustomParent {

    //コンストラクタ
    public CustomLabel_Indent(Context context) {
        super(context);
        getTextView().setTextSize(18);              //文字サイズをちょっと大きめに
        addView(getTextView());                   //ビューを登録
    }

    //インデントタグをつけてラベルを追加
    @Override
    public void setText(String str) {
        // Two leading spaces act as the indent, so getText returns the text with them.
        super.setText("  " + str);
    }
}
