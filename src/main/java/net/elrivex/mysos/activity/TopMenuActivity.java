/*
 * Runs the app's home menu: it inflates a grid of nine tiles plus settings, chat and call buttons,
 * shows a pressed colour on touch, and starts the matching screen on click. On creation and on
 * resume it also retries earlier uploads: the profile image, pending medicine thumbnails and a
 * picture record kept under id 0. Preference flags and retry counters steer these retries, and a
 * finished upload sets its counter to UPLOAD_RETRY_COUNTER_MAX. It fetches the server message list
 * into the local receive history and renumbers old records that the reply does not match. The
 * emergency call flow runs through dialog fragments that call back into this activity, and
 * location fixes, permission prompts, the location settings screen and saved instance state carry
 * coordinates and call arguments from step to step.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.EmergencyCallConfirmDialogFragment;
import net.elrivex.mysos.dialog.EmergencyCallDialogFragment;
import net.elrivex.mysos.dialog.EmergencyConfirmWithMapFragment;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.api.GetUserApi;
import net.elrivex.mysos.network.api.MedicineApi;
import net.elrivex.mysos.network.api.SetPictureApi;
import net.elrivex.mysos.network.api.UserApi;
import net.elrivex.mysos.network.data.FamilyData;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.data.ThumbData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.services.ScreenStateService;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.CusResizeTextView;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the callback for its dialogs, the location manager, the
 * fragment back stack, the network API classes and the layout observer, so most flows enter
 * through the overrides below rather than through direct calls.
 */
public class TopMenuActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnTouchListener, ConfirmDialogFragment.ConfirmDialogFragmentCallback, LocationListener, EmergencyCallDialogFragment.EmergencyCallDialogFragmentListener, EmergencyCallConfirmDialogFragment.EmergencyCallConfirmDialogFragmentCallback, InformationDialogFragment.InformationDialogFragmentCallback, EmergencyConfirmWithMapFragment.EmergencyConfirmWithMapFragmentCallback, FragmentManager.OnBackStackChangedListener, Common.ResponseSuccess, ViewTreeObserver.OnGlobalLayoutListener, SetPictureApi.SetPictureApiCallback, GetUserApi.GetUserApiCallback {

	public static final String TAG_APP_UPDATE = "TAG_APP_UPDATE";

	private static final String TAG_CONFIRM = "TAG_CONFIRM";
	private static final String TAG_INFORMATION = "TAG_INFORMATION";
	private static final String VALUE_LICENSE_AGREEMENT = "VALUE_LICENSE_AGREEMENT";
	private static final String VALUE_CONFIRM_NO_CONTACT = "VALUE_CONFIRM_NO_CONTACT";
	private static final String VALUE_CONFIRM_EMERGENCY_CALL_FAIL = "VALUE_CONFIRM_EMERGENCY_CALL_FAIL";
	private static final String VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT = "VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT";
	public static final String VALUE_EXEC_GOOGLE_PLAY = "VALUE_EXEC_GOOGLE_PLAY";
	private static final String VALUE_USER_STATUS_UNKNOWN = "9";

	/**
	 * Keys of the Bundle that travels from an emergency call through its timeout or failure dialog
	 * and back into retryEmergencyCall. Latitude and longitude are written together and are read
	 * only when KEY_LATITUDE is present.
	 */
	private static final String TAG_EMERGENCY_CALL = "TAG_EMERGENCY_CALL";
	private static final String KEY_PRINCIPAL = "KEY_PRINCIPAL";
	private static final String KEY_LATITUDE = "KEY_LATITUDE";
	private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
	private static final String KEY_IS_GPS_ISSUE = "KEY_IS_GPS_ISSUE";
	private static final String KEY_CURRENT_CALLBACK_ARGS = "KEY_CURRENT_CALLBACK_ARGS";
	private static final String KEY_ADDRESS = "KEY_ADDRESS";

	public static final String VALUE_WEB_RTC_START_ANSWER = "VALUE_WEB_RTC_START_ANSWER";

	private static final String TAG_INFORMATION_DIALOG = "TAG_INFORMATION_DIALOG";

	/**
	 * Activity request code. It has the same value as PERMISSION_REQUEST_CODE_WRITE_STORAGE, but
	 * that code comes back through onRequestPermissionsResult, so the two never meet in the same
	 * handler.
	 */
	private static final int REQUEST_LOCATION_SETTING = 1;

	/**
	 * Delays in milliseconds for allButtonReset. Tile 5 keeps its pressed look for 100 ms; every
	 * other tap clears at once.
	 */
	static final int RESET_NO_DEALAY = 0;
	static final int RESET_NORMAL_DEALAY = 100;

	public static String JSON_MESSAGE_ID = "messageid";
	public static String JSON_MESSAGE = "message";
	public static String JSON_HTML = "htmltext";
	public static String JSON_DATE = "date";

	/**
	 * Parts of the chat URL. An outside-service id "12" becomes "m_12" and a user id "7" becomes
	 * "u_7"; the uid list, or a uid plus a room id, is then appended to the chat base URI as query
	 * parameters.
	 */
	private static final String PREFIX_M_STR = "m_";
	private static final String PREFIX_M_FORMAT = PREFIX_M_STR + "%s";
	private static final String PREFIX_U_STR = "u_";
	private static final String PREFIX_U_FORMAT = PREFIX_U_STR + "%s";
	private static final String URL_CHAT_PARAM_FORMAT = "%s?uid=%s";
	private static final String URL_CHAT_DIRECT_PARAM_FORMAT = "%s?uid=%s&room_id=%s";

	public static final String CALLED_TOP_MENU = "CALLED_TOP_MENU";

	/** 初回起動フラグ(Bundle用) */
	public static final String BUNDLE_STATE_INIT_FLAG = "bundle_state_init_flag";
	/** ユーザ情報更新有り */
	public static final int RESULT_UPDATE_LOGIN_USER = 101;
	/** ユーザ設定 */
	private static final int REQUEST_USER_SET = 102;
	/** 認証 */
	private static final int REQUEST_OAUTH = 103;
	/** ストレージパーミッション */
	private static final int PERMISSION_REQUEST_CODE_WRITE_STORAGE = 1;
	/**
	 * Each confirm dialog carries one of the VALUE_ constants under this key, and onPositive and
	 * onNegative branch on it to tell which question was answered.
	 */
	public static final String KEY_CURRENT_CONFIRM = "KEY_CURRENT_CONFIRM";


	private static final int REQUEST_SETTING = 0;
	private static final int REQUEST_STEP = 2;
	private static final int REQUEST_MY_KARTE = 3;
	private static final int REQUEST_NEAR_BY = 4;
	private static final int REQUEST_PEDIATRIC = 5;
	private static final int REQUEST_EXAMINATION = 6;
	private static final int REQUEST_LOGIN = 7;
	private static final int PERMISSION_REQUEST_CODE_EMERGENCY_CONFIRM = 2;
	private static final int REQUEST_FIT_INSTALL = 300;

	/**
	 * These label and image views are static and are reassigned each time setupLayout inflates the
	 * layout, so they point at the views of the latest layout.
	 */
	private static CusResizeTextView homeIcon1Text;
	private static CusResizeTextView homeIcon2Text;
	private static CusResizeTextView homeIcon3Text;
	private static CusResizeTextView homeIcon4Text;
	private static CusResizeTextView homeIcon5Text;
	private static CusResizeTextView homeIcon6Text;
	private static CusResizeTextView homeIcon7Text;
	private static CusResizeTextView homeIcon8Text;
	private static CusResizeTextView homeIcon9Text;

	private static ImageView homeIcon5Image;
	private static ImageView homeIcon8ImageButton;

	private ImageView newSettingButton;

	private RelativeLayout settingIconBadge = null;
	private ImageView settingIconBadgeText = null;

	private RelativeLayout homeIcon1ImageButtonBack;
	private RelativeLayout homeIcon2ImageButtonBack;
	private RelativeLayout homeIcon3ImageButtonBack;
	private RelativeLayout homeIcon4ImageButtonBack;
	private RelativeLayout homeIcon5ImageButtonBack;
	private RelativeLayout homeIcon6ImageButtonBack;
	private RelativeLayout homeIcon7ImageButtonBack;
	private static RelativeLayout homeIcon8ImageButtonBack;
	private RelativeLayout homeIcon9ImageButtonBack;

	private ImageButton skyWayStart;

	private ImageButton chatButton;
	RelativeLayout chatIconBadge;
	private ImageView chatIconBadgeText;

	private ImageView logoImageView;

	TextView tvUserId;

	/**
	 * Set when the storage permission is refused. The next onResume shows the storage dialog once
	 * and clears the flag.
	 */
	private boolean mStorageRequired = false;
	/**
	 * Lets the medicine upload callbacks raise the retry counter at most once per upload pass,
	 * however many requests fail. uploadMedicineData clears it at the start of each pass.
	 */
	private boolean isErrorFlag = false;

	/**
	 * One twelfth of a tile's width. onWindowFocusChanged subtracts it when it shortens the first
	 * tile.
	 */
	int sideMarginBup = 0;

	View meView = null;
	private GetUserApi getUserApi;

	private LocationManager locationManager;

	private EmergencyCallDialogFragment emergencyCallDialogFragment;

	/**
	 * Set by onActivityResult on return from the location settings screen. onResume then reopens
	 * the emergency call dialog from currentCallbackArgs and clears both.
	 */
	private boolean isShowEmergencyCallDialog;

	private String mProvider;

	/**
	 * currentCallbackArgs holds the arguments of a timed-out call while the user is in location
	 * settings. currentLatitude and currentLongitude hold the last fix from onLocationChanged and
	 * survive recreation through the saved state.
	 */
	private Bundle currentCallbackArgs;
	private Double currentLatitude;
	private Double currentLongitude;
	/**
	 * Values from the map confirmation. They are kept in fields because a permission request may
	 * run between that answer and EmergencyCallStart.
	 */
	private String mAddress;
	private Double mLat;
	private Double mLon;
	private String mPri;
	private MySosDb mySosDb;

	/**
	 * dozeOnce makes the anti-doze setting run once per activity instance. dozedSw asks the
	 * following onResume to check doze mode and possibly show antiDozeAlertDialog.
	 */
	private boolean dozeOnce = false;
	private boolean dozedSw = false;
	private static String KEY_OLD_MAGNIFICATION = "KEY_OLD_MAGNIFICATION";
	/**
	 * Font scale restored from the saved state. A value of 0 means none is known, and onResume
	 * then skips its font-change check.
	 */
	float oldMagnification = 0;

	/**
	 * Stays null until the first window focus, so the tile and split-line adjustment in
	 * onWindowFocusChanged runs only once per instance.
	 */
	View splitLine = null;

	/**
	 * Set in onCreate and read by getInstance, isChatPage and createBadges. It holds the most
	 * recently created instance.
	 */
	private static TopMenuActivity instance = null;
	private PictureInfoDto pictureInfoDto;
	private SetPictureApi setPictureApi;
	private MySOSDialogFragment disclosureDialog;

	public static TopMenuActivity getInstance() {
		return instance;
	}

	/**
	 * Badge bitmaps and font. The first createFont call creates them together, and later calls
	 * reuse them.
	 */
	Bitmap newBadgeBmp 	= null;
	Bitmap noReadBmp 	= null;
	private Bitmap chatBadgeBmp = null;
	Typeface badgeFont 	= null;

	private EditText callNum = null;
	private Button videCallDebugButton = null;

	/**
	 * Set true in onResume and cleared in onPause only while the activity is finishing. onRestart
	 * rebuilds the layout only when it is false.
	 */
	volatile static boolean nowExecActivity;

