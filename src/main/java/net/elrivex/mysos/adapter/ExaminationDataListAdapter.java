/*
 * Feeds an expandable list with examination rows grouped under string keys. Each key in laptops
 * selects a child list from laptopCollections, and the header at the same position shows the
 * parallel entry in names. Child rows are inflated once, their text views are cached in a
 * ViewHolder stored as the view tag, and setData refills them on every bind. Any row or header
 * whose name equals the literal "総合判定" is treated specially: its header layout is hidden, and its
 * row drops the unit and reference and uses its own colour rule.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.ExaminationData;

public class ExaminationDataListAdapter extends BaseExpandableListAdapter {
    /**
     * Header labels parallel to laptops: names.get(i) is shown for group i, so this list must be
     * at least as long as laptops.
     */
    private ArrayList<String> names;
    /**
     * Group keys in display order; position i selects group i and is the lookup key into
     * laptopCollections.
     */
    private ArrayList<String> laptops;
    /**
     * Every key in laptops must be present here, otherwise getChild, getChildrenCount and setData
     * call a method on a null list and throw NullPointerException.
     */
    private Map<String, ArrayList<ExaminationData>> laptopCollections;
    private Activity context;

    public ExaminationDataListAdapter(Activity context, ArrayList<String> laptops, Map<String, ArrayList<ExaminationData>> laptopCollections, ArrayList<String> names){
        this.context = context;
        this.laptopCollections = laptopCollections;
        this.laptops = laptops;
        this.names = names;
    }

    @Override
    public boolean hasStableIds() {
        // The ids returned below are plain positions, so they stay stable only while the group and
        // child lists keep their order.
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return laptopCollections.get(laptops.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the index within its group, so children of different groups share ids
        // such as 0 and 1.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View vi = null;
        ViewHolder holder = null;
        LayoutInflater layoutInflater = context.getLayoutInflater();
        // A fresh row gets its holder built once and stored as the tag; a recycled row reads it
        // back, and both branches then refill it through setData.
        if (convertView == null) {
            holder = new ViewHolder();
            vi = layoutInflater.inflate(R.layout.row_examination_data, null);
            holder.tvTitle = vi.findViewById(R.id.examination_row_name);
            holder.tvUnit = vi.findViewById(R.id.examination_row_unit);
            holder.tvValue = vi.findViewById(R.id.examination_row_data_value);
            holder.tvReference = vi.findViewById(R.id.examination_data_reference);
            vi.setTag(holder);
            setData(holder, groupPosition, childPosition);
        } else {
            vi = convertView;
            holder = (ViewHolder) vi.getTag();
            setData(holder, groupPosition, childPosition);
        }

        return vi;
    }

    /**
     * Every view state (text, colour, visibility) is written on each path because recycled rows
     * carry over whatever the previous row left.
     */
    private void setData(ViewHolder holder, int groupPosition, int childPosition) {
        ExaminationData examinationData = laptopCollections.get(laptops.get(groupPosition)).get(childPosition);


        // The name must be non-null; equals on a null name throws NullPointerException.
        if (examinationData.getName().equals("総合判定")) {
            holder.tvTitle.setText(Html.fromHtml("<b>" + examinationData.getName() + "</b>"));
            holder.tvUnit.setText("");

            // Only level "1" turns the value red; "2" to "8" and every other level fall through to
            // black. A null level throws NullPointerException in the switch.
            switch (examinationData.getLevel()){
                case "1" :
                    holder.tvValue.setTextColor(Color.RED);
                    break;
                case "2":
                case "3":
                case "4":
                case "5":
                case "6" :
                case "7" :
                case "8" :
                default :
                    holder.tvValue.setTextColor(Color.BLACK);
                    break;

            }
            holder.tvValue.setText(examinationData.getValue());
            // The reference line is hidden for this row whatever its data holds.
            holder.tvReference.setVisibility(View.GONE);
        } else {
            holder.tvTitle.setText(examinationData.getName());

            // A non-empty unit is shown with a leading space, e.g. unit "mg/dL" becomes "
            // (mg/dL)"; an empty unit clears the field.
            if (!examinationData.getUnit().equals("")) {
                holder.tvUnit.setText(String.format(" (%s)", examinationData.getUnit()));
            } else {
                holder.tvUnit.setText("");

            }
            // "*" and "H" colour the value red, "L" blue, and any other level black.
            switch (examinationData.getLevel()) {
                case "*":
                case "H":
                    holder.tvValue.setTextColor(Color.RED);
                    break;
                case "L":
                    holder.tvValue.setTextColor(Color.BLUE);
                    break;
                default:
                    holder.tvValue.setTextColor(Color.BLACK);
                    break;
            }
            holder.tvValue.setText(examinationData.getValue());
            if (!examinationData.getReference().equals("")) {
                // Brackets are added only when the reference has no "(": "3.5-5.0" shows as
                // "(3.5-5.0)", while "(M) 40-" is shown unchanged.
                if (!examinationData.getReference().contains("(")) {
                    holder.tvReference.setText(String.format("(%s)", examinationData.getReference()));
                } else  holder.tvReference.setText(examinationData.getReference());
                holder.tvReference.setVisibility(View.VISIBLE);
            } else {
                holder.tvReference.setText("");
                holder.tvReference.setVisibility(View.GONE);
            }
        }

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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The header label comes from names, not from the group key in laptops.
        String laptopName = names.get(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_examination_category, null);
        }
        RelativeLayout rl = convertView.findViewById(R.id.group_layout);
        // A matching header hides the whole group layout; the other branch sets it VISIBLE again,
        // so a recycled header view does not stay hidden.
        if (!laptopName.equals("総合判定")){
            TextView item = convertView.findViewById(R.id.examination_row_category);
            ImageView arrow = convertView.findViewById(R.id.examination_row_arrow);
            item.setText(laptopName);
            arrow.setVisibility(View.VISIBLE);
            // The down icon marks an expanded group and the up icon a collapsed one.
            if (isExpanded) {
                arrow.setImageResource(R.drawable.icon_indicator_down);
            } else {
                arrow.setImageResource(R.drawable.icon_indicator_up);
            }
            rl.setVisibility(View.VISIBLE);
        } else {
            rl.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the four text views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView tvTitle, tvUnit, tvValue, tvReference;
    }
}
