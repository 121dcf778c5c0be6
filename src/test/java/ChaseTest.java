import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 4, the chase: its zone scrolls the view up the corridor by itself, the squid follows the
 * lower edge and bites, the hero is kept inside, and the zone ends.
 */
public class ChaseTest {

    static final Class<?>[] INT = {int.class};

    Object hero;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // Paused so the level is built without any frames running.
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 4);
        // Read after startLevel, which sets up the hero for level 4.
        hero = Emulator.get("Game", "hero");
        Emulator.access().startApp();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theChaseScrollsTheViewAndTheSquidFollows() throws Exception {
        // the hero starts 180 px above the lower edge: the squid reaches it after a while
        for (int i = 0; i < 200 && Emulator.intOf(hero, "health") == 100; i++) {
            // Waits at most 200 frames, so a missed bite fails the assertions instead of hanging.
            Emulator.waitFrames(1);
        }
        Emulator.access().pauseApp();
        int offset = Emulator.getInt("Game", "scrollOffset");
        assertTrue(offset >= 60);
        // the zone is 1280 px tall and scrolls up 3 px a frame
        assertEquals(1280 - 320 - offset, Emulator.getInt("Game", "cameraY"));
        Object squid = Emulator.get("Game", "squid");
        assertNotNull(squid);
        // 40 px past the scrolled lower edge
        int y = Emulator.px(squid, "posY");
        // 1280 - offset is the scrolled lower edge. The squid sits 40 px past it, with 8 px of
        // slack.
        assertTrue(y >= 1320 - offset && y <= 1328 - offset);
        // the hero stands where the scroll pushed it, and the squid bit it
        assertTrue(Emulator.px(hero, "posY") + 5 <= 1280 - offset);
        assertTrue(Emulator.intOf(hero, "health") < 100);
    }

    @Test
    public void theChaseSlowsNearItsEndThenLetsTheViewGo() throws Exception {
        // near the top, with the hero ahead of the squid
        Emulator.waitFrames(2);
        Emulator.access().pauseApp();
        // 860 of the 960 px the zone can scroll, which leaves cameraY at 100.
        Emulator.set("Game", "scrollOffset", 860);
        // Coordinates are fixed point with 8 fraction bits: 120 << 8 is 120 px.
        Emulator.invoke(hero, "setPosition", new Class<?>[]{int.class, int.class, int.class}, 120 << 8, 200 << 8, 0);
        Emulator.invoke(hero, "saveLastPosition", new Class<?>[0]);
        // Refreshes the hero's stored position and bounds after the direct move.
        Emulator.invoke(hero, "computeBounds", new Class<?>[0]);
        Emulator.access().startApp();
        for (int i = 0; i < 40 && !(Boolean) Emulator.get("Game", "slowScroll"); i++) {
            Emulator.waitFrames(1);
        }
        // Slowing starts at or beyond offset 890, cameraY 70.
        assertTrue(Emulator.getInt("Game", "scrollOffset") >= 890);
        for (int i = 0; i < 30 && Emulator.get("Game", "squid") != null; i++) {
            Emulator.waitFrames(1);
        }
        assertNull(Emulator.get("Game", "squid"));
        // Fetched now so its flags can be checked after the camera lets go.
        Object zone = Emulator.call("Game", "findActor", INT, 50);
        for (int i = 0; i < 40 && Emulator.get("Game", "cameraActor") != null; i++) {
            Emulator.waitFrames(1);
        }
        assertNull(Emulator.get("Game", "cameraActor"));
        assertEquals(0, Emulator.intOf(zone, "flags") & 0x10000);
        // the top of the corridor leads on to the ride
        Emulator.display().keyPressed(-1);
        for (int i = 0; i < 60 && Emulator.getInt("Game", "currentLevel") == 4; i++) {
            Emulator.waitFrames(1);
        }
        // Released after the loop so the key is not held into the next level.
        Emulator.display().keyReleased(-1);
        assertEquals(5, Emulator.getInt("Game", "currentLevel"));
    }
}