	/**
	 * The steps run in order: restore state, build the layout, start the lock service, run the
	 * update check, fetch messages, then handle the team ID dialog, the picture upload and the
	 * launch extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance is set first so that static helpers such as isChatPage can reach this activity
		// during the rest of setup.
		instance = this;
		mySosDb = getMySosDb();
		topMenuStartTime = System.currentTimeMillis();
		dozeOnce = false;
		dozedSw  = false;
		fm.addOnBackStackChangedListener(this);

		// Restores the location fix, the pending call arguments and the font scale written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_LATITUDE)) {
				currentLatitude = savedInstanceState.getDouble(KEY_LATITUDE);
				currentLongitude = savedInstanceState.getDouble(KEY_LONGITUDE);
			}
			if (savedInstanceState.containsKey(KEY_CURRENT_CALLBACK_ARGS)) {
				currentCallbackArgs = savedInstanceState.getBundle(KEY_CURRENT_CALLBACK_ARGS);
			}

			if (savedInstanceState.containsKey(KEY_OLD_MAGNIFICATION)) {
				oldMagnification = savedInstanceState.getFloat(KEY_OLD_MAGNIFICATION);
			} else {
				oldMagnification = 0;
			}

			// An emergency call dialog that the fragment manager restored is dismissed with state
			// loss allowed, so it does not come back after recreation.
			DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG_EMERGENCY_CALL);
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}

		}

		// setupLayout must run before videoCall and the badge code, because both look up views in
		// the inflated layout.
		setupLayout();

		initService();

		// When forceUpdateCheck returns true, the rest of onCreate is skipped, including the
		// picture upload, the license check and the handling of launch extras.
		if (forceUpdateCheck(this, true)) {
			return;
		}
		setPassTime(-1);

		readMessageList(this);

		videoCall();

		// The team ID success dialog appears only on a launch that carries BUNDLE_STATE_INIT_FLAG
		// while the login-finish flag is still unset. Setting the flag first keeps the dialog from
		// showing again, and onInformationPositive reads its login_ok extra.
		if (getIntent().hasExtra(BUNDLE_STATE_INIT_FLAG) && !PreferenceUtil.getLoginFinish(this)) {
			PreferenceUtil.setLoginFinish(this, true);
			Bundle b = new Bundle();
			b.putBoolean("login_ok", true);
			InformationDialogFragment dialog = InformationDialogFragment.getInstance(getString(R.string.TeamIDAuthenticationOK), R.string.OK, 0, b);
			dialog.setCancelable(false);
			showDialogFragment(dialog, TAG_INFORMATION_DIALOG);
		}

		if (!TextUtils.isEmpty(PreferenceUtil.getTeamId(this))) {
			// チームID認証済みの場合のみ画像情報をアップロードする
			boolean isCall = true;

			// From Android M on, a missing storage permission is requested instead of uploading.
			// onRequestPermissionsResult then calls execSetPictureApi if the permission is
			// granted, or sets mStorageRequired if it is refused.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int grantedWriteExternalStorage = checkSelfPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (grantedWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
					isCall = false;
					requestPermissions(
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PERMISSION_REQUEST_CODE_WRITE_STORAGE);
				}
			}
			if(isCall) {
				execSetPictureApi();
			}
		}


		// Without extras, only the license check runs, and only when no update dialog is showing.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
				checkLicenseDisplayTarget(this);
			}
			return;
		}
		// A launch through the initial route records the current app version as the one whose
		// license has been shown.
		if (bundle.containsKey("INITIAL_LAUNCH_ROUTE")) {
			PreferenceUtil.setLicenseDisplayedAppVersion(this, Common.getAppVersionName(this));
		}
		// A push of type "9" with a non-empty key opens the chat for that key, unless a chat page
		// is already on top.
		if (bundle.containsKey("type") && "9".equals(bundle.getString("type"))) {
			// プッシュでのチャット受信の場合は
			if (bundle.containsKey("key") && !TextUtils.isEmpty(bundle.getString("key"))) {
				// チャットページを開く
				if (!isChatPage())
					showChatDisp(createChatUrlForPush(bundle.getString("key")));
			}
		}
		// Subtype "1" sets the redirect flag and opens the medical record screen.
		if ("1".equals(bundle.getString("subtype"))) {
			PreferenceUtil.setRedirectFlag(this, true);
			execMyKarteActivity(bundle.getString("subtype"), false);
		}

		// This extra opens the settings screen straight away.
		if (bundle.containsKey("KEY_SETTING_ACTIVITY_SCREEN_LOCK")) {
			startSettingActivity();
		}
	}

	/**
	 * Sends the profile stored in preferences through UserApi. On success it fetches the user back
	 * with execGetUserApi; on a response or network error it raises the profile retry counter that
	 * onResume compares with UPLOAD_RETRY_COUNTER_MAX.
	 */
	public void uploadProfileData() {
		FamilyData familyData = new FamilyData();
		familyData.lastname = PreferenceUtil.getLastName(this);
		familyData.firstname = PreferenceUtil.getFirstName(this);
		familyData.lastkana = PreferenceUtil.getLastKana(this);
		familyData.firstkana = PreferenceUtil.getFirstKana(this);
		familyData.sex = PreferenceUtil.getSex(this);
		familyData.birthdate = PreferenceUtil.getBirthDay(this);
		familyData.bloodtype = PreferenceUtil.getBloodType(this);
		familyData.height = PreferenceUtil.getHeight(this);
		familyData.weight = PreferenceUtil.getWeight(this);
		familyData.note = PreferenceUtil.getComment(this);

		// The image is attached only when the temporary file exists. It is loaded through
		// Common.getImageBitmap with 300, encrypted with Util.encryptFromByte and Base64-encoded
		// into url. If encryption fails, url is sent empty; if the file or the bitmap is missing,
		// url stays unset.
		String imagePath = PreferenceUtil.getTempMyImageFilePath(this);
		File file = new File(imagePath);
		if (file.exists()) {
			Bitmap baseBitmap = Common.getImageBitmap(this, imagePath, 300);
			if (baseBitmap != null) {
				byte[] bytes = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", BitmapUtil.getBytes(baseBitmap));
				if (bytes != null) {
					String str = Util.encodeBase64(bytes);
					familyData.url = str;
				} else {
					familyData.url = "";
				}
			}
		}

		if (TextUtils.isEmpty(familyData.firstname)) {
			// 名前が空の場合は、苗字を名前に格納
			familyData.firstname = familyData.lastname;
		}

		// A cancelled request neither raises the counter nor starts the follow-up fetch.
		UserApi.UserCallback callback = new UserApi.UserCallback() {
			@Override
			public void userApiSuccessful() {
				execGetUserApi();
			}

			@Override
			public void userApiResponseError(JSONObject errorJsonObject) {
				updateProfileRetryCounter();
			}

			@Override
			public void userApiError(ErrorResponse errorJsonObject) {
				updateProfileRetryCounter();
			}

			@Override
			public void userApiCancel(JSONObject canceledJsonObject) {
			}
		};

		UserApi userApi = new UserApi(this, callback, false);
		userApi.execUserApi(familyData);
	}

	/**
	 * The results of GetUserApi come back through the getUserApi overrides of this activity.
	 */
	public void execGetUserApi() {
		getUserApi = new GetUserApi(this, this, true);
		getUserApi.execGetUserApi();
	}

	/**
	 * Only a non-empty image url starts the download. Otherwise nothing more happens, and the
	 * retry counter is left as it is.
	 */
	@Override
	public void getUserApiSuccessful(FamilyData familyData) {
		if (familyData != null) {
			if (!TextUtils.isEmpty(familyData.url)) {
				new ThumbnailDownloadTask().execute(familyData);
			}
		}
	}

	@Override
	public void getUserApiResponseError(JSONObject errorJsonObject) {
		updateProfileRetryCounter();
	}

	@Override
	public void getUserApiError(ErrorResponse errorJsonObject) {
		updateProfileRetryCounter();
	}

	@Override
	public void getUserApiCancel(JSONObject canceledJsonObject) {
		// 処理なし
	}

	/**
	 * Downloads the profile image from the url the server returned and stores it encrypted in a
	 * local file. On success it stops further profile retries by setting the counter to its
	 * maximum.
	 */
	private class ThumbnailDownloadTask extends AsyncTask<FamilyData, Void, FamilyData> {

