package org.belriro.android.digihud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FloatingWindowShortcut extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		Intent shortcutIntent;
		Intent myIntent;
		String shortcutName;
		Intent.ShortcutIconResource iconResource;

		// Create the container for the shortcut Intent
		shortcutIntent = new Intent();
        // Set the name of the shortcut
		shortcutName = getResources().getString(R.string.floating_window_shortcut_text);

		// Specify the intent we actually want to launch, and connect this IntentShortCut
		// with that intent
		myIntent = new Intent(FloatingWindowShortcut.this, FloatingWindowLauncherActivity.class);
		// The launcher fires this inner intent when the shortcut is tapped, so it opens
		// FloatingWindowLauncherActivity rather than this activity.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
		
		// Turn on the name of the shortcut for it to display in the icon on the Home screen
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		
		// Set the shortcut icon
		iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		// fromContext pairs this package with the drawable id so the launcher can load the icon
		// from this app's resources.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// Set the result to complete the creation of the shortcut and finish the activity
		setResult(RESULT_OK, shortcutIntent);
		// The result must be set before finishing; this activity shows no UI.
		finish();
	}
}
