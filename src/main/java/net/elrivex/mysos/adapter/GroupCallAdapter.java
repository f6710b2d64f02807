/*
 * Lists call targets, each row showing a name or, when the name is empty, the numeric user id.
 * Taps on the row and on its phone button both go through clickItem, which forwards them to the
 * hosting ListView's OnItemClickListener. Click behaviour therefore lives with whoever sets that
 * listener on the list.
 */
package net.elrivex.mysos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.Util;

public class GroupCallAdapter extends ArrayAdapter<GroupCallAdapter.GroupCallAdapterItem> {

    static final int USER_ID_TAG = 1;
    private LayoutInflater inflater;
    List<GroupCallAdapterItem> listBuf = null;

    /**
     * The name must be non-null, since getView calls isEmpty on it.
     */
    public static final class GroupCallAdapterItem {
        public long userId;
        public String name;
    }

    public GroupCallAdapter(Context context, List<GroupCallAdapterItem> list) {
        super(context, 0, list);
        listBuf = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupCallAdapterItem item = getItem(position);

        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.group_call_item, parent, false);
        } else {
            view = convertView;
        }

        TextView name = view.findViewById(R.id.text1);
        // An empty name falls back to the id, e.g. userId 42 shows "42".
        if (item.name.isEmpty())
            name.setText(String.valueOf(item.userId));
        else
            name.setText(item.name);

        ImageButton btn = view.findViewById(R.id.tel_btn);
        // The parent is cast to ListView, so this adapter must be attached to a ListView.
        ListView listview = (ListView)parent;
        // New listeners replace the old ones on each bind, so a recycled row reports its current
        // position.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickItem(v, position,listview);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { clickItem(v, position,listview); }
        });

        return view;
    }

    /**
     * Runs Util.delayAlfaBack on the tapped view, then calls the list's item-click listener with
     * the index and getItemId(index). If the ListView has no listener set, the call on the null
     * listener throws.
     */
    void clickItem(View v, int index, ListView view){
        Util.delayAlfaBack(v);
        view.getOnItemClickListener().onItemClick(view,v,index,getItemId(index));
    }
}
