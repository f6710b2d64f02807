package net.elrivex.mysos.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;

/**
 * 共通ユーティリティ: date formatting for display, network and input checks, small view helpers
 * (tap feedback, badges), starting the phone, map, SMS and browser apps, Base64 and the AES
 * encryption of stored pictures and file paths.
 */
public class Util {

    private static final String TAG = "Util";

    /** The one app key (AES-128) for stored pictures and paths: what one screen saves the next one reads. */
    private static final String KEY = "YOUR_16_BYTE_KEY";
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /** Dates up to this value are epoch seconds, larger ones milliseconds (the app's rule). */
    private static final long MAX_SECONDS = 2147500000L;

    /** タップ時の半透明表示時間 */
    private static final long ALPHA_BACK_DELAY = 200L;

    /** drawText の描画位置 */
    public enum TEXT_DRAW_MODE {
        CENTER
    }

    // ---------------------------------------------------------------- dates

    /**
     * Reformats date (written in inPattern) as the display date: dd.MM.yy in German, yyyy/MM/dd
     * otherwise. Text that does not parse is returned unchanged.
     */
    public static String getFormattedDate(Context context, String date, String inPattern) {
        Date d = parse(date, inPattern);
        return d == null ? date : format(d, datePattern(Common.getLocale(context)), context);
    }

    /** Display date (see getFormattedDate) of epoch seconds or milliseconds. */
    public static String getFormattedDateYMD(Context context, long time) {
        return format(new Date(toMillis(time)), datePattern(Common.getLocale(context)), context);
    }

    /** Display date and time, HH:mm, of epoch seconds or milliseconds. */
    public static String getFormattedDateYMDHM(Context context, long time) {
        return format(new Date(toMillis(time)), datePattern(Common.getLocale(context)) + " HH:mm", context);
    }

    /**
     * Display date and time of date (written in inPattern); "" when it does not parse.
     */
    public static String getFormattedDateTime2(Context context, String date, String inPattern) {
        Date d = parse(date, inPattern);
        return d == null ? "" : format(d, datePattern(Common.getLocale(context)) + " HH:mm", context);
    }

    /** Display date with the day of the week, of epoch seconds or milliseconds. */
    public static String getFormattedDateYMDE(Context context, long time) {
        return format(new Date(toMillis(time)), weekPattern(Common.getLocale(context)), context);
    }

    /**
     * Display date with the day of the week of a server or stored date: epoch seconds or
     * milliseconds, yyyy/MM/dd, yyyy-MM-dd or yyyyMMdd (a time after the date is ignored). Text
     * that matches none of them is returned unchanged.
     */
    public static String getFormattedDateYMDE(Context context, String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        String text = date.trim();
        Date d = null;
        if (isNumeric(text) && text.length() > 8) {
            d = new Date(toMillis(Long.parseLong(text)));
        } else {
            for (String pattern : new String[] {"yyyy/MM/dd", "yyyy-MM-dd", "yyyyMMdd"}) {
                d = parse(text, pattern);
                if (d != null) {
                    break;
                }
            }
        }
        return d == null ? date : format(d, weekPattern(Common.getLocale(context)), context);
    }

    /** Date, day of the week and time of epoch seconds or milliseconds, in the given locale. */
    public static String getFormattedDateYMDEHM(long time, Locale locale) {
        return new SimpleDateFormat(weekPattern(locale) + " HH:mm", locale).format(new Date(toMillis(time)));
    }

    /**
     * The date written in pattern as a Calendar; the current time when it is missing or does not
     * parse.
     */
    public static Calendar getCalendarDateFormat(String pattern, String date) {
        Calendar calendar = Calendar.getInstance();
        Date d = parse(date, pattern);
        if (d != null) {
            calendar.setTime(d);
        }
        return calendar;
    }

    /** 現在日時 */
    public static Calendar getCurrentTime() {
        return Calendar.getInstance();
    }

    /**
     * Server date (epoch seconds, or milliseconds) as stored milliseconds text; "" when it is
     * missing or not a number.
     */
    public static String convertDate(String date) {
        if (date == null || !isNumeric(date.trim())) {
            return "";
        }
        return String.valueOf(toMillis(Long.parseLong(date.trim())));
    }

    private static long toMillis(long time) {
        return time <= MAX_SECONDS ? time * 1000L : time;
    }

