/*
 * Deletes one medicine entry on the server, identified by an integer id, through a single WebAPI
 * instance and reports the result through a four-method callback. init builds the WebAPI and
 * attaches this class's listener. execMedicineApi installs a listener that repeats the delete and
 * then sends it. The listener validates the reply status and reports success without data, or a
 * response error, error or cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DelMedicineApi {
    // ログ用タグ
    private static final String TAG = "DelMedicineApi";

    /**
     * Created once in init and reused for every delete request sent by this instance.
     */
    public WebAPI webApi;
    private Context context;
    private DelMedicineApiCallback callback;
    private boolean isSimpleCheck;
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.delMedicineApiResponseError(response);
                } else {
                    // The reply body is not parsed. Passing the status check alone means success.
                    callback.delMedicineApiSuccessful();
                }
            } catch (Exception e) {
                // Covers a thrown status check and exceptions raised inside callback handlers. The
                // null error marks these as local failures.
                e.printStackTrace();
                callback.delMedicineApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.delMedicineApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.delMedicineApiCancel(response);
        }
    };

    /**
     * お薬削除コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public DelMedicineApi(Context context, DelMedicineApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // Placed last because init reads context and isSimpleCheck.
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
     * お薬削除の実行
     *
     * @param id       お薬ID
     */
    public void execMedicineApi(int id, boolean after_login) {
        // Whenever WebAPI invokes this listener, delMedicine is re-sent with the same id and
        // after_login. The lambda parameter named code is ignored.
        webApi.refreshTokenListener = code -> webApi.delMedicine(id, after_login);
        webApi.delMedicine(id, after_login);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Matches the check mode that init passed to WebAPI.setSimpleCheck.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * お薬削除リスナー定義
     */
    public interface DelMedicineApiCallback {
        void delMedicineApiSuccessful();

        void delMedicineApiResponseError(JSONObject response);

        void delMedicineApiError(ErrorResponse error);

        void delMedicineApiCancel(JSONObject response);
    }
}
