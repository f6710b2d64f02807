/*
 * Hosts the relief request screen: a view pager whose pages are driven by a tab strip, plus the
 * emergency call dialog flow and device location tracking. When launched with the
 * "Emergency_call_tab" extra it shows four tab views and an update button; otherwise the strip
 * stays hidden and a history button is shown. A positive map confirmation stores the principal,
 * address and coordinates, checks location and camera permissions behind a disclosure dialog, then
 * shows EmergencyCallDialogFragment. Timeouts and failures come back as confirm dialogs whose
 * argument bundle is turned back into a retried call, sometimes after a trip to the system
 * location settings that is finished in onResume. Location fixes are forwarded to the open call
 * dialog and saved through Common, and back presses can be intercepted by a registered
 * BackKeyListener.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.ReliefRequestPagerAdapter;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.EmergencyCallDialogFragment;
import net.elrivex.mysos.dialog.EmergencyConfirmWithMapFragment;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.listener.ReliefRequestListener;
import net.elrivex.mysos.listener.onFragmentInteractionListener;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.CustomViewPager;

/**
 * Acts as the callback target for the call, map-confirm, confirm and information dialogs, the
 * pager fragments and the location manager, so most methods here are entry points called from
 * those parts.
 */
public class ReliefRequestActivity extends BaseFragmentActivity
        implements EmergencyCallDialogFragment.EmergencyCallDialogFragmentListener,
        EmergencyConfirmWithMapFragment.EmergencyConfirmWithMapFragmentCallback,
        ReliefRequestListener,
        LocationListener,
        ConfirmDialogFragment.ConfirmDialogFragmentCallback,
        InformationDialogFragment.InformationDialogFragmentCallback,
        View.OnClickListener,
        onFragmentInteractionListener {

    /**
     * Bundle keys that carry the call parameters inside dialog arguments, so that a timeout or
     * failure callback hands back everything retryEmergencyCall needs to rebuild the call.
     */
    private final static String KEY_LATITUDE = "KEY_LATITUDE";
    private final static String KEY_LONGITUDE = "KEY_LONGITUDE";
    private final static String KEY_IS_GPS_ISSUE = "KEY_IS_GPS_ISSUE";
    private final static String KEY_PRINCIPAL = "KEY_PRINCIPAL";
    private final static String KEY_ADDRESS = "KEY_ADDRESS";
    public final static String KEY_CURRENT_CONFIRM = "KEY_CURRENT_CONFIRM";

    private final static String TAG_CONFIRM = "TAG_CONFIRM";
    private final static String TAG_EMERGENCY_CALL = "TAG_EMERGENCY_CALL";
    /**
     * Marker stored under KEY_CURRENT_CONFIRM by onTimeout; onPositive compares against it to
     * decide whether the location settings detour is possible.
     */
    private final static String VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT = "VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT";

    /**
     * Request code for the location settings screen; onActivityResult matches it to schedule the
     * retry.
     */
    private final static int REQUEST_LOCATION_SETTING = 0;
    /**
     * Kept so a second disclosure dialog is not stacked on one that is still visible.
     */
    private MySOSDialogFragment disclosureDialog;
    /**
     * Marker stored by onFail; onPositive treats it like any non-timeout marker and retries at
     * once.
     */
    private final static String VALUE_CONFIRM_EMERGENCY_CALL_FAIL = "VALUE_CONFIRM_EMERGENCY_CALL_FAIL";
    /**
     * User status passed unchanged to every EmergencyCallDialogFragment created here.
     */
    private final static String VALUE_USER_STATUS_UNKNOWN = "9";

    private CustomViewPager mPager;
    private ReliefRequestPagerAdapter mAdapter;

    private LocationManager locationManager;
    private EmergencyCallDialogFragment emergencyCallDialogFragment;
    /**
     * Values from the latest positive map confirmation, read later by EmergencyCallStart, possibly
     * after a permission round trip; mLat being null means no coordinates, and mLon is written
     * only alongside it.
     */
    private String mPri;
    private String mAddress;
    private Double mLat;
    private Double mLon;
    private TextView mTab1, mTab2, mTab3, mTab4;
    private TextView btnEnd, btnHistory;
    private LinearLayout mTabLayout;
    /**
     * Copy of the timeout dialog arguments saved before opening location settings, consumed and
     * cleared by onResume.
     */
    private Bundle currentCallbackArgs;
    /**
     * Index of the selected page; starts at 0 and is changed only by setTabs, which also drives
     * onGetPageIndex and getTabPosition.
     */
    private int mPageIndex;
    /**
     * False unless the launching intent sets the extra, which decides whether the tab views and
     * updateButton are looked up at all.
     */
    private boolean bTab;
    /**
     * Assigned only when bTab is true, like the mTab fields that setTabs also uses.
     */
    View updateButton = null;
    // Set when returning from the location settings screen; the call is retried in onResume
    private boolean isShowEmergencyCallDialog;

    /**
     * Registered by pager fragments through onFragmentInteractionListener; a non-null back key
     * listener takes over both the back arrow and the system back.
     */
    private BackKeyListener mBackKeyListener;
    /**
     * Receives the outcome of a finished call; onFinish calls it without a null check, so a
     * fragment must register it before a call can finish.
     */
    private BackStateListener mBackStateListener;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relief_request);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.EmergencyCallTitle);
        findViewById(R.id.img_back).setOnClickListener(this);
        btnEnd = findViewById(R.id.new_save_button);
        btnEnd.setText(getString(R.string.Common_endButtonTitle));
        btnEnd.setVisibility(View.GONE);
        btnEnd.setOnClickListener(this);

        btnHistory = (TextView)findViewById(R.id.rescue_history_Button);
        btnHistory.setOnClickListener(this);

        // Missing extras leave bTab false, the single-page layout.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            bTab = b.getBoolean("Emergency_call_tab");
        }
        if (bTab) {
            mTabLayout = (LinearLayout) findViewById(R.id.relief_tab_layout);
            mTabLayout.setVisibility(View.VISIBLE);
            updateButton = findViewById(R.id.rescue_update_Button);
            updateButton.setVisibility(View.VISIBLE);
            // Refreshes the current page; the button is disabled for 800 ms so rapid taps cannot
            // queue several refreshes.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateButton.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateButton.setEnabled(true);
                        }
                    }, 800);
                    Util.delayAlfaBack(updateButton, false);
                    mAdapter.Refresh(mPageIndex);
                }
            });

            mTab1 = (TextView)findViewById(R.id.relief_tab_1);
            mTab2 = (TextView)findViewById(R.id.relief_tab_2);
            mTab3 = (TextView)findViewById(R.id.relief_tab_3);
            mTab4 = (TextView)findViewById(R.id.relief_tab_4);
            // mPageIndex is still 0 here, so this highlights the first tab and may already start
            // location updates or show the permission disclosure.
            setTabs(mPageIndex);

            mTab1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while setTabLayout has hidden the strip, which also locks
                    // paging, so a fragment flow cannot be left by tapping a tab.
                    if(mTabLayout.getVisibility() == View.VISIBLE) {
                        setTabs(0);
                        // The first tab switches without animation and without a refresh, unlike
                        // the other three.
                        mPager.setCurrentItem(0, false);
                    }
                }
            });
            mTab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTabLayout.getVisibility() == View.VISIBLE) {
                        mAdapter.Refresh(1);
                        setTabs(1);
                        mPager.setCurrentItem(1, true);
                    }
                }
            });
            mTab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTabLayout.getVisibility() == View.VISIBLE) {
                        mAdapter.Refresh(2);
                        setTabs(2);
                        mPager.setCurrentItem(2, true);
                    }
                }
            });
            mTab4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTabLayout.getVisibility() == View.VISIBLE) {
                        mAdapter.Refresh(3);
                        setTabs(3);
                        mPager.setCurrentItem(3, true);
                    }
                }
            });
        } else {
            btnHistory.setVisibility(View.VISIBLE);
        }
        mPager = (CustomViewPager) findViewById(R.id.relief_pager);

        mAdapter = new ReliefRequestPagerAdapter(getSupportFragmentManager(), bTab);
        mPager.setCurrentItem(mPageIndex, true);
        mPager.setAdapter(mAdapter);
        // Keeps the tab highlight, mPageIndex and the location side effects of setTabs in step
        // with swipes as well as tab taps.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTabs(position);
			}

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page 1 is refreshed on every return to the foreground so its content is current.
        if (mAdapter != null && mPageIndex == 1){
            mAdapter.Refresh(1);
        }
        // onActivityResult runs before onResume, so the flag set there after the settings screen
        // is seen here; clearing the flag and args makes the retry happen only once.
        if (isShowEmergencyCallDialog) {
            retryEmergencyCall(currentCallbackArgs);
            isShowEmergencyCallDialog = false;
            currentCallbackArgs = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so fixes stop reaching a destroyed activity; the manager stays
        // null when neither initLocation nor onRequestLocation got as far as fetching it.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    private void setTabs(int position) {

        // Every tab other than the selected one is reset to the unselected colour and deactivated
        // before the selected one is highlighted.
        if (position != 0) {
            mTab1.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab1.setActivated(false);
        }
        if (position != 1) {
            mTab2.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab2.setActivated(false);
        }
        if (position != 2) {
            mTab3.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab3.setActivated(false);
        }
        if (position != 3) {
            mTab4.setTextColor(ContextCompat.getColor(this, R.color.tab_sos_map_color));
            mTab4.setActivated(false);
        }

        switch(position) {
            case 0:
                updateButton.setVisibility(View.GONE);
                mTab1.setTextColor(ContextCompat.getColor(this, R.color.white));
                mTab1.setActivated(true);
                // Page 0 needs continuous location; with permission granted updates start now,
                // otherwise the disclosure uses request code 0, whose grant also calls
                // initLocation.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    openProminentDisclosureDialog(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
                } else {
                    initLocation();
                }
                break;
            case 1:
                updateButton.setVisibility(View.VISIBLE);
                mTab2.setTextColor(ContextCompat.getColor(this, R.color.white));
                mTab2.setActivated(true);
                // Page 1 only asks for permission; it does not start updates itself, though a
                // grant still reaches initLocation through request code 0.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    openProminentDisclosureDialog(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
                }
                break;
            case 2:
                updateButton.setVisibility(View.VISIBLE);
                mTab3.setTextColor(ContextCompat.getColor(this, R.color.white));
                mTab3.setActivated(true);
                break;
            case 3:
                updateButton.setVisibility(View.GONE);
                mTab4.setTextColor(ContextCompat.getColor(this, R.color.white));
                mTab4.setActivated(true);
                break;
        }
        // A position outside 0 to 3 leaves all tabs unselected but is still stored.
        mPageIndex = position;
    }

    private void initLocation() {
        // Checked again because this method is also reached from the permission result and from
        // setTabs.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            // Asks for the best provider giving fine horizontal accuracy at no cost, without
            // altitude, speed or bearing.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setCostAllowed(false);
            criteria.setSpeedRequired(false);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
            criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
            try{
                // Zero minimum time and distance request every fix the provider gives; the null
                // Looper delivers callbacks on the calling thread's looper. An exception is only
                // logged, leaving no updates registered.
                locationManager.requestLocationUpdates(0, 0, criteria, this, null);
            } catch (final Exception e){
                LogEx.d("MySOS", Log.getStackTraceString(e));
            }
        }
    }

    private void EmergencyCallStart() {
        fm.popBackStack();
        // The same values go into the dialog arguments so a timeout or failure callback returns
        // them for retryEmergencyCall; longitude is written only with latitude, so a retry reads
        // both or neither.
        Bundle args = new Bundle();
        args.putString(KEY_PRINCIPAL, mPri);
        if (mAddress != null) {
            args.putString(KEY_ADDRESS, mAddress);
        }
        if (mLat != null) {
            args.putDouble(KEY_LATITUDE, mLat);
            args.putDouble(KEY_LONGITUDE, mLon);
        }
        // The reference is kept so onLocationChanged can push newer fixes into this dialog.
        emergencyCallDialogFragment = EmergencyCallDialogFragment.getInstance(mLat, mLon, mPri, VALUE_USER_STATUS_UNKNOWN, mAddress,args, this);
        showDialogFragment(emergencyCallDialogFragment, TAG_EMERGENCY_CALL);

    }
    @Override
    public void onEmergencyConfirmWithMapPositive(String address, Double lat, Double lon, String pri, Bundle b) {
        mAddress = address;
        mLat = lat;
        mLon = lon;
        mPri = pri;
        // Both location and camera are required; otherwise the disclosure asks for both with
        // request code 1, and a double grant there calls EmergencyCallStart with the values just
        // stored.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            EmergencyCallStart();
        }
        else {
            openProminentDisclosureDialog(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 1);
        }

    }

    @Override
    public void onEmergencyConfirmWithMapNegative(Bundle args) {
        onBackPressed();
    }

    @Override
    public void onBackButtonPressed(Bundle args) {
        onBackPressed();
    }

    @Override
    public void onCancel(Bundle args) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onCloseEasyProgress() {
        closeEasyProgress();
    }

    @Override
    public void onShowEasyProgress() {
        showEasyProgress();
    }

    @Override
    public int onGetPageIndex() {
        return mPageIndex;
    }


    @Override
    public void onTimeout(boolean isGpsIssue, Bundle args) {
        // The incoming bundle is copied so the marker and GPS flag are added without changing the
        // caller's arguments.
        Bundle cb = new Bundle(args);
        cb.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT);
        cb.putBoolean(KEY_IS_GPS_ISSUE, isGpsIssue);

        // isGpsIssue picks the SysGpsOn message over SysWave, and onPositive later opens location
        // settings only in the GPS case.
        ConfirmDialogFragment f = ConfirmDialogFragment.getInstance(isGpsIssue ? R.string.SysGpsOn : R.string.SysWave, R.string.OK, R.string.ComCancel, android.R.drawable.ic_dialog_info, cb);
        f.setCancelable(true);
        showDialogFragment(f, TAG_CONFIRM);

    }

    @Override
    public void onLocationChanged(Location location){
        if(location != null){
            // Fixes go to the call dialog only while it exists and is attached; every non-null fix
            // is saved through Common either way.
            if(emergencyCallDialogFragment != null && !emergencyCallDialogFragment.isDetached()){
                emergencyCallDialogFragment.updateLocation(location);
            }
            Common.saveLatestLocation(location, this);
        }
    }

    @Override
    public void onFinish(String mes, Bundle args) {
        // The message is matched against string resources: EmergencySent gives state 0,
        // EmergencySentNoSOSRecipients gives 1, any other text gives 2.
        if (mes.equals(getString(R.string.EmergencySent))) {
            mBackStateListener.onBackStateCallBack(0);
        } else if (mes.equals(getString(R.string.EmergencySentNoSOSRecipients))) {
            mBackStateListener.onBackStateCallBack(1);
        } else {
            mBackStateListener.onBackStateCallBack(2);
        }
    }

    @Override
    public void onFail(Bundle args) {
        // Same pattern as onTimeout but with the failure marker, so a positive answer retries
        // directly.
        Bundle cb = new Bundle(args);
        cb.putString(KEY_CURRENT_CONFIRM, VALUE_CONFIRM_EMERGENCY_CALL_FAIL);

        ConfirmDialogFragment f = ConfirmDialogFragment.getInstance(R.string.SysEmergencyErr, R.string.OK, R.string.ComCancel, android.R.drawable.ic_dialog_info, cb);
        f.setCancelable(true);
        showDialogFragment(f, TAG_CONFIRM);

    }

    @Override
    public void onRequestLocation(String provider) {
        try {
            // Without permission the disclosure uses request code 2, which
            // onRequestPermissionsResult has no case for, so a grant does not repeat this one-shot
            // request by itself.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                openProminentDisclosureDialog(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
                return;
            }
            // Without tabs initLocation never ran, so the manager is fetched here.
            if (locationManager == null) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestSingleUpdate(provider, this, null);
        } catch (final Exception e){
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onBlockUser() {
        // Shown with an empty tag on the activity's own fragment manager.
        ExitDialogFragment.getInstance().show(getSupportFragmentManager(), "");
    }

    /*
      LocationListener
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The on-screen back arrow follows the same rule as onBackPressed: a registered
            // BackKeyListener handles it first.
            case R.id.img_back:
                if(mBackKeyListener != null) {
                    mBackKeyListener.onBackPressed();
                } else
                    super.onBackPressed();
                break;
            // The end button, visible only while setTabLayout(false) is in effect, closes the
            // activity.
            case R.id.new_save_button:
                finish();
                break;
            case R.id.rescue_history_Button:
                Util.delayAlfaBack(v);
                gotoHistory();
                break;
        }
    }

    private void gotoHistory() {
        Intent intent = new Intent(this, RescueHistoryActivity.class);
        startActivity(intent);
    }

     private void openProminentDisclosureDialog(final String[] permissions, final int requestCode) {
        // Guards against stacking dialogs, since setTabs can ask again each time page 0 or 1 is
        // selected.
        if (this.disclosureDialog != null && this.disclosureDialog.isVisible()) {
            return;
        }

        DialogData data = new DialogData();

        data.setMessage(getString(R.string.CommonLocationProminentDisclosure));

        // Permissions are requested only after the user taps OK; the request code decides which
        // branch of onRequestPermissionsResult handles the answer.
        data.setPositiveLabel(getString(R.string.OK),
                (dialog, which) -> requestPermissions(permissions, requestCode));

        // Cancelable, so dismissing the dialog requests nothing and the screen goes on without
        // location.
        data.setCanceled(true);

        this.disclosureDialog = MySOSDialogFragment.newInstance(data);
        this.disclosureDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Code 0 asks for one permission, so only the first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                }
                break;
            case 1:
                 // Code 1 asks for location then camera, so index 0 and index 1 must both be
                 // granted before the call starts.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                         EmergencyCallStart();
                     }
                 }
         }
    }

    @Override
    public void onPrevFragment() {
        // Cleared first so the following back press reaches the default handling instead of going
        // back into the fragment.
        mBackKeyListener = null;
        onBackPressed();
    }

    @Override
    public void setBackKeyListener(BackKeyListener listener) {
        this.mBackKeyListener = listener;
    }

    @Override
    public void setBackStateListener(BackStateListener listener) {
        this.mBackStateListener = listener;
    }

    @Override
    public void setTabLayout(boolean visible) {
        // With tabs, hiding the strip also locks swiping and shows the end button; without tabs
        // only the end and history buttons are swapped.
        if(mTabLayout != null) {
            if(visible) {
                mTabLayout.setVisibility(View.VISIBLE);
                btnEnd.setVisibility(View.GONE);
                mPager.setPagingEnabled(true);
            } else {
                mTabLayout.setVisibility(View.GONE);
                btnEnd.setVisibility(View.VISIBLE);
                mPager.setPagingEnabled(false);
            }
        } else {
            if(visible){
                btnEnd.setVisibility(View.GONE);
                btnHistory.setVisibility(View.VISIBLE);
            } else {
                btnEnd.setVisibility(View.VISIBLE);
                btnHistory.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getTabPosition() {
        return mPageIndex;
    }

    @Override
    public void onBackPressed() {
        if(mBackKeyListener != null) {
            mBackKeyListener.onBackPressed();
        } else
            super.onBackPressed();
    }

    @Override
    public void onPositive(Bundle args) {
        // Three routes: a GPS timeout saves the arguments and opens location settings; any other
        // timeout, or a failure, retries at once.
        if (VALUE_CONFIRM_EMERGENCY_CALL_TIMEOUT.equals(args.getString(KEY_CURRENT_CONFIRM))) {
            if (args.getBoolean(KEY_IS_GPS_ISSUE, false)) {
                // Copied because the retry happens later, after the settings screen returns, and
                // it must not rely on the dialog's own bundle.
                currentCallbackArgs = new Bundle(args);
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTING);
            } else {
                retryEmergencyCall(args);
            }
        } else {
            retryEmergencyCall(args);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // The result code is ignored; whatever the user did in settings, onResume retries the
            // call with the saved arguments.
            case REQUEST_LOCATION_SETTING:
                isShowEmergencyCallDialog = true;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void retryEmergencyCall(Bundle args) {
        // The call is rebuilt only from the bundle, not from the mPri, mLat and similar fields, so
        // a retry uses exactly the values of the failed attempt.
        Bundle cb = new Bundle(args);
        String pri = args.getString(KEY_PRINCIPAL);
        String addr = args.containsKey(KEY_ADDRESS) ? args.getString(KEY_ADDRESS) : null;
        Double lat = null;
        Double lng = null;

        // Coordinates are taken only when the latitude key is present, matching how
        // EmergencyCallStart writes them; otherwise the dialog gets null for both.
        if (args.containsKey(KEY_LATITUDE)) {
            lat = args.getDouble(KEY_LATITUDE);
            lng = args.getDouble(KEY_LONGITUDE);
        }
        // Kept, as in EmergencyCallStart, so that onLocationChanged feeds the new dialog.
        emergencyCallDialogFragment = EmergencyCallDialogFragment.getInstance(lat, lng, pri, VALUE_USER_STATUS_UNKNOWN, addr, cb, this);
        showDialogFragment(emergencyCallDialogFragment, TAG_EMERGENCY_CALL);
    }

    @Override
    public void onNegative(Bundle args) {
        // Cancel on either confirm dialog, timeout or failure, closes the whole screen rather than
        // returning to the pager.
        finish();
    }

    /**
     * Lets the current fragment take over back presses from both the system back and the on-screen
     * arrow.
     */
    public interface BackKeyListener {
        void onBackPressed();
    }

    /**
     * Receives 0, 1 or 2 from onFinish depending on which result message the call dialog reported.
     */
    public interface BackStateListener {
        void onBackStateCallBack(int state);
    }

}
