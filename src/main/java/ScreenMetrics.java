/**
 * Shared integer constants.
 */
public interface ScreenMetrics {

    // maxFrameTime: the most milliseconds one frame moves an actor by; integer division left to
    // right: 3000 / 16 = 187, then 187 / 2 = 93.
    public static final int maxFrameTime = 3000 / 16 / 2;

    // worldSize: 1280 * 16 = 20480.
    public static final int worldSize = 1280 * 16;
}
