/*
 * Shows one over-the-counter medicine, passed in as a serialized MedicineItem argument: its name,
 * its comment and an optional image found through the item's encoded image data. onAttach copies
 * the lock-screen flag from a MedicineOtcDetailActivity host before onCreateView and
 * onActivityCreated read it to decide whether the delete footer and the Edit button appear. Edit
 * swaps in MedicineOtcEditFragment on the back stack. Delete asks for confirmation, then calls
 * DelMedicineApi. On success, the callback removes the database row, deletes the image file, sets
 * RESULT_OK and finishes the activity; on a network error it shows an error dialog.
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
import net.elrivex.mysos.activity.MedicineOtcDetailActivity;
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
 * 市販薬の詳細
 */
public class MedicineOtcDetailFragment extends BaseFragment implements
        MedicineListAdapter.MedicineEventListener,
        View.OnClickListener,
        DelMedicineApi.DelMedicineApiCallback {

    /**
     * Used as the back-stack tag when the edit fragment replaces this one.
     */
    public static final String TAG = "MedicineOtcDetailFragment";
    /**
     * Block multiple touches.
     */
    private static final long EXECUTABLE_INTERVAL = 500;
    /**
     * Set in onAttach. The header setters null-check it, while Glide, setResult and appFinish use
     * it directly.
     */
    private Activity activity;
    /**
     * DB.
     */
    private MySosDb mySosDb;
    /**
     * Replaced by a new instance on every confirmed delete, so it holds only the latest request.
     */
    private DelMedicineApi delMedicineApi;
    /**
     * Read from the arguments in onCreateView. The Edit transaction, the delete id and the
     * image-file lookup in deleteThumData all reuse it.
     */
    private MedicineItem medicine;
    /**
     * 画像表示.
     */
    private ImageView imageFileIv;

    /**
     * ロック画面実行フラグ
     */
    private boolean isLockScreenExecFlg;

    /**
     * 医薬品ページインスタンス生成
     *
     * @param medicineItem 医薬品アイテムビュークラス
     * @return MedicineOtcDetailFragment
     */
    public static MedicineOtcDetailFragment newInstance(final Fragment fragment, final MedicineItem medicineItem) {
        // The item goes into the arguments Bundle under the key that onCreateView reads back, so
        // the framework restores it if it recreates the fragment. The caller becomes the target
        // fragment with request code 100.
        final MedicineOtcDetailFragment fragmentInst = new MedicineOtcDetailFragment();
        fragmentInst.setTargetFragment(fragment, 100);
        final Bundle mBundle = new Bundle();
        mBundle.putSerializable("key_intent_param", medicineItem);
        fragmentInst.setArguments(mBundle);
        return fragmentInst;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment container attaches the returned view itself.
        final View view = inflater.inflate(R.layout.medicine_otc_detail_view, container, false);

        // Kept for deleteMedicine, which runs later from the API success callback.
        mySosDb = getMySosDb();
        //　画面の描画
        medicine = (MedicineItem) getArguments().getSerializable("key_intent_param");
        TextView medicineNameTv = (TextView) view.findViewById(R.id.medicineName);
        // The name and the comment are set directly from the item with no empty check.
        medicineNameTv.setText(medicine.getMedicineName());


        TextView commentTv = (TextView) view.findViewById(R.id.comment);
        commentTv.setText(medicine.getComment());

        imageFileIv = (ImageView) view.findViewById(R.id.imageFile);
        // The image is looked up only when image data is non-empty. The data is Base64-decoded,
        // passed through Util.decryptToByte, and the resulting bytes are read as a URI string
        // whose path names the image file. A null at any step, or a missing file, leaves the
        // ImageView empty.
        if (!TextUtils.isEmpty(medicine.getImageData())) {
            final byte[] mCheckRegisteredEnc = Util.decodeBse64(medicine.getImageData());
            if (mCheckRegisteredEnc != null) {
                final byte[] mCheckRegistered = Util.decryptToByte("ENCRYPT_KEY_PLACEHOLDER", mCheckRegisteredEnc);
                if (mCheckRegistered != null) {
                    final File file = new File(Uri.parse(new String(mCheckRegistered)).getPath());
                    if (file.exists()) {
                        try {
                            final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                            Bitmap mBitmapPictImage;
                            try {
                                // The finally block closes the stream even if decoding throws, and
                                // the exception then reaches the catch below.
                                mBitmapPictImage = BitmapFactory.decodeStream(bis);
                            } finally {
                                bis.close();
                            }
                            if (mBitmapPictImage != null) {
                                // The drawable is cleared first, so while Glide loads, only its
                                // progress placeholder shows, and a failed load shows the medicine
                                // drawable.
                                imageFileIv.setImageDrawable(null);
                                // Glide gets the bitmap re-encoded to bytes by
                                // BitmapUtil.getBytes, not the file itself.
                                Glide.with(activity)
                                        .load(BitmapUtil.getBytes(mBitmapPictImage))
                                        .asBitmap()
                                        .placeholder(R.drawable.progress)
                                        .error(R.drawable.medicine)
                                        .into(imageFileIv);

                            }
                        } catch (final Exception e) {
                            // Any read or decode failure is only printed, and the ImageView stays
                            // empty.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The image row becomes visible whenever image data is non-empty, even if no picture
            // could be loaded.
            LinearLayout imageFileRoot = (LinearLayout) view.findViewById(R.id.imageFileRoot);
            imageFileRoot.setVisibility(View.VISIBLE);
        }

        // Delete.
        if (!isLockScreenExecFlg && 1 != medicine.getQrFlg()) {
            // Reached only when the screen is not locked and the QR flag is not 1. For example,
            // qrFlg 0 while unlocked shows the red Remove button, and qrFlg 1 hides the whole
            // footer.
            Button footerButton = (Button) view.findViewById(R.id.footerButton);
            footerButton.setTextColor(getResources().getColor(R.color.holo_red_dark));
            footerButton.setText(getString(R.string.Medicine_Remove));
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setOnClickListener(this);
        } else {
            // The whole footer layout is hidden, not just the button.
            LinearLayout waterClaFooter = (LinearLayout) view.findViewById(R.id.medicineDeleteFooter);
            waterClaFooter.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * ヘッダータイトルの設定
     */
    private void setHeaderTitle() {
        // Only a MedicineOtcDetailActivity host gets the title; any other host keeps its header as
        // it was.
        if (null != activity) {
            if (activity instanceof MedicineOtcDetailActivity) {
                MedicineOtcDetailActivity medicineOtcDetailActivity = (MedicineOtcDetailActivity) activity;
                TextView mTitle = medicineOtcDetailActivity.getHeaderTitle();
                mTitle.setText(getString(R.string.Title_Medicine));
            }
        }
    }

    /**
     * バックボタンの設定
     */
    private void setBackButton() {
        if (null != activity) {
            if (activity instanceof MedicineOtcDetailActivity) {
                ImageButton back_btn;
                MedicineOtcDetailActivity medicineOtcDetailActivity = (MedicineOtcDetailActivity) activity;
                back_btn = medicineOtcDetailActivity.getBackButton();
                back_btn.setVisibility(View.VISIBLE);
                // Routes back taps to onClick's img_back case.
                back_btn.setOnClickListener(this);
            }
        }
    }

    /**
     * 処方詳細画面右ボタンの設定
     */
    private void setCompleteButton() {
        if (null != activity) {
            if (activity instanceof MedicineOtcDetailActivity) {
                MedicineOtcDetailActivity medicineOtcDetailActivity = (MedicineOtcDetailActivity) activity;
                TextView completeButtonTv = medicineOtcDetailActivity.getRightButton();
                // In lock-screen mode the Edit button is hidden, but its text and listener are
                // still set.
                completeButtonTv.setVisibility(isLockScreenExecFlg ? View.GONE : View.VISIBLE);
                completeButtonTv.setText(R.string.Edit);
                completeButtonTv.setOnClickListener(this);

            }
        }
    }

    /**
     * 市販薬削除API
     */
    public void execDelMedicineApi() {
        // The result comes back through this fragment's DelMedicineApiCallback methods.
        delMedicineApi = new DelMedicineApi(activity, this, false);
        delMedicineApi.execMedicineApi(medicine.getId(), false);
    }

    @Override
    public void onActivityCreated(
            final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach, so all three setters see the activity and the lock flag.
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
        // The host is taken from getActivity rather than the context parameter. The flag is copied
        // once, so later changes in the activity are not seen here.
        this.activity = getActivity();
        if (activity instanceof MedicineOtcDetailActivity) {
            MedicineOtcDetailActivity medicineOtcDetailActivity = (MedicineOtcDetailActivity) activity;
            isLockScreenExecFlg = medicineOtcDetailActivity.isLockScreenExecFlg;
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
        // The view is disabled at once to swallow double taps, and the Handler re-enables it after
        // EXECUTABLE_INTERVAL milliseconds.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.img_back:
                appFinish();
                break;

            // 編集処理
            case R.id.rightTextView:
                // A null manager, when the fragment is detached, makes Edit do nothing.
                FragmentManager fragmentManager = getFragmentManager();
                if (null != fragmentManager) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    // Adding to the back stack lets Back return from the edit screen to this
                    // detail view.
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.container, MedicineOtcEditFragment.newInstance(this, medicine), TAG);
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

    @Override
    public void delMedicineApiSuccessful() {
        // The local record is deleted only after the server confirms.
        deleteMedicine();
    }

    /**
     * A response error shows nothing and leaves the record and the screen unchanged.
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
        // The database API takes a list, so the single id is wrapped. The steps run in order: row,
        // image file, result, finish. setResult must come before finish to reach the caller.
        List<Integer> list = new ArrayList<>();
        list.add(medicine.getId());
        mySosDb.deleteMedicine(list);
        deleteThumData();
        activity.setResult(Activity.RESULT_OK);
        appFinish();
    }

    /**
     * サムネイルがある場合、削除する
     */
    public void deleteThumData() {
        // Uses the same decode, decrypt and URI chain as onCreateView to find the file. It is
        // skipped when the image data is empty or the id is 0. The boolean from delete and any
        // exception are ignored, so a leftover file never stops the deletion flow.
        try {
            String imageFileBase64 = medicine.getImageData();
            // サムネイルがある場合、削除する
            if (!android.text.TextUtils.isEmpty(imageFileBase64)) {
                if (medicine.getId() != 0) {

                    byte[] decodeImageFile = Util.decodeBse64(imageFileBase64);
                    if (null != decodeImageFile) {
                        byte[] checkRegistered = Util.decryptToByte("ENCRYPT_KEY_PLACEHOLDER", decodeImageFile);
                        if (null != checkRegistered) {

                            String filePath = new String(checkRegistered);
                            Uri uri = Uri.parse(filePath);
                            File file = new File(uri.getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
     * 自分自身のフラグメントを削除
     */
    private void appFinish() {
        // The host must be MedicineOtcDetailActivity, because the cast below throws for any other
        // activity.
        getFragmentManager().beginTransaction().remove(this).commit();
        ((MedicineOtcDetailActivity) activity).finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the image held by the ImageView through BitmapUtil when the fragment is
        // destroyed.
        BitmapUtil.releaseResources(imageFileIv);
    }

}
