/*
 * Shows the local list of rescue (emergency call) records and refreshes each record's status from
 * the server before display. updateAdapter walks a database cursor one row at a time.
 * nextStepEmergency requests the status of the current row, and the handler built by newWebApi
 * stores it in emergencyMap and displayMap under the shared emergencyCallIdLoop, then calls
 * nextStepEmergency again until the cursor runs out and updateAdapterNext rebuilds the list.
 * Non-null maps mean statuses are cached, so later updateAdapter calls only redraw, while
 * forceUpdateAdapter drops them to refetch. A background thread polls a preference flag to dismiss
 * the acceptance dialog or trigger a refresh, and tapping a row registers the call, asks for
 * manual-call acceptance, or opens RescueCallActivity.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.RescueHistoryAdapter;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dto.RescueHistoryDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 緊急通報情報一覧
 */
public class RescueHistoryActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		InformationDialogFragment.InformationDialogFragmentCallback {

	/**
	 * Extra keys read from RescueCallActivity's result in onActivityResult: the emergency call id
	 * and its new status.
	 */
	public static final String RETURN_EMERGENCY_STATUS = "RETURN_EMERGENCY_STATUS";
	public static final String RETURN_EMERGENCY_CALLUD = "RETURN_EMERGENCY_CALLUD";
	private final static String TAG_INFORMATION = "TAG_INFORMATION";
	/**
	 * Request code for RescueCallActivity, 327 * 100 = 32700; onActivityResult applies a returned
	 * status only for this code.
	 */
	public static final int TAG_CALL_ACTIVITY = 327 * 100;

	private ListView listView;
	private TextView tvNoData;

	private RescueHistoryAdapter adapter;
	private MySosDb mySosDb;

	View updateButton = null;
	/**
	 * Cursor walked row by row by nextStepEmergency; it is closed and replaced each time
	 * updateAdapter starts a full reload.
	 */
	Cursor myCursorLoop = null;
	/**
	 * Id of the row whose status request is in flight; the response handler uses it as the map
	 * key, so the chain keeps only one request outstanding at a time.
	 */
	long emergencyCallIdLoop = 0;
	/**
	 * Server estatus and notdisplay values per emergency call id; both maps null means no statuses
	 * have been fetched and the next updateAdapter does a full fetch.
	 */
	HashMap<Long, Integer> emergencyMap = null;
	HashMap<Long, Integer> displayMap = null;
	WebAPI webApiLoop = null;
	private AlertDialog mDialog;

