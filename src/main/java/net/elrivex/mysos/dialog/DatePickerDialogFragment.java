package net.elrivex.mysos.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * 年月日選択ダイアログ. It opens on the given date, allows no date before the given minimum and
 * reports the choice to the host's DatePickerDialog.OnDateSetListener.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private static final String KEY_DATE = "KEY_DATE";
    private static final String KEY_MIN_DATE = "KEY_MIN_DATE";

    /**
     * @param date    初期表示日
     * @param minDate 選択できる最も早い日 (epoch ms)
     */
    public static DatePickerDialogFragment getInstance(Date date, long minDate) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_DATE, date.getTime());
        args.putLong(KEY_MIN_DATE, minDate);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(requireArguments().getLong(KEY_DATE));
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(),
                ConfirmDialogFragment.callback(this, DatePickerDialog.OnDateSetListener.class),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(requireArguments().getLong(KEY_MIN_DATE));
        return dialog;
    }
}
