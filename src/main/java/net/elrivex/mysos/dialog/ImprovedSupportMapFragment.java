/*
 * Wraps the map view in a FrameLayout that reports finger-down and finger-move to the host before
 * normal dispatch. Once the map is ready and a location permission is granted, it turns on the
 * my-location layer, jumps the camera to the best known position and asks one provider for a
 * single fresh fix. The locating flag pairs each onProgressStart with at most one onProgressEnd,
 * whether the fix arrives, a SecurityException is thrown or the view is destroyed first. map is
 * non-null only from onMapReady to onDestroyView.
 */
package net.elrivex.mysos.dialog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.util.LogEx;

/**
 * A SupportMapFragment that shows where I am. It tells the host (ImprovedSupportMapFragmentCallback)
 * when a finger touches the map, so that a scrolling parent can leave the gesture to the map, and
 * brackets the wait for my position with onProgressStart / onProgressEnd. Without Play services the
 * map never becomes ready and the library's own notice shows instead.
 */
public class ImprovedSupportMapFragment extends SupportMapFragment implements OnMapReadyCallback, LocationListener {

    private static final String TAG = ImprovedSupportMapFragment.class.getSimpleName();
    /**
     * Fixed zoom applied to every camera move in onLocationChanged.
     */
    private static final float MAP_ZOOM = 16f;

    /**
     * 呼び出し元で実装するコールバック
     */
    public interface ImprovedSupportMapFragmentCallback {
        void onInterceptTouchEvent();
        void onProgressStart();
        void onProgressEnd();
    }

    /**
     * Set in onMapReady and cleared in onDestroyView; onLocationChanged tests it, so a fix
     * arriving without a map moves nothing.
     */
    private GoogleMap map;
    /**
     * True only while a single update request is pending; endProgress clears it so several ending
     * paths report the end once.
     */
    private boolean locating;

    public static ImprovedSupportMapFragment getInstance() {
        return new ImprovedSupportMapFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // Every touch reaches this wrapper before the map view; only DOWN and MOVE are reported,
        // UP and CANCEL are not, and the event is always passed on unchanged.
        FrameLayout wrapper = new FrameLayout(requireContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                ImprovedSupportMapFragmentCallback callback = callback();
                if (callback != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                    callback.onInterceptTouchEvent();
                }
                return super.dispatchTouchEvent(event);
            }
        };
        wrapper.addView(mapView);
        // Readiness is requested as the view is created; onMapReady runs later on this fragment.
        getMapAsync(this);
        return wrapper;
    }

    @Override
    public void onDestroyView() {
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Drops the pending single update so no fix is delivered after teardown; endProgress then
        // closes any open progress before map is cleared.
        if (locationManager != null) locationManager.removeUpdates(this);
        endProgress();
        map = null;
        super.onDestroyView();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        Context context = requireContext();
        // Fine or coarse permission is enough; with neither, location stays off and no progress is
        // started.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // This and the provider calls below can throw SecurityException if permission is
            // withdrawn after the check; the catch logs it and ends progress.
            map.setMyLocationEnabled(true);
            Location best = Common.getBestLocation(context);
            // locating is still false here, so the endProgress inside onLocationChanged does
            // nothing for this cached fix.
            if (best != null) onLocationChanged(best);
            // One fresh fix moves the camera again.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // GPS only with fine permission and GPS enabled, else network if enabled, else null
            // and no request. Example: coarse only with both providers on gives NETWORK_PROVIDER.
            String provider = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
            if (provider != null) {
                locating = true;
                ImprovedSupportMapFragmentCallback callback = callback();
                if (callback != null) callback.onProgressStart();
                // Delivered on the main looper, so onLocationChanged and endProgress run on the UI
                // thread.
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            LogEx.d(TAG, Log.getStackTraceString(e));
            endProgress();
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), MAP_ZOOM));
        }
        endProgress();
    }

    private void endProgress() {
        // After the first call locating is false, so repeated calls do not tell the host again.
        if (!locating) return;
        locating = false;
        ImprovedSupportMapFragmentCallback callback = callback();
        if (callback != null) callback.onProgressEnd();
    }

    private ImprovedSupportMapFragmentCallback callback() {
        return ConfirmDialogFragment.callback(this, ImprovedSupportMapFragmentCallback.class);
    }
}
