import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Each instance holds one animation cursor. The sound queue and the tile layers are static and
 * shared; init runs the sound worker on an instance of its own.
 */
class Entity implements Runnable {

	// position
	int screenX, screenY;
	// flag bits: 1 and 2 mirror the drawn frame, 8 hides it
	int flags;
	// animated sprite reference
	FrameSet sprite;
	// current sequence index (-1 if inactive)
	int animId;
	// current frame index within sequence
	int frame;
	public int frameTicks;

	// repeats remaining: -1=infinite, 0=done
	private int repeatsLeft;
	// true when sequence has completed all repeats
	private boolean finished;
	// Duration of one in-game frame
	private static int frameMillis = 1000 / 10;

	// constructor — initializes inactive state
	Entity() {
		reset();
	}

	// reset all fields to idle defaults
	void reset() {
		screenX = screenY = 0;
		animId = -1;
		frame = 0;
		sprite = null;
		flags = 0;
		frameTicks = 0;
		repeatsLeft = 1;
		finished = true;
	}

	// begin new sequence (skip if already playing same one)
	void setAnimation(int animId, int repeats) {
		// Asking again for the sequence that is already running is ignored, so a call made every
		// frame does not keep rewinding it to frame 0.
		if (!finished && animId == this.animId) {
			return;
		}

		this.animId = animId;
		seekTo(0);
		// A repeats of 1 leaves repeatsLeft at 0, so the sequence stops after one pass. A repeats
		// of 0 gives -1, which tickAnimation never counts down to 0, so the sequence loops forever and
		// isFinished stays false.
		repeatsLeft = repeats - 1; // first play counts as repeat 0
		finished = false;
	}

	// jump to specific frame within current sequence
	int seekTo(int sequenceIndex) {
		if (animId < 0) {
			return -1;
		}

		int frameCount = getFrameCount();
		while (sequenceIndex > frameCount) {
			sequenceIndex -= frameCount;
		}

		this.frame = sequenceIndex;
		this.frameTicks = 0;
		return this.frame;
	}

	// total frames in current sequence (-1 if inactive)
	int getFrameCount() {
		return (animId < 0) ? -1 : sprite.sequenceLength(animId);
	}

	// duration of current frame in millis
	final int getFrameDuration() {
		// Frame durations are counted in game frames of 100 ms, so a value of 3 lasts 300 ms.
		// tickAnimation therefore takes elapsed milliseconds.
		return (animId < 0) ? 0 : (frameMillis * sprite.frameDuration(animId, frame));
	}

	// true when sequence is done (or no sequence active)
	boolean isFinished() {
		if (animId < 0) {
			return true;
		} else if (repeatsLeft < 0) {
			return false;
		} else {
			return finished;
		}
	}

	// render current frame to graphics context
	void renderFrame() {
		if (animId < 0) {
			return;
		}
		sprite.drawFrame(MathUtil.currentGraphics, animId, frame, screenX, screenY, flags, 0, 0);
	}

	// advance animation by given tick count
	void tickAnimation(int tickCount) {
		// skip advance if inactive
		if (finished || animId < 0)
			return;

		frameTicks += tickCount; // accumulate elapsed time

		int duration = getFrameDuration(); // total duration of current frame

		if (false) {
			while (frameTicks >= duration) { // process frame transition
				frameTicks -= duration; // carry over remainder

				if (frame < sprite.sequenceLength(animId) - 1) {
					frame++; // advance to next frame
				} else if (repeatsLeft == 0) { // no repeats left
					finished = true;
					return;
				} else {
					if (repeatsLeft > 0) {
						repeatsLeft--; // decrement loop counter
					}
					frame = 0; // restart sequence
				}
				duration = getFrameDuration();
			}

		} else if (frameTicks >= duration) {
			// Moves at most one frame per call, and the leftover time carries over, so a long tick
			// catches up over later calls.
			frameTicks -= duration;
			if (frame < sprite.sequenceLength(animId) - 1) {
				frame++;
			} else if (repeatsLeft == 0) { // no repeats left
				// frame stays on the last frame, so renderFrame keeps drawing it.
				finished = true;
			} else {
				// A negative count means endless looping and is never decremented.
				if (repeatsLeft > 0) {
					repeatsLeft--;
				}
				frame = 0;
			}
			duration = getFrameDuration();
		}
	}

	// sound channel constants
	private static final int channelCount = 1;
	static int volumeScale;
	static int soundCount;

	private static boolean initialized;
	private static byte[][] soundData;
	private static int[] soundMediaType;
	private static int[] soundPreload;

	private static Player[] players;
	private static Player[] preparedPlayers;
	private static long[] startTimes;

	private static int[] channelSound;
	private static int[] channelLimit;
	/**
	 * 0 means no player; 1 means realized and prefetched, or stopped; 2 means started; 3 means
	 * paused.
	 */
	private static int[] channelState;
	private static int[] channelVolume;
	private static int[] channelLoopCount;

	private static Thread worker;
	private static Entity instance;
	/**
	 * Each channel has QUEUE_SIZE slots of CMD_STRIDE ints: type, sndId, limit, volume, loops.
	 * Channel 0, slot 3 starts at index 15.
	 */
	private static int[] commandQueue;
	private static int[] queueHead;
	private static int[] queueCount;

	/**
	 * addCommand writes at head + count without checking the count, so no more than 7 commands may
	 * be pending on a channel between queue runs.
	 */
	private static final int QUEUE_SIZE = 7;
	// commands stored as 5 ints: type, sndId, limit, volume, loops
	private static final int CMD_STRIDE = 5;

	static final int CMD_NONE = 0x00;
	static final int CMD_CREATE = 0x01;
	static final int CMD_DESTROY = 0x02;
	static final int CMD_START = 0x03;
	static final int CMD_STOP = 0x04;
	static final int CMD_PAUSE = 0x05;
	static final int CMD_RESUME = 0x06;

