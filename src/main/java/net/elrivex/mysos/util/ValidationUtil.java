package net.elrivex.mysos.util;

import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * 入力値チェック: mail address, Team ID password and URL formats.
 */
public class ValidationUtil {

    /** メールアドレスの書式か */
    public static boolean mailAddressFormatCheck(String mailAddress) {
        return mailAddress != null && Patterns.EMAIL_ADDRESS.matcher(mailAddress.trim()).matches();
    }

    /**
     * Team ID パスワードの書式か: only visible ASCII characters (letters, digits and symbols, no
     * spaces), the set TeamIdPasswordInputFilter lets in. The length is checked by the callers.
     */
    public static boolean teamIdPasswordFormatCheck(String password) {
        return password != null && password.matches("[!-~]+");
    }

    /** Whether url is an http(s) address with a host, to be loaded as it is (not shown as HTML). */
    public static boolean checkUrl(String url) {
        return URLUtil.isNetworkUrl(url) && !url.matches("(?s).*\\s.*") && Uri.parse(url).getHost() != null;
    }
}
