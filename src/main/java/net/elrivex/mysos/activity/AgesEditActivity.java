/*
 * Registers a new AGEs value with a letter grade for a chosen date, or edits or deletes an
 * existing one. The "view_mode" extra "0" selects new-entry mode with a date picker; any other
 * value selects edit mode, which fills the fields from the "ages_data" extra and shows a delete
 * button. Save first runs checkInput and then callSetAge; delete asks for confirmation and then
 * runs callDelAge. Either call, on status 0, sets result 1 and finishes. A TextWatcher adds a
 * decimal point after the first typed character, and bInputFlg tracks whether it has done so.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.AgesHistoryDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AgesEditActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher {
    /**
     * The grade choices shown in the score dialog; the chosen one becomes btnScore's text.
     */
    private final CharSequence[] items = {"A", "B", "C", "D", "E"};

    Button btnDate;
    EditText etValue;
    Button btnScore;

    TextView tvDate, tvErr;

    // 更新、新規モード判定
    String mMode;

    // 編集判定用
    AgesHistoryDto dto = null;
    /**
     * Stays "" until the score button shows something other than the "please select" placeholder.
     */
    private String score = "";
    /**
     * Kept so the delete confirmation is not opened a second time while it is showing.
     */
    private AlertDialog mDialog;

    /**
     * Created only in new-entry mode; the date picker and the saved date both read it.
     */
    Calendar calendar;

    /**
     * True once the decimal point is in the text (or the edited value already had one);
     * afterTextChanged uses it to tell a first typed character from a value just cut back to one
     * character.
     */
    boolean bInputFlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ages_edit);

        TextView tvTitle = (TextView) findViewById(R.id.title);

        btnDate = (Button) findViewById(R.id.ages_edit_date);
        etValue = (EditText) findViewById(R.id.ages_edit_ages);
        btnScore = (Button) findViewById(R.id.ages_edit_score);

        tvDate = (TextView) findViewById(R.id.ages_text_date);
        tvErr = (TextView) findViewById(R.id.ages_text_err);

        ImageButton btnBack = (ImageButton) findViewById(R.id.img_back);
        TextView btnSave = (TextView) findViewById(R.id.new_save_button);
        Button btnDel = (Button) findViewById(R.id.ages_edit_delete);

        // リスナー設定
        btnBack.setOnClickListener(this);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setOnClickListener(this);
        etValue.addTextChangedListener(this);

        // 画面遷移
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mMode = bundle.getString("view_mode");
            dto = bundle.getParcelable("ages_data");
        }

        // A missing bundle or mode also leads to edit mode.
        if(mMode != null && mMode.equals("0")) {
            // 新規登録モード
            tvTitle.setText(getString(R.string.Register));

            btnDate.setVisibility(View.VISIBLE);
            btnDate.setOnClickListener(this);

            // 初期化
            calendar = new GregorianCalendar();
        } else {
            // 編集モード
            tvTitle.setText(getString(R.string.Edit));

            tvDate.setVisibility(View.VISIBLE);
            btnDel.setVisibility(View.VISIBLE);
            btnDel.setOnClickListener(this);

            // 初期設定
            if (dto != null) {
                String date = Util.getFormattedDate(this, dto.getDate(), "yyyy/MM/dd");
                tvDate.setText(date);

                etValue.setText(dto.getAges());
                etValue.setSelection(dto.getAges().length());
                // A loaded value that already has "." counts as having the point, so backspacing
                // to one character clears the field instead of adding another point.
                if (dto.getAges().contains(".")) {
                    bInputFlg = true;
                }


                // An empty stored grade keeps the button's placeholder text.
                if (!dto.getLevel().equals("")) {
                    btnScore.setText(dto.getLevel());
                }
            }
        }

        btnScore.setOnClickListener(this);
    }


    /**
     * 通信APIまとめ
     */
    private void callSetAge() {
        // WebAPIクラスをnewする
        final WebAPI webAPI = new WebAPI(this);

        //--------------------------------------------------------
        // API接続成功時のコールバック
        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiNo, JSONObject response) {
                try {
                    JSONObject status = response.getJSONObject("status");
                    int result = status.getInt("status");

                    // Status 0 means saved; code ERR44006 shows its error, and other codes end
                    // with no message; JSON parse failures are only logged.
                    if (result == 0) {
                        // 完了メッセージ
                        Toast.makeText(AgesEditActivity.this, getString(R.string.CommonSaved), Toast.LENGTH_SHORT).show();
                        setResult(1);
                        finish();
                    } else {
                        String code = status.getString("code");
                        switch (code) {
                            case "ERR44006":    // 登録済み
                                webAPI.ShowError(code);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs apiNo, ErrorResponse error) {
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject data) { }
        };

        String getDate;
        String getAges;
        String getScore;

        // New entries send the picked date as yyyy/MM/dd; edits send the stored date unchanged, so
        // an edit cannot move the date.
        if(mMode.equals("0")) {
            getDate = new SimpleDateFormat("yyyy/MM/dd").format(calendar.getTimeInMillis());
        } else {
            getDate = dto.getDate();
        }

        // The placeholder means no grade was picked, and score keeps its earlier value, "" at
        // first.
        if(!btnScore.getText().equals(getString(R.string.Common_PleaseSelect))) {
            score = btnScore.getText().toString();
        }
        getScore = score;

        getAges = etValue.getText().toString();

        // Final copies let the token-refresh lambda resend exactly the values sent the first time.
        final String setDate = getDate;
        final String setAges = getAges;
        final String setScroce = getScore;

        // After a token refresh the same SetAges request is sent again, including mMode.
        webAPI.refreshTokenListener = (code) -> { webAPI.SetAges(setDate, setAges, setScroce, mMode); };
        webAPI.SetAges(setDate, setAges, setScroce, mMode);
    }

    /**
     * AGEs削除通信APIまとめ
     */
    private void callDelAge() {
        // WebAPIクラスをnewする
        final WebAPI webAPI = new WebAPI(this);

        //--------------------------------------------------------
        // API接続成功時のコールバック
        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiNo, JSONObject response) {
                // Only responses that pass CheckStatus are examined; a non-zero status ends
                // silently.
                if (webAPI.CheckStatus(response)) {
                    try {
                        JSONObject status = response.getJSONObject("status");
                        int result = status.getInt("status");
                        if (result == 0) {
                            // 完了メッセージ
                            Toast.makeText(AgesEditActivity.this, getString(R.string.CommonDeleted), Toast.LENGTH_SHORT).show();
                            setResult(1);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs apiNo, ErrorResponse error) {
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject data) { }
        };

        // Deletion is keyed by the stored date of the loaded entry, both the first time and after
        // a token refresh.
        webAPI.refreshTokenListener = (code) -> { webAPI.DelAges(dto.getDate()); };
        webAPI.DelAges(dto.getDate());
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog.OnDateSetListener onDateSetListener;

        switch (v.getId()) {
            case R.id.img_back:
                this.finish();
                break;
            case R.id.new_save_button:
                if(checkInput()) {
                    callSetAge();
                }

                break;
            case R.id.ages_edit_delete:
                // The check prevents a second confirmation from stacking on top of one already
                // shown.
                if (mDialog == null || !mDialog.isShowing()) {
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.Confirm))
                            .setMessage(getString(R.string.ResultsImageDeleteConfirm))
                            .setPositiveButton(getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            callDelAge();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.ComCancel), null);

                    // Not cancelable, so only OK (which deletes) or Cancel closes it.
                    alertDlg.setCancelable(false);
                    mDialog = alertDlg.create();
                    mDialog.show();
                }

                break;
            case R.id.ages_edit_date:
                onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picker's month is zero-based like Calendar's, and the time of day in
                        // calendar is kept.
                        calendar.set(year, month, day);
                        String weekStr = Util.getFormattedDateYMDE(AgesEditActivity.this, calendar.getTimeInMillis());
                        btnDate.setText(weekStr);
                    }
                };

                // The picker opens on calendar's date: today at first, later the last picked day.
                new DatePickerDialog(
                        this,
                        onDateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)).show();
                break;
            case R.id.ages_edit_score:
                AlertDialog.Builder sBuilder = new AlertDialog.Builder(this);
                sBuilder.setTitle(getString(R.string.Common_Evaluation));
                sBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnScore.setText(items[which]);
                    }
                });

                sBuilder.create().show();
                break;
        }
    }

    /**
     * The date is required only in new-entry mode and is missing while its button still shows the
     * placeholder; the AGEs text must be non-empty; the grade is optional. All messages are joined
     * into tvErr, and the message is cleared on success.
     */
    private boolean checkInput() {
        ArrayList<String> aryErr = new ArrayList<>();
        boolean hasDate = false;
        boolean hasAges = false;

        if(mMode.equals("0")) {
            if(btnDate.getText().toString().equals(getString(R.string.Common_PleaseSelect))) {
                hasDate = false;
                aryErr.add(getString(R.string.NotInputDate));
            } else {
                hasDate = true;
            }
        } else {
            hasDate = true;
        }

        if(etValue.length() == 0) {
            aryErr.add(getString(R.string.NotInputAGEs));
        } else {
            hasAges = true;
        }

        if(!hasDate || !hasAges) {
            tvErr.setText(Util.makeErrorText(aryErr));
            return false;
        }

        tvErr.setText("");
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing "5" into an empty field sets the flag and rewrites the text to "5." with the
        // cursor at the end; that setText fires this method again with length 2, which does
        // nothing. Backspacing "5." to "5" finds the flag set and clears the field, and the
        // resulting length-0 call resets the flag. Pasting two or more characters at once skips
        // the insertion.
        if (s.length() == 0) {
            bInputFlg = false;
        } else if (s.length() == 1) {
            if (bInputFlg) {
                etValue.setText("");
            } else {
                bInputFlg = true;

                String disp = etValue.getText().toString() + ".";
                etValue.setText(disp);
                etValue.setSelection(disp.length());
            }
        }
    }

    /**
     * Not used; TextWatcher requires both methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
