/*
 * Shows an API result message in an alert with one OK button, and forwards the OK tap to a
 * callback held in a static field that every instance shares. getInstance clears that callback, so
 * a caller must register its callback with setCallBack after getting the instance, or the tap does
 * nothing.
 */
package net.elrivex.mysos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * API 結果表示ダイアログ
 */

public class APIResultDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Argument key read in onCreateDialog; getInstance never puts it, so it reads as false unless
     * a caller adds it to the arguments.
     */
    public static final String API_RESULT_CANCEL_ENABLE = "API_RESULT_CANCEL_ENABLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    public static APIResultDialogFragment getInstance(final String message) {
        APIResultDialogFragment dialogFragment = new APIResultDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        dialogFragment.setArguments(args);
        callBack = null;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GeneralDialog);

        builder.setPositiveButton(R.string.OK, this);
        builder.setMessage(args.getString(KEY_MESSAGE));
        Dialog dialog =  builder.create();
        // A true value makes the dialog non-cancelable, so back presses and outside taps do not
        // close it.
        if (args.getBoolean(API_RESULT_CANCEL_ENABLE, false)) dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface APIResultDialogFragmentCallback {
        void onPositive();
    }
    private static APIResultDialogFragmentCallback callBack;

    public static void setCallBack(APIResultDialogFragmentCallback callBack) {
        APIResultDialogFragment.callBack = callBack;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callBack != null) {
            callBack.onPositive();
        }
    }
}
