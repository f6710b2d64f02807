/*
 * Shows a prescription history item in R.id.container, starting with
 * PrescriptionHistoryDetailFragment. It needs a Serializable PrescriptionItem in the extra
 * "key_intent_param". The header views are exposed through getters for the hosted fragments. The
 * back key is passed to whichever of five medicine or prescription fragments is currently in the
 * container.
 */
package net.elrivex.mysos.activity;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.MedicinePreAddFragment;
import net.elrivex.mysos.fragment.MedicinePreDetailFragment;
import net.elrivex.mysos.fragment.MedicinePreEditFragment;
import net.elrivex.mysos.fragment.PrescriptionHistoryDetailFragment;
import net.elrivex.mysos.fragment.PrescriptionHistoryEditFragment;
import net.elrivex.mysos.viewholder.PrescriptionItem;

public class PrescriptionHistoryDetailActivity extends BaseFragmentActivity
{
	public static final String TAG = PrescriptionHistoryDetailActivity.class.getSimpleName();

	// ヘッダー
	private TextView headerTitle;      // ヘッダータイトル
	private ImageButton backButton;    // ヘッダー戻るボタン
	private TextView editButton;       // ヘッダー編集ボタン

	// request code
	public static final int REQUEST_CODE = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_view);

		headerTitle = (TextView) findViewById(R.id.title);
		backButton = (ImageButton) findViewById(R.id.img_back);
		editButton = (TextView) findViewById(R.id.rightTextView);

		// Runs only on first creation, because after recreation the fragment manager restores the
		// fragments. If the intent carries no extras, no fragment is added.
		if (savedInstanceState == null)
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				PrescriptionItem item = (PrescriptionItem) bundle.getSerializable("key_intent_param");
				// Without an item there is nothing to show, so the activity closes at once and the
				// rest of onCreate is skipped.
				if (item == null)
				{
					finish();
					return;
				}

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction tr = fm.beginTransaction();
				tr.addToBackStack(null);
				tr.replace(R.id.container, PrescriptionHistoryDetailFragment.newInstance(null, item), TAG);
				tr.commit();
			}
		}
	}


	public TextView getHeaderTitle()
	{
		return headerTitle;
	}

	public ImageButton getBackButton()
	{
		return backButton;
	}

	public TextView getRightButton()
	{
		return editButton;
	}

	// バックキーボタン押下処理
	@Override
	public void onBackPressed()
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.container);
		// Each known fragment type handles the back key itself: edit and add screens run
		// checkData, detail screens run appFinish. Any other fragment type in the container gets
		// no action. The default back handling and finish run only when the container is empty.
		if (fragment != null)
		{
			if (fragment instanceof PrescriptionHistoryEditFragment)
			{
				((PrescriptionHistoryEditFragment) fragment).checkData();
			}
			else if (fragment instanceof PrescriptionHistoryDetailFragment)
			{
				((PrescriptionHistoryDetailFragment) fragment).appFinish();
			}
			else if (fragment instanceof MedicinePreDetailFragment)
			{
				((MedicinePreDetailFragment) fragment).appFinish(false);
			}
			else if (fragment instanceof MedicinePreAddFragment)
			{
				((MedicinePreAddFragment) fragment).checkData();
			}
			else if (fragment instanceof MedicinePreEditFragment)
			{
				((MedicinePreEditFragment) fragment).checkData();
			}
		}
		else
		{
			super.onBackPressed();
			finish();
		}
	}
}
