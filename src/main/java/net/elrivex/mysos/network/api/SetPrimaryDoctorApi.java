/*
 * Sends a primary-doctor request through WebAPI and hands the "id" field of a passing reply to a
 * SetPrimaryDoctorCallback. The WebAPI is created and given responseListener during construction.
 * execSetPrimaryDoctorApi sends the request, and the listener maps reply, error and cancel to the
 * four callback methods.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.SetPrimaryDoctorData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPrimaryDoctorApi {
    private static final String TAG = "SetPrimaryDoctorApi";

    public WebAPI webApi;
    private Context context;
    private SetPrimaryDoctorCallback callback;
    private boolean isSimpleCheck = false;


    /**
     * The reply key whose integer value is reported to setPrimaryDoctorApiSuccessful.
     */
    private static final String JTAG_PRIMARY_DOCTOR_ID = "id";


    public SetPrimaryDoctorApi(Context context, SetPrimaryDoctorCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        // Because field initializers precede this body, responseListener exists by the time init
        // wires it into the WebAPI.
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

    public void execSetPrimaryDoctorApi(SetPrimaryDoctorData spPrimaryDoctorData, boolean msg) {
        // Set before the request so that, if WebAPI calls it, the same spPrimaryDoctorData and msg
        // are sent again; a later exec call replaces it.
        webApi.refreshTokenListener = code -> webApi.SetPrimaryDoctor(spPrimaryDoctorData, msg);
        webApi.SetPrimaryDoctor(spPrimaryDoctorData, msg);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.setPrimaryDoctorApiResponseError(Response);
                    return;
                }

                // getInt throws JSONException when id is missing or not an integer, which sends
                // control to the catch; the value is the reply's id despite the variable name.
                int pictureId = Response.getInt(JTAG_PRIMARY_DOCTOR_ID);
                callback.setPrimaryDoctorApiSuccessful(pictureId);
            } catch (Exception e) {
                e.printStackTrace();
                // Also reached if setPrimaryDoctorApiSuccessful throws, so the error callback can
                // follow the success callback for one reply.
                callback.setPrimaryDoctorApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.setPrimaryDoctorApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.setPrimaryDoctorApiCancel(Response);
        }
    };

    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        // With isSimpleCheck true only checkStatusCode runs; otherwise CheckStatus decides, and a
        // JSONException from either reaches onResponse's catch.
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    /**
     * setPrimaryDoctorApiError gets null after a local failure and WebAPI's ErrorResponse from
     * onError.
     */
    public interface SetPrimaryDoctorCallback {
        void setPrimaryDoctorApiSuccessful(int primaryDoctorId);
        void setPrimaryDoctorApiResponseError(JSONObject Response);
        void setPrimaryDoctorApiError(ErrorResponse errorResponse);
        void setPrimaryDoctorApiCancel(JSONObject Response);
    }

}