		@Override
		protected FamilyData doInBackground(FamilyData... params) {
			try {
				// Any exception, such as a bad URL or a failed read, makes the task return null,
				// and onPostExecute counts that as a failed attempt.
				FamilyData familyData = params[0];
				URL url = new URL(familyData.url);
				Bitmap bitmap;
				try (InputStream is = url.openStream()) {
					bitmap = BitmapFactory.decodeStream(is);
				}

				// A null bitmap skips the storing step but still returns the data, so it counts as
				// a success.
				if (bitmap != null) {
					byte[] bytes = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", BitmapUtil.getBytes(bitmap));
					String str = "";
					if (bytes != null) {
						str = Util.encodeBase64(bytes);
					}

					// The file is named after the user id and holds the encrypted, Base64-encoded
					// image. If encryption returns null, an empty str is written instead.
					String filename = String.valueOf(familyData.id);
					File file = FileUtil.createFile(TopMenuActivity.this, filename, str);
					String path = file != null ? file.getPath() : null;
					if (!TextUtils.isEmpty(path)) {
						// pathを保持
						PreferenceUtil.setMyImageFilePath(TopMenuActivity.this, path);

						// 次のconvert処理 暗号化+Base64エンコード
						bytes = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", path.getBytes());
						if (bytes != null) {
							str = Util.encodeBase64(bytes);
							// url now holds the encrypted local path instead of the remote
							// address. onPostExecute only checks the result for null.
							familyData.url = str;
						}
					}
				}
				return familyData;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(FamilyData familyData) {
			if (familyData == null) {
				// 異常
				updateProfileRetryCounter();
				return;
			}
			// A count of UPLOAD_RETRY_COUNTER_MAX fails the check against that maximum in onResume,
			// so a finished profile upload is not retried.
			PreferenceUtil.setProfileUploadRetryCounter(TopMenuActivity.this, Constants.UPLOAD_RETRY_COUNTER_MAX);
		}
	}

	/**
	 * Adds one attempt, so a counter of 2 becomes 3. onResume retries only while the counter is
	 * below UPLOAD_RETRY_COUNTER_MAX.
	 */
	private void updateProfileRetryCounter() {
		int count = PreferenceUtil.getProfileUploadRetryCounter(this);
		count++;
		PreferenceUtil.setProfileUploadRetryCounter(this, count);
	}

	/**
	 * Re-sends medicine images left pending in the thumb list. Each pending entry is paired with
	 * the database medicine that has the same user id and id. Its stored thumbnail is turned back
	 * into a bitmap and stored again as an encrypted local file, and each paired medicine is sent
	 * as a new record through MedicineApi.
	 */
	private void uploadMedicineData() {
		try {
			// Cleared at the start of each pass, so only the first failing request of this pass
			// raises the medicine retry counter.
			isErrorFlag = false;
			List<MedicineDto> retryMedicineDtoList = new ArrayList<MedicineDto>();
			List<ThumbData> thumbDataList = PreferenceUtil.getThumbData(this);
			if (thumbDataList != null && thumbDataList.size() > 0) {
				List<MedicineDto> medicineList = mySosDb.selectMedicineList();
				if (medicineList != null && medicineList.size() > 0) {
					// Every match is queued, even when its thumbnail is empty or cannot be
					// converted. In that case the medicine goes out with the image data it already
					// had.
					for (ThumbData thumbData : thumbDataList) {
						for (MedicineDto medicineDto : medicineList) {
							if (thumbData.userId.equals(medicineDto.getUserId()) && thumbData.id == medicineDto.getId()) {
								if (!TextUtils.isEmpty(thumbData.thumbnailData)) {
									// The stored thumbnail is Base64-decoded and passed through
									// Util.decryptToByte before it is decoded as a bitmap. If any
									// step returns null, the medicine keeps its existing image
									// data.
									byte[] bytes = Util.decodeBse64(thumbData.thumbnailData);
									if (bytes != null) {
										bytes = Util.decryptToByte("YOUR_ENCRYPTION_KEY", bytes);
										if (bytes != null) {
											Bitmap bitmap = BitmapUtil.getImage(bytes);
											if (bitmap != null) {
												String pictureData = "";
												bytes = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", BitmapUtil.getBytes(bitmap));
												if (bytes != null) {
													pictureData = Util.encodeBase64(bytes);
												}

												// The file is named by the thumb id. The image data
												// set on the medicine is the encrypted,
												// Base64-encoded file path, not the image itself.
												String filename = String.valueOf(thumbData.id);
												File file = FileUtil.createFile(TopMenuActivity.this, filename, pictureData);
												String path = file != null ? file.getPath() : null;
												if (!TextUtils.isEmpty(path)) {

													// 次のconvert処理 暗号化+Base64エンコード
													bytes = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", path.getBytes());
													if (bytes != null) {
														medicineDto.setImageData(Util.encodeBase64(bytes));
													}
												}
											}
										}
									}
								}
								retryMedicineDtoList.add(medicineDto);
							}
						}
					}
					if (retryMedicineDtoList != null && retryMedicineDtoList.size() > 0) {
						for (MedicineDto medicineDto : retryMedicineDtoList) {
							// One callback is built per medicine. Each success removes the thumb
							// entries whose id equals the id the server reports.
							MedicineApi.MedicineApiCallback callback = new MedicineApi.MedicineApiCallback() {
								@Override
								public void medicineApiSuccessful(int id) {
									// 成功
									// Thumb用データから今回の画像を削除
									List<ThumbData> tempList = PreferenceUtil.getThumbData(TopMenuActivity.this);
									// Entries are removed from a copy because tempList is still
									// being iterated; the shortened list is then written back.
									List<ThumbData> list = new ArrayList<>(tempList);
									if (tempList != null && tempList.size() > 0) {
										for (ThumbData thumbData : tempList) {
											if (thumbData.id == id) {
												list.remove(thumbData);
											}
										}
									}
									PreferenceUtil.saveThumbData(TopMenuActivity.this, list);
									PreferenceUtil.setMedicineUploadFlag(TopMenuActivity.this, true);

									// When no pending entries remain, the counter is set to the
									// maximum so onResume starts no further pass. For example,
									// with entries 4 and 9 pending, success for 4 leaves [9], and
									// success for 9 leaves [] and stops retries.
									if (list.size() == 0) {
										// すべて完了したのでリトライを止める
										PreferenceUtil.setMedicineUploadRetryCounter(TopMenuActivity.this, Constants.UPLOAD_RETRY_COUNTER_MAX);
									}
								}

								@Override
								public void medicineApiResponseError(JSONObject errorJsonObject) {
									if (!isErrorFlag) {
										isErrorFlag = true;
										updateMedicineRetryCounter();
									}
								}

								@Override
								public void medicineApiError(ErrorResponse errorJsonObject) {
									if (!isErrorFlag) {
										isErrorFlag = true;
										updateMedicineRetryCounter();
									}
								}

								@Override
								public void medicineApiCancel(JSONObject canceledJsonObject) {
								}
							};

							MedicineApi medicineApi = new MedicineApi(this, callback, true);
							// false sends each medicine as a new record rather than as an update.
							boolean isUpdate = false;
							// 新規追加
							MedicineData medicineData = createMedicineData(medicineDto);
							medicineApi.execMedicineApi(medicineData, isUpdate);
						}
					}
				} else {
					// When thumbs are pending but the database holds no medicines, nothing can be
					// matched. The pending list is cleared, and both the flag and the counter are
					// set so that retries stop.
					PreferenceUtil.saveThumbData(this, new ArrayList<>());
					PreferenceUtil.setMedicineUploadFlag(TopMenuActivity.this, true);
					PreferenceUtil.setMedicineUploadRetryCounter(TopMenuActivity.this, Constants.UPLOAD_RETRY_COUNTER_MAX);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * お薬データ作成
	 */
	private MedicineData createMedicineData(MedicineDto medicineDto) {
		// Copies a medicine row into the request object. Each text field goes through
		// MySosDb.convertString; the id and the prescription id are copied as they are.
		MedicineData medicineData = new MedicineData();
		medicineData.id = medicineDto.getId();
		medicineData.prescriptionId = medicineDto.getPrescriptionId();
		medicineData.name = MySosDb.convertString(medicineDto.getMedicineName());
		medicineData.dose = MySosDb.convertString(medicineDto.getDose());
		medicineData.doseUnit = MySosDb.convertString(medicineDto.getDoseUnit());
		medicineData.usage = MySosDb.convertString(medicineDto.getUsage());
		medicineData.usageInfo = MySosDb.convertString(medicineDto.getUsageInfo());
		medicineData.medicinecomment = MySosDb.convertString(medicineDto.getMedicinecomment());
		medicineData.dispense = MySosDb.convertString(medicineDto.getDispense());
		medicineData.dispenseUnit = MySosDb.convertString(medicineDto.getDispenseUnit());
		medicineData.comment = MySosDb.convertString(medicineDto.getComment());
		medicineData.imageData = MySosDb.convertString(medicineDto.getImageData());
		return medicineData;
	}

	/**
	 * Counterpart of updateProfileRetryCounter for medicine uploads. Thanks to isErrorFlag, the
	 * medicine callbacks call it at most once per pass.
	 */
	private void updateMedicineRetryCounter() {
		int count = PreferenceUtil.getMedicineUploadRetryCounter(this);
		count++;
		PreferenceUtil.setMedicineUploadRetryCounter(this, count);
	}

	/**
	 * Completes the server's reply with the fields of the pending record that execSetPictureApi
	 * read, and stores the result as a new local picture record. It then deletes the pending
	 * record with id 0 and removes the temporary upload files. It depends on the pictureInfoDto
	 * field having been set before the request was sent.
	 */
	@Override
	public void setPictureApiSuccessful(PictureData pictureData) {

		pictureData.type = pictureInfoDto.getPictureInfoType();
		pictureData.hospitalFlg = pictureInfoDto.getHospitalFlg();
		// Kept in seconds, as sent and as the year lists compare; the pending row may hold milliseconds.
		pictureData.date = createPictureData(pictureInfoDto).date;
		pictureData.category = pictureInfoDto.getCategory();
		pictureData.hospitalName = pictureInfoDto.getHospitalName();
		pictureData.department = pictureInfoDto.getDepartment();

		List<PictureInfoImageItem> sharedInfoImageList = new ArrayList<>();

		// All five slots are added here, even empty ones, whereas createSharedInfoImageItem keeps
		// only filled slots. A slot's id is set only when its id text is non-empty.
		PictureInfoImageItem item1 = new PictureInfoImageItem();
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureId_1())) {
			item1.setId(Integer.parseInt(pictureInfoDto.getPictureId_1()));
		}
		item1.setType(pictureInfoDto.getPictureType_1());
		item1.setPictureOriginal(pictureInfoDto.getPictureOriginal_1());
		item1.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_1());
		item1.setPdfFilePath(pictureInfoDto.getPdfFilePath_1());
		item1.setComment(pictureInfoDto.getComment_1());
		item1.setSize(pictureInfoDto.getSize_1());
		sharedInfoImageList.add(item1);

		PictureInfoImageItem item2 = new PictureInfoImageItem();
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureId_2())) {
			item2.setId(Integer.parseInt(pictureInfoDto.getPictureId_2()));

		}
		item2.setType(pictureInfoDto.getPictureType_2());
		item2.setPictureOriginal(pictureInfoDto.getPictureOriginal_2());
		item2.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_2());
		item2.setPdfFilePath(pictureInfoDto.getPdfFilePath_2());
		item2.setComment(pictureInfoDto.getComment_2());
		item2.setSize(pictureInfoDto.getSize_2());
		sharedInfoImageList.add(item2);

