package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * 小児救急の案内ダイアログ, opened from the info icon of the child tab: the children's emergency
 * telephone advice, with its link tappable. OK hands the arguments back to the host's
 * PediatricEmergencyDialogCallback.
 */
public class PediatricEmergencyDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * 呼び出し元Activityで実装するコールバック
     */
    public interface PediatricEmergencyDialogCallback {
        void onPediatricEmergencyDialogPositive(Bundle args);
    }

    public static PediatricEmergencyDialogFragment getInstance(Bundle args) {
        PediatricEmergencyDialogFragment fragment = new PediatricEmergencyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ConfirmDialogFragment.builder(requireActivity(), new Bundle())
                .setTitle(R.string.Child)
                .setMessage(Html.fromHtml(getString(R.string.Child8000)))
                .setPositiveButton(R.string.OK, this)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view exists once the dialog is shown; links in the text open the browser.
        TextView message = requireDialog().findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PediatricEmergencyDialogCallback callback = ConfirmDialogFragment.callback(this, PediatricEmergencyDialogCallback.class);
        if (callback != null) callback.onPediatricEmergencyDialogPositive(requireArguments());
    }
}
