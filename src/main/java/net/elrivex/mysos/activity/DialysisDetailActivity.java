package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.dto.DialysisItem;
import net.elrivex.mysos.util.Util;

/**
 * Shows one dialysis record from the history lists (the "dialysis_set_data" extra): the clinic,
 * the date and one row per measured item with its name, value and alignment.
 */
public class DialysisDetailActivity extends BaseFragmentActivity {

    /** Dates up to this value are in seconds, larger ones in milliseconds. */
    private static final long SECONDS_LIMIT = 2147500000L;
    private static final int CELL_PADDING_DP = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialysis_detail);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        Dialysis dialysis = getIntent().getParcelableExtra("dialysis_set_data");
        if (dialysis == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.dialysis_clinic)).setText(dialysis.getClinicname());
        ((TextView) findViewById(R.id.dialysis_date)).setText(formatDate(dialysis.getDate()));

        TableLayout table = findViewById(R.id.dialysis_items);
        if (dialysis.getItems() == null) {
            return;
        }
        for (DialysisItem item : dialysis.getItems()) {
            TableRow row = new TableRow(this);
            row.addView(cell(item.getName(), Gravity.START));
            row.addView(cell(item.getValue(), Gravity.END));
            row.addView(cell(item.getAlignment(), Gravity.END));
            table.addView(row);
        }
    }

    /**
     * The date as the history lists show it (DialysisHistoryAdapter).
     */
    private String formatDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        try {
            long time = Long.parseLong(date);
            if (time <= SECONDS_LIMIT) {
                time *= 1000;
            }
            return Util.getFormattedDate(this, Common.toApiDateString(new Date(time)), "yyyy/MM/dd");
        } catch (NumberFormatException e) {
            // A date that is no number is shown as sent.
            return date;
        }
    }

    private TextView cell(String text, int gravity) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setGravity(gravity);
        int padding = (int) (CELL_PADDING_DP * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
