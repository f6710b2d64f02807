/*
 * Shows one image full screen with pinch zoom from PhotoViewAttacher and plus/minus buttons that
 * step the scale. The image arrives in the launch intent either as a file path under
 * KEY_IMAGE_NAME, decoded with downsampling and EXIF rotation, or as bytes under KEY_IMAGE_DATA.
 * onStart decodes it on every start. onRestart recycles the file bitmap before onStart decodes it
 * again, and onStop releases the attacher, drawable and bitmap only when finishing.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.BitmapUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Bitmap-Drawable-ImageView
 * BitmapDrawable のメモリが回収されない為
 * Activity
 *  　onStart()生成
 * 　 onStop() Attacherを破棄して null にする
 */
public class ImageViewActivity extends Activity implements View.OnClickListener {

    /**
     * Created in onCreate and set to null in onStop when finishing; onClick checks for null before
     * zooming.
     */
    private PhotoViewAttacher mAttacher;

    ImageView mImageView = null;
    BitmapDrawable newBmpd = null;

    /**
     * Bitmap decoded from a file path; it is the only bitmap that onRestart and onStop recycle.
     */
    Bitmap bmp = null;
    Button plusBtn, minusBtn = null;

    // ズーム変化値 0.3を1段階とする
    static final float ZOOM_STEP = 0.3f;

    // 画像画質 4095ピクセル x 4095ピクセルを境界にします。
    static final int MAX_BMP_SIZE = 4095;

    // 使用可能な最大メモリがこの値より小さい場合、画像を縮小して読み込むための判定要素です
    // 100MB
    long SMALL_MEMORY_SIZE = 100 * 1024 * 1024;

    // 画像画質 画像の縦横のドット数を指定して、それを越える場合はこの値以下に圧縮した
    // decodeFile(String pathName, Options opts)で画像圧縮する場合
    // opts.inSampleSize = 2;と設定した場合、画像サイズが1/2になります。
    int REDUCE_RATE_COMPUTE = 1024;

    // key
    public static final String KEY_IMAGE_NAME = "KEY_IMAGE_NAME";
    public static final String KEY_IMAGE_DATA = "KEY_IMAGE_DATA";
    public static final String KEY_TITLE = "KEY_TITLE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        mImageView = findViewById(R.id.iv_photo);
        mAttacher = new PhotoViewAttacher(mImageView);

        findViewById(R.id.img_back).setOnClickListener(this);

