package net.elrivex.mysos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import net.elrivex.mysos.Common;

/**
 * 地図の位置情報: keeps the map's last camera so that the map opens where the user left it, and
 * tells whether location is switched on.
 */
public class LocationUtil {

    private static final String PREF_NAME = "pref_last_camera_position";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ZOOM = "zoom";
    private static final String KEY_BEARING = "bearing";

    /** Zoom of the default camera over the last known location. */
    private static final float DEFAULT_ZOOM = 17.0f;

    /** Saves the map's camera. */
    public static void setLastCameraPosition(GoogleMap map, Context context) {
        CameraPosition position = map.getCameraPosition();
        pref(context).edit()
                .putFloat(KEY_LAT, (float) position.target.latitude)
                .putFloat(KEY_LNG, (float) position.target.longitude)
                .putFloat(KEY_ZOOM, position.zoom)
                .putFloat(KEY_BEARING, position.bearing)
                .apply();
    }

    /**
     * The saved camera; before any is saved, the last known location (or 0, 0 seen from afar
     * without one).
     */
    public static CameraPosition getLastCameraPosition(Context context) {
        SharedPreferences pref = pref(context);
        if (pref.contains(KEY_LAT)) {
            return new CameraPosition.Builder()
                    .target(new LatLng(pref.getFloat(KEY_LAT, 0f), pref.getFloat(KEY_LNG, 0f)))
                    .zoom(pref.getFloat(KEY_ZOOM, DEFAULT_ZOOM))
                    .bearing(pref.getFloat(KEY_BEARING, 0f))
                    .build();
        }
        Location location = Common.getLatestLocation(context);
        if (location == null) {
            return CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2.0f);
        }
        return CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), DEFAULT_ZOOM);
    }

    /** Whether location is switched on in the system settings. */
    public static boolean isEnableLocation(Context context) {
        return Common.isLocationEnabled(context);
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
