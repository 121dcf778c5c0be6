/*
 * Tests for rooms, doors, level triggers, checkpoints and saving, each run against a freshly
 * started emulator that is stopped afterwards. A test moves the hero with place, drives it with
 * hold, then reads game fields by name through the Emulator helpers. place pauses the app, sets
 * the hero's position and saves it as its last position, then resumes and waits two frames. die
 * puts the hero to zero health, sends it a hit, and polls until the game has replaced the hero and
 * gameState is back to 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rooms, doors, triggers, levels and the saved progress of level 0 and level 1.
 */
public class LevelTest {

    /**
     * Parameter types for reflective calls that take one int, such as findActor and startLevel.
     */
    static final Class<?>[] INT = {int.class};
    /**
     * Key codes handed to the display's keyPressed and keyReleased.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    static Object hero() throws Exception {
        return Emulator.get("Game", "hero");
    }

    /**
     * Coordinates are shifted left by 8, so 420 pixels becomes 107520 in the game's position
     * units; Emulator.px reads them back as pixels.
     */
    static void place(int x, int y) throws Exception {
        // Pausing around the two calls keeps game frames from running between setting the position
        // and saving it as the last position.
        Emulator.access().pauseApp();
        Emulator.invoke(hero(), "setPosition", new Class<?>[]{int.class, int.class, int.class}, x << 8, y << 8, 0);
        Emulator.invoke(hero(), "saveLastPosition", new Class<?>[0]);
        Emulator.access().startApp();
        Emulator.waitFrames(2);
    }

    /**
     * The two frames after the release let the game handle it before the caller reads any state.
     */
    static void hold(int key, int frames) throws Exception {
        Emulator.display().keyPressed(key);
        Emulator.waitFrames(frames);
        Emulator.display().keyReleased(key);
        Emulator.waitFrames(2);
    }

    static Object find(int id) throws Exception {
        return Emulator.call("Game", "findActor", INT, id);
    }

    @Test
    public void walkingThroughADoorChangesRoomAndCameraLimits() throws Exception {
        place(420, 120);
        // The camera actor's action code tells which room's camera limits are in force: 50 before
        // the door and 51 after it.
        assertEquals(50, Emulator.intOf(Emulator.get("Game", "cameraActor"), "actionCode"));
        hold(RIGHT, 14);
        Emulator.waitFrames(4);
        assertTrue(Emulator.px(hero(), "posX") >= 540);
        assertEquals(51, Emulator.intOf(Emulator.get("Game", "cameraActor"), "actionCode"));
        // the side room spans x 520..800, so the view's left edge stays within 520..560
        int x = Emulator.getInt("Game", "cameraX");
        assertTrue(x >= 520 && x <= 560);
    }

    @Test
    public void aLockedDoorTellsSo() throws Exception {
        place(60, 400);
        hold(LEFT, 10);
        assertEquals("Locked", Emulator.get("Game", "notice"));
        assertEquals(0, Emulator.getInt("Game", "currentLevel"));
    }

    @Test
    public void aNextLevelTriggerLoadsLevelOne() throws Exception {
        place(720, 60);
        Emulator.waitFrames(4);
        assertEquals(1, Emulator.getInt("Game", "currentLevel"));
        assertEquals(240, Emulator.px(hero(), "posX"));
        assertEquals(580, Emulator.px(hero(), "posY"));
    }

    @Test
    public void aDoorToAnotherLevelAndBack() throws Exception {
        place(740, 230);
        hold(UP, 1);
        // The key is pressed only after a one-frame press of UP, which turns the hero to face the
        // door.
        hold(-2, 6);
        Emulator.waitFrames(4);
        assertEquals(1, Emulator.getInt("Game", "currentLevel"));
        assertEquals(560, Emulator.px(hero(), "posY"));
        // the door's event: script 5
        assertEquals("Watch out!", Emulator.get("Game", "activeDialog"));
        // level 1's door leads back onto the door that was used, which does not send the hero
        // straight back
        place(220, 605);
        Emulator.waitFrames(10);
        assertEquals(0, Emulator.getInt("Game", "currentLevel"));
        assertEquals(750, Emulator.px(hero(), "posX"));
    }

    @Test
    public void aCheckpointIsKeptWhenTheGameStartsAgain() throws Exception {
        // take pickup 10, and wait until it has gone
        place(200, 470);
        hold(UP, 10);
        assertEquals("New weapon: Fists", Emulator.get("Game", "notice"));
        Emulator.waitFrames(30);
        assertEquals(0, Emulator.intOf(find(10), "flags") & 0x10000);
        // the checkpoint zone at x 100..160, y 400..440
        place(130, 470);
        hold(UP, 12);
        Emulator.waitFrames(4);
        assertEquals(1, Emulator.getInt("Game", "checkpoint"));
        // The checkpoint keeps the y at which the hero crossed the zone, so the test reads it here
        // and checks it again after the restart.
        int y = Emulator.px(hero(), "posY");
        // Stopping and restarting loads the stored progress: the hero comes back at the checkpoint
        // and the pickup taken before the save is gone.
        Emulator.stop();
        Emulator.restart();
        assertEquals(130, Emulator.px(hero(), "posX"));
        assertEquals(y, Emulator.px(hero(), "posY"));
        assertNull(find(10));
        assertEquals(1, Emulator.getInt("Game", "savedCheckpoint"));
        // a death after the start brings the hero back at the checkpoint
        place(300, 300);
        die();
        // where it crossed the zone at y 400..440
        assertEquals(130, Emulator.px(hero(), "posX"));
        assertTrue(Emulator.px(hero(), "posY") >= 400 && Emulator.px(hero(), "posY") <= 450);
    }

