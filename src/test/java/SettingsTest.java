import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings that the game takes when it starts: the debug modes, the profiler overlay and the
 * difficulty.
 */
public class SettingsTest {

    static final Class<?>[] NONE = {};
    static final Class<?>[] INT = {int.class};

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // Left paused, so each test changes the settings before any frame runs. The tests start
        // the app themselves.
        Emulator.access().pauseApp();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    // Sets a Settings field and has the game take the settings again, as it does at the start
    static void setting(String name, Object value) throws Exception {
        // Settings is read only through readSettings, so a new value has no effect until that is
        // called.
        Emulator.set("Settings", name, value);
        Emulator.call("Game", "readSettings", NONE);
    }

    static Object hero() throws Exception {
        return Emulator.get("Game", "hero");
    }

    @Test
    public void cheatsLetTheKeysMoveTheHeroThroughWalls() throws Exception {
        setting("cheats", Boolean.TRUE);
        // Near the left border wall, at x 40 given in 8.8. Health 10 is below the maximum, so the
        // refill shows.
        Emulator.invoke(hero(), "setPosition", new Class<?>[]{int.class, int.class, int.class}, 40 << 8, 520 << 8, 0);
        Emulator.field("Enemy", "health").setInt(hero(), 10);
        Emulator.access().startApp();
        Emulator.key(-3, 6);
        // 20 pixels a frame, past the border wall at x < 20
        assertTrue((Emulator.intOf(hero(), "posX") >> 8) < 0);
        // With cheats on, the action key refills health to maxHealth.
        Emulator.key(-5, 1);
        assertEquals(Emulator.intOf(hero(), "maxHealth"), Emulator.intOf(hero(), "health"));
    }

    @Test
    public void invincibleSparesTheHeroFromHits() throws Exception {
        setting("invincible", Boolean.TRUE);
        // Level 0 is started again while paused, with the invincible setting already taken.
        Emulator.call("Game", "startLevel", INT, 0);
        Class<?> actor = Emulator.loader.loadClass("Actor");
        // The same hit from the companion that SoundTest uses to hurt the hero.
        Emulator.invoke(hero(), "receiveEvent", new Class<?>[]{actor, int.class, int.class, int.class, int.class},
                Emulator.get("Game", "companion"), 0, 0, 0, 10);
        // 100 is the hero's full health from MakeData's ENEMIES row {1, 100, 20}, so nothing was
        // taken.
        assertEquals(100, Emulator.intOf(hero(), "health"));
    }

    @Test
    public void theProfilerSettingShowsTheOverlay() throws Exception {
        Emulator.access().startApp();
        // the wall in the top-left corner
        assertEquals(0x404040, Emulator.shot().getRGB(2, 2) & 0xFFFFFF);
        setting("showProfiler", Boolean.TRUE);
        Emulator.waitFrames(2);
        // The overlay draws black over that corner.
        assertEquals(0, Emulator.shot().getRGB(2, 2) & 0xFFFFFF);
    }

    @Test
    public void difficultyOneMakesEnemiesTougher() throws Exception {
        setting("difficulty", 1);
        Emulator.call("Game", "startLevel", INT, 1);
        // the guard's 40 health times 3 / 2
        Object guard = Emulator.call("Game", "findActor", INT, 20);
        assertEquals(60, Emulator.intOf(guard, "health"));
    }
}
