/*
 * Logs a user in with a mail address and password, then copies the server's account data into
 * preferences and the local picture database before closing with a result. A tap on the confirm
 * button validates both fields and calls callLoginApi. Its success handler stores tokens, profile
 * and health settings, starts a background thumbnail download and hands off to execSetPictureApi.
 * That method either uploads the locally stored picture record or goes straight to
 * execGetPictureListApi, which fetches list type 0 and then type 1. Each picture API callback
 * leads on to callLoginOk, which saves the credentials, tenant and wearable data, may write the
 * tenant's emergency number into the device contacts, and finishes with result code 101.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.dto.TenantDto;
import net.elrivex.mysos.dto.WearableDto;
import net.elrivex.mysos.inputfilter.TeamIdPasswordInputFilter;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.api.GetPictureListApi;
import net.elrivex.mysos.network.api.SetPictureApi;
import net.elrivex.mysos.network.data.FamilyData;
import net.elrivex.mysos.network.data.GetPictureListData;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.util.ValidationUtil;
import net.elrivex.mysos.view.EyesEditText;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, dialog callback and picture API callback, so both
 * picture APIs report back into this instance. The steps of the login sequence share their state
 * through the fields below rather than through parameters.
 */
public class TeamAuthenticationActivity extends BaseFragmentActivity
        implements View.OnClickListener, InformationDialogFragment.InformationDialogFragmentCallback, TextWatcher,
        GetPictureListApi.GetPictureListApiCallback, SetPictureApi.SetPictureApiCallback {
    /**
     * Intent extra keys a caller uses to start this screen with the ID, password and tenant code
     * already filled in.
     */
    public static final String CALL_NEW_REGIST = "CALL_NEW_REGIST";
    public static final String CALL_NEW_REGIST_ID = "CALL_NEW_REGIST_ID";
    public static final String CALL_NEW_REGIST_PASS = "CALL_NEW_REGIST_PASS";
    public static final String CALL_NEW_REGIST_CODE = "CALL_NEW_REGIST_CODE";

    /**
     * Extra put on the intent for RegisterTeamIdActivity, with the value 0, when that screen is
     * opened from here.
     */
    public static final String CALL_FROM_AUTH_ACTIVITY_LINK = "CALL_FROM_AUTH_ACTIVITY_LINK";

    private static final String TAG_INFORMATION_DIALOG = "TAG_INFORMATION_DIALOG";
    /**
     * Key of the image URL inside the login response's "user" object.
     */
    private static final String JTAG_URL = "url";
    /**
     * Key of the top-level user id in the login response; the thumbnail download is only started
     * when it is present.
     */
    private static final String JTAG_USER_ID = "user_id";
    /**
     * Replaced by each call to callLoginApi; callLoginOk calls EndCalls on the latest instance
     * before finishing.
     */
    private WebAPI webApi;
    private EditText mailEditText;
    private EyesEditText passwordEditText;
    private Button trueButton;
    /**
     * Filled from the login response and written to preferences in callLoginOk; it survives
     * recreation through onSaveInstanceState and onCreate.
     */
    private String teamId;
    private String sessionId;
    public static final String KEY_TEAM_ID = "KEY_TEAM_ID";
    public static final String KEY_SESSION_ID = "KEY_SESSION_ID";

    /**
     * Request code for the registration screen; onActivityResult closes this screen too when that
     * screen returns RESULT_OK.
     */
    private static final int START_AUTH = 100;

    /**
     * Both set from the login response; callLoginOk skips its tenant or wearable step while the
     * matching field is still null.
     */
    private TenantDto mTenantDto;
    private WearableDto mWearableDto;

    private TextView registHearBtn = null;
    private TextView forgetHearBtn = null;
    private LinearLayout forgetHearArea = null;
    private LinearLayout authedMailDspArea = null;
    private TextView authedMail = null;

    private MySosDb mySosDb;
    private GetPictureListApi getPictureListApi;
    /**
     * Picture list type currently being fetched: 0 first, then 1, after which the sequence ends in
     * callLoginOk.
     */
    private int pictureInfoType;
    /**
     * Record read in execSetPictureApi and read again in setPictureApiSuccessful, so it must stay
     * unchanged between the upload and its callback.
     */
    private PictureInfoDto pictureInfoDto;
    private SetPictureApi setPictureApi;
    /**
     * Tenant code sent with the login and, when isNewRegist is true, stored by callLoginOk.
     */
    private String mTenantCode;

    /**
     * Controls whether back and cancel report RESULT_OK, whether setup unlocks the fields, and
     * whether the tenant code is saved.
     */
    private boolean isNewRegist = false;

    /**
     * Becomes true only in callLoginOk; onInformationPositive closes the screen only while it is
     * true.
     */
    boolean authEndSw = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The database handle is taken before any view work because the picture steps later in the
        // login sequence depend on it.
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent();

        mySosDb = this.getMySosDb();

        // レイアウトを設定する
        this.setContentView(R.layout.activity_team_authentication);

        findViewById(R.id.img_back).setOnClickListener(this);

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.Common_Login);

        mailEditText = (EditText) findViewById(R.id.mailEditText);

        passwordEditText = (EyesEditText) findViewById(R.id.passwordEditText);

        trueButton = (Button) findViewById(R.id.btn_true);
        trueButton.setText(R.string.Perform_Authenticate);
        trueButton.setOnClickListener(this);
        findViewById(R.id.btn_false).setOnClickListener(this);

        // Appends TeamIdPasswordInputFilter to the filters the field already has, so any length
        // limit from the layout stays in force. The list is one element longer than the original
        // array, so toArray allocates a new array rather than writing into the old one.
        InputFilter[] filters = passwordEditText.getFilters();
        List<InputFilter> filtersList = new ArrayList<>(Arrays.asList(filters));
        filtersList.add(new TeamIdPasswordInputFilter());
        passwordEditText.setFilters(filtersList.toArray(filters));

        registHearBtn = (TextView) findViewById(R.id.regist_hear_button);
        // When started from the registration screen, the whole row holding the register link is
        // hidden, not only the link, so the user cannot loop back into registration.
        if (intent.hasExtra("CALL_FROM_REGISTER_ACTIVITY_LINK")) {
            ((View) registHearBtn.getParent()).setVisibility(View.GONE);
        }

        // Opens registration for a result under START_AUTH, so a completed registration also
        // closes this screen through onActivityResult.
        registHearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Util.delayAlfaBack(v);
                Intent registerIntent = new Intent(getApplicationContext(), RegisterTeamIdActivity.class);
                registerIntent.putExtra(CALL_FROM_AUTH_ACTIVITY_LINK, 0);
                startActivityForResult(registerIntent, START_AUTH);
            }
        });

        forgetHearArea = (LinearLayout) findViewById(R.id.password_forget_hear);

        authedMailDspArea = (LinearLayout) findViewById(R.id.authed_mail_disp_area);

        authedMail = (TextView) findViewById(R.id.authed_mail);

        // The stored mail address is put into the label when a team ID is already saved, but the
        // area stays hidden in both branches.
        String teamid = PreferenceUtil.getTeamId(getApplicationContext());
        if (teamid == null || teamid.isEmpty()) {
            authedMailDspArea.setVisibility(View.GONE);
        } else {
            String title = PreferenceUtil.getMailAddr(getApplicationContext());
            authedMail.setText(title);
            authedMailDspArea.setVisibility(View.GONE);
        }

        forgetHearBtn = (TextView) findViewById(R.id.forget_hear_button);
        // Underlines the link's existing text, keeping the string from the layout.
        forgetHearBtn.setText(TextUtil.setUnderLine(forgetHearBtn.getText().toString()));
        forgetHearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Util.delayAlfaBack(v);
                Intent registerIntent = new Intent(getApplicationContext(), PasswordReissue.class);
                startActivity(registerIntent);
            }
        });

        View infoButton = findViewById(R.id.info_Button);
        infoButton.setVisibility(View.GONE);
        // Restores the IDs saved by onSaveInstanceState when the activity is recreated after a
        // successful login response.
        if (savedInstanceState != null) {
            this.teamId = savedInstanceState.getString(KEY_TEAM_ID);
            this.sessionId = savedInstanceState.getString(KEY_SESSION_ID);
        }

        isNewRegist = false;
        // With the new-registration extras, the ID and password arrive prefilled and get grey
        // backgrounds, and both links are hidden. In both branches the tenant code is read from
        // CALL_NEW_REGIST_CODE and isNewRegist ends up true.
        if (intent.hasExtra(CALL_NEW_REGIST)) {
            isNewRegist = true;
            String id = intent.getStringExtra(CALL_NEW_REGIST_ID);
            String password = intent.getStringExtra(CALL_NEW_REGIST_PASS);
            mailEditText.setText(id);
            passwordEditText.setText(password);
            mailEditText.setBackgroundColor(Util.getColorEx(this.getApplicationContext(), R.color.ltgray));
            passwordEditText.setBackgroundColor(Util.getColorEx(this.getApplicationContext(), R.color.ltgray));
            mailEditText.setTextColor(Util.getColorEx(this.getApplicationContext(), R.color.clinic_dialog_bg));
            passwordEditText.setTextColor(Util.getColorEx(this.getApplicationContext(), R.color.clinic_dialog_bg));

            registHearBtn.setVisibility(View.INVISIBLE);
            forgetHearBtn.setVisibility(View.INVISIBLE);

            mTenantCode = intent.getStringExtra(CALL_NEW_REGIST_CODE);
            registHearBtn.setVisibility(View.GONE);

        } else {
            isNewRegist = true;
            mTenantCode = intent.getStringExtra(CALL_NEW_REGIST_CODE);
            registHearBtn.setVisibility(View.GONE);
        }
        // getStringExtra returns null when the extra is missing, which triggers the fallback
        // below.
        if (mTenantCode == null) {
            // Starters without the code (top menu, My Karte's health data) log in to the stored tenant.
            mTenantCode = PreferenceUtil.getTenantCode(this);
        }

        // Runs after isNewRegist is final, because setup decides from it whether to unlock the
        // fields.
        this.setup();

        authEndSw = false;
        // RESULT_CANCELED is the default until the back or cancel button, a registration result or
        // callLoginOk overwrites it.
        this.setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(final View v) {
        // Back and cancel both report RESULT_OK when isNewRegist is set, so the caller can tell a
        // new registration apart from an ordinary cancel.
        if (v.getId() == R.id.img_back) {
            if (isNewRegist) {
                this.setResult(RESULT_OK);
            }
            finish();
        } else if (v.getId() == R.id.btn_true) {
            Util.hideSoftKeybord(this, v);
            Util.delayAlfaBack(trueButton);

            // The progress fragment under this tag is shown by the base activity while a request
            // runs, so a second tap cannot start a duplicate login.
            if (fm.findFragmentByTag("TAG_API_PROGRESS") != null) {
                // 送信中だったらなにもしない
                return;
            }

            String mailAddress = this.mailEditText.getText().toString();
            String password = this.passwordEditText.getText().toString();

            // validFlg becomes 1 only when the mail address is non-blank and passes the format
            // check; otherwise errStr starts with the ERR21009 message.
            String errStr = "";
            int validFlg = 0;
            if (!mailAddress.trim().isEmpty() && ValidationUtil.mailAddressFormatCheck(mailAddress)) {
                validFlg = 1;
            } else {
                if (validFlg == 0) {
                    errStr = Common.getString(R.string.ERR21009, this);
                }
            }

            // The password fails when its characters break the format check or its length is
            // outside 8 to 20. For a bad mail address the password message is appended after a
            // blank line; for a valid one it is the whole message. A 7-character password with a
            // valid mail address therefore gives only PasswordFormatError.
            if (validFlg == 0) {// eメールがおかしい時
                if (!ValidationUtil.teamIdPasswordFormatCheck(password)) {
                    errStr = errStr + "\n\n" + Common.getString(R.string.PasswordFormatError, this);
                } else if (password.length() < 8 || password.length() > 20) {
                    errStr = errStr + "\n\n" + Common.getString(R.string.PasswordFormatError, this);
                }
            } else {// eメールがただしい時
                if (!ValidationUtil.teamIdPasswordFormatCheck(password)) {
                    errStr = Common.getString(R.string.PasswordFormatError, this);
                } else if (password.length() < 8 || password.length() > 20) {
                    errStr = Common.getString(R.string.PasswordFormatError, this);
                }
            }

            // An empty errStr means both checks passed and the login request is sent.
            if ("".equals(errStr)) {
                this.callLoginApi(mailAddress, password);
            } else {
                // Only the text before the first line break is shown, so when both fields are
                // wrong the dialog shows the mail address message. With a non-cancelable dialog,
                // the user must press OK to close it.
                InformationDialogFragment informationDialogFragment = InformationDialogFragment
                        .getInstance(errStr.split("\n")[0], R.string.OK, 0, null);
                informationDialogFragment.setCancelable(false);
                this.showDialogFragment(informationDialogFragment, TAG_INFORMATION_DIALOG);
            }
        } else if (v.getId() == R.id.btn_false) {
            if (isNewRegist) {
                this.setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * Builds a fresh WebAPI with its response, error and token-refresh listeners, then sends
     * Login2 with the device language, the entered credentials and mTenantCode. The final
     * parameters let the refresh listener resend the identical request.
     */
    void callLoginApi(final String mailAddress, final String password) {
        this.webApi = new WebAPI(this);
        this.webApi.responseListener = new WebAPI.ResponseListener() {

            @Override
            public void onResponse(final WebAPI.WebAPIs api, final JSONObject payload) {
                // CheckStatus separates a successful payload from a server-side failure, which
                // goes to the else branch below.
                if (TeamAuthenticationActivity.this.webApi.CheckStatus(payload)) {
                    try {
                        // 成功！！

                        TeamAuthenticationActivity.this.teamId = payload.getString("team_id");
                        // getString and getJSONObject throw JSONException when a key is missing.
                        // The catch below only prints it, so the rest of the sequence, including
                        // execSetPictureApi, does not run and the screen stays open.
                        TeamAuthenticationActivity.this.sessionId = payload.getString("session_id");
                        TeamAuthenticationActivity.this.mTenantDto = new TenantDto(payload.getJSONObject("tenant"));
                        TeamAuthenticationActivity.this.mWearableDto = new WearableDto(payload.getJSONObject("wearable"));
                        PreferenceUtil.setAccessToken(TeamAuthenticationActivity.this, payload.getString("access_token"));
                        PreferenceUtil.setRefreshToken(TeamAuthenticationActivity.this, payload.getString("refresh_token"));
                        PreferenceUtil.setDialysisFlag(TeamAuthenticationActivity.this, payload.getString("dialysis_flg"));

                        // user_id is optional, so it is read with has and optString. It is saved
                        // before execSetPictureApi, which compares it with the stored picture
                        // record.
                        if (payload.has("user_id")) {
                            PreferenceUtil.saveUserId(TeamAuthenticationActivity.this, payload.optString("user_id"));
                        }

                        // Profile fields use optString, so a missing one is stored as an empty
                        // string. The "url" key inside user is read with getString and must exist.
                        if (payload.has("user")) {
                            JSONObject user = payload.getJSONObject("user");
                            PreferenceUtil.putLastName(TeamAuthenticationActivity.this, user.optString("lastname"));
                            PreferenceUtil.putFirstName(TeamAuthenticationActivity.this, user.optString("firstname"));
                            PreferenceUtil.putLastKana(TeamAuthenticationActivity.this, user.optString("lastkana"));
                            PreferenceUtil.putFirstKana(TeamAuthenticationActivity.this, user.optString("firstkana"));
                            PreferenceUtil.putSex(TeamAuthenticationActivity.this, user.optString("sex"));
                            PreferenceUtil.putBirthDay(TeamAuthenticationActivity.this, user.optString("birthdate"));
                            PreferenceUtil.putBloodType(TeamAuthenticationActivity.this, user.optString("bloodtype"));
                            PreferenceUtil.putHeight(TeamAuthenticationActivity.this, user.optString("height"));
                            PreferenceUtil.putWeight(TeamAuthenticationActivity.this, user.optString("weight"));
                            PreferenceUtil.putComment(TeamAuthenticationActivity.this, user.optString("note"));

                            // The profile image is downloaded on a pool thread in parallel with
                            // the picture sync, and the activity may finish before the download
                            // ends. Without an image URL or user id, the stored image path is
                            // cleared instead.
                            if (!TextUtils.isEmpty(user.getString(JTAG_URL)) && payload.has(JTAG_USER_ID)) {
                                FamilyData familyData = new FamilyData();
                                familyData.id = payload.getString(JTAG_USER_ID);
                                familyData.url = user.getString(JTAG_URL);
                                new ThumbnailDownloadTask().executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        familyData);
                            } else {
                                PreferenceUtil.setMyImageFilePath(TeamAuthenticationActivity.this, null);
                            }
                        }

                        // The three health source types come from the response. The stored values,
                        // dates and URL are reset to "0" or empty, so figures from an earlier
                        // account are not shown for this one.
                        JSONObject healthdata = payload.getJSONObject("healthdata");

                        PreferenceUtil.setBpType(TeamAuthenticationActivity.this, healthdata.getString("bp"));
                        PreferenceUtil.setStepType(TeamAuthenticationActivity.this, healthdata.getString("step"));
                        PreferenceUtil.setWeightType(TeamAuthenticationActivity.this, healthdata.getString("weight"));
                        PreferenceUtil.setOmronUrl(TeamAuthenticationActivity.this, "");
                        PreferenceUtil.setStepValue(TeamAuthenticationActivity.this, "0");
                        PreferenceUtil.setStepDate(TeamAuthenticationActivity.this, "");
                        PreferenceUtil.setBpLowValue(TeamAuthenticationActivity.this, "0");
                        PreferenceUtil.setBpHighValue(TeamAuthenticationActivity.this, "0");
                        PreferenceUtil.setBpDate(TeamAuthenticationActivity.this, "");
                        PreferenceUtil.setWeightValue(TeamAuthenticationActivity.this, "0");
                        PreferenceUtil.setBfValue(TeamAuthenticationActivity.this, "0");
                        PreferenceUtil.setWeightDate(TeamAuthenticationActivity.this, "");

                        // 歩数
                        if (!healthdata.getString("lateststepdate").equals("")) {
                            PreferenceUtil.setUserLatestStepDate(
                                    TeamAuthenticationActivity.this, healthdata.getString("lateststepdate"));
                        } else {
                            SimpleDateFormat simpleDateFormatsub = new SimpleDateFormat("yyyy-MM-dd",
                                    Locale.JAPAN);
                            PreferenceUtil.setUserLatestStepDate(TeamAuthenticationActivity.this,
                                    simpleDateFormatsub.format(new Date()));
                        }
                        // 血圧
                        if (!healthdata.getString("latestbpdate").equals("")) {
                            PreferenceUtil
                                    .setUserLatestBpmDate(TeamAuthenticationActivity.this, healthdata.getString("latestbpdate"));
                        } else {
                            SimpleDateFormat simpleDateFormatsub = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                                    Locale.JAPAN);
                            PreferenceUtil.setUserLatestBpmDate(TeamAuthenticationActivity.this,
                                    simpleDateFormatsub.format(new Date()));
                        }
                        // 体重
                        if (!healthdata.getString("latestweightdate").equals("")) {
                            PreferenceUtil.setUserLatestWeightDate(TeamAuthenticationActivity.this,
                                    healthdata.getString("latestweightdate"));
                        } else {
                            SimpleDateFormat simpleDateFormatsub = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                                    Locale.JAPAN);
                            PreferenceUtil.setUserLatestWeightDate(TeamAuthenticationActivity.this,
                                    simpleDateFormatsub.format(new Date()));
                        }

                        // Passes the whole payload on for any other login-time data before the
                        // group chat and group values are read below.
                        Common.saveOutServiceData(TeamAuthenticationActivity.this, WebAPI.WebAPIs.Login, payload);

                        PreferenceUtil.saveGroupChatFlag(TeamAuthenticationActivity.this, payload.getString("groupchat_flg"));

                        Common.putPref("KEY_GROUP_CODE1", payload.getString("group_code"),
                                TeamAuthenticationActivity.this);
                        Common.putPref("KEY_GROUP_NAME1", payload.getString("group_name"),
                                TeamAuthenticationActivity.this);

                        // 国のセット
                        if (!PreferenceUtil.getCountry(TeamAuthenticationActivity.this).equals("")) {
                            PreferenceUtil.setCountryEmNum(TeamAuthenticationActivity.this,
                                    payload.getString("country_emergencynumber"));
                        }

                        // 帳票データ登録・取得
                        execSetPictureApi();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!api.equals(WebAPI.WebAPIs.AppForeground)) {
                    try {
                        String getCode = payload.getJSONObject("status").get("code").toString();
                        if (!getCode.contains("ERR")) {
                            TeamAuthenticationActivity.this.webApi.ShowError(payload);
                        }
                    } catch (Exception localException) {
                    }
                }
            }

            @Override
            public void onError(final WebAPI.WebAPIs api, final ErrorResponse error) {
                // Transport errors are shown for every call except AppForeground.
                if (!api.equals(WebAPI.WebAPIs.AppForeground)) {
                    TeamAuthenticationActivity.this.webApi.ShowError(error);
                }
            }

            @Override
            public void onCancel(final JSONObject payload) {

            }
        };
        // After a token refresh, the same Login2 is sent again with the captured credentials and
        // the current mTenantCode.
        this.webApi.refreshTokenListener = code -> {
            // refresh後に同じリクエストを送る
            this.webApi.Login2(Common.getLocale(this).getLanguage(), mailAddress, password,
                    mTenantCode);
        };

        this.webApi.Login2(Common.getLocale(this).getLanguage(), mailAddress, password, mTenantCode);
    }

    /**
     * 帳票登録APIを実行する
     */
    public void execSetPictureApi() {

        // DBから現在のユーザーの帳票データを取得
        pictureInfoDto = mySosDb.selectPictureInfo(String.valueOf(0));
        // The record stored under id "0" is only uploaded when it belongs to the user id just
        // saved from the login response. A missing record, or one of another user, causes the
        // local table to be cleared and the list to be fetched from type 0.
        if (pictureInfoDto == null
                || !PreferenceUtil.getUserId(TeamAuthenticationActivity.this).equals(pictureInfoDto.getUserId())) {
            // 未登録の場合は、帳票情報をすべて削除する
            getMySosDb().deletePictureInfoAll();
            // 帳票情報の取得に移る
            pictureInfoType = 0;
            execGetPictureListApi();
            return;
        }

        // Builds one encrypted, Base64-encoded copy of the empty picture drawable for filling
        // comment-only slots. If the bitmap or encryption result is null, the slots receive an
        // empty string instead.
        Bitmap emptyBitmap = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.empty_picture));

        String emptyOriginal = "";
        if (emptyBitmap != null) {
            byte[] encByteArray = Util.encryptFromByte("ENCRYPTION_KEY_PLACEHOLDER",
                    BitmapUtil.getBytes(emptyBitmap));
            if (encByteArray != null) {
                emptyOriginal = Util.encodeBase64(encByteArray);
            }
        }

        // A slot with a comment but no original image gets the empty picture, so the upload
        // carries an image for every slot that has text.
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getComment_1())
                && android.text.TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_1())) {
            pictureInfoDto.setPictureOriginal_1(emptyOriginal);
        }
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getComment_2())
                && android.text.TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_2())) {
            pictureInfoDto.setPictureOriginal_2(emptyOriginal);
        }
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getComment_3())
                && android.text.TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_3())) {
            pictureInfoDto.setPictureOriginal_3(emptyOriginal);
        }
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getComment_4())
                && android.text.TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_4())) {
            pictureInfoDto.setPictureOriginal_4(emptyOriginal);
        }
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getComment_5())
                && android.text.TextUtils.isEmpty(pictureInfoDto.getPictureOriginal_5())) {
            pictureInfoDto.setPictureOriginal_5(emptyOriginal);
        }

        // The upload result arrives in setPictureApiSuccessful or one of the three failure
        // callbacks below, each of which continues the sequence.
        setPictureApi = new SetPictureApi(this, this, true);
        setPictureApi.execSetPictureApi(createPictureData(pictureInfoDto), false);
    }

    /**
     * Converts the local record into the request object. Integer.parseInt throws
     * NumberFormatException when the stored id is not numeric.
     */
    private PictureData createPictureData(PictureInfoDto infoDto) {
        PictureData data = new PictureData();

        data.id = Integer.parseInt(infoDto.getId());
        data.type = String.valueOf(infoDto.getPictureInfoType());
        // Dates above 2147500000 are taken as milliseconds and divided by 1000, so 3000000000
        // becomes 3000000, while 1000 stays 1000. An empty date is sent as 0.
        if (!TextUtils.isEmpty(infoDto.getDate())) {
            long time = Long.parseLong(infoDto.getDate());
            if (time > 2147500000L) {
                // ミリ秒なら秒に変換する
                data.date = String.valueOf(time / 1000);
            } else {
                data.date = String.valueOf(time);
            }
        } else {
            data.date = String.valueOf(0);
        }
        data.category = infoDto.getCategory();
        data.hospitalName = infoDto.getHospitalName();
        data.department = infoDto.getDepartment();

        // 画像情報
        data.sharedInfoImageList = createSharedInfoImageItem(infoDto);
        return data;
    }

    /**
     * Adds one item for each of the five slots that has an original image, thumbnail or comment,
     * in slot order. Empty slots are skipped, so the list index need not match the slot number:
     * with slots 1 and 3 filled, the list has two items. The picture id of every included slot
     * must parse as an integer.
     */
    private List<PictureInfoImageItem> createSharedInfoImageItem(PictureInfoDto infoDto) {

        List<PictureInfoImageItem> list = new ArrayList<PictureInfoImageItem>();

        if (!android.text.TextUtils.isEmpty(infoDto.getPictureOriginal_1()) ||
                !android.text.TextUtils.isEmpty(infoDto.getPictureThumbnail_1()) ||
                !android.text.TextUtils.isEmpty(infoDto.getComment_1())) {
            PictureInfoImageItem infoImageItem = new PictureInfoImageItem();
            infoImageItem.setViewType(1);
            infoImageItem.setId(Integer.parseInt(infoDto.getPictureId_1()));
            infoImageItem.setPictureOriginal(infoDto.getPictureOriginal_1());
            infoImageItem.setPictureThumbnail(infoDto.getPictureThumbnail_1());
            infoImageItem.setPdfFilePath(infoDto.getPdfFilePath_1());
            infoImageItem.setComment(infoDto.getComment_1());
            infoImageItem.setSize(infoDto.getSize_1());
            list.add(infoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(infoDto.getPictureOriginal_2()) ||
                !android.text.TextUtils.isEmpty(infoDto.getPictureThumbnail_2()) ||
                !android.text.TextUtils.isEmpty(infoDto.getComment_2())) {
            PictureInfoImageItem infoImageItem = new PictureInfoImageItem();
            infoImageItem.setViewType(1);
            infoImageItem.setId(Integer.parseInt(infoDto.getPictureId_2()));
            infoImageItem.setPictureOriginal(infoDto.getPictureOriginal_2());
            infoImageItem.setPictureThumbnail(infoDto.getPictureThumbnail_2());
            infoImageItem.setPdfFilePath(infoDto.getPdfFilePath_2());
            infoImageItem.setComment(infoDto.getComment_2());
            infoImageItem.setSize(infoDto.getSize_2());
            list.add(infoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(infoDto.getPictureOriginal_3()) ||
                !android.text.TextUtils.isEmpty(infoDto.getPictureThumbnail_3()) ||
                !android.text.TextUtils.isEmpty(infoDto.getComment_3())) {
            PictureInfoImageItem infoImageItem = new PictureInfoImageItem();
            infoImageItem.setViewType(1);
            infoImageItem.setId(Integer.parseInt(infoDto.getPictureId_3()));
            infoImageItem.setPictureOriginal(infoDto.getPictureOriginal_3());
            infoImageItem.setPictureThumbnail(infoDto.getPictureThumbnail_3());
            infoImageItem.setPdfFilePath(infoDto.getPdfFilePath_3());
            infoImageItem.setComment(infoDto.getComment_3());
            infoImageItem.setSize(infoDto.getSize_3());
            list.add(infoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(infoDto.getPictureOriginal_4()) ||
                !android.text.TextUtils.isEmpty(infoDto.getPictureThumbnail_4()) ||
                !android.text.TextUtils.isEmpty(infoDto.getComment_4())) {
            PictureInfoImageItem infoImageItem = new PictureInfoImageItem();
            infoImageItem.setViewType(1);
            infoImageItem.setId(Integer.parseInt(infoDto.getPictureId_4()));
            infoImageItem.setPictureOriginal(infoDto.getPictureOriginal_4());
            infoImageItem.setPictureThumbnail(infoDto.getPictureThumbnail_4());
            infoImageItem.setPdfFilePath(infoDto.getPdfFilePath_4());
            infoImageItem.setComment(infoDto.getComment_4());
            infoImageItem.setSize(infoDto.getSize_4());
            list.add(infoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(infoDto.getPictureOriginal_5()) ||
                !android.text.TextUtils.isEmpty(infoDto.getPictureThumbnail_5()) ||
                !android.text.TextUtils.isEmpty(infoDto.getComment_5())) {
            PictureInfoImageItem infoImageItem = new PictureInfoImageItem();
            infoImageItem.setViewType(1);
            infoImageItem.setId(Integer.parseInt(infoDto.getPictureId_5()));
            infoImageItem.setPictureOriginal(infoDto.getPictureOriginal_5());
            infoImageItem.setPictureThumbnail(infoDto.getPictureThumbnail_5());
            infoImageItem.setPdfFilePath(infoDto.getPdfFilePath_5());
            infoImageItem.setComment(infoDto.getComment_5());
            infoImageItem.setSize(infoDto.getSize_5());
            list.add(infoImageItem);
        }

        return list;
    }

    /**
     * 登録結果のPictureDataをDBに保存する
     *
     * @param pictureData
     */
    @Override
    public void setPictureApiSuccessful(PictureData pictureData) {
        // The server result is merged with the uploaded record: type, hospital flag, date,
        // category, hospital and department come from pictureInfoDto. The date is therefore the
        // stored value, not the seconds sent in createPictureData.
        pictureData.type = pictureInfoDto.getPictureInfoType();
        pictureData.hospitalFlg = pictureInfoDto.getHospitalFlg();
        pictureData.date = pictureInfoDto.getDate();
        pictureData.category = pictureInfoDto.getCategory();
        pictureData.hospitalName = pictureInfoDto.getHospitalName();
        pictureData.department = pictureInfoDto.getDepartment();

        // Unlike createSharedInfoImageItem, this always builds all five slots and sets an id only
        // when the slot's id is non-empty, so no parse fails on a blank slot.
        List<PictureInfoImageItem> list = new ArrayList<>();
        PictureInfoImageItem infoImageItem1 = new PictureInfoImageItem();
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getPictureId_1())) {
            infoImageItem1.setId(Integer.parseInt(pictureInfoDto.getPictureId_1()));
        }
        infoImageItem1.setType(pictureInfoDto.getPictureType_1());
        infoImageItem1.setPictureOriginal(pictureInfoDto.getPictureOriginal_1());
        infoImageItem1.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_1());
        infoImageItem1.setPdfFilePath(pictureInfoDto.getPdfFilePath_1());
        infoImageItem1.setComment(pictureInfoDto.getComment_1());
        infoImageItem1.setSize(pictureInfoDto.getSize_1());
        list.add(infoImageItem1);

        PictureInfoImageItem infoImageItem2 = new PictureInfoImageItem();
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getPictureId_2())) {
            infoImageItem2.setId(Integer.parseInt(pictureInfoDto.getPictureId_2()));
        }
        infoImageItem2.setType(pictureInfoDto.getPictureType_2());
        infoImageItem2.setPictureOriginal(pictureInfoDto.getPictureOriginal_2());
        infoImageItem2.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_2());
        infoImageItem2.setPdfFilePath(pictureInfoDto.getPdfFilePath_2());
        infoImageItem2.setComment(pictureInfoDto.getComment_2());
        infoImageItem2.setSize(pictureInfoDto.getSize_2());
        list.add(infoImageItem2);

        PictureInfoImageItem infoImageItem3 = new PictureInfoImageItem();
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getPictureId_3())) {
            infoImageItem3.setId(Integer.parseInt(pictureInfoDto.getPictureId_3()));
        }
        infoImageItem3.setType(pictureInfoDto.getPictureType_3());
        infoImageItem3.setPictureOriginal(pictureInfoDto.getPictureOriginal_3());
        infoImageItem3.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_3());
        infoImageItem3.setPdfFilePath(pictureInfoDto.getPdfFilePath_3());
        infoImageItem3.setComment(pictureInfoDto.getComment_3());
        infoImageItem3.setSize(pictureInfoDto.getSize_3());
        list.add(infoImageItem3);

        PictureInfoImageItem infoImageItem4 = new PictureInfoImageItem();
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getPictureId_4())) {
            infoImageItem4.setId(Integer.parseInt(pictureInfoDto.getPictureId_4()));
        }
        infoImageItem4.setType(pictureInfoDto.getPictureType_4());
        infoImageItem4.setPictureOriginal(pictureInfoDto.getPictureOriginal_4());
        infoImageItem4.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_4());
        infoImageItem4.setPdfFilePath(pictureInfoDto.getPdfFilePath_4());
        infoImageItem4.setComment(pictureInfoDto.getComment_4());
        infoImageItem4.setSize(pictureInfoDto.getSize_4());
        list.add(infoImageItem4);

        PictureInfoImageItem infoImageItem5 = new PictureInfoImageItem();
        if (!android.text.TextUtils.isEmpty(pictureInfoDto.getPictureId_5())) {
            infoImageItem5.setId(Integer.parseInt(pictureInfoDto.getPictureId_5()));
        }
        infoImageItem5.setType(pictureInfoDto.getPictureType_5());
        infoImageItem5.setPictureOriginal(pictureInfoDto.getPictureOriginal_5());
        infoImageItem5.setPictureThumbnail(pictureInfoDto.getPictureThumbnail_5());
        infoImageItem5.setPdfFilePath(pictureInfoDto.getPdfFilePath_5());
        infoImageItem5.setComment(pictureInfoDto.getComment_5());
        infoImageItem5.setSize(pictureInfoDto.getSize_5());
        list.add(infoImageItem5);

        pictureData.sharedInfoImageList = list;

        // The merged record is inserted, the record under id "0" is deleted, and the upload's
        // temporary files are removed. A failure while deleting the files is only printed, so the
        // sequence continues.
        mySosDb.insertPictureInfo(mySosDb.createPictureInfoDto(this, pictureData));
        List<String> deleteList = new ArrayList<>();
        deleteList.add(String.valueOf(0));

        getMySosDb().deletePictureInfo(deleteList);
        try {
            FileUtil.deleteFile(setPictureApi.webApi.tempFileList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 帳票情報の取得に移る
        getMySosDb().deletePictureInfoAll();
        pictureInfoType = 0;
        execGetPictureListApi();
    }

    /**
     * Starts a new request for the type held in pictureInfoType; the result arrives in
     * getPictureListApiSuccessful or one of the three callbacks after it.
     */
    public void execGetPictureListApi() {
        getPictureListApi = new GetPictureListApi(this, this, true);
        getPictureListApi.execGetPictureListApi(pictureInfoType, false);
    }

    @Override
    public void getPictureListApiSuccessful(ArrayList<GetPictureListData> listData) {
        // Each returned entry becomes a row tagged with the current user id and list type. A null
        // or empty list inserts nothing but still moves on to the next step.
        if (listData != null && listData.size() > 0) {
            for (GetPictureListData data : listData) {
                PictureInfoDto infoDto = new PictureInfoDto();
                infoDto.setId(String.valueOf(data.id));
                infoDto.setUserId(PreferenceUtil.getUserId(this));
                infoDto.setPictureInfoType(String.valueOf(pictureInfoType));
                infoDto.setHospitalFlg(data.hospitalFlg);
                infoDto.setDate(data.date);
                infoDto.setCategory(data.category);
                infoDto.setHospitalName(data.hospitalName);
                infoDto.setDepartment(data.department);
                getMySosDb().insertPictureInfo(infoDto);
            }
        }
        // Type 0 is always followed by a fetch of type 1; after type 1 the login is completed.
        if (pictureInfoType == 0) {
            // 次の種別の帳票取得
            pictureInfoType = 1;
            execGetPictureListApi();
        } else {
            callLoginOk();
        }
    }

    @Override
    public void getPictureListApiResponseError(JSONObject payload) {
        // A failed list fetch still completes the login, so pictures never block authentication.
        callLoginOk();
    }

    @Override
    public void getPictureListApiError(ErrorResponse error) {
        callLoginOk();
    }

    @Override
    public void getPictureListApiCancel(JSONObject payload) {
        callLoginOk();
    }

    /*****
     * 取得後に処理する
     *****/
    void callLoginOk() {
        // Set first so that onInformationPositive can tell the login has finished.
        authEndSw = true;

        // The entered mail address and password are read from the fields at this point, so they
        // must not change during the request.
        PreferenceUtil.setTeamId(this.getApplicationContext(), this.teamId);
        PreferenceUtil.setMailAddr(this.getApplicationContext(),
                this.mailEditText.getText().toString());
        PreferenceUtil.setPassWord(this.getApplicationContext(),
                this.passwordEditText.getText().toString());

        if (isNewRegist) {
            PreferenceUtil.setTenantCode(this, mTenantCode);
        }
        // An empty emergency contact removes the tenant entry saved earlier. The three tenant
        // preferences are cleared only when the database deletion reports success, so a failed
        // deletion keeps the stored id for a later attempt.
        if (mTenantDto != null) {
            String emergencyContact = mTenantDto.getEmergencycontact();

            if (emergencyContact.isEmpty()) {
                String phoneBookId = PreferenceUtil.getTenantPhoneBookId(this);

                if (!TextUtils.isEmpty(phoneBookId)) {
                    if (mySosDb.deleteTenantInfo(this, phoneBookId)) {
                        PreferenceUtil.setTenantEmergencyContact(this, "");
                        PreferenceUtil.setTenantName(this, "");
                        PreferenceUtil.setTenantPhoneBookId(this, "");
                    }
                }
            } else {
                // The tenant name is only overwritten when the new one is non-empty, so an older
                // name can remain alongside a new number.
                PreferenceUtil.setTenantEmergencyContact(this, mTenantDto.getEmergencycontact());
                if (!mTenantDto.getName().isEmpty()) {
                    PreferenceUtil.setTenantName(this, mTenantDto.getName());
                }

            }
        }
        // The contact entry is only written when wearable data came back, and
        // setTenantEmergencyCall relies on the tenant name and number saved just above.
        if (mWearableDto != null) {
            PreferenceUtil.setWearableName(this, mWearableDto.getName());
            PreferenceUtil.setWearableIcon(this, mWearableDto.getIcon());
            PreferenceUtil.setWearableSheme(this, mWearableDto.getScheme());
            PreferenceUtil.setWearableId(this, mWearableDto.getId());
            PreferenceUtil.setStartActiveDate(this, "2018/01/01");
            setTenantEmergencyCall();
        }
        PreferenceUtil.setTeamIdAuthed(this.getApplicationContext(), true);

        // トラッキングデータ送信
        Common.sendTrackingEvent(TeamAuthenticationActivity.this,
                Constants.TRACKING_NAME.TEAM_AUTH_SETTING_CAT_STR, "",
                Constants.TRACKING_NAME.TEAM_AUTH_CONFIRM_LAB_STR);

        // api通信切断
        if (this.webApi != null) {
            // Stops any request still running on this WebAPI before the screen closes.
            this.webApi.EndCalls();
        }
        // Result code 101 tells the caller the login succeeded, which differs from the RESULT_OK
        // used for back, cancel and registration.
        this.setResult(101);
        this.finish();
    }

    @Override
    public void onInformationPositive(final Bundle info) {
        // The validation error dialog is shown before any login, when authEndSw is still false, so
        // its OK button only dismisses the dialog.
        if (this.authEndSw) {
            this.setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * When isNewRegist is false, both fields are made editable and focusable; in every case the
     * button label becomes the login text.
     */
    private void setup() {

        if (!isNewRegist) {
            mailEditText.setEnabled(true);
            mailEditText.setFocusable(true);
            passwordEditText.setEnabled(true);
            passwordEditText.setFocusable(true);
        }

        trueButton.setText(R.string.Common_Login);

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only non-null IDs are saved, so onCreate's getString returns null for any that were
        // never received.
        if (this.teamId != null) {
            outState.putString(KEY_TEAM_ID, this.teamId);
        }
        if (this.sessionId != null) {
            outState.putString(KEY_SESSION_ID, this.sessionId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed registration closes this screen as well and passes RESULT_OK up to the
        // caller.
        if (requestCode == START_AUTH && resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    /**
     * set emergency call to phone_book
     */
    private void setTenantEmergencyCall() {

        // From API level 23 both contact permissions are requested with code 0 and the method
        // returns. onRequestPermissionsResult calls it again once the first permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS}, 0);
                return;
            }
        }

        // Nothing is written without a tenant name, or when the emergency number already belongs
        // to some contact.
        if (!PreferenceUtil.getTenantName(this).equals("")) {
            if (!checkPhoneBook(true)) {
                // Inserting empty values creates a raw contact; its id and data directory URI then
                // receive the name row and the phone row.
                ContentValues values = new ContentValues();
                Uri rawContactUri = this.getContentResolver().insert(
                        ContactsContract.RawContacts.CONTENT_URI, values);
                Uri rawContactDataUri = Uri.withAppendedPath(rawContactUri,
                        ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                long rawContactId = ContentUris.parseId(rawContactUri);
                values.clear();

                // 名前を設定する
                values.put(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        PreferenceUtil.getTenantName(this));
                this.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                values.clear();

                // 電話番号を設定する
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // The number is stored as a mobile entry and marked as the contact's default.
                values.put(ContactsContract.Contacts.Data.IS_SUPER_PRIMARY, 1);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        PreferenceUtil.getTenantEmergencyContact(this));
                this.getContentResolver().insert(rawContactDataUri, values);

                // Run again with update set, so the new contact's id is found and saved as the
                // tenant's phone book id.
                checkPhoneBook(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 comes from both setTenantEmergencyCall and checkPhoneBook and retries the contact
        // write. Only the first result is checked, and an empty array, as on a cancelled request,
        // is ignored.
        switch (requestCode) {
            case 0: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTenantEmergencyCall();
                }
                return;
            }
            // Code 1 repeats the lookup with the update flag kept in mUpdate.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPhoneBook(mUpdate);
                }
                return;
            }
        }
    }

    /**
     * Last update flag given to checkPhoneBook, kept so the lookup can be repeated after a
     * permission result.
     */
    private boolean mUpdate;

    /**
     * check mobileNo is already registered to phone_book
     *
     * @param update
     * @return true:registered     false:not registered
     */
    private boolean checkPhoneBook(boolean update) {
        // Without READ_CONTACTS on API level 23 or later, it requests both permissions and reports
        // false, as if the number were not registered.
        mUpdate = update;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS}, 0);

                return false;
            }
        }

        String id = null;
        ContentResolver resolver = this.getContentResolver();
        // Scans every contact and runs one phone query for each, stopping at the first whose
        // number equals the stored emergency contact.
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                String number = getPhoneNumber(id,
                        resolver);
                if (number.equals(PreferenceUtil
                        .getTenantEmergencyContact(this))) {
                    // With update set, the previously stored contact is deleted from the database
                    // when its id is non-empty, the matching contact is updated, and its id
                    // becomes the stored phone book id.
                    if (update) {
                        MySosDb mySosDb = getMySosDb();
                        String phoneId = PreferenceUtil
                                .getTenantPhoneBookId(this);
                        if (!phoneId.equals("")) {
                            // delete old
                            mySosDb.deleteContact(Long.parseLong(phoneId));
                        }
                        // update
                        mySosDb.updateContact(Long.parseLong(id), "");
                        PreferenceUtil.setTenantPhoneBookId(this, id);
                    }
                    // current
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

    /**
     * Returns the last number found for the contact, or "" when it has none. The contact id is
     * joined into the selection text, not passed as an argument.
     */
    private String getPhoneNumber(String contactId, ContentResolver resolver) {
        String phoneNumber = "";
        Cursor cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                phoneNumber = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return phoneNumber;
    }

    @Override
    public void setPictureApiResponseError(JSONObject payload) {
        // A failed upload skips the picture refresh and completes the login at once.
        callLoginOk();
    }

    @Override
    public void setPictureApiError(ErrorResponse error) {
        callLoginOk();
    }

    @Override
    public void setPictureApiCancel(JSONObject payload) {
        callLoginOk();
    }

    /**
     * Downloads the profile image from FamilyData.url, stores it encrypted in a file named after
     * the user id, and saves that file's path in the preferences.
     */
    private class ThumbnailDownloadTask extends AsyncTask<FamilyData, Void, FamilyData> {

        public ThumbnailDownloadTask() {

        }

        @Override
        protected FamilyData doInBackground(FamilyData... params) {
            try {
                // A failed download is only printed, which leaves downloadImg null and skips
                // everything below.
                FamilyData familyData = params[0];

                Bitmap downloadImg = null;
                try {
                    URL url = new URL(familyData.url);
                    InputStream is = url.openStream();
                    try {
                        downloadImg = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The bitmap bytes are encrypted and Base64-encoded before the write; if
                // encryption returns null, an empty string is written to the file instead.
                String base64Str = "";
                if (downloadImg != null) {
                    byte[] encByteArray = Util.encryptFromByte("ENCRYPTION_KEY_PLACEHOLDER",
                            BitmapUtil.getBytes(downloadImg));
                    if (encByteArray != null) {
                        base64Str = Util.encodeBase64(encByteArray);
                    }

                    File outputFile = FileUtil.createFile(TeamAuthenticationActivity.this, String.valueOf(familyData.id), base64Str);
                    // The path is stored only when a file was created, and FamilyData.url is then
                    // replaced by the encrypted, Base64-encoded path.
                    String path = outputFile != null ? outputFile.getPath() : null;
                    if (!android.text.TextUtils.isEmpty(path)) {
                        PreferenceUtil.setMyImageFilePath(TeamAuthenticationActivity.this, path);
                        byte[] pathByteArray = Util.encryptFromByte("ENCRYPTION_KEY_PLACEHOLDER",
                                path.getBytes());
                        if (pathByteArray != null) {
                            familyData.url = Util.encodeBase64(pathByteArray);
                        }
                    }
                }
                return familyData;
            } catch (Exception e) {
                // Any other exception returns the input unchanged, so the task never fails
                // outward.
                return params[0];
            }
        }

        /**
         * Left empty because the background step already wrote the image path to the preferences,
         * so nothing needs to run on the main thread.
         */
        @Override
        protected void onPostExecute(FamilyData familyData) {
        }

    }
}
