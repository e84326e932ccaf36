/*
 * Checks that settings reach the running engine by two routes: choices made through the activity's
 * ListPreferences, and strings written straight into the engine's SharedPreferences. Each test
 * first gets a started engine from Preview.startEngine, then changes a setting and reads the
 * engine's fields. assertPart from WallpaperTest compares a loaded part with its decoded drawable.
 * The last test clicks the activity's extra button and inspects the Intent that Robolectric
 * recorded.
 */
package com.prinodor.wallpaper.tictoc.free;

import static com.prinodor.wallpaper.tictoc.free.WallpaperTest.assertPart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen: its choices dress the running wallpaper, and its button opens the store page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSettingsTest {

    @Test
    public void choicesOnTheScreenReachTheEngineAndTheNextFrame() {
        // The engine is started before the activity, so it already exists when the list values
        // change.
        Wallpaper.WallpaperEngine engine = Preview.startEngine();
        WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);
        ((ListPreference) settings.findPreference("backgroundPref")).setValue("Background 3");
        ((ListPreference) settings.findPreference("facePref")).setValue("Mustache");
        // Runs any main-thread work posted by the preference changes before the engine's fields
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.background3, engine.backgroundPref);
        assertPart(R.drawable.hair2, engine.acc3);
        // The expected background is decoded through the engine's own loadBitmap as RGB_565, so
        // its pixel format matches what the frame drew; pixel (2,2) of the frame must come from
        // the background.
        Bitmap background3 = engine.loadBitmap(engine.res.getDrawable(R.drawable.background3),
                Bitmap.Config.RGB_565);
        assertEquals(background3.getPixel(2, 2), Preview.frame(engine).getPixel(2, 2));
    }

    @Test
    public void eachChoiceGivesItsPart() {
        Wallpaper.WallpaperEngine engine = Preview.startEngine();
        // Writing to the engine's own preferences leaves the activity out, so this test covers
        // only the mapping from a saved string to a part.
        SharedPreferences preferences = engine.preferences;

        // A value of "None" empties a slot to null. Each other value loads one drawable, and the
        // drawable's name need not match the value: "Whiskers" gives hair1 and "Bow" gives
        // necklace.
        save(preferences, "headPref", "None");
        assertNull(engine.acc1);
        save(preferences, "headPref", "Cap");
        assertPart(R.drawable.hat, engine.acc1);

        save(preferences, "facePref", "Whiskers");
        assertPart(R.drawable.hair1, engine.acc3);
        save(preferences, "facePref", "Mustache");
        assertPart(R.drawable.hair2, engine.acc3);
        save(preferences, "facePref", "None");
        assertNull(engine.acc3);

        save(preferences, "neckPref", "Chain");
        assertPart(R.drawable.chain, engine.acc2);
        save(preferences, "neckPref", "Bow");
        assertPart(R.drawable.necklace, engine.acc2);
        save(preferences, "neckPref", "None");
        assertNull(engine.acc2);

        save(preferences, "bodyPref", "Male Cat");
        assertPart(R.drawable.cat, engine.cat);
        save(preferences, "bodyPref", "Female Cat");
        assertPart(R.drawable.catlashes, engine.cat);

        save(preferences, "backgroundPref", "Background 2");
        assertEquals(R.drawable.background2, engine.backgroundPref);
        // An unknown value leaves the previous background (background2) in place rather than
        // clearing it.
        save(preferences, "backgroundPref", "Background 9");
        assertEquals(R.drawable.background2, engine.backgroundPref);
    }

    @Test
    public void fullVersionButtonOpensTheStorePage() {
        WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);
        ((ViewGroup) settings.getListView().getParent()).getChildAt(1).performClick();

        // Robolectric records the Intent given to startActivity instead of launching anything, and
        // this call returns it.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.prinodor.wallpaper.tictoc"), started.getData());
    }

    private static void save(SharedPreferences preferences, String key, String value) {
        // commit writes before it returns, so the assertion that follows sees the engine's
        // response to the change.
        preferences.edit().putString(key, value).commit();
    }
}
