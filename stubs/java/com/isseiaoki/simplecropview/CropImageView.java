// Stand-in for SimpleCropView (com.isseiaoki.simplecropview, not served): a small working
// replacement that loads an image, rotates it and returns the part inside its crop frame.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView showing the image with a centred crop frame: a square (SQUARE) or the image's own
 * proportions (FREE), sized by the initial frame scale. getCroppedBitmap cuts the frame out of
 * the (rotated) image, scaled down to fit the output maximum size.
 */
public class CropImageView extends AppCompatImageView {

    /** Shape of the crop frame. */
    public enum CropMode {
        FREE,
        SQUARE
    }

    /** Clockwise rotations. */
    public enum RotateDegrees {
        ROTATE_90D(90),
        ROTATE_180D(180),
        ROTATE_270D(270);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }

        public int getValue() {
            return degrees;
        }
    }

    /** Longest side decoded from a source, to keep large photos in memory bounds. */
    private static final int MAX_DECODE_SIZE = 2048;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;
    private float frameScale = 1f;
    private int outputMaxWidth;
    private int outputMaxHeight;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        maskPaint.setColor(0xBB000000);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** The cropped bitmap is scaled down (keeping its proportions) to fit width x height. */
    public void setOutputMaxSize(int width, int height) {
        outputMaxWidth = width;
        outputMaxHeight = height;
    }

    /** Size of the crop frame as a share (0.01 to 1) of the largest frame the image allows. */
    public void setInitialFrameScale(float scale) {
        frameScale = Math.max(0.01f, Math.min(1f, scale));
        invalidate();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode == null ? CropMode.SQUARE : mode;
        invalidate();
    }

    /** Starts loading the image of uri; execute runs it. */
    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    /** Rotates the image clockwise; durationMillis is the animation length, unused here. */
    public void rotateImage(RotateDegrees degrees, int durationMillis) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.getValue());
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The part of the image inside the crop frame, or null while no image is shown. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        RectF frame = frameInImage();
        Bitmap cropped = Bitmap.createBitmap(bitmap, Math.round(frame.left), Math.round(frame.top),
                Math.max(1, Math.round(frame.width())), Math.max(1, Math.round(frame.height())));
        if (outputMaxWidth > 0 && outputMaxHeight > 0
                && (cropped.getWidth() > outputMaxWidth || cropped.getHeight() > outputMaxHeight)) {
            float ratio = Math.min((float) outputMaxWidth / cropped.getWidth(),
                    (float) outputMaxHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * ratio)),
                    Math.max(1, Math.round(cropped.getHeight() * ratio)), true);
        }
        return cropped;
    }

    /** The crop frame in image pixels, centred in the image. */
    private RectF frameInImage() {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float frameWidth = width * frameScale;
        float frameHeight = height * frameScale;
        if (cropMode == CropMode.SQUARE) {
            frameWidth = Math.min(width, height) * frameScale;
            frameHeight = frameWidth;
        }
        float left = (width - frameWidth) / 2f;
        float top = (height - frameHeight) / 2f;
        return new RectF(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF frame = frameInImage();
        Matrix imageMatrix = new Matrix(getImageMatrix());
        imageMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        imageMatrix.mapRect(frame);
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addRect(frame, Path.Direction.CW);
        canvas.drawPath(mask, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * Reads the image through the content resolver and shows it; the callback hears the outcome
     * on the main thread.
     */
    public class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public void execute(final LoadCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                final Bitmap loaded = decode(uri);
                main.post(() -> {
                    setImageBitmap(loaded);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                });
            } catch (final IOException | RuntimeException e) {
                main.post(() -> {
                    if (callback != null) {
                        callback.onError(e);
                    }
                });
            }
        }

        private Bitmap decode(Uri source) throws IOException {
            if (source == null) {
                throw new IOException("no image to load");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded;
            try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) {
                throw new IOException("cannot decode " + source);
            }
            return decoded;
        }
    }
}
