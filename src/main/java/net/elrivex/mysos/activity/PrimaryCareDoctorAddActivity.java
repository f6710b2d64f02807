/*
 * Screen for entering a new regular-visit doctor entry, which it registers on the server, stores
 * locally and returns to the calling screen. The save button stays hidden until the institute name
 * field has text, and a TextWatcher on that one field controls it. On save the screen checks
 * connectivity, copies the six fields into the shared SetPrimaryDoctorData with id 0 and calls the
 * register API. On success the server id is written back into that same object, one row is
 * inserted into the local database, and the screen finishes with action "insert". The map button
 * opens a hospital picker whose result fills all six fields, while back, the header back image and
 * the offline dialog finish with action "finish".
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.Hospital;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.inputfilter.PhoneNumberInputFilter;
import net.elrivex.mysos.network.api.SetPrimaryDoctorApi;
import net.elrivex.mysos.network.data.SetPrimaryDoctorData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

import org.json.JSONObject;

public class PrimaryCareDoctorAddActivity extends BaseFragmentActivity implements
        View.OnClickListener,
        SetPrimaryDoctorApi.SetPrimaryDoctorCallback,
        TextWatcher {

    // 連打防止間隔(ミリ秒)
    private static final long EXECUTABLE_INTERVAL = 500;

    // インテント関連
    public static final int  REQUEST_CODE            = 99;
    /**
     * The same extra key carries an empty Hospital to SelectHospitalActivity and carries the
     * chosen Hospital back in onActivityResult.
     */
    public static final String INTENT_KEY_HOSPITAL   = "INTENT_KEY_HOSPITAL";
    // レスポンスコード MAPボタン
    private static final int REQUEST_CODE_MAP = 1;

    /**
     * Root scroll view whose window token is used to hide the keyboard and whose focus is cleared
     * on each touch and on stop.
     */
    private ScrollView viewRoot;

    // 定期通院情報登録/更新API
    private SetPrimaryDoctorApi setPrimaryDoctorApi;
    /**
     * Payload shared by the whole flow: the fields are copied into it before the API call, it
     * receives the server id on success, and insertPrimaryCareDoctor and finishApp both read it to
     * build the stored row and the returned item.
     */
    private SetPrimaryDoctorData setPrimaryDoctorData;

    //定期通院情報 フィールド
    private EditText instituteName;
    private EditText department;
    private EditText doctorName;
    private EditText address;
    private EditText tel;
    private EditText message;
    // 保存ボタン
    private TextView saveButton;
    /**
     * Local database fetched in onCreate and written only after the server reports a successful
     * registration.
     */
    private MySosDb mySosDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.primary_care_doctor_add);

        mySosDb = getMySosDb();
        // Created in onCreate so that finishApp can read it even when the user leaves without ever
        // saving.
        setPrimaryDoctorData = new SetPrimaryDoctorData();

        viewRoot = findViewById(R.id.scrollView);

        // ヘッダ
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.Doctor));

        findViewById(R.id.img_back).setOnClickListener(this);

        saveButton = (TextView)findViewById(R.id.new_save_button);
        saveButton.setText(R.string.Save);
        // Hidden at start because the institute name is empty, and afterTextChanged shows it once
        // that field holds text.
        switchSaveButton(false);
        saveButton.setOnClickListener(this);

        TextView searchMap = (TextView) findViewById(R.id.searchMap);
        searchMap.setOnClickListener(this);

        // フィールド
        instituteName = (EditText) findViewById(R.id.instituteName);
        // Only the institute name is watched, because checkInputData tests that field alone.
        instituteName.addTextChangedListener(this);
        department = (EditText) findViewById(R.id.dispense);
        doctorName = (EditText) findViewById(R.id.doctorName);
        address = (EditText) findViewById(R.id.address);
        tel = (EditText) findViewById(R.id.tel);
        // The phone filter is appended to the filters already on the field instead of replacing
        // them, so those filters still apply.
        InputFilter[] filters = tel.getFilters();
        List<InputFilter> filterlist  = new ArrayList<>(Arrays.asList(filters));
        filterlist.add(new PhoneNumberInputFilter());
        tel.setFilters(filterlist.toArray(new InputFilter[0]));
        message = (EditText) findViewById(R.id.message);

    }

    /**
     * 定期通院情報登録API
     */
    private void execSetPrimaryDoctorApi() {
        // When offline, checkConnected shows a dialog whose OK button finishes the screen, and
        // nothing is sent.
        if (checkConnected()) {
            // The id is reset to 0 before the register call, and the id assigned by the server is
            // stored back in setPrimaryDoctorApiSuccessful.
            setPrimaryDoctorData.primaryDoctorId = 0;
            setPrimaryDoctorData.instituteName =  instituteName.getText().toString();
            setPrimaryDoctorData.deptName = department.getText().toString();
            setPrimaryDoctorData.docName = doctorName.getText().toString();
            setPrimaryDoctorData.address = address.getText().toString();
            setPrimaryDoctorData.tel = tel.getText().toString();
            setPrimaryDoctorData.docMsg = message.getText().toString();

            // A new API object is made for each save and kept in a field, because the error
            // callback reads its webApi.
            setPrimaryDoctorApi = new SetPrimaryDoctorApi(this,this,false);
            setPrimaryDoctorApi.execSetPrimaryDoctorApi(setPrimaryDoctorData,true);
        }
    }

    /**
     * @see net.elrivex.mysos.network.api.SetPrimaryDoctorApi.SetPrimaryDoctorCallback#setPrimaryDoctorApiSuccessful(int)
     */
    @Override
    public void setPrimaryDoctorApiSuccessful(int primaryDoctorId) {
        // The returned id is written into the shared payload so that both insertPrimaryCareDoctor
        // and finishApp carry it.
        setPrimaryDoctorData.primaryDoctorId = primaryDoctorId;
        insertPrimaryCareDoctor();
    }

    /**
     * @see SetPrimaryDoctorApi.SetPrimaryDoctorCallback#setPrimaryDoctorApiCancel(JSONObject)
     */
    @Override
    public void setPrimaryDoctorApiCancel(JSONObject cancelResponse) {
    }

    /**
     * @see SetPrimaryDoctorApi.SetPrimaryDoctorCallback#setPrimaryDoctorApiError(ErrorResponse)
     */
    @Override
    public void setPrimaryDoctorApiError(ErrorResponse errorResponse) {
        // The API helper shows the error, using the generic server error text.
        setPrimaryDoctorApi.webApi.setErrDspCaller(true);
        setPrimaryDoctorApi.webApi.ShowError(getString(R.string.SysServerErr));
    }

    /**
     * @see net.elrivex.mysos.network.api.SetPrimaryDoctorApi.SetPrimaryDoctorCallback#setPrimaryDoctorApiResponseError(JSONObject)
     */
    @Override
    public void setPrimaryDoctorApiResponseError(JSONObject errorData) {

    }

    /**
     * 登録した定期通院情報をDBに保存して画面を終了する。
     */
    private void insertPrimaryCareDoctor() {
        // The database insert takes a list, so the single new row is wrapped in one.
        List<PrimaryCareDoctorDto> list = new ArrayList<>();
        PrimaryCareDoctorDto dto = new PrimaryCareDoctorDto();
        dto.setPrimaryDoctorId(setPrimaryDoctorData.primaryDoctorId);
        dto.setUserId(PreferenceUtil.getUserId(this));
        // Each text value passes through MySosDb.convertString before it is stored, the same
        // conversion that finishApp applies to the returned item.
        dto.setInstituteName(MySosDb.convertString(setPrimaryDoctorData.instituteName));
        dto.setDepartment(MySosDb.convertString(setPrimaryDoctorData.deptName));
        dto.setDoctorName(MySosDb.convertString(setPrimaryDoctorData.docName));
        dto.setAddress(MySosDb.convertString(setPrimaryDoctorData.address));
        dto.setTel(MySosDb.convertString(setPrimaryDoctorData.tel));
        dto.setMessage(MySosDb.convertString(setPrimaryDoctorData.docMsg));
        list.add(dto);
        mySosDb.insertPrimaryCareDoctor(list);

        // Finishing with "insert" tells the caller that a new entry was added, and the returned
        // item carries the server id.
        finishApp("insert");
    }

    /**
     * ボタンクリック時の処理
     */
    @Override
    public void onClick(final View v) {
        // 連打防止用
        v.setEnabled(false);

        // The tapped view was just disabled, and the runnable posted after the switch enables it
        // again after EXECUTABLE_INTERVAL, whichever branch runs.
        switch (v.getId()) {
            case R.id.img_back:
                finishApp("finish");
                break;

            case R.id.new_save_button:
                // The save button is visible only while the institute name is non-empty, so this
                // path runs with that field filled in.
                execSetPrimaryDoctorApi();
                break;

            case R.id.searchMap:
                Intent intent = new Intent(getApplicationContext(), SelectHospitalActivity.class);
                // An empty Hospital is passed to the picker, and its filled-in counterpart comes
                // back under the same key.
                Hospital hospitalInfo = new Hospital();
                intent.putExtra(INTENT_KEY_HOSPITAL, hospitalInfo);
                startActivityForResult(intent, REQUEST_CODE_MAP);
                break;

            default:
                break;
        }

        // 指定間隔後にもう一度押せるようにする
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, EXECUTABLE_INTERVAL);
        v.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the map picker result is handled here, and any result code other than RESULT_OK
        // leaves the fields untouched.
        if (requestCode == REQUEST_CODE_MAP) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Hospital hospitalExtra = data.getParcelableExtra(INTENT_KEY_HOSPITAL);
                    // Setting the institute name fires afterTextChanged, so the save button
                    // appears when the picked hospital has a name.
                    instituteName.setText(hospitalExtra.name);
                    department.setText(hospitalExtra.special);
                    doctorName.setText(hospitalExtra.doctor);
                    address.setText(hospitalExtra.address);
                    tel.setText(hospitalExtra.telephone);
                    message.setText(hospitalExtra.message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 入力内容を結果に設定して画面を終了する。
     * 
     * @param action 呼び出し元に返すアクション
     */
    private void finishApp( String action ) {
        // The returned item is built from the shared payload, not from the text fields, so text
        // that was never sent to the server is not returned.
        PrimaryCareDoctorItem data = new PrimaryCareDoctorItem();
        // The view type is fixed at 1 for every item this screen returns.
        data.setViewType(1);
        data.setPrimaryDoctorId(setPrimaryDoctorData.primaryDoctorId);
        data.setUserId(PreferenceUtil.getUserId(this));
        data.setInstituteName(MySosDb.convertString(setPrimaryDoctorData.instituteName));
        data.setDepartment(MySosDb.convertString(setPrimaryDoctorData.deptName));
        data.setDoctorName(MySosDb.convertString(setPrimaryDoctorData.docName));
        data.setAddress(MySosDb.convertString(setPrimaryDoctorData.address));
        data.setTel(MySosDb.convertString(setPrimaryDoctorData.tel));
        data.setMessage(MySosDb.convertString(setPrimaryDoctorData.docMsg));

        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("primary_care_doctor_info",data);
        // RESULT_OK is set for both "insert" and "finish", so the caller has to read the action
        // extra to learn whether anything was added.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // バックグラウンドからの復帰時、ネットワークのチェックを行う
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            // Connectivity is checked again only when the app returns from the background, and
            // being offline leads to the dialog that finishes the screen.
            checkConnected();
        }
    }

    /**
     * ハードキーの処理をカスタマイズする
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 戻るボタン
                // Back goes through finishApp with "finish", so the caller still receives
                // RESULT_OK and an item.
                finishApp("finish");
                return false; // システムより先に処理するので戻り値は「false」を返す

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * ネットワーク接続状態をチェックして接続できない場合はエラーメッセージを表示する。
     * 
     * @return true:接続可能, false:接続不可
     */
    private boolean checkConnected() {
        // Returns false after showing a dialog the user cannot cancel, whose only button finishes
        // the screen, so callers must not go on when it returns false.
        if (!Util.isConnected(this)) {
            // 何らかの理由で接続できない場合
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            StringBuilder msg = new StringBuilder();
            msg.append(getString(R.string.SysServerErr));
            msg.append("\n");
            msg.append(getString(R.string.SysWave));
            builder.setMessage(msg.toString());

            builder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishApp("finish");
                        }
                    });
            // Because the dialog cannot be cancelled, the user cannot dismiss it and stay on a
            // screen that has no connection.
            builder.setCancelable(false);
            builder.show();
            return false;
        } else {
            // 接続可能の場合
            return true;
        }
    }

    /**
     * 医療機関名が未入力かチェックする。
     *
     * @return true: 正常, false:入力不備
     */
    private boolean checkInputData() {
        // Only emptiness is tested, so a name made only of spaces counts as entered.
        return !TextUtils.isEmpty(instituteName.getText().toString());
    }

    private void switchSaveButton(final boolean isVisible) {
        // The null check covers any call made before onCreate assigns the button.
        if (saveButton != null) {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            saveButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // nop
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // nop
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Evaluated again on each change to the institute name, including text set from the map
        // picker.
        switchSaveButton(checkInputData());
    }

    /**
     * Hides the soft keyboard using the scroll view's window token and then removes focus from the
     * form.
     */
    public void hideSoftInputFromWindow() {
        InputMethodManager inputMethodManager = (InputMethodManager
                ) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(viewRoot.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS
        );
        viewRoot.clearFocus();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Runs before normal dispatch for every touch on the screen, including taps on the input
        // fields.
        hideSoftInputFromWindow();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The keyboard is also hidden when the screen stops, so it does not stay open after the
        // user leaves.
        hideSoftInputFromWindow();
    }
}