	// initialize sound system
	static void init(int sndCount) throws Exception {
		if (false)
			return;

		players = new Player[channelCount];
		if (false) {
			preparedPlayers = new Player[sndCount];
		}

		channelSound = new int[channelCount];
		channelLimit = new int[channelCount];
		channelState = new int[channelCount];
		channelVolume = new int[channelCount];
		channelLoopCount = new int[channelCount];
		commandQueue = new int[channelCount * QUEUE_SIZE * CMD_STRIDE];
		queueHead = new int[channelCount];
		queueCount = new int[channelCount];

		for (int ch = 0; ch < channelCount; ch++) {
			channelSound[ch] = -1;
			queueHead[ch] = 0;
			queueCount[ch] = 0;
		}

		soundCount = sndCount;
		soundData = new byte[soundCount][];
		soundMediaType = new int[soundCount];

		if (false) {
			soundPreload = new int[soundCount];
			startTimes = new long[channelCount];
		}

		volumeScale = 100;
		initialized = true;

		if (true) {
			instance = new Entity();
			worker = new Thread(instance);
			worker.start();
		}
	}

	// load sound from file
	static void loadSound(String filename, int idx) throws Exception {
		loadSoundFile(filename, idx, true);
	}

	// load sound with option to skip player creation
	static void loadSoundFile(String filename, int idx, boolean prepare) throws Exception {
		if (false)
			return;
		// Loading before init, or with a negative index, does nothing.
		if (!initialized)
			return;
		if (idx < 0)
			return;

		MathUtil.selectResource(filename);
		// Java evaluates arguments left to right, so entryType, the entry's media type, is read
		// after readBlock(idx) has returned.
		storeSound(MathUtil.readBlock(idx), MathUtil.entryType, idx, prepare);
	}

	// store sound data in memory
	static void storeSound(byte[] data, int mediaType, int idx, boolean prepare) throws Exception {
		if (false)
			return;
		if (!initialized)
			return;

		soundData[idx] = data;
		soundMediaType[idx] = mediaType;

		if (false && prepare) {
			preparedPlayers[idx] = Manager.createPlayer(new ByteArrayInputStream(soundData[idx]),
					Game.contentType(soundMediaType[idx]));

			if (false) {
				preparedPlayers[idx].realize();

				if (false) {
					preparedPlayers[idx].prefetch();
				}
			}
		}
	}

	// queue sound playback command
	static void queuePlay(int channel, int soundId, int loops, int volume, int priority) {
		if (false)
			return;
		// A negative id or a zero volume queues nothing, so the current sound keeps playing.
		if (soundId < 0 || volume == 0)
			return;
		// The priority goes into the limit field, where a lower number wins; see createPlayer.
		addCommand(channel, CMD_START, soundId, priority, volume, loops);
	}

	// stop sound on specified channel
	static final void stopChannel(int channel) {
		if (false)
			return;
		queueCommand(channel, CMD_STOP);
	}

	// stop all channels
	static void stopAllChannels() {
		// Queues a stop on every channel, then runs the queue at once when sound is on.
		for (int ch = 0; ch < channelCount; ch++) {
			stopChannel(ch);
		}

		if (false) {
			ensureThread();
		} else if (Game.soundEnabled) {
			processQueue();
		}
	}

