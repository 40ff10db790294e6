/*
 * A harness that launches HoverRace headless in MicroEmulator and keeps its MIDlet, display
 * access, canvas and menu in static fields shared by every test class in the JVM. Tests act
 * through it: choosing menu commands by label, checking a screen's commands, and pressing keys or
 * firing a timer's key press. They also poll every 20 ms, up to 20 s, until a screen shows, and
 * reach private fields by reflection through the superclass chain.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The MIDlet running in MicroEmulator, with no display, as a player reaches it
class Phone
{
    static HoverRace midlet;
    static MIDletAccess app;
    static DisplayAccess keys;
    static Display display;
    static HoverRaceCanvas canvas;
    static Form menu;
    
    static
    {
        // a test class may set the suite's properties by a JAD first
        String jad = System.getProperty("phone.jad");
        // In-memory record stores mean each JVM starts with no Save and no Top.
        Headless.main(jad == null
            ? new String[] {"--rms", "memory", "--appclassloader", "system", "HoverRace"}
            : new String[] {"--rms", "memory", "--appclassloader", "system", "HoverRace", "--propertiesjad", jad});
        midlet = (HoverRace) MIDletBridge.getCurrentMIDlet();
        app = MIDletBridge.getMIDletAccess(midlet);
        keys = app.getDisplayAccess();
        display = Display.getDisplay(midlet);
        canvas = (HoverRaceCanvas) get(midlet, "canvas");
        menu = (Form) get(midlet, "mainMenu");
        // The menu may not be current yet when Headless.main returns.
        waitFor(menu);
    }
    
    static String text(int index)
    {
        return canvas.langT[index];
    }
    
    // picks a command of the main menu by its label
    static void choose(String label)
    {
        Command[] commands = (Command[]) get(midlet, "commands");
        for (int i=0; i < commands.length; i++)
        {
            if (commands[i].getLabel().equals(label))
            {
                // Delivered through the emulator as if chosen on the menu; the first command with
                // a matching label wins.
                keys.commandAction(commands[i], menu);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
    
    static boolean hasCommand(Displayable screen, String label)
    {
        Vector<?> commands;
        try
        {
            // getCommands is not public on the emulator's Displayable, so it is reached by
            // reflection.
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            commands = (Vector<?>) method.invoke(screen);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        for (Object command : commands)
        {
            if (((Command) command).getLabel().equals(label))
            {
                return true;
            }
        }
        return false;
    }
    
    // what the screen's 10 s timer task does: a key press from the timer's thread
    static void timeout(Displayable screen)
    {
        try
        {
            // Calls the public keyPressed from the calling thread, standing in for the timer's
            // thread.
            Method keyPressed = screen.getClass().getMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            keyPressed.invoke(screen, 0);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    // starts a race of the cup from the menu and waits for it
    static void startRace(int cup)
    {
        if (display.getCurrent() == canvas)
        {
            // Cup commands exist on the menu only, so a showing race is first saved and left
            // through the options key.
            keys.keyPressed(HoverRaceCanvas.KEY_SOFTKEY1);
            waitFor(menu);
        }
        // Cup c uses label text 8 - c: cup 0 is text 8 (command index 2) and cup 2 is text 6
        // (index 4).
        choose(text(8 - cup));
        waitFor(canvas);
    }
    
    static void waitFor(Displayable screen)
    {
        for (long end = System.currentTimeMillis() + 20000; display.getCurrent() != screen; )
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("not shown: " + screen + ", but " + display.getCurrent());
            }
            sleep(20);
        }
    }
    
    // waits for a screen of a class that the tests can't name
    static Displayable waitFor(String className)
    {
        for (long end = System.currentTimeMillis() + 20000; ; )
        {
            Displayable current = display.getCurrent();
            if (current != null && current.getClass().getName().equals(className))
            {
                return current;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("not shown: " + className + ", but " + current);
            }
            sleep(20);
        }
    }
    
    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    static Object get(Object object, String name)
    {
        try
        {
            return field(object, name).get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    static void set(Object object, String name, Object value)
    {
        try
        {
            field(object, name).set(object, value);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    private static Field field(Object object, String name)
    {
        // Walks up the superclasses so fields declared in BSMenu or BSCanvas are found from a
        // subclass instance; the nearest declaration wins.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new AssertionError("no field " + name);
    }
}