    // A hit the hero does not live through; returns once the game has brought him back
    static void die() throws Exception {
        // Health is set to 0 first so that a hit of 10 from the companion cannot leave any health
        // over.
        Emulator.field("Enemy", "health").setInt(hero(), 0);
        Class<?> actor = Emulator.loader.loadClass("Actor");
        Emulator.invoke(hero(), "receiveEvent", new Class<?>[]{actor, int.class, int.class, int.class, int.class},
                Emulator.get("Game", "companion"), 0, 0, 0, 10);
        Object before = hero();
        // The loop ends once a new hero object exists and gameState is 0, or after 120 frames; die
        // itself asserts nothing, so the calling test checks the outcome.
        for (int i = 0; i < 120 && (hero() == before || Emulator.getInt("Game", "gameState") != 0); i++) {
            Emulator.waitFrames(1);
        }
    }

    @Test
    public void aDeathInTheNextLevelRestartsThatLevel() throws Exception {
        // past level 0's checkpoint, then on to level 1
        place(130, 470);
        hold(UP, 12);
        assertEquals(1, Emulator.getInt("Game", "checkpoint"));
        place(720, 60);
        Emulator.waitFrames(4);
        place(300, 300);
        die();
        assertEquals(1, Emulator.getInt("Game", "currentLevel"));
        assertEquals(240, Emulator.px(hero(), "posX"));
        assertEquals(580, Emulator.px(hero(), "posY"));
    }

    @Test
    public void aSnapshotRestoresTheActorsItSaved() throws Exception {
        Emulator.access().pauseApp();
        Object companion = Emulator.get("Game", "companion");
        Emulator.invoke(hero(), "setPosition", new Class<?>[]{int.class, int.class, int.class}, 333 << 8, 222 << 8, 0);
        Emulator.field("Actor", "angle").setInt(companion, 135);
        Emulator.field("Player3", "weaponsOwned").setInt(null, 5);
        // The hero's position, the companion's angle and the weapons mask are changed before the
        // snapshot so that restoring after level 1 has loaded shows each of them came back from
        // the saved bytes.
        byte[] save = (byte[]) Emulator.call("Game", "snapshot", new Class<?>[0]);
        Emulator.call("Game", "startLevel", INT, 1);
        assertEquals(true, Emulator.call("Game", "restore", new Class<?>[]{byte[].class}, (Object) save));
        assertEquals(0, Emulator.getInt("Game", "currentLevel"));
        assertEquals(333, Emulator.px(hero(), "posX"));
        assertEquals(222, Emulator.px(hero(), "posY"));
        assertEquals(135, Emulator.intOf(Emulator.get("Game", "companion"), "angle"));
        assertEquals(5, Emulator.getInt("Player3", "weaponsOwned"));
        // A second snapshot must equal the first byte for byte, so restoring a save and saving
        // again gives the same data.
        assertArrayEquals(save, (byte[]) Emulator.call("Game", "snapshot", new Class<?>[0]));
    }

    @Test
    public void spawnedActorsAreNotSaved() throws Exception {
        Emulator.access().pauseApp();
        byte[] before = (byte[]) Emulator.call("Game", "snapshot", new Class<?>[0]);
        // Kind 61 in bank 8 at (100, 100) pixels; an equal snapshot length shows the spawned actor
        // added nothing to the save.
        Emulator.call("Game", "spawn", new Class<?>[]{int.class, int.class, int.class, int.class}, 61, 8, 100 << 8, 100 << 8);
        assertEquals(before.length, ((byte[]) Emulator.call("Game", "snapshot", new Class<?>[0])).length);
    }

    @Test
    public void aFirstStartWithNoSaveBeginsTheSettingsLevel() throws Exception {
        // readRecord returns null for "save", so no progress is stored, and savedCheckpoint is -1
        // on this first start.
        assertNull(Emulator.call("MathUtil", "readRecord", new Class<?>[]{String.class}, "save"));
        assertEquals(0, Emulator.getInt("Game", "currentLevel"));
        assertEquals(-1, Emulator.getInt("Game", "savedCheckpoint"));
        assertSame(hero(), Emulator.get("Game", "player"));
        assertEquals(120, Emulator.px(hero(), "posX"));
    }
}
