import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  A sprite set: frames cut from a sheet image, and animations made of those frames. Tile sets
 *  use the same data, with one frame per tile.
 *
 *  Loaded from consecutive entries of the open pack: a header short[] {flags, tileMode,
 *  paletteCount}, animStart, frameRectIds, frameFlags, frameDurations, offsetX, offsetY, the frame
 *  rectangles (rects, or wideRects when flags has 0x400), the frames' source corners in the
 *  sheet, and one sheet PNG per palette.
 */
class FrameSet {

    // set flags; 0x400 means the rectangles are 16 bit
    int flags;
    // first anim-frame of each animation; the last entry ends the last animation
    short[] animStart;
    // per anim-frame: low 8 bits of the frame id
    byte[] frameRectIds;
    // per anim-frame: bits 0-3 flip, bits 6-7 frame id bits 8-9
    byte[] frameFlags;
    // per anim-frame: duration in 100 ms ticks (null when the set has no animations)
    byte[] frameDurations;
    // per anim-frame: offset of the frame from the animation's origin
    byte[] offsetX, offsetY;
    // per frame: x, y, width, height around the origin
    byte[] rects;
    short[] wideRects;

    // per frame: x, y of the frame in the sheet
    short[] sources;
    Image[] sheets;
    int palette;
    private int tileMode;
    // anim-frame chosen by selectFrame, read by the box queries
    private int selected;

    /**
     * Reads entries entry to entry + 8 for the tables, then one sheet PNG per palette from entry +
     * 9 onward; entryCount gives the total.
     */
    FrameSet(int entry) {
        short[] header = (short[]) MathUtil.readObject(entry);
        flags = header[0];
        tileMode = header[1];
        animStart = (short[]) MathUtil.readObject(entry + 1);
        frameRectIds = (byte[]) MathUtil.readObject(entry + 2);
        frameFlags = (byte[]) MathUtil.readObject(entry + 3);
        frameDurations = (byte[]) MathUtil.readObject(entry + 4);
        offsetX = (byte[]) MathUtil.readObject(entry + 5);
        offsetY = (byte[]) MathUtil.readObject(entry + 6);
        if ((flags & 0x400) == 0) {
            rects = (byte[]) MathUtil.readObject(entry + 7);
        } else {
            wideRects = (short[]) MathUtil.readObject(entry + 7);
        }
        sources = (short[]) MathUtil.readObject(entry + 8);
        // header[2] is the palette count. setPalette and drawTile take a modulo by it, so a set
        // needs at least one sheet.
        sheets = new Image[header[2]];
        for (int i = 0; i < sheets.length; i++) {
            byte[] png = MathUtil.readBlock(entry + 9 + i);
            sheets[i] = MathUtil.imageFromBytes(png, 0, png.length);
        }
    }

    // Number of pack entries a set with this many palettes takes
    static int entryCount(int palettes) {
        // For example, a set with two palettes takes 9 + 2 = 11 entries.
        return 9 + palettes;
    }

    int sequenceLength(int anim) {
        // Needs animStart[anim + 1], so anim runs only up to animStart.length - 2. With animStart
        // {0, 4, 7}, animation 1 has 3 anim-frames.
        return animStart[anim + 1] - animStart[anim];
    }

    int frameDuration(int anim, int aframe) {
        // The mask reads durations 128 to 255 as unsigned, so a stored byte of -56 gives 200.
        return frameDurations[animStart[anim] + aframe] & 0xFF;
    }

    // The frame id of an anim-frame: 8 bits from frameRectIds and 2 from frameFlags
    int frameId(int t) {
        // The id has 10 bits, 0 to 1023. For example, frameRectIds 0x05 with frameFlags 0x40 gives
        // 0x05 | 0x100 = 261.
        return (frameRectIds[t] & 0xFF) | ((frameFlags[t] & 0xC0) << 2);
    }

