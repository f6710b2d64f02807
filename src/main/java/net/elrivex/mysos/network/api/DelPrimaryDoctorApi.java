/*
 * Removes a primary doctor via WebAPI.DelPrimaryDoctor and reports back through a
 * DelPrimaryDoctorCallback. Each instance owns one WebAPI configured in init, and all replies for
 * it arrive at the ResponseListener field, which sends each outcome to exactly one callback method
 * after checkResponseStatus classifies the reply.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebAPIから受け取ったレスポンスを判定し、それぞれのコールバックを返します
 * コールバックを受け取るクラスのインスタンス化時にネットワーク通信に必要なインスタンスを生成し保持します
 *
 */
public class DelPrimaryDoctorApi {

    private static final String TAG = "DelPrimaryDoctorApi";

    private boolean isSimpleCheck;

    private Context context;
    private DelPrimaryDoctorCallback callback;

    /**
     * Created by init; its responseListener and refreshTokenListener both point back into this
     * object.
     */
    public WebAPI  webApi;

    public DelPrimaryDoctorApi(Context context, DelPrimaryDoctorCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        // init sees responseListener already assigned, since field initializers run ahead of the
        // constructor body.
        init();
    }

    public interface DelPrimaryDoctorCallback {
        void delPrimaryDoctorApiSuccessful();
        void delPrimaryDoctorApiError(ErrorResponse error);
        void delPrimaryDoctorApiCancel(JSONObject comment);
        void delPrimaryDoctorApiResponseError(JSONObject error);
    }

    private void init() {
        // Always true when reached from the constructor, so each DelPrimaryDoctorApi gets its own
        // WebAPI.
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    /**
     * WebAPI#DelPrimaryDoctorを呼び出します。
     * トークン更新後も同じ引数で再実行します。
     */
    public void execDelPrimaryDoctorApi(String parameter, boolean isReference){
        // Registered before the request so that a token refresh reruns DelPrimaryDoctor with the
        // same parameter and isReference; calling again replaces it with the new arguments.
        webApi.refreshTokenListener = integer -> webApi.DelPrimaryDoctor(parameter,isReference);
        webApi.DelPrimaryDoctor(parameter , isReference);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webapi, JSONObject json) {
            Log.d(TAG, "onResponse");
            try {
                // A false result means a reply arrived but failed the status check; the response
                // JSON goes to the response-error callback for inspection.
                if (checkResponseStatus(json)) {
                    callback.delPrimaryDoctorApiSuccessful();
                } else {
                    callback.delPrimaryDoctorApiResponseError(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The error callback receives null here, unlike onError, which passes the WebAPI's
                // ErrorResponse.
                callback.delPrimaryDoctorApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webapi, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.delPrimaryDoctorApiError(error);
        }

        @Override
        public void onCancel(JSONObject tag) {
            Log.d(TAG, "onCancel");
            callback.delPrimaryDoctorApiCancel(tag);
        }
    };

    /**
     * Either check may throw JSONException, which onResponse turns into an error callback.
     */
    private boolean checkResponseStatus(JSONObject json) throws JSONException {
        if (isSimpleCheck) {
            return webApi.checkStatusCode(json);
        } else {
            return webApi.CheckStatus(json);
        }
    }
}
