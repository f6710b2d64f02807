/*
 * Builds a full-width dialog showing one AED facility's name, detail, hours, source, preschooler
 * support, last update and holiday detail, reading the Facility from the fragment arguments. The
 * address and phone become underlined clickable text only when non-empty. onClick sends their taps
 * to the map app or to dialing, and on API 23 and later asks for the call permission first. A
 * granted result with code 100 then dials, and a denial does nothing.
 */
package net.elrivex.mysos.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.Facility;
import net.elrivex.mysos.util.Util;

/**
 * AED施設のダイアログ
 */
public class AedDialogFragment extends AedBaseDialogFragment  implements  View.OnClickListener{

    /**
     * Writes the facility to a Parcel and reads it back into a new Facility, so the arguments hold
     * an object separate from the caller's; the parcel is rewound to position 0 before reading and
     * recycled afterwards.
     */
    public static final AedDialogFragment getInstance(Facility facility) {
        AedDialogFragment dialogFragment = new AedDialogFragment();

        Bundle args = new Bundle();
        Parcel parcel = Parcel.obtain();
        facility.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        args.putParcelable(KEY_ARGUMENTS, new Facility(parcel));
        parcel.recycle();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        facility = args.getParcelable(KEY_ARGUMENTS);

        Dialog dialog = new Dialog(getActivity(), R.style.NearbyDetailDialogTheme);
        dialog.setContentView(R.layout.aed_dialog);

        // Without a facility the dialog keeps the bare layout, with no data, no listeners and no
        // width change.
        if (facility == null) return dialog;

        TextView name = dialog.findViewById(R.id.aedName);
        name.setText(facility.name);

        TextView detail = dialog.findViewById(R.id.aedDetail);
        detail.setText(facility.detail);

        TextView opentime = dialog.findViewById(R.id.aedOpentime);
        opentime.setText(facility.opentime);

        TextView src = dialog.findViewById(R.id.aedSrc);
        src.setText(facility.src);

        // 住所があればリンク表示にする
        if (!TextUtils.isEmpty(facility.add)) {
            TextView add = dialog.findViewById(R.id.aedAdd);
            SpannableStringBuilder mapAdd = new SpannableStringBuilder(facility.add);
            mapAdd.setSpan(new UnderlineSpan(), 0, mapAdd.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            add.setText(mapAdd);
            add.setClickable(true);
            add.setOnClickListener(this);
        }

        if (!TextUtils.isEmpty(facility.tel)) {
            TextView tel = dialog.findViewById(R.id.aedTel);
            SpannableStringBuilder telAdd = new SpannableStringBuilder(facility.tel);
            telAdd.setSpan(new UnderlineSpan(), 0, telAdd.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tel.setText(telAdd);
            tel.setClickable(true);
            tel.setOnClickListener(this);
        }

        TextView chd = dialog.findViewById(R.id.aedChd);

        // Defaults to the NO label; only a chd value equal to the YES key switches it, so null or
        // any other value shows NO.
        String text = getString(Facility.PreschoolerFunction.NO.getValue());
        if (Facility.PreschoolerFunction.YES.getKey().equals(facility.chd)) {
            text = getString(Facility.PreschoolerFunction.YES.getValue());
        }
        chd.setText(text);

        TextView updated = dialog.findViewById(R.id.aedUpdated);
        String date = "";
        // 項目が無い場合もあるのでチェックを行い、表示形式も変更する
        if (!TextUtils.isEmpty(facility.updated)) {
            Date parseDate = null;
            try {
                // Keeps the same fields but swaps dashes for slashes; a string that does not
                // strictly match the input pattern leaves date empty, so the field is cleared
                // rather than showing the raw text.
                parseDate = toDate(facility.updated, "yyyy-MM-dd HH:mm:ss");
                date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(parseDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            updated.setText(date);
        }

        TextView holidaydetail = dialog.findViewById(R.id.aedHolidayDetail);
        holidaydetail.setText(facility.holidaydetail);

        Button aedCloseButton = dialog.findViewById(R.id.aedCloseButton);
        aedCloseButton.setOnClickListener(this);

        // ダイアログの部分外タッチで消すようにする
        dialog.setCanceledOnTouchOutside(true);

        // 幅100%
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    private Date toDate(final String target, final String format) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.JAPAN);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        formatter.setLenient(false);
        return formatter.parse(target);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aedTel:
                // Below API 23 the permission is granted at install, so only newer versions check
                // and request it at runtime; code 100 must match the one checked in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23
                        && getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[] { Manifest.permission.CALL_PHONE}, 100);
                } else {
                    startPhone();
                }
                break;
            case R.id.aedAdd:
                // 地図アプリに住所を渡す
                Util.callMapApp(getActivity(), facility.add);
                break;
            case R.id.aedCloseButton:
                // 閉じる
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Replaces the base handling: only code 100 is acted on, and a denial leaves the activity
        // open.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhone();
            }
        }
    }
}
