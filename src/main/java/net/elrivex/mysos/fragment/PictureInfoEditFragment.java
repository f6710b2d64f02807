/*
 * Lets the user edit one stored picture record (date, category, hospital name, and up to five
 * images with comments), loaded from the local database by the key passed to newInstance.
 * onCreateView builds the form from that record and keeps a deep copy of it, so checkData can
 * compare the copy with the current inputs on back and ask before discarding changes. Added or
 * replaced images come from the gallery or the camera, pass through CropImageActivity, and are
 * held in the list items as encrypted, Base64-encoded bytes. The Done button sends everything
 * through SetPictureApi; its success callback writes each new or replaced image to a file, keeps
 * the encrypted file path in place of the image data, and saves the record locally. Deleting one
 * image or the whole record calls DelPictureItemApi or DelPictureApi first, and the database and
 * files change only in their success callbacks, after which the target PictureInfoDetailFragment
 * gets the result through its arguments and this fragment is popped.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.MySosLifecycleHandler;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.PictureInfoDetailActivity;
import net.elrivex.mysos.activity.SelectItemActivity;
import net.elrivex.mysos.adapter.SharedInfoImageListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.api.DelPictureApi;
import net.elrivex.mysos.network.api.DelPictureItemApi;
import net.elrivex.mysos.network.api.SetPictureApi;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.util.ViewUtil;
import net.elrivex.mysos.viewholder.MySOSViewHolder;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;
import net.elrivex.mysos.viewholder.PictureInfoItem;
import net.elrivex.mysos.viewholder.SelectItem;

import org.json.JSONObject;

/**
 * 編集
 */
public class PictureInfoEditFragment extends BaseFragment implements View.OnClickListener, SharedInfoImageListAdapter.ImageListEventListener, SetPictureApi.SetPictureApiCallback, DelPictureApi.DelPictureApiCallback, DelPictureItemApi.DelPictureItemApiCallback {
    /** TAG */
    private static final String TAG = "PictureInfoEditFragment";

    /** 医療機関選択処理の指示子 */
    public static final int REQUEST_ITEM_SELECT_HOSPITAL = 4;
    /** カテゴリ選択処理の指示子 */
    public static final int REQUEST_ITEM_SELECT_TYPE = 3;
    /**
     * Request code shared by the gallery picker and the camera. onActivityResult tells them apart
     * only by whether the result Intent carries a data URI; with no URI it falls back to
     * tempImageUri.
     */
    public static final int REQUEST_MEDICINE_IMAGE = 2;
    /**
     * Request code for CropImageActivity. Its result holds the cropped image URI under the extra
     * "crop.image.uri".
     */
    private static final int REQUEST_CROP_PICK = 1;
    private static final long FILE_DL_EXECUTABLE_INTERVAL = 1500;
    /**
     * Delay in milliseconds before onClick re-enables the clicked view, so a second tap within
     * that time hits a disabled view and is ignored.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * Upper bound on images per record. checkImageNumberRegistrations compares the adapter size
     * against it, and the add button is disabled once exactly this many are held.
     */
    public static final int IMAGE_REGISTRATION_LIMIT = 5;
    /**
     * Key passed to Util.encryptFromByte and Util.decryptToByte both for image bytes and for
     * stored file paths, so anything written with it here can only be read back here with the same
     * key.
     */
    private static final  String IMAGE_KEY = "REPLACE_WITH_KEY";

    /** カレンダー */
    private Calendar calendar;
    /** 日付 */
    private TextView sharingData;
    /** カテゴリ */
    private TextView sharingCategory;
    /**
     * Tappable hospital label, used only when pictureInfoType is 1. It stays null for type 0, so
     * every read of the hospital name switches on pictureInfoType first.
     */
    private TextView hospitalName;
    /**
     * Free-text hospital name, used only when pictureInfoType is 0, and null for type 1.
     */
    private EditText hospitalNameEditText;
    /** 画像追加ボタン */
    private Button imageAddButton;
    /** 画像削除ボタン */
    private Button imageDeleteButton;
    /**
     * Image list whose layout height is set to its measured height after each change by
     * updateRecyclerViewHeight.
     */
    private RecyclerView recyclerView;
    /**
     * Container of the image list; hidden whenever the adapter holds no images.
     */
    private LinearLayout imageSection;
    /**
     * Holds the live list of image items. getImageItems is the list that is uploaded, written to
     * the database and compared in checkData.
     */
    private SharedInfoImageListAdapter adapter;
    /**
     * Done button of the hosting PictureInfoDetailActivity header. It is null until setDoneButton
     * runs in onActivityCreated, so enableSaveButton does nothing before then.
     */
    private TextView rightTextView;

    /**
     * URI of the cropped image returned by CropImageActivity. It is cleared after the crop result
     * has been read and its file deleted.
     */
    private Uri imageUri;
    /**
     * Output URI given to the camera by callCamera. onActivityResult uses it when the result
     * carries no URI, and deletes the file behind it after a crop or a cancel.
     */
    private Uri tempImageUri;
    /** 画像選択位置 */
    private int targetPosition = 0;
    /** 選択された画像 */
    private PictureInfoImageItem targetItem;
    /**
     * Database handle, set in onCreateView before selectSharedInfo reads the record.
     */
    private MySosDb mySosDb;
    /**
     * Record as loaded from the database; its id goes into every API request and database update,
     * and its HospitalFlg decides which fields are locked.
     */
    private PictureInfoItem sharedInfoItem;
    /**
     * Deep copy of the loaded record taken before any edit. checkData compares against it, and the
     * discard dialog puts it back into sharedInfoItem.
     */
    private PictureInfoItem copySharedInfoItem;

    private DelPictureApi delPictureApi;
    /**
     * Kept as a field so deleteUploadFiles can reach the temporary files this request created,
     * from any of its callbacks.
     */
    private SetPictureApi setPictureApi;
    private DelPictureItemApi delPictureItemApi;
    /**
     * Image chosen for deletion in showLocalPictureConfirmDialog; deleteSharedInfoImageItem
     * removes this item and deletes its saved file.
     */
    private PictureInfoImageItem selectedItem;

    /**
     * While the bar is visible, checkData returns at once, so the back button does nothing during
     * a request.
     */
    private ProgressBar progressbar;
    /**
     * Parsed from the record: 0 shows the editable hospital field, 1 the selectable label, and any
     * other value shows neither and leaves hospitalName unset in requests.
     */
    private int pictureInfoType;
    /**
     * Set in onAttach from getActivity and used as the Context for dialogs, intents, resources and
     * database calls.
     */
    private Activity activity;
    /**
     * Set after an image is deleted on the server, so checkData writes "update" rather than
     * "cancel" into the detail fragment's arguments.
     */
    private boolean isUpdate = false; //詳細画面でリロードのフラッグ

    /**
     * The three flags below are set by onRequestPermissionsResult below Android N instead of
     * showing a dialog at once; onResume shows the matching dialog and clears the flag.
     */
    private boolean mCameraRequired = false;//カメラ権限が取れない場合
    private boolean mRegisterImage = false;//「画像登録」ダイアログだす準備
    private boolean mChangeImage = false;//「画像変更」ダイアログだす準備

