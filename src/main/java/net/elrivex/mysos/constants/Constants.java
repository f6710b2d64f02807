/*
 * Holds the fixed strings and numbers the app shares. Nested static classes act only as
 * namespaces, so a caller writes Constants.Preference.KEY_USER_ID or Constants.Status.SUCCESS.
 * There are no methods and no instance state, and every value is set when the class initializes.
 * Fields declared static final with a literal are compile-time constants that javac copies into
 * each class that reads them, so changing one means rebuilding those readers. The plain public
 * static fields in OTHER_NAME, GroupChatCd and TRACKING_NAME are instead read at run time. Many
 * flags are strings such as "0" and "1" rather than booleans or ints, so they must be compared
 * with equals.
 */
package net.elrivex.mysos.constants;

/**
 * 定数クラス
 */
public class Constants {

    /**
     * キー以外の定数
     */
    public static class OTHER_NAME {
        /**
         * Name of the standard HTTP header that states how a body is encoded, for example gzip.
         * HTTP treats header names case-insensitively, while Java string equality does not.
         */
        public static String HTTP_CONTENT_ENCODING = "Content-Encoding";
    }

    // タブ
    public static final String HOST_SHARE_TAB = "sharetab";
    // フラグメント
    public static final int REQUEST_CODE_FRAGMENT = 100;

    // グループチャット利用フラグ
    public static class GroupChatCd {
        /** 未使用 */
        public static String UNUSED = "0";
        /** 使用 */
        public static String USE = "1";
    }

    // 説明文(追尾用)
    public static class TRACKING_NAME {
        /**
         * These tracking values are display text, and some share the same text: SAVE_LAB_STR and
         * LANGUAGE_SETTING_LAB_STR are both "保存", and TALK_INCOMING_CAT_STR and
         * TALK_CANCEL_CAT_STR are both "WebRTC着信". A string value alone therefore does not tell
         * which constant produced it.
         */
        public static String BUTTON_PUSH = "押下";
        public static String OPERATION_MANUAL_STR = "操作マニュアル";
        // マイカルテ（身分情報）
        public static String MY_INFO_ACTIVITY_STR = "マイカルテ（身分情報）";
        // マイカルテ（通院）
        public static String MY_HOSPITAL_HISTORY_ACTIVITY_STR = "マイカルテ（通院）";
        // マイカルテ（処方箋）
        public static String MY_PRESCRIPTION_ACTIVITY_STR = "マイカルテ（処方箋）";
        // マイカルテ（内服薬）
        public static String MEDICINE_ACTIVITY_STR = "マイカルテ（内服薬）";
        // マイカルテ（持病）
        public static String SICKNESS_ACTIVITY_STR = "マイカルテ（持病）";
        // マイカルテ（かかりつけ医情報）
        public static String PRIMARY_CARE_DOCTOR_TAB_ACTIVITY_STR = "マイカルテ（かかりつけ医）";
        // マイカルテ（検査結果）
        public static String INSPECTION_RESULTS_TAB_ACTIVITY_STR = "マイカルテ（検査結果）";

