/*
 * Checks the start menu's commands, that saved records are read back when the app starts again,
 * and that the best scores are written out on exit. The records go straight into the record stores
 * before startApp is called again, so the menu must pick them up on that restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    @Test
    public void startShowsTheMenuAndTheBestScoresOutliveARestart() throws Exception
    {
        assertEquals(Phone.menu, Phone.display.getCurrent());
        assertTrue(Phone.menu.get(0) instanceof ImageItem);
        assertFalse(Phone.hasCommand(Phone.menu, Phone.text(15)));
        for (int i=16; i < 20; i++)
        {
            assertTrue(Phone.hasCommand(Phone.menu, Phone.text(i)));
        }
        
        // a race saved and the best scores kept by an earlier run
        write("Top", new byte[] {5, 18, 7});
        write("Save", new byte[] {0});
        Phone.app.startApp();
        assertTrue(Phone.hasCommand(Phone.menu, Phone.text(15)));
        // The three bytes of Top are read lowest first into one int, so 5, 18, 7 become 0x071205.
        assertEquals(0x071205, Phone.get(Phone.midlet, "topScore"));
        
        Phone.set(Phone.midlet, "topScore", 0x090807);
        Phone.choose(Phone.text(18));
        RecordStore top = RecordStore.openRecordStore("Top", false);
        // Writing reverses that order: 0x090807 is stored as 7, 8, 9. Choosing text 18 also ends
        // the MIDlet.
        assertArrayEquals(new byte[] {7, 8, 9}, top.getRecord(1));
        top.closeRecordStore();
        assertFalse(MIDletBridge.getCurrentMIDlet() == Phone.midlet);
    }
    
    private static void write(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
