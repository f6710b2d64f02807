/*
 * Deletes one blood-pressure measurement on the server through a single WebAPI instance and
 * reports the outcome through a four-method callback. init creates the WebAPI and attaches this
 * class's listener. execDelBPMeasureApi installs a retry listener and sends the delete with bp_id
 * and bp_type. The listener validates the reply status and reports success with no data, or a
 * response error, error or cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DelBPMeasureApi {
    // ログ用タグ
    private static final String TAG = "DelBPMeasureApi";

    /**
     * Created once in init. Every execDelBPMeasureApi call reuses it and replaces its
     * refreshTokenListener.
     */
    public WebAPI webApi;
    private Context context;
    private DelBPMeasureApiCallback callback;
    private boolean isSimpleCheck;
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.delBPMeasureApiResponseError(response);
                } else {
                    // No data is extracted. Passing the status check alone counts as a completed
                    // delete.
                    callback.delBPMeasureApiSuccessful();
                }
            } catch (Exception e) {
                // Covers a thrown status check and exceptions from callback handlers. The null
                // marks the failure as local rather than a WebAPI error.
                e.printStackTrace();
                callback.delBPMeasureApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.delBPMeasureApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.delBPMeasureApiCancel(response);
        }
    };

    /**
     * 血圧測定値を削除コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public DelBPMeasureApi(Context context, DelBPMeasureApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // Runs after the fields are stored, because init reads context and isSimpleCheck.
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
     * 血圧測定値を削除の実行
     *
     * @param bp_id 血圧測定値のUUID
     */
    public void execDelBPMeasureApi(String bp_id, boolean bp_type) {
        // Whenever WebAPI invokes this listener, DelBPMeasure is repeated with the captured bp_id
        // and bp_type. The token argument is unused.
        webApi.refreshTokenListener = refreshToken -> webApi.DelBPMeasure(bp_id, bp_type);
        webApi.DelBPMeasure(bp_id, bp_type);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Simple mode uses checkStatusCode and full mode uses CheckStatus, the same mode init
        // passed to WebAPI.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * 血圧測定値を削除リスナー定義
     */
    public interface DelBPMeasureApiCallback {
        void delBPMeasureApiSuccessful();

        void delBPMeasureApiResponseError(JSONObject response);

        void delBPMeasureApiError(ErrorResponse error);

        void delBPMeasureApiCancel(JSONObject response);
    }
}
