package org.belriro.android.digihud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Battery bar of the main layouts: a white outline filled in proportion to the charge level, so
 * the colour filter set on it tints it like the other images. It follows the battery broadcasts
 * while attached to a window.
 */
public class BatteryView extends ImageView
{
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver( )
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
            int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100 );
            if ( level >= 0 && scale > 0 ) {
                setLevel( level * 100 / scale );
            }
        }
    };

    public BatteryView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Draws the bar for a charge of 0 to 100 percent.
     */
    void setLevel( int percent )
    {
        float density = getResources( ).getDisplayMetrics( ).density;
        int width = ( int ) ( 40 * density );
        int height = ( int ) ( 16 * density );
        float stroke = 2 * density;
        Bitmap bar = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bar );
        Paint paint = new Paint( );
        paint.setColor( Color.WHITE );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( stroke );
        canvas.drawRect( stroke / 2, stroke / 2, width - 3 * stroke, height - stroke / 2, paint );
        paint.setStyle( Paint.Style.FILL );
        // the terminal of the battery
        canvas.drawRect( width - 3 * stroke, height / 3f, width, 2 * height / 3f, paint );
        float inner = width - 5 * stroke;
        canvas.drawRect( stroke * 2, stroke * 2, stroke * 2 + inner * percent / 100f, height - stroke * 2, paint );
        setImageBitmap( bar );
    }

    @Override
    protected void onAttachedToWindow( )
    {
        super.onAttachedToWindow( );
        // The battery broadcast is sticky, so registering returns the current level at once.
        Intent status = getContext( ).registerReceiver( batteryReceiver,
                new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
        if ( null != status ) {
            batteryReceiver.onReceive( getContext( ), status );
        }
    }

    @Override
    protected void onDetachedFromWindow( )
    {
        getContext( ).unregisterReceiver( batteryReceiver );
        super.onDetachedFromWindow( );
    }
}
