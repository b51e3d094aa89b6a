/*
 * Tests the floating speed window service together with the launcher, shortcut and GPS-alert
 * activities that open it. Each test opens the window through NavUtils.show and then builds and
 * runs the service that call requested, keeping its controller so the window can be closed after
 * the test. Fixes from the base class drive the three window digits and the title, and the tests
 * read the results through the service's overlay view. Some tests drag the title bar or corner
 * with real touch events to check where the window may go and how large it may grow on a 320 × 470
 * screen.
 */
package org.belriro.android.digihud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import overlay.NavUtils;
import overlayui.OverlayView;

/**
 * The floating window, its launcher, shortcut and GPS alert activities, as the app joins them:
 * NavUtils.show starts the service, which Robolectric then runs.
 */
public class FloatingWindowTest extends AppTestBase
{
    /**
     * Set only once a test has started the service, so closeWindow knows whether there is anything
     * to tear down.
     */
    private ServiceController<FloatingWindow> controller;
    private FloatingWindow service;

    @Before
    public void allowOverlays( )
    {
        // Every test starts with the overlay permission granted; the launcher test takes it away
        // itself.
        ShadowSettings.setCanDrawOverlays( true );
    }

    @After
    public void closeWindow( )
    {
        if ( null != controller ) {
            // Closes any window NavUtils still tracks before destroying the service, so no overlay
            // leaks into the next test.
            NavUtils.closeAll( app, FloatingWindow.class );
            controller.destroy( );
        }
    }

    /** Runs the service that the last NavUtils.show asked for. */
    private FloatingWindow runStartedService( )
    {
        // NavUtils.show only queues the start; the intent is read back here so the service can be
        // run with exactly that intent.
        Intent intent = shadowOf( app ).getNextStartedService( );
        assertEquals( FloatingWindow.class.getName( ), intent.getComponent( ).getClassName( ) );
        // Create then onStartCommand with flags 0 and start id 1, as the system would run a
        // freshly started service.
        controller = Robolectric.buildService( FloatingWindow.class, intent ).create( ).startCommand( 0, 1 );
        service = controller.get( );
        idle( );
        return service;
    }

    private FloatingWindow show( )
    {
        NavUtils.show( app, FloatingWindow.class );
        return runStartedService( );
    }

    private View find( int id )
    {
        return service.getOverlayView( ).findViewById( id );
    }

    private String digits( )
    {
        StringBuilder text = new StringBuilder( );
        // Hundreds, tens and ones in display order, with blank shown as a space, so 44 reads " 44"
        // and the GPS-off state reads "GP5".
        for ( int id : new int[]{ R.id.imageHundred, R.id.imageTen, R.id.imageOne } ) {
            int digit = digitOf( find( id ) );
            text.append( digit == BLANK ? " " : digit == G ? "G" : digit == P ? "P" : String.valueOf( digit ) );
        }
        return text.toString( );
    }

    private String title( )
    {
        return ( ( TextView ) find( R.id.title ) ).getText( ).toString( );
    }

    private PopupMenu dropDown( )
    {
        // Tapping the window's icon shows a popup menu, which is read back from the shadow once
        // posted work has run.
        find( R.id.overlay_icon ).performClick( );
        idle( );
        return ShadowPopupMenu.getLatestPopupMenu( );
    }

