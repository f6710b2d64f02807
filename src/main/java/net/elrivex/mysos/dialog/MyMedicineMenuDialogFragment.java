/*
 * Shows an option menu for one medicine record and reports the chosen action, with the record, to
 * the host activity through MyMedicineMenuDialogFragmentCallback. getInstance stores a Parcel copy
 * of the medicine and an editable flag in the arguments. onCreateDialog builds the menu from them
 * as a list of string resource IDs, and onClick maps the tapped position back to an ID through the
 * same MenuAdapter. Edit and Delete appear only when editable, and each image entry only when its
 * path is non-empty.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.MenuAdapter;
import net.elrivex.mysos.dto.Medicine;

/**
 * 薬編集ダイアログクラス
 */

public class MyMedicineMenuDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * インタフェース
     */
    public interface MyMedicineMenuDialogFragmentCallback {
        void onEditClick(Medicine medicine);
        void onDeleteClick(Medicine medicine);
        /**
         * Receives path1 or path2 of the medicine, depending on which image entry was tapped.
         */
        void onPictureClicked(String uri);
    }

    /**
     * キー
     */
    private static final String KEY_MEDICINE = "KEY_MEDICINE";
    private static final String KEY_EDITABLE = "KEY_EDITABLE";

    /**
     * コールバック
     */
    private MyMedicineMenuDialogFragmentCallback callback;

    /**
     * アダプタ
     */
    private MenuAdapter adapter;

    /**
     * インスタンスを生成
     * @param medicine
     * @return
     */
    public static MyMedicineMenuDialogFragment getInstance(Medicine medicine, boolean editable) {
        MyMedicineMenuDialogFragment fragment = new MyMedicineMenuDialogFragment();

        Bundle bundle = new Bundle();
        // Writing to a Parcel and reading it back builds a new Medicine, so the arguments hold a
        // separate object. setDataPosition(0) rewinds first, because reading would otherwise start
        // at the end of the written data; recycle returns the parcel to the pool.
        Parcel parcel = Parcel.obtain();
        medicine.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Medicine copy = new Medicine(parcel);
        parcel.recycle();
        bundle.putParcelable(KEY_MEDICINE, copy);
        bundle.putBoolean(KEY_EDITABLE, editable);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onAttach
     * @param activity
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        try {
            // コールバックを取得
            callback = (MyMedicineMenuDialogFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + MyMedicineMenuDialogFragmentCallback.class.getName());
        }
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * onCreateDialog
     * @param savedInstanceState
     * @return
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 最上位の親アクティビティを取得
        Activity tmpActivity = getActivity();
        // Climbs getParent() to the outermost activity so the dialog is built on the top-level
        // activity when this one is embedded in another.
        while (tmpActivity.getParent() != null) {
            tmpActivity = tmpActivity.getParent();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(tmpActivity, R.style.GeneralDialog);

        builder.setTitle(R.string.SelectOption);

        // メニュー構築
        List<Integer> listString = new ArrayList<>();
        Bundle bundle = getArguments();
        boolean isEditable = bundle.getBoolean(KEY_EDITABLE);

        // When not editable, Edit and Delete are left out of the menu list.
        if (isEditable) {
            listString.add(R.string.Edit);
            listString.add(R.string.Delete);
        }

        // Example: not editable with both paths set gives [ViewImage1Title, ViewImage2Title], so
        // position 0 opens image 1. If nothing applies, the list is empty and only the title
        // shows.
        Medicine medicine = bundle.getParcelable(KEY_MEDICINE);
        String path1 = medicine.path1;
        String path2 = medicine.path2;
        if (path1 != null && !path1.isEmpty()) {
            listString.add(R.string.ViewImage1Title);
        }
        if (path2 != null && !path2.isEmpty()) {
            listString.add(R.string.ViewImage2Title);
        }

        adapter = new MenuAdapter(getActivity(), listString);
        builder.setAdapter(adapter, this);

        final AlertDialog dialog = builder.create();

        return dialog;
    }

    /**
     * onClick
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        final Medicine medicine = getArguments().getParcelable(KEY_MEDICINE);

        // Positions shift with the menu contents, so the action is chosen by the resource ID at
        // that position rather than by the index.
        Integer tag = adapter.getItem(which);
        if (tag == R.string.Edit) {
            callback.onEditClick(medicine);
        } else if (tag == R.string.Delete) {
            callback.onDeleteClick(medicine);
        } else if (tag == R.string.ViewImage1Title) {
            callback.onPictureClicked(medicine.path1);
        } else if (tag == R.string.ViewImage2Title) {
            callback.onPictureClicked(medicine.path2);
        }
        // Dismisses after every tap, including a position that matches none of the IDs.
        dismissAllowingStateLoss();
    }
}
