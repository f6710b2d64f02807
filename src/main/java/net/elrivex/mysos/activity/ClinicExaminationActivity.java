/*
 * Shows a clinic's medical check results as a grid, with a fixed column of row labels on the left
 * and one column per examination course to its right, all read through ExaminationDao. onCreate
 * wires the buttons and calls indexViewCreate. That method opens a progress dialog, loads the
 * course list, builds the label column from the first course's items and posts resultViewCreate
 * 100 ms later. resultViewCreate builds each course column, records every item cell in mCellItems
 * and then posts the dialog's dismissal. Cell taps come back through onCellClick, which uses the
 * index given to each cell during building to open either a detail dialog or the total grade
 * screen.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dialog.APIProgressDialogFragment;
import net.elrivex.mysos.dialog.ConfirmDialogFragment;
import net.elrivex.mysos.dialog.ExaminationDetailDialog;
import net.elrivex.mysos.dto.clinic.ExaminationItemDto;
import net.elrivex.mysos.dto.clinic.ExaminationListDBDto;
import net.elrivex.mysos.listener.CellClickListener;
import net.elrivex.mysos.listener.GroupCellClickListener;
import net.elrivex.mysos.util.TextUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.Cell;

/**
 * Acts as its own listener for cell taps and button clicks; the three confirm dialog callbacks and
 * onGroupCellClick have empty bodies.
 */
