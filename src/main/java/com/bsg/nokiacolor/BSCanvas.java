/*
 * A Nokia full-screen canvas base that loads its UTF-8 text table from /lang.txt when constructed,
 * each line giving a font code and a text. It also decodes font codes, picks random numbers, and
 * plays sounds or vibrates only when the BSMenu settings allow. Its command listener must already
 * be a BSMenu, which that class's constructor sets, before playSound or vibrate run. Subclasses
 * carry out starting, loading, saving and advancing a game, each called with a progress gauge
 * while a loading screen shows.
 */
package com.bsg.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

public abstract class BSCanvas extends FullCanvas
{
    // what the canvas asks of its listener
    public static final Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0),
                                DISPLAY_MENU = new Command("", Command.SCREEN, 0),
                                LEVEL_ENDED = new Command("", Command.SCREEN, 0);
    
    protected static final int KEY_OPTIONS = KEY_SOFTKEY1;
    
    private static Random random = new Random();
    
    protected CommandListener commandListener;
    protected boolean paused;
    protected int score;
    
    // the texts and the font code of each
    public String[] langT;
    public int[] langA;
    
    protected BSCanvas()
    {
        // If reading fails, the text stays empty, so both arrays get length zero.
        String text = "";
        try
        {
            InputStream in = getClass().getResourceAsStream("/lang.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b=in.read(); b != -1; b=in.read())
            {
                bytes.write(b);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // one text a line: its font code, a space, the text
        int lines = 0;
        // Counts newline characters only, so a last line without a trailing newline is dropped.
        for (int i=text.indexOf('\n'); i != -1; i=text.indexOf('\n', i + 1))
        {
            lines++;
        }
        langT = new String[lines];
        langA = new int[lines];
        for (int line=0, start=0; line < lines; line++)
        {
            int end = text.indexOf('\n', start);
            int space = text.indexOf(' ', start);
            // For a line such as "65 Start", the code is 65 and the text is "Start"; a line with
            // no space before its end throws NumberFormatException.
            langA[line] = Integer.parseInt(text.substring(start, space));
            langT[line] = text.substring(space + 1, end);
            start = end + 1;
        }
    }
    
    public Font getFont(int code)
    {
        // Masks the code into MIDP's face, style and size bits; for example, 65 is proportional
        // face (64) with bold style (1) at medium size.
        return Font.getFont(code & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL),
        code & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED),
        code & (Font.SIZE_SMALL | Font.SIZE_LARGE));
    }
    
    public int getScore()
    {
        return score;
    }
    
    public void playSound(Sound sound)
    {
        // The cast throws ClassCastException if the listener is not a BSMenu.
        if (((BSMenu) commandListener).sound)
        {
            sound.play(1);
        }
    }
    
    protected void vibrate(int frequency, int ms)
    {
        if (((BSMenu) commandListener).vibration)
        {
            DeviceControl.startVibra(frequency, ms);
        }
    }
    
    public static int getRandom(int n)
    {
        // The remainder takes the sign of nextInt, so abs brings it to 0 to n-1; an n of zero
        // throws ArithmeticException.
        return Math.abs(random.nextInt() % n);
    }
    
    /**
     * BSMenu's loader thread passes cup 0, 1 or 2 here.
     */
    public abstract void startGame(int cup, Gauge gauge);
    
    public abstract void loadGame(byte[] data, Gauge gauge) throws Exception;
    
    public abstract byte[] saveGame(Gauge gauge);
    
    public abstract void nextLevel(Gauge gauge);
}
