/*
 * Fetches a page of pictures for an id through one WebAPI instance and turns the outcome into
 * calls on GetPictureListApiCallback. The constructor stores the callback and the check mode, then
 * init() builds the WebAPI and attaches responseListener to it. Each exec call first sets
 * refreshTokenListener so it repeats the same request with the same arguments, then sends the
 * request. responseListener parses the picture array when the status check passes, and sends
 * failed checks, thrown exceptions, WebAPI errors and cancels to the matching callback method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.GetPictureListData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画像一覧取得API
 */
public class GetPictureListApi {
    private static final String TAG = GetPictureListApi.class.getSimpleName();

    private static final String JTAG_PICTURE = "picture";

    private GetPictureListApiCallback callback;
    /**
     * Created once in init() and used by every request from this object; each exec call overwrites
     * its refreshTokenListener.
     */
    public WebAPI webApi;

    private Context context;
    /**
     * Chooses which status check onResponse applies, and is also handed to WebAPI in init().
     */
    private boolean isSimpleCheck;

    /**
     * Receives the outcome of a request: parsed success, failed status check or null body,
     * exception or WebAPI error, or cancel.
     */
    public interface GetPictureListApiCallback {
        void getPictureListApiSuccessful(
                ArrayList<GetPictureListData> getPictureDataList);
        void getPictureListApiResponseError(JSONObject response);
        void getPictureListApiError(ErrorResponse error);
        void getPictureListApiCancel(JSONObject response);
    }
    public GetPictureListApi(Context context, GetPictureListApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * responseListener is a field initializer, so it is already assigned when this runs from the
     * constructor; the null guard means a second call would keep the existing WebAPI.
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
     * Fetches from offset 0 with clearFlg true; the refresh lambda ignores the code it receives
     * and re-issues this exact request.
     */
    public void execGetPictureListApi(int id, boolean is_remake_request) {
        webApi.refreshTokenListener = code -> {
            webApi.getPictureList(id, 0, true ,is_remake_request);
        };
        webApi.getPictureList(id, 0, true ,is_remake_request);
    }

    /**
     * Same as the short form but with caller-chosen paging, e.g. offset 20 and clearFlg false; the
     * lambda captures these values, so a refresh repeats this page rather than the first.
     */
    public void execGetPictureListApi(int id, int offset, boolean clearFlg, boolean is_remake_request) {
        webApi.refreshTokenListener = code -> {
            webApi.getPictureList(id, offset, clearFlg ,is_remake_request);
        };
        webApi.getPictureList(id, offset, clearFlg ,is_remake_request);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            // A null body skips the status check and goes to getPictureListApiResponseError with
            // null.
            try {
                // 成功決定
                if (jsonObject != null && checkResponseStatus(jsonObject)) {
                    // JsonレスポンスからtypeData抜き出してJava型に変換する。
                    Gson gson = new Gson();
                    // The TypeToken keeps the element type at runtime; for a plain Collection Gson
                    // builds an ArrayList, which is why the result can be assigned to ArrayList.
                    Type type = new TypeToken<Collection<GetPictureListData>>(){}.getType();
                    // getString returns the picture value as JSON text for Gson to parse; a
                    // missing key throws JSONException and ends in the catch below.
                    ArrayList<GetPictureListData> getPictureListData = gson.fromJson(jsonObject.getString(JTAG_PICTURE), type);

                    callback.getPictureListApiSuccessful(getPictureListData);
                } else {
                    callback.getPictureListApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception here, including one thrown inside the success callback, is
                // reported with a null ErrorResponse, so the callback must handle null.
                callback.getPictureListApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.getPictureListApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.getPictureListApiCancel(jsonObject);
        }
    };

    /** レスポンスの正常性チェック処理をテンプレートを選択する */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Either check may throw JSONException, which onResponse turns into an error callback.
        return isSimpleCheck
                ? webApi.checkStatusCode(response)
                : webApi.CheckStatus(response);
    }
}
