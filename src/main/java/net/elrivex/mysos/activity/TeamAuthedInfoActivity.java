/*
 * Shows the mail address stored through PreferenceUtil and an underlined link that opens
 * ChangePasswordActivity with PRESET_TEXT_NO set to 1. The result is set to RESULT_CANCELED at
 * creation, so leaving with the back button reports a cancel. A result of 101 for START_AUTH is
 * passed to this screen's own caller, and the screen then closes.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;

/***
 * 認証済みIDのログイン情報表示画面
 * メールアドレスの表示と、パスワード変更画面への遷移を行う
 */
public class TeamAuthedInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    /** 認証画面のリクエストコード */
    private static int START_AUTH = 100;

    /**
     * 認証済みIDのメールアドレス
     */
    private TextView authedMail = null;

    /**
     * パスワード変更ボタン
     */
    private TextView passwordChangeHearBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_authed_info);

        // 戻るボタン
        findViewById(R.id.img_back).setOnClickListener(this);
        // 画面ヘッダーTITLE
        final TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(R.string.TeamID_title_LoginInfo);

        authedMail = (TextView) findViewById(R.id.authed_mail);
        // PreferenceUtilより取得
        String autedMailAddr = PreferenceUtil.getMailAddr(this.getApplicationContext());
        authedMail.setText(autedMailAddr);
        // アンダーラインセット
        this.passwordChangeHearBtn = (TextView) findViewById(R.id.passwoed_change_button);
        passwordChangeHearBtn.setText(TextUtil.setUnderLine(passwordChangeHearBtn.getText().toString()));
        passwordChangeHearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Util.delayAlfaBack(v);
                // パスワード変更画面へ
                Intent intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                // ChangePasswordActivity is started with startActivity, not for a result, so this
                // screen gets nothing back from it.
                intent.putExtra("PRESET_TEXT_NO", 1);
                startActivity(intent);
            }
        });
        // 戻るアクション
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        // 戻るボタン処理
        switch (v.getId()) {
            case R.id.img_back:
                // 前画面へ戻る
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 認証フローのイベントクローズ
        if (requestCode == START_AUTH && resultCode == 101) {
            // Passes 101 back unchanged so the screen that opened this one receives the same code.
            setResult(101);
            finish();
        }
    }
}
