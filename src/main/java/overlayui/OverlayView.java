package overlayui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import overlay.NavUtils;
import overlayflags.LayoutFlags;

/**
 * The root view of one floating window. Its layout params are the window's size and place; edit()
 * changes them and commit() hands them to the WindowManager.
 */
public class OverlayView extends FrameLayout
{
    /** The LayoutFlags the window was created with. */
    public final int flags;
    private final WindowManager windowManager;

    public OverlayView( Context context, int flags )
    {
        super( context );
        this.flags = flags;
        this.windowManager = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
    }

    @Override
    public NavUtils.OverlayLayoutParams getLayoutParams( )
    {
        return ( NavUtils.OverlayLayoutParams ) super.getLayoutParams( );
    }

    public Editor edit( )
    {
        return new Editor( );
    }

    private boolean hasFlag( int flag )
    {
        return ( flags & flag ) == flag;
    }

    /**
     * Changes the window's place and size; nothing moves until commit.
     */
    public class Editor
    {
        private final NavUtils.OverlayLayoutParams params = getLayoutParams( );

        /**
         * With EDGE_LIMITS the window stays wholly on the screen, e.g. x 900 for a 300 px wide
         * window on a 1080 px screen gives 780.
         */
        public Editor setPosition( int x, int y )
        {
            params.x = x;
            params.y = y;
            if ( hasFlag( LayoutFlags.EDGE_LIMITS ) ) {
                DisplayMetrics metrics = getResources( ).getDisplayMetrics( );
                params.x = Math.max( 0, Math.min( x, metrics.widthPixels - params.width ) );
                params.y = Math.max( 0, Math.min( y, metrics.heightPixels - params.height ) );
            }
            return this;
        }

        /**
         * Never below the minimum size; with KEEP_ASPECT_RATIO the height follows the width at the
         * given ratio, and with EDGE_LIMITS the window ends at the screen's right and bottom
         * edges.
         */
        public Editor setSize( int width, int height, float aspectRatio )
        {
            DisplayMetrics metrics = getResources( ).getDisplayMetrics( );
            int maxWidth = hasFlag( LayoutFlags.EDGE_LIMITS ) ? metrics.widthPixels - params.x : Integer.MAX_VALUE;
            int maxHeight = hasFlag( LayoutFlags.EDGE_LIMITS ) ? metrics.heightPixels - params.y : Integer.MAX_VALUE;
            width = Math.max( params.minWidth, Math.min( width, maxWidth ) );
            height = Math.max( params.minHeight, Math.min( height, maxHeight ) );
            if ( hasFlag( LayoutFlags.KEEP_ASPECT_RATIO ) ) {
                height = ( int ) ( width / aspectRatio );
                if ( height > maxHeight || height < params.minHeight ) {
                    height = Math.max( params.minHeight, Math.min( height, maxHeight ) );
                    width = ( int ) ( height * aspectRatio );
                }
            }
            params.width = width;
            params.height = height;
            return this;
        }

        public void commit( )
        {
            setLayoutParams( params );
            if ( isAttachedToWindow( ) ) {
                windowManager.updateViewLayout( OverlayView.this, params );
            }
        }
    }
}
