/*
 * Lists clinic names from the clinicList argument in a titleless dialog and reports the tapped
 * row's position to the hosting activity, which must implement ClinicListDialogListener. Names are
 * added in list order, so the position is also the index into clinicList.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.clinic.ClinicDto;
import net.elrivex.mysos.listener.ClinicListDialogListener;

/**
 * かかりつけ医の一覧を表示し、選択させるダイアログ。
 */
public class ClinicListDialog extends DialogFragment {

    // かかりつけ医選択のリスナー
    private ClinicListDialogListener listener;


    public static ClinicListDialog newInstance(Bundle args) {
        ClinicListDialog dialog = new ClinicListDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a ClassCastException when the activity lacks the listener,
        // rather than later at the first tap.
        try {
            listener = (ClinicListDialogListener) activity;
        } catch (ClassCastException cce) {
            // 実装されてなかった
            throw new ClassCastException("実装エラー");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        // タイトルなし
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_clinic_list);
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // かかりつけ医名選択の処理
                listener.onClinicListItemClick(position);
                dismiss();
            }
        });

        // 選択肢
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.cell_cliniclist);
        ArrayList<ClinicDto> clinicList = getArguments().getParcelableArrayList("clinicList");
        // Without a clinicList argument the adapter stays empty and the dialog shows no rows.
        if (clinicList != null) {
            for (int cnt = 0; cnt < clinicList.size(); cnt++) {
                // クリニックの名前のみ一覧に表示する
                adapter.add(clinicList.get(cnt).name);
            }
        }
        listView.setAdapter(adapter);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // キャンセルされたら閉じる
        super.onCancel(dialog);
        // Closes the fragment after a back press or outside tap cancels the dialog.
        dismiss();
    }
}
