/*
 * Sends medicine data through one WebAPI instance that the constructor configures, and reports the
 * outcome through MedicineApiCallback. execMedicineApi installs a resend for token refresh before
 * sending. The shared responseListener then checks the status, reads the new id and calls the
 * matching callback method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers or updates a medicine through WebAPI and passes the "id" field of the reply (the
 * server's medicine id) to the caller.
 */
public class MedicineApi {
    private static final String TAG = "MedicineApi";

    public WebAPI webApi;
    private Context context;
    private MedicineApiCallback callback;
    private boolean isSimpleCheck = false;

    private static final String JTAG_MEDICINE_ID = "id";

    public MedicineApi(Context context, MedicineApiCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        init();
    }

    /**
     * Field initializers have run by now, so the listener handed to WebAPI is non-null.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    /**
     * The lambda's refresh code is unused. It captures the medicineData reference itself, so any
     * change made to that object before a resend is sent with it.
     */
    public void execMedicineApi(MedicineData medicineData, boolean isShowLoading) {
        // Set before the request. When WebAPI calls it, it resends the same medicineData.
        webApi.refreshTokenListener = code -> webApi.medicine(medicineData, isShowLoading);
        webApi.medicine(medicineData, isShowLoading);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    callback.medicineApiResponseError(Response);
                    return;
                }

                // getInt throws if "id" is missing or not numeric, which lands in the catch and
                // becomes medicineApiError(null). For a reply {"id": 42} the caller gets 42, and a
                // numeric string such as "42" is coerced to the same value.
                int medicineId = Response.getInt(JTAG_MEDICINE_ID);
                callback.medicineApiSuccessful(medicineId);
            } catch (Exception e) {
                // Because the success call sits inside the try, an exception from the caller's
                // handler also ends up here as an error with null.
                e.printStackTrace();
                callback.medicineApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.medicineApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.medicineApiCancel(Response);
        }
    };

    /**
     * isSimpleCheck, also passed to setSimpleCheck in init, picks checkStatusCode over
     * CheckStatus.
     */
    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    public interface MedicineApiCallback {
        void medicineApiSuccessful(int id);
        void medicineApiResponseError(JSONObject Response);
        void medicineApiError(ErrorResponse errorResponse);
        void medicineApiCancel(JSONObject Response);
    }
}
