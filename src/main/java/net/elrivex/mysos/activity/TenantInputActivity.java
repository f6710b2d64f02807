/*
 * Takes a tenant code, checks it with the server and then opens registration or login. Each button
 * first requires a non-empty code and then tells callTenantCodeCheck which screen to open: 0 opens
 * RegisterTeamIdActivity for REQUEST_REGIST_FINISH, and 1 opens TeamAuthenticationActivity for
 * REQUEST_LOGIN_FINISH. A successful registration returns an ID and password, which go with the
 * code to TeamAuthenticationActivity, again for REQUEST_LOGIN_FINISH. A login that finishes with
 * 101 opens TopMenuActivity and closes this screen.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * テナントコード入力画面
 */
public class TenantInputActivity extends BaseFragmentActivity implements View.OnClickListener {

    // 認証画面のリクエストコード
    public static final int REQUEST_LOGIN_FINISH = 1000;
    // 初回起動経路フラグのキー
    public static final String INITIAL_LAUNCH_ROUTE = "INITIAL_LAUNCH_ROUTE";

    // 新規登録画面のリクエストコード
    public static final int REQUEST_REGIST_FINISH = 1001;

    /** テナントコード**/
    private EditText etCode = null;

    /** 新規登録ボタン**/
    private Button btnNext = null;

    /** ログインボタン**/
    private Button btnLogin = null;

    /** エラー表示**/
    private TextView tvErr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_input);

        etCode = (EditText) findViewById(R.id.tenant_code_edit);
        btnNext = (Button) findViewById(R.id.tenant_new_register_btn);
        btnLogin = (Button) findViewById(R.id.tenant_login_btn);
        tvErr = (TextView) findViewById(R.id.tenant_text_err);

        init();
    }

    private void init() {
        btnNext.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 認証画面からの遷移
        if (requestCode == REQUEST_LOGIN_FINISH) {
            // Result 101 follows a login started here, whether it came straight from the login
            // button or after registration; any other result leaves the user on this screen.
            switch (resultCode) {
                case 101:

                    // メイン画面へ
                    Intent toMain = new Intent(getApplication(), TopMenuActivity.class);
                    toMain.putExtra("bundle_state_init_flag", true);
                    // Both flags are set to true so TopMenuActivity can tell it was reached from
                    // this first-launch flow.
                    toMain.putExtra(INITIAL_LAUNCH_ROUTE, true);
                    startActivity(toMain);
                    finish();
                    break;
            }
        } else if (requestCode == REQUEST_REGIST_FINISH) {
            switch (resultCode) {
                case RESULT_OK:
                    Bundle bundle = data.getExtras();
                    // The ID and password are read from the registration result and passed on
                    // unchanged.
                    String useid = bundle.getString("CALL_NEW_REGIST_ID");
                    String userpass = bundle.getString("CALL_NEW_REGIST_PASS");

                    // 画面遷移処理
                    Intent intent = new Intent(getApplication(), TeamAuthenticationActivity.class);

                    // The code is read from the field again at this point, so it must still hold
                    // the value that passed the tenant check.
                    intent.putExtra("CALL_NEW_REGIST", "AA");
                    intent.putExtra("CALL_NEW_REGIST_ID", useid);
                    intent.putExtra("CALL_NEW_REGIST_PASS", userpass);
                    // コードのset
                    intent.putExtra("CALL_NEW_REGIST_CODE", etCode.getText().toString());

                    startActivityForResult(intent, REQUEST_LOGIN_FINISH);
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tenant_new_register_btn:
                if (checkInput()) {
                    callTenantCodeCheck(0);
                }
                break;
            case R.id.tenant_login_btn:
                if (checkInput()) {
                    callTenantCodeCheck(1);
                }
                break;
        }
    }

    private boolean checkInput(){
        boolean validFlag = true;
        // Only an empty string fails here; spaces pass and are left to the server check.
        if(etCode.getText().toString().equals("")) {
            validFlag = false;
            tvErr.setVisibility(View.VISIBLE);
        }else {
            tvErr.setVisibility(View.GONE);
        }
        return validFlag;
    }

    //--------------------------------------------------
    // テナントコードチェックAPI
    //--------------------------------------------------

    private void callTenantCodeCheck(final int next) {
        final WebAPI webAPI = new WebAPI( this);
        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs a, JSONObject response) {
                // ERR40011 is checked before CheckStatus, so that status gets ShowError with its
                // own code and no screen opens.
                try {
                    // 存在しないテナントコードのステータス
                    if (response.get("status").toString().contains("ERR40011")) {
                        webAPI.ShowError("ERR40011");
                        return;
                    }

                    // next chooses the screen to open; if CheckStatus fails, no screen is opened.
                    if (webAPI.CheckStatus(response)) {
                        Intent intent;

                        switch(next) {
                            case 0: // TeamID 新規作成へ
                                intent = new Intent(getApplication(), RegisterTeamIdActivity.class);
                                intent.putExtra("CALL_NEW_REGIST_CODE", etCode.getText().toString());
                                startActivityForResult(intent, REQUEST_REGIST_FINISH);
                                break;
                            case 1:
                                intent = new Intent(getApplication(), TeamAuthenticationActivity.class);
                                intent.putExtra("CALL_NEW_REGIST_CODE", etCode.getText().toString());
                                startActivityForResult(intent, REQUEST_LOGIN_FINISH);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A reply without a status field ends here; the exception is only logged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs a, ErrorResponse error) {
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject jsonObject) {
            }
        };

        // The code is sent exactly as typed, without trimming.
        webAPI.TenantCodeCheck(etCode.getText().toString());
    }
}
