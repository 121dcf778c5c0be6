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

    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        out.mkdirs();
        writeMath();
        writeSounds();
        writeText();
        writeGraphics();
        writeLevels();
    }

    // ---- pack container: u16 entry count, u16 file count (1), u16 first entry (0), u32 offsets

    static void writePack(String name, List<byte[]> entries) throws Exception {
        int n = entries.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, n);
        u16(b, 1);
        u16(b, 0);
        int offset = 6 + 4 * (n + 1);
        for (int i = 0; i <= n; i++) {
            u32(b, offset);
            if (i < n) {
                offset += entries.get(i).length;
            }
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(b.toByteArray());
        f.close();
    }

    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xFF);
        b.write((v >> 8) & 0xFF);
    }

    static void u32(ByteArrayOutputStream b, int v) {
        u16(b, v);
        u16(b, v >> 16);
    }

    // An entry: tag byte 0 (uncompressed), then the body
    static byte[] entry(byte[] body) {
        byte[] e = new byte[body.length + 1];
        System.arraycopy(body, 0, e, 1, body.length);
        return e;
    }

    // ---- typed arrays for MathUtil.readTagged: tag = subtype << 4 | long length << 3 | type

    static void length(ByteArrayOutputStream b, int tag, int n) {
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
            b.write(x);
        }
        return b.toByteArray();
    }

    // short[] (type 1) or int[] (type 2) stored as 16-bit values
    static byte[] shorts(int type, int[] v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        length(b, 0x10 | type, v.length);
        for (int x : v) {
            u16(b, x);
        }
        return b.toByteArray();
    }

    // short[][] or int[][] of 16-bit rows
    static byte[] rows(int type, int[][] v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        length(b, 0x24 | type, v.length);
        for (int[] row : v) {
            b.write(shorts(type, row));
        }
        return b.toByteArray();
    }

    // int[][][] of 16-bit values
    static byte[] tables(int[][][] v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        length(b, 0x06, v.length);
        for (int[][] t : v) {
            b.write(rows(2, t));
        }
        return b.toByteArray();
    }

    // ---- /math: cosine quarter wave (the table sinFixed mirrors) and 8.8 square roots

    static void writeMath() throws Exception {
        int[] cos = new int[65];
        for (int i = 0; i < 65; i++) {
            cos[i] = (int) Math.round(256 * Math.cos(i * Math.PI / 128));
        }
        int[] sqrt = new int[256];
        for (int i = 0; i < 256; i++) {
            sqrt[i] = (int) Math.round(256 * Math.sqrt(i));
        }
        List<byte[]> e = new ArrayList<byte[]>();
        e.add(entry(shorts(2, cos)));
        e.add(entry(shorts(2, sqrt)));
        writePack("math", e);
    }

    // ---- /snd: one short MIDI note per sound id; tag 0 is the media type audio/midi

    static void writeSounds() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        for (int id = 0; id < 22; id++) {
            int note = 48 + id * 2;
            byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 12,
                    0, (byte) 0x90, (byte) note, 100,
                    48, (byte) 0x80, (byte) note, 0,
                    0, (byte) 0xFF, 0x2F, 0};
            e.add(entry(midi));
        }
        writePack("snd", e);
    }

    // ---- /text: string tables (u32 count, u32 end offsets, UTF-8 bytes)

    static final int STRING_COUNT = 263;

    static String[] strings() {
        String[] s = new String[STRING_COUNT];
        for (int i = 0; i < s.length; i++) {
            s[i] = " ";
        }
        return s;
    }

    static byte[] stringTable(String[] s) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u32(b, s.length);
        for (String x : s) {
            data.write(x.getBytes("UTF-8"));
            u32(b, data.size());
        }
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
    static final int ANIMS = 100;
    static final int ANIM_FRAMES = 6;

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // Number of frames a set holds: frames drawn by id reach 317 in set 0 and 129 in set 8
    static int frameCount(int set) {
        return set == 0 ? 320 : set == 8 ? 130 : 16;
    }

    /**
     * A placeholder sprite set: every frame is the same w x h box standing on its origin, in
     * one flat colour; every animation runs ANIM_FRAMES frames of 100 ms.
     */
    static void spriteSet(List<byte[]> e, int set) throws Exception {
        int w = 20;
        int h = 30;
        int frames = frameCount(set);
        e.add(entry(shorts(1, new int[]{0, 0, 1})));
        int[] start = new int[ANIMS + 1];
        for (int a = 0; a <= ANIMS; a++) {
            start[a] = a * ANIM_FRAMES;
        }
        e.add(entry(shorts(1, start)));
        int[] zeros = new int[ANIMS * ANIM_FRAMES];
        int[] ticks = new int[ANIMS * ANIM_FRAMES];
        java.util.Arrays.fill(ticks, 1);
        e.add(entry(bytes(zeros)));
        e.add(entry(bytes(zeros)));
        e.add(entry(bytes(ticks)));
        e.add(entry(bytes(zeros)));
        e.add(entry(bytes(zeros)));
        int[] rects = new int[frames * 4];
        int[] sources = new int[frames * 2];
        for (int f = 0; f < frames; f++) {
            rects[f * 4] = -w / 2;
            rects[f * 4 + 1] = -h;
            rects[f * 4 + 2] = w;
            rects[f * 4 + 3] = h;
        }
        e.add(entry(bytes(rects)));
        e.add(entry(shorts(1, sources)));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((set * 0.37f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        e.add(entry(png(img)));
    }

    // Colour of each collision type's tile
    static Color tileColor(int type) {
        if (type < 16) {
            return new Color(60 + type * 10, 140 + type * 7, 60 + type * 6);
        }
        int[] special = {0x404040, 0x805020, 0x101010, 0xC0A060, 0xB09050, 0xC0A060, 0xB09050,
                0x203060, 0xD08020, 0x506070, 0x80A0C0, 0x80A0C0};
        return new Color(special[type - 16]);
    }

    // The tile set: one 20 x 20 tile per collision type 0..27, drawn in that type's colour
    static void tileSet(List<byte[]> e) throws Exception {
        int tiles = 28;
        e.add(entry(shorts(1, new int[]{0, 0, 1})));
        e.add(entry(shorts(1, new int[]{0})));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        e.add(entry(bytes(new int[0])));
        int[] rects = new int[tiles * 4];
        int[] sources = new int[tiles * 2];
        BufferedImage img = new BufferedImage(20 * tiles, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int t = 0; t < tiles; t++) {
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

    static void writeGraphics() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        e.add(null);
        int[] first = new int[SETS + 1];
        for (int s = 0; s < SETS; s++) {
            first[s] = e.size();
            spriteSet(e, s);
        }
        first[SETS] = e.size();
        tileSet(e);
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
        return 16 + "#DoabcdsOBuv".indexOf(c);
    }

    static final String[] LEVEL0 = {
            "########################",
            "#......................#",
            "#......................#",
            "#...######.............#",
            "#......................#",
            "#..............1111....#",
            "#..............1111....#",
            "#..............1111....#",
            "#......................#",
            "#......................#",
            "#..........#...........#",
            "#..........#...........#",
            "#..........#...........#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#.......22222..........#",
            "#.......22222..........#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#...............#####..#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "########################",
    };

    static final int[][] ACTORS0 = {};

    static void level(List<byte[]> e, String[] map, int[][] actors) throws Exception {
        int w = map[0].length();
        int h = map.length;
        int[] types = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                types[y * w + x] = type(map[y].charAt(x));
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        u16(header, w);
        u16(header, h);
        e.add(entry(header.toByteArray()));
        byte[] cells = new byte[w * h];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) types[i];
        }
        e.add(entry(cells));
        e.add(entry(new byte[0]));
        e.add(entry(cells));
        e.add(entry(rows(1, actors)));
        e.add(entry(rows(2, new int[0][])));
    }

    static void writeLevels() throws Exception {
        List<byte[]> e = new ArrayList<byte[]>();
        level(e, LEVEL0, ACTORS0);
        writePack("lvl", e);
    }
}
