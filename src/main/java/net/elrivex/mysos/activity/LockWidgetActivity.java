/*
 * Shows an action chooser over the lock screen and opens the screen for the picked row. onCreate
 * clears Common.editMode, adds the show-when-locked and dismiss-keyguard window flags, then shows
 * the chooser dialog, whose callbacks drive the rest.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.dialog.InformationDialogFragment;
import net.elrivex.mysos.dialog.LockScreenActionSelectDialogFragment;
import net.elrivex.mysos.util.LogEx;

public class LockWidgetActivity extends BaseFragmentActivity implements
        InformationDialogFragment.InformationDialogFragmentCallback
        , LockScreenActionSelectDialogFragment.LockScreenActionSelectDialogFragmentCallback{

    private final static String TAG_LOCK_SCREEN_ACTION = "TAG_LOCK_SCREEN_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.editMode.set(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        showDialogFragment(new LockScreenActionSelectDialogFragment(), TAG_LOCK_SCREEN_ACTION);
    }

    @Override
    public void onItemClick(int row) {
        // Rows 0 to 3 open Step2, UserInfoActivity, MyKarteActivity and MyContactActivity in that
        // order; any other row does nothing, and this activity stays open.
        switch (row) {
            case 0:
                startActivity(new Intent(getApplicationContext(), Step2.class));
                break;
            case 1:
                startActivity(new Intent(getApplicationContext(), UserInfoActivity.class));
                break;
            case 2:
                startActivity(new Intent(getApplicationContext(), MyKarteActivity.class));
                break;
            case 3:
                startActivity(new Intent(getApplicationContext(), MyContactActivity.class));
                break;
        }
    }

    @Override
    public void onInformationPositive(Bundle data) {
        try {
            // A launch failure is only logged, so the user stays on this screen.
            startActivity(new Intent(getApplicationContext(), PediatricEmergencyActivity.class));

        } catch(Exception e) {
            LogEx.d("MySOS", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onCancel() {
        // Cancelling closes this activity and sends the user to the home screen instead of back to
        // the previous screen.
        finish();
        //ホーム画面に戻す
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
