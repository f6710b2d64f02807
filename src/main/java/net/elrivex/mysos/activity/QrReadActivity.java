/*
 * Reads QR codes continuously from the camera view and turns each scan into one of several
 * server-side registrations: linking a clinic, joining a specific-health-guidance or
 * health-care-worker service with or without a team, or receiving inspection images through a join
 * code. Each scan pauses the camera, is classified by inherited checks, and then runs a chain of
 * asynchronous calls: an optional QR check, an agreement-text check, an optional consent screen,
 * the registration call, and a follow-up such as setting a primary doctor or SMS verification.
 * qrCodeType, registeredInTeam, qrCodeString and mAgreeFlg carry the scan's context between these
 * callbacks. Confirm dialogs carry a bundle with one marker key, and onPositive, onNegative and
 * onCancel route on that key. Scanning stays paused until a path reaches startBarcodeView.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.barcode.ServiceType;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.APIResultDialogFragment;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.api.AgreeTextCheckApi;
import net.elrivex.mysos.network.api.ClinicRegisterApi;
import net.elrivex.mysos.network.api.HCWJointApi;
import net.elrivex.mysos.network.api.HCWJointTeamApi;
import net.elrivex.mysos.network.api.QrCheckApi;
import net.elrivex.mysos.network.api.SHGJointApi;
import net.elrivex.mysos.network.api.SendSMSApi;
import net.elrivex.mysos.network.api.SetPrimaryDoctorApi;
import net.elrivex.mysos.network.data.ClinicRegisterData;
import net.elrivex.mysos.network.data.SetPrimaryDoctorData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.ConnectServiceDataItem;

import org.json.JSONObject;

/**
 * The activity is the callback target for every API it starts and for its confirm dialogs. Each
 * API object is created fresh per request and kept in a field, because that request's success and
 * error callbacks reach its webApi through the field.
 */
public class QrReadActivity extends BarcodeControllerActivity implements ConfirmDialogFragment.ConfirmDialogFragmentCallback, APIResultDialogFragment.APIResultDialogFragmentCallback, QrCheckApi.QrCheckApiCallback, ClinicRegisterApi.ClinicRegisterApiCallback, SHGJointApi.SHGJointApiCallback, HCWJointApi.HCWJointApiCallback, HCWJointTeamApi.HCWJointTeamApiCallback, SendSMSApi.SendSMSApiCallback, AgreeTextCheckApi.AgreeTextCheckApiCallback, SetPrimaryDoctorApi.SetPrimaryDoctorCallback {

	/**
	 * These are the request codes for startActivityForResult, and onActivityResult matches them
	 * by name: 0 for team ID registration, 3 for consent, 4 for SMS and 5 for password
	 * input. The camera permission request also uses 3, but in onRequestPermissionsResult's
	 * separate numbering.
	 */
	static final int FOR_REGIST = 0;
	static final int FOR_AUTH = 1;
	static final int FOR_CONSENT_STATEMENT = 3;
	static final int FOR_SMS_VERIFICATION = 4;
	static final int FOR_PASSWORD_INPUT = 5;

	private static final String TAG = QrReadActivity.class.getSimpleName();
	private static final String TAG_CONFIRM_DIALOG = "TAG_CONFIRM_DIALOG";

	/**
	 * Dialog bundle keys. Each dialog's bundle holds one of them set to true, and the handlers
	 * test only containsKey, so the key's presence matters and its value does not.
	 */
	private static final String KEY_QR_READ = "KEY_QR_READ";
	/**
	 * True from the moment a code is decoded until startBarcodeView runs. While it is true,
	 * onResume does not restart the camera, so returning from the consent, SMS or settings screens
	 * mid-flow does not start a second decode.
	 */
	boolean isBarcodeResult = false;
	private static final String KEY_REGISTER_SUCCESS = "KEY_REGISTER_SUCCESS";
	private static final String KEY_QR_CLINIC = "KEY_QR_CLINIC";
	private static final String KEY_QR_SHG_JOINT = "KEY_QR_SHG_JOINT";
	private static final String KEY_QR_HCW_JOINT = "KEY_QR_HCW_JOINT";
	private static final String KEY_NO_TEAM_ID = "KEY_NO_TEAM_ID";
	private static final String KEY_VALIDATION_ERROR = "KEY_VALIDATION_ERROR";
	/**
	 * The raw text of the latest scan. checkTeamIdMatches reads it again later, and it is also
	 * handed to the SMS verification screen.
	 */
	private String qrCodeString;
	/**
	 * Selects the branch in execApis, getAgreeTextTargetCode and agreeTextCheckApiSuccessful.
	 * Every branch of checkQrCode that calls execCheckApi assigns it first.
	 */
	private String qrCodeType = ServiceType.CLINIC_REGISTRATION.getServiceType();

	private static final String KEY_QR_HCW_JOINT_TEAM = "KEY_QR_HCW_JOINT_TEAM";

