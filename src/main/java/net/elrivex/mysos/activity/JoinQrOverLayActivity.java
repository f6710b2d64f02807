/*
 * Takes a token and locale from the intent and sends them once with AddPatientAcceptDICOM. On
 * success it stores the clinic id and polls GetDICOMKey through a Handler, the first poll at once
 * and the rest 5 seconds apart, while the server answers NO_IMAGE. When a poll succeeds it stops
 * polling and opens the returned url in WebViewActivityEx. The result starts as FAIL_QR_GET and
 * becomes SUCCESS_END or CANCEL_END from the accept response. Handler and runnable are shared
 * fields that cancelHandler clears on success or destroy.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinQrOverLayActivity extends BaseFragmentActivity implements View.OnClickListener {
	public static final String KEY_SEND_TOKEN = "KEY_SEND_TOKEN";
	public static final String KEY_SEND_TENANT_NAME = "KEY_SEND_TENANT_NAME";
	public static final String KEY_SEND_LOCALE = "KEY_SEND_LOCALE";
	/**
	 * Fixed first argument of AddPatientAcceptDICOM.
	 */
	public final String PATIENTAGREE_FIX = "1";
    /**
     * Server codes compared against getCodeFromResponse; ALREADY_COPY is public so other classes
     * can match it.
     */
    public static final String ALREADY_COPY = "ERR82004";
    private final String NO_IMAGE = "ERR81004";
    private final String NO_USER_ID = "ERR80003";
    /**
     * Polls made for the image's key, at QR_READ_INTERVAL apart (a minute in all). The poll after
     * the last one switches to the second wait view without calling showDicomView.
     */
    private static final int MAX_RETRY_COUNT = 12;
    /**
     * 5000 ms between polls after the first one.
     */
    private static final long QR_READ_INTERVAL = 5 * 1000;
	String token = null;
	String tenantName = null;
	String locale = null;
    View firstWait = null;
    View secoundWait = null;
    Button closeButton = null;
    Handler handler = null;
    Runnable runnable = null;
    /**
     * Zero makes intervalDataRead post without delay, and each run increments it. With a limit of
     * 12, runs 1 to 12 poll and run 13 shows the second wait view, about 60 seconds after the
     * first.
     */
    int retryCounter = 0;
    long callWait = 0;
    WebAPI webApi;
    String clinicId;
    String studyinstanceuId;
    WebAPI callGetDICOMKey = null;

    public static final int REQUEST_CODE = 1;

	public static enum JOIN_QR_OVERLAY_END_CODE {
		SUCCESS_END,
        FAIL_QR_GET,
        CANCEL_END

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retryCounter = 0;
        setContentView(R.layout.activity_join_qr_overlay);

        firstWait = findViewById(R.id.first_wait);
        secoundWait = findViewById(R.id.secound_wait);
        View discardButton = findViewById(R.id.img_back);
        if (discardButton != null) {
            discardButton.setOnClickListener(this);
        }
        closeButton = (Button) findViewById(R.id.ok_button);
        closeButton.setOnClickListener(this);

        Intent intent = getIntent();
        token = intent.getStringExtra(KEY_SEND_TOKEN);
        tenantName = intent.getStringExtra(KEY_SEND_TENANT_NAME);
        locale = intent.getStringExtra(KEY_SEND_LOCALE);
		// Stays the result if the activity closes before the server answers.
		setResult(JOIN_QR_OVERLAY_END_CODE.FAIL_QR_GET.ordinal());
		serverDataCopy();
    }

	private void serverDataCopy() {
        webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs type, JSONObject response) {
                // An already-copied image counts as success: cancelEnd(true) sets SUCCESS_END
                // after the error is shown.
                if (webApi.getCodeFromResponse(response).equals(ALREADY_COPY)) {
                    webApi.ShowError(ALREADY_COPY, getApplicationContext());
                    cancelEnd(true);
                } else if ( webApi.getCodeFromResponse(response).equals(NO_USER_ID) ) {
                    webApi.ShowError(response);
                    cancelEnd(false);
                } else {
                    if ( webApi.CheckStatus(response) ) {
                        setResult(JOIN_QR_OVERLAY_END_CODE.SUCCESS_END.ordinal());
                        Common.sendTrackingEvent(JoinQrOverLayActivity.this, Constants.TRACKING_NAME.INSPECTION_IMAGE_TRANSFER_READ_STR,
                                "", Constants.TRACKING_NAME.QR_CODE_READ_STR);
                        clinicId = getClinicId(response);
                        studyinstanceuId = getStudyinstanceuId(response);
                        // Stored so later screens can read the clinic that received the data.
                        PreferenceUtil.putJoinSendClinicId(getApplicationContext(), clinicId);
                        intervalDataRead();
                    } else {
                        cancelEnd(false);
                    }
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs type, ErrorResponse error) {
                LogEx.d(getClass().getSimpleName(), "onerr");
                webApi.ShowError(error);
                cancelEnd(false);
            }

            @Override
            public void onCancel(JSONObject json) {
                LogEx.d(getClass().getSimpleName(), "oncancel");
                cancelEnd(false);
            }
        };
        // After a token refresh the same accept request is sent again with the same arguments.
        webApi.refreshTokenListener = errorCode -> webApi.AddPatientAcceptDICOM(PATIENTAGREE_FIX, token, locale);
        webApi.AddPatientAcceptDICOM(PATIENTAGREE_FIX, token, locale);
    }

	/**
	 * Hides both wait views and picks the result (true gives SUCCESS_END, false gives CANCEL_END).
	 * The finish is deferred to the callback registered through webApi.setNextProc.
	 */
	private void cancelEnd(boolean title) {
        firstWait.setVisibility(View.GONE);
        secoundWait.setVisibility(View.GONE);
        if ( title ) {
            setResult(JOIN_QR_OVERLAY_END_CODE.SUCCESS_END.ordinal());
        } else {
		setResult(JOIN_QR_OVERLAY_END_CODE.CANCEL_END.ordinal());
        }
		webApi.setNextProc(new WebAPI.nextProcCallBack() {
			@Override
			public void onNext() {
                finish();
			}

		});
	}

    /**
     * Returns "" when the key is missing, because the JSONException is swallowed;
     * getStudyinstanceuId behaves the same way.
     */
    String getClinicId(JSONObject response) {
        String id = "";
        try {
            id = response.getString("clinicid");
        } catch (Exception e) {
        }
        return id;
    }

    String getStudyinstanceuId(JSONObject response) {
        String id = "";
        try {
            id = response.getString("studyinstanceuid");
        } catch (Exception e) {
        }
        return id;
    }

    @Override
	public void onResume() {
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(R.string.InspectionImage);
        }
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each call makes a new Handler and runnable, replacing the fields. The runnable bails out
     * once cancelHandler has nulled handler or the activity is finishing.
     */
    void intervalDataRead() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (handler == null || JoinQrOverLayActivity.this.isFinishing()) {
                    return;
                }
                retryCounter++;
                // Past the limit nothing is rescheduled, so polling stops and only the close
                // button remains.
                if ( retryCounter > MAX_RETRY_COUNT ) {
                    firstWait.setVisibility(View.GONE);
                    secoundWait.setVisibility(View.VISIBLE);
                } else {
                    showDicomView();
                }
            }
        };
        if ( retryCounter == 0 ) {
            callWait = 0;
        } else {
            callWait = QR_READ_INTERVAL;
        }
        handler.postDelayed(runnable, callWait);
    }

    void cancelHandler() {
        // Does nothing when no poll was ever scheduled, so handler is only dereferenced when one
        // was.
        if ( runnable != null ) {
            handler.removeCallbacks(runnable);
            runnable = null;
            handler = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons finish without touching the result, leaving whatever the accept response
        // set.
        if ( v.getId() == R.id.img_back || v.getId() == R.id.ok_button ) {
            finish();
        } else if (v.getId() == R.id.rescue_update_Button) {
            LogEx.d(getClass().getSimpleName(), "update");
        }
    }

    /**
     * NO_IMAGE schedules the next poll, while success stops polling and opens the url. Any other
     * reply shows an error and, with nothing rescheduled, ends polling. A success without a url
     * starts no activity.
     */
    void showDicomView() {
        callGetDICOMKey = new WebAPI(getApplicationContext());
        callGetDICOMKey.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs type, JSONObject response) {
                if ( callGetDICOMKey.getCodeFromResponse(response).equals(NO_IMAGE) ) {
                    intervalDataRead();
                } else if ( callGetDICOMKey.CheckStatus(response) ) {
                    cancelHandler();
                    Uri uri = null;
                    try {
                        uri = Uri.parse(response.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (uri != null) {
                        Intent intent = new Intent(getApplicationContext(), WebViewActivityEx.class);
                        intent.putExtra("KEY_URI", uri);
                        intent.putExtra("TITLE_MSG", getString(R.string.InspectionImage));
                        intent.putExtra("LANGUAGE_JP_EN_ONLY", "LANGUAGE_JP_EN_ONLY");
                        startActivity(intent);
                    }
                } else {
                    callGetDICOMKey.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs type, ErrorResponse error) {
                callGetDICOMKey.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject json) {
                callGetDICOMKey.ShowError(json);
            }
        };

        // After a token refresh the same key request is sent again.
        callGetDICOMKey.refreshTokenListener = errorCode -> callGetDICOMKey.GetDICOMKey(clinicId, studyinstanceuId);
        callGetDICOMKey.GetDICOMKey(clinicId, studyinstanceuId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending poll so no run fires after destruction.
        cancelHandler();
    }
}
