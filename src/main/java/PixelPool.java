/**
 *  Shared pixel buffers for the image effects in MathUtil, so an effect does not allocate a new
 *  array for every image it processes.
 */
class PixelPool {

    /**
     * Size of each buffer in pixels, enough for a 320 x 256 area.
     */
    static final int CAPACITY = 81920;

    // First buffer, also used on its own as scratch space
    static int[] scratch;

    // Second buffer, handed out when the first one is the source
    private static int[] spare;

    /**
     * Returns a buffer of CAPACITY pixels that is not the given one, so the result can be the
     * destination of an effect whose source is notThis.
     */
    static int[] take(int[] notThis) {
        // Both buffers are allocated together on first use, so spare is never null once scratch is
        // set.
        if (scratch == null) {
            scratch = new int[CAPACITY];
            spare = new int[CAPACITY];
        }
        // Any argument other than scratch gets scratch back, so a buffer from an earlier call is
        // valid only until the next take.
        return (notThis == scratch) ? spare : scratch;
    }

    /**
     * Returns a transformed copy of a w x h image. Bit 1 mirrors left to right, bit 2 mirrors top
     * to bottom and bit 4 swaps rows and columns, so the copy is h wide and w high; these are the
     * transform bits blitPixels reads.
     */
    static int[] transformPixels(int[] src, int w, int h, int transform) {
        // Needs w * h <= CAPACITY. The result is a shared buffer, not a new array.
        int[] dest = take(src);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int tx = ((transform & 1) != 0) ? w - 1 - x : x;
                int ty = ((transform & 2) != 0) ? h - 1 - y : y;
                if ((transform & 4) != 0) {
                    // Mirroring uses source coordinates before the swap. With w=3, h=2, source
                    // (2,1) lands at 2*2+1 = 5: row 2, column 1 of a 2-wide copy.
                    dest[tx * h + ty] = src[y * w + x];
                } else {
                    dest[ty * w + tx] = src[y * w + x];
                }
            }
        }
        return dest;
    }
}
