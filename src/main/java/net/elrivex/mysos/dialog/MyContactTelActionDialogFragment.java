/*
 * Lets the user choose between calling and texting the number given to getInstance, and forwards
 * the choice with that number to the host activity. The items come from the myContactAction array
 * resource. Back presses and outside taps are disabled, so only an item or the Close button closes
 * the dialog.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import net.elrivex.mysos.R;

/**
 * 緊急連絡先へのTelActionダイアログクラス
 */

public class MyContactTelActionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * インタフェース
     */
    public interface MyContactTelActionDialogFragmentCallback {
        /**
         * Both methods receive the number stored in the arguments by getInstance.
         */
        void onCallClick(String phoneNumber);
        void onSmsClick(String phoneNumber);
    }

    /**
     * キー
     */
    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

    /**
     * コールバック
     */
    private MyContactTelActionDialogFragmentCallback callback;

    /**
     * インスタンスを生成
     * @param phoneNumber
     * @return
     */
    public static MyContactTelActionDialogFragment getInstance(String phoneNumber) {
        MyContactTelActionDialogFragment fragment = new MyContactTelActionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onAttach
     * @param activity
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        try {
            // コールバックを取得
            callback = (MyContactTelActionDialogFragmentCallback) activity;
        } catch (ClassCastException e) {
            // Any host activity that doesn't implement the callback interface fails attachment
            // here.
            throw new ClassCastException(activity.toString()
                    + " must implement " + MyContactTelActionDialogFragmentCallback.class.getName());
        }
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the old activity.
        callback = null;
    }

    /**
     * onCreateDialog
     * @param savedInstanceState
     * @return
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 通話、SMSの選択
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GeneralDialog);
        builder.setTitle(R.string.SelectOption);
        builder.setItems(R.array.myContactAction, this);
        // A null listener means Close just dismisses without notifying the callback.
        builder.setNegativeButton(R.string.Close, null);
        // アクティビティーがグループアクティビティ
        if (getActivity().getParent() != null) {
            TextView textView = new TextView(getActivity());
            textView.setText(R.string.TelAppAbort);
            textView.setTextSize(12);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(30, 15, 0, 15);
            builder.setView(textView);
        }

        final AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    /**
     * onClick
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        final String phoneNumber = getArguments().getString(KEY_PHONE_NUMBER);

        // Index 0 is treated as a call and every other index as SMS, so the first entry of
        // myContactAction has to be the call option.
        if (which == 0) {
            // 電話
            callback.onCallClick(phoneNumber);
        } else {
            // SMS
            callback.onSmsClick(phoneNumber);
        }
    }
}
