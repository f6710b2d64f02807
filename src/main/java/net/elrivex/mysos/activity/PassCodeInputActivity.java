package net.elrivex.mysos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.PreferenceUtil;

/**
 * Asks for the app's passcode. As the lock (no extras), shown when the app returns to the
 * foreground, it lets the user on only with the right code; back sends the app to the
 * background. From the settings ("setting_pass"), the right code turns the passcode off and
 * returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class PassCodeInputActivity extends BaseFragmentActivity {

    static final int PASS_CODE_LENGTH = 4;

    private boolean settingMode;
    private EditText codeField;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_code);
        settingMode = getIntent().getBooleanExtra("setting_pass", false);

        ((TextView) findViewById(R.id.title)).setText(R.string.act_pass_code_title);
        ((TextView) findViewById(R.id.pass_code_message)).setText(R.string.act_pass_code_input_message);
        View back = findViewById(R.id.img_back);
        back.setVisibility(settingMode ? View.VISIBLE : View.INVISIBLE);
        back.setOnClickListener(v -> onBackPressed());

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
                // The code is checked as soon as all its digits are in.
                if (s.length() == PASS_CODE_LENGTH) {
                    checkCode(s.toString());
                }
            }
        });
    }

    private void checkCode(String code) {
        if (!code.equals(PreferenceUtil.getPassCodeValue(this))) {
            errorText.setText(R.string.act_pass_code_wrong);
            codeField.setText("");
            return;
        }
        if (settingMode) {
            PreferenceUtil.setPassCodeState(this, false);
            PreferenceUtil.setPassCodeValue(this, "");
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (settingMode) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // The lock stays on top; the app only leaves the screen.
            moveTaskToBack(true);
        }
    }
}
