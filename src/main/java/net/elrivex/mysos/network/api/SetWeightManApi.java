/*
 * Sends a WeightData save through WebAPI and reports the outcome to a SetWeightManApiCallback
 * without reading any data from the reply. The constructor creates the WebAPI and attaches
 * responseListener. execSetWeightManApi sends the request, and the listener turns the status check
 * result into a success or response-error callback.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.WeightData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SetWeightManApi {
    private static final String TAG = "SetWeightManApi";

    public WebAPI webApi;
    private Context context;
    private SetWeightManApiCallback callback;
    private boolean isSimpleCheck = false;


    public SetWeightManApi(Context context, SetWeightManApiCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        // responseListener is already initialized as a field when init attaches it, since field
        // initializers run before this body.
        init();
    }

    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execSetWeightManApi(WeightData weightData) {
        // Stored first so that, if WebAPI invokes it, the same weightData is sent again; each exec
        // call replaces the listener.
        webApi.refreshTokenListener = code -> webApi.SetWeightMan(weightData);
        webApi.SetWeightMan(weightData);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.setWeightManApiResponseError(Response);
                    return;
                }

                // Success carries no data: passing the status check is the whole test.
                callback.setWeightManApiSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                // Only a JSONException from the status check or an exception thrown by a callback
                // can land here, and both are reported with a null ErrorResponse.
                callback.setWeightManApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.setWeightManApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.setWeightManApiCancel(Response);
        }
    };

    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        // The flag given at construction selects checkStatusCode or CheckStatus.
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    /**
     * The response-error method receives the full reply JSON, while setWeightManApiError receives
     * WebAPI's ErrorResponse or null.
     */
    public interface SetWeightManApiCallback {
        void setWeightManApiSuccessful();
        void setWeightManApiResponseError(JSONObject Response);
        void setWeightManApiError(ErrorResponse errorResponse);
        void setWeightManApiCancel(JSONObject Response);
    }

}
