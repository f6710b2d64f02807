/*
 * Builds the medicine form shared by the add and edit screens. onCreateView fills the views and
 * the dose and dispense strings from medicine, which the subclass must set first;
 * onActivityCreated then wires the host activity's header title, back and save buttons to onClick.
 * Name, dose, dispense and photo are chosen on other screens, and their results come back through
 * onActivityResult. A photo goes from the camera or gallery through cropping and resizing, then
 * sets isImageChange. Save validates the name and passes createMedicine's filled copy of medicine
 * to the subclass, while Back compares such a copy with medicine. createMedicineData, toImagePath
 * and toDto turn an item into the API request, the stored file path and the table row.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.DispenseActivity;
import net.elrivex.mysos.activity.DoseActivity;
import net.elrivex.mysos.activity.MedicinePrescriptionActivity;
import net.elrivex.mysos.activity.MedicinePrescriptionDetailActivity;
import net.elrivex.mysos.activity.MedicineSelectionWebActivity;
import net.elrivex.mysos.activity.PrescriptionHistoryDetailActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.network.data.MedicineData;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.FileUtil;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;

/**
 * The input form of one prescription medicine, shared by MedicinePreAddFragment and
 * MedicinePreEditFragment: name (picked on the medicine search page), daily dose, usage,
 * dispensing amount, usage notes, comments and a photo. The subclass saves what createMedicine
 * collects; Back with unsaved input asks before leaving.
 */
