/*
 * Hosts the receive history list fragment with a back arrow that pops the fragment back stack
 * before closing the screen. The fragment is added only on the first creation. Item clicks do
 * nothing, and long presses are consumed without any action. Database access comes from the
 * application object.
 */
package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import net.elrivex.mysos.MySosApplication;
import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.fragment.ReceiveHistoryListFragment;

/**
 * 受信履歴画面
 */
public class ReceiveHistoryActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.receive_history);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second list on top.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment, new ReceiveHistoryListFragment())
                    .commit();
        }

        ImageButton btnBack = this.findViewById(R.id.img_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap pops one back stack entry; the screen finishes only when the stack is
                // empty.
                if (ReceiveHistoryActivity.this.getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public MySosDb getMySosDb() {
        return ((MySosApplication)getApplication()).getMySosDb();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

}
