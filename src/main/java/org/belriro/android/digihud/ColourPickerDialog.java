/*
 * Shows a dialog built from the colour dialog layout with its own title; all of its content comes
 * from that layout resource.
 */
package org.belriro.android.digihud;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class ColourPickerDialog extends Dialog implements View.OnClickListener
{
    
    ColourPickerDialog( Context context ) {
        super( context );
        setContentView( R.layout.colourdialog );
        setTitle( R.string.colourPickerDialogTitle );
    }
    

    @Override
    public void onClick( View view )
    {
        
    }
    
}
