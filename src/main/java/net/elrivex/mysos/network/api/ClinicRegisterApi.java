/*
 * Registers the user with a clinic from scanned QR data through one WebAPI instance and reports
 * the outcome through a four-method callback. execClinicRegisterApi sends the clinic id, key code,
 * patient code and agree flag, and installs a listener that repeats the same request. A reply that
 * passes the status check has its status code read again through Gson. ERR80003 is reported as a
 * cancel. Otherwise clinicinfo is parsed into ClinicRegisterData, the stored dialysis flag may be
 * filled in, and success is reported. Any exception on the way becomes
 * clinicRegisterApiError(null).
 */
package net.elrivex.mysos.network.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;

import net.elrivex.mysos.barcode.QrCodeClinicModel;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.ClinicRegisterData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ClinicRegisterApi {
    // ログ用タグ
    private static final String TAG = "ClinicRegisterApi";

    // JSON KEY
    final private static String JTAG_CLINIC_INFO = "clinicinfo";

    /**
     * Created once in init. Its refreshTokenListener is replaced on every execClinicRegisterApi
     * call.
     */
    public WebAPI webApi;
    private Context context;
    private ClinicRegisterApiCallback callback;
    private boolean isSimpleCheck;
    private WebAPI.ResponseListener responseListener = new WebAPI.ResponseListener() {
        @Override
        public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
            Log.d(TAG, "onResponse");
            try {
                //レスポンスの内容を確認
                if (!checkResponseStatus(response)) {
                    //error
                    callback.clinicRegisterApiResponseError(response);
                } else {

                    // Converts the raw reply into nested Gson maps so that getCode can walk
                    // status.code by key.
                    Map<String, Object> data_map = new Gson().fromJson(response.toString(), Map.class);
                    String code = getCode(data_map);
                    // Example: a reply whose status.code is "ERR80003" passes the status check,
                    // yet goes to clinicRegisterApiCancel, and no clinic data is parsed or saved.
                    // getCode never returns null, so this equals cannot throw a
                    // NullPointerException.
                    if(code.equals("ERR80003")){
                        // errorCode=ERR80003 の場合はキャンセルとして通知する
                        callback.clinicRegisterApiCancel(response);
                    }else {
                        // getString throws if clinicinfo is absent, which sends control to the
                        // catch. Otherwise its string form is handed to Gson to build the data
                        // object.
                        ClinicRegisterData data = new Gson().fromJson(response.getString(JTAG_CLINIC_INFO), ClinicRegisterData.class);
                        // ライフログ区分が未登録の場合のみライフログ区分を保存
                        if (PreferenceUtil.getDialysisFlag(context).equals("0")) {
                            // A flag that already holds any value other than "0" is left
                            // untouched, so a later registration cannot overwrite it.
                            PreferenceUtil.setDialysisFlag(context, data.dialysisFlg);
                        }
                        callback.clinicRegisterApiSuccessful(data);
                    }
                }
            } catch (Exception e) {
                // Also reached through a ClassCastException from getCode when status or code has
                // an unexpected JSON type.
                e.printStackTrace();
                callback.clinicRegisterApiError(null);
            }
        }

        @Override
        public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse error) {
            Log.d(TAG, "onError");
            callback.clinicRegisterApiError(error);
        }

        @Override
        public void onCancel(JSONObject response) {
            Log.d(TAG, "onCancel");
            callback.clinicRegisterApiCancel(response);
        }
    };

    /**
     * クリニック会員登録コンストラクタ
     *
     * @param context       コールバックを受けるコンテキスト
     * @param pCallback     コールバックのインスタンス
     * @param isSimpleCheck trueの場合WEBAPIのレスポンスチェックが緩くなる
     */
    public ClinicRegisterApi(Context context, ClinicRegisterApiCallback pCallback, boolean isSimpleCheck) {
        this.context = context;
        this.callback = pCallback;
        this.isSimpleCheck = isSimpleCheck;
        init();
    }

    /**
     * 初期化
     * WebAPIを生成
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
     * クリニック会員登録API実行
     */
    public void execClinicRegisterApi(QrCodeClinicModel model) {
        // Whenever WebAPI invokes this listener, the same registration is re-sent with the four
        // fields read from the model. The token argument is ignored.
        webApi.refreshTokenListener = refreshToken -> webApi.ClinicRegister(model.clinicid, model.keycode, model.patientcode, model.agreeflg);
        webApi.ClinicRegister(model.clinicid, model.keycode, model.patientcode, model.agreeflg);
    }

    /**
     * Returns "" when either status or status.code is missing, so callers can compare without a
     * null check. A status that is not an object, or a code that is not a string, throws
     * ClassCastException instead.
     */
    String getCode(Map<String, Object> data_map) {
        Map<String, Object> status_map = (Map<String, Object>) data_map.get("status");
        if (status_map == null) return "";
        String code = (String)status_map.get("code");
        if (code == null) return "";
        return code;
    }

    private boolean checkResponseStatus(JSONObject response) throws JSONException {
        if (isSimpleCheck) {
            return webApi.checkStatusCode(response);
        } else {
            return webApi.CheckStatus(response);
        }
    }

    /**
     * リスナー定義
     */
    public interface ClinicRegisterApiCallback {
        void clinicRegisterApiSuccessful(ClinicRegisterData clinic_register_data);

        void clinicRegisterApiResponseError(JSONObject response);

        void clinicRegisterApiError(ErrorResponse error);

        void clinicRegisterApiCancel(JSONObject response);
    }
}
