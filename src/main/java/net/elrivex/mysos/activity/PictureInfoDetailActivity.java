package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.PictureInfoDetailFragment;
import net.elrivex.mysos.fragment.PictureInfoEditFragment;
import net.elrivex.mysos.fragment.PictureInfoImageFragment;

/**
 * Hosts one picture record (its id in "key_intent_param"): its detail, its editor and its
 * single-image view in the container, and the zoomed image in containerImageView. It lends them
 * the header views; the opening list reloads on any result.
 */
public class PictureInfoDetailActivity extends BaseFragmentActivity {

    private static final String TAG = PictureInfoDetailActivity.class.getSimpleName();

    private TextView headerTitle;
    private ImageButton backButton;
    private TextView rightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_info_detail);

        headerTitle = findViewById(R.id.title);
        backButton = findViewById(R.id.img_back);
        rightTextView = findViewById(R.id.rightTextView);

        if (savedInstanceState == null) {
            String pictureInfoId = getIntent().getStringExtra("key_intent_param");
            if (pictureInfoId == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, PictureInfoDetailFragment.newInstance(null, pictureInfoId), TAG)
                    .commit();
        }
    }

    public TextView getHeaderTitle() {
        return headerTitle;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // The zoomed image closes first, then back goes through the fragment in the container.
        if (fm.findFragmentById(R.id.containerImageView) != null) {
            fm.popBackStack();
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.container);
        if (fragment instanceof PictureInfoEditFragment) {
            ((PictureInfoEditFragment) fragment).checkData();
        } else if (fragment instanceof PictureInfoImageFragment) {
            ((PictureInfoImageFragment) fragment).appFinish();
        } else {
            finish();
        }
    }
}
