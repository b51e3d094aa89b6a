package swipe;

import android.view.MotionEvent;

import androidx.activity.ComponentActivity;

import org.belriro.android.digihud.SwipeListener;
import org.belriro.android.digihud.TouchSwipeListener;

/**
 * Activity that turns a swipe made anywhere on its window into a SwipeListener callback. A
 * recognised swipe reaches the views as a cancel, so a view with a swipe listener of its own, or
 * a click listener, does not act on the same gesture again.
 */
public abstract class SwipeActivity extends ComponentActivity implements SwipeListener
{
    private TouchSwipeListener swipeDetector;

    @Override
    public boolean dispatchTouchEvent( MotionEvent event )
    {
        if ( null == swipeDetector ) {
            swipeDetector = new TouchSwipeListener( this, this );
        }
        if ( event.getActionMasked( ) == MotionEvent.ACTION_DOWN ) {
            swipeDetector.onTouch( getWindow( ).getDecorView( ), event );
        }
        else if ( event.getActionMasked( ) == MotionEvent.ACTION_UP
                && swipeDetector.onTouch( getWindow( ).getDecorView( ), event ) ) {
            MotionEvent cancel = MotionEvent.obtain( event );
            cancel.setAction( MotionEvent.ACTION_CANCEL );
            super.dispatchTouchEvent( cancel );
            cancel.recycle( );
            return true;
        }
        return super.dispatchTouchEvent( event );
    }
}
