/*
 * Fetches the user's health-data settings, saves them to preferences and lists the measurements
 * that can be entered by hand. Body temperature is always listed, while blood pressure and weight
 * are listed only when their setting type is "0". GetHealthdataSetting sends the request, and
 * every outcome except cancel ends in SetListData, using either the fresh values or those saved
 * earlier. Tapping a row opens the matching entry screen with an empty data object. When that
 * screen returns RESULT_OK this one finishes as well, and the back button finishes with result
 * code 2.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.HealthSelectForRegistrationAdapter;
import net.elrivex.mysos.dto.HealthSetting;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.BloodPressureData;
import net.elrivex.mysos.network.data.BodyTemperatureData;
import net.elrivex.mysos.network.data.WeightData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthSelectForRegistrationActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Its size, 3, bounds the loop in SetListData, so keys 0 to 2 line up with KEY_BT_SELECT,
     * KEY_BP_SELECT and KEY_WEIGHT_SELECT.
     */
    public static final Map<Integer, String> key_table = new HashMap<Integer, String>()
    {{
        put(0, "体温");
        put(1, "血圧/心拍数");
        put(2, "体重/体脂肪");
    }};
    public static final int KEY_BT_SELECT = 0;
    private static final int REQUEST_CODE = 1;
    public static final int KEY_BP_SELECT = 1;
    public static final int KEY_WEIGHT_SELECT = 2;

    private HealthSelectForRegistrationAdapter mAdapter;
    private ArrayList<HealthSetting> mDataSet;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_select_for_regist);
        ImageButton imgBack = (ImageButton) findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(R.string.HealthInfo);

        GetHealthdataSetting();

    }

    private void SetListData(String step, String bp, String weight) {
        // The list is built only once; later calls leave it as it is.
        if(mDataSet == null) {
            mDataSet = new ArrayList<>();
            for (int i = 0; i < key_table.size(); i++) {
                HealthSetting key = new HealthSetting();
                switch (i) {
                    case KEY_BT_SELECT: {
                        // Temperature is given type "0", so its row always passes the filter
                        // below.
                        key.setType("0");
                        key.setIndex(KEY_BT_SELECT);
                        break;
                    }
                    case KEY_BP_SELECT: {
                        key.setType(bp);
                        key.setIndex(KEY_BP_SELECT);
                        break;
                    }
                    case KEY_WEIGHT_SELECT: {
                        key.setType(weight);
                        key.setIndex(KEY_WEIGHT_SELECT);
                        break;
                    }
                }
                // Rows are kept only when their type is "0". For bp "0" and weight "1" the list
                // holds temperature and blood pressure; for bp "1" and weight "0" it holds
                // temperature and weight.
                if(("0").equals(key.getType())) {
                    mDataSet.add(key);
                }
            }
            mAdapter = new HealthSelectForRegistrationAdapter(this, mDataSet);
            ListView listView = findViewById(R.id.omron_settings_list);
            listView.setOnItemClickListener(this);
            listView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            setResult(2);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPosition = position;
        // Dispatch uses the stored index rather than the position, because filtering shifts
        // positions: with blood pressure hidden, position 1 is weight, which has index 2.
        switch (mDataSet.get(position).getIndex()) {
            case KEY_BT_SELECT:
                startSetBodyTempManActivity();
                break;
            case KEY_BP_SELECT:
                startSetBloodPressureActivity();
                break;
            case KEY_WEIGHT_SELECT:
                startSetWeightActivity();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_CODE: {
                // A saved entry closes this screen too; any other result returns here so that
                // another measurement can be chosen.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            }
        }
    }


    private void startSetBloodPressureActivity() {
        BloodPressureData bp = new BloodPressureData();
        Intent intent = new Intent(getApplicationContext(), SetBloodPressureManActivity.class);
        // Each entry screen receives a new, empty data object under key_intent_param.
        intent.putExtra("key_intent_param", bp);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void startSetBodyTempManActivity() {
        BodyTemperatureData bt = new BodyTemperatureData();
        Intent intent = new Intent(getApplicationContext(), SetBodyTempManActivity.class);
        intent.putExtra("key_intent_param", bt);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void startSetWeightActivity() {
        WeightData wt = new WeightData();
        Intent intent = new Intent(getApplicationContext(), SetWeightManActivity.class);
        intent.putExtra("key_intent_param", wt);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void GetHealthdataSetting() {
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs requestCode, JSONObject response) {
                // On success the settings and Omron URL are saved to preferences. Those saved
                // values are the fallback used on a bad status, a missing field or a network error.
                if (webApi.CheckStatus(response)) {
                    try {
                        // getString throws JSONException when a key is absent, which sends control
                        // to the fallback in the catch block.
                        String step = response.getString("step");
                        String bp = response.getString("bp");
                        String weight = response.getString("weight");

                        // The three types are saved before the Omron URL is read. So if only
                        // omron_signin_url is missing, the catch block rebuilds the list from
                        // preferences that already hold the new types.
                        PreferenceUtil.setStepType(HealthSelectForRegistrationActivity.this, step);
                        PreferenceUtil.setBpType(HealthSelectForRegistrationActivity.this, bp);
                        PreferenceUtil.setWeightType(HealthSelectForRegistrationActivity.this, weight);

                        String omronUrl = response.getString("omron_signin_url");
                        PreferenceUtil.setOmronUrl(HealthSelectForRegistrationActivity.this, omronUrl);

                        // リストセット
                        SetListData(step, bp, weight);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // リストセット
                        SetListData(
                                PreferenceUtil.getStepType(HealthSelectForRegistrationActivity.this),
                                PreferenceUtil.getBpType(HealthSelectForRegistrationActivity.this),
                                PreferenceUtil.getWeightType(HealthSelectForRegistrationActivity.this)
                        );
                    }
                } else {
                    // リストセット
                    SetListData(
                            PreferenceUtil.getStepType(HealthSelectForRegistrationActivity.this),
                            PreferenceUtil.getBpType(HealthSelectForRegistrationActivity.this),
                            PreferenceUtil.getWeightType(HealthSelectForRegistrationActivity.this)
                    );
                }
            }
            @Override
            public void onError(WebAPI.WebAPIs requestCode, ErrorResponse error) {
                // The error is shown and the list is still built from the saved types, so the
                // screen stays usable.
                webApi.ShowError(error);
                SetListData(
                        PreferenceUtil.getStepType(HealthSelectForRegistrationActivity.this),
                        PreferenceUtil.getBpType(HealthSelectForRegistrationActivity.this),
                        PreferenceUtil.getWeightType(HealthSelectForRegistrationActivity.this)
                );
            }

            @Override
            public void onCancel(JSONObject error) {
            }
        };
        webApi.GetHealthdataSetting(true);
    }
}
