/*
 * Edits one primary care doctor record handed in through the launching intent, and lets the user
 * save or delete it with server API calls, copying each outcome into the local database. onCreate
 * fills the fields from the serializable item and shows the save button only while the institute
 * name field is non-empty; afterTextChanged keeps that rule as the user types. Save sends
 * SetPrimaryDoctorData built from the fields, and its success callback copies the sent values into
 * the item, updates the database and finishes with "update". Delete first asks for confirmation;
 * the dialog's positive callback runs the delete API, whose success removes the local row and
 * finishes with "delete".
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.inputfilter.PhoneNumberInputFilter;
import net.elrivex.mysos.network.api.DelPrimaryDoctorApi;
import net.elrivex.mysos.network.api.SetPrimaryDoctorApi;
import net.elrivex.mysos.network.data.SetPrimaryDoctorData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

import org.json.JSONObject;

/**
 * 主治医編集画面
 *
 */
public class PrimaryCareDoctorEditActivity extends BaseFragmentActivity
        implements View.OnClickListener, SetPrimaryDoctorApi.SetPrimaryDoctorCallback, DelPrimaryDoctorApi.DelPrimaryDoctorCallback
        , TextWatcher, ConfirmDialogFragment.ConfirmDialogFragmentCallback {

    /**
     * Delay in milliseconds before onClick re-enables the tapped view, so a fast second tap cannot
     * start another API call or dialog.
     */
    private static final long EXECUTABLE_INTERVAL = 500;

    /**
     * Its window token is used to hide the soft keyboard, and it is the view cleared of focus
     * afterwards.
     */
    private ScrollView viewRoot;

    private TextView saveButton;

    /**
     * Read from the intent extras, overwritten after a successful save, and returned to the caller
     * by finishApp in every case.
     */
    private PrimaryCareDoctorItem primaryCareDoctorItem;

    private EditText instituteName;
    private EditText department;
    private EditText doctorName;
    private EditText address;
    private EditText tel;
    private EditText message;

    private SetPrimaryDoctorApi setPrimaryDoctorApi;
    /**
     * Kept until the success callback, which copies the sent values from here rather than
     * re-reading the fields, which may have changed while the request was running.
     */
    private SetPrimaryDoctorData setPrimaryDoctorData;

    private DelPrimaryDoctorApi delPrimaryDoctorApi;

    // アラートダイアログタグ
    private static final String TAG_CONFIRM_DIALOG = "tag_confirm_dialog";
    /**
     * Put into the confirm dialog's arguments; onPositive looks for this key to know that the
     * confirmed dialog was the delete one.
     */
    private static final String KEY_DELETE_API = "key_delete_api";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.primary_care_doctor_edit);

        viewRoot = this.findViewById(R.id.scrollView);

        // タイトル
        TextView title = this.findViewById(R.id.title);
        title.setText(getString(R.string.Doctor));

        ImageButton btnBack = this.findViewById(R.id.img_back);

        btnBack.setOnClickListener(this);

        this.saveButton = this.findViewById(R.id.new_save_button);
        this.saveButton.setText(R.string.Save);
        // Hidden at first; it is shown below only if the prefilled institute name is non-empty.
        this.switchSaveButton(false);
        this.saveButton.setOnClickListener(this);

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            this.primaryCareDoctorItem = (PrimaryCareDoctorItem) bundle.getSerializable("primary_care_doctor_info");
        }
        // A missing item closes the screen at once with action "finish"; the return keeps the
        // field setup below from reading a null item.
        if (this.primaryCareDoctorItem == null) {
            // 本来nullになる事は無い
            finishApp("finish");
            return;
        }

        // 医療機関名
        this.instituteName = this.findViewById(R.id.instituteName);
        this.instituteName.setText(this.primaryCareDoctorItem.getInstituteName());
        // Only the institute name gets the watcher, because it is the only field that
        // checkInputData tests.
        this.instituteName.addTextChangedListener(this);
        // setText ran before the listener was attached, so afterTextChanged did not fire for the
        // prefilled name and the check is made here instead.
        if (!TextUtils.isEmpty(this.instituteName.getText().toString())) {
            this.switchSaveButton(true);
        }
        // 診療科
        this.department = this.findViewById(R.id.dispense);
        this.department.setText(this.primaryCareDoctorItem.getDepartment());
        // 主治医名
        this.doctorName = this.findViewById(R.id.doctorName);
        this.doctorName.setText(this.primaryCareDoctorItem.getDoctorName());
        // 住所
        this.address = this.findViewById(R.id.address);
        this.address.setText(this.primaryCareDoctorItem.getAddress());
        // 電話番号
        this.tel = this.findViewById(R.id.tel);
        this.tel.setText(this.primaryCareDoctorItem.getTel());
        // The phone filter is appended to whatever filters the field already has rather than
        // replacing them; the prefilled number was set before this, so it did not pass through the
        // new filter.
        InputFilter[] phoneNumberFilters = this.tel.getFilters();
        List<InputFilter> phonNumberFilterList = new ArrayList<>(Arrays.asList(phoneNumberFilters));
        phonNumberFilterList.add(new PhoneNumberInputFilter());
        this.tel.setFilters(phonNumberFilterList.toArray(new InputFilter[0]));
        // メッセージ
        this.message = this.findViewById(R.id.message);
        this.message.setText(this.primaryCareDoctorItem.getMessage());

        Button footerButton = this.findViewById(R.id.footerButton);
        footerButton.setText(this.getString(R.string.RemovePrimaryDoctor));
        footerButton.setVisibility(View.VISIBLE);
        footerButton.setOnClickListener(this);

    }


    /**
     * 主治医登録API
     */
    private void execSetPrimaryDoctorApi() {
        // Offline, checkConnected shows a dialog whose OK closes the screen, and no request is
        // built or sent.
        if (!this.checkConnected()) {
            return;
        }

        this.setPrimaryDoctorData = new SetPrimaryDoctorData();
        // The item's existing id goes into the request, so the request refers to this record.
        setPrimaryDoctorData.primaryDoctorId = this.primaryCareDoctorItem.getPrimaryDoctorId();
        setPrimaryDoctorData.instituteName = this.instituteName.getText().toString();
        setPrimaryDoctorData.deptName = this.department.getText().toString();
        setPrimaryDoctorData.docName = this.doctorName.getText().toString();
        setPrimaryDoctorData.address = this.address.getText().toString();
        setPrimaryDoctorData.tel = this.tel.getText().toString();
        setPrimaryDoctorData.docMsg = this.message.getText().toString();

        this.setPrimaryDoctorApi = new SetPrimaryDoctorApi(this, this, false);

        this.setPrimaryDoctorApi.execSetPrimaryDoctorApi(setPrimaryDoctorData, true);

    }

    @Override
    public void setPrimaryDoctorApiSuccessful(int total) {
        // The item is rebuilt from the request data, not from the fields, before it is written to
        // the database and returned.
        this.primaryCareDoctorItem.setViewType(1);
        this.primaryCareDoctorItem.setPrimaryDoctorId(this.setPrimaryDoctorData.primaryDoctorId);
        // The user id comes from preferences because updatePrimaryCareDoctor copies it from the
        // item into the DTO.
        this.primaryCareDoctorItem.setUserId(PreferenceUtil.getUserId(this));
        this.primaryCareDoctorItem.setInstituteName(this.setPrimaryDoctorData.instituteName);
        this.primaryCareDoctorItem.setDepartment(this.setPrimaryDoctorData.deptName);
        this.primaryCareDoctorItem.setDoctorName(this.setPrimaryDoctorData.docName);
        this.primaryCareDoctorItem.setAddress(this.setPrimaryDoctorData.address);
        this.primaryCareDoctorItem.setTel(this.setPrimaryDoctorData.tel);
        this.primaryCareDoctorItem.setMessage(this.setPrimaryDoctorData.docMsg);

        // データベースに保存
        this.updatePrimaryCareDoctor();

        // The database is written before finishing, so the row on disk and the returned item hold
        // the same values.
        this.finishApp("update");
    }

    @Override
    public void setPrimaryDoctorApiError(ErrorResponse error) {
        // Every error response gets the same generic server error message, whatever the error
        // contains; the screen stays open with the user's input.
        this.setPrimaryDoctorApi.webApi.setErrDspCaller(true);

        this.setPrimaryDoctorApi.webApi.ShowError(this.getString(R.string.SysServerErr));
    }

    /**
     * Cancel and response-error results do nothing here, so the user stays on the screen and can
     * try again.
     */
    @Override
    public void setPrimaryDoctorApiCancel(JSONObject result) {
    }

    @Override
    public void setPrimaryDoctorApiResponseError(JSONObject result) {
    }

    /**
     * 主治医削除API
     */
    private void execDelPrimaryDoctorApi() {
        if (!this.checkConnected()) {
            return;
        }
        this.delPrimaryDoctorApi = new DelPrimaryDoctorApi(this, this, false);

        // The numeric id is sent in string form, the same form deletePrimaryCareDoctor uses for
        // the local row.
        this.delPrimaryDoctorApi.execDelPrimaryDoctorApi(String.valueOf(this.primaryCareDoctorItem.getPrimaryDoctorId()), true);
    }

    @Override
    public void delPrimaryDoctorApiSuccessful() {
        // The local row is removed only after the server reports success.
        this.deletePrimaryCareDoctor();
        this.finishApp("delete");
    }

    @Override
    public void delPrimaryDoctorApiError(ErrorResponse error) {
        this.delPrimaryDoctorApi.webApi.setErrDspCaller(true);

        this.delPrimaryDoctorApi.webApi.ShowError(this.getString(R.string.SysServerErr));
    }

    @Override
    public void delPrimaryDoctorApiCancel(JSONObject result) {
    }

    @Override
    public void delPrimaryDoctorApiResponseError(JSONObject result) {
    }


    /**
     * クリックリスナー
     * @param view ビューインスタンス
     */
    @Override
    public void onClick(View view) {
        // Each tapped view is disabled at once and re-enabled later by a handler on the current
        // looper, which throttles repeated taps.
        view.setEnabled(false);
        int id = view.getId();
        if (id == R.id.footerButton) {
            view.setEnabled(false);
            // With true, this only opens the confirmation dialog; the delete API runs later from
            // onPositive.
            this.confDelPrimaryDoctorApi(true);
            new Handler(Looper.myLooper()).postDelayed(()->view.setEnabled(true),EXECUTABLE_INTERVAL);
            view.setOnClickListener(this);
        } else if (id == R.id.img_back) {
            // The back arrow leaves without saving and returns action "finish" with the unchanged
            // item.
            this.finishApp("finish");
        } else if (id == R.id.new_save_button) {
            // The save button is visible only while the institute name is non-empty, so a tap here
            // always has that field filled.
            this.execSetPrimaryDoctorApi();
        }
        // Example: a tap at 0 ms disables the view, and it accepts taps again at 500 ms.
        new Handler(Looper.myLooper()).postDelayed(()->view.setEnabled(true),EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * 主治医削除の確認ダイアログ表示
     * @param showConfirmDialog 確認ダイアログ表示フラグ
     */
    private void confDelPrimaryDoctorApi(boolean showConfirmDialog) {

        // true shows the dialog; false, passed from onPositive after the user confirms, calls the
        // delete API directly.
        if (showConfirmDialog) {
            Bundle args = new Bundle();
            args.putBoolean(KEY_DELETE_API, true);
            // The args bundle with KEY_DELETE_API is handed back to onPositive when the user
            // confirms.
            ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(this.getString(R.string.ResultsImageDeleteConfirm), R.string.ResultsImageDeleteConfirmOk, R.string.ResultsImageDeleteConfirmCancel, 0, args);
            dialog.setCancelableForce(true);
            showDialogFragment(dialog, TAG_CONFIRM_DIALOG);
        }
        else {

            this.execDelPrimaryDoctorApi();
        }
    }

    /**
     * Copies each field of the item into a DTO and passes it as a one-element list, the form the
     * database update takes.
     */
    private void updatePrimaryCareDoctor() {
        MySosDb mySosDb = this.getMySosDb();
        PrimaryCareDoctorDto dto = new PrimaryCareDoctorDto();
        dto.setPrimaryDoctorId(this.primaryCareDoctorItem.getPrimaryDoctorId());
        dto.setUserId(this.primaryCareDoctorItem.getUserId());
        dto.setInstituteName(this.primaryCareDoctorItem.getInstituteName());
        dto.setDepartment(this.primaryCareDoctorItem.getDepartment());
        dto.setDoctorName(this.primaryCareDoctorItem.getDoctorName());
        dto.setAddress(this.primaryCareDoctorItem.getAddress());
        dto.setTel(this.primaryCareDoctorItem.getTel());
        dto.setMessage(this.primaryCareDoctorItem.getMessage());
        ArrayList<PrimaryCareDoctorDto> primaryCareDoctorDtoList = new ArrayList<>();
        primaryCareDoctorDtoList.add(dto);
        mySosDb.updatePrimaryCareDoctor(primaryCareDoctorDtoList);
    }

    /**
     * The row is removed by the item's primary doctor ID.
     */
    private void deletePrimaryCareDoctor() {
        MySosDb mySosDb = this.getMySosDb();
        ArrayList<String> doctorIdList = new ArrayList<>();
        doctorIdList.add(String.valueOf(this.primaryCareDoctorItem.getPrimaryDoctorId()));
        mySosDb.deletePrimaryCareDoctor(doctorIdList);
    }

    /**
     * The result is always RESULT_OK; the caller tells cancel, update and delete apart by the
     * "action" extra and also gets the item.
     */
    private void finishApp(String action) {
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("primary_care_doctor_info", this.primaryCareDoctorItem);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // バックグラウンドから復帰した場合
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            this.checkConnected();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware back key goes through finishApp so the result intent is set; super is
            // not called for it.
            case KeyEvent.KEYCODE_BACK:
                this.finishApp("finish");
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private boolean checkConnected() {
        // Offline, the two messages are joined with a newline in a dialog that cannot be
        // cancelled; its OK button closes the screen, and false tells callers to stop.
        if (!Util.isConnected(this)) { // エラー
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            StringBuilder errorMessage = new StringBuilder(this.getString(R.string.SysServerErr));
            errorMessage.append("\n");
            errorMessage.append(this.getString(R.string.SysWave));

            builder.setMessage(errorMessage.toString());
            builder.setPositiveButton(R.string.OK, (dialog, id) -> {
                finishApp("finish");
            });

            builder.setCancelable(false);
            builder.show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the institute name is required; every other field may be left empty.
     */
    private boolean checkInputData() {

        // 医療機関名
        if (TextUtils.isEmpty(this.instituteName.getText().toString())) {
            return false;
        }

        return true;
    }

    private void switchSaveButton(boolean isShow) {
        if (this.saveButton != null) {
            this.saveButton.setVisibility((isShow) ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch event, before any view receives it, so a touch anywhere hides the
        // keyboard and clears focus.
        this.hideSoftInputFromWindow();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the keyboard when the screen stops so it does not stay on screen over the next
        // one.
        this.hideSoftInputFromWindow();
    }

    public void hideSoftInputFromWindow() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.viewRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        this.viewRoot.clearFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit of the institute name; for example, deleting its last character
        // hides the save button.
        this.switchSaveButton(this.checkInputData());
    }


    @Override
    public void onNegative(Bundle args) {
    }

    @Override
    public void onPositive(Bundle args) {

        // A null bundle or one without the delete key is ignored; only the delete dialog is
        // handled here.
        if (args != null) {
            if (args.containsKey(KEY_DELETE_API)) {
                this.confDelPrimaryDoctorApi(false);
            }
        }
    }

    @Override
    public void onCancel(Bundle args) {
    }

}
