package net.elrivex.mysos.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A row of the emergency guide (処置内容). Each urgency has its colour and flag image:
 * CusPurpleTextView (urgency1, resuscitation), CusRedTextView (urgency2, emergency),
 * CusYellowTextView (urgency3), CusGreenTextView (urgency4, low) and CusWhiteTextView (urgency5,
 * not urgent). A row of status "0" is the urgency's flag, drawn as a band in its colour; any other
 * row is dark text on white.
 */
public class DealContentView extends TextView {

    private static final String FLAG_STATUS = "0";

    private final String color;
    private final int urgency;
    private String status = "";

    public DealContentView(Context context) {
        this(context, "#FFFFFF", 5);
    }

    /**
     * @param color   the urgency's colour, #RRGGBB
     * @param urgency 1 (most urgent) to 5, the number of its flag image urgencyN
     */
    protected DealContentView(Context context, String color, int urgency) {
        super(context);
        this.color = color;
        this.urgency = urgency;
    }

    /** The row's status (column 1 of the guide's table). */
    public void setStatus(String status) {
        this.status = status == null ? "" : status;
        setTypeface(null, FLAG_STATUS.equals(this.status) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Colours the row for its status: a flag row as a band in the urgency's colour. */
    public void setColor(String status) {
        if (FLAG_STATUS.equals(status)) {
            int band = Color.parseColor(color);
            setBackgroundColor(band);
            setTextColor(isDark(band) ? Color.WHITE : Color.BLACK);
        } else {
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.BLACK);
        }
    }

    /** The urgency's colour, #RRGGBB. */
    public String getColor() {
        return color;
    }

    /** Name of the urgency's flag drawable. */
    public String getImageName() {
        return "urgency" + urgency;
    }

    private static boolean isDark(int c) {
        return Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 150000;
    }
}
