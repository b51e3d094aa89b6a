package org.belriro.android.digihud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/brightness square of the custom colour dialog for one hue: saturation grows from
 * left to right and brightness falls from top to bottom, as CustomColourDialog maps touches.
 */
public class CustomColourPicker extends View
{
    private final Paint paint = new Paint( );
    private final float[] hsv = { 0f, 1f, 1f };

    public CustomColourPicker( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public void setHue( float hue )
    {
        hsv[ 0 ] = hue;
        invalidate( );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        Shader brightness = new LinearGradient( 0f, 0f, 0f, getMeasuredHeight( ),
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP );
        Shader saturation = new LinearGradient( 0f, 0f, getMeasuredWidth( ), 0f,
                Color.WHITE, Color.HSVToColor( hsv ), Shader.TileMode.CLAMP );
        paint.setShader( new ComposeShader( brightness, saturation, PorterDuff.Mode.MULTIPLY ) );
        canvas.drawRect( 0f, 0f, getMeasuredWidth( ), getMeasuredHeight( ), paint );
    }
}
