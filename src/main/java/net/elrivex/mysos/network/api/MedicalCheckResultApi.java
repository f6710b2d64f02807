/*
 * Sends a medical check result through one WebAPI instance and reports the outcome to a
 * MedicalCheckResultApiCallback. The constructor builds and configures that WebAPI once.
 * execMedicalCheckResultApi registers a resend for token refresh, then starts the request. The
 * shared responseListener turns a reply that passes checkResponseStatus into a call with no data,
 * hands a failing reply over as raw JSON, and routes transport errors and exceptions to the error
 * method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.GetMedicalCheckResultData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the medical check result (pictures and comments) through WebAPI. A good reply passes no
 * data to the caller; only the status check decides success.
 */
public class MedicalCheckResultApi {
    private static final String TAG = "MedicalCheckResultApi";

    public WebAPI webApi;
    private Context context;
    private MedicalCheckResultApiCallback callback;
    private boolean isSimpleCheck = false;


    public MedicalCheckResultApi(Context context, MedicalCheckResultApiCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        init();
    }

    /**
     * Runs after the field initializers, so responseListener below is already non-null when it is
     * handed to WebAPI. The same isSimpleCheck flag goes to WebAPI and to checkResponseStatus.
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
     * The lambda ignores the refresh code it receives. It captures data and isShowLoading, so a
     * resend repeats the request with the same data reference.
     */
    public void execMedicalCheckResultApi(GetMedicalCheckResultData data, boolean isShowLoading) {
        // Set before the request. When WebAPI calls it, it resends the same data.
        webApi.refreshTokenListener = code -> webApi.MedicalCheckResult(data, isShowLoading);
        webApi.MedicalCheckResult(data, isShowLoading);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.medicalCheckResultApiResponseError(Response);
                    return;
                }

                callback.medicalCheckResultApiSuccessful();
            } catch (Exception e) {
                // Any exception raised in the try, including one thrown from the caller's own
                // success handler, is reported as an error with null in place of an ErrorResponse.
                e.printStackTrace();
                callback.medicalCheckResultApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.medicalCheckResultApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.medicalCheckResultApiCancel(Response);
        }
    };

    /**
     * isSimpleCheck picks checkStatusCode when true and CheckStatus otherwise. A JSONException
     * from either reaches the catch in onResponse and becomes medicalCheckResultApiError(null).
     */
    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    public interface MedicalCheckResultApiCallback {
        void medicalCheckResultApiSuccessful();
        void medicalCheckResultApiResponseError(JSONObject Response);
        void medicalCheckResultApiError(ErrorResponse errorResponse);
        void medicalCheckResultApiCancel(JSONObject Response);
    }

}
