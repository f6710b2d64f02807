/*
 * Shows one calendar year of picture-info records as a list, lets the user step the year back or
 * forward, and keeps the local database in step with the server for that year. The calendar field
 * holds the chosen year; setupDataRangeValue turns it into the startDate and endDate millisecond
 * range that every database query here uses. getData or a year arrow starts a GetPictureListApi
 * call, whose success callback updates, inserts and deletes local rows for the year and then
 * rebuilds the list from the database. Offline, and on every later getData call, the list is read
 * from the database on a background task instead.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.PictureInfoAddActivity;
import net.elrivex.mysos.activity.PictureInfoDetailActivity;
import net.elrivex.mysos.adapter.PictureInfoListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.api.GetPictureListApi;
import net.elrivex.mysos.network.data.GetPictureListData;
import net.elrivex.mysos.network.data.PictureData;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;
import net.elrivex.mysos.viewholder.PictureInfoItem;

import org.json.JSONObject;

/**
 * 写真情報一覧
 */
public class PictureListFragment extends BaseFragment implements View.OnClickListener,
        PictureInfoListAdapter.SharedInfoEventListener, GetPictureListApi.GetPictureListApiCallback {

    /**
     * Passed to PictureInfoDetailActivity as an extra and used as the log tag.
     */
    public static final String TAG = "PictureListFragment";

    /**
     * Pattern for the start and end dates written to the debug log.
     */
    private static final String DATE_FORMAT_YYMMDD = "yyyy/MM/dd";
    /**
     * Pattern for the year label shown in dataRangeValue.
     */
    private static final String DATE_FORMAT_YEAR = "yyyy";

    // インテントの値
    public static final int REQUEST_CODE_DETAIL = 10;

    /**
     * カレンダー上，対象年度の状態
     */
    public enum UpdateCalendar {
        /**
         * CURRENT leaves the calendar year as it is and only recomputes the range; PAST and FUTURE
         * shift it by one year first.
         */
        CURRENT,    /** 現在の年度 */
        PAST,       /** 1年前 */
        FUTURE      /** 1年後 */
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 変数定義
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Activity activity;      // アクティビティ
    /**
     * Set in onCreateView and used for all reads and writes, so the database methods need the view
     * to have been created first.
     */
    private MySosDb mySosDb;        // MySos DBクラス

    // dataRange
    private TextView dataRangeValue;
    private ImageView arrowLeftButton;
    private ImageView arrowRightButton;
    /**
     * Holds the selected year. setupDataRangeValue moves it, execGetPictureListApi sends its year,
     * and startDate and endDate are derived from it, so these stay in step only while changes go
     * through setupDataRangeValue.
     */
    private Calendar calendar;
    /**
     * Millisecond bounds of the selected year, passed to every selectPictureInfoList call here,
     * both for the list and for the sync in getPictureListApiSuccessful.
     */
    private long startDate;
    private long endDate;
    /**
     * Four-digit year text last shown in dataRangeValue.
     */
    private String year;

    private TextView viewEmpty;                         // Empty
    private RecyclerView recyclerView;                  // リスト
    private ProgressBar progressbar;                    // プログレスバー

    /**
     * Created in onCreateView and set to null in onDestroy; each method that touches it checks for
     * null, so late callbacks after destruction leave the list alone.
     */
    private PictureInfoListAdapter adapter;                 // Adapter

    // Api
    private GetPictureListApi getPictureListApi;

    /**
     * The target fragment is registered with request code 100, and the arguments bundle is empty.
     */
    public static PictureListFragment newInstance(Fragment target) {
        PictureListFragment fragment = new PictureListFragment();
        fragment.setTargetFragment(target, 100);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached because the database mapping, resources and intents all need it; methods that
        // start activities or load data return early when it is null.
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Dropping the adapter makes updateSharedInfoListAdapter and the success callback skip
        // their list updates after destruction.
        if(adapter != null){
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // System.gc only asks the runtime to collect; it may run now, later or not at all.
        System.gc();
        System.gc();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The list is reloaded from the database after any returning screen, whatever the request
        // or result code, so edits made in the add or detail screens show up.
        super.onActivityResult(requestCode, resultCode, intent);

        // リストの更新
        updateSharedInfoListAdapter(selectSharedInfoList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database handle is fetched here, so no database method in this class may run before
        // the view is created.
        final View rootView = inflater.inflate(R.layout.picture_info_view, container, false);
        mySosDb = getMySosDb();

        this.viewEmpty = rootView.findViewById(R.id.view_empty);
        this.progressbar = rootView.findViewById(R.id.progressbar);

        // The adapter starts with no rows; rows reach it through updateSharedInfoListAdapter, fed
        // by getData, the year arrows or onActivityResult.
        List<PictureInfoItem> items = new ArrayList<>();
        this.adapter = new PictureInfoListAdapter(activity, this, items);
        this.adapter.notifyDataSetChanged();

        this.recyclerView = rootView.findViewById(R.id.sharingList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
        // Declares that the RecyclerView's own size does not change when the adapter's contents
        // change, which lets it skip a relayout on updates.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemViewCacheSize(20);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.setDrawingCacheEnabled(true);
        // With true, any views already held by the RecyclerView are removed and recycled before
        // this adapter takes over.
        this.recyclerView.swapAdapter(this.adapter, true);

        // カレンダー
        calendar = new GregorianCalendar();

        // dataRange
        this.dataRangeValue = rootView.findViewById(R.id.dataRangeValue);
        // Sets startDate, endDate and the year label for the current year. It must follow the
        // calendar's creation and the lookup of dataRangeValue: with no calendar the method does
        // nothing, and it writes its result into dataRangeValue.
        setupDataRangeValue(UpdateCalendar.CURRENT);

        this.arrowLeftButton = rootView.findViewById(R.id.arrowLeftButton);
        this.arrowLeftButton.setOnClickListener(this);

        this.arrowRightButton = rootView.findViewById(R.id.arrowRightButton);
        this.arrowRightButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * DateRangeをセットアップ
     * @param state     対象年度
     */
    private void setupDataRangeValue(UpdateCalendar state) {
        // Shifts the selected year, then derives the range from it. For year N, PAST moves the
        // calendar to N-1, so startDate becomes 1 January of N-1 at 00:00:00.000 and endDate
        // becomes 31 December of N-1 at 00:00:00.000, in the device's default time zone.
        if (calendar != null) {
            switch (state) {
                // Calendar.add moves only the year, and other fields stay as they were; CURRENT
                // matches no case here and falls through unchanged.
                case PAST:
                    calendar.add(Calendar.YEAR, -1);
                    break;
                case FUTURE:
                    calendar.add(Calendar.YEAR, 1);
                    break;
            }

            // A fresh calendar is used so the bounds can be set field by field without moving the
            // selected date held in calendar.
            Calendar startCalendar = new GregorianCalendar();
            startCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            startCalendar.set(Calendar.MONTH, Calendar.JANUARY);
            // For a Gregorian calendar the smallest day of any month is 1, so this picks the first
            // of January.
            startCalendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Log.d(TAG, Util.getFormattedDate(activity, Common.toApiDateString(startCalendar.getTime()), DATE_FORMAT_YYMMDD));
            // The start bound is read before the same calendar object is reused for the end bound.
            startDate = startCalendar.getTimeInMillis();

            // December must be set before asking for its largest day, so getActualMaximum below
            // gives 31 and not the length of some other month.
            startCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
            // 12月の末日
            startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            Log.d(TAG, Util.getFormattedDate(activity, Common.toApiDateString(startCalendar.getTime()), DATE_FORMAT_YYMMDD));
            // endDate is midnight at the start of 31 December, not the last instant of the year.
            endDate = startCalendar.getTimeInMillis();

            // Formatting with the year pattern gives just the four-digit year of the selected
            // date; the Japanese locale fixes the digits used.
            SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT_YEAR, Locale.JAPAN);
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            year = sdf1.format(calendar.getTime());

            this.dataRangeValue.setText(year);
        }
    }

    /**
     * 共有情報をDBから取得する。
     *
     * @return 取得した共有情報。
     */
    private PictureInfoItem selectSharedInfo(String id) {
        // Reads one record by ID and maps it to a list row. Unlike selectSharedInfoList, it keeps
        // the type stored on the record.
        PictureInfoDto dto = mySosDb.selectPictureInfo(id);

        PictureInfoItem info = new PictureInfoItem();
        // View type 1 marks a data row; addFooterView uses 2 for the footer.
        info.setViewType(1);
        info.setId(dto.getId());                                                            // ID
        info.setPictureInfoType(dto.getPictureInfoType());                            // 共有情報種別
        info.setHospitalFlg(dto.getHospitalFlg());                                          // 病院フラグ
        info.setSharingDate(dto.getDate());                                       // 日付
        // The stored category code is turned into its display text using the sharing_category
        // resource; updateSharedInfo reverses this with convCharToCode.
        info.setCategory(GetResourcesKeyValue.convCodeToChar(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), dto.getCategory()));    // 属性
        info.setHospitalName(dto.getHospitalName());                                        // 病院・医師名
        info.setDepartment(dto.getDepartment());                                            // 依頼問名
        info.setSharedInfoImageList(createSharedInfoImageItem(dto));            // 共有情報 - 画像

        return info;
    }

    /**
     * 共有情報をDBから取得する。
     *
     * @return 取得した共有情報。
     */
    private ArrayList<PictureInfoItem> selectSharedInfoList() {

        // DBから共有情報を取得
        ArrayList<PictureInfoItem> infoItems = new ArrayList<>();
        // Returns the rows that fall within startDate and endDate for the selected year; an empty
        // result gives an empty list, and the caller then shows the empty view.
        List<PictureInfoDto> dtoList = mySosDb.selectPictureInfoList(0, startDate, endDate);
        for (PictureInfoDto dto : dtoList) {
            PictureInfoItem info = new PictureInfoItem();
            // Each record becomes a data row of view type 1; the footer is added later by
            // updateSharedInfoListAdapter.
            info.setViewType(1);
            info.setId(dto.getId());                                                            // ID
            // Every row from this query gets type "0", the same value the sync writes into each
            // record it saves.
            info.setPictureInfoType(String.valueOf(0));                                   // 共有情報種別
            info.setHospitalFlg(dto.getHospitalFlg());                                          // 病院フラグ
            info.setSharingDate(dto.getDate());                                       // 日付
            info.setCategory(GetResourcesKeyValue.convCodeToChar(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), dto.getCategory()));    // 属性
            info.setHospitalName(dto.getHospitalName());                                        // 病院・医師名
            info.setDepartment(dto.getDepartment());                                            // 依頼問名
            info.setSharedInfoImageList(createSharedInfoImageItem(dto));            // 共有情報 - 画像

            infoItems.add(info);
        }

        return infoItems;
    }

    /**
     * 共有情報・画像のDto生成
     * @param dto   DBから取得し， DTOに格納した共有情報画像
     * @return 画像のDto
     */
    private List<PictureInfoImageItem> createSharedInfoImageItem(PictureInfoDto dto) {

        // Builds up to five image rows from the numbered slots, in slot order. A slot is kept when
        // its original, thumbnail or comment is non-empty, with null counting as empty under
        // TextUtils.isEmpty. Empty slots are skipped, so list positions do not match slot numbers:
        // if only slots 1 and 3 hold data, the list has two items and slot 3 sits at index 1.
        List<PictureInfoImageItem> sharedInfoImageItems= new ArrayList<>();

        // 写真1
        if (!TextUtils.isEmpty(dto.getPictureOriginal_1())
                || !TextUtils.isEmpty(dto.getPictureThumbnail_1())
                || !TextUtils.isEmpty(dto.getComment_1())) {
            PictureInfoImageItem item = new PictureInfoImageItem();
            item.setViewType(1);                          // Type
            // A kept slot must have a picture ID that parses as an int; a null or non-numeric ID
            // throws NumberFormatException out of this method and out of the list load that called
            // it.
            item.setId(Integer.parseInt(dto.getPictureId_1()));                                 // 画像ID
            item.setPictureOriginal(dto.getPictureOriginal_1());                    // オリジナル画像
            item.setPictureThumbnail(dto.getPictureThumbnail_1());                  // サムネイル画像
            item.setPdfFilePath(dto.getPdfFilePath_1());                                     // PDFファイルパス
            item.setType(dto.getPictureType_1());// タイプ
            item.setSize(dto.getSize_1());                                                       // サイズ
            item.setComment(dto.getComment_1());                                                 // コメント
            sharedInfoImageItems.add(item);
        }

        // 2
        if (!TextUtils.isEmpty(dto.getPictureOriginal_2())
                || !TextUtils.isEmpty(dto.getPictureThumbnail_2())
                || !TextUtils.isEmpty(dto.getComment_2())) {

            PictureInfoImageItem item = new PictureInfoImageItem();
            item.setViewType(1);                          // Type
            item.setId(Integer.parseInt(dto.getPictureId_2()));                                 // 画像ID
            item.setPictureOriginal(dto.getPictureOriginal_2());                    // オリジナル画像
            item.setPictureThumbnail(dto.getPictureThumbnail_2());                  // サムネイル画像
            item.setPdfFilePath(dto.getPdfFilePath_2());                                     // PDFファイルパス
            item.setType(dto.getPictureType_2());// タイプ
            item.setSize(dto.getSize_2());                                                       // サイズ
            item.setComment(dto.getComment_2());                                                 // コメント
            sharedInfoImageItems.add(item);
        }

        // 3
        if (!TextUtils.isEmpty(dto.getPictureOriginal_3())
                || !TextUtils.isEmpty(dto.getPictureThumbnail_3())
                || !TextUtils.isEmpty(dto.getComment_3())) {

            PictureInfoImageItem item = new PictureInfoImageItem();
            item.setViewType(1);                          // Type
            item.setId(Integer.parseInt(dto.getPictureId_3()));                                 // 画像ID
            item.setPictureOriginal(dto.getPictureOriginal_3());                    // オリジナル画像
            item.setPictureThumbnail(dto.getPictureThumbnail_3());                  // サムネイル画像
            item.setPdfFilePath(dto.getPdfFilePath_3());                                     // PDFファイルパス
            item.setType(dto.getPictureType_3());// タイプ
            item.setSize(dto.getSize_3());                                                       // サイズ
            item.setComment(dto.getComment_3());                                                 // コメント
            sharedInfoImageItems.add(item);
        }

        // 4
        if (!TextUtils.isEmpty(dto.getPictureOriginal_4())
                || !TextUtils.isEmpty(dto.getPictureThumbnail_4())
                || !TextUtils.isEmpty(dto.getComment_4())) {

            PictureInfoImageItem item = new PictureInfoImageItem();
            item.setViewType(1);                          // Type
            item.setId(Integer.parseInt(dto.getPictureId_4()));                                 // 画像ID
            item.setPictureOriginal(dto.getPictureOriginal_4());                    // オリジナル画像
            item.setPictureThumbnail(dto.getPictureThumbnail_4());                  // サムネイル画像
            item.setPdfFilePath(dto.getPdfFilePath_4());                                     // PDFファイルパス
            item.setType(dto.getPictureType_4());// タイプ
            item.setSize(dto.getSize_4());                                                       // サイズ
            item.setComment(dto.getComment_4());                                                 // コメント
            sharedInfoImageItems.add(item);
        }

        // 5
        if (!TextUtils.isEmpty(dto.getPictureOriginal_5())
                || !TextUtils.isEmpty(dto.getPictureThumbnail_5())
                || !TextUtils.isEmpty(dto.getComment_5())) {

            PictureInfoImageItem item = new PictureInfoImageItem();
            item.setViewType(1);                          // Type
            item.setId(Integer.parseInt(dto.getPictureId_5()));                                 // 画像ID
            item.setPictureOriginal(dto.getPictureOriginal_5());                    // オリジナル画像
            item.setPictureThumbnail(dto.getPictureThumbnail_5());                  // サムネイル画像
            item.setPdfFilePath(dto.getPdfFilePath_5());                                     // PDFファイルパス
            item.setType(dto.getPictureType_5());// タイプ
            item.setSize(dto.getSize_5());                                                       // サイズ
            item.setComment(dto.getComment_5());                                                 // コメント
            sharedInfoImageItems.add(item);
        }

        return sharedInfoImageItems;
    }

    /**
     * 共有情報を更新する
     *
     * @param sharedInfoItem 選択した写真情報。
     */
    private void updateSharedInfo(PictureInfoItem sharedInfoItem) {

        // DTOを生成
        PictureData data = new PictureData();
        // The row ID must parse as an int, or NumberFormatException is thrown before anything is
        // written.
        data.id = Integer.parseInt(sharedInfoItem.getId());                                                        // ID
        data.type = sharedInfoItem.getPictureInfoType();                                               // 写真情報種別
        data.hospitalFlg = sharedInfoItem.getHospitalFlg();                                             // 病院フラグ
        data.date = sharedInfoItem.getSharingDate();                                          // 日付
        // The category display text is turned back into its stored code, the reverse of the
        // mapping in selectSharedInfoList.
        data.category = GetResourcesKeyValue.convCharToCode(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), sharedInfoItem.getCategory());   // 属性
        data.hospitalName = sharedInfoItem.getHospitalName();                                           // 病院・医師名
        data.department = sharedInfoItem.getDepartment();                                               // 依頼課名
        data.sharedInfoImageList = sharedInfoItem.getSharedInfoImageList();                       // 写真情報の画像

        // DBの写真情報を更新する。
        mySosDb.updatePictureInfo(mySosDb.createPictureInfoDto(activity, data));
    }

    /**
     * リストビュー最下部にあるフッターを追加
     *
     * @param itemList  情報のリスト
     */
    private void addFooterView(List<PictureInfoItem> itemList) {

        // The footer is appended to the caller's own list, so the list passed in is changed. Null
        // or empty lists get no footer, which lets the empty view show alone.
        if (itemList != null && itemList.size() > 0) {
            // フッター
            PictureInfoItem footer = new PictureInfoItem();
            // View type 2 marks the footer row; getPictureListApiSuccessful checks for it to avoid
            // adding a second one.
            footer.setViewType(2);
            itemList.add(footer);
        }
    }

    /**
     * 共有情報が存在しない場合，情報がないことを表示
     */
    private void switchEmptyView() {
        if (adapter != null && viewEmpty != null) {
            // The count includes the footer row, but a footer is only added to non-empty lists, so
            // the empty view shows exactly when there are no rows.
            viewEmpty.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 行選択イベント
     * @param v     選択されたビュー
     * @param pos   選択したアイテムの位置
     * @param item  選択したアイテムのデータ
     */
    @Override
    public void onRecyclerViewClicked(View v, int pos, PictureInfoItem item) {
        // Any tap on a row opens its detail screen; the position is not used.
        startSharedInfoDetailsActivity(item);
    }

    /**
     * 写真情報登録画面
     * @param requestCode   引数
     */
    public void startSharedInfoAddActivity(int requestCode) {

        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, PictureInfoAddActivity.class);
        intent.putExtra("key_intent_param", requestCode);
        // The request code given as an argument only goes into the intent extra; the activity
        // result comes back under 100, and onActivityResult reloads the list either way.
        startActivityForResult(intent, 100);
    }

    /**
     * 共有情報の詳細画面を起動する。
     *
     * @param sharedInfoItem 選択された共有情報。
     */
    public void startSharedInfoDetailsActivity(PictureInfoItem sharedInfoItem) {

        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, PictureInfoDetailActivity.class);
        // The detail screen gets the record ID as a string, together with this fragment's tag.
        intent.putExtra("key_intent_param", sharedInfoItem.getId());
        intent.putExtra("key_tag_name", TAG);
        startActivityForResult(intent, REQUEST_CODE_DETAIL);
    }

    /**
     * プログレスバーの表示設定
     *
     * @param showProgress  判定
     */
    private void enableProgressBar(boolean showProgress) {
        if (progressbar != null) {
            progressbar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OnClickイベント
     *
     * @param v    選択されたView
     */
    @Override
    public void onClick(View v) {
        // The arrows move the year first, so the API call below and the sync that follows both use
        // the new range.
        switch (v.getId()) {
            case R.id.arrowLeftButton: {
                setupDataRangeValue(UpdateCalendar.PAST);
                break;
            }
            case R.id.arrowRightButton: {
                setupDataRangeValue(UpdateCalendar.FUTURE);
                break;
            }
        }

        // Runs for any click this fragment handles, so a view with another ID still refetches the
        // current year unchanged.
        execGetPictureListApi();
    }

    /**
     * Api実行
     */
    public void execGetPictureListApi() {
        // If the calendar has not been created yet, year 0 is sent.
        int year = 0;
        if (calendar != null) {
            year = calendar.get(Calendar.YEAR);
        }
        // A new API object is made for each call and kept in the field; getData treats a non-null
        // field as meaning the first server fetch has already been started.
        getPictureListApi = new GetPictureListApi(activity, this,true);
        getPictureListApi.execGetPictureListApi(0, year, false, false);
    }

    /**
     * Api完了
     *
     * @param data  取得したデータ
     */
    @Override
    public void getPictureListApiSuccessful(ArrayList<GetPictureListData> data) {
        // Syncs the selected year. Server IDs go into dbIds and local IDs from the same range go
        // into mUpdateId. Each server record is updated if its ID is local and inserted if not,
        // and each local ID missing from the server is deleted. Example: server A and B, local B
        // and C, so B is updated, A is inserted and C is deleted. Rows outside startDate and
        // endDate are never touched.
        if (data != null && data.size() > 0) {

            List<PictureInfoDto> pictureInfoDtos = new ArrayList<>();
            List<PictureInfoDto> insertDtos = new ArrayList<>();
            List<String> dbIds = new ArrayList<>();
            List<String> mUpdateId = new ArrayList<>();
            List<String> mDeleteIds = new ArrayList<>();

            // Data → DTO
            for (GetPictureListData pictureData : data) {
                // Collected first so the delete pass below can test each local ID against the full
                // server set.
                dbIds.add(pictureData.id);
            }
            // Read once and used three times: for the set of local IDs, for the picture-slot copy
            // and for the delete pass.
            final List<PictureInfoDto> infoList = mySosDb.selectPictureInfoList(0, startDate, endDate);
            for (PictureInfoDto infoDto : infoList) {
                mUpdateId.add(infoDto.getId());
            }

            for (GetPictureListData pictureData : data) {
                PictureInfoDto infoDto = new PictureInfoDto();
                // Each server record becomes a full DTO tagged with the current user's ID and type
                // "0"; the hospital flag is stored as an empty string.
                infoDto.setId(String.valueOf(pictureData.id));
                infoDto.setUserId(PreferenceUtil.getUserId(activity));
                infoDto.setPictureInfoType(String.valueOf(0));
                infoDto.setHospitalFlg("");
                infoDto.setDate(pictureData.date);
                infoDto.setCategory(pictureData.category);
                infoDto.setHospitalName(pictureData.hospitalName);
                infoDto.setDepartment(pictureData.department);

                // The server list carries no photo slots here, so slots 1 to 5 are copied from the
                // local row with the same ID. Without this copy, an update would overwrite the
                // stored pictures, PDF paths, sizes and comments with empty values.
                for (PictureInfoDto dto : infoList) {
                    // IDs are matched as strings, so values that differ only in form, such as a
                    // leading zero, count as different records. A server record with no local
                    // match keeps its picture slots empty.
                    if (dto.getId().equals(pictureData.id)) {
                        // 写真1
                        infoDto.setPictureId_1(dto.getPictureId_1());
                        infoDto.setPictureType_1(dto.getPictureType_1());
                        infoDto.setPictureOriginal_1(dto.getPictureOriginal_1());
                        infoDto.setPictureThumbnail_1(dto.getPictureThumbnail_1());
                        infoDto.setComment_1(dto.getComment_1());
                        infoDto.setPdfFilePath_1(dto.getPdfFilePath_1());
                        infoDto.setSize_1(dto.getSize_1());

                        // 写真2
                        infoDto.setPictureId_2(dto.getPictureId_2());
                        infoDto.setPictureType_2(dto.getPictureType_2());
                        infoDto.setPictureOriginal_2(dto.getPictureOriginal_2());
                        infoDto.setPictureThumbnail_2(dto.getPictureThumbnail_2());
                        infoDto.setComment_2(dto.getComment_2());
                        infoDto.setPdfFilePath_2(dto.getPdfFilePath_2());
                        infoDto.setSize_2(dto.getSize_2());

                        // 写真3
                        infoDto.setPictureId_3(dto.getPictureId_3());
                        infoDto.setPictureType_3(dto.getPictureType_3());
                        infoDto.setPictureOriginal_3(dto.getPictureOriginal_3());
                        infoDto.setPictureThumbnail_3(dto.getPictureThumbnail_3());
                        infoDto.setComment_3(dto.getComment_3());
                        infoDto.setPdfFilePath_3(dto.getPdfFilePath_3());
                        infoDto.setSize_3(dto.getSize_3());

                        // 写真4
                        infoDto.setPictureId_4(dto.getPictureId_4());
                        infoDto.setPictureType_4(dto.getPictureType_4());
                        infoDto.setPictureOriginal_4(dto.getPictureOriginal_4());
                        infoDto.setPictureThumbnail_4(dto.getPictureThumbnail_4());
                        infoDto.setComment_4(dto.getComment_4());
                        infoDto.setPdfFilePath_4(dto.getPdfFilePath_4());
                        infoDto.setSize_4(dto.getSize_4());

                        // 写真5
                        infoDto.setPictureId_5(dto.getPictureId_5());
                        infoDto.setPictureType_5(dto.getPictureType_5());
                        infoDto.setPictureOriginal_5(dto.getPictureOriginal_5());
                        infoDto.setPictureThumbnail_5(dto.getPictureThumbnail_5());
                        infoDto.setComment_5(dto.getComment_5());
                        infoDto.setPdfFilePath_5(dto.getPdfFilePath_5());
                        infoDto.setSize_5(dto.getSize_5());
                    }
                }

                // DBに存在すれば更新，なければ追加
                if (mUpdateId.contains(pictureData.id)) {
                    // Both lists are only applied after the loop, so the database is not changed
                    // while infoList is still being scanned.
                    pictureInfoDtos.add(infoDto);
                } else {
                    insertDtos.add(infoDto);
                }
            }


            // Only local rows within the year's range are checked, so a record the server dropped
            // stays in the database while a different year is selected.
            for (PictureInfoDto dto : infoList) {
                if (!dbIds.contains(dto.getId())) {
                    mDeleteIds.add(dto.getId());
                }
            }

            // Updates, inserts and the delete are three separate database calls; nothing here
            // groups them, so a failure partway leaves the earlier writes in place.
            if (pictureInfoDtos.size() > 0) {
                for (PictureInfoDto dto : pictureInfoDtos) {
                    mySosDb.updatePictureInfo(dto);
                }
            }

            if (insertDtos.size() > 0) {
                for (PictureInfoDto dto : insertDtos) {
                    mySosDb.insertPictureInfo(dto);
                }
            }

            if (mDeleteIds.size() > 0) {
                mySosDb.deletePictureInfo(mDeleteIds);
            }

            // The list is rebuilt from the database, not from the server data, so it shows the
            // merged rows, including the copied picture slots.
            updateSharedInfoListAdapter(selectSharedInfoList());

            enableProgressBar(false);

            // updateSharedInfoListAdapter has already added a footer to the list it was given;
            // this check appends one only if the adapter's own list does not end with a view type
            // 2 row, so the footer never appears twice.
            List<PictureInfoItem> pictureInfoItems = adapter != null ? adapter.getSharedInfoItems() : null;
            if (pictureInfoItems != null && pictureInfoItems.size() > 0) {
                int index = pictureInfoItems.size() - 1;
                int viewType = pictureInfoItems.get(index).getViewType();
                if (2 != viewType) {
                    addFooterView(pictureInfoItems);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // An empty or null server result clears the list on screen but leaves the database
            // untouched, so the old rows come back on the next local load.
            enableProgressBar(false);
            List<PictureInfoItem> newPictureInfoList = new ArrayList<>();
            updateSharedInfoListAdapter(newPictureInfoList);
        }
    }

    /**
     * Api完了(サーバからエラーが返ってきた場合)
     *
     * @param json  Jsonデータ
     */
    @Override
    public void getPictureListApiResponseError(JSONObject json) {
        // A server error clears the displayed list without changing the database.
        enableProgressBar(false);
        List<PictureInfoItem> newPictureInfoList = new ArrayList<>();
        updateSharedInfoListAdapter(newPictureInfoList);
    }

    /**
     * Api完了(通信に失敗した場合)
     *
     * @param response  APIレスポンスエラー
     */
    @Override
    public void getPictureListApiError(ErrorResponse response) {
        // A failed connection also clears the displayed list; the local rows are still there for
        // the next database load.
        enableProgressBar(false);
        List<PictureInfoItem> newPictureInfoList = new ArrayList<>();
        updateSharedInfoListAdapter(newPictureInfoList);
    }

    /**
     * Api完了(キャンセル)
     *
     * @param json  Jsonデータ
     */
    @Override
    public void getPictureListApiCancel(JSONObject json) {
        // Only the progress bar is hidden, so whatever list was showing stays.
        enableProgressBar(false);
    }

    /**
     * 共有情報一覧のデータを更新する。
     *
     * @param sharedInfoItems 共有情報。
     */
    public void updateSharedInfoListAdapter(List<PictureInfoItem> sharedInfoItems) {
        // The progress bar is hidden on every refresh path, even when the adapter is already gone.
        enableProgressBar(false);

        if (adapter != null) {
            adapter.clearSharedInfoList();

            // The footer is added only to a non-empty list, and the list passed in is changed in
            // place.
            if (sharedInfoItems != null && sharedInfoItems.size() > 0) {
                addFooterView(sharedInfoItems);
            }

            // The rows replace, not join, the earlier contents, since the adapter was cleared just
            // above.
            adapter.addSharedInfoList(sharedInfoItems);
            adapter.notifyDataSetChanged();

            // Run after the notify so the empty view follows the new item count.
            switchEmptyView();
        }
    }

    /**
     * 指定した年の共有情報を取得する。
     *
     */
    public void getData() {
        // Returns without loading when the fragment is detached or was never attached to an
        // activity.
        if (isDetached() || activity == null) {
            return;
        }

        // Only the first call with a network connection fetches from the server. Once
        // getPictureListApi is set, every later call reads the database for the current range.
        if (getPictureListApi == null) {
            enableProgressBar(true);
            // The progress bar shown above is hidden again by whichever callback or list update
            // finishes the load.
            if (Util.isConnected(activity)) {
                execGetPictureListApi();
            } else {
                new GetMedicineDataTask().execute();
            }
        } else {
            // The database read runs on a background thread and its rows are applied on the UI
            // thread in onPostExecute.
            new GetMedicineDataTask().execute();
        }
    }

    /**
     * 選択された年の共有情報を取得する非同期クラス。
     */
    class GetMedicineDataTask extends AsyncTask<Void, Void, ArrayList<PictureInfoItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PictureInfoItem> doInBackground(Void... params) {
            // Runs on a background thread and reads startDate and endDate as they are when it
            // runs, so a year change made meanwhile can change what is loaded.
            return selectSharedInfoList();
        }

        @Override
        protected void onPostExecute(ArrayList<PictureInfoItem> result) {
            super.onPostExecute(result);

            // Runs on the UI thread; if the adapter has been set to null in the meantime, the
            // update only hides the progress bar.
            updateSharedInfoListAdapter(result);
            enableProgressBar(false);
        }
    }
}
