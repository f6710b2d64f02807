/*
 * Shows the shared picture records of one calendar year in a RecyclerView, with two arrow buttons
 * that step the year back or forward. Each arrow click rebuilds the startDate and endDate
 * millisecond bounds and then asks GetPictureListApi for that year. The success callback merges
 * the server list into the local MySosDb rows inside those bounds by id (update, insert, delete)
 * and reloads the list from the DB. getData chooses between that API call and a background DB read
 * in GetMedicineDataTask, based on connectivity and on whether an API call object already exists.
 * List rows use view type 1 for records and view type 2 for a footer that is appended only when
 * there is at least one record.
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
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.GetResourcesKeyValue;
import net.elrivex.mysos.util.PreferenceUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;
import net.elrivex.mysos.viewholder.PictureInfoItem;

import org.json.JSONObject;

/**
 * One object serves as the arrow click listener, the adapter's row event listener and the receiver
 * of every GetPictureListApi callback.
 */
public class PictureSharedListFragment extends BaseFragment implements View.OnClickListener, PictureInfoListAdapter.SharedInfoEventListener, GetPictureListApi.GetPictureListApiCallback {

	public static final String TAG = "PictureSharedListFragment";

	private final static String DATE_FORMAT_YEAR = "yyyy";
	private final static String DATE_FORMAT_YYMMDD = "yyyy/MM/dd";

	private Activity activity;
	private Calendar calendar;
	private MySosDb mySosDb;

	/**
	 * Request code for the detail screen; onActivityResult ignores request and result codes and
	 * reloads from the DB for any of them.
	 */
	public static final int REQUEST_CODE_DETAIL = 10;

	/**
	 * Tells setupDataRangeValue how to move the shown year: CURRENT keeps it, PAST subtracts one
	 * year, FUTURE adds one.
	 */
	public enum UpdateCalendar {
		CURRENT, PAST, FUTURE,
	}

	private TextView viewEmpty;
	private RecyclerView recyclerView;
	private ProgressBar progressbar;
	private PictureInfoListAdapter adapter;

	private ImageView arrowLeftButton;
	private ImageView arrowRightButton;
	private TextView dataRangeValue;
	private GetPictureListApi getPictureListApi;

	/**
	 * Epoch-millisecond bounds of the shown year, passed to every selectPictureInfoList call;
	 * setupDataRangeValue must run before any DB read or they stay 0.
	 */
	private long startDate;
	private long endDate;

	/**
	 * Year text shown in dataRangeValue; execGetPictureListApi reads the number from calendar
	 * instead of this field.
	 */
	private String year;

