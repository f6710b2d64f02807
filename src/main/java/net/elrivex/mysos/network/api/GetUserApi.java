/*
 * Loads the user's profile through one WebAPI instance and returns it as a FamilyData. init()
 * connects responseListener to the WebAPI, and execGetUserApi installs a refresh listener before
 * sending the request. When the status check passes, each profile field is read with getString
 * from the top level of the response and copied into a new FamilyData. Failed checks, exceptions,
 * WebAPI errors and cancels go to the matching callback method.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.FamilyData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報取得API
 */
public class GetUserApi {
    private static final String TAG = GetUserApi.class.getSimpleName();

    /**
     * Keys of the top-level response fields that onResponse copies into FamilyData.
     */
    public static final String JTAG_FIRST_NAME = "firstname";
    public static final String JTAG_LAST_NAME = "lastname";
    public static final String JTAG_FIRST_KANA = "firstkana";
    public static final String JTAG_LAST_KANA = "lastkana";
    public static final String JTAG_SEX = "sex";
    public static final String JTAG_BIRTHDATE = "birthdate";
    public static final String JTAG_BLOOD_TYPE = "bloodtype";
    public static final String JTAG_HEIGHT = "height";
    public static final String JTAG_WEIGHT = "weight";
    public static final String JTAG_NOTE = "note";
    public static final String JTAG_URL = "url";

    private GetUserApiCallback callback;
    /**
     * Created once in init(); execGetUserApi overwrites its refreshTokenListener on each call.
     */
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    /**
     * Receives the outcome of a request: filled FamilyData, failed status check, exception or
     * WebAPI error, or cancel.
     */
    public interface GetUserApiCallback {
        // 成功時
        void getUserApiSuccessful(
                FamilyData getUserData);
        void getUserApiResponseError(JSONObject response);
        void getUserApiError(ErrorResponse error);
        void getUserApiCancel(JSONObject response);
    }
    public GetUserApi(Context context, GetUserApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * The listener field is initialised before the constructor body, so it is non-null when
     * attached here.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execGetUserApi() {
        // This refresh listener acts on the code: SUCCESS resends GetUser, ABNORMAL_END reports a
        // response error, and any other code ends with no callback at all.
        webApi.refreshTokenListener = code -> {
            switch (code) {
                case SUCCESS: webApi.GetUser();break;
                case ABNORMAL_END:
                    // Passing null means the callback gets no response body and must allow for it.
                    callback.getUserApiResponseError(null);break;
                default:
                    break;
            }
        };
        webApi.GetUser();
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            // The status check decides success; a failed check hands the whole body to
            // getUserApiResponseError.
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    // JsonレスポンスからtypeData抜き出してJava型に変換する。
                    FamilyData getUserData = new FamilyData();
                    // getString throws JSONException if any key is absent, so one missing field
                    // fails the whole read and ends in getUserApiError(null); numeric values such
                    // as a height of 170.5 come back as the string "170.5".
                    getUserData.lastname = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_LAST_NAME);
                    getUserData.firstname = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_FIRST_NAME);
                    getUserData.lastkana = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_LAST_KANA);
                    getUserData.firstkana = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_FIRST_KANA);
                    getUserData.sex = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_SEX);
                    getUserData.birthdate = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_BIRTHDATE);
                    getUserData.bloodtype = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_BLOOD_TYPE);
                    getUserData.height = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_HEIGHT);
                    getUserData.weight = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_WEIGHT);
                    getUserData.note = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_NOTE);
                    getUserData.note = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_NOTE);
                    getUserData.url = jsonObject.getString(net.elrivex.mysos.network.api.GetUserApi.JTAG_URL);

                    callback.getUserApiSuccessful(getUserData);
                } else {
                    callback.getUserApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions from reading fields or from getUserApiSuccessful both arrive here and
                // report a null ErrorResponse.
                callback.getUserApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            // WebAPI errors pass through unchanged with the ErrorResponse that WebAPI built.
            callback.getUserApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.getUserApiCancel(jsonObject);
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
