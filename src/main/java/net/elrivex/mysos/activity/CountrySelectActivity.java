/*
 * Lets the user pick a country from a list built from Java's ISO country codes. The initial
 * selection comes from the SIM country, then the configured locale, then the default locale. Done
 * opens a confirmation dialog; on OK with a network connection, setCountry stores the code, sends
 * the rescuer flag and group code through WebAPI, and calls Common.Init with this activity as the
 * ResponseSuccess callback. responseSuccess then opens tenant input or the top menu, and
 * responseBlockUser shows the exit dialog. setAdapter creates mList and mAdapter, onClick reads
 * them, and the selected position is kept in the adapter.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.CountrySelectAdapter;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.Country;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

/**
 * 地域選択画面
 *
 */
public class CountrySelectActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, Common.ResponseSuccess{

	/**
	 * Upper-case code used to find the initial row; setAdapter turns an empty string into "JP".
	 */
	private String mCountry;//選択された国コード
	/**
	 * Sorted country list; its positions match the adapter's, so the adapter's selected index
	 * picks the entry here.
	 */
	private List<Country> mList;
	private CountrySelectAdapter mAdapter;
	private ListView mListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_select);

		TextView textView = (TextView) findViewById(R.id.title);
		TextView textView2 = (TextView)findViewById(R.id.title2);
		ImageButton closeButton = (ImageButton) findViewById(R.id.img_back);
		TextView doneButton = (TextView) findViewById(R.id.new_save_button);

		textView.setVisibility(View.GONE);
		textView2.setText(getString(R.string.selectCountryTitle));
		textView2.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.INVISIBLE);

		doneButton.setText(R.string.Common_Done);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(this);

		mListView = findViewById(R.id.country_list_layout);

		// Each fallback runs only when the previous value is the empty string; for example, an
		// empty SIM country with a configured locale of "US" gives "US". If there is no
		// TelephonyManager, the code stays "" and setAdapter later uses "JP".
		TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = "";
		if(tel != null) {
			countryCode = tel.getSimCountryIso();
			Log.d("CountrySelectActivity","--------------------------TelephonyManager:"+countryCode+"--------------------------");
			if (countryCode != null && countryCode.equals("")) {
				countryCode = this.getResources().getConfiguration().locale.getCountry();
				if(countryCode != null && countryCode.equals(""))
					countryCode = Locale.getDefault().getCountry();

				Log.d("CountrySelectActivity","--------------------------getConfiguration:"+countryCode+"--------------------------");
			}
		}
		// Upper-cased because getSimCountryIso returns lower case, Locale.getISOCountries returns
		// upper case, and the lookup in setAdapter uses a case-sensitive equals.
		if (countryCode != null)
			setAdapter(countryCode.toUpperCase());

	}

	/**
	 * Builds the list of codes and names, attaches the adapter, and selects and scrolls to the row
	 * whose code equals the given one.
	 */
	private void setAdapter(String country) {
		mCountry = country;
		String[] countries = Locale.getISOCountries();
		mList = new ArrayList<>(countries.length); //国リスト

		for (String i : countries) {
			// These two codes are left out of the list.
			if(i.equals("SP") || i.equals("ZG"))
				continue;

			// The display name is in the app's own locale from Common.getLocale, so names follow
			// the app language rather than the device language.
			mList.add(new Country(i.toUpperCase(), new Locale(Common.getLocale(this).getLanguage(), i).getDisplayCountry(Common.getLocale(this))));
		}
		// Ordering comes from Country's own compareTo, so the index search below must run after
		// this sort.
		Collections.sort(mList);//ソートする.
		mAdapter = new CountrySelectAdapter(this, mList);

		if (mCountry.equals(""))
			mCountry = "JP"; //現在国が設定されていなければ日本をデフォルトとする

		// Stays 0 when no code matches, so the first country in the sorted list is preselected.
		int index = 0;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getCode().equals(mCountry)) {
				index = i;
				break;
			}
		}

		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		//ListViewで表示してる一番上に持ってくる
		mAdapter.setSelectedIndex(index);
		// Scrolls so the selected row is at the top of the visible list.
		mListView.setSelection(index);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_button:
			finish();
			break;

		case R.id.new_save_button:
			//選択された国の名前で確認ダイアログ出す
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			// The name in the message and the code sent on OK both come from mList at the
			// adapter's selected index, read when the button is pressed.
			confirm.setTitle(getString(R.string.Confirm))
					.setMessage(String.format(getString(R.string.Confirm_Counry_Selection), mList.get(mAdapter.getSelectedIndex()).getName()))
					.setPositiveButton(getString(R.string.ResultsImageDeleteConfirmOk), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Offline, only the error dialog is shown and nothing is stored or
							// sent.
							if(Util.isConnected(getApplicationContext())) {
								setCountry(mList.get(mAdapter.getSelectedIndex()).getCode());
							} else
								showErrorDialog();
						}
					})
					.setNegativeButton(getString(R.string.ResultsImageDeleteConfirmCancel), null)
					.show();
			break;
		default:
			// 予期しない操作
		}
	}

	/**
	 * リストをクリックした時
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		//選択された位置を保持する
		mAdapter.setSelectedIndex(i);
	}
	/**
	 * 設定された国をサーバへ送信する.
	 */
	public void setCountry(String country){
		// Stores the country locally first, then sends the receive-SOS flag ("1" or "0", "0" when
		// the preference is unset), then the group code, and finally starts Common.Init, whose
		// result comes back through responseSuccess or responseBlockUser.
		String receiveSos;
		PreferenceUtil.setCountry(this, country);
		if (Common.getPrefBoolean("KEY_SOS_SETTING_PREFERENCE_NAME", "KEY_SOS_SETTING_RECEIVE_SOS", getApplicationContext(), false)) {
			receiveSos = "1";
		} else {
			receiveSos = "0";
		}
		WebAPI webAPI = new WebAPI(this);
		webAPI.Rescuer(receiveSos);
		webAPI.Group(illiegalGrpCodeChk(PreferenceUtil.getPref("KEY_GROUP_CODE1", getApplicationContext())));
		Common.Init(this, this);
	}

	/**
	 * Turns null, or the literal text "null" in any letter case, into an empty string; for
	 * example, "NULL" gives "" and "A12" is returned unchanged.
	 */
	String illiegalGrpCodeChk(String code) {
		if(code== null || code.toLowerCase().equals("null")) return "";
		return code;
	}

	@Override
	public void responseSuccess() {
		//テナントコード未登録の場合にはテナント登録へ遷移
		PreferenceUtil.putCheckCountrySelect(this, true);
		// An empty tenant code leads to tenant registration; otherwise the top menu opens. In both
		// cases this screen is finished after the launch.
		if(PreferenceUtil.getTenantCode(getApplicationContext()).equals("")) {
			Intent intent = new Intent(getApplication(), TenantInputActivity.class);
			startActivityForResult(intent, 0);
		} else {
		// トップ画面へ遷移
			Intent intent = new Intent(getApplication(), TopMenuActivity.class);
			startActivityForResult(intent, 0);
		}
		finish();
	}

	@Override
	public void responseBlockUser() {
		// The country-selection flag is stored here too, as in responseSuccess, before the exit
		// dialog is shown.
		PreferenceUtil.putCheckCountrySelect(this, true);
		ExitDialogFragment exitDialog = ExitDialogFragment.getInstance();
		exitDialog.show(getSupportFragmentManager(), "");

	}

	/**
	 * エラーダイアログ表示.
	 */
	private void showErrorDialog() {
		// Cancelable message dialog made of two joined strings, with an OK button that has no
		// listener.
		DialogData confirmData = new DialogData();
		confirmData.setMessage(new StringBuilder(getString(R.string.SysServerErr)).append("\n").append(getString(R.string.SysWave)).toString());
		confirmData.setPositiveLabel(getResources().getString(R.string.OK), null);
		confirmData.setCanceled(true);
		MySOSDialogFragment.newInstance(confirmData).show(this.getSupportFragmentManager(), "MySOSDialogFragment");

	}


}
