/*
 * Shows the agreement text of a ConnectServiceDataItem in a WebFragment and reports back to the
 * caller whether the user consented. The item arrives as a Serializable intent extra; without it
 * the screen closes at once with a false result. The consent button, shown only when the item
 * allows it, returns true. The back arrow, the device back key and the offline alert all return
 * false. Every exit through appFinish sets RESULT_OK, so callers must read KEY_CONSENT_RESULT
 * rather than the result code.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.WebFragment;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.ConnectServiceDataItem;

public class ConsentStatementWebActivity extends BaseFragmentActivity implements View.OnClickListener {
    //--------------------------------------------------
    // field
    //--------------------------------------------------
    private static final String TAG = "ConsentStatementWebActivity";

    private ConnectServiceDataItem connectServiceDataItem;

    public static final String KEY_CONSENT_HISTORY_ITEM = "key_consent_history_item";
    /**
     * Boolean result extra: true only after the consent button is tapped, false on every other
     * exit through appFinish.
     */
    public static final String KEY_CONSENT_RESULT = "key_consent_result";

    //--------------------------------------------------
    // protected method
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent_history_web);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.Common_ContentOfAgreement));
        //戻る
        ImageButton btBack = (ImageButton) findViewById(R.id.img_back);
        btBack.setOnClickListener(this);

        // データの取得
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            connectServiceDataItem = (ConnectServiceDataItem) extras.getSerializable(KEY_CONSENT_HISTORY_ITEM);
        }
        // Missing extras or a missing item end the activity with a false result before any button
        // is bound.
        if (connectServiceDataItem == null) {
            appFinish(false);
            return;
        }

        Button consentButton = (Button) findViewById(R.id.consentButton);
        consentButton.setOnClickListener(this);
        consentButton.setVisibility(connectServiceDataItem.isConsentEnable() ? View.VISIBLE : View.GONE);

        // When offline, no web fragment is added, and the alert's OK button finishes the screen
        // with a false result.
        if (checkConnected()) {
            // WebViewでステイトメントの表示
            WebFragment fragment = WebFragment.newInstance(connectServiceDataItem.getContentAgreement(), false);
            fragment.setWebSettingOverview(false);
            // The fragment is added only on first creation; after a recreate, the fragment manager
            // restores the fragment it already holds.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.consentButton) {
            // The button is disabled at once and re-enabled after EXECUTABLE_INTERVAL (2000 ms),
            // so further taps within that window do nothing.
            v.setEnabled(false);

            // タップ処理
            appFinish(true);

            //一度クリックしたら、ボタン押下させないようにする
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(() -> {
                //一度クリックして、2秒後に解除
                v.setEnabled(true);
            }, EXECUTABLE_INTERVAL);
            v.setOnClickListener(this);
        } else if (id == R.id.img_back) {
            appFinish(false);
        }
    }

    // 実行不可にする秒数
    private static final long EXECUTABLE_INTERVAL = 2000L;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 端末のBackボタン押下時は結果を返して終了
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always reports no consent and skips super, so appFinish replaces the
            // default back handling.
            appFinish(false);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Packs the consent flag into the result intent and finishes. Any caller of this activity gets
     * RESULT_OK together with this boolean extra.
     */
    private void appFinish(boolean isConsent) {
        // 選択結果返す
        Intent intent = new Intent();
        intent.putExtra(KEY_CONSENT_RESULT, isConsent);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // アプリ復帰時のネットワーク再確認
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            checkConnected();
        }
    }

    /**
     * ネットワーク未接続
     *
     * @return true:接続 false:未接続
     */
    private boolean checkConnected() {
        if (!Util.isConnected(this)) {
            // ネットワークエラー
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(new StringBuilder(getString(R.string.SysServerErr)).append("\n")
                    .append(getString(R.string.SysWave)).toString());
            // アラートダイアログのボタンがクリックされた時に呼び出されるコールバック
            alertDialogBuilder.setPositiveButton(R.string.OK, (dialog, which) ->
                    appFinish(false)
            );
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
            return false;
        }
        return true;
    }

}
