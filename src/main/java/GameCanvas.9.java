import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: track updating, screen shake and clipping, saved-record persistence,
// resource setup and some drawing helpers.
public final class GameCanvas extends FullCanvas implements Runnable
{
	public static Graphics currentGraphics;
	public static Graphics bufferGraphics;
	public static long startTime;
	public static long lastFrameTime;
	public static boolean firstFrame;
	public static boolean needsRepaint;
	public static boolean isShown = false;
	public static int loadProgress;
	public static boolean storageDisabled;
	public static int gameSubState = 0;
	public static int menuCursor;
	public static int menuOffset;
	public static int stateTimer;
	public static int frameCounter;
	public static boolean keyLocked;
	public static int[] raceSettings;
	public static int[] carStats;
	public static int[] carUpgrades;
	public static int[][][] trackTables;
	public static String[] messages;
	public static boolean demoMode;
	public static int[] progressFlags;
	public static boolean tutorialSeen;
	public static boolean vibrationOn;
	public static boolean metricUnits;
	public static int soundLevel;
	public static int cash;
	public static int controlMode;
	public static int cameraMode;
	public static int detailLevel;
	public static int[] unlockMasks;
	public static int raceWins;
	public static int raceCount;
	public static int totalPoints;
	public static int[] bestTimes;
	public static int[] trackMasks;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int raceEndDelay;
	public static int raceEvent;
	public static byte level;
	public static int tunnel_1_dist;
	public static Image screenImage;
	public static byte[] dataBuffer;
	public static String statusText;
	public static Sprite[] sprites;
	public static Image[][] images;
	public static byte[][] imageData;
	public static int[] rgbBuffer;
	public static int[][] palettes;
	public static Layer backLayer;
	public static Layer roadLayer;
	public static Layer carLayer;
	public static Layer hudLayer;
	public static Layer menuLayer;
	public static Layer fxLayer;
	public static Layer textLayer;
	public static int elapsedTime;
	public static boolean paused;
	public static int blockCount;
	public static byte[][] objectDescs;
	public static byte[] objectTypes;
	public static short[] pathGap;
	public static short[] pathNudges;
	public static int[] carBlocks;
	public static Car[] trafficCars;
	public static int blockTag;
	public static boolean paused2;
	public static int loops;
	public static boolean redrawAll = true;
	/**
	 * Pairs per direction: the first scales amplitude and the second advances the phase. Direction
	 * 0 has amplitude 0, so that axis stays still.
	 */
	public static byte[] viewBy = { 0, 1, 4, 6, 6, 6, 6, 8 };
	public static byte offsetX;
	public static byte currKey;
	public static byte lastAction;
	public static short offsetA;
	public static short offsetB;
	public static short offsetC;
	public static short offsetD;
	public static byte translateX = 0;
	public static byte translateY = 0;
	private static boolean constructing;
	public static byte[] prevKeyTimes;
	public static byte[] keyTimes;
	public static int background;
	public static int savedBackground;
	public static boolean hidden;
	public static Random random;
	public static int randomValue;
	public static int eventCounter;
	public static boolean eventPending;
	public static int[][] spawnPositions = new int[12][2];

