/*
 * The constructor prepares an AlertDialog.Builder, and each show call builds and displays a new
 * dialog from it, so one instance can be shown again.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with OK and Cancel; only OK runs the given action.
 */
public class ConfirmDialog
{
    private final AlertDialog.Builder builder;

    public ConfirmDialog( Context context, String message, DialogInterface.OnClickListener onConfirm )
    {
        // The null Cancel listener makes that button only dismiss.
        builder = new AlertDialog.Builder( context )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, onConfirm )
                .setNegativeButton( android.R.string.cancel, null );
    }

    public void show( )
    {
        builder.show( );
    }
}
