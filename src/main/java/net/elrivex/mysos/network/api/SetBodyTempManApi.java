/*
 * Sends one hand-entered body temperature record through a WebAPI instance built in the
 * constructor and reports the outcome through SetBodyTempManApiCallback. execSetBodyTempManApi
 * arms the resend hook and sends the data. The reply reaches responseListener, which runs
 * checkResponseStatus and either hands the raw reply to setBodyTempManApiResponseError or calls
 * setBodyTempManApiSuccessful with no arguments. Transport errors and cancels are forwarded
 * unchanged.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.BodyTemperatureData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a body temperature entered by hand through WebAPI. A good reply passes no data to the
 * caller; only the status check decides success.
 */
public class SetBodyTempManApi {
    private static final String TAG = "SetBodyTempManApi";

    public WebAPI webApi;
    private Context context;
    private SetBodyTempManApiCallback callback;
    /**
     * The false default is overwritten by the constructor before init reads it.
     */
    private boolean isSimpleCheck = false;


    public SetBodyTempManApi(Context context, SetBodyTempManApiCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        init();
    }

    private void init() {
        // webApi starts null, so on the constructor's call one WebAPI is always built and
        // configured here.
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execSetBodyTempManApi(BodyTemperatureData bodyTemperatureData, boolean isShowLoading) {
        // Set before the request. When WebAPI calls it, it resends the same data.
        webApi.refreshTokenListener = code -> webApi.setBodyTempMan(bodyTemperatureData, isShowLoading);
        webApi.setBodyTempMan(bodyTemperatureData, isShowLoading);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.setBodyTempManApiResponseError(Response);
                    // Returning here keeps a failed status from also reaching
                    // setBodyTempManApiSuccessful.
                    return;
                }

                callback.setBodyTempManApiSuccessful();
            } catch (Exception e) {
                // Exceptions from the status check or from the callbacks end here as
                // setBodyTempManApiError with null, unlike onError, which passes WebAPI's
                // ErrorResponse.
                e.printStackTrace();
                callback.setBodyTempManApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.setBodyTempManApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.setBodyTempManApiCancel(Response);
        }
    };

    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        // isSimpleCheck picks the template: checkStatusCode when true, CheckStatus otherwise; a
        // JSONException from either is caught in onResponse.
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    public interface SetBodyTempManApiCallback {
        void setBodyTempManApiSuccessful();
        void setBodyTempManApiResponseError(JSONObject Response);
        void setBodyTempManApiError(ErrorResponse errorResponse);
        void setBodyTempManApiCancel(JSONObject Response);
    }

}
