/*
 * Base dialog whose window leaves the screen behind it undimmed; requireNonNull throws at once if
 * the dialog has no window.
 */
package org.belriro.android.digihud;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import java.util.Objects;

class NoDimDialog extends Dialog
{
    // Class constructor

    NoDimDialog( Context context )
    {
        super( context );
        
        Window wnd = Objects.requireNonNull( this.getWindow( ) );
        WindowManager.LayoutParams wlp = wnd.getAttributes( );
        wlp.dimAmount=0.0f;
        getWindow( ).setAttributes( wlp );
    }

}
