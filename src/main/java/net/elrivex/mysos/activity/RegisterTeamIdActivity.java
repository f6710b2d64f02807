/*
 * Runs a form where the user enters an email address and a password twice, validates them, and
 * sends them through WebAPI as either a new registration or an ID change. onCreate chooses the
 * mode from the starting intent's extras and sets a default result of RESULT_CANCELED. onClick
 * validates the fields and calls one of the two API methods. Their listeners set isApiSuccess and
 * show an information dialog. Pressing OK on that dialog lands in onInformationPositive, which
 * either returns the credentials to the caller or opens TeamAuthenticationActivity, whose result
 * onActivityResult turns into RESULT_OK.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.inputfilter.TeamIdPasswordInputFilter;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTeamIdActivity extends BaseFragmentActivity implements View.OnClickListener,
        InformationDialogFragment.InformationDialogFragmentCallback, TextWatcher {

    /**
     * START_REGIST is only compared against result codes in onActivityResult. CALL_AUTH and
     * CALL_AUTH_FROM_SMS_VERIFICATION are both the argument to registered() and request codes
     * matched in onActivityResult.
     */
    private static final int START_REGIST = 101;
    private static final int CALL_AUTH = 102;
    private static final int CALL_AUTH_FROM_SMS_VERIFICATION = 103;

    public static final String CALL_FROM_REGISTER_ACTIVITY_LINK = "CALL_FROM_REGISTER_ACTIVITY_LINK";
    /**
     * Intent extra holding the tenant code. onCreate reads it, and registered() sets it again when
     * opening the authentication screen.
     */
    public static final String CALL_NEW_REGIST_CODE = "CALL_NEW_REGIST_CODE";
    /**
     * Only the presence of this extra matters: it switches the screen into ID-change mode, and its
     * value is never read.
     */
    public static final String CALL_NEW_EMAIL = "CALL_NEW_EMAIL";

    private static final String TAG_INFORMATION_DIALOG = "TAG_INFORMATION_DIALOG";

    private EditText mailEditText; // Eメールアドレス入力フィールド
    private EditText passwordEditText; // パスワード入力フィールド
    private EditText passwordConfEditText; // パスワード入力フィールド（確認用）

    private TextView passwordDescLayout; // パスワード説明フィールド

    private Button trueButton; // 登録ボタン

    private WebAPI webApi; // WebAPI通信用

    /**
     * Gates onInformationPositive so that OK on the information dialog navigates only after a
     * successful response. onCreate resets it to false.
     */
    private boolean isApiSuccess = false; // API成功判定用

    /**
     * Chooses both the API call in onClick and the navigation in onInformationPositive.
     */
    private boolean updateTeamId = false; // TeamID更新か判定

    /**
     * Tenant code passed to Regist. It comes from the CALL_NEW_REGIST_CODE extra, otherwise from
     * PreferenceUtil.
     */
    private String mTenantCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mTenantCode = intent.getStringExtra(CALL_NEW_REGIST_CODE);
        }

        setContentView(R.layout.activity_register_team_id);

        // 戻るボタン
        findViewById(R.id.img_back).setOnClickListener(this);

        TextView txtView = (TextView) findViewById(R.id.title);
        txtView.setText(R.string.CommonTitle_newRegist);

        mailEditText = (EditText) findViewById(R.id.mailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordConfEditText = (EditText) findViewById(R.id.passwordConfEditText);

        // パスワード説明フィールド
        passwordDescLayout = (TextView) findViewById(R.id.passwordDescLayout);
        // Wraps whatever description the layout supplies in parentheses, so text X is shown as
        // (X).
        String newDesc = "(" + passwordDescLayout.getText() + ")"; // 説明文を()で囲う
        passwordDescLayout.setText(newDesc);

        // 登録ボタン
        trueButton = (Button) findViewById(R.id.btn_true);
        trueButton.setOnClickListener(this);
        trueButton.setText(R.string.Perform_Regist);

        // 閉じるボタン
        findViewById(R.id.btn_false).setOnClickListener(this);

        // テキスト入力フィールドの設定
        InputFilter[] inputFilters = passwordEditText.getFilters();
        // 配列 -> ArrayList
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(inputFilters));
        
        // Appended after the field's existing filters, so any filters set by the layout stay in
        // force.
        filterList.add(new TeamIdPasswordInputFilter());

        // ArrayList -> 配列
        InputFilter[] result = filterList.toArray(inputFilters);
        // InputFilterを設定
        passwordEditText.setFilters(result);
        // Both fields share the same filter array, so the confirmation field accepts exactly the
        // same characters as the password field.
        passwordConfEditText.setFilters(result);

        // On recreation the tenant code is read again from the starting intent's extra.
        if (savedInstanceState != null)
            mTenantCode = intent.getStringExtra(CALL_NEW_REGIST_CODE);
        if (mTenantCode == null) {
            // Starters without the code (settings, top menu, checkups, health data) register in the stored tenant.
            mTenantCode = PreferenceUtil.getTenantCode(this);
        }

        isApiSuccess = false;

        // The info button from the shared layout is hidden on this screen.
        findViewById(R.id.info_Button).setVisibility(View.GONE);
        // SMS認証またはメールアドレス変更から遷移した場合はID変更
        if (intent != null && (intent.hasExtra("CALL_FROM_SMS_VERIFICATION")
                || intent.hasExtra(CALL_NEW_EMAIL))) {
            // Either the CALL_FROM_SMS_VERIFICATION extra or CALL_NEW_EMAIL selects ID change;
            // without both, it is a new registration.
            updateTeamId = true;
        } else {
            updateTeamId = false;
        }

        // Back, close, or any finish before success reports RESULT_CANCELED; only registered() or
        // onActivityResult replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // 戻るボタン
            case R.id.img_back:
                finish();
                break;

            // 登録ボタン
            case R.id.btn_true:
                // Taps are ignored while a fragment tagged TAG_API_PROGRESS is present, so a
                // second tap during a request sends nothing.
                if (fm.findFragmentByTag("TAG_API_PROGRESS") == null) {
                    // The && short-circuits, so when the mail check fails the password is not
                    // checked and only one error dialog appears.
                    if (checkMailAddress() && checkPassword()) {
                        // ID変更の場合
                        if (updateTeamId) {
                            callUpdateTeamId();
                        } else { // 新規登録の場合
                            callRegistApi();
                        }
                    }
                }

                break;

            // 閉じるボタン
            case R.id.btn_false:
                finish();
                break;
        }

    }

    // 新規登録API実行
    void callRegistApi() {

        // A new WebAPI is created per submission and stored in the field, which the listener below
        // reads back.
        webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiId, JSONObject response) {
                String errorText = null;

                try {
                    if (webApi == null) {
                        return;
                    }
                    webApi.EndCalls();

                    // ステータス確認
                    if (!webApi.CheckStatus(response)) {

                        // ステータスコード取得
                        JSONObject status = response.getJSONObject("status");
                        // Example: a code containing ERR yields "", so no dialog appears here. Any
                        // other failing code, say 123, is looked up by getCallDataRestoreErr as
                        // ERR60123.
                        String code = status.getString("code");

                        // ステータスコードが失敗判定の場合
                        if (code.contains("ERR")) {
                            // errorText has three states. null means success, "" means failure
                            // with no dialog, and non-empty text is shown in the error dialog.
                            errorText = "";
                        } else {
                            // エラー定義ファイルからコードに対応した文言を返す
                            errorText = getCallDataRestoreErr(response);
                        }
                    }

                    if (errorText == null) {
                        // Set before the dialog is shown, so that its OK button proceeds in
                        // onInformationPositive.
                        isApiSuccess = true;

                        // 新規登録
                        // 「確認メールを送信しました」ダイアログ表示
                        InformationDialogFragment dialogFragment = InformationDialogFragment.getInstance(
                                getString(R.string.TeamID_Title_Regist_SendConfirmationEmail),
                                R.string.OK, 0, null);
                        // Not cancelable, so the user must press OK, which is what leads to
                        // onInformationPositive.
                        dialogFragment.setCancelable(false);
                        showDialogFragment(dialogFragment, TAG_INFORMATION_DIALOG);
                    } else if (!errorText.isEmpty()) {
                        // エラーダイアログ表示 (the text itself: ShowError takes a code)
                        showErrorDialog(errorText);
                    }

                } catch (Exception e) {
                    // Any exception, including a JSONException from a missing status or code,
                    // falls back to the generic ERR00001 dialog.
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                    showErrorDialog(getString(R.string.ERR00001));
                }
            }

            // Transport-level errors are shown by WebAPI.ShowError rather than by showErrorDialog.
            @Override
            public void onError(WebAPI.WebAPIs apiId, ErrorResponse result) {
                // エラーダイアログ表示
                webApi.ShowError(result);
            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };

        // 引数のため、テキスト取得
        String mailText = mailEditText.getText().toString(); // メール入力データ
        String passText = passwordEditText.getText().toString(); // パスワード入力データ

        // The values are read after validation passed, so the same mail and password that were
        // checked are sent together with the tenant code.
        webApi.Regist(mailText, passText, mTenantCode);
    }

    /**
     * ID変更API呼び出し処理.
     */
    private void callUpdateTeamId() {
        // Follows the same response handling as callRegistApi, but sends no tenant code and
        // retries after a token refresh.
        webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiId, JSONObject response) {
                String errorText = null;

                try {
                    if (webApi == null) {
                        return;
                    }
                    webApi.EndCalls();

                    // ステータス確認
                    if (!webApi.CheckStatus(response)) {

                        // ステータスコード取得
                        JSONObject status = response.getJSONObject("status");
                        String code = status.getString("code");

                        // ステータスコードが失敗判定の場合
                        if (code.contains("ERR")) {
                            errorText = "";
                        } else {
                            // エラー定義ファイルからコードに対応した文言を返す
                            errorText = getCallDataRestoreErr(response);
                        }
                    }

                    if (errorText == null) {
                        isApiSuccess = true;

                        // ID変更
                        // 「確認メールを送信しました」ダイアログ表示
                        InformationDialogFragment dialogFragment = InformationDialogFragment.getInstance(
                                getString(R.string.TeamID_Title_Regist_SendConfirmationEmail),
                                R.string.OK, 0, null);
                        dialogFragment.setCancelable(false);
                        showDialogFragment(dialogFragment, TAG_INFORMATION_DIALOG);
                    } else if (!errorText.isEmpty()) {
                        // エラーダイアログ表示 (the text itself: ShowError takes a code)
                        showErrorDialog(errorText);
                    }

                } catch (Exception e) {
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                    showErrorDialog(getString(R.string.ERR00001));
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs apiId, ErrorResponse result) {
                // エラーダイアログ表示
                webApi.ShowError(result);
            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };

        // 引数のため、テキスト取得
        String mailText = mailEditText.getText().toString(); // メール入力データ
        String passText = passwordEditText.getText().toString(); // パスワード入力データ

        // トークン更新後に再実行
        webApi.refreshTokenListener = code -> {
            // Resends the mail and password captured at tap time, so edits made to the fields
            // after the tap do not change the retry.
            webApi.UpdateTeamId(mailText, passText);
        };

        webApi.UpdateTeamId(mailText, passText);
    }

    // 画面遷移（登録完了後）
    private void registered(int callID) {
        // CALL_AUTH returns the credentials to the caller with RESULT_OK and finishes.
        // CALL_AUTH_FROM_SMS_VERIFICATION keeps this screen open and waits for the authentication
        // screen's result. Any other value does nothing.
        Intent intent = new Intent();
        Bundle data = new Bundle();

        if (callID == CALL_AUTH) {

            data.putString("CALL_NEW_REGIST_ID", mailEditText.getText().toString());
            data.putString("CALL_NEW_REGIST_PASS", passwordEditText.getText().toString());
            intent.putExtras(data);

            setResult(Activity.RESULT_OK, intent);
            finish();

        } else if (callID == CALL_AUTH_FROM_SMS_VERIFICATION) {
            Intent i = new Intent(getApplicationContext(), TeamAuthenticationActivity.class);

            // 認証画面へ
            i.putExtra("CALL_NEW_REGIST", "AA");
            i.putExtra("CALL_NEW_REGIST_ID", mailEditText.getText().toString());
            i.putExtra("CALL_NEW_REGIST_PASS", passwordEditText.getText().toString());
            // The tenant code sent on is read from preferences, not from mTenantCode.
            i.putExtra(CALL_NEW_REGIST_CODE, PreferenceUtil.getTenantCode(getApplicationContext()));
            // The request code is callID, so onActivityResult handles the result under
            // CALL_AUTH_FROM_SMS_VERIFICATION.
            startActivityForResult(i, callID);
           

        }
    }

    @Override
    public void onInformationPositive(Bundle arg) {

        // API成功時のみ処理実行
        if (isApiSuccess) {
            // メール送信したダイアログのOKボタン処理
            if (!updateTeamId) {
                // 新規登録の場合
                Common.sendTrackingEvent(this, Constants.TRACKING_NAME.TEAM_REGIST_SETTING_CAT_STR, "", Constants.TRACKING_NAME.REGIST_LAB_STR);
                // The new-registration path finishes immediately and hands the mail and password
                // back in the result extras.
                registered(CALL_AUTH);
            } else {
                // TeamID変更の場合
                Common.sendTrackingEvent(this, Constants.TRACKING_NAME.TEAM_UPDATE_SETTING_CAT_STR, "", Constants.TRACKING_NAME.UPDATE_LAB_STR);
                // The ID-change path opens TeamAuthenticationActivity instead of finishing.
                registered(CALL_AUTH_FROM_SMS_VERIFICATION);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // No extra state is saved, so onCreate rebuilds mTenantCode and updateTeamId from the
        // intent and resets isApiSuccess to false.
        super.onSaveInstanceState(savedInstanceState);
    }

    // エラー定義ファイルから名前を合わせた文言を返す
    String getCallDataRestoreErr(JSONObject object) {

        // Any JSONException returns "", which callers treat as a failure with no dialog.
        String text = "";
        Context context = this;

        try {

            JSONObject status = object.getJSONObject("status");
            String code = status.getString("code");

            // The string resource is looked up by a name built from the status code; for example,
            // code 123 becomes ERR60123.
            String errcode = "ERR60" + code;
            text = Common.getString(errcode, this);

            // When no text is found under that name, the generic ERR00001 message is used instead,
            // so a failing code still shows a dialog.
            if (TextUtils.isEmpty(text)) {
                String errcode00001 = String.valueOf(R.string.ERR00001);
                text = Common.getString(R.string.ERR00001, context);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return text;
    }

    // 遷移先画面からの結果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code or result not listed here leaves this screen open.
        switch (requestCode) {
            case CALL_AUTH:
                // Only RESULT_OK from this request code finishes this screen, passing RESULT_OK on
                // to its caller.
                if (resultCode == RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();

                }
                break;
            case CALL_AUTH_FROM_SMS_VERIFICATION:
                // RESULT_OK, RESULT_CANCELED and START_REGIST from the authentication screen all
                // close this screen with RESULT_OK. Any other result code keeps it open.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED || resultCode == START_REGIST) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }

    }

    // メールアドレスチェック
    private boolean checkMailAddress() {
        String regMail = mailEditText.getText().toString();

        // Input that is blank or whitespace-only fails here. The format check is applied to the
        // untrimmed text.
        if (regMail.trim().isEmpty() || !ValidationUtil.mailAddressFormatCheck(regMail)) {
            showErrorDialog(getString(R.string.ERR21009));
            return false;
        }
        return true;
    }

    // パスワードチェック
    private boolean checkPassword() {
        String passText = passwordEditText.getText().toString(); // パスワード入力データ
        String confPassText = passwordConfEditText.getText().toString(); // パスワード（確認用）データ

        // Passes only if the format check succeeds, the length is 8 to 20 inclusive, and the
        // confirmation matches exactly. For example, 7 characters fail, 20 pass and 21 fail. Every
        // failure shows the same PasswordMismatchError message.
        if (!ValidationUtil.teamIdPasswordFormatCheck(passText) || passText.length() < 8 || passText.length() > 20 || !passText.equals(confPassText)) {
            showErrorDialog(getString(R.string.PasswordMismatchError));
            return false;
        }
        return true;
    }

    // エラーダイアログの表示
    private void showErrorDialog(String str) {
        // The dialog has an OK button only, and setCancelable(false) means it closes only through
        // that button.
        DialogData dialogData = new DialogData();
        dialogData.setMessage(str);
        dialogData.setPositiveLabel(getResources().getString(R.string.OK),
                null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialogFragment = MySOSDialogFragment
                .newInstance(dialogData);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * All three TextWatcher callbacks are empty, so text changes trigger nothing in this class.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
