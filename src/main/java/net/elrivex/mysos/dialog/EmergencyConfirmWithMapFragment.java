/*
 * Lays out the page, shows a cached position at once and then asks for one fresh fix. Each fix
 * (onLocationChanged) stores the position, enables the nearby button, redraws the marker and
 * geocodes an address on a worker thread. The map arrives asynchronously, so map and location fill
 * in either order and showOnMap draws only once both exist. Button presses read location, address
 * and the checked radio button to build the callback call. onAttach registers onSent with an
 * onFragmentInteractionListener host, which later turns the page into its sent state.
 */
package net.elrivex.mysos.dialog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.NearbyActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.listener.onFragmentInteractionListener;
import net.elrivex.mysos.util.LogEx;

/**
 * 緊急通報の確認画面: my position on a map with its address, the choice of who needs help, and the
 * buttons to send the SOS, not to send it, go back, or look for facilities nearby. The answer goes
 * to the parent fragment or host activity (EmergencyConfirmWithMapFragmentCallback) with the
 * arguments. Without Play services the map is left out and the rest works alike. Hosted by
 * ReliefRequestActivity it is the SOS page: after the SOS has gone out it shows the outcome and
 * hands the screen to the End button.
 */
public class EmergencyConfirmWithMapFragment extends Fragment implements OnMapReadyCallback, LocationListener, View.OnClickListener {

    private static final String TAG = EmergencyConfirmWithMapFragment.class.getSimpleName();
    /**
     * Street-level zoom used for every camera move to the marker.
     */
    private static final float MAP_ZOOM = 16f;

    /** 救助が必要な人 (principal): "0" 本人, "1" 周りの人; in the order of the radio buttons */
    static final String[] PRINCIPALS = {"0", "1"};
    /**
     * Must keep the same length and order as PRINCIPALS, since both dialogs index them by the same
     * row.
     */
    static final int[] PRINCIPAL_LABELS = {R.string.sos_principal_self, R.string.sos_principal_other};

    /**
     * 呼び出し元で実装するコールバック
     */
    public interface EmergencyConfirmWithMapFragmentCallback {
        void onEmergencyConfirmWithMapPositive(String address, Double latitude, Double longitude, String principal, Bundle result);
        void onEmergencyConfirmWithMapNegative(Bundle result);
        void onBackButtonPressed(Bundle args);
    }

    /**
     * Set by onMapReady and cleared in onDestroyView; null while the map is loading or when Play
     * services are missing.
     */
    private GoogleMap map;
    /**
     * Latest fix; null until one arrives, which the send button passes on as null coordinates.
     */
    private Location location;
    /**
     * Geocoded text of the location now shown; null until a lookup finishes, and may stay null or
     * empty if it finds nothing.
     */
    private String address;
    private TextView addressView;
    private TextView messageView;
    private RadioGroup principalGroup;
    private View nearbyButton;

