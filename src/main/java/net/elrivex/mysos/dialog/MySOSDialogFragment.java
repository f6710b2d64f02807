/*
 * Builds an AlertDialog entirely from a DialogData that newInstance serializes into the arguments
 * under ARGS_DATA. The title, message and positive and negative buttons are set only when their
 * text is non-empty. The item list is set only when it has at least one entry.
 */
package net.elrivex.mysos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import net.elrivex.mysos.dialog.data.DialogData;
import android.text.TextUtils;

/**
 * SOS Dialog Fragment
 */
public class MySOSDialogFragment extends BaseDialogFragment {

    /**
     * TAG Dialog
     */
    public static final String TAG_DIALOG = "MySOSDialogFragment";

    /**
     * bundle
     */
    public static final String ARGS_DATA = "data";

    /**
     * newInstance
     *
     * @param data 表示に関する情報
     * @return MySOSDialogFragment
     */
    public static MySOSDialogFragment newInstance(DialogData data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_DATA, data);
        // Creation is delegated to BaseDialogFragment.newInstance with this class, and the result
        // is cast back to MySOSDialogFragment.
        return (MySOSDialogFragment) BaseDialogFragment.newInstance(MySOSDialogFragment.class, bundle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        final DialogData data = (DialogData) getArguments().getSerializable(ARGS_DATA);

        if (!TextUtils.isEmpty(data.getTitle())) {
            builder.setTitle(data.getTitle());
        }
        if (!TextUtils.isEmpty(data.getMessage())) {
            builder.setMessage(data.getMessage());
        }
        if (!TextUtils.isEmpty(data.getPositiveLabel())) {
            builder.setPositiveButton(data.getPositiveLabel(), data.getPositiveListener());
        }
        if (!TextUtils.isEmpty(data.getNegativeLabel())) {
            builder.setNegativeButton(data.getNegativeLabel(), data.getNegativeListener());
        }
        // Applied on every build, so cancelability always follows data.isCanceled() rather than a
        // builder default.
        builder.setCancelable(data.isCanceled());
        if (data.getItems() != null && data.getItems().length > 0) {
            builder.setItems(data.getItems(), data.getItemListener());
        }

        return builder.create();
    }

}
