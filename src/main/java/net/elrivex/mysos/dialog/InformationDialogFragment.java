/*
 * Builds a one-button message dialog from arguments read by ConfirmDialogFragment.builder and
 * carries the caller's params Bundle under KEY_RESULT until the OK click. The two convenience
 * factories fill an arguments Bundle and end in getInstance(Bundle, Bundle). The click finds its
 * receiver at click time and never hands it null.
 */
package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * お知らせダイアログ (one button). OK hands the params bundle back to the target fragment, the
 * parent fragment or the host activity, whichever implements InformationDialogFragmentCallback.
 */
public class InformationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * 呼び出し元で実装するコールバック
     */
    public interface InformationDialogFragmentCallback {
        void onInformationPositive(Bundle params);
    }

    /**
     * @param args   KEY_TITLE_ID, KEY_ICON_ID, KEY_MESSAGE_ID or KEY_MESSAGE, KEY_POSITIVE_BUTTON_TEXT_ID
     * @param params コールバックに返す値 (null可)
     */
    public static InformationDialogFragment getInstance(Bundle args, Bundle params) {
        InformationDialogFragment fragment = new InformationDialogFragment();
        // The copy lets the result key be added without changing the caller's Bundle; null params
        // are stored as null.
        Bundle arguments = new Bundle(args);
        arguments.putBundle(ConfirmDialogFragment.KEY_RESULT, params);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * @param iconId 0 shows no icon
     */
    public static InformationDialogFragment getInstance(String message, int positiveTextId, int iconId, Bundle params) {
        // Puts free text under KEY_MESSAGE instead of a resource id under KEY_MESSAGE_ID.
        Bundle args = new Bundle();
        args.putString(ConfirmDialogFragment.KEY_MESSAGE, message);
        args.putInt(ConfirmDialogFragment.KEY_POSITIVE_BUTTON_TEXT_ID, positiveTextId);
        args.putInt(ConfirmDialogFragment.KEY_ICON_ID, iconId);
        return getInstance(args, params);
    }

    public static InformationDialogFragment getInstance(int messageId, int positiveTextId, int iconId, Bundle params) {
        Bundle args = new Bundle();
        args.putInt(ConfirmDialogFragment.KEY_MESSAGE_ID, messageId);
        args.putInt(ConfirmDialogFragment.KEY_POSITIVE_BUTTON_TEXT_ID, positiveTextId);
        args.putInt(ConfirmDialogFragment.KEY_ICON_ID, iconId);
        return getInstance(args, params);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // When KEY_POSITIVE_BUTTON_TEXT_ID is absent the label falls back to R.string.OK.
        return ConfirmDialogFragment.builder(requireActivity(), args)
                .setPositiveButton(args.getInt(ConfirmDialogFragment.KEY_POSITIVE_BUTTON_TEXT_ID, R.string.OK), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InformationDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, InformationDialogFragmentCallback.class);
        if (callback != null) {
            // Null when getInstance got null params; the receiver then gets an empty Bundle, so it
            // needs no null check.
            Bundle params = requireArguments().getBundle(ConfirmDialogFragment.KEY_RESULT);
            callback.onInformationPositive(params != null ? params : new Bundle());
        }
    }
}
