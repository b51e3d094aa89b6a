package org.belriro.android.digihud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import utils.GpsUtils;
import overlay.NavUtils;

/**
 * Entry point with no UI of its own. It asks for fine location, then shows the window or sends the
 * user to grant the overlay permission.
 */
public class FloatingWindowLauncherActivity extends Activity {

        @Override
        @SuppressLint("InlinedApi")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Use this to start the service that provides the floating window

            if(!GpsUtils.hasLocationPermission(this)){
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }

            // Without overlay permission the window cannot show yet, so the settings screen opens
            // with request code 2.
            if (!Settings.canDrawOverlays(this)) {
                // Opens up Settings so that the user can grant the overlay permission
                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 2);
            }
            else{
                NavUtils.show(this, FloatingWindow.class);
                // Nothing is left to wait for, so this activity closes at once.
                finish();
            }
        }


  @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the overlay settings launch; if permission is still denied,
        // nothing is shown. Either way this activity closes.
        if (requestCode == 2) {
            if (Settings.canDrawOverlays(this)) {
                // returned from the overlay permission settings with the permission granted
                NavUtils.show(this, FloatingWindow.class);
            }
            finish();
        }
    }
}
