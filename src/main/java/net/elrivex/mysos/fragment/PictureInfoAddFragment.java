/*
 * Lets the user compose one picture-information record and save it both to the server and to the
 * local database. The record holds a date, a category, a hospital name and up to five images.
 * Depending on pictureInfoType, the hospital name is either typed in (0) or picked from a list
 * (1). Each image comes from the gallery or the camera, goes through CropImageActivity, and is
 * then resized, encrypted and Base64 encoded into an adapter row. Saving validates the inputs,
 * builds a PictureData and sends it through SetPictureApi. On success it writes each image to a
 * file, stores only the encrypted file path, inserts the record, returns the new id to the host
 * activity and finishes. onAttach must run before onCreateView, and onCreateView before
 * onActivityCreated: they capture the activity, build the views and snapshot, and then wire the
 * host's header views.
 */
package net.elrivex.mysos.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.PictureInfoAddActivity;
import net.elrivex.mysos.activity.SelectItemActivity;
import net.elrivex.mysos.adapter.SharedInfoImageListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.network.api.SetPictureApi;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;
import net.elrivex.mysos.viewholder.PictureInfoItem;
import net.elrivex.mysos.viewholder.SelectItem;

import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and for the host's back and save views, receives
 * the row taps from the image adapter, and receives the four SetPictureApi outcomes.
 */
public class PictureInfoAddFragment extends BaseFragment implements View.OnClickListener, SharedInfoImageListAdapter.ImageListEventListener, SetPictureApi.SetPictureApiCallback {

    private static final String TAG = "PictureInfoAddFragment";

    /**
     * 画像暗号化キー
     */
    private static final String ENCRYPTION_KEY = "YOUR_16_CHAR_KEY";

    /**
     * Request code for the CropImageActivity result, which carries the cropped image Uri.
     */
    private static final int REQUEST_CROP_PICK = 1;

    /**
     * Gallery and camera both return under this one code. onActivityResult tells them apart only
     * by whether the result Intent carries a data Uri.
     */
    public static final int REQUEST_MEDICINE_IMAGE = 2;

    /**
     * Request code for SelectItemActivity when the category list is shown. The chosen SelectItem
     * comes back under "key_intent_param".
     */
    public static final int REQUEST_ITEM_SELECT_TYPE = 3;

    /**
     * Request code for SelectItemActivity when the hospital list is shown. The result is written
     * into whichever hospital field the current type uses.
     */
    public static final int REQUEST_ITEM_SELECT_HOSPITAL = 4;

    /**
     * Captured in onAttach and used for intents, resources and the host casts. It is null before
     * the fragment is attached.
     */
    private Activity activity;

    /**
     * プログレスバー
     */
    private ProgressBar progressbar;

    /**
     * Only assigned when pictureInfoType is 0. Every later use sits inside a switch on the type,
     * so it is never read for other types.
     */
    private EditText hospitalNameEditText;
    /**
     * Adds images. enableSaveImageBtn turns it off once the list holds IMAGE_REGISTRATION_LIMIT
     * rows.
     */
    private Button saveImageBtn;
    private LinearLayout imageSection;
    private RecyclerView recyclerView;
    private SharedInfoImageListAdapter adapter;

    //カメラ
    private Uri tempImageUri;
    //選択された画像Uri
    private Uri imageUri;
    /**
     * Decides what the next crop result does: null appends a new row, non-null overwrites this
     * row's images. The update and delete paths reset it to null.
     */
    private PictureInfoImageItem targetItem;
    /**
     * Adapter position recorded together with targetItem. deleteSharedInfoImageItem removes by
     * this index, not by the item.
     */
    private int targetPosition;
    /**
     * These three flags defer a dialog until onResume. onRequestPermissionsResult sets one of them
     * instead of showing the dialog below API 24.
     */
    private boolean mCameraRequired = false;
    private boolean mRegisterImage = false;
    private boolean mChangeImage = false;

    /**
     * The host activity's save view, fetched in setSaveButton. It stays null until
     * onActivityCreated has run.
     */
    private TextView rightTextView;
    private TextView sharingData;
    private TextView sharingCategory;
    /**
     * Only assigned when pictureInfoType is 1. It receives the hospital picked in
     * SelectItemActivity.
     */
    private TextView hospitalName;
    /**
     * Kept in a field so deleteUploadFiles can still reach the temporary files of the last request
     * after its callback fires.
     */
    private SetPictureApi setPictureApi;
    private MySosDb mySosDb;

    //呼び出し元からの指定
    private int pictureInfoType;
    /**
     * State object rebuilt from the views by createSharedInfo, both when the view is created and
     * again in checkData.
     */
    private PictureInfoItem sharedInfoItem;
    /**
     * Deep copy of the initial state. checkData compares against it to decide whether leaving
     * needs the unsaved-changes dialog. If the copy fails it stays null.
     */
    private PictureInfoItem copySharedInfoItem;

    /**
     * Holds the selected date, starting at today's local midnight. The date picker changes only
     * year, month and day, so the time stays 00:00:00.000.
     */
    private Calendar calendar;

    /**
     * Milliseconds a clicked view stays disabled in onClick before it accepts taps again.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * 画像登録最大数
     */
    public static final int IMAGE_REGISTRATION_LIMIT = 5;

