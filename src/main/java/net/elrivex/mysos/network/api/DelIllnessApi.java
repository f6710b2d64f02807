/*
 * Deletes one illness entry on the server through a single WebAPI instance and reports the result
 * through a four-method callback. init creates the WebAPI and wires in this class's listener.
 * execDelIllnessApi registers a listener that repeats the request and then sends it with
 * illness_id and after_login. The listener checks the reply status and then reports success
 * without data, or a response error, error or cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DelIllnessApi {
    // ログ用タグ
    private static final String TAG = "DelIllnessApi";

    // JSON KEY
    final private static String JTAG_ILLNESS = "illness";

    /**
     * Built once in init. Each execDelIllnessApi call reuses it and replaces its
     * refreshTokenListener.
     */
    public WebAPI webApi;
    private Context context;
    private DelIllnessApiCallback callback;
    private boolean isSimpleCheck;
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.delIllnessApiResponseError(response);
                } else {
                    // Success reports no data. Only the status check decides the outcome.
                    callback.delIllnessApiSuccessful();
                }
            } catch (Exception e) {
                // Exceptions from the status check or from a callback handler end up here and are
                // reported with a null error.
                e.printStackTrace();
                callback.delIllnessApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.delIllnessApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.delIllnessApiCancel(response);
        }
    };

    /**
     * 傷病名削除コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public DelIllnessApi(Context context, DelIllnessApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // init depends on context and isSimpleCheck being set first.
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
     * 傷病名削除の実行
     *
     * @param illness_id       傷病名UUID
     */
    public void execDelIllnessApi(String illness_id, boolean after_login) {
        // Whenever WebAPI invokes this listener, delIllness runs again with the captured
        // illness_id and after_login. The token value it receives is ignored.
        webApi.refreshTokenListener = refreshToken -> webApi.delIllness(illness_id, after_login);
        webApi.delIllness(illness_id, after_login);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Chooses checkStatusCode or CheckStatus using the same flag init gave to WebAPI.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * 傷病名削除リスナー定義
     */
    public interface DelIllnessApiCallback {
        void delIllnessApiSuccessful();

        void delIllnessApiResponseError(JSONObject response);

        void delIllnessApiError(ErrorResponse error);

        void delIllnessApiCancel(JSONObject response);
    }
}
