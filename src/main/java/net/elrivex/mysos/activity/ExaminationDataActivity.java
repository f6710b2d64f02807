/*
 * Shows the results of one health-check course as an expandable list of groups, each holding the
 * examination items to display. Launch extras give the clinic, course, date, grade and a course
 * flag; the value "1" switches between an editable list ordered by a resource code array and a
 * server list sorted by group and item order. setData rebuilds three parallel collections (group
 * keys, item map, group names), and setRecycler hands them to a new adapter. After an edit
 * returns, the course is fetched again through WebAPI and stored by ExaminationDBTask, whose
 * onFinishDB callback runs setData again. Item taps open a detail or total-grade screen, and the
 * header button opens the editor or the health-score page.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.ExaminationDataListAdapter;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dto.ExaminationData;
import net.elrivex.mysos.dto.clinic.ExaminationItemDto;
import net.elrivex.mysos.listener.ExaminationDBListener;
import net.elrivex.mysos.listener.GroupCellClickListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.task.ExaminationDBTask;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;

public class ExaminationDataActivity extends BaseFragmentActivity
        implements ExpandableListView.OnChildClickListener, GroupCellClickListener, View.OnClickListener, ExaminationDBListener {

    /**
     * Gets a new adapter from setRecycler on every reload; all its groups are expanded each time.
     */
    private ExpandableListView mExpListView;
    private ExaminationDataListAdapter mAdapter;

    /**
     * Filled from the launch extras in onCreate; all of these stay null when the activity was
     * started without extras.
     */
    private String mClinicId;
    private String mCourseId;
    /**
     * Refreshed by onActivityResult after an edit, together with the clinic and course names, so
     * later edit launches pass the edited values.
     */
    private String mCourseAge;
    private String mClinicNmae;
    private String mCourseName;
    /**
     * Only the string "1" counts as set; see isManualFlg and onFinishDB.
     */
    private String mCourseFlag;
    private String mCourseDate;

    /**
     * Group keys in display order; the adapter and onChildClick use an index into this list as the
     * group position, so it must stay in step with mGroupName.
     */
    private ArrayList<String> mGroupSet;
    /**
     * Keyed by group code, or by "総合判定" for the grade row; the LinkedHashMap keeps insertion
     * order.
     */
    private Map<String, ArrayList<ExaminationData>> mCollectionSet;
    /**
     * Display name for each entry of mGroupSet, at the same index.
     */
    private ArrayList<String> mGroupName;

    /**
     * When non-empty in the non-manual mode, it becomes a leading "総合判定" group, with
     * mCourseAbnormality as that row's level.
     */
    private String mCourseGrada;
    private String mCourseAbnormality;

    private TextView tvTitle;
    /**
     * Read from preferences just before each request and sent again unchanged when the token
     * refresh listener retries.
     */
    private String examinationLastUpdate;
    /**
     * Request code for the edit screen; onActivityResult ignores results for any other code.
     */
    private static final int REQUEST_EXAMINATION_DATA = 501;
    /**
     * Result codes shared with the edit screen and passed on to this activity's own caller.
     */
    public static final int RESULT_EDIT_FINISH = 1;
    public static final int RESULT_DELETE_FINISH = 2;
    /**
     * Extra keys read from the edit screen's result; their values match the keys used in
     * onActivityResult.
     */
    public static final String RESULT_CLICNIC_NAME = "clinic_name";
    public static final String RESULT_COURSE_NAME = "course_name";
    public static final String RESULT_COURSE_AGE = "course_age";

    /**
     * Milliseconds the header button stays disabled after a tap, so quick repeated taps cannot
     * open the next screen twice.
     */
    private static final long EXECUTABLE_INTERVAL = 2000;

    /**
     * The title is set before any data is loaded. In the non-manual mode the header button's label
     * becomes the health-score text, because onClick then opens that page instead of the editor.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_examination_data);

        ImageButton imgBtnBack = (ImageButton) findViewById(R.id.img_back);
        imgBtnBack.setOnClickListener(this);

        mExpListView = (ExpandableListView) findViewById(R.id.lvExp);
        TextView tvEdit = (TextView) findViewById(R.id.header_edit_button);
        tvEdit.setOnClickListener(this);
        tvEdit.setVisibility(View.VISIBLE);

        this.tvTitle = (TextView) findViewById(R.id.title);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mClinicId = bundle.getString("clinic_id");
            mCourseId = bundle.getString("course_code");
            mCourseAge = bundle.getString("course_age");
            mClinicNmae = bundle.getString("clinic_name");
            mCourseName = bundle.getString("course_name");
            mCourseFlag = bundle.getString("course_flag");
            mCourseDate = bundle.getString("course_date");
            mCourseGrada = bundle.getString("course_grade");
            mCourseAbnormality = bundle.getString("course_abnormality");
        }

        this.updateTitle();
        if (this.isManualFlg()) {
            this.setData(true);

        } else {
            tvEdit.setText(R.string.HealthScore);
            this.setData(false);
        }
    }

    /**
     * A null flag or any value other than "1" counts as the server-provided mode.
     */
    private boolean isManualFlg() {
        return (mCourseFlag != null && mCourseFlag.equals("1")) ? true : false;
    }

    /**
     * Rebuilds the three group collections from scratch, so calling it again after a DB update
     * leaves no stale groups. Manual mode uses the DAO's edit list and the resource code order;
     * the other mode sorts by group order and drops empty values.
     */
    private void setData(boolean isManualFlg) {

        List<ExaminationItemDto> list = null;
        if (!isManualFlg) {
            ExaminationDao dao = new ExaminationDao(this.getContentResolver());
            list = dao.getExaminationItemList(mClinicId, mCourseId, mCourseDate);
            // Collections.sort is stable, so items with equal groupSort keep the DAO order, and
            // items of one group stay next to each other for the run detection below.
            Collections.sort(list, new PersonComparator());
        } else {
            ExaminationDao dao = new ExaminationDao(this.getContentResolver());
            list = dao.getExaminationItemListEdit(mClinicId, mCourseId, mCourseDate);
        }

        mGroupSet = new ArrayList<String>();
        mGroupName = new ArrayList<String>();
        mCollectionSet = new LinkedHashMap<String, ArrayList<ExaminationData>>();

        // On an empty list, mCollectionSet stays an empty map.
        if (list.size() > 0) {

            ArrayList<ExaminationData> group = new ArrayList<ExaminationData>();

            // Seeds the current group from the first row so that the first change of groupCode can
            // be detected.
            String mGroupCode = list.get(0).groupCode;
            String mGroupName2 = list.get(0).groupNameClinic;

            // The grade group is put into the map before any item group so that it is listed
            // first.
            if (!isManualFlg) {

                if (!TextUtils.isEmpty(mCourseGrada)) {
                    mGroupSet.add("総合判定");
                    mGroupName.add("総合判定");

                    ExaminationData data = new ExaminationData();
                    data.setName("総合判定");
                    data.setValue(mCourseGrada);
                    data.setLevel(mCourseAbnormality);
                    group.add(data);

                    mCollectionSet.put("総合判定", group);
                }

                // A fresh list, so the grade row is not mixed into the first item group.
                group = new ArrayList<ExaminationData>();
                boolean haveData = false;

                for (int i = 0; i < list.size(); i++) {
                    // A change of groupCode closes the previous run. For codes A("5"), A(""),
                    // B(""), C("3") the result is A with one item and C with one item; B is
                    // skipped because haveData stays false.
                    if (!list.get(i).groupCode.equals(mGroupCode)) {
                        if (haveData) {
                            mGroupSet.add(mGroupCode);
                            Collections.sort(group, new ExaminationDataComparator());
                            mCollectionSet.put(mGroupCode, group);
                            mGroupName.add(mGroupName2);
                        }

                        mGroupCode = list.get(i).groupCode;
                        mGroupName2 = list.get(i).groupNameClinic;
                        group = new ArrayList<ExaminationData>();
                        haveData = false;

                    }

                    // Only rows with a non-empty value are shown; a group whose rows are all empty
                    // never reaches the map.
                    if (!list.get(i).value.equals("")) {
                        haveData = true;

                        ExaminationData data = new ExaminationData();
                        data.setCode(list.get(i).itemCode);
                        data.setName(list.get(i).itemNameClinic);
                        data.setUnit(list.get(i).unit);
                        data.setDescription(list.get(i).description);
                        data.setGraphtype(list.get(i).graph);
                        data.setValue(list.get(i).value);
                        data.setReference(list.get(i).reference);
                        data.setLevel(list.get(i).level);
                        data.setSort(list.get(i).itemSort);
                        data.setTitle(list.get(i).displayname);
                        group.add(data);
                    }
                }

                // Flushes the final run, which the loop never closes because no later code change
                // follows it.
                if (haveData) {
                    mGroupSet.add(mGroupCode);
                    Collections.sort(group, new ExaminationDataComparator());
                    mCollectionSet.put(mGroupCode, group);
                    mGroupName.add(mGroupName2);
                }

            } else {
                // Items are ordered by the fixed item code list from resources
                String[] mCode = getResources().getStringArray(R.array.array_exam_item_code);

                // Empty until the first match, so the first matched item never triggers a flush.
                String mDefaultGroupCode = "";

                for (String mItemCode : mCode) {

                    // Only the first row with a matching itemCode is taken, because of the break
                    // below; codes with no matching row are skipped.
                    for (int i = 0; i < list.size(); i++) {
                        if (!mItemCode.equals(list.get(i).itemCode)) {
                            continue;
                        }

                        ExaminationData data = new ExaminationData();
                        data.setCode(list.get(i).itemCode);
                        data.setName(list.get(i).displayname);
                        data.setUnit(list.get(i).unit);
                        data.setDescription(list.get(i).description);
                        data.setGraphtype(list.get(i).graph);
                        data.setValue(list.get(i).value);
                        data.setReference(list.get(i).reference);
                        data.setLevel(list.get(i).level);
                        data.setTitle(list.get(i).displayname);
                        // Flushes on a change of group between consecutive matches. For codes X,
                        // Y, Z where X and Y are in G1 and Z is in G2, G1 holds [X, Y] here and G2
                        // is added after the loop.
                        if (!mDefaultGroupCode.equals("") && !list.get(i).groupCode.equals(mDefaultGroupCode)) {
                            mGroupSet.add(mDefaultGroupCode);
                            mCollectionSet.put(mDefaultGroupCode, group);
                            mGroupName.add(mGroupName2);
                            group = new ArrayList<ExaminationData>();
                        }
                        group.add(data);

                        mDefaultGroupCode = list.get(i).groupCode;
                        mGroupName2 = list.get(i).groupName;
                        break;
                    }
                }

                // Added even when no resource code matched; the map then holds one group under the
                // key "" with an empty list.
                mGroupSet.add(mDefaultGroupCode);
                mCollectionSet.put(mDefaultGroupCode, group);
                mGroupName.add(mGroupName2);
            }
        }

        this.setRecycler();
    }

    private void setRecycler() {
        // Every load builds a new adapter, so a reload gets the new group lists as well as the
        // map. All groups are expanded.
        this.mAdapter = new ExaminationDataListAdapter(this, this.mGroupSet,
                this.mCollectionSet, this.mGroupName);
        // setAdapter comes before expandGroup, because the groups only exist once the adapter is
        // attached.
        this.mExpListView.setAdapter(mAdapter);
        for (int i = 0; i < mGroupSet.size(); i++) {
            mExpListView.expandGroup(i);
        }
        this.mExpListView.setOnChildClickListener(this);
    }

    @Override
    public void onGroupCellClick(String value) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // Resolves the row through the group key at the tapped position and then the child index.
        ExaminationData data = this.mCollectionSet.get(mGroupSet.get(groupPosition)).get(childPosition);

        // The grade row is recognised by its name, so the total-grade screen only needs the course
        // identifiers.
        if (data.getName().equals("総合判定")) {

            Bundle bundle = new Bundle();
            bundle.putString("clinic_id", mClinicId);
            bundle.putString("course_code", mCourseId);

            bundle.putString("course_date", mCourseDate);
            Intent intent = new Intent(this, ExaminationTotalGradeActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {

            Bundle bundle = new Bundle();
            bundle.putString("item_code", data.getCode());
            bundle.putString("item_name", data.getTitle());
            bundle.putString("item_description", data.getDescription());
            bundle.putString("graph_type", data.getGraphtype());

            Intent intent = new Intent(this, ExaminationDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        }

        // Returning false leaves the tap unconsumed by this listener.
        return false;
    }

    public void onClick(View v) {
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            case R.id.header_edit_button:
                // Disabled at once and enabled again on the current looper after
                // EXECUTABLE_INTERVAL ms, so a double tap starts only one screen.
                v.setEnabled(false);
                if (isManualFlg()) {
                    bundle.putString("clinic_id", this.mClinicId);
                    bundle.putString("course_code", this.mCourseId);
                    bundle.putString("course_date", this.mCourseDate);
                    bundle.putString("course_age", this.mCourseAge);
                    bundle.putString("clinic_name", this.mClinicNmae);
                    bundle.putString("course_name", this.mCourseName);
                    Intent intent = new Intent(this.getApplicationContext(), ExaminationEditActivity.class);
                    intent.putExtras(bundle);
                    // Started for a result so that onActivityResult can react to edit or delete.
                    this.startActivityForResult(intent, REQUEST_EXAMINATION_DATA);

                } else {
                    Intent intent = new Intent(this, HealthScoreWebActivity.class);
                    this.startActivity(intent);

                }
                new Handler(Looper.myLooper()).postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);
                v.setOnClickListener(this);
                break;
            case R.id.img_back:
                this.finish();
                break;
            case R.id.inspection_button:
                // Only the course date is passed; the DICOM list takes nothing else from this
                // screen.
                bundle.putString("course_date", mCourseDate);
                Intent intent = new Intent(this, ExaminationDicomListActivity.class);
                intent.putExtras(bundle);
                this.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * A successful response saves the update time, then ExaminationDBTask stores the JSON and
     * calls onFinishDB on this activity, which reloads the list. On error WebAPI shows the
     * message. When the token is refreshed, the same request is sent again with the same
     * timestamp.
     */
    private void callExamination() {
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs method, JSONObject response) {
                // Nothing is saved or reloaded unless CheckStatus accepts the response, so the
                // stored timestamp only moves forward after an accepted reply.
                if (webApi.CheckStatus(response)) {
                    saveExaminationLastUpdate();
                    ExaminationDBTask task = new ExaminationDBTask(
                            ExaminationDataActivity.this, response.toString(),
                            ExaminationDataActivity.this);
                    task.execute();

                }
            }

            @Override
            public void onError(WebAPI.WebAPIs method, ErrorResponse errorResponse) {
                webApi.ShowError(errorResponse);
            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };
        examinationLastUpdate = PreferenceUtil.getExaminationLastUpdate(this);
        webApi.refreshTokenListener = errorCode -> {
            webApi.getExamination2ForMe(examinationLastUpdate);
        };

        webApi.getExamination2ForMe(examinationLastUpdate);

    }

    /**
     * Stores the current time in whole seconds, and only while the millisecond clock is above the
     * threshold; for example, 3,000,000,000 ms is saved as "3000000".
     */
    private void saveExaminationLastUpdate() {
        long now = System.currentTimeMillis();
        if (now > 2147500000L) {
            PreferenceUtil.setExaminationLastUpdate(this, String.valueOf(now / 1000));
        }
    }

    /**
     * RESULT_EDIT_FINISH updates the title from the returned names, passes the code on to the
     * caller and fetches the course again. RESULT_DELETE_FINISH passes its code on and closes this
     * screen, since its course no longer exists.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EXAMINATION_DATA) {
            switch (resultCode) {
                case RESULT_EDIT_FINISH:
                    // The result Intent may be null; the title is then kept, but the refresh still
                    // runs.
                    if (data != null) {
                        this.mCourseAge = data.getStringExtra("course_age");
                        this.mClinicNmae = data.getStringExtra("clinic_name");
                        this.mCourseName = data.getStringExtra("course_name");
                        this.updateTitle();
                    }

                    this.setResult(RESULT_EDIT_FINISH);
                    this.callExamination();
                    break;
                case RESULT_DELETE_FINISH:
                    this.setResult(RESULT_DELETE_FINISH);
                    this.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Orders rows within a group by ascending numeric sort value, with null rows last. The sort
     * string must parse as an int, or Integer.valueOf throws NumberFormatException.
     */
    public class ExaminationDataComparator implements Comparator<ExaminationData> {
        @Override
        public int compare(ExaminationData o1, ExaminationData o2) {

            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            return Integer.compare(Integer.valueOf(o1.getSort()), Integer.valueOf(o2.getSort()));
        }
    }

    /**
     * Orders DAO rows by ascending numeric groupSort, placing null rows and rows without a
     * groupSort last. For groupSort values "2", "", "1" the order becomes "1", "2", "".
     */
    public class PersonComparator implements Comparator<ExaminationItemDto> {
        @Override
        public int compare(ExaminationItemDto o1, ExaminationItemDto o2) {

            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            // When both are null or "", 0 is returned.
            if (TextUtils.isEmpty(o1.groupSort) && TextUtils.isEmpty(o2.groupSort)) {
                return 0;

            } else if (o1.groupSort == null || o1.groupSort.equals("")) {
                return 1;
            } else if (o2.groupSort == null || o2.groupSort.equals("")) {
                return -1;
            }

            // Both values are non-empty here and must be decimal integers for Integer.valueOf.
            return Integer.compare(Integer.valueOf(o1.groupSort), Integer.valueOf(o2.groupSort));
        }
    }

    /**
     * Called by ExaminationDBTask when storing is done; the count is not used. It repeats the mode
     * choice from onCreate but leaves the header button text as it is.
     */
    @Override
    public void onFinishDB(int count) {
        if (mCourseFlag != null && mCourseFlag.equals("1")) {
            this.setData(true);
        } else {
            this.setData(false);
        }
    }

    /**
     * Does nothing until both the title view and the course date exist. Otherwise the title is the
     * formatted date plus, when an age is known, the age followed by the years-old text inside
     * full-width parentheses, e.g. "45" becomes "（45" + YearsOld + "）".
     */
    private void updateTitle() {
        if (this.tvTitle == null || TextUtils.isEmpty(this.mCourseDate)) {
            return;
        }
        StringBuilder str = new StringBuilder();
        str.append(Util.getFormattedDateYMDE(this, this.mCourseDate));
        if (!TextUtils.isEmpty(this.mCourseAge)) {
            str.append("（");
            str.append(this.mCourseAge);
            str.append(this.getString(R.string.YearsOld));
            str.append("）");
        }

        this.tvTitle.setText(str);
    }
}
