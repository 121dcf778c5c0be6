import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 *  Writes the game's data files into the directory given as the argument (src/main/resources),
 *  in the formats MathUtil reads: packs of tagged entries, string tables, PNG sheets and MIDI
 *  sounds. Run with: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    /**
     * The output directory, set once by main before any writer runs.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException.
        out = new File(args[0]);
        // Existing files with the same names are overwritten.
        out.mkdirs();
        writeMath();
        writeSounds();
        writeText();
        writeGraphics();
        writeLevels();
        writeData();
    }

    // ---- pack container: u16 entry count, u16 file count (1), u16 first entry (0), u32 offsets

    static void writePack(String name, List<byte[]> entries) throws Exception {
        int n = entries.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, n);
        // One file, whose first entry is 0, so the pack holds all n entries itself.
        u16(b, 1);
        u16(b, 0);
        // The offsets are absolute within the file, and there are n + 1 of them: entry i runs from
        // offset i to offset i + 1, and the last offset marks the end. Example: entries of 3 and 5
        // bytes give a header of 6 + 4 * 3 = 18 bytes and offsets 18, 21, 26.
        int offset = 6 + 4 * (n + 1);
        for (int i = 0; i <= n; i++) {
            u32(b, offset);
            if (i < n) {
                offset += entries.get(i).length;
            }
        }
        // The bodies follow the table in the same order as their offsets.
        for (byte[] e : entries) {
            b.write(e);
        }
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(b.toByteArray());
        f.close();
    }

    /**
     * Little-endian, low byte first. Only the low 16 bits are kept, so -60 is written as C4 FF and
     * 70000 loses its top bits.
     */
    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xFF);
        b.write((v >> 8) & 0xFF);
    }

    static void u32(ByteArrayOutputStream b, int v) {
        // The low half goes first. >> keeps the sign, so -1 gives FF FF FF FF.
        u16(b, v);
        u16(b, v >> 16);
    }

    // An entry: tag byte 0 (uncompressed), then the body
    static byte[] entry(byte[] body) {
        // A new array is zero-filled, so byte 0, the tag, is already 0, and the body goes after
        // it.
        byte[] e = new byte[body.length + 1];
        System.arraycopy(body, 0, e, 1, body.length);
        return e;
    }

    // ---- typed arrays for MathUtil.readTagged: tag = subtype << 4 | long length << 3 | type

    static void length(ByteArrayOutputStream b, int tag, int n) {
        // Counts up to 255 take one byte. Larger ones set bit 3 (long length) and take a
        // little-endian u16: 1100 slots give tag | 8, then 4C 04. A count above 65535 would be
        // cut.
        if (n > 255) {
            b.write(tag | 8);
            u16(b, n);
        } else {
            b.write(tag);
            b.write(n);
        }
    }

    static byte[] bytes(int[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        length(b, 0x00, v.length);
        for (int x : v) {
            // write keeps only the low 8 bits: -40 is stored as 0xD8, and 256 as 0.
            b.write(x);
        }
        return b.toByteArray();
    }

    // short[] (type 1) or int[] (type 2) stored as 16-bit values
    static byte[] shorts(int type, int[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Subtype 1 (0x10) marks 16-bit values. The type keeps short[] and int[] apart; the
        // storage is the same for both.
        length(b, 0x10 | type, v.length);
        for (int x : v) {
            u16(b, x);
        }
        return b.toByteArray();
    }

    // short[][] or int[][] of 16-bit rows
    static byte[] rows(int type, int[][] v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each row is a complete typed array with its own count, so rows can differ in length,
        // like the flight paths or the script rows.
        length(b, 0x24 | type, v.length);
        for (int[] row : v) {
            b.write(shorts(type, row));
        }
        return b.toByteArray();
    }

    // int[][][] of 16-bit values
    static byte[] tables(int[][][] v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A count of tables, then each table as an int[][] block (rows of type 2).
        length(b, 0x06, v.length);
        for (int[][] t : v) {
            b.write(rows(2, t));
        }
        return b.toByteArray();
    }

    // ---- /math: cosine quarter wave (the table cosFixed mirrors) and 8.8 square roots

    static void writeMath() throws Exception {
        // 65 values cover 0..64 inclusive, a quarter of a 256-unit circle: i * PI / 128 is 90
        // degrees at i = 64. Scaled by 256, cos[0] is 256 and cos[64] is 0.
        int[] cos = new int[65];
        for (int i = 0; i < 65; i++) {
            cos[i] = (int) Math.round(256 * Math.cos(i * Math.PI / 128));
        }
        int[] sqrt = new int[256];
        // sqrt[i] is sqrt(i) in 8.8 for whole i, e.g. sqrt[4] = 512 (2.0). The largest value,
        // sqrt[255] = 4088, fits in 16 bits.
        for (int i = 0; i < 256; i++) {
            sqrt[i] = (int) Math.round(256 * Math.sqrt(i));
        }
        List<byte[]> e = new ArrayList<byte[]>();
        // Entry 0 is the cosine table and entry 1 the roots, both written as int[] of 16-bit
        // values.
        e.add(entry(shorts(2, cos)));
        e.add(entry(shorts(2, sqrt)));
        writePack("math", e);
    }

    // ---- /snd: one short MIDI note per sound id; tag 0 is the media type audio/midi

    static void writeSounds() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        // 22 sound ids, 0..21. Id 17 is the hurt sound that SoundTest listens for.
        for (int id = 0; id < 22; id++) {
            // Notes two semitones apart: id 0 is note 48 and id 21 is note 90, below the 128 a
            // MIDI note allows.
            int note = 48 + id * 2;
            // A standard MIDI file: header length 6, format 0, one track, 96 ticks per quarter
            // note. The track length of 12 counts three 4-byte events: note on at velocity 100,
            // note off 127 ticks later, end of track. A delta above 127 needs two bytes and a new
            // track length.
            byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 12,
                    0, (byte) 0x90, (byte) note, 100,
                    127, (byte) 0x80, (byte) note, 0,
                    0, (byte) 0xFF, 0x2F, 0};
            e.add(entry(midi));
        }
        writePack("snd", e);
    }

    // ---- /text: string tables (u32 count, u32 end offsets, UTF-8 bytes)

    static final int STRING_COUNT = 263;

    static String[] strings() {
        // Ids are fixed positions, so STRING_COUNT must stay above the highest id used, 262.
        // Unused ids hold a single space.
        String[] s = new String[STRING_COUNT];
        for (int i = 0; i < s.length; i++) {
            s[i] = " ";
        }
        // notices of the HUD
        s[100] = "Locked";
        s[101] = "New weapon";
        s[102] = "Bonus!";
        s[103] = "Found";
        s[104] = "Boss defeated";
        s[105] = "Down!";
        // the quest and the sign
        s[120] = "Find the 3 gems for me";
        s[121] = "You found them all!";
        s[122] = "Too late...";
        s[123] = "Gems lie all over here";
        s[124] = "Watch out!";
        // the boss's words at its health thresholds
        s[140] = "You will not leave this place!";
        s[141] = "Its armour is up: throw bombs!";
        // level 8, the hall of triggers
        s[150] = "The hall wakes up";
        s[151] = "A coin vanished!";
        // speech of the hero, the plane and the enemies
        s[80] = "Hmm...";
        s[81] = "Let's go!";
        s[82] = "Take that!";
        s[89] = "Hit!";
        s[258] = "Halt!";
        s[259] = "Stop there!";
        s[260] = "Intruder!";
        s[261] = "Take this!";
        s[262] = "Gotcha!";
        // weapon names
        s[110] = "Fists";
        s[111] = "Gun";
        s[112] = "Hook";
        s[113] = "Trail";
        return s;
    }

    /**
     * Each offset is where a string ends, counted from the start of the string bytes in UTF-8
     * bytes, not chars. Example: "Hit!" then "Gun" give ends of 4 and 7.
     */
    static byte[] stringTable(String[] s) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u32(b, s.length);
        for (String x : s) {
            data.write(x.getBytes("UTF-8"));
            u32(b, data.size());
        }
        // The string bytes follow the count and all of the end offsets.
        b.write(data.toByteArray());
        return b.toByteArray();
    }

    static void writeText() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        e.add(entry(stringTable(strings())));
        writePack("text", e);
    }

    // ---- /gfx: entry 0 lists each set's first entry; sprite sets 0..52, then the tile set

    static final int SETS = 53;
    /**
     * 110 animations of 10 slots give 1100 frame ids, more than 255, so those arrays use the long
     * count.
     */
    static final int ANIMS = 110;
    static final int ANIM_FRAMES = 10;

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // Number of frames a set holds: frames drawn by id reach 317 in set 0 and 129 in set 8
    static int frameCount(int set) {
        return set == 0 ? 320 : set == 8 ? 130 : 16;
    }

    // Animations of a set that use the wide attack frame: the hero's combo (set 1), the attacks
    // of the guard and the brute (set 16; 17 is the flying guard's dash, whose hit box the code
    // lowers by 40 px) and the leaper's lunge (set 42), which the code trims to the 20 px on the
    // side it faces
    static boolean attacks(int set, int anim) {
        // && binds tighter than ||, so each set pairs only with its own range: set 1 takes 30..35,
        // set 16 takes 2, 9..11 and 17, and set 42 takes 1 and 2.
        return set == 1 && anim >= 30 && anim <= 35 || set == 16 && (anim == 2 || anim >= 9 && anim <= 11 || anim == 17)
                || set == 42 && anim >= 1 && anim <= 2;
    }

    /**
     * A placeholder sprite set: every frame is the same w x h box standing on its origin, in
     * one flat colour, except frame 1 of the sets with attacks (1, 16 and 42): an 80 x 60 reach
     * around the box. Every animation runs ANIM_FRAMES frames of 100 ms.
     */
    static void spriteSet(List<byte[]> e, int set) throws Exception {
        // effects and shots (set 8) are small; hook points (set 12) hang below their origin, where
        // the hook aims; the plane (set 47) is wider than the 20 px a side its hit box loses; the
        // chase squid (set 40) is a band as wide as the view
        int w = set == 8 ? 10 : set == 47 ? 60 : set == 40 ? 240 : 20;
        int h = set == 8 ? 10 : set == 12 ? 40 : set == 40 ? 60 : 30;
        // The top of the box relative to the origin: -30 for a 20 x 30 sprite puts its bottom on
        // the origin.
        int top = set == 12 ? 0 : -h;
        int frames = frameCount(set);
        // The sprite sets, the tile set and the font are all ten entries in one order: this
        // header, the animation starts, five byte arrays (frame ids first), the frame rectangles,
        // the source positions and the PNG sheet.
        e.add(entry(shorts(1, new int[]{0, 0, 1})));
        int[] start = new int[ANIMS + 1];
        for (int a = 0; a <= ANIMS; a++) {
            // Animation a owns slots a * 10 up to (a + 1) * 10; start[110] = 1100 closes the last
            // one.
            start[a] = a * ANIM_FRAMES;
        }
        e.add(entry(shorts(1, start)));
        int[] zeros = new int[ANIMS * ANIM_FRAMES];
        // The frame id of every slot: 0, the plain box, except in attack animations, which use
        // frame 1.
        int[] ids = new int[ANIMS * ANIM_FRAMES];
        int[] ticks = new int[ANIMS * ANIM_FRAMES];
        // Every slot lasts one tick.
        java.util.Arrays.fill(ticks, 1);
        for (int a = 0; a < ANIMS; a++) {
            if (attacks(set, a)) {
                java.util.Arrays.fill(ids, a * ANIM_FRAMES, (a + 1) * ANIM_FRAMES, 1);
            }
        }
        e.add(entry(bytes(ids)));
        e.add(entry(bytes(zeros)));
        e.add(entry(bytes(ticks)));
        e.add(entry(bytes(zeros)));
        e.add(entry(bytes(zeros)));
        // One {x, y, width, height} per frame, relative to the origin. A 20 x 30 box gives (-10,
        // -30, 20, 30): centred on x and standing on the origin.
        int[] rects = new int[frames * 4];
        // The {x, y} of each frame in the sheet. All are 0 here, so every frame draws the box at
        // the left of the sheet.
        int[] sources = new int[frames * 2];
        for (int f = 0; f < frames; f++) {
            rects[f * 4] = -w / 2;
            rects[f * 4 + 1] = top;
            rects[f * 4 + 2] = w;
            rects[f * 4 + 3] = h;
        }
        boolean reach = set == 1 || set == 16 || set == 42;
        if (reach) {
            // Frame 1 becomes the 80 x 60 reach, 40 px left of and above the origin. Its picture
            // starts at x w in the sheet, to the right of the body.
            rects[4] = -40;
            rects[5] = -40;
            rects[6] = 80;
            rects[7] = 60;
            sources[2] = w;
        }
        e.add(entry(bytes(rects)));
        e.add(entry(shorts(1, sources)));
        // Wide enough for the body and the 80 px reach side by side, and 60 high for the reach.
        BufferedImage img = new BufferedImage(reach ? w + 80 : w, reach ? 60 : h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Hue steps of 0.618 spread the sets' colours, so neighbouring sets differ.
        Color c = Color.getHSBColor((set * 0.618f) % 1f, 0.7f, 0.95f);
        // frame 0: the body; frame 1 of a set with attacks: the body inside the outline of its reach
        for (int x : reach ? new int[]{0, w + 40 - w / 2} : new int[]{0}) {
            int y = x == 0 ? 0 : 40 - h;
            g.setColor(c);
            g.fillRect(x, y, w, h);
            g.setColor(Color.BLACK);
            // drawRect covers width + 1 pixels, so w - 1 keeps the outline inside the w x h box.
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (reach) {
            g.setColor(c);
            // The reach outline, 80 x 60 at x w, which is the source of frame 1.
            g.drawRect(w, 0, 79, 59);
        }
        g.dispose();
        e.add(entry(png(img)));
    }

    // Colour of each collision type's tile
    static Color tileColor(int type) {
        // Height levels 0..15 get ever lighter greens. Type 0 is (60, 140, 60), the 0x3C8C3C that
        // StartTest checks.
        if (type < 16) {
            return new Color(60 + type * 10, 140 + type * 7, 60 + type * 6);
        }
        // The colours of types 16..27 in order, read as special[type - 16]: 16, the wall, is
        // 0x404040. A type above 27 throws ArrayIndexOutOfBoundsException.
        int[] special = {0x404040, 0x805020, 0x101010, 0xC0A060, 0xB09050, 0xC0A060, 0xB09050,
                0x203060, 0xD08020, 0x506070, 0x80A0C0, 0x80A0C0};
        return new Color(special[type - 16]);
    }

    // The tile set: one 20 x 20 tile per collision type 0..27, drawn in that type's colour
    static void tileSet(List<byte[]> e) throws Exception {
        // 28 tiles, one for each type from 0 to 27, at x 20 * t in a 560 x 20 sheet.
        int tiles = 28;
        e.add(entry(shorts(1, new int[]{0, 0, 1})));
        // One animation start and no frame slots: tiles are not animated.
        e.add(entry(shorts(1, new int[]{0})));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        int[] rects = new int[tiles * 4];
        int[] sources = new int[tiles * 2];
        // TYPE_INT_RGB has no alpha, so tiles are opaque.
        BufferedImage img = new BufferedImage(20 * tiles, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < tiles; t++) {
            // x and y stay 0, so a tile's origin is its top-left corner.
            rects[t * 4 + 2] = 20;
            rects[t * 4 + 3] = 20;
            sources[t * 2] = 20 * t;
            g.setColor(tileColor(t));
            g.fillRect(20 * t, 0, 20, 20);
            g.setColor(tileColor(t).darker());
            g.drawRect(20 * t, 0, 19, 19);
        }
        g.dispose();
        e.add(entry(bytes(rects)));
        e.add(entry(shorts(1, sources)));
        e.add(entry(png(img)));
    }

    // The bitmap font: one frame per character from ' ' to '~', white with a dark shadow
    static void font(List<byte[]> e) throws Exception {
        // SansSerif maps to a font on the machine, so glyph widths, and so the sheet, can differ
        // from one machine to another.
        java.awt.Font f = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 11);
        // A 1 x 1 image, used only to get FontMetrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.FontMetrics m = probe.createGraphics().getFontMetrics(f);
        // One pixel taller than the text, for the shadow below it.
        int h = m.getAscent() + m.getDescent() + 1;
        int chars = 95;
        int[] rects = new int[chars * 4];
        int[] sources = new int[chars * 2];
        int x = 0;
        for (int c = 0; c < chars; c++) {
            // One pixel wider, for the shadow to the right. Characters are laid out left to right,
            // each at the running x.
            int w = m.charWidth((char) (c + 32)) + 1;
            rects[c * 4 + 2] = w;
            rects[c * 4 + 3] = h;
            sources[c * 2] = x;
            x += w;
        }
        BufferedImage img = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        for (int c = 0; c < chars; c++) {
            // Frame c is character c + 32: frame 0 is ' ' and frame 94 is '~'.
            String ch = String.valueOf((char) (c + 32));
            g.setColor(Color.BLACK);
            // The shadow goes first, one pixel right and down, so the white glyph drawn next lies
            // over it.
            g.drawString(ch, sources[c * 2] + 1, m.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString(ch, sources[c * 2], m.getAscent());
        }
        g.dispose();
        e.add(entry(shorts(1, new int[]{0, 0, 1})));
        e.add(entry(shorts(1, new int[]{0})));
        for (int i = 0; i < 5; i++) {
            e.add(entry(bytes(new int[0])));
        }
        e.add(entry(bytes(rects)));
        e.add(entry(shorts(1, sources)));
        e.add(entry(png(img)));
    }

    static void writeGraphics() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        // Entry 0 is kept for the index of sets and filled in at the end, once every set's first
        // entry is known. writePack would fail on the null if it stayed.
        e.add(null);
        // 53 sprite sets, then the tile set at index 53 and the font at 54. At ten entries each,
        // set s starts at entry 1 + 10 * s, the tile set at 531 and the font at 541.
        int[] first = new int[SETS + 2];
        for (int s = 0; s < SETS; s++) {
            first[s] = e.size();
            spriteSet(e, s);
        }
        first[SETS] = e.size();
        tileSet(e);
        first[SETS + 1] = e.size();
        font(e);
        e.set(0, entry(shorts(1, first)));
        writePack("gfx", e);
    }

    // ---- /lvl: six entries per level: header, tiles, attributes, collision types, actors, paths

    /**
     * Map legend: '.' and '0'..'9' ground at that height level (20 px each), '#' wall (16),
     * 'D' door edge (17), 'o' pit (18), 'a'..'d' slopes (19..22), 's' sunk ground (23),
     * 'O' door (24), 'B' side-view block (25), 'u' / 'v' side-view entries (26, 27).
     */
    static int type(char c) {
        if (c == '.') {
            return 0;
        }
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        // '#' gives 16 and 'v' gives 27. A character not in the legend gives indexOf -1 and so
        // type 15, the highest ground level.
        return 16 + "#DoabcdsOBuv".indexOf(c);
    }

    // Level 0: the main room with a thick wall block, a raised plateau (height level 1) with
    // ledges and a slope; the side room to its right, reached only through the doors
    static final String[] LEVEL0 = {
            "########################################",
            "#......................###.............#",
            "#......................###.............#",
            "#......................###.............#",
            "#..........1111111.....###.............#",
            "#..........1111111.....###.............#",
            "#..........1111111.....###.............#",
            "#..........1111111.....###.............#",
            "#......................###.............#",
            "#......................###.............#",
            "#.####.................###.............#",
            "#.####.................###.............#",
            "#.####.................###.............#",
            "#.####.................###.............#",
            "#.####.................###.............#",
            "#.####.................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#...............aaaa...#################",
            "#...............aaaa...#################",
            "#...............aaaa...#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "#......................#################",
            "########################################",
    };


    /**
     * Actor rows: kind, id (action code, unique, 1 up), x and y in pixels, flag bits (low byte)
     * and first animation (high byte), then the kind's parameters from index 5; rows are padded
     * to 32 entries.
     */
    static final int[][] ACTORS0 = {
            // the hero and the companion
            {1, 2, 120, 520, 0x10},
            {29, 3, 160, 520, 0},
            // weapons to pick up: fists (variant 14), gun (8), hook (12)
            {27, 10, 200, 440, 0, 14},
            {27, 11, 240, 440, 0, 8},
            {27, 12, 280, 440, 0, 12},
            // a pot to carry and throw
            {5, 13, 60, 580, 0},
            // a hook point, reached from the area below it; the pull lands 30 px under it
            {65, 14, 150, 100, 0, 0, -60, 40, 120, 120, 0, 30},
            // gems for quest 0 (variant 6) and coins (variant 0)
            {27, 20, 380, 200, 0, 6},
            {27, 21, 60, 160, 0, 6},
            {27, 22, 420, 600, 0, 6},
            {27, 23, 300, 300, 0, 0},
            {27, 24, 340, 300, 0, 0},
            // the quest giver (kind 11): touching its zone runs script 0 (type 0, follow-up 0);
            // coming back with the gems runs script 1, after the time limit script 2 (type 7)
            {11, 80, 300, 560, 0, 40, 40, 0, 0, 0, 0, 0, 0, -1, -1, 0},
            {11, 81, 300, 560, 0, 40, 40, 7, 0, 0, 0, 0, 2, 1, -1, 4},
            // a sign (kind 22): 5 in front of it shows text 123
            {22, 82, 400, 520, 0, 0, 82, 123},
            // rooms (kind 8): x, y, width and height; the camera stays inside them (edge bits 15)
            {8, 50, 0, 0, 0, 480, 640, 0, 0, 0, 0, 15},
            {8, 51, 520, 0, 0, 280, 320, 0, 0, 0, 0, 15},
            // doors (kind 9), 20 x 40: target door, own room, code 0 (opens at once), x, y, angle
            // on arrival, level (-2: this level), no event, no dialog
            {9, 60, 440, 100, 0, 20, 40, 61, 50, 0, 0, 0, 0, 0, -2, -1, -1},
            {9, 61, 540, 100, 0, 20, 40, 60, 51, 0, 0, 0, 0, 180, -2, -1, -1},
            // a locked door (code 5): touching it tells so
            {9, 62, 20, 400, 0, 20, 40, 60, 50, 5, 0, 0, 0, 0, -2, -1, -1},
            // a door to level 1, arriving at (240, 560) facing up; its event runs script 5
            {9, 63, 740, 240, 0, 20, 40, -1, 51, 0, 0, 240, 560, 270, 1, 5, -1},
            // a door to level 6, arriving at (100, 760) facing right
            {9, 64, 560, 200, 0, 40, 80, -1, 51, 0, 0, 100, 760, 0, 6, -1, -1},
            // a door to level 8, the hall of triggers, arriving at (240, 560) facing up
            {9, 65, 640, 200, 0, 40, 80, -1, 51, 0, 0, 240, 560, 270, 8, -1, -1},
            // trigger zones (kind 28), x, y, width, height, type: a checkpoint (15) on the way
            // from the start, and the way on to the next level (14, level 1) in the side room
            {28, 70, 100, 400, 0, 60, 40, 15},
            {28, 71, 700, 40, 0, 60, 40, 14, 0, 1},
    };

    // A w x h map of level-0 ground inside a border wall
    static String[] open(int w, int h) {
        // Every row is w characters long: a wall row of w '#', or '#', w - 2 '.', '#'. open(24,
        // 32) is 480 x 640 px. A w below 2 still gives a floor row of 2.
        String[] map = new String[h];
        String wall = "";
        String floor = "#";
        for (int x = 0; x < w; x++) {
            wall += "#";
            floor += x < w - 2 ? "." : "";
        }
        floor += "#";
        for (int y = 0; y < h; y++) {
            map[y] = (y == 0 || y == h - 1) ? wall : floor;
        }
        return map;
    }

    // Level 1: enemies on open ground, each with its area (stats 6..9 around its home)
    static final int[][] ACTORS1 = {
            {1, 2, 240, 580, 0x10},
            {29, 3, 270, 600, 0},
            // the door back to level 0, arriving on its door to this level, which waits until the
            // hero steps off it
            {9, 60, 200, 600, 0, 40, 20, -1, -1, 0, 0, 750, 262, 180, 0, -1, -1},
            {27, 10, 180, 580, 0, 14},
            {27, 11, 300, 580, 0, 8},
            // a guard (kind 16, mode 0) waits until the hero enters its area, then chases and hits
            {16, 20, 100, 140, 0, 0, -80, -60, 160, 140, 0, -1},
            // a brute (kind 69) patrols up and down 60 px and rushes at a hero it sees
            {69, 21, 360, 200, 0, 0, -100, -140, 200, 220, 0, -60, 0, 60},
            // a flyer (kind 13) hovers over a hero in its area and dives
            {13, 22, 100, 420, 0, 0, -80, -80, 160, 160, 0, 0},
            // a turret (kind 53) shoots at a hero in its area
            {53, 23, 360, 420, 0, 0, -100, 0, 200, 120, 0},
            // bombs to carry and throw: with the leaper (42) and debris (61), only they hurt the brute;
            // with no action code a spent one is not recorded, so all are back with the brute
            {98, 0, 290, 330, 0},
            {98, 0, 320, 330, 0},
            {98, 0, 350, 330, 0},
            {98, 0, 380, 330, 0},
            {98, 0, 410, 330, 0},
            {98, 0, 440, 330, 0},
            // the door to level 7, arriving at its entrance facing up
            {9, 64, 220, 20, 0, 40, 20, -1, -1, 0, 0, 240, 1200, 270, 7, -1, -1},
    };

    // Level 7, reached from level 1's door 64: four sections one above the other, each walled off
    // but for a gap in the middle; the way in and back at the bottom, the way on to level 2 at the top
    static String[] level7() {
        // 24 x 64 cells, 480 x 1280 px.
        String[] map = open(24, 64);
        // Rows 27, 39 and 51 (y 540, 780 and 1020) become walls with a gap at columns 10..13 (x
        // 200..279). The 80 px wide checkpoints of ACTORS7 sit in these gaps.
        for (int y = 27; y < 60; y += 12) {
            map[y] = "##########....##########";
        }
        return map;
    }

    static final int[][] ACTORS7 = {
            {1, 2, 240, 1200, 0x10},
            {29, 3, 270, 1210, 0},
            // the door back to level 1, the level's exit door (kind-32 shots and the hero's use
            // of a shooter need one)
            {9, 60, 220, 1240, 0, 40, 20, -1, -1, 0, 0, 240, 70, 90, 1, -1, -1},
            {27, 10, 180, 1200, 0, 14},
            {27, 11, 300, 1200, 0, 8},
            // traps (y 1040..1260): a critter (6) that takes off at angle stats[10] when the hero
            // comes near; a leaper (42) lunging to its right (stats[6] 0) every 2 s; a cannon (25,
            // mode 3) whose shell lands 130 px to its left, waiting stats[12] and stats[13] ms; a
            // log (25, mode 2) that shows when the hero enters its area and rolls right at
            // stats[11] * 16 px/s after stats[12] ms
            {6, 20, 120, 1180, 0, 0, 0, 0, 0, 0, 270},
            {42, 21, 100, 1100, 0, 0, 0, -1, 0},
            {25, 22, 420, 1060, 0, 0, 0, 0, 0, 0, 3, 0, 1500, 1500},
            {25, 23, 40, 1140, 0, 0, 0, -40, 440, 80, 2, 6, 500, 0},
            // y 800..1020: an ambusher (14) that notices a hero moving in its area after 500..1000
            // ms, chases after 500 ms more unless the hero stands still, gives up after 3 s; a
            // swimmer (12) standing, as no code lifts it to throw it into water
            {14, 30, 120, 900, 0, 0, -100, -90, 200, 200, 500, 1000, 500, 3000},
            {12, 31, 360, 900, 0},
            // y 560..780: a beam (44) across the section, on 3 s and off 1.5 s: a hero in it calls
            // a UFO (43) from the right edge (stats[8] 0); above it a shooter (32, mode 0) manned
            // by its gunner (60, stats[13]) fires shells at a hero in its area (y 560..660); with
            // the gunner gone the hero works it
            {44, 40, 20, 680, 0, 0, 440, 0, 0, -1, 3000, 1500},
            {32, 41, 360, 600, 0, 0, -320, -40, 400, 100, 0, 0, 0, 42},
            {60, 42, 400, 590, 0},
            // y 20..540: guards (16) in modes 1 to 5 (stats[10]); mode 2 hides in a box (50) that
            // lets it out when broken; a flyer (13) biting where it stands (state 145, stats[11] 1)
            {16, 50, 100, 460, 0, 0, -80, -60, 160, 120, 1, -1},
            {50, 51, 380, 460, 0, 0, 52, 0, 0, 0, 0, 1},
            {16, 52, 380, 460, 0, 0, -100, -80, 200, 160, 2, -1},
            {16, 53, 100, 300, 0, 0, -80, -60, 160, 120, 3, -1},
            {16, 54, 380, 300, 0, 0, -80, -60, 160, 120, 4, -1},
            {16, 55, 100, 140, 0, 0, -80, -80, 160, 160, 5, -1},
            {13, 56, 380, 140, 0, 0, -80, -80, 160, 160, 0, 1},
            // checkpoints (trigger type 15) in the gaps between the sections; the way on to the
            // boss (type 14, level 2)
            {28, 71, 200, 1020, 0, 80, 20, 15},
            {28, 72, 200, 780, 0, 80, 20, 15},
            {28, 73, 200, 540, 0, 80, 20, 15},
            {28, 70, 200, 20, 0, 80, 20, 14, 0, 2},
    };

    // Level 2: the boss arena; the minion template (action code 1) is sealed in the top-left pocket
    static final String[] LEVEL2 = {
            "############",
            "#..#.......#",
            "#..#.......#",
            "####.......#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "############",
    };

    /**
     * The boss row holds 31 values, one short of the 32 that level pads every row to; a longer row
     * would be cut.
     */
    static final int[][] ACTORS2 = {
            {1, 2, 120, 280, 0x10},
            {29, 3, 170, 280, 0},
            {27, 10, 60, 250, 0, 14},
            {27, 11, 180, 250, 0, 8},
            {16, 1, 40, 40, 0, 0, -10, -10, 20, 20, 0, -1},
            // the columns the boss teleports between in its second phase
            {24, 31, 60, 90, 0, 0},
            {24, 32, 130, 90, 0, 0},
            {24, 33, 200, 90, 0, 0},
            // the boss: area, teleport band, the three columns, its scripts below 70% and 25% of
            // its health and at its death (20, 21, 22), four teleport spots
            {63, 30, 130, 150, 0, 0, -90, -60, 160, 150, 0, -50, 0, 120, 31, 32, 33, 0, 0, 0,
                    20, 21, 22, -70, -40, 70, -40, -70, 50, 70, 50},
            // heals (variant 2) at the sides
            {27, 12, 30, 300, 0, 2},
            {27, 13, 210, 300, 0, 2},
            // bombs to carry and throw: only they hurt the boss in its last phase; with no action
            // code they are all back when the boss is
            {98, 0, 40, 320, 0},
            {98, 0, 90, 320, 0},
            {98, 0, 150, 320, 0},
            {98, 0, 200, 320, 0},
    };

    // Level 3: the plane flies up the map (side view, plane, perspective, shooter); it keeps to
    // x 40..360, and the view spans the 320 px ahead of it
    static final int[][] ACTORS3 = {
            {47, 2, 200, 1960, 0},
            // a checkpoint (type 15) where the flight starts: a plane shot down starts it again
            {28, 36, 0, 1900, 0, 400, 100, 15},
            // enemy planes (kind 62), altitude stats[10], mode stats[11]: mode 1 flies on and
            // never shoots, mode 0 fires three shots at the plane
            {62, 20, 200, 1760, 0, 0, 0, 0, 0, 0, 200, 1},
            {62, 21, 120, 1400, 0, 0, 0, 0, 0, 0, 160, 1},
            {62, 22, 280, 1200, 0, 0, 0, 0, 0, 0, 180, 1},
            {62, 23, 200, 900, 0, 0, 0, 0, 0, 0, 140, 0},
            {62, 34, 120, 1600, 0, 0, 0, 0, 0, 0, 160, 0},
            {62, 35, 280, 1150, 0, 0, 0, 0, 0, 0, 120, 0},
            // parked planes (modes 2 and 3), hidden on the ground until the plane passes: they take
            // off behind it, climb past it and come back as mode 0; they climb only 2 px a frame
            // faster than the view, so the ring and the fast zone below come after they are back
            {62, 24, 120, 1850, 0, 0, 0, 0, 0, 0, 0, 2},
            {62, 25, 280, 1750, 0, 0, 0, 0, 0, 0, 0, 3},
            // planes that dash sideways once in view (stats[12]: 1 to the left, 2 to the right)
            {62, 26, 300, 1250, 0, 0, 0, 0, 0, 0, 150, 1, 1},
            {62, 27, 100, 1100, 0, 0, 0, 0, 0, 0, 150, 1, 2},
            // planes that fly a path of the level (stats[10]) once in view: mode 4 stops at each
            // point and fires twice, 5 does not fire, 6 flies at the plane's depth and draws ahead,
            // 7 fires and takes ten times the hits
            {62, 28, 200, 1350, 0, 0, 0, 0, 0, 0, 0, 4},
            {62, 29, 200, 800, 0, 0, 0, 0, 0, 0, 1, 5},
            {62, 32, 200, 600, 0, 0, 0, 0, 0, 0, 2, 6},
            {62, 33, 200, 1000, 0, 0, 0, 0, 0, 0, 3, 7},
            // a boost ring (kind 49) at altitude 110 (stats[6])
            {49, 40, 200, 400, 0, 0, 110},
            // speed zones (kind 28, type 5) across the map: the plane's step becomes -stats[8]
            {28, 30, 0, 300, 0, 400, 20, 5, 8},
            {28, 31, 0, 150, 0, 400, 20, 5, 4},
            // the end (type 1) runs script 3, its action code
            {28, 3, 0, 40, 0, 400, 40, 1},
    };

    // Level 3's flight paths: a start, then the points flown to, as pairs of x and altitude
    static final int[][] PATHS3 = {
            {40, 60, 200, 120, 300, 100, 120, 140, 280, 80, 120, 80, 360, 80},
            {360, 150, 200, 100, 40, 150},
            {200, 40, 120, 120, 280, 120, 200, 200},
            {40, 100, 120, 100, 200, 140, 280, 100, 200, 60, 120, 100, 200, 140, 280, 100},
    };

    // Level 4: the chase; the zone (camera mode 6) scrolls the view up the corridor with the squid
    // at its lower edge; the companion waits at the top, beyond the squid's reach
    static final int[][] ACTORS4 = {
            // the zone, x 0..240, y 0..1280; stats[9] -3 scrolls up 3 px a frame (direction 270),
            // about 20 s to the top
            {8, 50, 0, 0, 0, 240, 1280, 6, 0, -3, 0, 15},
            {1, 2, 120, 1100, 0x10},
            {29, 3, 160, 80, 0},
            // at the top of the corridor, the way on to the ride (type 14, level 5), deep enough for
            // the hero's feet below the wall
            {28, 71, 20, 20, 0, 200, 40, 14, 0, 5},
    };

    // Level 5: the ally's ride in side view with auto-scroll; a block of tile 25 ('B') lifts it,
    // the entries 'u' and 'v' let it through when it comes in holding down or up
    static final String[] LEVEL5 = {
            "########################################",
            "#...........................v..........#",
            "#...........................v..........#",
            "#...........................v..........#",
            "#...........................v..........#",
            "#.........BBBB..............v..........#",
            "#.........BBBB.........................#",
            "#.........BBBB.........................#",
            "#.........BBBB.........................#",
            "#.........BBBB.........................#",
            "#.........BBBB......u..................#",
            "#.........BBBB......u..................#",
            "#.........BBBB......u..................#",
            "#.........BBBB......u..................#",
            "#.........BBBB......u..................#",
            "########################################",
    };

    /**
     * LEVEL5 is 40 x 16 cells, 800 x 320 px, the size of the ride's zone.
     */
    static final int[][] ACTORS5 = {
            // the ride's zone (camera mode 5): scroll speed stats[8], not an end (stats[9] 0), the
            // view kept between its top and bottom (edge bits 2 | 8); listed first, so it owns the
            // camera before a trigger reads it
            {8, 50, 0, 0, 0, 800, 320, 5, 4, 0, 0, 10},
            // speed triggers (kind 28, type 5) as they come into view: faster at x 320; slower and
            // finished (stats[9]) at x 440, before the end: an ally still launched a second later
            // retreats (holding right a second brings it back)
            {28, 70, 320, 0, 0, 20, 320, 5, 6, 0},
            {28, 71, 440, 0, 0, 20, 320, 5, 2, 1},
            // the end (type 1), where the scroll stops: runs script 4, its action code
            {28, 4, 560, 20, 0, 200, 280, 1},
            // the ally (kind 46), the controlled character here
            {46, 2, 60, 200, 0},
    };

    // Level 6: what the hero's and the companion's code handles. North of the wall, behind the
    // gate, the heal and bonus pickups; the ledge two levels up to the east; the pit to the west
    // with the rope, the trapeze, the swing, the bar and the turtle; sinking ground, slopes and a
    // door frame in the wall
    static final String[] LEVEL6 = {
            "########################################",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "##################...###DOD#############",
            "#...........................11222222222#",
            "#...........................11222222222#",
            "#...........................11222222222#",
            "#...........................11222222222#",
            "#...........................11222222222#",
            "#...........................11222222222#",
            "#......................................#",
            "#......................................#",
            "#......................................#",
            "#........ooooo..........11111....1111..#",
            "#........ooooo..........11111....1111..#",
            "#........ooooo..........11111....1111..#",
            "#........ooooo..........11111....1111..#",
            "#........ooooo.........................#",
            "#........ooooo.........................#",
            "#........ooooo......ssss......111......#",
            "#........ooooo......ssss......111......#",
            "#........ooooo......ssss......111......#",
            "#........ooooo......ssss...............#",
            "#........ooooo.........................#",
            "#........ooooo................11.......#",
            "#........ooooo................11.......#",
            "#........ooooo................11.......#",
            "#........ooooo.........................#",
            "#........ooooo.........................#",
            "#........ooooo.........................#",
            "#...................bbbb.cccc..dddd....#",
            "#...................bbbb.cccc..dddd....#",
            "########################################",
    };

    /**
     * LEVEL6 is 40 x 40 cells, 800 x 800 px. The gap in the wall, columns 18..20, is x 360..419.
     */
    static final int[][] ACTORS6 = {
            {1, 2, 100, 760, 0x10},
            // the companion waits in the east until the hero calls it (type 17 zone below)
            {29, 3, 700, 760, 0},
            // the door back to level 0's side room, and the weapons: fists, gun and hook
            {9, 60, 20, 740, 0, 20, 40, -1, -1, 0, 0, 580, 300, 90, 0, -1, -1},
            {27, 61, 60, 700, 0, 14},
            {27, 62, 100, 700, 0, 8},
            {27, 63, 140, 700, 0, 12},
            // the gate (kind 67) in the wall's gap, three cells to the east, and its switch (kind
            // 30, first animation 33: off): stats[7] the actor it drives
            {67, 101, 370, 212, 0, 0, 0, 3, 0},
            {30, 100, 320, 250, 33 << 8, 0, 0, 101, -1, -1},
            // behind the gate: a heal (variant 2) and a bonus (variant 10)
            {27, 118, 300, 100, 0, 2},
            {27, 119, 420, 100, 0, 10},
            // a switch 30 px up, which the hook reaches, drives the pillar (kind 55) before the
            // steps up to the ledge: stopped (stats[6] 1) at level 0 (stats[9]), it rises 2 levels
            // (stats[8]) and drops again at speed 3, waiting 1000 ms at each end
            {30, 102, 440, 240, 33 << 8, 0, 30, 104, -1, -1},
            {55, 104, 520, 300, 0, 0, 1, 3, 2, 0, 1000},
            // a switch for the wind to the west, off until then; while it is on, the companion
            // shows a mark (type 13)
            {30, 105, 160, 300, 33 << 8, 0, 0, 106, -1, -1},
            {18, 106, 100, 300, 0, 0, 2},
            {28, 108, 0, 0, 0, 10, 10, 13, 105},
            // a wind that blows from the start: it lifts 2 levels
            {18, 107, 100, 420, 0, 1, 2},
            // the companion reaches up to the ledge from here (type 18)
            {28, 109, 640, 330, 0, 60, 40, 18},
            // calls the companion to the hero (type 17), and a dash zone to the left and right (type 8)
            {28, 110, 160, 720, 0, 40, 60, 17},
            {28, 111, 440, 700, 0, 200, 60, 8, 5},
            // over the pit: the hero's rope from end 112 to end 113 (stats[8]), caught 30 px up
            // (stats[6]); the trapeze on a 40 px arm (stats[7]) swinging 60 degrees (stats[8]);
            // the companion's swing and bar by the west bank
            {34, 112, 160, 420, 0, 0, 30, 0, 113, -1},
            {34, 113, 300, 420, 0, 0, 30, 1},
            {56, 114, 230, 520, 0, 0, 10, 40, 60, 0},
            {33, 115, 190, 620, 0, 0, 10, 40, 60, 0},
            {31, 116, 170, 700, 0, 0, 10},
            // the turtle (kind 15) at rest on the east bank, to lift and throw into the pit
            {15, 117, 310, 600, 0},
            // boxes (kind 3) to jump on, and a lift (kind 35) 20 px up that moves 30 px east
            // (stats[9]) and back between the two raised patches at speed 1, waiting 1500 ms
            {3, 126, 340, 380, 0},
            {3, 134, 380, 380, 0},
            {3, 135, 420, 380, 0},
            {35, 125, 630, 420, 0, 0, 20, 0, 1, 30, 0, 0, 1500},
            // a beam (kind 36) that pushes east (stats[6]) and starts the arc platform (kind 39)
            // it reaches: 20 px up, on an ellipse of 40 by 20 px (stats[9], stats[10]), beside the
            // raised patch east of it
            {36, 127, 460, 640, 0, 0, 0, 128},
            {39, 128, 540, 620, 0, 0, 20, 0, 0, 40, 20, 3},
            // the machine (kind 58) that works the jumping platform (kind 57) within 40 px of its
            // place (stats[6..9]) at speed 2; the platform rests 20 px up (stats[10]), beside the
            // raised patch east of it, and stamps
            {58, 132, 480, 560, 0, 0, 0, 133},
            {57, 133, 550, 560, 0, 0, -40, -40, 80, 80, 20, 2, 0, 0, 0},
            // an explosive crate (kind 41) to knock into the breakable box (kind 50), and a bomb
            // dispenser (kind 66)
            {41, 129, 520, 700, 0, 0, -30, -30, 60, 60},
            {50, 130, 640, 710, 0, 0, -1, 0, 0, 0, 0, 0},
            {66, 131, 740, 620, 0},
    };

    // Level 8, the hall of triggers, reached by the door with action code 65 in level 0's side room.
    // Trigger zones (kind 28): x, y, width, height, type (stats[7]) and its two values
    static final int[][] ACTORS8 = {
            {1, 2, 240, 580, 0x10},
            {29, 3, 270, 600, 0},
            // the door back to level 0, arriving on its door to this level
            {9, 60, 140, 600, 0, 40, 20, -1, -1, 0, 0, 660, 240, 90, 0, -1, -1},
            // type 0 at the entry runs the script of its action code (30) once
            {28, 30, 180, 480, 0, 120, 40, 0},
            // giver zones (kind 11): type, count, three actors, three scripts or actors, follow-up.
            // Type 1 fires when one of its actors stands inside: the hero (2) crossing this band
            // runs script 31 (follow-up 0), which removes coin 101
            {11, 80, 20, 300, 0, 440, 20, 1, 0, 2, -1, -1, 31, -1, -1, 0},
            // the companion (3) inside this zone, checked while the hero is in control, arms the
            // entry zone again (follow-up 1: it registers actor 30)
            {11, 81, 20, 200, 0, 100, 80, 1, 0, 3, -1, -1, 30, -1, -1, 1},
            // type 6 fires when the hero's state changes from any but 0 (it first stops): script
            // 32 arms the entry zone again too
            {11, 82, 0, 0, 0, 0, 0, 6, 0, 2, -1, -1, 32, -1, -1, 0},
            // type 4 fires when coins 103-105 are all gone: it starts the boulder (follow-up 2)
            {11, 83, 0, 0, 0, 0, 0, 4, 0, 103, 104, 105, 110, -1, -1, 2},
            // the hero in the top-right corner arms the band (80) again (follow-up 3); in the
            // top-left one, a zone with no follow-up (6)
            {11, 84, 400, 20, 0, 60, 60, 1, 0, 2, -1, -1, 80, -1, -1, 3},
            {11, 85, 20, 20, 0, 60, 60, 1, 0, 2, -1, -1, -1, -1, -1, 6},
            {27, 101, 60, 240, 0, 0},
            {27, 103, 180, 440, 0, 0},
            {27, 104, 240, 440, 0, 0},
            {27, 105, 300, 440, 0, 0},
            // the boulder (kind 25, no mode): rolls right at 4 px a frame when started, raising dust
            {25, 110, 40, 380, 0, 0, 0, 0, 0, 0, 0, 4},
            // shake while inside (type 2: 3 px, 300 ms)
            {28, 90, 380, 400, 0, 60, 60, 2, 3, 300},
            // a row of zones along y 100: 6 sets the event values, 7 the overlay, 12 marks the hero
            // and companion inside together, 16 hangs the switch hint over the hero, 19 hangs
            // actor 120 over the hero for 3 s, 20 the debug drawing
            {28, 91, 20, 100, 0, 60, 40, 6, 100, 30},
            {28, 92, 90, 100, 0, 60, 40, 7, 0, 5},
            {28, 93, 160, 100, 0, 60, 40, 12},
            {28, 94, 230, 100, 0, 60, 40, 16},
            {28, 95, 300, 100, 0, 60, 40, 19, 120, 3000},
            {28, 96, 370, 100, 0, 60, 40, 20},
            {26, 120, 330, 60, 56 << 8},
            // particles while in view, unless Settings.fxOn is off (type 9)
            {28, 97, 120, 20, 0, 120, 80, 9},
            // clocks (types 3 and 4: cycles of stats[8] + stats[9] and of stats[8] ms) for two
            // search beams (kind 44): a beam is on while its clock (stats[9]) is between stats[10]
            // and stats[11] ms into its cycle, and a hero caught in it calls a saucer from the
            // edge stats[8]
            {28, 98, 0, 0, 0, 0, 0, 3, 1000, 1500},
            {28, 99, 0, 0, 0, 0, 0, 4, 2000},
            {44, 111, 380, 180, 0, 0, 60, 40, 0, 98, 0, 1000},
            {44, 112, 380, 240, 0, 0, 60, 40, 0, 99, 0, 800},
            // decorations along the left wall, in the middle (kind 40, as wide as the view) and at
            // the right: kind 23 draws map tiles in two columns, kind 45 a beam of light
            {19, 121, 30, 560, 0},
            {20, 122, 30, 520, 0},
            {38, 124, 30, 480, 0, 0, 0},
            {48, 127, 30, 440, 0},
            {40, 125, 240, 260, 0},
            {23, 123, 380, 470, 0, 0, 1},
            {45, 126, 400, 520, 0, 0, 0, -40, 40, 60},
            // kinds 99 and 100 (the second in palette 0, its variant) stand at the lower right
            {99, 128, 400, 580, 0},
            {100, 129, 460, 580, 0},
    };

    // mode bits: 1 auto-scroll, 2 side view, 4 plane, 8 perspective, 16 shooter, 32 simple, 64 alternate look
    static void level(List<byte[]> e, String[] map, int modes, int[][] actors) throws Exception {
        // A level without flight paths gets an empty paths entry, so every level still has six
        // entries.
        level(e, map, modes, actors, new int[0][]);
    }

    // paths: the level's flight paths, rows of pairs of x and altitude in pixels
    static void level(List<byte[]> e, String[] map, int modes, int[][] actors, int[][] paths) throws Exception {
        // Every row must be as long as the first: a shorter row throws in charAt, and a longer one
        // is cut.
        int w = map[0].length();
        int h = map.length;
        int[] types = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                types[y * w + x] = type(map[y].charAt(x));
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Header: u16 width and u16 height in cells, then one byte of mode bits (level 3: 2 | 4 |
        // 8 | 16 = 30).
        u16(header, w);
        u16(header, h);
        header.write(modes);
        e.add(entry(header.toByteArray()));
        byte[] cells = new byte[w * h];
        for (int i = 0; i < cells.length; i++) {
            // Types 0..27 fit in a byte.
            cells[i] = (byte) types[i];
        }
        // The same cells serve as tile indexes (entry 1) and as collision types (entry 3), so each
        // cell is drawn with its type's tile from the tile set.
        e.add(entry(cells));
        // The attributes entry is empty.
        e.add(entry(new byte[0]));
        e.add(entry(cells));
        int[][] rows = new int[actors.length][];
        for (int i = 0; i < actors.length; i++) {
            // copyOf pads the row with zeros to 32 values; a row longer than 32 would be cut.
            rows[i] = java.util.Arrays.copyOf(actors[i], 32);
        }
        // Written as type 1, short[][]. Negative values go out as two's complement, -60 as C4 FF.
        e.add(entry(rows(1, rows)));
        // Written as type 2, int[][] of 16-bit values. An empty paths array gives a count of 0.
        e.add(entry(rows(2, paths)));
    }

    // ---- /data: frame tables, enemy table, kind table, quests, scripts

    // Frame tables: [table id = animIndex][row] = {state, dirBase, duration ms, speed, next action}.
    // dirBase -1 keeps the current animation, -2 records the actor and hides it. A duration of -1
    // plays the animation once and leaves the end to the code; 0 waits for the animation to end
    // (it plays once only when next is not -1); 10000 ends when speed is 0. next -1 means none.
    static final int[][][] FRAME_TABLES = {
        // 0: kind 1 (Player3, the hero)
        {
            {0, 90, 0, 0, -1}, {1, 97, 0, 0, -1}, {5, 79, 500, 0, 0}, {20, 80, 1500, 0, 22},
            {22, 80, 0, 0, -1}, {50, 81, 100, 0, 51}, {51, 18, 0, 0, -1}, {52, 81, 150, 0, 0},
            {104, 81, 80, 0, 0}, {105, 82, 300, 0, 0}, {106, -1, 0, 0, -1}, {108, 83, 0, 0, -1},
            {110, 84, 400, 0, 0}, {111, 24, 0, 0, -1}, {112, 27, 0, 768, -1}, {113, 84, 400, 0, 0},
            {118, 85, 1000, 0, 0}, {125, 87, 0, 0, -1}, {126, 87, 100, 0, 125}, {127, 87, 0, 0, -1},
            {128, 87, 100, 0, 127}, {129, 90, 0, 0, -1}, {130, 97, 0, 0, -1}, {134, 88, 0, 0, -1},
            {135, 88, 0, 0, -1}, {136, 86, 0, 0, -1}, {138, 86, 300, 0, 0}, {141, 102, 300, 3072, 0},
            {142, -1, 0, 0, -1}, {143, 79, 2000, 0, 0}, {144, 78, 0, 0, -1}, {145, 89, 0, 0, -1},
            {146, 86, 0, 0, -1}, {147, 86, 200, 0, 148}, {148, 86, 300, 0, 0}, {150, 18, 300, 0, 151},
            {151, 18, 0, 0, -1}, {152, 81, 200, 0, 0}, {155, 83, 0, 0, -1}, {200, 30, 300, 0, 0},
            {201, 33, 300, 0, 0}
        },
        // 1: kind 5 (pot: lifted, thrown, breaks)
        {
            {0, -1, 0, 0, -1}, {16, -1, 0, 0, -1}, {17, -1, 0, 0, -1}, {19, -1, 100, 0, -2},
            {23, -1, 0, 0, -1}, {24, -1, 0, 0, -1}
        },
        // 2: kind 6
        {
            {0, 0, 0, 0, -1}, {12, 4, 500, 0, 178}, {176, 1, 500, 0, 178}, {177, 2, 500, 0, 178},
            {178, 3, 0, 1024, -1}
        },
        // 3: kind 12
        {
            {0, 0, 0, 0, -1}, {124, 1, 0, 0, -1}
        },
        // 4: kind 13 (Enemy, diving flyer)
        {
            {0, 0, 0, 0, -1}, {4, 2, 0, 2048, -1}, {5, 4, 500, 0, 0}, {15, 1, 0, 1024, -1},
            {20, 5, 500, 0, -2}, {141, 1, 0, 0, -1}, {142, 1, 1500, 1024, -1}, {143, 3, 1000, 0, -1},
            {145, 0, 0, 0, -1}
        },
        // 5: kind 15 (turtle)
        {
            {0, 0, 0, 0, -1}, {16, 2, 0, 0, -1}, {17, 2, 0, 0, -1}, {23, 2, 0, 0, -1},
            {101, 1, 0, 512, -1}, {102, 1, 0, 512, -1}
        },
        // 6: kind 16 (Enemy, soldier; modes stats[10] 0..5)
        {
            {0, 0, 0, 0, -1}, {1, 1, 0, 0, -1}, {2, 1, 10000, 512, 0}, {4, 2, -1, 0, -1},
            {5, 3, -1, 0, -1}, {18, 4, 0, 0, 1}, {20, 5, 500, 0, -2}, {202, 0, 1000, 0, 1},
            {204, 6, 1000, 0, 20}, {205, 7, 0, 0, -1}, {207, 7, 0, 0, -1}, {208, 7, 0, 0, -1},
            {209, 8, 500, 0, 205}, {212, 8, 1000, 0, 205}, {213, 3, 500, 0, 205}, {214, 6, 0, 0, -1},
            {215, 5, 500, 0, -2}, {216, 3, 500, 0, 220}, {217, 9, 1000, 0, 220}, {218, 4, 500, 0, 220},
            {220, 1, 0, 0, -1}, {221, 0, 2000, 0, 220}
        },
        // 7: kind 14 (chaser)
        {
            {0, 0, 0, 0, -1}, {2, 3, 0, 0, -1}, {4, 3, 0, 0, -1}, {12, 0, 1000, 0, 4},
            {51, 4, 500, 2048, 12}, {101, 1, 0, 0, -1}, {102, 2, 500, 0, 4}, {103, 5, 500, 0, 12}
        },
        // 8: kind 80 (splash, spawned on bank 8)
        {
            {0, -1, 0, 0, -1}, {131, 60, 0, 0, 132}
        },
        // 9: kind 25 (cannon)
        {
            {0, 0, 0, 0, -1}, {101, 1, 0, 0, -1}, {102, 2, 1000, 0, 103}, {103, 2, 1000, 0, 102},
            {104, 2, 0, 0, -1}, {105, 0, 500, 0, 106}, {106, 0, 0, 0, -1}, {107, 3, 600, 0, 108},
            {108, 0, 0, 0, -1}, {109, 0, 0, 0, -1}
        },
        // 10: kind 27 (pickup; the code picks its animations from variant)
        {
            {0, -1, 0, 0, -1}, {20, -1, 0, 0, -1}, {123, -1, 0, 0, -1}, {124, -1, 0, 0, -1},
            {125, -1, 0, 0, -2}, {126, -1, 0, 0, -1}
        },
        // 11: kind 29 (Player2, the partner)
        {
            {0, 0, 0, 0, -1}, {1, 3, 0, 0, -1}, {20, 19, 1500, 0, 22}, {22, 19, 0, 0, -1},
            {50, 16, 100, 0, 51}, {51, 15, 0, 0, -1}, {52, 16, 150, 0, 0}, {101, 17, -1, 0, -1},
            {102, 24, 0, 0, -1}, {103, 18, 500, 0, 0}, {107, 20, 0, 0, -1}, {109, 20, 300, 0, 0},
            {110, 21, 0, 0, -1}, {111, 21, 100, 0, 110}, {112, 22, 0, 0, -1}, {115, 23, 0, 0, -1},
            {116, 3, 0, 0, -1}
        },
        // 12: kind 30 (switch; anims 33 = off, 34 = on)
        {
            {0, -1, 0, 0, -1}, {161, 33, 0, 0, -1}, {162, 34, 0, 0, -1}
        },
        // 13: kind 18 (wind)
        {
            {0, 0, 0, 0, -1}, {171, 1, 0, 0, -1}, {172, 1, 0, 0, -1}
        },
        // 14: kind 32 (Enemy, shooter)
        {
            {0, 0, 0, 0, -1}, {4, 1, -1, 0, -1}, {5, 3, 500, 0, 0}, {11, 0, 0, 0, -1},
            {12, 2, 0, 0, -1}, {20, 4, 500, 0, -2}, {221, 2, 0, 0, -1}, {222, 5, 500, 0, 0}
        },
        // 15: kind 88 (shell, spawned on bank 8)
        {
            {0, -1, 0, 0, -1}, {2, 61, 0, 2560, -1}, {181, 61, 0, 0, -1}, {182, 62, 500, 0, -2}
        },
        // 16: kind 42
        {
            {0, 0, 0, 0, -1}, {211, 0, 0, 0, -1}, {212, 0, 0, 0, -1}, {213, 1, 0, 0, -1},
            {214, 2, 0, 0, -1}, {215, 3, 500, 0, 213}, {216, 4, 500, 0, 214}
        },
        // 17: kind 43 (Enemy, UFO; spawned on bank 25)
        {
            {0, 0, 0, 0, -1}, {15, 1, 0, 1536, -1}, {20, 5, 500, 0, -2}, {101, 1, 0, 1536, -1},
            {102, 2, 300, 0, 103}, {103, 3, 0, 0, -1}, {104, 1, 0, 1536, -1}, {105, 2, 300, 0, 103},
            {106, 4, 1000, 0, 15}, {107, 5, 0, 0, -1}
        },
        // 18: kind 47 (Airplane)
        {
            {0, 4, 0, 0, -1}, {1, -1, 0, 2048, -1}, {5, 8, 500, 0, 0}, {20, 9, 0, 0, -1},
            {21, 9, 1000, 0, 22}, {22, 9, 0, 0, -1}
        },
        // 19: kind 46 (Player)
        {
            {0, 2, 0, 0, -1}, {5, 10, 500, 0, 0}, {20, 11, 1500, 0, 22}, {22, 11, 0, 0, -1},
            {51, 12, 0, 0, -1}, {52, 2, 0, 0, -1}, {101, 3, 0, 0, -1}, {102, 13, 0, 0, -1}
        },
        // 20: kind 50 (breakable container)
        {
            {0, 0, 0, 0, -1}, {101, 1, 0, 0, -1}, {102, 1, 0, 0, -1}
        },
        // 21: kind 51 (squid / tentacle)
        {
            {0, 0, 0, 0, -1}, {5, 5, 500, 0, 106}, {101, 1, -1, 0, -1}, {102, 2, 0, 0, -1},
            {103, 3, 1000, 0, -2}, {105, 2, 0, 1024, -1}, {106, -1, 0, 0, -1}
        },
        // 22: kind 53 (Enemy, turret)
        {
            {0, 2, 0, 0, -1}, {2, 13, 0, 1024, -1}, {4, 3, 0, 0, -1}, {5, 13, 500, 0, 0},
            {12, 2, 0, 0, -1}, {20, 13, 500, 0, -2}, {101, 2, 1000, 0, 0}
        },
        // 23: kind 60 (Enemy, linked to a kind 32)
        {
            {0, 0, 0, 0, -1}, {4, 1, 1000, 0, 0}, {101, 2, 0, 0, -1}, {215, 3, 500, 0, -2}
        },
        // 24: kind 57 (jumping platform)
        {
            {0, 0, 0, 0, -1}, {101, 1, 0, 0, -1}, {102, 2, 0, 0, -1}, {103, 3, -1, 0, -1},
            {104, 0, 0, 0, -1}
        },
        // 25: kind 62 (Enemy, plane)
        {
            {0, 0, 0, 0, -1}, {1, 1, 0, 0, -1}, {5, 3, 500, 0, 0}, {20, 4, 500, 0, -2},
            {108, 0, 0, 0, -1}, {109, 0, 0, 0, -1}, {110, 5, 0, 0, -1}
        },
        // 26: kind 63 (Enemy, boss)
        {
            {0, 0, 0, 0, -1}, {1, 1, 0, 0, -1}, {5, 2, 500, 0, 0}, {20, 3, 1000, 0, -2},
            {100, 4, 0, 0, -1}, {102, 5, 2000, 0, 114}, {103, 6, 0, 0, 0}, {104, 7, 500, 0, 0},
            {106, 8, 1000, 0, 108}, {108, 9, 0, 0, 0}, {109, 7, 500, 0, 0}, {111, 5, 2000, 0, 0},
            {112, 9, 0, 0, 0}, {113, 10, 3000, 0, 0}, {114, 4, 500, 0, 0}
        },
        // 27: no kind uses this table
        {},
        // 28: kind 98 (bomb, spawned on bank 8)
        {
            {0, 63, 0, 0, -1}, {16, 63, 0, 0, -1}, {17, 63, 0, 0, -1}, {19, -1, 0, 0, -1},
            {23, 63, 0, 0, -1}, {101, 63, 0, 0, -1}
        },
        // 29: kind 67 (gate driven by a kind-30 switch: 101 closed, 103 opening, 102 open, 104 closing)
        {
            {0, 0, 0, 0, -1}, {101, 1, 0, 0, -1}, {102, 2, 0, 0, -1}, {103, 2, 0, 0, -1}, {104, 3, 600, 0, 101}
        },
        // 30: kind 69 (Enemy, brute)
        {
            {0, 0, 0, 0, -1}, {1, 3, 0, 0, -1}, {2, 3, 0, 0, -1}, {4, 9, 600, 0, 1},
            {5, 18, 500, 0, 0}, {20, 12, 500, 0, -2}, {102, 0, 1000, 0, 2}, {103, 6, 1500, 2048, 1}
        }
    };

    // {kind, health (= maxHealth), damage its attacks do}, for every Enemy including the players
    static final int[][] ENEMIES = {
        {1, 100, 20}, {29, 100, 0}, {46, 100, 10}, {47, 100, 10},
        {13, 30, 10}, {16, 40, 10}, {32, 60, 10}, {43, 60, 10}, {53, 60, 10},
        {60, 20, 0}, {62, 20, 10}, {63, 100, 15}, {69, 120, 20}
    };

    // {kind, height in pixels}; the sprite bank of a level actor is its kind, less 53 past 52
    static final int[][] KINDS = {
        {1, 50}, {3, 20}, {5, 20}, {6, 20}, {12, 20}, {13, 20}, {14, 20}, {15, 20}, {16, 50},
        {18, 20}, {19, 20}, {20, 20}, {22, 20}, {23, 20}, {24, 20}, {25, 20}, {26, 20}, {27, 20},
        {29, 50}, {30, 20}, {31, 20}, {32, 20}, {33, 20}, {34, 20}, {35, 20}, {36, 20}, {39, 20},
        {40, 20}, {41, 20}, {42, 20}, {43, 20}, {44, 20}, {46, 50}, {47, 20}, {49, 20}, {50, 20},
        {51, 20}, {53, 40}, {55, 20}, {56, 20}, {57, 0}, {58, 20}, {60, 50}, {61, 20}, {62, 20},
        {63, 50}, {65, 60}, {66, 20}, {67, 20}, {69, 50}, {71, 20}, {98, 20}, {99, 20}, {100, 20},
        {38, 20}, {45, 20}, {48, 20}
    };

    // Quests: {status (0 running), item variant, required, collected}
    static final int[][] QUESTS = {
            // quest 0: bring 3 gems (pickups of variant 6)
            {0, 6, 3, 0},
    };

    // Scripts: pairs of operation and argument (see Game.runScript)
    static final int[][] SCRIPTS = {
            // 0: the quest giver asks for the gems and starts quest 0
            {1, 120, 2, 0},
            // 1: the quest is done
            {1, 121},
            // 2: the quest ran out of time and ends
            {1, 122, 7, 0},
            // 3: the end of the plane's flight: on to the chase
            {5, 4},
            // 4: the end of the ally's ride: back to level 0
            {5, 0},
            // 5: the event of level 0's door to level 1
            {1, 124},
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            // 20, 21: the boss's words as its health falls below 70% and 25%
            {1, 140},
            {1, 141},
            // 22: the boss is dead: on to the plane's flight
            {5, 3},
            {}, {}, {}, {}, {}, {}, {},
            // 30: the entry of level 8: a message, and event flag 1 set
            {1, 150, 6, 1},
            // 31: a coin of level 8 vanishes
            {1, 151, 4, 101},
            // 32: the entry zone of level 8 is armed again
            {3, 30},
    };

    static void writeData() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        // Entry order in /data: frame tables 0, enemies 1, kinds 2, quests 3, scripts 4. Frame
        // tables are addressed by position, so the empty table 27 keeps the later tables at their
        // indexes.
        e.add(entry(tables(FRAME_TABLES)));
        e.add(entry(rows(2, ENEMIES)));
        int[][] kinds = new int[KINDS.length][];
        for (int i = 0; i < KINDS.length; i++) {
            int k = KINDS[i][0];
            // Each kind row becomes {kind, height, sprite bank}. Kinds below 53 use their own set
            // and the rest use kind - 53: kind 69 uses set 16, like kind 16, and kinds 98 and 100
            // use sets 45 and 47.
            kinds[i] = new int[]{k, KINDS[i][1], k < SETS ? k : k - SETS};
        }
        e.add(entry(rows(1, kinds)));
        e.add(entry(rows(2, QUESTS)));
        // Written as short[][]. A script's number is its row index, so the empty rows keep 20..22
        // and 30..32 at their numbers.
        e.add(entry(rows(1, SCRIPTS)));
        writePack("data", e);
    }

    static void writeLevels() throws Exception {
        // Levels are written in order of their number, six entries each, so level n starts at
        // entry 6 * n. Level 7 comes after level 6, though it is reached from level 1.
        List<byte[]> e = new ArrayList<byte[]>();
        level(e, LEVEL0, 0, ACTORS0);
        // 24 x 32 cells, 480 x 640 px.
        level(e, open(24, 32), 0, ACTORS1);
        level(e, LEVEL2, 0, ACTORS2);
        // 20 x 100 cells, 400 x 2000 px, with the side view, plane, perspective and shooter bits.
        level(e, open(20, 100), 2 | 4 | 8 | 16, ACTORS3, PATHS3);
        // 12 x 64 cells, 240 x 1280 px, the size of the chase zone.
        level(e, open(12, 64), 0, ACTORS4);
        // Auto-scroll and side view: 1 | 2 = 3.
        level(e, LEVEL5, 1 | 2, ACTORS5);
        level(e, LEVEL6, 0, ACTORS6);
        level(e, level7(), 0, ACTORS7);
        level(e, open(24, 32), 0, ACTORS8);
        writePack("lvl", e);
    }
}
