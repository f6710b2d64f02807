/*
 * Android client for the app's server API. Each request method builds a form map (WebRequestParam)
 * or a multipart map, creates a Retrofit service on a fresh OkHttp client whose interceptor adds
 * the app-id header or a token header, and hands the RxJava observable to Call, CallDto or
 * CallMap. Those subscribe on a new thread and deliver replies on the main thread to the matching
 * listener field, while a reference count shows and hides one progress dialog. Reply JSON carries
 * a "status" object: an integer "status" of 0 means success and "code" names an error.
 * CheckStatus, ShowError and allApiErrChk turn codes into dialogs, credential resets, an exit
 * dialog or an app restart, and ERR00019 starts a token refresh through a second instance. Several
 * static fields (the init flag, the AppForeground throttle time, the restart context and an
 * application context) are shared by all instances.
 */
package net.elrivex.mysos.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.MainActivity;
import net.elrivex.mysos.activity.QrReadActivity;
import net.elrivex.mysos.barcode.QrCodeModel;
import net.elrivex.mysos.barcode.QrCodeTeamModel;
import net.elrivex.mysos.dialog.APIProgressDialogFragment;
import net.elrivex.mysos.dialog.APIResultDialogFragment;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dto.BpmDto;
import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.NetworkResponse;
import net.elrivex.mysos.dto.WeightDto;
import net.elrivex.mysos.dto.team.BaseResponseDto;
import net.elrivex.mysos.dto.team.activate.ActivateResponseDto;
import net.elrivex.mysos.dto.team.authorregister.AuthOrRegisterResponseDto;
import net.elrivex.mysos.network.data.AppInitData;
import net.elrivex.mysos.network.data.BloodPressureData;
import net.elrivex.mysos.network.data.BodyTemperatureData;
import net.elrivex.mysos.network.data.FamilyData;
import net.elrivex.mysos.network.data.GetMedicalCheckResultData;
import net.elrivex.mysos.network.data.IllnessData;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.data.PrescriptionData;
import net.elrivex.mysos.network.data.SetPrimaryDoctorData;
import net.elrivex.mysos.network.data.WeightData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Implements the result dialog callback, so OK on an error dialog registered with this instance
 * reaches onPositive, which finishes or restarts activities and runs the queued follow-up steps.
 * Each instance is bound to one Context and keeps its own progress-dialog count and its latest
 * subscription.
 */
public class WebAPI implements APIResultDialogFragment.APIResultDialogFragmentCallback
{
	static {
		TAG = WebAPI.class.getSimpleName();
	}
	public static final String TAG;
	/**
	 * Header that carries the access token on requests built with RequestHeaderInterceptor2;
	 * TokenRefresh sends the refresh token under HEADER_KEY_REFRESH_TOKEN instead.
	 */
	private static final String HEADER_KEY_TOKEN = "X-mysos-token";
	private static final String HEADER_KEY_REFRESH_TOKEN = "X-mysos-refresh-token";
	/**
	 * Codes that get common handling in allApiErrChk and CheckStatus: ERR00015 finishes the
	 * activity and restarts the app, ERR20002 leads to a version alert that is not repeated while
	 * the stored update flag is 0, and ERR20003 (NO_USER_DATA) finishes the current activity once
	 * the user presses OK.
	 */
	private static final String ERR_COUNTRY_CHANGE = "ERR00015";
	private static final String ERR_APP_VAR_CHG = "ERR20002";
	public static final String NO_USER_DATA = "ERR20003";
	/**
	 * Content types of the multipart parts: images go as JPEG file parts, every other field as a
	 * plain-text part.
	 */
	private static final String MIME_TYPE_IMAGE = "image/jpeg";
	private static final String MIME_TYPE_TEXT = "text/plain";
	/**
	 * Multipart part names; the numbered forms give setPicture five separate slots, image1 to
	 * image5 for the files and item1 to item5 for their JSON metadata.
	 */
	private static final String KEY_IMAGE = "image";
	private static final String KEY_IMAGE_1 = KEY_IMAGE + "1";
	private static final String KEY_IMAGE_2 = KEY_IMAGE + "2";
	private static final String KEY_IMAGE_3 = KEY_IMAGE + "3";
	private static final String KEY_IMAGE_4 = KEY_IMAGE + "4";
	private static final String KEY_IMAGE_5 = KEY_IMAGE + "5";
	private static final String KEY_ITEM_1 = "item1";
	private static final String KEY_ITEM_2 = "item2";
	private static final String KEY_ITEM_3 = "item3";
	private static final String KEY_ITEM_4 = "item4";
	private static final String KEY_ITEM_5 = "item5";
	public static final String JSON_TAG_COMMENT = "comment";
	public static final String JSON_TAG_ID = "id";
	public static final String TYPE_CALL = "2";
	public static final String TYPE_DEST = "0";
	public static final String TYPE_SENDER = "1";

	/**
	 * Read from the default shared preferences under KEY_APP_ID in the constructor, empty when
	 * absent, and sent as the X-AppId header by RequestHeaderInterceptor.
	 */
	public String AppId;
	/**
	 * Access and refresh tokens loaded from PreferenceUtil in the constructor. GetTokenRefresh
	 * replaces them after a successful refresh, which only affects requests built afterwards,
	 * because each interceptor copies its value when it is created.
	 */
	private String mToken;
	private String mRefreshToken;
	public String TeamBaseUri;
	/**
	 * Context that this instance reports to. Dialogs appear only when it is a
	 * BaseFragmentActivity; otherwise errors fall back to toasts. Most request methods read it for
	 * the base URI and the application context.
	 */
	public Context Activity;
	/**
	 * Posts dialog show and dismiss onto the looper of the thread that built the instance. It is
	 * null when the instance is built with initialize false, and ShowWaitDialog and HideWaitDialog
	 * then do nothing.
	 */
	private Handler handler;
	/**
	 * Number of outstanding progress-dialog requests. The dialog is shown when the count goes from
	 * 0 to 1 and dismissed when it goes from 1 to 0.
	 */
	private int WaitDialogCount;
	/**
	 * Activity that closeDialog finishes after OK. ShowError sets it for the country-change and
	 * no-user-data codes.
	 */
	private BaseFragmentActivity endActivity = null;
	/**
	 * Run by onPositive after closeDialog. While it is set, CheckStatus registers this instance as
	 * the callback of its generic error dialog.
	 */
	private nextProcCallBack _nextProcCallBack = null;
	/**
	 * Last ErrorResponse built from a reply without a body; each such reply overwrites it.
	 */
	private ErrorResponse errorResponse;
	/**
	 * Image files written by FileUtil.createImage for the latest User, medicine or setPicture
	 * upload. Each of these methods puts a new list here when it writes, so earlier entries are no
	 * longer referenced by this field.
	 */
	public List<File> tempFileList;

	// ダイアログがOKで押された場合に実行する
	public interface nextProcCallBack {
		public void onNext();
	}

	/**
	 * Once true, every ShowError overload returns at once. restartActivity sets it, so no further
	 * error dialog appears from this instance while the app restarts.
	 */
	boolean stopShowError = false;
	
	static long beforeExecTime;// 連続実行を抑制するための前回実行時刻
	
	/**
	 * Chooses how checkResponseStatus judges a reply: true uses checkStatusCode, which has no side
	 * effects; false uses CheckStatus, which also cancels the call and shows dialogs on failure.
	 */
	private boolean isSimpleCheck = false;

	public void setSimpleCheck( boolean sc ){
		isSimpleCheck = sc;
	}


    // externaly use this api.
	boolean errDspCaller = false;
	/**
	 * When true, CheckStatus still cancels the call and builds its generic error dialog but does
	 * not show it, so the caller can display the error itself. The common codes and the exit
	 * dialog are shown regardless.
	 */
	public void setErrDspCaller( boolean tf ){
		errDspCaller = tf;
	}


	/**
	 * Read only by ShowError(ErrorResponse, String): when the context is not a
	 * BaseFragmentActivity, the text is toasted if this is true and nothing is shown if it is
	 * false.
	 */
	private boolean forceToast = false;

	public void setForceToast(boolean b) {
		forceToast = b;
	}

	/**
	 * While false (the default), error dialogs from ShowError(ErrorResponse, String) and
	 * ShowError(JSONObject) are non-cancelable, so the only way to close them is the dialog's
	 * button.
	 */
	boolean showErrorCancelEnable = false;
	public void setShowErrorCancelEnable( boolean tf ){
		showErrorCancelEnable = tf;
	}


	/**
	 * Tags passed back to ResponseListener.onResponse and onError, so one listener can tell which
	 * request a reply belongs to. setObservableDto also switches on the tag to choose which DTO to
	 * build.
	 */
	public enum WebAPIs {
		AppInit,
		User,
		Illness,
		GetIllness,
		DelIllness,
		Medicine,
		MedicineQR,
		GetMedicine,
		DelMedicine,
		ClinicList,
		GetExamination2ForMe,
		PrimaryCareDoctor,
		Language,
		AutoHelp,
		Group,
		EmergencyCall,
		RescueCall,
		RescueAccept,
		RescuerGeoPoint,
		Rescuer,
		AedView,
		HospView,
		PharmacyView,
		DataRestore,
		CallStart,
		CallCancel,
		CallDecline,
		CallEnd,
		CallStartUserId,
		CallResponse,
		CallKeepAlive,
		AppForeground,
		UserInsurance,
		ShortUriRequest,
		authOrRegister,
		activate,
		MedPicture,
		MedicalCheckResult,
		callMapLocation,
		ClinicRegister,
		GetDICOMList,
		GetDICOMKey,
		GetMessageList,
		PushTest,
		GetEmergencyCallStatus,
		SetEmergencyCallStatus,
		GetGroupUserList,
		GetMedicalCheckResult,
		Regist,
		Login,
		Login2,
		PasswordChange,
		PasswordReset,
		UpdateTeamId,
		CheckSMS,
		SendSMS,
		HCWJointTeam,
		GetPrescription,
		SetPrescription,
		DelPrescription,
		GetAttendHospital,
		SetAttendHospital,
		DelAttendHospital,
		DataRestore2,
		AddPatientAcceptDICOM,
		GetSosMapEnable,
		GetRescuerType,
		GetSosMap,
		TenantCodeCheck,
		SetExaminationForMe,
		DelExaminationForMe,
		SetAGEs,
		DelAges,
		GetAges,
		GetCalorie,
		SHGJoint,
		HCWJoint,
		GetDialysis,
		SetHealthdataSetting,
		GetHealthdataSetting,
		GetHealthdata,
		SetStep,
		GetStep,
		GetStepYear,
		SetWeight,
		SetWeightMan,
		GetWeight,
		GetWeightYear,
		DelWeight,
		SetBPMeasure,
		SetBPMeasureMan,
		GetBPMeasure,
		GetBPMeasureYear,
		DelBPMeasure,
		GetBodyTemperature,
		GetBodyTemperatureYear,
		SetBodyTempMan,
		DelBodyTemperature,
		SetOmronLogin,
		GetCalorieYear,
		GetPhysicalActivity,
		QRCheck,
		AgreeTextcheck,
		SetPrimaryDoctor,
		GetPrimaryDoctor,
		DelPrimaryDoctor,
		GetConnectService,
		AppInitFirst,
		GetUser,
		TokenGenerate,
		TokenRefresh,
		SetPicture,
		GetPictureList,
		GetPicture,
		DelPicture,
		GetPictureItem,
		DelPictureItem,
		GetDept,
		GetGrading,

	}

	/**
	 * Returns "" on success (status 0) and on any parse failure. Otherwise it returns the text
	 * Common.getString finds for the code, or the ERR00001 text when that is empty. Example:
	 * {"status":{"status":1,"code":"ERR00002"}} yields the text for ERR00002 when one exists.
	 */
	public String GetMessage(JSONObject jsonobj)
	{
		try
		{
			JSONObject status = jsonobj.getJSONObject("status");
			if (status.getInt("status") == 0)
				return "";
			else
			{
				String ret = Common.getString(status.getString("code"), Activity);
				if (TextUtils.isEmpty(ret)) {
					ret = Common.getString(R.string.ERR00001, Activity);
				}
				return ret;
			}
		} catch (Exception err)
		{
            LogEx.d("MySOS", Log.getStackTraceString(err));
		}
		return "";
	}

	/**
	 * Same test as GetMessage, but returns the raw code, such as "ERR00002". An empty result means
	 * either success or an unreadable reply, and callers cannot tell these two apart.
	 */
	public String GetCode(JSONObject jsonobj)
	{
		try
		{
			JSONObject status = jsonobj.getJSONObject("status");
			if (status.getInt("status") == 0)
				return "";
			else
				return status.getString("code");
		} catch (Exception err)
		{
            LogEx.d("MySOS", Log.getStackTraceString(err));
		}
		return "";
	}

	// アプリ初期化処理の実行中かどうか
	static boolean nowAppInitExec = true;
	/**
	 * アプリ初期化処理の終了を設定する
	 */
	public static void AppInitEnd() {
		// Clearing this flag is what lets the GetDICOMList overloads and GetDICOMKey send
		// requests; until it is cleared they return without doing anything.
		nowAppInitExec = false;
	}

