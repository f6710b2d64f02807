package net.elrivex.mysos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;

/**
 * 確認ダイアログ (OK / Cancel). The result bundle given to getInstance comes back with every
 * answer: to the target fragment when one is set, else to the parent fragment, else to the host
 * activity, whichever implements ConfirmDialogFragmentCallback.
 */
public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    static final String KEY_TITLE_ID = "KEY_TITLE_ID";
    static final String KEY_ICON_ID = "KEY_ICON_ID";
    static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    static final String KEY_MESSAGE = "KEY_MESSAGE";
    static final String KEY_POSITIVE_BUTTON_TEXT_ID = "KEY_POSITIVE_BUTTON_TEXT_ID";
    static final String KEY_NEGATIVE_BUTTON_TEXT_ID = "KEY_NEGATIVE_BUTTON_TEXT_ID";
    static final String KEY_RESULT = "KEY_RESULT";
    private static final String KEY_CANCELABLE_FORCE = "KEY_CANCELABLE_FORCE";

    /**
     * 呼び出し元で実装するコールバック
     */
    public interface ConfirmDialogFragmentCallback {
        void onPositive(Bundle result);
        void onNegative(Bundle result);
        void onCancel(Bundle result);
    }

    /**
     * @param args   表示内容 (KEY_TITLE_ID, KEY_ICON_ID, KEY_MESSAGE_ID or KEY_MESSAGE,
     *               KEY_POSITIVE_BUTTON_TEXT_ID, KEY_NEGATIVE_BUTTON_TEXT_ID)
     * @param result コールバックに返す値
     */
    public static ConfirmDialogFragment getInstance(Bundle args, Bundle result) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle arguments = new Bundle(args);
        arguments.putBundle(KEY_RESULT, result);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * @param negativeTextId -1 shows no negative button; iconId 0 shows no icon
     */
    public static ConfirmDialogFragment getInstance(String message, int positiveTextId, int negativeTextId, int iconId, Bundle result) {
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putInt(KEY_POSITIVE_BUTTON_TEXT_ID, positiveTextId);
        args.putInt(KEY_NEGATIVE_BUTTON_TEXT_ID, negativeTextId);
        args.putInt(KEY_ICON_ID, iconId);
        return getInstance(args, result);
    }

    public static ConfirmDialogFragment getInstance(int messageId, int positiveTextId, int negativeTextId, int iconId, Bundle result) {
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, messageId);
        args.putInt(KEY_POSITIVE_BUTTON_TEXT_ID, positiveTextId);
        args.putInt(KEY_NEGATIVE_BUTTON_TEXT_ID, negativeTextId);
        args.putInt(KEY_ICON_ID, iconId);
        return getInstance(args, result);
    }

    /**
     * Sets whether the back key and a touch outside the dialog both cancel it.
     */
    public void setCancelableForce(boolean cancelable) {
        setCancelable(cancelable);
        requireArguments().putBoolean(KEY_CANCELABLE_FORCE, cancelable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = builder(requireActivity(), args);
        builder.setPositiveButton(args.getInt(KEY_POSITIVE_BUTTON_TEXT_ID, R.string.OK), this);
        int negative = args.getInt(KEY_NEGATIVE_BUTTON_TEXT_ID, -1);
        if (negative > 0) {
            builder.setNegativeButton(negative, this);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_CANCELABLE_FORCE, false));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConfirmDialogFragmentCallback callback = callback(this, ConfirmDialogFragmentCallback.class);
        // Leaves its tag before the host goes on: a dialog the host's next step shows under the same tag (on a
        // server's answer) is otherwise dropped by showDialogFragment while this one is still being removed.
        dismissAllowingStateLoss();
        if (callback == null) return;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.onPositive(result());
        } else {
            callback.onNegative(result());
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        ConfirmDialogFragmentCallback callback = callback(this, ConfirmDialogFragmentCallback.class);
        if (callback != null) callback.onCancel(result());
    }

    private Bundle result() {
        Bundle result = requireArguments().getBundle(KEY_RESULT);
        return result != null ? result : new Bundle();
    }

    /**
     * A builder with the title, icon and message the arguments name (id 0 or absent: none).
     */
    static AlertDialog.Builder builder(Context context, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GeneralDialog);
        if (args.getInt(KEY_TITLE_ID) != 0) builder.setTitle(args.getInt(KEY_TITLE_ID));
        if (args.getInt(KEY_ICON_ID) != 0) builder.setIcon(args.getInt(KEY_ICON_ID));
        if (args.getInt(KEY_MESSAGE_ID) != 0) {
            builder.setMessage(args.getInt(KEY_MESSAGE_ID));
        } else if (args.getString(KEY_MESSAGE) != null) {
            builder.setMessage(args.getString(KEY_MESSAGE));
        }
        return builder;
    }

    /**
     * The receiver of a dialog's answer: its target fragment, its parent fragment or its activity,
     * the first that implements the type; null when none does.
     */
    static <T> T callback(Fragment dialog, Class<T> type) {
        Fragment target = dialog.getTargetFragment();
        if (type.isInstance(target)) return type.cast(target);
        Fragment parent = dialog.getParentFragment();
        if (type.isInstance(parent)) return type.cast(parent);
        if (type.isInstance(dialog.getActivity())) return type.cast(dialog.getActivity());
        return null;
    }
}
