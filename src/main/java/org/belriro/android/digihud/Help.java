/*
 * Shows the help text in a WebView and applies the app's saved screen brightness. Both are applied
 * in onResume, so returning to the screen applies them again; onPause, onStart and onStop only
 * call through to the base class.
 */
package org.belriro.android.digihud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ScrollView;

import utils.ToastHelper;

public class Help extends Activity 
{
     @Override
     protected void onCreate( Bundle savedInstanceState )
     {
          super.onCreate( savedInstanceState );
          setContentView( R.layout.help );
     }
     
     
    @Override
    protected void onResume( )
    {
         super.onResume( );
         final ScrollView scrollView = findViewById( R.id.scrollViewHelp );
         // Nothing is loaded or shown if the layout has no scroll view with this id.
         if ( null != scrollView ) {
              SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );
              boolean useDeviceBrightness = sharedPrefs.getBoolean( "mUseDeviceBrightness", false );
              float brightness = sharedPrefs.getFloat( "mBrightness", 0.75f );
              try {
                   // Set brightness
                   WindowManager.LayoutParams lp = getWindow( ).getAttributes( );
                   // When the device brightness setting is chosen, the attributes are written back
                   // unchanged and the system level stays in effect; the stored level defaults to
                   // 0.75.
                   if ( ! useDeviceBrightness ) {
                        lp.screenBrightness = brightness;
                   }
                   getWindow( ).setAttributes( lp );
              }
              catch ( Exception ignored ) {}
              
              try {
                   final WebView helpText = findViewById( R.id.helpText );
                   if ( null != helpText ) {
                       helpText.setBackgroundColor( Color.BLACK );
                       // A null base URL with UTF-8 encoding loads the HTML string resource
                       // directly.
                       helpText.loadDataWithBaseURL( null, getString( R.string.helpBody ), "text/html", "UTF-8", null );
                   }
              }
              catch ( Exception e ) {
                   ToastHelper.showToast( this, R.string.helpOpeningError );
                   // On a load failure the toast gets two seconds before the activity finishes
                   // itself.
                   new Handler().postDelayed( this::finish, 2000 );
              }
                   scrollView.setVisibility( View.VISIBLE );
         }
    }
     
     
     @Override
     protected void onPause( )
     {
          super.onPause( );
     }
     
     
     @Override
     protected void onStart( )
     {
          super.onStart( );
     }
     
     
     @Override
     protected void onStop( )
     {
          super.onStop( );
     }
}
