/*
 * Shared base for facility dialogs that holds the selected Facility and dials its tel number; a
 * subclass must set facility before startPhone or a permission result can use it.
 */
package net.elrivex.mysos.dialog;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.util.Util;

/**
 * 電話とマップの共通処理
 */
public class AedBaseDialogFragment extends DialogFragment {
    public static final String KEY_ARGUMENTS = "KEY_ARGUMENTS";

    public static final String MAP_PARAM_FORMAT = "geo:0,0?q=%s";

    public Facility facility;

    public void startPhone() {
        Util.callPhoneApp(getActivity(), facility.tel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request code 2, a grant dials, while a denial or an empty result finishes the
        // hosting activity.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhone();
            } else {
                // アプリ終了
                if (getActivity() != null) getActivity().finish();
            }
        }

    }
}
