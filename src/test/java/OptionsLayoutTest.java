/*
 * Checks that the JAD property BSG_Options_Layout: Right draws the options image flush with the
 * canvas's right edge. The JAD is written and phone.jad set before Phone is first touched, because
 * Phone reads the property once in its static initializer.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsLayoutTest
{
    // the suite's properties, as its JAD gives them
    @BeforeClass
    public static void writeJad() throws Exception
    {
        File jad = File.createTempFile("hoverrace", ".jad");
        // The file is removed when the JVM exits.
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: HoverRace\nMIDlet-Vendor: BSG\nMIDlet-Version: 1.0\n"
            + "MIDlet-1: HoverRace, , HoverRace\nBSG_Options_Layout: Right\n");
        writer.close();
        System.setProperty("phone.jad", jad.getPath());
    }
    
    @Test
    public void layoutPropertyPutsTheOptionsLabelOnItsSide()
    {
        Phone.startRace(0);
        final HoverRaceCanvas canvas = Phone.canvas;
        // Stays -1 if the options image is never drawn, which fails the check.
        final int[] left = {-1};
        Phone.keys.paint(new Recorder()
        {
            public void drawImage(Image image, int x, int y, int anchor)
            {
                if (image == canvas.options)
                {
                    left[0] = x;
                }
            }
        });
        // Right-aligned means x equals the canvas width less the image width.
        assertEquals(canvas.getWidth() - canvas.options.getWidth(), left[0]);
    }
}
