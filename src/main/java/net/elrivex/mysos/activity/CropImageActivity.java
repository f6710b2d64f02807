/*
 * Loads the image whose Uri arrives in the "source.uri" extra into a CropImageView and rotates it
 * to match its EXIF orientation once loading succeeds. Done crops the image (at most 112×112),
 * writes it as JPEG to a fixed file name, and returns the file Uri under "crop.image.uri" with
 * RESULT_OK. Back, or a failed save, returns RESULT_CANCELED. If the caller passes
 * "image_grop_mode", that crop mode is applied and isTempFile becomes true, which picks the temp
 * file name and a larger initial frame.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.BitmapUtil;

public class CropImageActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * createImageFile picks one of these two names by isTempFile, and every save of that kind
     * reuses the same name.
     */
    public static final String FILENAME_CROP_PICTURE = "crop_profile_image.png";
    public static final String FILENAME_CROP_PICTURE_TEMP = "mysos_temp_image.png";

    private CropImageView mCropView;
    /**
     * Becomes true only when the caller supplies a crop mode.
     */
    private boolean isTempFile = false;

    private Uri uri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(this.getString(R.string.Edit));

        View closeButton = findViewById(R.id.img_back);
        closeButton.setOnClickListener(this);

        TextView doneButton = (TextView) findViewById(R.id.new_save_button);
        doneButton.setText(this.getString(R.string.Common_Done));
        doneButton.setOnClickListener(this);
        doneButton.setVisibility(View.VISIBLE);

        mCropView = (CropImageView) findViewById(R.id.cropImageView); //CropImageViewを宣言する
        //Cropするbitmapをsetする
        mCropView.setImageBitmap(null);
        //CropされるBitmapの最大値を設定する
        mCropView.setOutputMaxSize(112, 112);

        // The starting frame covers half of the image; in crop-mode use, onSuccess raises it to
        // 0.75 after loading.
        mCropView.setInitialFrameScale(0.5f);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            uri = bundle.getParcelable("source.uri");
            if (bundle.containsKey("image_grop_mode")) {
                CropImageView.CropMode cropmode = (CropImageView.CropMode) bundle.get("image_grop_mode");
                mCropView.setCropMode(cropmode);
                // onCreate runs once per instance, so this always turns false into true.
                isTempFile = !isTempFile;
            }
        }
        // Loading is asynchronous, so orientation correction has to wait for onSuccess.
        mCropView.load(uri)
                .execute(new LoadCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            // EXIF orientation is read only for Uris that are not document Uris.
                            // Standard EXIF values map to turns: 3 or 4 to 180°, 5 or 6 to 90°, 7
                            // or 8 to 270°; the mirrored values share their rotated partner's
                            // turn, and no flip is applied.
                            if (!DocumentsContract.isDocumentUri(CropImageActivity.this,uri)) {
                                int ret = BitmapUtil.getOrientation(CropImageActivity.this, uri);
                                // EXIFの向きに合わせて回転する
                                switch (ret) {
                                    case 3:
                                    case 4:
                                        mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_180D, 0);
                                        break;
                                    case 5:
                                    case 6:
                                        mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D, 0);
                                        break;
                                    case 7:
                                    case 8:
                                        mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_270D, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if(isTempFile && mCropView != null){
                                mCropView.setInitialFrameScale(0.75f);
                            }

                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                //戻るを選択
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.new_save_button:
                //決定を選択
                Bitmap bitmap = mCropView.getCroppedBitmap();
                // Null here means either no cropped bitmap or a failure to open the output.
                Uri savedImageUri = saveBitmap(bitmap);
                if (savedImageUri == null) {
                    // Nothing was saved: the caller gets the same result as from the back button.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                }
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putParcelable("crop.image.uri", savedImageUri);
                intent.putExtras(extras);

                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    public Uri saveBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        File imagePath = createImageFile();
        Uri fileUri = FileProvider.getUriForFile(this, "net.elrivex.mysos.forme.provider", imagePath);
        if (fileUri == null)
            return null;

        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(fileUri);
            if (out != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (FileNotFoundException e) {
            // The return value is decided before finally runs, so the stream is still closed on
            // this path.
            return null;
        } finally {
            closeSilently(out);
        }
        return Uri.fromFile(imagePath);
    }

    /**
     *
     * オブジェクトを閉じる
     */
    public static void closeSilently(Closeable c) {
        // Null is ignored, and any Throwable from close is swallowed.
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Create a image file
     */
    private File createImageFile() {
        File imageFile;
        String filename = isTempFile ? FILENAME_CROP_PICTURE_TEMP : FILENAME_CROP_PICTURE;
        // On API 24 and above, the file goes under a "mysos" folder in the app's external Pictures
        // directory; mkdirs does nothing if the folder already exists. Older versions use
        // Common.getOutputFileName.
        if (Build.VERSION.SDK_INT >= 24) {
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "mysos");
            dir.mkdirs();
            imageFile = new File(dir.getPath(), filename);
        } else {
            imageFile = Common.getOutputFileName(this, filename);
        }
        return imageFile;
    }
}
