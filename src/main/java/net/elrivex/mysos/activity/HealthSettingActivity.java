/*
 * Shows and edits which source feeds each of three health data categories: steps, blood
 * pressure/heart rate, and weight/body fat. The source codes come from health_table. On create it
 * fetches the current setting from the server, stores it in preferences and builds the list,
 * falling back to the stored preferences on any failure. Tapping a row opens
 * HealthAppSelectActivity, whose result rewrites that row through mPosition. Saving, from the save
 * button or the leave dialog, first requests ACTIVITY_RECOGNITION when a row uses Google Fit
 * without access, then sends the settings. The preferences are the baseline checkData compares
 * against to decide whether leaving needs a confirm dialog.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.HealthSettingAdapter;
import net.elrivex.mysos.dto.HealthSetting;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ヘルスデータ情報連携 画面
 * Map<キー, 設定名>に設定を入れている。リスト向けのデータ保持はArrayListで持っている
 */
public class HealthSettingActivity extends BaseFragmentActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created once in SetListData over mDataSet and refreshed with notifyDataSetChanged after a
     * row's type changes.
     */
    private HealthSettingAdapter mAdapter;
    /**
     * One row per key_table entry, in list order 0 step, 1 blood pressure, 2 weight; each row
     * holds its index and the selected source code. It stays null until SetListData runs, which is
     * why save, checkData and updateListData check for null.
     */
    private ArrayList<HealthSetting> mDataSet;

    /**
     * Row tapped last; onItemClick sets it before launching the picker so onActivityResult writes
     * the returned value into that same row.
     */
    private int mPosition;
    private static final int REQUEST_CODE = 1;

    /**
     * Maps a source code to its display name; the codes are the values kept in each row's type, in
     * the preferences and in the API, and "1" is the Google Fit code that checkGoogleFitData and
     * the save handler test for.
     */
    public static final Map<String, String> health_table = new HashMap<String, String>() {{
        put("0", "手入力");
        put("2", "OMRON connect");
        put("1", "Google Fit");
    }};

    // スコープ連携情報設定 リスト key
    public static final String SETTING_POSITION = "setting_position";
    public static final String SETTING_TITLE = "setting_title";

    // 選択中の連携アプリ種別の key
    public static final String SETTING_TYPE = "setting_type";

    // スコープ連携情報設定 リスト key value
    public static final int KEY_STEP_VALUE = 0;
    /**
     * These values are also list positions: SetListData puts each category at the index equal to
     * its key, and onItemClick maps the tapped position back through the same constants.
     */
    public static final int KEY_BP_VALUE = 1;
    public static final int KEY_WEIGHT_VALUE = 2;
    public static final int KEY_FOOTER_VALUE = 3;
    public static final int KEY_BT_VALUE = 4;


    // スコープ連携リスト。number と入る項目名
    public static final Map<Integer, String> key_table = new HashMap<Integer, String>() {{
        // Only these three entries exist, so key_table.size() yields the three rows SetListData
        // builds.
        put(KEY_STEP_VALUE, "ステップ数");
        put(KEY_BP_VALUE, "血圧/心拍数");
        put(KEY_WEIGHT_VALUE, "体重/体脂肪");
    }};

    // GoogleFit利用の許可を求めた時、rsCodeとして利用する リテラルです。基本的に独自で決める
    private static final int PERMISSION_REQUEST_CODE_GOOGLE_FIT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_setting);

        findViewById(R.id.img_back).setOnClickListener(this);
        TextView save = findViewById(R.id.new_save_button);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(this);

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.HealthInfo_collaboration));

        // The list is built only after this request returns, whether it succeeds or fails, so
        // mDataSet is null until then.
        GetHealthdataSetting();
    }

    /**
     * ヘルスデータ情報設定API responseをもとに
     * ヘルスデータ情報連携情報をリスト表示する
     * key_table の key順 にマッチングさせる
     * カスタムリスト表示
     *
     * @param step   ステップ数
     * @param bp     血圧/心拍数
     * @param weight 体重/体脂肪
     */
    private void SetListData(String step, String bp, String weight) {

        // Builds the list only on the first call; later calls are ignored, so values changed
        // afterwards must go through updateListData. Example: the server returns step "1", bp "0",
        // weight "2"; the loop runs i = 0..2 and yields rows (0, "1"), (1, "0"), (2, "2").
        if (mDataSet == null) {
            mDataSet = new ArrayList<>();
            for (int i = 0; i < key_table.size(); i++) {
                HealthSetting setting = new HealthSetting();
                switch (i) {
                    case KEY_STEP_VALUE:
                        setting.setType(step);
                        setting.setIndex(KEY_STEP_VALUE);
                        break;
                    case KEY_BP_VALUE:
                        setting.setType(bp);
                        setting.setIndex(KEY_BP_VALUE);
                        break;
                    case KEY_WEIGHT_VALUE:
                        setting.setType(weight);
                        setting.setIndex(KEY_WEIGHT_VALUE);
                        break;
                    default:
                        break;
                }
                mDataSet.add(setting);
            }

            mAdapter = new HealthSettingAdapter(this, mDataSet);
            ListView list = findViewById(R.id.omron_settings_list);

            // The click listener is attached only once the data exists, so a tap cannot reach
            // onItemClick while mDataSet is null.
            list.setOnItemClickListener(this);
            list.setAdapter(mAdapter);
        }
    }

    /**
     * 連携アプリリスト表示画面から帰ってきた時に
     * リスト表示を書き換え
     *
     * @param position リスト index
     * @param data     value
     */
    private void updateListData(int position, String data) {
        // If the picker result arrives before the fetch has built the list, the list is first
        // built from the stored preferences so that the row can then be overwritten.
        if (mDataSet == null || mAdapter == null) {
            SetListData(PreferenceUtil.getStepType(this),
                    PreferenceUtil.getBpType(this),
                    PreferenceUtil.getWeightType(this));
        }

        mDataSet.get(position).setType(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data changes the row; cancelling the picker leaves the
        // row as it was.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("SETTING_POSITION");

            // index
            updateListData(mPosition, result);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_back) {
            if (checkData()) {
                showSaveDialog();
                return;
            }

            // Result code 2 marks leaving without changes, unlike RESULT_OK after a successful
            // save.
            setResult(2);
            finish();
        } else if (id == R.id.new_save_button) {
            // Saving is ignored until the list has been built.
            if (mDataSet == null) {
                return;
            }
            // google fitの権限の許可を求める がfalseの場合
            // これは条件をすり替えるものではないので、そのままの条件で判定する
            // 権限を求めて、falseの場合 権限はもらえないので、権限を求め 戻ってきた後呼ばれる
            // onRequestPermissionsResult でも保存の実装を行う
            if (!Common.isAccessibleGoogleFit(this) && (checkGoogleFitData())) {
                // Saving is deferred here: onRequestPermissionsResult sends the settings only if
                // the permission is granted; on denial nothing is sent and the screen stays open.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERMISSION_REQUEST_CODE_GOOGLE_FIT);
                return;
            }
            SetHealthdataSetting();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the back image: confirm when something
        // changed, otherwise close with result 2.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (checkData()) {
                showSaveDialog();
                return true;
            }

            setResult(2);
            finish();
            return true;
        }
        return false;
    }

    /**
     * リスト内タップ
     *
     * @param parent リスト
     * @param view タップされた行
     * @param position list index
     * @param id 行 id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Must be stored before startActivityForResult, since onActivityResult has only this field
        // to know which row the returned value belongs to.
        mPosition = position;

        Intent intent = new Intent(this, HealthAppSelectActivity.class);
        // The current source code is passed so the picker can show the selection; the position and
        // title tell it which category it edits.
        intent.putExtra(SETTING_TYPE, mDataSet.get(mPosition).getType());
        String title = "";
        switch (position) {
            case KEY_STEP_VALUE:
                title = getString(R.string.StepCount);
                break;
            case KEY_BP_VALUE:
                title = getString(R.string.HealthInfo_BloodPressureAndHeartRate);
                break;
            case KEY_WEIGHT_VALUE:
                title = String.format("%s / %s", getString(R.string.Weight), getString(R.string.HealthInfo_BodyFat));
                break;
            default:
                break;
        }
        intent.putExtra(SETTING_POSITION, mPosition);
        intent.putExtra(SETTING_TITLE, title);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 参照したヘルスデータ情報設定APIの始めの連携状況を取得して比較し
     * 変更が発生しているか判定するメソッド
     * 参照したヘルスデータ情報設定APIの始めの連携状況は ヘルスデータ情報設定APIのリクエストの成功時にspへ保存しています
     *
     * @return 変更があるか
     */
    private boolean checkData() {
        // The baseline is the preferences, written on each successful fetch and each successful
        // save. Example: the preferences hold step "0" and the step row now holds "1", so the
        // result is true and leaving shows the save dialog.
        boolean isChanged = false;
        // Before the list exists there is nothing to compare, so leaving closes without a dialog.
        if (mDataSet == null) {
            return isChanged;
        }
        for (HealthSetting setting : mDataSet) {
            switch (setting.getIndex()) {
                case KEY_STEP_VALUE:
                    if (!PreferenceUtil.getStepType(this).equals(setting.getType())) {
                        isChanged = true;
                    }
                    break;
                case KEY_BP_VALUE:
                    if (!PreferenceUtil.getBpType(this).equals(setting.getType())) {
                        isChanged = true;
                    }
                    break;
                case KEY_WEIGHT_VALUE:
                    if (!PreferenceUtil.getWeightType(this).equals(setting.getType())) {
                        isChanged = true;
                    }
                    break;
                default:
                    break;

            }
        }
        return isChanged;
    }

    /**
     * ヘルスデータ情報連携画面に、GoogleFitが含まれているか判定する
     * 0: ステップ数 1: 心拍 2: 体重
     * @return GoogleFitが含まれているか
     */
    private boolean checkGoogleFitData() {
        // Returns true as soon as any row holds "1", the Google Fit code in health_table.
        for (HealthSetting setting : mDataSet) {
            if ("1".equals(setting.getType())) {
                return true;
            }
        }
        return false;
    }


    // API Request

    /**
     * ヘルスデータ情報設定取得API
     * ヘルスデータ情報設定取得
     */
    private void GetHealthdataSetting() {
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(final WebAPI.WebAPIs apiType, JSONObject response) {
                if (webApi.CheckStatus(response)) {
                    try {
                        // getString throws JSONException when a key is missing, which sends
                        // control to the catch and the preference fallback.
                        String step = response.getString("step");
                        String bp = response.getString("bp");
                        String weight = response.getString("weight");

                        // 値を更新
                        PreferenceUtil.setStepType(HealthSettingActivity.this, step);
                        PreferenceUtil.setBpType(HealthSettingActivity.this, bp);
                        PreferenceUtil.setWeightType(HealthSettingActivity.this, weight);

                        // オムロンURL を保存
                        PreferenceUtil.setOmronUrl(HealthSettingActivity.this, response.getString("omron_signin_url"));
                        SetListData(step, bp, weight);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SetListData(PreferenceUtil.getStepType(HealthSettingActivity.this),
                                PreferenceUtil.getBpType(HealthSettingActivity.this),
                                PreferenceUtil.getWeightType(HealthSettingActivity.this));
                    }

                } else {
                    // A response that fails the status check still shows a list, built from the
                    // last stored preferences.
                    SetListData(PreferenceUtil.getStepType(HealthSettingActivity.this),
                            PreferenceUtil.getBpType(HealthSettingActivity.this),
                            PreferenceUtil.getWeightType(HealthSettingActivity.this));

                }
            }

            @Override
            public void onError(final WebAPI.WebAPIs apiType, ErrorResponse error) {
                webApi.ShowError(error);
                SetListData(PreferenceUtil.getStepType(HealthSettingActivity.this),
                        PreferenceUtil.getBpType(HealthSettingActivity.this),
                        PreferenceUtil.getWeightType(HealthSettingActivity.this));
            }

            @Override
            public void onCancel(final JSONObject response) {

            }
        };

        webApi.GetHealthdataSetting(true);
    }

    /**
     * ヘルスデータ情報変更API
     * ヘルスデータ情報変更APIをコールする実装です。今回はcheckDataで変更があるかをみているので.
     * mDataSetはcheckDataを実施しているので情報を持っています。なので変更後の情報をmDataSetにいれ
     * これを取得して連携状況を判定しその情報をAPIのリクエストに追加する
     * mDataSetは0:ステップ数 1:血圧/心拍数 2:体重/体脂肪の順番なのでその順番でデータを取り出しています
     */
    private void SetHealthdataSetting() {

        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(final WebAPI.WebAPIs apiType, JSONObject response) {
                // Preferences and screen change only after the server accepts the update; on a
                // failed status nothing happens and the screen stays open with the edits.
                if (webApi.CheckStatus(response)) {

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                    // 最新の日時で初期化しておく
                    String dateTime = simpleDateFormat.format(new Date());

                    // ステップのGoogleFitが選択されていて 今までと違うなら新たにGoogleFitと連携したので現在日を保存する
                    if (mDataSet.get(0).getType().equals("1")
                            && !PreferenceUtil.getStepType(HealthSettingActivity.this).equals("1")) {
                        // The step date is stored as a date only, while blood pressure and weight
                        // keep hours and minutes.
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                        dateTime = simpleDateFormat.format(new Date());
                        PreferenceUtil.setUserLatestStepDate(HealthSettingActivity.this, dateTime);
                    }

                    // BPのGoogleFitが選択されていて 今までと違うなら新たにGoogleFitと連携したので現在日時を保存する
                    if (mDataSet.get(1).getType().equals("1")
                            && !PreferenceUtil.getBpType(HealthSettingActivity.this).equals("1")) {
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                        dateTime = simpleDateFormat.format(new Date());
                        PreferenceUtil.setUserLatestBpmDate(HealthSettingActivity.this, dateTime);
                    }

                    // WeightのGoogleFitが選択されていて 今までと違うなら新たにGoogleFitと連携したので現在日時を保存する
                    if (mDataSet.get(2).getType().equals("1")
                            && !PreferenceUtil.getWeightType(HealthSettingActivity.this).equals("1")) {
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN);
                        dateTime = simpleDateFormat.format(new Date());
                        PreferenceUtil.setUserLatestWeightDate(HealthSettingActivity.this, dateTime);
                    }

                    // The preferences are overwritten only after the three checks above, because
                    // those checks compare the new rows with the old stored codes; written first,
                    // they could never detect a newly chosen Google Fit source.
                    PreferenceUtil.setStepType(HealthSettingActivity.this, mDataSet.get(0).getType());
                    PreferenceUtil.setBpType(HealthSettingActivity.this, mDataSet.get(1).getType());
                    PreferenceUtil.setWeightType(HealthSettingActivity.this, mDataSet.get(2).getType());

                    // RESULT_OK tells the caller the settings were saved.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(final WebAPI.WebAPIs apiType, ErrorResponse error) {
                webApi.ShowError(error);
            }

            @Override
            public void onCancel(final JSONObject response) {

            }
        };

        // Rows are read by fixed positions 0, 1 and 2, relying on SetListData's order, and passed
        // in the order bp, weight, step that the WebAPI method takes.
        String bpType = mDataSet.get(1).getType();
        String weightType = mDataSet.get(2).getType();
        String stepType = mDataSet.get(0).getType();

        webApi.SetHealthdataSetting(bpType, weightType, stepType, true);
    }

    /**
     * 設定に変更がある場合に表示する保存確認ダイアログ
     * 保存を選ぶと保存し、キャンセルを選ぶと保存せずに画面を閉じる
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Confirm))
                .setMessage(getString(R.string.Common_save_confirmation))
                .setPositiveButton(getString(R.string.ResultsImageDeleteConfirmOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // google fitの権限の許可を求める がfalseの場合
                        // これは条件をすり替えるものではないので、そのままの条件で判定する
                        // 権限を求めて、falseの場合 権限はもらえないので、権限を求め 戻ってきた後呼ばれる
                        // onRequestPermissionsResult でも保存の実装を行う
                        if (!Common.isAccessibleGoogleFit(HealthSettingActivity.this) && (checkGoogleFitData())) {
                            // This is the same deferral as the save button: the save then happens
                            // in onRequestPermissionsResult, and only on a grant.
                            ActivityCompat.requestPermissions(
                                    HealthSettingActivity.this,
                                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                                    PERMISSION_REQUEST_CODE_GOOGLE_FIT);
                            return;
                        }
                        SetHealthdataSetting();
                    }
                })
                .setNegativeButton(getString(R.string.ResultsImageDeleteConfirmCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Cancel discards the edits and closes without setting a result.
                        HealthSettingActivity.this.finish();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a grant for this request code saves; grantResults can be empty when the request is
        // interrupted, which the length check covers.
        if (requestCode == PERMISSION_REQUEST_CODE_GOOGLE_FIT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SetHealthdataSetting();
        }
    }
}