        /** 健診画像QRコード表示画面 */
        public static String QR_CODE_DISPLAY_STR = "健診画像QRコード表示";
        /** QRコード読込ボタン */
        public static String QR_CODE_READ_STR = "読込";
        /** QRコード画像送信画面 */
        public static String IMAGE_TRANSMISSION_STR = "QR画像送信画面";
        /** 更新ボタン */
        public static String UPDATE_LAB_STR = "更新";
        /** 登録ボタン押下 */
        public static String REGIST_LAB_STR = "登録";
        /** 保存ボタン押下 */
        public static String SAVE_LAB_STR = "保存";
        /** 緊急依頼 */
        public static String EMERGENCY_CALL_CAT_STR = "救援依頼(SOS)";
        /** 緊急依頼 */
        public static String EMERGENCY_CALL_LAB_STR = "依頼する";
        /** 救援依頼 */
        public static String EMERGENCY_CONFIRM_WITH_MAP_FRAGMENT_STR = "救援依頼";
        /** 電話発信(緊急連絡先) */
        public static String MY_CONTACT_TEL_LAB_STR = "電話";
        /** SMS送信(緊急連絡先) */
        public static String MY_CONTACT_SMS_LAB_STR = "SMS";
        /** SMS送信ON(緊急連絡先) */
        public static String MY_CONTACT_AUTO_SMS_LAB_STR = "SMS送信ON";
        /** 追加(緊急連絡先) */
        public static String MY_CONTACT_ADD_LAB_STR = "追加";
        /** カテゴリ（緊急連絡先） */
        public static String MY_CONTACT_CAT_STR = "緊急連絡先";
        /** 言語保存 */
        public static String LANGUAGE_SETTING_LAB_STR = "保存";
        /** カテゴリ(言語設定) */
        public static String LANGUAGE_SETTING_CAT_STR = "言語設定";
        /** 病院ボタン押下 */
        public static String HOSPITAL_LAB_STR = "病院";
        /** 病院カテゴリ */
        public static String HOSPITAL_CAT_STR = "病院検索";
        /** 薬局ボタン押下 */
        public static String PHARMACY_LAB_STR = "薬局";
        /** 薬局カテゴリ */
        public static String PHARMACY_CAT_STR = "薬局検索";
        /** AEDボタン押下 */
        public static String AED_LAB_STR = "AED";
        /** AEDカテゴリ */
        public static String AED_CAT_STR = "AED検索";
        /** WebRTC発信_ボタン */
        public static String TALK_OUTGOING_LAB_STR = "発信";
        /** WebRTC発信 */
        public static String TALK_OUTGOING_CAT_STR = "WebRTC発信";
        /** WebRTC着信_応答_ボタン */
        public static String TALK_INCOMING_LAB_STR = "応答";
        /** WebRTC着信 */
        public static String TALK_INCOMING_CAT_STR = "WebRTC着信";
        /** WebRTC着信_拒否_ボタン */
        public static String TALK_CANCEL_LAB_STR = "拒否";
        /** WebRTC着信_拒否 */
        public static String TALK_CANCEL_CAT_STR = "WebRTC着信";
        /** パスワード変更 */
        public static String CHANGE_PASSWORD_CAT_STR = "パスワード変更";
        /** データ復旧_ボタン押下 */
        public static String DATA_RESTORE_LAB_STR = "データ復旧";
        /** データ復旧 */
        public static String DATA_RESTORE_CAT_STR = "データ復旧";
        /** パスワードリセット_遷移 */
        public static String PASSWORD_REISSUE_CAT_STR = "パスワードリセット";
        /** パスワードリセット_送信 */
        public static String PASSWORD_REISSUE_LAB_STR = "送信";
        /** カテゴリ(SOS受信設定) */
        public static String SOS_RECEIVE_SETTING_CAT_STR = "SOS受信設定";
        /** カテゴリ(TeamID認証設定) */
        public static String TEAM_AUTH_SETTING_CAT_STR = "TeamID認証";
        /** TeamID認証 確認　ボタン押下 */
        public static String TEAM_AUTH_CONFIRM_LAB_STR = "確認";
        /** カテゴリ(TeamID登録設定) */
        public static String TEAM_REGIST_SETTING_CAT_STR = "TeamID登録";
        /** カテゴリ(TeamIDアップデート) */
        public static String TEAM_UPDATE_SETTING_CAT_STR = "TeamIDアップデート";
        /** カテゴリ(マイ保険申込) */
        public static String INSURANCE_ENTRY_CAT_STR = "マイ保険申込";
        /** 申し込みボタン押下 */
        public static String INSURANCE_ENTRY_LAB_STR = "申し込み";
        /** カテゴリ(利用申込)利用規約 */
        public static String LICENSE_AGREEMENT_DIALOG_FRAGMENT_STR = "利用規約";
        /** カテゴリ(グループ設定) */
        public static String GROUP_SETTING_CAT_STR = "団体利用";
        /** カテゴリ */
        public static String ACCEPTED_CAT_STR = "SOS受諾";
        /** 受諾ボタン押下*/
        public static String ACCEPTED_LAB_STR = "受諾する";
        /** 健診画像一覧画面 */
        public static String MEDICAL_EXAMINATION_ACTIVITY_STR = "健診画像一覧画面";

        /** 検査画像送受信画面 */
        public static String INSPECTION_IMAGE_TRANSFER_STR = "検査画像送受信画面";
        /** 検査画像送受信画面（表示選択） */
        public static String INSPECTION_IMAGE_TRANSFER_DISPLAY_SELECT_STR = "検査画像送受信画面（表示選択）";
        /** 検査画像送受信画面（読み込み） */
        public static String INSPECTION_IMAGE_TRANSFER_READ_STR = "検査画像送受信画面（読み込み）";

        /** お知らせ履歴画面 詳細*/
        public static String RECEIVE_HISTORY_LIST_FRAGMENT_STR = "お知らせ履歴 詳細";

    }

    // その他
    /** アプリのバージョンが分からない時の初期値 */
    public static final String APP_INITIAL_VER = "0.0.0";
    /** QRフラグ */
    public static final int QR_FLAG = 1;

    /* イベント画像 */
    /** 画像可否フラグ 0:画像を表示しない 1:画像を表示する */
    public static final String PICTURE_FLAG_DISABLE = "0";
    /**
     * Pairs with PICTURE_FLAG_DISABLE, and both are strings. A flag held as the int 1 does not
     * equal this value, and null or any other string equals neither constant.
     */
    public static final String PICTURE_FLAG_ENABLE = "1";
    /** 画像のIDの初期値 */
    public static final int PICTURE_ID_INIT = 0;

