/*
 * Hosts the wallpaper's settings screen: it points the preference manager at the private file the
 * engine listens to, builds the preference entries from XML and sets an extra layout. showContent
 * opens a market details page through an ACTION_VIEW intent.
 */
package com.prinodor.wallpaper.tictoc.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

public class WallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        
        // Must come before addPreferencesFromResource, so the inflated entries read and write the
        // "wallpapersettings" file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("wallpapersettings");
        addPreferencesFromResource(R.xml.wallpaper_settings);

        
        getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
        
        setContentView(R.layout.additional_preferences);
        
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}
	
	public void showContent(View view){


		Uri uri = Uri.parse("market://details?id=com.prinodor.wallpaper.tictoc");
        Intent it  = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(it);
        
		
	}
}
