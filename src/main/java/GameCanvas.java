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
    public static long previousTime;

    public static int phase = 0;

    public static int cursor;
    /**
     * Holds the paint index, the shop option index or the confirmation kind, depending on the
     * screen.
     */
    public static int subCursor;
    public static int pageIndex;

    /**
     * Layout: [0] car, [1] track, [2] mode 0 to 3, [3] reward tier, [4..11] chosen option per shop
     * tab, where tab 0 is the paint. renderFrame clears 12 entries.
     */
    public static int[] carState;

    /**
     * Screen stack; pageIndex indexes its top.
     */
    public static int[] screenStack;
    public static String[] labels;

    public static Image[] images;

    public static AnimData[] sprites;
    public static Image[][] frameImages;
    public static byte[][] animationData;

    public static AnimPlayer helpAnimA;
    public static AnimPlayer helpAnimB;

    public static short[][] glyphIndex;
    public static short[][] fontMetrics;

    /**
     * The first three are indexed by SPRITE.pak entry and written by requestFrameSet; the last two by
     * ANIM.pak entry, written by requestAnim.
     */
    public static boolean[] frameSetNeeded = null;
    public static boolean[] frameSetBuiltLater = null;
    public static byte[] frameSetVariant = null;
    public static boolean[] animNeeded = null;
    public static AnimPlayer[][] animPlayers = null;
    public static InputStream resourceStream;
    public static Image loadingPicture;
    public static long startTime;
    /**
     * A full-redraw request, cleared at the end of each frame outside the race states.
     */
    public static boolean redrawAll;
    public static int stepCounter;
    public static int gravity;
    public static int carIdx;
    public static int pictureVariant;
    /**
     * Set when a reward was booked; it tells state 2 to show the results.
     */
    public static boolean rewardBooked;
    public static boolean hintsSeen;
    /**
     * Running total shown with a $ suffix; race balances are added to it.
     */
    public static int money;
    /**
     * Number of unlocked cars; car indices below it are available.
     */
    public static int unlockedCars;
    /**
     * Number of unlocked tracks.
     */
    public static int unlockedTracks;
    /**
     * Number of unlocked modes.
     */
    public static int unlockedModes;
    public static int meter;
    public static int nitroProgress;
    /**
     * Race earnings; halved on each restart and added in full to money at the finish.
     */
    public static int balance;
    public static int shownBalance;
    public static int nitroLevel;
    public static int fastDriveTime;
    public static int slowDriveTime;
    public static int corneringTime;
    public static int oncomingTime;
    public static int messageTime;
    /**
     * Label index of the current message (event + 18); 18 means none.
     */
    public static int messageLabel;
    /**
     * Above lapCount the race is over; it counts up to lapCount + 3.
     */
    public static byte lap;
    /**
     * Milliseconds spent on the finish display.
     */
    public static long finishDisplayTime;
    public static boolean showBonus;
    public static Image snapshotImage;
    public static int[] rgbBuffer;
    public static int[][] frameWidths;
    public static int[][] frameHeights;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int[][] sequenceStarts;
    public static int[][][] framePixels;
    public static AnimPlayer glyphFont;
    public static AnimPlayer uiSprite;
    public static AnimPlayer bannerSprite;
    public static AnimPlayer countdownSprite;
    public static AnimPlayer levelUpSprite;
    /**
     * Mode 2 points; 6, 8 and 10 are the reward thresholds.
     */
    public static byte racePoints;
    public static byte shownPoints;
    public static int barTarget;
    public static int barDropWidth;
    public static int barDropStart;
    public static byte[][] textData;
    public static int focalLength;
    public static int focalLengthFixed;
    public static int cameraHeight;
    public static int cameraHeightFixed;
    public static int backdropAngle;
    public static int cameraHill;
    public static int cameraSegment;
    public static int cameraSegmentOffset;
    public static int cameraPosY;
    public static int prevCameraSegment;
    public static int prevCameraSegmentOffset;
    public static int nearClip;
    public static int viewCenterY;
    public static int[] levelParams;
    public static int backdropSet;
    public static Image backdropImage;
    public static int backdropX;
    public static int backdropY;
    public static int backdropHeight;
    public static int cameraTilt;
    public static int cameraTiltFixed;
    /**
     * 路面图片组，按赛道段序号的奇偶选取，组内按宽度排列。
     */
    public static Image[][] roadImages;
    public static byte[] laneTimers;
    public static byte[] segmentBends;
    public static byte[] segmentHills;
    public static byte[] roadFlags;
    public static byte[][] roadBitmaps;
    public static byte[] shapeCounts;
    public static short[][][] shapeLists;
    public static int[] laneBase;
    /**
     * Per track object, the frame triple {anim, frame set, sequence} and an optional second triple
     * {anim, frame set, kind}; the kind becomes the mode of a traffic car drawn as that object.
     */
    public static byte[][] objectSprites;
    public static byte[][] objectExtras;
    public static int[] objectHeights;
    public static int[] objectScales;
    public static int[] objectY;
    public static byte[] objectFlags;
    public static byte[] objectKinds;
    public static byte[] pointObjectIds;
    public static short[] itemOffsets;
    public static short[] segmentFlags;
    public static int[] columnSegments;
    public static int[] columnX;
    public static int[] columnDepths;
    public static int[] columnHeights;
    public static int[] columnStepX;
    public static int[] columnStepDepth;
    public static int[] columnStepHeight;
    public static int[] columnClipY;
    public static short[] columnSpriteCounts;
    public static short[][] columnSprites;
    public static int[][] columnSpriteDepths;
    public static int[] roadNearX;
    public static int[] roadNearY;
    public static int[] roadNearWidth;
    public static int[] roadFarX;
    public static int[] roadFarY;
    public static int[] roadFarWidth;
    public static int[] blockColors;
    public static short[] blockWidths;
    public static short[] blockHeights;
    public static int[] columnFlags;
    public static int[] boxScreenLeft;
    public static int[] boxScreenRight;
    public static int[] boxScreenBottom;
    public static int[] boxScreenTop;
    /**
     * Camera move targets, indexed by player.cameraEntry, for cameraHeightFixed, focalLengthFixed and cameraTiltFixed
     * (each shifted left by 8); entry 0 is the resting view.
     */
    public static int[] cameraHeightTable;
    public static int[] cameraScaleTable;
    public static int[] cameraShiftTable;
    public static int playerFrameSet;
    public static int playerAnim;
    public static int rivalFrameSet;
    public static int rivalAnim;
    public static int loadCursor;
    public static Animation player;
    public static Animation[] bodies;
    public static boolean endFlag;
    public static Animation enemy;
    public static Animation hazard;
    public static Animation[] rivals;
    public static Animation finishFlag;
    public static Animation[] traffic;
    public static int nextSpawnBlock;
    /**
     * Zero-based finishing place.
     */
    public static byte racePlace;
    public static byte shownPlace;
    public static int shownRacerCount;
    /**
     * Milliseconds since the start countdown began.
     */
    public static int countdownTime;
    public static boolean countdownStarted;
    public static boolean crashed;
    public static int rivalHeadStart;
    public static int lapCount;
    /**
     * Two entries per car. Mode 1 shows text 61 plus entry car * 2 + 1; car 2 reads entry 5 = 6,
     * which is text 67.
     */
    public static byte[] rivalCarPairs = {0, 1, 1, 0, 2, 6, 3, 4, 4, 3, 5, 7, 6, 2, 7, 8, 8, 7};
    /**
     * Camera move timer in milliseconds; negative when idle.
     */
    public static int cameraMoveTimer;
    public static int         idleFrameCount;
    public static int         splashTimer;
    public static int[][][]   carShopData;
    public static int         lastPlayedLevel;
    public static int         selectedCar;
    public static Image[][][] cachedMapTiles;
    public static int         skyColor;
    public static int         groundColor;
    public static int         groundFarColor;
    public static int         fogColor;
    public static int         fogStart;
    public static int         roadHalfWidth;
    public static int         roadHeight;
    public static int         speedLineColorUp;
    public static int         speedLineColorDown;
    public static int         highlightColor;
    public static byte        laneCount;
    public static int         edgeWidth;
    public static int         laneWidth;
    public static int         laneStartOffset;
    public static int         lowMaskLaneCount;
    public static int         lowOnlyLaneCount;
    public static int         highLaneMask;
    public static int         lowLaneMask;
    public static int         segmentCount;
    public static boolean     isLooped;
    public static short       shapeListCount;
    public static short       objectPointCount;
    public static int         blockGap;
    public static int         blockFrontShade;
    public static int         blockRightSideShade;
    public static int         blockLeftSideTint;
    public static int         blockKindCount;
    public static int         tunnelWallColor;
    public static int         tunnelCeilingColor;
    public static int         tunnelWallColor2;
    public static int         tunnelCeilingColor2;
    public static int         tunnelFaceColor;
    public static int         tunnelFaceWidth;
    public static int         tunnelFaceHeight;
    public static int         tunnelHeight;
    public static byte        raceRowCount;

    public static byte[]   TRACK_PICTURE_RAISE     = { 15, 16, 25, 22, 9, 16, 11 };
    public static int[]    trackCosts    = { 0, 0, 5000, 60000, 120000, 200000, 300000 };
    /**
     * Per car frame ids, 2 to 4 each. [0] is the body in its paint variant, and [3] and [2] are
     * parts for shop tabs 2 and 3. All are released when the car is left.
     */
    public static byte[][] carFrameSets  = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 },
            { 64, 65, 66, 67 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 }, { 83, 84 } };
    /**
     * PI is π in 16.16 fixed point (205887 / 65536 ≈ 3.14159). computeSin expects angles
     * in 0..2π and does not fold negative ones.
     */
    public static int PI = 205887, HALF_PI = PI / 2;
    /**
     * Price of each of the 9 cars; the first three cost nothing.
     */
    public static int carCosts[] =
    { 0, 0, 0, 50000, 150000, 225000, 300000, 400000, 600000 };

    public static int modeCosts[] =
    { 0, 0, 20000, 90000 };
    public static String typeLetters[] =
    { "V", "I", "L" };

    public static int blinkTimer;
    public static int transitionFrames;
    public static boolean oddFrame;
    public static boolean justShown = false; 
    public static boolean storageDisabled;
    public static boolean slideBack;
    public static int[] cursorStack;
    /**
     * Layout: [0..15] count and amount pairs, [16..20] single amounts with [20] the base reward,
     * and [21] amounts lost on restarts. [22] holds the place, [23] the race total and [24..27]
     * the unlock counts.
     */
    public static int[] achievements;
    public static boolean metricUnits;
    /**
     * Per car, the owned options as bit tab * 4 + option; -1 owns them all.
     */
    public static int[] unlockMasks;
    /**
     * Per car, the car-selection arrows that blink; a bit clears when that car is confirmed or
     * left.
     */
    public static int blinkingCars;
    /**
     * Per track blink bits, cleared when the track is visited or chosen.
     */
    public static int blinkingTracks;
    /**
     * Per mode blink bits, cleared when the mode is visited.
     */
    public static int blinkingModes;
    /**
     * Per car, the shop options drawn blinking; a bit clears when that option is chosen.
     */
    public static int[] blinkingOptions;
    public static int[] partChoices;
    public static int shownDistance;
    public static int boost;
    public static short[] sinTable;
    public static int maxRoadImageWidth;
    public static int minRoadImageWidth;
    public static int roadRowHeight;
    /**
     * Key states of the frame, copied from keyTimes: frames held, or -1 for a key released since
     * the frame before, which the code takes as a press.
     */
    public static byte[] keyStates;
    public static int screenState;
    /**
     * Milliseconds since the previous frame; race code zeroes it to stop time for the rest of a
     * frame.
     */
    public static int frameTime;
    public static int shownLevel;
    public static int shownMessage;
    public static int snapshotTimer;
    /**
     * Take a snapshot this frame; cleared after drawing.
     */
    public static boolean takeSnapshot;
    public static short snapshotBonus;
    public static byte[] readBuffer;
    /**
     * Absolute byte position in the open resource; -1 when none is open.
     */
    public static int streamPosition;
    public static String openResourceName;
    public static int entryCount;
    public static int[] entryOffsets;
    public static int dataStart;
    public static int[] entrySizes;
    /**
     * Countdown whose fill is measured against 1800. Time runs slower while it is positive.
     */
    public static int takedownTimer;
    public static boolean inTakedown;
    public static int highlightStart;
    public static int highlightEnd;
    /**
     * Mode 1 payouts, one per tier chosen in state 20.
     */
    public static int[] betRewards = {10000, 20000, 50000};
    public static int lastDistance;
    public static int enemyTimer;
    public static int hazardTimer;
    /**
     * Countdown from 4000 driving the level-bar animation; at 0 or below none is running.
     */
    public static int levelDropTimer;
    public static int itemCount;
    public static int auxY;
    public static int auxZ;
    public static int cameraOffset;
    public static int sceneTop;
    public static int sceneBottom;
    public static int firstColumn;
    public static int columnCount;
    public static int roadTop;
    /**
     * Scratch space for writeNumberField, valid only until the next call.
     */
    public static final byte[] numberBuffer = new byte[10];
    public static int speedLineShift = 0;
    public static int cheatStep;
    public static boolean shopRedraw;
    public static boolean quickRace;
    public static int soundLevel;
    public static int countdown;
    /**
     * Set after a snapshot so the image is greyed on the next frame.
     */
    public static boolean snapshotToGrey;
    public static int raceTime;
    public static boolean crashSummaryShown;
    public static byte deathReason;
    /**
     * Milliseconds since crashed was set; the restart comes after 2500.
     */
    public static int crashTimer;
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
    public static byte[] descriptionOffsets = new byte[4];
    public static boolean shownAfterHide = true;
    public static boolean helpJustOpened = false;
    public static boolean raceQuit = false;
    public static int previousScreenMode;
    public static boolean promptShown;
    /**
     * Twelve speed-line pairs: [0] the angle and [1] the length offset.
     */
    public static int[][] speedLines = new int[12][2];
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int raceEndDelay;
	/**
	 * Pairs per direction: the first scales amplitude and the second advances the phase. Direction
	 * 0 has amplitude 0, so that axis stays still.
	 */
	public static byte[] shakeProfiles = { 0, 1, 4, 6, 6, 6, 6, 8 };
	public static byte shakeX;
	public static byte shakeY;
	public static byte shakeDirections;
	public static short shakeDuration;
	public static short shakeTime;
	public static short shakePhaseX;
	public static short shakePhaseY;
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
    // Player volume in percent for each sound level (soundLevel, 0 to 3).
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
                anim.accelerations[i] = value << 8;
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
                int[] basicOffsets = new int[anim.accelerations.length];
                System.arraycopy(anim.accelerations, 0, basicOffsets, 0, basicOffsets.length);
                int[] basicSpeeds = new int[anim.speeds.length];
                System.arraycopy(anim.speeds, 0, basicSpeeds, 0, basicSpeeds.length);

                // The 96 bytes skipped here plus the 48 shorts read below make the same 192 bytes
                // skipped in the else branch. This way the paintCount byte is read from the same offset
                // in both branches.
                skipBytes(96);

                int j;
                short[] modifiers = new short[48];
                for (j = 0; j < modifiers.length; j++) {
                    modifiers[j] = readShort();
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
                // Must stay equal to 96 plus the 96-byte modifier table, or the paintCount byte shifts.
                skipBytes(192);
            }
            // Read last. Any exception above is swallowed, so on a short stream the fields not yet
            // read keep their earlier values.
            anim.paintCount = (byte)readUByte();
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
                addPercent(anim.accelerations, basicOffsets, 1, value);
                return;
            case 1:
                addPercent(anim.speeds, basicSpeeds, 1, value);
                addPercent(anim.speeds, basicSpeeds, 2, value);
                addPercent(anim.speeds, basicSpeeds, 3, value);
                addPercent(anim.speeds, basicSpeeds, 4, value);
                return;
            case 2:
                addPercent(anim.accelerations, basicOffsets, 1, -value);
                addPercentShort(anim.stats, basicStats, 4, value);
                return;            
            case 3:
                addPercent(anim.accelerations, basicOffsets, 1, value);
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
        fontMetrics = new short[3][3];
        openResource("/FONT.pak");
        seekEntry(0);

        try {
            for (font = 0; font < 3; font++) {
                chars = readUShortLe();
                maxCharNo = readUShortLe();
                glyphIndex[font] = new short[maxCharNo + 1];

                // letter gap, line height and space width
                for (i = 0; i < 3; i++) {
                    fontMetrics[font][i] = readShort();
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
                helpAnimA = new AnimPlayer();
                helpAnimB = new AnimPlayer();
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
        if (helpAnimA != null)
        {
            helpAnimA.frameImage = null;
            helpAnimA.anim = null;
        }

        if (helpAnimB != null)
        {
            helpAnimB.frameImage = null;
            helpAnimB.anim = null;
        }

        helpAnimA = null;
        helpAnimB = null;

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

    private static void requestFrameSet(int set, boolean builtLater, int variant)
    {
        // The first write wins and later calls for the same index are ignored. A boolean flag
        // stores 255 in frameSetVariant.
        if (!frameSetNeeded[set]) {
            frameSetNeeded[set] = true;
            frameSetBuiltLater[set] = builtLater;
            if (!builtLater)
                frameSetVariant[set] = (byte)variant;
            else
                frameSetVariant[set] = (byte)255;
        }
    }
    
    private static void requestAnim(int anim, AnimPlayer animPlayer)
    {
        // The four-slot row is allocated on first use, and animNeeded records that it exists.
        if (!animNeeded[anim]) {
            animPlayers[anim] = new AnimPlayer[4];
            animNeeded[anim] = true;
        }

        int i;
        // Finds the first free slot; a fifth player for the same index throws
        // ArrayIndexOutOfBoundsException.
        for (i = 0; i < 4 && animPlayers[anim][i] != null; i++) {
        }

        animPlayers[anim][i] = animPlayer;
    }

    // Performs one step of the staged loading sequence; returns false once loading is done.
    private static boolean loadStep(int step) {
        // Steps run in increasing order. Later steps rely on the arrays made in step 2, the level
        // loaded in step 3 and the animations created in step 11.
        switch (step) {
            case 1:
                textData = loadTextData(2);
                break;
            case 2:
                columnSegments = new int[20];
                columnX = new int[20];
                columnDepths = new int[20];
                columnHeights = new int[20];
                columnStepX = new int[20];
                columnStepDepth = new int[20];
                columnStepHeight = new int[20];
                columnClipY = new int[20];
                columnSpriteCounts = new short[20];
                columnSprites = new short[20][10];
                columnSpriteDepths = new int[20][10];
                roadNearX = new int[20];
                roadNearY = new int[20];
                roadNearWidth = new int[20];
                roadFarY = new int[20];
                roadFarX = new int[20];
                roadFarWidth = new int[20];
                columnFlags = new int[20];
                boxScreenLeft = new int[20];
                boxScreenRight = new int[20];
                boxScreenBottom = new int[20];
                boxScreenTop = new int[20];
                snapshotImage = Image.createImage(70, 60);
                // The flag arrays hold 112 entries, matching the per-entry passes of steps 12 and
                // 13. animNeeded and animPlayers hold 39, matching the loop in step 14.
                frameSetNeeded = new boolean[112];
                frameSetVariant = new byte[112];
                frameSetBuiltLater = new boolean[112];
                animNeeded = new boolean[39];
                animPlayers = new AnimPlayer[39][];
                focalLength = 128;
                focalLengthFixed = 32768;
                cameraHeight = 1100;
                // Shifted by 8, i.e. multiplied by 256: 1100 << 8 = 281600.
                cameraHeightFixed = cameraHeight << 8;
                cameraTilt = 0;
                cameraTiltFixed = 0;
                rewardBooked = false;
                break;
            case 3:
                loadTrackData(carState[1]);
                backdropSet = levelParams[0];
                break;
            case 4:
                requestFrameSet(levelParams[0], false, 0);
                break;
            case 5:
                roadBitmaps = new byte[2][];
                // The stream opened here stays open into step 6, which decodes the second bitmap
                // and releases it, so steps 5 and 6 must run back to back and in this order.
                openResource("/ROAD.pak");
                roadBitmaps[0] = decodeBitmap(levelParams[1]);
                break;
            case 6:
                roadBitmaps[1] = decodeBitmap(levelParams[2]);
                releaseStream();
                break;
            case 7:
                loadRoadImages();
                break;
            case 8:
                loadObjectFrames(false);
                break;
            case 9:
                requestFrameSet(85, false, 0);
                requestFrameSet(86, false, 0);
                break;
            case 10:
                requestFrameSet(101, false, 0);
                requestFrameSet(102, false, 0);
                requestFrameSet(102, false, 0);
                requestAnim(29, null);
                requestAnim(30, helpAnimA);
                requestAnim(30, helpAnimB);
                requestAnim(30, bannerSprite);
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
                    playerFrameSet = baseSlots[0];
                    playerAnim = baseSlots[1];
                    requestFrameSet(playerFrameSet, true, -1);
                    requestAnim(playerAnim, null);
                    requestFrameSet(97, false, 0);
                    requestAnim(25, player.parts[0]);
                } else {
                    playerFrameSet = slots[0];
                    playerAnim = slots[1];
                    requestFrameSet(playerFrameSet, true, -1);
                    requestAnim(playerAnim, player.parts[0]);
                }
                requestAnim(14, player.parts[1]);
                requestAnim(15, player.parts[2]);
                requestAnim(15, player.parts[4]);
                // n is the first of the car's four part sets, e.g. car 2 gives sets 20 to 23. A
                // nonzero carState[5] marks set n + carState[5] - 1, carState[6] marks n + 3 and
                // carState[7] marks n + 2. Step 16 builds and composites them.
                int n = 12 + carState[0] * 4;
                int part;
                if ((part = carState[5]) > 0) {
                    requestFrameSet(n + part - 1, true, -1);
                }
                part = carState[6];
                if (part > 0) {
                    requestFrameSet(n + 3, true, -1);
                }
                if ((part = carState[7]) > 0) {
                    requestFrameSet(n + 2, true, -1);
                }
                traffic = new Animation[6];
                for (int i = 0; i < 6; i++) {
                    traffic[i] = new Animation(4, 0);
                }
                requestFrameSet(99, true, -1);
                requestAnim(27, null);
                bodies = new Animation[1];
                for (int i = 0; i < 1; i++) {
                    bodies[i] = new Animation(2, 0);
                    bodies[i].dimensions = new short[10];
                    bodies[i].dimensions[5] = 250;
                    bodies[i].dimensions[6] = 350;
                }
                n = carState[0];
                if (carState[2] == 1) {
                    // In mode 1 the rivals use the car found at rivalCarPairs[car * 2 + 1];
                    // for car 2 that is rivalCarPairs[5] = 6.
                    n = rivalCarPairs[n * 2 + 1];
                }
                if (carState[2] == 3) {
                    n = 0;
                }
                rivals = new Animation[2];
                for (int i = 0; i < 2; i++) {
                    rivals[i] = new Animation(1, 1);
                    loadCar(n, rivals[i], slots, false);
                }
                // Modes 1 and 3 keep the slot pair written by the last rival's loadCar.
                // Step 15 then builds frames from these instead of from playerFrameSet.
                if (carState[2] == 1 || carState[2] == 3) {
                    rivalFrameSet = slots[0];
                    rivalAnim = slots[1];
                    requestFrameSet(rivalFrameSet, true, -1);
                    requestAnim(rivalAnim, null);
                }

                enemy = new Animation(3, 2);
                loadCar(9, enemy, slots, false);
                // Flag 97 and slot 25 are set exactly once: from the player in mode 3, from the
                // enemy otherwise.
                if (carState[2] != 3) {
                    requestFrameSet(97, false, 0);
                    requestAnim(25, enemy.parts[0]);
                }

                hazard = new Animation(5, 1);
                requestFrameSet(98, false, 0);
                requestAnim(26, hazard.parts[0]);
                requestAnim(14, levelUpSprite);

                finishFlag = new Animation(6, 0);
                finishFlag.dimensions = new short[10];
                finishFlag.dimensions[5] = 500;
                finishFlag.dimensions[6] = 350;
                requestFrameSet(111, true, -1);
                requestAnim(38, null);

                System.gc();
                // Steps 12 and 13 both walk the entries from loadCursor, so it must start at 0.
                loadCursor = 0;
                break;
            }
            case 12: {
                int index = loadCursor;
                if (frameSetNeeded[index]) {
                    loadPackedData("/SPRITE.pak", index);
                }
                // Each call handles one of the 112 entries. stepCounter is stepped back on every call
                // but the last, so this case repeats once per entry. The sprite stream is released
                // only after the last entry.
                if (++loadCursor >= 112) {
                    loadCursor = 0;
                    releaseStream();
                } else {
                    stepCounter--;
                }
                break;
            }
            case 13: {
                int index = loadCursor;
                byte variant;
                if (frameSetNeeded[index]) {
                    if (!frameSetBuiltLater[index]) {
                        // Only sets that were loaded, are not in frameSetBuiltLater and have a
                        // non-negative variant in frameSetVariant are built here. Their raw data is
                        // dropped right after building to keep peak memory low.
                        if ((variant = frameSetVariant[index]) >= 0) {
                            buildFrameInPlace(index, variant, 1);
                            animationData[index] = null;
                            System.gc();
                        }
                    }
                }
                if (++loadCursor >= 112) {
                    loadCursor = 0;
                } else {
                    stepCounter--;
                }
                break;
            }
            case 14:
                for (int n = 0; n < 39; n++) {
                    if (animNeeded[n]) {
                        sprites[n] = new AnimData(n);
                        for (int i = 0; i < 4; i++) {
                            // animPlayers[n] must hold at least four entries for every needed
                            // entry. Null entries are skipped.
                            if (animPlayers[n][i] != null) {
                                animPlayers[n][i].anim = sprites[n];
                                animPlayers[n][i].paletteIndex = 0;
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
                // player.paintCount) must be able to return some other value. n is used only in the
                // else branch.
                for (n = carState[4]; n == carState[4]; n = rnd(0, player.paintCount)) {}
                int[] enemyVariants = new int[3];
                enemyVariants[0] = 7;
                enemyVariants[1] = 6;
                enemyVariants[2] = 30;
                if (carState[2] == 1 || carState[2] == 3) {
                    buildFrameInPlace(rivalFrameSet, 0, 1);
                    loadFrames(1, rivalAnim, rivalFrameSet, enemyVariants);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].setFrameSlot(1);
                    }
                    clearFrames(rivalFrameSet);
                    System.gc();
                } else {
                    buildFrameInPlace(playerFrameSet, n, 1);
                    loadFrames(1, playerAnim, playerFrameSet, enemyVariants);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].setFrameSlot(1);
                    }
                    clearFrames(playerFrameSet);
                    System.gc();
                }
                break;
            }
            case 16:
                if (carState[2] == 3) {
                    buildFrameInPlace(playerFrameSet, 0, 1);
                } else {
                    // Composite the car parts on a magenta background, then make the magenta transparent.
                    buildFrameInPlace(playerFrameSet, carState[4], 1);
                    int width = frameImages[playerFrameSet][0].getWidth();
                    int height = frameImages[playerFrameSet][0].getHeight();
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
                    drawImage(frameImages[playerFrameSet][0], 0, 0, 20);
                    clearFrames(playerFrameSet);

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
                        // playerFrameSet and carState[4], so it follows the chosen body variant.
                        buildFrame(part, playerFrameSet, carState[4], 1);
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
                    frameImages[playerFrameSet][0] = Image.createRGBImage(pixels, width, height, true);
                    screenGraphics = savedGraphics;
                    System.gc();
                }

                // Both branches drop the raw data for playerFrameSet. From here on only
                // frameImages[playerFrameSet] is used.
                animationData[playerFrameSet] = null;
                break;
            case 17:
                loadObjectFrames(true);
                break;
            case 18: {
                buildFrameInPlace(111, 0, 1);
                int[] finishVariants = new int[1];
                finishVariants[0] = 0;
                // Set 111 and slot 38 are the ones marked for the finish sprites in step 11.
                loadFrames(4, 38, 111, finishVariants);

                finishFlag.setFrameSlot(4);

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
                    bodies[n].setFrameSlot(2);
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
                backdropImage = frameImages[backdropSet][0];
                backdropHeight = backdropImage.getHeight();
                backdropAngle = 0;
                cameraHill = 0;
                cameraSegment = 0;
                cameraSegmentOffset = 360;
                cameraPosY = 0;
                // prevCameraSegment and prevCameraSegmentOffset copy cameraSegment and cameraSegmentOffset, so they get 0 and 360 only
                // because those are assigned just above.
                prevCameraSegment = cameraSegment;
                prevCameraSegmentOffset = cameraSegmentOffset;
                backdropX = 0;
                backdropY = 58;
                nearClip = 500;
                viewCenterY = 116;

                racePlace = -1;
                shownPlace = -1;
                shownRacerCount = -1;
                meter = 0;
                fastDriveTime = 0;
                slowDriveTime = 0;
                nitroProgress = 0;
                nitroLevel = 2;
                cameraMoveTimer = 0;
                balance = 0;
                lap = 0;
                countdownTime = 0;

                if (carState[2] == 0 && hintsSeen) {
                    countdownStarted = true;
                } else {
                    countdownStarted = false;
                }
                crashed = false;
                // This replaces the 0 set above with the position of the player created in step
                // 11.
                cameraPosY = player.startPosY;
                racePoints = 0;
                shownPoints = 0;
                messageLabel = 18;
                messageTime = 0;
                barTarget = 0;
                barDropWidth = 0;
                barDropStart = 0;
                countdownSprite.anim = sprites[29];
                countdownSprite.finished = true;
                endFlag = true;
                nextSpawnBlock = 0;
                Animation.reset();
                initSpeedLines();
                finishDisplayTime = 0L;
                lapCount = 3;
                // Mode 1 gets 2 laps and a rivalHeadStart of 20. Mode 3 gets a balance of 10000 and
                // a nitroLevel of 8. Other modes keep 3 laps and a nitroLevel of 2.
                if (carState[2] == 1) {
                    rivalHeadStart = 20;
                    lapCount = 2;
                } else if (carState[2] == 3) {
                    balance = 10000;
                    nitroLevel = 8;
                }
                // This chained assignment overwrites the zeros given to fastDriveTime and slowDriveTime
                // above, so all four start at 1000.
                oncomingTime = corneringTime = slowDriveTime = fastDriveTime = 1000;
                showBonus = false;
                break;
            case 22:
                releaseTrack();
                loadMusic(4);
                prefetchTrack(7);
                break;
            case 23:
                if (animationData != null) {
                    for (int i = 0; i < animationData.length; i++) {
                        animationData[i] = null;
                    }
                }
                redrawAll = true;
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
        snapshotImage = null;
        frameSetNeeded = null;
        frameSetVariant = null;
        frameSetBuiltLater = null;
        animNeeded = null;
        if (animPlayers != null) {
            for (int i = 0; i < animPlayers.length; i++) {
                animPlayers[i] = null;
            }
            animPlayers = null;
        }
        columnSegments = null;
        columnX = null;
        columnDepths = null;
        columnHeights = null;
        columnStepX = null;
        columnStepDepth = null;
        columnStepHeight = null;
        columnClipY = null;
        columnSpriteCounts = null;
        if (columnSprites != null) {
            for (int i = 0; i < columnSprites.length; i++) {
                columnSprites[i] = null;
            }
            columnSprites = null;
        }
        if (columnSpriteDepths != null) {
            for (int i = 0; i < columnSpriteDepths.length; i++) {
                columnSpriteDepths[i] = null;
            }
            columnSpriteDepths = null;
        }
        roadNearX = null;
        roadNearY = null;
        roadNearWidth = null;
        roadFarY = null;
        roadFarX = null;
        roadFarWidth = null;
        columnFlags = null;
        boxScreenLeft = null;
        boxScreenRight = null;
        boxScreenBottom = null;
        boxScreenTop = null;
        backdropImage = null;
        segmentBends = null;
        segmentHills = null;
        roadFlags = null;
        laneTimers = null;
        blockColors = null;
        blockWidths = null;
        blockHeights = null;
        objectHeights = null;
        objectScales = null;
        objectY = null;
        objectFlags = null;
        objectKinds = null;
        if (objectSprites != null) {
            for (int i = 0; i < objectSprites.length; i++) {
                objectSprites[i] = null;
            }
            objectSprites = null;
        }
        if (objectExtras != null) {
            for (int i = 0; i < objectExtras.length; i++) {
                objectExtras[i] = null;
            }
            objectExtras = null;
        }
        pointObjectIds = null;
        itemOffsets = null;
        segmentFlags = null;
        if (roadImages != null) {
            for (int i = 0; i < roadImages.length; i++) {
                if (roadImages[i] != null) {
                    for (int j = 0; j < roadImages[i].length; j++) {
                        roadImages[i][j] = null;
                    }
                }
                roadImages[i] = null;
            }
            roadImages = null;
        }
        laneBase = null;
        shapeCounts = null;
        if (shapeLists != null) {
            for (int i = 0; i < shapeLists.length; i++) {
                if (shapeLists[i] != null) {
                    for (int j = 0; j < shapeLists[i].length; j++) {
                        shapeLists[i][j] = null;
                    }
                    shapeLists[i] = null;
                }
            }
            shapeLists = null;
        }
        cameraHeightTable = null;
        cameraScaleTable = null;
        cameraShiftTable = null;
        // The shared AnimPlayer objects themselves are kept. Only their frame data and AnimData
        // links are cleared.
        if (glyphFont != null) {
            glyphFont.frameImage = null;
            glyphFont.anim = null;
        }
        if (uiSprite != null) {
            uiSprite.frameImage = null;
            uiSprite.anim = null;
        }
        if (helpAnimA != null) {
            helpAnimA.frameImage = null;
            helpAnimA.anim = null;
        }
        if (helpAnimB != null) {
            helpAnimB.frameImage = null;
            helpAnimB.anim = null;
        }
        if (bannerSprite != null) {
            bannerSprite.frameImage = null;
            bannerSprite.anim = null;
        }
        if (countdownSprite != null) {
            countdownSprite.frameImage = null;
            countdownSprite.anim = null;
        }
        if (levelUpSprite != null) {
            levelUpSprite.frameImage = null;
            levelUpSprite.anim = null;
        }
        rgbBuffer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (finishFlag != null) {
            finishFlag.release();
            finishFlag = null;
        }
        if (hazard != null) {
            hazard.release();
            hazard = null;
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
        if (rivals != null) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i] != null) {
                    rivals[i].release();
                    rivals[i] = null;
                }
            }
            rivals = null;
        }
        if (traffic != null) {
            for (int i = 0; i < traffic.length; i++) {
                if (traffic[i] != null) {
                    traffic[i].release();
                    traffic[i] = null;
                }
            }
            traffic = null;
        }
        if (Animation.laneCentres != null) {
            for (int i = 0; i < Animation.laneCentres.length; i++) {
                Animation.laneCentres[i] = null;
            }
            Animation.laneCentres = null;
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
        if (sequenceStarts != null) {
            for (int i = 0; i < sequenceStarts.length; i++) {
                sequenceStarts[i] = null;
            }
            sequenceStarts = null;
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
                for (int j = 0; j < carFrameSets[i].length; j++) {
                    loadPackedData("/SPRITE.pak", carFrameSets[i][j]);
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
            uiSprite.anim = sprites[3];
            break;
        case 11:
            for (i = 0; i < 9; i++) sprites[5 + i] = new AnimData(5 + i);
            sprites[38] = new AnimData(38);
            break;
        case 12:
            if (dataReady) textData = loadTextData(0);
            break;
        case 13:
            // Returning here has the same effect as the break, because nothing follows the switch.
            if (dataReady) {
                loadMusic(2);
                return;
            }
            break;
        case 14:
            loadCarStats();
            if (rewardBooked) {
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
            // context is put back after the loop. This stage needs textData from stage 12 and the
            // sets loaded in stage 2.
            Graphics savedGraphics = screenGraphics;
            for (i = 0; i < 7; i++) {
                Image image = Image.createImage(208, 31);
                screenGraphics = image.getGraphics();
                if (i < unlockedTracks) {
                    buildFrameInPlace(4 + i, 0, 1);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each set is drawn raised by its
                    // TRACK_PICTURE_RAISE entry.
                    drawImage(frameImages[4 + i][0], 0, 0 - TRACK_PICTURE_RAISE[i], 20);
                    clearFrames(4 + i);
                } else {
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 31);
                    String priceInfo = new StringBuffer().append(new String(textData[93])).append(" ")
                            .append(trackCosts[i]).append(" $").toString();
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
        uiSprite.frameImage = null;
        uiSprite.anim = null;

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
            for (int j = 0; j < carFrameSets[i].length; j++) {
                clearFrames(carFrameSets[i][j]);
            }
        }

        if (carShopData != null) {
            for (i = 0; i < 9; i++) {
                if (carShopData[i] != null) {
                    for (int j = 0; j < carShopData[i].length; j++)
                        carShopData[i][j] = null;
                    carShopData[i] = null;
                }
            }
            carShopData = null;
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
        carShopData = new int[9][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 9; i++) {
            carShopData[i] = new int[34][];
            seekEntry(i);
            try {
                skipBytes(23);
                carShopData[i][0] = new int[7];
                carShopData[i][0][0] = readUShortLe();
                int engine = readUShortLe();
                // Bits 12-15, 10-11 and 0-9 are split out. Example: 0x5A37 gives 5, 2 and 567.
                carShopData[i][0][1] = (engine & 0xF000) >> 12;
                carShopData[i][0][2] = (engine & 0x0C00) >> 10;
                carShopData[i][0][3] = (engine & 0x03FF);
                carShopData[i][0][4] = readByteRaw();
                carShopData[i][0][5] = readUShortLe();
                for (int j = 1; j < 33; j++) {
                    carShopData[i][j] = new int[3];
                    for (int k = 0; k < 3; k++)
                        carShopData[i][j][k] = readUShortLe();
                }
                int numPalettes = readUByte();
                // The palette count is stored in row 0 as well as setting the length of row 33.
                carShopData[i][0][6] = numPalettes;
                carShopData[i][33] = new int[numPalettes];
                for (int p = 0; p < numPalettes; p++) {
                    carShopData[i][33][p] = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8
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
        if (textData != null) {
            for (int i = 0; i < textData.length; i++)
                textData[i] = null;
            textData = null;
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
            skyColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            groundColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            groundFarColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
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
            roadHalfWidth = readUShortLe();
            roadHeight = readUShortLe();
            readUShortLe();
            speedLineColorUp = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            speedLineColorDown = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            // low 7 bits: lane count, high bit: looped track
            byte laneByte = (byte) readUByte();
            laneCount = (byte) (laneByte & 0x7F);
            isLooped = (laneByte & 0x80) != 0;
            // A lane count of zero throws on the division in the next few lines, and the catch
            // then abandons the rest of this track's data.
            laneTimers = new byte[laneCount];
            byte laneMasks = (byte) readUByte();
            // Worked example with roadHalfWidth 500 and 3 lanes: edgeWidth = 500*16/100 = 80, laneWidth =
            // (500-80)*2/3 = 280, laneStartOffset = -280-140 = -420, then +140 gives -280.
            edgeWidth = roadHalfWidth * 16 / 100;
            laneWidth = (roadHalfWidth - edgeWidth) * 2 / laneCount;
            // Each branch puts the start at -(lanes/2) lane widths. Adding half a width afterwards
            // moves it to the centre of the leftmost lane, so the lanes sit evenly around zero.
            // With 2 lanes that is -w/2 and +w/2.
            if (laneCount == 2) {
                laneStartOffset = -laneWidth;
            } else if (laneCount == 3) {
                laneStartOffset = -laneWidth - laneWidth / 2;
            } else if (laneCount == 4) {
                laneStartOffset = -2 * laneWidth;
            }
            laneStartOffset += laneWidth / 2;
            // The high nibble and low nibble are per-lane bit masks, bit i for lane i. Only the
            // first laneCount bits are counted.
            highLaneMask = (byte) ((laneMasks & 0xF0) >>> 4) & 0xF;
            lowLaneMask = (byte) (laneMasks & 0xF);
            lowMaskLaneCount = 0;
            lowOnlyLaneCount = 0;
            // Example: laneMasks 0x36 gives highLaneMask 3 and lowLaneMask 6. With 3 lanes,
            // lowMaskLaneCount is 2 (bits 1 and 2) and lowOnlyLaneCount is 1, because 6 & ~3 = 4.
            for (int i = 0; i < laneCount; i++) {
                if ((lowLaneMask >> i & 1) == 1) lowMaskLaneCount++;
            }
            for (int i = 0; i < laneCount; i++) {
                if (((lowLaneMask & ~highLaneMask) >> i & 1) == 1) lowOnlyLaneCount++;
            }

            highlightColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            segmentCount = readUShortLe();
            segmentBends = new byte[segmentCount];
            segmentHills = new byte[segmentCount];
            roadFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // The shift and byte cast keep only the low 6 bits of the raw value, times 4. For
                // example 20 becomes 80, and 40 becomes 160, which is stored as -96.
                segmentBends[i] = (byte) (readByteRaw() << 2);
                segmentHills[i] = (byte) (readByteRaw() << 2);
                roadFlags[i] = (byte) readByteRaw();
            }

            tunnelWallColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            tunnelCeilingColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            tunnelWallColor2 = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            tunnelCeilingColor2 = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            tunnelFaceColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            tunnelHeight = readUShortLe();
            tunnelFaceHeight = readUShortLe();
            tunnelFaceWidth = readUShortLe();
            blockGap = readUShortLe();
            blockFrontShade = readUShortLe();
            blockRightSideShade = readUShortLe();
            blockLeftSideTint = readUShortLe();

            blockKindCount = readUShortLe();
            // When the count is zero the three arrays are null rather than empty, so readers must
            // check for null.
            if (blockKindCount != 0) {
                blockColors = new int[blockKindCount];
                blockWidths = new short[blockKindCount];
                blockHeights = new short[blockKindCount];
                for (int i = 0; i < blockKindCount; i++) {
                    blockColors[i] = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
                    // These two fields use readShort, like shapeListCount, not readUShortLe.
                    // The reader chosen must keep matching the file layout.
                    blockWidths[i] = readShort();
                    blockHeights[i] = readShort();
                }
            } else {
                blockColors = null;
                blockWidths = null;
                blockHeights = null;
            }

            int objectCount = readUShortLe();
            objectHeights = new int[objectCount];
            objectScales = new int[objectCount];
            objectY = new int[objectCount];
            objectFlags = new byte[objectCount];
            objectKinds = new byte[objectCount];
            objectSprites = new byte[objectCount][];
            objectExtras = new byte[objectCount][];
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
                    objectSprites[i] = new byte[3];
                    objectSprites[i][0] = p0;
                    objectSprites[i][1] = p1;
                    objectSprites[i][2] = p2;
                }
                if (p3 != -1 || p4 != -1 || p5 != -1) {
                    objectExtras[i] = new byte[3];
                    objectExtras[i][0] = p3;
                    objectExtras[i][1] = p4;
                    objectExtras[i][2] = p5;
                }
                objectHeights[i] = readUShortLe();
                objectScales[i] = readUShortLe();
                objectY[i] = readUShortLe();
                objectFlags[i] = (byte) readByteRaw();
                objectKinds[i] = (byte) readByteRaw();
                // The product stays inside int only for raw distances up to 6553, and focalLength
                // must be set and non-zero before this runs. With focalLength 100 and raw 50:
                // 50*327680/10000 = 1638.
                objectScales[i] = objectScales[i] * 640 * 512 / (focalLength * 100);
            }

            shapeListCount = readShort();
            shapeCounts = new byte[shapeListCount];
            shapeLists = new short[shapeListCount][][];
            laneBase = new int[shapeListCount];
            for (int layoutIndex = 0; layoutIndex < shapeListCount; layoutIndex++) {
                shapeCounts[layoutIndex] = (byte) readByteRaw();
                // The shape count is a signed byte, so a count of 128 or more is negative and
                // throws here.
                shapeLists[layoutIndex] = new short[shapeCounts[layoutIndex]][];
                laneBase[layoutIndex] = readUShortLe();
                for (int shapeIndex = 0; shapeIndex < shapeCounts[layoutIndex]; shapeIndex++) {
                    byte shapeType = (byte) readByteRaw();
                    // The record length depends on the type: 0 has three byte fields, 1 and 3 have
                    // four shorts, 2 has six shorts and 4 has two shorts. Element 0 always holds
                    // the type. An unknown type leaves the slot null and reads no payload.
                    if (shapeType == 0) {
                        shapeLists[layoutIndex][shapeIndex] = new short[4];
                        shapeLists[layoutIndex][shapeIndex][0] = shapeType;
                        shapeLists[layoutIndex][shapeIndex][1] = (short) readUByte();
                        shapeLists[layoutIndex][shapeIndex][2] = (short) readUByte();
                        shapeLists[layoutIndex][shapeIndex][3] = (short) readUByte();
                    } else if (shapeType == 1) {
                        shapeLists[layoutIndex][shapeIndex] = new short[5];
                        shapeLists[layoutIndex][shapeIndex][0] = shapeType;
                        shapeLists[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                    } else if (shapeType == 2) {
                        shapeLists[layoutIndex][shapeIndex] = new short[7];
                        shapeLists[layoutIndex][shapeIndex][0] = shapeType;
                        shapeLists[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][5] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][6] = (short) readUShortLe();
                    } else if (shapeType == 3) {
                        shapeLists[layoutIndex][shapeIndex] = new short[5];
                        shapeLists[layoutIndex][shapeIndex][0] = shapeType;
                        shapeLists[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                    } else if (shapeType == 4) {
                        shapeLists[layoutIndex][shapeIndex] = new short[3];
                        shapeLists[layoutIndex][shapeIndex][0] = shapeType;
                        shapeLists[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        shapeLists[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                    }
                }
            }

            // This table must be read before the segments below, which index into it.
            objectPointCount = (short) readUShortLe();
            pointObjectIds = new byte[objectPointCount];
            itemOffsets = new short[objectPointCount];
            for (int i = 0; i < objectPointCount; i++) {
                pointObjectIds[i] = (byte) readUByte();
                itemOffsets[i] = (short) readUShortLe();
            }

            // There is one segment per entry of segmentBends; both use segmentCount.
            segmentFlags = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                short segment = (short) readUShortLe();
                // segments of type 0x6000 refer to an object point; some are dropped by mode and object kind
                if ((segment & 0xF000) == 0x6000) {
                    // The low 11 bits index the point table, and the id is masked to an unsigned
                    // object index. That object must have a second triple, because its third byte
                    // is read as the kind. carState must already be set.
                    int objectIndex = pointObjectIds[segment & 0x7FF] & 0xFF;
                    byte kind = objectExtras[objectIndex][2];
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
            // loadObjectFrames.
            cachedMapTiles = new Image[5 + objectCount][][];
            framePixels = new int[5 + objectCount][][];
            frameWidths = new int[5 + objectCount][];
            frameHeights = new int[5 + objectCount][];
            frameOffsetX = new int[5 + objectCount][];
            frameOffsetY = new int[5 + objectCount][];
            sequenceStarts = new int[5 + objectCount][];

            raceRowCount = (byte) readUByte();
            // Two more rows are allocated than the file describes. They stay all zero.
            Animation.raceTable = new int[raceRowCount + 2][];
            for (int i = 0; i < raceRowCount + 2; i++) {
                Animation.raceTable[i] = new int[7];
            }
            for (int i = 0; i < raceRowCount; i++) {
                // The file order is [0], [1], [2], [5], [3]. [4] starts as a copy of [5], and [6]
                // starts at -1.
                Animation.raceTable[i][0] = readUByte();
                Animation.raceTable[i][1] = readUShortLe();
                Animation.raceTable[i][2] = readUByte();
                Animation.raceTable[i][5] = readUByte();
                Animation.raceTable[i][3] = readUShortLe();
                Animation.raceTable[i][4] = Animation.raceTable[i][5];
                Animation.raceTable[i][6] = -1;
                // This turns a percentage into a value out of 256: 50 becomes 12800/100 = 128. [2]
                // is scaled by 1000, so 3 becomes 3000.
                Animation.raceTable[i][0] = (short) ((Animation.raceTable[i][0] << 8) / 100);
                Animation.raceTable[i][2] *= 1000;
            }

            cameraHeightTable = new int[3];
            cameraHeightTable[0] = 76800;
            cameraHeightTable[1] = 69120;
            cameraHeightTable[2] = 64000;
            cameraScaleTable = new int[3];
            cameraScaleTable[0] = 32768;
            cameraScaleTable[1] = 29184;
            cameraScaleTable[2] = 26880;
            cameraShiftTable = new int[3];
            cameraShiftTable[0] = 0;
            cameraShiftTable[1] = 2560;
            cameraShiftTable[2] = 5120;
            countdownStarted = false;
            crashed = false;
        } catch (Exception e) {}
        // Any read failure ends parsing silently. Fields after the failing point keep their
        // previous values. The stream is released either way.
        releaseStream();
    }

    /**
     * When skipBuild is true this builds each referenced frame, copies it into the object's slot
     * and then clears the shared frames. objectSprites is null afterwards, so it must be reloaded
     * before another call.
     */
    private static void loadObjectFrames(boolean build) {
        // The same one-element array is reused for every loadFrames call.
        int[] sequence = new int[1];
        if (build) {
            for (int t = 0; t < objectSprites.length; t++) {
                if (objectSprites[t] != null) {
                    int set = objectSprites[t][1];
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
        for (int t = 0; t < objectSprites.length; t++) {
            if (objectSprites[t] != null) {
                byte anim = objectSprites[t][0];
                byte set = objectSprites[t][1];
                byte seq = objectSprites[t][2];
                if (build) {
                    sequence[0] = seq;
                    loadFrames(5 + t, anim, set, sequence);
                } else {
                    requestFrameSet(set, true, -1);
                    requestAnim(anim, null);
                }
                // The second triple is used only when bit 1 of the object's button byte is set,
                // and is registered only when build is false.
                if ((objectFlags[t] & 2) != 0 && objectExtras[t] != null) {
                    anim = objectExtras[t][0];
                    set = objectExtras[t][1];
                    if (anim >= 0 && !build) {
                        requestFrameSet(set, false, 0);
                        requestAnim(anim, null);
                    }
                }
            }
        }
        if (build == true) {
            for (int t = 0; t < objectSprites.length; t++) {
                if (objectSprites[t] != null) {
                    int set = objectSprites[t][1];
                    if (frameImages[set][0] != null) {
                        clearFrames(set);
                    }
                    objectSprites[t] = null;
                }
            }
            objectSprites = null;
        }
        System.gc();
    }

    private static void loadRoadImages()
    {
        minRoadImageWidth = 4;
        maxRoadImageWidth = 512;
        roadImages = new Image[2][1024];
        roadRowHeight = 1;
        byte[][] bitmaps = new byte[2][];
        expandRoadBitmaps(bitmaps, roadBitmaps);

        // minRoadImageWidth 4 to maxRoadImageWidth 512 in steps of 2 gives 255 images per pass, which fits the 1024
        // slots of each roadImages row.
        buildScaledImages(bitmaps, roadImages, maxRoadImageWidth, minRoadImageWidth, roadRowHeight, groundColor, groundFarColor, levelParams[5], levelParams[4], levelParams[3]);

        // The sources are dropped before System.gc so their memory can be reclaimed. Because
        // roadBitmaps and levelParams end up null, this can run only once per load of them.
        roadBitmaps[1] = null;
        roadBitmaps[0] = null;
        roadBitmaps = null;
        bitmaps[1] = null;
        bitmaps[0] = null;
        levelParams = null;
        System.gc();
    }

    // Widens every image row to twice its width and mirrors the left half into the right half.
    private static void expandRoadBitmaps(byte[][] dest, byte[][] data)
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
    public static int fixedMul(int i, int j)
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
        if (i > HALF_PI && i <= PI)
            i = PI - i;
        else if (i > PI && i <= PI + HALF_PI)
        {
            i -= PI;
            sign = -1;
        }
        else if (i > PI + HALF_PI)
        {
            // Past 3π/2, 2π - i is negative. The odd polynomial then gives a negative sine, and
            // the sign flips it back, which is why table angles just over 2π come out right.
            i = (PI << 1) - i;
            sign = -1;
        }

        // -10882 and 498 are 16.16 coefficients near -1/6 and 1/120. For i = HALF_PI this
        // returns 65527 against an exact 65536.
        int i2 = fixedMul(i, i);
        int i3 = fixedMul(498, i2);
        int i1 = fixedMul(i3 - 10882, i2);
        i1 = fixedMul(i1 + 65536, i);
        return sign * i1;
    }

    private static void initSinTable()
    {
        try
        {
            sinTable = new short[5120];
            for (int i = 0; i < 5120; i++)
                sinTable[i] = (short) ((computeSin(i * PI * 2 / 4096) >> 4) / 2);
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
        return sinTable[1024 + ((i * 0x1000) >> 8) & 0xfff] << 1;
    }

    public static final int sinAt(int i)
    {
        // No mask here, so the argument must stay within 0..319 (index i * 16 < 5120). sinAt(64)
        // reads entry 1024, a quarter turn, and returns about 4096, which is 1.0.
        return sinTable[(i * 0x1000) >> 8] << 1;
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
        fillClippedRect(0, top + 1 + rowHeight * cursor - fontMetrics[0][1] / 2, 208, fontMetrics[0][1] + 2 - 1);
        drawImage(frameImages[3][0], x, top + 1 + rowHeight * cursor - fontMetrics[0][1] / 2, 20);
        drawImage(frameImages[3][0], x, top + 1 + rowHeight * cursor + fontMetrics[0][1] / 2, 20);
        if (showCursor)
        {
            uiSprite.anim = sprites[3];
            uiSprite.setFrame(1);
            uiSprite.draw(x, top + 1 + rowHeight * cursor);
        }
    }

    private static void drawMenuRowTall(int x, int top, int rowHeight, boolean showCursor)
    {
        screenGraphics.setColor(0);
        fillClippedRect(0, top + 1 - 1 + rowHeight * cursor - fontMetrics[0][1] / 2, 208, fontMetrics[0][1] + 2 - 1 + 2);
        drawImage(frameImages[3][0], x, top + 1 - 1 + rowHeight * cursor - fontMetrics[0][1] / 2, 20);
        drawImage(frameImages[3][0], x, top + 1 + 1 + rowHeight * cursor + fontMetrics[0][1] / 2, 20);
        if (showCursor)
        {
            uiSprite.anim = sprites[3];
            uiSprite.setFrame(1);
            uiSprite.draw(x, top + 1 + rowHeight * cursor);
        }
    }

    private static void drawSelectionBox(int top, int rowHeight)
    {
        screenGraphics.setColor(0);
        screenGraphics.drawRect(30, top + 1 + rowHeight * cursor - fontMetrics[0][1] / 2 - 1, 148, fontMetrics[0][1] + 2);
        screenGraphics.setColor(2043745);
        screenGraphics.fillRect(31, top + 2 + rowHeight * cursor - fontMetrics[0][1] / 2 - 1, 147, fontMetrics[0][1] - 1 + 2);
    }

    // Draws the left and right soft key labels; -1 leaves a side empty.
    private static void drawSoftKeys(int left, int right)
    {
        uiSprite.anim = sprites[3];
        glyphFont.anim = sprites[1];
        glyphFont.paletteIndex = 0;
        if (left != -1)
        {
            uiSprite.setFrame(2);
            uiSprite.draw(0, 204);
            drawTextLines(textData[left], 1, 8, 202, 36);
        }
        if (right != -1)
        {
            uiSprite.setFrame(3);
            uiSprite.draw(208, 204);
            drawTextLines(textData[right], 1, 199, 202, 40);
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
            if (keyStates[i] < 0)
                return true;
        }
        return false;
    }

    private static void clearKeys()
    {
        for (int i = 1; i < 15; i++)
            keyStates[i] = 0;
    }

    // Moves the menu selection; returns 1 on select, -1 on back and 0 otherwise.
    private static int handleMenuKeys(int itemCount, int soundMask)
    {
        // Up has priority over down, and both wrap around.
        if (keyStates[1] < 0)
        {
            cursor = cursor == 0 ? itemCount - 1 : cursor - 1;
            queueTrack(4, 1);
            return 0;
        }
        if (keyStates[2] < 0)
        {
            cursor = cursor == itemCount - 1 ? 0 : cursor + 1;
            queueTrack(4, 1);
            return 0;
        }
        // Key 7 or 8 selects. Key 9 backs out only when neither is pressed. Bit 0 of soundMask
        // sounds on select, bit 1 on back.
        if (keyStates[7] >= 0 && keyStates[8] >= 0)
        {
            if (keyStates[9] < 0)
            {
                if ((soundMask & 2) != 0)
                    queueTrack(3, 1);
                return -1;
            }
            return 0;
        }
        if ((soundMask & 1) != 0)
            queueTrack(3, 1);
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
        cursorStack[pageIndex] = cursor;
        images = null;
        slideBack = false;
        cursor = 0;
        subCursor = 0;
        pageIndex++;
        screenStack[pageIndex] = screenState;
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
        slideBack = true;
        cursor = 0;
        subCursor = 0;
        // This depth's value is cleared before moving up, then the parent's value and selection
        // are restored.
        screenStack[pageIndex] = 0;
        pageIndex--;
        screenState = screenStack[pageIndex];
        cursor = cursorStack[pageIndex];
        System.gc();
    }

    // Horizontal offset of a menu row while the menu slides in.
    private static int rowSlideOffset(int row)
    {
        if (slideBack)
        {
            int shift = -row + (transitionFrames - 1);
            if (shift < 0)
                shift = 0;
            return -shift * 20;
        }
        // Rows from index 5 - (transitionFrames - 1) onward are shifted 20 px per step. Row 3 at
        // transitionFrames 3 is shifted 20.
        int shift = row - 5 + (transitionFrames - 1);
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
            if ((partChoices[car] & 1 << bit) != 0)
                carState[4 + bit / 4] = bit % 4;
        }
    }

    private static void storePartChoices()
    {
        int car = carState[0];
        for (int slot = 0; slot < 8; slot++)
        {
            int choice = carState[4 + slot];
            partChoices[car] &= ~(15 << slot * 4);
            // choice must be 0..3, or the bit lands in the next slot. Slot 2 with choice 3 sets
            // bit 11.
            partChoices[car] |= 1 << slot * 4 + choice;
        }
    }

    private static void applyCarParts()
    {
        int car = carState[0];
        for (int idx = 0; idx < carFrameSets[car].length; idx++)
        {
            if (idx == 0)
            {
                int variant;
                if (car >= unlockedCars)
                    variant = carShopData[car][0][6];
                else
                    variant = carState[4];
                buildFrameInPlace(carFrameSets[car][idx], variant, 1);
            }
            else if (idx == 1)
            {
                buildFrameInPlace(carFrameSets[car][idx], 0, 1);
            }
            else if (idx == 2 && carState[7] != 0)
            {
                buildFrameInPlace(carFrameSets[car][idx], carState[7] - 1, 1);
            }
            else if (idx == 3 && carState[6] != 0)
            {
                buildFrameInPlace(carFrameSets[car][idx], carState[6] - 1, 1);
            }
        }
    }

    private static void buildCarInfo(int car)
    {
        int speedBonus = 0;
        int powerBonus = 0;
        int accelBonus = 0;
        int weightBonus = 0;
        if (car < unlockedCars)
        {
            for (int slot = 1; slot < 8; slot++)
            {
                int choice = carState[4 + slot];
                // Part rows 1..32 hold 8 slots of 4 choices each. Slot 0 is skipped here and
                // handled by applyCarParts.
                int modifier = carShopData[carState[0]][slot * 4 + 1 + choice][2];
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
            int speed = carShopData[car][0][0] + carShopData[car][0][0] * speedBonus / 100;
            int power = carShopData[car][0][3] + carShopData[car][0][3] * powerBonus / 100;
            int accel = carShopData[car][0][4] + carShopData[car][0][4] * accelBonus / 100;
            int weight = carShopData[car][0][5] + carShopData[car][0][5] * weightBonus / 100;
            if (!metricUnits)
                speed = speed * 62139 / 100000;
            labels[0] = speed + (metricUnits ? " KM/H" : " MPH");
            labels[1] = typeLetters[carShopData[car][0][2]] + carShopData[car][0][1] + " " + power + " HP";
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
        uiSprite.anim = sprites[5 + view];
        uiSprite.setFrame(0);
        uiSprite.draw(x, y);
        if (carState[6] != 0)
        {
            uiSprite.setFrame(5);
            uiSprite.draw(x, y);
        }
        uiSprite.setFrame(2 + carState[5]);
        uiSprite.draw(x, y);
        if (carState[7] != 0)
        {
            uiSprite.setFrame(6);
            uiSprite.draw(x, y);
        }
    }

    // Unlocks everything whose score threshold has been reached and counts the new unlocks.
    private static void checkUnlocks()
    {
        int tier;
        // Each loop stops at the first threshold not reached, so the cost arrays must ascend. The
        // final count is the number of tiers reached.
        for (tier = 0; tier < 4 && money >= modeCosts[tier]; tier++)
        {
            if (tier >= unlockedModes)
                blinkingModes |= 1 << tier;
        }
        if (unlockedModes < tier)
        {
            // achievements 24..26 are overwritten with the count of new unlocks, while achievements[27]
            // accumulates.
            achievements[24] = tier - unlockedModes;
            unlockedModes = tier;
        }
        int engine;
        for (engine = 0; engine < 7 && money >= trackCosts[engine]; engine++)
        {
            if (engine >= unlockedTracks)
                blinkingTracks |= 1 << engine;
        }
        if (unlockedTracks < engine)
        {
            achievements[25] = engine - unlockedTracks;
            unlockedTracks = engine;
        }
        int cars;
        for (cars = 0; cars < 9 && money >= carCosts[cars]; cars++)
        {
            if (cars >= unlockedCars)
                blinkingCars |= 1 << cars;
        }
        if (unlockedCars < cars)
        {
            achievements[26] = cars - unlockedCars;
            unlockedCars = cars;
        }
        for (int car = 0; car < 9; car++)
        {
            for (int part = 0; part < 32; part++)
            {
                // 65535 marks a part that never unlocks here. Prices are in thousands and compared
                // strictly, so a price of 50 needs more than 50000.
                if (carShopData[car][1 + part][1] != 65535 && (unlockMasks[car] & 1 << part) == 0 && carShopData[car][1 + part][1] * 1000 < money)
                {
                    achievements[27]++;
                    unlockMasks[car] |= 1 << part;
                    blinkingOptions[car] |= 1 << part;
                }
            }
        }
    }

    private static void addScore(boolean penalize, int points, int bonus, int extra, int counterIndex, int eventIndex)
    {
        // boost doubles points. bonus and extra are added even under a penalty.
        int gained = points * (boost > 0 ? 2 : 1);
        meter += bonus;
        nitroProgress += extra;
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
     * Awards earnings for an event, then clamps meter and nitroLevel, then decides whether the
     * event's label (index event + 18) replaces the current message. Events without a case, such
     * as 7 and 17, still reach the clamp and message steps.
     */
    public static final void triggerEvent(int event) {
        int mode = carState[2];

        switch (event) {
            case 1:
                // Rate events accumulate frameTime and pay once it exceeds 1000, keeping the
                // remainder, so 1200 pays once and carries 200.
                corneringTime += frameTime;
                if (corneringTime > 1000) {
                    corneringTime -= 1000;
                    addScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                oncomingTime += frameTime;
                if (oncomingTime > 1000) {
                    oncomingTime -= 1000;
                    addScore(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addScore(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                // Only paid while the player is moving.
                if (player.speed > 0) {
                    fastDriveTime += frameTime;
                    if (fastDriveTime > 1000) {
                        fastDriveTime -= 1000;
                        addScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    slowDriveTime += frameTime;
                    if (slowDriveTime > 1000) {
                        slowDriveTime -= 1000;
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
                    snapshotBonus = (short) ((((player.speed - 10667) >> 8) * 10) + 50);
                    addScore(true, snapshotBonus, 5, 2, 19, -1);
                    queueTrack(18, 1);

                    takeSnapshot = true;
                    snapshotTimer = 4000;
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
                // From lap 2 on, event 26 returns before the clamp and message steps.
                if (lap >= 2) {
                    return;
                }
                break;
        }

        // The HUD bar maps 0..500 onto 68 pixels, so meter is capped at 500.
        if (meter > 500) {
            meter = 500;
        }
        if (nitroLevel >= 8) {
            nitroProgress = 0;
            nitroLevel = 8;
        } else if (nitroProgress >= 100) {
            nitroProgress /= 100;
            nitroLevel += nitroProgress;
            nitroProgress = 0;
            if (nitroLevel > 8) {
                nitroLevel = 8;
            }
        }

        // A label is considered when no message is live (messageTime <= 0), when its index exceeds the
        // current one, or while inTakedown. Events 1 to 5 only replace once messageTime is -3000 or below;
        // messageTime is then reset to 1000.
        if (event >= 1 && (messageTime <= 0 || event + 19 - 1 > messageLabel || inTakedown)) {
            if (event > 5 || messageTime <= -3000) {
                messageLabel = event + 19 - 1;
                messageTime = 1000;
            }
        }
    }

    /**
     * Starts the animated shrink of the level bar. If none is running, the current width becomes
     * the start: nitroLevel 2 with nitroProgress 40 gives 14 + 15 + 6 = 35. barTarget is the width for the
     * lowered level, and drawHud interpolates between them while levelDropTimer counts down
     * from 4000.
     */
    public static final void startLevelDrop() {
        if (levelDropTimer <= 0) {
            if (nitroLevel > 0) {
                barDropStart = 14 + (nitroLevel - 1) * 15;
                barDropStart += nitroProgress * 15 / 100;
            } else {
                barDropStart = nitroProgress * 14 / 100;
            }
            barDropWidth = barDropStart;
        }

        levelDropTimer = 4000;
        nitroLevel--;
        if (nitroLevel > 0) {
            barTarget = 14 + (nitroLevel - 1) * 15;
            return;
        }
        barTarget = 0;
    }

    /**
     * Places a 30-wide highlight span at the current bar width; from 119 on it collapses to zero
     * width.
     */
    public static final void startBarHighlight() {
        takedownTimer = 1800;
        if (barDropWidth != 0) {
            highlightStart = barDropWidth;
            highlightEnd = barDropWidth + 30;
        } else {
            highlightStart = barTarget;
            highlightEnd = barTarget + 30;
        }

        if (highlightStart < 119) {
            highlightEnd = highlightStart + 30;
        } else {
            highlightEnd = highlightStart;
        }
    }

    /**
     * Repaints the HUD incrementally: shownLevel, barTarget, shownDistance, shownBalance, shownPlace,
     * shownRacerCount and shownPoints hold what is on screen, and only differences are painted unless
     * redrawAll asks for everything.
     */
    private static void drawHud() {
        if (crashed) {
            return;
        }

        // Only one HUD element is refreshed per frame, chosen by the blink counter.
        int blink = blinkTimer % 6;
        // When the message label changed this frame, blink is -1, so no staggered field is redrawn
        // and none of their snapshots move.
        if (messageLabel != shownMessage) {
            blink = -1;
        }

        int mode = carState[2];
        uiSprite.anim = sprites[29];
        setClip(0, 180, 208, 24);

        int activeCount = 0;
        for (int i = 0; i < raceRowCount; i++) {
            if (Animation.raceTable[i][4] > 0) {
                activeCount++;
            }
        }

        int newBar;
        if (levelDropTimer > 0) {
            // Runs from barDropStart at 4000 to barTarget at 0; 35 to 29 gives 32 at 2000. A shrink
            // is painted by drawing the background sequence over the lost span.
            newBar = barTarget + (barDropStart - barTarget) * levelDropTimer / 4000;

            int delta = newBar - barDropWidth;
            if (delta < 0) {
                setClip(20 + newBar, 190, delta * -1, 14);
                uiSprite.startSequence(2);
                uiSprite.draw(92, 102);
            }
            barDropWidth = newBar;
        } else if (barDropWidth != 0) {
            if (nitroLevel > 0) {
                barTarget = 14 + (nitroLevel - 1) * 15;
                barTarget += nitroProgress * 15 / 100;
            } else {
                barTarget = nitroProgress * 14 / 100;
            }

            uiSprite.startSequence(2);
            uiSprite.draw(92, 102);
            screenGraphics.setColor(highlightColor);
            fillClippedRect(5, 193, 12, 10);
            uiSprite.startSequence(5 + nitroLevel);
            uiSprite.draw(92, 102);

            if (shownLevel < nitroLevel) {
                levelUpSprite.startSequence(3);
            }
            shownLevel = nitroLevel;

            if (barTarget > 0) {
                setClip(20, 190, barTarget, 14);
                uiSprite.startSequence(4);
                uiSprite.draw(92, 102);
            }

            barDropWidth = 0;
        }

        setClip(0, 180, 208, 24);

        if (!levelUpSprite.finished) {
            levelUpSprite.draw(92, 102);
        }

        if (redrawAll) {
            if (metricUnits) {
                uiSprite.startSequence(1);
            } else {
                uiSprite.startSequence(0);
            }
            uiSprite.draw(101, 104);
            uiSprite.startSequence(38);
            uiSprite.draw(120, 102);
            uiSprite.startSequence(2);
            uiSprite.draw(92, 102);

            if (barDropWidth != 0) {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                uiSprite.startSequence(5 + shownLevel);
                uiSprite.draw(92, 102);
                shownLevel = nitroLevel;

                setClip(20, 190, barDropWidth, 14);
                uiSprite.startSequence(4);
                uiSprite.draw(92, 102);
            } else {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                uiSprite.startSequence(5 + nitroLevel);
                uiSprite.draw(92, 102);

                shownLevel = nitroLevel;

                if (nitroLevel > 0) {
                    barTarget = 14 + (nitroLevel - 1) * 15;
                    barTarget += nitroProgress * 15 / 100;
                } else {
                    barTarget = nitroProgress * 14 / 100;
                }

                if (barTarget != 0) {
                    setClip(20, 190, barTarget, 14);
                    uiSprite.startSequence(4);
                    uiSprite.draw(92, 102);
                }
            }

            if (mode == 1) {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(skyColor);
                fillClippedRect(126, 0, 64, fontMetrics[0][1]);

                String text = new String(textData[50]);
                text = new StringBuffer().append(text).append(" ").append(new Integer(betRewards[carState[3]]).toString())
                        .append("$").toString();
                drawText(text, 0, 190, 0 + fontMetrics[0][1], 40);
            } else {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(skyColor);
                fillClippedRect(138, -4, 51, 14);
                writeNumberField(balance, 0, 189, -4, 24, 2);
            }

            setClip(0, 0, 208, 34);
            uiSprite.startSequence(29 + racePlace);
            uiSprite.draw(104, 101);

            setClip(0, 0, 208, 34);
            uiSprite.startSequence(28);
            uiSprite.draw(104, 101);

            setClip(0, 0, 208, 34);
            uiSprite.startSequence(18 + activeCount);
            uiSprite.draw(104, 101);

            if (mode != 1 && mode != 3) {
                uiSprite.startSequence(15);
                uiSprite.draw(104, 101);

                // meter 250 fills 34 of the 68 pixels starting at x 123.
                int fillWidth = (meter * 68) / 500;
                if (fillWidth > 0) {
                    setClip(123, 0, fillWidth, 34);
                    uiSprite.startSequence(16);
                    uiSprite.draw(104, 101);
                }
            }

            if (mode == 2) {
                setClip(0, 0, 208, 34);
                drawText(new StringBuffer().append(racePoints).append(" PTS").toString(), 0, 205, 32, 40);
            }
        } else {
            if (shownLevel != nitroLevel && (levelDropTimer <= 0 || nitroLevel < shownLevel)) {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                uiSprite.startSequence(5 + nitroLevel);
                uiSprite.draw(92, 102);

                if (shownLevel < nitroLevel) {
                    levelUpSprite.startSequence(3);
                }
                shownLevel = nitroLevel;
            }

            if (levelDropTimer <= 0) {
                if (nitroLevel > 0) {
                    newBar = 14 + (nitroLevel - 1) * 15;
                    newBar += nitroProgress * 15 / 100;
                } else {
                    newBar = nitroProgress * 14 / 100;
                }

                // Compares with the width last painted so only the changed span is redrawn.
                int delta = newBar - barTarget;
                if (delta > 0) {
                    setClip(20 + barTarget, 190, delta, 14);
                    uiSprite.startSequence(4);
                    uiSprite.draw(92, 102);
                } else if (delta < 0) {
                    setClip(20 + newBar, 190, delta * -1, 14);
                    uiSprite.startSequence(2);
                    uiSprite.draw(92, 102);
                }
                barTarget = newBar;
            }

            setClip(0, 0, 208, 146);

            if (mode != 1 && balance != shownBalance && blink == 3) {
                screenGraphics.setColor(skyColor);
                fillClippedRect(138, -4, 51, 14);
                writeNumberField(balance, 0, 189, -4, 24, 2);
            }

            if (shownPlace != racePlace && blink == 4) {
                screenGraphics.setColor(skyColor);
                fillClippedRect(18, 1, 27, 18);
                uiSprite.startSequence(29 + racePlace);
                uiSprite.draw(104, 101);
            }

            if (activeCount != shownRacerCount && blink == 5) {
                screenGraphics.setColor(skyColor);
                fillClippedRect(59, 1, 12, 9);
                uiSprite.startSequence(18 + activeCount);
                uiSprite.draw(104, 101);
            }

            if (mode != 1 && mode != 3 && shownDistance != meter && blink == 0) {
                // Same 68-pixel scale as the full redraw; growth paints the gained span with the
                // fill sequence, a drop repaints the lost span with the empty one.
                int oldX = shownDistance * 68 / 500 + 123;
                int newX = meter * 68 / 500 + 123;

                if (shownDistance < meter && newX - oldX > 0) {
                    setClip(oldX, 0, newX - oldX, 34);
                    uiSprite.startSequence(16);
                    uiSprite.draw(104, 101);
                }

                if (shownDistance != meter && oldX - newX > 0) {
                    setClip(newX, 0, oldX - newX, 34);
                    screenGraphics.setColor(skyColor);
                    fillClippedRect(123, 8, 15, 11);
                    fillClippedRect(138, 10, 53, 9);
                    uiSprite.startSequence(15);
                    uiSprite.draw(104, 101);
                }
            }
        }

        if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
            if (messageLabel != shownMessage) {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(skyColor);
                if (mode == 2) {
                    fillClippedRect(0, 21, 168, 14);
                } else {
                    fillClippedRect(0, 21, 208, 14);
                }

                if (messageTime > 0) {
                    if (messageLabel >= 19) {
                        if (mode == 2) {
                            drawTextLines(textData[messageLabel], 0, 84, 22, 17);
                        } else {
                            String label = new String(textData[messageLabel]);

                            if (mode == 1 && messageLabel == 44) {
                                // The prize is the remaining distance times 10, plus 9 percent
                                // outside the intro: segmentCount 300, position 250 and rivalHeadStart 0
                                // give 500, or 545.
                                int points = (segmentCount - player.column + rivalHeadStart) * 1000;
                                int prize = points / 100;
                                if (!metricUnits) {
                                    prize = (prize * 109) / 100;
                                }

                                String prizeText = new StringBuffer().append(label).append(" ").append(prize).toString();
                                if (metricUnits) {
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
                    messageLabel = 18;
                }
            }
        }

        if (mode == 2 && racePoints != shownPoints) {
            setClip(0, 0, 208, 34);
            screenGraphics.setColor(skyColor);
            fillClippedRect(165, 22, 40, 9);
            drawText(new StringBuffer().append(racePoints).append(" PTS").toString(), 0, 205, 32, 40);
        }

        // The speed, in the units of the options, at the right of the bottom strip.
        setClip(0, 180, 208, 24);
        screenGraphics.setColor(skyColor);
        fillClippedRect(144, 188, 62, 14);
        drawNumber(toDisplaySpeed(player.speed), 0, 205, 201, 40);

        // Recording the label here makes the clear and draw above happen once per change.
        shownMessage = messageLabel;

        if (blink == 0) {
            shownDistance = meter;
        }

        if (blink == 3) {
            shownBalance = balance;
        }

        if (blink == 4) {
            shownPlace = racePlace;
        }

        if (blink == 5) {
            shownRacerCount = activeCount;
        }

        // Until a blink-5 frame records it, the points text is redrawn on every frame where it
        // differs.
        if (blink == 5) {
            shownPoints = racePoints;
        }
    }

    /**
     * Kind 3 scores 1; kind 1 scores 2 when its tier (entity column 6 plus 1) is 1 to 3, else 1;
     * other kinds score nothing.
     */
    public static final void countPoint(Animation animation) {
        if (animation.kind == 3) {
            racePoints++;
            return;
        }
        if (animation.kind == 1) {
            int tier = Animation.raceTable[animation.tableRow][6] + 1;
            if (tier < 1 || tier > 3) {
                racePoints++;
                return;
            }

            racePoints += 2;
        }
    }

    /**
     * Maps a contact to an event by the other animation's status, kind and closingSpeed; in mode 3 an
     * other with tableRow 0 yields the negative-amount events 27 and 24.
     */
    public static final void onEvent(Animation animation, Animation other) {
        int mode = carState[2];

        if (animation.kind == 0) {
            if (other.remainingEnergy() > 0) {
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
                        if (other.tableRow == 0) {
                            triggerEvent(27);
                            return;
                        }
                        triggerEvent(22);
                        return;
                    }

                    if (other.variant == 1) {
                        if (nextSpawnBlock < 800) {
                            triggerEvent(12);
                            return;
                        }

                        triggerEvent(11);
                        return;
                    }

                    if (other.closingSpeed < 1400) {
                        triggerEvent(13);
                        return;
                    }

                    triggerEvent(14);
                    return;
                }

                if (other.kind == 3) {
                    if (other.closingSpeed < 1400) {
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
                if (other.tableRow == 0) {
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
                        enemyTimer += step;
                        if (enemyTimer >= 5000) {
                            Animation.spawnEnemy();
                            enemyTimer = 0;
                        }
                    }
                }

                if (variant == 1 || variant == 2) {
                    if (!hazard.active) {
                        hazardTimer += step;
                        if (hazardTimer >= 5000) {
                            Animation.spawnHazard();
                            hazardTimer = 0;
                        }
                    }
                }
            }

            if (lap == 2 && player.column == 3 && !rivals[0].active) {
                if (rivalHeadStart < segmentCount) {
                    Animation.raceTable[0][0] = 243;
                    Animation.raceTable[0][1] = 0;
                    Animation.raceTable[0][2] = 300000;
                    Animation.raceTable[0][3] = 150;
                    Animation.raceTable[0][5] = 130;
                    Animation.raceTable[0][4] = 130;

                    // Multiplying before dividing keeps the 50 percent raise to one truncation,
                    // e.g. 7 becomes 10.
                    rivals[0].stats[4] *= 150;
                    rivals[0].stats[4] /= 100;
                    rivals[0].tableRow = 0;
                    rivals[0].active = true;
                    rivals[0].moveTo(player.column, player.depth, rivalHeadStart * 1000);
                    rivals[0].mode = 3;
                    rivals[0].speed = player.speed;
                    rivals[0].activate();
                }
            }

            // Also set on frames where the spawn above is skipped because rivalHeadStart has reached
            // segmentCount.
            if (lap >= 2 && !rivals[0].active) {
                endFlag = true;
            }

            if (player.column % 50 == 0 || player.column == 1) {
                if (player.column != 0 && lap < 2 && player.speed != 0 && messageLabel != 38 && messageLabel != 39 && messageLabel != 44) {
                    triggerEvent(26);
                }
            }
            return;
        }

        if (carState[2] == 0 || carState[2] == 2) {
            // If meter went back, the baseline follows so the thresholds can be crossed again.
            if (lastDistance > meter) {
                lastDistance = meter;
            }

            if (meter >= 190 && meter < 345) {
                // The bonuses at 190 and 345 are granted only on the frame meter crosses them.
                if (lastDistance < 190) {
                    Animation.spawnEnemy();
                }
            } else if (meter >= 345 && meter < 420) {
                if (lastDistance < 345) {
                    Animation.spawnHazard();
                }
            } else if (meter >= 420 && meter < 500) {
                if (lastDistance > 420 && hazardTimer < 5000) {
                    hazardTimer += step;
                } else if (player.column <= segmentCount - 20 || lap < lapCount) {
                    Animation.removeHazard();
                    hazardTimer = 0;
                }
            } else if (meter >= 500) {
                // From 500 on, enemyTimer pays every 10000 of step while enemy is inactive and is held
                // at 0 while it is active.
                if (enemy.active) {
                    enemyTimer = 0;
                } else if (enemyTimer >= 10000) {
                    Animation.spawnEnemy();
                    enemyTimer = 0;
                } else {
                    enemyTimer += step;
                }

                Animation.spawnHazard();
            }

            lastDistance = meter;
        }
    }

    /**
     * Does nothing when no resource is open. Close errors are ignored; streamPosition -1 then forces
     * openResource to reopen even for the same name.
     */
    public static final void releaseStream() {
        if (openResourceName != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
            }

            streamPosition = -1;
            openResourceName = null;
            System.gc();
        }
    }

    // Resource pack header: 16-bit entry count, then one 32-bit little-endian offset per entry.
    public static final boolean openResource(String resourceName) {
        // Reuse is by reference: only the same String object with a stream still open skips the
        // reopen.
        if (resourceName == openResourceName && streamPosition != -1) {
            return true;
        }

        releaseStream();

        // This 1024-byte buffer is shared by skipBytes and backward seeks, whose chunk size
        // matches it.
        if (readBuffer == null) {
            readBuffer = new byte[1024];
        }

        openResourceName = resourceName;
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
            // From here streamPosition must equal the bytes consumed, and every read below keeps it
            // in step.
            streamPosition = dataStart;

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
            if (start >= streamPosition) {
                skipBytes(start - streamPosition);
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

            resourceStream = GameCanvas.class.getResourceAsStream(openResourceName);
            // The target is recorded before the skip because these reads bypass skipBytes and its
            // counting.
            streamPosition = start;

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
        streamPosition += length;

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

        streamPosition += length;

        return read;
    }

    public static final int readUByte() {
        try {
            streamPosition++;
            // At end of stream read() gives -1, which the mask turns into 255.
            return resourceStream.read() & 255;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int readByteRaw() {
        try {
            streamPosition++;
            // Unlike readUByte, this passes -1 through at end of stream.
            return resourceStream.read();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final short readShort() {
        try {
            streamPosition += 2;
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
            streamPosition += 2;
            return (resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static void skipBytes(int length) {
        try {
            // The counter moves by the full length up front, even if a read below throws.
            streamPosition += length;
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

    private static void loadMusic(int ignored) {
        MusicPlayer.initMusic();
    }

    private static void prefetchTrack(int track) {
        MusicPlayer.prefetchTrack(track);
    }

    /**
     * Posts the request through MusicPlayer's shared fields and yields so another thread can act
     * on it.
     */
    public static final void queueTrack(int track, int loopCount) {
        MusicPlayer.pendingTrack = track;
        MusicPlayer.pendingLoopCount = loopCount;
        MusicPlayer.playPending = true;
        Thread.yield();
    }

    private static boolean isTrackPlaying(int track) {
        return MusicPlayer.isPlaying(track);
    }

    private static boolean isMusicPlaying() {
        return MusicPlayer.isCurrentPlaying();
    }

    private static void releaseTrack() {
        MusicPlayer.releaseCurrentTrack();
    }

    private static int currentTrack() {
        return MusicPlayer.currentTrack;
    }

    private static void drawNumber(int value, int font, int x, int y, int anchor) {
        writeNumberField(value, font, x, y, anchor, 0);
    }

    private static void writeNumberField(int n, int font, int x, int y, int anchor, int unitLength) {
        int i;
        // 数字右对齐写入，高位不足处补空格，末尾留出 unitLength 个字符给单位
        for (i = 0; i < numberBuffer.length - unitLength; i++) {
            if (n > 0) {
                numberBuffer[(numberBuffer.length - (i + 1)) - unitLength] = (byte) ((n % 10) + 48);
            } else if (i == 0) {
                numberBuffer[(numberBuffer.length - (i + 1)) - unitLength] = 48;
            } else {
                numberBuffer[(numberBuffer.length - (i + 1)) - unitLength] = 32;
            }
            n /= 10;
        }
        // numberBuffer is shared, so any unitLength other than 0, 2 or 4 leaves the unit cells as the
        // previous call wrote them.
        if (unitLength == 2) {
            // " $"
            numberBuffer[numberBuffer.length - unitLength] = 32;
            numberBuffer[(numberBuffer.length - unitLength) + 1] = 36;
        } else if (unitLength == 4) {
            if (metricUnits) {
                // "KM/H"
                numberBuffer[numberBuffer.length - unitLength] = 75;
                numberBuffer[(numberBuffer.length - unitLength) + 1] = 77;
                numberBuffer[(numberBuffer.length - unitLength) + 2] = 47;
                numberBuffer[(numberBuffer.length - unitLength) + 3] = 72;
            } else {
                // " MPH"
                numberBuffer[numberBuffer.length - unitLength] = 32;
                numberBuffer[(numberBuffer.length - unitLength) + 1] = 77;
                numberBuffer[(numberBuffer.length - unitLength) + 2] = 80;
                numberBuffer[(numberBuffer.length - unitLength) + 3] = 72;
            }
        }
        drawTextLines(numberBuffer, font, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than maxWidth and at most maxHeight / line height lines.
     * Returns the bytes with newlines inserted and no trailing newline. Spaces measure
     * fontMetrics[2] each; glyphs measure fontMetrics[0] plus the frame's frameWidth.
     */
    private static byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
        short[] glyphFrames = glyphIndex[font];
        short[] metrics = fontMetrics[font];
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
                        glyphFont.measureFrame(glyphFrames[text[scanPos] & 255]);
                        wordWidth += glyphFont.frameWidth + metrics[0];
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
        short[] metrics = fontMetrics[font];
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
                        glyphFont.measureFrame(glyphFrames[ch]);
                        totalWidth += metrics[0] + glyphFont.frameWidth;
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
                        glyphFont.measureFrame(glyphFrames[nextCh]);
                        lineWidth += metrics[0] + glyphFont.frameWidth;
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
                glyphFont.measureFrame(glyphFrames[ch]);
                glyphFont.draw(startX, startY);
                startX += metrics[0] + glyphFont.frameWidth;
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
        short[] metrics = fontMetrics[font];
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
                    glyphFont.measureFrame(glyphFrames[ch]);
                    lineWidth += metrics[0] + glyphFont.frameWidth;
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
    private static void projectRoad() {
        int trackSegment = cameraSegment;
        // cameraSegmentOffset is the 0..999 position inside the segment, so only the part of the bend not yet
        // run is applied. Bend 40 at cameraSegmentOffset 250 gives 30.
        int bendLeft = (segmentBends[trackSegment] * (1000 - cameraSegmentOffset)) / 1000;
        int heading = bendLeft + 360;
        if (takeSnapshot) {
            heading -= 40;
        }
        while (heading < 0) {
            heading += 1440;
        }
        while (heading >= 1440) {
            heading -= 1440;
        }
        // slope is taken per segment from segmentHills relative to the player's cameraHill. heading
        // instead accumulates bends.
        int slope = segmentHills[trackSegment] - cameraHill;
        while (slope < 0) {
            slope += 1440;
        }
        while (slope >= 1440) {
            slope -= 1440;
        }
        int segmentX = -cameraPosY;
        int segmentDepth = -cameraSegmentOffset;
        int segmentHeight = inTakedown ? (-cameraHeight) + 100 : -cameraHeight;
        firstColumn = trackSegment;
        columnCount = 0;
        for (int idx = 0; idx < 20; idx++) {
            columnSpriteCounts[idx] = 0;
            // Angles wrap at 1440, and (angle << 12) / 1440 maps 0..1439 to 0..4095. The +360
            // offsets reach 1799, index 5117, so sinTable must hold at least 5118 entries.
            int stepX = ((sinTable[((heading + 360) << 12) / 1440] * 2) * 1000) >> 12;
            int stepDepth = ((((sinTable[(heading << 12) / 1440] * 2) * (sinTable[((slope + 360) << 12) / 1440] * 2)) >> 12) * 1000) >> 12;
            int stepHeight = ((sinTable[(slope << 12) / 1440] * 2) * 1000) >> 12;
            int nearDepth = segmentDepth;
            int farDepth = segmentDepth + stepDepth;
            int widthStart = roadHalfWidth << 1;
            int widthEnd = roadHalfWidth << 1;
            int nearX = segmentX - roadHalfWidth;
            int farX = nearX + stepX;
            int nearHeight = segmentHeight;
            int farHeight = segmentHeight + stepHeight;
            // A segment whose far end is not beyond nearClip is left unprojected, and its road
            // projection arrays keep earlier values.
            if (farDepth >= nearClip) {
                // 近端在裁剪面之前时，插值到裁剪面上
                if (nearDepth < nearClip) {
                    nearX += ((farX - nearX) * (nearClip - nearDepth)) / (farDepth - nearDepth);
                    nearHeight += ((farHeight - nearHeight) * (nearClip - nearDepth)) / (farDepth - nearDepth);
                    nearDepth = nearClip;
                }
                // scale is focalLength / depth in 16.16. Screen x is centred on 104, and y is
                // measured upward from viewCenterY.
                int scale = (focalLength << 16) / nearDepth;
                int nearScreenY = viewCenterY - ((nearHeight * scale) >> 16);
                int nearScreenX = 104 + ((nearX * scale) >> 16);
                int nearScreenWidth = (widthStart * scale) >> 16;
                int scale2 = (focalLength << 16) / farDepth;
                int farScreenY = viewCenterY - ((farHeight * scale2) >> 16);
                int farScreenX = 104 + ((farX * scale2) >> 16);
                int farScreenWidth = (widthEnd * scale2) >> 16;
                // Two-row mode rounds rows up to even, e.g. 5 becomes 6, so row stepping in
                // drawRoad stays aligned.
                if (roadRowHeight == 2) {
                    nearScreenY = (nearScreenY + 1) & -2;
                    farScreenY = (farScreenY + 1) & -2;
                }
                roadNearX[idx] = nearScreenX;
                roadNearY[idx] = nearScreenY;
                roadNearWidth[idx] = nearScreenWidth;
                roadFarX[idx] = farScreenX;
                roadFarY[idx] = farScreenY;
                roadFarWidth[idx] = farScreenWidth;
            }
            // drawRoad reads these per-row starts and directions. columnDepths plus columnStepDepth is
            // the far depth it tests.
            columnSegments[idx] = trackSegment;
            columnX[idx] = segmentX;
            columnDepths[idx] = segmentDepth;
            columnHeights[idx] = segmentHeight;
            columnStepX[idx] = stepX;
            columnStepDepth[idx] = stepDepth;
            columnStepHeight[idx] = stepHeight;
            columnCount++;
            trackSegment++;
            if (trackSegment >= segmentCount) {
                trackSegment = 0;
            }
            segmentX += stepX;
            segmentDepth += stepDepth;
            segmentHeight += stepHeight;
            // The bend of the segment just entered is added after trackSegment wraps at segmentCount.
            heading += segmentBends[trackSegment];
            slope = segmentHills[trackSegment] - cameraHill;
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
    private static void drawRoad() {
        int segmentIndex = cameraSegment;
        roadTop = 180;
        int previousY = 180;
        screenGraphics.setColor(16711680);
        resetClip();
        for (int row = 0; row < 20; row++) {
            int farDepth = columnDepths[row] + columnStepDepth[row];
            // Must match the test in projectRoad. Rows whose far end lies before nearClip
            // keep stale projection values and are skipped here. segmentIndex still advances, so
            // it stays equal to cameraSegment + row modulo segmentCount, the same as columnSegments.
            if (farDepth < nearClip) {
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
                    segmentIndex = 0;
                }
            } else {
                columnClipY[row] = previousY;
                int nearX = roadNearX[row];
                int nearY = roadNearY[row];
                int nearWidth = roadNearWidth[row];
                int farX = roadFarX[row];
                int farY = roadFarY[row];
                int farWidth = roadFarWidth[row];
                if (nearY >= sceneTop && farY <= sceneBottom) {
                    // A near end above its far end on screen means the segment is hidden behind a
                    // crest. It is not painted and only moves previousY.
                    if (nearY < farY) {
                        if (nearY < previousY) {
                            previousY = nearY + 1;
                        }
                        columnClipY[row] = previousY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        // roadTop holds the highest row already painted by nearer segments.
                        // Starting below it keeps farther road from painting over nearer road.
                        if (nearY >= roadTop) {
                            y = roadTop - roadRowHeight;
                        }
                        if (y >= sceneBottom) {
                            y = sceneBottom - roadRowHeight;
                        }
                        if (farY < sceneTop) {
                            farY = sceneTop;
                        }
                        if (y >= farY) {
                            // Rows run upward from the near end, so roadFarY[row] - nearY - 1 is at
                            // most -1 and never zero. The steps reach the far end as projected,
                            // even where farY is clamped to the horizon. The 16.16 steps are
                            // subtracted per row to move toward the far end. Near x 80, far x 90,
                            // nearY 150 and far end 120 give xStep of about -0.32 px, so x reaches
                            // about 90 at the far row.
                            int xStep = ((farX - nearX) << 16) / (roadFarY[row] - nearY - 1);
                            int wStep = ((farWidth - nearWidth) << 16) / (roadFarY[row] - nearY - 1);
                            int fracX = (nearX << 16) + (y - nearY) * xStep;
                            int fracW = (nearWidth << 16) + (y - nearY) * wStep;
                            // In two-row mode each step covers two rows, matching the even rows
                            // produced in projectRoad.
                            if (roadRowHeight == 2) {
                                xStep <<= 1;
                                wStep <<= 1;
                            }
                            // Only the 12 nearest rows get images. Farther visible rows just raise
                            // roadTop.
                            if (row < 12) {
                                Image[] surfaceImages = roadImages[segmentIndex & 1];
                                while (y >= farY) {
                                    int spriteW = fracW >> 16;
                                    if (spriteW >= minRoadImageWidth && spriteW <= maxRoadImageWidth) {
                                        // Images are spaced every 2 px of width from
                                        // minRoadImageWidth, so width 27 with minRoadImageWidth 20 picks
                                        // index 3. Each set needs at least (maxRoadImageWidth -
                                        // minRoadImageWidth) / 2 + 1 entries.
                                        int imgIndex = (spriteW - minRoadImageWidth) / 2;
                                        int imgW = surfaceImages[imgIndex].getWidth();
                                        int excess = imgW - spriteW;
                                        // The image is wider than the projected road. Half the
                                        // excess centres it, and the rest shifts it in proportion
                                        // to cameraPosY over the full road width roadHalfWidth * 2.
                                        int drawX = ((fracX >> 16) - (excess >> 1)) - ((excess * cameraPosY) / (roadHalfWidth << 1));
                                        // Flag 16 draws only the middle half of the image, roadRowHeight
                                        // rows tall, anchored top-left (20).
                                        if ((roadFlags[segmentIndex] & 16) != 0) {
                                            drawClippedRegion(surfaceImages[imgIndex], imgW >> 2, 0, imgW >> 1, roadRowHeight, 0, drawX + (imgW >> 2), y, 20);
                                        } else {
                                            drawImage(surfaceImages[imgIndex], drawX, y, 20);
                                        }
                                    }
                                    y -= roadRowHeight;
                                    fracX -= xStep;
                                    fracW -= wStep;
                                }
                                roadTop = y + roadRowHeight;
                            } else {
                                roadTop = farY;
                            }
                        }
                    }
                }
                segmentIndex++;
                if (segmentIndex >= segmentCount) {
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
        for (int i = 0; i < laneCount; i++) {
            // Only positive timers count down, and a large frameDelta can take one below zero.
            if (laneTimers[i] > 0) {
                laneTimers[i] -= frameDelta;
            }
        }
        for (int i = 0; i < bodies.length; i++) {
            bodies[i].age(frameDelta);
        }
        player.update(frameDelta);
        for (int i = 0; i < rivals.length; i++) {
            rivals[i].updateRival(frameDelta);
        }
        enemy.updateEnemy(frameDelta);
        hazard.updateHazard(frameDelta);
        // State 9 stops all chasing. The player's own step is gated separately by crashed and
        // lap.
        boolean isPlayerDead = player.state == 9;
        if (!isPlayerDead) {
            for (int i = 0; i < traffic.length; i++) {
                if (traffic[i].active) {
                    traffic[i].chase(player);
                }
            }
        }
        if (!isPlayerDead) {
            for (int i = 0; i < rivals.length; i++) {
                // Rivals run only when their segment is less than three ahead of the player, and
                // any behind always qualify. remainingEnergy is checked again, though tickTimers never
                // uses it up.
                if (rivals[i].active && rivals[i].column - player.column < 3) {
                    if (rivals[i].remainingEnergy() > 0) {
                        rivals[i].tickTimers(frameDelta);
                    }
                    if (rivals[i].remainingEnergy() > 0) {
                        rivals[i].chase(player);
                    }
                    rivals[i].step(frameDelta);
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
        if (!crashed) {
            finishFlag.updateFinish(frameDelta);
        }
        if (!crashed && lap <= lapCount) {
            player.tickTimers(frameDelta);
            player.step(frameDelta);
        }
        boolean isPlayerDeadAfterUpdate = player.state == 9;
        if (!isPlayerDeadAfterUpdate && enemy.active) {
            if (enemy.remainingEnergy() > 0) {
                enemy.tickTimers(frameDelta);
            }
            if (enemy.remainingEnergy() > 0) {
                enemy.chase(player);
            }
            enemy.step(frameDelta);
        }
        if (lap <= lapCount) {
            int nextRank = 0;
            int activeCars = 0;
            int idleCars = 0;
            // Racing cars (slot 4 above 0) get consecutive ranks in slot 6 in array order, and
            // others get -1. Cars already at -2 keep it and count as idle.
            for (int i = 0; i < raceRowCount; i++) {
                if (Animation.raceTable[i][4] > 0) {
                    activeCars++;
                    if (Animation.raceTable[i][6] == -2) {
                        idleCars++;
                    } else {
                        Animation.raceTable[i][6] = nextRank;
                        nextRank++;
                    }
                } else {
                    Animation.raceTable[i][6] = -1;
                }
            }
            racePlace = -1;
            // Only the first two rivals are checked. Those with energy left and a negative
            // distanceAhead put the lowest rank into racePlace, then their own rank moves one down.
            for (int i = 0; i < 2; i++) {
                int ci;
                if (rivals[i].active && (ci = rivals[i].tableRow) >= 0 && rivals[i].remainingEnergy() > 0 && rivals[i].distanceAhead() < 0) {
                    int rank = Animation.raceTable[ci][6];
                    if (racePlace == -1 || racePlace > rank) {
                        racePlace = (byte) rank;
                    }
                    Animation.raceTable[ci][6]++;
                }
            }
            // With no such rival, racePlace is 0 if no ranked racing car exists. Otherwise it
            // is one past the highest rank held by a rival with energy left, or the count of
            // ranked cars.
            if (racePlace == -1) {
                int firstNormal = 0;
                while (firstNormal < raceRowCount && (Animation.raceTable[firstNormal][6] < 0 || Animation.raceTable[firstNormal][4] <= 0)) {
                    firstNormal++;
                }
                if (firstNormal == raceRowCount) {
                    racePlace = 0;
                } else {
                    int highestActive = -1;
                    for (int i = 0; i < 2; i++) {
                        int ci2;
                        if (rivals[i].active && (ci2 = rivals[i].tableRow) >= 0 && rivals[i].remainingEnergy() > 0) {
                            int rank = Animation.raceTable[ci2][6];
                            if (rank > highestActive) {
                                highestActive = rank;
                            }
                        }
                    }
                    if (highestActive == -1) {
                        racePlace = (byte) (activeCars - idleCars);
                    } else {
                        racePlace = (byte) (highestActive + 1);
                    }
                }
            }
            if (!enemy.active && (activeCars <= 0 || racePlace == 0)) {
                endFlag = true;
            }
        }
        updateShake(frameDelta);
        sceneTop = 34;
        sceneBottom = 180;
        viewCenterY = 116 + (cameraTilt >> 1);
        cameraOffset = 640;
        // The previous slot and fraction must be saved before cameraSegment is overwritten, because
        // the scroll update below uses them.
        prevCameraSegment = cameraSegment;
        prevCameraSegmentOffset = cameraSegmentOffset;
        cameraSegment = player.column;
        // A negative result borrows one segment: posX 300 gives cameraSegmentOffset 660 on the previous slot.
        // A single borrow is enough only while posX is at least -360.
        cameraSegmentOffset = player.posX - cameraOffset;
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1000;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        cameraPosY = player.posY;
        int prevSlot = cameraSegment - 1;
        if (prevSlot < 0) {
            prevSlot += segmentCount;
        }
        int slopeY = segmentHills[cameraSegment] - segmentHills[prevSlot];
        // Height is interpolated between the previous and current slot: 20 and 60 at cameraSegmentOffset 250
        // give 30.
        cameraHill = ((slopeY * cameraSegmentOffset) / 1000) + segmentHills[prevSlot];
        backdropY = 54 + (cameraTilt << 1) + ((computeSin((cameraHill * PI) / 720) * 128) >> 16);
        // Scroll adds bend times distance run. On a slot change it adds the rest of the old slot
        // plus the part of the new one, which covers at most one boundary per frame.
        if (prevCameraSegment == cameraSegment) {
            backdropAngle -= ((segmentBends[prevCameraSegment] * 16) * (cameraSegmentOffset - prevCameraSegmentOffset)) / 1000;
        } else {
            backdropAngle -= ((segmentBends[prevCameraSegment] * 16) * (1000 - prevCameraSegmentOffset)) / 1000;
            backdropAngle -= ((segmentBends[cameraSegment] * 16) * cameraSegmentOffset) / 1000;
        }
        while (backdropAngle < 0) {
            backdropAngle += 5760;
        }
        // backdropAngle ends in 0..5760 inclusive. backdropX scales it to 0..208, so 2880 gives 104.
        while (backdropAngle > 5760) {
            backdropAngle -= 5760;
        }
        backdropX = (208 * backdropAngle) / 5760;
        while (backdropX < 0) {
            backdropX += 208;
        }
        while (backdropX > 208) {
            backdropX -= 208;
        }
    }

    // Projects column boxes to screen coordinates; the fog level is kept in bits 8-15 of the flags.
    private static void projectBoxes() {
        // Every flag is cleared first. Columns whose segment is not 4096 or 4097, or whose depth
        // is 100 or less, end with flags 0, and drawScene draws no box for them.
        for (int i = columnCount - 1; i >= 0; i--) {
            columnFlags[i] = 0;
            short flags = segmentFlags[columnSegments[i]];

            if (flags == 4096 || flags == 4097) {
                int boxLeft = -1 * roadHalfWidth + columnX[i];
                int boxRight = roadHalfWidth + columnX[i];
                int boxBottom = 0 + columnHeights[i];
                int boxTop = tunnelHeight + columnHeights[i];

                int z = columnDepths[i];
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
                    // Perspective scale in 16.16 fixed point. For example, focalLength 200 and z
                    // 1000 give 13107, so a world x of -500 maps to 104 + (-100) = 4.
                    int scale = (focalLength << 16) / z;

                    boxScreenLeft[i] = 104 + ((boxLeft * scale) >> 16);
                    boxScreenRight[i] = 104 + ((boxRight * scale) >> 16);
                    // Screen y grows downward, so the lower world edge gives the larger value,
                    // which is stored in boxScreenBottom.
                    boxScreenBottom[i] = viewCenterY - ((boxBottom * scale) >> 16);
                    boxScreenTop[i] = viewCenterY - ((boxTop * scale) >> 16);
                }
            }
        }
    }

    /**
     * Draws the visible columns far to near (highest index first), so nearer columns paint over
     * farther ones. Each column is clipped between sceneTop and columnClipY[k] while its geometry is
     * drawn.
     */
    private static void drawScene() {
        speedLineShift = (columnX[3] - columnX[0]) / 10;

        for (int k = columnCount - 1; k >= 0; k--) {
            resetClip();
            clipArea(0, sceneTop, 208, columnClipY[k] - sceneTop);

            int segmentIndex = columnSegments[k];
            // Segment 0 gets a two-row, eight-cell black and white checkerboard above the road.
            if (segmentIndex == 0 && columnDepths[k] > 100) {
                int boxLeft = -1 * roadHalfWidth + columnX[k];
                int boxRight = roadHalfWidth + columnX[k];
                int boxBottom = 500 + columnHeights[k];
                int boxTop = 800 + columnHeights[k];

                int scale = (focalLength << 16) / columnDepths[k];

                int left = 104 + ((boxLeft * scale) >> 16);
                int right = 104 + ((boxRight * scale) >> 16);
                int top = viewCenterY - ((boxTop * scale) >> 16);
                int bottom = viewCenterY - ((boxBottom * scale) >> 16);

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
            boolean batchMode = (segmentFlags[segmentIndex] & 61440) == 20480 || ((columnFlags[k] & 3) != 0 && (columnSegments[k] & 1) == 1);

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
                if (columnDepths[k] >= fogStart) {
                    fog = ((columnDepths[k] - fogStart) * 255) / (20000 - fogStart);
                }

                int fillColor = 0;

                if (columnDepths[k] > 100) {
                    // Shapes run in list order. A colour command (type 0) stays in force for the
                    // shapes after it, and the colour starts as black.
                    for (int d = 0; d < shapeCounts[shapeList]; d++) {
                        short[] shapeDef = shapeLists[shapeList][d];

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
                                boxLeft = -shapeDef[1] - shapeDef[3] + columnX[k];
                                boxRight = -shapeDef[1] + columnX[k];
                            } else {
                                boxLeft = shapeDef[1] + columnX[k];
                                boxRight = shapeDef[1] + shapeDef[3] + columnX[k];
                            }

                            int boxBottom = shapeDef[2] + columnHeights[k];
                            int boxTop = shapeDef[2] + shapeDef[4] + columnHeights[k];

                            if (columnDepths[k] != 0) {
                                int scale = (focalLength << 16) / columnDepths[k];

                                int left, right, top, bottom;
                                left = 104 + ((boxLeft * scale) >> 16);
                                right = 104 + ((boxRight * scale) >> 16);
                                bottom = viewCenterY - ((boxBottom * scale) >> 16);
                                top = viewCenterY - ((boxTop * scale) >> 16);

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
                                boxLeft1 = -shapeDef[1] + columnX[idx1];
                                boxLeft2 = -shapeDef[3] + columnX[idx2];
                                boxLeft3 = -shapeDef[5] + columnX[idx3];
                            } else {
                                boxLeft1 = shapeDef[1] + columnX[idx1];
                                boxLeft2 = shapeDef[3] + columnX[idx2];
                                boxLeft3 = shapeDef[5] + columnX[idx3];
                            }

                            // A zero depth at any vertex skips the triangle, because it would
                            // divide by zero.
                            if (columnDepths[idx2] != 0 && columnDepths[idx1] != 0 && columnDepths[idx3] != 0) {
                                int scale1 = (focalLength << 16) / columnDepths[idx1];
                                int scale2 = (focalLength << 16) / columnDepths[idx2];
                                int scale3 = (focalLength << 16) / columnDepths[idx3];

                                int sx1 = 104 + ((boxLeft1 * scale1) >> 16);
                                int sx2 = 104 + ((boxLeft2 * scale2) >> 16);
                                int sx3 = 104 + ((boxLeft3 * scale3) >> 16);

                                int sy1 = viewCenterY - (((val1 + columnHeights[idx1]) * scale1) >> 16);
                                int sy2 = viewCenterY - (((val2 + columnHeights[idx2]) * scale2) >> 16);
                                int sy3 = viewCenterY - (((val3 + columnHeights[idx3]) * scale3) >> 16);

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
                                boxLeft1 = -shapeDef[1] + columnX[targetA];
                                boxLeft2 = -shapeDef[3] + columnX[targetB];
                            } else {
                                boxLeft1 = shapeDef[1] + columnX[targetA];
                                boxLeft2 = shapeDef[3] + columnX[targetB];
                            }

                            if (columnDepths[targetA] != 0 && columnDepths[targetB] != 0) {
                                int scale1 = (focalLength << 16) / columnDepths[targetA];
                                int scale2 = (focalLength << 16) / columnDepths[targetB];

                                int sx1 = 104 + ((boxLeft1 * scale1) >> 16);
                                int sx2 = 104 + ((boxLeft2 * scale2) >> 16);

                                int sy1 = viewCenterY - (((valA + columnHeights[targetA]) * scale1) >> 16);
                                int sy2 = viewCenterY - (((valB + columnHeights[targetB]) * scale2) >> 16);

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

                            if (columnDepths[k] == 0 || columnDepths[k + 1] == 0) {
                                // skip
                            } else {
                                int scale1 = (focalLength << 16) / columnDepths[k];
                                int scale2 = (focalLength << 16) / columnDepths[k + 1];

                                int sy1 = viewCenterY - ((columnHeights[k] * scale1) >> 16);
                                int sy2 = viewCenterY - ((columnHeights[k + 1] * scale2) >> 16);
                                screenGraphics.setColor(fillColor);

                                if ((sides & 1) != 0) {
                                    int sx1 = 104 + (((wallOffset + columnX[k]) * scale1) >> 16);
                                    int sx2 = 104 + (((wallOffset + columnX[k + 1]) * scale2) >> 16);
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
                                    int sx2 = 104 + (((-wallOffset + columnX[k]) * scale1) >> 16);
                                    int sx1 = 104 + (((-wallOffset + columnX[k + 1]) * scale2) >> 16);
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
                // The block's near edge sits roadHalfWidth + blockGap units from the column centre. Mirroring
                // negates both this offset and the block width.
                int edgeOffset = roadHalfWidth + blockGap;

                int blockWidth = blockWidths[blockIndex];
                if ((segFlags & 2048) != 0) {
                    edgeOffset *= -1;
                    blockWidth *= -1;
                }

                int boxLeft = edgeOffset + columnX[k];
                int boxRight = boxLeft + blockWidth;
                int boxBottom = 0 + columnHeights[k];
                int boxTop = blockHeights[blockIndex] + columnHeights[k];

                int z = columnDepths[k];
                int fog = 0;
                if (z >= fogStart) {
                    fog = ((z - fogStart) * 255) / (20000 - fogStart);
                }

                if (z > 100) {
                    int scale = (focalLength << 16) / z;

                    int left1, right1, bottom1, top1;
                    left1 = 104 + ((boxLeft * scale) >> 16);
                    right1 = 104 + ((boxRight * scale) >> 16);
                    bottom1 = viewCenterY - ((boxBottom * scale) >> 16);
                    top1 = viewCenterY - ((boxTop * scale) >> 16);

                    // The second projection is the block's back face, offset by columnStepX, columnStepDepth and
                    // columnStepHeight. It gives the far end of the side face.
                    scale = (focalLength << 16) / (z + columnStepDepth[k]);

                    int left2, bottom2, top2;
                    left2 = 104 + (((boxLeft + columnStepX[k]) * scale) >> 16);
                    bottom2 = viewCenterY - (((boxBottom + columnStepHeight[k]) * scale) >> 16);
                    top2 = viewCenterY - (((boxTop + columnStepHeight[k]) * scale) >> 16);

                    // With a positive width the side face lies left of the front face; a mirrored
                    // block draws it on the right instead. Either way the side is painted first,
                    // so the front face covers the seam.
                    if (left1 <= right1) {
                        // The side face is the base colour blended toward white by blockLeftSideTint. The
                        // front face is blended toward black by blockFrontShade.
                        int color1 = blendColor(blockColors[blockIndex], 16777215, blockLeftSideTint);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillTriangle(left2, top2, left1, top1, left1, top2);
                        fillTriangle(left2, bottom2, left1, bottom1, left1, bottom2);
                        fillClippedRect(left2, top2, left1 - left2, bottom2 - top2);

                        color1 = blendColor(blockColors[blockIndex], 0, blockFrontShade);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillClippedRect(left1, top1, right1 - left1, bottom1 - top1);
                    } else {
                        int color1 = blendColor(blockColors[blockIndex], 0, blockRightSideShade);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillTriangle(left1, top1, left2, top2, left1, top2);
                        fillTriangle(left1, bottom1, left2, bottom2, left1, bottom2);
                        // The extra pixel closes the gap between the side strip and the front face
                        // on this side.
                        fillClippedRect(left1, top2, left2 - left1 + 1, bottom2 - top2);

                        color1 = blendColor(blockColors[blockIndex], 0, blockFrontShade);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillClippedRect(right1, top1, left1 - right1, bottom1 - top1);
                    }
                }
            } else if ((columnFlags[k] & 3) == 2) {
                int left = boxScreenLeft[k];
                int right = boxScreenRight[k];
                int bottom = boxScreenBottom[k];
                int top = boxScreenTop[k];

                int sideColor;
                int frontColor;

                // Even and odd segment indices alternate between two colour pairs, which striped
                // consecutive walls.
                if ((columnSegments[k] & 1) == 0) {
                    sideColor = tunnelWallColor;
                    frontColor = tunnelCeilingColor;
                } else {
                    sideColor = tunnelWallColor2;
                    frontColor = tunnelCeilingColor2;
                }

                // Fog comes from bits 8-15 stored by projectBoxes.
                int fog = (columnFlags[k] >> 8) & 255;
                if (fog != 0) {
                    sideColor = blendColor(fogColor, sideColor, fog);
                    frontColor = blendColor(fogColor, frontColor, fog);
                }

                screenGraphics.setColor(sideColor);

                // When column k - 1 also has a box, the side and front strips span the gap between
                // the two projected boxes. Otherwise they run up from the horizon.
                if (k > 0 && columnFlags[k - 1] != 0) {
                    int backLeft = boxScreenLeft[k - 1];
                    int backRight = boxScreenRight[k - 1];
                    int backBottom = boxScreenBottom[k - 1];
                    int backTop = boxScreenTop[k - 1];

                    fillClippedRect(backLeft, backTop, left - backLeft, bottom - backTop);
                    fillClippedRect(right, backTop, backRight - right, bottom - backTop);

                    screenGraphics.fillTriangle(backLeft, bottom, left, bottom, backLeft, backBottom);
                    screenGraphics.fillTriangle(backRight, bottom, right, bottom, backRight, backBottom);

                    screenGraphics.setColor(frontColor);
                    fillClippedRect(left, backTop, right - left, top - backTop);

                    screenGraphics.fillTriangle(backLeft, backTop, left, top, left, backTop);
                    screenGraphics.fillTriangle(backRight, backTop, right, top, right, backTop);
                } else {
                    fillClippedRect(0, sceneTop, left, bottom - sceneTop);
                    fillClippedRect(right, sceneTop, 208 - right, bottom - sceneTop);

                    screenGraphics.setColor(frontColor);
                    fillClippedRect(left, sceneTop, right - left, top - sceneTop);
                }
            } else if ((columnFlags[k] & 3) == 1) {
                int left = boxScreenLeft[k];
                int right = boxScreenRight[k];
                int bottom = boxScreenBottom[k];
                int top = boxScreenTop[k];

                // tunnelFaceWidth widens the strip in thousandths of the box width; for example, width
                // 100 and 250 widen it by 25 pixels on each side. tunnelFaceHeight / tunnelHeight
                // raises it by that fraction of the box height.
                int leftShift = ((right - left) * tunnelFaceWidth) / 1000;
                int topShift = ((bottom - top) * tunnelFaceHeight) / tunnelHeight;

                int shiftedLeft = left - leftShift;
                int shiftedRight = right + leftShift;
                int shiftedTop = bottom - topShift;

                int roadColor = tunnelFaceColor;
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

            if (columnSpriteCounts[k] > 0) {
                // Sprites are skipped for columns beyond 12.
                if (k > 12) {
                    continue;
                } else {
                    for (int l = 0; l < columnSpriteCounts[k]; l++) {
                        // The low 12 bits give the sprite kind and the upper bits index the
                        // actor array. Ids 0, 3, 5 and 6 are compared whole, so their index bits
                        // must be zero.
                        short spriteId = columnSprites[k][l];

                        if (spriteId == 0) {
                            player.drawAsPlayer(k);
                        } else if ((spriteId & 4095) == 2) {
                            bodies[spriteId >> 12].draw(k);
                        } else if ((spriteId & 4095) == 1) {
                            rivals[spriteId >> 12].draw(k);
                        } else if (spriteId == 3) {
                            enemy.draw(k);
                        } else if (spriteId == 5) {
                            hazard.draw(k);
                        } else if ((spriteId & 4095) == 4) {
                            traffic[spriteId >> 12].draw(k);
                        } else if (spriteId == 6) {
                            finishFlag.draw(k);
                        }
                    }
                }

            }

            resetClip();
            clipArea(0, sceneTop, 208, columnClipY[k] - sceneTop);

            // Type 0x3000 is a roadside item, drawn only for columns below 12.
            if ((segFlags & 61440) == 12288 && k < 12) {
                int flipFlag = segFlags & 2048;
                int itemIndex = segFlags & 2047;
                short itemOffset = itemOffsets[itemIndex];
                int spriteType = pointObjectIds[itemIndex] & 255;

                // Items whose type byte has bit 7 set are never drawn.
                if ((spriteType & 128) == 0) {
                    int worldX = itemOffset + columnX[k];
                    // Items are placed 500 units deeper than their column. depth > 500 therefore
                    // holds only when the column depth is positive, which keeps the divisions
                    // below defined.
                    int depth = columnDepths[k] + 500;

                    int worldY = columnHeights[k] + objectHeights[spriteType];

                    if (depth > 500) {
                        int screenX = 104 + worldX * focalLength / depth;
                        int screenY = viewCenterY - worldY * focalLength / depth;
                        // At scale 512 the sprite is drawn at native size. Larger scales are
                        // capped there, so items are never magnified.
                        int scale = (objectScales[spriteType] * focalLength) / depth;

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
                        // 0. The native size is passed for scaling, and columnClipY[k] as the clip row.
                        drawTransformed(rgbBuffer, framePixels[spriteType + 5][0], spriteW, spriteH, frameWidths[spriteType + 5][0], frameHeights[spriteType + 5][0], screenX, screenY, offsetX, offsetY, flipFlag,
                                columnClipY[k]);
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
        oddFrame = !oddFrame;
        // frameTime becomes the milliseconds since the previous frame; stamps of 1000 and then 1040
        // give 40. startTime sums these deltas.
        previousTime = lastTime;
        lastTime = System.currentTimeMillis();
        frameTime = (int) (lastTime - previousTime);
        startTime += frameTime;
        ++blinkTimer;
        // transitionFrames is a transition countdown. Screens set it to 11 or 2, it drops by one per frame
        // and parks at -1, so "< 0" means the transition is done. From 11 this takes 12 frames.
        if (transitionFrames >= 0) {
            --transitionFrames;
        }
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 2);
        screenGraphics.fillRect(0, 206, 208, 208);
        // Screen code draws 2 pixels down, so its y 0..203 lands on rows 2..205.
        screenGraphics.translate(0, 2);
        // States 5 to 39, except the shop group 11 to 16 and the unlock summary 31 and 32, queue
        // track 0. This happens once the countdown is over and isMusicPlaying() is false, subject to the
        // currentTrack() tests.
        if (screenState < 40 && screenState > 4 && (screenState < 11 || screenState > 16) && screenState != 31 && screenState != 32 && !isMusicPlaying() && (currentTrack() != 0 || screenState < 6) && currentTrack() != 4 && transitionFrames < 0) {
            queueTrack(0, 1);
        }

        // The shop group 11 to 16 queues track 1 instead, under the same countdown and isMusicPlaying()
        // test.
        if (screenState >= 11 && screenState <= 16 && !isMusicPlaying() && currentTrack() != 1 && currentTrack() != 4 && transitionFrames < 0) {
            queueTrack(1, 1);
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
                    stepCounter = 0;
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
                    drawTextLines(textData[90], 0, 104, 51, 17);
                    drawSoftKeys(-1, 87);
                    for (int slot = 0; slot < 2; slot++) {
                        drawTextLines(textData[86 - slot], 0, 94, 102 + fontMetrics[0][1] * slot, 20);
                        if (slot == cursor) {
                            drawTextLines(textData[1], 0, 89, 102 + fontMetrics[0][1] * slot, 24);
                        }
                    }
                    // The code treats a negative keyStates entry as a key press. Entries 1 and 2
                    // step the cursor back and forward, wrapping between the two rows.
                    if (keyStates[1] < 0) {
                        cursor = cursor == 0 ? 1 : cursor - 1;
                        break section1;
                    }
                    if (keyStates[2] < 0) {
                        cursor = cursor == 1 ? 0 : cursor + 1;
                        break section1;
                    }
                    // Nothing more happens until entry 7 or 8 goes negative. Then row 0 sets
                    // soundLevel to 1 and row 1 sets it to 0.
                    if (keyStates[7] >= 0 && keyStates[8] >= 0) {
                        break section1;
                    }
                    if (cursor == 0) {
                        soundLevel = 1;
                    } else {
                        soundLevel = 0;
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
                        images[slot] = renderTextImage(textData[2 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 7; slot < 14; slot++) {
                        images[slot] = renderTextImage(textData[2 + slot - 7], 0, 20);
                    }
                    clearKeys();
                    screenState = 8;
                    transitionFrames = 11;
                    quickRace = false;
                    break section4;
                case 8:
                    break section4;
                case 9: {
                    for (int slot = 0; slot < 4; slot++) {
                        descriptionOffsets[slot] = 0;
                    }
                    images = new Image[13];
                    for (int slot = 0; slot < 4; slot++) {
                        // Modes below unlockedModes are unlocked. Locked ones get a "~ " prefix and
                        // palette 1, and the menu never draws them highlighted.
                        if (slot < unlockedModes) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 1;
                        }
                        int textIndex = 10 + slot;
                        if (slot < unlockedModes) {
                            images[slot] = renderTextImage(textData[textIndex], 0, 20);
                        } else {
                            String text = new StringBuffer().append("~ ").append(new String(textData[textIndex])).toString();
                            images[slot] = createTextImage(text, 0, 20);
                        }
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 4; slot < 8; slot++) {
                        images[slot] = renderTextImage(textData[10 + slot - 4], 0, 20);
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    // slot is declared outside the loop, so it is 12 afterwards and the title
                    // lands in images[12].
                    int slot;
                    for (slot = 8; slot < 12; slot++) {
                        byte[] wrapped = wrapText(textData[38 + slot - 8], 1, 192, 34);
                        int breaks = 0;
                        for (int pos = 0; pos < wrapped.length; pos++) {
                            if (wrapped[pos] == 10) {
                                breaks++;
                            }
                        }
                        // Descriptions are wrapped to 192 px, and their line-break count becomes a
                        // vertical offset in descriptionOffsets. No break gives 8 px, one break gives 5, and
                        // two or more give 0.
                        if (breaks == 0) {
                            descriptionOffsets[slot - 8] = 8;
                        } else if (breaks == 1) {
                            descriptionOffsets[slot - 8] = 5;
                        }
                        images[slot] = renderTextImage(wrapped, 1, 17);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[slot] = renderTextImage(textData[9], 0, 20);
                    clearKeys();
                    screenState = 10;
                    transitionFrames = 11;
                    break section5;
                }
                case 10:
                    break section5;
                case 11:
                    images = new Image[16];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 0; slot < 9; slot++) {
                        // Cars below unlockedCars show their name. The others show text 93 and their
                        // price; slot 3, for example, reads carCosts[3] = 50000.
                        if (slot < unlockedCars) {
                            images[slot] = renderTextImage(textData[94 + slot], 0, 20);
                        } else {
                            String text = new StringBuffer().append(new String(textData[93])).append(" ").append(carCosts[slot]).append(" $").toString();
                            images[slot] = createTextImage(text, 0, 20);
                        }
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 9; slot < 12; slot++) {
                        int textIndex;
                        if ((textIndex = 103 + slot - 9) == 106 && !metricUnits) {
                            textIndex++;
                        }
                        images[slot] = renderTextImage(textData[textIndex], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[15] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                    loadPartChoices();
                    // The car screen opens on the current car and its stored paint, carState[0]
                    // and carState[4].
                    cursor = carState[0];
                    subCursor = carState[4];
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
                        images[slot] = renderTextImage(textData[108 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 2; slot < 4; slot++) {
                        images[slot] = renderTextImage(textData[108 + slot - 2], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[4] = renderTextImage(textData[94 + carState[0]], 0, 20);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 5; slot < 8; slot++) {
                        int textIndex;
                        if ((textIndex = 103 + slot - 5) == 106 && !metricUnits) {
                            textIndex++;
                        }
                        images[slot] = renderTextImage(textData[textIndex], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[11] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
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
                        images[slot] = renderTextImage(textData[110 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[8] = renderTextImage(textData[94 + carState[0]], 0, 20);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 13; slot < 17; slot++) {
                        int textIndex;
                        // Slot 16 yields text 106; when metricUnits is false, text 107 is used
                        // instead.
                        if ((textIndex = 103 + slot - 13) == 106 && !metricUnits) {
                            textIndex++;
                        }
                        images[slot] = renderTextImage(textData[textIndex], 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[21] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                    clearKeys();
                    subCursor = carState[4];
                    slideBack = false;
                    shopRedraw = true;
                    screenState = 16;
                    transitionFrames = 11;
                    redrawAll = true;
                    break section8;
                case 16:
                    break section8;
                case 17: {
                    images = new Image[36];
                    for (int slot = 0; slot < 7; slot++) {
                        if (slot < unlockedTracks) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 1;
                        }
                        int textIndex = 118 + slot;
                        if (slot < unlockedTracks) {
                            images[slot] = renderTextImage(textData[textIndex], 0, 20);
                        } else {
                            String text = new StringBuffer().append("~ ").append(new String(textData[textIndex])).toString();
                            images[slot] = createTextImage(text, 0, 20);
                        }
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 7; slot < 14; slot++) {
                        images[slot] = renderTextImage(textData[118 + slot - 7], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 14; slot < 21; slot++) {
                        images[slot] = renderTextImage(textData[125 + slot - 14], 0, 20);
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    // Rows 21 to 27 pair text 147 with a per-track value. The value comes from
                    // texts 132 on when metricUnits is set, and from 139 on otherwise.
                    for (int slot = 21; slot < 28; slot++) {
                        int textIndex;
                        if (metricUnits) {
                            textIndex = 132 + slot - 21;
                        } else {
                            textIndex = 139 + slot - 21;
                        }
                        String text = new StringBuffer().append(new String(textData[147])).append(" : ").append(new String(textData[textIndex])).toString();
                        images[slot] = createTextImage(text, 1, 20);
                    }
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 28; slot < 35; slot++) {
                        // Tracks 0 to 2 use text 80, tracks 3 to 5 text 81, and track 6 text 82.
                        // Slot 31, for example, is track 3.
                        int textIndex = 80 + difficultyTable[slot - 28];
                        String text = new StringBuffer().append(new String(textData[146])).append(" : ").append(new String(textData[textIndex])).toString();
                        images[slot] = createTextImage(text, 1, 20);
                    }
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[35] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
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
                        String text = new StringBuffer().append("").append(betRewards[slot]).append(" $").toString();
                        images[slot] = createTextImage(text, 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    int slot;
                    for (slot = 3; slot < 6; slot++) {
                        String text = new StringBuffer().append("").append(betRewards[slot - 3]).append(" $").toString();
                        images[slot] = createTextImage(text, 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[slot] = renderTextImage(textData[34], 0, 20);
                    clearKeys();
                    screenState = 20;
                    transitionFrames = 11;
                    break section10;
                }
                case 20:
                    break section10;
                case 21:
                    images = new Image[22];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    for (int slot = 0; slot < 11; slot++) {
                        images[slot] = renderTextImage(textData[14 + slot], 0, 20);
                    }
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 2;
                    for (int slot = 11; slot < 22; slot++) {
                        images[slot] = renderTextImage(textData[14 + slot - 11], 0, 20);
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
                    screenStack[pageIndex] = screenState;
                    images = new Image[32];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[0] = renderTextImage(textData[45], 0, 20);
                    images[2] = renderTextImage(textData[48], 0, 20);
                    // Modes other than 29 name the place from achievements[22]; place 1 uses text
                    // 70.
                    if (screenState != 29) {
                        int place = achievements[22];
                        glyphFont.anim = sprites[1];
                        glyphFont.paletteIndex = 2;
                        images[1] = createTextImage(new StringBuffer().append(new String(textData[46])).append(" ").append(new String(textData[69 + place])).toString(), 1, 20);
                    } else {
                        glyphFont.anim = sprites[1];
                        glyphFont.paletteIndex = 2;
                        images[1] = renderTextImage(textData[51], 1, 20);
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
                            String text = new StringBuffer().append(new String(textData[textIndex])).append(" X ").append(achievements[slot * 2]).append(" :").toString();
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
                            String text = new StringBuffer().append(new String(textData[textIndex])).append(" :").toString();
                            images[4 + slot * 2] = createTextImage(text, 1, 20);
                            images[4 + slot * 2 + 1] = createTextImage(new StringBuffer().append(achievements[16 + slot - 8]).append(" $").toString(), 1, 20);
                        }
                    }
                    // achievements[21] is listed with a minus sign in images 30 and 31, making 14
                    // entries in all.
                    if (achievements[21] != 0) {
                        String text = new StringBuffer().append(new String(textData[65])).append(" :").toString();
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
                    // pictureVariant picks one backdrop variant: frame set 52 + pictureVariant here and
                    // uiSprite sequence 2 + pictureVariant when drawing.
                    pictureVariant = rnd(0, 2);
                    buildFrameInPlace(1, 1, 1);
                    System.gc();
                    buildFrameInPlace(52 + pictureVariant, 0, 1);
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
                    screenStack[pageIndex] = screenState;
                    images = new Image[5];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[0] = renderTextImage(textData[45], 0, 20);
                    images[2] = renderTextImage(textData[49], 0, 20);
                    images[4] = renderTextImage(textData[50], 0, 20);
                    int place = achievements[22];
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 2;
                    images[1] = createTextImage(new StringBuffer().append(new String(textData[46])).append(" ").append(new String(textData[69 + place])).toString(), 1, 20);
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[3] = createTextImage(new String(new StringBuffer().append(achievements[23]).append(" $").toString()), 2, 20);
                    pictureVariant = rnd(0, 2);
                    buildFrameInPlace(1, 1, 1);
                    System.gc();
                    buildFrameInPlace(52 + pictureVariant, 0, 1);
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
                    uiSprite.anim = sprites[4];
                    uiSprite.startSequence(2 + pictureVariant);
                    uiSprite.draw(104, 76);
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
                    if (keyStates[7] >= 0 && keyStates[8] >= 0) {
                        break section1;
                    }
                    if (achievements[24] == 0 && achievements[26] == 0 && achievements[27] == 0 && achievements[25] == 0) {
                        uiSprite.frameImage = null;
                        uiSprite.anim = null;
                        clearFrames(54 + carState[0] * 2);
                        clearFrames(52 + pictureVariant);
                        screenState = 7;
                        // enterSubmenu is followed by a reset, so state 7 becomes the root. Unless
                        // quickRace is set, mode selection 9 is pushed on top.
                        enterSubmenu();
                        pageIndex = 0;
                        screenStack[pageIndex] = screenState;
                        cursorStack[pageIndex] = 0;
                        if (!quickRace) {
                            screenState = 9;
                            enterSubmenu();
                        }
                        break section1;
                    }
                    screenState = 31;
                    enterSubmenu();
                    pageIndex = 0;
                    screenStack[pageIndex] = screenState;
                    cursorStack[pageIndex] = 0;
                    break section1;
                case 31:
                    images = new Image[7];
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    images[0] = renderTextImage(textData[45], 0, 20);
                    images[1] = renderTextImage(textData[47], 0, 20);
                    glyphFont.anim = sprites[2];
                    glyphFont.paletteIndex = 0;
                    images[2] = createTextImage(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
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
                                text = new StringBuffer().append(prefix).append(new String(textData[76 + slot])).toString();
                            } else {
                                text = new StringBuffer().append(prefix).append(new String(textData[72 + slot])).toString();
                            }
                            images[3 + slot] = createTextImage(text, 0, 20);
                        }
                    }
                    queueTrack(2, 1);
                    clearKeys();
                    // There is no break, so the summary is drawn on the frame it is built.
                    screenState = 32;
                case 32:
                    setClip(0, 0, 208, 204);
                    drawImage(frameImages[1][0], 104, -24, 17);
                    uiSprite.anim = sprites[4];
                    uiSprite.startSequence(2 + pictureVariant);
                    uiSprite.draw(104, 66);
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
                                drawImage(images[3 + slot], 104, 121 + fontMetrics[0][1] * drawnLines, 3);
                                drawnLines++;
                            }
                        }
                    }
                    drawImage(images[1], 102, 181, 10);
                    drawImage(images[2], 106, 182, 6);
                    if (keyStates[7] >= 0 && keyStates[8] >= 0) {
                        break section1;
                    }
                    releaseTrack();
                    queueTrack(3, 1);
                    uiSprite.frameImage = null;
                    uiSprite.anim = null;
                    clearFrames(54 + carState[0] * 2);
                    clearFrames(52 + pictureVariant);
                    clearFrames(111);
                    screenState = 7;
                    enterSubmenu();
                    pageIndex = 0;
                    screenStack[pageIndex] = screenState;
                    cursorStack[pageIndex] = 0;
                    if (!quickRace) {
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
                    drawTextLines(textData[0], 0, 104, 102, 17);
                    drawBar(104, 192, 0, 14);
                    unloadStage(false);
                    stepCounter = 0;
                    screenState = 34;
                    break section1;
                case 34:
                    // A redraw request clears the screen, releases all frames and sprites, and
                    // restarts from group 0.
                    if (redrawAll) {
                        setClip(0, 0, 208, 204);
                        screenGraphics.setColor(0);
                        fillClippedRect(0, 0, 208, 204);
                        releaseAllFrames();
                        stepCounter = 0;
                        releaseSprites();
                    }
                    // One sprite group loads per frame, 14 in all.
                    loadSpriteGroup(stepCounter++);
                    drawBar(104, 192, stepCounter, 14);
                    // After the last group, page 0 opens with transitionFrames 2, so its static part is
                    // drawn on the next frame.
                    if (stepCounter == 14) {
                        clearKeys();
                        helpJustOpened = true;
                        screenState = 36;
                        cursor = 0;
                        transitionFrames = 2;
                        helpAnimA.anim = sprites[16];
                        helpAnimA.startSequence(32);
                        helpAnimB.finished = true;
                    }
                    break section1;
                case 35:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(textData[0], 0, 104, 102, 17);
                    releaseSprites();
                    stepCounter = 0;
                    screenState = 3;
                    break section1;
                case 36:
                    setClip(0, 0, 208, 204);
                    // helpJustOpened is set by state 34, so keys and cursor reset only on this
                    // screen's first frame.
                    if (helpJustOpened) {
                        clearKeys();
                        helpJustOpened = false;
                        cursor = 0;
                    }
                    // Static parts are drawn only on a redraw request or when transitionFrames is 1. That
                    // happens on the frame after a page change sets it to 2, so they are drawn
                    // once per page. The 47-pixel strip at y 109 is repainted every frame for the
                    // animations.
                    if (transitionFrames == 1 || redrawAll) {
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
                        drawTextLines(wrapText(textData[25 + cursor], 1, 180, 68), 1, 104, 68, 3);
                    }
                    setClip(0, 109, 208, 47);
                    screenGraphics.setColor(6579300);
                    fillClippedRect(0, 109, 208, 47);
                    if (!helpAnimA.finished) {
                        helpAnimA.draw(104, 133);
                    }
                    if (!helpAnimB.finished) {
                        helpAnimB.draw(104, 133);
                    }
                    if (transitionFrames == 1 || redrawAll) {
                        setClip(0, 0, 208, 204);
                        uiSprite.anim = sprites[3];
                        // The arrows hide at the ends because the page stops at 0 and 8 rather
                        // than wrapping.
                        if (cursor != 0) {
                            uiSprite.startSequence(0);
                            uiSprite.draw(12, 70);
                        }
                        if (cursor != 8) {
                            uiSprite.startSequence(1);
                            uiSprite.draw(196, 70);
                        }
                    }
                    // Without a left or right press, entry 9 leaves for state 35.
                    if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[9] < 0) {
                            screenState = 35;
                            queueTrack(3, 1);
                        }
                        break section1;
                    }
                    transitionFrames = 2;
                    queueTrack(4, 1);
                    if (keyStates[3] < 0) {
                        cursor = cursor == 0 ? 0 : cursor - 1;
                    } else {
                        cursor = cursor == 8 ? 8 : cursor + 1;
                    }
                    // Each page pairs helpAnimA with an optional helpAnimB; finished = true turns
                    // helpAnimB off.
                    switch (cursor) {
                        case 0:
                            helpAnimA.anim = sprites[16];
                            helpAnimA.startSequence(32);
                            helpAnimB.finished = true;
                            break section1;
                        case 1:
                            helpAnimA.anim = sprites[16];
                            helpAnimA.startSequence(33);
                            helpAnimB.anim = sprites[15];
                            helpAnimB.startSequence(6);
                            break section1;
                        case 2:
                            helpAnimA.anim = sprites[16];
                            helpAnimA.startSequence(34);
                            helpAnimB.anim = sprites[14];
                            helpAnimB.startSequence(24);
                            break section1;
                        case 3:
                            helpAnimA.anim = sprites[16];
                            helpAnimA.startSequence(35);
                            helpAnimB.anim = sprites[14];
                            helpAnimB.startSequence(23);
                            break section1;
                        case 4:
                            helpAnimA.anim = sprites[28];
                            helpAnimA.startSequence(5);
                            helpAnimB.finished = true;
                            break section1;
                        case 5:
                            helpAnimA.anim = sprites[29];
                            helpAnimA.startSequence(39);
                            helpAnimB.anim = sprites[29];
                            helpAnimB.startSequence(40);
                            break section1;
                        case 6:
                            helpAnimA.anim = sprites[29];
                            helpAnimA.startSequence(41);
                            helpAnimB.finished = true;
                            break section1;
                        case 7:
                            helpAnimA.anim = sprites[29];
                            helpAnimA.startSequence(42);
                            helpAnimB.anim = sprites[29];
                            helpAnimB.startSequence(43);
                            break section1;
                        case 8:
                            helpAnimA.anim = sprites[14];
                            helpAnimA.startSequence(25);
                            helpAnimB.finished = true;
                            break section1;
                        default:
                            break section1;
                    }
                case 37: {
                    clearTextData();
                    System.gc();
                    textData = loadTextData(1);
                    int visibleRows;
                    // This is enough rows to cover the 130-pixel window plus one. For example, a
                    // row height of 14 gives 130 / 14 + 1 = 10 images, which are reused as the
                    // text scrolls.
                    images = new Image[visibleRows = 130 / fontMetrics[1][1] + 1];
                    levelParams = new int[visibleRows];
                    stepCounter = 0;
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    String[] texts = new String[111];
                    for (int textIndex = 0; textIndex < 111; textIndex++) {
                        // Text 1 gets the MIDlet-Version property appended. A text starting with
                        // byte 10 becomes a blank row.
                        if (textIndex == 1) {
                            texts[textIndex] = new StringBuffer().append(new String(textData[0 + textIndex])).append(" ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                        } else if (textData[0 + textIndex][0] != 10) {
                            texts[textIndex] = new String(wrapText(textData[0 + textIndex], 1, 198, 130));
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
                            levelParams[row] = levelParams[row - 1] + fontMetrics[1][1] + 1;
                        }
                        if (labels[stepCounter] != null) {
                            images[row] = createTextImage(labels[stepCounter], 1, 17);
                        } else {
                            images[row] = null;
                        }
                        stepCounter++;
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
                            bottom = levelParams[slot] + fontMetrics[1][1] + 1;
                        }
                        // A row whose bottom has passed the window top at y 44 is recycled. It is
                        // placed under its predecessor in ring order, which is the lowest row on
                        // screen, and receives the next label.
                        if (bottom < 44) {
                            int previous = slot == 0 ? images.length - 1 : slot - 1;
                            if (images[previous] != null) {
                                levelParams[slot] = levelParams[previous] + images[previous].getHeight() + 1;
                            } else {
                                levelParams[slot] = levelParams[previous] + fontMetrics[1][1] + 1;
                            }
                            if (labels[stepCounter] != null) {
                                images[slot] = createTextImage(labels[stepCounter], 1, 17);
                            } else {
                                images[slot] = null;
                            }
                            // Loading the last label ends the scroll. It returns as back does, but
                            // queues track 0 instead of 3.
                            if (stepCounter == labels.length - 1) {
                                reachedEnd = 1;
                                break;
                            }
                            stepCounter = stepCounter == labels.length - 1 ? 0 : stepCounter + 1;
                        }
                    }
                    if (keyStates[9] >= 0 && reachedEnd != 1) {
                        break section1;
                    }
                    // Text set 0 is restored before leaveSubmenu, so the menus find their strings
                    // again.
                    clearTextData();
                    textData = loadTextData(0);
                    levelParams = null;
                    leaveSubmenu();
                    if (reachedEnd != 1) {
                        queueTrack(3, 1);
                        break section1;
                    }
                    queueTrack(0, 1);
                    break section1;
                }
                case 39: {
                    if (redrawAll) {
                        cursor = 0;
                    }
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    drawImage(frameImages[1][0], 104, 5, 17);
                    drawDivider(0, 190);
                    drawSoftKeys(83, 87);
                    drawTextLines(textData[92], 0, 104, 51, 17);
                    drawMenuRow(63, 92, fontMetrics[0][1] + 2, true);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursor) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 2;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        }
                        drawTextLines(textData[85 + row], 0, 74, 92 + (fontMetrics[0][1] + 2) * row, 6);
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
                    quickRace = true;
                    // This race uses mode 0 with a random car below unlockedCars and a random track
                    // below unlockedTracks.
                    carState[2] = 0;
                    carState[0] = rnd(0, unlockedCars);
                    carState[1] = rnd(0, unlockedTracks);
                    loadPartChoices();
                    // There is no break, so the loading picture is built on this frame.
                    screenState = 41;
                case 41: {
                    // The loading picture is drawn once into loadingPicture, so state 42 can repaint
                    // it on a redraw request. screenGraphics is swapped back at the end of this
                    // case.
                    backGraphics = screenGraphics;
                    if (loadingPicture == null) {
                        loadingPicture = Image.createImage(208, 204);
                    }
                    if (loadingPicture != null) {
                        screenGraphics = loadingPicture.getGraphics();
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
                    uiSprite.anim = sprites[4];
                    uiSprite.startSequence(0 + pick);
                    uiSprite.draw(208, 102);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 1;
                    drawTextLines(textData[42 + pick + 1], 1, 104, 152, 17);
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
                    byte[] tip = wrapText(textData[pick], 1, 94, 62);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(tip, 1, 71, 87, 3);
                    drawBar(104, 135, 0, 24);
                    queueTrack(0, 1);
                    persistRecord(true);
                    unloadStage(true);
                    stepCounter = 0;
                    screenState = 42;
                    screenGraphics = backGraphics;
                    if (loadingPicture != null) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 208, 204);
                        // Anchor 3 is HCENTER | VCENTER, so the 208x204 picture is centred on
                        // (104, 102) and covers the area.
                        screenGraphics.drawImage(loadingPicture, 104, 102, 3);
                    }
                    break section1;
                }
                case 42:
                    if (redrawAll && loadingPicture != null) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 208, 204);
                        screenGraphics.drawImage(loadingPicture, 104, 102, 3);
                    }
                    // One load step runs per frame, on a bar of 24. When loadStep returns false
                    // the race starts in state 156, achievements are cleared and the off-screen
                    // picture is dropped.
                    if (!loadStep(stepCounter++)) {
                        screenState = 156;
                        glyphFont.anim = sprites[0];
                        glyphFont.paletteIndex = 0;
                        for (int slot = 0; slot < achievements.length; slot++) {
                            achievements[slot] = 0;
                        }
                        clearKeys();
                        loadingPicture = null;
                        backGraphics = null;
                    }
                    drawBar(104, 135, stepCounter, 24);
                    break section1;
                case 43:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    drawTextLines(textData[0], 0, 104, 102, 17);
                    releaseResources();
                    drawBar(104, 192, 0, 19);
                    snapshotTimer = 0;
                    stepCounter = 0;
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
                    // when lap has passed lapCount. The result is settled only while
                    // player.speed is 0.
                    if (overlay == 0 && (mode == 3 && isRaceFinished() || mode != 3 && lap > lapCount) && player.speed == 0) {
                        // finishDisplayTime counts the milliseconds spent on the finish display. After
                        // 5000 ms the reward is booked and state 43 starts unloading, unless track
                        // 5 or 6 (the lose or win music) is still playing.
                        if (!isTrackPlaying(5) && !isTrackPlaying(6) && finishDisplayTime > 5000L) {
                            if (mode == 1) {
                                // Mode 1 pays only for first place, and it replaces balance with
                                // the tier chosen in state 20; tier 1 pays betRewards[1] =
                                // 20000.
                                if (racePlace + 1 == 1) {
                                    rewardBooked = true;
                                    balance = betRewards[carState[3]];
                                    // money gains the whole race balance, earlier earnings
                                    // included. achievements[23] keeps that total for the results
                                    // screen.
                                    money += balance;
                                    achievements[23] = balance;
                                } else {
                                    rewardBooked = false;
                                }
                            } else if (mode == 2) {
                                // Mode 2 pays by racePoints. 10 or more adds 10000 (place 0), 8
                                // or 9 adds 5000 (place 1), and 6 or 7 adds 2500 (place 2). Fewer
                                // points pay nothing.
                                if (racePoints >= 10) {
                                    balance += 10000;
                                    money += balance;
                                    rewardBooked = true;
                                    achievements[20] = 10000;
                                    achievements[23] = balance;
                                    achievements[22] = 0;
                                } else if (racePoints >= 8) {
                                    balance += 5000;
                                    money += balance;
                                    rewardBooked = true;
                                    achievements[20] = 5000;
                                    achievements[23] = balance;
                                    achievements[22] = 1;
                                } else if (racePoints >= 6) {
                                    balance += 2500;
                                    money += balance;
                                    rewardBooked = true;
                                    achievements[20] = 2500;
                                    achievements[23] = balance;
                                    achievements[22] = 2;
                                } else {
                                    rewardBooked = false;
                                }
                            } else if (mode == 0) {
                                // Mode 0 pays places 0 to 2 from rewardAmounts; second place
                                // (racePlace 1) adds 2500.
                                if (racePlace + 1 <= 3) {
                                    balance += rewardAmounts[racePlace];
                                    money += balance;
                                    achievements[22] = racePlace;
                                    achievements[23] = balance;
                                    achievements[20] = rewardAmounts[racePlace];
                                    rewardBooked = true;
                                } else {
                                    rewardBooked = false;
                                }
                            } else if (mode == 3) {
                                // Mode 3 pays 5000 once Animation.raceTable[0][4] is 0 or below.
                                if (Animation.raceTable[0][4] <= 0) {
                                    balance += 5000;
                                    money += balance;
                                    achievements[22] = 0;
                                    achievements[23] = balance;
                                    achievements[20] = 5000;
                                    rewardBooked = true;
                                } else {
                                    rewardBooked = false;
                                }
                            } else {
                                rewardBooked = false;
                            }
                            // rewardBooked tells the loader in state 2 whether to show the results
                            // screen.
                            screenState = 43;
                            break section1;
                        }
                        finishDisplayTime += frameTime;
                    }
                    // While crashed is set, the race waits for a restart. The wait runs when no
                    // overlay is open, or on a redraw request.
                    if ((overlay == 0 || redrawAll) && crashed) {
                        if (crashSummaryShown && !isMusicPlaying() && crashTimer <= 2000) {
                            queueTrack(19, 1);
                        }
                        if (deathReason != 2) {
                            holdCrashView();
                            applyTranslate(0, -34);
                        }
                        if (overlay == 0) {
                            crashTimer += frameTime;
                        }
                        // After 2500 ms, or 4000 ms while sound 19 is playing, the player is put back
                        // at its own column and depth. The other movers are switched off and half
                        // of balance is lost.
                        if (crashTimer >= 2500 && (!isTrackPlaying(19) || crashTimer >= 4000)) {
                            releaseTrack();
                            applyTranslate(0, 0);
                            screenGraphics.setColor(0);
                            setClip(0, 0, 208, 204);
                            fillClippedRect(0, 0, 208, 204);
                            keyStates[7] = 0;
                            player.setPosition(player.column, player.depth);
                            meter = 0;
                            enemy.active = false;
                            hazard.active = false;
                            finishFlag.active = false;
                            crashed = false;
                            // The kept half is added to achievements[21], which the results list
                            // shows as a deduction. For example, 3000 becomes 1500 and 1500 is
                            // recorded.
                            balance /= 2;
                            achievements[21] += balance;
                            redrawAll = true;
                            // Rivals closer than 10000 that still have energy left, other than
                            // modes 3 and 4, are moved to 10000 from the player and their wait is
                            // cleared.
                            for (int rival = 0; rival < 2; rival++) {
                                if (rivals[rival].active && rivals[rival].remainingEnergy() > 0
                                        && rivals[rival].mode != 4 && rivals[rival].mode != 3
                                        && Math.abs(Animation.distanceBetween(player, rivals[rival])) < 10000) {
                                    rivals[rival].moveTo(player.column, player.depth, 10000);
                                    rivals[rival].wait = 0;
                                    if (rivals[rival].mode == 2) {
                                        rivals[rival].mode = 0;
                                    }
                                }
                            }
                            if (mode == 1 && lap < 2) {
                                rivalHeadStart += 30;
                                triggerEvent(26);
                            }
                        } else {
                            // Until the restart no time passes for the updates below.
                            frameTime = 0;
                        }
                    }
                    int animTimeBase = frameTime;
                    // While takedownTimer counts down, simulation time is scaled by 1024 / max. So
                    // max 2048 runs at half speed and 8192 at one eighth.
                    if (takedownTimer > 0 && overlay == 0) {
                        takedownTimer -= animTimeBase;
                        // When the countdown ends with cameraMoveTimer positive, each bar gains 30,
                        // capped at 119, and the car is redrawn in sequence 5 + nitroLevel.
                        if (takedownTimer <= 0) {
                            redrawAll = true;
                            inTakedown = false;
                            if (cameraMoveTimer > 0) {
                                barTarget += 30;
                                barDropStart += 30;
                                barDropWidth += 30;
                                if (barTarget > 119) {
                                    barTarget = 119;
                                }
                                if (barDropStart > 119) {
                                    barDropStart = 119;
                                }
                                if (barDropWidth > 119) {
                                    barDropWidth = 119;
                                }
                                screenGraphics.setColor(highlightColor);
                                fillClippedRect(5, 193, 12, 10);
                                uiSprite.startSequence(5 + nitroLevel);
                                uiSprite.draw(104, 102);
                                if (shownLevel < nitroLevel) {
                                    levelUpSprite.startSequence(3);
                                }
                                shownLevel = nitroLevel;
                            }
                        } else {
                            // max ramps from 2048 up to 8192 as takedownTimer falls from 1800 to
                            // 1300. It holds at 8192 down to 500, then drops back to 2048 at 0.
                            // For example, 1550 gives 2048 + (250 << 10) / 500 * 6 = 5120.
                            int max = 8192;
                            if (takedownTimer >= 1300) {
                                max = 2048 + (1800 - takedownTimer << 10) / 500 * 6;
                            }
                            if (takedownTimer <= 500) {
                                max = 2048 + (takedownTimer << 10) / 500 * 6;
                            }
                            // A takedownTimer above 1800 makes max negative; the floor of 1024 then
                            // gives normal speed.
                            if (max < 1024) {
                                max = 1024;
                            }
                            animTimeBase = (animTimeBase << 10) / max;
                            inTakedown = true;
                        }
                    }
                    if (overlay == 0 && !crashed && snapshotTimer > 0) {
                        snapshotTimer -= animTimeBase;
                    }
                    if (overlay == 0 && !crashed && boost > 0) {
                        boost -= animTimeBase;
                    }
                    // The level bar's drop, started by startLevelDrop, runs down with the race.
                    if (overlay == 0 && !crashed && levelDropTimer > 0) {
                        levelDropTimer -= animTimeBase;
                    }
                    // The snapshot redirects drawing and changes cameraHeightFixed, so both are saved
                    // here and restored after the scene is drawn.
                    Graphics savedGraphics = screenGraphics;
                    int savedSpeed = cameraHeightFixed;
                    if (overlay != 0) {
                        frameTime = 0;
                        animTimeBase = 0;
                    } else {
                        // State 45 freezes raceTime, messageTime and countdown. animTimeBase is set back
                        // to frameTime further down, so countdownTime still advances in that state.
                        if (screenState == 45) {
                            animTimeBase = 0;
                        }
                        raceTime += animTimeBase;
                        // messageTime keeps falling until it passes -3000. When it first drops below 0,
                        // messageLabel becomes 18, which is later used as a text index.
                        if (messageTime > -3000) {
                            messageTime -= animTimeBase;
                            if (messageTime < 0 && messageLabel != 18) {
                                messageLabel = 18;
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
                        if (!crashed) {
                            updateTrack();
                            for (int idx = 0; idx < traffic.length; idx++) {
                                traffic[idx].dropIfOutOfRange();
                            }
                        }
                        // For a snapshot the play area is flashed white and the scene is drawn
                        // into snapshotImage instead. The image is centred at x 104 with its
                        // bottom at y 150, drawn from a fixed height (cameraHeightFixed 46080,
                        // cameraHeight 180).
                        if (takeSnapshot) {
                            screenGraphics.setColor(16777215);
                            fillClippedRect(0, 34, 208, 146);
                            screenGraphics = snapshotImage.getGraphics();
                            screenGraphics.translate(-(104 - snapshotImage.getWidth() / 2), -(180 - snapshotImage.getHeight() - 30));
                            cameraHeightFixed = 46080;
                            cameraHeight = cameraHeightFixed >> 8;
                        }
                        // A snapshot taken on the previous frame is turned grey once, here.
                        if (snapshotToGrey) {
                            toGrayscale(snapshotImage);
                            snapshotToGrey = false;
                        }
                        if (screenState == 45) {
                            animTimeBase = frameTime;
                        }
                        projectRoad();
                        projectBoxes();
                        updateTimers(frameTime);
                    }
                    // Ground below groundTop is filled in four fog bands of 3, 6, 12 and 24 px (45
                    // px in total). Going down, each band holds a further quarter of groundColor
                    // against groundFarColor, so the last one and the ground below it are groundColor.
                    if (overlay == 0 || redrawAll) {
                        resetClip();
                        clipArea(0, sceneTop, 208, sceneBottom - sceneTop);
                        screenGraphics.setColor(groundColor);
                        int groundTop;
                        // groundTop is backdropY + backdropHeight, limited to roadTop and kept at y 34
                        // or lower on screen.
                        if ((groundTop = backdropY + backdropHeight) > roadTop) {
                            groundTop = roadTop;
                        }
                        if (groundTop < 34) {
                            groundTop = 34;
                        }
                        if (180 - groundTop > 0) {
                            for (int band = 0; band < 4; band++) {
                                screenGraphics.setColor(blendColor(groundColor, groundFarColor, (band + 1) * 256 / 4));
                                fillClippedRect(0, groundTop, 208, 3 << band);
                                groundTop += 3 << band;
                            }
                        }
                        fillClippedRect(0, groundTop, 208, 180 - groundTop);
                        screenGraphics.setColor(skyColor);
                        resetClip();
                        clipArea(0, 34, 208, 146);
                        if (backdropY > sceneTop) {
                            fillClippedRect(0, sceneTop, 208, backdropY - sceneTop);
                        }
                        drawRoad();
                        resetClip();
                        int startX = 208;
                        int endX = 0;
                        int openBottom = roadTop;
                        int fullBottom = roadTop;
                        if (roadTop > backdropY + backdropHeight) {
                            fullBottom = openBottom = backdropY + backdropHeight;
                        }
                        int openLeft = 0;
                        int openRight = 208;
                        int openTop = backdropY;
                        backdropImage.getWidth();
                        backdropImage.getHeight();
                        backdropImage.getWidth();
                        for (int column = 0; column < columnCount; column++) {
                            // The low two bits of columnFlags classify a column. Value 2 only narrows
                            // the open sky rectangle. Value 1 also paints sky around its skewed
                            // outline before narrowing. Value 0 is ignored.
                            if ((columnFlags[column] & 3) != 0) {
                                if ((columnFlags[column] & 3) == 2) {
                                    if (boxScreenRight[column] < openRight) {
                                        openRight = boxScreenRight[column];
                                    }
                                    if (boxScreenLeft[column] > openLeft) {
                                        openLeft = boxScreenLeft[column];
                                    }
                                    if (boxScreenTop[column] > openTop) {
                                        openTop = boxScreenTop[column];
                                    }
                                } else if ((columnFlags[column] & 3) == 1) {
                                    int left = boxScreenLeft[column];
                                    int right = boxScreenRight[column];
                                    int bottom = boxScreenBottom[column];
                                    int top = boxScreenTop[column];
                                    // The outline widens by (right - left) * tunnelFaceWidth / 1000 on each
                                    // side; a 40 px span with tunnelFaceWidth 250 adds 10 px. The top rises
                                    // by (bottom - top) * tunnelFaceHeight / tunnelHeight.
                                    int faceWidth = (right - left) * tunnelFaceWidth / 1000;
                                    int faceHeight = (bottom - top) * tunnelFaceHeight / tunnelHeight;
                                    int skewedLeft = left - faceWidth;
                                    int skewedRight = right + faceWidth;
                                    int skewedTop = bottom - faceHeight;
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
                                        drawWrappedImage(backdropImage, backdropX, openTop - backdropY, openLeft, openTop, startX - openLeft, fullBottom - openTop);
                                    }
                                    if (openRight > endX) {
                                        drawWrappedImage(backdropImage, backdropX, openTop - backdropY, endX, openTop, openRight - endX, fullBottom - openTop);
                                    }
                                    if (openTop < openBottom) {
                                        drawWrappedImage(backdropImage, backdropX, openTop - backdropY, openLeft, openTop, openRight - openLeft, openBottom - openTop);
                                    }
                                    if (boxScreenRight[column] < openRight) {
                                        openRight = boxScreenRight[column];
                                    }
                                    if (boxScreenLeft[column] > openLeft) {
                                        openLeft = boxScreenLeft[column];
                                    }
                                    if (boxScreenTop[column] > openTop) {
                                        openTop = boxScreenTop[column];
                                    }
                                    startX = 208;
                                    endX = 0;
                                    openBottom = roadTop;
                                    if (roadTop > backdropY + backdropHeight) {
                                        openBottom = backdropY + backdropHeight;
                                    }
                                }
                            }
                        }
                        if (openTop < openBottom) {
                            drawWrappedImage(backdropImage, backdropX, openTop - backdropY, openLeft, openTop, openRight - openLeft, openBottom - openTop);
                        }
                        // Sorting is skipped under an overlay without a redraw request. It is also
                        // skipped for one frame when justShown is set, which is then cleared.
                        if (overlay != 0 && !redrawAll || justShown) {
                            justShown = false;
                        } else {
                            // Sort every visible object into its map column, then order each column by depth
                            if (!crashed) {
                                for (int idx = 0; idx < traffic.length; idx++) {
                                    if (traffic[idx].active) {
                                        int column;
                                        if ((column = traffic[idx].column - firstColumn) < 0) {
                                            column = traffic[idx].column + segmentCount - firstColumn;
                                        }
                                        short sub;
                                        // Objects behind firstColumn wrap by segmentCount. Anything
                                        // outside the columnCount visible columns, or past a
                                        // column's capacity, is dropped.
                                        if (column >= 0 && column < columnCount && (sub = columnSpriteCounts[column]) < columnSprites[column].length) {
                                            // An entry packs spriteId into the low 12 bits and the
                                            // actor index above them. It stays a positive short
                                            // only for indices up to 7 with spriteId below 4096.
                                            columnSprites[column][sub] = (short) (traffic[idx].spriteId + (idx << 12));
                                            columnSpriteDepths[column][sub] = traffic[idx].depth;
                                            columnSpriteCounts[column]++;
                                        }
                                    }
                                }
                            }
                            if (lap <= lapCount && finishFlag.active) {
                                int column;
                                if ((column = finishFlag.column - firstColumn) < 0) {
                                    column = finishFlag.column + segmentCount - firstColumn;
                                }
                                short sub;
                                if (column >= 0 && column < columnCount && (sub = columnSpriteCounts[column]) < columnSprites[column].length) {
                                    columnSprites[column][sub] = (short) finishFlag.spriteId;
                                    columnSpriteDepths[column][sub] = finishFlag.depth;
                                    columnSpriteCounts[column]++;
                                }
                            }
                            for (int idx = 0; idx < bodies.length; idx++) {
                                if (bodies[idx].active) {
                                    int column;
                                    if ((column = bodies[idx].column - firstColumn) < 0) {
                                        column = bodies[idx].column + segmentCount - firstColumn;
                                    }
                                    short sub;
                                    if (column >= 0 && column < columnCount && (sub = columnSpriteCounts[column]) < columnSprites[column].length) {
                                        columnSprites[column][sub] = (short) (bodies[idx].spriteId + (idx << 12));
                                        columnSpriteDepths[column][sub] = bodies[idx].depth;
                                        columnSpriteCounts[column]++;
                                    }
                                }
                            }
                            for (int idx = 0; idx < rivals.length; idx++) {
                                if (rivals[idx].active) {
                                    int column;
                                    if ((column = rivals[idx].column - firstColumn) < 0) {
                                        column = rivals[idx].column + segmentCount - firstColumn;
                                    }
                                    short sub;
                                    if (column >= 0 && column < columnCount && (sub = columnSpriteCounts[column]) < columnSprites[column].length) {
                                        columnSprites[column][sub] = (short) (rivals[idx].spriteId + (idx << 12));
                                        columnSpriteDepths[column][sub] = rivals[idx].depth;
                                        columnSpriteCounts[column]++;
                                    }
                                }
                            }
                            if (lap <= lapCount && enemy.active) {
                                int column;
                                if ((column = enemy.column - firstColumn) < 0) {
                                    column = enemy.column + segmentCount - firstColumn;
                                }
                                short sub;
                                if (column >= 0 && column < columnCount && (sub = columnSpriteCounts[column]) < columnSprites[column].length) {
                                    columnSprites[column][sub] = (short) enemy.spriteId;
                                    columnSpriteDepths[column][sub] = enemy.depth;
                                    columnSpriteCounts[column]++;
                                }
                            }
                            if (lap <= lapCount && hazard.active) {
                                int column;
                                if ((column = hazard.column - firstColumn) < 0) {
                                    column = hazard.column + segmentCount - firstColumn;
                                }
                                short sub;
                                if (column >= 0 && column < columnCount && (sub = columnSpriteCounts[column]) < columnSprites[column].length) {
                                    columnSprites[column][sub] = (short) hazard.spriteId;
                                    // hazard gets depth 0, so it sorts to the end of its
                                    // column.
                                    columnSpriteDepths[column][sub] = 0;
                                    columnSpriteCounts[column]++;
                                }
                            }
                            int playerColumn;
                            if ((playerColumn = player.column - firstColumn) < 0) {
                                playerColumn = player.column + segmentCount - firstColumn;
                            }
                            short playerSub;
                            if (playerColumn >= 0 && playerColumn < columnCount && (playerSub = columnSpriteCounts[playerColumn]) < columnSprites[playerColumn].length) {
                                // The player is stored as entry 0, with no index bits.
                                columnSprites[playerColumn][playerSub] = 0;
                                columnSpriteDepths[playerColumn][playerSub] = player.depth;
                                columnSpriteCounts[playerColumn] = (short) (playerSub + 1);
                            }
                            for (int column = 0; column < columnCount; column++) {
                                if (columnSpriteCounts[column] > 1) {
                                    // Each column is ordered by descending depth with an exchange
                                    // sort, so the deepest object comes first.
                                    for (int first = 0; first < columnSpriteCounts[column] - 1; first++) {
                                        for (int second = first + 1; second < columnSpriteCounts[column]; second++) {
                                            if (columnSpriteDepths[column][first] < columnSpriteDepths[column][second]) {
                                                short swapId = columnSprites[column][first];
                                                columnSprites[column][first] = columnSprites[column][second];
                                                columnSprites[column][second] = swapId;
                                                int swapDepth = columnSpriteDepths[column][first];
                                                columnSpriteDepths[column][first] = columnSpriteDepths[column][second];
                                                columnSpriteDepths[column][second] = swapDepth;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        drawScene();
                        // Speed lines appear once player.speed exceeds speedThresholds[1]. There are 12
                        // rays from (104, 112 + cameraTilt). sinAt and cosAt values are scaled
                        // down by >> 8, so a value of 256 puts the inner end 20 px out.
                        if (!crashed && player.speed > player.speedThresholds[1]) {
                            resetClip();
                            clipArea(1, 35, 206, 144);
                            for (int line = 0; line < 12; line++) {
                                int dirX = -sinAt(speedLines[line][0]);
                                int dirY = cosAt(speedLines[line][0]);
                                int length = (60 - cameraTilt + speedLines[line][1]) / 10;
                                // Angles 78 to 177 use speedLineColorUp; the rest use speedLineColorDown.
                                if (speedLines[line][0] >= 78 && speedLines[line][0] <= 177) {
                                    screenGraphics.setColor(speedLineColorUp);
                                } else {
                                    screenGraphics.setColor(speedLineColorDown);
                                }
                                screenGraphics.drawLine(104 + (dirX * 20 >> 8),
                                        112 + cameraTilt + (dirY * 20 >> 8),
                                        104 + speedLineShift + (dirX * length >> 8),
                                        112 + cameraTilt + (dirY * length >> 8));
                            }
                            endSpeedLines();
                        }
                        if (takeSnapshot) {
                            snapshotToGrey = true;
                            // Undoes the snapshot translation and restores the graphics and height
                            // saved above.
                            screenGraphics.translate(104 - snapshotImage.getWidth() / 2, 180 - snapshotImage.getHeight() - 30);
                            writeNumberField(toDisplaySpeed(player.speed), 0, 0, 0, 20, 4);
                            screenGraphics = savedGraphics;
                            cameraHeightFixed = savedSpeed;
                            cameraHeight = cameraHeightFixed >> 8;
                        }
                        if (snapshotTimer > 0 && !takeSnapshot && !crashed) {
                            resetClip();
                            int slideX = 0;
                            int slideY = 0;
                            // The snapshot panel slides in from above while snapshotTimer is over 3000
                            // and slides out to the right below 1000. For example, 3500 puts it 50
                            // px up and 500 puts it 50 px right.
                            if (snapshotTimer < 1000) {
                                slideX = (1000 - snapshotTimer) / 10;
                            } else if (snapshotTimer > 3000) {
                                slideY = (snapshotTimer - 3000) / 10;
                            }
                            screenGraphics.setColor(16777215);
                            fillClippedRect(128 + slideX, 38 - slideY, snapshotImage.getWidth() + 4, snapshotImage.getHeight() + 4);
                            drawImage(snapshotImage, 130 + slideX, 40 - slideY, 20);
                            fillClippedRect(128 + slideX, 38 - slideY + snapshotImage.getHeight() + 4, 74, 12);
                            drawText(new StringBuffer().append("+ ").append(snapshotBonus).append(" $").toString(), 0,
                                    128 + (4 + snapshotImage.getWidth() >> 1) + slideX,
                                    38 + snapshotImage.getHeight() + 2 + 12 - slideY, 33);
                        }
                        takeSnapshot = false;
                        if (screenState != 45 && (countdownStarted || !redrawAll)) {
                            // cameraMoveTimer drives a camera move. Above 3500 the three values ease
                            // toward the table entry for player.cameraEntry. From 1500 to 3500 they
                            // hold there, and below 1500 they ease back to entry 0. A value of 0
                            // drops below zero at once, which restores the defaults.
                            if (cameraMoveTimer >= 0) {
                                if (cameraMoveTimer == 0) {
                                    cameraMoveTimer--;
                                } else if (cameraMoveTimer > 3500) {
                                    int remaining;
                                    // Each frame covers frameTime / remaining of the gap, so the
                                    // value lands on its target as remaining reaches the frame
                                    // time. For example, a gap of 1000 with 200 ms left and a 40
                                    // ms frame moves 200. Flooring remaining at frameTime keeps the
                                    // step from overshooting.
                                    if ((remaining = cameraMoveTimer - 3500) < frameTime) {
                                        remaining = frameTime;
                                    }
                                    cameraHeightFixed -= frameTime * (cameraHeightFixed - cameraHeightTable[player.cameraEntry - 1 + 1]) / remaining;
                                    focalLengthFixed -= frameTime * (focalLengthFixed - cameraScaleTable[player.cameraEntry - 1 + 1]) / remaining;
                                    cameraTiltFixed -= frameTime * (cameraTiltFixed - cameraShiftTable[player.cameraEntry - 1 + 1]) / remaining;
                                } else if (cameraMoveTimer < 1500) {
                                    int remaining;
                                    if ((remaining = cameraMoveTimer) < frameTime) {
                                        remaining = frameTime;
                                    }
                                    cameraHeightFixed += frameTime * (cameraHeightTable[0] - cameraHeightFixed) / remaining;
                                    focalLengthFixed += frameTime * (cameraScaleTable[0] - focalLengthFixed) / remaining;
                                    cameraTiltFixed += frameTime * (cameraShiftTable[0] - cameraTiltFixed) / remaining;
                                } else {
                                    cameraHeightFixed = cameraHeightTable[player.cameraEntry - 1 + 1];
                                    focalLengthFixed = cameraScaleTable[player.cameraEntry - 1 + 1];
                                    cameraTiltFixed = cameraShiftTable[player.cameraEntry - 1 + 1];
                                }
                                cameraMoveTimer -= frameTime;
                                if (cameraMoveTimer < 0) {
                                    // The defaults match the >> 8 scaling used below: 76800 >> 8
                                    // is 300.
                                    cameraHeight = 300;
                                    cameraHeightFixed = 76800;
                                    focalLength = 128;
                                    cameraTilt = 0;
                                    player.cameraEntry = 0;
                                } else {
                                    cameraHeight = cameraHeightFixed >> 8;
                                    focalLength = focalLengthFixed >> 8;
                                    cameraTilt = cameraTiltFixed >> 8;
                                }
                            }
                        } else {
                            // Before the start, the mode title and its hints are shown. A race
                            // begun from state 40 has quickRace set and uses title 60.
                            int titleIndex;
                            if (quickRace) {
                                titleIndex = 4;
                            } else {
                                titleIndex = mode - 0;
                            }
                            resetClip();
                            String title = new String(textData[56 + titleIndex]);
                            drawText(new StringBuffer().append(" -- ").append(title).append(" -- ").toString(), 0, 104, 42, 3);
                            if (!countdownStarted) {
                                cameraMoveTimer = -1;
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
                                    String str = new StringBuffer().append("- ").append(new String(textData[hintStart + hint])).toString();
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
                                // keeps the state it had last time, which is held in promptShown.
                                if (blinkTimer % 4 < 2 && !redrawAll || redrawAll && promptShown) {
                                    drawTextLines(textData[71], 0, 104, 172, 33);
                                    promptShown = true;
                                } else {
                                    promptShown = false;
                                }
                                // A key press starts the countdown, except in the pause menu or
                                // while keyStates[10] is non-zero.
                                if (keyStates[10] == 0 && anyKeyPressed() && screenState != 46) {
                                    countdownStarted = true;
                                }
                            } else {
                                int sequence = -1;
                                // During the first 1000 ms the height eases from 1100 down to 300
                                // along a squared curve. At 500 ms, inverse is 512 and eased is
                                // 256, so the height is 300 + 200 = 500.
                                if (countdownTime < 1000) {
                                    cameraHeight = 300;
                                    int inverse;
                                    int eased = (inverse = 1024 - (countdownTime << 10) / 1000) * inverse >> 10;
                                    cameraHeight += 800 * eased >> 10;
                                    cameraHeightFixed = cameraHeight << 8;
                                } else if (countdownTime >= 1200) {
                                    // From 1200 ms, sequences 11 to 14 play for 1100 ms each. At
                                    // 5600 ms the race starts in state 44; state 46 is left alone.
                                    if (countdownTime < 2300) {
                                        queueTrack(7, 1);
                                        sequence = 11;
                                    } else if (countdownTime < 3400) {
                                        sequence = 12;
                                    } else if (countdownTime < 4500) {
                                        sequence = 13;
                                    } else if (countdownTime < 5600) {
                                        sequence = 14;
                                    } else {
                                        prefetchTrack(19);
                                        if (screenState != 46) {
                                            screenState = 44;
                                        }
                                        hintsSeen = true;
                                    }
                                }
                                if (sequence != -1) {
                                    resetClip();
                                    countdownSprite.startSequence(sequence);
                                    countdownSprite.draw(104, 102);
                                }
                                if (countdownTime >= 1200) {
                                    if (mode == 3) {
                                        if (blinkTimer % 4 < 2) {
                                            resetClip();
                                            drawText(new StringBuffer().append(" $$ ").append(formatThousands(10000)).append(" $$ ").toString(), 0, 104, 135, 3);
                                        }
                                    } else if (mode == 1 && blinkTimer % 4 < 2) {
                                        resetClip();
                                        drawText(new StringBuffer().append(new String(textData[52])).append("\n")
                                                .append(new String(textData[61 + rivalCarPairs[carState[0] * 2 + 1]])).toString(), 0, 104, 140, 3);
                                    }
                                }
                                // countdownTime advances with the scaled time, which state 45
                                // restores above.
                                countdownTime += animTimeBase;
                            }
                        }
                        if (crashed) {
                            // The summary appears once the view is lowered by 34, or at once for
                            // deathReason 2. Mode 1 shows no amount; the other modes show balance
                            // / 2.
                            if (translateY == -34 || deathReason == 2) {
                                crashSummaryShown = true;
                                applyTranslate(0, 0);
                                String summary;
                                if (mode == 1) {
                                    summary = "";
                                } else {
                                    String head = new StringBuffer().append(new String(textData[46])).append("\n").append(balance / 2).append(" ").toString();
                                    String tail = new String(textData[47]);
                                    summary = new StringBuffer().append(head).append(tail).toString();
                                }
                                if (deathReason != 2) {
                                    setClip(0, 0, 208, 204);
                                    screenGraphics.setColor(0);
                                    fillClippedRect(0, 0, 208, 57);
                                    fillClippedRect(0, 144, 208, 204);
                                    drawTextLines(textData[45], 0, 104, 28, 3);
                                    drawText(summary, 0, 104, 176, 3);
                                } else {
                                    setClip(0, 0, 208, 204);
                                    screenGraphics.setColor(0);
                                    fillClippedRect(0, 0, 208, 42);
                                    fillClippedRect(0, 172, 208, 32);
                                    drawTextLines(textData[45], 0, 104, 21, 3);
                                    drawText(summary, 0, 104, 188, 3);
                                }
                            }
                            uiSprite.anim = sprites[29];
                            uiSprite.startSequence(38);
                            uiSprite.draw(120, 102);
                        }
                        if (inTakedown) {
                            setClip(0, 0, 208, 204);
                            screenGraphics.setColor(0);
                            fillClippedRect(0, 0, 208, 40);
                            fillClippedRect(0, 164, 208, 204);
                            drawTextLines(textData[messageLabel], 0, 104, 24, 3);
                            drawText("NITRO + 2", 0, 104, 180, 3);
                            if (lastTime % 100L < 50L) {
                                screenGraphics.setColor(16711680);
                                screenGraphics.fillArc(192, 45, 10, 10, 0, 360);
                            }
                            uiSprite.anim = sprites[29];
                            uiSprite.startSequence(38);
                            uiSprite.draw(120, 102);
                            uiSprite.startSequence(44);
                            uiSprite.draw(104, 102);
                            int span = highlightEnd - highlightStart;
                            int filled;
                            // The bar fill is the elapsed share of 1800; for example, takedownTimer
                            // 900 over a span of 100 fills 50.
                            if ((filled = (1800 - takedownTimer) * span / 1800) > 0) {
                                setClip(20, 164, highlightStart + filled, 40);
                            }
                            uiSprite.startSequence(45);
                            uiSprite.draw(104, 102);
                        }
                        if (lap > lapCount || mode == 3 && isRaceFinished()) {
                            // won means first place in mode 1, six or more points in mode 2, a
                            // top-three place in mode 0, and for mode 3 the same counter test as
                            // the payout.
                            int won = 0;
                            if (mode == 1) {
                                won = racePlace == 0 ? 1 : 0;
                            } else if (mode == 2) {
                                won = racePoints >= 6 ? 1 : 0;
                            } else if (mode == 0) {
                                won = racePlace <= 2 ? 1 : 0;
                            } else if (mode == 3) {
                                won = Animation.raceTable[0][4] <= 0 ? 1 : 0;
                            }
                            // lap climbs by one per frame to lapCount + 3. The win or lose
                            // track is queued on the single frame where it equals lapCount + 2.
                            if (lap == lapCount + 2) {
                                releaseTrack();
                                if (won != 0) {
                                    queueTrack(6, 1);
                                } else {
                                    queueTrack(5, 1);
                                }
                            }
                            if (lap < lapCount + 3) {
                                lap++;
                            }
                            resetClip();
                            if (won != 0) {
                                byte place = racePlace;
                                if (mode == 2) {
                                    if (racePoints >= 10) {
                                        place = 0;
                                    } else if (racePoints >= 8) {
                                        place = 1;
                                    } else if (racePoints >= 6) {
                                        place = 2;
                                    }
                                }
                                if (mode != 3) {
                                    // The place banner is sequence 11 + (2 - place): first place
                                    // is 13 and third place is 11. Mode 3 shows no banner.
                                    bannerSprite.startSequence(11 + (2 - place));
                                    bannerSprite.draw(104, 105);
                                }
                            }
                            screenGraphics.setColor(0);
                            // Seven 1-pixel black lines, one on every other row from y 95 to 107,
                            // sit behind the result text.
                            for (int stripeY = 95; stripeY < 109; stripeY += 2) {
                                fillClippedRect(0, stripeY, 208, 1);
                            }
                            if (won != 0) {
                                drawTextLines(textData[48], 0, 104, 100, 3);
                            } else if (mode == 1) {
                                drawTextLines(textData[51], 0, 104, 100, 3);
                            } else {
                                drawTextLines(textData[49], 0, 104, 100, 3);
                            }
                            if (player.speed == 0) {
                                if (mode == 2) {
                                    drawText(new StringBuffer().append(racePoints).append(" ")
                                            .append(new String(textData[53])).toString(), 0, 104, 52, 3);
                                } else if (mode == 3) {
                                    int messageIndex = 55;
                                    if (won != 0) {
                                        messageIndex = 54;
                                    }
                                    drawTextLines(textData[messageIndex], 0, 104, 52, 3);
                                    if (won != 0 && blinkTimer % 4 < 2) {
                                        drawText(new StringBuffer().append("$$ ").append(formatThousands(balance)).append(" $$").toString(), 0, 104, 80, 3);
                                    }
                                }
                            }
                        }
                        if (!crashed && !inTakedown) {
                            drawHud();
                        }
                        // State 47 keeps the redraw request so it can do its own first-frame
                        // setup.
                        if (screenState != 47) {
                            redrawAll = false;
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
                        uiSprite.anim = sprites[29];
                        uiSprite.startSequence(37);
                        uiSprite.draw(181, 145);
                        drawTextLines(textData[18], 0, 169, 145, 40);
                        drawSelectionBox(69, fontMetrics[0][1] + 3);
                        for (int row = 0; row < 4; row++) {
                            String str;
                            switch (row) {
                                case 1:
                                    str = new StringBuffer().append(new String(textData[2 + row])).append(" ")
                                            .append(new String(textData[7 + soundLevel])).toString();
                                    break;
                                default:
                                    // Row 1 joins text 3 with the sound level name 7 + soundLevel;
                                    // rows 0, 2 and 3 use texts 2, 5 and 6.
                                    str = new String(textData[2 + (row <= 1 ? row : row + 1)]);
                                    break;
                            }
                            drawText(str, 0, 104, 69 + (fontMetrics[0][1] + 3) * row, 3);
                        }
                        int input;
                        // With no confirm and no left or right press, back resumes the state saved
                        // in previousScreenMode and requests a full redraw.
                        if ((input = handleMenuKeys(4, 0)) <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                            if (input < 0) {
                                screenState = previousScreenMode;
                                redrawAll = true;
                            }
                            break section1;
                        }
                        int confirmed = 0;
                        switch (cursor) {
                            case 0:
                                if (input > 0) {
                                    screenState = previousScreenMode;
                                    redrawAll = true;
                                    confirmed = 1;
                                }
                                break;
                            case 1: {
                                if (keyStates[3] < 0) {
                                    // The sound level cycles 0 to 3 in both directions and is saved at
                                    // once.
                                    soundLevel = soundLevel == 0 ? 3 : soundLevel - 1;
                                } else {
                                    soundLevel = soundLevel == 3 ? 0 : soundLevel + 1;
                                }
                                releaseTrack();
                                persistRecord(true);
                                break;
                            }
                            case 2:
                            case 3:
                                if (input > 0) {
                                    // Rows 2 and 3 open the confirmation in state 47, which keeps
                                    // the row number in subCursor.
                                    subCursor = cursor;
                                    cursor = 0;
                                    screenState = 47;
                                    shownAfterHide = false;
                                    redrawAll = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (confirmed == 0) {
                            queueTrack(4, 1);
                        }
                        break section1;
                    }
                    if (screenState == 47) {
                        if (redrawAll) {
                            redrawAll = false;
                            // Entered from the pause menu, which clears shownAfterHide, the cursor
                            // starts on row 0.
                            if (subCursor == 2) {
                                if (shownAfterHide) {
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
                        uiSprite.anim = sprites[29];
                        uiSprite.startSequence(37);
                        uiSprite.draw(181, 139);
                        drawTextLines(textData[18], 0, 169, 139, 40);
                        drawSelectionBox(93, fontMetrics[0][1] + 4);
                        drawTextLines(textData[13], 0, 104, 76, 3);
                        for (int row = 0; row < 2; row++) {
                            int textIndex;
                            // The two answers are swapped for subCursor 2. Text 15 sits on row 0
                            // there and on row 1 otherwise, and choosing text 15 carries out the
                            // action.
                            if (subCursor == 2) {
                                textIndex = 15 - row;
                            } else {
                                textIndex = 14 + row;
                            }
                            drawTextLines(textData[textIndex], 0, 104, 93 + (fontMetrics[0][1] + 3) * row, 3);
                        }
                        int input;
                        if ((input = handleMenuKeys(2, 0)) > 0) {
                            if (subCursor == 2) {
                                if (cursor == 0) {
                                    // Row 2's action unloads the race through state 43. raceQuit
                                    // together with quickRace makes the state-2 loader go straight to
                                    // state 7 without results.
                                    releaseTrack();
                                    previousScreenMode = screenState;
                                    screenState = 43;
                                    raceQuit = true;
                                    rewardBooked = false;
                                    quickRace = true;
                                } else {
                                    screenState = 46;
                                    cursor = 0;
                                }
                            } else if (cursor == 1) {
                                releaseTrack();
                                screenState = -1;
                            } else {
                                screenState = 46;
                                cursor = 0;
                            }
                        }
                        break section1;
                    }
                    // Entry 8 opens the pause menu and remembers the race state to resume.
                    if (keyStates[8] < 0) {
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
            uiSprite.anim = sprites[4];
            uiSprite.startSequence(2 + pictureVariant);
            uiSprite.draw(104, 76);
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
                uiSprite.anim = sprites[38];
                uiSprite.startSequence(1);
                uiSprite.draw(104, 136);
            }
            uiSprite.anim = sprites[3];
            uiSprite.startSequence(0);
            uiSprite.draw(9, 164);
            uiSprite.startSequence(1);
            uiSprite.draw(199, 164);
            // The selected entry's label is drawn on the left and its amount on the right. Left
            // and right step through the 14 entries, wrapping and skipping empty ones.
            drawImage(images[4 + cursor * 2], 15, 163, 6);
            drawImage(images[4 + cursor * 2 + 1], 193, 163, 10);
            if (keyStates[3] < 0) {
                queueTrack(4, 1);
                cursor = cursor == 0 ? 13 : cursor - 1;
                while (images[4 + cursor * 2] == null) {
                    cursor = cursor == 0 ? 13 : cursor - 1;
                }
                break section1;
            }
            if (keyStates[4] < 0) {
                queueTrack(4, 1);
                cursor = cursor == 13 ? 0 : cursor + 1;
                while (images[4 + cursor * 2] == null) {
                    cursor = cursor == 13 ? 0 : cursor + 1;
                }
                break section1;
            }
            if (keyStates[7] >= 0 && keyStates[8] >= 0) {
                break section1;
            }
            // This uses the same exit rule as state 26, and it also releases frame set 111, which
            // state 29 built.
            if (achievements[24] == 0 && achievements[26] == 0 && achievements[27] == 0 && achievements[25] == 0) {
                uiSprite.frameImage = null;
                uiSprite.anim = null;
                clearFrames(54 + carState[0] * 2);
                clearFrames(52 + pictureVariant);
                clearFrames(111);
                screenState = 7;
                enterSubmenu();
                pageIndex = 0;
                screenStack[pageIndex] = screenState;
                cursorStack[pageIndex] = 0;
                if (!quickRace) {
                    screenState = 9;
                    enterSubmenu();
                }
                break section1;
            }
            screenState = 31;
            enterSubmenu();
            pageIndex = 0;
            screenStack[pageIndex] = screenState;
            cursorStack[pageIndex] = 0;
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
            drawMenuRow(9, 88, fontMetrics[0][1] + 6, false);
            for (int row = 0; row < 2; row++) {
                // Images 0 to 10 are plain and 11 to 21 are highlighted copies. Row labels are 0/1
                // or 11/12, the metricUnits value is 9/10 or 20/21, and the soundLevel value is 5 to
                // 8 or 16 to 19.
                int imageIndex = row == cursor ? row + 11 : row;
                drawImage(images[imageIndex], 20, 88 + (fontMetrics[0][1] + 6) * row, 6);
                switch (row) {
                    case 0: {
                        imageIndex = (row == cursor ? 20 : 9) + (metricUnits ? 0 : 1);
                        break;
                    }
                    case 1: {
                        imageIndex = (row == cursor ? 16 : 5) + soundLevel;
                        break;
                    }
                    default:
                        break;
                }
                if (row != cursor) {
                    drawImage(images[imageIndex], 188, 88 + (fontMetrics[0][1] + 6) * row, 10);
                } else {
                    uiSprite.anim = sprites[3];
                    uiSprite.startSequence(1);
                    uiSprite.draw(188, 89 + (fontMetrics[0][1] + 6) * row);
                    uiSprite.measureFrame(0);
                    // With the right arrow at 188, the value is right-aligned to the arrow's width
                    // less the gap fontMetrics[0][2]. The left arrow then sits one gap before
                    // the value.
                    int valueRight = 188 - (uiSprite.frameWidth - fontMetrics[0][2]);
                    drawImage(images[imageIndex], valueRight, 88 + (fontMetrics[0][1] + 6) * row, 10);
                    int arrowX = valueRight - (images[imageIndex].getWidth() + fontMetrics[0][2]);
                    uiSprite.startSequence(0);
                    uiSprite.draw(arrowX, 89 + (fontMetrics[0][1] + 6) * row);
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
            // soundLevel on row 1: left steps down and the others step up.
            if (optionInput <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                break section1;
            }
            switch (cursor) {
                case 0:
                    queueTrack(4, 1);
                    metricUnits = !metricUnits;
                    break section1;
                case 1: {
                    int previousLevel = soundLevel;
                    if (keyStates[3] < 0) {
                        soundLevel = soundLevel == 0 ? 3 : soundLevel - 1;
                    } else {
                        soundLevel = soundLevel == 3 ? 0 : soundLevel + 1;
                    }
                    if (previousLevel != soundLevel) {
                        releaseTrack();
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
            if (transitionFrames < 1) {
                drawMenuRowTall(51, 78, fontMetrics[0][1] + 6, true);
            }
            drawImage(images[6], 104, 49, 17);
            for (int row = 0; row < 3; row++) {
                int imageIndex = row == cursor ? row + 3 : row;
                drawImage(images[imageIndex], 62 + rowSlideOffset(row), 78 + (fontMetrics[0][1] + 6) * row, 6);
            }
            int rewardInput;
            // The chosen tier goes into carState[3] and sets the mode 1 first-place payout from
            // betRewards.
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
            // transitionFrames is 10 on the first frame after a track change (set to 11, then decremented).
            // The static frame is therefore redrawn once then, and again on redraw requests.
            if (transitionFrames <= 0 || transitionFrames == 10 || redrawAll) {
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
            if (transitionFrames <= 0) {
                drawImage(frameImages[4 + cursor][0], 0, 9, 20);
            } else {
                setClip(0, 9, 208, 31);
                int offset;
                int incoming;
                int outgoing;
                if (slideBack) {
                    // During the slide, both track pictures are offset by transitionFrames * 31 / 11 of the
                    // 31-pixel strip: 10 gives 28 and 0 gives 0. slideBack picks the direction.
                    offset = transitionFrames * 31 / 11;
                    incoming = 4 + (cursor == 6 ? 0 : cursor + 1);
                    outgoing = 4 + cursor;
                } else {
                    offset = 31 - transitionFrames * 31 / 11;
                    incoming = 4 + cursor;
                    outgoing = 4 + (cursor == 0 ? 6 : cursor - 1);
                }
                drawImage(frameImages[incoming][0], 0, 9 + offset, 36);
                drawImage(frameImages[outgoing][0], 0, 9 + offset, 20);
                setClip(0, 0, 208, 204);
            }
            drawImage(images[14 + cursor], 204, 40, 10);
            if (transitionFrames <= 0 || transitionFrames == 10 || redrawAll) {
                drawMenuRowTall(12, 60, fontMetrics[0][1], cursor < unlockedTracks);
                drawImage(images[35], 208, 181, 24);
                drawImage(images[28 + cursor], 6, 166, 20);
                drawImage(images[21 + cursor], 202, 166, 24);
                // Visiting a track clears its blink bit in blinkingTracks.
                if ((blinkingTracks & 1 << cursor) != 0) {
                    blinkingTracks &= ~(1 << cursor);
                }
                for (int row = 0; row < 7; row++) {
                    int imageIndex = row == cursor && row < unlockedTracks ? row + 7 : row;
                    if ((blinkingTracks & 1 << row) != 0 && blinkTimer % 8 >= 4) {
                        uiSprite.anim = sprites[3];
                        uiSprite.startSequence(14);
                        uiSprite.draw(13, 60 + fontMetrics[0][1] * row);
                    }
                    drawImage(images[imageIndex], 23 - (row < unlockedTracks ? 0 : 9), 60 + fontMetrics[0][1] * row, 6);
                }
                if (cursor < unlockedTracks) {
                    uiSprite.anim = sprites[3];
                    uiSprite.startSequence(15 + cursor);
                    uiSprite.draw(194, 59);
                }
            }
            // previousTrack keeps the cursor from before handleMenuKeys, so that track's frame
            // set 44 + previousTrack can be released.
            int previousTrack = cursor;
            int trackInput;
            // Only tracks below unlockedTracks can be chosen. Mode 3 goes straight to loading and
            // the other modes to the car screen.
            if ((trackInput = handleMenuKeys(7, 3)) > 0 && cursor < unlockedTracks) {
                carState[1] = cursor;
                if (carState[2] == 3) {
                    screenState = 41;
                } else {
                    screenState = 11;
                }
                blinkingTracks &= ~(1 << cursor);
                enterSubmenu();
                break section1;
            }
            if (trackInput < 0) {
                clearFrames(44 + previousTrack);
                System.gc();
                leaveSubmenu();
                break section1;
            }
            if (keyStates[1] >= 0 && keyStates[2] >= 0) {
                break section1;
            }
            // On a move the slide restarts, and only the new track's picture stays built.
            transitionFrames = 11;
            queueTrack(4, 1);
            clearFrames(44 + previousTrack);
            buildFrameInPlace(44 + cursor, 0, 1);
            System.gc();
            if (keyStates[1] < 0) {
                slideBack = true;
                break section1;
            }
            slideBack = false;
            break section1;
        }
            // Upgrade shop (state 16)
            setClip(0, 0, 208, 204);
            // Outside a full redraw, only the 208x42 strip at y 83 is repainted from the backdrop.
            if (transitionFrames != 10 && !redrawAll && !shopRedraw) {
                drawClippedRegion(frameImages[1][0], 0, 83, 208, 42, 0, 0, 96, 20);
            } else {
                drawImage(frameImages[1][0], 104, 13, 17);
            }
            // shopRedraw is a one-frame full-redraw flag for this screen and is cleared after
            // drawing.
            if (transitionFrames == 10 || redrawAll || shopRedraw) {
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 22);
                fillClippedRect(0, 191, 208, 13);
                drawDivider(0, 190);
                if (screenStack[pageIndex - 1] == 13) {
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
                uiSprite.anim = sprites[5 + carState[0]];
                uiSprite.startSequence(1);
                uiSprite.draw(0, 10);
                drawImage(images[8], 22, 9, 6);
                uiSprite.anim = sprites[3];
                for (int tab = 0; tab < 8; tab++) {
                    if (tab == cursor) {
                        uiSprite.paletteIndex = 0;
                    } else if (carShopData[carState[0]][tab * 4 + 1 + 0][0] != 65535) {
                        uiSprite.paletteIndex = 1;
                    } else {
                        uiSprite.paletteIndex = 2;
                    }
                    uiSprite.startSequence(4 + tab);
                    uiSprite.draw(19 + tab * 24, 71);
                }
                drawImage(images[cursor], 32, 86, 6);
                uiSprite.paletteIndex = 0;
                uiSprite.startSequence(0);
                uiSprite.draw(32 - fontMetrics[0][2], 87);
                uiSprite.startSequence(1);
                uiSprite.draw(32 + images[cursor].getWidth() + fontMetrics[0][2], 87);
                // Option labels 9 to 12 are built lazily after a tab change. Owned options, shown
                // by bit tab * 4 + option of unlockMasks[car], show their name. Others show text 93
                // and the price, so a stored 25 shows 25000.
                if (images[9] == null && carShopData[carState[0]][cursor * 4 + 1 + 0][0] != 65535) {
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    int textIndex;
                    for (int option = 9; option < 13
                            && (textIndex = carShopData[carState[0]][cursor * 4 + 1 + option - 9][0]) != 65535; option++) {
                        int car = carState[0];
                        // unlockMasks[car] holds one bit per option, 8 tabs of 4, which fills all 32
                        // bits; tab 7 option 3 is bit 31.
                        if ((unlockMasks[car] & 1 << cursor * 4 + (option - 9)) != 0) {
                            images[option] = renderTextImage(textData[textIndex], 1, 20);
                        } else {
                            int price = carShopData[carState[0]][cursor * 4 + 1 + option - 9][1] * 1000;
                            String text = new StringBuffer().append(new String(textData[93]))
                                    .append(" ").append(price).append(" $").toString();
                            images[option] = createTextImage(text, 1, 20);
                        }
                    }
                }
            }
            if (transitionFrames < 1) {
                screenGraphics.setColor(16095010);
                fillClippedRect(31, 97 + fontMetrics[1][1] * subCursor, images[9 + subCursor].getWidth() + 2,
                        images[9 + subCursor].getHeight() - 1);
            }
            for (int option = 0; option < 4 && images[9 + option] != null; option++) {
                // Options whose bit is set in blinkingOptions[car] blink on 7 of every 14 frames once the
                // transition ends.
                if (transitionFrames >= 0 || blinkTimer % 14 < 7 || (blinkingOptions[carState[0]] & 1 << cursor * 4 + option) == 0) {
                    drawImage(images[9 + option], 32 + rowSlideOffset(option), 95 + fontMetrics[1][1] * option, 20);
                }
            }
            if (transitionFrames == 10 || redrawAll || shopRedraw) {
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
                    drawImage(images[13 + stat], 104, 138 + fontMetrics[1][1] * stat, 24);
                    drawImage(images[17 + stat], 104 + fontMetrics[0][2], 138 + fontMetrics[1][1] * stat, 20);
                }
                drawImage(images[21], 208, 181, 24);
            }
            shopRedraw = false;
            if (transitionFrames >= 0) {
                break section1;
            }
            // Up and down move among owned options of the tab, and left and right change tab.
            // Entry 8 starts the race only when the shop was reached from the garage (state 13);
            // entry 9 goes back.
            if (keyStates[3] >= 0 && keyStates[4] >= 0 && keyStates[7] >= 0) {
                if (keyStates[1] >= 0 && keyStates[2] >= 0) {
                    if (keyStates[8] < 0) {
                        if (screenStack[pageIndex - 1] == 13) {
                            screenState = 41;
                            storePartChoices();
                            enterSubmenu();
                            queueTrack(3, 1);
                        }
                        break section1;
                    }
                    if (keyStates[9] < 0) {
                        storePartChoices();
                        leaveSubmenu();
                        queueTrack(3, 1);
                    }
                    break section1;
                }
                queueTrack(4, 1);
                int car = carState[0];
                choose: {
                    if (keyStates[1] < 0) {
                        // Moving up from option 0, or onto an option that is not owned, jumps to
                        // the highest owned option. The scan stops only on an owned one, so every
                        // tab reached here needs at least one.
                        if (subCursor <= 0 || (unlockMasks[car] & 1 << cursor * 4 + subCursor - 1) == 0) {
                            subCursor = 3;
                            while (true) {
                                if (carShopData[carState[0]][cursor * 4 + 1 + subCursor][0] != 65535
                                        && (unlockMasks[car] & 1 << cursor * 4 + subCursor) != 0) {
                                    break choose;
                                }
                                subCursor--;
                            }
                        }
                        subCursor--;
                    } else {
                        if (keyStates[2] >= 0) {
                            break section1;
                        }
                        // Moving down stops before an absent or unowned option and wraps back to
                        // option 0.
                        if (subCursor < 3 && carShopData[carState[0]][cursor * 4 + 1 + subCursor + 1][0] != 65535
                                && (unlockMasks[car] & 1 << cursor * 4 + subCursor + 1) != 0) {
                            subCursor++;
                        } else {
                            subCursor = 0;
                        }
                    }
                }
                // The choice is stored per tab in carState[4 + tab], and its blink bit is cleared.
                carState[4 + cursor] = subCursor;
                blinkingOptions[car] &= ~(1 << cursor * 4 + subCursor);
                // Tab 0 rebuilds the car body in the chosen variant. Tabs 2 and 3 build parts from
                // groups 3 and 2: option 0 builds nothing and option n uses variant n - 1.
                if (cursor == 0) {
                    buildFrameInPlace(carFrameSets[car][0], subCursor, 1);
                } else if (cursor == 2 && subCursor != 0) {
                    buildFrameInPlace(carFrameSets[car][3], subCursor - 1, 1);
                } else if (cursor == 3 && subCursor != 0) {
                    buildFrameInPlace(carFrameSets[car][2], subCursor - 1, 1);
                }
                shopRedraw = true;
                for (int idx = 0; idx < labels.length; idx++) {
                    labels[idx] = null;
                }
                System.gc();
                break section1;
            }
            queueTrack(4, 1);
            if (keyStates[3] < 0) {
                cursor = cursor == 0 ? 7 : cursor - 1;
                // Tabs whose option 0 is absent are skipped in both directions, so at least one
                // tab must have one.
                while (carShopData[carState[0]][cursor * 4 + 1 + 0][0] == 65535) {
                    cursor = cursor == 0 ? 7 : cursor - 1;
                }
            } else {
                cursor = cursor == 7 ? 0 : cursor + 1;
                while (carShopData[carState[0]][cursor * 4 + 1 + 0][0] == 65535) {
                    cursor = cursor == 7 ? 0 : cursor + 1;
                }
            }
            // Changing tab restores that tab's stored option, restarts the transition and drops
            // the lazily built labels.
            subCursor = carState[4 + cursor];
            transitionFrames = 11;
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
            uiSprite.anim = sprites[5 + carState[0]];
            uiSprite.startSequence(1);
            uiSprite.draw(0, 24);
            drawImage(images[4], 22, 23, 6);
            drawMenuRow(43, 138, fontMetrics[0][1] + 2, true);
            for (int row = 0; row < 2; row++) {
                int imageIndex = row == cursor ? row + 2 : row;
                drawImage(images[imageIndex], 54, 138 + (fontMetrics[0][1] + 2) * row, 6);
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
                drawImage(images[5 + stat], 104, 90 + fontMetrics[1][1] * stat, 10);
                drawImage(images[8 + stat], 104 + fontMetrics[0][2], 90 + fontMetrics[1][1] * stat, 6);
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
            if (cursor < unlockedCars) {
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
            if (cursor < unlockedCars) {
                int swatchOffset = 0;
                // carShopData[car][0][6] is the paint count and carShopData[car][33] holds the colours.
                // Two swatches are shifted 8 px down, to y 52 and 60.
                if (carShopData[cursor][0][6] == 2) {
                    swatchOffset = 8;
                }
                for (int color = 0; color < carShopData[cursor][0][6]; color++) {
                    screenGraphics.setColor(carShopData[cursor][33][color]);
                    fillClippedRect(158, 44 + swatchOffset + 8 * color, 26, 6);
                    if (color == subCursor) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(0);
                    }
                    screenGraphics.drawRect(158, 44 + swatchOffset + 8 * color, 25, 5);
                }
            }
            drawImage(images[cursor], 22, 23, 6);
            drawCar(cursor, 72, 58);
            if (cursor < unlockedCars) {
                uiSprite.anim = sprites[5 + cursor];
                uiSprite.startSequence(1);
                uiSprite.draw(0, 24);
            }
            uiSprite.anim = sprites[3];
            int previousCar = cursor == 0 ? 8 : cursor - 1;
            // A neighbour arrow whose bit is set in blinkingCars blinks on 2 of every 4 frames.
            // Locked neighbours use palette 2.
            if ((blinkingCars & 1 << previousCar) != 0 && (blinkTimer & 2) != 0 || (blinkingCars & 1 << previousCar) == 0) {
                uiSprite.paletteIndex = (byte) (previousCar < unlockedCars ? 0 : 2);
                uiSprite.startSequence(0);
                uiSprite.draw(24, 58);
            }
            int nextCar = cursor == 8 ? 0 : cursor + 1;
            if ((blinkingCars & 1 << nextCar) != 0 && (blinkTimer & 2) != 0 || (blinkingCars & 1 << nextCar) == 0) {
                uiSprite.paletteIndex = (byte) (nextCar < unlockedCars ? 0 : 2);
                uiSprite.startSequence(1);
                uiSprite.draw(122, 58);
            }
            uiSprite.paletteIndex = 0;
            if (labels[0] == null) {
                buildCarInfo(cursor);
                glyphFont.anim = sprites[1];
                glyphFont.paletteIndex = 0;
                for (int stat = 12; stat < 15; stat++) {
                    images[stat] = createTextImage(labels[0 + stat - 12], 1, 20);
                }
            }
            for (int stat = 0; stat < 3; stat++) {
                drawImage(images[9 + stat], 104, 90 + fontMetrics[1][1] * stat, 10);
                drawImage(images[12 + stat], 104 + fontMetrics[0][2], 90 + fontMetrics[1][1] * stat, 6);
            }
            drawImage(images[15], 208, 181, 24);
            if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                if (keyStates[1] < 0) {
                    queueTrack(4, 1);
                    if (cursor >= unlockedCars) {
                        break section1;
                    }
                    // Up and down cycle the paint of an unlocked car, store it in carState[4] and
                    // rebuild the body.
                    subCursor = subCursor == 0 ? carShopData[cursor][0][6] - 1 : subCursor - 1;
                    carState[4] = subCursor;
                    buildFrameInPlace(carFrameSets[cursor][0], subCursor, 1);
                    break section1;
                }
                if (keyStates[2] < 0) {
                    queueTrack(4, 1);
                    if (cursor >= unlockedCars) {
                        break section1;
                    }
                    subCursor = subCursor == carShopData[cursor][0][6] - 1 ? 0 : subCursor + 1;
                    carState[4] = subCursor;
                    buildFrameInPlace(carFrameSets[cursor][0], subCursor, 1);
                    break section1;
                }
                if (keyStates[7] >= 0 && keyStates[8] >= 0) {
                    if (keyStates[9] < 0) {
                        // Back puts car 0 back if browsing left a locked car in carState[0].
                        if (carState[0] >= unlockedCars) {
                            carState[0] = 0;
                        }
                        for (int group = 0; group < carFrameSets[cursor].length; group++) {
                            clearFrames(carFrameSets[cursor][group]);
                        }
                        System.gc();
                        leaveSubmenu();
                        queueTrack(3, 1);
                    }
                    break section1;
                }
                if (cursor >= unlockedCars) {
                    break section1;
                }
                // If the entry below on the stack is the menu root 7, confirming opens the shop;
                // otherwise it opens the garage.
                if (screenStack[pageIndex - 1] == 7) {
                    screenState = 15;
                } else {
                    screenState = 13;
                }
                blinkingCars &= ~(1 << cursor);
                storePartChoices();
                enterSubmenu();
                queueTrack(3, 1);
                break section1;
            }
            queueTrack(4, 1);
            // An unlocked car is saved as current before moving. A locked one still goes into
            // carState[0] for display and is undone on back.
            if (cursor < unlockedCars) {
                carState[0] = cursor;
                carState[4] = subCursor;
                storePartChoices();
            }
            if ((blinkingCars & 1 << cursor) != 0) {
                blinkingCars &= ~(1 << cursor);
            }
            // The frame sets of the car being left are released before the next car's frames are
            // built.
            for (int group = 0; group < carFrameSets[cursor].length; group++) {
                clearFrames(carFrameSets[cursor][group]);
            }
            if (keyStates[3] < 0) {
                cursor = cursor == 0 ? 8 : cursor - 1;
            } else {
                cursor = cursor == 8 ? 0 : cursor + 1;
            }
            carState[0] = cursor;
            loadPartChoices();
            subCursor = carState[4];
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
            // After the transition, the row frame and the description are drawn. descriptionOffsets[cursor]
            // moves shorter descriptions down.
            if (transitionFrames < 1) {
                drawMenuRow(51, 78, fontMetrics[0][1] + 2, cursor < unlockedModes);
                drawImage(images[8 + cursor], 104, 151 + descriptionOffsets[cursor], 17);
            }
            if ((blinkingModes & 1 << cursor) != 0) {
                blinkingModes &= ~(1 << cursor);
            }
            for (int row = 0; row < 4; row++) {
                int imageIndex = row == cursor ? row + 4 : row;
                if ((blinkingModes & 1 << row) != 0 && blinkTimer % 8 >= 4) {
                    uiSprite.anim = sprites[3];
                    uiSprite.startSequence(14);
                    uiSprite.draw(52, 78 + (fontMetrics[0][1] + 2) * row);
                }
                drawImage(images[row < unlockedModes ? imageIndex : row], 62 + rowSlideOffset(row) - (row < unlockedModes ? 0 : 9), 78 + (fontMetrics[0][1] + 2) * row, 6);
            }
            int modeInput;
            // Only modes below unlockedModes can be chosen. Modes 1 and 3 draw a random track. Mode 1
            // goes to the reward choice (19), mode 3 straight to loading (41), and modes 0 and 2
            // to track selection (17).
            if ((modeInput = handleMenuKeys(unlockedModes, 3)) > 0 && cursor < unlockedModes) {
                switch (cursor) {
                    case 0:
                        screenState = 17;
                        carState[2] = 0;
                        break;
                    case 1:
                        screenState = 19;
                        carState[2] = 1;
                        carState[1] = rnd(0, unlockedTracks);
                        break;
                    case 2:
                        screenState = 17;
                        carState[2] = 2;
                        break;
                    case 3:
                        screenState = 41;
                        carState[2] = 3;
                        carState[1] = rnd(0, unlockedTracks);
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
            if (transitionFrames < 1) {
                drawMenuRow(51, 60, fontMetrics[0][1] + 2, true);
            }
            for (int row = 0; row < 7; row++) {
                int imageIndex = row == cursor ? row + 7 : row;
                drawImage(images[imageIndex], 62 + rowSlideOffset(row), 60 + (fontMetrics[0][1] + 2) * row, 6);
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
                // option and set money to 10000000; 6 instead of the final 5 adds 10000. The
                // wrong one of the two keys resets the count; frames with neither key keep it.
                switch (cheatStep) {
                    case 0:
                        if (keyStates[5] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (keyStates[6] >= 0 && keyStates[6] >= 0 && keyStates[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 1:
                        if (keyStates[6] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (keyStates[5] >= 0 && keyStates[6] >= 0 && keyStates[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 2:
                        if (keyStates[6] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (keyStates[5] >= 0 && keyStates[6] >= 0 && keyStates[5] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 3:
                        if (keyStates[5] < 0) {
                            cheatStep++;
                            break;
                        }
                        if (keyStates[5] >= 0 && keyStates[6] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        cheatStep = 0;
                        break;
                    case 4:
                        if (keyStates[5] < 0) {
                            queueTrack(3, 1);
                            storageDisabled = true;
                            cheatStep = 0;
                            money = 10000000;
                            unlockedCars = 9;
                            unlockedTracks = 7;
                            unlockedModes = 4;
                            for (int idx = 0; idx < 9; idx++) {
                                unlockMasks[idx] = -1;
                            }
                            saveProgress();
                            break;
                        }
                        if (keyStates[6] < 0) {
                            queueTrack(3, 1);
                            cheatStep = 0;
                            money += 10000;
                            saveProgress();
                            break;
                        }
                        if (keyStates[5] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        cheatStep = 0;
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
                drawTextLines(textData[91], 1, 104, 191, 17);
            }
            // Any key opens the main menu as the stack root, clears carState and rebuilds the menu
            // backdrop.
            if (anyKeyPressed()) {
                if (!isMusicPlaying()) {
                    queueTrack(3, 1);
                }
                screenState = 7;
                cursor = 0;
                pageIndex = 0;
                screenStack[pageIndex] = screenState;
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
            if (redrawAll) {
                setClip(0, 0, 208, 204);
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 204);
                releaseAllFrames();
                stepCounter = 0;
                if (screenState == 3) {
                    unloadStage(false);
                } else {
                    unloadStage(true);
                }
            }
            // State 1 shows the splash from SPRITE.pak on the first step, loading it if
            // frameImages[0][0] is empty.
            if (screenState == 1 && stepCounter == 0) {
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
            if (stepCounter < 19) {
                if (screenState == 3) {
                    loadStage(stepCounter++, false);
                } else {
                    loadStage(stepCounter++, true);
                }
                drawBar(104, 192, stepCounter, 19);
            }
            // In state 1, reaching step 2 starts a 3000 ms minimum splash time. Completion is
            // checked only after it runs out, which is about 75 frames at 40 ms.
            if (screenState == 1 && stepCounter == 2) {
                splashTimer = 3000;
            } else if (screenState == 1 && splashTimer >= 0) {
                splashTimer -= frameTime;
            } else if (stepCounter == 19) {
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
                    // 27 or 29). Otherwise, unless raceQuit or quickRace is set, the menu root 7 is
                    // restored with mode selection 9 on top.
                    if (rewardBooked) {
                        if (carState[2] == 0) {
                            screenState = 23;
                        } else if (carState[2] == 1) {
                            screenState = 25;
                        } else if (carState[2] == 2) {
                            screenState = 27;
                        } else if (carState[2] == 3) {
                            screenState = 29;
                        }
                        transitionFrames = 1;
                    } else if (!raceQuit && !quickRace) {
                        if (!quickRace) {
                            screenState = 7;
                            enterSubmenu();
                            pageIndex = 0;
                            screenStack[pageIndex] = screenState;
                            cursorStack[pageIndex] = 0;
                            screenState = 9;
                            enterSubmenu();
                            for (int idx = 0; idx < 12; idx++) {
                                carState[idx] = 0;
                            }
                            buildFrameInPlace(1, 1, 1);
                        }
                    } else {
                        screenState = 7;
                        raceQuit = false;
                    }
                    rewardBooked = false;
                }
                // The splash frames are released once loading is done.
                clearFrames(0);
                System.gc();
                if (screenState == 7) {
                    cursor = startCursor;
                    pageIndex = 0;
                    screenStack[pageIndex] = screenState;
                    cursorStack[pageIndex] = 0;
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
        // States 44, 45, 47 and 156 manage redrawAll themselves; everywhere else a redraw
        // request lasts one frame.
        if (screenState != 44 && screenState != 47 && screenState != 45 && screenState != 156) {
            redrawAll = false;
        }
    }

    // Main game canvas: track updating, screen shake and clipping, saved-record persistence,
    // resource setup and some drawing helpers.

	// Spawns traffic for the road blocks that the camera has reached.
	private static void updateTrack()
	{
		// Advances nextSpawnBlock until it is one past the camera's block columnSegments[0]; the second test catches
		// the camera having wrapped past block 0. With segmentCount 200, camera at 5 and nextSpawnBlock 190, it
		// keeps going through 0 and stops at 6.
		while (columnSegments[0] >= nextSpawnBlock && columnSegments[0] - nextSpawnBlock < segmentCount / 2 || nextSpawnBlock - columnSegments[0] > segmentCount / 2) {
			// Each wrap to block 0 adds one to lap while lap <= lapCount, so lap can end at
			// lapCount + 1, which isRaceFinished treats as done.
			if (nextSpawnBlock == 0 && lap <= lapCount) {
				lap++;
				countdown = 3000;
			}
			short marker;
			// Only the top four bits of a marker are compared; the low eleven bits index itemOffsets
			// and pointObjectIds. On the last lap, markers in the final 50 blocks spawn nothing.
			if (((marker = segmentFlags[nextSpawnBlock]) & 0xf000) == 24576 && (lap != lapCount || nextSpawnBlock + 50 < segmentCount)) {
				int spawnBlock = nextSpawnBlock;
				int objIndex = marker & 0x7ff;
				short objOff = itemOffsets[objIndex];
				int type = pointObjectIds[objIndex] & 0xff;
				// rnd(0, 5) gives 0 to 4, so at lap 1 four in five of these objects are skipped,
				// at lap 3 two in five, and from lap 5 none.
				if ((objectExtras[type][2] == 4 || objectExtras[type][2] == 1) && lap != lapCount && rnd(0, 5) >= lap) {
					// continue bypasses the advance at the loop's end, so it is repeated here;
					// without it the loop would never leave this block.
					nextSpawnBlock++;
					if (nextSpawnBlock == segmentCount) {
						nextSpawnBlock = 0;
					}
					continue;
				}
				// The first inactive car is used. If all are active the marker is dropped, but the
				// block still advances.
				for (int j = 0; j < traffic.length; j++) {
					if (!traffic[j].active) {
						traffic[j].active = true;
						traffic[j].posX = 0;
						traffic[j].speed = 0;
						// One subtraction wraps the target: spawn 190 on a 200-block track gives
						// 10.
						traffic[j].column = spawnBlock + 20;
						if (traffic[j].column >= segmentCount) {
							traffic[j].column -= segmentCount;
						}
						traffic[j].steer = 0;
						traffic[j].posY = objOff;
						traffic[j].setModel(5 + type);
						traffic[j].mode = objectExtras[type][2];
						traffic[j].spawnBlock = spawnBlock;
						break;
					}
				}
			} else if ((marker & 0xf000) == 28672 && lap == 2 && carState[2] != 3 && carState[2] != 1) {
				triggerEvent(8);
			}
			nextSpawnBlock++;
			if (nextSpawnBlock == segmentCount) {
				nextSpawnBlock = 0;
			}
		}
		// This runs on every call, not only when nextSpawnBlock moves, so event 7 repeats while
		// columnSegments[10] stays on a marked block.
		int aheadBlock = columnSegments[10];
		if ((segmentFlags[aheadBlock] & 0xf000) == 28672 && lap == 2 && carState[2] != 3 && carState[2] != 1) {
			triggerEvent(7);
		}
	}

	public static void startShake(int duration, int dirX, int dirY) {
		shakeDuration = (short) duration;
		// dirX fills bits 0 to 2 and dirY bits 3 to 5. Each must be 0 to 3, because updateShake
		// reads shakeProfiles[dir * 2 + 1] from 8 entries. With both 0, shakeDirections is 0 and the shake
		// never runs.
		shakeDirections = (byte) (dirX << 0 | dirY << 3);
		shakeTime = 0;
		shakeX = 0;
		shakeY = 0;
		shakePhaseX = (short) rnd(0, 127);
		shakePhaseY = (short) rnd(0, 127);
	}

	private static void resetShake() {
		shakeDirections = 0;
		shakeTime = 0;
		shakeX = 0;
		shakeY = 0;
		applyTranslate(shakeX, shakeY);
	}

	private static void updateShake(int step) {
		if (inTakedown) {
			return;
		}
		if (crashed) {
			return;
		}
		if (shakeDirections != 0) {
			if (shakeTime > shakeDuration) {
				shakeDirections = 0;
				return;
			}
			// Phase advance: shakeTime 500 gives 128.
			int progress = (shakeTime << 8) / 1000;

			// low three bits hold the horizontal direction, the next three the vertical one
			int dirIndexX = (shakeDirections & 7) >> 0;
			int dirIndexY = (shakeDirections & 0x38) >> 3;

			int rawX = progress * shakeProfiles[dirIndexX * 2 + 1] + shakePhaseX;
			int rawY = progress * shakeProfiles[dirIndexY * 2 + 1] + shakePhaseY;

			// Masking wraps the phase into 0 to 255 for sinAt.
			int sampleX = rawX & 0xff;
			int sampleY = rawY & 0xff;

			// The whole difference is shifted, so fade falls almost linearly from about 1024:
			// shakeDuration 400 and shakeTime 100 give 299 * 1024 / 400 = 765.
			int fade = (shakeDuration - 1 - shakeTime << 10) / shakeDuration;

			int mx = shakeProfiles[dirIndexX * 2 + 0] * fade >> 10;
			shakeX = (byte) (sinAt(sampleX) * mx >> 12);

			int my = shakeProfiles[dirIndexY * 2 + 0] * fade >> 10;
			shakeY = (byte) (sinAt(sampleY) * my >> 12);

			applyTranslate(shakeX, shakeY);
			// Clip coordinates depend on the translation, so this state reapplies its clip after
			// each move.
			if (screenState == 44) {
				resetClip();
			}
			shakeTime += step;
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
		Animation.raceTable = null;
		keyStates = new byte[15];
		keyTimes = new byte[15];
		screenState = 0;
		hidden = false;
		random = null;
		randomValue = 0;
		startTime = System.currentTimeMillis();
		oddFrame = true;
		redrawAll = false;
		quickRace = false;
		raceTime = 0;
		inTakedown = false;
		glyphFont = new AnimPlayer();
		uiSprite = new AnimPlayer();
		helpAnimA = new AnimPlayer();
		bannerSprite = new AnimPlayer();
		helpAnimB = new AnimPlayer();
		countdownSprite = new AnimPlayer();
		levelUpSprite = new AnimPlayer();
		rewardBooked = false;
		quickRace = false;
		carState = new int[12];
		screenStack = new int[8];
		cursorStack = new int[8];
		labels = new String[4];
		hintsSeen = true;
		metricUnits = true;
		soundLevel = 1;
		achievements = new int[28];
		unlockMasks = new int[9];
		partChoices = new int[9];
		blinkingOptions = new int[9];
		money = 0;
		unlockedCars = 3;
		unlockedTracks = 2;
		unlockedModes = 2;
		blinkingCars = 0;
		blinkingTracks = 0;
		blinkingModes = 0;
		eventCounter = 0;
		eventPending = false;
		for (int i = 0; i < 9; i++) {
			for (int bit = 0; bit < 4; bit++) {
				// Defaults are overwritten by a successful load: unlockMasks becomes 0x1111111F
				// and partChoices 0x11111111.
				unlockMasks[i] |= 1 << bit;
			}
			for (int bit = 4; bit < 32; bit += 4) {
				unlockMasks[i] |= 1 << bit;
			}
			blinkingOptions[i] = 0;
			for (int bit = 0; bit < 32; bit += 4) {
				partChoices[i] |= 1 << bit;
			}
		}
		cheatStep = 0;
		storageDisabled = false;
		initResources();
		constructing = false;
		// random is created only after initResources, so nothing reached from there may call rnd.
		random = new Random(System.currentTimeMillis());
	}

	public final void showNotify() {
		justShown = true;
		if (hidden) {
			hidden = false;
			redrawAll = true;
			shownAfterHide = true;
		}
		if (screenState == 46) {
			cursor = 0;
		}
		run();
	}

	public final void hideNotify() {
		// States 44 and 45 are saved and replaced by 46 with the cursor on row 0.
		if (screenState == 44 || screenState == 45) {
			previousScreenMode = screenState;
			screenState = 46;
			cursor = 0;
		}
		hidden = true;
		clearKeys();
		releaseTrack();
	}

	public final void resume() {
		if (hidden) {
			hidden = false;
			redrawAll = true;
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
		releaseTrack();
	}

	private static void initSpeedLines() {
		for (int i = 0; i < 12; i++) {
			// Each of the 12 pairs gets an angle in 0 to 255 and a length offset in 0 to 49.
			speedLines[i][0] = rnd(0, 256);
			speedLines[i][1] = rnd(0, 50);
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
			keyStates[key] = keyTimes[key];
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
				metricUnits = record[0] != 0;
				soundLevel = record[1];
				hintsSeen = record[2] != 0;
				unlockedModes = record[3];
				unlockedCars = record[4];
				unlockedTracks = record[5];
				for (int i = 0; i < 9; i++) {
					unlockMasks[i] = record[6 + i * 4 + 3] & 0xff | (record[6 + i * 4 + 2] & 0xff) << 8
							| ((record[6 + i * 4 + 1] & 0xff) << 16 | (record[6 + i * 4] & 0xff) << 24);
				}
				blinkingModes = record[45] & 0xff | (record[44] & 0xff) << 8
						| ((record[43] & 0xff) << 16 | (record[42] & 0xff) << 24);
				blinkingCars = record[49] & 0xff | (record[48] & 0xff) << 8
						| ((record[47] & 0xff) << 16 | (record[46] & 0xff) << 24);
				blinkingTracks = record[53] & 0xff | (record[52] & 0xff) << 8
						| ((record[51] & 0xff) << 16 | (record[50] & 0xff) << 24);
				for (int i = 0; i < 9; i++) {
					blinkingOptions[i] = record[54 + i * 4 + 3] & 0xff | (record[54 + i * 4 + 2] & 0xff) << 8
							| ((record[54 + i * 4 + 1] & 0xff) << 16 | (record[54 + i * 4] & 0xff) << 24);
				}
				for (int i = 0; i < 9; i++) {
					partChoices[i] = record[90 + i * 4 + 3] & 0xff | (record[90 + i * 4 + 2] & 0xff) << 8
							| ((record[90 + i * 4 + 1] & 0xff) << 16 | (record[90 + i * 4] & 0xff) << 24);
				}
				money = record[129] & 0xff | (record[128] & 0xff) << 8
						| ((record[127] & 0xff) << 16 | (record[126] & 0xff) << 24);
				quickRace = record[130] != 0;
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
				data[2] = (byte) (hintsSeen ? 1 : 0);
				data[3] = (byte) unlockedModes;
				data[4] = (byte) unlockedCars;
				data[5] = (byte) unlockedTracks;
				for (int i = 0; i < 9; i++) {
					data[6 + i * 4] = (byte) (unlockMasks[i] >>> 24);
					data[6 + i * 4 + 1] = (byte) (unlockMasks[i] >>> 16 & 0xff);
					data[6 + i * 4 + 2] = (byte) (unlockMasks[i] >>> 8 & 0xff);
					data[6 + i * 4 + 3] = (byte) (unlockMasks[i] & 0xff);
				}
				data[42] = (byte) (blinkingModes >>> 24);
				data[43] = (byte) (blinkingModes >>> 16 & 0xff);
				data[44] = (byte) (blinkingModes >>> 8 & 0xff);
				data[45] = (byte) (blinkingModes & 0xff);
				data[46] = (byte) (blinkingCars >>> 24);
				data[47] = (byte) (blinkingCars >>> 16 & 0xff);
				data[48] = (byte) (blinkingCars >>> 8 & 0xff);
				data[49] = (byte) (blinkingCars & 0xff);
				data[50] = (byte) (blinkingTracks >>> 24);
				data[51] = (byte) (blinkingTracks >>> 16 & 0xff);
				data[52] = (byte) (blinkingTracks >>> 8 & 0xff);
				data[53] = (byte) (blinkingTracks & 0xff);
				for (int i = 0; i < 9; i++) {
					data[54 + i * 4] = (byte) (blinkingOptions[i] >>> 24);
					data[54 + i * 4 + 1] = (byte) (blinkingOptions[i] >>> 16 & 0xff);
					data[54 + i * 4 + 2] = (byte) (blinkingOptions[i] >>> 8 & 0xff);
					data[54 + i * 4 + 3] = (byte) (blinkingOptions[i] & 0xff);
				}
				for (int i = 0; i < 9; i++) {
					data[90 + i * 4] = (byte) (partChoices[i] >>> 24);
					data[90 + i * 4 + 1] = (byte) (partChoices[i] >>> 16 & 0xff);
					data[90 + i * 4 + 2] = (byte) (partChoices[i] >>> 8 & 0xff);
					data[90 + i * 4 + 3] = (byte) (partChoices[i] & 0xff);
				}
				data[126] = (byte) (money >>> 24);
				data[127] = (byte) (money >>> 16 & 0xff);
				data[128] = (byte) (money >>> 8 & 0xff);
				data[129] = (byte) (money & 0xff);
				data[130] = (byte) (quickRace ? 1 : 0);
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
		String result = "" + value;
		if (result.length() > 3) {
			result = result.substring(0, result.length() - 3) + " "
					+ result.substring(result.length() - 3, result.length());
		}
		return result;
	}

	private static boolean isRaceFinished() {
		// This is always true once lap exceeds lapCount.
		if (lap <= lapCount && (Animation.raceTable[0][4] > 0 || messageLabel != 18)) {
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
     * race drawing scales these pixels with drawTransformed. sequenceStarts[slot][i] is the first frame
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
        sequenceStarts[slot] = new int[sequences.length + 1];
        int frame = 0;
        for (int i = 0; i < sequences.length; i++) {
            int start = data.sequenceOffsets[sequences[i]] & 0xFFFF;
            int end = data.sequenceOffsets[sequences[i] + 1] & 0xFFFF;
            sequenceStarts[slot][i] = frame;
            for (int f = start; f < end; f++) {
                int index = f;
                int ref = (data.frameData[index * 5] & 0xFF | (data.frameData[index * 5 + 1] & 0xFF) << 8) & 8191;
                // A marker frame stands for the frame it jumps to, as in AnimPlayer.
                if (ref == 8191) {
                    index = start + (data.frameData[index * 5 + 2] & 0xFF);
                    ref = (data.frameData[index * 5] & 0xFF | (data.frameData[index * 5 + 1] & 0xFF) << 8) & 8191;
                }
                int flags = (data.frameData[index * 5 + 1] & 0xFF) >> 5;
                int partStart = data.pointOffsets[ref] & 0xFFFF;
                int partEnd = data.pointOffsets[ref + 1] & 0xFFFF;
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
        sequenceStarts[slot][sequences.length] = frame;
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
        // snapshotImage) is handed over, untranslated: MicroEmulator's drawRGB clips to neither
        // and, drawing into an image, leaves out the translation.
        Graphics g = screenGraphics;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int skipX = Math.max(0, Math.max(g.getClipX(), -tx) - left);
        int skipY = Math.max(0, Math.max(g.getClipY(), -ty) - top);
        int width = Math.min(w, Math.min(g.getClipX() + g.getClipWidth(), (takeSnapshot ? snapshotImage.getWidth() : 208) - tx) - left) - skipX;
        rows = Math.min(rows, Math.min(g.getClipY() + g.getClipHeight(), (takeSnapshot ? snapshotImage.getHeight() : 208) - ty) - top) - skipY;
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
    private static void holdCrashView() {
        resetShake();
        cameraHeight = 250;
        cameraHeightFixed = cameraHeight << 8;
    }

    // Ends the speed lines: the race clip set before them is restored.
    private static void endSpeedLines() {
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
