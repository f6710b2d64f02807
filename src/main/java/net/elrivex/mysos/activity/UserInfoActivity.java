/*
 * Shows and edits the user's own profile (name, kana, sex, birth date, blood type, height, weight,
 * note and photo) and keeps it in step with the server and with PreferenceUtil. When the device is
 * online, onCreate calls GetUserApi. A result that has a photo URL starts ThumbnailDownloadTask,
 * which stores the photo locally and then writes the server values to preferences with save(true).
 * The offline, error and no-photo paths instead reload from preferences with save(false) and
 * display(). Edits go through dialogs into in-memory fields, and the save button validates them
 * with check() before sending them through UserApi; on success saveImage() and save(true) persist
 * them. Photo changes pass from camera or library to CropImageActivity and are tracked by the
 * isImageSave and isImageDelete flags until then.
 */
package net.elrivex.mysos.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.network.api.GetUserApi;
import net.elrivex.mysos.network.api.UserApi;
import net.elrivex.mysos.network.data.FamilyData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

/**
 * When getParent() returns an activity, this screen is read-only: the save button and pickers get
 * no listeners, and the height, weight and note fields are disabled.
 */
public class UserInfoActivity extends BaseFragmentActivity implements View.OnClickListener, GetUserApi.GetUserApiCallback,
        UserApi.UserCallback {

    /**
     * Set to the cropped image's path in onActivityResult. saveImage passes it to
     * Common.getOutputFileName as the target name, and it is stored as the photo path when the
     * rename fails.
     */
    private String                  dest;                           //画像クロップ処理の出力ファイル
    /**
     * Holds either the camera output file URI or the cropped image URI; saveImage renames the file
     * at its path and then sets it to null.
     */
    private Uri                     src;                            //画像クロップ処理の入力ファイル

    private TextView                name_edit;                      //ユーザーの氏名
    private TextView                kana_edit;                      //ユーザーのカナ
    /**
     * The four name fields are edited only through the name and kana dialogs, sent by execUserApi
     * and compared against preferences in compare().
     */
    private String                  last_name;                      //ユーザー姓
    private String                  first_name;                     //ユーザー名
    private String                  last_kana;                      //ユーザー姓 フリガナ
    private String                  first_kana;                     //ユーザー名 フリガナ
    private TextView                birthday_edit;                  //ユーザーの生年月日
    private EditText                height_edit;                    //ユーザーの身長
    private EditText                weight_edit;                    //ユーザーの体重
    private EditText                remark_edit;                    //ユーザーの備考
    private TextView                gender_edit;                    //ユーザーの性別
    private TextView                blood_type_edit;                //ユーザーの血液型
    /**
     * Text form of the birth date: from Common.toApiDateString when picked, or from preferences or
     * the server when loaded.
     */
    private String                  mBirthday;                      //ユーザーの生年月日
    /**
     * Code string: the gender picker stores index + 1, so "1" or "2", which getGender maps back to
     * labels.
     */
    private String                  mGender;                        //ユーザーの性別
    /**
     * Set by the blood type picker to the chosen item index as text, and read back through
     * getBloodType when preferences are displayed.
     */
    private String                  mBloodType;                     //ユーザーの血液型
    /**
     * Seeds the date picker and supplies the birthdate that execUserApi sends; display() replaces
     * or resets it.
     */
    private Calendar                mCalendar;                      //ユーザーの生年月日
    private CircleImageView         mProfileImage;                  //ユーザーの画像
    private UserApi                 userApi;
    private GetUserApi              getUserApi;

    private Uri                     mImageCaptureUri;               //撮影した写真のURI
    /**
     * True only while setProfileImage has decoded a real bitmap. Together with isImageSave it
     * decides whether the photo menu offers a delete entry.
     */
    private boolean                 isImageEidt;                    //画像が登録されているかどうかのフラグ
    /**
     * Both image flags are cleared by save(). compare() treats either as an unsaved change.
     */
    private boolean                 isImageDelete;                  //画像削除の時trueに設定
    private boolean                 isImageSave;                    //画像保存の時trueに設定
    /**
     * Set when a permission is denied, and consumed in onResume so that the dialog is shown once
     * the activity is in the foreground.
     */
    private boolean                 mCameraRequired = false;        //カメラ使用許可ダイアログの表示フラグ

    /**
     * Both photo sources return under this code. The crop screen then returns under
     * REQUEST_CROP_PICK.
     */
    private static final int        REQUEST_CROP_IMAGE = 100;         //カメラ、ライブラリの戻り値
    private static final int        REQUEST_CROP_PICK = 102;            //画像クロップの戻り値
    /**
     * Name of the file that the camera writes its photo into.
     */
    public static final String      FILENAME_TEMP_PICTURE = "mysos_temp_image.png";

    /**
     * Menu choices passed to requestTakePicture, not activity request codes. Only the camera value
     * selects the camera; any other value opens the library.
     */
    private static final int        REQUEST_CODE_FROM_CAMERA = 1;
    private static final int        REQUEST_CODE_FROM_LIBRARY = 2;

    private LinearLayout            mainLayout;
    private InputMethodManager      inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mainLayout = findViewById(R.id.user_info_main_layout);
        // Focus is parked on the main layout so that no text field starts focused;
        // dispatchTouchEvent repeats this on every touch.
        mainLayout.requestFocus();

        TextView title = findViewById(R.id.title);
        title.setText(R.string.Set_Profile);

        TextView save_div = findViewById(R.id.new_save_button);
        findViewById(R.id.img_back).setOnClickListener(this);

        // A non-null parent means the screen is embedded in another activity, and then it stays
        // read-only.
        Activity activity = getParent();
        if (activity == null) {
            save_div.setOnClickListener(this);
            save_div.setVisibility(View.VISIBLE);
        }

        mCalendar = new GregorianCalendar();

        mProfileImage = findViewById(R.id.profile_image);

        TextView strTitle1 = (TextView) findViewById(R.id.user_height_title);
        TextView strTitle2 = (TextView) findViewById(R.id.user_weight_title);
        // Titles become, for example, "Height（cm）", with full-width parentheses.
        strTitle1.setText(String.format("%s\uFF08%s\uFF09", getString(R.string.Height), "cm"));
        strTitle2.setText(String.format("%s\uFF08%s\uFF09", getString(R.string.Weight), "kg"));

        name_edit = (TextView) findViewById(R.id.user_name_text);
        kana_edit = (TextView) findViewById(R.id.user_kana_text);

        ImageView name_arrow = (ImageView) findViewById(R.id.user_name_arrow);
        ImageView kana_arrow = (ImageView) findViewById(R.id.user_kana_arrow);
        // The kana row is shown only when the app locale's language is Japanese. check() uses the
        // same condition to decide whether kana is required.
        if(Locale.JAPANESE.getLanguage().equals(Common.getLocale(this).getLanguage())) {
            // strTitle2 is reused here for the kana title after it has already set the weight
            // title.
            strTitle2 = (TextView) findViewById(R.id.user_kana_title);
            strTitle2.setText(String.format("%s\uFF08%s\uFF09", getString(R.string.FullName),
                    getString(R.string.Kana)));

            LinearLayout user_kana_layout = (LinearLayout) findViewById(R.id.user_kana_layout);
            user_kana_layout.setVisibility(View.VISIBLE);

            View user_line_kana = findViewById(R.id.user_line_kana);
            user_line_kana.setVisibility(View.VISIBLE);

            Activity activity2 = getParent();
            if(activity2 == null) {
                kana_edit.setOnClickListener(this);
                kana_arrow.setOnClickListener(this);
            }
        }

        gender_edit = (TextView) findViewById(R.id.user_gender_select);
        birthday_edit = (TextView) findViewById(R.id.user_birthday_select);
        blood_type_edit = (TextView) findViewById(R.id.user_blood_type_select);

        height_edit = (EditText) findViewById(R.id.user_edit_height);
        weight_edit = (EditText) findViewById(R.id.user_edit_weight);
        remark_edit = (EditText) findViewById(R.id.user_edit_remark);

        if (activity == null) {
            mProfileImage.setOnClickListener(this);
            name_edit.setOnClickListener(this);
            name_arrow.setOnClickListener(this);
            gender_edit.setOnClickListener(this);
            birthday_edit.setOnClickListener(this);
            blood_type_edit.setOnClickListener(this);
        } else {
            height_edit.setEnabled(false);
            weight_edit.setEnabled(false);
            remark_edit.setEnabled(false);
        }

        // Shows the default image and clears isImageEidt until the real photo is known.
        setProfileImage("");

        //インターネット接続している場合のみ
        if (Util.isConnected(this)) {
            //API実行
            execGetUserApi();
        } else {
            // save(false) first loads the fields from preferences, so display() and the image path
            // below show only locally stored data.
            save(false);
            display();
            setProfileImage(PreferenceUtil.getMyImageFilePath(this));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after the dialog is shown, so a single denial produces a single
        // dialog.
        if (mCameraRequired) {
            showCameraRequiredDialog();
            mCameraRequired = false;
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere hides the soft keyboard and moves focus off the text fields, and
        // only then is the event dispatched normally.
        inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mainLayout.requestFocus();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo flow has two stages: the picker or camera result is forwarded to the crop
        // screen, and the crop result becomes the new image.
        switch (requestCode) {

            case REQUEST_CROP_IMAGE:
                Intent intent = null;
                if (resultCode == RESULT_OK) {

                    // A library pick carries its URI in data. When the result has no URI, the one
                    // prepared in doPictureCamera is forwarded instead.
                    if (data != null &&  data.getData() != null) {
                        mImageCaptureUri = data.getData();
                    }
                    intent = new Intent(getApplicationContext(), CropImageActivity.class);
                    // 保存していたuriを渡す
                    intent.putExtra("source.uri", mImageCaptureUri);
                    // A cancelled camera or library result ends here without reaching the crop
                    // screen.
                    startActivityForResult(intent, REQUEST_CROP_PICK);
                }
                break;

            case REQUEST_CROP_PICK:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // Throws if the crop result arrives without extras.
                    Objects.requireNonNull(extras);
                    this.src = (Uri) extras.getParcelable("crop.image.uri");
                    if ((src) != null) {
                        dest = src.getPath();
                    }
                    try {
                        // Loads the cropped file into the view. The exported bytes come from this
                        // drawable later in execUserApi.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), src);
                        mProfileImage.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        isImageDelete = false;
                        isImageSave = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 画像処理
     * 画像が存在する場合は表示、存在しない場合はデフォルトの画像を表示
     * @param imagePath 登録、保存してある時の画像ファイルパス
     */
    private void setProfileImage(String imagePath) {

        Bitmap bitmap;

        // A null or empty path, a missing file and a failed decode all fall through to the default
        // image with isImageEidt set to false.
        if(imagePath != null && !imagePath.equals("")) {

            File file = new File(imagePath);
            if(file.exists()) {
                bitmap = Common.getImageBitmap(mProfileImage.getContext().getApplicationContext(), imagePath, 300);
                if (bitmap != null) {

                    isImageEidt = true;
                    mProfileImage.setImageBitmap(bitmap);

                    return;

                }
            }
        }

        isImageEidt = false;
        mProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_account));

    }

    //戻るキー
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the unsaved-changes check instead of finishing at once. Other keys
        // return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            showSaveDialog();

            return true;
        }

        return false;
    }

    /**
     * クリック処理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_back:
                showSaveDialog();
                break;

            // execUserApi validates first and sends nothing if check() fails.
            case R.id.new_save_button:

                execUserApi();
                break;

            case R.id.profile_image:

                //カメラ、ライブラリの使用を許可するかのチェック
                boolean permission = checkPermission();
                if (!permission) {
                    return;
                }

                String[] item;
                // The menu has two entries (select, take) unless a photo is shown or newly picked;
                // then it has a third, delete. Each index comes from getImageSelect, so it matches
                // the which cases below.
                if (!isImageEidt && !isImageSave) {
                    item = new String[2];
                    for (int i = 0; i < 2; i++) {
                        item[i] = getImageSelect(i);
                    }
                } else {
                    item = new String[3];
                    for (int i = 0; i < 3; i++) {
                        item[i] = getImageSelect(i);
                    }
                }
                AlertDialog.Builder srtDialog = new AlertDialog.Builder(this);
                srtDialog.setTitle(R.string.Set_ChangeProfilePhoto);
                srtDialog.setPositiveButton(R.string.ComCancel, null);
                srtDialog.setItems(item, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                requestTakePicture(REQUEST_CODE_FROM_LIBRARY);
                                break;
                            case 1:
                                requestTakePicture(REQUEST_CODE_FROM_CAMERA);
                                break;
                            case 2:
                                // Deleting only shows the default image and sets the flag. The
                                // stored file is removed in saveImage, after the server accepts
                                // the update.
                                if (PreferenceUtil.getMyImageFilePath(UserInfoActivity.this) != null) {
                                    setProfileImage("");
                                    isImageDelete = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                srtDialog.show();

                break;

            case R.id.user_birthday_select:

                // The picker opens on mCalendar's date. Choosing a date updates the calendar that
                // execUserApi sends, and also mBirthday and the label.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        UserInfoActivity.this,
                        R.style.SpinnerDatePickerStyle,
                        (view, year, monthOfYear, dayOfMonth) -> {

                            mCalendar.set(year, monthOfYear, dayOfMonth);

                            mBirthday = Common.toApiDateString(mCalendar.getTime());
                            birthday_edit.setText(mBirthday);

                        },
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH)
                );

                datePickerDialog.show();

                break;

            case R.id.user_blood_type_select:

                final String[] mItemBloodType = getResources().getStringArray(R.array.array_blood_type);
                AlertDialog.Builder srtBlood = new AlertDialog.Builder(this);
                srtBlood.setTitle(R.string.Bloodtype);
                srtBlood.setPositiveButton(R.string.ComCancel, null);
                srtBlood.setItems(mItemBloodType, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        blood_type_edit.setText(mItemBloodType[which]);

                        // Stores the zero-based item index as text, so picking the third entry
                        // stores "2".
                        mBloodType = String.valueOf(which);
                    }
                });
                srtBlood.show();

                break;

            case R.id.user_gender_select:

                final String[] mItemGender = getResources().getStringArray(R.array.array_gender);
                AlertDialog.Builder srtGender = new AlertDialog.Builder(this);
                srtGender.setTitle(R.string.Sex);
                srtGender.setPositiveButton(R.string.ComCancel, null);
                srtGender.setItems(mItemGender, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gender_edit.setText(mItemGender[which]);

                        // Index + 1 gives "1" for the first entry and "2" for the second, the
                        // codes getGender understands.
                        mGender = String.valueOf(which + 1);
                    }
                });
                srtGender.show();

                break;

            case R.id.user_kana_text:
            case R.id.user_kana_arrow:
                // Both name fields are prefilled from memory. OK joins them with a space for the
                // label, and cancel leaves them unchanged.
                View kanaView = LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.view_kana_input_dialog, null);
                final EditText kana_1 = kanaView.findViewById(R.id.user_edit_kana_1);
                final EditText kana_2 = kanaView.findViewById(R.id.user_edit_kana_2);

                kana_1.setText(last_kana);
                kana_2.setText(first_kana);

                AlertDialog.Builder srtKanaDialog = new AlertDialog.Builder(this);
                srtKanaDialog.setTitle(String.format("%s\uFF08%s\uFF09", getString(R.string.FullName),
                        getString(R.string.Kana)));
                srtKanaDialog.setView(kanaView);
                srtKanaDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        last_kana = kana_1.getText().toString();
                        first_kana = kana_2.getText().toString();
                        kana_edit.setText(String.format("%s %s", last_kana, first_kana));
                    }
                });

                srtKanaDialog.setNegativeButton(R.string.ComCancel, null);
                srtKanaDialog.show();

                break;

            case R.id.user_name_text:
            case R.id.user_name_arrow:

                // Same flow as the kana dialog, but for the name fields, which check() always
                // requires.
                View nameView = LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.view_name_input_dialog, null);
                final EditText name_1 = nameView.findViewById(R.id.user_edit_name_1);
                final EditText name_2 = nameView.findViewById(R.id.user_edit_name_2);

                name_1.setText(last_name);
                name_2.setText(first_name);

                AlertDialog.Builder srtNameDialog = new AlertDialog.Builder(this);
                srtNameDialog.setTitle(getString(R.string.FullName));
                srtNameDialog.setView(nameView);
                srtNameDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        last_name = name_1.getText().toString();
                        first_name = name_2.getText().toString();
                        name_edit.setText(String.format("%s %s", last_name, first_name));
                    }
                });

                srtNameDialog.setNegativeButton(R.string.ComCancel, null);
                srtNameDialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * ユーザーの情報を取得
     */
    public void execGetUserApi() {

        // A new GetUserApi is created on each call. Its outcome arrives through the getUserApi*
        // callbacks below.
        getUserApi = new GetUserApi(this, this, false);
        getUserApi.execGetUserApi();
    }

    @Override
    public void getUserApiSuccessful(FamilyData familyData) {

        // With no data or no photo URL, the stored photo path is cleared and the fields come from
        // preferences rather than from the server response.
        if (familyData == null || TextUtils.isEmpty(familyData.url)) {

            PreferenceUtil.setMyImageFilePath(this, "");

            setProfileImage("");

            save(false);
            display();
            return;
        }

        // Otherwise the download and the applying of server values happen in
        // ThumbnailDownloadTask, on the thread pool so that they are not serialized behind other
        // AsyncTasks.
        new ThumbnailDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, familyData);

    }


    @Override
    public void getUserApiResponseError(JSONObject response) {

        // On any failure the screen falls back to locally stored values.
        save(false);
        display();
    }

    @Override
    public void getUserApiError(ErrorResponse errorResponse) {

        save(false);
        display();
    }

    /**
     * A cancelled fetch leaves the fields as onCreate set them.
     */
    @Override
    public void getUserApiCancel(JSONObject response) {

    }


    /**
     * ユーザー情報登録API
     */
    public void execUserApi() {

        //入力のエラーチェック
        boolean ans = check();
        // check() has already marked each invalid field; nothing is sent.
        if (!ans) {
            return;
        }

        FamilyData familyData = new FamilyData();

        familyData.lastname = last_name;
        familyData.firstname = first_name;
        familyData.lastkana = last_kana;
        familyData.firstkana = first_kana;
        familyData.sex = String.valueOf(mGender);
        // The birthdate is taken from mCalendar rather than from mBirthday.
        familyData.birthdate = Common.toApiDateString(mCalendar.getTime());
        familyData.bloodtype = String.valueOf(mBloodType);
        familyData.height = height_edit.getText().toString();
        familyData.weight = weight_edit.getText().toString();
        familyData.note = remark_edit.getText().toString();

        // A photo is attached only when one is stored or a crop produced a path. The shown bitmap
        // is serialized, encrypted with Util.encryptFromByte and Base64-encoded; a failed
        // encryption sends "".
        if (!TextUtils.isEmpty(PreferenceUtil.getMyImageFilePath(this))
                || (dest != null && !TextUtils.isEmpty(dest))) {

            if ((mProfileImage != null)
                    && (mProfileImage.getDrawable() != null)) {

                Bitmap bitmap = ((BitmapDrawable) mProfileImage.getDrawable()).getBitmap();

                if (bitmap != null) {

                    byte[] out = Util.encryptFromByte("PLACEHOLDER_KEY_", BitmapUtil.getBytes(bitmap));
                    familyData.url = out != null ? Util.encodeBase64(out) : "";

                }
            }
        }

        // A pending delete overrides any attached photo with an empty url.
        if (isImageDelete) {
            familyData.url = "";
        }

        //API実行
        userApi = new UserApi(this, this, false);
        // The result arrives through the userApi* callbacks.
        userApi.execUserApi(familyData);

    }

    /**
     * 登録成功
     */
    @Override
    public void userApiSuccessful() {

        // saveImage must run before save(true), because save() clears isImageDelete and
        // isImageSave, which saveImage reads to choose between deleting and renaming.
        saveImage();
        save(true);

        Toast.makeText(this, getString(R.string.CommonSaved), Toast.LENGTH_SHORT).show();

        //トラック送信
        {//TRACKING

            Common.sendTrackingEvent(this, Constants.TRACKING_NAME.MY_INFO_ACTIVITY_STR, "", Constants.TRACKING_NAME.SAVE_LAB_STR);
        }

        // The screen closes only after a successful save.
        finish();
    }

    /**
     * 登録失敗
     */
    @Override
    public void userApiResponseError(JSONObject response) {

    }

    /**
     * 登録失敗
     * @param errorResponse エラー情報
     */
    @Override
    public void userApiError(ErrorResponse errorResponse) {

    }

    /**
     * This callback and the two error callbacks above do nothing, so the screen stays open with
     * its edits in memory.
     */
    @Override
    public void userApiCancel(JSONObject response) {

    }

    /**
     * カメラ、ライブラリ画像選択後に呼ばれる
     * @param selected カメラ：1　それ以外：ライブラリ
     */
    private void requestTakePicture(int selected) {
        // This preference flag is set before another app is opened for the photo.
        PreferenceUtil.setOpeningExternalAppFlag(this, true);
        switch (selected) {

            case REQUEST_CODE_FROM_CAMERA:

                //カメラ
                doPictureCamera();
                break;

            default:

                //ライブラリ
                doPictureSelect();
                break;

        }
    }

    /**
     * カメラ、ライブラリの使用を許可するか
     * @return true 許可されている false 許可されていない
     */
    private boolean checkPermission() {

        // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted. Otherwise both are requested
        // under code 0, with the outcome handled in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            return true;
        }

        final String permissions[] = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(permissions, 0);
        return false;
    }

    /**
     * カメラ撮影
     */
    private void doPictureCamera() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mysos");
            file.mkdirs();
            file=new File(file.getPath(), FILENAME_TEMP_PICTURE);
            src = Uri.fromFile(file);
            mImageCaptureUri = FileProvider.getUriForFile(this, "net.elrivex.mysos.forme.provider", file);
        } else {
            File file = Common.getOutputFileName(this, FILENAME_TEMP_PICTURE);
            // Without an output file the camera is not started and nothing is shown.
            if (file == null) {
                return;
            }
            src = Uri.fromFile(file);
            mImageCaptureUri = Uri.fromFile(file);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        // When no app can take the picture, a toast replaces the launch.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.noApplications, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * ライブラリ選択
     */
    private void doPictureSelect() {
        // Any openable image document can be chosen. Its URI comes back in the result data under
        // REQUEST_CROP_IMAGE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CROP_IMAGE);


    }

    /**
     * ユーザー情報の表示
     */
    private void display() {

        // Every view is filled from preferences, not from the in-memory fields. Stored codes are
        // turned into labels by getGender and getBloodType.
        name_edit.setText(String.format("%s %s", PreferenceUtil.getLastName(this), PreferenceUtil.getFirstName(this)));
        kana_edit.setText(String.format("%s %s", PreferenceUtil.getLastKana(this), PreferenceUtil.getFirstKana(this)));
        gender_edit.setText(getGender(PreferenceUtil.getSex(this)));

        String lastBirthday = PreferenceUtil.getBirthDay(this);
        if (!lastBirthday.equals("")){
            birthday_edit.setText(lastBirthday);
            // The calendar is parsed from mBirthday with the "yyyy/MM/dd" pattern, not from the
            // preference value just read.
            mCalendar = Util.getCalendarDateFormat("yyyy/MM/dd", mBirthday);
        } else {
            birthday_edit.setText(getString(R.string.Common_Unselected));
            // With no stored birth date the picker starts on 1 January 1970 (month 0 is January).
            mCalendar.set(1970, 0, 1);
        }

        blood_type_edit.setText(getBloodType(PreferenceUtil.getBloodType(this)));
        height_edit.setText(PreferenceUtil.getHeight(this));
        // Places the cursor after the loaded text.
        height_edit.setSelection(height_edit.getText().toString().length());
        weight_edit.setText(PreferenceUtil.getWeight(this));
        weight_edit.setSelection(weight_edit.getText().toString().length());
        remark_edit.setText(PreferenceUtil.getComment(this));

    }

    /**
     * ファイルに画像を保存
     */
    private void saveImage() {

        // Called only after the server accepted the update. A delete removes the stored file and
        // clears the path together with src and dest.
        if (isImageDelete) {

            File file = new File(PreferenceUtil.getMyImageFilePath(this));
            file.delete();

            PreferenceUtil.setMyImageFilePath(this, "");

            src = null;
            dest = "";
            isImageDelete = false;

        } else if (isImageSave) {

            // The picked or cropped file at src is renamed to the output file named by dest, and
            // observers of that URI are notified. The stored path becomes the renamed file, or
            // dest when the rename did not succeed.
            File after = Common.getOutputFileName(this, dest);

            // src here is the cropped image URI set in onActivityResult.
            File before = new File(src.getPath());

            String savedPath = dest;
            if (after != null && before.renameTo(after)) {
                Uri mediaScanUri = Uri.fromFile(after);

                getContentResolver().notifyChange(mediaScanUri, null);
                savedPath = after.getPath();
            }

            PreferenceUtil.setMyImageFilePath(this, savedPath);
            src = null;

        }
    }

    /**
     * With false, the fields and text boxes are first reloaded from preferences and then written
     * back unchanged. With true, the current edits are written. Either way the image flags are
     * cleared.
     */
    private void save(boolean isSave) {

        if (isSave == false) {

            last_name = PreferenceUtil.getLastName(this);
            first_name = PreferenceUtil.getFirstName(this);
            last_kana = PreferenceUtil.getLastKana(this);
            first_kana = PreferenceUtil.getFirstKana(this);
            mGender = PreferenceUtil.getSex(this);
            mBirthday = PreferenceUtil.getBirthDay(this);
            mBloodType = PreferenceUtil.getBloodType(this);
            height_edit.setText(PreferenceUtil.getHeight(this));
            weight_edit.setText(PreferenceUtil.getWeight(this));
            remark_edit.setText(PreferenceUtil.getComment(this));


        }

        // Clearing the flags here makes compare() report no pending image change after any load or
        // save.
        isImageSave = false;
        isImageDelete = false;

        PreferenceUtil.putLastName(this, last_name);
        PreferenceUtil.putFirstName(this, first_name);
        PreferenceUtil.putLastKana(this, last_kana);
        PreferenceUtil.putFirstKana(this, first_kana);
        PreferenceUtil.putSex(this, mGender);
        PreferenceUtil.putBirthDay(this, mBirthday);
        PreferenceUtil.putBloodType(this, mBloodType);
        PreferenceUtil.putHeight(this, height_edit.getText().toString());
        PreferenceUtil.putWeight(this, weight_edit.getText().toString());
        PreferenceUtil.putComment(this, remark_edit.getText().toString());

    }

    private boolean compare() {

        // Returns false, meaning unsaved, when an image change is pending or any field differs
        // from its preference. A null in-memory field counts as different because equals(null) is
        // false.
        if (isImageSave || isImageDelete
                || !PreferenceUtil.getLastName(this).equals(last_name)
                || !PreferenceUtil.getFirstName(this).equals(first_name)
                || !PreferenceUtil.getLastKana(this).equals(last_kana)
                || !PreferenceUtil.getFirstKana(this).equals(first_kana)
                || !PreferenceUtil.getSex(this).equals(mGender)
                || !PreferenceUtil.getBirthDay(this).equals(mBirthday)
                || !PreferenceUtil.getBloodType(this).equals(mBloodType)
                || !PreferenceUtil.getHeight(this).equals(height_edit.getText().toString())
                || !PreferenceUtil.getWeight(this).equals(weight_edit.getText().toString())
                || !PreferenceUtil.getComment(this).equals(remark_edit.getText().toString())) {

            return false;

        }

        return true;
    }

    /**
     * Every rule runs with no early return, so all failing fields are marked at once. Each failure
     * gets an empty error message and each pass clears its error.
     */
    private boolean check() {

        boolean nameOk = true;
        boolean kanaOk = true;
        boolean genderOk;
        boolean heightOk;
        boolean weightOk;
        boolean birthdayOk;

        String gender = gender_edit.getText().toString();
        String birthday = birthday_edit.getText().toString();
        String height = height_edit.getText().toString();
        String weight = weight_edit.getText().toString();

        // Names are checked on the in-memory fields, not on the label text.
        if (TextUtils.isEmpty(last_name) || TextUtils.isEmpty(first_name)) {
            name_edit.setError("");
            nameOk = false;
        } else {
            name_edit.setError(null);
        }

        if(Locale.JAPANESE.getLanguage().equals(Common.getLocale(this).getLanguage())) {
            if (TextUtils.isEmpty(last_kana) || TextUtils.isEmpty(first_kana)) {
                kana_edit.setError("");
                kanaOk = false;
            } else {
                kana_edit.setError(null);
            }
        }

        // Gender and birth date count as missing while their label still reads the unselected
        // text.
        if (gender.equals(getString(R.string.Common_Unselected))) {
            gender_edit.setError("");
            genderOk = false;
        } else {
            gender_edit.setError(null);
            genderOk = true;
        }

        if (birthday.equals(getString(R.string.Common_Unselected))) {
            birthday_edit.setError("");
            birthdayOk = false;
        } else {
            birthday_edit.setError(null);
            birthdayOk = true;
        }

        // Height and weight only have to be non-empty; their content is not checked as a number.
        if (height.equals("")) {
            height_edit.setError("");
            heightOk = false;
        } else {
            height_edit.setError(null);
            heightOk = true;
        }

        if (weight.equals("")) {
            weight_edit.setError("");
            weightOk = false;
        } else {

            weight_edit.setError(null);
            weightOk = true;
        }

        return nameOk && kanaOk && genderOk && birthdayOk && heightOk && weightOk;
    }

    private void showSaveDialog() {

        // With changes, the dialog's positive button discards them and finishes, and cancel stays.
        // With no changes, the screen finishes at once.
        if (!compare()) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(getString(R.string.Set_EndProfileDrugRegistration))
                    .setMessage(getString(R.string.Common_NotSavedMassege))
                    .setPositiveButton(getString(R.string.Common_endButtonTitle), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.ComCancel), null).show();

        } else {
            finish();
        }
    }

    private String getImageSelect(int index) {

        String select = "";
        // Index 0 selects a photo, 1 takes one and 2 deletes; any other index gives "". These
        // match the photo menu's which cases.
        switch (index) {
            case 0:
                select = getString(R.string.Common_SelectPhoto);
                break;

            case 1:
                select = getString(R.string.Common_Take_a_Picture);
                break;
            case 2:
                select = getString(R.string.Common_DeletePhoto);
                break;
            default:
                break;
        }

        return select;
    }

    private String getGender(String gender) {

        // Only "1" and "2" have labels; any other code shows the unselected text.
        switch (gender) {
            case "1":
                gender = getString(R.string.Man);
                break;
            case "2":
                gender = getString(R.string.Woman);
                break;
            default:
                gender = getString(R.string.Common_Unselected);
                break;
        }
        return gender;
    }

    private String getBloodType(String bloodType) {

        // "1" to "4" are A, O, B and AB, and "5" to "8" are the Rh variants in the same order;
        // anything else shows the unselected text.
        switch (bloodType) {

            case "1":
                bloodType = getString(R.string.TypeA);
                break;

            case "2":
                bloodType = getString(R.string.TypeO);
                break;

            case "3":
                bloodType = getString(R.string.TypeB);
                break;

            case "4":
                bloodType = getString(R.string.TypeAB);
                break;

            case "5":
                bloodType = getString(R.string.TypeARh);
                break;

            case "6":
                bloodType = getString(R.string.TypeORh);
                break;

            case "7":
                bloodType = getString(R.string.TypeBRh);
                break;

            case "8":
                bloodType = getString(R.string.TypeABRh);
                break;

            default:

                bloodType = getString(R.string.Common_Unselected);
                break;

        }

        return bloodType;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // いずれかの権限が許可されなかった場合
        // grantResults[]の要素は「許可ボタン」: PERMISSION_GRANTED、「拒否ボタン」: PERMISSION_DENIED
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            // The dialog is not shown here but in onResume.
            mCameraRequired = true;
        }
    }

    private void showCameraRequiredDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(R.string.SettingTitle_Camera));
        dialogData.setMessage(getString(R.string.Common_PhotosAlertMessage));
        // The positive button calls openSettings. The dialog and its fragment are both made
        // non-cancelable, so one of the two buttons must be chosen.
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, pos) -> openSettings());

        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
        dialogData.setCanceled(false);

        MySOSDialogFragment dfrag = MySOSDialogFragment.newInstance(dialogData);
        dfrag.setCancelable(false);
        dfrag.show(getSupportFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * doInBackground turns familyData.url into an encrypted, Base64-encoded local file path.
     * onPostExecute, on the UI thread, applies the server values and that path.
     */
    private class ThumbnailDownloadTask extends AsyncTask<FamilyData, Void, FamilyData> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        private boolean thumbSaved;

        public ThumbnailDownloadTask() {
        }

        @Override
        protected FamilyData doInBackground(FamilyData... params) {

            try {

                FamilyData familyData = params[0];

                Bitmap bitmap = null;
                // Once the download flag is set, the stored local path is reused instead of
                // downloading again. If that path is empty, url keeps the server value.
                if (PreferenceUtil.isProfileThumbDLFlag(UserInfoActivity.this)) {

                    String imageFilePath = PreferenceUtil.getMyImageFilePath(UserInfoActivity.this);
                    if (!TextUtils.isEmpty(imageFilePath)) {
                        byte[] out = Util.encryptFromByte("PLACEHOLDER_KEY_", imageFilePath.getBytes());
                        if (out != null) {
                            familyData.url = Util.encodeBase64(out);
                        }
                    }

                } else {

                    // Opens the server URL directly. An I/O failure leaves bitmap null, and url
                    // keeps the server value.
                    try (InputStream in = new URL(familyData.url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {

                        // The image bytes are encrypted and Base64-encoded before
                        // FileUtil.createFile writes them under a name taken from the user id.
                        byte[] out = Util.encryptFromByte("PLACEHOLDER_KEY_", BitmapUtil.getBytes(bitmap));
                        String url = out != null ? Util.encodeBase64(out) : "";

                        File file = FileUtil.createFile(UserInfoActivity.this, String.valueOf(familyData.id), url);
                        String filePath = file != null ? file.getPath() : null;
                        if (!TextUtils.isEmpty(filePath)) {
                            //SharedPreferenceにローカルに保存された画像を保持する
                            PreferenceUtil.setMyImageFilePath(UserInfoActivity.this, filePath);
                            thumbSaved = true;

                            // url is replaced by the encrypted saved path, so onPostExecute
                            // handles both branches the same way.
                            out = Util.encryptFromByte("PLACEHOLDER_KEY_", filePath.getBytes());
                            if (out != null) {
                                familyData.url = Util.encodeBase64(out);
                            }
                        }
                    }
                }
                return familyData;

            } catch (Exception e) {

                // Returns the same object, including any url change already made above.
                return params[0];
            }
        }

        @Override
        protected void onPostExecute(FamilyData familyData) {

            try {

                if (familyData == null) {

                    // A null result only reloads the fields from preferences.
                    save(false);

                } else {
                    // The flag is set after a successful download so that later launches skip it.
                    // The server values then replace the in-memory fields, and save(true) writes
                    // them to preferences.
                    if (thumbSaved) {
                        PreferenceUtil.setProfileThumbDLFlag(UserInfoActivity.this, true);
                    }
                    last_name = familyData.lastname;
                    first_name = familyData.firstname;
                    last_kana = familyData.lastkana;
                    first_kana = familyData.firstkana;
                    mGender = familyData.sex;
                    mBirthday = familyData.birthdate;
                    mBloodType = familyData.bloodtype;
                    height_edit.setText(familyData.height);
                    weight_edit.setText(familyData.weight);
                    remark_edit.setText(familyData.note);

                    save(true);

                    String url = familyData.url;

                    if (!TextUtils.isEmpty(url)) {

                        // url is Base64-decoded and run through decryptToByte, and the result is
                        // treated as a file path. If no file exists there, the stored path is
                        // cleared and the default image is shown.
                        byte[] result = Util.decodeBse64(url);
                        if(result != null) {
                            result = Util.decryptToByte("PLACEHOLDER_KEY_", result);
                            if(result != null) {
                                String imageFilePath = new String(result);
                                Uri uri = Uri.parse(imageFilePath);
                                File file = new File(uri.getPath());

                                if (!file.exists()) {

                                    PreferenceUtil.setMyImageFilePath(UserInfoActivity.this, "");

                                    mProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_account));

                                } else {

                                    try {
                                        PreferenceUtil.setMyImageFilePath(UserInfoActivity.this, imageFilePath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        PreferenceUtil.setMyImageFilePath(UserInfoActivity.this, "");
                                        mProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_account));
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // Any failure while applying the result is only logged; the display below still
                // runs.
                LogEx.d("MySOS", Log.getStackTraceString(e));
            }

            //表示
            display();
            // Always runs last, so the screen shows whatever preferences now hold, including the
            // photo path set above.
            setProfileImage(PreferenceUtil.getMyImageFilePath(UserInfoActivity.this));
        }
    }
}