    /** 日付フォーマット(yyyy/MM/dd形式) */
    public static final String DATE_FORMAT = "yyyy/MM/dd";
    /** 日付フォーマット(yyyy/MM/dd HH:mm:ss形式) */
    public static final String DATE_FORMAT_YYMMDDHHMMSS_SLASH = "yyyy/MM/dd HH:mm:ss";
    /** 日付フォーマット(yyyy-MM-dd HH:mm:ss形式) */
    public static final String DATE_FORMAT_YYMMDDHHMMSS_HYPHEN = "yyyy-MM-dd HH:mm:ss";
    /**
     * 日付フォーマット(yyyy/MM/dd HH:mm)
     */
    public static final String DATE_FORMAT_yyyyMMddHHmm_SLASH = "yyyy/MM/dd HH:mm";
    /**
     * 日付フォーマット(yyyy-MM-dd HH:mm)
     */
    public static final String DATE_FORMAT_yyyyMMddHHmm_HYPHEN = "yyyy-MM-dd HH:mm";
    /** 用量・用法の表示フォーマット */
    public static final String FORMAT_DOSE_USAGE = "%s / %s";
    /** 日付フォーマット(dd.MM.yy HH:mm)*/
    public static final String DATE_FORMAT_yyyyMMddHHmm_GERMAN = "dd.MM.yy HH:mm";
    /* FBスペースの高さ初期値 */
    public static final int FB_SPACE_HEIGHT_DEFAULT = 220;

    /** 日付フォーマット(dd.MM.yy形式) */
    public static final String DATE_FORMAT_GERMAN = "dd.MM.yy";

    /** 日付フォーマット(H:mm形式) */
    public static final String DATE_FORMAT_HHMM = "H:mm";

    /**
     * 医科設定
     */
    /** 医科フラグ */
    public static final String HOSPITAL_FLG = "1";

    /**
     * Counterpart of HOSPITAL_FLG ("1"). Because both are strings, "0".equals(flag) is the
     * reliable test; == compares references, not text.
     */
    public static final String HOSPITAL_FLG_GENERAL = "0";

    /** 通院履歴のIntentキー */
    public static final String INTENT_KEY_HOSPITAL_HISTORY = "INTENT_KEY_HOSPITAL_HISTORY";

    /** Intent Keys */
    public static class Intent {
        /**
         * Extras are found by exact key string, so the writer and the reader of an extra must both
         * use this constant. A retyped literal that differs by one character finds nothing.
         */
        public static final String KEY_INTENT_PARAM = "key_intent_param";
        /**
         * Lower case with underscores, like the other key names in this class. Keep every key
         * string unique, because two constants with equal text would address the same extra.
         */
        public static final String KEY_TAG_NAME = "key_tag_name";
        /**
         * INSERT through FINISH are lower-case words used as values, not key names. String
         * comparison is case-sensitive, so "Insert" matches none of them.
         */
        public static final String INSERT = "insert";
        public static final String UPDATE = "update";
        public static final String DELETE = "delete";
        public static final String CANCEL = "cancel";
        public static final String FINISH = "finish";
        /**
         * Despite the similar wording, this key is unrelated to Kind.MEDICINE: this is a string
         * key, and that is an int code.
         */
        public static final String MEDICINE_OBJECT = "medicine_object";
        /** 緊急呼び出し確認画面の緯度 */
        public static final String EMERGENCY_CALL_CONFIRM_LAT = "emergency_call_confirm_lat";
        /** 緊急呼び出し確認画面の経度 */
        public static final String EMERGENCY_CALL_CONFIRM_LOG = "emergency_call_confirm_log";
        /**
         * Lower-case extra key. It is separate from Preference.HAS_HOSPITAL, which has a different
         * string and lives in another namespace.
         */
        public static final String PRIMARY_CARE_DOCTOR_INFO = "primary_care_doctor_info";
        /** Intent 画像編集モード */
        public static final String IMAGE_CROP_MODE = "image_grop_mode";


        /**
         * The generic key "action" must stay distinct from every other key string in this class,
         * or both constants would address one entry.
         */
        public static final String ACTION = "action";
    }

    /** Kind of data */
    public static class Kind {
        /**
         * Kinds are small ints written in hex; 0x00 and 0x01 are simply 0 and 1, so a switch on a
         * kind compares against those numbers.
         */
        public static final int MEDICINE = 0x00;
        /**
         * A new kind needs an unused number such as 0x02, because two kinds with equal values
         * cannot be told apart.
         */
        public static final int INSPECTION_RESULT = 0x01;
    }

    /** DB 各データを取得する時の条件 */
    public static class DB {
        /**
         * The leading space lets the suffix be appended straight to a column name. For example,
         * "date" + DB.DESC gives "date DESC", while without the space the result would be
         * "dateDESC".
         */
        public static final String ASC = " ASC";
        /**
         * Only ascending and descending suffixes exist here. As with ASC, the caller adds no
         * separator of its own before appending.
         */
        public static final String DESC = " DESC";
    }

