/*
 * Static helpers shared across the app, plus the process-wide state they keep. Start-up runs Init:
 * RegistrationGCM fetches a push token when none matches the current version code, then ApiInit
 * sends the app-init request; its response handler stores the app id, tokens, tenant, wearable and
 * out-service data in preferences. When no access token is stored, TokenGenerate is called first;
 * it saves new tokens, calls ApiInit again and then loads the user profile through getUserData.
 * The remaining methods build notification channels and post notifications, read and write
 * SharedPreferences, resolve and apply the UI locale, decode, scale and rotate images, pick a
 * recent location, parse facilities into map markers, and check permissions, battery-optimization
 * exemption and screen size. The static fields pref, e, msg, pushActivity and the toast handler
 * are shared by all callers, and most preference helpers reassign pref on every call.
 */
package net.elrivex.mysos;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PermissionChecker;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.DialysisHistoryServiceActivity;
import net.elrivex.mysos.activity.MainActivity;
import net.elrivex.mysos.activity.RegisterTeamIdActivity;
import net.elrivex.mysos.activity.RestartActivity;
import net.elrivex.mysos.activity.SettingOverLayActivity;
import net.elrivex.mysos.activity.TeamAuthedInfoActivity;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.barcode.ServiceType;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ListenerDialogFragment;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.dto.Hospital;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.TenantDto;
import net.elrivex.mysos.dto.WearableDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.AppInitData;
import net.elrivex.mysos.network.data.ThumbData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.services.FcmService;
import net.elrivex.mysos.services.RescuerGeoPointService;
import net.elrivex.mysos.util.DistanceUtil;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.ImageBuilder;
import net.elrivex.mysos.viewholder.SelectItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without creating an instance, and its mutable
 * static fields are shared by all threads and callers in the process.
 */
public class Common {
	
	/**
	 * Package and activity class for an explicit intent in startGoogleMapActivity; when that
	 * component can't be started, the method retries with a plain VIEW intent.
	 */
	static final String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";
	static final String GOOGLE_MAP_ACTIVITY = "com.google.android.maps.MapsActivity";
	
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    public static final String TAG = "MySOS";

	public static final String imageFileName = "myfile";
	public static final AtomicBoolean editMode = new AtomicBoolean(true);
	public static final AtomicReference<String> preOffappName = new AtomicReference<>("");
	
	/**
	 * Reassigned by most preference helpers (getPref, putPref, delPref, getPrefIdList and others),
	 * so it only holds the file the most recent call opened. Read it only right after assigning it
	 * yourself.
	 */
	public static SharedPreferences pref;
	public static SharedPreferences.Editor e;
	/**
	 * Key in the default preferences that holds the version code saved when a push token was
	 * fetched. getRegistrationId compares it with the running version code and ignores the stored
	 * token when they differ.
	 */
	private static String PROPERTY_APP_VERSION = "AppVersion";
	public static String PROPERTY_GCM_REGISTRATION_ID = "GcmRegistrationId";
	/**
	 * Milliseconds that notifyDisp waits before cancelling a notification posted with autoDelete
	 * set.
	 */
	public static long NOTIFICATION_AUTO_DELETE_TIME = 5000;
	/**
	 * Group key that createNotificationBuilder puts on every notification it builds, so the system
	 * can bundle them together.
	 */
	private static String NOTIFICATION_GROUP_ID = "mysos.notification.group.id";
	public static boolean versionUpMessageDisped = false;
	/**
	 * Written on the AsyncTask background thread in RegistrationGCM with either the token text or
	 * the error message; nothing in this class reads it afterwards.
	 */
	private static String msg = "";

	// タブレット判定とみなすインチ数
    private static final double TABLET_INCH = 6.7;
    // タブレット判定の場合の拡大倍率
    private static final float TABLET_MAGNIFICATION = 1.5F;
    // タブレット判定の場合の拡大するmargin倍率
    private static final int TABLET_MARGIN_MAGNIFICATION = 2;

	/**
	 * String values for the receive-SOS setting ("1" receive, "0" do not receive).
	 */
	public static final String SOS_SETTING_RECEIVE = "1";
	public static final String SOS_SETTING_NOT_RECEIVE = "0";

	/**
	 * Name of the separate preferences file that holds the SOS settings below; getPrefBoolean
	 * opens it by this name, not the default preferences.
	 */
	public static final String KEY_SOS_SETTING_PREFERENCE_NAME = "KEY_SOS_SETTING_PREFERENCE_NAME";
	/**
	 * Boolean key read by updateRescuerGeoPointService, updateFcmService and isSosSetting, each
	 * with a default of false, so both services stay stopped until it is set to true.
	 */
	public static final String KEY_SOS_SETTING_RECEIVE_SOS = "KEY_SOS_SETTING_RECEIVE_SOS";
	public static final String KEY_SOS_SETTING_SOUND_IS_SILENT = "KEY_SOS_SETTING_SOUND_IS_SILENT";
	public static final String KEY_SOS_SETTING_SOUND_TYPE = "KEY_SOS_SETTING_SOUND_TYPE";
	public static final int TYPE_SOS_SETTING_SOUND_TYPE_DEFAULT = 0;
	public static final int TYPE_SOS_SETTING_SOUND_TYPE_RINGTONE = 1;
	public static final int TYPE_SOS_SETTING_SOUND_TYPE_MUSIC = 2;
	public static final String KEY_SOS_SETTING_SOUND_MUSIC_URI = "KEY_SOS_SETTING_SOUND_MUSIC_URI";
	public static final String KEY_SOS_SETTING_SOUND_MUSIC_FLAGS = "KEY_SOS_SETTING_SOUND_MUSIC_FLAGS";
	public static final String KEY_SOS_SETTING_SOUND_VOLUME = "KEY_SOS_SETTING_SOUND_VOLUME";
	public static final String KEY_LOCK_METHOD = "KEY_LOCK_METHOD";
	/**
	 * Volume bounds for the SOS sound setting: the scale goes up to 100 and starts at 60 when
	 * nothing has been saved.
	 */
	public static final int SOS_SETTING_MAX_VOLUME = 100;
	public static final int SOS_SETTING_DEFAULT_VOLUME = 60;

	/**
	 * Key in the default preferences for the app id. ApiInit treats an empty or missing value as
	 * the first launch and requests a new id.
	 */
	public static final String KEY_APP_ID = "KEY_APP_ID";
	/**
	 * Asset paths, relative to the assets folder, for the default SOS sound and the call tones.
	 */
	public static final String DEFAULT_MUSIC_ASSET = "sound/default-notice.mp3";
	public static final String WEB_RTC_DIAL_TONE = "sound/call_internal28.mp3";
	public static final String WEB_RTC_RINGTONE = "sound/ringtone.mp3";

	/**
	 * Field names read from the app-init and token responses in ApiInit and TokenGenerate, and
	 * from the stored out-service entries.
	 */
	public static final String JSON_ACCESS_TOKEN = "access_token";
	public static final String JSON_REFRESH_TOKEN = "refresh_token";
	public static final String JSON_APPID = "appid";
	public static final String JSON_DIALYSIS_FLG = "dialysis_flg";
	public static final String JSON_PICTURE_FLG = "picture_flg";
	public static final String JSON_APPUPDATEFLG = "appupdateflg";
	public static final String JSON_LATESTVER_NO = "latestver_no";
	public static final String JSON_TENANT = "tenant";
	public static final String JSON_WEARABLE = "wearable";
	public static final String JSON_OUTSERVICE = "outservice";
	public static final String JSON_COUNTRY_EMERGENCYNUMBER = "country_emergencynumber";
	public static final String JSON_SERVICE_NAME = "servicename";
	public static final String JSON_SERVICETYPE = "servicetype";
	public static final String JSON_MYSOSOUTID = "mysosoutid";
	public static final String JSON_OUTSERVICESTAFFID = "outservicestaffid";
	public static final String JSON_USER_ID = "user_id";
	public static final String JSON_GROUPCHAT_FLG = "groupchat_flg";

    // 持病情報ジャンル
    public static final int SICKNESS_GENRE_ALLERGEY = 0;
    public static final int SICKNESS_GENRE_RECENT = 1;
    public static final int SICKNESS_GENRE_PAST = 2;

	/**
	 * Fixed notification id shared by the chat and dialysis notifications, so a new one of either
	 * kind replaces whichever of them is showing.
	 */
	public static final int NOTIFICATION_SUMMARY_ID = 999;
	/**
	 * Used as both the extra key and its value on the intent that notifyDisp attaches, so the
	 * opened activity can tell it came from that notification.
	 */
	public static final String NOTIFY_CALL = "NOTIFY_CALL";
	/**
	 * "0" and "1" markers; getMyAgeAndGenderText also compares the stored sex value with
	 * PRINCIPAL_SELF to decide that no sex was chosen.
	 */
	public static final String PRINCIPAL_SELF = "0";
	public static final String PRINCIPAL_OTHER = "1";
	/**
	 * Activity that execDozeMenu shows its dialog on. setAntiDoze assigns it just before calling
	 * execDozeMenu, which does nothing while it is null.
	 */
	static BaseFragmentActivity pushActivity = null;

    // FCM PUSH種別
	public static final String GCM_TYPE_MESSAGE_NO_SOUND = "0";
	/**
	 * Push type codes, received as decimal strings "0" through "11".
	 */
	public static final String GCM_TYPE_MESSAGE = "1";
	public static final String GCM_TYPE_RESCURE_CALL = "2";
	public static final String GCM_TYPE_RESCURE_ACCEPT = "3";
	public static final String GCM_TYPE_RESCURE_TALK = "4";
	public static final String GCM_TYPE_CALL_DECLINE = "5";
	public static final String GCM_TYPE_CALL_CANCEL = "6";
	public static final String GCM_TYPE_PUSH_TEST = "7";
	public static final String GCM_TYPE_RESCURE_CALL_NO_SOUND = "8";
	public static final String GCM_TYPE_CHAT = "9";
	public static final String GCM_TYPE_HEALTH = "10";
	public static final String GCM_TYPE_DIALYSIS = "11";

	/**
	 * Size in bytes of the copy buffer in createGzippedTempFile.
	 */
	public static final int IO_BUFFER_SIZE = 2048;
	/**
	 * Each constant is a file's first two bytes read big-endian, as getFileExtension combines
	 * them; only the JPEG test applies a mask before comparing.
	 */
	private static final int JPEG_FILE_MAGIC_NUMBER = 0xFFD8;
	private static final int PNG_MAGIC_NUMBER = 0x8950;
	private static final int GIF_MAGIC_NUMBER = 0x4749;
	private static final int WEBP_MAGIC_NUMBER = 0x5249;
	private static final int BMP_MAGIC_NUMBER = 0x424D;
	private static final int PSD_MAGIC_NUMBER = 0x3842;
	private static final int MOTOROLA_TIFF_MAGIC_NUMBER = 0x4D4D;
	private static final int INTEL_TIFF_MAGIC_NUMBER = 0x4949;
	/**
	 * Fragment tag under which execDozeMenu shows its dialog.
	 */
	private static final String TAG_INFORMATION = "TAG_INFORMATION";
	/**
	 * Suffix that execGooglePlay removes from the package name before building the store link.
	 */
	private static final String ERASE_PACKAGE = ".develop";

	/**
	 * Locales for which localeIsLatin returns false. For these UpdateLocale keeps the system font
	 * scale as it is instead of shrinking the enlargement.
	 */
	private static final Locale[] NOT_LATIN = { Locale.JAPAN,
			Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE,
			Locale.KOREAN };
    /**
     * Portuguese is fixed to the Portugal variant; getLocale returns it for any saved or device
     * language "pt".
     */
    public static final Locale LOCALE_PORTUGUESE = new Locale("pt", "PT");

	/**
	 * Shared "yyyy/MM/dd" parser and formatter. SimpleDateFormat keeps internal state and is not
	 * thread-safe, so it is only used inside the synchronized fromApiDateString and
	 * toApiDateString. Locale.US keeps the digits ASCII whatever the device language is.
	 */
	private static final SimpleDateFormat API_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	/**
	 * A blood type's position in this list is its stored id: getBloodType maps an id to a name and
	 * getBloodTypeId maps back. Reordering the list would change what ids already saved mean.
	 */
	private static final List<String> BLOOD_TYPE_LIST;
    static {
		List<String> list = new ArrayList<>();
		// Index 0 is the empty entry meaning "not set"; getBloodTypeId also falls back to "0" for
		// unknown names. Example: "TypeB" is at index 3, so its id is "3".
		list.add("");
		list.add("TypeA");
		list.add("TypeO");
		list.add("TypeB");
		list.add("TypeAB");
		list.add("TypeARh");
		list.add("TypeORh");
		list.add("TypeBRh");
		list.add("TypeABRh");
		// The unmodifiable wrapper makes add, remove and set throw UnsupportedOperationException,
		// so the id mapping can't change at run time.
		BLOOD_TYPE_LIST = Collections.synchronizedList(Collections.unmodifiableList(list));
	}
    /**
     * Same id scheme as the blood type list: "" at 0 means not set, "Man" is 1 and "Woman" is 2.
     */
    private static final List<String> SEX_LIST;
    static {
        List<String> list = new ArrayList<>();
        list.add("");
        list.add("Man");
        list.add("Woman");
        SEX_LIST = Collections.synchronizedList(Collections.unmodifiableList(list));
    }
	/**
	 * Set to true by delayToast and to false by delayToastCancel; volatile makes a cancel from
	 * another thread visible to the runnable when it runs on the handler's thread.
	 */
	private static volatile boolean delayToastExec = false;

	/**
	 * @category 【カスタムタグ】
	 * @category フォントサイズを変更
	 *
	 * [F:##]　-> フォントサイズが変更される
	 *          ## = フォーマットインジケーター("PixelValue")
	 *
	 * @param string
	 * @param textView
	 */
	public static void SetupTextView(String string, TextView textView)
	{
		String text = string;
		// Only text starting with the "[F:" prefix gets a size; any other string is shown
		// unchanged at the view's current size.
		if (string.startsWith("[F:"))
		{
			StringBuilder stringBuilder = new StringBuilder();
			// Collects the characters from index 3 up to the first ']' and keeps everything after
			// it as the text. Example: "[F:18]Hello" gives size 18 and text "Hello". If there is
			// no ']', the whole string, prefix included, stays as the text.
			for (int i = 3; i < string.length(); i++)
			{
				char nextChar = string.charAt(i);
				if (nextChar == ']'){
					text = string.substring(i + 1);
					break;
				}
				stringBuilder.append(nextChar);
			}

			// Falls back to 20 when the collected characters are not an integer. Example:
			// "[F:ab]x" or "[F:]x" shows "x" at size 20.
			int textSize = 20;
			try{
				textSize = Integer.parseInt(stringBuilder.toString());
			}catch (Exception e){ LogEx.d(TAG, Log.getStackTraceString(e)); }
			// TextView.setTextSize(float) uses scaled-pixel (sp) units, so the value also follows
			// the user's font scale.
			textView.setTextSize(textSize);
		}
		textView.setText(text);
	}

