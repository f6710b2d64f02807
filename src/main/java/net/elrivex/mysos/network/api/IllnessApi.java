/*
 * Sends an IllnessData record through WebAPI.Illness and reports back only the id from the
 * server's reply. The constructor stores the callback and check mode, and init() builds the WebAPI
 * and attaches responseListener to it. execIllnessApi installs a refresh listener that resends the
 * same record, then sends it. Failed status checks, exceptions, WebAPI errors and cancels go to
 * the matching callback method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.IllnessData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 疾患情報API
 */
public class IllnessApi {
    private static final String TAG = IllnessApi.class.getSimpleName();

    /**
     * Key of the id that onResponse returns; it is read with getString, so a numeric 42 arrives as
     * the string "42".
     */
    private static final String JTAG_ID = "id";

    private IllnessApiCallback callback;
    /**
     * Created once in init(); each exec call overwrites its refreshTokenListener.
     */
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    /**
     * Receives the outcome of a request: the new id on success, failed status check, exception or
     * WebAPI error, or cancel.
     */
    public interface IllnessApiCallback {
        void illnessApiSuccessful(
                String illness_id);
        void illnessApiResponseError(JSONObject response);
        void illnessApiError(ErrorResponse error);
        void illnessApiCancel(JSONObject response);
    }
    public IllnessApi(Context context, IllnessApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * responseListener is assigned by its field initializer before the constructor body, so it is
     * ready here.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execIllnessApi(IllnessData illnessData, boolean is_remake_request) {
        // The lambda ignores its code and holds the illnessData reference, so a refresh resends
        // that object with any changes made to it since.
        webApi.refreshTokenListener = code -> webApi.Illness(illnessData, is_remake_request);
        webApi.Illness(illnessData, is_remake_request);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    // A passing response with no id key throws JSONException, so the caller gets
                    // illnessApiError(null) instead of a success.
                    String illness_id = jsonObject.getString(JTAG_ID);
                    callback.illnessApiSuccessful(illness_id);
                } else {
                    callback.illnessApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions thrown inside illnessApiSuccessful also end here with a null
                // ErrorResponse.
                callback.illnessApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.illnessApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.illnessApiCancel(jsonObject);
        }
    };
    /** レスポンスの正常性チェック処理をテンプレートを選択する */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Either check may throw JSONException, which onResponse reports as an error.
        return isSimpleCheck
                ? webApi.checkStatusCode(response)
                : webApi.CheckStatus(response);
    }
}