	/**
	 * Sends the first-launch init with the access-token header and the countrycode field. It
	 * raises nowAppInitExec again, so DICOM requests stay blocked until AppInitEnd runs. Any
	 * exception while building or starting the request is logged, and no request is sent.
	 */
	public void AppInitFirst(AppInitData data) {
		try
		{
			// ostype is fixed at "0"; the lang value passes through langConvWebApi inside
			// WebRequestParam before it is stored.
			WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/app_init_first.aspx",
					"lang", data.getLang(),
					"ostype", "0",
					"brand", data.getBrand(),
					"model", data.getModel(),
					"regId", data.getRegId(),
					"ver_no", data.getVerNo(),
					"countrycode", data.getCountrycode(), // 地域コード
					"forme",data.getForme());

			// Set before the request starts, so a DICOM request issued while this init is still in
			// flight is dropped.
			nowAppInitExec = true;
			Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).AppInitFirst(webRequest.Params);
			Call(WebAPIs.AppInitFirst, obs, data.getProgressSw());
		} catch(Exception ex) {
			LogEx.d("MySOS", Log.getStackTraceString(ex));
		}
	}

	/**
	 * Unlike AppInitFirst, this identifies the device by the X-AppId header rather than the access
	 * token, sends soundname instead of countrycode, and leaves nowAppInitExec unchanged.
	 */
	public void AppInit(AppInitData data) {
		try
		{
			WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/app_init.aspx",
					"lang", data.getLang(),
					"ostype", "0",
					"brand", data.getBrand(),
					"model", data.getModel(),
					"regId", data.getRegId(),
					"ver_no", data.getVerNo(),
					"soundname", data.getSoundname(),
					"forme",data.getForme());

			Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).AppInit(webRequest.Params);
			Call(WebAPIs.AppInit, obs, data.getProgressSw());
		} catch(Exception ex) {
			LogEx.d("MySOS", Log.getStackTraceString(ex));
		}
	}


	/**
	 * Base URL used by callMapLocation, which calls the second createCallObj overload so that
	 * request goes to this host rather than to base_uri.
	 */
	public static final String CALL_GOOGLE_MAP_API_URL = "https://maps.googleapis.com";
	/**
	 * Reports that the app came to the foreground, without a progress dialog. A call is skipped
	 * when it comes less than REPEAT_EXEC_SKIP_INTERVAL ms after the last call that was sent by
	 * any instance, because beforeExecTime is static. Example: last send at t=1000 and a new call
	 * at 1100 gives 1000+150 > 1100, so the method returns; a call at 1200 is sent and becomes the
	 * new reference time.
	 */
	public void AppForeground()
	{
		// Used only for the debug log below, to record which frame triggered the call; nothing
		// else depends on it.
		StackTraceElement stk = Thread.currentThread().getStackTrace()[3];
		LogEx.d("MySOS", "caller class:" + stk.getClassName()
				+ " metho:" + stk.getMethodName()
				+ " line:" + stk.getLineNumber());

		long execTime = System.currentTimeMillis();
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/app_foreground.aspx");
        if (beforeExecTime + REPEAT_EXEC_SKIP_INTERVAL > execTime)
        {
            return;
        }
        LogEx.d("MySOS", "AppForeground = " + execTime);
        // Updated only for calls that pass the check. So a burst of calls 50 ms apart sends every
        // third one: at 0, 150, 300 and so on, because each skipped call leaves the reference time
        // unchanged.
        beforeExecTime = execTime;

		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getAppForeground(webRequest.Params);
		Call(WebAPIs.AppForeground, obs, false);
	}

	/**
	 * Read timeouts in milliseconds for createCallObj. Only callMapLocation uses the long one;
	 * every other request uses the short one.
	 */
	public static final int CALL_RESPONSE_TEMEOUT_LONG = 30000;// ms
	public static final int CALL_RESPONSE_TEMEOUT_SHORT = 10000;// ms
	private static final long REPEAT_EXEC_SKIP_INTERVAL = 150;// ms

	/**
	 * Turns a flat key, value, key, value list into the form map sent by the Retrofit service. A
	 * repeated key keeps its last value. Example: ("lang","ko","sex","1") gives {lang=kr, sex=1}.
	 */
	public static class WebRequestParam
	{
		Map<String, String> Params = new HashMap<String, String>();
		String Uri;
		public WebRequestParam(Context context, String uri, String... params)
		{
			Uri = uri;
			try{
				// An odd-length list throws ArrayIndexOutOfBoundsException at the last key; the
				// catch logs it and keeps the pairs already added. A null value under "lang"
				// throws inside langConvWebApi, which also ends the loop and drops every later
				// pair. Null values under other keys are stored as they are.
				for (int i = 0; i < params.length; i += 2)
				{
					if (params[i].equals(LANGUAGE_ID)) {
						// Rewrites the varargs array in place before storing the value. Only the
						// key "lang" is converted, so, for example, the locale field of
						// AddPatientAcceptDICOM is sent unchanged.
						params[i + 1] = langConvWebApi(context, params[i + 1]);
					}
					Params.put(params[i], params[i + 1]);
				}
			}
			catch (Exception e)
			{
				LogEx.d("MySOS", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Application context shared by all instances and replaced by each construction with a
	 * non-null context. allApiErrChk is static and reads preferences through it.
	 */
	static private Context context;

	/**
	 * Static, so a restart context stored by ShowError for ERR00015 on one instance is also seen
	 * by closeDialog on any other instance that has an endActivity.
	 */
	static Context restartContext;

	public interface AfterNextProc {
		void nextProc();
	}

	/**
	 * 終了後に任意の命令を実行させる
	 */
	AfterNextProc afterNextProc = null;

	/**
	 * Delay in milliseconds between scheduling MainActivity in restartActivity and its launch.
	 */
	static final int restartWait = 1000;

	/**
	 * Stores the step that closeDialog runs after OK. closeDialog skips it when it restarts the
	 * app.
	 */
	public void setNextProc(AfterNextProc callback) {
		afterNextProc = callback;
	}

	static final public String NO_GPS_ERROR_MSG = "app_no_gps";
	/**
	 * A success-shaped reply whose status is the string "0". org.json's getInt converts numeric
	 * strings, so checkStatusCode and CheckStatus both treat this reply as success.
	 */
	static final public String NO_GPS_ERR_DUMMY_RESPONSE = "{\"status\":{\"code\":\"\",\"message\":[],\"status\":\"0\",\"type\":\"\"}}";

	/**
	 * Delegates with an empty message, which selects the plain SysServerErr and SysWave texts
	 * without formatting.
	 */
	public void ShowError(ErrorResponse errResponse)
	{
		ShowError(errResponse, "");
	}
	/**
	 * Builds a two-line text from the SysServerErr and SysWave resources, formatting both with
	 * messg when it is non-empty. A BaseFragmentActivity gets a dialog with this instance as its
	 * OK callback. Any other context gets a long toast, but only when forceToast is set.
	 */
	public void ShowError(ErrorResponse errResponse, String messg)
	{
		if (stopShowError) return;

		String errStr;
		if (messg == null || messg.isEmpty()) {
			errStr = Activity.getString(R.string.SysServerErr);
			errStr += '\n';
			errStr += Activity.getString(R.string.SysWave);
		} else {
			errStr = TextUtil.getStringLanguage(Activity, R.string.SysServerErr, messg);
			errStr += '\n';
			errStr += TextUtil.getStringLanguage(Activity, R.string.SysWave, messg);
		}
		if (Activity instanceof BaseFragmentActivity) {
			BaseFragmentActivity activity = (BaseFragmentActivity)Activity;
			APIResultDialogFragment dialog = APIResultDialogFragment.getInstance(errStr);
			if(!showErrorCancelEnable) {
				dialog.setCancelable(false);
			}
			// Routes OK to onPositive, so endActivity, afterNextProc and _nextProcCallBack run
			// when the user closes the dialog.
			APIResultDialogFragment.setCallBack(this);
			activity.showDialogFragment(dialog, TAG_API_RESULT);
		} else {
			if(forceToast) {
				Toast.makeText(Activity.getApplicationContext(), errStr, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void ShowError(String code, Context context) {
		ShowError(code);
	}

	/**
	 * Wraps a bare code in {"status":{"code":code,"message":[""]}}, so ShowError(JSONObject) takes
	 * its empty-message branch and looks up the text for the code. A JSONException here is
	 * ignored, and nothing is shown.
	 */
	public void ShowError(final String code) {
		if (stopShowError) return;
		try {
			JSONObject jsonobj = new JSONObject();
			JSONObject status = new JSONObject();
			status.put("code", code);
			status.put("message", "[\"\"]");
			jsonobj.put("status", status);
			ShowError(jsonobj);
		}
		catch (Exception error) {
		}
	}

	/**
	 * Picks the text: when status.message is [""] or [], it looks up the text for status.code;
	 * otherwise it reads a top-level message. The code is appended in brackets. allApiErrChk then
	 * decides whether to show nothing, restart after OK, finish the activity after OK, or just
	 * show the dialog.
	 */
	public void ShowError(final JSONObject jsonobj) {
		if (stopShowError) return;
		String message = "";
		String code = "";
		Common.delayToastCancel();
		String callData = "";
		try {
			JSONObject status = jsonobj.getJSONObject("status");
			message = status.getString("message");
			code = status.getString("code");
			if (message == null) {
				message = "[]";
			}
			if (message.equals("[\"\"]") || message.equals("[]")) {
				callData = getCallDataRestoreErr(Activity.getApplicationContext(), jsonobj);
				message = callData;
			} else {
				// Reads message from the top level, not from status. When it is absent, the
				// JSONException leaves message holding status.message, and code has already been
				// read by then.
				message = jsonobj.getString("message");
			}
		}
		catch (JSONException e) {
		}

		if (Activity instanceof BaseFragmentActivity) {
			BaseFragmentActivity activity = (BaseFragmentActivity)Activity;
			// Example: the text "No data" with code ERR12345 gives "No data[ERR12345]".
			APIResultDialogFragment dialog = APIResultDialogFragment.getInstance(message + String.format("[%s]", code));
			ALL_API_STATUS_CODE expcode =  allApiErrChk( code );
			switch( expcode ){
				// A repeated version alert: the dialog built above is dropped and nothing is
				// shown.
				case NO_ERR_MSG:
					return;
				// Finishing endActivity and restarting both wait until the user presses OK,
				// through onPositive and closeDialog.
				case COUNTRY_CHG:
					setEndActivity(activity);
					// ダイアログを閉じた後に再起動する
					restartContext = activity.getApplicationContext();
					break;
				// No restart context is stored here, so closeDialog only finishes the activity
				// unless a restart context is already present from an earlier ERR00015.
				case COUNTRY_CHG_LOW:
					setEndActivity(activity);
					break;
			}
			// A QrReadActivity receives the OK itself, so this instance's onPositive does not run
			// for this dialog, and endActivity is not finished through it.
			if( Activity instanceof QrReadActivity ) {
				// OK押下をQrReadActivityへ通知する
				APIResultDialogFragment.setCallBack((QrReadActivity)Activity);
			}
			else {
				APIResultDialogFragment.setCallBack(this);
			}
			if( !showErrorCancelEnable ){
				dialog.setCancelable(false);
			}
			activity.showDialogFragment(dialog, TAG_API_RESULT);
		} else {
			// Without a dialog host, the text is passed to Common.delayToast, and ERR00015
			// restarts the app at once instead of after OK.
			Common.delayToast(Activity, message, Toast.LENGTH_LONG);
			if(code.equals(ERR_COUNTRY_CHANGE)) {
				restartActivity(Activity);
			}
		}
	}
	/**
	 * Returns the text Common.getString gives for status.code, or the ERR00001 text when that is
	 * empty. A missing status or code returns "" after the stack trace is printed.
	 */
	String getCallDataRestoreErr(Context context, JSONObject jsonobj){
		String message = "";
		try {
			JSONObject status = jsonobj.getJSONObject("status");
			message = status.getString("code");
			message = Common.getString(message, context);
			if (TextUtils.isEmpty(message)) {
				message = String.valueOf(R.string.ERR00001);
				message = Common.getString(R.string.ERR00001, context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}


	/**
	 * Fragment tags. HideWaitDialog finds the progress dialog by TAG_API_PROGRESS, so showing and
	 * dismissing must use the same tag.
	 */
	public static final String TAG_API_PROGRESS = "TAG_API_PROGRESS";
	public static final String TAG_API_RESULT = "TAG_API_RESULT";
	public static final String TAG_BLOCK_USER = "TAG_BLOCK_USER";
	/**
	 * Same as WebAPI(activity, true). It must run on a thread with a Looper, because the
	 * no-argument Handler constructor binds to the current thread's Looper and throws without one.
	 */
	public WebAPI(Context activity)
	{
		this(activity, true);
	}

	/**
	 * A null context leaves every field at its default apart from TeamBaseUri, which is set to
	 * null; no AppId, tokens or handler are loaded, and the static context is not touched.
	 * Otherwise it reads the team URI from resources, the app id and both tokens from preferences,
	 * and resets the per-call state.
	 */
	public WebAPI(Context activity, boolean initialize)
	{
		if (activity == null) {
			TeamBaseUri = null;
			return;
		}
		TeamBaseUri = activity.getString(R.string.team_base_uri);

		Activity = activity;
		setContext(activity.getApplicationContext());
		AppId = PreferenceManager.getDefaultSharedPreferences(activity).getString("KEY_APP_ID", "");
		mToken = PreferenceUtil.getAccessToken(activity);
		mRefreshToken = PreferenceUtil.getRefreshToken(activity);

		// With initialize false no Handler is made, so the constructor does not need a Looper
		// thread. The progress dialog then never appears, and IsCalling always returns false.
		if (initialize)
			handler = new Handler();
		endActivity = null;
		stopShowError = false;
		_nextProcCallBack = null;
		afterNextProc = null;

	}

	/**
	 * Base for the form requests: request methods append paths such as api/get_user.aspx to it,
	 * and the first createCallObj overload uses it as the Retrofit base URL.
	 */
	String getBaseUri(Context context)
	{
		return context.getString(R.string.base_uri);
	}
    // externaly use this func.
	public boolean checkResponseStatus(JSONObject res) throws JSONException {
		// Only the simple path can throw JSONException, for example when the status object has no
		// integer status. CheckStatus catches its own errors and returns false.
		boolean ret = false;
		if( isSimpleCheck ) {
			ret = checkStatusCode( res );
		}
		else{
			ret = CheckStatus( res );
		}
		return ret;
	}

	/**
	 * Pure test with no side effects: it returns false for null or for a missing status object. A
	 * status value that cannot be read as an int throws JSONException to the caller.
	 */
	public boolean checkStatusCode( JSONObject res ) throws JSONException {
		if( res==null ) return false;
		if( !res.has("status") ) return false;
		JSONObject status = res.getJSONObject("status");
		return status.getInt("status") == 0;
	}


	/**
	 * Only the value under this key is passed through langConvWebApi in WebRequestParam.
	 */
	static final String LANGUAGE_ID = "lang";
	static final String CHINA_WEB_API_ID = "zh-cn";
	static final String KOREA_WEB_API_ID = "kr";
	static final String TAIWAN_WEB_API_ID = "zh-tw";
	/**
	 * Maps app language codes to the codes the server takes. "ko" becomes "kr"; "zh" becomes
	 * "zh-tw" when the app's locale is Traditional Chinese and "zh-cn" when it is Simplified, as
	 * all three Chinese Locale constants report the same language, "zh". Every other code passes
	 * unchanged. A null code throws NullPointerException.
	 */
	static String langConvWebApi(Context context, String callParam){
		String langId = callParam;
		if( callParam.equals( Locale.CHINA.getLanguage() ) ) {
			// Locale.toString yields forms such as zh_TW or zh_CN, which are compared with the
			// Locale constants below. Any other Chinese locale string, such as zh_HK, falls
			// through both branches and is returned as it is.
			langId = Common.getLocale(context.getApplicationContext()).toString();
		}
		if( callParam.equals(Locale.KOREAN.toString()) ) {
			langId = KOREA_WEB_API_ID;
		}
		else if( langId.equals(Locale.SIMPLIFIED_CHINESE.toString()) ) {
			langId = CHINA_WEB_API_ID;
		}
		else if( langId.equals( Locale.TRADITIONAL_CHINESE.toString() ) ) {
			langId = TAIWAN_WEB_API_ID;
		}
		return langId;
	}


	/**
	 * Outcomes of allApiErrChk, plus SUCCESS, which GetTokenRefresh passes to onRetry.
	 * allApiErrChk itself returns only OTHER, COUNTRY_CHG, NO_ERR_MSG, VER_UP_ALERT and
	 * COUNTRY_CHG_LOW.
	 */
	public enum ALL_API_STATUS_CODE {
		SUCCESS
		, ABNORMAL_END
		, OTHER
		,COUNTRY_CHG
		,NO_ERR_MSG
		,VER_UP_ALERT
		,COUNTRY_CHG_LOW
	}

	/**
	 * 各APIの戻り値のエラーコードから共通のエラーを判定する
	 */
	public static ALL_API_STATUS_CODE allApiErrChk( String errCode ) {
		// Null and unknown codes give OTHER. For ERR20002 the first call sets
		// Common.versionUpMessageDisped and returns VER_UP_ALERT. Later calls return NO_ERR_MSG
		// while the stored update flag is 0; with the flag non-zero, every call returns
		// VER_UP_ALERT.
		ALL_API_STATUS_CODE retCode = ALL_API_STATUS_CODE.OTHER;
		if( ERR_COUNTRY_CHANGE.equals( errCode ) ){
			retCode = ALL_API_STATUS_CODE.COUNTRY_CHG;
		}
		else if( ERR_APP_VAR_CHG.equals( errCode ) ){
			// Reads through the static context, so an instance must have been built with a
			// non-null context before this branch runs.
			int app_update_flg = PreferenceUtil.getAppUpdateFlg( context );
			if( Common.versionUpMessageDisped && app_update_flg==0 ){
				retCode = ALL_API_STATUS_CODE.NO_ERR_MSG;
			}
			else {
				Common.versionUpMessageDisped = true;
				retCode = ALL_API_STATUS_CODE.VER_UP_ALERT;
			}
		}
		else if( NO_USER_DATA.equals( errCode ) ){
			retCode = ALL_API_STATUS_CODE.COUNTRY_CHG_LOW;
		}
		return retCode;
	}

	/**
	 * Returns true only when status.status is 0. Any other reply returns false after side effects:
	 * the call is cancelled, and the code decides between the common handling in ShowError, an
	 * exit dialog, or a generic error dialog. A missing status object or code is logged and yields
	 * false without a dialog.
	 */
	public boolean CheckStatus(final JSONObject jsonobj) {
		try
		{
			if (jsonobj == null)
			{
				if (Activity != null) {
					// A null reply, such as a body that could not be parsed, shows an error only
					// when a context is attached.
					ShowError(Activity.getString(R.string.ERR10001));
				}
				return false;
			}
			JSONObject status = jsonobj.getJSONObject("status");
			if (status.getInt("status") == 0)
				return true;
			// Cancel runs before the code is inspected: it disposes the current subscription,
			// hides the progress dialog and calls onCancel on the response or DTO listener. So
			// callers get onCancel for every failed status, even when a dialog follows.
			Cancel(jsonobj);
			String code = status.getString("code");

			// 共通のエラーコードの処理を行う
			switch (code){
				// These codes get the common handling of ShowError(JSONObject) through
				// allApiErrChk: restart after OK, finish after OK, or the version alert.
				case ERR_COUNTRY_CHANGE://"ERR00015":
				case NO_USER_DATA://"ERR20003":
					ShowError(code);
					return false;
				case ERR_APP_VAR_CHG:
					ShowError(code);
					return false;
				default:
					if (Activity instanceof BaseFragmentActivity) {

						BaseFragmentActivity activity = (BaseFragmentActivity) Activity;
						// ERR00005, ERR00017 and ERR00018 end in the exit dialog. The last two
						// also clear the authenticated flag, team id, mail address, password and
						// tenant code, which is the same reset that logoutAndRestartApp performs.
						if (code.equals("ERR00005")
								|| code.equals("ERR00017")
								|| code.equals("ERR00018")) {
							if(code.equals("ERR00017") || code.equals("ERR00018")) {

								PreferenceUtil.setTeamIdAuthed(Activity, false);
								PreferenceUtil.setTeamId(Activity, "");
								PreferenceUtil.setMailAddr(Activity,"");
								PreferenceUtil.setPassWord(Activity, "");
								PreferenceUtil.setTenantCode(Activity, "");
							}
							ExitDialogFragment dialog = ExitDialogFragment.getInstance(code);
							activity.showDialogFragment(dialog, TAG_BLOCK_USER);
						}
						else {
							// Example: code ERR39002 with no text of its own gives the ERR10002
							// text followed by [ERR39002]. Any other code without text falls back
							// to the ERR00001 text.
							StringBuilder s = new StringBuilder();
							String mess = Common.getString(code, Activity);
							if (TextUtils.isEmpty(mess))
							{
								if ((code.equals("ERR39001")) || (code.equals("ERR39002"))
										|| (code.equals("ERR39003")) || (code.equals("ERR39004"))) {
									mess = Common.getString(R.string.ERR10002, Activity);
								} else {
									mess = Common.getString(R.string.ERR00001, Activity);
								}
							}
							s.append(mess);
							s.append(String.format("[%s]", code));
							APIResultDialogFragment d = APIResultDialogFragment.getInstance(s.toString());
							// With a follow-up callback set, OK comes back to onPositive. A
							// QrReadActivity host gets a non-cancelable dialog and receives the OK
							// itself. Otherwise no callback is registered here.
							if (_nextProcCallBack != null) {
								APIResultDialogFragment.setCallBack(this);
							}
							else if (Activity instanceof QrReadActivity) {
								QrReadActivity qp = (QrReadActivity)Activity;
								d.setCancelable( false );
								APIResultDialogFragment.setCallBack(qp);
							}
							if( !errDspCaller ){
								activity.showDialogFragment(d, TAG_API_RESULT);
							}
						}
						return false;
					}
					else{

						// A context that cannot host dialogs falls back to ShowError(String),
						// which ends in a toast of the looked-up text.
						ShowError(code);
					}
					return false;
			}
		}
		catch (Exception err) {
            LogEx.d("MySOS", Log.getStackTraceString(err));
		}
		return false;
	}

	/**
	 * Unlike GetCode, this returns the code even when status is 0, and returns "" only when the
	 * code cannot be read.
	 */
	public String getCodeFromResponse(JSONObject jsonobj) {
		try {
			JSONObject status = jsonobj.getJSONObject("status");
			return status.getString("code");
		}
		catch (Exception err) {
            LogEx.d("MySOS", Log.getStackTraceString(err));
		}
		return "";
	}


	/**
	 * Counts callers: only the first posts the dialog, and the count rises even if showing it
	 * fails, so every ShowWaitDialog must be matched by one HideWaitDialog. Example: two calls
	 * with bProc raise the count to 1 and then 2, and the dialog stays until both have finished.
	 */
	protected void ShowWaitDialog() {
		if (handler == null) return;
		if (WaitDialogCount == 0)
			handler.post(new Runnable() {
				public void run() {
					try{
					if (Activity instanceof BaseFragmentActivity) {
						((BaseFragmentActivity)Activity).showDialogFragment( new APIProgressDialogFragment(), TAG_API_PROGRESS);
					}
					}catch(Exception err){
						LogEx.d("MySOS", Log.getStackTraceString(err));
					}
				}
			});
		WaitDialogCount ++;
	}
	
	protected void HideWaitDialog()
	{
		if (handler == null) return;
		// The dismissal is posted only on the step from 1 to 0. A hide with no matching show goes
		// below zero and is reset to 0, so a later show still posts the dialog. Show and dismiss
		// go through the same Handler in order, so a dialog shown for a quick call is always shown
		// before it is dismissed.
		if (--WaitDialogCount == 0)
			handler.post(new Runnable() {
				public void run()
				{
					try{
						if (Activity instanceof FragmentActivity) {
							DialogFragment fragment = (DialogFragment)((FragmentActivity) Activity).getSupportFragmentManager().findFragmentByTag(TAG_API_PROGRESS);
							// dismissAllowingStateLoss avoids the IllegalStateException that
							// dismiss throws once the activity has saved its state.
							if( fragment != null ) fragment.dismissAllowingStateLoss();
						}
					}
					catch(Exception err){
						LogEx.d("MySOS", Log.getStackTraceString(err));
					}
				}
			});
		if (WaitDialogCount < 0) WaitDialogCount = 0;
	}

	/**
	 * True while any dialog-showing call on this instance is outstanding. Calls made with bProc
	 * false are not counted.
	 */
	public boolean IsCalling() {
		return (WaitDialogCount != 0);
	}

	public void setEndActivity(BaseFragmentActivity activity) {
        endActivity = activity;
    }

	public void setNextProc(nextProcCallBack callback) {
		_nextProcCallBack = callback;
	}

	/**
	 * Finishes every activity, then asks AlarmManager to launch MainActivity restartWait ms later
	 * in a new, cleared task. FLAG_CANCEL_CURRENT with request code 0 replaces an earlier pending
	 * restart, so a second call supersedes the first.
	 */
	public void restartActivity(Context context) {
		// 今までの全てのActivityのfinish()をする
		BaseFragmentActivity.finishAllActivity();
		
		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager mAlarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so the launch can wait until the device is awake.
		mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + restartWait, mPendingIntent);

		stopShowError = true;
	}

	/**
	 * Runs after OK, through onPositive. With endActivity set, it finishes that activity and, if a
	 * restart context is stored, restarts the app and skips afterNextProc; otherwise afterNextProc
	 * runs. The return only leaves this method, so onPositive still calls _nextProcCallBack after
	 * a restart has been scheduled.
	 */
	public void closeDialog()
	{
		if(endActivity != null)
		{
			endActivity.finish();
			if(restartContext != null)
			{
				restartActivity(restartContext);
				return;
			}
		}
		if (afterNextProc != null) {
			afterNextProc.nextProc();
		}
	}

	@Override
	public void onPositive() {
		closeDialog();
		if( _nextProcCallBack != null ) _nextProcCallBack.onNext();
	}

	/**
	 * Told with SUCCESS when a refresh triggered by ERR00019 succeeds, so the caller can resend
	 * its request. It is not called when the refresh fails or its reply cannot be read.
	 */
	public interface RefreshTokenListener {
        void onRetry(ALL_API_STATUS_CODE statues);
	}

	/**
	 * Must be set before a call whose reply may carry ERR00019, because onNext passes its current
	 * value to GetTokenRefresh, and the helper's listener calls onRetry on it.
	 */
	public RefreshTokenListener refreshTokenListener;
	
	/**
	 * Raises the dialog count once. A later EndCalls lowers it again and also disposes the current
	 * subscription.
	 */
	public void BeginCalls() {
		ShowWaitDialog();
	}

	/**
	 * Runs on every completion of a Dto or Map call, including calls made without a progress
	 * dialog. A Call's completion only hides the dialog it showed.
	 */
	public void EndCalls() {
		HideWaitDialog();
		if (mSubObj != null)
			mSubObj.dispose();
	}
	
	/**
	 * Forces the count to 1, so the following HideWaitDialog reaches 0 and dismisses the dialog
	 * however many calls were outstanding. The subscription is disposed first, so no further
	 * events arrive. Only one listener hears onCancel, and the response listener takes precedence
	 * over the DTO listener; the map listener is not told.
	 */
	public void Cancel(final JSONObject jsonobj) {
		WaitDialogCount = 1;
		if (mSubObj != null)
			mSubObj.dispose();
		HideWaitDialog();
		if( responseListener != null )
			responseListener.onCancel(jsonobj);
		else if( baseResponseListener != null )
			baseResponseListener.onCancel(jsonobj);
	}
	
	/**
	 * A null observable is ignored without touching the dialog. bProc shows the dialog before
	 * subscribing and is passed on, so only a call that showed the dialog hides it.
	 */
	protected void Call(final WebAPIs api, Observable<Response<ResponseBody>> obs, boolean bProc) {
		if (obs == null) return;
		if (bProc)
			ShowWaitDialog();
		setObservable(api, obs, bProc);
	}
	
	/**
	 * Replies go to baseResponseListener as DTOs, so that listener must be set before this is
	 * called; with it unset, a reply is treated as cancelled.
	 */
	protected void CallDto(final WebAPIs api, Observable<Response<ResponseBody>> obs) {
		if (obs == null) return;
		setObservableDto(api, obs);
	}
	/**
	 * Replies go to mapLocationResponseListener as raw JSON. callMapLocation sets that listener
	 * before calling this.
	 */
	protected void CallMap(final WebAPIs api, Observable<Response<ResponseBody>> obs, boolean bProc) {
		if (obs == null) return;
		if (bProc)
			ShowWaitDialog();
		setObservableMap(api, obs);
	}
	
	private Disposable mSubObj;
	/**
	 * mSubObj holds only the latest subscription. With two calls running on one instance, EndCalls
	 * and Cancel dispose only the later one. bProc tells whether this call showed the dialog.
	 */
	private void setObservable(final WebAPIs api, Observable<Response<ResponseBody>> obs, final boolean bProc) {
		// subscribeOn a new thread runs the HTTP call off the UI thread, and observeOn the main
		// thread lets the callbacks below show dialogs and touch views.
		mSubObj = obs
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<Response<ResponseBody>>()  {
					@Override
					public void onComplete() {
						LogEx.d("MySOS", "\u304f[[[[[[[[[onCompleted]]]]]]]]]");
						if (bProc) HideWaitDialog();
					}

					@Override
					public void onError(Throwable e) {
						// Network failures and timeouts arrive here, not in onNext. The listener
						// gets a null ErrorResponse, so onError implementations must accept null.
						LogEx.d("MySOS", "[[[[[[[[[onError:" + e.getMessage() + "]]]]]]]]]");
						e.printStackTrace();
						if (bProc) HideWaitDialog();
						if( responseListener!=null ) responseListener.onError(api, null);
					}

					@Override
					public void onNext(Response<ResponseBody> response) {
						LogEx.d("MySOS", "[[[[[[[[[api:" + String.valueOf(api) + " onNext:" + response + "]]]]]]]]]");
						// キャンセル済みだけど待ってたレスポンスが返ってきたときなど
						if( responseListener == null ){
							Cancel(convJsonObj(response));
							return;
						}
						
						// With Retrofit, body is non-null only for successful HTTP replies; error
						// statuses come with errorBody instead and take the else branch.
						if( response.body() != null ) {
							if( api != null ) {
								// convJsonObj reads the body stream to its end, so it can parse a
								// given response only once.
								JSONObject jsonobj = convJsonObj(response);
								// A body that is not JSON is an error, as one without a body.
								if (jsonobj == null) {
									responseListener.onError(api, new ErrorResponse(convNetworkResponse(response)));
									return;
								}
								// code stays "" when status or its code is missing, and the reply
								// is then delivered as usual. ERR00019 instead starts
								// GetTokenRefresh, and this reply never reaches responseListener.
								String code = "";
								try {
									JSONObject status = jsonobj.getJSONObject("status");
									code = status.getString("code");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// アクセストークンのリフレッシュ処理
								if (code.equals("ERR00019")) {
									// リフレッシュ関係のエラーだった場合
									GetTokenRefresh(refreshTokenListener);
								}
								else{
									responseListener.onResponse(api, jsonobj);
								}
							}
						}
						else
						{
							// The ErrorResponse wraps null when the reply has neither a body nor
							// an error body, such as an empty success reply.
							errorResponse = new ErrorResponse(convNetworkResponse(response));
							responseListener.onError( api, errorResponse );
						}
					}
					
				});
	}

	/**
	 * Uses a separate WebAPI, so this instance's listener, dialog count and subscription are left
	 * alone. The helper sends TokenRefresh with the stored refresh token and, on a success status,
	 * saves any non-empty new tokens to preferences and to this instance before calling
	 * onRetry(SUCCESS). A failure status logs the user out; a transport or HTTP error shows the
	 * generic server error.
	 */
	private void GetTokenRefresh(final RefreshTokenListener refreshTokenListener){
		final WebAPI api = new WebAPI(Activity);
		api.responseListener = new WebAPI.ResponseListener() {
			@Override
			public void onResponse(WebAPIs apiName, JSONObject jsonobj) {
				try {
					// checkResponseStatus belongs to this outer instance. So with isSimpleCheck
					// false, a failed status also cancels this instance's call and shows dialogs
					// from it before the logout.
					if (checkResponseStatus(jsonobj)) {
						String access_token = jsonobj.getString("access_token");
						String refresh_token = jsonobj.getString("refresh_token");
						// An empty token leaves the stored one in place. A missing key throws
						// JSONException, which is only printed, so onRetry is not called.
						if(!access_token.equals("")){
							PreferenceUtil.setAccessToken(Activity.getApplicationContext(), access_token);
							mToken = access_token;
						}
						if(!refresh_token.equals("")){
							PreferenceUtil.setRefreshToken(Activity.getApplicationContext(), refresh_token);
							mRefreshToken = refresh_token;
						}
						refreshTokenListener.onRetry(ALL_API_STATUS_CODE.SUCCESS);
					}
					else{
						logoutAndRestartApp();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onCancel(JSONObject jsonobj) {
			}
			@Override
			public void onError(WebAPIs apiName, ErrorResponse errorResponse) {
				api.ShowError(errorResponse);
			}
		};
		api.TokenRefresh();
	}
	/**
	 * AccessTokenを取得できなかった場合は、ログアウトして終了ダイアログを表示する
	 */
	private void logoutAndRestartApp() {
		// The exit dialog is shown with code ERR00018. The cast below needs Activity to be a
		// BaseFragmentActivity and throws ClassCastException otherwise.
		PreferenceUtil.setTeamIdAuthed(Activity, false);
		PreferenceUtil.setTeamId(Activity, "");
		PreferenceUtil.setMailAddr(Activity,"");
		PreferenceUtil.setPassWord(Activity, "");
		PreferenceUtil.setTenantCode(Activity, "");

		String code = "ERR00018";
		ExitDialogFragment dialog = ExitDialogFragment.getInstance(code);
		((BaseFragmentActivity)Activity).showDialogFragment(dialog, TAG_BLOCK_USER);
	}

	/**
	 * DTO path for the team endpoints: replies to activate and authOrRegister become
	 * ActivateResponseDto or AuthOrRegisterResponseDto carrying the HTTP code, team_id and
	 * session_id, and other tags yield no callback. Transport errors only end the call and are not
	 * reported to baseResponseListener.
	 */
	private void setObservableDto(final WebAPIs api, Observable<Response<ResponseBody>> obs) {
		mSubObj = obs
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<Response<ResponseBody>>()  {

					@Override
					public void onComplete() {
						LogEx.d("MySOS", "[[[[[[[[[onCompleted]]]]]]]]]");
						EndCalls();
					}

					@Override
					public void onError(Throwable e) {
						LogEx.d("MySOS", "[[[[[[[[[onError:" + e.getMessage() + "]]]]]]]]]");
						e.printStackTrace();
						EndCalls();
					}

					@Override
					public void onNext(Response<ResponseBody> response) {
						LogEx.d("MySOS", "[[[[[[[[[api:" + String.valueOf(api) + " onNext:" + response + "]]]]]]]]]");
						// キャンセル済みだけど待ってたレスポンスが返ってきたときなど
						if( baseResponseListener == null ){
							Cancel(convJsonObj(response));
							return;
						}

						if( response.body() != null ) {
							JSONObject jsonobj = convJsonObj(response);
							try {
								switch( api ){
									case activate:
										ActivateResponseDto responseDto = new ActivateResponseDto();
										// statusCode is the HTTP status of the reply, not the
										// status field inside the JSON.
										responseDto.statusCode = response.code();
										responseDto.teamId = jsonobj.getString("team_id");
										responseDto.sessionId = jsonobj.getString("session_id");
										baseResponseListener.onResponse( responseDto );

										break;
									case authOrRegister:
										AuthOrRegisterResponseDto resDto = new AuthOrRegisterResponseDto();
										resDto.statusCode = response.code();
										resDto.teamId = jsonobj.getString("team_id");
										resDto.sessionId = jsonobj.getString("session_id");
										baseResponseListener.onResponse( resDto );

										break;
								}

							}catch (JSONException e) {
								e.printStackTrace();
								// A missing team_id or session_id ends the call without any
								// listener callback. EndCalls then runs again below, and the
								// dialog count stays clamped at zero.
								EndCalls();
							}
						}
						else
						{
							errorResponse = new ErrorResponse(convNetworkResponse(response));
							baseResponseListener.onError( errorResponse );
						}

						// Ends the call after every reply, success or error; onComplete then calls
						// EndCalls once more.
						EndCalls();
					}

				});
	}
	
	/**
	 * Raw JSON path used by callMapLocation. A body is parsed and handed over, as null when it is
	 * not JSON, and a reply without a body gives onError. Transport errors only end the call and
	 * reach no listener. onNext does not end the call; onComplete and onError do.
	 */
	private void setObservableMap(final WebAPIs api, Observable<Response<ResponseBody>> obs) {
		mSubObj = obs
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<Response<ResponseBody>>() {
					@Override
					public void onComplete() {
						LogEx.d("MySOS", "[[[[[[[[[onCompleted]]]]]]]]]");
						EndCalls();
					}

					@Override
					public void onError(Throwable e) {
						LogEx.d("MySOS", "[[[[[[[[[onError:" + e.getMessage() + "]]]]]]]]]");
						EndCalls();
					}

					@Override
					public void onNext(Response<ResponseBody> response)
					{
						LogEx.d("MySOS", "[[[[[[[[[api:" + String.valueOf(api) + " onNext:" + response + "]]]]]]]]]");
						// キャンセル済みだけど待ってたレスポンスが返ってきたときなど
						if( mapLocationResponseListener == null ){
							Cancel(convJsonObj(response));
							return;
						}
						
						if( response.body() != null ) {
							mapLocationResponseListener.onResponse( convJsonObj(response) );
						}
						else
						{
							errorResponse = new ErrorResponse(convNetworkResponse(response));
							mapLocationResponseListener.onError( errorResponse );
						}
					}
					
				});
	}

	// Read Timeoutのみ設定します
	private Retrofit createCallObj(long timeout, Interceptor interceptor)
	{
		// Builds a new client for each request with only a read timeout, so connect and write use
		// OkHttp's defaults. The header interceptor is added as a network interceptor, so it runs
		// for every network attempt, including redirects.
		OkHttpClient client = new OkHttpClient.Builder()
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.addNetworkInterceptor(interceptor)
				.build();

		// Retrofit asks converters in the order they are added, so Scalars handles String and
		// primitive types and every other type falls to Gson.
		return new Retrofit.Builder()
				.baseUrl(getBaseUri(Activity))
				.client(client)
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();
	}

	/**
	 * Builds a Retrofit for a host other than base_uri, with Gson only and the given read timeout;
	 * callMapLocation uses it with the long timeout.
	 */
	private Retrofit createCallObj(String baseUrl, long timeout, Interceptor interceptor)
	{
		OkHttpClient client = new OkHttpClient.Builder()
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.build();

		return new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();
	}
	
	/**
	 * Parses the body as a JSONObject and returns null for no body, non-JSON text or a read error.
	 * string() reads the stream to its end and closes it, so the same response cannot be parsed a
	 * second time.
	 */
	private JSONObject convJsonObj(final Response<ResponseBody> response) {
		JSONObject ret = null;
		if( response.body() != null ) {
			// The wrapper delegates content type, length and source to the real body; string()
			// comes from ResponseBody and decodes with the content type's charset, UTF-8 by
			// default.
			ResponseBody respBody = new ResponseBody() {
				@Override
				public MediaType contentType() {
					return response.body().contentType();
				}

				@Override
				public long contentLength() {
					return response.body().contentLength();
				}

				@Override
				public BufferedSource source() {
					return response.body().source();
				}
			};
			
			try {
				ret = new JSONObject(respBody.string());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	/**
	 * Captures the status code and the error-body bytes for ErrorResponse, with no headers. It
	 * returns null when there is no error body, as for a successful reply with an empty body, or
	 * when reading the bytes fails.
	 */
	private NetworkResponse convNetworkResponse(final Response<ResponseBody> response) {
		NetworkResponse ret = null;
		if( response.errorBody() != null ) {
			try {
				ret = new NetworkResponse(response.code(), response.errorBody().bytes(), Collections.<String, String>emptyMap(), false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Bounding-box query: the south-west and north-east corners go out as latisouth, latinorth,
	 * longwest and longeast, with the app-id header and a progress dialog. HospView and
	 * PharmacyView below send the same four fields to their own endpoints.
	 */
	public void AedView(String latitudeSouthWest, String latitudeNorthEast, String longitudeSouthWest, String longitudeNorthEast)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/aed_view.aspx", "latisouth", latitudeSouthWest, "latinorth", latitudeNorthEast, "longwest", longitudeSouthWest, "longeast", longitudeNorthEast);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getAedView(webRequest.Params);
		Call(WebAPIs.AedView, obs, true);
	}	

	public void HospView(String latitudeSouthWest, String latitudeNorthEast, String longitudeSouthWest, String longitudeNorthEast)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/hosp_view.aspx", "latisouth", latitudeSouthWest, "latinorth", latitudeNorthEast, "longwest", longitudeSouthWest, "longeast", longitudeNorthEast);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getHospView(webRequest.Params);
		Call(WebAPIs.HospView, obs, true);
	}	

	public void PharmacyView(String latitudeSouthWest, String latitudeNorthEast, String longitudeSouthWest, String longitudeNorthEast)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/pharmacy_view.aspx", "latisouth", latitudeSouthWest, "latinorth", latitudeNorthEast, "longwest", longitudeSouthWest, "longeast", longitudeNorthEast);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getPharmacyView(webRequest.Params);
		Call(WebAPIs.PharmacyView, obs, true);
	}

	/**
	 * Requests tokens with only the X-AppId header and a progress dialog; the reply goes to
	 * responseListener like any other call.
	 */
	public void TokenGenerate(){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/token_generate.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).TokenGenerate(webRequest.Params);
		Call(WebAPIs.TokenGenerate, obs, true);

	}

	/**
	 * The only request that sends the refresh-token header instead of the access token;
	 * GetTokenRefresh relies on it.
	 */
	public void TokenRefresh(){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/token_refresh.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_REFRESH_TOKEN, mRefreshToken)).create(WebApiInterface.class).TokenRefresh(webRequest.Params);
		Call(WebAPIs.TokenRefresh, obs, true);

	}

	/** ユーザデータの登録・更新
	 */
	public void User(String lang, String sex, String birthdate, String height, String weight) {
		// Older profile form: lang is converted by WebRequestParam, and sex, birthdate, height and
		// weight go as given, with the app-id header and a dialog.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/user.aspx", "lang", lang, "sex", sex, "birthdate", birthdate, "height", height, "weight", weight);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).UserOld(webRequest.Params);
		Call(WebAPIs.User, obs, true);
	}

	/** マイ家族データの登録・更新
	 * /api/user
	 */
	public void User(FamilyData familyData) {
		// Each profile field becomes a text/plain part through String.valueOf. The image part is
		// added only when url is non-empty.
		Map<String, RequestBody> params = new HashMap<>();
		params.put("lastname", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.lastname)));
		params.put("firstname", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.firstname)));
		params.put("lastkana", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.lastkana)));
		params.put("firstkana", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.firstkana)));
		params.put("sex", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.sex)));
		params.put("birthdate", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.birthdate)));
		params.put("bloodtype", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.bloodtype)));
		params.put("height", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.height)));
		params.put("weight", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.weight)));
		params.put("note", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(familyData.note)));
		if (!TextUtils.isEmpty(familyData.url)) {
			// 画像添付
			String bodyImage = familyData.url;
			// After base64 decoding and decryption, the bytes are read as a URI. Its path is used
			// when it names an existing file; otherwise the encoded data is written to a new file
			// by FileUtil.createImage, and that file is listed in tempFileList.
			byte[] buf = Util.decodeBse64(bodyImage);
			File photo = null;
			if( buf!=null ) {
				String ENC_KEY = "<ENCRYPTION_KEY>";
				byte[] en = Util.decryptToByte(ENC_KEY, buf);

				if( en!=null ) {
					Uri photoUri = Uri.parse(new String(en));
					try{
						photo = new File(photoUri.getPath());
						// The profile screens hand the encrypted image itself: what names no file
						// is written to one below.
						if (!photo.isFile()) throw new java.io.FileNotFoundException(photo.getPath());
					}catch (Exception err ){
						photo = FileUtil.createImage(Activity, familyData.url, KEY_IMAGE);
						tempFileList =new ArrayList<>();
						tempFileList.add(photo);
					}

				}
			}

			RequestBody requestBody = RequestBody.create(MediaType.parse(MIME_TYPE_IMAGE), photo);
			// With Retrofit's part map, the key lands inside name="…" of the Content-Disposition.
			// The embedded quotes make it read name="image"; filename="image", so the server
			// receives a file part rather than a plain field.
			String paramName = KEY_IMAGE + "\"; filename=\"" + KEY_IMAGE + "\"" ;
			params.put( paramName , requestBody);
		}

		// マルチパート付きのPOST用のサービスを渡す
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).User(params);

		// 子供ユーザの場合は、別のインターセプタでAPIを実行するようにする
		Observable<Response<ResponseBody>> _obs = null;
		// A non-empty child_flg picks a second service built with an inline interceptor that sets
		// Accept-Encoding and X-AppId; otherwise the service built above is used.
		if( familyData != null && !TextUtils.isEmpty(familyData.child_flg) ) {
			_obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new Interceptor() {
				@Override
				public okhttp3.Response intercept(Chain chain) throws IOException
				{
					Request.Builder newBuilder = chain.request().newBuilder();
					newBuilder.addHeader("Accept-Encoding", "gzip");
					newBuilder.addHeader("X-AppId", AppId);

					return chain.proceed(newBuilder.build());
				}
			}).create(WebApiInterface.class).User(params);
		} else {
			_obs = obs;
		}

		// This upload runs without a progress dialog, whichever service was chosen.
		Call(WebAPIs.User, _obs, false);
	}

	public void GetUser() {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_user.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetUser(webRequest.Params);
		Call(WebAPIs.GetUser, obs, true);
	}

	/** 傷病データ取得
	 */
	public void getIllness(boolean isShowDialog) {
		// Access-token header; the caller decides whether the progress dialog is shown, as in most
		// of the health-record methods below.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_illness.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getIllness(webRequest.Params);
		Call(WebAPIs.GetIllness, obs, isShowDialog);
	}

	/** 傷病データ削除
	 */
	public void delIllness(String illnessId, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_illness.aspx", "illid", illnessId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).delIllness(webRequest.Params);
		Call(WebAPIs.DelIllness, obs, isShowDialog);
	}

	/** 傷病データ登録 更新
	 */
	public void Illness(IllnessData illnessData, boolean isShowDialog) {
		// Sends illid, illname and illType as the data object holds them, with the access-token
		// header.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/illness.aspx", "illid", illnessData.id, "illname", illnessData.name, "illType", illnessData.type);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).illness(webRequest.Params);
		Call(WebAPIs.Illness, obs, isShowDialog);
	}


	/** 服薬データ登録 更新
	 */
	public void medicine(MedicineData medicineData, boolean isShowDialog) {

		// Multipart like User, but with the access-token header. Apart from the ids and dispense,
		// the text fields go straight to RequestBody.create, which needs non-null strings, so
		// name, dose, units, usage and both comments must not be null.
		Map<String, RequestBody> params = new HashMap<>();
		params.put("medId", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(medicineData.id)));
		params.put("prescriptionid", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(medicineData.prescriptionId)));
		params.put("medname", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.name));
		params.put("dose", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.dose));
		params.put("doseunit", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.doseUnit));
		params.put("usage", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.usage));
		params.put("dispense", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(medicineData.dispense)));
		params.put("dispenseunit", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.dispenseUnit));
		params.put("usageinfo", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.usageInfo));
		params.put("medicinecomment", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.medicinecomment));
		params.put("comment", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), medicineData.comment));
		if (!TextUtils.isEmpty(medicineData.imageData)) {
			// 画像添付
			String bodyImage = medicineData.imageData;
			byte[] buf = Util.decodeBse64(bodyImage);
			File photo = null;
			if( buf!=null ) {
				String ENC_KEY = "<ENCRYPTION_KEY>";
				byte[] en = Util.decryptToByte(ENC_KEY, buf);

				if( en!=null ) {
					Uri photoUri = Uri.parse(new String(en));
					try{
						// Unlike User, any decrypted path is used as given. The fallback that
						// writes the data to a file runs only when building the File throws, as it
						// does for a null path.
						photo = new File(photoUri.getPath());
					}catch (Exception err ){
						photo = FileUtil.createImage(Activity, medicineData.imageData, KEY_IMAGE);
						tempFileList =new ArrayList<>();
						tempFileList.add(photo);
					}

				}
			}

			RequestBody requestBody = RequestBody.create(MediaType.parse(MIME_TYPE_IMAGE), photo);
			String paramName = KEY_IMAGE + "\"; filename=\"" + KEY_IMAGE + "\"" ;
			params.put( paramName , requestBody);
		}

		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).medicine(params);

		Call(WebAPIs.Medicine, obs, isShowDialog);
	}

	/**
	 * The barcode text goes directly to the service method rather than through WebRequestParam.
	 * Any exception while building the call is printed, and nothing is sent.
	 */
	public void medicineQR(String barcode, boolean isShowDialog) {
		try {
			Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).medicineQr(barcode);
			Call(WebAPIs.MedicineQR, obs, isShowDialog);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	/** 服薬データ取得
	 */
	public void getMedicine(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_medicine.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getMedicine(webRequest.Params);
		Call(WebAPIs.GetMedicine, obs, isShowDialog);
	}

	/** 服薬データ削除
	 */
	public void delMedicine(int medicineId, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_medicine.aspx", "medid", String.valueOf(medicineId));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).delMedicine(webRequest.Params);
		Call(WebAPIs.DelMedicine, obs, isShowDialog);
	}

	/**
	 * Five picture and comment pairs are sent as ordinary form fields, Picture1 to Picture5 and
	 * comment1 to comment5. The pictures go as the compressed strings held by the data object, not
	 * as file parts.
	 */
	public void MedicalCheckResult(GetMedicalCheckResultData getMedicalCheckResultData, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/medical_check_result.aspx",
				"Picture1", getMedicalCheckResultData.compressionImage1,
				"comment1", getMedicalCheckResultData.comment1,
				"Picture2", getMedicalCheckResultData.compressionImage2,
				"comment2", getMedicalCheckResultData.comment2,
				"Picture3", getMedicalCheckResultData.compressionImage3,
				"comment3", getMedicalCheckResultData.comment3,
				"Picture4", getMedicalCheckResultData.compressionImage4,
				"comment4", getMedicalCheckResultData.comment4,
				"Picture5", getMedicalCheckResultData.compressionImage5,
				"comment5", getMedicalCheckResultData.comment5
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).medicalCheckResult(webRequest.Params);
		Call(WebAPIs.MedicalCheckResult, obs, isShowDialog);
	}
	/** 検査・健診データ取得
	 */
	public void getMedicalCheckResult(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_medical_check_result.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getMedicalCheckResult(webRequest.Params);
		Call(WebAPIs.GetMedicalCheckResult, obs, isShowDialog);
	}

	/** 科目情報取得
	 */
	public void getDept(String hospitalId, boolean isShowDialog){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_dept.aspx", "hospid", hospitalId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getDept(webRequest.Params);
		Call(WebAPIs.GetDept, obs, isShowDialog);
	}

	/** 処方箋データ取得
	 */
	public void getPrescription(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_prescription.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetPrescription(webRequest.Params);
		Call(WebAPIs.GetPrescription, obs, isShowDialog);
	}	

	/** 処方箋データ登録 更新
	 * date, datetakestart, datetakeend はミリ秒の場合に秒へ変換して送信する
	 */
	public void SetPrescription(PrescriptionData prescriptionData, boolean isShowDialog) {
		// A negative id is sent as 0. Each date is sent as 0 when empty.
		int id = prescriptionData.id;
		if(id < 0){
			id = 0;
		}
		long date = 0;
		if( !TextUtils.isEmpty(prescriptionData.date ) ){
			// Example: 3000000000 exceeds 2147500000 and is sent as 3000000, while 1000000 is at
			// or below it and passes unchanged. A non-numeric string throws NumberFormatException
			// to the caller before anything is sent.
			date = Long.parseLong( prescriptionData.date );
			date = date > 2147500000L ? date / 1000 : date;
		}
		long dateTakeStart = 0;
		if( !TextUtils.isEmpty(prescriptionData.datetakestart) ){
			dateTakeStart = Long.parseLong( prescriptionData.datetakestart );
			dateTakeStart = dateTakeStart > 2147500000L ? dateTakeStart / 1000 : dateTakeStart;
		}
		long dateTakeEnd = 0;
		if( !TextUtils.isEmpty(prescriptionData.datetakeend) ){
			dateTakeEnd = Long.parseLong( prescriptionData.datetakeend );
			dateTakeEnd = dateTakeEnd > 2147500000L ? dateTakeEnd / 1000 : dateTakeEnd;
		}
		
		// medicinefee and qrflg go through String.valueOf; the text fields are passed as they are.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_prescription.aspx",
				"id", String.valueOf(id),
				"date", String.valueOf(date),
				"hospital",prescriptionData.hospital,
				"department",prescriptionData.department,
				"doctor",prescriptionData.doctor,
				"pharmacy",prescriptionData.pharmacy,
				"pharmacist",prescriptionData.pharmacist,
				"datetakestart",String.valueOf(dateTakeStart),
				"datetakeend",String.valueOf(dateTakeEnd),
				"medicinefee",String.valueOf(prescriptionData.medicinefee),
				"takecomment",prescriptionData.takecomment,
				"qrflg",String.valueOf(prescriptionData.qrflg));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetPrescription(webRequest.Params);
		Call(WebAPIs.SetPrescription, obs, isShowDialog);
	}	

	/** 処方箋データ削除
prescriptionid	処方箋ID

	 */
	public void delPrescription(String prescriptionid, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_prescription.aspx", "id", prescriptionid);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).DelPrescription(webRequest.Params);
		Call(WebAPIs.DelPrescription, obs, isShowDialog);
	}	
	/**
	 * 透析病院情報取得
	 */
	public void GetDialysis(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_dialysis.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetDialysis(webRequest.Params);
		Call(WebAPIs.GetDialysis, obs, isShowDialog);
	}
	/**
	 * ヘルスデータ設定 保存
	 */
	public void SetHealthdataSetting(String bp, String weight, String steps, boolean isShowDialog) {
		// The setting is saved with the app-id header, as is GetHealthdataSetting below, while
		// GetHealthdata uses the access token.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_healthdata_setting.aspx",
				"bp", bp, "weight", weight, "step", steps);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).SetHealthdataSetting(webRequest.Params);
		Call(WebAPIs.SetHealthdataSetting, obs, isShowDialog);
	}
	/**
	 * ヘルスデータ設定取得
	 */
	public void GetHealthdataSetting(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_healthdata_setting.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetHealthdataSetting(webRequest.Params);
		Call(WebAPIs.GetHealthdataSetting, obs, isShowDialog);
	}
	/**
	 * ヘルスデータ一括取得
	 */
	public void GetHealthdata(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_healthdata.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetHealthdata(webRequest.Params);
		Call(WebAPIs.GetHealthdata, obs, isShowDialog);
	}

	/** かかりつけ医の登録・更新
	 */
	public void SetPrimaryDoctor(SetPrimaryDoctorData primaryDoctorData, boolean isShowDialog) {
		// primaryDoctorId goes through String.valueOf; the other fields are sent as the data
		// object holds them, with the access-token header.
		String url = getBaseUri(Activity) + "api/set_primarydoctor.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"id", String.valueOf(primaryDoctorData.primaryDoctorId),
				"institute", primaryDoctorData.instituteName,
				"dept", primaryDoctorData.deptName,
				"docname", primaryDoctorData.docName,
				"address", primaryDoctorData.address,
				"tel", primaryDoctorData.tel,
				"docMsg", primaryDoctorData.docMsg);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetPrimaryDoctor(webRequest.Params);
		Call(WebAPIs.SetPrimaryDoctor, obs, isShowDialog);
	}
	/** かかりつけ医のデータ取得
	 */
	public void GetPrimaryDoctor(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_primarydoctor.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetPrimaryDoctor(webRequest.Params);
		Call(WebAPIs.GetPrimaryDoctor, obs, isShowDialog);
	}
	/** かかりつけ医のデータ削除
	 */
	public void DelPrimaryDoctor(String primaryDoctorId, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_primarydoctor.aspx", "id", primaryDoctorId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).DelPrimaryDoctor(webRequest.Params);
		Call(WebAPIs.DelPrimaryDoctor, obs, isShowDialog);
	}
		

	/** 通院履歴取得
	 */
	public void getAttendHospital(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_attend_hospital.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetAttendHospital(webRequest.Params);
		Call(WebAPIs.GetAttendHospital, obs, isShowDialog);
	}	

	/** 通院履歴登録・更新
	 */
	public void setAttendHospital(long id, long date, String hospital, String department, boolean isShowDialog) {
		// Negative ids are sent as "0". The date uses the same threshold as SetPrescription: for
		// example, 2147500001 becomes 2147500, and 5000 stays 5000.
		String myId = "0";
		if(id >= 0){
			myId = String.valueOf(id);
		}
		long myDate = date > 2147500000L ? date/1000 : date;
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_attend_hospital.aspx",
				"id", myId,
				"date", String.valueOf(myDate),
				"hospital", hospital,
				"department", department);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetAttendHospital(webRequest.Params);
		Call(WebAPIs.SetAttendHospital, obs, isShowDialog);
	}	

	/** 通院履歴削除
	 */
	public void delAttendHospital(String id, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_attend_hospital.aspx", "id", id);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).DelAttendHospital(webRequest.Params);
		Call(WebAPIs.DelAttendHospital, obs, isShowDialog);
	}		
	
	/**
	 * The language goes through WebRequestParam, so "ko" and "zh" are converted to the server
	 * codes before sending.
	 */
	public void Language(String lang)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), (getBaseUri(Activity) + "api/language.aspx"), "lang", lang);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getLanguage(webRequest.Params);
		Call(WebAPIs.Language, obs, true);
	}
	
	/*** グループデータをゲット
	 */
	public void Group(String group)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/group.aspx", "groupCode1", group);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getGroup(webRequest.Params);
		Call(WebAPIs.Group, obs, true);
	}
	
	public void Rescuer(String rescuerCode)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/rescuer.aspx", "rescuer", rescuerCode);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getRescuer(webRequest.Params);
		Call(WebAPIs.Rescuer, obs, true);
	}
	
	/**
	 * App-id header with no progress dialog; the message id is sent as messageid.
	 */
	public void GetMessageList(String messageId)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_message_list.aspx", "messageid", messageId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetMessageList(webRequest.Params);
		Call(WebAPIs.GetMessageList, obs, false);
	}

	public void GetGroupUserList(String group) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_group_user_list.aspx",
				"groupcode", group);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetGroupUserList(webRequest.Params);
		Call(WebAPIs.GetGroupUserList, obs, true);
	}
	
	public void PushTest()
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/push_test.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).PushTest(webRequest.Params);
		Call(WebAPIs.PushTest, obs, false);
	}

	/** アカウント登録
	 */
	public void Regist(String mailaddr, String password, String tenantCode){
		// Mail address, password and tenant code go as form fields with the app-id header and a
		// dialog.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/regist.aspx", "email", mailaddr, "pw", password, "tenantcode", tenantCode);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).Regist(webRequest.Params);
		Call(WebAPIs.Regist, obs, true);
	}

	public void Login2(String lang, String mailaddr, String password, String tenantCode){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/login2.aspx", "lang", lang, "email", mailaddr, "pw", password, "tenantcode", tenantCode);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).Login2(webRequest.Params);
		Call(WebAPIs.Login2, obs, true);
	}

	public void PasswordChange(String currentPassword, String newPassword){
		// Access-token header and no progress dialog, unlike the other account calls around it.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/password_change.aspx", "current_pw", currentPassword, "new_pw", newPassword);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).PasswordChange(webRequest.Params);
		Call(WebAPIs.PasswordChange, obs, false);
	}

	public void PasswordReset(String mail){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/password_reset.aspx", "email", mail);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).PasswordReset(webRequest.Params);
		Call(WebAPIs.PasswordReset, obs, false);
	}

	/**
	 * Two overloads, with email and pw or with pw alone; both use the access token and show the
	 * dialog.
	 */
	public void UpdateTeamId(String email ,String pw){
		String url = getBaseUri(Activity) + "api/update_teamid.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "email", email, "pw", pw);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).UpdateTeamId(webRequest.Params);
		Call(WebAPIs.UpdateTeamId, obs, true);
	}

	public void UpdateTeamId(String pw){
		String url = getBaseUri(Activity) + "api/update_teamid.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "pw", pw);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).UpdateTeamId(webRequest.Params);
		Call(WebAPIs.UpdateTeamId, obs, true);
	}

	public void CheckSMS(String code, boolean isShowDialog){
		String url = getBaseUri(Activity) + "api/sms_check.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "code", code);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).CheckSMS(webRequest.Params);
		Call(WebAPIs.CheckSMS, obs, isShowDialog);
	}

	public void SendSMS(String phone, boolean isShowDialog){
		String url = getBaseUri(Activity) + "api/sms_send.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "mobile", phone);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SendSMS(webRequest.Params);
		Call(WebAPIs.SendSMS, obs, isShowDialog);
	}

	/**
	 * Sends the fourteen fields of the QR team model as they are, with the access-token header.
	 */
	public void HCWJointTeam(QrCodeTeamModel codeModel, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/hcw_joint_team.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"officecode", codeModel.officeCode,
				"id1", codeModel.id1,
				"id2", codeModel.id2,
				"pass", codeModel.pass,
				"agreeflg", codeModel.agreeFlg,
				"customerid", codeModel.customerId,
				"lastname", codeModel.lastName,
				"firstname", codeModel.firstName,
				"lastnamekana", codeModel.lastNameKana,
				"firstnamekana", codeModel.firstNameKana,
				"birthdate", codeModel.birthDate,
				"sex", codeModel.sex,
				"mobile", codeModel.mobile,
				"teamid", codeModel.teamId
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).HCWJointTeam(webRequest.Params);
		Call(WebAPIs.HCWJointTeam, obs, isShowDialog);
	}
	/** 緊急通報
	 */
	public void EmergencyCall(String strLat, String strLng, String strAddress, String userStatus, String principal)
	{
		// Coordinates and address go as the given strings, with the app-id header rather than the
		// access token, and a dialog is shown.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/emergency_call.aspx", "latitude", strLat, "longitude", strLng, "address", strAddress, "userStatus", userStatus, "principal", principal);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getEmergencyCall(webRequest.Params);
		Call(WebAPIs.EmergencyCall, obs, true);
	}

	/** 緊急通報取得
	 */
	public void RescueCall(String eCode)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/rescue_call.aspx", "eCode", eCode);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getRescueCall(webRequest.Params);
		Call(WebAPIs.RescueCall, obs, true);
	}

	/** 緊急通報回答
	 */
	public void RescueAccept(String eCode, String accept)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/rescue_accept.aspx", "eCode", eCode, "denial", accept);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getRescueAccept(webRequest.Params);
		Call(WebAPIs.RescueAccept, obs, true);
	}

	/** 緊急通報ステータス取得
	 */
	public void GetEmergencyCallStatus(long gCallId)
	{
		// The id is formatted as text under emergencycallid; no dialog is shown.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_emergencycall_status.aspx", "emergencycallid", String.valueOf(gCallId));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetEmergencyCallStatus(webRequest.Params);
		Call(WebAPIs.GetEmergencyCallStatus, obs, false);
	}

	/**
	 * 緊急状態設定
	 */
	public void SetEmergencyCallStatus(long gCallId, int statusId)
	{
		// estatus carries the integer status as text; no dialog is shown.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_emergencycall_status.aspx", "emergencycallid", String.valueOf(gCallId), "estatus", String.valueOf(statusId));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).SetEmergencyCallStatus(webRequest.Params);
		Call(WebAPIs.SetEmergencyCallStatus, obs, false);
	}

	/**
	 * 全体MAPの表示対象モード取得
	 */
	public void GetSosMapEnable()
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_sos_map_enable.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetSosMapEnable(webRequest.Params);
		Call(WebAPIs.GetAttendHospital, obs, true);
	}
	
	/**
	 * レスキュータイプ一覧を取得
	 */
	public void GetRescuerType()
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_rescuer_type.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetRescuerType(webRequest.Params);
		Call(WebAPIs.GetAttendHospital, obs, true);
	}
	
	/**
	 * 全体MAPの表示対象リストを取得する
	 */
	public void GetSosMap() {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_sos_map.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).GetSosMap(webRequest.Params);
		Call(WebAPIs.GetAttendHospital, obs, true);
	}

	/**
	 * クリニック登録
	 */
	public void ClinicRegister(int clinicId, String keyCode, String patientId, String agreeFlg) {
		// clinicid is formatted from the int, while keycd, patientid and agreeflg go as given,
		// with the access-token header.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/clinic_register.aspx",
				"clinicid", String.valueOf(clinicId),
				"keycd", keyCode,
				"patientid", patientId,
				"agreeflg", agreeFlg);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getClinicRegister(webRequest.Params);
		Call(WebAPIs.ClinicRegister, obs, true);
	}

	/**
	 * 地図検索（Google Maps API）
	 */
	public void callMapLocation(
			String lang,
			String address,
			String bounds_southwest_lat,
			String bounds_southwest_lng,
			String bounds_northeast_lat,
			String bounds_northeast_lng,
			String res,
			MapLocationResponseListener _mapLocationResponseListener){

		String key = Util.decryptString( "8Hv6sS+6YMHNxkID04fKAuZh8NdE/0BwGHzfsclRy17cAqwYf5aLFJmi9Yi6jGgK", "<ENCRYPTION_KEY>", "AES/CBC/PKCS5Padding");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_GOOGLE_MAP_API_URL,CALL_RESPONSE_TEMEOUT_LONG, new MapLocationRequestHeaderInterceptor()).create(WebApiInterface.class).getMapLocation( lang, address, bounds_southwest_lat,bounds_southwest_lng,bounds_northeast_lat,bounds_northeast_lng,res, key );
		// The listener is stored before CallMap subscribes, because onNext treats a null map
		// listener as a cancelled call.
		mapLocationResponseListener = _mapLocationResponseListener;
		CallMap(WebAPIs.callMapLocation, obs,true);
	}

	/**
	 * Replaces the static context for every instance; the constructor passes the application
	 * context.
	 */
	public void setContext(Context cnxt)
	{
		context = cnxt;
	}

	/**
	 * Call endpoints: CallStart sends ecode and group, CallStartUserId sends the numeric target as
	 * to, and the others send room_name. All of them use the app-id header and leave the progress
	 * dialog to the caller.
	 */
	public void CallStart(String eCode, String group, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_start.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "ecode", eCode, "group", group);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallStart(webRequest.Params);
		Call(WebAPIs.CallStart, obs, isShowDialog);
	}

	public void CallCancel(String roomName, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_cancel.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "room_name", roomName);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallCancel(webRequest.Params);
		Call(WebAPIs.CallCancel, obs, isShowDialog);
	}

	public void CallDecline(String roomName, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_decline.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "room_name", roomName);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallDecline(webRequest.Params);
		Call(WebAPIs.CallDecline, obs, isShowDialog);
	}

	public void CallEnd(String roomName, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_end.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "room_name", roomName);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallEnd(webRequest.Params);
		Call(WebAPIs.CallEnd, obs, isShowDialog);
	}

	public void CallStartUserId(long to, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_start_userid.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "to", String.valueOf(to));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallStartUserId(webRequest.Params);
		Call(WebAPIs.CallStartUserId, obs, isShowDialog);
	}

	public void CallResponse(String roomName, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_response.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "room_name", roomName);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallResponse(webRequest.Params);
		Call(WebAPIs.CallResponse, obs, isShowDialog);
	}

	public void CallKeepAlive(String roomName, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/call_keep_alive.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "room_name", roomName);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getCallKeepAlive(webRequest.Params);
		Call(WebAPIs.CallKeepAlive, obs, isShowDialog);
	}
	
	private static final String JTAG_STATUS = "status";
	/**
	 * Receiver for Call results on the main thread. onResponse gets parsed JSON whose status has
	 * not been checked yet; onError gets null for transport failures or an ErrorResponse for
	 * replies without a body; onCancel gets whatever Cancel was given, possibly null.
	 */
	public interface ResponseListener
	{
		void onResponse(WebAPIs apiName, JSONObject jsonobj);
		void onError(WebAPIs apiName, ErrorResponse errorResponse);
		void onCancel(JSONObject jsonobj);
	}
	/**
	 * Receiver for CallDto results: onResponse gets one of the team DTOs, and onError gets an
	 * ErrorResponse for replies without a body.
	 */
	public interface BaseResponseListener {
		void onResponse( BaseResponseDto dto );
		void onError(ErrorResponse errorResponse);
		void onCancel(JSONObject jsonobj);
	}
	/**
	 * Receiver for CallMap results. onResponse may get null when the body is not JSON, and this
	 * class does not call onCancel.
	 */
	public interface MapLocationResponseListener
	{
		void onResponse(JSONObject jsonobj);
		void onError(ErrorResponse errorResponse);
		void onCancel(JSONObject jsonobj);
	}
	/**
	 * Public and read when the reply arrives, not when the call starts. So replacing a listener
	 * while a request is in flight redirects its reply, and setting it to null turns the reply
	 * into a cancel.
	 */
	public ResponseListener responseListener = null;
	public BaseResponseListener baseResponseListener = null;
	public MapLocationResponseListener mapLocationResponseListener = null;

	/**
	 * QRコードのチェック
	 */
	public void QRCheck(String qrcode, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/qrcheck.aspx";

		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url
						, "checkcode", qrcode
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).QRCheck(webRequest.Params);
		Call(WebAPIs.QRCheck, obs, isShowDialog);
	}

	/**
	 * 同意値判定
	 */
	public void AgreeTextCheck(String type, String code, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/agreetextcheck.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url
				, "type", type
				, "code", code
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).AgreeTextcheck(webRequest.Params);
		Call(WebAPIs.AgreeTextcheck, obs, isShowDialog);
	}

	/** アカウント登録
	 */
	public void SHGJoint(QrCodeModel codeModel, boolean isShowDialog) {
		// Same five QR fields as HCWJoint below, but SHGJoint sends the app-id header while
		// HCWJoint sends the access token.
		String url = getBaseUri(Activity) + "api/shg_joint.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "officecode", codeModel.officecode, "id1", codeModel.id1, "id2", codeModel.id2, "pass", codeModel.pass, "agreeflg", codeModel.agreeflg);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).SHGJoint(webRequest.Params);
		Call(WebAPIs.SHGJoint, obs, isShowDialog);
	}

	/** アカウント登録
	 */
	public void HCWJoint(QrCodeModel codeModel, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/hcw_joint.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url, "officecode", codeModel.officecode, "id1", codeModel.id1, "id2", codeModel.id2, "pass", codeModel.pass, "agreeflg", codeModel.agreeflg);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).HCWJoint(webRequest.Params);
		Call(WebAPIs.HCWJoint, obs, isShowDialog);
	}

	/** 対応サービス利用可否取得
	 */
	public void GetConnectService(boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_connectservice.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetConnectService(webRequest.Params);
		Call(WebAPIs.GetConnectService, obs, isShowDialog);
	}

	public void RescuerGeoPoint(String lat, String lng)
	{
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/rescuer_geo_point.aspx", "latitude", lat, "longitude", lng);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).getRescuerGeoPoint(webRequest.Params);
		Call(WebAPIs.RescuerGeoPoint, obs, true);
	}


	/**
	 * Adds Accept-Encoding: gzip and X-AppId to each request of the client it is installed in; the
	 * id is copied at construction.
	 */
	class RequestHeaderInterceptor implements Interceptor
	{
		private String appId;
		public RequestHeaderInterceptor(String aid)
		{
			appId = aid;
		}
		
		@Override
		public okhttp3.Response intercept(Chain chain) throws IOException
		{
			Request.Builder newBuilder = chain.request().newBuilder();
			newBuilder.addHeader("Accept-Encoding", "gzip");
			newBuilder.addHeader("X-AppId", appId);
			
			return chain.proceed(newBuilder.build());
		}
	}

	/**
	 * 任意のキーと値をヘッダに付与する
	 */
	class RequestHeaderInterceptor2 implements Interceptor
	{
		private String key;
		private String value;

		public RequestHeaderInterceptor2(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public okhttp3.Response intercept(Chain chain) throws IOException
		{
			Request.Builder newBuilder = chain.request().newBuilder();
			newBuilder.addHeader("Accept-Encoding", "gzip");
			// OkHttp rejects a null header value with an exception, so the token passed in must be
			// non-null.
			newBuilder.addHeader(key, value);

			return chain.proceed(newBuilder.build());
		}
	}

	/**
	 * Adds a fixed accept-language preference, Japanese first and then US English and English,
	 * when installed in a client.
	 */
	class MapLocationRequestHeaderInterceptor implements Interceptor
	{

		@Override
		public okhttp3.Response intercept(Chain chain) throws IOException
		{
			Request.Builder newBuilder = chain.request().newBuilder();
			newBuilder.addHeader("accept-language", "ja,en-US;q=0.8,en;q=0.6");
			return chain.proceed(newBuilder.build());
		}
	}

	/**
	 * Adds gzip and an X-teamid header carrying the team id given at construction.
	 */
	class RequestHeaderInterceptorForMe implements Interceptor
	{
		private String teamId;
		public RequestHeaderInterceptorForMe(String teamId)
		{
			this.teamId = teamId;
		}

		@Override
		public okhttp3.Response intercept(Chain chain) throws IOException
		{
			Request.Builder newBuilder = chain.request().newBuilder();
			newBuilder.addHeader("Accept-Encoding", "gzip");
			newBuilder.addHeader("X-teamid", teamId);

			return chain.proceed(newBuilder.build());
		}
	}

	/**
	 * Uploads up to five images with their metadata as multipart: list position i (0 to 4) maps to
	 * JSON part item(i+1) and file part image(i+1). Images with empty picture data are skipped but
	 * keep their position; for [empty, X], X is sent as item2 and image2.
	 */
	public void setPicture(final PictureData data, boolean isShowDialog) {
		Map<String, RequestBody> params = new HashMap<>();
		params.put("id", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(data.id)));
		params.put("type", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(data.type)));
		params.put("date", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), data.date));
		params.put("category", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), String.valueOf(data.category)));
		params.put("hospitalName", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), data.hospitalName));
		params.put("department", RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), data.department));
		String key;
		String paramName;
		// Replaced on every call, before any image is written.
		tempFileList =new ArrayList<>();
		List<PictureInfoImageItem> images = data.sharedInfoImageList;
		for (int i = 0; i < images.size(); i++) {
			PictureInfoImageItem image = images.get(i);
			if (!TextUtils.isEmpty(image.getPictureOriginal())) {
				switch (i) {
					case 0:
						key = KEY_ITEM_1;
						paramName = KEY_IMAGE_1;
						break;
					case 1:
						key = KEY_ITEM_2;
						paramName = KEY_IMAGE_2;
						break;
					case 2:
						key = KEY_ITEM_3;
						paramName = KEY_IMAGE_3;
						break;
					case 3:
						key = KEY_ITEM_4;
						paramName = KEY_IMAGE_4;
						break;
					case 4:
						key = KEY_ITEM_5;
						paramName = KEY_IMAGE_5;
						break;

					default:
						key = "";
						paramName = "";
						break;
				}
				// The item part holds {"id":…,"comment":…} from createJsonFile, or "" if building
				// it failed.
				RequestBody requestBodyJson = RequestBody.create(MediaType.parse(MIME_TYPE_TEXT), createJsonFile(image));
				params.put(key, requestBodyJson);
				// 画像添付
				File photo = null;
				// With id 0, the picture data is always written to a new file. Other ids hold
				// base64 encrypted text whose decrypted path names the file, with the same
				// fallback as medicine when the File cannot be built.
				if(image.getId()==0) {
					photo = FileUtil.createImage(Activity, image.getPictureOriginal(), key);
					tempFileList.add(photo);
				}
				else{
					byte[] buf = Util.decodeBse64(image.getPictureOriginal());
					if( buf!=null ) {
						String ENC_KEY = "<ENCRYPTION_KEY>";
						byte[] en = Util.decryptToByte(ENC_KEY, buf);

						if( en!=null ) {
							Uri photoUri = Uri.parse(new String(en));
							try{
								photo = new File(photoUri.getPath());
							}catch (Exception err ){
								photo = FileUtil.createImage(Activity, image.getPictureOriginal(), key);
								tempFileList.add(photo);
							}

						}
					}
				}

				RequestBody requestBodyImage = RequestBody.create(MediaType.parse(MIME_TYPE_IMAGE), photo);
				// Same Content-Disposition filename trick as User: position 2 gives image3";
				// filename="image3.
				paramName = paramName + "\"; filename=\"" + paramName + "\"";
				params.put(paramName, requestBodyImage);
			}
		}
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).setPicture(params);

		Call(WebAPIs.SetPicture, obs, isShowDialog);
	}

	/**
	 * all true sends only type; otherwise year is added as a second field.
	 */
	public void getPictureList(int type, int year, boolean all, boolean isShowDialog) {

		String url = getBaseUri(Activity) + "api/get_picture_list.aspx";
		WebRequestParam webRequest;
		if (all == true) {
			webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
					"type", String.valueOf(type));
		} else {
			webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
					"type", String.valueOf(type),
					"year", String.valueOf(year));

		}
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getPictureList(webRequest.Params);
		Call(WebAPIs.GetPictureList, obs, isShowDialog);
	}

	public void getPicture(String infoId, boolean isShowDialog) {

		String url = getBaseUri(Activity) + "api/get_picture.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"id", infoId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getPicture(webRequest.Params);
		Call(WebAPIs.GetPicture, obs, isShowDialog);
	}

	public void delPicture(String infoId, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/del_picture.aspx";

		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"id", infoId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).delPicture(webRequest.Params);
		Call(WebAPIs.DelPicture, obs, isShowDialog);
	}

	public void getPictureItem(int id, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/get_picture_item.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"id", String.valueOf(id));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getPictureItem(webRequest.Params);
		Call(WebAPIs.GetPictureItem, obs, isShowDialog);
	}

	public void delPictureItem(String id, boolean isShowDialog) {
		String url = getBaseUri(Activity) + "api/del_picture_item.aspx";

		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"id", id);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).delPictureItem(webRequest.Params);
		Call(WebAPIs.DelPictureItem, obs, isShowDialog);
	}

	/**
	 * Returns "" when JSONObject.put fails; the caller still sends that as the item part.
	 */
	private String createJsonFile(PictureInfoImageItem image) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id",image.getId());
			jsonObject.put("comment",image.getComment());
			return jsonObject.toString();
		} catch (JSONException e) {
			Log.e(WebAPI.TAG, "Failed to create JSONObject", e);
		}
		return "";
	}

	/**
	 * テナントコードのチェック
	 */
	public void TenantCodeCheck(String tenantCode){
		String url = getBaseUri(Activity) + "api/tenant_code_check.aspx";
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
				"tenantcode", tenantCode
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).TenantCodeCheck(webRequest.Params);
		Call(WebAPIs.TenantCodeCheck, obs, true);
	}

	/**
	 * Forwards every argument under a key equal to its parameter name, plus examinationdate, age,
	 * coursecode and course. The order of the pairs does not matter, because WebRequestParam puts
	 * them into a map.
	 */
	public void setExaminationForMe(
			String  examinationdate,
			String age,
			String  coursecode,
			String  course,
			String C100210,
			String C100220,
			String C100250,
			String C100260,
			String C110210,
			String C110220,
			String C110230,
			String C110240,
			String C120319,
			String C150210,
			String C150220,
			String C420220,
			String C420210,
			String C420230,
			String C420240,
			String C160310,
			String C200319,
			String C425220,
			String C425210,
			String C425230,
			String C425240,
			String C422210 ,
			String C422220 ,
			String C422230 ,
			String C800002 ,
			String C426250 ,
			String C426520 ,
			String C426510 ,
			String C423220 ,
			String C423211 ,
			String C427260 ,
			String C400210 ,
			String C400230 ,
			String C910001 ,
			String C910000
	){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_examination_forme.aspx",
				"examinationdate", examinationdate ,
				"age", age,
				"coursecode", coursecode,
				"course", course,
				"C100210", C100210,
				"C100220", C100220,
				"C100250", C100250,
				"C100260", C100260,
				"C110210", C110210,
				"C110220", C110220,
				"C110230", C110230,
				"C110240", C110240,
				"C120319", C120319,
				"C150210", C150210,
				"C150220", C150220,
				"C420220", C420220,
				"C420210", C420210,
				"C420230", C420230,
				"C420240", C420240,
				"C160310", C160310,
				"C200319", C200319,
				"C425220", C425220,
				"C425210", C425210,
				"C425230", C425230,
				"C425240", C425240,
				"C422210" , C422210 ,
				"C422220" , C422220 ,
				"C422230" , C422230 ,
				"C800002" , C800002 ,
				"C426250" , C426250 ,
				"C426520" , C426520 ,
				"C426510" , C426510 ,
				"C423220" , C423220 ,
				"C423211" , C423211 ,
				"C427260" , C427260 ,
				"C400210" , C400210 ,
				"C400230" , C400230 ,
				"C910001" , C910001 ,
				"C910000" , C910000

		);

		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).setExaminationForMe(webRequest.Params);
		Call(WebAPIs.SetExaminationForMe, obs, true);
	}

	public void delExaminationForMe(String courseCode){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_examination_forme.aspx",
				"coursecode", courseCode
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).delExamination(webRequest.Params);
		Call(WebAPIs.DelExaminationForMe, obs, true);
	}

	public void getExamination2ForMe(String lastupdate){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_examination2_forme.aspx",
				"lastupdate", lastupdate
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getExamination2ForMe(webRequest.Params);
		Call(WebAPIs.GetExamination2ForMe, obs, false);
	}

	/**
	 * DICOM一覧取得（アプリ初期化中は実行しない）
	 */
	public void GetDICOMList() {
		// The return is silent: no listener callback and no dialog, so a caller waiting for a
		// reply during init gets none.
		if (nowAppInitExec) return;
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_dicom_list2.aspx");
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getGetDICOMList2(webRequest.Params);
		Call(WebAPIs.GetDICOMList, obs, true);
	}

	/**
	 * Uses the other list endpoint with lang and clinicid and no dialog; lang is converted by
	 * WebRequestParam.
	 */
	public void GetDICOMList(String lang, String clinicId) {
		if (nowAppInitExec) return;
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_dicom_list.aspx",
				"lang", lang, "clinicid", clinicId);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getGetDICOMList(webRequest.Params);
		Call(WebAPIs.GetDICOMList, obs, false);
	}

	/**
	 * Same endpoint as the no-argument form, with a studydate field added.
	 */
	public void GetDICOMList(String studyDate) {
		if (nowAppInitExec) return;
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_dicom_list2.aspx",
				"studydate", studyDate);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).getGetDICOMList2(webRequest.Params);
		Call(WebAPIs.GetDICOMList, obs, true);
	}

	public void GetDICOMKey(String clinicId, String studyInstanceUid) {
		// Also blocked during init. clinicid is sent only when it is non-null and non-empty.
		if (nowAppInitExec) return;
		String url = getBaseUri(Activity) + "api/get_dicom_key.aspx";
		WebRequestParam webRequest;
		if (clinicId != null && !clinicId.isEmpty()) {
			webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
					"clinicid", clinicId, "studyinstanceuid", studyInstanceUid);
		} else {
			webRequest = new WebRequestParam(Activity.getApplicationContext(), url,
					"studyinstanceuid", studyInstanceUid);
		}
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetDICOMKey(webRequest.Params);
		Call(WebAPIs.GetDICOMKey, obs, false);
	}

	/**
	 * Sends clinicid, examinationdate and coursecode as given, with the access-token header and a
	 * dialog.
	 */
	public void GetGrading(String clinicId, String examinationDate, String courseCode) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_grading.aspx",
				"clinicid", clinicId, "examinationdate", examinationDate, "coursecode", courseCode);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetGrading(webRequest.Params);
		Call(WebAPIs.GetGrading, obs, true);
	}

	public void AddPatientAcceptDICOM(String patientAgree, String token, String locale) {
		// String.valueOf turns a null patientAgree or locale into the text "null"; token goes as
		// given, and the app-id header is used.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/add_patient_accept_dicom.aspx",
				"patientagree", String.valueOf(patientAgree), "token", token, "locale", String.valueOf(locale));
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).AddPatientAcceptDICOM(webRequest.Params);
		Call(WebAPIs.AddPatientAcceptDICOM, obs, true);
	}

	/**
	 * updateFlg is sent as updateflg, alongside date, ages and level, with the access-token header
	 * and a dialog.
	 */
	public void SetAges(
			String  date,
			String ages,
			String  level,
			String  updateFlg) {
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_ages.aspx",
				"date", date ,
				"ages", ages,
				"level", level,
				"updateflg", updateFlg
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetAges(webRequest.Params);
		Call(WebAPIs.SetAGEs, obs, true);

	}
	public void DelAges(String date){
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_ages.aspx",
				"date", date
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).DelAges(webRequest.Params);
		Call(WebAPIs.DelAges, obs, true);
	}
	public void GetAges(){
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_ages.aspx"
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetAges(webRequest.Params);
		Call(WebAPIs.GetAges, obs, true);
	}

	/**
	 * 消費カロリーを取得する
	 */
	public void GetCalorie(String from, String to) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_calorie.aspx",
				"from", from, "to", to);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetCalorie(webRequest.Params);
		Call(WebAPIs.GetCalorie, obs, true);
	}

	/**
	 * 歩数を登録する
	 */
	public void SetStep(FitnessDto dto) {
		// Passes the DTO object to the service method instead of a WebRequestParam map, without a
		// dialog; SetWeight and SetBPMeasure do the same.
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetStep(dto);
		Call(WebAPIs.SetStep, obs, false);
	}
	/**
	 *　歩数を取得する
	 */
	public void GetStep(String from, String to) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_step.aspx",
				"from", from ,
				"to", to
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetStep(webRequest.Params);
		Call(WebAPIs.GetStep, obs, false);
	}
	/**
	 *　歩数を年単位で取得する
	 */
	public void GetStepYear(String year) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_step_year.aspx",
				"year", year
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetStepYear(webRequest.Params);
		Call(WebAPIs.GetStepYear, obs, false);
	}
	/**
	 * 体重を登録する
	 */
	public void SetWeight(WeightDto dto) {
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetWeight(dto);
		Call(WebAPIs.SetWeight, obs, false);
	}
	/**
	 * 体重を手動で登録する
	 */
	public void SetWeightMan(WeightData data) {
		// Manual entry: id, weight, bodyfat, date and manual_flg go as the data object holds them,
		// with no dialog.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_weight_man.aspx",
				"id", data.id ,
				"weight", data.weight,
				"bodyfat", data.bodyfat,
				"date", data.date,
				"manual_flg", data.manual_flg
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetWeightMan(webRequest.Params);
		Call(WebAPIs.SetWeightMan, obs, false);
	}
	/**
	 * 体重を詳細で取得する
	 */
	public void GetWeight(String from, String to) {
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_weight.aspx",
				"from", from ,
				"to", to
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetWeight(webRequest.Params);
		Call(WebAPIs.GetWeight, obs, false);
	}
	/**
	 * 体重を年単位で取得する
	 */
	public void GetWeightYear(String year) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_weight_year.aspx",
				"year", year
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetWeightYear(webRequest.Params);
		Call(WebAPIs.GetWeightYear, obs, false);
	}
	/**
	 * 体重を削除する
	 */
	public void DelWeight(String id, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_weight.aspx",
				"id", id);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).DelWeight(webRequest.Params);
		Call(WebAPIs.DelWeight, obs, isShowDialog);
	}
	/**
	 * 血圧を登録する
	 */
	public void SetBPMeasure(BpmDto dto) {
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetBPMeasure(dto);
		Call(WebAPIs.SetBPMeasure, obs, false);
	}
	/**
	 * 血圧を手動で登録する
	 */
	public void SetBPMeasureMan(BloodPressureData data) {
		// low, high and hr go with id, date and manual_flg as the data object holds them, with no
		// dialog.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_bp_measure_man.aspx",
				"id", data.id ,
				"low", data.low,
				"high", data.high,
				"hr", data.hr,
				"date", data.date,
				"manual_flg", data.manual_flg
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).SetBPMeasureMan(webRequest.Params);
		Call(WebAPIs.SetBPMeasureMan, obs, false);
	}
	/**
	 * 血圧を詳細取得する
	 */
	 public void GetBPMeasure(String from, String to) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_bp_measure.aspx",
				"from", from ,
				"to", to
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetBPMeasure(webRequest.Params);
		Call(WebAPIs.GetBPMeasure, obs, false);
	 }
	/**
	 * 血圧を年単位で取得する
	 */
	public void GetBPMeasureYear(String year) {
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_bp_measure_year.aspx",
				"year", year
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetBPMeasureYear(webRequest.Params);
		Call(WebAPIs.GetBPMeasureYear, obs, false);
	}
	/**
	 * 血圧を削除する
	 */
	public void DelBPMeasure(String id, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_bp_measure.aspx",
				"id", id);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).DelBPMeasure(webRequest.Params);
		Call(WebAPIs.DelBPMeasure, obs, isShowDialog);
	}

	/**
	 * 体温を取得する
	 */
	public void GetBodyTemperature(String from, String to) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_bodytemperature.aspx",
				"from", from ,
				"to", to
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetBodyTemperature(webRequest.Params);
		Call(WebAPIs.GetBodyTemperature, obs, false);
	}
	/**
	 * 体温を年単位で取得する
	 */
	public void GetBodyTemperatureYear(String year) {
		WebRequestParam webRequest = new WebRequestParam(
		Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_bodytemperature_year.aspx",
		"year", year
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetBodyTemperatureYear(webRequest.Params);
		Call(WebAPIs.GetBodyTemperatureYear, obs, false);
		}
	/**
	 * 手動で体温を登録する
	 */
	public void setBodyTempMan(BodyTemperatureData bodyTemperatureData, boolean isShowDialog){
		// id, temperature, date, manual_flg and symptom go as given; the caller decides on the
		// dialog.
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_body_temp_man.aspx",
				"id", bodyTemperatureData.id,
				"temperature", bodyTemperatureData.temperature,
				"date", bodyTemperatureData.date,
				"manual_flg", bodyTemperatureData.manual_flg,
				"symptom", bodyTemperatureData.symptom
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).setBodyTempMan(webRequest.Params);
		Call(WebAPIs.SetBodyTempMan, obs, isShowDialog);
	}
	/**
	 * 体温を削除する
	 */
	public void delBodyTemperature(String id, boolean isShowDialog) {
		WebRequestParam webRequest = new WebRequestParam(
				Activity.getApplicationContext(), getBaseUri(Activity) + "api/del_bodytemperature.aspx",
				"id", id
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).delBodyTemperature(webRequest.Params);
		Call(WebAPIs.DelBodyTemperature, obs, isShowDialog);
	}
	/**
	 * オムロンコネクトのログイン
	 */
	public void SetOmronLogin(String accessToken) {
		// The access token argument is sent under the form key code, with the app-id header rather
		// than the stored access token.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/set_omron_login.aspx",
				"code", accessToken);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor(AppId)).create(WebApiInterface.class).SetOmronLogin(webRequest.Params);
		Call(WebAPIs.SetOmronLogin, obs, true);
	}
	/**
	 * 消費カロリーを年単位で取得する
	 */
	public void GetCalorieYear(String year) {
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_calorie_year.aspx",
				"year", year);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetCalorieYear(webRequest.Params);
		Call(WebAPIs.GetCalorieYear, obs, true);
	}
	/**
	 * 身体活動データを取得する
	 */
	public void GetPhysicalActivity() {
		// Sends no fields and shows no dialog; the access-token header alone identifies the user.
		WebRequestParam webRequest = new WebRequestParam(Activity.getApplicationContext(), getBaseUri(Activity) + "api/get_physical_activity.aspx"
		);
		Observable<Response<ResponseBody>> obs = createCallObj(CALL_RESPONSE_TEMEOUT_SHORT, new RequestHeaderInterceptor2(HEADER_KEY_TOKEN, mToken)).create(WebApiInterface.class).GetPhysicalActivity(webRequest.Params);
		Call(WebAPIs.GetPhysicalActivity, obs, false);
	}
}
