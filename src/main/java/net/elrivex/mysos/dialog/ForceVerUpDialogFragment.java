/*
 * Builds its dialog with the shared ConfirmDialogFragment builder and a fresh empty Bundle, so no
 * arguments feed it and the title and message are fixed resources. The OK click first starts the
 * store launch through Common.execGooglePlay and only then notifies the host. A cancel reaches the
 * host after the base class has handled it.
 */
package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;

/**
 * 強制バージョンアップダイアログ. OK opens the app's store page and reports onPositive;
 * cancelling reports onCancel. The host activity implements ForceVerUpDialogFragmentCallback.
 */
public class ForceVerUpDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * 呼び出し元Activityで実装するコールバック
     */
    public interface ForceVerUpDialogFragmentCallback {
        void onPositive();
        void onCancel();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ConfirmDialogFragment.builder(requireActivity(), new Bundle())
                .setTitle(R.string.Confirm)
                .setMessage(R.string.app_new_update)
                .setPositiveButton(R.string.OK, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Common.execGooglePlay(requireContext(), true);
        // The receiver is looked up at click time; when none is found the lookup gives null and
        // the click reports nothing.
        ForceVerUpDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, ForceVerUpDialogFragmentCallback.class);
        if (callback != null) callback.onPositive();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Base DialogFragment handling runs first, so the host is told only after the dialog's own
        // cancel work is done.
        super.onCancel(dialog);
        ForceVerUpDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, ForceVerUpDialogFragmentCallback.class);
        if (callback != null) callback.onCancel();
    }
}
