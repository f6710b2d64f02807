/*
 * Runs the screen for registering one over-the-counter medicine: the user picks a name on a web
 * selection screen, may add a comment, and may attach an image from the gallery or camera, which
 * is cropped in CropImageActivity. On save, the name is checked and the displayed bitmap is
 * encrypted into a MedicineItem. A MedicineData is then sent through MedicineApi, and only its
 * success callback writes the record to MySosDb on an AsyncTask and finishes the activity. Image
 * state is shared by onActivityResult, switchImageFileLayout and createMedicine through
 * tempImageUri, imageUri, imageFileIv and isImageChange. On SDK below 24, permission results set
 * flags that onResume turns into dialogs.
 */
package net.elrivex.mysos.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.MedicineOtcActivity;
import net.elrivex.mysos.activity.MedicineSelectionWebActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.network.api.MedicineApi;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;
import net.elrivex.mysos.viewholder.PrescriptionItem;

import org.json.JSONObject;

/**
 * Receives clicks from its own views and from the host activity's back and save buttons. It also
 * receives the MedicineApi callbacks that decide whether the record reaches the local database.
 */
public class MedicineOtcAddFragment extends BaseFragment
        implements View.OnClickListener, MedicineApi.MedicineApiCallback {

    private final static String TAG = "MedicineOtcAddFragment";

    /**
     * onClick disables the tapped view and re-enables it after this many milliseconds. A tap at
     * t=0 makes the view ignore further taps until about t=500.
     */
    private static final long EXECUTABLE_INTERVAL = 500;// 連打500ミリ秒設定

    /** リクエストコード */
    private static final int REQUEST_CROP_PICK        = 1;
    /**
     * Shared by the gallery and camera intents; either result is sent on to the crop screen under
     * REQUEST_CROP_PICK.
     */
    public static final int REQUEST_MEDICINE_IMAGE   = 2;

    /** 暗号化キー */
    private static final String AES_PASS_PHRASE = "YOUR_AES_KEY_HERE";

    /** レイアウト */
    /** 薬名プルダウン */
    private TextView medicineNameTv;
    /** コメント／メモ */
    private EditText commentEd;
    /** イメージアップ部分 */
    private LinearLayout imageAddButtonLayout;
    /** イメージアップ部分 */
    private LinearLayout imageSection;
    /** 画像 */
    private ImageView imageFileIv;

    private MySosDb mySosDb;

    /** MedicineApi */
    private MedicineApi medicineApi;


    private Activity activity;

    /**
     * Replaced with a new item in onCreateView and filled by createMedicine on save.
     * medicineApiSuccessful gives it the server id.
     */
    private MedicineItem medicine;

    /**
     * Set when a crop succeeds or the image is deleted, and passed to MedicineItem.checkObject so
     * that an image edit alone counts as unsaved data on back.
     */
    private boolean isImageChange = false;

    /**
     * パーミッション結果を受けて、onResume時に表示するダイアログのフラグ
     */
    private boolean mCameraRequired = false;
    /**
     * Used with mChangeImage as one-shot flags: on SDK below 24, permission success sets them and
     * onResume shows the matching dialog once.
     */
    private boolean mRegisterImage = false;
    private boolean mChangeImage = false;

    //　パラメータ用
    public static MedicineOtcAddFragment newInstance(Fragment fragment, PrescriptionItem prescription) {
        // The target fragment is set with request code 100, and the prescription is stored
        // serialized in the arguments under "key_intent_param".
        MedicineOtcAddFragment newFragment = new MedicineOtcAddFragment();
        newFragment.setTargetFragment(fragment, 100);
        Bundle args = new Bundle();
        args.putSerializable("key_intent_param", prescription);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medicine_otc_add_view, container, false);
        mySosDb = getMySosDb();
        // A fresh item on every view creation, so back-button comparison in checkData starts from
        // an empty record.
        medicine = new MedicineItem();

        // レイアウト
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        // Touching the scroll area hides the keyboard; returning false leaves the touch to the
        // ScrollView so scrolling still works.
        scrollView.setOnTouchListener((v, event) -> {
            hideSoftInputFromWindow(activity);
            return false;
        });

        medicineNameTv = view.findViewById(R.id.medicineName);
        LinearLayout medicineNameProllDown = view.findViewById(R.id.medicineNameArea);
        medicineNameProllDown.setOnClickListener(this);

        commentEd = view.findViewById(R.id.comment);
        imageAddButtonLayout = view.findViewById(R.id.imageAddButtonLayout);
        // This generic "button" view becomes the register-image button; its click needs request
        // code 0 permissions in onClick.
        Button buttonHs = view.findViewById(R.id.button);
        buttonHs.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        buttonHs.setText(getString(R.string.Common_RegisterImage));
        buttonHs.setVisibility(View.VISIBLE);
        buttonHs.setOnClickListener(this);//イベントセット

        imageSection = view.findViewById(R.id.imageSection);

        // Tapping the shown image opens the change dialog, which also offers delete.
        RelativeLayout imageLayout = view.findViewById(R.id.imageFileLayout);
        imageLayout.setOnClickListener(this);

        imageFileIv = view.findViewById(R.id.imageFile);

        return view;

    }

    /**
     * Acts only on ConstraintLayout and LinearLayout; any other view type is left unchanged. Both
     * layouts passed in this class are LinearLayouts.
     */
    private void setVisibility(View view, boolean isDispg) {
        if (view instanceof ConstraintLayout) {
            ((ConstraintLayout) view).setVisibility(isDispg ? View.VISIBLE : View.GONE);
        } else if (view instanceof LinearLayout) {
            ((LinearLayout) view).setVisibility(isDispg ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * タイトルにセット
     */
    private void setHeaderTitle() {
        // activity is assigned in onAttach; the header views exist only when the host is a
        // MedicineOtcActivity.
        if (activity != null && activity instanceof MedicineOtcActivity) {
            ((MedicineOtcActivity) activity).getHeaderTitle().setText(R.string.Drug_Registration);
        }
    }

    /**
     * 戻るボタンセット
     */
    private void setBackButton() {
        if (activity != null && activity instanceof MedicineOtcActivity) {
            ImageButton btn_back = ((MedicineOtcActivity) activity).getBackButton();
            btn_back.setVisibility(View.VISIBLE);
            btn_back.setOnClickListener(this);
        }
    }

    /**
     * 登録・更新ボタンセット
     */
    private void setSaveButton() {
        if (activity != null && activity instanceof MedicineOtcActivity) {
            TextView btn_save = ((MedicineOtcActivity) activity).getSaveButton();
            btn_save.setVisibility(View.VISIBLE);
            btn_save.setText(R.string.Save);
            btn_save.setOnClickListener(this);
        }
    }

    /**
     * ギャラリー呼び出し
     */
    private void callGallery() {
        // ACTION_OPEN_DOCUMENT returns a document URI. The crop branch of onActivityResult checks
        // for this and does not delete a file picked this way.
        Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY,true); // ローカルの写真のみ選択可能にする
        startActivityForResult(galleryIntent, REQUEST_MEDICINE_IMAGE);
    }

    /**
     * カメラで撮影した画像の一時保存先
     */
    private Uri tempImageUri;

    /**
     * カメラアプリ呼び出し
     */
    private void callCamera() {
        if (Build.VERSION.SDK_INT >= 24) {
            File storageDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mysos");
            storageDir.mkdirs();
            File tempImageFile = new File(storageDir.getPath(), "mysos_temp_image.png");
            tempImageUri = FileProvider.getUriForFile(activity, "net.elrivex.mysos.forme.provider", tempImageFile);
        } else {
            File outputFile = Common.getOutputFileName(activity, "mysos_temp_image.png");
            if (outputFile == null) {
                return;
            }
            tempImageUri = Uri.fromFile(outputFile);
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
        // With no app able to take a picture, a toast is shown and nothing is launched.
        // tempImageUri still points at the unused output location.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.noApplications, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(cameraIntent, REQUEST_MEDICINE_IMAGE);
    }

    /**
     * 画像の登録ダイアログ表示
     */
    private void showRegisterImageDialog() {
        // Items come from R.array.dialog_menu_register and are handled by registerImageListener by
        // index. Cancel is a plain button with no listener.
        DialogData dd = new DialogData();
        dd.setTitle(getResources().getString(R.string.Common_RegisterImage));
        dd.setItems(activity.getResources().getStringArray(R.array.dialog_menu_register), registerImageListener);
        dd.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dd.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dd);
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * 画像の登録ダイアログ押下時の処理
     */
    private DialogInterface.OnClickListener registerImageListener = (dialog, item) -> {

        // Before the second switch launches the gallery or camera, the first records through
        // PreferenceUtil that an external app is being opened. Cancel leaves the flag unchanged.
        switch (item) {
            case 0: // ギャラリーから選択を選択
            case 1: // 写真を撮影を選択
                if (activity != null) {
                    PreferenceUtil.setOpeningExternalAppFlag(activity, true);
                }
                break;
            case 2: // キャンセルを選択
                break;
            default:
                break;
        }
        switch (item) {
            case 0: // ギャラリーから選択を選択
                callGallery();
                break;
            case 1: // 写真を撮影を選択
                callCamera();
                break;
            case 2: // キャンセルを選択
            default:
                break;
        }
    };

    /**
     * 画像の変更ダイアログ表示
     */
    private void showChangeImageDialog() {
        // Same flow as the register dialog, but the item array has a fourth entry, so index 2
        // deletes the image and 3 cancels.
        DialogData dd = new DialogData();
        dd.setTitle(getResources().getString(R.string.Common_ChangeImage));
        dd.setItems(activity.getResources().getStringArray(R.array.dialog_menu_change), changeImageListener);
        dd.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dd.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dd);
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * 画像の変更ダイアログ押下時の処理
     */
    private DialogInterface.OnClickListener changeImageListener = (dialog, item) -> {

        // Only gallery and camera picks set the external-app flag; deleting stays inside this
        // screen.
        switch (item) {
            case 0: // ギャラリーから選択を選択
            case 1: // 写真を撮影を選択
                if (activity != null) {
                    PreferenceUtil.setOpeningExternalAppFlag(activity, true);
                }
                break;
            case 2: // イメージ削除を選択
            case 3: // キャンセルを選択
                break;
            default:
                break;
        }
        switch (item) {
            case 0: // ギャラリーから選択を選択
                callGallery();
                break;
            case 1: // 写真を撮影を選択
                callCamera();
                break;
            case 2: // イメージ削除を選択
                deleteImageFile();
                break;
            case 3: // キャンセルを選択
            default:
                break;
        }
    };

    /**
     * 画像の削除
     */
    private void deleteImageFile() {
        // Resetting the layout also clears imageUri and the item's image data. Marking the change
        // makes back-navigation treat the deletion as an unsaved edit.
        isImageChange = true;
        switchImageFileLayout(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 is the medicine-name web screen started in onClick; its result text
        // replaces the shown name.
        switch (requestCode) {
            case 12:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String selectName = data.getStringExtra("key_medicine_select_result");
                    medicineNameTv.setText(selectName);
                }
                break;
            case REQUEST_MEDICINE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick returns its URI in data. The camera writes to EXTRA_OUTPUT
                    // and may return no URI, so the URI set by callCamera is kept.
                    tempImageUri = (data != null && data.getData() != null) ? data.getData() : tempImageUri; // Crop後に消してしまう前にオリジナルのuriを取っておく。　

                    Intent intent = new Intent(activity, CropImageActivity.class);
                    intent.putExtra("source.uri", tempImageUri);
                    // The crop screen is opened in free aspect mode on the chosen source.
                    intent.putExtra("image_grop_mode", CropImageView.CropMode.FREE);
                    startActivityForResult(intent, REQUEST_CROP_PICK);
                    return;
                }
                // When the picker or camera is cancelled, any pending temporary URI is deleted and
                // cleared.
                if (tempImageUri != null) {
                    FileUtil.deleteContentResolverFile(activity, tempImageUri);
                    tempImageUri = null;
                }
                break;
            case REQUEST_CROP_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // The layout switch runs first because it releases and clears the old bitmap.
                    // The cropped image set afterwards is therefore not wiped. Missing result
                    // extras make requireNonNull throw.
                    switchImageFileLayout(true);
                    Bundle bundle = data.getExtras();
                    imageUri = Objects.requireNonNull(bundle).getParcelable("crop.image.uri");
                    Bitmap bitmap = BitmapUtil.resizeBitmap(activity, imageUri);
                    imageFileIv.setImageDrawable(null);
                    imageFileIv.setImageBitmap(bitmap);
                    isImageChange = true;
                }
                // Runs whether or not the crop succeeded. The camera's temporary file is removed,
                // while a document URI from the gallery is left as is.
                if (!DocumentsContract.isDocumentUri(activity, tempImageUri)) { // ドキュメントURI以外の一時ファイルのみ削除
                    FileUtil.deleteContentResolverFile(activity, tempImageUri);
                }
                tempImageUri = null;
                break;
            default:
                break;
        }
    }

    /**
     * 切り抜き後の画像URI
     */
    private Uri imageUri;

    /**
     * 画像エリア切り替え
     */
    private void switchImageFileLayout(boolean isImage) {


        // The old bitmap is released before the drawable is cleared, while the ImageView still
        // holds it.
        BitmapUtil.releaseResources(imageFileIv); // Bitmapのメモリ解放
        imageFileIv.setImageDrawable(null);

        if (isImage) {
            setVisibility(imageAddButtonLayout, false);
            setVisibility(imageSection, true);
            imageSection.setOnClickListener(this);
        } else {
            // Clearing the bitmap here matters: createMedicine reads the image from the ImageView.
            // With no drawable, the image data set to "" below stays empty on save.
            setVisibility(imageSection, false);
            imageSection.setOnClickListener(null);
            imageFileIv.setImageBitmap(null);

            setVisibility(imageAddButtonLayout, true);
            imageUri = null;
            medicine.setImageData("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header controls belong to the host activity, so they are set once the activity has
        // been created.
        setHeaderTitle();//タイトル
        setBackButton();//戻るボタン
        setSaveButton();//登録・更新ボタン
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached so later callbacks and the background task can use it.
        activity = getActivity();
    }

    @Override
    public void onClick(View v) {

        // The tapped view is disabled for the duration of EXECUTABLE_INTERVAL, and the posted task
        // below re-enables it.
        v.setEnabled(false);

        switch (v.getId()) {
            // On save, the local database is not written here: execMedicineApi sends the data, and
            // only medicineApiSuccessful starts the insert.
            case R.id.rightTextView: //登録・更新ボタン
                if (checkInputData()) { //入力チェック
                    medicine = createMedicine(medicine);
                    execMedicineApi();
                }
                break;
            case R.id.img_back: //戻るボタン
                //編集中のデータがある場合、表示しているデータから編集可否をチェック
                checkData();
                break;
            case R.id.imageFileLayout:
                // The argument is the permission request code: 1 leads to the change dialog and 0
                // to the register dialog in onRequestPermissionsResult.
                if (checkPermission(1)) {
                    showChangeImageDialog();
                }
                break;
            case R.id.button:
                if (checkPermission(0)) {
                    showRegisterImageDialog();
                }
                break;
            case R.id.medicineNameArea: {
                //薬名選択のWEB画面へ遷移
                Intent intent = new Intent(activity, MedicineSelectionWebActivity.class);
                // The current name is passed to the web screen along with key 2. The chosen name
                // returns in onActivityResult under request code 12.
                if(medicineNameTv.getText() != null) {
                    intent.putExtra("key_intent_medicine_name", medicineNameTv.getText().toString());
                }
                intent.putExtra("key_intent_medicine_key", 2);
                startActivityForResult(intent, 12);
                break;
            }
            default:
                break;
        }

        //連打無効
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);

        // Sets this fragment as the listener again after handling the click.
        v.setOnClickListener(this);
    }

    /**
     * パーミッション許可されてるか確認
     *
     * @param act リクエストアクション
     * @return true: 許可あり false:許可なし
     */
    private boolean checkPermission(int act) {
        // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted. If either is missing, both are
        // requested with act as the request code and false is returned, so the dialog is shown
        // later from the permission result. With no activity attached, true is returned.
        if (getActivity() != null) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                // 未許可の時はパーミッション許可要求 メモリアクセス&カメラ許可を求める
                requestPermissions(new String[]{
                                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        act);
                return false;
            }
        }
        return true;
    }

    /**
     * パーミッション許可リクエストに対する挙動
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the lower 16 bits of the code are compared, so 0 and 1 match the codes passed by
        // checkPermission. grantResults follow the request order, [0] camera and [1] storage; only
        // a zero length is checked.
        switch (requestCode & 0xFFFF) {
            case 0:
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // From SDK 24 the dialog is shown straight away; older versions set a flag and
                    // leave it to onResume.
                    if (Build.VERSION.SDK_INT >= 24) {
                        showRegisterImageDialog();
                    } else {
                        mRegisterImage = true;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 24) {
                        showCameraRequiredDialog();
                    } else {
                        mCameraRequired = true;
                    }
                }
                break;
            case 1:
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        showChangeImageDialog();
                    } else {
                        mChangeImage = true;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 24) {
                        showCameraRequiredDialog();
                    } else {
                        mCameraRequired = true;
                    }
                }
                break;
        }
    }

    /**
     * カメラ使用設定ダイアログを表示する
     */
    private void showCameraRequiredDialog() {
        // The positive button opens the system settings through BaseFragmentActivity; the negative
        // button just closes. Unlike the other dialogs, it cannot be cancelled and uses the child
        // fragment manager.
        DialogData data = new DialogData();
        data.setTitle(getString(R.string.SettingTitle_Camera));
        data.setMessage(getString(R.string.Common_PhotosAlertMessage));
        data.setPositiveLabel(getResources().getString(R.string.Common_Set),
                (dialog, which) -> {
                    if (activity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) activity).openSettings();//設定アプリ起動
                    }
                });
        data.setNegativeLabel(getResources().getString(R.string.Common_Notset),
                null);
        data.setCanceled(false);
        MySOSDialogFragment newDialogFragment
                = MySOSDialogFragment.newInstance(data);
        newDialogFragment.setCancelable(false);
        newDialogFragment
                .show(getChildFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * 薬情報登録・更新APIを呼び出す
     */
    public void execMedicineApi() {
        // Id and prescription id are sent as 0. Only the name, comment and image data come from
        // this screen, and every other text field is converted from an empty string.
        MedicineData dto = new MedicineData();
        dto.id = 0;
        dto.prescriptionId = 0;
        dto.name = MySosDb.convertString(medicineNameTv.getText().toString());
        dto.dose = MySosDb.convertString("");
        dto.doseUnit = MySosDb.convertString("");
        dto.usage = MySosDb.convertString("");
        dto.usageInfo = MySosDb.convertString("");
        dto.medicinecomment = MySosDb.convertString("");
        dto.dispense = MySosDb.convertString("");
        dto.dispenseUnit = MySosDb.convertString("");
        dto.comment = MySosDb.convertString(commentEd.getText().toString());
        dto.imageData = MySosDb.convertString(medicine.getImageData());

        // A new MedicineApi is created for each save and kept in the field, because the callbacks
        // and insertMedicine read its webApi.tempFileList.
        medicineApi = new MedicineApi(activity, this, false);
        medicineApi.execMedicineApi(dto, false);
    }

    @Override
    public void medicineApiSuccessful(int id) {
        //不足データを補い薬データDBに追加
        medicine.setId(id);
        new InsertMedicineTask().execute();
    }

    @Override
    public void medicineApiError(ErrorResponse errorResponse) {
        // On an error response, temporary upload files are deleted and a server error dialog is
        // shown. The response-error and cancel callbacks below only delete the files.
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
        showErrorDialog();
    }

    @Override
    public void medicineApiResponseError(JSONObject jsonObject) {
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
    }

    @Override
    public void medicineApiCancel(JSONObject jsonObject) {
        FileUtil.deleteFile(medicineApi.webApi.tempFileList);
    }

    /**
     * 薬データをDBに登録する処理
     */
    class InsertMedicineTask extends AsyncTask<Void, Void, Void> {
        /**
         * AsyncTask 前処理
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * AsyncTask 非同期処理
         */
        @Override
        protected Void doInBackground(Void... params) {

            insertMedicine();
            return null;
        }

        /**
         * AsyncTask 非同期処理の終了
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // RESULT_OK tells the launching screen that a medicine was saved before the activity
            // closes.
            activity.setResult(Activity.RESULT_OK);
            appFinish();
        }
    }

    //　薬の登録処理
    private void insertMedicine() {
        // Copies the saved item into a single-entry MedicineDto list. The user id comes from
        // preferences.
        List<MedicineDto> medicineDtoList = new ArrayList<>();
        MedicineDto medicineDto = new MedicineDto();

        medicineDto.setUserId(PreferenceUtil.getUserId(activity));
        medicineDto.setId(medicine.getId());
        medicineDto.setQrFlg(medicine.getQrFlg());
        medicineDto.setPrescriptionId(medicine.getPrescriptionId());
        medicineDto.setRp(medicine.getRp());
        medicineDto.setMedicineName(MySosDb.convertString(medicine.getMedicineName()));
        medicineDto.setDose(MySosDb.convertString(medicine.getDose()));
        medicineDto.setDoseUnit(medicine.getDoseUnit());
        medicineDto.setUsage(MySosDb.convertString(medicine.getUsage()));
        medicineDto.setUsageInfo(MySosDb.convertString(medicine.getUsageInfo()));
        medicineDto.setMedicinecomment(MySosDb.convertString(medicine.getMedicinecomment()));
        medicineDto.setDispense(medicine.getDispense());
        medicineDto.setDispenseUnit(medicine.getDispenseUnit());
        medicineDto.setComment(MySosDb.convertString(medicine.getComment()));

        // 画像をファイル保存し、暗号化したファイルパスをセット
        medicineDto.setImageData("");
        if (!TextUtils.isEmpty(medicine.getImageData())) {
            File file = FileUtil.createFile(activity, String.valueOf(medicine.getId()), medicine.getImageData());
            String filePath = file != null ? file.getPath() : null;
            if (!TextUtils.isEmpty(filePath)) {
                byte[] encryptFilePath = Util.encryptFromByte(AES_PASS_PHRASE, filePath.getBytes());

                String encodeImageData = "";
                // A failed encryption (null) stores an empty string instead of a partial value.
                if (encryptFilePath != null) {
                    encodeImageData = Util.encodeBase64(encryptFilePath);
                }

                medicineDto.setImageData(encodeImageData);
                medicine.setImageData(encodeImageData);
            }
        }

        medicineDtoList.add(medicineDto);

        mySosDb.insertMedicine(medicineDtoList);

        // After the insert, the cropped image file and the upload's temporary files are removed;
        // any exception from the latter is only printed.
        FileUtil.deleteDocumentsContractFile(imageUri);
        try {
            FileUtil.deleteFile(medicineApi.webApi.tempFileList);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** 編集・新規追加した内容でMedicineItemを作成 */
    private MedicineItem createMedicine(MedicineItem medicine) {
        // Mutates and returns the item it is given, with view type 1 and medicine type "1". An
        // empty name or comment leaves the item's earlier value in place.
        medicine.setViewType(1);
        medicine.setMedicineType("1");
        String medicineName = medicineNameTv.getText().toString();
        if (!android.text.TextUtils.isEmpty(medicineName)) {
            medicine.setMedicineName(medicineName);
        }
        String comment = commentEd.getText().toString();
        if (!android.text.TextUtils.isEmpty(comment)) {
            medicine.setComment(comment);
        }
        // The image is read from the ImageView, not from imageUri, and the drawable is assumed to
        // be a BitmapDrawable. With no drawable, the earlier image data is kept;
        // switchImageFileLayout(false) resets it to "".
        if (imageFileIv != null && imageFileIv.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) imageFileIv.getDrawable()).getBitmap();
            if (bitmap != null) {
                byte[] imageBytes = BitmapUtil.getBytes(bitmap);
                byte[] encryptImageData = Util.encryptFromByte(AES_PASS_PHRASE, imageBytes);

                String encodeImageData = "";
                if (encryptImageData != null) {
                    encodeImageData = Util.encodeBase64(encryptImageData);
                }

                medicine.setImageData(encodeImageData);
            }
        }
        medicine.setLink(false);
        return medicine;
    }

    //　エラーダイアログ
    private void showErrorDialog() {
        DialogData dd = new DialogData();
        // The two error strings are shown on separate lines.
        dd.setMessage(getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave));
        dd.setPositiveLabel(getResources().getString(R.string.OK), null);
        dd.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dd);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    //　アプリ終了
    private void appFinish() {

        // The fragment is removed before the activity finishes.
        getFragmentManager().beginTransaction().remove(this).commit();

        activity.finish();
    }

    /**
     * The comparison uses a clone filled from the current inputs, so the saved item itself is not
     * changed. If checkObject reports no difference the screen closes; otherwise the discard
     * dialog is shown.
     */
    public void checkData() {
        // 保存されている内容と、入力中の内容の差異の有無で判断
        if (MedicineItem.checkObject(medicine, createMedicine(medicine.clone()),isImageChange)) {
            // 編集された項目がない場合は終了
            appFinish();
        } else {
            // 編集中のデータがある場合、ダイアログを表示
            showCancelDialog();
        }
    }

    /**
     * A previous error is cleared first; an empty name shows an error on the field and blocks
     * saving. If the view is null, the check passes.
     */
    private boolean checkInputData() {

        if (medicineNameTv != null) {
            medicineNameTv.setError(null);
            if (TextUtils.isEmpty(medicineNameTv.getText().toString())) {
                medicineNameTv.setError(getString(R.string.Common_NotEntered));
                return false;
            }
        }
        return true;
    }

    //　今までの編集を辞める
    public void showCancelDialog() {
        DialogData dd = new DialogData();
        dd.setTitle(getResources().getString(R.string.Medicine_EndDrugRegistration));
        dd.setMessage(getResources().getString(R.string.Common_NotSavedMassege));
        // Ending from this dialog discards the edits without sending anything.
        dd.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle), (dialog, which) -> appFinish());
        dd.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dd.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dd);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only when MySosLifecycleHandler.isApplicationActiveBack() is true. At most one
        // pending dialog is shown per resume, checked in the order camera-required, register,
        // change, and each flag is cleared once used.
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            if (mCameraRequired) {
                showCameraRequiredDialog();
                //ダイアログ表示後、一度限りの操作とするため、フラグをfalseにする
                mCameraRequired = false;
            } else if (mRegisterImage) {
                showRegisterImageDialog();
                //ダイアログ表示後、一度限りの操作とするため、フラグをfalseにする
                mRegisterImage = false;

            } else if (mChangeImage) {
                showChangeImageDialog();
                //ダイアログ表示後、一度限りの操作とするため、フラグをfalseにする
                mChangeImage = false;

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the screen stops.
        hideSoftInputFromWindow(activity);
    }

}
