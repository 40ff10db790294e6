/*
 * A MIDlet that runs the main menu form and the game canvas. commandAction handles screen switches
 * and the sound and vibration toggles at once, and hands game work to a Loader thread behind a
 * loading gauge. That work covers starting a cup, continuing, saving on the canvas's menu request
 * and the next level. Best scores are kept in the "Top" record store as three packed bytes and the
 * saved game in "Save". startApp either shows again the screen a pause left, or reads the scores
 * and offers Continue when a save exists.
 */
package com.bsg.nokiacolor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BSMenu extends MIDlet implements CommandListener
{
    protected BSCanvas canvas;
    protected Display display;
    protected Form mainMenu;
    // Exit, Continue, the cups 0 to 2, Sound, Vibration, High scores
    protected Command[] commands;
    // the screen that shows again when the MIDlet goes on after a pause
    protected Displayable previous;
    // the best score of each cup, a byte each, cup 0 in the lowest
    protected int topScore;
    
    boolean sound, vibration;
    
    public BSMenu(BSCanvas canvas, boolean sound, boolean vibration, int[] options)
    {
        this.canvas = canvas;
        this.sound = sound;
        this.vibration = vibration;
        // Commands the canvas sends, such as DISPLAY_MENU, reach this object's commandAction.
        canvas.commandListener = this;
        display = Display.getDisplay(this);
        
        String[] langT = canvas.langT;
        // commandAction and Loader compare against fixed indices, so the order here matters:
        // indices 2 to 4 are cups 0 to 2, labelled by texts 8, 7 and 6.
        commands = new Command[] {
            new Command(langT[18], Command.EXIT, 9),
            new Command(langT[15], Command.SCREEN, 1),
            new Command(langT[8], Command.SCREEN, 2),
            new Command(langT[7], Command.SCREEN, 3),
            new Command(langT[6], Command.SCREEN, 4),
            new Command(langT[16], Command.SCREEN, 6),
            new Command(langT[17], Command.SCREEN, 7),
            new Command(langT[19], Command.SCREEN, 5)
        };
        mainMenu = new Form(langT[20]);
        try
        {
            mainMenu.append(Image.createImage("/titlesm.png"));
        }
        catch (Exception e)
        {
        }
        // Continue, at index 1, is left off until a save is known to exist.
        for (int i=0; i < commands.length; i++)
        {
            if (i != 1)
            {
                mainMenu.addCommand(commands[i]);
            }
        }
        mainMenu.setCommandListener(this);
    }
    
    protected void startApp()
    {
        // Resuming after pauseApp: the game screen comes back still paused.
        if (previous != null)
        {
            display.setCurrent(previous);
            return;
        }
        try
        {
            byte[] top = readRecord("Top");
            for (int i=0; i < top.length; i++)
            {
                // Byte i goes into bits 8i upward, so {7, 8, 9} gives 0x090807; & 0xFF stops bytes
                // above 127 from spreading sign bits.
                topScore |= (top[i] & 0xFF) << (i * 8);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            // Only the store's existence matters; readRecord throws when there is none, which
            // skips adding Continue.
            readRecord("Save");
            mainMenu.addCommand(commands[1]);
        }
        catch (Exception e)
        {
        }
        display.setCurrent(mainMenu);
    }
    
    protected void pauseApp()
    {
        canvas.paused = true;
        previous = display.getCurrent();
        // hiding the race stops its loop
        display.setCurrent(mainMenu);
    }
    
    protected void destroyApp(boolean unconditional)
    {
        try
        {
            // Low byte first, the reverse of startApp's packing; only 24 bits of topScore survive.
            writeRecord("Top", new byte[] {(byte) topScore, (byte) (topScore >> 8),
            (byte) (topScore >> 16)});
        }
        catch (Exception e)
        {
        }
    }
    
    protected void removeMainMenuCommand(Command c)
    {
        mainMenu.removeCommand(c);
    }
    
    public void commandAction(Command c, Displayable d)
    {
        if (c == BSCanvas.DISPLAY_CANVAS)
        {
            display.setCurrent(canvas);
        }
        else if (c == commands[0])
        {
            destroyApp(true);
            notifyDestroyed();
        }
        else if (c == commands[5])
        {
            sound = !sound;
        }
        else if (c == commands[6])
        {
            vibration = !vibration;
        }
        else
        {
            // Only Continue and the cups clear paused; DISPLAY_MENU and LEVEL_ENDED reach the
            // loader with it unchanged.
            if (c == commands[1] || c == commands[2] || c == commands[3] || c == commands[4])
            {
                canvas.paused = false;
            }
            Gauge gauge = new Gauge(canvas.langT[21], false, 100, 0);
            Form loading = new Form(canvas.langT[21]);
            loading.append(gauge);
            display.setCurrent(loading);
            // Game work runs off the event thread so the gauge can repaint while the canvas loads.
            new Loader(c, gauge).start();
        }
    }
    
    private static byte[] readRecord(String name) throws Exception
    {
        // Passing false makes opening throw when the store does not exist, which startApp relies
        // on; finally closes the store even if the read fails.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
    
    // the data becomes the store's one record
    private static void writeRecord(String name, byte[] data) throws Exception
    {
        try
        {
            // Deleting first makes the new store's only record id 1, which readRecord reads; no
            // store to delete is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
    
    // runs the canvas's work for a command while the gauge shows
    private class Loader extends Thread
    {
        private final Command command;
        private final Gauge gauge;
        
        private Loader(Command command, Gauge gauge)
        {
            this.command = command;
            this.gauge = gauge;
        }
        
        public void run()
        {
            try
            {
                if (command == BSCanvas.DISPLAY_MENU)
                {
                    writeRecord("Save", canvas.saveGame(gauge));
                    // MIDP ignores adding a command a screen already has, so saving twice is
                    // harmless.
                    mainMenu.addCommand(commands[1]);
                    display.setCurrent(mainMenu);
                }
                else if (command == BSCanvas.LEVEL_ENDED)
                {
                    canvas.nextLevel(gauge);
                }
                else if (command == commands[1])
                {
                    canvas.loadGame(readRecord("Save"), gauge);
                }
                else
                {
                    // Maps commands at indices 2, 3 and 4 to cups 0, 1 and 2.
                    for (int cup=0; cup < 3; cup++)
                    {
                        if (command == commands[2 + cup])
                        {
                            canvas.startGame(cup, gauge);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a missing save, returns to the menu rather than leaving the
                // loading form shown.
                e.printStackTrace();
                display.setCurrent(mainMenu);
            }
        }
    }
}
