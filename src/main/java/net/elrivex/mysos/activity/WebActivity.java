/*
 * Shows one of three things in a WebView, chosen from the launching intent's extras in this order:
 * an image wrapped in an HTML template, a given HTML string, or a URL. Loading waits for the first
 * window focus change after each resume, because imageViewbefore needs the WebView's measured
 * width and height to fit the image. imageViewbefore leaves the filled template and an initial
 * scale in fields that htmlView then loads. Two taps inside the view within DOUBLE_TAP_INTERVAL
 * toggle the zoom, and with no network a dialog offers OK, which closes the activity.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.util.Util;

public class WebActivity extends BaseFragmentActivity implements View.OnClickListener {
	public static final String KEY_URI = "KEY_URI";
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_IMAGE_HTML_STRING = "KEY_IMAGE_HTML_STRING";
	public static final String KEY_IMAGE_NAME = "KEY_IMAGE_NAME";
	public static final String KEY_HTML_IMAGE = "KEY_HTML_IMAGE";
	public static final String KEY_HTML_STRING = "KEY_HTML_STRING";

	/**
	 * Cleared in each onResume, so the next focus change calls htmlView once, when the views have
	 * their laid-out sizes.
	 */
	boolean firstFocus = false;

	private WebView webView;
	/**
	 * Initial scale percent and filled HTML for the image case; imageViewbefore sets both and
	 * htmlView reads them, leaving 1 and empty when no image file name is given.
	 */
	int vInfoScaleInfo = 0;
	String vInfoHtmlStr = "";

	/**
	 * Percent of the view an image fills: a 1080-wide view and a 2160-wide image give
	 * (1080/2160)*97 = 48.5, truncated to scale 48.
	 */
	static final int	SCALE_VALUE				=97;
	long beforeTapTime	= 0;
	static final int DOUBLE_TAP_INTERVAL = 300;

	/**
	 * Set only in the image case; dispatchTouchEvent subtracts it from both the tap Y and the view
	 * height, and it stays 0 otherwise.
	 */
	int					heightOffset		=0;
	boolean				zoomTgl				=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		Intent intent = getIntent();
		int title = intent.getIntExtra(KEY_TITLE, R.string.Settings);
		String gaTrackingData = "";

		// Only the operating manual title maps to a tracking name; any other title sends the
		// initial value.
		if (title == R.string.OperatingManual) {
			gaTrackingData = Constants.TRACKING_NAME.OPERATION_MANUAL_STR;
		}
		Common.sendTrackingData(this, gaTrackingData);

		if (!Util.isConnected(WebActivity.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
			builder.setMessage(R.string.ERR00002);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
	}

	@Override
	public void onResume() {
		Intent intent = getIntent();
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(intent.getIntExtra(KEY_TITLE, R.string.Settings));
		super.onResume();

		firstFocus = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!firstFocus) {
			htmlView();
			firstFocus = true;
		}

	}

	private void htmlView() {
		webView = (WebView) findViewById(R.id.webView);
		int imageFlg					= 0;

		Intent intent = getIntent();
		Uri uri = intent.getParcelableExtra(KEY_URI);
		String htmlString = intent.getStringExtra(KEY_HTML_STRING);
		String defaultHtmlStr			=	intent.getStringExtra(KEY_IMAGE_HTML_STRING);
		String defaultHtmlImg			=	"";

		// Only one source is used: the image template when KEY_IMAGE_HTML_STRING is present, else
		// the HTML string, else the URI. With none of them a toast is shown and the activity
		// finishes before any setting is applied.
		if(defaultHtmlStr!=null){			//	画像イメージ表示 ＝
			defaultHtmlImg				=	intent.getStringExtra(KEY_HTML_IMAGE);
			imageFlg					=	1;		//	画像データ指定
			imageViewbefore(intent,defaultHtmlStr);	//　画像イメージ表示HTML文字列設定
		}else if (htmlString != null || uri != null) {
		} else {
			Toast.makeText(getApplicationContext(), R.string.URLError, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		findViewById(R.id.img_back).setOnClickListener(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAllowContentAccess(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setBlockNetworkLoads(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDatabaseEnabled(false);
		webSettings.setDomStorageEnabled(false);
		webSettings.setGeolocationEnabled(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setJavaScriptEnabled(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);

		// Setting a client keeps link taps inside this WebView; the override returns the default
		// result, so the WebView loads the URL itself.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		if(imageFlg==1){										//	画像イメージ指定あり =
			WindowManager manager	=	(WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display			=	manager.getDefaultDisplay();
			Point disp				=	new Point();

			display.getSize(disp);
			// For example, a 1920-pixel display, a 1500-pixel WebView and a 150-pixel header give
			// an offset of 270.
			heightOffset			=	disp.y -	webView.getHeight() - findViewById(R.id.include_header_back_layout).getHeight();

			webSettings.setJavaScriptEnabled(true);

			// The image case turns off the wide viewport and starts at the computed percent
			// instead; the KEY_HTML_IMAGE extra becomes the base URL for the template's relative
			// references.
			webSettings.setUseWideViewPort(false);
			webView.setInitialScale(vInfoScaleInfo);
			webView.loadDataWithBaseURL(defaultHtmlImg, vInfoHtmlStr,"text/html", "UTF-8", null);
		}else if (htmlString != null) {									//	WEB画面表示 =
			webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
		}else{
			webView.loadUrl(uri.toString());
		}
	}

	/**
	 * Fits the image at the KEY_IMAGE_NAME path into the WebView, then fills defaultHtmlStr with
	 * String.format. The arguments go in this order: left margin, top margin, width, height, file
	 * URI, rotation, scaleRota, and the template's placeholders must match that order.
	 */
	private void imageViewbefore(Intent intent, String defaultHtmlStr) {
		vInfoHtmlStr	=	"";
		vInfoScaleInfo	=	1;

		int webW		=	webView.getWidth();
		int webH		=   webView.getHeight();
		int imageW;
		int imageH;

		int marginL;
		int marginT;

		String fileName	=	intent.getStringExtra(KEY_IMAGE_NAME);

		int rotaion		=	0;
		int scaleRota	=	0;

		if(fileName == null || fileName.isEmpty()){		//	画像データ無し
			return;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(fileName, opts);

		imageW	=	opts.outWidth;
		imageH	=	opts.outHeight;

		ExifInterface exifInterface;
		int exifOrientation;
		try{
			exifInterface	=	new ExifInterface(fileName);
		}catch (IOException e) {
			exifInterface	=	null;
		}

		if(exifInterface!=null){
			exifOrientation	=	exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		}else{
			exifOrientation	=	0;
		}

		// For 90 and 270 the width and height swap so the fit uses the displayed shape; they pass
		// rotation 90 and 270 respectively, both with -1. Every other orientation is left unrotated.
		switch (exifOrientation){
			case ExifInterface.ORIENTATION_ROTATE_90: {				//	90
				int sv		=	imageW;
				imageW		=	imageH;
				imageH		=	sv;

				rotaion		=	90;
				scaleRota	=	-1;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_270: {			//	270
				int sv		=	imageW;
				imageW		=	imageH;
				imageH		=	sv;

				rotaion		=	270;
				scaleRota	=	-1;
				break;
			}
		}

		if(imageW >= imageH){              			// 		画面幅パターン
			vInfoScaleInfo	=   (int) (((float)webW / (float)imageW) * (float) SCALE_VALUE);
		}else{                                                		//		画面高さパターン
			vInfoScaleInfo	=   (int) (((float)webH / (float)imageH) * (float) SCALE_VALUE);
		}

		// The ratio comes from the truncated integer scale, so the margins match the scale the
		// WebView really gets.
		float	prcnt			=	(float)vInfoScaleInfo / (float)SCALE_VALUE;		//	Percent
		float	dMarginL		=	((float)webW - (float)imageW * prcnt) / 2.0f;
		float	dMarginT		=	((float)webH - (float)imageH * prcnt) / 2.0f;

		if(dMarginL < 0.0f){
			dMarginL			=   0.0f;
		}

		// Dividing by the ratio turns screen pixels into unscaled page pixels: a 1000x1500 view
		// and a 4000x3000 image give scale 24, a ratio of about 0.247, and margins of 20 left and
		// 1531 top.
		marginL		=	(int) (dMarginL / prcnt);
		marginT		=	(int) (dMarginT / prcnt);

		Uri fileUri	=	Uri.fromFile(new File(fileName));
		vInfoHtmlStr	=	String.format(defaultHtmlStr,marginL,marginT,imageW,imageH,fileUri.toString(),rotaion,scaleRota);

	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_back:
				finish();
				break;

			}
		}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();

		// Only the release of a touch counts as a tap; every event still reaches super, so the
		// WebView scrolls and zooms as usual.
		if(action != MotionEvent.ACTION_UP){
			return super.dispatchTouchEvent(ev);
		}

		float tx				=	ev.getX();
		float ty				=	ev.getY() - heightOffset;

		float wx				=	webView.getX();
		float wy				=	webView.getY();
		float wwid				=	webView.getWidth();
		float whet				=	webView.getHeight()-heightOffset;

		if(tx<wx||tx>(wx+wwid)||ty<wy||ty>(wy+whet)){		//	表示領域外

		}else{																				//	表示領域内
			// A second tap within 300 ms toggles three zoom steps; the tap time isn't renewed on
			// that second tap, so a third tap in the same window toggles again.
			if(beforeTapTime + DOUBLE_TAP_INTERVAL >= System.currentTimeMillis()){
				if(zoomTgl){
					webView.zoomIn();webView.zoomIn();webView.zoomIn();
					zoomTgl		=false;
				}else{
					webView.zoomOut();webView.zoomOut();webView.zoomOut();
					zoomTgl		=true;
				}
			}else{
				beforeTapTime	=	System.currentTimeMillis();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

}
