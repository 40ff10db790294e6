// Stand-in for the Nokia UI API's FullCanvas, which the phone itself provides: a Canvas that
// takes the whole screen. Only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    // the left soft key
    public static final int KEY_SOFTKEY1 = -6;
    
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
