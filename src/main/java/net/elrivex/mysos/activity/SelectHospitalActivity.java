/*
 * Asks for fine location permission, takes one position fix from MySosLocationManager, sends a
 * square around it to WebAPI.HospView and lists the facilities that Common.parseFacility builds
 * from the reply. Control runs from onCreate, through the permission result, to startLocation,
 * then onLocationResult, search and showFacilities, and statusText reports each stage or failure.
 * The facilities field and the ListView rows are filled together, so a tapped position picks the
 * matching Facility. select copies that facility into the Hospital taken from the intent.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.dto.Hospital;
import net.elrivex.mysos.managers.MySosLocationManager;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LocationUtil;

import org.json.JSONObject;

/**
 * Lets the user pick a hospital near the current position (api/hosp_view.aspx, nearest first)
 * to fill in a primary care doctor. The Hospital of the INTENT_KEY_HOSPITAL extra comes back
 * under the same key with RESULT_OK, its name, address and telephone set from the chosen
 * hospital.
 */
public class SelectHospitalActivity extends BaseFragmentActivity implements MySosLocationManager.OnLocationResultListener {

    /**
     * Request code checked in onRequestPermissionsResult, so only this activity's own request
     * starts location.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /** Half the side, in degrees (about 2 km), of the square searched around the position. */
    private static final double SEARCH_SPAN = 0.02;
    /**
     * Map keys that tie each row's two values to text1 and text2 of the two-line list item.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_DETAIL = "detail";

    private Hospital hospital;
    private TextView statusText;
    private MySosLocationManager locationManager;
    /**
     * Starts empty and is replaced in showFacilities. The adapter is set only there, so before a
     * reply there are no rows to tap.
     */
    private List<Facility> facilities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_hospital);
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());

        // A missing extra gives a fresh Hospital, so select always has one to fill.
        hospital = getIntent().getParcelableExtra(PrimaryCareDoctorAddActivity.INTENT_KEY_HOSPITAL);
        if (hospital == null) {
            hospital = new Hospital();
        }
        statusText = findViewById(R.id.select_hospital_status);
        ListView list = findViewById(R.id.select_hospital_list);
        // Positions index facilities, which holds the same list the rows were built from.
        list.setOnItemClickListener((parent, view, position, id) -> select(facilities.get(position)));

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * An empty grantResults, as when the request is interrupted, counts as refused and shows the
     * prompt to turn location on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            statusText.setText(R.string.PleasON);
        }
    }

    private void startLocation() {
        // With location switched off, no updates are started and locationManager stays null.
        if (!LocationUtil.isEnableLocation(this)) {
            statusText.setText(R.string.PleasON);
            return;
        }
        statusText.setText(R.string.GettingLocation);
        locationManager = new MySosLocationManager(this);
        locationManager.startLocationUpdates();
    }

    /**
     * Updates stop at the first result, so one fix leads to one search. A null result, or one
     * without a last location, shows the failure text instead.
     */
    @Override
    public void onLocationResult(LocationResult locationRes) {
        locationManager.stopLocationUpdates();
        Location location = locationRes == null ? null : locationRes.getLastLocation();
        if (location == null) {
            statusText.setText(R.string.GetNG);
            return;
        }
        search(location);
    }

    private void search(Location location) {
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs apiName, JSONObject json) {
                // A failed status clears the status text and leaves the list as it was.
                if (!webApi.CheckStatus(json)) {
                    statusText.setText("");
                    return;
                }
                showFacilities(Common.parseFacility(json, location));
            }

            @Override
            public void onError(WebAPI.WebAPIs apiName, ErrorResponse errorResponse) {
                statusText.setText(R.string.ERR10002);
            }

            @Override
            public void onCancel(JSONObject json) {
                statusText.setText("");
            }
        };
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Example: at latitude 35.68 the bounds are about 35.66 and 35.70. They are passed as text
        // in the order min latitude, max latitude, min longitude, max longitude.
        webApi.HospView(String.valueOf(latitude - SEARCH_SPAN), String.valueOf(latitude + SEARCH_SPAN),
                String.valueOf(longitude - SEARCH_SPAN), String.valueOf(longitude + SEARCH_SPAN));
    }

    private void showFacilities(List<Facility> found) {
        facilities = found;
        // An empty list shows the "none" text; otherwise the status line is cleared.
        statusText.setText(found.isEmpty() ? getString(R.string.act_select_hospital_none) : "");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Facility facility : found) {
            Map<String, String> row = new HashMap<>();
            row.put(KEY_NAME, facility.name);
            // The detail line is the address, blank when null, followed by the distance in metres
            // in parentheses. A negative distance leaves only the address.
            row.put(KEY_DETAIL, (facility.add == null ? "" : facility.add)
                    + (facility.distance >= 0 ? " (" + facility.distance + "m)" : ""));
            rows.add(row);
        }
        ((ListView) findViewById(R.id.select_hospital_list)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{KEY_NAME, KEY_DETAIL},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * Writes the facility's number, name, address and telephone over the Hospital from the intent,
     * keeping its other fields, and returns that Hospital to the caller.
     */
    private void select(Facility facility) {
        hospital.key = facility.no;
        hospital.name = facility.name;
        hospital.address = facility.add;
        hospital.telephone = facility.tel;
        Intent data = new Intent();
        data.putExtra(PrimaryCareDoctorAddActivity.INTENT_KEY_HOSPITAL, hospital);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Cancels explicitly and finishes without the default back handling.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null when permission was refused or location was off, because the manager is only made
        // in startLocation.
        if (locationManager != null) {
            locationManager.stopLocationUpdates();
        }
        super.onDestroy();
    }
}
