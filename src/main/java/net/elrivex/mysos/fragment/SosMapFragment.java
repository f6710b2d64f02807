/*
 * Shows a map of emergency calls and rescuers, centred on a group position from the server or else
 * on the device's own location. When the host activity is created, the fragment embeds a child map
 * fragment, starts a location request, and asks the server for rescuer types. That reply chains
 * into the SOS-map request, whose rescuers, emergency calls and group coordinates are kept in
 * fields. The SOS-map reply calls initLocation itself, while the map callback and the location fix
 * call it only once that reply is stored; initLocation centres the camera and then adds markers
 * whose icons Glide fetches over the network.
 */
package net.elrivex.mysos.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.managers.MySosLocationManager;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.data.EmergencyCallData;
import net.elrivex.mysos.network.data.RescuerData;
import net.elrivex.mysos.network.data.RescuerTypeData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;

import org.json.JSONException;
import org.json.JSONObject;

public class SosMapFragment extends BaseFragment implements OnMapReadyCallback,
        MySosLocationManager.OnLocationResultListener {

    /**
     * Set in onAttach and used for the permission check, WebAPI, Glide and, on server errors, a
     * cast to BaseFragmentActivity.
     */
    private Context mContext;
    private SupportMapFragment mapFragment;
    private FrameLayout mMapLayout;
    /**
     * Stays null until onMapReady; initLocation returns early while it is null, and every marker
     * callback draws on it.
     */
    private GoogleMap mMap;
    /**
     * Device fix from onLocationResult, used only when the server sends empty group coordinates.
     */
    private Location location;
    /**
     * Static, so all instances of this fragment share it; each startLocationUpdates replaces it,
     * and onDetach stops whichever one is current.
     */
    private static MySosLocationManager mySosLocationManager;
    /**
     * Server strings, where an empty value means no group position; a null mGrouplongitude means
     * no SOS-map reply is stored yet.
     */
    private String mGrouplatitude;
    private String mGrouplongitude;
    /**
     * Filled by Gson from the SOS-map and rescuer-type replies; updateLocationEx reads all three
     * lists.
     */
    private ArrayList<RescuerData> mRescuerData;
    private ArrayList<EmergencyCallData> mEmergencyCallData;
    private ArrayList<RescuerTypeData> mRescuerTypeData;

    public static SosMapFragment newInstance() {
        SosMapFragment fragment = new SosMapFragment();
        // The Bundle is empty, so the fragment takes no arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SosMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sos_map, container, false);
        mMapLayout = (FrameLayout) view.findViewById(R.id.sos_map_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new map fragment is made each time; replace swaps out any earlier one in the
        // container.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.sos_map_container, mapFragment);
        transaction.commit();

        // These three steps race each other. The rescuer-type request chains into the SOS-map
        // request, and that reply draws markers through initLocation. initLocation draws nothing
        // while onMapReady has not yet set mMap, so onMapReady draws them itself when the second
        // reply arrived first. The reply drawn on an earlier view is not drawn again.
        mGrouplongitude = null;
        startLocationUpdates();
        callGetRescuerType();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later calls that need a Context.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the shared location manager; any exception is only logged, so detaching goes on.
        try {
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
        } catch (Exception ex) {
            LogEx.d("MySOS", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        // Every marker's bubble is rendered by the custom adapter below.
        mMap.setInfoWindowAdapter(new ToiletInfoWindowViewer(getActivity()));
        // Draws now if the SOS-map reply arrived before the map was ready.
        if (mGrouplongitude != null) {
            initLocation();
        }
    }

    /**
     * Needs both group strings set, which holds because callers test mGrouplongitude and the reply
     * assigns both together. Example: group "35.0"/"139.0" centres there; group ""/"" with a fix
     * centres on the fix; group ""/"" and no fix draws nothing.
     */
    public void initLocation() {

        // Permissionの確認
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合は地図の表示を行わない
            return;
        }

        // 位置情報取得機能の有効化
        if (mMap == null) {
            return;
        }

        // Shows the device's own position; reached only after the permission check above passed.
        mMap.setMyLocationEnabled(true);

        // Group coordinates win over the device fix, and both strings must be non-empty to be
        // used.
        if (!mGrouplatitude.equals("") && !mGrouplongitude.equals("")) {
            // 緯度経度の取得
            LatLng nowLatLng = new LatLng(
                    Double.valueOf(mGrouplatitude),
                    Double.valueOf(mGrouplongitude));

            updateLocation(nowLatLng);
        } else if (location != null) {
            // 緯度経度の取得
            LatLng nowLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            // 地図の描画
            updateLocation(nowLatLng);
        }
    }

    /**
     * Zoom 15 is a close street-level view; moveCamera jumps without animation.
     */
    private void updateLocation(LatLng nowLatLng) {
        // 地図の中心位置を現在地に移動する
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nowLatLng, 15.0f));

        // Markers are added only after the camera has moved, on every path into drawing.
        updateLocationEx();
    }

    /**
     * 救助要請と救助者のマーカーを地図上にプロットする
     */
    private void updateLocationEx() {

        /**
         * Fragment がアタッチされていない状態で getString() を呼ぶとアプリが落ちるので
         * 以下の処理が必要
         */
        if (!isAdded()) {
            return;
        }

        try {
            // Nothing here clears the map first, so each call adds its markers on top of any
            // already there.
            for (final EmergencyCallData emergency : mEmergencyCallData) {
                // Only empty strings are skipped; any other value must parse as a double.
                if (!emergency.getLatitude().equals("") && !emergency.getLongitude().equals("")) {
                    final LatLng location = new LatLng(
                            Double.valueOf(emergency.getLatitude()),
                            Double.valueOf(emergency.getLongitude()));

                    /** マーカーを追加 */
                    // マーカー情報(タイトル・日時・場所)

                    String message = "";
                    // Maps the status code to a label; codes other than 0, 1, 4, 5 and 6 leave the
                    // label empty.
                    switch (emergency.getStatus()) {
                        case "0":
                            message = getString(R.string.rescueStatus01);
                            break;
                        case "1":
                            message = getString(R.string.rescueStatus02);
                            break;
                        case "4":
                            message = getString(R.string.rescueStatus03);
                            break;
                        case "5":
                            message = getString(R.string.rescueStatus04);
                            break;
                        case "6":
                            message = getString(R.string.rescueStatus05);
                            break;
                    }

                    // Final copy so the anonymous Glide callback can capture it.
                    final String statusMessage = message;

                    // Codes 0, 1 and 4 use marker_sos.png at 126x189 pixels; 5 and 6 use
                    // marker_sos_g.png at 84x126; any other code gets no marker at all.
                    switch (emergency.getStatus()) {
                        case "0":
                        case "1":
                        case "4":
                            // Glideライブラリを使用して、ネットワークから画像をダウンロード
                            Glide.with(mContext).load(getString(R.string.sos_marker_uri) + "marker_sos.png").asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                            if (bitmap != null) {
                                                // 画像のサイズ変更
                                                int markerWidth = 126;
                                                int markerHeight = 189;
                                                // Scaled to a fixed size whatever the source
                                                // proportions; filter false skips bilinear
                                                // smoothing.
                                                bitmap = Bitmap.createScaledBitmap(bitmap, markerWidth, markerHeight, false);

                                                // Title reads like "No.12[label]"; the snippet puts
                                                // date and place on two lines, both shown by the
                                                // info-window adapter.
                                                mMap.addMarker(new MarkerOptions()
                                                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                                        .position(location)
                                                        .title("No." + emergency.getNo() + "[" + statusMessage + "]")
                                                        .snippet(emergency.getDate() + "\n" + emergency.getLocation()));
                                            } else {
                                                // Without a bitmap the marker keeps the map's
                                                // default pin.
                                                mMap.addMarker(new MarkerOptions()
                                                        .position(location)
                                                        .title("No." + emergency.getNo() + "[" + statusMessage + "]")
                                                        .snippet(emergency.getDate() + "\n" + emergency.getLocation()));
                                            }
                                        }
                                    });
                            break;
                        case "5":
                        case "6":
                            // Glideライブラリを使用して、ネットワークから画像をダウンロード
                            Glide.with(mContext).load(getString(R.string.sos_marker_uri) + "marker_sos_g.png").asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                            if (bitmap != null) {
                                                // 画像のサイズ変更
                                                int markerWidth = 84;
                                                int markerHeight = 126;
                                                bitmap = Bitmap.createScaledBitmap(bitmap, markerWidth, markerHeight, false);

                                                mMap.addMarker(new MarkerOptions()
                                                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                                        .position(location)
                                                        .title("No." + emergency.getNo() + "[" + statusMessage + "]")
                                                        .snippet(emergency.getDate() + "\n" + emergency.getLocation()));
                                            } else {
                                                mMap.addMarker(new MarkerOptions()
                                                        .position(location)
                                                        .title("No." + emergency.getNo() + "[" + statusMessage + "]")
                                                        .snippet(emergency.getDate() + "\n" + emergency.getLocation()));
                                            }
                                        }
                                    });
                            break;
                    }

                }
            }

            // Rescuers are drawn after emergency calls, each with an icon chosen by its type.
            for (final RescuerData rescuer : mRescuerData) {

                if (!rescuer.getLatitude().equals("") && !rescuer.getLongitude().equals("")) {
                    final LatLng location = new LatLng(
                            Double.valueOf(rescuer.getLatitude()),
                            Double.valueOf(rescuer.getLongitude()));

                    String rescuerFile = null;

                    // The first rescuer type whose type string equals the rescuer's gives the icon
                    // file name; mRescuerTypeData was filled by the earlier chained request.
                    for (RescuerTypeData rescuerType : mRescuerTypeData) {
                        if (rescuerType.getType().equals(rescuer.getType())) {
                            rescuerFile = rescuerType.getFile();
                            break;
                        }
                    }

                    final String file = rescuerFile;

                    // Glideライブラリを使用して、ネットワークから画像をダウンロード
                    Glide.with(mContext).load(getString(R.string.type_marker_uri) + file).asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                    if (bitmap != null) {
                                        // 画像のサイズ変更
                                        int markerWidth = 84;
                                        int markerHeight = 126;
                                        bitmap = Bitmap.createScaledBitmap(bitmap, markerWidth, markerHeight, false);

                                        // Rescuer markers are scaled to 84x126, the same size as
                                        // the status 5 and 6 call markers.
                                        mMap.addMarker(new MarkerOptions()
                                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                                .position(location)
                                                .title(rescuer.getName())
                                                .snippet(rescuer.getDate()));
                                    } else {
                                        mMap.addMarker(new MarkerOptions()
                                                .position(location)
                                                .title(rescuer.getName())
                                                .snippet(rescuer.getDate()));
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // The image could not be loaded, so the default pin is used.
                                    mMap.addMarker(new MarkerOptions()
                                            .position(location)
                                            .title(rescuer.getName())
                                            .snippet(rescuer.getDate()));
                                }
                            });

                }
            }
        } catch (SecurityException ex) {
            String Message = ex.getLocalizedMessage();
            Log.d("SWT Error", Message);
        }
    }

    private void callGetSosMap() {
        // A new WebAPI per request; the listener must be set before GetSosMap so the reply reaches
        // it.
        final WebAPI webApi = new WebAPI(mContext);

        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs webAPI, final JSONObject response) {

                final Gson gson = new Gson();

                try {
                    // A failed status shows the server's error and stores nothing, so no markers
                    // are drawn.
                    if (webApi.CheckStatus(response)) {

                        // Gson builds an ArrayList for a Collection type, which lets the result
                        // fit the ArrayList field.
                        mRescuerData = gson.fromJson(response.getString("rescuer"),
                                new TypeToken<Collection<RescuerData>>() {
                                }.getType());

                        mEmergencyCallData = gson.fromJson(response.getString("emergency_call"),
                                new TypeToken<Collection<EmergencyCallData>>() {
                                }.getType());

                        mGrouplatitude = response.getString("grouplatitude");
                        // Set after the lists, so once it is non-null the data initLocation needs
                        // is in place.
                        mGrouplongitude = response.getString("grouplongitude");

                        // Draws at once if the map is ready; otherwise onMapReady draws when it
                        // arrives.
                        initLocation();

                    } else {
                        // Requires mContext to be a BaseFragmentActivity.
                        webApi.setEndActivity((BaseFragmentActivity) mContext);
                        webApi.ShowError(response);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs WebAPI, ErrorResponse errorResponse) {
                // The error is shown and the request is not retried.
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject obj) {
            }
        };

        webApi.GetSosMap();
    }

    private void callGetRescuerType() {
        // First request of the chain; its success is the only path to callGetSosMap.
        final WebAPI webApi = new WebAPI(mContext);

        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs webAPI, final JSONObject response) {

                final Gson gson = new Gson();

                try {
                    // When the status check fails, the error is shown and the SOS map is not
                    // requested.
                    if (webApi.CheckStatus(response)) {

                        mRescuerTypeData = gson.fromJson(response.getString("rescuer_type"),
                                new TypeToken<Collection<RescuerTypeData>>() {
                                }.getType());

                        // Chained so rescuer icon files are known before rescuer markers are
                        // drawn.
                        callGetSosMap();
                    } else {
                        webApi.setEndActivity((BaseFragmentActivity) mContext);
                        webApi.ShowError(response);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs WebAPI, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject obj) {
            }
        };

        webApi.GetRescuerType();
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        try {
            if (getActivity() == null) {
                return;
            }

            // Cleared first, so a failed callback never leaves an older fix in place.
            location = null;

            // 位置情報が取得された
            if (locationResult != null) {
                // 位置情報を保持
                location = locationResult.getLastLocation();
                // Draws now if the SOS-map reply without group coordinates came before this fix.
                if (mGrouplongitude != null && (mGrouplatitude.equals("") || mGrouplongitude.equals(""))) {
                    // Group coordinates empty means the device fix is the centre, so the map is
                    // drawn now that one exists.
                    initLocation();
                }
                return;
            }

            //停止
            if (mySosLocationManager != null) {
                // A null result stops updates and falls back to Common.getBestLocation; this path
                // does not call initLocation.
                mySosLocationManager.stopLocationUpdates();
            }

            // GPSで有効な位置情報
            location = Common.getBestLocation(getActivity());

        } catch (Exception ex) {
            // Any exception is only logged; the finally block still stops updates.
            LogEx.d("MySOS", Log.getStackTraceString(ex));
        } finally {
            //停止
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
        }

    }

    /**
     * 位置情報の取得を開始する
     */
    private void startLocationUpdates() {
        try {
            // Posting to the main looper creates and starts the manager on the main thread, after
            // onActivityCreated has returned.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // Replaces the shared static manager, with this fragment as the result listener.
                mySosLocationManager = new MySosLocationManager(this);
                mySosLocationManager.startLocationUpdates();
            });
        } catch (Exception ex) {
            // Only a failure while posting reaches here; errors inside the posted block are not
            // caught by this try.
            LogEx.d("MySOS", Log.getStackTraceString(ex));
            //停止
            if (mySosLocationManager != null) {
                mySosLocationManager.stopLocationUpdates();
            }
        }
    }

    /**
     * 吹き出しカスタム
     */
    public class ToiletInfoWindowViewer implements GoogleMap.InfoWindowAdapter {
        private final View infoWindowView;

        public ToiletInfoWindowViewer(Activity activity) {
            // Inflated without a parent, since the map draws the returned view itself.
            infoWindowView = activity.getLayoutInflater().inflate(R.layout.layout_marker_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            final TextView title = (TextView) infoWindowView.findViewById(R.id.marker_infowindow_title);
            title.setText(marker.getTitle());
            final TextView snippet = (TextView) infoWindowView.findViewById(R.id.marker_infowindow_snippet);
            snippet.setText(marker.getSnippet());

            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Null leaves bubble contents to the map's default when getInfoWindow gives no view.
            return null;
        }
    }
}
