/*
 * Builds a Google Maps query URL for an address, asks Firebase Dynamic Links for a short link, and
 * lets the caller either take a callback or block until the result arrives. urlShortener must run
 * first: it sets the shared volatile deadline syncTime and clears shortUrl, and its completion
 * listener stores the link and sets syncTime to 0. urlShortenerWait then spins on those two
 * statics and reports success, timeout or another error.
 */
package net.elrivex.mysos.network.util;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.net.URLEncoder;

import net.elrivex.mysos.util.LogEx;

public class NetWorkUtil {
    static final String GOOGLE_MAP_URL_FORMAT = "http://maps.google.com/maps?q=%s&z=17";
    static final long TIME_OUT = 10000;
    static volatile String shortUrl;
    static volatile long syncTime;

    public interface GetShortLinkCallback {
        void getShortLinkCallbackDidEnd();
    }
    public static void urlShortener(Activity activity, String urlAddress, final GetShortLinkCallback callback) {
        try {
            // The address is URL-encoded as UTF-8 and put in the q parameter at zoom level 17.
            String url = String.format(GOOGLE_MAP_URL_FORMAT, URLEncoder.encode(urlAddress, "UTF-8"));
            // The deadline is ten seconds ahead; a value above zero means a request is still
            // pending.
            syncTime = System.currentTimeMillis() + TIME_OUT;
            shortUrl = "";
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(url))
                    .setDomainUriPrefix("https://links.example")
                    .buildShortDynamicLink()
                    .addOnCompleteListener(activity, task -> {
                        if (task.isSuccessful()) {
                            shortUrl = task.getResult().getShortLink().toString();
                            LogEx.d("MySOS","short url [" + shortUrl + "]");
                        } else {
                            shortUrl = "";
                        }
                        // Zero marks completion after both success and failure, which ends the
                        // spin loop in urlShortenerWait.
                        syncTime = 0;
                        if (callback != null) callback.getShortLinkCallbackDidEnd();
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public enum WAIT_FLG {
        SUCCESS,
        TIME_OUT,
        OTHER_ERROR,
    }
    public static class waitStatus {
        public NetWorkUtil.WAIT_FLG waitFlg = NetWorkUtil.WAIT_FLG.OTHER_ERROR;
        public String anser = "";
    }
    public static waitStatus urlShortenerWait() {
        waitStatus ret = new waitStatus();
        // 短縮URLの取得完了(syncTime = 0)かタイムアウトまで待機
        while (syncTime > System.currentTimeMillis()) {};
        if (syncTime == 0) {
            if (shortUrl.isEmpty()) {
                ret.waitFlg = NetWorkUtil.WAIT_FLG.OTHER_ERROR;
            } else {
                ret.anser = shortUrl;
                ret.waitFlg = NetWorkUtil.WAIT_FLG.SUCCESS;
            }
        } else {
            // A non-zero syncTime here means the deadline passed before the listener ran.
            ret.waitFlg = NetWorkUtil.WAIT_FLG.TIME_OUT;;
        }
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
