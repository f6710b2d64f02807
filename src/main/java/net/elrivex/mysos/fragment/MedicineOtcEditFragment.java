/*
 * Lets the user edit or delete one medicine record passed in as a MedicineItem, and shows a
 * read-only name with no delete footer when the record's QR flag is 1. The record's imageData is a
 * Base64 string; after Util.decryptToByte with ENCRYPTION_KEY it holds either raw image bytes or a
 * file path, and the views load the picture from whichever it is. A new picture goes from the
 * gallery or camera (REQUEST_MEDICINE_IMAGE) into CropImageActivity (REQUEST_CROP_PICK) and then
 * into imageFileIv. Saving copies the views into the item with createMedicine and sends it through
 * MedicineApi; on success the local MySosDb row is rewritten and the screen closes. Deleting goes
 * through DelMedicineApi first, and only then are the local row and the image file removed.
 */
package net.elrivex.mysos.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.MedicineOtcDetailActivity;
import net.elrivex.mysos.activity.MedicineSelectionWebActivity;
import net.elrivex.mysos.adapter.MedicineListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.network.api.DelMedicineApi;
import net.elrivex.mysos.network.api.MedicineApi;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;

import org.json.JSONObject;

/**
 * Acts as click listener for its own views and for the host activity's header buttons, and as
 * callback for both API calls, so server results arrive in the medicineApi* and delMedicineApi*
 * methods below.
 */
