/*
 * Shows a form of health-check results and saves or deletes one record through WebAPI. onCreate
 * reads the record keys from the intent extras and picks new or edit mode by whether a course code
 * is present. setDate then builds an ordered map of category titles to ExaminationEdit items,
 * taking saved values from ExaminationDao in edit mode, and setLayout inflates one row per item.
 * The shared map mInputDate holds each field's current value by item code: setLayout seeds it, the
 * text watcher and the date picker update it, checkInput validates it and callSetExamination sends
 * it. A successful save or delete sets a result code for the caller and finishes the activity.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dto.ExaminationEdit;
import net.elrivex.mysos.dto.clinic.ExaminationItemDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

/**
 * Acts as the click, text-change and focus listener for every row it inflates, so one
 * afterTextChanged serves all text fields and tells them apart only through mTag.
 */
public class ExaminationEditActivity extends BaseFragmentActivity implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Each type selects one row layout in setLayout: VIEW uses row 01, DIGIT_1 row 02, TEXT row
     * 03, MULTI_TEXT row 04, SELECT row 05, and DIGIT_2 to DIGIT_5 use rows 06 to 09; any other
     * value produces no row and no map entry.
     */
    public static final int EDIT_TYPE_VIEW = 0;
    public static final int EDIT_TYPE_INPUT_DIGIT_1 = 1;
    public static final int EDIT_TYPE_INPUT_TEXT = 2;
    public static final int EDIT_TYPE_INPUT_MULTI_TEXT = 3;
    public static final int EDIT_TYPE_INPUT_SELECT = 4;
    public static final int EDIT_TYPE_INPUT_DIGIT_2 = 5;
    public static final int EDIT_TYPE_INPUT_DIGIT_3 = 6;
    public static final int EDIT_TYPE_INPUT_DIGIT_4 = 7;
    public static final int EDIT_TYPE_INPUT_DIGIT_5 = 8;

    private LinearLayout mContentLayout;
    /**
     * Keys of the record, read from the extras. mCourseId also serves as the mode flag: empty
     * means a new record in onCreate, checkInput and callSetExamination, and it is passed
     * unchanged to the save and delete requests.
     */
    private String mClinicid;
    private String mCourseId;
    private String mCourseDate;
    /**
     * Age and course name prefill two head rows in edit mode, and in new mode those rows start
     * empty instead.
     */
    private String mCourseAge;
    private String mClinicNmae;
    private String mCourseName;
    /**
     * Maps item code to the field's current text in row order. setLayout creates a new map and
     * seeds it; afterTextChanged and the date picker update it; checkInput and callSetExamination
     * read it.
     */
    private Map<String, String> mInputDate;
    /**
     * Item code tag of the tagged view that last reported a focus change; afterTextChanged stores
     * typed text under this key, and while it is null or empty typed text is not recorded.
     */
    private String mTag;
    /**
     * Starts at the current time and keeps the last picked date, so each later date dialog opens
     * on the previously chosen day.
     */
    Calendar calendar;

    /**
     * Kept so a second tap on delete while the confirmation is still showing does not open another
     * dialog.
     */
    private AlertDialog mDialog;
    private TextView tvErr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_examination_edit);


        mContentLayout = findViewById(R.id.examination_edit_content);
        TextView tvSave = findViewById(R.id.new_save_button);
        ImageButton btnBack = findViewById(R.id.img_back);
        TextView tvTitle = findViewById(R.id.title);
        tvErr = findViewById(R.id.examination_text_err);
        btnBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvSave.setVisibility(View.VISIBLE);

        // With no extras all six fields stay null, and TextUtils.isEmpty treats a null course code
        // like an empty one, so the screen opens in new mode.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mClinicid = extras.getString("clinic_id");
            mCourseId = extras.getString("course_code");
            mCourseDate = extras.getString("course_date");
            mCourseAge = extras.getString("course_age");
            mClinicNmae = extras.getString("clinic_name");
            mCourseName = extras.getString("course_name");
        }
        calendar = new GregorianCalendar();

        // With no course code the screen creates a new record. Clinic, code and date become empty
        // strings and are passed as such to the DAO query and to the save call.
        if(TextUtils.isEmpty(mCourseId)) {
            //新規
            tvTitle.setText(R.string.HealthCheckResultInput);
            mClinicid = "";
            mCourseId = "";
            mCourseDate = "";
            // Builds every item with an empty value and turns the head date into a picker row.
            setDate(false);

        }else{
            //編集
            tvTitle.setText(R.string.Edit);

            // The delete button is wired and shown only in this branch, so deleting works only for
            // a record that already has a course code.
            Button btnDelete = findViewById(R.id.examination_delete);
            btnDelete.setOnClickListener(this);
            btnDelete.setVisibility(View.VISIBLE);

            // Shows the stored date read-only, and only the items that have saved values get rows.
            setDate(true);

        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.new_save_button:
                // Nothing is sent unless checkInput passes; on failure its error text stays
                // visible and the user can correct the fields.
                if(checkInput()){
                    callSetExamination();
                }
                break;
            case R.id.examination_delete:

                // Ignores repeated taps while the confirmation dialog is open.
                if(mDialog != null && mDialog.isShowing()){
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Confirm))
                        .setMessage(getString(R.string.ResultsImageDeleteConfirm))
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                // The delete request is sent only from this OK button; Cancel has
                                // a null listener and just closes the dialog.
                                callDelExamination();
                            }
                        })
                        .setNegativeButton(getString(R.string.ComCancel), null);

                // Not cancelable, so the back key or a tap outside does not dismiss it; only OK or
                // Cancel close it.
                builder.setCancelable(false);
                this.mDialog = builder.create();
                this.mDialog.show();
                break;
            // Reached from the picker row that setLayout builds for EDIT_TYPE_INPUT_SELECT items;
            // in the shown code only the head date gets that type, and only in new mode.
            case R.id.examination_row_edit_05:

                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Button btnView = (Button)v;
                        // DatePicker months are zero-based like Calendar's, so the values pass
                        // straight through; month index 2 is the third month in both.
                        calendar.set(year, month, dayOfMonth);
                        // The API-format string is what gets stored and later sent; the button
                        // only shows a copy reformatted with the pattern yyyy/MM/dd.
                        String formattedDate = Common.toApiDateString(calendar.getTime());

                        btnView.setText(Util.getFormattedDate(ExaminationEditActivity.this, formattedDate, "yyyy/MM/dd"));
                        // The button's tag is the item code set in setLayout, so the picked date
                        // replaces the value seeded there.
                        mInputDate.put(btnView.getTag().toString(), formattedDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text typed before any tagged field has reported focus is dropped here because there is
        // no key to store it under.
        if(!TextUtils.isEmpty(mTag)){
            mInputDate.put(mTag,s.toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Runs on both gaining and losing focus since hasFocus is not checked; views without a
        // tag, such as the content layout that takes focus at the end of setLayout, leave mTag
        // unchanged.
        if(v.getTag() != null) {
            mTag = v.getTag().toString();
        }
    }

    /**
     * Builds the map from category title to items and the ordered list of titles, then hands both
     * to setLayout. areaFlg true means edit mode. The first category comes from the head arrays;
     * each entry of array_exam_group_text then adds one more category.
     */
    private void setDate(boolean areaFlg){

        List<ExaminationEdit> examinationList = new ArrayList<>();
        Map<String, ArrayList<ExaminationEdit>> logListData = new LinkedHashMap<String, ArrayList<ExaminationEdit>>();
        ArrayList<String> examinationCategory = new ArrayList<>();

        ExaminationEdit examinationEdit = null;
        String strTitle = getString(R.string.MedicalExamination_BasicInfo);
        String[] type = getResources().getStringArray(R.array.array_exam_head_title);
        String[] code = getResources().getStringArray(R.array.array_exam_head_code);

        // The head title and code arrays are paired by index, so the code array needs at least as
        // many entries as the title array.
        for (int i=0;i< type.length;i++) {

            examinationEdit = new ExaminationEdit();
            examinationEdit.setName(type[i]);
            examinationEdit.setCode(code[i]);

            // Only three head codes get a value and type here; any other head code keeps whatever
            // value and type ExaminationEdit starts with.
            if (getString(R.string.ITEM00A).equals(code[i])) {
                if (areaFlg) {
                    // In edit mode the date is formatted for display and shown read-only;
                    // callSetExamination later sends mCourseDate itself rather than this formatted
                    // text.
                    examinationEdit.setValue(Util.getFormattedDateYMDE(this, mCourseDate));
                    examinationEdit.setType(EDIT_TYPE_VIEW);
                } else {
                    examinationEdit.setValue("");
                    examinationEdit.setType(EDIT_TYPE_INPUT_SELECT);
                }
            } else if (getString(R.string.ITEM00B).equals(code[i])) {
                if (areaFlg) {
                    examinationEdit.setValue(mCourseAge);
                    // Age uses the DIGIT_5 row in both modes; only the starting value differs.
                    examinationEdit.setType(EDIT_TYPE_INPUT_DIGIT_5);
                } else {
                    examinationEdit.setValue("");
                    examinationEdit.setType(EDIT_TYPE_INPUT_DIGIT_5);
                }
            } else if (getString(R.string.ITEM00C).equals(code[i])) {
                if (areaFlg) {
                    examinationEdit.setValue(mCourseName);
                    examinationEdit.setType(EDIT_TYPE_INPUT_TEXT);
                } else {
                    examinationEdit.setValue("");
                    examinationEdit.setType(EDIT_TYPE_INPUT_TEXT);
                }
            }
            examinationList.add(examinationEdit);
        }

        examinationCategory.add(strTitle);
        logListData.put(strTitle, (ArrayList<ExaminationEdit>) examinationList);

        ExaminationDao examinationDao = new ExaminationDao(getContentResolver());
        // The query runs in both modes, but its rows are read only when areaFlg is true.
        List<ExaminationItemDto> twlfItems = examinationDao.getExaminationItemListEdit(mClinicid, mCourseId, mCourseDate);

        String[] ETlty = getResources().getStringArray(R.array.array_exam_group_text);
        String[] ETleyText = getResources().getStringArray(R.array.array_exam_item_code);
        // Running index into the flat item-code array across all groups, so that array must list
        // codes in the same order and total count as the group text arrays joined together. If
        // group 0 has 3 texts and group 1 has 2, group 1 uses codes at indexes 3 and 4.
        int twlfCount = 0;

        for (int i=0;i< ETlty.length;i++) {
            // getItemText returns null for an index above 11, and the loop below would then throw,
            // so array_exam_group_text may hold at most twelve entries.
            String[] ETleyTexts = getItemText(i);

            examinationCategory.add(ETlty[i]);
            examinationList = new ArrayList<>();

            for (String s : ETleyTexts) {
                examinationEdit = new ExaminationEdit();
                examinationEdit.setName(s);
                examinationEdit.setCode(ETleyText[twlfCount]);
                examinationEdit.setType(getEditTextType(ETleyText[twlfCount]));

                if (areaFlg) {
                    // 保存済みの値がある項目のみ表示
                    for (int p=0;p<twlfItems.size();p++) {
                        // The first DAO row whose itemCode matches supplies the value. An item
                        // with no matching row is left out, so in edit mode it gets no row and no
                        // mInputDate entry until callSetExamination fills it with an empty string.
                        if (ETleyText[twlfCount].equals(twlfItems.get(p).itemCode)) {
                            examinationEdit.setValue(twlfItems.get(p).value);
                            examinationList.add(examinationEdit);
                            break;
                        }
                    }
                } else {
                    examinationEdit.setValue("");
                    examinationList.add(examinationEdit);
                }
                // Advances even when an item is skipped, which keeps each text aligned with its
                // code.
                twlfCount++;
            }
            logListData.put(ETlty[i], (ArrayList<ExaminationEdit>) examinationList);
        }
        logListData.put(ETlty[ETlty.length-1], (ArrayList<ExaminationEdit>) examinationList);

        setLayout(logListData, examinationCategory);
    }

    /**
     * Maps an item code to an input type by trying the branches in order and returning the first
     * match; any code not listed, null included, gets DIGIT_1. Because the order decides, a code
     * listed in both the first and second branch, such as C420210, returns DIGIT_2. Matching uses
     * String.equals against string resources, so it is exact and case-sensitive.
     */
    private int getEditTextType(String code){

        if (getString(R.string.C420210).equals(code)
                || getString(R.string.C420220).equals(code)
                || getString(R.string.C425220).equals(code)
                || getString(R.string.C425220).equals(code)
                || getString(R.string.C425210).equals(code)
                || getString(R.string.C425230).equals(code)
                || getString(R.string.C425240).equals(code)
                || getString(R.string.C422210).equals(code)
                || getString(R.string.C422220).equals(code)
                || getString(R.string.C422230).equals(code)
                || getString(R.string.C425210).equals(code)
                || getString(R.string.C426520).equals(code)) {

            return EDIT_TYPE_INPUT_DIGIT_2;

        }else if ( getString(R.string.C426250).equals(code)
                || getString(R.string.C400210).equals(code)
                || getString(R.string.C400230).equals(code)
                || getString(R.string.C420210).equals(code)
                || getString(R.string.C420220).equals(code)
                || getString(R.string.C420230).equals(code)) {

            return EDIT_TYPE_INPUT_DIGIT_3;

        }else if ( getString(R.string.C110210).equals(code)
                || getString(R.string.C110220).equals(code)
                || getString(R.string.C110230).equals(code)
                || getString(R.string.C110240).equals(code)) {

            return EDIT_TYPE_INPUT_DIGIT_4;

        }else if ( getString(R.string.C150210).equals(code)
                || getString(R.string.C150220).equals(code)) {

            return EDIT_TYPE_INPUT_DIGIT_5;

        }else if ( getString(R.string.C160310).equals(code)
                || getString(R.string.C120319).equals(code)
                || getString(R.string.C200319).equals(code)
                || getString(R.string.C910001).equals(code)
                || getString(R.string.C910000).equals(code)) {

            return EDIT_TYPE_INPUT_MULTI_TEXT;
        }

        return EDIT_TYPE_INPUT_DIGIT_1;
    }

    /**
     * For each title in list order, adds a header row and then one row per item to mContentLayout,
     * appending without removing existing views. Every title in the list must be a key of logList,
     * or the lookups below throw.
     */
    private void setLayout(Map<String, ArrayList<ExaminationEdit>> logList, ArrayList<String> category){

        View categoryLayout = null;
        View rowEdit01 = null;
        View rowEdit02 = null;
        View rowEdit03 = null;
        View rowEdit04 = null;
        View rowEdit05 = null;
        View rowEdit06 = null;
        View rowEdit07 = null;
        View rowEdit08 = null;
        View rowEdit09 = null;

        TextView tvRowEdit01;
        TextView tvRowView01;
        EditText tvRowEdit02;
        EditText tvRowEdit03;
        EditText tvRowEdit04;
        Button tvRowEdit05;
        EditText tvRowEdit06;
        EditText tvRowEdit07;
        EditText tvRowEdit08;
        EditText tvRowEdit09;

        // A fresh map on each call; each row case stores its starting text, so a field the user
        // never touches is still sent with its original value.
        mInputDate = new LinkedHashMap<>();
        for (int i=0;i< category.size();i++) {
            // Inflated without a parent; addView then places each row in mContentLayout in the
            // order rows are created.
            categoryLayout = getLayoutInflater().inflate(R.layout.row_examination_edit_category, null);
            TextView category_Text = categoryLayout.findViewById(R.id.examination_row_edit_category_text);
            category_Text.setText(category.get(i));

            mContentLayout.addView(categoryLayout);

            for (int j=0;j< logList.get(category.get(i)).size();j++) {

                switch (logList.get(category.get(i)).get(j).getType()) {

                    case EDIT_TYPE_VIEW:
                        rowEdit01 = getLayoutInflater().inflate(R.layout.row_examination_edit_01, null);
                        tvRowEdit01 = rowEdit01.findViewById(R.id.examination_row_text_01);
                        tvRowView01 = rowEdit01.findViewById(R.id.examination_row_edit_01);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowView01.setText(logList.get(category.get(i)).get(j).getValue());
                        // Read-only rows are stored too, so the edit-mode date is in the map;
                        // callSetExamination overwrites that entry before sending.
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowView01.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_DIGIT_1:
                        rowEdit02 = getLayoutInflater().inflate(R.layout.row_examination_edit_02, null);
                        tvRowEdit01 = rowEdit02.findViewById(R.id.examination_row_text_02);
                        tvRowEdit02 = rowEdit02.findViewById(R.id.examination_row_edit_02);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit02.setText(logList.get(category.get(i)).get(j).getValue());
                        // Places the cursor after the existing text.
                        tvRowEdit02.setSelection(tvRowEdit02.getText().toString().length());
                        tvRowEdit02.setTag(logList.get(category.get(i)).get(j).getCode());
                        // The watcher is attached after setText, so filling in the saved value
                        // does not fire afterTextChanged; the put below records the starting value
                        // instead.
                        tvRowEdit02.addTextChangedListener(this);
                        tvRowEdit02.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit02.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_TEXT:
                        rowEdit03 = getLayoutInflater().inflate(R.layout.row_examination_edit_03, null);
                        tvRowEdit01 = rowEdit03.findViewById(R.id.examination_row_text_03);
                        tvRowEdit03 = rowEdit03.findViewById(R.id.examination_row_edit_03);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit03.setText(logList.get(category.get(i)).get(j).getValue());
                        tvRowEdit03.setSelection(tvRowEdit03.getText().toString().length());
                        tvRowEdit03.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit03.addTextChangedListener(this);
                        tvRowEdit03.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit03.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_MULTI_TEXT:
                        rowEdit04 = getLayoutInflater().inflate(R.layout.row_examination_edit_04, null);
                        tvRowEdit01 = rowEdit04.findViewById(R.id.examination_row_text_04);
                        tvRowEdit04 = rowEdit04.findViewById(R.id.examination_row_edit_04);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit04.setText(logList.get(category.get(i)).get(j).getValue());
                        tvRowEdit04.setSelection(tvRowEdit04.getText().toString().length());
                        tvRowEdit04.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit04.addTextChangedListener(this);
                        tvRowEdit04.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit04.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_SELECT:
                        rowEdit05 = getLayoutInflater().inflate(R.layout.row_examination_edit_05, null);
                        tvRowEdit01 = rowEdit05.findViewById(R.id.examination_row_text_05);
                        tvRowEdit05 = rowEdit05.findViewById(R.id.examination_row_edit_05);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        // The picker row never gets setText here, so its stored value is the
                        // button text from the row layout until a date is picked in onClick.
                        tvRowEdit05.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit05.setOnClickListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit05.getText().toString());

                        break;

                    case EDIT_TYPE_INPUT_DIGIT_2:
                        rowEdit06 = getLayoutInflater().inflate(R.layout.row_examination_edit_06, null);
                        tvRowEdit01 = rowEdit06.findViewById(R.id.examination_row_text_06);
                        tvRowEdit06 = rowEdit06.findViewById(R.id.examination_row_edit_06);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit06.setText(logList.get(category.get(i)).get(j).getValue());
                        tvRowEdit06.setSelection(tvRowEdit06.getText().toString().length());
                        tvRowEdit06.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit06.addTextChangedListener(this);
                        tvRowEdit06.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit06.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_DIGIT_3:
                        rowEdit07 = getLayoutInflater().inflate(R.layout.row_examination_edit_07, null);
                        tvRowEdit01 = rowEdit07.findViewById(R.id.examination_row_text_07);
                        tvRowEdit07 = rowEdit07.findViewById(R.id.examination_row_edit_07);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit07.setText(logList.get(category.get(i)).get(j).getValue());
                        tvRowEdit07.setSelection(tvRowEdit07.getText().toString().length());
                        tvRowEdit07.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit07.addTextChangedListener(this);
                        tvRowEdit07.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit07.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_DIGIT_4:
                        rowEdit08 = getLayoutInflater().inflate(R.layout.row_examination_edit_08, null);
                        tvRowEdit01 = rowEdit08.findViewById(R.id.examination_row_text_08);
                        tvRowEdit08 = rowEdit08.findViewById(R.id.examination_row_edit_08);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit08.setText(logList.get(category.get(i)).get(j).getValue());
                        tvRowEdit08.setSelection(tvRowEdit08.getText().toString().length());
                        tvRowEdit08.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit08.addTextChangedListener(this);
                        tvRowEdit08.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit08.getText().toString());
                        break;

                    case EDIT_TYPE_INPUT_DIGIT_5:
                        rowEdit09 = getLayoutInflater().inflate(R.layout.row_examination_edit_09, null);
                        tvRowEdit01 = rowEdit09.findViewById(R.id.examination_row_text_09);
                        tvRowEdit09 = rowEdit09.findViewById(R.id.examination_row_edit_09);
                        tvRowEdit01.setText(logList.get(category.get(i)).get(j).getName());
                        tvRowEdit09.setText(logList.get(category.get(i)).get(j).getValue());
                        tvRowEdit09.setSelection(tvRowEdit09.getText().toString().length());
                        tvRowEdit09.setTag(logList.get(category.get(i)).get(j).getCode());
                        tvRowEdit09.addTextChangedListener(this);
                        tvRowEdit09.setOnFocusChangeListener(this);
                        mInputDate.put(logList.get(category.get(i)).get(j).getCode(), tvRowEdit09.getText().toString());
                        break;

                    default:
                        break;
                }
                // At most one row variable is non-null for each item, and resetting all of them
                // afterwards keeps a row from being added twice on the next item.
                if (rowEdit01 != null) mContentLayout.addView(rowEdit01);
                if (rowEdit02 != null) mContentLayout.addView(rowEdit02);
                if (rowEdit03 != null) mContentLayout.addView(rowEdit03);
                if (rowEdit04 != null) mContentLayout.addView(rowEdit04);
                if (rowEdit05 != null) mContentLayout.addView(rowEdit05);
                if (rowEdit06 != null) mContentLayout.addView(rowEdit06);
                if (rowEdit07 != null) mContentLayout.addView(rowEdit07);
                if (rowEdit08 != null) mContentLayout.addView(rowEdit08);
                if (rowEdit09 != null) mContentLayout.addView(rowEdit09);
                rowEdit01 = null; rowEdit02 = null; rowEdit03 = null; rowEdit04 = null; rowEdit05 = null;
                rowEdit06 = null; rowEdit07 = null; rowEdit08 = null; rowEdit09 = null;
            }
        }
        // Moves focus to the container so no text field is focused when the form appears; mTag
        // stays unset until the user focuses a field.
        mContentLayout.setFocusable(true);
        mContentLayout.setFocusableInTouchMode(true);
        mContentLayout.requestFocus();
    }

    /**
     * Checks mInputDate and shows every failing message at once rather than stopping at the first.
     * A new record with no picked date and an empty age yields two messages, NotInputDate and
     * NotInputMedicalCheckupAge, and returns false.
     */
    private boolean checkInput() {

        boolean result1 = true;
        boolean result2 = true;

        ArrayList<String> errors = new ArrayList<>();

        // 新規の場合は受診日を確認
        if (TextUtils.isEmpty(mCourseId)) {
            // Only new records need a date here, since edit mode shows the stored date read-only.
            // The check fails when the entry is missing or still equals the Common_PleaseSelect
            // text.
            if (!mInputDate.containsKey(getString(R.string.ITEM00A)) || mInputDate.get(getString(R.string.ITEM00A)).equals(getString(R.string.Common_PleaseSelect))) {
                result1 = false;
                errors.add(getString(R.string.NotInputDate));
            }
        }

        // Age and course name must exist and be non-empty; text made only of spaces still counts
        // as filled.
        if (!mInputDate.containsKey(getString(R.string.ITEM00B)) || !(mInputDate.get(getString(R.string.ITEM00B)).length() != 0)) {
            result2 = false;
            errors.add(getString(R.string.NotInputMedicalCheckupAge));
        }
        if (!mInputDate.containsKey(getString(R.string.ITEM00C)) || !(mInputDate.get(getString(R.string.ITEM00C)).length() != 0)) {
            result2 = false;
            errors.add(getString(R.string.NotInputMedicalCheckupCourseName));
        }

        // On success the previous error text is cleared and hidden before returning.
        if(result1 && result2){
            tvErr.setText("");
            tvErr.setVisibility(View.GONE);

            return true;
        }

        tvErr.setText(Util.makeErrorText(errors));
        tvErr.setVisibility(View.VISIBLE);

        return false;
    }

    private void callSetExamination() {

        // APIコール
        final WebAPI webAPI = new WebAPI(this);
        // On a status that CheckStatus accepts: result 3 for a new record, or result 1 with the
        // edited age and course name for an existing one, then finish. When CheckStatus rejects
        // the response, this listener does nothing and the screen stays open.
        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs name, JSONObject results) {
                if(webAPI.CheckStatus(results)){
                    Toast.makeText(ExaminationEditActivity.this, getString(R.string.CommonSaved), Toast.LENGTH_SHORT).show();

                    if(TextUtils.isEmpty(mCourseId)){
                        setResult(3);
                    }else{
                        Intent intent = new Intent();
                        intent.putExtra("course_age", mInputDate.get(getString(R.string.ITEM00B)));
                        intent.putExtra("course_name", mInputDate.get(getString(R.string.ITEM00C)));
                        setResult(1,intent);
                    }

                    finish();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs name, ErrorResponse error) {
                // Request failures go to WebAPI.ShowError and leave the screen open for another
                // try.
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject results) {
            }
        };

        // Gives every item code an entry, which matters in edit mode where items without saved
        // values had no row.
        for (String s : getResources().getStringArray(R.array.array_exam_item_code)) {
            if (mInputDate.get(s) == null) {
                mInputDate.put(s, "");
            }
        }
        // Replaces the formatted display date seeded by the read-only row with the raw mCourseDate
        // from the extras.
        if (!TextUtils.isEmpty(mCourseId)) {
            mInputDate.put(getString(R.string.ITEM00A), mCourseDate);
        }

        // The lambda repeats the same request and reads mInputDate when it runs, not when it is
        // created, so it sends the values current at that time.
        webAPI.refreshTokenListener = code ->
                webAPI.setExaminationForMe(getInputDate(mInputDate.get(getString(R.string.ITEM00A))), getInputDate(mInputDate.get(getString(R.string.ITEM00B))), mCourseId, getInputDate(mInputDate.get(getString(R.string.ITEM00C)))
                        , getInputDate(mInputDate.get(getString(R.string.C100210))), getInputDate(mInputDate.get(getString(R.string.C100220))), getInputDate(mInputDate.get(getString(R.string.C100250))), getInputDate(mInputDate.get(getString(R.string.C100260)))
                        , getInputDate(mInputDate.get(getString(R.string.C110210))), getInputDate(mInputDate.get(getString(R.string.C110220))), getInputDate(mInputDate.get(getString(R.string.C110230))), getInputDate(mInputDate.get(getString(R.string.C110240)))
                        , getInputDate(mInputDate.get(getString(R.string.C120319))), getInputDate(mInputDate.get(getString(R.string.C150210))), getInputDate(mInputDate.get(getString(R.string.C150220))), getInputDate(mInputDate.get(getString(R.string.C420220)))
                        , getInputDate(mInputDate.get(getString(R.string.C420210))), getInputDate(mInputDate.get(getString(R.string.C420230))), getInputDate(mInputDate.get(getString(R.string.C420240))), getInputDate(mInputDate.get(getString(R.string.C160310)))
                        , getInputDate(mInputDate.get(getString(R.string.C200319))), getInputDate(mInputDate.get(getString(R.string.C425220))), getInputDate(mInputDate.get(getString(R.string.C425210))), getInputDate(mInputDate.get(getString(R.string.C425230)))
                        , getInputDate(mInputDate.get(getString(R.string.C425240))), getInputDate(mInputDate.get(getString(R.string.C422210))), getInputDate(mInputDate.get(getString(R.string.C422220))), getInputDate(mInputDate.get(getString(R.string.C422230)))
                        , getInputDate(mInputDate.get(getString(R.string.C800002))), getInputDate(mInputDate.get(getString(R.string.C426250))), getInputDate(mInputDate.get(getString(R.string.C426520))), getInputDate(mInputDate.get(getString(R.string.C426510)))
                        , getInputDate(mInputDate.get(getString(R.string.C423220))), getInputDate(mInputDate.get(getString(R.string.C423211))), getInputDate(mInputDate.get(getString(R.string.C427260))), getInputDate(mInputDate.get(getString(R.string.C400210)))
                        , getInputDate(mInputDate.get(getString(R.string.C400230))), getInputDate(mInputDate.get(getString(R.string.C910001))), getInputDate(mInputDate.get(getString(R.string.C910000))));
        // Arguments are positional: date, age, mCourseId, course name, then item values in this
        // fixed code sequence, which has to match the parameter order of setExamination. mCourseId
        // is passed as is, an empty string in new mode.
        webAPI.setExaminationForMe(getInputDate(mInputDate.get(getString(R.string.ITEM00A))), getInputDate(mInputDate.get(getString(R.string.ITEM00B))), mCourseId, getInputDate(mInputDate.get(getString(R.string.ITEM00C)))
                , getInputDate(mInputDate.get(getString(R.string.C100210))), getInputDate(mInputDate.get(getString(R.string.C100220))), getInputDate(mInputDate.get(getString(R.string.C100250))), getInputDate(mInputDate.get(getString(R.string.C100260)))
                , getInputDate(mInputDate.get(getString(R.string.C110210))), getInputDate(mInputDate.get(getString(R.string.C110220))), getInputDate(mInputDate.get(getString(R.string.C110230))), getInputDate(mInputDate.get(getString(R.string.C110240)))
                , getInputDate(mInputDate.get(getString(R.string.C120319))), getInputDate(mInputDate.get(getString(R.string.C150210))), getInputDate(mInputDate.get(getString(R.string.C150220))), getInputDate(mInputDate.get(getString(R.string.C420220)))
                , getInputDate(mInputDate.get(getString(R.string.C420210))), getInputDate(mInputDate.get(getString(R.string.C420230))), getInputDate(mInputDate.get(getString(R.string.C420240))), getInputDate(mInputDate.get(getString(R.string.C160310)))
                , getInputDate(mInputDate.get(getString(R.string.C200319))), getInputDate(mInputDate.get(getString(R.string.C425220))), getInputDate(mInputDate.get(getString(R.string.C425210))), getInputDate(mInputDate.get(getString(R.string.C425230)))
                , getInputDate(mInputDate.get(getString(R.string.C425240))), getInputDate(mInputDate.get(getString(R.string.C422210))), getInputDate(mInputDate.get(getString(R.string.C422220))), getInputDate(mInputDate.get(getString(R.string.C422230)))
                , getInputDate(mInputDate.get(getString(R.string.C800002))), getInputDate(mInputDate.get(getString(R.string.C426250))), getInputDate(mInputDate.get(getString(R.string.C426520))), getInputDate(mInputDate.get(getString(R.string.C426510)))
                , getInputDate(mInputDate.get(getString(R.string.C423220))), getInputDate(mInputDate.get(getString(R.string.C423211))), getInputDate(mInputDate.get(getString(R.string.C427260))), getInputDate(mInputDate.get(getString(R.string.C400210)))
                , getInputDate(mInputDate.get(getString(R.string.C400230))), getInputDate(mInputDate.get(getString(R.string.C910001))), getInputDate(mInputDate.get(getString(R.string.C910000))));

    }

    /**
     * Turns null or empty into an empty string and returns other text unchanged; null gives "",
     * while "12" stays "12".
     */
    private String getInputDate(String input){
        return TextUtils.isEmpty(input) ? "" : input;
    }

    /**
     * Sends a delete for mCourseId and does local cleanup only after the response passes
     * CheckStatus.
     */
    private void callDelExamination() {

        // APIコール
        final WebAPI webAPI = new WebAPI(this);
        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs name, JSONObject results) {
                // After the server accepts, removes the local rows for this course code, returns
                // result 2, clears the stored last-update preference and closes the screen.
                if(webAPI.CheckStatus(results)){
                    Toast.makeText(ExaminationEditActivity.this, getString(R.string.CommonDeleted), Toast.LENGTH_SHORT).show();

                    ExaminationDao examinationDao = new ExaminationDao(getContentResolver());

                    examinationDao.removeCourseCodeTable(mCourseId);

                    setResult(2);

                    PreferenceUtil.removeExaminationLastUpdate(ExaminationEditActivity.this);

                    finish();
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs name, ErrorResponse error) {
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject results) {
            }
        };
        // Same repeat pattern as in callSetExamination, set before the first call.
        webAPI.refreshTokenListener = code -> webAPI.delExaminationForMe(mCourseId);
        webAPI.delExaminationForMe(mCourseId);
    }

    /**
     * Returns the item titles for group index 0 to 11 from twelve fixed resource arrays; setDate
     * pairs each title with the next entry of array_exam_item_code.
     */
    public String[] getItemText(int index){

        switch(index){
            case 0:
                return getResources().getStringArray(R.array.array_exam_item_text_1);

            case 1:
                return getResources().getStringArray(R.array.array_exam_item_text_2);

            case 2:
                return getResources().getStringArray(R.array.array_exam_item_text_3);

            case 3:
                return getResources().getStringArray(R.array.array_exam_item_text_4);

            case 4:
                return getResources().getStringArray(R.array.array_exam_item_text_5);

            case 5:
                return getResources().getStringArray(R.array.array_exam_item_text_6);

            case 6:
                return getResources().getStringArray(R.array.array_exam_item_text_7);

            case 7:
                return getResources().getStringArray(R.array.array_exam_item_text_8);

            case 8:
                return getResources().getStringArray(R.array.array_exam_item_text_9);

            case 9:
                return getResources().getStringArray(R.array.array_exam_item_text_10);

            case 10:
                return getResources().getStringArray(R.array.array_exam_item_text_11);

            case 11:
                return getResources().getStringArray(R.array.array_exam_item_text_12);

            // Indexes outside 0 to 11 give null, which setDate does not handle.
            default:
                return null;
        }
    }

}
