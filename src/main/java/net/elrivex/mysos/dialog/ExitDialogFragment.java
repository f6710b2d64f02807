/*
 * Shows an error alert for an error code and reports the user's choice to the hosting activity.
 * getInstance passes the code in the arguments, onAttach binds the activity as an
 * ExitDialogCallback, and onCreateDialog maps the code to a message and wires the OK button. Only
 * ERR00005, ERR00017 and ERR00018 have their own text and follow-up action; any other code shows
 * the ERR00005 text and only notifies the host.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;

public class ExitDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The host activity is set in onAttach and cleared in onDetach; onClick and onCancel call it
     * without a null check, so they rely on the fragment being attached.
     */
    private ExitDialogCallback callback;

    /**
     * 表示用DialogFragmentを生成して返す.
     *
     * @return ExitDialogFragment
     */
    public static final ExitDialogFragment getInstance() {
        // With no arguments, onCreateDialog falls back to ERR00005.
        return new ExitDialogFragment();
    }

    /**
     * 表示用DialogFragmentを生成して返す.
     *
     * @param errorNo 表示するエラーNo
     * @return ExitDialogFragment
     */
    public static final ExitDialogFragment getInstance(String errorNo) {
        ExitDialogFragment dialogFragment = new ExitDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("errNo", errorNo);
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The rethrown exception names the activity, so a host that lacks the interface fails
            // at attach time rather than on the first button press.
            callback = (ExitDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + ExitDialogCallback.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        Bundle args = getArguments();
        String errNo = "ERR00005";
        if (null != args){
            errNo = args.getString("errNo");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GeneralDialog);
        // errNo is reassigned above, so the lambda needs this final copy to capture it.
        final String myErrNo = errNo;
        // OK first tells the host (onPositive), then restarts the app for ERR00017 and ERR00018
        // or finishes every activity for ERR00005.
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> {
            onClick(dialog, which);
            if (myErrNo.equals("ERR00017") || myErrNo.equals("ERR00018")) {
                Common.restartApp(getContext());
            } else if (myErrNo.equals("ERR00005")) {
                BaseFragmentActivity.finishAllActivity();
            }
        });

        // The message starts as the ERR00005 text so that unknown codes still show one; e.g.
        // ERR00009 displays ERR00009, a line break, then the ERR00005 text.
        String msg = getString(R.string.ERR00005);
        switch (errNo) {
            case "ERR00005":
                msg = getString(R.string.ERR00005);
                break;
            case "ERR00017":
                msg = getString(R.string.ERR00017);
                break;
            case "ERR00018":
                msg = getString(R.string.ERR00018);
                break;
            default:
                break;
        }
        builder.setMessage(errNo + "\n" + msg);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            // Nothing registers this as a button listener; it runs only through the OK lambda,
            // before the restart or finish step.
            callback.onPositive();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
            // A cancellation reaches the host's onCancel instead of onPositive, and the OK
            // follow-up actions do not run.
            callback.onCancel();
    }

    /**
     * 呼び出し元Activityで実装するCallBack処理のインターフェース.
     */
    public interface ExitDialogCallback {
        /**
         * キャンセルされた時の処理.
         */
        void onCancel();
        /**
         * Positive ボタンが押された時の処理.
         */
        void onPositive();
    }
}
