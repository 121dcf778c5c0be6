import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 *  The engine: loads the data, runs the level's actors, moves the camera and draws each frame.
 *  Its state is static, like MathUtil's, so actors reach it as Game.x.
 */
class Game extends MathUtil {

    // Number of sounds in the sound pack, ids 0..21
    static final int SOUND_COUNT = 22;
    // Number of sprite sets in the graphics pack
    static final int SPRITE_SET_COUNT = 53;
    // Angle units per turn of sin and cos, which take degrees
    static final int fullCircle = 360;

    // Game states: playing, loading the next level, restarting after the hero's death
    static final int STATE_PLAY = 0;
    /**
     * Set by script operation 5 with nextLevel. update loads that level at the end of the frame.
     */
    static final int STATE_NEXT_LEVEL = 11;
    /**
     * update restarts from the checkpoint 25 frames after this state is set.
     */
    static final int STATE_DEAD = 12;

    ////////////////////////////////////////////////////////////////////////////
    //  Settings
    ////////////////////////////////////////////////////////////////////////////

    // Sound queue runs only when set (Settings.soundOn and not Settings.muted)
    static boolean soundEnabled;
    // Frame rate and memory overlay (Settings.showProfiler)
    static boolean showDebug;
    static int difficulty;
    // No damage while above 0 (Settings.invincible)
    static int godMode;
    // Free movement by keys (Settings.cheats)
    static boolean debugMode, noClip;
    // Ambient particles off (not Settings.fxOn)
    static boolean effectsDisabled;
    static int detailLevel;

    ////////////////////////////////////////////////////////////////////////////
    //  Actors
    ////////////////////////////////////////////////////////////////////////////

    // Every actor of the level, registered or not, and spawned ones
    static Vector actors = new Vector();
    // Actors with flag 0x10, which block others
    static Vector solidActors = new Vector();
    // Spawned actors removed during this frame
    private static Vector removed = new Vector();

    // The controlled character, the kind-1 hero, the kind-29 companion and the kind-46 ally
    static Player3 player, hero, companion, ally;
    // The kind-8 zone that owns the camera
    static Actor cameraActor;
    static Actor squid, boss, operatedMachine, marker, pendingTrigger, grabSprite, lastEnemy;
    // The level's exit door (a door to another level), which kind-32 shots aim at
    static Actor home, exitDoor;
    // The actor whose bar shows the remaining wave
    static Player3 bossBar;

    static boolean partnerJoined, carrying, cutscene, fallingOut, groupReady, inMenu;

    ////////////////////////////////////////////////////////////////////////////
    //  Level and camera
    ////////////////////////////////////////////////////////////////////////////

    static int currentLevel, nextLevel, chapter;
    static int gameState, gameMode, playMode, playSubMode;
    // Level modes, from the level header
    static boolean autoScroll, sideView, airplaneMode, perspectiveMode, shooterMode, simpleMode, alternateLook;

    // Collision type of each map cell, row by row
    static byte[] tileTypes;
    // Map size in cells
    static int mapWidth, mapHeight;
    // Flight paths of the level: pairs of x and altitude in pixels
    static int[][] paths;

    // Top-left corner of the 240 x 320 view, in world pixels, and its limits
    static int cameraX, cameraY, cameraMode;
    /**
     * Set by updateRooms. When the room is smaller than the view, the maximum falls below the
     * minimum and clamp keeps the minimum.
     */
    static int cameraMinX, cameraMaxX, cameraMinY, cameraMaxY;
    static int savedCameraX, savedCameraY;
    // The view in fixed point: left, top, right, bottom
    static int[] screenBounds = new int[4];
    // The current room in pixels and cells
    static int roomX, roomY, roomWidth, roomHeight;
    // Scrolling zone: pixels scrolled, pixels per frame, direction in degrees
    static int scrollOffset, scrollSpeed, scrollDirection, scrollMin, scrollMax;
    static boolean slowScroll;
    static int horizonOffset;
    // Screen shake amplitude in pixels and the time it lasts
    static int shakeAmount, shakeTime;

    // Door transitions
    static int fadeState, pendingEvent = -1;
    static boolean transitionPending, redrawNeeded;
    /**
     * pendingLevel of -1 means no level change is waiting.
     */
    private static int pendingLevel = -1, pendingX, pendingY, pendingAngle;

    ////////////////////////////////////////////////////////////////////////////
    //  Events, messages, quests, scripts
    ////////////////////////////////////////////////////////////////////////////

    static int dialogMode, dialogId;
    // The message on screen, or null
    static String activeDialog;
    /**
     * Milliseconds the message stays up.
     */
    private static int dialogTime;
    private static Actor dialogSpeaker;
    static Object pendingScene;
    static int currentScene = -1, finishedScene = -1;
    static int triggerState, eventValue, eventStart, eventEnd;
    static boolean overlayAlternate;
    static int overlayValue;
    /**
     * The dialog settings of the event being handled: slot 1 text id, slot 2 dialog mode.
     */
    static int[] script;

    // Events waiting for the HUD: type and parameter
    private static int[] events = new int[16];
    /**
     * Counts ints, two per event, so the queue holds at most 8 events.
     */
    private static int eventCount;
    // The notice on screen and the time left
    private static String notice;
    /**
     * Milliseconds left.
     */
    private static int noticeTime;

    // Quests: type, item variant, required, collected
    static int[][] quests;
    /**
     * -1 when no quest runs. questStartFrame is the frameCount at its start.
     */
    static int activeQuest = -1, questStartFrame;
    // Scripts: pairs of operation and argument
    static short[][] scripts;
    /**
     * One bit per flag id, so ids are 0 to 31.
     */
    private static int eventFlags;

    static int pickupCount, collectibleCount, bonusTimer, weaponNotice, score;
    static int killCount, spawnCount, waveRemaining;
    static boolean waveActive, alarm;

    ////////////////////////////////////////////////////////////////////////////
    //  Save
    ////////////////////////////////////////////////////////////////////////////

    static int checkpoint, savedCheckpoint = -1;
    static boolean checkpointReached;
    // Level and action code of removed actors (-1) and used doors (1)
    private static Hashtable records = new Hashtable();
    // The state saved at the last checkpoint, restored when the hero dies
    private static byte[] checkpointSave;
    // Actors due to wake, and when
    private static Vector timers = new Vector();

    ////////////////////////////////////////////////////////////////////////////
    //  Resources
    ////////////////////////////////////////////////////////////////////////////