    /**
     * Stores the record key under "key_intent_param" and sets the calling fragment as target with
     * request code 100; results later reach that target by rewriting its arguments.
     */
    public static PictureInfoEditFragment newInstance(Fragment targetFragment, String key) {
        PictureInfoEditFragment fragment = new PictureInfoEditFragment();
        fragment.setTargetFragment(targetFragment, 100);
        Bundle args = new Bundle();
        args.putString("key_intent_param", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the form in order: load the record, copy it, fill and lock fields, build the image
     * list, then size it and set the buttons; the copy must be taken before any field can change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picture_info_edit_view, container, false);
        progressbar = view.findViewById(R.id.progressbar);
        mySosDb = getMySosDb();

        /*引数のIDでDBからデータを取り出す*/
        sharedInfoItem = selectSharedInfo(getArguments().getString("key_intent_param"));
        // Created before any crop result can put entries into it.
        modItemSet = new HashMap<>();
        // If the deep copy fails, copySharedInfoItem stays null and the exception is only printed.
        try {
            copySharedInfoItem = Util.deepcopy(sharedInfoItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored date may be seconds or milliseconds: a value at or below 2147500000 is taken
        // as seconds, so 1600000000 becomes 1600000000000 ms, while a millisecond value such as
        // 1600000000000 is used unchanged.
        long date = Long.valueOf(sharedInfoItem.getSharingDate());
        if (date <= 2147500000L) {
            date = date * 1000L;
        }
        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(date);

        sharingData = view.findViewById(R.id.sharingData);
        String strDate = Util.getFormattedDate(activity, Common.toApiDateString(new Date(date)), "yyyy/MM/dd");
        sharingData.setText(strDate);
        // The tag keeps the stored raw value; the date picker later replaces it with milliseconds.
        // createPictureData, createSharedInfo and updateSharedInfo read this tag, not the shown
        // text.
        sharingData.setTag(sharedInfoItem.getSharingDate());
        // When HospitalFlg is "1", the date is shown in normal text color but disabled, and no
        // click listener is attached, so it cannot be changed.
        if ("1".equals(sharedInfoItem.getHospitalFlg())) {
            sharingData.setTextColor(activity.getResources().getColor(R.color.common_text_color));
            sharingData.setHintTextColor(activity.getResources().getColor(R.color.common_text_color));
            sharingData.setEnabled(false);
        } else {
            LinearLayout sharingDataArea = view.findViewById(R.id.sharingDataArea);
            sharingDataArea.setOnClickListener(this);
        }

        sharingCategory = view.findViewById(R.id.sharingCategory);
        sharingCategory.setText(sharedInfoItem.getCategory());
        // Same lock rule as the date: with HospitalFlg "1" the category area gets no listener.
        if ("1".equals(sharedInfoItem.getHospitalFlg())) {
            sharingCategory.setTextColor(activity.getResources().getColor(R.color.common_text_color));
            sharingCategory.setHintTextColor(activity.getResources().getColor(R.color.common_text_color));
            sharingCategory.setEnabled(false);
        } else {
            LinearLayout sharingTypeArea = view.findViewById(R.id.sharingTypeArea);
            sharingTypeArea.setOnClickListener(this);
        }

        LinearLayout sharingHospitalArea = view.findViewById(R.id.sharingHospitalArea);
        LinearLayout sharingHospitalEditArea = view.findViewById(R.id.sharingHospitalEditArea);
        // Integer.parseInt throws NumberFormatException if the stored type is not a number.
        pictureInfoType = Integer.parseInt(sharedInfoItem.getPictureInfoType());
        switch (pictureInfoType) {
            case 0: {
                sharingHospitalArea.setVisibility(View.GONE);
                sharingHospitalEditArea.setVisibility(View.VISIBLE);
                hospitalNameEditText = view.findViewById(R.id.sharingHospitalEditName);
                hospitalNameEditText.setText(sharedInfoItem.getHospitalName());
                break;
            }
            case 1: {
                sharingHospitalArea.setVisibility(View.VISIBLE);
                sharingHospitalEditArea.setVisibility(View.GONE);
                hospitalName = view.findViewById(R.id.sharingHospitalName);
                hospitalName.setText(sharedInfoItem.getHospitalName());
                // The hospital label follows the same HospitalFlg lock; the free-text field of
                // type 0 is never locked here.
                if ("1".equals(sharedInfoItem.getHospitalFlg())) {
                    hospitalName.setTextColor(activity.getResources().getColor(R.color.common_text_color));
                    hospitalName.setHintTextColor(activity.getResources().getColor(R.color.common_text_color));
                    hospitalName.setEnabled(false);
                } else {
                    sharingHospitalArea.setOnClickListener(this);
                }
                break;
            }
            default:
                break;
        }

        LinearLayout imageAddButtonLayout = view.findViewById(R.id.imageAddButtonLayout);
        // Both buttons are found by the same id R.id.button inside their own layouts. Only the add
        // button reaches onClick; the delete button has its own lambda.
        imageAddButton = imageAddButtonLayout.findViewById(R.id.button);
        imageAddButton.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        imageAddButton.setText(getString(R.string.Common_RegisterImage));
        imageAddButton.setVisibility(View.VISIBLE);
        imageAddButton.setOnClickListener(this);
        // Gives the add button its enabled look; the limit check at the end of onCreateView sets
        // its real state.
        enableSaveImageBtn(true);

        LinearLayout imageDeleteButtonLayout = view.findViewById(R.id.imageDeleteButtonLayout);
        imageDeleteButton = imageDeleteButtonLayout.findViewById(R.id.button);
        imageDeleteButton.setTextColor(getResources().getColor(R.color.holo_red_dark));
        imageDeleteButton.setText(getString(R.string.Common_DeleteImageInformation));
        imageDeleteButton.setVisibility(View.VISIBLE);
        // Deletes the whole record on the server after confirmation; local data changes only in
        // delPictureApiSuccessful.
        imageDeleteButton.setOnClickListener(view1 -> showDelServerPictureConfirmDialog());
        imageDeleteButton.setClickable(true);

        imageSection = view.findViewById(R.id.photographyListLayout);
        // Hidden first and shown again below when the adapter holds at least one image.
        imageSection.setVisibility(View.GONE);

        adapter = new SharedInfoImageListAdapter(activity, this, sharedInfoItem.getSharedInfoImageList());
        adapter.notifyDataSetChanged();

        recyclerView = view.findViewById(R.id.photographyList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.swapAdapter(adapter, true);
        // Measuring with UNSPECIFIED in both directions gives the height all rows need, and that
        // height is then set as the fixed layout height; updateRecyclerViewHeight repeats this
        // after each change.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = recyclerView.getMeasuredHeight();
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.requestLayout();
        adapter.notifyDataSetChanged();

        // rightTextView is still null here, so this enableSaveButton call has no effect;
        // setDoneButton repeats the check later.
        boolean registered = adapter.getItemCount() > 0;
        setImageSectionVisibility(registered);
        enableSaveButton(registered);

        // With five images the add button ends up disabled.
        enableSaveImageBtn(checkImageNumberRegistrations());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dialogs deferred by onRequestPermissionsResult are shown only when
        // MySosLifecycleHandler.isApplicationActiveBack is true. At most one is shown per resume,
        // the camera-required one first, and only its own flag is cleared.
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
     * Besides showing progress, the bar's visibility blocks checkData, so callers must hide it
     * again on every success, error and cancel path.
     */
    private void enableProgressBar(boolean enable) {
        if (null != progressbar) {
            int visibility;
            if (enable) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            progressbar.setVisibility(visibility);
        }
    }

    /**
     * Asks before deleting the whole record; the OK button calls execDelPictureApi with the record
     * id.
     */
    private void showDelServerPictureConfirmDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk), (dialogInterface, i) ->
                execDelPictureApi(sharedInfoItem.getId()));
        dialogData.setNegativeLabel(getResources().getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getFragmentManager(), "");
    }

    private void showLocalPictureConfirmDialog() {
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.DeleteImageAlertTitle));
        dialogData.setPositiveLabel(getResources().getString(R.string.ResultsImageDeleteConfirmOk),
                (dialogInterface, i) -> {
                    // Uses targetPosition, which onClickUpdateImage set when the change menu was
                    // opened, to pick the image to delete.
                    selectedItem =  adapter.getImageItems().get(targetPosition);
                    // An id of 0 marks an image added in this session and never uploaded, so it is
                    // only removed locally without an API call; any other id is deleted on the
                    // server first.
                    if (0 != selectedItem.getId()) {
                        // サーバに登録している画像を削除
                        enableProgressBar(true);
                        execDelPictureItemApi(String.valueOf(selectedItem.getId()));
                    } else {
                        deleteSharedInfoImageItem(false);
                    }
                });
        dialogData.setNegativeLabel(getResources().getString(R.string.ResultsImageDeleteConfirmCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getFragmentManager(), "");
    }

