package org.belriro.android.digihud;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns one down/up touch pair into a single swipe callback or a click. Move events are not
 * handled and return false.
 */
public class TouchSwipeListener implements View.OnTouchListener
{

    private float startX;
    private float startY;

    private final SwipeListener swipeListener;

    private final float touchSlop;


    public TouchSwipeListener( Context context,
                        SwipeListener swipeListener )
    {
        this.swipeListener = swipeListener;
        
        final ViewConfiguration vc = ViewConfiguration.get( context );
        // Minimum travel along either axis before an up event counts as a swipe rather than a
        // click; the scaled slop is already in pixels.
        this.touchSlop = vc.getScaledPagingTouchSlop( );
    }


    @Override
    public boolean onTouch( View view, MotionEvent event )
    {
        
        switch ( event.getAction( ) ) {
            
            case MotionEvent.ACTION_DOWN:
                this.startX = event.getX( );
                this.startY = event.getY( );
                // Returning true on down is needed so the view keeps receiving the rest of the
                // gesture, including ACTION_UP.
                return true;
                
                
            case MotionEvent.ACTION_UP:
                
                final float endX = event.getX( );
                final float endY = event.getY( );

                // Start minus end, so a negative diffX means the finger moved right and a negative
                // diffY means it moved down, since screen y grows downward.
                final float diffX = this.startX - endX;
                final float diffY = this.startY - endY;
                
                // if user has swiped beyond the touch slop
                if ( Math.abs( diffX ) > this.touchSlop ) {
                    
                    //  left to right
                    if ( diffX < 0 ) {
                        dispatchLeftToRight( view );
                        return true;
                    }
                    //  right to left
                    else if ( diffX > 0 ) {
                        dispatchRightToLeft( view );
                        return true;
                    }
                }
                
                // if user has swiped beyond the touch slop
                if ( Math.abs( diffY ) > this.touchSlop ) {

                    //  top to bottom
                    if ( diffY < 0 ) {
                        dispatchTopToBottom( view );
                        return true;
                    }
                    //  bottom to top
                    else if ( diffY > 0 ) {
                        dispatchBottomToTop( view );
                        return true;
                    }
                }
                
                // no swipe; treat as a click
                view.performClick( );
                break;
        }
        
        return false;
    }


    private void dispatchBottomToTop( View view )
    {
        this.swipeListener.bottom2top( view );
    }

    private void dispatchLeftToRight( View view )
    {
        this.swipeListener.left2right( view );
    }

    private void dispatchRightToLeft( View view )
    {
        this.swipeListener.right2left( view );
    }

    private void dispatchTopToBottom( View view )
    {
        this.swipeListener.top2bottom( view );
    }

}