    // Sprite sets by bank number, the second argument of spawn
    static FrameSet[] spriteSets;
    // Tile set of the map layer, and the bitmap fonts
    static FrameSet tileSet;
    static FrameSet[] fonts;
    /**
     * The first four tile frames cut as 20 x 20 images from sheet 0.
     */
    static Image[] tileImages;
    // State machine rows of each frame table: state, direction base, duration, speed, next action
    static int[][][] frameTables;
    // Rows {kind, health, attack damage} of the enemy kinds
    static int[][] enemyTable;
    // Per kind: {kind, height in pixels}
    static short[][] kindTable;
    // Beam colours of drawStrip
    static int[] beamColors = {0xfffb1221, 0xffffa4a3, 0xfffb1221};
    // Alpha colours for the shadows
    static DirectGraphics directGraphics;
    // The last sprite scaled by prepareScaledSprite, and its width and height
    static int[] scaledImage;
    /**
     * Width and height of scaledImage's content; scaledImage itself may be longer.
     */
    static int[] spriteSize = new int[2];

    // For isDoubleTap: when each key slot was last pressed, and slots pressed twice quickly
    private static long[] tapTime = new long[20];
    /**
     * One bit per key slot 0..19, set by trackTaps and cleared by isDoubleTap or on release.
     */
    private static int doubleTaps;

