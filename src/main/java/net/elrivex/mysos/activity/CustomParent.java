/*
 * Vertical LinearLayout that wraps one padded TextView and passes text and size calls to it.
 * Subclasses style the view with getTextView and then attach it themselves, either through
 * addView() with no arguments or addView(getTextView()). The view is created from getContext()
 * during field initialisation, once super(context) has run.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

//テキストカスタムを拡張するにあたっての基礎構造
//ラベルを直接扱えないので、これをLinearLayoutで囲んだものがカスタムクラスへとなる
public class CustomParent extends LinearLayout {
    //初期化
    private TextView text = new TextView(getContext());

    //コンストラクタ
    public CustomParent(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so the 10 on each side does not scale with screen density.
        text.setPadding(10, 10, 10, 10);                  //テキスト上下左右に余白
    }

    //テキストをレイアウトに追加
    public void addView() {
        addView(text);
    }

    //テキストビューを取得
    public TextView getTextView() {
        return text;
    }

    //テキストを設定
    public void setText(String str) {
        text.setText(str);
    }

    //テキストを取得
    public String getText() {
        return (String) text.getText();
    }

    //テキストのサイズを設定
    public void setTextSize(float size) {
        text.setTextSize(size);
    }

    //テキストのサイズを取得
    public float getTextSize() {
        return text.getTextSize();
    }
}
