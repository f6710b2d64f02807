/*
 * Lists the members of a stored group and starts a call to the one tapped. updateAdapter reads the
 * group code from preferences and, unless data is already loaded, walks groupNames one request at
 * a time. newWebApi requests groupNames[groupNamesPos] and advances the index; each response
 * appends its users to groupDataList and calls nextStepUserGroup for the next name. When the index
 * passes the end, updateAdapterNext closes the host's progress indicator and binds the list. The
 * host must implement ReliefRequestListener, which onAttach enforces.
 */
package net.elrivex.mysos.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.SkyWayCallActivity;
import net.elrivex.mysos.adapter.GroupCallAdapter;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.listener.ReliefRequestListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * グループ通話の相手一覧画面
 */
public class GroupCallFragment extends Fragment implements
		InformationDialogFragment.InformationDialogFragmentCallback,
		AdapterView.OnItemClickListener,
		View.OnClickListener,
		ConfirmDialogFragment.ConfirmDialogFragmentCallback
		{

	/**
	 * Group codes to fetch, in order; built once per load from preferences.
	 */
	ArrayList<String>groupNames = null;

    private ReliefRequestListener mListener;
    private Context mContext;
	private static final String TAG_SELECTED_POSITION = "TAG_SELECTED_POSITION";

	private ListView listView;
	/**
	 * Set on the first tap and cleared in onResume, so taps made before the call screen covers
	 * this one start only one call.
	 */
	private boolean alreadyItemClick = false;

	/**
	 * Users collected across all group responses; the adapter is built on this same list.
	 */
	ArrayList<GroupCallAdapter.GroupCallAdapterItem> groupDataList = null;
	private GroupCallAdapter adapter;
	
	@Override
	public void onClick(View v) {

	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Closes the host's progress indicator even if loading was still under way.
		mListener.onCloseEasyProgress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_call, container,
				false);

		listView = (ListView)view.findViewById(android.R.id.list);
		//CallbackListener no Register
		listView.setOnItemClickListener(this);

		updateAdapter();
		
		return view;

	}

    public static GroupCallFragment newInstance() {
        GroupCallFragment fragment = new GroupCallFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ReliefRequestListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener = (ReliefRequestListener) context;
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	public void onResume() {
		super.onResume();
		alreadyItemClick = false;
	}

	//リスト選択時の処理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (alreadyItemClick) {
			LogEx.d(getClass().getSimpleName(), "already onItemClick");
			return;
		}
		alreadyItemClick = true;
		execCallWebRtc(position);
	}

	//リストクリック時のWebRTC通話の実行
	void execCallWebRtc(int position){
		// position indexes groupDataList directly, matching the adapter built from it.
		long id = groupDataList.get(position).userId;

		Intent intent = new Intent(mContext,SkyWayCallActivity.class);
		// Call type "2" and the member's device id are passed to the call screen as extras.
		intent.putExtra("key_call_type","2");
		intent.putExtra("key_user_id",id);
		startActivity(intent);
	}

	/**
	 * ConfirmDialogのポジティブボタンを押下した場合の処理
	 */
	@Override
	public void onPositive(Bundle args) {
		// The dialog hands back the tapped row's position under TAG_SELECTED_POSITION in its
		// argument bundle.
		int position = args.getInt(TAG_SELECTED_POSITION);
		execCallWebRtc(position);
	}

	/**
	 * ConfirmDialogのネガティブボタンを押下した場合の処理
	 */
	@Override
	public void onNegative(Bundle args) {
	}

	@Override
	public void onCancel(Bundle args) {
	}
	
	/**
	 * InfoMationDialogのボタンを押下した場合の処理
	 */
	@Override
	public void onInformationPositive(Bundle args) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Bundle bundle = data.getExtras();
		if (bundle == null) {
			return;
		}
	}
	
	@Override
	public void onDestroy() {
		// With the list cleared, a later updateAdapter on this instance starts a fresh fetch
		// instead of reusing old rows.
		groupDataList = null;
		adapter = null;

		super.onDestroy();
	}

	private void updateAdapter(){
		// イベントグループに表示するデータのリストからGroupCallAdapterを
		// 作成してlistViewに設定する。
		if(this.groupDataList!=null){
			updateAdapterNext();
			return;
		}
		groupNames = new ArrayList<>();
		// If the preference is unset, nothing is added, groupNames stays empty, and the first
		// newWebApi call goes straight to updateAdapterNext.
		ifAdd(groupNames,"KEY_GROUP_CODE1");
		groupNamesPos = 0;
		groupDataList = new ArrayList<>();
		nextStepUserGroup();
	}
	/**
	 * Index of the next group code to request; only newWebApi advances it.
	 */
	private int groupNamesPos = 0;

	private void newWebApi() {
		final WebAPI webApi = new WebAPI(mContext,true);
		webApi.responseListener = new WebAPI.ResponseListener() {

			@Override
			public void onResponse(final WebAPI.WebAPIs type, final JSONObject response) {
				try {
					// On a failed status the error is shown and the chain stops here, without
					// reaching updateAdapterNext.
					if (!webApi.CheckStatus(response)) {
						webApi.setEndActivity((BaseFragmentActivity)mContext);
						webApi.ShowError(response);
						return ;
					}

					JSONArray userList = response.getJSONArray("user");

					for (int i = 0; i < userList.length(); i++) {
						JSONObject obj = (JSONObject)userList.get(i);
						long userId = obj.getLong("userdeviceid");
						// A JSON null name becomes an empty string, so the adapter always gets a
						// String.
						String userName = obj.get("name") == JSONObject.NULL ? "" : (String)obj.get("name");

						GroupCallAdapter.GroupCallAdapterItem addData = new GroupCallAdapter.GroupCallAdapterItem();
						addData.name = userName;
						addData.userId = userId;
						// Skips adding when onDestroy has already cleared the list.
						if(groupDataList!=null)
							groupDataList.add(addData);
					}

				}catch(JSONException e){
					//Do nothing if json is broken
				}
				// Reached after parsing or after a JSON error, so a broken response still moves on
				// to the next group.
				nextStepUserGroup();
			}

			@Override
			public void onError(WebAPI.WebAPIs type, ErrorResponse error) {
				webApi.ShowError(error);
			}

			@Override
			public void onCancel(JSONObject response) {
				webApi.ShowError(response);
			}
		};

		// One request per call. For example, with one group code, the first call requests it and
		// sets the index to 1; the call made from its response then finds 1 equal to the size and
		// binds the list.
		if(groupNamesPos<groupNames.size()) {
                webApi.GetGroupUserList(groupNames.get(groupNamesPos));
                groupNamesPos++;
		}else{
			updateAdapterNext();
		}
	}
	private void nextStepUserGroup(){
		newWebApi();
	}
	private void updateAdapterNext(){
		mListener.onCloseEasyProgress();
		// Clears the accepted ecodes stored in preferences each time the list is bound.
		PreferenceUtil.removeAcceptedEcodes(mContext);
		// The adapter is created once over groupDataList; later calls reattach the same instance.
		if (this.adapter == null) {

			if(this.groupDataList==null){
				this.groupDataList = new ArrayList<>();
			}
			this.adapter  = new GroupCallAdapter(mContext, this.groupDataList);
			listView.setAdapter(adapter);
		} else {
			listView.setAdapter(this.adapter);
		}
	}

	void ifAdd(ArrayList<String> names,String key){
		// Adds the preference value for key only when it is set; a missing value leaves names
		// unchanged.
		String groupName = PreferenceUtil.getPref(key,mContext);
		if(groupName!=null){
			names.add(groupName);
		}
	}
}
