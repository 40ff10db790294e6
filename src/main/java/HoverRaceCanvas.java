/*
 * Runs a four-craft, top-down hover race on a tile track and draws it on a canvas. nextLevel reads
 * a track resource into imageMap, which holds a tile code and a section number per tile. It
 * expands each tile's wall mask into the cell grid track, and it builds sprites and tiles from raw
 * sheets by assembling PNG bytes in memory. A GameLoop thread runs TIME_RES ticks a second while
 * holding a lock on the craft array: it handles pickups, steering, thrust, collisions, lap
 * sections, ranking and the finish, and paint draws under the same lock. saveGame and loadGame
 * write and read the same field order, and the ICanvas result screen shows points that endRace
 * adds to carriedScores after each track.
 */
import com.bsg.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all race state on the canvas itself; the GameLoop, TimeoutTask and ICanvas helpers reach
 * back into these package-visible fields rather than keeping their own copies.
 */
public class HoverRaceCanvas extends BSCanvas
{
    public static final int OPTLEFT = -1;
    public static final int OPTRIGHT = 1;
    public static final int OPTNONE = 0;
    
    /**
     * Side of the bottom bar where the options image is drawn, one of the three constants above;
     * with OPTLEFT the lap and position read-out is shifted right by the image width plus 2
     * pixels.
     */
    int optSide;
    
    /**
     * Sixteen craft sprites, where index i is sheet frame i % 4 rotated by (i / 4) * 90 degrees,
     * giving 22.5-degree steps; drawFrame and GameLoop also synchronize on this array object.
     */
    Image[] craft = new Image[16];
    
    /**
     * Tile images, each 45 pixels square (3 by 3 cells), indexed by the tile code stored in
     * imageMap; loadImages fills codes 0 to 24, and a null value here makes nextLevel reload all
     * images.
     */
    Image[] tile;
    Image chequer, options, warning, nums, pickup;
    
    /**
     * Pixel size of one collision cell and of one sprite frame; a track tile is 3 by 3 cells, so
     * 45 pixels, and cell c is centred on pixel c * IMG_SIZE.
     */
    private static final int IMG_SIZE = 15;
    
    /**
     * Ticks per second: each tick sleeps toward 1000 / TIME_RES = 100 ms, secondTicker returns to
     * 0 once every TIME_RES ticks, and velocities are per second, so each tick moves a craft by dx
     * / TIME_RES.
     */
    private static final int TIME_RES = 10;
    /**
     * Degrees per second; keyPressed and Craft.act turn by turnRate / TIME_RES per tick, 18
     * degrees with the base value.
     */
    private static final int TURN_RATE = 180;
    /**
     * Base thrust used in GameLoop; pickups add to or subtract from each craft's copy, and
     * GameLoop restores this base before it re-adds active pickup bonuses.
     */
    private static final int POWER = 4500;
    private static final int K_A = 20;
    private static final int K_F_POWERED = 70;
    private static final int K_F_UNPOWERED = 160;
    /**
     * Divisor on each tick's force, so a heavier craft speeds up more slowly, and in
     * craft-to-craft impacts it takes less of the impulse.
     */
    private static final int MASS = 128;
    /**
     * Largest forward jump in section number that still counts as progress; from check 3, entering
     * section 7 is accepted but entering section 8 is not.
     */
    private static final int LEGAL_SCORE_DELTA = 4;
    /**
     * Number of craft in a race, which is also the row count of scoreBoard and carriedScores and
     * the length of ents.
     */
    private static final int CRAFT = 4;
    
    private static final boolean AUTOPILOT = false;
    
    // Wall mask of each tile code: 256 the top-left cell, row by row, to 1 the bottom-right
    private char[] tileMap = {
        256, 64, 4, 1, // inner corners
        0, 0, 0, 0, // floors
        448, 7, 292, 73, // edges: top, bottom, left, right
        484, 457, 295, 79, // outer corners
        511, 0 // solid block, floor
    };
    
    /**
     * Signals passed to commandListener: RaceComplete after the finished race is dismissed,
     * showScores when no further track loads, and remGrfx and addGrfx around loading and saving.
     */
    public static Command RaceComplete = new Command("", Command.SCREEN, 0),
                            showScores = new Command("", Command.SCREEN, 0),
                            addGrfx = new Command("", Command.SCREEN, 0),
                            remGrfx = new Command("", Command.SCREEN, 0);
    
    /**
     * Indexed by pickup type 0 to 11, the value drawn by getRandom(12) at spawn; while a slot is
     * active its three bonuses are added to turnRate, mass and power, so type 1 raises the turn
     * rate from 180 to 240 degrees per second, 24 per tick.
     */
    private short[][] pickupList = {
        {0, 0, 0, 1500}, {0, 60, 0, 0}, {0, 0, 25, 0},
        {0, 0, -25, 0}, {0, 30, 0, 750}, {0, 0, 20, 1000},
        {1, 0, 0, -1200}, {1, -50, 0, 0}, {1, 0, 40, 0},
        {1, -30, 0, -600}, {0, 0, 0, 3000}, {1, 0, 25, -900}
    };
    // Pickup: target flag (0 = self, else rivals), turn rate bonus, mass bonus, power bonus
    
    boolean running = false, raceComplete;
    
    /**
     * Collision grid of one byte per cell, three cells per tile on each axis; 2 marks a wall and 0
     * a free cell where a pickup may spawn.
     */
    byte[][] track;
    /**
     * imageMap[x][y][0] is the tile code, which indexes tile and tileMap, and [1] is the section
     * number, with 0 meaning the tile is not part of any section.
     */
    char[][][] imageMap;
    /**
     * Disc colour drawn under each craft's sprite, by craft index.
     */
    int[] colours = {0xFFFF00, 0x0000FF, 0x00C000, 0xFF0000};
    
    /**
     * pickups rows hold x pixel, y pixel, type and seconds left, and only the first numPickups
     * rows are live. circuitCounters holds the cell positions of chequer markers. scoreBoard rows
     * are {craft index, score}, sorted best first. carriedScores[c][0] holds a craft's points
     * across the tracks of a cup.
     */
    int[][] pickups, circuitCounters,
    scoreBoard = new int[CRAFT][2], carriedScores;
    
    /**
     * secondTicker counts ticks modulo TIME_RES; sectionCount is the highest section number in the
     * current track, the one after which section 1 completes a lap.
     */
    int secondTicker, currentLap, dAngle = 0,
    sectionCount, targetLaps = 3, trackNum, numPickups;
    
    /**
     * cup is the difficulty 0 to 2, used in the track resource name, the start grid and thrust
     * scaling. The remaining fields are per-frame scratch values for drawFrame's culling and tile
     * range.
     */
    int cup, viewX, viewY, minX, minY, maxX, maxY, minXFloor, minYFloor,
    maxXCeil, maxYCeil, graphic;
    
    /**
     * Positions that AI craft steer toward in turn, in the same 24-bit fixed point as craft
     * positions.
     */
    long[][] wayPoints;
    
    /**
     * Time at which the current tick began, used to shorten the sleep by the time the tick took.
     */
    long tickTime;
    
    /**
     * Display name for each craft index, taken from langT once, on the first call to nextLevel.
     */
    String[] names;
    
    /**
     * The current GameLoop; a loop stops after any tick in which this no longer refers to it, so
     * clearing or replacing it retires an old thread.
     */
    Thread thread;
    
    /**
     * ents[0] is always the player's craft, and player refers to the same object.
     */
    Craft[] ents = new Craft[CRAFT];
    Craft player;
    
    /**
     * Scratch vectors for the GameLoop collision maths; they are reused every tick and hold no
     * state between ticks.
     */
    Vec2
    vel1 = new Vec2(0, 0),
    vel2 = new Vec2(0, 0),
    pos1 = new Vec2(0, 0),
    pos2 = new Vec2(0, 0);
    
    ICanvas iCanvas;
    
    Sound
    wonMelody = new Sound(new byte[] {}, Sound.FORMAT_TONE),
    deadMelody = new Sound(new byte[] {}, Sound.FORMAT_TONE),
    topscoreMelody = new Sound(new byte[] {}, Sound.FORMAT_TONE),
    hiNote = new Sound(new byte[] {}, Sound.FORMAT_TONE),
    loNote = new Sound(new byte[] {}, Sound.FORMAT_TONE);
    
    /**
     * Scratch vectors shared by Craft.act steering and the GameLoop collision code, which all run
     * on the loop thread within one tick.
     */
    Vec2
    dir = new Vec2(0, 0),
    normal = new Vec2(0, 0),
    offset = new Vec2(0, 0);
    
    /**
     * Timer that fires TimeoutTask 10 seconds after the player finishes, advancing as if a key had
     * been pressed.
     */
    private Timer timer;
    
    /**
     * Fills the MathFP lookup tables: sine for each whole degree 0 to 359, and arcsine at 201
     * steps from -1 to 1 in hundredths.
     */
    public HoverRaceCanvas()
    {
//generate sin and asin tables
        for (long deg=0; deg < 360; deg += 1)
        {
            MathFP.sin[(int) deg] = MathFP.trueSin(deg << 24);
        }
        for (long k=0; k <= 200; k+=1)
        {
            // The subtraction binds before the shift, so k = 150 gives (50 << 24) / 100, which is
            // 0.5 in 24-bit fixed point.
            MathFP.asin[(int) k] = MathFP.trueAsin((k-100 << 24)/100);
        }
    }
    
    /**
     * Starts a fresh GameLoop when the canvas appears, unless a loop is already marked running or
     * the game is paused.
     */
    public void showNotify()
    {
        if (!running && !paused)
        {
            running = true;
            thread = new GameLoop(this);
            thread.start();
        }
    }
    
    /**
     * The loop checks running after each tick, so it stops within one tick of the canvas being
     * hidden.
     */
    public void hideNotify()
    {
        running = false;
    }
    
    /**
     * Restores a race written by saveGame, reading fields in exactly the order saveGame writes
     * them, so any field added to one must be added to the other at the same place. It then calls
     * nextLevel to rebuild the track for cup and trackNum. Because pickups is left non-null,
     * nextLevel skips reset and the restored craft survive.
     */
    public void loadGame(byte[] data, Gauge gauge)
    throws Exception
    {
        // remGrfx is sent before reading, and addGrfx is sent if reading fails, before the
        // exception is rethrown to the caller.
        commandListener.commandAction(remGrfx, null);
        carriedScores = new int[CRAFT][2];
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        
        try
        {
            raceComplete = false;
            running = false;
            
            cup = dataIn.readInt();
            // The stored row count restores the pickup capacity that nextLevel derived from the
            // track's sections when the race began.
            pickups = new int[dataIn.readInt()][4];
            for (int idx=0; idx < pickups.length; idx++)
            {
                for (int col=0; col < 4; col++)
                {
                    pickups[idx][col] = dataIn.readInt();
                }
            }
            numPickups = dataIn.readInt();
            
            secondTicker = dataIn.readInt();
            currentLap = dataIn.readInt();
            trackNum = dataIn.readInt();
            
            for (int idx=0; idx < CRAFT; idx++)
            {
                for (int col=0; col < 2; col++)
                {
                    scoreBoard[idx][col] = dataIn.readInt();
                    carriedScores[idx][col] = dataIn.readInt();
                }
                
                // Constructor order x, y, angle matches the order in which saveGame writes those
                // three fields.
                ents[idx] = new Craft(dataIn.readLong(), dataIn.readLong(),
                dataIn.readInt());
                ents[idx].dx = dataIn.readLong();
                ents[idx].dy = dataIn.readLong();
                
                ents[idx].behaviour = dataIn.readInt();
                ents[idx].laps = dataIn.readInt();
                ents[idx].check = dataIn.readInt();
                ents[idx].wp = dataIn.readInt();
                ents[idx].behaviourValue = dataIn.readInt();
                ents[idx].power = dataIn.readInt();
                ents[idx].turnRate = dataIn.readInt();
                ents[idx].mass = dataIn.readInt();
                ents[idx].raceTime = dataIn.readInt();
                ents[idx].pos = dataIn.readInt();
                ents[idx].bonus = dataIn.readInt();
                for (int i=0, j; i < 3; i++)
                {
                    for (j=0; j < 2; j++)
                    {
                        ents[idx].pickups[i][j] = dataIn.readInt();
                    }
                }
                ents[idx].brake = dataIn.readBoolean();
                ents[idx].skipped = dataIn.readBoolean();
            }
            // The player is restored as craft 0, the same slot that drawFrame and the HUD read as
            // ents[0].
            player = ents[0];
        }
        catch (Exception e)
        {
            commandListener.commandAction(addGrfx, null);
            throw e;
        }
        
        nextLevel(gauge);
    }
    
