/*
 * Posts scanned medicine QR text through one WebAPI instance and returns the parsed prescriptions
 * to a MedicineQrApiCallback. The body is built once per call and reused by the token-refresh
 * resend. The shared listener checks the reply status and converts the "prescription" field with
 * Gson on success; otherwise it forwards the raw JSON or an error.
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 薬情QR送信API: sends the text read from a medicine QR code (JAHIS format) to the server as the
 * JSON body {"qrcode": text} and maps the "prescription" array of the reply to PrescriptionData.
 */
public class MedicineQrApi {
    private static final String TAG = MedicineQrApi.class.getSimpleName();

    private static final String JTAG_PRESCRIPTION = "prescription";
    private static final String JTAG_QRCODE = "qrcode";

    private MedicineQrApiCallback callback;
    public WebAPI webApi;

    private Context context;
    private boolean isSimpleCheck;

    public interface MedicineQrApiCallback {
        void medicineQrApiSuccessful(List<PrescriptionData> prescription);
        void medicineQrApiResponseError(JSONObject response);
        void medicineQrApiError(ErrorResponse error);
        void medicineQrApiCancel(JSONObject response);
    }

    public MedicineQrApi(Context context, MedicineQrApiCallback callback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = callback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * Field initializers have already run when the constructor calls this, so responseListener is
     * non-null when it is handed to WebAPI.
     */
    private void init() {
        if (webApi == null) {
            webApi = new WebAPI(context);
            webApi.setShowErrorCancelEnable(false);
            webApi.responseListener = responseListener;
            webApi.setSimpleCheck(isSimpleCheck);
        }
    }

    public void execMedicineQrApi(String qrText, boolean isShowLoading) {
        // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so the body stays valid JSON. For example, the text a"b becomes
        // {"qrcode":"a\"b"}.
        String body = "{\"" + JTAG_QRCODE + "\":" + JSONObject.quote(qrText) + "}";
        // After a token refresh the same body is sent again.
        webApi.refreshTokenListener = code -> webApi.medicineQR(body, isShowLoading);
        webApi.medicineQR(body, isShowLoading);
    }

    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {

        @Override
        public void onResponse(WebAPI.WebAPIs action, JSONObject jsonObject) {
            Log.d(TAG, "onResponse");
            try {
                // 成功決定
                if (checkResponseStatus(jsonObject)) {
                    // JsonレスポンスからtypeData抜き出してJava型に変換する。
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                    // PrescriptionData elements rather than generic maps.
                    Type type = new TypeToken<List<PrescriptionData>>(){}.getType();
                    // getString turns the "prescription" value back into JSON text for Gson. A
                    // missing key throws a JSONException, which becomes medicineQrApiError(null).
                    List<PrescriptionData> prescription = gson.fromJson(jsonObject.getString(JTAG_PRESCRIPTION), type);

                    callback.medicineQrApiSuccessful(prescription);
                } else {
                    callback.medicineQrApiResponseError(jsonObject);
                }
            } catch (Exception e) {
                // An exception from the Gson parsing or from the caller's own success handler is
                // also caught here.
                e.printStackTrace();
                callback.medicineQrApiError(null);
            }
        }
        @Override
        public void onError(WebAPI.WebAPIs action, ErrorResponse errorResponse) {
            Log.d(TAG, "onError");
            callback.medicineQrApiError(errorResponse);
        }
        @Override
        public void onCancel(JSONObject jsonObject) {
            Log.d(TAG, "onCancel");
            callback.medicineQrApiCancel(jsonObject);
        }
    };
    /** レスポンスの正常性チェック処理をテンプレートを選択する */
    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        // Uses the same flag given to setSimpleCheck in init: true selects checkStatusCode, false
        // selects CheckStatus.
        return isSimpleCheck
                ? webApi.checkStatusCode(response)
                : webApi.CheckStatus(response);
    }
}
