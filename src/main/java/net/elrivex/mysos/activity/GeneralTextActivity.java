/*
 * Shows a title and a body text on a screen with a back button. The text comes either from a
 * preset number or from a title resource id and a body string in the extras. onCreate sets
 * titleNameNo and mainText, and onResume writes them into the views.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.elrivex.mysos.R;

/**
 * テキスト表示共通クラス
 *
 */
public class GeneralTextActivity extends BaseFragmentActivity implements View.OnClickListener{

	public static final String PRESET_TEXT_NO = "PRESET_TEXT_NO";		// IntentKey テキストNo.
	public static final String KEY_TITLE = "KEY_TITLE";					// IntentKey タイトル
	public static final String KEY_MAIN_STRING = "KEY_MAIN_STRING";		// IntentKey 本文

	public static final int MYSOS_REGIST_TXT = 1;

	/**
	 * Holds a string resource id, passed to setText(int) in onResume.
	 */
	int titleNameNo = 0;
	String mainText = "";
	private TextView tView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);

		View imgBtn = this.findViewById(R.id.img_back);
		imgBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				finish();
			}
		});

		tView = (TextView)findViewById(R.id.text1);
		Intent intent = getIntent();

		if (intent.hasExtra(GeneralTextActivity.PRESET_TEXT_NO)) {
			setPresetData(intent);
		} else {
			// Without a title extra, R.string.Information is used; a missing body extra leaves
			// mainText null.
			titleNameNo = intent.getIntExtra(GeneralTextActivity.KEY_TITLE, R.string.Information);
			mainText = intent.getStringExtra(GeneralTextActivity.KEY_MAIN_STRING);
		}
	}

	@Override
	public void onResume() {
		
		((TextView)findViewById(R.id.title)).setText(this.titleNameNo);
		super.onResume();

		tView.setText(mainText);

	}
	
	private void setPresetData(Intent intent) {

		// A missing preset gives -1; that, like any unknown number, leaves the defaults unchanged.
		int presetNo = intent.getIntExtra(PRESET_TEXT_NO, -1);
		switch (presetNo) {
		case MYSOS_REGIST_TXT:
			titleNameNo = R.string.TeamID005;
			
			// Preset 1 body is a blank line followed by three strings, each ending in a newline.
			String strRet1 = "\n" + getString(R.string.TeamID006) + "\n";
			String strRet2 = getString(R.string.TeamID008) + "\n";
			String strRet3 = getString(R.string.TeamID010) + "\n";
			
			mainText = strRet1 + strRet2 + strRet3;
			
			return;
		default:
			return;
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}		
	}
}
