/*
 * Runs a canvas game loop on its own thread and gathers the static helpers its subclasses draw on:
 * per-frame key state, fixed-point trigonometry from loaded tables, a reader for a packed and
 * optionally LZMA-compressed resource format, string tables, a one-record store and pixel
 * blending. The thread repaints and services the repaint, so paint polls the keys and calls
 * renderFrame; the thread then calls updateFrame and sleeps out the rest of the frame. Resource
 * reads share one stream whose byte position streamPosition tracks, so selectResource comes first,
 * then seekEntry, readBlock or readObject. Most state is static, with instance pointing at the
 * live canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class MathUtil extends Canvas implements Runnable {

    /**
     * Fixed-point values carry 8 fraction bits, so 1.0 is 256, and halfFixedOne, 128, is the
     * rounding bias that fixedToInt adds.
     */
    static final int fixedOne = 1 << 8;
    static final int halfFixedOne = fixedOne >> 1;
    static Display display;
    static MIDlet midlet;
    static Random randomSource;
    private static int[] cosineTable;
    private static int[] sqrtTable;
    private static int[] angleCache;
    /**
     * Angle units per full turn, used by degToFixed and fixedToDeg; it equals fixedOne, so angles
     * and 8.8 fractions share one scale.
     */
    static final int fixedScale = 1 << 8;
    /**
     * Angles use 256 units per full turn: 90 degrees is 64, 180 is 128, 270 is 192 and 360 is 256.
     * Because fullTurn is a power of two, cosFixed can wrap an angle with a mask.
     */
    static final int quarterTurn = degToFixed(90);
    static final int halfTurn = degToFixed(180);
    static final int threeQuarterTurn = degToFixed(270);
    static final int fullTurn = degToFixed(360);
    /**
     * Both constants are stored with 29 fraction bits and shifted right by 21 down to the 8
     * fraction bits used here.
     */
    static final int fixedPi = 1686629713 >> (29 - 8);
    static final int fixedE = 1459366444 >> (29 - 8);
    /**
     * Computed through divFixed from fixedPi, which works only because fixedPi is declared on an
     * earlier line: static fields initialise in textual order.
     */
    private static final int degreesPerRadian = divFixed(180 << 8, fixedPi);
    /**
     * divFixed(256, 360) works out as (131072 / 360 = 364, plus 1) >> 1 = 182, which is 256/360 in
     * 8.8 form.
     */
    private static final int fixedPerDegree = divFixed(1 << 8, 360);
    static int[][] sineMatrix = new int[2][2];
    /**
     * Name of the resource whose header and segment table are loaded; selectResource skips the
     * reload when asked for the same name again.
     */
    private static String resourceName;
    private static InputStream currentStream;
    /**
     * Bytes consumed from currentStream since it was opened. seekStream compares target offsets
     * against it, so any read that bypasses readByte and readFully must add its byte count here by
     * hand.
     */
    private static int streamPosition;
    private static short entryCount;
    /**
     * Start offsets of the entries in the current segment plus one closing offset, so entry e
     * spans entryOffsets[e] up to entryOffsets[e + 1].
     */
    private static int[] entryOffsets;
    private static short segmentTotal;
    /**
     * Global index of the first entry held in each segment; segment 0 is the base resource and
     * segment n is opened under the resource name with a "." and n appended.
     */
    private static short[] segmentStarts;
    private static int currentSegment;
    /**
     * Tag byte of the entry last positioned by seekEntry, reduced by 127 when the entry is
     * compressed.
     */
    static int entryType;
    private static boolean entryCompressed;
    /**
     * Scratch buffer for skipBytes, allocated on first use and then kept.
     */
    private static byte[] skipBuffer;
    /**
     * Byte strings loaded once by loadStrings and decoded as UTF-8 by getString; releaseResources
     * drops them.
     */
    static byte[][] stringTable;
    private static byte[][] resourceCache;
    private static Hashtable resourceIndex;
    private static Hashtable resourceSizes;
    /**
     * Range decoder state for LZMA decoding: the input bytes, their count and read position, the
     * range and code as unsigned 32-bit values held in longs, and a flag set once the input runs
     * out.
     */
    static byte[] rangeInput;
    static int rangeInputLength;
    static long rangeRange;
    static long rangeCode;
    static int rangeEndFlag;
    /**
     * Output of the last decodeLzma call; readBlock takes it and clears the field so the static
     * does not keep the block alive.
     */
    static byte[] decodedOutput;
    static int rangeInputPos;
    /**
     * Adaptive 11-bit bit probabilities for the LZMA decoder, allocated for each call and released
     * afterwards.
     */
    private static short[] probabilities;
    /**
     * Bytes consumed by readUnsignedByte and readExact since readObject last reset it; readObject
     * adds it to streamPosition when the tagged object was read straight from currentStream.
     */
    private static int objectBytesRead = 0;
    /**
     * Strings loaded by loadTextTable: stringOffsets holds stringCount + 1 cumulative byte offsets
     * into stringData, and stringCache holds the decoded strings once buildStringCache has run.
     */
    static int stringCount;
    /**
     * Charset handed to new String when stringAt decodes an entry.
     */
    static String encodingName = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static String langEN = "EN";
    private static String langDE = "DE";
    private static String langFR = "FR";
    private static String langIT = "IT";
    private static String langES = "ES";
    private static String langBR = "BR";
    private static String langPT = "PT";
    private static String langJP = "JP";
    private static String langCN = "CN";
    private static String langKR = "KR";
    private static String langRU = "RU";
    private static String langTR = "TR";
    private static String langPL = "PL";
    private static String langCZ = "CZ";
    private static String langNL = "NL";
    /**
     * Open record store, held only between openRecords and closeRecords within a single read or
     * write call.
     */
    private static RecordStore recordStore;
    private static byte[] recordBytes;
    private static String recordAuthName;
    private static String recordAuthValue;
    private static Graphics canvasGraphics = null;
    /**
     * Colour and 16x16 pixel block that fillTiled draws; setTileColor rebuilds the block when the
     * colour changes.
     */
    private static int tileColor;
    private static int[] tileBuffer;
    private static Image tileImage;
    /**
     * Graphics of the paint callback in progress, null outside paint.
     */
    public static Graphics paintGraphics = null;
    abstract void renderFrame() throws Exception;

    public void updateFrame() throws Exception {}

    private Image backImage = null;
    private Graphics backGraphics = null;
    /**
     * Guards paintFrame against drawing while a frame is already being drawn; it starts true so
     * nothing is drawn until run clears it.
     */
    private static boolean painting;
    static boolean repaintPending;
    /**
     * Time at which the last frame's sleep ended, from which run measures how much of frameDelay
     * the current frame has already used.
     */
    private long lastUpdateTime;
    /**
     * Target frame length in milliseconds: 1000 / 16 in integer division is 62.
     */
    private static int frameDelay = 1000 / 16;
    static boolean paused;
    /**
     * -1 while the loop has not started or has been asked to stop, 0 while it runs; run leaves its
     * loop as soon as the value goes negative.
     */
    static int runState;

    /**
     * Timing kept by paintFrame: frameDelta is the clamped gap between paints in ms, totalElapsed
     * sums those gaps, and fps counts frames per hundred seconds, one hundred times the frame
     * rate.
     */
    static int frameDelta;
    static long frameTime;
    private static long frameStartTime;
    static int totalElapsed;
    static int fps;
    static int frameCount;
    /**
     * Target of the static drawing helpers; paintFrame points it at the paint Graphics before
     * renderFrame.
     */
    public static Graphics currentGraphics = null;
    /**
     * Screen size that drawArgb clips against; sizeChanged keeps it current.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static long lastPaintTime;
    static MathUtil instance;

    static boolean overlayEnabled = false;
    static int featureFlags = 0;
    static int[][] featureTable = null;
    /**
     * Results of the pixel helpers: the width and height of the last produced pixel block, and a
     * flag each helper sets or clears after writing.
     */
    static boolean pixelsDirty;
    static int imageWidthOut;
    static int imageHeightOut;
    static Image offscreenImage = null;
    static Graphics offscreenGraphics = null;
    /**
     * isOffscreen reports true while either counter is nonzero.
     */
    static int offscreenActive = 0;
    static int offscreenDepth = 0;
    static boolean offscreenReady = false;

    static void logLine(String s) {}

    static void logIf(boolean enabled, String s) {}

    static void logMessage(String key) {}

    // per-frame copy of the key counters
    static byte[] frameKeyStates;
    // live key counters: positive while held, negative once released
    static byte[] keyStates;
    /**
     * Raw platform code of the latest key press, -9999 until the first press.
     */
    static int lastKeyCode = -9999;
    /**
     * Set by pollKeys: the highest slot with any nonzero counter this frame and the highest slot
     * pressed since the previous frame, each -1 when there is none.
     */
    static int lastActiveKey;
    static int newPressedKey;
    static long pressTime;
    static int pressedBits;
    static int releasedBits;
    static int heldBits;
    static int downBits;
    static int pendingPressBits;
    static int pendingReleaseBits;
    static int singleKeyCode = -9999;

    private static Hashtable keyCodeMap;
    private static Hashtable directionKeyMap;

    /**
     * Records this canvas as the shared instance, marks the loop as not running and blocks
     * painting until run starts, then takes the display and builds the key maps. The arguments
     * must be a MIDlet and a Display, or the casts throw.
     */
    public MathUtil(Object currentMidlet, Object currentDisplay) {
        instance = this;
        runState = -1;
        painting = true;
        midlet = (MIDlet) currentMidlet;
        display = (Display) currentDisplay;
        claimDisplay();
        initKeyMaps();
        frameStartTime = System.currentTimeMillis();
        lastUpdateTime = frameStartTime;
    }

    /**
     * Does nothing while the loop is already running, so repeated calls start a single thread. The
     * key arrays are allocated before the thread starts because the first paint polls them.
     */
    protected void startLoop() {
        if (runState >= 0) {
            return;
        }
        screenWidth = 240;
        screenHeight = 320;

        if (1 != 0) {
            // Twenty slots, 0..19, one per mapped key.
            frameKeyStates = new byte[20];
            keyStates = new byte[20];
        }

        if (0 != 0) {
            backImage = Image.createImage(getWidth(), getHeight());
            backGraphics = backImage.getGraphics();
        }

        // Reseeds from the clock on every start, so random sequences differ between runs.
        seedRandom(System.currentTimeMillis());

        runState = 0;

        if (0 != 0) {
            display.callSerially(this);
        } else {
            // From here the thread's run method drives every further frame.
            new Thread(this).start();
        }
    }

    /**
     * Drops the per-run buffers once run has left its loop; clearAllKeys checks for null arrays,
     * while the other key queries read them directly.
     */
    protected void releaseResources() {
        if (1 != 0) {
            frameKeyStates = null;
            keyStates = null;
        }
        if (0 != 0) {
            backImage = null;
            backGraphics = null;
        }
        // Clearing stringTable lets a later loadStrings load it again.
        stringTable = null;
        if (0 != 0) {
            System.gc();
        }
    }

    /**
     * Sets paused first so run stops painting, then closes any open record store and calls
     * Game.flushState; an exception from either is swallowed so the pause still completes.
     */
    protected void onPause() {
        paused = true;
        if (1 != 0) {
            try {
                closeRecords();
                Game.flushState();
            } catch (Exception e) {}
        }
    }

    /**
     * Acts only after a pause. Setting every timestamp to now keeps the next frameDelta and frame
     * sleep from counting the time spent paused, and clearing the keys drops any counters left
     * from before the pause.
     */
    protected void onResume() {
        if (paused) {
            long now = System.currentTimeMillis();
            frameStartTime = now;
            lastUpdateTime = now;
            frameTime = now;
            claimDisplay();
            repaintPending = true;
            repaint();
            clearAllKeys();
            // the loop paints again only after this repaint, as the host's repaint is not safe
            // from two threads at once
            paused = false;
        }
    }

    /**
     * The platform calls this when the canvas leaves the screen; it pauses the loop.
     */
    public void hideNotify() {
        onPause();
    }

    /**
     * The platform calls this when the canvas is shown again; it resumes the loop.
     */
    public void showNotify() {
        onResume();
    }

    /**
     * Keeps the clipping size used by drawArgb in step with the canvas.
     */
    public void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Makes this canvas current only when it is not already, then requests full-screen mode so the
     * canvas covers the whole screen.
     */
    protected void claimDisplay() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        if (0 == 0) {
            setFullScreenMode(true);
        }
    }

    /**
     * Maps platform key codes to key slots 0..19. Digits and '*' / '#' share slots with the
     * direction codes handled in directionKeyMap: '2' and -1 both land on slot 1.
     */
    protected static void initKeyMaps() {
        // Fresh tables replace any earlier mappings, so calling initKeyMaps again starts clean.
        initHashtables();
        keyCodeMap.put(new Integer('0'), new Integer(6));
        keyCodeMap.put(new Integer('1'), new Integer(7));
        keyCodeMap.put(new Integer('2'), new Integer(1));
        keyCodeMap.put(new Integer('3'), new Integer(9));
        keyCodeMap.put(new Integer('4'), new Integer(3));
        keyCodeMap.put(new Integer('5'), new Integer(5));
        keyCodeMap.put(new Integer('6'), new Integer(4));
        keyCodeMap.put(new Integer('7'), new Integer(13));
        keyCodeMap.put(new Integer('8'), new Integer(2));
        keyCodeMap.put(new Integer('9'), new Integer(15));
        keyCodeMap.put(new Integer('#'), new Integer(17));
        keyCodeMap.put(new Integer('*'), new Integer(16));

        if (1 != 0) {
            // Soft key codes -6 and -7 land on slots 18 and 19, the slots pollKeys turns into
            // releases right after their press.
            keyCodeMap.put(new Integer(-6), new Integer(18));
            keyCodeMap.put(new Integer(-7), new Integer(19));
        } else {
            keyCodeMap.put(new Integer(-6), new Integer(19));
            keyCodeMap.put(new Integer(-7), new Integer(18));
        }

        // Direction codes are consulted only when keyCodeMap has no entry, so a code in both maps
        // resolves through keyCodeMap; -5 shares slot 5 with '5'.
        directionKeyMap.put(new Integer(-5), new Integer(5));
        directionKeyMap.put(new Integer(-1), new Integer(1));
        directionKeyMap.put(new Integer(-2), new Integer(2));
        directionKeyMap.put(new Integer(-3), new Integer(3));
        directionKeyMap.put(new Integer(-4), new Integer(4));
    }

    /**
     * Only requests the stop: run notices the negative state at its next loop check, releases
     * resources and ends the MIDlet.
     */
    protected void stopLoop() {
        runState = -1;
    }

    public void run() {
        try {
            if (0 == 0) {
                claimDisplay();
            }

            // Clearing painting here is what lets paintFrame draw its first frame.
            painting = false;

            while (runState >= 0) {
                if (!paused) {
                    // serviceRepaints blocks until the queued paint has run, so each frame is
                    // drawn before updateFrame runs.
                    repaint();
                    if (1 != 0) {
                        serviceRepaints();
                    }

                    updateFrame();

                    long t = System.currentTimeMillis();
                    // Taking the minimum guards against a clock that moved backwards, which would
                    // make the elapsed time negative and the sleep too long.
                    lastUpdateTime = Math.min(lastUpdateTime, t);

                    if (1 != 0) {
                        try {
                            // Sleeps the rest of the frame budget, at least 1 ms: a frame that
                            // took 20 ms of the 62 ms budget sleeps 42 ms, and one that took 80 ms
                            // sleeps 1 ms.
                            Thread.sleep(Math.max(1, frameDelay - (t - lastUpdateTime)));
                        } catch (Exception e) {}
                    } else {
                        while (t - lastUpdateTime < frameDelay) {
                            Thread.yield();
                            t = System.currentTimeMillis();
                            lastUpdateTime = Math.min(lastUpdateTime, t);
                        }
                    }

                    // The baseline is taken after the sleep, so the next measurement covers only
                    // the next frame's paint and update.
                    lastUpdateTime = System.currentTimeMillis();
                } else {
                    // While paused no frames run; the thread polls every millisecond and keeps
                    // lastUpdateTime from standing ahead of the clock.
                    lastUpdateTime = Math.min(lastUpdateTime, System.currentTimeMillis());
                    if (1 != 0) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {}
                    } else {
                        Thread.yield();
                    }
                }

                if (0 != 0) {
                    display.callSerially(this);
                    return;
                }
            }
        } catch (Exception e) {
            // An exception from updateFrame or claimDisplay ends the loop.
            runState = -1;
        }
        // A normal stop and an exception both end here: resources are released and the MIDlet is
        // told it is destroyed, so stopping the loop exits the application.
        releaseResources();
        if (0 == 0) {
            midlet.notifyDestroyed();
        }
    }

    public void paint(Graphics g) {
        paintFrame(g);
    }

    /**
     * Draws one frame: snapshots the keys, updates the frame timing, points the drawing helpers at
     * g and calls renderFrame. It returns at once while paused or while another paint is in
     * progress.
     */
    private void paintFrame(Graphics g) {
        paintGraphics = g;
        if (0 != 0) {
            long checkTime = System.currentTimeMillis() - lastPaintTime;
            lastPaintTime = System.currentTimeMillis();

            if (checkTime > 3000 && lastPaintTime != 0) {
                onPause();
                onResume();
            }
        }

        if (paused || painting) {
            return;
        }

        painting = true;

        // Keys are polled at the start of each paint, so renderFrame and the updateFrame that
        // follows it see the same snapshot.
        pollKeys();

        frameTime = System.currentTimeMillis();

        if (1 != 0) {
            // The gap is clamped to 0..1000 ms, so a clock step backwards or a long stall yields
            // at most one second of movement.
            frameDelta = (int) (frameTime - frameStartTime);

            if (frameDelta < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            frameStartTime = frameTime;
            totalElapsed += frameDelta;
            // Example: 160 frames over 10000 ms give 100000 * 160 / 10001 = 1599, about 16 frames
            // a second; the + 1 keeps the first frame from dividing by zero.
            fps = 100000 * frameCount / (totalElapsed + 1);
        }

        frameCount++;

        try {
            if (0 != 0) {
                currentGraphics = canvasGraphics = backGraphics;
                renderFrame();
                g.drawImage(backImage, 0, 0, 20);
            } else {
                if (0 != 0 && isOffscreen()) {
                    currentGraphics = canvasGraphics = offscreenGraphics;
                } else {
                    // Every static drawing helper draws through currentGraphics, so it must point
                    // at g before renderFrame runs.
                    canvasGraphics = g;
                    currentGraphics = g;
                }

                renderFrame();

                if (0 != 0 && overlayEnabled) {
                    boolean updateRendered = false;

                    if (0 != 0) {
                        if (featureTable[1][4] != 0) {
                            updateRendered = true;
                        }
                        featureTable[1][4] = 0;
                    }

                    if (isOffscreen()) {
                        if (!updateRendered) {
                            g.drawImage(offscreenImage, 0, 0, 20);
                        }
                        offscreenDepth = 0;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while rendering stops the loop; the flags below are still reset so run can
            // finish its shutdown.
            runState = -1;
        }

        if (0 > 0 && Runtime.getRuntime().freeMemory() < 0) {
            System.gc();
        }

        // paintGraphics is cleared so it refers to a Graphics only while paint is running.
        repaintPending = false;
        painting = false;
        paintGraphics = null;
    }

    /**
     * Counts a press in the slot's live counter. A positive counter means the key is already held,
     * so platform repeat events are ignored; a negative one, a release not yet polled, is reset so
     * the new press starts at 1, going -3 to 0 to 1.
     */
    protected void keyPressed(int keyCode) {
        if (1 != 0) {
            lastKeyCode = keyCode;

            byte key = keyIndex(keyCode);
            if (keyStates[key] > 0) {
                return;
            }

            if (keyStates[key] < 0) {
                keyStates[key] = 0;
            }

            // The cap keeps the byte counter below its limit of 127.
            if (keyStates[key] < 126) {
                keyStates[key]++;
            }
        } else {
            if (0 != 0) {
                if (singleKeyCode != keyCode && singleKeyCode != -9999) {
                    keyReleased(singleKeyCode);
                }
                singleKeyCode = keyCode;
            }

            int bit = 1 << keyIndex(keyCode);

            pendingPressBits |= bit;
            downBits |= bit;
        }
    }

    /**
     * Negating a positive count marks the release while keeping how long the key was held;
     * pollKeys shows it for one frame and then zeroes it. Releases of keys not counted as held
     * change nothing.
     */
    protected void keyReleased(int keyCode) {
        if (1 != 0) {
            byte key = keyIndex(keyCode);

            if (keyStates[key] > 0) {
                keyStates[key] *= -1;
            }
        } else {
            if (0 != 0 && keyCode == singleKeyCode) {
                singleKeyCode = -9999;
            }

            int bit = 1 << keyIndex(keyCode);

            pendingReleaseBits |= bit;
            downBits &= ~bit;
        }
    }

    /**
     * Copies the live counters into frameKeyStates and then ages the live ones: a release shows as
     * negative for one frame and is then cleared, while a held key's count grows each frame up to
     * 126, so a snapshot value of 1 means pressed since the last frame. Example: a press stores 1;
     * the next poll shows 1 and stores 2; the next shows 2 and stores 3; a release makes it -3,
     * shown once and then cleared.
     */
    private void pollKeys() {
        if (1 != 0) {
            lastActiveKey = -1;
            newPressedKey = -1;

            for (int i = 0; i < 20; i++) {
                frameKeyStates[i] = keyStates[i];

                if (keyStates[i] != 0) {
                    lastActiveKey = i;

                    if (keyStates[i] < 0) {
                        keyStates[i] = 0;
                    } else if (keyStates[i] < 126) {
                        if (keyStates[i] == 1) {
                            newPressedKey = i;
                            pressTime = frameTime;
                        }

                        keyStates[i]++;

                        // soft keys count as released right after being pressed
                        if (i >= 18) {
                            // Example: slot 18 pressed shows 1 and stores -2, so the next poll
                            // reports a release even if the key is still down.
                            keyStates[i] *= -1;
                        }
                    }
                }
            }
        } else {
            pressedBits = pendingPressBits;
            releasedBits = pendingReleaseBits;
            heldBits = downBits;
            pendingPressBits = 0;
            pendingReleaseBits = 0;

            pressTime = frameTime;
        }
    }

    public static void initHashtables() {
        directionKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
    }

    /**
     * Looks up the slot for a platform key code, trying keyCodeMap and then directionKeyMap. Every
     * unmapped code falls into slot 0, so those keys share one counter.
     */
    private byte keyIndex(int keyCode) {
        if (0 != 0 && keyCode < 0) {
            keyCode *= -1;
        }

        Integer keyCodeInt = new Integer(keyCode);
        Integer mapping;

        mapping = (Integer) keyCodeMap.get(keyCodeInt);

        if (mapping != null) {
            return mapping.byteValue();
        } else {
            mapping = (Integer) directionKeyMap.get(keyCodeInt);
            if (mapping != null) {
                return mapping.byteValue();
            }
        }

        return 0;
    }

    /**
     * Zeroes the live and snapshot counters of every slot. It has no effect before startLoop has
     * allocated the arrays or after releaseResources has dropped them.
     */
    public static void clearAllKeys() {
        if (1 != 0) {
            if (frameKeyStates == null || keyStates == null) {
                return;
            }

            for (int i = 0; i < 20; i++) {
                frameKeyStates[i] = keyStates[i] = 0;
            }
        } else {
            pressedBits = 0;
            releasedBits = 0;
            heldBits = 0;
            downBits = 0;
            pendingPressBits = 0;
            pendingReleaseBits = 0;
        }
    }

    /**
     * Zeroes one slot in both arrays, so the key reads as neither held nor released until it is
     * pressed again; key must be 0..19 and the arrays must exist.
     */
    public static void clearKey(int key) {
        if (1 != 0) {
            frameKeyStates[key] = keyStates[key] = 0;
        } else {
            if ((heldBits & (1 << key)) != 0) {
                pressedBits = 0;
                releasedBits = 0;
                heldBits = 0;
                downBits = 0;
                pendingPressBits = 0;
                pendingReleaseBits = 0;
            }
        }
    }

    /**
     * Reads the snapshot, so the answer stays the same through one frame; a key pressed this frame
     * also counts as held.
     */
    public static boolean isHeld(int key) {
        if (1 != 0) {
            return frameKeyStates[key] > 0;
        }
        return (heldBits & (1 << key)) != 0;
    }

    /**
     * Returns the lowest slot whose snapshot is 1, that is pressed since the previous frame, or -1
     * when there is none.
     */
    public static int firstPressedKey() {
        if (1 != 0) {
            for (int i = 0; i < 20; i++) {
                if (frameKeyStates[i] == 1) {
                    return i;
                }
            }
            return -1;
        }

        if (pressedBits == 0) {
            return -1;
        }

        for (int i = 0; i < 20; i++) {
            if ((pressedBits & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest slot whose snapshot is negative, that is released since the previous
     * frame, or -1 when there is none.
     */
    public static int firstReleasedKey() {
        if (1 != 0) {
            for (int i = 0; i < 20; i++) {
                if (frameKeyStates[i] < 0) {
                    return i;
                }
            }
            return -1;
        }

        if (releasedBits == 0) {
            return -1;
        }

        for (int i = 0; i < 20; i++) {
            if ((releasedBits & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only in the first frame after the press, when the snapshot count is exactly 1.
     */
    public static boolean isJustPressed(int key) {
        if (1 != 0) {
            return frameKeyStates[key] == 1;
        }
        return (pressedBits & (1 << key)) != 0;
    }

    /**
     * True only in the one frame after the release, while the snapshot count is negative.
     */
    public static boolean isJustReleased(int key) {
        if (1 != 0) {
            return frameKeyStates[key] < 0;
        }
        return (releasedBits & (1 << key)) != 0;
    }

    /**
     * Loads the cosine and square-root tables from entries of one resource. A negative index clears
     * that table. The resource stream is closed afterwards.
     */
    static void loadMathTables(String name, int cosineIndex, int sqrtIndex) throws Exception {
        selectResource(name);
        if (cosineIndex >= 0) {
            // The entry must decode to an int array, or the cast throws.
            cosineTable = (int[]) readObject(cosineIndex);
        } else {
            cosineTable = null;
        }

        if (sqrtIndex >= 0) {
            sqrtTable = (int[]) readObject(sqrtIndex);
        } else {
            sqrtTable = null;
        }
        closeStream();
    }

    /**
     * Converts a whole number to 8.8 fixed point: 3 becomes 768.
     */
    static int toFixed(int value) {
        return value << 8;
    }

    /**
     * Rounds to the nearest whole number with halves going upward: 384 (1.5) gives (384 + 128) >>
     * 8 = 2, 383 gives 1, and -384 gives -1.
     */
    static int fixedToInt(int value) {
        return (value + halfFixedOne) >> 8;
    }

    /**
     * Returns the floor of the base-2 logarithm by counting right shifts until one or less
     * remains: 10 gives 3 and 1 gives 0, as do zero and negative values.
     */
    static int log2(int value) {
        int log = 0;
        while ((value >> log) > 1) {
            log++;
        }
        return log;
    }

    /**
     * The sign bit of a ^ b is set only when the signs differ; zero counts as positive, so
     * sameSign(0, 5) is true and sameSign(0, -5) is false.
     */
    static boolean sameSign(int a, int b) {
        return ((a ^ b) >= 0);
    }

    /**
     * Creates the shared generator on first use and reseeds it afterwards, so one seed reproduces
     * the sequence for every caller.
     */
    static final void seedRandom(long n) {
        if (randomSource == null) {
            randomSource = new Random(n);
        } else {
            randomSource.setSeed(n);
        }
    }

    /**
     * Takes the generator's value, negated when negative, modulo the span and adds min: min 10 and
     * max 15 add i % 5 to 10. Equal bounds return max without touching the generator.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int i = randomSource.nextInt();
            if (i < 0) {
                i *= -1;
            }
            return min + (i % (max - min));
        }
        return max;
    }

    /**
     * Converts whole degrees to angle units with truncation: 90 gives 64 and 45 gives 32, while 1
     * gives 0, so steps under 1.40625 degrees are lost.
     */
    static int degToFixed(int deg) {
        return deg * fixedScale / 360;
    }

    /**
     * Inverse of degToFixed: 64 units give 64 * 360 >> 8 = 90 degrees.
     */
    static int fixedToDeg(int angle) {
        return (angle * 360) >> 8;
    }

    /**
     * Sine is read as the cosine of the complementary angle. The mask in cosFixed absorbs a
     * negative difference.
     */
    static int sinFixed(int angle) {
        // Example: angle 16 reads cosFixed(48), and angle 100 reads cosFixed(-36), which
        // cosFixed's negation turns into 36.
        return cosFixed(quarterTurn - angle);
    }

    /**
     * Looks up only the first quarter of the wave and mirrors it into the other three quarters.
     * cosineTable must hold at least quarterTurn + 1 entries (indices 0..64), because both 0 and 64
     * are read.
     */
    static int cosFixed(int angle) {
        // Cosine is even, so the sign can be dropped before wrapping; the mask then keeps 0..255,
        // turning -300 into 300 and then 44.
        if (angle < 0) {
            angle *= -1;
        }
        angle &= (fullTurn - 1);
        // Example: 100 lies in the second quarter and reads -cosineTable[28]; 150 reads
        // -cosineTable[22]; 200 reads cosineTable[56].
        if (angle <= (quarterTurn)) {
            return cosineTable[angle];
        } else if (angle < (halfTurn)) {
            angle = (halfTurn) - angle;
            return -cosineTable[angle];
        } else if (angle <= (threeQuarterTurn)) {
            angle = angle - (halfTurn);
            return -cosineTable[angle];
        } else {
            angle = (fullTurn) - angle;
            return cosineTable[angle];
        }
    }

    /**
     * Returns sin/cos with 8 fraction bits. Where the cosine is zero it returns Integer.MAX_VALUE in
     * place of dividing by zero.
     */
    static int tanFixed(int angle) {
        // The sine is widened by 8 fraction bits before dividing, so the quotient keeps them: at
        // angle 32 sine and cosine read the same table entry and the result is exactly 256, that
        // is 1.0.
        int n = cosFixed(angle);

        if (n == 0) {
            return Integer.MAX_VALUE;
        }

        return toFixed(sinFixed(angle)) / n;
    }

    /**
     * Scans one angle unit at a time for the step whose tangent range holds the target, so its
     * cost grows with the width of the range. When no step matches, it falls back to the range
     * edge at 64 or 192, or else to 0.
     */
    private static int findSegment(int startAngle, int endAngle, int target) {
        // A step matches when target lies in [tan(i), tan(i + 1)), so the answer is the angle
        // rounded down to whole units.
        for (int i = startAngle; i < endAngle; i++) {
            if (tanFixed(i) <= target && target < tanFixed(i + 1)) {
                return i;
            }
        }

        if (startAngle == quarterTurn || endAngle == quarterTurn) {
            return quarterTurn;
        }
        if (startAngle == threeQuarterTurn || endAngle == threeQuarterTurn) {
            return threeQuarterTurn;
        }
        return 0;
    }

    /**
     * Returns the angle of the point (x, y) in 256-unit turns. Axis cases are answered directly;
     * otherwise y / x in 8.8 form is searched within the quadrant's range, so x = 100, y = 100
     * gives ratio 256 and searches 0..63. y * 256 must fit in an int, so |y| must stay below 2^23.
     */
    static int atan2Fixed(int x, int y) {
        if (x > 0) {
            if (y > 0) {
                return findSegment(0, quarterTurn, y * fixedOne / x);
            } else if (y == 0) {
                return 0;
            } else {
                return findSegment(threeQuarterTurn, fullTurn, y * fixedOne / x);
            }
        } else if (x == 0) {
            if (y > 0) {
                return quarterTurn;
            } else if (y == 0) {
                return 0;
            } else {
                return threeQuarterTurn;
            }
        } else {
            if (y > 0) {
                return findSegment(quarterTurn, halfTurn, y * fixedOne / x);
            } else if (y == 0) {
                return halfTurn;
            } else {
                return findSegment(halfTurn, threeQuarterTurn, y * fixedOne / x);
            }
        }
    }

    /**
     * Answers the same question as atan2Fixed with a table lookup in place of a search, by folding
     * every point into the first octant.
     */
    static int atanFine(int x, int y) {
        if (1 != 0) {

            // The cache is built on the first call, with 257 entries so that a ratio of exactly
            // 256 (x == y) is in range. Building it calls the search-based atan2Fixed and reads
            // cosineTable, so the table must already be loaded.
            if (angleCache == null) {
                angleCache = new int[fixedOne + 1];
                for (int i = 0; i < fixedOne + 1; i++) {
                    angleCache[i] = atan2Fixed(fixedOne, i);
                }
            }

            // Points on the y axis, and the origin, are answered without a division.
            if (x == 0) {
                if (y > 0) {
                    return quarterTurn;
                } else if (y == 0) {
                    return 0;
                } else {
                    return threeQuarterTurn;
                }
            }
            // Each octant divides the smaller coordinate by the larger, keeping the index in
            // 0..256, and mirrors the cached angle. Example: x = 100, y = 50 reads
            // angleCache[128]; x = 50, y = 100 returns 64 - angleCache[128]; x = -100, y = 50
            // returns 128 - angleCache[128].
            if (x > 0) {
                if (y >= 0) {
                    if (x >= y) {
                        return angleCache[y * fixedOne / x];
                    } else {
                        return quarterTurn - angleCache[(x * fixedOne / y)];
                    }
                } else {
                    // The sign is dropped so the index stays non-negative; the quadrant comes back
                    // by subtracting from fullTurn or adding to threeQuarterTurn.
                    y *= -1;

                    if (x >= y) {
                        return fullTurn - angleCache[y * fixedOne / x];
                    } else {
                        return threeQuarterTurn + angleCache[(x * fixedOne / y)];
                    }
                }
            } else {
                x *= -1;

                if (y >= 0) {
                    if (x >= y) {
                        return halfTurn - angleCache[y * fixedOne / x];
                    } else {
                        return quarterTurn + angleCache[(x * fixedOne / y)];
                    }
                } else {
                    y *= -1;

                    if (x >= y) {
                        return halfTurn + angleCache[y * fixedOne / x];
                    } else {
                        return threeQuarterTurn - angleCache[(x * fixedOne / y)];
                    }
                }
            }
        } else {
            return atan2Fixed(x, y);
        }
    }

    /**
     * Looks up the square root of the 8.8 value a by shifting a into the table's index range and
     * compensating with half that shift on the result. Example: a = 1024 reads sqrtTable[1024 >> 4]
     * = sqrtTable[64] and shifts it right by 2. Indices reach 255, so the table needs 256
     * entries. Negative inputs return 0.
     */
    static int sqrtFixed(int a) {
        // Example: a = 65536, which is 256.0, fails the tests at 16777216, 1048576 and 262144 and
        // reads sqrtTable[64] << 1.
        if (a >= 65536) {
            if (a >= 16777216) {
                if (a >= 268435456) {
                    if (a >= 1073741824) {
                        return sqrtTable[a >> 24] << 8;
                    } else {
                        return sqrtTable[a >> 22] << 7;
                    }
                } else {
                    if (a >= 67108864) {
                        return sqrtTable[a >> 20] << 6;
                    } else {
                        return sqrtTable[a >> 18] << 5;
                    }
                }
            } else {
                if (a >= 1048576) {
                    if (a >= 4194304) {
                        return sqrtTable[a >> 16] << 4;
                    } else {
                        return sqrtTable[a >> 14] << 3;
                    }
                } else {
                    if (a >= 262144) {
                        return sqrtTable[a >> 12] << 2;
                    } else {
                        return sqrtTable[a >> 10] << 1;
                    }
                }
            }
        } else {
            if (a >= 256) {
                if (a >= 4096) {
                    if (a >= 16384) {
                        return sqrtTable[a >> 8];
                    } else {
                        return sqrtTable[a >> 6] >> 1;
                    }
                } else {
                    if (a >= 1024) {
                        return sqrtTable[a >> 4] >> 2;
                    } else {
                        return sqrtTable[a >> 2] >> 3;
                    }
                }
            } else {
                if (a >= 0) {
                    return sqrtTable[a] >> 4;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Treats the right and bottom values as inclusive edges, so rectangles that only touch, such
     * as right1 = 10 with x2 = 10, count as overlapping.
     */
    static boolean rectsOverlap(int x1, int y1, int right1, int bottom1, int x2, int y2, int right2, int bottom2) {
        if (right1 < x2) {
            return false;
        }
        if (x1 > right2) {
            return false;
        }
        if (bottom1 < y2) {
            return false;
        }
        if (y1 > bottom2) {
            return false;
        }
        return true;
    }

    /**
     * Divides two 8.8 values with rounding: the dividend is widened to a long with one extra bit,
     * 1 is added and the extra bit shifted away. Example: 1.0 / 3.0 is (131072 / 768 = 170, plus
     * 1) >> 1 = 85, about 0.332. b must be nonzero.
     */
    static int divFixed(int a, int b) {
        return (int) ((((long) a << 8) << 1) / b + 1) >> 1;
    }

    /**
     * The lookup goes through String's class, so by the Class.getResourceAsStream rules a name
     * without a leading / would resolve against that class's package.
     */
    public InputStream openResource(String name) {
        return "".getClass().getResourceAsStream(name);
    }

    /**
     * Opens a packed resource and reads its header: a 16-bit entry count, a 16-bit segment count,
     * each segment's first entry index, then segment 0's offset table. Asking for the resource
     * already selected returns at once, leaving the stream and its position as they are; seekEntry
     * clears resourceName when it must force a reread.
     */
    static void selectResource(String name) {
        if (resourceName != null && name.compareTo(resourceName) == 0) {
            return;
        }

        closeStream();
        resourceName = name;
        currentStream = openStream(resourceName);
        entryCount = (short) readShort();
        segmentTotal = (short) readShort();
        segmentStarts = new short[segmentTotal];
        for (int i = 0; i < segmentTotal; i++) {
            segmentStarts[i] = (short) readShort();
        }
        currentSegment = 0;
        loadEntryOffsets();
    }

    /**
     * Streams come through the live instance, so a MathUtil must have been constructed before any
     * resource is read.
     */
    private static InputStream openStream(String name) {
        InputStream in;

        if (0 != 0 && !name.startsWith("/")) {
            in = openRecordStream(name);
        } else {
            if (0 == 1) {
                int i;
                if (resourceIndex == null) {
                    resourceIndex = new Hashtable();
                    resourceSizes = new Hashtable();
                    try {
                        currentStream = instance.openResource("/999");
                        i = readInt();
                        resourceCache = new byte[i][];
                        for (i = 0; i < resourceCache.length; i++) {
                            int length = readInt();
                            byte[] nameBytes = new byte[length];
                            currentStream.read(nameBytes);
                            length = readInt();
                            resourceIndex.put("/" + new String(nameBytes), new Integer(i));
                            resourceSizes.put("/" + new String(nameBytes), new Integer(length));
                        }
                        closeStream();

                    } catch (Exception ex) {
                        logLine("   Exception while reading file INDEX");
                    }
                }
                i = ((Integer) resourceIndex.get(name)).intValue();
                if (resourceCache[i] == null) {
                    int length = ((Integer) resourceSizes.get(name)).intValue();
                    resourceCache[i] = new byte[length];
                    try {
                        currentStream = instance.openResource(name);
                        currentStream.read(resourceCache[i]);
                        currentStream.close();
                        currentStream = null;
                    } catch (Exception ex) {
                        logLine("   Exception while reading file to cache : " + name);
                    }
                }
                in = new ByteArrayInputStream(resourceCache[i]);
            } else {
                in = instance.openResource(name);
            }
        }

        return in;
    }

    /**
     * Reads the offset table of currentSegment from the stream's current position. A segment's
     * entry count is the gap to the next segment's start, or to entryCount for the last one, and
     * size + 1 offsets are read so the last entry has an end. Example: entryCount 10 with starts
     * {0, 6} gives segment 1 four entries and reads five ints.
     */
    private static void loadEntryOffsets() {
        int size;

        if (currentSegment == segmentTotal - 1) {
            size = entryCount - segmentStarts[currentSegment];
        } else {
            size = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
        }

        entryOffsets = new int[size + 1];

        for (int i = 0; i < size + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    /**
     * Resetting streamPosition to 0 matches a freshly opened stream, which seekStream relies on
     * when it reopens; close errors are ignored.
     */
    static void closeStream() {
        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (Exception ex) {
            }
            currentStream = null;
        }
        streamPosition = 0;

        if (0 != 0) {
            recordBytes = null;
        }

        if (0 != 0) {
            System.gc();
        }
    }

    /**
     * Positions the stream at a global entry index and returns the entry's byte count without its
     * tag byte, also setting entryType and entryCompressed. selectResource must have run first.
     */
    static int seekEntry(int position) {
        int segment;
        // Walks down from the last segment to the first whose start is not above position: with
        // starts {0, 6}, position 7 selects segment 1 and entry 1 within it.
        for (segment = segmentTotal - 1; segment >= 0 && segmentStarts[segment] > position; segment--) {
        }

        if (currentSegment != segment) {
            currentSegment = segment;
            closeStream();
            // Segment 0 is reread through selectResource with resourceName cleared, so its
            // same-name check does not skip the reload; this also reads segment 0's offset table.
            if (currentSegment == 0) {
                String s = resourceName;
                resourceName = null;
                selectResource(s);
            } else {
                currentStream = openStream(resourceName + "." + currentSegment);
                loadEntryOffsets();
            }
        } else if (currentStream == null) {
            if (currentSegment == 0) {
                String s = resourceName;
                resourceName = null;
                selectResource(s);
            } else {
                currentStream = openStream(resourceName + "." + currentSegment);
            }
        }

        int entry = position - segmentStarts[currentSegment];

        // Offsets count bytes from the start of the segment's stream, header included, the same
        // origin streamPosition uses.
        int startPos = entryOffsets[entry];
        int size = entryOffsets[entry + 1] - entryOffsets[entry];

        seekStream(startPos);

        // The first byte of each entry is a tag. Values of 127 and above mark an LZMA-compressed
        // body and are reduced by 127 into entryType. The size returned excludes this byte.
        entryCompressed = false;

        if (size > 0) {
            entryType = readByte() & 0xFF;

            if (1 != 0) {
                if (entryType >= 127) {
                    entryType -= 127;
                    entryCompressed = true;
                }
            }
            size--;
        }
        return size;
    }

    /**
     * Returns the entry's bytes, decompressed when its tag marks LZMA, or null if decoding throws.
     * For a compressed entry the stored size covers the 13-byte LZMA header and the packed data,
     * and the returned array has the length written in that header.
     */
    static byte[] readBlock(int position) {
        int size = seekEntry(position);
        byte[] data = null;

        if (1 != 0) {
            if (entryCompressed) {
                try {
                    decodeLzma(currentStream, size);
                    // decodeLzma reads from currentStream directly, so the bytes it consumed are
                    // added to streamPosition by hand.
                    streamPosition += size;
                    data = decodedOutput;
                    decodedOutput = null;
                } catch (Exception ex) {
                    data = null;
                }
            } else {
                data = new byte[size];

                readFully(data, 0, data.length);
            }
        } else {
            data = new byte[size];

            readFully(data, 0, data.length);
        }
        return data;
    }

    /**
     * Moves to an absolute offset. Streams only read forward, so going back closes and reopens the
     * current segment's stream and skips from 0, while going forward skips only the difference: at
     * 100, seeking to 40 reopens and skips 40, and seeking to 140 skips 40.
     */
    static void seekStream(int n) {
        if (streamPosition == n) {
            return;
        }

        if (streamPosition > n) {
            closeStream();
            if (currentSegment == 0) {
                currentStream = openStream(resourceName);
            } else {
                currentStream = openStream(resourceName + "." + currentSegment);
            }
        } else {
            n -= streamPosition;
        }
        skipBytes(n);
    }

    /**
     * Skips by reading into a 256-byte buffer, and readFully advances streamPosition for it; 600
     * bytes are read as 256, 256 and 88.
     */
    static void skipBytes(int n) {
        if (n == 0) {
            return;
        }

        int SKIP_CHUNK_SIZE = 256;

        if (SKIP_CHUNK_SIZE == 0) {
            streamPosition += n;

            try {
                while (n > 0) {
                    n -= currentStream.skip(n);
                }
            } catch (Exception ex) {
            }

        } else {

            if (skipBuffer == null) {
                skipBuffer = new byte[SKIP_CHUNK_SIZE];
            }

            while (n > SKIP_CHUNK_SIZE) {
                readFully(skipBuffer, 0, SKIP_CHUNK_SIZE);
                n -= SKIP_CHUNK_SIZE;
            }
            if (n > 0) {
                readFully(skipBuffer, 0, n);
            }
        }

    }

    /**
     * Advances streamPosition even at end of stream, where read returns -1; if read throws, 0 is
     * returned.
     */
    static int readByte() {
        int n = 0;
        try {
            n = currentStream.read();
        } catch (Exception ex) {
        }
        streamPosition++;
        return n;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. The mask turns an end-of-stream -1 into
     * 255.
     */
    static int readShort() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit value; a top byte of 0x80 or more makes the result negative.
     */
    static int readInt() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8)
                | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24);
    }

    /**
     * Loops because read may return fewer bytes than asked for. streamPosition advances by the
     * requested length, and that length is returned.
     */
    static int readFully(byte[] buffer, int offset, int length) {
        int i = offset;
        int remaining = length;
        int bytesRead = 0;
        try {
            while (remaining > 0) {
                bytesRead = currentStream.read(buffer, i, remaining);
                remaining -= bytesRead;
                i += bytesRead;
            }
        } catch (Exception ex) {
        }

        streamPosition += length;
        return length;
    }

    /**
     * Decodes the tagged object stored at an entry. A compressed entry is decompressed whole and
     * parsed from memory; an uncompressed one is parsed straight from currentStream, and the bytes
     * readTagged consumed are added to streamPosition afterwards because it reads without going
     * through readByte.
     */
    static Object readObject(int position) {
        seekEntry(position);

        Object object = null;

        objectBytesRead = 0;

        if (1 != 0) {
            if (entryCompressed) {
                byte[] data = readBlock(position);
                object = readTagged(new ByteArrayInputStream(data));
                data = null;
            } else {
                object = readTagged(currentStream);

                streamPosition += objectBytesRead;
            }
        } else {
            object = readTagged(currentStream);

            streamPosition += objectBytesRead;
        }

        return object;
    }

    /**
     * Loads a simple string list once: a count byte, then for each string a length byte and its
     * bytes, so at most 255 strings of at most 255 bytes each. The shared stream and its position
     * are saved and restored around the read, so a resource being read elsewhere is left where it
     * was.
     */
    static void loadStrings(String name) {
        if (stringTable == null) {
            InputStream in = currentStream;
            int position = streamPosition;
            currentStream = openStream(name);
            int entries = readByte();
            stringTable = new byte[entries][];
            for (int i = 0; i < stringTable.length; i++) {
                int length = readByte();
                stringTable[i] = new byte[length];
                readFully(stringTable[i], 0, length);
            }
            try {
                currentStream.close();
            } catch (Exception ex) {
            }
            currentStream = in;
            streamPosition = position;
        }
    }

    /**
     * stringTable must be loaded. An index past the end, a negative index or bytes that fail to
     * decode all yield an empty string.
     */
    static String getString(int index) {
        if (index >= stringTable.length) {
            return "";
        }

        try {
            return new String(stringTable[index], "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Past the end of the input it supplies 0xFF and sets rangeEndFlag in place of throwing, so
     * the decoder can finish its normalisation steps.
     */
    private static int nextRangeByte() {
        if (rangeInputPos == rangeInputLength) {
            rangeEndFlag = 1;
            return 0xFF;
        }

        return rangeInput[rangeInputPos++] & 0xFF;
    }

    /**
     * Starts a range decoder with the full 32-bit range and a code filled from the first five
     * input bytes.
     */
    private static void initRange(byte[] input, int inputLength) {
        rangeInput = input;
        rangeInputLength = inputLength;
        rangeInputPos = 0;
        rangeEndFlag = 0;
        rangeCode = 0;
        rangeRange = 0xFFFFFFFFL;

        for (int i = 0; i < 5; i++) {
            rangeCode = (rangeCode << 8) | nextRangeByte();
        }
    }

    /**
     * Decodes one bit with the adaptive probability at probIndex, an 11-bit estimate that the bit
     * is 0. The range splits at bound = (range >> 11) * p: a code below bound gives 0 and moves p
     * toward 2048 by a 32nd of the gap, otherwise 1 and p drops by a 32nd of itself. Example: p =
     * 1024 and range 0xFFFFFFFF give bound 0x7FFFFC00. When the range falls below 2^24 another
     * input byte is shifted in.
     */
    private static int decodeRangeBit(int probIndex) {
        long bound = (rangeRange >> 11) * probabilities[probIndex];

        if (rangeCode < bound) {
            rangeRange = bound;
            probabilities[probIndex] += ((1 << 11) - probabilities[probIndex])
                    >> 5;

            if (rangeRange < (1 << 24)) {
                rangeCode = (rangeCode << 8) | nextRangeByte();
                rangeRange <<= 8;
            }

            return 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probabilities[probIndex] -= probabilities[probIndex] >> 5;

            if (rangeRange < (1 << 24)) {
                rangeCode = (rangeCode << 8) | nextRangeByte();
                rangeRange <<= 8;
            }

            return 1;
        }
    }

    /**
     * Decodes a byte that follows a match, using the byte at the last match distance as context:
     * while the decoded bits agree with that byte's bits, each bit uses a probability chosen by
     * the match bit, 0x100 or 0x200 above probBase; at the first mismatch the rest decodes as a
     * plain tree. The result lies in 0x100..0x1FF with the byte in its low 8 bits.
     */
    private static int decodeLiteral(int probBase, byte matchByte) {
        int position = 1;

        do {
            int matchBit = (matchByte >> 7) & 1;
            matchByte <<= 1;
            int bit = decodeRangeBit(probBase + ((1 + matchBit) << 8) + position);
            position = (position << 1) | bit;

            if (matchBit != bit) {
                while (position < 0x100) {
                    position = (position << 1) | decodeRangeBit(probBase + position);
                }

                break;
            }
        } while (position < 0x100);

        return position;
    }

    /**
     * Decodes 8 bits, most significant first, walking a binary tree of probabilities from node 1;
     * the marker bit 0x100 is still set in the result, and callers mask it off.
     */
    private static int decodeByteTree(int probBase) {
        int position = 1;

        do {
            position = (position << 1) | decodeRangeBit(probBase + position);
        } while (position < 0x100);

        return position;
    }

    /**
     * Decodes bits most significant first through a tree rooted at probBase + 1 and removes the
     * marker bit: with bits = 3, the path 1, 0, 1 ends at position 13 and returns 13 - 8 = 5.
     */
    private static int decodeBitTree(int probBase, int bits) {
        int position = 1;
        for (int i = bits; i > 0; i--) {
            position = (position << 1) + decodeRangeBit(probBase + position);
        }
        return position - (1 << bits);
    }

    /**
     * Decodes a match length in three bands: a 0 choice bit gives 0..7 from a 3-bit tree chosen by
     * posState, a second 0 bit gives 8..15 from another, and otherwise 16..271 comes from an 8-bit
     * tree. The caller adds 2, the shortest match.
     */
    private static int decodeLength(int probBase, int posState) {
        if (decodeRangeBit(probBase + 0) == 0) {
            return decodeBitTree(probBase + 2 + (posState << 3), 3);
        }

        if (decodeRangeBit(probBase + 1) == 0) {
            return 8 + decodeBitTree(probBase + 130 + (posState << 3), 3);
        }

        return 16 + decodeBitTree(probBase + 258, 8);
    }

    /**
     * Like decodeBitTree, but the first decoded bit is the least significant: decoding 1, 1, 0
     * returns 3.
     */
    private static int decodeReverseBits(int probBase, int bits) {
        int position = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeRangeBit(probBase + position);
            position = (position << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Decodes bits with a fixed even chance by halving the range, with no probability update,
     * working on local copies that are stored back at the end.
     */
    private static int decodeDirectBits(int count) {
        long range = rangeRange;
        long code = rangeCode;
        int result = 0;

        for (int i = count; i > 0; i--) {
            range >>= 1;
            result <<= 1;

            if (code >= range) {
                code -= range;
                result |= 1;
            }

            if (range < (1 << 24)) {
                range <<= 8;
                code = (code << 8) | nextRangeByte();
            }
        }

        rangeRange = range;
        rangeCode = code;

        return result;
    }

    /**
     * Decodes LZMA data into decodedOutput, which must hold outputLength bytes. Each step first
     * decodes whether a literal or a match follows, with a probability chosen by state and
     * posState; state tracks the kind of the last few steps and selects the probabilities used
     * next. The four most recent match distances are kept, each stored one higher than its decoded
     * value.
     */
    private static void lzmaDecode(int probBytes, int literalContextBits, int literalPosBits, int posBits, byte[] input, int outputLength) {
        int inputLength = input.length;
        // Example: lc 3 and lp 0 need 1846 + (768 << 3) = 7990 probabilities.
        int numProbs = 1846 + (768 << (literalContextBits + literalPosBits));
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int repDist0 = 1;
        int repDist1 = 1;
        int repDist2 = 1;
        int repDist3 = 1;
        int outputPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;

        // Returns without output when the probability array is too small for these parameters;
        // decodeLzma passes exactly the size needed.
        if (probBytes < (numProbs << 1)) {
            return;
        }

        // Every probability starts at 1024, an even chance on the 11-bit scale.
        for (int i = 0; i < numProbs; i++) {
            probabilities[i] = 1024;
        }

        initRange(input, inputLength);

        while (outputPos < outputLength) {
            int posState = outputPos & posMask;

            if (decodeRangeBit(0 + (state << 4) + posState) == 0) {
                // Literal coders take 768 probabilities each, chosen by the low lp bits of the
                // output position and the top lc bits of the previous byte: with lc 3, lp 0 and
                // previous byte 0xC8 the base is 1846 + 768 * 6.
                int probBase = 1846 + 768 * (((outputPos & literalPosMask)
                        << literalContextBits) + ((prevByte & 0xFF) >> (8 - literalContextBits)));

                // After a literal the state falls back toward the literal states: 0..3 become 0,
                // 4..9 drop by 3, and 10 or 11 drop by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }

                // A literal right after a match is decoded against the byte at the last distance.
                if (prevWasMatch != 0) {
                    prevByte = decodeLiteral(probBase, decodedOutput[outputPos - repDist0]) & 0xFF;
                    prevWasMatch = 0;
                } else {
                    prevByte = decodeByteTree(probBase) & 0xFF;
                }

                decodedOutput[outputPos++] = (byte) prevByte;
            } else {
                prevWasMatch = 1;
                int matchLen;

                // The bit at 192 + state separates a repeated distance from a new one. For a
                // repeat, a 0 at 204 picks distance 0, and a 0 at 240 then means a single-byte
                // copy from it, after which the loop continues; otherwise the bits at 216 and 228
                // pick distance 1, 2 or 3, which moves to the front of the list.
                if (decodeRangeBit(192 + state) == 1) {
                    if (decodeRangeBit(204 + state) == 0) {
                        if (decodeRangeBit(240 + (state << 4) + posState) == 0) {
                            state = (state < 7) ? 9 : 11;
                            prevByte = decodedOutput[outputPos
                                    - repDist0] & 0xFF;
                            decodedOutput[outputPos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        int dist;

                        if (decodeRangeBit(216 + state) == 0) {
                            dist = repDist1;
                        } else {
                            if (decodeRangeBit(228 + state) == 0) {
                                dist = repDist2;
                            } else {
                                dist = repDist3;
                                repDist3 = repDist2;
                            }

                            repDist2 = repDist1;
                        }

                        repDist1 = repDist0;
                        repDist0 = dist;
                    }

                    // Repeated matches read their length from the coder at 1332, new matches from
                    // the one at 818.
                    matchLen = decodeLength(1332, posState);
                    state = (state < 7) ? 8 : 11;
                } else {
                    // A new match pushes the recent distances down one place before the new
                    // distance is decoded.
                    repDist3 = repDist2;
                    repDist2 = repDist1;
                    repDist1 = repDist0;
                    state = (state < 7) ? 7 : 10;
                    matchLen = decodeLength(818, posState);
                    // The distance slot's tree is chosen by the length, with lengths of 3 and
                    // above sharing the last tree.
                    int posSlot = decodeBitTree(432 + ((matchLen < 4 ? matchLen : 3) << 6), 6);

                    // Slots 0..3 are the distance itself; higher slots give a base of 2 or 3
                    // shifted left by footerBits = slot / 2 - 1, plus footer bits. Example: slot 6
                    // has 2 footer bits and base 8, read reversed from index 689. From slot 14 on,
                    // all but the low 4 footer bits are direct bits and the low 4 come from the
                    // reversed tree at 802.
                    if (posSlot >= 4) {
                        int footerBits = (posSlot >> 1) - 1;
                        int base = (2 | (posSlot & 1)) << footerBits;

                        if (posSlot < 14) {
                            repDist0 = base
                                    + decodeReverseBits(688 + base - posSlot - 1, footerBits);
                        } else {
                            repDist0 = base
                                    + (decodeDirectBits(footerBits - 4) << 4)
                                    + decodeReverseBits(802, 4);
                        }
                    } else {
                        repDist0 = posSlot;
                    }

                    // Distances are stored one above the decoded value, so a decoded 0 copies the
                    // previous byte.
                    repDist0++;
                }

                matchLen += 2;

                // Copies byte by byte, so a distance shorter than the length repeats bytes just
                // written; the copy also stops at outputLength.
                do {
                    prevByte = decodedOutput[outputPos - repDist0] & 0xFF;
                    decodedOutput[outputPos++] = (byte) prevByte;
                } while (--matchLen > 0 && outputPos < outputLength);
            }
        }
    }

    /**
     * Reads a compressed entry of size bytes from in: a 13-byte header and the packed data. The
     * header's first byte holds the literal context, literal position and position bit counts, and
     * bytes 5..8 give the output length, little-endian. The probability array and output buffer
     * are sized from them, the data decoded and the temporary arrays dropped, leaving the result
     * in decodedOutput.
     */
    private static void decodeLzma(InputStream in, int size) throws Exception {
        if (1 != 0) {
            byte[] header = new byte[13];
            byte[] data = new byte[size - 13];

            readExact(in, header, 0, 13);
            readExact(in, data, 0, size - 13);

            int[] props = new int[5];
            for (int i = 0; i < 5; i++) {
                props[i] = header[i] & 0xFF;
            }

            size = 0;
            for (int i = 0; i < 4; i++) {
                size += (header[i + 5] & 0xFF) << (i << 3);
            }

            int temp = props[0];
            // The property byte is (posBits * 5 + lp) * 9 + lc: 93 gives posBits 2, lp 0 and lc 3.
            int posBits = temp / (9 * 5);
            temp %= 9 * 5;
            int literalPosBits = temp / 9;
            int literalContextBits = temp % 9;

            int probCount = 1846 + (768 << (literalContextBits + literalPosBits));

            decodedOutput = new byte[size];

            probabilities = new short[probCount];

            lzmaDecode(probCount * 2, literalContextBits, literalPosBits, posBits, data, size);

            probabilities = null;
            rangeInput = null;
            data = null;
            header = null;

            if (0 != 0) {
                System.gc();
            }
        }
    }

    /**
     * Replaces the clip of currentGraphics, so callers that narrow it must save and restore the
     * old one, as fillTiled does.
     */
    static final void setClip(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
        if (0 != 0) {
            currentGraphics.clipRect(x, y, width, height);
        }
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        if (0 != 0 && y1 > y2) {
            int t;
            t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
        }
        currentGraphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(int x, int y, int width, int height) {
        if (0 != 0) {
            Image i = Image.createImage(width, height);
            Graphics g = i.getGraphics();
            g.setColor(currentGraphics.getColor());
            g.fillRect(0, 0, width, height);
            currentGraphics.drawImage(i, x, y, 0);
        } else {
            currentGraphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Trims the source rectangle to the image and returns when nothing is left, because drawRegion
     * rejects regions outside the source. Example: on an image 100 pixels wide, x_src = -10 with
     * width 50 becomes x_src 0 with width 40. Exceptions from drawing are swallowed.
     */
    static final void drawImageRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        if (1 != 0) {
            if (x_src < 0) {
                width += x_src;
                x_src = 0;
            }
            if (x_src + width >= src.getWidth()) {
                width += src.getWidth() - (x_src + width);
            }
            if (y_src < 0) {
                height += y_src;
                y_src = 0;
            }
            if (y_src + height >= src.getHeight()) {
                height += src.getHeight() - (y_src + height);
            }

            if (height <= 0 || width <= 0) {
                return;
            }
        }

        try {
            if (0 != 0) {
                Image i = Image.createImage(src, x_src, y_src, width, height, transform);
                currentGraphics.drawImage(i, x_dest, y_dest, anchor);
            } else {
                currentGraphics.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
            }
        } catch (Exception ex) {
        }
    }

    static final Image imageFromArgb(int[] argb, int width, int height, boolean processAlpha) {
        Image image = null;
        if (0 != 0) {
            image = Image.createRGBImage(argb, width, height, true);
        } else {
            image = Image.createRGBImage(argb, width, height, processAlpha);
        }
        return image;
    }

    static final void drawArgb(Graphics g, int[] argb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {

        if (0 != 0) {
            g.drawImage(imageFromArgb(argb, width, height, processAlpha), x, y, 0);
        } else if (0 != 0) {
            g.drawRGB(argb, offset, scanLength, x, y, width, height, processAlpha);
        } else {
            // The host's drawRGB does not clip to the screen, so the region is clipped here
            int srcX = offset % scanLength;
            // Splits the array offset into a source column and row: offset 250 with scanLength 100
            // is column 50 of row 2.
            int srcY = offset / scanLength;

            drawClippedArgb(g, screenWidth, screenHeight, argb, scanLength, srcX, srcY, x, y, width,
                    height, processAlpha);
        }
    }

    /**
     * Clips the block to 0..clipWidth and 0..clipHeight only when g is the canvas Graphics, moving
     * the offset to the first visible pixel; other targets get the call unchanged. Example: x = -5
     * with width 20 becomes x 0 with width 15 and an offset 5 pixels further in. A block wholly
     * outside returns without drawing, and draw exceptions are swallowed.
     */
    public static final void drawClippedArgb(Graphics g, int clipWidth, int clipHeight, int[] argb, int scanLength, int srcX, int srcY, int x, int y, int width, int height, boolean blend) {
        int offset = srcX + srcY * scanLength;

        if (g == canvasGraphics) {
            if (x >= clipWidth || x + width <= 0 || y >= clipHeight
                    || y + height <= 0) {
                return;
            }

            if (x <= 0) {
                offset -= x;
                width += x;
                x = 0;
            }
            if (x + width >= clipWidth) {
                width = clipWidth - x;
            }
            // The bottom is clamped before the top is trimmed: with y = -5, height 400 and
            // clipHeight 320 the height first becomes 325 and then 320 from y 0.
            if (y + height >= clipHeight) {
                height = clipHeight - y;
            }

            if (y <= 0) {
                offset -= y * scanLength;
                height += y;
                y = 0;
            }
        }

        try {
            g.drawRGB(argb, offset, scanLength, x, y, width, height, blend);
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes an encoded image, such as a PNG, from part of a byte array.
     */
    public static final Image imageFromBytes(byte[] array, int off, int len) {
        if (0 == 0) {
            return Image.createImage(array, off, len);
        }
        return toMaskedImage(Image.createImage(array, off, len));
    }

    /**
     * Flattens the image onto a magenta background and returns an alpha-enabled copy in which
     * every pixel coloured 0xFF00FF gets alpha 0, so the source's transparent areas and its own
     * magenta pixels both become see-through. PixelPool.scratch is used when it holds at least w *
     * h ints, so its earlier contents are overwritten.
     */
    public static final Image toMaskedImage(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int size = w * h;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, w, h);
        g.drawImage(image, 0, 0, 0);
        int[] pixels = PixelPool.scratch;
        if (pixels == null || pixels.length < size) {
            pixels = new int[w * h];
        }
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        while (--size >= 0) {
            if ((pixels[size] & 0xffffff) == 0xFF00FF) {
                pixels[size] = 0xFF00FF;
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * The writers store their value little-endian at pos and return the position after it, so
     * calls chain: writeInt(b, writeShort(b, 0, s), v) fills bytes 0..5.
     */
    static int writeByte(byte[] buff, int pos, byte value) {
        buff[pos++] = value;
        return pos;
    }

    static int writeShort(byte[] buff, int pos, short value) {
        buff[pos++] = (byte) ((value) & 0xFF);
        buff[pos++] = (byte) ((value >>> 8) & 0xFF);
        return pos;
    }

    static int writeInt(byte[] buff, int pos, int value) {
        buff[pos++] = (byte) ((value) & 0xFF);
        buff[pos++] = (byte) ((value >>> 8) & 0xFF);
        buff[pos++] = (byte) ((value >>> 16) & 0xFF);
        buff[pos++] = (byte) ((value >>> 24) & 0xFF);
        return pos;
    }

    static byte byteAt(byte[] buff, int pos) {
        return buff[pos];
    }

    /**
     * Little-endian; the cast to short sign-extends, so the bytes 0xFF 0xFF give -1.
     */
    static short readShortAt(byte[] buff, int pos) {
        return (short) ((buff[pos++] & 0xFF) | ((buff[pos++] & 0xFF) << 8));
    }

    /**
     * Little-endian 32-bit read from a byte array, mirroring writeInt.
     */
    static int readIntAt(byte[] buff, int pos) {
        return (buff[pos++] & 0xFF) | ((buff[pos++] & 0xFF) << 8)
                | ((buff[pos++] & 0xFF) << 16)
                | ((buff[pos++] & 0xFF) << 24);
    }

    /**
     * Reads one tagged value: a tag byte, a length of one byte or two little-endian bytes, then
     * the elements. The low three bits give the element kind, bit 3 the length width and the high
     * four bits a subtype that picks the stored width or nesting depth. A read or cast failure
     * makes this value null.
     */
    static Object readTagged(InputStream in) {
        Object o = null;

        try {
            int tag = readUnsignedByte(in);
            // Example: tag 0x2A has subtype 2, a 16-bit length and kind 2, so it yields an int[]
            // whose values take 4 bytes each.
            int subtype = tag >> 4;
            int elementType = tag & 7;
            boolean shortLength = (tag & 8) != 0;

            int size;
            if (shortLength) {
                size = readUnsignedShort(in);
            } else {
                size = readUnsignedByte(in);
            }

            switch (elementType) {
                case 0: {
                    byte[] array = new byte[size];
                    for (int i = 0; i < size; i++) {
                        array[i] = (byte) readUnsignedByte(in);
                    }

                    o = array;
                }
                    break;
                case 1: {
                    short[] array = new short[size];
                    // Subtype 0 stores each short as one signed byte; any other subtype stores two
                    // bytes.
                    if (subtype == 0) {
                        for (int i = 0; i < size; i++) {
                            array[i] = (short) ((byte) readUnsignedByte(in));
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            array[i] = (short) readUnsignedShort(in);
                        }
                    }

                    o = array;
                }
                    break;
                case 2: {
                    int[] array = new int[size];

                    // Subtype 0 reads signed bytes and subtype 1 signed shorts, both
                    // sign-extended; other subtypes read full 32-bit values.
                    if (subtype == 0) {
                        for (int i = 0; i < size; i++) {
                            array[i] = (byte) readUnsignedByte(in);
                        }
                    } else if (subtype == 1) {
                        for (int i = 0; i < size; i++) {
                            array[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            array[i] = readUnsignedInt(in);
                        }
                    }

                    o = array;
                }
                    break;
                // Kinds 3..7 hold nested tagged values. The low two bits pick byte, short or int
                // components, with 3 also meaning int; subtype 2 makes a one-level array such as
                // byte[][], any other a two-level one such as byte[][][]. Elements are read
                // recursively, and an element of the wrong type makes the store throw, so the
                // whole value becomes null.
                default: {
                    Object[] array;

                    switch (elementType & 3) {
                        case 0:
                            if (subtype == 2) {
                                array = new byte[size][];
                                break;
                            }
                            array = new byte[size][][];
                            break;
                        case 1:
                            if (subtype == 2) {
                                array = new short[size][];
                                break;
                            }
                            array = new short[size][][];
                            break;
                        default:
                            if (subtype == 2) {
                                array = new int[size][];
                                break;
                            }
                            array = new int[size][][];
                            break;
                    }

                    for (int i = 0; i < size; i++) {
                        array[i] = readTagged(in);
                    }
                    o = array;
                }
                    break;
            }

        } catch (Exception ex) {
        }

        return o;
    }

    // Reads an unsigned byte from the stream
    static int readUnsignedByte(InputStream in) throws Exception {
        // Only bytes actually read are counted; at end of stream -1 is returned, which the masking
        // in readUnsignedShort and readUnsignedInt turns into 255.
        int b = in.read();

        if (b >= 0) {
            objectBytesRead++;
        }

        return b;
    }

    // Reads an unsigned short (16-bit) value from the stream
    static int readUnsignedShort(InputStream in) throws Exception {
        return (readUnsignedByte(in) & 0xFF)
                | ((readUnsignedByte(in) & 0xFF) << 8);
    }

    // Reads a 32-bit value from the stream
    static int readUnsignedInt(InputStream in) throws Exception {
        return (readUnsignedByte(in) & 0xFF)
                | ((readUnsignedByte(in) & 0xFF) << 8)
                | ((readUnsignedByte(in) & 0xFF) << 16)
                | ((readUnsignedByte(in) & 0xFF) << 24);
    }

    // Reads a specific number of bytes from the stream into the buffer
    static int readExact(InputStream in, byte[] buffer, int offset, int length) {
        int i = offset;
        int remaining = length;
        int bytesRead = 0;

        try {
            while (remaining > 0) {
                bytesRead = in.read(buffer, i, remaining);
                remaining -= bytesRead;
                i += bytesRead;
            }
        } catch (Exception ex) {
        }

        // The requested length is added to objectBytesRead once the loop ends.
        objectBytesRead += length;

        return length;
    }

    // Loads a string table from the given InputStream
    private static int loadStringTable(InputStream in) {
        // Reads a count and then count end offsets; offset 0 stays 0, so string i spans
        // stringOffsets[i] to stringOffsets[i + 1] and the last offset is the data size. Example:
        // count 3 with ends 5, 9, 12 reads 12 data bytes and returns 12 + 16 = 28, the bytes
        // consumed including the count.
        try {
            stringCount = readUnsignedInt(in);
            stringOffsets = new int[stringCount + 1];

            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readUnsignedInt(in);
            }

            stringData = new byte[stringOffsets[stringCount]];
            readExact(in, stringData, 0, stringData.length);
        } catch (Exception ex) {
        }

        return stringData.length + ((stringCount + 1) << 2);
    }

    // Loads the string table stored at the given index of a resource
    static void loadTextTable(String resource, int index) {
        // The cache must be cleared first: stringAt answers from stringCache while it is set, so
        // buildStringCache would otherwise copy the old strings.
        clearStringCache();

        selectResource(resource);
        seekEntry(index);

        if (1 != 0) {
            if (entryCompressed) {
                byte[] data = readBlock(index);
                loadStringTable(new ByteArrayInputStream(data));
                data = null;
            } else {
                // The bytes consumed are not added to streamPosition here because closeStream
                // below resets it.
                loadStringTable(currentStream);
            }
        } else {
            loadStringTable(currentStream);
        }

        closeStream();

        if (1 != 0) {
            buildStringCache();
        }
    }

    // Loads two string tables of a resource and joins them into one
    static void loadTextTablePair(String resource, int index1, int index2) {
        // Reads two tables from one resource and appends the second to the first, so index i of
        // the second becomes stringCount1 + i. Example: offsets {0, 4, 10} and {0, 6} join as {0,
        // 4, 10, 16} over 16 bytes of data.
        clearStringCache();

        selectResource(resource);
        seekEntry(index1);

        if (1 != 0) {
            if (entryCompressed) {
                loadStringTable(new ByteArrayInputStream(readBlock(index1)));
            } else {
                // The consumed bytes are added to streamPosition so the seek to the second entry
                // starts from the true position.
                streamPosition += loadStringTable(currentStream);
            }
        } else {
            streamPosition += loadStringTable(currentStream);
        }

        // The first table is held in locals because clearStringCache below nulls the fields.
        int stringCount1 = stringCount;
        int[] stringOffsets1 = stringOffsets;
        byte[] stringData1 = stringData;

        clearStringCache();

        seekEntry(index2);

        if (1 != 0) {
            if (entryCompressed) {
                loadStringTable(new ByteArrayInputStream(readBlock(index2)));
            } else {
                streamPosition += loadStringTable(currentStream);
            }
        } else {
            streamPosition += loadStringTable(currentStream);
        }

        int stringCount2 = stringCount;
        int[] stringOffsets2 = stringOffsets;
        byte[] stringData2 = stringData;

        for (int i = 1; i < stringCount2 + 1; i++) {
            // Shifting by the first table's total length makes the second table's offsets point
            // past the first table's bytes in the joined data.
            stringOffsets2[i] += stringOffsets1[stringCount1];
        }

        clearStringCache();

        closeStream();
        stringCount = stringCount1 + stringCount2;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(stringOffsets1, 0, stringOffsets, 0, stringOffsets1.length);
        // Offset 0 of the second table is skipped; the first table's last offset already marks
        // where the second begins.
        System.arraycopy(stringOffsets2, 1, stringOffsets, stringOffsets1.length,
                stringOffsets2.length - 1);
        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(stringData1, 0, stringData, 0, stringData1.length);
        System.arraycopy(stringData2, 0, stringData, stringData1.length,
                stringData2.length);

        if (1 != 0) {
            buildStringCache();
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars, checking that each
     * continuation byte starts with bits 10 and lies within the range. Example: 0xC3 0xA9 gives
     * (0x03 << 6) | 0x29 = 0xE9. Any other byte pattern makes the whole result empty.
     */
    static String decodeUtf8(byte[] utf8, int offset, int length) {
        char[] result = new char[length];
        int pos = 0;

        int i = offset;
        while (i < offset + length) {
            // 1-byte sequence
            if ((utf8[i] & 0x80) == 0) {
                result[pos++] = (char) utf8[i++];
            } else if ((utf8[i] & 0xe0) == 0xc0 && i + 1 < offset + length
                    && (utf8[i + 1] & 0xc0) == 0x80) {
                result[pos++] = (char) (((utf8[i] & 0x1f) << 6) | (utf8[i + 1] & 0x3f));
                i += 2;
            } else if ((utf8[i] & 0xe0) == 0xe0 && i + 2 < offset + length
                    && (utf8[i + 1] & 0xc0) == 0x80
                    && (utf8[i + 2] & 0xc0) == 0x80) {
                result[pos++] = (char) (((utf8[i] & 0x0f) << 12)
                        | ((utf8[i + 1] & 0x3f) << 6) | (utf8[i + 2] & 0x3f));
                i += 3;
            } else {
                // Invalid UTF-8 sequence, return empty string
                return "";
            }
        }

        return new String(result, 0, pos);
    }

    // Retrieves a string from the string table by index
    static String stringAt(int i) {
        // With a cache the string comes from it; otherwise it is decoded from stringData with
        // encodingName, and a zero-length entry, a bad index or a decoding failure gives null.
        if (1 != 0) {
            if (stringCache != null) {
                return stringCache[i];
            }
        }

        try {
            int length = stringOffsets[i + 1] - stringOffsets[i];
            if (length == 0) {
                return null;
            }

            if (0 != 0) {
                if (!encodingName.equals("UTF-8")) {
                    return new String(stringData, stringOffsets[i], length, encodingName);
                } else {
                    return decodeUtf8(stringData, stringOffsets[i], length);
                }
            } else {
                return new String(stringData, stringOffsets[i], length, encodingName);
            }
        } catch (Exception ex) {
        }

        return null;
    }

    // Builds a cache of strings for faster retrieval
    static void buildStringCache() {
        // Decodes every string once and then drops the raw bytes and offsets, so afterwards
        // stringAt depends on the cache alone. stringCache must be null while this runs, since
        // stringAt reads from it when set.
        int i = 0;
        String[] cache = new String[stringCount];

        for (i = 0; i < stringCount; i++) {
            cache[i] = stringAt(i);
        }

        stringCache = cache;
        stringData = null;
        stringOffsets = null;

        if (0 != 0) {
            System.gc();
        }
    }

    // Clears the cache of strings
    static void clearStringCache() {
        // Nulls each cached string and the cache itself, along with the raw table, leaving
        // stringCount at 0.
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++) {
                stringCache[i] = null;
            }

            stringCache = null;
        }

        stringData = null;
        stringOffsets = null;
        stringCount = 0;
    }

    /**
     * Close errors are ignored and the field is cleared either way, so the next openRecords starts
     * fresh.
     */
    private static void closeRecords() {
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }

        recordStore = null;
    }

    /**
     * Opens the named store with create set, so a missing store is created.
     */
    private static void openRecords(String filename) throws RecordStoreException {
        if (0 != 0 && recordAuthName != null && recordAuthValue != null) {
            recordStore = RecordStore.openRecordStore(filename, recordAuthName,
                    recordAuthValue);
        } else {
            recordStore = RecordStore.openRecordStore(filename, true);
        }
    }

    /**
     * Each store holds one record with id 1. Returns its bytes, or null when the store is empty or
     * fails to open; because the store is opened with create set, reading a missing store creates
     * an empty one.
     */
    static byte[] readRecord(String filename) {
        byte[] bytes = null;

        try {
            openRecords(filename);

            if (recordStore.getNumRecords() > 0) {
                bytes = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            bytes = null;
        }

        closeRecords();

        return bytes;
    }

    /**
     * Overwrites record 1 when it exists and adds it otherwise, so the store keeps a single
     * record. Store errors are swallowed and the store is closed afterwards.
     */
    static void writeRecord(String filename, byte[] bytes) {
        try {
            openRecords(filename);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (RecordStoreException ex) {
        }

        closeRecords();
    }

    /**
     * Serves a named stream from the record store's single record, or null when there is none.
     */
    private static InputStream openRecordStream(String name) {
        recordBytes = null;

        try {
            recordBytes = readRecord(name);
        } catch (Exception ex) {
        }

        if (recordBytes != null) {
            return new ByteArrayInputStream(recordBytes);
        } else {
            return null;
        }
    }

    /**
     * Refills the 16x16 tile only when the colour changed or the buffer does not exist yet, so
     * repeated calls with one colour cost nothing; fillTiled needs it to have run once.
     */
    public static void setTileColor(int color) {
        if (color != tileColor
                || (0 != 0 && tileImage == null)
                || (0 == 0 && tileBuffer == null)) {
            tileColor = color;

            if (0 != 0 && 16 * 16 < 81920) {
                tileBuffer = PixelPool.scratch;
            }

            if (tileBuffer == null) {
                tileBuffer = new int[16 * 16];
            }

            int i = 16 * 16;

            while (i > 0) {
                tileBuffer[--i] = color;
            }

            if (0 != 0) {
                tileImage = imageFromArgb(tileBuffer, 16, 16, true);
            }
        }
    }

    /**
     * Fills a rectangle with the 16x16 tile in a grid starting at (x, y), clipped to the
     * intersection of the rectangle and the clip of currentGraphics so the last row and column of
     * tiles do not spill; the old clip is restored afterwards. Example: clip 0, 0, 240, 320 and
     * rectangle 230, 10, 30, 20 give a clip of 230, 10, 10, 20.
     */
    public static void fillTiled(Graphics g, int x, int y, int width, int height) {
        int prevClipX = currentGraphics.getClipX();
        int prevClipY = currentGraphics.getClipY();
        int prevClipWidth = currentGraphics.getClipWidth();
        int prevClipHeight = currentGraphics.getClipHeight();

        setClip((x > prevClipX ? x : prevClipX),
                (y > prevClipY ? y : prevClipY),
                (x + width < prevClipX + prevClipWidth ? x + width
                        : prevClipX + prevClipWidth)
                        - (x > prevClipX ? x : prevClipX),
                (y + height < prevClipY + prevClipHeight ? y + height
                        : prevClipY + prevClipHeight)
                        - (y > prevClipY ? y : prevClipY));

        int rx = x;

        while (rx < width + x) {
            int ry = y;

            while (ry < height + y) {
                if (0 != 0) {
                    g.drawImage(tileImage, rx, ry, 0);
                } else {
                    drawArgb(g, tileBuffer, 0, 16, rx, ry, 16, 16, true);
                }

                ry += 16;
            }

            rx += 16;
        }

        setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    // Adds a column of source pixels, walked backwards by the given step, onto the destination row.
    final static int addColumnReversed(int src[], int srcStart, int[] dest, int destStart,
            int count, int step, int alpha) {
        // Each source channel is added to the destination's and the sum capped at 255, leaving a
        // zero alpha byte. A nonzero alpha first tints source pixels that have blue and red or
        // green: red rises and blue falls by alpha, so 0x102030 with alpha 16 becomes 0x202020.
        // Returns the destination index after the last pixel written.
        int srcPixel, destPixel, srcPixelRed, srcPixelGreen, srcPixelBlue;

        while (--count >= 0) {
            srcPixel = src[srcStart];
            destPixel = dest[destStart];

            srcPixelRed = srcPixel & 0xff0000;
            srcPixelGreen = srcPixel & 0xff00;
            srcPixelBlue = srcPixel & 0xff;

            if (alpha != 0
                    && (srcPixelRed != 0 || srcPixelGreen != 0)
                    && srcPixelBlue != 0) {
                srcPixelRed = srcPixelRed + (alpha << 16);
                if (srcPixelRed > 0xff0000) // min((255<<16), R)
                {
                    srcPixelRed = 0xff0000;
                }
                srcPixelBlue -= alpha;
                if (srcPixelBlue < 0) // max(0, B)
                {
                    srcPixelBlue = 0;
                }
            }

            srcPixelRed += (destPixel & 0xff0000);
            if (srcPixelRed > 0xff0000) {
                srcPixelRed = 0xff0000;
            }

            srcPixelGreen += (destPixel & 0xff00);
            if (srcPixelGreen > 0xff00) {
                srcPixelGreen = 0xff00;
            }

            srcPixelBlue += (destPixel & 0xff);
            if (srcPixelBlue > 0xff) {
                srcPixelBlue = 0xff;
            }

            dest[destStart] = srcPixelRed | srcPixelGreen | srcPixelBlue;

            // The source index moves back by step per pixel, so this walks a column upward when
            // step is the row length.
            srcStart -= step;
            destStart++;
        }

        return destStart;
    }

    // Adds a column of source pixels, walked forwards by the given step, onto the destination row.
    final static int addColumn(int src[], int srcStart, int[] dest, int destStart,
            int count, int step, int alpha) {
        // Same blend as addColumnReversed, but the source index moves forward by step, which walks
        // down a column when step is the row length.
        int srcPixel, destPixel, srcPixelRed, srcPixelGreen, srcPixelBlue;

        while (--count >= 0) {
            srcPixel = src[srcStart];
            destPixel = dest[destStart];

            srcPixelRed = srcPixel & 0xff0000;
            srcPixelGreen = srcPixel & 0xff00;
            srcPixelBlue = srcPixel & 0xff;

            if (alpha != 0
                    && (srcPixelRed != 0 || srcPixelGreen != 0)
                    && srcPixelBlue != 0) {
                srcPixelRed = srcPixelRed + (alpha << 16);
                if (srcPixelRed > 0xff0000) // min((255<<16), R)
                {
                    srcPixelRed = 0xff0000;
                }
                srcPixelBlue -= alpha;
                if (srcPixelBlue < 0) // max(0, B)
                {
                    srcPixelBlue = 0;
                }
            }

            srcPixelRed += (destPixel & 0xff0000);
            if (srcPixelRed > 0xff0000) {
                srcPixelRed = 0xff0000;
            }

            srcPixelGreen += (destPixel & 0xff00);
            if (srcPixelGreen > 0xff00) {
                srcPixelGreen = 0xff00;
            }

            srcPixelBlue += (destPixel & 0xff);
            if (srcPixelBlue > 0xff) {
                srcPixelBlue = 0xff;
            }

            dest[destStart] = srcPixelRed | srcPixelGreen | srcPixelBlue;

            srcStart += step;
            destStart++;
        }

        return destStart;
    }

    // Adds a source pixel row onto the destination row.
    final static int addRow(int src[], int srcStart, int[] dest,
            int destStart, int count, int alpha) {
        // Same blend as addColumn with a step of 1: count source pixels from srcStart are added
        // onto count destination pixels.
        int srcPixel, destPixel, srcPixelRed, srcPixelGreen, srcPixelBlue;

        while (--count >= 0) {
            srcPixel = src[srcStart];
            destPixel = dest[destStart];

            srcPixelRed = srcPixel & 0xff0000;
            srcPixelGreen = srcPixel & 0xff00;
            srcPixelBlue = srcPixel & 0xff;

            if (alpha != 0
                    && (srcPixelRed != 0 || srcPixelGreen != 0)
                    && srcPixelBlue != 0) {
                srcPixelRed = srcPixelRed + (alpha << 16);
                if (srcPixelRed > 0xff0000) // min((255<<16), R)
                {
                    srcPixelRed = 0xff0000;
                }
                srcPixelBlue -= alpha;
                if (srcPixelBlue < 0) // max(0, B)
                {
                    srcPixelBlue = 0;
                }
            }

            srcPixelRed += (destPixel & 0xff0000);
            if (srcPixelRed > 0xff0000) {
                srcPixelRed = 0xff0000;
            }

            srcPixelGreen += (destPixel & 0xff00);
            if (srcPixelGreen > 0xff00) {
                srcPixelGreen = 0xff00;
            }

            srcPixelBlue += (destPixel & 0xff);
            if (srcPixelBlue > 0xff) {
                srcPixelBlue = 0xff;
            }

            dest[destStart] = srcPixelRed | srcPixelGreen | srcPixelBlue;

            srcStart++;
            destStart++;
        }

        return destStart;
    }

    // Adds a source pixel row, read right to left, onto the destination row.
    final static int addRowReversed(int src[], int srcStart, int[] dest,
            int destStart, int count, int alpha) {
        int srcPixel,
                destPixel,
                srcPixelRed,
                srcPixelGreen,
                srcPixelBlue;

        // Starts at the row's last pixel so the source is read right to left while the destination
        // fills left to right.
        srcStart = srcStart + (count - 1);

        while (--count >= 0) {
            srcPixel = src[srcStart];
            destPixel = dest[destStart];

            srcPixelRed = srcPixel & 0xff0000;
            srcPixelGreen = srcPixel & 0xff00;
            srcPixelBlue = srcPixel & 0xff;

            if (alpha != 0
                    && (srcPixelRed != 0 || srcPixelGreen != 0)
                    && srcPixelBlue != 0) {
                srcPixelRed = srcPixelRed + (alpha << 16);
                if (srcPixelRed > 0xff0000) // min((255<<16), R)
                {
                    srcPixelRed = 0xff0000;
                }
                srcPixelBlue -= alpha;
                if (srcPixelBlue < 0) // max(0, B)
                {
                    srcPixelBlue = 0;
                }
            }

            srcPixelRed += (destPixel & 0xff0000);
            if (srcPixelRed > 0xff0000) {
                srcPixelRed = 0xff0000;
            }

            srcPixelGreen += (destPixel & 0xff00);
            if (srcPixelGreen > 0xff00) {
                srcPixelGreen = 0xff00;
            }

            srcPixelBlue += (destPixel & 0xff);
            if (srcPixelBlue > 0xff) {
                srcPixelBlue = 0xff;
            }

            dest[destStart] = srcPixelRed | srcPixelGreen | srcPixelBlue;

            srcStart--;
            destStart++;
        }

        return destStart;
    }

    // Multiplies and blends two pixel rows.
    final static int multiplyRow(int src[], int srcStart, int[] dest,
            int destStart, int count) {
        // Each destination channel d becomes d + s * d / 64, capped at 255: s = 64 doubles d,
        // turning 100 into 200, and s = 0 leaves it. The result's alpha byte is zero.
        int srcPixel, destPixel, srcPixelRed, srcPixelGreen, srcPixelBlue;
        int destPixelRed, destPixelGreen, destPixelBlue;

        while (--count >= 0) {
            srcPixel = src[srcStart];
            destPixel = dest[destStart];

            srcPixelRed = (srcPixel & 0xff0000) >> 16;
            srcPixelGreen = (srcPixel & 0xff00) >> 8;
            srcPixelBlue = srcPixel & 0xff;

            destPixelRed = (destPixel & 0xff0000) >> 16;
            destPixelGreen = (destPixel & 0xff00) >> 8;
            destPixelBlue = destPixel & 0xff;

            destPixelRed = ((srcPixelRed * destPixelRed) >> 6)
                    + destPixelRed;
            if (destPixelRed > 255) // min(255, Rd)
            {
                destPixelRed = 255;
            }
            destPixelRed = destPixelRed << 16;

            destPixelGreen = ((srcPixelGreen * destPixelGreen) >> 6)
                    + destPixelGreen;
            if (destPixelGreen > 255) {
                destPixelGreen = 255;
            }
            destPixelGreen = destPixelGreen << 8;

            destPixelBlue = ((srcPixelBlue * destPixelBlue) >> 6)
                    + destPixelBlue;
            if (destPixelBlue > 255) {
                destPixelBlue = 255;
            }

            dest[destStart] = destPixelRed | destPixelGreen | destPixelBlue;

            srcStart++;
            destStart++;
        }

        return destStart;
    }

    // Converts the pixels of an image to grey scale, mirroring them as the transformation asks.
    final static int[] greyscaleRows(int[] src, int[] dest, int width, int height,
            int transformation) {
        // Converts pixels to grey using the red channel as the grey level, mirroring them as
        // asked: bit 1 of transformation mirrors left to right and bit 2 top to bottom. Pixels
        // coloured 0xFF00FF become 0x00FFFFFF; the rest keep their alpha when not mirrored and are
        // made opaque when mirrored.
        int startX = 0;
        int endX = width;
        int stepX = 1;
        int startY = 0;
        int endY = height;
        int stepY = 1;
        int oddWidth = 0;
        int oddHeight = 0;
        int mirrorRows = 0;

        if ((transformation & 2) != 0) {
            startY = height - 1;
            endY = startY >> 1;
            stepY = -1;
            oddHeight = height - (height >> 1 << 1);
            mirrorRows = 1;
        }

        int mirrorColumns = 0;

        if ((transformation & 1) != 0) {
            startX = width - 1;
            // Mirroring swaps pixel pairs from both ends toward the middle, reading both from src
            // before writing dest. Example: width 5 gives startX 4 and endX 2, swapping 4 with 0
            // and 3 with 1 and handling column 2 alone; width 4 gives endX 1 and no middle column.
            endX = startX >> 1;
            stepX = -1;
            oddWidth = width - (width >> 1 << 1);
            mirrorColumns = 1;
        }

        if (mirrorRows == 0 && mirrorColumns == 0) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    int pixel = src[index];
                    int grey = (pixel & 0xff0000) >> 16 & 0xff;
                    int rgb = pixel & 0xffffff;
                    int alphaBits = pixel & ~0xffffff;
                    if (rgb != 0xff00ff) {
                        dest[index] = alphaBits | grey << 16 | grey << 8 | grey;
                    } else {
                        dest[index] = 0xffffff;
                    }
                }
            }
        } else if (mirrorRows == 0 && mirrorColumns != 0) {
            for (int y = 0; y < height; y++) {
                int targetX = 0;
                int x = startX;
                while (x != endX) {
                    int from = y * width + x;
                    int to = y * width + targetX;
                    int fromPixel = src[from];
                    int fromGrey = (fromPixel & 0xff0000) >> 16;
                    int fromRgb = fromPixel & 0xffffff;
                    int toPixel = src[to];
                    int toGrey = (toPixel & 0xff0000) >> 16;
                    int toRgb = toPixel & 0xffffff;
                    if (fromRgb != 0xff00ff) {
                        dest[to] = 0xff000000 | (fromGrey & 0xff) << 16 | (fromGrey & 0xff) << 8 | fromGrey & 0xff;
                    } else {
                        dest[to] = 0xffffff;
                    }
                    if (toRgb != 0xff00ff) {
                        dest[from] = 0xff000000 | (toGrey & 0xff) << 16 | (toGrey & 0xff) << 8 | toGrey & 0xff;
                    } else {
                        dest[from] = 0xffffff;
                    }
                    x += stepX;
                    targetX++;
                }
                if (oddWidth > 0) {
                    int middle = y * width + endX;
                    int pixel = src[middle];
                    int grey = (pixel & 0xff0000) >> 16;
                    if ((pixel & 0xffffff) != 0xff00ff) {
                        dest[middle] = 0xff000000 | (grey & 0xff) << 16 | (grey & 0xff) << 8 | grey & 0xff;
                    } else {
                        dest[middle] = 0xffffff;
                    }
                }
            }
        } else if (mirrorRows != 0 && mirrorColumns == 0) {
            int targetY = 0;
            int y = startY;
            while (y != endY) {
                for (int x = 0; x < width; x++) {
                    int from = y * width + x;
                    int to = targetY * width + x;
                    int fromPixel = src[from];
                    int fromGrey = (fromPixel & 0xff0000) >> 16;
                    int fromRgb = fromPixel & 0xffffff;
                    int toPixel = src[to];
                    int toGrey = (toPixel & 0xff0000) >> 16;
                    int toRgb = toPixel & 0xffffff;
                    if (fromRgb != 0xff00ff) {
                        dest[to] = 0xff000000 | (fromGrey & 0xff) << 16 | (fromGrey & 0xff) << 8 | fromGrey & 0xff;
                    } else {
                        dest[to] = 0xffffff;
                    }
                    if (toRgb != 0xff00ff) {
                        dest[from] = 0xff000000 | (toGrey & 0xff) << 16 | (toGrey & 0xff) << 8 | toGrey & 0xff;
                    } else {
                        dest[from] = 0xffffff;
                    }
                }
                y += stepY;
                targetY++;
            }
            if (oddHeight > 0) {
                for (int x = 0; x < width; x++) {
                    int middle = endY * width + x;
                    int pixel = src[middle];
                    int grey = (pixel & 0xff0000) >> 16;
                    if ((pixel & 0xffffff) != 0xff00ff) {
                        dest[middle] = 0xff000000 | (grey & 0xff) << 16 | (grey & 0xff) << 8 | grey & 0xff;
                    } else {
                        dest[middle] = 0xffffff;
                    }
                }
            }
        } else if (mirrorRows != 0 && mirrorColumns != 0) {
            int targetY = 0;
            int lastX = -1;
            int y = startY;
            while (y != endY) {
                int targetX = 0;
                int x = startX;
                // With both mirrors, each pixel of the lower half trades places with its point
                // reflection in the upper half; an odd middle row is then mirrored within itself
                // below.
                while (x != lastX) {
                    int from = y * width + x;
                    int to = targetY * width + targetX;
                    int fromPixel = src[from];
                    int fromGrey = (fromPixel & 0xff0000) >> 16;
                    int fromRgb = fromPixel & 0xffffff;
                    int toPixel = src[to];
                    int toGrey = (toPixel & 0xff0000) >> 16;
                    int toRgb = toPixel & 0xffffff;
                    if (fromRgb != 0xff00ff) {
                        dest[to] = 0xff000000 | (fromGrey & 0xff) << 16 | (fromGrey & 0xff) << 8 | fromGrey & 0xff;
                    } else {
                        dest[to] = 0xffffff;
                    }
                    if (toRgb != 0xff00ff) {
                        dest[from] = 0xff000000 | (toGrey & 0xff) << 16 | (toGrey & 0xff) << 8 | toGrey & 0xff;
                    } else {
                        dest[from] = 0xffffff;
                    }
                    x += stepX;
                    targetX++;
                }
                y += stepY;
                targetY++;
            }
            if (oddHeight > 0) {
                int targetX = 0;
                int middleX = startX >> 1;
                int oddRow = width - (width >> 1 << 1);
                int x = startX;
                while (x != middleX) {
                    int from = endY * width + x;
                    int to = endY * width + targetX;
                    int fromPixel = src[from];
                    int fromGrey = (fromPixel & 0xff0000) >> 16;
                    int fromRgb = fromPixel & 0xffffff;
                    int toPixel = src[to];
                    int toGrey = (toPixel & 0xff0000) >> 16;
                    int toRgb = toPixel & 0xffffff;
                    if (fromRgb != 0xff00ff) {
                        dest[to] = 0xff000000 | (fromGrey & 0xff) << 16 | (fromGrey & 0xff) << 8 | fromGrey & 0xff;
                    } else {
                        dest[to] = 0xffffff;
                    }
                    if (toRgb != 0xff00ff) {
                        dest[from] = 0xff000000 | (toGrey & 0xff) << 16 | (toGrey & 0xff) << 8 | toGrey & 0xff;
                    } else {
                        dest[from] = 0xffffff;
                    }
                    x += stepX;
                    targetX++;
                }
                if (oddRow > 0) {
                    int middle = endY * width + middleX;
                    int pixel = src[middle];
                    int grey = (pixel & 0xff0000) >> 16;
                    if ((pixel & 0xffffff) != 0xff00ff) {
                        dest[middle] = 0xff000000 | (grey & 0xff) << 16 | (grey & 0xff) << 8 | grey & 0xff;
                    } else {
                        dest[middle] = 0xffffff;
                    }
                }
            }
        }

        pixelsDirty = true;

        return dest;
    }

    // Applies alpha to a pixel array.
    final static int[] applyAlpha(int[] src, int[] dest, int count, int alpha,
            boolean retainAlpha) {
        // Clamps alpha to 0..255. With retainAlpha each pixel's alpha is scaled by alpha / 256, so
        // 255 with alpha 128 gives 127; otherwise alpha replaces it. Pixels coloured 0xFF00FF
        // become 0, fully transparent.
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }

        alpha = alpha & 0xFF;

        if (retainAlpha) {
            while (count > 0) {
                --count;

                if ((src[count] & 0xffffff) != 0xff00ff) {
                    int pixelAlpha = (((((src[count] >> 24) & 0xff) * alpha) >> 8) & 0xff) << 24;
                    dest[count] = src[count] & 0xffffff | pixelAlpha;
                } else {
                    dest[count] = 0;
                }
            }
        } else {
            alpha = alpha << 24;

            while (count > 0) {
                --count;

                if ((src[count] & 0xffffff) != 0xff00ff) {
                    dest[count] = src[count] & 0xffffff | alpha;
                } else {
                    dest[count] = 0;
                }
            }
        }

        pixelsDirty = true;

        return dest;
    }

    // Scales a pixel array by a percentage, optionally applying an alpha.
    final static int[] scalePixels(int[] src, int[] dest, int width, int height,
            int scalePercent, int alpha, boolean retainAlpha) {
        // Scales by nearest neighbour to width * scalePercent / 100 by height * scalePercent /
        // 100. Each output pixel samples source row y * height / newHeight and column x * width /
        // newWidth: 40x20 at 50% gives 20x10, and output (3, 2) reads index 4 * 40 + 6 = 166. A
        // negative alpha copies pixels as they are, retainAlpha scales their alpha, otherwise
        // alpha replaces it; a scale giving a zero size writes nothing.
        int newWidth = width * scalePercent / 100,
                newHeight = height * scalePercent / 100,
                i;

        if (alpha < 0) {
            for (int x = 0; x < newWidth; ++x) {
                for (int y = 0; y < newHeight; ++y) {
                    i = ((y * height / newHeight) * width) + (x * width / newWidth);
                    if (i < src.length) {
                        dest[(y * newWidth) + x] = src[i];
                    } else {
                        dest[(y * newWidth) + x] = 0;
                    }
                }
            }
        } else if (!retainAlpha) {
            int alphaBits = alpha << 24;

            for (int x = 0; x < newWidth; ++x) {
                for (int y = 0; y < newHeight; ++y) {
                    i = ((y * height / newHeight) * width) + (x * width / newWidth);
                    if (i < src.length) {
                        dest[(y * newWidth) + x] = alphaBits | (src[i] & 0xffffff);
                    } else {
                        dest[(y * newWidth) + x] = 0;
                    }
                }
            }
        } else {
            for (int x = 0; x < newWidth; ++x) {
                for (int y = 0; y < newHeight; ++y) {
                    i = ((y * height / newHeight) * width) + (x * width / newWidth);
                    if (i < src.length) {
                        dest[(y * newWidth) + x] = ((((((src[i] >> 24) & 0xff)
                                * alpha) >> 8) & 0xff)) << 24 | (src[i] & 0xffffff);
                    } else {
                        dest[(y * newWidth) + x] = 0;
                    }
                }
            }
        }

        // The new size is published here for callers that build an image from dest.
        imageWidthOut = newWidth;
        imageHeightOut = newHeight;

        pixelsDirty = true;

        return dest;
    }

    // Builds a white glow mask from a pixel array, fading out from the middle of a band.
    static final int[] bloomPixels(int[] src, int[] dest, int x, int y, int width, int height,
            int transformation) {
        if (0 != 0) {
            int bandStart = featureTable[6][0];
            int bandWidth = featureTable[6][1];
            int color = featureTable[6][2] & 0xFFFFFF;
            int k = 0;

            drawRgbPixels(src, 0, width, x, y, width, height, true);

            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int alpha = 0;

                    if (column > bandStart && column < bandStart + bandWidth
                            && (src[k] & 0xFF000000) != 0
                            && (src[k] & 0x00FFFFFF) != 0) {
                        int distance = column - (bandStart + (bandWidth >> 1));
                        alpha = 255 - ((distance < 0 ? -distance : distance) << 8) / (bandWidth >> 1);
                    }

                    dest[k] = (alpha & 0xff) << 24 | 0xFFFFFF;
                    k++;
                }
            }

            pixelsDirty = true;

            return dest;
        }

        return null;
    }

    private final static void drawRgbPixels(int[] pixels, int offset, int scanLength,
            int x, int y, int width, int height, boolean processAlpha) {
        if (0 != 0) {
            drawClippedArgb(currentGraphics, screenWidth, screenHeight, pixels, scanLength, 0,
                    0, x, y, width, height, processAlpha);
        } else {
            currentGraphics.drawRGB(pixels, offset, scanLength, x, y, width, height,
                    processAlpha);
        }
    }

    final static boolean isOffscreen() {
        return offscreenDepth != 0 || offscreenActive != 0;
    }

    // Renders an image to pixels using specified transformations and blending options.
    final static int[] renderImageToPixels(Image src, int x_src, int y_src, int width, int height,
            int transformation, boolean processAlpha, boolean retainAlpha) {
        // Reads width by height pixels from the image's top-left corner into a buffer from
        // PixelPool.take, then hands them to processPixels together with x_src and y_src.
        int[] src_rgb = PixelPool.take(null);

        src.getRGB(src_rgb, 0, width, 0, 0, width, height);
        return processPixels(src_rgb, x_src, y_src, width, height, transformation,
                processAlpha, retainAlpha);
    }

    // Processes an array of pixels with the effect selected in the feature flags.
    final static int[] processPixels(int[] src, int src_x, int src_y, int width,
            int height,
            int transformation,
            boolean processAlpha, boolean retainAlpha) {
        // Publishes the output size and dirty flag first, then tests the effect flags in a fixed
        // order, 0x200, 0x100, 0x20, 0x40, 8 and 0x10, and follows only the first one set; null is
        // returned when that branch produces no pixels.
        int[] dest;

        pixelsDirty = processAlpha;
        imageWidthOut = width;
        imageHeightOut = height;
        dest = PixelPool.take(src);

        if ((featureFlags & 0x200) != 0) {
            if (0 != 0) {
                int[] transformedPixels = PixelPool.transformPixels(src, width, height, transformation);

                dest = PixelPool.take(transformedPixels);

                if (featureTable[9][2] == 1) {
                    retainAlpha = false;
                } else if (featureTable[9][2] == 2) {
                    retainAlpha = true;
                }
                return scalePixels(transformedPixels, dest, width, height,
                        featureTable[9][0], featureTable[9][1],
                        retainAlpha);
            }
        } else if ((featureFlags & 0x100) != 0) {

            if (0 != 0) {

                // featureTable[8][0] -- alpha amount
                // featureTable[8][1] -- alpha replace type

                if (featureTable[8][1] == 1) {
                    retainAlpha = false;
                } else if (featureTable[8][1] == 2) {
                    retainAlpha = true;
                }
                return applyAlpha(src, dest, (width * height),
                        featureTable[8][0],
                        retainAlpha);
            }
        } else if ((featureFlags & 0x20) != 0) {
            if (0 != 0) {
                return greyscaleRows(src, dest, width, height, transformation);
            }
        } else if ((featureFlags & 0x40) != 0) {
            if (0 != 0) {
                return bloomPixels(src, dest, src_x, src_y, width, height,
                        transformation);
            }
        } else if ((featureFlags & 8) != 0) {
            if (0 != 0) {
                return blitPixels(src, dest, src_x, src_y, width, height,
                        transformation,
                        (featureFlags & 8) != 0,
                        (featureFlags & 0x10) != 0,
                        true);
            }
        } else if ((featureFlags & 0x10) != 0 && 0 != 0) {
            return blitPixels(src, dest, src_x, src_y, width, height,
                    transformation,
                    (featureFlags & 8) != 0,
                    (featureFlags & 0x10) != 0,
                    true);
        }

        return null;
    }

    // Blends a pixel array into the destination buffer, clipped to the current clip
    // and walked as the transformation asks; additive and multiplicative modes.
    public static final int[] blitPixels(int[] src, int[] dest, int src_x, int src_y,
            int width, int height,
            int transformation,
            boolean additive, boolean multiply, boolean grabBackground) {
        // Blends src into dest over the part inside the current clip. Bit 4 of transformation
        // swaps width and height for a quarter turn, and bits 1 and 2 reverse the walk across and
        // down. Each output row comes from an additive pass, a multiply pass or both, with the
        // multiply pass's end index kept. A non-positive size returns src unchanged; otherwise
        // pixelsDirty is cleared after blending.
        int startX = 0;
        int startY = 0;
        int ww = width;
        int hh = height;
        int clipX = currentGraphics.getClipX();
        int clipY = currentGraphics.getClipY();
        int clipWidth = currentGraphics.getClipWidth();
        int clipHeight = currentGraphics.getClipHeight();
        int alpha = 0;

        if ((transformation & 4) != 0) {
            ww = height;
            hh = width;
        }

        int visibleWidth = ww;
        int visibleHeight = hh;

        if (src_y + visibleHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - src_y;
        }
        if (src_x + visibleWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - src_x;
        }

        // A block starting left of or above the clip skips startX columns or startY rows: src_x 10
        // with clipX 30 and width 50 gives startX 20 and 30 visible columns.
        if (src_x < clipX) {
            startX = clipX - src_x;
            visibleWidth = ww - startX;
            src_x = 0;
        }
        if (src_y < clipY) {
            startY = clipY - src_y;
            visibleHeight = hh - startY;
            src_y = 0;
        }

        if (ww <= 0) {
            return src;
        }
        if (hh <= 0) {
            return src;
        }

        if (grabBackground) {
            if (0 != 0) {
                offscreenImage.getRGB(dest, 0, visibleWidth, src_x, src_y,
                        visibleWidth, visibleHeight);
            }
        }

        // When clipped, dest holds the visible rows packed at visibleWidth stride, and each is
        // moved to its place in a full ww-wide block. Rows go bottom-up because every row moves to
        // a higher index, so each is moved before an earlier row can overwrite it.
        if (visibleWidth != ww || visibleHeight != hh) {
            for (int row = visibleHeight - 1; row >= 0; row--) {
                System.arraycopy(dest, row * visibleWidth, dest,
                        startX + (row + startY) * ww,
                        visibleWidth);
            }
        }

        int destStart = 0;

        // For a rotated block each output row walks one source column with step hh, a whole source
        // row per pixel, starting at the top when bit 2 is set and at the bottom otherwise.
        if ((transformation & 4) != 0) {
            int first = 0;
            int last = hh;
            int step = 1;

            if ((transformation & 1) != 0) {
                first = hh - 1;
                last = -1;
                step = -1;
            }

            for (int i = first; i != last; i += step) {
                int srcStart;
                if ((transformation & 2) != 0) {
                    srcStart = i;
                } else {
                    srcStart = i + (ww - 1) * hh;
                }

                int next = 0;

                if (additive) {
                    if ((transformation & 2) != 0) {
                        next = addColumn(src, srcStart, dest, destStart, ww, hh, alpha);
                    } else {
                        next = addColumnReversed(src, srcStart, dest, destStart, ww, hh, alpha);
                    }
                }

                if (multiply) {
                    next = multiplyRow(src, srcStart, dest, destStart, ww);
                }

                destStart = next;
            }
        } else {
            int first = 0;
            int last = hh;
            int step = 1;

            if ((transformation & 2) != 0) {
                first = hh - 1;
                last = -1;
                step = -1;
            }

            for (int i = first; i != last; i += step) {
                // Unrotated rows start at i * width in src; bit 2 walks them bottom-up and bit 1
                // reads each right to left.
                int srcStart = i * width;
                int next = 0;

                if (additive) {
                    if ((transformation & 1) != 0) {
                        next = addRowReversed(src, srcStart, dest, destStart, ww, alpha);
                    } else {
                        next = addRow(src, srcStart, dest, destStart, ww, alpha);
                    }
                }

                if (multiply) {
                    next = multiplyRow(src, srcStart, dest, destStart, ww);
                }

                destStart = next;
            }
        }

        pixelsDirty = false;

        return dest;
    }

}
