/*
 * Checks a scanned code with the server through one WebAPI instance and reports only pass or fail
 * to a QrCheckApiCallback. The constructor configures WebAPI, and execQrCheckApi sets a resend for
 * token refresh and then sends. The shared listener decides the outcome from the reply status
 * alone.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QRコードのチェック (asks the server whether a scanned check code is valid); only the status
 * check decides success.
 */
public class QrCheckApi {
    private static final String TAG = QrCheckApi.class.getSimpleName();

    private QrCheckApiCallback callback;
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    /**
     * The response error receives the full response JSON; the error method can receive null.
     */
    public interface QrCheckApiCallback {
        void qrCheckApiSuccessful();
        void qrCheckApiResponseError(JSONObject response);
        void qrCheckApiError(ErrorResponse error);
        void qrCheckApiCancel(JSONObject response);
    }
    public QrCheckApi(Context context, QrCheckApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Called from the constructor after the field initializers, so the listener assigned here is
     * non-null.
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
     * checkCode is passed on as given, with no trimming or validation here. The lambda's parameter
     * is the refresh code, not this checkCode, and it is ignored.
     */
    public void execQrCheckApi(String checkCode, boolean isShowLoading) {
        // After a token refresh the same code is checked again.
        webApi.refreshTokenListener = code -> webApi.QRCheck(checkCode, isShowLoading);
        webApi.QRCheck(checkCode, isShowLoading);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    callback.qrCheckApiSuccessful();
                } else {
                    // The caller receives the unchanged reply and handles the failure itself.
                    callback.qrCheckApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                // Reached by a JSONException from the status check or by an exception thrown
                // inside the caller's handlers; either case is reported as an error with null.
                e.printStackTrace();
                callback.qrCheckApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.qrCheckApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.qrCheckApiCancel(jsonObject);
        }
    };
    /** レスポンスの正常性チェック処理をテンプレートを選択する */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // isSimpleCheck, set once in the constructor, picks checkStatusCode when true and
        // CheckStatus otherwise.
        return isSimpleCheck
                ? webApi.checkStatusCode(response)
                : webApi.CheckStatus(response);
    }
}