    Game(Object midlet, Object display) {
        super(midlet, display);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Start, pause, exit
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the tables, sounds, text, sprites and the starting level, and takes the defaults from
     * Settings. A missing or broken data file leaves the game without it rather than stopping the
     * MIDlet.
     */
    void initGame() {
        // Settings first, so soundEnabled is set before the sounds and the level load.
        readSettings();
        // the starting level's actors may draw random numbers (kind 23) before the loop seeds them
        seedRandom(System.currentTimeMillis());
        try {
            // The maths tables come before anything that calls sin, cos or slopeOf.
            loadMathTables("/math", 0, 1);
            Entity.initLayers(240, 320, 20, 20);
            Entity.init(SOUND_COUNT);
            for (int i = 0; i < SOUND_COUNT; i++) {
                Entity.loadSound("/snd", i);
            }
            closeStream();
            loadTextTable("/text", 0);
            // Sprites and tables must be in before loadMap and restore: loadMap reads tileSet,
            // spriteSets and kindTable, and restore writes into quests.
            loadSprites();
            loadTables();
            // A saved game starts where it was saved, a new one on the level Settings names.
            byte[] save = readRecord("save");
            // A save restore rejects falls back to a new game.
            if (save == null || !restore(save)) {
                startLevel(Settings.level);
            }
        } catch (Exception e) {
            // One exception ends the whole sequence; every step after it stays unloaded, and the
            // error is only logged.
            logLine("initGame: " + e);
        }
    }

    // Takes the game's switches from Settings
    static void readSettings() {
        soundEnabled = Settings.soundOn && !Settings.muted;
        showDebug = Settings.showProfiler;
        difficulty = Settings.difficulty;
        godMode = Settings.invincible ? 1 : 0;
        debugMode = noClip = Settings.cheats;
        effectsDisabled = !Settings.fxOn;
    }

    // Builds the sprite sets, the tile set and the fonts from the graphics pack
    static void loadSprites() {
        selectResource("/gfx");
        // Entry 0 lists the first entry of each set: sprite sets, then the tile set and the font.
        short[] first = (short[]) readObject(0);
        spriteSets = new FrameSet[SPRITE_SET_COUNT];
        for (int i = 0; i < SPRITE_SET_COUNT; i++) {
            spriteSets[i] = new FrameSet(first[i]);
        }
        tileSet = new FrameSet(first[SPRITE_SET_COUNT]);
        fonts = new FrameSet[]{new FrameSet(first[SPRITE_SET_COUNT + 1])};
        closeStream();
        tileImages = new Image[4];
        for (int i = 0; i < tileImages.length; i++) {
            // Cut from sheet 0 at the source corners of tile frames 0 to 3.
            tileImages[i] = Image.createImage(tileSet.sheets[0], tileSet.sources[i * 2], tileSet.sources[i * 2 + 1], 20, 20, 0);
        }
    }

    // Reads the frame tables, the enemy and kind tables, the quests and the scripts
    static void loadTables() {
        selectResource("/data");
        frameTables = (int[][][]) readObject(0);
        enemyTable = (int[][]) readObject(1);
        kindTable = (short[][]) readObject(2);
        quests = (int[][]) readObject(3);
        scripts = (short[][]) readObject(4);
        closeStream();
    }

    void resume() {
        startLoop();
        onResume();
    }

    // Saves through onPause and stops the sound
    void pause() {
        // Stops the sound after saving, so the save is written first.
        onPause();
        Entity.stopAllChannels();
    }

    void shutdown() {
        // pause runs while the loop still exists, then the loop stops.
        pause();
        stopLoop();
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Levels
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Loads a level: six entries per level in the level pack (header, tiles, tile attributes,
     * collision types, actors, paths). The header holds the width and height in cells and a
     * byte of mode bits. Actors recorded as removed are not created.
     */
    static void loadMap(int level) {
        selectResource("/lvl");
        // For example, level 3 reads entries 18 to 23.
        int base = level * 6;
        byte[] header = readBlock(base);
        byte[] tiles = readBlock(base + 1);
        byte[] attrs = readBlock(base + 2);
        tileTypes = readBlock(base + 3);
        short[][] rows = (short[][]) readObject(base + 4);
        paths = (int[][]) readObject(base + 5);
        closeStream();
        currentLevel = level;
        // Header bytes 0-1 hold the width, 2-3 the height, and byte 4 the modes. Bit 7 of the mode
        // byte is not read.
        mapWidth = readShortAt(header, 0);
        mapHeight = readShortAt(header, 2);
        int modes = header[4];
        autoScroll = (modes & 1) != 0;
        sideView = (modes & 2) != 0;
        airplaneMode = (modes & 4) != 0;
        perspectiveMode = (modes & 8) != 0;
        shooterMode = (modes & 16) != 0;
        simpleMode = (modes & 32) != 0;
        alternateLook = (modes & 64) != 0;
        // An empty attribute block means the layer has no attributes.
        Entity.loadLayer(0, header, tiles, attrs.length == 0 ? null : attrs, tileSet, -1, 0, 0, 0);
        redrawNeeded = true;

        // New lists drop every actor of the previous level, spawned ones and timers included.
        actors = new Vector();
        solidActors = new Vector();
        timers = new Vector();
        player = hero = companion = ally = bossBar = null;
        cameraActor = squid = boss = operatedMachine = marker = pendingTrigger = grabSprite = lastEnemy = home = exitDoor = null;
        stopScroll();
        Player.finished = Player.retreating = false;
        // no checkpoint of this level is reached yet (restore sets the saved one after), so its
        // type-0 zones run their action
        savedCheckpoint = -1;
        activeDialog = null;
        eventCount = 0;
        gameState = STATE_PLAY;
        // the coins picked up stay in the total; the level's coins still lying add to it as they are created
        collectibleCount = pickupCount;
        for (int i = 0; i < rows.length; i++) {
            // A removed actor is not created at all, so it never gets an index in actors; snapshot
            // skips it as well.
            if (record(rows[i][1]) == -1) {
                continue;
            }
            // row[4]: flag bits in the low byte, the first animation in the high byte
            Actor a = create(rows[i][0], rows[i], toFixed(rows[i][2]), toFixed(rows[i][3]), 0, (rows[i][4] >> 8) & 0xFF);
            a.actionCode = rows[i][1];
            a.flags = rows[i][4] & 0xFF;
            if (godMode > 0 && a instanceof Player3) {
                // the mark that god mode spares from hits
                a.flags |= 0x40000000;
            }
            // player stays the first kind-1 actor, since it was set to null above. A later kind-1
            // row replaces only hero.
            if (a.kind == 1) {
                hero = (Player3) a;
                if (player == null) {
                    player = hero;
                }
            } else if (a.kind == 29) {
                companion = (Player3) a;
            } else if (a.kind == 46) {
                ally = (Player3) a;
            } else if (a.kind == 63) {
                boss = a;
            } else if (a.kind == 9 && a.stats[14] > -2) {
                home = exitDoor = a;
            }
        }
        // The companion can take over once it is in the level.
        partnerJoined = companion != null;
        // All actors exist before any starts, since some look up others by action code.
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).initState();
        }
        // Registered in a second pass, only after every actor ran initState.
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            a.register();
            if (record(a.actionCode) == 1) {
                // the door last used to leave this level does not fire until the player steps off it
                a.flags |= 0x20000000;
            }
        }
        // A level without a controlled character leaves the camera where it was.
        if (player != null) {
            resetCamera();
        }
    }

    // Loads a level with its actors where the data puts them; a death in it restarts it there
    // until its checkpoint is crossed
    static void startLevel(int level) {
        // With no checkpoint state held, a death in this level restarts it from its data (see
        // update).
        checkpointSave = null;
        loadMap(level);
        // screenBounds must match the camera before the first update of the level.
        updateView();
    }

    /**
     * Door to another level: loads it after this frame's updates and puts the controlled
     * character at (x, y) pixels facing angle.
     */
    static void changeLevel(int level, int x, int y, int angle) {
        // Only the last call before the frame's end takes effect, since each call overwrites these
        // fields.
        pendingLevel = level;
        pendingX = x;
        pendingY = y;
        pendingAngle = angle;
    }

    private static void finishLevelChange() {
        int level = pendingLevel;
        // Cleared before loading, so a changeLevel made while the new level starts queues a fresh
        // change.
        pendingLevel = -1;
        startLevel(level);
        // A 0 coordinate keeps the position the level data gives.
        if (player != null && pendingX > 0 && pendingY > 0) {
            player.setPosition(toFixed(pendingX), toFixed(pendingY), 0);
            player.saveLastPosition();
            // A negative angle keeps the facing from the data.
            if (pendingAngle >= 0) {
                player.angle = pendingAngle;
            }
            resetCamera();
        }
        // the door's follow-up event runs once the new level is in
        if (pendingEvent >= 0) {
            runScript(pendingEvent);
            pendingEvent = -1;
        }
    }

    // The kind's class: the three characters, the plane, the enemies, or a plain actor
    static Actor newActor(int kind) {
        switch (kind) {
            case 1:
                return new Player3();
            case 29:
                return new Player2();
            case 46:
                return new Player();
            case 47:
                return new Airplane();
            case 13:
            case 16:
            case 32:
            case 43:
            case 53:
            case 60:
            case 62:
            case 63:
            case 69:
                return new Enemy();
            default:
                return new Actor();
        }
    }

    /**
     * Creates an actor of a kind with its stats row, at fixed-point x, y and altitude z. It shows
     * the first frame of animation anim, not running, until its code starts one.
     */
    private static Actor create(int kind, short[] stats, int x, int y, int z, int anim) {
        Actor a = newActor(kind);
        a.kind = kind;
        a.stats = stats;
        a.posX = x;
        a.posY = y;
        a.altitude = z;
        // A negative kind, or one missing from the kind table, takes bank 0.
        a.sprite = spriteSets[kind < 0 ? 0 : bankOf(kind)];
        a.animId = anim;
        actors.addElement(a);
        return a;
    }

    // The sprite bank of a level actor's kind, from the kind table
    private static int bankOf(int kind) {
        return kindParam(kind, 2);
    }

    static Actor spawn(int kind, int bank, int x, int y) {
        return spawn(kind, bank, x, y, 0);
    }

    // Creates an actor during play: with sprite set bank at fixed-point x, y and altitude z
    static Actor spawn(int kind, int bank, int x, int y, int z) {
        // Spawned actors get a zeroed 32-entry stats row.
        return start(create(kind, new short[32], x, y, z, 0), bank, 0);
    }

    /**
     * A copy of the level actor with action code id (its template, such as a boss's minion) at
     * fixed-point x, y, z, with the template's parameters and flag bits.
     */
    static Actor createActor(int id, int x, int y, int z) {
        // id must name an existing actor; findActor returns null otherwise and t.stats fails.
        Actor t = findActor(id);
        short[] stats = new short[t.stats.length];
        // A copy, so the new actor's changes leave the template's row as it was.
        System.arraycopy(t.stats, 0, stats, 0, stats.length);
        // The low byte of stats[4] holds flag bits, as in loadMap.
        return start(create(t.kind, stats, x, y, z, 0), bankOf(t.kind), t.stats[4] & 0xFF);
    }

    // Starts an actor made during play: it carries the sign bit, so it is not saved and leaves the lists when removed
    private static Actor start(Actor a, int bank, int flags) {
        // Fills the row's kind and pixel position at slots 0, 2 and 3, the layout of a level row.
        a.stats[0] = (short) a.kind;
        a.stats[2] = (short) fixedToInt(a.posX);
        a.stats[3] = (short) fixedToInt(a.posY);
        a.sprite = spriteSets[bank];
        a.flags = flags | 0x80000000;
        // initState before register, in the same order as loadMap.
        a.initState();
        a.register();
        return a;
    }

    // Loot left by a dead enemy: count kind-27 pickups of the given variant
    static void dropItem(int variant, int count, int x, int y, int z) {
        for (int i = 0; i < count; i++) {
            short[] stats = new short[32];
            stats[5] = (short) variant;
            start(create(27, stats, x, y, z, 0), bankOf(27), 0);
        }
    }

    // Decorative particles in screen coordinates, spread over an area
    static void spawnParticles(int w, int h, int x, int y, int areaW, int areaH, boolean fade) {
        // Screen coordinates plus the camera give world pixels, centred on the w x h particle.
        Actor a = spawn(61, 8, toFixed(x + cameraX + randomRange(0, areaW) - (w >> 1)), toFixed(y + cameraY + randomRange(0, areaH) - (h >> 1)));
        a.setAnimation(19, fade ? 1 : -1);
        a.flags |= 0x800;
    }

    /**
     * A removed spawned actor leaves the lists at the end of the frame's updates, since loops over
     * the actors may be running; Game's references to it are forgotten at once.
     */
    static void removeActor(Actor a) {
        // Both lists drop the actor after the frame's update loops.
        removed.addElement(a);
        // Only these four fields are cleared here. player, hero, home and the others keep their
        // reference.
        if (cameraActor == a) {
            cameraActor = null;
        }
        if (squid == a) {
            squid = null;
        }
        if (marker == a) {
            marker = null;
        }
        if (boss == a) {
            boss = null;
        }
    }

    // The actor whose action code is handle, registered or not; null for none
    static Actor findActor(int handle) {
        // Action codes 0 and below never match, even if an actor carries one.
        if (handle <= 0) {
            return null;
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.actionCode == handle) {
                return a;
            }
        }
        return null;
    }

    // Registers the actor named by handle; with start set it also begins its active state
    static Actor activateById(int handle, boolean start) {
        Actor a = findActor(handle);
        if (a != null) {
            a.register();
            if (start) {
                // 102 is the active state.
                a.performAction(102);
            }
        }
        return a;
    }

    // A switch works its kind-67 gate: a closed one starts opening (103), an open one closing (104)
    static void activate(Actor a, int ms) {
        // 102 (open) and 103 (opening) turn to closing; any other state starts opening.
        a.performAction(a.state == 102 || a.state == 103 ? 104 : 103);
        registerTimer(a, ms);
    }

    /**
     * Ends a kind-67 gate's move after ms milliseconds: one opening (103) is open (102), one
     * closing (104) is closed (101).
     */
    static void registerTimer(Actor a, int ms) {
        // Two entries per timer: the actor, then its due time in totalElapsed milliseconds.
        timers.addElement(a);
        timers.addElement(new Integer(totalElapsed + ms));
    }

    private static void runTimers() {
        for (int i = 0; i < timers.size(); i += 2) {
            if (((Integer) timers.elementAt(i + 1)).intValue() <= totalElapsed) {
                Actor a = (Actor) timers.elementAt(i);
                // Removing the pair shifts the next pair down to i. Stepping back by 2 makes the
                // loop's += 2 land on it again.
                timers.removeElementAt(i);
                timers.removeElementAt(i);
                i -= 2;
                // Any state other than 103 at expiry ends as 101.
                a.performAction(a.state == 103 ? 102 : 101);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Frame
    ////////////////////////////////////////////////////////////////////////////

    void renderFrame() throws Exception {
        Graphics g = currentGraphics;
        // Taps are tracked before update, so isDoubleTap during the update sees this frame's
        // presses.
        trackTaps();
        directGraphics = DirectUtils.getDirectGraphics(g);
        // With no level loaded, or while paused, the frame is only drawn.
        if (tileTypes != null && !isPaused()) {
            update();
        }
        draw(g);
        DebugOverlay.drawDebugOverlay(g);
        Entity.soundTick();
    }

    // One step of the level: actor updates, movement, collisions, animation, then the camera
    static void update() {
        Actor[] list = new Actor[actors.size()];
        // A copy, so actors spawned during the updates start moving the next frame.
        actors.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if ((list[i].flags & 0x10000) != 0) {
                list[i].saveLastPosition();
                list[i].updateByKind();
            }
        }
        // the hero moves the camera in its own update; the other characters leave it to here
        if (player != null && !cameraMoved) {
            updateCamera();
        }
        cameraMoved = false;
        // The loop runs once more than the list. The player is skipped at its own place and moved
        // at i == list.length; with 5 actors, i = 5 is the player.
        for (int i = 0; i <= list.length; i++) {
            // the controlled character moves last, after the platform it may ride
            Actor a = i < list.length ? list[i] : player;
            if (a != null && (a.flags & 0x10000) != 0 && (a != player || i == list.length)) {
                if (a == squid) {
                    // the chase squid makes its own move, keeping to the scrolled edge, and bites
                    a.updateSquid();
                } else {
                    a.moveByRoute();
                }
            }
        }
        // Collisions come after every actor took its route, so each one is tested against the
        // others' new positions.
        for (int i = 0; i < list.length; i++) {
            Actor a = list[i];
            if ((a.flags & 0x10000) != 0) {
                a.moveWithCollision();
                a.resolveCollisions();
                a.advanceFrame();
                a.updateBounds();
            }
        }
        // Deferred removal happens only here, after every loop over the list.
        for (int i = 0; i < removed.size(); i++) {
            actors.removeElement(removed.elementAt(i));
            solidActors.removeElement(removed.elementAt(i));
        }
        removed.removeAllElements();
        runTimers();
        // Clearing boss keeps the notice to a single showing.
        if (boss != null && (boss.flags & 0x20000) != 0) {
            boss = null;
            showNotice(stringAt(104));
        }
        if (pendingLevel >= 0) {
            finishLevelChange();
        }
        // loadMap sets gameState back to STATE_PLAY.
        if (gameState == STATE_NEXT_LEVEL) {
            startLevel(nextLevel);
        } else if (gameState == STATE_DEAD && ++deadFrames > 24) {
            deadFrames = 0;
            if (checkpointSave == null || !restore(checkpointSave)) {
                startLevel(currentLevel);
            }
        } else if (gameState != STATE_DEAD && gameState != STATE_PLAY && activeDialog == null) {
            gameState = STATE_PLAY;
        }
        // fadeState counts frames down. The camera snaps and the room refreshes on the update that
        // reaches 0.
        if (fadeState > 0 && --fadeState == 0) {
            resetCamera();
            updateRooms();
        }
        if (shakeTime > 0) {
            shakeTime -= frameDelta;
        }
        if (bonusTimer > 0) {
            bonusTimer -= frameDelta;
        }
        // Last, so screenBounds matches the camera for this draw and the next frame's checks.
        updateView();
    }

    private static int deadFrames;
    private static boolean cameraMoved;

    // Draws the layers, the actors front to back by depth, and the HUD
    static void draw(Graphics g) {
        int shakeX = 0;
        int shakeY = 0;
        if (shakeTime > 0) {
            shakeX = randomRange(-shakeAmount, shakeAmount + 1);
            shakeY = randomRange(-shakeAmount, shakeAmount + 1);
        }
        if (redrawNeeded) {
            for (int l = 0; l < 4; l++) {
                Entity.layerState[l][8] = Entity.layerState[l][9] = Entity.layerState[l][10] = Entity.layerState[l][11] = -1;
            }
            redrawNeeded = false;
        }
        if (tileTypes != null) {
            Entity.setOffset(0, cameraX + shakeX, cameraY + shakeY);
        }
        // The camera carries the shake only while actors are placed, and is taken back before the
        // HUD. update therefore always sees the unshaken camera.
        Entity.drawLayer(g, -1);
        cameraX += shakeX;
        cameraY += shakeY;
        Actor[] list = new Actor[actors.size()];
        actors.copyInto(list);
        // insertion sort by depth, so nearer actors are drawn over farther ones
        for (int i = 1; i < list.length; i++) {
            Actor a = list[i];
            int j = i - 1;
            while (j >= 0 && list[j].posY > a.posY) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = a;
        }
        for (int i = 0; i < list.length; i++) {
            Actor a = list[i];
            // The marker keeps whatever screen position it has.
            if (a != marker) {
                a.screenX = fixedToInt(a.posX) - cameraX;
                a.screenY = fixedToInt(a.posY - a.altitude) - cameraY;
                if (perspectiveMode) {
                    // depth runs from the view's far edge (0) to the plane (79), which
                    // scales the sprite; it stands on the ground at that depth, raised by its
                    // altitude at that scale
                    a.depth = clamp((fixedToInt(a.posY) - cameraY) * 79 / 320, 0, 79);
                    // An actor at depth 79 is raised by its full altitude, one at depth 0 not at
                    // all.
                    a.screenY = 241 + horizonOffset + a.depth - fixedToInt(fixedToInt(a.altitude) * (toFixed(a.depth) / 79));
                    if ((a.flags & 0x10000) == 0) {
                        // gone: nowhere on the screen, so the plane cannot aim at it
                        a.screenX = a.screenY = -1000;
                    }
                }
            }
            // Every shadow is drawn before any sprite, so no shadow falls over a sprite.
            a.drawShadow();
        }
        for (int i = 0; i < list.length; i++) {
            list[i].render();
        }
        if (airplaneMode && player instanceof Airplane) {
            // the plane's aim point is above it; the enemy plane drawn there becomes its target
            Airplane.aimX = player.screenX;
            Actor.flagsHigh = 0;
            Actor.flagsLow = 1L << 62;
            Actor.findTouchedSprite();
            Actor.flagsHigh = Actor.flagsLow = 0;
        }
        cameraX -= shakeX;
        cameraY -= shakeY;
        // The HUD is drawn after the camera is restored, so it does not shake.
        drawHud(g);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Camera
    ////////////////////////////////////////////////////////////////////////////

    // Centres the view on the controlled character, raised by its altitude
    static void centerCamera() {
        if (player != null) {
            // 120 and 160 are half of the 240 x 320 view.
            cameraX = fixedToInt(player.posX) - 120;
            cameraY = fixedToInt(player.posY - player.altitude) - 160;
        }
    }

    /**
     * Called by the controlled character each frame: the zone that owns the camera moves it;
     * with no zone it follows the character inside the room's limits.
     */
    static void updateCamera() {
        cameraMoved = true;
        if (cameraActor != null) {
            cameraActor.updateCameraZone();
        } else {
            centerCamera();
            cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
            // the plane's view spans the 320 px of depth ahead of it, inside the map
            cameraY = clamp(airplaneMode ? fixedToInt(player.posY) - 320 : cameraY, cameraMinY, cameraMaxY);
        }
    }

    // Puts the view on the character at once, inside the room's limits
    static void resetCamera() {
        // The limits come from the room, so the room is updated before the clamp.
        updateRooms();
        centerCamera();
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
        updateView();
    }

    // screenBounds follows the camera
    static void updateView() {
        screenBounds[0] = toFixed(cameraX);
        screenBounds[1] = toFixed(cameraY);
        screenBounds[2] = toFixed(cameraX + 240);
        screenBounds[3] = toFixed(cameraY + 320);
    }

    // The view after a teleport
    static void refreshVisible() {
        updateView();
    }

    /**
     * The room is the zone that owns the camera, or the whole map; the camera's limits are its
     * edges.
     */
    static void updateRooms() {
        if (cameraActor != null && cameraActor.bounds != null) {
            roomX = fixedToInt(cameraActor.bounds[0]);
            roomY = fixedToInt(cameraActor.bounds[1]);
            // Truncated to whole 20 px cells; for example, 250 px gives 12 cells.
            roomWidth = (fixedToInt(cameraActor.bounds[2]) - roomX) / 20;
            roomHeight = (fixedToInt(cameraActor.bounds[3]) - roomY) / 20;
        } else {
            roomX = roomY = 0;
            roomWidth = mapWidth;
            roomHeight = mapHeight;
        }
        cameraMinX = roomX;
        // For example, a 12-cell room at 0 allows 12 * 20 - 240 = 0, so the camera cannot scroll
        // across it.
        cameraMaxX = roomX + roomWidth * 20 - 240;
        cameraMinY = roomY;
        cameraMaxY = roomY + roomHeight * 20 - 320;
    }

    static int clamp(int v, int lo, int hi) {
        // When hi is below lo, lo wins.
        return v < lo ? lo : v > hi ? hi : v;
    }

    // Shakes the view by up to amount pixels for time ms (a short jolt when time is 0)
    static void shake(int amount, int time) {
        shakeAmount = amount;
        // 200 ms when no time is given.
        shakeTime = time > 0 ? time : 200;
    }

    // Ends the scroll of a chase zone
    static void stopScroll() {
        scrollOffset = 0;
        scrollSpeed = 0;
        slowScroll = false;
    }

    static boolean isAutoScroll() {
        return autoScroll;
    }

    // True when a fixed-point rectangle overlaps the view; false for none
    static boolean isOnScreen(int[] rect) {
        return rect != null && rectsOverlap(rect[0], rect[1], rect[2], rect[3], screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3]);
    }

    // True when the controlled character's position lies in a fixed-point rectangle
    static boolean playerInside(int[] rect) {
        return player != null && Actor.pointInRect(player.posX, player.posY, rect);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Tiles
    ////////////////////////////////////////////////////////////////////////////

    // Collision type of the cell holding a pixel; -1 outside the map
    static byte tileAt(int x, int y) {
        int i = tileIndexAt(x, y);
        return i < 0 ? -1 : tileTypes[i];
    }

    // Index of the cell holding a pixel; -1 outside the map
    static int tileIndexAt(int x, int y) {
        // For example, with mapWidth 30, pixel (130, 45) is cell 2 * 30 + 6 = 66.
        if (x < 0 || y < 0 || x >= mapWidth * 20 || y >= mapHeight * 20) {
            return -1;
        }
        return (y / 20) * mapWidth + x / 20;
    }

    // Draw-over type of a cell: 32 and up are redrawn over sprites; 0 outside the map
    static byte tileType(int index) {
        // Only bits 5 to 7 are kept. With bit 7 set the byte is negative; 0xA0 comes back as -96.
        return (index < 0 || index >= tileTypes.length) ? 0 : (byte) (tileTypes[index] & 0xE0);
    }

    // Redraws one cell of a loaded tile layer at its place on the screen
    static void drawTileCell(Graphics g, int layer, int x, int y) {
        int cx = x / 20;
        int cy = y / 20;
        // State 1 means the layer is loaded; tile 0xFF is an empty cell.
        if (Entity.layerState[layer][0] == 1 && cx >= 0 && cy >= 0 && cx < mapWidth && cy < mapHeight
                && Entity.getTile(layer, cx, cy) != 0xFF) {
            tileSet.drawTile(g, Entity.getTile(layer, cx, cy), cx * 20 - cameraX, cy * 20 - cameraY, Entity.getTileAttr(layer, cx, cy));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Events, messages, scripts, quests, states
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Queues an event for the HUD: 0 scene end, 4 locked door (action code), 6 dialog of the
     * current script, 13 notice (0 scene, 1 quest progress, 3 bonus), 18 actor died (action
     * code), 21 weapon gained.
     */
    static void sendEvent(byte type, int param) {
        // A full queue drops the event.
        if (eventCount < events.length) {
            events[eventCount++] = type;
            events[eventCount++] = param;
        }
    }

    private static void handleEvents() {
        // Handled in queue order, once per drawn frame, then the queue is emptied.
        for (int i = 0; i < eventCount; i += 2) {
            int type = events[i];
            int param = events[i + 1];
            if (type == 4) {
                showNotice(stringAt(100));
            } else if (type == 6 && script != null) {
                dialogId = script[1];
                dialogMode = script[2];
                // For type 6 the parameter is the speaker's action code.
                dialogSpeaker = findActor(param);
            } else if (type == 13 && param == 1 && activeQuest >= 0) {
                showNotice(stringAt(103) + " " + questValue(activeQuest, 3) + "/" + questValue(activeQuest, 2));
            } else if (type == 13 && param == 3) {
                showNotice(stringAt(102));
            } else if (type == 21) {
                showNotice(stringAt(101) + ": " + stringAt(110 - weaponNotice));
                weaponNotice = 0;
            } else if (type == 18) {
                showNotice(stringAt(105));
            }
        }
        eventCount = 0;
        // Shows the message that waited behind the one just gone.
        if (dialogMode == 2 && dialogId >= 0 && activeDialog == null) {
            showMessage(dialogSpeaker == null ? 0 : dialogSpeaker.actionCode, dialogId, 0, false, 2);
            dialogMode = 0;
            dialogId = -1;
            dialogSpeaker = null;
        }
    }

    private static void showNotice(String text) {
        notice = text;
        noticeTime = 2000;
    }

    /**
     * Shows text textId from the text table over the speaking actor, one message at a time: a
     * new one waits until the current one is gone.
     */
    static void showMessage(int actorCode, int textId, int unused, boolean wait, int kind) {
        // Only the latest waiting text is kept; a third message replaces the second.
        if (activeDialog != null) {
            // handleEvents shows it when this one is gone
            dialogMode = 2;
            dialogId = textId;
            return;
        }
        activeDialog = stringAt(textId);
        // Code 0 finds no speaker, so the message box sits at y = 240.
        dialogSpeaker = findActor(actorCode);
        dialogTime = 2500;
    }

    // Starts a dialog script: slots are 1 text id, 2 dialog mode
    static int[] newScript(int size) {
        // One slot more, so slots 1 to size can be used; size 2 gives slots 0 to 2.
        return new int[size + 1];
    }

    // Section 3 holds the dialog settings, the only ones scripts carry
    static void setScriptValue(int[] s, int section, int slot, int value) {
        // section is not used; every slot lives in the one array.
        s[slot] = value;
    }

    /**
     * Runs script id: pairs of operation and argument. 1 shows text, 2 starts quest, 3
     * activates the actor with that action code, 4 removes it, 5 loads that level next, 6 sets
     * event flag, 7 ends the running quest unfinished.
     */
    static void runScript(int id) {
        if (scripts == null || id < 0 || id >= scripts.length) {
            return;
        }
        short[] s = scripts[id];
        // A trailing operation without an argument is ignored.
        for (int i = 0; i + 1 < s.length; i += 2) {
            int arg = s[i + 1];
            switch (s[i]) {
                case 1:
                    showMessage(0, arg, 0, false, 2);
                    break;
                case 2:
                    // status 0 while it runs; 2 when it ends unfinished
                    activeQuest = arg;
                    // Each start resets the quest's status and collected count.
                    quests[arg][0] = 0;
                    quests[arg][3] = 0;
                    questStartFrame = frameCount;
                    break;
                case 3:
                    activateById(arg, false);
                    break;
                case 4:
                    Actor a = findActor(arg);
                    if (a != null) {
                        a.performAction(-2);
                    }
                    break;
                case 5:
                    nextLevel = arg;
                    // The level loads at the end of the frame's update.
                    setGameState(STATE_NEXT_LEVEL);
                    break;
                case 6:
                    setEventFlag(arg, true);
                    break;
                case 7:
                    // A quest must be running; with activeQuest at -1 this index fails.
                    quests[activeQuest][0] = 2;
                    activeQuest = -1;
                    break;
            }
        }
    }

    // A trigger's own action is the script of the same number
    static void runAction(int actionCode) {
        runScript(actionCode);
    }

    static void setEventFlag(int id, boolean on) {
        if (on) {
            // Java keeps only the low five bits of the shift count, so id 33 acts as 1.
            eventFlags |= 1 << id;
        } else {
            eventFlags &= ~(1 << id);
        }
    }

    // A switch releases the event flag it held
    static void freeSlot(int id) {
        setEventFlag(id, false);
    }

    /**
     * The triggers of the level test whether the controlled character set them off; the player
     * calls this while walking.
     */
    static void checkTriggers() {
        // size() is read on every pass, so actors a trigger creates are checked too.
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.kind == 11) {
                a.checkTrigger();
            }
        }
    }

    static int questValue(int quest, int field) {
        return quests[quest][field];
    }

    static void setQuestValue(int quest, int field, int value) {
        quests[quest][field] = value;
    }

    static void setGameState(int state) {
        gameState = state;
    }

    // Screen 12 follows the hero's death: the game restarts from the last checkpoint
    static void changeScreen(int screen) {
        setGameState(screen);
    }

    static boolean isPlaying() {
        return gameState == STATE_PLAY;
    }

    // Settings.paused holds the game still
    static boolean isPaused() {
        return Settings.paused;
    }

    // The chase squid is held while a dialog is up
    static boolean isFrozen() {
        return activeDialog != null;
    }

    static boolean isBusy() {
        return isFrozen();
    }

    static boolean isHardMode() {
        return Settings.hardMode;
    }

    /**
     * Hands control to an actor: the camera follows it from now on, at once when snap is set.
     */
    static void focusOn(Player3 a, boolean snap, int unused) {
        // Without snap, the camera moves to the new character on the following updates.
        player = a;
        if (snap) {
            resetCamera();
        }
    }

    static void addScore(int kind, int points) {
        score += points;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Sound, vibration, input
    ////////////////////////////////////////////////////////////////////////////

    // Queues a sound on the channel when sound is on
    static void playSound(int channel, int sound, int loops, int volume, int priority) {
        if (soundEnabled) {
            Entity.queuePlay(channel, sound, loops, volume, priority);
        }
    }

    static void vibrate(int strength, int ms) {
        if (Settings.vibrate) {
            display.vibrate(ms);
        }
    }

    // Notes the key slots pressed again within 300 ms of their last press
    private static void trackTaps() {
        // There are no key states before the first input frame.
        if (frameKeyStates == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (isJustPressed(i)) {
                // For example, presses at 1000 and 1250 ms are 250 ms apart, which counts as a
                // double tap.
                if (frameTime - tapTime[i] < 300) {
                    doubleTaps |= 1 << i;
                }
                tapTime[i] = frameTime;
            } else if (!isHeld(i)) {
                doubleTaps &= ~(1 << i);
            }
        }
    }

    // True once while a key slot pressed twice quickly is still held
    static boolean isDoubleTap(int slot) {
        // Cleared when read, so each double tap is reported once.
        if ((doubleTaps & (1 << slot)) != 0) {
            doubleTaps &= ~(1 << slot);
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Save
    ////////////////////////////////////////////////////////////////////////////

    private static Integer key(int code) {
        // Level in the high 16 bits, code in the low 16. For example, level 2, code 5 gives
        // 0x20005.
        return new Integer((currentLevel << 16) | (code & 0xFFFF));
    }

    private static int record(int code) {
        Integer v = (Integer) records.get(key(code));
        // 0 for codes never recorded.
        return v == null ? 0 : v.intValue();
    }

    // Notes a change to a level actor so that it lasts: -1 means removed
    static void updateRecord(int actionCode, int value) {
        // Codes 0 and below are never recorded.
        if (actionCode > 0) {
            records.put(key(actionCode), new Integer(value));
        }
    }

    // The door used to leave the level
    static void rememberTrigger(int actionCode) {
        updateRecord(actionCode, 1);
    }

    /**
     * The game as bytes: level, checkpoint, weapons, partner, the records, the quests and coins,
     * each level actor's state in list order, then the state kept at the last checkpoint.
     */
    static byte[] snapshot() {
        // 33 bytes of fixed fields: four ints and a byte (17), the record count (4), then quest,
        // frames and pickups (12). It allows 8 bytes per record, 16 per quest and 26 per actor,
        // and the result is trimmed to what was written.
        byte[] b = new byte[33 + records.size() * 8 + quests.length * 16 + actors.size() * 26
                + (checkpointSave == null ? 0 : checkpointSave.length)];
        int p = writeInt(b, 0, currentLevel);
        p = writeInt(b, p, checkpoint);
        p = writeInt(b, p, Player3.weaponsOwned);
        p = writeInt(b, p, Player3.currentWeapon);
        p = writeByte(b, p, (byte) (partnerJoined ? 1 : 0));
        p = writeInt(b, p, records.size());
        for (java.util.Enumeration e = records.keys(); e.hasMoreElements();) {
            Integer k = (Integer) e.nextElement();
            p = writeInt(b, p, k.intValue());
            p = writeInt(b, p, ((Integer) records.get(k)).intValue());
        }
        // the running quest with the frames it has run, the coins picked, each quest's row
        p = writeInt(b, p, activeQuest);
        // Stored as frames elapsed, so restore can rebase it on the current frameCount.
        p = writeInt(b, p, frameCount - questStartFrame);
        p = writeInt(b, p, pickupCount);
        for (int i = 0; i < quests.length * 4; i++) {
            p = writeInt(b, p, quests[i >> 2][i & 3]);
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            // Removed actors are skipped, as loadMap skips them on restore, so the actor order
            // matches.
            if (record(a.actionCode) != -1) {
                p = a.saveState(b, p);
            }
        }
        if (checkpointSave != null) {
            System.arraycopy(checkpointSave, 0, b, p, checkpointSave.length);
            p += checkpointSave.length;
        }
        byte[] out = new byte[p];
        System.arraycopy(b, 0, out, 0, p);
        return out;
    }

    // Puts the game back as a snapshot left it; false when the bytes are not a save
    static boolean restore(byte[] b) {
        try {
            records = new Hashtable();
            // 21 is the end of the 17-byte head plus the record count stored at 17.
            int p = 21;
            for (int n = readIntAt(b, 17); n > 0; n--, p += 8) {
                records.put(new Integer(readIntAt(b, p)), new Integer(readIntAt(b, p + 4)));
            }
            activeQuest = readIntAt(b, p);
            questStartFrame = frameCount - readIntAt(b, p + 4);
            pickupCount = readIntAt(b, p + 8);
            for (int i = 0; i < quests.length * 4; i++) {
                quests[i >> 2][i & 3] = readIntAt(b, p + 12 + i * 4);
            }
            p += 12 + quests.length * 16;
            // The level loads after the records are in, so removed actors stay out and used doors
            // are marked. loadMap resets partnerJoined and savedCheckpoint, so those are set after
            // it.
            loadMap(readIntAt(b, 0));
            checkpoint = readIntAt(b, 4);
            Player3.weaponsOwned = readIntAt(b, 8);
            Player3.currentWeapon = readIntAt(b, 12);
            partnerJoined = b[16] != 0;
            for (int i = 0; i < actors.size(); i++) {
                p = ((Actor) actors.elementAt(i)).loadState(b, p);
            }
            // a saved game brings its checkpoint; the checkpoint's own state holds none
            if (p < b.length) {
                checkpointSave = new byte[b.length - p];
                System.arraycopy(b, p, checkpointSave, 0, checkpointSave.length);
            }
            // only a checkpoint of this level, restored or held, keeps its type-0 zones quiet
            if (checkpointSave != null) {
                savedCheckpoint = checkpoint;
            }
            resetCamera();
            return true;
        } catch (Exception e) {
            // Fields read before the failure keep their values; only the records are emptied.
            records = new Hashtable();
            return false;
        }
    }

    // A checkpoint: the state is kept for a restart and written to the record store with the game
    static void saveCheckpoint() {
        checkpoint++;
        // the checkpoint's own state holds no older checkpoint
        checkpointSave = null;
        // The first snapshot is the checkpoint's own state. The second one, written to the store,
        // carries it at its end.
        checkpointSave = snapshot();
        writeRecord("save", snapshot());
    }

    /**
     * Saves progress to the record store. MathUtil.onPause calls it, so progress survives when
     * the MIDlet is not resumed.
     */
    static void flushState() {
        // No save before a level is loaded, or while the hero is dead.
        if (tileTypes != null && gameState != STATE_DEAD) {
            writeRecord("save", snapshot());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Drawing
    ////////////////////////////////////////////////////////////////////////////

    static void drawLine(int color, int x1, int y1, int x2, int y2) {
        currentGraphics.setColor(color);
        drawLine(x1, y1, x2, y2);
    }

    static void fillCircle(int argb, int x, int y, int r) {
        directGraphics.setARGBColor(argb);
        // fillArc takes the bounding square, 2r on each side.
        currentGraphics.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    // A countdown bar at the top of the screen: value of max, in red
    static void drawTimerBar(int max, int value) {
        if (max <= 0) {
            return;
        }
        currentGraphics.setColor(0);
        fillRect(70, 4, 100, 6);
        currentGraphics.setColor(0xff0000);
        // For example, 30 of 60 fills 50 px.
        fillRect(70, 4, 100 * clamp(value, 0, max) / max, 6);
    }

    /**
     * Scales a frame of set (anim -1: frame is a frame id) by scale / 256 into scaledImage, and
     * its size into spriteSize; the size is 0 when nothing is left to draw or flag bit 8 hides it.
     */
    static void prepareScaledSprite(int kind, FrameSet set, int anim, int frame, int x, int y, int flags, int scale) {
        int id = anim < 0 ? frame : set.frameId(set.animStart[anim] + frame);
        int w = set.rect(id, 2);
        int h = set.rect(id, 3);
        // scale 256 is full size; for example, w 20 at scale 384 gives 30.
        int sw = w * scale >> 8;
        int sh = h * scale >> 8;
        spriteSize[0] = spriteSize[1] = 0;
        if (sw <= 0 || sh <= 0 || (flags & 8) != 0) {
            return;
        }
        int[] src = new int[w * h];
        set.sheets[set.palette].getRGB(src, 0, w, set.sources[id * 2], set.sources[id * 2 + 1], w, h);
        // The buffer only grows, so it may be longer than sw * sh; spriteSize gives the part in
        // use.
        if (scaledImage == null || scaledImage.length < sw * sh) {
            scaledImage = new int[sw * sh];
        }
        for (int yy = 0; yy < sh; yy++) {
            for (int xx = 0; xx < sw; xx++) {
                // Nearest neighbour. For example, with w 20 and sw 30, column 29 reads source
                // column 19.
                int sx = xx * w / sw;
                scaledImage[yy * sw + xx] = src[(yy * h / sh) * w + ((flags & 1) != 0 ? w - 1 - sx : sx)];
            }
        }
        spriteSize[0] = sw;
        spriteSize[1] = sh;
    }

    /**
     * The HUD: the controlled character's health, the weapon, pickups, the running quest, the
     * notice and the message of the moment.
     */
    static void drawHud(Graphics g) {
        // Runs from draw, so events and message timers advance even while update is paused.
        handleEvents();
        FrameSet font = fonts[0];
        if (player != null) {
            g.setColor(0);
            fillRect(4, 300, 62, 10);
            g.setColor(0x00c000);
            // A 60 px bar; for example, 25 of 50 health fills 30 px. A maximum of 0 or less
            // divides by 1.
            fillRect(5, 301, 60 * clamp(player.health, 0, player.maxHealth) / (player.maxHealth <= 0 ? 1 : player.maxHealth), 8);
        }
        if (Player3.currentWeapon >= 0) {
            font.drawString(g, stringAt(110 + Player3.currentWeapon), 236, 300, Graphics.TOP | Graphics.RIGHT);
        }
        if (pickupCount > 0) {
            // a fresh pickup lights the counter while the bonus time runs
            if (bonusTimer > 0) {
                g.setColor(0xffd000);
                fillRect(100, 298, 40, 16);
            }
            font.drawString(g, pickupCount + "/" + collectibleCount, 120, 300, Graphics.TOP | Graphics.HCENTER);
        }
        if (activeQuest >= 0 && quests[activeQuest][0] == 0) {
            font.drawString(g, questValue(activeQuest, 3) + "/" + questValue(activeQuest, 2), 4, 4, Graphics.TOP | Graphics.LEFT);
        }
        if (noticeTime > 0) {
            noticeTime -= frameDelta;
            font.drawString(g, notice, 120, 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (activeDialog != null) {
            int y = 240;
            // The box sits 60 px above the speaker, or at 240 when the speaker is within 60 px of
            // the top.
            if (dialogSpeaker != null && dialogSpeaker.screenY > 60) {
                y = dialogSpeaker.screenY - 60;
            }
            g.setColor(0xffffff);
            fillRect(10, y, 220, 20);
            g.setColor(0);
            // One pixel less, so the outline lies on the edge of the 220 x 20 fill.
            g.drawRect(10, y, 219, 19);
            font.drawString(g, activeDialog, 120, y + 4, Graphics.TOP | Graphics.HCENTER);
            dialogTime -= frameDelta;
            if (dialogTime <= 0) {
                activeDialog = null;
                dialogSpeaker = null;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Math
    ////////////////////////////////////////////////////////////////////////////

    // Sine and cosine of an angle in degrees, times 256
    static int sin(int degrees) {
        return sinFixed(degToFixed(degrees));
    }

    static int cos(int degrees) {
        return cosFixed(degToFixed(degrees));
    }

    // Slope of a direction in degrees, times 256; Integer.MAX_VALUE when vertical
    static int slopeOf(int degrees) {
        return tanFixed(degToFixed(degrees));
    }

    static int sqrtInt(int n) {
        int r = 0;
        // The largest r with r * r <= n; n = 10 gives 3, and n below 1 gives 0.
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    // The smaller of a value and a limit
    static int clampInt(int value, int limit) {
        // Only an upper limit; negative values pass through unchanged.
        return value > limit ? limit : value;
    }

    // True on one chance in n
    static boolean randomChance(int n) {
        return randomRange(0, n) == 0;
    }

    // Centre of the overlap of two fixed-point rectangles, as {x, y}
    static int[] overlapCenter(int[] a, int[] b) {
        // When the rectangles do not overlap, this is a point between them.
        return new int[]{(Math.max(a[0], b[0]) + Math.min(a[2], b[2])) >> 1, (Math.max(a[1], b[1]) + Math.min(a[3], b[3])) >> 1};
    }

    // A column of the kind table: 1 is the height in pixels, 2 the sprite bank
    static int kindParam(int kind, int column) {
        for (int i = 0; i < kindTable.length; i++) {
            if (kindTable[i][0] == kind) {
                return kindTable[i][column];
            }
        }
        // 0 for a kind the table lacks, which makes bank 0 and height 0.
        return 0;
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
                // Unknown media types give null.
                return null;
        }
    }
}
