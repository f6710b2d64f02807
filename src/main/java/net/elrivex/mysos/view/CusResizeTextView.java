package net.elrivex.mysos.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A label that shrinks its text until every line fits its width and all lines fit its height
 * (the top menu's icon captions, whose length depends on the language).
 */
public class CusResizeTextView extends TextView {

    /** Smallest text size, in scaled pixels. */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private final float baseTextSize;

    public CusResizeTextView(Context context) {
        this(context, null);
    }

    public CusResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseTextSize = getTextSize();
    }

    /** Sets the text and fits its size to the view (again once the view has its size). */
    public void setTextAndResize(String text) {
        setText(text);
        resize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // After this layout pass, as the new size changes the layout again.
            post(this::resize);
        }
    }

    private void resize() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0) {
            return;
        }
        String[] lines = getText().toString().split("\n");
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = baseTextSize;
        while (size > min && !fits(paint, size, lines, width, height)) {
            size -= 1f;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private static boolean fits(TextPaint paint, float size, String[] lines, int width, int height) {
        paint.setTextSize(size);
        for (String line : lines) {
            if (paint.measureText(line) > width) {
                return false;
            }
        }
        return height <= 0 || paint.getFontSpacing() * lines.length <= height;
    }
}
