/*
 * Launch screen that, after a short delay, moves stored contact and rescue-history data from
 * preferences into the database and then sends the user on to the next screen. onCreate records
 * any launch type from the intent, sizes the logo, clears upload and thumbnail flags and starts
 * nextProcNext, whose background thread runs the imports and then posts the routing decision to
 * the UI thread. Routing leads to the license dialog on first launch, to country selection, or
 * through Common.Init to tenant input or the top menu; the license and init callbacks end in the
 * same choices. The activity finishes whenever it forwards or is paused, and isFinished and
 * execOnce stop the routing from running twice or after destruction.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.db.dao.RescueItem;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.LicenseAgreementDialogFragment;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements
														LicenseAgreementDialogFragment.LicenseAgreementDialogFragmentCallback
														,Common.ResponseSuccess
{
	public static String LAUNCH_MY_KARTE = "MyKarte" ;
	public static String LAUNCH_MIRCA = "Mirca" ;
	private static String LAUNCH_TYPE = "LAUNCH_TYPE" ;
	private static String MIRCA_P1 = "p1" ;
	
	/**
	 * Request code used for every forward; a cancelled result carrying it closes this activity.
	 */
	private static final int REQUEST_TOP = 0 ;

	/**
	 * URLから起動されるか通常起動か判定
	 */
	private void getUrlParam() {
		// The stored launch type and p1 are cleared first, so a normal start never inherits values
		// from an earlier launch.
		PreferenceUtil.removeLaunchType(this.getApplicationContext());
		PreferenceUtil.removeMircaP1(this.getApplicationContext());

		Intent intent = getIntent();
		if ( Intent.ACTION_VIEW.equals(intent.getAction()) ) {
			intent.getData() ;
		}
		
		if ( intent.hasExtra( LAUNCH_TYPE ) ) {
			String launchType = intent.getStringExtra( LAUNCH_TYPE );
			// An empty extra leaves the launch type removed.
			if ( launchType.isEmpty() ){
				return ;
			}
			PreferenceUtil.setLaunchType( getApplicationContext() , launchType );
		}
	}
	
	
	private MySosDb mySosDb;
	private boolean isFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		// When the app is already running and this screen is only brought to the front, it closes
		// at once without repeating the start-up work.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// アプリケーションが起動中の状態でメイン画面の起動が呼ばれた場合
			finish();
			return;
		}

		getUrlParam();
		mySosDb = getMySosDb() ;
		setContentView(R.layout.activity_main);

		Common.versionUpMessageDisped = false;
		execOnce = false;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The logo gets half the screen width, e.g. 540 px on a 1080 px wide display, with wrapped
		// height and centered in the parent.
		int targetSize = ( dm.widthPixels / 2 ) ;

		ImageView imageV = (ImageView) findViewById(R.id.logo_imageView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				targetSize ,
				ViewGroup.LayoutParams.WRAP_CONTENT);        
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		imageV.setLayoutParams(params);
		
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		PreferenceUtil.removeMedicineFamilyThumbDLFlag(this);
		PreferenceUtil.removeProfileThumbDLFlag(this);
		PreferenceUtil.removeProfileUploadFlag(this);
		PreferenceUtil.removeMedicineUploadFlag(this);
		
		nextProcNext();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (isFinishing()) {
			timeOutEnd();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the foreground for any reason closes this screen, so it is never resumed partway
		// through routing.
		if (!isFinishing()) {
			finish();
		}
	}

	void timeOutEnd() {
		if (timeOutHandler != null) {
			if (timeOutRunnable != null) {
				timeOutHandler.removeCallbacks(timeOutRunnable);

				timeOutRunnable = null;
				timeOutRunnable = null;
			}
		}
	}
	
	private Handler timeOutHandler = null;
	private Runnable timeOutRunnable = null;


	public void nextProcNext() {
		new Thread() {
			public void run() {
				// startTime is taken before the imports, yet the first sleep is always the full
				// 1000 ms, so the delay is the import time plus at least one second; e.g. imports
				// taking 300 ms give about 1300 ms. The loop repeats only if a sleep ends early,
				// and then it sleeps the remaining gap to endTime.
				long sleepTime = 1000;
				long startTime = SystemClock.elapsedRealtime();
				long endTime   = startTime + sleepTime;

				importContact();
				importRescue();
				PreferenceUtil.removeAcceptedEcodes( getApplicationContext() );

				while (true) {
					try {
						Thread.sleep(sleepTime);

					} catch (InterruptedException e) {
						LogEx.d("MySOS", Log.getStackTraceString(e));
					}

					sleepTime = endTime - SystemClock.elapsedRealtime();

					if (sleepTime <= 0) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									// do-while(false) lets break skip the routing when the
									// activity is already finished or the routing has already run
									// once.
									do {
										if (!isFinished) {
											if (execOnce) {
												break;
											}
										} else {
											break;
										}

										execOnce = true;

										// First launch shows the license dialog; its onAgree and
										// onDecline callbacks take over from there.
										if(Boolean.valueOf(TopMenuActivity.getFirstFlg(getApplicationContext()))){
											MainActivity.this.initLicenseAgreement(MainActivity.this);
										} else {
											final String strKbn = PreferenceUtil.getAppInitInit( getApplicationContext() );
											// In the first app-init state with no country stored,
											// the user goes to country selection; otherwise
											// initialisation continues in initStart.
											if(String.valueOf(PreferenceUtil.APPINIT_INIT_PARM.FIRST.ordinal()).equals(strKbn)) {
												if ( PreferenceUtil.getCountry(getApplicationContext()).equals("") ) {
													Intent intent = new Intent(getApplication(), CountrySelectActivity.class);
													startActivityForResult(intent, REQUEST_TOP);
													finish();
												} else {
													initStart();
												}
											} else {
												initStart();
											}
										}		
									} while (false);
								}
							});
						} catch (Exception e) {
							LogEx.d("MySOS", Log.getStackTraceString(e));
						}

						break;
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		isFinished = true;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		isFinished = true;
	}

	boolean execOnce = false;
	
	void initStart() {
		// Common.Init reports back through this callback: a missing tenant code leads to tenant
		// input, a stored one leads to the top menu, and a blocked user gets the exit dialog while
		// this activity closes.
		Common.Init(this, new Common.ResponseSuccess() {
			@Override
			public void responseSuccess() {
				if(PreferenceUtil.getTenantCode(getApplicationContext()).equals("")) {
					Intent intent = new Intent(getApplication(), TenantInputActivity.class);
					startActivityForResult(intent, REQUEST_TOP);
					finish();
				} else {
					Intent intent = new Intent(getApplication(), TopMenuActivity.class);
					startActivityForResult(intent, REQUEST_TOP);
					finish();
				}
			}
			@Override
			public void responseBlockUser() {
				ExitDialogFragment.getInstance().show(getSupportFragmentManager(),"");
				finish();
			}
		});
	}

	/**
	 * Static lock shared by both imports, so they never interleave, even across instances;
	 * notifyAll at the end wakes any thread waiting on it.
	 */
	private static final Object[] LOCK = new Object[0];

	private void importContact() {
		synchronized (LOCK) {
			try {
				// The contact ID list and items are imported together, and the preference group is
				// deleted only after the import succeeds, so a failure leaves the data for the
				// next launch.
				String[] ids = Common.getPrefIdList("mycontact", "mycontactIDList", getApplicationContext());

				if (ids != null) {
					String[] items = Common.getPrefArry("mycontactList", ids, getApplicationContext());
					mySosDb.importContactList(ids, items);
					Common.delAllPref("mycontact", this);
				}

				//mycontactIDsの登録
				String strCheckedMycontact = PreferenceUtil.getPref("AutoHelpList", this);
				if(strCheckedMycontact != null) {
					// The value is a comma-separated list of IDs, e.g. "3,7" becomes {3, 7} and
					// those contacts are marked checked; a non-numeric entry throws, is logged,
					// and the preference is kept.
					String[] arrCheckedMycontact = strCheckedMycontact.split(",");
					List<Long> listCheckedMycontact = new ArrayList<Long>();
					for(String stringMid : arrCheckedMycontact) { listCheckedMycontact.add(Long.parseLong(stringMid)); }
					long[] longMyContactId = new long[arrCheckedMycontact.length];
					for(int i = 0; i < longMyContactId.length; i++) { longMyContactId[i] = listCheckedMycontact.get(i); }
					mySosDb.updateContactChecked(longMyContactId);
					
					Common.delPref("AutoHelpList", this);
				}
			} catch (Exception e) {
				LogEx.d("MySOS", Log.getStackTraceString(e));
			}

			LOCK.notifyAll();
		}
	}

	private void importRescue() {
		synchronized (LOCK) {
			try {
				List<RescueItem> items = new ArrayList<>();
				String json = PreferenceUtil.getPref("RescueHistoryActivity", this.getApplicationContext());

				// The stored JSON is an object whose Items array holds one rescue entry per
				// element; the preference is deleted only after the import succeeds.
				if (TextUtils.isEmpty(json) == false) {
					JSONObject obj = new JSONObject(json);
					JSONArray jarr = obj.getJSONArray("Items");

					for (int i = 0; i < jarr.length(); i++) {
						items.add(new RescueItem(jarr.getJSONObject(i)));
					}

					mySosDb.importRescue(items);
					Common.delPref("RescueHistoryActivity", this);
				}

			} catch (Exception e) {
				LogEx.d("MySOS", Log.getStackTraceString(e));
			}

			LOCK.notifyAll();
		}
	}

	public static final String TAG_LICENSE_AGREEMENT = "TAG_LICENSE_AGREEMENT";

	public static void initLicenseAgreement(BaseFragmentActivity activity) {
		final DialogFragment fragment = new LicenseAgreementDialogFragment();
		activity.showDialogFragment(fragment, TAG_LICENSE_AGREEMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only cancelled results act here: with REQUEST_TOP the activity always closes, and with
		// other request codes only when the data carries finish=true.
		if(resultCode == Activity.RESULT_CANCELED){
			if(requestCode == REQUEST_TOP) {
				finish();
			} else  if((data != null) && data.getBooleanExtra("finish", false)) {
				finish();
			}
		}
	}

	//　同意か　
	@Override
	public void onAgree() {
		// Stores MessageFlag as false in the MessageKey preferences before moving on, the same
		// write that responseSuccess makes.
		SharedPreferences settings = getSharedPreferences("MessageKey", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("MessageFlag", false);
		editor.apply();
		
		DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG_LICENSE_AGREEMENT);
		if (fragment != null) {
			// dismissAllowingStateLoss avoids an exception if the activity state has already been
			// saved.
			fragment.dismissAllowingStateLoss();
		}
		
		Intent intent = new Intent(getApplication(), CountrySelectActivity.class);
		startActivityForResult(intent, REQUEST_TOP);
		finish();
	}

	//同意しない
	@Override
	public void onDecline() {
		// Declining on first launch resets the stored locale by passing null, and then the screen
		// closes.
		if(Boolean.valueOf(TopMenuActivity.getFirstFlg(getApplicationContext()))) {
			Common.setLocale(null,getApplicationContext());
		}
		finish();
	}

	@Override
	public void responseSuccess() {
		SharedPreferences settings = getSharedPreferences("MessageKey", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("MessageFlag", false);
		editor.apply();

		DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG_LICENSE_AGREEMENT);
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}

		// Routing checks country selection first, then the tenant code, and only then opens the
		// top menu.
		if ( ! PreferenceUtil.getCheckCountrySelect(getApplicationContext()) ) {
			//国選択していない状態の場合、国選択画面へ遷移
			Intent intent = new Intent(getApplication(), CountrySelectActivity.class);
			startActivityForResult(intent, REQUEST_TOP);
			finish();
		} else if ( PreferenceUtil.getTenantCode( getApplicationContext() ).equals("") ) {
			//テナントコード未登録の場合、テナントコード登録画面へ遷移
			Intent intent = new Intent(getApplication(), TenantInputActivity.class);
			startActivityForResult(intent, REQUEST_TOP);
			finish();
		} else {
			Intent intent = new Intent(getApplication(), TopMenuActivity.class);
			startActivityForResult(intent, REQUEST_TOP);
			finish();
		}

	}

	@Override
	public void responseBlockUser() {
		// Unlike the blocked-user branch in initStart, this one shows the exit dialog without
		// finishing the activity.
		ExitDialogFragment.getInstance().show(getSupportFragmentManager(),"");
	}
}
