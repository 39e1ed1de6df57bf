package port.midp.api.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.seltenor.sevn.game.GameActivity;

import java.io.IOException;
import java.io.InputStream;

/** MIDP-style image over an Android bitmap; a path such as "/background.png" names an asset. */
public class ChannelInfo {
    public Bitmap bitmap;

    private ChannelInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A mutable image, filled with opaque white as MIDP does. */
    public static ChannelInfo createImage(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        return new ChannelInfo(b);
    }

    public static ChannelInfo createImage(String path) throws IOException {
        InputStream in = GameActivity.getInstance().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        try {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) {
                throw new IOException("not an image: " + path);
            }
            return new ChannelInfo(b);
        } finally {
            in.close();
        }
    }

    public static ChannelInfo createRGBImage(int[] argb, int w, int h) {
        return new ChannelInfo(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true));
    }

    /** Reads the w by h pixels from the top left corner as ARGB, scanlength apart. */
    public void getPixels(int[] argb, int scanlength, int w, int h) {
        bitmap.getPixels(argb, 0, scanlength, 0, 0, w, h);
    }

    public Graphics getGraphics() {
        return new Graphics(new Canvas(bitmap));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
