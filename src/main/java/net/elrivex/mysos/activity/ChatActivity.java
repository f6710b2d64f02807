package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

/**
 * Shows the chat page at the "chat_url" extra, opened from the top menu's chat button or from a
 * chat push. Opening it counts as reading the chat, so the chat badge and notification are
 * cleared.
 */
public class ChatActivity extends BaseFragmentActivity {

    /** Compared by TopMenuActivity with the class name of the task's top activity. */
    public static final String NAME = ChatActivity.class.getName();

    private static final String KEY_CHAT_URL = "chat_url";
    /** Notification id of a received chat message. */
    private static final int CHAT_NOTIFICATION_ID = 999;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        webView = findViewById(R.id.chat_web_view);
        WebSettings settings = webView.getSettings();
        // The chat page is a script application that keeps its state in DOM storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        loadChat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadChat(intent);
    }

    private void loadChat(Intent intent) {
        String url = intent.getStringExtra(KEY_CHAT_URL);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (!Util.isConnected(this)) {
            Toast.makeText(this, R.string.ERR00002, Toast.LENGTH_LONG).show();
        }
        PreferenceUtil.saveChatNotification(this, false);
        Common.notifyDel(this, CHAT_NOTIFICATION_ID);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the chat page's own history before leaving the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
