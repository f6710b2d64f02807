package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;

import net.elrivex.mysos.R;
import net.elrivex.mysos.network.api.DelWeightApi;
import net.elrivex.mysos.network.api.SetWeightManApi;
import net.elrivex.mysos.network.data.WeightData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.view.DecimalDigitLimitFilter;

import org.json.JSONObject;

/**
 * Enters a weight and body fat by hand, or edits or deletes one entered before (a WeightData
 * with an id under "key_intent_param"). Saves through SetWeightManApi, deletes through
 * DelWeightApi.
 */
public class SetWeightManActivity extends ManualMeasurementActivity implements
        SetWeightManApi.SetWeightManApiCallback, DelWeightApi.DelWeightApiCallback {

    private static final double WEIGHT_MIN = 1;
    private static final double WEIGHT_MAX = 500;
    private static final double BODY_FAT_MAX = 100;

    private WeightData weightData;
    private SetWeightManApi setWeightManApi;
    private DelWeightApi delWeightApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeightData data = (WeightData) getIntent().getSerializableExtra("key_intent_param");
        // An extra without an id registers a new measurement, as in SetBodyTempManActivity.
        boolean editMode = data != null && !TextUtils.isEmpty(data.id);
        weightData = editMode ? data : new WeightData();
        if (!editMode) {
            weightData.id = "0";
        }
        setUpForm(R.string.act_weight_title,
                new int[]{R.string.act_weight, R.string.act_body_fat},
                new int[]{R.string.act_unit_kg, R.string.act_unit_percent},
                new InputFilter[][]{{new DecimalDigitLimitFilter(3, 2)}, {new DecimalDigitLimitFilter(2, 1)}},
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                editMode ? weightData.date : null,
                editMode ? new String[]{nonZero(data.weight), nonZero(data.bodyfat)} : new String[2],
                editMode);
    }

    /** A stored zero means no reading and is shown blank. */
    private static String nonZero(String value) {
        return number(value) == 0 ? "" : value;
    }

    /**
     * The weight is required and within range; the body fat may be left out.
     */
    @Override
    protected boolean isValid() {
        double weight = number(value(0));
        if (!(weight >= WEIGHT_MIN && weight <= WEIGHT_MAX)) {
            return false;
        }
        if (value(1).isEmpty()) {
            return true;
        }
        double bodyFat = number(value(1));
        return bodyFat > 0 && bodyFat < BODY_FAT_MAX;
    }

    @Override
    protected void save() {
        WeightData params = new WeightData();
        params.id = weightData.id;
        params.weight = value(0);
        params.bodyfat = value(1);
        params.date = dateParam();
        params.manual_flg = "1";
        setWeightManApi = new SetWeightManApi(this, this, false);
        setWeightManApi.execSetWeightManApi(params);
    }

    @Override
    protected void delete() {
        delWeightApi = new DelWeightApi(this, this, false);
        delWeightApi.execDelWeightApi(weightData.id, true);
    }

    @Override
    public void setWeightManApiSuccessful() {
        finishSaved();
    }

    @Override
    public void setWeightManApiResponseError(JSONObject Response) {
        // WebAPI's status check has shown the server's error; the screen stays open.
    }

    @Override
    public void setWeightManApiError(ErrorResponse errorResponse) {
        setWeightManApi.webApi.ShowError(errorResponse);
    }

    @Override
    public void setWeightManApiCancel(JSONObject Response) {
        // The cancel comes from the status check, which has shown the error.
    }

    @Override
    public void DelWeightApiSuccessful() {
        finishSaved();
    }

    @Override
    public void DelWeightApiError(ErrorResponse error) {
        delWeightApi.webApi.ShowError(error);
    }

    @Override
    public void DelWeightApiCancel(JSONObject comment) {
        // The cancel comes from the status check, which has shown the error.
    }

    @Override
    public void DelWeightApiResponseError(JSONObject error) {
        // WebAPI's status check has shown the server's error; the screen stays open.
    }
}
