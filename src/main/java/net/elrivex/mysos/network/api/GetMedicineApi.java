/*
 * Requests the medicine list through a WebAPI and reports it to a callback as GetMedicineData
 * items. The constructor creates the WebAPI, attaches the response listener and sets the check
 * mode. execGetMedicineApi sends the request and installs a refresh hook that sends it again. On a
 * response that passes the status check, the "medicine" value is parsed by Gson.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.GetMedicineData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMedicineApi {
    private static final String TAG = GetMedicineApi.class.getSimpleName();
    private static final String JTAG_MEDICINE = "medicine";

    /**
     * Created once in init. The request, the retry hook and checkResponseStatus all go through
     * this instance.
     */
    public WebAPI webApi;
    private Context context;
    /**
     * The interface type is GetPrescriptionApiCallback, while its methods are the getMedicineApi
     * ones.
     */
    private GetPrescriptionApiCallback callback;

    /**
     * Given to WebAPI in init and used again in checkResponseStatus.
     */
    private boolean isSimpleCheck;

    public interface GetPrescriptionApiCallback {
        void getMedicineApiResponseError(JSONObject result);
        void getMedicineApiError(ErrorResponse error);
        void getMedicineApiCancel(JSONObject result);
        void getMedicineApiSuccessful(List<GetMedicineData> result);
    }

    public GetMedicineApi(Context context, GetPrescriptionApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Called from the constructor, after the field initializers have already built
     * responseListener.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetMedicineApi(boolean isShowLoading) {
        // Re-registered on each call, so the retry uses the isShowLoading value of the latest
        // call.
        webApi.refreshTokenListener = code -> {
            webApi.getMedicine(isShowLoading);
        };
        webApi.getMedicine(isShowLoading);
    }

    private boolean checkResponseStatus(JSONObject result) throws JSONException {
        // true uses checkStatusCode and false uses CheckStatus. A false result goes to
        // getMedicineApiResponseError with the response.
        return isSimpleCheck? webApi.checkStatusCode(result) : webApi.CheckStatus(result);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs key, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                // レスポンスステータスチェック（レスポンスエラー）
                if (!checkResponseStatus(response)) {
                    callback.getMedicineApiResponseError(response);
                    return;
                }

                Gson gson = new Gson();
                // Throws JSONException when "medicine" is missing. An array value is returned as
                // its JSON text for Gson to parse.
                String jsonString = response.getString(JTAG_MEDICINE);
                List<GetMedicineData> items = gson.fromJson(jsonString, new TypeToken<List<GetMedicineData>>(){}.getType());

                callback.getMedicineApiSuccessful(items);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in this block, including the status check throwing, is reported with
                // a null ErrorResponse.
                callback.getMedicineApiError(null);
            }

        }

        @Override
        public void onError(WebAPI.WebAPIs key, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getMedicineApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.getMedicineApiCancel(response);
        }
    };
}
