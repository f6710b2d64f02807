package net.elrivex.mysos.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.elrivex.mysos.listener.CellClickListener;

/**
 * One cell of the check-up results table: a value with its reference range, level, visit date and
 * course. A tap hands them to the CellClickListener as
 * (text, reference, level, index, visitDate, courseName). A cell that opens a further screen shows
 * an arrow (isAllow).
 */
public class Cell extends LinearLayout {

    private final TextView textView;
    private final TextView arrowView;
    private int index;
    private String reference = "";
    private String level = "";
    private String visitDate = "";
    private String courseName = "";
    private CellClickListener listener;

    public Cell(Context context) {
        this(context, null);
    }

    public Cell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        textView = new TextView(context);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        addView(textView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        arrowView = new TextView(context);
        arrowView.setText("\u203A");
        arrowView.setVisibility(GONE);
        addView(arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onCellClick(getText(), reference, level, index, visitDate, courseName);
            }
        });
    }

    /** The cell's text, on one line. */
    public void setText(String text) {
        setText(text, true);
    }

    /** The cell's text; with singleLine false it may run over several lines (date and age). */
    public void setText(String text, boolean singleLine) {
        textView.setSingleLine(singleLine);
        textView.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);
        textView.setText(text == null ? "" : text);
    }

    private String getText() {
        return textView.getText().toString();
    }

    /** Text and background colour resources. */
    public void setColor(int textColorRes, int bgColorRes) {
        textView.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        arrowView.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        setBackgroundColor(ContextCompat.getColor(getContext(), bgColorRes));
    }

    /** "1" centres the text; anything else puts it at the start. */
    public void setAlignment(String alignment) {
        textView.setGravity(("1".equals(alignment) ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
    }

    /** Shows the arrow of a cell that opens a further screen. */
    public void isAllow(boolean allow) {
        arrowView.setVisibility(allow ? VISIBLE : GONE);
    }

    public void setOnCellClickListener(CellClickListener listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setReference(String reference) {
        this.reference = reference == null ? "" : reference;
    }

    public void setLevel(String level) {
        this.level = level == null ? "" : level;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate == null ? "" : visitDate;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName == null ? "" : courseName;
    }
}
