/*
 * Displays the bundled license notice HTML from the app assets in a WebView. It is scaled so that
 * a 720-pixel-wide screen shows it at 100%, with zoom allowed, and with JavaScript, DOM storage,
 * the database, geolocation and caching turned off.
 */
package net.elrivex.mysos.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.elrivex.mysos.R;

/**
 * オープンソースライセンスの表示
 */

public class OpensourceLicenseActivity extends BaseFragmentActivity {

    /**
     * Reference screen width in pixels for the initial scale.
     */
    public static final double BASIC_PIXEL = 720.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opensourcelicense);
        WebView mWebView = (WebView)findViewById(R.id.webView);
        // 「assets/filename.xxx」の部分は、
        // 「file:///android_asset/filename.xxx」と書く。
        mWebView.loadUrl("file:///android_asset/NOTICE.html");

        Display mDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        mDisplay.getSize(point);

        //デバイスの幅が720pxの場合、100%でWebViewに表示する。
        int result = (int) (point.x / BASIC_PIXEL * 100);

        // Scale percent = screen width / 720 * 100, cut to an int: a 1080 px width gives 150 and a
        // 540 px width gives 75.
        mWebView.setInitialScale(result);

        WebSettings settings = mWebView.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(false);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // A touch outside the window closes the screen, which applies when the activity is shown
        // as a floating window.
        setFinishOnTouchOutside(true);
    }

}
