// Stand-in for the SkyWay call SDK (not served): the view a stream renders to, a plain View.
package io.skyway.Peer.Browser;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a dark frame while an enabled stream renders to it; streams carry no media, so there
 * is no picture.
 */
public class Canvas extends View {

    private MediaStream stream;

    public Canvas(Context context) {
        super(context);
    }

    public Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether this surface lies above the other media surfaces of the window. */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (isMediaOverlay) {
            bringToFront();
        }
    }

    void attach(MediaStream mediaStream) {
        stream = mediaStream;
        invalidate();
    }

    void detach(MediaStream mediaStream) {
        if (stream == mediaStream) {
            stream = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (stream != null && stream.isVideoEnabled()) {
            canvas.drawColor(Color.DKGRAY);
        }
    }
}