    /** DB 各データを取得する時のステータス */
    public static class Status {
        /**
         * Only success is 0, and each failure kind takes a distinct value from 1 to 3. Among these
         * codes, therefore, any nonzero value means a failure.
         */
        public static final int SUCCESS = 0;
        public static final int DB_FAILED = 1;
        public static final int GET_FAILED = 2;
        /**
         * The highest code is 3, so a new result should take 4 to keep existing checks meaning the
         * same thing.
         */
        public static final int GROUP_COURSE_FAILED = 3;
    }

    /* SkyWay CallStatus */
    public static class CallStatus {
        /**
         * States run 0 to 3: missed, incoming, dialing, talking. Because 0 means a missed call,
         * code that uses 0 as an unset default reads it as a missed call.
         */
        public static final int CALL_STATUS_MISSED_CALL = 0;
        public static final int CALL_STATUS_INCOMINGCALL = 1;
        public static final int CALL_STATUS_DIALING = 2;
        /**
         * Talking is the highest value, 3, so a new state needs a fresh number above it.
         */
        public static final int CALL_STATUS_TALKING = 3;
    }

    /** Preferenceのキーなどの定数 */
    public static class Preference {
        /** プリファレンスキーの変数が入る際フィールド */
        public static final String SIGNEDUP_IDS = "SIGNEDUP_IDS";
        /**
         * Preference keys are matched exactly and case-sensitively. This value is lower case with
         * no separators, unlike the upper-case keys nearby, so the literal cannot be derived from
         * the field name.
         */
        public static final String USER_INSURANCE_ID = "userinsuranceid";
        public static final String CAMPAIGN_ID = "campaignid";
        /**
         * The current campaign id and code have their own keys. BEFORE_CAMPAIGN_ID and
         * BEFORE_CAMPAIGN_CODE use different strings, so current and previous values sit in
         * separate entries.
         */
        public static final String CAMPAIGN_CODE = "campaigncode";
        public static final String TENANT_EMERGENCY_CONTACT = "TENANT_EMERGENCY_CONTACT";
        public static final String PUSH_SMS_CHECK = "PUSH_SMS_CHECK";
        public static final String PUSH_COUNTRY_CHECK = "PUSH_COUNTRY_CHECK";
        public static final String ABSOLUTE_COUNTRY = "ABSOLUTE_COUNTRY";
        public static final String PUSH_DIALOG_ACTIVE_MESSAGE = "PUSH_DIALOG_ACTIVE_MESSAGE";
        /**
         * LAT, LNG and ZOOM are separate entries, so a position is stored as independent latitude
         * and longitude values rather than as one pair.
         */
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String ZOOM = "zoom";
        /**
         * These values keep a KEY_ prefix and a _NAME suffix, as in "KEY_ADDRESS_NAME". The value
         * string, not the field name, identifies the entry.
         */
        public static final String ADDRESS_NAME = "KEY_ADDRESS_NAME";
        public static final String TELEPHONE_NAME = "KEY_TELEPHONE_NAME";
        public static final String HOSPITAL_NAME = "KEY_HOSPITAL_NAME";
        public static final String DOCTOR_NAME = "KEY_DOCTOR_NAME";
        public static final String SPECIAL_NAME = "KEY_SPECIAL_NAME";
        public static final String MESSAGE_NAME = "KEY_MESSAGE_NAME";
        /**
         * These strings differ from the profile keys WEIGHT ("weight"), HEIGHT ("height") and SEX
         * ("sex") further down. They are therefore distinct entries that never share a value.
         */
        public static final String USER_HEIGHT = "USER_HEIGHT";
        public static final String USER_WEIGHT = "USER_WEIGHT";
        public static final String USER_SEX = "USER_SEX";
        public static final String USER_BIRTHDATE = "USER_BIRTHDATE";
        /**
         * WEARABLE_NAME through WEARABLE_ICON are four separate entries whose values equal their
         * field names.
         */
        public static final String WEARABLE_NAME = "WEARABLE_NAME";
        public static final String WEARABLE_ID = "WEARABLE_ID";
        public static final String WEARABLE_SCHEME = "WEARABLE_SCHEME";
        public static final String WEARABLE_ICON = "WEARABLE_ICON";

        // 追加
        public static final String COMPENSATION_START = "datecompensationstart";  // 利用開始期間

