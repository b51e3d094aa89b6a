/*
 * Callbacks for the four swipe directions, each passed the swiped view.
 */
package org.belriro.android.digihud;

import android.view.View;

public interface SwipeListener
{
    
    void left2right( View v );
    
    void right2left( View v );
    
    void top2bottom( View v );
    
    void bottom2top( View v );
}
