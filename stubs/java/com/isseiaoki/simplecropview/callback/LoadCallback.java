// Stand-in for SimpleCropView (com.isseiaoki.simplecropview, not served): hears how loading an
// image into a CropImageView ended.
package com.isseiaoki.simplecropview.callback;

/**
 * Called on the main thread once the image is shown, or with the reason it could not be read.
 */
public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