        // My健康アプリ
        public static final String KEY_GROUP_CODE = "key_group_code";
        /**
         * The group code (KEY_GROUP_CODE, just above) and the emergency code are separate entries,
         * so one can be replaced without touching the other.
         */
        public static final String KEY_EMERGENCY_CODE = "key_emergency_code";
        public static final String KEY_USER_ID = "key_user_id";
        public static final String KEY_OWNER_USER_ID = "key_owner_user_id";
        /**
         * Access and refresh tokens have separate keys, so storing a new access token leaves the
         * refresh token entry as it was.
         */
        public static final String KEY_ACCESS_TOKEN = "key_access_token";
        public static final String KEY_REFRESH_TOKEN = "key_refresh_token";
        public static final String KEY_PEER_ID = "key_peer_id";
        public static final String KEY_CALL_TYPE = "key_call_type";
        public static final String KEY_CALL_STATUS = "key_call_status";
        public static final String KEY_OUT_SERVICE_INFO = "key_out_service_info";
        public static final String KEY_WEIGHT_VALUE = "key_weight_value";
        public static final String KEY_WEIGHT_DATE = "key_weight_date";
        public static final String KEY_WEIGHT_CHECKED = "key_weight_checked";
        public static final String KEY_BP_HIGH_VALUE = "key_bp_low_value";
        public static final String KEY_BP_LOW_VALUE = "key_bp_high_value";
        /**
         * The value "key_bp_hr" abbreviates its field name, so searching stored key names for
         * "heart" will not find it.
         */
        public static final String KEY_BP_HEART_RATE = "key_bp_hr";
        public static final String KEY_BP_DATE = "key_bp_date";
        public static final String KEY_STEP_CHECKED = "key_step_checked";
        public static final String KEY_STEP_DATE = "key_step_date";
        public static final String KEY_STEP_VALUE = "key_step_value";
        public static final String KEY_MANO_CHECKED = "key_mano_checked";
        public static final String USER_LATEST_WEIGHT_DATE = "key_latest_weight_date";
        public static final String USER_LATEST_BPM_DATE = "key_latest_bpm_date";
        public static final String KEY_CHAT_NOTIFICATION = "chat_notification";
        public static final String KEY_APP_HIDE_STATE = "key_app_hide_state";
        public static final String KEY_PASS_CODE_STATE = "key_pass_code_state";
        public static final String KEY_PASS_CODE_VALUE = "key_pass_code_value";
        /**
         * Exactly three hospital slots exist, numbered 1 to 3. Nothing here derives the names from
         * an index, so a fourth slot would need a new constant.
         */
        public static final String KEY_HOSPITAL_1_PREFERENCE_NAME = "KEY_HOSPITAL_1_PREFERENCE_NAME";
        public static final String KEY_HOSPITAL_2_PREFERENCE_NAME = "KEY_HOSPITAL_2_PREFERENCE_NAME";
        public static final String KEY_HOSPITAL_3_PREFERENCE_NAME = "KEY_HOSPITAL_3_PREFERENCE_NAME";
        /**
         * The value is upper case and equals the field name. USER_LATEST_WEIGHT_DATE and
         * USER_LATEST_BPM_DATE instead use lower-case "key_latest_..." values, so each key must be
         * used exactly as written.
         */
        public static final String USER_LATEST_STEP_DATE = "USER_LATEST_STEP_DATE";
        /**
         * The values, symptom, dates and ids from KEY_BT_VALUE to KEY_BT_ID are four independent
         * entries.
         */
        public static final String KEY_BT_VALUE = "key_bt_value";
        public static final String KEY_BT_SYMPTOM = "key_bt_symptom";
        public static final String KEY_BT_DATE = "key_bt_date";
        public static final String KEY_BT_ID = "key_bt_id";
        public static final String KEY_ROOM_ANON = "key_room_anon";
        public static final String KEY_ROOM_NAME = "key_room_name";
        public static final String KEY_ROOM_OPTION = "key_room_option";
        /**
         * The stored string differs from the field name, so code must reference the constant
         * rather than rebuild the key from the name.
         */
        public static final String KEY_OMRON_URL = "key_omuron_url";
        /**
         * This value has no "key_" prefix, unlike most keys in this group.
         */
        public static final String KEY_OMRON_SWITCH_STATUS = "omron_switch_status";
        public static final String KEY_ITEM_LIST = "key_item_list";
        public static final String KEY_MEDICINE_ADD_FLAG = "key_medicine_add_flag";

        public static final String KEY_BF_VALUE = "key_bf_value";
        /**
         * The Google Fit state and read settings are two entries. PACKAGE_NAME_GOOGLE_FIT, defined
         * outside Preference, is a package name, not a preference key.
         */
        public static final String KEY_GOOGLE_FIT_STATE = "key_google_fit_state";
        public static final String KEY_GOOGLE_FIT_READ = "key_google_fit_read";
        public static final String KEY_OMRON_STEP_GRAPH_URL = "key_omron_step_graph_url";
        /** テナントコード */
        public static final String TENANT_CODE = "TENANT_CODE";
        /** テナント名称 */
        public static final String TENANT_NAME = "TENANT_NAME";
        /** チームID */
        public static final String TEAM_ID = "TEAM_ID";
        /** GPS間隔スイッチの状態 */
        public static final String GPS_INTERVAL_SWITCH = "GPS_INTERVAL_SWITCH";

