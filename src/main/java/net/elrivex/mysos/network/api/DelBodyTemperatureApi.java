/*
 * Deletes one body-temperature record on the server through a single WebAPI instance and reports
 * the result through a four-method callback. The constructor stores its arguments, then init
 * creates the WebAPI and links this class's listener to it. execDelBodyTemperatureApi installs a
 * listener that repeats the delete and then sends it. Replies pass through the status check before
 * the callback is told of success, response error, error or cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DelBodyTemperatureApi {
    // ログ用タグ
    private static final String TAG = "DelBodyTemperatureApi";

    /**
     * One instance per wrapper, built in init and reused by later delete calls.
     */
    public WebAPI webApi;
    private Context context;
    private DelBodyTemperatureApiCallback callback;
    private boolean isSimpleCheck;
    /**
     * Routes each WebAPI event to the matching callback method. Only onResponse applies the status
     * check.
     */
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.delBodyTemperatureApiResponseError(response);
                } else {
                    // Success has no arguments. The reply body is not read after the status
                    // passes.
                    callback.delBodyTemperatureApiSuccessful();
                }
            } catch (Exception e) {
                // Reached if the status check throws or a callback handler throws. Callers receive
                // null instead of an ErrorResponse.
                e.printStackTrace();
                callback.delBodyTemperatureApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.delBodyTemperatureApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.delBodyTemperatureApiCancel(response);
        }
    };

    /**
     * 体温を削除コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public DelBodyTemperatureApi(Context context, DelBodyTemperatureApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // Must come after the assignments, since init uses context and isSimpleCheck.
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
     * 体温を削除の実行
     *
     * @param temperature_id 体温のUUID
     */
    public void execDelBodyTemperatureApi(String temperature_id, boolean bt_type) {
        // Whenever WebAPI invokes this listener, delBodyTemperature is re-sent with the same
        // temperature_id and bt_type. A later call replaces this listener with its own arguments.
        webApi.refreshTokenListener = refreshToken -> webApi.delBodyTemperature(temperature_id, bt_type);
        webApi.delBodyTemperature(temperature_id, bt_type);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // The flag is shared with WebAPI.setSimpleCheck from init, so both sides use the same
        // checking mode.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * 体温を削除リスナー定義
     */
    public interface DelBodyTemperatureApiCallback {
        void delBodyTemperatureApiSuccessful();

        void delBodyTemperatureApiResponseError(JSONObject response);

        void delBodyTemperatureApiError(ErrorResponse error);

        void delBodyTemperatureApiCancel(JSONObject response);
    }
}
