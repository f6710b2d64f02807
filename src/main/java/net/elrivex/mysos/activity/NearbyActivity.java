/*
 * Shows a map of nearby facilities of one type code at a time ("0", "1", or "4" for the pharmacy
 * button, which appears only when the stored country is TW), fetched for the visible map region
 * and drawn as numbered markers plus a list. onCreate reads optional coordinates passed in from
 * the emergency-call confirm screen, builds the views and calls init. init waits for the map
 * asynchronously, wires its listeners once fine location is granted, and starts location updates.
 * The first location result moves the camera, and the end of that animation triggers requestApi,
 * which fills the map and list. A missing permission goes through a disclosure dialog and a
 * permission request; the grant sets a flag that onResume consumes to rerun init.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.NearbyAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.AedDialogFragment;
import net.elrivex.mysos.dialog.LocationSettingConfirmDialog;
import net.elrivex.mysos.dialog.MedicalInstitutionDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.listener.LocationSettingConfirmDialogListener;
import net.elrivex.mysos.managers.MySosLocationManager;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.AddressInputClass;
import net.elrivex.mysos.util.LocationUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * The activity is its own listener for button and list clicks, camera idle, one layout pass, the
 * my-location button, marker taps, the location-setting dialog buttons and location results.
 */
public class NearbyActivity extends BaseFragmentActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, GoogleMap.OnCameraIdleListener,
        ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnMyLocationButtonClickListener,
        LocationSettingConfirmDialogListener, GoogleMap.OnMarkerClickListener,
        MySosLocationManager.OnLocationResultListener {

    private static final String TAG = "NearbyActivity";
    private static final String TAG_DETAIL = "TAG_DETAIL";
    private WebAPI webApi;
    private GoogleMap map;
    private DialogFragment dialogFragment;
    /**
     * Selects the API in requestApi and, read again when the response arrives, the tracking event;
     * changing it while a request is in flight changes which event is sent.
     */
    private String type = "0";
    private ListView listView;
    /**
     * Its hooks are called around setContentView in onCreate, and it receives the map in init
     * before the camera-idle listener is registered.
     */
    private AddressInputClass adrInp = null;
    private ImageView centerMark;
    private boolean isEmergencyCallRoot;
    private ProgressBar accessingProgressBar;
    private TextView scaleControlTextView;
    private View scaleControlView;
    /**
     * facilityList and markerList are parallel: marker i was created from facility i, and
     * onMarkerClick maps a tapped marker back to its facility by that index.
     */
    private List<Facility> facilityList;
    private List<Marker> markerList;
    /**
     * Static, so it is shared by every instance of this activity; any instance's onDestroy stops
     * it and sets it to null.
     */
    private static MySosLocationManager mySosLocationManager;
    /**
     * Last fix from onLocationResult, or null; requestApi measures facility distances from it and
     * falls back to the camera target when it is null.
     */
    private Location location;
    /**
     * Set only on a granted request with code 0, and cleared in onResume after init reruns, so
     * init runs once more per grant.
     */
    private boolean mLocationPermitted = false;
    private MySOSDialogFragment disclosureDialog;
    private LocationSettingConfirmDialog locationSettingConfirmDialog;

    /**
     * When set, moveToMyLocation targets this point instead of the device fix.
     */
    private LatLng mLocation; // 緊急電話ルートで引き継いだ位置情報

    public static final String KEY_EMERGENCY_CALL_ROOT = "key_emergency_call_root";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both keys must be present; isEmergencyCallRoot is read only in that case, so the
            // flag stays false when coordinates are missing.
            if (extras.containsKey("emergency_call_confirm_lat") && extras.containsKey("emergency_call_confirm_log")) {
                Double lat = extras.getDouble("emergency_call_confirm_lat");
                Double lon = extras.getDouble("emergency_call_confirm_log");

                mLocation = new LatLng(lat, lon);
                isEmergencyCallRoot = extras.getBoolean(KEY_EMERGENCY_CALL_ROOT, false);
            }
        }

        adrInp = new AddressInputClass();
        // The before and after hooks bracket setContentView, so this order must be kept.
        adrInp.beforeSetContetView(NearbyActivity.this);
        setContentView(R.layout.activity_nearby);
        adrInp.afterSetContetView(NearbyActivity.this);

        TextView textView = findViewById(R.id.title);
        textView.setText(R.string.Nearby);

        findViewById(R.id.img_back).setOnClickListener(this);

        ImageButton infoButton = findViewById(R.id.info_Button);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(this);

        accessingProgressBar = findViewById(R.id.accessingProgressBar);
        scaleControlTextView = findViewById(R.id.scaleControlTextView);
        scaleControlView = findViewById(R.id.scaleControlView);

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // The pharmacy button stays hidden on the emergency-call route and in any country other
        // than TW.
        if (!isEmergencyCallRoot && isTw()) {
            ImageButton pharmacyButton = findViewById(R.id.pharmacyButton);
            pharmacyButton.setVisibility(View.VISIBLE);
            pharmacyButton.setOnClickListener(this);
        }

        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rerunning init here picks up a permission granted while the system dialog covered the
        // activity.
        if (mLocationPermitted) {
            init();
            mLocationPermitted = false;
        }
    }

    /**
     * Two independent paths run: the map callback (listeners and controls) and the immediate
     * permission check below (location updates). Without permission, both can reach
     * openProminentDisclosureDialog.
     */
    private void init() {
        SupportMapFragment mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        accessingProgressBar.setVisibility(View.VISIBLE);
        mSupportMapFragment.getMapAsync(mMap -> {
            map = mMap;

            adrInp.setMap(map); // before OnCameraIdleListner.
            if (map != null) {
                findViewById(R.id.aedButton).setOnClickListener(this);
                // On the emergency-call route, the type "1" button is hidden and unwired, so only
                // type "0" searches are possible there.
                if (isEmergencyCallRoot) {
                    findViewById(R.id.centerButton).setVisibility(View.GONE);
                    findViewById(R.id.centerButton).setOnClickListener(null);
                } else {
                    findViewById(R.id.centerButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.centerButton).setOnClickListener(this);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    accessingProgressBar.setVisibility(View.GONE);
                    openProminentDisclosureDialog();
                } else {
                    // The layout listener defers padding and camera restore until view heights are
                    // known; the map listeners are attached only once permission is granted.
                    scaleControlTextView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    map.setOnCameraIdleListener(this);
                    map.setMyLocationEnabled(true);
                    map.setOnMyLocationButtonClickListener(this);
                    map.setOnMarkerClickListener(this);
                    map.getUiSettings().setZoomControlsEnabled(true);
                }
            } else {
                // Without a map, all map-dependent controls are hidden.
                findViewById(R.id.aedButton).setVisibility(View.GONE);
                findViewById(R.id.centerButton).setVisibility(View.GONE);
                scaleControlTextView.setVisibility(View.GONE);
                scaleControlView.setVisibility(View.GONE);
            }
        });
        centerMark = findViewById(R.id.centerMark);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            openProminentDisclosureDialog();

        } else {
            // Location updates can also start again from onGlobalLayout when no fix is available
            // there.
            startLocationUpdates();
        }
    }

    private void openProminentDisclosureDialog() {
        // A new dialog is built only when none is showing. Its positive button requests permission
        // with code 0, which onRequestPermissionsResult handles.
        if (disclosureDialog == null || !disclosureDialog.isVisible()) {
            DialogData dialogData = new DialogData();
            dialogData.setMessage(getString(R.string.CommonLocationProminentDisclosure));
            dialogData.setPositiveLabel(getString(R.string.OK), (d, which) -> {
                String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(permission, 0);
            });
            dialogData.setCanceled(true);

            disclosureDialog = MySOSDialogFragment.newInstance(dialogData);
            disclosureDialog.show(getSupportFragmentManager(), "MySOSDialogFragment");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the low 16 bits are compared; for example 0x10064 & 0xFFFF is 0x64, which is 100,
        // so that request goes to super. Other codes except 0 are ignored.
        if ((requestCode & 0xFFFF) == 100) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == 0) {
            // An empty result array, as when the request is interrupted, leaves the flag false,
            // and init does not rerun.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mLocationPermitted = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (map != null) {
            // The saved camera is restored in onGlobalLayout, so the map reopens where the user
            // left it.
            LocationUtil.setLastCameraPosition(map, NearbyActivity.this);
        }
    }

    /**
     * Does nothing without a map or a device fix, even when mLocation is set. onFinish and
     * onCancel both reset type to "0" and search, so every camera move started here, finished or
     * interrupted, ends in a type "0" search of the new visible region. firstMoveChk runs right
     * away, not after the animation.
     */
    private void moveToMyLocation(Location myLocation) {
        if (map == null || myLocation == null) {
            return;
        } else {
            CameraPosition position;
            if (mLocation != null) {
                position = new CameraPosition.Builder()
                        .target(mLocation)
                        .zoom(17.0f)
                        .bearing(0.0f)
                        .build();
            } else {
                position = new CameraPosition.Builder()
                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                        .zoom(17.0f)
                        .bearing(0.0f)
                        .build();
            }

            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    type = "0";
                    requestApi();
                }

                @Override
                public void onCancel() {
                    type = "0";
                    requestApi();
                }
            });
            adrInp.firstMoveChk(myLocation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates so no result is delivered to a destroyed activity, and clears the shared
        // manager.
        if (mySosLocationManager != null) {
            mySosLocationManager.stopLocationUpdates();
            mySosLocationManager = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Each search button sets its type code before execApi, because requestApi reads type to
        // choose the API.
        switch (v.getId()) {
            case R.id.aedButton:
                type = "0";
                execApi();
                break;

            case R.id.centerButton:
                type = "1";
                execApi();
                break;

            case R.id.img_back:
                finish();
                break;

            case R.id.info_Button:
                Intent intent = new Intent(this, AedInfomationActivity.class);
                startActivity(intent);
                break;

            case R.id.pharmacyButton:
                type = "4";
                execApi();
                break;
        }
    }

    /**
     * Clears the map first, so old markers disappear while the new request is pending.
     */
    private void execApi() {
        mapInit();
        requestApi();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list adapter holds Facility items, so the item at the clicked position is the
        // facility shown in that row.
        Facility facility = (Facility) adapterView.getItemAtPosition(position);
        dialogFragment = getDialogInstance(facility);
        initPhone();
    }

    private void initPhone() {
        // Because showDialogFragment skips when a fragment with this tag exists, at most one
        // detail dialog opens at a time.
        showDialogFragment(dialogFragment, TAG_DETAIL);
    }

    @Override
    public void onCameraIdle() {
        // The scale bar's bottom-left and bottom-right screen points are converted to coordinates.
        // Location.distanceBetween returns their distance in metres in results[0], which is the
        // ground distance the bar's width covers at the current zoom.
        int startX = scaleControlView.getLeft();
        int endX = scaleControlView.getRight();
        int drawY = scaleControlView.getBottom();
        int startPointY = drawY;
        int endPointY = drawY;

        Projection projection = map.getProjection();
        LatLng start = projection.fromScreenLocation(new Point(startX, startPointY));
        LatLng end = projection.fromScreenLocation(new Point(endX, endPointY));
        float[] results = new float[1];
        Location.distanceBetween(
                start.latitude,
                start.longitude,
                end.latitude,
                end.longitude,
                results);

        scaleControlTextView.setText(Common.toDistanceFormat(this, results[0]));
    }


    @Override
    public void onGlobalLayout() {
        // Removed at once so this setup runs only on the first layout pass.
        scaleControlTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        View centerButton = findViewById(R.id.centerButton);
        // Top padding is the center button's height and bottom padding the scale text's height;
        // centerMark gets the same padding so it stays on the padded map's center.
        map.setPadding(0, centerButton.getHeight(), 0, scaleControlTextView.getHeight());
        centerMark.setPadding(0, centerButton.getHeight(), 0, scaleControlTextView.getHeight());

        // Restores the last saved camera before any location-based move.
        CameraPosition position = LocationUtil.getLastCameraPosition(NearbyActivity.this);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        Location myLocation = map.getMyLocation();
        // Moves immediately only when both the map's own fix and the passed-in point exist;
        // otherwise the camera move waits for a location result.
        if (myLocation != null && mLocation != null) {
            moveToMyLocation(myLocation);
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Cancels any previous request, then sends a new one for the visible region. Only the latest
     * request is stored in webApi, and its callbacks drop any response whose request is no longer
     * that one.
     */
    private void requestApi() {
        if (webApi != null) {
            webApi.Cancel(null);
        }

        final WebAPI currentWebApi = new WebAPI(this, false);

        currentWebApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs webAPIs, JSONObject response) {
                Log.d("success", "Aed:onResponse");

                try {
                    // Drops stale responses from a superseded or finished request.
                    if (webApi == null || !currentWebApi.equals(webApi)) {
                        return;
                    }
                    if (!webApi.CheckStatus( response )  ){
                        return;
                    }

                    // Only status 0 in the nested status object counts as success; anything else
                    // shows the error toast.
                    if (response.optJSONObject("status").optInt("status") == 0 ) {
                        mapInit();
                        switch (type) {
                            case "0":
                                Common.sendTrackingEvent(NearbyActivity.this, Constants.TRACKING_NAME.AED_CAT_STR, "", Constants.TRACKING_NAME.AED_LAB_STR);
                                break;
                            case "1":
                                Common.sendTrackingEvent(NearbyActivity.this, Constants.TRACKING_NAME.HOSPITAL_CAT_STR, "", Constants.TRACKING_NAME.HOSPITAL_LAB_STR);
                                break;
                            case "4":
                                Common.sendTrackingEvent(NearbyActivity.this, Constants.TRACKING_NAME.PHARMACY_CAT_STR, "", Constants.TRACKING_NAME.PHARMACY_LAB_STR);
                                break;
                        }
                        facilityList = new ArrayList<>();
                        markerList = new ArrayList<>();
                        // With no device fix, facilities are parsed against the camera target, and
                        // distance is then set to -1 for each one.
                        if (location != null) {
                            facilityList = Common.parseFacility(response, location);
                        } else {
                            Location mapLocation = new Location("");

                            mapLocation.setLatitude(map.getCameraPosition().target.latitude);
                            mapLocation.setLongitude(map.getCameraPosition().target.longitude);
                            facilityList = Common.parseFacility(response, mapLocation);
                            for (Facility facility : facilityList) {
                                facility.distance = -1; // 現在地が無いため距離は不明
                            }
                        }
                        // Marker labels start at 1, and markers are added in list order, so marker
                        // i pairs with facility i.
                        for (int i = 0, size = facilityList.size(); i < size; i++) {
                            markerList.add(map.addMarker(Common.createMarkerOptions(NearbyActivity.this, facilityList.get(i), i + 1)));
                        }
                        listView.setAdapter(new NearbyAdapter(NearbyActivity.this, facilityList));
                    } else {
                        Toast.makeText(NearbyActivity.this, R.string.ERR10002, Toast.LENGTH_SHORT).show();
                    }
                    accessingProgressBar.setVisibility(View.GONE);
                    // Clearing webApi marks the request as done, so later callbacks for it are
                    // ignored.
                    webApi = null;
                } catch (Exception e) {
                    LogEx.d(TAG, Log.getStackTraceString(e));
                }

            }

            @Override
            public void onError(WebAPI.WebAPIs webAPIs, ErrorResponse response) {
                try {
                    if (webApi == null || !currentWebApi.equals(webApi)) {
                        return;
                    }
                    // On error, the progress bar is hidden and the request is released, as on a
                    // processed response.
                    accessingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(NearbyActivity.this, R.string.ERR10002, Toast.LENGTH_SHORT).show();
                    webApi = null;
                } catch (Exception e) {
                    LogEx.d(TAG, Log.getStackTraceString(e));
                }


            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };
        // Despite their names, SW holds the south latitude, NE the north latitude, NW the west
        // longitude and SE the east longitude. They are passed in that order: south, north, west,
        // east.
        String SW, NE, SE, NW;
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();

        SW = String.valueOf(visibleRegion.latLngBounds.southwest.latitude);
        NE = String.valueOf(visibleRegion.latLngBounds.northeast.latitude);
        NW = String.valueOf(visibleRegion.latLngBounds.southwest.longitude);
        SE = String.valueOf(visibleRegion.latLngBounds.northeast.longitude);

        // Only "0", "1" and "4" are ever assigned to type, so each call sends exactly one of the
        // three requests.
        switch (type) {
            case "0":
                currentWebApi.AedView(SW, NE, NW, SE);
                break;
            case "1":
                currentWebApi.HospView(SW, NE, NW, SE);
                break;
            case "4":
                currentWebApi.PharmacyView(SW, NE, NW, SE);
                break;
        }
        webApi = currentWebApi;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (!LocationUtil.isEnableLocation(NearbyActivity.this)) {
            showLocationConfirmDialog();
        }
        return false;
    }

    /**
     * 位置情報設定促進ダイアログ
     */
    private void showLocationConfirmDialog() {
        // LocationSettingConfirmDialog reads these string resource ids by key for its title,
        // message and buttons.
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.SettingLocation);
        bundle.putInt("message", R.string.PleasON);
        bundle.putInt("positive", R.string.ResultsImageDeleteConfirmOk);
        bundle.putInt("negative", R.string.ResultsImageDeleteConfirmCancel);
        locationSettingConfirmDialog = LocationSettingConfirmDialog.newInstance(bundle);
        locationSettingConfirmDialog.setCancelable(true);
        showDialogFragment(locationSettingConfirmDialog, "");
    }


    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        FragmentManager fm = this.getSupportFragmentManager();

        // An existing fragment with the same tag blocks a second show. The location dialog uses
        // the empty tag.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            dialogFragment.show(fm, tag);
        }
    }

    /**
     * 位置情報設定画面に遷移
     */
    private void enableLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }


    /**
     * Removes every marker; markerList is replaced only when a successful response arrives.
     */
    private void mapInit() {
        map.clear();
    }

    private boolean isTw() {
        // Compares against the country stored in preferences; a missing value gives false.
        return "TW".equals(PreferenceUtil.getCountry(this));
    }

    private DialogFragment getDialogInstance(Facility facility) {
        DialogFragment dialogFragment;
        // Facilities with type "0" open AedDialogFragment; every other type opens
        // MedicalInstitutionDialogFragment.
        switch (facility.type) {
            case "0":
                dialogFragment = AedDialogFragment.getInstance(facility);
                break;
            default:
                dialogFragment = MedicalInstitutionDialogFragment.getInstance(facility);
                break;
        }
        return dialogFragment;
    }

    @Override
    public void onLocationPositive() {
        enableLocationSettings();
    }

    @Override
    public void onLocationNegative() {
        // Dismisses only when the dialog is attached, so a tap after it is gone does nothing.
        if (locationSettingConfirmDialog != null && locationSettingConfirmDialog.isAdded()) {
            locationSettingConfirmDialog.dismiss();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Marker taps before any successful response keep the default map behaviour.
        if (markerList == null) {
            return false;
        }
        int index = -1;
        // The loop does not break, so the last marker with a matching id wins; an unknown marker
        // leaves index at -1 and opens nothing.
        for (int i = 0; i < markerList.size(); i++) {
            if (markerList.get(i).getId().equals(marker.getId())) {
                index = i;
            }
        }

        if (index != -1) {
            Facility facility = facilityList.get(index);
            showDialogFragment(getDialogInstance(facility), TAG_DETAIL);
        }
        // Returning false lets the map also apply its default marker handling after the dialog is
        // requested.
        return false;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        try {
            // Reset first, so a failed lookup leaves no stale fix for requestApi's distance
            // calculation.
            location = null;

            if (locationResult == null) {
                if (mySosLocationManager != null) // ロケーションが取れなかった場合、サービスを止める

                    mySosLocationManager.stopLocationUpdates();
                location = Common.getBestLocation(NearbyActivity.this);
                LogEx.d(TAG, "location(LastLocation): " + location);

                // 最後の位置情報も取得できなかった場合の処理
                if (location == null) {
                    // With no fix at all, the camera stays at the restored position and no search
                    // is sent.
                    return;
                }

            } else {
                location = locationResult.getLastLocation();
                LogEx.d(TAG, "location: " + location);
            }
            if (location != null) {
                // The fix is saved before the camera move.
                Common.saveLatestLocation(location, NearbyActivity.this);
                moveToMyLocation(location);
            }
        } catch (Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        } finally {
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
            if (accessingProgressBar != null) {
                accessingProgressBar.setVisibility(View.GONE);
            }
        }
    }


    private void startLocationUpdates() {
        // With location services off, the settings prompt is shown instead, and no manager is
        // created.
        if (LocationUtil.isEnableLocation(this)) {
            try {
                // A new manager is created on the main looper for every start and stops and
                // replaces the static one shared by all instances of this activity.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (mySosLocationManager != null) {
                        mySosLocationManager.stopLocationUpdates();
                    }
                    // The new manager is built with this activity, which then receives
                    // onLocationResult.
                    mySosLocationManager = new MySosLocationManager(this);
                    mySosLocationManager.startLocationUpdates();
                });

            } catch (Exception e) {
                LogEx.d("MySOS", Log.getStackTraceString(e));
                if (mySosLocationManager != null) {
                    mySosLocationManager.stopLocationUpdates();
                }
            }
        } else {
            showLocationConfirmDialog();
        }
    }

}
