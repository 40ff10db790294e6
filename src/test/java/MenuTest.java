/*
 * JUnit checks of the menu paths, driven through Phone in a headless emulator: starting a cup,
 * saving with the options key, continuing, pause and resume, the sound and vibration toggles, and
 * the high-score screen. All tests share the one MIDlet and canvas that Phone started, so each
 * starts from whatever screen the last one left. Phone.startRace goes back to the menu first when
 * a race is showing, and private fields are read and set by name through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.sound.Sound;

public class MenuTest
{
    private static final HoverRaceCanvas canvas = Phone.canvas;
    
    @Test
    public void cupCommandStartsItsRace()
    {
        Phone.startRace(2);
        assertEquals(2, canvas.cup);
        assertEquals(0, canvas.trackNum);
        assertEquals(7, canvas.imageMap.length);
        // cup 2 puts the player at the back, cup 0 in front
        assertEquals(7 * 15, (Long) Phone.get(player(), "x") >> 24);
        Phone.startRace(0);
        assertEquals(0, canvas.cup);
        assertEquals(8 * 15, (Long) Phone.get(player(), "x") >> 24);
    }
    
    @Test
    public void optionsKeySavesTheRaceAndShowsTheMenu() throws Exception
    {
        Phone.startRace(1);
        // The left soft key sends DISPLAY_MENU, whose loader writes the Save record and adds
        // Continue (text 15).
        Phone.keys.keyPressed(HoverRaceCanvas.KEY_SOFTKEY1);
        Phone.waitFor(Phone.menu);
        RecordStore save = RecordStore.openRecordStore("Save", false);
        assertEquals(1, save.getNumRecords());
        save.closeRecordStore();
        assertTrue(Phone.hasCommand(Phone.menu, Phone.text(15)));
        // the title image is back, the race's images are let go
        assertEquals(1, Phone.menu.size());
        assertNull(canvas.tile);
    }
    
    @Test
    public void continueGoesOnWhereTheRaceWasLeft()
    {
        Phone.startRace(1);
        waitForTheStart();
        Object player = player();
        int[][] pickups = (int[][]) Phone.get(player, "pickups");
        // Values set after the start must come back through save and load; the tolerances allow
        // for ticks between reading and saving.
        pickups[0][0] = 10;
        pickups[0][1] = 9;
        Phone.keys.keyPressed(HoverRaceCanvas.KEY_SOFTKEY1);
        Phone.waitFor(Phone.menu);
        long x = (Long) Phone.get(player, "x");
        int raceTime = (Integer) Phone.get(player, "raceTime");
        
        Phone.choose(Phone.text(15));
        Phone.waitFor(canvas);
        player = player();
        assertEquals(1, canvas.cup);
        assertEquals(x >> 24, (Long) Phone.get(player, "x") >> 24, 10);
        assertEquals(raceTime, (Integer) Phone.get(player, "raceTime"), 10);
        pickups = (int[][]) Phone.get(player, "pickups");
        assertEquals(10, pickups[0][0]);
        assertEquals(9, pickups[0][1], 1);
        assertEquals(0, Phone.menu.size());
    }
    
    @Test
    public void pauseHoldsTheRaceUntilContinue() throws Exception
    {
        Phone.startRace(0);
        waitForTheStart();
        // pauseApp keeps the canvas as the screen to show again, and startApp shows it without
        // clearing paused.
        Phone.app.pauseApp();
        Phone.sleep(300);
        long x = (Long) Phone.get(player(), "x");
        Phone.app.startApp();
        Phone.waitFor(canvas);
        Phone.sleep(500);
        assertTrue((Boolean) Phone.get(canvas, "paused"));
        // An unchanged x after half a second shows the crafts are held.
        assertEquals(x, Phone.get(player(), "x"));
        
        Phone.keys.keyPressed(HoverRaceCanvas.KEY_SOFTKEY1);
        Phone.waitFor(Phone.menu);
        // Continue clears paused, so the player moves again.
        Phone.choose(Phone.text(15));
        Phone.waitFor(canvas);
        Phone.sleep(500);
        assertFalse((Boolean) Phone.get(canvas, "paused"));
        assertFalse(x == (Long) Phone.get(player(), "x"));
    }
    
    @Test
    public void soundAndVibrationCommandsSwitchTheirSettings() throws Exception
    {
        final int[] played = new int[1];
        // A Sound that counts plays instead of sounding.
        Sound tune = new Sound(new byte[] {}, Sound.FORMAT_TONE)
        {
            public void play(int loop)
            {
                played[0]++;
            }
        };
        // Sound starts on: the three calls play, stay silent after the first toggle, then play
        // again, giving the counts 1 and 2.
        canvas.playSound(tune);
        Phone.choose(Phone.text(16));
        canvas.playSound(tune);
        assertEquals(1, played[0]);
        Phone.choose(Phone.text(16));
        canvas.playSound(tune);
        assertEquals(2, played[0]);
        
        final Device device = DeviceFactory.getDevice();
        final int[] vibrated = new int[1];
        // A proxy over the emulator's device counts vibrate calls and forwards every call
        // unchanged.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[] {Device.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                {
                    if (method.getName().equals("vibrate"))
                    {
                        vibrated[0]++;
                    }
                    return method.invoke(device, args);
                }
            }));
        Method vibrate = com.bsg.nokiacolor.BSCanvas.class.getDeclaredMethod("vibrate", int.class, int.class);
        vibrate.setAccessible(true);
        try
        {
            // Vibration starts off, so no call reaches the device until its toggle.
            vibrate.invoke(canvas, 50, 100);
            assertEquals(0, vibrated[0]);
            Phone.choose(Phone.text(17));
            vibrate.invoke(canvas, 50, 100);
            assertEquals(1, vibrated[0]);
        }
        finally
        {
            // Restores the real device so later tests see the normal one.
            DeviceFactory.setDevice(device);
        }
    }
    
    @Test
    public void highScoresCommandShowsEachCupsBestThenTheMenu()
    {
        // Packed scores: cup 0 best 7, cup 1 best 8, cup 2 best 9.
        Phone.set(Phone.midlet, "topScore", 0x090807);
        Phone.choose(Phone.text(19));
        Displayable scores = Phone.waitFor("HoverRace$hiScores");
        Recorder table = new Recorder();
        Phone.keys.paint(table);
        for (int i=5; i < 10; i++)
        {
            assertTrue(table.texts.containsKey(Phone.text(i)));
        }
        for (int best=7; best < 10; best++)
        {
            assertTrue(table.texts.containsKey("" + best));
        }
        Phone.keys.keyPressed(0);
        // the timeout fires with the key press, before the menu shows
        Phone.timeout(scores);
        Phone.waitFor(Phone.menu);
    }
    
    private static Object player()
    {
        Object player = Phone.get(canvas, "player");
        assertNotNull(player);
        return player;
    }
    
    // the crafts move once the lights are green
    private static void waitForTheStart()
    {
        // The wait lasts until raceTime reaches 50.
        while ((Integer) Phone.get(player(), "raceTime") < 50)
        {
            Phone.sleep(50);
        }
    }
}
