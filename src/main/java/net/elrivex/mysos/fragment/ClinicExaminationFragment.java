/*
 * Builds the results table once per onCreateView from ExaminationDao: row labels come from the
 * first stored course's items, then each course adds a column whose cells are matched to those
 * labels by position. Every cell gets an int index and this fragment as its click listener, and
 * onCellClick maps the index back to a fixed row, a course's grade or a label. courseList and
 * labelItems hold the reads of the last view built, so clicks resolve against the data that drew
 * the table.
 */
package net.elrivex.mysos.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.ExaminationTotalGradeActivity;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dialog.ExaminationDetailDialog;
import net.elrivex.mysos.dto.clinic.ExaminationItemDto;
import net.elrivex.mysos.dto.clinic.ExaminationListDBDto;
import net.elrivex.mysos.listener.CellClickListener;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.Cell;

/**
 * The table page of the checkup results: a column of row labels (date, course, overall grade
 * when any course has one, then the items of the first course) and one column per stored course.
 * A value cell opens its detail, a grade cell the overall grade screen. Each new view reads the
 * local examination tables again.
 */
public class ClinicExaminationFragment extends Fragment implements CellClickListener {

    /** Cell indexes of the fixed rows; grade cells are GRADE_INDEX + course position. */
    private static final int DATE_INDEX = 500;
    /**
     * Value cells are indexed by item position from 0, so these fixed indexes must stay above
     * every item position or onCellClick would take a value cell for a fixed row.
     */
    private static final int COURSE_INDEX = 501;
    private static final int GRADE_INDEX = 502;

    /**
     * Courses in column order; the grade cell of column j has index GRADE_INDEX + j, so its
     * position here is how a grade tap finds its course.
     */
    private List<ExaminationListDBDto> courseList;
    /**
     * The first course's items, which set the labels and the most rows any column may fill.
     */
    private List<ExaminationItemDto> labelItems;
    /**
     * True when at least one course has a non-empty grade; then every column gets a grade row,
     * empty or not, so the rows stay aligned with the labels.
     */
    private boolean hasGrade;

    public static ClinicExaminationFragment newInstance() {
        return new ClinicExaminationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clinic_examination_fragment, container, false);
        LinearLayout indexLayout = view.findViewById(R.id.indexLayout);
        LinearLayout resultLayout = view.findViewById(R.id.resultLayout);
        TextView noData = view.findViewById(R.id.no_data);

        ExaminationDao dao = new ExaminationDao(requireActivity().getContentResolver());
        courseList = dao.getExaminationListByClinicId();
        hasGrade = false;
        for (ExaminationListDBDto course : courseList) {
            if (course.courseGrade != null && !course.courseGrade.isEmpty()) {
                hasGrade = true;
            }
        }
        // With no course, labelItems is null and the no-data branch below is taken.
        labelItems = courseList.isEmpty() ? null : dao.getExaminationItemListEdit(
                courseList.get(0).clinicid, courseList.get(0).courseCode, courseList.get(0).courseDate);
        // Without labels no column could be aligned, so the table is hidden and only the no-data
        // text shows.
        if (labelItems == null || labelItems.isEmpty()) {
            view.findViewById(R.id.examinationTable).setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            return view;
        }

        // Row labels; every column below lines up with them.
        addLabel(inflater, indexLayout, getString(R.string.ConsultationDate), true);
        addLabel(inflater, indexLayout, getString(R.string.DoctorCourse), false);
        if (hasGrade) {
            addLabel(inflater, indexLayout, getString(R.string.SynthesisGrading), false);
        }
        for (ExaminationItemDto item : labelItems) {
            addLabel(inflater, indexLayout, item.displayname, false);
        }

