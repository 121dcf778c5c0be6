import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 3, the plane: it flies up the map with the view ahead of it, 5 toggles its fire, and its
 * shots home on the enemy plane under its aim point.
 */
public class PlaneTest {

    static final Class<?>[] INT = {int.class};

    Object plane;
    Object target;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 3);
        plane = Emulator.get("Game", "player");
        target = Emulator.call("Game", "findActor", INT, 20);
        Emulator.access().startApp();
        Emulator.waitFrames(2);
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    int health(Object a) throws Exception {
        return Emulator.intOf(a, "health");
    }

    // Puts the target straight ahead of the plane, 106 px in front, and the aim point on it
    void targetAhead() throws Exception {
        // Up the map is toward smaller y, so "ahead" is posY minus 106 px, that is 106 << 8 =
        // 27136 units.
        Emulator.field("Actor", "posX").setInt(target, Emulator.intOf(plane, "posX"));
        Emulator.field("Actor", "posY").setInt(target, Emulator.intOf(plane, "posY") - (106 << 8));
        // a frame's paint, which places it on the screen, comes before its update: the second
        // frame is the first sure to be drawn after the move
        Emulator.waitFrames(2);
        // The aim point is put on the target's screen position, which is only sure after the
        // second frame.
        Emulator.set("Airplane", "aimY", Emulator.intOf(target, "screenY"));
    }

    @Test
    public void thePlaneMovesAndItsShotHitsATarget() throws Exception {
        assertEquals("Airplane", plane.getClass().getName());
        int x0 = Emulator.intOf(plane, "posX");
        int y0 = Emulator.intOf(plane, "posY");
        // Key -3 for six frames moves the plane more than 20 px west, and it keeps climbing while
        // doing so.
        Emulator.key(-3, 6);
        assertTrue(Emulator.intOf(plane, "posX") < x0 - (20 << 8));
        assertTrue(Emulator.intOf(plane, "posY") < y0);
        // the view spans the 320 px ahead of the plane
        assertEquals((Emulator.intOf(plane, "posY") >> 8) - 320, Emulator.getInt("Game", "cameraY"), 8);
        targetAhead();
        // Key -5 toggles the fire.
        Emulator.key(-5, 1);
        boolean aimed = false;
        // Stops once the target's health drops below 20, or after 60 frames.
        for (int i = 0; i < 60 && health(target) >= 20; i++) {
            aimed |= Emulator.get("Airplane", "aimTarget") == target;
            Emulator.waitFrames(1);
        }
        assertTrue(aimed);
        // a homing shot does 50; the two shots of a volley may land in the same frame
        assertTrue(health(target) == -30 || health(target) == -80);
        // State 20 is the shot-down state.
        assertEquals(20, Emulator.intOf(target, "state"));
    }

    @Test
    public void fiveTogglesTheFireOnlyWhileThePlaneIsIdle() throws Exception {
        Emulator.key(-5, 1);
        Emulator.waitFrames(6);
        assertTrue((Boolean) Emulator.get("Airplane", "spawnEnabled"));
        // Type 94 actors are shots; enemy shots are spawned as type 94 below.
        assertTrue(Emulator.count(94) > 0);
        Emulator.key(-5, 1);
        assertFalse((Boolean) Emulator.get("Airplane", "spawnEnabled"));
        // moving: 5 does nothing
        Emulator.display().keyPressed(-4);
        Emulator.waitFrames(3);
        Emulator.key(-5, 1);
        Emulator.display().keyReleased(-4);
        assertFalse((Boolean) Emulator.get("Airplane", "spawnEnabled"));
    }

    @Test
    public void aShotDownPlaneIsNoLongerATarget() throws Exception {
        // At 1 health, a single hit shoots it down.
        Emulator.field("Enemy", "health").setInt(target, 1);
        targetAhead();
        Emulator.key(-5, 1);
        // The 0x10000 flag bit clears once the plane is shot down.
        for (int i = 0; i < 60 && (Emulator.intOf(target, "flags") & 0x10000) != 0; i++) {
            Emulator.waitFrames(1);
        }
        assertEquals(0, Emulator.intOf(target, "flags") & 0x10000);
        // where it was, under the aim point, nothing is aimed at any more
        for (int i = 0; i < 10; i++) {
            assertFalse(Emulator.get("Airplane", "aimTarget") == target);
            Emulator.waitFrames(1);
        }
    }

    @Test
    public void enemyShotsHitThePlane() throws Exception {
        Emulator.access().pauseApp();
        // A shot of type 94 placed 2 px behind the plane at its altitude, so it hits on the next
        // frames.
        Emulator.call("Game", "spawn", new Class<?>[]{int.class, int.class, int.class, int.class, int.class}, 94, 8,
                Emulator.intOf(plane, "posX"), Emulator.intOf(plane, "posY") + (2 << 8), Emulator.intOf(plane, "altitude"));
        Emulator.access().startApp();
        for (int i = 0; i < 10 && health(plane) == 100; i++) {
            Emulator.waitFrames(1);
        }
        // One enemy shot takes 10 from 100.
        assertEquals(90, health(plane));
        assertSame(plane, Emulator.get("Game", "player"));
    }

    Object enemy(int id) throws Exception {
        return Emulator.call("Game", "findActor", INT, id);
    }

    // Moves the plane to y, which moves its view
    void flyTo(int y) throws Exception {
        Emulator.access().pauseApp();
        // posY is given in pixels and stored with 8 fraction bits.
        Emulator.field("Actor", "posY").setInt(plane, y << 8);
        Emulator.access().startApp();
    }

    @Test
    public void planesTakeOffAndFlyTheirPaths() throws Exception {
        Object parked = enemy(24);
        // while it waits hidden nothing of it is drawn (a drawn plane keeps its size in timers[2])
        assertEquals(0, ((int[]) Emulator.of(parked, "timers"))[2]);
        // past the parked planes at y 1850 and 1750, with the path plane's start (y 1350) in view
        flyTo(1660);
        Object path = enemy(28);
        Emulator.waitFrames(3);
        // the parked plane shows and takes off behind the plane, climbing
        assertEquals(1, Emulator.intOf(parked, "state"));
        // Flag bit 8 is clear once the parked plane shows.
        assertEquals(0, Emulator.intOf(parked, "flags") & 8);
        assertTrue(((int[]) Emulator.of(parked, "timers"))[2] > 0);
        int z = Emulator.intOf(parked, "altitude");
        // the path plane starts at its path's first point, 90 px ahead of the plane
        assertEquals(108, Emulator.intOf(path, "state"));
        // Within 16 px of 90 px ahead.
        assertEquals(Emulator.intOf(plane, "posY") - (90 << 8), Emulator.intOf(path, "posY"), 16 << 8);
        for (int i = 0; i < 80 && Emulator.intOf(path, "state") != 110; i++) {
            Emulator.waitFrames(1);
        }
        assertTrue(Emulator.intOf(parked, "altitude") > z);
        // at the next point it turns to the plane and fires
        assertEquals(110, Emulator.intOf(path, "state"));
        // Its next point lies near x 200 and altitude 120, within 10 px.
        assertEquals(200, Emulator.px(path, "posX"), 10);
        assertEquals(120, Emulator.px(path, "altitude"), 10);
        Emulator.waitFrames(2);
        assertTrue(Emulator.count(94) > 0);
    }

    @Test
    public void theParkedPlanesComeBackFiringDuringTheFlight() throws Exception {
        // Enough health to outlast the 400 frames of enemy fire.
        Emulator.field("Enemy", "health").setInt(plane, 1000);
        // Read through these arrays each frame, so the loop sees updates only while the actors
        // keep the same arrays.
        short[] first = (short[]) Emulator.of(enemy(24), "stats");
        short[] second = (short[]) Emulator.of(enemy(25), "stats");
        // from modes 2 and 3 they come back as mode 0, which is 1 once it has fired its three shots
        for (int i = 0; i < 400 && (first[11] != 1 || second[11] != 1); i++) {
            Emulator.waitFrames(1);
        }
        assertEquals(1, first[11]);
        assertEquals(1, second[11]);
        assertTrue(Emulator.getInt("Game", "cameraY") > 0);
    }

    @Test
    public void aPlaneShotDownStartsTheFlightAgain() throws Exception {
        // at the end of the map the view stays inside it
        flyTo(200);
        Emulator.waitFrames(2);
        assertEquals(0, Emulator.getInt("Game", "cameraY"));
        // 10 health, so the single enemy shot of 10 downs the plane.
        Emulator.field("Enemy", "health").setInt(plane, 10);
        Emulator.access().pauseApp();
        Emulator.call("Game", "spawn", new Class<?>[]{int.class, int.class, int.class, int.class, int.class}, 94, 8,
                Emulator.intOf(plane, "posX"), Emulator.intOf(plane, "posY") + (2 << 8), Emulator.intOf(plane, "altitude"));
        Emulator.access().startApp();
        for (int i = 0; i < 10 && Emulator.intOf(plane, "state") != 20; i++) {
            Emulator.waitFrames(1);
        }
        // it sinks to the ground, burns, then the flight starts again from its checkpoint
        assertEquals(20, Emulator.intOf(plane, "state"));
        // Waits, for at most 150 frames, until a new plane has taken control.
        for (int i = 0; i < 150 && Emulator.get("Game", "player") == plane; i++) {
            Emulator.waitFrames(1);
        }
        Object again = Emulator.get("Game", "player");
        assertEquals("Airplane", again.getClass().getName());
        assertEquals(100, health(again));
        // The restart puts the new plane back below y 1900, at its checkpoint.
        assertTrue(Emulator.px(again, "posY") > 1900);
        // Enemy 23 has its 0x10000 flag bit set again after the restart.
        assertEquals(0x10000, Emulator.intOf(enemy(23), "flags") & 0x10000);
    }
}
