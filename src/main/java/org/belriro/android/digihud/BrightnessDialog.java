/*
 * Shows a dialog with a brightness slider that starts from the caller's current brightness on a
 * 0..1 scale, mapped to ten steps. The dialog's window leaves the screen behind it undimmed and
 * sets the button backlight to zero while it is open.
 */
package org.belriro.android.digihud;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.util.Objects;

public class BrightnessDialog extends Dialog implements View.OnClickListener
{
    
    BrightnessDialog( Context context, float currentBrightness ) {
        super( context );
        setContentView( R.layout.brightnessdialog );
        setTitle( R.string.BrightnessDialogTitle );
        
        // requireNonNull throws a NullPointerException at once if the dialog has no window, before
        // any attribute is changed.
        Window wnd = Objects.requireNonNull( this.getWindow( ) );
        WindowManager.LayoutParams wlp = wnd.getAttributes( );
        wlp.dimAmount = 0.0f;
        wlp.buttonBrightness = 0.0f;
        getWindow( ).setAttributes( wlp );

        SeekBar brightnessSeekbar = this.findViewById( R.id.brightnessSeekbar );
        
        /// Init brightnessSeekbar
        brightnessSeekbar.setMax( 10 );
        brightnessSeekbar.setIndeterminate( false );
        // Scales the 0..1 brightness to the 0..10 range and truncates it, so 0.75 becomes 7.5 and
        // then progress 7.
        brightnessSeekbar.setProgress( ( int ) ( currentBrightness * 10 ) );
        
        // Setup on brightness slider change
        brightnessSeekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener( )
        {
            @Override
            public void onProgressChanged( SeekBar seekbar, int progress, boolean fromUser )
            {
            }
            
            
            @Override
            public void onStartTrackingTouch( SeekBar seekbar )
            {
            }
            
            
            @Override
            public void onStopTrackingTouch( SeekBar seekbar )
            {
            }
        } );
    }
    
    
    @Override
    public void onClick( View view ) {
    }
    
    
}