	// Spawns traffic for the road blocks that the leading car has reached.
	private static void updateTrack()
	{
		// Advances blockTag until it is one past the leading car's block; the second test catches
		// the car having wrapped past block 0. With blockCount 200, car at 5 and blockTag 190, it
		// keeps going through 0 and stops at 6.
		while (carBlocks[0] >= blockTag && carBlocks[0] - blockTag < blockCount / 2 || blockTag - carBlocks[0] > blockCount / 2) {
			// Each wrap to block 0 adds one to level while level <= loops, so level can end at
			// loops + 1, which isRaceFinished treats as done.
			if (blockTag == 0 && level <= loops) {
				level++;
				tunnel_1_dist = 3000;
			}
			short nudge;
			// Only the top four bits of a nudge are compared; the low eleven bits index pathGap
			// and objectTypes. On the last level, markers in the final 50 blocks spawn nothing.
			if (((nudge = pathNudges[blockTag]) & 0xf000) == 24576 && (level != loops || blockTag + 50 < blockCount)) {
				int spawnBlock = blockTag;
				int objIndex = nudge & 0x7ff;
				short objOff = pathGap[objIndex];
				int type = objectTypes[objIndex] & 0xff;
				// rnd(0, 5) gives 0 to 4, so at level 1 four in five of these objects are skipped,
				// at level 3 two in five, and from level 5 none.
				if ((objectDescs[type][2] == 4 || objectDescs[type][2] == 1) && level != loops && rnd(0, 5) >= level) {
					// continue bypasses the advance at the loop's end, so it is repeated here;
					// without it the loop would never leave this block.
					blockTag++;
					if (blockTag == blockCount) {
						blockTag = 0;
					}
					continue;
				}
				// The first inactive car is used. If all are active the marker is dropped, but the
				// block still advances.
				for (int j = 0; j < trafficCars.length; j++) {
					if (!trafficCars[j].active) {
						trafficCars[j].active = true;
						trafficCars[j].subPosition = 0;
						trafficCars[j].speed = 0;
						// One subtraction wraps the target: spawn 190 on a 200-block track gives
						// 10.
						trafficCars[j].targetBlock = spawnBlock + 20;
						if (trafficCars[j].targetBlock >= blockCount) {
							trafficCars[j].targetBlock -= blockCount;
						}
						trafficCars[j].steer = 0;
						trafficCars[j].laneOffset = objOff;
						trafficCars[j].setModel(5 + type);
						trafficCars[j].kind = objectDescs[type][2];
						trafficCars[j].spawnBlock = spawnBlock;
						break;
					}
				}
			} else if ((nudge & 0xf000) == 28672 && level == 2 && raceSettings[2] != 3 && raceSettings[2] != 1) {
				triggerEvent(8);
			}
			blockTag++;
			if (blockTag == blockCount) {
				blockTag = 0;
			}
		}
		// This runs on every call, not only when blockTag moves, so event 7 repeats while
		// carBlocks[10] stays on a marked block.
		int aheadBlock = carBlocks[10];
		if ((pathNudges[aheadBlock] & 0xf000) == 28672 && level == 2 && raceSettings[2] != 3 && raceSettings[2] != 1) {
			triggerEvent(7);
		}
	}

	public static void startShake(int duration, int dirA, int dirB) {
		offsetA = (short) duration;
		// dirA fills bits 0 to 2 and dirB bits 3 to 5. Each must be 0 to 3, because updateShake
		// reads viewBy[dir * 2 + 1] from 8 entries. With both 0, lastAction is 0 and the shake
		// never runs.
		lastAction = (byte) (dirA << 0 | dirB << 3);
		offsetB = 0;
		offsetX = 0;
		currKey = 0;
		offsetC = (short) rnd(0, 127);
		offsetD = (short) rnd(0, 127);
	}

	private static void resetShake() {
		lastAction = 0;
		offsetB = 0;
		offsetX = 0;
		currKey = 0;
		applyTranslate(offsetX, currKey);
	}

