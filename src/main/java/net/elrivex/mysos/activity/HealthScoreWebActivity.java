/*
 * Shows the health score web page in a WebFragment under a title bar with a back button, or, when
 * there is no network connection, an alert whose OK button closes the activity.
 */
package net.elrivex.mysos.activity;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.elrivex.mysos.R;
import net.elrivex.mysos.fragment.WebFragment;
import net.elrivex.mysos.util.Util;

/**
 * Myソススコアのアクティビティ
 */
public class HealthScoreWebActivity extends BaseFragmentActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_health_score_web);
		/**
		 *Myソススコアラベルの作成
		 */
		TextView tt = (TextView) this.findViewById(R.id.title);
		tt.setText(R.string.HealthScore); // タイトル表示
		/**
		 * 左ボタン
		 */
		ImageButton imgBack = (ImageButton) this.findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);

		/*ネット接続を確認*/
		if (!Util.isConnected(this)) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(getString(R.string.SysServerErr) + "\n" + getString(R.string.SysWave));
			alertDialog.setPositiveButton(R.string.OK, (dialog, which) -> finish());
			alertDialog.show();
			// Returning here skips adding the fragment, so only the alert is shown.
			return;
		}

		WebFragment webFragment = WebFragment.newInstance(Uri.parse(getString(R.string.healthscore_uri)).toString(), true);

		// On recreation the FragmentManager restores the fragment added earlier, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.container, webFragment);
			transaction.commit();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_back) {
			finish(); // 終了
		}
	}
}
