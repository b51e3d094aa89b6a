/*
 * Keeps one floating window per service class. A static registry maps each running subclass to its
 * instance, so the static show, closeAll and sendUpdate calls can reach it. A show from elsewhere
 * starts the service with ACTION_SHOW, and onStartCommand then builds the window once from the
 * subclass hooks, adds it to the WindowManager and enters the foreground. Hide takes the window
 * off screen but keeps the view, while close drops it and stops the service. The shown flag
 * follows the notifications and attached follows the WindowManager, so the two differ while a hide
 * animation plays.
 */
package overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.belriro.android.digihud.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import overlayflags.LayoutFlags;
import overlayui.OverlayView;

/**
 * A Service that shows one floating window over other apps through the WindowManager. A subclass
 * fills the window's body, chooses its size, place and LayoutFlags, and names the texts, icons
 * and intents of its notifications. While the window shows, a persistent notification keeps the
 * service in the foreground.
 */
public abstract class NavUtils extends Service
{
    /**
     * The action onStartCommand reacts to; intents with any other action start the service without
     * showing the window.
     */
    public static final String ACTION_SHOW = "overlay.action.SHOW";
    private static final int WINDOW_ID = 0;
    private static final int PERSISTENT_NOTIFICATION_ID = 1;
    private static final int HIDDEN_NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "overlay";
    /** The services of this process that are running, by class. */
    private static final Map<Class<?>, NavUtils> running = new HashMap<>( );
    /** The window added last, which lies in front of the others. */
    private static OverlayView frontWindow;

    private final Handler handler = new Handler( Looper.getMainLooper( ) );
    /**
     * Held as one field so removeCallbacks cancels exactly the removal that hide posted; a new
     * method reference each time would not match it.
     */
    private final Runnable removeWindow = this::removeWindow;
    private WindowManager windowManager;
    private NotificationManager notificationManager;
    /**
     * Built on first show, kept through hide, and reset to null only by close.
     */
    private OverlayView overlayView;
    private boolean shown;
    /**
     * True while the view is added to the WindowManager; it keeps the view from being added twice
     * or removed when absent.
     */
    private boolean attached;

    public abstract String getAppName( );

    public abstract int getSmallIcon( );

    /** The icon of the title bar. */
    public abstract int getLargeIconResource( );

    public abstract Bitmap getLargeIcon( );

    /**
     * Returns LayoutFlags bits, read once when the window is built, so later values do not reach
     * an existing window.
     */
    public abstract int getFlags( int windowID );

    /**
     * Called once per window build, after the flags are read; addWindow adds the window with the
     * params returned here.
     */
    public abstract OverlayLayoutParams getParams( int windowID, OverlayView window );

    /** Inflates the window's body into the frame. */
    public abstract void createAndAttachView( FrameLayout layoutFrame );

    public abstract String getWindowTitle( );

    public abstract List<DropDownItem> getDropDownItems( int windowID );

    public abstract String getPersistentNotificationTitle( );

    public abstract String getPersistentNotificationMessage( );

    public abstract Intent getPersistentNotificationIntent( );

    public abstract int getHiddenIcon( );

    public abstract String getHiddenNotificationTitle( );

    public abstract String getHiddenNotificationMessage( );

    /**
     * Started as a foreground service when the hidden notification is tapped; getWindowIntent
     * gives one that shows the window again.
     */
    public abstract Intent getHiddenNotificationIntent( );

    public abstract Animation getHideAnimation( );

    /** Receives what sendUpdate sent to this class. */
    public abstract void onReceiveData( int windowID, Bundle data, Class<? extends NavUtils> dataFrom );

    /**
     * Called before the window closes; true keeps it open.
     */
    public abstract boolean onClose( OverlayView window );

    /** The animation of a show; none by default. */
    public Animation getShowAnimation( )
    {
        return null;
    }

    /**
     * Shows the window of the class, starting its service when it is not running.
     */
    public static void show( Context context, Class<? extends NavUtils> cls )
    {
        // A registered instance shows its window directly; otherwise the service is started and
        // shows it from onStartCommand, which enters the foreground as startForegroundService
        // requires.
        NavUtils service = running.get( cls );
        if ( null != service ) {
            service.showWindow( );
        }
        else {
            context.startForegroundService( getWindowIntent( context, cls ) );
        }
    }