    public static EmergencyConfirmWithMapFragment getInstance(Bundle args) {
        EmergencyConfirmWithMapFragment fragment = new EmergencyConfirmWithMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onSent is handed to the host, which calls it with the send state once the SOS has gone
        // out.
        if (context instanceof onFragmentInteractionListener) {
            ((onFragmentInteractionListener) context).setBackStateListener(this::onSent);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_confirm_with_map, container, false);
        addressView = view.findViewById(R.id.emergency_confirm_address);
        messageView = view.findViewById(R.id.emergency_confirm_message);
        principalGroup = view.findViewById(R.id.emergency_confirm_principal);
        nearbyButton = view.findViewById(R.id.emergency_confirm_nearby);
        view.findViewById(R.id.emergency_confirm_send).setOnClickListener(this);
        view.findViewById(R.id.emergency_confirm_not_send).setOnClickListener(this);
        view.findViewById(R.id.emergency_confirm_back).setOnClickListener(this);
        nearbyButton.setOnClickListener(this);

        // The map is added only when Play services are usable; otherwise its container is hidden
        // and the page works without it.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.emergency_confirm_map);
            // After re-creation the child manager may already hold the map fragment, so it is
            // reused rather than stacked a second time.
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.emergency_confirm_map, mapFragment).commit();
            }
            mapFragment.getMapAsync(this);
        } else {
            view.findViewById(R.id.emergency_confirm_map).setVisibility(View.GONE);
        }

        // The cached position fills the page at once; the fresh fix requested below replaces it
        // when it comes.
        Location best = Common.getBestLocation(requireContext());
        if (best != null) {
            onLocationChanged(best);
        } else {
            addressView.setText(R.string.sos_position_unknown);
        }
        requestLocation();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending single updates are removed so no fix calls into the page after its view is gone.
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) locationManager.removeUpdates(this);
        map = null;
        // A null addressView is the sign, checked in onLocationChanged and in the geocode post,
        // that the view no longer exists.
        addressView = null;
        super.onDestroyView();
    }

    /**
     * Asks the location provider for one fresh fix (GPS when it is on), if location is permitted.
     */
    private void requestLocation() {
        Context context = requireContext();
        // Without either location permission no fix is asked for, and the cached position, if any,
        // stays.
        if (!hasLocationPermission(context)) return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is used only with fine permission and the provider on; coarse permission alone,
            // or GPS off, falls back to the network provider.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // A failed request is only logged; the page keeps whatever position it has.
            LogEx.d(TAG, Log.getStackTraceString(e));
        }
    }

    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(@NonNull Location newLocation) {
        // A fix that arrives after onDestroyView is ignored.
        if (addressView == null) return;
        location = newLocation;
        // The fix is saved for later screens through Common.saveLatestLocation.
        Common.saveLatestLocation(newLocation, requireContext());
        // onClick reads location for the nearby search, so the button is enabled only here, once a
        // fix exists.
        nearbyButton.setEnabled(true);
        showOnMap();
        // The address lookup blocks, so it runs off the main thread.
        final Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            final String text = Common.getGeocodingResult(context, newLocation);
            View view = getView();
            if (view != null) {
                view.post(() -> {
                    // A newer fix may have arrived while this lookup ran; the identity check keeps
                    // an older address from overwriting the newer one.
                    if (location == newLocation && addressView != null) {
                        address = text;
                        // With no address text the coordinates are shown instead, e.g. 35.681236,
                        // 139.767125 shows as "35.68124, 139.76713".
                        addressView.setText(text != null && !text.isEmpty() ? text
                                : String.format(Locale.US, "%.5f, %.5f", newLocation.getLatitude(), newLocation.getLongitude()));
                    }
                });
            }
        }).start();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer needs a location permission; a SecurityException is logged and the
        // map still shows the marker.
        if (hasLocationPermission(requireContext())) {
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                LogEx.d(TAG, Log.getStackTraceString(e));
            }
        }
        showOnMap();
    }

    private void showOnMap() {
        // Called from both onMapReady and onLocationChanged; whichever comes second draws.
        if (map == null || location == null) return;
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        // Clearing first keeps a single marker as fixes replace each other.
        map.clear();
        map.addMarker(new MarkerOptions().position(position).title(getString(R.string.SosPointTitle)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // getArguments may be null when getInstance was not used; an empty bundle is passed on
        // then.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (id == R.id.emergency_confirm_nearby) {
            Intent intent = new Intent(requireContext(), NearbyActivity.class);
            intent.putExtra(Constants.Intent.EMERGENCY_CALL_CONFIRM_LAT, location.getLatitude());
            intent.putExtra(Constants.Intent.EMERGENCY_CALL_CONFIRM_LOG, location.getLongitude());
            intent.putExtra(NearbyActivity.KEY_EMERGENCY_CALL_ROOT, true);
            startActivity(intent);
            return;
        }
        // The nearby button works without a callback; the other buttons are dropped when none is
        // found.
        EmergencyConfirmWithMapFragmentCallback callback = ConfirmDialogFragment.callback(this, EmergencyConfirmWithMapFragmentCallback.class);
        if (callback == null) return;
        if (id == R.id.emergency_confirm_send) {
            // Any checked id other than the "other" button, including -1 for none, selects row 0,
            // the user.
            int row = principalGroup.getCheckedRadioButtonId() == R.id.emergency_confirm_other ? 1 : 0;
            // Latitude and longitude are null when no fix has come yet, and address may be null;
            // the receiver must allow for both.
            callback.onEmergencyConfirmWithMapPositive(address,
                    location != null ? location.getLatitude() : null,
                    location != null ? location.getLongitude() : null,
                    PRINCIPALS[row], args);
        } else if (id == R.id.emergency_confirm_not_send) {
            callback.onEmergencyConfirmWithMapNegative(args);
        } else if (id == R.id.emergency_confirm_back) {
            callback.onBackButtonPressed(args);
        }
    }

    /**
     * The SOS has gone out (ReliefRequestActivity.BackStateListener): 0 sent, 1 sent but nobody
     * receives it, 2 other. The page shows it, and the End button takes over from the tabs.
     */
    private void onSent(int state) {
        // getView is null once the view is destroyed, so a late report changes nothing.
        if (getView() == null) return;
        // Only state 1 shows the no-recipients text; 0, 2 and any other value show EmergencySent.
        messageView.setText(state == 1 ? R.string.EmergencySentNoSOSRecipients : R.string.EmergencySent);
        principalGroup.setVisibility(View.GONE);
        getView().findViewById(R.id.emergency_confirm_send).setVisibility(View.GONE);
        getView().findViewById(R.id.emergency_confirm_not_send).setVisibility(View.GONE);
        // Hiding the tab layout leaves the End button as the way off the page.
        if (getActivity() instanceof onFragmentInteractionListener) {
            ((onFragmentInteractionListener) getActivity()).setTabLayout(false);
        }
    }
}