    /**
     * Opens SelectItemActivity with the given choices and title; the pick comes back in
     * onActivityResult as a SelectItem under "key_intent_param".
     */
    private void exeSelectItemActivity(int requestCode, ArrayList<SelectItem> itemList, String tltleName){
        Intent intent = new Intent(activity, SelectItemActivity.class);
        intent.putExtra("key_item_list", itemList);
        intent.putExtra("key_item_select_title_name", tltleName);
        startActivityForResult(intent, requestCode);
    }

    /** 画像の登録数が上限に達していないか判定する */
    private boolean checkImageNumberRegistrations(){
        // True while the count differs from the limit: 4 images gives true, 5 gives false.
        return adapter.getImageItems().size() != IMAGE_REGISTRATION_LIMIT;
    }

    /** 画像登録ボタン有効無効処理 */
    private void enableSaveImageBtn(boolean btnEnabled){
        // Listener and clickability are switched together, so a disabled button ignores taps
        // rather than only turning grey.
        if(btnEnabled) {
            imageAddButton.setOnClickListener(this);
            imageAddButton.setClickable(true);
            imageAddButton.setTextColor(getResources().getColor(R.color.holo_blue_dark));
        } else{
            imageAddButton.setOnClickListener(null);
            imageAddButton.setClickable(false);
            imageAddButton.setTextColor(getResources().getColor(R.color.common_text_color));
        }
    }

    private void setImageSectionVisibility(boolean visible) {
        if (null != imageSection) {
            int visibility;
            if (visible) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            imageSection.setVisibility(visibility);
        }
    }

