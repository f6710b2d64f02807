/*
 * Sends the health guidance link data read from a QR code through one WebAPI instance and turns
 * each reply into one of four callback calls. The constructor builds the WebAPI once and hooks the
 * shared responseListener to it. execSHGJointApi then sends the request, and the listener checks
 * the reply with the test that isSimpleCheck picks. A reply that passes goes to
 * shgJointApiSuccessful and one that fails goes to shgJointApiResponseError; a transport error
 * goes to shgJointApiError and a cancel to shgJointApiCancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.barcode.QrCodeModel;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特定保健指導の連携登録 (links the user to a specific health guidance service read from a QR code)
 */
public class SHGJointApi {
    private static final String TAG = SHGJointApi.class.getSimpleName();

    private SHGJointApiCallback callback;
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    public interface SHGJointApiCallback {
        void shgJointApiSuccessful(
                JSONObject response);
        void shgJointApiResponseError(JSONObject response);
        void shgJointApiError(ErrorResponse error);
        void shgJointApiCancel(JSONObject response);
    }
    public SHGJointApi(Context context, SHGJointApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        // init runs after the field initializers, so responseListener is already built when it is
        // hooked to the WebAPI.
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

    public void execSHGJointApi(QrCodeModel shgJointData, boolean isShowLoading) {
        // Set before each request so that, when WebAPI calls it, the same QR data and loading flag
        // are sent again.
        webApi.refreshTokenListener = code -> webApi.SHGJoint(shgJointData, isShowLoading);
        webApi.SHGJoint(shgJointData, isShowLoading);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    callback.shgJointApiSuccessful(jsonObject);
                } else {
                    callback.shgJointApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                // Any exception here, including one thrown from the callbacks themselves, reaches
                // shgJointApiError with a null ErrorResponse, so receivers must accept null.
                e.printStackTrace();
                callback.shgJointApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.shgJointApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.shgJointApiCancel(jsonObject);
        }
    };
    /** レスポンスの正常性チェック処理をテンプレートを選択する */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        return isSimpleCheck
                ? webApi.checkStatusCode(response)
                : webApi.CheckStatus(response);
    }
}
