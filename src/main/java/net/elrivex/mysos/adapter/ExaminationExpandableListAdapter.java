/*
 * Drives an expandable list of examination items grouped under string keys, in one of two modes
 * chosen at construction. The type value fixes both the child layout and how much of each row is
 * filled. With type 0 the data layout shows name, unit, coloured value and reference; any other
 * type uses the edit layout and sets only the bold name. Group keys in laptops label the headers
 * and index laptopCollections for children.
 */
package net.elrivex.mysos.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.ExaminationData;

public class ExaminationExpandableListAdapter extends BaseExpandableListAdapter {
    private ArrayList<String> laptops;
    private Map<String, ArrayList<ExaminationData>> laptopCollections;
    private Activity context;
    /**
     * Kept so getChildView takes the branch matching the layout picked in the constructor; the ids
     * looked up for type 0 exist only in the first layout.
     */
    private int type;
    private int layout;
    /**
     * Index 0 is the data layout and index 1 the edit layout.
     */
    private int[] layoutType = {R.layout.row_examination_data, R.layout.row_examination_edit};

    public ExaminationExpandableListAdapter(Activity context, ArrayList<String> laptops, Map<String, ArrayList<ExaminationData>> laptopCollections, int type){
        this.context = context;
        this.laptopCollections = laptopCollections;
        this.laptops = laptops;
        // Only 0 selects the data layout; any other value, e.g. 1 or -1, selects the edit layout.
        if (type == 0) {
            this.layout = layoutType[0];
        } else {
            this.layout = layoutType[1];
        }
        this.type = type;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return laptopCollections.get(laptops.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the index within its group, so it repeats across groups.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View vi = null;
        LayoutInflater layoutInflater = context.getLayoutInflater();
        // There is no holder cache, so every bind repeats findViewById on the inflated or recycled
        // row.
        if (convertView == null)
            vi = layoutInflater.inflate(layout, null);
        else vi = convertView;
        TextView tvName = vi.findViewById(R.id.examination_row_name);
        ExaminationData mExaminationData = laptopCollections.get(laptops.get(groupPosition)).get(childPosition);
        if (type == 0) {
            TextView tvValue = vi.findViewById(R.id.examination_row_data_value);
            TextView tvReference = vi.findViewById(R.id.examination_data_reference);
            // An empty unit shows the bold name alone; otherwise name "HbA1c" with unit "%"
            // renders a bold "HbA1c" followed by a small "(%)".
            if (mExaminationData.getUnit().equals(""))
                tvName.setText(Html.fromHtml("<b>" + mExaminationData.getName() + "</b>"));
            else {
                tvName.setText(Html.fromHtml("<b>" + mExaminationData.getName() + "</b>" + " <small>(" + mExaminationData.getUnit() + ")</small>"));
            }

            // "H" is red, "L" blue and every other level black, so "*" stays black here.
            switch (mExaminationData.getLevel()){
                case "H" :
                    tvValue.setTextColor(Color.RED);
                    break;
                case "L" :
                    tvValue.setTextColor(Color.BLUE);
                    break;
                default :
                    tvValue.setTextColor(Color.BLACK);
                    break;
            }
            tvValue.setText(mExaminationData.getValue());
            // An empty reference is cleared and hidden; otherwise it gets brackets only when it
            // contains no "(".
            if (mExaminationData.getReference().equals("")) {
                tvReference.setText("");
                tvReference.setVisibility(View.GONE);
            }else {
                if (!mExaminationData.getReference().contains("(")) {
                    tvReference.setText("(" + mExaminationData.getReference() + ")");
                } else  tvReference.setText(mExaminationData.getReference());
                tvReference.setVisibility(View.VISIBLE);
            }
        } else {
            // In the edit layout only the name is set; value and reference views are not touched.
            tvName.setText(Html.fromHtml("<b>" + mExaminationData.getName() + "</b>"));
        }

        return vi;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return laptopCollections.get(laptops.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return laptops.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return laptops.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // The header label is the group key itself.
        String laptopName = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_examination_category, null);
        }

        TextView item = convertView.findViewById(R.id.examination_row_category);
        ImageView arrow = convertView.findViewById(R.id.examination_row_arrow);
        item.setText(laptopName);
        // The down icon marks an expanded group and the up icon a collapsed one.
        if (isExpanded) {
            arrow.setImageResource(R.drawable.icon_indicator_down);
        } else {
            arrow.setImageResource(R.drawable.icon_indicator_up);
        }
        return convertView;
    }

}
