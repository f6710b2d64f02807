package net.elrivex.mysos.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that loads its picture from a file off the main thread, decoded down to about the
 * size shown, so that list rows scroll without waiting. A recycled row shows only the file it was
 * last given.
 */
public class DelayLoadImageView extends ImageView {

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DelayLoadImageView");
        thread.setDaemon(true);
        return thread;
    });

    private String path;

    public DelayLoadImageView(Context context) {
        super(context);
    }

    public DelayLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the picture of the file at path, decoded for about size pixels; a null path shows
     * none.
     */
    public void setImage(final String path, final int size) {
        this.path = path;
        setImageDrawable(null);
        if (path == null) {
            return;
        }
        LOADER.execute(() -> {
            final Bitmap bitmap = decode(path, size);
            post(() -> {
                if (bitmap != null && path.equals(this.path)) {
                    setImageBitmap(bitmap);
                }
            });
        });
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (size > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
