/*
 * A password field whose trailing eye icon switches between hidden and plain text. The constructor
 * sets a password input type and calls show(false), so the field starts hidden. onTouchEvent
 * checks each finger lift against the eye's area through onEye and flips the shown flag through
 * show.
 */
package net.elrivex.mysos.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A password field with an eye at its end: a tap on the eye shows the password, another hides it
 * again. The eye looks faint while the password is hidden.
 */
public class EyesEditText extends AppCompatEditText {

    private static final int HIDDEN_ALPHA = 90;

    private final Drawable eye;
    private boolean shown;

    public EyesEditText(Context context) {
        this(context, null);
    }

    public EyesEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EyesEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // mutate gives this field its own drawable state, so changing the alpha does not fade the
        // same icon elsewhere.
        eye = context.getDrawable(android.R.drawable.ic_menu_view).mutate();
        show(false);
    }

    private void show(boolean show) {
        shown = show;
        // The selection end is saved and put back, if still inside the text, because swapping the
        // transformation method may move the cursor.
        int selection = getSelectionEnd();
        setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
        eye.setAlpha(show ? 255 : HIDDEN_ALPHA);
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, eye, null);
        if (selection >= 0 && getText() != null && selection <= getText().length()) {
            setSelection(selection);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && onEye(event.getX())) {
            show(!shown);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean onEye(float x) {
        // The hit zone is the icon width plus the drawable padding and the end padding, measured
        // from the end edge, which is the left edge in right-to-left layouts. Example: a 48 px
        // icon with 8 and 16 px padding on a 400 px view gives a hit from x = 328.
        int eyeWidth = eye.getBounds().width() + getCompoundDrawablePadding() + getPaddingEnd();
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? x <= eyeWidth : x >= getWidth() - eyeWidth;
    }
}
