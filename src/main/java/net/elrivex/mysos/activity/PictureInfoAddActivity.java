/*
 * Hosts PictureInfoAddFragment in R.id.container under a shared header layout. The getters let the
 * fragment set the header title, back button and right-hand text. The int extra "key_intent_param"
 * (default 0) is passed on to the fragment. The back key is handed to the fragment's checkData
 * while that fragment is shown.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.PictureInfoAddFragment;

public class PictureInfoAddActivity extends BaseFragmentActivity
{
	private static final String TAG = PictureInfoAddActivity.class.getSimpleName();

	// ヘッダー
	private TextView headerTitle;      // ヘッダータイトル
	private ImageButton backButton;    // ヘッダー戻るボタン
	private TextView rightTextView;  // ヘッダー編集ボタン

	public static final int REQUEST_CODE = 1;		// リクエストコード

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_view);

		headerTitle = (TextView) findViewById(R.id.title);
		backButton = (ImageButton) findViewById(R.id.img_back);
		rightTextView = (TextView) findViewById(R.id.rightTextView);

		// Only on first creation. After recreation the fragment manager restores the fragment, and
		// adding it again would create a duplicate.
		if (savedInstanceState == null)
		{
			int intentParam = 0;

			Intent intent = getIntent();
			if (intent != null)
			{
				intentParam = intent.getIntExtra("key_intent_param", 0);
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			// The transaction is put on the back stack, so the fragment is recorded there as well.
			tr.addToBackStack(null);
			tr.replace(R.id.container, PictureInfoAddFragment.newInstance(null, intentParam ), TAG);
			tr.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public TextView getHeaderTitle()
	{
		return headerTitle;
	}

	public ImageButton getBackButton()
	{
		return backButton;
	}

	public TextView getRightTextView()
	{
		return rightTextView;
	}

	// バックキーボタン押下処理
	@Override
	public void onBackPressed()
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.container);
		// While the picture fragment is shown, checkData decides what happens and the default back
		// behaviour is not run. Otherwise the default back handling runs and the activity is then
		// finished.
		if (fragment != null && fragment instanceof PictureInfoAddFragment)
		{
			((PictureInfoAddFragment) fragment).checkData();
		}
		else
		{
			super.onBackPressed();
			finish();
		}
	}
}
