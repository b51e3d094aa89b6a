package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Location permission check shared by the screens and the tracker.
 */
public final class GpsUtils
{
    private GpsUtils( )
    {
    }

    public static boolean hasLocationPermission( Context context )
    {
        return context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION )
                == PackageManager.PERMISSION_GRANTED;
    }
}
