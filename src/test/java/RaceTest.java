/*
 * Runs whole races through Phone. In the first test the player drives itself until the race
 * completes, pickups are watched as they spawn, are taken and run out, and the scoreboard and cup
 * points are checked before the next track loads. In the second, cup 2 is made to end after its
 * last race, and the score, the absence of any record store, the best-score melody and the packed
 * topScore are checked. Crafts and canvas state are read and set by field name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class RaceTest
{
    private static final HoverRaceCanvas canvas = Phone.canvas;
    
    @Test
    public void raceRunsToItsEndThenTheCupGoesOn()
    {
        Phone.startRace(0);
        Object[] crafts = (Object[]) Phone.get(canvas, "ents");
        while ((Integer) Phone.get(crafts[0], "behaviour") != 0)
        {
            Phone.sleep(20);
        }
        // the player drives itself to the waypoints, as the rivals do
        Phone.set(crafts[0], "behaviour", 3);
        
        boolean spawned = false, taken = false, ranOut = false;
        int[] active = new int[4];
        for (long end = System.currentTimeMillis() + 150000; !canvas.raceComplete; )
        {
            assertTrue("race not over", System.currentTimeMillis() < end);
            // The flags gather over the loop: spawned if pickups ever lie on the track, taken if
            // any craft holds one, and ranOut if a craft's count drops between samples, such as 2
            // then 1.
            spawned |= canvas.numPickups > 0;
            for (int i=0; i < 4; i++)
            {
                int[][] pickups = (int[][]) Phone.get(crafts[i], "pickups");
                int count = 0;
                for (int j=0; j < 3; j++)
                {
                    count += pickups[j][1] > 0 ? 1 : 0;
                }
                taken |= count > 0;
                ranOut |= count < active[i];
                active[i] = count;
            }
            Phone.sleep(50);
        }
        assertTrue(spawned && taken && ranOut);
        // three laps after the one begun at the start, the rivals lapping too
        assertEquals(4, Phone.get(crafts[0], "laps"));
        int[] points = new int[4];
        for (int place=0; place < 4; place++)
        {
            // scoreBoard[place][0] is a craft's index; places 0 to 3 earn 3, 2, 1 and 0 points.
            Object craft = crafts[canvas.scoreBoard[place][0]];
            assertEquals(place, Phone.get(craft, "pos"));
            assertTrue((Integer) Phone.get(craft, "laps") >= 2);
            points[canvas.scoreBoard[place][0]] = 3 - place;
        }
        
        Phone.keys.keyPressed(0);
        // the timeout fires with the key press: the race ends once
        canvas.keyPressed(0);
        Displayable cupPoints = Phone.waitFor("HoverRaceCanvas$ICanvas");
        for (int i=0; i < 4; i++)
        {
            assertEquals(points[i], canvas.carriedScores[i][0]);
        }
        Phone.keys.keyPressed(0);
        // the cup points too: the next race loads once and runs
        Phone.timeout(cupPoints);
        Phone.waitFor(canvas);
        assertEquals(1, canvas.trackNum);
        assertEquals(10, canvas.imageMap.length);
        assertFalse(canvas.raceComplete);
        Phone.sleep(500);
        assertTrue((Integer) Phone.get(crafts[0], "raceTime") > 1);
    }
    
    @Test
    public void cupEndsWhereTheNextTrackIsMissing() throws Exception
    {
        final int[] played = new int[1];
        canvas.topscoreMelody = new Sound(new byte[] {}, Sound.FORMAT_TONE)
        {
            public void play(int loop)
            {
                played[0]++;
            }
        };
        Phone.startRace(2);
        // the cup's last race is over before the lights are green: the player leads it
        canvas.trackNum = 1;
        canvas.raceComplete = true;
        Phone.keys.keyPressed(0);
        Phone.waitFor("HoverRaceCanvas$ICanvas");
        Phone.keys.keyPressed(0);
        Phone.waitFor("HoverRace$hiScores");
        
        assertEquals(3, canvas.getScore());
        // No store exists at all: no save is written at the cup's end, and Top is written only
        // when the MIDlet is destroyed.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        assertFalse(Phone.hasCommand(Phone.menu, Phone.text(15)));
        // a new best score for cup 2 shows after the final standings
        Phone.keys.keyPressed(0);
        for (int i=0; i < 100 && played[0] == 0; i++)
        {
            Phone.sleep(20);
        }
        assertEquals(1, played[0]);
        // Cup 2's byte sits at bits 16 to 23, so a best of 3 reads 3 << 16.
        assertEquals(3 << 16, Phone.get(Phone.midlet, "topScore"));
        Phone.keys.keyPressed(0);
        Phone.waitFor(Phone.menu);
    }
}
