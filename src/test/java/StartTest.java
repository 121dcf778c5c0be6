import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * The start: the MIDlet runs in MicroEmulator, loads its data and draws level 0.
 */
public class StartTest {

    static final Class<?>[] INT2 = {int.class, int.class};

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    @Test
    public void startShowsTheLevelMap() throws Exception {
        Emulator.start();
        BufferedImage s = Emulator.shot();
        // The MIDP screen is 240 x 320.
        assertEquals(240, s.getWidth());
        assertEquals(320, s.getHeight());
        // the view is at the bottom-left corner of level 0: walls along its left and bottom edges,
        // ground inside
        assertEquals(0x404040, s.getRGB(5, 5) & 0xFFFFFF);
        // Ground of height 0: MakeData's tileColor(0) is (60, 140, 60), which is 0x3C8C3C.
        assertEquals(0x3C8C3C, s.getRGB(30, 30) & 0xFFFFFF);
        assertEquals(0x404040, s.getRGB(150, 315) & 0xFFFFFF);
    }

    @Test
    public void pauseStopsFramesAndResumeKeepsTheGame() throws Exception {
        Emulator.start();
        Object game = Emulator.get("GloftNATM", "game");
        Emulator.access().pauseApp();
        // pauseApp sets the loop's paused flag itself, before any frame runs.
        assertTrue(Emulator.field("MathUtil", "paused").getBoolean(null));
        int frames = Emulator.getInt("MathUtil", "frameCount");
        Thread.sleep(300);
        // No frame ran during 300 ms of pause.
        assertEquals(frames, Emulator.getInt("MathUtil", "frameCount"));
        Emulator.access().startApp();
        Emulator.waitFrames(3);
        // Resuming keeps the same game object instead of building a new one.
        assertSame(game, Emulator.get("GloftNATM", "game"));
        assertNotNull(Emulator.get("Game", "tileTypes"));
    }

    @Test
    public void closingStopsTheLoopAndSavesTheLevel() throws Exception {
        Emulator.start();
        // Level 0 is set so that the save written on close holds a level.
        Emulator.field("Game", "currentLevel").setInt(null, 0);
        Emulator.stop();
        // -1: the loop has ended.
        assertEquals(-1, Emulator.getInt("MathUtil", "runState"));
        byte[] save = (byte[]) Emulator.call("MathUtil", "readRecord", new Class<?>[]{String.class}, "save");
        assertNotNull(save);
    }

    @Test
    public void mathTablesGiveAnglesAndRoots() throws Exception {
        Emulator.start();
        // atanFine needs the cosine table from the math pack: 45 degrees is 32 units
        assertEquals(32, Emulator.call("MathUtil", "atanFine", INT2, 100, 100));
        assertEquals(96, Emulator.call("MathUtil", "atanFine", INT2, -100, 100));
        // 64 units is a quarter turn, and 256 is 1.0 in 8.8.
        assertEquals(256, Emulator.call("MathUtil", "sinFixed", new Class<?>[]{int.class}, 64));
        // the second table is square roots in 8.8: sqrt(4.0) = 2.0
        assertEquals(512, Emulator.call("MathUtil", "sqrtFixed", new Class<?>[]{int.class}, 1024));
    }
}