	/**
	 * Sends the app-init request. If the default preferences hold no app id, the call is marked
	 * FIRST and goes to AppInitFirst. Otherwise it is marked NOT_FIRST and goes to AppInit, or to
	 * TokenGenerate when no access token is stored. The listener calls responseSuccess after a
	 * stored success and also on a network error, responseBlockUser on ERR00005, and
	 * WebAPI.AppInitEnd after every response, error and cancel. progressSw is only passed on
	 * inside AppInitData.
	 */
	public static void ApiInit(final Activity context, final ResponseSuccess successCallback, boolean progressSw) {
		MySosApplication application = (MySosApplication) context
				.getApplication();
		final MySosDb db = application.getMySosDb();
		// Points the shared pref field at this named file, but the preference helpers below
		// reassign it, so nothing later in this method relies on it.
		Common.pref = context.getSharedPreferences( "KEY_MY_RESULTS_PREFERENCE_NAME", Activity.MODE_PRIVATE );

		// Tells WebAPI whether ApiInit was called on the main thread, by comparing this thread's
		// looper with the main looper.
		final WebAPI webAPI = new WebAPI(context, Looper.myLooper() == Looper.getMainLooper());

		webAPI.responseListener = new WebAPI.ResponseListener()
		{
			public Context _context = context;

			@Override
			public void onResponse( WebAPI.WebAPIs api, JSONObject json )
			{
				try
				{
					// The error code decides the branch: ERR20003 only shows the error, ERR00005
					// reports a blocked user, and any other code, success included, goes on to
					// store the response.
					String errorCode = webAPI.GetCode( json );
					String appid = "";
					// No data is stored on this path and no callback is invoked; only AppInitEnd
					// runs afterwards.
					if( errorCode.equals( "ERR20003" ) )
					{
						webAPI.ShowError( "ERR20003" );
					}
					else if( errorCode.equals( "ERR00005" ) )
					{
						// Blocked-user path: nothing from the response is stored.
						if( successCallback != null )
							successCallback.responseBlockUser();
					}
					else
					{
						// 初期時アプリID比較用の取得
						String appInitInit = PreferenceUtil.getAppInitInit(context);
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
						SharedPreferences.Editor editor = pref.edit();
						
						/* 初回はレスポンスのアプリIDを使用。
						   以降はSharedPreferenceの値を引き継ぐ。
						 */
						if(String.valueOf(PreferenceUtil.APPINIT_INIT_PARM.FIRST.ordinal()).equals(appInitInit)) {
							// On the first launch the app id and both tokens come from this
							// response. getString throws JSONException when a token is missing;
							// the outer catch then skips all the remaining storage, and only
							// AppInitEnd runs.
							appid = json.optString(JSON_APPID);
							
							/* アクセストークン、リフレッシュトークンを取得し保存
							   アクセストークンは、APIの使用に必要
							   リフレッシュトークンは、アクセストークンの再生成に必要
							 */
							PreferenceUtil.setAccessToken(context.getApplicationContext(), json.getString(JSON_ACCESS_TOKEN));
							PreferenceUtil.setRefreshToken(context.getApplicationContext(), json.getString(JSON_REFRESH_TOKEN));
						}
						else {
							// 保存しておいたアプリIDを再取得
							appid = pref.getString(KEY_APP_ID, "");

							// 透析導線表示可否フラグの設定
							PreferenceUtil.setDialysisFlag(context.getApplicationContext(), json.getString(JSON_DIALYSIS_FLG));
						}

						// 最新バージョン番号、アプリ更新通知有無を取得し保存
						PreferenceUtil.setAppUpdateFlg(context.getApplicationContext(), 0);
						// The update flag is first set to 0 and the latest version to this app's
						// own formatted version, and then overwritten from the response. If getInt
						// throws, the 0 and the current version stay stored, so a missing field
						// reads as "no update".
						PreferenceUtil.setLatestVer(context.getApplicationContext(), Common.getAppVersionNameEx(context.getApplicationContext()));
						PreferenceUtil.setAppUpdateFlg(context.getApplicationContext(), json.getInt(JSON_APPUPDATEFLG));
						PreferenceUtil.setLatestVer(context.getApplicationContext(), json.getString(JSON_LATESTVER_NO));

						// 国緊急連絡先保存処理
						PreferenceUtil.setCountryEmNum(context.getApplicationContext(), json.getString(JSON_COUNTRY_EMERGENCYNUMBER));

						// メッセージが無い場合は結果を保存
						if( TextUtils.isEmpty( webAPI.GetMessage( json ) ) )
						{
							// With no app id (nothing in the response on a first launch, nothing
							// saved on a later one) nothing below is saved and the callback gets
							// success at once.
							if( !appid.equals( "" ) )
							{
								// Saving the id here is what makes the next ApiInit call take the
								// NOT_FIRST path.
								editor.putString( KEY_APP_ID, appid );
								editor.apply();

								// 緊急連絡先保存処理
								if( json.has(JSON_TENANT) )
								{
									// The tenant's contact data is applied only when a tenant code
									// is already stored on the device; otherwise only the screen
									// update and the wearable block below use the tenant object.
									TenantDto tenantDto = new TenantDto( json.getJSONObject(JSON_TENANT) );
									// An empty emergency contact from the server means the local
									// copy should be removed: the phone-book entry is deleted, and
									// the three tenant preferences are cleared only when
									// deleteTenantInfo reports success.
									if( !PreferenceUtil.getTenantCode( context ).isEmpty() )
									{
										if( tenantDto.getEmergencycontact().isEmpty() )
										{
											// 緊急連絡先が未設定の場合、保存されている電話帳を消す。
											String tempId = PreferenceUtil.getTenantPhoneBookId( context );
											boolean delFlag = false;

											//電話帳の存在確認
											if((!TextUtils.isEmpty(tempId)))
												delFlag = db.deleteTenantInfo( context, tempId );
											// If there is no stored phone-book id, or the delete
											// returns false, the tenant name and contact stay
											// stored as they were.
											if(delFlag)
											{
												PreferenceUtil.setTenantEmergencyContact( context, "" );
												PreferenceUtil.setTenantName( context, "" );
												PreferenceUtil.setTenantPhoneBookId( context, "" );
											}
										}
										else
										{
											PreferenceUtil.setTenantEmergencyContact( context, tenantDto.getEmergencycontact() );
											if( !tenantDto.getName().isEmpty() )
											{
												PreferenceUtil.setTenantName( context, tenantDto.getName() );
											}
										}
									}

									// When the caller is the top menu, the new tenant name and the
									// chat button state are shown at once instead of waiting for
									// the screen to reload.
									if( context instanceof TopMenuActivity )
									{
										// 所属機関名表記
										( (TopMenuActivity) context ).updateTenamtName( tenantDto.getName() );
										( (TopMenuActivity) context ).showChatBtnVisible();
									}

									// ウェアラブル情報の保存
									if( json.has( JSON_WEARABLE ) )
									{
										// Wearable data is read only inside the tenant block, so a
										// response without a tenant object leaves the stored
										// wearable values unchanged. Each field is written or
										// cleared to "" so no earlier value survives.
										WearableDto wearableDto = new WearableDto( json.getJSONObject( JSON_WEARABLE ) );
										if( !wearableDto.getName().isEmpty() )
										{
											PreferenceUtil.setWearableName( context, wearableDto.getName() );
										}
										else
										{
											PreferenceUtil.setWearableName( context, "" );
										}

										if( !wearableDto.getIcon().isEmpty() )
										{
											PreferenceUtil.setWearableIcon( context, wearableDto.getIcon() );
										}
										else
										{
											PreferenceUtil.setWearableIcon( context, "" );
										}

										// The scheme is saved only together with a non-empty id;
										// clearing the id leaves the previous scheme in place.
										if( !wearableDto.getId().isEmpty() )
										{
											PreferenceUtil.setWearableId( context, wearableDto.getId() );
											PreferenceUtil.setWearableSheme( context, wearableDto.getScheme() );
										}
										else
										{
											PreferenceUtil.setWearableId( context, "" );
										}
									}
								}
                                // user_id, グループチャットフラグの保存
                                if(json.has( JSON_USER_ID )){
                                    // optString is safe here because has() was checked; both
                                    // values are written only when the server sent them.
                                    PreferenceUtil.saveUserId(context, json.optString( JSON_USER_ID ));
                                }

                                if(json.has( JSON_GROUPCHAT_FLG )){
                                    PreferenceUtil.saveGroupChatFlag(context, json.optString( JSON_GROUPCHAT_FLG ));
                                }

								// 院外連携データの保存
								saveOutServiceData(context, WebAPI.WebAPIs.AppInit, json);

								// コールバック処理実行
								if( successCallback != null )
								{
									// NOT_FIRST is recorded before the callback runs, and only
									// when there is a callback to run.
									PreferenceUtil.setAppInitInit(context, PreferenceUtil.APPINIT_INIT_PARM.NOT_FIRST);
									successCallback.responseSuccess();
								}
							}
							else
							{
								// Covers a response without an app id: success is reported without
								// saving the app id or any tenant, wearable or out-service data.
								successCallback.responseSuccess();
							}
						}
					}

				}
				catch ( Exception e )
				{
					// Catches JSON errors and anything else thrown above, so one missing field
					// ends the storing silently instead of crashing the listener.
					LogEx.d( TAG, Log.getStackTraceString( e ) );
				}

				// Runs after every onResponse path, including the error-code branches and a caught
				// exception.
				WebAPI.AppInitEnd();
			}

			@Override
			public void onError( WebAPI.WebAPIs api, ErrorResponse errorResponse )
			{
				// Network errors still report success, so the caller continues with whatever it
				// stored before.
				WebAPI.AppInitEnd();
				//エラーの場合でもコールバックを呼ぶ
				if( successCallback != null )
				{
					successCallback.responseSuccess();
				}
			}

			@Override
			public void onCancel( JSONObject json )
			{
				WebAPI.AppInitEnd();
			}
		};

		String appid = PreferenceManager.getDefaultSharedPreferences(context).getString( KEY_APP_ID, "");

		// The isEmpty check repeats the equals("") check; either one being true marks the call as
		// the first launch.
		if(appid.equals("") || appid.isEmpty()) {
			PreferenceUtil.setAppInitInit(context, PreferenceUtil.APPINIT_INIT_PARM.FIRST);
		}
		else {
			PreferenceUtil.setAppInitInit(context, PreferenceUtil.APPINIT_INIT_PARM.NOT_FIRST);
		}
		
		// アプリのバージョン名(数値化済)を取得
		String appver = getFormattedAppVersionName(String.valueOf(getAppVersionName(context)));
		// Compared below with FIRST's ordinal as a string, the same comparison the response
		// handler uses.
		String appInitInit = PreferenceUtil.getAppInitInit(context);
		
		// 必要なパラメータを渡す
		AppInitData data = new AppInitData();
		// getLocale may also save a default language the first time it runs, so this call can
		// write preferences.
		data.setLang(Common.getLocale(context).getLanguage());
		data.setBrand(Build.BRAND);
		data.setModel(Build.MODEL);
		// A device without a push token yet sends an empty one: Retrofit refuses a null field.
		String regId = PreferenceUtil.getPref(PROPERTY_GCM_REGISTRATION_ID, context);
		data.setRegId(regId == null ? "" : regId);
		data.setVerNo(appver);
		data.setCountrycode(PreferenceUtil.getCountry(context));
		data.setSoundname("");
		data.setProgressSw(progressSw);
		data.setForme("1");

		//新規プロセスか、既存プロセスかで処理を振り分け
		//プロセスから判定する場合はappidの有無で
		if(String.valueOf(PreferenceUtil.APPINIT_INIT_PARM.FIRST.ordinal()).equals(appInitInit) == true)
		{
			// The first-launch request is sent without checking for a stored access token; the
			// tokens come back in its response.
			webAPI.AppInitFirst(data);
		}
		else {
			// An existing install with no access token goes to TokenGenerate, which saves new
			// tokens and then calls ApiInit again; that second call finds the token and goes to
			// AppInit.
			String accessToken = PreferenceUtil.getAccessToken(context);

			// 既存プロセスの判定の場合に、アクセストークン未取得の場合は再取得を行う
			if (accessToken.equals(""))
				TokenGenerate(context, successCallback);
			else
				webAPI.AppInit(data);
		}
	}

