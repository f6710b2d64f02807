/*
 * Takes a mail address and requests a password-reset mail for it through WebAPI, then swaps the
 * input area for a completion view with instructions. callMailSendApi checks the trimmed address
 * for emptiness and format, and rejects the stored logged-in address, before sending. A passing
 * server status leads to mailSended, which changes the title, buttons and explanatory text. The
 * back, false and close buttons all just finish the screen.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReissue extends BaseFragmentActivity implements View.OnClickListener, InformationDialogFragment.InformationDialogFragmentCallback {

    private static final String TAG_INFORMATION_DIALOG = "TAG_INFORMATION_DIALOG";

    /**
     * Views that mailSended switches: the mail area is hidden, the answer area shown, back hidden
     * and close shown.
     */
    private TextView titleView = null;
    private View mailAddrArea = null;
    private View answerArea = null;
    private ImageButton backButton = null;
    private ImageButton closeButton = null;
    private TextView explanatoryNotes = null;

    private EditText mailEditText;
    private Button trueButton;
    private WebAPI webApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reissue);


        mailAddrArea = findViewById(R.id.mail_addr_area);
        answerArea = findViewById(R.id.answer_area);
        // The answer area stays hidden until the mail has been sent.
        answerArea.setVisibility(View.GONE);
        backButton = (ImageButton)findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);

        titleView.setText(R.string.TeamID_title_PasswordReissue);
        mailEditText = (EditText) findViewById(R.id.mailEditText);
        trueButton = (Button)findViewById(R.id.btn_true);
        trueButton.setOnClickListener(this);
        findViewById(R.id.btn_false).setOnClickListener(this);
        explanatoryNotes = (TextView) findViewById(R.id.explanatory_notes);

        setup();
    }
    private void setup() {
        mailEditText.setEnabled(true);
        mailEditText.setFocusable(true);
        trueButton.setText(R.string.TeamID_title_PasswordReissue_EmailSend);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.img_back){
            finish();
        }else if(v.getId() == R.id.btn_true){
            // Hides the soft keyboard for the tapped button's window before sending.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            callMailSendApi();
        }else if(v.getId() == R.id.btn_false || v.getId() == R.id.close_button){
            finish();
        }
    }


    /**
     * メール送信処理呼出
     */
    void callMailSendApi(){
        String inputMail = mailEditText.getText().toString().trim();
        String loggedInMail = PreferenceUtil.getMailAddr(getApplicationContext());
        // An empty or malformed address shows ERR21009, and one equal to the stored address shows
        // SameLoginEmailAddress; only a different valid address is sent.
        if(!inputMail.isEmpty() &&  ValidationUtil.mailAddressFormatCheck(inputMail)){

            if (inputMail.equals(loggedInMail)) {
                easyDialogShow(R.string.SameLoginEmailAddress, TAG_INFORMATION_DIALOG);
            } else {
                webApi = new WebAPI(this);

                webApi.responseListener = new WebAPI.ResponseListener() {
                    @Override
                    public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                        try {
                            if (webApi == null) { return; }
                            webApi.EndCalls();

                            String msg = null;

                            // Same rule as the other screens: a null msg means success, "" shows
                            // nothing, and other codes are mapped by getCallDataRestoreErr.
                            if (!webApi.CheckStatus(response)) {
                                JSONObject statusInfo = response.getJSONObject("status");
                                String code = statusInfo.getString("code");
                                if (code.contains("ERR")) {
                                    msg ="";
                                } else {
                                    msg = getCallDataRestoreErr(response);
                                }
                            }

                            if (msg == null) {
                                mailSended();
                            } else if (!msg.isEmpty()) {
                                webApi.ShowError(msg);
                            }
                        } catch (Exception e) {
                            // Any exception while reading the response is logged and shown as
                            // ERR00001.
                            LogEx.d("MySOS", Log.getStackTraceString(e));
                            webApi.ShowError("ERR00001");
                        }
                    }

                    @Override
                    public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                        webApi.ShowError(error);
                    }

                    @Override
                    public void onCancel(JSONObject cancelResponse) {}
                };
                // Re-read and trimmed on the same call, so the value matches inputMail; the
                // token-refresh retry reuses it.
                final String inputText = mailEditText.getText().toString().trim();

                // トークン更新の必要時は更新後にメール送信する
                webApi.refreshTokenListener = code -> webApi.PasswordReset(inputText);
                webApi.PasswordReset(inputText);
            }

        }else{
            easyDialogShow(R.string.ERR21009,TAG_INFORMATION_DIALOG);
        }
    }

    /**
     * メール送信完了画面
     */
    void mailSended(){

        // Swaps the input area for the answer area, and the back button for the close button.
        mailAddrArea.setVisibility(View.GONE);
        answerArea.setVisibility(View.VISIBLE);

        titleView.setText("　　"+getString(R.string.TeamID_title_EmailSend_completed));

        backButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        StringBuilder stringBuilder = new StringBuilder();

        // The address is shown as typed (untrimmed), followed by a blank line and five description
        // lines, each ending in a newline.
        stringBuilder.append(mailEditText.getText());
        stringBuilder.append("\n\n");
        stringBuilder.append(getString(R.string.TeamID_EmailSend_Description_001) + "\n");
        stringBuilder.append(getString(R.string.TeamID_EmailSend_Description_002) + "\n");
        stringBuilder.append(getString(R.string.TeamID_EmailSend_Description_003) + "\n");
        stringBuilder.append(getString(R.string.TeamID_EmailSend_Description_004) + "\n");
        stringBuilder.append(getString(R.string.TeamID_EmailSend_Description_005) + "\n");

        explanatoryNotes.setText(stringBuilder);

        // The tracking event is sent only after a successful send.
        Common.sendTrackingEvent(this, Constants.TRACKING_NAME.PASSWORD_REISSUE_CAT_STR, "", Constants.TRACKING_NAME.PASSWORD_REISSUE_LAB_STR);
    }

    /**
     * エラーレスポンスコードの変換
     * @param jsonObject 変換前
     * @return 変換後
     */
    String getCallDataRestoreErr(JSONObject jsonObject) {
        // Same mapping as in PasswordInputActivity: "ERR60" plus the code names the string,
        // ERR00001 is the fallback, and "" is returned on a JSON error; the application context is
        // used for the lookup.
        String msg = "";
        String errCode = "";
        try {
            JSONObject status = jsonObject.getJSONObject("status");
            errCode = status.getString("code");
            errCode = "ERR60" + errCode;
            msg = Common.getString(errCode, this.getApplicationContext());
            if (TextUtils.isEmpty(msg)) {
                msg = Common.getString(R.string.ERR00001, this.getApplicationContext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

}
