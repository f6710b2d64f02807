/*
 * Asks the server, through one WebAPI instance, to handle an SMS check for a telephone number and
 * reports the reply through a four-method callback. init builds the WebAPI and wires this class's
 * listener into it. execCheckSMSApi registers a retry listener and then sends the request. Replies
 * that pass the status check are handed back whole, while failures become response error, error or
 * cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSMSApi {
    // ログ用タグ
    private static final String TAG = "CheckSMSApi";

    /**
     * Built once in init. Each execCheckSMSApi call replaces its refreshTokenListener, so only the
     * latest telephone and language are used for a retry.
     */
    public WebAPI webApi;
    private Context context;
    private CheckSMSApiCallback callback;
    private boolean isSimpleCheck;
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.checkSMSApiResponseError(response);
                } else {
                    // The full reply object is passed on unparsed, so the caller reads any fields
                    // it needs itself.
                    callback.checkSMSApiSuccessful(response);
                }
            } catch (Exception e) {
                // Reached when the status check throws or when a callback handler throws. The null
                // argument separates these local failures from WebAPI errors.
                e.printStackTrace();
                callback.checkSMSApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.checkSMSApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.checkSMSApiCancel(response);
        }
    };

    /**
     * WEB API SMS送信コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public CheckSMSApi(Context context, CheckSMSApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // Must follow the field assignments, since init reads context and isSimpleCheck.
        init();
    }

    /**
     * 初期化
     * WebAPIを生成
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
     * WEB API SMS送信の実行
     *
     * @param telephone    認証電話番号
     */
    public void execCheckSMSApi(String telephone, boolean sms_language) {
        // Assigned before the first send so that, whenever WebAPI invokes this listener, the same
        // CheckSMS request is repeated with the captured telephone and sms_language. The token
        // argument is ignored.
        webApi.refreshTokenListener = refreshToken -> webApi.CheckSMS(telephone, sms_language);
        webApi.CheckSMS(telephone, sms_language);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Picks checkStatusCode in simple mode and CheckStatus otherwise, matching the mode set on
        // WebAPI in init.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * WEB API SMS送信リスナー定義
     */
    public interface CheckSMSApiCallback {
        void checkSMSApiSuccessful(JSONObject response);

        void checkSMSApiResponseError(JSONObject response);

        void checkSMSApiError(ErrorResponse error);

        void checkSMSApiCancel(JSONObject response);
    }
}
