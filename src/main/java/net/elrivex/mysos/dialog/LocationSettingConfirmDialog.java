/*
 * Builds a two-button dialog from the shared builder with an empty Bundle, setting title, message
 * and both labels from int resource ids in its own arguments. Both buttons share one click
 * handler, which picks the listener method by button constant.
 */
package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.listener.LocationSettingConfirmDialogListener;

/**
 * 位置情報設定の確認ダイアログ. The arguments name the string ids "title", "message", "positive"
 * and "negative"; the answer goes to the host's LocationSettingConfirmDialogListener.
 */
public class LocationSettingConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static LocationSettingConfirmDialog newInstance(Bundle args) {
        LocationSettingConfirmDialog dialog = new LocationSettingConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return ConfirmDialogFragment.builder(requireActivity(), new Bundle())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("positive"), this)
                .setNegativeButton(args.getInt("negative"), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Looked up on each click; with no receiver the choice is dropped.
        LocationSettingConfirmDialogListener listener = ConfirmDialogFragment.callback(this, LocationSettingConfirmDialogListener.class);
        if (listener == null) return;
        // Anything other than BUTTON_POSITIVE counts as negative; only the positive and negative
        // buttons are set, so that case is BUTTON_NEGATIVE.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onLocationPositive();
        } else {
            listener.onLocationNegative();
        }
    }
}
