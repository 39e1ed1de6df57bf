package com.seltenor.sevn.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's screen: Robolectric's surface holder has no canvas, so this one gives the surface a
 * bitmap of the size it is told, which is what the player would see.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        Bitmap screen;
        int frames;

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            return screen == null ? null : new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }
    }
}