    /**
     * Casts the host to PictureInfoDetailActivity; type 0 shows the image-information title, type
     * 1 the shared-information title, other types leave the header unchanged.
     */
    private void setHeaderTitle() {
        if (null != activity) {
            switch (pictureInfoType) {
                case 0: {
                    ((PictureInfoDetailActivity) activity).getHeaderTitle().setText(R.string.Common_EditImageInformation);
                    break;
                }
                case 1: {
                    ((PictureInfoDetailActivity) activity).getHeaderTitle().setText(R.string.Common_EditSharedInformation);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Attaches this fragment to the header's back button; onClick handles it under R.id.img_back
     * and runs checkData.
     */
    private void setRightTextView() {
        if (null != activity) {
            ((PictureInfoDetailActivity) activity).getBackButton().setOnClickListener(this);
        }
    }

    /**
     * Shows the header's right text as Done and routes it to onClick under R.id.rightTextView;
     * enableSaveButton starts working from here.
     */
    private void setDoneButton() {
        if (null != activity) {
            rightTextView = ((PictureInfoDetailActivity) activity).getRightTextView();
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(R.string.Common_Done);
            rightTextView.setOnClickListener(this);
            enableSaveButton(adapter.getItemCount() > 0);
        }
    }

    /** カメラ起動処理 */
    private void callCamera() {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File tempDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mysos");
            tempDir.mkdirs();
            file = new File(tempDir.getPath(), "mysos_temp_image.png");
            tempImageUri = FileProvider.getUriForFile(activity, "net.elrivex.mysos.forme.provider", file);
        } else {
            file = Common.getOutputFileName(activity, "mysos_temp_image.png");
            if(file == null) {
                return;
            }
            tempImageUri = Uri.fromFile(file);
        }
        // The camera is told to write to tempImageUri; onActivityResult uses that URI when the
        // result Intent carries no data URI.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
        // ActivityがResolveできるかチェック
        if (null == intent.resolveActivity(activity.getPackageManager())) {
            Toast.makeText(activity, R.string.noApplications, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
    }

    /** ギャラリー起動処理 */
    private void callGallery() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI that can be opened as
        // a stream, and EXTRA_LOCAL_ONLY asks for items on the device. The result arrives under
        // the camera's request code.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
    }

    //選択した画像を該当の位置へ挿入
    public void insertSharedInfoImageItem(PictureInfoImageItem targetItem){
        // Adds the item only when adapter.indexOf returns -1; in either case the height and
        // buttons are refreshed.
        if (null == adapter || null == targetItem) {
            return;
        }

        //すでにリストに存在しないか？
        int addPosition = adapter.indexOf(targetItem);
        if (-1 == addPosition) {
            // Appended at the end, so a new image always follows the existing ones.
            adapter.items.add(targetItem);
            adapter.notifyItemInserted(adapter.items.size()-1);

            if (null != recyclerView) {
                // 追加した場合、追加した位置にフォーカスを移動
                recyclerView.smoothScrollToPosition(adapter.indexOf(targetItem));
            }
        }

        updateRecyclerViewHeight();

        // 1つでも登録されていれば
        setImageSectionVisibility(adapter.getItemCount() > 0);
        // 画像登録が5枚満杯かどうかチェック
        enableSaveImageBtn(checkImageNumberRegistrations());
    }

    //選択した画像を該当の位置に置き換え
    public void updateSharedInfoImageItem(PictureInfoImageItem targetItem){
        // The crop result already changed the item in place, so only a change notification is
        // needed. The local targetPosition here hides the field of the same name.
        if (null == adapter || null == targetItem) {
            return;
        }

        // その項目が存在しているか
        int targetPosition = adapter.indexOf(targetItem);
        if (-1 != targetPosition) {
            adapter.notifyItemChanged(targetPosition, targetItem);
        }

        // Clearing targetItem makes the next crop result add a new image unless an item is chosen
        // again.
        this.targetItem = null;
        this.imageUri = null;

        updateRecyclerViewHeight();

        // 1つでも登録されていれば
        setImageSectionVisibility(adapter.getItemCount() > 0);
        // 画像登録が5枚満杯かどうかチェック
        enableSaveImageBtn(checkImageNumberRegistrations());
    }

    /**
     * Replaced images keyed by list position. A second replacement at the same position overwrites
     * the first, and the values are deep copies taken when the crop result was applied.
     */
    private Map<Integer, PictureInfoImageItem> modItemSet;//画像データ変更Set

    //選択した要素を該当の位置に削除
    public void deleteSharedInfoImageItem(boolean isUploaded){
        // Called with false for an image that was never uploaded and with true from
        // delPictureItemApiSuccessful. It returns early when targetItem is null; the item removed
        // is selectedItem, set by the confirmation dialog.
        if (null == adapter || null == targetItem) {
            return;
        }

        // 保存済みの画像ファイルを削除
        try {
            // For an image already on the server (id not 0), pictureOriginal holds a file path,
            // not image data. setPictureApiSuccessful wrote it as Util.encryptFromByte output,
            // then Base64. Here it is Base64 decoded and passed through Util.decryptToByte with
            // IMAGE_KEY to get the path back, and that file is deleted. A failure at any step is
            // logged and the list removal below still runs.
            String encodedData = selectedItem.getPictureOriginal();
            if (!TextUtils.isEmpty(encodedData) && 0 != selectedItem.getId()) {
                byte[] originalData = Util.decodeBse64(encodedData);
                if (null != originalData) {
                    byte[] pathData = Util.decryptToByte(IMAGE_KEY, originalData);
                    if (null != pathData) {
                        String path = new String(pathData);
                        Uri uri = Uri.parse(path);
                        File file = new File(uri.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // List.remove(Object) removes the first element equal to selectedItem.
        adapter.getImageItems().remove(selectedItem);
        adapter.notifyDataSetChanged();
        targetItem = null;
        imageUri = null;
        //詳細にも削除一致する要素があれば同じく削除、保存確認ダイアログ回避
        if(isUploaded) {
            if(sharedInfoItem != null &&sharedInfoItem.getSharedInfoImageList() != null && sharedInfoItem.getSharedInfoImageList().size() > 0) {
                sharedInfoItem.getSharedInfoImageList().remove(selectedItem);
            }

            //コピーにも同様の処理
            if(copySharedInfoItem != null && copySharedInfoItem.getSharedInfoImageList() != null && copySharedInfoItem.getSharedInfoImageList().size() > 0) {
                List<PictureInfoImageItem> imageList = copySharedInfoItem.getSharedInfoImageList();
                // The baseline copy holds distinct objects, so its image is found by id instead of
                // by equality.
                int removeIndex = 0;
                for(int i = 0; i < imageList.size(); i++) {
                    if(imageList.get(i).getId() == selectedItem.getId()) {
                        removeIndex = i;
                        break;
                    }
                }
                copySharedInfoItem.getSharedInfoImageList().remove(removeIndex);
            }
            isUpdate = true;
            // Passing false writes the database and returns before the detail fragment is
            // notified, so the screen stays open.
            updateSharedInfo(false, sharedInfoItem);//個別アップデート
        }

        updateRecyclerViewHeight();

        // 1つでも登録されていれば
        boolean registered = adapter.getItemCount() > 0;
        setImageSectionVisibility(registered);
        // 登録できれば
        setImageSectionVisibility(adapter.getItemCount() > 0);

        // Done is disabled once the last image is gone.
        enableSaveButton(registered);//登録ボタンのenable　判断となるもの
        enableSaveImageBtn(checkImageNumberRegistrations());//同じく
        // Hides the bar shown before execDelPictureItemApi; for the local-only path it was never
        // shown.
        enableProgressBar(false);
    }

    /**
     * Enabled and clickable are switched together with the text color; calls made before
     * setDoneButton do nothing because rightTextView is null then.
     */
    private void enableSaveButton(boolean enable) {
        if (null != rightTextView) {
            if (enable) {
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

    //要素変更時のリサイクラーView高さ変更
    private void updateRecyclerViewHeight() {
        // With an empty list the last fixed height is kept; the image section is hidden by the
        // callers instead.
        if (adapter.getItemCount() > 0) {
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = recyclerView.getMeasuredHeight();
            recyclerView.setLayoutParams(layoutParams);
            recyclerView.requestLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles four request codes: category pick, hospital pick, the gallery or camera result
        // that opens the cropper, and the crop result that stores the image.
        switch (requestCode) {
            case REQUEST_ITEM_SELECT_TYPE: {
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK return is expected to carry extras; data is read without a null
                    // check.
                    Bundle extras = data.getExtras();
                    SelectItem item = (SelectItem) extras.getSerializable("key_intent_param");
                    if (null != item) {
                        // Sets the picked category and marks the field as not entered only when
                        // the text is empty.
                        sharingCategory.setText(item.getItemName());
                        if (null != sharingCategory) {
                            sharingCategory.setError(null);
                            if (TextUtils.isEmpty(sharingCategory.getText().toString())) {
                                sharingCategory.setError(getString(R.string.Common_NotEntered));
                            }
                        }
                    }
                }
                break;
            }
            case REQUEST_ITEM_SELECT_HOSPITAL: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    SelectItem item = (SelectItem) extras.getSerializable("key_intent_param");
                    if (null != item) {
                        // The picked name goes to whichever hospital field the record type shows.
                        switch (pictureInfoType) {
                            case 0: {
                                hospitalNameEditText.setText(item.getItemName());
                                break;
                            }
                            case 1: {
                                hospitalName.setText(item.getItemName());
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                break;
            }

            case REQUEST_MEDICINE_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Starts from the camera's output URI and switches to the gallery's document
                    // URI when the result carries one.
                    Uri sourceUri = tempImageUri;
                    if (null != data && null != data.getData()) {
                        // The gallery returns the picked document in data. The camera returns no
                        // URI, so the output URI set in callCamera is used.
                        sourceUri = data.getData();
                    }

                    // Every picked image goes through free-form cropping before it is stored.
                    Intent intent = new Intent(activity, CropImageActivity.class);
                    intent.putExtra("source.uri", sourceUri);
                    intent.putExtra("image_grop_mode", CropImageView.CropMode.FREE);
                    startActivityForResult(intent, REQUEST_CROP_PICK);
                } else {
                    // On cancel the camera's temp file is deleted; for a gallery cancel
                    // tempImageUri is usually null.
                    if (null != tempImageUri) {
                        FileUtil.deleteContentResolverFile(activity, tempImageUri);
                        tempImageUri = null;
                    }
                }
                break;
            }

            case REQUEST_CROP_PICK: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // requireNonNull throws NullPointerException if the crop result has no extras.
                    imageUri = Objects.requireNonNull(bundle).getParcelable("crop.image.uri");
                    // If BitmapUtil.resizeBitmap returns null, no item is added or changed, but
                    // the file cleanup below still runs.
                    Bitmap originalBitmap = BitmapUtil.resizeBitmap(activity, imageUri);

                    if (null != originalBitmap) {
                        // Each field stays "" when its encryption returns null, and the item is
                        // still added or updated with that empty value.
                        String original = "";
                        String thumbnail = "";
                        byte[] sourceBytes;
                        byte[] encryptedBytes;
                        //画像データ暗号化
                        sourceBytes = Util.encryptFromByte(IMAGE_KEY, BitmapUtil.getBytes(originalBitmap));
                        if(sourceBytes != null ) {
                            //BASE64エンコード
                            original = Util.encodeBase64(sourceBytes);
                        }
                        // サムネイル
                        Bitmap thumbnailBitmap = BitmapUtil.resizeBitmap(originalBitmap, 200, 200);
                        encryptedBytes = Util.encryptFromByte(IMAGE_KEY, BitmapUtil.getBytes(thumbnailBitmap));
                        if(encryptedBytes != null ) {
                            thumbnail = Util.encodeBase64(encryptedBytes);
                        }

                        // targetItem is null after the register button cleared it, giving a new
                        // item; otherwise the item chosen from the list has its data replaced in
                        // place.
                        if(null == targetItem){
                            PictureInfoImageItem item = new PictureInfoImageItem();
                            item.setViewType(1);
                            item.setType("0");

                            item.setPictureOriginal(original);
                            item.setPictureThumbnail(thumbnail);
                            insertSharedInfoImageItem(item);
                        } else {
                            // 画像変更ボタンからの選択したファイル結果を処理
                            targetItem.setPictureOriginal(original);
                            targetItem.setPictureThumbnail(thumbnail);
                            try {
                                // Records the replaced item by position; setPictureApiSuccessful
                                // later finds it by id and writes its new data to a file.
                                modItemSet.put(targetPosition, Util.deepcopy(targetItem));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateSharedInfoImageItem(targetItem);
                        }
                    }
                }

                // Runs for every crop result, including a cancelled one. Only the camera's temp
                // image is held in tempImageUri; document URIs and content or file URIs need
                // different delete helpers.
                // The crop output is also deleted, since its data is now held in the item.
                try{
                    if (null != tempImageUri) {
                        if(!DocumentsContract.isDocumentUri(activity, tempImageUri)) {
                            FileUtil.deleteContentResolverFile(activity, tempImageUri);
                        } else {
                            FileUtil.deleteDocumentsContractFile(tempImageUri);
                        }
                    }
                    FileUtil.deleteDocumentsContractFile(imageUri);
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Done is enabled only while at least one image is held, whether or not the crop
                // succeeded.
                enableSaveButton(adapter.getItemCount() > 0);
                tempImageUri = null;
                imageUri = null;
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The header controls belong to the host activity, which must be a
        // PictureInfoDetailActivity or the casts in these three methods throw ClassCastException.
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle();
        setRightTextView();
        setDoneButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is taken from getActivity rather than from the context argument.
        this.activity = getActivity();
    }

    @Override
    public void onClick(View v) {
        //複数回処理る回避
        v.setEnabled(false);
        switch (v.getId()) {
            // 画像登録ボタン
            case R.id.button:
                // Clearing targetItem makes the coming crop result add a new image rather than
                // replace one.
                targetItem = null;
                // checkPermission(0) asks for missing permissions and returns false; the register
                // dialog then comes from onRequestPermissionsResult.
                if (checkPermission(0)) {
                    showRegisterImageDialog();
                }
                break;

            case R.id.img_back:
                checkData();
                break;

            case R.id.rightTextView:
                // Upload goes ahead only if every image of the loaded record has original data;
                // otherwise a dialog asks for all images to be downloaded and updated first.
                if (checkOriginalFile()) {
                    if (checkInputData()) {
                        // Input checks only cover date and category; a failed check leaves error
                        // marks on the fields and sends nothing.
                        PictureData pictureData = createPictureData();
                        execSetPictureApi(pictureData);
                    }
                } else {
                    showEditConfirmDialog();
                }
                break;

            case R.id.sharingDataArea:
                // The picked date replaces year, month and day in calendar while its time of day
                // stays; the tag then holds milliseconds, which createPictureData converts back to
                // seconds.
                new DatePickerDialog(activity, (view, year, monthOfYear, dayOfMonth) -> {
                    calendar.set(year, monthOfYear, dayOfMonth);
                    sharingData.setText(Util.getFormattedDate(activity, Common.toApiDateString(calendar.getTime()), "yyyy/MM/dd"));
                    sharingData.setTag(calendar.getTimeInMillis());
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;

            case R.id.sharingTypeArea: {
                exeSelectItemActivity(REQUEST_ITEM_SELECT_TYPE, Common.makeTypeSelectItems(activity), getString(R.string.Common_Type));
                break;
            }

            case R.id.sharingHospitalArea: {
                exeSelectItemActivity(REQUEST_ITEM_SELECT_HOSPITAL, Common.makeHospitalSelectItems(activity), getString(R.string.Common_MedicalInstitution));
                break;
            }

            default:
                break;
        }

        // Uses the looper of the calling thread, the UI thread for click events, so the view is
        // re-enabled on that thread.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);
        // Sets this fragment as the listener of the clicked view again after every click.
        v.setOnClickListener(this);
    }

    /** Permission監視処理 */
    private boolean checkPermission(int requestCode) {
        // Needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing, both are requested
        // with the given code (0 register, 1 change) and false is returned, so the caller waits
        // for onRequestPermissionsResult; with no activity it returns true.
        if (null != getActivity() && (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }
        return true;
    }

    /** オリジナル画像のチェック処理 */
    private boolean checkOriginalFile() {
        // Returns false as soon as any image of the loaded record has an empty original; for
        // example three images with the second empty gives false. A null record or list gives
        // true.
        if(sharedInfoItem != null && sharedInfoItem.getSharedInfoImageList() != null) {
            List<PictureInfoImageItem> list = sharedInfoItem.getSharedInfoImageList();
            for(PictureInfoImageItem obj : list) {
                if(TextUtils.isEmpty(obj.getPictureOriginal())) {
                    return false;
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /** ダイアログ 画像編集 */
    private void showEditConfirmDialog() {
        // Shown when Done is tapped while some loaded image has no original data; OK only closes
        // it.
        DialogData dialogData = new DialogData();
        dialogData.setMessage(getString(R.string.PleaseDownloadAndUpdateAllImages));
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /** 共有情報の登録/更新(API)のリクエストデータ生成 */
    private PictureData createPictureData() {
        PictureData data = new PictureData();
        // Integer.parseInt throws if the record id is not numeric.
        data.id = Integer.parseInt(sharedInfoItem.getId());
        data.type = String.valueOf(pictureInfoType);

        long date = 0;
        // The tag holds either the stored value or picker milliseconds. Values above 2147500000
        // are divided by 1000, so 1600000000000 becomes 1600000000, while a stored 1600000000 is
        // sent unchanged.
        if(!TextUtils.isEmpty(sharingData.getTag().toString())) {
            date = Long.parseLong(sharingData.getTag().toString());
            if (date > 2147500000L) {
                //ミリ秒を秒に変換
                date = date / 1000;
            }
        }
        data.date = String.valueOf(date);

        //Item文字値 → code変換
        data.category = GetResourcesKeyValue.convCharToCode(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), sharingCategory.getText().toString());
        switch (pictureInfoType) {
            case 0: {
                data.hospitalName = hospitalNameEditText.getText().toString();
                break;
            }
            case 1: {
                data.hospitalName = hospitalName.getText().toString();
                break;
            }
            default:
                break;
        }
        // Department is always sent empty here, while updateSharedInfo keeps the record's own
        // department in the database.
        data.department = "";

        List<PictureInfoImageItem> imageItems = adapter.getImageItems();
        for (int i = 0; i < imageItems.size(); i++) {
            PictureInfoImageItem item = imageItems.get(i);
            // The comment text lives in each row's EditText, so it is copied into the item at the
            // same position before sending.
            EditText commentText = ((MySOSViewHolder) recyclerView.findViewHolderForAdapterPosition(i)).itemView.findViewById(R.id.comment);
            if (null != commentText) {
                item.setComment(commentText.getText().toString());
            }
        }
        // The live adapter list is sent, so the copied comments remain on the items after the
        // request.
        data.sharedInfoImageList = imageItems;
        return data;
    }

    /** 共有情報の登録/更新(API) */
    public void execSetPictureApi(PictureData pictureData) {
        // Shown before the request and hidden in each callback; while visible it blocks checkData.
        enableProgressBar(true);
        setPictureApi = new SetPictureApi(activity, this, true);
        setPictureApi.execSetPictureApi(pictureData, false);
    }

    /** 共有情報の登録/更新(API)正常終了通知 */
    @Override
    public void setPictureApiSuccessful(PictureData pictureData) {
        // Pairs the response images with the local list by index, only when both lists have the
        // same size. A new image (id 0) gets a file named by the server id and, in place of its
        // data, the encrypted, Base64-encoded file path plus that id; a replaced image found in
        // modItemSet by id is handled the same way.
        try {
            // 登録・更新の場合はIDを取得し追加し、そのIDからディレクトリを作成するのでtryCatch
            if (null != pictureData && null != adapter) {
                List<PictureInfoImageItem> newList = pictureData.sharedInfoImageList;
                List<PictureInfoImageItem> dataList = adapter.getImageItems();
                // Example: local list [id 12, id 0] and response ids [12, 31]; index 0 is skipped
                // unless id 12 is in modItemSet, and index 1 is written to file "31" and gets id
                // 31.
                if (newList.size() == dataList.size()) {
                    for (int i = 0; i < dataList.size(); i++) {
                        PictureInfoImageItem item = dataList.get(i);
                        int dataId = item.getId();
                        if (dataId == 0) {
                            // 画像登録の場合
                            File file = FileUtil.createFile(activity, String.valueOf(newList.get(i).getId()), item.getPictureOriginal());
                            String filePath = file != null ? file.getPath() : null;
                            // If the file could not be created, the item keeps its image data and
                            // id 0, so updateSharedInfo leaves it out of the database.
                            if (!TextUtils.isEmpty(filePath)) {
                                byte[] paths = Util.encryptFromByte(IMAGE_KEY, filePath.getBytes());
                                if (null != paths) {
                                    item.setPictureOriginal(Util.encodeBase64(paths));
                                    item.setId(newList.get(i).getId());
                                }
                            }
                        } else {
                            // 画像変更の場合
                            if (null != modItemSet) {
                                // 選択した項目と一致しているかチェック
                                Iterator iterator = modItemSet.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry) iterator.next();
                                    PictureInfoImageItem pictureInfoImageItem = (PictureInfoImageItem) entry.getValue();
                                    // The stored copies keep their original ids, so matching by id
                                    // finds the replaced item; the position keys of modItemSet are
                                    // not used here.
                                    if (null != pictureInfoImageItem && pictureInfoImageItem.getId() == dataId) {
                                        File file = FileUtil.createFile(activity, String.valueOf(dataId), item.getPictureOriginal());
                                        String filePath = file != null ? file.getPath() : null;
                                        if (!TextUtils.isEmpty(filePath)) {
                                            byte[] paths = Util.encryptFromByte(IMAGE_KEY, filePath.getBytes());
                                            if (null != paths) {
                                                item.setPictureOriginal(Util.encodeBase64(paths));
                                                item.setId(newList.get(i).getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the file writing, but the record is still saved and the screen
            // closed below.
            e.printStackTrace();
        }
        // Passing true saves the record and then returns to the detail fragment.
        updateSharedInfo(true, sharedInfoItem);
        enableProgressBar(false);

        // Runs after the record is saved, on success as well as on every error and cancel path.
        deleteUploadFiles();
    }

    /** 共有情報の登録/更新(API)レスポンスありのエラー通知 */
    @Override
    public void setPictureApiResponseError(JSONObject response) {
        enableProgressBar(false);
        deleteUploadFiles();
        showErrorDialog();
    }

    /** 共有情報の登録/更新(API)レスポンスなしのエラー通知 */
    @Override
    public void setPictureApiError(ErrorResponse errorResponse) {
        enableProgressBar(false);
        deleteUploadFiles();
        showErrorDialog();
    }

    /** 共有情報の登録/更新(API)キャンセル通知 */
    @Override
    public void setPictureApiCancel(JSONObject cancel) {
        enableProgressBar(false);
        deleteUploadFiles();
    }

    /** Removes the temporary files the upload request created. */
    private void deleteUploadFiles() {
        try {
            // Any failure, such as a request that never created webApi, is only printed.
            FileUtil.deleteFile(setPictureApi.webApi.tempFileList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 共有画像の個別削除(API) */
    public void execDelPictureItemApi(String pictureId) {
        // The caller has already shown the progress bar; every callback except success hides it,
        // and success hides it at the end of deleteSharedInfoImageItem.
        delPictureItemApi = new DelPictureItemApi(activity, this, true);
        delPictureItemApi.execDelPictureItemApi(pictureId, false);
    }

    /** 共有画像の個別削除(API)正常終了通知 */
    @Override
    public void delPictureItemApiSuccessful() {
        // Removes the image locally, deletes its file and rewrites the database row, with
        // isUploaded true.
        deleteSharedInfoImageItem(true);
    }

    /** 共有画像の個別削除(API)レスポンスありのエラー通知 */
    @Override
    public void delPictureItemApiResponseError(JSONObject response) {
        enableProgressBar(false);
        showErrorDialog();
    }

    /**  共有画像の個別削除(API)レスポンスなしのエラー通知 */
    @Override
    public void delPictureItemApiError(ErrorResponse errorResponse) {
        enableProgressBar(false);
        showErrorDialog();
    }

    /** 共有画像の個別削除(API)キャンセル通知 */
    @Override
    public void delPictureItemApiCancel(JSONObject cancel) {
        enableProgressBar(false);
    }

    /** 共有情報の削除(API) */
    public void execDelPictureApi(String pictureId) {
        enableProgressBar(true);
        delPictureApi = new DelPictureApi(activity, this, true);
        delPictureApi.execDelPictureApi(pictureId, false);
    }

    /** 共有情報の削除(API)正常終了通知 */
    @Override
    public void delPictureApiSuccessful() {
        // Removes the record locally and leaves the screen only after the server confirmed the
        // delete.
        deleteSharedInfo();
        enableProgressBar(false);
    }

    /** 共有情報の削除(API)レスポンスありのエラー通知 */
    @Override
    public void delPictureApiResponseError(JSONObject response) {
        enableProgressBar(false);
        showErrorDialog();
    }

    /** 共有情報の削除(API)レスポンスなしのエラー通知 */
    @Override
    public void delPictureApiError(ErrorResponse errorResponse) {
        enableProgressBar(false);
        showErrorDialog();
    }

    /** 共有情報の削除(API)キャンセル通知 */
    @Override
    public void delPictureApiCancel(JSONObject cancel) {
        enableProgressBar(false);
    }

    /** 共有情報の削除 */
    private void deleteSharedInfo() {
        // Deletes the database row first, then each saved image file, and finally notifies the
        // detail fragment.
        List<String> deleteList = new ArrayList<>();
        deleteList.add(sharedInfoItem.getId());
        mySosDb.deletePictureInfo(deleteList);
        if(this.sharedInfoItem != null && this.sharedInfoItem.getSharedInfoImageList() != null && this.sharedInfoItem.getSharedInfoImageList().size() > 0) {
            for (PictureInfoImageItem item : this.sharedInfoItem.getSharedInfoImageList()) {
                try {
                    // Same path recovery as in deleteSharedInfoImageItem: Base64 decode,
                    // Util.decryptToByte with IMAGE_KEY, then delete the file. Items with id 0
                    // have no saved file and are skipped.
                    String encodedData = item.getPictureOriginal();
                    // Only items with a non-zero id have a saved file; the other items in the list
                    // have nothing to delete on disk.
                    if (!TextUtils.isEmpty(encodedData) && 0 != item.getId()) {
                        // 保存済みの画像ファイルを削除
                        byte[] originalData = Util.decodeBse64(encodedData);
                        if (null != originalData) {
                            byte[] pathData = Util.decryptToByte(IMAGE_KEY, originalData);
                            if (null != pathData) {
                                String path = new String(pathData);
                                Uri uri = Uri.parse(path);
                                File file = new File(uri.getPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Fragment targetFragment = getTargetFragment();
        // The detail fragment learns of the delete through "delete" set to true in its arguments;
        // RESULT_OK and the pop happen only when the target is a PictureInfoDetailFragment, so
        // with any other target the screen stays.
        if(targetFragment != null && targetFragment instanceof PictureInfoDetailFragment) {
            Bundle bundle = targetFragment.getArguments();
            bundle.putBoolean("delete", true);
            targetFragment.setArguments(bundle);
            activity.setResult(Activity.RESULT_OK);
            appFinish();
        }
    }

    /** 共有情報の更新 */
    private void updateSharedInfo(boolean isUploaded, PictureInfoItem sharedInfoItem) {
        // Builds the database row from the current inputs and the record's own type, flag and
        // department.
        PictureData data = new PictureData();
        data.id = Integer.parseInt(sharedInfoItem.getId());
        data.type = sharedInfoItem.getPictureInfoType();
        data.hospitalFlg = sharedInfoItem.getHospitalFlg();
        // Stores the raw tag string, which after a date pick is in milliseconds, unlike
        // createPictureData which sends seconds.
        data.date = sharingData.getTag().toString();
        data.category = GetResourcesKeyValue.convCharToCode(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), sharingCategory.getText().toString());
        switch (pictureInfoType) {
            case 0: {
                data.hospitalName = hospitalNameEditText.getText().toString();
                break;
            }
            case 1: {
                data.hospitalName = hospitalName.getText().toString();
                break;
            }
            default:
                break;
        }
        data.department = sharedInfoItem.getDepartment();

        List<PictureInfoImageItem> imageItems = adapter.getImageItems();
        // Only images with a non-zero id go into the row; with none, sharedInfoImageList stays
        // null.
        if(imageItems != null && imageItems.size() > 0) {
            for (PictureInfoImageItem item : imageItems) {
                if(item.getId() != 0) {
                    if (null == data.sharedInfoImageList) {
                        data.sharedInfoImageList = new ArrayList<PictureInfoImageItem>();
                    }
                    data.sharedInfoImageList.add(item);
                }
            }
        }

        mySosDb.updatePictureInfo(mySosDb.createPictureInfoDto(activity, data));

        // With isUploaded false the row is saved and the screen stays open.
        if (!isUploaded) {
            return;
        }

        Fragment targetFragment = getTargetFragment();
        if(targetFragment != null && targetFragment instanceof PictureInfoDetailFragment) {
            Bundle bundle = targetFragment.getArguments();
            // Tells the detail fragment which record to reload through "update" and
            // "key_intent_param", then sets RESULT_OK and pops this fragment.
            bundle.putBoolean("update", false);
            bundle.putString("key_intent_param", sharedInfoItem.getId());
            targetFragment.setArguments(bundle);
            activity.setResult(Activity.RESULT_OK);
            appFinish();
        }
    }

    /** ダイアログ 変更を破棄しますか？ */
    private void showCancelDialog() {
        // Ending discards the edits: sharedInfoItem is replaced by the baseline copy, the target
        // gets a new Bundle holding only the key, and the result is RESULT_CANCELED.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.EndPictureDrugRegistration));
        dialogData.setMessage(getResources().getString(R.string.Common_NotSavedMassege));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_endButtonTitle), (dialogInterface, i) -> {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null && targetFragment instanceof PictureInfoDetailFragment) {
                Bundle bundle = new Bundle();
                sharedInfoItem = copySharedInfoItem;

                bundle.putString("key_intent_param", sharedInfoItem.getId());
                targetFragment.setArguments(bundle);
            }
            activity.setResult(Activity.RESULT_CANCELED);
            getFragmentManager().popBackStack();
        });
        dialogData.setNegativeLabel(getResources().getString(R.string.Cancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getFragmentManager(), TAG);
    }

    /** ダイアログ エラー */
    private void showErrorDialog() {
        // Shared by the error callbacks of all three APIs; it only informs and changes no data.
        DialogData dialogData = new DialogData();
        dialogData.setMessage(new StringBuilder(getString(R.string.SysServerErr))
                .append("\n")
                .append(getString(R.string.SysWave)).toString());
        dialogData.setPositiveLabel(getResources().getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.show(getFragmentManager(), TAG);
    }

    /** 終了処理 */
    private void appFinish() {
        // 自身のFragmentをバックスタックから削除
        getFragmentManager().popBackStack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the low 16 bits are compared, so the cases match the codes 0 and 1 passed to
        // checkPermission.
        switch (requestCode & 0xffff) {
            case 0: {
                // パーミッションがあれば許可
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Android N以上の場合
                        showRegisterImageDialog();
                    } else {
                        // その他OSレベルの場合はonResume()でダイアログを表示
                        mRegisterImage = true;
                    }
                } else {
                    //パーミッションが取れない場合
                    //ダイアログ設定変更画面
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Android N以上の場合
                        showCameraRequiredDialog();
                    } else {
                        // その他OSレベルの場合はonResume()でダイアログを表示
                        mCameraRequired = true;
                    }
                }
                break;
            }
            case 1: {
                // パーミッションがあれば許可
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Android N以上の場合
                        showChangeImageDialog();
                    } else {
                        // その他OSレベルの場合はonResume()でダイアログを表示
                        mChangeImage = true;
                    }
                } else {
                    //パーミッションが取れない場合
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Android N以上の場合
                        showCameraRequiredDialog();
                    } else {
                        // その他OSレベルの場合はonResume()でダイアログを表示
                        mCameraRequired = true;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    //パーミッション許否の際のアラートダイアログ
    private void showCameraRequiredDialog() {
        // Cannot be cancelled and is shown through the child fragment manager; "Set" opens the
        // settings screen through BaseFragmentActivity, the other button only closes it.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(R.string.SettingTitle_Camera));
        dialogData.setMessage(getString(R.string.Common_PhotosAlertMessage));
        dialogData.setPositiveLabel(getResources().getString(R.string.Common_Set),
                (dialogInterface, i) -> {
                    if (activity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) activity).openSettings();
                    }
                });
        dialogData.setNegativeLabel(getResources().getString(R.string.Common_Notset), null);
        dialogData.setCanceled(false);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getChildFragmentManager(), "MySOSDialogFragment");
    }

    @Override
    public void onDestroyView() {
        // Cleans up the view tree before super.onDestroyView.
        ViewUtil.cleanupView(getView());
        super.onDestroyView();
    }

/* ---------------------以下 写真選択ダイアログ ----------------------- */
    @Override
    public void onClickRegisterImage(View v, int targetPosition, PictureInfoImageItem targetItem) {
        // Unlike the add button, this stores the chosen item and position, so the crop result
        // replaces that item; when permission is still missing, nothing is stored.
        if (checkPermission(0)) {
            this.targetItem = targetItem;
            this.targetPosition = targetPosition;
            showRegisterImageDialog();
        }
    }

    @Override
    public void onClickUpdateImage(View v, int targetPosition, PictureInfoImageItem targetItem) {
        // Images of a locked record (HospitalFlg "1") cannot be changed or deleted from the list.
        if (!"1".equals(sharedInfoItem.getHospitalFlg())) {
            if (checkPermission(1)) {
                this.targetItem = targetItem;
                this.targetPosition = targetPosition;
                showChangeImageDialog();
            }
        }
    }

    /**
     * Handles the register menu from R.array.dialog_menu_register: 0 opens the gallery, 1 the
     * camera, and other values do nothing.
     */
    private DialogInterface.OnClickListener registerImageListener = (dialogInterface, which) -> {
        if (which == 0 || which == 1) {
            if (null != activity) {
                // The external-app flag is set before launching either picker, and only for these
                // two choices.
                PreferenceUtil.setOpeningExternalAppFlag(activity, true);
            }
        }

        switch (which) {
            // ギャラリー
            case 0:
                callGallery();
                break;
            // カメラ
            case 1:
                callCamera();
                break;

            default:
                break;
        }
    };

    /**
     * Same as registerImageListener, plus choice 2, which asks before deleting the image at
     * targetPosition.
     */
    private DialogInterface.OnClickListener changeImageListener = (dialogInterface, which) -> {
        if (which == 0 || which == 1) {
            if (null != activity) {
                PreferenceUtil.setOpeningExternalAppFlag(activity, true);
            }
        }
        switch (which) {
            case 0:
                callGallery();
                break;
            case 1:
                callCamera();
                break;
            case 2:
                showLocalPictureConfirmDialog();
                break;

            default:
                break;
        }
    };

    /** 画像登録メニュー */
    private void showRegisterImageDialog() {
        // The menu items come from R.array.dialog_menu_register, and the Cancel button only closes
        // the dialog.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Common_RegisterImage));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_register), registerImageListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.setTargetFragment(this, 100);
        dialogFragment.show(getFragmentManager(), TAG);
    }

    /** 画像変更メニュー */
    private void showChangeImageDialog() {
        // Same layout as the register menu but with R.array.dialog_menu_change, whose third choice
        // leads to deletion.
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getResources().getString(R.string.Common_ChangeImage));
        dialogData.setItems(activity.getResources().getStringArray(R.array.dialog_menu_change), changeImageListener);
        dialogData.setPositiveLabel(getResources().getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialogFragment = MySOSDialogFragment.newInstance(dialogData);
        dialogFragment.setTargetFragment(this, 100);
        dialogFragment.show(getFragmentManager(), TAG);
    }

/* ---------------------以下 安定な画面遷移用 ----------------------- */
    public void checkData() {
        // Ignored while a request is running, so the screen is not left with a request pending.
        if (null != progressbar && progressbar.getVisibility() == View.VISIBLE) {
            return;
        }

        // Fills sharedInfoItem.clone() with the current inputs and compares it with the baseline
        // copy using PictureInfoItem.checkObject; true means nothing changed and the screen closes
        // without asking.
        PictureInfoItem pictureInfo = createSharedInfo(sharedInfoItem.clone());
        boolean bResult = PictureInfoItem.checkObject(copySharedInfoItem, pictureInfo);

        if (bResult) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null && targetFragment instanceof PictureInfoDetailFragment) {
                Bundle bundle = targetFragment.getArguments();
                // Both branches write false; which key is present tells the detail fragment
                // whether a single-image delete already updated the database.
                if(isUpdate) {
                    bundle.putBoolean("update", false);
                } else {
                    bundle.putBoolean("cancel", false);
                }
                bundle.putString("key_intent_param", sharedInfoItem.getId());
                targetFragment.setArguments(bundle);
                activity.setResult(Activity.RESULT_CANCELED);
                getFragmentManager().popBackStack();
            }
        } else {
            showCancelDialog();
        }
    }

    /** 変更有無の比較用に現在の入力値から共有情報を生成 */
    private PictureInfoItem createSharedInfo(PictureInfoItem pictureInfoItem) {
        // Fills only what the form shows; department is set to "" and the image list is the live
        // adapter list.
        pictureInfoItem.setViewType(1);
        pictureInfoItem.setId(pictureInfoItem.getId());
        pictureInfoItem.setHospitalFlg(pictureInfoItem.getHospitalFlg());
        pictureInfoItem.setSharingDate(sharingData.getTag().toString());
        pictureInfoItem.setCategory(sharingCategory.getText().toString());
        switch (pictureInfoType) {
            case 0: {
                pictureInfoItem.setHospitalName(hospitalNameEditText.getText().toString());
                break;
            }
            case 1: {
                pictureInfoItem.setHospitalName(hospitalName.getText().toString());
                break;
            }
            default:
                break;
        }
        pictureInfoItem.setDepartment("");
        pictureInfoItem.setSharedInfoImageList(adapter.getImageItems());
        return pictureInfoItem;
    }

    /** 入力データの検証 */
    private boolean checkInputData() {
        // Clears old error marks, then marks each empty field; both date and category are checked,
        // so all missing fields are shown at once.
        boolean result = true;
        if (null != sharingData) {
            sharingData.setError(null);
            if (TextUtils.isEmpty(sharingData.getText().toString())) {
                sharingData.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        if (null != sharingCategory) {
            sharingCategory.setError(null);
            if (TextUtils.isEmpty(sharingCategory.getText().toString())) {
                sharingCategory.setError(getString(R.string.Common_NotEntered));
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* ------DBから情報を取り出す------ */
    private PictureInfoItem selectSharedInfo(String sharingId) {
        // The database row holds five fixed image slots. A slot becomes an image item when its
        // original, thumbnail or comment is non-empty, in slot order; for example slots 1 and 3
        // filled give two items.
        PictureInfoDto dto = mySosDb.selectPictureInfo(sharingId);
        PictureInfoItem pictureInfoItem = new PictureInfoItem();
        pictureInfoItem.setViewType(1);
        pictureInfoItem.setId(dto.getId());
        pictureInfoItem.setPictureInfoType(dto.getPictureInfoType());
        pictureInfoItem.setHospitalFlg(dto.getHospitalFlg());
        pictureInfoItem.setSharingDate(dto.getDate());
        // Turns the stored category code into its display text through R.xml.sharing_category.
        pictureInfoItem.setCategory(GetResourcesKeyValue.convCodeToChar(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), dto.getCategory()));
        pictureInfoItem.setHospitalName(dto.getHospitalName());
        pictureInfoItem.setDepartment(dto.getDepartment());

        List<PictureInfoImageItem> sharedInfoImageList = new ArrayList<>();
        if (!android.text.TextUtils.isEmpty(dto.getPictureOriginal_1()) || !android.text.TextUtils.isEmpty(dto.getPictureThumbnail_1()) || !android.text.TextUtils.isEmpty(dto.getComment_1())) {
            PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
            pictureInfoImageItem.setViewType(1);
            // Integer.parseInt throws NumberFormatException if a filled slot has an empty or
            // non-numeric picture id.
            pictureInfoImageItem.setId(Integer.parseInt(dto.getPictureId_1()));
            pictureInfoImageItem.setType(dto.getPictureType_1());
            pictureInfoImageItem.setPictureOriginal(dto.getPictureOriginal_1());
            pictureInfoImageItem.setPictureThumbnail(dto.getPictureThumbnail_1());
            pictureInfoImageItem.setPdfFilePath(dto.getPdfFilePath_1());
            pictureInfoImageItem.setComment(dto.getComment_1());
            pictureInfoImageItem.setSize(dto.getSize_1());
            sharedInfoImageList.add(pictureInfoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(dto.getPictureOriginal_2()) || !android.text.TextUtils.isEmpty(dto.getPictureThumbnail_2()) || !android.text.TextUtils.isEmpty(dto.getComment_2())) {
            PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
            pictureInfoImageItem.setViewType(1);
            pictureInfoImageItem.setId(Integer.parseInt(dto.getPictureId_2()));
            pictureInfoImageItem.setType(dto.getPictureType_2());
            pictureInfoImageItem.setPictureOriginal(dto.getPictureOriginal_2());
            pictureInfoImageItem.setPictureThumbnail(dto.getPictureThumbnail_2());
            pictureInfoImageItem.setPdfFilePath(dto.getPdfFilePath_2());
            pictureInfoImageItem.setComment(dto.getComment_2());
            pictureInfoImageItem.setSize(dto.getSize_2());
            sharedInfoImageList.add(pictureInfoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(dto.getPictureOriginal_3()) || !android.text.TextUtils.isEmpty(dto.getPictureThumbnail_3()) || !android.text.TextUtils.isEmpty(dto.getComment_3())) {
            PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
            pictureInfoImageItem.setViewType(1);
            pictureInfoImageItem.setId(Integer.parseInt(dto.getPictureId_3()));
            pictureInfoImageItem.setType(dto.getPictureType_3());
            pictureInfoImageItem.setPictureOriginal(dto.getPictureOriginal_3());
            pictureInfoImageItem.setPictureThumbnail(dto.getPictureThumbnail_3());
            pictureInfoImageItem.setPdfFilePath(dto.getPdfFilePath_3());
            pictureInfoImageItem.setComment(dto.getComment_3());
            pictureInfoImageItem.setSize(dto.getSize_3());
            sharedInfoImageList.add(pictureInfoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(dto.getPictureOriginal_4()) || !android.text.TextUtils.isEmpty(dto.getPictureThumbnail_4()) || !android.text.TextUtils.isEmpty(dto.getComment_4())) {
            PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
            pictureInfoImageItem.setViewType(1);
            pictureInfoImageItem.setId(Integer.parseInt(dto.getPictureId_4()));
            pictureInfoImageItem.setType(dto.getPictureType_4());
            pictureInfoImageItem.setPictureOriginal(dto.getPictureOriginal_4());
            pictureInfoImageItem.setPictureThumbnail(dto.getPictureThumbnail_4());
            pictureInfoImageItem.setPdfFilePath(dto.getPdfFilePath_4());
            pictureInfoImageItem.setComment(dto.getComment_4());
            pictureInfoImageItem.setSize(dto.getSize_4());
            sharedInfoImageList.add(pictureInfoImageItem);
        }
        if (!android.text.TextUtils.isEmpty(dto.getPictureOriginal_5()) || !android.text.TextUtils.isEmpty(dto.getPictureThumbnail_5()) || !android.text.TextUtils.isEmpty(dto.getComment_5())) {
            PictureInfoImageItem pictureInfoImageItem = new PictureInfoImageItem();
            pictureInfoImageItem.setViewType(1);
            pictureInfoImageItem.setId(Integer.parseInt(dto.getPictureId_5()));
            pictureInfoImageItem.setType(dto.getPictureType_5());
            pictureInfoImageItem.setPictureOriginal(dto.getPictureOriginal_5());
            pictureInfoImageItem.setPictureThumbnail(dto.getPictureThumbnail_5());
            pictureInfoImageItem.setPdfFilePath(dto.getPdfFilePath_5());
            pictureInfoImageItem.setComment(dto.getComment_5());
            pictureInfoImageItem.setSize(dto.getSize_5());
            sharedInfoImageList.add(pictureInfoImageItem);
        }
        // This list becomes the adapter's data in onCreateView.
        pictureInfoItem.setSharedInfoImageList(sharedInfoImageList);
        return pictureInfoItem;
    }
}
