/*
 * Fetches the agreement text for a document through a single WebAPI instance and reports the
 * outcome through a four-method callback. The constructor stores the context, callback and check
 * mode, then init builds and configures the WebAPI and attaches this class's anonymous listener to
 * it. execAgreeTextCheckApi only sends the request. The listener then validates the reply status,
 * pulls out the agree_text string and picks success, response error, error or cancel.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreeTextCheckApi {
    // ログ用タグ
    private static final String TAG = "AgreeTextCheckApi";

    // JSON KEY
    final private static String JTAG_AGREE_TEXT = "agree_text";

    /**
     * Created once in init and reused by every execAgreeTextCheckApi call on this instance. Its
     * responseListener points back at the listener below, so all replies arrive there.
     */
    public WebAPI webApi;
    private Context context;
    private AgreeTextCheckApi.AgreeTextCheckApiCallback callback;
    private boolean isSimpleCheck;
    /**
     * Each of the three hooks forwards to one callback method. For onResponse the status check
     * decides between success and response error.
     */
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.agreeTextCheckApiResponseError(response);
                } else {
                    // getString throws JSONException when agree_text is absent. The catch below
                    // then reports it as agreeTextCheckApiError(null) instead of success.
                    String agree_text = response.getString(JTAG_AGREE_TEXT);
                    callback.agreeTextCheckApiSuccessful(agree_text);
                }
            } catch (Exception e) {
                // A null error marks a local failure, such as a thrown status check or a missing
                // key, rather than a WebAPI ErrorResponse. The catch also covers exceptions thrown
                // by the callback's own handlers.
                e.printStackTrace();
                callback.agreeTextCheckApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.agreeTextCheckApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.agreeTextCheckApiCancel(response);
        }
    };

    /**
     * 同意文言確認APIコンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public AgreeTextCheckApi(Context context, AgreeTextCheckApi.AgreeTextCheckApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        // Must run after isSimpleCheck is assigned, because init copies that flag into the WebAPI.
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
     * APIの実行
     *
     * @param doc_id      ドキュメントID
     * @param uuid        ユーザの UUID
     * @param after_login true = ログイン後, false = ログイン前
     */
    public void execAgreeTextCheckApi(String doc_id, String uuid, boolean after_login) {
        // No refreshTokenListener is assigned here, so this class issues the request only once per
        // call.
        webApi.AgreeTextCheck(doc_id, uuid, after_login);
    }

    /**
     * 戻りJSONチェック
     */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // The same flag was handed to WebAPI.setSimpleCheck in init, so WebAPI's mode and the
        // method chosen here stay in step.
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * リスナー定義
     */
    public interface AgreeTextCheckApiCallback {
        void agreeTextCheckApiSuccessful(String agree_text);

        void agreeTextCheckApiResponseError(JSONObject response);

        void agreeTextCheckApiError(ErrorResponse error);

        void agreeTextCheckApiCancel(JSONObject response);
    }
}
