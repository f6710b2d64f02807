/*
 * Sends a QrCodeTeamModel through WebAPI.HCWJointTeam and reports the server's verdict through
 * HCWJointTeamApiCallback. init() creates the WebAPI and attaches responseListener to it.
 * execHCWJointTeamApi sets a refresh listener that resends the same model, then sends it. When the
 * status check passes, the raw response object goes to the caller unparsed.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.barcode.QrCodeTeamModel;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 療養担当者とチームの紐づけ認証
 */
public class HCWJointTeamApi {
    private static final String TAG = HCWJointTeamApi.class.getSimpleName();

    private HCWJointTeamApiCallback callback;
    /**
     * Created once in init(); each exec call overwrites its refreshTokenListener.
     */
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    /**
     * Receives the outcome of a request: raw response on success, failed status check, exception
     * or WebAPI error, or cancel.
     */
    public interface HCWJointTeamApiCallback {
        void hcwJointTeamApiSuccessful(
                JSONObject response);
        void hcwJointTeamApiResponseError(JSONObject response);
        void hcwJointTeamApiError(ErrorResponse error);
        void hcwJointTeamApiCancel(JSONObject response);
    }
    public HCWJointTeamApi(Context context, HCWJointTeamApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * The listener field is initialised before the constructor body runs, so it is non-null when
     * attached.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execHCWJointTeamApi(QrCodeTeamModel hcwJointTeamData, boolean is_remake_request) {
        // The lambda ignores its code and keeps a reference to hcwJointTeamData, so a refresh
        // resends that object as it is at that moment.
        webApi.refreshTokenListener = code -> webApi.HCWJointTeam(hcwJointTeamData, is_remake_request);
        webApi.HCWJointTeam(hcwJointTeamData, is_remake_request);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            // Only the status check or a callback can throw here, since the body is passed on
            // without parsing.
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    // The caller receives the full response and extracts whatever fields it needs.
                    callback.hcwJointTeamApiSuccessful(jsonObject);
                } else {
                    callback.hcwJointTeamApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception thrown inside hcwJointTeamApiSuccessful also lands here, so one
                // response can produce both a success and an error callback.
                callback.hcwJointTeamApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.hcwJointTeamApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.hcwJointTeamApiCancel(jsonObject);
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
