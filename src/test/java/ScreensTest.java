/*
 * Tests that a race builds its images at the expected sizes and that each screen draws its texts
 * in the expected fonts. Both tests use the shared Phone helper and its one canvas. Each screen is
 * painted into a Recorder, and the font recorded for a text is compared with the canvas's font for
 * a langA entry. The second test walks the screens in order: race, standings, cup points, final
 * standings, best scores, and back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest
{
    private static final HoverRaceCanvas canvas = Phone.canvas;
    
    @Test
    public void raceImagesAreBuiltAtTheirSizes()
    {
        Phone.startRace(0);
        for (int i=0; i < 16; i++)
        {
            assertEquals(15, canvas.craft[i].getWidth());
            assertEquals(15, canvas.craft[i].getHeight());
        }
        for (int i=0; i < 25; i++)
        {
            assertEquals(45, canvas.tile[i].getWidth());
            assertEquals(45, canvas.tile[i].getHeight());
        }
        // the floor's palette, the walls of the solid block, the craft's transparent entry
        assertEquals(0xFFC0C0C0, pixel(canvas.tile[4], 22, 22));
        assertEquals(0xFF404040, pixel(canvas.tile[16], 22, 22));
        // The top byte of an ARGB value is its alpha, so 0 means this pixel of the craft is fully
        // transparent.
        assertEquals(0, pixel(canvas.craft[5], 7, 7) >>> 24);
    }
    
    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
    
    @Test
    public void screensShowTheTextsInTheirFonts() throws Exception
    {
        Phone.startRace(1);
        Phone.app.pauseApp();
        Phone.app.startApp();
        Phone.waitFor(canvas);
        assertShows(paint(), 14, 14);
        
        // Set directly so the next paint shows the standings without the race being played to its
        // end.
        canvas.raceComplete = true;
        Recorder standings = paint();
        assertShows(standings, 0, 0);
        assertTrue(standings.texts.containsKey("1:" + Phone.text(1)));
        
        // With trackNum at 8, the next key press leads on to the cup points screen.
        canvas.trackNum = 8;
        Phone.keys.keyPressed(0);
        Phone.waitFor("HoverRaceCanvas$ICanvas");
        Recorder cupPoints = paint();
        assertShows(cupPoints, 0, 0);
        assertTrue(cupPoints.texts.containsKey(Phone.text(4) + ": 0"));
        
        // no track 9: the cup ends in the final standings, then the best scores
        Phone.keys.keyPressed(0);
        Displayable scores = Phone.waitFor("HoverRace$hiScores");
        // the display has painted it once: the final standings show again
        Phone.set(scores, "EOG", true);
        Recorder standing = paint();
        assertShows(standing, 11, 1);
        assertShows(standing, 9, 1);
        assertShows(standing, 2, 1);
        Phone.keys.keyPressed(0);
        Phone.sleep(200);
        Recorder best = paint();
        for (int i=5; i < 10; i++)
        {
            assertShows(best, i, 5);
        }
        Phone.keys.keyPressed(0);
        Phone.waitFor(Phone.menu);
    }
    
    private static Recorder paint()
    {
        Recorder graphics = new Recorder();
        Phone.keys.paint(graphics);
        return graphics;
    }
    
    private static void assertShows(Recorder screen, int text, int font)
    {
        // The expected font is the canvas's font for langA[font], and the text itself serves as
        // the failure message.
        assertEquals(Phone.text(text), canvas.getFont(canvas.langA[font]),
            screen.texts.get(Phone.text(text)));
    }
}
