/*
 * Tests the main speed screen by acting as a user would: launching it, feeding GPS fixes and GNSS
 * status through the shadow LocationManager, tapping, long-pressing and swiping views, and using
 * its options menu and dialogs. The activity keeps readings and colour and mode in static fields,
 * so resetScreenState clears them before each test, and closeScreen tears the activity down
 * afterwards. Readings are checked by decoding the digit images of each field; saved values are
 * checked in preferences, mostly after pause, which is when the activity writes them. Some tests
 * stop the clock thread so they can tick the clock by hand, and some sleep in real time because
 * the speed warning's beep timing uses the wall clock rather than the looper clock.
 */
package org.belriro.android.digihud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.belriro.android.mynp.NumberPicker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * The main screen's jobs, each run as its user runs it: launching, GPS fixes and status through
 * the LocationManager, taps, long presses, swipes, menus and dialogs.
 */
public class MainScreenTest extends AppTestBase
{
    /**
     * The dim shade that paused digits alternate with full cyan on each clock tick.
     */
    private static final int CYAN_DIM = Color.rgb( 0, 76, 76 );
    private ActivityController<DigiHUDActivity> controller;
    private DigiHUDActivity activity;

    @Before
    public void resetScreenState( )
    {
        // The screen keeps its readings in static fields, which outlive a test in the same JVM.
        for ( String field : new String[]{ "tripDistance", "tripDistance2", "tripDistance3", "currentSpeed",
                "averageSpeed", "maxSpeed", "bearing" } ) {
            // Every trip, speed and bearing field is set back to zero so that each test starts
            // from the same readings.
            ReflectionHelpers.setStaticField( DigiHUDActivity.class, field, 0f );
        }
        // Trip 1 is the trip shown on the counter at start.
        ReflectionHelpers.setStaticField( DigiHUDActivity.class, "tripId", 1 );
        DigiHUDActivity.filterColour = Color.CYAN;
        DigiHUDActivity.hudMode = false;
    }

    @After
    public void closeScreen( )
    {
        if ( null != controller ) {
            // Each lifecycle step in order, so the activity saves its state and releases the
            // location listener before the next test.
            controller.pause( ).stop( ).destroy( );
        }
    }

    /** Opens the screen of a user who has accepted the disclaimer and seen what's new. */
    private DigiHUDActivity launch( )
    {
        // These two preferences skip the first-run disclaimer and what's-new dialogs, so tests
        // start at the live readout.
        prefs.edit( ).putBoolean( "hasAcceptedGDPRDisclaimer", true ).putLong( "lastRunVersionCode", 1 ).commit( );
        return start( );
    }

    private DigiHUDActivity start( )
    {
        // setup runs create, start, postCreate, resume and the first layout, as a real launch
        // does.
        controller = Robolectric.buildActivity( DigiHUDActivity.class ).setup( );
        activity = controller.get( );
        idle( );
        return activity;
    }

    /** Stops the once-a-second clock thread so that the test ticks the clock itself. */
    private void stopClockThread( ) throws InterruptedException
    {
        // Interrupting the thread ends its loop; join waits until it has really stopped before the
        // test takes over the ticks.
        Thread clock = ReflectionHelpers.getField( activity, "clockThread" );
        clock.interrupt( );
        clock.join( );
        idle( ); // a tick it posted before it stopped
    }

    private void tick( )
    {
        // One clock tick by hand, the same call the clock thread makes once a second.
        activity.updateClockOnUiThread( );
        idle( );
    }

    private ImageView view( int id )
    {
        return activity.findViewById( id );
    }

    private String speed( )
    {
        // Tens then ones, so for example 44 mph reads "44", and a blank tens place with a 0 reads
        // "-10" because BLANK is −1.
        return "" + digitOf( view( R.id.imageTen ) ) + digitOf( view( R.id.imageOne ) );
    }

    private String digits( int... ids )
    {
        StringBuilder text = new StringBuilder( );
        for ( int id : ids ) {
            int digit = digitOf( view( id ) );
            // Blank places print as a space; G and P never appear in these fields.
            text.append( digit == BLANK ? " " : String.valueOf( digit ) );
        }
        return text.toString( );
    }

    private String average( )
    {
        // Hundreds through hundredths, so 44.96 mph reads " 4496" with the blank hundreds shown as
        // a space.
        return digits( R.id.vAveHundred, R.id.vAveTen, R.id.vAveOne, R.id.vAveTenth, R.id.vAveHundredth );
    }

    private String max( )
    {
        return digits( R.id.vMaxHundred, R.id.vMaxTen, R.id.vMaxOne, R.id.vMaxTenth, R.id.vMaxHundredth );
    }

    private String trip( )
    {
        // Thousands through hundredths of the current trip in the current unit, so 1.00 mile reads
        // "   100".
        return digits( R.id.tThousand, R.id.tHundred, R.id.tTen, R.id.tOne, R.id.tTenth, R.id.tHundredth );
    }

    /** The window's state of its options menu panel, null before it first opens. */
    private Object optionsPanel( )
    {
        // Feature 0 is the options panel; false asks the window not to create a panel state when
        // none exists yet.
        return ReflectionHelpers.callInstanceMethod( activity.getWindow( ), "getPanelState",
                ClassParameter.from( int.class, 0 ), ClassParameter.from( boolean.class, false ) );
    }

    /** The options menu the window shows, or null when it is closed. */
    private Menu optionsMenu( )
    {
        Object panel = optionsPanel( );
        // A panel that exists but is closed counts as no menu, so tests can tell that a tap did
        // not open it.
        return null != panel && ( boolean ) ReflectionHelpers.getField( panel, "isOpen" )
                ? ReflectionHelpers.getField( panel, "menu" ) : null;
    }

