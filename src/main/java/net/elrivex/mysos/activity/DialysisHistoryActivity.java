/*
 * Fragment showing dialysis history read from the local database. It shows the list, or a no-data
 * text when there are no rows; tapping a row opens DialysisDetailActivity with that Dialysis as a
 * parcelable. Views are found in onCreateView and the first load happens in onActivityCreated. The
 * static me field points to the current instance from view creation until its view is destroyed,
 * so other code can call updateAdapter on it.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.DialysisListAdapter;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.fragment.BaseFragment;

public class DialysisHistoryActivity extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mList;
    private TextView existDataText;

    private ArrayList<Dialysis> mSetData;

    public DialysisListAdapter adapter;
    public static final String TAG = "DialysisHistoryActivity";
    /**
     * Set in onCreateView and cleared in onDestroyView; it is null whenever no instance has a live
     * view.
     */
    public static DialysisHistoryActivity me;

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {
        me = this;
        View view = inflater.inflate(R.layout.activity_dialysis_history, container, false);
        mList = (ListView) view.findViewById(R.id.dialysis_list);
        existDataText = view.findViewById(R.id.no_data_text);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSetData = getMySosDb().getDialysisHistory();
        if (mSetData.size() > 0) {
            adapter = new DialysisListAdapter(getActivity(), mSetData);
            mList.setVisibility(View.VISIBLE);
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(this);
            existDataText.setVisibility(View.GONE);
        } else {
            mList.setVisibility(View.GONE);
            existDataText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared only when it still points to this instance, so a newer instance that has already
        // replaced it keeps its reference.
        if (me == this) {
            me = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle data = new Bundle();
        // position indexes mSetData, the list the adapter was built from.
        data.putParcelable("dialysis_set_data", mSetData.get(position));
        Intent i = new Intent(getActivity(), DialysisDetailActivity.class);
        i.putExtras(data);
        startActivity(i);
    }

    /**
     * Reloads from the local database. The adapter is created here if the first load was empty
     * and rows now exist.
     */
    public void updateAdapter() {
        // Requires onCreateView to have run, because mList and existDataText are used here.
        mSetData = getMySosDb().getDialysisHistory();

        // There are three outcomes: no adapter and rows now exist, so the adapter is created; an
        // adapter exists, so its contents are replaced and visibility follows the row count; or no
        // adapter and still no rows, so nothing changes.
        if (adapter == null && mSetData.size() > 0) {
            adapter = new DialysisListAdapter(getActivity(), mSetData);
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(this);
            mList.setVisibility(View.VISIBLE);
            existDataText.setVisibility(View.GONE);
        } else if (adapter != null) {
            adapter.clear();
            adapter.addAll(mSetData);
            adapter.notifyDataSetChanged();
            Log.d("DialysisTest", "notifyDataSetChanged");
            if (mSetData.size() > 0) {
                mList.setVisibility(View.VISIBLE);
                existDataText.setVisibility(View.GONE);
            } else {
                mList.setVisibility(View.GONE);
                existDataText.setVisibility(View.VISIBLE);
            }
        }
    }
}