        /** お薬手帳 */
        public static final String MEDICINE_THUMB_UPLOAD_FLAG = "medicineUploadFlag";                   // サムネイルアップロード済みフラグ
        /**
         * Holds a count rather than a flag. This class also defines UPLOAD_RETRY_COUNTER_MAX,
         * which is 4.
         */
        public static final String MEDICINE_UPLOAD_RETRY_COUNTER_NUM = "medicineUploadRetryCounterNum"; // アップロードリトライの回数
        /**
         * The download flag is kept apart from the upload flag above, so each direction is
         * recorded on its own.
         */
        public static final String MEDICINE_FAMILY_THUMB_DL_FLAG = "medicineFamilyThumbDlFlag";         // 家族画像ダウンロード済みフラグ

        /** マイカルテ - 身分情報 */
        public static final String PROFILE_THUMB_UPLOAD_FLAG = "profileUploadFlag";                   // サムネイルアップロード済みフラグ
        /**
         * Upload and download flags use distinct keys, so a thumbnail can be marked uploaded but
         * not downloaded, or the reverse.
         */
        public static final String PROFILE_THUMB_DL_FLAG = "profileThumbDlFlag";                         // サムネイルダウンロード済みフラグ
        /**
         * The value "thumbData" carries no profile prefix. It must not be reused for another kind
         * of thumbnail, or the two would overwrite each other.
         */
        public static final String THUMB_DATA = "thumbData";                                          // サムネイルデータ
        /**
         * Its string differs from MEDICINE_UPLOAD_RETRY_COUNTER_NUM, so profile and medicine retry
         * counts are kept apart.
         */
        public static final String PROFILE_UPLOAD_RETRY_COUNTER_NUM = "profileUploadRetryCounterNum"; // アップロードリトライの回数

        // イベント
        /** イベント/キャンペーンの一意なIDを格納する */
        public static final String BEFORE_CAMPAIGN_ID = "BEFORE_CAMPAIGN_ID";
        /**
         * Pairs with BEFORE_CAMPAIGN_ID. Both differ from CAMPAIGN_ID and CAMPAIGN_CODE, so
         * storing a "before" value does not overwrite the current one.
         */
        public static final String BEFORE_CAMPAIGN_CODE = "BEFORE_CAMPAIGN_CODE";
        /** 前回国設定 */
        public static final String BEFORE_COUNTRY = "BEFORE_COUNTRY";
        /** 前回言語設定 */
        public static final String BEFORE_LANG_EXAMINATION = "BEFORE_LANG_EXAMINATION";
        /* 前回保険情報 */
        public static final String BEFORE_USER_INSURANCE_ID = "BEFORE_USER_INSURANCE_ID";


        // プロフィール
        /** 名前(名) */
        public static final String FIRST_NAME = "first_name";
        /** 名前(姓) */
        public static final String LAST_NAME = "last_name";
        /** 名前(名):カナ */
        public static final String FIRST_KANA = "first_kana";
        /** 名前(姓):カナ */
        public static final String LAST_KANA = "last_kana";
        /** 性別 */
        public static final String SEX = "sex";
        /** 生年月日 */
        public static final String BIRTHDAY = "birthday";
        /** 体重 */
        public static final String WEIGHT = "weight";
        /** 身長 */
        public static final String HEIGHT = "height";
        /** 血液型 */
        public static final String BLOOD_TYPE = "bloodType";
        /** コメント */
        public static final String COMMENT = "comment";
        /** 健診の最終更新 */
        public static final String EXAMINATION_LAST_UPDATE = "examinationLastUpdate";
        /** 緊急連絡先 */
        public static final String TENANT_PHONE_BOOK_ID = "TENANT_PHONE_BOOK_ID";
        /** デフォルト画像かどうか */
        public static final String IS_IMAGE_DEFAULT = "isImageDefault";
        /** 方位 */
        public static final String BEARING = "bearing";
        /** 傾き */
        public static final String TILT = "tilt";

        /** 通話中通知 */
        public static final String TALKING_NOTIFY = "TALKING_NOTIFY";
        /**
         * The value equals the field name, following the upper-case style of TALKING_NAME-style
         * keys nearby such as TALKING_NOTIFY.
         */
        public static final String APP_OUTSIDE_CANCEL = "APP_OUTSIDE_CANCEL";
        /** 外部アプリ起動中フラグ */
        public static final String OPENING_EXTERNAL_APP_FLAG = "openingExternalAppFlag";
        /** 前回成功した国 */
        public static final String LAST_SUCCESS_COUNTRY ="LAST_SUCCESS_COUNTRY";
        /** チャットメッセージの最終メッセージID */
        public static final String LAST_MESSAGE_ID ="LAST_MESSAGE_ID";
        /** お知らせ通知:最終お知らせID */
        public static final String LAST_NOTICE_ID ="LAST_NOTICE_ID";
        /** 最終発信番号 */
        public static final String LAST_CALL_NUM ="LAST_CALL_NUM";
        /**
         * The value equals the field name exactly, including the trailing 1.
         */
        public static final String LAUNCH_MIRCA_PARAM1 = "LAUNCH_MIRCA_PARAM1";
        /** 起動種別 */
        public static final String LAUNCH_TYPE_BUF = "LAUNCH_TYPE_BUF";
        /** ログイン更新フラグ */
        public static final String UPDATE_LOGIN_FLAG = "UPDATE_LOGIN_FLAG";
        /** 認証済み送信フラグ */
        public static final String AUTHED_SEND = "AUTHED_SEND";
        /** 高機能_Webrtcタイムアウト設定_時間 */

