/*
 * Requests a medical check result and passes it to a callback as a GetMedicalCheckResultData. A
 * single WebAPI is created in init with the response listener and the check mode.
 * execGetMedicalCheckResultApi sends the request and registers a refresh hook that repeats it. On
 * a response that passes the status check, up to five comment fields are copied from the top level
 * of the JSON object.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.GetMedicalCheckResultData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMedicalCheckResultApi {
    private static final String TAG = GetMedicalCheckResultApi.class.getSimpleName();

    /**
     * コメント
     */
    private static final String JTAG_COMMENT1 = "comment1";
    private static final String JTAG_COMMENT2 = "comment2";
    private static final String JTAG_COMMENT3 = "comment3";
    private static final String JTAG_COMMENT4 = "comment4";
    private static final String JTAG_COMMENT5 = "comment5";

    /**
     * Created in init only when null and shared by the request, the retry hook and
     * checkResponseStatus.
     */
    public WebAPI webApi;
    private Context context;
    private GetMedicalCheckResultApiCallback callback;

    /**
     * Sent to WebAPI in init and read again in checkResponseStatus to choose the check.
     */
    private boolean isSimpleCheck;

    public interface GetMedicalCheckResultApiCallback {
        void getMedicalCheckResultApiResponseError(JSONObject result);
        void getMedicalCheckResultApiError(ErrorResponse error);
        void getMedicalCheckResultApiCancel(JSONObject result);
        void getMedicalCheckResultApiSuccessful(GetMedicalCheckResultData result);
    }

    public GetMedicalCheckResultApi(Context context, GetMedicalCheckResultApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Runs from the constructor after the field initializers, so the listener assigned here is
     * already built.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetMedicalCheckResultApi(boolean isShowLoading) {
        // Replaced on each call. A retry after a token refresh reuses the latest isShowLoading.
        webApi.refreshTokenListener = code -> {
            webApi.getMedicalCheckResult(isShowLoading);
        };
        webApi.getMedicalCheckResult(isShowLoading);
    }

    private boolean checkResponseStatus(JSONObject result) throws JSONException {
        // true uses checkStatusCode and false uses CheckStatus. A false result sends the raw
        // response to getMedicalCheckResultApiResponseError.
        return isSimpleCheck? webApi.checkStatusCode(result) : webApi.CheckStatus(result);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs key, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                // レスポンスステータスチェック（レスポンスエラー）
                if (!checkResponseStatus(response)) {
                    callback.getMedicalCheckResultApiResponseError(response);
                    return;
                }

                // Built new for each response, so no comment from an earlier call carries over.
                GetMedicalCheckResultData mGetMedicalCheckResultData = new GetMedicalCheckResultData();

                // Each key is read only when present, so missing comments do not cause a failure.
                // For example, a response with only comment1 and comment3 fills those two fields
                // and leaves the other three at the defaults of GetMedicalCheckResultData.
                if (response.has(JTAG_COMMENT1)) {
                    mGetMedicalCheckResultData.comment1 = response.getString(JTAG_COMMENT1);
                }
                if (response.has(JTAG_COMMENT2)) {
                    mGetMedicalCheckResultData.comment2 = response.getString(JTAG_COMMENT2);
                }
                if (response.has(JTAG_COMMENT3)) {
                    mGetMedicalCheckResultData.comment3 = response.getString(JTAG_COMMENT3);
                }
                if (response.has(JTAG_COMMENT4)) {
                    mGetMedicalCheckResultData.comment4 = response.getString(JTAG_COMMENT4);
                }
                if (response.has(JTAG_COMMENT5)) {
                    // getString on a present key still throws if the value cannot be read. That
                    // case, like any exception here, goes to the catch below.
                    mGetMedicalCheckResultData.comment5 = response.getString(JTAG_COMMENT5);
                }

                callback.getMedicalCheckResultApiSuccessful(mGetMedicalCheckResultData);
            } catch (Exception e) {
                // Reported with a null ErrorResponse, so the callback has to accept null.
                e.printStackTrace();
                callback.getMedicalCheckResultApiError(null);
            }

        }

        @Override
        public void onError(WebAPI.WebAPIs key, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getMedicalCheckResultApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.getMedicalCheckResultApiCancel(response);
        }
    };
}
