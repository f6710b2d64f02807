/*
 * Shows in a WebView either a page from a KEY_URI extra or a file named by SET_VIEW_FILE. PDFs are
 * first downloaded into app storage and opened with the bundled pdf_js viewer, while other names
 * load from the web or the app assets. execWebView picks the path; for KEY_URI with
 * LANGUAGE_JP_EN_ONLY it also keeps the clinic and study ids and shows a button. That button asks
 * WebAPI.GetDICOMKey for a fresh URL and reloads it through execWebView in this same activity. A
 * progress dialog covers KEY_URI loads until the page reaches 100 percent, and the WebView is
 * paused, resumed and finally destroyed along with the activity.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dialog.ProgressDialogFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivityEx extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Set to the running instance at the end of onCreate and cleared in onStop once the activity
	 * is finishing.
	 */
	private static WebViewActivityEx meActivity		= null;
	public static final String SET_VIEW_FILE		= "SET_VIEW_FILE";
	public static final String PDF_FILE				= "/contract.pdf";
	public static final String TITLE_MSG			= "TITLE_MSG";

	public static final String LANGUAGE_JP_EN_ONLY	= "LANGUAGE_JP_EN_ONLY";		//	日本語、英語のみ

	private WebView webView							= null;
	TextView						textView		=	null;
	String							dspFile			=	"";
	int								loadFailCt		=	0;
	static private final int		MAX_LOAD_FAIL_COUNTER	=2;

	boolean							swPDF			=	false;		//	PDF表示中か
	boolean							pdfFirst		=	false;		//	PDFが初期表示状態か判定

	private static final String DOWN_LOAD_FILE						= "terms.pdf";
	public static final String PDF_EXT								= ".pdf";
	/**
	 * Asset path of the pdf.js viewer; the downloaded file's path goes after file=.
	 */
	static final String PDF_VIEWER_URL								= "/pdf_js/web/viewer.html?file=";
	private static final String DOWN_LOAD_FOLDER					= "/dataFolde";