    /** Taps the screen, then the menu item. */
    private void menu( int itemId )
    {
        Object panel = optionsPanel( );
        if ( null != panel ) {
            // Robolectric shows a closed menu panel again only when it is rebuilt.
            ReflectionHelpers.setField( panel, "refreshDecorView", true );
        }
        // A tap on the main container opens the options menu, the same way a user reaches it.
        activity.findViewById( R.id.Container ).performClick( );
        idle( );
        // Throws NullPointerException if the tap failed to open the menu.
        optionsMenu( ).performIdentifierAction( itemId, 0 );
        idle( );
    }

    private void gnss( float cn0, int used )
    {
        GnssStatus.Builder status = new GnssStatus.Builder( );
        for ( int sv = 1; sv <= 4; sv++ ) {
            // Four GPS satellites of the same C/N0, the first used ones flagged as in the fix;
            // used 0 means none is used.
            status.addSatellite( GnssStatus.CONSTELLATION_GPS, sv, cn0, 45f, 90f, true, true, sv <= used,
                    false, 0f, false, 0f );
        }
        shadowOf( locationManager ).simulateGnssStatus( status.build( ) );
        idle( );
    }

    // Start-up chain

    @Test
    public void firstRunShowsDisclaimerThenWhatsNewThenAsksForLocation( )
    {
        // Without the permission, the screen must ask for it once the start-up dialogs are
        // dismissed.
        shadowOf( app ).denyPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        start( );
        AlertDialog disclaimer = latestAlert( );
        assertTrue( disclaimer.isShowing( ) );
        click( disclaimer, AlertDialog.BUTTON_POSITIVE );
        assertTrue( prefs.getBoolean( "hasAcceptedGDPRDisclaimer", false ) );
        AlertDialog whatsNew = latestAlert( );
        assertNotSame( disclaimer, whatsNew );
        assertTrue( whatsNew.isShowing( ) );
        // Accepting the disclaimer records the current version code before what's new is shown.
        assertEquals( 1L, prefs.getLong( "lastRunVersionCode", 0 ) );
        click( whatsNew, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf( activity ).getLastRequestedPermission( ).requestedPermissions[ 0 ] );
        // Nothing asks for GPS updates while permission is missing.
        assertTrue( shadowOf( locationManager ).getLocationRequests( LocationManager.GPS_PROVIDER ).isEmpty( ) );

        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        // The request code 1 and the granted result are delivered by hand, since Robolectric does
        // not answer permission requests.
        activity.onRequestPermissionsResult( 1, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                new int[]{ PackageManager.PERMISSION_GRANTED } );
        // Once granted, the screen registers for GPS updates without being restarted.
        assertFalse( shadowOf( locationManager ).getLocationRequests( LocationManager.GPS_PROVIDER ).isEmpty( ) );
    }

    @Test
    public void exitOnTheDisclaimerFinishesAndALaterRunShowsNoDialog( )
    {
        start( );
        click( latestAlert( ), AlertDialog.BUTTON_NEGATIVE );
        assertTrue( activity.isFinishing( ) );
        assertFalse( prefs.getBoolean( "hasAcceptedGDPRDisclaimer", false ) );
        // Torn down by hand here; closeScreen later acts on the second activity that launch
        // builds.
        controller.pause( ).stop( ).destroy( );

        // Clears the dialogs recorded so far, so a null below shows that the second run opened
        // none.
        ShadowDialog.reset( );
        launch( );
        assertNull( ShadowDialog.getLatestDialog( ) );
        assertFalse( shadowOf( locationManager ).getLocationRequests( LocationManager.GPS_PROVIDER ).isEmpty( ) );
    }