	private static void updateShake(int step) {
		if (paused) {
			return;
		}
		if (paused2) {
			return;
		}
		if (lastAction != 0) {
			if (offsetB > offsetA) {
				lastAction = 0;
				return;
			}
			// Phase advance: offsetB 500 gives 128.
			int progress = (offsetB << 8) / 1000;

			// low three bits hold the horizontal direction, the next three the vertical one
			int dirIndexX = (lastAction & 7) >> 0;
			int dirIndexY = (lastAction & 0x38) >> 3;

			int rawX = progress * viewBy[dirIndexX * 2 + 1] + offsetC;
			int rawY = progress * viewBy[dirIndexY * 2 + 1] + offsetD;

			// Masking wraps the phase into 0 to 255 for sinAt.
			int sampleX = rawX & 0xff;
			int sampleY = rawY & 0xff;

			// The whole difference is shifted, so fade falls almost linearly from about 1024:
			// offsetA 400 and offsetB 100 give 299 * 1024 / 400 = 765.
			int fade = (offsetA - 1 - offsetB << 10) / offsetA;

			int mx = viewBy[dirIndexX * 2 + 0] * fade >> 10;
			offsetX = (byte) (sinAt(sampleX) * mx >> 12);

			int my = viewBy[dirIndexY * 2 + 0] * fade >> 10;
			currKey = (byte) (sinAt(sampleY) * my >> 12);

			applyTranslate(offsetX, currKey);
			// Clip coordinates depend on the translation, so this state reapplies its clip after
			// each move.
			if (background == 44) {
				resetClip();
			}
			offsetB += (short) step;
		}
	}

	private static void applyTranslate(int x, int y) {
		// The old offset is undone before the new one is applied. Otherwise successive shakes
		// would accumulate.
		currentGraphics.translate(-translateX, -translateY);
		translateX = (byte) x;
		translateY = (byte) y;
		currentGraphics.translate(translateX, translateY);
	}

	public static void resetClip() {
		setClip(0, 34, 208, 146);
	}

	private static void setClip(int x, int y, int w, int h) {
		// Subtracting the current translation keeps clip rectangles in untranslated screen
		// coordinates.
		currentGraphics.setClip(x - translateX, y - translateY, w, h);
	}

	public static void clipArea(int x, int y, int w, int h) {
		currentGraphics.clipRect(x - translateX, y - translateY, w, h);
	}

	public GameCanvas() {
		// paint returns early while this is set.
		constructing = true;
		Car.raceData = null;
		prevKeyTimes = new byte[15];
		keyTimes = new byte[15];
		background = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		startTime = System.currentTimeMillis();
		firstFrame = true;
		needsRepaint = false;
		tutorialSeen = false;
		elapsedTime = 0;
		paused = false;
		backLayer = new Layer();
		roadLayer = new Layer();
		carLayer = new Layer();
		menuLayer = new Layer();
		hudLayer = new Layer();
		fxLayer = new Layer();
		textLayer = new Layer();
		demoMode = false;
		tutorialSeen = false;
		raceSettings = new int[12];
		carStats = new int[8];
		carUpgrades = new int[8];
		messages = new String[4];
		vibrationOn = true;
		metricUnits = true;
		soundLevel = 1;
		progressFlags = new int[28];
		unlockMasks = new int[9];
		trackMasks = new int[9];
		bestTimes = new int[9];
		cash = 0;
		controlMode = 3;
		cameraMode = 2;
		detailLevel = 2;
		raceWins = 0;
		raceCount = 0;
		totalPoints = 0;
		eventCounter = 0;
		eventPending = false;
		for (int i = 0; i < 9; i++) {
			for (int bit = 0; bit < 4; bit++) {
				// Defaults are overwritten by a successful load: unlockMasks becomes 0x1111111F
				// and trackMasks 0x11111111.
				unlockMasks[i] |= 1 << bit;
			}
			for (int bit = 4; bit < 32; bit += 4) {
				unlockMasks[i] |= 1 << bit;
			}
			bestTimes[i] = 0;
			for (int bit = 0; bit < 32; bit += 4) {
				trackMasks[i] |= 1 << bit;
			}
		}
		loadProgress = 0;
		storageDisabled = false;
		initResources();
		constructing = false;
		// random is created only after initResources, so nothing reached from there may call rnd.
		random = new Random(System.currentTimeMillis());
	}

	public final void showNotify() {
		isShown = true;
		if (hidden) {
			hidden = false;
			needsRepaint = true;
			redrawAll = true;
		}
		if (background == 46) {
			stateTimer = 0;
		}
		run();
	}