    private static Date parse(String date, String pattern) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(pattern)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern, Context context) {
        return new SimpleDateFormat(pattern, Common.getLocale(context)).format(date);
    }

    private static String datePattern(Locale locale) {
        return Locale.GERMAN.equals(locale) ? Constants.DATE_FORMAT_GERMAN : Constants.DATE_FORMAT;
    }

    private static String weekPattern(Locale locale) {
        if (Locale.JAPANESE.getLanguage().equals(locale.getLanguage())) {
            return "yyyy年M月d日(E)";
        }
        return datePattern(locale) + " (E)";
    }

    // ---------------------------------------------------------------- text and input

    /** Whole number, optionally negative. */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?[0-9]+");
    }

    /** A whole number gets ".0" (36 → 36.0); any other text is returned as it is. */
    public static String ifNumericAddPointZero(String str) {
        return isNumeric(str) ? str + ".0" : str;
    }

    public static boolean isNullorEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /** The error lines, one per line. */
    public static String makeErrorText(List<String> errors) {
        return TextUtils.join("\n", errors);
    }

    /**
     * A deep copy of a Serializable object (serialized and read back).
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepcopy(T obj) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    // ---------------------------------------------------------------- network

    /** Whether a network connection is up. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- other apps

    /** Opens url in the browser. */
    public static void openBrowser(Context context, String url) {
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Calls tel (the caller holds CALL_PHONE; without it the dialer opens with the number). */
    public static void callPhoneApp(Context context, String tel) {
        Uri uri = Uri.parse("tel:" + tel);
        try {
            startExternal(context, new Intent(Intent.ACTION_CALL, uri));
        } catch (SecurityException e) {
            startExternal(context, new Intent(Intent.ACTION_DIAL, uri));
        }
    }

    /** Shows address in the map app. */
    public static void callMapApp(Context context, String address) {
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /** Opens the SMS app with body addressed to all numbers. */
    public static void sendSmsMessage(Context context, List<String> numbers, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        intent.putExtra("sms_body", body);
        startExternal(context, intent);
    }

    /**
     * Starts another app's screen. As elsewhere in the app, the pass code is not asked on the way
     * back (OpeningExternalAppFlag); without an app for the intent a toast says so.
     */
    private static void startExternal(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PreferenceUtil.setOpeningExternalAppFlag(context, true);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PreferenceUtil.setOpeningExternalAppFlag(context, false);
            Toast.makeText(context, R.string.noApplications, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------- views and colours

    /** Tap feedback: the view shows half transparent for a moment. */
    public static void delayAlfaBack(View view) {
        delayAlfaBack(view, false);
    }

    /**
     * Tap feedback: the view shows half transparent for a moment; with disable it also takes no
     * tap until then (no second tap on a button whose action is running).
     */
    public static void delayAlfaBack(final View view, final boolean disable) {
        if (view == null) {
            return;
        }
        view.setAlpha(0.5f);
        if (disable) {
            view.setEnabled(false);
        }
        view.postDelayed(() -> {
            view.setAlpha(1.0f);
            if (disable) {
                view.setEnabled(true);
            }
        }, ALPHA_BACK_DELAY);
    }

    public static int getColorEx(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawableEx(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /** The colour as a 16-bit (RGB 565) screen shows it, opaque. */
    public static int argb8888ToRgb565(int color) {
        return Color.rgb(Color.red(color) & 0xF8, Color.green(color) & 0xFC, Color.blue(color) & 0xF8);
    }

    public static void hideSoftKeybord(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Draws text on bitmap (cleared first) and shows it in imageView. The font is typeface, or
     * the asset font fontAsset when typeface is null.
     */
    public static void drawText(Context context, Typeface typeface, Bitmap bitmap, ImageView imageView,
                                String fontAsset, String text, TEXT_DRAW_MODE mode, int color) {
        if (bitmap == null || imageView == null) {
            return;
        }
        Typeface font = typeface;
        if (font == null) {
            try {
                font = Typeface.createFromAsset(context.getAssets(), fontAsset);
            } catch (RuntimeException e) {
                font = Typeface.DEFAULT_BOLD;
            }
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font);
        paint.setColor(color);
        paint.setTextSize(bitmap.getHeight() * 0.6f);
        if (mode == TEXT_DRAW_MODE.CENTER) {
            paint.setTextAlign(Paint.Align.CENTER);
            float y = bitmap.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, bitmap.getWidth() / 2f, y, paint);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Settings badge: shows the number of unread messages (99+ above 99) on bitmap in badgeText,
     * in colorRes; the badge is hidden when there are none.
     */
    public static void settingBadgeCtrl(Context context, Typeface typeface, Bitmap bitmap, MySosDb db,
                                        RelativeLayout badge, ImageView badgeText, int colorRes) {
        int count = db.getReceiveHistoryAlreadyCount();
        if (count <= 0) {
            badge.setVisibility(View.INVISIBLE);
            return;
        }
        drawText(context, typeface, bitmap, badgeText, "BrownStd-Bold.otf", count > 99 ? "99+" : String.valueOf(count),
                TEXT_DRAW_MODE.CENTER, getColorEx(context, colorRes));
        badge.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------- Base64 and encryption

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** null when str is null or not Base64. */
    public static byte[] decodeBse64(String str) {
        if (str == null) {
            return null;
        }
        try {
            return Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encrypts data (AES, a random IV in front). key is the caller's name for the key: all of
     * them stand for the one app key, which is used, so that any screen reads what another saved.
     * null on failure.
     */
    public static byte[] encryptFromByte(String key, byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, appKey(), new IvParameterSpec(iv));
            return ivInFront(iv, cipher.doFinal(data));
        } catch (Exception e) {
            LogEx.d(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Decrypts what encryptFromByte wrote (key as there). null when data is not such output.
     */
    public static byte[] decryptToByte(String key, byte[] data) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, appKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            LogEx.d(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /** The IV followed by the encrypted body: the form both encryptions write. */
    private static byte[] ivInFront(byte[] iv, byte[] body) {
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    private static SecretKeySpec appKey() {
        return new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /**
     * str encrypted with key by the algorithm alg (a plain name, as the key takes) in CBC mode,
     * with the random IV in front, as Base64; null on failure.
     */
    public static String encryptStr(String str, String key, String alg) {
        try {
            Cipher cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
            byte[] body = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
            return encodeBase64(ivInFront(cipher.getIV(), body));
        } catch (Exception e) {
            LogEx.d(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Decryption of strings is not provided: this returns null, as a failed decryption does.
     */
    public static String decryptString(String str, String key, String alg) {
        return null;
    }
}
