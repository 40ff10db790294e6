import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathFPTest
{
    private static final long ONE = 1L << 24;
    // a thousandth in 8.24
    private static final long CLOSE = ONE / 1000;
    
    @BeforeClass
    public static void start()
    {
        // the canvas fills the tables when the MIDlet starts
        assertNotNull(Phone.canvas);
    }
    
    @Test
    public void sinAndCosFollowTheHeading()
    {
        // heading 0 moves up the screen, 90 to the right
        assertEquals(0, MathFP.sin(0), CLOSE);
        assertEquals(ONE, MathFP.cos(0), CLOSE);
        assertEquals(ONE, MathFP.sin(90), CLOSE);
        assertEquals(0, MathFP.cos(90), CLOSE);
        assertEquals(ONE / 2, MathFP.sin(30), CLOSE);
        assertEquals(-ONE, MathFP.cos(180), CLOSE);
        assertEquals(-ONE / 2, MathFP.sin(210), CLOSE);
        assertEquals(ONE / 2, MathFP.cos(300), CLOSE);
        assertEquals(-ONE, MathFP.sin(270), CLOSE);
        assertEquals(ONE, MathFP.cos(359), CLOSE);
    }
    
    @Test
    public void atanGivesTheAngleInEachQuadrant()
    {
        // Craft.act: degrees of atan(x / y), the quadrant picked from the signs
        assertEquals(45, heading(3, 3));
        assertEquals(-45, heading(-3, 3));
        assertEquals(-45, heading(3, -3));
        assertEquals(45, heading(-3, -3));
        assertEquals(30, heading(1732, 3000), 1);
        assertEquals(-60, heading(-3000, 1732), 1);
        // x / y far past 1, as div gives it when y is small
        assertEquals(89, heading(600, 1), 1);
        assertEquals(-89, heading(-600, 1), 1);
        assertEquals(0, heading(0, 5));
    }
    
    private static int heading(long x, long y)
    {
        return (int) (MathFP.atan(MathFP.div(x << 24, y << 24)) * 180 / 0x3243f6a);
    }
    
    @Test
    public void mulAndSqrtHoldTrackDistances()
    {
        long px600 = 600 * ONE;
        assertEquals(360000 * ONE, MathFP.mul(px600, px600));
        assertEquals(-360000 * ONE, MathFP.mul(-px600, px600));
        assertEquals(ONE / 4, MathFP.mul(ONE / 2, ONE / 2));
        assertEquals(2 * ONE, MathFP.sqrt(4 * ONE), CLOSE);
        assertEquals(ONE / 2, MathFP.sqrt(ONE / 4), CLOSE);
        // the length of a 600 x 800 pixel distance
        assertEquals(1000 * ONE, MathFP.sqrt(MathFP.mul(px600, px600)
            + MathFP.mul(800 * ONE, 800 * ONE)), ONE / 100);
    }
}