	public final void hideNotify() {
		// States 44 and 45 are saved and replaced by 46 with a fresh timer.
		if (background == 44 || background == 45) {
			savedBackground = background;
			background = 46;
			stateTimer = 0;
		}
		hidden = true;
		clearKeyStates();
		flushState();
	}

	public final void resume() {
		if (hidden) {
			hidden = false;
			needsRepaint = true;
			clearKeyStates();
			setFullScreenMode(true);
		}
		run();
	}

	public static final void pause() {
		if (background == 44 || background == 45) {
			savedBackground = background;
			background = 46;
			stateTimer = 0;
		}
		hidden = true;
		clearKeyStates();
		flushState();
	}

	private static void initSpawnPositions() {
		for (int i = 0; i < 12; i++) {
			// Each of the 12 pairs gets x in 0 to 255 and y in 0 to 49.
			spawnPositions[i][0] = rnd(0, 256);
			spawnPositions[i][1] = rnd(0, 50);
		}
	}

	public final void run() {
		setFullScreenMode(true);
		if (!hidden) {
			repaint();
			// Queues run again after the repaint, which forms the frame loop. It stops while
			// hidden and restarts through showNotify or resume.
			Display.getDisplay(cMIDlet.instance).callSerially(this);
			if (background == -1) {
				cMIDlet.instance.destroyApp(true);
			}
		}
	}

	public final void paint(Graphics graphics) {
		if (constructing) {
			return;
		}
		if (hidden) {
			return;
		}
		currentGraphics = graphics;
		refreshState();
		// age the key hold counters; negative values mark a release
		for (byte key = 0; key < 15; key++) {
			prevKeyTimes[key] = keyTimes[key];
			if (keyTimes[key] != 0) {
				if (keyTimes[key] < 0) {
					keyTimes[key] = 0;
				} else if (keyTimes[key] < 126) {
					keyTimes[key]++;
				}
			}
		}
	}

	/**
	 * Returns min to max - 1 when they differ, and max when they are equal.
	 */
	public static final int rnd(int min, int max) {
		if (max != min) {
			randomValue = random.nextInt();
			if (randomValue < 0) {
				randomValue *= -1;
			}
			return min + randomValue % (max - min);
		}
		return max;
	}