        public static final String HIGH_SPEED_TALK_CANCEL_FLAG = "HIGH_SPEED_TALK_CANCEL_FLAG";
        /** 初回利用日付 */
        public static final String START_ACTIVE_DATE = "START_ACTIVE_DATE";
        /** SkyWay利用中 */
        public static final String SKY_WAY_NOW = "SKY_WAY_NOW";
        /** 参加送信クリニックID */
        public static final String JOIN_SEND_CLINIC_ID = "JOIN_SEND_CLINIC_ID";

        /** ログイン完了フラグ */
        public static final String LOGIN_FINISH_FLAG = "LOGIN_FINISH_FLAG";
        /** メッセージキーのプリファレンス名 */
        public static final String PREF_NAME_MESSAGE_KEY = "MessageKey";

        /**
         * Like PREF_NAME_MESSAGE_KEY and PREF_NAME_MYINFO, this names a preference store rather
         * than one entry inside a store.
         */
        public static final String PREF_NAME_PREF_SETTING = "pref_setting";
        /** Preference name */
        public static final String PREF_NAME_MYINFO = "myinfo";
        /** Information of Primary Care Doctor */
        public static final String HAS_HOSPITAL = "KEY_HAS_HOSPITAL";
        /** My Results */
        public static final String PREF_NAME_MY_RESULT = "KEY_MY_RESULTS_PREFERENCE_NAME";
        /**
         * Five result slots exist, and URI n pairs with COMMENT n for n from 1 to 5; for example,
         * KEY_MY_RESULTS_URI3 goes with MY_RESULTS_COMMENT3.
         */
        public static final String KEY_MY_RESULTS_URI1 = "KEY_MY_RESULTS_URI1";
        public static final String KEY_MY_RESULTS_URI2 = "KEY_MY_RESULTS_URI2";
        public static final String KEY_MY_RESULTS_URI3 = "KEY_MY_RESULTS_URI3";
        public static final String KEY_MY_RESULTS_URI4 = "KEY_MY_RESULTS_URI4";
        public static final String KEY_MY_RESULTS_URI5 = "KEY_MY_RESULTS_URI5";
        /**
         * The comment fields drop KEY_ from their field names, but their values keep it, as in
         * "KEY_MY_RESULTS_COMMENT1".
         */
        public static final String MY_RESULTS_COMMENT1 = "KEY_MY_RESULTS_COMMENT1";
        public static final String MY_RESULTS_COMMENT2 = "KEY_MY_RESULTS_COMMENT2";
        public static final String MY_RESULTS_COMMENT3 = "KEY_MY_RESULTS_COMMENT3";
        public static final String MY_RESULTS_COMMENT4 = "KEY_MY_RESULTS_COMMENT4";
        public static final String MY_RESULTS_COMMENT5 = "KEY_MY_RESULTS_COMMENT5";
        /**
         * Lower case, unlike GROUP_CODE1 and GROUP_NAME1 below, which are upper-case strings with
         * a KEY_ prefix.
         */
        public static final String KEY_GROUP_CHAT_FLAG = "key_group_chat_flag";
        public static final String APP_LOCATION_COUNTER = "APP_LOCATION_COUNTER";
        /**
         * There is only one group slot, with its code and name both suffixed 1.
         */
        public static final String GROUP_CODE1 = "KEY_GROUP_CODE1";
        public static final String GROUP_NAME1 = "KEY_GROUP_NAME1";
        /**
         * Together with KEY_MIGRATION_FLAG further down, this is a lower-case "key_" value,
         * whereas most flags nearby are upper case.
         */
        public static final String KEY_DIALYSIS_FLAG = "key_dialysis_flag";

        /** メールアドレス */
        public static final String MAIL_ADDRESS = "MAIL_ADDRESS";
        /** パスワード */
        public static final String PASS_WORD = "PASS_WORD";
        /** 緊急番号 */
        public static final String KEY_EMERGENCY_CALL_NUM = "emergency_call_num";
        // 年齢制限
        /** 基準年齢:from */
        public static final String AGE_LIMIT_FROM = "agelimitfrom";
        /** 基準年齢:to */
        public static final String AGE_LIMIT_TO = "agelimitto";
        /**
         * A single key, so however many codes are accepted, they share one stored value.
         */
        public static final String ACCEPTED_E_CODES = "ACCEPTED_E_CODES";

