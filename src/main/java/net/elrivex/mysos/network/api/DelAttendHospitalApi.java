/*
 * Deletes one hospital-visit record on the server through a single WebAPI instance and reports the
 * outcome through a four-method callback. The constructor stores its inputs and calls init, which
 * creates the WebAPI and connects this class's listener. execDelAttendHospitalApi sets a retry
 * listener and sends the delete. The listener checks the reply status and signals success without
 * data, or a response error, error or cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DelAttendHospitalApi {
    // ログ用タグ
    private static final String TAG = "DelAttendHospitalApi";

    /**
     * Built once in init and shared by every delete call on this instance.
     */
    public WebAPI webApi;
    private Context context;
    private DelAttendHospitalApiCallback callback;
    private boolean isSimpleCheck;
    /**
     * The callback method is chosen by which hook WebAPI fires and, for onResponse, by the status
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
                    callback.delAttendHospitalApiResponseError(response);
                } else {
                    // Success carries no payload. Any reply content beyond the status is dropped
                    // here.
                    callback.delAttendHospitalApiSuccessful();
                }
            } catch (Exception e) {
                // The null argument marks a local failure, from a thrown status check or from an
                // exception raised by a callback handler.
                e.printStackTrace();
                callback.delAttendHospitalApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.delAttendHospitalApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.delAttendHospitalApiCancel(response);
        }
    };

    /**
     * 通院先情報を削除コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public DelAttendHospitalApi(Context context, DelAttendHospitalApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // init needs context and isSimpleCheck already set, so it runs last.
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
     * 通院先情報を削除の実行
     *
     * @param attend_hospital_id 通院先のUUID
     */
    public void execDelAttendHospitalApi(String attend_hospital_id, boolean after_login) {
        // Set before sending so that, whenever WebAPI invokes this listener, the same
        // attend_hospital_id and after_login are re-sent. Each call replaces the previous
        // listener.
        webApi.refreshTokenListener = refreshToken -> webApi.delAttendHospital(attend_hospital_id, after_login);
        webApi.delAttendHospital(attend_hospital_id, after_login);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Uses the same isSimpleCheck that init gave WebAPI, so the looser and stricter checks
        // match WebAPI's own mode.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * 通院先情報を削除リスナー定義
     */
    public interface DelAttendHospitalApiCallback {
        void delAttendHospitalApiSuccessful();

        void delAttendHospitalApiResponseError(JSONObject response);

        void delAttendHospitalApiError(ErrorResponse error);

        void delAttendHospitalApiCancel(JSONObject response);
    }
}
