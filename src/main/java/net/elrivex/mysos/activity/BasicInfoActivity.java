/*
 * Edits the user's gender, birthday, height and weight, prefilled from PreferenceUtil in onCreate.
 * The birthday button opens a date picker that updates the shared calendar field, which onCreate
 * seeds and callUser later reads. Save runs checkInput first; only when it passes does callUser
 * send the values through WebAPI.User. Preferences for gender, height and weight are written only
 * after a response whose status is 0, and the activity then finishes.
 */
package net.elrivex.mysos.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also handles the positive button of an information dialog by closing the screen.
 */
public class BasicInfoActivity extends BaseFragmentActivity
        implements View.OnClickListener, InformationDialogFragment.InformationDialogFragmentCallback {

    EditText mEditHeight, mEditWeight;
    RadioGroup mRadioGender;
    Button btnBirthday;
    TextView tvErr;
    /**
     * Holds the chosen birthday: seeded from preferences or 1970-01-01 in onCreate, changed by the
     * picker, read when saving.
     */
    Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_info);

        TextView mTextViewTitle = (TextView) findViewById(R.id.title);
        ImageButton mButtonBack = (ImageButton) findViewById(R.id.img_back);
        TextView mTextViewSavePager = (TextView) findViewById(R.id.new_save_button);
        mEditHeight = (EditText) findViewById(R.id.basic_info_edit_height);
        mEditWeight = (EditText) findViewById(R.id.basic_info_edit_weight);
        btnBirthday = findViewById(R.id.basic_info_birthday_select);
        mRadioGender = findViewById(R.id.basic_info_gender);
        tvErr = findViewById(R.id.basic_text_err);

        mTextViewSavePager.setVisibility(View.VISIBLE);

        mButtonBack.setOnClickListener(this);
        mTextViewSavePager.setOnClickListener(this);
        btnBirthday.setOnClickListener(this);

        mTextViewTitle.setText(R.string.BasicInfo);

        // An empty stored sex is replaced by "0" in preferences, while the radio choice below
        // still tests the value read here: "1" or "0" select male, any other value selects female.
        String strSex = PreferenceUtil.getSex(this);
        if (strSex.equals("")) {
            PreferenceUtil.putSex(this, "0");
        }

        if (strSex.equals("1") || strSex.equals("0")) {
            mRadioGender.check(R.id.basic_info_radio_male);
        } else {
            mRadioGender.check(R.id.basic_info_radio_female);
        }

        if (!PreferenceUtil.getBirthDay(this).equals("")) {
            btnBirthday.setText(Common.getBirthdayDisplayString(PreferenceUtil.getBirthDay(this), this));
        }

        calendar = Calendar.getInstance();
        String birthday = PreferenceUtil.getBirthDay(this);
        if (birthday != null && !birthday.equals("")) {
            calendar = Util.getCalendarDateFormat("yyyy/MM/dd", birthday);
            btnBirthday.setText(Common.getBirthdayDisplayString(PreferenceUtil.getBirthDay(this), this));
        } else {
            // With no stored birthday the picker starts at 1970-01-01 but the button text stays
            // empty, so checkInput rejects saving until a date is picked.
            calendar.set(calendar.YEAR, 1970);
            calendar.set(calendar.MONTH, Calendar.JANUARY);
            calendar.set(calendar.DAY_OF_MONTH, 1);
            btnBirthday.setText("");
        }

        mEditHeight.setText(PreferenceUtil.getHeight(this));
        mEditWeight.setText(PreferenceUtil.getWeight(this));

        // Puts the cursor after the prefilled text in each field.
        mEditHeight.setSelection(mEditHeight.getText().length());
        mEditWeight.setSelection(mEditWeight.getText().length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.new_save_button:
                if (checkInput()) {
                    callUser();
                }
                break;
            case R.id.basic_info_birthday_select:
                // Changes the process-wide default locale to the app's locale before the dialog is
                // built; it stays changed after the dialog closes.
                Locale.setDefault(Common.getLocale(this));

                // Picker months are zero-based like Calendar, so choosing 5 March 1990 gives
                // monthOfYear 2, matching Calendar.MARCH. The label is built the same way as in
                // onCreate, by formatting through the API date string.
                DatePickerDialog.OnDateSetListener callBack = (view, year, monthOfYear, dayOfMonth) -> {
                    Button btnBirthday = (Button) v;
                    calendar.set(year, monthOfYear, dayOfMonth);
                    btnBirthday.setText(Common.getBirthdayDisplayString(Common.toApiDateString(calendar.getTime()), this));
                };

                // Opens at the calendar's current date: the stored birthday, the last pick, or
                // 1970-01-01.
                DatePickerDialog dialog = new DatePickerDialog(this, R.style.SpinnerDatePickerStyle, callBack, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH));

                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Collects every message before deciding, so an empty height and weight with a birthday set
     * shows two messages together. Only emptiness is checked; the numbers are not parsed here.
     */
    private boolean checkInput() {
        ArrayList<String> errors = new ArrayList<String>();

        boolean isBirthday = true;
        boolean isHeight = true;
        boolean isWeight = true;

        String birthday = btnBirthday.getText().toString().trim();
        String height = mEditHeight.getText().toString().trim();
        String weight = mEditWeight.getText().toString().trim();

        // With no stored birthday the button starts empty, which counts as not selected too.
        if (birthday.isEmpty() || birthday.equals(getString(R.string.Common_PleaseSelect))) {
            isBirthday = false;
            errors.add(getString(R.string.NotInputBirthday));
        }

        if (height.equals("")) {
            isHeight = false;
            errors.add(getString(R.string.NotInputHeight));
        }
        if (weight.equals("")) {
            isWeight = false;
            errors.add(getString(R.string.NotInputWeight));
        }

        if (isBirthday && isHeight && isWeight) {
            tvErr.setText("");
            tvErr.setVisibility(View.GONE);
            return true;
        } else {
            tvErr.setText(Util.makeErrorText(errors));
            tvErr.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * The response listener is attached before the request is sent so every outcome reaches it.
     */
    private void callUser() {
        final WebAPI webApi = new WebAPI(BasicInfoActivity.this);

        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs target, JSONObject responseObj) {
                try {
                    // Sex, height and weight are saved only when status.status is 0; an error
                    // status is shown, nothing more is stored and the screen stays open.
                    if (responseObj.getJSONObject("status").getInt("status") == 0) {
                        // Gender is sent and stored as "1" for the male button and "2" for any
                        // other selection.
                        PreferenceUtil.putSex(BasicInfoActivity.this, mRadioGender.getCheckedRadioButtonId() == R.id.basic_info_radio_male ? "1" : "2");
                        Date date = calendar.getTime();
                        PreferenceUtil.putBirthDay(BasicInfoActivity.this, Common.toApiDateString(date));
                        PreferenceUtil.putHeight(BasicInfoActivity.this, mEditHeight.getText().toString().trim());
                        PreferenceUtil.putWeight(BasicInfoActivity.this, mEditWeight.getText().toString().trim());
                        Toast.makeText(BasicInfoActivity.this, getString(R.string.CommonSaved), Toast.LENGTH_SHORT).show();
                        finish();

                    } else {
                        // An error status is shown through WebAPI and nothing else is saved.
                        webApi.ShowError(responseObj);
                        Log.d("TenantInputActivity", "TenantCodeCheck:ERR40011");
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs target, ErrorResponse error) {
                webApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject Object) {
            }


        };

        // The birthday is stored before the request goes out, so it remains saved even if the
        // server rejects the update or the call fails.
        String birthday = Common.toApiDateString(calendar.getTime());
        PreferenceUtil.putBirthDay(this, birthday);

        // Height and weight are sent as typed, while the success path stores them trimmed.
        webApi.User(
                Common.getLocale(this).getLanguage(),
                mRadioGender.getCheckedRadioButtonId() == R.id.basic_info_radio_male ? "1" : "2",
                birthday, mEditHeight.getText().toString(), mEditWeight.getText().toString()
        );

    }

    /**
     * Closes the screen when the user confirms an information dialog.
     */
    @Override
    public void onInformationPositive(Bundle arguments) {
        finish();
    }

}
