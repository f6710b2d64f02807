/*
 * Shows the user's examination results as a list backed by a local database, which is synced from
 * a web API. On view creation, callExamination asks the server for changes since a stored
 * last-update value. A non-empty result is written to the database by ExaminationDBTask, whose
 * completion calls setData. An empty result may trigger a one-time full wipe and refetch when the
 * server and local counts differ. setData rebuilds both mCourseList and dataSet from the database
 * in the same order, so one list position indexes both, and the host's callback toggles the busy
 * overlay around each fetch.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.ClinicExaminationActivity;
import net.elrivex.mysos.activity.ExaminationDataActivity;
import net.elrivex.mysos.activity.ExaminationDicomListActivity;
import net.elrivex.mysos.activity.ExaminationEditActivity;
import net.elrivex.mysos.activity.MedicalExaminationActivity;
import net.elrivex.mysos.adapter.ExaminationResultAdapter;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dto.ExaminationResult;
import net.elrivex.mysos.dto.clinic.ExaminationListDBDto;
import net.elrivex.mysos.listener.ExaminationDBListener;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.task.ExaminationDBTask;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 検査結果一覧画面
 */
public class ExaminationResultFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, ExaminationDBListener,View.OnClickListener {

	/**
	 * Set in onAttach only when the host is MedicalExaminationActivity; used as the context for
	 * API calls, database access and launched screens.
	 */
	private Activity activity;
	/**
	 * Request code shared by the detail and new-entry screens, so onActivityResult tells them
	 * apart by result code alone.
	 */
	private static final int REQUEST_EXAMINATION_RESULT = 500;

	// 遷移先からの結果コード
	public static final int RESULT_UPDATE = 1;
	public static final int RESULT_DELETE = 2;
	public static final int RESULT_NEW = 3;

	private TextView tvNoData;
	private ListView mList;
	/**
	 * Display rows built in setData, parallel to mCourseList by index.
	 */
	private ArrayList<ExaminationResult> dataSet;
	private String examinationLastUpdate;

