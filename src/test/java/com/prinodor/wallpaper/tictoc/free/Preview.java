/*
 * Runs the wallpaper under Robolectric and saves pictures of it: startEngine drives the service
 * and engine through the framework's callbacks, frame renders the engine's output into an
 * off-screen bitmap, and start saves that frame and a render of the settings window as PNG files.
 * The other test classes call startEngine and frame to get an engine and to read pixels from its
 * frames.
 */
package com.prinodor.wallpaper.tictoc.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: Robolectric plays the phone's wallpaper framework. It starts the service and its
 * engine as the framework does, draws one frame on a Canvas (the surface here never hands one out),
 * opens the settings screen and saves both as pictures. Not a test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Preview {

    /** Creates the service and an engine on a visible surface the display's size. */
    static Wallpaper.WallpaperEngine startEngine() {
        // setupService builds the service and runs its onCreate, so its display field can supply
        // the screen size used for the surface below.
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        DisplayMetrics metrics = new DisplayMetrics();
        service.display.getMetrics(metrics);
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        // The callbacks come in the framework's order: create, give the surface its format and
        // size, then show it.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888,
                metrics.widthPixels, metrics.heightPixels);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Hands the engine a Canvas the surface's size, as drawFrame does with the one it locks. */
    static Bitmap frame(Wallpaper.WallpaperEngine engine) {
        // Calling drawBackground directly skips the surface lock, so every pixel of the frame can
        // be read back with getPixel.
        Bitmap bitmap = Bitmap.createBitmap(engine.screen_width, engine.screen_height,
                Bitmap.Config.ARGB_8888);
        engine.drawBackground(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        save(frame(startEngine()), "target/wallpaper.png");

        WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);
        // Idling the main looper runs queued main-thread work before the decor view's size is
        // read; createBitmap throws if that width or height is zero.
        shadowOf(Looper.getMainLooper()).idle();
        View window = settings.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        save(shot, "target/settings.png");
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        // The paths are relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws; PNG is lossless and ignores the quality argument of 100.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
