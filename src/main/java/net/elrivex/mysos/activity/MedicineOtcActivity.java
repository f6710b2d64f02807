package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.MedicineOtcAddFragment;

/**
 * Hosts MedicineOtcAddFragment, which registers an over-the-counter medicine, and lends it the
 * header views. The fragment sets the result and finishes this screen.
 */
public class MedicineOtcActivity extends BaseFragmentActivity {

    private static final String TAG = MedicineOtcActivity.class.getSimpleName();

    private TextView headerTitle;
    private ImageButton backButton;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_view);

        headerTitle = findViewById(R.id.title);
        backButton = findViewById(R.id.img_back);
        saveButton = findViewById(R.id.rightTextView);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MedicineOtcAddFragment.newInstance(null, null), TAG)
                    .commit();
        }
    }

    public TextView getHeaderTitle() {
        return headerTitle;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    public TextView getSaveButton() {
        return saveButton;
    }

    @Override
    public void onBackPressed() {
        // Back asks before unsaved input is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MedicineOtcAddFragment) {
            ((MedicineOtcAddFragment) fragment).checkData();
        } else {
            super.onBackPressed();
        }
    }
}
