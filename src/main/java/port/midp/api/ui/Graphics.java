package port.midp.api.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * MIDP-style graphics over an Android canvas: coordinates move with an accumulating translate,
 * setClip replaces the clip, colours are 0xRRGGBB and strings and images are placed by anchor
 * (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64 BASELINE; 0 is TOP|LEFT).
 */
public class Graphics {
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private Font font = Font.getDefaultFont();
    private int translateX, translateY;
    private int clipX, clipY, clipWidth, clipHeight;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        canvas.save();
        setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        setColor(0);
    }

    public void setColor(int rgb) {
        setARGBColor(0xFF000000 | rgb);
    }

    /** Sets a colour with its alpha, for translucent fills. */
    public void setARGBColor(int argb) {
        paint.setColor(argb);
    }

    public void setFont(Font font) {
        this.font = font == null ? Font.getDefaultFont() : font;
    }

    public void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    /** Sets the clip in the current origin; it stays where it is when the origin moves later. */
    public void setClip(int x, int y, int w, int h) {
        clipX = x + translateX;
        clipY = y + translateY;
        clipWidth = w;
        clipHeight = h;
        canvas.restore();
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + w, clipY + h);
    }

    public void clipRect(int x, int y, int w, int h) {
        int x2 = Math.min(getClipX() + clipWidth, x + w);
        int y2 = Math.min(getClipY() + clipHeight, y + h);
        int x1 = Math.max(getClipX(), x);
        int y1 = Math.max(getClipY(), y);
        setClip(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    /** The clip's left edge in the current origin. */
    public int getClipX() {
        return clipX - translateX;
    }

    public int getClipY() {
        return clipY - translateY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        x += translateX;
        y += translateY;
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** Outlines w+1 by h+1 pixels, so a rectangle of size 0 sets one pixel. */
    public void drawRect(int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            return;
        }
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y, 1, h + 1);
        fillRect(x + w, y, 1, h + 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(x1 + translateX + 0.5f, y1 + translateY + 0.5f, x2 + translateX + 0.5f, y2 + translateY + 0.5f, paint);
        fillRect(x2, y2, 1, 1);
    }

    /** A filled disc of diameter 38 around (x + 19, y + 19), swept clockwise from 12 o'clock. */
    public void fillPie(int x, int y, int sweep) {
        paint.setStyle(Paint.Style.FILL);
        x += translateX;
        y += translateY;
        canvas.drawArc(new RectF(x, y, x + 38, y + 38), -90, sweep, true, paint);
    }

    /** The selection bar of a list row: 4 pixels wide, h tall, left of the row's text. */
    public void drawCursorBar(int x, int y, int h) {
        fillRect(x - 4, y, 4, h);
    }

    public void drawString(String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        Paint p = font.paint;
        p.setColor(paint.getColor());
        int w = font.stringWidth(s);
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        Paint.FontMetrics m = p.getFontMetrics();
        float base;
        if ((anchor & 32) != 0) {
            base = y - m.descent;
        } else if ((anchor & 64) != 0) {
            base = y;
        } else if ((anchor & 2) != 0) {
            base = y - (m.ascent + m.descent) / 2;
        } else {
            base = y - m.ascent;
        }
        canvas.drawText(s, x + translateX, base + translateY, p);
    }

    public void drawImage(ChannelInfo img, int x, int y, int anchor) {
        if (img != null) {
            drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
        }
    }

    /**
     * Draws a part of an image turned by a MIDP sprite transform: 0 none, 1 mirror and rotate 180,
     * 2 mirror, 3 rotate 180, 4 mirror and rotate 270, 5 rotate 90, 6 rotate 270, 7 mirror and
     * rotate 90.
     */
    public void drawRegion(ChannelInfo img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        boolean turned = transform >= 4;
        int dw = turned ? h : w;
        int dh = turned ? w : h;
        if ((anchor & 1) != 0) {
            x -= dw / 2;
        } else if ((anchor & 8) != 0) {
            x -= dw;
        }
        if ((anchor & 2) != 0) {
            y -= dh / 2;
        } else if ((anchor & 32) != 0) {
            y -= dh;
        }
        matrix.reset();
        matrix.postTranslate(-sx - w / 2f, -sy - h / 2f);
        if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
            matrix.postScale(-1, 1);
        }
        int[] degrees = {0, 180, 0, 180, 270, 90, 270, 90};
        matrix.postRotate(degrees[transform & 7]);
        matrix.postTranslate(x + translateX + dw / 2f, y + translateY + dh / 2f);
        canvas.save();
        canvas.clipRect(x + translateX, y + translateY, x + translateX + dw, y + translateY + dh);
        canvas.drawBitmap(img.bitmap, matrix, null);
        canvas.restore();
    }
}
