/*
 * Keeps the app's persisted settings and user data in Android SharedPreferences, almost always as
 * one key per value with a get, put/set and sometimes remove method, and writes through apply() so
 * each edit is committed asynchronously. Profile and insurance fields live in a private "myinfo"
 * file, three hospital files and a results file are handed out as whole SharedPreferences, and
 * most other values sit in the default preferences returned by getPreference. A few values carry
 * structure: the accepted-ecode map is Gson JSON paired with per-ecode boolean markers and pruned
 * after twelve hours, and other values are stored as org.json objects, "@"-joined strings,
 * encrypted text, enum ordinals or offset integers. Getters fall back to fixed defaults when a key
 * is absent, so a removed key reads back as that default.
 */
package net.elrivex.mysos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.network.data.ThumbData;
import net.elrivex.mysos.services.RescuerGeoPointService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and every call looks the store up again from the Context it is given, so
 * this class keeps no instance and caches no preference values between calls.
 */
public class PreferenceUtil {

    /**
     * Values written under "APP_UPDATE_FLAG" by setAppUpdateFlg; OFF is also what getAppUpdateFlg
     * returns before anything has been stored.
     */
    public static final int APP_UPDATE_FLAG_OFF = 0;
    public static final int APP_UPDATE_FLAG_ON = 1;

    /**
     * Twelve hours in milliseconds (12 × 3,600,000 = 43,200,000); removeAcceptedEcodes drops
     * accepted-ecode entries whose acceptTime is older than now minus this.
     */
    static final long HOUR_12 = TimeUnit.HOURS.toMillis(12);
    /**
     * Prefix for the temporary keys getAcceptedEcodes writes in place of each occurrence of
     * ERR_ECODE_STR, numbered dummy0, dummy1 and so on, then removes again after parsing.
     */
    private final static String ERR_FIX_ECODE_STR = "dummy";
    /**
     * Text that getAcceptedEcodes searches for in the stored ecode JSON before handing it to Gson.
     */
    private final static String ERR_ECODE_STR = "null";

    //マイクラに渡すパラメータ用
    private static final int[] locationArry = new int[]{
            104,//Use GPS, Wi-Fi, and mobile networks

            102,//Use Wi-Fi and mobile networks
     };

    /**
     * Used as the key argument to Util.encryptStr and Util.decryptString in setPassWord and
     * getPassWord; a different value here would not decrypt passwords stored under the current
     * one.
     */
    private static final String checkWord = "ENCRYPTION_KEY_PLACEHOLDER"; //暗号化キー

    /**
     * Default returned by the campaign code and id getters, current and "before", when the key was
     * never written, so callers test for this constant rather than for an empty string.
     */
    public static final String NO_CAMPAIGN_CODE = "NO_CAMPAIGN_CODE";

    /**
     * Only the ordinal of a constant is stored, as a string: NOT_FIRST is "0" and FIRST is "1".
     * Reordering the constants would change how already stored values are read.
     */
    public enum APPINIT_INIT_PARM {
        NOT_FIRST, FIRST
    }

    /**
     * Get parameter from preference
     *
     * @param key     preference key
     * @param context application context
     * @return preference value
     */
    public static String getPref(String key, Context context) {
        // Reads from the default preferences with "" as the default, then runs the value through
        // Common.certCheck; when that check fails the method returns null, so callers must handle
        // null as well as an empty string.
        SharedPreferences sp = PreferenceManager.
                getDefaultSharedPreferences(context);
        String val = sp.getString(key, "");
        if (!Common.certCheck(val)) {
            return null;
        }
        return val;
    }
    //マイ情報

    public static SharedPreferences getMyInfoPreference(final Context context) {
        // The "myinfo" file is separate from getPreference's default store, so a key such as
        // "birthday" here is a different entry from one of the same name written through
        // getPreference.
        return context.getSharedPreferences("myinfo", Context.MODE_PRIVATE);
    }

