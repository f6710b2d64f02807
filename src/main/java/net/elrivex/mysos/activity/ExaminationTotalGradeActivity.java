/*
 * Fetches the overall grading for one clinic, course and date, and shows the total grade, its
 * comment and per-item grades. callGetGrading sets the headline from the response, colours it
 * through the matching legend entry, then calls setLayout to split the item grades across two
 * containers. The help link opens a dialog that lists LegendList, which stays empty until the
 * response is parsed.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.LegendListAdapter;
import net.elrivex.mysos.dto.Grading;
import net.elrivex.mysos.dto.Legend;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ExaminationTotalGradeActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * Takes the first half of the grading rows, rounded up; mContentLayout2 takes the rest.
     */
    private LinearLayout mContentLayout1;

    private LinearLayout mContentLayout2;

    TextView tvGrade;
    TextView tvInfo;
    TextView tvLink;
    TextView tvComment;

    private String mClinicId;
    private String mCourseId;
    private String mCourseDate;
    ArrayList<Grading> GradingList;
    ArrayList<Legend> LegendList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination_total_grade);

        ImageButton btnBack = (ImageButton) findViewById(R.id.img_back);
        TextView title = (TextView) findViewById(R.id.title);
        TextView tvDate = (TextView) findViewById(R.id.grade_date);
        mContentLayout1 = (LinearLayout) findViewById(R.id.grade_container1);
        mContentLayout2 = (LinearLayout) findViewById(R.id.grade_container2);
        tvGrade = (TextView) findViewById(R.id.grade_value);
        tvInfo = (TextView) findViewById(R.id.grade_info);
        tvLink = (TextView) findViewById(R.id.grade_help);
        tvComment = (TextView) findViewById(R.id.grade_comment);

        // Both lists start empty so the help dialog and setLayout work on an empty list before any
        // response.
        GradingList = new ArrayList<>();
        LegendList = new ArrayList<>();

        btnBack.setOnClickListener(this);
        title.setText(getString(R.string.SynthesisGrading));

        // 判定区分ヘルプ
        tvLink.setOnClickListener(this);
        // The underline is applied to the text already in the layout, so the link keeps its
        // resource text.
        tvLink.setText(TextUtil.setUnderLine(tvLink.getText().toString())); // 下線

        // Extras "clinic_id", "course_code" and "course_date" give the three request parameters;
        // without extras all three stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mClinicId = bundle.getString("clinic_id");
            mCourseId = bundle.getString("course_code");
            mCourseDate = bundle.getString("course_date");
        }
        tvDate.setText(Util.getFormattedDateYMDE(this, mCourseDate));

        // 総合判定を取得
        callGetGrading();
    }

    private void callGetGrading() {
        final WebAPI webApi = new WebAPI(this);

        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                Gson gson = new Gson();
                try {
                    // finish() only schedules the close, so return to skip the parsing below
                    // after the error is shown.
                    if (!webApi.CheckStatus(response)) {
                        webApi.ShowError(response);
                        finish();
                        return;
                    }

                    String totalGradeValue = response.getString("totalgrade");
                    tvGrade.setText(totalGradeValue);
                    tvComment.setText(response.getString("comment"));

                    GradingList = (ArrayList<Grading>) gson.fromJson(response.getString("grading"), new TypeToken<Collection<Grading>>(){}.getType());
                    LegendList = (ArrayList<Legend>) gson.fromJson(response.getString("legend"), new TypeToken<Collection<Legend>>(){}.getType());

                    // Only the first legend entry whose grade equals the total grade is used; its
                    // abnormality flag "1" turns the grade red and its description fills tvInfo,
                    // while no match leaves both as laid out.
                    for(Legend l : LegendList) {
                        if(l.getGrade() != null && l.getGrade().equals(totalGradeValue)) {
                            if(l.getAbonormality() != null && l.getAbonormality().equals("1"))
                                tvGrade.setTextColor(Color.RED);
                            tvInfo.setText(l.getDescription());
                            break;
                        }
                    }

                    setLayout();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                // A transport error is shown and the screen closes, the same as a failed status.
                webApi.ShowError(error);
                finish();
            }

            @Override
            public void onCancel(JSONObject response) {
            }
        };

        // When WebAPI calls this listener, the grading request is sent again with the same three
        // parameters.
        webApi.refreshTokenListener = code -> webApi.GetGrading(mClinicId, mCourseDate, mCourseId);
        webApi.GetGrading(mClinicId, mCourseDate, mCourseId);
    }

    /**
     * Appends one row per grading item, with a divider line above each column.
     */
    private void setLayout () {
        // Example: 5 items give ceil(5/2) = 3, so indexes 0 to 2 go to the first container and 3
        // and 4 to the second; 1 item gives 1 and 0.
        int dividentLimit = (int) Math.ceil((double) GradingList.size() / 2.0);
        View line = getLayoutInflater().inflate(R.layout.row_dummy_line, null);
        // The first divider is added even when the list is empty.
        mContentLayout1.addView(line);
        for(int i=0;i<dividentLimit;i++) {
            View v = getLayoutInflater().inflate(R.layout.row_grading, null);
            TextView tvItem = (TextView)v.findViewById(R.id.grade_row_item);
            TextView tvGrade = (TextView)v.findViewById(R.id.grade_row_value);

            final String item = GradingList.get(i).getItem();
            String grade = GradingList.get(i).getGrade();
            tvItem.setText(item);
            tvGrade.setText(grade);

            // Only a matching abnormal legend changes the colour here, so other rows keep the
            // colour from row_grading.
            for(Legend l : LegendList) {
                if(l.getGrade() != null && l.getGrade().equals(grade)) {
                    if(l.getAbonormality() != null && l.getAbonormality().equals("1"))
                        tvGrade.setTextColor(Color.RED);
                    break;
                }
            }
            mContentLayout1.addView(v);
            // Tapping an item shows its full text in a dialog; item is final per loop pass, so
            // each row shows its own text.
            tvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.delayAlfaBack(v);
                    new AlertDialog.Builder(ExaminationTotalGradeActivity.this)
                            .setMessage(item)
                            .setPositiveButton(getString(R.string.OK), null)
                            .show();
                }
            });
        }
        // The second divider appears only with two or more items, when the second container gets
        // at least one row.
        if(GradingList.size() > 1) {
            View line2 = getLayoutInflater().inflate(R.layout.row_dummy_line, null);
            mContentLayout2.addView(line2);
        }
        for (int i=dividentLimit; i<GradingList.size(); i++) {
            View v = getLayoutInflater().inflate(R.layout.row_grading, null);
            TextView gradeItem = (TextView)v.findViewById(R.id.grade_row_item);
            TextView gradeValue= (TextView)v.findViewById(R.id.grade_row_value);

            final String item = GradingList.get(i).getItem();
            String grade = GradingList.get(i).getGrade();
            gradeItem.setText(item);
            gradeValue.setText(grade);

            // In this column a matching legend sets red or black explicitly; rows with no matching
            // grade keep the layout colour.
            for(Legend l : LegendList) {
                if(l.getGrade() != null && l.getGrade().equals(grade)) {
                    if(l.getAbonormality() != null && l.getAbonormality().equals("1"))
                        gradeValue.setTextColor(Color.RED);
                    else
                        gradeValue.setTextColor(Color.BLACK);
                    break;
                }
            }

            mContentLayout2.addView(v);
            gradeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.delayAlfaBack(v);
                    new AlertDialog.Builder(ExaminationTotalGradeActivity.this)
                            .setMessage(item)
                            .setPositiveButton(getString(R.string.OK), null)
                            .show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.grade_help: {
                Util.delayAlfaBack(v);
                // The dialog lists whatever LegendList holds at tap time, so before the response
                // arrives it is empty.
                ListAdapter adapter = new LegendListAdapter(ExaminationTotalGradeActivity.this, LegendList);
                new AlertDialog.Builder(ExaminationTotalGradeActivity.this)
                        .setTitle(getString(R.string.judgegradingclassification))
                        .setAdapter(adapter, null)
                        .setPositiveButton(getString(R.string.Close), null)
                        .show();
            } break;
            case R.id.img_back: {
                finish();
            } return;
        }
    }
}
