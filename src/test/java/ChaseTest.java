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
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 4);
        hero = Emulator.get("Game", "hero");
        Emulator.access().startApp();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theChaseScrollsTheViewAndTheSquidFollows() throws Exception {
        Emulator.waitFrames(30);
        Emulator.access().pauseApp();
        int offset = Emulator.getInt("Game", "scrollOffset");
        assertTrue(offset >= 100);
        // the zone is 560 px tall and scrolls up
        assertEquals(560 - 320 - offset, Emulator.getInt("Game", "cameraY"));
        Object squid = Emulator.get("Game", "squid");
        assertNotNull(squid);
        // 40 px past the scrolled lower edge
        int y = Emulator.px(squid, "posY");
        assertTrue(y >= 600 - offset && y <= 608 - offset);
        // the hero stands where the scroll pushed it, and the squid bit it
        assertTrue(Emulator.px(hero, "posY") + 5 <= 560 - offset);
        assertTrue(Emulator.intOf(hero, "health") < 100);
    }

    @Test
    public void theChaseSlowsNearItsEndThenLetsTheViewGo() throws Exception {
        for (int i = 0; i < 100 && !(Boolean) Emulator.get("Game", "slowScroll"); i++) {
            Emulator.waitFrames(1);
        }
        assertTrue(Emulator.getInt("Game", "scrollOffset") >= 170);
        for (int i = 0; i < 30 && Emulator.get("Game", "squid") != null; i++) {
            Emulator.waitFrames(1);
        }
        assertNull(Emulator.get("Game", "squid"));
        Object zone = Emulator.call("Game", "findActor", INT, 50);
        for (int i = 0; i < 40 && Emulator.get("Game", "cameraActor") != null; i++) {
            Emulator.waitFrames(1);
        }
        assertNull(Emulator.get("Game", "cameraActor"));
        assertEquals(0, Emulator.intOf(zone, "flags") & 0x10000);
    }
}