	/**
	 * Each is replaced on every request of its kind. The error callbacks dereference these fields,
	 * so each callback must follow the exec method that created its own object.
	 */
	private QrCheckApi qrCheckApi;
	private ClinicRegisterApi clinicRegisterApi;
	private SHGJointApi shgJointApi;
	private HCWJointApi hcwJointApi;
	private HCWJointTeamApi hcwJointTeamApi;
	private SendSMSApi sendSMSApi;
	private SetPrimaryDoctorApi setPrimaryDoctorApi;
	private AgreeTextCheckApi agreeTextCheckApi;
	/**
	 * Built in clinicRegisterApiSuccessful and sent only after the user confirms the
	 * primary-doctor dialog. It stays null until a clinic registration returns a primary flag.
	 */
	private SetPrimaryDoctorData setPrimaryDoctorData;

	/**
	 * Assigned only in the health-care-worker branch of checkQrCode. It decides whether the team
	 * model or the plain model supplies the office code and whether the team or SMS route is
	 * taken.
	 */
	private boolean registeredInTeam = false;
	/**
	 * The consent screen's answer. It is forwarded unchanged to the SMS verification screen.
	 */
	private boolean mAgreeFlg = false;

	public class QR_RET_CODE {
		static  final int RET_CANCEL = -1;
		static  final int RET_OK = 0;
		static  final int RET_ALREADY_REGIST = 1;
		static final int GO_REGIST = 2;
	}
	/**
	 * Set when the camera permission request comes back denied. onResume shows the settings dialog
	 * once and clears the flag, so the dialog opens on the next resume rather than inside the
	 * permission callback.
	 */
	private boolean mCameraRequired = false;

	/**
	 * Compared as a string with ClinicRegisterData.primaryFlg. Only the exact value "1" triggers
	 * the primary-doctor step.
	 */
	private static final String PRIMARY_YES = "1";
	private static final String KEY_QR_PRIMARY_CARE_DOCTOR = "KEY_QR_PRIMARY_CARE_DOCTOR";

	private CompoundBarcodeView mBarcodeView;

