/*
 * Builds the settings screen and routes each menu row to the screen or dialog it opens. Setup
 * inflates the layout, fills every row and binds its click handler, and it runs again when a
 * REQUEST_LANG screen returns RESULT_OK, so new locale text and state are picked up. Most rows
 * disable themselves when tapped, and onResume enables them again. The lock-screen shortcut goes
 * through several steps: clickLock, an overlay-permission prompt on API 29 and later, a confirm
 * dialog, and a type selection. It ends in enableLockScreen or disableLockScreen, which write
 * "is_lockEnable" and "KEY_LOCK_METHOD" to "pref_setting" and start or stop ScreenStateService.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dialog.LockScreenTypeSelectDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.services.ScreenStateService;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

/**
 * Receives button results from the information, confirm and lock screen type dialogs through the
 * implemented callback interfaces, so each dialog reports back to this activity.
 */
public class SettingActivity extends BaseFragmentActivity implements
		InformationDialogFragment.InformationDialogFragmentCallback,
		ConfirmDialogFragment.ConfirmDialogFragmentCallback,
        LockScreenTypeSelectDialogFragment.LockScreenTypeSelectDialogFragmentCallback {
	/**
	 * Fragment tags passed to showDialogFragment for the three dialog kinds shown here.
	 */
	private static final String TAG_INFORMATION = "TAG_INFORMATION";
	private static final String TAG_CONFIRM = "TAG_CONFIRM";
	private static final String TAG_LOCK_SCREEN_TYPE = "TAG_LOCK_SCREEN_TYPE";

	/**
	 * Key in the extra bundle given to ConfirmDialogFragment; the same bundle comes back as params
	 * in onPositive, onNegative and onCancel.
	 */
	private static final String KEY_CURRENT_DIALOG_STATE = "KEY_CURRENT_DIALOG_STATE";
	/**
	 * Marks the confirm dialog opened by clickLock, so onNegative and onCancel know a refusal
	 * there means turning the lock screen off.
	 */
	private static final String VALUE_DIALOG_STATE_LOCK_SCREEN_CONFIRM = "VALUE_DIALOG_STATE_LOCK_SCREEN_CONFIRM";

	/**
	 * Extra set on the TopMenuActivity intent once the overlay permission is seen as granted
	 * during polling.
	 */
	protected static final String KEY_SETTING_ACTIVITY_SCREEN_LOCK = "KEY_SETTING_ACTIVITY_SCREEN_LOCK";

	/**
	 * Holds "is_lockEnable" and "KEY_LOCK_METHOD"; assigned in Setup before anything reads it.
	 */
	private SharedPreferences prefSetting;

    /**
     * Kept so openProminentDisclosureDialog does not open a second copy while one is visible.
     */
    private MySOSDialogFragment disclosureDialog;
    /**
     * Remembers the choice passed to enableLockScreen while a permission request is pending, so
     * the request-code-0 result can replay it.
     */
    private boolean mLockEnable;
    /**
     * Request code for the system overlay settings screen; when it returns, onActivityResult stops
     * the polling runnable.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 3;

    /**
     * Shared by the language and passcode screens; a RESULT_OK from either one reruns Setup.
     */
    private static final int REQUEST_LANG = 0;
    /**
     * Not matched by name in onActivityResult, so group results take the generic else branch
     * there.
     */
    private static final int REQUEST_GROUP = 2;

    private RelativeLayout settingIconBadge = null;
    private ImageView settingIconBadgeText = null;

    /**
     * Created lazily by createFont once the badge view has a size, then handed to
     * Util.settingBadgeCtrl; recycled in onDestroy.
     */
    Bitmap noReadBmp = null;
    Typeface badgeFont = null;

    /**
     * Both stay null until the user accepts the overlay prompt, so onActivityResult and onDestroy
     * check mHandler for null first.
     */
    Handler mHandler = null;
    Runnable checkOverlaySetting = null;

    boolean bCallApi;

	/**
	 * アクティビティ生成
	 * @param savedInstanceState 動作状況
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All view lookups and listeners are bound in Setup, so it must run before onResume
		// touches the rows.
		Setup();
	}

	/**
	 * Shows "is_lockEnable"; clickLock reads it to decide whether a tap turns the lock screen on
	 * or off.
	 */
	private CheckBox checkBox;

	/**
	 * UIの初期設定
	 */
	void Setup() {
		// The locale is applied to both the activity and the application context before inflation,
		// so the strGet and getString calls below resolve in the chosen language.
		Common.UpdateLocale(this);
		Common.UpdateLocale(this.getApplicationContext());

		// Each call replaces the whole view tree, so a rerun of Setup rebinds every listener and
		// view field below to the new views.
		setContentView(R.layout.setting_layout);

		// 戻るボタン
		findViewById(R.id.img_back).setOnClickListener((v) -> finish());

        setupCaption(R.id.basic_settings, strGet(R.string.BasicSetting));
        setupCaption(R.id.team_id_settings, strGet(R.string.MySOSTeamID));
        setupCaption(R.id.qrcode_settings, strGet(R.string.Qrcode_Title));
        setupCaption(R.id.qrcode_reader, strGet(R.string.Qrcode_Reader));
        setupCaption(R.id.consent_history, strGet(R.string.MedicalInstitution_Setting_Title));
        setupCaption(R.id.mykarte_settings, strGet(R.string.MyChart));
        setupCaption(R.id.caption_amount_activity, strGet(R.string.Top_PhysicalActivityLevel));
        setupCaption(R.id.other_settings, strGet(R.string.SettingOthers));

		// Each of these rows disables itself on tap to block repeated taps while its screen opens;
		// onResume enables it again.
		SetupMenu(R.id.profile, getString(R.string.Set_Profile), "", (v) -> {
            v.setEnabled(false);
            clickProfileSetting();
        });

        SetupMenu(R.id.lang, strGet(R.string.LanguageSetting), "", (v) -> {
            v.setEnabled(false);
            clickLangSetting();
        });

        SetupMenu(R.id.set_contacts, strGet(R.string.SetContacts), "", (v) -> {
            v.setEnabled(false);
            clickSetContact();
        });

        SetupMenu(R.id.group, strGet(R.string.GroupUse), "", (v) -> {
            v.setEnabled(false);
            clickGroup();
        });

        SetupMenu(R.id.acamed, strGet(R.string.SosReceive), "", (v) -> {
            v.setEnabled(false);
            clickAcaMed();
        });

        SetupMenu(R.id.team_id_auth, getString(R.string.MySOSKaiin), "", (v) -> {
            v.setEnabled(false);

            // Without storage permission, it asks with request code 1 and stops here;
            // onRequestPermissionsResult calls clickTeamIdAuth if the user grants it, or flags the
            // dialog shown on the next onResume.
            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
            clickTeamIdAuth();
        });

        // qrcode_reader and consent_history were given captions above and are made into menu rows
        // here; these two listeners do not disable the row.
        SetupMenu(R.id.qrcode_reader, strGet(R.string.Qrcode_Reader), "", (v) -> clickQrCodeReader());

        SetupMenu(R.id.consent_history, strGet(R.string.MedicalInstitution_Setting_Title), "", (v)->clickConsentHistory());

        SetupMenu(R.id.data_health_setting, getString(R.string.HealthInfo_collaboration), "", (v) -> {
            v.setEnabled(false);
            clickHealthInfo();
        });

        SetupMenu(R.id.set_age_s, "AGEs", "", (v) -> {
            v.setEnabled(false);
            clickAges();
        });

        SetupMenu(R.id.history, strGet(R.string.History), "", (v) -> {
            v.setEnabled(false);
            clickHistory();
        });

        SetupMenu(R.id.pass_codes, strGet(R.string.PasscodeLock_Title), "", (v) -> {
            v.setEnabled(false);
            clickPassCodes();
        });
        // Reset in onResume from the stored passcode state, so it matches the setting after
        // returning from the passcode screens.
        passCodeCheck = (CheckBox)findViewById(R.id.pass_code_checkbox);

        SetupMenu(R.id.opensource, getString(R.string.OpensourseLicenseTitle), "", (v) -> {
            v.setEnabled(false);
            clickOpensource();
        });

        // Not disabled on tap, because clickLock may only change the checkbox and open no new
        // screen.
        SetupMenu(R.id.enable_lock_screen, strGet(R.string.LockScreen), "", (v) ->clickLock(v));

        SetupMenu(R.id.receive_history, getString(R.string.InformationHistory), "", (v) -> {
            v.setEnabled(false);
            clickReceiveHistory();
        });

        SetupMenu(R.id.operating_manual, getString(R.string.OperatingManual), "", (v) -> {
            v.setEnabled(false);
            clickOperatingManual();
        });

        SetupMenu(R.id.software_license, strGet(R.string.TermsofUse), "", (v) -> startActivity(new Intent(this, LicenseActivity.class)));

        SetupMenu(R.id.privacy_policy, strGet(R.string.PrivacyPolicy), "", (v) -> startActivity(new Intent(this, PrivacyPolicyActivity.class)));

        prefSetting = getSharedPreferences("pref_setting", Context.MODE_PRIVATE);

        checkBox = (CheckBox)findViewById(R.id.checkbox);
        // Defaults to off when "is_lockEnable" has never been written.
        checkBox.setChecked(prefSetting.getBoolean("is_lockEnable", false));


        settingIconBadge = (RelativeLayout) this.findViewById(R.id.receive_badge);
        settingIconBadgeText = (ImageView) this.findViewById(R.id.receive_badge_text);

        // Starts hidden; Util.settingBadgeCtrl updates it after onRemoveMessageSuccess.
        settingIconBadge.setVisibility(View.INVISIBLE);

        // バージョン表示ラベル
        try {
            // A failed lookup only logs, so the title bar keeps its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) this.findViewById(R.id.SettingTitleBar)).setText(String.format("Ver. %s", packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Work is done here instead of in Setup because the badge view has a measured size only
        // after layout; it repeats on every focus change, gaining or losing, unless the activity
        // is finishing.
        if (!this.isFinishing()) {
            createFont(settingIconBadge);
            removeMessageCheck();

            setInterractionListener(new BaseFragmentInteractionListener() {

                @Override
                public void onRemoveMessageSuccess() {
                    // Refreshes the badge with the shared font and bitmap; badgeFont and noReadBmp
                    // may still be null if createFont found a zero size.
                    Util.settingBadgeCtrl(getApplicationContext(),badgeFont, noReadBmp, getMySosDb(), settingIconBadge, settingIconBadgeText, R.color.white);
                }

                @Override
                public void onRemoveMessageError() {
                }
            });
        }
    }

    /**
     * Does nothing after the first success; while the view still measures 0 in either dimension,
     * nothing is created and a later focus change retries. The bitmap matches the view, for
     * example 48 by 48 pixels for a 48 by 48 view.
     */
    void createFont (View thisView) {
        if (badgeFont != null) return;
        int w = (int) (thisView.getWidth() * 1.0);
        int h = (int) (thisView.getHeight() * 1.0);
        if (w > 0 && h > 0) {
            badgeFont = Typeface.createFromAsset(getAssets(), "BrownStd-Bold.otf");
            noReadBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

    }

	/**
	 * メニュー設定
	 * @param id リソースID
	 * @param csTitle 見出し文字列
	 * @param csSummary 詳細文字列
	 * @param listener クリックイベントリスナ
	 */
	void SetupMenu(int id, String csTitle, String csSummary, View.OnClickListener listener) {
		// Each row layout must contain R.id.title and R.id.subtitle. A null or blank summary hides
		// the subtitle; for example "  " trims to "" and gives GONE. Every caller here passes "",
		// so subtitles are always hidden. A null listener keeps whatever listener the row had.
		LinearLayout menu = ((LinearLayout)findViewById(id));
		
		TextView title = menu.findViewById(R.id.title);
		TextView summary = menu.findViewById(R.id.subtitle);
		
		title.setText(csTitle);
		
		if ( csSummary == null || csSummary.trim().isEmpty() )
			summary.setVisibility(View.GONE);
		else
			summary.setText(csSummary);

		if (listener != null)
			menu.setOnClickListener(listener);
	}
	
	/**
	 * Sets only the title of a section header row and attaches no click handling.
	 */
	void setupCaption(int id, String csTitle) {
		LinearLayout menu = (LinearLayout)findViewById(id);
		
		TextView title = menu.findViewById(R.id.title);
		
		title.setText(csTitle);
	}

    /**
     * Resolves text through Common.getString with this activity as context, not through the plain
     * getString used on some rows.
     */
    public String strGet(int idRes) {
        return Common.getString(idRes, this);
    }

	private void clickLock(View v) {
		// A checked box means the lock screen is on, so the tap turns it off at once with no
		// dialog.
		if (checkBox.isChecked()) {
			disableLockScreen();
		} else {
            // API 29 以降でオーバーレイ権限を持っていない場合には、設定を促すダイアログを表示する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
                // The overlay prompt replaces the confirm dialog; after permission is granted,
                // polling restarts TopMenuActivity rather than coming back to this dialog.
                showConfirmDialogForSettingOverlay();
            } else {
                Bundle args = new Bundle();
                args.putInt("KEY_TITLE_ID", R.string.LockScreen);
                args.putInt("KEY_ICON_ID", android.R.drawable.ic_dialog_info);
                args.putInt("KEY_MESSAGE_ID", R.string.AlertForLockScreen);
                args.putInt("KEY_POSITIVE_BUTTON_TEXT_ID", R.string.Agree);
                args.putInt("KEY_NEGATIVE_BUTTON_TEXT_ID", R.string.Disagree);

                Bundle bundle = new Bundle();
                // Sent as the dialog's extra bundle so the confirm callbacks can tell this
                // dialog's answers apart.
                bundle.putString(KEY_CURRENT_DIALOG_STATE, VALUE_DIALOG_STATE_LOCK_SCREEN_CONFIRM);

                showDialogFragment(ConfirmDialogFragment.getInstance(args, bundle), TAG_CONFIRM);
            }
		}
	}

	private void clickPassCodes() {
		try {
            // With a passcode already set, the input screen opens with "setting_pass" true;
            // otherwise the edit screen opens to create one. Both use REQUEST_LANG, so RESULT_OK
            // rebuilds this screen.
            if (passCodeCheck.isChecked()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                ComponentName cn = new ComponentName(
                        getPackageName(), PassCodeInputActivity.class.getName());
                Bundle bundle = new Bundle();
                bundle.putBoolean("setting_pass", true);
                intent.putExtras(bundle);
                intent.setComponent( cn );
                startActivityForResult(intent, REQUEST_LANG);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                ComponentName cn = new ComponentName(
                        getPackageName(), PassCodeEditActivity.class.getName());
                intent.setComponent(cn);
                startActivityForResult(intent, REQUEST_LANG);
            }
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickProfileSetting() {
		Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
		startActivity(intent);
	}

	private void clickLangSetting() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), LangSettingActivity.class.getName());
			intent.setComponent( cn );
			startActivityForResult(intent, REQUEST_LANG);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickSetContact() {
		// Common.editMode is set to true before opening several of these screens, shared state
		// that the opened screens can read.
		Common.editMode.set(true);
		Intent mycon_intent = new Intent(this.getApplicationContext(), MyContactActivity.class);
		startActivity(mycon_intent);
	}

	private void clickGroup() {
		try {
			Common.editMode.set(true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), GroupActivity.class.getName());
			intent.setComponent( cn );
			this.startActivityForResult(intent, REQUEST_GROUP);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickAcaMed() {
		try {
			Common.editMode.set(true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), SosReceiveSettingActivity.class.getName());
			intent.setComponent( cn );
			this.startActivity(intent);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickBasicInfo() {
		try {
			Common.editMode.set(true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), BasicInfoActivity.class.getName());
			intent.setComponent( cn );
			this.startActivity(intent);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickAges() {
		try {
			Common.editMode.set(true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), AgesHistoryActivity.class.getName());
			intent.setComponent( cn );
			this.startActivity(intent);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickHealthInfo() {
		// Health settings open only once a team ID is authenticated; otherwise the registration
		// screen opens.
		if (Common.isTeamIdAuth(this)) {
			Intent intent = new Intent(getApplicationContext(), HealthSettingActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, RegisterTeamIdActivity.class);
			startActivity(intent);
		}
	}

	private void clickHistory() {
		try {
			Common.editMode.set(true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), RescueHistoryActivity.class.getName());
			intent.setComponent( cn );
			this.startActivity(intent);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickOpensource() {
		try {
			Common.editMode.set(true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			ComponentName cn = new ComponentName(
					getPackageName(), OpensourceLicenseActivity.class.getName());
			intent.setComponent( cn );
			this.startActivity(intent);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	private void clickTeamIdAuth() {
		// Request code 100 has no branch of its own, so its results go through the generic else
		// branch of onActivityResult.
		startActivityForResult(Common.SelectTeamIdActivity(getApplicationContext()), 100);
	}

	private void clickQrCodeReader() {
		Intent intent = new Intent(getApplicationContext(), QrReadActivity.class);
		startActivity(intent);
	}

	private void clickConsentHistory() {
		Intent intent = new Intent(getApplicationContext(), ConsentHistoryListActivity.class);
		startActivity(intent);
	}

	private void clickOperatingManual() {
		Uri uri = null;
		// Locale.equals compares language, country and variant, so only ja_JP gets the Japanese
		// help; plain "ja" or any other locale gets the English file.
		if (Common.getLocale(getApplicationContext()).equals(Locale.JAPAN))
			uri = Uri.fromFile(new File("//android_asset/help/mysos-help.html"));
		else
			uri = Uri.fromFile(new File("//android_asset/help_en/mysos-help-en.html"));

		Intent intent = new Intent(getApplicationContext(), WebActivity.class);
		intent.putExtra("KEY_URI", uri);
		// The title is passed as a string resource id (an int), not as text.
		intent.putExtra("KEY_TITLE", R.string.OperatingManual);
		startActivity(intent);
	}

    void clickReceiveHistory() {
        Intent intent = new Intent(getApplicationContext(), ReceiveHistoryActivity.class);
        startActivity(intent);
    }

    /**
	 * 起動した画面からの結果を処理する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LANG) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				// A language or passcode change returning OK restarts the screen state service if
				// the lock screen is on, then rebuilds the UI.
				if (prefSetting.getBoolean("is_lockEnable", false)) {
					startService(new Intent(getApplicationContext(), ScreenStateService.class));
				}
				Setup();
			} else if (data != null && data.getBooleanExtra("finish", false)) {
				Intent returnData = new Intent();
	    		returnData.putExtra("finish", true);
				setResult(Activity.RESULT_CANCELED, returnData);
	    		finish();
			}
        } else if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            // オーバーレイ権限の確認を停止する
            if (mHandler != null) {
                // Returning from the overlay settings screen ends polling, whether or not the
                // permission was granted.
                mHandler.removeCallbacks(checkOverlaySetting);
            }
        } else {
			if (resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("finish", false)) {
				Intent returnData = new Intent();
				returnData.putExtra("finish", true);
				setResult(Activity.RESULT_CANCELED, returnData);
				finish();
			} else if (resultCode == 101) {
				setResult(101);
				finish();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private CheckBox passCodeCheck;

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the rows that disabled themselves on tap, since their screens have returned.
		findViewById(R.id.profile).setEnabled(true);
		findViewById(R.id.lang).setEnabled(true);
		findViewById(R.id.autohelp).setVisibility(View.GONE);
		findViewById(R.id.set_contacts).setEnabled(true);
		findViewById(R.id.group).setEnabled(true);
		findViewById(R.id.acamed).setEnabled(true);
		findViewById(R.id.history).setEnabled(true);
		findViewById(R.id.opensource).setEnabled(true);
		findViewById(R.id.set_age_s).setEnabled(true);
		findViewById(R.id.mykarte_settings).setVisibility(View.VISIBLE);
		findViewById(R.id.data_health_setting).setVisibility(View.VISIBLE);
		findViewById(R.id.data_health_setting).setEnabled(true);
		findViewById(R.id.operating_manual).setEnabled(true);
		findViewById(R.id.receive_history).setEnabled(true);
		findViewById(R.id.team_id_auth).setEnabled(true);
		findViewById(R.id.pass_codes).setEnabled(true);
		passCodeCheck.setChecked(PreferenceUtil.getPassCodeState(this));
		// The storage-denied flag from onRequestPermissionsResult is acted on here and cleared, so
		// the dialog shows once per denial.
		if (mStorageRequired) {
			showStorageRequiredDialog();
			mStorageRequired = false;
		}
    }

    @Override
    protected void onDestroy() {
        // The font reference is cleared together with the bitmap, so createFont would build both
        // again.
        if (noReadBmp != null) {
            noReadBmp.recycle();
            noReadBmp = null;
            badgeFont = null;
        }
        // Removes any pending overlay poll so the runnable does not fire after the activity is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(checkOverlaySetting);
        }
        super.onDestroy();
    }

    @Override
	public void onInformationPositive(Bundle params) {
	}

	@Override
	public void onPositive(Bundle params) {
		// Any positive answer with a non-null bundle opens the lock screen type selection.
		if (params != null) {
			String dialogState = params.getString(KEY_CURRENT_DIALOG_STATE);
			// Agreed: the user then chooses how the shortcut is shown (onLockScreenSelected).
			showDialogFragment(new LockScreenTypeSelectDialogFragment(), TAG_LOCK_SCREEN_TYPE);
		}
	}

	@Override
	public void onNegative(Bundle params) {
		// Refusing the lock screen confirm dialog stores the lock screen as off.
		if (params != null) {
			String dialogState = params.getString(KEY_CURRENT_DIALOG_STATE);
			if (VALUE_DIALOG_STATE_LOCK_SCREEN_CONFIRM.equals(dialogState)) {
				disableLockScreen();
			}
		}
	}

	@Override
	public void onCancel(Bundle params) {
		// Dismissing the confirm dialog is handled the same as refusing it.
		if (params != null) {
			String dialogState = params.getString(KEY_CURRENT_DIALOG_STATE);
			if (VALUE_DIALOG_STATE_LOCK_SCREEN_CONFIRM.equals(dialogState)) {
				disableLockScreen();
			}
		}
	}

    /**
     * オーバーレイ権限の設定を促すダイアログを表示する
     */
    private void showConfirmDialogForSettingOverlay() {
        final MySOSDialogFragment dialogFragment;
        final DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.EnableOverlaySetting));
        // On OK the flag for opening an outside app is stored, the system overlay settings for
        // this package open, and a poll begins one second later.
        dialogData.setPositiveLabel(getString(R.string.OK), (dialog, which) -> {
            PreferenceUtil.setOpeningExternalAppFlag(SettingActivity.this, true);
            mHandler = new Handler(Looper.getMainLooper());
            checkOverlaySetting = new Runnable() {
                @Override
                public void run() {
                    // Checks every 1000 ms; once overlays are allowed it starts TopMenuActivity in
                    // a new cleared task with KEY_SETTING_ACTIVITY_SCREEN_LOCK set.
                    if (Settings.canDrawOverlays(SettingActivity.this)) {
                        Intent intent = new Intent(SettingActivity.this, TopMenuActivity.class);
                        intent.putExtra(KEY_SETTING_ACTIVITY_SCREEN_LOCK, true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // Reschedules itself through the same handler until the permission appears
                        // or the callbacks are removed.
                        mHandler.postDelayed(this, 1000);
                    }
                }
            };
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_CODE_OVERLAY_PERMISSION);
            mHandler.postDelayed(checkOverlaySetting, 1000);
            // Sets RESULT_OK as this activity's result for its caller.
            setResult(RESULT_OK);
        });
        // Only a positive label is set, so cancelling the dialog starts neither the settings
        // screen nor the polling.
        dialogData.setCanceled(true);
        dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * ロック画面の設定を保存します
     *
     * @param isUsePassCode ロック画面を有効にするかどうか
     */
    private void enableLockScreen(boolean isUsePassCode) {
        // Stored before the permission check so onRequestPermissionsResult can call this again
        // with the same choice.
        mLockEnable = isUsePassCode;
        if (isUsePassCode) {
            // If either fine location or camera is missing, the disclosure dialog opens and
            // nothing is saved yet; saving happens when both permissions come back granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                openProminentDisclosureDialog();
                return;
            }
            // The service starts only for true; with false (type 1) the preferences are written as
            // off with method "0" and the service is neither started nor stopped.
            startService(new Intent(this, ScreenStateService.class));
        }
        SharedPreferences.Editor editor = prefSetting.edit();
        editor.putBoolean("is_lockEnable", isUsePassCode);
        // Method "0" is written here and "2" in disableLockScreen.
        editor.putString("KEY_LOCK_METHOD", "0");
        editor.apply();
        checkBox.setChecked(isUsePassCode);
    }

    /**
     * プロミネントダイアログを開きます
     */
    private void openProminentDisclosureDialog() {
        // Returns if the disclosure is already visible, to avoid a second copy when
        // enableLockScreen runs again.
        if (disclosureDialog != null && disclosureDialog.isVisible()) {
            return;
        }
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.CommonLocationProminentDisclosure));
        dialogData.setPositiveLabel(getString(R.string.OK), (dialog, which) -> {
            // Request code 0 sends the answer to the matching case in onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 0);
        });
        dialogData.setCanceled(true);
        disclosureDialog = MySOSDialogFragment.newInstance(dialogData);
        disclosureDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
	 * ロック画面を無効化します。
	 */
	private void disableLockScreen() {
		// スクリーン状態監視サービスを停止する
        stopService(new Intent(this, ScreenStateService.class));
		// ロック画面有効化フラグをOFFにする
		SharedPreferences.Editor editor = prefSetting.edit();
		// Method "2" here tells this path apart from enableLockScreen, which writes "0".
		editor.putBoolean("is_lockEnable", false);
		editor.putString("KEY_LOCK_METHOD", "2");
		editor.apply();
		// Clearing the checkbox makes the next clickLock take the enable path again.
		checkBox.setChecked(false);
	}

    @Override
    public void onLockWidgetClicked() {
        // Shows only information about the lock screen and changes no setting.
        Bundle args = new Bundle();
        args.putInt("KEY_TITLE_ID", R.string.Manage);
        args.putInt("KEY_MESSAGE_ID", R.string.DescForLockScreen);
        args.putInt("KEY_POSITIVE_BUTTON_TEXT_ID", R.string.OK);
        showDialogFragment(InformationDialogFragment.getInstance(args, null), TAG_INFORMATION);
    }

    @Override
    public void onLockScreenSelected(int which) {
        // Choice 0 enables with the service, 1 saves the lock as off with method "0", 2 disables
        // fully with method "2"; any other value does nothing.
        if (which == 0) {
            enableLockScreen(true);
        } else if (which == 1) {
            enableLockScreen(false);
        } else if (which == 2) {
            disableLockScreen();
        }
    }

	/**
	 * Set when storage access is denied from the team ID row; read and cleared in onResume.
	 */
	private boolean mStorageRequired = false;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0:
				// Both location and camera must be granted before enableLockScreen is replayed;
				// any denial leaves the setting unsaved.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					enableLockScreen(mLockEnable);
				}
				break;
			case 1:
				// A grant continues the team ID flow the row started before asking.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					clickTeamIdAuth();
				} else if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					mStorageRequired = true;
				}
				break;
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap, so the user must pick a button;
	 * the positive one calls openSettings.
	 */
	private void showStorageRequiredDialog() {
		DialogData dialogData = new DialogData();
		dialogData.setMessage(getString(R.string.Storage_permission_required));
		dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, which) -> openSettings());
		dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
		dialogData.setCanceled(false);

		MySOSDialogFragment mySOSDialogFragment = MySOSDialogFragment.newInstance(dialogData);
		mySOSDialogFragment.setCancelable(false);
		mySOSDialogFragment.show(getSupportFragmentManager(), "MySOSDialogFragment");
	}

}
