package org.belriro.android.mynp;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The digit picker of the speed warning dialog, placed by class name in its layout.
 */
public class NumberPicker extends android.widget.NumberPicker
{
    public NumberPicker( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }
}