public class MedicineOtcEditFragment extends BaseFragment implements MedicineListAdapter.MedicineEventListener,
        View.OnClickListener, MedicineApi.MedicineApiCallback, DelMedicineApi.DelMedicineApiCallback {

    private final static String TAG = MedicineOtcEditFragment.class.getSimpleName();

    /**
     * Milliseconds a clicked view stays disabled in onClick; a second tap within 500 ms of the
     * first lands on a disabled view and is dropped.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * Request code for CropImageActivity; it can share the value 1 with a permission code because
     * permission answers arrive through onRequestPermissionsResult, not onActivityResult.
     */
    private final static int REQUEST_CROP_PICK = 1;
    /**
     * Request code shared by the gallery and camera launches; onActivityResult tells them apart
     * only by whether the result Intent carries a data URI.
     */
    public final static int REQUEST_MEDICINE_IMAGE = 2;

    // 画像データの暗号化キー
    private static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";

    // パーミッション要求コード
    private static final int REQUEST_PERMISSION_REGISTER_IMAGE = 0;
    /**
     * Both permission codes are handed to requestPermissions and decide which dialog
     * onRequestPermissionsResult opens once the answer comes back.
     */
    private static final int REQUEST_PERMISSION_CHANGE_IMAGE = 1;

    /**
     * Local database, fetched in onCreateView and written only after a server call succeeds.
     */
    private MySosDb mySosDb;

    /**
     * Record being edited; read from the arguments in onCreateView and overwritten in place by
     * createMedicine on save, so from then on its fields hold the edited values.
     */
    private MedicineItem medicine;

    private TextView medicineNameTv;
    private TextView commentTv;
    private LinearLayout imageSection;
    private Activity activity;
    private ImageView imageFileIv;
    private LinearLayout imageAddButtonLayout;

    /**
     * Set by callCamera to the capture target, or by a gallery result to the picked URI; cleared
     * once the crop step returns or the pick is cancelled.
     */
    private Uri tempImageUri;       // 元ドキュメント削除用
    /**
     * Points at the cropped image returned by CropImageActivity; switchImageFileLayout(false)
     * clears it, and updateMedicine passes it to FileUtil.deleteDocumentsContractFile after
     * saving.
     */
    private Uri imageUri;           // サムネイル削除用
    /**
     * True once a crop succeeds or the image is removed; checkData passes it to
     * MedicineItem.checkObject because the clone built there never gets new image data.
     */
    private boolean isImageChange = false;
    /**
     * Pending-dialog flags: below Android N, onRequestPermissionsResult sets one of these instead
     * of showing a dialog, and onResume shows that dialog and clears the flag.
     */
    private boolean mCameraRequired = false;
    private boolean mRegisterImage = false;
    private boolean mChangeImage = false;

    private MedicineApi medicineApi;
    private DelMedicineApi delMedicineApi;
    /**
     * Id returned by a successful MedicineApi call; updateMedicine stores the local row under this
     * id, not under the item's own id.
     */
    private int medicineId;

    /**
     * Sets the caller as target fragment with request code 100 and serializes the item under
     * key_intent_param, the key onCreateView reads back; appFinish later checks the target's type
     * to decide whether to pop the back stack.
     */
    public static MedicineOtcEditFragment newInstance(Fragment target, MedicineItem medicine) {
        MedicineOtcEditFragment fragment = new MedicineOtcEditFragment();
        fragment.setTargetFragment(target, 100);
        Bundle argments = new Bundle();
        argments.putSerializable("key_intent_param", medicine);
        fragment.setArguments(argments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medicine_otc_edit_view, container, false);

        // DB取得
        mySosDb = getMySosDb();

        // medicine取得
        Bundle bundle = getArguments();
        // The cast relies on newInstance having supplied the arguments.
        medicine = (MedicineItem) bundle.getSerializable("key_intent_param");

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        // Hides the keyboard on any touch in the scroll view; returning false leaves the event
        // unconsumed, so scrolling still works.
        scrollView.setOnTouchListener((v, motionEvent) -> {
            hideSoftInputFromWindow(activity);
            return false;
        });

        // QRかマニュアルかで画面表示を変える
        if (1 == medicine.getQrFlg()) {
            // QR-sourced items (flag 1) get the read-only layout; any other value, including 0,
            // gets the editable one.
            setupQrCodeLayout(view);
        } else {
            setupLayout(view);
        }
        return view;
    }


    /**
     * Shows a dialog deferred by onRequestPermissionsResult, but only when
     * MySosLifecycleHandler.isApplicationActiveBack() is true. Flags are checked in the order
     * camera-required, register, change, and only the first one set is shown and cleared per
     * resume; e.g. with mRegisterImage and mChangeImage both true, the register dialog shows now
     * and the change dialog waits for a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MySosLifecycleHandler.isApplicationActiveBack()) {
            if (mCameraRequired) {
                showCameraRequiredDialog();
                mCameraRequired = false;
            } else if (mRegisterImage) {
                showRegisterImageDialog();
                mRegisterImage = false;
            } else if (mChangeImage) {
                showChangeImageDialog();
                mChangeImage = false;
            }
        }
    }

    /**
     * Fills the editable layout: the name row opens the name picker, the image area and register
     * button open the photo dialogs, and the footer asks to delete the record. The stored image is
     * read as a path: imageData is Base64-decoded, run through Util.decryptToByte, parsed as a
     * URI, and the file at its path is decoded; if any step yields null or the file is missing,
     * the image view stays empty while the image section stays visible.
     */
    private void setupLayout(View mView){
        medicineNameTv = mView.findViewById(R.id.medicineName);
        medicineNameTv.setText(medicine.getMedicineName());

        LinearLayout nameArrow = mView.findViewById(R.id.medicineNameArea);
        nameArrow.setOnClickListener(this);


        // コメント
        commentTv = mView.findViewById(R.id.comment);
        commentTv.setText(medicine.getComment());

        imageSection = mView.findViewById(R.id.imageSection);
        RelativeLayout imageFileLayout = mView.findViewById(R.id.imageFileLayout);
        imageFileLayout.setOnClickListener(this);

        // イメージ
        imageFileIv = mView.findViewById(R.id.imageFile);
        imageAddButtonLayout = mView.findViewById(R.id.imageAddButtonLayout);
        Button registerImageButton = mView.findViewById(R.id.button);
        registerImageButton.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        registerImageButton.setText(getString(R.string.Common_RegisterImage));
        registerImageButton.setVisibility(View.VISIBLE);
        registerImageButton.setOnClickListener(this);

        if (!TextUtils.isEmpty(medicine.getImageData())) {
            // ファイルがある場合
            switchImageFileLayout(true);

            byte[] imageA = Util.decodeBse64(medicine.getImageData());
            if (imageA != null) {
                byte[] imageB = Util.decryptToByte(ENCRYPTION_KEY, imageA);
                if (imageB != null) {
                    // The processed bytes are read as a URI string because createMedicine stores
                    // the file's path this way, not the image itself.
                    String string = new String(imageB);
                    Uri uri = Uri.parse(string);
                    File imageFile = new File(uri.getPath());
                    if (imageFile.exists()) {
                        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(imageFile))) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            if (bitmap != null) {
                                // The view is cleared before Glide loads so the earlier picture
                                // does not linger under the placeholder; the bitmap is turned back
                                // into bytes for Glide, which shows the medicine drawable if
                                // loading fails.
                                imageFileIv.setImageDrawable(null);
                                Glide.with(activity)
                                        .load(BitmapUtil.getBytes(bitmap))
                                        .asBitmap()
                                        .placeholder(R.drawable.progress)
                                        .error(R.drawable.medicine)
                                        .into(imageFileIv);
                            }
                        } catch (Exception e) {
                            // Read or decode errors are only printed, and the image view is left
                            // empty.
                            e.printStackTrace();
                        }
                    }
                }

            }
        } else {
            switchImageFileLayout(false);
        }

        // The footer button's id falls into onClick's delete case, which asks for confirmation
        // before calling DelMedicineApi.
        Button footerButton = mView.findViewById(R.id.footerButton);
        footerButton.setTextColor(getResources().getColor(R.color.holo_red_dark));
        footerButton.setText(getString(R.string.Medicine_Remove));
        footerButton.setVisibility(View.VISIBLE);
        footerButton.setOnClickListener(this);
    }

    /**
     * Fills the read-only QR layout: the name view is disabled and kept in the normal text colour,
     * its arrow is hidden, the name row gets no click listener, and the delete footer is gone. The
     * comment and image can still be changed, since the image area and register button keep their
     * listeners.
     */
    private void setupQrCodeLayout(View mView) {
        // 変更不可
       LinearLayout top = mView.findViewById(R.id.medicineEditTopLayout);
       // activity is already set here because onAttach runs before onCreateView.
       top.setBackgroundColor(activity.getResources().getColor(R.color.unable_edit_bg_color));

       TextView medicineNameLabel = mView.findViewById(R.id.medicineNameLabel);
       medicineNameLabel.setTextColor(activity.getResources().getColor(R.color.common_text_color));

        medicineNameTv = mView.findViewById(R.id.medicineName);
        medicineNameTv.setText(medicine.getMedicineName());
        medicineNameTv.setTextColor(activity.getResources().getColor(R.color.common_text_color));
        medicineNameTv.setHintTextColor(activity.getResources().getColor(R.color.common_text_color));
        medicineNameTv.setEnabled(false);

        ImageView nameArrow = mView.findViewById(R.id.nameArrow);
        nameArrow.setVisibility(View.GONE);

        // コメント
        commentTv = mView.findViewById(R.id.comment);
        commentTv.setText(medicine.getComment());

        imageSection = mView.findViewById(R.id.imageSection);
        RelativeLayout imageFileLayout = mView.findViewById(R.id.imageFileLayout);
        imageFileLayout.setOnClickListener(this);

        // イメージ
        imageFileIv = mView.findViewById(R.id.imageFile);
        imageAddButtonLayout = mView.findViewById(R.id.imageAddButtonLayout);
        Button registerImageButton = mView.findViewById(R.id.button);
        registerImageButton.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        registerImageButton.setText(getString(R.string.Common_RegisterImage));
        registerImageButton.setVisibility(View.VISIBLE);
        registerImageButton.setOnClickListener(this);

        if (!TextUtils.isEmpty(medicine.getImageData())) {
            // ファイルがある場合
            switchImageFileLayout(true);

            byte[] imageA = Util.decodeBse64(medicine.getImageData());
            if (imageA != null) {
                byte[] imageB = Util.decryptToByte(ENCRYPTION_KEY, imageA);
                if (imageB != null) {
                    // The QR layout decodes the processed data directly as image bytes. Once the
                    // item has been saved the data is a path, so the file it names is read instead.
                    Bitmap bitmap = BitmapUtil.getImage(imageB);
                    if (bitmap == null) {
                        File imageFile = new File(Uri.parse(new String(imageB)).getPath());
                        if (imageFile.exists()) {
                            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(imageFile))) {
                                bitmap = BitmapFactory.decodeStream(in);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A null bitmap, from undecodable data or a missing file, leaves the view
                    // blank while the image section stays visible.
                    imageFileIv.setImageBitmap(bitmap);
                }
            }
        } else {
            switchImageFileLayout(false);
        }

        // With the whole footer gone, a QR item offers no delete button on this screen.
        ConstraintLayout footerButton = mView.findViewById(R.id.medicineDeleteFooter);
        footerButton.setVisibility(View.GONE);
    }

    /**
     * Changes visibility only for LinearLayout instances and ignores any other view; both fields
     * passed in, imageSection and imageAddButtonLayout, are held as LinearLayout.
     */
    private void setVisibility(View view, boolean isVisibility) {
        if (view instanceof LinearLayout) {
            ((LinearLayout)view).setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The header helpers act only when the host is a MedicineOtcDetailActivity; they register this
     * fragment as click listener so the header's back and save taps go to onClick, which
     * dispatches on the view id.
     */
    private void setHeaderTitle() {
        if (null != activity) {
            if (activity instanceof MedicineOtcDetailActivity) {
                ((MedicineOtcDetailActivity) activity).getHeaderTitle().setText(getString(R.string.Title_Medicine));
            }
        }
    }

    private void setBackButton() {
        if (null != activity) {
            if (activity instanceof MedicineOtcDetailActivity) {
                ImageButton back = ((MedicineOtcDetailActivity) activity).getBackButton();
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(this);
            }
        }
    }

    private void setSaveButton() {
        if (null != activity) {
            if (activity instanceof MedicineOtcDetailActivity) {
                // 保存ボタン
                TextView saveButton = ((MedicineOtcDetailActivity) activity).getRightButton();
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setText(R.string.Save);
                saveButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Handles three results: a photo pick or capture (REQUEST_MEDICINE_IMAGE) is forwarded to
     * CropImageActivity, a crop (REQUEST_CROP_PICK) puts the cropped image on screen, and request
     * code 12 returns a name from MedicineSelectionWebActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CROP_PICK) {
            // カメラ撮影/ギャラリー画像＆切り取り結果
            if (resultCode == Activity.RESULT_OK) {
                switchImageFileLayout(true);
                // The cropped image URI comes back under crop.image.uri and is kept in imageUri so
                // updateMedicine can delete it after saving.
                Bundle extras = data.getExtras();
                Objects.requireNonNull(extras);
                imageUri = extras.getParcelable("crop.image.uri");
                // Shown as a bitmap resized by BitmapUtil, not loaded through Glide;
                // createMedicine later reads this bitmap back out of the view to save it.
                Bitmap resize = BitmapUtil.resizeBitmap(activity, imageUri);
                imageFileIv.setImageDrawable(null);
                imageFileIv.setImageBitmap(resize);
                isImageChange = true;
            }
            // Runs for every crop result, OK or cancelled. A gallery pick made through
            // ACTION_OPEN_DOCUMENT is a document URI and is kept, while the camera's temporary
            // FileProvider or file URI is not one and is deleted.
            if (!DocumentsContract.isDocumentUri(activity, tempImageUri)) {
                FileUtil.deleteContentResolverFile(activity, tempImageUri);
            }
            tempImageUri = null;
        } else if (requestCode == REQUEST_MEDICINE_IMAGE) {
            // カメラ撮影/ギャラリー画像のResult
            if (resultCode == Activity.RESULT_OK) {
                // 写真選択完了（ギャラリーは選択されたURI、カメラは撮影先URIを使う）
                if (data != null && data.getData() != null) {
                    // A gallery result carries the chosen URI; a camera launched with EXTRA_OUTPUT
                    // may return no data, and then tempImageUri keeps the capture target set by
                    // callCamera.
                    tempImageUri = data.getData();
                }
                Intent intent = new Intent(activity, CropImageActivity.class);
                intent.putExtra("source.uri", tempImageUri);
                // Free-form crop mode; the crop result comes back under REQUEST_CROP_PICK.
                intent.putExtra("image_grop_mode", CropImageView.CropMode.FREE);
                startActivityForResult(intent, REQUEST_CROP_PICK);
            }
            else {
                // On cancel the temporary capture file is removed; after a cancelled gallery pick
                // tempImageUri is normally null, so nothing is deleted.
                if (tempImageUri != null) {
                    FileUtil.deleteContentResolverFile(activity, tempImageUri);
                    tempImageUri = null;
                }
            }
        } else if (requestCode == 12){
            // 薬品名選択結果
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Code 12 matches the startActivityForResult call in onClick's name-row case; the
                // chosen name only updates the view and is copied into the item on save.
                String medicineName = data.getStringExtra("key_medicine_select_result");
                medicineNameTv.setText(medicineName);
            }
        }
    }

    /**
     * Frees the old bitmap first, then shows either the image section (true) or the add button
     * (false).
     */
    private void switchImageFileLayout(boolean imageFile) {
        BitmapUtil.releaseResources(imageFileIv);
        imageFileIv.setImageDrawable(null);
        if (imageFile) {
            setVisibility(imageAddButtonLayout, false);
            setVisibility(imageSection, true);
        } else {
            setVisibility(imageSection, false);
            imageFileIv.setImageBitmap(null);
            setVisibility(imageAddButtonLayout, true);
            imageUri = null;
        }
    }

    /**
     * The header controls are set up here, after the host activity has finished its own onCreate,
     * not in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle();
        setBackButton();
        setSaveButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for later calls; onAttach runs before onCreateView, so the layout setup can rely
        // on it.
        activity = getActivity();
    }

    /**
     * Disables the tapped view, dispatches on its id, then re-enables it after EXECUTABLE_INTERVAL
     * on the current thread's looper; e.g. after a save tap at 0 ms, repeat taps before 500 ms hit
     * a disabled view, so the save does not start a second MedicineApi call in that window.
     */
    @Override
    public void onClick(View view) {
        view.setEnabled(false);
        switch (view.getId()){
            case R.id.img_back:
                // 戻る
                checkData();
                break;
            case R.id.rightTextView:
                // A save goes ahead only with a non-empty name; createMedicine then writes the
                // views into the same medicine object, which is why its image file gets written.
                if (checkInputData()) {
                    // 編集完了ボタン押下
                    medicine = createMedicine(medicine);
                    execMedicineApi();
                }
                break;
            case R.id.footerButton:
                // Only the confirmation dialog's positive button calls execDelMedicineApi.
                showConfirmDialog();
                break;
            case R.id.button:
                // 写真登録
                if (checkPermission(REQUEST_PERMISSION_REGISTER_IMAGE)) {
                    showRegisterImageDialog();
                }
                break;
            case R.id.imageFileLayout:
                // 写真変更
                if (checkPermission(REQUEST_PERMISSION_CHANGE_IMAGE)) {
                    showChangeImageDialog();
                }
                break;
            case R.id.medicineNameArea:
                // Key 2 and the current name are passed to the picker; its answer returns through
                // onActivityResult with code 12.
                Intent intent = new Intent(activity, MedicineSelectionWebActivity.class);
                if (medicineNameTv.getText() != null) {
                    intent.putExtra("key_intent_medicine_name", medicineNameTv.getText().toString());
                }
                intent.putExtra("key_intent_medicine_key", 2);
                startActivityForResult(intent, 12);
                break;
            default:
                break;
        }

        // Re-enabling is posted to the looper so it runs after the delay on the same thread that
        // handled the click.
        new Handler(Looper.myLooper()).postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * カメラパーミッションチェック
     */
    private boolean checkPermission(int code) {
        // Camera and storage write must both be granted; if only one is granted, both are still
        // requested again.
        if(activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Returns false after asking, so the caller skips its dialog; the answer arrives in
        // onRequestPermissionsResult under the same code.
        requestPermissions(new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, code);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the low 16 bits are compared; they hold the code 0 or 1 that was passed to
        // requestPermissions.
        switch (requestCode & 0xFFFF) {
            case REQUEST_PERMISSION_REGISTER_IMAGE:
                // grantResults follows the order of the requested array, so index 0 is CAMERA and
                // index 1 is WRITE_EXTERNAL_STORAGE; e.g. {GRANTED, DENIED} falls to the
                // camera-required branch.
                if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    // From Android N the dialog is shown at once; below it a flag is set and
                    // onResume shows the dialog instead.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        showRegisterImageDialog();
                    } else {
                        mRegisterImage = true;
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        showCameraRequiredDialog();
                    } else {
                        mCameraRequired = true;
                    }
                }
                break;
            case REQUEST_PERMISSION_CHANGE_IMAGE:
                // Same handling as the register case, but a full grant opens the change dialog.
                if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        showChangeImageDialog();
                    } else {
                        mChangeImage = true;
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        showCameraRequiredDialog();
                    } else {
                        mCameraRequired = true;
                    }
                }
                break;
        }
    }

    /**
     * 写真撮影許可ダイアログ
     */
    private void showCameraRequiredDialog() {
        // Explains that photos need the permissions; the positive button opens the settings
        // through the host when it is a BaseFragmentActivity, and setCancelable(false) keeps back
        // presses and outside taps from dismissing the dialog.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(R.string.SettingTitle_Camera));
        dialogData.setMessage(getString(R.string.Common_PhotosAlertMessage));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set), (dialog, which) -> {
            if (activity instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) activity).openSettings();
            }
        });
        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
        dialogData.setCanceled(false);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * ギャラリーでアクティビティ起動
     */
    private void callGallery(){
        Intent intent;
        // Opens the system picker for openable images stored on the device only; the result is a
        // document URI, which the crop step later leaves undeleted.
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
    }

    /**
     * カメラ
     */
    private void callCamera() {
        // From Android N the capture target is a FileProvider URI under the app's external
        // Pictures/mysos folder; the fixed name mysos_temp_image.png means each capture overwrites
        // the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File directory = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mysos");
            directory.mkdirs();

            File file = new File(directory.getPath(), "mysos_temp_image.png");
            tempImageUri = FileProvider.getUriForFile(activity, "net.elrivex.mysos.forme.provider", file);
        } else {
            // Below N a file URI from Common.getOutputFileName is used; if that returns null the
            // camera is not opened at all.
            File file = Common.getOutputFileName(activity, "mysos_temp_image.png");
            if (file == null) { return; }
            tempImageUri = Uri.fromFile(file);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);

        // If no app can handle the capture intent, a toast is shown and no result comes back,
        // though tempImageUri stays set.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.noApplications, Toast.LENGTH_SHORT).show();
        } else {
            startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
        }
    }

    /**
     * 写真登録ダイアログ
     */
    private void showRegisterImageDialog() {
        // The menu items from R.array.dialog_menu_register are handled by position in
        // registerImageListener; the cancel label sits on the positive button and does nothing.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Common_RegisterImage));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_register), registerImageListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * 写真変更ダイアログ
     */
    private void showChangeImageDialog() {
        // Same as the register dialog but with R.array.dialog_menu_change, whose position 2
        // removes the image through changeImageListener.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Common_ChangeImage));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_change), changeImageListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /*
     * 写真登録ダイアログに押下時処理
     */
    private DialogInterface.OnClickListener registerImageListener = (dialogInterface, which) -> {
        // Positions 0 and 1 launch another app, so the external-app flag is stored in preferences
        // first; any other position does nothing.
        if (which == 0 || which == 1) {
            if (activity != null) {
                PreferenceUtil.setOpeningExternalAppFlag(activity, true);
            }
        }
        switch (which) {
            case 0: // ギャラリー
                callGallery();
                break;
            case 1: // カメラ
                callCamera();
                break;

        }
    };

    /*
     * 写真変更ダイアログに押下時処理
     */
    private DialogInterface.OnClickListener changeImageListener = (dialogInterface, which) -> {
        // Positions 0 and 1 store the external-app flag before launching the gallery or camera;
        // position 2 removes the image without leaving the app, so no flag is set.
        if (which == 0 || which == 1) {
            if (activity != null) {
                PreferenceUtil.setOpeningExternalAppFlag(activity, true);
            }
        }
        switch (which) {
            case 0: // ギャラリー
                callGallery();
                break;
            case 1: // カメラ
                callCamera();
                break;
            case 2: //削除
                deleteImageFile();
                break;

        }
    };

    /**
     * Only hides the image and marks a change; the stored file is left alone. On save,
     * createMedicine empties imageData because imageSection is then gone and the view holds no
     * drawable.
     */
    private void deleteImageFile() {
        isImageChange = true;
        switchImageFileLayout(false);
    }

    /**
     * Copies name and comment from the views into mp and returns that same object. For the live
     * item the shown bitmap is saved; e.g. a kept image on an item with id 7 ends up in a file
     * named 7 holding the Base64 of the processed image bytes, and imageData becomes the Base64 of
     * the processed path of that file.
     */
    private MedicineItem createMedicine(MedicineItem mp) {
        mp.setMedicineName(medicineNameTv.getText().toString());
        mp.setComment(commentTv.getText().toString());

        // Writes the image shown on screen to a file named after the medicine id. The stored
        // imageData then becomes the processed path string, not the image itself. The file is
        // not written for the clone checked in checkData; an image change there is tracked by
        // isImageChange.
        if (mp == medicine && this.imageFileIv != null && this.imageFileIv.getDrawable() != null) {
            Bitmap bitmapA = ((BitmapDrawable)this.imageFileIv.getDrawable()).getBitmap();
            if (bitmapA != null) {
                byte[] imageA = BitmapUtil.getBytes(bitmapA);
                byte[] imageB = Util.encryptFromByte(ENCRYPTION_KEY, imageA);
                // The file gets an empty string if the processing step returns null.
                String textA = "";
                if (imageB != null) {
                    textA = Util.encodeBase64(imageB);
                }

                File file = FileUtil.createFile(activity, String.valueOf(mp.getId()), textA);
                // If the file cannot be created, imageData keeps its previous value.
                String path = file != null ? file.getPath() : null;

                if (!TextUtils.isEmpty(path)) {
                    String textB = "";
                    byte[] path2 = Util.encryptFromByte(ENCRYPTION_KEY, path.getBytes());
                    if (path2 != null) {
                        textB = Util.encodeBase64(path2);
                    }
                    // textB stays empty when processing the path fails, and that empties the image
                    // data.
                    mp.setImageData(textB);
                }
            } else {
                // A drawable without a bitmap deletes the file named by the stored imageData.
                deleteThumData();
            }
        }

        // 画像が非表示（削除済み）の場合は画像データを空にする
        if (null != imageSection && View.GONE == imageSection.getVisibility()) {
            mp.setImageData("");
        }

        return mp;
    }

    /**
     * Deletes the file whose path is stored in medicine's imageData, using the same decode steps
     * as setupLayout; an empty imageData or an id of 0 skips the deletion, and any exception is
     * only printed.
     */
    public void deleteThumData() {
        try {
            String imageData = medicine.getImageData();
            if (!android.text.TextUtils.isEmpty(imageData) && medicine.getId() != 0) {
               byte[] imageA = Util.decodeBse64(imageData);
               if (imageA != null){
                   byte[] imageB = Util.decryptToByte(ENCRYPTION_KEY, imageA);
                   if (imageB != null) {
                       String string = new String(imageB);
                       Uri uri = Uri.parse(string);
                       File imageFile = new File(uri.getPath());
                       if (imageFile.exists()) {
                           imageFile.delete();
                       }
                   }
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request from the already updated medicine. imageData is sent as it is unless
     * BitmapUtil.getImage decodes it into an image, as with a QR item's raw data; in that case the
     * data is written to a file named after the id, and both the request and the item switch to
     * the processed path of that file.
     */
    public void execMedicineApi() {

        if (null == medicine) {
            return;
        }

        MedicineData data = new MedicineData();
        data.id = medicine.getId();
        data.prescriptionId = medicine.getPrescriptionId();
        data.name = MySosDb.convertString(medicine.getMedicineName());
        data.dose = MySosDb.convertString(medicine.getDose());
        data.doseUnit = medicine.getDoseUnit();
        data.usage = MySosDb.convertString(medicine.getUsage());
        data.dispense = MySosDb.convertString(medicine.getDispense());
        data.dispenseUnit = medicine.getDispenseUnit();
        data.usageInfo = MySosDb.convertString(medicine.getUsageInfo());
        data.medicinecomment = MySosDb.convertString(medicine.getMedicinecomment());
        data.comment = MySosDb.convertString(medicine.getComment());
        data.imageData = MySosDb.convertString(medicine.getImageData());
        String image = null;

        String ii = medicine.getImageData();
        byte[] imageA = Util.decodeBse64(ii);
        if (imageA != null) {
            byte[] imageB = Util.decryptToByte(ENCRYPTION_KEY, imageA);
            if (imageB != null) {
                Bitmap bmp = BitmapUtil.getImage(imageB);
                if (bmp != null) {
                    // The file receives the original Base64 string ii, the same form
                    // createMedicine writes.
                    File file = FileUtil.createFile(activity, String.valueOf(data.id), ii);
                    String path = file != null ? file.getPath() : null;

                    if (!TextUtils.isEmpty(path)) {
                        byte[] path2 = Util.encryptFromByte(ENCRYPTION_KEY, path.getBytes());
                        // image starts as an empty string here, so a failed path step sends empty
                        // image data.
                        image = "";
                        if (path2 != null) {
                            image = Util.encodeBase64(path2);
                        }

                        data.imageData = MySosDb.convertString(image);
                        medicine.setImageData(image);
                    }
                }
            }
        }

        // The result arrives in medicineApiSuccessful or medicineApiError.
        medicineApi = new MedicineApi(activity, this, false);
        medicineApi.execMedicineApi(data, false);
    }

    /**
     * The cancel and response-error callbacks do nothing, so the screen stays open with the edited
     * values.
     */
    @Override
    public void medicineApiCancel(JSONObject jsonObject) {
    }

    @Override
    public void medicineApiSuccessful(int id) {
        // The server id is stored before updateMedicine uses it for the local row.
        medicineId = id;
        updateMedicine();
    }

    @Override
    public void medicineApiResponseError(JSONObject jsonObject) {
    }

    /**
     * Shows the generic server error dialog; the edits stay on screen, so the save can be retried.
     */
    @Override
    public void medicineApiError(ErrorResponse response) {
        showErrorDialog();
    }

    /**
     * Called only from the delete confirmation dialog; only the record id is sent, and the local
     * row is kept until the server reports success.
     */
    public void execDelMedicineApi() {
        delMedicineApi = new DelMedicineApi(activity, this, false);
        delMedicineApi.execMedicineApi(medicine.getId(), false);
    }

    @Override
    public void delMedicineApiCancel(JSONObject jsonObject) {

    }

    @Override
    public void delMedicineApiSuccessful() {
        // The local row is removed only after the server call succeeds.
        deleteMedicine();
    }

    @Override
    public void delMedicineApiResponseError(JSONObject jsonObject) {

    }

    @Override
    public void delMedicineApiError(ErrorResponse response) {
        showErrorDialog();
    }

    /**
     * Copies the item into a MedicineDto under the server-returned medicineId and rewrites the
     * local row with updateAllClumnMedicine. The cropped image at imageUri is then deleted,
     * because on save the picture was written to the file named by imageData, and RESULT_OK is set
     * before leaving.
     */
    private void updateMedicine() {
        List<MedicineDto> medicineList = new ArrayList<>();
        MedicineDto mp = new MedicineDto();
        mp.setUserId(MySosDb.convertString(medicine.getUserId()));
        mp.setId(medicineId);
        mp.setQrFlg(medicine.getQrFlg());
        mp.setPrescriptionId(medicine.getPrescriptionId());
        mp.setRp(medicine.getRp());
        mp.setMedicineName(MySosDb.convertString(medicine.getMedicineName()));
        mp.setDose(MySosDb.convertString(medicine.getDose()));
        mp.setDoseUnit(medicine.getDoseUnit());
        mp.setUsage(MySosDb.convertString(medicine.getUsage()));
        mp.setUsageInfo(MySosDb.convertString(medicine.getUsageInfo()));
        mp.setMedicinecomment(MySosDb.convertString(medicine.getMedicinecomment()));
        mp.setDispense(medicine.getDispense());
        mp.setDispenseUnit(medicine.getDispenseUnit());
        mp.setComment(MySosDb.convertString(medicine.getComment()));
        mp.setImageData(medicine.getImageData());
        medicineList.add(mp);
        mySosDb.updateAllClumnMedicine(medicineList);

        // 写真削除
        FileUtil.deleteDocumentsContractFile(imageUri);
        activity.setResult(Activity.RESULT_OK);
        appFinish(false);

    }

    /**
     * Deletes the local row, then the image file named by imageData, then finishes the host
     * activity with RESULT_OK.
     */
    private void deleteMedicine() {
        List<Integer> delete = new ArrayList<>();
        delete.add(medicine.getId());
        mySosDb.deleteMedicine(delete);
        deleteThumData();

        activity.setResult(Activity.RESULT_OK);
        appFinish(true);
    }

    /**
     * The message joins two resource strings with a newline.
     */
    private void showErrorDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(new StringBuilder(getString(R.string.SysServerErr)).append("\n")
                .append(getString(R.string.SysWave)).toString());
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    private void showConfirmDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) -> execDelMedicineApi());
        dialogData.setNegativeLabel(getResources().getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * After a delete, or when there is no activity, this fragment is removed and the host
     * finished; after a save only the back stack is popped, and only when the target fragment is a
     * MedicineOtcDetailFragment.
     */
    private void appFinish(boolean delete) {
        if (null == activity || delete) {

            getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();

            activity.finish();
            return;
        }

        Fragment target = getTargetFragment();
        if (target != null && target instanceof MedicineOtcDetailFragment) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the bitmap held by the image view when the fragment is destroyed.
        BitmapUtil.releaseResources(this.imageFileIv);
    }

    /**
     * Runs createMedicine on a clone, so the live item stays untouched and no file is written; if
     * MedicineItem.checkObject returns true the screen is left at once, otherwise showCancelDialog
     * asks before discarding.
     */
    public void checkData(){
        // 入力チェック
        MedicineItem mp = createMedicine(medicine.clone());

        if (MedicineItem.checkObject(medicine, mp, isImageChange)) {
            getFragmentManager().popBackStack();
        } else {
            showCancelDialog();
        }
    }

    /**
     * Clears any earlier error, then rejects an empty name with an inline error; when
     * medicineNameTv is null the check passes.
     */
    private boolean checkInputData(){

        if (medicineNameTv != null) {
            medicineNameTv.setError(null);
            if (android.text.TextUtils.isEmpty(medicineNameTv.getText().toString())) {
                medicineNameTv.setError(getString(R.string.Common_NotEntered));
                return false;
            }
        }
        return true;
    }

    /**
     * Only the positive button leaves, by popping the back stack; the negative button keeps the
     * edits on screen.
     */
    public void showCancelDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Medicine_EndDrugRegistration));
        dialogData.setMessage(getResources().getString(R.string.Common_NotSavedMassege));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle), (dialog, which) -> getFragmentManager().popBackStack());
        dialogData.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * The list-adapter callbacks are not used by this screen and do nothing.
     */
    @Override
    public void onRecyclerViewClicked(View view, int position, MedicineItem medicine) {
    }

    @Override
    public void onRecyclerViewImageviewClicked(View view, MedicineItem medicine) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the fragment stops, so it does not stay open over the next
        // screen.
        hideSoftInputFromWindow(activity);
    }
}
