/*
 * Asks the server through one WebAPI instance to send an SMS to a phone number and routes the
 * reply to one of four callback methods. The constructor builds the WebAPI and hooks
 * responseListener, and execSendSMSApi arms the resend hook and sends. The listener passes the
 * reply through checkResponseStatus, whose test isSimpleCheck selects, and forwards it unparsed to
 * the success or response-error callback. Transport errors and cancels go straight through.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS送信 (asks the server to send an SMS to a mobile number) and hands the raw response back
 * without parsing it.
 */
public class SendSMSApi {
    private static final String TAG = SendSMSApi.class.getSimpleName();

    private SendSMSApiCallback callback;
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    public interface SendSMSApiCallback {
        void sendSMSApiSuccessful(
                JSONObject response);
        void sendSMSApiResponseError(JSONObject response);
        void sendSMSApiError(ErrorResponse error);
        void sendSMSApiCancel(JSONObject response);
    }
    public SendSMSApi(Context context, SendSMSApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        // Field initializers have run by now, so the responseListener handed to WebAPI is not
        // null.
        init();
    }

    private void init() {
        // webApi has no initializer, so on the constructor's call this is always true and one
        // WebAPI is built per instance.
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execSendSMSApi(String phone, boolean isShowLoading) {
        // After a token refresh the same number is sent again.
        webApi.refreshTokenListener = code -> webApi.SendSMS(phone, isShowLoading);
        webApi.SendSMS(phone, isShowLoading);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    callback.sendSMSApiSuccessful(jsonObject);
                } else {
                    callback.sendSMSApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                // A JSONException from the status check, or any exception from the callbacks, is
                // reported as sendSMSApiError with null.
                e.printStackTrace();
                callback.sendSMSApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.sendSMSApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.sendSMSApiCancel(jsonObject);
        }
    };
    /** レスポンスの正常性チェック処理をテンプレートを選択する */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // With isSimpleCheck the reply is judged by checkStatusCode, otherwise by CheckStatus; the
        // same flag is also given to WebAPI in init.
        return isSimpleCheck
                ? webApi.checkStatusCode(response)
                : webApi.CheckStatus(response);
    }
}
