/*
 * Base class that every screen test extends, running under Robolectric with native graphics so
 * that drawn bitmaps hold real pixels. Before each test it enables the GPS provider and grants
 * fine location. A test feeds position fixes through fix, which moves the paused main looper
 * forward one second at a time. It then reads the result back from the views: digitOf and shows
 * compare the bitmap a view shows against decoded drawables, and tint builds the colour filter the
 * app is expected to set. The dialog and touch helpers idle the looper after acting, so posted
 * work runs before the test checks anything.
 */
package org.belriro.android.digihud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the app, its preferences, the GPS receiver, fixes a second apart, and a
 * reading of which digit image a view shows.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public abstract class AppTestBase
{
    /**
     * Indexed by digit value, so position d holds the image for d; digitOf returns the matching
     * index directly.
     */
    static final int[] DIGITS = { R.drawable.a_zero, R.drawable.a_one, R.drawable.a_two, R.drawable.a_three,
            R.drawable.a_four, R.drawable.a_five, R.drawable.a_six, R.drawable.a_seven, R.drawable.a_eight,
            R.drawable.a_nine };
    /**
     * Negative so they can never collide with a digit value 0 to 9.
     */
    static final int BLANK = -1, G = -2, P = -3;

    Application app;
    SharedPreferences prefs;
    LocationManager locationManager;
    /**
     * Fix timestamp in ms, raised by 1000 on each fix so that successive fixes are exactly one
     * second apart.
     */
    private long fixTime = 1_000_000L;
    /**
     * Current latitude in degrees; fixes only ever move it north from here, and longitude stays
     * fixed.
     */
    private double latitude = 51.5;

    @Before
    public void setUpHost( )
    {
        app = RuntimeEnvironment.getApplication( );
        prefs = PreferenceManager.getDefaultSharedPreferences( app );
        locationManager = ( LocationManager ) app.getSystemService( Context.LOCATION_SERVICE );
        // Robolectric's LocationManager starts with providers in its own default state, so GPS is
        // switched on explicitly; tests that need it off turn it off afterwards.
        shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
        shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
    }

    static void idle( )
    {
        // Runs every task already due on the paused main looper without advancing the clock.
        shadowOf( Looper.getMainLooper( ) ).idle( );
    }

    static void idleFor( long millis )
    {
        // Advances the looper clock by millis and runs everything that falls due, which also moves
        // SystemClock forward.
        shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofMillis( millis ) );
    }

    /** A fix one second after the last, the given metres further north, at the given speed. */
    void fix( double metresNorth, float speed )
    {
        // Moving the clock first makes SystemClock, and so the elapsed-realtime stamp below, one
        // second later than the previous fix.
        idleFor( 1000 );
        // One degree of latitude is taken as 111,195 m, so for example 30 m north adds 30 / 111195
        // ≈ 0.00027 degrees.
        latitude += metresNorth / 111_195.0;
        Location location = new Location( LocationManager.GPS_PROVIDER );
        location.setLatitude( latitude );
        location.setLongitude( -0.12 );
        location.setSpeed( speed );
        location.setTime( fixTime += 1000 );
        // Stamped from the shadow clock, so the fix's age matches the looper time the app sees.
        location.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos( ) );
        shadowOf( locationManager ).simulateLocation( location );
        // Delivery to listeners is posted, so the looper must run before the views show the new
        // reading.
        idle( );
    }

    /** The players the app creates for the warning beep, which can play it. */
    List<MediaPlayer> beeps( )
    {
        // The beep's resource URI, given to the shadow player so that it has media info when the
        // app loads it.
        Uri beep = Uri.parse( "android.resource://org.belriro.android.digihud/2131623936" );
        // MediaInfo(500, 0) gives the sound a 500 ms duration and no preparation delay, so a
        // created player can start at once.
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( app, beep ), new ShadowMediaPlayer.MediaInfo( 500, 0 ) );
        List<MediaPlayer> players = new ArrayList<>( );
        // Each MediaPlayer created after this call is added to the returned list, so its size
        // counts the beeps started.
        ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> players.add( player ) );
        return players;
    }

    /** The digit a view shows, or BLANK, G or P. */
    int digitOf( View view )
    {
        // The casts fail with ClassCastException unless the view is an ImageView showing a
        // BitmapDrawable.
        Bitmap shown = ( ( BitmapDrawable ) ( ( ImageView ) view ).getDrawable( ) ).getBitmap( );
        for ( int d = 0; d < DIGITS.length; d++ ) {
            // Bitmap.sameAs compares size, config and every pixel, so a match means the view shows
            // exactly this image; each drawable is decoded again on every call.
            if ( shown.sameAs( BitmapFactory.decodeResource( app.getResources( ), DIGITS[ d ] ) ) ) {
                return d;
            }
        }
        if ( shown.sameAs( BitmapFactory.decodeResource( app.getResources( ), R.drawable.a_g ) ) ) {
            return G;
        }
        if ( shown.sameAs( BitmapFactory.decodeResource( app.getResources( ), R.drawable.a_p ) ) ) {
            return P;
        }
        // Any image that matches no digit, G or P counts as blank, including an image the test did
        // not expect.
        return BLANK;
    }

    boolean shows( ImageView view, int drawable )
    {
        return ( ( BitmapDrawable ) view.getDrawable( ) ).getBitmap( )
                .sameAs( BitmapFactory.decodeResource( app.getResources( ), drawable ) );
    }

    static PorterDuffColorFilter tint( int colour )
    {
        // PorterDuffColorFilter implements equals over colour and mode, so a test can compare this
        // with a view's filter using assertEquals.
        return new PorterDuffColorFilter( colour, PorterDuff.Mode.SRC_ATOP );
    }

    static AlertDialog latestAlert( )
    {
        // Dialogs are often shown by posted work, so the looper runs before the latest one is
        // fetched.
        idle( );
        return ( AlertDialog ) ShadowAlertDialog.getLatestDialog( );
    }

    static void click( AlertDialog dialog, int which )
    {
        // getButton returns null when the dialog has no button for which, and the click then
        // throws NullPointerException.
        dialog.getButton( which ).performClick( );
        idle( );
    }

    /** A finger put down at one point and lifted at another, as the window delivers it. */
    static void swipe( View target, float fromX, float fromY, float toX, float toY, boolean throughWindow,
                       android.app.Activity activity )
    {
        // Both events share this down time; ACTION_UP is stamped 100 ms later, so gesture
        // detectors see a quick fling from the first point to the second.
        long t = SystemClock.uptimeMillis( );
        MotionEvent down = MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0 );
        MotionEvent up = MotionEvent.obtain( t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0 );
        // Through the activity, a touch passes the activity's own dispatch and then the view tree;
        // sent straight to target, it reaches that view's listener alone. target may be null when
        // throughWindow is true.
        if ( throughWindow ) {
            activity.dispatchTouchEvent( down );
            activity.dispatchTouchEvent( up );
        }
        else {
            target.dispatchTouchEvent( down );
            target.dispatchTouchEvent( up );
        }
        idle( );
    }
}
