/*
 * Shows four string resources as tappable rows and reports the tapped row's index to the host;
 * dismissing without a choice reports onCancel instead. The shared builder gets an empty Bundle,
 * so the title is set here.
 */
package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * ロック画面から開く操作の選択ダイアログ. Rows: 0 emergency steps, 1 profile, 2 My Karte,
 * 3 emergency contacts. The host activity implements LockScreenActionSelectDialogFragmentCallback.
 */
public class LockScreenActionSelectDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * 呼び出し元Activityで実装するコールバック
     */
    public interface LockScreenActionSelectDialogFragmentCallback {
        void onItemClick(int row);
        void onCancel();
    }

    /**
     * Array order fixes the index given to onItemClick: a tap on the third row gives 2, the
     * MyChart label. Reordering this array changes what each index means to the host.
     */
    private static final int[] ROWS = {R.string.SetPrimaryMedical, R.string.Set_Profile, R.string.MyChart, R.string.ConTitle};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are resolved each time the dialog is built, so they follow the current resources.
        CharSequence[] items = new CharSequence[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            items[i] = getString(ROWS[i]);
        }
        return ConfirmDialogFragment.builder(requireActivity(), new Bundle())
                .setTitle(R.string.SelectOption)
                .setItems(items, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LockScreenActionSelectDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, LockScreenActionSelectDialogFragmentCallback.class);
        // which is the row index from setItems, from 0 to ROWS.length - 1.
        if (callback != null) callback.onItemClick(which);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        LockScreenActionSelectDialogFragmentCallback callback = ConfirmDialogFragment.callback(this, LockScreenActionSelectDialogFragmentCallback.class);
        if (callback != null) callback.onCancel();
    }
}
