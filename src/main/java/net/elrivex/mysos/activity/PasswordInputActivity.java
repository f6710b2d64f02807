/*
 * Lets the signed-in user set a password for the mail address shown at the top and register it
 * with the server. It then hands the address and password to the team authentication screen for
 * automatic login. inputCheck checks both fields (required, then format, then match), colours the
 * captions, focuses the first bad field and shows a dialog; callUpdateTeamId is reached only when
 * no message was collected. On a successful response isApiSuccess is set and a confirmation dialog
 * opens. onInformationPositive uses the flag to tell that dialog from a validation dialog before
 * calling registered. The result that the authentication screen returns through onActivityResult
 * decides whether this screen closes.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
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
import net.elrivex.mysos.inputfilter.TeamIdPasswordInputFilter;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordInputActivity extends BaseFragmentActivity implements View.OnClickListener, InformationDialogFragment.InformationDialogFragmentCallback {

    /**
     * One tag serves both the validation dialog and the success dialog; onInformationPositive
     * tells them apart by isApiSuccess.
     */
    private static final String TAG_INFORMATION_DIALOG = "TAG_INFORMATION_DIALOG";

    private TextView loggedInMySosIdText;
    private EditText passwordEditText;
    private EditText passwordConfEditText;
    private Button submitButton;
    private TextView passwordDescLayout;
    private WebAPI webApi;
	/**
	 * Request code for the authentication screen; onActivityResult matches it as the literal 103.
	 */
	private static int CALL_AUTH_FROM_SMS_VERIFICATION = 103;

    /**
     * エラー表示するキャプションの表示場所のenum
     */
    enum CaptionPosition {
        /**
         * PASS1 is the password field and PASS2 is the confirmation field.
         */
        PASS1,
        PASS2
    }

    /**
     * パスワード1の入力欄、キャプション
     */
    private TextView passwordEditTextCap = null;

    /**
     * パスワード2の入力欄、キャプション
     */
    private TextView passwordConfEditTextCap = null;

    /**
     * APIの結果
     * true：成功
     * false：失敗
     */
    private boolean isApiSuccess = false;

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_input);

        findViewById(R.id.img_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.PwRegScreen);

        loggedInMySosIdText = findViewById(R.id.mysos_id_text);
        // Keeps the shown address across recreation. This matters because the stored mail address
        // is cleared at the end of onCreate, and registered() reads the address back from this
        // view.
        loggedInMySosIdText.setFreezesText(true);
        String mailAddr = PreferenceUtil.getMailAddr(getApplicationContext());
        loggedInMySosIdText.setText(mailAddr);

        submitButton = (Button) findViewById(R.id.btn_true);
        submitButton.setText(R.string.Common_Send);
        submitButton.setOnClickListener(this);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordConfEditText = (EditText) findViewById(R.id.passwordConfEditText);
        passwordDescLayout = findViewById(R.id.passwordDescLayout);
        passwordEditTextCap = findViewById(R.id.passwordEditTextCap);
        passwordConfEditTextCap = findViewById(R.id.passwordConfEditTextCap);

        // Wraps the layout's description text in parentheses.
        passwordDescLayout.setText("("+passwordDescLayout.getText()+")");

        // Adds TeamIdPasswordInputFilter after the password field's existing filters and applies
        // that same list to both fields. The confirmation field therefore gets the password
        // field's filters and loses its own. The list is one longer than inputFilters, so toArray
        // allocates a new array instead of filling inputFilters.
        InputFilter[] inputFilters = passwordEditText.getFilters();
        List<InputFilter> inputFilterList = new ArrayList<>(Arrays.asList(inputFilters));
        inputFilterList.add(new TeamIdPasswordInputFilter());
        passwordEditText.setFilters(inputFilterList.toArray(inputFilters));
        passwordConfEditText.setFilters(inputFilterList.toArray(inputFilters));

        // Starts with no success pending, hides the info button and clears the stored mail address
        // once it is on screen.
        isApiSuccess = false;
        findViewById(R.id.info_Button).setVisibility(View.INVISIBLE);
        PreferenceUtil.setMailAddr(PasswordInputActivity.this, "");

    }

    @Override
    public void onClick(View v) {
    	if(v.getId() == R.id.img_back){
			finish();
    	}else if(v.getId() == R.id.btn_true){
    		Util.delayAlfaBack(this.submitButton);
            // Checking and sending run only while no fragment tagged TAG_API_PROGRESS exists, so
            // taps made while one is shown are ignored.
            if (fm.findFragmentByTag("TAG_API_PROGRESS") == null) {
                inputCheck();
            }
    	}
    }

    /**
     * 入力内容のチェック
     */
    void inputCheck(){
        // Resets both captions to black first, so only this run's errors remain red.
        changeCaptionColor(CaptionPosition.PASS1, true);
        changeCaptionColor(CaptionPosition.PASS2, true);

        StringBuilder warringText = new StringBuilder();
        // Index 0 flags the password field and index 1 flags the confirmation field; the flags
        // drive focus below.
        boolean[] warringFlag = {false, false};

        String password = passwordEditText.getText().toString();
        String passwordConf = passwordConfEditText.getText().toString();

        //必須チェック
        if (password.isEmpty()){
            changeCaptionColor(CaptionPosition.PASS1, false);
            TextUtil.addMissingMsg(warringText, getString(R.string.EnterPassword));
            warringFlag[0] = true;
        }
        if (passwordConf.isEmpty()){
            changeCaptionColor(CaptionPosition.PASS2, false);
            TextUtil.addMissingMsg(warringText, getString(R.string.EnterPassword));
            warringFlag[1] = true;
        }

        // Format is checked only when both fields are filled, and equality only when both pass the
        // format check. For example, an empty password with a malformed confirmation reports only
        // the required message.
        if (warringText.length() == 0) {
            // パスワードフォーマットチェック
            if(!ValidationUtil.teamIdPasswordFormatCheck(password)){
                changeCaptionColor(CaptionPosition.PASS1, false);
                TextUtil.addMissingMsg(warringText, getString(R.string.PasswordFormatError));
                warringFlag[0] = true;
            }
            if(!ValidationUtil.teamIdPasswordFormatCheck(passwordConf)){
                changeCaptionColor(CaptionPosition.PASS2, false);
                TextUtil.addMissingMsg(warringText, getString(R.string.PasswordFormatError));
                warringFlag[1] = true;
            }

            //入力値の比較
            if(warringText.length() == 0){
                // password is already non-empty here; a mismatch marks both fields red and
                // flagged.
                if(!password.isEmpty() && !password.equals(passwordConf)){
                    changeCaptionColor(CaptionPosition.PASS1, false);
                    changeCaptionColor(CaptionPosition.PASS2, false);
                    TextUtil.addMissingMsg(warringText, getString(R.string.PasswordMismatchError));
                    warringFlag[0] = true;
                    warringFlag[1] = true;
                }

            }
        }
        if (warringText.length() != 0) {

            // 後ろの項目から順にフォーカスし、最終的に先頭のエラー項目にフォーカスを残す
            for (int i = warringFlag.length - 1; i >= 0; i--) {
                if (warringFlag[i]) {
                    TextView editText = null;
                    switch (i) {
                        case 0:
                            editText = passwordEditText;
                            break;
                        case 1:
                            editText = passwordConfEditText;
                            break;
                    }
                    if (editText != null) {
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();
                    }
                }
            }

            // The dialog cannot be cancelled, so the user must press OK. That reaches
            // onInformationPositive, which does nothing while isApiSuccess is false.
            InformationDialogFragment informationDialogFragment
                    = InformationDialogFragment.getInstance(warringText.toString(), R.string.OK, 0, null);
            informationDialogFragment.setCancelable(false);
            showDialogFragment(informationDialogFragment, TAG_INFORMATION_DIALOG);
            return;
        }else{
            callUpdateTeamId();
        }
    }


    /**
     * キャプションの色変更
     * @param clickPosition キャプションの対象
     * @param isRegular 正常:true 異常:false
     */
    void changeCaptionColor(CaptionPosition clickPosition, boolean isRegular){
        // Picks the caption for the position, then sets it black when valid and red when invalid.
        TextView editTextCaption = null;
        switch (clickPosition){
            case PASS1:
                editTextCaption = passwordEditTextCap;
                break;
            case PASS2:
                editTextCaption = passwordConfEditTextCap;
                break;
        }

        if (isRegular){
            editTextCaption.setTextColor(Color.BLACK);
        }else{
            editTextCaption.setTextColor(Color.RED);
        }
    }


    /**
     * ID・パスワード記憶API呼出
     */
    private void callUpdateTeamId(){

        // A new WebAPI for each call; the field lets the callbacks reach it.
        webApi = new WebAPI(this);

        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {

                try {

                    if (webApi == null) { return; }
                    webApi.EndCalls();

                    String msg = null;

                    // msg stays null only when CheckStatus passes, which is the only path to
                    // success. On failure, a code containing "ERR" yields an empty message, which
                    // shows nothing here. Any other code is mapped through getCallDataRestoreErr
                    // and shown.
                    if (!webApi.CheckStatus(response)) {
                        JSONObject status = response.getJSONObject("status");
                        String code = status.getString("code");
                        if (code.contains("ERR")) {
                            msg = "";
                        } else {
                            msg = getCallDataRestoreErr(response);
                        }
                    }
                    if (msg == null) {
                        // Set before the dialog opens so that its OK button triggers the login
                        // hand-off.
                        isApiSuccess = true;
                        InformationDialogFragment informationDialogFragment
                                = InformationDialogFragment.getInstance(getString(R.string.TeamID_Title_Regist_SendConfirmationEmail),
                                R.string.OK, 0, null);
                        informationDialogFragment.setCancelable(false);
                        showDialogFragment(informationDialogFragment, TAG_INFORMATION_DIALOG);
                    }else if (!msg.isEmpty()) {
                        webApi.ShowError(msg);
                    }
                } catch (Exception e) {
                    // Any exception, such as a response without status or code, is logged and
                    // reported as ERR00001.
                    LogEx.d("MySOS", Log.getStackTraceString(e));
                    webApi.ShowError("ERR00001");
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject cancelResponse) {
            }

        };
        // The password is captured once, so the retry after a token refresh sends the same value.
        final String password=passwordEditText.getText().toString();
        // トークン更新の必要時は更新後にid/passを保存する
        webApi.refreshTokenListener = code -> webApi.UpdateTeamId(password);
        webApi.UpdateTeamId(password);

    }

    /**
     * ID・パスワードの記憶後、自動ログイン
     */

    private  void registered(){
        // Passes the shown address, the password field's current text and the stored tenant code
        // to TeamAuthenticationActivity; CALL_NEW_REGIST always carries "AA".
        Intent loginIntent = new Intent(getApplicationContext(), TeamAuthenticationActivity.class);
        loginIntent.putExtra("CALL_NEW_REGIST","AA");
        loginIntent.putExtra("CALL_NEW_REGIST_ID",loggedInMySosIdText.getText().toString());
        loginIntent.putExtra("CALL_NEW_REGIST_PASS", passwordEditText.getText().toString());
        loginIntent.putExtra("CALL_NEW_REGIST_CODE", PreferenceUtil.getTenantCode(getApplicationContext()));
        startActivityForResult(loginIntent, CALL_AUTH_FROM_SMS_VERIFICATION);
    }


    /**
     * エラーレスポンスコードの変換
     * @param jsonObject 変換前
     * @return 変換後
     */
    String getCallDataRestoreErr(JSONObject jsonObject) {
        // Prefixes the server code with "ERR60" and looks up a string by that name, e.g. code "12"
        // becomes "ERR6012". An empty lookup falls back to the ERR00001 text. A JSON error returns
        // "", which callers treat as nothing to show.
        String msg = "";
        String errCode = "";
        try {
            JSONObject status = jsonObject.getJSONObject("status");
            errCode = status.getString("code");
            errCode = "ERR60" + errCode;
            msg = Common.getString(errCode, this);
            if (TextUtils.isEmpty(msg)) msg = Common.getString(R.string.ERR00001, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    @Override
    public void onInformationPositive(Bundle params) {
        // Acts only for the success dialog; the flag is cleared first so a repeat OK does not send
        // tracking or log in twice.
        if (isApiSuccess) {
            isApiSuccess = false;
            Common.sendTrackingEvent(PasswordInputActivity.this, Constants.TRACKING_NAME.TEAM_UPDATE_SETTING_CAT_STR, "", Constants.TRACKING_NAME.UPDATE_LAB_STR);

            // ID・パスワードの記憶後、自動ログイン処理
            registered();
        }
    }
    /**
     * アクティビティからの戻り
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data data
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 103:
                // Closes when the authentication screen returns 101 or is cancelled; any other
                // result leaves this screen open.
                if(resultCode == 101 || resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
        }
    }
}
