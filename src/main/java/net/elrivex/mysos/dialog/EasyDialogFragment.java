/*
 * Builds the alert from a copy of the caller's arguments, with the params bundle stored under
 * ConfirmDialogFragment.KEY_RESULT, and sends each button press or cancel to the callback found
 * through ConfirmDialogFragment.callback. Both the build and the click handler call isQuestion on
 * the same arguments, so the negative button and the onOk / onInformationPositive split stay in
 * step.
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
 * 簡易ダイアログ. With only a positive button it is a notice, whose OK calls
 * onInformationPositive; with a negative button (KEY_NEGATIVE_BUTTON_TEXT_ID) it is a question,
 * answered by onOk or onNo. Cancelling either form calls onRevoke. Each call gets the params bundle.
 */
public class EasyDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * 呼び出し元で実装するコールバック
     */
    public interface EasyDialogFragmentCallback {
        void onOk(Bundle params);
        void onInformationPositive(Bundle params);
        void onNo(Bundle params);
        void onRevoke(Bundle params);
    }

    /**
     * @param args   KEY_TITLE_ID, KEY_ICON_ID, KEY_MESSAGE_ID or KEY_MESSAGE,
     *               KEY_POSITIVE_BUTTON_TEXT_ID, KEY_NEGATIVE_BUTTON_TEXT_ID (optional)
     * @param params コールバックに返す値 (null可)
     */
    public static EasyDialogFragment getInstance(Bundle args, Bundle params) {
        EasyDialogFragment fragment = new EasyDialogFragment();
        // The copy keeps KEY_RESULT out of the bundle the caller passed in.
        Bundle arguments = new Bundle(args);
        arguments.putBundle(ConfirmDialogFragment.KEY_RESULT, params);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = ConfirmDialogFragment.builder(requireActivity(), args);
        // Without KEY_POSITIVE_BUTTON_TEXT_ID the positive button reads R.string.OK.
        builder.setPositiveButton(args.getInt(ConfirmDialogFragment.KEY_POSITIVE_BUTTON_TEXT_ID, R.string.OK), this);
        if (isQuestion()) {
            builder.setNegativeButton(args.getInt(ConfirmDialogFragment.KEY_NEGATIVE_BUTTON_TEXT_ID), this);
        }
        return builder.create();
    }

    private boolean isQuestion() {
        // getInt gives 0 for a missing key, so leaving out KEY_NEGATIVE_BUTTON_TEXT_ID (or passing
        // 0) makes the dialog a notice with one button.
        return requireArguments().getInt(ConfirmDialogFragment.KEY_NEGATIVE_BUTTON_TEXT_ID) > 0;
    }

    private Bundle params() {
        Bundle params = requireArguments().getBundle(ConfirmDialogFragment.KEY_RESULT);
        // params may be null in getInstance; an empty bundle is handed on instead, so callbacks
        // never receive null.
        return params != null ? params : new Bundle();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EasyDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, EasyDialogFragmentCallback.class);
        // With no callback found, the press is dropped and the dialog just closes.
        if (callback == null) return;
        // Only a positive and, for questions, a negative button are added, so any other value here
        // is the negative button.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            callback.onNo(params());
        } else if (isQuestion()) {
            callback.onOk(params());
        } else {
            callback.onInformationPositive(params());
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back key or a touch outside lands here rather than in onClick, and is reported as
        // onRevoke, not onNo.
        EasyDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, EasyDialogFragmentCallback.class);
        if (callback != null) callback.onRevoke(params());
    }
}