	// create player for sound on channel
	private static void createPlayer(int channel) throws Exception {
		if (false)
			return;

		// A sound that is playing is replaced only by a limit less than or equal to its own.
		int sndId = getParam(channel, 1);
		int newLimit = getParam(channel, 2);

		// skip while playing a sound whose limit is below the new one
		if (channelState[channel] == 2 && channelLimit[channel] < newLimit)
			return;

		// skip if already active with same sound
		if (channelSound[channel] == sndId && channelState[channel] != 0)
			return;

		// Reached for a different sound or a channel with no player. The old player is stopped,
		// deallocated and closed before the new one is made.
		releasePlayer(channel);

		if (false) {
			players[channel] = preparedPlayers[sndId];
			if (players[channel] == null) {
				players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sndId]),
						Game.contentType(soundMediaType[sndId]));
			}
		} else {
			players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sndId]),
					Game.contentType(soundMediaType[sndId]));
		}

		if (players[channel] == null)
			return;

		if (true) {
			players[channel].realize();
		}

		if (true) {
			players[channel].prefetch();
		}

		channelState[channel] = 1;
		channelSound[channel] = sndId;
	}

	/**
	 * Uses loops rather than %, so the negative indexes from the backward scan come out in range.
	 */
	private static int wrapIndex(int idx) {
		while (idx >= QUEUE_SIZE)
			idx -= QUEUE_SIZE;
		while (idx < 0)
			idx += QUEUE_SIZE;
		return idx;
	}

	private static int cellIndex(int channel, int slot) {
		return channel * QUEUE_SIZE * CMD_STRIDE + slot * CMD_STRIDE;
	}

	private static int getParam(int channel, int fieldId) {
		// Reads a field of the head command: 1 sndId, 2 limit, 3 volume, 4 loops.
		return commandQueue[cellIndex(channel, queueHead[channel]) + fieldId];
	}

	private static synchronized void addCommand(int channel, int cmd, int sndId, int limit, int volume, int loops) {
		if (!initialized)
			return;

		int head = queueHead[channel];
		int count = queueCount[channel];
		int tail = wrapIndex(head + count);

		// drop queued commands of the same type; start and create only when the queued limit is not below the new one
		int scanIdx;
		// Scans the pending commands newest first and blanks any earlier one of the same type. An
		// earlier start or create survives only if its limit is below the new one. Blanked slots
		// are still popped by processQueue.
		for (int scanI = 0; scanI < count; scanI++) {
			// Walks back from the newest slot, and wrapIndex folds negative values. With a head of
			// 5 and a count of 3, tail is 1 and the scan visits 0, 6, 5.
			scanIdx = wrapIndex(tail - scanI - 1);
			if (commandQueue[cellIndex(channel, scanIdx) + 0] == cmd) {
				if (cmd != CMD_START && cmd != CMD_CREATE || commandQueue[cellIndex(channel, scanIdx) + 2] >= limit) {
					commandQueue[cellIndex(channel, scanIdx) + 0] = CMD_NONE;
				}
			}
		}

		int slotBase = cellIndex(channel, tail);
		commandQueue[slotBase + 0] = cmd;
		commandQueue[slotBase + 1] = sndId;
		commandQueue[slotBase + 2] = limit;
		commandQueue[slotBase + 3] = volume;
		commandQueue[slotBase + 4] = loops;
		queueCount[channel]++;
	}

	private static void queueCommand(int channel, int cmd) {
		addCommand(channel, cmd, -1, -1, -1, -1);
	}

	private static void popCommand(int channel) {
		queueHead[channel] = wrapIndex(queueHead[channel] + 1);
		queueCount[channel]--;
	}

	private static void startPlayer(int channel) throws Exception {
		if (false)
			return;

		createPlayer(channel);

		// Goes on only from state 1: a new player, or a stopped one for the same sound. The same
		// sound still playing in state 2 is not restarted.
		if (channelState[channel] != 1 || players[channel] == null)
			return;

		int sndId = getParam(channel, 1);
		int newLimit = getParam(channel, 2);
		int loops = getParam(channel, 4);
		int volume = getParam(channel, 3);

		if (loops == 0) {
			// A loop count of -1 makes a Player loop indefinitely, so loops 0 means endless.
			players[channel].setLoopCount(-1);
		} else {
			players[channel].setLoopCount(loops);
		}

		// Works out to volume * volumeScale / 100. With volumeScale 100 the level equals the
		// volume; volume 60 with scale 50 gives 30.
		if (true) {
			((VolumeControl) players[channel].getControl("VolumeControl"))
					.setLevel(((volume * volumeScale) * 100) / 10000);
		}

		if (true) {
			// A stopped player that is reused would otherwise go on from where it stopped.
			players[channel].setMediaTime(0);
		}

		players[channel].start();
		channelState[channel] = 2;
		channelLimit[channel] = newLimit;
		channelVolume[channel] = volume;
		channelLoopCount[channel] = loops;
		channelSound[channel] = sndId;

		if (false) {
			startTimes[channel] = System.currentTimeMillis();
		}
	}

	private static void stopPlayer(int channel) throws Exception {
		if (players[channel] == null)
			return;

		players[channel].stop();
		// The player stays allocated in state 1, so the next start of the same sound reuses it.
		channelState[channel] = 1;

		if (false) {
			releasePlayer(channel);
		}

		if (false) {
			startTimes[channel] = 0L;
		}
	}

	private static void pausePlayer(int channel) throws Exception {
		if (channelState[channel] != 2)
			return;
		if (players[channel] == null)
			return;

		players[channel].stop();
		channelState[channel] = 3;
	}

	private static void resumePlayer(int channel) throws Exception {
		if (channelState[channel] != 3)
			return;
		if (players[channel] == null)
			return;

		players[channel].start();
		channelState[channel] = 2;
	}

	// ensure handler thread alive
	static void ensureThread() {
		if (true) {
			if (worker != null && !worker.isAlive()) {
				worker.start();
			}
		} else {
			processQueue();
		}
	}

	// process sound command queue
	private static synchronized void processQueue() {
		if (false)
			return;
		if (!initialized)
			return;

		int cmd;
		boolean playing;

		for (int channel = 0; channel < channelCount; channel++) {
			// A channel marked as playing whose player has ended, or whose check throws, drops to
			// state 1. A new sound with a higher limit can then take the channel, and the same
			// sound can start again.
			if (queueCount[channel] > 0 && channelState[channel] == 2) {
				try {
					playing = isChannelPlaying(channel);
				} catch (Exception exc) {
					playing = false;
				}

				if (!playing)
					// player is no longer playing
					channelState[channel] = 1;
			}

			while (queueCount[channel] > 0) {
				try {
					cmd = getParam(channel, 0);

					switch (cmd) {
						case CMD_CREATE:
							createPlayer(channel);
							break;
						case CMD_START:
							startPlayer(channel);
							break;
						case CMD_STOP:
							stopPlayer(channel);
							break;
						case CMD_PAUSE:
							pausePlayer(channel);
							break;
						case CMD_RESUME:
							resumePlayer(channel);
							break;
						case CMD_DESTROY:
							releasePlayer(channel);
							break;
						default:
							break;
					}
				} catch (Exception exc) {
				}

				// Every head command is popped, even one that threw or was blanked, so a failing
				// command never blocks the queue.
				popCommand(channel);
			}
		}
	}

	// thread main loop
	public void run() {
		while (worker != null) {
			processQueue();
			try {
				// Polls about every 62 ms (1000 / 16 in integer math). soundTick and stopAllChannels also
				// process the queue, from the caller's thread; processQueue and addCommand are
				// synchronized so the threads never work on the queue at once.
				Thread.sleep(1000 / 16);
			} catch (Exception interruptExc) {
			}
		}
	}

	// check if player is still playing
	protected static boolean isChannelPlaying(int channel) throws Exception {
		if (false)
			return false;
		if (!initialized)
			return false;
		if (players[channel] == null)
			return false;

		if (false) {
			int idx = getChannelSound(channel);

			if (idx < 0) {
				return false;
			}

			if ((System.currentTimeMillis() - startTimes[channel]) > (soundPreload[idx]
					* channelLoopCount[channel])) {
				return false;
			}
		} else if (players[channel].getState() != Player.STARTED) {
			return false;
		}

		return true;
	}

	// release player resources
	private static void releasePlayer(int channel) throws Exception {
		if (false)
			return;
		if (!initialized)
			return;

		if (players[channel] != null) {
			players[channel].stop();

			if (true) {
				players[channel].deallocate();
			}

			if (true) {
				players[channel].close();
			} else {
				int sndId = getParam(channel, 1);

				if (sndId < 0 || preparedPlayers[sndId] == null) {
					players[channel].close();
				}
			}

			players[channel] = null;

			if (false) {
				System.gc();
			}
		}
		// The state becomes 0 even when there was no player.
		channelState[channel] = 0;
	}

	// get sound ID assigned to channel
	static int getChannelSound(int channel) {
		if (!initialized)
			return -1;

		return (channelSound != null) ? channelSound[channel] : -1;
	}

	// sound tick
	static void soundTick() {
		if (true) {
			if (Game.soundEnabled) {
				processQueue();
			}
		}
	}

	// indices into layerGeom
	private static final int GEOM_WIDTH = 0; // view width in pixels
	private static final int GEOM_HEIGHT = 1; // view height in pixels
	private static final int GEOM_CELL_W = 2; // tile width in pixels
	private static final int GEOM_SHIFT_X = 3; // horizontal bit shift amount
	private static final int GEOM_MASK_X = 4; // horizontal bit mask
	private static final int GEOM_CELL_H = 5; // tile height in pixels
	private static final int GEOM_SHIFT_Y = 6; // vertical bit shift amount
	private static final int GEOM_MASK_Y = 7; // vertical bit mask

	// indices into layerState
	private static final int CFG_VISIBLE = 0;
	private static final int CFG_ENABLED = 1;
	private static final int CFG_TILES_W = 2; // map width in tiles
	private static final int CFG_TILES_H = 3; // map height in tiles
	private static final int CFG_MAP_W = 4; // map width in pixels
	private static final int CFG_MAP_H = 5; // map height in pixels
	private static final int CFG_BUFFER_W = 6; // buffer image width
	private static final int CFG_BUFFER_H = 7; // buffer image height
	private static final int CFG_CACHED_X0 = 8; // first buffered column
	private static final int CFG_CACHED_Y0 = 9; // first buffered row
	private static final int CFG_CACHED_X1 = 10; // last buffered column
	private static final int CFG_CACHED_Y1 = 11; // last buffered row
	private static final int CFG_POS_X = 12; // scroll x
	private static final int CFG_POS_Y = 13; // scroll y

	private static final int CFG_SIZE = 15;
	private static final int CFG_FLAGS = CFG_SIZE - 1;

	private static final int FLAG_WRAP_X = 0x0001;
	private static final int FLAG_WRAP_Y = 0x0002;
	private static final int FLAG_TILED = 0x0004;
	private static final int FLAG_INVERT = 0x0008;

	private static final int blendOverlay = 2;

	private static int[] layerGeom;
	static int[][] layerState;
	private static byte[][][] layerTiles;
	static Image[][] layerImages;
	static Graphics[][] layerGraphics;
	private static FrameSet[] layerFrames;

	private static boolean layersReady = false;
	private static int layerCount = 4;

	private static int focusLayer = -1;
	private static int secondLayer = -1;

	private static int blendMode = 0;

	// initialize layer system with view and tile dimensions
	static void initLayers(int viewWidth, int viewHeight, int cellWidth, int cellHeight) {
		layerGeom = new int[8];
		layerState = new int[layerCount][CFG_SIZE];
		layerTiles = new byte[layerCount][2][];
		layerImages = new Image[layerCount][1];
		layerGraphics = new Graphics[layerCount][1];
		layerFrames = new FrameSet[layerCount];

		layerGeom[GEOM_WIDTH] = viewWidth;
		layerGeom[GEOM_HEIGHT] = viewHeight;

		if (false) {
			int bitsX = MathUtil.log2(cellWidth);
			int bitsY = MathUtil.log2(cellHeight);

			layerGeom[GEOM_SHIFT_X] = bitsX;
			layerGeom[GEOM_CELL_W] = 1 << bitsX;
			layerGeom[GEOM_MASK_X] = layerGeom[GEOM_CELL_W] - 1;

			layerGeom[GEOM_SHIFT_Y] = bitsY;
			layerGeom[GEOM_CELL_H] = 1 << bitsY;
			layerGeom[GEOM_MASK_Y] = layerGeom[GEOM_CELL_H] - 1;
		} else {
			layerGeom[GEOM_CELL_W] = cellWidth;
			layerGeom[GEOM_MASK_X] = 0;

			layerGeom[GEOM_CELL_H] = cellHeight;
			layerGeom[GEOM_MASK_Y] = 0;
		}

		layersReady = true;

	}

	private static final boolean getLayerFlag(int layerIdx, int flag) {
		return (layerState[layerIdx][CFG_FLAGS] & flag) != 0;
	}

	private static final void setLayerFlag(int layerIdx, int flag, boolean isSet) {
		if (isSet) {
			layerState[layerIdx][CFG_FLAGS] |= flag;
		} else {
			layerState[layerIdx][CFG_FLAGS] &= ~flag;
		}
	}

	// load tilemap data for a layer
	static void loadLayer(int idx, byte[] headerData, byte[] tileData, byte[] attrData, FrameSet frameTiles,
			int bufferLayer, int orientation, int wrapModeX, int wrapModeY) {
		if (!layersReady)
			return;

		// clear is false so the old buffer image survives, and the size check below can reuse it
		// instead of allocating a new one.
		resetLayer(idx, false);

		layerTiles[idx][0] = tileData;
		layerTiles[idx][1] = attrData;

		layerState[idx][CFG_TILES_W] = MathUtil.readShortAt(headerData, 0);
		layerState[idx][CFG_TILES_H] = MathUtil.readShortAt(headerData, 2);

		layerState[idx][CFG_MAP_W] = layerState[idx][CFG_TILES_W] * layerGeom[GEOM_CELL_W];
		layerState[idx][CFG_MAP_H] = layerState[idx][CFG_TILES_H] * layerGeom[GEOM_CELL_H];

		layerFrames[idx] = frameTiles;

		// bufferLayer is the layer whose buffer image is used (-1 for none)
		if (bufferLayer > -1) {
			int remainder;
			try {
				if (false) {
					layerState[idx][CFG_BUFFER_W] = (layerGeom[GEOM_WIDTH] & ~layerGeom[GEOM_MASK_X]) + 1 * layerGeom[GEOM_CELL_W];
					layerState[idx][CFG_BUFFER_H] = (layerGeom[GEOM_HEIGHT] & ~layerGeom[GEOM_MASK_Y]) + 1 * layerGeom[GEOM_CELL_H];

					if (layerState[idx][CFG_BUFFER_W] - layerGeom[GEOM_WIDTH] < layerGeom[GEOM_CELL_W]) {
						layerState[idx][CFG_BUFFER_W] += layerGeom[GEOM_CELL_W];
					}

					if (layerState[idx][CFG_BUFFER_H] - layerGeom[GEOM_HEIGHT] < layerGeom[GEOM_CELL_H]) {
						layerState[idx][CFG_BUFFER_H] += layerGeom[GEOM_CELL_H];
					}
				} else {
					remainder = layerGeom[GEOM_WIDTH] % layerGeom[GEOM_CELL_W];
					// The buffer is the view rounded down to whole cells, plus one cell, plus one
					// more when the view is not a whole number of cells. A width of 176 with cells
					// of 16 gives 192; a width of 180 gives 176 + 32 = 208. The buffer width stays
					// a multiple of the cell width, which the wrap at the buffer edge in drawTiles
					// depends on.
					layerState[idx][CFG_BUFFER_W] = layerGeom[GEOM_WIDTH] - remainder + (1 + ((remainder != 0) ? 1 : 0)) * layerGeom[GEOM_CELL_W];

					remainder = layerGeom[GEOM_HEIGHT] % layerGeom[GEOM_CELL_H];
					layerState[idx][CFG_BUFFER_H] = layerGeom[GEOM_HEIGHT] - remainder + (1 + ((remainder != 0) ? 1 : 0)) * layerGeom[GEOM_CELL_H];
				}

				// When bufferLayer equals idx, the layer owns its buffer. Otherwise it shares the image
				// and Graphics of layer bufferLayer, which must have been loaded first; both layers then
				// draw into one buffer.
				if (bufferLayer == idx) {
					int bufferW = layerState[idx][CFG_BUFFER_W];
					int bufferH = layerState[idx][CFG_BUFFER_H];

					if (layerImages[idx][0] == null || layerImages[idx][0].getWidth() != bufferW
							|| layerImages[idx][0].getHeight() != bufferH) {

						layerImages[idx][0] = Image.createImage(bufferW, bufferH);
						layerGraphics[idx][0] = layerImages[idx][0].getGraphics();
					}
				} else {
					layerImages[idx][0] = layerImages[bufferLayer][0];
					layerGraphics[idx][0] = layerGraphics[bufferLayer][0];
				}

				// Set only after the image exists. If creation throws, the flags still hold the
				// zeros from resetLayer, so the layer is drawn tile by tile straight to the
				// screen.
				setLayerFlag(idx, FLAG_TILED, true);
			} catch (Exception exc) {
			}

		}

		// A cached range of -1 makes the first draw at a non-negative position take the no-overlap
		// branch and fill the whole buffer.
		layerState[idx][CFG_CACHED_X0] = -1;
		layerState[idx][CFG_CACHED_Y0] = -1;
		layerState[idx][CFG_CACHED_X1] = -1;
		layerState[idx][CFG_CACHED_Y1] = -1;

		layerState[idx][CFG_VISIBLE] = 1;
		layerState[idx][CFG_ENABLED] = 1;

		layerState[idx][CFG_POS_X] = 0;
		layerState[idx][CFG_POS_Y] = 0;

		setLayerFlag(idx, FLAG_WRAP_X, wrapModeX == 1);
		setLayerFlag(idx, FLAG_WRAP_Y, wrapModeY == 1);
		// An orientation of 0x20 makes flipY measure rows from the bottom of the map.
		setLayerFlag(idx, FLAG_INVERT, orientation == 0x20);
	}

	// clear a layer's state and references
	static void resetLayer(int idx, boolean clear) {
		if (!layersReady)
			return;

		layerState[idx] = new int[CFG_SIZE];
		if (clear) {
			layerImages[idx] = new Image[1];
			layerGraphics[idx] = new Graphics[1];
		}
		layerTiles[idx] = new byte[2][];
		layerFrames[idx] = null;
	}

	// render layer to graphics context
	static void drawLayer(Graphics g, int layerIdx) {
		drawLayerAt(g, 0, 0, layerIdx);
	}

	// render layer at specific offset
	static void drawLayerAt(Graphics g, int offX, int offY, int layerIdx) {
		if (!layersReady)
			return;

		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;

		if (g != null) {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipW = g.getClipWidth();
			clipH = g.getClipHeight();
		}

		int width = layerGeom[GEOM_WIDTH];
		int height = layerGeom[GEOM_HEIGHT];

		// An index of -1 draws layers 0 to 3 in order, and the offset given here is not passed on
		// to them.
		if (layerIdx == -1) {
			for (int l = 0; l < layerCount; l++) {

				if (false) {
					if (l != secondLayer) {
						drawLayer(g, l);
					}
				} else {
					drawLayer(g, l);
				}
			}
			return;
		}

		if (layerState[layerIdx][CFG_VISIBLE] != 1 || layerState[layerIdx][CFG_ENABLED] != 1) {
			return;
		}

		// calculate start pos
		int startX = layerState[layerIdx][CFG_POS_X];
		int startY = layerState[layerIdx][CFG_POS_Y];

		int startAX;
		int startAY;
		int endAX;
		int endAY;

		// buffered layer: refresh the missing columns and rows, then blit the wrapped buffer
		if (getLayerFlag(layerIdx, FLAG_TILED)) {
			if (false) {
				startAX = startX >> layerGeom[GEOM_SHIFT_X];
				startAY = startY >> layerGeom[GEOM_SHIFT_Y];

				endAX = (startX + width) >> layerGeom[GEOM_SHIFT_X];
				endAY = (startY + height) >> layerGeom[GEOM_SHIFT_Y];
			} else {
				startAX = (startX < 0) ? (startX - layerGeom[GEOM_CELL_W]) : startX;
				startAY = (startY < 0) ? (startY - layerGeom[GEOM_CELL_H]) : startY;

				// Division truncates toward zero, so one cell is taken off negative positions
				// first. With cells of 16, -1 becomes -17 / 16 = -1 rather than 0.
				startAX = startAX / layerGeom[GEOM_CELL_W];
				startAY = startAY / layerGeom[GEOM_CELL_H];

				// The end cell spans the whole buffer. With a buffer of 192 and cells of 16 that
				// is 12 cells, so a startAX of 3 gives an endAX of 14.
				endAX = (startAX + (layerState[layerIdx][CFG_BUFFER_W] / layerGeom[GEOM_CELL_W]) - 1);
				endAY = (startAY + (layerState[layerIdx][CFG_BUFFER_H] / layerGeom[GEOM_CELL_H]) - 1);
			}

			// scan buffer columns
			if (layerState[layerIdx][CFG_CACHED_X0] != startAX || layerState[layerIdx][CFG_CACHED_X1] != endAX) {
				int bfrIdx;
				int bfrEnd;

				// Reuses the overlap with the columns already buffered. On a scroll left with
				// overlap, only startAX up to the old X0 - 1 is drawn; on a scroll right with
				// overlap, old X1 + 1 up to endAX is drawn; with no overlap the whole span is
				// redrawn.
				if (layerState[layerIdx][CFG_CACHED_X0] >= startAX && layerState[layerIdx][CFG_CACHED_X1] >= endAX) {
					if (layerState[layerIdx][CFG_CACHED_X0] > endAX) {
						bfrIdx = startAX;
						bfrEnd = endAX;
					} else {
						bfrIdx = startAX;
						bfrEnd = layerState[layerIdx][CFG_CACHED_X0] - 1;
					}
				} else if (layerState[layerIdx][CFG_CACHED_X1] < startAX) {
					bfrIdx = startAX;
					bfrEnd = endAX;
				} else {
					bfrIdx = layerState[layerIdx][CFG_CACHED_X1] + 1;
					bfrEnd = endAX;
				}

				// New columns are drawn over every buffered row, and new rows over every buffered
				// column. The shared corner is drawn twice.
				drawTiles(layerGraphics[layerIdx][0], layerIdx, bfrIdx, startAY, bfrEnd - bfrIdx,
						endAY - startAY, 0, 0);
				layerState[layerIdx][CFG_CACHED_X0] = startAX;
				layerState[layerIdx][CFG_CACHED_X1] = endAX;

			}

			// scan buffer rows
			if (layerState[layerIdx][CFG_CACHED_Y0] != startAY || layerState[layerIdx][CFG_CACHED_Y1] != endAY) {
				int bfrIdx;
				int bfrEnd;

				if (layerState[layerIdx][CFG_CACHED_Y0] >= startAY && layerState[layerIdx][CFG_CACHED_Y1] >= endAY) {
					if (layerState[layerIdx][CFG_CACHED_Y0] > endAY) {
						bfrIdx = startAY;
						bfrEnd = endAY;
					} else {
						bfrIdx = startAY;
						bfrEnd = layerState[layerIdx][CFG_CACHED_Y0] - 1;
					}
				} else if (layerState[layerIdx][CFG_CACHED_Y1] < startAY) {
					bfrIdx = startAY;
					bfrEnd = endAY;
				} else {
					bfrIdx = layerState[layerIdx][CFG_CACHED_Y1] + 1;
					bfrEnd = endAY;
				}

				drawTiles(layerGraphics[layerIdx][0], layerIdx, startAX, bfrIdx, endAX - startAX,
						bfrEnd - bfrIdx, 0, 0);

				layerState[layerIdx][CFG_CACHED_Y0] = startAY;
				layerState[layerIdx][CFG_CACHED_Y1] = endAY;
			}

			// draw final buffer wrapped to graphics context
			if (g != null) {
				// sanitize start point
				while (startX < 0) {
					startX += layerState[layerIdx][CFG_BUFFER_W];
				}

				while (startY < 0) {
					startY += layerState[layerIdx][CFG_BUFFER_H];
				}

				// The start must be non-negative first, because Java's % keeps the sign of its
				// operand. Example: a buffer of 192, startX of 250 and width of 176 give bufferX
				// = 58 and wx = 426 % 192 = 42. The view is then drawn in two parts: 134 pixels
				// from buffer x 58, then 42 pixels from buffer x 0 placed at x 134.
				int bufferX = startX % layerState[layerIdx][CFG_BUFFER_W];
				int bufferY = startY % layerState[layerIdx][CFG_BUFFER_H];

				int wx = (startX + width) % layerState[layerIdx][CFG_BUFFER_W];
				int wy = (startY + height) % layerState[layerIdx][CFG_BUFFER_H];

				if (wx > bufferX) {
					if (wy > bufferY) {
						// one part
						drawBufferPart(g, layerIdx, bufferX, bufferY, width, height, offX, offY);

					} else {
						// two parts (split along y)
						int yOffMax = height - wy;
						drawBufferPart(g, layerIdx, bufferX, bufferY, width, yOffMax, offX, offY);
						drawBufferPart(g, layerIdx, bufferX, 0, width, wy, offX, yOffMax + offY);
					}

				} else {
					if (wy > bufferY) {
						// two parts (split along x)
						int maxX = width - wx;
						drawBufferPart(g, layerIdx, bufferX, bufferY, maxX, height, offX, offY);
						drawBufferPart(g, layerIdx, 0, bufferY, wx, height, maxX + offX, offY);
					} else {
						// four parts
						drawBufferPart(g, layerIdx, bufferX, bufferY, width - wx, height - wy, offX, offY);
						drawBufferPart(g, layerIdx, bufferX, 0, width - wx, wy, offX, height - wy + offY);
						drawBufferPart(g, layerIdx, 0, bufferY, wx, height - wy, width - wx + offX, offY);
						drawBufferPart(g, layerIdx, 0, 0, wx, wy, width - wx + offX, height - wy + offY);
					}
				}
			}

		} else {
			// compute origin cell index from position
			int originCellX;
			int originCellY;
			int cellCountX;
			int cellCountY;
			int pixelOffX;
			int pixelOffY;

			if (false) {
				originCellX = startX >> layerGeom[GEOM_SHIFT_X];
				originCellY = startY >> layerGeom[GEOM_SHIFT_Y];
				cellCountX = width >> layerGeom[GEOM_SHIFT_X];

				if (cellCountX << layerGeom[GEOM_SHIFT_X] < width)
					cellCountX++;

				cellCountY = height >> layerGeom[GEOM_SHIFT_Y];

				if (cellCountY << layerGeom[GEOM_SHIFT_Y] < height)
					cellCountY++;

				pixelOffX = (originCellX << layerGeom[GEOM_SHIFT_X]) - startX;
				pixelOffY = (originCellY << layerGeom[GEOM_SHIFT_Y]) - startY;
			} else {
				startAX = (startX < 0) ? (startX - layerGeom[GEOM_CELL_W]) : startX;
				startAY = (startY < 0) ? (startY - layerGeom[GEOM_CELL_H]) : startY;

				originCellX = startAX / layerGeom[GEOM_CELL_W];
				originCellY = startAY / layerGeom[GEOM_CELL_H];
				// Rounds the view up to whole cells. With the inclusive loop, one more column is
				// drawn to cover the partial cell at a non-zero pixel offset: 176 / 16 = 11 gives
				// 12 columns.
				cellCountX = width / layerGeom[GEOM_CELL_W];

				if (cellCountX * layerGeom[GEOM_CELL_W] < width)
					cellCountX++;

				cellCountY = height / layerGeom[GEOM_CELL_H];

				if (cellCountY * layerGeom[GEOM_CELL_H] < height)
					cellCountY++;

				// Zero or negative: the part of the first cell that lies left of or above the
				// view.
				pixelOffX = originCellX * layerGeom[GEOM_CELL_W] - startX;
				pixelOffY = originCellY * layerGeom[GEOM_CELL_H] - startY;
			}

			// render visible cells
			drawTiles(g, layerIdx, originCellX, originCellY, cellCountX, cellCountY, pixelOffX + offX,
					pixelOffY + offY);
		}


		// drawBufferPart changes the clip, so the caller's clip is put back here.
		if (g != null)
			g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawBufferPart(Graphics g, int layerIdx, int x, int y, int width, int height, int destX, int destY) {
		// Clips to the destination rectangle (width x height) and draws the whole buffer shifted,
		// so that buffer point (x, y) lands at (destX, destY).
		g.setClip(destX, destY, width, height);
		g.drawImage(layerImages[layerIdx][0], destX - x, destY - y, 0);
	}

	// render tiles within bounds
	private static void drawTiles(Graphics g, int layerIdx, int cellX, int cellY, int countX, int countY,
			int anchorX, int anchorY) {
		boolean isTiled = getLayerFlag(layerIdx, FLAG_TILED);
		boolean wrapX = getLayerFlag(layerIdx, FLAG_WRAP_X);
		boolean wrapY = getLayerFlag(layerIdx, FLAG_WRAP_Y);

		int srcWidth = layerState[layerIdx][CFG_TILES_W];
		int srcHeight = layerState[layerIdx][CFG_TILES_H];

		byte[] tileData = layerTiles[layerIdx][0];
		byte[] attrData = layerTiles[layerIdx][1];

		int cellW = layerGeom[GEOM_CELL_W];
		int cellH = layerGeom[GEOM_CELL_H];

		int offX;
		int offY;

		if (isTiled) {
			if (false) {
				offX = ((cellX << layerGeom[GEOM_SHIFT_X]) % layerState[layerIdx][CFG_BUFFER_W]) + anchorX;
				offY = ((cellY << layerGeom[GEOM_SHIFT_Y]) % layerState[layerIdx][CFG_BUFFER_H]) + anchorY;
			} else {
				// In buffered mode the tiles go to ring-buffer positions. A negative cell leaves a
				// negative remainder, and one buffer width is added to correct it.
				offX = ((cellX * layerGeom[GEOM_CELL_W]) % layerState[layerIdx][CFG_BUFFER_W]) + anchorX;
				offY = ((cellY * layerGeom[GEOM_CELL_H]) % layerState[layerIdx][CFG_BUFFER_H]) + anchorY;
			}

			if (offX < 0) {
				offX += layerState[layerIdx][CFG_BUFFER_W];
			}
			if (offY < 0) {
				offY += layerState[layerIdx][CFG_BUFFER_H];
			}

		} else {
			offX = anchorX;
			offY = anchorY;
		}

		// A wrapping axis folds the start cell into the map. A non-wrapping one clips it to the
		// map edges, and the loop breaks when it reaches the map edge.
		if (wrapX) {
			while (cellX < 0)
				cellX += srcWidth;
			while (cellX >= srcWidth)
				cellX -= srcWidth;
		} else {
			if (cellX < 0) {
				countX += cellX;
				// the first cell drawn is cell 0, -cellX cells on
				offX -= cellX * cellW;
				if (isTiled && offX >= layerState[layerIdx][CFG_BUFFER_W])
					offX -= layerState[layerIdx][CFG_BUFFER_W];
				cellX = 0;
			}

			if ((cellX + countX) >= srcWidth)
				countX = srcWidth - cellX;
		}

		if (wrapY) {
			while (cellY < 0)
				cellY += srcHeight;
			while (cellY >= srcHeight)
				cellY -= srcHeight;
		} else {
			if (cellY < 0) {
				countY += cellY;
				offY -= cellY * cellH;
				if (isTiled && offY >= layerState[layerIdx][CFG_BUFFER_H])
					offY -= layerState[layerIdx][CFG_BUFFER_H];
				cellY = 0;
			}

			if ((cellY + countY) >= srcHeight) {
				countY = srcHeight - cellY;

				if (countY == 0)
					return;
			}
		}

		int idx;
		int attr;
		byte[] tileDataB = null;
		byte[] attrDataB = null;

		int baseOffX = offX;
		int colCounter;
		int tileIdx;

		if (false && layerIdx == focusLayer && secondLayer > 0) {
			tileDataB = layerTiles[secondLayer][0];
			attrDataB = layerTiles[secondLayer][1];
		}
		// Both counts are "last minus first": countY + 1 rows and countX + 1 columns are drawn.
		// Callers pass bfrEnd - bfrIdx so that the end cell is included.
		while (countY-- >= 0) {
			offX = baseOffX;
			colCounter = cellX;

			for (int c = countX; c >= 0; c--) {
				idx = colCounter + (cellY * srcWidth);
				// Indexes past the end of the tile data are skipped instead of throwing.
				if ((true && idx < tileData.length) ||
						(false && (idx << 1) < tileData.length)) {
					tileIdx = false ? (MathUtil.readShortAt(tileData, idx << 1) & 0xFFFF)
							: (tileData[idx] & 0xFF);

					// check blank
					if ((false && tileIdx != 0xFFFF) || (true && tileIdx != 0xFF)) {

						// A tile value of 0xFF is blank, and nothing is drawn for that cell here.
						if (attrData == null) {
							attr = 0;
						} else {
							attr = attrData[idx] & 0xFF;
						}

						if (layerFrames[layerIdx].tileMode() == 0) {
							layerFrames[layerIdx].drawTile(g, tileIdx, offX, offY, attr);
						} else {
							int offTX = offX;
							int offTY = offY;

							// attribute bits shift the tile by one cell
							if (true) {
								// In transformed mode, attribute bit 0 moves the tile one cell
								// right and bit 1 moves it one cell down before it is drawn.
								if ((attr & 1) != 0)
									offTX += layerGeom[GEOM_CELL_W];
								if ((attr & 2) != 0)
									offTY += layerGeom[GEOM_CELL_H];
							}

							layerFrames[layerIdx].drawTransformedTile(g, tileIdx, offTX, offTY, attr);
						}

						if (false && layerIdx == focusLayer && secondLayer > 0) {
							boolean blankB;
							if (false) {
								tileIdx = MathUtil.readShortAt(tileDataB, idx << 1) & 0xFFFF;
								blankB = tileIdx == 0xFFFF;
							} else {
								tileIdx = tileDataB[idx] & 0xFF;
								blankB = tileIdx == 0xFF;
							}

							if (!blankB) {
								if (attrDataB == null) {
									attr = 0;
								} else {
									attr = attrDataB[idx] & 0xFF;
								}

								if (layerFrames[secondLayer].tileMode() != 0) {
									tileIdx = layerFrames[secondLayer].mapTile(tileIdx, 0);
								}

								if (blendMode == blendOverlay || blendMode == 3) {
									layerFrames[secondLayer].blendTile(g, tileIdx, layerImages[layerIdx][0], blendMode,
											offX, offY, cellW, cellH, attr);
								} else if (blendMode == 1) {
									layerFrames[secondLayer].drawTile(g, tileIdx, offX, offY, attr);
								}
							}
						}
					}
				}

				colCounter++;
				if (colCounter >= srcWidth) {
					if (wrapX) {
						colCounter = 0;
					} else {
						break;
					}
				}

				offX += cellW;

				// Wraps to the buffer's left edge exactly, because the buffer width is a whole
				// number of cells.
				if (isTiled && offX >= layerState[layerIdx][CFG_BUFFER_W]) {
					offX = 0;
				}
			}

			cellY++;
			if (cellY >= srcHeight) {
				if (wrapY) {
					cellY = 0;
				} else {
					break;
				}
			}

			offY += cellH;

			if (isTiled && offY >= layerState[layerIdx][CFG_BUFFER_H]) {
				offY = 0;
			}
		}
	}

	// flip coordinate if inverted
	private static final int flipY(int layerIdx, int posY) {
		if (getLayerFlag(layerIdx, FLAG_INVERT)) {
			// Measures Y from the bottom of the map. With a map 320 high and a view 208 high, posY
			// 0 becomes 112.
			return layerState[layerIdx][CFG_MAP_H] - layerGeom[GEOM_HEIGHT] - posY;
		}

		return posY;
	}

	// set layer scroll offset
	static final void setOffset(int layerIdx, int offX, int offY) {
		layerState[layerIdx][CFG_POS_X] = offX;
		// A non-wrapping axis is clamped to 0 through map size minus view size. A map smaller than
		// the view ends up at a negative position.
		layerState[layerIdx][CFG_POS_Y] = flipY(layerIdx, offY);

		if (!getLayerFlag(layerIdx, FLAG_WRAP_X)) {
			if (layerState[layerIdx][CFG_POS_X] < 0) {
				layerState[layerIdx][CFG_POS_X] = 0;
			} else if (layerState[layerIdx][CFG_POS_X] + layerGeom[GEOM_WIDTH] > layerState[layerIdx][CFG_MAP_W]) {
				layerState[layerIdx][CFG_POS_X] = layerState[layerIdx][CFG_MAP_W] - layerGeom[GEOM_WIDTH];
			}
		}

		if (!getLayerFlag(layerIdx, FLAG_WRAP_Y)) {
			if (layerState[layerIdx][CFG_POS_Y] < 0) {
				layerState[layerIdx][CFG_POS_Y] = 0;
			} else if (layerState[layerIdx][CFG_POS_Y] + layerGeom[GEOM_HEIGHT] > layerState[layerIdx][CFG_MAP_H]) {
				layerState[layerIdx][CFG_POS_Y] = layerState[layerIdx][CFG_MAP_H] - layerGeom[GEOM_HEIGHT];
			}
		}
	}

	// get tile ID at grid position
	static final int getTile(int layerIdx, int gridX, int gridY) {
		int offGY = getLayerFlag(layerIdx, FLAG_INVERT) ? layerState[layerIdx][CFG_TILES_H] - 1 - gridY : gridY;

		if (false) {
			return (MathUtil.readShortAt(layerTiles[layerIdx][0], ((offGY * layerState[layerIdx][CFG_TILES_W]) + gridX) << 1)
					& 0xFFFF);
		} else {
			// There is no bounds check: the grid position must lie inside the map, or the array
			// access throws.
			return (layerTiles[layerIdx][0][(offGY * layerState[layerIdx][CFG_TILES_W]) + gridX] & 0xFF);
		}
	}

	// get attribute value at grid position
	static final int getTileAttr(int layerIdx, int gridX, int gridY) {
		int offGY = getLayerFlag(layerIdx, FLAG_INVERT) ? layerState[layerIdx][CFG_TILES_H] - 1 - gridY : gridY;

		// A layer without attribute data reports 0 for every cell.
		if (layerTiles[layerIdx][1] == null)
			return 0;

		return (layerTiles[layerIdx][1][(offGY * layerState[layerIdx][CFG_TILES_W]) + gridX] & 0xFF);
	}

}
