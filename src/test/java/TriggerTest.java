import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Level 8, the hall of triggers behind door 65 of level 0: the trigger zones (kind 28) of each
 * type, the giver zones (kind 11) with their follow-ups, and the script operations they run.
 */
public class TriggerTest {

    static final Class<?>[] INT = {int.class};

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    /**
     * The actor with the given action code in the current level.
     */
    static Object find(int id) throws Exception {
        return Emulator.call("Game", "findActor", INT, id);
    }

    // Puts a character at (x, y) and lets two frames run
    static void place(Object a, int x, int y) throws Exception {
        // Paused so the position, the last position and the bounds all change together between
        // frames.
        Emulator.access().pauseApp();
        Emulator.invoke(a, "setPosition", new Class<?>[]{int.class, int.class, int.class}, x << 8, y << 8, 0);
        Emulator.invoke(a, "saveLastPosition", new Class<?>[0]);
        Emulator.invoke(a, "computeBounds", new Class<?>[0]);
        Emulator.access().startApp();
        Emulator.waitFrames(2);
    }

    static Object hero() throws Exception {
        return Emulator.get("Game", "hero");
    }

    /**
     * Bit 0x10000 of flags marks a zone that is armed.
     */
    static boolean active(Object a) throws Exception {
        return (Emulator.intOf(a, "flags") & 0x10000) != 0;
    }

    @Test
    public void eachTriggerTypeDoesItsPart() throws Exception {
        Emulator.start();
        // past level 0's checkpoint and through door 65
        place(hero(), 130, 430);
        assertEquals(1, Emulator.getInt("Game", "savedCheckpoint"));
        // (660, 250) lies in door 65, which is 40 x 80 at (640, 200).
        place(hero(), 660, 250);
        // Two more frames for the level change.
        Emulator.waitFrames(2);
        assertEquals(8, Emulator.getInt("Game", "currentLevel"));
        // 0: the script of its action code, though a checkpoint of level 0 was reached and the
        // game was closed and started again
        Emulator.restart();
        // (240, 500) lies in the entry zone, which is 120 x 40 at (180, 480).
        place(hero(), 240, 500);
        assertEquals("The hall wakes up", Emulator.get("Game", "activeDialog"));
        // 2: the view shakes
        place(hero(), 410, 430);
        assertTrue(Emulator.getInt("Game", "shakeTime") > 0);
        // 6: the event values; 7: the overlay
        place(hero(), 50, 125);
        // 100 is zone 91's first value.
        assertEquals(100, Emulator.getInt("Game", "eventValue"));
        assertEquals(70, Emulator.getInt("Game", "eventEnd"));
        place(hero(), 120, 125);
        assertTrue((Boolean) Emulator.get("MathUtil", "overlayEnabled"));
        // 5 is zone 92's second value.
        assertEquals(5, Emulator.getInt("Game", "overlayValue"));
        // 9: particles while in view
        int particles = 0;
        // Particles may take some frames to appear, so this polls for up to 60.
        for (int i = 0; i < 60 && particles == 0; i++) {
            particles = Emulator.count(61);
            Emulator.waitFrames(1);
        }
        assertTrue(particles > 0);
        // 12: the hero and the companion inside together
        place(Emulator.get("Game", "companion"), 190, 125);
        place(hero(), 190, 125);
        assertTrue((Boolean) Emulator.get("Game", "groupReady"));
        // 16: the switch hint over the hero; 19: actor 120 over it; 20: the debug drawing
        place(hero(), 260, 125);
        // The hint is an actor of kind 26.
        assertEquals(26, Emulator.intOf(Emulator.of(hero(), "attachment"), "kind"));
        place(hero(), 330, 125);
        assertSame(find(120), Emulator.of(hero(), "attachment"));
        place(hero(), 400, 125);
        assertTrue((Boolean) Emulator.get("Actor", "debugEnabled"));
        // 3 and 4: the clocks switch the search beams on and off
        Object beam = find(111);
        boolean on = false;
        boolean off = false;
        // Up to 60 frames to see a beam in both its on state (102) and its off state (101).
        for (int i = 0; i < 60 && !(on && off); i++) {
            on |= Emulator.intOf(beam, "state") == 102;
            off |= Emulator.intOf(beam, "state") == 101;
            Emulator.waitFrames(1);
        }
        assertTrue(on && off);
    }

    @Test
    public void theTileColumnsOfLayoutThreeStandPixelsApart() throws Exception {
        Emulator.start();
        Emulator.access().pauseApp();
        // Loaded while paused, so the columns' layout can be changed before any frame uses it.
        Emulator.call("Game", "startLevel", INT, 8);
        // kind 23 laid out as 3 (side 1) sets its four tiles down some 70 px from first to last
        Object columns = find(123);
        ((short[]) Emulator.of(columns, "stats"))[5] = 3;
        // initState reads the layout again and places the tiles.
        Emulator.invoke(columns, "initState", new Class<?>[0]);
        int[] timers = (int[]) Emulator.of(columns, "timers");
        // Timers are 8.8: 60 << 8 is 15360, i.e. at least 60 px from the first tile to the last.
        assertTrue(timers[6] - timers[0] >= 60 << 8);
    }

    @Test
    public void giverZonesRunTheirFollowUpsAndScripts() throws Exception {
        Emulator.start();
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 8);
        Emulator.access().startApp();
        Emulator.waitFrames(2);
        Object entry = find(30);
        Object band = find(80);
        Object boulder = find(110);
        // the entry zone's script sets event flag 1 (operation 6)
        place(hero(), 240, 500);
        // The entry zone runs once and disarms itself.
        assertTrue(!active(entry));
        // Event flag 1 is bit 1 << 1, i.e. 2.
        assertEquals(2, Emulator.getInt("Game", "eventFlags") & 2);
        // type 6: the hero's first stop runs script 32, which arms the entry zone again (3)
        place(hero(), 240, 560);
        // Walking up and then releasing leaves state 0 after a moving state, which fires type 6.
        Emulator.key(-1, 3);
        Emulator.waitFrames(2);
        assertTrue(active(entry));
        // type 1, follow-up 0: crossing the band runs script 31, which removes coin 101 (4)
        place(hero(), 240, 310);
        // Bit 0x20000 on the coin marks it as removed.
        assertEquals(0x20000, Emulator.intOf(find(101), "flags") & 0x20000);
        // type 4, follow-up 2: the three coins taken start the boulder
        for (int x = 180; x <= 300; x += 60) {
            // x 180, 240 and 300 at y 440 are coins 103, 104 and 105.
            place(hero(), x, 440);
        }
        // Up to 40 frames for the boulder to leave state 0; 102 is rolling.
        for (int i = 0; i < 40 && Emulator.intOf(boulder, "state") == 0; i++) {
            Emulator.waitFrames(1);
        }
        assertEquals(102, Emulator.intOf(boulder, "state"));
        // follow-up 1: the companion in its zone arms the entry zone again
        place(hero(), 240, 500);
        place(hero(), 240, 560);
        assertTrue(!active(entry));
        // (60, 240) lies in zone 81, which is 100 x 80 at (20, 200).
        place(Emulator.get("Game", "companion"), 60, 240);
        Emulator.waitFrames(1);
        assertTrue(active(entry));
        // follow-up 3 arms the band again; follow-up 6 does nothing more
        assertTrue(!active(band));
        // (430, 50) lies in zone 84, which is 60 x 60 at (400, 20).
        place(hero(), 430, 50);
        assertTrue(active(band));
        place(hero(), 50, 50);
        // Zone 85 disarms itself and does nothing else.
        assertTrue(!active(find(85)));
    }
}