        /** データ移行フラグ */
        public static final String KEY_MIGRATION_FLAG = "key_migration_flag";
        /** アプリ初期化中フラグ */
        public static final String APPINIT_INIT_NOW = "APPINIT_INIT_NOW";
        /** アプリの最新バージョン更新フラグ */
        public static final String APP_UPDATE_FLAG = "APP_UPDATE_FLAG";
        /** アプリの最新バージョンNo */
        public static final String APP_LATESTVER_NO = "APP_LATESTVER_NO";
        /** 保険申込情報 */
        public static final String InsranceSex = "InsranceSex";
        /**
         * Insurance application values equal their field names exactly, so code should use these
         * constants rather than retype the strings.
         */
        public static final String InsranceBirthDay = "InsranceBirthDay";
        public static final String InsranceZip1 = "InsranceZip1";
        public static final String InsranceZip2 = "InsranceZip2";
        public static final String InsranceAdress = "InsranceAdress";
        public static final String InsranceTel = "InsranceTel";
        /**
         * Name, kana and postal code are each split into parts 1 and 2, stored as separate
         * entries.
         */
        public static final String InsranceShimei1 = "InsranceShimei1";
        public static final String InsranceShimei2 = "InsranceShimei2";
        public static final String InsranceKana1 = "InsranceKana1";
        public static final String InsranceKana2 = "InsranceKana2";

        // プロフィール画像
        public static final String MY_IMAGE = "myImage";

        /**
         * Distinct from MY_IMAGE ("myImage"), so a temporary image can be held without replacing
         * the saved one.
         */
        public static final String MY_IMAGE_TEMP = "myImageTemp";

        /**
         * The value "notificationConfirmFlg" differs from the field name, so the constant, not the
         * name, defines the key.
         */
        public static final String NOTIFICATION_CONF_FLAG = "notificationConfirmFlg";

        // 利用規約を表示したアプリのバージョン
        public static final String APP_VERSION_NO_LICENSE_DISPLAYED = "APP_VERSION_NO_LICENSE_DISPLAYED";

        /** バッテリー最適化の実行情報 */
        public static final String BATTERY_OPTIMIZE_EXEC_INFO = "BATTERY_OPTIMIZE_EXEC_INFO";

        /**
         * A camel-case value, like the thumbnail keys above, rather than the upper-case style used
         * by most flags here.
         */
        public static final String REDIRECT_FLAG = "redirectFlag";
    }

    /** パッケージ名 Google Fit */
    public static final String PACKAGE_NAME_GOOGLE_FIT = "com.google.android.apps.fitness";

    /** 区切り文字 @ */
    public static final String SEPARATOR_AT_SIGN = "@";
    /** ファイルTYPE image */
    public static final String FILE_TYPE_IMAGE = "0";
    /** ファイルTYPE pdf  */
    public static final String FILE_TYPE_PDF = "1";
    /* 画像アップロード処理　リトライ回数最大値 */
    public static final int UPLOAD_RETRY_COUNTER_MAX = 4;

    /** 処方箋　*/
    public static final String MEDICINE_TYPE_PRESCRIPTION = "1";

    /** 一般用医薬品 */
    public static final String MEDICINE_TYPE_OTC = "2";

    /** 料金フォーマット */
    public static final String MEDICINE_FEE_FORMAT = "¥%s-";

    /**
     * SCHEME
     */
    /** ファイルスキーム */
    public static final String SCHEME_FILE = "file";

    /** HTTPスキーム */
    public static final String SCHEME_HTTP = "http";

    /** HTTPSスキーム */
    public static final String SCHEME_HTTPS = "https";

    /** Mailスキーム */
    public static final String SCHEME_MAIL = "mailto:";

    /** 電話スキーム */
    public static final String SCHEME_TEL = "tel:";

    /**
     * 緊急連絡先のSMS送信用フラグ
     */
    public static class SymptomFlag {
        /** SMS送信対象外 */
        public static final String SYMPTOM_FLAG_0 = "0";
        /** SMSアプリで送信 */
        public static final String SYMPTOM_FLAG_1 = "1";
        /** sim1で送信 */
        public static final String SYMPTOM_FLAG_2 = "2";
        /** sim2で送信 */
        public static final String SYMPTOM_FLAG_3 = "3";
    }

    /**
     * 紐付け形態Key
     */
    public static class HealthLinkType {
        /** 手動入力 */
        public static final String KEY_MANUAL_INPUT = "0";
        /** Google Fit */
        public static final String KEY_GOOGLE_FIT = "1";
        /** OMRON CONNECT */
        public static final String KEY_OMRON_CONNECT = "2";
    }

    /**
     * 共有タイプ
     */
    /** アルバム共用画像 */
    public static final int TYPE_ALBUM = 0;
    /** 他アプリ共有画像 */
    public static final int TYPE_SHARED_IMAGE = 1;

}
