/*
 * Requests the primary doctor list through its own WebAPI instance and reports the result through
 * GetPrimaryDoctorCallback. The constructor saves the callback and check mode, and init() connects
 * responseListener to the new WebAPI. execGetPrimaryDoctorApi installs a refresh listener that
 * resends the same request, then sends it. When the status check passes, the primarydoctor array
 * is parsed with Gson into a typed list; failed checks, exceptions, errors and cancels go to the
 * matching callback method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.GetPrimaryDoctorData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * かかりつけ医情報取得API
 */
public class GetPrimaryDoctorApi {
    private static final String TAG = GetPrimaryDoctorApi.class.getSimpleName();

    private static final String JTAG_PRIMARY_DOCTOR = "primarydoctor";

    private GetPrimaryDoctorCallback callback;
    /**
     * Created once in init(); each exec call overwrites its refreshTokenListener.
     */
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    /**
     * Receives the outcome of a request: parsed list, failed status check, exception or WebAPI
     * error, or cancel.
     */
    public interface GetPrimaryDoctorCallback {
        void getPrimaryDoctorApiSuccessful(
                List<GetPrimaryDoctorData> getPrimaryDoctorData);
        void getPrimaryDoctorApiResponseError(JSONObject response);
        void getPrimaryDoctorApiError(ErrorResponse error);
        void getPrimaryDoctorApiCancel(JSONObject response);
    }

    public GetPrimaryDoctorApi(Context context, GetPrimaryDoctorCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * responseListener is assigned by its field initializer before the constructor body, so it is
     * ready to attach here.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetPrimaryDoctorApi(boolean is_remake_request) {
        // The refresh lambda ignores its code argument and repeats the call with the same
        // is_remake_request.
        webApi.refreshTokenListener = code -> webApi.GetPrimaryDoctor(is_remake_request);
        webApi.GetPrimaryDoctor(is_remake_request);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            // The status check decides success; a failed check passes the whole body to
            // getPrimaryDoctorApiResponseError.
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    // JsonレスポンスからtypeData抜き出してJava型に変換する。
                    Gson gson = new Gson();
                    // The TypeToken keeps List<GetPrimaryDoctorData> at runtime so Gson creates
                    // typed elements.
                    Type type = new TypeToken<List<GetPrimaryDoctorData>>(){}.getType();
                    // getString returns the primarydoctor value as JSON text for Gson; if the key
                    // is absent it throws JSONException and the catch reports an error.
                    List<GetPrimaryDoctorData> getPrimaryDoctorData = gson.fromJson(jsonObject.getString(JTAG_PRIMARY_DOCTOR), type);

                    callback.getPrimaryDoctorApiSuccessful(getPrimaryDoctorData);
                } else {
                    callback.getPrimaryDoctorApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions from parsing or from the success callback both arrive here and report
                // a null ErrorResponse.
                callback.getPrimaryDoctorApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.getPrimaryDoctorApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.getPrimaryDoctorApiCancel(jsonObject);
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
