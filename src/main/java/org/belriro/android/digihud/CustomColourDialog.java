/*
 * Lets the user pick a colour on a hue strip and a saturation/brightness square, showing the
 * starting colour beside the one being built. One hsv array holds the state: each touch handler
 * writes into it, moves the matching marker and repaints the new swatch from getColor. Markers are
 * placed through RelativeLayout margins computed from measured sizes, so the first placement waits
 * for a layout pass. OK sends the colour to the listener, while Cancel or a dialog cancel reports
 * cancellation.
 */
package org.belriro.android.digihud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustomColourDialog
{
    
    /**
     * Holds hue in degrees 0..360, then saturation and brightness in 0..1, the layout that
     * Color.colorToHSV and HSVToColor use.
     */
    final float[] hsv = new float[ 3 ];
    final View hueView;
    final CustomColourPicker satBriView;
    final ImageView cursorView;
    final View newColourView;
    final View oldColourView;
    final ViewGroup container;
    final ImageView targetView;
    final AlertDialog dialog;
    final ColourListener listener;
    
    @SuppressLint( { "ClickableViewAccessibility", "InflateParams" } )
    CustomColourDialog( Context context, int initialColor, ColourListener listener )
    {
        this.listener = listener;
        
        // Seeds the state from the caller's colour before the views are set up from it.
        Color.colorToHSV( initialColor, hsv );

        final View dialogView = LayoutInflater.from( context ).inflate( R.layout.customcolour_dialog, null );
        hueView = dialogView.findViewById( R.id.customcolour_viewHue );
        satBriView = dialogView.findViewById( R.id.customcolour_viewSatBri );
        cursorView = dialogView.findViewById( R.id.customcolour_cursor );
        oldColourView = dialogView.findViewById( R.id.customcolour_warnaLama );
        newColourView = dialogView.findViewById( R.id.customcolour_warnaBaru );
        targetView = dialogView.findViewById( R.id.customcolour_target );

        container = dialogView.findViewById( R.id.customcolour_viewContainer );
        
        satBriView.setHue( getHue( ) );
        oldColourView.setBackgroundColor( initialColor );
        // The old swatch keeps the initial colour; only the new one is repainted while the user
        // drags.
        newColourView.setBackgroundColor( initialColor );
        
        // initialize event listener.
        hueView.setOnTouchListener( this::onHueTouch );
        satBriView.setOnTouchListener( this::onSatBriTouch );
        
        // initialize dialog
        dialog = new AlertDialog.Builder( context )
                .setPositiveButton( android.R.string.ok, this::onPositiveClick )
                .setNegativeButton( android.R.string.cancel, this::onNegativeClick )
                .setOnCancelListener( this::onCancel )
                .setTitle( R.string.ColourPickerTitle )
                .create( );
        dialog.setView( dialogView, 0, 0, 0, 0 );
        
        dialogView.getViewTreeObserver( ).addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener( )
        {

            @Override
            public void onGlobalLayout( )
            {
                // Once the layout is available we can calculate the positions of the cursors.
                updateHueCursor( );
                updateSatBriTarget( );
                // Removing the listener means the markers are placed once, on the first layout;
                // later moves come from the touch handlers.
                dialogView.getViewTreeObserver( ).removeGlobalOnLayoutListener( this );
            }
        } );
        
    }
    
    /**
     * Down, move and up all set the hue, so taps and drags behave alike. y runs from top to bottom
     * against hue from 360 down to 0: on a 300 px strip, y = 75 gives 360 - 1.2 * 75 = 270.
     */
    private boolean onHueTouch( View v, MotionEvent event ) {
        if ( event.getAction( ) == MotionEvent.ACTION_MOVE ||
             event.getAction( ) == MotionEvent.ACTION_DOWN ||
             event.getAction( ) == MotionEvent.ACTION_UP )
        {
            float y = event.getY( );
            if ( y < 0 ) {
                y = 0;
            }
            if ( y > hueView.getMeasuredHeight( ) ) {
                // A y just under the height gives a hue of about 0.001 rather than 0, which
                // updateHueCursor would move to the top.
                y = hueView.getMeasuredHeight( ) - 0.001f; // to avoid jumping the cursor from bottom to top.
            }
            float hue = 360f - 360f / hueView.getMeasuredHeight( ) * y;
            // y = 0 yields 360, which is folded to 0 so the stored hue stays below 360.
            if ( hue == 360f ) {
                hue = 0;
            }
            setHue( hue );
            
            // update view
            satBriView.setHue( getHue( ) );
            updateHueCursor( );
            newColourView.setBackgroundColor( getColor( ) );
            return true;
        }
        return false;
    }
    
    /**
     * Clamps the touch to the square, then maps x to saturation and y to brightness; on a 200 px
     * wide square, x = 50 gives saturation 0.25.
     */
    private boolean onSatBriTouch( View v, MotionEvent event )
    {
        if ( event.getAction( ) == MotionEvent.ACTION_MOVE ||
             event.getAction() == MotionEvent.ACTION_DOWN ||
             event.getAction() == MotionEvent.ACTION_UP )
        {
            
            float x = event.getX( );
            float y = event.getY( );
            if ( x < 0f ) {
                x = 0f;
            }
            if ( x > satBriView.getMeasuredWidth( ) ) {
                x = satBriView.getMeasuredWidth( );
            }
            if ( y < 0f ) {
                y = 0f;
            }
            if ( y > satBriView.getMeasuredHeight() ) {
                y = satBriView.getMeasuredHeight( );
            }
            // Caps y at 90 % of the height so brightness never falls below 0.1: on a 300 px
            // square, y = 285 becomes 270, giving 1 - 270/300 = 0.1.
            if ( y > ( satBriView.getMeasuredHeight( ) * 0.90f ) ) {
                y = satBriView.getMeasuredHeight( ) * 0.90f;
            }
            setSaturation( 1f / satBriView.getMeasuredWidth( ) * x );
            setBrightness( 1f - ( 1f / satBriView.getMeasuredHeight( ) * y ) );
            
            // update view
            updateSatBriTarget( );
            newColourView.setBackgroundColor( getColor( ) );
            return true;
        }
        return false;
    }
    
    /**
     * The null check allows a dialog built without a listener; in that case the buttons only close
     * it.
     */
    private void onPositiveClick( DialogInterface dialog, int which )
    {
        if ( null != listener ) {
            listener.onColourSelected( this, getColor() );
        }
    }

    private void onNegativeClick( DialogInterface dialog, int which )
    {
        if ( null != listener ) {
            listener.onColourCancelled( this );
        }
    }

    /**
     * A dialog cancel, such as the back key, reports the same thing as the negative button.
     */
    private void onCancel( DialogInterface dialog )
    {
        if ( null != listener ) {
            listener.onColourCancelled( this );
        }
    }
    
    /**
     * Inverts the onHueTouch mapping with y = height - hue * height / 360, so on a 300 px strip
     * hue 270 lands at y = 75, and hue exactly 0 goes to the top rather than the bottom. The
     * cursor is centred on that point, with the container padding taken off because the margins
     * are measured inside it.
     */
    protected void updateHueCursor( )
    {
        float y = ( hueView.getMeasuredHeight() ) - ( getHue( ) * hueView.getMeasuredHeight( ) / 360f );
        if ( y == hueView.getMeasuredHeight() )
            y = 0f;
        final RelativeLayout.LayoutParams layoutParams = ( RelativeLayout.LayoutParams ) cursorView.getLayoutParams( );
        final int left = ( int ) ( hueView.getLeft( ) - Math.floor( cursorView.getMeasuredWidth( ) / 2 ) - container.getPaddingLeft( ) );
        final int top = ( int ) ( hueView.getTop( ) + y - Math.floor( cursorView.getMeasuredHeight( ) / 2 ) - container.getPaddingTop( ) );
        
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        cursorView.setLayoutParams( layoutParams );
    }
    
    /**
     * Centres the target at saturation times width and (1 - brightness) times height; on a 200 by
     * 300 square, saturation 0.25 and brightness 0.1 give (50, 270).
     */
    protected void updateSatBriTarget( )
    {
        float x = getSaturation( ) * satBriView.getMeasuredWidth( );
        float y = ( 1 - getBrightness( ) ) * satBriView.getMeasuredHeight( );
        final RelativeLayout.LayoutParams layoutParams = ( RelativeLayout.LayoutParams ) targetView.getLayoutParams( );
        final int left = ( int ) ( satBriView.getLeft( ) + x - Math.floor( targetView.getMeasuredWidth( ) / 2 ) - container.getPaddingLeft( ) );
        final int top = ( int ) ( satBriView.getTop( ) + y - Math.floor( targetView.getMeasuredHeight( ) / 2 ) - container.getPaddingTop( ) );
        
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        targetView.setLayoutParams( layoutParams );
    }
    
    private float getHue( )
    {
        return hsv[ 0 ];
    }
    
    private float getSaturation( )
    {
        return hsv[ 1 ];
    }
    
    private float getBrightness( )
    {
        return hsv[ 2 ];
    }
    
    private void setHue( float hue ) {
        hsv[ 0 ] = hue;
    }
    
    private void setSaturation( float saturation ) {
        hsv[ 1 ] = saturation;
    }
    
    private void setBrightness( float brightness ) {
        hsv[ 2 ] = brightness;
    }
    
    /**
     * HSVToColor on the array alone returns a fully opaque colour.
     */
    public int getColor()
    {
        return Color.HSVToColor( hsv );
    }
    
    public void show() {
        dialog.show( );
    }
    
    /**
     * Colour selection listener interface
     */
    public interface ColourListener
    {
        void onColourSelected( CustomColourDialog dialog, int colour );
        void onColourCancelled( CustomColourDialog dialog );
    }
    
}
