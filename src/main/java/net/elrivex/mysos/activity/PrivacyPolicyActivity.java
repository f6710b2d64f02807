/*
 * Shows the privacy policy page in a WebView, loaded from a resource base URL plus a language
 * string taken from the device locale and a trailing slash. The cache is cleared and caching is
 * turned off, so each load fetches the page from the network. A tapped link never loads inside the
 * WebView: http and https open in an external browser, tel opens the dialer, mailto opens a mail
 * app, and file or other links do nothing. When loading fails, or a retry is tapped while offline,
 * the WebView is hidden and an error panel with a retry button is shown.
 */
package net.elrivex.mysos.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.Util;

public class PrivacyPolicyActivity extends BaseFragmentActivity implements View.OnClickListener {

    private WebView mWebView;
    private LinearLayout mWebErr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.PrivacyPolicy);

        ImageButton btnBack = findViewById(R.id.img_back);

        btnBack.setOnClickListener(this);
        mWebView = this.findViewById(R.id.webView);
        mWebErr = this.findViewById(R.id.send_web_state);
        Button btnSndBack = this.findViewById(R.id.send_web_btn);
        btnSndBack.setOnClickListener(this);

        WebSettings webSettings = mWebView.getSettings();
        //JavaScriptを許可
        webSettings.setJavaScriptEnabled(true);
        //window優先オープンを許可
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //ピンチインピンチアウトで、画面表示を拡大・縮小する
        webSettings.setBuiltInZoomControls(true);
        //ズームコントローラを非表示
        webSettings.setDisplayZoomControls(false);
        //WebPageをデフォルト画面に合わせて拡大・縮小
        webSettings.setLoadWithOverviewMode(true);
        //画面の大きさに合わせてコンテンツを合わせる
        webSettings.setUseWideViewPort(true);
        //スクロールバーをフェードアウトさせる
        mWebView.setScrollbarFadingEnabled(true);

        //キャッシュをクリア
        mWebView.clearCache(true);
        // With LOAD_NO_CACHE added to the cleared cache, both the first load and later reloads go
        // to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //ページ内リンクタップ時のイベントをフック
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // A file link matches this outer test but not the inner one, so it opens nothing
                // and, through the final return, is not loaded either.
                if ("file".equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        Util.openBrowser(PrivacyPolicyActivity.this,url);
                    }
                } else {
                    // tel:やmailto:などの処理
                    try {
                        // Only tel and mailto are passed to other apps; any other scheme is
                        // ignored, and ActivityNotFoundException is caught when no app can handle
                        // the link.
                        if (url.startsWith("tel:")) {
                            Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(telIntent);
                        } else if (url.startsWith("mailto:")) {
                            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            startActivity(mailIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        // 対応するアプリがない場合は何もしない
                    }
                }
                // Returning true for every URL keeps the WebView on the policy page; links are
                // never followed inside it.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // If the device is still connected, this only makes the WebView visible again and
                // the error panel stays hidden.
                checkConnectedDisplay();

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        String locale = Common.convLangStr(Common.getLocale(this));

        String url = this.getString(R.string.privacy_policy_uri) + locale + "/";

        // プライバシーポリシー
        mWebView.loadUrl(url);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_back) {
            this.finish();
        } else if (id == R.id.send_web_btn) {
            // The page is reloaded only when connected; offline, the error panel stays.
            if (this.checkConnectedDisplay()) {
                // Web再表示
                mWebView.reload();
            }
        }

    }

    /**
     * Switches between the WebView and the error panel, so only one of them is visible, and
     * returns whether the device is connected.
     */
    private boolean checkConnectedDisplay() {
        if (!Util.isConnected(this)) { // エラー
            mWebView.setVisibility(View.GONE);
            mWebErr.setVisibility(View.VISIBLE);
            return false;
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mWebErr.setVisibility(View.GONE);
        }
        return true;
    }

}
