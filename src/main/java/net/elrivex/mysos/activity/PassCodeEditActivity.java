package net.elrivex.mysos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.PreferenceUtil;

/**
 * Sets the app's passcode from the settings: the new code is entered twice and, when both match,
 * stored and the passcode turned on (RESULT_OK). PassCodeInputActivity then asks for it.
 */
public class PassCodeEditActivity extends BaseFragmentActivity {

    private EditText codeField;
    private TextView messageText;
    private TextView errorText;
    /** The first entry, or null while it is asked for. */
    private String firstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_code);

        ((TextView) findViewById(R.id.title)).setText(R.string.act_pass_code_title);
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        messageText = findViewById(R.id.pass_code_message);
        messageText.setText(R.string.act_pass_code_new_message);
        errorText = findViewById(R.id.pass_code_error);
        codeField = findViewById(R.id.pass_code_field);
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PassCodeInputActivity.PASS_CODE_LENGTH) {
                    onCodeEntered(s.toString());
                }
            }
        });
    }

    private void onCodeEntered(String code) {
        if (firstCode == null) {
            firstCode = code;
            errorText.setText("");
            messageText.setText(R.string.act_pass_code_confirm_message);
            codeField.setText("");
            return;
        }
        if (!firstCode.equals(code)) {
            // Both entries are asked for again.
            firstCode = null;
            errorText.setText(R.string.act_pass_code_mismatch);
            messageText.setText(R.string.act_pass_code_new_message);
            codeField.setText("");
            return;
        }
        PreferenceUtil.setPassCodeValue(this, code);
        PreferenceUtil.setPassCodeState(this, true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
