import java.awt.image.BufferedImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine's actors: level 0's hero, spawning by kind, lookup, removal during updates, removed
 * actors that no longer block, tile queries.
 */
public class EngineTest {

    /**
     * The arguments are kind, sprite bank, x and y, with positions in 8-bit fixed point.
     */
    static final Class<?>[] SPAWN = {int.class, int.class, int.class, int.class};

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    static Object spawn(int kind, int bank) throws Exception {
        // near the hero, inside the view
        return Emulator.call("Game", "spawn", SPAWN, kind, bank, 160 << 8, 480 << 8);
    }

    @Test
    public void levelZeroHasTheHeroAsPlayer3AndDrawsIt() throws Exception {
        Object hero = Emulator.get("Game", "hero");
        assertEquals("Player3", hero.getClass().getName());
        assertSame(hero, Emulator.get("Game", "player"));
        // Bit 0x10000 set means the actor is registered.
        assertTrue((Emulator.intOf(hero, "flags") & 0x10000) != 0);
        // the hero's sprite stands on its screen position
        Image sheet = ((Image[]) Emulator.of(Emulator.of(hero, "sprite"), "sheets"))[0];
        int[] colour = new int[1];
        // Sheet pixel (10, 15) must appear on screen at (screenX, screenY - 15).
        sheet.getRGB(colour, 0, 1, 10, 15, 1, 1);
        Emulator.waitFrames(10);
        BufferedImage shot = Emulator.shot();
        int x = Emulator.intOf(hero, "screenX");
        int y = Emulator.intOf(hero, "screenY");
        // Alpha is masked away, since the copy from shot() holds none.
        assertEquals(colour[0] & 0xFFFFFF, shot.getRGB(x, y - 15) & 0xFFFFFF);
    }

    @Test
    public void spawnMakesTheClassOfTheKindWithItsSpriteSet() throws Exception {
        // Paused, so no frame updates or removes the spawned actors during the checks.
        Emulator.access().pauseApp();
        int[] kinds = {1, 29, 46, 47, 13, 69, 61};
        String[] classes = {"Player3", "Player2", "Player", "Airplane", "Enemy", "Enemy", "Actor"};
        Object[] sets = (Object[]) Emulator.get("Game", "spriteSets");
        for (int i = 0; i < kinds.length; i++) {
            // Each kind gets its own bank, 8 + i, so the sprite check tells them apart.
            Object a = spawn(kinds[i], 8 + i);
            assertEquals(classes[i], a.getClass().getName());
            assertSame(sets[8 + i], Emulator.of(a, "sprite"));
            // spawned actors are registered and carry the sign bit, so they are never saved
            assertEquals(0x80010000, Emulator.intOf(a, "flags") & 0x80010000);
        }
    }

    @Test
    public void findActorFindsUnregisteredActors() throws Exception {
        Object companion = Emulator.get("Game", "companion");
        Emulator.access().pauseApp();
        Emulator.invoke(companion, "unregister", new Class<?>[]{boolean.class}, false);
        assertEquals(0, Emulator.intOf(companion, "flags") & 0x10000);
        // findActor searches by action code and finds even unregistered actors; code 0 finds
        // nothing.
        assertSame(companion, Emulator.call("Game", "findActor", new Class<?>[]{int.class}, 3));
        assertNull(Emulator.call("Game", "findActor", new Class<?>[]{int.class}, 0));
    }

    @Test
    public void actorsRemovingThemselvesDuringAnUpdateDoNotSkipOthers() throws Exception {
        Emulator.access().pauseApp();
        // kind 90 removes itself as soon as its animation has finished
        Object a = spawn(90, 8);
        Object b = spawn(90, 8);
        Object c = spawn(61, 8);
        // c loops its animation, so it stays
        Emulator.invoke(c, "setAnimation", new Class<?>[]{int.class, int.class}, 5, -1);
        // one pass of the update: b comes right after a, which leaves the list during the pass
        Emulator.call("Game", "update", new Class<?>[0]);
        Vector actors = (Vector) Emulator.get("Game", "actors");
        assertFalse(actors.contains(a));
        assertFalse(actors.contains(b));
        assertTrue(actors.contains(c));
        assertEquals(0, Emulator.getInt("MathUtil", "runState"));
    }

