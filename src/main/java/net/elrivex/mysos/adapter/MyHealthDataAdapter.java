/*
 * Shows health history rows in a RecyclerView, one layout per data type: 0 for steps, 1 for blood
 * pressure, 2 for weight, 3 for footer and 4 for body temperature. getItemViewType returns the
 * row's type, onCreateViewHolder inflates the matching holder for it, and onBindViewHolder casts
 * the holder back to that class by the same type. Values arrive as strings in value1, value2 and
 * value3 and are parsed or formatted for each type, with zero or empty values shown as "-".
 * Tapping a row opens a history screen for result with MyHealthDataFragment.REQUEST_UPDATE, and
 * updateItem or clearItem change the backing list and redraw everything.
 */
package net.elrivex.mysos.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.HealthHistoryActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.StepHistoryActivity;
import net.elrivex.mysos.constants.Constants;
import net.elrivex.mysos.dto.HealthHistory;
import net.elrivex.mysos.fragment.MyHealthDataFragment;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.viewholder.MySOSViewHolder;

public class MyHealthDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Footer minimum height in pixels. FB_SPACE_HEIGHT_DEFAULT is used unless the context is a
     * MyKarteActivity.
     */
    private int fabSpaceHeight = Constants.FB_SPACE_HEIGHT_DEFAULT;
    private ArrayList<HealthHistory> mDataSet;
    private Context mContext;
    /**
     * Request headers passed to every step-graph WebView load.
     */
    private Map<String, String> headers;
    private String bloodPressureTitle;
    private String weightTitle;
    private String temperatureTitle;


    public MyHealthDataAdapter(Context context, ArrayList<HealthHistory> myDataset, Map<String, String> headers) {
        mDataSet = myDataset;
        mContext = context;
        this.headers = headers;
        // Titles are read once here so that each holder constructor only has to set text on its
        // own title view.
        bloodPressureTitle = context.getString(R.string.HealthInfo_BloodPressureAndHeartRate);
        weightTitle = mContext.getString(R.string.HealthInfo_WeightAndBodyFat);
        temperatureTitle = mContext.getString(R.string.Bodytemperature_Title);
        // The context has to be an Activity: the cast throws for any other context, and the click
        // handlers later cast mContext the same way to call startActivityForResult.
        Activity activity = (Activity) context;
        // Only a MyKarteActivity host supplies its own footer height; any other Activity keeps the
        // default.
        if (activity != null && activity instanceof MyKarteActivity) {
            fabSpaceHeight = ((MyKarteActivity)activity).getFabSpaceHeight();
        }
    }

    /**
     * Step rows add a WebView that shows a graph page loaded from the server.
     */
    class StepViewHolder extends RecyclerView.ViewHolder {
        FrameLayout layout;
        TextView date;
        TextView value1;
        WebView graph;

        StepViewHolder(View v) {
            super(v);
            layout = (FrameLayout) v.findViewById(R.id.row_history_layout);
            date = (TextView) v.findViewById(R.id.row_health_date);
            value1 = (TextView) v.findViewById(R.id.row_health_value_1);
            graph = (WebView) v.findViewById(R.id.health_graph_layout);
            // JavaScript is enabled for the graph page, and overview mode with a wide viewport
            // scales that page down to the row's width.
            graph.getSettings().setJavaScriptEnabled(true);
            graph.getSettings().setLoadWithOverviewMode(true);
            graph.getSettings().setUseWideViewPort(true);
        }
    }

    class BloodPressureViewHolder extends RecyclerView.ViewHolder {
        FrameLayout layout;
        TextView date;
        TextView value1;
        TextView value2;
        TextView title;

        BloodPressureViewHolder(View v) {
            super(v);
            layout = (FrameLayout) v.findViewById(R.id.row_history_layout);
            date = (TextView) v.findViewById(R.id.row_health_date);
            value1 = (TextView) v.findViewById(R.id.row_health_value_1);
            value2 = (TextView) v.findViewById(R.id.row_health_value_2);
            title = (TextView) v.findViewById(R.id.row_title);
            title.setText(bloodPressureTitle);
        }
    }

    class WeightViewHolder extends RecyclerView.ViewHolder {
        FrameLayout layout;
        TextView date;
        TextView value1;
        TextView value2;
        TextView title;

        WeightViewHolder(View v) {
            super(v);
            layout = (FrameLayout) v.findViewById(R.id.row_history_layout);
            date = (TextView) v.findViewById(R.id.row_health_date);
            value1 = (TextView) v.findViewById(R.id.row_health_value_1);
            value2 = (TextView) v.findViewById(R.id.row_health_value_2);
            title = (TextView) v.findViewById(R.id.weight_title);
            title.setText(weightTitle);

        }
    }

    class BodyTemperatureViewHolder extends RecyclerView.ViewHolder {
        FrameLayout layout;
        TextView date;
        TextView value1;
        ImageView value2;
        TextView value3;
        TextView title;

        BodyTemperatureViewHolder(View v) {
            super(v);
            layout = (FrameLayout) v.findViewById(R.id.row_history_layout);
            date = (TextView) v.findViewById(R.id.row_health_date);
            value1 = (TextView) v.findViewById(R.id.row_health_value_1);
            value2 = (ImageView) v.findViewById(R.id.row_health_value_2);
            // The hyphen view is shown in place of the status image when no status image applies.
            value3 = (TextView) v.findViewById(R.id.hyphen);
            title = (TextView) v.findViewById(R.id.row_title);
            title.setText(temperatureTitle);
        }
    }


    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();

        // viewTypeはデータ種別なので、そのままレイアウトを決める
        int type = viewType;
        // Any type other than 0 to 4 falls back to the step layout, but onBindViewHolder fills
        // nothing for such a type, so the row stays blank.
        switch (type) {
            case 3: // footer
                viewHolder = new MySOSViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_view_footer_item_view, parent, false));
                break;
            case 0: // 歩数
                viewHolder = new StepViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.row_health_data_a, parent, false));
                break;
            case 1: // 血圧
                viewHolder = new BloodPressureViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.row_health_data_b, parent, false));
                break;
            case 2: // 体重
                viewHolder = new WeightViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.row_health_data_c, parent, false));
                break;
            case 4: // 体温
                viewHolder = new BodyTemperatureViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.row_health_data_e, parent, false));
                break;
            default:
                viewHolder = new StepViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.row_health_data_a, parent, false));
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is read from the data again here, so it always matches the holder class made
        // for the same position.
        HealthHistory history = mDataSet.get(position);

        int type = history.getType();
        switch (type) {
            case 3: // footer
                holder.itemView.setMinimumHeight(fabSpaceHeight);
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                View divider = holder.itemView.findViewById(R.id.divider);
                divider.setVisibility(View.INVISIBLE);
                break;
            case 0: // 歩数
                // An empty formatted date leaves the date view unchanged.
                String date = Util.getFormattedDate(mContext, history.getDate(), "yyyy-MM-dd");
                if (!date.equals("")) {
                    ((StepViewHolder)holder).date.setText(date);
                }

                ((StepViewHolder)holder).value1.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(history.getValue1())));
                ((StepViewHolder)holder).layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, StepHistoryActivity.class);
                        ((Activity)mContext).startActivityForResult(intent, MyHealthDataFragment.REQUEST_UPDATE);
                    }
                });

                // getGraph has to be non-null. A leading slash is dropped before the path is
                // appended to base_uri, so "/g/7" and "g/7" give the same address.
                if (!history.getGraph().equals("")) {
                    String graph = history.getGraph();
                    if (graph.startsWith("/")) {
                        graph = graph.substring(1);
                    }
                    ((StepViewHolder)holder).graph.loadUrl(mContext.getString(R.string.base_uri) + graph, headers);
                }
                break;
            case 1: // 血圧
                String date2 = Util.getFormattedDateTime2(mContext, history.getDate(), "yyyy-MM-dd HH:mm");
                if (!date2.equals("")) {
                    ((BloodPressureViewHolder)holder).date.setText(date2);
                }
                // value2 is shown first, as the high reading, then value1 as the low one; an empty
                // or "0" value becomes "-", so value2 "120" with value1 "0" shows "120 / -".
                String maxValue = history.getValue2();
                String minValue = history.getValue1();
                String hearValue = history.getValue3();

                if (TextUtils.isEmpty(maxValue) || maxValue.equals("0")) {
                    maxValue = "-";
                }

                if (TextUtils.isEmpty(minValue) || minValue.equals("0")) {
                    minValue = "-";
                }

                if (TextUtils.isEmpty(hearValue) || hearValue.equals("0")) {
                    hearValue = "-";
                }

                ((BloodPressureViewHolder)holder).value1.setText(String.format("%s / %s", maxValue, minValue));
                ((BloodPressureViewHolder)holder).value2.setText(hearValue);
                ((BloodPressureViewHolder)holder).layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, HealthHistoryActivity.class);
                        // health_type tells HealthHistoryActivity which kind of history to show,
                        // with the same numbers as the row types.
                        intent.putExtra("health_type",  1);
                        ((Activity)mContext).startActivityForResult(intent, MyHealthDataFragment.REQUEST_UPDATE);
                    }
                });

                break;
            case 2: // 体重
                String date3 = Util.getFormattedDateTime2(mContext, history.getDate(), "yyyy-MM-dd HH:mm");
                if (!date3.equals("")) {
                    ((WeightViewHolder)holder).date.setText(date3);
                }

                // Both values have to be numeric strings, because Float.valueOf throws otherwise.
                // Weight gets two decimals and fat one, with the default locale's separator; for
                // example "65.5" shows "65.50", and "0" shows "-".
                float val1 = Float.valueOf(history.getValue1());
                float val2 = Float.valueOf(history.getValue2());
                String weight = String.format("%.2f", val1);
                String fat = String.format("%.1f", val2);

                if (val1 == 0) {
                    weight = "-";
                }

                if (val2 == 0) {
                    fat = "-";
                }

                ((WeightViewHolder)holder).value1.setText(weight);
                ((WeightViewHolder)holder).value2.setText(fat);
                ((WeightViewHolder)holder).layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, HealthHistoryActivity.class);
                        intent.putExtra("health_type",  2);
                        ((Activity)mContext).startActivityForResult(intent, MyHealthDataFragment.REQUEST_UPDATE);
                    }
                });

                break;
            case 4: // 体温
                String date4 = Util.getFormattedDateTime2(mContext, history.getDate(), "yyyy-MM-dd HH:mm");
                if (!date4.equals("")) {
                    ((BodyTemperatureViewHolder)holder).date.setText(date4);
                }

                // The temperature is shown as the raw string unless it parses to zero. A
                // non-numeric value makes parseDouble throw.
                String temp = history.getValue1();

                if (Double.parseDouble(temp) == 0) {
                    temp = "-";
                }

                ((BodyTemperatureViewHolder)holder).value1.setText(temp);

                // The status code is remapped: "1" goes to 0, "2" to 1, "3" to 2, and "0" to 3.
                // Any other string, and a null one would throw in the switch, leaves -1, which
                // later shows the hyphen.
                String status = history.getValue2();
                int usual_status = -1;
                switch (status) {
                    case "0":
                        usual_status = 3;
                        break;
                    case "1":
                        usual_status = 0;
                        break;
                    case "2":
                        usual_status = 1;
                        break;
                    case "3":
                        usual_status = 2;
                        break;
                    default:
                        // error
                        break;
                }
                ((BodyTemperatureViewHolder)holder).value2.setVisibility(View.VISIBLE);
                ((BodyTemperatureViewHolder)holder).value3.setVisibility(View.GONE);
                switch (usual_status) {
                    case 0: // [マル]
                        ((BodyTemperatureViewHolder)holder).value2.setImageResource(R.drawable.maru);
                        break;
                    case 1: // [三角]
                        ((BodyTemperatureViewHolder)holder).value2.setImageResource(R.drawable.sankaku);
                        break;
                    case 2: // [バツ]
                        ((BodyTemperatureViewHolder)holder).value2.setImageResource(R.drawable.batu);
                        break;
                    case 3: // [ハイフン]
                    default:
                        ((BodyTemperatureViewHolder)holder).value2.setVisibility(View.GONE);
                        ((BodyTemperatureViewHolder)holder).value3.setVisibility(View.VISIBLE);
                        break;
                }

                ((BodyTemperatureViewHolder)holder).layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, HealthHistoryActivity.class);
                        intent.putExtra("health_type",  4);
                        ((Activity)mContext).startActivityForResult(intent, MyHealthDataFragment.REQUEST_UPDATE);
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row's data type is its view type, so a holder is only reused for the same layout.
        // This lets onCreateViewHolder choose the layout directly from viewType.
        return mDataSet.get(position).getType();
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void updateItem(ArrayList<HealthHistory> healthData)  {
        // The new list reference is kept as it is, and the whole list is redrawn.
        mDataSet = healthData;
        notifyDataSetChanged();
    }

    public void clearItem()  {
        // This clears the list object in place, which is the same object the caller passed to the
        // constructor or to updateItem, so the caller's list is emptied too.
        mDataSet.clear();
        notifyDataSetChanged();
    }

}
