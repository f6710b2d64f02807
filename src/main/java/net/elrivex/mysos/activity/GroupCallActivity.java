/*
 * Lists the members of the user's group and starts a WebRTC call to the one tapped. On first
 * resume, updateAdapter reads the saved group code and nextStepUserGroup walks the code list. It
 * sends one GetGroupUserList request per code through a fresh WebAPI, whose listener appends each
 * returned user to groupDataList and then calls nextStepUserGroup again. When the cursor passes
 * the last code, updateAdapterNext binds the collected list to the ListView. A tap launches
 * SkyWayCallActivity with the user's id, and alreadyItemClick blocks further taps until the next
 * onResume.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.GroupCallAdapter;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家族一覧
 *
 */
public class GroupCallActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,View.OnClickListener,InformationDialogFragment.InformationDialogFragmentCallback,ConfirmDialogFragment.ConfirmDialogFragmentCallback
 {

	private static final String TAG_SELECTED_POSITION = "TAG_SELECTED_POSITION";

	private ListView listView;

	private GroupCallAdapter adapter;

	ArrayList<String> groupNames = null;

	/**
	 * Set by the first tap and cleared in onResume, so a double tap opens only one call screen.
	 */
	private boolean alreadyItemClick = false;

	/**
	 * Filled by the response listener across all group requests; null until updateAdapter starts a
	 * load, and cleared again in onDestroy.
	 */
	ArrayList<GroupCallAdapter.GroupCallAdapterItem> groupDataList = null;

	/**
	 * The WebAPI for the current request; it is replaced at each step, and the listener reads this
	 * field rather than its own instance.
	 */
	WebAPI webApiLoop = null;

	/**
	 * Index into groupNames of the next code to request.
	 */
	int groupNamesPos = 0;// 検索カーソル

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_groupcall);
		TextView tt = (TextView) this.findViewById(R.id.title);
		tt.setText(R.string.Common_member);
		listView = (ListView) this.findViewById(android.R.id.list);

		this.findViewById(R.id.img_back).setOnClickListener(this);
		listView.setOnItemClickListener(this);

	}

	/**
	 * 設定があれば追加
	 */
	void ifAdd(ArrayList<String> list,String key) {
		// A missing preference leaves the list unchanged, so groupNames ends up empty and the
		// chain binds an empty list without any request.
		String w = PreferenceUtil.getPref(key, this);
		if (w == null) {
			return;
		}
		list.add(w);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 全コード分からユーザーを読み込み
		if(adapter == null) {
			// Loads only while no adapter exists, so coming back from a call does not fetch the
			// list again.
			updateAdapter();
		}
		// Re-enables taps once the user returns, for example from the call screen.
		alreadyItemClick = false;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(alreadyItemClick){
			LogEx.d(getClass().getSimpleName(), "already onItemClick");
			return;
		}
		alreadyItemClick = true;
		execCallWebRtc(position);

	}
	/**
	 *
	 * WebRTC発信
	 */
	void execCallWebRtc(int position){
		// The position indexes groupDataList directly, because the adapter is built over that same
		// list.
		long userId = groupDataList.get(position).userId;
		Intent i = new Intent(getApplicationContext(),SkyWayCallActivity.class);
		// Extras read by SkyWayCallActivity: a call type string and the callee's userdeviceid as a
		// long.
		i.putExtra("key_call_type", "2");
		i.putExtra("key_user_id", userId);
		startActivity(i);
		return;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (intent == null) {
			return;
		}
		Bundle ex = intent.getExtras();
		if (ex == null) {
			return;
		}
	}

	/**
	 *
	 * ボタンタップ
	 */
	@Override
	public void onClick(View v) {
		// 戻る
		if (v.getId() == R.id.img_back) {
			finish();
		}
	}

	/**
	 *
	 * 終了時
	 */
	@Override
	public void onStop() {
		super.onStop();
		closeEasyProgress();
	}
	@Override
	protected void onDestroy() {
		 groupDataList = null;
		 adapter = null;
		 webApiLoop = null;
		super.onDestroy();
	}

	/********************************************************************************

	 	用アップデート

	********************************************************************************/

	private void updateAdapter() {
		// A list that is already loaded is bound again without another request.
		if(groupDataList != null) {
			updateAdapterNext();
			return;
		}

		 groupNames = new ArrayList<String>();
		ifAdd(groupNames, "KEY_GROUP_CODE1");

		// Reset so the chain starts at the first code: with one saved code, nextStepUserGroup
		// requests it and moves the cursor to 1, then on the response finds 1 < 1 false and binds
		// the list.
		groupNamesPos = 0;

		groupDataList = new ArrayList<GroupCallAdapter.GroupCallAdapterItem>();
		nextStepUserGroup();
	}

	WebAPI newWebApi() {
		WebAPI wa = new WebAPI(this, true);
		wa.responseListener = new WebAPI.ResponseListener() {
			@Override
			public void onResponse(WebAPI.WebAPIs requestCode, JSONObject response) {
				try {

					// A failed status shows the error and returns before nextStepUserGroup, so the
					// chain stops and the list stays unbound.
					if(!webApiLoop.CheckStatus(response)) {
						webApiLoop.setEndActivity(GroupCallActivity.this);
						webApiLoop.ShowError(response);
						return;
					}
					JSONArray data = response.getJSONArray("user");
					int i = 0;
					for(i = 0;i<data.length();i++) {
						JSONObject jsonObj =  (JSONObject) data.get(i);
						long userId = jsonObj.getLong("userdeviceid");
						// A JSON null name becomes an empty string; any other value is cast to
						// String.
						String name =  jsonObj.get("name") == JSONObject.NULL ? "" : (String) jsonObj.get("name");

						GroupCallAdapter.GroupCallAdapterItem item = new GroupCallAdapter.GroupCallAdapterItem();
						item.name = name;
						item.userId = userId;
						groupDataList.add(item);
					}

				} catch (JSONException e) {
				}
				// Advances to the next group code after this code's users are appended, even when
				// parsing stopped part way.
				nextStepUserGroup();
			}

			@Override
			public void onError(WebAPI.WebAPIs requestCode, ErrorResponse error) {
				// Errors and cancels only show a message and do not advance the chain.
				webApiLoop.ShowError(error);
			}

			@Override
			public void onCancel(JSONObject progress) {
				webApiLoop.ShowError(progress);
			}
		};
		return  wa;
	}


	private void nextStepUserGroup() {
		// A new WebAPI for each step, assigned before the request so that the listener's
		// webApiLoop refers to it.
		webApiLoop = newWebApi();
		if(groupNamesPos < groupNames.size()) {
			String groupCode = groupNames.get(groupNamesPos);
			webApiLoop.GetGroupUserList( groupCode);
			groupNamesPos += 1;
		}else {
			updateAdapterNext();
		}
	}
	private void updateAdapterNext() {
		closeEasyProgress();
		// Clears the accepted codes stored in preferences once loading ends.
		PreferenceUtil.removeAcceptedEcodes(getApplicationContext());
		if (adapter == null) {
			// The adapter wraps groupDataList itself, which is why item positions map straight
			// onto that list.
			adapter = new GroupCallAdapter(this,groupDataList);
			listView.setAdapter(adapter);
			return;
		}
		listView.setAdapter(adapter);
	}


	@Override
	public void onCancel(Bundle argument) {

	}
	@Override
	public void onPositive(Bundle argument) {
		// getInt yields 0 when the argument bundle lacks the key, which would call the first
		// member.
		int position = argument.getInt(TAG_SELECTED_POSITION);
		execCallWebRtc(position);

	}
	@Override
	public void onInformationPositive(Bundle argument) {

	}
	@Override
	public void onNegative(Bundle argument) {

	}
}
