/*
 * Shows an Edit/Delete menu for one sickness record and passes the chosen action, with a copy of
 * the record, to the host activity through MySicknessMenuDialogFragmentCallback. getInstance
 * stores a Parcel copy in the arguments under KEY_SICKENSS, and onClick reads it back on each tap.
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
import net.elrivex.mysos.dto.Sickness;

/**
 * 病歴編集ダイアログクラス
 */

public class MySicknessMenuDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * インタフェース
     */
    public interface MySicknessMenuDialogFragmentCallback {
        void onEditClick(Sickness sickness);
        void onDeleteClick(Sickness sickness);
    }

    /**
     * キー
     */
    private static final String KEY_SICKENSS = "KEY_SICKENSS";

    /**
     * コールバック
     */
    private MySicknessMenuDialogFragmentCallback callback;

    /**
     * アダプタ
     */
    private MenuAdapter adapter;

    /**
     * インスタンスを生成
     * @param sickness
     * @return
     */
    public static MySicknessMenuDialogFragment getInstance(Sickness sickness) {
        MySicknessMenuDialogFragment fragment = new MySicknessMenuDialogFragment();

        Bundle bundle = new Bundle();
        Parcel parcel = Parcel.obtain();
        sickness.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Writing to a Parcel, rewinding to position 0 and reading back creates a new Sickness, so
        // the arguments hold an object separate from the caller's.
        bundle.putParcelable(KEY_SICKENSS, new Sickness(parcel));
        parcel.recycle();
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
            callback = (MySicknessMenuDialogFragmentCallback) activity;
        } catch (ClassCastException e) {
            // Any host activity that doesn't implement the callback interface fails attachment
            // with this exception.
            throw new ClassCastException(activity.toString()
                    + " must implement " + MySicknessMenuDialogFragmentCallback.class.getName());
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
        // Uses the outermost parent activity as the dialog's context when this activity is nested
        // in another.
        while (tmpActivity.getParent() != null) {
            tmpActivity = tmpActivity.getParent();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(tmpActivity, R.style.GeneralDialog);

        builder.setTitle(R.string.SelectOption);

        // メニュー構築
        List<Integer> listString = new ArrayList<>();
        // The list is fixed, so position 0 maps to Edit and 1 to Delete; onClick still matches by
        // resource ID through the adapter.
        listString.add(R.string.Edit);
        listString.add(R.string.Delete);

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

        final Sickness sickness = getArguments().getParcelable(KEY_SICKENSS);

        // The resource ID at the tapped position selects the callback method, with the record read
        // fresh from the arguments.
        Integer tag = adapter.getItem(which);
        if (tag == R.string.Edit) {
            callback.onEditClick(sickness);
        } else if (tag == R.string.Delete) {
            callback.onDeleteClick(sickness);
        }
        // The dialog closes after every tap.
        dismissAllowingStateLoss();
    }
}