    /**
     * 症状入力　日付
     */
    private static final String KEY_MY_RESULTS_PREFERENCE_NAME = "KEY_MY_RESULTS_PREFERENCE_NAME";
    /**
     * Hands out the whole SharedPreferences of its own private file; the callers pick the keys, so
     * nothing in this class reads or writes entries in it.
     */
    public static SharedPreferences getMyReseltPreference(final Context context) {
        return context.getSharedPreferences(KEY_MY_RESULTS_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 第1候補病院保持
     */
    private static final String KEY_HOSPITAL_1_PREFERENCE_NAME = "KEY_HOSPITAL_1_PREFERENCE_NAME";
    /**
     * First of three hospital files with the same pattern; each returns its own private
     * SharedPreferences and the keys inside are chosen by callers.
     */
    public static SharedPreferences getHospital1Preference(final Context context) {
        return context.getSharedPreferences(KEY_HOSPITAL_1_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 第２候補病院保持
     */
    private static final String KEY_HOSPITAL_2_PREFERENCE_NAME = "KEY_HOSPITAL_2_PREFERENCE_NAME";
    /**
     * Separate file from the first and third hospital stores, so clearing one does not touch the
     * others.
     */
    public static SharedPreferences getHospital2Preference(final Context context) {
        return context.getSharedPreferences(KEY_HOSPITAL_2_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 第３候補病院保持
     */
    private static final String KEY_HOSPITAL_3_PREFERENCE_NAME = "KEY_HOSPITAL_3_PREFERENCE_NAME";
    /**
     * Third hospital file, independent of the other two.
     */
    public static SharedPreferences getHospital3Preference(final Context context) {
        return context.getSharedPreferences(KEY_HOSPITAL_3_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when no birthday was saved or after removeBirthDay.
     */
    public static String getBirthDay(final Context context) {
        return getMyInfoPreference(context).getString("birthday", "");
    }

    public static void putBirthDay(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("birthday", value).apply();
    }

    /**
     * Deletes the key rather than writing "", so getBirthDay falls back to its default afterwards.
     */
    public static void removeBirthDay(final Context context){
        getMyInfoPreference(context).edit().remove("birthday").apply();
    }

    public static String getBloodType(final Context context) {
        // Unlike the other profile fields, the default here is "0" rather than "", so an unset
        // blood type reads back as "0".
        return getMyInfoPreference(context).getString("bloodType", "0");
    }

    public static void putBloodType(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("bloodType", value).apply();
    }

    public static void removeBloodType(final Context context){
        getMyInfoPreference(context).edit().remove("bloodType").apply();
    }


    /**
     * Height and weight are kept as strings exactly as given; no number parsing or range check
     * happens here.
     */
    public static String getHeight(final Context context) {
        return getMyInfoPreference(context).getString("height", "");
    }

    public static void putHeight(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("height", value).apply();
    }

    public static void removeHeight(final Context context){
        getMyInfoPreference(context).edit().remove("height").apply();
    }

    public static String getWeight(final Context context) {
        return getMyInfoPreference(context).getString("weight", "");
    }

    public static void putWeight(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("weight", value).apply();
    }

    public static void removeWeight(final Context context){
        getMyInfoPreference(context).edit().remove("weight").apply();
    }

    /**
     * Free-text comment from the "myinfo" file, "" when absent.
     */
    public static String getComment(final Context context) {
        return getMyInfoPreference(context).getString("comment", "");
    }

    public static void putComment(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("comment", value).apply();
    }

    public static void removeComment(final Context context){
        getMyInfoPreference(context).edit().remove("comment").apply();
    }

    /**
     * The name and kana fields have no remove method; the only way to clear them here is to put an
     * empty string.
     */
    public static String getLastName(final Context context) {
        return getMyInfoPreference(context).getString("last_name", "");
    }

    public static void putLastName(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("last_name", value).apply();
    }

    public static String getFirstName(final Context context) {
        return getMyInfoPreference(context).getString("first_name", "");
    }

    public static void putFirstName(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("first_name", value).apply();
    }

    public static String getLastKana(final Context context) {
        return getMyInfoPreference(context).getString("last_kana", "");
    }

    public static void putLastKana(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("last_kana", value).apply();
    }

    public static String getFirstKana(final Context context) {
        return getMyInfoPreference(context).getString("first_kana", "");
    }

    public static void putFirstKana(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("first_kana", value).apply();
    }

    /**
     * Sex is stored as the caller's string value; "" is returned when unset.
     */
    public static String getSex(final Context context) {
        return getMyInfoPreference(context).getString("sex", "");
    }

    public static void putSex(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("sex", value).apply();
    }

    public static void removeSex(final Context context){
        getMyInfoPreference(context).edit().remove("sex").apply();
    }



    /**
     * Despite the name, the flag is stored as a string, so callers compare text values rather than
     * booleans; "" when unset.
     */
    public static String getIsImageDefault(final Context context) {
        return getMyInfoPreference(context).getString("isImageDefault", "");
    }

    public static void putIsImageDefault(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("isImageDefault", value).apply();
    }

    public static void removeIsImageDefault(final Context context){
        getMyInfoPreference(context).edit().remove("isImageDefault").apply();
    }

    //--------------------マップ関連---------------------

    public static void setLastLocation(Context context, LatLng latLng) {
        // Latitude and longitude are stored as decimal strings under two keys through two separate
        // apply edits; getLastLocation parses them back with Double.parseDouble.
        getPreference(context)
                .edit()
                .putString("lat", String.valueOf(latLng.latitude)).apply();
        getPreference(context)
                .edit()
                .putString("lng", String.valueOf(latLng.longitude)).apply();
    }

    public static LatLng getLastLocation(Context context) {
        // When a key is missing its fixed default string is parsed instead, per coordinate, so a
        // store holding only "lat" mixes the saved latitude with the default longitude. A stored
        // value that is not a number makes parseDouble throw NumberFormatException.
        return new LatLng(Double.parseDouble(getPreference(context).getString("lat", "35.65858")), Double.parseDouble(getPreference(context).getString("lng", "139.745433")));
    }

    public static void setLastZoom(Context context, float zoom) {
        getPreference(context)
                .edit()
                .putFloat("zoom", zoom)
                .apply();
    }

    public static float getLastZoom(Context context) {
        // Zoom level 12 is the default before setLastZoom has ever been called.
        return getPreference(context).getFloat("zoom", 12);
    }

    public static void setLastTilt(Context context, float tilt) {
        getPreference(context)
                .edit()
                .putFloat("tilt", tilt)
                .apply();
    }

    public static float getLastTilt(Context context) {
        // Tilt defaults to 0 when none has been saved.
        return getPreference(context).getFloat("tilt", 0f);
    }

    public static void setLastBearing(Context context, float bearing) {
        getPreference(context)
                .edit()
                .putFloat("bearing", bearing)
                .apply();
    }

    public static float getLastBearing(Context context) {
        // Bearing defaults to 0 when none has been saved.
        return getPreference(context).getFloat("bearing", 0f);
    }

    public static void setMyImageFilePath(Context context, String bearing) {
        // The parameter named bearing carries the image file path; it is stored under "myImage" in
        // the default preferences.
        getPreference(context).edit().putString("myImage", bearing).apply();
    }

    public static String getMyImageFilePath(Context context) {
        // Returns null, not "", when no path was saved, unlike getTempMyImageFilePath which
        // returns "".
        return getPreference(context).getString("myImage",null);
    }


    /**
     * The insurance fields below follow one pattern in the "myinfo" file: "" when absent, put
     * overwrites, remove deletes the key.
     */
    public static String getInsranceAdress(final Context context) {
        return getMyInfoPreference(context).getString("InsranceAdress", "");
    }

    public static void putInsranceAdress(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceAdress", value).apply();
    }
    public static void removeInsranceAdress(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceAdress").apply();
    }

    public static String getInsranceZip1(final Context context) {
        return getMyInfoPreference(context).getString("InsranceZip1", "");
    }

    public static void putInsranceZip1(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceZip1", value).apply();
    }
    public static void removeInsranceZip1(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceZip1").apply();
    }



    public static String getInsranceZip2(final Context context) {
        return getMyInfoPreference(context).getString("InsranceZip2", "");
    }

    public static void putInsranceZip2(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceZip2", value).apply();
    }
    public static void removeInsranceZip2(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceZip2").apply();
    }


    public static String getInsranceTel(final Context context) {
        return getMyInfoPreference(context).getString("InsranceTel", "");
    }

    public static void putInsranceTel(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceTel", value).apply();
    }
    public static void removeInsranceTel(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceTel").apply();
    }


    /**
     * The two name parts are separate keys, each with its own put and remove, so one can be
     * cleared without the other.
     */
    public static String getInsranceShimei1(final Context context) {
        return getMyInfoPreference(context).getString("InsranceShimei1", "");
    }
    public static String getInsranceShimei2(final Context context) {
        return getMyInfoPreference(context).getString("InsranceShimei2", "");
    }


    public static void putInsranceShimei1(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceShimei1", value).apply();
    }
    public static void putInsranceShimei2(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceShimei2", value).apply();
    }
    public static void removeInsranceShimei1(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceShimei1").apply();
    }
    public static void removeInsranceShimei2(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceShimei2").apply();
    }


    /**
     * Kana parts mirror the name parts: two independent keys with "" as the default.
     */
    public static String getInsranceKana1(final Context context) {
        return getMyInfoPreference(context).getString("InsranceKana1", "");
    }
    public static String getInsranceKana2(final Context context) {
        return getMyInfoPreference(context).getString("InsranceKana2", "");
    }

    public static void putInsranceKana1(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceKana1", value).apply();
    }
    public static void putInsranceKana2(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceKana2", value).apply();
    }
    public static void removeInsranceKana1(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceKana1").apply();
    }
    public static void removeInsranceKana2(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceKana2").apply();
    }


    /**
     * Insurance birthday is kept apart from the profile "birthday" key and is read and cleared
     * independently.
     */
    public static String getInsranceBirthDay(final Context context) {
        return getMyInfoPreference(context).getString("InsranceBirthDay", "");
    }

    public static void putInsranceBirthDay(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceBirthDay", value).apply();
    }
    public static void removeInsranceBirthDay(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceBirthDay").apply();
    }


    /**
     * Insurance sex is a separate key from the profile "sex" entry.
     */
    public static String getInsranceSex(final Context context) {
        return getMyInfoPreference(context).getString("InsranceSex", "");
    }

    public static void putInsranceSex(final Context context, final String value) {
        getMyInfoPreference(context).edit().putString("InsranceSex", value).apply();
    }
    public static void removeInsranceSex(final Context context){
        getMyInfoPreference(context).edit().remove("InsranceSex").apply();
    }



    public static void setTempMyImageFilePath(Context context, String bearing) {
        // Temporary image path under "myImageTemp", separate from the "myImage" path, so one can
        // be replaced without losing the other.
        getPreference(context).edit().putString("myImageTemp", bearing).apply();
    }

    public static String getTempMyImageFilePath(Context context) {
        // Defaults to "" when no temporary path has been saved.
        return getPreference(context).getString("myImageTemp","");
    }




    //--------------------今の自分がとってる統括EcodeListデータ---------------------

    public static class  eCodeListInf{
        /**
         * Set when the instance is constructed; Gson overwrites it with the stored value on
         * deserialization, so an entry keeps the time it was first created across later reads and
         * writes, and removeAcceptedEcodes compares against it.
         */
        public Long acceptTime = System.currentTimeMillis();
        /**
         * Both flags start false for a new entry and change only through setIsAccepted.
         */
        public boolean acceptedFlg = false;
        public boolean rescueReqFlg = false;
    }

    public static class eCodeListClass{
        /**
         * Map from ecode to its state; the whole object is serialized by eCodeListWrite into the
         * single "ACCEPTED_E_CODES" string.
         */
        public HashMap<String,eCodeListInf> eList = new HashMap<String,eCodeListInf>();
    }

    /**
     * A null isAccepted or rescueReq leaves that flag as it was, so one flag can be updated
     * without reading the other first.
     */
    public static void setIsAccepted(Context context, String ecode, Boolean isAccepted, Boolean rescueReq) {

        // Writes a boolean marker whose key is the ecode itself in the default preferences;
        // getIsAccepted uses this marker to tell whether the ecode has been seen at all.
        getPreference(context).edit().putBoolean(ecode, true).apply();

         // The full map is read, one entry created or fetched, and the full map written back
         // below.
         eCodeListClass eclc = getAcceptedEcodes(context);
         eCodeListInf eci;
         if (!eclc.eList.containsKey(ecode)){
             eci = new eCodeListInf();
         }else{
             eci = eclc.eList.get(ecode);
         }
         // Example: setIsAccepted(ctx, "E1", null, true) on an existing entry keeps its
         // acceptedFlg and acceptTime and sets only rescueReqFlg to true.
         if ( isAccepted != null ) {
             eci.acceptedFlg = isAccepted;
         }
         if ( rescueReq != null ) {
             eci.rescueReqFlg = rescueReq;
         }
         // Needed for a new entry; for an existing one it stores the same object again.
         eclc.eList.put(ecode,eci);

         eCodeListWrite(context,eclc);

     }

    /**
     * A read that can write: when the marker for the ecode is absent it records the ecode through
     * setIsAccepted with both flags false and returns false; otherwise the flag comes from the
     * stored map.
     */
    public static boolean getIsAccepted(final Context context, final String ecode) {

        if (getPreference(context).getBoolean(ecode, false) == false ) {
            setIsAccepted(context,ecode,false,false);
            return false;
        }else{
            // nowInfo returns a fresh entry with acceptedFlg false when the map no longer holds
            // the ecode, as after removeAcceptedEcodes pruned it while the marker stayed, so the
            // result is false.
            return nowInfo(context,ecode).acceptedFlg;
        }
    }

    /**
     * Returns the stored entry or a new default one without saving it; changes to the returned
     * object persist only if the caller writes the map back with eCodeListWrite.
     */
    static eCodeListInf nowInfo(final Context context, final String ecode){
        eCodeListClass eclc = getAcceptedEcodes(context);
        eCodeListInf eci;
        if (eclc.eList.get(ecode) != null) {
            eci = eclc.eList.get(ecode);
        }else {
            eci = new eCodeListInf();
        }
        return eci;
    }

    /**
     * A null argument stores an empty eCodeListClass, so "ACCEPTED_E_CODES" always holds JSON of
     * that shape after any write.
     */
    public static void eCodeListWrite(final Context context , eCodeListClass eclc){
          String ecList = "";
          Gson gson = new Gson();
          if ( eclc == null ) {
              ecList = gson.toJson(new eCodeListClass());
          }else {
              ecList = gson.toJson(eclc);
          }
        getPreference(context).
                edit().
                putString("ACCEPTED_E_CODES", ecList).apply();

    }

    /**
     * Loads the ecode map from JSON. Each occurrence of ERR_ECODE_STR in the raw text is first
     * replaced with a numbered placeholder, the text is parsed with Gson, and the placeholder keys
     * are then removed from the result. An absent, empty or unparsable value yields an empty map
     * instead of null, so callers can use eList directly.
     */
    public static eCodeListClass getAcceptedEcodes(final Context context){
        String eCodList = "";
        int ngCnt = 0;
        try {
            String storedList = getPreference(context).getString("ACCEPTED_E_CODES", "");
            // Example: {"eList":{"null":{...},"A":{...}}} becomes
            // {"eList":{"dummy0":{...},"A":{...}}} with ngCnt ending at 1; replaceFirst handles
            // one occurrence per pass, so the loop ends when none remain.
            while (storedList.contains(ERR_ECODE_STR)){//文字列"null"を仮のIDに置き換える
                storedList = storedList.replaceFirst(ERR_ECODE_STR, ERR_FIX_ECODE_STR + ngCnt);
                ngCnt ++;
            }
            eCodList = storedList;
        }catch (RuntimeException re){
            // On any runtime failure while reading, the stored key is removed and eCodList stays
            // "", which leads to an empty map below.
            getPreference(context).edit().remove("ACCEPTED_E_CODES").apply();
        }

        Gson gson = new Gson();//以下、デシリアライズ処理

         eCodeListClass eclc = null;
        try{
            // Gson returns null for empty input, and a parse exception is swallowed here; both
            // cases fall through to the new empty map.
            eclc  = gson.fromJson(eCodList,eCodeListClass.class);
        }catch(Exception e){}
        if ( eclc == null ) {
            eclc  = new eCodeListClass();
        }
        // Removes exactly the ngCnt placeholder keys created above, dummy0 up to dummy(ngCnt−1),
        // so entries that were keyed by ERR_ECODE_STR do not appear in the result.
        for (int cnt = 0 ; cnt < ngCnt ; cnt ++ ){//置き換えた仮のIDを削除
            eclc.eList.remove(ERR_FIX_ECODE_STR + cnt);
        }
        return  eclc;
    }

    public static void removeAcceptedEcodes(final Context context){
        eCodeListClass eclc = getAcceptedEcodes(context);
        // Cutoff time: any entry created earlier than twelve hours before now is expired.
        Long  deleteWindowTiem =  System.currentTimeMillis() - HOUR_12;
        ArrayList<String>  deleteKey = new ArrayList<>();
        boolean delFlg = false;
        // 削除処理
        for(Map.Entry<String, PreferenceUtil.eCodeListInf> entry :  eclc.eList.entrySet() ){
            // Example: an entry created 13 hours ago has acceptTime below the cutoff and is
            // collected; one created 11 hours ago stays.
            if (  entry.getValue().acceptTime < deleteWindowTiem )  {
                deleteKey.add(entry.getKey() );
                delFlg = true;
            }
        }
        // Keys are removed after the entrySet loop because removing inside it would throw
        // ConcurrentModificationException, and the map is written back only when something was
        // removed. The per-ecode boolean markers are not touched here.
        if ( delFlg ){
            for(String key : deleteKey){
                eclc.eList.remove(key);
            }
            eCodeListWrite(context,eclc);
        }
    }


    /**
     * Normalizes the key so every stored value carries the prefix: an id "123" is stored under
     * "examinationLastUpdate123", while a key that already contains the prefix is used unchanged.
     */
    public static void setExaminationLastUpdate(Context context ,String headerKey, long lastUpdated){
        if ( !headerKey.contains(EXAMINATION_HEADER)) {
            getPreference(context).edit().putLong(EXAMINATION_HEADER + headerKey ,lastUpdated ).apply();
            return;
        }
        getPreference(context).edit().putLong(headerKey ,lastUpdated ).apply();

    }

    /**
     * Applies the same prefix rule as setExaminationLastUpdate, so both bare ids and full keys
     * taken from getAll reach the same entry.
     */
    public static void removeExaminationLastUpdate(Context context ,String id){
        String key;
        if ( id.contains(EXAMINATION_HEADER)) {
            key = id;
        }else{
            key = EXAMINATION_HEADER + id;
        }
        getPreference(context).edit().remove(key).apply();//対象IDのバッサリ削除
    }

    /**
     * Key prefix for per-id examination timestamps; it equals KEY_EXAMINATION_LAST_UPDATE, so that
     * single key also counts as matching in clearExaminationLastupdate.
     */
    public static final String EXAMINATION_HEADER = "examinationLastUpdate";

    public static long getExaminationLastupdate(Context context , String id) {

        // Always adds the prefix, so callers must pass the bare id; 0 is returned when no
        // timestamp was stored for it.
        long ret = getPreference(context).
                getLong ( EXAMINATION_HEADER +id,

                                       0);
        return ret;
    }

    public static void clearExaminationLastupdate(Context context) {
        // Scans every key in the default preferences and removes each whose name contains the
        // prefix anywhere, not only at the start; each match goes through
        // removeExaminationLastUpdate, which leaves an already prefixed key unchanged.
        Set s = getPreference(context).getAll().entrySet();
        Iterator i = s.iterator();
        while(i.hasNext()){
            Map.Entry m =(Map.Entry) i.next();
            String key = (String)m.getKey();
            if (key.contains(EXAMINATION_HEADER)) {
                removeExaminationLastUpdate(context, key);
            }
        }
    }


    @NonNull
    public static SharedPreferences getPreference(Context context) {
        // The default SharedPreferences of the application; nearly every accessor below reads and
        // writes through this one store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static boolean isSkyWayTalk(Context context){
        // False until setSkyWayTalk(true) is stored.
        return getPreference(context).getBoolean("SKY_WAY_NOW",false);
    }
    public static void setSkyWayTalk(Context context,boolean nowTalk){
        getPreference(context).edit().putBoolean("SKY_WAY_NOW",nowTalk).apply();
    }

    public static int getCallStatus(Context context){
        // Returns 0 when no call status has been saved.
        return  getPreference(context).getInt("key_call_status", 0);
    }

    public static void setCallStatus(Context context, int status){
         getPreference(context).edit().putInt("key_call_status", status).apply();
    }

    public static String getAppInitInit(Context context){
        // Defaults to the FIRST ordinal as a string, "1", so the app reads as first launch until
        // setAppInitInit stores something else.
        return getPreference(context).getString("APPINIT_INIT_NOW", String.valueOf(APPINIT_INIT_PARM.FIRST.ordinal()));
    }

    public static void setAppInitInit(Context context,PreferenceUtil.APPINIT_INIT_PARM inf){
        // NOT_FIRST is the starting value; only an argument equal to FIRST switches it to "1".
        String status = String.valueOf(APPINIT_INIT_PARM.NOT_FIRST.ordinal()); //無条件で False defoult
        if (inf == APPINIT_INIT_PARM.FIRST) {                                  //True の時だけ値セット
            status = String.valueOf(APPINIT_INIT_PARM.FIRST.ordinal()) ;
        }
        // A NOT_FIRST write is skipped when the stored value is already "0"; a FIRST write always
        // goes through. Example: stored "0" and NOT_FIRST returns early, while stored "1" or
        // absent and NOT_FIRST writes "0".
        if (status.equals(String.valueOf(APPINIT_INIT_PARM.NOT_FIRST.ordinal())) && //Falseの場合、現在の値を読み込む
                status.equals(getAppInitInit(context))) {                           //現在の値と同じなら登録しない
            return;
        }

        getPreference(context).edit().putString("APPINIT_INIT_NOW",status).apply();

    }



    public static void setCountry(final Context context , String country){
        // The "BEFORE_COUNTRY" and "ABSOLUTE_COUNTRY" keys are independent; writing one never
        // changes the other.
        getPreference(context).edit().putString("BEFORE_COUNTRY",country).apply();
    }
    public static String getCountry(final Context context){
        String def = "";
        return  getPreference(context).getString("BEFORE_COUNTRY", def);
    }
    public static void setAbsoluteCountry(final Context context, String country){
        getPreference(context).edit().putString("ABSOLUTE_COUNTRY",country).apply();
    }
    public static String getAbsoluteCountry(final Context context){
        return  getPreference(context).getString("ABSOLUTE_COUNTRY", "");
    }

    public static void  setAppUpdateFlg(final Context context , int flg){

        getPreference(context).edit().putInt("APP_UPDATE_FLAG",flg).apply();
    }

    public static int getAppUpdateFlg(final Context context){

        // APP_UPDATE_FLAG_OFF (0) doubles as the default passed to getInt, so an unset flag reads
        // as off.
        int retStatus = APP_UPDATE_FLAG_OFF;

        retStatus =  getPreference(context).getInt("APP_UPDATE_FLAG", retStatus);

        return retStatus;

    }

    public static void setLatestVer(final Context context , String latestVer) {
        getPreference(context).edit().putString("APP_LATESTVER_NO", latestVer).apply();
    }

    public static String getLatestVer(final Context context){
        // The default is the app's own current version from Common.getAppVersionNameEx, computed
        // on each call, so until a latest version is stored the latest and installed versions
        // compare equal.
        String defoultVer =  Common.getAppVersionNameEx(context);
        return getPreference(context).getString("APP_LATESTVER_NO", defoultVer);
    }

    public static void setLicenseDisplayedAppVersion(final Context context , String latestVer) {
        getPreference(context).edit().putString("APP_VERSION_NO_LICENSE_DISPLAYED", latestVer).apply();
    }
    public static String getLicenseDisplayedAppVersion(final Context context){
        // With nothing stored, "0.0.0" is returned, which lets callers treat the license screen as
        // never shown for any version.
        String defoultVer =  "0.0.0";
        return getPreference(context).getString("APP_VERSION_NO_LICENSE_DISPLAYED", defoultVer);
    }




    public static void setCampaignCode(final Context context , String campaigncode ){
        getPreference(context).edit().putString("campaigncode",campaigncode).apply();
    }
    public static String getCampaignCode(final Context context){
        // Returns NO_CAMPAIGN_CODE when no campaign code was stored.
        return  getPreference(context).getString("campaigncode", NO_CAMPAIGN_CODE);
    }

    public static void setCampaignId(final Context context , String campaignid ){
        getPreference(context).edit().putString("campaignid",campaignid).apply();
    }
    public static String getCampaignId(final Context context){
        // Campaign id shares the NO_CAMPAIGN_CODE default with the code getters.
        return  getPreference(context).getString("campaignid", NO_CAMPAIGN_CODE);
    }

    public static void setBeforeCampaignCode(final Context context , String campaigncode ){
        getPreference(context).edit().putString("BEFORE_CAMPAIGN_CODE",campaigncode).apply();
    }
    public static String getBeforeCampaignCode(final Context context){
        // Previous campaign code, kept under its own key so it can be compared with the current
        // one.
        return  getPreference(context).getString("BEFORE_CAMPAIGN_CODE", NO_CAMPAIGN_CODE);
    }

    public static void setBeforeCampaignId(final Context context , String campaignid ){
        getPreference(context).edit().putString("BEFORE_CAMPAIGN_ID",campaignid).apply();
    }
    public static String getBeforeCampaignId(final Context context){
        // Previous campaign id, defaulting to NO_CAMPAIGN_CODE like the others.
        return  getPreference(context).getString("BEFORE_CAMPAIGN_ID", NO_CAMPAIGN_CODE);
    }

    public static void  setAgeLimitFrom( final Context context , int ageLimit){
        // A zero limit is ignored and the stored value left as it was, so this setter cannot put 0
        // back; getAgeLimitFrom returns 0 only when nothing was ever stored.
        if ( ageLimit == 0 ) {
            return;
        }
        getPreference(context).
                edit().
                putInt("agelimitfrom", ageLimit).
                apply();
    }
    public static int  getAgeLimitFrom( final Context context){
        return  getPreference(context).getInt("agelimitfrom", 0);
    }

    public static void  setAgeLimitTo(final Context context , int ageLimit){
        // Same rule as setAgeLimitFrom: 0 leaves the stored upper limit unchanged.
        if ( ageLimit == 0 ) {
            return;
        }
        getPreference(context).
                edit().
                putInt("agelimitto", ageLimit).
                apply();
    }
    public static int  getAgeLimitTo( final Context context){
        return  getPreference(context).getInt("agelimitto", 0);
    }

    public static void setCompensationStart(final Context context , String compensationStart ){
        getPreference(context).edit().putString("datecompensationstart",compensationStart).apply();
    }
    public static String getCompensationStart(final Context context){
       // Compensation start date is kept as the caller's string; "" when unset.
       return  getPreference(context).getString("datecompensationstart", "");
    }


    public static void setUserInsuranceId(final Context context , String userinsuranceid ){
        getPreference(context).edit().putString("userinsuranceid",userinsuranceid).apply();
    }
    public static String getUserInsuranceId(final Context context){
        // Defaults to "0" when no insurance id is stored.
        return  getPreference(context).getString("userinsuranceid", "0");
    }

    public static void setBeforeUserInsuranceId(final Context context , String beforeIdStr ){
        getPreference(context).edit().putString("BEFORE_USER_INSURANCE_ID",beforeIdStr).apply();
    }
    public static String getBeforeUserInsuranceId(final Context context){
        // The previous insurance id is stored beside the current one, with the same "0" default.
        return  getPreference(context).getString("BEFORE_USER_INSURANCE_ID", "0");//default は０
    }


    public static void setSignedupIDs(final Context context , ArrayList<String> signedupIds  ){
        // The list is put under the name "object" in a JSONObject whose text is stored; if
        // accumulate throws, the exception is ignored and an object without that name is stored,
        // which getSignedupIDs then reads as an empty list.
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.accumulate("object", signedupIds);
        }catch (Exception e){}
        getPreference(context).edit().putString("SIGNEDUP_IDS",json_obj.toString()).apply();
    }
    public static ArrayList<String>  getSignedupIDs(final Context context){
        // Reverses setSignedupIDs: parses the stored object, takes "object" and copies each
        // element as a string. Any JSONException, including an empty stored string or a missing
        // "object" name, gives an empty list rather than null.
        String ids = getPreference(context).getString("SIGNEDUP_IDS", "");
        ArrayList<String> ret;
        try {
            Object stored = new JSONObject(ids).get("object");
            // Accepts the value either as a JSONArray or as something whose string form parses as
            // an array, so both shapes setSignedupIDs may leave behind are read.
            JSONArray arr = (stored instanceof JSONArray) ? (JSONArray) stored : new JSONArray(stored.toString());
            ret = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // optString turns each element into a string, so non-string elements come back in
                // their text form.
                ret.add(arr.optString(i));
            }
        }catch (JSONException e){
            ret = new ArrayList<>();
        }
        return ret ;
    }

    public static void setOutsideCancel(final Context context , boolean isCancel  ){
        getPreference(context).edit().putBoolean("APP_OUTSIDE_CANCEL",isCancel).apply();
    }

    public static boolean   getOutsideCancel(final Context context){
        // Defaults to true, so outside cancel counts as enabled until setOutsideCancel(false) is
        // stored.
        return  getPreference(context).getBoolean("APP_OUTSIDE_CANCEL",true);
    }

    //----------------------------- Preferences for MircaAPI  ----------------------
    public static int  getLocationMode(final Context context , boolean upCount){
        // Returns the current entry of locationArry selected by a stored counter. With upCount the
        // counter first advances and wraps to 0 at the array length, and the new value is stored.
        // Example with the two entries: counter 0 advances to 1 and returns 102; counter 1
        // advances to 2, wraps to 0 and returns 104.
        int nowCount = getPreference(context).getInt("APP_LOCATION_COUNTER",0);
        if ( upCount == true ) {
            nowCount ++;
            if (locationArry.length <= nowCount) {
                nowCount = 0;
            }
            getPreference(context).edit().putInt("APP_LOCATION_COUNTER",nowCount).apply();

        }
        // Without upCount the stored counter is used as is, so repeated calls return the same
        // mode.
        return locationArry[nowCount];
    }

    public static int  getLocationModeNow(final Context context ){
        // Reads the current mode without moving the counter.
        return  getLocationMode(context,false);
    }

    public static int  getLocationModeNext(final Context context ){
        // Advances the counter and returns the next mode, persisting the new position.
        return  getLocationMode(context,true);
    }


    public static void setTeamId(final Context context , String teamId ){
        getPreference(context).edit().putString("TEAM_ID",teamId).apply();
    }
    public static String getTeamId(final Context context){
        // Team id defaults to "" when unset.
        return  getPreference(context).getString("TEAM_ID", "");
    }

    public static void setMailAddr(final Context context , String mailAddr ){
        getPreference(context).edit().putString("MAIL_ADDRESS",mailAddr).apply();
    }
    public static String getMailAddr(final Context context){
        // Mail address defaults to "" when unset.
        return  getPreference(context).getString("MAIL_ADDRESS", "");
    }

    public static void setPassWord(final Context context , String password ){
        // The password is stored only in the form returned by Util.encryptStr with checkWord and
        // "Blowfish"; getPassWord reverses it with the same arguments.
        String encPwd = Util.encryptStr(password, checkWord, "Blowfish");
        getPreference(context).edit().putString("PASS_WORD",encPwd).apply();
    }
    public static String getPassWord(final Context context){
      String org = getPreference(context).getString("PASS_WORD", "");
      // When nothing is stored, "" is handed to decryptString, so the return value in that case
      // depends on Util.
      String rtn = Util.decryptString(org,checkWord,"Blowfish");
      return  rtn;
    }

    public static void setBeforeLanguageExamination(final Context context , String bulkPolicyNo ){
        getPreference(context).edit().putString("BEFORE_LANG_EXAMINATION",bulkPolicyNo).apply();
    }
    public static String getBeforeLanguageExamination(final Context context){
        return  getPreference(context).getString("BEFORE_LANG_EXAMINATION", "");
    }

    /**
     * Packs two settings into one int: when isSw is true, half of INTERVAL_PRESET's length is
     * added to position. With six presets half is 3, so isSw true and position 1 store 4, while
     * isSw false and position 1 store 1. The packing only reads back correctly for positions below
     * that half.
     */
    public static void setGpsInterval(final Context context , boolean isSw, int position){// SW=1 では position に INTERVAL_PRESET の半数を足すルールにする
        int plusNum = 0;
        if (isSw) {
            // Integer division, so an odd preset count rounds down; five presets give an offset of
            // 2.
            plusNum= RescuerGeoPointService.INTERVAL_PRESET.length / 2;
        }
        int conPosition = position + plusNum;
        getPreference(context).edit().putInt("GPS_INTERVAL_SWITCH",  conPosition).apply();
    }
    public static int getGpsInterval(final Context context){
        // Returns the packed value; 0 when unset, which decodes as switch off, position 0.
        return  getPreference(context).getInt("GPS_INTERVAL_SWITCH", 0);
    }
    public static boolean isGpsIntervalSw(final Context context){
        // The switch counts as on when the packed value is at least half the preset count; with
        // six presets a stored 4 gives 4 − 3 = 1, so the result is true.
        boolean isSw = ((getGpsInterval(context) - RescuerGeoPointService.INTERVAL_PRESET.length / 2) >= 0)  ;
        return isSw;
    }
    public static int getGpsIntervalPos(final Context context){
        int gpsInterval = getGpsInterval(context);
        int div = RescuerGeoPointService.INTERVAL_PRESET.length / 2;
        // Removes the offset again when present: with six presets a stored 4 yields position 1 and
        // a stored 1 stays 1.
        if (gpsInterval >= div) {
            return gpsInterval - div;
        }else{
            return gpsInterval;
        }
    }


    public static void setTeamIdAuthed(final Context context , boolean isAuthed ){
        getPreference(context).edit().putBoolean("AUTHED_SEND",isAuthed).apply();
    }
    public static boolean getTeamIdAuthed(final Context context){
        // False until authentication is recorded with setTeamIdAuthed(true).
        return  getPreference(context).getBoolean("AUTHED_SEND",false);
    }

    public static void setLastMessageId(final Context context , long messageId ){
        getPreference(context).edit().putLong("LAST_MESSAGE_ID",messageId).apply();
    }
    public static long getLastMessageId(final Context context){
        // Returns 0 when no message id was stored.
        return  getPreference(context).getLong("LAST_MESSAGE_ID",0);
    }

    public static void setLastCallNum(final Context context , String num ){
        getPreference(context).edit().putString("LAST_CALL_NUM",num).apply();
    }
    public static String getLastCallNum(final Context context){
        // The last call number is a string that defaults to "0", not "".
        return  getPreference(context).getString("LAST_CALL_NUM","0");
    }

    public static void setLaunchType(final Context context , String sendNum  ){
        // The parameter named sendNum is stored as the launch type string; removeLaunchType
        // deletes it so getLaunchType returns "" again.
        getPreference(context).edit().putString("LAUNCH_TYPE_BUF",sendNum).apply();
    }
    public static String getLaunchType(final Context context){
        return  getPreference(context).getString("LAUNCH_TYPE_BUF","");
    }
    public static void removeLaunchType(final Context context){
        getPreference(context).edit().remove("LAUNCH_TYPE_BUF").apply();
    }

    public static void setMircaP1(final Context context , String p1  ){
        // Stored until removeMircaP1 deletes it; getMircaP1 returns "" after that.
        getPreference(context).edit().putString("LAUNCH_MIRCA_PARAM1",p1).apply();
    }
    public static String getMircaP1(final Context context){
        return  getPreference(context).getString("LAUNCH_MIRCA_PARAM1","");
    }
    public static void removeMircaP1(final Context context){
        getPreference(context).edit().remove("LAUNCH_MIRCA_PARAM1").apply();
    }

    public static void setBatteryOptimizeExecInfo(final Context context , boolean isShow  ){
        getPreference(context).edit().putBoolean("BATTERY_OPTIMIZE_EXEC_INFO", isShow ).apply();
    }
    public static boolean isBatteryOptimizeExecInfo(final Context context){
        // Defaults to true, so the info counts as to be shown until
        // setBatteryOptimizeExecInfo(false) is stored.
        return  getPreference(context).getBoolean("BATTERY_OPTIMIZE_EXEC_INFO", true );
    }

    public static void setLastNoticeId(final Context context , int  noticeId  ){
        getPreference(context).edit().putInt("LAST_NOTICE_ID", noticeId ).apply();
    }
    public static int getLastNoticeId(final Context context){
        // Returns 0 when no notice id has been seen.
        return  getPreference(context).getInt("LAST_NOTICE_ID", 0 );
    }


    public  static void setHighSppedCancelFlag(Context context ,boolean toFlg ){
        // False by default; set and read through the pair below.
        getPreference(context).edit().putBoolean("HIGH_SPEED_TALK_CANCEL_FLAG", toFlg ).apply();
    }
    public static boolean getHighSppedCancelFlag(final Context context){
        return  getPreference(context).getBoolean("HIGH_SPEED_TALK_CANCEL_FLAG", false );
    }

    /**
     *  For Talking
     */
    public static void setTalkingNotify(Context context , int notificationType){
        // Stores the notification type as an int; getTalkingNotify returns 0 until one is set or
        // after removeTalkingNotify.
        getPreference(context).
                edit().
                putInt("TALKING_NOTIFY", notificationType).
                apply();
    }
    public static int getTalkingNotify(Context context){
        return getPreference(context).
                getInt("TALKING_NOTIFY",
                        0
                );
    }
    public static void removeTalkingNotify(Context context ){
        // Deleting the key makes getTalkingNotify fall back to 0.
        getPreference(context).edit().remove("TALKING_NOTIFY").apply();
    }


    public static void putJoinSendClinicId(final Context context ,String clinicId ) {
        // Clinic id stored as given; getJoinSendClinicId returns "" until set.
        getPreference(context).
                edit().
                putString("JOIN_SEND_CLINIC_ID",
                        clinicId).
                apply();
    }

    public static String getJoinSendClinicId(final Context context ) {
        return
                getPreference(context).getString("JOIN_SEND_CLINIC_ID",
                        ""
                );
    }


    public static void putPushDialogActiveMessage(final Context context ,String message ) {
        // Message text kept under "PUSH_DIALOG_ACTIVE_MESSAGE"; "" when none was stored.
        getPreference(context).
                edit().
                putString("PUSH_DIALOG_ACTIVE_MESSAGE",
                        message).
                apply();
    }

    public static String getPushDialogActiveMessage(final Context context ) {
        return
                getPreference(context).getString("PUSH_DIALOG_ACTIVE_MESSAGE",
                        ""
                );
    }

    private static final String KEY_TENANT_CODE = "TENANT_CODE";
    /**
     * Tenant code, name, emergency contact and phone book id each sit in their own key and default
     * to "".
     */
    public static void setTenantCode(Context context ,String tenantCode ) {
        getPreference(context).edit().
                putString(KEY_TENANT_CODE, tenantCode).
                apply();
    }
    public static String getTenantCode(Context context) {
        return getPreference(context).getString(KEY_TENANT_CODE, "");
    }

    private static final String KEY_TENANT_NAME ="TENANT_NAME";
    public static void setTenantName(Context context ,String tenantName ) {
        getPreference(context).edit().
                putString(KEY_TENANT_NAME, tenantName).
                apply();
    }
    public static String getTenantName(Context context) {
     return getPreference(context).getString(KEY_TENANT_NAME, "");
    }

    private static final String KEY_TENANT_EMERGENCY_CONTACT ="TENANT_EMERGENCY_CONTACT";
    /**
     * The parameter named tenantCode is stored as the emergency contact value under its own key.
     */
    public static void setTenantEmergencyContact(Context context ,String tenantCode ) {
        getPreference(context).edit().
                putString(KEY_TENANT_EMERGENCY_CONTACT, tenantCode).
                apply();
    }
    public static String getTenantEmergencyContact(Context context) {
      return getPreference(context).getString(KEY_TENANT_EMERGENCY_CONTACT, "");
    }

    private static final String KEY_WEARABLE_NAME = "WEARABLE_NAME";
    public static void setWearableName(Context context, String wearableName) {
        getPreference(context).edit().
                putString(KEY_WEARABLE_NAME, wearableName).
                apply();
    }
    public static String getWearableName(Context context) {
     return getPreference(context).getString(KEY_WEARABLE_NAME, "");
    }

    private static final String KEY_WEARABLE_ICON ="WEARABLE_ICON";
    /**
     * The parameter named tenantCode is stored as the wearable icon under "WEARABLE_ICON".
     */
    public static void setWearableIcon(Context context ,String tenantCode ) {
        getPreference(context).edit().
                putString(KEY_WEARABLE_ICON, tenantCode).
                apply();
    }
    public static String getWearableIcon(Context context) {
      return getPreference(context).getString(KEY_WEARABLE_ICON, "");
    }

    private static final String KEY_WEARABLE_SCHEME ="WEARABLE_SCHEME";
    public static void setWearableSheme(Context context,String wearableSheme){
        // Scheme written through getPreference; the getter reads the same default store directly
        // through PreferenceManager.
        getPreference(context).edit().putString(KEY_WEARABLE_SCHEME,wearableSheme).apply();
    }

    public static String getWearableSheme(Context context){
        // Same store as getPreference, so values written by setWearableSheme are seen here.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WEARABLE_SCHEME,"");
    }

    private static final String KEY_WEARABLE_ID ="WEARABLE_ID";
    public static void setWearableId(Context context,String wearableId){
        getPreference(context).edit().putString(KEY_WEARABLE_ID,wearableId).apply();
    }

    public static String getWearableId(Context context){
        // Reads the default store directly, like getWearableSheme; "" when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WEARABLE_ID,"");
    }

    private static final String KEY_START_ACTIVE_DATE ="START_ACTIVE_DATE";
    public static void setStartActiveDate(Context context,String startActiveDate){
        getPreference(context).edit().putString(KEY_START_ACTIVE_DATE,startActiveDate).apply();
    }
    public static String getStartActiveDate(Context context){
        // Start date is stored as the caller's string and "" when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_START_ACTIVE_DATE,"");
    }

    private static final String KEY_TENANT_PHONE_BOOK_ID ="TENANT_PHONE_BOOK_ID";
    public static void setTenantPhoneBookId(Context context, String phoneBookId) {
        getPreference(context).edit().putString(KEY_TENANT_PHONE_BOOK_ID, phoneBookId).apply();
    }
    public static String getTenantPhoneBookId(Context context) {
        return  getPreference(context).getString(KEY_TENANT_PHONE_BOOK_ID, "");
    }

    private static final String KEY_LOGIN_FINISH_FLAG = "LOGIN_FINISH_FLAG";
    public static void setLoginFinish(Context context,boolean loginFlg){
        // False until setLoginFinish(true) is stored.
        getPreference(context).edit().putBoolean(KEY_LOGIN_FINISH_FLAG , loginFlg).apply();
    }
    public static boolean getLoginFinish(Context context){
        return getPreference(context).getBoolean(KEY_LOGIN_FINISH_FLAG , false);
    }


    private static final String KEY_CHECK_AUTP_HELP = "PUSH_SMS_CHECK";
    public static void  putCheckAutpHelp(final Context context , boolean check){
        // The value is stored under "PUSH_SMS_CHECK", the text of KEY_CHECK_AUTP_HELP; false when
        // unset.
        getPreference(context).edit().putBoolean(KEY_CHECK_AUTP_HELP,check).apply();
    }
    public static boolean getCheckAutpHelp(final Context context  ){
        return  getPreference(context).getBoolean(KEY_CHECK_AUTP_HELP,false);
    }

    private static final String KEY_COUNTRY_EM_NUM =  "emergency_call_num";
    public static void setCountryEmNum(final Context context,String number){
        // Emergency number kept as a string so leading zeros survive; "" when unset.
        getPreference(context).edit().putString(KEY_COUNTRY_EM_NUM , number).apply();
    }
    public static String getCountryEmNum(final Context context){
        return getPreference(context).getString(KEY_COUNTRY_EM_NUM,"");
    }


    private static final String KEY_GROUP_CHAT_FLAG = "key_group_chat_flag";
    public static String getGroupChatFlag(final Context context  ){
        // Defaults to Constants.GroupChatCd.UNUSED when no flag was saved or after
        // removeGroupChatFlag.
        return
                getPreference(context).getString(KEY_GROUP_CHAT_FLAG, Constants.GroupChatCd.UNUSED);
    }
    public static void saveGroupChatFlag(Context context, String groupChatFlag) {
        getPreference(context).
                edit().
                putString(KEY_GROUP_CHAT_FLAG,
                        groupChatFlag)
                .apply();
    }
    public static void removeGroupChatFlag(Context context) {
        getPreference(context).
                edit().
                remove(KEY_GROUP_CHAT_FLAG)
                .apply();
    }


    private static final String KEY_OWNER_USER_ID = "key_owner_user_id";
    /**
     * Returns "" when no owner user id was saved or after removeUserId.
     */
    public static String getUserId(final Context context  ){
        return
                getPreference(context).getString(KEY_OWNER_USER_ID, "");
    }
    public static void saveUserId(Context context, String userId) {
        getPreference(context).
                edit().
                putString(KEY_OWNER_USER_ID,
                        userId)
                .apply();
    }
    public static void removeUserId(Context context) {
        getPreference(context).
                edit().
                remove(KEY_OWNER_USER_ID)
                .apply();
    }

    private final static String KEY_OUT_SERVICE_INFO = "key_out_service_info";
    /**
     * Overwrites the whole "@"-joined string; appendOutServiceInfo builds on this.
     */
    public static void saveOutServiceInfoArray(Context context, String arrayStr){
        getPreference(context).edit().putString(KEY_OUT_SERVICE_INFO, arrayStr).apply();
    }
    /**
     * Adds one entry to the "@"-joined list: the first entry is stored alone, later ones are
     * appended after an "@". Entries must not contain "@", since getOutServiceInfoArray splits on
     * it.
     */
    public static void appendOutServiceInfo(Context context, String jsonStr){

        // Null or empty input is ignored, so no empty segment is ever appended.
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }

        StringBuilder sb = new StringBuilder();

        String src = getPreference(context).getString(KEY_OUT_SERVICE_INFO,"");
        // An empty stored string starts a new list holding only the given entry.
        if(TextUtils.isEmpty(src)){
            //新規
            sb.append(jsonStr);
        }else{
            //既存への追記
            sb.append(src);
            // Example: stored "A" plus new "B" produces "A@B".
            sb.append("@");
            sb.append(jsonStr);

            // The key is removed and then written again with the joined string by
            // saveOutServiceInfoArray below.
            removeOutServiceInfo(context);
        }
        saveOutServiceInfoArray(context, sb.toString());
    }

    public static String[] getOutServiceInfoArray(Context context){
        // Returns an empty array when nothing is stored, otherwise the pieces between "@"
        // separators; "A@B" gives ["A","B"].
        String src = getPreference(context).getString(KEY_OUT_SERVICE_INFO,"");
        if(TextUtils.isEmpty(src)){
            return new String[0];
        }else{
            // String.split drops trailing empty strings, so a value ending in "@" does not produce
            // a final empty element.
            return src.split("@");
        }
    }

    public static void removeOutServiceInfo(Context context){
        getPreference(context).edit().remove(KEY_OUT_SERVICE_INFO).apply();
    }

    /**
     * Parses jsonStr as a JSON object and returns the named value as a string, or "" when the name
     * is absent; text that is not a JSON object makes the constructor throw JSONException to the
     * caller.
     */
    public static String getOutServiceInfoElement(String jsonStr, String key) throws JSONException {
        String rtn = "";

        JSONObject json = new JSONObject(jsonStr);
        if(json.has(key)){
            rtn = json.optString(key);
        }
        return rtn;
    }


    private static final String KEY_CHAT_NOTIFICATION = "chat_notification";
    public static boolean isChatNotification(Context context){
        // False until saveChatNotification(true) is stored or after removeChatNotification.
        return getPreference(context).
                getBoolean(KEY_CHAT_NOTIFICATION, false);
    }
    public static void saveChatNotification(Context context, boolean bool) {
        getPreference(context).
                edit().
                putBoolean(KEY_CHAT_NOTIFICATION, bool)
                .apply();
    }
    public static void removeChatNotification(Context context) {
        getPreference(context).
                edit().
                remove(KEY_CHAT_NOTIFICATION)
                .apply();
    }

    /*----------------------------------------------------------------*/
    //海外緊急通報対応

    private static final String KEY_IS_COUNTRY = "PUSH_COUNTRY_CHECK";
    public static void  putCheckCountrySelect(final Context context , boolean check){
        // Stored under "PUSH_COUNTRY_CHECK"; getCheckCountrySelect returns false when unset.
        getPreference(context).edit().putBoolean(KEY_IS_COUNTRY,check).apply();
    }
    public static boolean getCheckCountrySelect(final Context context){
        return  getPreference(context).getBoolean(KEY_IS_COUNTRY,false);
    }


    private static final String KEY_DIALYSIS_FLAG = "key_dialysis_flag";
    public static void  setDialysisFlag(final Context context, String dialysisFlag){
        // Flag kept as a string with "0" as the default when unset.
        getPreference(context).edit().putString(KEY_DIALYSIS_FLAG,dialysisFlag).apply();
    }
    public static String getDialysisFlag(final Context context){
        return getPreference(context).getString(KEY_DIALYSIS_FLAG,"0");
    }

    private static final String KEY_BP_TYPE = "key_mano_checked";
    /**
     * Stored under "key_mano_checked", with "0" as the default in getBpType.
     */
    public static void  setBpType(final Context context, String dialysisFlag){
        getPreference(context).edit().putString(KEY_BP_TYPE,dialysisFlag).apply();
    }
    public static String getBpType(final Context context){
        return getPreference(context).getString(KEY_BP_TYPE,"0");
    }
    private static final String KEY_WEIGHT_TYPE = "key_weight_checked";
    /**
     * Weight type flag with the same "0" string default.
     */
    public static void  setWeightType(final Context context, String dialysisFlag){
        getPreference(context).edit().putString(KEY_WEIGHT_TYPE,dialysisFlag).apply();
    }
    public static String getWeightType(final Context context){
        return getPreference(context).getString(KEY_WEIGHT_TYPE,"0");
    }
    private static final String KEY_STEP_TYPE = "key_step_checked";
    /**
     * Step type flag with the same "0" string default.
     */
    public static void  setStepType(final Context context, String dialysisFlag){
        getPreference(context).edit().putString(KEY_STEP_TYPE,dialysisFlag).apply();
    }
    public static String getStepType(final Context context){
        return getPreference(context).getString(KEY_STEP_TYPE,"0");
    }
    private static final String KEY_STEP_VALUE = "key_step_value";
    /**
     * Step value is stored as text; "0" is returned when no value exists.
     */
    public static void  setStepValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_STEP_VALUE,stepValue).apply();
    }
    public static String getStepValue(final Context context){
        return getPreference(context).getString(KEY_STEP_VALUE,"0");
    }
    private static final String KEY_STEP_DATE = "key_step_date";
    /**
     * Date strings for steps default to "", not "0".
     */
    public static void  setStepDate(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_STEP_DATE,stepValue).apply();
    }
    public static String getStepDate(final Context context){
        return getPreference(context).getString(KEY_STEP_DATE,"");
    }

    private static final String KEY_BP_HIGH_VALUE = "key_bp_high_value";
    public static void  setBpLowValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BP_HIGH_VALUE,stepValue).apply();
    }
    public static String getBpLowValue(final Context context){
        return getPreference(context).getString(KEY_BP_HIGH_VALUE,"0");
    }
    private static final String KEY_BP_LOW_VALUE = "key_bp_low_value";
    public static void  setBpHighValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BP_LOW_VALUE,stepValue).apply();
    }
    public static String getBpHighValue(final Context context){
        return getPreference(context).getString(KEY_BP_LOW_VALUE,"0");
    }
    private static final String KEY_BP_HR = "key_bp_hr";
    /**
     * Heart rate value stored as text, "0" when unset.
     */
    public static void  setBpHrValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BP_HR,stepValue).apply();
    }
    public static String getBpHrValue(final Context context){
        return getPreference(context).getString(KEY_BP_HR,"0");
    }
    private static final String KEY_BP_DATE = "key_bp_date";
    /**
     * Blood pressure date string, "" when unset.
     */
    public static void  setBpDate(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BP_DATE,stepValue).apply();
    }
    public static String getBpDate(final Context context){
        return getPreference(context).getString(KEY_BP_DATE,"");
    }

    private static final String KEY_WEIGHT_VALUE = "key_weight_value";
    /**
     * Weight value stored as text, "0" when unset.
     */
    public static void  setWeightValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_WEIGHT_VALUE,stepValue).apply();
    }
    public static String getWeightValue(final Context context){
        return getPreference(context).getString(KEY_WEIGHT_VALUE,"0");
    }
    private static final String KEY_BF_VALUE = "key_bf_value";
    /**
     * Stored under "key_bf_value" as text, "0" when unset.
     */
    public static void  setBfValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BF_VALUE,stepValue).apply();
    }
    public static String getBfValue(final Context context){
        return getPreference(context).getString(KEY_BF_VALUE,"0");
    }
    private static final String KEY_WEIGHT_DATE = "key_weight_date";
    /**
     * Weight date string, "" when unset.
     */
    public static void  setWeightDate(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_WEIGHT_DATE,stepValue).apply();
    }
    public static String getWeightDate(final Context context){
        return getPreference(context).getString(KEY_WEIGHT_DATE,"");
    }

    private static final String KEY_BT_ID = "key_bt_id";
    /**
     * Stored under "key_bt_id"; "0" when unset.
     */
    public static void  setBtId(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BT_ID,stepValue).apply();
    }
    public static String getBtId(final Context context){
        return getPreference(context).getString(KEY_BT_ID,"0");
    }
    private static final String KEY_BT_VALUE = "key_bt_value";
    /**
     * Stored under "key_bt_value"; "0" when unset.
     */
    public static void  setBtValue(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BT_VALUE,stepValue).apply();
    }
    public static String getBtValue(final Context context){
        return getPreference(context).getString(KEY_BT_VALUE,"0");
    }
    private static final String KEY_BT_DATE= "key_bt_date";
    /**
     * Stored under "key_bt_date"; "" when unset.
     */
    public static void  setBtDate(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BT_DATE,stepValue).apply();
    }
    public static String getBtDate(final Context context){
        return getPreference(context).getString(KEY_BT_DATE,"");
    }
    private static final String KEY_BT_SYMPTOM = "key_bt_symptom";
    /**
     * Stored under "key_bt_symptom"; "" when unset.
     */
    public static void  setBtSymptom(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_BT_SYMPTOM,stepValue).apply();
    }
    public static String getBtSymptom(final Context context){
        return getPreference(context).getString(KEY_BT_SYMPTOM,"");
    }

    private static final String KEY_OMURON_URL = "key_omuron_url";
    /**
     * Stored under "key_omuron_url"; "" when unset.
     */
    public static void  setOmronUrl(final Context context, String stepValue){
        getPreference(context).edit().putString(KEY_OMURON_URL,stepValue).apply();
    }
    public static String getOmronUrl(final Context context){
        return getPreference(context).getString(KEY_OMURON_URL,"");
    }

    private static final String KEY_GOOGLE_FIT_STATE = "key_google_fit_state";
    /**
     * Authorization state flag, false until set true.
     */
    public static void setGoogleFitState(final Context context,boolean authFlg){
        getPreference(context).edit().putBoolean(KEY_GOOGLE_FIT_STATE,authFlg).apply();
    }
    public static boolean getGoogleFitState(final Context context){
       return  getPreference(context).getBoolean(KEY_GOOGLE_FIT_STATE,false);
    }

    private static final String KEY_GOOGLE_FIT_READ = "key_google_fit_read";
    /**
     * Read permission flag, false until set true.
     */
    public static void setGoogleFitRead(final Context context,boolean readFlg){
        getPreference(context).edit().putBoolean(KEY_GOOGLE_FIT_READ,readFlg).apply();
    }
    public static boolean getGoogleFitRead(final Context context){
        return  getPreference(context).getBoolean(KEY_GOOGLE_FIT_READ,false);
    }

    private static final String KEY_USER_LATEST_STEP_DATE = "USER_LATEST_STEP_DATE";
    /**
     * Latest step date kept as the caller's string, "" when unset.
     */
    public static void setUserLatestStepDate(final Context context,String date){
        getPreference(context).edit().putString(KEY_USER_LATEST_STEP_DATE,date).apply();
    }
    public static String getUserLatestStepDate(final Context context){
        return  getPreference(context).getString(KEY_USER_LATEST_STEP_DATE,"");
    }

    private static final String KEY_USER_LATEST_BPM_DATE = "key_latest_bpm_date";
    /**
     * Latest blood pressure date, "" when unset.
     */
    public static void setUserLatestBpmDate(final Context context,String date){
        getPreference(context).edit().putString(KEY_USER_LATEST_BPM_DATE,date).apply();
    }
    public static String getUserLatestBpmDate(final Context context){
        return  getPreference(context).getString(KEY_USER_LATEST_BPM_DATE,"");
    }

    private static final String KEY_USER_LATEST_WEIGHT_DATE = "key_latest_weight_date";
    /**
     * Latest weight date, "" when unset.
     */
    public static void setUserLatestWeightDate(final Context context,String date){
        getPreference(context).edit().putString(KEY_USER_LATEST_WEIGHT_DATE,date).apply();
    }
    public static String getUserLatestWeightDate(final Context context){
        return  getPreference(context).getString(KEY_USER_LATEST_WEIGHT_DATE,"");
    }

    private static final String KEY_OMURON_STEP_GRAPH_URL = "key_omron_step_graph_url";
    /**
     * Graph URL string, "" when unset.
     */
    public static void setOmronStepGraphUrl(final Context context,String stepGraphUrl){
        getPreference(context).edit().putString(KEY_OMURON_STEP_GRAPH_URL,stepGraphUrl).apply();
    }
    public static String getOmronStepGraphUrl(final Context context){
        return  getPreference(context).getString(KEY_OMURON_STEP_GRAPH_URL,"");
    }

    private static final String KEY_OMRON_SWITCH_STATUS = "omron_switch_status";
    /**
     * Connection switch, off (false) until set.
     */
    public static void setOmronConnectSwitch(final Context context,boolean status){
        getPreference(context).edit().putBoolean(KEY_OMRON_SWITCH_STATUS,status).apply();
    }
    public static boolean getOmronConnectSwitch(final Context context){
        return  getPreference(context).getBoolean(KEY_OMRON_SWITCH_STATUS,false);
    }

    private static final String KEY_PASS_CODE_VALUE = "key_pass_code_value";
    /**
     * The pass code is stored as the plain string given, unlike the password, which goes through
     * Util.encryptStr.
     */
    public static void setPassCodeValue(final Context context,String passCode){
        getPreference(context).edit().putString(KEY_PASS_CODE_VALUE,passCode).apply();
    }
    public static String getPassCodeValue(final Context context){
        return  getPreference(context).getString(KEY_PASS_CODE_VALUE,"");
    }

    private static final String KEY_PASS_CODE_STATE = "key_pass_code_state";
    /**
     * Whether a pass code is in use; setOpeningExternalAppFlag reads this to decide whether to
     * store its flag.
     */
    public static void setPassCodeState(final Context context,boolean passCode){
        getPreference(context).edit().putBoolean(KEY_PASS_CODE_STATE,passCode).apply();
    }
    public static boolean getPassCodeState(final Context context){
        return  getPreference(context).getBoolean(KEY_PASS_CODE_STATE,false);
    }


    private static final String KEY_APP_HIDE_STATE = "key_app_hide_state";
    /**
     * App hide state, false until set.
     */
    public static void setAppHideState(final Context context,boolean passCode){
        getPreference(context).edit().putBoolean(KEY_APP_HIDE_STATE,passCode).apply();
    }
    public static boolean getAppHideState(final Context context){
        return  getPreference(context).getBoolean(KEY_APP_HIDE_STATE,false);
    }


    private static final String KEY_ACCESS_TOKEN = "key_access_token";
    /**
     * Access token string, "" when none is stored.
     */
    public static void setAccessToken(final Context context,String token) {
        getPreference(context).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }
    public static String getAccessToken(final Context context){
        return  getPreference(context).getString(KEY_ACCESS_TOKEN,"");
    }

    private static final String KEY_REFRESH_TOKEN = "key_refresh_token";
    /**
     * Refresh token string, "" when none is stored.
     */
    public static void setRefreshToken(final Context context,String token){
        getPreference(context).edit().putString(KEY_REFRESH_TOKEN,token).apply();
    }
    public static String getRefreshToken(final Context context){
        return  getPreference(context).getString(KEY_REFRESH_TOKEN,"");
    }

    private static final String KEY_EXAMINATION_LAST_UPDATE = "examinationLastUpdate";
    /**
     * Overload of the per-id setter that stores a single string under "examinationLastUpdate";
     * that key contains EXAMINATION_HEADER, so clearExaminationLastupdate also deletes it.
     */
    public static void setExaminationLastUpdate(Context context,String updatedAt){
        getPreference(context).edit().putString(KEY_EXAMINATION_LAST_UPDATE,updatedAt).apply();
    }
    public static String getExaminationLastUpdate(Context context){
        // Defaults to the string "0" when no update time was saved.
        return getPreference(context).getString(KEY_EXAMINATION_LAST_UPDATE , "0");
    }

    public static void removeExaminationLastUpdate(Context context){
        // Removes only the single "examinationLastUpdate" key, not the per-id entries.
        getPreference(context).edit().remove(KEY_EXAMINATION_LAST_UPDATE).apply();
    }


    private static final String KEY_MIGRATION_FLAG = "key_migration_flag";
    /**
     * Migration flag, false until set true.
     */
    public static void setMigrationFlag(final Context context, boolean fromFlag) {
        getPreference(context).
                edit().
                putBoolean(KEY_MIGRATION_FLAG,
                        fromFlag)
                .apply();
    }
    public static boolean getMigrationFlag(final Context context ) {
        return getPreference(context).
                getBoolean(KEY_MIGRATION_FLAG,
                        false);
    }

    private static final String KEY_NOTIFICATION_CONFIRM_FLG = "notificationConfirmFlg";
    /**
     * Confirmation flag, false until set true or after removeNotificationConfirmFlg.
     */
    public static void setNotificationConfirmFlg(final Context context, boolean notificationConfirmFlg) {
        getPreference(context).
                edit().
                putBoolean(KEY_NOTIFICATION_CONFIRM_FLG,
                        notificationConfirmFlg)
                .apply();
    }
    public static boolean isNotificationConfirmFlg(final Context context ) {
        return getPreference(context).
                getBoolean(KEY_NOTIFICATION_CONFIRM_FLG,
                        false);
    }
    public static void removeNotificationConfirmFlg(final Context context) {
        getPreference(context).
                edit().
                remove(KEY_NOTIFICATION_CONFIRM_FLG)
                .apply();
    }

    private final static String REDIRECT_FLAG = "redirectFlag";
    /**
     * Redirect flag, false until set or after removeRedirectFlag.
     */
    public static void setRedirectFlag(Context context, boolean redirectFlag) {
        getPreference(context).edit().putBoolean(REDIRECT_FLAG, redirectFlag).apply();
    }

    public static boolean getRedirectFlag(Context context) {
        return getPreference(context).getBoolean(REDIRECT_FLAG, false);
    }

    public static void removeRedirectFlag(Context context) {
        getPreference(context).edit().remove(REDIRECT_FLAG).apply();
    }

    private static final String OPENING_EXTERNAL_APP_FLAG = "openingExternalAppFlag";
    public static void setOpeningExternalAppFlag(Context context, boolean openingExternalAppFlag) {
        //パスコードを使っているときだけ保存する
        if(PreferenceUtil.getPassCodeState(context)) {
            // Written only while getPassCodeState is true; otherwise the call leaves any
            // previously stored value in place.
            getPreference(context).edit().putBoolean(OPENING_EXTERNAL_APP_FLAG, openingExternalAppFlag).apply();
        }
    }

    public static boolean getOpeningExternalAppFlag(Context context) {
        // False when never stored or after removeOpeningExternalAppFlag.
        return getPreference(context).getBoolean(OPENING_EXTERNAL_APP_FLAG, false);
    }

    public static void removeOpeningExternalAppFlag(Context context) {
        getPreference(context).edit().remove(OPENING_EXTERNAL_APP_FLAG).apply();
    }
    /**
     * 服薬状況画像登録フラグ
     */
    private static final String KEY_MEDICINE_UPLOAD_RETRY_COUNTER = "medicineUploadRetryCounterNum";
    public static void setMedicineUploadRetryCounter( Context ctx, int setCnt ) {
        // Stores the retry count as given; no bounds are checked here.
        getPreference(ctx)
                .edit()
                .putInt(KEY_MEDICINE_UPLOAD_RETRY_COUNTER, setCnt)
                .apply();
    }

    public static int getMedicineUploadRetryCounter(Context ctx) {
        // Defaults to 1, not 0, when no count was stored.
        return getPreference(ctx)
                .getInt(KEY_MEDICINE_UPLOAD_RETRY_COUNTER, 1);
    }

    private static final String KEY_MEDICINE_UPLOAD_FLAG = "medicineUploadFlag";
    public static void setMedicineUploadFlag( Context ctx, boolean setCnt ) {
        // The parameter named setCnt is a boolean flag stored under "medicineUploadFlag".
        getPreference(ctx)
                .edit()
                .putBoolean(KEY_MEDICINE_UPLOAD_FLAG, setCnt)
                .apply();
    }

    public static boolean isMedicineUploadFlag(Context ctx) {
        return getPreference(ctx)
                .getBoolean(KEY_MEDICINE_UPLOAD_FLAG, false);
    }

    public static void removeMedicineUploadFlag(Context ctx) {
        getPreference(ctx)
                .edit()
                .remove(KEY_MEDICINE_UPLOAD_FLAG)
                .apply();
    }

    /**
     * 服薬リマインドのサムネイルDLフラグ
     * */
    public static List<ThumbData> getThumbData(Context ctx) {
        // Reads the Gson list stored by saveThumbData; with nothing stored Gson returns null for
        // the empty string, so callers must handle a null list.
        String json = getPreference(ctx)
                .getString("thumbData", "");
        Type listType = new TypeToken<List<ThumbData>>() {
        }.getType();
        return new Gson().fromJson(json, listType);
    }

    public static void saveThumbData(Context ctx, List<ThumbData> thumbData) {
        // Serializes the whole list with Gson and replaces the previous value under "thumbData".
        String json = new Gson().toJson(thumbData);
        getPreference(ctx)
                .edit()
                .putString("thumbData", json)
                .apply();
    }

    private static final String KEY_ADD_MEDICINE_FAMILY_INFO_THUMB_DL_FLAG = "medicineFamilyThumbDlFlag";

    /**
     * Keeps a JSON list of family ids with no duplicates: the first call stores a one-element
     * list, and later calls parse the list and append the id only when it is missing. Example:
     * stored ["a"] with "b" gives ["a","b"], with "a" stays ["a"].
     */
    public static void setMedicineFamilyThumbDLFlag(Context ctx, String familyId) {
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        String Json = getPreference(ctx).getString(KEY_ADD_MEDICINE_FAMILY_INFO_THUMB_DL_FLAG, "");
        List<String> familyIdList = new ArrayList<String>();
        if(TextUtils.isEmpty(Json)){
            familyIdList.add(familyId);
        }else{
            familyIdList = gson.fromJson(Json, listType);
            //重複してなければ追加
            if(familyIdList != null && !familyIdList.contains(familyId)) familyIdList.add(familyId);
        }
        //IDをリストにJsonとして保存
        String addFamilyInfoJson = gson.toJson(familyIdList);
        getPreference(ctx).edit().putString(KEY_ADD_MEDICINE_FAMILY_INFO_THUMB_DL_FLAG, addFamilyInfoJson).apply();
    }

    /**
     * True only when the stored list contains an element equal to familyId; an empty store or a
     * list that parses to null gives false.
     */
    public static boolean isMedicineFamilyThumbDLFlag(Context ctx, String familyId) {
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        Gson gson = new Gson();
        String Json = getPreference(ctx).getString(KEY_ADD_MEDICINE_FAMILY_INFO_THUMB_DL_FLAG, "");

        if (TextUtils.isEmpty(Json)) {
            return false;
        }

        List<String> familyIdList = gson.fromJson(Json, listType);
        if(familyIdList != null) {
            for(String str : familyIdList) {
                if (familyId.equals(str)) {
                    return true;
                }
            }
        }
        return false;

    }

    public static void removeMedicineFamilyThumbDLFlag(Context ctx) {
        // Deletes the whole id list, so isMedicineFamilyThumbDLFlag returns false for every id
        // afterwards.
        getPreference(ctx)
                .edit()
                .remove(KEY_ADD_MEDICINE_FAMILY_INFO_THUMB_DL_FLAG)
                .apply();
    }

    /**
     * 家族プロフィールのサムネイルDLフラグ
     * */
    private static final String KEY_PROFILE_UPLOAD_RETRY_COUNTER = "profileUploadRetryCounterNum";
    public static void setProfileUploadRetryCounter( Context ctx, int setCnt ) {
        // Profile upload retry count stored as given; no bounds check.
        getPreference(ctx)
                .edit()
                .putInt(KEY_PROFILE_UPLOAD_RETRY_COUNTER, setCnt)
                .apply();
    }

    public static int getProfileUploadRetryCounter(Context ctx) {
        // Defaults to 1 when no count was stored, like the medicine counter.
        return getPreference(ctx)
                .getInt(KEY_PROFILE_UPLOAD_RETRY_COUNTER, 1);
    }

    private static final String KEY_PROFILE_UPLOAD_FLAG = "profileUploadFlag";
    /**
     * The parameter named setCnt is the boolean upload flag.
     */
    public static void setProfileUploadFlag( Context ctx, boolean setCnt ) {
        getPreference(ctx)
                .edit()
                .putBoolean(KEY_PROFILE_UPLOAD_FLAG, setCnt)
                .apply();
    }

    public static boolean isProfileUploadFlag(Context ctx) {
        // False until setProfileUploadFlag(true) or after removeProfileUploadFlag.
        return getPreference(ctx)
                .getBoolean(KEY_PROFILE_UPLOAD_FLAG, false);
    }

    public static void removeProfileUploadFlag(Context ctx) {
        getPreference(ctx)
                .edit()
                .remove(KEY_PROFILE_UPLOAD_FLAG)
                .apply();
    }

    private static final String KEY_PROFILE_THUMB_DL_FLAG = "profileThumbDlFlag";
    public static void setProfileThumbDLFlag(Context ctx,boolean flag) {
        // Single profile thumbnail flag, unlike the per-family id list used for medicine
        // thumbnails.
        getPreference(ctx)
                .edit()
                .putBoolean(KEY_PROFILE_THUMB_DL_FLAG,flag)
                .apply();
    }

    public static boolean isProfileThumbDLFlag(Context ctx) {
        // False until set true.
        return getPreference(ctx)
                .getBoolean(KEY_PROFILE_THUMB_DL_FLAG,false);
    }

    public static void removeProfileThumbDLFlag(Context ctx) {
        // Deleting the key makes isProfileThumbDLFlag return false again.
        getPreference(ctx)
                .edit()
                .remove(KEY_PROFILE_THUMB_DL_FLAG)
                .apply();
    }

    /*----------------------------------------------------------------*/
}
