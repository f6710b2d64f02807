/*
 * Base for dialog fragments that creates subclasses by reflection, skips a second show under a tag
 * whose dialog is already visible, and supplies a button listener that reports the tapped button
 * to the target fragment.
 */
package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * ダイアログを表示したり、ダイアログのボタンをタップして
 * ターゲットフラグメントにResultを返すとか良く使う幅広い処理群
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    /**
     * Needs a no-argument constructor; any failure is logged and null is returned, so callers must
     * check the result.
     */
    static BaseDialogFragment newInstance(
            Class<? extends BaseDialogFragment> dialog,
            @Nullable Bundle argument) {
        BaseDialogFragment fragment = null;
        try {
            fragment = dialog.getDeclaredConstructor().newInstance();
            fragment.setArguments(argument);
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()), e);
        }
        return fragment;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Routes through showNow so the duplicate check applies and the transaction runs
        // synchronously.
        showNow(fm, tag);
    }

    @Override
    public void showNow(FragmentManager fm, String tag) throws RuntimeException {
        //すでに同じFragmentが同じTagを使ってDialogを表示しているか
        if (isSameTagDialogShowing(fm, tag)) return;
        super.showNow(fm, tag);
    }

    private boolean isSameTagDialogShowing(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            return dialog != null && dialog.isShowing();
        }
        return false;
    }

    DialogInterface.OnClickListener getDefaultClickListener() {
        // The tapped button's which value, such as BUTTON_POSITIVE (-1), becomes the result code,
        // and the arguments travel back as intent extras under the target request code.
        return (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent();
            if (null != getArguments()) {
                intent.putExtras(getArguments());
            }
            if (null != getTargetFragment()) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), which, intent);
            }
        };
    }


}
