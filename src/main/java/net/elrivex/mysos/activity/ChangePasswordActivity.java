package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.inputfilter.TeamIdPasswordInputFilter;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.ValidationUtil;

import org.json.JSONObject;

/**
 * Changes the password of the logged-in Team ID (api/password_change.aspx), from the account
 * screen TeamAuthedInfoActivity. The new password must pass the Team ID password check.
 */
public class ChangePasswordActivity extends BaseFragmentActivity {

    private EditText currentPassword;
    private EditText newPassword;
    private EditText newPasswordConfirm;
    private TextView[] captions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.change_password_mail)).setText(PreferenceUtil.getMailAddr(this));
        currentPassword = findViewById(R.id.current_password);
        newPassword = findViewById(R.id.new_password);
        newPasswordConfirm = findViewById(R.id.new_password_confirm);
        captions = new TextView[]{findViewById(R.id.current_password_caption), findViewById(R.id.new_password_caption),
                findViewById(R.id.new_password_confirm_caption)};
        InputFilter[] filters = {new TeamIdPasswordInputFilter()};
        newPassword.setFilters(filters);
        newPasswordConfirm.setFilters(filters);

        findViewById(R.id.change_password_submit).setOnClickListener(v -> {
            // A request already under way shows its progress dialog; no second one is sent.
            if (fm.findFragmentByTag(WebAPI.TAG_API_PROGRESS) == null) {
                inputCheck();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.sendTrackingData(this, Constants.TRACKING_NAME.CHANGE_PASSWORD_CAT_STR);
    }

    /**
     * Checks in the order PasswordInputActivity does: all fields filled, then the new password's
     * format, then that both new entries match and differ from the current password. The failed
     * fields' captions turn red and the messages are listed in one dialog.
     */
    private void inputCheck() {
        String current = currentPassword.getText().toString();
        String password = newPassword.getText().toString();
        String confirm = newPasswordConfirm.getText().toString();
        boolean[] failed = new boolean[captions.length];
        StringBuilder message = new StringBuilder();

        String[] inputs = {current, password, confirm};
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].isEmpty()) {
                failed[i] = true;
                TextUtil.addMissingMsg(message, getString(R.string.EnterPassword));
            }
        }
        if (message.length() == 0 && !ValidationUtil.teamIdPasswordFormatCheck(password)) {
            failed[1] = true;
            TextUtil.addMissingMsg(message, getString(R.string.PasswordFormatError));
        }
        if (message.length() == 0 && !password.equals(confirm)) {
            failed[1] = true;
            failed[2] = true;
            TextUtil.addMissingMsg(message, getString(R.string.PasswordMismatchError));
        }
        if (message.length() == 0 && password.equals(current)) {
            failed[1] = true;
            TextUtil.addMissingMsg(message, getString(R.string.act_password_unchanged));
        }
        for (int i = 0; i < captions.length; i++) {
            captions[i].setTextColor(failed[i] ? Color.RED : Color.BLACK);
        }
        if (message.length() != 0) {
            new AlertDialog.Builder(this).setMessage(message.toString()).setPositiveButton(R.string.OK, null).show();
            return;
        }
        changePassword(current, password);
    }

    private void changePassword(String current, String password) {
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiName, JSONObject json) {
                // A failed status has been shown by the check; the form stays for another try.
                if (!webApi.CheckStatus(json)) {
                    return;
                }
                // The stored password is the one the app logs in with again.
                PreferenceUtil.setPassWord(ChangePasswordActivity.this, password);
                Common.sendTrackingEvent(ChangePasswordActivity.this, Constants.TRACKING_NAME.CHANGE_PASSWORD_CAT_STR,
                        "", Constants.TRACKING_NAME.UPDATE_LAB_STR);
                new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setMessage(R.string.act_password_changed)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, (dialog, which) -> finish())
                        .show();
            }

            @Override
            public void onError(WebAPI.WebAPIs apiName, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject json) {
                // The cancel comes from the status check, which has shown the error.
            }
        };
        webApi.refreshTokenListener = code -> webApi.PasswordChange(current, password);
        webApi.PasswordChange(current, password);
    }
}
