/*
 * Checks an SMS verification code and, once the code passes, sends the team-join request carried
 * by a QR code. The QR JSON from the intent is parsed into qrCodeTeamModel. The send button checks
 * the code length, checkConnected guards each request, and CheckSMSApi's success callback triggers
 * HCWJointTeamApi. That call's success picks a follow-up dialog and saves the returned data, and
 * dialog and activity results then open password entry or finish the screen.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.barcode.QrCodeTeamModel;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.api.CheckSMSApi;
import net.elrivex.mysos.network.api.HCWJointTeamApi;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

public class SMSVerificationActivity extends BarcodeControllerActivity
        implements View.OnClickListener
        , ConfirmDialogFragment.ConfirmDialogFragmentCallback
        , CheckSMSApi.CheckSMSApiCallback
        , HCWJointTeamApi.HCWJointTeamApiCallback {

    /**
     * Extras read in onCreate: the QR code JSON and the agreement flag, which is copied into the
     * model as "1" or "0".
     */
    public static final String KEY_QR_CODE_STRING = "KEY_QR_CODE_STRING";
    public static final String KEY_AGREE_FLG = "KEY_AGREE_FLG";
    private static final String TAG = SMSVerificationActivity.class.getSimpleName();

    private HCWJointTeamApi hcwJointTeamApi;
    private CheckSMSApi checkSMSApi;

    EditText verificationCode;
    private String qrCodeString;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification);
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(R.string.SmsVerification);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);
        verificationCode = findViewById(R.id.verification_code);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            qrCodeString = bundle.getString(KEY_QR_CODE_STRING);
            // Gson maps the QR JSON onto the model; the raw string is also kept for
            // checkTeamIdMatches.
            qrCodeTeamModel = new Gson().fromJson(qrCodeString, QrCodeTeamModel.class);
            // Without a KEY_AGREE_FLG extra, getBoolean returns false, so agreeFlg becomes "0".
            qrCodeTeamModel.agreeFlg = bundle.getBoolean(KEY_AGREE_FLG) ? "1" : "0";
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.send_btn:
                if (!validateVerificationCode()) {
                    showVerificationCodeErrorDialog();
                } else {
                    execCheckSMSApi();
                }
                break;
        }
    }

    private boolean validateVerificationCode() {
        if (verificationCode == null) {
            return false;
        }

        // Only a minimum length of 4 is checked, not the content: "123" fails, while "1234" or
        // "12345" passes.
        if (verificationCode.getText().toString().length() < 4) {
            return false;
        }

        return true;
    }

    private void showVerificationCodeErrorDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.InvalidVerificationCode));
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * Returns false when offline, after showing a non-cancelable error whose OK closes this
     * screen, so the caller skips its request.
     */
    private boolean checkConnected() {
        if (!Util.isConnected(SMSVerificationActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SMSVerificationActivity.this);
            builder.setMessage(new StringBuilder(getString(R.string.SysServerErr))
                    .append("\n")
                    .append(getString(R.string.SysWave))
                    .toString());
            builder.setPositiveButton(R.string.OK, (dialog, which) -> finish());
            builder.setCancelable(false);
            builder.show();
            return false;
        }
        return true;
    }

    @Override
    public void onCancel(Bundle args) {
    }

    @Override
    public void onPositive(Bundle args) {
        // Pattern 4 leads to password entry under request code 5; any other confirmation closes
        // the screen, and null args do nothing.
        if (args != null) {
            if (args.containsKey("KEY_JOINT_TEAM_PATTERN_4")) {
                Intent intent = new Intent(this, PasswordInputActivity.class);
                intent.putExtra("CALL_FROM_SMS_VERIFICATION", 0);
                startActivityForResult(intent, 5);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onNegative(Bundle args) {

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes 0 and 5 close this screen on OK or cancel; other request or result codes
        // go to the parent class.
        if (requestCode == 0
                && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            finish();
        } else if (requestCode == 5
                && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void execCheckSMSApi() {
        if (checkConnected()) {
            // The notification confirm flag is set before the request is sent, whatever its
            // outcome.
            PreferenceUtil.setNotificationConfirmFlg(this, true);
            checkSMSApi = new CheckSMSApi(this, this, false);
            checkSMSApi.execCheckSMSApi(verificationCode.getText().toString(), false);
        }
    }

    @Override
    public void checkSMSApiSuccessful(JSONObject json) {
        // The team-join request is sent only after the SMS code is accepted.
        execHCWJointTeamApi();
    }

    @Override
    public void checkSMSApiError(ErrorResponse response) {
        // Shows a fixed server error message rather than details from response; the team-join
        // error below follows the same pattern.
        checkSMSApi.webApi.setErrDspCaller(true);
        checkSMSApi.webApi.ShowError(getString(R.string.SysServerErr));
    }

    @Override
    public void checkSMSApiCancel(JSONObject json) {
    }

    @Override
    public void checkSMSApiResponseError(JSONObject json) {
    }

    private void execHCWJointTeamApi() {
        if (checkConnected()) {
            hcwJointTeamApi = new HCWJointTeamApi(this, this, false);
            hcwJointTeamApi.execHCWJointTeamApi(qrCodeTeamModel, false);
        }
    }

    @Override
    public void hcwJointTeamApiSuccessful(JSONObject json) {
        // Four cases by team-id authentication and whether the QR carries a teamId: auth with no
        // teamId shows pattern 2; no auth, with or without a teamId, shows nothing; auth with a
        // teamId shows pattern 4 only when checkTeamIdMatches fails.
        if (Common.isTeamIdAuth(SMSVerificationActivity.this)
                && TextUtils.isEmpty(qrCodeTeamModel.teamId)) {
            showJointTeamSuccessfulDialog("KEY_JOINT_TEAM_PATTERN_2");
        } else if ((!Common.isTeamIdAuth(SMSVerificationActivity.this)
                && !TextUtils.isEmpty(qrCodeTeamModel.teamId))) {
        } else if (Common.isTeamIdAuth(SMSVerificationActivity.this)
                && !TextUtils.isEmpty(qrCodeTeamModel.teamId)) {
            if (!checkTeamIdMatches(qrCodeString)) {
                showJointTeamSuccessfulDialog("KEY_JOINT_TEAM_PATTERN_4");
            }
        }
        // The response is saved in every case, after any dialog has been requested.
        Common.saveOutServiceData(SMSVerificationActivity.this, WebAPI.WebAPIs.HCWJointTeam, json);
    }

    @Override
    public void hcwJointTeamApiError(ErrorResponse response) {
        hcwJointTeamApi.webApi.setErrDspCaller(true);
        hcwJointTeamApi.webApi.ShowError(getString(R.string.SysServerErr));
    }

    @Override
    public void hcwJointTeamApiCancel(JSONObject json) {
    }

    @Override
    public void hcwJointTeamApiResponseError(JSONObject json) {
    }

}
