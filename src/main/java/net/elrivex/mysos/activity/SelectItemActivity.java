/*
 * Shows the items passed in the intent as a vertical single-choice list under the given title and
 * returns the tapped one to the caller.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.SelectItemAdapter;
import net.elrivex.mysos.viewholder.SelectItem;

/**
 * Lets the user pick one entry of the "key_item_list" extra (a category or a medical
 * institution) under the title "key_item_select_title_name". The chosen SelectItem comes back
 * with RESULT_OK under "key_intent_param"; back returns RESULT_CANCELED.
 */
public class SelectItemActivity extends BaseFragmentActivity implements SelectItemAdapter.SelectSingleEventListener {

    /**
     * Callers must put the list and title, and read the result, under these three names.
     */
    private static final String KEY_ITEM_LIST = "key_item_list";
    private static final String KEY_TITLE_NAME = "key_item_select_title_name";
    private static final String KEY_RESULT = "key_intent_param";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);

        // The cast is unchecked. A missing list gives an empty screen rather than a crash.
        ArrayList<SelectItem> items = (ArrayList<SelectItem>) getIntent().getSerializableExtra(KEY_ITEM_LIST);
        if (items == null) {
            items = new ArrayList<>();
        }
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(KEY_TITLE_NAME));
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());

        // The adapter starts with an empty list and gets the items through addSelectItemList; this
        // activity listens for its taps.
        SelectItemAdapter adapter = new SelectItemAdapter(this, SelectItemAdapter.MODE.SINGLE, this, new ArrayList<>());
        adapter.addSelectItemList(items);
        RecyclerView list = findViewById(R.id.select_item_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);
    }

    /**
     * Any tap finishes at once with the tapped item, so only one can be chosen.
     */
    @Override
    public void onRecyclerViewClicked(View v, int position, SelectItem data) {
        Intent intent = new Intent();
        intent.putExtra(KEY_RESULT, data);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Back cancels without calling the default handling.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
