/*
 * Hosts the settings screen. The activity puts one preference fragment, built from the preferences
 * XML resource, in place of its content view.
 */
package org.belriro.android.digihud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class Preferences extends AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        getSupportFragmentManager( )
                .beginTransaction( )
                .replace( android.R.id.content, new SettingsFragment( ) )
                .commit( );
    }
    
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
            setPreferencesFromResource( R.xml.preferences, rootKey );
        }
    }

}
