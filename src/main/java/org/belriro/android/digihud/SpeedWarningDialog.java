/*
 * Lets the user set a speed warning limit with three digit pickers for hundreds, tens and units,
 * in the display unit named in the title. The stored limit is multiplied by the unit scaling
 * factor and rounded to fill the pickers. getSpeed divides the picked value by the same factor to
 * return it in the stored unit. The two toggles start from the sound and enabled flags passed in.
 */
package org.belriro.android.digihud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ToggleButton;

import java.util.Objects;

import org.belriro.android.mynp.NumberPicker;

public class SpeedWarningDialog extends Dialog implements View.OnClickListener
{
    private final NumberPicker hundredsPicker;
    private final NumberPicker tensPicker;
    private final NumberPicker unitsPicker;
    
    /**
     * Factor from the stored speed unit to the displayed one, kept so the picked digits can be
     * converted back.
     */
    private final float scale;
    
    
    // Class constructor
    @SuppressLint( "NonConstantResourceId" )
    SpeedWarningDialog( final Context context,
                        final float speedLimit,
                        final int speedUnit,
                        final float speedUnitScalingFactor,
                        final boolean warningSound,
                        final boolean warningEnabled )
    {
        super( context );
        setContentView( R.layout.speedwarningdialog );
        
        scale = speedUnitScalingFactor;
        
        // Split speed limit to hundreds, tens and units
        int val = Math.round( speedLimit * speedUnitScalingFactor );
        // For a limit of 61.7 and a factor of 2, val = round(123.4) = 123, giving h = 1, t = 2 and
        // u = 3; below 100, h is 0 and t is val / 10.
        int h, t, u;
        if ( val >= 100 ) {
            h = val / 100;
            t = ( val - ( h * 100 ) ) / 10;
        }
        else {
            h = 0;
            t = val / 10;
        }
        u = val % 10;
        
        // Set title
        String speedUnitStr;
        // speedUnit is compared against string resource ids, which is what the lint suppression
        // above covers; any unmatched id falls back to mph.
        switch( speedUnit ) {
            case R.string.kph:
                speedUnitStr = context.getString( R.string.kphSpeedUnit );
                break;

            case R.string.kts:
                speedUnitStr = context.getString( R.string.ktsSpeedUnit );
                break;

            default:
                speedUnitStr = context.getString( R.string.mphSpeedUnit );
                break;
            
        }
        setTitle( context.getString( R.string.speedWarningDialogTitle ) + " (" + speedUnitStr + ")" );
            
        
        /// Init NumberPicker1
        hundredsPicker = this.findViewById( R.id.numberPicker1 );
        // Each picker holds one decimal digit, from 0 to 9.
        hundredsPicker.setMaxValue( 9 );
        hundredsPicker.setMinValue( 0 );
        hundredsPicker.setFocusable( true );
        hundredsPicker.setFocusableInTouchMode( true );
        hundredsPicker.setValue( h );
            
        
        /// Init NumberPicker2
        tensPicker = this.findViewById( R.id.numberPicker2 );
        tensPicker.setMaxValue( 9 );
        tensPicker.setMinValue( 0 );
        tensPicker.setFocusable( true );
        tensPicker.setFocusableInTouchMode( true );
        tensPicker.setValue( t );
            
        
        /// Init NumberPicker3
        unitsPicker = this.findViewById( R.id.numberPicker3 );
        unitsPicker.setMaxValue( 9 );
        unitsPicker.setMinValue( 0 );
        unitsPicker.setFocusable( true );
        unitsPicker.setFocusableInTouchMode( true );
        unitsPicker.setValue( u );
        
        
        Window wnd = Objects.requireNonNull( this.getWindow( ) );
        WindowManager.LayoutParams wlp = wnd.getAttributes( );
        wlp.dimAmount = 0.0f;

        getWindow( ).setAttributes( wlp );

        ToggleButton btn = findViewById( R.id.warningSoundButton );
        btn.setChecked( warningSound );
        
        btn = findViewById( R.id.warningEnabledButton );
        btn.setChecked( warningEnabled );
    }
    
    /**
     * Rebuilds the integer from the three digits and divides it by the scale; with digits 1, 2, 3
     * and a factor of 2 it returns 61.5, so the fraction lost in rounding is not restored.
     */
    private float computeSpeed()
    {
        return ( ( hundredsPicker.getValue( ) * 100 ) +
                 ( tensPicker.getValue( ) * 10 ) +
                 unitsPicker.getValue( ) ) /
                 this.scale;
    }
    
    
    public float getSpeed( )
    {
        return this.computeSpeed( );
    }
    
    
    @Override
    public void onClick( View view ) {
    }

    
}