    /**
     * fragment生成
     *
     * @param parrent parent fragment
     * @return PictureInfoAddFragment instance
     */
    public static PictureInfoAddFragment newInstance(Fragment parrent, int pictureInfoType) {
        PictureInfoAddFragment pictureInfoAddFragment = new PictureInfoAddFragment();
        // Stores the caller as target fragment with request code 100. The type goes under
        // "key_intent_param", which onCreateView reads with a default of 0.
        pictureInfoAddFragment.setTargetFragment(parrent, 100);

        Bundle args = new Bundle();
        args.putInt("key_intent_param", pictureInfoType);
        pictureInfoAddFragment.setArguments(args);

        return pictureInfoAddFragment;
    }

    /**
     * Builds the form. The date, category and hospital views must all be found before the final
     * createSharedInfo call, because that call reads their text and tags.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //レイアウト
        View layoutResourceId = inflater.inflate(R.layout.picture_info_add_view, container, false);

        Bundle args = getArguments();
        pictureInfoType = args.getInt("key_intent_param", 0);

        progressbar = (ProgressBar) layoutResourceId.findViewById(R.id.progressbar);

        mySosDb = getMySosDb();

        //日付
        calendar = new GregorianCalendar();
        // Year, month and day are written back unchanged. Only the four time fields are zeroed, so
        // the stored tag is today's midnight in local time.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        sharingData = layoutResourceId.findViewById(R.id.sharingData);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
        sharingData.setText(format.format(calendar.getTime()));
        // The tag keeps the date in milliseconds, and the displayed text is only the formatted
        // copy. createPictureData and insertSharedInfo both divide the tag by 1000 to send
        // seconds.
        sharingData.setTag(calendar.getTimeInMillis());
        LinearLayout sharingDataArea = layoutResourceId.findViewById(R.id.sharingDataArea);
        sharingDataArea.setOnClickListener(this);

        //区分
        sharingCategory = layoutResourceId.findViewById(R.id.sharingCategory);
        LinearLayout sharingCategoryArea = layoutResourceId.findViewById(R.id.sharingTypeArea);
        sharingCategoryArea.setOnClickListener(this);

        //画像情報の種類別
        LinearLayout sharingHospitalArea = layoutResourceId.findViewById(R.id.sharingHospitalArea);
        LinearLayout sharingHospitalEditArea = layoutResourceId.findViewById(R.id.sharingHospitalEditArea);
        // Type 0 shows the editable hospital field and type 1 shows the tappable picker row. Any
        // other type touches neither and leaves both hospital fields null.
        switch (this.pictureInfoType) {
            case 0: {
                // 病院名は編集可能
                sharingHospitalArea.setVisibility(View.GONE);
                sharingHospitalEditArea.setVisibility(View.VISIBLE);
                hospitalNameEditText = layoutResourceId.findViewById(R.id.sharingHospitalEditName);
            }
            break;
            case 1: {
                // 病院名は選択
                sharingHospitalArea.setVisibility(View.VISIBLE);
                sharingHospitalEditArea.setVisibility(View.GONE);
                hospitalName = layoutResourceId.findViewById(R.id.sharingHospitalName);
                // This is the same view as sharingHospitalArea. onClick recognises the click by
                // R.id.sharingHospitalArea and opens the hospital list.
                LinearLayout typeArea = layoutResourceId.findViewById(R.id.sharingHospitalArea);
                typeArea.setOnClickListener(this);
            }
            break;
            default:
                break;
        }

        // The generic R.id.button is the add-image button. onClick handles that id by clearing
        // targetItem and opening the register dialog.
        saveImageBtn = layoutResourceId.findViewById(R.id.button);
        saveImageBtn.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        saveImageBtn.setText(getString(R.string.Common_RegisterImage));
        saveImageBtn.setVisibility(View.VISIBLE);
        saveImageBtn.setOnClickListener(this);

        // The list is empty at this point, so adding starts enabled. The call also sets the
        // enabled colour and the listener again.
        enableSaveImageBtn(true);

        imageSection = layoutResourceId.findViewById(R.id.photographyListLayout);
        // Stays hidden until the first image is inserted. Every later list change recomputes it
        // from the item count.
        imageSection.setVisibility(View.GONE);

        //画像関係
        adapter = new SharedInfoImageListAdapter(activity, this, new ArrayList<PictureInfoImageItem>());
        adapter.notifyDataSetChanged();

        recyclerView = layoutResourceId.findViewById(R.id.photographyList);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(activity,
                        LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(
                linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Up to 20 rows keep their views cached, well above the five-image limit, so rows are not
        // rebound while scrolling.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.swapAdapter(adapter, true);

        //表示する要素数を指定し高さを算出
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The list height is fixed to the measured content height so every row is laid out at
        // once. updateRecyclerViewHeight repeats this after each list change.
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = recyclerView.getMeasuredHeight();
        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();
        adapter.notifyDataSetChanged();

        // This runs last so the snapshot captures the views' initial text and tag. Util.deepcopy
        // gives copySharedInfoItem its own copy, so later edits to sharedInfoItem do not change
        // it.
        this.sharedInfoItem = createSharedInfo(new PictureInfoItem());

        try {
            copySharedInfoItem = Util.deepcopy(sharedInfoItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return layoutResourceId;
    }

    /**
     * Below API 24 the permission result only sets a flag. The matching dialog appears here, once
     * MySosLifecycleHandler reports the app came back to the foreground. Only one flag is handled
     * per resume, in the order camera-required, register, change; any others wait for a later
     * resume.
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
     * プログレス表示
     *
     * @param execute true:実行 false:非実行
     */
    private void enableProgressBar(boolean execute) {

        if (null != progressbar) {

            progressbar.setVisibility(execute ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 選択画面呼び出し
     *
     * @param requestCode リクエスト
     * @param selectList  リスト
     */
    private void exeSelectItemActivity(int requestCode, ArrayList<SelectItem> selectList, String titleName) {

        Intent intent = new Intent(activity, SelectItemActivity.class);
        intent.putExtra("key_item_list", selectList);
        intent.putExtra("key_item_select_title_name", titleName);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 画像登録箇所の押下処理の入力チェック
     * @return ret true:空きあり false:空き無し
     */
    private boolean checkImageNumberRegistrations() {

        boolean ret = true;

        int imageCount = adapter.getImageItems().size();

        if (IMAGE_REGISTRATION_LIMIT == imageCount) {

            ret = false;
        }

        return ret;
    }

    /**
     *  画像登録ボタン制御
     * @param enabled true:活性 false非活性
     */
    private void enableSaveImageBtn(boolean enabled) {

        // Disabling also removes the listener, so the button cannot reach onClick while the list
        // is full. Enabling puts the listener back.
        if (enabled) {
            saveImageBtn.setOnClickListener(this);
            saveImageBtn.setClickable(true);
            saveImageBtn.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        } else {
            saveImageBtn.setOnClickListener(null);
            saveImageBtn.setClickable(false);
            saveImageBtn.setTextColor(getResources().getColor(R.color.common_text_color));
        }
    }

    /**
     * 写真セクションの表示制御
     * @param visible true:表示 false:非表示
     */
    private void setImageSectionVisibility(boolean visible) {

        if (null != imageSection) {

            imageSection.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * リストの存在チェック
     *
     * @return ret true:あり false:無し
     */
    private boolean checkPictureList() {

        // True when the adapter holds at least one row. It drives whether the header save view is
        // enabled.
        boolean ret = (0 < adapter.getItemCount());

        return ret;
    }

    /**
     * 保存ボタンの制御
     *
     * @param enabled ret true:活性化 false:非活性
     */
    private void enableSaveButton(boolean enabled) {

        // Guarded because rightTextView only exists after setSaveButton has run in
        // onActivityCreated.
        if (null != rightTextView) {

            if (enabled) {
                rightTextView.setEnabled(true);
                rightTextView.setClickable(true);
                rightTextView.setTextColor(activity.getResources().getColor(android.R.color.white));
            } else {
                rightTextView.setEnabled(false);
                rightTextView.setClickable(false);
                rightTextView.setTextColor(activity.getResources().getColor(R.color.common_text_color));
            }
        }
    }

    /**
     * タイトル設定
     */
    private void setHeaderTitle() {

        // Casts the host to PictureInfoAddActivity, so this fragment needs that activity. Types
        // other than 0 and 1 leave the title unchanged.
        if (null != this.activity) {
            switch(pictureInfoType) {
                case 0: {
                    ((PictureInfoAddActivity)activity).getHeaderTitle().setText(R.string.NewImageInformation);
                    break;
                }
                case 1: {
                    ((PictureInfoAddActivity)activity).getHeaderTitle().setText(R.string.Common_NewSharedInformation);
                    break;
                }
            }
        }
    }

    /**
     * 戻るボタン設定
     *
     */
    private void setRightTextView() {
        // Makes this fragment the listener for the host's back button. onClick routes that view's
        // id (img_back) to checkData.
        if(null != this.activity) {

            ((PictureInfoAddActivity)activity).getBackButton().setOnClickListener(this);
        }
    }

    /**
     * 保存ボタン設定
     *
     */
    private void setSaveButton() {

        if(null != this.activity) {
            // The save view starts disabled when there are no images, and the list-change methods
            // re-evaluate it afterwards.
            rightTextView = ((PictureInfoAddActivity)activity).getRightTextView();
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(R.string.Save);
            rightTextView.setOnClickListener(this);
            enableSaveButton(checkPictureList());
        }
    }

    /**
     *
     * ギャラリー起動
     */
    private void callGallery() {

        // Opens the system document picker limited to openable local images. The chosen Uri comes
        // back in data.getData() under REQUEST_MEDICINE_IMAGE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
    }

    /**
     * カメラ起動
     */
    private void callCamera() {
        // On API 24 and above the photo file sits in a subfolder of the app's external Pictures
        // directory and is shared through a FileProvider content Uri. Lower levels use a file Uri
        // from Common.getOutputFileName, and return without launching if that gives null. The file
        // name is the same for every capture.
        if (Build.VERSION.SDK_INT >= 24) {
            File photoDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
            photoDir.mkdirs();
            File photo = new File(photoDir.getPath(), "mysos_temp_image.png");
            tempImageUri = FileProvider.getUriForFile(activity, "net.elrivex.mysos.forme.provider", photo);
        } else {
            File tempImageFile = Common.getOutputFileName(activity, "mysos_temp_image.png");

            if (tempImageFile == null) {
                return;
            }

            tempImageUri = Uri.fromFile(tempImageFile);
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);

        // If no camera app can handle the intent, only a toast is shown and no result will arrive.
        if (captureIntent.resolveActivity(activity.getPackageManager()) == null) {

            Toast.makeText(activity, R.string.noApplications, Toast.LENGTH_SHORT).show();

        } else {
            //デバイス側のカメラアプリ：result
            startActivityForResult(captureIntent, REQUEST_MEDICINE_IMAGE);
        }
    }

    /**
     * 画像リスト追加
     *
     * @param pictureItem     　画像の１要素
     */
    public void insertSharedInfoImageItem(PictureInfoImageItem pictureItem) {

        // Appends only when the adapter does not already hold the item (indexOf is -1). The
        // height, section visibility and button states are refreshed in either case.
        if ((null != adapter) && (null != pictureItem)) {
            int index = adapter.indexOf(pictureItem);

            if (-1 == index) {
                adapter.items.add(pictureItem);

                // The new row is always the last index, so only that position is announced, then
                // the list scrolls to it.
                adapter.notifyItemInserted(adapter.items.size() - 1);
                if (null != recyclerView) {

                    recyclerView.smoothScrollToPosition(adapter.indexOf(pictureItem));
                }
            }

            updateRecyclerViewHeight();

            int imageCount = adapter.getItemCount();
            setImageSectionVisibility(imageCount > 0);
            // For example, after the fifth insert the limit check returns false and the add button
            // goes inactive, while save becomes active because the list is non-empty.
            enableSaveImageBtn(checkImageNumberRegistrations());
            enableSaveButton(checkPictureList());
        }
    }

    /**
     * 画像リスト更新
     *
     * @param pictureItem 更新する画像の１要素
     */
    public void updateSharedInfoImageItem(PictureInfoImageItem pictureItem) {
        // The caller has already changed the item's image strings in place, so this only asks the
        // adapter to rebind that row. The caller's targetItem and imageUri are then cleared, so
        // the next crop result appends.
        if ((null != adapter) && (null != pictureItem)) {
            int index = adapter.indexOf(pictureItem);

            if (-1 != index) {
                adapter.notifyItemChanged(index, pictureItem);
            }

            targetItem = null;
            imageUri = null;

            updateRecyclerViewHeight();

            int imageCount = adapter.getItemCount();
            setImageSectionVisibility(imageCount > 0);
            enableSaveImageBtn(checkImageNumberRegistrations());
            enableSaveButton(checkPictureList());
        }
    }

    /**
     * 画像リスト削除
     *
     */
    public void deleteSharedInfoImageItem() {
        // Removes the row at targetPosition, recorded when the row was tapped. It does nothing
        // unless a target item is set. Removing from a full list of five re-enables the add
        // button.
        if ((null != adapter) && (null != targetItem)) {
            adapter.getImageItems().remove(targetPosition);
            adapter.notifyDataSetChanged();

            targetItem = null;
            imageUri = null;

            updateRecyclerViewHeight();

            int imageCount = adapter.getItemCount();
            setImageSectionVisibility(imageCount > 0);
            enableSaveImageBtn(checkImageNumberRegistrations());
            enableSaveButton(checkPictureList());
        }
    }

    /**
     * 一覧の高さ再設定
     */
    private void updateRecyclerViewHeight() {

        // With no rows the height is not remeasured. The section is hidden by
        // setImageSectionVisibility in that case.
        if(0 < adapter.getItemCount()) {

            //表示する要素数を指定し高さを算出
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            params.height = recyclerView.getMeasuredHeight();
            recyclerView.setLayoutParams(params);
            recyclerView.requestLayout();
        }
    }

    /**
     * Picking runs in two steps. The gallery or camera result starts CropImageActivity, and the
     * crop result turns into encrypted image strings on a new or existing row. The two select-item
     * results just fill in the category or hospital text.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, @Nullable Intent data) {
        switch (reqCode) {
            //カメラ
            case REQUEST_MEDICINE_IMAGE:
                // On a cancelled capture or pick, the camera's temporary file is deleted if one
                // was set, and nothing else happens.
                if (resultCode != Activity.RESULT_OK) {
                    if (null != tempImageUri) {
                        FileUtil.deleteContentResolverFile(activity, tempImageUri);
                        tempImageUri = null;
                    }
                    return;
                }
                // The gallery returns its Uri in data. A camera capture written to EXTRA_OUTPUT
                // may return none, so tempImageUri is used then.
                Uri sourceUri = (data != null && data.getData() != null) ? data.getData() : tempImageUri;

                Intent cropIntent = new Intent(activity, CropImageActivity.class);
                cropIntent.putExtra("source.uri", sourceUri);
                // The crop screen gets the source under "source.uri" and free-form cropping under
                // the key "image_grop_mode". It returns under REQUEST_CROP_PICK.
                cropIntent.putExtra("image_grop_mode", CropImageView.CropMode.FREE);

                startActivityForResult(cropIntent, REQUEST_CROP_PICK);
                return;

            //資料選択画面：画像トリミング画面取得
            case REQUEST_CROP_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // On success the cropped file's Uri comes back under "crop.image.uri". It is
                    // kept in imageUri until the cleanup below.
                    imageUri = data.getExtras().getParcelable("crop.image.uri");

                    // The full image is resized by BitmapUtil, turned into bytes, encrypted with
                    // ENCRYPTION_KEY and Base64 encoded. If encryption returns null, the stored
                    // string stays empty.
                    Bitmap bitmapImage = BitmapUtil.resizeBitmap(activity, imageUri);

                    if (bitmapImage != null) {
                        String pictureOriginal = "";

                        //暗号化＆Base64エンコード
                        byte encryptedBitmap[] = Util.encryptFromByte(ENCRYPTION_KEY, BitmapUtil.getBytes(bitmapImage));

                        if (null != encryptedBitmap) {
                            pictureOriginal = Util.encodeBase64(encryptedBitmap);
                        }

                        // The thumbnail is decoded from the same Uri again, scaled with a 100 by
                        // 100 target, and then encrypted and encoded the same way as the full
                        // image.
                        Bitmap bitmapThumbnailImage = BitmapUtil.resizeBitmap(activity, imageUri);
                        bitmapThumbnailImage = BitmapUtil.resizeBitmap(bitmapThumbnailImage, 100, 100);

                        String pictureThumbnail = "";

                        //暗号化＆Base64エンコード
                        byte encryptedBitmapThumbnail[] = Util.encryptFromByte(ENCRYPTION_KEY, BitmapUtil.getBytes(bitmapThumbnailImage));

                        if (null != encryptedBitmapThumbnail) {
                            pictureThumbnail = Util.encodeBase64(encryptedBitmapThumbnail);
                        }

                        // With no target row, a new row is built with viewType 1 and type "0".
                        // Otherwise the tapped row keeps its id and only its two image strings are
                        // replaced.
                        if (null == targetItem) {

                            PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();

                            pictureInfoImageItem.setViewType(1);

                            //変更しなくても必須なのでセット
                            pictureInfoImageItem.setType("0");
                            pictureInfoImageItem.setPictureOriginal(pictureOriginal);
                            pictureInfoImageItem.setPictureThumbnail(pictureThumbnail);

                            insertSharedInfoImageItem(pictureInfoImageItem);
                        } else {

                            targetItem.setPictureOriginal(pictureOriginal);
                            targetItem.setPictureThumbnail(pictureThumbnail);
                            updateSharedInfoImageItem(targetItem);
                        }
                    }
                }

                // Runs after every crop result, successful or not. The temporary camera file is
                // removed through the content resolver, or through DocumentsContract for a
                // document Uri, and then the cropped file is removed. Any exception is only logged
                // so the fields still get cleared.
                try {
                    if (null != tempImageUri) {
                        if (!DocumentsContract.isDocumentUri(activity, tempImageUri)) {
                            FileUtil.deleteContentResolverFile(activity, tempImageUri);
                        } else {
                            FileUtil.deleteDocumentsContractFile(tempImageUri);
                        }
                    }

                    FileUtil.deleteDocumentsContractFile(imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tempImageUri = null;
                imageUri = null;
                return;
            //区分選択画面
            case REQUEST_ITEM_SELECT_TYPE: {

                if (Activity.RESULT_OK == resultCode) {

                    // The chosen item arrives as a Serializable under "key_intent_param". Its name
                    // becomes the category text, and an empty name puts the not-entered error back
                    // on the view.
                    SelectItem type = (SelectItem)data.getExtras().getSerializable("key_intent_param");

                    if (null != type) {
                        sharingCategory.setText(type.getItemName());

                        if (null != this.sharingCategory) {

                            this.sharingCategory.setError(null);

                            if(TextUtils.isEmpty(sharingCategory.getText().toString())) {

                                this.sharingCategory.setError(getString(R.string.Common_NotEntered));
                            }
                        }
                    }
                }
            }
            return;
            //医療機関選択画面
            case REQUEST_ITEM_SELECT_HOSPITAL: {

                if (Activity.RESULT_OK == resultCode) {

                    // The picked hospital name is written into the field that the current type
                    // uses: the edit field for 0 or the text view for 1.
                    SelectItem hospital = (SelectItem)data.getExtras().getSerializable("key_intent_param");

                    if (null != hospital) {
                        switch(pictureInfoType) {
                            case 0: {
                                hospitalNameEditText.setText(hospital.getItemName());
                                break;
                            }
                            case 1: {
                                hospitalName.setText(hospital.getItemName());
                                break;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * The host header is wired here rather than in onCreateView because it needs the attached
     * activity's views. setSaveButton must run before enableSaveButton can have any effect.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderTitle();
        setRightTextView();
        setSaveButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cached once on attach. Callbacks that arrive later use this reference.
        this.activity = getActivity();
    }

    /**
     * The clicked view is disabled at once and re-enabled after EXECUTABLE_INTERVAL, so a quick
     * second tap during that window is ignored.
     */
    @Override
    public void onClick(View view) {

        view.setEnabled(false);

        switch (view.getId()) {
            case R.id.img_back:
                checkData();
                break;
            case R.id.button:
                // Clearing the target makes the coming crop result append a new row. Without both
                // permissions, checkPermission asks for them with code 0, and the dialog follows
                // from onRequestPermissionsResult.
                targetItem = null;
                if (this.checkPermission(0)) {
                    showRegisterImageDialog();
                }
                break;
            case R.id.rightTextView:

                // Both types need a date and a category first. Type 0 sends at once, type 1 asks
                // for confirmation, and any other type does nothing.
                if (checkInputData()) {
                    switch (this.pictureInfoType) {
                        case 0:
                            execSetPictureApi(createPictureData());
                            break;
                        case 1:
                            showAddConfirmDialog();
                            break;
                    }
                }
                break;
            //日付エリアタッチ
            case R.id.sharingDataArea:
                // The picker opens on the stored date. The callback changes only year, month and
                // day, then refreshes both the shown text and the millisecond tag.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        sharingData.setText(Util.getFormattedDate(activity, Common.toApiDateString(calendar.getTime()), "yyyy/MM/dd"));
                        sharingData.setTag(calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            //医療機関エリアタッチ
            case R.id.sharingHospitalArea: {

                // The hospital list is built by Common.makeHospitalSelectItems and shown with the
                // medical-institution title. The pick returns under REQUEST_ITEM_SELECT_HOSPITAL.
                ArrayList<SelectItem> selectList = Common.makeHospitalSelectItems(activity);

                exeSelectItemActivity(REQUEST_ITEM_SELECT_HOSPITAL, selectList, getString(R.string.Common_MedicalInstitution));
            }
            break;
            //区分エリアタッチ
            case R.id.sharingTypeArea: {

                ArrayList<SelectItem> selectList = Common.makeTypeSelectItems(activity);

                exeSelectItemActivity(REQUEST_ITEM_SELECT_TYPE, selectList, getString(R.string.Common_Type));
            }
            break;
            default:
                break;
        }

        // Uses the current thread's looper, which is the main one during a click, to re-enable the
        // view. The listener is also attached to the view again.
        new Handler(Looper.myLooper()).postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * Adapter callback for a row's register action. Permission code 0 leads back to the register
     * dialog after a grant.
     */
    @Override
    public void onClickRegisterImage(View view, int position, PictureInfoImageItem item) {

        if (checkPermission(0)) {

            this.targetItem = item;
            this.targetPosition = position;
            Log.d(TAG, position + "");

            showRegisterImageDialog();
        }
    }

    /**
     * Adapter callback for a row's change action. Permission code 1 leads to the change dialog,
     * which also offers deletion.
     */
    @Override
    public void onClickUpdateImage(View view, int position, PictureInfoImageItem item) {

        if (checkPermission(1)) {

            this.targetItem = item;
            this.targetPosition = position;
            Log.d(TAG, position + "");

            showChangeImageDialog();
        }
    }

    /**
     * パーミッション許可済みチェック
     *
     * @param requestCode request permission code
     * @return true: permission on, false: permission off
     */
    private boolean checkPermission(int requestCode) {
        // If either camera or storage-write permission is missing, both are requested under the
        // given code and false is returned. With no activity attached it returns true.
        if ((getActivity() != null) && ((getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                || (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        return true;
    }

    /**
     * 写真登録
     *
     * @param pictureData 登録する写真情報
     */
    public void execSetPictureApi(PictureData pictureData) {

        // Shows progress and makes a new SetPictureApi for each send. Every outcome callback hides
        // the progress and deletes the request's temporary files.
        this.enableProgressBar(true);
        setPictureApi = new SetPictureApi(activity, this, true);
        setPictureApi.execSetPictureApi(pictureData, false);
    }

    @Override
    public void setPictureApiSuccessful(PictureData pictureData) {
        // insertSharedInfo runs first and already finishes the activity. The progress and file
        // cleanup follow it.
        insertSharedInfo(pictureData);

        enableProgressBar(false);
        deleteUploadFiles();
    }

    @Override
    public void setPictureApiResponseError(JSONObject jsonObject) {
        enableProgressBar(false);
        deleteUploadFiles();
        showErrorDialog();
    }

    @Override
    public void setPictureApiError(ErrorResponse errorResponse) {
        enableProgressBar(false);
        deleteUploadFiles();
        showErrorDialog();
    }

    @Override
    public void setPictureApiCancel(JSONObject jsonObject) {
        enableProgressBar(false);
        deleteUploadFiles();
    }

    /** Removes the temporary files the upload request created. */
    private void deleteUploadFiles() {
        // A failed cleanup is only logged, so it never interrupts the callback that called it.
        try {
            FileUtil.deleteFile(setPictureApi.webApi.tempFileList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写真登録後一覧に追加
     */
    private void insertSharedInfo(PictureData pictureData) {
        //種類
        pictureData.type = String.valueOf(this.pictureInfoType);
        //変更しなくても必須なのでセット
        pictureData.hospitalFlg = "0";
        //日付 (seconds, as sent and as the server's rows and the year query keep it)
        pictureData.date = String.valueOf(Long.parseLong(sharingData.getTag().toString()) / 1000);
        //区分
        pictureData.category = GetResourcesKeyValue.convCharToCode(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), sharingCategory.getText().toString());

        // Fills hospitalName from the field that matches the type, the same way as
        // createPictureData.
        switch(pictureInfoType) {
            case 0: {
                //病院
                pictureData.hospitalName = hospitalNameEditText.getText().toString();
                break;
            }
            case 1: {
                //病院
                pictureData.hospitalName = hospitalName.getText().toString();
                break;
            }
        }
        //科
        pictureData.department = "";

        // Server ids are copied onto the local rows by position, and only when the counts match.
        // For example, with 3 rows and 3 returned images, row i gets returned id i; with a
        // different count the rows keep their ids.
        List<PictureInfoImageItem> pictureInfoImageItemList = adapter.getImageItems();

        if (pictureInfoImageItemList.size() == pictureData.sharedInfoImageList.size()) {

            for (int i = 0; i < pictureInfoImageItemList.size(); i++) {

                pictureInfoImageItemList.get(i).setId(pictureData.sharedInfoImageList.get(i).getId());
            }
        }

        // Each row's Base64 image string is written to a file named after its id. The file path is
        // then encrypted and Base64 encoded and replaces the image string, so the database row
        // holds the encoded path rather than the image. If no file is created, the row keeps its
        // image string.
        if ((null != pictureInfoImageItemList)
                && (0 < pictureInfoImageItemList.size())) {

            //画像をファイルに保存し、そのパスを暗号化
            for (PictureInfoImageItem item : pictureInfoImageItemList) {

                File imageFile = FileUtil.createFile(activity, String.valueOf(item.getId()), item.getPictureOriginal());
                String filePath = imageFile != null ? imageFile.getPath() : null;

                if (!TextUtils.isEmpty(filePath)) {

                    //パス暗号化
                    byte encryptedPictureOriginal[] = Util.encryptFromByte(ENCRYPTION_KEY, filePath.getBytes());

                    String pictureOriginal = "";

                    if (null != encryptedPictureOriginal) {

                        pictureOriginal = Util.encodeBase64(encryptedPictureOriginal);
                    }

                    item.setPictureOriginal(pictureOriginal);
                }
            }
        }
        // This is the adapter's own list, so the rows changed above are the ones stored.
        pictureData.sharedInfoImageList = pictureInfoImageItemList;

        // The local insert happens before the result is set. The caller gets pictureData.id under
        // "key_intent_param" together with RESULT_OK.
        mySosDb.insertPictureInfo(mySosDb.createPictureInfoDto(activity, pictureData));

        // 戻り値あり
        Intent returnIntent = new Intent();
        returnIntent.putExtra("key_intent_param", pictureData.id);

        activity.setResult(Activity.RESULT_OK, returnIntent);
        appFinish();
    }

    /**
     * キャンセルダイアログ
     *
     */
    private void showCancelDialog(){

        // Shown when leaving with changes. The positive choice sets RESULT_CANCELED and closes.
        // The negative one only dismisses, so the user stays on the form.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.EndPictureDrugRegistration));
        dialogData.setMessage(getResources().getString(R.string.Common_NotSavedMassege));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle), (dialog, which) -> {

            activity.setResult(Activity.RESULT_CANCELED);
            appFinish();
        });

        dialogData.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dialogData.setCanceled(true);

        //ダイアログの表示
        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * エラーダイアログ
     *
     */
    private void showErrorDialog(){

        // A two-line server-error message with OK only. It is used by the response-error and error
        // callbacks.
        DialogData dialogData = new DialogData();

        StringBuilder sb = new StringBuilder(getString(R.string.SysServerErr));
        sb.append("\n");
        sb.append(getString(R.string.SysWave));

        dialogData.setMessage(sb.toString());
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);

        dialogData.setCanceled(true);

        //ダイアログの表示
        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * フラグメントの解放
     *
     */
    private void appFinish() {

        // フラグメントの解放
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment is removed from its manager before the host activity finishes.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();

        // The caller set the result (the new id, or a cancel) before.
        activity.finish();
    }

    /**
     * パーミッション要求結果
     *
     * @param requestCode  request permission code
     * @param permissions  required permissions
     * @param grantResults grant results for permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the low 16 bits are compared, so codes 0 and 1 match what checkPermission passed.
        // Code 0 leads to the register dialog and code 1 to the change dialog.
        switch (requestCode & 0xFFFF) {
            case 0:
                // Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE, in the order they were
                // requested. Both must be granted. On API 24 and above the dialog opens at once;
                // below, a flag defers it to onResume.
                if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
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
                if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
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
            default:
                break;
        }
    }

    /**
     * Explains that the camera permission is needed. It cannot be dismissed by tapping outside.
     * Its positive choice opens settings only when the host is a BaseFragmentActivity. Unlike the
     * other dialogs it uses the child fragment manager.
     */
    private void showCameraRequiredDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(R.string.SettingTitle_Camera));
        dialogData.setMessage(getString(R.string.Common_PhotosAlertMessage));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set),
                (dialog, i) -> {
                    if (activity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) activity).openSettings();
                    }
                });
        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
        dialogData.setCanceled(false);

        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.setCancelable(false);
        fragment.show(getChildFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dialog表示:写真登録
     *
     */
    private  void showRegisterImageDialog() {
        // Menu entries come from R.array.dialog_menu_register. registerImageListener maps index 0
        // to the gallery and index 1 to the camera.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Common_RegisterImage));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_register), registerImageListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);

        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.setTargetFragment(this, 100);
        fragment.show(getFragmentManager(), TAG);
    }
    //写真登録
    private  DialogInterface.OnClickListener registerImageListener = (dialog, which) -> {

        // Sets the PreferenceUtil external-app flag only for the two choices that start another
        // app.
        if(which == 0 || which == 1) {
            if(activity !=null)PreferenceUtil.setOpeningExternalAppFlag(activity,true);
        }

        switch (which) {
            case 0:
                callGallery();
                break;
            // カメラ起動
            case 1:
                callCamera();
                break;
            default:
                break;
        }
    };

    /**
     * Dialog表示:写真変更
     *
     */
    private  void showChangeImageDialog() {
        // The same as the register dialog but with R.array.dialog_menu_change. changeImageListener
        // adds index 2, which asks to delete the target row.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Common_ChangeImage));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_change), changeImageListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.setTargetFragment(this, 100);
        fragment.show(getFragmentManager(), TAG);
    }

    /**
     * Confirmation used only by type 1. Confirming builds and sends the data exactly as type 0
     * does right away.
     */
    private void showAddConfirmDialog(){

        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ShareInformationMessage));

        dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) ->
        {
            execSetPictureApi(createPictureData());
        });

        dialogData.setNegativeLabel(getResources().getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);

        //ダイアログの表示
        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    private PictureData createPictureData() {

        PictureData pictureData = new PictureData();
        // Id 0 marks a new record. hospitalFlg is "0" for type 1 and empty for type 0, and is not
        // set for other types.
        pictureData.id = 0;
        pictureData.type = String.valueOf(this.pictureInfoType);
        if (1 == this.pictureInfoType) {
            pictureData.hospitalFlg = "0";
        } else if(0 == this.pictureInfoType) {
            pictureData.hospitalFlg = "";
        }

        // The tag holds milliseconds. Any value above 2147500000 is taken as milliseconds and
        // divided by 1000; for example 1700000000000 becomes 1700000000. An empty tag sends 0.
        long date = 0 ;
        if (!TextUtils.isEmpty(sharingData.getTag().toString())) {
            date = Long.parseLong(sharingData.getTag().toString());

            // ミリ秒の場合は秒に変換
            if (date > 2147500000L) {
                date = date/1000;
            }
        }

        pictureData.date = String.valueOf(date);

        pictureData.category =GetResourcesKeyValue.convCharToCode(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), sharingCategory.getText().toString());

        switch(pictureInfoType) {
            case 0: {
                //病院
                pictureData.hospitalName = hospitalNameEditText.getText().toString();
                break;
            }
            case 1: {
                //病院
                pictureData.hospitalName = hospitalName.getText().toString();
                break;
            }
        }

        //科
        pictureData.department ="";
        //画像情報リスト
        pictureData.sharedInfoImageList = adapter.getImageItems();

        return pictureData;
    }

    /**
     * Confirming removes the row held in targetItem and targetPosition, which were set when the
     * row was tapped.
     */
    private void showDeleteConfirmDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.DeleteImageAlertTitle));

        dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialog, which) ->
        {
            deleteSharedInfoImageItem();
        });

        dialogData.setNegativeLabel(getResources().getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);

        //ダイアログの表示
        MySOSDialogFragment fragment = MySOSDialogFragment.newInstance(dialogData);
        fragment.show(getFragmentManager(), "");
    }

