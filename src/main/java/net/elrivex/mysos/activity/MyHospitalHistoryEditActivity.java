/*
 * Provides the add and edit screen for one hospital-visit record, `hospitalhistory`, which arrives
 * as a parcelable in the launching intent. `onCreate` wires the views, and `onStart` fills them
 * once from the record. Saving copies the text fields and the shared `calendar` time into the
 * record and sends it through `WebAPI.setAttendHospital`; a status-OK reply stores the server id
 * in `MySosDb`, returns `RESULT_OK` and closes. Deleting needs confirmation, then calls
 * `DelAttendHospitalApi`, and removes the local row only on success. Every server error shows the
 * same dialog from `showErrorDialog`.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.DatePickerDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.HospitalHistoryDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.api.DelAttendHospitalApi;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

/**
 * My 通院歴 登録・編集画面
 */
public class MyHospitalHistoryEditActivity extends BaseFragmentActivity implements
        DatePickerDialog.OnDateSetListener, View.OnClickListener,
        ConfirmDialogFragment.ConfirmDialogFragmentCallback, DelAttendHospitalApi.DelAttendHospitalApiCallback {

    public static final String INTENT_KEY_HOSPITAL = "INTENT_KEY_HOSPITAL";
    public static final String TAG_CONFIRM = "TAG_CONFIRM";
    private static final String TAG_DATE_PICKER = "TAG_DATE_PICKER";
    /**
     * Holds the chosen visit date: `onStart` seeds it from the record, `onDateSet` changes it,
     * `save` reads it, and the picker opens at its current time.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView DayEdit;
    private EditText departmentEditText;
    private String departmentName = "";
    HospitalHistoryDto hospitalhistory = null;
    private DelAttendHospitalApi delAttendHospitalApi;

    private MySosDb mySosDb;
    String name = null;
    TextView title;
    EditText hospitalEditText;
    ImageButton img_back;
    /** Set once the fields were filled from hospitalhistory, so a later start keeps the edits. */
    private boolean isFilled;

    /**
     * Shorthand for `Common.getString` with this activity as the context.
     */
    private String strGet(int id) {
        return Common.getString(id, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myhospitalhistory_edit);
        mySosDb = getMySosDb();
        hospitalEditText = (EditText) findViewById(R.id.hospital_edt);
        departmentEditText = (EditText) findViewById(R.id.department_edt);
        DayEdit = findViewById(R.id.day_edt);
        title = findViewById(R.id.title);
        title.setText(getString(R.string.AttendHospitalRegistration));
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        // The picker starts at the date now held in `calendar`, and its lower bound comes from
        // `MyPrescriptionEditActivity.PRESCRIPTION_MIN_DATE`.
        DayEdit.setOnClickListener(view -> {
            showDialogFragment(
                    DatePickerDialogFragment.getInstance(calendar.getTime(), MyPrescriptionEditActivity.PRESCRIPTION_MIN_DATE), TAG_DATE_PICKER);
        });
        // save button
        TextView tv_new_save_button = (TextView) findViewById(R.id.new_save_button);
        tv_new_save_button.setVisibility(View.VISIBLE);
        tv_new_save_button.setText(strGet(R.string.Save));
        tv_new_save_button.setOnClickListener(this);
        Intent intent = getIntent();
        // The record is only read here; the fields are filled later in `onStart`. Only the
        // presence of the add flag decides whether the delete footer is hidden; its value is never
        // read.
        if (intent != null) {
            // 通院歴のデータを受け取る
            hospitalhistory = intent.getParcelableExtra("INTENT_KEY_HOSPITAL_HISTORY");
            // 新規追加入力の場合
            if (intent.hasExtra("INTENT_KEY_ADD")) {
                // 削除ボタンのフッターを表示しない
                View footerLayout = findViewById(R.id.myhospitalEditFooter);
                footerLayout.setVisibility(View.GONE);
            } else {
                // In edit mode the footer button becomes the delete button, and its clicks reach
                // `onClick` under the `footerButton` id.
                Button footerButton = (Button) findViewById(R.id.footerButton);
                footerButton.setText(getString(R.string.Perform_Delete));
                footerButton.setVisibility(View.VISIBLE);
                // Event
                footerButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Builds a new `DelAttendHospitalApi` on each call and passes `false` for `includeSolar` to
     * both the constructor and the request. `tid` is the record id as text, and the outcome
     * arrives in the four callbacks below.
     */
    public void execGetAttendHospitalApi(String tid) {
        boolean includeSolar = false;
        delAttendHospitalApi = new DelAttendHospitalApi(this, this, includeSolar);
        delAttendHospitalApi.execDelAttendHospitalApi(tid, includeSolar);
    }

    @Override
    public void delAttendHospitalApiSuccessful() {
        // The local row is removed only after the server reports success, using the id of the
        // record that came in the intent.
        mySosDb.deleteHospitalHistory(hospitalhistory.id);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void delAttendHospitalApiError(ErrorResponse response) {
        showErrorDialog();
    }

    /**
     * A cancelled delete or an error reply does nothing here, so the screen stays open and shows
     * no message.
     */
    @Override
    public void delAttendHospitalApiCancel(JSONObject response) {

    }

    @Override
    public void delAttendHospitalApiResponseError(JSONObject errorJson) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // `onStart` runs again each time the screen returns to the foreground, so this guard stops
        // the record from overwriting text the user has already typed.
        if (isFilled) {
            return;
        }
        isFilled = true;

        // This fills all fields from hospitalhistory on the first start. hospitalhistory must have
        // been passed in the intent, or this line throws.
        name = hospitalhistory.hospital;
        if (Common.certCheck(name)) {
            hospitalEditText.setText(name);
        } else {
            hospitalEditText.setText("");
        }
        departmentName = hospitalhistory.department;
        if (Common.certCheck(departmentName)) {
            departmentEditText.setText(departmentName);
        } else {
            departmentEditText.setText("");
        }
        Long date = hospitalhistory.date;
        // A stored date of 0 means no date was set, so the current time is used instead. A new
        // record with date 0 therefore shows today and saves today's millis unless the user picks
        // another day.
        if (date == 0) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            calendar.setTimeInMillis(date);
        }
        // The label always shows the date from `calendar`, not from the record, so it matches what
        // `save` will send.
        DayEdit.setText(Util.getFormattedDateYMDE(this, calendar.getTimeInMillis()));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // When the screen is hosted in a parent activity, the back press is handed to the parent.
        // A `RESULT_CANCELED` result with an empty intent is then set.
        Activity parent = getParent();
        if (parent == null) {
            super.onBackPressed();
        } else {
            parent.onBackPressed();
        }

        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
    }


    public void save() {


        final Activity activity = this;
        // `save` writes straight into `hospitalhistory`, so the object already holds the edits
        // even if the server call later fails.
        hospitalhistory.userId = PreferenceUtil.getUserId(activity);

        hospitalhistory.date = calendar.getTimeInMillis();
        hospitalhistory.hospital = hospitalEditText.getText().toString();
        hospitalhistory.department = departmentEditText.getText().toString();


        final WebAPI webApi = new WebAPI(activity);

        // The listener must be set before the request is sent, because the reply is delivered
        // through it.
        webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                try {
                    // If `CheckStatus` is false, nothing happens and the screen stays open without
                    // a message. A reply without an `id` makes `getLong` throw, which is logged
                    // and shows the error dialog.
                    if (webApi.CheckStatus(response)) {
                        long id = response.getLong("id");
                        // The id returned by the server replaces the record's id, so the local
                        // update and any later delete use the server's value.
                        hospitalhistory.id = id;
                        Common.sendTrackingEvent(activity, Constants.TRACKING_NAME.MY_PRESCRIPTION_ACTIVITY_STR, "",
                                Constants.TRACKING_NAME.SAVE_LAB_STR);

                        // The local database is updated only after the server accepts the save,
                        // with the record now carrying the server id.
                        mySosDb.updateHospitalHistory(hospitalhistory);

                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception ex) {
                    LogEx.d("MySOS", Log.getStackTraceString(ex));
                    showErrorDialog();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                showErrorDialog();
            }

            @Override
            public void onCancel(JSONObject response) {
            }
        };

        // When `WebAPI` calls this listener, the same request is sent again with the record's
        // current values; `errorCode` is not used.
        webApi.refreshTokenListener = errorCode -> webApi.setAttendHospital(hospitalhistory.id, hospitalhistory.date, hospitalhistory.hospital, hospitalhistory.department, true);
        webApi.setAttendHospital(hospitalhistory.id, hospitalhistory.date, hospitalhistory.hospital, hospitalhistory.department, true);
    }

    // 「DatePickerDialogFragment」のボタンがクリックされた時に呼び出されます
    // このメソッドは「DatePickerDialog.OnDateSetListener」の実装です
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // 「年月日の選択」以外で呼び出された時は無視します
        if (!view.isShown()) {
            // Calls made while the picker view is not on screen are ignored, so only a visible
            // picker changes the date.
            return;
        }

        // カレンダーに設定します
        calendar.set(year, month, dayOfMonth);
        DayEdit.setText(Util.getFormattedDateYMDE(this, calendar.getTimeInMillis()));
    }


    @Override
    public void onClick(View v) {

        // Save, delete and the back icon share this one handler, and each case is chosen by the
        // clicked view's id.
        switch (v.getId()) {
            // save button
            case R.id.new_save_button:
                save();
                break;
            // 削除ボタン
            case R.id.footerButton: {
                // The record travels to the confirm dialog in its arguments under
                // `INTENT_KEY_HOSPITAL`, but `onPositive` reads the field rather than these args.
                Bundle args = new Bundle();
                args.putParcelable(INTENT_KEY_HOSPITAL, hospitalhistory);

                ConfirmDialogFragment fragment =
                        ConfirmDialogFragment.getInstance(R.string.ResultsImageDeleteConfirm, R.string.ResultsImageDeleteConfirmOk,
                                R.string.ResultsImageDeleteConfirmCancel, 0, args);
                showDialogFragment(fragment, TAG_CONFIRM);
            }
            break;

            case R.id.img_back:
                // The back icon closes the screen with `RESULT_CANCELED` and an empty intent,
                // leaving the record unsaved.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
        }
    }

    @Override
    public void onPositive(Bundle args) {
        // Confirming starts the server delete with the current record id turned into a string.
        execGetAttendHospitalApi(String.valueOf(hospitalhistory.id));
    }

    /**
     * Declining or cancelling the confirmation leaves the record and the screen as they are.
     */
    @Override
    public void onNegative(Bundle args) {

    }

    @Override
    public void onCancel(Bundle args) {

    }

    /**
     * Builds a cancelable dialog whose message is the server-error string, a newline, then the
     * `SysWave` string. Its OK button has no listener, so it only closes the dialog.
     */
    private void showErrorDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(new StringBuilder(getString(R.string.SysServerErr)).append("\n").append(getString(R.string.SysWave)).toString());
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

}
