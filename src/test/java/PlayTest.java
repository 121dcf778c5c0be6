/*
 * Drives the hero in level 0 through the emulator's display: keys are pressed and released, and
 * hero fields are read by reflection between frames. setUp starts a fresh emulator and takes the
 * hero, and tearDown stops it, so no test sees another's state. hold wraps one timed key press and
 * reports whether a given state came up. place moves the hero while the app is paused. Together
 * they check walking against a wall, the isBlocking rules, climbing a level, the double-tap dash
 * and the star key's hand-over of control.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hero's controls in level 0, driven through the emulator's key path.
 */
public class PlayTest {

    /**
     * Negative key codes, as passed to the display's keyPressed and keyReleased.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1;

    Object hero;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        hero = Emulator.get("Game", "hero");
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    int x(Object a) throws Exception {
        return Emulator.intOf(a, "posX") >> 8;
    }

    // Holds a key for some frames, noting the highest state number seen meanwhile
    int hold(int key, int frames, int watchState) throws Exception {
        // Returns 1 if the hero's state equalled watchState after any held frame, else 0; callers
        // pass -1 when they only need the key held.
        boolean seen = false;
        Emulator.display().keyPressed(key);
        for (int i = 0; i < frames; i++) {
            Emulator.waitFrames(1);
            seen |= Emulator.intOf(hero, "state") == watchState;
        }
        Emulator.display().keyReleased(key);
        // Two more frames let the release take effect before the caller reads the hero.
        Emulator.waitFrames(2);
        return seen ? 1 : 0;
    }

    void place(int x, int y) throws Exception {
        // Paused, no frame runs between the move and the saved position; coordinates are pixels
        // shifted into the 8.8 units of posX and posY.
        Emulator.access().pauseApp();
        Emulator.invoke(hero, "setPosition", new Class<?>[]{int.class, int.class, int.class}, x << 8, y << 8, 0);
        Emulator.invoke(hero, "saveLastPosition", new Class<?>[0]);
        Emulator.access().startApp();
        Emulator.waitFrames(2);
    }

    @Test
    public void heroWalksAndIsStoppedByAWall() throws Exception {
        int start = x(hero);
        hold(LEFT, 40, -1);
        int stopped = x(hero);
        // Forty frames to the left must cover over 60 px; the wall edge at 20 plus the half-width
        // of 11 keeps the hero's centre at 31 or more, and the check allows 30.
        assertTrue(stopped < start - 60);
        // the border wall fills x < 20 and the hero is 11 pixels wide on each side
        assertTrue(stopped >= 30);
        // Ten more frames against the wall may move it at most 1 px.
        hold(LEFT, 10, -1);
        assertTrue(x(hero) >= 30 && x(hero) <= stopped + 1);
    }

    @Test
    public void wallsAndLevelChangesBlockButSameLevelPasses() throws Exception {
        Class<?>[] b = {byte.class};
        // Paused so that no frame rewrites hitResult between the write and the isBlocking calls.
        Emulator.access().pauseApp();
        // standing on ground level 0
        Emulator.field("Actor", "hitResult").setInt(hero, 0);
        assertEquals(true, Emulator.invoke(hero, "isBlocking", b, (byte) 16));
        assertEquals(true, Emulator.invoke(hero, "isBlocking", b, (byte) 17));
        assertEquals(true, Emulator.invoke(hero, "isBlocking", b, (byte) 24));
        assertEquals(true, Emulator.invoke(hero, "isBlocking", b, (byte) 1));
        assertEquals(false, Emulator.invoke(hero, "isBlocking", b, (byte) 0));
        // from a pit, ground levels 0..7 block too
        Emulator.field("Actor", "hitResult").setInt(hero, 18);
        assertEquals(true, Emulator.invoke(hero, "isBlocking", b, (byte) 3));
    }

    @Test
    public void walkingUpToAHigherLevelJumpsOntoIt() throws Exception {
        // below the level-1 plateau of rows 4..7
        place(270, 190);
        // Holding up for 24 frames from y 190 must pass through state 51 and end on level 1, above
        // y 160.
        assertEquals(1, hold(UP, 24, 51));
        assertEquals(1, Emulator.intOf(hero, "currentTile"));
        assertTrue((Emulator.intOf(hero, "posY") >> 8) < 160);
    }

    @Test
    public void doubleTapInTheWalkingDirectionDashes() throws Exception {
        // A single 8-frame hold never reaches dash state 141; after 8 idle frames, a one-frame tap
        // and then a 6-frame hold make the double tap that does.
        assertEquals(0, hold(RIGHT, 8, 141));
        Emulator.waitFrames(8);
        Emulator.display().keyPressed(RIGHT);
        Emulator.waitFrames(1);
        Emulator.display().keyReleased(RIGHT);
        Emulator.waitFrames(1);
        assertEquals(1, hold(RIGHT, 6, 141));
    }

    @Test
    public void starHandsControlToTheCompanionAndBack() throws Exception {
        Object companion = Emulator.get("Game", "companion");
        // Each star press flips control; between the two presses, right moves only the companion
        // and the hero's x stays put.
        Emulator.key(Canvas.KEY_STAR, 1);
        Emulator.waitFrames(2);
        assertSame(companion, Emulator.get("Game", "player"));
        int cx = x(companion);
        int hx = x(hero);
        hold(RIGHT, 10, -1);
        assertTrue(x(companion) > cx);
        assertEquals(hx, x(hero));
        Emulator.key(Canvas.KEY_STAR, 1);
        Emulator.waitFrames(2);
        assertSame(hero, Emulator.get("Game", "player"));
        assertFalse(Emulator.get("Game", "player") == companion);
    }
}
