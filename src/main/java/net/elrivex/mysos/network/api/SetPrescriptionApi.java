/*
 * Sends a prescription-save request through WebAPI and reports the integer "id" from a passing
 * reply to a SetPrescriptionApiCallback. The constructor creates the WebAPI and attaches
 * responseListener. execSetPrescriptionApi then sends the request, and replies, errors and cancels
 * all return through that listener.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPrescriptionApi {
    private static final String TAG = "SetPrescriptionApi";

    public WebAPI webApi;
    private Context context;
    private SetPrescriptionApiCallback callback;
    private boolean isSimpleCheck = false;


    /**
     * Read with getInt only after the status check passes.
     */
    private static final String JTAG_PRESCRIPTION_ID = "id";


    public SetPrescriptionApi(Context context, SetPrescriptionApiCallback callback, boolean simpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = simpleCheck;
        // responseListener is initialized as a field before this body runs, so init attaches a
        // non-null listener to the newly created WebAPI.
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

    public void execSetPrescriptionApi(PrescriptionData prescriptionData, boolean msg) {
        // Stored before sending so a later invocation by WebAPI repeats the request with the same
        // data and msg; each call overwrites the previous listener.
        webApi.refreshTokenListener = code -> { webApi.SetPrescription(prescriptionData, msg); };
        webApi.SetPrescription(prescriptionData, msg);
    }


    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs apiType, JSONObject Response) {
            Log.d(TAG, "onResponse");
            try {
                // response status が OK の時のみ以降の処理を実行
                if (!checkResponseStatus(Response)) {
                    // DEBUG 呼び元でレスポンスエラーのハンドリング
                    callback.setPrescriptionApiResponseError(Response);
                    return;
                }

                // A missing or non-integer id throws JSONException, which the catch turns into
                // setPrescriptionApiError(null); the value passed on is the reply's id field
                // despite the local name.
                int pictureId = Response.getInt(JTAG_PRESCRIPTION_ID);
                callback.setPrescriptionApiSuccessful(pictureId);
            } catch (Exception e) {
                e.printStackTrace();
                // The null argument marks a failure inside this listener, as opposed to an error
                // WebAPI reports through onError.
                callback.setPrescriptionApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs apiType, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.setPrescriptionApiError(errorResponse);
        }

        @Override
        public void onCancel(JSONObject Response) {
            Log.d(TAG, "onCancel");
            callback.setPrescriptionApiCancel(Response);
        }
    };

    private boolean checkResponseStatus(JSONObject Response) throws JSONException {
        // The flag picks checkStatusCode over CheckStatus; the same flag was also given to WebAPI
        // in init.
        return isSimpleCheck ? webApi.checkStatusCode(Response) : webApi.CheckStatus(Response);
    }

    public interface SetPrescriptionApiCallback {
        void setPrescriptionApiSuccessful(int prescriptionId);
        void setPrescriptionApiResponseError(JSONObject Response);
        void setPrescriptionApiError(ErrorResponse errorResponse);
        void setPrescriptionApiCancel(JSONObject Response);
    }

}