	/**
	 * Registered through decodeContinuous in onCreate, so the view keeps delivering results until
	 * it is paused.
	 */
	private BarcodeCallback barcodeCallback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult barcodeResult) {
			// Pausing first stops a second decode of the same code from starting a parallel flow
			// while this one runs.
			mBarcodeView.pause();
			isBarcodeResult = true;

			qrCodeString = barcodeResult.getText();
			Log.d(TAG, "barcodeResult = " + qrCodeString);
			checkQrCode(qrCodeString);
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> list) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// FOR_QR_CODE_JOIN comes from the inherited join handling. On success, the enum
			// ordinal SELECT_NEW_INSPECTION becomes this activity's result and scanning resumes;
			// on cancel, the parsed join data is cleared.
			case FOR_QR_CODE_JOIN:
				if (resultCode == JoinQrOverLayActivity.JOIN_QR_OVERLAY_END_CODE.SUCCESS_END.ordinal()) {
					setResult(JoinQrActivity.JOIN_QR_RESULT_CODE.SELECT_NEW_INSPECTION.ordinal());
					startBarcodeView();
				}
				else if (resultCode == JoinQrOverLayActivity.JOIN_QR_OVERLAY_END_CODE.CANCEL_END.ordinal()) {
					qrCodeJoinModel.clear();
				}
				break;
			// Started from onPositive's PATTERN_5 branch (an e-mail address for the team just linked):
			// registered or not, scanning resumes.
			case FOR_REGIST:
				startBarcodeView();
				break;
			case FOR_APPLICATION_SETTING:		// カメラパーミッション
				// Returning from the system settings rechecks the permission, and asks again only
				// if it is still not granted.
				checkCameraPermission();
				break;
			// Scanning resumes when consent was refused, the screen was left without an answer or
			// no extras came back; agreement goes on to execApis.
			case FOR_CONSENT_STATEMENT: {
				if (resultCode == Activity.RESULT_OK) {
					// data is assumed non-null whenever the consent screen returns RESULT_OK.
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						mAgreeFlg = bundle.getBoolean("key_consent_result", false);
						if (mAgreeFlg) {
							execApis(mAgreeFlg);
							break;
						}
					}
				}
				startBarcodeView();
				break;
			}
			case FOR_SMS_VERIFICATION:		//SMS認証画面からの遷移
			case FOR_PASSWORD_INPUT:
				// 0 is the value of Activity.RESULT_CANCELED. Any other result code from the SMS
				// or password screens leaves the camera paused here.
				if (resultCode == 0) {
					startBarcodeView();
				}
				break;
			default:
				// Request codes not listed here, including FOR_QR_CODE_JOIN variants the base
				// class defines, go to the base implementation.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	/**
	 * Clearing isBarcodeResult lets later onResume calls restart the camera again, and lets the
	 * next decode be handled.
	 */
	private void startBarcodeView() {
		mBarcodeView.resume();
		isBarcodeResult = false;
	}

	/**
	 * Passes -1 as the negative label with a single OK label. The key put in the bundle decides
	 * what onPositive and onCancel do, for example KEY_QR_READ makes both resume scanning.
	 */
	private void showQrReaderDialog(String key, String message) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(key, true);
		ConfirmDialogFragment confirmDialogFragment =
				ConfirmDialogFragment.getInstance(message, R.string.ResultsImageDeleteConfirmOk, -1, 0, bundle);
		confirmDialogFragment.setCancelableForce(true);
		showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
	}

	/**
	 * Used for every success message, including the health-guidance and health-care-worker joins,
	 * not only clinics. KEY_REGISTER_SUCCESS makes OK or cancel resume scanning.
	 */
	void clinicRegisterSuccess(String message) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_REGISTER_SUCCESS, true);
		ConfirmDialogFragment confirmDialogFragment =
				ConfirmDialogFragment.getInstance(message, R.string.ResultsImageDeleteConfirmOk, -1, 0, bundle);
		confirmDialogFragment.setCancelableForce(true);
		showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// 3 is the request code passed by checkCameraPermission. An empty grantResults array,
			// as for an interrupted request, is treated the same as a denial.
			case 3: {
				if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					mCameraRequired = true;
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only when the app comes back from the background is connectivity checked. If it is
		// offline, a non-cancelable alert finishes the activity.
		if (MySosLifecycleHandler.isApplicationActiveBack()) {
			checkConnected();
		}

		// The camera is resumed only when no scan is being processed.
		if (!isBarcodeResult) {
			mBarcodeView.resume();
		}

		if (mCameraRequired) {
			showCameraRequiredDialog();
			mCameraRequired = false;
		}


	}

	/**
	 * checkSelfPermission and requestPermissions are the runtime-permission calls of API level 23
	 * and later. Nothing is requested when the camera is already granted.
	 */
	private void checkCameraPermission() {
		int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
		}
	}

	/**
	 * Returns false after showing a non-cancelable alert whose OK finishes the activity. Every
	 * caller abandons its step on false, so the flow ends with the activity closing.
	 */
	private boolean checkConnected() {
		if (!Util.isConnected(this)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			String message = getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton(R.string.OK, (dialog, eid) -> finish());
			alertDialog.setCancelable(false);
			alertDialog.show();
			return false;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops decoding while the activity is in the background. onResume restarts it only if no
		// scan is in progress.
		mBarcodeView.pause();
	}

	/**
	 * Checks run in a fixed order and the first match wins: join code, clinic registration,
	 * specific health guidance, then health care workers. A code matching several kinds is handled
	 * as the earliest. After a match, the branch reads its check code from the model paired with
	 * that check.
	 */
	private void checkQrCode(String barcodeResult) {

		if (checkQrJoinCooperation(this, barcodeResult)) {
			Log.d(TAG, "QRコードタイプ：検査画像受け取り(Join)");
			// Without team-ID authentication, the flow stops at the login dialog, whose OK resumes
			// scanning.
			if (!Common.isTeamIdAuth(this)) {
				showLoginErrorDialog(); //TeamId認証前はログインが必要
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("KEY_JOIN_QR_DATA_CONSENT", true);

			PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
			ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(getString(R.string.Common_MySOSCloudup), R.string.ResultsImageDeleteConfirmOk, R.string.ResultsImageDeleteConfirmCancel, 0, bundle);
			confirmDialogFragment.setCancelableForce(true);
			showDialogFragment(confirmDialogFragment, "KEY_JOIN_QR_DATA_CONSENT");
		}
		else if (checkClinicRegistration(barcodeResult)) {
			Log.d(TAG, "QRコードタイプ：クリニック登録");
			if (!Common.isTeamIdAuth(this)) {
				showLoginErrorDialog(); //TeamId認証前はログインが必要
				return;
			}
			qrCodeType = ServiceType.CLINIC_REGISTRATION.getServiceType();
			execCheckApi(qrCodeClinicModel.checkcode);
		}
		else if (checkQrExternalService(barcodeResult, ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType())) {
			Log.d(TAG, "QRコードタイプ：QR外部サービス連携(特定保険指導)");
			if (!Common.isTeamIdAuth(this)) {
				showLoginErrorDialog(); //TeamId認証前はログインが必要
				return;
			}
			qrCodeType = ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType();
			execCheckApi(qrCodeModel.checkcode);
		}
		else if (checkQrExternalService(barcodeResult, ServiceType.HEALTH_CARE_WORKERS.getServiceType())) {
			if (checkQrRegisteredInTeam(barcodeResult)) {					// Team登録情報を含むQRはTeam用の連携登録として扱う
				Log.d(TAG, "QRコードタイプ：QR外部サービス連携(Team登録あり医療従事者連携登録)");
				registeredInTeam = true;
				qrCodeType = ServiceType.HEALTH_CARE_WORKERS.getServiceType();
				// The team variant is the only one allowed without team-ID authentication,
				// provided the QR itself carries a team ID.
				if (checkQrHasTeamId(barcodeResult) || Common.isTeamIdAuth(this)) {
					execCheckApi(qrCodeTeamModel.checkCode);
				}
				else {
					showLoginErrorDialog(); //TeamId認証前はログインが必要
				}
			}
			else {
				Log.d(TAG, "QRコードタイプ：QR外部サービス連携(医療従事者登録)");
				registeredInTeam = false;
				if (!Common.isTeamIdAuth(this)) {
					showLoginErrorDialog(); //TeamId認証前はログインが必要
					return;
				}
				qrCodeType = ServiceType.HEALTH_CARE_WORKERS.getServiceType();
				execCheckApi(qrCodeModel.checkcode);
			}
		}
		else {
			// No kind matched: an error dialog keyed KEY_QR_READ is shown, and both OK and cancel
			// resume scanning.
			Log.d(TAG, "QRコードタイプ：該当なし");
			showQrReaderDialog(KEY_QR_READ, getString(R.string.ERR46001));
		}
	}

	private void showLoginErrorDialog() {
		DialogData dialogData = new DialogData();
		dialogData.setMessage(getString(R.string.Qrcode_Login_Required));
		dialogData.setPositiveLabel(getResources().getString(R.string.OK), (dialog, which) -> startBarcodeView());
		dialogData.setCanceled(true);

		MySOSDialogFragment mySOSDialog = MySOSDialogFragment.newInstance(dialogData);
		mySOSDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
	}

	/**
	 * Both routes converge. With an empty or null check code, QrCheckApi is skipped and the
	 * agreement text is requested directly; otherwise qrCheckApiSuccessful requests it after the
	 * check passes.
	 */
	private void execCheckApi(String checkCode) {
		if (!checkConnected()) {
			return;
		}

		if (TextUtils.isEmpty(checkCode)) {		// チェックコードが空の場合は同意文の有無を確認
			execAgreeTextCheckApi();
		} else {
			execQrCheckApi(checkCode);
		}
	}

	/**
	 * Runs after the user agrees on the consent screen. For a team QR, the team join is used only
	 * when the user is authenticated, the QR's team ID is non-empty and checkTeamIdMatches accepts
	 * the scan; in every other team case an SMS code is sent to the QR's mobile number instead.
	 */
	private void execApis(boolean isAgree) {
		if (!checkConnected()) {
			return;
		}
		if (ServiceType.CLINIC_REGISTRATION.getServiceType().equals(qrCodeType))
			confClinicRegisterApiDialog(isAgree, false);	// クリニック登録はここ！
		else if (ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType().equals(qrCodeType))
			confSHGJointApiDialog(isAgree, false);			// 特定保険指導連携登録はここ！
		else if (ServiceType.HEALTH_CARE_WORKERS.getServiceType().equals(qrCodeType)) {
			if (registeredInTeam) {
				if (Common.isTeamIdAuth(this) && !TextUtils.isEmpty(qrCodeTeamModel.teamId) && checkTeamIdMatches(qrCodeString)) {
					confHCWJointTeamApiDialog(isAgree, false);				// 医療従事者連携登録(TeamIDあり)はここ！
				} else {
					execSendSMSApi();
				}
			} else {
				confHCWJointApiDialog(isAgree, false);				// 医療従事者連携登録(TeamIDなし)はここ！
			}
		}
	}

	/**
	 * Shared pattern with the three methods below. When isShowDialog is true, a confirm dialog is
	 * shown and its OK re-enters with false; when false, the agreement is stored on the model as
	 * "1" or "0" and the request is sent.
	 */
	private void confClinicRegisterApiDialog(boolean isChecked, boolean isShowDialog) {
		if (isShowDialog) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_QR_CLINIC, true);
			PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
			ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(getString(R.string.Relation, qrCodeClinicModel.clinicname) + getString(R.string.Ask),
							R.string.OK, R.string.Cancel, 0, bundle);
			confirmDialogFragment.setCancelableForce(true);
			showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
		} else {
			qrCodeClinicModel.agreeflg = isChecked ? "1" : "0";
			execClinicRegisterApi();
		}
	}

	private void confSHGJointApiDialog(boolean isChecked, boolean isShowDialog) {
		if (isShowDialog) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_QR_SHG_JOINT, true);
			PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
			ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(getString(R.string.Relation, "") + getString(R.string.Ask),
							R.string.OK, R.string.Cancel, 0, bundle);
			confirmDialogFragment.setCancelableForce(true);
			showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
		} else {
			qrCodeModel.agreeflg = isChecked ? "1" : "0";
			execSHGJointApi();
		}
	}

	private void confHCWJointApiDialog(boolean isChecked, boolean isShowDialog) {
		if (isShowDialog) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_QR_HCW_JOINT, true);
			PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
			ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(getString(R.string.Relation, "") + getString(R.string.Ask),
							R.string.OK, R.string.Cancel, 0, bundle);
			confirmDialogFragment.setCancelableForce(true);
			showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
		} else {
			qrCodeModel.agreeflg = isChecked ? "1" : "0";
			execHCWJointApi();
		}
	}

	private void confHCWJointTeamApiDialog(boolean isChecked, boolean isShowDialog) {
		if (isShowDialog) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_QR_HCW_JOINT_TEAM, true);
			PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
			ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(getString(R.string.Relation, "") + getString(R.string.Ask),
							R.string.OK, R.string.Cancel, 0, bundle);
			confirmDialogFragment.setCancelableForce(true);
			showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
		} else {
			qrCodeTeamModel.agreeFlg = isChecked ? "1" : "0";
			execHCWJointTeamApi();
		}
	}

	private void confSetPrimaryDoctorApiDialog(boolean isShowDialog) {
		if (isShowDialog) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_QR_PRIMARY_CARE_DOCTOR, true);
			PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
			// The clinic name goes into RelationOk, which is itself inserted into the title
			// format, and the fixed message is appended after it.
			String strRelationOkClinic = getString(R.string.RelationOk, qrCodeClinicModel.clinicname);

			StringBuilder sb = new StringBuilder();
			String str = sb.append(getString(R.string.MedicalInstitution_Reg_Dialog_Title, strRelationOkClinic)).append(getString(R.string.MedicalInstitution_Reg_Dialog_Message)).toString();

			ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(str, R.string.OK, R.string.Cancel, 0, bundle);
			confirmDialogFragment.setCancelableForce(true);
			showDialogFragment(confirmDialogFragment, TAG_CONFIRM_DIALOG);
		} else {
			execSetPrimaryDoctorApi();
		}
	}

	/**
	 * No connectivity check is made here, because execCheckApi has already made it.
	 */
	private void execQrCheckApi(String checkCode) {
		qrCheckApi = new QrCheckApi(this, this, false);
		qrCheckApi.execQrCheckApi(checkCode, false);
	}

	/**
	 * Cancel and response-error callbacks for every API in this class have empty bodies.
	 */
	@Override
	public void qrCheckApiCancel(JSONObject jsonObject) {}

	@Override
	public void qrCheckApiSuccessful() {
		execAgreeTextCheckApi();
	}

	@Override
	public void qrCheckApiError(ErrorResponse errorResponse) {
		// Marks the caller as the error displayer and shows the generic server error message.
		qrCheckApi.webApi.setErrDspCaller(true);
		qrCheckApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void qrCheckApiResponseError(JSONObject jsonObject) {}

	/**
	 * Returns the clinic ID for a clinic registration, and the office code for health guidance or
	 * health-care-worker scans, taken from the team model when registeredInTeam is set. Any other
	 * type gives an empty string.
	 */
	private String getAgreeTextTargetCode() {
		String target = "";
		if (ServiceType.CLINIC_REGISTRATION.getServiceType().equals(qrCodeType)) {
			target = String.valueOf(qrCodeClinicModel.clinicid);
		}
		else if (ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType().equals(qrCodeType) || ServiceType.HEALTH_CARE_WORKERS.getServiceType().equals(qrCodeType)) {
			if (registeredInTeam) {
				target = String.valueOf(qrCodeTeamModel.officeCode);
			} else {
				target = String.valueOf(qrCodeModel.officecode);
			}
		}
		return target;
	}

	private void execAgreeTextCheckApi() {
		agreeTextCheckApi = new AgreeTextCheckApi(this, this, false);
		agreeTextCheckApi.execAgreeTextCheckApi(qrCodeType, getAgreeTextTargetCode(), false);
	}

	@Override
	public void agreeTextCheckApiCancel(JSONObject jsonObject) {}

	/**
	 * Non-empty text opens the consent screen, and its answer returns under FOR_CONSENT_STATEMENT.
	 * Empty text skips consent: a clinic gets an OK/Cancel dialog first, while the other types
	 * call their join directly with agreement false.
	 */
	@Override
	public void agreeTextCheckApiSuccessful(String text) {

		if (!TextUtils.isEmpty(text)) {
			ConnectServiceDataItem connectServiceDataItem = new ConnectServiceDataItem();
			connectServiceDataItem.setContentAgreement(text);
			connectServiceDataItem.setConsentEnable(true);

			Intent intent = new Intent(this, ConsentStatementWebActivity.class);
			intent.putExtra("key_consent_history_item", connectServiceDataItem);
			startActivityForResult(intent, FOR_CONSENT_STATEMENT);
		}
		else {
			boolean invokeMessageDialog = true;
			String message = "";
			Bundle bundle = new Bundle();
			if (ServiceType.CLINIC_REGISTRATION.getServiceType().equals(qrCodeType)) {
				message = getString(R.string.Relation, qrCodeClinicModel.clinicname) + getString(R.string.Ask);
				bundle.putBoolean(KEY_QR_CLINIC, true);
			}
			else if (ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType().equals(qrCodeType)) {
				bundle.putBoolean(KEY_QR_SHG_JOINT, true);
				invokeMessageDialog = false;
				confSHGJointApiDialog(false, false);
			}
			else if (ServiceType.HEALTH_CARE_WORKERS.getServiceType().equals(qrCodeType)) {
				if (registeredInTeam) {
					if (Common.isTeamIdAuth(this) && !TextUtils.isEmpty(qrCodeTeamModel.teamId) && checkTeamIdMatches(qrCodeString)) {
						bundle.putBoolean(KEY_QR_HCW_JOINT_TEAM, true);
						invokeMessageDialog = false;
						confHCWJointTeamApiDialog(false, false);
					}
					else {
						invokeMessageDialog = false;
						execSendSMSApi();
					}
				}
				else {
					invokeMessageDialog = false;
					bundle.putBoolean(KEY_QR_HCW_JOINT, true);
					confHCWJointApiDialog(false, false);
				}
			}

			// Only the clinic branch leaves invokeMessageDialog true, so the keys put in the
			// bundle for the other types are never shown.
			if (invokeMessageDialog) {
				PreferenceUtil.setOutsideCancel(getApplicationContext(), false);
				ConfirmDialogFragment confirmDialogFragment =
					ConfirmDialogFragment.getInstance(message, R.string.ResultsImageDeleteConfirmOk, R.string.ResultsImageDeleteConfirmCancel, 0, bundle);
				confirmDialogFragment.setCancelableForce(true);
				// The fragment tag differs from the bundle key. Routing in onPositive reads the
				// bundle, so a clinic dialog shown here goes to the KEY_QR_CLINIC branch.
				showDialogFragment(confirmDialogFragment, "KEY_JOIN_QR_DATA_CONSENT");
			}
		}
	}

	@Override
	public void agreeTextCheckApiError(ErrorResponse errorResponse) {
		agreeTextCheckApi.webApi.setErrDspCaller(true);
		agreeTextCheckApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void agreeTextCheckApiResponseError(JSONObject jsonObject) {}

	private void execClinicRegisterApi() {
		if (!checkConnected()) {
			return;
		}
		clinicRegisterApi = new ClinicRegisterApi(this, this, false);
		// Sends the whole clinic model, including the agreeflg set by confClinicRegisterApiDialog.
		clinicRegisterApi.execClinicRegisterApi(qrCodeClinicModel);
	}

	@Override
	public void clinicRegisterApiCancel(JSONObject jsonObject) {}

	@Override
	public void clinicRegisterApiSuccessful(ClinicRegisterData data) {
		try {
			if (data != null && !TextUtils.isEmpty(data.primaryFlg) && PRIMARY_YES.equals(data.primaryFlg)) {
				setPrimaryDoctorData = new SetPrimaryDoctorData();
				setPrimaryDoctorData.primaryDoctorId = 0;
				setPrimaryDoctorData.instituteName = MySosDb.convertString(data.name);
				setPrimaryDoctorData.deptName = MySosDb.convertString(null);
				setPrimaryDoctorData.docName = MySosDb.convertString(null);
				setPrimaryDoctorData.address = MySosDb.convertString(data.address);
				setPrimaryDoctorData.tel = MySosDb.convertString(data.tel);
				setPrimaryDoctorData.docMsg = MySosDb.convertString(null);

				confSetPrimaryDoctorApiDialog(true);
			}
			else {
				nextProcSet(clinicRegisterApi.webApi);
				clinicRegisterApi.webApi.setErrDspCaller(true);
				String str = getString(R.string.RelationOk, qrCodeClinicModel.clinicname);
				clinicRegisterSuccess(str);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void clinicRegisterApiError(ErrorResponse errorResponse) {
		nextProcSet(clinicRegisterApi.webApi);
		clinicRegisterApi.webApi.setErrDspCaller(true);
		clinicRegisterApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void clinicRegisterApiResponseError(JSONObject jsonObject) {}

	private void execSHGJointApi() {
		if (!checkConnected()) {
			return;
		}
		// The notification-confirm preference is set to true before the request is sent, whatever
		// the request's outcome.
		PreferenceUtil.setNotificationConfirmFlg(this, true);
		shgJointApi = new SHGJointApi(this, this, false);
		shgJointApi.execSHGJointApi(qrCodeModel, false);
	}

	@Override
	public void shgJointApiCancel(JSONObject jsonObject) {}

	@Override
	public void shgJointApiSuccessful(JSONObject response) {
		// A null response shows no message and stores nothing.
		if (response == null) {
			return;
		}

		String str = getString(R.string.Qrcode_SpecificHealthGuidance);
		clinicRegisterSuccess(str);
		// The response is saved under the SHGJoint entry after the success dialog has been shown.
		Common.saveOutServiceData(this, WebAPI.WebAPIs.SHGJoint, response);
	}

	@Override
	public void shgJointApiError(ErrorResponse errorResponse) {
		shgJointApi.webApi.setErrDspCaller(true);
		shgJointApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void shgJointApiResponseError(JSONObject jsonObject) {}

	private void execHCWJointApi() {
		if (!checkConnected()) {
			return;
		}
		PreferenceUtil.setNotificationConfirmFlg(this, true);
		hcwJointApi = new HCWJointApi(this, this, false);
		hcwJointApi.execHCWJointApi(qrCodeModel, false);
	}

	@Override
	public void hcwJointApiCancel(JSONObject jsonObject) {}

	@Override
	public void hcwJointApiSuccessful(JSONObject response) {
		// Shows the medical-worker success message and stores the response under HCWJoint. There
		// is no null check here.
		String str = getString(R.string.Qrcode_ReaderMedicalWorker);
		clinicRegisterSuccess(str);
		Common.saveOutServiceData(this, WebAPI.WebAPIs.HCWJoint, response);
	}

	@Override
	public void hcwJointApiError(ErrorResponse errorResponse) {
		hcwJointApi.webApi.setErrDspCaller(true);
		hcwJointApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void hcwJointApiResponseError(JSONObject jsonObject) {}

	private void execHCWJointTeamApi() {
		if (!checkConnected()) {
			return;
		}
		PreferenceUtil.setNotificationConfirmFlg(this, true);
		hcwJointTeamApi = new HCWJointTeamApi(this, this, false);
		hcwJointTeamApi.execHCWJointTeamApi(qrCodeTeamModel, false);
	}

	@Override
	public void hcwJointTeamApiCancel(JSONObject jsonObject) {}

	@Override
	public void hcwJointTeamApiSuccessful(JSONObject response) {
		// The PATTERN_5 dialog appears only under the same three conditions execApis tests. The
		// response is stored under HCWJointTeam in either case.
		if (Common.isTeamIdAuth(this) && !TextUtils.isEmpty(qrCodeTeamModel.teamId) && checkTeamIdMatches(qrCodeString))
			showJointTeamSuccessfulDialog("KEY_JOINT_TEAM_PATTERN_5");
		Common.saveOutServiceData(this, WebAPI.WebAPIs.HCWJointTeam, response);
	}

	@Override
	public void hcwJointTeamApiError(ErrorResponse errorResponse) {
		hcwJointTeamApi.webApi.setErrDspCaller(true);
		hcwJointTeamApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void hcwJointTeamApiResponseError(JSONObject jsonObject) {}

	private void execSendSMSApi() {
		if (!checkConnected()) {
			return;
		}
		sendSMSApi = new SendSMSApi(this, this, false);
		// The SMS goes to the mobile number carried in the team QR model.
		sendSMSApi.execSendSMSApi(qrCodeTeamModel.mobile, false);
	}

	@Override
	public void sendSMSApiCancel(JSONObject jsonObject) {}

	@Override
	public void sendSMSApiSuccessful(JSONObject sendSMSData) {
		// The SMS screen receives the raw QR string and the consent result, and its result comes
		// back under FOR_SMS_VERIFICATION.
		Intent intent = new Intent(this, SMSVerificationActivity.class);
		intent.putExtra("KEY_QR_CODE_STRING", qrCodeString);
		intent.putExtra("KEY_AGREE_FLG", mAgreeFlg);
		startActivityForResult(intent, FOR_SMS_VERIFICATION);
	}

	@Override
	public void sendSMSApiError(ErrorResponse errorResponse) {
		sendSMSApi.webApi.setErrDspCaller(true);
		sendSMSApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void sendSMSApiResponseError(JSONObject jsonObject) {}

	private void execSetPrimaryDoctorApi() {
		if (!checkConnected()) {
			return;
		}
		setPrimaryDoctorApi = new SetPrimaryDoctorApi(this, this, false);
		// Sends the data prepared in clinicRegisterApiSuccessful, so it must follow a clinic
		// registration whose primaryFlg was "1".
		setPrimaryDoctorApi.execSetPrimaryDoctorApi(setPrimaryDoctorData, false);
	}

	@Override
	public void setPrimaryDoctorApiCancel(JSONObject jsonObject) {}

	@Override
	public void setPrimaryDoctorApiSuccessful(int errorCode) {
		nextProcSet(setPrimaryDoctorApi.webApi);
		setPrimaryDoctorApi.webApi.setErrDspCaller(true);
		String str = getString(R.string.RelationOk, qrCodeClinicModel.clinicname);
		clinicRegisterSuccess(str);

	}

	@Override
	public void setPrimaryDoctorApiError(ErrorResponse errorResponse) {
		setPrimaryDoctorApi.webApi.setErrDspCaller(true);
		setPrimaryDoctorApi.webApi.ShowError(getString(R.string.SysServerErr));
	}

	@Override
	public void setPrimaryDoctorApiResponseError(JSONObject jsonObject) {}

	/**
	 * Registers a next step on the given web API that resumes scanning when that API runs it.
	 */
	void nextProcSet(WebAPI webApi)
	{
		webApi.setNextProc(new WebAPI.AfterNextProc() {
			@Override
			public void nextProc() {
				startBarcodeView();
			}
		});
	}

	@Override
	public void onPositive() {
		startBarcodeView();
	}

	@Override
	public void onPositive(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey(KEY_QR_READ)) {
				startBarcodeView();
			} else if (bundle.containsKey(KEY_QR_CLINIC)) {
				confClinicRegisterApiDialog(false, false);			// OK押下時QRデータの情報をもとにクリニック登録APIを投げる
			} else if (bundle.containsKey(KEY_QR_SHG_JOINT)) {
				confSHGJointApiDialog(false, false);				// OK押下時QRデータの情報をもとに特定保健指導連携登録APIを投げる
			} else if (bundle.containsKey(KEY_QR_HCW_JOINT)) {
				confHCWJointApiDialog(false, false);				// OK押下時QRデータの情報をもとに医療従事者連携登録APIを投げる
			} else if (bundle.containsKey(KEY_QR_PRIMARY_CARE_DOCTOR)) {
				confSetPrimaryDoctorApiDialog(false);
			} else if (bundle.containsKey(KEY_REGISTER_SUCCESS)) {
				startBarcodeView();
			} else if (bundle.containsKey("KEY_JOIN_QR_DATA_CONSENT")) {
				// Consent to the join code opens the image view with the parsed join model, and
				// its result returns under FOR_QR_CODE_JOIN.
				showDicomView(this, qrCodeJoinModel);
			}
			else if (bundle.containsKey("KEY_JOINT_TEAM_PATTERN_5")
					&& TextUtils.isEmpty(PreferenceUtil.getMailAddr(getApplicationContext()))) {
				// Reached only for PATTERN_5 when no mail address is stored; if one is stored, the
				// final branch resumes scanning, as the return under FOR_REGIST does.
				Intent intent = new Intent(this, RegisterTeamIdActivity.class);
				intent.putExtra("CALL_FROM_SMS_VERIFICATION", 0);
				intent.putExtra("CALL_NEW_REGIST_CODE", PreferenceUtil.getTenantCode(getApplicationContext()));
				startActivityForResult(intent, FOR_REGIST);
			}
			else {
				startBarcodeView();
			}
		}
	}

	@Override
	public void onNegative(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey(KEY_QR_CLINIC) ||
				bundle.containsKey(KEY_QR_SHG_JOINT) ||
				bundle.containsKey(KEY_QR_HCW_JOINT) ||
				bundle.containsKey(KEY_QR_HCW_JOINT_TEAM) ||
				bundle.containsKey(KEY_QR_PRIMARY_CARE_DOCTOR) ||
				bundle.containsKey("KEY_JOINT_TEAM_PATTERN_5") ||
				bundle.containsKey("KEY_JOIN_QR_DATA_CONSENT")) {
				startBarcodeView();
			}
		}
	}

	@Override
	public void onCancel(Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey(KEY_QR_READ) ||
				bundle.containsKey(KEY_REGISTER_SUCCESS) ||
				bundle.containsKey(KEY_QR_CLINIC) ||
				bundle.containsKey(KEY_QR_SHG_JOINT) ||
				bundle.containsKey(KEY_QR_HCW_JOINT) ||
				bundle.containsKey(KEY_QR_HCW_JOINT_TEAM) ||
				bundle.containsKey(KEY_QR_PRIMARY_CARE_DOCTOR) ||
				bundle.containsKey("KEY_JOINT_TEAM_PATTERN_5")) {
				startBarcodeView();
			}
			else {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qr_read);
		TextView title = findViewById(R.id.title);
		title.setText(R.string.Qrcode_Reader);

		ImageButton back = findViewById(R.id.img_back);
		back.setOnClickListener(preView -> finish());

		isBarcodeResult = false;
		mBarcodeView = findViewById(R.id.barcodeView);
		mBarcodeView.setStatusText("\u3000");

		mBarcodeView.decodeContinuous(barcodeCallback);
		checkCameraPermission();
	}

	/**
	 * The dialog cannot be dismissed. "Set" calls openSettings, and "Not set" closes the activity.
	 */
	private void showCameraRequiredDialog() {
		DialogData dialogData = new DialogData();
		dialogData.setMessage(getString(R.string.SettingTitle_Camera));
		dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, which) -> openSettings());
		dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), (dialog, which) -> finish());
		dialogData.setCanceled(false);

		MySOSDialogFragment mySOSDialog = MySOSDialogFragment.newInstance(dialogData);
		mySOSDialog.setCancelable(false);
		mySOSDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
	}
}
