/*
 * Opens a MedicinePreDetailFragment for the MedicineItem passed in the intent. The header views
 * are exposed through getters for the hosted fragments. Back is dispatched by type to the fragment
 * currently in the container: the editor runs its check, the detail runs its own finish, anything
 * else closes the screen.
 */
package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.MedicinePreDetailFragment;
import net.elrivex.mysos.fragment.MedicinePreEditFragment;
import net.elrivex.mysos.viewholder.MedicineItem;

/**
 * Hosts the detail of one prescribed medicine (the "key_intent_param" MedicineItem) and its
 * editor, and lends them the header views. The fragments set the result.
 */
public class MedicinePrescriptionDetailActivity extends BaseFragmentActivity {

    /**
     * Used as the tag of the fragment added to the container.
     */
    private static final String TAG = MedicinePrescriptionDetailActivity.class.getSimpleName();

    private TextView headerTitle;
    private ImageButton backButton;
    private TextView rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_view);

        headerTitle = findViewById(R.id.title);
        backButton = findViewById(R.id.img_back);
        rightButton = findViewById(R.id.rightTextView);

        // Only on first creation; after recreation the fragment manager restores the shown
        // fragment itself, which may be the editor.
        if (savedInstanceState == null) {
            MedicineItem item = (MedicineItem) getIntent().getSerializableExtra("key_intent_param");
            // A missing item closes the screen before any fragment is added.
            if (item == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MedicinePreDetailFragment.newInstance(null, item), TAG)
                    .commit();
        }
    }

    public TextView getHeaderTitle() {
        return headerTitle;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    public TextView getRightButton() {
        return rightButton;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the shown fragment: the editor asks before unsaved changes are
        // dropped, the detail closes the screen.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The check order matters only in that each branch hands back to a different fragment
        // method.
        if (fragment instanceof MedicinePreEditFragment) {
            ((MedicinePreEditFragment) fragment).checkData();
        } else if (fragment instanceof MedicinePreDetailFragment) {
            ((MedicinePreDetailFragment) fragment).appFinish(false);
        } else {
            // Reached when the container holds neither fragment, for example when no item was
            // passed; the screen then just closes.
            finish();
        }
    }
}
