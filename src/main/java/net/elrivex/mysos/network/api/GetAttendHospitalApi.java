/*
 * Fetches attended-hospital records and delivers them as a list of HospitalData. The constructor
 * builds one WebAPI tied to the ResponseListener field; execGetAttendHospitalApi sends the
 * request, and onResponse checks the status, reads the attendhospital value and converts it with
 * Gson before calling back.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.HospitalData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebAPIから受け取ったレスポンスを判定し、それぞれのコールバックを返します
 * コールバックを受け取るクラスのインスタンス化時にネットワーク通信に必要なインスタンスを生成し保持します
 *
 */
public class GetAttendHospitalApi {

    private static final String TAG = "GetAttendHospitalApi";

    /**
     * Key of the response field whose value becomes the result list.
     */
    private static final String JTAG_ATTEND_HOSPITAL = "attendhospital";

    private boolean isSimpleCheck;

    private Context context;
    private GetAttendHospitalApiCallback callback;

    public WebAPI  webApi;

    public GetAttendHospitalApi(Context context, GetAttendHospitalApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        // Runs after the fields it reads are set; responseListener is ready because field
        // initializers precede the constructor body.
        init();
    }

    public interface GetAttendHospitalApiCallback {
        void getAttendHospitalApiSuccessful(List<HospitalData> menuList);
        void getAttendHospitalApiError(ErrorResponse error);
        void getAttendHospitalApiCancel(JSONObject comment);
        void getAttendHospitalApiResponseError(JSONObject error);
    }

    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    /**
     * WebAPI#getAttendHospitalを呼び出します。
     * トークン更新後も同じ引数で再実行します。
     */
    public void execGetAttendHospitalApi(boolean isReference){
        // Set before the request so a token refresh replays getAttendHospital with the same
        // isReference; a later call overwrites it.
        webApi.refreshTokenListener = integer -> webApi.getAttendHospital(isReference);
        webApi.getAttendHospital(isReference);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webapi, JSONObject json) {
            Log.d(TAG, "onResponse");
            try {
                if (checkResponseStatus(json)) {
                    // getString throws JSONException when the key is missing, which ends in the
                    // error callback with null rather than an empty list.
                    String menu = json.getString(JTAG_ATTEND_HOSPITAL);
                    // The value's text is parsed by Gson into HospitalData objects; the TypeToken
                    // subclass keeps the List element type, which is otherwise erased at runtime.
                    // A two-element array yields a two-item list and an empty array an empty list.
                    List<HospitalData> menuList = new Gson().fromJson(menu, new TypeToken<List<HospitalData>>() {}.getType());
                    callback.getAttendHospitalApiSuccessful(menuList);
                } else {
                    callback.getAttendHospitalApiResponseError(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Covers status-check, missing-key and Gson parse failures alike, so callers
                // cannot tell them apart.
                callback.getAttendHospitalApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webapi, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.getAttendHospitalApiError(error);
        }

        @Override
        public void onCancel(JSONObject tag) {
            Log.d(TAG, "onCancel");
            callback.getAttendHospitalApiCancel(tag);
        }
    };

    /**
     * isSimpleCheck true means checkStatusCode, false means CheckStatus.
     */
    private boolean checkResponseStatus(JSONObject json) throws JSONException {
        if (isSimpleCheck) {
            return webApi.checkStatusCode(json);
        } else {
            return webApi.CheckStatus(json);
        }
    }
}
