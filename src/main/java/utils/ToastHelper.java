package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

/**
 * Short-hands for the toasts the screens show, and the orientation the device reports.
 */
public final class ToastHelper
{
    private ToastHelper( )
    {
    }

    public static void showToast( Context context, int stringId )
    {
        Toast.makeText( context, stringId, Toast.LENGTH_SHORT ).show( );
    }

    public static void showLongToast( Context context, int stringId )
    {
        Toast.makeText( context, stringId, Toast.LENGTH_LONG ).show( );
    }

    public static void showTextToast( Context context, String text )
    {
        Toast.makeText( context, text, Toast.LENGTH_SHORT ).show( );
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, as the resources report it.
     */
    public static int getDeviceOrientation( Context context )
    {
        return context.getResources( ).getConfiguration( ).orientation;
    }
}
