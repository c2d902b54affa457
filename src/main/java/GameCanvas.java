import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every load and release method works on the shared fields.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable {

    public static Graphics screenGraphics;
    public static Graphics backGraphics;

    public static long lastTime;
    /**
     * This is the timestamp of the frame before lastTime.
     */
    public static long elapsedTime;

    public static int phase = 0;

    public static int cursor;
    /**
     * Holds the paint index, the shop option index or the confirmation kind, depending on the
     * screen.
     */
    public static int frameIndex;
    public static int pageIndex;

    /**
     * Layout: [0] car, [1] track, [2] mode 0 to 3, [3] reward tier, [4..11] chosen option per shop
     * tab, where tab 0 is the paint. renderFrame clears 12 entries.
     */
    public static int[] carState;

    /**
     * Screen stack; pageIndex indexes its top.
     */
    public static int[] backgroundStack;
    public static String[] labels;

    public static Image[] images;

    public static AnimData[] sprites;
    public static Image[][] frameImages;
    public static byte[][] animationData;

    public static AnimPlayer bufferA;
    public static AnimPlayer bufferB;

    public static short[][] glyphIndex;
    public static short[][] collisionData;

    /**
     * The first three are indexed by SPRITE.pak entry and written by setFlag; the last two by
     * ANIM.pak entry, written by addSlot.
     */
    public static boolean[] loadedFlags = null;
    public static boolean[] explored = null;
    public static byte[] flagBytes = null;
    public static boolean[] blocked = null;
    public static AnimPlayer[][] rendererGrid = null;
    public static InputStream resourceStream;
    public static Image loadedImage;
    public static long startTime;
    /**
     * A full-redraw request, cleared at the end of each frame outside the race states.
     */
    public static boolean exitRequested;
    public static int level;
    public static int gravity;
    public static int carIdx;
    public static int mapWidth;
    /**
     * Set when a reward was booked; it tells state 2 to show the results.
     */
    public static boolean isDirty;
    public static boolean vibrationOn;
    /**
     * Running total shown with a $ suffix; race balances are added to it.
     */
    public static int bestScore;
    /**
     * Number of unlocked cars; car indices below it are available.
     */
    public static int damage2;
    /**
     * Number of unlocked tracks.
     */
    public static int unlockedEngines;
    /**
     * Number of unlocked modes.
     */
    public static int carIndex;
    public static int distance;
    public static int bonusA;
    /**
     * Race earnings; halved on each restart and added in full to money at the finish.
     */
    public static int balance;
    public static int lapTime;
    public static int level2;
    public static int bonusTimer;
    public static int timer;
    public static int deathTimer;
    public static int damage;
    public static int fuel;
    /**
     * Label index of the current message (event + 18); 18 means none.
     */
    public static int difficulty;
    /**
     * Above heatLimit the race is over; it counts up to heatLimit + 3.
     */
    public static byte stage;
    /**
     * Milliseconds spent on the finish display.
     */
    public static long gameTicks;
    public static boolean showBonus;
    public static Image backgroundImage;
    public static int[] rgbBuffer;
    public static int[][] frameWidths;
    public static int[][] frameHeights;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int[][] frameIds;
    public static int[][][] framePixels;
    public static AnimPlayer glyphFont;
    public static AnimPlayer carSprite;
    public static AnimPlayer arrowSprite;
    public static AnimPlayer alarmSprite;
    public static AnimPlayer fgRenderer;
    /**
     * Mode 2 points; 6, 8 and 10 are the reward thresholds.
     */
    public static byte pendingPoints;
    public static byte lastPending;
    public static int barTarget;
    public static int transferStep;
    public static int gearCount;
    public static byte[][] arrowIcons;
    public static int bulletCount;
    public static int bulletSpeed;
    public static int altitudeBase;
    public static int enemySpeed;
    public static int horizonY;
    public static int jumpHeight;
    public static int currentSlot;
    public static int playerX;
    public static int playerY;
    public static int playerVx;
    public static int playerVy;
    public static int finishLine;
    public static int carY;
    public static int[] levelParams;
    public static int currentLevel;
    public static Image backgroundImage2;
    public static int cloudX;
    public static int cloudY;
    public static int cloudSpeed;
    public static int carOffsetX;
    public static int carOffsetY;
    /**
     * 路面图片组，按赛道段序号的奇偶选取，组内按宽度排列。
     */
    public static Image[][] imageGrid;
    public static byte[] entryTimers;
    public static byte[] mapDataB;
    public static byte[] mapDataC;
    public static byte[] levelFlags;
    public static byte[][] backgrounds;
    public static byte[] minGoals;
    public static short[][][] spaceMask;
    public static int[] laneBase;
    /**
     * Per track object, the frame triple {anim, frame set, sequence} and an optional second triple
     * {anim, frame set, kind}; the kind becomes the mode of a traffic car drawn as that object.
     */
    public static byte[][] dialogData;
    public static byte[][] dialogText;
    public static int[] objectX;
    public static int[] objectDistance;
    public static int[] objectY;
    public static byte[] buttonBytes;
    public static byte[] objectKinds;
    public static byte[] pointObjectIds;
    public static short[] itemOffsets;
    public static short[] segmentFlags;
    public static int[] objX;
    public static int[] objY;
    public static int[] hitBoxes;
    public static int[] animFrames;
    public static int[] animTimes;
    public static int[] deltaY;
    public static int[] deltaZ;
    public static int[] angles;
    public static short[] objWidths;
    public static short[][] mapGrid;
    public static int[][] gridCounts;
    public static int[] labelX;
    public static int[] labelY;
    public static int[] labelW;
    public static int[] labelH;
    public static int[] bottomY;
    public static int[] labelAlpha;
    public static int[] baseColors;
    public static short[] junctionType;
    public static short[] boxFlag;
    public static int[] columnFlags;
    public static int[] buttonY;
    public static int[] buttonW;
    public static int[] columnTop;
    public static int[] buttonColor;
    /**
     * Camera move targets, indexed by player.stepIndex, for enemySpeed, bulletSpeed and carOffsetY
     * (each shifted left by 8); entry 0 is the resting view.
     */
    public static int[] buttonAlpha;
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static int hitTimer;
    public static int flashTimer;
    public static int frontCarIndex;
    public static int backCarIndex;
    public static int loadCursor;
    public static Animation player;
    public static Animation[] bodies;
    public static boolean endFlag;
    public static Animation enemy;
    public static Animation ambientSky;
    public static Animation[] cloudHandlers;
    public static Animation finishSpriteSet;
    public static Animation[] bridgeHandlers;
    public static int blockTag;
    /**
     * Zero-based finishing place.
     */
    public static byte activeIndex;
    public static byte brakeDirection;
    public static int lastCount;
    /**
     * Milliseconds since the start countdown began.
     */
    public static int comboCount;
    public static boolean nitroReady;
    public static boolean paused2;
    public static int bonusCounter;
    public static int heatLimit;
    /**
     * Two entries per car. Mode 1 shows text 61 plus entry car * 2 + 1; car 2 reads entry 5 = 6,
     * which is text 67.
     */
    public static byte[] gearTable = {0, 1, 1, 0, 2, 6, 3, 4, 4, 3, 5, 7, 6, 2, 7, 8, 8, 7};
    /**
     * Camera move timer in milliseconds; negative when idle.
     */
    public static int barTimer;
    public static int         idleFrameCount;
    public static int         gameState;
    public static int[][][]   shopItemPrices;
    public static int         lastPlayedLevel;
    public static int         selectedCar;
    public static Image[][][] cachedMapTiles;
    public static int         fontColor;
    public static int         lightLevel;
    public static int         fogDensity;
    public static int         fogColor;
    public static int         fogStart;
    public static int         exitY;
    public static int         roadHeight;
    public static int         keyMax;
    public static int         hpMax;
    public static int         highlightColor;
    public static byte        difficulty4;
    public static int         ammo;
    public static int         maxWater;
    public static int         laneStartOffset;
    public static int         electricLaneCount;
    public static int         freeLaneCount;
    public static int         treeCapacity;
    public static int         electricTrees;
    public static int         musicPos;
    public static boolean     isLooped;
    public static short       trackSize;
    public static short       musicPointCount;
    public static int         fps;
    public static int         colorFadeA;
    public static int         colorFadeB;
    public static int         minFrames;
    public static int         junctionDuration;
    public static int         cursorIndex;
    public static int         cursorMax;
    public static int         menuOffset;
    public static int         menuWidth;
    public static int         grassColor;
    public static int         skewX;
    public static int         skewY;
    public static int         buttonPadding;
    public static byte        bodyTotal;

    public static byte[]   CAR_PRICES     = { 15, 16, 25, 22, 9, 16, 11 };
    public static int[]    engineCosts    = { 0, 0, 5000, 60000, 120000, 200000, 300000 };
    /**
     * Per car frame ids, 2 to 4 each. [0] is the body in its paint variant, and [3] and [2] are
     * parts for shop tabs 2 and 3. All are released when the car is left.
     */
    public static byte[][] tileIndexGroups  = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 },
            { 64, 65, 66, 67 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 }, { 83, 84 } };
    /**
     * PLANE_ANGLE is π in 16.16 fixed point (205887 / 65536 ≈ 3.14159). computeSin expects angles
     * in 0..2π and does not fold negative ones.
     */
    public static int PLANE_ANGLE = 205887, HALF_ANGLE = PLANE_ANGLE / 2;
    /**
     * Price of each of the 9 cars; the first three cost nothing.
     */
    public static int carCosts[] =
    { 0, 0, 0, 50000, 150000, 225000, 300000, 400000, 600000 };

    public static int premium[] =
    { 0, 0, 20000, 90000 };
    public static String typeLetters[] =
    { "V", "I", "L" };

    public static int blinkTimer;
    public static int cameraY;
    public static boolean paused;
    public static boolean isLoading = false; 
    public static boolean storageDisabled;
    public static boolean isGameOver;
    public static int[] buttonStates2;
    /**
     * Layout: [0..15] count and amount pairs, [16..20] single amounts with [20] the base reward,
     * and [21] amounts lost on restarts. [22] holds the place, [23] the race total and [24..27]
     * the unlock counts.
     */
    public static int[] achievements;
    public static boolean inIntro;
    /**
     * Per car, the owned options as bit tab * 4 + option; -1 owns them all.
     */
    public static int[] unlockMasks;
    /**
     * Per car, the car-selection arrows that blink; a bit clears when that car is confirmed or
     * left.
     */
    public static int bossHealth;
    /**
     * Per track blink bits, cleared when the track is visited or chosen.
     */
    public static int raceCount;
    /**
     * Per mode blink bits, cleared when the mode is visited.
     */
    public static int totalPoints;
    /**
     * Per car, the shop options drawn blinking; a bit clears when that option is chosen.
     */
    public static int[] bestTimes;
    public static int[] trackMasks;
    public static int elapsed;
    public static int boost;
    public static short[] shortTable;
    public static int maxSpriteWidth;
    public static int minSpriteWidth;
    public static int exitX;
    /**
     * Key states of the frame, copied from keyTimes: frames held, or -1 for a key released since
     * the frame before, which the code takes as a press.
     */
    public static byte[] dataBuffer1;
    public static int screenState;
    /**
     * Milliseconds since the previous frame; race code zeroes it to stop time for the rest of a
     * frame.
     */
    public static int cameraX;
    public static int shownLevel;
    public static int dropCounter;
    public static int cooldown;
    /**
     * Take a snapshot this frame; cleared after drawing.
     */
    public static boolean flag;
    public static short bodyCount;
    public static byte[] readBuffer;
    /**
     * Absolute byte position in the open resource; -1 when none is open.
     */
    public static int saveVersion;
    public static String statusText;
    public static int entryCount;
    public static int[] entryOffsets;
    public static int dataStart;
    public static int[] entrySizes;
    /**
     * Countdown whose fill is measured against 1800. Time runs slower while it is positive.
     */
    public static int barTargetB;
    public static boolean dragging;
    public static int offset;
    public static int offsetRight;
    /**
     * Mode 1 payouts, one per tier chosen in state 20.
     */
    public static int[] rewardLimits = {10000, 20000, 50000};
    public static int lastDistance;
    public static int bonusB;
    public static int bonusC;
    /**
     * Countdown from 4000 driving the level-bar animation; at 0 or below none is running.
     */
    public static int wheelSpeedMultiplier;
    public static int itemCount;
    public static int auxY;
    public static int auxZ;
    public static int cameraOffset;
    public static int horizonY2;
    public static int clipMax;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int gridSize;
    /**
     * Scratch space for writeNumberField, valid only until the next call.
     */
    public static final byte[] keyBuffer = new byte[10];
    public static int lastSegmentStep = 0;
    public static int menuCounter;
    public static boolean musicOn;
    public static boolean inMenu;
    public static int difficulty3;
    public static int countdown;
    /**
     * Set after a snapshot so the image is greyed on the next frame.
     */
    public static boolean hasSave;
    public static int roadDistance;
    public static boolean isRunning;
    public static byte deathReason;
    /**
     * Milliseconds since paused2 was set; the restart comes after 2500.
     */
    public static int stateTimer;
    /**
     * Per track, the offset of its difficulty label from text 80.
     */
    public static byte[] difficultyTable = new byte[]{0, 0, 0, 1, 1, 1, 2};
    /**
     * Mode 0 payouts for places 0, 1 and 2.
     */
    public static int[] rewardAmounts = new int[]{5000, 2500, 1000};
    /**
     * Vertical offsets of the mode descriptions, set in state 9.
     */
    public static byte[] keyHeld = new byte[4];
    public static boolean needsRepaint = true;
    public static boolean soundMuted = false;
    public static boolean fullscreen = false;
    public static int previousScreenMode;
    public static boolean loaded;
    /**
     * Twelve speed-line pairs: [0] the angle and [1] the length offset.
     */
    public static int[][] spawnPositions = new int[12][2];
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int raceEndDelay;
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
	public static byte[] keyTimes;
	public static boolean hidden;
	public static Random random;
	public static int randomValue;
	public static int eventCounter;
	public static boolean eventPending;

    /**
     * Maps the 3 transform bits of an animation part (bit 0 mirror, bit 1 flip) to the Sprite
     * transform constants that drawClippedRegion takes.
     */
    public static int[] transforms = {0, 2, 1, 3, 5, 4, 7, 6};
    // Player volume in percent for each sound level (difficulty3, 0 to 3).
    public static byte[] volumeLevels = {0, 33, 66, 100};

    //加载车
    private static void loadCar(int type, Animation anim, int[] slots, boolean loadModifiers)
    {        
        int i;

        openResource("/CAR.pak");
        seekEntry(type);
        anim.reset(0, 0);
        
        try {
            slots[0] = readUByte();
            slots[1] = readUByte();

            //signed bytes
            for (i = 0; i <= 4; i++) {
                int value = readUByte();

                // Turns the unsigned byte into the range -128..127, so 200 becomes -56. The shift
                // then scales it by 256, giving -14336.
                if (value > 127) {
                    value = -(256 - value);
                }
                anim.offsets[i] = value << 8;
            }

            for (i = 0; i <= 4; i++) {
                int n;
                if (i == 1)
                    n = readUShortLe();
                else
                    n = readUByte() * 2;
                // Adding 18, half of 36, rounds n * 2560 / 36 to the nearest integer; for n = 1
                // this gives (2560 + 18) / 36 = 71.
                anim.speeds[i] = (n * 0xa00 + 18) / 36;
            }

            anim.stats = new short[10];
            anim.stats[0] = (short)(readUByte() * 10);
            anim.stats[1] = (short)(readUByte() * 10);
            anim.stats[2] = (short)(readUByte() * 100);
            anim.stats[3] = (short)(readUByte() * 100);
            anim.stats[4] = (short)readUByte();
            anim.stats[5] = (short)(readUByte() * 10);
            anim.stats[6] = (short)(readUByte() * 10);
            anim.stats[7] = (short)readUByte();
            anim.stats[8] = (short)readUByte();
            anim.stats[9] = (short)readUByte();

            skipBytes(7);
            if (loadModifiers) {
                // These are snapshots of the unmodified values. Every kit percentage is taken from
                // these bases, so several kits add up rather than compound. They must be copied
                // before any applyModifier call.
                short basicStats[] = new short[anim.stats.length];
                System.arraycopy(anim.stats, 0, basicStats, 0, basicStats.length);
                int[] basicOffsets = new int[anim.offsets.length];
                System.arraycopy(anim.offsets, 0, basicOffsets, 0, basicOffsets.length);
                int[] basicSpeeds = new int[anim.speeds.length];
                System.arraycopy(anim.speeds, 0, basicSpeeds, 0, basicSpeeds.length);

                // The 96 bytes skipped here plus the 48 shorts read below make the same 192 bytes
                // skipped in the else branch. This way the gear byte is read from the same offset
                // in both branches.
                skipBytes(96);

                int j;
                short[] modifiers = new short[48];
                for (j = 0; j < modifiers.length; j++) {
                    modifiers[j] = readUShort();
                }

                //套件调整参数: 3 bits type, 13 bits value
                int mIndex = 0;
                int mType;
                int mValue;
                
                mIndex = carState[8] * 3;
                // Each of the four kit groups spans 12 shorts. A group's entries start at offset
                // 2, are 3 shorts apart, and are picked by kit level, so level 2 in group 0 reads
                // modifiers[8]. The top 3 bits (0xE000) give type 0..7 even for a negative short,
                // and the low 13 bits (0x1FFF) give the value. For example, 0x4064 gives type 2,
                // value 100.
                mType = (modifiers[(0 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (modifiers[(0 * 12 + 2) + mIndex] & 8191) >> 0;
                
                // Level 0 means no kit; the entry is still read but not applied.
                if (carState[8] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
                mIndex = carState[9] * 3;
                mType = (modifiers[(1 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (modifiers[(1 * 12 + 2) + mIndex] & 8191) >> 0;
                
                if (carState[9] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
                mIndex = carState[10] * 3;
                mType = (modifiers[(2 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (modifiers[(2 * 12 + 2) + mIndex] & 8191) >> 0;
                
                if (carState[10] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
                mIndex = carState[11] * 3;
                mType = (modifiers[(3 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (modifiers[(3 * 12 + 2) + mIndex] & 8191) >> 0;
                
                if (carState[11] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
            }
            else {                                
                // Must stay equal to 96 plus the 96-byte modifier table, or the gear byte shifts.
                skipBytes(192);
            }
            // Read last. Any exception above is swallowed, so on a short stream the fields not yet
            // read keep their earlier values.
            anim.gear = (byte)readUByte();
        }
        catch (Exception ignored) {
        }

        // When carState[2] is 3 the mirrored flag is left untouched; otherwise only types 2 and 6
        // are mirrored.
        if (carState[2] != 3) {
            anim.mirrored = (type == 2) || (type == 6);
        }
    }

    //根据套件加成
    private static void addPercent(int[] arr, int[] basicArr, int index, int pct)
    {
        // Adds pct percent of the base, truncating toward zero: base 250 at 15 adds 37, and at -15
        // subtracts 37.
        arr[index] += basicArr[index] * pct / 100;
    }

    private static void addPercentShort(short[] arr, short[] basicArr, int index, int pct)
    {
        // The compound assignment narrows the sum back to short without a range check.
        arr[index] += basicArr[index] * pct / 100;
    }

    private static void applyModifier(Animation anim, int type, int value, short[] basicStats, int[] basicOffsets, int[] basicSpeeds)
    {
        // Types 5 to 7, possible with 3 bits, change nothing.
        switch (type) {            
            case 0:
                addPercent(anim.offsets, basicOffsets, 1, value);
                return;
            case 1:
                addPercent(anim.speeds, basicSpeeds, 1, value);
                addPercent(anim.speeds, basicSpeeds, 2, value);
                addPercent(anim.speeds, basicSpeeds, 3, value);
                addPercent(anim.speeds, basicSpeeds, 4, value);
                return;
            case 2:
                addPercent(anim.offsets, basicOffsets, 1, -value);
                addPercentShort(anim.stats, basicStats, 4, value);
                return;            
            case 3:
                addPercent(anim.offsets, basicOffsets, 1, value);
                addPercentShort(anim.stats, basicStats, 4, -value);
                // Unlike the other changes this adds a fixed 10 per point of value, not a
                // percentage.
                anim.stats[2] = (short)(anim.stats[2] + value * 10);
                return;
            case 4: 
                addPercentShort(anim.stats, basicStats, 0, -value);
                addPercentShort(anim.stats, basicStats, 1, -value);
                return;
        }
    }

    //FONT.pak
    private static void loadFont()
    {
        int i;
        int font;

        int chars;
        int maxCharNo;

        glyphIndex = new short[3][];
        collisionData = new short[3][3];
        openResource("/FONT.pak");
        seekEntry(0);

        try {
            for (font = 0; font < 3; font++) {
                chars = readUShortLe();
                maxCharNo = readUShortLe();
                glyphIndex[font] = new short[maxCharNo + 1];

                // letter gap, line height and space width
                for (i = 0; i < 3; i++) {
                    collisionData[font][i] = readUShort();
                }

                //Initialize character-to-glyph index map.
                for (i = 0; i < glyphIndex[font].length; i++) {
                    // -1 marks a character code with no glyph.
                    glyphIndex[font][i] = -1;
                }

                for (i = 0; i < chars; i++) {
                    // Maps a character code to its glyph number, and a repeated code keeps the
                    // later number. A code above maxCharNo throws, and the catch ends loading of
                    // this and all later fonts.
                    glyphIndex[font][readUShortLe()] = (short)i;
                }
            }
        }
        catch (Exception ignored) {
        }

        releaseStream();
    }
    
   private static void loadSpriteGroup(int loadType) {        
        // Cases 12 and 13 decode from animationData filled by cases 0 to 9, so those must run
        // first; a missing entry throws NullPointerException.
        switch (loadType) {                   
            default:
            	return;
            case 0:
                loadPackedData("/SPRITE.pak", 1);
                return;
            case 1:
                loadPackedData("/SPRITE.pak", 2);
                return;
            case 2:
                loadPackedData("/SPRITE.pak", 40);
                return;
            case 3:
                loadPackedData("/SPRITE.pak", 41);
                return;
            case 4:
                loadPackedData("/SPRITE.pak", 43);
                return;
            case 5:
                loadPackedData("/SPRITE.pak", 85);
                return;
            case 6:
                loadPackedData("/SPRITE.pak", 86);
                return;
            case 7:
                loadPackedData("/SPRITE.pak", 87);
                return;
            case 8:
                loadPackedData("/SPRITE.pak", 100);
                return;
            case 9:
                loadPackedData("/SPRITE.pak", 101);
                return;
            case 10:
                sprites[14] = new AnimData(14);
                sprites[15] = new AnimData(15);
                sprites[16] = new AnimData(16);
                sprites[28] = new AnimData(28);
                sprites[29] = new AnimData(29);
                bufferA = new AnimPlayer();
                bufferB = new AnimPlayer();
                return;
            case 11:
                releaseStream();
                System.gc();
                return;                
            case 12:
                buildFrameInPlace(85, 0, 1);
                buildFrameInPlace(86, 0, 1);
                buildFrameInPlace(87, 0, 1);
                buildFrameInPlace(100, 0, 1);
                buildFrameInPlace(101, 0, 1);
                return;
            case 13:
                // Entry 1 is built from its frame block 1, the others from block 0.
                buildFrameInPlace(1, 1, 1);
                buildFrameInPlace(2, 0, 1);
                buildFrameInPlace(43, 0, 1);
                buildFrameInPlace(40, 0, 1);
                buildFrameInPlace(41, 0, 1);
                return;
        }
    }

    //释放图片
    private static void releaseSprites()
    {
        if (bufferA != null)
        {
            bufferA.frameImage = null;
            bufferA.anim = null;
        }

        if (bufferB != null)
        {
            bufferB.frameImage = null;
            bufferB.anim = null;
        }

        bufferA = null;
        bufferB = null;

        // These are the entries cases 12 and 13 build; animationData itself is kept.
        clearFrames(85);
        clearFrames(86);
        clearFrames(87);
        clearFrames(100);
        clearFrames(101);
        clearFrames(1);

        clearFrames(2);
        clearFrames(43);
        clearFrames(40);
        clearFrames(41);

        if (sprites[14] != null) {
            sprites[14].clear();
            sprites[14] = null;
        }

        if (sprites[15] != null) {
            sprites[15].clear();
            sprites[15] = null;
        }

        if (sprites[16] != null) {
            sprites[16].clear();
            sprites[16] = null;
        }

        if (sprites[28] != null) {
            sprites[28].clear();
            sprites[28] = null;
        }

        if (sprites[29] != null) {
            sprites[29].clear();
            sprites[29] = null;
        }

        System.gc();
    }

    //读原始png
    private static Image loadImage(String fileName, int index, int frame, int cacheMode)
    {
        // After four little-endian shorts come headLength head bytes, tailLength tail bytes, then frame
        // blocks of frameLength each. The image is assembled as head, chosen frame, tail. With headLength
        // 100, frameLength 50 and tailLength 20 the buffer is 170 bytes, and frame 2 skips 100 bytes.
        // Returns null on a short read or any exception.
        byte[] buffer;
        int i;

        int headLength;
        int tailLength;
        int frameLength;
        int frames;

        try
        {
            openResource(fileName);
            seekEntry(index);
            headLength = readUShortLe();
            tailLength = readUShortLe();
            frameLength = readUShortLe();
            frames = readUShortLe();
            buffer = new byte[headLength + frameLength + tailLength];

            // Reads follow the stream order: head, tail, skip earlier frames, then the wanted
            // frame.
            if (readBytes(buffer, headLength) != headLength) {
                return null;
            }
            if (readBytesAt(buffer, headLength + frameLength, tailLength) != tailLength) {
                return null;
            }
            if (frame != 0) {
                skipBytes(frame * frameLength);
            }
            if (readBytesAt(buffer, headLength, frameLength) != frameLength) {
                return null;
            }

            Image img = Image.createImage(buffer, 0, headLength + frameLength + tailLength);

            // Bit 0 set with bit 1 clear puts one image in all four slots. Both bits set fill only
            // slot frame, which must be below 4. With bit 0 clear nothing is cached.
            if ((cacheMode & 1) != 0 && (cacheMode & 2) == 0) {
                for (i = 0; i < 4; i++) {
                    frameImages[index][i] = img;
                }
            }
            else if ((cacheMode & 1) != 0 && (cacheMode & 2) != 0) {
                frameImages[index][frame] = img;
            }
            return img;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void loadPackedData(String fileName, int index)
    {
        byte[] buffer = null;

        int headLength;
        int tailLength;
        int frameLength;
        int frames;

        //Layout: frames, headLength, frameLength (16-bit little endian each),
        //then all frame blocks, then headLength bytes, one frame slot, tailLength bytes.

        try {
            openResource(fileName);
            seekEntry(index);

            headLength = readUShortLe();
            tailLength = readUShortLe();
            frameLength = readUShortLe();
            frames = readUShortLe();

            // Holds a 6-byte header, all frame blocks, the head, one empty frame slot, then the
            // tail. buildFrameInPlace copies a chosen frame into the empty slot.
            buffer = new byte[6 + headLength + frameLength + tailLength + frames * frameLength];

            // The header is stored little-endian so the build methods can decode it from the
            // array.
            buffer[0] = (byte)(frames & 0xff);
            buffer[1] = (byte)((frames >> 8) & 0xff);
            buffer[2] = (byte)(headLength & 0xff);
            buffer[3] = (byte)((headLength >> 8) & 0xff);
            buffer[4] = (byte)(frameLength & 0xff);
            buffer[5] = (byte)((frameLength >> 8) & 0xff);

            // A short read returns without storing. An exception still stores the partly filled
            // buffer, or null if the buffer was never allocated.
            if (readBytesAt(buffer, 6 + frames * frameLength, headLength) != headLength) {
                return;
            }
            if (readBytesAt(buffer, 6 + frames * frameLength + headLength + frameLength, tailLength) != tailLength) {
                return;
            }
            if (readBytesAt(buffer, 6, frames * frameLength) != frames * frameLength) {
                return;
            }
        }
        catch (Exception e) {
        }
        animationData[index] = buffer;
    }

    //combine body data with a frame block taken from another entry
    private static Image buildFrame(int bodyIndex, int wheelIndex, int wheelFrame, int cacheMode)
    {
        // Builds a new array of head, frame wheelFrame of wheelIndex, and tail, leaving bodyData
        // untouched. Here frameLength is this entry's frame size and wheelFrameLength the other entry's, so the
        // result is the body's head, slot and tail with the slot resized by wheelFrameLength - frameLength.
        byte[] bodyData = animationData[bodyIndex];

        int frames = (bodyData[0] & 0xff) | ((bodyData[1] & 0xff) << 8);
        int headLength = (bodyData[2] & 0xff) | ((bodyData[3] & 0xff) << 8);
        int frameLength = (bodyData[4] & 0xff) | ((bodyData[5] & 0xff) << 8);
        byte[] wheelData = animationData[wheelIndex];

        int wheelFrameLength = (wheelData[4] & 0xff) | ((wheelData[5] & 0xff) << 8);
        int i = 6 + frames * frameLength;

        byte[] data = new byte[bodyData.length - i + (wheelFrameLength - frameLength)];

        System.arraycopy(bodyData, i, data, 0, headLength);
        System.arraycopy(wheelData, 6 + wheelFrame * wheelFrameLength, data, headLength, wheelFrameLength);
        System.arraycopy(bodyData, i + headLength + frameLength, data, headLength + wheelFrameLength, (bodyData.length - (i + headLength + frameLength)));

        Image carImg = Image.createImage(data, 0, data.length);
        // With both bits set, only slot 0 is filled.
        if ((cacheMode & 1) != 0 && (cacheMode & 2) == 0) {
            for (i = 0; i < 4; i++)
            {
                frameImages[bodyIndex][i] = carImg;
            }
        }
        else if ((cacheMode & 1) != 0 && (cacheMode & 2) != 0) {
            frameImages[bodyIndex][0] = carImg;
        }
        return carImg;
    }

    private static Image buildFrameInPlace(int bodyIndex, int frame, int cacheMode)
    {
        // Copies the given frame block into the empty slot after the head and decodes straight
        // from bodyData. No new array is made, but the slot is overwritten on each call. With 3
        // frames of 50 bytes, block 1 starts at 56 and the image data at 156. Returns null when
        // the image was cached, and the image only when bit 0 is clear.
        byte[] bodyData = animationData[bodyIndex];

        int frames = (bodyData[0] & 0xff) | ((bodyData[1] & 0xff) << 8);
        int headLength = (bodyData[2] & 0xff) | ((bodyData[3] & 0xff) << 8);
        int frameLength = (bodyData[4] & 0xff) | ((bodyData[5] & 0xff) << 8);
        int src = 6 + frameLength * frame;
        int dest = 6 + frames * frameLength;

        System.arraycopy(bodyData, src, bodyData, dest + headLength, frameLength);
        Image img = Image.createImage(bodyData, dest, (bodyData.length - dest));

        if ((cacheMode & 1) != 0 && (cacheMode & 2) == 0) {
            int i;
            for (i = 0; i < 4; i++) {
                frameImages[bodyIndex][i] = img;
            }
            img = null;
        }
        else if ((cacheMode & 1) != 0 && (cacheMode & 2) != 0) {
            frameImages[bodyIndex][frame] = img;
            img = null;
        }
        return img;
    }

    private static void clearFrames(int n)
    {
        for (int i = 0; i < 4; i++) {
            frameImages[n][i] = null;
        }
    }

    //读texture
    private static byte[] decodeBitmap(int index)
    {
        // Only seeks, so the caller must already have the resource open. Output is 2 size bytes, a
        // 768-byte palette of 256 RGB triples, then height rows of width bytes. Returns null on
        // any exception.
        int i;

        int v1;
        int v2;

        int v3;
        int extraSkip;

        int blankColors;
        int colors;

        int height;
        int width;

        int flags;
        int rowPos;

        byte[] buffer = null;
        seekEntry(index);

        try {
            extraSkip = readUByte();
            readUByte();
            readUByte();
            blankColors = readUShortLe();
            colors = readUShortLe();
            readUByte();
            skipBytes(4);
            height = readUShortLe();
            width = readUShortLe();
            readUByte();

            flags = readUByte();

            if (extraSkip != 0) {
                skipBytes(extraSkip);
            }

            buffer = new byte[2 + 768 + height * width];

            i = 0;
            // Only the low byte of each size is stored, so sizes above 255 wrap.
            buffer[i++] = (byte)(height & 0xff);
            buffer[i++] = (byte)(width & 0xff);

            // blankColors zero entries come first, then colors read entries. Together they must not
            // exceed 256, or they run into the pixel area.
            while (blankColors != 0) {
                blankColors--;
                buffer[i++] = (byte)(0 & 0xff);
                buffer[i++] = (byte)(0 & 0xff);
                buffer[i++] = (byte)(0 & 0xff);
            }

            while (colors != 0) {
                colors--;
                v1 = readUByte();
                v2 = readUByte();
                v3 = readUByte();
                // The source order v1, v2, v3 is stored reversed.
                buffer[i++] = (byte)v3;
                buffer[i++] = (byte)v2;
                buffer[i++] = (byte)v1;
            }

            //bit 0x20 set: rows stored top-down, otherwise bottom-up
            if ((32 & flags) == 0)
                rowPos = 2 + 768 + ((height - 1) * width);
            else
                rowPos = 2 + 768;

            // When stored bottom-up with height 4 and width 10, the first row lands at 800 and
            // each next one 10 bytes lower.
            while (height != 0) {
                height--;
                readBytesAt(buffer, rowPos, width);
                if ((32 & flags) == 0)
                    rowPos -= width;
                else
                    rowPos += width;
            }
        }
        catch (Exception e) {
            buffer = null;
        }
        return buffer;
    }

    private static void setFlag(int set, boolean builtLater, int variant)
    {
        // The first write wins and later calls for the same index are ignored. A boolean flag
        // stores 255 in flagBytes.
        if (!loadedFlags[set]) {
            loadedFlags[set] = true;
            explored[set] = builtLater;
            if (!builtLater)
                flagBytes[set] = (byte)variant;
            else
                flagBytes[set] = (byte)255;
        }
    }
    
    private static void addSlot(int anim, AnimPlayer animPlayer)
    {
        // The four-slot row is allocated on first use, and animNeeded records that it exists.
        if (!blocked[anim]) {
            rendererGrid[anim] = new AnimPlayer[4];
            blocked[anim] = true;
        }

        int i;
        // Finds the first free slot; a fifth player for the same index throws
        // ArrayIndexOutOfBoundsException.
        for (i = 0; i < 4 && rendererGrid[anim][i] != null; i++) {
        }

        rendererGrid[anim][i] = animPlayer;
    }

    // Performs one step of the staged loading sequence; returns false once loading is done.
    private static boolean loadStep(int step) {
        // Steps run in increasing order. Later steps rely on the arrays made in step 2, the level
        // loaded in step 3 and the animations created in step 11.
        switch (step) {
            case 1:
                arrowIcons = loadTextData(2);
                break;
            case 2:
                objX = new int[20];
                objY = new int[20];
                hitBoxes = new int[20];
                animFrames = new int[20];
                animTimes = new int[20];
                deltaY = new int[20];
                deltaZ = new int[20];
                angles = new int[20];
                objWidths = new short[20];
                mapGrid = new short[20][10];
                gridCounts = new int[20][10];
                labelX = new int[20];
                labelY = new int[20];
                labelW = new int[20];
                bottomY = new int[20];
                labelH = new int[20];
                labelAlpha = new int[20];
                columnFlags = new int[20];
                buttonY = new int[20];
                buttonW = new int[20];
                columnTop = new int[20];
                buttonColor = new int[20];
                backgroundImage = Image.createImage(70, 60);
                // The flag arrays hold 112 entries, matching the per-entry passes of steps 12 and
                // 13. animNeeded and rendererGrid hold 39, matching the loop in step 14.
                loadedFlags = new boolean[112];
                flagBytes = new byte[112];
                explored = new boolean[112];
                blocked = new boolean[39];
                rendererGrid = new AnimPlayer[39][];
                bulletCount = 128;
                bulletSpeed = 32768;
                altitudeBase = 1100;
                // Shifted by 8, i.e. multiplied by 256: 1100 << 8 = 281600.
                enemySpeed = altitudeBase << 8;
                carOffsetX = 0;
                carOffsetY = 0;
                isDirty = false;
                break;
            case 3:
                loadTrackData(carState[1]);
                currentLevel = levelParams[0];
                break;
            case 4:
                setFlag(levelParams[0], false, 0);
                break;
            case 5:
                backgrounds = new byte[2][];
                // The stream opened here stays open into step 6, which decodes the second bitmap
                // and releases it, so steps 5 and 6 must run back to back and in this order.
                openResource("/ROAD.pak");
                backgrounds[0] = decodeBitmap(levelParams[1]);
                break;
            case 6:
                backgrounds[1] = decodeBitmap(levelParams[2]);
                releaseStream();
                break;
            case 7:
                loadCarImages();
                break;
            case 8:
                loadDialogFrames(false);
                break;
            case 9:
                setFlag(85, false, 0);
                setFlag(86, false, 0);
                break;
            case 10:
                setFlag(101, false, 0);
                setFlag(102, false, 0);
                setFlag(102, false, 0);
                addSlot(29, null);
                addSlot(30, bufferA);
                addSlot(30, bufferB);
                addSlot(30, arrowSprite);
                break;
            case 11: {
                int[] slots = new int[2];
                player = new Animation(0, 5);
                // In mode 3 the player is always loaded as car 9, and the slot pair used below
                // comes from car 0 instead of the chosen car.
                if (carState[2] == 3) {
                    loadCar(9, player, slots, false);
                } else {
                    loadCar(carState[0], player, slots, true);
                }
                player.speed = 0;
                player.slot = 0;
                if (carState[2] == 3) {
                    int[] baseSlots = new int[2];
                    loadCar(0, player, baseSlots, true);
                    hitTimer = baseSlots[0];
                    flashTimer = baseSlots[1];
                    setFlag(hitTimer, true, -1);
                    addSlot(flashTimer, null);
                    setFlag(97, false, 0);
                    addSlot(25, player.parts[0]);
                } else {
                    hitTimer = slots[0];
                    flashTimer = slots[1];
                    setFlag(hitTimer, true, -1);
                    addSlot(flashTimer, player.parts[0]);
                }
                addSlot(14, player.parts[1]);
                addSlot(15, player.parts[2]);
                addSlot(15, player.parts[4]);
                // n is the first of the car's four part sets, e.g. car 2 gives sets 20 to 23. A
                // nonzero carState[5] marks set n + carState[5] - 1, carState[6] marks n + 3 and
                // carState[7] marks n + 2. Step 16 builds and composites them.
                int n = 12 + carState[0] * 4;
                int part;
                if ((part = carState[5]) > 0) {
                    setFlag(n + part - 1, true, -1);
                }
                part = carState[6];
                if (part > 0) {
                    setFlag(n + 3, true, -1);
                }
                if ((part = carState[7]) > 0) {
                    setFlag(n + 2, true, -1);
                }
                bridgeHandlers = new Animation[6];
                for (int i = 0; i < 6; i++) {
                    bridgeHandlers[i] = new Animation(4, 0);
                }
                setFlag(99, true, -1);
                addSlot(27, null);
                bodies = new Animation[1];
                for (int i = 0; i < 1; i++) {
                    bodies[i] = new Animation(2, 0);
                    bodies[i].scores = new short[10];
                    bodies[i].scores[5] = 250;
                    bodies[i].scores[6] = 350;
                }
                n = carState[0];
                if (carState[2] == 1) {
                    // In mode 1 the cloud handlers use the car found at gearTable[car * 2 + 1];
                    // for car 2 that is gearTable[5] = 6.
                    n = gearTable[n * 2 + 1];
                }
                if (carState[2] == 3) {
                    n = 0;
                }
                cloudHandlers = new Animation[2];
                for (int i = 0; i < 2; i++) {
                    cloudHandlers[i] = new Animation(1, 1);
                    loadCar(n, cloudHandlers[i], slots, false);
                }
                // Modes 1 and 3 keep the slot pair written by the last cloud handler's loadCar.
                // Step 15 then builds frames from these instead of from hitTimer.
                if (carState[2] == 1 || carState[2] == 3) {
                    frontCarIndex = slots[0];
                    backCarIndex = slots[1];
                    setFlag(frontCarIndex, true, -1);
                    addSlot(backCarIndex, null);
                }

                enemy = new Animation(3, 2);
                loadCar(9, enemy, slots, false);
                // Flag 97 and slot 25 are set exactly once: from the player in mode 3, from the
                // enemy otherwise.
                if (carState[2] != 3) {
                    setFlag(97, false, 0);
                    addSlot(25, enemy.parts[0]);
                }

                ambientSky = new Animation(5, 1);
                setFlag(98, false, 0);
                addSlot(26, ambientSky.parts[0]);
                addSlot(14, fgRenderer);

                finishSpriteSet = new Animation(6, 0);
                finishSpriteSet.scores = new short[10];
                finishSpriteSet.scores[5] = 500;
                finishSpriteSet.scores[6] = 350;
                setFlag(111, true, -1);
                addSlot(38, null);

                System.gc();
                // Steps 12 and 13 both walk the entries from loadCursor, so it must start at 0.
                loadCursor = 0;
                break;
            }
            case 12: {
                int index = loadCursor;
                if (loadedFlags[index]) {
                    loadPackedData("/SPRITE.pak", index);
                }
                // Each call handles one of the 112 entries. stepCounter is stepped back on every call
                // but the last, so this case repeats once per entry. The sprite stream is released
                // only after the last entry.
                if (++loadCursor >= 112) {
                    loadCursor = 0;
                    releaseStream();
                } else {
                    level--;
                }
                break;
            }
            case 13: {
                int index = loadCursor;
                byte variant;
                if (loadedFlags[index]) {
                    if (!explored[index]) {
                        // Only sets that were loaded, are not in frameSetBuiltLater and have a
                        // non-negative variant in flagBytes are built here. Their raw data is
                        // dropped right after building to keep peak memory low.
                        if ((variant = flagBytes[index]) >= 0) {
                            buildFrameInPlace(index, variant, 1);
                            animationData[index] = null;
                            System.gc();
                        }
                    }
                }
                if (++loadCursor >= 112) {
                    loadCursor = 0;
                } else {
                    level--;
                }
                break;
            }
            case 14:
                for (int n = 0; n < 39; n++) {
                    if (blocked[n]) {
                        sprites[n] = new AnimData(n);
                        for (int i = 0; i < 4; i++) {
                            // rendererGrid[n] must hold at least four entries for every needed
                            // entry. Null entries are skipped.
                            if (rendererGrid[n][i] != null) {
                                rendererGrid[n][i].anim = sprites[n];
                                rendererGrid[n][i].paletteIndex = 0;
                            }
                        }
                    }
                }
                releaseStream();
                System.gc();
                break;
            case 15: {
                // Pick a variant that differs from the current one.
                int n;
                // The loop exits only on a value different from carState[4], so rnd(0,
                // player.gear) must be able to return some other value. n is used only in the
                // else branch.
                for (n = carState[4]; n == carState[4]; n = rnd(0, player.gear)) {}
                int[] enemyVariants = new int[3];
                enemyVariants[0] = 7;
                enemyVariants[1] = 6;
                enemyVariants[2] = 30;
                if (carState[2] == 1 || carState[2] == 3) {
                    buildFrameInPlace(frontCarIndex, 0, 1);
                    loadFrames(1, backCarIndex, frontCarIndex, enemyVariants);
                    for (int i = 0; i < 2; i++) {
                        cloudHandlers[i].setSequence(1);
                    }
                    clearFrames(frontCarIndex);
                    System.gc();
                } else {
                    buildFrameInPlace(hitTimer, n, 1);
                    loadFrames(1, flashTimer, hitTimer, enemyVariants);
                    for (int i = 0; i < 2; i++) {
                        cloudHandlers[i].setSequence(1);
                    }
                    clearFrames(hitTimer);
                    System.gc();
                }
                break;
            }
            case 16:
                if (carState[2] == 3) {
                    buildFrameInPlace(hitTimer, 0, 1);
                } else {
                    // Composite the car parts on a magenta background, then make the magenta transparent.
                    buildFrameInPlace(hitTimer, carState[4], 1);
                    int width = frameImages[hitTimer][0].getWidth();
                    int height = frameImages[hitTimer][0].getHeight();
                    Image image = Image.createImage(width, height);
                    Graphics savedGraphics = screenGraphics;
                    // screenGraphics points at the offscreen image while the parts are composited.
                    // The saved context in savedGraphics is restored at the end of this branch, so nothing
                    // in between may leave the branch early.
                    screenGraphics = image.getGraphics();
                    screenGraphics.setColor(16711935);
                    fillClippedRect(0, 0, width, height);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so every part is drawn
                    // with its top-left corner at the image origin.
                    drawImage(frameImages[hitTimer][0], 0, 0, 20);
                    clearFrames(hitTimer);

                    System.gc();

                    // Parts are painted in the order n + 2, n + 3, then the carState[5] part, so
                    // each later part covers the earlier ones. Each part's raw data is freed as
                    // soon as it is drawn.
                    int n = 12 + carState[0] * 4;

                    int n2;
                    if ((n2 = carState[7]) > 0) {
                        int part = n + 2;
                        buildFrameInPlace(part, n2 - 1, 1);
                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrames(part);
                        animationData[part] = null;
                        System.gc();
                    }

                    if ((n2 = carState[6]) > 0) {
                        int part = n + 3;
                        buildFrameInPlace(part, n2 - 1, 1);
                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrames(part);
                        animationData[part] = null;
                        System.gc();
                    }

                    if ((n2 = carState[5]) > 0) {
                        int part = n + n2 - 1;
                        // Unlike the other two parts, this one is built as an overlay tied to
                        // hitTimer and carState[4], so it follows the chosen body variant.
                        buildFrame(part, hitTimer, carState[4], 1);
                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrames(part);
                        animationData[part] = null;
                        System.gc();
                    }

                    // The pixels are read back only after every part is drawn. This takes width *
                    // height ints at once, e.g. 4800 for an 80 x 60 frame.
                    int[] pixels = new int[width * height];
                    image.getRGB(pixels, 0, width, 0, 0, width, height);
                    System.gc();

                    // displayColor gives the colour the device actually stores for the key, so
                    // the match still works on screens with fewer colour bits. Only the low 24
                    // bits are compared because getRGB fills in the alpha byte.
                    int keyColor = displayColor();
                    int k = width * height;
                    for (int k2 = 0; k2 < k; k2++) {
                        // 16777215 is 0x00FFFFFF. Its alpha byte is zero, so with processAlpha set
                        // to true in createRGBImage these pixels become fully transparent.
                        if ((pixels[k2] & 0xFFFFFF) == keyColor) pixels[k2] = 16777215;
                    }
                    frameImages[hitTimer][0] = Image.createRGBImage(pixels, width, height, true);
                    screenGraphics = savedGraphics;
                    System.gc();
                }

                // Both branches drop the raw data for hitTimer. From here on only
                // frameImages[hitTimer] is used.
                animationData[hitTimer] = null;
                break;
            case 17:
                loadDialogFrames(true);
                break;
            case 18: {
                buildFrameInPlace(111, 0, 1);
                int[] finishVariants = new int[1];
                finishVariants[0] = 0;
                // Set 111 and slot 38 are the ones marked for the finish sprites in step 11.
                loadFrames(4, 38, 111, finishVariants);

                finishSpriteSet.setSequence(4);

                clearFrames(111);
                animationData[111] = null;
                System.gc();
                break;
            }
            case 19: {
                int[] sequences;
                (sequences = new int[2])[0] = 2;
                sequences[1] = 19;
                loadFrames(0, 14, 85, sequences);
                buildFrameInPlace(99, 0, 1);

                int[] bodySequences;
                (bodySequences = new int[2])[0] = 1;
                bodySequences[1] = 0;
                // Set 99 and slot 27 are the ones marked for the bodies in step 11.
                loadFrames(2, 27, 99, bodySequences);

                for (int n = 0; n < 1; n++) {
                    bodies[n].setSequence(2);
                }
                animationData[99] = null;
                clearFrames(99);
                System.gc();
                System.gc();
                break;
            }
            case 20: {
                int maxArea = 0;
                int width;
                int height;
                // Sets that were never loaded are null and are skipped.
                for (int set = 0; set < framePixels.length; set++) {
                    if (framePixels[set] != null) {
                        for (int frame = 0; frame < framePixels[set].length; frame++) {
                            width = frameWidths[set][frame];
                            height = frameHeights[set][frame];
                            if (width * height > maxArea) {
                                maxArea = width * height;
                            }
                        }
                    }
                }
                if (maxArea != 0) {
                    // A single rgbBuffer sized for the largest frame is shared by all sets. For
                    // example, frames of 40 x 30 and 64 x 16 give 1200 ints. If no frame has any
                    // area, rgbBuffer keeps its previous value.
                    rgbBuffer = new int[maxArea];
                }
                break;
            }
            case 21:
                backgroundImage2 = frameImages[currentLevel][0];
                cloudSpeed = backgroundImage2.getHeight();
                horizonY = 0;
                jumpHeight = 0;
                currentSlot = 0;
                playerX = 360;
                playerY = 0;
                // playerVx and playerVy copy currentSlot and playerX, so they get 0 and 360 only
                // because those are assigned just above.
                playerVx = currentSlot;
                playerVy = playerX;
                cloudX = 0;
                cloudY = 58;
                finishLine = 500;
                carY = 116;

                activeIndex = -1;
                brakeDirection = -1;
                lastCount = -1;
                distance = 0;
                bonusTimer = 0;
                timer = 0;
                bonusA = 0;
                level2 = 2;
                barTimer = 0;
                balance = 0;
                stage = 0;
                comboCount = 0;

                if (carState[2] == 0 && vibrationOn) {
                    nitroReady = true;
                } else {
                    nitroReady = false;
                }
                paused2 = false;
                // This replaces the 0 set above with the position of the player created in step
                // 11.
                playerY = player.y;
                pendingPoints = 0;
                lastPending = 0;
                difficulty = 18;
                fuel = 0;
                barTarget = 0;
                transferStep = 0;
                gearCount = 0;
                alarmSprite.anim = sprites[29];
                alarmSprite.finished = true;
                endFlag = true;
                blockTag = 0;
                Animation.reset();
                initSpawnPositions();
                gameTicks = 0L;
                heatLimit = 3;
                // Mode 1 gets 2 laps and a bonusCounter of 20. Mode 3 gets a balance of 10000 and
                // a level2 of 8. Other modes keep 3 laps and a level2 of 2.
                if (carState[2] == 1) {
                    bonusCounter = 20;
                    heatLimit = 2;
                } else if (carState[2] == 3) {
                    balance = 10000;
                    level2 = 8;
                }
                // This chained assignment overwrites the zeros given to fastDriveTime and slowDriveTime
                // above, so all four start at 1000.
                damage = deathTimer = timer = bonusTimer = 1000;
                showBonus = false;
                break;
            case 22:
                flushState();
                stopMusic(4);
                playSound(7);
                break;
            case 23:
                if (animationData != null) {
                    for (int i = 0; i < animationData.length; i++) {
                        animationData[i] = null;
                    }
                }
                exitRequested = true;
                // Returning false ends the loading sequence. This is the only case that does so.
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Drops every level resource so it can be garbage collected. Each array and object is checked
     * for null before its elements are touched.
     */
    private static void releaseResources() {
        levelParams = null;
        backgroundImage = null;
        loadedFlags = null;
        flagBytes = null;
        explored = null;
        blocked = null;
        if (rendererGrid != null) {
            for (int i = 0; i < rendererGrid.length; i++) {
                rendererGrid[i] = null;
            }
            rendererGrid = null;
        }
        objX = null;
        objY = null;
        hitBoxes = null;
        animFrames = null;
        animTimes = null;
        deltaY = null;
        deltaZ = null;
        angles = null;
        objWidths = null;
        if (mapGrid != null) {
            for (int i = 0; i < mapGrid.length; i++) {
                mapGrid[i] = null;
            }
            mapGrid = null;
        }
        if (gridCounts != null) {
            for (int i = 0; i < gridCounts.length; i++) {
                gridCounts[i] = null;
            }
            gridCounts = null;
        }
        labelX = null;
        labelY = null;
        labelW = null;
        bottomY = null;
        labelH = null;
        labelAlpha = null;
        columnFlags = null;
        buttonY = null;
        buttonW = null;
        columnTop = null;
        buttonColor = null;
        backgroundImage2 = null;
        mapDataB = null;
        mapDataC = null;
        levelFlags = null;
        entryTimers = null;
        baseColors = null;
        junctionType = null;
        boxFlag = null;
        objectX = null;
        objectDistance = null;
        objectY = null;
        buttonBytes = null;
        objectKinds = null;
        if (dialogData != null) {
            for (int i = 0; i < dialogData.length; i++) {
                dialogData[i] = null;
            }
            dialogData = null;
        }
        if (dialogText != null) {
            for (int i = 0; i < dialogText.length; i++) {
                dialogText[i] = null;
            }
            dialogText = null;
        }
        pointObjectIds = null;
        itemOffsets = null;
        segmentFlags = null;
        if (imageGrid != null) {
            for (int i = 0; i < imageGrid.length; i++) {
                if (imageGrid[i] != null) {
                    for (int j = 0; j < imageGrid[i].length; j++) {
                        imageGrid[i][j] = null;
                    }
                }
                imageGrid[i] = null;
            }
            imageGrid = null;
        }
        laneBase = null;
        minGoals = null;
        if (spaceMask != null) {
            for (int i = 0; i < spaceMask.length; i++) {
                if (spaceMask[i] != null) {
                    for (int j = 0; j < spaceMask[i].length; j++) {
                        spaceMask[i][j] = null;
                    }
                    spaceMask[i] = null;
                }
            }
            spaceMask = null;
        }
        buttonAlpha = null;
        buttonIds = null;
        buttonStates = null;
        // The shared AnimPlayer objects themselves are kept. Only their frame data and AnimData
        // links are cleared.
        if (glyphFont != null) {
            glyphFont.frameImage = null;
            glyphFont.anim = null;
        }
        if (carSprite != null) {
            carSprite.frameImage = null;
            carSprite.anim = null;
        }
        if (bufferA != null) {
            bufferA.frameImage = null;
            bufferA.anim = null;
        }
        if (bufferB != null) {
            bufferB.frameImage = null;
            bufferB.anim = null;
        }
        if (arrowSprite != null) {
            arrowSprite.frameImage = null;
            arrowSprite.anim = null;
        }
        if (alarmSprite != null) {
            alarmSprite.frameImage = null;
            alarmSprite.anim = null;
        }
        if (fgRenderer != null) {
            fgRenderer.frameImage = null;
            fgRenderer.anim = null;
        }
        rgbBuffer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (finishSpriteSet != null) {
            finishSpriteSet.release();
            finishSpriteSet = null;
        }
        if (ambientSky != null) {
            ambientSky.release();
            ambientSky = null;
        }
        if (enemy != null) {
            enemy.release();
            enemy = null;
        }
        if (bodies != null) {
            for (int i = 0; i < bodies.length; i++) {
                if (bodies[i] != null) {
                    bodies[i].release();
                    bodies[i] = null;
                }
            }
            bodies = null;
        }
        if (cloudHandlers != null) {
            for (int i = 0; i < cloudHandlers.length; i++) {
                if (cloudHandlers[i] != null) {
                    cloudHandlers[i].release();
                    cloudHandlers[i] = null;
                }
            }
            cloudHandlers = null;
        }
        if (bridgeHandlers != null) {
            for (int i = 0; i < bridgeHandlers.length; i++) {
                if (bridgeHandlers[i] != null) {
                    bridgeHandlers[i].release();
                    bridgeHandlers[i] = null;
                }
            }
            bridgeHandlers = null;
        }
        if (Animation.pathTables != null) {
            for (int i = 0; i < Animation.pathTables.length; i++) {
                Animation.pathTables[i] = null;
            }
            Animation.pathTables = null;
        }
        if (framePixels != null) {
            for (int i = 0; i < framePixels.length; i++) {
                if (framePixels[i] != null) {
                    for (int j = 0; j < framePixels[i].length; j++) {
                        framePixels[i][j] = null;
                    }
                    framePixels[i] = null;
                }
            }
            framePixels = null;
        }
        if (frameWidths != null) {
            for (int i = 0; i < frameWidths.length; i++) {
                frameWidths[i] = null;
            }
            frameWidths = null;
        }
        if (frameHeights != null) {
            for (int i = 0; i < frameHeights.length; i++) {
                frameHeights[i] = null;
            }
            frameHeights = null;
        }
        if (frameOffsetX != null) {
            for (int i = 0; i < frameOffsetX.length; i++) {
                frameOffsetX[i] = null;
            }
            frameOffsetX = null;
        }
        if (frameOffsetY != null) {
            for (int i = 0; i < frameOffsetY.length; i++) {
                frameOffsetY[i] = null;
            }
            frameOffsetY = null;
        }
        if (frameIds != null) {
            for (int i = 0; i < frameIds.length; i++) {
                frameIds[i] = null;
            }
            frameIds = null;
        }
        // Sprite 0 and frame set 40 are kept.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && i != 0) {
                    sprites[i].clear();
                    sprites[i] = null;
                }
            }
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null && i != 40) {
                    clearFrames(i);
                }
            }
        }
        releaseImages();
        if (animationData != null) {
            for (int i = 0; i < animationData.length; i++) {
                animationData[i] = null;
            }
        }
        // All references are cleared before this collection, so the memory of the freed level can
        // be reclaimed.
        System.gc();
    }

    private static void loadStage(int stage, boolean dataReady) {
        int i;
        switch (stage) {
        case 0:
            loadPackedData("/SPRITE.pak", 1);
            break;
        case 1:
            loadPackedData("/SPRITE.pak", 2);
            loadPackedData("/SPRITE.pak", 3);
            break;
        case 2:
            for (i = 0; i < 7; i++) loadPackedData("/SPRITE.pak", 4 + i);
            break;
        case 3:
            loadPackedData("/SPRITE.pak", 40);
            break;
        case 4:
            loadPackedData("/SPRITE.pak", 41);
            break;
        case 5:
            loadPackedData("/SPRITE.pak", 42);
            break;
        case 6:
            loadPackedData("/SPRITE.pak", 43);
            break;
        case 7:
            loadPackedData("/SPRITE.pak", 44);
            loadPackedData("/SPRITE.pak", 45);
            loadPackedData("/SPRITE.pak", 46);
            loadPackedData("/SPRITE.pak", 47);
            loadPackedData("/SPRITE.pak", 48);
            loadPackedData("/SPRITE.pak", 49);
            loadPackedData("/SPRITE.pak", 50);
            break;
        case 8:
            loadPackedData("/SPRITE.pak", 52);
            loadPackedData("/SPRITE.pak", 53);
            break;
        case 9:
            for (i = 0; i < 9; i++) {
                for (int j = 0; j < tileIndexGroups[i].length; j++) {
                    loadPackedData("/SPRITE.pak", tileIndexGroups[i][j]);
                }
            }
            loadPackedData("/SPRITE.pak", 111);
            break;
        case 10:
            if (dataReady) {
                // Entries 0-3 are built only when dataReady. Entry 0 must exist before glyphFont
                // uses it below.
                sprites[0] = new AnimData(0);
                sprites[1] = new AnimData(1);
                sprites[2] = new AnimData(2);
                sprites[3] = new AnimData(3);
            }
            sprites[4] = new AnimData(4);
            glyphFont.anim = sprites[0];
            carSprite.anim = sprites[3];
            break;
        case 11:
            for (i = 0; i < 9; i++) sprites[5 + i] = new AnimData(5 + i);
            sprites[38] = new AnimData(38);
            break;
        case 12:
            if (dataReady) arrowIcons = loadTextData(0);
            break;
        case 13:
            // Returning here has the same effect as the break, because nothing follows the switch.
            if (dataReady) {
                stopMusic(2);
                return;
            }
            break;
        case 14:
            loadCarStats();
            if (isDirty) {
                checkUnlocks();
                persistRecord(true);
            }
            break;
        case 15:
            releaseStream();
            System.gc();
            break;
        case 16:
            buildFrameInPlace(40, 0, 3);
            buildFrameInPlace(40, 1, 3);
            buildFrameInPlace(40, 2, 3);
            break;
        case 17: {
            // Drawing goes into a 208x31 offscreen strip by pointing screenGraphics at it. The saved
            // context is put back after the loop. This stage needs arrowIcons from stage 12 and the
            // sets loaded in stage 2.
            Graphics savedGraphics = screenGraphics;
            for (i = 0; i < 7; i++) {
                Image image = Image.createImage(208, 31);
                screenGraphics = image.getGraphics();
                if (i < unlockedEngines) {
                    buildFrameInPlace(4 + i, 0, 1);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each set is drawn raised by its
                    // CAR_PRICES entry.
                    drawImage(frameImages[4 + i][0], 0, 0 - CAR_PRICES[i], 20);
                    clearFrames(4 + i);
                } else {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 31);
                    String priceInfo = new StringBuffer().append(new String(arrowIcons[93])).append(" ")
                            .append(engineCosts[i]).append(" $").toString();
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    // 104 is half of the 208-pixel strip width.
                    drawText(priceInfo, 0, 104, 13, 3);
                }
                // The composed strip replaces frame 0 of the set, and the packed data is no longer
                // needed.
                frameImages[4 + i][0] = image;
                animationData[4 + i] = null;
            }
            screenGraphics = savedGraphics;
            break;
        }
        case 18:
            buildFrameInPlace(2, 0, 1);
            buildFrameInPlace(3, 0, 1);
            buildFrameInPlace(42, 0, 1);

            buildFrameInPlace(43, 0, 3);
            buildFrameInPlace(43, 1, 3);
            buildFrameInPlace(43, 2, 3);

            buildFrameInPlace(41, 0, 3);
            buildFrameInPlace(41, 1, 3);
            buildFrameInPlace(41, 2, 3);

            // Only sets 41 and 43 drop their packed data here. Sets 2, 3 and 42 keep theirs until
            // unloadStage.
            animationData[41] = null;
            animationData[43] = null;
            break;
        default:
            break;
        }
    }

    private static void unloadStage(boolean permanentOnly) {
        int i;

        // Reset player images
        glyphFont.frameImage = null;
        glyphFont.anim = null;
        carSprite.frameImage = null;
        carSprite.anim = null;

        // Entry 0 is never cleared here, so glyphFont can be pointed back at it further down.
        if (permanentOnly) {
            if (sprites[1] != null) {
                sprites[1].clear();
                sprites[1] = null;
            }
            if (sprites[2] != null) {
                sprites[2].clear();
                sprites[2] = null;
            }
            if (sprites[3] != null) {
                sprites[3].clear();
                sprites[3] = null;
            }
        }

        // Entries 4-13 and 38 are the ones loadStage creates in stages 10 and 11, and they are
        // always released.
        if (sprites[4] != null) {
            sprites[4].clear();
            sprites[4] = null;
        }
        for (i = 0; i < 9; i++) {
            if (sprites[5 + i] != null) {
                sprites[5 + i].clear();
                sprites[5 + i] = null;
            }
        }
        if (sprites[38] != null) {
            sprites[38].clear();
            sprites[38] = null;
        }

        clearFrames(1);
        clearFrames(2);
        clearFrames(3);
        clearFrames(43);
        clearFrames(42);
        clearFrames(40);
        clearFrames(41);

        for (i = 0; i < 7; i++) clearFrames(44 + i);
        for (i = 0; i < 2; i++) clearFrames(52 + i);
        for (i = 0; i < 7; i++) clearFrames(4 + i);

        for (i = 0; i < 9; i++) {
            for (int j = 0; j < tileIndexGroups[i].length; j++) {
                clearFrames(tileIndexGroups[i][j]);
            }
        }

        if (shopItemPrices != null) {
            for (i = 0; i < 9; i++) {
                if (shopItemPrices[i] != null) {
                    for (int j = 0; j < shopItemPrices[i].length; j++)
                        shopItemPrices[i][j] = null;
                    shopItemPrices[i] = null;
                }
            }
            shopItemPrices = null;
        }

        if (permanentOnly) {
            // Set 40 has to be built before the loop below discards every entry of animationData.
            if (animationData[40] != null) buildFrameInPlace(40, 3, 1);
            clearTextData();
            glyphFont.anim = sprites[0];
            glyphFont.paletteIndex = 0;
        }

        for (i = 0; i < animationData.length; i++)
            animationData[i] = null;
        System.gc();
    }

    private static void loadCarStats() {
        // Each of the 9 entries has 34 rows. Row 0 holds seven header values, rows 1-32 hold three
        // shorts each, and row 33 holds the palette.
        shopItemPrices = new int[9][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 9; i++) {
            shopItemPrices[i] = new int[34][];
            seekEntry(i);
            try {
                skipBytes(23);
                shopItemPrices[i][0] = new int[7];
                shopItemPrices[i][0][0] = readUShortLe();
                int engine = readUShortLe();
                // Bits 12-15, 10-11 and 0-9 are split out. Example: 0x5A37 gives 5, 2 and 567.
                shopItemPrices[i][0][1] = (engine & 0xF000) >> 12;
                shopItemPrices[i][0][2] = (engine & 0x0C00) >> 10;
                shopItemPrices[i][0][3] = (engine & 0x03FF);
                shopItemPrices[i][0][4] = readByteRaw();
                shopItemPrices[i][0][5] = readUShortLe();
                for (int j = 1; j < 33; j++) {
                    shopItemPrices[i][j] = new int[3];
                    for (int k = 0; k < 3; k++)
                        shopItemPrices[i][j][k] = readUShortLe();
                }
                int numPalettes = readUByte();
                // The palette count is stored in row 0 as well as setting the length of row 33.
                shopItemPrices[i][0][6] = numPalettes;
                shopItemPrices[i][33] = new int[numPalettes];
                for (int p = 0; p < numPalettes; p++) {
                    shopItemPrices[i][33][p] = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8
                            | (readUByte() & 0xFF);
                }
            } catch (Exception e) {}

        }
        releaseStream();
    }

    private static byte[][] loadTextData(int entryIdx) {
        byte[][] result = null;
        openResource("/TEXT.pak");
        seekEntry(entryIdx);
        try {
            // The count and lengths are cast to short, so values of 0x8000 or more become negative
            // and throw. The result is then null, or only partly filled.
            short numEntries = (short) readUShortLe();
            result = new byte[numEntries][];
            for (short s = 0; s < numEntries; s++) {
                short len = (short) readUShortLe();
                byte[] buf = new byte[len];
                readBytes(buf, buf.length);
                result[s] = buf;
            }
        } catch (Exception e) {}
        releaseStream();
        return result;
    }

    private static void clearTextData() {
        if (arrowIcons != null) {
            for (int i = 0; i < arrowIcons.length; i++)
                arrowIcons[i] = null;
            arrowIcons = null;
        }
    }

    private static void loadTrackData(int track) {
        openResource("/TRACK.pak");
        seekEntry(track);
        levelParams = new int[6];
        try {
            levelParams[0] = readUByte();
            // Java evaluates the operands left to right, so the first byte read lands in bits
            // 16-23. Bytes 0x12, 0x34, 0x56 give the opaque colour 0xFF123456.
            fontColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            lightLevel = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogDensity = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogStart = readUShortLe();
            levelParams[1] = readUByte();
            levelParams[2] = readUByte();
            levelParams[3] = readUShortLe();
            levelParams[4] = readUShortLe();
            levelParams[5] = readUShortLe();
            // skipped header bytes
            readUByte();
            readUByte();
            readUByte();
            readUByte();
            readUByte();
            readUByte();
            readUByte();
            readUByte();
            readUByte();
            exitY = readUShortLe();
            roadHeight = readUShortLe();
            readUShortLe();
            keyMax = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            hpMax = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            // low 7 bits: lane count, high bit: looped track
            byte laneByte = (byte) readUByte();
            difficulty4 = (byte) (laneByte & 0x7F);
            isLooped = (laneByte & 0x80) != 0;
            // A lane count of zero throws on the division in the next few lines, and the catch
            // then abandons the rest of this track's data.
            entryTimers = new byte[difficulty4];
            byte laneMasks = (byte) readUByte();
            // Worked example with exitY 500 and 3 lanes: ammo = 500*16/100 = 80, maxWater =
            // (500-80)*2/3 = 280, laneStartOffset = -280-140 = -420, then +140 gives -280.
            ammo = exitY * 16 / 100;
            maxWater = (exitY - ammo) * 2 / difficulty4;
            // Each branch puts the start at -(lanes/2) lane widths. Adding half a width afterwards
            // moves it to the centre of the leftmost lane, so the lanes sit evenly around zero.
            // With 2 lanes that is -w/2 and +w/2.
            if (difficulty4 == 2) {
                laneStartOffset = -maxWater;
            } else if (difficulty4 == 3) {
                laneStartOffset = -maxWater - maxWater / 2;
            } else if (difficulty4 == 4) {
                laneStartOffset = -2 * maxWater;
            }
            laneStartOffset += maxWater / 2;
            // The high nibble and low nibble are per-lane bit masks, bit i for lane i. Only the
            // first difficulty4 bits are counted.
            treeCapacity = (byte) ((laneMasks & 0xF0) >>> 4) & 0xF;
            electricTrees = (byte) (laneMasks & 0xF);
            electricLaneCount = 0;
            freeLaneCount = 0;
            // Example: laneMasks 0x36 gives treeCapacity 3 and electricTrees 6. With 3 lanes,
            // electricLaneCount is 2 (bits 1 and 2) and freeLaneCount is 1, because 6 & ~3 = 4.
            for (int i = 0; i < difficulty4; i++) {
                if ((electricTrees >> i & 1) == 1) electricLaneCount++;
            }
            for (int i = 0; i < difficulty4; i++) {
                if (((electricTrees & ~treeCapacity) >> i & 1) == 1) freeLaneCount++;
            }

            highlightColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            musicPos = readUShortLe();
            mapDataB = new byte[musicPos];
            mapDataC = new byte[musicPos];
            levelFlags = new byte[musicPos];
            for (int i = 0; i < musicPos; i++) {
                // The shift and byte cast keep only the low 6 bits of the raw value, times 4. For
                // example 20 becomes 80, and 40 becomes 160, which is stored as -96.
                mapDataB[i] = (byte) (readByteRaw() << 2);
                mapDataC[i] = (byte) (readByteRaw() << 2);
                levelFlags[i] = (byte) readByteRaw();
            }

            cursorIndex = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            cursorMax = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            menuOffset = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            menuWidth = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            grassColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            buttonPadding = readUShortLe();
            skewY = readUShortLe();
            skewX = readUShortLe();
            fps = readUShortLe();
            colorFadeA = readUShortLe();
            colorFadeB = readUShortLe();
            minFrames = readUShortLe();

            junctionDuration = readUShortLe();
            // When the count is zero the three arrays are null rather than empty, so readers must
            // check for null.
            if (junctionDuration != 0) {
                baseColors = new int[junctionDuration];
                junctionType = new short[junctionDuration];
                boxFlag = new short[junctionDuration];
                for (int i = 0; i < junctionDuration; i++) {
                    baseColors[i] = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
                    // These two fields use readUShort, like trackSize, not readUShortLe.
                    // The reader chosen must keep matching the file layout.
                    junctionType[i] = readUShort();
                    boxFlag[i] = readUShort();
                }
            } else {
                baseColors = null;
                junctionType = null;
                boxFlag = null;
            }

            int objectCount = readUShortLe();
            objectX = new int[objectCount];
            objectDistance = new int[objectCount];
            objectY = new int[objectCount];
            buttonBytes = new byte[objectCount];
            objectKinds = new byte[objectCount];
            dialogData = new byte[objectCount][];
            dialogText = new byte[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                // A stored 0xFF byte becomes -1 after the cast and marks an absent value. The
                // first triple exists only if p0 is present; the second exists if any of p3..p5 is
                // present.
                byte p0 = (byte) readUByte();
                byte p1 = (byte) readUByte();
                byte p2 = (byte) readUByte();
                byte p3 = (byte) readUByte();
                byte p4 = (byte) readUByte();
                byte p5 = (byte) readUByte();
                if (p0 != -1) {
                    dialogData[i] = new byte[3];
                    dialogData[i][0] = p0;
                    dialogData[i][1] = p1;
                    dialogData[i][2] = p2;
                }
                if (p3 != -1 || p4 != -1 || p5 != -1) {
                    dialogText[i] = new byte[3];
                    dialogText[i][0] = p3;
                    dialogText[i][1] = p4;
                    dialogText[i][2] = p5;
                }
                objectX[i] = readUShortLe();
                objectDistance[i] = readUShortLe();
                objectY[i] = readUShortLe();
                buttonBytes[i] = (byte) readByteRaw();
                objectKinds[i] = (byte) readByteRaw();
                // The product stays inside int only for raw distances up to 6553, and bulletCount
                // must be set and non-zero before this runs. With bulletCount 100 and raw 50:
                // 50*327680/10000 = 1638.
                objectDistance[i] = objectDistance[i] * 640 * 512 / (bulletCount * 100);
            }

            trackSize = readUShort();
            minGoals = new byte[trackSize];
            spaceMask = new short[trackSize][][];
            laneBase = new int[trackSize];
            for (int layoutIndex = 0; layoutIndex < trackSize; layoutIndex++) {
                minGoals[layoutIndex] = (byte) readByteRaw();
                // The shape count is a signed byte, so a count of 128 or more is negative and
                // throws here.
                spaceMask[layoutIndex] = new short[minGoals[layoutIndex]][];
                laneBase[layoutIndex] = readUShortLe();
                for (int shapeIndex = 0; shapeIndex < minGoals[layoutIndex]; shapeIndex++) {
                    byte shapeType = (byte) readByteRaw();
                    // The record length depends on the type: 0 has three byte fields, 1 and 3 have
                    // four shorts, 2 has six shorts and 4 has two shorts. Element 0 always holds
                    // the type. An unknown type leaves the slot null and reads no payload.
                    if (shapeType == 0) {
                        spaceMask[layoutIndex][shapeIndex] = new short[4];
                        spaceMask[layoutIndex][shapeIndex][0] = shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUByte();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUByte();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUByte();
                    } else if (shapeType == 1) {
                        spaceMask[layoutIndex][shapeIndex] = new short[5];
                        spaceMask[layoutIndex][shapeIndex][0] = shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                    } else if (shapeType == 2) {
                        spaceMask[layoutIndex][shapeIndex] = new short[7];
                        spaceMask[layoutIndex][shapeIndex][0] = shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][5] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][6] = (short) readUShortLe();
                    } else if (shapeType == 3) {
                        spaceMask[layoutIndex][shapeIndex] = new short[5];
                        spaceMask[layoutIndex][shapeIndex][0] = shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                    } else if (shapeType == 4) {
                        spaceMask[layoutIndex][shapeIndex] = new short[3];
                        spaceMask[layoutIndex][shapeIndex][0] = shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                    }
                }
            }

            // This table must be read before the segments below, which index into it.
            musicPointCount = (short) readUShortLe();
            pointObjectIds = new byte[musicPointCount];
            itemOffsets = new short[musicPointCount];
            for (int i = 0; i < musicPointCount; i++) {
                pointObjectIds[i] = (byte) readUByte();
                itemOffsets[i] = (short) readUShortLe();
            }

            // There is one segment per entry of mapDataB; both use musicPos.
            segmentFlags = new short[musicPos];
            for (int i = 0; i < musicPos; i++) {
                short segment = (short) readUShortLe();
                // segments of type 0x6000 refer to an object point; some are dropped depending on the gear state
                if ((segment & 0xF000) == 0x6000) {
                    // The low 11 bits index the point table, and the id is masked to an unsigned
                    // object index. That object must have a second triple, because its third byte
                    // is read as the kind. carState must already be set.
                    int objectIndex = pointObjectIds[segment & 0x7FF] & 0xFF;
                    byte kind = dialogText[objectIndex][2];
                    if (carState[2] != 1 && carState[2] != 3 || kind == 0 || kind == 1) {
                        segmentFlags[i] = segment;
                    } else {
                        segmentFlags[i] = 0;
                    }
                } else {
                    segmentFlags[i] = segment;
                }
            }

            // Slots 0-4 are kept apart; object t uses slot 5+t, as loadFrames does in
            // loadDialogFrames.
            cachedMapTiles = new Image[5 + objectCount][][];
            framePixels = new int[5 + objectCount][][];
            frameWidths = new int[5 + objectCount][];
            frameHeights = new int[5 + objectCount][];
            frameOffsetX = new int[5 + objectCount][];
            frameOffsetY = new int[5 + objectCount][];
            frameIds = new int[5 + objectCount][];

            bodyTotal = (byte) readUByte();
            // Two more rows are allocated than the file describes. They stay all zero.
            Animation.moveableEntityState = new int[bodyTotal + 2][];
            for (int i = 0; i < bodyTotal + 2; i++) {
                Animation.moveableEntityState[i] = new int[7];
            }
            for (int i = 0; i < bodyTotal; i++) {
                // The file order is [0], [1], [2], [5], [3]. [4] starts as a copy of [5], and [6]
                // starts at -1.
                Animation.moveableEntityState[i][0] = readUByte();
                Animation.moveableEntityState[i][1] = readUShortLe();
                Animation.moveableEntityState[i][2] = readUByte();
                Animation.moveableEntityState[i][5] = readUByte();
                Animation.moveableEntityState[i][3] = readUShortLe();
                Animation.moveableEntityState[i][4] = Animation.moveableEntityState[i][5];
                Animation.moveableEntityState[i][6] = -1;
                // This turns a percentage into a value out of 256: 50 becomes 12800/100 = 128. [2]
                // is scaled by 1000, so 3 becomes 3000.
                Animation.moveableEntityState[i][0] = (short) ((Animation.moveableEntityState[i][0] << 8) / 100);
                Animation.moveableEntityState[i][2] *= 1000;
            }

            buttonAlpha = new int[3];
            buttonAlpha[0] = 76800;
            buttonAlpha[1] = 69120;
            buttonAlpha[2] = 64000;
            buttonIds = new int[3];
            buttonIds[0] = 32768;
            buttonIds[1] = 29184;
            buttonIds[2] = 26880;
            buttonStates = new int[3];
            buttonStates[0] = 0;
            buttonStates[1] = 2560;
            buttonStates[2] = 5120;
            nitroReady = false;
            paused2 = false;
        } catch (Exception e) {}
        // Any read failure ends parsing silently. Fields after the failing point keep their
        // previous values. The stream is released either way.
        releaseStream();
    }

    /**
     * When skipBuild is true this builds each referenced frame, copies it into the object's slot
     * and then clears the shared frames. dialogData is null afterwards, so it must be reloaded
     * before another call.
     */
    private static void loadDialogFrames(boolean build) {
        // The same one-element array is reused for every loadFrames call.
        int[] sequence = new int[1];
        if (build) {
            for (int t = 0; t < dialogData.length; t++) {
                if (dialogData[t] != null) {
                    int set = dialogData[t][1];
                    if (frameImages[set][0] == null) {
                        buildFrameInPlace(set, 0, 1);
                        // Once frame 0 is built the packed data is dropped, which also stops later
                        // objects that share the set from rebuilding it.
                        animationData[set] = null;
                    }
                }
            }
            System.gc();
        }
        for (int t = 0; t < dialogData.length; t++) {
            if (dialogData[t] != null) {
                byte anim = dialogData[t][0];
                byte set = dialogData[t][1];
                byte seq = dialogData[t][2];
                if (build) {
                    sequence[0] = seq;
                    loadFrames(5 + t, anim, set, sequence);
                } else {
                    setFlag(set, true, -1);
                    addSlot(anim, null);
                }
                // The second triple is used only when bit 1 of the object's button byte is set,
                // and is registered only when build is false.
                if ((buttonBytes[t] & 2) != 0 && dialogText[t] != null) {
                    anim = dialogText[t][0];
                    set = dialogText[t][1];
                    if (anim >= 0 && !build) {
                        setFlag(set, false, 0);
                        addSlot(anim, null);
                    }
                }
            }
        }
        if (build == true) {
            for (int t = 0; t < dialogData.length; t++) {
                if (dialogData[t] != null) {
                    int set = dialogData[t][1];
                    if (frameImages[set][0] != null) {
                        clearFrames(set);
                    }
                    dialogData[t] = null;
                }
            }
            dialogData = null;
        }
        System.gc();
    }

    private static void loadCarImages()
    {
        minSpriteWidth = 4;
        maxSpriteWidth = 512;
        imageGrid = new Image[2][1024];
        exitX = 1;
        byte[][] bitmaps = new byte[2][];
        unpackSprites(bitmaps, backgrounds);

        // minSpriteWidth 4 to maxSpriteWidth 512 in steps of 2 gives 255 images per pass, which fits the 1024
        // slots of each imageGrid row.
        buildScaledImages(bitmaps, imageGrid, maxSpriteWidth, minSpriteWidth, exitX, lightLevel, fogDensity, levelParams[5], levelParams[4], levelParams[3]);

        // The sources are dropped before System.gc so their memory can be reclaimed. Because
        // backgrounds and levelParams end up null, this can run only once per load of them.
        backgrounds[1] = null;
        backgrounds[0] = null;
        backgrounds = null;
        bitmaps[1] = null;
        bitmaps[0] = null;
        levelParams = null;
        System.gc();
    }

    // Widens every image row to twice its width and mirrors the left half into the right half.
    private static void unpackSprites(byte[][] dest, byte[][] data)
    {
        for (int i = 0; i < 2; i++)
        {
            int width = data[i][0] & 0xff;
            int height = data[i][1] & 0xff;
            int doubled = width * 2;
            dest[i] = new byte[2 + 256 * 3 + doubled * height];

            // A width of 128 or more does not fit in this byte.
            dest[i][0] = (byte) doubled;
            dest[i][1] = (byte) height;

            System.arraycopy(data[i], 2, dest[i], 2, 256 * 3);

            int idx1 = 2 + 256 * 3;
            int idx2 = 2 + 256 * 3;

            for (int k = 0; k < height; k++)
            {
                System.arraycopy(data[i], idx1, dest[i], idx2, width);
                idx1 += width;
                idx2 += doubled;
            }

            idx1 = 2 + 256 * 3;
            // The mirror writes run backwards from the end of each row. With width = 3 and doubled = 6, a
            // row a b c becomes a b c c b a.
            idx2 = 2 + 256 * 3 + doubled - 1;

            for (int k = 0; k < height; k++)
            {
                for (int j = doubled >> 1; j != 0; j--)
                {
                    dest[i][idx2--] = dest[i][idx1++];
                }
                // idx2 moved back doubled/2, so adding doubled + doubled/2 puts it at the last byte of the
                // next row. idx1 likewise moves on to the next row start.
                idx2 += doubled + (doubled >> 1);
                idx1 += doubled >> 1;
            }
        }
    }

    // Builds one image per width step, tinting the palette towards k1 for wide and k2 for narrow images.
    private static void buildScaledImages(byte[][] bitmaps, Image[][] dest, int maxWidth, int minWidth, int height, int farTint, int nearTint, int farStart, int nearEnd, int depthScale)
    {
        int[] line = new int[maxWidth * 2];
        int[] palette = new int[256];

        for (int pass = 0; pass < 2; pass++)
        {
            int rows = bitmaps[pass][1] & 0xff;
            int slot = 0;
            int tint = 0;
            for (int width = minWidth; width <= maxWidth; width += 2)
            {
                int alpha = 0;
                if (width >= farStart)
                {
                    // alpha ramps from 0 at farStart to 256 at maxWidth, where the tint fully replaces the
                    // palette. Widths between nearEnd and farStart keep the plain palette.
                    alpha = ((width - farStart) << 8) / (maxWidth - farStart);
                    tint = farTint;
                } else if (width <= nearEnd)
                {
                    alpha = ((nearEnd - width) << 8) / (nearEnd - minWidth);
                    tint = nearTint;
                }

                if (alpha != 0)
                    fillTintedPalette(palette, bitmaps[pass], tint, alpha, -1);
                else
                    fillPalette(palette, bitmaps[pass], -1);

                // The source row is inversely proportional to the width. With rows = 64 and depthScale =
                // 1000, width 256 picks row 63 and width 512 picks row 31.
                int row = ((256000 / width) * (rows - 1) / depthScale);

                row %= rows;
                blendScanline(line, palette, bitmaps[pass], 0, width, row);

                // The copy must follow blendScanline, which also writes index width. The
                // buffer holds two rows, so line is maxWidth * 2 long.
                System.arraycopy(line, 0, line, width, width);

                dest[pass][slot] = Image.createRGBImage(line, width, height, false);

                slot++;
            }
        }

        System.gc();
    }

    // Samples one source row into a symmetric scanline, interpolating between neighbouring pixels.
    private static void blendScanline(int[] dest, int[] palette, byte[] src, int left, int right, int b)
    {
        int width = right;
        int stride = src[0] & 0xff;

        // b becomes a byte offset into src in 24.8 fixed point, skipping the 2-byte header and the
        // 768-byte palette. Adding half a step samples at pixel centres.
        b = ((b * stride) + (2 + 256 * 3)) << 8;

        int inc = (stride << 8) / right;

        b += inc >> 1;

        // There are width / 2 + 1 steps, so only the first half of the source row is read.
        // Each sample is written from both ends.
        for (; right >= width / 2; right--)
        {
            // Interpolates only when there is a fractional part and a next byte to blend with.
            // Otherwise the nearest pixel is used. k is the weight of the next pixel, at most 255.
            if (((b & 0xff) > 0) && ((b >> 8) < src.length - 1))
            {
                int k = b & 0xff;
                int palIndex = src[b >> 8] & 0xff;

                int color1 = palette[palIndex];
                int color2 = palette[src[(b >> 8) + 1] & 0xff];

                int r = (color1 & 0xff) * (255 - k) + (color2 & 0xff) * k;
                r = (r / 255) & 0xff;

                int g = (color1 & 0xff00) * (255 - k) + (color2 & 0xff00) * k;
                g = (g / 255) & 0xff00;

                int blue = (color1 & 0xff0000) * (255 - k) + (color2 & 0xff0000) * k;

                blue = (blue / 255) & 0xff0000;

                int a = ((color1 & 0xff000000) * (255 - k) + (color2 & 0xff000000) * k) / 255;
                a &= 0xff000000;

                int color = r | g | blue | a;

                dest[left++] = color;
                dest[right] = color;
            }
            else
            {
                dest[left++] = palette[src[b >> 8] & 0xff];
                dest[right] = palette[src[b >> 8] & 0xff];
            }
            b += inc;
        }
    }

    private static void fillTintedPalette(int[] dest, byte[] src, int tint, int alpha, int transparent)
    {
        int offset = 2;
        int r;
        int g;
        int b;
        int tintR = ((tint >> 16) & 0xff) * alpha;
        int tintG = ((tint >> 8) & 0xff) * alpha;
        int tintB = (tint & 0xff) * alpha;
        // With tint 0xff0000 and alpha 128, a red of 0 becomes (255 * 128) >> 8 = 127.
        int inverse = 256 - alpha;

        for (int i = 0; i < 256; )
        {
            // A transparent index still consumes its three bytes so later entries stay aligned. -1
            // never matches, so every entry is opaque.
            if (i == transparent)
            {
                r = src[offset++] & 0xff;
                g = src[offset++] & 0xff;
                b = src[offset++] & 0xff;
                dest[i++] = 0x00000000;
            }
            else
            {
                r = src[offset++] & 0xff;
                g = src[offset++] & 0xff;
                b = src[offset++] & 0xff;
                dest[i++] = 0xff000000
                        | (((tintR + (r * inverse)) >> 8) << 16)
                        | (((tintG + (g * inverse)) >> 8) << 8)
                        | (((tintB + (b * inverse)) >> 8));
            }
        }
    }

    private static void fillPalette(int[] dest, byte[] src, int transparent)
    {
        int offset = 2;
        int r;
        int g;
        int b;
        for (int i = 0; i < 256; )
        {
            if (i == transparent)
            {
                r = src[offset++] & 0xff;
                g = src[offset++] & 0xff;
                b = src[offset++] & 0xff;
                dest[i++] = 0x00000000;
            }
            else
            {
                r = src[offset++] & 0xff;
                g = src[offset++] & 0xff;
                b = src[offset++] & 0xff;
                dest[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int blendColor(int color1, int color2, int k)
    {
        // k is the weight of color1, clamped to 255. The result is always opaque.
        if (k > 0xff) k = 0xff;

        color1 = 0xff000000 | (((((color1 >> 16) & 0xff) * k) / 0xff) + ((((color2 >> 16) & 0xff) * (0xff - k)) / 0xff) << 16)
                | (((((color1 >> 8) & 0xff) * k) / 0xff) + ((((color2 >> 8) & 0xff) * (0xff - k)) / 0xff) << 8)
                | ((color1 & 0xff) * k) / 0xff + (((color2 & 0xff) * (0xff - k)) / 0xff);

        return color1;
    }

    // Multiplies two 16.16 fixed-point values.
    public static int simpleMul(int i, int j)
    {
        // The product goes through a long so it cannot overflow before the shift. For example 2.0
        // * 1.5 is 131072 * 98304 >> 16 = 196608, which is 3.0.
        long mul = (long) i * j;
        return (int) (mul >> 16);
    }

    // Fixed-point sine by polynomial approximation after folding the angle into the first quarter.
    public static int computeSin(int i)
    {
        int sign = 1;
        if (i > HALF_ANGLE && i <= PLANE_ANGLE)
            i = PLANE_ANGLE - i;
        else if (i > PLANE_ANGLE && i <= PLANE_ANGLE + HALF_ANGLE)
        {
            i -= PLANE_ANGLE;
            sign = -1;
        }
        else if (i > PLANE_ANGLE + HALF_ANGLE)
        {
            // Past 3π/2, 2π - i is negative. The odd polynomial then gives a negative sine, and
            // the sign flips it back, which is why table angles just over 2π come out right.
            i = (PLANE_ANGLE << 1) - i;
            sign = -1;
        }

        // -10882 and 498 are 16.16 coefficients near -1/6 and 1/120. For i = HALF_ANGLE this
        // returns 65527 against an exact 65536.
        int i2 = simpleMul(i, i);
        int i3 = simpleMul(498, i2);
        int i1 = simpleMul(i3 - 10882, i2);
        i1 = simpleMul(i1 + 65536, i);
        return sign * i1;
    }

    private static void initSinTable()
    {
        try
        {
            shortTable = new short[5120];
            for (int i = 0; i < 5120; i++)
                shortTable[i] = (short) ((computeSin(i * PLANE_ANGLE * 2 / 4096) >> 4) / 2);
        } catch (Exception ex)
        {
        }
        System.gc();
    }

    private static int cosAt(int i)
    {
        // The mask applies to the whole sum, because + binds tighter than &, so the index wraps
        // within one turn of 4096 entries. The argument counts 1/256 turns, so cosAt(0) reads
        // entry 1024, about 4096.
        return shortTable[1024 + ((i * 0x1000) >> 8) & 0xfff] << 1;
    }

    public static final int sinAt(int i)
    {
        // No mask here, so the argument must stay within 0..319 (index i * 16 < 5120). sinAt(64)
        // reads entry 1024, a quarter turn, and returns about 4096, which is 1.0.
        return shortTable[(i * 0x1000) >> 8] << 1;
    }

    private static void drawDivider(int x, int y)
    {
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x, y - 1, x + 208, y - 1);
        // Anchor 20 is TOP | LEFT.
        drawImage(frameImages[2][0], x, y, 20);
        screenGraphics.drawLine(x, y + 1, x + 208, y + 1);
    }

    // Highlights the selected menu row, optionally with the cursor sprite.
    private static void drawMenuRow(int x, int top, int rowHeight, boolean showCursor)
    {
        screenGraphics.setColor(0);
        fillClippedRect(0, top + 1 + rowHeight * cursor - collisionData[0][1] / 2, 208, collisionData[0][1] + 2 - 1);
        drawImage(frameImages[3][0], x, top + 1 + rowHeight * cursor - collisionData[0][1] / 2, 20);
        drawImage(frameImages[3][0], x, top + 1 + rowHeight * cursor + collisionData[0][1] / 2, 20);
        if (showCursor)
        {
            carSprite.anim = sprites[3];
            carSprite.setFrame(1);
            carSprite.draw(x, top + 1 + rowHeight * cursor);
        }
    }

    private static void drawMenuRowTall(int x, int top, int rowHeight, boolean showCursor)
    {
        screenGraphics.setColor(0);
        fillClippedRect(0, top + 1 - 1 + rowHeight * cursor - collisionData[0][1] / 2, 208, collisionData[0][1] + 2 - 1 + 2);
        drawImage(frameImages[3][0], x, top + 1 - 1 + rowHeight * cursor - collisionData[0][1] / 2, 20);
        drawImage(frameImages[3][0], x, top + 1 + 1 + rowHeight * cursor + collisionData[0][1] / 2, 20);
        if (showCursor)
        {
            carSprite.anim = sprites[3];
            carSprite.setFrame(1);
            carSprite.draw(x, top + 1 + rowHeight * cursor);
        }
    }

    private static void drawSelectionBox(int top, int rowHeight)
    {
        screenGraphics.setColor(0);
        screenGraphics.drawRect(30, top + 1 + rowHeight * cursor - collisionData[0][1] / 2 - 1, 148, collisionData[0][1] + 2);
        screenGraphics.setColor(2043745);
        screenGraphics.fillRect(31, top + 2 + rowHeight * cursor - collisionData[0][1] / 2 - 1, 147, collisionData[0][1] - 1 + 2);
    }

    // Draws the left and right soft key labels; -1 leaves a side empty.
    private static void drawSoftKeys(int left, int right)
    {
        carSprite.anim = sprites[3];
        glyphFont.anim = sprites[1];
        glyphFont.paletteIndex = 0;
        if (left != -1)
        {
            carSprite.setFrame(2);
            carSprite.draw(0, 204);
            drawTextLines(arrowIcons[left], 1, 8, 202, 36);
        }
        if (right != -1)
        {
            carSprite.setFrame(3);
            carSprite.draw(208, 204);
            drawTextLines(arrowIcons[right], 1, 199, 202, 40);
        }
        // Restores the default font so later text is not drawn with the soft key font.
        glyphFont.anim = sprites[0];
        glyphFont.paletteIndex = 0;
    }

    private static boolean anyKeyPressed()
    {
        for (int i = 1; i < 15; i++)
        {
            // Negative states count as pressed. Index 0 is never read.
            if (dataBuffer1[i] < 0)
                return true;
        }
        return false;
    }

    private static void clearKeys()
    {
        for (int i = 1; i < 15; i++)
            dataBuffer1[i] = 0;
    }

    // Moves the menu selection; returns 1 on select, -1 on back and 0 otherwise.
    private static int handleMenuKeys(int itemCount, int soundMask)
    {
        // Up has priority over down, and both wrap around.
        if (dataBuffer1[1] < 0)
        {
            cursor = cursor == 0 ? itemCount - 1 : cursor - 1;
            queueEffect(4, 1);
            return 0;
        }
        if (dataBuffer1[2] < 0)
        {
            cursor = cursor == itemCount - 1 ? 0 : cursor + 1;
            queueEffect(4, 1);
            return 0;
        }
        // Key 7 or 8 selects. Key 9 backs out only when neither is pressed. Bit 0 of soundMask
        // sounds on select, bit 1 on back.
        if (dataBuffer1[7] >= 0 && dataBuffer1[8] >= 0)
        {
            if (dataBuffer1[9] < 0)
            {
                if ((soundMask & 2) != 0)
                    queueEffect(3, 1);
                return -1;
            }
            return 0;
        }
        if ((soundMask & 1) != 0)
            queueEffect(3, 1);
        return 1;
    }

    private static void enterSubmenu()
    {
        glyphFont.anim = sprites[0];
        glyphFont.paletteIndex = 0;
        if (labels != null)
        {
            for (int i = 0; i < labels.length; i++)
                labels[i] = null;
        }
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
                images[i] = null;
        }
        // The selection is saved at the current depth before descending, so leaveSubmenu can
        // restore it.
        buttonStates2[pageIndex] = cursor;
        images = null;
        isGameOver = false;
        cursor = 0;
        frameIndex = 0;
        pageIndex++;
        backgroundStack[pageIndex] = screenState;
        System.gc();
    }

    private static void leaveSubmenu()
    {
        if (labels != null)
        {
            for (int i = 0; i < labels.length; i++)
                labels[i] = null;
        }
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
                images[i] = null;
        }
        images = null;
        isGameOver = true;
        cursor = 0;
        frameIndex = 0;
        // This depth's value is cleared before moving up, then the parent's value and selection
        // are restored.
        backgroundStack[pageIndex] = 0;
        pageIndex--;
        screenState = backgroundStack[pageIndex];
        cursor = buttonStates2[pageIndex];
        System.gc();
    }

    // Horizontal offset of a menu row while the menu slides in.
    private static int rowSlideOffset(int row)
    {
        if (isGameOver)
        {
            int shift = -row + (cameraY - 1);
            if (shift < 0)
                shift = 0;
            return -shift * 20;
        }
        // Rows from index 5 - (cameraY - 1) onward are shifted 20 px per step. Row 3 at
        // cameraY 3 is shifted 20.
        int shift = row - 5 + (cameraY - 1);
        if (shift < 0)
            shift = 0;
        return shift * 20;
    }

    // Each car keeps eight 4-bit slots, one bit set per slot for the chosen part.
    private static void loadPartChoices()
    {
        int car = carState[0];
        for (int bit = 0; bit < 32; bit++)
        {
            // If several bits are set in one slot, the highest wins. 0x21 gives slot 0 choice 0
            // and slot 1 choice 1.
            if ((trackMasks[car] & 1 << bit) != 0)
                carState[4 + bit / 4] = bit % 4;
        }
    }

    private static void storePartChoices()
    {
        int car = carState[0];
        for (int slot = 0; slot < 8; slot++)
        {
            int choice = carState[4 + slot];
            trackMasks[car] &= ~(15 << slot * 4);
            // choice must be 0..3, or the bit lands in the next slot. Slot 2 with choice 3 sets
            // bit 11.
            trackMasks[car] |= 1 << slot * 4 + choice;
        }
    }

    private static void applyCarParts()
    {
        int car = carState[0];
        for (int idx = 0; idx < tileIndexGroups[car].length; idx++)
        {
            if (idx == 0)
            {
                int variant;
                if (car >= damage2)
                    variant = shopItemPrices[car][0][6];
                else
                    variant = carState[4];
                buildFrameInPlace(tileIndexGroups[car][idx], variant, 1);
            }
            else if (idx == 1)
            {
                buildFrameInPlace(tileIndexGroups[car][idx], 0, 1);
            }
            else if (idx == 2 && carState[7] != 0)
            {
                buildFrameInPlace(tileIndexGroups[car][idx], carState[7] - 1, 1);
            }
            else if (idx == 3 && carState[6] != 0)
            {
                buildFrameInPlace(tileIndexGroups[car][idx], carState[6] - 1, 1);
            }
        }
    }

    private static void buildCarInfo(int car)
    {
        int speedBonus = 0;
        int powerBonus = 0;
        int accelBonus = 0;
        int weightBonus = 0;
        if (car < damage2)
        {
            for (int slot = 1; slot < 8; slot++)
            {
                int choice = carState[4 + slot];
                // Part rows 1..32 hold 8 slots of 4 choices each. Slot 0 is skipped here and
                // handled by applyCarParts.
                int modifier = shopItemPrices[carState[0]][slot * 4 + 1 + choice][2];
                if (modifier != 0)
                {
                    // the top three bits select the kind of upgrade, the rest is a percentage
                    int kind = (modifier & 0xe000) >> 13;
                    // The percentage is the low 13 bits. Kinds 4..7 change nothing.
                    int amount = modifier & ~0xe000;
                    if (kind == 0)
                    {
                        accelBonus -= amount / 2;
                        powerBonus += amount;
                    }
                    else if (kind == 1)
                    {
                        speedBonus += amount;
                        powerBonus += amount;
                    }
                    else if (kind == 2)
                    {
                        weightBonus += amount;
                        accelBonus += amount / 2;
                    }
                    else if (kind == 3)
                    {
                        weightBonus -= amount;
                        accelBonus -= amount / 2;
                    }
                }
            }
            // Bonuses are percentages, so a base of 200 with +15 gives 230.
            int speed = shopItemPrices[car][0][0] + shopItemPrices[car][0][0] * speedBonus / 100;
            int power = shopItemPrices[car][0][3] + shopItemPrices[car][0][3] * powerBonus / 100;
            int accel = shopItemPrices[car][0][4] + shopItemPrices[car][0][4] * accelBonus / 100;
            int weight = shopItemPrices[car][0][5] + shopItemPrices[car][0][5] * weightBonus / 100;
            if (!inIntro)
                speed = speed * 62139 / 100000;
            labels[0] = speed + (inIntro ? " KM/H" : " MPH");
            labels[1] = typeLetters[shopItemPrices[car][0][2]] + shopItemPrices[car][0][1] + " " + power + " HP";
            labels[2] = weight + " KG";
            // accel holds tenths of a second, so 57 shows as "5,7 S".
            labels[3] = accel / 10 + "," + accel % 10 + " S";
            return;
        }
        labels[0] = "????";
        labels[1] = "????";
        labels[2] = "????";
        labels[3] = "????";
    }

    private static void drawCar(int view, int x, int y)
    {
        carSprite.anim = sprites[5 + view];
        carSprite.setFrame(0);
        carSprite.draw(x, y);
        if (carState[6] != 0)
        {
            carSprite.setFrame(5);
            carSprite.draw(x, y);
        }
        carSprite.setFrame(2 + carState[5]);
        carSprite.draw(x, y);
        if (carState[7] != 0)
        {
            carSprite.setFrame(6);
            carSprite.draw(x, y);
        }
    }

    // Unlocks everything whose score threshold has been reached and counts the new unlocks.
    private static void checkUnlocks()
    {
        int tier;
        // Each loop stops at the first threshold not reached, so the cost arrays must ascend. The
        // final count is the number of tiers reached.
        for (tier = 0; tier < 4 && bestScore >= premium[tier]; tier++)
        {
            if (tier >= carIndex)
                totalPoints |= 1 << tier;
        }
        if (carIndex < tier)
        {
            // achievements 24..26 are overwritten with the count of new unlocks, while achievements[27]
            // accumulates.
            achievements[24] = tier - carIndex;
            carIndex = tier;
        }
        int engine;
        for (engine = 0; engine < 7 && bestScore >= engineCosts[engine]; engine++)
        {
            if (engine >= unlockedEngines)
                raceCount |= 1 << engine;
        }
        if (unlockedEngines < engine)
        {
            achievements[25] = engine - unlockedEngines;
            unlockedEngines = engine;
        }
        int cars;
        for (cars = 0; cars < 9 && bestScore >= carCosts[cars]; cars++)
        {
            if (cars >= damage2)
                bossHealth |= 1 << cars;
        }
        if (damage2 < cars)
        {
            achievements[26] = cars - damage2;
            damage2 = cars;
        }
        for (int car = 0; car < 9; car++)
        {
            for (int part = 0; part < 32; part++)
            {
                // 65535 marks a part that never unlocks here. Prices are in thousands and compared
                // strictly, so a price of 50 needs more than 50000.
                if (shopItemPrices[car][1 + part][1] != 65535 && (unlockMasks[car] & 1 << part) == 0 && shopItemPrices[car][1 + part][1] * 1000 < bestScore)
                {
                    achievements[27]++;
                    unlockMasks[car] |= 1 << part;
                    bestTimes[car] |= 1 << part;
                }
            }
        }
    }

    private static void addScore(boolean penalize, int points, int bonus, int extra, int counterIndex, int eventIndex)
    {
        // boost doubles points. bonus and extra are added even under a penalty.
        int gained = points * (boost > 0 ? 2 : 1);
        distance += bonus;
        bonusA += extra;
        if (carState[2] == 3 && penalize)
        {
            // The score is clamped at zero, but the counter still takes the full deduction.
            balance -= gained;
            if (balance < 0)
                balance = 0;
            if (Math.abs(points) != 2000)
            {
                Math.abs(points);
            }
            achievements[counterIndex] += -gained;
        }
        else
        {
            balance += gained;
            achievements[counterIndex] += gained;
        }
        if (eventIndex != -1)
            achievements[eventIndex]++;
    }

    /**
     * Awards earnings for an event, then clamps distance and level, then decides whether the
     * event's label (index event + 18) replaces the current message. Events without a case, such
     * as 7 and 17, still reach the clamp and message steps.
     */
    public static final void triggerEvent(int event) {
        int mode = carState[2];

        switch (event) {
            case 1:
                // Rate events accumulate cameraX and pay once it exceeds 1000, keeping the
                // remainder, so 1200 pays once and carries 200.
                deathTimer += cameraX;
                if (deathTimer > 1000) {
                    deathTimer -= 1000;
                    addScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                damage += cameraX;
                if (damage > 1000) {
                    damage -= 1000;
                    addScore(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addScore(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                // Only paid while the player is moving.
                if (player.speed > 0) {
                    bonusTimer += cameraX;
                    if (bonusTimer > 1000) {
                        bonusTimer -= 1000;
                        addScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    timer += cameraX;
                    if (timer > 1000) {
                        timer -= 1000;
                        addScore(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (player.speed > 14222) {
                    // The fourth argument grows by one per 256 of speed above 14222, e.g. speed
                    // 14734 gives 2.
                    addScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && player.speed > 10667) {
                    // Speed 11179 gives ((512 >> 8) * 10) + 50 = 70; the speed test keeps this at
                    // 50 or more.
                    bodyCount = (short) ((((player.speed - 10667) >> 8) * 10) + 50);
                    addScore(true, bodyCount, 5, 2, 19, -1);
                    queueEffect(18, 1);

                    flag = true;
                    cooldown = 4000;
                }
                break;
            case 9:
                addScore(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                addScore(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27:
                int amount = 250;
                // Event 27 pays the negative amount and is then handled as 14, so the message step
                // shows label 32 rather than 45.
                if (event == 27) {
                    amount = -250;
                    event = 14;
                }
                addScore(true, amount, 5, 15, 7, 6);
                break;
            case 15:
            case 16:
                addScore(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24:
                amount = 2000;
                // Event 24 keeps its own number for the message step, unlike 27.
                if (event == 24) {
                    amount = -2000;
                }
                addScore(true, amount, 15, 200, 5, 4);
                break;
            case 20:
            case 21:
                addScore(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                addScore(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                addScore(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                // From stage 2 on, event 26 returns before the clamp and message steps.
                if (stage >= 2) {
                    return;
                }
                break;
        }

        // The HUD bar maps 0..500 onto 68 pixels, so distance is capped at 500.
        if (distance > 500) {
            distance = 500;
        }
        if (level2 >= 8) {
            bonusA = 0;
            level2 = 8;
        } else if (bonusA >= 100) {
            bonusA /= 100;
            level2 += bonusA;
            bonusA = 0;
            if (level2 > 8) {
                level2 = 8;
            }
        }

        // A label is considered when no message is live (fuel <= 0), when its index exceeds the
        // current one, or while dragging. Events 1 to 5 only replace once fuel is -3000 or below;
        // fuel is then reset to 1000.
        if (event >= 1 && (fuel <= 0 || event + 19 - 1 > difficulty || dragging)) {
            if (event > 5 || fuel <= -3000) {
                difficulty = event + 19 - 1;
                fuel = 1000;
            }
        }
    }

    /**
     * Starts the animated shrink of the level bar. If none is running, the current width becomes
     * the start: level2 2 with bonusA 40 gives 14 + 15 + 6 = 35. barTarget is the width for the
     * lowered level, and drawHud2 interpolates between them while wheelSpeedMultiplier counts down
     * from 4000.
     */
    public static final void startLevelDrop() {
        if (wheelSpeedMultiplier <= 0) {
            if (level2 > 0) {
                gearCount = 14 + (level2 - 1) * 15;
                gearCount += bonusA * 15 / 100;
            } else {
                gearCount = bonusA * 14 / 100;
            }
            transferStep = gearCount;
        }

        wheelSpeedMultiplier = 4000;
        level2--;
        if (level2 > 0) {
            barTarget = 14 + (level2 - 1) * 15;
            return;
        }
        barTarget = 0;
    }

    /**
     * Places a 30-wide highlight span at the current bar width; from 119 on it collapses to zero
     * width.
     */
    public static final void startBarHighlight() {
        barTargetB = 1800;
        if (transferStep != 0) {
            offset = transferStep;
            offsetRight = transferStep + 30;
        } else {
            offset = barTarget;
            offsetRight = barTarget + 30;
        }

        if (offset < 119) {
            offsetRight = offset + 30;
        } else {
            offsetRight = offset;
        }
    }

    /**
     * Repaints the HUD incrementally: shownLevel, barTarget, elapsed, lapTime, brakeDirection,
     * lastCount and lastPending hold what is on screen, and only differences are painted unless
     * exitRequested asks for everything.
     */
    private static void drawHud2() {
        if (paused2) {
            return;
        }

        // Only one HUD element is refreshed per frame, chosen by the blink counter.
        int blink = blinkTimer % 6;
        // When the message label changed this frame, blink is -1, so no staggered field is redrawn
        // and none of their snapshots move.
        if (difficulty != dropCounter) {
            blink = -1;
        }

        int mode = carState[2];
        carSprite.anim = sprites[29];
        setClip(0, 180, 208, 24);

        int activeCount = 0;
        for (int i = 0; i < bodyTotal; i++) {
            if (Animation.moveableEntityState[i][4] > 0) {
                activeCount++;
            }
        }

        int newBar;
        if (wheelSpeedMultiplier > 0) {
            // Runs from gearCount at 4000 to barTarget at 0; 35 to 29 gives 32 at 2000. A shrink
            // is painted by drawing the background sequence over the lost span.
            newBar = barTarget + (gearCount - barTarget) * wheelSpeedMultiplier / 4000;

            int delta = newBar - transferStep;
            if (delta < 0) {
                setClip(20 + newBar, 190, delta * -1, 14);
                carSprite.startSequence(2);
                carSprite.draw(92, 102);
            }
            transferStep = newBar;
        } else if (transferStep != 0) {
            if (level2 > 0) {
                barTarget = 14 + (level2 - 1) * 15;
                barTarget += bonusA * 15 / 100;
            } else {
                barTarget = bonusA * 14 / 100;
            }

            carSprite.startSequence(2);
            carSprite.draw(92, 102);
            screenGraphics.setColor(highlightColor);
            fillClippedRect(5, 193, 12, 10);
            carSprite.startSequence(5 + level2);
            carSprite.draw(92, 102);

            if (shownLevel < level2) {
                fgRenderer.startSequence(3);
            }
            shownLevel = level2;

            if (barTarget > 0) {
                setClip(20, 190, barTarget, 14);
                carSprite.startSequence(4);
                carSprite.draw(92, 102);
            }

            transferStep = 0;
        }

        setClip(0, 180, 208, 24);

        if (!fgRenderer.finished) {
            fgRenderer.draw(92, 102);
        }

        if (exitRequested) {
            if (inIntro) {
                carSprite.startSequence(1);
            } else {
                carSprite.startSequence(0);
            }
            carSprite.draw(101, 104);
            carSprite.startSequence(38);
            carSprite.draw(120, 102);
            carSprite.startSequence(2);
            carSprite.draw(92, 102);

            if (transferStep != 0) {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                carSprite.startSequence(5 + shownLevel);
                carSprite.draw(92, 102);
                shownLevel = level2;

                setClip(20, 190, transferStep, 14);
                carSprite.startSequence(4);
                carSprite.draw(92, 102);
            } else {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                carSprite.startSequence(5 + level2);
                carSprite.draw(92, 102);

                shownLevel = level2;

                if (level2 > 0) {
                    barTarget = 14 + (level2 - 1) * 15;
                    barTarget += bonusA * 15 / 100;
                } else {
                    barTarget = bonusA * 14 / 100;
                }

                if (barTarget != 0) {
                    setClip(20, 190, barTarget, 14);
                    carSprite.startSequence(4);
                    carSprite.draw(92, 102);
                }
            }

            if (mode == 1) {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(fontColor);
                fillClippedRect(126, 0, 64, collisionData[0][1]);

                String text = new String(arrowIcons[50]);
                text = new StringBuffer().append(text).append(" ").append(new Integer(rewardLimits[carState[3]]).toString())
                        .append("$").toString();
                drawText(text, 0, 190, 0 + collisionData[0][1], 40);
            } else {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(fontColor);
                fillClippedRect(138, -4, 51, 14);
                writeNumberField(balance, 0, 189, -4, 24, 2);
            }

            setClip(0, 0, 208, 34);
            carSprite.startSequence(29 + activeIndex);
            carSprite.draw(104, 101);

            setClip(0, 0, 208, 34);
            carSprite.startSequence(28);
            carSprite.draw(104, 101);

            setClip(0, 0, 208, 34);
            carSprite.startSequence(18 + activeCount);
            carSprite.draw(104, 101);

            if (mode != 1 && mode != 3) {
                carSprite.startSequence(15);
                carSprite.draw(104, 101);

                // distance 250 fills 34 of the 68 pixels starting at x 123.
                int fillWidth = (distance * 68) / 500;
                if (fillWidth > 0) {
                    setClip(123, 0, fillWidth, 34);
                    carSprite.startSequence(16);
                    carSprite.draw(104, 101);
                }
            }

            if (mode == 2) {
                setClip(0, 0, 208, 34);
                drawText(new StringBuffer().append(pendingPoints).append(" PTS").toString(), 0, 205, 32, 40);
            }
        } else {
            if (shownLevel != level2 && (wheelSpeedMultiplier <= 0 || level2 < shownLevel)) {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                carSprite.startSequence(5 + level2);
                carSprite.draw(92, 102);

                if (shownLevel < level2) {
                    fgRenderer.startSequence(3);
                }
                shownLevel = level2;
            }

            if (wheelSpeedMultiplier <= 0) {
                if (level2 > 0) {
                    newBar = 14 + (level2 - 1) * 15;
                    newBar += bonusA * 15 / 100;
                } else {
                    newBar = bonusA * 14 / 100;
                }

                // Compares with the width last painted so only the changed span is redrawn.
                int delta = newBar - barTarget;
                if (delta > 0) {
                    setClip(20 + barTarget, 190, delta, 14);
                    carSprite.startSequence(4);
                    carSprite.draw(92, 102);
                } else if (delta < 0) {
                    setClip(20 + newBar, 190, delta * -1, 14);
                    carSprite.startSequence(2);
                    carSprite.draw(92, 102);
                }
                barTarget = newBar;
            }

            setClip(0, 0, 208, 146);

            if (mode != 1 && balance != lapTime && blink == 3) {
                screenGraphics.setColor(fontColor);
                fillClippedRect(138, -4, 51, 14);
                writeNumberField(balance, 0, 189, -4, 24, 2);
            }

            if (brakeDirection != activeIndex && blink == 4) {
                screenGraphics.setColor(fontColor);
                fillClippedRect(18, 1, 27, 18);
                carSprite.startSequence(29 + activeIndex);
                carSprite.draw(104, 101);
            }

            if (activeCount != lastCount && blink == 5) {
                screenGraphics.setColor(fontColor);
                fillClippedRect(59, 1, 12, 9);
                carSprite.startSequence(18 + activeCount);
                carSprite.draw(104, 101);
            }

            if (mode != 1 && mode != 3 && elapsed != distance && blink == 0) {
                // Same 68-pixel scale as the full redraw; growth paints the gained span with the
                // fill sequence, a drop repaints the lost span with the empty one.
                int oldX = elapsed * 68 / 500 + 123;
                int newX = distance * 68 / 500 + 123;

                if (elapsed < distance && newX - oldX > 0) {
                    setClip(oldX, 0, newX - oldX, 34);
                    carSprite.startSequence(16);
                    carSprite.draw(104, 101);
                }

                if (elapsed != distance && oldX - newX > 0) {
                    setClip(newX, 0, oldX - newX, 34);
                    screenGraphics.setColor(fontColor);
                    fillClippedRect(123, 8, 15, 11);
                    fillClippedRect(138, 10, 53, 9);
                    carSprite.startSequence(15);
                    carSprite.draw(104, 101);
                }
            }
        }

        if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
            if (difficulty != dropCounter) {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(fontColor);
                if (mode == 2) {
                    fillClippedRect(0, 21, 168, 14);
                } else {
                    fillClippedRect(0, 21, 208, 14);
                }

                if (fuel > 0) {
                    if (difficulty >= 19) {
                        if (mode == 2) {
                            drawTextLines(arrowIcons[difficulty], 0, 84, 22, 17);
                        } else {
                            String label = new String(arrowIcons[difficulty]);

                            if (mode == 1 && difficulty == 44) {
                                // The prize is the remaining distance times 10, plus 9 percent
                                // outside the intro: musicPos 300, position 250 and bonusCounter 0
                                // give 500, or 545.
                                int points = (musicPos - player.column + bonusCounter) * 1000;
                                int prize = points / 100;
                                if (!inIntro) {
                                    prize = (prize * 109) / 100;
                                }

                                String prizeText = new StringBuffer().append(label).append(" ").append(prize).toString();
                                if (inIntro) {
                                    label = new StringBuffer().append(prizeText).append(" M").toString();
                                } else {
                                    label = new StringBuffer().append(prizeText).append(" Y").toString();
                                }
                            }

                            drawText(label, 0, 104, 22, 17);
                        }
                    }
                } else {
                    // An expired message leaves the line cleared above and resets to 18, below
                    // every index triggerEvent sets, so no label is drawn.
                    difficulty = 18;
                }
            }
        }

        if (mode == 2 && pendingPoints != lastPending) {
            setClip(0, 0, 208, 34);
            screenGraphics.setColor(fontColor);
            fillClippedRect(165, 22, 40, 9);
            drawText(new StringBuffer().append(pendingPoints).append(" PTS").toString(), 0, 205, 32, 40);
        }

        // The speed, in the units of the options, at the right of the bottom strip.
        setClip(0, 180, 208, 24);
        screenGraphics.setColor(fontColor);
        fillClippedRect(144, 188, 62, 14);
        showStatus(toDisplaySpeed(player.speed), 0, 205, 201, 40);

        // Recording the label here makes the clear and draw above happen once per change.
        dropCounter = difficulty;

        if (blink == 0) {
            elapsed = distance;
        }

        if (blink == 3) {
            lapTime = balance;
        }

        if (blink == 4) {
            brakeDirection = activeIndex;
        }

        if (blink == 5) {
            lastCount = activeCount;
        }

        // Until a blink-5 frame records it, the points text is redrawn on every frame where it
        // differs.
        if (blink == 5) {
            lastPending = pendingPoints;
        }
    }

    /**
     * Kind 3 scores 1; kind 1 scores 2 when its tier (entity column 6 plus 1) is 1 to 3, else 1;
     * other kinds score nothing.
     */
    public static final void countPoint(Animation animation) {
        if (animation.kind == 3) {
            pendingPoints++;
            return;
        }
        if (animation.kind == 1) {
            int tier = Animation.moveableEntityState[animation.index][6] + 1;
            if (tier < 1 || tier > 3) {
                pendingPoints++;
                return;
            }

            pendingPoints += 2;
        }
    }

    /**
     * Maps a contact to an event by the other animation's status, kind and range; in mode 3 an
     * other with index 0 yields the negative-amount events 27 and 24.
     */
    public static final void onEvent(Animation animation, Animation other) {
        int mode = carState[2];

        if (animation.kind == 0) {
            if (other.remainingTime() > 0) {
                if (other.kind == 2) {
                    if (mode == 3) {
                        triggerEvent(25);
                        return;
                    }
                    triggerEvent(10);
                    return;
                }

                if (other.kind == 1) {
                    if (mode == 3) {
                        if (other.index == 0) {
                            triggerEvent(27);
                            return;
                        }
                        triggerEvent(22);
                        return;
                    }

                    if (other.variant == 1) {
                        if (blockTag < 800) {
                            triggerEvent(12);
                            return;
                        }

                        triggerEvent(11);
                        return;
                    }

                    if (other.range < 1400) {
                        triggerEvent(13);
                        return;
                    }

                    triggerEvent(14);
                    return;
                }

                if (other.kind == 3) {
                    if (other.range < 1400) {
                        triggerEvent(15);
                        return;
                    }
                    triggerEvent(16);
                    return;
                }

                triggerEvent(9);
                return;
            }

            if (mode == 3) {
                if (other.index == 0) {
                    triggerEvent(24);
                    return;
                }
                triggerEvent(23);
                return;
            }

            if (mode == 2) {
                countPoint(other);
            }

            if (other.kind == 3) {
                triggerEvent(20);
                return;
            }

            if (other.kind == 1) {
                triggerEvent(18);
                return;
            }

            return;
        }

        // Event 17 has no earnings case, so it only runs the clamp and message steps.
        if (other.kind == 0 && mode == 2) {
            triggerEvent(17);
        }
    }

    private static void updateTimers(int step) {
        if (carState[2] == 1) {
            if (screenState == 44) {
                int variant = carState[3];

                // Variant 2 runs both timers; each pays once per 5000 of step while its car is
                // inactive, then restarts from 0.
                if (variant == 0 || variant == 2) {
                    if (!enemy.active) {
                        bonusB += step;
                        if (bonusB >= 5000) {
                            Animation.grantBonusB();
                            bonusB = 0;
                        }
                    }
                }

                if (variant == 1 || variant == 2) {
                    if (!ambientSky.active) {
                        bonusC += step;
                        if (bonusC >= 5000) {
                            Animation.grantBonusC();
                            bonusC = 0;
                        }
                    }
                }
            }

            if (stage == 2 && player.column == 3 && !cloudHandlers[0].active) {
                if (bonusCounter < musicPos) {
                    Animation.moveableEntityState[0][0] = 243;
                    Animation.moveableEntityState[0][1] = 0;
                    Animation.moveableEntityState[0][2] = 300000;
                    Animation.moveableEntityState[0][3] = 150;
                    Animation.moveableEntityState[0][5] = 130;
                    Animation.moveableEntityState[0][4] = 130;

                    // Multiplying before dividing keeps the 50 percent raise to one truncation,
                    // e.g. 7 becomes 10.
                    cloudHandlers[0].stats[4] *= 150;
                    cloudHandlers[0].stats[4] /= 100;
                    cloudHandlers[0].index = 0;
                    cloudHandlers[0].active = true;
                    cloudHandlers[0].moveTo(player.column, player.depth, bonusCounter * 1000);
                    cloudHandlers[0].mode = 3;
                    cloudHandlers[0].speed = player.speed;
                    cloudHandlers[0].activate();
                }
            }

            // Also set on frames where the spawn above is skipped because bonusCounter has reached
            // musicPos.
            if (stage >= 2 && !cloudHandlers[0].active) {
                endFlag = true;
            }

            if (player.column % 50 == 0 || player.column == 1) {
                if (player.column != 0 && stage < 2 && player.speed != 0 && difficulty != 38 && difficulty != 39 && difficulty != 44) {
                    triggerEvent(26);
                }
            }
            return;
        }

        if (carState[2] == 0 || carState[2] == 2) {
            // If distance went back, the baseline follows so the thresholds can be crossed again.
            if (lastDistance > distance) {
                lastDistance = distance;
            }

            if (distance >= 190 && distance < 345) {
                // The bonuses at 190 and 345 are granted only on the frame distance crosses them.
                if (lastDistance < 190) {
                    Animation.grantBonusB();
                }
            } else if (distance >= 345 && distance < 420) {
                if (lastDistance < 345) {
                    Animation.grantBonusC();
                }
            } else if (distance >= 420 && distance < 500) {
                if (lastDistance > 420 && bonusC < 5000) {
                    bonusC += step;
                } else if (player.column <= musicPos - 20 || stage < heatLimit) {
                    Animation.resetBonus();
                    bonusC = 0;
                }
            } else if (distance >= 500) {
                // From 500 on, bonusB pays every 10000 of step while enemy is inactive and is held
                // at 0 while it is active.
                if (enemy.active) {
                    bonusB = 0;
                } else if (bonusB >= 10000) {
                    Animation.grantBonusB();
                    bonusB = 0;
                } else {
                    bonusB += step;
                }

                Animation.grantBonusC();
            }

            lastDistance = distance;
        }
    }

    /**
     * Does nothing when no resource is open. Close errors are ignored; saveVersion -1 then forces
     * openResource to reopen even for the same name.
     */
    public static final void releaseStream() {
        if (statusText != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
            }

            saveVersion = -1;
            statusText = null;
            System.gc();
        }
    }

    // Resource pack header: 16-bit entry count, then one 32-bit little-endian offset per entry.
    public static final boolean openResource(String resourceName) {
        // Reuse is by reference: only the same String object with a stream still open skips the
        // reopen.
        if (resourceName == statusText && saveVersion != -1) {
            return true;
        }

        releaseStream();

        // This 1024-byte buffer is shared by skipBytes and backward seeks, whose chunk size
        // matches it.
        if (readBuffer == null) {
            readBuffer = new byte[1024];
        }

        statusText = resourceName;
        try {
            resourceStream = GameCanvas.class.getResourceAsStream(resourceName);
            entryCount = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            // Table offsets count from the first byte after the header, so dataStart is 2 plus 4
            // per entry; 3 entries give 14.
            dataStart = 2 + (entryCount << 2);

            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = ((resourceStream.read() & 255)
                        | ((resourceStream.read() & 255) << 8)
                        | ((resourceStream.read() & 255) << 16)
                        | ((resourceStream.read() & 255) << 24));
                // Each size is the gap to the next offset, so the last entry's size stays 0.
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // From here saveVersion must equal the bytes consumed, and every read below keeps it
            // in step.
            saveVersion = dataStart;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void seekEntry(int index) {
        // Out-of-range indices leave the stream where it is and report nothing.
        if (index < 0 || index >= entryCount) {
            return;
        }

        int start = entryOffsets[index] + dataStart;
        try {
            // Forward seeks skip from the current position, e.g. at 100 with an entry starting at
            // 340, 240 bytes are read and discarded.
            if (start >= saveVersion) {
                skipBytes(start - saveVersion);
                return;
            }

            // Seeking backwards: reopen the stream and skip from the beginning.
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
            }
            System.gc();

            resourceStream = GameCanvas.class.getResourceAsStream(statusText);
            // The target is recorded before the skip because these reads bypass skipBytes and its
            // counting.
            saveVersion = start;

            // A read may deliver fewer bytes than asked, so each takes off what it got.
            int remaining = start;
            int got;
            while (remaining > 1024 && (got = resourceStream.read(readBuffer, 0, 1024)) > 0) {
                remaining -= got;
            }

            while (remaining > 0 && (got = resourceStream.read(readBuffer, 0, remaining)) > 0) {
                remaining -= got;
            }
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static final int readBytes(byte[] buffer, int length) {
        int read = 0;
        try {
            // A stream may return fewer bytes than asked, so reading goes on to the end of the range.
            int got;
            while (read < length && (got = resourceStream.read(buffer, read, length - read)) > 0) {
                read += got;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The counter advances by the requested length, not the returned count, so it matches the
        // stream position only while the stream has the bytes.
        saveVersion += length;

        return read;
    }

    private static int readBytesAt(byte[] buffer, int offset, int length) {
        int read = 0;
        try {
            int got;
            while (read < length && (got = resourceStream.read(buffer, offset + read, length - read)) > 0) {
                read += got;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveVersion += length;

        return read;
    }

    public static final int readUByte() {
        try {
            saveVersion++;
            // At end of stream read() gives -1, which the mask turns into 255.
            return resourceStream.read() & 255;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int readByteRaw() {
        try {
            saveVersion++;
            // Unlike readUByte, this passes -1 through at end of stream.
            return resourceStream.read();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final short readUShort() {
        try {
            saveVersion += 2;
            // Little-endian; the short cast makes values from 32768 up come back negative, while
            // readUShortLe keeps 0..65535.
            return (short) ((resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int readUShortLe() {
        try {
            saveVersion += 2;
            return (resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static void skipBytes(int length) {
        try {
            // The counter moves by the full length up front, even if a read below throws.
            saveVersion += length;
            // A read may deliver fewer bytes than asked, so each takes off what it got.
            int got;
            while (length > 1024 && (got = resourceStream.read(readBuffer, 0, 1024)) > 0) {
                length -= got;
            }
            while (length > 0 && (got = resourceStream.read(readBuffer, 0, length)) > 0) {
                length -= got;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void stopMusic(int ignored) {
        MusicPlayer.initMusic();
    }

    private static void playSound(int track) {
        MusicPlayer.prefetchTrack(track);
    }

    /**
     * Posts the request through MusicPlayer's shared fields and yields so another thread can act
     * on it.
     */
    public static final void queueEffect(int track, int loopCount) {
        MusicPlayer.pendingTrack = track;
        MusicPlayer.pendingLoopCount = loopCount;
        MusicPlayer.playPending = true;
        Thread.yield();
    }

    private static boolean checkFlag(int track) {
        return MusicPlayer.isPlaying(track);
    }

    private static boolean isReady() {
        return MusicPlayer.isCurrentPlaying();
    }

    private static void flushState() {
        MusicPlayer.playFallbackTrack();
    }

    private static int getSelection() {
        return MusicPlayer.currentTrack;
    }

    private static void showStatus(int value, int font, int x, int y, int anchor) {
        writeNumberField(value, font, x, y, anchor, 0);
    }

    private static void writeNumberField(int n, int font, int x, int y, int anchor, int unitLength) {
        int i;
        // 数字右对齐写入，高位不足处补空格，末尾留出 unitLength 个字符给单位
        for (i = 0; i < keyBuffer.length - unitLength; i++) {
            if (n > 0) {
                keyBuffer[(keyBuffer.length - (i + 1)) - unitLength] = (byte) ((n % 10) + 48);
            } else if (i == 0) {
                keyBuffer[(keyBuffer.length - (i + 1)) - unitLength] = 48;
            } else {
                keyBuffer[(keyBuffer.length - (i + 1)) - unitLength] = 32;
            }
            n /= 10;
        }
        // keyBuffer is shared, so any unitLength other than 0, 2 or 4 leaves the unit cells as the
        // previous call wrote them.
        if (unitLength == 2) {
            // " $"
            keyBuffer[keyBuffer.length - unitLength] = 32;
            keyBuffer[(keyBuffer.length - unitLength) + 1] = 36;
        } else if (unitLength == 4) {
            if (inIntro) {
                // "KM/H"
                keyBuffer[keyBuffer.length - unitLength] = 75;
                keyBuffer[(keyBuffer.length - unitLength) + 1] = 77;
                keyBuffer[(keyBuffer.length - unitLength) + 2] = 47;
                keyBuffer[(keyBuffer.length - unitLength) + 3] = 72;
            } else {
                // " MPH"
                keyBuffer[keyBuffer.length - unitLength] = 32;
                keyBuffer[(keyBuffer.length - unitLength) + 1] = 77;
                keyBuffer[(keyBuffer.length - unitLength) + 2] = 80;
                keyBuffer[(keyBuffer.length - unitLength) + 3] = 72;
            }
        }
        drawTextLines(keyBuffer, font, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than maxWidth and at most maxHeight / line height lines.
     * Returns the bytes with newlines inserted and no trailing newline. Spaces measure
     * fontMetrics[2] each; glyphs measure fontMetrics[0] plus the frame's anchorX.
     */
    private static byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
        short[] glyphFrames = glyphIndex[font];
        short[] metrics = collisionData[font];
        int lineWidth = 0;
        int lineCount = 0;
        glyphFont.startSequence(0);
        int maxLines = maxHeight / metrics[1];
        // One line is gathered here, so a line cannot exceed 256 bytes. The copy below stops at
        // the first zero, so text must hold no zero bytes.
        byte[] lineBuffer = new byte[256];
        // Leaves room for an extra newline per narrowest line. maxWidth must be at least
        // metrics[1] - 1 and metrics[1] above 1, or the division throws ArithmeticException.
        byte[] wrappedText = new byte[text.length + (text.length / (maxWidth / (metrics[1] - 1)))];
        int bufferIndex = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int lineLength = 0;
        for (int charIndex = 0; charIndex < text.length; charIndex++) {
            int scanPos = charIndex;
            if (charIndex < text.length && text[scanPos] == 32) {
                spaceWidth = 0;
                while (scanPos < text.length && text[scanPos] == 32) {
                    spaceWidth += metrics[2];
                    scanPos++;
                }
            }
            if (scanPos < text.length && text[scanPos] != 32 && text[scanPos] != 10) {
                wordWidth = 0;
                wordStart = scanPos;
                while (scanPos < text.length && text[scanPos] != 32 && text[scanPos] != 10) {
                    if ((text[scanPos] & 255) < glyphFrames.length) {
                        glyphFont.setFrameWithAnchor(glyphFrames[text[scanPos] & 255]);
                        wordWidth += glyphFont.anchorX + metrics[0];
                    }
                    scanPos++;
                }
            }
            // 单词放得下时并入当前行缓冲
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for (int i = charIndex; i < scanPos; i++) {
                    lineBuffer[lineLength] = text[i];
                    lineLength++;
                }
                if (scanPos < text.length) {
                    charIndex = scanPos - 1;
                }
            }
            // 行满、文本结束或遇到换行时输出当前行
            if (wordWidth + spaceWidth + lineWidth > maxWidth || scanPos == text.length || text[scanPos] == 10) {
                if (lineLength != 0) {
                    for (int bufIdx = 0; lineBuffer[bufIdx] != 0; bufIdx++) {
                        wrappedText[bufferIndex++] = lineBuffer[bufIdx];
                    }
                    for (int i = 0; i < 256; i++) {
                        lineBuffer[i] = 0;
                    }
                    // An overflowing word restarts the next line at wordStart, since the loop adds
                    // one, and the spaces before it are dropped. Otherwise scanning resumes past
                    // the newline or at the end.
                    charIndex = (wordWidth + spaceWidth) + lineWidth > maxWidth ? wordStart - 1 : scanPos;
                    wordWidth = 0;
                    spaceWidth = 0;
                    lineLength = 0;
                } else {
                    charIndex = scanPos;
                }
                if (charIndex != text.length && lineCount + 1 != maxLines) {
                    wrappedText[bufferIndex++] = 10;
                }
                lineWidth = 0;
                // Text beyond maxLines is dropped.
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }
        byte[] finalText = new byte[bufferIndex];
        System.arraycopy(wrappedText, 0, finalText, 0, bufferIndex);
        return finalText;
    }

    private static void drawText(String str, int font, int dstX, int dstY, int anchor) {
        byte[] text = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // The cast keeps only the low 8 bits of each char.
            text[i] = (byte) str.charAt(i);
        }
        drawTextLines(text, font, dstX, dstY, anchor);
    }

    /**
     * Draws byte text with glyphFont. Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM,
     * 2 VCENTER; anything else draws from the top-left.
     */
    private static void drawTextLines(byte[] text, int font, int dstX, int dstY, int anchor) {
        short[] glyphFrames = glyphIndex[font];
        short[] metrics = collisionData[font];
        int textHeight = metrics[1];
        int totalWidth = 0;
        int startX = dstX;
        int startY = dstY;
        glyphFont.startSequence(0);
        // This pass measures only the first line's width but the full height, adding one line
        // height per newline. Later lines are measured again at each newline so every line aligns
        // on its own.
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 255;
            if (ch < glyphFrames.length) {
                if (ch == 10) {
                    textHeight += metrics[1];
                } else if (textHeight == metrics[1]) {
                    if (ch == 32 || glyphFrames[ch] < 0) {
                        totalWidth += metrics[2];
                    } else {
                        glyphFont.setFrameWithAnchor(glyphFrames[ch]);
                        totalWidth += metrics[0] + glyphFont.anchorX;
                    }
                }
            }
        }
        if ((anchor & 8) != 0) {
                // Subtracting width - 1 puts the last pixel of the line on dstX.
                startX -= totalWidth - 1;
        } else if ((anchor & 1) != 0) {
                startX -= totalWidth >> 1;
        }
        if ((anchor & 32) != 0) {
            startY -= textHeight;
        } else if ((anchor & 2) != 0) {
            startY -= textHeight >> 1;
        }
        for (int i2 = 0; i2 < text.length; i2++) {
            int ch = text[i2] & 255;
            if (ch >= glyphFrames.length) {
                ch = 32;
            }
            if (ch == 10) {
                startX = dstX;
                int lineWidth = 0;
                for (int j = i2 + 1; j < text.length; j++) {
                    int nextCh = text[j] & 255;
                    if (nextCh >= glyphFrames.length) {
                        nextCh = 32;
                    }
                    if (nextCh == 10) {
                        break;
                    }
                    if (nextCh == 32 || glyphFrames[nextCh] < 0) {
                        lineWidth += metrics[2];
                    } else {
                        glyphFont.setFrameWithAnchor(glyphFrames[nextCh]);
                        lineWidth += metrics[0] + glyphFont.anchorX;
                    }
                }
                if ((anchor & 8) != 0) {
                    startX -= lineWidth - 1;
                } else if ((anchor & 1) != 0) {
                    startX -= lineWidth >> 1;
                }
                startY += metrics[1];
            } else if (glyphFrames[ch] < 0) {
                startX += metrics[2];
            } else {
                glyphFont.setFrameWithAnchor(glyphFrames[ch]);
                glyphFont.draw(startX, startY);
                startX += metrics[0] + glyphFont.anchorX;
            }
        }
    }

    private static Image createTextImage(String str, int font, int anchor) {
        byte[] text = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            text[i] = (byte) str.charAt(i);
        }
        return renderTextImage(text, font, anchor);
    }

    /**
     * Returns an image as wide as the widest line and as tall as all lines, each plus 1 px, with a
     * transparent background. Returns null when nothing measures wider than zero, e.g. empty text
     * or only newlines.
     */
    private static Image renderTextImage(byte[] text, int font, int anchor) {
        short[] glyphFrames = glyphIndex[font];
        short[] metrics = collisionData[font];
        int textHeight = metrics[1];
        int lineWidth = 0;
        int textWidth = 0;
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 255;
            if (ch < glyphFrames.length) {
                if (ch == 10) {
                    textHeight += metrics[1];
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                } else if (ch == 32 || glyphFrames[ch] < 0) {
                    lineWidth += metrics[2];
                } else {
                    glyphFont.setFrameWithAnchor(glyphFrames[ch]);
                    lineWidth += metrics[0] + glyphFont.anchorX;
                }
            }
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth <= 0) {
            return null;
        }
        int imageWidth = textWidth + 1;
        int imageHeight = textHeight + 1;
        // These offsets place the anchor point inside the image, so the alignment shift in
        // drawTextLines lands the text within it.
        int xOffset = 0;
        int yOffset = 0;
        if ((anchor & 8) != 0) {
            xOffset = imageWidth;
        } else if ((anchor & 1) != 0) {
            xOffset = imageWidth >> 1;
        }
        if ((anchor & 32) != 0) {
            yOffset = imageHeight;
        } else if ((anchor & 2) != 0) {
            yOffset = imageHeight >> 1;
        }
        // screenGraphics points at the image so fillClippedRect and drawTextLines draw into it. It
        // is restored only when the method returns normally.
        Graphics savedGraphics = screenGraphics;
        Image textImage = Image.createImage(imageWidth, imageHeight);
        int[] pixels = new int[imageWidth * imageHeight];
        screenGraphics = textImage.getGraphics();
        screenGraphics.setColor(16711935);
        fillClippedRect(0, 0, imageWidth, imageHeight);
        drawTextLines(text, font, xOffset, yOffset, anchor);
        textImage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // 将品红底色替换为全透明像素
        int bgColor = displayColor();
        for (int i2 = 0; i2 < imageWidth * imageHeight; i2++) {
            if ((pixels[i2] & 16777215) == bgColor) {
                // 0x00FFFFFF has zero alpha, and createRGBImage with alpha processing treats it as
                // fully transparent.
                pixels[i2] = 16777215;
            }
        }
        screenGraphics = savedGraphics;
        return Image.createRGBImage(pixels, imageWidth, imageHeight, true);
    }

    // Magenta as an image stores it, the key colour of images drawn on a transparent background.
    // Read back from a probe image: MicroEmulator's Graphics has no getDisplayColor.
    private static int maskKey = -1;

    private static int displayColor() {
        if (maskKey == -1) {
            int[] stored = new int[1];
            Image probe = Image.createImage(1, 1);
            Graphics g = probe.getGraphics();
            g.setColor(16711935);
            g.fillRect(0, 0, 1, 1);
            probe.getRGB(stored, 0, 1, 0, 0, 1, 1);
            maskKey = stored[0] & 16777215;
        }
        return maskKey;
    }

    /**
     * 从当前赛道段起向前计算 20 段的三维位置、方向增量及两端的屏幕投影。
     */
    private static void computeOrbitPoints() {
        int trackSegment = currentSlot;
        // playerX is the 0..999 position inside the segment, so only the part of the bend not yet
        // run is applied. Bend 40 at playerX 250 gives 30.
        int bendLeft = (mapDataB[trackSegment] * (1000 - playerX)) / 1000;
        int heading = bendLeft + 360;
        if (flag) {
            heading -= 40;
        }
        while (heading < 0) {
            heading += 1440;
        }
        while (heading >= 1440) {
            heading -= 1440;
        }
        // slope is taken per segment from mapDataC relative to the player's jumpHeight. heading
        // instead accumulates bends.
        int slope = mapDataC[trackSegment] - jumpHeight;
        while (slope < 0) {
            slope += 1440;
        }
        while (slope >= 1440) {
            slope -= 1440;
        }
        int segmentX = -playerY;
        int segmentDepth = -playerX;
        int segmentHeight = dragging ? (-altitudeBase) + 100 : -altitudeBase;
        mapOffsetX = trackSegment;
        mapOffsetY = 0;
        for (int idx = 0; idx < 20; idx++) {
            objWidths[idx] = 0;
            // Angles wrap at 1440, and (angle << 12) / 1440 maps 0..1439 to 0..4095. The +360
            // offsets reach 1799, index 5117, so shortTable must hold at least 5118 entries.
            int stepX = ((shortTable[((heading + 360) << 12) / 1440] * 2) * 1000) >> 12;
            int stepDepth = ((((shortTable[(heading << 12) / 1440] * 2) * (shortTable[((slope + 360) << 12) / 1440] * 2)) >> 12) * 1000) >> 12;
            int stepHeight = ((shortTable[(slope << 12) / 1440] * 2) * 1000) >> 12;
            int nearDepth = segmentDepth;
            int farDepth = segmentDepth + stepDepth;
            int widthStart = exitY << 1;
            int widthEnd = exitY << 1;
            int nearX = segmentX - exitY;
            int farX = nearX + stepX;
            int nearHeight = segmentHeight;
            int farHeight = segmentHeight + stepHeight;
            // A segment whose far end is not beyond finishLine is left unprojected, and its label
            // arrays keep earlier values.
            if (farDepth >= finishLine) {
                // 近端在裁剪面之前时，插值到裁剪面上
                if (nearDepth < finishLine) {
                    nearX += ((farX - nearX) * (finishLine - nearDepth)) / (farDepth - nearDepth);
                    nearHeight += ((farHeight - nearHeight) * (finishLine - nearDepth)) / (farDepth - nearDepth);
                    nearDepth = finishLine;
                }
                // scale is bulletCount / depth in 16.16. Screen x is centred on 104, and y is
                // measured upward from carY.
                int scale = (bulletCount << 16) / nearDepth;
                int nearScreenY = carY - ((nearHeight * scale) >> 16);
                int nearScreenX = 104 + ((nearX * scale) >> 16);
                int nearScreenWidth = (widthStart * scale) >> 16;
                int scale2 = (bulletCount << 16) / farDepth;
                int farScreenY = carY - ((farHeight * scale2) >> 16);
                int farScreenX = 104 + ((farX * scale2) >> 16);
                int farScreenWidth = (widthEnd * scale2) >> 16;
                // Two-row mode rounds rows up to even, e.g. 5 becomes 6, so row stepping in
                // drawOrbitTrail stays aligned.
                if (exitX == 2) {
                    nearScreenY = (nearScreenY + 1) & -2;
                    farScreenY = (farScreenY + 1) & -2;
                }
                labelX[idx] = nearScreenX;
                labelY[idx] = nearScreenY;
                labelW[idx] = nearScreenWidth;
                labelH[idx] = farScreenX;
                bottomY[idx] = farScreenY;
                labelAlpha[idx] = farScreenWidth;
            }
            // drawOrbitTrail reads these per-row starts and directions. hitBoxes plus deltaY is
            // the far depth it tests.
            objX[idx] = trackSegment;
            objY[idx] = segmentX;
            hitBoxes[idx] = segmentDepth;
            animFrames[idx] = segmentHeight;
            animTimes[idx] = stepX;
            deltaY[idx] = stepDepth;
            deltaZ[idx] = stepHeight;
            mapOffsetY++;
            trackSegment++;
            if (trackSegment >= musicPos) {
                trackSegment = 0;
            }
            segmentX += stepX;
            segmentDepth += stepDepth;
            segmentHeight += stepHeight;
            // The bend of the segment just entered is added after trackSegment wraps at musicPos.
            heading += mapDataB[trackSegment];
            slope = mapDataC[trackSegment] - jumpHeight;
            while (heading < 0) {
                heading += 1440;
            }
            while (heading >= 1440) {
                heading -= 1440;
            }
            while (slope < 0) {
                slope += 1440;
            }
            while (slope >= 1440) {
                slope -= 1440;
            }
        }
    }

    /**
     * 按赛道段由近及远绘制路面贴图。
     * 每段在两端的投影之间逐行插值横向位置与宽度，按宽度选取缩放好的图片绘制。
     */
    private static void drawOrbitTrail() {
        int segmentIndex = currentSlot;
        gridSize = 180;
        int previousY = 180;
        screenGraphics.setColor(16711680);
        resetClip();
        for (int row = 0; row < 20; row++) {
            int farDepth = hitBoxes[row] + deltaY[row];
            // Must match the test in computeOrbitPoints. Rows whose far end lies before finishLine
            // keep stale projection values and are skipped here. segmentIndex still advances, so
            // it stays equal to currentSlot + row modulo musicPos, the same as objX.
            if (farDepth < finishLine) {
                segmentIndex++;
                if (segmentIndex >= musicPos) {
                    segmentIndex = 0;
                }
            } else {
                angles[row] = previousY;
                int nearX = labelX[row];
                int nearY = labelY[row];
                int nearWidth = labelW[row];
                int farX = labelH[row];
                int farY = bottomY[row];
                int farWidth = labelAlpha[row];
                if (nearY >= horizonY2 && farY <= clipMax) {
                    // A near end above its far end on screen means the segment is hidden behind a
                    // crest. It is not painted and only moves previousY.
                    if (nearY < farY) {
                        if (nearY < previousY) {
                            previousY = nearY + 1;
                        }
                        angles[row] = previousY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        // gridSize holds the highest row already painted by nearer segments.
                        // Starting below it keeps farther road from painting over nearer road.
                        if (nearY >= gridSize) {
                            y = gridSize - exitX;
                        }
                        if (y >= clipMax) {
                            y = clipMax - exitX;
                        }
                        if (farY < horizonY2) {
                            farY = horizonY2;
                        }
                        if (y >= farY) {
                            // Rows run upward from the near end, so bottomY[row] - nearY - 1 is at
                            // most -1 and never zero. The steps reach the far end as projected,
                            // even where farY is clamped to the horizon. The 16.16 steps are
                            // subtracted per row to move toward the far end. Near x 80, far x 90,
                            // nearY 150 and far end 120 give xStep of about -0.32 px, so x reaches
                            // about 90 at the far row.
                            int xStep = ((farX - nearX) << 16) / (bottomY[row] - nearY - 1);
                            int wStep = ((farWidth - nearWidth) << 16) / (bottomY[row] - nearY - 1);
                            int fracX = (nearX << 16) + (y - nearY) * xStep;
                            int fracW = (nearWidth << 16) + (y - nearY) * wStep;
                            // In two-row mode each step covers two rows, matching the even rows
                            // produced in computeOrbitPoints.
                            if (exitX == 2) {
                                xStep <<= 1;
                                wStep <<= 1;
                            }
                            // Only the 12 nearest rows get images. Farther visible rows just raise
                            // gridSize.
                            if (row < 12) {
                                Image[] surfaceImages = imageGrid[segmentIndex & 1];
                                while (y >= farY) {
                                    int spriteW = fracW >> 16;
                                    if (spriteW >= minSpriteWidth && spriteW <= maxSpriteWidth) {
                                        // Images are spaced every 2 px of width from
                                        // minSpriteWidth, so width 27 with minSpriteWidth 20 picks
                                        // index 3. Each set needs at least (maxSpriteWidth -
                                        // minSpriteWidth) / 2 + 1 entries.
                                        int imgIndex = (spriteW - minSpriteWidth) / 2;
                                        int imgW = surfaceImages[imgIndex].getWidth();
                                        int excess = imgW - spriteW;
                                        // The image is wider than the projected road. Half the
                                        // excess centres it, and the rest shifts it in proportion
                                        // to playerY over the full road width exitY * 2.
                                        int drawX = ((fracX >> 16) - (excess >> 1)) - ((excess * playerY) / (exitY << 1));
                                        // Flag 16 draws only the middle half of the image, exitX
                                        // rows tall, anchored top-left (20).
                                        if ((levelFlags[segmentIndex] & 16) != 0) {
                                            drawClippedRegion(surfaceImages[imgIndex], imgW >> 2, 0, imgW >> 1, exitX, 0, drawX + (imgW >> 2), y, 20);
                                        } else {
                                            drawImage(surfaceImages[imgIndex], drawX, y, 20);
                                        }
                                    }
                                    y -= exitX;
                                    fracX -= xStep;
                                    fracW -= wStep;
                                }
                                gridSize = y + exitX;
                            } else {
                                gridSize = farY;
                            }
                        }
                    }
                }
                segmentIndex++;
                if (segmentIndex >= musicPos) {
                    segmentIndex = 0;
                }
            }
        }
        resetClip();
    }

    /**
     * 推进一帧：更新各对象，计算车辆排名，并更新摄像机位置与背景滚动。
     */
    private static void advanceTime(int frameDelta) {
        for (int i = 0; i < difficulty4; i++) {
            // Only positive timers count down, and a large frameDelta can take one below zero.
            if (entryTimers[i] > 0) {
                entryTimers[i] -= frameDelta;
            }
        }
        for (int i = 0; i < bodies.length; i++) {
            bodies[i].age(frameDelta);
        }
        player.update(frameDelta);
        for (int i = 0; i < cloudHandlers.length; i++) {
            cloudHandlers[i].updateCloud(frameDelta);
        }
        enemy.updateTimers(frameDelta);
        ambientSky.updateSky(frameDelta);
        // State 9 stops all chasing. The player's own step is gated separately by paused2 and
        // stage.
        boolean isPlayerDead = player.state == 9;
        if (!isPlayerDead) {
            for (int i = 0; i < bridgeHandlers.length; i++) {
                if (bridgeHandlers[i].active) {
                    bridgeHandlers[i].chase(player);
                }
            }
        }
        if (!isPlayerDead) {
            for (int i = 0; i < cloudHandlers.length; i++) {
                // Handlers run only when their lane is less than three ahead of the player, and
                // any behind always qualify. remainingTime is checked again because tickTimers may
                // use it up.
                if (cloudHandlers[i].active && cloudHandlers[i].column - player.column < 3) {
                    if (cloudHandlers[i].remainingTime() > 0) {
                        cloudHandlers[i].tickTimers(frameDelta);
                    }
                    if (cloudHandlers[i].remainingTime() > 0) {
                        cloudHandlers[i].chase(player);
                    }
                    cloudHandlers[i].step(frameDelta);
                }
            }
        }
        if (!isPlayerDead) {
            for (int i = 0; i < bodies.length; i++) {
                if (bodies[i].active) {
                    bodies[i].chase(player);
                    bodies[i].step(frameDelta);
                }
            }
        }
        if (!paused2) {
            finishSpriteSet.updateFinish(frameDelta);
        }
        if (!paused2 && stage <= heatLimit) {
            player.tickTimers(frameDelta);
            player.step(frameDelta);
        }
        boolean isPlayerDeadAfterUpdate = player.state == 9;
        if (!isPlayerDeadAfterUpdate && enemy.active) {
            if (enemy.remainingTime() > 0) {
                enemy.tickTimers(frameDelta);
            }
            if (enemy.remainingTime() > 0) {
                enemy.chase(player);
            }
            enemy.step(frameDelta);
        }
        if (stage <= heatLimit) {
            int nextRank = 0;
            int activeCars = 0;
            int idleCars = 0;
            // Racing cars (slot 4 above 0) get consecutive ranks in slot 6 in array order, and
            // others get -1. Cars already at -2 keep it and count as idle.
            for (int i = 0; i < bodyTotal; i++) {
                if (Animation.moveableEntityState[i][4] > 0) {
                    activeCars++;
                    if (Animation.moveableEntityState[i][6] == -2) {
                        idleCars++;
                    } else {
                        Animation.moveableEntityState[i][6] = nextRank;
                        nextRank++;
                    }
                } else {
                    Animation.moveableEntityState[i][6] = -1;
                }
            }
            activeIndex = -1;
            // Only the first two cloudHandlers are checked. Those with time left and a negative
            // delay put the lowest rank into activeIndex, then their own rank moves one down.
            for (int i = 0; i < 2; i++) {
                int ci;
                if (cloudHandlers[i].active && (ci = cloudHandlers[i].index) >= 0 && cloudHandlers[i].remainingTime() > 0 && cloudHandlers[i].getDelay() < 0) {
                    int rank = Animation.moveableEntityState[ci][6];
                    if (activeIndex == -1 || activeIndex > rank) {
                        activeIndex = (byte) rank;
                    }
                    Animation.moveableEntityState[ci][6]++;
                }
            }
            // With no such handler, activeIndex is 0 if no ranked racing car exists. Otherwise it
            // is one past the highest rank held by a handler with time left, or the count of
            // ranked cars.
            if (activeIndex == -1) {
                int firstNormal = 0;
                while (firstNormal < bodyTotal && (Animation.moveableEntityState[firstNormal][6] < 0 || Animation.moveableEntityState[firstNormal][4] <= 0)) {
                    firstNormal++;
                }
                if (firstNormal == bodyTotal) {
                    activeIndex = 0;
                } else {
                    int highestActive = -1;
                    for (int i = 0; i < 2; i++) {
                        int ci2;
                        if (cloudHandlers[i].active && (ci2 = cloudHandlers[i].index) >= 0 && cloudHandlers[i].remainingTime() > 0) {
                            int rank = Animation.moveableEntityState[ci2][6];
                            if (rank > highestActive) {
                                highestActive = rank;
                            }
                        }
                    }
                    if (highestActive == -1) {
                        activeIndex = (byte) (activeCars - idleCars);
                    } else {
                        activeIndex = (byte) (highestActive + 1);
                    }
                }
            }
            if (!enemy.active && (activeCars <= 0 || activeIndex == 0)) {
                endFlag = true;
            }
        }
        updateShake(frameDelta);
        horizonY2 = 34;
        clipMax = 180;
        carY = 116 + (carOffsetX >> 1);
        cameraOffset = 640;
        // The previous slot and fraction must be saved before currentSlot is overwritten, because
        // the scroll update below uses them.
        playerVx = currentSlot;
        playerVy = playerX;
        currentSlot = player.column;
        // A negative result borrows one segment: posX 300 gives playerX 660 on the previous slot.
        // A single borrow is enough only while posX is at least -360.
        playerX = player.posX - cameraOffset;
        if (playerX < 0) {
            playerX += 1000;
            currentSlot--;
            if (currentSlot < 0) {
                currentSlot += musicPos;
            }
        }
        playerY = player.posY;
        int prevSlot = currentSlot - 1;
        if (prevSlot < 0) {
            prevSlot += musicPos;
        }
        int slopeY = mapDataC[currentSlot] - mapDataC[prevSlot];
        // Height is interpolated between the previous and current slot: 20 and 60 at playerX 250
        // give 30.
        jumpHeight = ((slopeY * playerX) / 1000) + mapDataC[prevSlot];
        cloudY = 54 + (carOffsetX << 1) + ((computeSin((jumpHeight * PLANE_ANGLE) / 720) * 128) >> 16);
        // Scroll adds bend times distance run. On a slot change it adds the rest of the old slot
        // plus the part of the new one, which covers at most one boundary per frame.
        if (playerVx == currentSlot) {
            horizonY -= ((mapDataB[playerVx] * 16) * (playerX - playerVy)) / 1000;
        } else {
            horizonY -= ((mapDataB[playerVx] * 16) * (1000 - playerVy)) / 1000;
            horizonY -= ((mapDataB[currentSlot] * 16) * playerX) / 1000;
        }
        while (horizonY < 0) {
            horizonY += 5760;
        }
        // horizonY ends in 0..5760 inclusive. cloudX scales it to 0..208, so 2880 gives 104.
        while (horizonY > 5760) {
            horizonY -= 5760;
        }
        cloudX = (208 * horizonY) / 5760;
        while (cloudX < 0) {
            cloudX += 208;
        }
        while (cloudX > 208) {
            cloudX -= 208;
        }
    }

    // Projects column boxes to screen coordinates; the fog level is kept in bits 8-15 of the flags.
    private static void projectSprites() {
        // Every flag is cleared first. Columns whose segment is not 4096 or 4097, or whose depth
        // is 100 or less, end with flags 0, and drawScene draws no box for them.
        for (int i = mapOffsetY - 1; i >= 0; i--) {
            columnFlags[i] = 0;
            short flags = segmentFlags[objX[i]];

            if (flags == 4096 || flags == 4097) {
                int boxLeft = -1 * exitY + objY[i];
                int boxRight = exitY + objY[i];
                int boxBottom = 0 + animFrames[i];
                int boxTop = buttonPadding + animFrames[i];

                int z = hitBoxes[i];
                if (z > 100) {
                    columnFlags[i] = flags & 1;
                    // The low two bits become 1 for segment flags 4096 and 2 for 4097; drawScene
                    // draws a shoulder strip for 1 and a wall box for 2.
                    columnFlags[i] = columnFlags[i] + 1;

                    int fog = 0;
                    if (z >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 20000. For
                        // example, fogStart 10000 and z 15000 give 5000*255/10000 = 127.
                        fog = ((z - fogStart) * 255) / (20000 - fogStart);
                    }

                    columnFlags[i] |= (fog << 8);
                    // Perspective scale in 16.16 fixed point. For example, bulletCount 200 and z
                    // 1000 give 13107, so a world x of -500 maps to 104 + (-100) = 4.
                    int scale = (bulletCount << 16) / z;

                    buttonY[i] = 104 + ((boxLeft * scale) >> 16);
                    buttonW[i] = 104 + ((boxRight * scale) >> 16);
                    // Screen y grows downward, so the lower world edge gives the larger value,
                    // which is stored in columnTop.
                    columnTop[i] = carY - ((boxBottom * scale) >> 16);
                    buttonColor[i] = carY - ((boxTop * scale) >> 16);
                }
            }
        }
    }

    /**
     * Draws the visible columns far to near (highest index first), so nearer columns paint over
     * farther ones. Each column is clipped between horizonY2 and angles[k] while its geometry is
     * drawn.
     */
    private static void drawScene() {
        lastSegmentStep = (objY[3] - objY[0]) / 10;

        for (int k = mapOffsetY - 1; k >= 0; k--) {
            resetClip();
            clipArea(0, horizonY2, 208, angles[k] - horizonY2);

            int segmentIndex = objX[k];
            // Segment 0 gets a two-row, eight-cell black and white checkerboard above the road.
            if (segmentIndex == 0 && hitBoxes[k] > 100) {
                int boxLeft = -1 * exitY + objY[k];
                int boxRight = exitY + objY[k];
                int boxBottom = 500 + animFrames[k];
                int boxTop = 800 + animFrames[k];

                int scale = (bulletCount << 16) / hitBoxes[k];

                int left = 104 + ((boxLeft * scale) >> 16);
                int right = 104 + ((boxRight * scale) >> 16);
                int top = carY - ((boxTop * scale) >> 16);
                int bottom = carY - ((boxBottom * scale) >> 16);

                for (int dy = 0; dy < 2; dy++) {
                    // Starting the colour at dy & 1 shifts the second row by one cell, so the
                    // cells alternate in both directions.
                    int cellColor = dy & 1;

                    for (int dx = 0; dx < 8; dx++) {
                        if (cellColor == 0)
                            screenGraphics.setColor(0);
                        else
                            screenGraphics.setColor(16777215);

                        // Cell width is one eighth of the span and cell height is one half. The
                        // shifts truncate, so a pixel or two can stay unpainted at the right and
                        // bottom edges.
                        fillClippedRect(((right - left) * dx >> 3) + left, ((bottom - top) * dy >> 1) + top, right - left >> 3, bottom - top >> 1);

                        cellColor++;
                        cellColor &= 1;
                    }
                }
            }

            boolean drawn = false;
            boolean batchMode = (segmentFlags[segmentIndex] & 61440) == 20480 || ((columnFlags[k] & 3) != 0 && (objX[k] & 1) == 1);

            // Shape lists are drawn only for batch-mode columns with index 1 to 14. Every other
            // column goes straight to the structures below.
            if (!batchMode || k == 0 || k >= 15) {
                drawn = true;
            }

            if (!drawn) {
                short flags = segmentFlags[segmentIndex];
                boolean isFlipped = ((flags & 2048) != 0);
                int shapeList = flags & 2047;

                // A column that carries a wall or shoulder box always uses shape list 0 instead of
                // its segment's own list.
                if ((columnFlags[k] & 3) != 0) {
                    shapeList = 0;
                }

                int fog = 0;
                if (hitBoxes[k] >= fogStart) {
                    fog = ((hitBoxes[k] - fogStart) * 255) / (20000 - fogStart);
                }

                int fillColor = 0;

                if (hitBoxes[k] > 100) {
                    // Shapes run in list order. A colour command (type 0) stays in force for the
                    // shapes after it, and the colour starts as black.
                    for (int d = 0; d < minGoals[shapeList]; d++) {
                        short[] shapeDef = spaceMask[shapeList][d];

                        if (shapeDef[0] == 0) {
                            // Components 1, 2 and 3 are red, green and blue. For example, 255, 128
                            // and 0 give 0xFF8000.
                            fillColor = shapeDef[3] + (shapeDef[2] << 8) + (shapeDef[1] << 16);

                            if (fog != 0)
                                fillColor = blendColor(fogColor, fillColor, fog);

                        } else if (shapeDef[0] == 1) {
                            // Type 1 is a rectangle with x at index 1, y at 2, width at 3 and
                            // height at 4. When flipped, it is mirrored about the column centre,
                            // so its left edge becomes -x - width.
                            int boxLeft, boxRight;

                            if (isFlipped) {
                                boxLeft = -shapeDef[1] - shapeDef[3] + objY[k];
                                boxRight = -shapeDef[1] + objY[k];
                            } else {
                                boxLeft = shapeDef[1] + objY[k];
                                boxRight = shapeDef[1] + shapeDef[3] + objY[k];
                            }

                            int boxBottom = shapeDef[2] + animFrames[k];
                            int boxTop = shapeDef[2] + shapeDef[4] + animFrames[k];

                            if (hitBoxes[k] != 0) {
                                int scale = (bulletCount << 16) / hitBoxes[k];

                                int left, right, top, bottom;
                                left = 104 + ((boxLeft * scale) >> 16);
                                right = 104 + ((boxRight * scale) >> 16);
                                bottom = carY - ((boxBottom * scale) >> 16);
                                top = carY - ((boxTop * scale) >> 16);

                                screenGraphics.setColor(fillColor);
                                fillClippedRect(left, top, right - left, bottom - top);
                            }
                        } else if (shapeDef[0] == 2) {
                            int selector1, selector2, selector3;
                            int idx1 = k, idx2 = k, idx3 = k;

                            short val1 = shapeDef[2];
                            short val2 = shapeDef[4];
                            short val3 = shapeDef[6];

                            // The top two bits select the column offset of each vertex.
                            selector1 = val1 >> 14;
                            if (selector1 >= 0) idx1 = k + selector1;
                            else idx1 = k + (4 + selector1);

                            // The short is sign-extended before the shift, so the selector is -2
                            // to 1 and maps to a column offset of +2, +3, +0 or +1. For example,
                            // 0xC064 selects k + 3 and leaves y = 100. The mask keeps 13 bits, so
                            // bit 13 is ignored.
                            val1 &= 0x1FFF;

                            selector2 = val2 >> 14;
                            if (selector2 >= 0) idx2 = k + selector2;
                            else idx2 = k + (4 + selector2);

                            val2 &= 0x1FFF;

                            selector3 = val3 >> 14;
                            if (selector3 >= 0) idx3 = k + selector3;
                            else idx3 = k + (4 + selector3);

                            val3 &= 0x1FFF;

                            int boxLeft1, boxLeft2, boxLeft3;

                            if (isFlipped) {
                                boxLeft1 = -shapeDef[1] + objY[idx1];
                                boxLeft2 = -shapeDef[3] + objY[idx2];
                                boxLeft3 = -shapeDef[5] + objY[idx3];
                            } else {
                                boxLeft1 = shapeDef[1] + objY[idx1];
                                boxLeft2 = shapeDef[3] + objY[idx2];
                                boxLeft3 = shapeDef[5] + objY[idx3];
                            }

                            // A zero depth at any vertex skips the triangle, because it would
                            // divide by zero.
                            if (hitBoxes[idx2] != 0 && hitBoxes[idx1] != 0 && hitBoxes[idx3] != 0) {
                                int scale1 = (bulletCount << 16) / hitBoxes[idx1];
                                int scale2 = (bulletCount << 16) / hitBoxes[idx2];
                                int scale3 = (bulletCount << 16) / hitBoxes[idx3];

                                int sx1 = 104 + ((boxLeft1 * scale1) >> 16);
                                int sx2 = 104 + ((boxLeft2 * scale2) >> 16);
                                int sx3 = 104 + ((boxLeft3 * scale3) >> 16);

                                int sy1 = carY - (((val1 + animFrames[idx1]) * scale1) >> 16);
                                int sy2 = carY - (((val2 + animFrames[idx2]) * scale2) >> 16);
                                int sy3 = carY - (((val3 + animFrames[idx3]) * scale3) >> 16);

                                screenGraphics.setColor(fillColor);
                                fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                            }
                        } else if (shapeDef[0] == 3) {
                            // Type 3 is a line. Setting bit 15 of a y value takes that end from
                            // column k + 1.
                            int targetA = k, targetB = k;
                            int valA = shapeDef[2];
                            int valB = shapeDef[4];

                            if ((valA & 32768) != 0) {
                                targetA = k + 1;
                                // The value is negative once bit 15 is set, so adding 32768 clears
                                // the flag. For example, (short)0x8064 = -32668 becomes 100.
                                valA = valA - -32768;
                            }
                            if ((valB & 32768) != 0) {
                                targetB = k + 1;
                                valB = valB - -32768;
                            }

                            int boxLeft1, boxLeft2;

                            if (isFlipped) {
                                boxLeft1 = -shapeDef[1] + objY[targetA];
                                boxLeft2 = -shapeDef[3] + objY[targetB];
                            } else {
                                boxLeft1 = shapeDef[1] + objY[targetA];
                                boxLeft2 = shapeDef[3] + objY[targetB];
                            }

                            if (hitBoxes[targetA] != 0 && hitBoxes[targetB] != 0) {
                                int scale1 = (bulletCount << 16) / hitBoxes[targetA];
                                int scale2 = (bulletCount << 16) / hitBoxes[targetB];

                                int sx1 = 104 + ((boxLeft1 * scale1) >> 16);
                                int sx2 = 104 + ((boxLeft2 * scale2) >> 16);

                                int sy1 = carY - (((valA + animFrames[targetA]) * scale1) >> 16);
                                int sy2 = carY - (((valB + animFrames[targetB]) * scale2) >> 16);

                                screenGraphics.setColor(fillColor);
                                screenGraphics.drawLine(sx1, sy1, sx2, sy2);
                            }
                        } else if (shapeDef[0] == 4) {
                            // Type 4 fills side walls between column k and k + 1. Bit 0 selects
                            // the right side and bit 1 the left side, and index 2 gives the offset
                            // from the column centre.
                            int sides = shapeDef[1];

                            short wallOffset = shapeDef[2];

                            // Mirroring swaps the two side bits, so flipped segments keep their
                            // walls on the mirrored side.
                            if (isFlipped) {
                                int b0 = sides & 1;
                                int b1 = (sides & 2) >> 1;
                                sides = b0 << 1 | b1;
                            }

                            if (hitBoxes[k] == 0 || hitBoxes[k + 1] == 0) {
                                // skip
                            } else {
                                int scale1 = (bulletCount << 16) / hitBoxes[k];
                                int scale2 = (bulletCount << 16) / hitBoxes[k + 1];

                                int sy1 = carY - ((animFrames[k] * scale1) >> 16);
                                int sy2 = carY - ((animFrames[k + 1] * scale2) >> 16);
                                screenGraphics.setColor(fillColor);

                                if ((sides & 1) != 0) {
                                    int sx1 = 104 + (((wallOffset + objY[k]) * scale1) >> 16);
                                    int sx2 = 104 + (((wallOffset + objY[k + 1]) * scale2) >> 16);
                                    int cornerX, cornerY;
                                    if (sx1 > sx2) {
                                        cornerX = sx1;
                                        cornerY = sy2;
                                    } else {
                                        cornerX = sx2;
                                        cornerY = sy1;
                                    }
                                    // The triangle fills the slanted edge between the two columns.
                                    // The rectangle then extends the wall from the outer edge to
                                    // the right screen edge at 208.
                                    fillTriangle(sx2, sy2, cornerX, cornerY, sx1, sy1);
                                    fillClippedRect(cornerX, sy2, 208 - cornerX, sy1 - sy2);
                                }

                                if ((sides & 2) != 0) {
                                    int sx2 = 104 + (((-wallOffset + objY[k]) * scale1) >> 16);
                                    int sx1 = 104 + (((-wallOffset + objY[k + 1]) * scale2) >> 16);
                                    int cornerX, cornerY;
                                    if (sx2 < sx1) {
                                        cornerX = sx2;
                                        cornerY = sy2;
                                    } else {
                                        cornerX = sx1;
                                        cornerY = sy1;
                                    }
                                    fillTriangle(sx1, sy2, cornerX, cornerY, sx2, sy1);
                                    // The mirror of the right wall: this fills from the left
                                    // screen edge to the inner edge.
                                    fillClippedRect(0, sy2, cornerX - 0, sy1 - sy2);
                                }
                            }
                        }
                    }
                }
            }

            short segFlags = segmentFlags[segmentIndex];
            // Segment type sits in the top nibble (0xF000), the mirror flag in bit 11 (2048), and
            // an index in the low 11 bits. Type 0x2000 is an extruded block.
            if ((segFlags & 61440) == 8192) {
                int blockIndex = segFlags & 2047;
                // The block's near edge sits exitY + fps units from the column centre. Mirroring
                // negates both this offset and the block width.
                int edgeOffset = exitY + fps;

                int blockWidth = junctionType[blockIndex];
                if ((segFlags & 2048) != 0) {
                    edgeOffset *= -1;
                    blockWidth *= -1;
                }

                int boxLeft = edgeOffset + objY[k];
                int boxRight = boxLeft + blockWidth;
                int boxBottom = 0 + animFrames[k];
                int boxTop = boxFlag[blockIndex] + animFrames[k];

                int z = hitBoxes[k];
                int fog = 0;
                if (z >= fogStart) {
                    fog = ((z - fogStart) * 255) / (20000 - fogStart);
                }

                if (z > 100) {
                    int scale = (bulletCount << 16) / z;

                    int left1, right1, bottom1, top1;
                    left1 = 104 + ((boxLeft * scale) >> 16);
                    right1 = 104 + ((boxRight * scale) >> 16);
                    bottom1 = carY - ((boxBottom * scale) >> 16);
                    top1 = carY - ((boxTop * scale) >> 16);

                    // The second projection is the block's back face, offset by animTimes, deltaY and
                    // deltaZ. It gives the far end of the side face.
                    scale = (bulletCount << 16) / (z + deltaY[k]);

                    int left2, bottom2, top2;
                    left2 = 104 + (((boxLeft + animTimes[k]) * scale) >> 16);
                    bottom2 = carY - (((boxBottom + deltaZ[k]) * scale) >> 16);
                    top2 = carY - (((boxTop + deltaZ[k]) * scale) >> 16);

                    // With a positive width the side face lies left of the front face; a mirrored
                    // block draws it on the right instead. Either way the side is painted first,
                    // so the front face covers the seam.
                    if (left1 <= right1) {
                        // The side face is the base colour blended toward white by minFrames. The
                        // front face is blended toward black by colorFadeA.
                        int color1 = blendColor(baseColors[blockIndex], 16777215, minFrames);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillTriangle(left2, top2, left1, top1, left1, top2);
                        fillTriangle(left2, bottom2, left1, bottom1, left1, bottom2);
                        fillClippedRect(left2, top2, left1 - left2, bottom2 - top2);

                        color1 = blendColor(baseColors[blockIndex], 0, colorFadeA);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillClippedRect(left1, top1, right1 - left1, bottom1 - top1);
                    } else {
                        int color1 = blendColor(baseColors[blockIndex], 0, colorFadeB);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillTriangle(left1, top1, left2, top2, left1, top2);
                        fillTriangle(left1, bottom1, left2, bottom2, left1, bottom2);
                        // The extra pixel closes the gap between the side strip and the front face
                        // on this side.
                        fillClippedRect(left1, top2, left2 - left1 + 1, bottom2 - top2);

                        color1 = blendColor(baseColors[blockIndex], 0, colorFadeA);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillClippedRect(right1, top1, left1 - right1, bottom1 - top1);
                    }
                }
            } else if ((columnFlags[k] & 3) == 2) {
                int left = buttonY[k];
                int right = buttonW[k];
                int bottom = columnTop[k];
                int top = buttonColor[k];

                int sideColor;
                int frontColor;

                // Even and odd segment indices alternate between two colour pairs, which striped
                // consecutive walls.
                if ((objX[k] & 1) == 0) {
                    sideColor = cursorIndex;
                    frontColor = cursorMax;
                } else {
                    sideColor = menuOffset;
                    frontColor = menuWidth;
                }

                // Fog comes from bits 8-15 stored by projectSprites.
                int fog = (columnFlags[k] >> 8) & 255;
                if (fog != 0) {
                    sideColor = blendColor(fogColor, sideColor, fog);
                    frontColor = blendColor(fogColor, frontColor, fog);
                }

                screenGraphics.setColor(sideColor);

                // When column k - 1 also has a box, the side and front strips span the gap between
                // the two projected boxes. Otherwise they run up from the horizon.
                if (k > 0 && columnFlags[k - 1] != 0) {
                    int backLeft = buttonY[k - 1];
                    int backRight = buttonW[k - 1];
                    int backBottom = columnTop[k - 1];
                    int backTop = buttonColor[k - 1];

                    fillClippedRect(backLeft, backTop, left - backLeft, bottom - backTop);
                    fillClippedRect(right, backTop, backRight - right, bottom - backTop);

                    screenGraphics.fillTriangle(backLeft, bottom, left, bottom, backLeft, backBottom);
                    screenGraphics.fillTriangle(backRight, bottom, right, bottom, backRight, backBottom);

                    screenGraphics.setColor(frontColor);
                    fillClippedRect(left, backTop, right - left, top - backTop);

                    screenGraphics.fillTriangle(backLeft, backTop, left, top, left, backTop);
                    screenGraphics.fillTriangle(backRight, backTop, right, top, right, backTop);
                } else {
                    fillClippedRect(0, horizonY2, left, bottom - horizonY2);
                    fillClippedRect(right, horizonY2, 208 - right, bottom - horizonY2);

                    screenGraphics.setColor(frontColor);
                    fillClippedRect(left, horizonY2, right - left, top - horizonY2);
                }
            } else if ((columnFlags[k] & 3) == 1) {
                int left = buttonY[k];
                int right = buttonW[k];
                int bottom = columnTop[k];
                int top = buttonColor[k];

                // skewX widens the strip in thousandths of the box width; for example, width
                // 100 and 250 widen it by 25 pixels on each side. skewY / buttonPadding
                // raises it by that fraction of the box height.
                int leftShift = ((right - left) * skewX) / 1000;
                int topShift = ((bottom - top) * skewY) / buttonPadding;

                int shiftedLeft = left - leftShift;
                int shiftedRight = right + leftShift;
                int shiftedTop = bottom - topShift;

                int roadColor = grassColor;
                int fog = (columnFlags[k] >> 8) & 255;

                if (fog != 0) roadColor = blendColor(fogColor, roadColor, fog);

                screenGraphics.setColor(roadColor);

                fillClippedRect(shiftedLeft, shiftedTop, left - shiftedLeft, bottom - shiftedTop);
                fillClippedRect(right, shiftedTop, shiftedRight - right, bottom - shiftedTop);
                fillClippedRect(left, shiftedTop, right - left, top - shiftedTop);
            }

            // The clip is dropped before sprites so they can draw outside the column band. Items
            // below re-apply it.
            resetClip();

            if (objWidths[k] > 0) {
                // Sprites are skipped for columns beyond 12.
                if (k > 12) {
                    continue;
                } else {
                    for (int l = 0; l < objWidths[k]; l++) {
                        // The low 12 bits give the sprite kind and the upper bits index the
                        // handler array. Ids 0, 3, 5 and 6 are compared whole, so their index bits
                        // must be zero.
                        short spriteId = mapGrid[k][l];

                        if (spriteId == 0) {
                            player.drawAsPlayer(k);
                        } else if ((spriteId & 4095) == 2) {
                            bodies[spriteId >> 12].draw(k);
                        } else if ((spriteId & 4095) == 1) {
                            cloudHandlers[spriteId >> 12].draw(k);
                        } else if (spriteId == 3) {
                            enemy.draw(k);
                        } else if (spriteId == 5) {
                            ambientSky.draw(k);
                        } else if ((spriteId & 4095) == 4) {
                            bridgeHandlers[spriteId >> 12].draw(k);
                        } else if (spriteId == 6) {
                            finishSpriteSet.draw(k);
                        }
                    }
                }

            }

            resetClip();
            clipArea(0, horizonY2, 208, angles[k] - horizonY2);

            // Type 0x3000 is a roadside item, drawn only for columns below 12.
            if ((segFlags & 61440) == 12288 && k < 12) {
                int flipFlag = segFlags & 2048;
                int itemIndex = segFlags & 2047;
                short itemOffset = itemOffsets[itemIndex];
                int spriteType = pointObjectIds[itemIndex] & 255;

                // Items whose type byte has bit 7 set are never drawn.
                if ((spriteType & 128) == 0) {
                    int worldX = itemOffset + objY[k];
                    // Items are placed 500 units deeper than their column. depth > 500 therefore
                    // holds only when the column depth is positive, which keeps the divisions
                    // below defined.
                    int depth = hitBoxes[k] + 500;

                    int worldY = animFrames[k] + objectX[spriteType];

                    if (depth > 500) {
                        int screenX = 104 + worldX * bulletCount / depth;
                        int screenY = carY - worldY * bulletCount / depth;
                        // At scale 512 the sprite is drawn at native size. Larger scales are
                        // capped there, so items are never magnified.
                        int scale = (objectDistance[spriteType] * bulletCount) / depth;

                        int spriteW, spriteH;
                        int offsetX, offsetY;

                        // Scale factor is fixed point with 512 as full size.
                        if (scale < 512) {
                            // The >> 9 divides by 512; for example, a 40-pixel frame at scale 256
                            // becomes 20 pixels.
                            spriteW = (frameWidths[spriteType + 5][0] * scale) >> 9;
                            spriteH = (frameHeights[spriteType + 5][0] * scale) >> 9;
                            offsetX = (frameOffsetX[spriteType + 5][0] * scale) >> 9;
                            offsetY = (frameOffsetY[spriteType + 5][0] * scale) >> 9;

                            // A floor of one pixel keeps distant items visible and avoids
                            // zero-sized drawing.
                            if (spriteW < 1) spriteW = 1;
                            if (spriteH < 1) spriteH = 1;
                        } else {
                            spriteW = frameWidths[spriteType + 5][0];
                            spriteH = frameHeights[spriteType + 5][0];
                            offsetX = frameOffsetX[spriteType + 5][0];
                            offsetY = frameOffsetY[spriteType + 5][0];
                        }

                        // Item sprite types use frame sets starting at slot 5, always with frame
                        // 0. The native size is passed for scaling, and angles[k] as the clip row.
                        drawTransformed(rgbBuffer, framePixels[spriteType + 5][0], spriteW, spriteH, frameWidths[spriteType + 5][0], frameHeights[spriteType + 5][0], screenX, screenY, offsetX, offsetY, flipFlag,
                                angles[k]);
                    }
                }
            }
        }
        resetClip();
    }

    /**
     * Runs one frame. It advances the frame clock, frames the 208x204 area with 2-pixel black bars
     * inside a 208x208 clip, and then runs the current screen. Every path ends in the epilogue,
     * which undoes the 2-pixel translation.
     */
    private static void renderFrame() {
        int scratch1 = 0;
        int scratch2 = 0;
        int scratch3 = 0;
        int scratch4 = 0;
        int scratch5 = 0;
        int scratch6 = 0;
        int scratch7 = 0;
        paused = !paused;
        // cameraX becomes the milliseconds since the previous frame; stamps of 1000 and then 1040
        // give 40. startTime sums these deltas.
        elapsedTime = lastTime;
        lastTime = System.currentTimeMillis();
        cameraX = (int) (lastTime - elapsedTime);
        startTime += cameraX;
        ++blinkTimer;
        // cameraY is a transition countdown. Screens set it to 11 or 2, it drops by one per frame
        // and parks at -1, so "< 0" means the transition is done. From 11 this takes 12 frames.
        if (cameraY >= 0) {
            --cameraY;
        }
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 2);
        screenGraphics.fillRect(0, 206, 208, 208);
        // Screen code draws 2 pixels down, so its y 0..203 lands on rows 2..205.
        screenGraphics.translate(0, 2);
        // States 5 to 39, except the shop group 11 to 16 and the unlock summary 31 and 32, queue
        // track 0. This happens once the countdown is over and isReady() is false, subject to the
        // getSelection() tests.
        if (screenState < 40 && screenState > 4 && (screenState < 11 || screenState > 16) && screenState != 31 && screenState != 32 && !isReady() && (getSelection() != 0 || screenState < 6) && getSelection() != 4 && cameraY < 0) {
            queueEffect(0, 1);
        }

        // The shop group 11 to 16 queues track 1 instead, under the same countdown and isReady()
        // test.
        if (screenState >= 11 && screenState <= 16 && !isReady() && getSelection() != 1 && getSelection() != 4 && cameraY < 0) {
            queueEffect(1, 1);
        }

        // Each section's trailing code draws and handles the screen for the matching "idle" state
        section1:
        {
        section2:
        {
        section3:
        {
        section4:
        {
        section5:
        {
        section6:
        {
        section7:
        {
        section8:
        {
        section9:
        {
        section10:
        {
        section11:
        {
            // A plain break leaves only this switch and drops into the race-results code right
            // after it, which serves states 24, 28 and 30. break section11 down to break section2
            // reach the handlers below in this order: 22, 20, 18, 16, 14, 12, 10, 8, 6, and then
            // the loading states 1 to 3. break section1 skips every handler and goes straight to
            // the frame epilogue.
            switch (screenState) {
                case 0:
                    screenState = 1;
                    level = 0;
                    if (!persistRecord(false)) {
                        persistRecord(true);
                    }
                    break section2;
                case 1:
                case 2:
                case 3:
                    break section2;
                case 4:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    drawTextLines(arrowIcons[90], 0, 104, 51, 17);
                    drawSoftKeys(-1, 87);
                    for (int slot = 0; slot < 2; slot++) {
                        drawTextLines(arrowIcons[86 - slot], 0, 94, 102 + collisionData[0][1] * slot, 20);
                        if (slot == cursor) {
                            drawTextLines(arrowIcons[1], 0, 89, 102 + collisionData[0][1] * slot, 24);
                        }
                    }
                    // The code treats a negative dataBuffer1 entry as a key press. Entries 1 and 2
                    // step the cursor back and forward, wrapping between the two rows.
                    if (dataBuffer1[1] < 0) {
                        cursor = cursor == 0 ? 1 : cursor - 1;
                        break section1;
                    }
                    if (dataBuffer1[2] < 0) {
                        cursor = cursor == 1 ? 0 : cursor + 1;
                        break section1;
                    }
                    // Nothing more happens until entry 7 or 8 goes negative. Then row 0 sets
                    // difficulty3 to 1 and row 1 sets it to 0.
                    if (dataBuffer1[7] >= 0 && dataBuffer1[8] >= 0) {
                        break section1;
                    }
                    if (cursor == 0) {
                        difficulty3 = 1;
                    } else {
                        difficulty3 = 0;
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    screenState = 5;
                    cursor = 0;
                    break section1;
                case 5: {
                    buildFrameInPlace(1, 0, 1);
                    clearKeys();
                    screenState = 6;
                    break section3;
                }
                case 6:
                    break section3;
                case 7:
                    images = new Image[14];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    // Images 0 to 6 hold the seven menu labels in palette 0, and 7 to 13 the same
                    // labels in palette 2. The menu draws row + 7 for the highlighted row.
                    for (int slot = 0; slot < 7; slot++) {
                        images[slot] = renderTextImage(arrowIcons[2 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 7; slot < 14; slot++) {
                        images[slot] = renderTextImage(arrowIcons[2 + slot - 7], 0, 20);
                    }
                    clearKeys();
                    screenState = 8;
                    cameraY = 11;
                    inMenu = false;
                    break section4;
                case 8:
                    break section4;
                case 9: {
                    for (int slot = 0; slot < 4; slot++) {
                        keyHeld[slot] = 0;
                    }
                    images = new Image[13];
                    for (int slot = 0; slot < 4; slot++) {
                        // Modes below carIndex are unlocked. Locked ones get a "~ " prefix and
                        // palette 1, and the menu never draws them highlighted.
                        if (slot < carIndex) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 1;
                        }
                        int textIndex = 10 + slot;
                        if (slot < carIndex) {
                            images[slot] = renderTextImage(arrowIcons[textIndex], 0, 20);
                        } else {
                            String text = new StringBuffer().append("~ ").append(new String(arrowIcons[textIndex])).toString();
                            images[slot] = createTextImage(text, 0, 20);
                        }
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 4; slot < 8; slot++) {
                        images[slot] = renderTextImage(arrowIcons[10 + slot - 4], 0, 20);
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    // slot is declared outside the loop, so it is 12 afterwards and the title
                    // lands in images[12].
                    int slot;
                    for (slot = 8; slot < 12; slot++) {
                        byte[] wrapped = wrapText(arrowIcons[38 + slot - 8], 1, 192, 34);
                        int breaks = 0;
                        for (int pos = 0; pos < wrapped.length; pos++) {
                            if (wrapped[pos] == 10) {
                                breaks++;
                            }
                        }
                        // Descriptions are wrapped to 192 px, and their line-break count becomes a
                        // vertical offset in keyHeld. No break gives 8 px, one break gives 5, and
                        // two or more give 0.
                        if (breaks == 0) {
                            keyHeld[slot - 8] = 8;
                        } else if (breaks == 1) {
                            keyHeld[slot - 8] = 5;
                        }
                        images[slot] = renderTextImage(wrapped, 1, 17);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[slot] = renderTextImage(arrowIcons[9], 0, 20);
                    clearKeys();
                    screenState = 10;
                    cameraY = 11;
                    break section5;
                }
                case 10:
                    break section5;
                case 11:
                    images = new Image[16];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 0; slot < 9; slot++) {
                        // Cars below damage2 show their name. The others show text 93 and their
                        // price; slot 3, for example, reads carCosts[3] = 50000.
                        if (slot < damage2) {
                            images[slot] = renderTextImage(arrowIcons[94 + slot], 0, 20);
                        } else {
                            String text = new StringBuffer().append(new String(arrowIcons[93])).append(" ").append(carCosts[slot]).append(" $").toString();
                            images[slot] = createTextImage(text, 0, 20);
                        }
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 9; slot < 12; slot++) {
                        int textIndex;
                        if ((textIndex = 103 + slot - 9) == 106 && !inIntro) {
                            textIndex++;
                        }
                        images[slot] = renderTextImage(arrowIcons[textIndex], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[15] = createTextImage(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                    loadPartChoices();
                    // The car screen opens on the current car and its stored paint, carState[0]
                    // and carState[4].
                    cursor = carState[0];
                    frameIndex = carState[4];
                    applyCarParts();
                    clearKeys();
                    screenState = 12;
                    break section6;
                case 12:
                    break section6;
                case 13:
                    images = new Image[12];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 0; slot < 2; slot++) {
                        images[slot] = renderTextImage(arrowIcons[108 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 2; slot < 4; slot++) {
                        images[slot] = renderTextImage(arrowIcons[108 + slot - 2], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[4] = renderTextImage(arrowIcons[94 + carState[0]], 0, 20);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 5; slot < 8; slot++) {
                        int textIndex;
                        if ((textIndex = 103 + slot - 5) == 106 && !inIntro) {
                            textIndex++;
                        }
                        images[slot] = renderTextImage(arrowIcons[textIndex], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[11] = createTextImage(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                    clearKeys();
                    screenState = 14;
                    break section7;
                case 14:
                    break section7;
                case 15:
                    images = new Image[22];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 0; slot < 8; slot++) {
                        images[slot] = renderTextImage(arrowIcons[110 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[8] = renderTextImage(arrowIcons[94 + carState[0]], 0, 20);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 13; slot < 17; slot++) {
                        int textIndex;
                        // Slot 16 yields text 106; when inIntro is false, text 107 is used
                        // instead.
                        if ((textIndex = 103 + slot - 13) == 106 && !inIntro) {
                            textIndex++;
                        }
                        images[slot] = renderTextImage(arrowIcons[textIndex], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[21] = createTextImage(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                    clearKeys();
                    frameIndex = carState[4];
                    isGameOver = false;
                    musicOn = true;
                    screenState = 16;
                    cameraY = 11;
                    exitRequested = true;
                    break section8;
                case 16:
                    break section8;
                case 17: {
                    images = new Image[36];
                    for (int slot = 0; slot < 7; slot++) {
                        if (slot < unlockedEngines) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 1;
                        }
                        int textIndex = 118 + slot;
                        if (slot < unlockedEngines) {
                            images[slot] = renderTextImage(arrowIcons[textIndex], 0, 20);
                        } else {
                            String text = new StringBuffer().append("~ ").append(new String(arrowIcons[textIndex])).toString();
                            images[slot] = createTextImage(text, 0, 20);
                        }
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 7; slot < 14; slot++) {
                        images[slot] = renderTextImage(arrowIcons[118 + slot - 7], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 14; slot < 21; slot++) {
                        images[slot] = renderTextImage(arrowIcons[125 + slot - 14], 0, 20);
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    // Rows 21 to 27 pair text 147 with a per-track value. The value comes from
                    // texts 132 on when inIntro is set, and from 139 on otherwise.
                    for (int slot = 21; slot < 28; slot++) {
                        int textIndex;
                        if (inIntro) {
                            textIndex = 132 + slot - 21;
                        } else {
                            textIndex = 139 + slot - 21;
                        }
                        String text = new StringBuffer().append(new String(arrowIcons[147])).append(" : ").append(new String(arrowIcons[textIndex])).toString();
                        images[slot] = createTextImage(text, 1, 20);
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 28; slot < 35; slot++) {
                        // Tracks 0 to 2 use text 80, tracks 3 to 5 text 81, and track 6 text 82.
                        // Slot 31, for example, is track 3.
                        int textIndex = 80 + difficultyTable[slot - 28];
                        String text = new StringBuffer().append(new String(arrowIcons[146])).append(" : ").append(new String(arrowIcons[textIndex])).toString();
                        images[slot] = createTextImage(text, 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[35] = createTextImage(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                    buildFrameInPlace(44, 0, 1);
                    clearKeys();
                    screenState = 18;
                    break section9;
                }
                case 18:
                    break section9;
                case 19: {
                    images = new Image[7];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        String text = new StringBuffer().append("").append(rewardLimits[slot]).append(" $").toString();
                        images[slot] = createTextImage(text, 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    int slot;
                    for (slot = 3; slot < 6; slot++) {
                        String text = new StringBuffer().append("").append(rewardLimits[slot - 3]).append(" $").toString();
                        images[slot] = createTextImage(text, 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[slot] = renderTextImage(arrowIcons[34], 0, 20);
                    clearKeys();
                    screenState = 20;
                    cameraY = 11;
                    break section10;
                }
                case 20:
                    break section10;
                case 21:
                    images = new Image[22];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 0; slot < 11; slot++) {
                        images[slot] = renderTextImage(arrowIcons[14 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 11; slot < 22; slot++) {
                        images[slot] = renderTextImage(arrowIcons[14 + slot - 11], 0, 20);
                    }
                    clearKeys();
                    screenState = 22;
                    break section11;
                case 22:
                    break section11;
                case 23:
                case 27:
                case 29: {
                    cursor = 0;
                    pageIndex = 0;
                    // This makes the results screen the root of the screen stack.
                    backgroundStack[pageIndex] = screenState;
                    images = new Image[32];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[0] = renderTextImage(arrowIcons[45], 0, 20);
                    images[2] = renderTextImage(arrowIcons[48], 0, 20);
                    // Modes other than 29 name the place from achievements[22]; place 1 uses text
                    // 70.
                    if (screenState != 29) {
                        int place = achievements[22];
                        glyphFont.anim = sprites[1];
                        glyphFont.paletteIndex = 2;
                        images[1] = createTextImage(new StringBuffer().append(new String(arrowIcons[46])).append(" ").append(new String(arrowIcons[69 + place])).toString(), 1, 20);
                    } else {
                        glyphFont.anim = sprites[1];
                        glyphFont.paletteIndex = 2;
                        images[1] = renderTextImage(arrowIcons[51], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[3] = createTextImage(new String(new StringBuffer().append(achievements[23]).append(" $").toString()), 2, 20);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    // Entries 0 to 7 come from achievements pairs, with the count at 2 * slot and
                    // the amount at 2 * slot + 1. Entry i fills images[4 + 2i] and images[5 + 2i],
                    // and stays null when its count is 0.
                    for (int slot = 0; slot < 8; slot++) {
                        if (achievements[slot * 2] != 0) {
                            int textIndex;
                            if (screenState == 29 && slot == 0) {
                                textIndex = 66;
                            } else if (screenState == 29 && slot == 5) {
                                textIndex = 67;
                            } else {
                                textIndex = 52 + slot;
                            }
                            String text = new StringBuffer().append(new String(arrowIcons[textIndex])).append(" X ").append(achievements[slot * 2]).append(" :").toString();
                            images[4 + slot * 2] = createTextImage(text, 1, 20);
                            images[4 + slot * 2 + 1] = createTextImage(new StringBuffer().append(achievements[slot * 2 + 1]).append(" $").toString(), 1, 20);
                        }
                    }
                    // Entries 8 to 12 show the single amounts in achievements[16..20], stored at
                    // images 20 to 29.
                    for (int slot = 8; slot < 13; slot++) {
                        if (achievements[16 + (slot - 8)] != 0) {
                            int textIndex;
                            if (screenState == 29 && slot == 12) {
                                textIndex = 68;
                            } else {
                                textIndex = 60 + slot - 8;
                            }
                            String text = new StringBuffer().append(new String(arrowIcons[textIndex])).append(" :").toString();
                            images[4 + slot * 2] = createTextImage(text, 1, 20);
                            images[4 + slot * 2 + 1] = createTextImage(new StringBuffer().append(achievements[16 + slot - 8]).append(" $").toString(), 1, 20);
                        }
                    }
                    // achievements[21] is listed with a minus sign in images 30 and 31, making 14
                    // entries in all.
                    if (achievements[21] != 0) {
                        String text = new StringBuffer().append(new String(arrowIcons[65])).append(" :").toString();
                        images[30] = createTextImage(text, 1, 20);
                        images[31] = createTextImage(new StringBuffer().append("-").append(achievements[21]).append(" $").toString(), 1, 20);
                    }
                    System.gc();
                    // State 27 hides entry 0 even when its count is non-zero.
                    if (screenState == 27) {
                        images[4] = null;
                        images[5] = null;
                    }
                    // The cursor starts on the first filled entry. The scan ends only if at least
                    // one of the 14 entries is present.
                    while (images[4 + cursor * 2] == null) {
                        cursor = cursor == 13 ? 0 : cursor + 1;
                    }
                    // mapWidth picks one backdrop variant: frame set 52 + mapWidth here and
                    // carSprite sequence 2 + mapWidth when drawing.
                    mapWidth = rnd(0, 2);
                    buildFrameInPlace(1, 1, 1);
                    System.gc();
                    buildFrameInPlace(52 + mapWidth, 0, 1);
                    System.gc();
                    if (screenState != 29) {
                        applyCarParts();
                        System.gc();
                    } else {
                        buildFrameInPlace(111, 0, 1);
                        System.gc();
                    }
                    clearKeys();
                    // A plain break leaves only the switch, so the new state is drawn on this same
                    // frame by the race-results code.
                    if (screenState == 23) {
                        screenState = 24;
                        break;
                    }
                    if (screenState == 27) {
                        screenState = 28;
                        break;
                    }
                    if (screenState == 29) {
                        screenState = 30;
                    }
                    break;
                }
                case 24:
                case 28:
                case 30:
                    break;
                case 25: {
                    cursor = 0;
                    pageIndex = 0;
                    backgroundStack[pageIndex] = screenState;
                    images = new Image[5];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[0] = renderTextImage(arrowIcons[45], 0, 20);
                    images[2] = renderTextImage(arrowIcons[49], 0, 20);
                    images[4] = renderTextImage(arrowIcons[50], 0, 20);
                    int place = achievements[22];
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 2;
                    images[1] = createTextImage(new StringBuffer().append(new String(arrowIcons[46])).append(" ").append(new String(arrowIcons[69 + place])).toString(), 1, 20);
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[3] = createTextImage(new String(new StringBuffer().append(achievements[23]).append(" $").toString()), 2, 20);
                    mapWidth = rnd(0, 2);
                    buildFrameInPlace(1, 1, 1);
                    System.gc();
                    buildFrameInPlace(52 + mapWidth, 0, 1);
                    System.gc();
                    applyCarParts();
                    System.gc();
                    clearKeys();
                    // There is no break, so state 26 draws on this same frame.
                    screenState = 26;
                }
                case 26:
                    setClip(0, 0, 208, 204);
                    drawImage(frameImages[1][0], 104, -14, 17);
                    carSprite.anim = sprites[4];
                    carSprite.startSequence(2 + mapWidth);
                    carSprite.draw(104, 76);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 27);
                    fillClippedRect(0, 156, 208, 48);
                    drawDivider(0, 190);
                    drawSoftKeys(-1, 84);
                    drawDivider(0, 28);
                    drawDivider(0, 123);
                    drawDivider(0, 155);
                    drawDivider(0, 173);
                    screenGraphics.setColor(2894892);
                    fillClippedRect(0, 125, 208, 29);
                    drawImage(images[0], 104, 1, 17);
                    drawImage(images[1], 104, 14, 17);
                    drawImage(images[2], 102, 181, 10);
                    drawImage(images[3], 106, 182, 6);
                    drawImage(images[4], 104, 157, 17);
                    drawCar(carState[0], 104, 136);
                    // This waits for entry 7 or 8. The unlock summary (31) follows only if one of
                    // achievements[24..27] is non-zero; otherwise the menu root 7 is restored.
                    if (dataBuffer1[7] >= 0 && dataBuffer1[8] >= 0) {
                        break section1;
                    }
                    if (achievements[24] == 0 && achievements[26] == 0 && achievements[27] == 0 && achievements[25] == 0) {
                        carSprite.frameImage = null;
                        carSprite.anim = null;
                        clearFrames(54 + carState[0] * 2);
                        clearFrames(52 + mapWidth);
                        screenState = 7;
                        // enterSubmenu is followed by a reset, so state 7 becomes the root. Unless
                        // inMenu is set, mode selection 9 is pushed on top.
                        enterSubmenu();
                        pageIndex = 0;
                        backgroundStack[pageIndex] = screenState;
                        buttonStates2[pageIndex] = 0;
                        if (!inMenu) {
                            screenState = 9;
                            enterSubmenu();
                        }
                        break section1;
                    }
                    screenState = 31;
                    enterSubmenu();
                    pageIndex = 0;
                    backgroundStack[pageIndex] = screenState;
                    buttonStates2[pageIndex] = 0;
                    break section1;
                case 31:
                    images = new Image[7];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[0] = renderTextImage(arrowIcons[45], 0, 20);
                    images[1] = renderTextImage(arrowIcons[47], 0, 20);
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[2] = createTextImage(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    // Non-zero counts in achievements[24..27] become lines. A count above 1 uses
                    // text 76 + slot and exactly 1 uses text 72 + slot, so a 3 in slot 1 reads "3
                    // " plus text 77.
                    for (int slot = 0; slot < 4; slot++) {
                        int count;
                        if ((count = achievements[24 + slot]) != 0) {
                            String prefix = new StringBuffer().append("").append(count).append(" ").toString();
                            String text;
                            if (count > 1) {
                                text = new StringBuffer().append(prefix).append(new String(arrowIcons[76 + slot])).toString();
                            } else {
                                text = new StringBuffer().append(prefix).append(new String(arrowIcons[72 + slot])).toString();
                            }
                            images[3 + slot] = createTextImage(text, 0, 20);
                        }
                    }
                    queueEffect(2, 1);
                    clearKeys();
                    // There is no break, so the summary is drawn on the frame it is built.
                    screenState = 32;
                case 32:
                    setClip(0, 0, 208, 204);
                    drawImage(frameImages[1][0], 104, -24, 17);
                    carSprite.anim = sprites[4];
                    carSprite.startSequence(2 + mapWidth);
                    carSprite.draw(104, 66);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 17);
                    fillClippedRect(0, 156, 208, 48);
                    drawDivider(0, 190);
                    drawSoftKeys(-1, 84);
                    drawDivider(0, 18);
                    drawDivider(0, 113);
                    drawDivider(0, 173);
                    screenGraphics.setColor(2894892);
                    fillClippedRect(0, 115, 208, 57);
                    drawImage(images[0], 104, 1, 17);
                    if (blinkTimer % 10 >= 5) {
                        int drawnLines = 0;
                        for (int slot = 0; slot < 4; slot++) {
                            if (images[3 + slot] != null) {
                                // Present lines are packed upward, so a zero count leaves no gap.
                                drawImage(images[3 + slot], 104, 121 + collisionData[0][1] * drawnLines, 3);
                                drawnLines++;
                            }
                        }
                    }
                    drawImage(images[1], 102, 181, 10);
                    drawImage(images[2], 106, 182, 6);
                    if (dataBuffer1[7] >= 0 && dataBuffer1[8] >= 0) {
                        break section1;
                    }
                    flushState();
                    queueEffect(3, 1);
                    carSprite.frameImage = null;
                    carSprite.anim = null;
                    clearFrames(54 + carState[0] * 2);
                    clearFrames(52 + mapWidth);
                    clearFrames(111);
                    screenState = 7;
                    enterSubmenu();
                    pageIndex = 0;
                    backgroundStack[pageIndex] = screenState;
                    buttonStates2[pageIndex] = 0;
                    if (!inMenu) {
                        screenState = 9;
                        enterSubmenu();
                    }
                    break section1;
                case 33:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(arrowIcons[0], 0, 104, 102, 17);
                    drawBar(104, 192, 0, 14);
                    unloadStage(false);
                    level = 0;
                    screenState = 34;
                    break section1;
                case 34:
                    // A redraw request clears the screen, releases all frames and sprites, and
                    // restarts from group 0.
                    if (exitRequested) {
                        setClip(0, 0, 208, 204);
                        screenGraphics.setColor(0);
                        fillClippedRect(0, 0, 208, 204);
                        releaseAllFrames();
                        level = 0;
                        releaseSprites();
                    }
                    // One sprite group loads per frame, 14 in all.
                    loadSpriteGroup(level++);
                    drawBar(104, 192, level, 14);
                    // After the last group, page 0 opens with cameraY 2, so its static part is
                    // drawn on the next frame.
                    if (level == 14) {
                        clearKeys();
                        soundMuted = true;
                        screenState = 36;
                        cursor = 0;
                        cameraY = 2;
                        bufferA.anim = sprites[16];
                        bufferA.startSequence(32);
                        bufferB.finished = true;
                    }
                    break section1;
                case 35:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(arrowIcons[0], 0, 104, 102, 17);
                    releaseSprites();
                    level = 0;
                    screenState = 3;
                    break section1;
                case 36:
                    setClip(0, 0, 208, 204);
                    // soundMuted is set by state 34, so keys and cursor reset only on this
                    // screen's first frame.
                    if (soundMuted) {
                        clearKeys();
                        soundMuted = false;
                        cursor = 0;
                    }
                    // Static parts are drawn only on a redraw request or when cameraY is 1. That
                    // happens on the frame after a page change sets it to 2, so they are drawn
                    // once per page. The 47-pixel strip at y 109 is repainted every frame for the
                    // animations.
                    if (cameraY == 1 || exitRequested) {
                        screenGraphics.setColor(0);
                        fillClippedRect(0, 0, 208, 5);
                        fillClippedRect(0, 181, 208, 24);
                        drawImage(frameImages[1][0], 104, 5, 17);
                        drawDivider(0, 190);
                        drawSoftKeys(83, -1);
                        drawDivider(0, 107);
                        drawDivider(0, 157);
                        glyphFont.anim = sprites[1];
                        glyphFont.paletteIndex = 0;
                        drawTextLines(wrapText(arrowIcons[25 + cursor], 1, 180, 68), 1, 104, 68, 3);
                    }
                    setClip(0, 109, 208, 47);
                    screenGraphics.setColor(6579300);
                    fillClippedRect(0, 109, 208, 47);
                    if (!bufferA.finished) {
                        bufferA.draw(104, 133);
                    }
                    if (!bufferB.finished) {
                        bufferB.draw(104, 133);
                    }
                    if (cameraY == 1 || exitRequested) {
                        setClip(0, 0, 208, 204);
                        carSprite.anim = sprites[3];
                        // The arrows hide at the ends because the page stops at 0 and 8 rather
                        // than wrapping.
                        if (cursor != 0) {
                            carSprite.startSequence(0);
                            carSprite.draw(12, 70);
                        }
                        if (cursor != 8) {
                            carSprite.startSequence(1);
                            carSprite.draw(196, 70);
                        }
                    }
                    // Without a left or right press, entry 9 leaves for state 35.
                    if (dataBuffer1[3] >= 0 && dataBuffer1[4] >= 0) {
                        if (dataBuffer1[9] < 0) {
                            screenState = 35;
                            queueEffect(3, 1);
                        }
                        break section1;
                    }
                    cameraY = 2;
                    queueEffect(4, 1);
                    if (dataBuffer1[3] < 0) {
                        cursor = cursor == 0 ? 0 : cursor - 1;
                    } else {
                        cursor = cursor == 8 ? 8 : cursor + 1;
                    }
                    // Each page pairs bufferA with an optional bufferB; finished = true turns
                    // bufferB off.
                    switch (cursor) {
                        case 0:
                            bufferA.anim = sprites[16];
                            bufferA.startSequence(32);
                            bufferB.finished = true;
                            break section1;
                        case 1:
                            bufferA.anim = sprites[16];
                            bufferA.startSequence(33);
                            bufferB.anim = sprites[15];
                            bufferB.startSequence(6);
                            break section1;
                        case 2:
                            bufferA.anim = sprites[16];
                            bufferA.startSequence(34);
                            bufferB.anim = sprites[14];
                            bufferB.startSequence(24);
                            break section1;
                        case 3:
                            bufferA.anim = sprites[16];
                            bufferA.startSequence(35);
                            bufferB.anim = sprites[14];
                            bufferB.startSequence(23);
                            break section1;
                        case 4:
                            bufferA.anim = sprites[28];
                            bufferA.startSequence(5);
                            bufferB.finished = true;
                            break section1;
                        case 5:
                            bufferA.anim = sprites[29];
                            bufferA.startSequence(39);
                            bufferB.anim = sprites[29];
                            bufferB.startSequence(40);
                            break section1;
                        case 6:
                            bufferA.anim = sprites[29];
                            bufferA.startSequence(41);
                            bufferB.finished = true;
                            break section1;
                        case 7:
                            bufferA.anim = sprites[29];
                            bufferA.startSequence(42);
                            bufferB.anim = sprites[29];
                            bufferB.startSequence(43);
                            break section1;
                        case 8:
                            bufferA.anim = sprites[14];
                            bufferA.startSequence(25);
                            bufferB.finished = true;
                            break section1;
                        default:
                            break section1;
                    }
                case 37: {
                    clearTextData();
                    System.gc();
                    arrowIcons = loadTextData(1);
                    int visibleRows;
                    // This is enough rows to cover the 130-pixel window plus one. For example, a
                    // row height of 14 gives 130 / 14 + 1 = 10 images, which are reused as the
                    // text scrolls.
                    images = new Image[visibleRows = 130 / collisionData[1][1] + 1];
                    levelParams = new int[visibleRows];
                    level = 0;
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    String[] texts = new String[111];
                    for (int textIndex = 0; textIndex < 111; textIndex++) {
                        // Text 1 gets the MIDlet-Version property appended. A text starting with
                        // byte 10 becomes a blank row.
                        if (textIndex == 1) {
                            texts[textIndex] = new StringBuffer().append(new String(arrowIcons[0 + textIndex])).append(" ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                        } else if (arrowIcons[0 + textIndex][0] != 10) {
                            texts[textIndex] = new String(wrapText(arrowIcons[0 + textIndex], 1, 198, 130));
                        } else {
                            texts[textIndex] = null;
                        }
                    }
                    // Each text counts as 1 row plus one per newline, which sizes labels.
                    int lines = 0;
                    for (int textIndex = 0; textIndex < texts.length; textIndex++) {
                        int lineCount = 1;
                        if (texts[textIndex] != null) {
                            for (int pos = 0; pos < texts[textIndex].length(); pos++) {
                                if ((byte) texts[textIndex].charAt(pos) == 10) {
                                    lineCount++;
                                }
                            }
                        }
                        lines += lineCount;
                    }
                    labels = new String[lines];
                    int line = 0;
                    for (int textIndex = 0; textIndex < texts.length; textIndex++) {
                        if (texts[textIndex] == null) {
                            labels[line++] = null;
                        } else {
                            int start;
                            int end;
                            // Each piece between newlines becomes a row; a trailing piece is
                            // stored only if it is not empty.
                            for (start = 0; (end = texts[textIndex].indexOf(10, start)) != -1; start = end + 1) {
                                labels[line++] = texts[textIndex].substring(start, end);
                            }
                            if (start < texts[textIndex].length()) {
                                labels[line++] = texts[textIndex].substring(start, texts[textIndex].length());
                            }
                        }
                    }
                    for (int textIndex = 0; textIndex < texts.length; textIndex++) {
                        texts[textIndex] = null;
                    }
                    System.gc();
                    // Rows start just below the window at y 174 (44 + 130). Each one stacks below
                    // the last by that image's height plus 1, or by the row height plus 1 for a
                    // blank row.
                    for (int row = 0; row < images.length; row++) {
                        if (row == 0) {
                            levelParams[row] = 174;
                        } else if (images[row - 1] != null) {
                            levelParams[row] = levelParams[row - 1] + images[row - 1].getHeight() + 1;
                        } else {
                            levelParams[row] = levelParams[row - 1] + collisionData[1][1] + 1;
                        }
                        if (labels[level] != null) {
                            images[row] = createTextImage(labels[level], 1, 17);
                        } else {
                            images[row] = null;
                        }
                        level++;
                    }
                    clearKeys();
                    screenState = 38;
                }
                case 38: {
                    int reachedEnd = 0;
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 5);
                    fillClippedRect(0, 181, 208, 24);
                    drawImage(frameImages[1][0], 104, 5, 17);
                    drawDivider(0, 190);
                    drawSoftKeys(112, -1);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    setClip(0, 44, 208, 130);
                    // Every row moves up 1 pixel per frame.
                    for (int slot = 0; slot < images.length; slot++) {
                        if (images[slot] != null) {
                            drawImage(images[slot], 104, levelParams[slot], 17);
                        }
                        levelParams[slot]--;
                        int bottom;
                        if (images[slot] != null) {
                            bottom = levelParams[slot] + images[slot].getHeight() + 1;
                        } else {
                            bottom = levelParams[slot] + collisionData[1][1] + 1;
                        }
                        // A row whose bottom has passed the window top at y 44 is recycled. It is
                        // placed under its predecessor in ring order, which is the lowest row on
                        // screen, and receives the next label.
                        if (bottom < 44) {
                            int previous = slot == 0 ? images.length - 1 : slot - 1;
                            if (images[previous] != null) {
                                levelParams[slot] = levelParams[previous] + images[previous].getHeight() + 1;
                            } else {
                                levelParams[slot] = levelParams[previous] + collisionData[1][1] + 1;
                            }
                            if (labels[level] != null) {
                                images[slot] = createTextImage(labels[level], 1, 17);
                            } else {
                                images[slot] = null;
                            }
                            // Loading the last label ends the scroll. It returns as back does, but
                            // queues effect 0 instead of 3.
                            if (level == labels.length - 1) {
                                reachedEnd = 1;
                                break;
                            }
                            level = level == labels.length - 1 ? 0 : level + 1;
                        }
                    }
                    if (dataBuffer1[9] >= 0 && reachedEnd != 1) {
                        break section1;
                    }
                    // Text set 0 is restored before leaveSubmenu, so the menus find their strings
                    // again.
                    clearTextData();
                    arrowIcons = loadTextData(0);
                    levelParams = null;
                    leaveSubmenu();
                    if (reachedEnd != 1) {
                        queueEffect(3, 1);
                        break section1;
                    }
                    queueEffect(0, 1);
                    break section1;
                }
                case 39: {
                    if (exitRequested) {
                        cursor = 0;
                    }
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    drawImage(frameImages[1][0], 104, 5, 17);
                    drawDivider(0, 190);
                    drawSoftKeys(83, 87);
                    drawTextLines(arrowIcons[92], 0, 104, 51, 17);
                    drawMenuRow(63, 92, collisionData[0][1] + 2, true);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 2;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        }
                        drawTextLines(arrowIcons[85 + row], 0, 74, 92 + (collisionData[0][1] + 2) * row, 6);
                    }
                    int input;
                    // A positive result is treated as confirm and a negative one as back.
                    // Confirming row 1 sets state -1; row 0 or back returns.
                    if ((input = handleMenuKeys(2, 3)) > 0) {
                        if (cursor == 1) {
                            screenState = -1;
                            break section1;
                        }
                        leaveSubmenu();
                        break section1;
                    }
                    if (input < 0) {
                        leaveSubmenu();
                    }
                    break section1;
                }
                case 40:
                    inMenu = true;
                    // This race uses mode 0 with a random car below damage2 and a random track
                    // below unlockedEngines.
                    carState[2] = 0;
                    carState[0] = rnd(0, damage2);
                    carState[1] = rnd(0, unlockedEngines);
                    loadPartChoices();
                    // There is no break, so the loading picture is built on this frame.
                    screenState = 41;
                case 41: {
                    // The loading picture is drawn once into loadedImage, so state 42 can repaint
                    // it on a redraw request. screenGraphics is swapped back at the end of this
                    // case.
                    backGraphics = screenGraphics;
                    if (loadedImage == null) {
                        loadedImage = Image.createImage(208, 204);
                    }
                    if (loadedImage != null) {
                        screenGraphics = loadedImage.getGraphics();
                        screenGraphics.setClip(0, 0, 208, 204);
                        screenGraphics.setColor(0);
                        fillClippedRect(0, 0, 208, 204);
                    }
                    int pick = rnd(0, 2);
                    buildFrameInPlace(52 + pick, 0, 1);
                    for (int slot = 0; slot < 124; slot++) {
                        int y = slot + 40;
                        int color = blendColor(204940, 0, slot * 255 / 124);
                        screenGraphics.setColor(color);
                        screenGraphics.drawLine(0, y, 208, y);
                    }
                    drawDivider(0, 38);
                    drawDivider(0, 165);
                    carSprite.anim = sprites[4];
                    carSprite.startSequence(0 + pick);
                    carSprite.draw(208, 102);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 1;
                    drawTextLines(arrowIcons[42 + pick + 1], 1, 104, 152, 17);
                    // The tip depends on the mode. Mode 0 picks a random text from 35 on; modes 1
                    // to 3 use texts 39, 40 and 41.
                    if (carState[2] == 0) {
                        pick = 35 + rnd(0, 4);
                    } else if (carState[2] == 1) {
                        pick = 39;
                    } else if (carState[2] == 2) {
                        pick = 40;
                    } else if (carState[2] == 3) {
                        pick = 41;
                    }
                    byte[] tip = wrapText(arrowIcons[pick], 1, 94, 62);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(tip, 1, 71, 87, 3);
                    drawBar(104, 135, 0, 24);
                    queueEffect(0, 1);
                    persistRecord(true);
                    unloadStage(true);
                    level = 0;
                    screenState = 42;
                    screenGraphics = backGraphics;
                    if (loadedImage != null) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 208, 204);
                        // Anchor 3 is HCENTER | VCENTER, so the 208x204 picture is centred on
                        // (104, 102) and covers the area.
                        screenGraphics.drawImage(loadedImage, 104, 102, 3);
                    }
                    break section1;
                }
                case 42:
                    if (exitRequested && loadedImage != null) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 208, 204);
                        screenGraphics.drawImage(loadedImage, 104, 102, 3);
                    }
                    // One load step runs per frame, on a bar of 24. When loadStep returns false
                    // the race starts in state 156, achievements are cleared and the off-screen
                    // picture is dropped.
                    if (!loadStep(level++)) {
                        screenState = 156;
                        glyphFont.anim = sprites[0];
                        glyphFont.paletteIndex = 0;
                        for (int slot = 0; slot < achievements.length; slot++) {
                            achievements[slot] = 0;
                        }
                        clearKeys();
                        loadedImage = null;
                        backGraphics = null;
                    }
                    drawBar(104, 135, level, 24);
                    break section1;
                case 43:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    drawTextLines(arrowIcons[0], 0, 104, 102, 17);
                    releaseResources();
                    drawBar(104, 192, 0, 19);
                    cooldown = 0;
                    level = 0;
                    screenState = 2;
                    break section1;
                case 156:
                    // State 156 clears the keys and falls through as state 45.
                    screenState = 45;
                    clearKeys();
                case 44:
                case 45:
                case 46:
                case 47: {
                    // overlay is 1 for the pause menu (46) and its confirmation (47). Under an
                    // overlay the world does not advance.
                    int overlay = screenState != 46 && screenState != 47 ? 0 : 1;
                    int mode = carState[2];
                    // The race is over when mode 3 reports isRaceFinished(), or in other modes
                    // when stage has passed heatLimit. The result is settled only while
                    // player.speed is 0.
                    if (overlay == 0 && (mode == 3 && isRaceFinished() || mode != 3 && stage > heatLimit) && player.speed == 0) {
                        // gameTicks counts the milliseconds spent on the finish display. After
                        // 5000 ms the reward is booked and state 43 starts unloading, unless sound
                        // 5 or 6 (the lose or win effect) is still playing.
                        if (!checkFlag(5) && !checkFlag(6) && gameTicks > 5000L) {
                            if (mode == 1) {
                                // Mode 1 pays only for first place, and it replaces balance with
                                // the tier chosen in state 20; tier 1 pays rewardLimits[1] =
                                // 20000.
                                if (activeIndex + 1 == 1) {
                                    isDirty = true;
                                    balance = rewardLimits[carState[3]];
                                    // bestScore gains the whole race balance, earlier earnings
                                    // included. achievements[23] keeps that total for the results
                                    // screen.
                                    bestScore += balance;
                                    achievements[23] = balance;
                                } else {
                                    isDirty = false;
                                }
                            } else if (mode == 2) {
                                // Mode 2 pays by pendingPoints. 10 or more adds 10000 (place 0), 8
                                // or 9 adds 5000 (place 1), and 6 or 7 adds 2500 (place 2). Fewer
                                // points pay nothing.
                                if (pendingPoints >= 10) {
                                    balance += 10000;
                                    bestScore += balance;
                                    isDirty = true;
                                    achievements[20] = 10000;
                                    achievements[23] = balance;
                                    achievements[22] = 0;
                                } else if (pendingPoints >= 8) {
                                    balance += 5000;
                                    bestScore += balance;
                                    isDirty = true;
                                    achievements[20] = 5000;
                                    achievements[23] = balance;
                                    achievements[22] = 1;
                                } else if (pendingPoints >= 6) {
                                    balance += 2500;
                                    bestScore += balance;
                                    isDirty = true;
                                    achievements[20] = 2500;
                                    achievements[23] = balance;
                                    achievements[22] = 2;
                                } else {
                                    isDirty = false;
                                }
                            } else if (mode == 0) {
                                // Mode 0 pays places 0 to 2 from rewardAmounts; second place
                                // (activeIndex 1) adds 2500.
                                if (activeIndex + 1 <= 3) {
                                    balance += rewardAmounts[activeIndex];
                                    bestScore += balance;
                                    achievements[22] = activeIndex;
                                    achievements[23] = balance;
                                    achievements[20] = rewardAmounts[activeIndex];
                                    isDirty = true;
                                } else {
                                    isDirty = false;
                                }
                            } else if (mode == 3) {
                                // Mode 3 pays 5000 once Animation.moveableEntityState[0][4] is 0 or below.
                                if (Animation.moveableEntityState[0][4] <= 0) {
                                    balance += 5000;
                                    bestScore += balance;
                                    achievements[22] = 0;
                                    achievements[23] = balance;
                                    achievements[20] = 5000;
                                    isDirty = true;
                                } else {
                                    isDirty = false;
                                }
                            } else {
                                isDirty = false;
                            }
                            // isDirty tells the loader in state 2 whether to show the results
                            // screen.
                            screenState = 43;
                            break section1;
                        }
                        gameTicks += cameraX;
                    }
                    // While paused2 is set, the race waits for a restart. The wait runs when no
                    // overlay is open, or on a redraw request.
                    if ((overlay == 0 || exitRequested) && paused2) {
                        if (isRunning && !isReady() && stateTimer <= 2000) {
                            queueEffect(19, 1);
                        }
                        if (deathReason != 2) {
                            renderFrame2();
                            applyTranslate(0, -34);
                        }
                        if (overlay == 0) {
                            stateTimer += cameraX;
                        }
                        // After 2500 ms, or 4000 ms while sound 19 is playing, the player is put back
                        // at its own column and depth. The other movers are switched off and half
                        // of balance is lost.
                        if (stateTimer >= 2500 && (!checkFlag(19) || stateTimer >= 4000)) {
                            flushState();
                            applyTranslate(0, 0);
                            screenGraphics.setColor(0);
                            setClip(0, 0, 208, 204);
                            fillClippedRect(0, 0, 208, 204);
                            dataBuffer1[7] = 0;
                            player.setPosition(player.column, player.depth);
                            distance = 0;
                            enemy.active = false;
                            ambientSky.active = false;
                            finishSpriteSet.active = false;
                            paused2 = false;
                            // The kept half is added to achievements[21], which the results list
                            // shows as a deduction. For example, 3000 becomes 1500 and 1500 is
                            // recorded.
                            balance /= 2;
                            achievements[21] += balance;
                            exitRequested = true;
                            // Handlers closer than 10000 that still have time left, other than
                            // kinds 3 and 4, are moved to 10000 from the player and their wait is
                            // cleared.
                            for (int rival = 0; rival < 2; rival++) {
                                if (cloudHandlers[rival].active && cloudHandlers[rival].remainingTime() > 0
                                        && cloudHandlers[rival].mode != 4 && cloudHandlers[rival].mode != 3
                                        && Math.abs(Animation.distanceBetween(player, cloudHandlers[rival])) < 10000) {
                                    cloudHandlers[rival].moveTo(player.column, player.depth, 10000);
                                    cloudHandlers[rival].wait = 0;
                                    if (cloudHandlers[rival].mode == 2) {
                                        cloudHandlers[rival].mode = 0;
                                    }
                                }
                            }
                            if (mode == 1 && stage < 2) {
                                bonusCounter += 30;
                                triggerEvent(26);
                            }
                        } else {
                            // Until the restart no time passes for the updates below.
                            cameraX = 0;
                        }
                    }
                    int animTimeBase = cameraX;
                    // While barTargetB counts down, simulation time is scaled by 1024 / max. So
                    // max 2048 runs at half speed and 8192 at one eighth.
                    if (barTargetB > 0 && overlay == 0) {
                        barTargetB -= animTimeBase;
                        // When the countdown ends with barTimer positive, each bar gains 30,
                        // capped at 119, and the car is redrawn in sequence 5 + level2.
                        if (barTargetB <= 0) {
                            exitRequested = true;
                            dragging = false;
                            if (barTimer > 0) {
                                barTarget += 30;
                                gearCount += 30;
                                transferStep += 30;
                                if (barTarget > 119) {
                                    barTarget = 119;
                                }
                                if (gearCount > 119) {
                                    gearCount = 119;
                                }
                                if (transferStep > 119) {
                                    transferStep = 119;
                                }
                                screenGraphics.setColor(highlightColor);
                                fillClippedRect(5, 193, 12, 10);
                                carSprite.startSequence(5 + level2);
                                carSprite.draw(104, 102);
                                if (shownLevel < level2) {
                                    fgRenderer.startSequence(3);
                                }
                                shownLevel = level2;
                            }
                        } else {
                            // max ramps from 2048 up to 8192 as barTargetB falls from 1800 to
                            // 1300. It holds at 8192 down to 500, then drops back to 2048 at 0.
                            // For example, 1550 gives 2048 + (250 << 10) / 500 * 6 = 5120.
                            int max = 8192;
                            if (barTargetB >= 1300) {
                                max = 2048 + (1800 - barTargetB << 10) / 500 * 6;
                            }
                            if (barTargetB <= 500) {
                                max = 2048 + (barTargetB << 10) / 500 * 6;
                            }
                            // A barTargetB above 1800 makes max negative; the floor of 1024 then
                            // gives normal speed.
                            if (max < 1024) {
                                max = 1024;
                            }
                            animTimeBase = (animTimeBase << 10) / max;
                            dragging = true;
                        }
                    }
                    if (overlay == 0 && !paused2 && cooldown > 0) {
                        cooldown -= animTimeBase;
                    }
                    if (overlay == 0 && !paused2 && boost > 0) {
                        boost -= animTimeBase;
                    }
                    // The level bar's drop, started by startLevelDrop, runs down with the race.
                    if (overlay == 0 && !paused2 && wheelSpeedMultiplier > 0) {
                        wheelSpeedMultiplier -= animTimeBase;
                    }
                    // The snapshot redirects drawing and changes enemySpeed, so both are saved
                    // here and restored after the scene is drawn.
                    Graphics savedGraphics = screenGraphics;
                    int savedSpeed = enemySpeed;
                    if (overlay != 0) {
                        cameraX = 0;
                        animTimeBase = 0;
                    } else {
                        // State 45 freezes distance, fuel and countdown. animTimeBase is set back
                        // to cameraX further down, so comboCount still advances in that state.
                        if (screenState == 45) {
                            animTimeBase = 0;
                        }
                        roadDistance += animTimeBase;
                        // Fuel keeps falling until it passes -3000. When it first drops below 0,
                        // difficulty becomes 18, which is later used as a text index.
                        if (fuel > -3000) {
                            fuel -= animTimeBase;
                            if (fuel < 0 && difficulty != 18) {
                                difficulty = 18;
                            }
                        }
                        if (countdown > 0) {
                            countdown -= animTimeBase;
                        }
                        // Time reaches advanceTime in steps of at most 80 ms; for example, 200 ms
                        // gives 80, 80 and 40. A zero step is still passed once.
                        if (animTimeBase == 0) {
                            advanceTime(0);
                        } else {
                            for (; animTimeBase > 80; animTimeBase -= 80) {
                                advanceTime(80);
                            }
                            if (animTimeBase != 0) {
                                advanceTime(animTimeBase);
                            }
                        }
                        if (!paused2) {
                            updateTrack();
                            for (int idx = 0; idx < bridgeHandlers.length; idx++) {
                                bridgeHandlers[idx].finished();
                            }
                        }
                        // For a snapshot the play area is flashed white and the scene is drawn
                        // into backgroundImage instead. The image is centred at x 104 with its
                        // bottom at y 150, drawn from a fixed height (enemySpeed 46080,
                        // altitudeBase 180).
                        if (flag) {
                            screenGraphics.setColor(16777215);
                            fillClippedRect(0, 34, 208, 146);
                            screenGraphics = backgroundImage.getGraphics();
                            screenGraphics.translate(-(104 - backgroundImage.getWidth() / 2), -(180 - backgroundImage.getHeight() - 30));
                            enemySpeed = 46080;
                            altitudeBase = enemySpeed >> 8;
                        }
                        // A snapshot taken on the previous frame is turned grey once, here.
                        if (hasSave) {
                            toGrayscale(backgroundImage);
                            hasSave = false;
                        }
                        if (screenState == 45) {
                            animTimeBase = cameraX;
                        }
                        computeOrbitPoints();
                        projectSprites();
                        updateTimers(cameraX);
                    }
                    // Ground below groundTop is filled in four fog bands of 3, 6, 12 and 24 px (45
                    // px in total). Going down, each band holds a further quarter of lightLevel
                    // against fogDensity, so the last one and the ground below it are lightLevel.
                    if (overlay == 0 || exitRequested) {
                        resetClip();
                        clipArea(0, horizonY2, 208, clipMax - horizonY2);
                        screenGraphics.setColor(lightLevel);
                        int groundTop;
                        // groundTop is cloudY + cloudSpeed, limited to gridSize and kept at y 34
                        // or lower on screen.
                        if ((groundTop = cloudY + cloudSpeed) > gridSize) {
                            groundTop = gridSize;
                        }
                        if (groundTop < 34) {
                            groundTop = 34;
                        }
                        if (180 - groundTop > 0) {
                            for (int band = 0; band < 4; band++) {
                                screenGraphics.setColor(blendColor(lightLevel, fogDensity, (band + 1) * 256 / 4));
                                fillClippedRect(0, groundTop, 208, 3 << band);
                                groundTop += 3 << band;
                            }
                        }
                        fillClippedRect(0, groundTop, 208, 180 - groundTop);
                        screenGraphics.setColor(fontColor);
                        resetClip();
                        clipArea(0, 34, 208, 146);
                        if (cloudY > horizonY2) {
                            fillClippedRect(0, horizonY2, 208, cloudY - horizonY2);
                        }
                        drawOrbitTrail();
                        resetClip();
                        int startX = 208;
                        int endX = 0;
                        int openBottom = gridSize;
                        int fullBottom = gridSize;
                        if (gridSize > cloudY + cloudSpeed) {
                            fullBottom = openBottom = cloudY + cloudSpeed;
                        }
                        int openLeft = 0;
                        int openRight = 208;
                        int openTop = cloudY;
                        backgroundImage2.getWidth();
                        backgroundImage2.getHeight();
                        backgroundImage2.getWidth();
                        for (int column = 0; column < mapOffsetY; column++) {
                            // The low two bits of columnFlags classify a column. Value 2 only narrows
                            // the open sky rectangle. Value 1 also paints sky around its skewed
                            // outline before narrowing. Value 0 is ignored.
                            if ((columnFlags[column] & 3) != 0) {
                                if ((columnFlags[column] & 3) == 2) {
                                    if (buttonW[column] < openRight) {
                                        openRight = buttonW[column];
                                    }
                                    if (buttonY[column] > openLeft) {
                                        openLeft = buttonY[column];
                                    }
                                    if (buttonColor[column] > openTop) {
                                        openTop = buttonColor[column];
                                    }
                                } else if ((columnFlags[column] & 3) == 1) {
                                    int left = buttonY[column];
                                    int right = buttonW[column];
                                    int top = columnTop[column];
                                    int bottom = buttonColor[column];
                                    // The outline widens by (right - left) * skewX / 1000 on each
                                    // side; a 40 px span with skewX 250 adds 10 px. The top rises
                                    // by (top - bottom) * skewY / buttonPadding.
                                    int faceWidth = (right - left) * skewX / 1000;
                                    int faceHeight = (top - bottom) * skewY / buttonPadding;
                                    int skewedLeft = left - faceWidth;
                                    int skewedRight = right + faceWidth;
                                    int skewedTop = top - faceHeight;
                                    if (skewedRight > 0) {
                                        endX = skewedRight;
                                    }
                                    if (skewedLeft < 208) {
                                        startX = skewedLeft;
                                    }
                                    if (skewedTop < openBottom) {
                                        openBottom = skewedTop;
                                    }
                                    if (openLeft < startX) {
                                        drawWrappedImage(backgroundImage2, cloudX, openTop - cloudY, openLeft, openTop, startX - openLeft, fullBottom - openTop);
                                    }
                                    if (openRight > endX) {
                                        drawWrappedImage(backgroundImage2, cloudX, openTop - cloudY, endX, openTop, openRight - endX, fullBottom - openTop);
                                    }
                                    if (openTop < openBottom) {
                                        drawWrappedImage(backgroundImage2, cloudX, openTop - cloudY, openLeft, openTop, openRight - openLeft, openBottom - openTop);
                                    }
                                    if (buttonW[column] < openRight) {
                                        openRight = buttonW[column];
                                    }
                                    if (buttonY[column] > openLeft) {
                                        openLeft = buttonY[column];
                                    }
                                    if (buttonColor[column] > openTop) {
                                        openTop = buttonColor[column];
                                    }
                                    startX = 208;
                                    endX = 0;
                                    openBottom = gridSize;
                                    if (gridSize > cloudY + cloudSpeed) {
                                        openBottom = cloudY + cloudSpeed;
                                    }
                                }
                            }
                        }
                        if (openTop < openBottom) {
                            drawWrappedImage(backgroundImage2, cloudX, openTop - cloudY, openLeft, openTop, openRight - openLeft, openBottom - openTop);
                        }
                        // Sorting is skipped under an overlay without a redraw request. It is also
                        // skipped for one frame when isLoading is set, which is then cleared.
                        if (overlay != 0 && !exitRequested || isLoading) {
                            isLoading = false;
                        } else {
                            // Sort every visible object into its map column, then order each column by depth
                            if (!paused2) {
                                for (int idx = 0; idx < bridgeHandlers.length; idx++) {
                                    if (bridgeHandlers[idx].active) {
                                        int column;
                                        if ((column = bridgeHandlers[idx].column - mapOffsetX) < 0) {
                                            column = bridgeHandlers[idx].column + musicPos - mapOffsetX;
                                        }
                                        short sub;
                                        // Objects behind mapOffsetX wrap by musicPos. Anything
                                        // outside the mapOffsetY visible columns, or past a
                                        // column's capacity, is dropped.
                                        if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                            // An entry packs spriteId into the low 12 bits and the
                                            // handler index above them. It stays a positive short
                                            // only for indices up to 7 with spriteId below 4096.
                                            mapGrid[column][sub] = (short) (bridgeHandlers[idx].spriteId + (idx << 12));
                                            gridCounts[column][sub] = bridgeHandlers[idx].depth;
                                            objWidths[column]++;
                                        }
                                    }
                                }
                            }
                            if (stage <= heatLimit && finishSpriteSet.active) {
                                int column;
                                if ((column = finishSpriteSet.column - mapOffsetX) < 0) {
                                    column = finishSpriteSet.column + musicPos - mapOffsetX;
                                }
                                short sub;
                                if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                    mapGrid[column][sub] = (short) finishSpriteSet.spriteId;
                                    gridCounts[column][sub] = finishSpriteSet.depth;
                                    objWidths[column]++;
                                }
                            }
                            for (int idx = 0; idx < bodies.length; idx++) {
                                if (bodies[idx].active) {
                                    int column;
                                    if ((column = bodies[idx].column - mapOffsetX) < 0) {
                                        column = bodies[idx].column + musicPos - mapOffsetX;
                                    }
                                    short sub;
                                    if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                        mapGrid[column][sub] = (short) (bodies[idx].spriteId + (idx << 12));
                                        gridCounts[column][sub] = bodies[idx].depth;
                                        objWidths[column]++;
                                    }
                                }
                            }
                            for (int idx = 0; idx < cloudHandlers.length; idx++) {
                                if (cloudHandlers[idx].active) {
                                    int column;
                                    if ((column = cloudHandlers[idx].column - mapOffsetX) < 0) {
                                        column = cloudHandlers[idx].column + musicPos - mapOffsetX;
                                    }
                                    short sub;
                                    if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                        mapGrid[column][sub] = (short) (cloudHandlers[idx].spriteId + (idx << 12));
                                        gridCounts[column][sub] = cloudHandlers[idx].depth;
                                        objWidths[column]++;
                                    }
                                }
                            }
                            if (stage <= heatLimit && enemy.active) {
                                int column;
                                if ((column = enemy.column - mapOffsetX) < 0) {
                                    column = enemy.column + musicPos - mapOffsetX;
                                }
                                short sub;
                                if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                    mapGrid[column][sub] = (short) enemy.spriteId;
                                    gridCounts[column][sub] = enemy.depth;
                                    objWidths[column]++;
                                }
                            }
                            if (stage <= heatLimit && ambientSky.active) {
                                int column;
                                if ((column = ambientSky.column - mapOffsetX) < 0) {
                                    column = ambientSky.column + musicPos - mapOffsetX;
                                }
                                short sub;
                                if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                    mapGrid[column][sub] = (short) ambientSky.spriteId;
                                    // ambientSky gets depth 0, so it sorts to the end of its
                                    // column.
                                    gridCounts[column][sub] = 0;
                                    objWidths[column]++;
                                }
                            }
                            int playerColumn;
                            if ((playerColumn = player.column - mapOffsetX) < 0) {
                                playerColumn = player.column + musicPos - mapOffsetX;
                            }
                            short playerSub;
                            if (playerColumn >= 0 && playerColumn < mapOffsetY && (playerSub = objWidths[playerColumn]) < mapGrid[playerColumn].length) {
                                // The player is stored as entry 0, with no handler bits.
                                mapGrid[playerColumn][playerSub] = 0;
                                gridCounts[playerColumn][playerSub] = player.depth;
                                objWidths[playerColumn] = (short) (playerSub + 1);
                            }
                            for (int column = 0; column < mapOffsetY; column++) {
                                if (objWidths[column] > 1) {
                                    // Each column is ordered by descending depth with an exchange
                                    // sort, so the deepest object comes first.
                                    for (int first = 0; first < objWidths[column] - 1; first++) {
                                        for (int second = first + 1; second < objWidths[column]; second++) {
                                            if (gridCounts[column][first] < gridCounts[column][second]) {
                                                short swapId = mapGrid[column][first];
                                                mapGrid[column][first] = mapGrid[column][second];
                                                mapGrid[column][second] = swapId;
                                                int swapDepth = gridCounts[column][first];
                                                gridCounts[column][first] = gridCounts[column][second];
                                                gridCounts[column][second] = swapDepth;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        drawScene();
                        // Speed lines appear once player.speed exceeds timeTable[1]. There are 12
                        // rays from (104, 112 + carOffsetX). sinAt and cosAt values are scaled
                        // down by >> 8, so a value of 256 puts the inner end 20 px out.
                        if (!paused2 && player.speed > player.timeTable[1]) {
                            resetClip();
                            clipArea(1, 35, 206, 144);
                            for (int line = 0; line < 12; line++) {
                                int dirX = -sinAt(spawnPositions[line][0]);
                                int dirY = cosAt(spawnPositions[line][0]);
                                int length = (60 - carOffsetX + spawnPositions[line][1]) / 10;
                                // Angles 78 to 177 use keyMax; the rest use hpMax.
                                if (spawnPositions[line][0] >= 78 && spawnPositions[line][0] <= 177) {
                                    screenGraphics.setColor(keyMax);
                                } else {
                                    screenGraphics.setColor(hpMax);
                                }
                                screenGraphics.drawLine(104 + (dirX * 20 >> 8),
                                        112 + carOffsetX + (dirY * 20 >> 8),
                                        104 + lastSegmentStep + (dirX * length >> 8),
                                        112 + carOffsetX + (dirY * length >> 8));
                            }
                            drawHudLines();
                        }
                        if (flag) {
                            hasSave = true;
                            // Undoes the snapshot translation and restores the graphics and height
                            // saved above.
                            screenGraphics.translate(104 - backgroundImage.getWidth() / 2, 180 - backgroundImage.getHeight() - 30);
                            writeNumberField(toDisplaySpeed(player.speed), 0, 0, 0, 20, 4);
                            screenGraphics = savedGraphics;
                            enemySpeed = savedSpeed;
                            altitudeBase = enemySpeed >> 8;
                        }
                        if (cooldown > 0 && !flag && !paused2) {
                            resetClip();
                            int slideX = 0;
                            int slideY = 0;
                            // The snapshot panel slides in from above while cooldown is over 3000
                            // and slides out to the right below 1000. For example, 3500 puts it 50
                            // px up and 500 puts it 50 px right.
                            if (cooldown < 1000) {
                                slideX = (1000 - cooldown) / 10;
                            } else if (cooldown > 3000) {
                                slideY = (cooldown - 3000) / 10;
                            }
                            screenGraphics.setColor(16777215);
                            fillClippedRect(128 + slideX, 38 - slideY, backgroundImage.getWidth() + 4, backgroundImage.getHeight() + 4);
                            drawImage(backgroundImage, 130 + slideX, 40 - slideY, 20);
                            fillClippedRect(128 + slideX, 38 - slideY + backgroundImage.getHeight() + 4, 74, 12);
                            drawText(new StringBuffer().append("+ ").append(bodyCount).append(" $").toString(), 0,
                                    128 + (4 + backgroundImage.getWidth() >> 1) + slideX,
                                    38 + backgroundImage.getHeight() + 2 + 12 - slideY, 33);
                        }
                        flag = false;
                        if (screenState != 45 && (nitroReady || !exitRequested)) {
                            // barTimer drives a camera move. Above 3500 the three values ease
                            // toward the table entry for player.stepIndex. From 1500 to 3500 they
                            // hold there, and below 1500 they ease back to entry 0. A value of 0
                            // drops below zero at once, which restores the defaults.
                            if (barTimer >= 0) {
                                if (barTimer == 0) {
                                    barTimer--;
                                } else if (barTimer > 3500) {
                                    int remaining;
                                    // Each frame covers cameraX / remaining of the gap, so the
                                    // value lands on its target as remaining reaches the frame
                                    // time. For example, a gap of 1000 with 200 ms left and a 40
                                    // ms frame moves 200. Flooring remaining at cameraX keeps the
                                    // step from overshooting.
                                    if ((remaining = barTimer - 3500) < cameraX) {
                                        remaining = cameraX;
                                    }
                                    enemySpeed -= cameraX * (enemySpeed - buttonAlpha[player.stepIndex - 1 + 1]) / remaining;
                                    bulletSpeed -= cameraX * (bulletSpeed - buttonIds[player.stepIndex - 1 + 1]) / remaining;
                                    carOffsetY -= cameraX * (carOffsetY - buttonStates[player.stepIndex - 1 + 1]) / remaining;
                                } else if (barTimer < 1500) {
                                    int remaining;
                                    if ((remaining = barTimer) < cameraX) {
                                        remaining = cameraX;
                                    }
                                    enemySpeed += cameraX * (buttonAlpha[0] - enemySpeed) / remaining;
                                    bulletSpeed += cameraX * (buttonIds[0] - bulletSpeed) / remaining;
                                    carOffsetY += cameraX * (buttonStates[0] - carOffsetY) / remaining;
                                } else {
                                    enemySpeed = buttonAlpha[player.stepIndex - 1 + 1];
                                    bulletSpeed = buttonIds[player.stepIndex - 1 + 1];
                                    carOffsetY = buttonStates[player.stepIndex - 1 + 1];
                                }
                                barTimer -= cameraX;
                                if (barTimer < 0) {
                                    // The defaults match the >> 8 scaling used below: 76800 >> 8
                                    // is 300.
                                    altitudeBase = 300;
                                    enemySpeed = 76800;
                                    bulletCount = 128;
                                    carOffsetX = 0;
                                    player.stepIndex = 0;
                                } else {
                                    altitudeBase = enemySpeed >> 8;
                                    bulletCount = bulletSpeed >> 8;
                                    carOffsetX = carOffsetY >> 8;
                                }
                            }
                        } else {
                            // Before the start, the mode title and its hints are shown. A race
                            // begun from state 40 has inMenu set and uses title 60.
                            int titleIndex;
                            if (inMenu) {
                                titleIndex = 4;
                            } else {
                                titleIndex = mode - 0;
                            }
                            resetClip();
                            String title = new String(arrowIcons[56 + titleIndex]);
                            drawText(new StringBuffer().append(" -- ").append(title).append(" -- ").toString(), 0, 104, 42, 3);
                            if (!nitroReady) {
                                barTimer = -1;
                                int hintCount = 0;
                                int hintStart = 0;
                                // Hints per mode: mode 0 uses texts 83 to 85, mode 1 texts 80 to
                                // 82, mode 2 texts 72 to 76, and mode 3 texts 77 to 79.
                                if (mode == 0) {
                                    hintCount = 3;
                                    hintStart = 83;
                                }
                                if (mode == 2) {
                                    hintCount = 5;
                                    hintStart = 72;
                                } else if (mode == 1) {
                                    hintCount = 3;
                                    hintStart = 80;
                                } else if (mode == 3) {
                                    hintCount = 3;
                                    hintStart = 77;
                                }
                                resetClip();
                                int hintY = 80;
                                for (int hint = 0; hint < hintCount; hint++) {
                                    String str = new StringBuffer().append("- ").append(new String(arrowIcons[hintStart + hint])).toString();
                                    int breaks = 0;
                                    for (int pos = 0; pos < str.length(); pos++) {
                                        if (str.charAt(pos) == '\n') {
                                            breaks++;
                                        }
                                    }
                                    // Hints are bottom-anchored (36 is BOTTOM | LEFT in Graphics
                                    // terms). A hint with one or two newlines therefore moves down
                                    // 14 or 28 px first, to clear the one above.
                                    if (breaks == 1) {
                                        hintY += 14;
                                    } else if (breaks == 2) {
                                        hintY += 28;
                                    }
                                    drawText(str, 0, 20, hintY, 36);
                                    hintY += 14;
                                }
                                // The prompt blinks on 2 of every 4 frames. On a redraw request it
                                // keeps the state it had last time, which is held in loaded.
                                if (blinkTimer % 4 < 2 && !exitRequested || exitRequested && loaded) {
                                    drawTextLines(arrowIcons[71], 0, 104, 172, 33);
                                    loaded = true;
                                } else {
                                    loaded = false;
                                }
                                // A key press starts the countdown, except in the pause menu or
                                // while dataBuffer1[10] is non-zero.
                                if (dataBuffer1[10] == 0 && anyKeyPressed() && screenState != 46) {
                                    nitroReady = true;
                                }
                            } else {
                                int sequence = -1;
                                // During the first 1000 ms the height eases from 1100 down to 300
                                // along a squared curve. At 500 ms, inverse is 512 and eased is
                                // 256, so the height is 300 + 200 = 500.
                                if (comboCount < 1000) {
                                    altitudeBase = 300;
                                    int inverse;
                                    int eased = (inverse = 1024 - (comboCount << 10) / 1000) * inverse >> 10;
                                    altitudeBase += 800 * eased >> 10;
                                    enemySpeed = altitudeBase << 8;
                                } else if (comboCount >= 1200) {
                                    // From 1200 ms, sequences 11 to 14 play for 1100 ms each. At
                                    // 5600 ms the race starts in state 44; state 46 is left alone.
                                    if (comboCount < 2300) {
                                        queueEffect(7, 1);
                                        sequence = 11;
                                    } else if (comboCount < 3400) {
                                        sequence = 12;
                                    } else if (comboCount < 4500) {
                                        sequence = 13;
                                    } else if (comboCount < 5600) {
                                        sequence = 14;
                                    } else {
                                        playSound(19);
                                        if (screenState != 46) {
                                            screenState = 44;
                                        }
                                        vibrationOn = true;
                                    }
                                }
                                if (sequence != -1) {
                                    resetClip();
                                    alarmSprite.startSequence(sequence);
                                    alarmSprite.draw(104, 102);
                                }
                                if (comboCount >= 1200) {
                                    if (mode == 3) {
                                        if (blinkTimer % 4 < 2) {
                                            resetClip();
                                            drawText(new StringBuffer().append(" $$ ").append(formatThousands(10000)).append(" $$ ").toString(), 0, 104, 135, 3);
                                        }
                                    } else if (mode == 1 && blinkTimer % 4 < 2) {
                                        resetClip();
                                        drawText(new StringBuffer().append(new String(arrowIcons[52])).append("\n")
                                                .append(new String(arrowIcons[61 + gearTable[carState[0] * 2 + 1]])).toString(), 0, 104, 140, 3);
                                    }
                                }
                                // comboCount advances with the scaled time, which state 45
                                // restores above.
                                comboCount += animTimeBase;
                            }
                        }
                        if (paused2) {
                            // The summary appears once the view is lowered by 34, or at once for
                            // deathReason 2. Mode 1 shows no amount; the other modes show balance
                            // / 2.
                            if (translateY == -34 || deathReason == 2) {
                                isRunning = true;
                                applyTranslate(0, 0);
                                String summary;
                                if (mode == 1) {
                                    summary = "";
                                } else {
                                    String head = new StringBuffer().append(new String(arrowIcons[46])).append("\n").append(balance / 2).append(" ").toString();
                                    String tail = new String(arrowIcons[47]);
                                    summary = new StringBuffer().append(head).append(tail).toString();
                                }
                                if (deathReason != 2) {
                                    setClip(0, 0, 208, 204);
                                    screenGraphics.setColor(0);
                                    fillClippedRect(0, 0, 208, 57);
                                    fillClippedRect(0, 144, 208, 204);
                                    drawTextLines(arrowIcons[45], 0, 104, 28, 3);
                                    drawText(summary, 0, 104, 176, 3);
                                } else {
                                    setClip(0, 0, 208, 204);
                                    screenGraphics.setColor(0);
                                    fillClippedRect(0, 0, 208, 42);
                                    fillClippedRect(0, 172, 208, 32);
                                    drawTextLines(arrowIcons[45], 0, 104, 21, 3);
                                    drawText(summary, 0, 104, 188, 3);
                                }
                            }
                            carSprite.anim = sprites[29];
                            carSprite.startSequence(38);
                            carSprite.draw(120, 102);
                        }
                        if (dragging) {
                            setClip(0, 0, 208, 204);
                            screenGraphics.setColor(0);
                            fillClippedRect(0, 0, 208, 40);
                            fillClippedRect(0, 164, 208, 204);
                            drawTextLines(arrowIcons[difficulty], 0, 104, 24, 3);
                            drawText("NITRO + 2", 0, 104, 180, 3);
                            if (lastTime % 100L < 50L) {
                                screenGraphics.setColor(16711680);
                                screenGraphics.fillArc(192, 45, 10, 10, 0, 360);
                            }
                            carSprite.anim = sprites[29];
                            carSprite.startSequence(38);
                            carSprite.draw(120, 102);
                            carSprite.startSequence(44);
                            carSprite.draw(104, 102);
                            int span = offsetRight - offset;
                            int filled;
                            // The bar fill is the elapsed share of 1800; for example, barTargetB
                            // 900 over a span of 100 fills 50.
                            if ((filled = (1800 - barTargetB) * span / 1800) > 0) {
                                setClip(20, 164, offset + filled, 40);
                            }
                            carSprite.startSequence(45);
                            carSprite.draw(104, 102);
                        }
                        if (stage > heatLimit || mode == 3 && isRaceFinished()) {
                            // won means first place in mode 1, six or more points in mode 2, a
                            // top-three place in mode 0, and for mode 3 the same counter test as
                            // the payout.
                            int won = 0;
                            if (mode == 1) {
                                won = activeIndex == 0 ? 1 : 0;
                            } else if (mode == 2) {
                                won = pendingPoints >= 6 ? 1 : 0;
                            } else if (mode == 0) {
                                won = activeIndex <= 2 ? 1 : 0;
                            } else if (mode == 3) {
                                won = Animation.moveableEntityState[0][4] <= 0 ? 1 : 0;
                            }
                            // stage climbs by one per frame to heatLimit + 3. The win or lose
                            // effect is queued on the single frame where it equals heatLimit + 2.
                            if (stage == heatLimit + 2) {
                                flushState();
                                if (won != 0) {
                                    queueEffect(6, 1);
                                } else {
                                    queueEffect(5, 1);
                                }
                            }
                            if (stage < heatLimit + 3) {
                                stage++;
                            }
                            resetClip();
                            if (won != 0) {
                                byte place = activeIndex;
                                if (mode == 2) {
                                    if (pendingPoints >= 10) {
                                        place = 0;
                                    } else if (pendingPoints >= 8) {
                                        place = 1;
                                    } else if (pendingPoints >= 6) {
                                        place = 2;
                                    }
                                }
                                if (mode != 3) {
                                    // The place banner is sequence 11 + (2 - place): first place
                                    // is 13 and third place is 11. Mode 3 shows no banner.
                                    arrowSprite.startSequence(11 + (2 - place));
                                    arrowSprite.draw(104, 105);
                                }
                            }
                            screenGraphics.setColor(0);
                            // Seven 1-pixel black lines, one on every other row from y 95 to 107,
                            // sit behind the result text.
                            for (int stripeY = 95; stripeY < 109; stripeY += 2) {
                                fillClippedRect(0, stripeY, 208, 1);
                            }
                            if (won != 0) {
                                drawTextLines(arrowIcons[48], 0, 104, 100, 3);
                            } else if (mode == 1) {
                                drawTextLines(arrowIcons[51], 0, 104, 100, 3);
                            } else {
                                drawTextLines(arrowIcons[49], 0, 104, 100, 3);
                            }
                            if (player.speed == 0) {
                                if (mode == 2) {
                                    drawText(new StringBuffer().append(pendingPoints).append(" ")
                                            .append(new String(arrowIcons[53])).toString(), 0, 104, 52, 3);
                                } else if (mode == 3) {
                                    int messageIndex = 55;
                                    if (won != 0) {
                                        messageIndex = 54;
                                    }
                                    drawTextLines(arrowIcons[messageIndex], 0, 104, 52, 3);
                                    if (won != 0 && blinkTimer % 4 < 2) {
                                        drawText(new StringBuffer().append("$$ ").append(formatThousands(balance)).append(" $$").toString(), 0, 104, 80, 3);
                                    }
                                }
                            }
                        }
                        if (!paused2 && !dragging) {
                            drawHud2();
                        }
                        // State 47 keeps the redraw request so it can do its own first-frame
                        // setup.
                        if (screenState != 47) {
                            exitRequested = false;
                        }
                    }
                    if (screenState == 46) {
                        resetClip();
                        // An 84-line gradient from y 61 to 144 fills the back of the pause menu.
                        for (int row = 0; row < 84; row++) {
                            int lineY = row + 61;
                            int color = blendColor(7698565, 3356485, row * 255 / 84);
                            screenGraphics.setColor(color);
                            screenGraphics.drawLine(26, lineY, 182, lineY);
                        }
                        screenGraphics.setColor(0);
                        screenGraphics.drawRect(25, 60, 158, 85);
                        screenGraphics.drawLine(25, 131, 182, 131);
                        screenGraphics.drawLine(25, 133, 182, 133);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawRect(24, 59, 160, 87);
                        screenGraphics.drawLine(25, 132, 183, 132);
                        carSprite.anim = sprites[29];
                        carSprite.startSequence(37);
                        carSprite.draw(181, 145);
                        drawTextLines(arrowIcons[18], 0, 169, 145, 40);
                        drawSelectionBox(69, collisionData[0][1] + 3);
                        for (int row = 0; row < 4; row++) {
                            String str;
                            switch (row) {
                                case 1:
                                    str = new StringBuffer().append(new String(arrowIcons[2 + row])).append(" ")
                                            .append(new String(arrowIcons[7 + difficulty3])).toString();
                                    break;
                                default:
                                    // Row 1 joins text 3 with the sound level name 7 + difficulty3;
                                    // rows 0, 2 and 3 use texts 2, 5 and 6.
                                    str = new String(arrowIcons[2 + (row <= 1 ? row : row + 1)]);
                                    break;
                            }
                            drawText(str, 0, 104, 69 + (collisionData[0][1] + 3) * row, 3);
                        }
                        int input;
                        // With no confirm and no left or right press, back resumes the state saved
                        // in previousScreenMode and requests a full redraw.
                        if ((input = handleMenuKeys(4, 0)) <= 0 && dataBuffer1[3] >= 0 && dataBuffer1[4] >= 0) {
                            if (input < 0) {
                                screenState = previousScreenMode;
                                exitRequested = true;
                            }
                            break section1;
                        }
                        int confirmed = 0;
                        switch (cursor) {
                            case 0:
                                if (input > 0) {
                                    screenState = previousScreenMode;
                                    exitRequested = true;
                                    confirmed = 1;
                                }
                                break;
                            case 1: {
                                if (dataBuffer1[3] < 0) {
                                    // The sound level cycles 0 to 3 in both directions and is saved at
                                    // once.
                                    difficulty3 = difficulty3 == 0 ? 3 : difficulty3 - 1;
                                } else {
                                    difficulty3 = difficulty3 == 3 ? 0 : difficulty3 + 1;
                                }
                                flushState();
                                persistRecord(true);
                                break;
                            }
                            case 2:
                            case 3:
                                if (input > 0) {
                                    // Rows 2 and 3 open the confirmation in state 47, which keeps
                                    // the row number in frameIndex.
                                    frameIndex = cursor;
                                    cursor = 0;
                                    screenState = 47;
                                    needsRepaint = false;
                                    exitRequested = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (confirmed == 0) {
                            queueEffect(4, 1);
                        }
                        break section1;
                    }
                    if (screenState == 47) {
                        if (exitRequested) {
                            exitRequested = false;
                            // Entered from the pause menu, which clears needsRepaint, the cursor
                            // starts on row 0.
                            if (frameIndex == 2) {
                                if (needsRepaint) {
                                    cursor = 1;
                                } else {
                                    cursor = 0;
                                }
                            } else {
                                cursor = 0;
                            }
                        }
                        resetClip();
                        for (int row = 0; row < 73; row++) {
                            int lineY = row + 66;
                            int color = blendColor(7698565, 3356485, row * 255 / 73);
                            screenGraphics.setColor(color);
                            screenGraphics.drawLine(26, lineY, 182, lineY);
                        }
                        screenGraphics.setColor(0);
                        screenGraphics.drawRect(25, 65, 158, 74);
                        screenGraphics.drawLine(25, 125, 182, 125);
                        screenGraphics.drawLine(25, 127, 182, 127);
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawRect(24, 64, 160, 76);
                        screenGraphics.drawLine(25, 126, 183, 126);
                        carSprite.anim = sprites[29];
                        carSprite.startSequence(37);
                        carSprite.draw(181, 139);
                        drawTextLines(arrowIcons[18], 0, 169, 139, 40);
                        drawSelectionBox(93, collisionData[0][1] + 4);
                        drawTextLines(arrowIcons[13], 0, 104, 76, 3);
                        for (int row = 0; row < 2; row++) {
                            int textIndex;
                            // The two answers are swapped for frameIndex 2. Text 15 sits on row 0
                            // there and on row 1 otherwise, and choosing text 15 carries out the
                            // action.
                            if (frameIndex == 2) {
                                textIndex = 15 - row;
                            } else {
                                textIndex = 14 + row;
                            }
                            drawTextLines(arrowIcons[textIndex], 0, 104, 93 + (collisionData[0][1] + 3) * row, 3);
                        }
                        int input;
                        if ((input = handleMenuKeys(2, 0)) > 0) {
                            if (frameIndex == 2) {
                                if (cursor == 0) {
                                    // Row 2's action unloads the race through state 43. fullscreen
                                    // together with inMenu makes the state-2 loader go straight to
                                    // state 7 without results.
                                    flushState();
                                    previousScreenMode = screenState;
                                    screenState = 43;
                                    fullscreen = true;
                                    isDirty = false;
                                    inMenu = true;
                                } else {
                                    screenState = 46;
                                    cursor = 0;
                                }
                            } else if (cursor == 1) {
                                flushState();
                                screenState = -1;
                            } else {
                                screenState = 46;
                                cursor = 0;
                            }
                        }
                        break section1;
                    }
                    // Entry 8 opens the pause menu and remembers the race state to resume.
                    if (dataBuffer1[8] < 0) {
                        previousScreenMode = screenState;
                        screenState = 46;
                        cursor = 0;
                    }
                    break section1;
                }
                default:
                    break section1;
            }
            // Race results (states 24, 28 and 30)
            setClip(0, 0, 208, 204);
            drawImage(frameImages[1][0], 104, -14, 17);
            carSprite.anim = sprites[4];
            carSprite.startSequence(2 + mapWidth);
            carSprite.draw(104, 76);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 27);
            fillClippedRect(0, 156, 208, 48);
            drawDivider(0, 190);
            drawSoftKeys(-1, 84);
            drawDivider(0, 28);
            drawDivider(0, 123);
            drawDivider(0, 155);
            drawDivider(0, 173);
            screenGraphics.setColor(2894892);
            fillClippedRect(0, 125, 208, 29);
            drawImage(images[0], 104, 1, 17);
            drawImage(images[1], 104, 14, 17);
            drawImage(images[2], 102, 181, 10);
            drawImage(images[3], 106, 182, 6);
            // State 30 shows a fixed sprite in place of the car.
            if (screenState != 30) {
                drawCar(carState[0], 104, 136);
            } else {
                carSprite.anim = sprites[38];
                carSprite.startSequence(1);
                carSprite.draw(104, 136);
            }
            carSprite.anim = sprites[3];
            carSprite.startSequence(0);
            carSprite.draw(9, 164);
            carSprite.startSequence(1);
            carSprite.draw(199, 164);
            // The selected entry's label is drawn on the left and its amount on the right. Left
            // and right step through the 14 entries, wrapping and skipping empty ones.
            drawImage(images[4 + cursor * 2], 15, 163, 6);
            drawImage(images[4 + cursor * 2 + 1], 193, 163, 10);
            if (dataBuffer1[3] < 0) {
                queueEffect(4, 1);
                cursor = cursor == 0 ? 13 : cursor - 1;
                while (images[4 + cursor * 2] == null) {
                    cursor = cursor == 0 ? 13 : cursor - 1;
                }
                break section1;
            }
            if (dataBuffer1[4] < 0) {
                queueEffect(4, 1);
                cursor = cursor == 13 ? 0 : cursor + 1;
                while (images[4 + cursor * 2] == null) {
                    cursor = cursor == 13 ? 0 : cursor + 1;
                }
                break section1;
            }
            if (dataBuffer1[7] >= 0 && dataBuffer1[8] >= 0) {
                break section1;
            }
            // This uses the same exit rule as state 26, and it also releases frame set 111, which
            // state 29 built.
            if (achievements[24] == 0 && achievements[26] == 0 && achievements[27] == 0 && achievements[25] == 0) {
                carSprite.frameImage = null;
                carSprite.anim = null;
                clearFrames(54 + carState[0] * 2);
                clearFrames(52 + mapWidth);
                clearFrames(111);
                screenState = 7;
                enterSubmenu();
                pageIndex = 0;
                backgroundStack[pageIndex] = screenState;
                buttonStates2[pageIndex] = 0;
                if (!inMenu) {
                    screenState = 9;
                    enterSubmenu();
                }
                break section1;
            }
            screenState = 31;
            enterSubmenu();
            pageIndex = 0;
            backgroundStack[pageIndex] = screenState;
            buttonStates2[pageIndex] = 0;
            break section1;
        }
            // Options screen (state 22)
            setClip(0, 0, 208, 204);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 5);
            fillClippedRect(0, 181, 208, 24);
            drawImage(frameImages[1][0], 104, 5, 17);
            drawDivider(0, 190);
            drawSoftKeys(83, 87);
            drawMenuRow(9, 88, collisionData[0][1] + 6, false);
            for (int row = 0; row < 2; row++) {
                // Images 0 to 10 are plain and 11 to 21 are highlighted copies. Row labels are 0/1
                // or 11/12, the inIntro value is 9/10 or 20/21, and the difficulty3 value is 5 to
                // 8 or 16 to 19.
                int imageIndex = row == cursor ? row + 11 : row;
                drawImage(images[imageIndex], 20, 88 + (collisionData[0][1] + 6) * row, 6);
                switch (row) {
                    case 0: {
                        imageIndex = (row == cursor ? 20 : 9) + (inIntro ? 0 : 1);
                        break;
                    }
                    case 1: {
                        imageIndex = (row == cursor ? 16 : 5) + difficulty3;
                        break;
                    }
                    default:
                        break;
                }
                if (row != cursor) {
                    drawImage(images[imageIndex], 188, 88 + (collisionData[0][1] + 6) * row, 10);
                } else {
                    carSprite.anim = sprites[3];
                    carSprite.startSequence(1);
                    carSprite.draw(188, 89 + (collisionData[0][1] + 6) * row);
                    carSprite.setFrameWithAnchor(0);
                    // With the right arrow at 188, the value is right-aligned to the arrow's width
                    // less the gap collisionData[0][2]. The left arrow then sits one gap before
                    // the value.
                    int valueRight = 188 - (carSprite.anchorX - collisionData[0][2]);
                    drawImage(images[imageIndex], valueRight, 88 + (collisionData[0][1] + 6) * row, 10);
                    int arrowX = valueRight - (images[imageIndex].getWidth() + collisionData[0][2]);
                    carSprite.startSequence(0);
                    carSprite.draw(arrowX, 89 + (collisionData[0][1] + 6) * row);
                }
            }
            int optionInput;
            // Back leaves the screen and saves the options.
            if ((optionInput = handleMenuKeys(2, 2)) < 0) {
                leaveSubmenu();
                persistRecord(true);
                break section1;
            }
            // Without left, right or confirm nothing changes. Any of them toggles row 0, or steps
            // difficulty3 on row 1: left steps down and the others step up.
            if (optionInput <= 0 && dataBuffer1[3] >= 0 && dataBuffer1[4] >= 0) {
                break section1;
            }
            switch (cursor) {
                case 0:
                    queueEffect(4, 1);
                    inIntro = !inIntro;
                    break section1;
                case 1: {
                    int previousLevel = difficulty3;
                    if (dataBuffer1[3] < 0) {
                        difficulty3 = difficulty3 == 0 ? 3 : difficulty3 - 1;
                    } else {
                        difficulty3 = difficulty3 == 3 ? 0 : difficulty3 + 1;
                    }
                    if (previousLevel != difficulty3) {
                        flushState();
                    }
                    break section1;
                }
                default:
                    break section1;
            }
        }
            // Reward choice (state 20)
            setClip(0, 0, 208, 204);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 5);
            fillClippedRect(0, 181, 208, 24);
            drawImage(frameImages[1][0], 104, 5, 17);
            drawDivider(0, 190);
            drawSoftKeys(83, 87);
            // The highlight bar waits until the transition countdown has reached 0.
            if (cameraY < 1) {
                drawMenuRowTall(51, 78, collisionData[0][1] + 6, true);
            }
            drawImage(images[6], 104, 49, 17);
            for (int row = 0; row < 3; row++) {
                int imageIndex = row == cursor ? row + 3 : row;
                drawImage(images[imageIndex], 62 + rowSlideOffset(row), 78 + (collisionData[0][1] + 6) * row, 6);
            }
            int rewardInput;
            // The chosen tier goes into carState[3] and sets the mode 1 first-place payout from
            // rewardLimits.
            if ((rewardInput = handleMenuKeys(3, 3)) > 0) {
                screenState = 11;
                carState[3] = cursor;
                enterSubmenu();
                break section1;
            }
            if (rewardInput < 0) {
                leaveSubmenu();
            }
            break section1;
        }
            // Track choice (state 18)
            setClip(0, 0, 208, 204);
            // cameraY is 10 on the first frame after a track change (set to 11, then decremented).
            // The static frame is therefore redrawn once then, and again on redraw requests.
            if (cameraY <= 0 || cameraY == 10 || exitRequested) {
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 6);
                fillClippedRect(0, 191, 208, 13);
                drawImage(frameImages[1][0], 104, 13, 17);
                drawDivider(0, 190);
                drawSoftKeys(83, 87);
                drawDivider(0, 7);
                drawDivider(0, 41);
                drawDivider(0, 165);
                drawDivider(0, 180);
            }
            if (cameraY <= 0) {
                drawImage(frameImages[4 + cursor][0], 0, 9, 20);
            } else {
                setClip(0, 9, 208, 31);
                int offset;
                int incoming;
                int outgoing;
                if (isGameOver) {
                    // During the slide, both track pictures are offset by cameraY * 31 / 11 of the
                    // 31-pixel strip: 10 gives 28 and 0 gives 0. isGameOver picks the direction.
                    offset = cameraY * 31 / 11;
                    incoming = 4 + (cursor == 6 ? 0 : cursor + 1);
                    outgoing = 4 + cursor;
                } else {
                    offset = 31 - cameraY * 31 / 11;
                    incoming = 4 + cursor;
                    outgoing = 4 + (cursor == 0 ? 6 : cursor - 1);
                }
                drawImage(frameImages[incoming][0], 0, 9 + offset, 36);
                drawImage(frameImages[outgoing][0], 0, 9 + offset, 20);
                setClip(0, 0, 208, 204);
            }
            drawImage(images[14 + cursor], 204, 40, 10);
            if (cameraY <= 0 || cameraY == 10 || exitRequested) {
                drawMenuRowTall(12, 60, collisionData[0][1], cursor < unlockedEngines);
                drawImage(images[35], 208, 181, 24);
                drawImage(images[28 + cursor], 6, 166, 20);
                drawImage(images[21 + cursor], 202, 166, 24);
                // Visiting a track clears its blink bit in raceCount.
                if ((raceCount & 1 << cursor) != 0) {
                    raceCount &= ~(1 << cursor);
                }
                for (int row = 0; row < 7; row++) {
                    int imageIndex = row == cursor && row < unlockedEngines ? row + 7 : row;
                    if ((raceCount & 1 << row) != 0 && blinkTimer % 8 >= 4) {
                        carSprite.anim = sprites[3];
                        carSprite.startSequence(14);
                        carSprite.draw(13, 60 + collisionData[0][1] * row);
                    }
                    drawImage(images[imageIndex], 23 - (row < unlockedEngines ? 0 : 9), 60 + collisionData[0][1] * row, 6);
                }
                if (cursor < unlockedEngines) {
                    carSprite.anim = sprites[3];
                    carSprite.startSequence(15 + cursor);
                    carSprite.draw(194, 59);
                }
            }
            // previousTrack keeps the cursor from before handleMenuKeys, so that track's frame
            // set 44 + previousTrack can be released.
            int previousTrack = cursor;
            int trackInput;
            // Only tracks below unlockedEngines can be chosen. Mode 3 goes straight to loading and
            // the other modes to the car screen.
            if ((trackInput = handleMenuKeys(7, 3)) > 0 && cursor < unlockedEngines) {
                carState[1] = cursor;
                if (carState[2] == 3) {
                    screenState = 41;
                } else {
                    screenState = 11;
                }
                raceCount &= ~(1 << cursor);
                enterSubmenu();
                break section1;
            }
            if (trackInput < 0) {
                clearFrames(44 + previousTrack);
                System.gc();
                leaveSubmenu();
                break section1;
            }
            if (dataBuffer1[1] >= 0 && dataBuffer1[2] >= 0) {
                break section1;
            }
            // On a move the slide restarts, and only the new track's picture stays built.
            cameraY = 11;
            queueEffect(4, 1);
            clearFrames(44 + previousTrack);
            buildFrameInPlace(44 + cursor, 0, 1);
            System.gc();
            if (dataBuffer1[1] < 0) {
                isGameOver = true;
                break section1;
            }
            isGameOver = false;
            break section1;
        }
            // Upgrade shop (state 16)
            setClip(0, 0, 208, 204);
            // Outside a full redraw, only the 208x42 strip at y 83 is repainted from the backdrop.
            if (cameraY != 10 && !exitRequested && !musicOn) {
                drawClippedRegion(frameImages[1][0], 0, 83, 208, 42, 0, 0, 96, 20);
            } else {
                drawImage(frameImages[1][0], 104, 13, 17);
            }
            // musicOn is a one-frame full-redraw flag for this screen and is cleared after
            // drawing.
            if (cameraY == 10 || exitRequested || musicOn) {
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 22);
                fillClippedRect(0, 191, 208, 13);
                drawDivider(0, 190);
                if (backgroundStack[pageIndex - 1] == 13) {
                    drawSoftKeys(83, 89);
                } else {
                    drawSoftKeys(83, -1);
                }
                drawDivider(0, 22);
                drawDivider(0, 54);
                drawDivider(0, 63);
                drawDivider(0, 79);
                drawDivider(0, 95);
                drawDivider(0, 139);
                drawDivider(0, 180);
                screenGraphics.setColor(2894892);
                fillClippedRect(0, 24, 208, 29);
                drawCar(carState[0], 104, 38);
                carSprite.anim = sprites[5 + carState[0]];
                carSprite.startSequence(1);
                carSprite.draw(0, 10);
                drawImage(images[8], 22, 9, 6);
                carSprite.anim = sprites[3];
                for (int tab = 0; tab < 8; tab++) {
                    if (tab == cursor) {
                        carSprite.paletteIndex = 0;
                    } else if (shopItemPrices[carState[0]][tab * 4 + 1 + 0][0] != 65535) {
                        carSprite.paletteIndex = 1;
                    } else {
                        carSprite.paletteIndex = 2;
                    }
                    carSprite.startSequence(4 + tab);
                    carSprite.draw(19 + tab * 24, 71);
                }
                drawImage(images[cursor], 32, 86, 6);
                carSprite.paletteIndex = 0;
                carSprite.startSequence(0);
                carSprite.draw(32 - collisionData[0][2], 87);
                carSprite.startSequence(1);
                carSprite.draw(32 + images[cursor].getWidth() + collisionData[0][2], 87);
                // Option labels 9 to 12 are built lazily after a tab change. Owned options, shown
                // by bit tab * 4 + option of unlockMasks[car], show their name. Others show text 93
                // and the price, so a stored 25 shows 25000.
                if (images[9] == null && shopItemPrices[carState[0]][cursor * 4 + 1 + 0][0] != 65535) {
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    int textIndex;
                    for (int option = 9; option < 13
                            && (textIndex = shopItemPrices[carState[0]][cursor * 4 + 1 + option - 9][0]) != 65535; option++) {
                        int car = carState[0];
                        // unlockMasks[car] holds one bit per option, 8 tabs of 4, which fills all 32
                        // bits; tab 7 option 3 is bit 31.
                        if ((unlockMasks[car] & 1 << cursor * 4 + (option - 9)) != 0) {
                            images[option] = renderTextImage(arrowIcons[textIndex], 1, 20);
                        } else {
                            int price = shopItemPrices[carState[0]][cursor * 4 + 1 + option - 9][1] * 1000;
                            String text = new StringBuffer().append(new String(arrowIcons[93]))
                                    .append(" ").append(price).append(" $").toString();
                            images[option] = createTextImage(text, 1, 20);
                        }
                    }
                }
            }
            if (cameraY < 1) {
                screenGraphics.setColor(16095010);
                fillClippedRect(31, 97 + collisionData[1][1] * frameIndex, images[9 + frameIndex].getWidth() + 2,
                        images[9 + frameIndex].getHeight() - 1);
            }
            for (int option = 0; option < 4 && images[9 + option] != null; option++) {
                // Options whose bit is set in bestTimes[car] blink on 7 of every 14 frames once the
                // transition ends.
                if (cameraY >= 0 || blinkTimer % 14 < 7 || (bestTimes[carState[0]] & 1 << cursor * 4 + option) == 0) {
                    drawImage(images[9 + option], 32 + rowSlideOffset(option), 95 + collisionData[1][1] * option, 20);
                }
            }
            if (cameraY == 10 || exitRequested || musicOn) {
                // Stat labels are rebuilt whenever a change has cleared labels[0].
                if (labels[0] == null) {
                    buildCarInfo(carState[0]);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int stat = 17; stat < 21; stat++) {
                        images[stat] = createTextImage(labels[0 + stat - 17], 1, 20);
                    }
                }
                for (int stat = 0; stat < 4; stat++) {
                    drawImage(images[13 + stat], 104, 138 + collisionData[1][1] * stat, 24);
                    drawImage(images[17 + stat], 104 + collisionData[0][2], 138 + collisionData[1][1] * stat, 20);
                }
                drawImage(images[21], 208, 181, 24);
            }
            musicOn = false;
            if (cameraY >= 0) {
                break section1;
            }
            // Up and down move among owned options of the tab, and left and right change tab.
            // Entry 8 starts the race only when the shop was reached from the garage (state 13);
            // entry 9 goes back.
            if (dataBuffer1[3] >= 0 && dataBuffer1[4] >= 0 && dataBuffer1[7] >= 0) {
                if (dataBuffer1[1] >= 0 && dataBuffer1[2] >= 0) {
                    if (dataBuffer1[8] < 0) {
                        if (backgroundStack[pageIndex - 1] == 13) {
                            screenState = 41;
                            storePartChoices();
                            enterSubmenu();
                            queueEffect(3, 1);
                        }
                        break section1;
                    }
                    if (dataBuffer1[9] < 0) {
                        storePartChoices();
                        leaveSubmenu();
                        queueEffect(3, 1);
                    }
                    break section1;
                }
                queueEffect(4, 1);
                int car = carState[0];
                choose: {
                    if (dataBuffer1[1] < 0) {
                        // Moving up from option 0, or onto an option that is not owned, jumps to
                        // the highest owned option. The scan stops only on an owned one, so every
                        // tab reached here needs at least one.
                        if (frameIndex <= 0 || (unlockMasks[car] & 1 << cursor * 4 + frameIndex - 1) == 0) {
                            frameIndex = 3;
                            while (true) {
                                if (shopItemPrices[carState[0]][cursor * 4 + 1 + frameIndex][0] != 65535
                                        && (unlockMasks[car] & 1 << cursor * 4 + frameIndex) != 0) {
                                    break choose;
                                }
                                frameIndex--;
                            }
                        }
                        frameIndex--;
                    } else {
                        if (dataBuffer1[2] >= 0) {
                            break section1;
                        }
                        // Moving down stops before an absent or unowned option and wraps back to
                        // option 0.
                        if (frameIndex < 3 && shopItemPrices[carState[0]][cursor * 4 + 1 + frameIndex + 1][0] != 65535
                                && (unlockMasks[car] & 1 << cursor * 4 + frameIndex + 1) != 0) {
                            frameIndex++;
                        } else {
                            frameIndex = 0;
                        }
                    }
                }
                // The choice is stored per tab in carState[4 + tab], and its blink bit is cleared.
                carState[4 + cursor] = frameIndex;
                bestTimes[car] &= ~(1 << cursor * 4 + frameIndex);
                // Tab 0 rebuilds the car body in the chosen variant. Tabs 2 and 3 build parts from
                // groups 3 and 2: option 0 builds nothing and option n uses variant n - 1.
                if (cursor == 0) {
                    buildFrameInPlace(tileIndexGroups[car][0], frameIndex, 1);
                } else if (cursor == 2 && frameIndex != 0) {
                    buildFrameInPlace(tileIndexGroups[car][3], frameIndex - 1, 1);
                } else if (cursor == 3 && frameIndex != 0) {
                    buildFrameInPlace(tileIndexGroups[car][2], frameIndex - 1, 1);
                }
                musicOn = true;
                for (int idx = 0; idx < labels.length; idx++) {
                    labels[idx] = null;
                }
                System.gc();
                break section1;
            }
            queueEffect(4, 1);
            if (dataBuffer1[3] < 0) {
                cursor = cursor == 0 ? 7 : cursor - 1;
                // Tabs whose option 0 is absent are skipped in both directions, so at least one
                // tab must have one.
                while (shopItemPrices[carState[0]][cursor * 4 + 1 + 0][0] == 65535) {
                    cursor = cursor == 0 ? 7 : cursor - 1;
                }
            } else {
                cursor = cursor == 7 ? 0 : cursor + 1;
                while (shopItemPrices[carState[0]][cursor * 4 + 1 + 0][0] == 65535) {
                    cursor = cursor == 7 ? 0 : cursor + 1;
                }
            }
            // Changing tab restores that tab's stored option, restarts the transition and drops
            // the lazily built labels.
            frameIndex = carState[4 + cursor];
            cameraY = 11;
            for (int idx = 0; idx < labels.length; idx++) {
                labels[idx] = null;
            }
            for (int idx = 9; idx < 13; idx++) {
                images[idx] = null;
            }
            System.gc();
            break section1;
        }
            // Garage entry (state 14)
            setClip(0, 0, 208, 204);
            drawImage(frameImages[1][0], 104, 13, 17);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 42);
            fillClippedRect(0, 191, 208, 13);
            drawDivider(0, 190);
            drawSoftKeys(83, 87);
            drawDivider(0, 15);
            drawDivider(0, 32);
            drawDivider(0, 42);
            drawDivider(0, 74);
            drawDivider(0, 125);
            drawDivider(0, 180);
            screenGraphics.setColor(2894892);
            fillClippedRect(0, 44, 208, 29);
            drawCar(carState[0], 104, 58);
            carSprite.anim = sprites[5 + carState[0]];
            carSprite.startSequence(1);
            carSprite.draw(0, 24);
            drawImage(images[4], 22, 23, 6);
            drawMenuRow(43, 138, collisionData[0][1] + 2, true);
            for (int row = 0; row < 2; row++) {
                int imageIndex = row == cursor ? row + 2 : row;
                drawImage(images[imageIndex], 54, 138 + (collisionData[0][1] + 2) * row, 6);
            }
            if (labels[0] == null) {
                buildCarInfo(carState[0]);
                glyphFont.anim = sprites[1];
                glyphFont.paletteIndex = 0;
                for (int stat = 8; stat < 11; stat++) {
                    images[stat] = createTextImage(labels[0 + stat - 8], 1, 20);
                }
            }
            for (int stat = 0; stat < 3; stat++) {
                drawImage(images[5 + stat], 104, 90 + collisionData[1][1] * stat, 10);
                drawImage(images[8 + stat], 104 + collisionData[0][2], 90 + collisionData[1][1] * stat, 6);
            }
            drawImage(images[11], 208, 181, 24);
            int garageInput;
            // Row 0 opens the shop (15) and row 1 starts loading (41).
            if ((garageInput = handleMenuKeys(2, 3)) > 0) {
                switch (cursor) {
                    case 0:
                        screenState = 15;
                        break;
                    case 1:
                        screenState = 41;
                        break;
                    default:
                        break;
                }
                enterSubmenu();
                break section1;
            }
            if (garageInput < 0) {
                leaveSubmenu();
            }
            break section1;
        }
            // Car selection (state 12)
            setClip(0, 0, 208, 204);
            drawImage(frameImages[1][0], 104, 13, 17);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 42);
            fillClippedRect(0, 191, 208, 13);
            drawDivider(0, 190);
            if (cursor < damage2) {
                drawSoftKeys(83, 87);
            } else {
                drawSoftKeys(83, -1);
            }
            drawDivider(0, 15);
            drawDivider(0, 32);
            drawDivider(0, 42);
            drawDivider(0, 74);
            drawDivider(0, 125);
            drawDivider(0, 180);
            screenGraphics.setColor(2894892);
            fillClippedRect(0, 44, 208, 29);
            if (cursor < damage2) {
                int swatchOffset = 0;
                // shopItemPrices[car][0][6] is the paint count and shopItemPrices[car][33] holds the colours.
                // Two swatches are shifted 8 px down, to y 52 and 60.
                if (shopItemPrices[cursor][0][6] == 2) {
                    swatchOffset = 8;
                }
                for (int color = 0; color < shopItemPrices[cursor][0][6]; color++) {
                    screenGraphics.setColor(shopItemPrices[cursor][33][color]);
                    fillClippedRect(158, 44 + swatchOffset + 8 * color, 26, 6);
                    if (color == frameIndex) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(0);
                    }
                    screenGraphics.drawRect(158, 44 + swatchOffset + 8 * color, 25, 5);
                }
            }
            drawImage(images[cursor], 22, 23, 6);
            drawCar(cursor, 72, 58);
            if (cursor < damage2) {
                carSprite.anim = sprites[5 + cursor];
                carSprite.startSequence(1);
                carSprite.draw(0, 24);
            }
            carSprite.anim = sprites[3];
            int previousCar = cursor == 0 ? 8 : cursor - 1;
            // A neighbour arrow whose bit is set in bossHealth blinks on 2 of every 4 frames.
            // Locked neighbours use palette 2.
            if ((bossHealth & 1 << previousCar) != 0 && (blinkTimer & 2) != 0 || (bossHealth & 1 << previousCar) == 0) {
                carSprite.paletteIndex = (byte) (previousCar < damage2 ? 0 : 2);
                carSprite.startSequence(0);
                carSprite.draw(24, 58);
            }
            int nextCar = cursor == 8 ? 0 : cursor + 1;
            if ((bossHealth & 1 << nextCar) != 0 && (blinkTimer & 2) != 0 || (bossHealth & 1 << nextCar) == 0) {
                carSprite.paletteIndex = (byte) (nextCar < damage2 ? 0 : 2);
                carSprite.startSequence(1);
                carSprite.draw(122, 58);
            }
            carSprite.paletteIndex = 0;
            if (labels[0] == null) {
                buildCarInfo(cursor);
                glyphFont.anim = sprites[1];
                glyphFont.paletteIndex = 0;
                for (int stat = 12; stat < 15; stat++) {
                    images[stat] = createTextImage(labels[0 + stat - 12], 1, 20);
                }
            }
            for (int stat = 0; stat < 3; stat++) {
                drawImage(images[9 + stat], 104, 90 + collisionData[1][1] * stat, 10);
                drawImage(images[12 + stat], 104 + collisionData[0][2], 90 + collisionData[1][1] * stat, 6);
            }
            drawImage(images[15], 208, 181, 24);
            if (dataBuffer1[3] >= 0 && dataBuffer1[4] >= 0) {
                if (dataBuffer1[1] < 0) {
                    queueEffect(4, 1);
                    if (cursor >= damage2) {
                        break section1;
                    }
                    // Up and down cycle the paint of an unlocked car, store it in carState[4] and
                    // rebuild the body.
                    frameIndex = frameIndex == 0 ? shopItemPrices[cursor][0][6] - 1 : frameIndex - 1;
                    carState[4] = frameIndex;
                    buildFrameInPlace(tileIndexGroups[cursor][0], frameIndex, 1);
                    break section1;
                }
                if (dataBuffer1[2] < 0) {
                    queueEffect(4, 1);
                    if (cursor >= damage2) {
                        break section1;
                    }
                    frameIndex = frameIndex == shopItemPrices[cursor][0][6] - 1 ? 0 : frameIndex + 1;
                    carState[4] = frameIndex;
                    buildFrameInPlace(tileIndexGroups[cursor][0], frameIndex, 1);
                    break section1;
                }
                if (dataBuffer1[7] >= 0 && dataBuffer1[8] >= 0) {
                    if (dataBuffer1[9] < 0) {
                        // Back puts car 0 back if browsing left a locked car in carState[0].
                        if (carState[0] >= damage2) {
                            carState[0] = 0;
                        }
                        for (int group = 0; group < tileIndexGroups[cursor].length; group++) {
                            clearFrames(tileIndexGroups[cursor][group]);
                        }
                        System.gc();
                        leaveSubmenu();
                        queueEffect(3, 1);
                    }
                    break section1;
                }
                if (cursor >= damage2) {
                    break section1;
                }
                // If the entry below on the stack is the menu root 7, confirming opens the shop;
                // otherwise it opens the garage.
                if (backgroundStack[pageIndex - 1] == 7) {
                    screenState = 15;
                } else {
                    screenState = 13;
                }
                bossHealth &= ~(1 << cursor);
                storePartChoices();
                enterSubmenu();
                queueEffect(3, 1);
                break section1;
            }
            queueEffect(4, 1);
            // An unlocked car is saved as current before moving. A locked one still goes into
            // carState[0] for display and is undone on back.
            if (cursor < damage2) {
                carState[0] = cursor;
                carState[4] = frameIndex;
                storePartChoices();
            }
            if ((bossHealth & 1 << cursor) != 0) {
                bossHealth &= ~(1 << cursor);
            }
            // The frame sets of the car being left are released before the next car's frames are
            // built.
            for (int group = 0; group < tileIndexGroups[cursor].length; group++) {
                clearFrames(tileIndexGroups[cursor][group]);
            }
            if (dataBuffer1[3] < 0) {
                cursor = cursor == 0 ? 8 : cursor - 1;
            } else {
                cursor = cursor == 8 ? 0 : cursor + 1;
            }
            carState[0] = cursor;
            loadPartChoices();
            frameIndex = carState[4];
            applyCarParts();
            for (int idx = 0; idx < labels.length; idx++) {
                labels[idx] = null;
            }
            System.gc();
            break section1;
        }
            // Mode selection (state 10)
            setClip(0, 0, 208, 204);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 5);
            fillClippedRect(0, 181, 208, 24);
            drawImage(frameImages[1][0], 104, 5, 17);
            drawDivider(0, 145);
            fillClippedRect(0, 147, 208, 42);
            drawDivider(0, 190);
            drawSoftKeys(83, 87);
            drawImage(images[12], 104, 49, 17);
            // After the transition, the row frame and the description are drawn. keyHeld[cursor]
            // moves shorter descriptions down.
            if (cameraY < 1) {
                drawMenuRow(51, 78, collisionData[0][1] + 2, cursor < carIndex);
                drawImage(images[8 + cursor], 104, 151 + keyHeld[cursor], 17);
            }
            if ((totalPoints & 1 << cursor) != 0) {
                totalPoints &= ~(1 << cursor);
            }
            for (int row = 0; row < 4; row++) {
                int imageIndex = row == cursor ? row + 4 : row;
                if ((totalPoints & 1 << row) != 0 && blinkTimer % 8 >= 4) {
                    carSprite.anim = sprites[3];
                    carSprite.startSequence(14);
                    carSprite.draw(52, 78 + (collisionData[0][1] + 2) * row);
                }
                drawImage(images[row < carIndex ? imageIndex : row], 62 + rowSlideOffset(row) - (row < carIndex ? 0 : 9), 78 + (collisionData[0][1] + 2) * row, 6);
            }
            int modeInput;
            // Only modes below carIndex can be chosen. Modes 1 and 3 draw a random track. Mode 1
            // goes to the reward choice (19), mode 3 straight to loading (41), and modes 0 and 2
            // to track selection (17).
            if ((modeInput = handleMenuKeys(carIndex, 3)) > 0 && cursor < carIndex) {
                switch (cursor) {
                    case 0:
                        screenState = 17;
                        carState[2] = 0;
                        break;
                    case 1:
                        screenState = 19;
                        carState[2] = 1;
                        carState[1] = rnd(0, unlockedEngines);
                        break;
                    case 2:
                        screenState = 17;
                        carState[2] = 2;
                        break;
                    case 3:
                        screenState = 41;
                        carState[2] = 3;
                        carState[1] = rnd(0, unlockedEngines);
                        break;
                    default:
                        break;
                }
                enterSubmenu();
                break section1;
            }
            if (modeInput < 0) {
                leaveSubmenu();
            }
            break section1;
        }
            // Main menu (state 8)
            setClip(0, 0, 208, 204);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 5);
            fillClippedRect(0, 181, 208, 24);
            drawImage(frameImages[1][0], 104, 5, 17);
            drawDivider(0, 190);
            drawSoftKeys(-1, 87);
            if (cameraY < 1) {
                drawMenuRow(51, 60, collisionData[0][1] + 2, true);
            }
            for (int row = 0; row < 7; row++) {
                int imageIndex = row == cursor ? row + 7 : row;
                drawImage(images[imageIndex], 62 + rowSlideOffset(row), 60 + (collisionData[0][1] + 2) * row, 6);
            }
            int menuInput;
            if ((menuInput = handleMenuKeys(7, 1)) > 0) {
                // The items are: 0 a race with random car and track (40), 1 mode selection (9), 2
                // the car screen (11), 3 options (21), 4 the paged screen of states 33 to 36, 5
                // the scrolling text (37), and 6 the quit confirmation (39).
                switch (cursor) {
                    case 0:
                        screenState = 40;
                        break;
                    case 1:
                        screenState = 9;
                        break;
                    case 2:
                        screenState = 11;
                        break;
                    case 3:
                        screenState = 21;
                        break;
                    case 4:
                        screenState = 33;
                        break;
                    case 5:
                        screenState = 37;
                        break;
                    case 6:
                        screenState = 39;
                        break;
                    default:
                        break;
                }
                enterSubmenu();
                break section1;
            }
            // Key sequence on the main menu that unlocks everything or adds money
            if (menuInput == 0) {
                // Entries 5, 6, 6 and 5 in order, then 5 again, unlock every car, track, mode and
                // option and set bestScore to 10000000; 6 instead of the final 5 adds 10000. The
                // wrong one of the two keys resets the count; frames with neither key keep it.
                switch (menuCounter) {
                    case 0:
                        if (dataBuffer1[5] < 0) {
                            menuCounter++;
                            break;
                        }
                        if (dataBuffer1[6] >= 0 && dataBuffer1[6] >= 0 && dataBuffer1[5] >= 0) {
                            break;
                        }
                        menuCounter = 0;
                        break;
                    case 1:
                        if (dataBuffer1[6] < 0) {
                            menuCounter++;
                            break;
                        }
                        if (dataBuffer1[5] >= 0 && dataBuffer1[6] >= 0 && dataBuffer1[5] >= 0) {
                            break;
                        }
                        menuCounter = 0;
                        break;
                    case 2:
                        if (dataBuffer1[6] < 0) {
                            menuCounter++;
                            break;
                        }
                        if (dataBuffer1[5] >= 0 && dataBuffer1[6] >= 0 && dataBuffer1[5] >= 0) {
                            break;
                        }
                        menuCounter = 0;
                        break;
                    case 3:
                        if (dataBuffer1[5] < 0) {
                            menuCounter++;
                            break;
                        }
                        if (dataBuffer1[5] >= 0 && dataBuffer1[6] >= 0 && dataBuffer1[6] >= 0) {
                            break;
                        }
                        menuCounter = 0;
                        break;
                    case 4:
                        if (dataBuffer1[5] < 0) {
                            queueEffect(3, 1);
                            storageDisabled = true;
                            menuCounter = 0;
                            bestScore = 10000000;
                            damage2 = 9;
                            unlockedEngines = 7;
                            carIndex = 4;
                            for (int idx = 0; idx < 9; idx++) {
                                unlockMasks[idx] = -1;
                            }
                            saveProgress();
                            break;
                        }
                        if (dataBuffer1[6] < 0) {
                            queueEffect(3, 1);
                            menuCounter = 0;
                            bestScore += 10000;
                            saveProgress();
                            break;
                        }
                        if (dataBuffer1[5] >= 0 && dataBuffer1[6] >= 0) {
                            break;
                        }
                        menuCounter = 0;
                        break;
                    default:
                        break;
                }
            }
            break section1;
        }
            // "Press a key" screen (state 6)
            setClip(0, 0, 208, 204);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 6);
            fillClippedRect(0, 182, 208, 22);
            drawImage(frameImages[1][0], 104, 6, 17);
            drawDivider(0, 190);
            if (blinkTimer % 8 >= 4) {
                drawTextLines(arrowIcons[91], 1, 104, 191, 17);
            }
            // Any key opens the main menu as the stack root, clears carState and rebuilds the menu
            // backdrop.
            if (anyKeyPressed()) {
                if (!isReady()) {
                    queueEffect(3, 1);
                }
                screenState = 7;
                cursor = 0;
                pageIndex = 0;
                backgroundStack[pageIndex] = screenState;
                for (int idx = 0; idx < 12; idx++) {
                    carState[idx] = 0;
                }
                clearFrames(1);
                System.gc();
                buildFrameInPlace(1, 1, 1);
            }
            break section1;
        }
            // Loading screens (states 1, 2 and 3)
            if (exitRequested) {
                setClip(0, 0, 208, 204);
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 204);
                releaseAllFrames();
                level = 0;
                if (screenState == 3) {
                    unloadStage(false);
                } else {
                    unloadStage(true);
                }
            }
            // State 1 shows the splash from SPRITE.pak on the first step, loading it if
            // frameImages[0][0] is empty.
            if (screenState == 1 && level == 0) {
                if (frameImages[0][0] == null) {
                    loadImage("/SPRITE.pak", 0, 0, 1);
                }
                setClip(0, 0, 208, 204);
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 204);
                drawImage(frameImages[0][0], 104, 102, 3);
                showSplash(1);
            }
            // There are 19 load steps, one per frame; state 3 passes false and the other states
            // pass true.
            if (level < 19) {
                if (screenState == 3) {
                    loadStage(level++, false);
                } else {
                    loadStage(level++, true);
                }
                drawBar(104, 192, level, 19);
            }
            // In state 1, reaching step 2 starts a 3000 ms minimum splash time. Completion is
            // checked only after it runs out, which is about 75 frames at 40 ms.
            if (screenState == 1 && level == 2) {
                gameState = 3000;
            } else if (screenState == 1 && gameState >= 0) {
                gameState -= cameraX;
            } else if (level == 19) {
                int startCursor = 0;
                if (screenState == 1) {
                    screenState = 4;
                    cursor = 0;
                } else if (screenState == 3) {
                    screenState = 7;
                    startCursor = 4;
                } else if (screenState == 2) {
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    // After a race, a booked reward shows the results screen for the mode (23, 25,
                    // 27 or 29). Otherwise, unless fullscreen or inMenu is set, the menu root 7 is
                    // restored with mode selection 9 on top.
                    if (isDirty) {
                        if (carState[2] == 0) {
                            screenState = 23;
                        } else if (carState[2] == 1) {
                            screenState = 25;
                        } else if (carState[2] == 2) {
                            screenState = 27;
                        } else if (carState[2] == 3) {
                            screenState = 29;
                        }
                        cameraY = 1;
                    } else if (!fullscreen && !inMenu) {
                        if (!inMenu) {
                            screenState = 7;
                            enterSubmenu();
                            pageIndex = 0;
                            backgroundStack[pageIndex] = screenState;
                            buttonStates2[pageIndex] = 0;
                            screenState = 9;
                            enterSubmenu();
                            for (int idx = 0; idx < 12; idx++) {
                                carState[idx] = 0;
                            }
                            buildFrameInPlace(1, 1, 1);
                        }
                    } else {
                        screenState = 7;
                        fullscreen = false;
                    }
                    isDirty = false;
                }
                // The splash frames are released once loading is done.
                clearFrames(0);
                System.gc();
                if (screenState == 7) {
                    cursor = startCursor;
                    pageIndex = 0;
                    backgroundStack[pageIndex] = screenState;
                    buttonStates2[pageIndex] = 0;
                    for (int idx = 0; idx < 12; idx++) {
                        carState[idx] = 0;
                    }
                    buildFrameInPlace(1, 1, 1);
                }
            }
        }

        screenGraphics.translate(0, -2);
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 2);
        screenGraphics.fillRect(0, 206, 208, 208);
        // States 44, 45, 47 and 156 manage exitRequested themselves; everywhere else a redraw
        // request lasts one frame.
        if (screenState != 44 && screenState != 47 && screenState != 45 && screenState != 156) {
            exitRequested = false;
        }
    }

    // Main game canvas: track updating, screen shake and clipping, saved-record persistence,
    // resource setup and some drawing helpers.

	// Spawns traffic for the road blocks that the camera has reached.
	private static void updateTrack()
	{
		// Advances blockTag until it is one past the camera's block objX[0]; the second test catches
		// the camera having wrapped past block 0. With musicPos 200, camera at 5 and blockTag 190, it
		// keeps going through 0 and stops at 6.
		while (objX[0] >= blockTag && objX[0] - blockTag < musicPos / 2 || blockTag - objX[0] > musicPos / 2) {
			// Each wrap to block 0 adds one to stage while stage <= heatLimit, so stage can end at
			// heatLimit + 1, which isRaceFinished treats as done.
			if (blockTag == 0 && stage <= heatLimit) {
				stage++;
				countdown = 3000;
			}
			short marker;
			// Only the top four bits of a marker are compared; the low eleven bits index itemOffsets
			// and pointObjectIds. On the last stage, markers in the final 50 blocks spawn nothing.
			if (((marker = segmentFlags[blockTag]) & 0xf000) == 24576 && (stage != heatLimit || blockTag + 50 < musicPos)) {
				int spawnBlock = blockTag;
				int objIndex = marker & 0x7ff;
				short objOff = itemOffsets[objIndex];
				int type = pointObjectIds[objIndex] & 0xff;
				// rnd(0, 5) gives 0 to 4, so at stage 1 four in five of these objects are skipped,
				// at stage 3 two in five, and from stage 5 none.
				if ((dialogText[type][2] == 4 || dialogText[type][2] == 1) && stage != heatLimit && rnd(0, 5) >= stage) {
					// continue bypasses the advance at the loop's end, so it is repeated here;
					// without it the loop would never leave this block.
					blockTag++;
					if (blockTag == musicPos) {
						blockTag = 0;
					}
					continue;
				}
				// The first inactive car is used. If all are active the marker is dropped, but the
				// block still advances.
				for (int j = 0; j < bridgeHandlers.length; j++) {
					if (!bridgeHandlers[j].active) {
						bridgeHandlers[j].active = true;
						bridgeHandlers[j].posX = 0;
						bridgeHandlers[j].speed = 0;
						// One subtraction wraps the target: spawn 190 on a 200-block track gives
						// 10.
						bridgeHandlers[j].column = spawnBlock + 20;
						if (bridgeHandlers[j].column >= musicPos) {
							bridgeHandlers[j].column -= musicPos;
						}
						bridgeHandlers[j].steer = 0;
						bridgeHandlers[j].posY = objOff;
						bridgeHandlers[j].setModel(5 + type);
						bridgeHandlers[j].mode = dialogText[type][2];
						bridgeHandlers[j].spawnBlock = spawnBlock;
						break;
					}
				}
			} else if ((marker & 0xf000) == 28672 && stage == 2 && carState[2] != 3 && carState[2] != 1) {
				triggerEvent(8);
			}
			blockTag++;
			if (blockTag == musicPos) {
				blockTag = 0;
			}
		}
		// This runs on every call, not only when blockTag moves, so event 7 repeats while
		// objX[10] stays on a marked block.
		int aheadBlock = objX[10];
		if ((segmentFlags[aheadBlock] & 0xf000) == 28672 && stage == 2 && carState[2] != 3 && carState[2] != 1) {
			triggerEvent(7);
		}
	}

	public static void startShake(int duration, int dirX, int dirY) {
		offsetA = (short) duration;
		// dirX fills bits 0 to 2 and dirY bits 3 to 5. Each must be 0 to 3, because updateShake
		// reads viewBy[dir * 2 + 1] from 8 entries. With both 0, lastAction is 0 and the shake
		// never runs.
		lastAction = (byte) (dirX << 0 | dirY << 3);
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
		if (dragging) {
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
			if (screenState == 44) {
				resetClip();
			}
			offsetB += step;
		}
	}

	private static void applyTranslate(int x, int y) {
		// The old offset is undone before the new one is applied. Otherwise successive shakes
		// would accumulate.
		screenGraphics.translate(-translateX, -translateY);
		translateX = (byte) x;
		translateY = (byte) y;
		screenGraphics.translate(translateX, translateY);
	}

	public static void resetClip() {
		setClip(0, 34, 208, 146);
	}

	private static void setClip(int x, int y, int w, int h) {
		// Subtracting the current translation keeps clip rectangles in untranslated screen
		// coordinates.
		screenGraphics.setClip(x - translateX, y - translateY, w, h);
	}

	public static void clipArea(int x, int y, int w, int h) {
		screenGraphics.clipRect(x - translateX, y - translateY, w, h);
	}

	public GameCanvas() {
		// paint returns early while this is set.
		constructing = true;
		Animation.moveableEntityState = null;
		dataBuffer1 = new byte[15];
		keyTimes = new byte[15];
		screenState = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		startTime = System.currentTimeMillis();
		paused = true;
		exitRequested = false;
		inMenu = false;
		roadDistance = 0;
		dragging = false;
		glyphFont = new AnimPlayer();
		carSprite = new AnimPlayer();
		bufferA = new AnimPlayer();
		arrowSprite = new AnimPlayer();
		bufferB = new AnimPlayer();
		alarmSprite = new AnimPlayer();
		fgRenderer = new AnimPlayer();
		isDirty = false;
		inMenu = false;
		carState = new int[12];
		backgroundStack = new int[8];
		buttonStates2 = new int[8];
		labels = new String[4];
		vibrationOn = true;
		inIntro = true;
		difficulty3 = 1;
		achievements = new int[28];
		unlockMasks = new int[9];
		trackMasks = new int[9];
		bestTimes = new int[9];
		bestScore = 0;
		damage2 = 3;
		unlockedEngines = 2;
		carIndex = 2;
		bossHealth = 0;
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
		menuCounter = 0;
		storageDisabled = false;
		initResources();
		constructing = false;
		// random is created only after initResources, so nothing reached from there may call rnd.
		random = new Random(System.currentTimeMillis());
	}

	public final void showNotify() {
		isLoading = true;
		if (hidden) {
			hidden = false;
			exitRequested = true;
			needsRepaint = true;
		}
		if (screenState == 46) {
			cursor = 0;
		}
		run();
	}

	public final void hideNotify() {
		// States 44 and 45 are saved and replaced by 46 with a fresh timer.
		if (screenState == 44 || screenState == 45) {
			previousScreenMode = screenState;
			screenState = 46;
			cursor = 0;
		}
		hidden = true;
		clearKeys();
		flushState();
	}

	public final void resume() {
		if (hidden) {
			hidden = false;
			exitRequested = true;
			clearKeys();
			setFullScreenMode(true);
		}
		run();
	}

	public static final void pause() {
		if (screenState == 44 || screenState == 45) {
			previousScreenMode = screenState;
			screenState = 46;
			cursor = 0;
		}
		hidden = true;
		clearKeys();
		flushState();
	}

	private static void initSpawnPositions() {
		for (int i = 0; i < 12; i++) {
			// Each of the 12 pairs gets an angle in 0 to 255 and a length offset in 0 to 49.
			spawnPositions[i][0] = rnd(0, 256);
			spawnPositions[i][1] = rnd(0, 50);
		}
	}

	public final void run() {
		setFullScreenMode(true);
		if (!hidden) {
			// Frames are counted as 40 ms each, as a phone paints them; MicroEmulator paints as
			// often as it is asked, so the rest of the 40 ms is waited out here.
			long wait = lastTime + 40 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
			repaint();
			// Queues run again after the repaint, which forms the frame loop. It stops while
			// hidden and restarts through showNotify or resume.
			Display.getDisplay(cMIDlet.instance).callSerially(this);
			if (screenState == -1) {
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
		screenGraphics = graphics;
		renderFrame();
		// age the key hold counters; negative values mark a release
		for (byte key = 0; key < 15; key++) {
			dataBuffer1[key] = keyTimes[key];
			if (keyTimes[key] != 0) {
				if (keyTimes[key] < 0) {
					keyTimes[key] = 0;
				} else if (keyTimes[key] < 126) {
					keyTimes[key]++;
				}
			}
		}
	}

	// A press starts the hold count that paint ages; a release marks the key negative for one
	// frame, so a press and release between two frames is still seen.
	public final void keyPressed(int keyCode) {
		keyTimes[keySlot(keyCode)] = 1;
	}

	public final void keyReleased(int keyCode) {
		keyTimes[keySlot(keyCode)] = -1;
	}

	// 1 up, 2 down, 3 left, 4 right, 5 and 6 the cheat keys '1' and '3', 7 fire, 8 the right soft key
	// (select, under SELECT or START), 9 the left soft key (back, under BACK), 10 '*'; other keys land
	// in slot 0, which nothing reads.
	private static int keySlot(int keyCode) {
		switch (keyCode) {
		case -1: case 50: return 1;
		case -2: case 56: return 2;
		case -3: case 52: return 3;
		case -4: case 54: return 4;
		case 49: return 5;
		case 51: return 6;
		case -5: case 53: return 7;
		case -7: return 8;
		case -6: return 9;
		case 42: return 10;
		default: return 0;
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
				inIntro = record[0] != 0;
				difficulty3 = record[1];
				vibrationOn = record[2] != 0;
				carIndex = record[3];
				damage2 = record[4];
				unlockedEngines = record[5];
				for (int i = 0; i < 9; i++) {
					unlockMasks[i] = record[6 + i * 4 + 3] & 0xff | (record[6 + i * 4 + 2] & 0xff) << 8
							| ((record[6 + i * 4 + 1] & 0xff) << 16 | (record[6 + i * 4] & 0xff) << 24);
				}
				totalPoints = record[45] & 0xff | (record[44] & 0xff) << 8
						| ((record[43] & 0xff) << 16 | (record[42] & 0xff) << 24);
				bossHealth = record[49] & 0xff | (record[48] & 0xff) << 8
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
				bestScore = record[129] & 0xff | (record[128] & 0xff) << 8
						| ((record[127] & 0xff) << 16 | (record[126] & 0xff) << 24);
				inMenu = record[130] != 0;
			} catch (Exception ex) {
				// Fields assigned before an exception keep their loaded values.
				return false;
			}
		} else {
			try {
				byte[] data = new byte[131];
				RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
				data[0] = (byte) (inIntro ? 1 : 0);
				data[1] = (byte) difficulty3;
				data[2] = (byte) (vibrationOn ? 1 : 0);
				data[3] = (byte) carIndex;
				data[4] = (byte) damage2;
				data[5] = (byte) unlockedEngines;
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
				data[46] = (byte) (bossHealth >>> 24);
				data[47] = (byte) (bossHealth >>> 16 & 0xff);
				data[48] = (byte) (bossHealth >>> 8 & 0xff);
				data[49] = (byte) (bossHealth & 0xff);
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
				data[126] = (byte) (bestScore >>> 24);
				data[127] = (byte) (bestScore >>> 16 & 0xff);
				data[128] = (byte) (bestScore >>> 8 & 0xff);
				data[129] = (byte) (bestScore & 0xff);
				data[130] = (byte) (inMenu ? 1 : 0);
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
		frameImages = new Image[112][];
		for (int i = 0; i < 112; i++) {
			frameImages[i] = new Image[4];
		}
		animationData = new byte[112][];
		sprites = new AnimData[39];
		loadFont();
		initSinTable();
	}

	// Draws a 50-pixel bar centred on x, filled in red in proportion to value / max.
	private static void drawBar(int x, int y, int value, int max) {
		x -= 25;
		y--;
		screenGraphics.setColor(0);
		screenGraphics.drawRect(x - 1, y - 1, 51, 3);
		screenGraphics.setColor(4737096);
		fillClippedRect(x, y, 50, 2);
		if (value > 0) {
			screenGraphics.setColor(16711680);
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

	// Converts an internal speed value to the unit selected by inIntro.
	private static int toDisplaySpeed(int speed) {
		if (speed == 0) {
			return 0;
		}
		int result;
		if (inIntro) {
			// Speed 2560 shows 36 here, or 22 in the other unit.
			result = (speed * 36 + 18) / 2560;
		} else {
			result = (speed * 22 + 11) / 2560;
		}
		return result;
	}

	// Inserts a space before the last three digits.
	private static String formatThousands(int value) {
		String result = "" + value;
		if (result.length() > 3) {
			result = result.substring(0, result.length() - 3) + " "
					+ result.substring(result.length() - 3, result.length());
		}
		return result;
	}

	private static boolean isRaceFinished() {
		// This is always true once stage exceeds heatLimit.
		if (stage <= heatLimit && (Animation.moveableEntityState[0][4] > 0 || difficulty != 18)) {
			return false;
		}
		return true;
	}

    public static final void drawImage(Image image, int x, int y, int anchor) {
        // Full-image draw that goes through the clipping path, which trims only when anchor is 20.
        drawClippedRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    // Clips plain and mirrored top-left draws against the current clip before drawing the region.
    public static final void drawClippedRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        // Anchor 20 is TOP|LEFT and transform 2 is TRANS_MIRROR. Only these draws are trimmed here;
        // any other anchor or transform goes to drawRegion unchanged.
        if (anchor == 20 && (transform == 0 || transform == 2)) {
            int clipX = screenGraphics.getClipX();
            int clipRight = clipX + screenGraphics.getClipWidth();
            int clipY = screenGraphics.getClipY();
            int clipBottom = clipY + screenGraphics.getClipHeight();

            // A region lying wholly outside the clip on any side is dropped before any trimming.
            if (destX >= clipRight) {
                return;
            }
            if (destX + width <= clipX) {
                return;
            }
            if (destY >= clipBottom) {
                return;
            }
            if (destY + height <= clipY) {
                return;
            }

            int overflow;
            // When mirrored, the left screen edge shows the right end of the source. Trimming on the
            // left therefore shrinks the width without moving srcX, and trimming on the right
            // advances srcX.
            if (transform == 2) {
                if (destX < clipX) {
                    overflow = clipX - destX;
                    destX = clipX;
                    width -= overflow;
                } else if ((overflow = destX + width) > clipRight) {
                    width -= overflow - clipRight;
                    srcX += overflow - clipRight;
                }

                // Mirroring is horizontal only, so vertical trimming is the same as in the unmirrored
                // case.
                if (destY < clipY) {
                    overflow = clipY - destY;
                    height -= overflow;
                    srcY += overflow;
                    destY = clipY;
                } else if ((overflow = destY + height) > clipBottom) {
                    height -= overflow - clipBottom;
                }
            } else if (transform == 0) {
                if (destX < clipX) {
                    overflow = clipX - destX;
                    width -= overflow;
                    srcX += overflow;
                    destX = clipX;
                } else if ((overflow = destX + width) > clipRight) {
                    width -= overflow - clipRight;
                }

                if (destY < clipY) {
                    overflow = clipY - destY;
                    height -= overflow;
                    srcY += overflow;
                    destY = clipY;
                } else if ((overflow = destY + height) > clipBottom) {
                    height -= overflow - clipBottom;
                }
            }
        }

        // Trimming can leave a zero size. A negative size is never passed to drawRegion.
        if (height >= 0 && width >= 0) {
            screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
        }
    }

    public static final void fillClippedRect(int x, int y, int width, int height) {
        int clipX = screenGraphics.getClipX();
        int clipRight = clipX + screenGraphics.getClipWidth();
        int clipY = screenGraphics.getClipY();
        int clipBottom = clipY + screenGraphics.getClipHeight();

        // The overlap test uses >=, so a rectangle just touching the left or top clip edge still
        // passes. Trimming then leaves it zero wide or high, and fillRect draws nothing.
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int overflowX = clipX - x;
                x += overflowX;
                width -= overflowX;
            }

            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }

            if (y < clipY) {
                int overflowY = clipY - y;
                y += overflowY;
                height -= overflowY;
            }

            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }

            screenGraphics.fillRect(x, y, width, height);
        }
    }

    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Renders the frames of the given sequences of sprites[anim] into the pixel tables of slot,
     * cutting every part from frame 0 of frame set frameSet, which the caller has just built. The
     * race drawing scales these pixels with drawTransformed. frameIds[slot][i] is the first frame
     * of sequences[i], and one more entry holds the end. Each frame keeps the bounding box of its
     * parts: frameOffsetX and frameOffsetY are its top-left corner relative to the frame origin.
     */
    private static void loadFrames(int slot, int anim, int frameSet, int[] sequences) {
        AnimData data = sprites[anim];
        Image source = frameImages[frameSet][0];
        int count = 0;
        for (int i = 0; i < sequences.length; i++) {
            count += (data.sequenceOffsets[sequences[i] + 1] & 0xFFFF) - (data.sequenceOffsets[sequences[i]] & 0xFFFF);
        }
        framePixels[slot] = new int[count][];
        frameWidths[slot] = new int[count];
        frameHeights[slot] = new int[count];
        frameOffsetX[slot] = new int[count];
        frameOffsetY[slot] = new int[count];
        frameIds[slot] = new int[sequences.length + 1];
        int frame = 0;
        for (int i = 0; i < sequences.length; i++) {
            int start = data.sequenceOffsets[sequences[i]] & 0xFFFF;
            int end = data.sequenceOffsets[sequences[i] + 1] & 0xFFFF;
            frameIds[slot][i] = frame;
            for (int f = start; f < end; f++) {
                int index = f;
                int ref = (data.frameData[index * 5] & 0xFF | (data.frameData[index * 5 + 1] & 0xFF) << 8) & 8191;
                // A marker frame stands for the frame it jumps to, as in AnimPlayer.
                if (ref == 8191) {
                    index = start + (data.frameData[index * 5 + 2] & 0xFF);
                    ref = (data.frameData[index * 5] & 0xFF | (data.frameData[index * 5 + 1] & 0xFF) << 8) & 8191;
                }
                int flags = (data.frameData[index * 5 + 1] & 0xFF) >> 5;
                int partStart = data.partOffsets[ref] & 0xFFFF;
                int partEnd = data.partOffsets[ref + 1] & 0xFFFF;
                int parts = partEnd - partStart;
                int[] partX = new int[parts];
                int[] partY = new int[parts];
                int[] partW = new int[parts];
                int[] partH = new int[parts];
                int[] partT = new int[parts];
                int[] partId = new int[parts];
                int minX = 0;
                int minY = 0;
                int maxX = 0;
                int maxY = 0;
                boolean empty = true;
                for (int p = 0; p < parts; p++) {
                    int point = partStart + p;
                    int id = (data.pointData[point * 4] & 0xFF | (data.pointData[point * 4 + 1] & 0xFF) << 8) & 8191;
                    int transform = (data.pointData[point * 4 + 1] & 0xFF) >> 5;
                    int w = data.partData[id * 6 + 3] & 0xFF;
                    int h = data.partData[id * 6 + 4] & 0xFF;
                    int x = data.frameData[index * 5 + 3] + data.pointData[point * 4 + 2];
                    int y = data.frameData[index * 5 + 4] + data.pointData[point * 4 + 3];
                    // Frame flips mirror the part about the frame origin, as AnimPlayer.draw does.
                    if ((flags & 1) != 0) {
                        x = data.frameData[index * 5 + 3] - data.pointData[point * 4 + 2] - w;
                        transform ^= 1;
                    }
                    if ((flags & 2) != 0) {
                        y = data.frameData[index * 5 + 4] - data.pointData[point * 4 + 3] - h;
                        transform ^= 2;
                    }
                    partId[p] = -1;
                    if ((data.partData[id * 6] & 128) == 0) {
                        continue;
                    }
                    // Transforms 4 to 7 turn the part a quarter, which swaps its drawn size.
                    if (transforms[transform] >= 4) {
                        int t = w;
                        w = h;
                        h = t;
                    }
                    partId[p] = id;
                    partX[p] = x;
                    partY[p] = y;
                    partW[p] = w;
                    partH[p] = h;
                    partT[p] = transforms[transform];
                    if (empty || x < minX) minX = x;
                    if (empty || y < minY) minY = y;
                    if (empty || x + w > maxX) maxX = x + w;
                    if (empty || y + h > maxY) maxY = y + h;
                    empty = false;
                }
                int width = maxX - minX;
                int height = maxY - minY;
                frameWidths[slot][frame] = width;
                frameHeights[slot][frame] = height;
                frameOffsetX[slot][frame] = minX;
                frameOffsetY[slot][frame] = minY;
                framePixels[slot][frame] = new int[width * height];
                if (width > 0 && height > 0 && source != null) {
                    // Parts are drawn on magenta, which is then made transparent, as step 16 of
                    // loadStep does for the player car.
                    Image image = Image.createImage(width, height);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(16711935);
                    graphics.fillRect(0, 0, width, height);
                    for (int p = 0; p < parts; p++) {
                        if (partId[p] >= 0) {
                            int id = partId[p];
                            graphics.drawRegion(source, data.partData[id * 6 + 1] & 0xFF, data.partData[id * 6 + 2] & 0xFF,
                                    data.partData[id * 6 + 3] & 0xFF, data.partData[id * 6 + 4] & 0xFF, partT[p],
                                    partX[p] - minX, partY[p] - minY, 20);
                        }
                    }
                    int[] pixels = framePixels[slot][frame];
                    image.getRGB(pixels, 0, width, 0, 0, width, height);
                    for (int k = 0; k < pixels.length; k++) {
                        if ((pixels[k] & 0xFFFFFF) == 16711935) pixels[k] = 16777215;
                    }
                }
                frame++;
            }
        }
        frameIds[slot][sequences.length] = frame;
        System.gc();
    }

    /**
     * Scales the srcW x srcH pixels of src to w x h in buf and draws them with alpha, the top-left
     * corner offX, offY from (x, y). A nonzero flip mirrors the picture about x. Rows at clipY and
     * below are not drawn. buf must hold w * h pixels.
     */
    static void drawTransformed(int[] buf, int[] src, int w, int h, int srcW, int srcH, int x, int y, int offX, int offY, int flip, int clipY) {
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        int left = flip != 0 ? x - offX - w : x + offX;
        int top = y + offY;
        int rows = h;
        if (top + rows > clipY) {
            rows = clipY - top;
        }
        if (rows <= 0 || w <= 0) {
            return;
        }
        for (int row = 0; row < rows; row++) {
            int srcRow = row * srcH / h * srcW;
            for (int col = 0; col < w; col++) {
                int srcCol = (flip != 0 ? w - 1 - col : col) * srcW / w;
                buf[row * w + col] = src[srcRow + srcCol];
            }
        }
        // Only the part inside the clip and the screen (or the speed-camera snapshot drawn into
        // backgroundImage) is handed over, untranslated: MicroEmulator's drawRGB clips to neither
        // and, drawing into an image, leaves out the translation.
        Graphics g = screenGraphics;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int skipX = Math.max(0, Math.max(g.getClipX(), -tx) - left);
        int skipY = Math.max(0, Math.max(g.getClipY(), -ty) - top);
        int width = Math.min(w, Math.min(g.getClipX() + g.getClipWidth(), (flag ? backgroundImage.getWidth() : 208) - tx) - left) - skipX;
        rows = Math.min(rows, Math.min(g.getClipY() + g.getClipHeight(), (flag ? backgroundImage.getHeight() : 208) - ty) - top) - skipY;
        if (width > 0 && rows > 0) {
            g.translate(-tx, -ty);
            g.drawRGB(buf, skipY * w + skipX, w, left + skipX + tx, top + skipY + ty, width, rows, true);
            g.translate(tx, ty);
        }
    }

    // Drops every frame image except set 40, the font kept for the loading screens, before a
    // loading sequence restarts from its first step.
    private static void releaseAllFrames() {
        for (int i = 0; i < frameImages.length; i++) {
            if (i != 40) {
                clearFrames(i);
            }
        }
        System.gc();
    }

    // Drops the menu text images; each menu screen renders its own again.
    private static void releaseImages() {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
    }

    // View held while the race waits for the restart after a crash: the shake stops and the
    // camera is lowered to 250.
    private static void renderFrame2() {
        resetShake();
        altitudeBase = 250;
        enemySpeed = altitudeBase << 8;
    }

    // Ends the speed lines: the race clip set before them is restored.
    private static void drawHudLines() {
        resetClip();
    }

    // The splash the caller has drawn stays on screen while the load steps run, one per frame,
    // so nothing more is done here.
    private static void showSplash(int step) {
    }

    // Saves the record; persistRecord refuses while storageDisabled is set.
    private static void saveProgress() {
        persistRecord(true);
    }
}
