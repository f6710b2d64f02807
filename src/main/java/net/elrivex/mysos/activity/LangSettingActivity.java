/*
 * Lets the user pick the app language from a radio group, preselecting the button that matches the
 * current locale. Pressing save maps the checked button to a language code, applies it locally
 * through Common.setLocale and sends it to the server through WebAPI.Language. Only when the
 * response passes CheckStatus are both the application and activity locales refreshed, a tracking
 * event sent and the screen closed; on error the message is shown in the newly chosen language.
 * radioGroup is assigned near the end of onCreate, and the save listener reads it only when
 * clicked.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;

import org.json.JSONObject;

public class LangSettingActivity extends BaseFragmentActivity {

	private RadioGroup radioGroup;
	/**
	 * Kept so the anonymous WebAPI listener can pass this activity to setEndActivity on error.
	 */
	private BaseFragmentActivity me = null;
	/**
	 * Set by the save handler and read again by onError, so the error is shown in the language
	 * just chosen.
	 */
	private String newLang = "";

	public String strGet(int resId) {
		return Common.getString(resId, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;

		try {
			setContentView(R.layout.langsetting);
		} catch(Exception e) {
			LogEx.e("Debug", e.getMessage());
		}

		((TextView) findViewById(R.id.title)).setText(strGet(R.string.LanguageSetting));
		((ImageButton) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.footer_button_layout).setVisibility(View.GONE);
		TextView newSaveButton = (TextView) findViewById(R.id.new_save_button);
		newSaveButton.setVisibility(View.VISIBLE);
		newSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newLang = "pt";
				// Every case, default included, assigns a code; an unchecked group returns -1 and
				// falls to the default, Japanese.
				switch(radioGroup.getCheckedRadioButtonId()) {
					case R.id.radio_en:
					{
						newLang = "en";
						break;
					}
					case R.id.radio_ch:
					{
						newLang = "zh-cn";
						break;
					}
					case R.id.radio_chzw:
					{
						newLang = "zh-tw";
						break;
					}
					case R.id.radio_ja:
					{
						newLang = "ja";
						break;
					}
					case R.id.radio_de:
					{
						newLang = "de";
						break;
					}
					case R.id.radio_es:
					{
						newLang = "es";
						break;
					}
					case R.id.radio_fr:
					{
						newLang = "fr";
						break;
					}
					case R.id.radio_it:
					{
						newLang = "it";
						break;
					}
					case R.id.radio_ko:
					{
						newLang = "kr";
						break;
					}
					case R.id.radio_pt:
					{
						newLang = "pt";
						break;
					}
					default:
					{
						newLang = "ja"; //不明な言語はデフォルは日本語にする
						break;
					}
				}

				// The locale is applied before the request is sent, so the local setting changes
				// even if the server call then fails.
				Common.setLocale(newLang, LangSettingActivity.this);

				final WebAPI webApi = new WebAPI(LangSettingActivity.this);
				webApi.responseListener = new WebAPI.ResponseListener() {
					@Override
					public void onResponse(WebAPI.WebAPIs WebAPI, JSONObject response) {
						try {
							// A failed status returns early, leaving the screen open and skipping
							// the locale refresh and tracking.
							if (!webApi.CheckStatus(response)) {
								return;
							}
							Common.UpdateLocale(getApplicationContext());
							Common.UpdateLocale(LangSettingActivity.this);

							WebView webview = new WebView(getApplicationContext());
							webview.destroy();

							Common.sendTrackingEvent(LangSettingActivity.this, Constants.TRACKING_NAME.LANGUAGE_SETTING_CAT_STR, "", Constants.TRACKING_NAME.LANGUAGE_SETTING_LAB_STR);

							finish();
						} catch (Exception e) {
							LogEx.d("MySOS", Log.getStackTraceString(e));
						}
					}

					@Override
					public void onError(WebAPI.WebAPIs WebAPI, ErrorResponse error) {
						try {
							webApi.ShowError(error, newLang);
							webApi.setEndActivity(me);
						} catch (Exception e) {
							LogEx.d("MySOS", Log.getStackTraceString(e));
						}
					}

					@Override
					public void onCancel(JSONObject response) {

					}
				};

				webApi.Language(newLang);
				// The result is set as soon as the request is sent, without waiting for the
				// response.
				setResult(Activity.RESULT_OK);
			}
		});
		newSaveButton.setText(R.string.Save);

		((Button) findViewById(R.id.btn_false)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);

		// These three buttons are made visible here, whatever visibility the layout gives them.
		findViewById(R.id.radio_ch).setVisibility(View.VISIBLE);
		findViewById(R.id.radio_chzw).setVisibility(View.VISIBLE);

		findViewById(R.id.radio_ko).setVisibility(View.VISIBLE);

		// The ifs are independent but all test one language value, so at most one check call runs;
		// an unmatched language leaves the checked state to the layout.
		Locale locale = Common.getLocale(this);
		if("de".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_de);
		}
		if("en".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_en);
		}
		if("es".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_es);
		}
		if("fr".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_fr);
		}
		if("it".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_it);
		}
		if("ja".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_ja);
		}
		if("pt".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_pt);
		}
		if("zh".equals(locale.getLanguage())) {
			// Chinese is split on the full locale string: zh_CN selects simplified, and anything
			// else under zh, such as zh_TW or a bare zh, selects traditional.
			if("zh_CN".equals(locale.toString())) {
				radioGroup.check(R.id.radio_ch);
			} else {
				radioGroup.check(R.id.radio_chzw);
			}
		}

		if("ko".equals(locale.getLanguage())) {
			radioGroup.check(R.id.radio_ko);
		}
	}
}
