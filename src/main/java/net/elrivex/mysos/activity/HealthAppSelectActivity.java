/*
 * Lets the user choose which source feeds one health setting and returns that choice to the
 * caller. onCreate builds one HealthAppSetting row per entry of mSelect, checking the row whose
 * type equals the incoming setting_type, and setData binds the rows to the RecyclerView once.
 * Tapping a row either selects it at once through updateAdapter or first sends the user to install
 * Google Fit or to OmronLoginActivity. In those cases onActivityResult selects the row only when
 * the detour succeeds. The back button and the system back both return mType under
 * SETTING_POSITION with RESULT_OK.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.HealthAppSelectAdapter;
import net.elrivex.mysos.dto.HealthAppSetting;
import net.elrivex.mysos.listener.onRecyclerViewItemListener;
import net.elrivex.mysos.util.PreferenceUtil;

public class HealthAppSelectActivity extends BaseFragmentActivity implements onRecyclerViewItemListener,View.OnClickListener {

    /**
     * Request code for OmronLoginActivity; a result code of 30 from it selects row "2".
     */
    private static final int REQUEST_CODE = 2;
    /**
     * Request code for the store page that is opened when Google Fit is missing.
     */
    private static final int REQUEST_GOOGLE_INSTALL = 3;

    private ArrayList<HealthAppSetting> mDataSet = new ArrayList<>();
    private HealthAppSelectAdapter mAdapter;
    /**
     * Type of the checked row, first taken from setting_type and then updated by updateAdapter; it
     * stays null when the intent has no extras.
     */
    private String mType;
    /**
     * Row types in display order. Only the last entry can be skipped, so list positions 0 and 1
     * always match mSelect indexes, as onItemClick requires.
     */
    private List<String> mSelect = new ArrayList<>(Arrays.asList("0","1","2"));

    private RecyclerView mRecycler;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_app_select);

        ImageButton imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        mRecycler = findViewById(R.id.recycler_view);
        TextView tvOmronInfo = findViewById(R.id.set_omron_info);

        // Stays 0 without extras, and getInt also gives 0 for a missing key, so the Omron info
        // text is shown in both cases.
        int selected = 0;
        Bundle extras = getIntent().getExtras();
        TextView tt = findViewById(R.id.title);
        if (extras != null) {
            mType = extras.getString("setting_type");
            tt.setText(extras.getString("setting_title"));
            selected = extras.getInt("setting_position");
        }
        if (selected == 0) {
            tvOmronInfo.setVisibility(View.VISIBLE);
            String format = getString(R.string.healthInfosetting_Relationship_Activity);
            String heaseText = getString(R.string.Top_PhysicalActivityLevel);
            String str = String.format(format, heaseText);
            tvOmronInfo.setText(str);
        }
        String title = "";

        for(String select : mSelect) {
            HealthAppSetting healthSetting = new HealthAppSetting();
            switch (select) {
                case "0":{
                    if (extras != null) {
                        title = extras.getString("setting_title");
                    }
                    // The setting title picks the label of row "0": if it equals the StepCount
                    // string the row reads as not cooperating, otherwise as manual input.
                    if (getString(R.string.StepCount).equals(title)) {
                        healthSetting.setTitle(getString(R.string.HealthInfo_Not_cooperate));
                    } else {
                        healthSetting.setTitle(getString(R.string.Common_ManualInput));
                    }
                }
                break;
                case "1": {
                    healthSetting.setTitle(HealthSettingActivity.health_table.get(select));
                    break;
                }
                case "2": {
                    // When chkJapan() returns false, row "2" is never added and the list holds two
                    // rows.
                    if (chkJapan() == false) continue;
                    healthSetting.setTitle(HealthSettingActivity.health_table.get(select));
                    break;
                }
            }
            healthSetting.setType(select);
            // Compared with mType so the current source starts checked; a type that matches no row
            // leaves every row unchecked.
            if(select.equals(mType)){
                healthSetting.setCheck(true);
            }else{
                healthSetting.setCheck(false);
            }
            if(select.equals("0")  || select.equals("1")) {
                healthSetting.setGroup(true);
            } else {
                healthSetting.setGroup(false);
            }
            mDataSet.add(healthSetting);
        }
        setData();
    }

    private void setData() {
        if (mRecycler != null) {
            // Guarded so that a second call neither adds a second divider nor replaces the
            // adapter.
            if ( mRecycler.getAdapter() == null) {
                mAdapter = new HealthAppSelectAdapter(mDataSet, this, this);
                DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                mRecycler.addItemDecoration(decoration);
                mRecycler.setHasFixedSize(true);
                mRecycler.setLayoutManager(new LinearLayoutManager(this));
                mRecycler.setAdapter(mAdapter);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_CODE: {
                // Only this result code from the Omron login moves the check to row "2"; any other
                // result leaves the selection as it was.
                if (resultCode == 30) {
                    updateAdapter("2");
                }
                break;
            }
            case REQUEST_GOOGLE_INSTALL:{
                // The store returns no useful result, so the installation is confirmed by checking
                // again once the user comes back.
                if (Common.isGoogleFitInstalled(this))
                    updateAdapter("1");
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            Intent intent = new Intent();
            // Gives the same result as onBackPressed, so both ways out report the current choice.
            intent.putExtra("SETTING_POSITION", mType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 戻るアイテムタップ
        Intent intent = new Intent();
        intent.putExtra("SETTING_POSITION", mType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(int position) {
        // The row's type, not its position, decides whether a detour is needed before selecting.
        String type = mDataSet.get(position).getType();
        switch (type) {
            case "1":
                // Without Google Fit the row is not selected here; the install button opens the
                // store page, and onActivityResult selects row "1" if the app is present
                // afterwards.
                if(!Common.isGoogleFitInstalled(this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.Common_Checklist));
                    builder.setMessage(getString(R.string.GoogleFitAuth_confirmation));
                    builder.setPositiveButton(getString(R.string.Common_Install), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.google.android.apps.fitness");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivityForResult(i, REQUEST_GOOGLE_INSTALL);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.ComCancel), null);
                    builder.show();
                    return;
                }
                break;
            case "2":
                String omronUrl = PreferenceUtil.getOmronUrl(HealthAppSelectActivity.this);
                // With a saved Omron URL the row is selected only after login succeeds; with an
                // empty URL control falls through and the row is selected at once.
                if(!omronUrl.equals("")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // App id from the default shared preferences, or an empty string when none is
                    // stored.
                    String appId = preferences.getString("KEY_APP_ID", "");
                    Intent intent = new Intent(getApplicationContext(), OmronLoginActivity.class);
                    intent.putExtra("OMRON_URI", omronUrl);
                    intent.putExtra("OMRON_APP_ID", appId);
                    startActivityForResult(intent, REQUEST_CODE);
                    return;
                }
                break;
        }

        // Tapping the row that is already checked does nothing.
        if (mDataSet.get(position).isCheck()) {
            return;
        }
        // mSelect.get(position) equals the row's type because the rows follow mSelect order.
        updateAdapter(mSelect.get(position));
    }

    /**
     * Exactly the row of the given type becomes checked and mType follows it. An unknown type
     * leaves every row unchecked and mType as it was.
     */
    private void updateAdapter(String type) {

        for(HealthAppSetting healthSetting : mDataSet) {
            if (healthSetting.getType().equals(type)) {
                mType = type;
                healthSetting.setCheck(true);
            } else {
                healthSetting.setCheck(false);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
