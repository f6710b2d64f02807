/*
 * Loads, resizes, rotates, converts and compresses Android bitmaps. The Uri overload of
 * resizeBitmap reads the image twice: once for its dimensions and once to decode it with a
 * power-of-two sample size. It then hands the bitmap to rotateImageIfRequired, which reads the
 * EXIF orientation through getOrientation and rotates through rotateImage. The other methods are
 * independent converters between bitmaps, byte arrays, resources, drawables and GZIP data. Most of
 * them print exceptions and return null instead of throwing.
 */
package net.elrivex.mysos.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BitmapUtil {
    // ロググループ名
    private static final String TAG = BitmapUtil.class.getSimpleName();

    // 画像の最大サイズ
    private static final int MAX_IMAGE_SIZE = 300;

    /**
     * ビットマップサイズ変換
     *
     * @param context
     * @param uri
     * @return resizeBitmap
     */
    public static Bitmap resizeBitmap(Context context, Uri uri) {
        // Stays null when any step below throws, because the catch only prints the exception, so
        // callers must check for null.
        Bitmap resizeBitmap = null;
        try {
            // 入力ストリームの取得
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            // ビットマップファクトリオプションのインスタンス生成
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 元画像のサイズ取得
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and returns
            // no bitmap, but it consumes the stream. That is why the stream is closed and reopened
            // before the real decode.
            BitmapFactory.decodeStream(inputStream, null, options);

            // 元画像のサイズ出力
            Log.d(TAG, "Original Image Size: " + options.outWidth + " x " + options.outHeight);

            // 入力ストリームを閉じる
            inputStream.close();

            // 入力ストリームの取得
            inputStream = context.getContentResolver().openInputStream(uri);

            // 画像サイズの取得
            float widthLeft = (float) options.outWidth / MAX_IMAGE_SIZE;
            // These are the ratios of each side to 300; for example, a 4000x3000 image gives 13.33
            // and 10.
            float heightLeft = (float) options.outHeight / MAX_IMAGE_SIZE;

            // 画像サイズが max size の2倍より大きい時だけリサイズする。
            if (widthLeft > 2 && heightLeft > 2) {
                // 画像サイズのオプションの生成
                BitmapFactory.Options optionsSize = new BitmapFactory.Options();

                // リサイズ画像のサイズ計算
                float resizeScale = widthLeft;
                // resizeScale ends as the smaller ratio, so after subsampling by at most
                // floor(resizeScale) the shorter side stays at about 300 px or more.
                if (widthLeft > heightLeft) { // 画像の横幅 > 縦幅
                    resizeScale = heightLeft;
                }

                // 画像の縮小サイズを指定
                int startSize = 2;
                int scaleSize = startSize;
                // Picks the largest power of two not above floor(resizeScale). For 10 it tries 2,
                // 4 and 8, stops before 16, and decodes 4000x3000 as 500x375. The guard keeps
                // resizeScale above 2, so the loop always runs at least once.
                for (int i = startSize; i <= (int) Math.floor(resizeScale); i *= 2) {
                    scaleSize = i;
                    optionsSize.inSampleSize = scaleSize;
                }

                // リサイズ画像のビットマップ取得
                resizeBitmap = BitmapFactory.decodeStream(inputStream, null, optionsSize);
                Log.d(TAG, "Sample Size: 1/" + optionsSize.inSampleSize);
            } else {
                // Reached when either side is at most 600 px (ratio 2 or less), for example
                // 1000x500, so the image is decoded at full size.
                resizeBitmap = BitmapFactory.decodeStream(inputStream);
            }

            // 入力ストリームを閉じる
            inputStream.close();

            // 画像の回転
            resizeBitmap = rotateImageIfRequired(context, resizeBitmap, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When EXIF asks for a rotation, this is a rotated copy, and the decoded bitmap has
        // already been recycled by rotateImage.
        return resizeBitmap;
    }

    /**
     * ビットマップサイズ変換
     *
     * @param image
     * @param newWidth
     * @param newHeight
     * @return newImage
     */
    public static Bitmap resizeBitmap(Bitmap image, int newWidth, int newHeight) {
        // A non-positive target size returns the same instance unchanged.
        if (newHeight <= 0 || newWidth <= 0) {
            return image;
        } else {
            // 画像ファイルのサイズを取得
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();

            // 画像のアスペクト比を計算
            float imageRatio = imageWidth / imageHeight;
            // The box ratio decides which side is matched; the other side follows the image ratio
            // and is not clamped to the box.
            float boxRatio = (float) newWidth / (float) newHeight;
            int resizeWidth;
            int resizeHeight;
            // For a wide box the height is fixed, so 400x300 into 200x100 gives 133x100. Otherwise
            // the width is fixed, so 400x300 into 100x200 gives 100x75. A 1000x100 image into
            // 200x100 comes out 1000x100.
            if (boxRatio > 1f) {
                resizeWidth = (int) ((float) newHeight * imageRatio);
                resizeHeight = newHeight;
            } else {
                resizeWidth = newWidth;
                resizeHeight = (int) (resizeWidth / imageRatio);
            }
            return Bitmap.createScaledBitmap(image, resizeWidth, resizeHeight, true);
        }
    }

    /**
     * 画像のオリエンテーション取得
     *
     * @param context
     * @param selectedImage
     * @return
     * @throws IOException
     */
    public static int getOrientation(Context context, Uri selectedImage) throws IOException {
        // Stays 0 below API 27 or when reading fails, and rotateImageIfRequired's default branch
        // then returns the image unrotated.
        int orientation = 0;
        InputStream imageStream = null;
        try {
            // uri→ストリーム
            imageStream = context.getContentResolver().openInputStream(selectedImage);

            // APIが27（Android8.1）以上の場合はExifInterfaceより取得
            if (Build.VERSION.SDK_INT >= 27) {
                // ストリーム→Exif
                ExifInterface ei = new ExifInterface(imageStream);
                // Exifの情報からオリエンテーション種別を取得
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
        } catch (IOException e) {
            // The IOException is printed and swallowed, so the method returns 0 instead of
            // throwing.
            e.printStackTrace();
        } finally {
            // ストリームを閉じる
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return orientation;
    }

    /**
     * 画像の回転
     *
     * @param context
     * @param img
     * @param selectedImage
     * @return
     * @throws IOException
     */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {
        // Exifで取得した画像の向きのオリエンテーションから回転処理を行う
        int orientation = getOrientation(context, selectedImage);
        // Only the three pure rotations are handled; mirrored EXIF orientations (flip, transpose,
        // transverse) fall to default and come back unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                // rotateImage recycles img, so after any rotating case only the returned bitmap
                // may be used.
                return rotateImage(img, 270);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return img;
        }
    }

    /**
     * 画像のオリエンテーションと同じ角度に回転して返す
     * @param img
     * @param degree
     * @return
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        // Matrixの生成
        Matrix matrix = new Matrix();
        // matrixをdegreeに従って回転
        matrix.postRotate(degree);
        // 回転した画像をBitmapとして新たに生成
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // 古いBitmapはリサイクル処理
        img.recycle();
        // The input was recycled after the copy was made, so any other reference to it is
        // unusable. resizeBitmap passes its own freshly decoded bitmap.
        return rotatedImg;
    }

    /**
     * Uri→Bitmap
     *
     * @param uri 画像URI
     * @return Bitmap
     */
    public static Bitmap getImage(Uri uri) {
        try {
            // The URI's path is used as a local file path, so only a URI naming an existing file
            // yields a bitmap. Otherwise, or when decoding fails, the method returns null.
            File file = new File(uri.getPath());
            try {
                if (file.exists()) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // try-with-resources closes the stream even though the method returns from
                        // inside the block.
                        return BitmapFactory.decodeStream(fis);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ビットマップイメージ
     *
     * @param image
     * @return
     */
    public static Bitmap getImage(byte[] image) {
        // image must not be null; decodeByteArray returns null for bytes that are not a decodable
        // image.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * int→Bitmap
     *
     * @param resources
     * @param R
     * @return Bitmap
     */
    public static Bitmap getImage(Resources resources, int R) {
        // R is a drawable resource id; the result is null if the resource cannot be decoded as a
        // bitmap.
        return BitmapFactory.decodeResource(resources, R);
    }

    /**
     * Bitmap→Byte
     *
     * @param image BitMap画像
     * @return byte[]
     */
    public static byte[] getBytes(Bitmap image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 50 is lossy and drops any alpha channel; compressionGZIP uses the
            // same settings.
            image.compress(Bitmap.CompressFormat.JPEG, 50, out);
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uri→Byte変換
     *
     * @param context
     * @param uri     画像URI
     * @return byte[]
     */
    public static byte[] getBytes(Context context, Uri uri) {
        try {
            try (InputStream is = context.getContentResolver().openInputStream(uri);
                 BufferedInputStream bis = new BufferedInputStream(is)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole content is copied into memory in 4096-byte chunks before it is
                // returned.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                }
                return baos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including failing to open the URI, yields null.
            return null;
        }
    }

    /**
     * ビットマップリソース開放
     *
     * @param imageView 画像ビュー
     * @return void
     */
    public static void releaseResources(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // Only a BitmapDrawable is released. The recycled bitmap stays attached to the view, so
        // the view needs a new drawable before it draws again.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * GZIP圧縮
     *
     * @param bitMap BitMap
     * @return byte[] バイト配列
     */
    public static byte[] compressionGZIP(Bitmap bitMap) {
        // GZIP圧縮
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = null;
        boolean failed = false;
        try {
            gzipOut = new GZIPOutputStream(bos);
            bitMap.compress(Bitmap.CompressFormat.JPEG, 50, gzipOut);
            gzipOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            try {
                // Closing gzipOut writes the GZIP trailer, which must happen before bos is read;
                // closing a ByteArrayOutputStream does not discard its bytes.
                gzipOut.close();
                bos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                failed = true;
            }
        }

        // The result is null if writing or closing failed; developGZIP turns the result back into
        // the JPEG bytes.
        byte[] compressionGzipBitMap = null;
        if (!failed) {
            compressionGzipBitMap = bos.toByteArray();
        }

        return compressionGzipBitMap;
    }

    /**
     * GZIP解凍
     *
     * @param gzipStreamData byte[]
     * @return byte[] バイト配列
     */
    public static byte[] developGZIP(byte[] gzipStreamData) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(gzipStreamData))) {
            // Copies one byte per read until read returns -1 at the end of the decompressed data.
            while (true) {
                int data = gzipInput.read();
                if (data == -1) {
                    break;
                }
                output.write(data);
            }
            return output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Data that is not GZIP, is truncated or is null ends in the catch and yields null.
        return null;
    }

    /**
     * Drawableからビットマップへ変換
     *
     * @param drawable Drawable
     * @return Bitmap 変換後のBitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // This returns the drawable's own bitmap, not a copy, so recycling the result also affects
        // the drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, so for example a ColorDrawable
            // becomes a 1x1 bitmap.
            int width = drawable.getIntrinsicWidth();
            if (width <= 0) {
                width = 1;
            }
            int height = drawable.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds are set to the whole canvas so the drawable fills the new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
