/*
 * Shows the preferences declared in R.xml.settings; PreferenceActivity writes each choice to the
 * default SharedPreferences itself, so nothing here reads or stores them.
 */
package pl.oblevia.fluffyball.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen: writes prefColor, prefHeaddress and volume, which
 * FluffyBallWallpaperService reads each time it is shown.
 */
public class FluffyBallSettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
