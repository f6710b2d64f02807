/*
 * Lists the PRINCIPAL_LABELS texts as a single-choice list with the first row checked, and on
 * either button hands the answer to the callback found through ConfirmDialogFragment.callback. The
 * arguments pass through untouched as the result bundle. Row i of the list stands for
 * PRINCIPALS[i], the same order the map form uses.
 */
package net.elrivex.mysos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * 緊急通報の確認ダイアログ, the form without a map (used when Play services are missing): the user
 * picks who needs help and sends the SOS or not. The answer goes to the host's
 * EmergencyCallConfirmDialogFragmentCallback with the arguments.
 */
public class EmergencyCallConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * 呼び出し元で実装するコールバック
     */
    public interface EmergencyCallConfirmDialogFragmentCallback {
        void onEmergencyCallConfirmPositive(String principal, Bundle result);
        void onEmergencyCallConfirmNegative(Bundle result);
    }

    public static EmergencyCallConfirmDialogFragment getInstance(Bundle args) {
        EmergencyCallConfirmDialogFragment fragment = new EmergencyCallConfirmDialogFragment();
        // These arguments are returned as-is to both callback methods.
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = new CharSequence[EmergencyConfirmWithMapFragment.PRINCIPAL_LABELS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(EmergencyConfirmWithMapFragment.PRINCIPAL_LABELS[i]);
        }
        // An empty bundle is passed, so nothing from the arguments reaches the builder; the title
        // is set here instead.
        return ConfirmDialogFragment.builder(requireActivity(), new Bundle())
                .setTitle(R.string.sos_confirm_question)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.sos_send, this)
                .setNegativeButton(R.string.sos_not_send, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EmergencyCallConfirmDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, EmergencyCallConfirmDialogFragmentCallback.class);
        // Without a callback the answer is dropped.
        if (callback == null) return;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The list is read straight from the AlertDialog, because the choice listener is null
            // and nothing records the checked row.
            int row = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            // getCheckedItemPosition gives -1 when no row is checked; Math.max turns that into row
            // 0, so PRINCIPALS[0] ("0") is sent.
            callback.onEmergencyCallConfirmPositive(EmergencyConfirmWithMapFragment.PRINCIPALS[Math.max(row, 0)], requireArguments());
        } else {
            callback.onEmergencyCallConfirmNegative(requireArguments());
        }
    }
}