//	---	所見再取得用 ---
	View							redrawBtn	=	null;
	/**
	 * Ids read from the first KEY_URI intent and reused by every redraw request.
	 */
	String							selectedClinicId			= null;
	String							selectedClinicName			= null;
	String							selectedStudyinstanceUid	= null;
	WebAPI							callGetDICOMKey				= null;
	/**
	 * Set before a redraw reload, so execWebView keeps the saved ids and button instead of reading
	 * them from the redraw intent, which doesn't carry those extras.
	 */
	boolean							redrawFlg	=	false;
	/**
	 * Shared with the download thread: fileDownLoad sets url and destFile before starting it, and
	 * the runnable clears itself and handle when done.
	 */
	Thread							handle		=	null;
	Runnable						runnable	=	null;
	URL								url			=	null;
	File							destFile	=	null;
	private final int				READ_TIMEOUT	= 5000;	// msec
	private final int				CONNECT_TIMEOUT	= 30000;// msec
	private final int				BUFFER_SIZE		= 4096;
	private byte[] buf = new byte[BUFFER_SIZE];

	ProgressDialogFragment progress	=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_ex);

		textView = (TextView)findViewById(R.id.title);

		webView = (WebView)findViewById(R.id.webView);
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
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);

		findViewById(R.id.img_back).setOnClickListener(this);
		// The progress shown for a KEY_URI page closes once the page has loaded.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) hideProgress();
			}
		});

		loadFailCt	=	0;
		webViewStartSender();

		meActivity	=	this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(isFinishing()){
			meActivity = null;
		}
	}

	private void webViewStartSender() {
		WebAPI mWebAPI = new WebAPI(this);
		mWebAPI.setEndActivity(this);
		Intent inIntent = getIntent();
		execWebView(mWebAPI, inIntent);
	}

	/**
	 * Any exception in either branch finishes the activity and logs the stack trace, such as a
	 * missing SET_VIEW_FILE extra failing at substring or a null KEY_URI.
	 */
	private void execWebView(WebAPI mWebAPI, Intent inIntent) {
		try {
			webView.clearCache(true);
			if (inIntent.hasExtra("KEY_URI")) {

				if (inIntent.hasExtra(LANGUAGE_JP_EN_ONLY)) {
					//	言語制限
					Context context = getApplicationContext();
					chkJapanLanguage(context);

					if (!redrawFlg) {
						selectedClinicId            = inIntent.getStringExtra("KEY_SELECT_NO");
						selectedClinicName          = inIntent.getStringExtra("KEY_SELECT_NAME");
						selectedStudyinstanceUid    = inIntent.getStringExtra("KEY_SELECT_STUDY_INSTANCE_UID");
						setRedrawBtn(findViewById(R.id.rescue_update_Button));
					}
				}

				showProgress();											//	Progress Show!

				Uri uri = inIntent.getParcelableExtra("KEY_URI");
				webView.loadUrl(uri.toString());

			} else {
				Environment.getExternalStorageDirectory();
				String b;
				String urlPath;

				dspFile				=	inIntent.getStringExtra(SET_VIEW_FILE);
				// Extension test on the last four characters, lowercased so .PDF matches too.
				b					=	TextUtil.right(dspFile, 4);									//	後ろ４文字格納
				b					=	b.toLowerCase();

				dspFile.substring(0,1).equals("/");										//	urlPath判定ダミー
				if(PDF_EXT.equals(b)){																							//	PDF形式
					// For a URL ending in /terms.pdf, the file lands at files/dataFolde/terms.pdf
					// and the viewer URL gets that absolute path after file=.
					urlPath			=	"file:///android_asset"+PDF_VIEWER_URL;
					String	dwLoad	=	fileDownLoad(dspFile,null);						//	ファイルダウンロード
					urlPath			+=	 dwLoad;
					swPDF			=	true;
					pdfFirst		=	false;
				}else{
					// Names starting with http load as given; any other name is prefixed with the
					// asset root, and one shorter than four characters throws into the catch
					// below.
					if(dspFile.substring(0, 4).equals("http"))	urlPath = dspFile;
					else										urlPath = "file:///android_asset" + dspFile;
					swPDF			=	false;
				}
				webView.loadUrl(urlPath);
			}
		} catch (Exception e) {
			finish();
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	/**
	 * Only the first non-null view is shown and wired; later calls change nothing.
	 */
	private void setRedrawBtn(View inView) {

		if (inView == null)	return;

		if ( ( redrawBtn == null ) && ( inView != null ) ) {
			redrawBtn	=	inView;
			redrawBtn.setVisibility(View.VISIBLE);

			//	参照渡しは出来ないのでローカル変数に蓄える
			WebViewActivityEx me = this;

			redrawBtn.setOnClickListener(new View.OnClickListener()	{
				@Override
				public void onClick(View v) {
					callGetDICOMKey									= new WebAPI(getApplicationContext());
					callGetDICOMKey.responseListener				= new WebAPI.ResponseListener()
					{

						@Override
						public void onResponse(WebAPI.WebAPIs method, JSONObject inObject) {
							String status	=	"";
							try {
								// A missing or malformed status leaves it empty, so only status 0
								// reloads; errors and cancels do nothing.
								status		=	inObject.getJSONObject("status").getString("status");
							} catch (Exception e) {
							}
							if ( status.equals("0") == true )
							{

								Uri uri	=	null;
								try {
									uri	=	Uri.parse(inObject.getString("url"));
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
								// The intent is never started: execWebView loads it into this
								// activity, and since onResume reads getIntent, its TITLE_MSG
								// doesn't change the title. If url is missing, uri stays null and
								// execWebView's catch finishes the activity.
								Intent intent	=	new Intent(getApplicationContext(),WebViewActivityEx.class);
								intent.putExtra("KEY_URI", uri);
								intent.putExtra(WebViewActivityEx.TITLE_MSG, getString(R.string.InspectionImage) );
								intent.putExtra(LANGUAGE_JP_EN_ONLY, LANGUAGE_JP_EN_ONLY);
								WebAPI	mWebAPI	=	new WebAPI((Activity) me);

								redrawFlg		=	true;

								execWebView(mWebAPI, intent);
							}
						}

						@Override
						public void onCancel(JSONObject inObject) {
						}

						@Override
						public void onError(WebAPI.WebAPIs method,
											ErrorResponse errorResponse) {
						}
					};
					// The refresh listener repeats the same GetDICOMKey call with the saved ids.
					callGetDICOMKey.refreshTokenListener = inAPICode ->
							callGetDICOMKey.GetDICOMKey(selectedClinicId, selectedStudyinstanceUid);
					callGetDICOMKey.GetDICOMKey(selectedClinicId,selectedStudyinstanceUid);

				}


			});
		}
	}

	@Override
	public void onResume() {
		String	inMess =	getIntent().getStringExtra(TITLE_MSG);
		if(inMess!=null && !inMess.isEmpty()){
			textView.setText(inMess);
		}else{
			textView.setText(R.string.TermsofUse);
		}
		super.onResume();
		if (webView != null) {
			// WebView timers are process-wide, so resumeTimers and pauseTimers affect every
			// WebView in the app.
			webView.resumeTimers();
			webView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.pauseTimers();
			webView.onPause();
		}
		if (isFinishing()) {
			// Destroyed only when finishing; setting it to null keeps later lifecycle callbacks
			// off the destroyed view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event);
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
		finish();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	//	--- ファイルダウンロード
	@SuppressWarnings("null")
	private String fileDownLoad(String inUrl,String inName) {
		// Makes the dataFolde folder under getFilesDir and names the file after the last URL path
		// segment, so a file part /docs/terms.pdf gives terms.pdf, then downloads on a new thread.
		// Returns "" if the folder or URL fails; otherwise it returns the path even when the
		// download itself failed.
		File outFileDir =								getFilesDir();			//	ファイル保存フォルダ
		File outFile	=								new File(outFileDir.getAbsolutePath()+DOWN_LOAD_FOLDER);				//	更にフォルダ指定

		if (!outFile.exists()) {
			if(!outFile.mkdir()){
				return "";
			}
		}

		try {
			url = new URL(inUrl);

			if(inName==null){
				String [] tempStrs	=	url.getFile().split("/");			//	URLからファイル名を含んだテンポラリを作成

				inName	=	tempStrs[tempStrs.length-1];

			}
			destFile = new File(outFile,inName);

		} catch (MalformedURLException e2) {
			e2.printStackTrace();
			return "";
		}

		runnable = new Runnable() {
			@Override
			public void run() {
				downLoadFile(url, destFile);
				runnable = null;
				handle = null;
			}
		};

		// Android rejects network calls on the main thread, so the copy runs on its own thread;
		// join then makes this method block until it ends.
		handle = new Thread(runnable);
		handle.start();
		try {
			handle.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return	((outFile.toString()) + "/" + inName);
	}

	/**
	 * Streams the response into inDestFile in BUFFER_SIZE chunks; a failed write deletes the
	 * partial file, and every IOException is printed and swallowed, so callers can't tell that a
	 * download failed.
	 */
	private void downLoadFile(URL inUrl, File inDestFile){
		try {
			URLConnection urlConnection = inUrl.openConnection();

			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

			// Skips the download unless the server copy is newer. A missing local file is always
			// fetched.
			if (inDestFile.exists() && urlConnection.getLastModified() <= inDestFile.lastModified()) return;
			try (InputStream		is			= urlConnection.getInputStream();
				 BufferedInputStream bis		= new BufferedInputStream(is, BUFFER_SIZE)) {
				try (FileOutputStream fileOutputStream = new FileOutputStream(inDestFile)) {
					while (true) {
						int realSize = bis.read(buf);
						if (realSize == -1) {
							break;
						}
						fileOutputStream.write(buf, 0, realSize);
					}
				} catch (IOException e) {
					inDestFile.delete();
					throw e;
				}
			}

			// Stamping the server time makes the next freshness check compare like with like; with
			// no Last-Modified header both times are 0, and from then on an existing copy is kept.
			inDestFile.setLastModified(urlConnection.getLastModified());

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//------------------------  URLをロードする為、Progressバーを設定する。

	private void showProgress()
	{
		// At most one dialog at a time; the WebView background is set to gray while it shows.
		if ( progress == null )
		{
			webView.setBackgroundColor(Color.GRAY);
			progress = new ProgressDialogFragment();
			showDialogFragment(progress, "");
		}
	}

	private void hideProgress()
	{
		// Does nothing when no dialog is shown, so repeated 100 percent reports from later pages
		// have no effect.
		if ( progress != null )
		{
			progress.dismiss();
			progress = null;
		}

	}

}
