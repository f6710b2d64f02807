/*
 * Shows an external login page in a WebView, catches the redirect to the app's login-result URI,
 * pulls the authorization code out of that redirect and sends it to the server through WebAPI.
 * onCreate sets the NG result and setWebLoading turns the connect switch off before loading, so
 * the screen ends as NG with the switch off unless the server call succeeds. On success the
 * callback changes the result to OK, turns the switch on and clears the stored URL. Back presses
 * step through the WebView history before the screen closes.
 */
package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * OMRON連携設定画面
 */
public class OmronLoginActivity extends BaseFragmentActivity {
	//ログイン成功・失敗
    public static final int RESULT_OMRON_LOGIN_OK = 30;
    public static final int RESULT_OMRON_LOGIN_NG = 31;

    /**
     * Intent extra keys: the caller passes the page URL and the value sent as the X-AppId header.
     */
    public static final String OMORON_CONNECT_URI = "OMRON_URI";
    public static final String OMORON_CONNECT_APP_ID = "OMRON_APP_ID";
    
    //画面項目
	private WebView mWebView;

	/**
	 * 画面生成
	 * @param savedInstanceState 保持データ
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omron_login);

        // webviewの取得
        mWebView = (WebView) findViewById(R.id.omron_web);
    	
        // result NG
        setResult(RESULT_OMRON_LOGIN_NG);
        
        //初期表示処理
        setWebLoading();
    }
    
	/**
	 * 戻るボタン
	 */
	@Override
	public void onBackPressed() {
		// Steps back inside the WebView first so a multi-page login is not abandoned; only on the
		// first page does the activity close, keeping the NG result set in onCreate.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
    
	/**
	 * 初期表示処理
	 */
    private void setWebLoading() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        // UIを調整
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
    	
        String url = getIntent().getStringExtra(OMORON_CONNECT_URI);
        
        Map<String, String> httpHeaderMap = new HashMap<>();
        // The app id is sent only as a header on this first loadUrl request, not on later
        // navigations.
        String appId = getIntent().getStringExtra(OMORON_CONNECT_APP_ID);
        
        httpHeaderMap.put("X-AppId", appId);

        // 連携スイッチをOFFにする
        PreferenceUtil.setOmronConnectSwitch(this, false);

        // ページロード後のコールバックを処理するWebViewClientを指定
        mWebView.setWebViewClient(new WebViewClient() {
            //判定処理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation whose URL starts with the login-result URI is handled here instead
                // of loaded. The code is the text between "code=" and "&state", e.g.
                // "…?code=abc&state=x" gives "abc" (started + 5 skips "code="). The redirect must
                // contain both markers in that order for substring to succeed. Returning true
                // stops the WebView from loading it; other URLs return false and load normally.
                if (url.startsWith(getString(R.string.omuron_login_uri))) {
                	int started = url.indexOf("code=");
                	int finished = url.indexOf("&state");
                	String code = url.substring(started + 5,finished);

                	CallOmronFlg(code);
                	return true;
                }
                return false;
            }
        });

        //URLの呼出
        mWebView.loadUrl(url,httpHeaderMap);
    }
    
    /**
     * コード送信処理
     * @param code コード
     */
    private void CallOmronFlg(final String code) {
    	// On success, onResponse sets OK, turns the switch on, clears the stored URL and finishes.
    	// On error, onError shows the error and finishes with the NG result and switch state left
    	// by setWebLoading.
    	WebAPI webApi = new WebAPI(this);

        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs Api, JSONObject jsonObject) {
            	setResult(RESULT_OMRON_LOGIN_OK);
            	// 同期ON
                PreferenceUtil.setOmronConnectSwitch(OmronLoginActivity.this, true);
                PreferenceUtil.setOmronUrl(OmronLoginActivity.this,"");
                // 終了
                finish();
            }

            @Override
            public void onError(WebAPI.WebAPIs Api, ErrorResponse error) {
            	webApi.ShowError(error);
            	// 終了
            	finish();
            }

            @Override
            public void onCancel(JSONObject cancelResult) {}
        };
        webApi.SetOmronLogin(code);

    }
}
