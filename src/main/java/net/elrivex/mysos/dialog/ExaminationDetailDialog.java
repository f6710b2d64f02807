/*
 * Shows one examination result in a titleless, full-width dialog built from the fragment's
 * argument bundle. newInstance stores the bundle, and onCreateDialog reads the keys title, detail,
 * reference and level from it. setColor tints the detail text by level, and cancelling dismisses
 * the fragment.
 */
package net.elrivex.mysos.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.elrivex.mysos.R;

/**
 * 検査詳細ダイアログ
 */
public class ExaminationDetailDialog extends DialogFragment {

    /**
     * Create instances only through this factory, because onCreateDialog reads getArguments()
     * without a null check.
     */
    public static ExaminationDetailDialog newInstance(Bundle arguments) {
        ExaminationDetailDialog fragment = new ExaminationDetailDialog();
        fragment.setArguments(arguments);
        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        // Window features must be requested before setContentView, so this call has to stay above
        // the layout inflation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.dialog_examination_detail_);
        TextView titleTextView = dialog.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getString("title"));
        TextView detailTextView = dialog.findViewById(R.id.detailTextView);
        // The colour comes from the raw level before any text is set; a missing or unknown level
        // keeps the layout's own colours.
        setColor(detailTextView, getArguments().getString("level"));

        String reference = getArguments().getString("reference");
        String level = getArguments().getString("level");

        // The reference goes in parentheses and the level is appended last, each only when it is
        // non-null and non-empty; e.g. detail 5.2, reference 3.0-5.0 and level H give
        // 5.2(3.0-5.0)H, and an empty reference gives 5.2H.
        if (reference != null && !"".equals(reference)) {
            if (level != null && !"".equals(level)) {
                detailTextView.setText(getArguments().getString("detail") + "(" + reference + ")" + level);
            } else {
                detailTextView.setText(getArguments().getString("detail") + "(" + reference + ")");
            }
        } else {
            if (level != null && !"".equals(level)) {
                detailTextView.setText(getArguments().getString("detail") + level);
            } else {
                detailTextView.setText(getArguments().getString("detail"));
            }
        }

        return dialog;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing here removes the fragment along with the dialog once the user cancels.
        dismiss();
    }

    /**
     * H：H 赤
     * L：L 青
     * *：* 赤
     */
    private void setColor(TextView textView, String level) {
        // H and * share the red background and L uses blue; all three switch the text to white,
        // and the comparisons are exact and case-sensitive.
        if ("H".equals(level)) {
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackgroundResource(R.drawable.red_corner_bg);

        } else if ("L".equals(level)) {
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackgroundResource(R.drawable.blue_corner_bg);

        } else if ("*".equals(level)) {
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackgroundResource(R.drawable.red_corner_bg);
        }
    }

}