	// Saves (save == true) or loads the 131-byte settings record; ints are stored big-endian.
	private static boolean persistRecord(boolean save) {
		if (storageDisabled) {
			return false;
		}
		if (!save) {
			try {
				RecordStore store;
				if ((store = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0) {
					return false;
				}
				byte[] record = store.getRecord(1);
				store.closeRecordStore();
				metricUnits = record[0] != 0;
				soundLevel = record[1];
				vibrationOn = record[2] != 0;
				detailLevel = record[3];
				controlMode = record[4];
				cameraMode = record[5];
				for (int i = 0; i < 9; i++) {
					unlockMasks[i] = record[6 + i * 4 + 3] & 0xff | (record[6 + i * 4 + 2] & 0xff) << 8
							| ((record[6 + i * 4 + 1] & 0xff) << 16 | (record[6 + i * 4] & 0xff) << 24);
				}
				totalPoints = record[45] & 0xff | (record[44] & 0xff) << 8
						| ((record[43] & 0xff) << 16 | (record[42] & 0xff) << 24);
				raceWins = record[49] & 0xff | (record[48] & 0xff) << 8
						| ((record[47] & 0xff) << 16 | (record[46] & 0xff) << 24);
				raceCount = record[53] & 0xff | (record[52] & 0xff) << 8
						| ((record[51] & 0xff) << 16 | (record[50] & 0xff) << 24);
				for (int i = 0; i < 9; i++) {
					bestTimes[i] = record[54 + i * 4 + 3] & 0xff | (record[54 + i * 4 + 2] & 0xff) << 8
							| ((record[54 + i * 4 + 1] & 0xff) << 16 | (record[54 + i * 4] & 0xff) << 24);
				}
				for (int i = 0; i < 9; i++) {
					trackMasks[i] = record[90 + i * 4 + 3] & 0xff | (record[90 + i * 4 + 2] & 0xff) << 8
							| ((record[90 + i * 4 + 1] & 0xff) << 16 | (record[90 + i * 4] & 0xff) << 24);
				}
				cash = record[129] & 0xff | (record[128] & 0xff) << 8
						| ((record[127] & 0xff) << 16 | (record[126] & 0xff) << 24);
				tutorialSeen = record[130] != 0;
			} catch (Exception ex) {
				// Fields assigned before an exception keep their loaded values.
				return false;
			}
		} else {
			try {
				byte[] data = new byte[131];
				RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
				data[0] = (byte) (metricUnits ? 1 : 0);
				data[1] = (byte) soundLevel;
				data[2] = (byte) (vibrationOn ? 1 : 0);
				data[3] = (byte) detailLevel;
				data[4] = (byte) controlMode;
				data[5] = (byte) cameraMode;
				for (int i = 0; i < 9; i++) {
					data[6 + i * 4] = (byte) (unlockMasks[i] >>> 24);
					data[6 + i * 4 + 1] = (byte) (unlockMasks[i] >>> 16 & 0xff);
					data[6 + i * 4 + 2] = (byte) (unlockMasks[i] >>> 8 & 0xff);
					data[6 + i * 4 + 3] = (byte) (unlockMasks[i] & 0xff);
				}
				data[42] = (byte) (totalPoints >>> 24);
				data[43] = (byte) (totalPoints >>> 16 & 0xff);
				data[44] = (byte) (totalPoints >>> 8 & 0xff);
				data[45] = (byte) (totalPoints & 0xff);
				data[46] = (byte) (raceWins >>> 24);
				data[47] = (byte) (raceWins >>> 16 & 0xff);
				data[48] = (byte) (raceWins >>> 8 & 0xff);
				data[49] = (byte) (raceWins & 0xff);
				data[50] = (byte) (raceCount >>> 24);
				data[51] = (byte) (raceCount >>> 16 & 0xff);
				data[52] = (byte) (raceCount >>> 8 & 0xff);
				data[53] = (byte) (raceCount & 0xff);
				for (int i = 0; i < 9; i++) {
					data[54 + i * 4] = (byte) (bestTimes[i] >>> 24);
					data[54 + i * 4 + 1] = (byte) (bestTimes[i] >>> 16 & 0xff);
					data[54 + i * 4 + 2] = (byte) (bestTimes[i] >>> 8 & 0xff);
					data[54 + i * 4 + 3] = (byte) (bestTimes[i] & 0xff);
				}
				for (int i = 0; i < 9; i++) {
					data[90 + i * 4] = (byte) (trackMasks[i] >>> 24);
					data[90 + i * 4 + 1] = (byte) (trackMasks[i] >>> 16 & 0xff);
					data[90 + i * 4 + 2] = (byte) (trackMasks[i] >>> 8 & 0xff);
					data[90 + i * 4 + 3] = (byte) (trackMasks[i] & 0xff);
				}
				data[126] = (byte) (cash >>> 24);
				data[127] = (byte) (cash >>> 16 & 0xff);
				data[128] = (byte) (cash >>> 8 & 0xff);
				data[129] = (byte) (cash & 0xff);
				data[130] = (byte) (tutorialSeen ? 1 : 0);
				// The first save adds the record, which gets id 1 in a fresh store; later saves
				// overwrite id 1.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception ex) {
				return false;
			}
		}
		System.gc();
		return true;
	}

	private static void initResources() {
		images = new Image[112][];
		for (int i = 0; i < 112; i++) {
			images[i] = new Image[4];
		}
		imageData = new byte[112][];
		sprites = new Sprite[39];
		loadFont();
		initSinTable();
	}

	// Draws a 50-pixel bar centred on x, filled in red in proportion to value / max.
	private static void drawBar(int x, int y, int value, int max) {
		x -= 25;
		y--;
		currentGraphics.setColor(0);
		currentGraphics.drawRect(x - 1, y - 1, 51, 3);
		currentGraphics.setColor(4737096);
		fillClippedRect(x, y, 50, 2);
		if (value > 0) {
			currentGraphics.setColor(16711680);
			// Value 30 of max 60 fills 25 of the 50 pixels.
			fillClippedRect(x, y, value * 100 / max / 2, 2);
		}
	}

	// Draws a horizontal strip of the image, wrapping around its right edge.
	private static void drawWrappedImage(Image image, int srcX, int srcY, int x, int y, int w, int h) {
		int height = image.getHeight();
		int width = image.getWidth();
		// Negative widths are brought into range by adding the image width.
		for (; w < 0; w += width) {}
		int firstW = w;
		int secondW = w;
		int drawH = h;
		int startX;
		// The start is reduced modulo the width. Width 100 with srcX + x of 250 starts at 50, and
		// w 80 splits into 50 then 30.
		for (startX = srcX + x; startX >= width; startX -= width) {}
		if (width < startX + w) {
			firstW = width - startX;
			secondW = w - firstW;
		}
		if (height < srcY + h) {
			drawH = height - srcY;
		}
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		drawClippedRegion(image, startX, srcY, firstW, drawH, 0, x, y, 20);
		if (firstW != w) {
			drawClippedRegion(image, 0, srcY, secondW, drawH, 0, x + firstW, y, 20);
		}
	}

	// Converts a mutable image to grey in place, a few rows at a time through rgbBuffer.
	private static void toGrayscale(Image image) {
		// getGraphics requires a mutable image.
		Graphics graphics = image.getGraphics();
		// rgbBuffer must hold at least one row; a result of 0 would stop rowStart advancing. A
		// buffer of 4096 with width 176 gives 23 rows per pass.
		int rowsPerPass = rgbBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();
		int rowEnd = 0;
		for (int rowStart = 0; rowStart < height; rowStart = rowEnd) {
			if ((rowEnd += rowsPerPass) > height) {
				rowEnd = height;
			}
			image.getRGB(rgbBuffer, 0, width, 0, rowStart, width, rowEnd - rowStart);
			for (int px = 0; px < (rowEnd - rowStart) * width; px++) {
				int grey = ((rgbBuffer[px] & 0xff) + (rgbBuffer[px] >> 8 & 0xff) + (rgbBuffer[px] >> 16 & 0xff)) / 3;
				// Alpha is dropped; drawRGB is called without alpha processing.
				rgbBuffer[px] = grey + (grey << 8) + (grey << 16);
			}
			graphics.drawRGB(rgbBuffer, 0, width, 0, rowStart, width, rowEnd - rowStart, false);
		}
	}

	// Converts an internal speed value to the unit selected by metricUnits.
	private static int toDisplaySpeed(int speed) {
		if (speed == 0) {
			return 0;
		}
		int result;
		if (metricUnits) {
			// Speed 2560 shows 36 here, or 22 in the other unit.
			result = (speed * 36 + 18) / 2560;
		} else {
			result = (speed * 22 + 11) / 2560;
		}
		return result;
	}

	// Inserts a space before the last three digits.
	private static String formatThousands(int value) {
		String text;
		String result = text = "" + value;
		if (text.length() > 3) {
			result = text.substring(0, text.length() - 3) + " "
					+ text.substring(text.length() - 3, text.length());
		}
		return result;
	}

	private static boolean isRaceFinished() {
		// This is always true once level exceeds loops.
		if (level <= loops && (Car.raceData[0][4] > 0 || raceEvent != 18)) {
			return false;
		}
		return true;
	}
}