    //写真変更
    private  DialogInterface.OnClickListener changeImageListener = (dialog, which) -> {

        // Like the register listener, but index 2 goes to the delete confirmation instead of
        // launching another app.
        if(which == 0 || which == 1) {
            if(activity !=null)PreferenceUtil.setOpeningExternalAppFlag(activity,true);
        }

        switch (which) {
            case 0:
                callGallery();
                break;
            case 1:
                callCamera();
                break;
            case 2:
                showDeleteConfirmDialog();
                break;
            default:
                break;
        }
    };

    /**
     * Rebuilds the current state on a clone of sharedInfoItem and compares it with the snapshot
     * from onCreateView. If they match, it closes with RESULT_CANCELED; otherwise it asks before
     * discarding.
     */
    public void checkData() {
        //内容変更
        if(PictureInfoItem.checkObject(copySharedInfoItem, createSharedInfo(sharedInfoItem.clone()))) {

            activity.setResult(Activity.RESULT_CANCELED);
            appFinish();
        } else {
            showCancelDialog();
        }

    }

    /**
     * Overwrites the given item from the current views and returns that same object. The id and
     * hospitalFlg are set back to their own values, so they stay as they were. The image list is
     * the adapter's own list.
     */
    private PictureInfoItem createSharedInfo(PictureInfoItem item) {

        item.setViewType(1);
        item.setId(item.getId());
        item.setPictureInfoType(String.valueOf(pictureInfoType));
        item.setHospitalFlg(item.getHospitalFlg());
        item.setSharingDate(sharingData.getTag().toString());
        item.setCategory(sharingCategory.getText().toString());

        switch(pictureInfoType) {
            case 0: {
                //病院
            item.setHospitalName(hospitalNameEditText.getText().toString());
            break;
            }
            case 1: {
                //病院
                item.setHospitalName(hospitalName.getText().toString());
                break;
            }
        }

        //科
        item.setDepartment("");
        //画像情報リスト
        item.setSharedInfoImageList(adapter.getImageItems());

        return item;
    }

    /**
     * Checks only that the date text and the category text are non-empty, and puts the not-entered
     * error on each empty view. Both are checked, so both errors can show at once. The hospital
     * name is not checked.
     */
    private boolean checkInputData() {

        boolean result = true;

        if (null != sharingData) {

            sharingData.setError(null);

            if(TextUtils.isEmpty(sharingData.getText().toString())) {

                sharingData.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        if (null != sharingCategory) {

            sharingCategory.setError(null);

            if(TextUtils.isEmpty(sharingCategory.getText().toString())) {

                sharingCategory.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        return result;
    }
}
