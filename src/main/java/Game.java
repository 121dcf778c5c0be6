import javax.microedition.lcdui.Graphics;

/**
 *  The engine: loads the data, runs the level and draws each frame. Its state is static, like
 *  MathUtil's, so actors reach it as Game.x.
 */
class Game extends MathUtil {

    // Number of sounds in the sound pack, ids 0..21
    static final int SOUND_COUNT = 22;
    // Number of sprite sets in the graphics pack
    static final int SPRITE_SET_COUNT = 53;

    // Sound queue runs only when set (Settings.soundOn and not Settings.muted)
    static boolean soundEnabled;
    // Frame rate and memory overlay (Settings.showProfiler)
    static boolean showDebug;

    static int currentLevel;

    // Sprite sets by bank number, the second argument of the spawn calls
    static FrameSet[] spriteSets;
    // Tile set of the map layer
    static FrameSet tileSet;

    // Collision type of each map cell, row by row
    static byte[] tileTypes;
    // Map size in cells
    static int mapWidth, mapHeight;

    // Top-left corner of the 240 x 320 view, in world pixels
    static int cameraX, cameraY;

    Game(Object midlet, Object display) {
        super(midlet, display);
    }

    /**
     * Loads the tables, sounds, text, sprites and the starting level. A missing or broken data
     * file leaves the game without it rather than stopping the MIDlet.
     */
    void initGame() {
        soundEnabled = Settings.soundOn && !Settings.muted;
        showDebug = Settings.showProfiler;
        try {
            selectResourcePair("/math", 0, 1);
            Entity.initLayers(240, 320, 20, 20);
            Entity.init(SOUND_COUNT);
            for (int i = 0; i < SOUND_COUNT; i++) {
                Entity.loadSound("/snd", i);
            }
            closeStream();
            loadLevel("/text", 0);
            loadSprites();
            // A saved game starts on its level, a new one on the level Settings names.
            byte[] save = readRecord("save");
            loadMap(save == null ? Settings.level : readIntAt(save, 0));
        } catch (Exception e) {
            logLine("initGame: " + e);
        }
    }

    // Builds the sprite sets and the tile set from the graphics pack
    static void loadSprites() {
        selectResource("/gfx");
        // Entry 0 lists the first entry of each set; the tile set comes after the sprite sets.
        short[] first = (short[]) readObject(0);
        spriteSets = new FrameSet[SPRITE_SET_COUNT];
        for (int i = 0; i < SPRITE_SET_COUNT; i++) {
            spriteSets[i] = new FrameSet(first[i]);
        }
        tileSet = new FrameSet(first[SPRITE_SET_COUNT]);
        closeStream();
    }

    /**
     * Loads a level's map: six entries per level in the level pack (header, tiles, tile
     * attributes, collision types, actors, paths).
     */
    static void loadMap(int level) {
        selectResource("/lvl");
        int base = level * 6;
        byte[] header = readBlock(base);
        byte[] tiles = readBlock(base + 1);
        byte[] attrs = readBlock(base + 2);
        tileTypes = readBlock(base + 3);
        closeStream();
        currentLevel = level;
        mapWidth = readShortAt(header, 0);
        mapHeight = readShortAt(header, 2);
        Entity.loadLayer(0, header, tiles, attrs.length == 0 ? null : attrs, tileSet, -1, 0, 0, 0);
    }

    void resume() {
        startLoop();
        onResume();
    }

    // Saves through onPause and stops the sound
    void pause() {
        onPause();
        Entity.updateAll();
    }

    void shutdown() {
        pause();
        stopLoop();
    }

    void renderFrame() throws Exception {
        Graphics g = currentGraphics;
        Entity.setOffset(0, cameraX, cameraY);
        Entity.drawLayer(g, -1);
        DebugOverlay.drawDebugOverlay(g);
        Entity.soundTick();
    }

    /**
     * Saves progress to the record store. MathUtil.onPause calls it, so progress survives when
     * the MIDlet is not resumed.
     */
    static void flushState() {
        byte[] save = new byte[4];
        writeInt(save, 0, currentLevel);
        writeRecord("save", save);
    }

    // MIME type of a sound pack entry's media type
    static String contentType(int mediaType) {
        switch (mediaType) {
            case 0:
                return "audio/midi";
            case 1:
                return "audio/x-wav";
            case 2:
                return "audio/mpeg";
            default:
                return null;
        }
    }
}
