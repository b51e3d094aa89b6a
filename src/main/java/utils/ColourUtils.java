package utils;

import android.graphics.Color;

/**
 * Colour arithmetic for the display tints.
 */
public final class ColourUtils
{
    private ColourUtils( )
    {
    }

    /**
     * Scales red, green and blue by the factor and keeps alpha, e.g. 0.30 turns 0xFF00FFFF into
     * 0xFF004C4C.
     */
    public static int darken( int colour, float factor )
    {
        return Color.argb( Color.alpha( colour ),
                ( int ) ( Color.red( colour ) * factor ),
                ( int ) ( Color.green( colour ) * factor ),
                ( int ) ( Color.blue( colour ) * factor ) );
    }
}
