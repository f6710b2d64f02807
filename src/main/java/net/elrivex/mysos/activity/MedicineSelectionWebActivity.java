/*
 * Lets the user pick a medicine on a web page, loaded with the name and type passed in the intent,
 * and returns the choice to the caller as an activity result. Pressing Done runs a script that
 * reads the page's Search field and hands its value to getMedicine on the bridge registered as
 * android. That call finishes with RESULT_OK and the value under KEY_MEDICINE_SELECT_RESULT. The
 * back image cancels with RESULT_CANCELED, and without a network connection a blocking dialog
 * appears whose OK button closes the screen.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.Util;

public class MedicineSelectionWebActivity extends BaseFragmentActivity implements View.OnClickListener{
    private static final String TAG = "MedicineSelectionWebActivity";

    public static final String KEY_INTENT_MEDICINE_NAME = "key_intent_medicine_name";
    public static final String KEY_INTENT_MEDICINE_KEY = "key_intent_medicine_key";

    public static final String KEY_MEDICINE_SELECT_RESULT = "key_medicine_select_result";

    public static final int REQUEST_CODE_MEDICINE_SELECTION = 12;

    private static final String JS_GET_MEDICINE = "javascript:android.getMedicine(document.getElementById('Search').value);";
    private static final String ELEMENT = "Search";
    private static final String FORMAT_URL = "%smedname=%s&medicinetype=%s";

    public static final int KEY_MEDICINE_TYPE_1 = 1;
    public static final int KEY_MEDICINE_TYPE_2 = 2;


    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_selection_web);

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.Medicine_name));

        ImageButton backButton = findViewById(R.id.img_back);
        backButton.setOnClickListener(this);

        TextView rightTextButton = findViewById(R.id.rightTextView);
        rightTextButton.setVisibility(View.VISIBLE);
        rightTextButton.setText(getString(R.string.Common_Done));
        rightTextButton.setOnClickListener(this);

        // These defaults apply when there is no intent, and a missing type extra also falls back
        // to type 1.
        int type = KEY_MEDICINE_TYPE_1;
        String name = "";
        Intent intent = getIntent();
        if (intent != null) {
            name = intent.getStringExtra(KEY_INTENT_MEDICINE_NAME);
            type = intent.getIntExtra(KEY_INTENT_MEDICINE_KEY, KEY_MEDICINE_TYPE_1);
        }

        // When offline, the web view is never set up or loaded, and the dialog from checkConnected
        // ends the activity.
        if (checkConnected()) {
            webview = findViewById(R.id.medicineSelectionWebView);
            webview.getSettings().setJavaScriptEnabled(true);
            // Registers the bridge under the name android, which is the object the Done script
            // calls.
            webview.addJavascriptInterface(new JavaScriptInterface(), "android");
            webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webview.getSettings().setAllowFileAccessFromFileURLs(true);
            webview.getSettings().setDomStorageEnabled(true);

            // The resource string comes first with nothing in between, so it must supply any
            // separator itself. For example, base "…?" with name "abc" and type 2 gives
            // "…?medname=abc&medicinetype=2". The name is encoded ("a&b" as "a%26b").
            String url = String.format(FORMAT_URL, getString(R.string.medicine_uri), Uri.encode(name), type);

            webview.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rightTextView) {
            executeJavascript(JS_GET_MEDICINE);
        } else if (v.getId() == R.id.img_back) {
            appFinish(null);
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if((key==KeyEvent.KEYCODE_BACK)) {
           // The hardware back key returns RESULT_OK with an empty string, unlike the back image,
           // which cancels.
           appFinish("");
            return false;
        }
        return super.onKeyDown(key,event);
    }


    private void appFinish(String value) {
        Intent data = new Intent();
        // A null value marks cancellation; any non-null value, including an empty string, is
        // delivered as a result.
        if (value == null) {
            setResult(Activity.RESULT_CANCELED, data);
        } else {
            data.putExtra(KEY_MEDICINE_SELECT_RESULT, value);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity is checked again only when MySosLifecycleHandler.isApplicationActiveBack()
        // reports true.
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            checkConnected();
        }
    }

    private void executeJavascript(final String javascript) {
        // evaluateJavascript exists from API 19 on; older versions run the same javascript: URL
        // through loadUrl.
        if (Build.VERSION.SDK_INT >= 19) {
            webview.evaluateJavascript(javascript, null);
        } else {
            webview.loadUrl(javascript);
        }
    }

    private boolean checkConnected() {
        if (!Util.isConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(new StringBuilder(getString(R.string.SysServerErr))
                    .append("\n").append(getString(R.string.SysWave)).toString());
            builder.setPositiveButton(R.string.OK, (dialog, id) -> finish());
            // The dialog cannot be cancelled, so the user can leave it only through OK, which
            // finishes the activity.
            builder.setCancelable(false);
            builder.show();
            return false;
        }
        return true;
    }

    private class JavaScriptInterface {
        /**
         * The annotation makes this method callable from page script through the android object.
         */
        @JavascriptInterface
        public void getMedicine(String value) {
            appFinish(value);
        }
    }
}