	/**
	 * Keeps the push-watching thread looping; it is cleared by that thread, by every acceptance
	 * outcome and by onDestroy, and is volatile so the worker sees writes from the UI thread.
	 */
	private volatile boolean bRunning;
	/**
	 * Set when the list must be refetched on the next onResume: after the watcher sees the dismiss
	 * flag or after a manual call is accepted.
	 */
	private boolean bUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rescuehistory);

		mySosDb = getMySosDb();

		TextView titleTextView = findViewById(R.id.title);
		tvNoData = findViewById(R.id.rescue_no_data);
		titleTextView.setText(R.string.History);

		listView = findViewById(android.R.id.list);

		findViewById(R.id.img_back).setOnClickListener(this);
		updateButton = findViewById(R.id.rescue_update_Button);
		updateButton.setVisibility(View.VISIBLE);

		// 更新ボタンを押下したときの処理
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.delayAlfaBack(updateButton);
				forceUpdateAdapter();
			}
		});

		listView.setOnItemClickListener(this);
		// Starts the first full status fetch, then the push watcher; daialogThread sets bRunning
		// to true before returning, so the second call runs only if the thread has already stopped
		// itself.
		updateAdapter();
		daialogThread();
		if (!bRunning) {
			daialogThread();
		}
	}

	/**
	 * Pairs a position with a number; ifAdd fills only num, so pos stays 0.
	 */
	private class numberTables {
		int pos = 0;
		int num = 0;
	}

	/**
	 * Appends the preference value stored under key s to a, and a numberTables with num = i to b,
	 * so both lists stay index-aligned; a null preference adds to neither.
	 */
	void ifAdd(ArrayList<String> a, String s, ArrayList<numberTables> b, int i) {
		String ss = PreferenceUtil.getPref(s, this);
		if (ss == null) {
			return;
		}
		a.add(ss);
		numberTables tb = new numberTables();
		tb.num = i;
		b.add(tb);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both cases that set bUpdate also stop the watcher, so the list is refetched and the
		// watcher restarted here.
		if (bUpdate) {
			forceUpdateAdapter();
			daialogThread();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		closeEasyProgress();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			final long id) {
		final RescueHistoryDto dto = (RescueHistoryDto) parent
				.getItemAtPosition(position);

		final long emergencycallid = dto.getEmergencycallid();
		final String eCode = dto.getEcode();

		String manualcall = dto.getManualcall();

		boolean isAccepted = PreferenceUtil.getIsAccepted(this, eCode);

		// A null userstatus means the call has not been registered yet: the acceptance flag is
		// reset, RescueCall is sent, and on success the row is updated and opened; otherwise the
		// row opens directly unless it is an unaccepted manual call.
		if (null == dto.getUserstatus()) {
			PreferenceUtil.setIsAccepted(getApplicationContext(), eCode, false,
					false);

			final double latitude = dto.getLatitude();
			final double longitude = dto.getLongitude();

			final WebAPI webApi = new WebAPI(RescueHistoryActivity.this);
			webApi.responseListener = new WebAPI.ResponseListener() {
				@Override
				public void onResponse(WebAPI.WebAPIs which, JSONObject json) {
					try {
						if (!webApi.CheckStatus(json)) {
							return;
						}

						// Reverse-geocodes the stored position into up to 5 candidates; an
						// IOException leaves addresses null and the saved address becomes an empty
						// string.
						List<Address> addresses = null;
						Geocoder geocoder = new Geocoder(
								RescueHistoryActivity.this,
								Common.getLocale(RescueHistoryActivity.this));
						try {
							addresses = geocoder.getFromLocation(latitude,
									longitude, 5);
						} catch (IOException e) {
							LogEx.d("MySOS", Log.getStackTraceString(e));
						}

						StringBuilder sb = new StringBuilder();
						if (addresses != null && !addresses.isEmpty()) {
							Address address = addresses.get(0);
							int index = 0;
							String addressLine = null;
							// Joins the first candidate's address lines with no separator;
							// getAddressLine returns null past the last index, which ends the
							// loop.
							while ((addressLine = address.getAddressLine(index)) != null) {
								sb.append(addressLine);
								index++;
							}
						}

						try {
							// A database failure is only logged; the call screen still opens
							// below.
							mySosDb.updateRescue(eCode, json, sb.toString());
							updateAdapter();
						} catch (RuntimeException e) {
							LogEx.d("MySOS", Log.getStackTraceString(e));
						}

						callRescueCallActivity(eCode, emergencycallid);
					} catch (Exception e) {
						LogEx.d("MySOS", Log.getStackTraceString(e));
					}
				}

				@Override
				public void onError(WebAPI.WebAPIs which, ErrorResponse response) {
					missDialogShow();
				}

				@Override
				public void onCancel(JSONObject json) {
					missDialogShow();
				}
			};
			webApi.RescueCall(eCode);
		} else {
			// 手動コールの場合、アクセプタンス質問ダイアログを表示
			if (manualcall.equals("1") && !isAccepted) {
				// A second tap while the acceptance dialog is showing is ignored.
				if (mDialog != null && mDialog.isShowing()) {
					return;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);

				// The positive button carries the denial label and sends "1", and the negative
				// button carries the accept label and sends "0".
				dialog.setMessage(getString(R.string.AcceptanceQuestion)
						+ "\n\n")
						.setTitle(R.string.RequestHelpfromManageScreen)
						.setPositiveButton(R.string.Perform_Denial,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whitch) {
										setManualAccepted("1", eCode,
												emergencycallid);
									}
								})
						.setNegativeButton(R.string.Perform_Accept,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whitch) {
										setManualAccepted("0", eCode,
												emergencycallid);
									}
								});
				// Writing "1" makes the watcher thread, if running, reset the flag to "0" and
				// force a full list refresh.
				PreferenceUtil
						.putPushDialogActiveMessage(RescueHistoryActivity.this,
								"1");
				mDialog = dialog.create();
				mDialog.show();
				// 手動コールが承認されている場合の動作
			} else {
				callRescueCallActivity(eCode, emergencycallid);
			}
		}
	}

	// プッシュの状態を監視し、ダイアログを閉じるか一覧を更新するスレッド
	private void daialogThread() {
		// Resetting the flag to "0" clears any value left from before, so the loop reacts only to
		// values written after it starts.
		bRunning = true;
		bUpdate = false;

		PreferenceUtil.putPushDialogActiveMessage(this, "0");

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Polls the preference with no sleep until bRunning is cleared. "-1" (acted on
					// once per start because of bUpdate) dismisses the dialog and ends the loop,
					// leaving bUpdate set for onResume; "1" is consumed back to "0" and triggers a
					// full refetch on the UI thread.
					while (bRunning) {
						if (bUpdate == false
								&& PreferenceUtil.getPushDialogActiveMessage(
										RescueHistoryActivity.this)
										.equals("-1")) {
							bUpdate = true;
							bRunning = false;
							RescueHistoryActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mDialog != null) {
										mDialog.dismiss();
									}
								}
							});
						} else if (PreferenceUtil
								.getPushDialogActiveMessage(
										RescueHistoryActivity.this)
								.equals("1")) {
							PreferenceUtil
									.putPushDialogActiveMessage(
											RescueHistoryActivity.this, "0");
							RescueHistoryActivity.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											forceUpdateAdapter();
										}
									});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		th.start();
	}

	/**
	 * Opens the detail screen in history mode for one call; its result returns to onActivityResult
	 * under TAG_CALL_ACTIVITY.
	 */
	void callRescueCallActivity(String eCode, Long emergencyCallId) {
		Intent intent = new Intent(RescueHistoryActivity.this,
				RescueCallActivity.class);
		intent.putExtra("INTENT_KEY_ECODE", eCode);
		intent.putExtra("INTENT_KEY_MODE", "INTENT_VALUE_MODE_HISTORY");
		intent.putExtra("INTENT_VALUE_EMERGENCYCALLID", emergencyCallId);
		startActivityForResult(intent, TAG_CALL_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results without extras are ignored whatever the request code.
		if (data == null) {
			return;
		}

		Bundle b = data.getExtras();
		if (b == null) {
			return;
		}

		if (requestCode == TAG_CALL_ACTIVITY && resultCode == RESULT_OK) {
			// Missing extras read as 0, so a result without an id stores the status under id 0.
			long emergencyCallId = b
					.getLong(RescueHistoryActivity.RETURN_EMERGENCY_CALLUD);
			int eStatus = b.getInt(RescueHistoryActivity.RETURN_EMERGENCY_STATUS);

			try {
				// Overwrites the cached status so the following updateAdapter, seeing non-null
				// maps, redraws with it without refetching; if the map is null the exception is
				// ignored and updateAdapter starts a full fetch instead.
				emergencyMap.put(emergencyCallId, eStatus);
			} catch (Exception e) {
			}

			updateAdapter();
		}
	}

	/**
	 * Non-cancelable server error dialog shown when RescueCall fails or is cancelled.
	 */
	private void missDialogShow() {
		try {
			InformationDialogFragment fragmentInformationDialog = InformationDialogFragment
					.getInstance(getString(R.string.SysServerErr) + "\n"
							+ getString(R.string.SysWave), R.string.OK, 0, null);

			fragmentInformationDialog.setCancelable(false);

			showDialogFragment(fragmentInformationDialog, TAG_INFORMATION);
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;
		}
	}

	@Override
	public void onInformationPositive(Bundle args) {

	}

	@Override
	protected void onDestroy() {

		// Detaches the adapter's cursor; clearing bRunning ends the watcher thread's loop.
		if (adapter != null) {
			adapter.changeCursor(null);
			adapter = null;
		}
		webApiLoop = null;
		bRunning = false;

		super.onDestroy();
	}

	/**
	 * 取得済みのステータスを破棄して一覧を再取得する。
	 */
	private void forceUpdateAdapter() {
		// Both maps are discarded here, even when empty. While either map is non-null,
		// updateAdapter only redraws locally.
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
	 * この関数一回目呼び出しと凄く時間がかかる。その以外は直ぐに終わる。
	 */
	private void updateAdapter() {
		// Both maps are created together, so they are null or non-null as a pair; with zero local
		// rows they stay non-null and empty, and later calls redraw with every status at -1 until
		// forceUpdateAdapter runs.
		if (emergencyMap == null && displayMap == null) {
			emergencyMap = new HashMap<Long, Integer>();
			displayMap = new HashMap<Long, Integer>();
			webApiLoop = newWebApi(); // rescue server call
			// Closes the cursor of any earlier walk before starting a new one.
			if (myCursorLoop != null) {
				myCursorLoop.close();
			}
			myCursorLoop = mySosDb.getRescueCursor();
			if (myCursorLoop.getCount() > 0) {
				tvNoData.setVisibility(View.GONE);
				if (myCursorLoop.moveToFirst()) { // 0件では無い
					// Together with the check above, this leaves the cursor before the first row,
					// so the first moveToNext in nextStepEmergency lands on row 0.
					myCursorLoop.moveToPrevious(); // nextStepEmergency で先頭から読むため一つ戻す
					showEasyProgress();
					nextStepEmergency();
				}
			} else { // ローカルリースト０件
				tvNoData.setVisibility(View.VISIBLE);
			}
		} else {
			updateAdapterNext(); // 次へ行う
		}
	}

	WebAPI newWebApi() { // webApiインスタンス生成を共通化
		// Every response, error or cancel calls nextStepEmergency, so one failed row never stops
		// the chain.
		final WebAPI webApi = new WebAPI(RescueHistoryActivity.this, true);
		webApi.responseListener = new WebAPI.ResponseListener() {
			@Override
			public void onResponse(WebAPI.WebAPIs which, JSONObject json) {
				try {
					// Both values are read before either put, so a response missing either key
					// stores nothing and the row keeps -1 for both.
					int eStatus = json.getInt("estatus");
					int issilenthistory = json.getInt("notdisplay");
					emergencyMap.put(emergencyCallIdLoop, eStatus);
					displayMap.put(emergencyCallIdLoop, issilenthistory);
				} catch (JSONException jsonE) { // 取得できない場合は登録せず次へ進む
				}
				nextStepEmergency(); // 次をやる。
			}

			@Override
			public void onError(WebAPI.WebAPIs which, ErrorResponse response) {
				// On error the chain moves on to the next row, as on a cancel.
				if (response == null) {
					webApi.setEndActivity(RescueHistoryActivity.this);
				}
				webApi.ShowError(response);
				nextStepEmergency();
			}

			@Override
			public void onCancel(JSONObject json) {
				// キャンセル時も次へ進む
				nextStepEmergency();
			}
		};
		return webApi;
	}

	/**
	 * カーソルの次の通報のステータスを取得する
	 */
	private void nextStepEmergency() {
		// A fresh WebAPI per request; emergencyCallIdLoop is written before the request so the
		// response handler files the result under this row.
		webApiLoop = newWebApi(); // rescue server call
		if (myCursorLoop.moveToNext()) { // 次がある
			// loop servercall
			emergencyCallIdLoop = myCursorLoop
					.getLong(myCursorLoop.getColumnIndex("emergencycallid"));
			webApiLoop.GetEmergencyCallStatus(emergencyCallIdLoop);
		} else { // 終り of emergency
			// 次の処理へ移動。
			// in listview update
			updateAdapterNext();
		}
	}

	/**
	 * 取得したステータスで一覧を更新する
	 */
	private void updateAdapterNext() {
		// Rebuilds the whole list from a fresh cursor using the cached maps, and closes the
		// progress shown by updateAdapter.
		closeEasyProgress();

		Cursor cursor = mySosDb.getRescueCursor();

		ArrayList<RescueHistoryDto> dto = new ArrayList<RescueHistoryDto>();
		for (boolean end = cursor.moveToFirst(); end; end = cursor.moveToNext()) {
			RescueHistoryDto data = new RescueHistoryDto();

			long eid = cursor.getLong(cursor.getColumnIndex("emergencycallid"));
			// A null id becomes -1, which matches no fetched key.
			if (cursor.isNull(cursor.getColumnIndex("emergencycallid"))) {
				eid = -1;
			}
			// Worked cases: estatus 2 with notdisplay 1 is skipped; estatus 2 with notdisplay 0 is
			// shown; estatus 0 or 1 is shown whatever notdisplay is; an unfetched row (-1, -1) is
			// skipped.
			int EStatus = getEstatus(eid);
			// ステータスが0か1、または非表示でないものだけ表示する
			if (EStatus != 0
					&& EStatus != 1
					&& getNotDisplay(eid) != 0) {
				// Do nothing.
				// 次のデータへ移動する。
			} else {
				data.setEmergencycallid(eid);
				data.setStatus(EStatus);
				data.setEcode(cursor.getString(cursor.getColumnIndex("ecode")));
				data.setUserstatus(cursor.getString(cursor
						.getColumnIndex("userstatus")));
				data.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				data.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				data.setManualcall(cursor.getString(cursor
						.getColumnIndex("manualcall")));
				data.setDate(cursor.getLong(cursor
						.getColumnIndex("dateregistered")));
				data.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				data.setConfirm(cursor.getString(cursor
						.getColumnIndex("confirm")));
				dto.add(data);
			}
		}
		cursor.close();

		PreferenceUtil.removeAcceptedEcodes(getApplicationContext());

		if (dto.size() > 0) {
			tvNoData.setVisibility(View.GONE);
		} else {
			tvNoData.setVisibility(View.VISIBLE);
		}
		// The adapter is created once, then refilled in place so the ListView keeps the same
		// instance.
		if (adapter == null) {
			adapter = new RescueHistoryAdapter(this, dto);
			listView.setAdapter(adapter);
		} else {
			adapter.clear();
			adapter.addAll(dto);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Cached server status for the id, or -1 when none is stored.
	 */
	public int getEstatus(long emergencycallid) {
		return emergencyMap.containsKey(emergencycallid) == true ? emergencyMap
				.get(emergencycallid) : -1;
	}

	/**
	 * Cached notdisplay value, or -1 when none is stored; -1 counts as hidden for rows whose
	 * status is not 0 or 1.
	 */
	public int getNotDisplay(long emergencycallid) {
		return displayMap.containsKey(emergencycallid) == true ? displayMap
				.get(emergencycallid) : -1;
	}

	// 手動エマージェンシーコールのアクセプタンス処理
	// denial が "0" なら承認、"1" なら拒否として送信する
	void setManualAccepted(String denial, final String eCode,
			final long emergencycallid) {

		// Each outcome of this request clears bRunning, which stops the watcher thread.
		final WebAPI webApi = new WebAPI(RescueHistoryActivity.this);
		webApi.responseListener = new WebAPI.ResponseListener() {
			@Override
			public void onResponse(WebAPI.WebAPIs which, JSONObject json) {
				if (webApi.CheckStatus(json)) {
					if (denial.equals("0")) {
						// 承認が正常に送られた事
						PreferenceUtil.setIsAccepted(
								RescueHistoryActivity.this, eCode, true, true);
						Common.sendTrackingEvent(RescueHistoryActivity.this,
								Constants.TRACKING_NAME.ACCEPTED_CAT_STR, "",
								Constants.TRACKING_NAME.ACCEPTED_LAB_STR);
						// Makes the next onResume refetch statuses and restart the watcher that
						// this listener stops.
						bUpdate = true;
						callRescueCallActivity(eCode, emergencycallid);
					} else {
						// Denied: the record is deleted locally, and with the maps already filled,
						// updateAdapter just redraws without it.
						MySosDb db = ((MySosApplication) RescueHistoryActivity.this
								.getApplication()).getMySosDb();
						db.removeRescue(eCode);
						updateAdapter();
					}
				}
				bRunning = false;
			}

			@Override
			public void onError(WebAPI.WebAPIs which, ErrorResponse response) {
				webApi.ShowError(response);
				bRunning = false;
			}

			@Override
			public void onCancel(JSONObject json) {
				bRunning = false;
			}
		};
		webApi.RescueAccept(eCode, denial);
	}

}