public class ClinicExaminationActivity extends BaseFragmentActivity  implements CellClickListener, GroupCellClickListener, View.OnClickListener,
        ConfirmDialogFragment.ConfirmDialogFragmentCallback {

    private LayoutInflater inflater;

    /**
     * Set by showProgress and never reset to null, so showProgress shows a dialog at most once per
     * activity instance, and hideProgress dismisses that same instance.
     */
    private APIProgressDialogFragment mDialog;

    private LinearLayout indexLayout;
    private ScrollView messageTextScroll;
    private LinearLayout resultLayout;

    private RelativeLayout baseRelativeLayout;

    /**
     * Items of the first course in mCourseList. Their count decides how many label rows
     * indexViewCreate adds, and whether resultViewCreate builds any columns at all.
     */
    List<ExaminationItemDto> mSetData;

    private List<ExaminationItemDto> itemList;

    /**
     * Every item shown in the result grid, across all courses, in the order their cells were
     * added. A cell with index -k maps to element k - 1. The list is only ever appended to.
     */
    private final List<ExaminationItemDto> mCellItems = new ArrayList<>();

    /**
     * Each course in this list becomes one result column, and its position j is encoded into that
     * column's grade cell index as 502 + j.
     */
    private List<ExaminationListDBDto> mCourseList;

    private ImageView     messageImageView;
    private TextView      messageTextView, messageImageViewText, messageTextBtn;

    private static final String JAP_NAME = "help/exam.png";
    private static final String OTHER_COUNTRY_NAME =  "help_en/exam.png";

    private TextView tvNotData;

    /**
     * Becomes true once any course has a non-empty courseGrade and is never set back to false.
     * When true, the label column and every course column both get the extra grade row, which
     * keeps the two sides aligned.
     */
    private boolean bGrade = false;

    private enum SELECT_LINK {
        GO_TO_TeamAuth,
        GO_TO_QR,
        GO_TO_WAIT,
        DB_FAILED,
        GET_FAILED,
        GROUP_COURSE_FAILED
    }
    private SELECT_LINK lastSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clinicexamination);

        ((TextView)findViewById( R.id.title )).setText(Common.getString(R.string.Medicalcheckresults,this));

        Button btnExcel = (Button) findViewById(R.id.examination_excel);
        Button btnPic = (Button) findViewById(R.id.examination_picture);

        baseRelativeLayout = (RelativeLayout) findViewById(R.id.baseRelativeLayout);
        indexLayout = (LinearLayout) findViewById(R.id.indexLayout);
        resultLayout = (LinearLayout) findViewById(R.id.resultLayout);

        messageTextView = (TextView)findViewById(R.id.messageTextView);
        tvNotData = (TextView) findViewById(R.id.no_data);
        messageTextScroll     = (ScrollView)findViewById(R.id.messageTextParent);
        // The list button is labeled with the common list text; in onClick it finishes the
        // activity, just like the back arrow.
        btnExcel.setText(R.string.Common_List);

        findViewById( R.id.img_back ).setOnClickListener(this);
        btnExcel.setOnClickListener(this);
        btnPic.setOnClickListener(this);

        btnExcel.setVisibility(View.VISIBLE);
        btnPic.setVisibility(View.VISIBLE);

        // LayoutInflaterのインスタンス生成
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The grid container is shown and the message scroll area hidden before any data is
        // loaded.
        baseRelativeLayout.setVisibility(View.VISIBLE);
        messageTextScroll.setVisibility(View.GONE);
        indexViewCreate();

    }

    private void showMessageImage() {

        String imgPath;

        if (chkJapanLanguage(getApplicationContext())) {
            // 日本語
            imgPath= JAP_NAME;
        } else {
            imgPath = OTHER_COUNTRY_NAME;
        }
        AssetManager as = getResources().getAssets();
        Bitmap bg=null;

        try{
            InputStream is = as.open(imgPath);
            bg = BitmapFactory.decodeStream(is);
            messageImageView.setImageBitmap(bg);
        } catch(IOException e) {
            Log.d("Assets","Error");
        }

        messageImageView.setVisibility(View.VISIBLE);

        messageImageViewText.setText(R.string.Healthdiagnosisresultdisplayexample);
        messageImageViewText.setVisibility(View.VISIBLE);
    }

    private void noTeamIDProc(SELECT_LINK select) {
        lastSelect = select;

        baseRelativeLayout.setVisibility(View.GONE);
        messageTextScroll.setVisibility(View.VISIBLE);
        switch( lastSelect ) {
            case GO_TO_QR:
                messageTextView.setText(R.string.youneedaclinicregistration);
                messageTextBtn.setText(TextUtil.setUnderLine(getString(R.string.Clinicregistrationishere)));

                break;
            case GO_TO_TeamAuth:
                break;
            case GO_TO_WAIT:
                String strError = Common.getString(R.string.Pleasewaitforawhile, getApplicationContext());
                messageTextView.setText(strError);// 認証待ちの場合
                messageTextBtn.setText("");
                break;
            case DB_FAILED:
                messageTextView.setText(R.string.SysRetry);
                messageTextBtn.setText("");
                break;
            case GET_FAILED:
                messageTextView.setText(R.string.ExNotFound);
                messageTextBtn.setText("");
                break;
            default:
                messageTextView.setText(R.string.ExamError);
                messageTextBtn.setText("");
                break;
        }
        messageTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (lastSelect == SELECT_LINK.GO_TO_QR) {
                    intent = new Intent(getApplicationContext(), QrReadActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), RegisterTeamIdActivity.class);
                }

                startActivity(intent);
            }
        });

        messageTextView.setVisibility(View.VISIBLE);
        if (messageTextBtn.getText().length() != 0) {
            messageTextBtn.setVisibility(View.VISIBLE);
        } else {
            messageTextBtn.setVisibility(View.GONE);
        }
        showMessageImage();

    }

    /**
     * Builds the left label column. Rows 0 and 1 are the date and course headings, row 2 is the
     * synthesis grade heading only when bGrade is set, and later rows take the displayname of each
     * item of the first course. For example, with four items and no grade, i runs from 0 to 6,
     * skips 2 and adds six rows.
     */
    private void indexViewCreate() {

        View mView = null;
        showProgress();
        // Clears earlier label rows so that a rebuild does not stack new rows under old ones.
        indexLayout.removeAllViews();

        ExaminationDao mExaminationDao = new ExaminationDao(getContentResolver());

        // 項目名 表示用

        mCourseList = mExaminationDao.getExaminationListByClinicId();
        // Scans every course: a single non-empty grade is enough to switch on the grade row for
        // all columns.
        for (int i = 0; i < mCourseList.size(); i++) {
            if (!mCourseList.get(i).courseGrade.isEmpty()) {
                bGrade =  true;
            }
        }
        if (mCourseList != null && mCourseList.size() > 0) {
            // Only the first course's items label the rows, so another column's rows line up with
            // these labels only when its items come in the same order and number.
            mSetData = mExaminationDao.getExaminationItemListEdit(
                    mCourseList.get(0).clinicid, mCourseList.get(0).courseCode, mCourseList.get(0).courseDate);
            indexLayout.setVisibility(View.VISIBLE);

            // The three extra iterations cover the header rows ahead of the item rows; i - 3 maps
            // back to the item position.
            for (int i = 0; i < mSetData.size() + 3; i++) {
                mView = inflater.inflate(R.layout.include_detail_view, null);

                TextView textView = (TextView) mView.findViewById(R.id.textView);
                if (i == 0) {
                    textView.setText(Common.getString(R.string.ConsultationDate,this));
                    // Only the first row draws the top border line.
                    mView.findViewById(R.id.topLineView).setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    textView.setText(Common.getString(R.string.DoctorCourse,this));
                } else  if (i == 2) {
                    if (bGrade) {
                        textView.setText(Common.getString(R.string.SynthesisGrading,this));
                    } else {
                        // continue skips addView, so without grades the label column has one row
                        // fewer, matching the result columns, which also omit the grade cell.
                        continue;
                    }
                } else {
                    textView.setText(mSetData.get(i - 3).displayname);
                }
                indexLayout.addView(mView);
            }
        } else {
            // With no courses the label column is hidden, and resultViewCreate then shows the
            // no-data text, since mSetData is not loaded here.
            indexLayout.setVisibility(View.GONE);
        }
        // View.postDelayed already queues this runnable on the UI thread, so runOnUiThread
        // executes the inner one immediately.
        Runnable  run = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultViewCreate();
                    }
                });
            }
        };

        // This method returns before the columns exist; the progress dialog stays up until
        // resultViewCreate posts its dismissal.
        resultLayout.postDelayed(run,100);
    }

    /**
     * One column per course: date, course name and the optional grade cell, then one cell per
     * item. Cell indexes are 500 for date, 501 for course, 502+j for course j's grade, and -1, -2, ...
     * for items, in the order they are added to mCellItems.
     */
    private void resultViewCreate() {

        View mView = null;
        Cell mCell = null;
        LinearLayout resultParentLinearLayout;


        String year = "";

        // Whether the first course has items gates the whole grid: if it has none, no column is
        // built even when later courses have items.
        if (mSetData != null && mSetData.size() > 0) {
            for (int j = 0; j < mCourseList.size(); j++) {
                resultParentLinearLayout = (LinearLayout) inflater.inflate(R.layout.include_single_result_layout,
                                                                    null);
                // i is 0 for the date cell, 1 for the course cell and 2 for the optional grade
                // cell.
                for (int i = 0; i < 3; i++) {
                    mView = inflater.inflate(R.layout.include_value_detail_view, null);
                    View topLineView = mView.findViewById(R.id.topLineView);

                    Cell cell = (Cell) mView.findViewById(R.id.cell);

                    if (i == 0) {
                        cell.setIndex(500);
                        // The date cell shows the formatted course date on one line and the age
                        // with the years-old suffix on the next. The same text is stored as the
                        // visit date on both this cell and the course cell.
                        year = Util.getFormattedDateYMDE(this, mCourseList.get(j).courseDate) + "\n" + mCourseList.get(j).courseAge + getString(R.string.YearsOld);
                        cell.setText(year, false);
                        cell.setBackgroundColor(Color.rgb(238, 238, 238));
                        cell.setOnCellClickListener(this);
                        cell.setVisitDate(year);
                        cell.setCourseName(mCourseList.get(j).courseName);
                        topLineView.setVisibility(View.VISIBLE);
                        resultParentLinearLayout.addView(mView);
                    } else if (i == 1) {
                        cell.setIndex(501);
                        cell.setText(mCourseList.get(j).courseName);
                        cell.setBackgroundColor(Color.rgb(238, 238, 238));
                        cell.setOnCellClickListener(this);
                        // year still holds the text from the i == 0 pass, so the course cell
                        // carries the same visit date as the date cell.
                        cell.setVisitDate(year);
                        cell.setCourseName(mCourseList.get(j).courseName);
                        topLineView.setVisibility(View.GONE);
                        resultParentLinearLayout.addView(mView);
                    } else {
                        if (bGrade) {
                            mView = inflater.inflate(R.layout.include_value_detail_view, null);
                            mCell = (Cell) mView.findViewById(R.id.cell);
                            // For example, the third course (j = 2) gets grade index 504, which
                            // onCellClick maps back to mCourseList.get(2).
                            mCell.setIndex(j+ 502);
                            mCell.setOnCellClickListener(this);
                            mCell.setText(mCourseList.get(j).courseGrade);

                            // An abnormality flag of exactly "1" paints the grade red on white;
                            // any other value, including null, paints it black.
                            if (mCourseList.get(j).courseAbnormality != null && mCourseList.get(j).courseAbnormality.equals("1")) {
                                mCell.setColor(R.color.red, R.color.white);
                            } else {
                                mCell.setColor(R.color.black, R.color.white);
                            }

                            mCell.setAlignment("1");
                            if (!mCourseList.get(j).courseGrade.isEmpty()) {
                                mCell.isAllow(true);
                            }
                            resultParentLinearLayout.addView(mView);
                        }
                    }
                }

                ExaminationDao mExaminationDao = new ExaminationDao(getContentResolver());
                // itemList is replaced for each course, so after the loop it holds the last
                // course's items. onCellClick reads titles from mCellItems by cell index.
                itemList = mExaminationDao.getExaminationItemListEdit(mCourseList.get(j).clinicid,
                        mCourseList.get(j).courseCode,
                        mCourseList.get(j).courseDate);


                for (int i = 0; i < itemList.size(); i++) {
                    mView = inflater.inflate(R.layout.include_value_detail_view, null);
                    mCell = (Cell) mView.findViewById(R.id.cell);

                    setColor(mCell, itemList.get(i).level);

                    mCell.setOnCellClickListener(this);
                    // The item index is minus its one-based position in mCellItems.
                    mCellItems.add(itemList.get(i));
                    // Example: if the first course added two items, the second course's first item
                    // becomes element 2 and gets index -3, which onCellClick turns back into
                    // position 2.
                    mCell.setIndex(-mCellItems.size());
                    mCell.setText(itemList.get(i).value);
                    mCell.setReference(itemList.get(i).reference);
                    mCell.setLevel(itemList.get(i).level);

                    mCell.setAlignment("1");

                    resultParentLinearLayout.addView(mView);
                }

                // Course columns are appended one after another, in mCourseList order.
                resultLayout.addView(resultParentLinearLayout);

            }
            resultLayout.setVisibility(View.VISIBLE);
            tvNotData.setVisibility(View.GONE);

        } else {
            // When the first course has no items, the result area is hidden and the no-data
            // message is shown instead.
            resultLayout.setVisibility(View.GONE);
            tvNotData.setVisibility(View.VISIBLE);
        }
        // Dismissal is posted 100 ms after building, on both the data path and the no-data path.
        resultLayout.postDelayed(() -> runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                hideProgress();
            }
        }),100);
    }

    @Override
    public void onCancel(Bundle bundle) {

    }

    @Override
    public void onPositive(Bundle bundle) {

    }

    @Override
    public void onNegative(Bundle bundle) {

    }


    /**
     * Routes a tapped cell by its index. Indexes from 502 up open the total grade screen for
     * course index - 502, passing its clinic id, course code and date. Indexes 500 and 501 open
     * the detail dialog with the date or course title. Negative indexes take their title from the
     * matching mCellItems entry. Cells with empty text do nothing.
     */
    @Override
    public void onCellClick(String text, String reference, String level, int index, String year, String courseName) {
        if(!text.isEmpty()){//データがなければ起動しない
            Bundle bundle = new Bundle();

            if (index >= 502){
                Bundle groupBundle = new Bundle();
                groupBundle.putString("clinic_id", mCourseList.get(index - 502).clinicid);
                groupBundle.putString("course_code", mCourseList.get(index - 502).courseCode);
                groupBundle.putString("course_date", mCourseList.get(index - 502).courseDate);
                Intent intent = new Intent(getApplicationContext(), ExaminationTotalGradeActivity.class);
                intent.putExtras(groupBundle);
                startActivity(intent);
            }else {
                switch (index){
                    case 500:
                        bundle.putString("title", getString(R.string.BasicInfo_MedicalExaminationDate));
                        break;
                    case 501:
                        bundle.putString("title", getString(R.string.BasicInfo_MedicalExaminationCourse));
                        break;
                    default:
                        // Index -1 reads element 0, and index -5 reads element 4.
                        bundle.putString("title", String.valueOf(mCellItems.get(-index - 1).displayname));
                }
                // The dialog receives the cell's own text, reference and level, not values
                // reloaded from the database.
                bundle.putString("detail", text);
                bundle.putString("reference", reference);
                bundle.putString("level", level);


                ExaminationDetailDialog.newInstance(bundle).show(getFragmentManager(), "");
            }
        }
    }

    @Override
    public void onGroupCellClick(String clinicId) {

    }

    /**
     * Only H, L and * change the colors; any other level, or null, leaves the cell untouched.
     * Calling equals on the literal means a null level does not throw.
     */
    private void setColor(Cell cell, String level) {

        if ("H".equals(level)) {
            // H 赤
            cell.setColor(R.color.red, R.color.white);
        } else if ("L".equals(level)) {
            // L 青
            cell.setColor(R.color.blue, R.color.white);
        } else if ("*".equals(level)) {
            // * 赤
            cell.setColor(R.color.red, R.color.white);
        }
    }

    /**
     * The list button and the back arrow both dismiss any progress dialog and then finish. The
     * picture button opens the DICOM list with an empty course_date extra.
     */
    @Override
    public void onClick(View v) {

        int viewId = v.getId();
      Bundle bundle;

        if (viewId == R.id.examination_excel || viewId == R.id.img_back) {
            hideProgress();
            finish();
        } else if (viewId == R.id.examination_picture) {
            bundle = new Bundle();
            bundle.putString("course_date", "");
            Intent intent = new Intent(getApplicationContext(), ExaminationDicomListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }


    private void showProgress() {
        if (mDialog == null) {
            mDialog = new APIProgressDialogFragment();
            showDialogFragment(mDialog, "TAG_BASE_FRAGMENT_PROGRESS");
        }
    }

    /**
     * mDialog is not cleared after dismiss, so a later showProgress on this instance does not show
     * a new dialog.
     */
    final void hideProgress() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
