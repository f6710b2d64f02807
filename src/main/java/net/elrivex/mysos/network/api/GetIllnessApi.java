/*
 * Requests the illness list through a WebAPI and reports the outcome to a callback. The
 * constructor builds the WebAPI, connects the response listener and sets the check mode.
 * execGetIllnessApi sends the request and registers a refresh hook that repeats it. Responses that
 * pass the status check have the "illness" value parsed by Gson into a list.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.IllnessData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIllnessApi {
    private static final String TAG = GetIllnessApi.class.getSimpleName();
    private static final String JTAG_ILLNESS = "illness";

    /**
     * Built once in init. The same instance carries the listener and the refresh hook for every
     * call.
     */
    public WebAPI webApi;
    private Context context;
    private GetIllnessApiCallback callback;

    /**
     * Also passed to WebAPI in init, and it chooses the check in checkResponseStatus.
     */
    private boolean isSimpleCheck;

    public interface GetIllnessApiCallback {
        void getIllnessApiResponseError(JSONObject result);
        void getIllnessApiError(ErrorResponse error);
        void getIllnessApiCancel(JSONObject result);
        void getIllnessApiSuccessful(List<IllnessData> result);
    }

    public GetIllnessApi(Context context, GetIllnessApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * responseListener is a field initializer, so it is set before this runs from the constructor.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetIllnessApi(boolean isShowLoading) {
        // Set again on each call, so a retry after a token refresh uses the isShowLoading of the
        // most recent call.
        webApi.refreshTokenListener = code -> {
            webApi.getIllness(isShowLoading);
        };
        webApi.getIllness(isShowLoading);
    }

    private boolean checkResponseStatus(JSONObject result) throws JSONException {
        // When isSimpleCheck is true, checkStatusCode is used; otherwise CheckStatus is used. A
        // JSONException thrown by either ends up in the catch in onResponse.
        return isSimpleCheck? webApi.checkStatusCode(result) : webApi.CheckStatus(result);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs key, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                // レスポンスステータスチェック（レスポンスエラー）
                if (!checkResponseStatus(response)) {
                    callback.getIllnessApiResponseError(response);
                    return;
                }

                Gson gson = new Gson();
                // getString throws if "illness" is absent. If the value is an array, it comes back
                // as JSON text, which Gson then parses.
                String jsonString = response.getString(JTAG_ILLNESS);
                List<IllnessData> items = gson.fromJson(jsonString, new TypeToken<List<IllnessData>>(){}.getType());

                callback.getIllnessApiSuccessful(items);
            } catch (Exception e) {
                // Parse and status-check failures reach getIllnessApiError with null, unlike
                // transport errors, which carry an ErrorResponse.
                e.printStackTrace();
                callback.getIllnessApiError(null);
            }

        }

        @Override
        public void onError(WebAPI.WebAPIs key, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getIllnessApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.getIllnessApiCancel(response);
        }
    };
}
