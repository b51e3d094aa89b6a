/*
 * Feeds GPS fixes and satellite status to either the main activity or the floating window,
 * depending on which constructor was used, and drives a one-second clock tick. Each constructor
 * stores its owner and registers for updates at once; the callbacks then check which owner is
 * non-null to route each event. Running the object on a thread ticks the activity's clock until
 * the thread is interrupted during its sleep. At that point the location updates and the GNSS
 * callback are unregistered and both owner references are cleared.
 */
package org.belriro.android.digihud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import utils.GpsUtils;

public class LocationTracker implements Runnable
{
    /**
     * Each constructor sets only one of activity and floatingWindow, and every callback branches
     * on which one is non-null.
     */
    private DigiHUDActivity activity = null;
    private FloatingWindow floatingWindow = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private GnssStatus.Callback gnssCallback;


    LocationTracker( DigiHUDActivity activity )
    {
        this.activity = activity;
        initGpsUpdates( activity );
    }


    LocationTracker( FloatingWindow floatingWindow )
    {
        this.floatingWindow = floatingWindow;
        initGpsUpdates( floatingWindow );
    }
    
    
    /**
     * Sends update 1 with a one-entry Bundle to FloatingWindow after each location; a failure is
     * logged so the location callback keeps running.
     */
    private void notifyFloatingWindow(  )
    {
        try {
            Bundle b = new Bundle( );
            b.putString( "Dummy", "dummy" );
            this.floatingWindow.sendUpdate( FloatingWindow.class, 1, b );
        }
        catch ( Exception e ) {
            Log.e( "DigiHUD", "Floating window update error: " + e.getMessage( ) );
        }
    }
    
    
    /**
     * Checks permission through whichever owner is set; with neither set it returns true.
     */
    private boolean hasPermission( ) {
        boolean granted = true;
        if ( null != this.activity ) {
            granted = GpsUtils.hasLocationPermission( this.activity );
        }
        else if ( null != this.floatingWindow ) {
            granted = GpsUtils.hasLocationPermission( this.floatingWindow );
        }
        return granted;
    }
    
    
    @SuppressLint( "MissingPermission" )
    private void initGpsUpdates( final Context context )
    {
        try {
        
            // Instantiate location manager and enable GPS updates
            if ( context instanceof DigiHUDActivity ) {
                
                // The service is fetched from the stored owner, not from the context argument; the
                // owner is chosen by whether that argument is the activity.
                this.locationManager = ( LocationManager ) this.activity
                        .getSystemService( Context.LOCATION_SERVICE );
            }
            else {
                this.locationManager = ( LocationManager ) this.floatingWindow
                        .getSystemService( Context.LOCATION_SERVICE );
            }
            // Without a LocationManager nothing is registered and the tracker receives no events.
            if ( null == this.locationManager ) {
                return;
            }
            this.gnssCallback = new GnssStatus.Callback()
            {
                @Override
                public void onFirstFix( int ttffMillis )
                {
                    // First fix, start and stop are forwarded only to the activity; the floating
                    // window gets satellite figures and locations but not these events.
                    if ( null != activity ) {
                        activity.setSatelliteActive( );
                    }
                }

                @Override
                public void onSatelliteStatusChanged( GnssStatus status )
                {
                    // Averages carrier-to-noise density over the satellites used in the fix only;
                    // for three used satellites at 30, 35 and 40 dB-Hz the result is 35. With none
                    // used, both the average and the count stay 0.
                    int satellites = status.getSatelliteCount( );
                    int usedSatellites = 0;
                    float avgCn0 = 0;
                    for ( int sv = 0; sv < satellites; sv++ ) {
                        if ( status.usedInFix( sv ) ) {
                            usedSatellites++;
                            avgCn0 += status.getCn0DbHz( sv );
                        }
                    }
                    if ( usedSatellites > 0 ) {
                        avgCn0 /= usedSatellites;
                    }
                    if ( null != activity ) {
                        activity.updateGpsStatus( avgCn0, usedSatellites );
                    }
                    else if ( null != floatingWindow ) {
                        floatingWindow.updateGpsStatus( avgCn0, usedSatellites );
                    }
                }

                @Override
                public void onStarted()
                {
                    if ( null != activity ) {
                        activity.onGpsStarted( );
                    }
                }

                @Override
                public void onStopped()
                {
                    if ( null != activity ) {
                        activity.setSatelliteInactive();
                    }
                }
            };
                
            // Define a listener that responds to location updates
            this.locationListener = new LocationListener( )
            {
                
                @Override
                public void onLocationChanged( Location location )
                {
                    try {
                        if ( null != activity ) {
                            // Exceptions thrown by the owner are logged here so they do not escape
                            // into the LocationManager callback.
                            activity.onLocationUpdated( location );
                        }
                        else if ( null != floatingWindow ) {
                            // The values are handed to the window before the update notice is
                            // sent.
                            floatingWindow.setLocationValues( location );
                            notifyFloatingWindow( );
                        }
                    }
                    catch ( Exception e ) {
                        Log.e( "DigiHUD", "onLocationChanged: " + e );
                    }
                }
                
                
                @Override
                public void onProviderDisabled( String provider )
                {
                    try {
                        if ( null != activity ) {
                            activity.onGpsLost( R.string.gpsDisabled );
                        }
                        else if ( null != floatingWindow ) {
                            floatingWindow.onGpsDisabled( );
                        }
                    }
                    catch ( Exception e ) {
                        Log.e( "DigiHUD", "onProviderDisabled: " + e );
                    }
                }
                
                
                @Override
                public void onProviderEnabled( String provider )
                {
                    try {
                        if ( null != activity ) {
                            activity.onGpsRestored( R.string.gpsEnabled );
                        }
                        else if ( null != floatingWindow ) {
                            floatingWindow.onGpsEnabled( );
                        }
                    }
                    catch ( Exception e ) {                        
                        Log.e( "DigiHUD", "onProviderEnabled: " + e );
                    }
                }
                
                
                @Override
                public void onStatusChanged( String provider, int status, Bundle extras )
                {
                }
            };
            
            // Check if GPS is turned on
            if ( ! this.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                // A disabled GPS provider only raises an alert; registration below still goes
                // ahead when permission is granted.
                if ( null != this.activity ) {
                    activity.showGpsDisabledAlert( );
                }
                else if ( null != this.floatingWindow ) {
                    floatingWindow.showGpsDisabledAlert( );
                }
            }
            
            // Check if location permission was granted
            if ( this.hasPermission( ) ) {
                
                // Requests GPS fixes at a 500 ms minimum interval with no minimum distance, then
                // registers the satellite callback.
                if ( null != this.locationManager
                        && null != this.locationListener )
                {
                    // Register for GPS location  
                    this.locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 500, 0,
                            this.locationListener );
                    this.locationManager.registerGnssStatusCallback( this.gnssCallback );

                }
            }
        }
        catch ( Exception e ) {
            // Any failure during setup is logged and swallowed, so construction itself never
            // throws.
            Log.e( "DigiHUD", "initGPSUpdates: " + e );
        }
    }
    
    
    @Override
    public void run( )
    {
        while ( ! Thread.interrupted( ) ) {
            
            try {
                final long t1 = System.nanoTime( );
                
                // Update live values
                if ( null != this.activity ) {
                    this.activity.updateClockOnUiThread( );
                }
                
                // Sleeps for whatever remains of one second after the tick: if the tick took 30
                // ms, it sleeps 970 ms, which keeps about one tick per second.
                Thread.sleep( 1000 - ( ( System.nanoTime( ) - t1 ) / 1_000_000 ) );
            }
            catch ( InterruptedException i ) {
                // Exiting

                if ( null != this.locationListener
                        && null != this.locationManager )
                {
                    // removeUpdates is guarded on its own, so a failure there still lets the GNSS
                    // callback be unregistered and the references be cleared.
                    try {
                        this.locationManager.removeUpdates( this.locationListener );
                    }
                    catch ( Exception lme ) {
                        Log.e( "DigiHUD", "LocationManager.removeUpdates error: " + lme );
                    }
                    this.locationManager.unregisterGnssStatusCallback( this.gnssCallback );
                    this.locationManager = null;
                    this.locationListener = null;
                }
                if ( null != this.activity ) {
                    // Dropping the owner references ends the tracker's hold on the activity or
                    // window.
                    this.activity = null;
                }
                if ( null != this.floatingWindow ) {
                    this.floatingWindow = null;
                }
                                    
                // break ends run, so one interrupt during sleep stops the tracker for good.
                break;
            }
            catch ( Exception e ) {
                // Other errors from a tick are logged and the loop goes on to the next tick.
                Log.e( "DigiHUD", "run: " + e );
            }
        }
    }

}