    @Test
    public void theRationaleAsksForLocationOnlyWhenConfirmed( )
    {
        shadowOf( app ).denyPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
        // With the rationale flag set, the screen explains first and asks for permission only on
        // confirm.
        shadowOf( app.getPackageManager( ) ).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true );
        launch( );
        AlertDialog rationale = latestAlert( );
        assertEquals( app.getString( R.string.permission_Dialog_Message ),
                shadowOf( rationale ).getMessage( ).toString( ) );
        // No permission request is made while the rationale is on screen.
        assertNull( shadowOf( activity ).getLastRequestedPermission( ) );
        click( rationale, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf( activity ).getLastRequestedPermission( ).requestedPermissions[ 0 ] );
    }

    // Live readout

    @Test
    public void fixesDriveSpeedTripAverageTopSpeedAndOdometer( )
    {
        launch( );
        fix( 0, 20.1f );
        // the first fix only seeds
        assertEquals( BLANK + "0", speed( ) );
        fix( 30, 20.1f );
        // 20.1 m/s is 44.96 mph; 30 m in 1 s is capped at the top speed
        assertEquals( "44", speed( ) );
        // Top speed comes from the fix's own speed, 44.96 mph.
        assertEquals( " 4496", max( ) );
        // 30 m in one second is 67 mph, but the average is capped at the top speed of 44.96 mph.
        assertEquals( " 4496", average( ) );
        // 30 m is 0.0186 mile, shown truncated to 0.01.
        assertEquals( "   001", trip( ) );
        // Brings the trip to exactly one mile, 1609.344 m, now travelled at 10 m/s.
        fix( 1609.344 - 30, 10f );
        // 10 m/s × 2.2369 = 22.37 mph, shown as 22.
        assertEquals( "22", speed( ) );
        assertEquals( "   100", trip( ) );
        assertEquals( " 4496", max( ) );
        // The odometer is written to preferences on pause, and then the activity resumes for
        // closeScreen.
        controller.pause( );
        assertEquals( 1609.344f, prefs.getFloat( "mOdometerReading", 0 ), 5f );
        controller.resume( );
    }

    @Test
    public void slowFixesReachOnlyTheOdometerAndPauseStopsEverything( )
    {
        launch( );
        fix( 0, 0 );
        // Below the moving threshold, the 100 m still reach the odometer but not the trip.
        fix( 100, 0.2f ); // 0.45 mph: not moving
        assertEquals( "   000", trip( ) );
        // A tap on the reset button pauses readings.
        view( R.id.resetbutton ).performClick( );
        fix( 1000, 20f );
        // While paused, even 1000 m at 20 m/s leave the trip, the speed and the saved odometer
        // unchanged.
        assertEquals( "   000", trip( ) );
        assertEquals( BLANK + "0", speed( ) );
        controller.pause( );
        assertEquals( 100f, prefs.getFloat( "mOdometerReading", 0 ), 1f );
        // The top speed stays 0, since the only fast fix arrived while paused.
        assertEquals( 0f, prefs.getFloat( "mVMax", -1 ), 0f );
        controller.resume( );
    }

    @Test
    public void speedsOf100AndMoreShowThreeDigitsAndTheirDecimals( )
    {
        launch( );
        // The hundreds place is hidden until the speed reaches 100.
        assertEquals( View.GONE, view( R.id.imageHundred ).getVisibility( ) );
        fix( 0, 0 );
        // 55.166 m/s is 123.40 mph; the average is capped at the top speed
        fix( 60, 55.166f );
        // 60 m in one second is about 134 mph, so the average is held at the 123.40 mph top speed.
        assertEquals( "12340", average( ) );
        assertEquals( "12340", max( ) );
        assertEquals( View.VISIBLE, view( R.id.imageHundred ).getVisibility( ) );
        assertEquals( "123", digits( R.id.imageHundred, R.id.imageTen, R.id.imageOne ) );
        fix( 50, 45f ); // 100.66 mph
        // 45 m/s × 2.2369 = 100.66 mph: still three digits, with the tens at 0 rather than blank.
        assertEquals( "100", digits( R.id.imageHundred, R.id.imageTen, R.id.imageOne ) );
    }

    // Satellite icon

    @Test
    public void satelliteIconFollowsTheGnssStatusAndMockFixes( )
    {
        launch( );
        ImageView sat = view( R.id.sat );
        gnss( 40f, 3 );
        // 40 dB-Hz with satellites used gives the active icon tinted green.
        assertTrue( shows( sat, R.drawable.sat_active ) );
        assertEquals( tint( Color.rgb( 0, 255, 0 ) ), sat.getColorFilter( ) );
        gnss( 25f, 3 );
        assertEquals( tint( Color.rgb( 255, 255, 0 ) ), sat.getColorFilter( ) );
        gnss( 10f, 3 );
        assertEquals( tint( Color.rgb( 255, 0, 0 ) ), sat.getColorFilter( ) );
        // With no satellite used, the icon falls back to inactive in the display colour, whatever
        // the signal.
        gnss( 40f, 0 );
        assertTrue( shows( sat, R.drawable.sat_inactive ) );
        assertEquals( tint( Color.CYAN ), sat.getColorFilter( ) );

        // A real fix first, so the mock fix one second later comes after a known fix.
        fix( 0, 0 );
        Location mock = new Location( LocationManager.GPS_PROVIDER );
        mock.setLatitude( 51.6 );
        // A fix flagged as mock switches the icon to its mock image.
        mock.setMock( true );
        idleFor( 1000 );
        mock.setElapsedRealtimeNanos( android.os.SystemClock.elapsedRealtimeNanos( ) );
        shadowOf( locationManager ).simulateLocation( mock );
        idle( );
        assertTrue( shows( sat, R.drawable.sat_active_mock ) );
    }

    @Test
    public void satelliteIconSettingsTintOrHideIt( )
    {
        // Setting 2 keeps the icon in the display colour even with a weak signal.
        prefs.edit( ).putString( "defineSatelliteIcon", "2" ).commit( );
        launch( );
        gnss( 10f, 3 );
        assertEquals( tint( Color.CYAN ), view( R.id.sat ).getColorFilter( ) );
        controller.pause( ).stop( ).destroy( );

        prefs.edit( ).putString( "defineSatelliteIcon", "0" ).commit( );
        // Setting 0 hides the icon altogether.
        launch( );
        assertEquals( View.GONE, view( R.id.sat ).getVisibility( ) );
    }

    // GPS off

    @Test
    public void gpsOffAtStartOffersTheLocationSettings( )
    {
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
        launch( );
        // The alert's title, not its message, carries the GPS-disabled text here.
        AlertDialog alert = latestAlert( );
        assertEquals( app.getString( R.string.gpsDisabled ), shadowOf( alert ).getTitle( ).toString( ) );
        click( alert, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf( activity ).getNextStartedActivity( ).getAction( ) );
    }

    @Test
    public void losingGpsShowsGp5UntilItIsBack( )
    {
        launch( );
        fix( 0, 10f );
        fix( 10, 10f );
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
        idle( );
        // Losing the provider mid-run gives a toast rather than a dialog.
        assertEquals( app.getString( R.string.gpsDisabled ), ShadowToast.getTextOfLatestToast( ) );
        assertEquals( G, digitOf( view( R.id.imageHundred ) ) );
        // The hundreds place is made visible to hold the G even though the last speed was under
        // 100.
        assertEquals( View.VISIBLE, view( R.id.imageHundred ).getVisibility( ) );
        assertEquals( P, digitOf( view( R.id.imageTen ) ) );
        assertEquals( 5, digitOf( view( R.id.imageOne ) ) );
        assertEquals( tint( Color.RED ), view( R.id.imageOne ).getColorFilter( ) );

        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
        idle( );
        assertEquals( app.getString( R.string.gpsEnabled ), ShadowToast.getTextOfLatestToast( ) );
        // 10 m/s is 22 mph again, so the hundreds place hides and the red tint goes.
        fix( 10, 10f );
        assertEquals( "22", speed( ) );
        assertEquals( View.GONE, view( R.id.imageHundred ).getVisibility( ) );
        assertEquals( tint( Color.CYAN ), view( R.id.imageOne ).getColorFilter( ) );
    }

    // Clock

    private Bitmap clock( )
    {
        // Throws ClassCastException unless the clock view shows a BitmapDrawable.
        return ( ( BitmapDrawable ) view( R.id.clockImageView ).getDrawable( ) ).getBitmap( );
    }

    private boolean drawn( Bitmap bitmap, int fromX, int toX )
    {
        // Checks columns fromX up to but not including toX over the full height for any pixel that
        // is not fully transparent.
        for ( int x = fromX; x < toX; x++ ) {
            for ( int y = 0; y < bitmap.getHeight( ); y++ ) {
                // Only alpha is checked, so any drawn colour counts.
                if ( Color.alpha( bitmap.getPixel( x, y ) ) != 0 ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void clockBlinksItsColonAndShowsAmPmOnlyIn12Hours( ) throws Exception
    {
        // The screen reads the 12/24 hour system setting when it draws, so the setting is changed
        // before launch.
        Settings.System.putString( app.getContentResolver( ), Settings.System.TIME_12_24, "12" );
        launch( );
        // With the thread stopped, each tick below is the only one, so the colon's state
        // alternates predictably.
        stopClockThread( );
        tick( );
        Bitmap first = clock( );
        // Columns 119 to 149 hold the AM or PM marker in 12-hour mode.
        assertTrue( drawn( first, 119, 150 ) );
        tick( );
        Bitmap second = clock( );
        // the middle of the colon's upper dot: filled when shown, hollow when not
        assertNotEquals( Color.alpha( first.getPixel( 58, 12 ) ), Color.alpha( second.getPixel( 58, 12 ) ) );
        controller.pause( ).stop( ).destroy( );

        Settings.System.putString( app.getContentResolver( ), Settings.System.TIME_12_24, "24" );
        launch( );
        stopClockThread( );
        tick( );
        // In 24-hour mode nothing is drawn there.
        assertFalse( drawn( clock( ), 119, 150 ) );
    }

    @Test
    public void pausedDigitsBlinkWithTheClock( ) throws Exception
    {
        launch( );
        stopClockThread( );
        // Pausing makes the digits blink in step with the clock.
        view( R.id.resetbutton ).performClick( );
        tick( );
        // Which shade comes first depends on the tick count so far, so the test reads it and then
        // expects the other shade on the next tick.
        int first = view( R.id.imageOne ).getColorFilter( ).equals( tint( Color.CYAN ) ) ? Color.CYAN : CYAN_DIM;
        assertEquals( tint( first ), view( R.id.imageOne ).getColorFilter( ) );
        tick( );
        assertEquals( tint( first == Color.CYAN ? CYAN_DIM : Color.CYAN ), view( R.id.imageOne ).getColorFilter( ) );
    }

    // Speed unit

    @Test
    public void longPressOnTheUnitChangesItAndSavesIt( )
    {
        launch( );
        // performLongClick returns true only if a long-click listener handled the press.
        assertTrue( view( R.id.speedUnit ).performLongClick( ) );
        AlertDialog unitMenu = latestAlert( );
        // Item 0 of the unit list is kph.
        shadowOf( unitMenu ).clickOnItem( 0 ); // kph
        idle( );
        assertTrue( shows( view( R.id.speedUnit ), R.drawable.kmh ) );
        // The saved unit is the resource id of the unit's string.
        assertEquals( R.string.kph, prefs.getInt( "mSpeedUnit", 0 ) );
        fix( 0, 10f );
        fix( 10, 10f );
        // 10 m/s × 3.6 = 36 kph.
        assertEquals( "36", speed( ) );

        menu( R.id.kts );
        assertTrue( shows( view( R.id.speedUnit ), R.drawable.kts ) );
        fix( 10, 10f );
        // 10 m/s is 19.44 knots, shown as 19.
        assertEquals( "19", speed( ) );
        menu( R.id.mph );
        assertEquals( R.string.mph, prefs.getInt( "mSpeedUnit", 0 ) );
        assertTrue( shows( view( R.id.speedUnit ), R.drawable.mph ) );
    }

    // Trip counter, average, top speed, reset button

    @Test
    public void tripTapCyclesAndLongPressResetsOnlyThatTrip( )
    {
        launch( );
        fix( 0, 20f );
        // Half a mile, 804.672 m, goes onto each of the three trips.
        fix( 1609.344 / 2, 20f );
        View tripView = activity.findViewById( R.id.llTripCounter );
        // A tap moves the counter on from trip 1 to trip 2 with a toast.
        tripView.performClick( );
        assertEquals( app.getString( R.string.trip2ShowingMessage ), ShadowToast.getTextOfLatestToast( ) );
        assertTrue( shows( view( R.id.tTrip ), R.drawable.trip2 ) );
        assertTrue( tripView.performLongClick( ) );
        AlertDialog ask = latestAlert( );
        assertEquals( app.getString( R.string.trip2ResetConfirm ), shadowOf( ask ).getMessage( ).toString( ) );
        click( ask, AlertDialog.BUTTON_POSITIVE );
        assertEquals( app.getString( R.string.trip2ResetDone ), ShadowToast.getTextOfLatestToast( ) );
        fix( 0, 0 );
        // Trip 2 was reset, so it now shows 0.00.
        assertEquals( "   000", trip( ) );
        tripView.performClick( );
        assertTrue( shows( view( R.id.tTrip ), R.drawable.trip3 ) );
        fix( 0, 0 );
        // Trip 3 was not reset and still shows 0.50 mile.
        assertEquals( "   050", trip( ) );
        tripView.performClick( );
        assertEquals( app.getString( R.string.tripShowingMessage ), ShadowToast.getTextOfLatestToast( ) );
        assertTrue( shows( view( R.id.tTrip ), R.drawable.trip ) );
        fix( 0, 0 );
        // Trip 1 also keeps its 0.50 mile, so the long press reset trip 2 alone.
        assertEquals( "   050", trip( ) );
    }

    @Test
    public void longPressesResetAverageTopSpeedAndAllTrips( )
    {
        launch( );
        fix( 0, 20f );
        fix( 30, 20f );
        // Long press on the average asks for confirmation; the positive button resets it.
        activity.findViewById( R.id.llAverage ).performLongClick( );
        click( latestAlert( ), AlertDialog.BUTTON_POSITIVE );
        assertEquals( app.getString( R.string.aveResetDone ), ShadowToast.getTextOfLatestToast( ) );
        activity.findViewById( R.id.llMax ).performLongClick( );
        AlertDialog no = latestAlert( );
        // Declining the top-speed reset only closes the dialog; the top speed is reset by the
        // second long press.
        click( no, AlertDialog.BUTTON_NEGATIVE );
        assertFalse( no.isShowing( ) );
        activity.findViewById( R.id.llMax ).performLongClick( );
        click( latestAlert( ), AlertDialog.BUTTON_POSITIVE );
        fix( 0, 0 );
        assertEquals( "  000", max( ) );
        assertEquals( "  000", average( ) );
        // The trip is untouched by the average and top-speed resets and still shows 0.01 mile from
        // the 30 m.
        assertEquals( "   001", trip( ) );

        // A long press on the reset button, unlike a tap, resets every trip.
        view( R.id.resetbutton ).performLongClick( );
        click( latestAlert( ), AlertDialog.BUTTON_POSITIVE );
        assertEquals( app.getString( R.string.allResetDone ), ShadowToast.getTextOfLatestToast( ) );
        fix( 0, 0 );
        assertEquals( "   000", trip( ) );
        controller.pause( );
        assertEquals( 0f, prefs.getFloat( "mTripDistance3", -1 ), 0f );
        // The odometer is not a trip and keeps its 30 m.
        assertEquals( 30f, prefs.getFloat( "mOdometerReading", 0 ), 1f );
        controller.resume( );
    }

    @Test
    public void resetButtonTapPausesAndResumesAndSavesIt( )
    {
        launch( );
        view( R.id.resetbutton ).performClick( );
        assertEquals( app.getString( R.string.pausePaused ), ShadowToast.getTextOfLatestToast( ) );
        // The paused state is written to preferences at once, not only on pause.
        assertTrue( prefs.getBoolean( "mPaused", false ) );
        view( R.id.resetbutton ).performClick( );
        assertEquals( app.getString( R.string.pauseResumed ), ShadowToast.getTextOfLatestToast( ) );
        assertFalse( prefs.getBoolean( "mPaused", true ) );
    }

    // Options menu

    @Test
    public void tapOnTheScreenOpensTheOptionsMenu( )
    {
        launch( );
        assertNull( optionsMenu( ) );
        activity.findViewById( R.id.Container ).performClick( );
        idle( );
        Menu menu = optionsMenu( );
        assertNotNull( menu );
        // Every item the menu should offer, each checked to exist.
        for ( int id : new int[]{ R.id.DisplayPreferences, R.id.brightness, R.id.HUDMode, R.id.help, R.id.colour,
                R.id.Rotation, R.id.WindowMode, R.id.stats, R.id.kph, R.id.kts, R.id.mph, R.id.warningSpeed,
                R.id.exit, R.id.pro } ) {
            assertNotNull( menu.findItem( id ) );
        }
        // With HUD mode off, the item offers to turn it on.
        assertEquals( app.getString( R.string.screenViewHUD ), menu.findItem( R.id.HUDMode ).getTitle( ).toString( ) );
    }

    @Test
    public void menuOpensPreferencesAndHelpAndExitFinishes( )
    {
        launch( );
        menu( R.id.DisplayPreferences );
        assertEquals( Preferences.class.getName( ),
                shadowOf( activity ).getNextStartedActivity( ).getComponent( ).getClassName( ) );
        menu( R.id.help );
        assertEquals( Help.class.getName( ),
                shadowOf( activity ).getNextStartedActivity( ).getComponent( ).getClassName( ) );
        menu( R.id.exit );
        assertTrue( activity.isFinishing( ) );
    }

    @Test
    public void brightnessDialogSetsTheWindowBrightness( )
    {
        launch( );
        menu( R.id.brightness );
        Dialog dialog = ShadowDialog.getLatestDialog( );
        assertTrue( dialog instanceof BrightnessDialog );
        SeekBar slider = dialog.findViewById( R.id.brightnessSeekbar );
        // The slider starts at 7 for the default brightness.
        assertEquals( 7, slider.getProgress( ) );
        slider.setProgress( 4 );
        // setProgress from code does not mark the change as from the user, so the listener is
        // called directly with fromUser true.
        shadowOf( slider ).getOnSeekBarChangeListener( ).onProgressChanged( slider, 4, true );
        // Progress 4 of the slider becomes a window brightness of 0.4.
        assertEquals( 0.4f, activity.getWindow( ).getAttributes( ).screenBrightness, 0.001f );
        ( ( CheckBox ) dialog.findViewById( R.id.checkBox1 ) ).setChecked( true );
        ( ( CheckBox ) dialog.findViewById( R.id.checkBox1 ) ).setChecked( false );
        // Turning the checkbox on and off again leaves the brightness at 0.4.
        assertEquals( 0.4f, activity.getWindow( ).getAttributes( ).screenBrightness, 0.001f );
        dialog.findViewById( R.id.buttonClose ).performClick( );
        assertFalse( dialog.isShowing( ) );
        controller.pause( );
        // The brightness is saved to preferences on pause.
        assertEquals( 0.4f, prefs.getFloat( "mBrightness", 0 ), 0.001f );
        controller.resume( );
    }

    @Test
    public void hudModeAndRotationLockToggleFromTheMenu( )
    {
        launch( );
        menu( R.id.HUDMode );
        assertTrue( DigiHUDActivity.hudMode );
        // HUD mode also turns the button backlight off.
        assertEquals( 0f, activity.getWindow( ).getAttributes( ).buttonBrightness, 0f );
        activity.findViewById( R.id.Container ).performClick( );
        idle( );
        assertEquals( app.getString( R.string.screenViewNormal ),
                optionsMenu( ).findItem( R.id.HUDMode ).getTitle( ).toString( ) );
        // The menu is open from the tap above, so the rotation lock is triggered on it directly.
        optionsMenu( ).performIdentifierAction( R.id.Rotation, 0 );
        // Locking fixes the current orientation, so it is no longer unspecified.
        assertNotEquals( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation( ) );
        // Triggered again, the lock is released.
        menu( R.id.Rotation );
        assertEquals( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation( ) );
        controller.pause( );
        assertTrue( prefs.getBoolean( "mHUDMode", false ) );
        controller.resume( );
    }

    @Test
    public void colourMenuPicksAColourAndLongPressEditsIt( )
    {
        launch( );
        menu( R.id.colour );
        Dialog colours = ShadowDialog.getLatestDialog( );
        assertTrue( colours instanceof ColourPickerDialog );
        // A colour button picks its colour at once and closes the picker.
        colours.findViewById( R.id.buttonRed ).performClick( );
        assertFalse( colours.isShowing( ) );
        assertEquals( Color.RED, DigiHUDActivity.filterColour );
        assertEquals( tint( Color.RED ), view( R.id.imageOne ).getColorFilter( ) );

        menu( R.id.colour );
        colours = ShadowDialog.getLatestDialog( );
        // Cancel closes the picker and leaves the colour as it was.
        colours.findViewById( R.id.cancelButton ).performClick( );
        assertFalse( colours.isShowing( ) );
        assertEquals( Color.RED, DigiHUDActivity.filterColour );

        menu( R.id.colour );
        // A long press on a colour button opens the custom colour editor for that slot instead of
        // picking it.
        ShadowDialog.getLatestDialog( ).findViewById( R.id.buttonGreen ).performLongClick( );
        AlertDialog custom = latestAlert( );
        assertEquals( app.getString( R.string.ColourPickerTitle ), shadowOf( custom ).getTitle( ).toString( ) );
        // Accepting unchanged keeps green, which is saved in slot 4 and applied to the digits.
        click( custom, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Color.GREEN, DigiHUDActivity.filterColour );
        assertEquals( Color.GREEN, prefs.getInt( "mCustomColour4", 0 ) );
        assertEquals( tint( Color.GREEN ), view( R.id.imageOne ).getColorFilter( ) );
    }

    @Test
    public void windowModeAsksForTheOverlayPermissionThenOpensTheWindow( )
    {
        launch( );
        ShadowSettings.setCanDrawOverlays( false );
        menu( R.id.WindowMode );
        // Without overlay permission the screen opens its settings page for a result and stays
        // open.
        Intent settings = shadowOf( activity ).getNextStartedActivityForResult( ).intent;
        assertEquals( Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction( ) );
        assertFalse( activity.isFinishing( ) );

        ShadowSettings.setCanDrawOverlays( true );
        // With permission granted, the same item starts the floating window service and finishes
        // the screen.
        menu( R.id.WindowMode );
        assertEquals( FloatingWindow.class.getName( ),
                shadowOf( app ).getNextStartedService( ).getComponent( ).getClassName( ) );
        assertTrue( activity.isFinishing( ) );
    }

    @Test
    public void statsDialogShowsTheTotalsInTheUnit( )
    {
        launch( );
        fix( 0, 20f );
        // 1.5 miles at 20 m/s, which is 44.74 mph.
        fix( 1609.344 * 1.5, 20f );
        menu( R.id.stats );
        Dialog stats = ShadowDialog.getLatestDialog( );
        // Odometer and trip 3 are shown in miles with two decimals while the unit is mph.
        assertEquals( "1.50 mi", ( ( TextView ) stats.findViewById( R.id.odometerValue ) ).getText( ).toString( ) );
        assertEquals( "1.50 mi", ( ( TextView ) stats.findViewById( R.id.trip3Value ) ).getText( ).toString( ) );
        assertEquals( "44.74 mph", ( ( TextView ) stats.findViewById( R.id.vmaxValue ) ).getText( ).toString( ) );
        // A tap anywhere on the table closes the dialog.
        stats.findViewById( R.id.tableLayout1 ).performClick( );
        assertFalse( stats.isShowing( ) );
    }

    @Test
    public void warningSpeedDialogEditsAndSavesTheLimit( )
    {
        launch( );
        menu( R.id.warningSpeed );
        Dialog dialog = ShadowDialog.getLatestDialog( );
        NumberPicker hundreds = dialog.findViewById( R.id.numberPicker1 );
        NumberPicker tens = dialog.findViewById( R.id.numberPicker2 );
        NumberPicker units = dialog.findViewById( R.id.numberPicker3 );
        // the default 31.29 m/s is 70 mph
        assertEquals( "070", "" + hundreds.getValue( ) + tens.getValue( ) + units.getValue( ) );
        hundreds.setValue( 1 );
        tens.setValue( 0 );
        units.setValue( 5 );
        ( ( ToggleButton ) dialog.findViewById( R.id.warningEnabledButton ) ).setChecked( true );
        ( ( Button ) dialog.findViewById( R.id.buttonClose ) ).performClick( );
        assertFalse( dialog.isShowing( ) );
        // The limit is stored in m/s: 105 mph / 2.2369 ≈ 46.94 m/s.
        assertEquals( 105 / 2.2369f, prefs.getFloat( "mWarningSpeed", 0 ), 0.01f );
        controller.pause( );
        // The enabled flag is saved on pause.
        assertTrue( prefs.getBoolean( "mSpeedWarningEnabled", false ) );
        controller.resume( );
    }

    @Test
    public void proDialogOpensTheStore( )
    {
        launch( );
        menu( R.id.pro );
        AlertDialog pro = latestAlert( );
        // Cancel opens nothing.
        click( pro, AlertDialog.BUTTON_NEGATIVE );
        assertNull( shadowOf( activity ).getNextStartedActivity( ) );
        menu( R.id.pro );
        click( latestAlert( ), AlertDialog.BUTTON_POSITIVE );
        Intent store = shadowOf( activity ).getNextStartedActivity( );
        assertEquals( Intent.ACTION_VIEW, store.getAction( ) );
        // The positive button opens the store URL from resources.
        assertEquals( Uri.parse( app.getString( R.string.proStoreURL ) ), store.getData( ) );
    }

    // Swipes

    @Test
    public void swipesToggleLiteAndHudModeOnceEach( )
    {
        launch( );
        View speedView = activity.findViewById( R.id.llCurrentSpeed );
        // A rightward swipe over the speed view switches to the lite layout, in which the average
        // view no longer exists.
        swipe( speedView, 10, 60, 250, 60, true, activity );
        assertNull( activity.findViewById( R.id.llAverage ) );
        // The speed digits stay in the lite layout.
        assertNotNull( activity.findViewById( R.id.imageOne ) );
        // A leftward swipe through the window alone switches back to the full layout.
        swipe( null, 250, 300, 10, 300, true, activity );
        assertNotNull( activity.findViewById( R.id.llAverage ) );
        // the speed view's own listener, for touches that reach it alone
        swipe( activity.findViewById( R.id.llCurrentSpeed ), 250, 60, 10, 60, false, activity );
        // Had the swipe through the window toggled lite mode twice, the average view would still
        // be there.
        assertNull( activity.findViewById( R.id.llAverage ) );
        // An upward swipe turns HUD mode on, and a downward one below turns it off.
        swipe( activity.findViewById( R.id.llCurrentSpeed ), 60, 150, 60, 5, true, activity );
        assertTrue( DigiHUDActivity.hudMode );
        swipe( null, 60, 5, 60, 300, true, activity );
        assertFalse( DigiHUDActivity.hudMode );
        // None of the swipes counted as a tap, so the options menu stayed closed.
        assertNull( optionsMenu( ) );
    }

    // Speed warning

    @Test
    public void reachingTheLimitTintsTheDigitsAndBeepsThreeTimesAtMostEvery4500Ms( ) throws InterruptedException
    {
        List<MediaPlayer> players = beeps( );
        // Warning on, with sound, at 10 m/s.
        prefs.edit( ).putBoolean( "mSpeedWarningEnabled", true ).putBoolean( "mSpeedWarningPlaySound", true )
                .putFloat( "mWarningSpeed", 10f ).commit( );
        launch( );
        fix( 0, 9f );
        fix( 9, 9f ); // 20.1 mph under the 22.4 mph limit
        assertEquals( tint( Color.CYAN ), view( R.id.imageOne ).getColorFilter( ) );
        // the beep waits 4.5 s of real time from the screen's start
        Thread.sleep( 4600 );
        fix( 10, 10f ); // 22.37 mph: the limit in whole units
        // The digits show the limit in whole units, 22 mph, so reaching them counts as reaching
        // the limit and turns them red.
        assertEquals( tint( Color.RED ), view( R.id.imageOne ).getColorFilter( ) );
        assertEquals( 1, players.size( ) );
        idleFor( 100 );
        assertTrue( players.get( 0 ).isPlaying( ) );
        // Still over the limit but within 4.5 s of the last beep, so no new player is created.
        fix( 12, 12f );
        assertEquals( 1, players.size( ) );
        Thread.sleep( 4600 );
        // Each 4.6 s real-time wait lets one more beep through while over the limit.
        fix( 12, 12f );
        assertEquals( 2, players.size( ) );
        Thread.sleep( 4600 );
        fix( 12, 12f );
        assertEquals( 3, players.size( ) );
        // three beeps while the speed stays over the limit
        Thread.sleep( 4600 );
        fix( 12, 12f );
        // A fourth wait adds no beep, since at most three play per time over the limit.
        assertEquals( 3, players.size( ) );
        fix( 5, 5f );
        // 5 m/s is under the limit, so the digits return to the display colour.
        assertEquals( tint( Color.CYAN ), view( R.id.imageOne ).getColorFilter( ) );
        // under the limit the count starts again
        fix( 12, 12f );
        assertEquals( 4, players.size( ) );
    }

    @Test
    public void onARedDisplayTheWarningIsOrange( )
    {
        // The display colour is set to red through the saved preference.
        prefs.edit( ).putBoolean( "mSpeedWarningEnabled", true ).putFloat( "mWarningSpeed", 10f )
                .putInt( "mFilterColour", Color.RED ).commit( );
        launch( );
        fix( 0, 15f );
        fix( 15, 15f );
        // Red digits would not show a red warning, so the warning uses orange rgb(255, 168, 0).
        assertEquals( tint( Color.rgb( 255, 168, 0 ) ), view( R.id.imageOne ).getColorFilter( ) );
    }

    @Test
    public void customColourPickerMapsTouchesToHueSaturationAndBrightness( )
    {
        launch( );
        menu( R.id.colour );
        // The white button opens the custom editor for slot 10.
        ShadowDialog.getLatestDialog( ).findViewById( R.id.buttonWhite ).performLongClick( );
        AlertDialog picker = latestAlert( );
        // Lets the dialog's views measure and lay out so their sizes can be used below.
        idleFor( 100 );
        View hue = picker.findViewById( R.id.customcolour_viewHue );
        View square = picker.findViewById( R.id.customcolour_viewSatBri );
        // a quarter down the bar is hue 270; the top right of the square is full colour
        touch( hue, 10, hue.getMeasuredHeight( ) / 4f );
        // The right edge at the top gives full saturation and full brightness.
        touch( square, square.getMeasuredWidth( ), 0 );
        int violet = Color.HSVToColor( new float[]{ 270f, 1f, 1f } );
        // The new-colour swatch shows the chosen colour as its background.
        assertEquals( violet, ( ( android.graphics.drawable.ColorDrawable ) picker.findViewById(
                R.id.customcolour_warnaBaru ).getBackground( ) ).getColor( ) );
        // The square is drawn into a bitmap to check that it renders the hue chosen on the bar.
        Bitmap drawn = Bitmap.createBitmap( square.getWidth( ), square.getHeight( ), Bitmap.Config.ARGB_8888 );
        square.draw( new android.graphics.Canvas( drawn ) );
        int corner = drawn.getPixel( square.getWidth( ) - 1, 0 );
        // Each channel may differ by up to 3 from the HSV colour, allowing for rounding when
        // drawn.
        assertEquals( Color.red( violet ), Color.red( corner ), 3 );
        assertEquals( Color.green( violet ), Color.green( corner ), 3 );
        assertEquals( Color.blue( violet ), Color.blue( corner ), 3 );
        // The bottom-left corner has no red at all.
        assertEquals( 0, Color.red( drawn.getPixel( 0, square.getHeight( ) - 1 ) ), 3 );
        // the bottom tenth is out of reach: brightness stays at 0.1 or above
        touch( square, square.getMeasuredWidth( ), square.getMeasuredHeight( ) );
        // Accepting saves the colour in slot 10 and makes it the display colour.
        click( picker, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Color.HSVToColor( new float[]{ 270f, 1f, 0.1f } ), DigiHUDActivity.filterColour );
        assertEquals( DigiHUDActivity.filterColour, prefs.getInt( "mCustomColour10", 0 ) );
    }

    private static void touch( View view, float x, float y )
    {
        long t = android.os.SystemClock.uptimeMillis( );
        // Down and up at the same point 10 ms apart, so the view takes it as a touch at (x, y)
        // rather than a drag.
        view.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0 ) );
        view.dispatchTouchEvent( android.view.MotionEvent.obtain( t, t + 10, android.view.MotionEvent.ACTION_UP, x, y, 0 ) );
    }

    @Test
    public void batteryBarShowsTheChargeTintedAndHidesOnSetting0( )
    {
        // A sticky broadcast stays available, so the screen reads 50% charge when it registers at
        // start.
        app.sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED )
                .putExtra( android.os.BatteryManager.EXTRA_LEVEL, 50 ).putExtra( android.os.BatteryManager.EXTRA_SCALE, 100 ) );
        launch( );
        // Lets the posted battery update draw its bar.
        idleFor( 100 );
        ImageView battery = view( R.id.batteryView );
        Bitmap bar = ( ( BitmapDrawable ) battery.getDrawable( ) ).getBitmap( );
        // At 50% the bar is filled at x 8 and empty at x 28.
        assertTrue( Color.alpha( bar.getPixel( 8, bar.getHeight( ) / 2 ) ) > 0 );
        assertEquals( 0, Color.alpha( bar.getPixel( 28, bar.getHeight( ) / 2 ) ) );
        // The bar carries the display colour as its tint.
        assertEquals( tint( Color.CYAN ), battery.getColorFilter( ) );
        controller.pause( ).stop( ).destroy( );

        // Setting 0 hides the battery bar.
        prefs.edit( ).putString( "defineBatteryBarIcon", "0" ).commit( );
        launch( );
        assertEquals( View.GONE, view( R.id.batteryView ).getVisibility( ) );
    }

    // State across restart and rotation

    @Test
    public void readingsAndSettingsSurviveARestart( )
    {
        launch( );
        fix( 0, 20f );
        // 2.5 miles at 20 m/s, which is 72 kph.
        fix( 1609.344 * 2.5, 20f );
        menu( R.id.kph );
        // The counter now shows trip 2, and that choice is saved with the rest.
        activity.findViewById( R.id.llTripCounter ).performClick( ); // trip 2
        controller.pause( ).stop( ).destroy( );
        // Cleared so closeScreen does not act twice on the destroyed activity.
        controller = null;
        // Clears the static fields as a new process would, so the readings must come back from
        // preferences.
        resetScreenState( );

        launch( );
        assertTrue( shows( view( R.id.speedUnit ), R.drawable.kmh ) );
        assertTrue( shows( view( R.id.tTrip ), R.drawable.trip2 ) );
        // Two zero-distance fixes make the screen redraw its fields from the restored readings.
        fix( 0, 0 );
        fix( 0, 0 );
        // 4023 m in km
        assertEquals( "   402", trip( ) );
        assertEquals( " 7200", max( ) );
    }

    @Test
    public void rotationKeepsTheModeAndReopensTheCustomColourPicker( )
    {
        launch( );
        // A rightward swipe away from the speed view switches to the lite layout through the
        // window.
        swipe( null, 10, 300, 250, 300, true, activity );
        assertNull( activity.findViewById( R.id.llAverage ) );
        // Recreating the activity keeps lite mode, since the average view is still absent.
        controller.recreate( );
        activity = controller.get( );
        idle( );
        assertNull( activity.findViewById( R.id.llAverage ) );
        // Swiped back to the full layout before the colour test.
        swipe( null, 10, 300, 250, 300, true, activity );

        menu( R.id.colour );
        ShadowDialog.getLatestDialog( ).findViewById( R.id.buttonBlue ).performLongClick( );
        AlertDialog picker = latestAlert( );
        View before = activity.findViewById( R.id.imageOne );
        Configuration landscape = new Configuration( activity.getResources( ).getConfiguration( ) );
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change rebuilds the layout, so the views are new objects afterwards.
        controller.configurationChange( landscape );
        idle( );
        assertNotSame( before, activity.findViewById( R.id.imageOne ) );
        AlertDialog rebuilt = latestAlert( );
        // The open custom colour editor is dismissed and a new one is shown in its place.
        assertNotSame( picker, rebuilt );
        assertFalse( picker.isShowing( ) );
        assertTrue( rebuilt.isShowing( ) );
        // The rebuilt editor still edits the blue slot, so accepting it sets blue.
        click( rebuilt, AlertDialog.BUTTON_POSITIVE );
        assertEquals( Color.BLUE, DigiHUDActivity.filterColour );
    }
}