public abstract class MedicinePreInputFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Milliseconds a tapped view stays disabled after onClick.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    private static final int REQUEST_MEDICINE_IMAGE = 2;
    private static final int REQUEST_CROP_PICK = 3;
    /**
     * onRequestPermissionsResult compares this against the low 16 bits of the code it receives.
     */
    private static final int REQUEST_PERMISSION_IMAGE = 0;

    /** Key of stored medicine images and of their file paths. */
    protected static final String ENCRYPTION_KEY = "YOUR_16_BYTE_KEY";

    /**
     * Set in onAttach, so it is available before onCreateView and every click handler.
     */
    protected Activity activity;
    protected MySosDb mySosDb;
    /** The medicine as it was when the screen opened (the saved state). */
    protected MedicineItem medicine;

    private TextView medicineNameTv;
    private TextView doseTv;
    private TextView dispenseTv;
    private EditText usageEt;
    private EditText usageInfoEt;
    private EditText medicinecommentEt;
    private EditText commentEt;
    private View imageSection;
    private View imageAddButton;
    private ImageView imageFileIv;
    /**
     * Amounts and units chosen on DoseActivity and DispenseActivity. They are kept apart because
     * the text views only show them joined, and a unit is emptied whenever its amount is empty.
     */
    private String dose = "";
    private String doseUnit = "";
    private String dispense = "";
    private String dispenseUnit = "";
    /**
     * The image passed between picker, camera and cropper: the camera's output file or the picked
     * document; null when no pick is in progress.
     */
    private Uri tempImageUri;
    /**
     * Set when a cropped photo is shown or the photo is deleted, and never reset on this screen,
     * so from then on createMedicine rebuilds image data on every call.
     */
    private boolean isImageChange;
    /**
     * True when the menu was opened from the shown photo; that menu adds delete as item 2.
     */
    private boolean isImageChangeMenu;

    /** The title of the header. */
    protected abstract int getTitleResId();

    /** Saves the (validated) input. */
    protected abstract void save(MedicineItem input);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medicine_pre_input_view, container, false);
        mySosDb = getMySosDb();

        medicineNameTv = view.findViewById(R.id.preMedicineName);
        doseTv = view.findViewById(R.id.preDose);
        dispenseTv = view.findViewById(R.id.preDispense);
        usageEt = view.findViewById(R.id.preUsage);
        usageInfoEt = view.findViewById(R.id.preUsageInfo);
        medicinecommentEt = view.findViewById(R.id.preMedicinecomment);
        commentEt = view.findViewById(R.id.preComment);
        imageSection = view.findViewById(R.id.preImageSection);
        imageAddButton = view.findViewById(R.id.preImageAddButton);
        imageFileIv = view.findViewById(R.id.preImageFile);

        // medicine must already be set by the subclass; the form starts from its values, which
        // checkData later compares against.
        medicineNameTv.setText(medicine.getMedicineName());
        dose = medicine.getDose();
        doseUnit = medicine.getDoseUnit();
        dispense = medicine.getDispense();
        dispenseUnit = medicine.getDispenseUnit();
        showAmount(doseTv, dose, doseUnit);
        showAmount(dispenseTv, dispense, dispenseUnit);
        usageEt.setText(medicine.getUsage());
        usageInfoEt.setText(medicine.getUsageInfo());
        medicinecommentEt.setText(medicine.getMedicinecomment());
        commentEt.setText(medicine.getComment());
        showStoredImage();

        // A medicine read from a prescription QR code keeps the name printed on it.
        if (1 == medicine.getQrFlg()) {
            // The name area gets no click listener here, so the search page cannot be opened for
            // this medicine.
            medicineNameTv.setEnabled(false);
        } else {
            view.findViewById(R.id.preMedicineNameArea).setOnClickListener(this);
        }
        view.findViewById(R.id.preDoseArea).setOnClickListener(this);
        view.findViewById(R.id.preDispenseArea).setOnClickListener(this);
        imageAddButton.setOnClickListener(this);
        imageSection.setOnClickListener(this);
        // Touching the scroll area hides the keyboard; returning false lets the scroll view still
        // scroll.
        view.findViewById(R.id.preScrollView).setOnTouchListener((v, event) -> {
            hideSoftInputFromWindow(activity);
            return false;
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each supported host exposes its header through different getters; on any other host all
        // three stay null and the header is left as it is.
        TextView title = null;
        ImageButton back = null;
        TextView save = null;
        if (activity instanceof MedicinePrescriptionActivity) {
            MedicinePrescriptionActivity host = (MedicinePrescriptionActivity) activity;
            title = host.getHeaderTitleTv();
            back = host.getCancelButtonIb();
            save = host.getNextButtonTv();
        } else if (activity instanceof PrescriptionHistoryDetailActivity) {
            PrescriptionHistoryDetailActivity host = (PrescriptionHistoryDetailActivity) activity;
            title = host.getHeaderTitle();
            back = host.getBackButton();
            save = host.getRightButton();
        } else if (activity instanceof MedicinePrescriptionDetailActivity) {
            MedicinePrescriptionDetailActivity host = (MedicinePrescriptionDetailActivity) activity;
            title = host.getHeaderTitle();
            back = host.getBackButton();
            save = host.getRightButton();
        }
        if (title != null) {
            title.setText(getTitleResId());
        }
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(this);
        }
        if (save != null) {
            save.setVisibility(View.VISIBLE);
            save.setText(R.string.Save);
            save.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The view is disabled for every branch, even a failed validation, and re-enabled by the
        // delayed post below.
        v.setEnabled(false);
        int id = v.getId();
        if (id == R.id.img_back) {
            checkData();
        } else if (id == R.id.rightTextView) {
            if (checkInputData()) {
                // A clone is filled, so medicine stays the unchanged baseline that checkData
                // compares with.
                save(createMedicine(medicine.clone()));
            }
        } else if (id == R.id.preMedicineNameArea) {
            Intent intent = new Intent(activity, MedicineSelectionWebActivity.class);
            // The current name is passed so the search page can start from it.
            intent.putExtra(MedicineSelectionWebActivity.KEY_INTENT_MEDICINE_NAME, medicineNameTv.getText().toString());
            intent.putExtra(MedicineSelectionWebActivity.KEY_INTENT_MEDICINE_KEY, MedicineSelectionWebActivity.KEY_MEDICINE_TYPE_1);
            startActivityForResult(intent, MedicineSelectionWebActivity.REQUEST_CODE_MEDICINE_SELECTION);
        } else if (id == R.id.preDoseArea) {
            Intent intent = new Intent(activity, DoseActivity.class);
            intent.putExtra(DoseActivity.KEY_DOSE, dose);
            intent.putExtra(DoseActivity.KEY_DOSE_UNIT, doseUnit);
            startActivityForResult(intent, DoseActivity.REQUEST_CODE_DOSE);
        } else if (id == R.id.preDispenseArea) {
            Intent intent = new Intent(activity, DispenseActivity.class);
            intent.putExtra(DispenseActivity.KEY_DISPENSE, dispense);
            intent.putExtra(DispenseActivity.KEY_DISPENSE_UNIT, dispenseUnit);
            startActivityForResult(intent, DispenseActivity.REQUEST_CODE_DISPENSE);
        } else if (id == R.id.preImageAddButton || id == R.id.preImageSection) {
            // Remembers which menu to show. If permission must be asked first,
            // onRequestPermissionsResult opens the menu later using this flag.
            isImageChangeMenu = id == R.id.preImageSection;
            if (checkCameraPermission()) {
                showImageMenu();
            }
        }
        // Drops repeated taps for a moment.
        new Handler(Looper.myLooper()).postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is handled on its own; a result other than RESULT_OK keeps the current
        // input, and only the image pick also cleans up.
        if (requestCode == MedicineSelectionWebActivity.REQUEST_CODE_MEDICINE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String name = data.getStringExtra(MedicineSelectionWebActivity.KEY_MEDICINE_SELECT_RESULT);
                // An empty result is ignored, so the form keeps its previous name.
                if (!TextUtils.isEmpty(name)) {
                    medicineNameTv.setText(name);
                    medicineNameTv.setError(null);
                }
            }
        } else if (requestCode == DoseActivity.REQUEST_CODE_DOSE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                dose = nonNull(data.getStringExtra(DoseActivity.KEY_DOSE));
                // An empty dose also clears the unit: a result of "" with unit "mg" leaves dose ""
                // and doseUnit "", so no unit is shown or saved without an amount.
                doseUnit = TextUtils.isEmpty(dose) ? "" : nonNull(data.getStringExtra(DoseActivity.KEY_DOSE_UNIT));
                showAmount(doseTv, dose, doseUnit);
            }
        } else if (requestCode == DispenseActivity.REQUEST_CODE_DISPENSE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                dispense = nonNull(data.getStringExtra(DispenseActivity.KEY_DISPENSE));
                dispenseUnit = TextUtils.isEmpty(dispense) ? "" : nonNull(data.getStringExtra(DispenseActivity.KEY_DISPENSE_UNIT));
                showAmount(dispenseTv, dispense, dispenseUnit);
            }
        } else if (requestCode == REQUEST_MEDICINE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery answers with the picked document; the camera wrote to tempImageUri.
                if (data != null && data.getData() != null) {
                    tempImageUri = data.getData();
                }
                // tempImageUri is the crop source; CropImageActivity reads it as source.uri and
                // crops in free mode.
                Intent intent = new Intent(activity, CropImageActivity.class);
                intent.putExtra("source.uri", tempImageUri);
                intent.putExtra("image_grop_mode", CropImageView.CropMode.FREE);
                startActivityForResult(intent, REQUEST_CROP_PICK);
            } else if (tempImageUri != null) {
                FileUtil.deleteContentResolverFile(activity, tempImageUri);
                tempImageUri = null;
            }
        } else if (requestCode == REQUEST_CROP_PICK) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                // The cropper's output file is read under crop.image.uri, resized into a bitmap,
                // then deleted whether or not decoding succeeded.
                Uri cropped = data.getExtras().getParcelable("crop.image.uri");
                Bitmap bitmap = BitmapUtil.resizeBitmap(activity, cropped);
                // A null bitmap leaves the shown photo and isImageChange unchanged.
                if (bitmap != null) {
                    showImage(bitmap);
                    isImageChange = true;
                }
                FileUtil.deleteDocumentsContractFile(cropped);
            }
            // A picked gallery document belongs to the user; only the camera's file is removed.
            if (tempImageUri != null && !DocumentsContract.isDocumentUri(activity, tempImageUri)) {
                FileUtil.deleteContentResolverFile(activity, tempImageUri);
            }
            // Cleared after every crop outcome, including a cancelled crop.
            tempImageUri = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode & 0xFFFF) != REQUEST_PERMISSION_IMAGE) {
            return;
        }
        // An empty grantResults array, as from an interrupted request, is handled as a denial and
        // shows the settings dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showImageMenu();
        } else {
            DialogData dialogData = new DialogData();
            dialogData.setTitle(getString(R.string.SettingTitle_Camera));
            dialogData.setMessage(getString(R.string.Common_PhotosAlertMessage));
            dialogData.setPositiveLabel(getString(R.string.Common_Set), (dialog, which) -> {
                // The settings screen opens only from a BaseFragmentActivity host; on any other
                // host the positive button does nothing more.
                if (activity instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) activity).openSettings();
                }
            });
            dialogData.setNegativeLabel(getString(R.string.Common_Notset), null);
            dialogData.setCanceled(false);
            MySOSDialogFragment.newInstance(dialogData).show(getChildFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
        }
    }

    /**
     * Back: leaves at once when nothing was changed, otherwise asks first.
     */
    public void checkData() {
        // The check runs on a clone filled by createMedicine, so pressing Back never alters
        // medicine itself; isImageChange adds the photo, which the fields alone cannot show.
        if (MedicineItem.checkObject(medicine, createMedicine(medicine.clone()), isImageChange)) {
            leave();
        } else {
            DialogData dialogData = new DialogData();
            dialogData.setTitle(getString(R.string.Medicine_EndDrugRegistration));
            dialogData.setMessage(getString(R.string.Common_NotSavedMassege));
            // Confirming leaves without saving; the input is dropped.
            dialogData.setPositiveLabel(getString(R.string.Common_endButtonTitle), (dialog, which) -> leave());
            dialogData.setNegativeLabel(getString(R.string.Cancel), null);
            dialogData.setCanceled(true);
            MySOSDialogFragment.newInstance(dialogData).show(getFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
        }
    }

    /** Returns to the screen this one was opened from. */
    protected void leave() {
        // The keyboard is hidden before the pop, so it does not stay open over the previous
        // screen.
        hideSoftInputFromWindow(activity);
        getFragmentManager().popBackStack();
    }

    /**
     * Copies the input into item. A new photo is held as encrypted image bytes, Base64; a removed
     * photo leaves no image data; an untouched photo keeps the stored value.
     */
    protected MedicineItem createMedicine(MedicineItem item) {
        item.setMedicineName(medicineNameTv.getText().toString());
        item.setDose(dose);
        item.setDoseUnit(doseUnit);
        item.setUsage(usageEt.getText().toString());
        item.setDispense(dispense);
        item.setDispenseUnit(dispenseUnit);
        item.setUsageInfo(usageInfoEt.getText().toString());
        item.setMedicinecomment(medicinecommentEt.getText().toString());
        item.setComment(commentEt.getText().toString());
        // Image data is rebuilt only after a photo change. It is first emptied, so a deleted
        // photo, a non-bitmap drawable or a failed encryption all yield empty data.
        if (isImageChange) {
            item.setImageData("");
            if (imageSection.getVisibility() == View.VISIBLE && imageFileIv.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) imageFileIv.getDrawable()).getBitmap();
                // The shown bitmap is the source, so what is saved is the resized crop, not the
                // original picture.
                byte[] encrypted = bitmap == null ? null : Util.encryptFromByte(ENCRYPTION_KEY, BitmapUtil.getBytes(bitmap));
                if (encrypted != null) {
                    item.setImageData(Util.encodeBase64(encrypted));
                }
            }
        }
        return item;
    }

    /** Whether the photo was replaced or removed on this screen. */
    protected boolean isImageChange() {
        return isImageChange;
    }

    /**
     * The request for the medicine API. A new photo (image bytes) is written to fileName and sent
     * as the encrypted path of that file, as the API reads it; a stored photo is already a path.
     */
    protected MedicineData createMedicineData(MedicineItem item, int prescriptionId, String fileName) {
        MedicineData data = new MedicineData();
        data.id = item.getId();
        data.prescriptionId = prescriptionId;
        // Text fields go through MySosDb.convertString, the same as in toDto, so the request and
        // the local row match.
        data.name = MySosDb.convertString(item.getMedicineName());
        data.dose = MySosDb.convertString(item.getDose());
        data.doseUnit = MySosDb.convertString(item.getDoseUnit());
        data.usage = MySosDb.convertString(item.getUsage());
        data.dispense = MySosDb.convertString(item.getDispense());
        data.dispenseUnit = MySosDb.convertString(item.getDispenseUnit());
        data.usageInfo = MySosDb.convertString(item.getUsageInfo());
        data.medicinecomment = MySosDb.convertString(item.getMedicinecomment());
        data.comment = MySosDb.convertString(item.getComment());
        // Relies on isImageChange agreeing with the item: an item filled by createMedicine holds
        // image bytes only while the flag is set, and a path otherwise.
        data.imageData = isImageChange ? toImagePath(item.getImageData(), fileName) : MySosDb.convertString(item.getImageData());
        return data;
    }

    /**
     * Writes encrypted image bytes (Base64) to the picture file fileName and returns that file's
     * path, encrypted and Base64, the form the medicine table keeps; "" without an image.
     */
    protected String toImagePath(String imageData, String fileName) {
        // Empty image data, as after a deleted photo, returns "" and writes no file.
        if (TextUtils.isEmpty(imageData)) {
            return "";
        }
        // The Base64 image data goes to FileUtil.createFile unchanged; a null file also gives "".
        File file = FileUtil.createFile(activity, fileName, imageData);
        // The path is encrypted with the image key and Base64-encoded, the form showStoredImage
        // reverses.
        byte[] path = file == null ? null : Util.encryptFromByte(ENCRYPTION_KEY, file.getPath().getBytes());
        return path == null ? "" : Util.encodeBase64(path);
    }

    /** The medicine table row of item. */
    protected MedicineDto toDto(MedicineItem item) {
        MedicineDto dto = new MedicineDto();
        // The user id comes from the stored preferences, not from the item.
        dto.setUserId(PreferenceUtil.getUserId(activity));
        dto.setId(item.getId());
        dto.setQrFlg(item.getQrFlg());
        dto.setPrescriptionId(item.getPrescriptionId());
        dto.setRp(item.getRp());
        dto.setMedicineName(MySosDb.convertString(item.getMedicineName()));
        dto.setDose(MySosDb.convertString(item.getDose()));
        dto.setDoseUnit(MySosDb.convertString(item.getDoseUnit()));
        dto.setUsage(MySosDb.convertString(item.getUsage()));
        dto.setUsageInfo(MySosDb.convertString(item.getUsageInfo()));
        dto.setMedicinecomment(MySosDb.convertString(item.getMedicinecomment()));
        dto.setDispense(MySosDb.convertString(item.getDispense()));
        dto.setDispenseUnit(MySosDb.convertString(item.getDispenseUnit()));
        dto.setComment(MySosDb.convertString(item.getComment()));
        // Stored as given, so image data must already be the stored path; the edit screen converts
        // a changed photo before calling this.
        dto.setImageData(MySosDb.convertString(item.getImageData()));
        return dto;
    }

    /** Shows a server or network failure; the input stays for another try. */
    protected void showErrorDialog() {
        DialogData dialogData = new DialogData();
        // The two messages are joined on separate lines; the input is kept so the user can save
        // again.
        dialogData.setMessage(getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave));
        dialogData.setPositiveLabel(getString(R.string.OK), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment.newInstance(dialogData).show(getFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the screen stops, not only on leave.
        hideSoftInputFromWindow(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the shown bitmap when the fragment is destroyed.
        BitmapUtil.releaseResources(imageFileIv);
    }

    private boolean checkInputData() {
        // The old error is cleared first, so a name picked since then loses the marker. The name
        // is the only required field.
        medicineNameTv.setError(null);
        if (TextUtils.isEmpty(medicineNameTv.getText().toString())) {
            medicineNameTv.setError(getString(R.string.Common_NotEntered));
            return false;
        }
        return true;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /** Shows an amount with its unit, e.g. "2" and "mg" as "2mg". */
    private static void showAmount(TextView view, String amount, String unit) {
        // "2" with "mg" shows "2mg", "2" with a null unit shows "2", and an empty amount shows ""
        // whatever the unit.
        view.setText(TextUtils.isEmpty(amount) ? "" : amount + nonNull(unit));
    }

    /** Shows the stored photo: its data is the encrypted path of the picture file. */
    private void showStoredImage() {
        Bitmap bitmap = null;
        // Reverses toImagePath: Base64 decode, decrypt, then read the path.
        // Uri.parse(...).getPath() accepts both a bare path and a file URI.
        byte[] encrypted = TextUtils.isEmpty(medicine.getImageData()) ? null : Util.decodeBse64(medicine.getImageData());
        byte[] path = encrypted == null ? null : Util.decryptToByte(ENCRYPTION_KEY, encrypted);
        if (path != null) {
            String file = Uri.parse(new String(path)).getPath();
            // A missing file, or any step that yields null, falls back to showing the add button.
            if (file != null && new File(file).exists()) {
                bitmap = BitmapFactory.decodeFile(file);
            }
        }
        if (bitmap != null) {
            showImage(bitmap);
        } else {
            imageSection.setVisibility(View.GONE);
            imageAddButton.setVisibility(View.VISIBLE);
        }
    }

    private void showImage(Bitmap bitmap) {
        // The photo section and the add button are never visible together.
        imageFileIv.setImageBitmap(bitmap);
        imageSection.setVisibility(View.VISIBLE);
        imageAddButton.setVisibility(View.GONE);
    }

    private boolean checkCameraPermission() {
        // Only the camera permission is checked, even though the menu also offers the gallery.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returning false makes the menu wait for onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_IMAGE);
        return false;
    }

    /** Gallery / camera, and for a shown photo also delete. */
    private void showImageMenu() {
        DialogData dialogData = new DialogData();
        dialogData.setTitle(getString(isImageChangeMenu ? R.string.Common_ChangeImage : R.string.Common_RegisterImage));
        // The array order must match imageMenuListener: item 0 is the gallery, 1 the camera, and 2
        // delete in the change menu.
        dialogData.setItems(getResources().getStringArray(isImageChangeMenu ? R.array.dialog_menu_change : R.array.dialog_menu_register), imageMenuListener);
        dialogData.setPositiveLabel(getString(R.string.ComCancel), null);
        dialogData.setCanceled(true);
        MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(dialogData);
        dialog.setTargetFragment(this, 100);
        dialog.show(getFragmentManager(), MySOSDialogFragment.TAG_DIALOG);
    }

    private final DialogInterface.OnClickListener imageMenuListener = (dialog, which) -> {
        if (which == 0 || which == 1) {
            // Leaving for the gallery or camera is not a return from the background.
            PreferenceUtil.setOpeningExternalAppFlag(activity, true);
        }
        if (which == 0) {
            // The picked document URI is recognised in the crop branch by isDocumentUri and is not
            // deleted; EXTRA_LOCAL_ONLY limits the picker to images on the device.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
        } else if (which == 1) {
            // The camera writes to a fixed temporary name in the app's external pictures folder,
            // shared through the FileProvider authority so the camera app can write there; a new
            // capture replaces the last one.
            File directory = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), FileUtil.FOLDER_NAME);
            directory.mkdirs();
            tempImageUri = FileProvider.getUriForFile(activity, "net.elrivex.mysos.forme.provider",
                    new File(directory, CropImageActivity.FILENAME_CROP_PICTURE_TEMP));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
            // With no camera app installed, a toast is shown instead of starting the capture.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                Toast.makeText(activity, R.string.noApplications, Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(intent, REQUEST_MEDICINE_IMAGE);
            }
        } else if (which == 2 && isImageChangeMenu) {
            // Clears the photo; because isImageChange is set, createMedicine then stores empty
            // image data.
            BitmapUtil.releaseResources(imageFileIv);
            imageFileIv.setImageDrawable(null);
            imageSection.setVisibility(View.GONE);
            imageAddButton.setVisibility(View.VISIBLE);
            isImageChange = true;
        }
    };
}
