/*
 * Shows one picture slot of a stored picture record full screen in a zoomable PhotoView.
 * newInstance stores the record id and the slot's picture id as arguments. onCreateView loads the
 * record, takes the matching slot's original field, Base64-decodes it, decrypts it with
 * Util.decryptToByte, reads the resulting bytes as a URI string and loads a bitmap from that URI.
 * Tapping the root layout calls appFinish. The PhotoViewAttacher is created in onCreateView,
 * recreated in onStart when missing, and released in onStop.
 */
package net.elrivex.mysos.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.util.BitmapUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.util.ViewUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 共有情報個別フォトビュー表示フラグメントクラス
 */
public class PictureViewFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "PictureViewFragment";

	private MySosDb mySosDb;
	private PhotoViewAttacher photoViewAttacher;

	private Activity activity;

	/**
	 * Both ids travel as strings in the arguments, and the target is registered with request code
	 * 100.
	 */
	public static PictureViewFragment newInstance(Fragment targetFragment, String id, String individualId) {
		PictureViewFragment fragment = new PictureViewFragment();
		fragment.setTargetFragment(targetFragment, 100);
		Bundle args = new Bundle();
		args.putString("key_intent_picture_info_id", id);
		args.putString("key_intent_picture_individual_id", individualId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.picture_info_photo_view, container, false);
		mySosDb = getMySosDb();
		Bundle extras = getArguments();
		if (extras == null) {
			appFinish();
		}
		String id = extras.getString("key_intent_picture_info_id");
		PictureInfoDto dto = mySosDb.selectPictureInfo(id);
		String individualId = extras.getString("key_intent_picture_individual_id");
		// comment receives the matched slot's getPictureOriginal value and stays empty when no
		// slot id matches.
		String comment = "";
		// Slots are compared in order 1 to 5 and the first match wins; individualId must be
		// non-null because equals is called on it.
		if (individualId.equals(dto.getPictureId_1())) {
			comment = dto.getPictureOriginal_1();
		} else if (individualId.equals(dto.getPictureId_2())) {
			comment = dto.getPictureOriginal_2();
		} else if (individualId.equals(dto.getPictureId_3())) {
			comment = dto.getPictureOriginal_3();
		} else if (individualId.equals(dto.getPictureId_4())) {
			comment = dto.getPictureOriginal_4();
		} else if (individualId.equals(dto.getPictureId_5())) {
			comment = dto.getPictureOriginal_5();
		}
		LinearLayout frameLayout = (LinearLayout) view.findViewById(R.id.photoViewRoot);
		frameLayout.setOnClickListener(this);
		PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
		photoView.setImageDrawable(null);
		photoViewAttacher = new PhotoViewAttacher(photoView);

		// If decoding or decryption yields null, bmp stays null and setImageBitmap(null) leaves
		// the view blank.
		Bitmap bmp = null;
		// Base64デコード
		byte[] decodeBuffer = Util.decodeBse64(comment);
		if (decodeBuffer != null) {
			// 復号処理
			byte[] decAESEByte = Util.decryptToByte("YOUR_AES_KEY_16B", decodeBuffer);
			if (decAESEByte != null) {
				bmp = BitmapUtil.getImage(Uri.parse(new String(decAESEByte)));
			}
		}
		photoView.setImageBitmap(bmp);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = getActivity();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.photoViewRoot:
			appFinish();
			break;
		}
	}

	/**
	 * Acts only when the target is a PictureInfoImageFragment: it writes cancel=false into that
	 * fragment's existing arguments, which must be non-null, and pops the back stack. With any
	 * other target, tapping does nothing.
	 */
	public void appFinish() {
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			if (targetFragment instanceof PictureInfoImageFragment) {
				Bundle arg = targetFragment.getArguments();
				arg.putBoolean("cancel", false);
				targetFragment.setArguments(arg);
				getFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop nulls the attacher, so this rebuilds it and zoom works again when the fragment
		// returns to the foreground.
		if (null == this.photoViewAttacher && null != getView()) {
			this.photoViewAttacher = new PhotoViewAttacher((PhotoView) getView().findViewById(R.id.photoView));
		}
	}

	@Override
	public void onDestroyView() {
		// The view is cleaned up before super.onDestroyView, while getView still returns it.
		ViewUtil.cleanupView(this.getView());
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != this.photoViewAttacher) {
			this.photoViewAttacher.cleanup();
			this.photoViewAttacher = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
		System.gc();
	}
}
