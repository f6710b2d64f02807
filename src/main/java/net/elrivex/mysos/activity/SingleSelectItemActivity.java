/*
 * Shows a list of SingleSelectItem entries passed under key_intent_param, with an optional title,
 * and returns to the caller as soon as a row is tapped. onCreate finishes at once when the extras
 * or the list are missing or the list is empty. Otherwise it fills a SingleSelectAdapter and binds
 * it to a vertical RecyclerView. A row tap reaches onRecyclerViewClicked and finishApp, which
 * sends the adapter's items back under the same key with RESULT_OK. The back image button cancels
 * with RESULT_CANCELED, and the hardware back key is swallowed.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.elrivex.mysos.R;
import net.elrivex.mysos.view.adapter.SingleSelectAdapter;
import net.elrivex.mysos.viewholder.SingleSelectItem;

public class SingleSelectItemActivity extends BaseFragmentActivity implements View.OnClickListener, SingleSelectAdapter.SingleSelectEventListener {

    /**
     * Milliseconds a clicked view stays disabled in onClick, so repeated taps in that window are
     * ignored.
     */
    private static final long EXECUTABLE_INTERVAL = 500L;

    public static final String TAG = "SingleSelectItemActivity";
    public static final String KEY_INTENT_TITLE = "key_intent_title";

    private SingleSelectAdapter adapter;
    private TextView viewEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_select_layout);

        Bundle b = getIntent().getExtras();
        if (b == null || !b.containsKey("key_intent_param")) {
            finish();
            return;
        }

        // The extra must be a serializable ArrayList of SingleSelectItem; a null or empty list
        // finishes before any view is set up.
        @SuppressWarnings("unchecked")
        ArrayList<SingleSelectItem> items = (ArrayList<SingleSelectItem>) b.getSerializable("key_intent_param");
        if (items == null || items.size() <= 0) {
            finish();
            return;
        }

        viewEmpty = findViewById(R.id.view_empty);

        // A missing title shows as empty text.
        String title = b.containsKey(KEY_INTENT_TITLE) ? b.getString(KEY_INTENT_TITLE, "") : "";
        TextView viewTitle = findViewById(R.id.title);
        viewTitle.setText(title);

        ImageButton btnBack = findViewById(R.id.img_back);
        btnBack.setOnClickListener(this);

        // アダプタの初期化
        adapter = new SingleSelectAdapter(this, new ArrayList<>());
        // The adapter starts empty and then receives the passed list, so its contents are exactly
        // the intent's items.
        adapter.clearSingleSelectList();
        adapter.addSingleSelectItemList(items);
        adapter.notifyDataSetChanged();

        RecyclerView recyclerView = findViewById(R.id.institueSelectSingleList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setDrawingCacheEnabled(true);

        // swapAdapter with true drops any views recycled from a previous adapter.
        recyclerView.swapAdapter(adapter, true);

        switchEmptyView();
    }

    private void switchEmptyView() {
        if (adapter == null || viewEmpty == null) {
            return;
        }
        // view_empty is shown only when the adapter has no rows, and hidden otherwise.
        int visibility = adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE;
        viewEmpty.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // The view is disabled first and re-enabled on the main looper after EXECUTABLE_INTERVAL,
        // so a second tap on back in that time does nothing.
        v.setEnabled(false);

        int viewId = v.getId();
        if (viewId == R.id.img_back) {
            cancel();
        }

        new Handler(getMainLooper()).postDelayed(() -> v.setEnabled(true), EXECUTABLE_INTERVAL);
        v.setOnClickListener(this);
    }

    private void finishApp() {
        Intent intent = new Intent();
        // The whole list held by the adapter goes back under the key the input arrived on.
        intent.putExtra("key_intent_param", adapter.getSingleSelectItems());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRecyclerViewClicked(View view, int position, SingleSelectItem item) {
        finishApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming KEYCODE_BACK leaves the back image button as the only way out without a
        // selection. Other keys return false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