    public void paint(Graphics graphics)
    {
        paintOrRepaint(graphics);
    }
    
    /**
     * A null Graphics comes from GameLoop and only requests a repaint; a real paint draws while
     * holding the lock on craft, so a tick cannot change the state halfway through a frame.
     */
    private void paintOrRepaint(Graphics graphics)
    {
        if (graphics == null)
        {
            repaint();
        }
        else
        {
            synchronized (craft)
            {
                drawFrame(graphics);
            }
        }
    }
    
    /**
     * Draws one frame centred on the player. The play area is the canvas height minus the options
     * bar, and in expressions such as getHeight() - options.getHeight() >> 1 the subtraction binds
     * first, giving half of that height. Layers are drawn in order: floor tiles, chequers,
     * pickups, craft, skip warning, bottom bar and pickup icons, lap HUD, options image, start
     * lights, results box and pause box.
     */
    private void drawFrame(Graphics graphics)
    {
        graphics.setClip(0, 0, getWidth(), getHeight());
        
        viewX = (int) (player.x >> 24);
        viewY = (int) (player.y >> 24);
        // Range of cells visible on screen, clamped to the grid and used to cull chequers and
        // pickups; with a 128-pixel width and viewX 200, minX = (200 - 64 + 7) / 15 = 9.
        minX = Math.max((viewX
        - (getWidth() >> 1) + (IMG_SIZE/2)) / IMG_SIZE, 0);
        minY = Math.max((viewY - (getHeight() - options.getHeight() >> 1)
        + (IMG_SIZE/2)) / IMG_SIZE, 0);
        maxX = Math.min(((getWidth() >> 1) + viewX
        + (IMG_SIZE/2)) / IMG_SIZE + 1, track.length);
        maxY = Math.min(((getHeight() - options.getHeight() >> 1) + viewY
        + (IMG_SIZE/2)) / IMG_SIZE + 1, track[0].length);
        
        // First visible cell rounded down to a tile boundary, a multiple of 3; Java division
        // rounds toward zero, so the two checks below step negative positions down one more tile,
        // turning -20 pixels from 0 into -3 instead of 0.
        minXFloor = (viewX
        - (getWidth() >> 1)) / (IMG_SIZE*3) * 3;
        minYFloor = (viewY - (getHeight() - options.getHeight() >> 1))
        / (IMG_SIZE*3) * 3;
        maxXCeil = ((getWidth() >> 1) + viewX
        + (IMG_SIZE/2)) / IMG_SIZE + 1;
        maxYCeil = ((getHeight() - options.getHeight() >> 1) + viewY
        + (IMG_SIZE/2)) / IMG_SIZE + 1;
        
        if ((viewX - (getWidth() >> 1)) % (IMG_SIZE*3) < 0)
        {
            minXFloor -= 3;
        }
        if ((viewY - (getHeight() - options.getHeight() >> 1))
        % (IMG_SIZE*3) < 0)
        {
            minYFloor -= 3;
        }
        
        // Walks the visible area one tile (3 cells) at a time. Outside the grid it draws floor
        // tile 4, with the outer corner tile 24 on the border ring and at every ninth cell; adding
        // 9 before % makes x = -9 fall on zero like x = 0.
        for (int x=minXFloor / 3 * 3; x < maxXCeil; x += 3)
        {
            for (int y=minYFloor / 3 * 3; y < maxYCeil; y += 3)
            {
                if (x > -1 && y > -1 && x < track.length && y < track[0].length)
                {
                    graphic = imageMap[x / 3][y / 3][0];
                }
                else
                {
                    graphic = 4;
                    if ((x == -3 || x == track.length / 3 * 3) && (y + 9) % 9 == 0)
                    {
                        graphic = 24;
                    }
                    else if ((y == -3 || y == track[0].length / 3 * 3)
                    && (x + 9) % 9 == 0)
                    {
                        graphic = 24;
                    }
                    else if ((x + 9) % 9 == 0 && (y + 9) % 9 == 0)
                    {
                        graphic = 24;
                    }
                }
                // The tile starting at cell x spans pixels x * 15 - 7 to x * 15 + 37, so its
                // centre sits at x * IMG_SIZE + IMG_SIZE, placed relative to the screen centre.
                graphics.drawImage(tile[graphic],
                (getWidth() >> 1) - viewX + x * IMG_SIZE + IMG_SIZE,
                (getHeight() - options.getHeight() >> 1) - viewY + y * IMG_SIZE + IMG_SIZE,
                Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        
        for (int c=0; c < circuitCounters.length; c++)
        {
            // A chequer is clipped to one cell column and its image is shifted left one cell when
            // x and y have the same parity, which keeps the squares alternating along the line.
            if (circuitCounters[c][0] >= minX &&
            circuitCounters[c][0] < maxX && circuitCounters[c][1] >= minY &&
                    circuitCounters[c][1] < maxY)
            {
                graphics.setClip((getWidth() >> 1) - viewX
                + circuitCounters[c][0] * IMG_SIZE - (IMG_SIZE/2),
                0, IMG_SIZE, getHeight());
                graphics.drawImage(chequer,
                (getWidth() >> 1) - viewX
                + circuitCounters[c][0] * IMG_SIZE - (IMG_SIZE/2)
                - ((((circuitCounters[c][0] & 1) == 0) ^ ((circuitCounters[c][1] & 1) == 1)) ? IMG_SIZE : 0),
                (getHeight() - options.getHeight() >> 1) - viewY
                + circuitCounters[c][1] * IMG_SIZE, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        // Converted to pixels because pickups are stored in pixel coordinates, not cell indices.
        minX *= IMG_SIZE;
        minY *= IMG_SIZE;
        maxX *= IMG_SIZE;
        maxY *= IMG_SIZE;
        // The pickup sheet holds 15-pixel frames three to a row, so type t sits at column t % 3
        // and row t / 3, and the clip exposes only that frame; type 7 is column 1, row 2.
        for (int p=0; p < numPickups; p++)
        {
            if (pickups[p][0] >= minX &&
            pickups[p][0] < maxX && pickups[p][1] >= minY && pickups[p][1] < maxY)
            {
                graphics.setClip((getWidth() >> 1) + pickups[p][0]
                - viewX - (IMG_SIZE/2),
                (getHeight() - options.getHeight() >> 1)
                + pickups[p][1] - viewY - (IMG_SIZE/2), IMG_SIZE, IMG_SIZE);
                graphics.drawImage(pickup,
                (getWidth() >> 1) + pickups[p][0] - viewX
                - (IMG_SIZE/2) - IMG_SIZE * (pickups[p][2] % 3),
                (getHeight() - options.getHeight() >> 1) + pickups[p][1] - viewY
                - (IMG_SIZE/2) - IMG_SIZE * (pickups[p][2] / 3), Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
        for (int i=0; i < CRAFT; i++)
        {
            graphics.setColor(colours[i]);
            graphics.fillArc((getWidth() >> 1) + (int) (ents[i].x >> 24) - viewX
            - (IMG_SIZE/2) + 1, (getHeight() - options.getHeight() >> 1) + (int) (ents[i].y >> 24)
            - viewY - (IMG_SIZE/2), (IMG_SIZE - 2), IMG_SIZE, 0, 360);
            // Maps an angle to one of 16 sprites in 22.5-degree steps, rounded to the nearest
            // step: 0 gives index 0, 12 gives (23 * 2) / 45 = 1, and 90 gives 202 / 45 = 4, which
            // is frame 0 rotated 90 degrees.
            graphics.drawImage(craft[(ents[i].angle + (45/4)) % 360 * 2 / 45],
            (getWidth() >> 1) + (int) (ents[i].x >> 24) - viewX,
            (getHeight() - options.getHeight() >> 1) + (int) (ents[i].y >> 24) - viewY,
            Graphics.VCENTER | Graphics.HCENTER);
        }
        // Shows the off-course warning while the player has skipped a section, flashing during the
        // first half of each second, when secondTicker is 0 to 4.
        if (ents[0].skipped && secondTicker * 2 / TIME_RES == 0)
        {
            graphics.drawImage(warning,
            getWidth() >> 1, (getHeight() - options.getHeight() >> 1) + (IMG_SIZE/2),
            Graphics.TOP | Graphics.HCENTER);
        }
        
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, getHeight() - options.getHeight(),
        getWidth() - options.getWidth(), getHeight());
        
        // Active pickup slots are drawn as icons along the top-right edge, slot i at x = width -
        // (i + 1) * 15, using the same sheet layout as pickups on the track.
        for (int i=0; i < player.pickups.length; i++)
        {
            if (player.pickups[i][1] > 0)
            {
                graphics.setClip(getWidth() - i * IMG_SIZE - IMG_SIZE,
                0, IMG_SIZE, IMG_SIZE);
                graphics.drawImage(pickup,
                getWidth() - i * IMG_SIZE - IMG_SIZE * ((player.pickups[i][0] % 3) + 1),
                - IMG_SIZE * (player.pickups[i][0] / 3),
                Graphics.TOP | Graphics.LEFT);
            }
        }
        
        graphics.setClip(0, 0, getWidth(), getHeight());
        // The position and lap read-out appears only after the player crosses section 1 and before
        // the finish. Each clip window shows part of the nums strip; for rank pos 0 the strip is
        // placed at x = -3, so strip pixels 4 to 7 fall in the 4-pixel window at x = 1.
        if (ents[0].laps != 0 && !raceComplete)
        {
            int hudOffset = (optSide == OPTLEFT) ? (options.getWidth() + 2): 0;
            
            graphics.setClip(1 + hudOffset, getHeight() - 7, 4, 6);
            graphics.drawImage(nums, 1 - ents[0].pos * 4 - 4 + hudOffset,
            getHeight() - 7, 0);
            graphics.setClip(6 + hudOffset, getHeight() - 7, 9, 6);
            graphics.drawImage(nums, 6 - ents[0].pos * 9 - 40 + hudOffset,
            getHeight() - 7, 0);
            graphics.setClip(20 + hudOffset, getHeight() - 7, 4, 6);
            graphics.drawImage(nums, 20 - ents[0].laps * 4 + hudOffset,
            getHeight() - 7, 0);
            graphics.setClip(25 + hudOffset, getHeight() - 7, 4, 6);
            graphics.drawImage(nums, -51 + hudOffset,
            getHeight() - 7, 0);
            graphics.setClip(30 + hudOffset, getHeight() - 7, 4, 6);
            graphics.drawImage(nums, 30 - targetLaps * 4 + hudOffset,
            getHeight() - 7, 0);
        }
        
        graphics.setClip(0, 0, getWidth(), getHeight());
        
        if (optSide == OPTLEFT)
        {
            graphics.drawImage(options, 0, getHeight() - options.getHeight(),
            Graphics.TOP | Graphics.LEFT);
        }
        if (optSide == OPTRIGHT)
        {
            graphics.drawImage(options, getWidth() - options.getWidth(),
            getHeight() - options.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        
        // Start sequence during the first 60 ticks of the player's raceTime. Low notes play at 0,
        // 10, 20 and 30 ticks and a high note at 40, and four lights come on at 10, 20, 30 and 40
        // ticks, the last one green. GameLoop releases the brakes at tick 40.
        if (ents[0].raceTime < 60)
        {
            if (ents[0].raceTime % TIME_RES == 0)
            {
                if (ents[0].raceTime <= 30)
                {
                    playSound(loNote);
                }
                if (ents[0].raceTime == 40)
                {
                    playSound(hiNote);
                }
            }
            graphics.setColor(0x888888);
            graphics.fillArc(0, 0, 14, 14, 0, 360);
            graphics.fillArc(45, 0, 14, 14, 0, 360);
            graphics.fillRect(7, 0, 45, 14);
            
            graphics.setColor((ents[0].raceTime >= TIME_RES) ? 0xFF0000 : 0);
            graphics.fillArc(2, 2, TIME_RES, TIME_RES, 0, 360);
            graphics.setColor((ents[0].raceTime >= 2*TIME_RES) ? 0xFF0000 : 0);
            graphics.fillArc(17, 2, TIME_RES, TIME_RES, 0, 360);
            graphics.setColor((ents[0].raceTime >= 3*TIME_RES) ? 0xFF8000 : 0);
            graphics.fillArc(32, 2, TIME_RES, TIME_RES, 0, 360);
            graphics.setColor((ents[0].raceTime >= 4*TIME_RES) ? 0xFF00 : 0);
            graphics.fillArc(47, 2, TIME_RES, TIME_RES, 0, 360);
            
            // A shrinking ring around the player counts each second before the start: diameter (10
            // - t % 10) * 4 with the corner offset by half of it, so at t % 10 = 0 it is 40 pixels
            // across and at 5 it is 20.
            if (ents[0].raceTime < 4*TIME_RES)
            {
                graphics.setColor(0xFF2020);
                graphics.drawArc((getWidth() >> 1)
                + (int) (ents[0].x >> 24) - viewX + (ents[0].raceTime % TIME_RES) * 2
                - 2 * TIME_RES,
                (getHeight() - options.getHeight() >> 1) + (int) (ents[0].y >> 24)
                - viewY  + (ents[0].raceTime % TIME_RES) * 2 - 2 * TIME_RES,
                (TIME_RES - (ents[0].raceTime % TIME_RES)) * 4,
                (TIME_RES - (ents[0].raceTime % TIME_RES)) * 4, 0, 360);
            }
        }
        
        // The results box is sized to the widest "rank:name" line, and the title row plus one row
        // per craft are centred in the play area.
        if (raceComplete)
        {
            int longestString = 0;
            
            graphics.setFont(getFont(langA[0]));
            int height = graphics.getFont().getHeight();
            for (int r=0; r < scoreBoard.length; r++)
            {
                longestString = Math.max(longestString, graphics.getFont().
                stringWidth((r + 1) + ":" + names[scoreBoard[r][0]]));
            }
            // Half the height of the text block, so the title starts that far above the centre
            // line.
            int top = (scoreBoard.length + 1) * height / 2;
            
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(getWidth() / 2 - longestString / 2 - 2,
            (getHeight() - options.getHeight()) / 2 - height * (scoreBoard.length + 1) / 2 - 2,
            longestString + 4, height * (scoreBoard.length + 1) + 4);
            graphics.setColor(0x000000);
            graphics.drawRect(getWidth() / 2 - longestString / 2 - 2,
            (getHeight() - options.getHeight()) / 2 - height * (scoreBoard.length + 1) / 2 - 2,
            longestString + 4 - 1, height * (scoreBoard.length + 1) - 1 + 4);
            graphics.drawString(langT[0],
            getWidth() / 2, (getHeight() - options.getHeight()) / 2 - top,
            Graphics.TOP | Graphics.HCENTER);
            
            for (int r=0; r < scoreBoard.length; r++)
            {
                graphics.drawString((r + 1) + ":" + names[scoreBoard[r][0]],
                getWidth() / 2,
                (getHeight() - options.getHeight()) / 2 - top + (r + 1) * height,
                Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        // The pause box is one line of text centred in the play area, using the font chosen by
        // langA[14].
        if (paused)
        {
            graphics.setFont(getFont(langA[14]));
            int stringWidth = graphics.getFont().stringWidth(langT[14]);
            int height = graphics.getFont().getHeight();
            
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(getWidth() / 2 - stringWidth / 2 - 2,
            (getHeight() - options.getHeight()) / 2 - 2, stringWidth + 4,
            height + 4);
            graphics.setColor(0x000000);
            graphics.drawRect(getWidth() / 2 - stringWidth / 2 - 2,
            (getHeight() - options.getHeight()) / 2 - 2,
            stringWidth + 4 - 1, height + 3);
            graphics.drawString(langT[14], getWidth() / 2,
            (getHeight() - options.getHeight()) / 2 + 2,
            Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Begins a new cup at track 0. Setting pickups to null makes nextLevel call reset, and
     * carriedScores starts again at zero.
     */
    public void startGame(int difficulty, Gauge gauge)
    {
        commandListener.commandAction(remGrfx, null);
        cup = difficulty;
        trackNum = 0;
        pickups = null;
        System.gc();
        carriedScores = new int[CRAFT][2];
        nextLevel(gauge);
    }
    
    /**
     * Builds all images and moves the gauge from 5 to 45. Each raw sheet starts with a header:
     * bytes 0 and 1 give the pixel data offset minus 2, bytes 2 to 5 give width and height, byte 6
     * holds PNG flags and byte 7 the palette size. After the header comes one byte per pixel, row
     * by row.
     */
    private void loadImages(Gauge gauge)
    {
        try
        {
            System.gc();
            
            gauge.setValue(5);
            byte[] craftSheet;
            DataInputStream in = new DataInputStream(
            getClass().getResourceAsStream("/c.raw"));
            craftSheet = new byte[in.readInt()];
            in.readFully(craftSheet);
            in.close();
            gauge.setValue(10);
            // Now chopping off and creating craft images...
            for (int i=0; i < 16; i++)
            {
                // Sprite i takes frame i % 4 from the top row of c.raw; rows i / 4 = 1, 2 and 3
                // are rotated 90, 180 and 270 degrees.
                byte[] frame = chopOutImage(craftSheet, (i % 4) * IMG_SIZE, 0, IMG_SIZE, IMG_SIZE);
                if (i / 4 != 0) transformImage(frame,
                new int[] {(i / 4 == 1) ? IMAGE_ROTATE_90 :
                ((i / 4 == 2) ? IMAGE_ROTATE_180 : IMAGE_ROTATE_270)});
                craft[i] = createPNG(frame);
            }
            
            gauge.setValue(20);
            // Now chopping off and creating tile images...
            tile = new Image[25];
            
            Image tileSource = null;
            // An exception while building tiles ends this inner block without reporting, and
            // loading then continues with the single images below.
            try
            {
                tileSource = Image.createImage("/o.png");
                Graphics[] tile_g = new Graphics[25];
                
                DataInputStream tileIn = new DataInputStream(
                getClass().getResourceAsStream("/t.raw"));
                byte[] tileSheet = new byte[tileIn.readInt()];
                tileIn.readFully(tileSheet);
                tileIn.close();
                
                // Tiles 0 to 7 are 45-pixel blocks of t.raw laid out three per row, so tile i is
                // at column i % 3, row i / 3; tile 24 comes from column 2, row 2.
                for (int i=0; i < 8; i++)
                {
                    tile[i] = Image.createImage(IMG_SIZE * 3, IMG_SIZE * 3);
                    tile_g[i] = tile[i].getGraphics();
                    tile_g[i].drawImage(createPNG(chopOutImage(tileSheet,
                    (i % 3) * IMG_SIZE * 3, (i / 3) * IMG_SIZE * 3,
                    IMG_SIZE * 3, IMG_SIZE * 3)), 0, 0, 0);
                }
                // Outer wall corner tile
                tile[24] = createPNG(chopOutImage(tileSheet,
                IMG_SIZE * 6, IMG_SIZE * 6, IMG_SIZE * 3, IMG_SIZE * 3));
                // The sheet and the CRC table are dropped before the next sheet is read to keep
                // peak memory down; crc rebuilds the table the next time it is called.
                tileSheet = null;
                crcTable = null;
                System.gc();
                
                DataInputStream tile2In = new DataInputStream(
                getClass().getResourceAsStream("/d.raw"));
                byte[] tile2Sheet = new byte[tile2In.readInt()];
                tile2In.readFully(tile2Sheet);
                tile2In.close();
                
                // Tiles 18 to 23, the floor variants that nextLevel substitutes, come from d.raw
                // in the same three-per-row layout, indexed by i - 18.
                for (int i=18; i < 24; i++)
                {
                    tile[i] = Image.createImage(IMG_SIZE * 3, IMG_SIZE * 3);
                    tile_g[i] = tile[i].getGraphics();
                    tile_g[i].drawImage(createPNG(chopOutImage(tile2Sheet,
                    ((i - 18) % 3) * IMG_SIZE * 3, ((i - 18) / 3) * IMG_SIZE * 3,
                    IMG_SIZE * 3, IMG_SIZE * 3)), 0, 0, 0);
                }
                
                gauge.setValue(25);
                
                tile2Sheet = null;
                crcTable = null;
                System.gc();
                
                // Fill tiles 8 to 17 with tile 4
                for (int i=8; i < 18; i++)
                {
                    tile[i] = Image.createImage(IMG_SIZE * 3, IMG_SIZE * 3);
                    if (tile_g[i] == null)
                    {
                        tile_g[i] = tile[i].getGraphics();
                    }
                    tile_g[i].drawImage(tile[4], 0, 0, 0);
                }
                
                gauge.setValue(30);
                
                // Add walls to tiles 0 to 17
                
                char tileCode;
                int bit;
                char key;
                
                // Paints walls onto tiles 0 to 17 from tileMap. Bits are read from 256 down to 1,
                // and bit number b is cell column b % 3, row b / 3; code 448 = 256 + 128 + 64
                // walls the top row. Each wall cell copies a randomly chosen 15-pixel column of
                // o.png, so walls vary.
                for (int i=0; i < 18; i++)
                {
                    bit = 0;
                    if (tile_g[i] == null)
                    {
                        tile_g[i] = tile[i].getGraphics();
                    }
                    tileCode = tileMap[i];
                    for (key=256; key > 0; key /= 2)
                    {
                        if ((tileCode & key) > 0)
                        {
                            tile_g[i].setClip((bit % 3) * IMG_SIZE,
                            (bit / 3) * IMG_SIZE, IMG_SIZE, IMG_SIZE);
                            tile_g[i].drawImage(tileSource,
                            (bit % 3) * IMG_SIZE - IMG_SIZE * (BSCanvas.getRandom(tileSource.getWidth() / IMG_SIZE)),
                            (bit / 3) * IMG_SIZE, 0);
                        }
                        bit++;
                    }
                }
                
                gauge.setValue(35);
                System.gc();
            }
            catch (Exception e)
            {
            }
            
            // If one of these images fails to load, the outer catch only prints the error, and
            // later images and iCanvas are not created.
            chequer = Image.createImage("/f.png");
            warning = Image.createImage("/w.png");
            gauge.setValue(40);
            options = Image.createImage("/Options.png");
            nums = Image.createImage("/n.png");
            pickup = Image.createImage("/p.png");
            gauge.setValue(45);
            
            iCanvas = new ICanvas(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the race in the order loadGame reads it, then drops the track, images and pickups and
     * sends addGrfx. After this the canvas cannot paint until loadGame and nextLevel rebuild its
     * state; nextLevel reloads images because tile is null.
     */
    public byte[] saveGame(Gauge loadGauge)
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        
        try
        {
            dataOut.writeInt(cup);
            dataOut.writeInt(pickups.length);
            for (int idx=0; idx < pickups.length; idx++)
            {
                for (int col=0; col < 4; col++)
                {
                    dataOut.writeInt(pickups[idx][col]);
                }
            }
            dataOut.writeInt(numPickups);
            dataOut.writeInt(secondTicker);
            dataOut.writeInt(currentLap);
            dataOut.writeInt(trackNum);
            
            for (int idx=0; idx < CRAFT; idx++)
            {
                for (int col=0; col < 2; col++)
                {
                    dataOut.writeInt(scoreBoard[idx][col]);
                    dataOut.writeInt(carriedScores[idx][col]);
                }
                
                dataOut.writeLong(ents[idx].x);
                dataOut.writeLong(ents[idx].y);
                dataOut.writeInt(ents[idx].angle);
                dataOut.writeLong(ents[idx].dx);
                dataOut.writeLong(ents[idx].dy);
                dataOut.writeInt(ents[idx].behaviour);
                dataOut.writeInt(ents[idx].laps);
                dataOut.writeInt(ents[idx].check);
                dataOut.writeInt(ents[idx].wp);
                dataOut.writeInt(ents[idx].behaviourValue);
                dataOut.writeInt(ents[idx].power);
                dataOut.writeInt(ents[idx].turnRate);
                dataOut.writeInt(ents[idx].mass);
                dataOut.writeInt(ents[idx].raceTime);
                dataOut.writeInt(ents[idx].pos);
                dataOut.writeInt(ents[idx].bonus);
                for (int i=0, j; i < 3; i++)
                {
                    for (j=0; j < 2; j++)
                    {
                        dataOut.writeInt(ents[idx].pickups[i][j]);
                    }
                }
                dataOut.writeBoolean(ents[idx].brake);
                dataOut.writeBoolean(ents[idx].skipped);
            }
        }
        catch (Exception e)
        {
            // Wrapped as an unchecked exception because this method declares none.
            throw new RuntimeException(e.toString());
        }
        
        imageMap = null;
        circuitCounters = null;
        wayPoints = null;
        pickups = null;
        track = null;
        craft = new Image[16];
        tile = null;
        chequer = null;
        options = null;
        warning = null;
        nums = null;
        pickup = null;
        System.gc();
        
        commandListener.commandAction(addGrfx, null);
        
        return byteOut.toByteArray();
    }
    
    /**
     * Row i of scoreBoard holds the craft in place i, so first to fourth earn 3, 2, 1 and 0
     * points; if craft 2 won, carriedScores[2][0] rises by 3. The result screen is then shown.
     */
    public void endRace(Display display)
    {
        for (int i=0; i < CRAFT; i++)
        {
            carriedScores[scoreBoard[i][0]][0] += 3 - i;
        }
        display.setCurrent(iCanvas);
    }
    
    /**
     * Loads track trackNum of cup cup from a resource named "/" + cup + trackNum, so cup 1, track
     * 2 reads "/12". A missing resource makes the first read throw, and the catch treats that as
     * the end of the cup: it frees everything and asks for the score screen. reset runs only when
     * pickups is null, which happens on a new cup or after the result screen has cleared it.
     */
    public void nextLevel(Gauge gauge)
    {
        try
        {
            if (tile == null)
            {
                loadImages(gauge);
                System.gc();
            }
            if (names == null)
            {
                names = new String[] {langT[1], langT[2], langT[3], langT[4]};
            }
            
            gauge.setValue(50);
            if (pickups == null)
            {
                reset();
            }
            
            gauge.setValue(60);
            
            DataInputStream in = new DataInputStream(
            getClass().getResourceAsStream("/" + cup + trackNum));
            
            gauge.setValue(70);
            
            // Track format: width then height as 2-byte values, then one tile code byte per tile
            // with x in the outer loop, one unused byte, then a count and x,y pairs for chequers,
            // a count and cell pairs for waypoints, and a count and (section, x, y) entries.
            imageMap = new char[in.readChar()][in.readChar()][2];
            for (int idx=0; idx < imageMap.length; idx++)
            {
                for (int sub=0; sub < imageMap[0].length; sub++)
                {
                    imageMap[idx][sub][0] = (char) in.readUnsignedByte();
                }
            }
            
            in.readUnsignedByte();
            
            circuitCounters = new int[in.readUnsignedByte()][];
            for (int idx=0; idx < circuitCounters.length; idx++)
            {
                circuitCounters[idx] = new int[] {in.readChar(), in.readChar()};
            }
            
            wayPoints = new long[in.readUnsignedByte()][];
            for (int idx=0; idx < wayPoints.length; idx++)
            {
                // Waypoints are stored as cells and converted to fixed-point pixels, so cell 10
                // becomes 150 pixels shifted left 24 bits.
                wayPoints[idx] = new long[]
                {(long) (in.readChar() * IMG_SIZE) << 24,
                (long) (in.readChar() * IMG_SIZE) << 24};
            }
            
            char section;
            
            int sectionEntries =  in.readUnsignedByte();
            for (int idx=0; idx < sectionEntries; idx++)
            {
                section = (char) in.readUnsignedByte();
                // sectionCount becomes the largest section number seen, which is the section from
                // which entering section 1 counts a lap.
                if (section > sectionCount) sectionCount = section;
                char mapX = in.readChar();
                char mapY = in.readChar();
                imageMap[mapX][mapY][1] = section;
            }
            
            if (pickups == null)
            {
                // One pickup slot per section except the last, and spawning picks sections 1 to
                // pickups.length; with 9 sections there are 8 slots.
                pickups = new int[sectionCount - 1][4];
            }
            
            in.close();
            
            gauge.setValue(80);
            
            // Set up collision mask
            track = new byte[imageMap.length * 3][imageMap[0].length * 3];
            byte bitIndex;
            char tileBits;
            char key;
            for (int idx=0; idx < imageMap.length; idx++)
            {
                for (int sub=0; sub < imageMap[0].length; sub++)
                {
                    bitIndex = 0;
                    // tileMap is indexed here, before the decoration pass below swaps in codes 18
                    // to 23, because tileMap has entries only for codes 0 to 17.
                    tileBits = tileMap[imageMap[idx][sub][0]];
// Wall bitmask to 3x3 collision cells
                    for (key=256; key > 0; key /= 2)
                    {
                        if ((tileBits & key) > 0)
                        {
                            // Example: tile (2, 1) with code 7 has bits 4, 2 and 1, which are
                            // cells 6, 7 and 8, the bottom row, so cells x = 6 to 8 at y = 5
                            // become walls.
                            track[idx * 3 + bitIndex % 3][sub * 3 + bitIndex / 3] = 2;
                        }
                        bitIndex++;
                    }
                }
            }
            
            // Cosmetic variation only, applied after the collision mask so walls are unchanged.
            // Plain floor 4 becomes 18, 19, 20 or 23 half the time, with 21 redirected to 23, and
            // codes 6 and 7 become 22 and 21 one time in three.
            for(int idx=0; idx < imageMap.length; idx++)
            {
                for(int sub=0; sub < imageMap[0].length; sub++)
                {
                    // Change to damaged tile image
                    if (imageMap[idx][sub][0] == 4 && BSCanvas.getRandom(2) == 0)
                    {
                        imageMap[idx][sub][0] = (char) (18 + BSCanvas.getRandom(4));
                        if (imageMap[idx][sub][0] == 21)
                        {
                            imageMap[idx][sub][0] = 23;
                        }
                    }
                    // Add inner floor corner
                    if (imageMap[idx][sub][0] == 6 && BSCanvas.getRandom(3) == 0)
                    {
                        imageMap[idx][sub][0] = 22;
                    }
                    // Add outer floor corner
                    if (imageMap[idx][sub][0] == 7 && BSCanvas.getRandom(3) == 0)
                    {
                        imageMap[idx][sub][0] = 21;
                    }
                }
            }
            
            gauge.setValue(100);
            
            commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, null);
        }
        catch (Exception e)
        {
// game over
            score = carriedScores[0][0];
            
            // Frees all track and image data so the score screen has memory; craft gets a new
            // empty array.
            imageMap = null;
            circuitCounters = null;
            wayPoints = null;
            pickups = null;
            track = null;
            craft = new Image[16];
            tile = null;
            chequer = null;
            options = null;
            warning = null;
            nums = null;
            pickup = null;
            System.gc();
            
            gauge.setValue(100);
            commandListener.commandAction(showScores, this);
        }
    }
    
    /**
     * After a finish, any key, including the zero sent by TimeoutTask, cancels the timer, moves to
     * the next track and sends RaceComplete. Otherwise the options key opens the menu, and left or
     * '4' and right or '6' set the turn per tick from the turnRate at press time: 180 / 10 = 18
     * degrees.
     */
    public void keyPressed(int keyCode)
    {
        if (raceComplete)
        {
            raceComplete = false;
            if (timer != null)
            {
                timer.cancel();
            }
            timer = null;
            trackNum++;
            commandListener.commandAction(RaceComplete, this);
        }
        else if (keyCode == KEY_OPTIONS)
        {
            commandListener.commandAction(BSCanvas.DISPLAY_MENU, this);
        }
        else
        {
            if (!paused)
            {
                dAngle = 0;
                int gameAction = getGameAction(keyCode);
                if (gameAction == LEFT || keyCode == '4')
                {
                    dAngle = -player.turnRate / TIME_RES;
                }
                else if (gameAction == RIGHT || keyCode == '6')
                {
                    dAngle = player.turnRate / TIME_RES;
                }
            }
        }
    }
    
    /**
     * Releasing any key stops turning, even if another turn key is still held.
     */
    public void keyReleased(int keyCode)
    {
        dAngle = 0;
    }
    
    /**
     * Starts a fresh race on a 2 by 2 grid at cells (7,4), (7,5), (8,4) and (8,5), all at angle
     * 90, which thrusts toward +x. Every craft keeps its brakes on and a behaviour of -1 until
     * GameLoop starts the race.
     */
    private void reset()
    {
        raceComplete = false;
        secondTicker = 0;
        dAngle = 0;
        currentLap = 0;
        sectionCount = 0;
        numPickups = 0;
        thread = null;
        
        scoreBoard = new int[CRAFT][2];
        for (int i=0; i < CRAFT; i++)
        {
            scoreBoard[i][0] = i;
        }
        
        player = new Craft(7 * IMG_SIZE<<24, 4 * IMG_SIZE<<24, 90);
        player.brake = true;
        ents[0] = player;
        ents[1] = new Craft(7 * IMG_SIZE<<24, 5 * IMG_SIZE<<24, 90);
        ents[2] = new Craft(8 * IMG_SIZE<<24, 4 * IMG_SIZE<<24, 90);
        ents[3] = new Craft(8 * IMG_SIZE<<24, 5 * IMG_SIZE<<24, 90);
        
        // Trades grid spots by difficulty: cup 0 puts the player at ents[2]'s spot (8,4), cup 1 at
        // ents[1]'s spot (7,5), and cup 2 swaps with itself, leaving it at (7,4).
        player.swap(ents[2 - cup]); // Difficulty
        for (int i=0; i < CRAFT; i++)
        {
            ents[i].behaviour = -1;
            // A value above zero turns on wall avoidance in Craft.act for that craft.
            ents[i].behaviourValue = BSCanvas.getRandom(6);
            ents[i].brake = true;
        }
        vel1 = new Vec2(0, 0);
        vel2 = new Vec2(0, 0);
        pos1 = new Vec2(0, 0);
        pos2 = new Vec2(0, 0);
    }
    
    /**
     * Copies a width by height rectangle at (xStart, yStart) out of a raw sheet into a new raw
     * image. The copy keeps the same header and palette, with the width and height fields
     * rewritten. Source rows are srcWidth bytes apart; the craft frame i = 2 reads xStart = 30.
     */
    private byte[] chopOutImage(byte[] src,
    int xStart, int yStart, int width, int height)
    {
        byte[] value = new byte[(((src[0] & 0xFF) << 8) |
        ((src[1] & 0xFF) + 2)) + (width * height)];
        System.arraycopy(src, 0, value, 0,
        (((src[0] & 0xFF) << 8) | ((src[1] & 0xFF) + 2)));
        value[2] = (byte) ((width >> 8) & 0xFF);
        value[3] = (byte) (width & 0xFF);
        value[4] = (byte) ((height >> 8) & 0xFF);
        value[5] = (byte) (height & 0xFF);
        int srcWidth = ((src[2] & 0xFF) << 8) | src[3] & 0xFF;
        for (int y=0; y < height; y++)
        {
            for (int x=0; x < width; x++)
            {
                value[(((src[0] & 0xFF) << 8) | ((src[1] & 0xFF) + 2)) +
                y * width + x] = src[(((src[0] & 0xFF) << 8) |
                        ((src[1] & 0xFF) + 2)) + (y + yStart) * srcWidth + xStart + x];
            }
        }
        return value;
    }
    
    /**
     * Wraps a raw palette image as PNG bytes and decodes them with Image.createImage. The chunks
     * are: signature and IHDR, then PLTE from the raw palette, then an optional tRNS making
     * palette entry 0 fully transparent. IDAT holds a zlib stream with one uncompressed deflate
     * block, and IEND comes last. Each CRC runs from a start offset to the current end of the
     * stream, which is the chunk type plus data. Returns null if anything fails.
     */
    private Image createPNG(byte[] raw)
    {
        Image value = null;
        
        try
        {
            int width = ((raw[2] & 0xFF) << 8) | raw[3] & 0xFF;
            int height = ((raw[4] & 0xFF) << 8) | raw[5] & 0xFF;
            
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(png);
            
            dataOut.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A,
                0, 0, 0, 13, 'I', 'H', 'D', 'R'}); //Signature
            
            //IHDR Image Header
            dataOut.writeInt(width);
            dataOut.writeInt(height);
            dataOut.write(new byte[] {
                (byte) ((raw[6] >> 3) & 0xF), //Bit Depth
                (byte) (raw[6] & 0x7), //Colour Type
                0, 0, 0 //Compression & Filter method, Interlace
            });
            // Offset 12 is where "IHDR" begins, after the 8-byte signature and the 4-byte length.
            dataOut.writeInt(crc(png.toByteArray(), 12));
            
            //PLTE Palette
            int temp = (raw[7] + 256) % 256;
            dataOut.writeInt(temp * 3);
            dataOut.write(new byte[] {'P', 'L', 'T', 'E'});
            dataOut.write(raw, 8, temp * 3);
            // Offset 37 is the "PLTE" type: 8 bytes of signature plus the 25-byte IHDR chunk plus
            // 4 bytes of length.
            dataOut.writeInt(crc(png.toByteArray(), 37));
            
            // The next chunk type starts after PLTE's type, data, CRC and the following length
            // field, so at 37 + 4 + 3n + 4 + 4; a tRNS chunk adds 13 more.
            int pos = 37 + 12 + temp * 3;
            
            //tRNS Transparency
            int loc = 8 + temp * 3;
            if ((raw[6] & 0x80) > 0)
            {
                dataOut.writeInt(1);
                dataOut.write(new byte[] {'t', 'R', 'N', 'S'});
                dataOut.writeByte(0);
                dataOut.writeInt(crc(png.toByteArray(), pos));
                pos += 13;
            }
            
            //IDAT
            temp = height * width;
            // Each row gains a leading filter byte of 0, which is left zero in the new array, so
            // the data is height * (width + 1) bytes: 240 for a 15 by 15 frame.
            temp = temp + temp / width;
            byte[] dataSource = new byte[11 + temp];
            
            // Two zlib header bytes, then 0x01 marking a final uncompressed block, then its length
            // and the length's complement, each low byte first. One such block holds at most 65535
            // bytes, so height * (width + 1) must stay within that.
            dataSource[0] = (byte) 0x78;
            dataSource[1] = (byte) 0xDA;
            dataSource[2] = (byte) 0x01;
            
            dataSource[3] = (byte) (temp & 0xFF); //len
            dataSource[4] = (byte) ((temp >> 8) & 0xFF);
            dataSource[5] = (byte) (0xFF - (temp & 0xFF)); //inverse of len
            dataSource[6] = (byte) (0xFF - ((temp >> 8) & 0xFF));
            
            for (int y=0; y < height; y++)
            {
                // Row y goes to offset 8 + y * (width + 1), leaving byte 7 + y * (width + 1) as
                // that row's zero filter byte.
                System.arraycopy(raw, loc + y * width, dataSource, 8 + y * (width + 1), width);
            }
            
            //Adler-32 code
            temp = 1;
            int temp2 = 0;
            // Adler-32 of the uncompressed bytes, from offset 7 up to the 4 trailing bytes, stored
            // high byte first as zlib requires.
            for (int a=7; a < dataSource.length - 4; a++)
            {
                temp = (temp + (dataSource[a] & 0xFF)) % 65521;
                temp2 = (temp2 + temp) % 65521;
            }
            temp2 = (temp2 << 16) + temp;
            dataSource[dataSource.length - 4] = (byte) ((temp2 >> 24) & 0xFF);
            dataSource[dataSource.length - 3] = (byte) ((temp2 >> 16) & 0xFF);
            dataSource[dataSource.length - 2] = (byte) ((temp2 >> 8) & 0xFF);
            dataSource[dataSource.length - 1] = (byte) (temp2 & 0xFF);
            
            dataOut.writeInt(dataSource.length);
            dataOut.write(new byte[] {'I', 'D', 'A', 'T'}); // Chunk type
            dataOut.write(dataSource);
            dataOut.writeInt(crc(png.toByteArray(), pos));
            // IEND has no data, so its CRC is a fixed value.
            dataOut.write(new byte[] {0, 0, 0, 0, 'I', 'E', 'N', 'D',
                (byte) 0xAE, 0x42, 0x60, (byte) 0x82});
            
            byte[] pngOut = png.toByteArray();
            
            dataOut.close();
            
            value = Image.createImage(pngOut, 0, pngOut.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Built on first use by crc and released in loadImages between sheets to save memory.
     */
    private long[] crcTable = null;
    
    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, over data from start to the end.
     * Masking with 0xff after the XOR drops the sign extension of negative bytes.
     */
    private int crc(byte[] data, int start)
    {
        long crc;
        if (crcTable == null)
        {
            crcTable = new long[256];
            for (int n=0; n < 256; n++)
            {
                crc = n;
                for (int k=0; k < 8; k++)
                {
                    if ((crc & 1L) == 1) crc = 0xedb88320L ^ (crc >> 1);
                    else crc = crc >> 1;
                }
                crcTable[n] = crc;
            }
        }
        
        crc = 0xffffffffL;
        for (int n=start; n < data.length; n++)
        {
            crc = crcTable[(int) ((crc ^ data[n]) & 0xffL)] ^
            (crc >> 8L);
        }
        return (int) (crc ^ 0xffffffffL);
    }
    
    /**
     * Rotation flags tested by transformImage; one params entry can hold several.
     */
    private static final int IMAGE_ROTATE_90 = 0x04;
    private static final int IMAGE_ROTATE_180 = 0x08;
    private static final int IMAGE_ROTATE_270 = 0x10;
    
    /**
     * Rotates the pixel block of a raw image in place, applying each params entry in turn and
     * copying intermediate results back. For 90 and 270 degrees the loops just visit every output
     * index n; with the output row r = n / height and column c = n % height, a 90-degree turn
     * reads source row height - 1 - c, column r, which is clockwise. A 270-degree turn reads row
     * c, column width - 1 - r, and 180 degrees reverses the pixel order. Width and height swap
     * after a quarter turn, and the header is rewritten to match.
     */
    private void transformImage(byte[] data, int[] params)
    {
        int start = (((data[0] & 0xFF) << 8) | ((data[1] & 0xFF) + 2));
        int width = ((data[2] & 0xFF) << 8) | data[3] & 0xFF;
        int height = ((data[4] & 0xFF) << 8) | data[5] & 0xFF;
        
        if (params != null)
        {
            byte[] value = new byte[width * height];
            
            for (int i=0; i < params.length; i++)
            {
                if ((params[i] & IMAGE_ROTATE_90) == IMAGE_ROTATE_90)
                {
                    int yLimit = height - 1;
                    for (int y=0; y < height; y++)
                    {
                        for (int x=0; x < width; x++)
                        {
                            value[y * width + x] = data[
                            start + (yLimit - (y * width + x) % height) * width +
                            (y * width + x) / height];
                        }
                    }
                }
                else if ((params[i] & IMAGE_ROTATE_270) == IMAGE_ROTATE_270)
                {
                    int xLimit = width - 1;
                    for (int y=0; y < height; y++)
                    {
                        for (int x=0; x < width; x++)
                        {
                            value[y * width + x] = data[
                            start + ((y * width + x) % height) * width +
                            (xLimit - (y * width + x) / height)];
                        }
                    }
                }
                
                if ((params[i] & IMAGE_ROTATE_180) == IMAGE_ROTATE_180)
                {
                    for (int y=0; y < height; y++)
                    {
                        for (int x=0; x < width; x++)
                        {
                            value[y * width + x] = data[
                            start + value.length - 1 - (y * width + x)];
                        }
                    }
                }
                
                if (i < params.length - 1)
                {
                    System.arraycopy(value, 0, data, start, value.length);
                }
                
                if ((params[i] & IMAGE_ROTATE_90) == IMAGE_ROTATE_90
                || (params[i] & IMAGE_ROTATE_270) == IMAGE_ROTATE_270)
                {
                    int temp = width;
                    width = height;
                    height = temp;
                }
            }
            
            System.arraycopy(value, 0, data, start, value.length);
        }
        data[2] = (byte) ((width >> 8) & 0xFF);
        data[3] = (byte) (width & 0xFF);
        data[4] = (byte) ((height >> 8) & 0xFF);
        data[5] = (byte) (height & 0xFF);
    }
    
    /**
     * Position x, y is in pixels shifted left 24 bits; dx, dy are per second in the same units;
     * intX, intY are whole-pixel copies for collision tests. An angle of 0 thrusts toward -y and
     * 90 toward +x. behaviour is -1 before the start, 0 for the player and 3 for AI steering; pos
     * is the 0-based rank and raceTime counts ticks since reset.
     */
    private class Craft
    {
        long x, y, dx, dy;
        int intX, intY, angle;
        
        int behaviour = 0;
        int laps = 0;
        int check = 0;
        int wp = 0;
        int behaviourValue = 0;
        int power = POWER;
        int turnRate = TURN_RATE;
        int mass = MASS;
        int raceTime = 0;
        int pos;
        int bonus = 0;
        boolean brake = true;
        boolean skipped = false;
        
        /**
         * Active slots are packed at the front, and a slot with 0 seconds left is free.
         */
        int[][] pickups = new int[3][2];
        // Active pickups: type, seconds remaining
        
        public Craft(long X, long Y, int A)
        {
            x = X;
            y = Y;
            intX = (int) (x >> 24);
            intY = (int) (y >> 24);
            angle = A;
        }
        
        /**
         * Exchanges positions only; angle, velocity, stats and lap state stay with each craft.
         */
        public void swap(Craft c2)
        {
            long temp = x;
            x = c2.x;
            c2.x = temp;
            
            temp = y;
            y = c2.y;
            c2.y = temp;
            intX = (int) (x >> 24);
            intY = (int) (y >> 24);
            c2.intX = (int) (c2.x >> 24);
            c2.intY = (int) (c2.y >> 24);
        }
        
        /**
         * Called once per tick for every craft. It refreshes the whole-pixel position and counts
         * raceTime, and for behaviour 3 it turns toward wayPoints[wp]. dir points from the
         * waypoint to the craft, and the wanted heading is the one that thrusts against dir.
         */
        void act()
        {
            intX = (int) (x >> 24);
            intY = (int) (y >> 24);
            raceTime++;
            if (behaviour == 3)
            {
                long xDist = x - wayPoints[wp][0];
                long yDist = y - wayPoints[wp][1];
                
                dir.set(xDist, yDist);
                
                // Wall avoidance looks at the 3 by 3 cells around where the craft will be next
                // tick. Each axis of the offset from a wall cell is replaced by 30 pixels minus
                // its size, with the sign flipped, so a wall 5 pixels away weighs 25 and one 25
                // pixels away weighs 5. The sum is normalised and added to the doubled unit dir,
                // so the heading leans away from close walls. An index outside track ends the
                // scan, and whatever was summed so far is kept.
                if (behaviourValue > 0)
                {
                    dir.normalize();
                    dir.x <<= 1;
                    dir.y <<= 1;
                    
                    int mapX = (int) ((x + dx / TIME_RES) >> 24);
                    mapX = ((mapX + (IMG_SIZE/2)) / IMG_SIZE);
                    int mapY = (int) (((y + dy / TIME_RES) >> 24) + (IMG_SIZE/2)) / IMG_SIZE;
                    normal.set(0, 0);
                    int a, b;
                    
                    try
                    {
                        for (a=mapX - 1; a < mapX + 2; a++)
                        {
                            for (b=mapY - 1; b < mapY + 2; b++)
                            {
                                if ((a != mapX || b != mapY)
                                && track[a][b] > 1)
                                {
                                    offset.set(x - (((long) a << 24) * IMG_SIZE),
                                    y - (((long) b << 24) * IMG_SIZE));
                                    if (offset.x < 0)
                                    {
                                        offset.x = (IMG_SIZE << 25) + offset.x;
                                    }
                                    else
                                    {
                                        offset.x = - (IMG_SIZE << 25) + offset.x;
                                    }
                                    if (offset.y < 0)
                                    {
                                        offset.y = (IMG_SIZE << 25) + offset.y;
                                    }
                                    else
                                    {
                                        offset.y = - (IMG_SIZE << 25) + offset.y;
                                    }
                                    normal.x += offset.x;
                                    normal.y += offset.y;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    
                    normal.normalize();
                    
                    dir.x += normal.x;
                    dir.y += normal.y;
                }
                
                // targetDir is atan(dir.x / dir.y) in degrees, and the two checks fix the
                // quadrants with negative y. The wanted heading is -targetDir, so dDir = -angle -
                // targetDir is the signed error, wrapped into -180 to 180.
                int targetDir;
                if (dir.y == 0)
                {
                    targetDir = 0;
                }
                else
                {
                    // 0x3243f6a is PI in 8.24 fixed point
                    targetDir = (int) (MathFP.atan(MathFP.div(dir.x, dir.y))
                    * 180 / 0x3243f6a);
                }
                if (dir.y < 0 && dir.x > 0)
                {
                    targetDir = targetDir + 180;
                }
                if (dir.y < 0 && dir.x < 0)
                {
                    targetDir = targetDir - 180;
                }
                
                int dDir = -angle - targetDir;
                if (dDir < -180)
                {
                    dDir = dDir + 360;
                }
                if (dDir > 180)
                {
                    dDir = dDir - 360;
                }
                dDir = dDir % 180;
                // Turns by a full step only when the error exceeds one step; with turnRate 180 an
                // error of 10 degrees leaves the angle unchanged.
                if (dDir < -turnRate / TIME_RES)
                {
                    angle = angle - turnRate / TIME_RES;
                }
                else if (dDir > turnRate / TIME_RES)
                {
                    angle = angle + turnRate / TIME_RES;
                }
                
                // Moves to the next waypoint, wrapping to the first, once the squared distance is
                // at most (2 * 15)^2 = 900 in fixed point, which is within 30 pixels.
                if (MathFP.mul(xDist, xDist) + MathFP.mul(yDist, yDist)
                <= (long) (2 * IMG_SIZE * 2 * IMG_SIZE) << 24)
                {
                    wp = (wp + 1)
                    % wayPoints.length;
                }
            }
        }
    }
    
    /**
     * Ends the results overlay after its timeout by calling keyPressed exactly as a key press
     * would; the key code is not examined while raceComplete is set.
     */
    private static class TimeoutTask extends TimerTask
    {
        private final HoverRaceCanvas game;
        
        private TimeoutTask(HoverRaceCanvas game)
        {
            this.game = game;
        }
        
        public void run()
        {
            game.keyPressed(0);
        }
    }
    
    /**
     * Runs the race one tick at a time, in this order: pickup timers, stat recompute, pickup spawn
     * and ageing, turning and thrust, pickup collection, craft and wall collisions, sections and
     * laps, movement, ranking and finish. The state work happens inside the lock on game.craft. It
     * then requests a repaint and sleeps for the rest of the 100 ms, at least 1 ms, so a 30 ms
     * tick sleeps 70 ms.
     */
    private static class GameLoop extends Thread
    {
        private final HoverRaceCanvas game;
        
        private GameLoop(HoverRaceCanvas game)
        {
            this.game = game;
        }
        
        public void run()
        {
            do
            {
                synchronized (game.craft)
                {
                    game.tickTime = System.currentTimeMillis();
                    game.secondTicker = (game.secondTicker + 1) % TIME_RES;
                    boolean pickupDown = false;
                    // Once per second each active pickup loses a second. An expired slot is
                    // removed by shifting later slots forward and clearing the last, and j--
                    // re-examines the slot that moved in, which has not yet been counted down.
                    if (game.secondTicker == 0)
                    {
                        for (int i=0, j; i < CRAFT; i++)
                        {
                            for (j=0; j < 3; j++)
                            {
                                if (game.ents[i].pickups[j][1] > 0)
                                {
                                    game.ents[i].pickups[j][1]--;
                                    if (game.ents[i].pickups[j][1] == 0)
                                    {
                                        pickupDown = true;
                                        for (int k=j + 1; k < 3; k++)
                                        {
                                            game.ents[i].pickups[k - 1][0] =
                                            game.ents[i].pickups[k][0];
                                            game.ents[i].pickups[k - 1][1] =
                                            game.ents[i].pickups[k][1];
                                        }
                                        game.ents[i].pickups[2][0] = 0;
                                        game.ents[i].pickups[2][1] = 0;
                                        j--;
                                    }
                                }
                            }
                        }
                    }
                    
                    // When a slot expires, stats are rebuilt from the base constants plus every
                    // active slot's bonuses, so bonuses are never subtracted piecemeal here.
                    if (pickupDown)
                    {
                        for (int i=0, j; i < CRAFT; i++)
                        {
                            game.ents[i].turnRate = TURN_RATE;
                            game.ents[i].mass = MASS;
                            game.ents[i].power = POWER;
                            
                            for (j=0; j < 3; j++)
                            {
                                if (game.ents[i].pickups[j][1] > 0)
                                {
                                    game.ents[i].turnRate +=
                                    game.pickupList[game.ents[i].pickups[j][0]][1];
                                    
                                    game.ents[i].mass +=
                                    game.pickupList[game.ents[i].pickups[j][0]][2];
                                    
                                    game.ents[i].power +=
                                    game.pickupList[game.ents[i].pickups[j][0]][3];
                                }
                            }
                        }
                    }
                    
                    // Once per second, while slots remain, a pickup spawns with chance 1 in 2 +
                    // numPickups / 8, which is 1 in 2 while fewer than 8 are out. It goes into the
                    // first tile, scanning x then y, that carries the chosen section; if none
                    // carries it, x and y stay 0.
                    if (game.secondTicker == 0 &&
                    game.numPickups != game.pickups.length &&
                    BSCanvas.getRandom(2 + game.numPickups / 8) == 0)
                    {
                        int section = BSCanvas.getRandom(game.pickups.length) + 1;
                        
                        int x = 0, y = 0;
                        boolean isDone = false;
                        for (int i=0; !isDone && i < game.imageMap.length; i++)
                        {
                            for (int j=0; !isDone && j < game.imageMap[0].length; j++)
                            {
                                if (game.imageMap[i][j][1] == section)
                                {
                                    x = i;
                                    y = j;
                                    isDone = true;
                                }
                            }
                        }
                        
                        // Pick a free cell within the section's tile
                        int cellX, cellY;
                        // Tries random cells of that tile until it finds a free one, so every
                        // section tile needs at least one non-wall cell.
                        do
                        {
                            cellX = x * 3 + BSCanvas.getRandom(3);
                            cellY = y * 3 + BSCanvas.getRandom(3);
                        }
                        while (game.track[cellX][cellY] != 0);
                        
                        game.pickups[game.numPickups][0] = cellX * IMG_SIZE;
                        game.pickups[game.numPickups][1] = cellY * IMG_SIZE;
                        game.pickups[game.numPickups][2] =
                        BSCanvas.getRandom(12);
                        
                        // Lifetime in seconds: 25 plus two getRandom(6) draws.
                        game.pickups[game.numPickups][3] = 25 +
                        (BSCanvas.getRandom(6) + BSCanvas.getRandom(6));
                        
                        game.numPickups++;
                    }
                    
                    // Ages pickups left on the track once a second. A pickup whose time falls
                    // below zero is removed by shifting rows down; the vacated last row gets a new
                    // array so it does not share its row with the one before, and i-- re-checks
                    // the row that moved in.
                    if (game.secondTicker == 0 && game.numPickups > 0)
                    {
                        for (int i=0, j; i < game.numPickups; i++)
                        {
                            game.pickups[i][3]--;
                            if (game.pickups[i][3] < 0)
                            {
                                for (j=i + 1; j < game.numPickups; j++)
                                {
                                    game.pickups[j - 1] = game.pickups[j];
                                }
                                game.pickups[--game.numPickups] = new int[4];
                                i--;
                            }
                        }
                    }
                    
                    // The player turns here from the key state, while Craft.act turns AI craft.
                    game.player.angle += game.dAngle;
                    for(int i=0; i < CRAFT; i++)
                    {
                        game.ents[i].act();
                        // Wraps the angle into 0 to 359, given a change of less than 360 per tick.
                        if (game.ents[i].angle < 0)
                        {
                            game.ents[i].angle += 360;
                        }
                        game.ents[i].angle %= 360;
                        // Thrust is scaled in tenths by cup: cup 0 gives the player 10 and rivals
                        // 9, cup 1 gives everyone 10, and cup 2 gives the player 9 and rivals 10.
                        int cupSpeed;
                        if (game.cup != 2)
                        {
                            cupSpeed = i == 0 ? 10 : 9 + game.cup;
                        }
                        else
                        {
                            cupSpeed = i == 0 ? 9 : 10;
                        }
                        long ddx;
                        long ddy;
                        // Braking applies a drag of 18 times velocity. Otherwise thrust along the
                        // heading is power * cupSpeed / 10 plus (pos - 1) * 250, so the leader
                        // gets 250 less and fourth place 500 more, minus a drag of 90 times
                        // velocity, all divided by 10. Speed levels off where the drag equals the
                        // thrust, and mass divides the change.
                        if (game.ents[i].brake)
                        {
                            ddx = (-game.ents[i].dx * 18);
                            ddy = (-game.ents[i].dy * 18);
                        }
                        else
                        {
                            ddx = (MathFP.sin(game.ents[i].angle)
                            * (game.ents[i].power * cupSpeed / 10
                            + (game.ents[i].pos - 1) * 250)
                            - game.ents[i].dx * 90) / 10;
                            ddy = (-MathFP.cos(game.ents[i].angle)
                            * (game.ents[i].power * cupSpeed / 10
                            + (game.ents[i].pos - 1) * 250)
                            - game.ents[i].dy * 90) / 10;
                        }
                        game.ents[i].dx += ddx / game.ents[i].mass;
                        game.ents[i].dy += ddy / game.ents[i].mass;
                        // Starts the race for every craft on the second boundary at which the
                        // player's raceTime reaches 40 ticks; raceTime and secondTicker both start
                        // from 0, so they agree modulo TIME_RES.
                        if (game.secondTicker == 0 && game.ents[0].raceTime == 4 * TIME_RES)
                        {
                            game.vibrate(50, 100);
                            game.ents[i].behaviour = (i == 0) ? 0: 3;
                            game.ents[i].brake = false;
                        }
                    }
                    
                    // A craft collects a pickup when the pickup point lies within 7 pixels of its
                    // centre on both axes. A self pickup fills a free slot for 7 plus two dice
                    // seconds, or else replaces the slot with the fewest seconds left. A rival
                    // pickup goes to every other craft for 5 plus two dice seconds. The pickup is
                    // then removed by shifting the rows after it.
                    boolean instantPower = false;
                    for (int i=0, j; i < CRAFT; i++)
                    {
                        for (j=0; j < game.numPickups; j++)
                        {
                            if (game.ents[i].intX + IMG_SIZE/2 >= game.pickups[j][0] &&
                            game.ents[i].intX - IMG_SIZE/2 <= game.pickups[j][0]
                            && game.ents[i].intY + IMG_SIZE/2 >= game.pickups[j][1] &&
                            game.ents[i].intY - IMG_SIZE/2 <= game.pickups[j][1])
                            {
                                instantPower = true;
                                if (i == 0)
                                {
                                    game.playSound(game.hiNote);
                                }
                                
                                if (game.pickupList[game.pickups[j][2]][0] == 0)
                                {
                                    int k;
                                    for (k=0; k < 3; k++)
                                    {
                                        if (game.ents[i].pickups[k][1] == 0)
                                        {
                                            game.ents[i].pickups[k][0] = game.pickups[j][2];
                                            game.ents[i].pickups[k][1] = 7 +
                                            BSCanvas.getRandom(3) + BSCanvas.getRandom(3);
                                            break;
                                        }
                                    }
                                    
                                    // With all three slots full, the slot with the fewest seconds
                                    // is replaced after its bonuses are taken off the craft's
                                    // stats.
                                    if (k == 3)
                                    {
                                        int lowest = Integer.MAX_VALUE;
                                        int spot = 0;
                                        for (k=0; k < 3; k++)
                                        {
                                            if (game.ents[i].pickups[k][1] < lowest)
                                            {
                                                lowest = game.ents[i].pickups[k][1];
                                                spot = k;
                                            }
                                        }
                                        
                                        game.ents[i].turnRate -=
                                        game.pickupList[game.ents[i].pickups[spot][0]][1];
                                        
                                        game.ents[i].mass -=
                                        game.pickupList[game.ents[i].pickups[spot][0]][2];
                                        
                                        game.ents[i].power -=
                                        game.pickupList[game.ents[i].pickups[spot][0]][3];
                                        
                                        game.ents[i].pickups[spot][0] = game.pickups[j][2];
                                        game.ents[i].pickups[spot][1] = 5 +
                                        BSCanvas.getRandom(3) + BSCanvas.getRandom(3);
                                    }
                                }
                                else
                                {
                                    for (int k=0; k < CRAFT; k++)
                                    {
                                        if (i != k)
                                        {
                                            game.ents[k].turnRate +=
                                            game.pickupList[game.pickups[j][2]][1];
                                            
                                            game.ents[k].mass +=
                                            game.pickupList[game.pickups[j][2]][2];
                                            
                                            game.ents[k].power +=
                                            game.pickupList[game.pickups[j][2]][3];
                                            
                                            int l;
                                            for (l=0; l < 3; l++)
                                            {
                                                if (game.ents[k].pickups[l][1] == 0)
                                                {
                                                    game.ents[k].pickups[l][0] = game.pickups[j][2];
                                                    game.ents[k].pickups[l][1] = 5 +
                                                    BSCanvas.getRandom(3) + BSCanvas.getRandom(3);
                                                    
                                                    break;
                                                }
                                            }
                                            
                                            if (l == 3)
                                            {
                                                int lowest = Integer.MAX_VALUE;
                                                int spot = 0;
                                                for (l=0; l < 3; l++)
                                                {
                                                    if (game.ents[k].pickups[l][1] < lowest)
                                                    {
                                                        lowest = game.ents[k].pickups[l][1];
                                                        spot = l;
                                                    }
                                                }
                                                
                                                game.ents[k].turnRate -=
                                                game.pickupList[game.ents[k].pickups[spot][0]][1];
                                                
                                                game.ents[k].mass -=
                                                game.pickupList[game.ents[k].pickups[spot][0]][2];
                                                
                                                game.ents[k].power -=
                                                game.pickupList[game.ents[k].pickups[spot][0]][3];
                                                
                                                game.ents[k].pickups[spot][0] = game.pickups[j][2];
                                                game.ents[k].pickups[spot][1] = 5 +
                                                BSCanvas.getRandom(3) + BSCanvas.getRandom(3);
                                            }
                                        }
                                    }
                                }
                                for (int k=j + 1; k < game.numPickups; k++)
                                {
                                    game.pickups[k - 1] = game.pickups[k];
                                }
                                game.pickups[--game.numPickups] = new int[4];
                            }
                        }
                    }
                    
                    // Once anything is collected, every craft's stats are rebuilt from the base
                    // constants and its active slots, and the rebuilt values replace the direct
                    // adjustments made above.
                    if (instantPower)
                    {
                        for (int i=0, j; i < CRAFT; i++)
                        {
                            game.ents[i].turnRate = TURN_RATE;
                            game.ents[i].mass = MASS;
                            game.ents[i].power = POWER;
                            
                            for (j=0; j < 3; j++)
                            {
                                if (game.ents[i].pickups[j][1] > 0)
                                {
                                    game.ents[i].turnRate +=
                                    game.pickupList[game.ents[i].pickups[j][0]][1];
                                    
                                    game.ents[i].mass +=
                                    game.pickupList[game.ents[i].pickups[j][0]][2];
                                    
                                    game.ents[i].power +=
                                    game.pickupList[game.ents[i].pickups[j][0]][3];
                                }
                            }
                        }
                    }
                    
                    // Each pair closer than 15 pixels, checked by a box test and then a circle
                    // test, bounces only if closing, meaning the relative velocity has a positive
                    // dot product with the separation. The impulse 2 * (v1·n - v2·n) / (m1 + m2)
                    // is applied scaled by the other craft's mass, which conserves momentum; with
                    // equal masses the normal components of the two velocities swap.
                    for (int i=0, j; i < CRAFT - 1; i++)
                    {
                        for (j=i + 1; j < CRAFT; j++)
                        {
                            if (game.ents[i].intX + IMG_SIZE >= game.ents[j].intX
                            && game.ents[i].intX - IMG_SIZE <= game.ents[j].intX
                            && game.ents[i].intY + IMG_SIZE >= game.ents[j].intY
                            && game.ents[i].intY - IMG_SIZE <= game.ents[j].intY
                            &&
                            (game.ents[i].intX - game.ents[j].intX) *
                            (game.ents[i].intX - game.ents[j].intX) +
                            (game.ents[i].intY - game.ents[j].intY) *
                            (game.ents[i].intY - game.ents[j].intY) <= IMG_SIZE * IMG_SIZE)
                            {
                                game.pos1.set(game.ents[i].x, game.ents[i].y);
                                game.pos2.set(game.ents[j].x, game.ents[j].y);
                                game.vel1.set(game.ents[i].dx, game.ents[i].dy);
                                game.vel2.set(game.ents[j].dx, game.ents[j].dy);
                                
// impulse = 2*(vA - vB) / (mA + mB)
// A is initial craft
                                game.normal.set(game.pos1.x - game.pos2.x,
                                game.pos1.y - game.pos2.y);
                                game.dir.set(game.vel2.x - game.vel1.x,
                                game.vel2.y - game.vel1.y);
                                if (game.dir.dot(game.normal) > 0)
                                {
                                    game.normal.normalize();
                                    long impulse = 2 * ((game.vel1.dot(game.normal)) -
                                    game.vel2.dot(game.normal)) /
                                    (game.ents[i].mass + game.ents[j].mass);
                                    
                                    game.vel1.x -= MathFP.mul(
                                    (game.normal.x),
                                    (game.ents[j].mass * impulse));
                                    
                                    game.vel1.y -= MathFP.mul(
                                    (game.normal.y),
                                    (game.ents[j].mass * impulse));
                                    
                                    game.vel2.x += MathFP.mul(
                                    (game.normal.x),
                                    (game.ents[i].mass * impulse));
                                    
                                    game.vel2.y += MathFP.mul(
                                    (game.normal.y),
                                    (game.ents[i].mass * impulse));
                                    
                                    game.ents[i].dx = game.vel1.x;
                                    game.ents[i].dy = game.vel1.y;
                                    game.ents[j].dx = game.vel2.x;
                                    game.ents[j].dy = game.vel2.y;
                                    
                                    if (i == 0) game.vibrate(50, 50);
                                }
                            }
                        }
                    }
                    
                    // Checks each craft against wall cells around its own cell within 15 pixels.
                    // When it is moving toward the wall centre, v·n < 0, the velocity is reflected
                    // as v - 2(v·n)n, so a craft hitting a wall head-on keeps its speed but
                    // reverses along n.
                    for(int i=0, j, k; i < CRAFT; i++)
                    {
                        int mapX = ((int) (game.ents[i].x >> 24) + (IMG_SIZE/2)) / IMG_SIZE;
                        int mapY = (int) (((game.ents[i].y >> 24) + (IMG_SIZE/2))) / IMG_SIZE;
                        for (j=mapX - 1; j < mapX + 2; j++)
                        {
                            for (k=mapY - 1; k < mapY + 2; k++)
                            {
                                if ((k != mapY || j != mapX)
                                && game.track[j][k] == 2 &&
                                game.ents[i].intX + IMG_SIZE >= j * IMG_SIZE &&
                                game.ents[i].intX - IMG_SIZE <= j * IMG_SIZE &&
                                game.ents[i].intY + IMG_SIZE >= k * IMG_SIZE &&
                                game.ents[i].intY - IMG_SIZE <= k * IMG_SIZE)
                                {
                                    int dx = game.ents[i].intX - (j * IMG_SIZE);
                                    int dy = game.ents[i].intY - (k * IMG_SIZE);
                                    if (dx * dx + dy * dy <= IMG_SIZE * IMG_SIZE)
                                    {
                                        game.pos1.set(game.ents[i].x, game.ents[i].y);
                                        game.pos2.set(((long) j * IMG_SIZE)<<24,
                                        ((long) k * IMG_SIZE)<<24);
                                        game.vel1.set(game.ents[i].dx, game.ents[i].dy);
                                        
                                        game.normal.set(game.pos1.x - game.pos2.x,
                                        game.pos1.y - game.pos2.y);
                                        if (game.vel1.dot(game.normal) < 0)
                                        {
                                            game.normal.normalize();
                                            long impulse = 2 * (game.vel1.dot(game.normal));
                                            
                                            game.vel1.x -= MathFP.mul(
                                            (game.normal.x), (impulse));
                                            game.vel1.y -= MathFP.mul(
                                            (game.normal.y), (impulse));
                                            game.ents[i].dx = game.vel1.x;
                                            game.ents[i].dy = game.vel1.y;
                                            
                                            if (i == 0) game.vibrate(50, 50);
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Divides the cell indices by 3 to get tile coordinates, where imageMap
                        // keeps the section numbers.
                        mapX /= 3; // Set scaling for map
                        mapY /= 3;
                        
                        if (game.imageMap[mapX][mapY][1] != 0)
                        {
                            // Entering section 1 before any progress starts lap 1. A move forward
                            // of up to LEGAL_SCORE_DELTA sections is accepted and clears skipped,
                            // and going from the last section into section 1 counts a lap. Any
                            // other section reached after the first lap, including one behind,
                            // sets skipped, which shows the warning.
                            if (game.imageMap[mapX][mapY][1] == 1 &&
                            game.ents[i].laps == 0 && game.ents[i].check == 0)
                            {
                                game.ents[i].laps = 1;
                            }
                            
                            if (game.imageMap[mapX][mapY][1] >= game.ents[i].check
                            && game.ents[i].check + LEGAL_SCORE_DELTA >=
                                    game.imageMap[mapX][mapY][1])
                            {
                                game.ents[i].check = game.imageMap[mapX][mapY][1];
                                game.ents[i].skipped = false;
                            }
                            else if (game.ents[i].check == game.sectionCount &&
                            game.imageMap[mapX][mapY][1] == 1)
                            {
                                game.ents[i].laps++;
                                game.ents[i].check = game.imageMap[mapX][mapY][1];
                                game.ents[i].skipped = false;
                            }
                            
                            if (game.imageMap[mapX][mapY][1] != game.ents[i].check &&
                            game.ents[i].laps > 0)
                            {
                                game.ents[i].skipped = true;
                            }
                        }
                    }
                    
                    // Velocity is per second, so each tick moves a craft by a tenth of it.
                    for (int i=0; i < CRAFT; i++)
                    {
                        game.ents[i].x += (game.ents[i].dx / TIME_RES);
                        game.ents[i].y += (game.ents[i].dy / TIME_RES);
                    }
                    
                    
                    // Progress score is laps * sectionCount + check + bonus. The bubble sort
                    // orders scoreBoard rows highest first and leaves equal scores in their
                    // previous order, and pos is then each craft's 0-based place.
                    for (int i=0; i < CRAFT; i++)
                    {
                        game.scoreBoard[i][1] = (game.ents[game.scoreBoard[i][0]].laps
                        * game.sectionCount + game.ents[game.scoreBoard[i][0]].check)
                        + game.ents[game.scoreBoard[i][0]].bonus;
                    }
                    
                    int[] temp;
                    boolean swapped;
                    do
                    {
                        swapped = false;
                        for (int i=0; i < game.scoreBoard.length - 1; i++)
                        {
                            if (game.scoreBoard[i][1] < game.scoreBoard[i + 1][1])
                            {
                                swapped = true;
                                temp = game.scoreBoard[i];
                                game.scoreBoard[i] = game.scoreBoard[i + 1];
                                game.scoreBoard[i + 1] = temp;
                            }
                        }
                    }
                    while (swapped);
                    
                    for (int i=0; i < CRAFT; i++)
                    {
                        game.ents[game.scoreBoard[i][0]].pos = i;
                    }
                    
                    // laps starts at 1 on the first crossing, so laps > targetLaps means the
                    // target laps are done. The bonus is fixed once at 1000000 / (pos + 1), for
                    // example 1000000 in first place and 333333 in third, so finished craft stay
                    // ahead of unfinished ones.
                    for (int i=0; i < CRAFT; i++)
                    {
                        if (game.ents[i].laps > game.targetLaps
                        && game.ents[i].bonus == 0)
                        {
                            game.ents[i].bonus = 1000000 / (game.ents[i].pos + 1);
                        }
                    }
                    
                    // When the player finishes, the loop stops after this tick, and the results
                    // overlay waits up to 10 seconds for a key before TimeoutTask advances.
                    if (game.ents[0].bonus != 0 && !game.raceComplete)
                    {
                        game.raceComplete = true;
                        game.running = false;
                        
                        game.timer = new Timer();
                        game.timer.schedule(new TimeoutTask(game), 10000);
                    }
                }
                game.paintOrRepaint(null);
                
                try
                {
                    Thread.sleep(Math.max(1000 / TIME_RES - (System.currentTimeMillis() - game.tickTime),
                        1));
                }
                catch (Exception e)
                {
                }
            }
            while (game.running && game.thread == this);
        }
    }
    
    /**
     * Two-component vector in 24-bit fixed point, used for steering and collision maths.
     */
    private class Vec2
    {
        long x, y;
        
        public Vec2(long X, long Y)
        {
            x = X;
            y = Y;
        }
        
        void set(long X, long Y)
        {
            x = X;
            y = Y;
        }
        
        void normalize()
        {
            // The length is cut to whole units before dividing, so the result has components near
            // 1 << 24: (3, 4) becomes (0.6, 0.8). A zero length is treated as 1 to avoid dividing
            // by zero.
            long length = MathFP.sqrt(MathFP.mul(x, x) + MathFP.mul(y, y)) >> 24;
            if (length == 0) length = 1;
            x /= length;
            y /= length;
        }
        
        long dot(Vec2 vec)
        {
            // Fixed-point dot product, both terms formed by MathFP.mul.
            return (MathFP.mul(x, vec.x) + MathFP.mul(y, vec.y));
        }
    }
    
    /**
     * Result screen shown by endRace. Painting frees the race data, and clearing pickups makes the
     * next nextLevel call reset; it then draws each craft's cup points in craft order over
     * win.png. A key press, or a 10-second timeout restarted on every paint, sends LEVEL_ENDED
     * once per showing.
     */
    private static class ICanvas extends FullCanvas
    {
        private Timer timer;
        private final HoverRaceCanvas game;
        // set by the key press or timeout that ends the level, once each time it shows
        private boolean levelEnded;
        
        private ICanvas(HoverRaceCanvas game)
        {
            this.game = game;
        }
        
        public void showNotify()
        {
            levelEnded = false;
        }
        
        public void paint(Graphics graphics)
        {
            game.imageMap = null;
            game.circuitCounters = null;
            game.wayPoints = null;
            game.pickups = null;
            game.track = null;
            game.thread = null;
            game.craft = null;
            game.tile = null;
            game.chequer = null;
            game.warning = null;
            game.options = null;
            game.nums = null;
            game.pickup = null;
            System.gc();
            game.craft = new Image[16];
            
            try
            {
                graphics.drawImage(Image.createImage("/win.png"), 0, 0, 0);
            }
            catch (Exception e)
            {
            }
            
            int longestString = 0;
            
            graphics.setFont(game.getFont(game.langA[0]));
            int height = graphics.getFont().getHeight();
            // Points below 10 get a leading space so one- and two-digit totals line up.
            for (int r=0; r < game.scoreBoard.length; r++)
            {
                longestString = Math.max(longestString, graphics.getFont().
                stringWidth(game.names[r] + ":"
                + ((game.carriedScores[r][0] < 10) ? " " : "") +
                        game.carriedScores[r][0]));
            }
            int top = (game.carriedScores.length + 1) * height / 2;
            
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(getWidth() / 2 - longestString / 2 - 4,
            getHeight() / 2 - height * (game.carriedScores.length + 1) / 2 - 2,
            longestString + 4 + 4, height * (game.carriedScores.length + 1) + 4);
            graphics.setColor(0x000000);
            graphics.drawRect(getWidth() / 2 - longestString / 2 - 4,
            getHeight() / 2 - height * (game.carriedScores.length + 1) / 2 - 2,
            longestString + 4 + 4 - 1, height * (game.carriedScores.length + 1) + 4 - 1);
            graphics.drawString(game.langT[0],
            getWidth() / 2, getHeight() / 2 - top,
            Graphics.TOP | Graphics.HCENTER);
            
            for (int r=0; r < game.scoreBoard.length; r++)
            {
                graphics.drawString(game.names[r] + ":" +
                ((game.carriedScores[r][0] < 10) ? " " : "") +
                        game.carriedScores[r][0],
                getWidth() / 2,
                getHeight() / 2 - top + (r + 1) * height,
                Graphics.TOP | Graphics.HCENTER);
            }
            
            if (timer != null)
            {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new ResultTimeout(this), 10000);
            
            System.gc();
        }
        
        /**
         * levelEnded lets only the first key press or timeout after each showNotify report the
         * level end, even if both arrive.
         */
        public void keyPressed(int keyCode)
        {
            if (timer != null)
            {
                timer.cancel();
            }
            timer = null;
            if (!levelEnded)
            {
                levelEnded = true;
                game.commandListener.commandAction(BSCanvas.LEVEL_ENDED, this);
            }
        }
        
        private static class ResultTimeout extends TimerTask
        {
            private final ICanvas canvas;
            
            private ResultTimeout(ICanvas canvas)
            {
                this.canvas = canvas;
            }
            
            public void run()
            {
                canvas.keyPressed(0);
            }
        }
    }
}