        for (int j = 0; j < courseList.size(); j++) {
            ExaminationListDBDto course = courseList.get(j);
            LinearLayout column = (LinearLayout) inflater.inflate(R.layout.include_single_result_layout, resultLayout, false);
            // Top cell text: the formatted course date, a line break, then the age followed by the
            // "years old" string.
            String visit = Util.getFormattedDateYMDE(getActivity(), course.courseDate) + "\n"
                    + course.courseAge + getString(R.string.YearsOld);

            // Only the first cell of a column shows its top line, like the first label row.
            Cell date = addCell(inflater, column, DATE_INDEX, visit, true);
            date.setBackgroundColor(Color.rgb(238, 238, 238));
            date.setVisitDate(visit);
            date.setCourseName(course.courseName);
            Cell name = addCell(inflater, column, COURSE_INDEX, course.courseName, false);
            name.setBackgroundColor(Color.rgb(238, 238, 238));
            name.setVisitDate(visit);
            name.setCourseName(course.courseName);
            if (hasGrade) {
                // Example: the third course has j = 2, so its grade cell gets index 504, and
                // onCellClick reads courseList.get(504 - 502), the same course.
                Cell grade = addCell(inflater, column, GRADE_INDEX + j, course.courseGrade, false);
                // Red when courseAbnormality is "1", black otherwise, each paired with white.
                grade.setColor("1".equals(course.courseAbnormality) ? R.color.red : R.color.black, R.color.white);
                grade.setAlignment("1");
                if (course.courseGrade != null && !course.courseGrade.isEmpty()) {
                    // Only a non-empty grade is marked with isAllow(true); an empty one also stops
                    // at the empty-text check in onCellClick.
                    grade.isAllow(true);
                }
            }
            // Each course's items are read again; their position i, not their code, decides which
            // label row they fall on.
            List<ExaminationItemDto> items = dao.getExaminationItemListEdit(course.clinicid, course.courseCode, course.courseDate);
            // Bounded by both lists: items past the number of labels are dropped, and a course
            // with fewer items leaves its column shorter.
            for (int i = 0; i < items.size() && i < labelItems.size(); i++) {
                ExaminationItemDto item = items.get(i);
                Cell cell = addCell(inflater, column, i, item.value, false);
                cell.setReference(item.reference);
                cell.setLevel(item.level);
                cell.setAlignment("1");
                // H and * are above, L below the reference range.
                if ("H".equals(item.level) || "*".equals(item.level)) {
                    cell.setColor(R.color.red, R.color.white);
                } else if ("L".equals(item.level)) {
                    cell.setColor(R.color.blue, R.color.white);
                }
            }
            resultLayout.addView(column);
        }
        return view;
    }

    /**
     * Adds one label row; only the first label shows its top line.
     */
    private static void addLabel(LayoutInflater inflater, LinearLayout parent, String text, boolean first) {
        View row = inflater.inflate(R.layout.include_detail_view, parent, false);
        ((TextView) row.findViewById(R.id.textView)).setText(text);
        if (first) {
            row.findViewById(R.id.topLineView).setVisibility(View.VISIBLE);
        }
        parent.addView(row);
    }

    /**
     * Inflates one cell row, gives the cell its index and text, and routes its taps to
     * onCellClick.
     */
    private Cell addCell(LayoutInflater inflater, LinearLayout column, int index, String text, boolean first) {
        View row = inflater.inflate(R.layout.include_value_detail_view, column, false);
        row.findViewById(R.id.topLineView).setVisibility(first ? View.VISIBLE : View.GONE);
        Cell cell = row.findViewById(R.id.cell);
        cell.setIndex(index);
        cell.setText(text);
        cell.setOnCellClickListener(this);
        column.addView(row);
        return cell;
    }

    /**
     * A tap on an empty cell does nothing; a grade cell opens the overall grade of its course,
     * any other cell the detail of its value.
     */
    @Override
    public void onCellClick(String text, String reference, String level, int index, String year, String courseName) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Checked first, because every index from GRADE_INDEX upward is a grade cell, one per
        // course position.
        if (index >= GRADE_INDEX) {
            ExaminationListDBDto course = courseList.get(index - GRADE_INDEX);
            Intent intent = new Intent(getActivity(), ExaminationTotalGradeActivity.class);
            intent.putExtra("clinic_id", course.clinicid);
            intent.putExtra("course_code", course.courseCode);
            intent.putExtra("course_date", course.courseDate);
            startActivity(intent);
            return;
        }
        Bundle bundle = new Bundle();
        if (index == DATE_INDEX) {
            bundle.putString("title", getString(R.string.BasicInfo_MedicalExaminationDate));
        } else if (index == COURSE_INDEX) {
            bundle.putString("title", getString(R.string.BasicInfo_MedicalExaminationCourse));
        } else {
            // Any other index is an item position, so the dialog title is the label of that row,
            // taken from the first course.
            bundle.putString("title", labelItems.get(index).displayname);
        }
        bundle.putString("detail", text);
        bundle.putString("reference", reference);
        bundle.putString("level", level);
        // The dialog is shown through the activity's framework fragment manager, with an empty
        // tag.
        ExaminationDetailDialog.newInstance(bundle).show(requireActivity().getFragmentManager(), "");
    }
}
