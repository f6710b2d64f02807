package net.elrivex.mysos.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.ValidationUtil;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WebFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebFragment extends Fragment {
    /**
     * Used as the log tag and returned by getName.
     */
    private static final String NAME = WebFragment.class.getSimpleName();
    protected static final String ARG_PARAM_URL = "web_param_url";
    protected static final String ARG_PARAM_HEADER= "web_param_header";
    private static final String KEY_HTTP_HEADER_XAPPID = "X-AppId";
    private static final String SCHEME_CALLBACK = "callback://";

    /**
     * May hold either a URL or HTML markup; load decides which by validating it.
     */
    protected String mUrl;
    /**
     * When true, load skips the URL check and always goes through loadUrlAddHeaders.
     */
    protected boolean isHeader;
    protected ResponseListener mListener;

    /**
     * Defaults are JavaScript on, zoom off, overview on, scrollbar fading off and error client on.
     */
    private boolean webSettingJavascript = true;
    private boolean webSettingZoom = false;
    private boolean webSettingOverview = true;
    private boolean webSettingScroll = false;
    /**
     * When false, no WebViewClient is installed, so callback links, listener notifications and the
     * error overlay all stay inactive.
     */
    private boolean webSettingError = true;

    protected WebView mWebView;
    protected RelativeLayout mWebErr;
    protected Button btnReWeb;

    /**
     * 本Fragmentの生成メソッド.
     *  ・WebViewに読み込むURL
     *  ・WebViewにHTTPヘッダを付与するかのフラグ
     *
     * @param url   WebViewに読み込むURL
     * @param header HTTPヘッダを付与するかのフラグ
     * @return  本Fragment
     */
    public static WebFragment newInstance(String url, boolean header) {
        // Values go into the arguments Bundle rather than fields so they are restored when the
        // system recreates the fragment.
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PARAM_URL, url);
        bundle.putBoolean(ARG_PARAM_HEADER, header);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example after a direct constructor call, mUrl stays null and
        // isHeader stays false.
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_PARAM_URL);
            isHeader = getArguments().getBoolean(ARG_PARAM_HEADER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        mWebView = view.findViewById(R.id.web_container);
        mWebErr = view.findViewById(R.id.pre_send_web_state);
        // Returning true consumes every touch on the overlay, so taps don't fall through to the
        // views behind it.
        mWebErr.setOnTouchListener((v, event) -> true);
        btnReWeb = view.findViewById(R.id.pre_send_web_btn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreateView has set mWebView and mWebErr.
        setPageLoading();

        //ErrorRetry ボタン
        btnReWeb.setOnClickListener(view -> {
            // Retry restores the WebView and reloads with the settings and cache clearing applied
            // again.
            mWebView.setVisibility(View.VISIBLE);
            mWebErr.setVisibility(View.GONE);
            //URL再読み込み
            setPageLoading();
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs the WebView's resume and pause with fragment start and stop, so the page's
        // pausable work halts while the fragment is not visible.
        mWebView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes effect only on the next setPageLoading call; setUrlReload does not reapply settings.
     */
    public void setWebSettingJavascript(boolean webSettingJavascript) {
        this.webSettingJavascript = webSettingJavascript;
    }

    public void setWebSettingZoom(boolean webSettingZoom) {
        this.webSettingZoom = webSettingZoom;
    }

    public void setWebSettingOverview(boolean webSettingOverview) {
        this.webSettingOverview = webSettingOverview;
    }

    public void setWebSettingScroll(boolean webSettingScroll) {
        this.webSettingScroll = webSettingScroll;
    }
    public void setWebSettingError(boolean webSettingError) {
        this.webSettingError = webSettingError;
    }

    public static String getName() {
        return NAME;
    }

    private void initWebView(){
        WebSettings settings = mWebView.getSettings();
        settings.setSupportMultipleWindows(true);
        if(webSettingJavascript){
            // JavaScriptを有効化
            settings.setJavaScriptEnabled(true);
            // JavaScriptからのウィンドウ表示を許可
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
        }

        if(webSettingZoom){
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(true);
        }

        if(webSettingOverview){
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }

        if(webSettingScroll){
            mWebView.setScrollbarFadingEnabled(true);
        }

        if(webSettingError) {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(NAME, "callback=" + url);
                    if (url.startsWith(SCHEME_CALLBACK)) {
                        switch (url) {
                            case SCHEME_CALLBACK + "step":
                                // 歩数データ履歴画面への遷移を通知
                                if(mListener != null){
                                    mListener.onStepHistory();
                                }
                                break;
                            case SCHEME_CALLBACK + "calorie":
                                // 消費カロリー画面への遷移を通知
                                if(mListener != null){
                                    mListener.onCalorieHistory();
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // This overload is also called for failing subresources; only a failed
                    // main frame swaps the page for the error overlay.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    // Hides the page and shows the overlay; the retry button reverses this.
                    mWebView.setVisibility(View.GONE);
                    mWebErr.setVisibility(View.VISIBLE);
                    // 読み込みエラーを通知
                    if(mListener != null){
                        mListener.onLoadingError();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // 読み込み完了を通知
                    if(mListener != null){
                        mListener.onLoadingFinish();
                    }
                }
            });
        }
    }

    /**
     * URL読込時に実行.
     *
     */
    private void setPageLoading(){
        // WebView設定
        initWebView();

        // キャッシュを削除する（キャッシュがあったとしてもすべて破棄し、ネットワークから常にロードする）
        mWebView.clearCache(true);
        // Example: SDK 18 equals JELLY_BEAN_MR2 and skips LOAD_NO_CACHE, while SDK 19 applies it;
        // clearCache above runs on every version.
        if(Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT){
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // Runs after initWebView, so the first request already uses the configured client and
        // settings.
        load(mUrl);
        //WebView画面表示
        mWebView.setVisibility(View.VISIBLE);
        //読み込みエラー画面非表示
        mWebErr.setVisibility(View.GONE);
        Log.d("ExaminationDetail", "url="+mUrl);
    }

    /**
     * URL再指定.
     * URL再指定 時にWebViewを読み直す。
     *
     */
    public void setUrlReload(String url) {
        // Unlike setPageLoading, this neither reruns initWebView nor clears the cache. It needs
        // mWebView, so it can only be called after onCreateView.
        mUrl = url;
        load(mUrl);
        //WebView画面表示
        mWebView.setVisibility(View.VISIBLE);
        //読み込みエラー画面非表示
        mWebErr.setVisibility(View.GONE);
        Log.d("ExaminationDetail", "url="+mUrl);
    }

    /**
     * <pre>
     * WebViewリソースの読込.
     * </pre>
     * @param url  WebViewのリソースURL
     */
    private void load(String url) {
        // With isHeader set, the URL is loaded from mUrl with headers. Otherwise a string that
        // passes checkUrl is loaded over the network, and anything else is rendered as HTML
        // markup.
        if (isHeader) {
            loadUrlAddHeaders();
        } else if (ValidationUtil.checkUrl(url)){
            // WebViewのリソースをネットワーク上から読み込む.
            mWebView.loadUrl(url);
        }else{
            // 指定したHTMLのコンテンツを読み込む.
            mWebView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
    }

    /**
     * <pre>
     * HTTPヘッダを付与してURLを読み込む.
     * </pre>
     */
    protected void loadUrlAddHeaders() {
        // Before the fragment is attached, getActivity is null and nothing loads, with no error
        // shown.
        if (getActivity() != null) {
            // A missing preference sends X-AppId with an empty value.
            String appId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("KEY_APP_ID", "");
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            // アプリケーションＩＤを含めたヘッダー値を作成
            additionalHttpHeaders.put(KEY_HTTP_HEADER_XAPPID, appId);
            mWebView.loadUrl(mUrl, additionalHttpHeaders);
        }
    }

    /**
     * Passing null clears the listener; every notification site null-checks it.
     */
    public void setResponseListener(ResponseListener listener){
        mListener = listener;
    }

    /**
     * WebViewの読み込み状態のListener.
     */
    public interface ResponseListener{
        void onLoadingFinish();
        void onLoadingError();
        void onCalorieHistory();
        void onStepHistory();
    }
}
