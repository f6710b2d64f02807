package net.elrivex.mysos.util;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;

import java.io.IOException;
import java.util.List;

/**
 * 住所入力: an address search box above a map screen's map. The address typed is looked up
 * (Geocoder), first near where the map first moved to the user, then anywhere, and the map moves
 * there.
 */
public class AddressInputClass {

    private static final float ZOOM = 17.0f;
    /** Half the side, in degrees, of the area searched first around the user's first position. */
    private static final double NEAR = 0.5;

    private GoogleMap map;
    private Location firstLocation;
    private EditText input;

    /** Before setContentView: the keyboard of the search box pans the screen over the map. */
    public void beforeSetContetView(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /** After setContentView: puts the search box under the screen's title bar. */
    public void afterSetContetView(final Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        if (!(root instanceof LinearLayout)) {
            return;
        }
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(R.string.util_view_address_hint);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(activity, v.getText().toString().trim());
            return true;
        });
        ((LinearLayout) root).addView(input, 1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The map the search moves. */
    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /** The first time the map moves to the user: searches look there first. */
    public void firstMoveChk(Location location) {
        if (firstLocation == null) {
            firstLocation = location;
        }
    }

    private void search(final Activity activity, final String address) {
        if (map == null || address.isEmpty()) {
            return;
        }
        Util.hideSoftKeybord(activity, input);
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            final LatLng found = geocode(context, address);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || map == null) {
                    return;
                }
                if (found == null) {
                    Toast.makeText(context, R.string.util_view_address_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(found, ZOOM));
                }
            });
        }).start();
    }

    /** Blocks while Geocoder looks the address up; null when nothing is found. */
    private LatLng geocode(Context context, String address) {
        Geocoder geocoder = new Geocoder(context, Common.getLocale(context));
        try {
            List<Address> list = null;
            if (firstLocation != null) {
                double lat = firstLocation.getLatitude();
                double lng = firstLocation.getLongitude();
                list = geocoder.getFromLocationName(address, 1, lat - NEAR, lng - NEAR, lat + NEAR, lng + NEAR);
            }
            if (list == null || list.isEmpty()) {
                list = geocoder.getFromLocationName(address, 1);
            }
            if (list != null && !list.isEmpty()) {
                return new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
            }
        } catch (IOException | IllegalArgumentException e) {
            LogEx.d("AddressInputClass", e.toString());
        }
        return null;
    }
}