    private static void drag( View handle, float dx, float dy )
    {
        long t = SystemClock.uptimeMillis( );
        // Down at (100, 100), moved by (dx, dy) 50 ms later, then lifted there, so the handle sees
        // one drag of exactly dx by dy.
        handle.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, 100, 0 ) );
        handle.dispatchTouchEvent( MotionEvent.obtain( t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0 ) );
        handle.dispatchTouchEvent( MotionEvent.obtain( t, t + 60, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0 ) );
        idle( );
    }

    // The floating window

    @Test
    public void fixesRedrawTheDigitsAndTheTitleWhileANotificationStays( )
    {
        show( );
        assertTrue( service.isWindowShown( ) );
        fix( 0, 20.1f );
        // 20.1 m/s × 2.2369 = 44.96 mph, and the window drops the fraction to show 44.
        fix( 30, 20.1f );
        // The hundreds place is blank below 100, so the string starts with a space.
        assertEquals( " 44", digits( ) );
        assertEquals( "DigiHUD running", title( ) );
        fix( 30, 50f ); // 111.8 mph
        assertEquals( "111", digits( ) );
        fix( 30, 47.5f ); // 106.3 mph
        assertEquals( "106", digits( ) );
        // The foreground notification is posted when the service starts and is still in place
        // after several fixes.
        Notification running = shadowOf( service ).getLastForegroundNotification( );
        assertEquals( "DigiHUD running", shadowOf( running ).getContentTitle( ).toString( ) );
        assertEquals( R.drawable.ic_bw_logo_sil, running.getSmallIcon( ).getResId( ) );
    }

    @Test
    public void gnssStatusColoursTheTitle( )
    {
        show( );
        GnssStatus.Builder status = new GnssStatus.Builder( );
        for ( int sv = 1; sv <= 3; sv++ ) {
            // Three GPS satellites at C/N0 32 dB-Hz, each with ephemeris, almanac and used in the
            // fix.
            status.addSatellite( GnssStatus.CONSTELLATION_GPS, sv, 32f, 45f, 90f, true, true, true, false, 0f, false, 0f );
        }
        shadowOf( locationManager ).simulateGnssStatus( status.build( ) );
        idle( );
        // With this signal the title turns the yellow-green rgb(210, 255, 0).
        assertEquals( Color.rgb( 210, 255, 0 ), ( ( TextView ) find( R.id.title ) ).getCurrentTextColor( ) );
    }

    @Test
    public void dropDownPausesResumesAndOpensTheFullApp( )
    {
        show( );
        // The first fix only seeds the position; the second sets the speed shown to 44.
        fix( 0, 20f );
        fix( 30, 20f );
        PopupMenu menu = dropDown( );
        assertEquals( app.getString( R.string.FW_OpenDigiHUD ), menu.getMenu( ).getItem( 0 ).getTitle( ).toString( ) );
        assertEquals( app.getString( R.string.pausePause ), menu.getMenu( ).getItem( 1 ).getTitle( ).toString( ) );
        // Item id 1 is the pause entry, as its title checked above shows.
        menu.getMenu( ).performIdentifierAction( 1, 0 );
        fix( 100, 30f );
        assertEquals( "DigiHUD paused", title( ) );
        // While paused, the 30 m/s fix changes nothing, so the display keeps the speed it had when
        // paused.
        assertEquals( " 44", digits( ) );

        menu = dropDown( );
        assertEquals( app.getString( R.string.pauseResume ), menu.getMenu( ).getItem( 1 ).getTitle( ).toString( ) );
        // The same item now reads resume, and triggering it restarts readings.
        menu.getMenu( ).performIdentifierAction( 1, 0 );
        fix( 30, 30f );
        assertEquals( "DigiHUD running", title( ) );
        // 30 m/s × 2.2369 = 67.1 mph, shown as 67.
        assertEquals( " 67", digits( ) );

        // Item id 0 opens the full app; it starts the main activity in a new task since it comes
        // from a service.
        dropDown( ).getMenu( ).performIdentifierAction( 0, 0 );
        Intent full = shadowOf( app ).getNextStartedActivity( );
        assertEquals( DigiHUDActivity.class.getName( ), full.getComponent( ).getClassName( ) );
        assertTrue( ( full.getFlags( ) & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
        // Opening the full app also closes the window and stops the service itself.
        assertNull( service.getOverlayView( ) );
        assertTrue( shadowOf( service ).isStoppedBySelf( ) );
    }

    @Test
    public void gpsOffShowsGp5AndOpensTheAlert( )
    {
        show( );
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
        idle( );
        // With GPS off, the three digit places spell G, P and 5.
        assertEquals( "GP5", digits( ) );
        assertEquals( tint( Color.RED ), ( ( ImageView ) find( R.id.imageOne ) ).getColorFilter( ) );
        assertEquals( app.getString( R.string.gpsDisabled ), title( ) );
        // The window cannot show a dialog itself, so turning GPS off starts the alert activity.
        assertEquals( FloatingWindowAlertDialogActivity.class.getName( ),
                shadowOf( app ).getNextStartedActivity( ).getComponent( ).getClassName( ) );
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
        idle( );
        assertEquals( app.getString( R.string.gpsEnabled ), title( ) );
    }

    @Test
    public void gpsOffAtStartOpensTheAlertToo( )
    {
        // GPS is off before the service starts, so the alert must come from start-up rather than
        // from a provider change.
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
        show( );
        assertEquals( FloatingWindowAlertDialogActivity.class.getName( ),
                shadowOf( app ).getNextStartedActivity( ).getComponent( ).getClassName( ) );
    }

    @Test
    public void theLimitTintsTheDigitsAndBeeps( ) throws InterruptedException
    {
        List<MediaPlayer> players = beeps( );
        // Limit 10 m/s, about 22.4 mph; the 9 m/s fixes below show about 20 mph, which is under
        // it.
        prefs.edit( ).putBoolean( "mSpeedWarningEnabled", true ).putFloat( "mWarningSpeed", 10f ).commit( );
        show( );
        fix( 0, 9f );
        fix( 9, 9f );
        assertEquals( tint( Color.CYAN ), ( ( ImageView ) find( R.id.imageOne ) ).getColorFilter( ) );
        // no beep in the window's first 4.5 s of real time
        Thread.sleep( 4600 );
        // 12 m/s is about 26.8 mph, over the limit, so the digits turn red and the first beep
        // plays.
        fix( 12, 12f );
        assertEquals( tint( Color.RED ), ( ( ImageView ) find( R.id.imageOne ) ).getColorFilter( ) );
        assertEquals( 1, players.size( ) );
        // The player starts through posted work, so the looper must run before isPlaying is
        // checked.
        idleFor( 100 );
        assertTrue( players.get( 0 ).isPlaying( ) );
        // A second over-limit fix less than 4.5 s after the first beep must not create another
        // player.
        fix( 12, 12f );
        assertEquals( 1, players.size( ) );
    }

    @Test
    public void closeSavesTheTripsOnceCountedAndTheGeometry( )
    {
        show( );
        fix( 0, 20f );
        // 100 m in one second at 20 m/s: the odometer, trip 2 and top speed all pick this fix up.
        fix( 100, 20f );
        // Closing writes the readings and the window's geometry to preferences before the service
        // stops.
        find( R.id.overlay_close ).performClick( );
        assertNull( service.getOverlayView( ) );
        assertFalse( service.isWindowShown( ) );
        assertTrue( shadowOf( service ).isStoppedBySelf( ) );
        assertEquals( 100f, prefs.getFloat( "mOdometerReading", 0 ), 1f );
        assertEquals( 100f, prefs.getFloat( "mTripDistance2", 0 ), 1f );
        assertEquals( 20f, prefs.getFloat( "mVMax", 0 ), 0f );
        // The default window is 150 wide and placed at y 100; neither drag nor resize has changed
        // it.
        assertEquals( 150, prefs.getInt( "floatWidth", 0 ) );
        assertEquals( 100, prefs.getInt( "floatY", 0 ) );
    }

    @Test
    public void theWindowMovesAndResizesWithinTheScreen( )
    {
        show( );
        OverlayView window = service.getOverlayView( );
        // The window starts at (150, 100), so this drag leaves it at (110, 125).
        drag( find( R.id.overlay_titlebar ), -40, 25 );
        assertEquals( 110, window.getLayoutParams( ).x );
        assertEquals( 125, window.getLayoutParams( ).y );
        // An oversized drag is clamped so the 150 × 100 window stays wholly on the 320 × 470
        // screen.
        drag( find( R.id.overlay_titlebar ), 5000, 5000 );
        assertEquals( 320 - 150, window.getLayoutParams( ).x );
        assertEquals( 470 - 100, window.getLayoutParams( ).y );
        // Moved back to the top-left corner so that the resize tests below have the whole screen
        // to grow into.
        drag( find( R.id.overlay_titlebar ), -5000, -5000 );
        // growing keeps the 3:2 ratio
        drag( find( R.id.overlay_corner ), 60, 0 );
        // 60 px wider on a 150 × 100 window gives 210, and the 3:2 ratio makes the height 140.
        assertEquals( 210, window.getLayoutParams( ).width );
        assertEquals( 140, window.getLayoutParams( ).height );
        // never below 120 x 80
        drag( find( R.id.overlay_corner ), -500, -500 );
        assertEquals( 120, window.getLayoutParams( ).width );
        assertEquals( 80, window.getLayoutParams( ).height );
        // never past the screen's edge
        drag( find( R.id.overlay_corner ), 5000, 0 );
        // Width stops at the screen's 320 px even though the drag asks for far more.
        assertEquals( 320, window.getLayoutParams( ).width );
    }

    @Test
    public void aRotationBringsTheWindowBackOnTheScreen( )
    {
        show( );
        OverlayView window = service.getOverlayView( );
        // Puts the window at the bottom-right corner, (170, 370).
        drag( find( R.id.overlay_titlebar ), 5000, 5000 );
        RuntimeEnvironment.setQualifiers( "+land" );
        // Robolectric does not notify the service of the new qualifiers, so the configuration
        // change is passed in by hand.
        service.onConfigurationChanged( app.getResources( ).getConfiguration( ) );
        // 470 x 320 now: the window at y 370 lay wholly below the screen
        assertEquals( 170, window.getLayoutParams( ).x );
        // The y of 370 is pulled in to 320 − 100 = 220; x 170 plus the width 150 still fits in
        // 470, so x is unchanged.
        assertEquals( 320 - 100, window.getLayoutParams( ).y );
        // Only the position changes; the window keeps its size.
        assertEquals( 100, window.getLayoutParams( ).height );
    }

    @Test
    public void aSavedPlaceOffTheScreenComesBackOnIt( )
    {
        // A saved position far outside a 320 × 470 screen, to the right of it and above it.
        prefs.edit( ).putInt( "floatX", 900 ).putInt( "floatY", -300 ).commit( );
        show( );
        // x 900 is clamped to 320 − 150 = 170 and y −300 to 0.
        assertEquals( 320 - 150, service.getOverlayView( ).getLayoutParams( ).x );
        assertEquals( 0, service.getOverlayView( ).getLayoutParams( ).y );
    }

    @Test
    public void hideLeavesANotificationThatRestoresTheWindow( )
    {
        show( );
        fix( 0, 20f );
        fix( 30, 20f );
        find( R.id.overlay_hide ).performClick( );
        // Hiding acts through posted or delayed work, so the clock is moved on before the window
        // state is checked.
        idleFor( 1000 );
        assertFalse( service.isWindowShown( ) );
        NotificationManager notifications = ( NotificationManager ) app.getSystemService( Context.NOTIFICATION_SERVICE );
        // After hiding, the only notification left is the one offering to restore the window.
        Notification hidden = shadowOf( notifications ).getAllNotifications( ).get( 0 );
        assertEquals( "DigiHUD hidden", shadowOf( hidden ).getContentTitle( ).toString( ) );
        assertEquals( app.getString( R.string.FW_ClickToRestore ), shadowOf( hidden ).getContentText( ).toString( ) );

        // The pending intent's saved intent is sent back to the same service as a second start
        // command, as a tap on the notification would.
        Intent restore = shadowOf( hidden.contentIntent ).getSavedIntent( );
        controller.withIntent( restore ).startCommand( 0, 2 );
        idle( );
        assertTrue( service.isWindowShown( ) );
        List<Notification> shown = shadowOf( notifications ).getAllNotifications( );
        // Restoring swaps the hidden notification for the running one rather than adding a second.
        assertEquals( 1, shown.size( ) );
        assertEquals( "DigiHUD running", shadowOf( shown.get( 0 ) ).getContentTitle( ).toString( ) );
        // The speed from before hiding is still shown on the restored window.
        assertEquals( " 44", digits( ) );
    }

    // The launcher activity

    @Test
    public void launcherAsksForLocationAndTheOverlayPermissionThenShowsTheWindow( )
    {
        // Both permissions are missing, so the launcher must ask for location and send the user to
        // the overlay settings.
        shadowOf( app ).denyPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        ShadowSettings.setCanDrawOverlays( false );
        ActivityController<FloatingWindowLauncherActivity> launcher =
                Robolectric.buildActivity( FloatingWindowLauncherActivity.class ).setup( );
        ShadowActivity shadow = shadowOf( launcher.get( ) );
        assertEquals( Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission( ).requestedPermissions[ 0 ] );
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult( );
        assertEquals( Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction( ) );
        // Without the overlay permission no service is started and the launcher waits for the
        // settings result.
        assertNull( shadowOf( app ).peekNextStartedService( ) );
        assertFalse( launcher.get( ).isFinishing( ) );

        ShadowSettings.setCanDrawOverlays( true );
        // The result code does not matter: once overlays are allowed, the launcher finishes and
        // starts the service.
        shadow.receiveResult( settings.intent, Activity.RESULT_CANCELED, null );
        assertTrue( launcher.get( ).isFinishing( ) );
        // Granted before the service runs, so the window starts with location available.
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        runStartedService( );
        assertTrue( service.isWindowShown( ) );
    }

    // The shortcut

    @Test
    public void shortcutOpensTheLauncherActivity( )
    {
        Activity shortcut = Robolectric.buildActivity( FloatingWindowShortcut.class ).setup( ).get( );
        // The shortcut activity returns its result at once and finishes, without showing anything.
        assertEquals( Activity.RESULT_OK, shadowOf( shortcut ).getResultCode( ) );
        Intent result = shadowOf( shortcut ).getResultIntent( );
        Intent target = result.getParcelableExtra( Intent.EXTRA_SHORTCUT_INTENT );
        assertEquals( FloatingWindowLauncherActivity.class.getName( ), target.getComponent( ).getClassName( ) );
        assertEquals( app.getString( R.string.floating_window_shortcut_text ), result.getStringExtra( Intent.EXTRA_SHORTCUT_NAME ) );
        assertTrue( shortcut.isFinishing( ) );
    }

    // The GPS alert activity

    @Test
    public void alertTurnOnOpensTheSettingsAndShowsTheWindow( )
    {
        Activity alert = Robolectric.buildActivity( FloatingWindowAlertDialogActivity.class ).setup( ).get( );
        AlertDialog dialog = latestAlert( );
        assertEquals( app.getString( R.string.gpsDisabled ), shadowOf( dialog ).getMessage( ).toString( ) );
        // The positive button opens the system location settings, finishes the alert and starts
        // the window service.
        click( dialog, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf( alert ).getNextStartedActivity( ).getAction( ) );
        assertTrue( alert.isFinishing( ) );
        runStartedService( );
        assertTrue( service.isWindowShown( ) );
    }

    @Test
    public void alertCancelShowsTheRunningWindowAgain( )
    {
        show( );
        // Hide the window so that the cancel below has something to bring back.
        find( R.id.overlay_hide ).performClick( );
        idleFor( 1000 );
        Activity alert = Robolectric.buildActivity( FloatingWindowAlertDialogActivity.class ).setup( ).get( );
        // Cancel starts no activity; it only shows the running window again.
        click( latestAlert( ), AlertDialog.BUTTON_NEGATIVE );
        assertTrue( alert.isFinishing( ) );
        assertNull( shadowOf( alert ).getNextStartedActivity( ) );
        assertTrue( service.isWindowShown( ) );
    }
}