		PictureInfoImageItem item3 = new PictureInfoImageItem();
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureId_3())) {
			item3.setId(Integer.parseInt(pictureInfoDto.getPictureId_3()));
		}
		item3.setType(pictureInfoDto.getPictureType_3());
		item3.setPictureOriginal(pictureInfoDto.getPictureOriginal_3());
		item3.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_3());
		item3.setPdfFilePath(pictureInfoDto.getPdfFilePath_3());
		item3.setComment(pictureInfoDto.getComment_3());
		item3.setSize(pictureInfoDto.getSize_3());
		sharedInfoImageList.add(item3);

		PictureInfoImageItem item4 = new PictureInfoImageItem();
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureId_4())) {
			item4.setId(Integer.parseInt(pictureInfoDto.getPictureId_4()));
		}
		item4.setType(pictureInfoDto.getPictureType_4());
		item4.setPictureOriginal(pictureInfoDto.getPictureOriginal_4());
		item4.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_4());
		item4.setPdfFilePath(pictureInfoDto.getPdfFilePath_4());
		item4.setComment(pictureInfoDto.getComment_4());
		item4.setSize(pictureInfoDto.getSize_4());
		sharedInfoImageList.add(item4);

		PictureInfoImageItem item5 = new PictureInfoImageItem();
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureId_5())) {
			item5.setId(Integer.parseInt(pictureInfoDto.getPictureId_5()));
		}
		item5.setType(pictureInfoDto.getPictureType_5());
		item5.setPictureOriginal(pictureInfoDto.getPictureOriginal_5());
		item5.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_5());
		item5.setPdfFilePath(pictureInfoDto.getPdfFilePath_5());
		item5.setComment(pictureInfoDto.getComment_5());
		item5.setSize(pictureInfoDto.getSize_5());
		sharedInfoImageList.add(item5);

		pictureData.sharedInfoImageList = sharedInfoImageList;

		MySosDb mySosDb = this.mySosDb;

		// This local pictureInfoDto shadows the field. It is the record built from the server
		// reply, while the field still holds the pending one.
		PictureInfoDto pictureInfoDto = mySosDb.createPictureInfoDto(this, pictureData);
		mySosDb.insertPictureInfo(pictureInfoDto);
		List<String> idList = new ArrayList<>();
		// The pending record lives under id 0, the same id that execSetPictureApi reads.
		idList.add(String.valueOf(0));

		getMySosDb().deletePictureInfo(idList);
		// A failure while deleting the temporary files is only printed, because the new record has
		// already been saved.
		try {
			// 一時ファイルの削除
			FileUtil.deleteFile(setPictureApi.webApi.tempFileList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 共有情報画像詳細情報作成
	 */
	private List<PictureInfoImageItem> createSharedInfoImageItem(PictureInfoDto pictureInfoDto) {
		// Builds the image list sent to the server from the five numbered slots. A slot is kept
		// only when its original, thumbnail or comment is non-empty, and a kept slot's id is
		// parsed with Integer.parseInt, so it must hold a number. For example, comments only in
		// slots 1 and 3 give a list of two items.
		List<PictureInfoImageItem> sharedInfoImageItemList = new ArrayList<>();
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_1()) ||
				!TextUtils.isEmpty(pictureInfoDto.getPictureThumbnail_1()) ||
				!TextUtils.isEmpty(pictureInfoDto.getComment_1())) {
			PictureInfoImageItem sharedInfoImageItem = new PictureInfoImageItem();
			sharedInfoImageItem.setViewType(1);
			sharedInfoImageItem.setId(Integer.parseInt(pictureInfoDto.getPictureId_1()));
			sharedInfoImageItem.setPictureOriginal(pictureInfoDto.getPictureOriginal_1());
			sharedInfoImageItem.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_1());
			sharedInfoImageItem.setPdfFilePath(pictureInfoDto.getPdfFilePath_1());
			sharedInfoImageItem.setComment(pictureInfoDto.getComment_1());
			sharedInfoImageItem.setSize(pictureInfoDto.getSize_1());
			sharedInfoImageItemList.add(sharedInfoImageItem);
		}
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_2()) ||
				!TextUtils.isEmpty(pictureInfoDto.getPictureThumbnail_2()) ||
				!TextUtils.isEmpty(pictureInfoDto.getComment_2())) {
			PictureInfoImageItem sharedInfoImageItem = new PictureInfoImageItem();
			sharedInfoImageItem.setViewType(1);
			sharedInfoImageItem.setId(Integer.parseInt(pictureInfoDto.getPictureId_2()));
			sharedInfoImageItem.setPictureOriginal(pictureInfoDto.getPictureOriginal_2());
			sharedInfoImageItem.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_2());
			sharedInfoImageItem.setPdfFilePath(pictureInfoDto.getPdfFilePath_2());
			sharedInfoImageItem.setComment(pictureInfoDto.getComment_2());
			sharedInfoImageItem.setSize(pictureInfoDto.getSize_2());
			sharedInfoImageItemList.add(sharedInfoImageItem);
		}
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_3()) ||
				!TextUtils.isEmpty(pictureInfoDto.getPictureThumbnail_3()) ||
				!TextUtils.isEmpty(pictureInfoDto.getComment_3())) {
			PictureInfoImageItem sharedInfoImageItem = new PictureInfoImageItem();
			sharedInfoImageItem.setViewType(1);
			sharedInfoImageItem.setId(Integer.parseInt(pictureInfoDto.getPictureId_3()));
			sharedInfoImageItem.setPictureOriginal(pictureInfoDto.getPictureOriginal_3());
			sharedInfoImageItem.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_3());
			sharedInfoImageItem.setPdfFilePath(pictureInfoDto.getPdfFilePath_3());
			sharedInfoImageItem.setComment(pictureInfoDto.getComment_3());
			sharedInfoImageItem.setSize(pictureInfoDto.getSize_3());
			sharedInfoImageItemList.add(sharedInfoImageItem);
		}
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_4()) ||
				!TextUtils.isEmpty(pictureInfoDto.getPictureThumbnail_4()) ||
				!TextUtils.isEmpty(pictureInfoDto.getComment_4())) {
			PictureInfoImageItem sharedInfoImageItem = new PictureInfoImageItem();
			sharedInfoImageItem.setViewType(1);
			sharedInfoImageItem.setId(Integer.parseInt(pictureInfoDto.getPictureId_4()));
			sharedInfoImageItem.setPictureOriginal(pictureInfoDto.getPictureOriginal_4());
			sharedInfoImageItem.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_4());
			sharedInfoImageItem.setPdfFilePath(pictureInfoDto.getPdfFilePath_4());
			sharedInfoImageItem.setComment(pictureInfoDto.getComment_4());
			sharedInfoImageItem.setSize(pictureInfoDto.getSize_4());
			sharedInfoImageItemList.add(sharedInfoImageItem);
		}
		if (!TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_5()) ||
				!TextUtils.isEmpty(pictureInfoDto.getPictureThumbnail_5()) ||
				!TextUtils.isEmpty(pictureInfoDto.getComment_5())) {
			PictureInfoImageItem sharedInfoImageItem = new PictureInfoImageItem();
			sharedInfoImageItem.setViewType(1);
			sharedInfoImageItem.setId(Integer.parseInt(pictureInfoDto.getPictureId_5()));
			sharedInfoImageItem.setPictureOriginal(pictureInfoDto.getPictureOriginal_5());
			sharedInfoImageItem.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_5());
			sharedInfoImageItem.setPdfFilePath(pictureInfoDto.getPdfFilePath_5());
			sharedInfoImageItem.setComment(pictureInfoDto.getComment_5());
			sharedInfoImageItem.setSize(pictureInfoDto.getSize_5());
			sharedInfoImageItemList.add(sharedInfoImageItem);
		}

		return sharedInfoImageItemList;
	}

	/**
	 * 未送信の画像情報をアップロードする
	 */
	public void execSetPictureApi() {
		// Reads the pending picture record with id 0 and, if one exists, sends it through
		// SetPictureApi. The record stays in the pictureInfoDto field because
		// setPictureApiSuccessful reads it when the reply arrives.
		int infoId = 0;
		pictureInfoDto = mySosDb.selectPictureInfo(String.valueOf(infoId));
		if (pictureInfoDto != null) {
			// The empty_picture drawable is encrypted and Base64-encoded once. If the conversion
			// fails, the placeholder stays an empty string.
			Drawable drawable = getResources().getDrawable(R.drawable.empty_picture);
			Bitmap bitmap = BitmapUtil.drawableToBitmap(drawable);
			String emptyImg = "";
			if (bitmap != null) {
				byte[] bytes = Util.encryptFromByte("YOUR_ENCRYPTION_KEY", BitmapUtil.getBytes(bitmap));
				if (bytes != null) {
					emptyImg = Util.encodeBase64(bytes);
				}
			}
			// コメントのみでoriginalが空の画像には空画像を設定する
			if (!TextUtils.isEmpty(pictureInfoDto.getComment_1()) && TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_1())) {
				pictureInfoDto.setPictureOriginal_1(emptyImg);
			}
			if (!TextUtils.isEmpty(pictureInfoDto.getComment_2()) && TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_2())) {
				pictureInfoDto.setPictureOriginal_2(emptyImg);
			}
			if (!TextUtils.isEmpty(pictureInfoDto.getComment_3()) && TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_3())) {
				pictureInfoDto.setPictureOriginal_3(emptyImg);
			}
			if (!TextUtils.isEmpty(pictureInfoDto.getComment_4()) && TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_4())) {
				pictureInfoDto.setPictureOriginal_4(emptyImg);
			}
			if (!TextUtils.isEmpty(pictureInfoDto.getComment_5()) && TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_5())) {
				pictureInfoDto.setPictureOriginal_5(emptyImg);
			}

			// The placeholder must be filled in before createPictureData runs, because that method
			// keeps only slots whose original, thumbnail or comment is set.
			setPictureApi = new SetPictureApi(this, this, true);
			PictureData pictureData = createPictureData(pictureInfoDto);
			setPictureApi.execSetPictureApi(pictureData, false);
		}
	}

	/**
	 * The error and cancel callbacks leave the pending record in place, so the next
	 * execSetPictureApi, from onCreate or after a storage grant, sends it again.
	 */
	@Override
	public void setPictureApiResponseError(JSONObject errorJsonObject) {
	}

	@Override
	public void setPictureApiError(ErrorResponse errorJsonObject) {
	}

	@Override
	public void setPictureApiCancel(JSONObject canceledJsonObject) {
	}

	/**
	 * 画像情報を作成
	 */
	private PictureData createPictureData(PictureInfoDto pictureInfoDto) {
		// Converts the record's date to seconds. Values above 2147500000 are taken as milliseconds
		// and divided by 1000, so "1600000000000" becomes 1600000000 while "1600000000" stays as
		// it is, and an empty date gives "0". The id text must parse as an integer.
		PictureData pictureData = new PictureData();
		pictureData.id = Integer.parseInt(pictureInfoDto.getId());
		pictureData.type = String.valueOf(pictureInfoDto.getPictureInfoType());

		long tempDate = 0;
		if (!android.text.TextUtils.isEmpty(pictureInfoDto.getDate())) {
			tempDate = Long.parseLong(pictureInfoDto.getDate());
			if (tempDate > 2147500000L) { // ミリ秒の場合は秒に変換
				tempDate = (tempDate / 1000L);
			}
		}
		pictureData.date = String.valueOf(tempDate);
		pictureData.category = pictureInfoDto.getCategory();
		pictureData.hospitalName = pictureInfoDto.getHospitalName();
		pictureData.department = pictureInfoDto.getDepartment();
		List<PictureInfoImageItem> sharedInfoImageList = createSharedInfoImageItem(pictureInfoDto);
		pictureData.sharedInfoImageList = sharedInfoImageList;
		return pictureData;
	}

	/**
	 * Only the team ID success dialog from onCreate carries login_ok. If the basic info is
	 * incomplete, it opens the basic info screen under REQUEST_FIT_INSTALL, whose result may then
	 * ask for the fitness app.
	 */
	@Override
	public void onInformationPositive(Bundle args) {
		if (args != null && args.getBoolean("login_ok") && checkBasicInfoNotComplete()) {
			Intent intent = new Intent(getApplication(), BasicInfoActivity.class);
			startActivityForResult(intent, REQUEST_FIT_INSTALL);
		}
	}

	/**
	 * Reads "MessageFlag" from the "MessageKey" preferences; the value is true when it has never
	 * been written.
	 */
	public static boolean getFirstFlg(final Context context) {
		final SharedPreferences pref = context.getSharedPreferences("MessageKey",
				Context.MODE_PRIVATE);

		return Boolean.valueOf(pref.getBoolean("MessageFlag", true));
	}

	/**
	 * When true, readMessageList asks for messages from id 0, and updateReceiveMessage gives each
	 * message a random id.
	 */
	public static boolean OVER_999_TEST = false;
	/**
	 * Only a finishing pause clears the flag; an ordinary pause keeps it set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing())
			nowExecActivity = false;
	}

	@Override
	protected void onRestart() {
		// Reapplies the locale and rebuilds the layout only when nowExecActivity is false.
		super.onRestart();
		if(!TopMenuActivity.nowExecActivity) {
			Common.UpdateLocale(this);
			setupLayout();
		}
	}

	/**
	 * Inflates the layout and binds every view, listener and tile size. It runs again from
	 * onRestart and onActivityResult, so nothing in it may assume it runs only once.
	 */
	private void setupLayout() {
		setContentView(R.layout.activity_top);
		meView = getWindow().getDecorView();

		homeIcon1ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon1_back);
		homeIcon1Text = (CusResizeTextView) findViewById(R.id.home_icon1_text);
		homeIcon2ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon2_back);
		homeIcon2Text = (CusResizeTextView) findViewById(R.id.home_icon2_text);
		homeIcon3ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon3_back);
		homeIcon3Text = (CusResizeTextView) findViewById(R.id.home_icon3_text);
		homeIcon4ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon4_back);
		homeIcon4Text = (CusResizeTextView) findViewById(R.id.home_icon4_text);
		homeIcon5ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon5_back);
		homeIcon5Image = (ImageView) findViewById(R.id.home_icon5_img);
		homeIcon5Text = (CusResizeTextView) findViewById(R.id.home_icon5_text);
		homeIcon6ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon6_back);
		homeIcon6Text = (CusResizeTextView) findViewById(R.id.home_icon6_text);
		homeIcon7ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon7_back);
		homeIcon7Text = (CusResizeTextView) findViewById(R.id.home_icon7_text);
		homeIcon8ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon8_back);
		homeIcon8Text = (CusResizeTextView)  findViewById(R.id.home_icon8_text);
		homeIcon9ImageButtonBack = (RelativeLayout) findViewById(R.id.home_icon9_back);
		homeIcon9Text = (CusResizeTextView)  findViewById(R.id.home_icon9_text);
		homeIcon8ImageButton = (ImageView) findViewById(R.id.home_icon8_img);

		newSettingButton = (ImageView)findViewById(R.id.home_setting_img);

		settingIconBadge = (RelativeLayout)findViewById(R.id.receive_badge);
		settingIconBadgeText = (ImageView)findViewById(R.id.receive_badge_text);
		// The settings badge starts hidden; Util.settingBadgeCtrl decides later, from
		// onWindowFocusChanged.
		settingIconBadge.setVisibility(View.INVISIBLE);

		skyWayStart = (ImageButton)findViewById(R.id.sky_way);

		chatButton = (ImageButton) findViewById(R.id.bar_chat);
		chatIconBadge = (RelativeLayout) findViewById(R.id.chat_badge);
		// Runs before chatIconBadgeText is found, which works because switchChatBadge touches only
		// chatIconBadge and chatButton.
		switchChatBadge(false);
		chatIconBadgeText = (ImageView)findViewById(R.id.chat_badge_text);

        homeIcon1ImageButtonBack.setOnClickListener(this);
		homeIcon2ImageButtonBack.setOnClickListener(this);
		homeIcon3ImageButtonBack.setOnClickListener(this);
		homeIcon4ImageButtonBack.setOnClickListener(this);
		homeIcon5ImageButtonBack.setOnClickListener(this);
		homeIcon6ImageButtonBack.setOnClickListener(this);
		homeIcon7ImageButtonBack.setOnClickListener(this);
		homeIcon8ImageButtonBack.setOnClickListener(this);
		homeIcon9ImageButtonBack.setOnClickListener(this);
		newSettingButton.setOnClickListener(this);
		settingIconBadge.setOnClickListener(this);

		homeIcon1ImageButtonBack.setOnTouchListener(this);
		homeIcon2ImageButtonBack.setOnTouchListener(this);
		homeIcon3ImageButtonBack.setOnTouchListener(this);
		homeIcon4ImageButtonBack.setOnTouchListener(this);
		homeIcon5ImageButtonBack.setOnTouchListener(this);
		homeIcon6ImageButtonBack.setOnTouchListener(this);
		homeIcon7ImageButtonBack.setOnTouchListener(this);
		homeIcon8ImageButtonBack.setOnTouchListener(this);
		homeIcon9ImageButtonBack.setOnTouchListener(this);

		skyWayStart.setOnClickListener(this);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int mrg = getResources().getDimensionPixelSize(
				R.dimen.sideMargin);
		// Each tile is a third of the screen width less both side margins: with 1080 px and a 30
		// px margin, (1080 - 60) / 3 = 340, and sideMarginBup becomes 340 / 12 = 28.
		int buttnWidth = (displayMetrics.widthPixels - mrg * 2) / 3;
		TableRow.LayoutParams lp = (TableRow.LayoutParams) findViewById(R.id.home_icon1_back)
				.getLayoutParams();
		// The first tile's params are adjusted from its own right margin and then shared by all
		// nine tiles. A right margin of 20 gives margins of 10 left, 20 right and 28 bottom.
		lp.setMargins((int) (lp.rightMargin*0.5),
				0, (int) (lp.rightMargin * 1.0),
				(int) (lp.rightMargin * 1.4)
		);

		sideMarginBup = buttnWidth / 12;

		homeIcon1ImageButtonBack.setLayoutParams(lp);
		homeIcon2ImageButtonBack.setLayoutParams(lp);
		homeIcon3ImageButtonBack.setLayoutParams(lp);
		homeIcon4ImageButtonBack.setLayoutParams(lp);
		homeIcon5ImageButtonBack.setLayoutParams(lp);
		homeIcon6ImageButtonBack.setLayoutParams(lp);
		homeIcon7ImageButtonBack.setLayoutParams(lp);
		homeIcon8ImageButtonBack.setLayoutParams(lp);
		homeIcon9ImageButtonBack.setLayoutParams(lp);

		logoImageView = (ImageView) findViewById(R.id.logo_imageView);

		// The onGlobalLayout of this listener does nothing.
		logoImageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Loads the tile 7 label and icon, which depend on whether a wearable is linked.
		switchWearableContent();

		updateTenamtName(PreferenceUtil.getTenantName(this));
	}


	public void updateTenamtName(String tenantName)
	{
		TextView tv = ((TextView)findViewById(R.id.top_tenant_name));
		tv.setText(tenantName);
	}

	/**
	 * Shows the pressed look on the touched tile. ACTION_DOWN switches to the press colour, and
	 * for tile 5 also to the pushed image; any later event except ACTION_UP restores the normal
	 * look once chkIconOutSide reports the finger has left. Returning false lets the click reach
	 * onClick, whose allButtonReset restores the colours after a tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CusResizeTextView textView = null;
		ImageView iv = null;
		int color = Util.getColorEx(getApplicationContext(),
				R.color.top_menu_text);
		// Press colour for every tile except tile 5, which replaces it below.
		int pushColor = 0xFFE9004C;

		// Tile 5 has its own press and normal colours and an image to swap; the other tiles change
		// their text colour only.
		if (v.getId() == R.id.home_icon5_back) {
			textView = homeIcon5Text;
			iv = homeIcon5Image;
			pushColor = Util.getColorEx(getApplicationContext(),
					R.color.top_menu_push_yellow);
			color = Util.getColorEx(getApplicationContext(), R.color.white);
		} else if (v.getId() == R.id.home_icon1_back) {
			textView = homeIcon1Text;
		} else if (v.getId() == R.id.home_icon2_back) {
			textView = homeIcon2Text;
		} else if (v.getId() == R.id.home_icon3_back) {
			textView = homeIcon3Text;
		} else if (v.getId() == R.id.home_icon4_back) {
			textView = homeIcon4Text;
		} else if (v.getId() == R.id.home_icon6_back) {
			textView = homeIcon6Text;
		} else if (v.getId() == R.id.home_icon7_back) {
			textView = homeIcon7Text;
		} else if (v.getId() == R.id.home_icon8_back) {
			textView = homeIcon8Text;
		} else if (v.getId() == R.id.home_icon9_back) {
			textView = homeIcon9Text;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (iv != null) {
				iv.setImageResource(R.drawable.home_icon_01_push);
			}
			textView.setTextColor(pushColor);
		} else if (event.getAction() != MotionEvent.ACTION_UP && chkIconOutSide(event, (RelativeLayout) v)) {
			if (iv != null) {
				iv.setImageResource(R.drawable.home_icon_01);
			}
			textView.setTextColor(color);
		}
		return false;
	}

	/**
	 * Returns false only for ACTION_MOVE while the tile still reports the pressed state. Any other
	 * action, or a move after the pressed state is lost, counts as outside; ACTION_CANCEL, for
	 * example, returns true.
	 */
	boolean chkIconOutSide(MotionEvent event, RelativeLayout relLayt) {

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int[] states = relLayt.getDrawableState();
			int cnt = 0;
			for (int state : states) {
				if (state == android.R.attr.state_pressed) {
					cnt++;
				}
			}
			if (cnt >= 1) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private void skyWayAllCancel(View v) {
		PreferenceUtil.eCodeListClass allEcList
				= PreferenceUtil.getAcceptedEcodes(getApplicationContext());
		WebAPI webAPI = new WebAPI(getApplicationContext());
		if (!allEcList.eList.isEmpty()) {
			for (Map.Entry<String, PreferenceUtil.eCodeListInf> pt : allEcList.eList.entrySet()) {
			}
		}
	}

	/**
	 * Routes each tile and bar button to its screen, then restores all tile colours through
	 * allButtonReset. Only tile 5 sets the reset delay to 100 ms.
	 */
	@Override
	public void onClick(final View v) {
		int delay = RESET_NO_DEALAY;
		switch (v.getId()) {
			case R.id.home_icon1_back: {
				// Common.editMode is set before the screens of tiles 1, 3 and 5 and the medical
				// record open.
				Common.editMode.set(true);
				startStep2();
				break;
			}
			case R.id.home_icon2_back: {
				// 子供の救急
				startPediatricEmergencyActivity();
				break;
			}
			case R.id.home_icon3_back: // NearBy
				Common.editMode.set(true);
				startNearbyActivity();
				break;
			case R.id.home_icon4_back: {
				callMyKarte();
				break;
			}
			case R.id.home_icon5_back:
			{
				Common.editMode.set(true);
				delay = TopMenuActivity.RESET_NORMAL_DEALAY;
				callGetSosMapEnable();
				break;
			}
			case R.id.home_icon6_back:
				// An empty team ID leads to account registration; otherwise the examination screen
				// opens.
				if (PreferenceUtil.getTeamId(this).equals("")) {
					// チームID未登録の場合はアカウント登録画面
					startExaminationAccountRegistActivity();
				} else {
					startMedicalExaminationActivity();
				}
				break;
			case R.id.home_icon7_back:
			{
				// Without a wearable icon, the built-in activity screen is used, gated by complete
				// basic info and by the fitness app being installed. With an icon, the linked app
				// is launched by the package name stored as the wearable scheme.
				if (PreferenceUtil.getWearableIcon(this).equals(""))
				{
					if (checkBasicInfoNotComplete()) {
						// 基本情報画面
						startBasicInfoActivity();
					} else if (!Common.isGoogleFitInstalled(this)) {
						// Google Fit アプリをインストールするダイアログを表示
						showRequireGoogleFitDialog();
					} else {
						// 歩数チェック画面
						startActiveMeterActivity();
					}
				}
				else
				{
					onApplicationCoop( PreferenceUtil.getWearableSheme(this));
				}
				break;
			}
			case R.id.home_icon8_back: {
				if (checkBasicInfoNotComplete()) {
					// 基本情報画面
					startBasicInfoActivity();
				} else {
					// ランキング画面
					startActiveRankingActivity();
				}
				break;
			}
			case R.id.home_icon9_back: {
				onApplicationCoop("jp.co.lc.karadakawarunavi");
				break;
			}
			case R.id.home_setting_img:
			case R.id.receive_badge:
				// let's go setting activity.
				startSettingActivity();
				Util.delayAlfaBack(v);
				break;

			case R.id.sky_way:
				startSkyWayCall();
				break;

			case R.id.bar_chat: {
				// The chat button stays disabled for 2 seconds after a tap, so repeated taps
				// cannot open several chat screens.
				v.setEnabled(false);
				showChatDisp(createChatUrl());
				new Handler(Looper.myLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 2 * 1000);
				v.setOnClickListener(this);
				break;
			}
			default:
				break;
		}
		allButtonReset(delay);
	}

	/**
	 * Joins each outside-service id as "m_<id>" and the user as "u_<id>", separated by "@". For
	 * ids 12 and 34 and user 7 this gives uid=m_12@m_34@u_7. Entries that fail to parse or have no
	 * id are skipped.
	 */
	private String createChatUrl() {
		StringBuilder uid = new StringBuilder();
		String[] outSvcInfoArray = PreferenceUtil.getOutServiceInfoArray(this);
		for(int i = 0; i < outSvcInfoArray.length; i++) {
			String mid;
			try {
				mid = PreferenceUtil.getOutServiceInfoElement(outSvcInfoArray[i], "mysosoutid");
				if (!TextUtils.isEmpty(mid)) {
					uid.append(String.format(PREFIX_M_FORMAT, mid));
					if (i != outSvcInfoArray.length - 1)
						uid.append("@");
				}
			} catch (JSONException e) {
				LogEx.d("MySOS", Log.getStackTraceString(e));
			}
		}
		// The separator before the user part is added only when at least one outside-service id
		// was written.
		if (uid.length() > 0 ) {
			uid.append("@");
		}
		uid.append(String.format(PREFIX_U_FORMAT, PreferenceUtil.getUserId(this)));
		String str = String.format(URL_CHAT_PARAM_FORMAT, getString(R.string.chat_base_uri), uid.toString());

		return Uri.parse(str).toString();
	}

	/**
	 * A key that starts with "m_" is used as the uid itself. Any other key is a room id and is
	 * sent with the user's own "u_" id, so key "55" and user 7 give uid=u_7&room_id=55.
	 */
	private String createChatUrlForPush(String room_id) {
		if (room_id.startsWith(PREFIX_M_STR)) {
			return Uri.parse(String.format(URL_CHAT_PARAM_FORMAT, getString(R.string.chat_base_uri), room_id)).toString();
		} else {
			return Uri.parse(String.format(URL_CHAT_DIRECT_PARAM_FORMAT, getString(R.string.chat_base_uri), String.format(PREFIX_U_FORMAT, PreferenceUtil.getUserId(this)), room_id)).toString();
		}
	}

	private void showChatDisp(String url) {
		Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
		intent.putExtra("chat_url", url);
		startActivity(intent);
	}


	public void switchChatBadge(boolean isDisp) {
		// There is nothing to switch before setupLayout has found the badge.
		if (chatIconBadge == null) return;
		// When the chat button is hidden, the badge is hidden whatever isDisp is, and the stored
		// chat notification and the NOTIFICATION_SUMMARY_ID notification are cleared.
		if (chatButton != null && chatButton.getVisibility() != View.VISIBLE) {
			// チャットボタンが非表示なら、通知も消す
			Common.notifyDel(this, Common.NOTIFICATION_SUMMARY_ID);
			PreferenceUtil.saveChatNotification(this, false);
			PreferenceUtil.removeChatNotification(this);
			isDisp = false;
		}
		chatIconBadge.setVisibility(
				(isDisp ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE));
	}

	/**
	 * Runs on the UI thread and draws the chat badge only once the badge view has a size;
	 * otherwise it waits for the next layout pass. createFont sizes its bitmaps from a view, and
	 * Bitmap.createBitmap rejects a width or height of zero.
	 */
	public void updateChatBadge() {
		runOnUiThread(() -> {
			if (chatIconBadge == null) return;
			if (chatIconBadge.getWidth() > 0
					&& chatIconBadge.getHeight() > 0) {
				createBadges();
			} else {
				// レイアウト確定後にバッジを作成する
				chatIconBadge.getViewTreeObserver()
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// The listener removes itself after one pass; the removal method was
						// renamed in API 16.
						if (Build.VERSION.SDK_INT >= 16) {
							chatIconBadge.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							chatIconBadge.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						runOnUiThread(() -> {
							createBadges();
						});
					}
				});
			}
		});
	}

	/**
	 * createFont does work only on its first call, so the bitmaps keep the size of whichever view
	 * reached it first; onWindowFocusChanged calls it with the settings badge before this method
	 * runs. The "N" mark is drawn, and the badge is shown or hidden according to the stored chat
	 * notification state.
	 */
	final void createBadges() {
		createFont(chatIconBadge);
		Util.drawText(instance, badgeFont, chatBadgeBmp, chatIconBadgeText, "BrownStd-Bold.otf", "N", Util.TEXT_DRAW_MODE.CENTER, Util.getColorEx(instance, R.color.badge_default_color));
		switchChatBadge(PreferenceUtil.isChatNotification(instance));
	}

	/**
	 * Handles a chat push delivered while the activity already exists. Unlike onCreate, it ignores
	 * the subtype and settings extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;
		if (bundle.containsKey("type") && "9".equals(bundle.getString("type"))) {
			// プッシュでのチャット受信の場合は
			if (bundle.containsKey("key") && !TextUtils.isEmpty(bundle.getString("key"))) {
				// チャットページを開く
				if (!isChatPage())
					showChatDisp(createChatUrlForPush(bundle.getString("key")));
			}
		}
	}

	/**
	 * getLaunchIntentForPackage returns null for an app that is not installed, so setFlags throws
	 * and the catch block opens that package's details page in the store instead.
	 */
	private void onApplicationCoop(String intentTarget) {
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage(intentTarget);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			Uri googlePlayUri = Uri.parse("market://details?id=" + intentTarget);
			Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW, googlePlayUri);
			intentGooglePlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentGooglePlay);
		}
	}

	/**
	 * Without team ID authentication, the login screen opens under REQUEST_LOGIN. When it returns
	 * RESULT_UPDATE_LOGIN_USER, onActivityResult calls this method again, and it then opens the
	 * medical record.
	 */
	void callMyKarte() {
		Common.editMode.set(true);
		// マイカルテ
		Intent intent;
		int reqCd;
		if (!Common.isTeamIdAuth(this)) {
			// チームID未認証の場合はログイン画面
			intent = new Intent(getApplicationContext(), TeamAuthenticationActivity.class);
			reqCd = REQUEST_LOGIN;

		} else {
			intent = new Intent(getApplicationContext(), MyKarteActivity.class);
			reqCd = REQUEST_MY_KARTE;
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResultEx(intent, reqCd);
	}

	/**
	 * Starts the relief request screen. Only "1", the sosmap value from the server, opens it on
	 * the emergency call tab.
	 */
	void callEmergencyConfirmWithMapFragment(String str) {

		Intent intent = new Intent(getApplicationContext(), ReliefRequestActivity.class);
		if (str.equals("1")) {
			intent.putExtra("Emergency_call_tab", true);
			startActivity(intent);
		} else {
			intent.putExtra("Emergency_call_tab", false);
			startActivity(intent);
		}
	}

	/**
	 * Asks for confirmation first. onPositive matches VALUE_WEB_RTC_START_ANSWER and then starts
	 * SkyWayCallActivity with call type "1".
	 */
	void startSkyWayCall() {
		Bundle args = new Bundle();
		args.putString(KEY_CURRENT_CONFIRM, VALUE_WEB_RTC_START_ANSWER);
		ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(getString(R.string.CallerPermissionDialog)
				+ getString(R.string.AnonymousFreeCall), R.string.ResultsImageDeleteConfirmOk, R.string.ResultsImageDeleteConfirmCancel, 0, args);
		showDialogFragment(dialog, TAG_CONFIRM);
	}

	private void startStep2() {
		Intent intent;
		intent = new Intent(getApplicationContext(), Step2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResultEx(intent, REQUEST_STEP);
	}

	private void startPediatricEmergencyActivity(){
		Intent intent;
		intent = new Intent(getApplicationContext(), PediatricEmergencyActivity.class);
		startActivityEx(intent);
	}

	private void startNearbyActivity() {
		Intent intent = new Intent(getApplicationContext(), NearbyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResultEx(intent, REQUEST_NEAR_BY);

	}

	private void startExaminationAccountRegistActivity() {
		Intent intent = new Intent(getApplicationContext(), RegisterTeamIdActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResultEx(intent, REQUEST_EXAMINATION);
	}

	private void startMedicalExaminationActivity() {
		Intent intent = new Intent(getApplicationContext(), MedicalExaminationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResultEx(intent, REQUEST_EXAMINATION);
	}

	private void startBasicInfoActivity() {
		Intent intent = new Intent(getApplicationContext(), BasicInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns true when sex is "0" or empty, or when birthday, height or weight is empty.
	 */
	private boolean checkBasicInfoNotComplete() {
		return PreferenceUtil.getSex(this).equals("0") || PreferenceUtil.getSex(this).equals("") ||
				PreferenceUtil.getBirthDay(this).equals("") || PreferenceUtil.getHeight(this).equals("") ||
				PreferenceUtil.getWeight(this).equals("");
	}

	private void startActiveMeterActivity() {
	    Intent intent = new Intent(getApplicationContext(), ActiveMeterActivity.class);
	    startActivity(intent);
    }

	/**
	 * The install button opens the fitness app's page in the store; cancel only closes the dialog.
	 */
	private void showRequireGoogleFitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("確認事項");
		builder.setMessage("「活動量」機能をご利用になるには「Google fit」アプリをインストールして頂く必要がございます。");
		builder.setPositiveButton("インストール",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri
								.parse("market://details?id=com.google.android.apps.fitness");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});

		builder.setNegativeButton("キャンセル", null);
		builder.show();
	}

	private void startActiveRankingActivity() {
	    Intent intent = new Intent(getApplicationContext(), ActiveRankingActivity.class);
	    startActivity(intent);
    }

	/**
	 * Posts the reset to the main thread after delay milliseconds. Tile 5 goes back to its normal
	 * image and white text, and the other tiles go back to the menu text colour.
	 */
	void allButtonReset(int delay) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				homeIcon5Image.setImageResource(R.drawable.home_icon_01);
				homeIcon5Text.setTextColor(Util.getColorEx(
						getApplicationContext(), R.color.white));
				int color = Util.getColorEx(getApplicationContext(), R.color.top_menu_text);

				homeIcon1Text.setTextColor(color);
				homeIcon2Text.setTextColor(color);
				homeIcon3Text.setTextColor(color);
				homeIcon4Text.setTextColor(color);
				homeIcon6Text.setTextColor(color);
				homeIcon7Text.setTextColor(color);
				homeIcon8Text.setTextColor(color);
				homeIcon9Text.setTextColor(color);
			}
		}, delay);
	}

	/**
	 * Called from onResume so the labels follow the current locale. Tile 7 gets its label from
	 * switchWearableContent, and tile 9 keeps its layout text.
	 */
	private void resetHomeIconText() {
		homeIcon1Text.setTextAndResize(Common.getString(R.string.SetPrimaryMedical, this));
		homeIcon2Text.setTextAndResize(Common.getString(R.string.TopEmergencyGuideTitle2, this));
		homeIcon3Text.setTextAndResize(Common.getString(R.string.SearchCenters, this));
		homeIcon4Text.setTextAndResize(Common.getString(R.string.MyCTitle, this));
		homeIcon5Text.setTextAndResize(Common.getString(R.string.EmergencyCallTitle, this));
		homeIcon6Text.setTextAndResize(Common.getString(R.string.Medicalcheckresults, this));
		switchWearableContent();
		homeIcon8Text.setTextAndResize(Common.getString(R.string.Top_Ranking, this));
	}

	/**
	 * Several branches pass a "finish" request on: when a child screen returns it, this activity
	 * returns RESULT_CANCELED with the same extra and finishes, so the request travels down the
	 * stack of screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Settings returning RESULT_OK or RESULT_UPDATE_LOGIN_USER makes the whole layout rebuild.
		if (requestCode == REQUEST_SETTING) {
			switch (resultCode) {
				case RESULT_OK:
				case RESULT_UPDATE_LOGIN_USER:
					setupLayout();
					break;
				default:
					if (data != null) {
						boolean isFinish  = data.getBooleanExtra("finish", false);
						if (isFinish) {
							// 終了指示があれば呼び出し元にも伝えて終了する
							Intent intent = new Intent();
							intent.putExtra("finish", true);
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}
					break;
			}
		}
		else if (requestCode == REQUEST_LOCATION_SETTING) {

			// Only a flag is set here. onResume runs after this and reopens the call dialog.
			isShowEmergencyCallDialog = true;

		} else if (requestCode == REQUEST_MY_KARTE) {
			switch (resultCode) {
				// RESULT_OK from the medical record opens that screen again.
				case RESULT_OK:
					// マイカルテ画面へ遷移する
					startActivityForResultEx(new Intent(getApplicationContext(), MyKarteActivity.class), REQUEST_MY_KARTE);
					break;
				default:
					if (data != null) {
						boolean isFinish  = data.getBooleanExtra("finish", false);
						if (isFinish) {
							// 終了指示があれば呼び出し元にも伝えて終了する
							Intent intent = new Intent();
							intent.putExtra("finish", true);
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}
					break;
			}
		} else if (requestCode == REQUEST_NEAR_BY) {
			switch (resultCode) {
				case RESULT_CANCELED:
					if (data != null) {
						boolean isFinish  = data.getBooleanExtra("finish", false);
						if (isFinish) {
							// 終了指示があれば呼び出し元にも伝えて終了する
							Intent intent = new Intent();
							intent.putExtra("finish", true);
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}
					break;
				default:
					break;
			}
		} else if (requestCode == REQUEST_USER_SET) {
			// 処理なし
		} else if (requestCode == REQUEST_OAUTH) {
			// 処理なし
		} else if(requestCode == REQUEST_FIT_INSTALL) {
			// Google Fit インストール確認
			if (!PreferenceUtil.getWearableIcon(this).equals("") && !Common.isGoogleFitInstalled(this)) {
				showRequireGoogleFitDialog();
			}

		} else if (requestCode == REQUEST_LOGIN) {
			// Only the success code triggers a second callMyKarte; any other result does nothing.
			switch (resultCode) {
				case RESULT_UPDATE_LOGIN_USER: // the login screen's success (it returns RESULT_OK when left by back)
					callMyKarte();
					break;
			}
		} else {
			// Other request codes, such as those of the step, pediatric and examination screens,
			// only pass a finish request on; their other results go to the superclass.
			switch (resultCode) {
				case RESULT_CANCELED:
					if (data != null) {
						boolean isFinish  = data.getBooleanExtra("finish", false);
						if (isFinish) {
							// 終了指示があれば呼び出し元にも伝えて終了する
							Intent intent = new Intent();
							intent.putExtra("finish", true);
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	@Override
	public void onCancel(Bundle args) {
	}

	/**
	 * A failed call is retried at once. A timeout caused by GPS first opens the location settings
	 * and saves the call arguments in currentCallbackArgs, so onResume can retry with them once
	 * the settings screen returns.
	 */
	@Override
	public void onPositive(Bundle args) {
		if (args != null) {
			String key = args.getString(KEY_CURRENT_CONFIRM);
			if (VALUE_CONFIRM_EMERGENCY_CALL_FAIL.equals(key)) {
				retryEmergencyCall(args);
			} else if (VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT.equals(key)) {
				boolean isGpsIssue = args.getBoolean(KEY_IS_GPS_ISSUE, false);
				if (isGpsIssue) {
					currentCallbackArgs = new Bundle(args);
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResultEx(intent, REQUEST_LOCATION_SETTING);
				} else {
					retryEmergencyCall(args);
				}
			} else if (VALUE_WEB_RTC_START_ANSWER.equals(key)){
				Intent intent = new Intent(getApplicationContext(), SkyWayCallActivity.class);
				intent.putExtra("key_call_type", "1");
				startActivityEx(intent);
			}
		}
	}

	/**
	 * Reopens the call dialog from the saved arguments and hands it a copy, so the next timeout or
	 * failure sees the same keys. Latitude and longitude are read only when the latitude key
	 * exists; otherwise both are passed as null.
	 */
	private void retryEmergencyCall(Bundle args) {
		Bundle bundle = new Bundle(args);
		String principal = args.getString(KEY_PRINCIPAL);
		String address = null;
		if (args.containsKey(KEY_ADDRESS)) {
			address = args.getString(KEY_ADDRESS);
		}
		Double latitude = null;
		Double longitude = null;
		if (args.containsKey(KEY_LATITUDE)) {
			latitude = args.getDouble(KEY_LATITUDE);
			longitude = args.getDouble(KEY_LONGITUDE);
		}
		EmergencyCallDialogFragment f = EmergencyCallDialogFragment.getInstance(latitude, longitude, principal, "9", address, bundle, this);
		showDialogFragment(f, TAG_EMERGENCY_CALL);
	}

	/**
	 * Declining the license agreement closes the activity; other negative answers do nothing.
	 */
	@Override
	public void onNegative(Bundle args) {
		if (args != null) {
			String key = args.getString(KEY_CURRENT_CONFIRM);
			if (VALUE_LICENSE_AGREEMENT.equals(key)) {
				finish();
			}
		}
	}

	/**
	 * Starts ScreenStateService only when the lock is enabled and the stored lock method is "0".
	 * The method is stored as text and parsed here.
	 */
	private void initService() {
		Context cx = getApplicationContext();

		final Intent intent = new Intent(cx, ScreenStateService.class);
		final SharedPreferences pref = getSharedPreferences("pref_setting", Context.MODE_PRIVATE);

		final boolean lockEnable = pref.getBoolean("is_lockEnable", false);
		final int lockingSys = Integer.parseInt(pref.getString("KEY_LOCK_METHOD", "0"));

		if(lockEnable && lockingSys == 0) {
			startService(intent);
		}
	}

	/**
	 * A fix goes to the emergency call dialog when one is attached. It is also kept for
	 * onEmergencyCallConfirmPositive and the saved state, and saved through
	 * Common.saveLatestLocation.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (emergencyCallDialogFragment != null
					&& !emergencyCallDialogFragment.isDetached()) {
				emergencyCallDialogFragment.updateLocation(location);
			}
			currentLatitude = location.getLatitude();
			currentLongitude = location.getLongitude();
			Common.saveLatestLocation(location, this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Tracks the most recently attached call dialog so that location fixes can reach it.
	 */
	@Override
	public void onAttachFragment(Fragment f) {
		if (f instanceof EmergencyCallDialogFragment) {
			emergencyCallDialogFragment = (EmergencyCallDialogFragment) f;
		}
	}

	/**
	 * Longitude is written only together with latitude, matching how onCreate reads them back. The
	 * current font scale is saved so that a recreated activity can notice a change in onResume.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (currentLatitude != null) {
			outState.putDouble(KEY_LATITUDE, currentLatitude);
			outState.putDouble(KEY_LONGITUDE, currentLongitude);
		}
		if (currentCallbackArgs != null) {
			outState.putBundle(KEY_CURRENT_CALLBACK_ARGS, currentCallbackArgs);
		}

		oldMagnification = getResources().getConfiguration().fontScale;
		outState.putFloat(KEY_OLD_MAGNIFICATION, oldMagnification);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Copies the arguments before adding the confirm key and the GPS flag, so the caller's Bundle
	 * is left untouched. The message asks the user to turn on GPS when GPS is the cause.
	 */
	@Override
	public void onTimeout(boolean isGpsIssue, Bundle args) {
		args = new Bundle(args);
		args.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT);
		args.putBoolean(KEY_IS_GPS_ISSUE, isGpsIssue);
		int message = R.string.SysWave;
		if (isGpsIssue) {
			message = R.string.SysGpsOn;
		}
		ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(message, R.string.OK, R.string.ComCancel, android.R.drawable.ic_dialog_info, args);
		dialog.setCancelable(true);
		showDialogFragment(dialog, TAG_CONFIRM);
	}

	/**
	 * Without the fine location permission, the request is dropped silently. Otherwise one update
	 * is requested; with a null looper, the fix arrives on the calling thread's looper, in
	 * onLocationChanged.
	 */
	@Override
	public void onRequestLocation(String provider) {
		mProvider = provider;
		try {
			int permission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			// パーミッション未取得の場合は何もしない
			if(permission != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			if (locationManager == null) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			locationManager.requestSingleUpdate(mProvider, this, null);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	@Override
	public void onFinish(String mess, Bundle args) {
		InformationDialogFragment dialog = InformationDialogFragment.getInstance(mess, R.string.OK, 0, null);
		dialog.setCancelable(false);
		showDialogFragment(dialog, TAG_INFORMATION);
	}

	/**
	 * The failure dialog carries VALUE_CONFIRM_EMERGENCY_CALL_FAIL, so confirming it in onPositive
	 * retries with the same arguments.
	 */
	@Override
	public void onFail(Bundle args) {
		args = new Bundle(args);
		args.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_EMERGENCY_CALL_FAIL);
		ConfirmDialogFragment dialog = ConfirmDialogFragment.getInstance(R.string.SysEmergencyErr, R.string.OK, R.string.ComCancel, android.R.drawable.ic_dialog_info, args);
		dialog.setCancelable(true);
		showDialogFragment(dialog, TAG_CONFIRM);
	}

	/**
	 * Location updates are removed first so that no fix reaches the destroyed activity. The badge
	 * bitmaps are freed only if createFont made them.
	 */
	@Override
	protected void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (newBadgeBmp != null) {
			newBadgeBmp.recycle();
			newBadgeBmp = null;
			noReadBmp.recycle();
			noReadBmp = null;
			badgeFont = null;
		}
		Common.imageDestroyer(meView);
		meView = null;
		super.onDestroy();
	}

	/**
	 * Starts a call with the last known fix, or with null coordinates when none has arrived yet,
	 * and with no address.
	 */
	@Override
	public void onEmergencyCallConfirmPositive(String principal, Bundle args) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_PRINCIPAL, principal);
		if(currentLatitude != null) {
			bundle.putDouble(KEY_LATITUDE, currentLatitude);
			bundle.putDouble(KEY_LONGITUDE, currentLongitude);
		}
		EmergencyCallDialogFragment f = EmergencyCallDialogFragment.getInstance(currentLatitude, currentLongitude, principal, "9", null, bundle, this);
		showDialogFragment(f, TAG_EMERGENCY_CALL);
	}

	@Override
	public void onEmergencyCallConfirmNegative(Bundle args) {
	}

	/**
	 * Runs the upload retries, the font-change check, the pending emergency retry, the button and
	 * label refresh, the doze check and the storage dialog, in that order.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Uploads retry only while the flag is unset and the counter is below
		// UPLOAD_RETRY_COUNTER_MAX. Setting the counter to that maximum is how success, or giving
		// up, stops further retries.
		if (Util.isConnected(this)) {
			// 未送信の画像をアップロードする
			if (!PreferenceUtil.isProfileUploadFlag(this) && Constants.UPLOAD_RETRY_COUNTER_MAX > PreferenceUtil.getProfileUploadRetryCounter(this) && !TextUtils.isEmpty(PreferenceUtil.getTempMyImageFilePath(this))) {
				Log.d("MySOS", "画像アップロード（プロフィール） Retry counter = " + PreferenceUtil.getProfileUploadRetryCounter(this));
				uploadProfileData();
			}
			// Besides the flag and counter checks, the medicine pass needs at least one pending
			// thumb entry.
			List<ThumbData> mythumbDataList = PreferenceUtil.getThumbData(this);
			if (!PreferenceUtil.isMedicineUploadFlag(this) && Constants.UPLOAD_RETRY_COUNTER_MAX > PreferenceUtil.getMedicineUploadRetryCounter(this) && mythumbDataList != null && mythumbDataList.size() > 0) {
				Log.d("MySOS", "画像アップロード（お薬） Retry counter = " + PreferenceUtil.getMedicineUploadRetryCounter(this));
				uploadMedicineData();
			}
		} else {
			// 端末がオフラインの場合は、画像アップロードへのコントロールをさせない
			PreferenceUtil.setProfileUploadFlag(this, true);
			PreferenceUtil.setMedicineUploadFlag(this, true);
		}

		nowExecActivity = true;
		float fontSizelv1 = getResources().getConfiguration().fontScale;

		// If the font scale has changed since the saved state while a fragment is on the back
		// stack, the map confirmation is popped and the emergency flow is restarted; for example,
		// a saved 1.0 against a current 1.3 triggers this.
		if ((oldMagnification != 0) && (fontSizelv1 != oldMagnification)) {
			if (fm.getBackStackEntryCount() > 0) {
				onEmergencyConfirmWithMapNegative(null);
				callGetSosMapEnable();
			}
		}
		// Set on return from location settings. The arguments are cleared after use, so the retry
		// happens once.
		if (isShowEmergencyCallDialog) {
			retryEmergencyCall(currentCallbackArgs);
			isShowEmergencyCallDialog = false;
			currentCallbackArgs = null;
		}
		skyWayBtnVisible();
		showChatBtnVisible();
		resetHomeIconText();

		// The doze check spans two resumes. The first sets anti-doze and, when SOS settings are
		// on, sets dozedSw; the next resume shows antiDozeAlertDialog if the device is not in doze
		// mode, then clears dozedSw.
		if(dozedSw) {
			if(!Common.isDozeMode(this, null)) {
				antiDozeAlertDialog();
			}
			dozedSw = false;
		}
		if(!dozeOnce) {
			Common.setAntiDoze(this, true);
			dozeOnce = true;
			if (Common.isSosSetting(this))
				dozedSw = true;
		}
		// パーミッションの権限エラーが出ているかチェックして
		// ここにきたときにエラーが出ていたら解除するようにポップアップだす
		if (mStorageRequired) {
			showStorageRequiredDialog();
			mStorageRequired = false; // ダイアログを出したらフラグはリセット
		}
	}

	/**
	 * On the first focus, with the views measured, it fixes the tile height and the split line and
	 * runs autoExecActivity. Every focus change while the activity is not finishing also refreshes
	 * the settings and chat badges.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && splitLine == null) {
			int[] loc1=new int[2];
			int[] loc2=new int[2];
			homeIcon1ImageButtonBack.getLocationOnScreen(loc1);
			homeIcon4ImageButtonBack.getLocationOnScreen(loc2);
			int h1 = homeIcon1ImageButtonBack.getHeight();
			int h2 = loc2[1] - loc1[1];
			// If tile 1 is taller than the distance from its top to the top of tile 4, it is cut
			// to that distance minus sideMarginBup: a height of 300, a distance of 280 and a
			// sideMarginBup of 28 give 252.
			if (h1 > h2) {
				ViewGroup.LayoutParams lprm;
				int h = h2 - sideMarginBup;
				lprm = homeIcon1ImageButtonBack.getLayoutParams();
				lprm.height = h;
				homeIcon1ImageButtonBack.setLayoutParams(lprm);
			}

			splitLine = findViewById(R.id.top_split_line);
			// The split line is halved but kept at least 1 px high: 3 becomes 1, and 1 becomes 0
			// and then 1.
			h1 = splitLine.getHeight() / 2;
			h1 = (h1 >= 1) ? h1 : 1;
			splitLine.getLayoutParams().height = h1;
			splitLine.invalidate();

			allButtonReset(0);
			skyWayBtnVisible();
			autoExecActivity();
		}
		if(!this.isFinishing()) {
			createFont(settingIconBadge);
			removeMessageCheck();
			// The listener refreshes the settings badge when removeMessageCheck succeeds.
			setInterractionListener(new BaseFragmentActivity.BaseFragmentInteractionListener() {
				@Override
				public void onRemoveMessageSuccess() {
					Util.settingBadgeCtrl(
							getApplicationContext(),
							badgeFont,
							noReadBmp,
							getMySosDb(),
							settingIconBadge,
							settingIconBadgeText,
							R.color.badge_default_color);
				}
				@Override
				public void onRemoveMessageError() {}
			});
			updateChatBadge();
		}
	}

	/**
	 * A stored launch type is used once. When Common.isExecMirca is true, the type is just
	 * removed; when Common.isExecMyKarte is true, the medical record opens and then the type is
	 * removed.
	 */
	void autoExecActivity() {
		if (Common.isExecMirca(getApplication())) {
			// 起動種別のみ削除する
			PreferenceUtil.removeLaunchType(getApplicationContext());
		} else if(Common.isExecMyKarte(getApplication())) {
			// マイカルテ起動指定の場合は、マイカルテ画面を開く
			callMyKarte();
			PreferenceUtil.removeLaunchType(getApplicationContext());
		}
	}

	/**
	 * Runs once per instance; later calls return at once. All three bitmaps take the size of the
	 * given view.
	 */
	void createFont(View v2) {
		if (badgeFont != null) return;

		int w = (int)((double)v2.getWidth() * 1.0);
		int h = (int)((double)v2.getHeight() * 1.0);
		badgeFont = Typeface.createFromAsset(this.getAssets(), "BrownStd-Bold.otf");
		newBadgeBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		noReadBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		chatBadgeBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Time of the latest onCreate, in milliseconds.
	 */
	static long topMenuStartTime;
	/**
	 * Fetches messages newer than the stored last id and merges them into the receive history
	 * through updateReceiveMessage. Errors and cancels are shown through WebAPI.ShowError.
	 */
	public static void readMessageList(final Context context) {
		final WebAPI webAPI = new WebAPI(context);
		webAPI.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(WebAPI.WebAPIs method, JSONObject response) {
				try {
					if (webAPI.CheckStatus(response)) {
						updateReceiveMessage(response, context, oldData);
					}
				} catch (Exception e) {
					LogEx.d("MySOS", Log.getStackTraceString(e));
				}
			}

			@Override
			public void onError(WebAPI.WebAPIs method, ErrorResponse error) {
				try {
					webAPI.ShowError(error);
				} catch (Exception e) {
					LogEx.d("MySOS", Log.getStackTraceString(e));
				}
			}

			@Override
			public void onCancel(JSONObject object) {
				try {
					webAPI.ShowError(object);
				} catch (Exception e) {
					LogEx.d("MySOS", Log.getStackTraceString(e));
				}
			}

		};

		long lastId = PreferenceUtil.getLastMessageId(context);
		MySosDb db = new MySosDb(context);
		// oldData is replaced with an empty list just before the request, and the response handler
		// reads the static field when the reply arrives.
		oldData  = new ArrayList<MySosDb.oldRecType>();
		webAPI.GetMessageList(String.valueOf((OVER_999_TEST) ? 0 : lastId));
	}

	/**
	 * Old receive-history records to reconcile with the next server reply. chkOldNewMessage marks
	 * the matched ones through chked.
	 */
	static List<MySosDb.oldRecType> oldData = null;
	/**
	 * A server message that matches an old record by send time and text gives that record the
	 * server id. Otherwise the message is inserted, unless a record with its id already exists.
	 * Afterwards, every old record left unmatched gets a free negative id; with an empty oldData,
	 * every message takes the insert path.
	 */
	static void updateReceiveMessage(JSONObject obj, Context context, List<MySosDb.oldRecType> oldData) {
		MySosDb db = new MySosDb(context);
		try {
			JSONArray arr = obj.getJSONArray("message");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject elem = arr.getJSONObject(i);
				long id = elem.getLong(JSON_MESSAGE_ID);

				if(OVER_999_TEST) {
					id = new Random().nextInt(Integer.MAX_VALUE);
				}

				int index = chkOldNewMessage(elem, oldData);
				if (index >= 0) {
					db.updateReceiveHistoryOldmsgId(oldData.get(index).msgId, id);
				} else {
					if (!db.chkReceiveHistoryOverlap(id)) {
						Bundle bundle = new Bundle();
						bundle.putLong("messageid", id);
						bundle.putLong("date", elem.getLong(JSON_DATE));
						bundle.putString("message", elem.getString(JSON_MESSAGE));
						bundle.putString("htmltext", elem.getString(JSON_HTML));
						bundle.putString("type", "");
						db.insertReceiveHistoryMedId(bundle);
					}

					// Only the first array element, and only when it is not a match, updates the
					// stored last message id used by the next request.
					if (i == 0) {
						PreferenceUtil.setLastMessageId(context, id);
					}
				}
			}

			for (int i = 0; i < oldData.size(); i++) {
				if (!oldData.get(i).chked) {
					// 重複しない負のIDを探す
					long id = -1;
					while (true) {
						if (!db.chkReceiveHistoryOverlap(id))
							break;
						id--;
					}
					db.updateReceiveHistoryOldmsgId(oldData.get(i).msgId, id);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the index of the first old record with the same send time and text, and marks it
	 * checked so the renumbering loop skips it. Returns -1 when nothing matches or the JSON cannot
	 * be read.
	 */
	static int chkOldNewMessage(JSONObject job, List<MySosDb.oldRecType> oldData) {
		try {
			String message = job.getString(JSON_MESSAGE);
			long sendTime = job.getLong(JSON_DATE);

			for (int i = 0; i < oldData.size(); i++) {
				if (oldData.get(i).sendTime == sendTime && oldData.get(i).message.equals(message)) {
					oldData.get(i).chked = true;
					return i;
				}

			}
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Clears the accepted-codes preference and reads it back, then shows the call button only when
	 * some entry is accepted and has no rescue request yet.
	 */
	void skyWayBtnVisible(){

		MySosDb db = getMySosDb();
		db.getRescueCursor().close();
		PreferenceUtil.removeAcceptedEcodes(getApplicationContext());
		PreferenceUtil.eCodeListClass allEcList = PreferenceUtil.getAcceptedEcodes(getApplicationContext());
		boolean isProgress = false;

		for ( Iterator<Map.Entry<String, PreferenceUtil.eCodeListInf>> it = allEcList.eList.entrySet().iterator();it.hasNext();){
			Map.Entry<String, PreferenceUtil.eCodeListInf> ent = it.next();
			PreferenceUtil.eCodeListInf en = ent.getValue();
			if ( en.acceptedFlg && !en.rescueReqFlg ) {
				isProgress = true;
				break;
			}
		}
		if (isProgress) {
			skyWayStart.setVisibility(View.VISIBLE);
		} else {
			skyWayStart.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the chat button if needed and registers the click listener again. Its visibility
	 * follows Common.checkChatFunction, and a hidden button makes the next switchChatBadge clear
	 * the chat badge and notification.
	 */
	public void showChatBtnVisible(){
		boolean isValid = Common.checkChatFunction(this);
		if(chatButton == null){
			chatButton = (ImageButton) findViewById(R.id.bar_chat);
		}
		chatButton.setOnClickListener(this);
		chatButton.setVisibility( isValid ? View.VISIBLE : View.GONE);

		// プッシュ設定チェック
		checkNotificationSettings();
	}

	/**
	 * The confirm flag is removed in both cases, so the check runs once each time the flag is set.
	 * Only when notifications are off does a dialog offer to open the app's settings page.
	 */
	private void checkNotificationSettings() {
		if (PreferenceUtil.isNotificationConfirmFlg(this)) {
			if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
				// プッシュ通知許可済み
				PreferenceUtil.removeNotificationConfirmFlg(this);
			} else {
				// プッシュ通知お断り
				PreferenceUtil.removeNotificationConfirmFlg(this);
				DialogData dat = new DialogData();
				dat.setMessage(getString(R.string.Qrcode_PUSHONAfterCooperation));
				dat.setPositiveLabel(getResources().getString(R.string.Common_Set), (di, i) -> startNotificationSettngs());
				dat.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
				dat.setCanceled(true);
				MySOSDialogFragment f = MySOSDialogFragment.newInstance(dat);
				f.setCancelable(false);
				f.show(getSupportFragmentManager(), "MySOSDialogFragment");
			}
		}
	}

	/**
	 * Opens this app's details screen in the system settings, kept out of the history and the
	 * recents list.
	 */
	private void startNotificationSettngs(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * Binds the number field and button for direct calls; the field starts with the last number
	 * used. Only non-empty input is saved and passed to SkyWayCallActivity, as call type "2" with
	 * the number as a long.
	 */
	protected void videoCall(){

		 callNum = (EditText)findViewById(R.id.video_num);

		 this.videCallDebugButton = (Button) findViewById(R.id.video_call);


		this.callNum.setText(PreferenceUtil.getLastCallNum(getApplicationContext()));

		this.videCallDebugButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userNum = callNum.getText().toString();
				if (!userNum.isEmpty()) {

					PreferenceUtil.setLastCallNum(getApplicationContext(),userNum);
					long userId = Long.parseLong(userNum);
					Intent intent = new Intent(getApplicationContext(), SkyWayCallActivity.class);
					intent.putExtra("key_call_type", "2");
					intent.putExtra("key_user_id", userId);
					TopMenuActivity.this.startActivityEx(intent);
				}
			}
		});

	}
	
	/**
	 * Compares the top activity of the first task that ActivityManager.getRunningTasks reports
	 * with ChatActivity.NAME, and returns false when no instance exists. From API 21 on, that call
	 * reports only this app's own tasks.
	 */
	public static boolean isChatPage() {
		if (instance != null) {
			ActivityManager am = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(3);
			ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
			ComponentName componentName = taskInfo.topActivity;
			String className = componentName.getClassName();
			if (ChatActivity.NAME.equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Without the first group name preference, the relief screen opens straight away with "0".
	 * Otherwise the server's sosmap value, read after a successful status check, picks the tab.
	 */
	public void callGetSosMapEnable() {

		if ( PreferenceUtil.getPref("KEY_GROUP_NAME1", this) == null) {
			callEmergencyConfirmWithMapFragment("0");
		} else {
			final WebAPI webAPI = new WebAPI(this);

			webAPI.responseListener = new WebAPI.ResponseListener()
			{
				@Override
				public void onResponse(WebAPI.WebAPIs method, JSONObject response)
				{
					try {
						if (webAPI.CheckStatus(response)) {

							String str = response.getString("sosmap");
							callEmergencyConfirmWithMapFragment(str);

						}

					} catch (Exception e) {
						LogEx.d("MySOS", Log.getStackTraceString(e));
					}


				}

				@Override
				public void onError(WebAPI.WebAPIs method, ErrorResponse error)
				{
					try {
						webAPI.ShowError(error);
					} catch (Exception e) {
						LogEx.d("MySOS", Log.getStackTraceString(e));
					}
				}

				@Override
				public void onCancel(JSONObject obj)
				{
					try {
						webAPI.ShowError(obj);
					} catch (Exception e) {
						LogEx.d("MySOS", Log.getStackTraceString(e));
					}
				}
			};

			webAPI.GetSosMapEnable();
		}
	}

	@Override
	public void responseSuccess() {
		switchWearableContent();
	}

	/**
	 * Without a linked wearable id, tile 7 shows the activity label and the bundled icon. With
	 * one, it shows the service name and the remote icon loaded by Picasso; when the icon URL is
	 * empty, the old image stays.
	 */
	private void switchWearableContent()
    {
        ImageView iv = (ImageView)findViewById(R.id.home_icon7_img);
		String iconName = "";
		String title = "";

		// ウェアラブルアカウント未連携
        if(TextUtils.isEmpty(PreferenceUtil.getWearableId(this)))
        {
			iconName = getString(R.string.Top_PhysicalActivityLevel);
            title = iconName; // 身体活動レベル

			Picasso.with(this)
				.load(R.drawable.icon_activity)
				.into(iv);
        }
        else // ウェアラブルアカウント連携済み
        {
            title = PreferenceUtil.getWearableName(this); // サービス名
			String iconUrl = PreferenceUtil.getWearableIcon(this);
			if(!iconUrl.isEmpty())
				Picasso.with(this).load(iconUrl).into(iv);
        }

		homeIcon7Text.setTextAndResize(title);
    }


	/**
	 * Both block callbacks show the exit dialog.
	 */
	@Override
	public void responseBlockUser() {
		ExitDialogFragment exitDialogFragment = ExitDialogFragment.getInstance();
		exitDialogFragment.show(getSupportFragmentManager(), "");
	}

	@Override
	public void onBlockUser() {
		ExitDialogFragment exitDialogFragment = ExitDialogFragment.getInstance();
		exitDialogFragment.show(getSupportFragmentManager(), "");
	}

	/**
	 * A storage grant runs the pending picture upload. A refusal, or an empty result from a
	 * cancelled request, sets mStorageRequired for onResume. The emergency request needs both
	 * location and camera to be granted, and then reopens the relief screen with "0"; a refusal
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_WRITE_STORAGE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// パーミッション取得完了
					execSetPictureApi();
				} else if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					mStorageRequired = true;
				}
				break;
			case PERMISSION_REQUEST_CODE_EMERGENCY_CONFIRM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					callEmergencyConfirmWithMapFragment("0");
				}
				break;
		}
	}

	@Override
	public void onGlobalLayout() {
	}

	/**
	 * The answer is stored in fields first, because the call starts later when permissions are
	 * still missing. With location and camera already granted, the call starts at once.
	 */
	@Override
	public void onEmergencyConfirmWithMapPositive(String address, Double latitude, Double longitude, String principal, Bundle args) {

		mAddress = address;
		mLat = latitude;
		mLon = longitude;
		mPri= principal;

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			EmergencyCallStart();

		} else {
			// Prominent Disclosureを表示し、ユーザーの応答を待ってからパーミッションリクエスト
			openProminentDisclosureDialog(
					new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA },
					PERMISSION_REQUEST_CODE_EMERGENCY_CONFIRM
			);
		}
	}

	/**
	 * Shows an explanation before the system permission prompt, which is requested only from the
	 * dialog's OK button. A dialog that is already visible is not shown again.
	 */
	private void openProminentDisclosureDialog(final String[] permissions, final int requestId) {

		if (disclosureDialog != null && disclosureDialog.isVisible()) {
			return;
		}
		DialogData dat = new DialogData();
		dat.setMessage(getString(R.string.CommonLocationProminentDisclosure));
		dat.setPositiveLabel(getString(R.string.OK), (dialog, id) -> requestPermissions(permissions, requestId));
		dat.setCanceled(true);
		disclosureDialog = MySOSDialogFragment.newInstance(dat);
		disclosureDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
	}

	/**
	 * Pops the map confirmation off the back stack, then opens the call dialog with the stored
	 * principal, address and coordinates. The Bundle gets the address and coordinates only when
	 * they are set, so retryEmergencyCall reads them back the same way.
	 */
	private void EmergencyCallStart() {

		// BackStackの削除
		fm.popBackStack();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_PRINCIPAL, mPri);
		if (mAddress != null) {
			bundle.putString(KEY_ADDRESS, mAddress );
		}
		if(mLat != null) {
			bundle.putDouble(KEY_LATITUDE, mLat);
			bundle.putDouble(KEY_LONGITUDE, mLon);
		}

		EmergencyCallDialogFragment f = EmergencyCallDialogFragment.getInstance(mLat, mLon, mPri, "9", mAddress, bundle, this);
		showDialogFragment(f, TAG_EMERGENCY_CALL);
	}

	@Override
	public void onEmergencyConfirmWithMapNegative(Bundle args) {
		fm.popBackStack();
	}

	/**
	 * The main menu is hidden while the map confirmation fragment is anywhere on the back stack,
	 * and shown again when it leaves. The first time the menu is shown, anti-doze is also set and
	 * dozedSw is raised for the next onResume.
	 */
	@Override
	public void onBackStackChanged() {
		boolean isExist = false;
		for (int i = 0, l = fm.getBackStackEntryCount(); i < l; i++) {
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			if (EmergencyConfirmWithMapFragment.class.getSimpleName().equals(entry.getName())) {
				isExist = true;
				break;
			}
		}
		if (isExist) {
			findViewById(R.id.mainContainer).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.mainContainer).setVisibility(View.VISIBLE);
			if(!dozeOnce) {
				Common.setAntiDoze(this, true);
				dozeOnce = true;
				dozedSw = true;
			}
		}
	}

	@Override
	public void onBackButtonPressed(Bundle args)
	{
		onBackPressed();
	}

	/**
	 * Opens settings under REQUEST_SETTING; onActivityResult rebuilds the layout or passes a
	 * finish request on, depending on the result.
	 */
	public void	startSettingActivity(){
		int requestCode = REQUEST_SETTING;
		Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
		startActivityForResultEx(intent, requestCode);
	}

	/**
	 * Thin wrappers around the plain start calls; several screen starts in this class go through
	 * them.
	 */
	void startActivityEx(Intent intent) {
		startActivity(intent);
	}

	void startActivityForResultEx(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Shown from onResume after a storage refusal. The set button calls openSettings, and
	 * setCancelable(false) stops back presses and outside taps from closing it.
	 */
	private void showStorageRequiredDialog() {
		final DialogData dialogData = new DialogData();
		dialogData.setMessage(getString(R.string.Storage_permission_required));
		dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, id) -> openSettings());
		dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
		dialogData.setCanceled(false);
		final MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
	}
}
