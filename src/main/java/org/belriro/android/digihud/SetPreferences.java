/*
 * Settings screen that applies the saved brightness to its own window, then shows the preference
 * list from the preferences XML resource inside a fragment. On a configuration change it
 * relaunches itself with the same intent and closes the old instance.
 */
package org.belriro.android.digihud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

/**
 * Activity for changing the application's user preferences.
 */
public class SetPreferences extends PreferenceActivity
{
    /**
	 * A fragment wrapper for user preferences.
	 */
    @TargetApi(11)
    public static class PreferencesFragment extends PreferenceFragment
    {
        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            // Builds the preference list from the XML resource; each entry reads and writes the
            // default shared preferences.
            addPreferencesFromResource( R.xml.preferences );
        }
    }
    private void showPreferencesFragment()
    {
        // Replacing the root content view makes the fragment fill the whole activity.
        getFragmentManager().beginTransaction().replace( android.R.id.content, new PreferencesFragment() ).commit();
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
    
       // restart the activity
       startActivity( getIntent() );
       // Finishing after the restart leaves only the new instance on the back stack.
       finish();
    }

    
    @SuppressLint("NewApi")
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    
        // set the window's brightness unless the device's brightness is used
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
       
        final boolean useDeviceBrightness = sharedPref.getBoolean("mUseDeviceBrightness", false);
        // Defaults apply when a key was never saved: device brightness off and 0.75 of full window
        // brightness.
        final float   brightness         = sharedPref.getFloat("mBrightness", 0.75F);
    
        try
        {
           final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
           if (!useDeviceBrightness)
           {
              layoutParams.screenBrightness = brightness;
           }
           // Changed layout params take effect only once they are set back on the window.
           getWindow().setAttributes(layoutParams);

        }
        catch (Exception e)
        {
           // brightness is optional; failures are ignored
        }
    
        // Runs after the brightness block, so the preferences appear even when brightness fails.
        showPreferencesFragment();
    }
}