    // x, y, width or height (part 0..3) of a frame's rectangle
    int rect(int id, int part) {
        if ((flags & 0x400) == 0) {
            // x and y are signed and can lie left of or above the origin; width and height are
            // unsigned, so a byte 0xC8 is 200 wide.
            return (part < 2) ? rects[id * 4 + part] : (rects[id * 4 + part] & 0xFF);
        }
        return (part < 2) ? wideRects[id * 4 + part] : (wideRects[id * 4 + part] & 0xFFFF);
    }

    /**
     * Draws frame id with its rectangle shifted by (dx, dy) around (x, y). Bit 1 of mirror
     * mirrors left to right and bit 2 top to bottom, about the origin.
     */
    private void drawPart(Graphics g, int id, int x, int y, int dx, int dy, int mirror) {
        int w = rect(id, 2);
        int h = rect(id, 3);
        // Mirroring maps the span rx + dx .. rx + dx + w to its negative. For example, x = -4, w =
        // 10 covers -4..6 plain and -6..4 mirrored.
        int left = ((mirror & 1) != 0) ? x - (rect(id, 0) + dx + w) : x + rect(id, 0) + dx;
        int top = ((mirror & 2) != 0) ? y - (rect(id, 1) + dy + h) : y + rect(id, 1) + dy;
        // MIDP transforms: 2 mirrors, 1 mirrors and turns 180 degrees (a vertical flip), 3 turns 180
        int transform = ((mirror & 1) << 1) | ((mirror & 2) >> 1);
        g.drawRegion(sheets[palette], sources[id * 2], sources[id * 2 + 1], w, h, transform, left, top,
                Graphics.TOP | Graphics.LEFT);
    }

