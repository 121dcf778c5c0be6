/**
 * Shared integer constants.
 */
public interface ScreenMetrics {

    public static final int halfCell = initHalfCell();

    public static final int worldSize = initWorldSize();


    // halfCell
    static int initHalfCell() {
        // Integer division left to right: 3000 / 16 = 187, then 187 / 2 = 93.
        return 3000 / 16 / 2;
    }

    // worldSize
    static int initWorldSize() {
        // 1280 * 16 = 20480.
        return 1280 * 16;
    }
}
