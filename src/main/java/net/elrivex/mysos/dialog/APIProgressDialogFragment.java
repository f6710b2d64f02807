package net.elrivex.mysos.dialog;

import net.elrivex.mysos.R;

/**
 * API通信中ダイアログ: the progress spinner shown while a WebAPI request runs, saying that data is
 * being processed unless a "KEY_MESSAGE" argument says otherwise.
 */
public class APIProgressDialogFragment extends ProgressDialogFragment {

    @Override
    String getMessage() {
        String message = super.getMessage();
        return message != null ? message : getString(R.string.Common_ProcessingData);
    }
}
