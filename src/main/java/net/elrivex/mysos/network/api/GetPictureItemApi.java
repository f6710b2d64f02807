/*
 * Requests the URL of a single picture by its id and passes it to a callback. init creates one
 * WebAPI with the response listener and the check mode. execGetPictureItemApi sends the request
 * and installs a refresh hook that repeats it for the same id. On a response that passes the
 * status check, the top-level "url" string is handed to getPictureItemApiSuccessful.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPictureItemApi {
    private static final String TAG = GetPictureItemApi.class.getSimpleName();

    /**
     * 写真URL
     */
    private static final String JTAG_URL = "url";

    /**
     * Created once in init and used for the request, the retry and the status check.
     */
    public WebAPI webApi;
    private Context context;
    /**
     * Although named DelPictureApiCallback, the interface's methods are the getPictureItemApi
     * ones.
     */
    private DelPictureApiCallback callback;

    /**
     * Sent to WebAPI in init and read in checkResponseStatus.
     */
    private boolean isSimpleCheck;

    public interface DelPictureApiCallback {
        void getPictureItemApiResponseError(JSONObject result);
        void getPictureItemApiError(ErrorResponse error);
        void getPictureItemApiCancel(JSONObject result);
        void getPictureItemApiSuccessful(String url);
    }

    public GetPictureItemApi(Context context, DelPictureApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Called from the constructor, after the field initializers have built responseListener.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetPictureItemApi(int id, boolean isShowLoading) {
        // The lambda captures id and isShowLoading, so a retry after a token refresh sends the
        // same request.
        webApi.refreshTokenListener = code -> {
            webApi.getPictureItem(id, isShowLoading);
        };
        webApi.getPictureItem(id, isShowLoading);
    }

    private boolean checkResponseStatus(JSONObject result) throws JSONException {
        // true uses checkStatusCode and false uses CheckStatus. A false result goes to
        // getPictureItemApiResponseError.
        return isSimpleCheck? webApi.checkStatusCode(result) : webApi.CheckStatus(result);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs key, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                // レスポンスステータスチェック（レスポンスエラー）
                if (!checkResponseStatus(response)) {
                    callback.getPictureItemApiResponseError(response);
                    return;
                }

                // A missing "url" key throws JSONException, which the catch reports as an error
                // with a null ErrorResponse.
                String url = response.getString(JTAG_URL);
                callback.getPictureItemApiSuccessful(url);
            } catch (Exception e) {
                e.printStackTrace();
                callback.getPictureItemApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs key, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getPictureItemApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.getPictureItemApiCancel(response);
        }
    };
}
