/*
 * Sends a FamilyData request through WebAPI's User call and reports the outcome to a UserCallback,
 * reading nothing from a successful reply. The constructor creates the WebAPI and attaches
 * responseListener. execUserApi sends the request, and the listener routes the reply to success or
 * response error according to the status check.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.FamilyData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    private static final String TAG = "UserApi";

    public WebAPI webApi;
    private Context context;
    private UserCallback callback;
    private boolean isSimpleCheck = false;


    public UserApi(Context context, UserCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        // Field initializers, including responseListener, have already run here, so init attaches
        // a non-null listener.
        init();
    }

    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execUserApi(FamilyData familyData) {
        // Set before sending so that, if WebAPI calls it, User is sent again with the same
        // familyData; a later execUserApi call replaces it.
        webApi.refreshTokenListener = code -> webApi.User(familyData);
        webApi.User(familyData);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.userApiResponseError(Response);
                    return;
                }

                // No reply fields are read; a passing status check alone means success.
                callback.userApiSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                // Reached on a JSONException from the status check or an exception from a
                // callback, reported with null rather than an ErrorResponse.
                callback.userApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.userApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.userApiCancel(Response);
        }
    };

    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        // isSimpleCheck selects checkStatusCode instead of CheckStatus, matching the flag given to
        // WebAPI in init.
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    public interface UserCallback {
        void userApiSuccessful();
        void userApiResponseError(JSONObject Response);
        void userApiError(ErrorResponse errorResponse);
        void userApiCancel(JSONObject Response);
    }

}
