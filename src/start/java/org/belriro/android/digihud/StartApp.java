package org.belriro.android.digihud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import overlay.NavUtils;

/**
 * The host's part of starting the app in Robolectric: it opens the main screen as the launcher
 * does (or, with -Dstart=window, the floating window through its launcher activity), answers the
 * first-run dialogs and the permission prompts as a user would, feeds the GPS fixes of the file
 * named by -Dfixes ("latitude longitude speed-in-m/s" a line) through the LocationManager, lets
 * the clock tick and writes a screenshot under target/.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp
{
    @Test
    public void start( ) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication( );
        LocationManager locationManager = ( LocationManager ) app.getSystemService( Context.LOCATION_SERVICE );
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        View screen;
        String name;
        if ( "window".equals( System.getProperty( "start" ) ) ) {
            ShadowSettings.setCanDrawOverlays( true );
            Robolectric.buildActivity( FloatingWindowLauncherActivity.class ).setup( );
            Intent show = shadowOf( app ).getNextStartedService( );
            FloatingWindow window = Robolectric.buildService( FloatingWindow.class, show ).create( ).get( );
            window.onStartCommand( show, 0, 1 );
            feedFixes( locationManager );
            screen = window.getOverlayView( );
            name = "window";
        }
        else {
            shadowOf( app ).denyPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
            DigiHUDActivity activity = Robolectric.buildActivity( DigiHUDActivity.class ).setup( ).get( );
            clickPositive( ); // the disclaimer
            clickPositive( ); // what's new
            shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
            activity.onRequestPermissionsResult( 1, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    new int[]{ PackageManager.PERMISSION_GRANTED } );
            feedFixes( locationManager );
            screen = activity.getWindow( ).getDecorView( );
            name = "main";
        }
        Bitmap shot = Bitmap.createBitmap( screen.getWidth( ), screen.getHeight( ), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( shot ) );
        File file = new File( "target", "digihud-" + name + ".png" ).getAbsoluteFile( );
        try ( FileOutputStream out = new FileOutputStream( file ) ) {
            shot.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "Screenshot: " + file );
    }

    private static void clickPositive( )
    {
        shadowOf( Looper.getMainLooper( ) ).idle( );
        ShadowAlertDialog.getLatestAlertDialog( ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick( );
        shadowOf( Looper.getMainLooper( ) ).idle( );
    }

    private static void feedFixes( LocationManager locationManager ) throws Exception
    {
        List<String> lines = Files.readAllLines( Paths.get( System.getProperty( "fixes", "src/start/fixes.txt" ) ) );
        long time = System.currentTimeMillis( );
        for ( String line : lines ) {
            String[] parts = line.trim( ).split( "\\s+" );
            if ( parts.length < 3 ) {
                continue;
            }
            Location fix = new Location( LocationManager.GPS_PROVIDER );
            fix.setLatitude( Double.parseDouble( parts[ 0 ] ) );
            fix.setLongitude( Double.parseDouble( parts[ 1 ] ) );
            fix.setSpeed( Float.parseFloat( parts[ 2 ] ) );
            // a second passes between fixes, as the receiver's minimum interval wants
            shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofSeconds( 1 ) );
            fix.setTime( time += 1000 );
            fix.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos( ) );
            shadowOf( locationManager ).simulateLocation( fix );
            shadowOf( Looper.getMainLooper( ) ).idle( );
        }
        // a clock tick or two, then a frame to lay the views out
        Thread.sleep( 1500 );
        shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofMillis( 100 ) );
    }
}
