/*
 * Lists the rescue records stored in the local database, keeping only those whose server-side
 * emergency status allows display, and routes a tapped record to a call, acceptance or
 * rescue-request flow. updateAdapter starts a status walk when both status maps are null.
 * nextStepEmergency moves a cursor one row at a time, and newWebApi fetches that row's status,
 * every outcome leading back to nextStepEmergency. After the last row, updateAdapterNext rebuilds
 * the list from the cached statuses. A background thread polls a shared preference flag to refresh
 * the list or dismiss the acceptance dialog, and bRunning and bUpdate coordinate it with onResume.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.GroupCallActivity;
import net.elrivex.mysos.activity.RescueCallActivity;
import net.elrivex.mysos.adapter.RescueHistoryAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.listener.ClinicListDialogListener;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dto.RescueHistoryDto;
import net.elrivex.mysos.listener.ReliefRequestListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host Context must implement ReliefRequestListener, since onAttach casts it. newWebApi's
 * null-error path also casts it to BaseFragmentActivity.
 */
public class RescueHistoryFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, InformationDialogFragment.InformationDialogFragmentCallback,
        ClinicListDialogListener {
    private static final String TAG_INFORMATION = "TAG_INFORMATION";

    /**
     * Set in onAttach and cleared in onDetach; onActivityCreated loads data only while it is
     * non-null.
     */
    private ReliefRequestListener mListener;
    private Context mContext;
    private ListView listView;
    private RescueHistoryAdapter adapter;
    private MySosDb mySosDb;
    private TextView tvNoData;
    /**
     * Kept so a second tap is ignored while the dialog is showing, and so the polling thread can
     * dismiss it.
     */
    private AlertDialog mDialog;

    /**
     * Volatile because the polling thread reads it on each pass; setting it false ends that loop.
     */
    private volatile boolean bRunning;
    /**
     * Set when polling sees "-1" or after an accepted manual call; onResume then rebuilds the
     * cache and restarts polling.
     */
    private boolean bUpdate;

    /**
     * Extra keys read from the result Intent of RescueCallActivity in onActivityResult.
     */
    public static final String RETURN_EMERGENCY_CALLUD = "RETURN_EMERGENCY_CALLUD";
    public static final String RETURN_EMERGENCY_STATUS = "RETURN_EMERGENCY_STATUS";
    /**
     * Request code that matches the call screen's result in onActivityResult.
     */
    public static final int TAG_CALL_ACTIVITY = 32700;

    /**
     * Cursor walked by the status-fetch chain; updateAdapter closes any previous one before
     * reopening.
     */
    Cursor myCursorLoop = null;
    /**
     * Id of the row whose status is being fetched; newWebApi's response is stored under it, so
     * only one request runs at a time.
     */
    long emergencyCallIdLoop = 0;
    /**
     * Cache of emergency call id to estatus; null together with displayMap means every status must
     * be fetched again.
     */
    HashMap<Long, Integer> emergencyMap = null;
    /**
     * Cache of emergency call id to the server's notdisplay value.
     */
    HashMap<Long, Integer> displayMap = null;

    /**
     * Position-to-serial table read by execCall; while it is null execCall returns at once.
     */
    ArrayList<numberTables> groupNums = null;

    private class numberTables {
        // シリアルナンバー
        int num = 0;
        /**
         * List position compared with the clicked position in execCall.
         */
        int pos = 0;
    }

    ;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RescueHistoryFragment.
     */
    public static RescueHistoryFragment newInstance() {
        // The arguments bundle is empty; the fragment reads no arguments.
        final RescueHistoryFragment fragment = new RescueHistoryFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // BaseFragment keeps the fragment manager here, which missDialogShow's dialog needs.
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the framework adds the returned view to the container.
        final View view = inflater.inflate(R.layout.fragment_rescue_history, container, false);

        tvNoData = (TextView) view.findViewById(R.id.rescue_no_data);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a listener nothing is loaded and bUpdate is cleared, so onResume does no refresh
        // either.
        if (mListener != null) {
            // Resets the caches so the updateAdapter below starts a full status walk and builds a
            // new adapter.
            init();
            mySosDb = getMySosDb();
            listView.setOnItemClickListener(this);
            updateAdapter();

            // Starts polling only if no polling thread is still marked running.
            if (!bRunning) {
                dialogThread();
            }
        } else {
            bUpdate = false;
        }
    }

    private void init() {
        // Both maps null makes updateAdapter fetch all statuses; a null adapter makes
        // updateAdapterNext create one and set it on the list.
        emergencyMap = null;
        displayMap = null;
        emergencyCallIdLoop = 0;
        groupNums = null;
        adapter = null;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement ReliefRequestListener.
        mListener = (ReliefRequestListener) context;
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending update drops the caches, refetches every status and restarts the polling
        // thread stopped earlier.
        if (bUpdate) {
            forceUpdateAdapter();

            dialogThread();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the progress indicator that updateAdapter shows, even if a status walk is still in
        // progress.
        mListener.onCloseEasyProgress();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final RescueHistoryDto recordedRescue =
                (RescueHistoryDto) adapterView.getItemAtPosition(position);
        final long emergencycallid = recordedRescue.getEmergencycallid();
        final String eCode = recordedRescue.getEcode();
        final String manualcall = recordedRescue.getManualcall();
        // Read before branching; only the manual-call branch uses it.
        final boolean bAccepted = PreferenceUtil.getIsAccepted(mContext, eCode);
        // 自動転送支援 無し
        if (recordedRescue.getUserstatus() == null) {
            //受入フラグ初期化
            PreferenceUtil.setIsAccepted(mContext, eCode,
                    false, false);
            // Captured for reverse geocoding inside the response callback.
            final double latitude = recordedRescue.getLatitude();
            final double longitude = recordedRescue.getLongitude();
            // On a valid response it geocodes the location, stores the result and address, and
            // opens the call screen; error or cancel shows the server-error dialog.
            final WebAPI webApi = new WebAPI(mContext);
            webApi.responseListener = new WebAPI.ResponseListener() {
                public void onResponse(WebAPI.WebAPIs webApis, JSONObject res) {
                    try {
                        // An invalid status ends the handler without touching the database or
                        // opening the call screen.
                        if (!webApi.CheckStatus(res)) {
                            return;
                        }

                        // Geocoding uses the app's locale from Common, so address lines come in
                        // that language.
                        final Geocoder gcODer =
                                new Geocoder(mContext, Common.getLocale(mContext));

                        List<Address> addresses = null;
                        try {
                            // Asks for up to five matches but uses only the first; an IOException
                            // leaves addresses null and the stored address empty.
                            addresses = gcODer.getFromLocation(latitude, longitude, 5);
                        } catch (final IOException e) {
                            LogEx.d("MySOS", Log.getStackTraceString(e));
                        }

                        final StringBuilder addressTemp = new StringBuilder();
                        if ((addresses != null) && !addresses.isEmpty()) {
                            Address addrs = addresses.get(0);
                            int n = 0;
                            while (true) {
                                final String str = addrs.getAddressLine(n);
                                if (str == null) {
                                    break;
                                }

                                addressTemp.append(str);
                                n++;
                            }
                        }

                        try {
                            // A database failure is only logged; the call screen below still
                            // opens.
                            mySosDb
                                    .updateRescue(eCode, res, addressTemp.toString());
                            updateAdapter();
                        } catch (final RuntimeException e) {
                            LogEx.d("MySOS", Log.getStackTraceString(e));
                        }

                        callRescueCallActivity(eCode, emergencycallid);
                    } catch (final Exception e) {
                        LogEx.d("MySOS", Log.getStackTraceString(e));
                    }
                }

                public void onError(WebAPI.WebAPIs webapis, ErrorResponse res) {
                    missDialogShow();
                }

                public void onCancel(JSONObject res) {
                    missDialogShow();
                }
            };
            // The listener must be set before this call, since it handles the reply.
            webApi.RescueCall(eCode);
        } else if (manualcall.equals("1") && !bAccepted) {
            // Ignores the tap while the accept/deny dialog is already on screen.
            if (mDialog != null && mDialog.isShowing()) {
                return;
            }

            // The positive button, labelled Perform_Denial, sends "1"; the negative button,
            // labelled Perform_Accept, sends "0" to setManualAccepted.
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.AcceptanceQuestion) + "\n\n")
                    .setTitle(R.string.RequestHelpfromManageScreen)
                    .setPositiveButton(R.string.Perform_Denial,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setManualAccepted("1", eCode, emergencycallid);
                                }
                            })
                    .setNegativeButton(R.string.Perform_Accept,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setManualAccepted("0", eCode, emergencycallid);
                                }
                            });

            // Setting "1" makes the polling thread reset the flag to "0" and refresh the list on
            // the UI thread.
            PreferenceUtil.putPushDialogActiveMessage(mContext,
                    "1");

            mDialog = builder.create();
            mDialog.show();
        } else {
            // Records with a user status that are automatic calls, or manual calls already
            // accepted, go straight to the call screen.
            callRescueCallActivity(eCode, emergencycallid);
        }
    }

    /**
     * Sets the flag to "0" and then polls it in a loop with no pause. "-1" stops polling, marks an
     * update and dismisses the dialog. "1" is reset and triggers a list refresh.
     */
    private void dialogThread() {
        bRunning = true;
        bUpdate = false;
        // プッシュメッセージダイアログ
        PreferenceUtil.putPushDialogActiveMessage(mContext,
                "0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The loop ends when onDestroy, setManualAccepted or the "-1" branch
                        // clears bRunning.
                        if (bRunning == false) {
                            break;
                        }

                        // The bUpdate check makes "-1" act once until onResume restarts polling.
                        if ((bUpdate == false)
                                && PreferenceUtil.getPushDialogActiveMessage(mContext).equals(
                                "-1")) {
                            bUpdate = true;
                            bRunning = false;

                            // getActivity() returns null once detached; the resulting exception is
                            // caught below and ends the thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                }
                            });
                            // 運用通知
                        } else if (PreferenceUtil.getPushDialogActiveMessage(mContext).equals("1")) {
                            // Reset before posting, so one "1" causes one refresh.
                            PreferenceUtil.putPushDialogActiveMessage(
                                    mContext, "0");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    forceUpdateAdapter();
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The activity's result comes back to onActivityResult under TAG_CALL_ACTIVITY.
     */
    void callRescueCallActivity(String ecod, Long emergencycallid) {
        final Intent intent = new Intent(mContext, RescueCallActivity.class);
        intent.putExtra("INTENT_KEY_ECODE", ecod);
        intent.putExtra("INTENT_KEY_MODE",
                "INTENT_VALUE_MODE_HISTORY");
        intent.putExtra("INTENT_VALUE_EMERGENCYCALLID", emergencycallid);
        startActivityForResult(intent, TAG_CALL_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data or extras are ignored, whatever the result code.
        if (null == data) {
            return;
        }

        final Bundle bundle = data.getExtras();
        if (null == bundle) {
            return;
        }

        switch (requestCode) {
            case TAG_CALL_ACTIVITY: {
                // Caches the returned status so the updateAdapter below rebuilds the list from the
                // maps without a server round-trip.
                if (resultCode == Activity.RESULT_OK) {
                    final long emergencycallid =
                            bundle.getLong(RETURN_EMERGENCY_CALLUD);
                    final int estatus = bundle.getInt(RETURN_EMERGENCY_STATUS);

                    try {
                        // A failure here, such as a dropped cache, is ignored; updateAdapter then
                        // walks again only if both maps are null.
                        emergencyMap.put(emergencycallid, estatus);
                    } catch (final Exception e) {
                    }
                    updateAdapter();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable server-error dialog; exceptions while showing it are only logged.
     */
    private void missDialogShow() {
        try {
            final InformationDialogFragment dialogFragment =
                    InformationDialogFragment.getInstance(
                            getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave),
                            R.string.OK, 0, null);
            dialogFragment.setCancelable(false);
            showDialogFragment(dialogFragment, TAG_INFORMATION);
        } catch (final Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    /**
     * Pressing OK on the error dialog triggers no further action.
     */
    @Override
    public void onInformationPositive(final Bundle args) {
    }

    @Override
    public void onDestroy() {
        // Clears the adapter's cursor before dropping the adapter.
        if (adapter != null) {
            adapter.changeCursor(null);
            adapter = null;
        }

        // The polling thread exits on its next check of this flag.
        bRunning = false;

        super.onDestroy();
    }

    private void forceUpdateAdapter() {
        // Both maps are dropped, so the following updateAdapter refetches every status.
        if (emergencyMap != null) {
            emergencyMap.clear();
            emergencyMap = null;
        }

        if (displayMap != null) {
            displayMap.clear();
            displayMap = null;
        }

        updateAdapter();
    }

    /**
     * With both caches null it opens a new cursor and starts the per-row status walk; otherwise it
     * rebuilds the list from the current caches.
     */
    private void updateAdapter() {
        if ((emergencyMap == null) && (displayMap == null)) {
            emergencyMap = new HashMap<>();
            displayMap = new HashMap<>();

            // Closes the cursor of any earlier walk before opening a new one.
            if (myCursorLoop != null) {
                myCursorLoop.close();
            }
            myCursorLoop = mySosDb.getRescueCursor();
            //取得数
            final int size = myCursorLoop.getCount();
            if (size > 0) {

                tvNoData.setVisibility(View.GONE);
                // moveToFirst then moveToPrevious places the cursor before row 0, so the first
                // moveToNext in nextStepEmergency lands on it; three rows give three requests,
                // then updateAdapterNext.
                if (myCursorLoop.moveToFirst()) {
                    myCursorLoop.moveToPrevious();
                    // Closed again in updateAdapterNext, or in onStop.
                    mListener.onShowEasyProgress();
                    nextStepEmergency();
                }
            } else {
                // With no rows, no request is sent and the existing adapter is left unchanged.
                tvNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // Cached statuses exist, so the list is rebuilt at once.
            updateAdapterNext();
        }
    }

    /**
     * Fetches the status of emergencyCallIdLoop. Response, error and cancel all call
     * nextStepEmergency, so one failed row does not stop the walk; that row just stays out of the
     * maps.
     */
    void newWebApi() {
        final WebAPI webApi = new WebAPI(mContext, true);
        webApi.responseListener = new WebAPI.ResponseListener() {
            public void onResponse(WebAPI.WebAPIs webApis, JSONObject res) {
                // Both values are parsed before anything is stored; a missing key stores neither.
                int estatus = -1;
                int notdisplay = -1;

                try {
                    estatus = res.getInt("estatus");
                    notdisplay = res.getInt("notdisplay");

                    emergencyMap.put(
                            emergencyCallIdLoop, estatus);
                    displayMap.put(
                            emergencyCallIdLoop, notdisplay);
                } catch (final JSONException e) {
                }
                nextStepEmergency();
            }

            public void onError(WebAPI.WebAPIs webapis, ErrorResponse res) {
                // With no error body, the host activity is passed to setEndActivity before the
                // error is shown.
                if (res == null) {
                    webApi.setEndActivity((BaseFragmentActivity) mContext);

                }

                webApi.ShowError(res);
                nextStepEmergency();

            }

            public void onCancel(JSONObject res) {
                nextStepEmergency();
            }
        };

        webApi.GetEmergencyCallStatus(emergencyCallIdLoop);
    }

    private void nextStepEmergency() {
        // Advances the walk; after the last row the list is built from the caches.
        if (myCursorLoop.moveToNext()) {
            emergencyCallIdLoop = myCursorLoop.getLong(myCursorLoop.getColumnIndex("emergencycallid"));
            newWebApi();
        } else {
            updateAdapterNext();
        }
    }

    private void updateAdapterNext() {
        if (mListener != null) {
            mListener.onCloseEasyProgress();
        }

        // Uses a fresh cursor, separate from the walk cursor, and closes it after reading.
        final Cursor myCursor = mySosDb.getRescueCursor();

        final ArrayList<RescueHistoryDto> rescueRecords = new ArrayList<>();

        //配列取得
        for (boolean isEof = myCursor.moveToFirst(); isEof; isEof = myCursor.moveToNext()) {
            final RescueHistoryDto rescueRecord =
                    new RescueHistoryDto();

            //レコード取得
            long emergencycallid = myCursor.getLong(myCursor.getColumnIndex("emergencycallid"));
            // getLong returns 0 for SQL NULL, so the null check maps it to -1 instead.
            if (myCursor.isNull(myCursor.getColumnIndex("emergencycallid"))) {
                emergencycallid = -1L;
            }
            // Ids with no cached status get -1 for both values, so the filter below hides them.
            final int estatus = getEstatus(emergencycallid);

            final int notdisplay =
                    getNotDisplay(emergencycallid);

            //履歴リストに表示しない自動転送支援
            if ((estatus == 0)
                    || (estatus == 1)
                    || (notdisplay == 0)) {
                // A row is shown only if estatus is 0 or 1, or notdisplay is 0; estatus 2 with
                // notdisplay 1 is hidden, and estatus 2 with notdisplay 0 is shown.
                rescueRecord.setEmergencycallid(emergencycallid);
                rescueRecord.setStatus(estatus);
                rescueRecord.setEcode(myCursor.getString(myCursor.getColumnIndex("ecode")));
                rescueRecord.setUserstatus(myCursor.getString(myCursor.getColumnIndex("userstatus")));
                rescueRecord.setLatitude(myCursor.getDouble(myCursor.getColumnIndex("latitude")));
                rescueRecord.setLongitude(myCursor.getDouble(myCursor.getColumnIndex("longitude")));
                rescueRecord.setManualcall(myCursor.getString(myCursor.getColumnIndex("manualcall")));
                rescueRecord.setDate(myCursor.getLong(myCursor.getColumnIndex("dateregistered")));
                rescueRecord.setAddress(myCursor.getString(myCursor.getColumnIndex("address")));
                rescueRecord.setConfirm(myCursor
                        .getString(myCursor.getColumnIndex("confirm")));
                rescueRecords.add(rescueRecord);
            }
        }

        myCursor.close();

        //アクセプトされたIDを削除する。
        PreferenceUtil.removeAcceptedEcodes(mContext);

        //履歴一覧に表示するものがあるかどうか
        if (rescueRecords.size() > 0) {
            // The empty label reflects the filtered rows, not the raw row count.
            tvNoData.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
        }

        // The first build creates the adapter; later builds replace its contents in place.
        if (adapter == null) {
            adapter = new RescueHistoryAdapter(mContext, rescueRecords);
            listView.setAdapter(adapter);
        } else {
            adapter.clear();
            adapter.addAll(rescueRecords);
            adapter.notifyDataSetChanged();
        }
    }

    public int getEstatus(long emergencycallid) {
        // Requires emergencyMap to be non-null; an unknown id gives -1.
        return emergencyMap.containsKey(emergencycallid) ? emergencyMap.get(emergencycallid) : -1;
    }

    public int getNotDisplay(long emergencycallid) {
        // Same lookup against displayMap, also -1 for unknown ids.
        return displayMap.containsKey(emergencycallid) ? displayMap.get(emergencycallid) : -1;
    }

    @Override
    public void onClinicListItemClick(int position) {
        // Clinic list selections are handled through execCall.
        execCall(position);
    }

    /**
     * Finds the first table entry whose pos matches the clicked position, and opens
     * GroupCallActivity only if one is found.
     */
    private void execCall(int position) {
        // position からシリアルナンバーを割り出す
        int sNum = -1;
        if (groupNums == null) {
            return;
        }
        Iterator<numberTables> itr = groupNums.iterator();
        while (itr.hasNext()) {
            numberTables tbl = itr.next();
            if (tbl.pos == position) {
                sNum = tbl.num;
                break;
            }
        }
        if (sNum == -1) {
            // 取れなかった
            return;
        }

        final Intent intent = new Intent(mContext, GroupCallActivity.class);
        startActivity(intent);
    }

    /**
     * denial "0" accepts and "1" denies. An accept marks the ecode accepted, records a tracking
     * event, sets bUpdate and opens the call screen. A denial removes the record and refreshes the
     * list.
     */
    void setManualAccepted(final String denial, final String eCode, final long emergencycallid) {
        final WebAPI webApi = new WebAPI(mContext);
        webApi.responseListener = new WebAPI.ResponseListener() {
            public void onResponse(WebAPI.WebAPIs webApis, JSONObject res) {
                if (webApi.CheckStatus(res)) {
                    // "0" は受入
                    if (denial.equals("0")) {
                        //受入フラグ設定
                        PreferenceUtil.setIsAccepted(mContext,
                                eCode,
                                true, true);
                        // トラッキングイベントの送信
                        Common.sendTrackingEvent(getActivity(),
                                Constants.TRACKING_NAME.ACCEPTED_CAT_STR,
                                "",
                                Constants.TRACKING_NAME.ACCEPTED_LAB_STR);
                        // Lets onResume rebuild the caches and restart polling after the call
                        // screen closes.
                        bUpdate = true;
                        callRescueCallActivity(
                                eCode, emergencycallid);
                    } else {
                        final MySosApplication mySosApplication =
                                (MySosApplication) getActivity().getApplication();
                        final MySosDb mySosDb = mySosApplication.getMySosDb();
                        // Uses the application's database instance to delete the denied record.
                        mySosDb.removeRescue(eCode);

                        updateAdapter();
                    }
                }
                // Stops the polling thread after any response; it restarts in onResume only if
                // bUpdate is set.
                bRunning = false;
            }

            public void onError(WebAPI.WebAPIs webApis, ErrorResponse res) {
                webApi.ShowError(res);
                bRunning = false;
            }

            public void onCancel(JSONObject res) {
                bRunning = false;
            }
        };
        // Sends the accept or deny decision for the ecode; the listener above handles the reply.
        webApi.RescueAccept(eCode, denial);
    }
}