	/**
	 * The target fragment is registered with request code 100 and the arguments bundle starts
	 * empty.
	 */
	public static PictureSharedListFragment newInstance(Fragment targetFragment) {
		PictureSharedListFragment fragment = new PictureSharedListFragment();
		fragment.setTargetFragment(targetFragment, 100);
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = getActivity();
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

	/**
	 * With adapter null, updateSharedInfoListAdapter and the footer step skip their UI work if an
	 * API callback or DB task finishes after destruction.
	 */
	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// System.gc only requests a collection; the VM may ignore it.
		System.gc();
		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the DB only, without calling the API, so records changed in the add or
		// detail screen show at once.
		updateSharedInfoListAdapter(selectSharedInfoList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter starts empty and nothing is loaded here; rows appear only after getData or
		// an arrow click.
		View view = inflater.inflate(R.layout.picture_info_view, container, false);

		mySosDb = getMySosDb();
		viewEmpty = (TextView) view.findViewById(R.id.view_empty);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		adapter = new PictureInfoListAdapter(activity, this, new ArrayList<PictureInfoItem>());
		adapter.notifyDataSetChanged();
		recyclerView = (RecyclerView) view.findViewById(R.id.sharingList);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemViewCacheSize(20);
		recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.swapAdapter(adapter, true);

		// calendar starts at the current time, so the CURRENT call below sets the bounds to the
		// present year before any click or load.
		calendar = new GregorianCalendar();
		dataRangeValue = (TextView) view.findViewById(R.id.dataRangeValue);
		setupDataRangeValue(UpdateCalendar.CURRENT);

		arrowLeftButton = (ImageView) view.findViewById(R.id.arrowLeftButton);
		arrowLeftButton.setOnClickListener(this);
		arrowRightButton = (ImageView) view.findViewById(R.id.arrowRightButton);
		arrowRightButton.setOnClickListener(this);

		return view;
	}

	/**
	 * Moves calendar by the chosen step, then derives both bounds from its year. Example: calendar
	 * in year Y with PAST becomes Y-1; startDate is midnight at the start of January 1 of Y-1 and
	 * endDate is midnight at the start of December 31 of Y-1. Does nothing if calendar is null.
	 */
	private void setupDataRangeValue(UpdateCalendar update) {
		if (calendar != null) {
			switch (update) {
			case CURRENT:
				break;
			case PAST:
				calendar.add(Calendar.YEAR, -1);
				break;
			case FUTURE:
				calendar.add(Calendar.YEAR, 1);
				break;
			default:
				break;
			}

			// A fresh calendar is used so the shown calendar keeps its own month and day; every
			// field below the year is set explicitly.
			GregorianCalendar toDateCal = new GregorianCalendar();
			toDateCal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			toDateCal.set(Calendar.MONTH, Calendar.JANUARY);
			// getActualMinimum(DATE) is 1 for every Gregorian month, so this is the first of
			// January.
			toDateCal.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
			toDateCal.set(Calendar.HOUR_OF_DAY, 0);
			toDateCal.set(Calendar.MINUTE, 0);
			toDateCal.set(Calendar.SECOND, 0);
			toDateCal.set(Calendar.MILLISECOND, 0);

			Log.d(TAG, Util.getFormattedDate(activity, Common.toApiDateString(toDateCal.getTime()), DATE_FORMAT_YYMMDD));
			startDate = toDateCal.getTimeInMillis();

			// MONTH is set before asking getActualMaximum(DATE), so the maximum is read for
			// December and is 31.
			toDateCal.set(Calendar.MONTH, Calendar.DECEMBER);
			toDateCal.set(Calendar.DATE, toDateCal.getActualMaximum(Calendar.DATE));
			toDateCal.set(Calendar.HOUR_OF_DAY, 0);
			toDateCal.set(Calendar.MINUTE, 0);
			toDateCal.set(Calendar.SECOND, 0);
			toDateCal.set(Calendar.MILLISECOND, 0);

			Log.d(TAG, Util.getFormattedDate(activity, Common.toApiDateString(toDateCal.getTime()), DATE_FORMAT_YYMMDD));
			endDate = toDateCal.getTimeInMillis();

			// A four-digit Gregorian year pattern is used, so the label is plain digits such as
			// the year of calendar.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YEAR, Locale.JAPAN);
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			year = sdf.format(calendar.getTime());
			dataRangeValue.setText(year);
		}
	}

	/**
	 * Builds one view type 1 row per stored record of picture info type 1 inside the current
	 * bounds, turning the stored category code into display text via the sharing_category XML
	 * resource. It calls activity.getResources(), so the fragment must be attached.
	 * GetMedicineDataTask runs it off the main thread; the other callers run it on the main
	 * thread.
	 */
	private ArrayList<PictureInfoItem> selectSharedInfoList() {
		ArrayList<PictureInfoItem> list = new ArrayList<PictureInfoItem>();
		List<PictureInfoDto> dbList = mySosDb.selectPictureInfoList(1, startDate, endDate);
		for (PictureInfoDto dto : dbList) {
			PictureInfoItem itm = new PictureInfoItem();
			itm.setViewType(1);
			itm.setId(dto.getId());
			itm.setPictureInfoType(String.valueOf(1));
			itm.setHospitalFlg(dto.getHospitalFlg());
			itm.setSharingDate(dto.getDate());
			itm.setCategory(GetResourcesKeyValue.convCodeToChar(GetResourcesKeyValue.getResourcesExtras(activity.getResources(), R.xml.sharing_category), dto.getCategory()));
			itm.setHospitalName(dto.getHospitalName());
			itm.setDepartment(dto.getDepartment());
			itm.setSharedInfoImageList(createSharedInfoImageItem(dto));
			list.add(itm);
		}
		return list;
	}

	/**
	 * Checks five fixed slots in order and keeps a slot when any of its original, thumbnail or
	 * comment fields is non-empty. Example: only slots 1 and 3 filled gives a two-item list in
	 * that order. A kept slot's picture id must parse as an int, otherwise Integer.parseInt throws
	 * NumberFormatException.
	 */
	private List<PictureInfoImageItem> createSharedInfoImageItem(PictureInfoDto dto) {
		List<PictureInfoImageItem> list = new ArrayList<PictureInfoImageItem>();
		if (!TextUtils.isEmpty(dto.getPictureOriginal_1()) || !TextUtils.isEmpty(dto.getPictureThumbnail_1()) || !TextUtils.isEmpty(dto.getComment_1())) {
			PictureInfoImageItem itm = new PictureInfoImageItem();
			itm.setViewType(1);
			itm.setId(Integer.parseInt(dto.getPictureId_1()));
			itm.setPictureOriginal(dto.getPictureOriginal_1());
			itm.setPictureThumbnail(dto.getPictureThumbnail_1());
			itm.setType(dto.getPictureType_1());
			itm.setSize("");
			itm.setComment(dto.getComment_1());
			list.add(itm);
		}
		if (!TextUtils.isEmpty(dto.getPictureOriginal_2()) || !TextUtils.isEmpty(dto.getPictureThumbnail_2()) || !TextUtils.isEmpty(dto.getComment_2())) {
			PictureInfoImageItem itm = new PictureInfoImageItem();
			itm.setViewType(1);
			itm.setId(Integer.parseInt(dto.getPictureId_2()));
			itm.setPictureOriginal(dto.getPictureOriginal_2());
			itm.setPictureThumbnail(dto.getPictureThumbnail_2());
			itm.setType(dto.getPictureType_2());
			itm.setSize("");
			itm.setComment(dto.getComment_2());
			list.add(itm);
		}
		if (!TextUtils.isEmpty(dto.getPictureOriginal_3()) || !TextUtils.isEmpty(dto.getPictureThumbnail_3()) || !TextUtils.isEmpty(dto.getComment_3())) {
			PictureInfoImageItem itm = new PictureInfoImageItem();
			itm.setViewType(1);
			itm.setId(Integer.parseInt(dto.getPictureId_3()));
			itm.setPictureOriginal(dto.getPictureOriginal_3());
			itm.setPictureThumbnail(dto.getPictureThumbnail_3());
			itm.setType(dto.getPictureType_3());
			itm.setSize("");
			itm.setComment(dto.getComment_3());
			list.add(itm);
		}
		if (!TextUtils.isEmpty(dto.getPictureOriginal_4()) || !TextUtils.isEmpty(dto.getPictureThumbnail_4()) || !TextUtils.isEmpty(dto.getComment_4())) {
			PictureInfoImageItem itm = new PictureInfoImageItem();
			itm.setViewType(1);
			itm.setId(Integer.parseInt(dto.getPictureId_4()));
			itm.setPictureOriginal(dto.getPictureOriginal_4());
			itm.setPictureThumbnail(dto.getPictureThumbnail_4());
			itm.setType(dto.getPictureType_4());
			itm.setSize("");
			itm.setComment(dto.getComment_4());
			list.add(itm);
		}
		if (!TextUtils.isEmpty(dto.getPictureOriginal_5()) || !TextUtils.isEmpty(dto.getPictureThumbnail_5()) || !TextUtils.isEmpty(dto.getComment_5())) {
			PictureInfoImageItem itm = new PictureInfoImageItem();
			itm.setViewType(1);
			itm.setId(Integer.parseInt(dto.getPictureId_5()));
			itm.setPictureOriginal(dto.getPictureOriginal_5());
			itm.setPictureThumbnail(dto.getPictureThumbnail_5());
			itm.setType(dto.getPictureType_5());
			itm.setSize("");
			itm.setComment(dto.getComment_5());
			list.add(itm);
		}
		return list;
	}

	/**
	 * The footer row carries only view type 2. A null or empty list gets none, so the empty view
	 * still sees zero items.
	 */
	private void addFooterView(List<PictureInfoItem> list) {
		if (list != null && list.size() > 0) {
			// フッター追加
			PictureInfoItem itm = new PictureInfoItem();
			itm.setViewType(2);
			list.add(itm);
		}
	}

	/**
	 * getItemCount includes the footer, but a footer exists only beside at least one record, so a
	 * count above 0 still means records exist.
	 */
	private void switchEmptyView() {
		if (adapter != null && viewEmpty != null) {
			viewEmpty.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onRecyclerViewClicked(View v, int position, PictureInfoItem item) {
		startSharedInfoDetailsActivity(item);
	}

	/**
	 * Launches the add screen with request code 100, passing mode under key_intent_param.
	 */
	public void startSharedInfoAddActivity(int mode) {
		if (null == this.activity) {
			return;
		}
		Intent intent = new Intent(this.activity, PictureInfoAddActivity.class);
		intent.putExtra("key_intent_param", mode);
		startActivityForResult(intent, 100);
	}

	public void startSharedInfoDetailsActivity(PictureInfoItem item) {
		if (null == this.activity) {
			return;
		}
		// Passes the row's record id plus this fragment's TAG so the detail screen knows which
		// list opened it.
		Intent intent = new Intent(this.activity, PictureInfoDetailActivity.class);
		intent.putExtra("key_intent_param", item.getId());
		intent.putExtra("key_tag_name", TAG);
		startActivityForResult(intent, REQUEST_CODE_DETAIL);
	}

	private void enableProgressBar(boolean flg) {
		if (progressbar != null) {
			progressbar.setVisibility(flg ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two arrows are registered with this listener. Each one shifts the year first,
		// so the API call below asks for the new year; the list changes only when a callback
		// arrives.
		switch (v.getId()) {
		case R.id.arrowLeftButton:
			setupDataRangeValue(UpdateCalendar.PAST);
			break;
		case R.id.arrowRightButton:
			setupDataRangeValue(UpdateCalendar.FUTURE);
			break;
		}
		execGetPictureListApi();
	}

	/**
	 * Sends year 0 if calendar is null. A new API object replaces the previous one on every call,
	 * and getData treats a non-null getPictureListApi as proof that a call was made.
	 */
	public void execGetPictureListApi() {
        int year = 0;
        if (calendar != null) {
            year = calendar.get(Calendar.YEAR);
        }

		getPictureListApi = new GetPictureListApi(activity, this, true);
		getPictureListApi.execGetPictureListApi(1, year ,false,false);
	}

	@Override
	public void getPictureListApiSuccessful(ArrayList<GetPictureListData> response) {
		// A null response leaves the DB untouched. An empty one removes the shown year's rows from the DB. Both show an empty list.
		if (null != response && response.size() > 0) {
		// Merge by id within the shown year only. Example: DB ids {a, b} and server ids {b, c}
		// give b as an update, c as an insert and a as a delete; stored rows of other years are
		// not touched.
		List<PictureInfoDto> updateList = new ArrayList<PictureInfoDto>();
		List<PictureInfoDto> insertList = new ArrayList<PictureInfoDto>();

		// サーバー取得IDリスト
		List<String> responseIdList = new ArrayList<String>();
		for (GetPictureListData apiData : response) {
			responseIdList.add(apiData.id);
		}

		// DB取得値
		List<PictureInfoDto> dbList = mySosDb.selectPictureInfoList(1, startDate, endDate);
		// DB取得IDリスト
		List<String> dbIdList = new ArrayList<String>();
		for (PictureInfoDto dbDat : dbList) {
			dbIdList.add(dbDat.getId());
		}

		// updateやinsertリストを構築する
		for (GetPictureListData apiData : response) {
			// APIの取得値をセットする
			PictureInfoDto data = new PictureInfoDto();
			data.setId(String.valueOf(apiData.id));
			// The user id comes from stored preferences, not from the response.
			data.setUserId(PreferenceUtil.getUserId(activity));
			data.setPictureInfoType(String.valueOf(1));
			data.setHospitalFlg(apiData.hospitalFlg);
			data.setDate(apiData.date);
			data.setCategory(apiData.category);
			data.setHospitalName(apiData.hospitalName);
			data.setDepartment(apiData.department);
			// The header fields come from the server; the five picture slots are copied from the
			// stored row with the same id, so an update keeps them. A new id leaves its slots
			// unset.
			for (PictureInfoDto dbDat : dbList) {
				if (dbDat.getId().equals(apiData.id)) {
					data.setPictureId_1(dbDat.getPictureId_1());
					data.setPictureType_1(dbDat.getPictureType_1());
					data.setPictureOriginal_1(dbDat.getPictureOriginal_1());
					data.setPictureThumbnail_1(dbDat.getPictureThumbnail_1());
					data.setPdfFilePath_1(dbDat.getPdfFilePath_1());
					data.setComment_1(dbDat.getComment_1());
					data.setSize_1(dbDat.getSize_1());
					data.setPictureId_2(dbDat.getPictureId_2());
					data.setPictureType_2(dbDat.getPictureType_2());
					data.setPictureOriginal_2(dbDat.getPictureOriginal_2());
					data.setPictureThumbnail_2(dbDat.getPictureThumbnail_2());
					data.setPdfFilePath_2(dbDat.getPdfFilePath_2());
					data.setComment_2(dbDat.getComment_2());
					data.setSize_2(dbDat.getSize_2());
					data.setPictureId_3(dbDat.getPictureId_3());
					data.setPictureType_3(dbDat.getPictureType_3());
					data.setPictureOriginal_3(dbDat.getPictureOriginal_3());
					data.setPictureThumbnail_3(dbDat.getPictureThumbnail_3());
					data.setPdfFilePath_3(dbDat.getPdfFilePath_3());
					data.setComment_3(dbDat.getComment_3());
					data.setSize_3(dbDat.getSize_3());
					data.setPictureId_4(dbDat.getPictureId_4());
					data.setPictureType_4(dbDat.getPictureType_4());
					data.setPictureOriginal_4(dbDat.getPictureOriginal_4());
					data.setPictureThumbnail_4(dbDat.getPictureThumbnail_4());
					data.setPdfFilePath_4(dbDat.getPdfFilePath_4());
					data.setComment_4(dbDat.getComment_4());
					data.setSize_4(dbDat.getSize_4());
					data.setPictureId_5(dbDat.getPictureId_5());
					data.setPictureType_5(dbDat.getPictureType_5());
					data.setPictureOriginal_5(dbDat.getPictureOriginal_5());
					data.setPictureThumbnail_5(dbDat.getPictureThumbnail_5());
					data.setPdfFilePath_5(dbDat.getPdfFilePath_5());
					data.setComment_5(dbDat.getComment_5());
					data.setSize_5(dbDat.getSize_5());
				}
			}

			if (dbIdList.contains(apiData.id)) {
				updateList.add(data);
			} else {
				insertList.add(data);
			}
		}

		// 削除リストを構築
		List<String> deleteIdList = new ArrayList<String>();
		for (PictureInfoDto dbData : dbList) {
			if (!responseIdList.contains(dbData.getId())) {
				deleteIdList.add(dbData.getId());
			}
		}

		// Writes run in the order update, insert, delete, each only when its list is non-empty.
		if (updateList.size() > 0) {
			for (PictureInfoDto updateData : updateList) {
				mySosDb.updatePictureInfo(updateData);
			}
		}
		if (insertList.size() > 0) {
			for (PictureInfoDto insertData : insertList) {
				mySosDb.insertPictureInfo(insertData);
			}
		}
		if (deleteIdList.size() > 0) {
			mySosDb.deletePictureInfo(deleteIdList);
		}

		// updateSharedInfoListAdapter already appends a footer to a non-empty list, so the
		// last-item check below usually returns early and addFooterView runs only if the last row
		// is not type 2.
		updateSharedInfoListAdapter(selectSharedInfoList());
		enableProgressBar(false);
		List<PictureInfoItem> items = adapter != null ? adapter.getSharedInfoItems() : null;
		if (items != null && items.size() > 0) {
			// フッター追加
			if (2 == items.get(items.size() - 1).getViewType()) {
				return;
			}
			addFooterView(items);
			adapter.notifyDataSetChanged();
		}
	}else{
		enableProgressBar(false);
		if (null != response) {
			List<String> deleteIdList = new ArrayList<String>();
			for (PictureInfoDto dbData : mySosDb.selectPictureInfoList(1, startDate, endDate)) {
				deleteIdList.add(dbData.getId());
			}
			if (deleteIdList.size() > 0) {
				mySosDb.deletePictureInfo(deleteIdList);
			}
		}
			// Both the null and the empty case end with an empty list, so the empty view is shown.
			updateSharedInfoListAdapter(new ArrayList<PictureInfoItem>());
		}
	}

	@Override
	public void getPictureListApiResponseError(JSONObject error) {
		// On a server error the list is cleared instead of falling back to stored DB rows.
		enableProgressBar(false);
		updateSharedInfoListAdapter(new ArrayList<PictureInfoItem>());
	}

	@Override
	public void getPictureListApiError(ErrorResponse error) {
		enableProgressBar(false);
		updateSharedInfoListAdapter(new ArrayList<PictureInfoItem>());
	}

	@Override
	public void getPictureListApiCancel(JSONObject error) {
		// A cancelled request only hides the progress bar and leaves the current rows in place.
		enableProgressBar(false);
	}

	/**
	 * Appends the footer to the caller's list before handing it to the adapter, so the footer ends
	 * up last. Callers pass a newly built list, because this method changes it.
	 */
	public void updateSharedInfoListAdapter(List<PictureInfoItem> dateRegistList) {
		enableProgressBar(false);
		if (adapter != null) {
			adapter.clearSharedInfoList();
			// フッター追加
			if (dateRegistList != null && dateRegistList.size() > 0) {
				addFooterView(dateRegistList);
			}
			adapter.addSharedInfoList(dateRegistList);
			adapter.notifyDataSetChanged();
			switchEmptyView();
		}
	}

	/**
	 * The first call with a connection goes to the API and shows the progress bar. Without a
	 * connection, or once getPictureListApi exists, the DB is read in the background. Nothing in
	 * this class sets getPictureListApi back to null, so after the first API call getData always
	 * reads the DB.
	 */
	public void getData() {
		if (isDetached()) {
			return;
		}
		if (activity != null) {
			if (getPictureListApi == null) {
				enableProgressBar(true);
				if (Util.isConnected(activity)) {
                    execGetPictureListApi();
				} else {
					new GetMedicineDataTask().execute();
				}
			} else {
				new GetMedicineDataTask().execute();
			}
		}
	}

	/**
	 * Runs selectSharedInfoList off the main thread and then fills the adapter on the main thread
	 * in onPostExecute.
	 */
	class GetMedicineDataTask extends AsyncTask<Void, Void, ArrayList<PictureInfoItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<PictureInfoItem> doInBackground(Void... params) {
			return selectSharedInfoList();
		}

		@Override
		protected void onPostExecute(ArrayList<PictureInfoItem> list) {
			super.onPostExecute(list);
			updateSharedInfoListAdapter(list);
			enableProgressBar(false);
		}
	}
}
