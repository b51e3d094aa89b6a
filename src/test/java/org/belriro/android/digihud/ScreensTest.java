/*
 * Robolectric tests that build the settings, legacy settings and help activities against shared
 * preferences and check what each reads or writes. They check that clicking a checkbox writes its
 * key, that a stored brightness reaches the window attributes, and that help loads its text
 * resource into a WebView. Each test writes preferences before building the activity.
 */
package org.belriro.android.digihud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The settings and help screens the menu opens.
 */
public class ScreensTest extends AppTestBase
{
    // Preferences

    @Test
    public void preferencesScreenStoresWhatTheMainScreenReads( )
    {
        Preferences screen = Robolectric.buildActivity( Preferences.class ).setup( ).get( );
        idle( );
        PreferenceFragmentCompat fragment = ( PreferenceFragmentCompat ) screen.getSupportFragmentManager( )
                .findFragmentById( android.R.id.content );
        CheckBoxPreference clock = fragment.findPreference( "showClockPref" );
        assertNotNull( fragment.findPreference( "defineSatelliteIcon" ) );
        clock.performClick( );
        // With true as the default, this passes only if the click wrote false, so the clock
        // checkbox must have started checked.
        assertFalse( prefs.getBoolean( "showClockPref", true ) );
    }

    // SetPreferences

    @Test
    public void setPreferencesShowsTheSameSettingsAtTheStoredBrightness( )
    {
        // commit writes synchronously, so the value is stored before setup reads it.
        prefs.edit( ).putFloat( "mBrightness", 0.4f ).commit( );
        SetPreferences screen = Robolectric.buildActivity( SetPreferences.class ).setup( ).get( );
        idle( );
        assertEquals( 0.4f, screen.getWindow( ).getAttributes( ).screenBrightness, 0f );
        // This screen uses the framework PreferenceFragment, so it is found through
        // getFragmentManager rather than the support manager.
        android.preference.PreferenceFragment fragment = ( android.preference.PreferenceFragment )
                screen.getFragmentManager( ).findFragmentById( android.R.id.content );
        assertNotNull( fragment.findPreference( "showTripPref" ) );
    }

    // Help

    @Test
    public void helpShowsTheHelpTextAtTheStoredBrightnessUnlessTheDeviceOneIsUsed( )
    {
        prefs.edit( ).putFloat( "mBrightness", 0.3f ).commit( );
        Activity help = Robolectric.buildActivity( Help.class ).setup( ).get( );
        WebView text = help.findViewById( R.id.helpText );
        // The shadow records the last loadDataWithBaseURL call, so this checks that the resource
        // text was passed in unchanged.
        assertEquals( app.getString( R.string.helpBody ), shadowOf( text ).getLastLoadDataWithBaseURL( ).data );
        assertEquals( View.VISIBLE, help.findViewById( R.id.scrollViewHelp ).getVisibility( ) );
        assertEquals( 0.3f, help.getWindow( ).getAttributes( ).screenBrightness, 0f );

        // The stored 0.3 stays, yet the flag wins: -1 is BRIGHTNESS_OVERRIDE_NONE, which leaves
        // the system brightness in effect. A new activity is built so the flag is read at setup.
        prefs.edit( ).putBoolean( "mUseDeviceBrightness", true ).commit( );
        Activity deviceLit = Robolectric.buildActivity( Help.class ).setup( ).get( );
        assertEquals( -1f, deviceLit.getWindow( ).getAttributes( ).screenBrightness, 0f );
    }
}
