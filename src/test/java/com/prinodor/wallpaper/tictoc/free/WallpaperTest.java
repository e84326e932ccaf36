/*
 * Tests the engine through its lifecycle: start, frames, the service's listing for the wallpaper
 * picker, teardown and touch. Engines come from Preview.startEngine and frames from Preview.frame.
 * The tests check pixels against the engine's own part bitmaps, or check its fields, reading
 * private ones through reflection in field. Time-based checks use the real clock's second for the
 * tail and eyes, and ShadowSystemClock for the overlay. assertPart is shared with
 * WallpaperSettingsTest.
 */
package com.prinodor.wallpaper.tictoc.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** The wallpaper as the framework runs it: start, frames, the picker's listing, teardown and touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * sameAs needs the same size, config and pixels, so the engine must decode its parts as
     * BitmapFactory does by default. A null part fails the assertion instead of throwing.
     */
    static void assertPart(int drawable, Bitmap part) {
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        assertTrue(part != null && part.sameAs(expected));
    }

    @Test
    public void startLoadsThePartsOfTheSavedSettings() {
        // With nothing saved yet, start gives the hat and the lashed cat with empty neck and face
        // slots, and it leaves the draw thread running.
        Wallpaper.WallpaperEngine engine = Preview.startEngine();
        assertPart(R.drawable.hat, engine.acc1);
        assertPart(R.drawable.catlashes, engine.cat);
        assertNull(engine.acc2);
        assertNull(engine.acc3);
        assertTrue(engine.draw.isAlive());

        // This writes the file the engine reads its settings from, and a second start picks up the
        // new values.
        RuntimeEnvironment.getApplication().getSharedPreferences("wallpapersettings", 0).edit()
                .putString("bodyPref", "Male Cat").putString("neckPref", "Chain").commit();
        engine = Preview.startEngine();
        assertPart(R.drawable.cat, engine.cat);
        assertPart(R.drawable.chain, engine.acc2);
    }

    @Test
    public void frameDrawsEveryLayerAtTheTime() throws Exception {
        Wallpaper.WallpaperEngine engine = Preview.startEngine();
        Bitmap frame = Preview.frame(engine);
        // The layers' top-left corner on the screen; the background's is yOffset (40) higher.
        int left = engine.screen_width / 2 - 160, top = engine.screen_height / 2 - 200;

        // The background is drawn 40 rows above the layers' top, so frame row 2 shows background
        // row 2 - (top - 40).
        assertEquals(engine.background.getPixel(2, 2 - top + 40), frame.getPixel(2, 2));
        assertEquals(engine.acc1.getPixel(160, 60), frame.getPixel(left + 160, top + 60));

        // Two frames a second apart: one shows tail1 with the eyes left, the other tail2 with them right.
        assertTailAndEyesFollowTheSecond(engine, frame, left, top);
        // Sleeps to the start of the next wall-clock second, so the second frame falls on the
        // other parity; at 12.300 s it sleeps 700 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        frame = Preview.frame(engine);
        assertTailAndEyesFollowTheSecond(engine, frame, left, top);

        // Each hand's dark bar covers the white clock face 30 px from the pivot, in its direction at
        // the time (filtering of the rotated hand may shift its colour a little).
        double minute = Math.toRadians(engine.cal.get(Calendar.MINUTE) * 6);
        // Six degrees a minute and thirty an hour; HOUR_OF_DAY 14 gives 420 degrees, the same
        // direction as 60, since sin and cos wrap. The pivot is at layer point (160, 270), so
        // minute 15 (90 degrees) is checked at (left + 190, top + 270).
        double hour = Math.toRadians(engine.cal.get(Calendar.HOUR_OF_DAY) * 30);
        for (double angle : new double[] {minute, hour}) {
            // Red below 64 counts as dark, so a hand pixel passes even if filtering has changed
            // its colour a little.
            assertTrue(Color.red(frame.getPixel(left + 160 + (int) Math.round(30 * Math.sin(angle)),
                    top + 270 - (int) Math.round(30 * Math.cos(angle)))) < 64);
        }
    }

    @Test
    public void overlayShowsOnlyAfterTwoHours() {
        Wallpaper.WallpaperEngine engine = Preview.startEngine();
        int plain = Preview.frame(engine).getPixel(2, 2);
        // Exactly two hours on leaves pixel (2,2) unchanged, and one millisecond more changes it,
        // so the overlay needs strictly more than two hours.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertEquals(plain, Preview.frame(engine).getPixel(2, 2));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(plain == Preview.frame(engine).getPixel(2, 2));
    }

    @Test
    public void pickerListsTheWallpaperWithItsSettingsAndDescription() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA is needed for the WallpaperInfo constructor to read the service's
        // wallpaper metadata, which it parses and throws on if missing.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, services.get(0).serviceInfo.permission);
        WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(), services.get(0));
        assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.description),
                info.loadDescription(pm).toString());
    }

    @Test
    public void teardownStopsDrawingAndRecyclesAndMoveClearsTouch() throws Exception {
        Wallpaper.WallpaperEngine engine = Preview.startEngine();
        Preview.frame(engine);
        // Destroying the surface clears mVisible. onDestroy then stops the draw thread and
        // recycles the parts; acc2 and acc3 are left out because they are null under the default
        // settings.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(false, field(engine, "mVisible"));
        engine.onDestroy();
        assertFalse(engine.draw.isAlive());
        for (Bitmap bitmap : new Bitmap[] {engine.background, engine.cat, engine.clock, engine.clockhand,
                engine.eyes, engine.acc1, engine.tail1, engine.tail2}) {
            assertTrue(bitmap.isRecycled());
        }

        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Touch is
        // still tracked after onDestroy: DOWN stores the point and MOVE resets both coordinates to
        // -1.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        assertEquals(12f, field(engine, "mTouchX"));
        assertEquals(34f, field(engine, "mTouchY"));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 56, 78, 0));
        assertEquals(-1f, field(engine, "mTouchX"));
        assertEquals(-1f, field(engine, "mTouchY"));
    }

    private static void assertTailAndEyesFollowTheSecond(Wallpaper.WallpaperEngine engine, Bitmap frame,
            int left, int top) {
        // On an even second tail is tail1, drawn on the left; on an odd one it is tail2, on the
        // right. tailY works out to top + 290. The eye colour is checked 50 px either side of the
        // layer's centre column 160.
        boolean even = engine.cal.get(Calendar.SECOND) % 2 == 0;
        assertEquals(even ? engine.tail1 : engine.tail2, engine.tail);
        int tailColor = engine.tail1.getPixel(30, 50), tailY = engine.screen_height / 2 + 40 + 50;
        assertEquals(even, frame.getPixel(left + 30, tailY) == tailColor);
        assertEquals(!even, frame.getPixel(left + 290, tailY) == tailColor);
        int eyeColor = engine.eyes.getPixel(160, 132);
        assertEquals(even, frame.getPixel(left + 110, top + 132) == eyeColor);
        assertEquals(!even, frame.getPixel(left + 210, top + 132) == eyeColor);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so mVisible, mTouchX and mTouchY must
        // be declared on the engine class itself and not on a superclass.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
