/*
 * Base class for the app's fragments, with shared setup and helpers. When a view is created, it
 * checks that Google Play services is available and caches the activity's fragment manager. After
 * a re-creation it also closes any API progress dialog left behind. It opens dialogs without
 * duplicating them, gives access to the application's database, ends the activity for the exit
 * dialog callbacks and hides the soft keyboard.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.ExitDialogFragment;

/**
 * 各Fragmentの親クラス。
 */

public class BaseFragment extends Fragment implements ExitDialogFragment.ExitDialogCallback {
    /**
     * Stays null until onCreateView has run, so showDialogFragment must not be called before that.
     */
    protected FragmentManager fm;

    /**
     * These values match Activity.RESULT_CANCELED, RESULT_OK and RESULT_FIRST_USER.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    public static final int RESULT_FIRST_USER = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Google Play Service チェック
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // When Play services is missing or out of date, the user is shown a system notification,
        // and view creation carries on regardless.
        int result = api.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            api.showErrorNotification(getActivity(), result);
        }

        fm = getActivity().getSupportFragmentManager();

        // 再生成時は残っているAPI送信中のダイアログを閉じる
        if (savedInstanceState != null) {
            // A non-null savedInstanceState means the fragment is being re-created, and a progress
            // dialog with this tag would otherwise stay on screen; dismissAllowingStateLoss avoids
            // an exception if state has already been saved.
            DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("TAG_API_PROGRESS");
            if (fragment != null) fragment.dismissAllowingStateLoss();
        }

        return rootView;
    }

    /**
     * Shows the dialog only when no fragment with the same tag is already attached, so repeated
     * calls open a single instance.
     */
    public void showDialogFragment(DialogFragment fragment, String tag) {
        if (fm.findFragmentByTag(tag) == null) {
            fragment.show(fm, tag);
        }
    }

    /**
     * 各Fragmentでデータベース関連の処理をする場合に使う
     * @return MySosDb
     */
    public MySosDb getMySosDb() {
        MySosApplication app = (MySosApplication) getActivity().getApplication();
        return app.getMySosDb();
    }

    //  ExitDialogFragmentのコールバック実装
    @Override
    public void onPositive() {
        // Both callbacks set the result to canceled with the extra "finish" set to true, which
        // lets the caller see that the exit was chosen rather than a normal back press.
        Intent intent = new Intent();
        intent.putExtra("finish", true);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    @Override
    public void onCancel() {
        Intent intent = new Intent();
        intent.putExtra("finish", true);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    /**
     * When context is null nothing happens; otherwise getView() must be non-null, meaning the
     * fragment's view has to exist when this is called.
     */
    public void hideSoftInputFromWindow(Context context) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getView().clearFocus();
        }
    }
}
