package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;

import net.elrivex.mysos.R;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.api.DelBPMeasureApi;
import net.elrivex.mysos.network.data.BloodPressureData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONObject;

/**
 * Enters a blood pressure and pulse by hand, or edits or deletes one entered before (a
 * BloodPressureData with an id under "key_intent_param"). Saves through
 * api/set_bp_measure_man.aspx, deletes through DelBPMeasureApi.
 */
public class SetBloodPressureManActivity extends ManualMeasurementActivity implements DelBPMeasureApi.DelBPMeasureApiCallback {

    private static final int PRESSURE_MIN = 20;
    private static final int PRESSURE_MAX = 300;
    private static final int PULSE_MIN = 20;
    private static final int PULSE_MAX = 300;

    private BloodPressureData bloodPressureData;
    private DelBPMeasureApi delBPMeasureApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BloodPressureData data = (BloodPressureData) getIntent().getSerializableExtra("key_intent_param");
        // An extra without an id registers a new measurement, as in SetBodyTempManActivity.
        boolean editMode = data != null && !TextUtils.isEmpty(data.id);
        bloodPressureData = editMode ? data : new BloodPressureData();
        if (!editMode) {
            bloodPressureData.id = "0";
        }
        InputFilter[] filters = {new InputFilter.LengthFilter(3)};
        setUpForm(R.string.act_bp_title,
                new int[]{R.string.act_bp_high, R.string.act_bp_low, R.string.act_bp_pulse},
                new int[]{R.string.act_unit_mmhg, R.string.act_unit_mmhg, R.string.act_unit_bpm},
                new InputFilter[][]{filters, filters, filters}, InputType.TYPE_CLASS_NUMBER,
                editMode ? bloodPressureData.date : null,
                editMode ? new String[]{nonZero(data.high), nonZero(data.low), nonZero(data.hr)} : new String[3],
                editMode);
    }

    /** A stored "0" means no reading and is shown blank. */
    private static String nonZero(String value) {
        return "0".equals(value) ? "" : value;
    }

    /**
     * Both pressures are required, within range and the lower one below the higher; the pulse may
     * be left out.
     */
    @Override
    protected boolean isValid() {
        double high = number(value(0));
        double low = number(value(1));
        if (!(high >= PRESSURE_MIN && high <= PRESSURE_MAX && low >= PRESSURE_MIN && low <= PRESSURE_MAX && low < high)) {
            return false;
        }
        if (value(2).isEmpty()) {
            return true;
        }
        double pulse = number(value(2));
        return pulse >= PULSE_MIN && pulse <= PULSE_MAX;
    }

    @Override
    protected void save() {
        BloodPressureData params = new BloodPressureData();
        params.id = bloodPressureData.id;
        params.high = value(0);
        params.low = value(1);
        params.hr = value(2);
        params.date = dateParam();
        params.manual_flg = "1";

        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiName, JSONObject json) {
                // A failed status has been shown by the check; the screen stays open.
                if (webApi.CheckStatus(json)) {
                    finishSaved();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs apiName, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject json) {
                // The cancel comes from the status check, which has shown the error.
            }
        };
        webApi.refreshTokenListener = code -> webApi.SetBPMeasureMan(params);
        webApi.SetBPMeasureMan(params);
    }

    @Override
    protected void delete() {
        delBPMeasureApi = new DelBPMeasureApi(this, this, false);
        delBPMeasureApi.execDelBPMeasureApi(bloodPressureData.id, true);
    }

    @Override
    public void delBPMeasureApiSuccessful() {
        finishSaved();
    }

    @Override
    public void delBPMeasureApiResponseError(JSONObject response) {
        // WebAPI's status check has shown the server's error; the screen stays open.
    }

    @Override
    public void delBPMeasureApiError(ErrorResponse error) {
        delBPMeasureApi.webApi.ShowError(error);
    }

    @Override
    public void delBPMeasureApiCancel(JSONObject response) {
        // The cancel comes from the status check, which has shown the error.
    }
}