    /** Closes the window of the class, if its service runs. */
    public static void closeAll( Context context, Class<? extends NavUtils> cls )
    {
        NavUtils service = running.get( cls );
        if ( null != service ) {
            service.close( );
        }
    }

    /** The intent that shows the window of the class, e.g. again after it was hidden. */
    public static Intent getWindowIntent( Context context, Class<? extends NavUtils> cls )
    {
        return new Intent( context, cls ).setAction( ACTION_SHOW );
    }

    /** Hands the data to onReceiveData of the running service of the class, on the main thread. */
    public void sendUpdate( Class<? extends NavUtils> cls, int windowID, Bundle data )
    {
        // Data for a class with no running service is dropped; the receiver gets the sender's
        // class as dataFrom, on a later main-thread turn.
        NavUtils target = running.get( cls );
        if ( null != target ) {
            handler.post( ( ) -> target.onReceiveData( windowID, data, getClass( ) ) );
        }
    }

    /** The window while it exists, shown or hidden. */
    public OverlayView getOverlayView( )
    {
        // Null before the first show and after a close.
        return overlayView;
    }

    public boolean isWindowShown( )
    {
        return shown;
    }

    @Override
    public void onCreate( )
    {
        super.onCreate( );
        // Registered by exact runtime class so the static calls find this instance; there is one
        // entry per class.
        running.put( getClass( ), this );
        windowManager = ( WindowManager ) getSystemService( WINDOW_SERVICE );
        notificationManager = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
        notificationManager.createNotificationChannel(
                new NotificationChannel( CHANNEL_ID, getAppName( ), NotificationManager.IMPORTANCE_LOW ) );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( null != intent && ACTION_SHOW.equals( intent.getAction( ) ) ) {
            showWindow( );
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public void onDestroy( )
    {
        // Unregistered first so no static call reaches a dying instance; the window is removed
        // only if it is still added.
        running.remove( getClass( ) );
        if ( attached ) {
            removeWindow( );
        }
        super.onDestroy( );
    }

    private void showWindow( )
    {
        // Asked before the state changes, so a subclass can tell a first show from a repeated one.
        Animation animation = getShowAnimation( );
        // Reused after a hide, so the body keeps its state; only after a close is a new window
        // built.
        if ( null == overlayView ) {
            overlayView = createWindow( );
        }
        // Cancels a removal still pending from a hide animation; the window is then still attached
        // and is not added again.
        handler.removeCallbacks( removeWindow );
        if ( ! attached ) {
            addWindow( );
        }
        // On a first show or a show after hide, the hidden notification goes and the service
        // returns to the foreground with the ongoing one.
        if ( ! shown ) {
            shown = true;
            notificationManager.cancel( HIDDEN_NOTIFICATION_ID );
            startForeground( PERSISTENT_NOTIFICATION_ID, notification( getSmallIcon( ),
                    getPersistentNotificationTitle( ), getPersistentNotificationMessage( ),
                    getPersistentNotificationIntent( ) ).setLargeIcon( getLargeIcon( ) ).setOngoing( true ).build( ) );
        }
        if ( null != animation ) {
            overlayView.getChildAt( 0 ).startAnimation( animation );
        }
    }

    /** Removes the window and leaves the notification that shows it again. */
    private void hide( )
    {
        // A repeated hide does nothing.
        if ( ! shown ) {
            return;
        }
        Animation animation = getHideAnimation( );
        shown = false;
        // Leaves the foreground and drops the ongoing notification; the auto-cancelling one
        // replaces it and goes away when tapped.
        stopForeground( STOP_FOREGROUND_REMOVE );
        notificationManager.notify( HIDDEN_NOTIFICATION_ID, notification( getHiddenIcon( ),
                getHiddenNotificationTitle( ), getHiddenNotificationMessage( ),
                getHiddenNotificationIntent( ) ).setAutoCancel( true ).build( ) );
        if ( null == animation ) {
            removeWindow( );
        }
        else {
            overlayView.getChildAt( 0 ).startAnimation( animation );
            // The view is removed only after the animation's duration, e.g. 250 ms later, unless
            // show or close cancels this removal first.
            handler.postDelayed( removeWindow, animation.getDuration( ) );
        }
    }

    private void close( )
    {
        // A true from onClose returns before any state changes, so the window and notifications
        // stay as they were.
        if ( null == overlayView || onClose( overlayView ) ) {
            return;
        }
        // A pending hide removal is cancelled because the view is removed here directly, or
        // already was.
        handler.removeCallbacks( removeWindow );
        if ( attached ) {
            removeWindow( );
        }
        // Clearing the view makes the next show build a new window from the hooks.
        overlayView = null;
        shown = false;
        notificationManager.cancel( HIDDEN_NOTIFICATION_ID );
        stopForeground( STOP_FOREGROUND_REMOVE );
        // Ends the service; onDestroy then drops the registry entry and finds nothing attached.
        stopSelf( );
    }

    private void addWindow( )
    {
        windowManager.addView( overlayView, overlayView.getLayoutParams( ) );
        attached = true;
        // Static, so it records the last window added by any NavUtils service in the process,
        // which bringToFront compares against.
        frontWindow = overlayView;
    }

    private void removeWindow( )
    {
        windowManager.removeView( overlayView );
        attached = false;
    }

    private Notification.Builder notification( int icon, String title, String message, Intent intent )
    {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for equal intents and
        // refreshes its extras; a tap starts the intent as a foreground service.
        return new Notification.Builder( this, CHANNEL_ID )
                .setSmallIcon( icon )
                .setContentTitle( title )
                .setContentText( message )
                .setContentIntent( PendingIntent.getForegroundService( this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
    }

    private OverlayView createWindow( )
    {
        final int flags = getFlags( WINDOW_ID );
        OverlayView window = new OverlayView( this, flags )
        {
            @Override
            public boolean dispatchTouchEvent( MotionEvent event )
            {
                // Brought forward once the touch ends, so the gesture itself is not cut off.
                if ( event.getActionMasked( ) == MotionEvent.ACTION_UP
                        && ( flags & LayoutFlags.BRING_TO_FRONT ) != 0 ) {
                    // Posted rather than run inline, so the remove and re-add happen after this
                    // dispatch returns.
                    handler.post( NavUtils.this::bringToFront );
                }
                return super.dispatchTouchEvent( event );
            }
        };
        window.setLayoutParams( getParams( WINDOW_ID, window ) );
        FrameLayout body;
        // With DECORATION the subclass body goes into the decoration's body frame; otherwise it
        // goes into a bare frame added straight to the window.
        if ( ( flags & LayoutFlags.DECORATION ) != 0 ) {
            LayoutInflater.from( this ).inflate( R.layout.overlay_decoration, window, true );
            body = window.findViewById( R.id.overlay_body );
            decorate( window, flags );
        }
        else {
            body = new FrameLayout( this );
            window.addView( body );
        }
        createAndAttachView( body );
        return window;
    }

    private void decorate( OverlayView window, int flags )
    {
        ( ( TextView ) window.findViewById( R.id.title ) ).setText( getWindowTitle( ) );
        ImageView icon = window.findViewById( R.id.overlay_icon );
        icon.setImageResource( getLargeIconResource( ) );
        icon.setOnClickListener( this::showDropDown );
        window.findViewById( R.id.overlay_close ).setOnClickListener( v -> close( ) );
        View hide = window.findViewById( R.id.overlay_hide );
        hide.setOnClickListener( v -> hide( ) );
        hide.setVisibility( ( flags & LayoutFlags.HIDEABLE ) != 0 ? View.VISIBLE : View.GONE );
        if ( ( flags & LayoutFlags.MOVABLE ) != 0 ) {
            window.findViewById( R.id.overlay_titlebar ).setOnTouchListener( new DragListener( window, false ) );
        }
        View corner = window.findViewById( R.id.overlay_corner );
        if ( ( flags & LayoutFlags.RESIZABLE ) != 0 ) {
            corner.setOnTouchListener( new DragListener( window, true ) );
        }
        else {
            corner.setVisibility( View.GONE );
        }
    }

    private void showDropDown( View anchor )
    {
        PopupMenu popup = new PopupMenu( this, anchor );
        // Fetched once per opening and captured by the listener, so a clicked id indexes the same
        // list it was built from.
        List<DropDownItem> items = getDropDownItems( WINDOW_ID );
        for ( int i = 0; i < items.size( ); i++ ) {
            // Both id and order are the list index, so items keep list order and clicks map back
            // by position.
            popup.getMenu( ).add( Menu.NONE, i, i, items.get( i ).text ).setIcon( items.get( i ).icon );
        }
        popup.setOnMenuItemClickListener( item -> {
            items.get( item.getItemId( ) ).action.run( );
            return true;
        } );
        popup.show( );
    }

    /** Adds the window again, above the floating windows added after it. */
    private void bringToFront( )
    {
        // E.g. with window A added and then B, a touch on A removes and re-adds A so it lies above
        // B, and a second touch on A does nothing.
        if ( attached && frontWindow != overlayView ) {
            windowManager.removeView( overlayView );
            addWindow( );
        }
    }

    /**
     * Moves the window (title bar) or resizes it (corner handle) by how far the finger travels.
     */
    private static class DragListener implements View.OnTouchListener
    {
        private final OverlayView window;
        private final boolean resize;
        /**
         * Raw screen coordinates of the down touch; raw values stay steady while the window moves
         * under the finger.
         */
        private float touchX, touchY;
        /**
         * Params at the down touch; every move is applied to these and not to the last move, so
         * rounding does not build up.
         */
        private int startX, startY, startWidth, startHeight;

        DragListener( OverlayView window, boolean resize )
        {
            this.window = window;
            this.resize = resize;
        }

        @Override
        public boolean onTouch( View v, MotionEvent event )
        {
            OverlayLayoutParams params = window.getLayoutParams( );
            // Each drag measures from the down touch, e.g. a down at raw x 100 on a window at x 50
            // and a move to raw x 130 asks for x 80.
            if ( event.getActionMasked( ) == MotionEvent.ACTION_DOWN ) {
                touchX = event.getRawX( );
                touchY = event.getRawY( );
                startX = params.x;
                startY = params.y;
                startWidth = params.width;
                startHeight = params.height;
            }
            else if ( event.getActionMasked( ) == MotionEvent.ACTION_MOVE ) {
                int dx = ( int ) ( event.getRawX( ) - touchX );
                int dy = ( int ) ( event.getRawY( ) - touchY );
                if ( resize ) {
                    // The float cast keeps the start ratio exact: 300 by 200 gives 1.5 where
                    // integer division gives 1; e.g. dx 30, dy 0 asks for 330 by 200, which
                    // KEEP_ASPECT_RATIO turns into 330 by 220.
                    window.edit( ).setSize( startWidth + dx, startHeight + dy,
                            ( float ) startWidth / startHeight ).commit( );
                }
                else {
                    window.edit( ).setPosition( startX + dx, startY + dy ).commit( );
                }
            }
            // Consuming every event, the down included, keeps the gesture's move events coming to
            // this listener.
            return true;
        }
    }

    /**
     * Size and place of a window, and the smallest size a resize may reach.
     */
    public static class OverlayLayoutParams extends WindowManager.LayoutParams
    {
        public final int minWidth;
        public final int minHeight;

        public OverlayLayoutParams( int windowID, int width, int height, int x, int y,
                                    int minWidth, int minHeight )
        {
            // An overlay window that takes no key focus, so keys stay with the app beneath;
            // translucent pixels let the body be partly transparent.
            super( width, height, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT );
            this.x = x;
            this.y = y;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            // Top-left gravity makes x and y offsets from the screen's top-left corner, the frame
            // in which the edge limits clamp.
            gravity = Gravity.TOP | Gravity.LEFT;
        }
    }

    /**
     * An entry of the title bar's drop-down menu and what it does.
     */
    public static class DropDownItem
    {
        final int icon;
        final String text;
        final Runnable action;

        public DropDownItem( int icon, String text, Runnable action )
        {
            this.icon = icon;
            this.text = text;
            this.action = action;
        }
    }
}
