import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 5, the ally's ride in side view: the view scrolls by itself and carries the ally, holding
 * up or down launches it, and tile 25 blocks and lifts it.
 */
public class RideTest {

    /**
     * Parameter types for startLevel and findActor, both of which take one int.
     */
    static final Class<?>[] INT = {int.class};

    Object ally;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // Paused so no frame runs while level 5 replaces the current level. The ally is fetched
        // only after the level has loaded it.
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 5);
        ally = Emulator.get("Game", "ally");
        Emulator.access().startApp();
        Emulator.waitFrames(2);
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    /**
     * Reads a boolean field of the ally. The cast fails for a field of any other type.
     */
    boolean is(String field) throws Exception {
        return (Boolean) Emulator.of(ally, field);
    }

    @Test
    public void theAllyLaunchesWhenUpIsHeld() throws Exception {
        // On this level the ally, not the hero, is the controlled player.
        assertSame(ally, Emulator.get("Game", "player"));
        // a short hold does not launch
        Emulator.key(-1, 3);
        // Three frames of up are too few to launch, and the pull timer is back at 0 once the key
        // is released.
        assertFalse(is("launched"));
        assertEquals(0, Emulator.intOf(ally, "pullTimer"));
        int y0 = Emulator.px(ally, "posY");
        Emulator.key(-1, 10);
        assertTrue(is("launched"));
        // 270 points up the screen, so the y that follows is smaller.
        assertEquals(270, Emulator.intOf(ally, "lastFacing"));
        int y1 = Emulator.px(ally, "posY");
        assertTrue(y1 < y0);
        // it keeps rising with no key held, until the opposite key brakes it
        Emulator.waitFrames(3);
        assertTrue(Emulator.px(ally, "posY") < y1);
        // Down, the opposite key, stops the launch.
        Emulator.key(-2, 3);
        assertFalse(is("launched"));
    }

    @Test
    public void theScrollCarriesTheAllyAndTileTwentyFiveLiftsIt() throws Exception {
        int x0 = Emulator.px(ally, "posX");
        Emulator.waitFrames(20);
        // The view scrolls by itself: 20 frames with no key held move cameraX off 0.
        assertTrue(Emulator.getInt("Game", "cameraX") > 0);
        assertTrue(Emulator.px(ally, "posX") > x0);
        // it rides about 60 px in from the view's left edge
        int inView = Emulator.px(ally, "posX") - Emulator.getInt("Game", "cameraX");
        // Between 50 and 70 px, so a frame's scroll step either way still passes.
        assertTrue(inView >= 50 && inView <= 70);
        // The block of tile 25 starts at column 10 (x 200) and spans y 100..299; the ally rides at
        // y 200.
        for (int i = 0; i < 60 && !is("isBlocked"); i++) {
            Emulator.waitFrames(1);
        }
        assertTrue(is("isBlocked"));
        int y = Emulator.px(ally, "posY");
        // blocked, the keys do nothing and the block lifts it
        Emulator.key(-2, 3);
        // A smaller y: the block moved the ally up even though down was held.
        assertTrue(Emulator.px(ally, "posY") < y);
        assertFalse(is("launched"));
    }

    @Test
    public void aSpeedTriggerIsTakenWithNoZoneOnTheCamera() throws Exception {
        // Paused so no frame sets the camera owner back between these calls.
        Emulator.access().pauseApp();
        // no zone owns the camera, and the view reaches the faster trigger (x 320)
        Emulator.set("Game", "cameraActor", null);
        Emulator.set("Game", "cameraX", 200);
        Emulator.call("Game", "updateView", new Class<?>[0]);
        // Action code 70 is the faster trigger, at x 320 in ACTORS5.
        Object faster = Emulator.call("Game", "findActor", INT, 70);
        Emulator.invoke(faster, "applyTrigger", new Class<?>[0]);
        // Bit 0x10000 of flags is the armed bit (see TriggerTest.active). Cleared means the
        // trigger was taken.
        assertEquals(0, Emulator.intOf(faster, "flags") & 0x10000);
    }

    @Test
    public void anAllyKilledByAnEntryTakenWithoutItsKeyDies() throws Exception {
        // past the block, in line with the entry 'u' (tile 26) at x 400, with 4 health left
        for (int i = 0; i < 100 && Emulator.px(ally, "posX") < 340; i++) {
            Emulator.waitFrames(1);
        }
        // Paused so the move and the health change land in the same gap between frames.
        Emulator.access().pauseApp();
        // posX is passed back unchanged (it is already 8.8). Only y moves, to 250 px, inside the
        // entry's rows 10..14 (y 200..299).
        Emulator.invoke(ally, "setPosition", new Class<?>[]{int.class, int.class, int.class},
                Emulator.intOf(ally, "posX"), 250 << 8, 0);
        // health is declared in Enemy, so the field is looked up there.
        Emulator.field("Enemy", "health").setInt(ally, 4);
        Emulator.access().startApp();
        // Up to 60 frames for the entry to take its toll.
        for (int i = 0; i < 60 && Emulator.intOf(ally, "health") > 0; i++) {
            Emulator.waitFrames(1);
        }
        // the 4 it costs leave none: the ally dies (20), it does not go on through the entry (101)
        assertEquals(0, Emulator.intOf(ally, "health"));
        assertEquals(20, Emulator.intOf(ally, "state"));
    }

    @Test
    public void anAllyStillLaunchedAfterTheFinishRetreats() throws Exception {
        // the finish (x 440) comes into view before the end of the ride (x 560)
        for (int i = 0; i < 100 && !(Boolean) Emulator.get("Player", "finished"); i++) {
            Emulator.waitFrames(1);
        }
        assertTrue((Boolean) Emulator.get("Player", "finished"));
        // Finishing does not end the level: it is still level 5.
        assertEquals(5, Emulator.getInt("Game", "currentLevel"));
        // launched for a second after it: the ally retreats, down the view
        Emulator.display().keyPressed(-1);
        for (int i = 0; i < 80 && Emulator.intOf(ally, "state") != 102; i++) {
            Emulator.waitFrames(1);
        }
        Emulator.display().keyReleased(-1);
        assertEquals(102, Emulator.intOf(ally, "state"));
        assertTrue((Boolean) Emulator.get("Player", "retreating"));
        int y = Emulator.px(ally, "posY");
        Emulator.waitFrames(3);
        // A larger y: the ally is moving down the view.
        assertTrue(Emulator.px(ally, "posY") > y);
        // holding right for a second brings it back
        Emulator.key(-4, 20);
        // The state is 0 again, and both Player flags are cleared.
        assertEquals(0, Emulator.intOf(ally, "state"));
        assertFalse((Boolean) Emulator.get("Player", "retreating"));
        assertFalse((Boolean) Emulator.get("Player", "finished"));
    }
}
