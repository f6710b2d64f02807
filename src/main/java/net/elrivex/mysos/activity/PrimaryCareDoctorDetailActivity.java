/*
 * Shows one saved regular-visit doctor entry, received in the intent as a PrimaryCareDoctorItem,
 * and lets the user edit it, call its number, open its address in a map or delete it. When
 * isLockScreenExecFlg is set, edit and delete are hidden and the address and phone rows cannot be
 * tapped. Deletion runs from the confirm dialog to onPositive, then the connectivity check, the
 * delete API and removal of the local row, and it ends by finishing with action "delete". A result
 * from the edit screen either passes a "delete" straight on or replaces the held item and redraws
 * the fields. The exits here go through finishApp, which returns RESULT_OK with actionKey and the
 * current item.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.network.api.DelPrimaryDoctorApi;
import net.elrivex.mysos.network.response.ErrorResponse;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PrimaryCareDoctorItem;

import org.json.JSONObject;

public class PrimaryCareDoctorDetailActivity extends BaseFragmentActivity implements
        View.OnClickListener,DelPrimaryDoctorApi.DelPrimaryDoctorCallback, ConfirmDialogFragment.ConfirmDialogFragmentCallback {

    // 連打防止間隔(ミリ秒)
    private static final long EXECUTABLE_INTERVAL = 500;

    // 定期通院情報削除API
    private DelPrimaryDoctorApi delPrimaryDoctorApi;

    // インテント関連
    public final static int KEY_REQUEST_CODE = 100;

    // 保存キー
    private static final String KEY_DELETE_API = "key_delete_api";
    // 確認ダイアログタグ
    private static final String TAG_CONFIRM_DIALOG = "tag_confirm_dialog";

    //定期通院情報 フィールド
    private TextView instituteName;
    /**
     * The text views below are filled from the held item in onCreate and filled again after an
     * edit.
     */
    private TextView department;
    private TextView doctorName;
    private TextView address;
    private TextView tel;
    private TextView message;
    /**
     * Rows that open the map or the dialer, clickable only when their text is non-empty and, in
     * onCreate, only when isLockScreenExecFlg is not set.
     */
    private LinearLayout addressLayout;
    private LinearLayout telLayout;


    /**
     * Action returned by finishApp: it starts as "finish", becomes "delete" after a successful
     * delete, and otherwise takes the non-empty action reported by the edit screen.
     */
    private String actionKey = "finish";

    /**
     * The entry on display: a null value ends the screen in onCreate, and the item is replaced
     * when the edit screen returns an updated copy.
     */
    private PrimaryCareDoctorItem primaryCareDoctorItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.primary_care_doctor_detail);

        // ヘッダ
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.Doctor));
        findViewById(R.id.img_back).setOnClickListener(this);
        // 編集ボタン
        TextView editButton = (TextView)findViewById(R.id.header_edit_button);
        // isLockScreenExecFlg hides the edit button here and also, further down, removes the
        // delete footer and disables the tappable rows.
        editButton.setVisibility(isLockScreenExecFlg ? View.GONE : View.VISIBLE);
        editButton.setOnClickListener(this);

        // 定期通院情報を取得 PrimaryCareDoctorInfo
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Read as a Serializable under the same key that finishApp and the edit screen use.
            primaryCareDoctorItem = (PrimaryCareDoctorItem) bundle.getSerializable("primary_care_doctor_info");
        }

        // 引き渡しデータが無いと表示できない
        if (primaryCareDoctorItem == null) {
            // With no item the screen finishes at once, and finishApp returns a null item with
            // action "finish".
            finishApp();
            // The return skips all view setup, so none of the field views are looked up.
            return;
        }

        // フィールド
        instituteName = (TextView) findViewById(R.id.instituteName);
        instituteName.setText(primaryCareDoctorItem.getInstituteName());

        department = (TextView) findViewById(R.id.dispense);
        department.setText(primaryCareDoctorItem.getDepartment());

        doctorName = (TextView) findViewById(R.id.doctorName);
        doctorName.setText(primaryCareDoctorItem.getDoctorName());

        address = (TextView) findViewById(R.id.address);
        address.setText(primaryCareDoctorItem.getAddress());

        addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
        // The address row is tappable only when isLockScreenExecFlg is not set and the address is
        // non-empty; in the other case its listener is removed and the text is drawn in black.
        if (isLockScreenExecFlg || TextUtils.isEmpty(primaryCareDoctorItem.getAddress())) {
            addressLayout.setOnClickListener(null);
            addressLayout.setClickable(false);
            address.setTextColor(Color.BLACK);
        } else {
            addressLayout.setOnClickListener(this);
            addressLayout.setClickable(true);
        }

        tel = (TextView) findViewById(R.id.tel);
        tel.setText(primaryCareDoctorItem.getTel());

        telLayout = (LinearLayout) findViewById(R.id.telLayout);
        // The phone row follows the same rule as the address row, this time tested on the phone
        // number.
        if (isLockScreenExecFlg || TextUtils.isEmpty(primaryCareDoctorItem.getTel())) {
            telLayout.setOnClickListener(null);
            telLayout.setClickable(false);
            tel.setTextColor(Color.BLACK);
        } else {
            telLayout.setOnClickListener(this);
            telLayout.setClickable(true);
        }

        message = (TextView) findViewById(R.id.message);
        message.setText(primaryCareDoctorItem.getMessage());

        // When isLockScreenExecFlg is set, the whole footer holding the delete button is removed.
        if (isLockScreenExecFlg) {
            findViewById(R.id.primaryCareDoctorFooter).setVisibility(View.GONE);
        } else {
            Button deleteButton = (Button) findViewById(R.id.footerButton);
            deleteButton.setText(getString(R.string.RemovePrimaryDoctor));
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
        }
    }

    /**
     * 定期通院情報削除API
     */
    private void execDelPrimaryDoctorApi() {
        // When offline, the dialog from checkConnected finishes the screen and the delete request
        // is not sent.
        if (checkConnected()) {

            delPrimaryDoctorApi = new DelPrimaryDoctorApi(this, this, false);

            // The id is sent as a decimal string, the same string form that
            // deletePrimaryCareDoctor uses for the local row.
            delPrimaryDoctorApi.execDelPrimaryDoctorApi(String.valueOf(primaryCareDoctorItem.getPrimaryDoctorId()), true);
        }
    }

    /**
     * @see net.elrivex.mysos.network.api.DelPrimaryDoctorApi.DelPrimaryDoctorCallback#delPrimaryDoctorApiCancel(JSONObject)
     */
    @Override
    public void delPrimaryDoctorApiCancel(JSONObject cancelResponse) {
    }

    /**
     * @see net.elrivex.mysos.network.api.DelPrimaryDoctorApi.DelPrimaryDoctorCallback#delPrimaryDoctorApiSuccessful()
     */
    @Override
    public void delPrimaryDoctorApiSuccessful() {
        // The local row is removed only after the server confirms the delete.
        deletePrimaryCareDoctor();
        // This must be set before finishApp, because finishApp reads actionKey into the result.
        actionKey = "delete";
        finishApp();
    }

    /**
     * @see net.elrivex.mysos.network.api.DelPrimaryDoctorApi.DelPrimaryDoctorCallback#delPrimaryDoctorApiError(ErrorResponse)
     */
    @Override
    public void delPrimaryDoctorApiError(ErrorResponse errorData) {
        // The API helper shows the error, using the generic server error text.
        delPrimaryDoctorApi.webApi.setErrDspCaller(true);
        delPrimaryDoctorApi.webApi.ShowError(getString(R.string.SysServerErr));
    }

    /**
     * @see net.elrivex.mysos.network.api.DelPrimaryDoctorApi.DelPrimaryDoctorCallback#delPrimaryDoctorApiResponseError(JSONObject)
     */
    @Override
    public void delPrimaryDoctorApiResponseError(JSONObject errorData) {
    }

    /**
     * ボタンクリック時の処理
     */
    @Override
    public void onClick(final View v) {
        // 連打防止用
        v.setEnabled(false);

        // The tapped view was just disabled, and the runnable posted after the switch enables it
        // again after EXECUTABLE_INTERVAL, including when the permission branch breaks out early.
        switch (v.getId()) {
            case R.id.img_back:
                finishApp();
                break;
            case R.id.header_edit_button:
                Intent intent = new Intent(this, PrimaryCareDoctorEditActivity.class);

                // The current item goes to the edit screen, and the edited copy comes back under
                // the same key in onActivityResult.
                intent.putExtra("primary_care_doctor_info",primaryCareDoctorItem);

                startActivityForResult(intent, KEY_REQUEST_CODE);
                break;
            case R.id.footerButton:
                // Passing true only shows the confirmation dialog, and the API runs later from
                // onPositive.
                confDelPrimaryDoctorApi(true);
                break;
            case R.id.addressLayout:
                // Reached only while the address row is clickable, which requires a non-empty
                // address.
                Util.callMapApp(this,primaryCareDoctorItem.getAddress());
                break;
            case R.id.telLayout:
                // MarshmallowのRUNTIME PERMISSION対応 - START
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later, if CALL_PHONE is not granted, a request with code 1 is
                    // made and the call happens in onRequestPermissionsResult instead of here.
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = {Manifest.permission.CALL_PHONE};
                        requestPermissions(permissions, 1);
                        // This break leaves the switch without placing the call.
                        break;
                    }
                }
                // MarshmallowのRUNTIME PERMISSION対応 - END
                Util.callPhoneApp(this,primaryCareDoctorItem.getTel());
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

    // MarshmallowのRUNTIME PERMISSION対応 - START
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The call is placed only if the first result is granted, so a denial or an empty
                // result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Util.callPhoneApp(this, primaryCareDoctorItem.getTel());
                }
                break;
        }
    }

    /**
     * 削除確認ダイアログ表示
     *
     * @param isDelete true:削除確認ダイアログ表示 false:API実行
     */
    private void confDelPrimaryDoctorApi(final boolean isDelete) {
        // When isDelete is true the dialog is shown with KEY_DELETE_API in its bundle; when it is
        // false, confirmation is skipped and the delete runs at once.
        if(isDelete){
            Bundle bundle = new Bundle();
            // onPositive checks for this key before deleting, so a positive answer on a dialog
            // without the key deletes nothing.
            bundle.putBoolean(KEY_DELETE_API, true);
            ConfirmDialogFragment confimDialog = ConfirmDialogFragment.getInstance(getString(R.string.ResultsImageDeleteConfirm), R.string.ResultsImageDeleteConfirmOk, R.string.ResultsImageDeleteConfirmCancel, 0, bundle);
            confimDialog.setCancelableForce(true);
            showDialogFragment(confimDialog, TAG_CONFIRM_DIALOG);
        } else {
            // 定期通院情報データを削除
            execDelPrimaryDoctorApi();
        }
    }

    /**
     * 定期通院情報API削除後処理.
     */
    private void deletePrimaryCareDoctor() {
        // The database delete takes a list of id strings, so the single id is wrapped; for
        // example, id 42 becomes the list ["42"].
        MySosDb mySosDb = getMySosDb();
        ArrayList<String> deleteList = new ArrayList<String>();
        deleteList.add(String.valueOf(primaryCareDoctorItem.getPrimaryDoctorId()));
        mySosDb.deletePrimaryCareDoctor(deleteList);
    }

    /**
     * 定期通院情報を結果に設定して画面を終了する。
     */
    private void finishApp() {
        // RESULT_OK is returned for every action, so callers tell the cases apart by the action
        // extra.
        Intent intent = new Intent();
        intent.putExtra("action", actionKey);
        // After a delete, the removed item is still returned together with action "delete".
        intent.putExtra("primary_care_doctor_info",primaryCareDoctorItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the edit screen are handled, and results with any other code or a
        // non-OK result leave the screen unchanged.
        if (requestCode == KEY_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK :
                    Bundle bundle = data.getExtras();
                    if ( bundle == null ){
                        return;
                    }
                    // A missing action becomes "finish", while an empty string keeps the current
                    // actionKey.
                    String action = bundle.getString("action", "finish");
                    if(!TextUtils.isEmpty(action)) {
                        actionKey = action;
                        // A delete done on the edit screen ends this screen at once, returning the
                        // old item with action "delete".
                        if("delete".equals(action)) {
                            finishApp();
                            return;
                        }
                    }

                    //編集後の内容が格納されたPrimaryCareDoctorItemを取得
                    PrimaryCareDoctorItem data1 = (PrimaryCareDoctorItem)bundle.getSerializable("primary_care_doctor_info");
                    // Without an updated item the screen keeps its current content, although
                    // actionKey may already have been changed above.
                    if(data1 == null) {
                        return;
                    }

                    //activityの元データを更新
                    primaryCareDoctorItem = data1;

                    //要素をセット
                    instituteName.setText(primaryCareDoctorItem.getInstituteName());
                    department.setText(primaryCareDoctorItem.getDepartment());
                    doctorName.setText(primaryCareDoctorItem.getDoctorName());

                    address.setText(primaryCareDoctorItem.getAddress());
                    // Clickability of the address and phone rows is worked out again from the new
                    // values, because an edit may have cleared or filled either one.
                    if(TextUtils.isEmpty(primaryCareDoctorItem.getAddress())){
                        addressLayout.setOnClickListener(null);
                        addressLayout.setClickable(false);
                    } else {
                        addressLayout.setOnClickListener(this);
                        addressLayout.setClickable(true);
                    }

                    tel.setText(primaryCareDoctorItem.getTel());
                    if(TextUtils.isEmpty(primaryCareDoctorItem.getTel())){
                        telLayout.setOnClickListener(null);
                        telLayout.setClickable(false);
                    } else {
                        telLayout.setOnClickListener(this);
                        telLayout.setClickable(true);
                    }

                    message.setText(primaryCareDoctorItem.getMessage());

                    break;
            }
        }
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
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:							// 戻るボタン
                // Back returns the current actionKey, which is "finish" unless the edit screen
                // reported an action earlier.
                finishApp();
                return false;								// システムより先に処理するので戻り値は「false」を返す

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
        // Returns false after showing a dialog the user cannot cancel, whose OK button finishes
        // the screen with the current actionKey.
        if (!Util.isConnected(this)) {
            // 何らかの理由で接続できない場合
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            StringBuilder msg = new StringBuilder();
            msg.append(getString(R.string.SysServerErr));
            msg.append("\n");
            msg.append(getString(R.string.SysWave));
            builder.setMessage(msg.toString());

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishApp();
                }
            });
            builder.setCancelable(false);
            builder.show();
            return false;
        } else {
            // 接続可能の場合
            return true;
        }
    }

    /**
     * @see net.elrivex.mysos.dialog.ConfirmDialogFragment.ConfirmDialogFragmentCallback#onPositive(Bundle)
     */
    @Override
    public void onPositive(final Bundle bundle) {
        // APIフラグを保持している場合のみAPIを呼び出す
        if ((bundle != null) && bundle.containsKey(KEY_DELETE_API)) {
            // 定期通院情報を削除
            execDelPrimaryDoctorApi();
        }
    }

    /**
     * @see net.elrivex.mysos.dialog.ConfirmDialogFragment.ConfirmDialogFragmentCallback#onNegative(Bundle)
     */
    @Override
    public void onNegative(final Bundle bundle) {
    }

    /**
     * @see net.elrivex.mysos.dialog.ConfirmDialogFragment.ConfirmDialogFragmentCallback#onCancel(Bundle)
     */
    @Override
    public void onCancel(final Bundle bundle) {
    }
}
