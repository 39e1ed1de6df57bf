/*
 * Wraps an anti-aliased Paint whose text size gives the line height and string widths, and
 * Graphics draws text with that same paint.
 */
package port.midp.api.ui;

import android.graphics.Paint;

/** MIDP-style font: a text size and its measures. */
public class Font {
    private static Font defaultFont;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Font(int size) {
        paint.setTextSize(size);
    }

    public static Font getDefaultFont() {
        if (defaultFont == null) {
            // Created on first use and shared, so a setting made on its paint shows in every later
            // caller.
            defaultFont = new Font(14);
        }
        return defaultFont;
    }

    public int getHeight() {
        Paint.FontMetrics m = paint.getFontMetrics();
        // Ascent is negative, so this sums both extents; the fraction rounds up.
        return (int) Math.ceil(m.descent - m.ascent);
    }

    public int stringWidth(String s) {
        // A null string measures 0.
        return s == null ? 0 : (int) Math.ceil(paint.measureText(s));
    }
}
