/*
 * Shows one shared picture with its comment and opens it full size when tapped. newInstance stores
 * a picture info id and the serialized PictureInfoImageItem in the arguments. onCreateView
 * Base64-decodes the item's original picture, decrypts it to bytes, reads those bytes as a URI
 * string and loads the bitmap from it through BitmapUtil. The host is cast to
 * PictureInfoDetailActivity without a check, so any other host throws ClassCastException in
 * onActivityCreated. Back pops the back stack only when the target fragment is a
 * PictureInfoDetailFragment, after setting "cancel" to false in that fragment's arguments.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.PictureInfoDetailActivity;
import net.elrivex.mysos.util.BitmapUtil;
import android.text.TextUtils;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.util.ViewUtil;
import net.elrivex.mysos.viewholder.PictureInfoImageItem;

/**
 * 共有写真情報詳細画面Fragment（共有画像）
 *
 */
public class PictureInfoImageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * クラス名
     */
    private static final String TAG = PictureInfoImageFragment.class.getSimpleName();

    /**
     * 共有写真情報詳細画面で遷移時Intent設定用
     */
    public static final String KEY_INTENT_PICTURE_INFO_ID = "key_intent_picture_info_id";
    public static final String KEY_INTENT_PICTURE_INDIVIDUAL_ID = "key_intent_picture_individual_id";

    /**
     * 共有写真情報レコード
     */
    private PictureInfoImageItem sharedInfoImageItem;
    private String pictureInfoId;

    /**
     * Activity
     */
    private Activity activity;

    /**
     * 共有情報詳細画面Fragment（共有画像）生成
     *
     * @param fragment Fragment 共有情報詳細画面
     * @param pictureInfoId 写真情報ID
     * @param sharedInfoImageItem レコード
     * @return PictureInfoImageFragment 共有情報詳細画面Fragment（共有画像）
     */
    public static PictureInfoImageFragment newInstance(Fragment fragment, String pictureInfoId, PictureInfoImageItem sharedInfoImageItem) {
        PictureInfoImageFragment pictureInfoImageFragment = new PictureInfoImageFragment();
        // The target set here is read in appFinish, and navigation back works only if it is a
        // PictureInfoDetailFragment.
        pictureInfoImageFragment.setTargetFragment(fragment, 100);
        Bundle args = new Bundle();
        args.putString(KEY_INTENT_PICTURE_INFO_ID, pictureInfoId);
        args.putSerializable("key_intent_param", sharedInfoImageItem);
        pictureInfoImageFragment.setArguments(args);
        return pictureInfoImageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.picture_info_image_view, viewGroup, false);

        Bundle bundle2 = getArguments();
        // Without arguments the fragment leaves at once and returns no view.
        if (bundle2 == null) {
            appFinish();
            return null;
        }
        this.pictureInfoId = bundle2.getString(KEY_INTENT_PICTURE_INFO_ID);
        this.sharedInfoImageItem = (PictureInfoImageItem) bundle2.getSerializable("key_intent_param");

        // コメント表示
        TextView comment = view.findViewById(R.id.sharingMemo);
        // The item is not null-checked, so a missing "key_intent_param" throws here.
        comment.setText(this.sharedInfoImageItem.getComment());

        // 写真表示
        ImageView photoImageView = view.findViewById(R.id.photoImageView);
        photoImageView.setOnClickListener(this);

        // 写真
        String fullImage = this.sharedInfoImageItem.getPictureOriginal();
        // With no original picture data the screen closes instead of showing an empty image.
        if (TextUtils.isEmpty(fullImage)) {
            appFinish();
            return null;
        }

        // 画像クリア
        photoImageView.setImageDrawable(null);

        // 画像復号
        byte[] auth = Util.decodeBse64(fullImage);
        Bitmap bitmap = null;
        // Each step can fail to null: a failed Base64 decode or decryption leaves bitmap null. The
        // decrypted bytes become a String in the platform default charset and are parsed as a URI.
        // A null bitmap simply shows no image.
        if (auth != null) {
            byte[] encryptText = Util.decryptToByte("KEY_PLACEHOLDER_", auth);
            bitmap = (encryptText != null) ?
                    BitmapUtil.getImage(Uri.parse(new String(encryptText))) : null;
        }
        photoImageView.setImageBitmap(bitmap);

        return view;
    }

    /**
     * タイトル（画面上部）
     */
    private void setHeaderTitle() {
        if (this.activity != null) {
            // The cast is not guarded, unlike the instanceof checks in the prescription screen.
            PictureInfoDetailActivity pictureInfoDetailActivity = (PictureInfoDetailActivity) this.activity;
            TextView headerTitle = pictureInfoDetailActivity.getHeaderTitle();
            headerTitle.setText(R.string.GetImageTitle);
        }
    }

    /**
     * 戻るボタン
     */
    private void setLeftTextView() {
        if (this.activity != null) {
            PictureInfoDetailActivity pictureInfoDetailActivity = (PictureInfoDetailActivity) this.activity;
            // onClick matches the back case by the id img_back.
            pictureInfoDetailActivity.getBackButton().setOnClickListener(this);
        }
    }

    /**
     * 右上ボタン
     */
    private void setRightTextView() {
        if (this.activity != null) {
            PictureInfoDetailActivity pictureInfoDetailActivity = (PictureInfoDetailActivity) this.activity;
            TextView rightTextView = pictureInfoDetailActivity.getRightTextView();
            // The right-hand header control is hidden but keeps its space.
            rightTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle();
        setLeftTextView();
        setRightTextView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = getActivity();
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager;
        switch (view.getId()) {
            case R.id.img_back:           // 戻る
                appFinish();
                break;
            case R.id.photoImageView:     // 写真
                fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.setCustomAnimations(R.anim.open_alpha_fadein, R.anim.open_alpha_fadeout, R.anim.close_alpha_fadeout, R.anim.close_alpha_fadein);
                    tx.addToBackStack(null);

                    // The full-size view receives the picture info id and this item's id as a
                    // String.
                    PictureViewFragment pictureViewFragment = PictureViewFragment.newInstance(this, this.pictureInfoId, String.valueOf(sharedInfoImageItem.getId()));
                    // The viewer replaces content in containerImageView on the back stack, so Back
                    // returns here.
                    tx.replace(R.id.containerImageView, pictureViewFragment, PictureInfoImageFragment.TAG);
                    tx.commit();
                }
                break;
        }
    }

    /**
     * 共有情報詳細画面（１件）へ戻る
     */
    public void appFinish() {
        Fragment targetFragment = getTargetFragment();
        // If the target is missing or of another type, nothing happens and the back stack is not
        // popped.
        if ((targetFragment != null) && (targetFragment instanceof PictureInfoDetailFragment)) {
            Bundle bundle = targetFragment.getArguments();
            // The flag is written into the target's own argument bundle, and a null bundle would
            // throw here.
            bundle.putBoolean("cancel", false);
            targetFragment.setArguments(bundle);

            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        // Views are cleaned up before super.onDestroyView releases them.
        ViewUtil.cleanupView(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        View view = getView();
        ViewUtil.cleanupView(view);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        System.gc();
    }
}
