/*
 * Fetches department names and hands them back as a list of strings. The constructor builds a
 * WebAPI attached to the ResponseListener field, execGetDeptApi sends the request, and onResponse
 * checks the status, then walks the dept array collecting each name before calling the success
 * callback; errors and cancellations are forwarded unchanged.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebAPIから受け取ったレスポンスを判定し、それぞれのコールバックを返します
 * コールバックを受け取るクラスのインスタンス化時にネットワーク通信に必要なインスタンスを生成し保持します
 *
 */
public class GetDeptApi {

    private static final String TAG = "GetDeptApi";

    /**
     * Key of the array that holds the department entries.
     */
    private static final String JTAG_DEPT = "dept";
    /**
     * Key read from each dept entry; entries without it are skipped.
     */
    private static final String JTAG_NAME = "name";

    /**
     * Only checkResponseStatus reads this flag; init does not pass it to the WebAPI.
     */
    private boolean isSimpleCheck;

    private Context context;
    private GetDeptApiCallback callback;

    public WebAPI  webApi;

    public GetDeptApi(Context context, GetDeptApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        // responseListener is already assigned when init runs, because field initializers precede
        // the constructor body.
        init();
    }

    public interface GetDeptApiCallback {
        void getDeptApiSuccessful(ArrayList<String> deptList);
        void getDeptApiError(ErrorResponse error);
        void getDeptApiCancel(JSONObject comment);
        void getDeptApiResponseError(JSONObject error);
    }

    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
        }
    }

    /**
     * WebAPI#getDeptを呼び出します。
     * トークン更新後も同じ引数で再実行します。
     */
    public void execGetDeptApi(String parameter, boolean isReference){
        // Set before the request so a token refresh resends getDept with the same parameter and
        // isReference; a later call replaces it.
        webApi.refreshTokenListener = integer -> webApi.getDept(parameter ,isReference);
        webApi.getDept(parameter, isReference);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webapi, JSONObject json) {
            Log.d(TAG, "onResponse");
            try {
                if (checkResponseStatus(json)) {
                    // The list starts empty, so a reply without dept or with an empty array still
                    // reaches the success callback, with zero names.
                    ArrayList<String> deptList = new ArrayList<>();
                    if (json != null) {
                        if (json.has(JTAG_DEPT)) {
                            // getJSONArray throws if dept is not an array, which reports an error
                            // with null.
                            JSONArray array = json.getJSONArray(JTAG_DEPT);
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // getJSONObject throws if an element is not an object, which
                                    // aborts the loop and reports an error with null instead of a
                                    // partial list.
                                    JSONObject jObj = array.getJSONObject(i);
                                    if (jObj != null) {
                                        if (jObj.has(JTAG_NAME)) {
                                            // Example: dept [{"name":"A"},{"id":1},{"name":"B"}]
                                            // gives ["A","B"]; order follows the array and
                                            // duplicates are kept.
                                            deptList.add(jObj.getString(JTAG_NAME));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    callback.getDeptApiSuccessful(deptList);
                } else {
                    callback.getDeptApiResponseError(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The null error also covers exceptions thrown by getDeptApiSuccessful, since it
                // runs inside the try.
                callback.getDeptApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webapi, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getDeptApiError(error);
        }

        @Override
        public void onCancel(JSONObject tag) {
            Log.d(TAG, "onCancel");
            callback.getDeptApiCancel(tag);
        }
    };

    /**
     * isSimpleCheck true uses checkStatusCode, false uses CheckStatus; either may throw
     * JSONException, which onResponse catches.
     */
    private boolean checkResponseStatus(JSONObject json) throws JSONException {
        if (isSimpleCheck) {
            return webApi.checkStatusCode(json);
        } else {
            return webApi.CheckStatus(json);
        }
    }
}