	/** <APIセット> アクセストークン再生成 **/
	public static void TokenGenerate( final Activity context, final ResponseSuccess successCallback )
	{
		// Requests new access and refresh tokens. On a success status it saves both, calls ApiInit
		// again (now finding a token) and then getUserData. On an error it only shows the error
		// and does not call successCallback.
		final WebAPI webApi = new WebAPI(context);

		webApi.responseListener = new WebAPI.ResponseListener()
		{
			@Override
			public void onResponse( WebAPI.WebAPIs api, JSONObject json )
			{
				// A response without a success status is dropped without a message or callback.
				if( webApi.CheckStatus( json ) )
				{
					try
					{
						PreferenceUtil.setAccessToken(context.getApplicationContext(), json.getString(JSON_ACCESS_TOKEN));
						PreferenceUtil.setRefreshToken(context.getApplicationContext(), json.getString(JSON_REFRESH_TOKEN));
						// Runs before getUserData is sent, so the app-init request and the user
						// request are in flight at the same time and may complete in either order.
						ApiInit( context, successCallback, true );

						// アクセストークン再生成後に、ユーザー情報の取得を行う
						getUserData( context );
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError( WebAPI.WebAPIs api, ErrorResponse errorResponse )
			{
				// The error is shown, and successCallback is not called on this path.
				webApi.ShowError( errorResponse );
			}

			@Override
			public void onCancel( JSONObject json )
			{
			}
		};

		webApi.TokenGenerate();
	}

	/** <API>ユーザー情報取得 **/
	private static void getUserData( final Activity context )
	{
		// Fetches the user profile and copies ten fields into preferences. Nothing is reported
		// back to the caller, and errors and cancels are ignored.
		final WebAPI webAPI = new WebAPI(context);
		webAPI.responseListener = new WebAPI.ResponseListener()
		{
			@Override
			public void onResponse( WebAPI.WebAPIs api, JSONObject json )
			{
				// Each getString throws on a missing key, so fields before the missing one are
				// saved and the rest keep their old values; the catch only logs.
				try
				{
					// ユーザー情報の名前更新
					if( webAPI.CheckStatus( json ) )
					{
						/* 姓・名・セイ・メイ・性別・生年月日・血液型・身長・体重・コメント を保存 */
						PreferenceUtil.putLastName( context, json.getString( "lastname" ) );
						PreferenceUtil.putFirstName( context, json.getString( "firstname" ) );
						PreferenceUtil.putLastKana( context, json.getString( "lastkana" ) );
						PreferenceUtil.putFirstKana( context, json.getString( "firstkana" ) );
						PreferenceUtil.putSex( context, json.getString( "sex" ) );
						PreferenceUtil.putBirthDay( context, json.getString( "birthdate" ) );
						PreferenceUtil.putBloodType( context, json.getString( "bloodtype" ) );
						PreferenceUtil.putHeight( context, json.getString( "height" ) );
						PreferenceUtil.putWeight( context, json.getString( "weight" ) );
						PreferenceUtil.putComment( context, json.getString( "note" ) );
					}
				}
				catch ( Exception e )
				{
					LogEx.d( TAG, Log.getStackTraceString( e ) );
				}
			}

			@Override
			public void onError( WebAPI.WebAPIs api, ErrorResponse errorResponse )
			{
			}

			@Override
			public void onCancel( JSONObject json )
			{

			}
		};

		webAPI.GetUser();
	}

	/**
	 * チャット機能 利用可否
	 *
	 * @param context
	 * @return チャット機能 利用可否
	 */
	public static boolean checkChatFunction( Context context )
	{
		// 有効な院外連携情報が存在する場合、取得
        try
        {
            // A group-chat flag equal to USE enables chat without looking at any out-service data.
            String groupChatFlag = PreferenceUtil.getGroupChatFlag(context);

            if (Constants.GroupChatCd.USE.equals(groupChatFlag)) {
                return true;
            }

            // Without the group-chat flag, chat depends only on the first stored out-service
            // entry; later entries are never examined.
            String[] outServiceInfoArray = PreferenceUtil.getOutServiceInfoArray( context );

            if(outServiceInfoArray.length <= 0){
                return false;
            }

            // 取得データよりサービス種別を取得
            String serviceType;
            // A missing service type is treated as specific health guidance, so an entry that has
            // both ids but no type still enables chat.
            serviceType = PreferenceUtil.getOutServiceInfoElement(outServiceInfoArray[0], JSON_SERVICETYPE );

            if( TextUtils.isEmpty(serviceType) ){
                serviceType = ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType();
            }
            String mysosoutid = PreferenceUtil.getOutServiceInfoElement(outServiceInfoArray[0], JSON_MYSOSOUTID );
            String outservicestaffid = PreferenceUtil.getOutServiceInfoElement(outServiceInfoArray[0], JSON_OUTSERVICESTAFFID );

            // Both the out-service id and the staff id must be non-empty; one of the two service
            // types alone is not enough.
            if((ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType().equals(serviceType) || ServiceType.HEALTH_CARE_WORKERS.getServiceType().equals(serviceType)) && !TextUtils.isEmpty(mysosoutid) && !TextUtils.isEmpty(outservicestaffid)){
                return true;
            }
        }
        catch( Exception e )
        {
            LogEx.d( TAG, Log.getStackTraceString( e ) );
            return false;
        }
		return false;
	}

	/**院外連携データの保存
	 * @param context
	 * @param api
	 * @param json
	 */
	public static void saveOutServiceData(Context context, WebAPI.WebAPIs api, JSONObject json) {

		// Stores out-service entries as one '@'-separated string. A null response changes nothing.
		if(json == null){
			return;
		}

		try {

			// For the three joint APIs the whole response becomes one more entry, appended to what
			// is already stored.
			if (WebAPI.WebAPIs.SHGJoint.equals(api) || WebAPI.WebAPIs.HCWJoint.equals(api) || WebAPI.WebAPIs.HCWJointTeam.equals(api)) {

				PreferenceUtil.appendOutServiceInfo(context, json.toString());
			} else {
				// For other APIs a response with no outservice key leaves the stored entries
				// untouched, while an empty array removes them.
				if (json.has(JSON_OUTSERVICE)) {
					JSONArray jsonArray = json.getJSONArray(JSON_OUTSERVICE);

					if (jsonArray == null || jsonArray.length() <= 0) {

						PreferenceUtil.removeOutServiceInfo(context);

						return;
					}

					// Keeps only entries whose servicetype is specific health guidance or health
					// care workers, writing each as JSON text. Example: three matching entries
					// give "a@b@c".
					StringBuffer sb = new StringBuffer();
					for (int index = 0; index < jsonArray.length(); index++) {

						JSONObject jsonObject = jsonArray.getJSONObject(index);
						if (jsonObject.has(JSON_SERVICETYPE)) {
							String serviceType = jsonObject.getString(JSON_SERVICETYPE);

							if (ServiceType.SPECIFIC_HEALTH_GUIDANCE.getServiceType().equals(serviceType) || ServiceType.HEALTH_CARE_WORKERS.getServiceType().equals(serviceType)) {
								sb.append(jsonObject.toString());

								// A separator is written after every kept entry except one sitting
								// at the last array index, whether or not earlier entries were
								// skipped.
								if (index != jsonArray.length() - 1) {
									sb.append("@");
								}
							}
						}
					}
					// When no entry matches, the previously stored entries are left unchanged
					// rather than cleared.
					if (sb.length() > 0) {
						PreferenceUtil.saveOutServiceInfoArray(context, sb.toString());
					}
				}
			}
		}
		catch( Exception e )
		{
			LogEx.d( TAG, Log.getStackTraceString( e ) );
		}
	}

	/**
	 * Callback for ApiInit: responseSuccess after a stored success or a network error,
	 * responseBlockUser when the server reports ERR00005.
	 */
	public interface ResponseSuccess
	{
		/** <コールバック> API実行成功 **/
		void responseSuccess();

		/** <コールバック> ユーザーブロック **/
		void responseBlockUser();
	}

	public static void Init( final Activity context, final ResponseSuccess successCallback )
	{
		// An empty registration id, either never fetched or fetched under another version code,
		// leads to a new token fetch, and RegistrationGCM then calls ApiInit even when the
		// callback is null.
		if( TextUtils.isEmpty( getRegistrationId( context ) ) )
		{
            RegistrationGCM( context, successCallback );
		}
		else
		{
            // With a valid token, ApiInit runs only when a callback is given, so Init(context,
            // null) skips the app-init request.
            if ( successCallback != null )
            {
                ApiInit( context, successCallback, true );
            }
		}

        // Both services are started or stopped right away, before any network work above has
        // finished.
        updateRescuerGeoPointService( context );

		updateFcmService( context );
	}

	public static void RegistrationGCM( final Activity context, final ResponseSuccess successCallback )
	{
		// The token is fetched on a background thread because Tasks.await blocks; onPostExecute
		// runs on the main thread and then calls ApiInit.
		new AsyncTask<Void, Void, String>()
		{
			// Keeps the activity so onPostExecute can hand it to ApiInit.
			public Activity Context = context;

			@Override
			protected String doInBackground( Void... params )
			{
				try
				{
					// 現在のバージョンを保管する
					putPref( PROPERTY_APP_VERSION, getAppVersion( context ), context );

					// The token is awaited here on the background thread, so it is saved before
					// ApiInit runs in onPostExecute.
					String deviceToken = Tasks.await( FirebaseInstanceId.getInstance()
							.getInstanceId() ).getToken();
					// Saved only when the token fetch succeeds. The version code was already saved
					// before the fetch, so after a failure an older stored token can pass
					// getRegistrationId's version check.
					putPref( PROPERTY_GCM_REGISTRATION_ID,
							deviceToken, context );
					// Writes the shared static msg from the background thread; the value is also
					// returned to onPostExecute.
					msg = "Device registered, registration ID=" + deviceToken;

				}
				catch ( Exception ex )
				{
					// A failed token fetch is not retried; onPostExecute still runs ApiInit, which
					// then sends the stored token or "".
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute( String msg )
			{
				try
				{
					// Runs whether or not the token was obtained, with progressSw set to true.
					ApiInit( Context, successCallback, true );
				}
				catch ( Exception e )
				{
					LogEx.d( TAG, Log.getStackTraceString( e ) );
				}
			}
		}.execute( null, null, null );
	}

	// SOS受信設定に合わせて位置情報サービスを起動・停止する
	public static void updateRescuerGeoPointService( Context context )
	{
		// Uses the application context in the intent. The service runs only while the receive-SOS
		// flag is true; the flag defaults to false, so the service is stopped when the setting has
		// never been saved.
		Intent intent = new Intent( context.getApplicationContext(), RescuerGeoPointService.class );
		if ( getPrefBoolean( KEY_SOS_SETTING_PREFERENCE_NAME, KEY_SOS_SETTING_RECEIVE_SOS, context.getApplicationContext(), false ) )
			context.startService( intent );
		else
			context.stopService( intent );
	}

	// SOS受信設定に合わせてFCMサービスを起動・停止する
	public static void updateFcmService( Context context )
	{
		// Same rule as updateRescuerGeoPointService: FcmService follows the receive-SOS flag and
		// is stopped when the flag is unset.
		Intent intent = new Intent( context.getApplicationContext(), FcmService.class );
		if ( getPrefBoolean( KEY_SOS_SETTING_PREFERENCE_NAME, KEY_SOS_SETTING_RECEIVE_SOS, context.getApplicationContext(), false ) )
			context.startService( intent );
		else
			context.stopService( intent );
	}

	/**
	 * ヘッドアップ通知用の通知チャンネルを作成するメソッド
	 *
	 * @param c
	 * @param channelId
	 * @param channelName
	 */
	public static void createHeadUpChannel(Context c, String channelId, String channelName) {
		// Channels exist only from Android O on, so on older versions this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance;
			importance = android.app.NotificationManager.IMPORTANCE_MAX;

			// IMPORTANCE_MAX lets notifications pop up as heads-up; sound and vibration are both
			// turned off below, so they show without making noise.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			// ライト色と可視性の設定

			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationChannel.enableLights(true); //独自ライトを使うか
			notificationChannel.setShowBadge(false); //通知ドット表示するか
			notificationChannel.enableVibration(false); //独自vibを使うか
			notificationChannel.setSound(null, null);

			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * バイブレーション付きのヘッドアップ通知用チャンネルを作成するメソッド
	 *
	 * @param c
	 * @param channelId
	 * @param channelName
	 */
	public static void createHeadUpChannelVibration(Context c, String channelId, String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance;
			importance = android.app.NotificationManager.IMPORTANCE_MAX;

			// 約30秒間バイブレーションを実行させる
			long[] vibPattern = new long[]{300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800,
					300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800,
					300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800,
					300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800,
					300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800,
					300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800,
					300, 200, 300, 200, 300, 800, 300, 200, 300, 200, 300, 800};

			// Deletes the channel whose id comes from the rescue-call resource, then creates the
			// channel named by channelId. Android keeps most settings of a channel that already
			// exists, so deleting it first lets the new vibration pattern take effect.
			String CHANNEL_ID = c.getString(R.string.notification_rescue_call_channel_id);
			NotificationManager mNotificationManager = c.getSystemService(NotificationManager.class);
			if (mNotificationManager.getNotificationChannel(CHANNEL_ID) != null) {
				mNotificationManager.deleteNotificationChannel(CHANNEL_ID);
			}

			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationChannel.enableLights(true); //独自ライトを使うか
			notificationChannel.setShowBadge(false); //通知ドット表示するか
			notificationChannel.enableVibration(true); //独自vibを使うか
			// Pattern values are in milliseconds, alternating off and on and starting with an off
			// delay. Each row of 12 sums to 4200 ms, and seven rows give 29400 ms, the roughly 30
			// seconds the comment above mentions.
			notificationChannel.setVibrationPattern(vibPattern); // 独自vibを使う場合、vibパターンの設定
			notificationChannel.setSound(null, null);

			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * 通知チャンネルを作成するメソッド
	 *
	 * @param c Context
	 */
	public static void createChannelIfNeeded(Context c) {
		// Deletes a channel with an older fixed id if it is still present, then creates the
		// low-importance default channel under the resource id that the notifyDisp overloads use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = android.app.NotificationManager.IMPORTANCE_LOW;
			// 旧通知チャンネルを削除する
			NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
			if (notificationManager.getNotificationChannel("mysos.forme.notification.channel.id") != null) {
				notificationManager.deleteNotificationChannel("mysos.forme.notification.channel.id");
			}

			// Low importance means notifications on this channel make no sound and don't pop up;
			// the channel's display name comes from the PhoneCall string resource.
			NotificationChannel notificationChannel = new NotificationChannel(c.getString(R.string.notification_channel_id), c.getString(R.string.PhoneCall), importance);

			// ライト色と可視性の設定
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationChannel.enableLights(true); //独自ライトを使うか
			notificationChannel.setShowBadge(false); //通知ドット表示するか
			notificationChannel.enableVibration(false); //独自vibを使うか
			notificationChannel.setSound(null, null);

			NotificationManager notificationManager1 = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager1 != null) {
				notificationManager1.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Cancels a notification by the id returned from notifyDisp.
	 */
	public static void notifyDel(Context c, int id) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
		notificationManager.cancel(id);
	}

	public static void lastNotifyDel(Context c) {
		// Cancels the notification whose id was saved in preferences; this method itself doesn't
		// save ids.
		int lastNoticeId = PreferenceUtil.getLastNoticeId(c);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
		notificationManager.cancel(lastNoticeId);
	}

	// 画面が点灯しているか
	public static boolean isDisplayActive( Context context )
	{
		// Reports whether the device is interactive, which is what the screen-on state means here.
		PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		// isInteractive exists from API 20 on; older versions fall back to isScreenOn.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
			return powerManager.isInteractive();
		return powerManager.isScreenOn();
	}

	/**
	 * Posts on the default channel without auto-delete and returns the new notification's id.
	 */
	public static int notifyDisp(Context c, String text, Class contentClass,boolean autoCancel, boolean chkSetFlagSound) {
		return notifyDisp(c, text, contentClass,autoCancel, chkSetFlagSound, c.getString(R.string.notification_channel_id), false);
	}

	// 通知用呼び出し（PUSHで受け取った着信や機関通知を表示する）
	public static int notifyDisp(Context c, int messageId, Class contentClass,boolean autoCancel, boolean chkSetFlagSound) {
		// Resolves the string resource and delegates to the text overload.
		String text = c.getString(messageId);
		return notifyDisp(c, text, contentClass,autoCancel, chkSetFlagSound);
	}

	/**
	 * Posts the chat notification under the shared summary id, so a new chat push replaces the
	 * previous one. Tapping it opens TopMenuActivity with the type, key and both out-service ids
	 * as extras; afterwards a flag records that a chat notification was shown.
	 */
	public static void notifyChatDisp(Context c, String nCnt, Map<String, String> data) {

		String text = c.getString(R.string.ChatPushMessage);

		NotificationCompat.Builder builder = createNotificationBuilder(c, c.getString(R.string.notification_chat_channel_id), text);
		Intent rntent = new Intent(Intent.ACTION_VIEW);

		rntent.putExtra("type", nCnt);
		rntent.putExtra("key", data.get("key"));
		rntent.putExtra("mysosoutid", data.get("mysosoutid"));
		rntent.putExtra("outservicestaffid", data.get("outservicestaffid"));
		rntent.setClass(c, TopMenuActivity.class);
		rntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

		// The current time cast to int is the request code, so each notification gets its own
		// PendingIntent; FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an earlier
		// intent with the same code.
		PendingIntent pIntent = PendingIntent.getActivity(c, (int) System.currentTimeMillis(), rntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);
		builder.setAutoCancel(true);

		NotificationManagerCompat nm = NotificationManagerCompat.from(c);
		Notification nt = builder.build();

		nm.notify(Common.NOTIFICATION_SUMMARY_ID, nt);
		// Saved after notify, so the flag is set even when notifications are turned off.
		PreferenceUtil.saveChatNotification(c, true);
	}

	/**
	 * 透析履歴通知表示
	 * @param c
	 * @param data
	 */
	public static void notifyDialysisHistoryDisp(Context c, Map<String, String> data) {

		// The shown text is the push payload's "message" value; tapping opens the dialysis history
		// screen.
		NotificationCompat.Builder builder = createNotificationBuilder(c, c.getString(R.string.notification_dialysis_channel_id), data.get("message"));
		Intent rntent = new Intent(Intent.ACTION_VIEW);

		rntent.setClass(c, DialysisHistoryServiceActivity.class);
		rntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

		PendingIntent pIntent = PendingIntent.getActivity(c, (int) System.currentTimeMillis(), rntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);
		builder.setAutoCancel(true);

		NotificationManagerCompat nm = NotificationManagerCompat.from(c);
		Notification nt = builder.build();

		// Uses the same fixed id as chat notifications, so a dialysis notification and a chat
		// notification replace each other.
		nm.notify(Common.NOTIFICATION_SUMMARY_ID, nt);
	}

    // PUSH通知共通処理
	public static int notifyDisp(Context c, String text, Class contentClass,boolean autoCancel, boolean chkSetFlagSound, String channelId, boolean autoDelete)
	{

		// Posts a notification under a random id and returns that id. With a null contentClass a
		// tap opens SettingOverLayActivity flagged to finish immediately; otherwise it opens
		// contentClass.
		NotificationCompat.Builder builder = createNotificationBuilder(c,channelId, text);
		Intent rntent = new Intent(Intent.ACTION_VIEW);
		rntent.putExtra(NOTIFY_CALL, NOTIFY_CALL);

		if( contentClass != null )
		{
			rntent.setClass(c, contentClass);
		}
		else
		{
			// SINGLE_TOP is set only on this fallback; a given contentClass is started without
			// extra flags.
			rntent.setClass(c, SettingOverLayActivity.class);
			rntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

			rntent.putExtra(SettingOverLayActivity.FINISH_IMMEDIATE, true);
		}

		// A unique request code per call keeps each notification's PendingIntent separate, as in
		// notifyChatDisp.
		PendingIntent pIntent = PendingIntent.getActivity(c, (int) System.currentTimeMillis(), rntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);
		builder.setAutoCancel(autoCancel);

		NotificationManagerCompat nm = NotificationManagerCompat.from(c);

		Notification nt = builder.build();

		// chkSetFlagSound が false の場合は常駐通知にする
		if (chkSetFlagSound == false) {
			// Plain assignment replaces every flag built so far with ONGOING, so the auto-cancel
			// flag from setAutoCancel is dropped and the notification stays until it is cancelled
			// in code.
			nt.flags = Notification.FLAG_ONGOING_EVENT;
		}
		UUID uuid = UUID.randomUUID();
		// A random UUID's hash gives an int id that is unlikely to clash with earlier
		// notifications; the same hash is computed again for the return value.
		int notificationId = uuid.hashCode();

		nm.notify(notificationId, nt);
		// 通知自動消去設定がされている場合
		if (autoDelete) {
			// The main looper is used so the delayed cancel also works when this method runs on a
			// thread without a looper; notifyDel runs after 5000 ms.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyDel(c, notificationId);
				}
			}, NOTIFICATION_AUTO_DELETE_TIME);
		}
		// hashCode of the same UUID gives the same value, so this equals notificationId.
		return uuid.hashCode();
	}

	private static NotificationCompat.Builder createNotificationBuilder(Context c,String channelId, String text){
		// getAppLabel returns "" for a null context, but c is used for the builder just below
		// anyway.
		String appName = getAppLabel(c);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(c,channelId);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setTicker(appName+":"+text);
		builder.setContentTitle(appName);
		builder.setContentText(text);
		builder.setWhen(System.currentTimeMillis());
		// Low priority is what controls notification behaviour before Android O; from O on the
		// channel's importance decides instead.
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		builder.setGroup(NOTIFICATION_GROUP_ID);

		return builder;
	}

	/**
	 * 保存されているFCM登録IDを取得
	 * アプリのバージョンが変わっていた場合は空文字を返す
	 *
	 * @param context
	 * @return 登録ID
	 */
	private static String getRegistrationId( Context context )
	{
		// Returns the stored push token, or "" when none is stored or when it was saved under
		// another version code, which makes Init fetch a new one.
		String registrationId = PreferenceUtil.getPref( PROPERTY_GCM_REGISTRATION_ID, context );
		if ( registrationId == null || registrationId.isEmpty() )
		{
			LogEx.i( TAG, "Registration not found." );
			return "";
		}

		// Integer.MIN_VALUE as the default can't match a real version code, so a missing stored
		// version also counts as changed. Example: stored 10, running 11, so "" is returned.
		int registeredVersion = getPref( PROPERTY_APP_VERSION, context, Integer.MIN_VALUE );
		if ( registeredVersion != getAppVersion( context ) )
		{
			LogEx.i( TAG, "App version changed." );
			return "";
		}
		return registrationId;
	}

	/**
	 * アプリのバージョンコードを取得
	 *
	 * @param context
	 * @return バージョンコード
	 */
	private static int getAppVersion( Context context )
	{
		// The app's own package is installed by definition, so a NameNotFoundException is turned
		// into an unchecked error instead of a return value.
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo( context.getPackageName(), 0 );
			return packageInfo.versionCode;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			// should never happen
			throw new RuntimeException( "Could not get package name: " + e );
		}
	}

	public static String getAppVersionName(Context context) {
		try
		{
			// Returns the manifest version name; a missing package throws just as in
			// getAppVersion.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch ( PackageManager.NameNotFoundException e)
		{
			// should never happen
			throw new RuntimeException( "Could not get package name: " + e);
		}
	}

	private static String getFormattedAppVersionName(String appVerName){

		String strVersionName = "";
		
		// Turns "major.minor.patch" into six digits, two per part. Example: "1.12.0" becomes
		// "011200".
		String[] verStr = appVerName.split( "\\.", 0);
		if( 3 == verStr.length ) {
			// A non-numeric part makes parseInt throw NumberFormatException, which is not caught
			// here but passed to the caller.
			String strMajorVersionName = String.format(Locale.getDefault(), "%02d", Integer.parseInt(verStr[0]));
			String strMinorVersionName = String.format(Locale.getDefault(), "%02d", Integer.parseInt(verStr[1]));
			String strPatchVersionName = String.format(Locale.getDefault(), "%02d", Integer.parseInt(verStr[2]));
			// A part of 100 or more formats to three digits, the result grows past six characters,
			// and the check below turns it into "".
			strVersionName = new StringBuilder(strMajorVersionName).append(strMinorVersionName).append(strPatchVersionName).toString();

			Log.d(TAG, "整形済みバージョン番号 : " + strVersionName);

			// 数値化に失敗したらブランクを設定
			if (6 != strVersionName.length())
				strVersionName = "";
		}
		return strVersionName;
	}

	public static String getAppVersionNameEx(Context context) {

		// Same six-digit form as getFormattedAppVersionName; an empty version name stays "".
		String appVerName = getAppVersionName(context);
		if (!appVerName.isEmpty()) {
			appVerName = getFormattedAppVersionName(appVerName);
		}

		return appVerName;
	}

	// GoogleMapを起動する
	public static void startGoogleMapActivity( Context context, String uri )
	{
		try
		{
			// Tries the maps app directly; if it isn't installed, startActivity throws and the
			// catch below opens the URI with any app that can view it.
			Intent intent = new Intent();
			intent.setAction( Intent.ACTION_VIEW );
			intent.setClassName( GOOGLE_MAP_PACKAGE, GOOGLE_MAP_ACTIVITY );
			intent.setData( Uri.parse( uri ) );
			context.startActivity( intent );
		}
		catch ( Exception e )
		{
			// The fallback startActivity isn't guarded, so an ActivityNotFoundException here
			// reaches the caller.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			context.startActivity(i);
		}
	}

	public static String getString( String resourceName, Context context )
	{
		// A blank name returns "" without touching resources.
		if ( resourceName.trim().isEmpty() )
			return "";
		try
		{
			// Applies the saved app language to the resources first, so the string comes out in
			// that language rather than the system one.
			UpdateLocale( context );
			// getIdentifier returns 0 for an unknown name, and getString(0) throws; the catch
			// turns that into "".
			return context.getString( context.getResources().getIdentifier( resourceName, "string", context.getPackageName() ) );
		}
		catch ( Exception e )
		{
			LogEx.d( TAG, Log.getStackTraceString( e ) );
			return "";
		}
	}

	public static String getString( int stringResourceId, Context context )
	{
		// Same locale update as the name overload; a bad id gives "" instead of throwing.
		try
		{
			UpdateLocale( context );
			return context.getString(stringResourceId);
		}
		catch ( Exception e )
		{
			LogEx.d( TAG, Log.getStackTraceString( e ) );
			return "";
		}
	}

	public static String getPref( String BuchName, String eintrag, Context con )
	{
		// Reads from the named file, not the default one, and leaves the shared pref field
		// pointing at it.
		Common.pref = con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE );
		String value = pref.getString( eintrag, "" );

		// Missing, empty and whitespace-only values all come back as null, so callers can't tell
		// an empty stored value from a missing one.
		if ( !certCheck( value ) )
			return null;

		return value;
	}

	public static void setLocale( String language, Context con )
	{
		// Saves the language code in the default preferences under "Lang".
		putPref("Lang", language, con);
	}

	public static Locale getLocale( Context context )
	{
		// Maps the saved language code, or the device language when nothing is saved, to one of
		// the supported locales; anything else becomes English.
		String savedLanguage = PreferenceUtil.getPref("Lang", context);
		String language = savedLanguage;
		String country = "";

		Locale locale = null;

		// Only when nothing is saved does the device country take part, which is how device zh_CN
		// or zh_TW is told apart.
		if (language == null) {
			language = Locale.getDefault().getLanguage();
			country = Locale.getDefault().getCountry();
		}
		// The checks ignore case, so "JA" and "ja" both select Japanese.
		if ("de".equalsIgnoreCase(language)) {
			locale = Locale.GERMAN;
		} else if ("en".equalsIgnoreCase(language)) {
			locale = Locale.ENGLISH;
		} else if ("es".equalsIgnoreCase(language)) {
			locale = new Locale("es", "ES");
		} else if ("fr".equalsIgnoreCase(language)) {
			locale = Locale.FRENCH;
		} else if ("it".equalsIgnoreCase(language)) {
			locale = Locale.ITALIAN;
		} else if ("ja".equalsIgnoreCase(language)) {
			locale = Locale.JAPAN;
		} else if ("pt".equalsIgnoreCase(language)) {
			locale = LOCALE_PORTUGUESE;
		} else if ("zh-cn".equalsIgnoreCase(language)
				|| ("zh".equalsIgnoreCase(language) && "CN"
						.equalsIgnoreCase(country))) {
			// Reached for a saved "zh-cn", or for device language zh with country CN. A saved bare
			// "zh" has no country here and falls through to English.
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if ("zh-tw".equalsIgnoreCase(language)
				|| ("zh".equalsIgnoreCase(language) && "TW"
						.equalsIgnoreCase(country))
				|| ("zh".equalsIgnoreCase(language) && "HK"
						.equalsIgnoreCase(country))) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if ("kr".equalsIgnoreCase(language) || "ko".equalsIgnoreCase(language)) {
			// Both "kr", the code convLangStr writes, and the standard "ko" select Korean.
			locale = Locale.KOREAN;
		} else {
			// Any language not listed above, saved or from the device, becomes English.
			locale = Locale.ENGLISH;
		}

		// 言語設定が未保存の場合は保存する
		if (savedLanguage == null) {
			// Saves the picked locale the first time, so from then on the choice no longer follows
			// the device language. Example: device zh_HK with nothing saved gives Traditional
			// Chinese, saved as "zh-tw".
			setLocale( convLangStr( locale ), context );
		}

		return locale;
	}

	public static String convLangStr(Locale locale) {

		// Produces the code that getLocale reads back. Example: Locale.SIMPLIFIED_CHINESE becomes
		// "zh-cn" and LOCALE_PORTUGUESE becomes "pt".
		StringBuilder resultData = new StringBuilder();

		String toLower = locale.getLanguage();
		resultData.append(toLower);
		// Korean is written as "kr" instead of "ko".
		if (toLower.equals("ko")) {
			resultData.replace(0, resultData.length(), "kr");
		} else if (toLower.equals("zh")) {
			// Chinese gets its lower-cased country code attached, since getLocale needs it to pick
			// between the two scripts.
			resultData.append("-");
			resultData.append(locale.getCountry().toLowerCase());
		}

		return resultData.toString();
	}

	public static Locale convLangLocale(String country) {

		// Builds a locale from the language code; the three codes below are remapped.
		Locale locale = new Locale(country);

		// "zh-tw" becomes Locale.TAIWAN and "zh-cn" Simplified Chinese; other codes stay plain
		// language-only locales.
		if (country.equals("kr")) {
			locale = new Locale("ko");
		} else if (country.equals("zh-tw")) {
			// 台湾向け対応
			locale = Locale.TAIWAN;
		} else if (country.equals("zh-cn")) {
			// 中国（北京）向け対応
			locale = Locale.SIMPLIFIED_CHINESE;
		}

		return locale;
	}

	public static boolean UpdateLocale( Context context )
	{
		// A divisor of 1 keeps the system font scale unchanged.
		return UpdateLocale(context, 1.0f);
	}

	public static boolean UpdateLocale( Context context, float fontDivisor )
	{
		// A fresh Configuration carries only the locale and font scale set below; it is applied
		// only when the language or Chinese variant changes.
		Configuration config = new Configuration();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Android N 以降はLocaleListも設定する
			Locale locale = Common.getLocale(context);
			// Configuration.setLocale also sets the older locale field, which the comparisons
			// below read on every version.
			config.setLocale(locale);

			LocaleList localeList = new LocaleList(locale);
			// Changes the process-wide default locale list, which affects Locale-dependent
			// formatting everywhere in the app, not just these resources.
			LocaleList.setDefault(localeList);
			config.setLocales(localeList);
		}
		else {
			// Versions before N only have the single locale field.
			config.locale = Common.getLocale(context);
		}

		Resources resources = context.getResources();
		boolean isUpdated = false;

		// Starts from the system font scale currently in the resources.
		float fontScale = context
				.getResources()
				.getConfiguration().fontScale;

		/* [条件]
		 * 	ラテン系
		 * 	フォントサイズ標準より大きい場合に適用
		 */
		if ( localeIsLatin( context ) && fontScale > 1f )
		{

			// Only the part above 1 is divided. Example: fontScale 1.3 with divisor 2 gives 1.15;
			// Chinese, Japanese and Korean keep 1.3.
			fontScale = ( ( fontScale - 1f ) / fontDivisor ) + 1f;
		}

		// Set in every case but applied only when isUpdated is true, so a font scale change on its
		// own never updates the resources.
		config.fontScale = fontScale;

		// For Chinese the country decides, because Simplified and Traditional share the language
		// code zh.
		if (config.locale.getLanguage().equals("zh")) {

			// 北京と台湾向け対応
			if (!config.locale.getCountry().equals(resources.getConfiguration().locale.getCountry())) {

				// Example: current resources are zh_CN and the saved choice is zh_TW, so an update
				// is applied.
				isUpdated = true;
			}
		}
		else if (!config.locale.getLanguage().equals(resources.getConfiguration().locale.getLanguage())) {

			// For other languages only the language is compared; a country difference such as
			// en_US against en_GB causes no update.
			isUpdated = true;
		}

		if( isUpdated )
		{
			// Updates the resources of the given context only; the return value lets callers
			// decide whether to rebuild their screens.
			resources.updateConfiguration( config, null );
		}

		return isUpdated;
	}

	public static boolean localeIsLatin( Context context )
	{

		// Calls getLocale, which may save a default language the first time.
		boolean isLatin = true;
		Locale locale = getLocale( context );
		for ( Locale l : NOT_LATIN )
		{
			// Locale.equals compares language and country, so Japanese matches only ja_JP;
			// getLocale returns exactly these constants, so they match.
			if ( l.equals( locale ) )
				isLatin = false;
		}
		return isLatin;
	}

	public static void delPref( String eintrag, Context c )
	{
		// Acts on the default preferences, not a named file, and leaves pref pointing at them.
		pref = PreferenceManager.getDefaultSharedPreferences( c );
		SharedPreferences.Editor editor = pref.edit();
		editor.remove( eintrag );
		editor.apply();
	}

	public static int getPref( String eintrag, Context c, int defaultValue )
	{
		// Integer read from the default preferences; a missing key returns defaultValue.
		pref = PreferenceManager.getDefaultSharedPreferences( c );
		int myInt = pref.getInt( eintrag, defaultValue );

		return myInt;
	}

	public static void putPref( String eintrag, String text, Context c )
	{
		// String write to the default preferences; apply() writes to disk in the background, and
		// the value is readable right away in this process.
		pref = PreferenceManager.getDefaultSharedPreferences( c );
		SharedPreferences.Editor editor = pref.edit();
		editor.putString( eintrag, text );
		editor.apply();
	}

	public static void putPref( String eintrag, int number, Context c )
	{
		pref = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( eintrag, number );
		editor.apply();
	}

	public static boolean getPrefBoolean( String BuchName, String Eintrag,
			Context con, boolean DefaultWert )
	{

		// Reads from the named file without touching the shared pref field.
		boolean bBoolean = con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE ).getBoolean( Eintrag, DefaultWert );
		return bBoolean;
	}

	public static void putPrefBoolean( String BuchName, String Eintrag,
			Context con, boolean Wert )
	{

		// apply() queues the disk write but makes the value readable at once in this process.
		con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE ).edit().putBoolean( Eintrag, Wert ).apply();

	}

	public static int getPrefInt( String BuchName, String Eintrag, Context con,
			int DefaultWert )
	{
		int iInta = con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE ).getInt( Eintrag, DefaultWert );

		return iInta;
	}

