/*
 * Shows one prescription medicine from a serialized MedicineItem argument: its name, dose, usage,
 * amount dispensed, notes, comment and an optional image. The host may be
 * MedicinePrescriptionDetailActivity or PrescriptionHistoryDetailActivity, and onAttach, the
 * header setters and appFinish branch on which one it is. Edit pushes MedicinePreEditFragment.
 * Delete confirms, calls DelMedicineApi, and on success removes the database row and sets
 * RESULT_OK. In the prescription host, appFinish then finishes the activity. In the history host,
 * it pops the back stack and first writes the deletion into the target fragment's arguments when
 * that target is a history detail or history edit fragment.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.MedicinePrescriptionDetailActivity;
import net.elrivex.mysos.activity.PrescriptionHistoryDetailActivity;
import net.elrivex.mysos.adapter.MedicineListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dialog.data.DialogData;
import net.elrivex.mysos.network.api.DelMedicineApi;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.BitmapUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MedicineItem;

import org.json.JSONObject;

/**
 * 処方薬詳細
 */
public class MedicinePreDetailFragment extends BaseFragment implements
        MedicineListAdapter.MedicineEventListener,
        View.OnClickListener,
        DelMedicineApi.DelMedicineApiCallback {

    /**
     * Used as the back-stack tag when the edit fragment replaces this one.
     */
    public static final String TAG = "MedicinePreDetailFragment";
    /**
     * Block multiple touches.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * Set in onAttach. Its runtime class picks the branch in the header setters, onAttach and
     * appFinish.
     */
    private Activity activity;
    /**
     * DB.
     */
    private MySosDb mySosDb;
    /**
     * Replaced by a new instance on every confirmed delete.
     */
    private DelMedicineApi delMedicineApi;
    /**
     * Read from the arguments in onCreateView. It supplies the delete id, the item for the edit
     * fragment, and the object handed to the target fragment after a delete.
     */
    private MedicineItem medicine;

    /**
     * ロック画面実行フラグ
     */
    private boolean isLockScreenExecFlg;


    /**
     * 医薬品ページインスタンス生成
     *
     * @param medicineItem 医薬品アイテムビュークラス
     * @return MedicinePreDetailFragment
     */
    public static MedicinePreDetailFragment newInstance(final Fragment fragment, final MedicineItem medicineItem) {
        final MedicinePreDetailFragment fragmentInst = new MedicinePreDetailFragment();
        // appFinish reads this target back to report a deletion, so the caller is expected to be
        // the history detail or edit fragment when the host is the history activity.
        fragmentInst.setTargetFragment(fragment, 100);
        final Bundle mBundle = new Bundle();
        mBundle.putSerializable("key_intent_param", medicineItem);
        // Stored under the key onCreateView reads back, so it survives the framework recreating
        // the fragment.
        fragmentInst.setArguments(mBundle);
        return fragmentInst;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the container attaches the returned view itself.
        final View view = inflater.inflate(R.layout.medicine_prescription_detail_view, container, false);

        // Kept for deleteMedicine, which runs later from the API success callback.
        mySosDb = getMySosDb();
        //　画面の描画
        medicine = (MedicineItem) getArguments().getSerializable("key_intent_param");
        TextView medicineNameTv = (TextView) view.findViewById(R.id.medicineName);
        medicineNameTv.setText(medicine.getMedicineName());

        // The dose and its unit are concatenated with no space.
        TextView doseTv = (TextView) view.findViewById(R.id.dose);
        String dose = medicine.getDose();
        String doseUnit = medicine.getDoseUnit();

        if (!TextUtils.isEmpty(dose)) {
            // For example, dose "2" with unit "mg" shows "2mg", and dose "2" with no unit shows
            // "2". An empty dose leaves the view's layout text, so a unit alone never shows.
            dose = !TextUtils.isEmpty(doseUnit) ? dose + doseUnit :  dose;
            doseTv.setText(dose);
        }

        TextView usageTv = (TextView) view.findViewById(R.id.usage);
        usageTv.setText(medicine.getUsage());

        TextView dispenseTv = (TextView) view.findViewById(R.id.dispense);
        String dispense = medicine.getDispense();
        String dispenseUnit = medicine.getDispenseUnit();
        if (!TextUtils.isEmpty(dispense)) {
            // Same rule as the dose: an empty amount leaves the view unset, otherwise the unit is
            // appended when present.
            dispense = !TextUtils.isEmpty(dispenseUnit) ? dispense + dispenseUnit :  dispense;
            dispenseTv.setText(dispense);
        }

        TextView usageInfoTv = (TextView) view.findViewById(R.id.usageInfo);
        usageInfoTv.setText(medicine.getUsageInfo());

        TextView medicinecommentTv = (TextView) view.findViewById(R.id.medicinecomment);
        medicinecommentTv.setText(medicine.getMedicinecomment());

        TextView commentTv = (TextView) view.findViewById(R.id.comment);
        commentTv.setText(medicine.getComment());
        ImageView imageFileIv = (ImageView) view.findViewById(R.id.imageFile);

        LinearLayout mImageLayout = (LinearLayout) view.findViewById(R.id.imageFileRoot);
        // The row is made visible first and hidden again only in the else branch below. So when
        // the image data is present but the image cannot load, the row stays visible and empty.
        mImageLayout.setVisibility(View.VISIBLE);

        // Same lookup chain as the OTC detail: decode Base64, pass through Util.decryptToByte,
        // then read the result as a URI whose path is the image file. A null step, a missing file
        // or an exception leaves the view empty but the row visible.
        if (!TextUtils.isEmpty(medicine.getImageData())) {

            // DBから取得された写真ファイルを表示する
            final byte[] mCheckRegisteredEnc = Util.decodeBse64(medicine.getImageData());
            if (mCheckRegisteredEnc != null) {
                final byte[] mCheckRegistered = Util.decryptToByte("ENCRYPT_KEY_PLACEHOLDER", mCheckRegisteredEnc);
                if (mCheckRegistered != null) {
                    final File file = new File(Uri.parse(new String(mCheckRegistered)).getPath());
                    if (file.exists()) {
                        // try-with-resources closes the stream whether decoding succeeds or
                        // throws.
                        try (final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                            Bitmap mBitmapPictImage = BitmapFactory.decodeStream(bis);
                            if (mBitmapPictImage != null) {
                                // Clearing the drawable first lets Glide's progress placeholder
                                // show, and the medicine drawable appears if the load fails.
                                imageFileIv.setImageDrawable(null);
                                // Glide gets the bitmap re-encoded to bytes by
                                // BitmapUtil.getBytes.
                                Glide.with(activity)
                                        .load(BitmapUtil.getBytes(mBitmapPictImage))
                                        .asBitmap()
                                        .placeholder(R.drawable.progress)
                                        .error(R.drawable.medicine)
                                        .into(imageFileIv);
                            }
                        } catch (final Exception e) {
                            // Read and decode failures are only printed, and the fragment still
                            // shows.
                            e.printStackTrace();
                        }
                    }
                }
            }

        } else {
            LinearLayout imageFileRoot = (LinearLayout) view.findViewById(R.id.imageFileRoot);
            // Only empty image data hides the image row.
            imageFileRoot.setVisibility(View.GONE);
        }

        // Delete.
        if (!isLockScreenExecFlg && 1 != medicine.getQrFlg()) {
            // Shown only when not in lock-screen mode and the QR flag is not 1. For example, qrFlg
            // 0 while unlocked shows Remove, and qrFlg 1 hides the footer layout.
            Button footerButton = (Button) view.findViewById(R.id.footerButton);
            footerButton.setTextColor(getResources().getColor(R.color.holo_red_dark));
            footerButton.setText(getString(R.string.Medicine_Remove));
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setOnClickListener(this);
        } else {
            LinearLayout medicineDeleteFooter = (LinearLayout) view.findViewById(R.id.medicineDeleteFooter);
            medicineDeleteFooter.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * ヘッダータイトルの設定
     */
    private void setHeaderTitle() {
        if (null != activity) {
            // Only the prescription detail host gets the title. A history host keeps its own
            // header.
            if (activity instanceof MedicinePrescriptionDetailActivity) {
                MedicinePrescriptionDetailActivity medicinePrescriptionDetailActivity = (MedicinePrescriptionDetailActivity) activity;
                TextView mTitle = medicinePrescriptionDetailActivity.getHeaderTitle();
                mTitle.setText(getString(R.string.Title_Medicine));
            }
        }
    }

    /**
     * バックボタンの設定
     */
    private void setBackButton() {
        if (null != activity) {

            // 処方箋詳細画面
            if (activity instanceof MedicinePrescriptionDetailActivity) {
                ImageButton back_btn;
                MedicinePrescriptionDetailActivity medicinePrescriptionDetailActivity = (MedicinePrescriptionDetailActivity) activity;
                // Both hosts route back taps to onClick's img_back case.
                back_btn = medicinePrescriptionDetailActivity.getBackButton();
                back_btn.setVisibility(View.VISIBLE);
                back_btn.setOnClickListener(this);
            }
            // 処方箋履歴詳細画面
            else if (activity instanceof PrescriptionHistoryDetailActivity) {

                ImageButton back_btn;
                PrescriptionHistoryDetailActivity prescriptionHistoryDetailActivity = (PrescriptionHistoryDetailActivity) activity;
                // The history host gets the same back-button wiring through its own activity type.
                back_btn = prescriptionHistoryDetailActivity.getBackButton();
                back_btn.setVisibility(View.VISIBLE);
                back_btn.setOnClickListener(this);
            }

        }
    }

    /**
     * 処方詳細画面右ボタンの設定
     */
    private void setCompleteButton() {
        if (null != activity) {
            // 処方箋詳細画面
            if (activity instanceof MedicinePrescriptionDetailActivity) {
                MedicinePrescriptionDetailActivity medicinePrescriptionDetailActivity = (MedicinePrescriptionDetailActivity) activity;
                TextView completeButtonTv = medicinePrescriptionDetailActivity.getRightButton();
                // In lock-screen mode the Edit button is hidden, but its text and listener are
                // still set.
                completeButtonTv.setVisibility(isLockScreenExecFlg ? View.GONE : View.VISIBLE);
                completeButtonTv.setText(R.string.Edit);
                completeButtonTv.setOnClickListener(this);
            }
            // 処方箋履歴詳細画面
            else if (activity instanceof PrescriptionHistoryDetailActivity) {
                PrescriptionHistoryDetailActivity presciptionHistoryDetailActivity = (PrescriptionHistoryDetailActivity) activity;
                TextView completeButtonTv = presciptionHistoryDetailActivity.getRightButton();
                // The history host applies the same lock rule to its right-hand button.
                completeButtonTv.setVisibility(isLockScreenExecFlg ? View.GONE : View.VISIBLE);
                completeButtonTv.setText(R.string.Edit);
                completeButtonTv.setOnClickListener(this);
            }

        }
    }

    @Override
    public void onActivityCreated(
            final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach, so the setters see both the activity and the lock flag.
        setHeaderTitle();
        setBackButton();
        setCompleteButton();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.activity = getActivity();
        // Only the two known hosts supply a lock flag. Under any other activity it stays false, so
        // Remove can appear, but the header setters and appFinish do nothing.
        if (activity instanceof MedicinePrescriptionDetailActivity) {
            MedicinePrescriptionDetailActivity medicinePrescriptionDetailActivity = (MedicinePrescriptionDetailActivity) activity;
            isLockScreenExecFlg = medicinePrescriptionDetailActivity.isLockScreenExecFlg;
        } else if (activity instanceof PrescriptionHistoryDetailActivity) {
            PrescriptionHistoryDetailActivity prescriptionHistoryDetailActivity = (PrescriptionHistoryDetailActivity) activity;
            isLockScreenExecFlg = prescriptionHistoryDetailActivity.isLockScreenExecFlg;
        }
    }

    @Override
    public void onRecyclerViewClicked(View v, int position, MedicineItem medicineItem) {
    }

    @Override
    public void onRecyclerViewImageviewClicked(View v, MedicineItem medicineItem) {
    }


    @Override
    public void onClick(final View view) {
        // The view is disabled at once to block double taps, and the posted Handler re-enables it
        // after EXECUTABLE_INTERVAL milliseconds.
        view.setEnabled(false);
        switch (view.getId()) {

            case R.id.img_back:
                // Back passes false, so no deletion is reported to the target fragment.
                appFinish(false);
                break;

            // 編集処理
            case R.id.rightTextView:
                // A detached fragment has no manager, and then Edit does nothing.
                FragmentManager fragmentManager = getFragmentManager();
                if (null != fragmentManager) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    // The back-stack entry lets Back return from the edit screen to this detail
                    // view.
                    transaction.addToBackStack(null);
                    // This fragment is passed as the edit fragment's target.
                    transaction.replace(R.id.container, MedicinePreEditFragment.newInstance(this, medicine), TAG);
                    transaction.commit();
                }

                break;
            case R.id.footerButton:
                showConfirmDialog();
                break;
            default:
                break;
        }

        // 連続クリック制御
        new Handler(Looper.myLooper()).postDelayed(() -> view.setEnabled(true), EXECUTABLE_INTERVAL);
        view.setOnClickListener(this);
    }

    /**
     * 処方薬削除API
     */
    public void execDelMedicineApi() {
        delMedicineApi = new DelMedicineApi(activity, this, false);
        // The outcome arrives through the DelMedicineApiCallback methods below.
        delMedicineApi.execMedicineApi(medicine.getId(), false);
    }

    @Override
    public void delMedicineApiSuccessful() {
        // The local row is removed only after the server reports success.
        deleteMedicine();
    }


    /**
     * A response error shows nothing and leaves the record and the screen as they were.
     */
    @Override
    public void delMedicineApiResponseError(JSONObject errBody) {

    }

    @Override
    public void delMedicineApiError(ErrorResponse error) {
        // A network failure keeps the local record and shows the server-error dialog.
        showErrorDialog();
    }

    @Override
    public void delMedicineApiCancel(JSONObject errBody) {
    }

    /**
     * 医薬品情報の削除
     */
    private void deleteMedicine() {
        // The database API takes a list, so the single id is wrapped. Only the row is removed
        // here, and no image file is deleted.
        List<Integer> list = new ArrayList<>();
        list.add(medicine.getId());
        mySosDb.deleteMedicine(list);
        // The result is set before appFinish so that finishing the prescription host delivers
        // RESULT_OK to its caller.
        activity.setResult(Activity.RESULT_OK);
        appFinish(true);
    }

    /**
     * エラーダイアログ表示
     */
    private void showErrorDialog() {
        // The two message strings are joined with a newline. OK has a null listener, so it only
        // dismisses the dialog.
        DialogData data = new DialogData();
        data.setMessage(
                new StringBuilder()
                        .append(getString(R.string.SysServerErr))
                        .append("\n")
                        .append(getString(R.string.SysWave))
                        .toString());
        data.setPositiveLabel(
                getResources().getString(R.string.OK),
                null);
        data.setCanceled(true);
        final MySOSDialogFragment dialog = MySOSDialogFragment.newInstance(data);
        dialog.show(getFragmentManager(), "MySOSDialogFragment");
    }

    /**
     * お薬削除チェックダイアログ
     */
    private void showConfirmDialog() {
        // Only the positive button starts the delete API; Cancel, or cancelling the dialog, does
        // nothing.
        DialogData data = new DialogData();
        data.setMessage(getString(R.string.ResultsImageDeleteConfirm));
        data.setPositiveLabel(
                getResources()
                        .getString(R.string.ResultsImageDeleteConfirmOk),
                (dialog, which) -> {
                    // API通信
                    execDelMedicineApi();
                });
        data.setNegativeLabel(
                getResources().getString(
                        R.string.ResultsImageDeleteConfirmCancel),
                null);
        data.setCanceled(true);
        MySOSDialogFragment.newInstance(data).show(getFragmentManager(),
                "MySOSDialogFragment");
    }

    /**
     * @param deleteFlag true-処方箋削除で終了;false-医薬品詳細画面終了;
     */
    public void appFinish(boolean deleteFlag) {
        // The prescription host is removed and finished regardless of deleteFlag.
        if (activity instanceof MedicinePrescriptionDetailActivity) {
            getFragmentManager().beginTransaction().remove(this).commit();
            activity.finish();
        } else if (activity instanceof PrescriptionHistoryDetailActivity) {
            // In the history host, deleteFlag only decides whether the target fragment learns of
            // the deletion. The back stack is popped either way.
            if (deleteFlag) {
                Fragment fragment;
                // The report is written only when the target is a
                // PrescriptionHistoryDetailFragment or a PrescriptionHistoryEditFragment. Any
                // other target, or none, gets nothing.
                if (getTargetFragment() != null && (getTargetFragment() instanceof PrescriptionHistoryDetailFragment || getTargetFragment() instanceof PrescriptionHistoryEditFragment)) {
                    fragment = getTargetFragment();
                    // The target's own arguments Bundle is changed in place: "delete" is set to
                    // true and "medicine_object" carries the deleted item for that fragment to
                    // read when it comes back.
                    Bundle bundle = fragment.getArguments();
                    bundle.putBoolean("delete", true);
                    bundle.putSerializable("medicine_object", medicine);
                    fragment.setArguments(bundle);
                }
            }
            // Popping returns to the previous back-stack entry and leaves the history activity
            // open.
            getFragmentManager().popBackStack();
        }
    }
}
