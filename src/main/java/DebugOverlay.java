import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  Frame rate / memory counter. Drawn when Game.showDebug is set.
 */
class DebugOverlay {

    /**
     * Stored times ten: 10000 * frames / ms. For example, 62 frames in 1033 ms gives 600, meaning
     * 60.0 fps.
     */
    private static int fps;                         // Frames per second, times ten

    private static int framesSinceSample;           // Frames since the last sample
    private static long sampleStart;                // Time when the last sample was started
    private static long freeKb;                     // Available memory
    private static long totalKb;                    // All memory

    private static boolean ready = false;

    private static int[] valueSlots = new int[24];
    private static long[] startSlots = new long[24];
    private static long[] endSlots = new long[24];
    private static long[] durationSlots = new long[24];
    private static String[] labelSlots = new String[24];


    ////////////////////////////////////////////////////////////////////////////
    //  Debug Counter
    ////////////////////////////////////////////////////////////////////////////

    static void drawDebugOverlay(Graphics graphics) {

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // The clip is reset to the whole 240 x 320 area even when the overlay is off.
        MathUtil.setClip(0, 0, 240, 320);

        if (Game.showDebug) {

            // --- FPS counter ---
            framesSinceSample++;

            long currentTimeMillis = System.currentTimeMillis();

            // Sample once per second
            if (currentTimeMillis - sampleStart > 1000L) {

                fps = 10000 * framesSinceSample / (int)(currentTimeMillis - sampleStart);

                // Start a new time interval
                sampleStart = currentTimeMillis;
                framesSinceSample = 0;
            }

            graphics.setColor(0);
            MathUtil.fillRect(0, 0, 120, 20);
            graphics.setFont(font);
            graphics.setColor(0xff8000);
            graphics.drawString(fps / 10 + "." + fps % 10, 31, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (Game.showDebug) {

            // --- Memory counter ---
            freeKb = (Runtime.getRuntime().freeMemory()) / 1024L;
            totalKb = (Runtime.getRuntime().totalMemory()) / 1024L;

            graphics.setColor(0);
            MathUtil.fillRect(120, 0, 240, 20);
            graphics.setFont(font);
            graphics.setColor(0xff8000);
            graphics.drawString((freeKb) + " / " + (totalKb) + " K", 240, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

}
