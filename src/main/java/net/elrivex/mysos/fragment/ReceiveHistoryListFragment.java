/*
 * Lists received messages from the local database and opens a detail fragment when one is tapped.
 * On view creation the activity is asked to run removeMessageCheck, and a listener is registered
 * whose success and error callbacks both reload the list from the receive-history cursor. Tapping
 * a row marks it read, cancels its notification, packs date, text and HTML into a bundle, and adds
 * ReceiveHistoryItemFragment over this hidden fragment on the back stack. The adapter owns the
 * current cursor, and onDestroy releases it.
 */
package net.elrivex.mysos.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.BaseFragmentActivity;
import net.elrivex.mysos.adapter.ReceiveHistoryAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.util.Util;

public class ReceiveHistoryListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private BaseFragmentActivity mActivity;

	private ListView listView;
	private ReceiveHistoryAdapter adapter;
	private TextView tvNoData;

	/**
	 * Package-private keys shared with ReceiveHistoryItemFragment, which reads the bundle with
	 * them.
	 */
	static final String SEND_ITEM_FRAGMENT_DATE = "SEND_ITEM_FRAGMENT_DATE";
	static final String SEND_ITEM_FRAGMENT_MESSAGE = "SEND_ITEM_FRAGMENT_MESSAGE";
	static final String SEND_ITEM_FRAGMENT_HTML = "SEND_ITEM_FRAGMENT_HTML";
	/**
	 * Holds the read-indicator icon of the last tapped row; it is cleared on each view creation.
	 */
	View alReadyUpdate = null;

	private MySosDb mySosDb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {
		// mActivity was set in onAttach, which runs before onCreateView.
		mySosDb = getMySosDb();
		if(isAdded()) {
			TextView tv = (TextView)mActivity.findViewById(R.id.title);
			tv.setText(R.string.InformationHistory);
		}

		View v = inflater.inflate(R.layout.receive_history_list_fragment, container, false);
		listView = (ListView) v.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		// Re-enabled on every view creation because onItemClick disables it.
		if (listView != null) listView.setEnabled(true);
		tvNoData = (TextView) v.findViewById(R.id.info_no_data);
		// The list fills only when the activity calls back through the listener registered in
		// getData.
		getData();
		alReadyUpdate = null;
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
    	// Stays disabled until the detail fragment's onDetach re-enables it, which blocks a second
    	// tap from opening another detail.
    	listView.setEnabled(false);
    	alReadyUpdate = v.findViewById(R.id.icon_already_read);
    	alReadyUpdate.setVisibility(View.INVISIBLE);

		// The item is the adapter's shared Cursor, so it is moved explicitly to this row before
		// reading columns.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		cursor.moveToPosition(position);
		final long id1 = cursor.getLong(cursor.getColumnIndex("messageid"));
		long notify_code = mySosDb.getReceiveHistoryNotifyCode(id1);
		NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The stored code is a long cast to int for cancel, so values outside int range wrap.
		notificationManager.cancel((int)notify_code);

		getMySosDb().updateReceiveHistoryAlreadyFlg(id1,0L);

		String dateStr = Util.getFormattedDateYMDEHM(cursor.getLong(cursor.getColumnIndex("messagesenddate")), Common.getLocale(getContext()));
		String messageStr = cursor.getString(cursor.getColumnIndex("message"));
		String htmlStr = cursor.getString(cursor.getColumnIndex("htmltext"));

		Bundle bundle = new Bundle();
		bundle.putString(SEND_ITEM_FRAGMENT_DATE, dateStr);
		bundle.putString(SEND_ITEM_FRAGMENT_MESSAGE, messageStr);
		bundle.putString(SEND_ITEM_FRAGMENT_HTML, htmlStr);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		ReceiveHistoryItemFragment fragment = new ReceiveHistoryItemFragment();
		fragment.setArguments(bundle);
		// hide plus add, rather than replace, keeps this fragment's view and list state, so Back
		// pops the detail and shows the list as it was; executePendingTransactions runs the commit
		// immediately.
		transaction.addToBackStack(null);
		transaction.hide(this);
		transaction.add(R.id.main_fragment, fragment);
		transaction.commit();
		fragmentManager.executePendingTransactions();
    }
    
	private void getData() {
		// Both callbacks reload the adapter, so the list appears after the check whether it
		// succeeded or failed.
		mActivity.removeMessageCheck();
		mActivity.setInterractionListener(new BaseFragmentActivity.BaseFragmentInteractionListener() {
			@Override
			public void onRemoveMessageSuccess() {
				updateAdapter();
			}
			@Override
			public void onRemoveMessageError() {
				updateAdapter();
			}
		});
	}

	private void updateAdapter() {
		try {
			Cursor cursor = getMySosDb().getReceiveHistoryCursor();
			// A null or empty cursor is closed here and only the no-data text is shown; an
			// existing adapter keeps its previous cursor.
			if ( cursor == null || cursor.getCount() == 0) {
				if (cursor != null) cursor.close();
				tvNoData.setVisibility(View.VISIBLE);
			} else {
				// The first load creates the adapter; later loads swap the cursor, and
				// CursorAdapter.changeCursor closes the old one.
				if (adapter == null) {
					adapter = new ReceiveHistoryAdapter(getContext(), cursor, Common.getLocale(getContext()));
					listView.setAdapter(adapter);
				} else {
					adapter.changeCursor(cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is not a BaseFragmentActivity.
		mActivity = (BaseFragmentActivity)getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// changeCursor(null) closes the adapter's current cursor.
			adapter.changeCursor(null);
			adapter = null;
		}
	}
}
