/*
 * Shows a remote image page in a WebView and lets the user zoom and reload it. onCreate reads the
 * title and a Uri from the launching Intent, sets up the WebView with zoom and JavaScript enabled,
 * and loads that Uri. The refresh button calls WebAPI.GetDICOMKey with the clinic id and study
 * instance UID taken from the same Intent. When the response status is "0", it replaces mUrl with
 * the returned url, clears the cache and reloads. A double tap inside the WebView switches between
 * three zoom-in steps and three zoom-out steps. imageViewbefore turns a local image file's size
 * and EXIF orientation into a scale percentage and margins, and writes the formatted HTML into
 * vInfoHtmlStr.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.elrivex.mysos.R;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DicomImageViewActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_IMAGE_NAME = "KEY_IMAGE_NAME";
    public static final String KEY_URI = "KEY_URI";


    // 表示倍率の基準値（%）
    static final int SCALE_VALUE = 97;

    private WebView webView;
    private String mTitle;
    private String mUrl;

    private TextView tvTitle;

    /**
     * These three values come from Intent extras and are passed to GetDICOMKey each time the
     * refresh button is tapped.
     */
    String selectedClinicId = null;
    String selectedClinicName = null;
    String selectedStudyinstanceUid = null;

    View redrawBtn = null;

    // API - 再取得
    WebAPI callGetDICOMKey = null;

    /**
     * Reset to false on every onResume.
     */
    boolean firstFocus = false;

    /**
     * Outputs of imageViewbefore: the truncated scale percentage (1 when no image path is given)
     * and the formatted HTML (empty in that case).
     */
    int vInfoScaleInfo = 0;
    String vInfoHtmlStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dicom_image_view);
        webView = findViewById(R.id.webView);
        tvTitle = findViewById(R.id.title);

        final Intent in = getIntent();
        mTitle = in.getStringExtra("TITLE_MSG");
        // KEY_URI must hold a Uri, because the cast and toString run without a null check.
        mUrl = ((Uri) in.getParcelableExtra(KEY_URI)).toString();

        selectedClinicId = getIntent().getStringExtra("KEY_SELECT_NO");
        selectedClinicName = getIntent().getStringExtra("KEY_SELECT_NAME");
        selectedStudyinstanceUid = getIntent().getStringExtra("KEY_SELECT_STUDY_INSTANCE_UID");

        // 再取得ボタン初期設定
        setRedrawBtn(findViewById(R.id.rescue_update_Button));


        findViewById(R.id.img_back).setOnClickListener(this);

        WebSettings settings = webView.getSettings();
        //ズーム設定
        settings.setBuiltInZoomControls(true);
        // Content access is off and file access is on. LOAD_NO_CACHE makes each load go to the
        // network. The wide viewport together with overview mode lets the page fit the view width.
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // Setting a WebViewClient keeps link navigation inside this WebView. The override only
        // defers to the default behaviour.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        tvTitle.setText(mTitle);
        webView.loadUrl(mUrl);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on each resume, so it starts false every time the screen returns to the
        // foreground.
        firstFocus = false;
    }

    /**
     * Reads the image path from the KEY_IMAGE_NAME extra and fits the image to the WebView's
     * current size. It then fills htmlFormat with the margins, dimensions, file Uri and rotation.
     * The WebView must already be laid out, otherwise getWidth and getHeight return 0 and the
     * scale becomes 0.
     */
    private void imageViewbefore(Intent in, String htmlFormat) {


            vInfoHtmlStr ="";

            int tmpImageWidth;

            // 画像イメージ上側のマージンを画像サイズによりダイナミックに設定する
            int tmpImageMaginX = 0;
            int tmpImageMaginY = 0;

            vInfoScaleInfo = 1; // 初期値


                int webWidth = webView.getWidth();
                int webHeight = webView.getHeight();
                String stringExtra = in.getStringExtra(KEY_IMAGE_NAME);

                if (stringExtra != null && !stringExtra.isEmpty()) {

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only the dimensions are read into opt and no
                    // bitmap is kept.
                    BitmapFactory.decodeFile(stringExtra, opt);
                    int tmpWidth = opt.outWidth;
                    int tmpHeight = opt.outHeight;

                    // 画像の向き
                    int r_orientaion = 0;
                    int rotateSign = 0;
                    ExifInterface ei = null;
                    int orientation = 0;
                    // If ExifInterface cannot read the file, ei stays null, orientation stays 0,
                    // and the image is handled as unrotated.
                    try {
                        ei = new ExifInterface(stringExtra);
                    } catch (IOException e) {
                    }
                        if (ei != null) {
                            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        }
                    // Tags 6 and 8 both set rotation 90 with sign -1, and they swap width and
                    // height so the fit uses the displayed shape. For example, a 3000x4000 file
                    // with tag 6 is treated as 4000 wide and 3000 high.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:   //6
                        case ExifInterface.ORIENTATION_ROTATE_270:  //8
                            r_orientaion = 90;
                            rotateSign = -1;
                            tmpImageWidth = tmpWidth;
                            tmpWidth = tmpHeight;
                            tmpHeight = tmpImageWidth;
                            break;
                        default:
                            // 回転なし
                            r_orientaion = 0;
                            break;
                    }


                    float scaleWeb;


                    // A landscape or square image is fitted to the view width, and a portrait
                    // image to the view height.
                    if (tmpWidth >= tmpHeight) {
                        // 横幅基準で
                        scaleWeb = (float) webWidth / tmpWidth * SCALE_VALUE;
                        vInfoScaleInfo = (int) scaleWeb;
                    } else {
                        // 高さ基準で
                        scaleWeb = (float) webHeight / tmpHeight * SCALE_VALUE;
                        vInfoScaleInfo = (int) scaleWeb;
                    }
                    // The scale is rebuilt from the truncated integer percentage, so the margins
                    // match the scale the HTML receives. For example, 52 / 97 gives 0.5361.
                    scaleWeb = (float) vInfoScaleInfo / SCALE_VALUE;
                    // The horizontal leftover is clamped at zero, but the vertical margin is not
                    // and can go negative. For example, with a 1080x1800 view and a 2000x1500
                    // image at 0.5361: X gives (1080 - 1072.2) / 1.0722 = 7, and Y gives (1800 -
                    // 804.1) / 1.0722 = 928. Both are half the leftover space, expressed in
                    // unscaled image units.
                    float spaceX = webWidth - tmpWidth * scaleWeb;
                    if (spaceX < 0) spaceX = 0;
                    tmpImageMaginX = (int) (spaceX / (scaleWeb * 2));
                    tmpImageMaginY = (int) ((webHeight - tmpHeight * scaleWeb) / (scaleWeb * 2));

                // サイズ変更とサイズ調整をWEB側に任せる
                    Uri imageUri = Uri.fromFile(new File(stringExtra));
                    // htmlFormat must take seven arguments in this order: margin X, margin Y,
                    // width, height, file Uri string, rotation degrees, rotation sign.
                    vInfoHtmlStr = String.format(htmlFormat, tmpImageMaginX, tmpImageMaginY, tmpWidth, tmpHeight, imageUri.toString(), r_orientaion, rotateSign);
                }

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setting a result.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * Subtracted from both the touch y and the WebView height in the hit test. Nothing in this
     * class changes it from 0.
     */
    int heightOffset = 0;

    long beforeTapTime = 0;
    /**
     * Two ACTION_UP events within this many milliseconds count as a double tap. zoomTgl records
     * whether the next double tap zooms in (true) or out.
     */
    final static int DOUBLE_TAP_INTERVAL = 300;
    boolean zoomTgl = true;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only ACTION_UP is examined. Every branch still passes the event to super, so the WebView
        // keeps getting its own touches and pinch zoom.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP :
                float x = event.getX();
                float y = event.getY() - heightOffset;

                float wStartX = webView.getX();
                float wStartY = webView.getY();

                int wWidth = webView.getWidth();
                int wHeight = webView.getHeight() - heightOffset;
                if ((wStartX <= x && x <= wStartX + wWidth)
                        && (wStartY <= y && y <= wStartY + wHeight)) {
                    // The first tap stores its time. A later tap within 300 ms zooms. For example,
                    // a tap at 1000 ms followed by one at 1250 ms zooms, because 1300 is not less
                    // than 1250. beforeTapTime is not updated on the zooming tap, so a third tap
                    // still inside the window toggles again.
                    if (beforeTapTime + DOUBLE_TAP_INTERVAL < System.currentTimeMillis()) {
                        // １回目
                        beforeTapTime = System.currentTimeMillis();
                    } else {
                        // ２回目ズーム処理
                        if (zoomTgl) {
                            // Three zoom steps in each direction, so two double taps return to
                            // roughly the starting zoom.
                            webView.zoomIn();
                            webView.zoomIn();
                            webView.zoomIn();
                            zoomTgl = false;
                        } else {
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            zoomTgl = true;
                        }
                    }

                    return super.dispatchTouchEvent(event);
                } else {
                    return super.dispatchTouchEvent(event);
                }
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    /*
    * 再取得ボタン処理
    * @param  	view 再取得ボタン部品View
    * @return 	無し
    * */
    private void setRedrawBtn (View view) {
        // Only the first non-null view is wired up. Later calls are ignored once redrawBtn is set.
        if (view != null && redrawBtn == null) {
            redrawBtn = view;
            redrawBtn.setVisibility(View.VISIBLE);

            redrawBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 画像再取得のためWEBAPIオブジェクト作り直し
                    callGetDICOMKey = new WebAPI(getApplicationContext());

                    callGetDICOMKey.responseListener = new WebAPI.ResponseListener() {
                        @Override
                        public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                            String result = "";

                            // A response missing "status" or "status.status" becomes "" and is
                            // treated as a failure with no reload.
                            try {
                                JSONObject status = response.getJSONObject("status");
                                result = status.getString("status");
                            }
                            catch (Exception e) {
                                result = "";
                            }

                            if (result.equals("0")) {
                                try {
                                    // 画像ＵＲＬ取得
                                    Uri mUri = Uri.parse(response.getString("url"));
                                    mUrl = mUri.toString();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // キャッシュクリアして読み直し
                                webView.clearCache( true );
                                webView.loadUrl( mUrl );
                            }
                        }

                        @Override
                        public void onError(WebAPI.WebAPIs api, ErrorResponse errorResponse) {
                        }

                        @Override
                        public void onCancel(JSONObject responseHeader) {

                        }

                    };
                    // After a token refresh, the same GetDICOMKey request is sent again with the
                    // same ids.
                    callGetDICOMKey.refreshTokenListener = s -> {
                        callGetDICOMKey.GetDICOMKey(selectedClinicId, selectedStudyinstanceUid);
                    };
                    callGetDICOMKey.GetDICOMKey(selectedClinicId, selectedStudyinstanceUid);

                }
            });
        }
    }
}
