package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * 処理中ダイアログ: a spinner that the user cannot cancel, with the text of the "KEY_MESSAGE"
 * argument when one is given. The owner dismisses it when the work ends.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setIndeterminate(true);
        String message = getMessage();
        if (message != null) dialog.setMessage(message);
        return dialog;
    }

    String getMessage() {
        return getArguments() != null ? getArguments().getString(ConfirmDialogFragment.KEY_MESSAGE) : null;
    }
}
