/*
 * Requests the dialysis list over a WebAPI and passes the result to a callback supplied by the
 * caller. The constructor creates one WebAPI, attaches the inner response listener to it and sets
 * the status-check mode. execGetDialysisApi starts the request and also installs a token-refresh
 * hook that sends the same request again. The listener sends a failed status check, a parse or
 * transport error, a cancel, or the parsed list to the matching callback method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDialysisApi {
    private static final String TAG = GetDialysisApi.class.getSimpleName();

    private static final String JTAG_DIALYSIS = "dialysis";

    /**
     * Created once in init and reused for every call. Because of the null guard, init never
     * replaces an existing instance.
     */
    public WebAPI webApi;
    private Context context;
    private GetDialysisApiCallback callback;

    /**
     * Picks the status check used in checkResponseStatus and is also handed to WebAPI in init, so
     * both sides use the same mode.
     */
    private boolean isSimpleCheck;

    public interface GetDialysisApiCallback {
        void getDialysisApiResponseError(JSONObject result);
        void getDialysisApiError(ErrorResponse error);
        void getDialysisApiCancel(JSONObject result);
        void getDialysisApiSuccessful(ArrayList<Dialysis> result);
    }

    public GetDialysisApi(Context context, GetDialysisApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Called from the constructor body, which runs after the field initializers, so
     * responseListener is already non-null when it is assigned here.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetDialysisApi(boolean isShowLoading) {
        // The hook is replaced on every call, so a retry after a token refresh reuses the
        // isShowLoading value of the latest call.
        webApi.refreshTokenListener = code -> {
            webApi.GetDialysis(isShowLoading);
        };
        webApi.GetDialysis(isShowLoading);
    }

    private boolean checkResponseStatus(JSONObject result) throws JSONException {
        // true selects checkStatusCode and false selects CheckStatus. A false result sends the
        // whole response to getDialysisApiResponseError.
        return isSimpleCheck? webApi.checkStatusCode(result) : webApi.CheckStatus(result);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs key, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                // レスポンスステータスチェック（レスポンスエラー）
                if (!checkResponseStatus(response)) {
                    callback.getDialysisApiResponseError(response);
                    return;
                }

                Gson gson = new Gson();
                String jsonString = response.getString(JTAG_DIALYSIS);
                // The type given is Collection<Dialysis>. Gson's default for Collection is
                // ArrayList, and the assignment to ArrayList depends on that.
                ArrayList<Dialysis> dialysisArray = gson.fromJson(jsonString, new TypeToken<Collection<Dialysis>>(){}.getType());

                callback.getDialysisApiSuccessful(dialysisArray);
            } catch (Exception e) {
                // Any exception, including a missing "dialysis" key or malformed JSON, is reported
                // with a null ErrorResponse, so getDialysisApiError must handle null.
                e.printStackTrace();
                callback.getDialysisApiError(null);
            }

        }

        @Override
        public void onError(WebAPI.WebAPIs key, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getDialysisApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.getDialysisApiCancel(response);
        }
    };
}