        plusBtn = findViewById(R.id.plus_btn);
        plusBtn.setOnClickListener(this);
        minusBtn = findViewById(R.id.minus_btn);
        minusBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent == null) return;

        // 到達画像は Uri,Bitmap 2つに方向がある
        if (intent.hasExtra(KEY_IMAGE_NAME)) {
            // uri
            createImageDrawable_Uri(intent);
        } else if (intent.hasExtra(KEY_IMAGE_DATA)) {
            // bitmap
            createImageDrawable_Byte(intent);
        }
    }

    /**
     * 到達データ画像 byte[]をもとに画像を生成し、表示
     *
     * @param intent Activity起動時のintentデータ
     */
    private void createImageDrawable_Byte(Intent intent) {
        byte[] b = intent.getByteArrayExtra(KEY_IMAGE_DATA);
        // Absent or empty byte data leaves the view blank.
        if (b == null) return;
        if (b.length <= 0) return;

        // This local hides the bmp field, so the bitmap is held only through newBmpd and neither
        // onRestart nor onStop recycles it.
        Bitmap bmp = BitmapUtil.getImage(b);
        newBmpd = new BitmapDrawable(getResources(), bmp);

        mImageView.setImageDrawable(newBmpd);

    }

    /**
     * 到達データ URIをもとに画像を生成し、表示
     *
     * @param intent Activity起動時のintentデータ
     */
    private void createImageDrawable_Uri(Intent intent) {
        String filename = intent.getStringExtra(KEY_IMAGE_NAME);
        // KEY_TITLE carries a string resource id, not text; setText(int) looks it up.
        int resID = intent.getIntExtra(KEY_TITLE, 0);

        TextView title = findViewById(R.id.title);
        title.setText(resID);

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // 画像の縦横サイズのみ読み込みます
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(filename, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;

        // 大きすぎる画像は1/2に縮小します
        if (width > MAX_BMP_SIZE || height > MAX_BMP_SIZE) {
            // A sample size of 2 keeps every second pixel in each direction, a quarter of the
            // pixels.
            opts.inSampleSize = 2;
        }

        // メモリが少ない端末では縦横の大きい方に合わせて縮小率を決めます
        if (Runtime.getRuntime().maxMemory() < SMALL_MEMORY_SIZE) {
            // On this branch the sample size is recomputed and replaces the 2 set above. Example:
            // 5000x3000 gives 5000/1024 = 4 and 3000/1024 = 2, so 4; an 800x600 image gives 0,
            // which is clamped to 1, meaning no reduction.
            int reduce_rate = 1;
            int rate_width = width / REDUCE_RATE_COMPUTE;
            int rate_height = height / REDUCE_RATE_COMPUTE;
            reduce_rate = rate_width > rate_height ? rate_width : rate_height;
            reduce_rate = (reduce_rate < 1) ? 1 : reduce_rate;
            opts.inSampleSize = reduce_rate;
        }

        opts.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, and has no alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        // 画像を表示して画像の傾きを補正します
        int rotate = getExifRotate(filename);
        if (rotate != 0) {
            bmp = BitmapFactory.decodeFile(filename, opts);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // createBitmap with the matrix makes a rotated copy, so the source is recycled right
            // after and only one full bitmap is held.
            Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            bmp.recycle();
            bmp = null;
            bmp = rotateBmp;

            //  Memory OOM対応
            System.gc();
        } else {
            bmp = BitmapFactory.decodeFile(filename, opts);
        }

        newBmpd = new BitmapDrawable(getResources(), bmp);

        mImageView.setImageDrawable(newBmpd);

    }

    //オブジェクト破棄
    @Override
    protected void onRestart() {
        super.onRestart();

        // Frees the bitmap from the previous start before onStart decodes the file again; the
        // drawable is detached first so the view never draws a recycled bitmap.
        if (bmp != null) {
            if (!bmp.isRecycled()) {

                // drawable
                mImageView.setImageDrawable(null);
                newBmpd = null;

                // インスタンス null
                bmp.recycle();
                bmp = null;
            }
        }
    }

    // 画像の傾きの補正を行うメゾットです
    protected int getExifRotate(String filename) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filename);
        } catch (IOException e) {
            return 0;
        }
        // Unreadable files, and any orientation other than the three rotations (flipped ones
        // included), give 0, so no rotation is applied.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        int ret = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                ret = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                ret = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                ret = 270;
                break;

            case ExifInterface.ORIENTATION_NORMAL:
                ret = 0;
                break;

            default:
                ret = 0;
                break;
        }
        return ret;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releases only when the activity is going away; a stop for a covered or backgrounded
        // screen keeps everything, so the image is still shown on return.
        if (isFinishing()) {
            mAttacher.cleanup();
            mAttacher = null;
            mImageView.setImageDrawable(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mImageView.setBackground(null);
            } else {
                mImageView.setBackgroundDrawable(null);
            }
            mImageView = null;
            newBmpd = null;
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }

            //  Memory OOM対応
            System.gc();
            System.gc();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            finish();
        } else if (v.getId() == R.id.plus_btn) {
            if (mAttacher != null) {
                if (mAttacher.canZoom()) {
                    // Example: a scale of 2.9 plus 0.3 gives 3.2, which is clamped to the maximum
                    // if that is 3.0.
                    float change_scale = mAttacher.getScale();
                    change_scale += ZOOM_STEP;
                    // 最大値を超えてズームインしないようにします
                    if (change_scale >= mAttacher.getMaximumScale()) {
                        change_scale = mAttacher.getMaximumScale();
                    }
                    mAttacher.setScale(change_scale);
                }
            }
        } else if (v.getId() == R.id.minus_btn) {
            if (mAttacher != null) {
                if (mAttacher.canZoom()) {
                    float change_scale = mAttacher.getScale();
                    // The same step downward, clamped so the scale never goes below the attacher's
                    // minimum.
                    change_scale -= ZOOM_STEP;
                    // 最小値を下回ってズームアウトしないようにします
                    if (change_scale <= mAttacher.getMinimumScale()) {
                        change_scale = mAttacher.getMinimumScale();
                    }
                    mAttacher.setScale(change_scale);
                }
            }
        }
    }
}
