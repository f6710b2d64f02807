/*
 * Reads the checkup item's name, description and code from the launching intent and fills the
 * header and description view. It then loads that item's values through ExaminationDao and hands
 * them to ExaminationDetailAdapter. A no-data view is shown in place of an empty list.
 */
package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.ExaminationDetailAdapter;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dto.clinic.ExaminationDetailDto;

/**
 * Shows the history of one checkup item across the stored checkups: its name ("item_name"), its
 * description ("item_description") and the value of each checkup date of the item
 * ("item_code"), read from the local checkup data.
 */
public class ExaminationDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination_detail);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("item_name"));
        TextView description = findViewById(R.id.examination_detail_description);
        String descriptionText = getIntent().getStringExtra("item_description");
        description.setText(descriptionText);
        // A missing or empty description hides the view entirely, so no blank gap is left above
        // the list.
        description.setVisibility(TextUtils.isEmpty(descriptionText) ? View.GONE : View.VISIBLE);

        String itemCode = getIntent().getStringExtra("item_code");
        // Without an item code the DAO is never queried.
        List<ExaminationDetailDto> values = itemCode == null ? null : new ExaminationDao(getContentResolver()).getExaminationItemValue(itemCode);
        // A null from either path becomes an empty list, so the adapter and the isEmpty check
        // below never receive null.
        if (values == null) {
            values = new ArrayList<>();
        }
        ListView list = findViewById(R.id.examination_detail_list);
        list.setAdapter(new ExaminationDetailAdapter(this, values));
        // The no-data view shows only for an empty list, for example when item_code was absent or
        // the item has no stored values.
        findViewById(R.id.examination_detail_no_data).setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