	public static void putPrefInt( String BuchName, String Eintrag, Context con,
			int IntWert )
	{

		con.getSharedPreferences(BuchName, Activity.MODE_PRIVATE).edit().putInt( Eintrag, IntWert ).apply();
	}

	public static void putPrefString( String BuchName, String Eintrag,
			Context con, String wert )
	{

		con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE ).edit().putString( Eintrag, wert ).apply();

	}

	public static String[] getPrefIdList( String BuchName, String prefName,
			Context c )
	{
		// Returns null when the stored value is missing or blank.
		pref = c.getSharedPreferences( BuchName, Activity.MODE_PRIVATE );
		String idList = pref.getString( prefName, "" );
		if ( !certCheck( idList ) )
			return null;
		// Splits on commas without trimming. Example: "3,7" gives ["3", "7"], and "3, 7" gives
		// ["3", " 7"].
		return idList.split( "," );
	}

	public static String[] getPrefArry( String BuchName, String[] prefName,
			Context c )
	{
		pref = c.getSharedPreferences( BuchName, Activity.MODE_PRIVATE );
		// The result has one slot per requested key, in the same order; missing keys give "".
		String[] res = new String[prefName.length];
		for ( int i = 0; i < prefName.length; i++ )
		{
			// All keys are read from one file, the one that pref points to here.
			res[i] = pref.getString( prefName[i], "" );
		}
		return res;
	}

	public static void delAllPref( String BuchName, Context con )
	{

		pref = con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE );
		// Removes every key in the named file; the shared editor e is reassigned each time.
		e = pref.edit();
		e.clear();
		e.apply();

	}

	public static void delPref( String BuchName, String Eintrag, Context con )
	{

		pref = con.getSharedPreferences( BuchName, Activity.MODE_PRIVATE );
		e = pref.edit();
		e.remove( Eintrag );
		e.apply();
	}

	public static Bitmap createBitmap( String imagePath, int maxWidth,
			int maxHeight )
	{

		// The first decode only reads the image size, so nothing is loaded into memory.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( imagePath, options );
		// Integer division truncates, so the ratio is the whole number of times each side exceeds
		// its limit. Example: 4000x3000 with limits 1000x1000 gives 3 and 4, so 4.
		int heightRatio = options.outHeight / maxHeight;
		int widthRatio = options.outWidth / maxWidth;
		int maxRatio = Math.max( heightRatio, widthRatio );

		options.inJustDecodeBounds = false;
		// The decoder rounds inSampleSize down to a power of two, so a ratio of 3 decodes at half
		// size; values of 1 or less decode at full size.
		options.inSampleSize = maxRatio;
		options.inPurgeable = true;
		// RGB_565 uses 2 bytes per pixel and has no alpha, which halves memory compared with
		// ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmapImage = BitmapFactory.decodeFile( imagePath, options );
		return bitmapImage;
	}
	
	public static boolean certCheck( String validationString )
	{
		// False for null, "" and whitespace-only strings; true for anything else.
		return !( validationString == null || ( "".equals( validationString
				.trim() ) ) );
	}

	/**
	 * 年齢算出
	 *
	 * @param birthday 生年月日
	 * @param today 基準日
	 * @return 年齢
	 */
	public static int getAge(String birthday,Calendar today) {

		// A blank birthday gives age 0.
		if ( birthday.trim().isEmpty() )
			return 0;

		Calendar birthdayCalendar = Calendar.getInstance();
		// Parsed as "yyyy/MM/dd"; the time part is midnight.
		birthdayCalendar.setTime( fromApiDateString( birthday ) );

		// Starts from the difference of the two years and takes one off below if this year's
		// birthday hasn't come yet.
		int age = today.get( Calendar.YEAR ) - birthdayCalendar.get( Calendar.YEAR );

		// Clearing YEAR on both makes them compare only month, day and time. The caller's today
		// calendar is changed too, so pass a fresh one.
		birthdayCalendar.clear( Calendar.YEAR );
		today.clear( Calendar.YEAR );

		// The birthday is at midnight, so on the birthday itself it is not after today and the new
		// age counts. Example: born 2000/05/10, on 2024/05/09 the age is 23 and on 2024/05/10 it
		// is 24.
		if ( birthdayCalendar.after( today ) )
		{
			age--;
		}
		return age;
	}

	public static String getAge( String birthday, Context context )
	{
		// Appends the localized "years old" suffix to the age number.
		return getAge(birthday, Calendar.getInstance()) + getString( R.string.YearsOld, context );
	}

	public static String getBirthdayDisplayString(String birthDate, Context context)
	{
		StringBuilder stringBuilder = new StringBuilder();

		// A blank birthday gives an empty string; otherwise the formatted date is followed by the
		// age in parentheses.
		if (Common.certCheck(birthDate)) {
			stringBuilder.append(Util.getFormattedDate(context, birthDate, "yyyy/MM/dd"));
			stringBuilder.append('(');
			stringBuilder.append(Common.getAge(birthDate, context));
			stringBuilder.append(')');
		}
		return stringBuilder.toString();
	}

	public static String getMyInfoText( Context context, Activity activity )
	{
		// Last name, then first name, joined by one space.
		String myName = String.format( "%s %s",
				new Object[] { PreferenceUtil.getLastName( context ),
						PreferenceUtil.getFirstName( context ) } );
		// Two empty names leave a single space, which trims to empty and selects the "not
		// registered" text.
		if ( myName.trim().isEmpty() )
		{
			myName = Common
					.getString( R.string.NonRegistration, activity );
		}
		return myName;
	}

	public static String getMyAgeAndGenderText( Context context, Activity activity )
	{
		// Returns "" when no birthday is stored; otherwise "(age/sex label)".
		String ageAndGenderStr = PreferenceUtil.getSex( context );
		String birthday_int = PreferenceUtil.getBirthDay( context );
		String path = "";

		if( !birthday_int.equals("") )
		{

			path += "(";
			path += Common.getAge( birthday_int, activity );

			// A blank sex or "0" shows a fixed Japanese label meaning "not selected" instead of a
			// localized string.
			if( ageAndGenderStr.equals("") || ageAndGenderStr.equals(PRINCIPAL_SELF) )
				path += "/" + "未選択" + ")";
			else {
				// "1" shows the Man string and "2" the Woman string, each closed with ")".
				switch( ageAndGenderStr ) {
					case "1":
						path += "/" + context.getString( R.string.Man );
						path += ")";
						break;

					case "2":
						path += "/" + context.getString( R.string.Woman );
						path += ")";
						break;
				}
			}
		}

		return path;
	}

	/**
	 * Created on the first call with the locale current at that time and then reused, so a later
	 * language change doesn't reach this formatter.
	 */
	private static NumberFormat DISTANCE_FORMATTER;

	public static synchronized String toDistanceFormat( Context context, Number num )
	{
		// synchronized on the class guards both this lazy creation and the NumberFormat, which is
		// not thread-safe.
		if( DISTANCE_FORMATTER == null ) {
			DISTANCE_FORMATTER = NumberFormat.getInstance(getLocale(context));
			DISTANCE_FORMATTER.setMaximumFractionDigits(0);
			// No decimals and rounding away from zero. Example: 12.1 gives "13m", and 1234.2 in
			// English gives "1,235m".
			DISTANCE_FORMATTER.setRoundingMode(RoundingMode.UP);
		}
		
		long distance = num.longValue();
		// Negative distances give "" without formatting anything.
		if( distance < 0 ) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		// The unit "m" is appended as is, whatever the language.
		sb.append( DISTANCE_FORMATTER.format(num) ).append("m");
		return sb.toString();
	}

	public static Bitmap getImageBitmap(final Context context, final Uri uri, final int maxLength) {
		// Returns a bitmap whose longer side is maxLength, rotated by the EXIF orientation, or
		// null on any failure; document URIs return the provider's thumbnail instead.
		if (uri == null) return null;

		Bitmap bitmap = null;
		final ContentResolver resolver = context.getContentResolver();
		InputStream input = null;
		Cursor cursor = null;
		try {
			// Only non-document URIs are decoded here.
			if (!DocumentsContract.isDocumentUri(context, uri)) {
				input = resolver.openInputStream(uri);
			} else {
				// Thumbnail comes directly from the document provider, with no scaling or rotation
				// applied here.
				return DocumentsContract.getDocumentThumbnail(resolver, uri, new Point(maxLength, maxLength), null);
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size; it uses up the stream, so the stream is reopened
			// for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);

			input.close();

			final int width = options.outWidth;
			final int height = options.outHeight;
			float scale;
			// The scale is based on the longer side.
			if (width > height) {
				scale = width / (float) maxLength;
			} else {
				scale = height / (float) maxLength;
			}

			// The sample size is 2 raised to the rounded-up square root of the scale. Example:
			// 4000x3000 with maxLength 500 gives scale 8, sqrt 2.83, ceil 3, so sample size 8 and
			// a 500x375 decode.
			int inSampleSize = (int) Math.pow(2, Math.ceil(Math.sqrt(scale)));

			options.inJustDecodeBounds = false;
			// ARGB_4444 uses 2 bytes per pixel and keeps an alpha channel.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inSampleSize = inSampleSize;

			// Second stream for the full decode with the chosen sample size.
			input = resolver.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, options);

			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			float bitmapScale;
			// Scales the decoded image so its longer side is exactly maxLength. Example: a 250 px
			// decode for maxLength 500 is scaled by 2.
			if (bitmapWidth > bitmapHeight) {
				bitmapScale = maxLength / (float) bitmapWidth;
			} else {
				bitmapScale = maxLength / (float) bitmapHeight;
			}

			Matrix matrix = new Matrix();
			matrix.setScale(bitmapScale, bitmapScale);

			try {
				String imgPath;
				// File URIs give the path directly; other URIs look up the MediaStore DATA column,
				// and a missing row or column throws into the outer catch, which returns null.
				if("file".equals(uri.getScheme())) {
					imgPath = uri.getPath();
				} else {
					// The cursor is closed in the outer finally block.
					cursor = resolver.query(uri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
					cursor.moveToFirst();
					imgPath = cursor.getString(0);
				}
				final ExifInterface exifInterface = new ExifInterface(imgPath);
				// Rotations are applied after the scale, so the result has the scaled size with
				// swapped sides for 90 and 270 degrees.
				final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.postRotate(270);
				}
			} catch(IOException e) {
				// An unreadable EXIF block only logs; the image is returned scaled but not
				// rotated.
				LogEx.d(TAG, Log.getStackTraceString(e));
			}

			final Bitmap _bitmap = bitmap;
			// Bitmap.createBitmap may return the same object when the matrix changes nothing, so
			// the source is recycled only when a new bitmap was made.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			if(bitmap != _bitmap) _bitmap.recycle();
		} catch (Exception e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
			// Any other failure, including a null decode result, turns into a null return.
			bitmap = null;
		} finally {
			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogEx.d(TAG, Log.getStackTraceString(e));
				}
			}
			if(cursor != null) cursor.close();
		}

		return bitmap;
	}

	public static Bitmap getImageBitmap(final Context context, final String imagePath, final int size) {
		// An empty path returns null; otherwise the path is turned into a file URI and decoded
		// like any other URI.
		return !TextUtils.isEmpty(imagePath) ? getImageBitmap(context, Uri.fromFile(new File(imagePath)), size) : null;
	}

	public static String getFileExtension(final InputStream stream) {
		// Guesses an extension from the first two bytes and falls back to ".jpeg". The stream
		// loses those two bytes, so use a fresh stream afterwards.
		String fileExtension = ".jpeg";

		int headerData = -1;
		try {
			// read() returns -1 at end of stream; a stream shorter than two bytes leaves
			// headerData at -1.
			int firstByte = stream.read();
			int secondByte = stream.read();

			if ((firstByte != -1) && (secondByte != -1)) {
				// First byte high, second low. Example: bytes 0x89 and 0x50 give 0x8950, which
				// selects ".png".
				headerData = firstByte << 8 | secondByte;
			}
		} catch (IOException e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
		}

		// Masked test: any value with all of 0xFFD8's bits set matches, including -1, which has
		// every bit set, so unreadable input ends up as ".jpeg".
		if ((headerData & 0xffd8) == JPEG_FILE_MAGIC_NUMBER) {
			fileExtension = ".jpeg";
		} else if (headerData == MOTOROLA_TIFF_MAGIC_NUMBER || headerData == INTEL_TIFF_MAGIC_NUMBER) {
			fileExtension = ".tiff";

		} else if (headerData == PSD_MAGIC_NUMBER) {
			fileExtension = ".psd";
		} else if (headerData == PNG_MAGIC_NUMBER) {
			fileExtension = ".png";
		} else if (headerData == BMP_MAGIC_NUMBER) {
			fileExtension = ".bmp";
		} else if (headerData == GIF_MAGIC_NUMBER) {
			fileExtension = ".gif";
		} else if (headerData == WEBP_MAGIC_NUMBER) {
			fileExtension = ".webp";
		}

		return fileExtension;
	}

	public static File getOutputFileName(final Context context, final String fileName) {
		// Returns null, after a toast from getOutputDirectory, when no directory is available.
		File outputDirectory = getOutputDirectory(context);
		if (outputDirectory == null) {
			// Shows the same failure toast that getOutputDirectory already showed, so a null
			// result produces two toasts.
			Toast.makeText(context, R.string.CopyingImageFailMessage, Toast.LENGTH_SHORT).show();
			return null;
		} else {
			return new File(outputDirectory, fileName);
		}
	}

	public static File getOutputDirectory(final Context context) {
		// Without mounted external storage no directory is returned, only a toast.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(context, R.string.CopyingImageFailMessage, Toast.LENGTH_SHORT).show();
			return null;
		}

		// App-specific pictures folder; it needs no storage permission and is removed with the
		// app.
		File outputDirectory = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (!outputDirectory.exists()) {
			if (!outputDirectory.mkdirs()) {
				Toast.makeText(context, R.string.CopyingImageFailMessage, Toast.LENGTH_SHORT).show();
				return null;
			}
		}
		// A .nomedia file keeps the media scanner from listing these images in galleries.
		File nomedia = new File(outputDirectory, ".nomedia");
		if (!nomedia.exists()) {
			try {
				// When createNewFile returns false, null comes back without a toast; an exception
				// is only logged and the directory is still returned.
				if (!nomedia.createNewFile()) return null;
			} catch (Exception e) {
				LogEx.d(TAG, Log.getStackTraceString(e));
			}
		}
		return outputDirectory;
	}

	public static String addExtention(final ContentResolver resolver, final String fileName, final Uri uri) {
		// The MIME type reported by the content provider decides the extension when present.
		String ext = resolver.getType(uri);
		// Without a type, the header bytes are checked; if the stream can't be opened, the bare
		// name is returned.
		if(ext == null) {
			InputStream stream = null;
			try {
				stream = resolver.openInputStream(uri);
				// The stream is closed in finally even though the method has already chosen its
				// return value.
				return fileName + getFileExtension(stream);
			} catch (FileNotFoundException e) {
				LogEx.d(TAG, Log.getStackTraceString(e));
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						LogEx.d(TAG, Log.getStackTraceString(e));
					}
				}
			}
		} else {
			// The subtype after '/' becomes the extension. Example: "image/png" gives ".png", and
			// a type without '/' adds no extension.
			final String[] split = ext.split("/");
			if (split.length > 1)return fileName + "." + split[1];
		}
		return fileName;
	}

	public static void releasePermission(final ContentResolver resolver, final Collection<Uri> uris) {
		// Releases the persisted read grant for each URI in turn; calling it for a URI without
		// such a grant is not checked here.
		for (Uri uri : uris) {
			resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	public static final long JAVA_TIME_CHECK = 2147500000L;

	/**
	 *
	 * @param context
	 * @return true : 通信可能な場合
	 * 			false : 通信できない場合
	 */
	public static boolean isGpsIssue(final Context context) {
		try
		{
			// Returns whether Util.isConnected reports a connection; any exception counts as not
			// connected.
			return Util.isConnected(context);
		} catch (Exception e)
		{
			LogEx.d(TAG, Log.getStackTraceString(e));
		}
		return false;
	}

	/************************************************************************
	 * 
	 * 前回の位置情報を直列化して保存
	 * 
	 ************************************************************************/
	private static final String KEY_LATEST_LOCATION_PREFERENCE = "KEY_LATEST_LOCATION_PREFERENCE";
	/**
	 * Stored in its own preferences file so clearing other files doesn't remove the last location.
	 */
	private static final String KEY_LATEST_LOCATION = "KEY_LATEST_LOCATION";
	public static void saveLatestLocation( Location location, Context context )
	{
		try
		{
			// The Location is written to a Parcel, its raw bytes taken and Base64-encoded for
			// storage as a string.
			Parcel p = Parcel.obtain();
			location.writeToParcel( p, 0 );
			// Rewinds before marshall, though marshall returns the whole parcel regardless of
			// position.
			p.setDataPosition( 0 );
			byte[] locationByte = p.marshall();
			p.recycle();

			// Overwrites the single stored location; there is no history.
			putPrefString( KEY_LATEST_LOCATION_PREFERENCE, KEY_LATEST_LOCATION,
					context, Base64.encodeToString( locationByte, Base64.DEFAULT ) );
			LogEx.d( TAG, "persist:" + location.toString() );
		}
		catch ( Exception e )
		{
			LogEx.d( TAG, Log.getStackTraceString( e ) );
		}
	}

	public static Location getLatestLocation( Context context )
	{
		Location location = null;
		
		try
		{
			// getPref returns null for a missing or blank value, and in that case no location is
			// returned.
			String base64location = getPref( KEY_LATEST_LOCATION_PREFERENCE,
					KEY_LATEST_LOCATION, context );
			// Reverses saveLatestLocation: Base64 decode, unmarshall, rewind, then create the
			// Location from the parcel.
			if ( base64location != null )
			{
				byte[] locationByte = Base64.decode( base64location,
						Base64.DEFAULT );

				Parcel p = Parcel.obtain();
				// unmarshall leaves the position at the end, which is why it is reset to 0 before
				// reading.
				p.unmarshall( locationByte, 0, locationByte.length );
				p.setDataPosition( 0 );
				// Bytes that don't form a Location make createFromParcel throw; the catch then
				// returns null.
				location = Location.CREATOR.createFromParcel( p );
				p.recycle();
			}
		}
		catch ( Exception e )
		{
			LogEx.d( TAG, Log.getStackTraceString( e ) );
		}

		return location;
	}

	/************************************************************************
	 * 
	 * 医療機関の連携を保存
	 * 
	 ************************************************************************/
	public static void saveHospital( String SharedUniqID, Hospital hospital,
			Context context )
	{
		// Every field goes into the file named by SharedUniqID, so each hospital has its own file;
		// KEY_HAS_HOSPITAL marks that one was saved.
		Common.putPrefBoolean( SharedUniqID, "KEY_HAS_HOSPITAL", context.getApplicationContext(),
				true );
		Common.putPrefString( SharedUniqID, "KEY_HOSPITAL_NAME", context.getApplicationContext(),
				hospital.name );
		Common.putPrefString( SharedUniqID, "KEY_SPECIAL_NAME", context.getApplicationContext(),
				hospital.special );
		Common.putPrefString( SharedUniqID, "KEY_DOCTOR_NAME", context.getApplicationContext(),
				hospital.doctor );
		Common.putPrefString( SharedUniqID, "KEY_ADDRESS_NAME", context.getApplicationContext(),
				hospital.address );
		Common.putPrefString( SharedUniqID, "KEY_TELEPHONE_NAME", context.getApplicationContext(),
				hospital.telephone );
		Common.putPrefString( SharedUniqID, "KEY_MESSAGE_NAME", context.getApplicationContext(),
				hospital.message );
	}

	public static Hospital getHospital(String SharedUniqID, Context context) {

		// getPref turns blank fields into null, so a field saved as "" reads back as null.
		Hospital hospital = new Hospital();
		hospital.key = SharedUniqID;
		hospital.name = getPref(SharedUniqID, "KEY_HOSPITAL_NAME", context.getApplicationContext());
		hospital.special = getPref(SharedUniqID, "KEY_SPECIAL_NAME", context.getApplicationContext());
		hospital.doctor = getPref(SharedUniqID, "KEY_DOCTOR_NAME", context.getApplicationContext());
		hospital.address = getPref(SharedUniqID, "KEY_ADDRESS_NAME", context.getApplicationContext());
		hospital.telephone = getPref(SharedUniqID, "KEY_TELEPHONE_NAME", context);
		hospital.message = getPref(SharedUniqID, "KEY_MESSAGE_NAME", context.getApplicationContext());

		return hospital;
	}

	private static final String TEMPORARY_FILE_DIRECTORY_NAME = "tmp";

	public static File createGzippedTempFile(final String filePath, final Context context) {
		File gzipFile = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			File outputDirectory;
			// External cache when storage is mounted, otherwise internal cache, each with a "tmp"
			// subfolder.
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				outputDirectory = new File(context.getApplicationContext().getExternalCacheDir(), TEMPORARY_FILE_DIRECTORY_NAME);
			} else {
				outputDirectory = new File(context.getApplicationContext().getCacheDir(), TEMPORARY_FILE_DIRECTORY_NAME);
			}
			if(!outputDirectory.exists() && !outputDirectory.mkdirs()) {
				return null;
			}
			// The temp name starts with the source file's name and ends with ".gz";
			// File.createTempFile inserts a random part so names don't collide.
			gzipFile = File.createTempFile(new File(filePath).getName(), ".gz", outputDirectory);
			// GZIPOutputStream writes its trailer on close, which happens in finally before the
			// method returns, so the caller gets a complete file.
			output = new GZIPOutputStream(new FileOutputStream(gzipFile));
			input = new FileInputStream(filePath);

			// Copies in 2048-byte chunks until read returns -1.
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int length = 0;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			// flush doesn't finish the gzip stream; the close in finally does.
			output.flush();
			// Marks the file for deletion when the VM exits; until then the caller owns it.
			gzipFile.deleteOnExit();
		} catch(IOException e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
			// A partly written file is deleted and null returned, so a non-null result is always a
			// finished copy.
			if (gzipFile != null) gzipFile.delete();
			gzipFile = null;
		} finally {
			// Output is closed before input; a failed close is only logged and the file is still
			// returned.
			if(output != null) {
				try {
					output.close();
				} catch(IOException e) {
					LogEx.d(TAG, Log.getStackTraceString(e));
				}
			}
			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogEx.d(TAG, Log.getStackTraceString(e));
				}
			}
		}
		return gzipFile;
	}

	public static Location getBestLocation(final Context context) {

		Location location = null;
		// Picks the most accurate location from all providers and the stored last location,
		// keeping only fixes younger than ten minutes; returns null when there is none or no
		// location permission.
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			final List<String> allProviders = locationManager.getAllProviders();
			// Cutoff ten minutes back: 60 * 10 * 1000 = 600000 ms.
			final long current = System.currentTimeMillis()-(60 * 10 * 1000);
			for (String provider : allProviders) {
				// Without either location permission the method returns null at once, even if a
				// stored location exists.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return null;
				}
				// Reads cached fixes only; this never asks a provider for a new fix.
				final Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
				if (lastKnownLocation != null && lastKnownLocation.getTime() > current) {
					// A candidate replaces the current pick when its getAccuracy() value is
					// smaller.
					if (location == null || (location.getAccuracy() > lastKnownLocation.getAccuracy())) {
						location = lastKnownLocation;
					}
				}
			}
			// The stored location competes with the provider fixes under the same ten-minute limit
			// and accuracy rule. Example: a 2-minute-old GPS fix with accuracy 8 beats a stored
			// fix with 30.
			Location persistLocation = Common.getLatestLocation(context);
			if (persistLocation != null && persistLocation.getTime() > current) {
				if (location == null || (location.getAccuracy() > persistLocation.getAccuracy())) {
					location = persistLocation;
				}
			}
		} catch (Exception e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
		}

		return location;
	}

	public static List<Facility> parseFacility(final JSONObject jsonObject, final Location location) {
		// Uses the location's latitude and longitude as the reference point; a null location
		// throws.
		return parseFacility(jsonObject,location.getLatitude(),location.getLongitude());
	}

	public static List<Facility> parseFacility(final JSONObject jsonObject, double selfLatitude,double selfLongitude) {

		// Returns an empty list when neither array is present.
		List<Facility> facilities = new ArrayList<>();
		List<Facility> gFacilities = null;
		List<Facility> facilities2 = null;

		final Type list = new TypeToken<List<Facility>>() {}.getType();
		final Gson gson = new Gson();

		// Entries from "gFac" get facType 0 and entries from "fac" get facType 1;
		// createMarkerOptions picks the icon set by this value.
		JSONArray gFacArray = jsonObject.optJSONArray("gFac");
		if(gFacArray != null) {
			gFacilities = gson.fromJson(gFacArray.toString(), list);
			for (Facility f : gFacilities) {
				// Set after Gson has built the objects, so it replaces any facType value from the
				// JSON.
				f.facType = 0;
			}
		}
		JSONArray facArray = jsonObject.optJSONArray("fac");
		if(facArray != null) {
			facilities2 = gson.fromJson(facArray.toString(), list);
			for (Facility f : facilities2) {
				f.facType = 1;
			}
		}

		// gFac entries come first, but the sort below decides the final order.
		if(gFacilities != null)facilities.addAll(gFacilities);
		if(facilities2 != null)facilities.addAll(facilities2);

		float[] results = new float[1];

		for (Facility facility : facilities) {
			// Straight-line distance in meters from the reference point, truncated to a whole
			// number of meters. One array is reused for every result.
			Location.distanceBetween(selfLatitude, selfLongitude, facility.lat, facility.lon, results);
			facility.distance = (long)results[0];
		}
		// Order comes from DistanceUtil's comparison.
		Collections.sort(facilities, new DistanceUtil());

		return facilities;
	}

	public static MarkerOptions createMarkerOptions(final Context context, final Facility facility, int number) {

		// Chooses the icon from facType, no, type and odflg, then draws the number onto it.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(facility.lat, facility.lon));
		final Resources resources = context.getResources();
		Bitmap targetBitmap;
		// facType 0: green when no is "1", orange otherwise.
		if (facility.facType == 0) {
			if ("1".equals(facility.no)) {
				targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_green);
			} else {
				targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_orange);
			}
		} else {
			// facType 1: type "1" hospital, "4" pharmacy, "0" AED (green when odflg is "1"),
			// anything else the blue marker.
			switch (facility.type) {
				case "1":
					targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_hospital);
					break;
				case "4":
					targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_pharmacy);
					break;
				case "0":
					if ("1".equals(facility.odflg)) {
						targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.aed_grn);
					} else {
						targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.aed);
					}
					break;
				default:
					targetBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_blue);
					break;
			}
		}
		// The icon bitmap is drawn into and becomes the marker image.
		ImageBuilder targetImage = new ImageBuilder(targetBitmap, true);
		Bitmap numberBitmap = new ImageBuilder(
				String.valueOf(number), Color.BLACK, 88, Color.BLACK, Color.WHITE, false,
				resources.getDisplayMetrics().scaledDensity
		).getBitmap();
		// The four fractional values describe where on the icon the number image is drawn.
		targetImage.DrawImageUV(
				numberBitmap,
				0.14583333333333334d, 0.10256410256410256d,
				0.875d, 0.5256410256410257d
		);
		// The number image is recycled once it has been drawn, since nothing else uses it.
		numberBitmap.recycle();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(targetImage.getBitmap()));
		return markerOptions;
	}

	public static synchronized Date fromApiDateString(String dateStr) {
		// Returns null when the text doesn't match "yyyy/MM/dd".
		Date date = null;
		try {
			// Parsing is lenient by default, so an out-of-range month rolls over. Example:
			// "2024/13/01" becomes 2025/01/01.
			date = API_FORMAT.parse(dateStr);
		} catch (ParseException e) {
			LogEx.d(TAG, Log.getStackTraceString(e));
		}
		return date;
	}

	public static synchronized String toApiDateString(Date date) {
		// Formats as "yyyy/MM/dd"; synchronized like the parser because they share one instance.
		return API_FORMAT.format(date);
	}

	public static String getBloodType( int bloodType )
	{
		// The id is the list index, so an id outside 0 to 8 throws IndexOutOfBoundsException.
		return BLOOD_TYPE_LIST.get( bloodType );
	}

	public static String getBloodTypeId( String bloodTypeStr )
	{
		// A linear search is fine for nine entries; the comparison is case-sensitive.
		for ( int i = 0; i < BLOOD_TYPE_LIST.size(); ++i )
		{
			if( BLOOD_TYPE_LIST.get(i).equals(bloodTypeStr) )
				return String.valueOf(i);
		}
		// Unknown names map to "0", the empty entry.
		return "0";
	}

    public static String getSex( int sex )
    {
        // Valid ids are 0 to 2; others throw IndexOutOfBoundsException.
        return SEX_LIST.get( sex );
    }

    public static String getSexId( String sexStr )
    {
        // Unknown values map to "0", the same as an empty entry.
        for ( int i = 0; i < SEX_LIST.size(); ++i )
        {
            if( SEX_LIST.get(i).equals(sexStr) )
                return String.valueOf(i);
        }
        return "0";
    }

	public static Boolean isMale(String sex) {
		Boolean isMale;
		// Only "Woman" gives false; "Man", "" and any other value give true.
		if (sex.equals("Man")) {
			isMale = true;
		} else if (sex.equals("Woman")) {
			isMale = false;
		} else {
			isMale = true;
		}
		return isMale;
	}

	/**
	 * Relation keys matched by getContactRelationResId to string resources.
	 */
	public static final String CONTACT_RELATION_FATHER = "Father";
	public static final String CONTACT_RELATION_MOTHER = "Mother";
	public static final String CONTACT_RELATION_HUSBAND = "Husband";
	public static final String CONTACT_RELATION_WIFE = "Wife";
	public static final String CONTACT_RELATION_OLDER_BROTHER = "OlderBrother";
	public static final String CONTACT_RELATION_OLDER_SISTER = "OlderSister";
	public static final String CONTACT_RELATION_YOUNGER_BROTHER = "YoungerBrother";
	public static final String CONTACT_RELATION_YOUNGER_SISTER = "YoungerSister";
	public static final String CONTACT_RELATION_SON = "Son";
	public static final String CONTACT_RELATION_DAUGHTER = "Daughter";
	public static final String CONTACT_RELATION_NEPHEW = "Nephew";
	public static final String CONTACT_RELATION_NIECE = "Niece";
	public static final String CONTACT_RELATION_UNCLE = "Uncle";
	public static final String CONTACT_RELATION_AUNT = "Aunt";
	public static final String CONTACT_RELATION_FRIEND = "Friend";
	public static final String CONTACT_RELATION_OTHERS = "Others";

	public static int getContactRelationResId( final String type ) {

		// Unknown or null relation keys give 0, which is not a valid string resource id.
		int stringId = 0;
		if(CONTACT_RELATION_FATHER.equals(type)) {
			stringId = R.string.Father;
		} else if(CONTACT_RELATION_MOTHER.equals(type)) {
			stringId = R.string.Mother;
		} else if(CONTACT_RELATION_HUSBAND.equals(type)) {
			stringId = R.string.Husband;
		} else if(CONTACT_RELATION_WIFE.equals(type)) {
			stringId = R.string.Wife;
		} else if(CONTACT_RELATION_OLDER_BROTHER.equals(type)) {
			stringId = R.string.OlderBrother;
		} else if(CONTACT_RELATION_OLDER_SISTER.equals(type)) {
			stringId = R.string.OlderSister;
		} else if(CONTACT_RELATION_YOUNGER_BROTHER.equals(type)) {
			stringId = R.string.YoungerBrother;
		} else if(CONTACT_RELATION_YOUNGER_SISTER.equals(type)) {
			stringId = R.string.YoungerSister;
		} else if(CONTACT_RELATION_SON.equals(type)) {
			stringId = R.string.Son;
		} else if(CONTACT_RELATION_DAUGHTER.equals(type)) {
			stringId = R.string.Daughter;
		} else if(CONTACT_RELATION_NEPHEW.equals(type)) {
			stringId = R.string.Nephew;
		} else if(CONTACT_RELATION_NIECE.equals(type)) {
			stringId = R.string.Niece;
		} else if(CONTACT_RELATION_UNCLE.equals(type)) {
			stringId = R.string.Uncle;
		} else if(CONTACT_RELATION_AUNT.equals(type)) {
			stringId = R.string.Aunt;
		} else if(CONTACT_RELATION_FRIEND.equals(type)) {
			stringId = R.string.Friend;
		} else if(CONTACT_RELATION_OTHERS.equals(type)) {
			stringId = R.string.Others;
		}

		return stringId;
	}

	public static String getGeocodingResult( Context context, Location location )
	{
		// Geocoder output follows the app language picked by getLocale, not the device language.
		Geocoder geocoder = new Geocoder( context, getLocale( context ) );
		List<Address> list;
		try
		{
			// getFromLocation blocks while it looks up the address, so it shouldn't run on the
			// main thread. Only one result is requested.
			list = geocoder.getFromLocation(location.getLatitude(),location.getLongitude(), 1 );

			if( null != list && !list.isEmpty() )
			{
				StringBuilder address = new StringBuilder();
				Address addressData = list.get(0);

				// Joins address lines without a separator until getAddressLine returns null.
				for ( int i = 0; addressData.getAddressLine( i ) != null; i++ )
				{
					address.append( addressData.getAddressLine( i ) );
				}

				return address.toString();
			}
		}
		catch ( IOException e )
		{
			LogEx.d( TAG, Log.getStackTraceString( e ) );
		}

		return null;
	}

    // 外部ファイル格納ディレクトリのパスを取得
    public static final String getDirectoryPath( Context context ) {
        // getExternalFilesDir(null) is the app's private external folder; the path ends with a
        // separator so file names can be appended.
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
    }

	public static void execGooglePlay(Context context, boolean newTaskFlg) {
		// Store page for a fixed package name; the ".develop" suffix is removed if present.
		String appName = "net.elrivex.mysos.forme";
		// 開発アプリ用のパッケージ名を正式版の名前へリプレイスする
		appName = appName.replace( ERASE_PACKAGE, "" );
		Uri uri = Uri.parse( MY_SOS_PAGE_URI + appName);

		Intent it = new Intent(Intent.ACTION_VIEW,uri);

		if (newTaskFlg)
			it.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		// From a non-activity context, newTaskFlg must be true, or startActivity throws.
		context.startActivity(it);
	}

	/**
	 * Prefix for store detail pages, followed by the package name.
	 */
	private static final String MY_SOS_PAGE_URI = "market://details?id=";

	/**
	 * Handler and runnable of the most recent delayToast call; the runnable sets both back to null
	 * after it runs.
	 */
	static Handler toastHandle;
	static Runnable toastRunnable;
	/**
	 * With a delay of 0 the toast shows on the handler's next loop pass, which still lets
	 * delayToastCancel stop it if called before that.
	 */
	private static final long TOAST_DELAY_TIME = 0;			// 遅延なし

	public static void delayToastCancel() {
		// Stops a pending toast only if called before its runnable runs.
		delayToastExec = false;
	}

	public static void delayToast( final Context con, final String msg, final int msgTime ){

		// Set before posting, so a cancel that comes after this call wins over the toast.
		delayToastExec = true;

		// new Handler() binds to the calling thread's looper, so call this from the main thread or
		// another looper thread.
		toastHandle = new Handler();
		toastRunnable = new Runnable(){

			public void run(){
				// Checked when the runnable runs, not when it is posted.
				if(delayToastExec)
					Toast.makeText(con,msg,msgTime).show();
				// Clears the shared fields; a newer delayToast call may already have replaced
				// them.
				toastRunnable = null;
				toastHandle = null;
			}
		};

		// TOAST_DELAY_TIME is 0, so the toast is queued for the next loop pass.
		toastHandle.postDelayed(toastRunnable, TOAST_DELAY_TIME);
	}

	public static void sendTrackingData( final Activity activity, final String gaName ) {
		// Does nothing without an activity, application or tracker.
		if(activity == null || activity.getApplication() == null) return;

		MySosApplication application = (MySosApplication)activity.getApplication();
		Tracker t = application.getTracker();
		if(t == null) return;

		t.setScreenName(gaName);
		// Sends a screen-view hit for the screen name just set.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendTrackingEvent(
		final Activity activity, final String category, final String action, final String label
	) {
		// Long.MIN_VALUE marks "no value", so the overload below builds the event without
		// setValue.
		sendTrackingEvent(activity, category, action, label, Long.MIN_VALUE);
	}

	public static void sendTrackingEvent(
		final Activity activity, final String category, String action, final String label, final long value
	) {
		// Does nothing without an activity or application.
		if(activity == null || activity.getApplication() == null) return;
		// A blank action becomes the default button-push name; a null action throws here.
		if(action.trim().isEmpty()) action = Constants.TRACKING_NAME.BUTTON_PUSH;

		MySosApplication application = (MySosApplication)activity.getApplication();
		Tracker t = application.getTracker();
		if(t == null) return;

		// The category also becomes the tracker's screen name, which the Tracker keeps for later
		// hits as well.
		t.setScreenName(category);
		// The sentinel from the four-argument overload; any other value is attached to the event.
		if (value == Long.MIN_VALUE) {
			t.send(
				new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build()
			);
		} else {
			t.send(
				new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build()
			);
		}
	}

	public static final void imageDestroyer(View v) {
		// Recursively removes image and background drawables from a view tree; null does nothing.
		if(v==null) return;

		if (v instanceof ImageView) {
			ImageView i = (ImageView) v;
			i.setImageDrawable(null);
			i.clearAnimation();
		}
		// Every view loses its background, not just image views.
		v.setBackground(null);

		// Walks child views depth-first, so the whole tree is cleared.
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int l = vg.getChildCount();
			for (int j = 0; j < l; j++)
				imageDestroyer(vg.getChildAt(j));
		}
	}

	// SOS連絡設定をＯＮにしているか
	public static boolean isSosSetting(Activity context){
		// Same receive-SOS flag, default false, as the two service updaters.
		return getPrefBoolean(KEY_SOS_SETTING_PREFERENCE_NAME,KEY_SOS_SETTING_RECEIVE_SOS, context.getApplicationContext(),false);
	}

	static void execDozeMenu() {
		// Shows a dialog on pushActivity whose OK button opens the battery-optimization settings
		// list; needs setAntiDoze to have set pushActivity.
		if(pushActivity == null) return;
		// The dialog can't be dismissed by back or an outside tap, because setCancelable(false) is
		// applied below.
		final ListenerDialogFragment dialog = ListenerDialogFragment.getInstance( 0, R.string.BatteryOptimization, false );
		dialog.setCancelable( false );
		dialog.setOnOkListener( new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Intent fromIntent = pushActivity.getIntent();
				Intent it = new Intent();
				// The settings list of apps; unlike the request in setAntiDoze it doesn't target
				// this app.
				it.setAction( Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS );
				pushActivity.startActivity(it);
			}
		});
		pushActivity.showDialogFragment(dialog, TAG_INFORMATION);
	}

	// 省電力モード除外設定をしているか
	public static boolean isDozeMode(Activity context, String packageName) {

		// Null or empty means this app's own package.
		if(packageName == null|| packageName.isEmpty())
			packageName = context.getPackageName();

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		boolean isAntiDozeChk;

		// Returns true when the package is already exempt from battery optimization.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isAntiDozeChk = powerManager.isIgnoringBatteryOptimizations(packageName);
		} else {
			// Before Android M there is no such optimization, so the app counts as exempt.
			isAntiDozeChk = true;
		}
		return isAntiDozeChk;
	}

	/**
	 * 省電力モード除外設定を行う
	 * 省電力除外設定可能な端末かどうかで表示する処理分岐が必要
	 */
	public static void setAntiDoze(BaseFragmentActivity activity, boolean forMe){
		// With forMe set, nothing happens unless SOS receiving is on.
		if(forMe && !Common.isSosSetting(activity)) return;

		Intent it = new Intent();
		String apName = activity.getPackageName();
		// On M and later, asks the system directly to exempt this app; already exempt apps are
		// left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Calls isDozeMode with this app's package, which returns true once the app is exempt.
			if (!isDozeMode(activity, apName)) {
				it.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				it.setData(Uri.parse("package:" + apName));
				// Records whether the direct request could be started; true is saved once the
				// request screen opens, not once the user agrees.
				try {
					activity.startActivity(it);
					PreferenceUtil.setBatteryOptimizeExecInfo(activity.getApplicationContext(), true);
				} catch (ActivityNotFoundException notFound){
					// Devices without a handler for the direct request get the in-app dialog
					// pointing at the settings list instead.
					pushActivity = activity;
					execDozeMenu();
					PreferenceUtil.setBatteryOptimizeExecInfo(activity.getApplicationContext(), false);
				}
			}
		}
	}

	// 位置情報がオンか
	public static boolean isLocationEnabled(Context context) {
		// From KitKat on, the location mode setting decides; a missing setting keeps the OFF
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Default used when the setting is not found, which makes the method return false.
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
			}

			// Any mode other than off counts as enabled.
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		}else{
			// Before KitKat, any non-empty list of allowed providers counts as enabled.
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !(locationProviders == null || locationProviders.isEmpty());
		}
	}

	// 詳細位置へのアクセス許可をしているか
	public static boolean isAccessFineLocation(Context context){
		// Before M, permissions are granted at install, so the check passes without asking.
		boolean permitFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		// Short-circuit: the permission is checked only on M and later.
		permitFlag = permitFlag || (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED);

		return permitFlag;
	}

	// 常時位置情報へのアクセス許可をしているか
	public static boolean isAccessBackgroundLocation(Context context){
		// Before Q there is no separate background location permission, so true is returned.
		boolean permitFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

		permitFlag = permitFlag || (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PermissionChecker.PERMISSION_GRANTED);

		return permitFlag;
	}

	// カメラへのアクセス許可をしているか
	public static boolean isAccessCamera(Context context){
		// Camera access, with the same version rule as fine location.
		boolean permitFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		permitFlag = permitFlag || (PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED);

		return permitFlag;
	}

	// マイクへのアクセス許可をしているか
	public static boolean isAccessMic(Context context){
		// Microphone access, with the same version rule as fine location.
		boolean permitFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		permitFlag = permitFlag || (PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED);

		return permitFlag;
	}

	// Google Fitへのアクセス許可をしているか
	public static boolean isAccessibleGoogleFit(Context context) {
		// Activity recognition is a runtime permission only from Q on; earlier versions return
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PermissionChecker.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	// Google Fitがインストールされているかどうか
	public static boolean isGoogleFitInstalled(Context context) {
		// Counts Google Fit as installed when the package manager has a launch intent for its
		// package.
		if (context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.fitness") != null) {
			return true;
		} else {
			return false;
		}
	}

	// 通知許可をしているか
	public static boolean areNotificationsEnabled(Context context, String... channelId){
		// From O on, app-level notifications must be on and the chosen channels must not be
		// blocked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// App-level notifications off means false, whatever the channels say.
			if(!notificationManager.areNotificationsEnabled()) return false;

			// Only channels that already exist are checked; an id with no channel yet doesn't make
			// the result false.
			for(NotificationChannel channel: notificationManager.getNotificationChannels()){

				// Calling with no ids passes an empty array, not null, so no channel is checked;
				// only an explicit null array checks every channel.
				if(channelId == null) {
					// 存在する全てのチャンネルをチェックする
					if(channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
				} else {
					// 指定されたチャンネルのみをチェックする
					for (String id : channelId) {
						if (channel.getId().equals(id))
							if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
					}
				}
			}
			return true;

		}else{
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		}
	}

	/**
	 * String resource per rescue status index; inline comments give the matching status names.
	 * Index 3 holds 0, meaning no text for that status.
	 */
	private static int[] param1 ={
			R.string.rescueStatus01,							// 0
			R.string.rescueStatus02,// ON_THE_PHONE,			// 1
			R.string.rescueStatus02,// RESPONDED,				// 12
			0,// SEARCH,									// 2(変更あり)
			R.string.rescueStatus03,// ACK,						// 3
			R.string.rescueStatus04,// FINISH_LATER,			// 4
			R.string.rescueStatus05,// NO_RESCUE_REQUIRED		// 5
	};

	public static int getRescueStatusCorrespondence() {
		return 4;
	}

	/**
	 * Returns -1 for an index outside the seven entries instead of throwing.
	 */
	public static int getRescueStatusText( int index ){
		// Index 3 returns 0, which the caller must treat as "no text".
		if (index < 0 || index >= param1.length) return -1;
		return param1[ index ];
	}

	/**
	 * Returns the internal array itself, so changes a caller makes to it change later results
	 * here.
	 */
	public static int[]getRescueStatusTextArry(){
		return param1;
	}

	/**
	 * Color for each status, by the same index as the text array above.
	 */
	private static int[] param2 ={
			Color.RED ,							// 0
			Color.RED ,// ON_THE_PHONE,			// 1
			Color.RED ,// RESPONDED,				// 12
			Color.RED ,// SEARCH,									// 2(変更あり)
			Color.BLUE,// ACK,						// 3
			Color.GRAY,// FINISH_LATER,			// 4
			Color.GRAY,// NO_RESCUE_REQUIRED		// 5
	};

	/**
	 * Returns -1 outside the seven entries; -1 is also the int value of Color.WHITE, so callers
	 * can't tell it from white.
	 */
	public static int getRescueStatusColor( int index ){

		if (index < 0 || index >= param2.length) return -1;
		return param2[ index ];
	}

	public static boolean isTeamIdAuth( Context context )
	{
		// True only when a team id is stored and not empty.
		boolean flag = false;

		// The null check runs before isEmpty, so a missing id counts as not authenticated.
		String tmpStr = PreferenceUtil.getTeamId( context );
		if( null != tmpStr )
		{
			if ( !tmpStr.isEmpty() )
				flag = true;
		}

		return flag;
	}

	public static Intent SelectTeamIdActivity( Context context )
	{
		Intent it;
		// Team id plus mail address opens the authenticated info screen.
		if (isTeamIdAuth(context) && !TextUtils.isEmpty(PreferenceUtil.getMailAddr(context))) {
			it = new Intent( context, TeamAuthedInfoActivity.class );
		} else if (isTeamIdAuth( context ) && TextUtils.isEmpty( PreferenceUtil.getMailAddr( context ) ) ) {
			// チーム認証済かつメール未認証の場合
			it = new Intent( context, RegisterTeamIdActivity.class );
			it.putExtra("CALL_NEW_EMAIL", 0);
		} else {
			// Without a team id the plain registration screen opens; the second branch passes
			// CALL_NEW_EMAIL for a team id without a mail address.
			it = new Intent( context, RegisterTeamIdActivity.class );
		}

		return it;
	}

	public static double getDisplayInch(Activity activity)
	{
		// Diagonal screen size in inches from pixel counts and physical dpi.
		final Display d = activity.getWindowManager().getDefaultDisplay();
		// 画面サイズをピクセル単位で取得
		DisplayMetrics dispMetrics = new DisplayMetrics();
		d.getMetrics(dispMetrics);

		// Pixels divided by dots per inch gives inches per side.
		final double x = dispMetrics.widthPixels / dispMetrics.xdpi;
		final double y = dispMetrics.heightPixels / dispMetrics.ydpi;
		// Pythagoras on the two sides. Example: 1080x1920 at 420 dpi gives 2.57 and 4.57, so about
		// 5.24 inches.
		return Math.sqrt(x * x + y * y);
	}

	// タブレット用にmodを掛ける
	public static void tabletModd( Activity activity, View view )
	{
		// Below 6.7 inches nothing changes.
		if ( getDisplayInch( activity ) < TABLET_INCH) return;

		// タブレットサイズの場合に拡大
		view.setScaleX(TABLET_MAGNIFICATION);
		view.setScaleY(TABLET_MAGNIFICATION);

		// 拡大比に合わせてmargin値を再設定
		ViewGroup.MarginLayoutParams marginLayoutParams
				= ( ViewGroup.MarginLayoutParams ) view.getLayoutParams();
		// Multiplies the current margins, so calling this twice on one view gives four times the
		// original margins while the scale stays 1.5.
		marginLayoutParams.leftMargin *= TABLET_MARGIN_MAGNIFICATION;
		marginLayoutParams.rightMargin *= TABLET_MARGIN_MAGNIFICATION;
		marginLayoutParams.topMargin *= TABLET_MARGIN_MAGNIFICATION;
		marginLayoutParams.bottomMargin *= TABLET_MARGIN_MAGNIFICATION;
		// The cast needs the parent's layout params to be MarginLayoutParams, otherwise a
		// ClassCastException is thrown.
		view.setLayoutParams( marginLayoutParams );
	}

	public static boolean isExecMyKarte( Context context )
	{
		// True only when the stored launch type equals LAUNCH_MY_KARTE.
		String launchType = PreferenceUtil.getLaunchType( context );
		if ( MainActivity.LAUNCH_MY_KARTE.equals( launchType ) ){
			return true;
		}

		return false;
	}

	public static boolean isExecMirca( Context context )
	{
		// True only when the stored launch type equals LAUNCH_MIRCA.
		String launchType = PreferenceUtil.getLaunchType( context );
		if ( MainActivity.LAUNCH_MIRCA.equals( launchType ) ){
			return true;
		}

		return false;
	}

	/**
	 * DpをPxに変換
	 *
	 * @param dp
	 * @param context
	 * @return
	 */
	public static float cvDp2Px( final float dp, final Context context )
	{

		// Density is pixels per dp. Example: 16 dp at density 2.625 is 42 px.
		float density = context.getResources().getDisplayMetrics().density;

		// No rounding; callers convert to int if they need whole pixels.
		float px = dp * density;

		return px;
	}

	/**
	 * PxをDpに変換
	 *
	 * @param px
	 * @param context
	 * @return
	 */
	public static float cvPx2Dp( final int px, final Context context )
	{
		// Reverse of cvDp2Px. Example: 42 px at density 2.625 is 16 dp.
		float density = context.getResources().getDisplayMetrics().density;
		float dp = px / density;
		return dp;
	}

	public static int[] getScreenSize( final Context context )
	{
		// Width at index 0 and height at index 1, in pixels, from the current display metrics.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int[] ds_size = new int[ 2 ];
		ds_size[ 0 ] = dm.widthPixels;
		ds_size[ 1 ] = dm.heightPixels;
		return ds_size;
	}

	// 画面サイズ区分取得
	public static int getScreenSizeParm ( final Context context )
	{
		// Masks out the screen size class (small, normal, large, xlarge) from the layout bits.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static String getAppLabel( Context context )
	{
		// A null context gives "" instead of throwing.
		if ( context == null )
			return "";

		String appName = "";
		ApplicationInfo ai = null;
		PackageManager pm = context.getPackageManager();

		try
		{
			// Asks the package manager about the app's own package; a failure leaves ai null.
			ai = pm.getApplicationInfo( context.getApplicationInfo().packageName, 0 );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		// Uses the package label when available, otherwise the app_name resource.
		appName = (String) ( ai != null ? pm.getApplicationLabel( ai ) : context.getString( R.string.app_name ) );

		return appName;
	}

	/**
	 * 利用規約表示可否確認
	 *
	 * @param context
	 * @return true 表示する false 表示しない
	 */
	public static boolean checkLicenseDisplayTarget( Context context )
	{
		try
		{
			Log.d( TAG, "start checkLicenseDisplayTarget()" );
			// 端末に保存されていた前回表示利用規約のバージョンを取得
			String strLatestPrefAppVersionName = PreferenceUtil.getLicenseDisplayedAppVersion( context );

			// 現在のアプリバージョン番号を取得
			String strAppVersionName = getAppVersionName(context);
			// Current version as a six-digit number. Example: "1.0.0" becomes 10000 after parseInt
			// drops the leading zeros.
			int intNewVerName = Integer.parseInt( getFormattedAppVersionName( strAppVersionName ) );
			Log.d( TAG, "バージョン番号（現在） = " + strAppVersionName + "(" + intNewVerName + ")" );

			// 端末に保存されていたバージョン番号を数値化
			int intLatestPrefVerName = Integer.parseInt( getFormattedAppVersionName( strLatestPrefAppVersionName ) );
			Log.d( TAG, "バージョン番号（プリファレンス） = " + strLatestPrefAppVersionName + "(" + intLatestPrefVerName + ")" );


			// 規約表示対象のバージョン
            String strLatestVersionName = "1.0.0";
            // The terms are shown only for version "1.0.0", which is 10000.
            int intLatestVersionName = Integer.parseInt( getFormattedAppVersionName( strLatestVersionName ) );
            Log.d( TAG, "バージョン番号（定数） = " + strLatestVersionName + "(" + intLatestVersionName + ")" );

			// Shows the terms only when the running version is that version and the stored
			// displayed version differs from it.
			if (intLatestVersionName != intNewVerName || intLatestPrefVerName == intNewVerName) {
				Log.d(TAG, "利用規約表示:否");
				return false;
			}
			else
			{
				Log.d( TAG, "利用規約表示:可" );
				return true;
			}

		}
		catch(Exception ex)
        {
			// A null, empty or unparseable stored version makes the code above throw, and the
			// method then returns false.
			ex.printStackTrace();
            return false;
		}
		finally
		{
			Log.d( TAG, "end checkLicenseDisplayTarget()" );
		}

	}

	/** バージョンコード取得
	 * @param context
	 * @return バージョンコード
	 */
	public static int getVersionCode(Context context){
		// Returns 0 instead of throwing when package info can't be read.
		PackageManager packageManager = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e){
			// Only logs; the caller gets 0.
			e.printStackTrace();
		}
		return versionCode;
	 }

	/**
	 * 再起動
	 * @param context
	 */
	public static void restartApp(Context context){

		// On Q and later, all activities are finished and RestartActivity is started right away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			BaseFragmentActivity.finishAllActivity();
			context.startActivity(RestartActivity.createIntent(context));
		} else {
			BaseFragmentActivity.finishAllActivity();
			// 1秒後にMainActivityを起動する
			Intent intent = new Intent( context, MainActivity.class );
			// NEW_TASK lets a non-activity context start the activity; CLEAR_TOP removes any
			// instance already on the stack.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
			// Request code 0 and CANCEL_CURRENT replace any restart still pending from an earlier
			// call.
			PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
			AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
			// RTC doesn't wake the device, so if the device is asleep the restart waits until it
			// wakes; otherwise MainActivity opens about 1000 ms later.
			alarmManager.set( AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent );
		}
	}

	// 共有カテゴリ選択項目作成
	public static ArrayList<SelectItem> makeTypeSelectItems( Context context ) {

		// Builds unchecked category items from the sharing_category XML resource.
		ArrayList<SelectItem> selectItems = new ArrayList<>();

		// 共有カテゴリ選択項目追加
		Bundle theseLocales = GetResourcesKeyValue.getResourcesExtras(
				context.getResources(),
				R.xml.sharing_category
		);
		// Keys come from a Bundle, whose iteration order is not defined.
		for(String key:theseLocales.keySet())
		{
			SelectItem selectItem = new SelectItem();
			selectItem.setViewType(1);
			selectItem.setChecked(false);
			selectItem.setItemName(theseLocales.getString(key));

			// add(index) needs at least that many items already in the list. Keys "7", "10" and
			// "11" go to positions 4, 5 and 3, and an IndexOutOfBoundsException is thrown if they
			// come up too early.
			if(key.equals("7")) {

				selectItems.add(4, selectItem);
			} else if(key.equals("10")) {
				selectItems.add(5, selectItem);
			} else if(key.equals("11")) {
				selectItems.add(3, selectItem);
			} else {
				selectItems.add(selectItem);
			}
		}

		return selectItems;
	}

	// 医療機関選択項目作成
	public static ArrayList<SelectItem> makeHospitalSelectItems(Context context){

		// One item per stored out-service entry that has a service name and whose picture flag is
		// not "0".
		ArrayList<SelectItem> selectItems = new ArrayList<>();

		// 有効な院外連携情報が存在する場合、取得
		String[] outServiceInfoArray = PreferenceUtil.getOutServiceInfoArray( context );

		// An exception while reading one entry skips that entry only.
		for(int index=0;index<outServiceInfoArray.length;index++){
			SelectItem info = new SelectItem();
			try{
			    // user_id取得
				String userid = PreferenceUtil.getOutServiceInfoElement(outServiceInfoArray[index], JSON_USER_ID );
				// Service name and picture flag come from the stored JSON of each entry.
				String servicename = PreferenceUtil.getOutServiceInfoElement(outServiceInfoArray[index], JSON_SERVICE_NAME );
                String picture_flg = PreferenceUtil.getOutServiceInfoElement(outServiceInfoArray[index], JSON_PICTURE_FLG );

                // A missing picture flag counts as allowed; only "0" hides the entry.
                if (!TextUtils.isEmpty(servicename) && !"0".equals(picture_flg)) {
                    info.setViewType( 1 );
                    info.setChecked( false );
                    info.setItemName( servicename );
                    selectItems.add( info );
                }
			}catch(Exception e){
                e.printStackTrace();
            }
		}

		return selectItems;
	}

	public static void lowDpiTextSize(final View v, final int size) {
		// Only view groups are handled; a single view returns at once.
		if(!(v instanceof ViewGroup))return;
		final DisplayMetrics metrics = v.getResources().getDisplayMetrics();
		// Above high density (240 dpi) nothing changes, so only low and medium density screens get
		// the fixed size.
		if (metrics.densityDpi > DisplayMetrics.DENSITY_HIGH) return;

		final ViewGroup vg = (ViewGroup) v;

		// Sets every TextView below this group, at any depth, to the given size.
		allChildTextSize(vg, size);
	}

	public static void allChildTextSize(final ViewGroup parentView, final int textSize) {
		// Recurses into child groups and sets dip sizes on text views, which includes subclasses
		// such as buttons.
		for (int i = 0; i < parentView.getChildCount(); i++) {
			final View child = parentView.getChildAt(i);
			// A view group is only recursed into and never resized itself.
			if (child instanceof ViewGroup) {
				allChildTextSize((ViewGroup) child, textSize);
			} else if (child instanceof TextView) {
				((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			}
		}
	}

	public static String urlDec( String Wert )
	{
		String dec = "";
		try
		{
			// UTF-8 is always supported, so the catch is never reached. Example: "a%20b+c" decodes
			// to "a b c".
			dec = URLDecoder.decode( Wert, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e1 )
		{
			e1.printStackTrace();
		}
		return dec;
	}

	public static String urlEnc( String Wert )
	{
		String enc = "";
		try
		{
			// Form encoding: spaces become '+'. Example: "a b&c" encodes to "a+b%26c".
			enc = URLEncoder.encode( Wert, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e1 )
		{
			e1.printStackTrace();
		}
		return enc;
	}

	public static void saveProfileImageData(Context context) {

		// Copies the saved profile image path into the temporary slot; an empty path leaves the
		// temporary slot unchanged.
		String imageFilePath = PreferenceUtil.getMyImageFilePath(context);

		// Only a non-empty path is copied.
		if (!TextUtils.isEmpty(imageFilePath)) {
			PreferenceUtil.setTempMyImageFilePath(context, imageFilePath);
		}
	}

	public static void saveMedicineImageData(Context context, List<MedicineDto> medicineDtoList) {

		try {
			// A null or empty list does nothing.
			if (null != medicineDtoList && medicineDtoList.size() > 0) {
				List<ThumbData> thumbDataList = new ArrayList<>();

				for (MedicineDto medicineDto : medicineDtoList) {

					String imageDataStr = medicineDto.getImageData();
					// Medicines without image data are skipped.
					if (!TextUtils.isEmpty(imageDataStr)) {
						ThumbData thumbData = new ThumbData();
						thumbData.userId = medicineDto.getUserId();
						thumbData.id = medicineDto.getId();
						// The image text is passed through MySosDb.convertString before it is
						// stored as thumbnail data.
						thumbData.thumbnailData = MySosDb.convertString(imageDataStr);

						thumbDataList.add(thumbData);
					}
				}

				// Saved only when at least one medicine had image data, so an old thumbnail list
				// is never replaced by an empty one.
				if (thumbDataList.size() > 0) {
					PreferenceUtil.saveThumbData(context, thumbDataList);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