    // Bit 8 of flags hides the frame, so a blinking actor is drawn every other moment
    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int offX, int offY) {
        if ((flags & 8) != 0) {
            return;
        }
        // aframe must stay below sequenceLength(anim), or this reads the next animation's
        // anim-frames.
        int t = animStart[anim] + aframe;
        // XOR lets the caller's mirror bits cancel a frame's own flip. A frame stored mirrored and
        // drawn mirrored shows the right way round.
        drawPart(g, frameId(t), x + offX, y + offY, offsetX[t], offsetY[t], (frameFlags[t] ^ flags) & 3);
    }

    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        drawFrame(g, anim, aframe, x, y, flags, 0, 0);
    }

    // Draws a single frame by its id, outside any animation
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if ((flags & 8) != 0) {
            return;
        }
        drawPart(g, frame, x, y, 0, 0, flags & 3);
    }

    /**
     * Fills out with the left, top, right and bottom of an anim-frame drawn at (x, y), in pixels.
     */
    void getFrameBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        // This leaves selected on this anim-frame for later box queries.
        selectFrame(anim, aframe);
        // Mirrored with the same bits drawFrame uses, so the bounds match what is drawn.
        boxOf(out, frameId(selected), offsetX[selected], offsetY[selected], (frameFlags[selected] ^ flags) & 3);
        out[0] += x;
        out[1] += y;
        out[2] += x;
        out[3] += y;
    }

    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        boxOf(out, frame, 0, 0, flags & 3);
        out[0] += x;
        out[1] += y;
        out[2] += x;
        out[3] += y;
    }

    /**
     * Fills out with x, y, width and height of an anim-frame's box around the origin. Box 0 is the
     * frame's own rectangle; box n is the rectangle n frames after it.
     */
    void getFrameBox(int anim, int aframe, int box, int[] out, int flags) {
        selectFrame(anim, aframe);
        boxOf(out, frameId(selected) + box, offsetX[selected], offsetY[selected], (frameFlags[selected] ^ flags) & 3);
        // Turns the corners into width and height. For example, {-6, -10, 4, 0} becomes {-6, -10,
        // 10, 10}.
        out[2] -= out[0];
        out[3] -= out[1];
    }

    // Corners of a frame's rectangle around the origin, mirrored as drawPart mirrors it
    private void boxOf(int[] out, int id, int dx, int dy, int mirror) {
        int w = rect(id, 2);
        int h = rect(id, 3);
        // Same arithmetic as drawPart without x and y, so boxes and drawn pixels agree.
        out[0] = ((mirror & 1) != 0) ? -(rect(id, 0) + dx + w) : rect(id, 0) + dx;
        out[1] = ((mirror & 2) != 0) ? -(rect(id, 1) + dy + h) : rect(id, 1) + dy;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    // Chooses the anim-frame whose data the next box query reads
    void selectFrame(int anim, int aframe) {
        selected = animStart[anim] + aframe;
    }

    // Chooses the sheet the set is drawn from; numbers past the last palette wrap around
    void setPalette(int p) {
        // p must not be negative: Java's % keeps the sign, so -1 gives an index of -1. For
        // example, 5 with three sheets gives sheet 2.
        palette = p % sheets.length;
    }

    // 0: tiles are drawn as stored; otherwise attribute bits 0 and 1 mirror them
    int tileMode() {
        return tileMode;
    }

    // Draws tile frame at its cell's top-left corner, from the sheet named by the attribute
    void drawTile(Graphics g, int tile, int x, int y, int attr) {
        // The set's palette is put back afterwards, so tiles drawn from other sheets do not change
        // the sprites' palette.
        int keep = palette;
        palette = attr % sheets.length;
        drawPart(g, tile, x, y, 0, 0, 0);
        palette = keep;
    }

    /**
     * Draws tile frame mirrored by attribute bits 0 (left to right) and 1 (top to bottom). The
     * caller moves x and y one cell along each mirrored axis, so they name the far corner.
     */
    void drawTransformedTile(Graphics g, int tile, int x, int y, int attr) {
        // Uses the current palette, not the attribute's sheet. For a tile whose rectangle is at 0,
        // 0 and 20 wide, a mirrored cell at 40 is drawn from x = 60, since left = 60 - 20.
        drawPart(g, tile, x, y, 0, 0, attr & 3);
    }

    /**
     * Draws text with this set as a bitmap font: frame n is the character n + 32, as wide as its
     * rectangle. The anchor is that of Graphics.drawString.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        // The whole width is measured first, because centring and right alignment need it before
        // the first glyph.
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += rect(glyph(s.charAt(i)), 2);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // For example, a 50 px string centred on 120 starts at 95.
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Frame 0, the space character, gives the line height. VCENTER and BASELINE are drawn
            // as TOP.
            y -= rect(0, 3);
        }
        for (int i = 0; i < s.length(); i++) {
            int id = glyph(s.charAt(i));
            drawPart(g, id, x, y, 0, 0, 0);
            x += rect(id, 2);
        }
    }

    // The frame of a character; characters the font lacks show as '?'
    private int glyph(char c) {
        // sources holds two shorts per frame, so the font has sources.length / 2 glyphs. For
        // example, 'A' (65) is frame 33, and a missing glyph is frame 31.
        return (c < 32 || c - 32 >= sources.length / 2) ? '?' - 32 : c - 32;
    }

    // The frame that tile number tile shows in animation anim
    int mapTile(int tile, int anim) {
        // The tile number is an anim-frame index within animation anim, so one animation maps
        // every tile number to a frame.
        return frameId(animStart[anim] + tile);
    }

    /**
     * Draws a tile into the buffer image dst at (x, y), cut to w x h. MIDP has no blend modes, so
     * every mode is drawn as a plain copy.
     */
    void blendTile(Graphics g, int tile, Image dst, int mode, int x, int y, int w, int h, int attr) {
        // getGraphics works only on a mutable image, so dst must be one.
        Graphics d = dst.getGraphics();
        // The clip cuts the tile to w x h inside dst.
        d.setClip(x, y, w, h);
        drawTile(d, tile, x, y, attr);
    }
}
