/*
 * Fetches and lists the examination images for one course date, then opens a tapped study in the
 * image viewer or passes its URL to the QR send screen. onCreate and a swipe refresh both run
 * callGetDicomList, which fills mSetDeta and the list. A row tap runs callDicomViewer, which
 * requests that study's URL and uses it in the mode chosen by transmissionFlg. The transmission
 * button asks for the camera, and only a granted result opens the QR join screen.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.DicomListAdapter;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dto.DicomDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ExaminationDicomListActivity extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ConfirmDialogFragment.ConfirmDialogFragmentCallback,
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * Extra keys shared with the screens started from here, so the receiving activities read the
     * same names.
     */
    public static final String KEY_SELECT_NO = "KEY_SELECT_NO";
    public static final String KEY_SELECT_NAME = "KEY_SELECT_NAME";
    public static final String KEY_SELECT_URI = "KEY_SELECT_URI";
    public static final String KEY_SELECT_MODALITY = "KEY_SELECT_MODALITY";
    public static final String KEY_SELECT_STUDY_INSTANCE_UID = "KEY_SELECT_STUDY_INSTANCE_UID";

    ListView mList;
    TextView tvNoData;
    SwipeRefreshLayout refreshLayout;

    /**
     * Taken from the "course_date" extra; it stays null when the intent has no extras, and is
     * passed to GetDICOMList as it is.
     */
    private String mCourseDate;
    private String selectModality;

    /**
     * Rows from the latest list response; click indexes and the later send step index into it, and
     * each refresh replaces it.
     */
    ArrayList<DicomDto> mSetDeta;

    /**
     * Set only by the transmission branch of callDicomViewer and read by callTransmissionActivity,
     * so that branch must run first.
     */
    Uri selectedUri = null;

    /**
     * Picks which branch callDicomViewer takes; it starts false, so a tap opens the viewer.
     */
    boolean transmissionFlg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination_dicom_list);
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvNoData = (TextView) findViewById(R.id.dicom_no_data);
        TextView tvOption = (TextView) findViewById(R.id.transmission_button);
        tvOption.setOnClickListener(this);
        mList = (ListView) findViewById(R.id.dicom_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.inspection_refresh);
        ImageButton imgClose = (ImageButton) findViewById(R.id.img_back);
        imgClose.setOnClickListener(this);
        tvTitle.setText(R.string.Inspectionimagelist);
        refreshLayout.setOnRefreshListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCourseDate = bundle.getString("course_date");
        }
        // 検査画像一覧を取得
        callGetDicomList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by the swipe gesture; the request runs asynchronously, so the spinner is cleared at
     * once rather than when the response arrives.
     */
    @Override
    public void onRefresh() {
        // リクエスト再送
        callGetDicomList();

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds the prompt text for the chosen row and records its modality in selectModality.
     */
    void askCallTransmission(int index) {
        StringBuilder sbMessage = new StringBuilder();

        // The study date is split on a space; only a value with exactly two parts (date, then
        // time) adds the date and time lines, otherwise both are left out.
        String[] time = mSetDeta.get(index).getStudyDate().split(" ");

        if (time.length == 2) {
            sbMessage.append(getString(R.string.InspectionDate) + " " + time[0]);
            sbMessage.append("\n");
            sbMessage.append(getString(R.string.InspectionTime) + " " + time[1]);
            sbMessage.append("\n");
        }

        selectModality = mSetDeta.get(index).getModality();

        sbMessage.append(getString(R.string.Kind) + " " + selectModality)
                .append("\n")
                .append("\n")
                .append(getString(R.string.ImageSendMessage002));
    }

    /**
     * Opens the QR write screen with the row's clinic id, clinic name, modality and the URL held
     * in selectedUri.
     */
    void callTransmissionActivity(int index) {
        Intent it = new Intent(this, QrWriteActivity.class);
        it.putExtra(KEY_SELECT_NO, mSetDeta.get(index).getClinicid());
        it.putExtra(KEY_SELECT_NAME, mSetDeta.get(index).getClinicname());
        it.putExtra(KEY_SELECT_URI, selectedUri.toString());
        it.putExtra(KEY_SELECT_MODALITY, mSetDeta.get(index).getModality());
        startActivity(it);
    }

    /**
     * Requests the study list for mCourseDate; the anonymous listener runs when the response
     * arrives and rebuilds the list from it.
     */
    private void callGetDicomList() {

        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                if (webApi.CheckStatus(response)) {
                    Gson gson = new Gson();
                    try {
                        // Gson builds an ArrayList for a Collection type token, which is what lets
                        // this cast hold; the "study" field is a JSON string that is parsed a
                        // second time here.
                        mSetDeta = (ArrayList<DicomDto>) gson.fromJson(response.getString("study"), new TypeToken<Collection<DicomDto>>() {
                        }.getType());

                        // The adapter and click listener are attached only when at least one row
                        // came back; an empty result clears the list and shows the no-data label.
                        if (mSetDeta.size() > 0) {
                            DicomListAdapter adapter = new DicomListAdapter(ExaminationDicomListActivity.this, mSetDeta);
                            tvNoData.setVisibility(View.GONE);
                            mList.setAdapter(adapter);
                            mList.setOnItemClickListener(ExaminationDicomListActivity.this);
                        } else {
                            mList.setAdapter(null);
                            tvNoData.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A missing "study" field is only logged, so the previous rows and adapter
                        // stay on screen.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                webApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {
            }
        };
        // When WebAPI calls this listener, the same list request is sent again with the same
        // course date.
        webApi.refreshTokenListener = code -> webApi.GetDICOMList(mCourseDate);
        webApi.GetDICOMList(mCourseDate);
    }

    /**
     * Requests the image URL for the row at index (by clinic id and StudyInstanceUID) and, on
     * success, either stores it for sending or opens the viewer.
     */
    void callDicomViewer(int index, boolean isTransmission) {
        // コード取得
        // Each tap gets its own instance and listeners, so each response is handled for its tap.
        final WebAPI keyApi = new WebAPI(ExaminationDicomListActivity.this);

        // Listenerを設置
        keyApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                if (keyApi.CheckStatus(response)) {
                    Uri uri = null;
                    try {
                        // If "url" is missing the exception is logged and uri stays null, so the
                        // tap ends with no screen and no message.
                        uri = Uri.parse(response.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (uri != null) {
                        if (isTransmission) {
                            selectedUri = uri;
                            askCallTransmission(index);
                        } else {
                            Intent it = new Intent(ExaminationDicomListActivity.this, DicomImageViewActivity.class);
                            // The Uri goes in as a Parcelable extra; the row's clinic and study
                            // ids go with it under the shared keys.
                            it.putExtra("KEY_URI", uri);
                            it.putExtra("TITLE_MSG", getString(R.string.InspectionImage));
                            it.putExtra("LANGUAGE_JP_EN_ONLY", "LANGUAGE_JP_EN_ONLY");
                            it.putExtra(KEY_SELECT_NO, mSetDeta.get(index).getClinicid());
                            it.putExtra(KEY_SELECT_NAME, mSetDeta.get(index).getClinicname());
                            it.putExtra(KEY_SELECT_STUDY_INSTANCE_UID, mSetDeta.get(index).getStudyInstanceUID());
                            ExaminationDicomListActivity.this.startActivity(it);
                        }
                    }
                } else {
                    // A response that fails CheckStatus is shown as an error here, unlike the list
                    // request, which ignores it.
                    keyApi.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                keyApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {
                keyApi.ShowError(response);
            }
        };
        // Re-issues the key request for the same row when WebAPI calls it; the index is captured,
        // so it still points at that row in mSetDeta.
        keyApi.refreshTokenListener = code -> keyApi.GetDICOMKey(mSetDeta.get(index).getClinicid(),
                mSetDeta.get(index).getStudyInstanceUID());
        keyApi.GetDICOMKey(mSetDeta.get(index).getClinicid(), mSetDeta.get(index).getStudyInstanceUID());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back: {
                finish();
                return;
            }
            case R.id.transmission_button: {
                // The send and receive screen scans QR codes: it opens once the camera is granted
                // (request 0, onRequestPermissionsResult).
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                return;
            }
        }
    }

    private void startJoinQrActivity() {
        startActivityForResult(new Intent(getApplicationContext(), JoinQrActivity.class), 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Keeps only the low 16 bits, so the request number 0 passed from onClick compares equal
        // to case 0.
        int result = requestCode & 0xFFFF;
        switch (result) {
            case 0: {
                // A denied or empty result does nothing; the QR screen opens only when the first
                // result is PERMISSION_GRANTED.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startJoinQrActivity();
                }
            }
            default:
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int index, long id) {
        Util.delayAlfaBack(view);
        if (transmissionFlg) {
            callDicomViewer(index, true);
        } else {
            callDicomViewer(index, false);
        }
    }

    @Override
    public void onNegative(Bundle args) {

    }

    /**
     * The positive answer of the confirm dialog leads to callTransmissionActivity, which needs
     * selectedUri already set.
     */
    @Override
    public void onPositive(Bundle args) {
        callTransmissionActivity(1);
    }

    @Override
    public void onCancel(Bundle args) {

    }
}
