package net.elrivex.mysos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * Yes/No dialog whose buttons run the listeners handed to it. The listeners live in fields, so a
 * dialog re-created by the system after a configuration change only closes on a tap.
 */
public class ListenerDialogFragment extends DialogFragment {

    private static final String KEY_OK_TEXT_ID = "KEY_OK_TEXT_ID";
    private static final String KEY_NG_TEXT_ID = "KEY_NG_TEXT_ID";

    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener ngListener;

    /**
     * @param titleId    0 shows no title
     * @param withCancel true adds a Cancel button next to OK
     */
    public static ListenerDialogFragment getInstance(int titleId, int messageId, boolean withCancel) {
        return getInstance(titleId, messageId, R.string.OK, withCancel ? R.string.Cancel : 0);
    }

    /**
     * @param titleId  0 shows no title
     * @param ngTextId 0 shows no second button
     */
    public static ListenerDialogFragment getInstance(int titleId, int messageId, int okTextId, int ngTextId) {
        ListenerDialogFragment fragment = new ListenerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ConfirmDialogFragment.KEY_TITLE_ID, titleId);
        args.putInt(ConfirmDialogFragment.KEY_MESSAGE_ID, messageId);
        args.putInt(KEY_OK_TEXT_ID, okTextId);
        args.putInt(KEY_NG_TEXT_ID, ngTextId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnOkListener(DialogInterface.OnClickListener listener) {
        okListener = listener;
    }

    public void setOnNgListener(DialogInterface.OnClickListener listener) {
        ngListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = ConfirmDialogFragment.builder(requireActivity(), args);
        builder.setPositiveButton(args.getInt(KEY_OK_TEXT_ID), okListener);
        if (args.getInt(KEY_NG_TEXT_ID) != 0) {
            builder.setNegativeButton(args.getInt(KEY_NG_TEXT_ID), ngListener);
        }
        return builder.create();
    }
}