    @Test
    public void aRemovedLevelActorNoLongerBlocks() throws Exception {
        // the pot blocks the hero walking up into it; broken and removed, it lets it by
        Object hero = Emulator.get("Game", "hero");
        Object pot = Emulator.call("Game", "findActor", new Class<?>[]{int.class}, 13);
        LevelTest.place(60, 630);
        LevelTest.hold(-1, 15);
        // The hero starts at 630 and walks up for 15 frames, but the pot stops it above 580.
        assertTrue(Emulator.px(hero, "posY") > 580);
        // Action -2 removes the pot.
        Emulator.invoke(pot, "performAction", new Class<?>[]{int.class}, -2);
        LevelTest.hold(-1, 15);
        assertTrue(Emulator.px(hero, "posY") < 560);
    }

    @Test
    public void segmentsCrossOnlyWithinBoth() throws Exception {
        Class<?>[] segments = {int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int[].class};
        int[] point = new int[2];
        // collinear: no crossing
        assertFalse((Boolean) Emulator.call("Actor", "intersectSegmentPoint", segments, 0, 0, 10, 0, 2, 0, 5, 0, point));
        // the lines cross at x 20, past the first segment's end
        assertFalse((Boolean) Emulator.call("Actor", "intersectSegmentPoint", segments, 0, 0, 10, 0, 20, -5, 20, 5, point));
        assertTrue((Boolean) Emulator.call("Actor", "intersectSegmentPoint", segments, 0, 0, 10, 0, 5, -5, 5, 5, point));
        assertEquals(5, point[0]);
    }

    @Test
    public void frameCodeMinusThreeShowsWhatMinusTwoHid() throws Exception {
        Emulator.access().pauseApp();
        Object pot = Emulator.call("Game", "findActor", new Class<?>[]{int.class}, 13);
        // the codes in column 1 of the pot's rows for actions 16 and 17
        int[][] table = ((int[][][]) Emulator.get("Game", "frameTables"))[Emulator.intOf(pot, "animIndex")];
        // Rows 1 and 2 belong to actions 16 and 17: code -2 sets flag 8, the hidden bit, and -3
        // clears it.
        table[1][1] = -2;
        table[2][1] = -3;
        Emulator.invoke(pot, "performAction", new Class<?>[]{int.class}, 16);
        assertEquals(8, Emulator.intOf(pot, "flags") & 8);
        Emulator.invoke(pot, "performAction", new Class<?>[]{int.class}, 17);
        assertEquals(0, Emulator.intOf(pot, "flags") & 8);
    }

    @Test
    public void tileAtIsBoundsChecked() throws Exception {
        Class<?>[] xy = {int.class, int.class};
        // Tiles are 20 px, and tileAt takes pixels, so w is the map's width in pixels.
        int w = Emulator.getInt("Game", "mapWidth") * 20;
        int h = Emulator.getInt("Game", "mapHeight") * 20;
        // w - 1 and h - 1 are the last pixels inside the map; w, h and -1 fall outside and give
        // -1.
        assertEquals((byte) 16, Emulator.call("Game", "tileAt", xy, 0, 0));
        assertEquals((byte) 0, Emulator.call("Game", "tileAt", xy, 30, 30));
        assertEquals((byte) 16, Emulator.call("Game", "tileAt", xy, w - 1, h - 1));
        assertEquals((byte) -1, Emulator.call("Game", "tileAt", xy, -1, 30));
        assertEquals((byte) -1, Emulator.call("Game", "tileAt", xy, w, 30));
        assertEquals((byte) -1, Emulator.call("Game", "tileAt", xy, 30, h));
    }
}
