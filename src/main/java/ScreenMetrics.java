/**
 * Shared integer constants.
 */
public interface ScreenMetrics {

    // halfCell: integer division left to right: 3000 / 16 = 187, then 187 / 2 = 93.
    public static final int halfCell = 3000 / 16 / 2;

    // worldSize: 1280 * 16 = 20480.
    public static final int worldSize = 1280 * 16;
}
