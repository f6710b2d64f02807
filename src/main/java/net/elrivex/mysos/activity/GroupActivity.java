/*
 * Lets the user save one group code. onCreate shows the stored group name and, on a fresh start
 * only, the stored code, so a recreated screen keeps what was typed. On save, setGroupInfo runs at
 * once if camera and microphone are both accessible; otherwise SettingOverLayActivity opens for a
 * result, and setGroupInfo runs only on RESULT_OK. setGroupInfo sends the code through
 * WebAPI.Group. On success it stores the returned group name, the code and an optional chat flag,
 * then finishes.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.inputfilter.AlphabetNumberInputFilter;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * グループコードの入力を行う
 *
 */
public class GroupActivity extends BaseFragmentActivity implements InformationDialogFragment.InformationDialogFragmentCallback {

	private static final String TAG_INFORMATION = "TAG_INFORMATION";
	/**
	 * Request code that onActivityResult matches to rerun the save after the overlay screen.
	 */
	private static final int CAMERA_MIC_RECEIVE_OVERLAY = 0;
	private TextView groupName1;
	private EditText groupCode1;

	public String strGet(int no){
		return Common.getString(no, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is only logged, leaving the screen as far as it got.
		try {
			setContentView(R.layout.activity_group);
			
			((TextView)findViewById(R.id.title)).setText(strGet(R.string.GroupUse));
			
			ImageButton imgBtn = (ImageButton)this.findViewById(R.id.img_back);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					finish();
				}
			});
			
			groupName1 = (TextView)findViewById(R.id.groupName1);
			groupCode1 = (EditText)findViewById(R.id.groupCode1);

			InputFilter[] filters = groupCode1.getFilters();
			// Adds AlphabetNumberInputFilter to the filters the field already has instead of
			// replacing them; the longer list makes toArray allocate a new array of the same type.
			List<InputFilter> list = new ArrayList<InputFilter>(Arrays.asList(filters));
			list.add(new AlphabetNumberInputFilter());
			groupCode1.setFilters(list.toArray(filters));

			groupName1.setText(PreferenceUtil.getPref("KEY_GROUP_NAME1", this));
			
			if (savedInstanceState == null) {
				groupCode1.setText(PreferenceUtil.getPref("KEY_GROUP_CODE1", this));
			}
			
			// お知らせダイアログ
			Button informationButton = (Button)findViewById(R.id.btn_info);
			informationButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
	                InformationDialogFragment fragment = InformationDialogFragment.getInstance(R.string.GroDescription, R.string.OK, 0, null);
	                fragment.setCancelable(false);
	                showDialogFragment(fragment, TAG_INFORMATION);
				}
			});

			//保存
			TextView saveImgBtn = (TextView)this.findViewById(R.id.new_save_button);
			saveImgBtn.setVisibility(View.VISIBLE);
			saveImgBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					boolean isCamera = Common.isAccessCamera(getApplicationContext());
					boolean isMic = Common.isAccessMic(getApplicationContext());
					if(isCamera && isMic)
					{
						setGroupInfo();
					}
					else
					{
						Intent intent = new Intent(v.getContext(), SettingOverLayActivity.class);
						intent.putExtra("SEND_GROUP_SW", true);
						startActivityForResult(intent,CAMERA_MIC_RECEIVE_OVERLAY);
					}
				}
			});
		} catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent recodeData) {
		switch (requestCode) {
			case CAMERA_MIC_RECEIVE_OVERLAY:
				// Any other result from the overlay screen leaves the code unsaved.
				if (resultCode == RESULT_OK) {
					setGroupInfo();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, recodeData);
				break;
		}
	}

	private void setGroupInfo() {
		String groupCode = groupCode1.getText().toString();
		Set<String> set = new HashSet<String>();
		// Counts non-empty codes and collects them in a set; a mismatch means a repeated code,
		// which shows ERR27002 and stops. An empty field gives 0 and 0, so the request still goes
		// out.
		int nonEmptyCount = 0;

		if (!TextUtils.isEmpty(groupCode)) {
			set.add(groupCode);
			nonEmptyCount++;
		}

		if (set.size() != nonEmptyCount) {
			InformationDialogFragment fragment = InformationDialogFragment.getInstance(R.string.ERR27002, R.string.OK, 0, null);
			fragment.setCancelable(false);
			showDialogFragment(fragment, TAG_INFORMATION);
			return;
		}

		final WebAPI webApi = new WebAPI(this);
		webApi.responseListener = new WebAPI.ResponseListener() {
			public void onResponse(WebAPI.WebAPIs api, JSONObject jsonObj) {
				try {
					if (webApi.CheckStatus(jsonObj)) {

						Common.putPref("KEY_GROUP_NAME1", jsonObj.getString("groupName1"), GroupActivity.this);
						// The code is read again from the field when the response arrives, not
						// from the value sent.
						Common.putPref("KEY_GROUP_CODE1", groupCode1.getText().toString(), GroupActivity.this);
						// The chat flag is written only when the response has it, so an earlier
						// value is kept otherwise.
						if(jsonObj.has("groupchat_flg")) {
							PreferenceUtil.saveGroupChatFlag(GroupActivity.this, jsonObj.optString("groupchat_flg"));
						}

						Toast.makeText(GroupActivity.this, Common.getString(R.string.CommonSaved, GroupActivity.this), Toast.LENGTH_SHORT).show();

						Common.sendTrackingEvent(GroupActivity.this, Constants.TRACKING_NAME.GROUP_SETTING_CAT_STR,
								"", Constants.TRACKING_NAME.SAVE_LAB_STR);

						// The screen closes only when CheckStatus accepts the response.
						finish();
					}
				} catch (Exception e) {
					LogEx.d("MySOS", Log.getStackTraceString(e));
				}
			}
			public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
				try {
					// Errors are shown through ShowError and the screen stays open for another
					// try.
					webApi.ShowError(error);
				} catch (Exception e) {
					LogEx.d("MySOS", Log.getStackTraceString(e));
				}
			}
			public void onCancel(JSONObject obj) {}
		};
		
		webApi.Group(groupCode1.getText().toString());
	}

	/**
	 * The information dialog needs no follow-up, so its positive button does nothing further.
	 */
	@Override
	public void onInformationPositive(Bundle args) {

	}
}
