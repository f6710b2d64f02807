package net.elrivex.mysos.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the pictures of the emergency guide, the first-aid steps and the map markers: a copy of
 * a base picture on which other pictures are laid (DrawImageUV), or a picture of text.
 * <p>
 * Text may carry marks: "C:RRGGBB" writes what follows in that colour, ":0]" writes a point
 * (・), and "\n" starts a new line.
 */
public class ImageBuilder {

    private static final String COLOR_COMMAND = "C:";
    private static final int COLOR_LENGTH = 6;
    private static final String POINT_COMMAND = ":0]";
    private static final String POINT = "\u30FB";

    private final Bitmap bitmap;

    /** A copy of base to draw on, in base's own format. */
    public ImageBuilder(Bitmap base) {
        this(base, false);
    }

    /**
     * A copy of base to draw on. With alpha the copy is ARGB_8888, so that transparent parts stay
     * transparent and laid pictures blend exactly; otherwise it keeps base's format.
     */
    public ImageBuilder(Bitmap base, boolean alpha) {
        Bitmap.Config config = alpha || base.getConfig() == null ? Bitmap.Config.ARGB_8888 : base.getConfig();
        bitmap = base.copy(config, true);
    }

    /**
     * A picture of text on bgColor (a transparent colour: none).
     *
     * @param textSize size of the letters, multiplied by density
     * @param bold     bold letters
     */
    public ImageBuilder(String text, int textColor, int textSize, int bgColor, boolean bold, float density) {
        this(text, textColor, textSize, Color.TRANSPARENT, bgColor, bold, density);
    }

    /**
     * A picture of text with an outline in strokeColor (a transparent colour: none) on bgColor.
     */
    public ImageBuilder(String text, int textColor, int textSize, int strokeColor, int bgColor, boolean bold,
                        float density) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTextSize(textSize * density);
        fill.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        Paint stroke = new Paint(fill);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(fill.getTextSize() / 8f);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setColor(strokeColor);
        boolean outlined = Color.alpha(strokeColor) != 0;

        List<List<Segment>> lines = new ArrayList<>();
        int color = textColor;
        float width = 0;
        for (String line : (text == null ? "" : text).split("\n", -1)) {
            List<Segment> segments = parse(line, color);
            float lineWidth = 0;
            for (Segment segment : segments) {
                lineWidth += fill.measureText(segment.text);
                color = segment.color;
            }
            width = Math.max(width, lineWidth);
            lines.add(segments);
        }
        float margin = outlined ? stroke.getStrokeWidth() : 0;
        Paint.FontMetrics metrics = fill.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width + margin * 2)),
                Math.max(1, (int) Math.ceil(lineHeight * lines.size() + margin * 2)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        float y = margin - metrics.ascent;
        for (List<Segment> segments : lines) {
            float x = margin;
            for (Segment segment : segments) {
                if (outlined) {
                    canvas.drawText(segment.text, x, y, stroke);
                }
                fill.setColor(segment.color);
                canvas.drawText(segment.text, x, y, fill);
                x += fill.measureText(segment.text);
            }
            y += lineHeight;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Lays picture over the part of this one between left, top, right and bottom, given as
     * fractions of its width and height (0, 0, 1, 1: all of it). The picture keeps its shape: it
     * is made as large as the part allows and centred in it.
     */
    public void DrawImageUV(Bitmap picture, double left, double top, double right, double bottom) {
        float l = (float) (left * bitmap.getWidth());
        float t = (float) (top * bitmap.getHeight());
        float w = (float) ((right - left) * bitmap.getWidth());
        float h = (float) ((bottom - top) * bitmap.getHeight());
        if (w <= 0 || h <= 0 || picture.getWidth() == 0 || picture.getHeight() == 0) {
            return;
        }
        float scale = Math.min(w / picture.getWidth(), h / picture.getHeight());
        float dw = picture.getWidth() * scale;
        float dh = picture.getHeight() * scale;
        RectF dst = new RectF(l + (w - dw) / 2f, t + (h - dh) / 2f, l + (w + dw) / 2f, t + (h + dh) / 2f);
        new Canvas(bitmap).drawBitmap(picture, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    /** Splits a line at its marks into runs of one colour; color is the colour it starts in. */
    private static List<Segment> parse(String line, int color) {
        List<Segment> segments = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            if (line.startsWith(POINT_COMMAND, i)) {
                run.append(POINT);
                i += POINT_COMMAND.length();
            } else if (line.startsWith(COLOR_COMMAND, i) && isColor(line, i + COLOR_COMMAND.length())) {
                segments.add(new Segment(run.toString(), color));
                run.setLength(0);
                int start = i + COLOR_COMMAND.length();
                color = Color.parseColor("#" + line.substring(start, start + COLOR_LENGTH));
                i = start + COLOR_LENGTH;
            } else {
                run.append(line.charAt(i));
                i++;
            }
        }
        segments.add(new Segment(run.toString(), color));
        return segments;
    }

    private static boolean isColor(String line, int start) {
        return line.length() >= start + COLOR_LENGTH
                && line.substring(start, start + COLOR_LENGTH).matches("[0-9A-Fa-f]{6}");
    }

    /** Text written in one colour. */
    private static class Segment {
        final String text;
        final int color;

        Segment(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