	/**
	 * Database rows behind the list; null until setData first runs, which onItemClick checks.
	 */
	private List<ExaminationListDBDto> mCourseList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_examination_result,
				container, false);

		tvNoData = root.findViewById(R.id.examination_no_data);
		mList = root.findViewById(R.id.examination_list);

		final CoordinatorLayout layout= root.findViewById(R.id.floating_action_button_layout);
		// Runs after layout, when the button layout's height is known; the footer matches that
		// height so the last row can scroll clear of the floating button. Removing the listener on
		// its first call keeps later layout passes from adding more footers.
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				//検査結果
				//検査情報ボタンがListViewにかぶって一番下のデータが表示されなくなるのを回避する
				Space emptyView = new Space(activity);
				emptyView.setBackgroundColor(getResources().getColor(R.color.listbackground));
				emptyView.setMinimumHeight(layout.getHeight());
				mList.addFooterView(emptyView);
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this); // ←描画後のイベント削除

			}
		};
		layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener); // ←描画後のイベントを登録

		FloatingActionButton mFabAdd =root.findViewById(R.id.floating_action_button);
		mFabAdd.setOnClickListener(this);

		// Start with the list shown; setData decides the final visibility once data arrives.
		mList.setVisibility(View.VISIBLE);
		tvNoData.setVisibility(View.GONE);

		// 受診歴取得
		callExamination(true);

		return root;
	}

	// 受診歴取得
	private void callExamination(final boolean redoFlag) {
		// The overlay is hidden again by setData or by onCancel.
		callback.operationalNotification(true);

		final WebAPI webApi = new WebAPI(activity);
		webApi.responseListener = new WebAPI.ResponseListener() {
			@Override
			public void onResponse(WebAPI.WebAPIs type, JSONObject response) {
				if (webApi.CheckStatus(response)) {
					try {
						JSONArray jsonArray = response.getJSONArray("course");

						// A non-empty course array means the server has changes; the raw response
						// goes to the DB task, and its onFinishDB callback renders the list.
						if (jsonArray.length() > 0) {
							// 最終更新を保存
							saveExaminationLastUpdate();
							new ExaminationDBTask(activity, response.toString(),
									ExaminationResultFragment.this).execute();

						}else {
							// No changes came back, so the server's total count is checked against
							// the local rows. For example, with redoFlag true, a count of 5 and 3
							// local rows, all tables are cleared, the last update is reset to "0"
							// and the fetch repeats with redoFlag false, which prevents a second
							// wipe.
							int serverDataCount = response.getInt("count");
							ExaminationDao dao = new ExaminationDao(getContext().getContentResolver());
							List<ExaminationListDBDto> dataSet = dao.getExaminationListByClinicId();
							// 件数が合わない場合データベース全削除を行う
							if (redoFlag && serverDataCount != dataSet.size()) {
								dao.removeAllTable();
								// 最終更新をリセット
								PreferenceUtil.setExaminationLastUpdate(activity, "0");
								callExamination(false);
							}else{
								setData();
							}
						}
					} catch (JSONException e) {
						// A malformed response still falls back to showing whatever the database
						// already holds.
						LogEx.d("MySOS", Log.getStackTraceString(e));
						setData();
					}
				}
			}

			@Override
			public void onError(WebAPI.WebAPIs type, ErrorResponse error) {
				setData();
			}

			@Override
			public void onCancel(JSONObject error) {
				callback.operationalNotification(false);
			}
		};

		// 最終更新日時取得
		examinationLastUpdate = PreferenceUtil
				.getExaminationLastUpdate(activity);
		// トークン更新後の再実行
		webApi.refreshTokenListener = new WebAPI.RefreshTokenListener() {
			// Re-sends the same request with the last-update value read before the first attempt.
			@Override
			public void onRetry(WebAPI.ALL_API_STATUS_CODE statues) {
				webApi.getExamination2ForMe(examinationLastUpdate);
			}
		};
		webApi.getExamination2ForMe(examinationLastUpdate);
	}

	// 最終更新をプリファレンスに保存
	private void saveExaminationLastUpdate() {
		// Stores the current time in seconds as the next since-value. It is saved only when the
		// millisecond clock exceeds the constant; for example, 1,700,000,000,123 ms is saved as
		// "1700000000".
		long cMillis = System.currentTimeMillis();

		// ミリ秒を秒に変換して保存
		if (cMillis > 2147500000L) {
			cMillis = cMillis / 1000;
			PreferenceUtil.setExaminationLastUpdate(activity,
					String.valueOf(cMillis));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// フッターの余白がタップされた場合は何もしない
		if (mCourseList == null || position >= mCourseList.size()) {
			return;
		}

		// Mixes fields from mCourseList and dataSet by the same position; setData fills both in
		// matching order.
		Bundle bundle = new Bundle();
		bundle.putString("clinic_id", mCourseList.get(position).clinicid);
		bundle.putString("course_code", mCourseList.get(position).courseCode);
		bundle.putString("course_date", dataSet.get(position).getDate());
		bundle.putString("course_age", mCourseList.get(position).courseAge);
		bundle.putString("clinic_name", dataSet.get(position).getClinic());
		bundle.putString("course_name", mCourseList.get(position).courseName);
		bundle.putString("course_grade", mCourseList.get(position).courseGrade);
		bundle.putString("course_abnormality",
				mCourseList.get(position).courseAbnormality);
		// 自動or手動フラグ
		bundle.putString("course_flag", mCourseList.get(position).manualFlg);

		Intent i = new Intent(activity, ExaminationDataActivity.class);
		i.putExtras(bundle);

		startActivityForResult(i, REQUEST_EXAMINATION_RESULT);
	}

	/**
	 * 受診結果をデータベースに登録完了
	 */
	// 受診結果登録完了
	@Override
	public void onFinishDB(int code) {
		setData();
	}

	@Override
	public void onClick(final View v) {
		Bundle bundle = new Bundle();
		Intent next;
		Util.delayAlfaBack(v);
		switch (v.getId()) {
		case R.id.img_back:
			activity.finish();
			break;

		// 新規登録
		case R.id.header_add_button:
		case R.id.floating_action_button:
			// The button stays disabled for EXECUTABLE_INTERVAL (2000 ms), so quick repeated taps
			// cannot open the edit screen twice; the delayed runnable re-enables it and
			// re-registers this listener.
			v.setEnabled(false);

			// Empty course fields open the edit screen for a new entry.
			bundle.putString("course_code", "");
			bundle.putString("course_name", "");
			bundle.putString("course_date", "");

			next = new Intent(activity, ExaminationEditActivity.class);
			next.putExtras(bundle);
			startActivityForResult(next, REQUEST_EXAMINATION_RESULT);

			(new Handler(Looper.myLooper())).postDelayed(new Runnable() {
				public void run() {
					v.setEnabled(true);
					v.setOnClickListener(ExaminationResultFragment.this);
				}
		   	}, EXECUTABLE_INTERVAL);
			break;
		case R.id.examination_excel:
			next = new Intent(activity, ClinicExaminationActivity.class);
			next.putExtras(bundle);
			startActivity(next);
			break;
		case R.id.examination_picture:
			bundle.putString("course_date", "");// 検査日時
			next = new Intent(activity, ExaminationDicomListActivity.class);
			next.putExtras(bundle);
			startActivity(next);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Updates and new entries refetch from the server with the recount check enabled; a
		// deletion only rereads the local database.
		if (requestCode == REQUEST_EXAMINATION_RESULT) {
			switch (resultCode) {
			case RESULT_UPDATE:
				// 更新の場合
				callExamination(true);
				break;
			case RESULT_DELETE:
				// 受診録削除の場合
				setData();
				break;
			case RESULT_NEW:
				// 新規登録の場合は検査リストを取得
				callExamination(true);
				break;
			default:
				break;
			}
		}

	}

    private static final long EXECUTABLE_INTERVAL = 2000;
	// データベースに保存されている検査結果を元にListViewの設定を行う
	private void setData() {
		// Recreates both lists from scratch on each call, so repeated calls never duplicate rows;
		// the adapter is replaced as well.
		ExaminationDao dao = new ExaminationDao(activity.getContentResolver());
		mCourseList = dao.getExaminationListByClinicId();
		dataSet = new ArrayList<ExaminationResult>();

		// 検査リストがある場合
		if (mCourseList.size() > 0) {
			for (int i = 0; i < mCourseList.size(); i++) {
				ExaminationResult hos = new ExaminationResult();
				hos.setClinic(mCourseList.get(i).clinicName);
				hos.setName(mCourseList.get(i).courseName);
				hos.setDate(mCourseList.get(i).courseDate);
				hos.setAge(mCourseList.get(i).courseAge);
				dataSet.add(hos);
			}
			ExaminationResultAdapter adapter = new ExaminationResultAdapter(
					(Context) activity, dataSet);

			mList.setVisibility(View.VISIBLE);
			tvNoData.setVisibility(View.GONE);
			mList.setAdapter(adapter);
			mList.setOnItemClickListener(this);
		} else {
			// 検査結果がない場合
			mList.setVisibility(View.GONE);
			tvNoData.setVisibility(View.VISIBLE);
		}
		// Ends the busy state started by callExamination and tells the host to refresh its title.
		callback.operationalNotification(false);
		callback.updateExaminationResultNotification();
	}

	public static ExaminationResultFragment newInstance() {
		ExaminationResultFragment frg = new ExaminationResultFragment();
		Bundle args = new Bundle();
		frg.setArguments(args);
		return frg;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// For any other host, both activity and callback stay unset.
		if (context instanceof MedicalExaminationActivity) {
			try {
				// Activityのインスタンスを保つ
				activity = (Activity) context;
				callback =  (ExaminationResultCallback) context;
			} catch (ClassCastException e) {
				throw new ClassCastException();
			}
		}
	}

	/**
	 * Implemented by the host activity, which onAttach casts to this type.
	 */
	public interface ExaminationResultCallback {

		/**
		 * 通信中オーバレイの表示状態管理.
		 *
		 * @param status 表示する場合はtrue
		 */
		void operationalNotification(boolean status);

		/**
		 * 必要に応じて、タイトルの表示状態を更新する.
		 *
		 */
		void updateExaminationResultNotification();
	}
	private ExaminationResultCallback callback;
}
