/*
 * Shows medical checkup results on two pages of a view pager that the user cannot swipe: page 0
 * holds ExaminationResultFragment and page 1 holds ClinicExaminationFragment. One header button
 * flips between the pages and relabels itself, and another opens ExaminationDicomListActivity.
 * ExaminationResultFragment calls back through ExaminationResultCallback to show or hide a
 * progress dialog and to have page 1 refreshed. The dialog field is the only state those callbacks
 * share, and it is null whenever no dialog is held.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.MedicalExaminationResultAdapter;
import net.elrivex.mysos.dialog.APIProgressDialogFragment;
import net.elrivex.mysos.fragment.ClinicExaminationFragment;
import net.elrivex.mysos.fragment.ExaminationResultFragment;
import net.elrivex.mysos.view.NonSwipeableViewPager;
import net.elrivex.mysos.view.PageSwipeTransformer;

public class MedicalExaminationActivity extends BaseFragmentActivity implements View.OnClickListener,
        ExaminationResultFragment.ExaminationResultCallback {

    /**
     * These indexes must match the order the fragments are added in onCreate; reordering that list
     * without updating them breaks switchPage and the refresh callback.
     */
    private static final int PAGE_MEDICAL_EXAMINATION_LIST = 0;
    private static final int PAGE_MEDICAL_EXAMINATION_EXCEL_TABLE = 1;

    public static final int RESULT_UPDATE = 1;
    public static final int RESULT_DELETE = 2;
    public static final int RESULT_NEW = 3;

    private NonSwipeableViewPager viewPager;
    private MedicalExaminationResultAdapter adapter;
    private Button switchPageBtn;
    private APIProgressDialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_examination);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.Medicalcheckresults);
        findViewById(R.id.img_back).setOnClickListener(this);

        Button examinationPicture = findViewById(R.id.examination_picture);
        examinationPicture.setOnClickListener(this);
        examinationPicture.setVisibility(View.VISIBLE);

        switchPageBtn = findViewById(R.id.examination_excel);
        switchPageBtn.setOnClickListener(this);
        // The label names the page a click leads to, so it starts as Table while page 0 is shown.
        switchPageBtn.setText(R.string.Common_Table);
        switchPageBtn.setVisibility(View.VISIBLE);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(ExaminationResultFragment.newInstance());
        fragments.add(ClinicExaminationFragment.newInstance());
        adapter = new MedicalExaminationResultAdapter(getSupportFragmentManager(), fragments);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setCurrentItem(0, false);
        viewPager.setPageTransformer(false, new PageSwipeTransformer().setPositionXOffsetOut(0)
                .setMinAlphaIn(0).setPositionXOffsetIn(0));
        viewPager.setAdapter(adapter);
    }

    /**
     * From any page other than 1 this moves to page 1 and sets the label to List; from page 1 it
     * returns to page 0 and sets it to Table.
     */
    private void switchPage() {
        int nextPage = PAGE_MEDICAL_EXAMINATION_LIST;
        int buttonTitle = R.string.Common_Table;
        if (viewPager.getCurrentItem() != PAGE_MEDICAL_EXAMINATION_EXCEL_TABLE) {
            nextPage = PAGE_MEDICAL_EXAMINATION_EXCEL_TABLE;
            buttonTitle = R.string.Common_List;
        }
        switchPageBtn.setText(buttonTitle);
        viewPager.setCurrentItem(nextPage);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            finish();
        } else if (v.getId() == R.id.examination_excel) {
            switchPage();
        } else if (v.getId() == R.id.examination_picture) {
            Bundle bundle = new Bundle();
            // The next screen receives course_date as an empty string rather than as a missing
            // extra.
            bundle.putString("course_date", "");
            Intent intent = new Intent(this, ExaminationDicomListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void operationalNotification(boolean show) {
        if (show) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void updateExaminationResultNotification() {
        // Only page 1 is asked to refresh, so the table reflects a change reported by the result
        // fragment on page 0.
        adapter.refresh(MedicalExaminationActivity.PAGE_MEDICAL_EXAMINATION_EXCEL_TABLE);
    }

    private void showProgress() {
        // The null check keeps repeated show requests from stacking a second dialog, so a single
        // hide undoes any number of shows.
        if (dialog == null) {
            dialog = new APIProgressDialogFragment();
            showDialogFragment(dialog, "TAG_BASE_FRAGMENT_PROGRESS");
        }
    }

    private void hideProgress() {
        // Clearing the field lets the next showProgress create a fresh dialog; when no dialog is
        // held the call does nothing.
        if (dialog != null && dialog.getShowsDialog()) {
            dialog.onDismiss(dialog.getDialog());
            dialog = null;
        }
    }
}
