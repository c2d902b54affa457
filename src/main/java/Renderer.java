import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's state lives in static fields shared by every instance. init and releaseResources
 * build up and tear down that state for one race.
 */
public final class Renderer extends Canvas implements Runnable {
   public static int[] flipTransforms = {0, 2, 1, 3, 5, 4, 7, 6};
   public static boolean running = true;
   public static Graphics graphics;   // current drawing target
   public static InputStream dataStream;
   public static int frameCounter;
   public static long previousFrameTime;
   public static long startTime2;
   public static long frameTime;
   public static int frameMs;
   public static int counter;
   public static boolean oddFrame;
   public static long splashEndTime;
   /**
     * Asks for the whole screen to be redrawn; the last loading step sets it once the loaded raw
     * data was released.
     */
    public static boolean fullRedraw;
   public static boolean settingsMissing = false;
   public static int cheatStep;
   public static boolean hudVisible;
   /**
     * loading step; a step that is not finished yet decrements it to run again. The credits use it
     * as the next line to show.
     */
    public static int loadStep;
   public static int selectedIndex;
   public static int cursor;
   public static int menuDepth;
   public static boolean slideBackward;
   public static boolean needsRedraw;
   /**
     * Read by init. [0] picks the car, [1] is passed to loadTrackData and [2] picks the branches (0, 1
     * and 3 are handled specially). [4] is the car colour variant and [5] to [7] pick the car
     * extras.
     */
    public static int[] carSettings;
   /**
     * Stack of state numbers indexed by menuDepth. [0] is the root, and [menuDepth - 1] tells a
     * screen which one opened it.
     */
    public static int[] menuStates;
   public static int[] menuSelections;
   public static int[][][] carSpecs;
   public static String[] labels;
   public static Image[] menuIcons;
   public static int resultPicture;
   public static boolean racePaid;
   public static int[] raceResults;
   public static boolean quickRace;
   public static boolean bonusUnlocked;
   public static boolean creditsFast;
   public static boolean creditsStopped;
   public static int marqueeStep = 1;
   public static int marqueeOffset = 0;
   public static boolean vibrationOn;
   public static boolean useMetric;
   public static int soundLevel;
   public static int money;
   public static int carsOpen;
   public static int tracksOpen;
   public static int modesOpen;
   /**
     * Per car, bit part * 4 + level is set for each owned upgrade level. -1 owns all of them.
     */
    public static int[] ownedUpgrades;
   public static int lapTimer;
   /**
     * One bit per car flagged new. newModes does the same per mode and newTracks per track.
     */
    public static int newCars;
   public static int newTracks;
   /**
     * Same bit layout as ownedUpgrades. These bits mark levels that blink until the cursor lands
     * on them.
     */
    public static int[] newUpgrades;
   public static int[] fittedUpgrades;
   public static int meter;
   public static int nitroProgress;
   public static int raceMoney;
   public static int damage;
   public static int nitroTimer;
   public static int nitroCount;
   public static int boostLevel;
   public static boolean menuOpen = false;
   public static int cameraX;
   public static int comboCount;
   public static int distanceTravelled;
   public static int drawnSegments;
   public static int messageTimer;
   public static int messageIndex;
   public static int gearIndex;
   public static byte currentLap;
   public static long finishWait;
   public static int lapBannerTimer;
   public static int snapshotTimer;
   public static boolean takeSnapshot;
   public static short jumpMoney;
   public static Image snapshotImage;
   public static boolean snapshotReady;
   public static int lapIndex;
   public static int worldZ;
   public static int bestScore;
   public static boolean inGarage;
   public static int selectedCar;
   public static byte[] buffer;
   public static int streamPos;
   public static String pakName;
   public static int entryCount;
   public static int[] offsets;
   public static int pakHeaderSize;
   public static int[] entrySizes;
   public static Sprite2[] sprites;
   public static Image[][] spriteFrames;
   public static byte[][] spriteData;
   public static int[] labelScrollSteps;
   public static int[][] frameWidths;
   public static int[][] frameHeights;
   public static int[][] frameOffsetX;
   public static int[][] frameOffsetY;
   public static int[][] sequenceStarts;
   public static int[][][] frameRects;
   public static Image[][][] scaledFrames;
   public static short[] sineTable;
   public static Sprite fontSprite;
   public static Sprite iconSprite;
   public static Sprite helpSprite;
   public static Sprite helpOverlay;
   public static Sprite roadSignSprite;
   public static Sprite rankSprite;
   public static Sprite countdownSprite;
   public static Sprite alertPainter;
   public static Sprite hudSprite;
   public static byte racePoints;
   public static byte fireDir;
   public static int rankX;
   public static int rankY;
   public static int laneX;
   public static int lastGear;
   public static int comboCount2;
   public static int meterTarget;
   public static int meterNew;
   public static int slowMotionTimer;
   public static boolean slowMotion;
   public static int roadWidth;
   public static int roadCenter;
   public static short[][] glyphIndices;
   public static short[][] fontMetrics;
   public static byte[][] textData;
   /* Rendering */
	public static int focalLength;
   public static int focalLengthFixed;
   public static int cameraHeight;
   public static int cameraHeightFixed;
   public static int cameraX2;
   public static int heading;
   public static int pitch;
   public static int roll;
   public static int curveAmount;
   public static int slopeAmount;
   public static int segmentFraction;
   public static int cameraXOffset;
   public static int dustLevel;
   public static int prevFraction;
   public static int cullDistance;
   public static int clipTop;
   public static int[] layoutData;
   public static int spawnSegment;
   public static Image backdropImage;
   public static int backdropX;
   public static int backdropY;
   public static int backdropHeight;
   public static int horizonShift;
   public static int horizonShiftFixed;
   public static int skyColor;
   public static int groundColor;
   public static int nearGroundColor;
   public static int fogColor;
   public static int fadeStart;
   public static Image[][] tileImages;
   public static int tileMaxWidth;
   public static int tileMinWidth;
   public static int lineStep;
   public static int roadHalfWidth;
   public static int acceleration;
   public static int upperSpeedLineColor;
   public static int lowerSpeedLineColor;
   public static int bottomBandColor;
   public static byte laneCount;
   public static int roadEdgeWidth;
   public static int laneSpacing;
   public static int firstLaneOffset;
   public static int activeLanes;
   public static int mutedLanes;
   public static int enableMask;
   public static int laneMask;
   public static byte[] laneTimers;
   public static int trackLength;
   public static byte[] trackCurve;
   public static byte[] trackHeight;
   public static byte[] trackFlags;
   public static boolean musicPlaying;
   public static byte[][] tileSheets;
   public static short shapeListCount;
   public static byte[] shapeCounts;
   public static short[][][] shapeLists;
   public static int[] pathStarts;
   public static byte[][] objectSpriteRows;
   public static byte[][] objectAuxRows;
   public static int[] objectElevations;
   public static int[] objectScales;
   public static int[] objectDistances;
   public static byte[] objectLoadFlags;
   public static byte[] objectFlags;
   public static short entityCount;
   public static byte[] entityTypeIds;
   public static short[] entityOffsets;
   /* Road */
	public static short[] segmentFlags;
   public static int firstRowSegment;
   public static int rowCount;
   /**
	 * Per-row inputs: rowSegments is the segment index, rowX the lateral offset, rowZ the depth,
	 * and rowY the height offset used in the projection.
	 */
	public static int[] rowSegments;
   public static int[] rowX;
   public static int[] rowZ;
   public static int[] rowY;
   public static int[] rowStepX;
   public static int[] rowStepZ;
   public static int[] rowStepY;
   public static int[] rowClipBottom;
   public static short[] rowActorCounts;
   public static short[][] rowActorIds;
   public static int[][] rowActorDepths;
   public static int horizonLimit;
   public static int[] edgeX0;
   public static int[] edgeY0;
   public static int[] edgeX1;
   public static int[] edgeY1;
   public static int[] edgeX2;
   public static int[] edgeY2;
   public static int boxGap;
   public static int boxFrontShade;
   public static int boxSideShade;
   public static int boxSideLight;
   public static int boxCount;
   public static int[] boxColors;
   public static short[] boxWidths;
   public static short[] boxHeights;
   public static int tunnelWallColorEven;
   public static int tunnelRoofColorEven;
   public static int tunnelWallColorOdd;
   public static int tunnelRoofColorOdd;
   public static int gateColor;
   public static int gatePostWidth;
   public static int gateHeight;
   public static int archHeight;
   public static int[] rowArchFlags;
   public static int[] rowArchLeft;
   public static int[] rowArchRight;
   public static int[] rowArchBottom;
   public static int[] rowArchTop;
   public static int[] boostCameraHeights;
   public static int[] boostFocalLengths;
   public static int[] boostHorizonShifts;
   public static int bossPhase;
   public static int frameLimit;
   public static int fpsCounter;
   public static int laneGapA;
   public static int fpsTime;
   public static Actor player;
   public static Actor[] bots;
   public static boolean levelFailed;
   public static Actor finishLine;
   public static int opponentCount;
   public static Actor hazard;
   public static Actor[] rivals;
   public static Actor flagActor;
   public static Actor[] activeEntities;
   public static int stageTicks;
   public static int spawnDelay;
   public static int distance;
   public static byte racerCount;
   public static byte position;
   public static byte levelIndexB;
   public static int weatherTimer;
   public static int dayTimer;
   public static int nightTimer;
   public static int eventTimer;
   public static int startSequenceTime;
   public static boolean briefingConfirmed;
   public static boolean clearScreenNeeded = false;
   public static boolean wrecked;
   public static boolean wreckTextShown;
   public static byte wreckKind;
   public static int wreckTimer;
   public static long pauseStart;
   public static long pauseTotal;
   public static boolean dirtyA;
   public static boolean dirtyB;
   public static int extraPoints;
   public static int raceLaps;
   /**
     * Pairs of (car, arcade traffic car). Index 2k holds k and index 2k+1 holds the mapped car, so
     * car 2 maps to entry 5, which is 7. The 20 entries cover cars 0 to 9.
     */
    public static byte[] rivalCarPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
   public static byte[] trackImageLifts = {15, 16, 25, 22, 9, 16, 11, 33};
   /**
     * Text tier per track 0 to 7.
     */
    public static byte[] trackTierTable = {0, 0, 0, 1, 1, 1, 2, 2};
   public static int[] trackThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
   /**
     * Price per car 0 to 9. The first three cost nothing.
     */
    public static int[] carThresholds = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
   public static int[] modeThresholds = {0, 0, 20000, 90000};
   public static String[] engineLabels = {"V", "I", "L"};
   /**
     * Indexed by position 0 to 2 in mode 0.
     */
    public static int[] bonusAmounts = {5000, 2500, 1000};
   public static int[] betAmounts = {10000, 20000, 50000};
   /**
     * Image slots per car. [0] holds the body, and [2] and [3] the part images. All of them are
     * freed when leaving that car.
     */
    public static byte[][] carImageSlots = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67},
            {68, 69, 70, 71}, {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
   public static String[] menuCodes = {"PPTT", "MDPL", "RF06"};
   public static AdBanner gameMenu = null;
   public static byte[][] bannerTexts;
   public static int pressedKeys;
   public static int releasedKeys;
   /**
     * prevKeyState holds this field as it was in the previous frame. A bit set there and clear here
     * is a key released this frame; the reverse test, keyState & ~prevKeyState, catches a new press.
     */
    public static int keyState;
   public static int tappedKeys;
   public static int prevKeyState;
   public static String textPath;
   public static int languageIndex;
   public static String[] languageCodes;
   public static String[] localePaths;
   public static boolean[] spriteUsed;
   public static boolean[] spriteDeferred;
   public static byte[] spriteExtractFrame;
   public static boolean[] spriteSetUsed;
   public static Sprite[][] spriteSetSprites;
   public static int piFixed;
   public static int halfPiFixed;
   public static int loadStageA;
   public static int loadStageB;
   public static int loadStageC;
   public static String[] mimeTypes;
   public static byte[] sequenceData;
   public static byte[] volumeLevels;
   public static byte[][] levelData;
   public static Player[] players;
   public static int currentSoundId;
   public static boolean audioOn;
   public static final byte[] digitBuffer;
   public static int menuWidth;
   public static int labelX;
   public static boolean creditsSkipFrame;
   public static int musicDelay;
   public static int[] samples;
   public static int[] sampleSteps;
   public static byte[] shakeTable;
   public static byte shakeOffsetX;
   public static byte shakeOffsetY;
   public static byte shakeMode;
   public static short shakeDuration;
   public static short shakeTime;
   public static short shakePhaseX;
   public static short shakePhaseY;
   public static byte viewOffsetX;
   public static byte viewOffsetY;
   private static boolean initializing;
   public static int gameState;
   public static int resumeState;
   public static boolean raceStarted;
   public static Random random;
   public static int randomValue;
   public static long frameStartTime;
   public static int nitroCameraTime;
   public static boolean blinkVisible;
   public static int[][] speedLines;
   public static int speedLineShift;
    public static Image cachedImage;
    public static byte[] byteBuffer;
    public static long frameEndTime;
    public static long lastFrameTime;
    public static boolean raceRunning;
    public static boolean optionEnabled;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static int elapsedRaceTime;
    public static int event5Time;
    public static int event2Time;
    public static int event1Time;
    public static boolean endRaceCount;
    public static short checkpointIndex;
    public static int scrollOffset;
    public static int[] pixelBuffer;
    public static int backdropAngle;
    public static int currentHeight;
    public static int cameraSegment;
    public static int cameraSegmentOffset;
    public static int prevSegment;
    public static int prevSegmentOffset;
    public static int nearClip;
    public static int horizonY;
    public static int backgroundSlot;
    public static int[] sliceX1;
    public static int[] sliceY1;
    public static int[] sliceW1;
    public static int[] sliceX2;
    public static int[] sliceY2;
    public static int[] sliceW2;
    public static int playerCarSlot;
    public static int playerCarList;
    public static int trafficCarSlot;
    public static int trafficCarList;
    public static int loadIndex;
    public static boolean raceFinished;
    public static byte nextCheckpoint;
    public static int lastSign;
    public static boolean optionActive;
    public static long pausedElapsed;
    public static long frameDelta;
    public static boolean isPaused;
   public static int newModes;

    public static byte stateCode;
    public static long timeStamp;
    public static String[] texts;
    public static boolean enabled;
    public static boolean visible;
    public static int tick;
    public static int delay;
    public static int level;
    public static int cameraDistance;
    public static int clipBottom;
    public static int drawBottom;

    public static long totalTime;

    public static boolean cheatUnlocked;

    public static int lastNitroCount;

    public static int auxTimer;

    public static int auxLimit;

    public static int roadPosition;

    public static int gaugeMin;

    public static int gaugeMax;

   static {
      int[][] keyLayouts = {{16384, 65536, 512, 32768, 256, 1024}, {256, 1024, 32768, 512, 16384, 65536},
            {8192, 16384, 256, 2048, 65536, 1024}, {2048, 65536, 1024, 8192, 16384, 256}};
      languageIndex = 0;
      languageCodes = new String[]{"EN", "DE", "ES", "FR", "IT", "BR"};
      localePaths = new String[]{"/TEXT_EN.pak", "/TEXT_DE.pak", "/TEXT_ES.pak", "/TEXT_FR.pak", "/TEXT_IT.pak",
            "/TEXT_BR.pak"};
      spriteUsed = null;
      spriteDeferred = null;
      spriteExtractFrame = null;
      spriteSetUsed = null;
      spriteSetSprites = null;
      // pi in 16.16 fixed point
      piFixed = 205887;
      // pi / 2 in the same format, 102943.
      halfPiFixed = piFixed / 2;
      mimeTypes = new String[]{"audio/midi", "audio/x-wav"};
      sequenceData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
      byte[] soundFlags = {1, 1, 1, 0, 1, 1, 1, 1, 3, 4, 4, 4, 2, 5, 2, 2, 3, 1, 4};
      // Four volume steps from 0 to 100.
      volumeLevels = new byte[]{0, 33, 66, 100};
      currentSoundId = -1;
      audioOn = true;
      digitBuffer = new byte[10];
      creditsSkipFrame = false;
      samples = new int[5];
      sampleSteps = new int[5];
      shakeTable = new byte[]{0, 1, 4, 6, 6, 6, 6, 8};
      viewOffsetX = 0;
      viewOffsetY = 0;
      speedLines = new int[12][2];
      speedLineShift = 0;
   }

   public static final void startWreck(byte kind) {
      // Ignored while wrecked is set, so only the first request takes effect until wrecked is
      // cleared.
      if(!wrecked) {
         wreckKind = kind;
         wrecked = true;
         wreckTimer = 0;
         nitroCameraTime = 0;
         wreckTextShown = false;
      }
   }

   public static final void drawImage(Image image, int x, int y, int anchor) {
      // Full-image draw that goes through the clipping path, which trims only when anchor is 20.
      drawClippedRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
   }

   // Clips plain and mirrored top-left draws against the current clip before drawing the region.
   public static final void drawClippedRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      // Anchor 20 is TOP|LEFT and transform 2 is TRANS_MIRROR. Only these draws are trimmed here;
      // any other anchor or transform goes to drawRegion unchanged.
      if(anchor == 20 && (transform == 0 || transform == 2)) {
         int clipX = graphics.getClipX();
         int clipRight = clipX + graphics.getClipWidth();
         int clipY = graphics.getClipY();
         int clipBottom = clipY + graphics.getClipHeight();

         // A region lying wholly outside the clip on any side is dropped before any trimming.
         if(destX >= clipRight) {
            return;
         }

         if(destX + width <= clipX) {
            return;
         }

         if(destY >= clipBottom) {
            return;
         }

         if(destY + height <= clipY) {
            return;
         }

         int overflow;
         // When mirrored, the left screen edge shows the right end of the source. Trimming on the
         // left therefore shrinks the width without moving srcX, and trimming on the right
         // advances srcX.
         if(transform == 2) {
            if(destX < clipX) {
               overflow = clipX - destX;
               destX = clipX;
               width -= overflow;
            } else if((overflow = destX + width) > clipRight) {
               width -= overflow - clipRight;
               srcX += overflow - clipRight;
            }

            // Mirroring is horizontal only, so vertical trimming is the same as in the unmirrored
            // case.
            if(destY < clipY) {
               overflow = clipY - destY;
               height -= overflow;
               srcY += overflow;
               destY = clipY;
            } else if((overflow = destY + height) > clipBottom) {
               height -= overflow - clipBottom;
            }
         } else if(transform == 0) {
            if(destX < clipX) {
               overflow = clipX - destX;
               width -= overflow;
               srcX += overflow;
               destX = clipX;
            } else if((overflow = destX + width) > clipRight) {
               width -= overflow - clipRight;
            }

            if(destY < clipY) {
               overflow = clipY - destY;
               height -= overflow;
               srcY += overflow;
               destY = clipY;
            } else if((overflow = destY + height) > clipBottom) {
               height -= overflow - clipBottom;
            }
         }
      }

      // Trimming can leave a zero size. A negative size is never passed to drawRegion.
      if(height >= 0 && width >= 0) {
         graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
      }
   }

   // Draws the image whose area is closest to, but not below, the target area and returns its width scaled by 512 / divisor.
   public static final int drawBestImage(Image[] images, int scale, int frame, int x, int y, int offsetX, int offsetY, int mirror, int pad, int targetW, int targetH, int divisor, int extra) {
      // Scales outside 0..512 draw nothing and return -1.
      if(scale < 0 || scale > 512) return -1;
      int length = images.length;
      int best = -1;
      int bestArea = -1;
      int targetArea = targetW * targetH;
      for(int idx = 0; idx < length; ++idx) {
         int area = images[idx].getWidth() * images[idx].getHeight();
         // The first image is taken as the starting best whatever its area. A later image not
         // smaller than the target replaces a best that is smaller, or one farther from the target
         // area. The array must not be empty, or images[-1] is read.
         if(best == -1) {
            best = idx;
            bestArea = area;
            continue;
         }
         if(area >= targetArea && (bestArea < targetArea || Math.abs(targetArea - area) < Math.abs(targetArea - bestArea))) {
            best = idx;
            bestArea = area;
         }
      }
      // Image width in 9-bit fixed point over divisor, e.g. width 64 and divisor 128 give 256. A
      // divisor of 0 throws.
      int scaled = (images[best].getWidth() << 9) / divisor;
      int imgW = images[best].getWidth();
      int imgH = images[best].getHeight();
      // Centres the image horizontally in the target box and aligns its bottom with the box
      // bottom. For example, targetW 40 with a 30-wide image adds 5 to x.
      drawClippedRegion(images[best], 0, 0, images[best].getWidth(),
                        images[best].getHeight(), mirror != 0 ? 2 : 0,
                        x - offsetX + ((targetW - imgW) >> 1),
                        y - offsetY + (targetH - imgH), 20);
      return scaled;
   }

   public static final void fillClippedRect(int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipRight = clipX + graphics.getClipWidth();
      int clipY = graphics.getClipY();
      int clipBottom = clipY + graphics.getClipHeight();

      // The overlap test uses >=, so a rectangle just touching the left or top clip edge still
      // passes. Trimming then leaves it zero wide or high, and fillRect draws nothing.
      if(x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
         if(x < clipX) {
            int overflowX = clipX - x;
            x += overflowX;
            width -= overflowX;
         }

         if(x + width >= clipRight) {
            width -= x + width - clipRight;
         }

         if(y < clipY) {
            int overflowY = clipY - y;
            y += overflowY;
            height -= overflowY;
         }

         if(y + height >= clipBottom) {
            height -= y + height - clipBottom;
         }

         graphics.fillRect(x, y, width, height);
      }
   }

   public static final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public static final void loadBannerTexts() {
      bannerTexts = readTextBlocks(3);
      AdBanner.configure("Asphalt2", true, false, true, true);
   }

   public static final void loadMoreGames() {
      // Cleared first so that any failure below leaves gameMenu null. updateMoreGames calls
      // gameMenu.update without a check, so it needs a menu built here.
      gameMenu = null;
      String[] entries = new String[5];
      loadStrings(entries);

      try {
         // Slots 3 and 4 are always overwritten here, whatever loadStrings put there.
         entries[3] = new String(bannerTexts[6], "ISO8859_1");
         entries[4] = new String(bannerTexts[5], "ISO8859_1");
         gameMenu = new AdBanner(320, 240, GloftASP2.instance, GloftASP2.gameCanvas, 3, true, "Asphalt2", menuCodes, entries, new String(bannerTexts[1], "ISO8859_1"), new String(bannerTexts[2], "ISO8859_1"), new String(bannerTexts[7], "ISO8859_1"));
      } catch (Exception ex) {
         ;
      }
   }

   // Fills the entries with the texts of the menu codes found in the text blocks.
   public static final void loadStrings(String[] entries) {
      // Entries follow the order of menuCodes, and one code matching several blocks fills several
      // slots. A sixth match overflows the array; the exception ends filling silently and keeps
      // the entries already set.
      int count = 0;

      try {
         for(int codeIndex = 0; codeIndex < 3; ++codeIndex) {
            // Blocks 8..33 hold the codes. The text for block b is at 35 + (b - 8), i.e. blocks
            // 35..60.
            for(int block = 8; block < 34; ++block) {
               if(menuCodes[codeIndex].compareTo(new String(bannerTexts[block], "ISO8859_1")) == 0) {
                  entries[count] = new String(bannerTexts[35 + block - 8], "ISO8859_1");
                  ++count;
               }
            }
         }

      } catch (Exception ex) {
         ;
      }
   }

   // Maps keys released this frame to a menu action.
   public static final void updateMoreGames() {
      int action = 0;
      // ~keyState & prevKeyState gives keys that were down last frame and are up now, so actions
      // fire on release. Each mask joins a digit-key flag with a negative key code flag. For
      // example, 4112 = 4096 ('5') | 16 (code -5). The first matching mask wins.
      if((~keyState & prevKeyState & 4112) != 0 || (~keyState & prevKeyState & 2097152) != 0) {
         action = 1;
      } else if((~keyState & prevKeyState & 5242880) != 0) {
         action = 2;
      } else if((~keyState & prevKeyState & 2052) != 0) {
         action = 3;
      } else if((~keyState & prevKeyState & 8200) != 0) {
         action = 4;
      } else if((~keyState & prevKeyState & 513) != 0) {
         action = 5;
      } else if((~keyState & prevKeyState & 32770) != 0) {
         action = 6;
      }

      if(gameMenu.update(graphics, action)) {
         goBackMenu();
      }

   }

   public final void drawBannerDialog(Graphics g, boolean firstRow) {
      // selectedIndex is 0 when firstRow is set, otherwise 1.
      selectedIndex = firstRow ? 0 : 1;
      resetClip();
      final int ly = 96;
      // 50 one-pixel rows between two colours. The weight i * 255 / 50 runs from 0 to 249 and
      // never reaches 255.
      for(int i = 0; i < 50; i++) {
         int c = blendColor(7698565, 3356485, i * 255 / 50);
         graphics.setColor(c);
         graphics.drawLine(57, ly + i, 263, ly + i);
      }
      graphics.setColor(0);
      graphics.drawRect(56, 95, 208, 51);
      graphics.setColor(16777215);
      graphics.drawRect(55, 94, 210, 53);
      drawRowBox(ly + 13, fontMetrics[0][1]);
      for(int i = 0; i < 2; i++) drawBytes(bannerTexts[3 + i], 0, 160, ly + 13 + fontMetrics[0][1] * i, 3);
   }

   public static final void drawRaceHud() {
      // Screen bands used below on the 320x240 canvas: top 0..44, play area 44..216 (172 high),
      // bottom 216..240.
      setViewOffset(0, 0);
      if(fullRedraw) {
         graphics.setColor(skyColor);
         setClipRect(0, 0, 320, 44);
         fillClippedRect(0, 0, 320, 44);
         graphics.setColor(bottomBandColor);
         setClipRect(0, 216, 320, 24);
         fillClippedRect(0, 216, 320, 24);
         setClipRect(0, 0, 320, 44);
         graphics.setColor(16777215);
         graphics.drawLine(0, 29, 320, 29);
         graphics.setColor(2128330);
         graphics.drawLine(0, 28, 320, 28);
      }

      setClipRect(0, 44, 320, 172);
      if(snapshotTimer <= 0 && currentLap <= raceLaps && (carSettings[2] != 3 || !isChaseOver())) {
         int gear;
         // Only the low two bits of the gear entry pick the animation. 0 draws nothing, and 1..3
         // select animations 0..2.
         if((gear = trackFlags[player.segment] & 3) != 0) {
            // The animation restarts at frame 0 only when those bits differ from the previous
            // frame, so a steady value keeps animating.
            if((lastGear & 3) != gear) {
               roadSignSprite.setSequence(gear - 1);
               roadSignSprite.showFrame(0);
            }

            roadSignSprite.paint(160, 60);
         }

         // The full byte is stored, which is why the comparison above masks it again.
         lastGear = trackFlags[player.segment];
      }

      drawTopBand();
      setClipRect(0, 216, 320, 24);
      if(fullRedraw || player.state != 0 || player.speed == 0) {
         graphics.setColor(bottomBandColor);
         fillClippedRect(209, 227, 21, 10);
         drawNumber(formatSpeed(player.speed), 0, 230, 237, 40);
      }

      setClipRect(0, 0, 320, 44);
      if(carSettings[2] != 3 && carSettings[2] != 1 && meter == 500) {
         // Bit 3 of the frame counter toggles every 8 frames. Frames 0..7 show animation 15 and
         // frames 8..15 show animation 17.
         if((frameCounter >> 3 & 1) == 0) {
            iconSprite.setSequence(15);
         } else {
            iconSprite.setSequence(17);
         }

         iconSprite.paint(108, 105);
      }

      setClipRect(0, 44, 320, 172);
      if(lapBannerTimer > 0 && !wrecked && currentLap <= raceLaps && gameState != 48 && briefingConfirmed) {
         // Switches iconSprite to the data of sprites[31] before drawing. It is not switched back
         // here.
         iconSprite.sprite = sprites[31];
         // Lap 1 selects animation 29, and each further lap selects the next one.
         iconSprite.setSequence(29 + currentLap - 1);
         iconSprite.paint(230, 190);
         iconSprite.setSequence(28);
         iconSprite.paint(228, 190);
         if(carSettings[2] == 1) {
            iconSprite.setSequence(26);
         } else {
            iconSprite.setSequence(27);
         }

         iconSprite.paint(228, 190);
      }

   }

   public final void keyPressed(int keyCode) {
      // Flags gather here between frames and are consumed by updateKeys.
      this.pressedKeys |= this.keyCodeToFlag(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.releasedKeys |= this.keyCodeToFlag(keyCode);
   }

   /**
    * Digit keys '1'..'9' map to bits 8..16, '0' to bit 17, '*' to bit 18 and '#' to bit 19.
    * Negative codes use bits 0..4, 21 and 22. Any other key maps to 0 and is ignored.
    */
   private int keyCodeToFlag(int keyCode) {
      switch(keyCode) {
      case -7:
         return 4194304;
      case -6:
         return 2097152;
      case -5:
         return 16;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 131072;
      case 49:
         return 256;
      case 50:
         return 512;
      case 51:
         return 1024;
      case 52:
         return 2048;
      case 53:
         return 4096;
      case 54:
         return 8192;
      case 55:
         return 16384;
      case 56:
         return 32768;
      case 57:
         return 65536;
      default:
         return 0;
      }
   }

   // Keeps the previous state; keys pressed and released within one frame stay down for that frame only.
   private static void updateKeys() {
      // Snapshot of the previous frame's state, used by handleMenuInput to detect releases.
      prevKeyState = keyState;
      keyState &= ~releasedKeys;
      keyState &= ~tappedKeys;
      tappedKeys = pressedKeys & releasedKeys;
      keyState |= pressedKeys;
      // Accumulators are reset so each key event counts in one frame only.
      releasedKeys = 0;
      pressedKeys = 0;
   }

   public static final void clearKeys() {
      keyState = 0;
      tappedKeys = 0;
      prevKeyState = 0;
      pressedKeys = 0;
      releasedKeys = 0;
   }

   public static final void detectLocale() {
      try {
         String locale = System.getProperty("microedition.locale");
         // Takes the two characters ending three before the end. "en-US" gives "en" and "fr_FR"
         // gives "fr". A missing property or one shorter than 5 characters throws and falls back
         // to "EN".
         String language = locale.substring(locale.length() - 5, locale.length() - 3);
         setLocale(language.toUpperCase());
      } catch (Exception ex) {
         setLocale("EN");
      }
   }

   public static final void setLocale(String code) {
      try {
         // Unknown codes keep the first path ("/TEXT_EN.pak") and leave languageIndex unchanged. A
         // null code throws inside the try with this default already set.
         textPath = localePaths[0];

         for(int index = 0; index < 6; ++index) {
            if(code.compareTo(languageCodes[index]) == 0) {
               textPath = localePaths[index];
               languageIndex = index;
            }
         }
      } catch (Exception ex) {
         ;
      }

   }

   public static final void initLanguageMenu() {
      selectedIndex = languageIndex;
      menuIcons = new Image[12];
      fontSprite.sprite = sprites[0];
      fontSprite.style = 0;

      // Slots 0..5 hold text blocks 27..32 rendered with fontSprite in style 0. Slots 6..11 hold
      // the same six texts rendered in style 2, the highlighted look.
      for(int index = 0; index < 6; ++index) {
         menuIcons[index] = renderTextImage(textData[27 + index], 0, 20);
      }

      fontSprite.sprite = sprites[0];
      fontSprite.style = 2;

      for(int index = 6; index < 12; ++index) {
         menuIcons[index] = renderTextImage(textData[27 + index - 6], 0, 20);
      }

      clearMenuKeys();
      gameState = 6;
      counter = 11;
   }

    public static final boolean updateLanguageMenu() {
        setClipRect(0, 0, 320, 240);
        graphics.setColor(0);
        fillClippedRect(0, 0, 320, 240);
        drawSeparator(0, 203);
        drawBytes(textData[26], 0, 160, 13, 17);
        if (counter < 1) {
            drawSelectionRow(99, 80, 2 + Renderer.fontMetrics[0][1], true);
        }
        for (int row = 0; row < 6; ++row) {
            int iconIndex = row;
            if (row == selectedIndex) {
                // highlighted icons follow the six normal ones
                iconIndex = row + 6;
            }
            // menuIcons needs twelve entries. Rows are spaced by fontMetrics[0][1] plus 2.
            drawImage(menuIcons[iconIndex], 110 + computeScrollOffset(row), 80 + row * (2 + Renderer.fontMetrics[0][1]), 6);
        }
        drawSoftKeys(-1, 95);
        int menuInput;

        // Returns true only when handleMenuInput reports a positive value.
        if ((menuInput = handleMenuInput(6, 0)) > 0) {
            redrawPriceLabels();
            enterSubMenu();
            return true;
        }

        // Acts only on bits set in prevKeyState and clear in keyState, masked by 0x201 or 0x8002.
        if ((menuInput == 0 && ((~Renderer.keyState & Renderer.prevKeyState & 0x201) != 0 || (~Renderer.keyState & Renderer.prevKeyState & 0x8002) != 0)) ) 
        {
            // The highlighted row doubles as the language index, so row order must match
            // languageCodes.
            Renderer.languageIndex = selectedIndex;

            setLocale(languageCodes[Renderer.languageIndex]);

            // Text is reloaded after the locale changes so the menu draws in the new language.
            textData = readTextBlocks(0);
        }
        return false;
    }

    public static final void loadCarData(final int carIndex, final Actor actor, final int[] carInfo, final boolean applyUpgrades) {
        openResource("/CAR.pak");
        seekTo(carIndex);
        actor.setPosition(0, 0);
        try {
            carInfo[0] = readUnsignedByte();
            carInfo[1] = readUnsignedByte();
            for (int i = 0; i <= 4; ++i) {
                int angle;
                // stored as a signed byte
                if ((angle = readUnsignedByte()) > 127) {
                    angle = -(256 - angle);
                }
                // Shifting by 8 keeps the signed value in fixed point with 8 fractional bits, so
                // -3 becomes -768.
                actor.handling[i] = angle << 8;
            }
            for (int j = 0; j <= 4; ++j) {
                int gearValue;
                // Only entry 1 is stored as a full unsigned short. The others are a byte doubled
                // before scaling.
                if (j == 1) {
                    gearValue = readUnsignedShort();
                }
                else {
                    gearValue = readUnsignedByte() * 2;
                }
                // Rounds to the nearest value, since 18 is half of 36. A stored byte of 50 doubles
                // to 100 and gives (256000 + 18) / 36 = 7111.
                actor.gears[j] = (gearValue * 2560 + 18) / 36;
            }
            actor.stats = new short[10];
            actor.stats[0] = (short)(readUnsignedByte() * 10);
            actor.stats[1] = (short)(readUnsignedByte() * 10);
            actor.stats[2] = (short)(readUnsignedByte() * 100);
            actor.stats[3] = (short)(readUnsignedByte() * 100);
            actor.stats[4] = (short)readUnsignedByte();
            actor.stats[5] = (short)(readUnsignedByte() * 10);
            actor.stats[6] = (short)(readUnsignedByte() * 10);
            actor.stats[7] = (short)readUnsignedByte();
            actor.stats[8] = (short)readUnsignedByte();
            actor.stats[9] = (short)readUnsignedByte();
            skipBytes(7);
            if (!applyUpgrades) {
                // This is 96 bytes plus 48 two-byte entries. Skipping the same 192 keeps the type
                // byte below at the same offset either way.
                skipBytes(192);
            }
            else {
                // upgrades are applied relative to the unmodified values
                final short[] baseStats = new short[actor.stats.length];
                System.arraycopy(actor.stats, 0, baseStats, 0, baseStats.length);
                final int[] baseHandling = new int[actor.handling.length];
                System.arraycopy(actor.handling, 0, baseHandling, 0, baseHandling.length);
                final int[] baseGears = new int[actor.gears.length];
                System.arraycopy(actor.gears, 0, baseGears, 0, baseGears.length);
                skipBytes(96);
                final short[] upgradeTable = new short[48];
                for (int l = 0; l < 48; ++l) {
                    upgradeTable[l] = readShort();
                }
                // each entry packs the upgrade type in the top 3 bits and its amount in the low 13
                final int firstLevel = carSettings[8];
                final short firstEntry;
                // A level must be 0 to 3 to stay within its group of 12 entries, because level * 3
                // + 2 reaches 11 at level 3. For 0x2032 the type is 1 and the amount 50. The entry
                // is read even at level 0 but only applied above 0.
                final int firstType = ((firstEntry = upgradeTable[0 + firstLevel * 3 + 2]) & 57344) >> 13;
                final int firstAmount = (firstEntry & 8191) >> 0;
                if (firstLevel > 0) {
                    applyCarUpgrade(actor, firstType, firstAmount, baseStats, baseHandling, baseGears);
                }
                final int secondLevel = carSettings[9];
                final short secondEntry;
                final int secondType = ((secondEntry = upgradeTable[12 + secondLevel * 3 + 2]) & 57344) >> 13;
                final int secondAmount = (secondEntry & 8191) >> 0;
                if (secondLevel > 0) {
                    applyCarUpgrade(actor, secondType, secondAmount, baseStats, baseHandling, baseGears);
                }
                final int thirdLevel = carSettings[10];
                final short thirdEntry;
                final int thirdType = ((thirdEntry = upgradeTable[24 + thirdLevel * 3 + 2]) & 57344) >> 13;
                final int thirdAmount = (thirdEntry & 8191) >> 0;
                if (thirdLevel > 0) {
                    applyCarUpgrade(actor, thirdType, thirdAmount, baseStats, baseHandling, baseGears);
                }
                final int fourthLevel = carSettings[11];
                final short fourthEntry;
                final int fourthType = ((fourthEntry = upgradeTable[36 + fourthLevel * 3 + 2]) & 57344) >> 13;
                final int fourthAmount = (fourthEntry & 8191) >> 0;
                if (fourthLevel > 0) {
                    applyCarUpgrade(actor, fourthType, fourthAmount, baseStats, baseHandling, baseGears);
                }
            }
            actor.variantCount = (byte)readUnsignedByte();
        }
        catch (Exception ex) {}
        // When carSettings[2] is 3 the flag keeps its earlier value, except that car 2 always ends
        // up set.
        if (carSettings[2] != 3) {
            actor.upgraded = (carIndex == 7);
        }
        actor.upgraded |= (carIndex == 2);
    }

    public static final void applyPercentDelta(final int[] target, final int[] base, final int index, final int percent) {
        // The percentage is taken of the base value, not the current one, so several upgrades on
        // one field add up instead of compounding. Integer division truncates toward zero, so 50
        // percent of 7111 adds 3555.
        target[index] += base[index] * percent / 100;
    }

    public static final void applyPercentDeltaShort(final short[] target, final short[] base, final int index, final int percent) {
        // The compound assignment narrows the sum back to a short.
        target[index] += base[index] * percent / 100;
    }

    public static final void applyCarUpgrade(final Actor actor, final int upgradeType, final int amount, final short[] baseStats, final int[] baseHandling, final int[] baseGears) {
        switch (upgradeType) {
        case 0: {
            applyPercentDelta(actor.handling, baseHandling, 1, amount);
            return;
        }
        case 1: {
            applyPercentDelta(actor.gears, baseGears, 1, amount);
            applyPercentDelta(actor.gears, baseGears, 2, amount);
            applyPercentDelta(actor.gears, baseGears, 3, amount);
            applyPercentDelta(actor.gears, baseGears, 4, amount);
            return;
        }
        case 2: {
            applyPercentDelta(actor.handling, baseHandling, 1, -amount);
            applyPercentDeltaShort(actor.stats, baseStats, 4, amount);
            return;
        }
        case 3: {
            applyPercentDelta(actor.handling, baseHandling, 1, amount);
            applyPercentDeltaShort(actor.stats, baseStats, 4, -amount);
            // This adds a flat amount * 10 rather than a percentage.
            actor.stats[2] += amount * 10;
            return;
        }
        case 4: {
            applyPercentDeltaShort(actor.stats, baseStats, 0, -amount);
            applyPercentDeltaShort(actor.stats, baseStats, 1, -amount);
            break;
        }
        // Types 5 to 7 change nothing.
        default: {
            break;
        }
        }
    }

    /**
     * Each of the three fonts has a glyph count, a table size and three metrics, read in that
     * order.
     */
    public static final void loadFont() {
        Renderer.glyphIndices = new short[3][];
        Renderer.fontMetrics = new short[3][3];
        openResource("/FONT.pak");
        seekTo(0);
        try {
            for (int i = 0; i < 3; ++i) {
                final int glyphCount = readUnsignedShort();
                // The table size is the highest character code plus one. Codes without a glyph
                // stay -1.
                Renderer.glyphIndices[i] = new short[readUnsignedShort() + 1];
                for (int j = 0; j < 3; ++j) {
                    Renderer.fontMetrics[i][j] = readShort();
                }
                for (int k = 0; k < Renderer.glyphIndices[i].length; ++k) {
                    Renderer.glyphIndices[i][k] = -1;
                }
                // maps each character code to its glyph index
                for (int l = 0; l < glyphCount; ++l) {
                    // A code beyond the table throws, which stops loading the remaining fonts, but
                    // closeResource still runs.
                    Renderer.glyphIndices[i][readUnsignedShort()] = (short)l;
                }
            }
        }
        catch (Exception ex) {}
        closeResource();
    }
    
    /**
     * Groups 12 and 13 copy frames out of entries loaded by groups 0 to 9, so those must run
     * first. Group 11 calls closeResource and runs the collector.
     */
    public static final void loadHelpAssets(final int group) {
        switch (group) {
        case 0: {
            loadSpriteFromPak("/SPRITE.pak", 1);
            break;
        }
        case 1: {
            loadSpriteFromPak("/SPRITE.pak", 2);
            break;
        }
        case 2: {
            loadSpriteFromPak("/SPRITE.pak", 40);
            break;
        }
        case 3: {
            loadSpriteFromPak("/SPRITE.pak", 41);
            break;
        }
        case 4: {
            loadSpriteFromPak("/SPRITE.pak", 43);
            break;
        }
        case 5: {
            loadSpriteFromPak("/SPRITE.pak", 85);
            break;
        }
        case 6: {
            loadSpriteFromPak("/SPRITE.pak", 86);
            break;
        }
        case 7: {
            loadSpriteFromPak("/SPRITE.pak", 87);
            break;
        }
        case 8: {
            loadSpriteFromPak("/SPRITE.pak", 100);
            break;
        }
        case 9: {
            loadSpriteFromPak("/SPRITE.pak", 101);
            break;
        }
        case 10: {
            Renderer.sprites[15] = new Sprite2(15);
            Renderer.sprites[16] = new Sprite2(16);
            Renderer.sprites[17] = new Sprite2(17);
            Renderer.sprites[30] = new Sprite2(30);
            Renderer.sprites[31] = new Sprite2(31);
            Renderer.helpSprite = new Sprite();
            Renderer.helpOverlay = new Sprite();
            break;
        }
        case 11: {
            closeResource();
            System.gc();
            break;
        }
        case 12: {
            extractSprite(85, 0, 1);
            extractSprite(86, 0, 1);
            extractSprite(87, 0, 1);
            extractSprite(100, 0, 1);
            extractSprite(101, 0, 1);
            break;
        }
        case 13: {
            extractSprite(1, 1, 1);
            extractSprite(2, 0, 1);
            extractSprite(43, 0, 1);
            extractSprite(40, 0, 1);
            extractSprite(41, 0, 1);
            break;
        }
        }
    }
    
    /**
     * Clears the same slots that loadHelpAssets fills. The null checks allow calling it when some
     * were never created.
     */
    public static final void releaseHelpAssets() {
        if (Renderer.helpSprite != null) {
            Renderer.helpSprite.partImage = null;
            Renderer.helpSprite.sprite = null;
        }
        if (Renderer.helpOverlay != null) {
            Renderer.helpOverlay.partImage = null;
            Renderer.helpOverlay.sprite = null;
        }
        Renderer.helpSprite = null;
        Renderer.helpOverlay = null;
        clearImageSlot(85);
        clearImageSlot(86);
        clearImageSlot(87);
        clearImageSlot(100);
        clearImageSlot(101);
        clearImageSlot(1);
        clearImageSlot(2);
        clearImageSlot(43);
        clearImageSlot(40);
        clearImageSlot(41);
        if (Renderer.sprites[15] != null) {
            Renderer.sprites[15].release();
            Renderer.sprites[15] = null;
        }
        if (Renderer.sprites[16] != null) {
            Renderer.sprites[16].release();
            Renderer.sprites[16] = null;
        }
        if (Renderer.sprites[17] != null) {
            Renderer.sprites[17].release();
            Renderer.sprites[17] = null;
        }
        if (Renderer.sprites[30] != null) {
            Renderer.sprites[30].release();
            Renderer.sprites[30] = null;
        }
        if (Renderer.sprites[31] != null) {
            Renderer.sprites[31].release();
            Renderer.sprites[31] = null;
        }
        System.gc();
    }
    
    /**
     * Builds an image from the header, one frame and the trailer. In the file the trailer follows
     * the header and the frames follow the trailer, so the trailer is read before skipping to the
     * wanted frame.
     */
    public static final Image loadImageFromPak(final String path, final int entry, final int frame, final int cacheFlags) {
        try {
            openResource(path);
            seekTo(entry);
            final int headerLength = readUnsignedShort();
            final int trailerLength = readUnsignedShort();
            final int frameSize = readUnsignedShort();
            readUnsignedShort();
            final byte[] buffer;
            if (readBytes(buffer = new byte[headerLength + frameSize + trailerLength], headerLength) != headerLength) {
                return null;
            }
            if (readBytesAt(buffer, headerLength + frameSize, trailerLength) != trailerLength) {
                return null;
            }
            if (frame != 0) {
                skipBytes(frame * frameSize);
            }
            if (readBytesAt(buffer, headerLength, frameSize) != frameSize) {
                return null;
            }
            final Image image = Image.createImage(buffer, 0, headerLength + frameSize + trailerLength);
            // Bit 0 alone fills all four cache slots with the image. Bits 0 and 1 together store
            // it only in slot frame, which must be below 4. Without bit 0 nothing is cached.
            if ((cacheFlags & 0x1) != 0x0 && (cacheFlags & 0x2) == 0x0) {
                for (int i = 0; i < 4; ++i) {
                    Renderer.spriteFrames[entry][i] = image;
                }
            }
            else if ((cacheFlags & 0x1) != 0x0 && (cacheFlags & 0x2) != 0x0) {
                Renderer.spriteFrames[entry][frame] = image;
            }
            return image;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Packs one pak entry into spriteData[entry] for later extractSprite and combineSprites calls.
     * Reads follow file order: image header, trailer, then all frames. The frame slot stays zero
     * until a frame is copied in.
     */
    public static final void loadSpriteFromPak(final String path, final int entry) {
        byte[] buffer = null;
        try {
            openResource(path);
            seekTo(entry);
            final int headerLength = readUnsignedShort();
            final int trailerLength = readUnsignedShort();
            final int frameSize = readUnsignedShort();
            final int frameCount = readUnsignedShort();
            // layout: 6-byte size header, all frames, image header, one frame slot, image trailer
            (buffer = new byte[6 + headerLength + frameSize + trailerLength + frameCount * frameSize])[0] = (byte)(frameCount & 0xFF);
            // The six size bytes are little-endian.
            buffer[1] = (byte)(frameCount >> 8 & 0xFF);
            buffer[2] = (byte)(headerLength & 0xFF);
            buffer[3] = (byte)(headerLength >> 8 & 0xFF);
            buffer[4] = (byte)(frameSize & 0xFF);
            buffer[5] = (byte)(frameSize >> 8 & 0xFF);
            if (readBytesAt(buffer, 6 + frameCount * frameSize, headerLength) != headerLength) {
                return;
            }
            if (readBytesAt(buffer, 6 + frameCount * frameSize + headerLength + frameSize, trailerLength) != trailerLength) {
                return;
            }
            if (readBytesAt(buffer, 6, frameCount * frameSize) != frameCount * frameSize) {
                return;
            }
        }
        catch (Exception ex) {}
        // A short read returns without storing anything. After an exception the buffer is still
        // stored, partly filled or null.
        Renderer.spriteData[entry] = buffer;
    }
    
    /**
     * Needs both entries loaded by loadSpriteFromPak. The base image's frame slot is resized to
     * the other sprite's frame size: a 1000-byte image part with a 200-byte slot and a 300-byte
     * frame gives 1100 bytes.
     */
    public static final Image combineSprites(final int baseEntry, final int frameEntry, final int frame, final int cacheFlags) {
        final byte[] baseData;
        final int frameCount = (baseData = Renderer.spriteData[baseEntry])[0] & 0xFF | (baseData[1] & 0xFF) << 8;
        final int headerLength = baseData[2] & 0xFF | (baseData[3] & 0xFF) << 8;
        final int frameSize = baseData[4] & 0xFF | (baseData[5] & 0xFF) << 8;
        final byte[] frameData = Renderer.spriteData[frameEntry];
        final int otherFrameSize = frameData[4] & 0xFF | (frameData[5] & 0xFF) << 8;
        final int imageStart = 6 + frameCount * frameSize;
        // base image with its frame slot replaced by a frame of the other sprite
        final byte[] combined = new byte[baseData.length - imageStart + (otherFrameSize - frameSize)];
        System.arraycopy(baseData, imageStart, combined, 0, headerLength);
        System.arraycopy(frameData, 6 + frame * otherFrameSize, combined, headerLength, otherFrameSize);
        System.arraycopy(baseData, imageStart + headerLength + frameSize, combined, headerLength + otherFrameSize, baseData.length - (imageStart + headerLength + frameSize));
        final Image image = Image.createImage(combined, 0, combined.length);
        if ((cacheFlags & 0x1) != 0x0 && (cacheFlags & 0x2) == 0x0) {
            for (int i = 0; i < 4; ++i) {
                Renderer.spriteFrames[baseEntry][i] = image;
            }
        }
        else if ((cacheFlags & 0x1) != 0x0 && (cacheFlags & 0x2) != 0x0) {
            // With bit 1 set, the image goes to slot 0 regardless of frame.
            Renderer.spriteFrames[baseEntry][0] = image;
        }
        return image;
    }
    
    /**
     * Returns null whenever bit 0 of cacheFlags is set, and the image is then only reachable
     * through spriteFrames. With bits 0 and 1 set, frame must be below 4.
     */
    public static final Image extractSprite(final int entry, final int frame, final int cacheFlags) {
        final byte[] data;
        final int frameCount = (data = Renderer.spriteData[entry])[0] & 0xFF | (data[1] & 0xFF) << 8;
        final int headerLength = data[2] & 0xFF | (data[3] & 0xFF) << 8;
        final int frameSize = data[4] & 0xFF | (data[5] & 0xFF) << 8;
        final int imageStart = 6 + frameCount * frameSize;
        // copy the chosen frame into the image's frame slot
        System.arraycopy(data, 6 + frameSize * frame, data, imageStart + headerLength, frameSize);
        // The frame slot inside spriteData is overwritten in place, so these bytes always hold the
        // last extracted frame.
        Image image = Image.createImage(data, imageStart, data.length - imageStart);
        if ((cacheFlags & 0x1) != 0x0 && (cacheFlags & 0x2) == 0x0) {
            for (int i = 0; i < 4; ++i) {
                Renderer.spriteFrames[entry][i] = image;
            }
            image = null;
        }
        else if ((cacheFlags & 0x1) != 0x0 && (cacheFlags & 0x2) != 0x0) {
            Renderer.spriteFrames[entry][frame] = image;
            image = null;
        }
        return image;
    }
    
    public static final void clearImageSlot(final int entry) {
        for (int i = 0; i < 4; ++i) {
            Renderer.spriteFrames[entry][i] = null;
        }
    }
    
    /**
     * Expects the resource to be open already, since nothing here opens or closes it. Returns null
     * on any read failure.
     */
    public static final byte[] decodeImageBytes(final int entry) {
        Object result = null;
        seekTo(entry);
        try {
            final int idLength = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int paletteStart = readUnsignedShort();
            int paletteLength = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);
            final byte[] buffer;
            final int width = readUnsignedShort();
            int height = readUnsignedShort();
            readUnsignedByte();
            final int descriptor = readUnsignedByte();
            if (idLength != 0) {
                skipBytes(idLength);
            }
            // 2 size bytes, a 256-entry RGB palette, then the pixel rows
            buffer = new byte[770 + width * height];
            // Assumes one byte per pixel. paletteStart + paletteLength must be at most 256 so the
            // palette fits its 768 bytes.
            int pos = 0;
            // Only the low 8 bits of width and height are kept, so both must stay below 256 for
            // the size bytes to match the pixel data.
            buffer[pos++] = (byte)(width & 0xFF);
            buffer[pos++] = (byte)(height & 0xFF);
            // Palette indices below paletteStart are filled with black.
            while (paletteStart != 0) {
                buffer[pos++] = 0;
                buffer[pos++] = 0;
                buffer[pos++] = 0;
                --paletteStart;
            }
            while (paletteLength != 0) {
                // Entries are stored blue, green, red and written back as red, green, blue.
                final int blue = readUnsignedByte();
                final int green = readUnsignedByte();
                final int red = readUnsignedByte();
                buffer[pos++] = (byte)(red & 0xFF);
                buffer[pos++] = (byte)(green & 0xFF);
                buffer[pos++] = (byte)(blue & 0xFF);
                --paletteLength;
            }
            // rows are stored bottom-up unless bit 0x20 of the descriptor is set
            int rowOffset;
            if ((descriptor & 0x20) == 0x0) {
                // For width 4 and height 3, the rows land at 778, 774 and 770.
                rowOffset = (height - 1) * width + 768 + 2;
            }
            else {
                rowOffset = 770;
            }
            while (height != 0) {
                readBytesAt(buffer, rowOffset, width);
                if ((descriptor & 0x20) == 0x0) {
                    rowOffset -= width;
                }
                else {
                    rowOffset += width;
                }
                --height;
            }
            result = buffer;
        }
        catch (Exception ex) {
            result = null;
        }
        return (byte[])result;
    }
    
    public static final void requestSprite(final int slot, final boolean extractLater, final int frame) {
        // Only the first call for a slot takes effect. A slot marked extractLater stores -1 and is
        // left out of the extraction step; otherwise frame is truncated to a byte.
        if (!Renderer.spriteUsed[slot]) {
            Renderer.spriteUsed[slot] = true;
            Renderer.spriteDeferred[slot] = extractLater;
            if (!extractLater) {
                Renderer.spriteExtractFrame[slot] = (byte)frame;
            }
            else {
                Renderer.spriteExtractFrame[slot] = -1;
            }
        }
    }
    
    /**
     * The list for a slot holds four sprites. A fifth add runs past its end and throws.
     */
    public static final void requestSpriteSet(final int slot, final Sprite sprite) {
        // The list is allocated on first use only, so later adds append instead of replacing.
        if (!Renderer.spriteSetUsed[slot]) {
            Renderer.spriteSetSprites[slot] = new Sprite[4];
            Renderer.spriteSetUsed[slot] = true;
        }
        int index;
        for (index = 0; index < 4 && Renderer.spriteSetSprites[slot][index] != null; ++index) {}
        Renderer.spriteSetSprites[slot][index] = sprite;
    }

    /**
     * Runs one loading step for the given phase. It returns true to keep going and false only from
     * phase 23, which ends loading. Phases depend on earlier ones: 21 reads backgroundSlot from 3,
     * 15 and 16 use slots picked in 11, and 12 to 14 work on the sprites marked before them.
     */
    public static final boolean init(int step) {

        switch (step) {

            case 1:
                textData = readTextBlocks(2);
                break;

            case 2:
                rowSegments = new int[20];
                rowX = new int[20];
                rowZ = new int[20];
                rowY = new int[20];
                rowStepX = new int[20];
                rowStepZ = new int[20];
                rowStepY = new int[20];
                rowClipBottom = new int[20];
                rowActorCounts = new short[20];
                rowActorIds = new short[20][10];
                rowActorDepths = new int[20][10];
                sliceX1 = new int[20];
                sliceY1 = new int[20];
                sliceW1 = new int[20];
                sliceY2 = new int[20];
                sliceX2 = new int[20];
                sliceW2 = new int[20];
                rowArchFlags = new int[20];
                rowArchLeft = new int[20];
                rowArchRight = new int[20];
                rowArchBottom = new int[20];
                rowArchTop = new int[20];
                // 70 by 60 pixels; pixelBuffer in phase 20 is sized to match it.
                snapshotImage = Image.createImage(70, 60);
                spriteUsed = new boolean[112];
                spriteExtractFrame = new byte[112];
                spriteDeferred = new boolean[112];
                spriteSetUsed = new boolean[42];
                spriteSetSprites = new Sprite[42][];
                focalLength = 128;
                focalLengthFixed = 32768;
                cameraHeight = 1100;
                // 1100 << 8 = 281600; the length kept with 8 fractional bits.
                cameraHeightFixed = cameraHeight << 8;
                horizonShift = 0;
                horizonShiftFixed = 0;
                raceRunning = false;
                break;

            case 3:
                // Sets layoutData. Phases 4 to 6 index into it, so this must run first.
                loadTrackData(carSettings[1]);
                backgroundSlot = layoutData[0];
                break;

            case 4:
                requestSprite(layoutData[0], false, 0);
                break;

            case 5: {
                tileSheets = new byte[2][];
                // The pak stays open into phase 6, which reads the second road block and only then
                // closes it.
                openResource("/ROAD.pak");
                tileSheets[0] = decodeImageBytes(layoutData[1]);
                break;
            }

            case 6:
                tileSheets[1] = decodeImageBytes(layoutData[2]);
                closeResource();
                break;

            case 7:
                initTiles();
                break;

            case 8:
                refreshAssets(false);
                break;

            case 9:
                requestSprite(85, false, 0);
                requestSprite(86, false, 0);
                break;

            case 10:
                requestSprite(101, false, 0);
                requestSprite(102, false, 0);
                requestSprite(102, false, 0);
                requestSpriteSet(31, null);

                requestSpriteSet(32, roadSignSprite);
                requestSpriteSet(32, rankSprite);
                requestSpriteSet(32, countdownSprite);
                break;

            case 11: {
                int[] carInfo = new int[2];
                player = new Actor(0, 5);
                // In mode 3 the player car is first loaded as car 10. Its slot and list are then
                // taken from a second load as car 0, below.
                if (carSettings[2] == 3) {
                    loadCarData(10, player, carInfo, false);
                } else {
                    loadCarData(carSettings[0], player, carInfo, true);
                }

                player.speed = 0;
                player.position = 0;

                if (carSettings[2] == 3) {
                    int[] baseCarInfo = new int[2];
                    loadCarData(0, player, baseCarInfo, true);
                    playerCarSlot = baseCarInfo[0];
                    playerCarList = baseCarInfo[1];
                    requestSprite(playerCarSlot, true, -1);
                    requestSpriteSet(playerCarList, null);
                    requestSprite(97, false, 0);
                    requestSpriteSet(27, player.sprites[0]);
                } else {
                    playerCarSlot = carInfo[0];
                    playerCarList = carInfo[1];
                    requestSprite(playerCarSlot, true, -1);
                    requestSpriteSet(playerCarList, player.sprites[0]);
                }

                requestSpriteSet(15, player.sprites[1]);
                requestSpriteSet(16, player.sprites[2]);
                requestSpriteSet(16, player.sprites[4]);

                // Four sprite slots per car follow slot 12. For car 2 that is slots 20 to 23.
                // Phase 16 reads the same slots, so the mapping here and there must stay the same:
                // [5] gives base + value - 1, [6] gives base + 3 and [7] gives base + 2.
                int extraBase = 12 + carSettings[0] * 4;
                int extra;
                if ((extra = carSettings[5]) > 0) {
                    requestSprite(extraBase + extra - 1, true, -1);
                }
                if ((extra = carSettings[6]) > 0) {
                    requestSprite(extraBase + 3, true, -1);
                }
                if ((extra = carSettings[7]) > 0) {
                    requestSprite(extraBase + 2, true, -1);
                }

                activeEntities = new Actor[6];
                for (int i = 0; i < 6; i++) {
                    activeEntities[i] = new Actor(4, 0);
                }

                requestSprite(99, true, -1);
                requestSpriteSet(29, null);

                bots = new Actor[1];
                for (int i = 0; i < 1; i++) {
                    bots[i] = new Actor(2, 0);
                    bots[i].params = new short[10];
                    bots[i].params[5] = 250;
                    bots[i].params[6] = 350;
                }

                int carType = carSettings[0];
                if (carSettings[2] == 1) {
                    // Mode 1 uses the arcade counterpart of the chosen car for traffic.
                    carType = rivalCarPairs[(carType * 2) + 1];
                }
                if (carSettings[2] == 3) {
                    carType = 0;
                }

                rivals = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    rivals[i] = new Actor(1, 1);
                    // Both traffic cars load the same type, so carInfo ends up holding that type's slot
                    // and list.
                    loadCarData(carType, rivals[i], carInfo, false);
                }
                // trafficCarSlot is only set in modes 1 and 3; phase 15 uses it only in those
                // modes.
                if (carSettings[2] == 1 || carSettings[2] == 3) {
                    trafficCarSlot = carInfo[0];
                    trafficCarList = carInfo[1];
                    requestSprite(trafficCarSlot, true, -1);
                    requestSpriteSet(trafficCarList, null);
                }

                finishLine = new Actor(3, 2);
                loadCarData(10, finishLine, carInfo, false);
                if (carSettings[2] != 3) {
                    requestSprite(97, false, 0);
                    requestSpriteSet(27, finishLine.sprites[0]);
                }

                hazard = new Actor(5, 1);
                requestSprite(98, false, 0);
                requestSpriteSet(28, hazard.sprites[0]);

                requestSpriteSet(15, hudSprite);

                flagActor = new Actor(6, 0);
                flagActor.params = new short[10];
                flagActor.params[5] = 500;
                flagActor.params[6] = 350;
                requestSprite(111, true, -1);
                requestSpriteSet(41, null);

                System.gc();
                loadIndex = 0;
                break;
            }

            case 12: { // unpacks one sprite per call until all 112 are done
                int i = loadIndex;
                if (spriteUsed[i]) {
                    loadSpriteFromPak("/SPRITE.pak", i);
                }
                loadIndex++;
                // After the last of the 112 slots the sprite pak is closed and the index reset for
                // phase 13.
                if (loadIndex >= 112) {
                    loadIndex = 0;
                    closeResource();
                    break;
                }
                // Not done yet: step back so this phase runs again for the next slot.
                loadStep--;
                break;
            }

            case 13: { // extracts one unpacked sprite per call until all 112 are done
                int slot = loadIndex;
                byte frame;
                // A negative pack entry means the slot is not extracted here. Raw data is dropped
                // right after extraction to keep peak memory low.
                if (spriteUsed[slot] && !spriteDeferred[slot] && (frame = spriteExtractFrame[slot]) >= 0) {
                    extractSprite(slot, frame, 1);
                    spriteData[slot] = null;
                    System.gc();
                }
                loadIndex++;
                if (loadIndex >= 112) {
                    loadIndex = 0;
                    break;
                }
                loadStep--;
                break;
            }

            case 14:
                for (int i3 = 0; i3 < 42; i3++) {
                    if (spriteSetUsed[i3]) {
                        sprites[i3] = new Sprite2(i3);
                        // Each used set is expected to have at least four entries in
                        // spriteSetSprites. Non-null ones are bound to the new set and reset to
                        // frame 0.
                        for (int j2 = 0; j2 < 4; j2++) {
                            if (spriteSetSprites[i3][j2] != null) {
                                spriteSetSprites[i3][j2].sprite = sprites[i3];
                                spriteSetSprites[i3][j2].style = 0;
                            }
                        }
                    }
                }
                closeResource();
                System.gc();
                break;

            case 15: {
                // traffic colour differs from the player's colour
                int trafficColor;
                // Draws random values until one differs from carSettings[4]. The range given by
                // variantCount must therefore hold another value.
                for (trafficColor = carSettings[4]; trafficColor == carSettings[4]; trafficColor = randomInt(0, player.variantCount)) {
                }

                int[] info = new int[3];
                info[0] = 7;
                info[1] = 6;
                info[2] = 30;
                // In modes other than 1 and 3, traffic reuses the player car's sprites in the
                // other colour. Modes 1 and 3 use the traffic car's own slot with variant 0.
                if (carSettings[2] != 1 && carSettings[2] != 3) {
                    extractSprite(playerCarSlot, trafficColor, 1);
                    loadSprite(1, playerCarList, playerCarSlot, info, trafficColor, 5);
                    for (int j = 0; j < 2; j++) {
                        rivals[j].attachAnimation(1);
                    }
                    clearImageSlot(playerCarSlot);
                    System.gc();
                    break;
                }
                extractSprite(trafficCarSlot, 0, 1);
                loadSprite(1, trafficCarList, trafficCarSlot, info, 0, 5);
                for (int j = 0; j < 2; j++) {
                    rivals[j].attachAnimation(1);
                }
                clearImageSlot(trafficCarSlot);
                System.gc();
                break;
            }

            case 16: // player car and its extras are merged into one image
                if (carSettings[2] == 3) {
                    extractSprite(playerCarSlot, 0, 1);
                } else {

                    extractSprite(playerCarSlot, carSettings[4], 1);
                    int width = spriteFrames[playerCarSlot][0].getWidth();
                    int height = spriteFrames[playerCarSlot][0].getHeight();
                    Image image = Image.createImage(width, height);
                    // The static graphics is pointed at the off-screen image so fillClippedRect
                    // and drawImage draw into it. It is put back once the merge ends.
                    Graphics screenGraphics = graphics;
                    graphics = image.getGraphics();
                    // -65281 is 0xFFFF00FF, opaque magenta, used as the background key colour.
                    graphics.setColor(-65281);
                    fillClippedRect(0, 0, width, height);
                    drawImage(spriteFrames[playerCarSlot][0], 0, 0, 20);
                    clearImageSlot(playerCarSlot);
                    System.gc();

                    // Extras are drawn in this order: [7], then [6], then [5]. Later ones cover
                    // earlier ones, and each slot's images and raw data are freed right after use.
                    int extraBase = 12 + carSettings[0] * 4;

                    int extra;
                    if ((extra = carSettings[7]) > 0) {
                        int slot = extraBase + 2;
                        extractSprite(slot, extra - 1, 1);
                        drawImage(spriteFrames[slot][0], 0, 0, 20);

                        clearImageSlot(slot);
                        spriteData[slot] = null;
                        System.gc();
                    }
                    if ((extra = carSettings[6]) > 0) {
                        int slot = extraBase + 3;
                        extractSprite(slot, extra - 1, 1);
                        drawImage(spriteFrames[slot][0], 0, 0, 20);

                        clearImageSlot(slot);
                        spriteData[slot] = null;
                        System.gc();
                    }
                    // This extra is combined with the player car in the chosen colour before it is
                    // drawn.
                    if ((extra = carSettings[5]) > 0) {
                        int slot = extraBase + extra - 1;
                        combineSprites(slot, playerCarSlot, carSettings[4], 1);
                        drawImage(spriteFrames[slot][0], 0, 0, 20);
                        clearImageSlot(slot);
                        spriteData[slot] = null;
                        System.gc();
                    }

                    int[] pixels = new int[width * height];
                    image.getRGB(pixels, 0, width, 0, 0, width, height);
                    System.gc();
                    // The key colour is compared as the display actually stores it. A display with
                    // fewer colour bits would otherwise not match 0xFF00FF exactly.
                    int maskColor = displayColor();
                    int pixelCount = width * height;
                    for (int pixel = 0; pixel < pixelCount; pixel++) {  // magenta background becomes transparent
                        if ((pixels[pixel] & 16777215) == maskColor) {
                            // 0x00FFFFFF has alpha 0, so these pixels become transparent in the
                            // image built below with alpha processing on.
                            pixels[pixel] = 16777215;
                        }
                    }

                    // Replaces the car image with the merged, transparent one; the off-screen
                    // image is no longer used.
                    spriteFrames[playerCarSlot][0] = Image.createRGBImage(pixels, width, height, true);
                    graphics = screenGraphics;
                    System.gc();
                }

                // Runs in both branches, so raw car data is freed in mode 3 as well.
                spriteData[playerCarSlot] = null;
                break;

            case 17:
                refreshAssets(true);
                break;

            case 18: {
                extractSprite(111, 0, 1);
                int[] info3 = new int[1];
                info3[0] = 0;
                loadSprite(4, 41, 111, info3, 0, 3);
                flagActor.attachAnimation(4);
                clearImageSlot(111);
                spriteData[111] = null;
                System.gc();
                break;
            }

            case 19: {
                int[] info4 = new int[2];
                info4[0] = 2;
                info4[1] = 19;
                loadSprite(0, 15, 85, info4, 0, 5);
                extractSprite(99, 0, 1);

                int[] info2 = new int[2];
                info2[0] = 1;
                info2[1] = 0;
                loadSprite(2, 29, 99, info2, 0, 4);
                for (int j = 0; j < 1; j++) {
                    bots[j].attachAnimation(2);
                }
                spriteData[99] = null;
                clearImageSlot(99);
                System.gc();
                System.gc();
                break;
            }

            case 20:
                // 4200 = 70 * 60, one int per pixel of snapshotImage.
                pixelBuffer = new int[4200];
                break;

            case 21:
                // Needs the background slot from phase 3 to be extracted already.
                backdropImage = spriteFrames[backgroundSlot][0];
                backdropHeight = backdropImage.getHeight();
                backdropAngle = 0;
                currentHeight = 0;
                cameraSegment = 0;
                cameraSegmentOffset = 360;
                cameraX = 0;
                // Previous camera values start equal to the current ones.
                prevSegment = cameraSegment;
                prevSegmentOffset = cameraSegmentOffset;
                backdropX = 0;
                backdropY = 58;
                nearClip = 500;
                horizonY = 116;
                position = -1;
                nextCheckpoint = -1;
                lastSign = -1;
                meter = 0;
                eventTimer = 0;
                event5Time = 0;
                lapTimer = 0;
                nitroCount = 2;
                nitroCameraTime = 0;
                raceMoney = 0;
                currentLap = 0;
                startSequenceTime = 0;

                // optionActive is on only in mode 0 with the option enabled.
                if (carSettings[2] == 0 && optionEnabled) {
                    optionActive = true;
                } else {
                    optionActive = false;
                }

                wrecked = false;
                // Overrides the 0 set above with the car's start position.
                cameraX = player.startLateral;
                racePoints = 0;
                lastGear = 0;
                messageIndex = 18;
                messageTimer = 0;
                comboCount2 = 0;
                meterTarget = 0;
                meterNew = 0;
                alertPainter.sprite = sprites[31];
                alertPainter.idle = true;
                raceFinished = true;
                slowMotionTimer = 0;
                Actor.resetAll();
                resetRaceState();
                finishWait = 0L;
                raceLaps = 3;
                // Mode 1 gets extraPoints 20 and 2 laps instead of 3. Mode 3 gets a raceMoney of 10000
                // and a nitroCount of 8 instead of 2.
                if (carSettings[2] == 1) {
                    extraPoints = 20;
                    raceLaps = 2;
                } else if (carSettings[2] == 3) {
                    raceMoney = 10000;
                    nitroCount = 8;
                }

                // These overwrite the zeros given to eventTimer and event5Time above.
                event2Time = 1000;
                event1Time = 1000;
                event5Time = 1000;
                eventTimer = 1000;
                endRaceCount = false;
                break;

            case 22:
                stopAllSounds();
                loadAllSounds(4);
                prefetchSound(7);
                break;

            case 23:
                // The spriteData array itself is kept; only its entries are dropped.
                if (spriteData != null) {
                    for (int i2 = 0; i2 < spriteData.length; i2++) {
                        spriteData[i2] = null;
                    }
                }
                fullRedraw = true;
                // The only phase that returns false, marking loading as finished.
                return false;

            default:
                break;
        }

        return true;
    }

    /**
     * Frees what init built, nulling inner arrays before outer ones. The shared sprites keep their
     * objects; only their frame data and set are cleared. carSettings and textData are left as
     * they are.
     */
    public static final void releaseResources() {
        layoutData = null;
        snapshotImage = null;
        spriteUsed = null;
        spriteExtractFrame = null;
        spriteDeferred = null;
        spriteSetUsed = null;
        if (spriteSetSprites != null) {
            for (int i = 0; i < spriteSetSprites.length; i++) {
                spriteSetSprites[i] = null;
            }
            spriteSetSprites = null;
        }
        rowSegments = null;
        rowX = null;
        rowZ = null;
        rowY = null;
        rowStepX = null;
        rowStepZ = null;
        rowStepY = null;
        rowClipBottom = null;
        rowActorCounts = null;
        if (rowActorIds != null) {
            for (int i = 0; i < rowActorIds.length; i++) {
                rowActorIds[i] = null;
            }
            rowActorIds = null;
        }
        if (rowActorDepths != null) {
            for (int i = 0; i < rowActorDepths.length; i++) {
                rowActorDepths[i] = null;
            }
            rowActorDepths = null;
        }
        sliceX1 = null;
        sliceY1 = null;
        sliceW1 = null;
        sliceY2 = null;
        sliceX2 = null;
        sliceW2 = null;
        rowArchFlags = null;
        rowArchLeft = null;
        rowArchRight = null;
        rowArchBottom = null;
        rowArchTop = null;
        backdropImage = null;
        trackCurve = null;
        trackHeight = null;
        trackFlags = null;
        laneTimers = null;
        boxColors = null;
        boxWidths = null;
        boxHeights = null;
        objectElevations = null;
        objectScales = null;
        objectDistances = null;
        objectLoadFlags = null;
        objectFlags = null;
        if (objectSpriteRows != null) {
            for (int i = 0; i < objectSpriteRows.length; i++) {
                objectSpriteRows[i] = null;
            }
            objectSpriteRows = null;
        }
        if (objectAuxRows != null) {
            for (int i = 0; i < objectAuxRows.length; i++) {
                objectAuxRows[i] = null;
            }
            objectAuxRows = null;
        }
        shapeCounts = null;
        entityOffsets = null;
        segmentFlags = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int k = 0; k < tileImages[i].length; k++) {
                        tileImages[i][k] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        pathStarts = null;
        entityTypeIds = null;
        if (shapeLists != null) {
            for (int i = 0; i < shapeLists.length; i++) {
                if (shapeLists[i] != null) {
                    for (int k = 0; k < shapeLists[i].length; k++) {
                        shapeLists[i][k] = null;
                    }
                    shapeLists[i] = null;
                }
            }
            shapeLists = null;
        }
        boostCameraHeights = null;
        boostFocalLengths = null;
        boostHorizonShifts = null;
        if (fontSprite != null) {
            fontSprite.partImage = null;
            fontSprite.sprite = null;
        }
        if (iconSprite != null) {
            iconSprite.partImage = null;
            iconSprite.sprite = null;
        }
        if (roadSignSprite != null) {
            roadSignSprite.partImage = null;
            roadSignSprite.sprite = null;
        }
        if (rankSprite != null) {
            rankSprite.partImage = null;
            rankSprite.sprite = null;
        }
        if (countdownSprite != null) {
            countdownSprite.partImage = null;
            countdownSprite.sprite = null;
        }
        if (alertPainter != null) {
            alertPainter.partImage = null;
            alertPainter.sprite = null;
        }
        if (hudSprite != null) {
            hudSprite.partImage = null;
            hudSprite.sprite = null;
        }
        pixelBuffer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (flagActor != null) {
            flagActor.release();
            flagActor = null;
        }
        if (hazard != null) {
            hazard.release();
            hazard = null;
        }
        if (finishLine != null) {
            finishLine.release();
            finishLine = null;
        }
        if (bots != null) {
            for (int i = 0; i < bots.length; i++) {
                if (bots[i] != null) {
                    bots[i].release();
                    bots[i] = null;
                }
            }
            bots = null;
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
        if (activeEntities != null) {
            for (int i = 0; i < activeEntities.length; i++) {
                if (activeEntities[i] != null) {
                    activeEntities[i].release();
                    activeEntities[i] = null;
                }
            }
            activeEntities = null;
        }
        if (Actor.raceData != null) {
            for (int i = 0; i < Actor.raceData.length; i++) {
                Actor.raceData[i] = null;
            }
            Actor.raceData = null;
        }
        if (frameRects != null) {
            for (int i = 0; i < frameRects.length; i++) {
                if (frameRects[i] != null) {
                    for (int k = 0; k < frameRects[i].length; k++) {
                        frameRects[i][k] = null;
                    }
                    frameRects[i] = null;
                }
            }
            frameRects = null;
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
        // sprite set 0 and image slot 40 are kept
        if (sprites != null) {
            // Entries of other sets are released and cleared; the sprites array itself is kept.
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && i != 0) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
        if (spriteFrames != null) {
            for (int i = 0; i < spriteFrames.length; i++) {
                if (spriteFrames[i] != null && i != 40) {
                    clearImageSlot(i);
                }
            }
        }
        freeCommonResources();
        if (scaledFrames != null) {
            for (int i = 0; i < scaledFrames.length; i++) {
                if (scaledFrames[i] != null) {
                    for (int k = 0; k < scaledFrames[i].length; k++) {
                        if (scaledFrames[i][k] != null) {
                            for (int m = 0; m < scaledFrames[i][k].length; m++) {
                                scaledFrames[i][k][m] = null;
                            }
                            scaledFrames[i][k] = null;
                        }
                    }
                    scaledFrames[i] = null;
                }
            }
            scaledFrames = null;
        }
        // Entries are cleared but the array is kept, matching phase 23.
        if (spriteData != null) {
            for (int i = 0; i < spriteData.length; i++) {
                spriteData[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Groups 0–9 read pak entries, 10 and 11 wrap slots in Sprite2, 12 and 13 load the texts and
     * sounds (only with fullLoad), 14 the car data, 15 closes the pak, and 16–18 extract frames.
     * Any other group number does nothing.
     */
    public static final void loadMenuAssets(final int group, final boolean fullLoad) {
        switch (group) {
            case 0: {
                loadSpriteFromPak("/SPRITE.pak", 1);
                return;
            }
            case 1: {
                loadSpriteFromPak("/SPRITE.pak", 2);
                loadSpriteFromPak("/SPRITE.pak", 3);
                return;
            }
            case 2: {
                for (int i = 0; i < 8; ++i) {
                    loadSpriteFromPak("/SPRITE.pak", 4 + i);
                }
                break;
            }
            case 3: {
                loadSpriteFromPak("/SPRITE.pak", 40);
                return;
            }
            case 4: {
                loadSpriteFromPak("/SPRITE.pak", 41);
                return;
            }
            case 5: {
                loadSpriteFromPak("/SPRITE.pak", 42);
                return;
            }
            case 6: {
                loadSpriteFromPak("/SPRITE.pak", 43);
                return;
            }
            case 7: {
                for (int j = 0; j < 8; ++j) {
                    loadSpriteFromPak("/SPRITE.pak", 44 + j);
                }
                break;
            }
            case 8: {
                for (int k = 0; k < 2; ++k) {
                    loadSpriteFromPak("/SPRITE.pak", 52 + k);
                }
                break;
            }
            case 9: {
                for (int l = 0; l < 10; ++l) {
                    for (int frame = 0; frame < Renderer.carImageSlots[l].length; ++frame) {
                        loadSpriteFromPak("/SPRITE.pak", Renderer.carImageSlots[l][frame]);
                    }
                }
                loadSpriteFromPak("/SPRITE.pak", 111);
                return;
            }
            case 10: {
                // Without fullLoad, sprites[0] and sprites[3] must already exist from an earlier
                // call, since the car and enemy sprites are pointed at them below.
                if (fullLoad) {
                    Renderer.sprites[0] = new Sprite2(0);
                    Renderer.sprites[1] = new Sprite2(1);
                    Renderer.sprites[2] = new Sprite2(2);
                    Renderer.sprites[3] = new Sprite2(3);
                }
                Renderer.sprites[4] = new Sprite2(4);
                Renderer.fontSprite.sprite = Renderer.sprites[0];
                Renderer.iconSprite.sprite = Renderer.sprites[3];
                return;
            }
            case 11: {
                for (int i = 0; i < 10; ++i) {
                    Renderer.sprites[5 + i] = new Sprite2(5 + i);
                }
                Renderer.sprites[41] = new Sprite2(41);
                return;
            }
            case 12: {
                if (fullLoad) {
                    Renderer.textData = readTextBlocks(0);
                    return;
                }
                break;
            }
            case 13: {
                if (fullLoad) {
                    loadAllSounds(2);
                    return;
                }
                break;
            }
            case 14: {
                loadCarSpecs();
                // Unlocks are updated and saved only after a race that paid out.
                if (Renderer.racePaid) {
                    updateUnlocks();
                    persistData(true);
                    return;
                }
                break;
            }
            case 15: {
                closeResource();
                System.gc();
                return;
            }
            case 16: {
                extractSprite(40, 0, 3);
                extractSprite(40, 1, 3);
                extractSprite(40, 2, 3);
                return;
            }
            case 17: {
                // Drawing is redirected into each 320x31 image and restored after the loop. An
                // exception before the restore leaves graphics pointing at the last image.
                final Graphics screenGraphics = Renderer.graphics;
                for (int slot = 0; slot < 8; ++slot) {
                    final Image image = Image.createImage(320, 31);
                    Renderer.graphics = image.getGraphics();
                    if (slot < Renderer.tracksOpen) {
                        extractSprite(4 + slot, 0, 1);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the car is lifted by its
                        // trackImageLifts entry.
                        drawImage(Renderer.spriteFrames[4 + slot][0], 0, 0 - Renderer.trackImageLifts[slot], 20);
                        clearImageSlot(4 + slot);
                    }
                    else {
                        // locked slot: show the price label instead of the car
                        Renderer.graphics.setColor(0);
                        fillClippedRect(0, 0, 320, 31);
                        String label = "";
                        try {
                            label = String.valueOf(new StringBuffer().append(new String(Renderer.textData[101], "ISO8859_1")).append(" ").append(Renderer.trackThresholds[slot]).append(" $"));
                        }
                        catch (Exception ex) {}
                        Renderer.fontSprite.sprite = Renderer.sprites[0];
                        Renderer.fontSprite.style = 0;
                        drawText(label, 0, 160, 13, 3);
                    }
                    // The rendered image replaces the frame and the raw pak bytes are dropped.
                    // This group therefore needs groups 2 and 12 loaded first.
                    Renderer.spriteFrames[4 + slot][0] = image;
                    Renderer.spriteData[4 + slot] = null;
                }
                Renderer.graphics = screenGraphics;
                return;
            }
            case 18: {
                extractSprite(2, 0, 1);
                extractSprite(3, 0, 1);
                extractSprite(42, 0, 1);
                extractSprite(43, 0, 3);
                extractSprite(43, 1, 3);
                extractSprite(43, 2, 3);
                extractSprite(41, 0, 3);
                extractSprite(41, 1, 3);
                extractSprite(41, 2, 3);
                Renderer.spriteData[41] = null;
                Renderer.spriteData[43] = null;
                break;
            }
        }
    }
    
    /**
     * Releases per-race assets. sprites[0] is never released here. When full is false, sprites 1
     * to 3 and the text blocks are also kept, but pak data is dropped in both modes.
     */
    public static final void releaseMenuAssets(final boolean full) {
        Renderer.fontSprite.partImage = null;
        Renderer.fontSprite.sprite = null;
        Renderer.iconSprite.partImage = null;
        Renderer.iconSprite.sprite = null;
        if (full) {
            if (Renderer.sprites[1] != null) {
                Renderer.sprites[1].release();
                Renderer.sprites[1] = null;
            }
            if (Renderer.sprites[2] != null) {
                Renderer.sprites[2].release();
                Renderer.sprites[2] = null;
            }
            if (Renderer.sprites[3] != null) {
                Renderer.sprites[3].release();
                Renderer.sprites[3] = null;
            }
        }
        if (Renderer.sprites[4] != null) {
            Renderer.sprites[4].release();
            Renderer.sprites[4] = null;
        }
        for (int i = 0; i < 10; ++i) {
            if (Renderer.sprites[5 + i] != null) {
                Renderer.sprites[5 + i].release();
                Renderer.sprites[5 + i] = null;
            }
        }
        if (Renderer.sprites[41] != null) {
            Renderer.sprites[41].release();
            Renderer.sprites[41] = null;
        }
        clearImageSlot(1);
        clearImageSlot(2);
        clearImageSlot(3);
        clearImageSlot(43);
        clearImageSlot(42);
        clearImageSlot(40);
        clearImageSlot(41);
        for (int j = 0; j < 8; ++j) {
            clearImageSlot(44 + j);
        }
        for (int k = 0; k < 2; ++k) {
            clearImageSlot(52 + k);
        }
        for (int l = 0; l < 8; ++l) {
            clearImageSlot(4 + l);
        }
        for (int car = 0; car < 10; ++car) {
            for (int frame = 0; frame < Renderer.carImageSlots[car].length; ++frame) {
                clearImageSlot(Renderer.carImageSlots[car][frame]);
            }
        }
        if (Renderer.carSpecs != null) {
            for (int car = 0; car < 10; ++car) {
                if (Renderer.carSpecs[car] != null) {
                    for (int row = 0; row < Renderer.carSpecs[car].length; ++row) {
                        Renderer.carSpecs[car][row] = null;
                    }
                    Renderer.carSpecs[car] = null;
                }
            }
            Renderer.carSpecs = null;
        }
        if (full) {
            if (Renderer.spriteData[40] != null) {
                // Must run before the loop below nulls every spriteData entry, because it extracts
                // from the data in slot 40.
                extractSprite(40, 3, 1);
            }
            freeTextBlocks();
            Renderer.fontSprite.sprite = Renderer.sprites[0];
            Renderer.fontSprite.style = 0;
        }
        for (int slot = 0; slot < Renderer.spriteData.length; ++slot) {
            Renderer.spriteData[slot] = null;
        }
        System.gc();
    }
    
    /**
     * Each of the 10 cars gets 34 rows. Row 0 is a seven-int header, rows 1 to 32 hold three
     * unsigned shorts each, and row 33 is a palette whose length is also kept in header slot 6. A
     * read failure leaves the rest of that car's rows null and moves on to the next car.
     */
    public static final void loadCarSpecs() {
        Renderer.carSpecs = new int[10][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 10; ++i) {
            Renderer.carSpecs[i] = new int[34][];
            seekTo(i);
            try {
                skipBytes(23);
                Renderer.carSpecs[i][0] = new int[7];
                Renderer.carSpecs[i][0][0] = readUnsignedShort();
                final int packed = readUnsignedShort();
                // One short packs three fields in bits 15–12, 11–10 and 9–0; 0x5C2A gives 5, 3 and
                // 42.
                Renderer.carSpecs[i][0][1] = (packed & 0xF000) >> 12;
                Renderer.carSpecs[i][0][2] = (packed & 0xC00) >> 10;
                Renderer.carSpecs[i][0][3] = (packed & 0x3FF);
                Renderer.carSpecs[i][0][4] = readByte();
                Renderer.carSpecs[i][0][5] = readUnsignedShort();
                for (int j = 1; j < 33; ++j) {
                    Renderer.carSpecs[i][j] = new int[3];
                    for (int k = 0; k < 3; ++k) {
                        Renderer.carSpecs[i][j][k] = readUnsignedShort();
                    }
                }
                final int colorCount = readUnsignedByte();
                Renderer.carSpecs[i][0][6] = colorCount;
                Renderer.carSpecs[i][33] = new int[colorCount];
                for (int l = 0; l < colorCount; ++l) {
                    // opaque ARGB colour from three RGB bytes
                    Renderer.carSpecs[i][33][l] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
                }
            }
            catch (Exception ex) {}
        }
        closeResource();
    }
    
    /**
     * Rebuilds price labels for the locked slots from tracksOpen to 7; nothing happens once all
     * eight are unlocked. textData must be loaded, and the label is decoded with the platform
     * default charset.
     */
    public static final void redrawPriceLabels() {
        final Graphics screenGraphics = Renderer.graphics;
        for (int i = Renderer.tracksOpen; i < 8; ++i) {
            Renderer.spriteFrames[4 + i][0] = null;
            final Image image = Image.createImage(320, 31);
            Renderer.graphics = image.getGraphics();
            Renderer.graphics.setColor(0);
            fillClippedRect(0, 0, 320, 31);
            final String label = new StringBuffer().append(new String(Renderer.textData[101])).append(" ").append(Renderer.trackThresholds[i]).append(" $").toString();
            Renderer.fontSprite.sprite = Renderer.sprites[0];
            Renderer.fontSprite.style = 0;
            drawText(label, 0, 160, 13, 3);
            Renderer.spriteFrames[4 + i][0] = image;
            Renderer.spriteData[4 + i] = null;
        }
        Renderer.graphics = screenGraphics;
    }
    
    public static final byte[][] readTextBlocks(final int index) {
        byte[][] blocks = null;
        openResource(Renderer.textPath);
        seekTo(index);
        try {
            short count;
            // The layout is a block count, then for each block a length followed by that many
            // bytes. Counts are cast to short, so a count above 32767 goes negative and the
            // allocation throws. The catch then returns null. A failure partway through returns
            // the blocks with null entries at the end.
            blocks = new byte[count = (short)readUnsignedShort()][];
            for (int i = 0; i < count; ++i) {
                final byte[] block = new byte[(short)readUnsignedShort()];
                readBytes(block, block.length);
                blocks[i] = block;
            }
        }
        catch (Exception ex) {}
        closeResource();
        return blocks;
    }
    
    /**
     * Does nothing when no text is loaded.
     */
    public static final void freeTextBlocks() {
        if (Renderer.textData != null) {
            for (int i = 0; i < Renderer.textData.length; ++i) {
                Renderer.textData[i] = null;
            }
            Renderer.textData = null;
        }
    }
    
    public static final void loadTrackData(final int track) {
        openResource("/TRACK.pak");
        seekTo(track);
        Renderer.layoutData = new int[6];
        try {
            Renderer.layoutData[0] = readUnsignedByte();
            // Each colour is three bytes made opaque; 0x12, 0x34, 0x56 gives 0xFF123456.
            Renderer.skyColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.groundColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.nearGroundColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.fogColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.fadeStart = readUnsignedShort();
            Renderer.layoutData[1] = readUnsignedByte();
            Renderer.layoutData[2] = readUnsignedByte();
            Renderer.layoutData[3] = readUnsignedShort();
            Renderer.layoutData[4] = readUnsignedShort();
            Renderer.layoutData[5] = readUnsignedShort();
            // Nine bytes here, and one short further on, are read and discarded so that the
            // following fields line up.
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            Renderer.roadHalfWidth = readUnsignedShort();
            Renderer.acceleration = readUnsignedShort();
            readUnsignedShort();
            Renderer.upperSpeedLineColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.lowerSpeedLineColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            // low 7 bits: lane count, high bit: flag
            final byte laneByte;
            Renderer.laneCount = (byte)((laneByte = (byte)readUnsignedByte()) & 0x7F);
            Renderer.musicPlaying = ((laneByte & 0x80) != 0x0);
            Renderer.laneTimers = new byte[Renderer.laneCount];
            final byte laneConfig = (byte)readUnsignedByte();
            // The edge width is 16% of roadHalfWidth, rounded down; 200 gives 32.
            Renderer.roadEdgeWidth = Renderer.roadHalfWidth * 16 / 100;
            // Lanes split twice the width left after the edge into laneCount equal parts. A
            // laneCount of zero throws here, and the catch then abandons the rest of the track.
            // With roadHalfWidth 200, roadEdgeWidth is 32 and three lanes get a spacing of (200 - 32) * 2 /
            // 3 = 112.
            Renderer.laneSpacing = (Renderer.roadHalfWidth - Renderer.roadEdgeWidth) * 2 / Renderer.laneCount;
            if (Renderer.laneCount == 2) {
                Renderer.firstLaneOffset = -Renderer.laneSpacing;
            }
            else if (Renderer.laneCount == 3) {
                Renderer.firstLaneOffset = -Renderer.laneSpacing - Renderer.laneSpacing / 2;
            }
            else if (Renderer.laneCount == 4) {
                Renderer.firstLaneOffset = -2 * Renderer.laneSpacing;
            }
            else {
                Renderer.firstLaneOffset = -Renderer.laneCount * Renderer.laneSpacing / 2;
            }
            // Shifts the first offset by half a spacing so the lanes sit around the centre. For
            // three lanes with spacing 112 this gives -112, 0 and 112. Two lanes with
            // spacing 168 give -84 and 84, and four lanes with spacing 84 give -126, -42, 42
            // and 126.
            Renderer.firstLaneOffset += Renderer.laneSpacing / 2;
            // The high nibble of laneConfig becomes enableMask and the low nibble becomes
            // laneMask; 0x35 gives 3 and 5.
            Renderer.enableMask = ((laneConfig & 0xF0) >>> 4) & 0xF;
            Renderer.laneMask = (laneConfig & 0xF);
            Renderer.activeLanes = 0;
            Renderer.mutedLanes = 0;
            for (int i = 0; i < Renderer.laneCount; ++i) {
                if ((Renderer.laneMask >> i & 0x1) == 0x1) {
                    ++Renderer.activeLanes;
                }
            }
            // Counts the bits set in laneMask but clear in enableMask, looking only at the
            // first laneCount bits. With masks 5 and 3 and three lanes, 5 & ~3 = 4, so one
            // lane is muted while two are active.
            for (int j = 0; j < Renderer.laneCount; ++j) {
                if (((Renderer.laneMask & ~Renderer.enableMask) >> j & 0x1) == 0x1) {
                    ++Renderer.mutedLanes;
                }
            }
            Renderer.bottomBandColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.trackLength = readUnsignedShort();
            Renderer.trackCurve = new byte[Renderer.trackLength];
            Renderer.trackHeight = new byte[Renderer.trackLength];
            Renderer.trackFlags = new byte[Renderer.trackLength];
            for (int k = 0; k < Renderer.trackLength; ++k) {
                // Values are multiplied by four and kept as bytes, so only inputs from -32 to 31
                // survive without wrapping; 10 becomes 40.
                Renderer.trackCurve[k] = (byte)(readByte() << 2);
                Renderer.trackHeight[k] = (byte)(readByte() << 2);
                Renderer.trackFlags[k] = (byte)readByte();
            }
            Renderer.tunnelWallColorEven = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.tunnelRoofColorEven = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.tunnelWallColorOdd = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.tunnelRoofColorOdd = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.gateColor = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.archHeight = readUnsignedShort();
            Renderer.gateHeight = readUnsignedShort();
            Renderer.gatePostWidth = readUnsignedShort();
            Renderer.boxGap = readUnsignedShort();
            Renderer.boxFrontShade = readUnsignedShort();
            Renderer.boxSideShade = readUnsignedShort();
            Renderer.boxSideLight = readUnsignedShort();
            Renderer.boxCount = readUnsignedShort();
            // With boxCount 0 the three arrays are null rather than empty, so readers must check
            // for null.
            if (Renderer.boxCount != 0) {
                Renderer.boxColors = new int[Renderer.boxCount];
                Renderer.boxWidths = new short[Renderer.boxCount];
                Renderer.boxHeights = new short[Renderer.boxCount];
                for (int l = 0; l < Renderer.boxCount; ++l) {
                    Renderer.boxColors[l] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
                    Renderer.boxWidths[l] = readShort();
                    Renderer.boxHeights[l] = readShort();
                }
            }
            else {
                Renderer.boxColors = null;
                Renderer.boxWidths = null;
                Renderer.boxHeights = null;
            }
            final int objectCount;
            Renderer.objectElevations = new int[objectCount = readUnsignedShort()];
            Renderer.objectScales = new int[objectCount];
            Renderer.objectDistances = new int[objectCount];
            Renderer.objectLoadFlags = new byte[objectCount];
            Renderer.objectFlags = new byte[objectCount];
            Renderer.objectSpriteRows = new byte[objectCount][];
            Renderer.objectAuxRows = new byte[objectCount][];
            for (int obj = 0; obj < objectCount; ++obj) {
                final byte sprite0 = (byte)readUnsignedByte();
                final byte sprite1 = (byte)readUnsignedByte();
                final byte sprite2 = (byte)readUnsignedByte();
                final byte aux0 = (byte)readUnsignedByte();
                final byte aux1 = (byte)readUnsignedByte();
                final byte aux2 = (byte)readUnsignedByte();
                // -1 marks an absent entry
                if (sprite0 != -1) {
                    (Renderer.objectSpriteRows[obj] = new byte[3])[0] = sprite0;
                    Renderer.objectSpriteRows[obj][1] = sprite1;
                    Renderer.objectSpriteRows[obj][2] = sprite2;
                }
                // Unlike the sprite row, which needs only its first byte, the aux row is kept when
                // any of its three bytes is not -1.
                if (aux0 != -1 || aux1 != -1 || aux2 != -1) {
                    (Renderer.objectAuxRows[obj] = new byte[3])[0] = aux0;
                    Renderer.objectAuxRows[obj][1] = aux1;
                    Renderer.objectAuxRows[obj][2] = aux2;
                }
                Renderer.objectElevations[obj] = readUnsignedShort();
                Renderer.objectScales[obj] = readUnsignedShort();
                Renderer.objectDistances[obj] = readUnsignedShort();
                Renderer.objectLoadFlags[obj] = (byte)readByte();
                Renderer.objectFlags[obj] = (byte)readByte();
                // Rescales the raw value by 640 * 512 / (focalLength * 100), so focalLength must
                // be set and non-zero before loading. A raw value of 100 with focalLength 256
                // gives 100 * 327680 / 25600 = 1280. The product stays within int only for raw
                // values up to 6553.
                Renderer.objectScales[obj] = Renderer.objectScales[obj] * 640 * 512 / (Renderer.focalLength * 100);
            }
            Renderer.shapeListCount = readShort();
            // A negative count here makes the allocation throw and ends the load. So does a
            // per-path count above 127, because it is read as a signed byte.
            Renderer.shapeCounts = new byte[Renderer.shapeListCount];
            Renderer.shapeLists = new short[Renderer.shapeListCount][][];
            Renderer.pathStarts = new int[Renderer.shapeListCount];
            for (int i = 0; i < Renderer.shapeListCount; ++i) {
                Renderer.shapeCounts[i] = (byte)readByte();
                Renderer.shapeLists[i] = new short[Renderer.shapeCounts[i]][];
                Renderer.pathStarts[i] = readUnsignedShort();
                for (int j = 0; j < Renderer.shapeCounts[i]; ++j) {
                    // entry length depends on its kind
                    final byte kind;
                    // An unrecognised kind leaves the entry null and reads no further bytes for
                    // it.
                    if ((kind = (byte)readByte()) == 0) {
                        (Renderer.shapeLists[i][j] = new short[4])[0] = kind;
                        Renderer.shapeLists[i][j][1] = (short)readUnsignedByte();
                        Renderer.shapeLists[i][j][2] = (short)readUnsignedByte();
                        Renderer.shapeLists[i][j][3] = (short)readUnsignedByte();
                    }
                    else if (kind == 1) {
                        (Renderer.shapeLists[i][j] = new short[5])[0] = kind;
                        Renderer.shapeLists[i][j][1] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][2] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][3] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (kind == 2) {
                        (Renderer.shapeLists[i][j] = new short[7])[0] = kind;
                        Renderer.shapeLists[i][j][1] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][2] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][3] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][4] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][5] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][6] = (short)readUnsignedShort();
                    }
                    else if (kind == 3) {
                        (Renderer.shapeLists[i][j] = new short[5])[0] = kind;
                        Renderer.shapeLists[i][j][1] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][2] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][3] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (kind == 4) {
                        (Renderer.shapeLists[i][j] = new short[3])[0] = kind;
                        Renderer.shapeLists[i][j][1] = (short)readUnsignedShort();
                        Renderer.shapeLists[i][j][2] = (short)readUnsignedShort();
                    }
                }
            }
            // The entity count is cast to short, so it must stay below 32768.
            Renderer.entityCount = (short)readUnsignedShort();
            Renderer.entityTypeIds = new byte[Renderer.entityCount];
            Renderer.entityOffsets = new short[Renderer.entityCount];
            for (int i = 0; i < Renderer.entityCount; ++i) {
                Renderer.entityTypeIds[i] = (byte)readUnsignedByte();
                Renderer.entityOffsets[i] = (short)readUnsignedShort();
            }
            Renderer.segmentFlags = new short[Renderer.trackLength];
            for (int i = 0; i < Renderer.trackLength; ++i) {
                final short segmentFlag;
                // Flags whose top nibble is 6 name an entity through their low 11 bits. That
                // entity's objectAuxRows row must exist, so objects must be read before this loop;
                // a null row throws and ends the load. When carSettings[2] is 1 or 3, such a
                // segment is kept only if the entity's third aux byte is 0 or 1, and is otherwise
                // stored as 0.
                if (((segmentFlag = (short)readUnsignedShort()) & 0xF000) == 0x6000) {
                    final int entity = Renderer.entityTypeIds[segmentFlag & 0x7FF] & 0xFF;
                    final byte auxKind = Renderer.objectAuxRows[entity][2];
                    if ((Renderer.carSettings[2] != 1 && Renderer.carSettings[2] != 3) || auxKind == 0 || auxKind == 1) {
                        Renderer.segmentFlags[i] = segmentFlag;
                    }
                    else {
                        Renderer.segmentFlags[i] = 0;
                    }
                }
                else {
                    Renderer.segmentFlags[i] = segmentFlag;
                }
            }
            // Per-sprite tables get five more slots than there are track objects.
            Renderer.scaledFrames = new Image[5 + objectCount][][];
            Renderer.frameRects = new int[5 + objectCount][][];
            Renderer.frameWidths = new int[5 + objectCount][];
            Renderer.frameHeights = new int[5 + objectCount][];
            Renderer.frameOffsetX = new int[5 + objectCount][];
            Renderer.frameOffsetY = new int[5 + objectCount][];
            Renderer.sequenceStarts = new int[5 + objectCount][];
            Renderer.racerCount = (byte)readUnsignedByte();
            Actor.raceData = new int[Renderer.racerCount + 2][];
            for (int i = 0; i < Renderer.racerCount + 2; ++i) {
                Actor.raceData[i] = new int[7];
            }
            // Only the first racerCount rows come from the file; the two extra rows keep seven
            // zeros. Fields are read in the order 0, 1, 2, 5, 3. Then [4] copies [5] and [6]
            // starts at -1.
            for (int i = 0; i < Renderer.racerCount; ++i) {
                Actor.raceData[i][0] = readUnsignedByte();
                Actor.raceData[i][1] = readUnsignedShort();
                Actor.raceData[i][2] = readUnsignedByte();
                Actor.raceData[i][5] = readUnsignedByte();
                Actor.raceData[i][3] = readUnsignedShort();
                Actor.raceData[i][4] = Actor.raceData[i][5];
                Actor.raceData[i][6] = -1;
                // Turns a percentage into 8.8 fixed point: 50 becomes (50 << 8) / 100 = 128, and
                // 100 becomes 256.
                Actor.raceData[i][0] = ((Actor.raceData[i][0] << 8) / 100);
                Actor.raceData[i][2] *= 1000;
            }
            Renderer.boostCameraHeights = new int[3];
            Renderer.boostCameraHeights[0] = 76800;
            Renderer.boostCameraHeights[1] = 69120;
            Renderer.boostCameraHeights[2] = 64000;
            Renderer.boostFocalLengths = new int[3];
            Renderer.boostFocalLengths[0] = 32768;
            Renderer.boostFocalLengths[1] = 29184;
            Renderer.boostFocalLengths[2] = 26880;
            Renderer.boostHorizonShifts = new int[3];
            Renderer.boostHorizonShifts[0] = 0;
            Renderer.boostHorizonShifts[1] = 2560;
            Renderer.boostHorizonShifts[2] = 5120;
            Renderer.dirtyA = false;
            Renderer.dirtyB = false;
        }
        catch (Exception ex) {}
        closeResource();
    }

    /**
     * After a reload objectSpriteRows is set to null, so any later call to this method throws.
     */
    public static final void refreshAssets(boolean reload) {
        int[] seqs = new int[1];
        if (reload) {
            for (int i = 0; i < objectSpriteRows.length; i++) {
                if (objectSpriteRows[i] != null) {
                    byte index = objectSpriteRows[i][1];
                    // The first frame is extracted only when it is not yet present, and the raw
                    // data is then dropped to free memory before the loads below.
                    if (spriteFrames[index][0] == null) {
                        extractSprite(index, 0, 1);
                        spriteData[index] = null;
                    }
                }
            }
            System.gc();
        }
        for (int i = 0; i < objectSpriteRows.length; i++) {
            if (objectSpriteRows[i] != null) {
                byte group = objectSpriteRows[i][0];
                byte index = objectSpriteRows[i][1];
                byte count = objectSpriteRows[i][2];
                if (reload) {
                    seqs[0] = count;
                    int limit = 5;
                    // Index 100 uses a limit of 3 instead of 5.
                    if (index == 100) limit = 3;
                    loadSprite(5 + i, group, index, seqs, 0, limit);
                } else {
                    requestSprite(index, true, -1);
                    requestSpriteSet(group, null);
                }
                if ((objectLoadFlags[i] & 2) != 0 && objectAuxRows[i] != null) {
                    byte auxGroup = objectAuxRows[i][0];
                    byte auxSlot = objectAuxRows[i][1];
                    if (auxGroup >= 0 && !reload) {
                        requestSprite(auxSlot, false, 0);
                        requestSpriteSet(auxGroup, null);
                    }
                }
            }
        }
        if (reload) {
            for (int i = 0; i < objectSpriteRows.length; i++) {
                if (objectSpriteRows[i] != null) {
                    byte index = objectSpriteRows[i][1];
                    if (spriteFrames[index][0] != null) {
                        clearImageSlot(index);
                    }
                    objectSpriteRows[i] = null;
                }
            }
            objectSpriteRows = null;
        }
        System.gc();
    }

    /**
     * This frees tileSheets and layoutData, so it can run only once. layoutData[5], [4] and [3]
     * give farStart, nearEnd and depthScale.
     */
    public static final void initTiles() {
        tileMinWidth = 40;
        tileMaxWidth = 484;
        tileImages = new Image[2][256];
        lineStep = 2;
        byte[][] tiles = new byte[2][];
        expandTileSheet(tiles, tileSheets);
        buildScaledImages(tiles, tileImages, tileMaxWidth, tileMinWidth, 0, lineStep, groundColor, nearGroundColor,
            layoutData[5], layoutData[4], layoutData[3]);
        tileSheets[1] = null;
        tileSheets[0] = null;
        tileSheets = null;
        tiles[1] = null;
        tiles[0] = null;
        layoutData = null;
        System.gc();
    }

    // Doubles the width of each sheet and mirrors the left half of every row onto its right half.
    public static final void expandTileSheet(byte[][] target, byte[][] source) {
        for (int s = 0; s < 2; s++) {
            int width = source[s][0] & 0xFF;
            int height = source[s][1] & 0xFF;
            int doubled = width * 2;
            target[s] = new byte[770 + doubled * height];
            target[s][0] = (byte) doubled;
            target[s][1] = (byte) height;
            System.arraycopy(source[s], 2, target[s], 2, 768);
            int srcPos = 770;
            int dstPos = 770;
            for (int row = 0; row < height; row++) {
                System.arraycopy(source[s], srcPos, target[s], dstPos, width);
                srcPos += width;
                dstPos += doubled;
            }
            // After one row's half is copied, dst sits half a row before that row's end, so adding
            // doubled + doubled/2 puts it on the last byte of the next row. src, now mid-row,
            // moves to the start of the next row.
            int src = 770;
            int dst = 770 + doubled - 1;
            for (int row = 0; row < height; row++) {
                for (int col = doubled >> 1; col != 0; col--) {
                    target[s][dst--] = target[s][src++];
                }
                dst += doubled + (doubled >> 1);
                src += doubled >> 1;
            }
        }
    }

    public static final void buildScaledImages(byte[][] tiles, Image[][] images,
                                                int maxWidth, int minWidth, int offset, int height,
                                                int farTint, int nearTint, int farStart, int nearEnd, int depthScale) {
        int[] line = new int[maxWidth * 2];
        int[] palette = new int[256];
        for (int s = 0; s < 2; s++) {
            int rows = tiles[s][1] & 0xFF;
            int slot = 0;
            int width = minWidth;
            int tint = 0;
            // Widths run from minWidth to maxWidth in steps of 12, one image per slot. With 40 and
            // 484 from initTiles that is 38 images per sheet.
            while (width <= maxWidth) {
                int tintAmount = 0;
                // Above farStart the palette moves linearly toward farTint, reaching weight 256 at
                // maxWidth. At or below nearEnd it moves toward nearTint, reaching 256 at
                // minWidth. maxWidth must differ from farStart and nearEnd from minWidth, or this
                // divides by zero.
                if (width >= farStart) {
                    tintAmount = ((width - farStart) << 8) / (maxWidth - farStart);
                    tint = farTint;
                } else if (width <= nearEnd) {
                    tintAmount = ((nearEnd - width) << 8) / (nearEnd - minWidth);
                    tint = nearTint;
                }
                if (tintAmount != 0) {
                    fillTintedPalette(palette, tiles[s], tint, tintAmount, -1);
                } else {
                    fillPalette(palette, tiles[s], -1);
                }
                // Narrower images map to deeper source rows: depth = 256000/width, so width 40
                // gives 6400, scaled by rows-1 over depthScale and wrapped into the sheet.
                int row = 256000 / width * (rows - 1) / depthScale % rows;
                fillGradientRow(line, palette, tiles[s], 0, width, row);
                // Copying the row into the second width makes the buffer hold two identical rows,
                // which fills the image when height is 2, as initTiles passes.
                System.arraycopy(line, 0, line, width, width);
                images[s][slot] = Image.createRGBImage(line, width, height, false);
                width += 12;
                slot++;
                if (++row >= rows) {
                }
            }
        }
        System.gc();
    }

    // Samples one source row into a symmetric line, interpolating between neighbouring palette colours.
    public static final void fillGradientRow(int[] line, int[] palette, byte[] data,
                                              int left, int right, int row) {
        int width = right;
        int stride;
        // Positions are 8.8 fixed point. The row starts after the 2-byte header and the 768-byte
        // palette, and pos starts half a step in so it samples pixel centres.
        int start = ((stride = data[0] & 0xFF) * row + 768 + 2) << 8;
        int step = (stride << 8) / right;
        int pos = start + (step >> 1);
        for (; right >= width / 2; right--) {
            // Blend only when the sample falls between two bytes and a next byte exists; otherwise
            // the nearest index is used as is.
            if ((pos & 0xFF) > 0 && (pos >> 8) < data.length - 1) {
                int frac = pos & 0xFF;
                int colorA = palette[data[pos >> 8] & 0xFF];
                int colorB = palette[data[(pos >> 8) + 1] & 0xFF];
                int color = (((colorA & 0xFF) * (255 - frac)
                    + (colorB & 0xFF) * frac) / 255 & 0xFF)
                    | (((colorA & 0xFF00) * (255 - frac)
                    + (colorB & 0xFF00) * frac) / 255 & 0xFF00)
                    | (((colorA & 0xFF0000) * (255 - frac)
                    + (colorB & 0xFF0000) * frac) / 255 & 0xFF0000)
                    | (((colorA & 0xFF000000) * (255 - frac)
                    + (colorB & 0xFF000000) * frac) / 255 & 0xFF000000);
                line[left++] = color;
                line[right] = color;
            } else {
                line[left++] = palette[data[pos >> 8] & 0xFF];
                line[right] = palette[data[pos >> 8] & 0xFF];
            }
            pos += step;
        }
    }

    /**
     * weight runs from 0 to 256 as the weight of tint over each palette colour. With weight 128, red
     * 255 over 0 gives 127. Entry clearIndex becomes fully transparent, and -1 skips none.
     */
    public static final void fillTintedPalette(int[] palette, byte[] data, int tint, int weight, int clearIndex) {
        int r = ((tint >> 16) & 0xFF) * weight;
        int g = ((tint >> 8) & 0xFF) * weight;
        int b = (tint & 0xFF) * weight;
        int inv = 256 - weight;
        int pos = 2;
        int idx = 0;
        while (idx < 256) {
            int cr = data[pos++] & 0xFF;
            int cg = data[pos++] & 0xFF;
            int cb = data[pos++] & 0xFF;
            if (idx == clearIndex) {
                palette[idx++] = 0;
            } else {
                palette[idx++] = 0xFF000000
                    | ((r + cr * inv) >> 8) << 16
                    | ((g + cg * inv) >> 8) << 8
                    | ((b + cb * inv) >> 8);
            }
        }
    }

    public static final void fillPalette(int[] palette, byte[] data, int clearIndex) {
        int pos = 2;
        int idx = 0;
        while (idx < 256) {
            int cr = data[pos++] & 0xFF;
            int cg = data[pos++] & 0xFF;
            int cb = data[pos++] & 0xFF;
            if (idx == clearIndex) {
                palette[idx++] = 0;
            } else {
                palette[idx++] = 0xFF000000 | (cr << 16) | (cg << 8) | cb;
            }
        }
    }

    /**
     * alpha is the weight of c1, clamped only from above. 255 returns c1 opaque.
     */
    public static final int blendColor(int c1, int c2, int alpha) {
        if (alpha > 255) {
            alpha = 255;
        }
        return 0xFF000000
            | (((c1 >> 16) & 0xFF) * alpha / 255 + ((c2 >> 16) & 0xFF) * (255 - alpha) / 255) << 16
            | (((c1 >> 8) & 0xFF) * alpha / 255 + ((c2 >> 8) & 0xFF) * (255 - alpha) / 255) << 8
            | (((c1 >> 0) & 0xFF) * alpha / 255 + ((c2 >> 0) & 0xFF) * (255 - alpha) / 255) << 0;
    }

    public static final int multiplyFixed(int a, int b) {
        // 16.16 multiply through a long so the product cannot overflow before the shift. For
        // example, (2<<16)*(3<<16) gives 6<<16.
        return (int) ((long) a * b >> 16);
    }

    // Polynomial sine approximation in 16.16 fixed point, folded into the first quarter period.
    public static final int sineFixed(int angle) {
        int sign = 1;
        if (angle > halfPiFixed && angle <= piFixed) {
            angle = piFixed - angle;
        } else if (angle > piFixed && angle <= piFixed + halfPiFixed) {
            angle -= piFixed;
            sign = -1;
        } else if (angle > piFixed + halfPiFixed) {
            angle = (piFixed << 1) - angle;
            sign = -1;
        }
        int square = multiplyFixed(angle, angle);
        return sign * multiplyFixed(multiplyFixed(multiplyFixed(498, square) - 10882, square) + 65536, angle);
    }

    public static final void buildSineTable() {
        try {
            sineTable = new short[2560];
            for (int i = 0; i < 2560; i++) {
                // The table holds 2048 entries per full period plus 512 more, so cosLookup can
                // read a quarter period ahead. Entries past the period give negative folded
                // angles, which the odd polynomial still maps correctly.
                int angle = ((i * piFixed) * 2) / 2048;
                // A result of 65536 is stored as 2048, which fits in a short.
                sineTable[i] = (short) (((sineFixed(angle)) >> 4) / 2);
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public static final int cosLookup(int angle) {
        // Angles use 256 units per turn. Each unit is 8 entries, 512 entries is a quarter turn,
        // and the mask wraps the index into one period.
        return sineTable[512 + ((angle * 2048) >> 8) & 0x7FF] << 1;
    }

    public static final int sinLookup(int angle) {
        // There is no wrap here, so the angle must be 0..319. A negative angle throws.
        return sineTable[(angle * 2048) >> 8] << 1;
    }

    public static final void drawSeparator(int x, int y) {
        graphics.setColor(0);
        graphics.drawLine(x, y - 1, x + 320, y - 1);
        drawImage(spriteFrames[2][0], x, y, 20);
        graphics.drawLine(x, y + 1, x + 320, y + 1);
    }

    /**
     * The band sits rowHeight*selectedIndex below y, starting half a font height above its centre and
     * filled two pixels taller than the font.
     */
    public static final void drawSelectionRow(int x, int y, int rowHeight, boolean active) {
        graphics.setColor(0);
        fillClippedRect(0, y + 1 + rowHeight * selectedIndex - (fontMetrics[0][1] - fontMetrics[0][1] / 2 + 0), 320, fontMetrics[0][1] + 2 + 0);
        drawImage(spriteFrames[3][0], x, y + 1 + rowHeight * selectedIndex - (fontMetrics[0][1] - fontMetrics[0][1] / 2 + 0), 20);
        drawImage(spriteFrames[3][0], x, y + 1 + rowHeight * selectedIndex + (fontMetrics[0][1] / 2 + 0), 20);
        if (active) {
            iconSprite.sprite = sprites[3];
            iconSprite.setSequence(1);
            iconSprite.paint(x, y + 1 + rowHeight * selectedIndex);
        }
    }

    public static final void drawRowBox(int y, int rowHeight) {
        graphics.setColor(0);
        graphics.drawRect(86, y + 1 + rowHeight * selectedIndex - fontMetrics[0][1] / 2, 148, fontMetrics[0][1]);
        graphics.setColor(2043745);
        graphics.fillRect(87, y + 2 + rowHeight * selectedIndex - fontMetrics[0][1] / 2, 147, fontMetrics[0][1] - 1);
    }

    public static final void drawRowBoxAlt(int y, int rowHeight) {
        graphics.setColor(0);
        graphics.drawRect(86, y + 1 + rowHeight * selectedIndex - fontMetrics[0][1] / 2, 148, fontMetrics[0][1]);
        graphics.setColor(2043745);
        graphics.fillRect(87, y + 2 + rowHeight * selectedIndex - fontMetrics[0][1] / 2, 147, fontMetrics[0][1] - 1);
    }

    public static final void drawSoftKeys(int rightLabel, int leftLabel) {
        // fontSprite is switched to sprites[1] only for these labels and returned to sprites[0]
        // afterwards.
        iconSprite.sprite = sprites[3];
        fontSprite.sprite = sprites[1];
        fontSprite.style = 0;
        if (leftLabel != -1) {
            iconSprite.setSequence(2);
            iconSprite.paint(0, 240);
            drawBytes(textData[leftLabel], 1, 8, 240 - 2, 36);
        }
        if (rightLabel != -1) {
            iconSprite.setSequence(3);
            iconSprite.paint(320, 240);
            drawBytes(textData[rightLabel], 1, 311, 240 - 2, 40);
        }
        fontSprite.sprite = sprites[0];
        fontSprite.style = 0;
    }

    public static final boolean hasNewKeyPress() {
        // True when some bit is set in keyState but not in prevKeyState.
        return (keyState & ~prevKeyState) != 0 ? true : false;
    }

    public static final void clearMenuKeys() {
        clearKeys();
    }

    // Returns 1 on confirm, -1 on back and 0 otherwise.
    public static final int handleMenuInput(int count, int flags) {
        // Bits set in prevKeyState but not in keyState select the action, checked in this order.
        // Moving wraps, so count must be above 0. Flag bit 0 sounds moves and confirm, bit 1
        // sounds back.
        if ((~keyState & prevKeyState & 513) != 0) {
            selectedIndex = selectedIndex == 0 ? count - 1 : selectedIndex - 1;
            if ((flags & 1) != 0) {
                playSound(3, 1);
            }
            return 0;
        } else if ((~keyState & prevKeyState & 32770) != 0) {
            selectedIndex = selectedIndex == count - 1 ? 0 : selectedIndex + 1;
            if ((flags & 1) != 0) {
                playSound(3, 1);
            }
            return 0;
        } else if ((~keyState & prevKeyState & 4112) != 0 || (~keyState & prevKeyState & 2097152) != 0) {
            if ((flags & 1) != 0) {
                playSound(4, 1);
            }
            return 1;
        } else if ((~keyState & prevKeyState & 5242880) != 0) {
            if ((flags & 2) != 0) {
                playSound(4, 1);
            }
            return -1;
        }
        return 0;
    }

    /**
     * Stacks the current selection at this depth and the state at the new depth. goBackMenu
     * restores both, so menuDepth must stay within both arrays.
     */
    public static final void enterSubMenu() {
        fontSprite.sprite = sprites[0];
        fontSprite.style = 0;
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = null;
            }
        }
        if (menuIcons != null) {
            for (int i = 0; i < menuIcons.length; i++) {
                menuIcons[i] = null;
            }
        }
        menuSelections[menuDepth] = selectedIndex;
        menuIcons = null;
        slideBackward = false;
        selectedIndex = 0;
        cursor = 0;
        menuDepth++;
        menuStates[menuDepth] = gameState;
        System.gc();
    }

    public static final void goBackMenu() {
        System.out.println("MenuPrev");
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = null;
            }
        }
        if (menuIcons != null) {
            for (int i = 0; i < menuIcons.length; i++) {
                menuIcons[i] = null;
            }
        }
        menuIcons = null;
        slideBackward = true;
        selectedIndex = 0;
        cursor = 0;
        menuStates[menuDepth] = 0;
        menuDepth--;
        gameState = menuStates[menuDepth];
        selectedIndex = menuSelections[menuDepth];
        System.gc();
    }

    /**
     * Scrolls in steps of 20. With slideBackward false, row 7 and counter 1 give 40. With slideBackward true,
     * row 0 and counter 3 give -40.
     */
    public static final int computeScrollOffset(int row) {
        if (slideBackward) {
            int offset;
            if ((offset = -row + (counter - 1)) < 0) {
                offset = 0;
            }
            return -offset * 20;
        } else {
            int offset;
            if ((offset = row - 5 + (counter - 1)) < 0) {
                offset = 0;
            }
            return offset * 20;
        }
    }

    /**
     * Any set bit gives slot bit/4 the level bit%4. If a nibble has several bits, the highest
     * wins.
     */
    public static final void unpackUpgradeLevels() {
        int car = carSettings[0];
        for (int bit = 0; bit < 32; bit++) {
            if ((fittedUpgrades[car] & 1 << bit) != 0) {
                carSettings[4 + (bit / 4)] = bit % 4;
            }
        }
    }

    /**
     * fittedUpgrades[car] holds eight one-hot nibbles, slot s having bit s*4+level set. Slot 2 at level
     * 1 sets bit 9. Levels must be 0..3 or they spill into the next slot.
     */
    public static final void packUpgradeLevels() {
        int car = carSettings[0];
        for (int slot = 0; slot < 8; slot++) {
            int level = carSettings[4 + slot];
            fittedUpgrades[car] &= ~(15 << slot * 4);
            fittedUpgrades[car] |= 1 << slot * 4 + level;
        }
    }

    public static final void extractCarImages() {
        int car = carSettings[0];
        for (int i = 0; i < carImageSlots[car].length; i++) {
            if (i == 0) {
                int variant;
                if (car >= carsOpen) {
                    variant = carSpecs[car][0][6];
                } else {
                    variant = carSettings[4];
                }
                extractSprite(carImageSlots[car][i], variant, 1);
            } else if (i == 1) {
                extractSprite(carImageSlots[car][i], 0, 1);
            } else if (i == 2 && carSettings[7] != 0) {
                extractSprite(carImageSlots[car][i], carSettings[7] - 1, 1);
            } else if (i == 3 && carSettings[6] != 0) {
                extractSprite(carImageSlots[car][i], carSettings[6] - 1, 1);
            }
        }
    }

    public static final void fillCarStats(int car) {
        int speedPercent = 0;
        int powerPercent = 0;
        int timePercent = 0;
        int weightPercent = 0;
        // Cars at or beyond carsOpen, the level count reached in updateUnlocks, show
        // placeholders. labels needs at least four entries.
        if (car < carsOpen) {
            for (int upgrade = 1; upgrade < 8; upgrade++) {
                int level = carSettings[4 + upgrade];
                int effect;
                // Each upgrade owns four rows, one per level, after row 0. Effects come from
                // carSettings[0]'s table, but base stats come from car.
                if ((effect = carSpecs[carSettings[0]][upgrade * 4 + 1 + level][2]) != 0) {
                    // Bits 13-15 of an effect give its kind and the remaining bits give a
                    // percentage amount.
                    int kind = (effect & 57344) >> 13;
                    int amount = effect & -57345;
                    if (kind == 0) {
                        timePercent -= amount / 2;
                        powerPercent += amount;
                    } else if (kind == 1) {
                        speedPercent += amount;
                        powerPercent += amount;
                    } else if (kind == 2) {
                        weightPercent += amount;
                        timePercent += amount / 2;
                    } else if (kind == 3) {
                        weightPercent -= amount;
                        timePercent -= amount / 2;
                    }
                }
            }
            int speed = carSpecs[car][0][0] + carSpecs[car][0][0] * speedPercent / 100;
            int power = carSpecs[car][0][3] + carSpecs[car][0][3] * powerPercent / 100;
            int time = carSpecs[car][0][4] + carSpecs[car][0][4] * timePercent / 100;
            int weight = carSpecs[car][0][5] + carSpecs[car][0][5] * weightPercent / 100;
            if (!useMetric) {
                // km/h to mph: 200 becomes 124.
                speed = speed * 62139 / 100000;
            }
            labels[0] = new String(new StringBuffer().append(speed).append(useMetric ? " KM/H" : " MPH").toString());
            labels[1] = new String(new StringBuffer().append(engineLabels[carSpecs[car][0][2]]).append(carSpecs[car][0][1]).append(" ").append(power).append(" HP").toString());
            labels[2] = new String(new StringBuffer().append(weight).append(" KG").toString());
            // Time is kept in tenths: 123 shows as "12,3 S".
            labels[3] = new String(new StringBuffer().append(time / 10).append(",").append(time % 10).append(" S").toString());
            return;
        }
        labels[0] = "????";
        labels[1] = "????";
        labels[2] = "????";
        labels[3] = "????";
    }

    public static final void drawCarSprite(int index, int x, int y) {
        iconSprite.sprite = sprites[5 + index];
        iconSprite.setSequence(0);
        iconSprite.paint(x, y);
        if (carSettings[6] != 0) {
            iconSprite.setSequence(5);
            iconSprite.paint(x, y);
        }
        iconSprite.setSequence(2 + carSettings[5]);
        iconSprite.paint(x, y);
        if (carSettings[7] != 0) {
            iconSprite.setSequence(6);
            iconSprite.paint(x, y);
        }
    }

    public static final void updateUnlocks() {
        int modesReached;
        // The loop counts how many thresholds money reaches. Bits are set only for levels
        // from the old level upward, and the gain is recorded in raceResults.
        for (modesReached = 0; modesReached < 4 && money >= modeThresholds[modesReached]; modesReached++) {
            if (modesReached >= modesOpen) {
                newModes |= 1 << modesReached;
            }
        }
        if (modesOpen < modesReached) {
            raceResults[24] = modesReached - modesOpen;
            modesOpen = modesReached;
        }
        int tracksReached;
        // The first two thresholds are 0, so any non-negative score reaches level 2. A score of
        // 70000 reaches level 4.
        for (tracksReached = 0; tracksReached < 8 && money >= trackThresholds[tracksReached]; tracksReached++) {
            if (tracksReached >= tracksOpen) {
                newTracks |= 1 << tracksReached;
            }
        }
        if (tracksOpen < tracksReached) {
            raceResults[25] = tracksReached - tracksOpen;
            tracksOpen = tracksReached;
        }
        int carsReached;
        for (carsReached = 0; carsReached < 10 && money >= carThresholds[carsReached]; carsReached++) {
            if (carsReached >= carsOpen) {
                newCars |= 1 << carsReached;
            }
        }
        if (carsOpen < carsReached) {
            raceResults[26] = carsReached - carsOpen;
            carsOpen = carsReached;
        }
        for (int car = 0; car < 10; car++) {
            for (int bit = 0; bit < 32; bit++) {
                // 65535 marks a row with no requirement. The score must be strictly above the
                // value times 1000, and a bit already set is never counted again.
                if (carSpecs[car][1 + bit][1] != 65535 && (ownedUpgrades[car] & 1 << bit) == 0 && carSpecs[car][1 + bit][1] * 1000 < money) {
                    raceResults[27]++;
                    ownedUpgrades[car] |= 1 << bit;
                    newUpgrades[car] |= 1 << bit;
                }
            }
        }
    }

    public static final void payEvent(boolean costsInChase, int points, int barGain, int nitroGain, int resultSlot, int counterSlot) {
        // A running nitroTimer doubles the points.
        int scaled = points * (nitroTimer > 0 ? 2 : 1);
        meter += barGain;
        nitroProgress += nitroGain;
        // In this mode the points are subtracted. raceMoney is floored at 0, but the raceResults
        // entry is not floored.
        if (carSettings[2] == 3 && costsInChase) {
            raceMoney -= scaled;
            if (raceMoney < 0) {
                raceMoney = 0;
            }
            if (Math.abs(points) != 2000) {
                Math.abs(points);
            }
            raceResults[resultSlot] += -scaled;
        } else {
            raceMoney += scaled;
            raceResults[resultSlot] += scaled;
        }
        if (counterSlot != -1) {
            raceResults[counterSlot]++;
        }
    }

    public static final void drawRoadSlices() {
        int segment = cameraSegment;
        // Drawing starts at the bottom of the clip window that update sets.
        drawBottom = 216;
        int sliceY = 216;
        graphics.setColor(16711680);
        resetClip();
        for (int i = 0; i < rowCount; i++) {
            int farZ = rowZ[i] + rowStepZ[i];
            // A slice entirely in front of the near clip is skipped, but the segment still
            // advances so it stays matched to slice i.
            if (farZ < nearClip) {
                if (++segment >= trackLength) {
                    segment = 0;
                }
            } else {
                rowClipBottom[i] = sliceY;
                int x1 = sliceX1[i];
                int y1 = sliceY1[i];
                int w1 = sliceW1[i];
                int x2 = sliceX2[i];
                int y2 = sliceY2[i];
                int w2 = sliceW2[i];
                if (y1 >= clipTop && y2 <= clipBottom) {
                    if (y1 < y2) {
                        if (y1 < sliceY) {
                            sliceY = y1 + 1;
                        }
                        rowClipBottom[i] = sliceY;
                    } else if (y1 >= y2) {
                        int y = y1;
                        // drawBottom is the highest row a nearer slice has already drawn; slices
                        // run near to far, so farther slices stop above it and never paint over
                        // nearer ones.
                        if (y1 >= drawBottom) {
                            y = drawBottom - lineStep;
                        }
                        if (y >= clipBottom) {
                            y = clipBottom - lineStep;
                        }
                        if (y2 < clipTop) {
                            y2 = clipTop;
                        }
                        if (y >= y2) {
                            // 16.16 fixed-point steps per scanline
                            // The steps run to the far end as projected, above a clamped y2 too.
                            int dx = (x2 - x1 << 16) / (sliceY2[i] - y1 - 1);
                            int dw = (w2 - w1 << 16) / (sliceY2[i] - y1 - 1);
                            int x = (x1 << 16) + (y - y1) * dx;
                            int w = (w1 << 16) + (y - y1) * dw;
                            // At a line step of 2 every other scanline is skipped, so the per-row
                            // steps are doubled to keep x and w on the same line.
                            if (lineStep == 2) {
                                dx <<= 1;
                                dw <<= 1;
                            }
                            if (i < 12) {
                                // Alternate segments take alternate image sets.
                                Image[] images = tileImages[segment & 1];
                                while (y >= y2) {
                                    int size;
                                    // Rows whose width is outside the sprite size range draw
                                    // nothing but still advance x, w and y.
                                    if ((size = w >> 16) >= tileMinWidth && size <= tileMaxWidth) {
                                        // One image covers 12 sizes, so size tileMinWidth+25
                                        // picks image 2; each images array needs at least
                                        // (tileMaxWidth-tileMinWidth)/12+1 entries.
                                        int imageIndex = (size - tileMinWidth) / 12;
                                        int width;
                                        int overhang = (width = images[imageIndex].getWidth()) - size;
                                        // The image is centred on the slice, then shifted by part
                                        // of its overhang according to cameraX. An overhang of 40
                                        // with cameraX equal to roadHalfWidth moves it 20 pixels
                                        // left.
                                        int drawX = (x >> 16) - (overhang >> 1) - overhang * cameraX / (roadHalfWidth << 1);
                                        // Flag 0x10 draws only the middle half of the row, width/4
                                        // in and width/2 wide, one line step tall. Anchor 20 is
                                        // TOP|LEFT.
                                        if ((trackFlags[segment] & 0x10) != 0) {
                                            drawClippedRegion(images[imageIndex], width >> 2, 0, width >> 1, lineStep, 0,
                                                    drawX + (width >> 2), y, 20);
                                        } else {
                                            drawImage(images[imageIndex], drawX, y, 20);
                                        }
                                    }
                                    y -= lineStep;
                                    x -= dx;
                                    w -= dw;
                                }
                                // The next slice may not draw at or below the last row drawn here.
                                drawBottom = y + lineStep;
                            } else {
                                drawBottom = y2;
                            }
                        }
                    }
                }
                if (++segment >= trackLength) {
                    segment = 0;
                }
            }
        }
        resetClip();
    }

    public static final void update(int dt) {
        for (int i = 0; i < laneCount; i++) {
            // Only positive lane timers count down; one may end below zero by up to dt-1.
            if (laneTimers[i] > 0) {
                laneTimers[i] -= dt;
            }
        }
        for (int i = 0; i < bots.length; i++) {
            bots[i].updateBot(dt);
        }
        player.updatePlayer(dt);
        for (int i = 0; i < rivals.length; i++) {
            rivals[i].updateRival(dt);
        }
        finishLine.updateFinish(dt);
        hazard.updateHazard(dt);
        // In state 9 track objects, rivals and bots neither interact nor move.
        boolean stopped = player.state == 9;
        if (!stopped) {
            for (int i = 0; i < activeEntities.length; i++) {
                if (activeEntities[i].active) {
                    activeEntities[i].interact(player, dt);
                }
            }
        }
        if (!stopped) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i].active) {
                    if (rivals[i].getEnergy() > 0) {
                        rivals[i].drive(dt);
                    }
                    // Energy is read again so that if drive leaves it at zero, interact is skipped
                    // while move still runs.
                    if (rivals[i].getEnergy() > 0) {
                        rivals[i].interact(player, dt);
                    }
                    rivals[i].move(dt);
                }
            }
        }
        if (!stopped) {
            for (int i = 0; i < bots.length; i++) {
                if (bots[i].active) {
                    bots[i].interact(player, dt);
                    bots[i].move(dt);
                }
            }
        }
        if (!wrecked) {
            flagActor.updateFlag(dt);
        }
        if (!wrecked && currentLap <= raceLaps) {
            player.drive(dt);
            player.move(dt);
        }
        // the player's state may have changed above
        boolean stoppedNow = player.state == 9;
        if (!stoppedNow && finishLine.active) {
            if (finishLine.getEnergy() > 0) {
                finishLine.drive(dt);
            }
            if (finishLine.getEnergy() > 0) {
                finishLine.interact(player, dt);
            }
            finishLine.move(dt);
        }
        if (currentLap <= raceLaps) {
            int ranked = 0;
            int entered = 0;
            int retired = 0;
            // Entered racers not retired (-2) get consecutive ranks in index order; racers not
            // entered get -1.
            for (int i = 0; i < racerCount; i++) {
                if (Actor.raceData[i][4] > 0) {
                    entered++;
                    if (Actor.raceData[i][6] == -2) {
                        retired++;
                    } else {
                        Actor.raceData[i][6] = ranked;
                        ranked++;
                    }
                } else {
                    Actor.raceData[i][6] = -1;
                }
            }
            position = -1;
            // Only the first two rivals are checked, so rivals needs at least two entries.
            // position takes the best rank among the live, unfinished rivals. Each stored rank is
            // then bumped by one; ranks are rebuilt on every update.
            for (int i = 0; i < 2; i++) {
                if (rivals[i].active && rivals[i].racerIndex >= 0 && rivals[i].getEnergy() > 0
                        && rivals[i].getFinishOrder() < 0) {
                    int rank = Actor.raceData[rivals[i].racerIndex][6];
                    if (position == -1 || position > rank) {
                        position = (byte) rank;
                    }
                    Actor.raceData[rivals[i].racerIndex][6]++;
                }
            }
            // With no such rival, position is 0 if no entered racer has a rank, else one past the
            // highest rival rank, or the count still running.
            if (position == -1) {
                int i;
                for (i = 0; i < racerCount && (Actor.raceData[i][6] < 0 || Actor.raceData[i][4] <= 0); i++) {}
                if (i == racerCount) {
                    position = 0;
                } else {
                    int highest = -1;
                    for (int j = 0; j < 2; j++) {
                        int rank;
                        if (rivals[j].active && rivals[j].racerIndex >= 0 && rivals[j].getEnergy() > 0
                                && (rank = Actor.raceData[rivals[j].racerIndex][6]) > highest) {
                            highest = rank;
                        }
                    }
                    if (highest == -1) {
                        position = (byte) (entered - retired);
                    } else {
                        position = (byte) (highest + 1);
                    }
                }
            }
            // The race ends once the finish line is inactive and nobody entered or the player
            // leads.
            if (!finishLine.active && (entered <= 0 || position == 0)) {
                raceFinished = true;
            }
        }
        updateViewShake(dt);
        clipTop = 44;
        clipBottom = 216;
        horizonY = 116 + (horizonShift >> 1);
        cameraDistance = 640;
        prevSegment = cameraSegment;
        prevSegmentOffset = cameraSegmentOffset;
        cameraSegment = player.segment;
        // The camera sits 640 units behind the player. Segments are 1000 long, so a player offset
        // of 300 puts the camera at 660 in the previous segment.
        cameraSegmentOffset = player.segmentOffset - cameraDistance;
        // the camera trails the player, possibly into the previous segment
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1000;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += trackLength;
            }
        }
        cameraX = player.lateral;
        int prevIdx;
        if ((prevIdx = cameraSegment - 1) < 0) {
            prevIdx += trackLength;
        }
        // Height is interpolated from the previous segment's height to this one's. Heights 10 and
        // 30 at offset 250 give 15.
        currentHeight = (trackHeight[cameraSegment] - trackHeight[prevIdx]) * cameraSegmentOffset / 1000
                + trackHeight[prevIdx];
        int angle = currentHeight * piFixed / 720;
        backdropY = 54 + (horizonShift << 1) + (sineFixed(angle) * 128 >> 16);
        // Curve is added for the distance moved since the last update. On a segment change, the
        // rest of the old segment and the part of the new one both count; segments passed over
        // entirely in between are not added.
        if (prevSegment == cameraSegment) {
            int turn = trackCurve[prevSegment] * 16 * (cameraSegmentOffset - prevSegmentOffset) / 1000;
            backdropAngle -= turn;
        } else {
            int turn = trackCurve[prevSegment] * 16 * (1000 - prevSegmentOffset) / 1000;
            backdropAngle -= turn;
            int nextTurn = trackCurve[cameraSegment] * 16 * cameraSegmentOffset / 1000;
            backdropAngle -= nextTurn;
        }
        // Keeps backdropAngle within 0..5760 inclusive, so backdropX maps onto 0..320; 2880 gives
        // 160.
        while (backdropAngle < 0) {
            backdropAngle += 5760;
        }
        while (backdropAngle > 5760) {
            backdropAngle -= 5760;
        }
        backdropX = 320 * backdropAngle / 5760;
        while (backdropX < 0) {
            backdropX += 320;
        }
        while (backdropX > 320) {
            backdropX -= 320;
        }
    }

    public static final void projectArches() {
        for (int i = rowCount - 1; i >= 0; i--) {
            // Flags are cleared first, so entries that are skipped or closer than depth 500 stay
            // 0.
            rowArchFlags[i] = 0;
            int segment = rowSegments[i];
            short type;
            if ((type = segmentFlags[segment]) == 4096 || type == 4097) {
                int left = roadHalfWidth * -1 + rowX[i];
                int right = roadHalfWidth + rowX[i];
                int bottom = 0 + rowY[i];
                int top = archHeight + rowY[i];
                int depth;
                if ((depth = rowZ[i]) > 500) {
                    // The low bit of the type gives flag 1 or 2.
                    rowArchFlags[i] = (type & 1) + 1;
                    int fade;
                    if (depth >= fadeStart) {
                        // Fade runs 0 at fadeStart to 255 at depth 8000; fadeStart 6000 and depth
                        // 7000 give 127. fadeStart must stay below 8000.
                        fade = (depth - fadeStart) * 255 / (8000 - fadeStart);
                    } else {
                        fade = 0;
                    }
                    rowArchFlags[i] |= fade << 8;
                    // perspective scale in 16.16 fixed point
                    int scale = (focalLength << 16) / depth;
                    rowArchLeft[i] = 160 + (left * scale >> 16);
                    rowArchRight[i] = 160 + (right * scale >> 16);
                    rowArchBottom[i] = horizonY - (bottom * scale >> 16);
                    rowArchTop[i] = horizonY - (top * scale >> 16);
                }
            }
        }
    }

    /* Draws the road rows from the farthest to the nearest, with their scenery, side objects and actors. */
    public static final void renderSegments(){

        speedLineShift = (rowX[3] - rowX[0]) / 10;

        // Rows are drawn from the farthest to the nearest so that nearer rows overdraw what lies
        // behind them.
        for(int r = rowCount - 1; r >= 0; r--)
        {

            // Each row starts from a reset clip, then narrows it to a full-width band whose height
            // is rowClipBottom[r] - clipTop.
            resetClip();

            addClipRect(0, clipTop, 320, rowClipBottom[r] - clipTop);

            int segment = rowSegments[r];

            // checkered banner across the road
            if(segment == 0 && rowZ[r] > 500)
            {
                int xl = -roadHalfWidth + rowX[r];
                int xr = roadHalfWidth + rowX[r];
                int yt = 500 + rowY[r];
                int yb = 800 + rowY[r];
    
                // Perspective scale in 16.16 fixed point, with x centred on column 160 of the
                // 320-wide band. With focalLength 256 and depth 1024, p is 16384, so a lateral
                // offset of 200 lands at 160 + 50 = 210.
                int p = (focalLength << 16) / rowZ[r];
                int x0 = 160 + ((xl * p) >> 16);
                int x1 = 160 + ((xr * p) >> 16);
                int y0 = horizonY - ((yt * p) >> 16);
                int y1 = horizonY - ((yb * p) >> 16);

                for(int j = 0; j < 2; j++)
                {
                    // Starting each row on j & 1 shifts it by one cell, giving a 2 by 8
                    // checkerboard between heights 500 and 800.
                    int c = j & 1;

                    for(int i = 0; i < 8; i++)
                    {
                    
                        if (c == 0){
                            graphics.setColor(0x000000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                    
                        fillClippedRect(x0 + (((x1 - x0) * i) >> 3), y1 + (((y0 - y1) * j) >> 1), (x1 - x0) >> 3, (y0 - y1) >> 1);
                    
                        c = (c + 1) & 1;
                    }
                }
            }

            short segmentFlag = segmentFlags[segment];

            // The top four bits of a segment flag give its kind: 0x5000 for a shape list, 0x2000
            // for a box, 0x3000 for a sprite. Bit 2048 mirrors the segment to the other side, and
            // the low 11 bits index its data. Rows with a gate or tunnel and an odd segment index also
            // draw here, always using shape list 0.
            if(((segmentFlag & 0xF000) == 0x5000) || ( (rowArchFlags[r] & 3) != 0 && (rowSegments[r] & 1) == 1))
            {
                // Shapes read row r + 1, and triangles read up to row r + 3, so row 0 and rows
                // from 15 on draw no shape list.
                if(r != 0 && r < 15) // not last and not first
                {
                    int mirrored = segmentFlag & 2048;
                    int listIndex = segmentFlag & 2047;

                    if((rowArchFlags[r] & 3) != 0)
                    {
                        listIndex = 0;
                    }

                    int fade = 0;

                    if(rowZ[r] >= fadeStart)
                    {
                        // The fade grows linearly from 0 at fadeStart to 255 at depth 8000. With
                        // fadeStart 4000, a depth of 6000 gives 127.
                        fade = ((rowZ[r] - fadeStart) * 255) / (8000 - fadeStart);
                    }

                    int shapeColor = 0;

                    if(rowZ[r] > 500)
                    {
                        // shape list: 0 = color, 1 = rectangle, 2 = triangle, 3 = line, 4 = side walls
                        for(int j = 0; j < shapeCounts[listIndex]; j++)
                        {
                            short[] shape;
                            // Entry 0 of each shape is its kind, and shapeCounts[listIndex] gives how many
                            // shapes list listIndex holds.
                            if((shape = shapeLists[listIndex][j])[0] == 0)
                            {
                                // Packs the three components as 0xRRGGBB, so each is expected in 0
                                // to 255; for example 0x12, 0x34 and 0x56 give 0x123456. Until a
                                // color entry appears, shapes use black.
                                shapeColor = +shape[3] + (shape[2] << 8) + (shape[1] << 16);

                                if(fade != 0)
                                {
                                    shapeColor = blendColor(fogColor, shapeColor, fade);
                                }
                            }
                            else if(shape[0] == 1)
                            {
                                int xl;
                                int xr;

                                if(mirrored != 0)
                                {
                                    // Mirroring negates the whole span, so the left edge comes
                                    // from the far end and the width stays positive.
                                    xl = -shape[1] - shape[3] + rowX[r];
                                    xr = -shape[1] + rowX[r];
                                }
                                else
                                {
                                    xl = shape[1] + rowX[r];
                                    xr = shape[1] + shape[3] + rowX[r];
                                }

                                int yt = +shape[2] + rowY[r];
                                int yb = +shape[2] + shape[4] + rowY[r];

                                // A zero depth skips the shape, keeping the division below from
                                // failing.
                                if(rowZ[r] != 0)
                                {
                                    int p = (focalLength << 16) / rowZ[r];
                                    int x0 = 160 + ((xl * p) >> 16);
                                    int x1 = 160 + ((xr * p) >> 16);
                                    int y0 = horizonY - ((yt * p) >> 16);
                                    int y1 = horizonY - ((yb * p) >> 16);

                                    graphics.setColor(shapeColor);
                                    fillClippedRect(x0, y1, x1 - x0, y0 - y1);
                                }
                            }
                            else if(shape[0] == 2)
                            {
                                short i0 = shape[2];
                                short i1 = shape[4];
                                short i2 = shape[6];

                                // the top two bits select the row the vertex belongs to
                                int r0 = i0 >> 14;

                                // The top two bits of the short act as an unsigned row offset from
                                // 0 to 3. The arithmetic shift yields -2 or -1 for the patterns 10
                                // and 11, and those map to r + 2 and r + 3. For (short)0xC010 the
                                // vertex sits in row r + 3 at height 16, taken from the low 13
                                // bits.
                                int rn0 = (r0 >= 0) ? (r + r0) : (r + (4 + r0));

                                int r1 = i1 >> 14;

                                int rn1 = (r1 >= 0) ? (r + r1) : (r + (4 + r1));

                                int r2 = i2 >> 14;

                                int rn2 = (r2 >= 0) ? (r + r2) : (r + (4 + r2));

                                int off0 = i0 & 8191;
                                int off1 = i1 & 8191;
                                int off2 = i2 & 8191;

                                int ca = shape[1];
                                int cb = shape[3];
                                int cr = shape[5];

                                if(mirrored != 0)
                                {
                                    ca = -shape[1];
                                    cb = -shape[3];
                                    cr = -shape[5];
                                }

                                int xl = ca + rowX[rn0];
                                int xc = cb + rowX[rn1];
                                int xr = cr + rowX[rn2];

                                if(rowZ[rn1] != 0 && rowZ[rn0] != 0 && rowZ[rn2] != 0)
                                {
                                    int p0 = (focalLength << 16) / rowZ[rn0];
                                    int p1 = (focalLength << 16) / rowZ[rn1];
                                    int p2 = (focalLength << 16) / rowZ[rn2];

                                    int px0 = 160 + ((xl * p0) >> 16);
                                    int px1 = 160 + ((xc * p1) >> 16);
                                    int px2 = 160 + ((xr * p2) >> 16);
                                    int py0 = horizonY - (((off0 + rowY[rn0]) * p0) >> 16);
                                    int py1 = horizonY - (((off1 + rowY[rn1])  * p1) >> 16);
                                    int py2 = horizonY - (((off2 + rowY[rn2]) * p2) >> 16);

                                    graphics.setColor(shapeColor);
                                    drawTriangle(px0, py0, px1, py1, px2, py2);
                                }
                            }
                            else if(shape[0] == 3)
                            {
                                int startRow = r;
                                int endRow = r;

                                int startY = shape[2];
                                int endY = shape[4];

                                // the top bit moves the end point to the next row
                                if((shape[2] & 32768) != 0)
                                {
                                    startRow = r + 1;
                                    // Subtracting -32768 clears the sign bit of the negative
                                    // short. For example, (short)0x8064 = -32668 becomes 100,
                                    // drawn in row r + 1.
                                    startY -= -32768;
                                }

                                if((shape[4] & 32768) != 0)
                                {
                                    endRow = r + 1;
                                    endY -= -32768;
                                }

                                int ca = shape[1];
                                int cb = shape[3];

                                if(mirrored != 0)
                                {
                                    ca = -shape[1];
                                    cb = -shape[3];
                                }

                                int xl = ca + rowX[startRow];
                                int xr = cb + rowX[endRow];

                                if(rowZ[startRow] != 0 && rowZ[endRow] != 0)
                                {
                                    int p0 = (focalLength << 16) / rowZ[startRow];
                                    int p1 = (focalLength << 16) / rowZ[endRow];

                                    int px0 = 160 + ((xl * p0) >> 16);
                                    int px1 = 160 + ((xr * p1) >> 16);

                                    int py0 = horizonY - (((startY + rowY[startRow]) * p0) >> 16);
                                    int py1 = horizonY - (((endY + rowY[endRow]) * p1) >> 16);
                                    graphics.setColor(shapeColor);
                                    graphics.drawLine(px0, py0, px1, py1);
                                }
                            }
                            else if(shape[0] == 4)
                            {
                                int sides = shape[1];
                                short wallOffset = shape[2];

                                // mirrored segments swap the left and right side
                                if(mirrored != 0)
                                {
                                    // Swaps bits 1 and 2, so sides 1 becomes 2; any higher bits
                                    // are dropped.
                                    sides = (sides & 1) << 1 | (sides & 2) >> 1;
                                }

                                if(rowZ[(r + 0)] != 0 && rowZ[(r + 1)] != 0)
                                {
                                    int p0 = (focalLength << 16) / rowZ[(r + 0)];
                                    int p1 = (focalLength << 16) / rowZ[(r + 1)];

                                    int y0 = horizonY - ((rowY[(r + 0)] * p0) >> 16);
                                    int y1 = horizonY - ((rowY[(r + 1)] * p1) >> 16);

                                    graphics.setColor(shapeColor);

                                    // Bit 1 walls off the side at +wallOffset out to the right edge, and
                                    // bit 2 the side at -wallOffset out to the left edge. The triangle
                                    // fills the slanted edge between rows r and r + 1, and the
                                    // rectangle fills the rest from its outer point.
                                    if((sides & 1) != 0){
                                        int rightX0 = 160 + (((wallOffset + rowX[(r + 0)]) * p0) >> 16);
                                        int rightX1 = 160 + (((wallOffset + rowX[(r + 1)]) * p1) >> 16);

                                        int rightX = rightX0 > rightX1 ? rightX0 : rightX1;
                                        int rightY = rightX0 > rightX1 ? y1 : y0;
                                        drawTriangle(rightX1, y1, rightX, rightY, rightX0, y0);

                                        fillClippedRect(rightX, y1, 320 - rightX, y0 - y1);
                                    }

                                    if((sides & 2) != 0){
                                        int leftX0 = 160 + (((-wallOffset + rowX[(r + 0)]) * p0) >> 16);
                                        int leftX1 = 160 + (((-wallOffset + rowX[(r + 1)]) * p1) >> 16);

                                        int leftX = leftX0 < leftX1 ? leftX0 : leftX1;
                                        int leftY = leftX0 < leftX1 ? y1 : y0;
                                        drawTriangle(leftX1, y1, leftX, leftY, leftX0, y0);

                                        fillClippedRect(0, y1, leftX - 0, y0 - y1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            int sameSegment = rowSegments[r];

            // Reads the same index as segment, so segmentFlag keeps its value; the sprite test further down also
            // relies on this segmentFlag.
            if(((segmentFlag = segmentFlags[sameSegment]) & 0xF000) == 0x2000)
            {
                int mirrored = segmentFlag & 2048;
                int boxIndex = segmentFlag & 2047;

                int innerOffset = roadHalfWidth + boxGap;
                int boxWidth = boxWidths[boxIndex];

                if(mirrored != 0)
                {
                    innerOffset *= -1;
                    boxWidth *= -1;
                }

                int innerX = innerOffset + rowX[r];
                int outerX = innerOffset + boxWidth + rowX[r];

                int bottomY = 0 + rowY[r];
                int topY = boxHeights[boxIndex] + rowY[r];

                int fade = 0;

                if(rowZ[r] >= fadeStart)
                {
                    fade = ((rowZ[r] - fadeStart) * 255) / (8000 - fadeStart);
                }

                if(rowZ[r] > 500)
                {
                    int p = (focalLength << 16) / (rowZ[r]);
                    int x0 = 160 + ((innerX * p) >> 16);
                    int x1 = 160 + ((outerX * p) >> 16);
                    int y0 = horizonY - ((bottomY * p) >> 16);
                    int y1 = horizonY - ((topY * p) >> 16);

                    // the far face, shifted in depth
                    int p0 = (focalLength << 16) / (rowZ[r] + rowStepZ[r]);
                    int px0 = 160 + (((innerX + rowStepX[r]) * p0) >> 16);

                    int py0 = horizonY - (((bottomY + rowStepY[r]) * p0) >> 16);
                    int py1 = horizonY - (((topY + rowStepY[r]) * p0) >> 16);

                    // The side face lies left of the front face when x0 <= x1 and right of it
                    // otherwise, and each case uses its own shading color.
                    if(x0 <= x1)
                    {
                        int sideColor = blendColor(boxColors[boxIndex], 16777215, boxSideLight);

                        if(fade != 0)
                        {
                            sideColor = blendColor(fogColor, sideColor, fade);
                        }

                        graphics.setColor(sideColor);
                        drawTriangle(px0, py1, x0, y1, x0, py1);
                        drawTriangle(px0, py0, x0, y0, x0, py0);
                        fillClippedRect(px0, py1, x0 - px0, py0 - py1);

                        int frontColor = blendColor(boxColors[boxIndex], 0, boxFrontShade);

                        if(fade != 0)
                        {
                            frontColor = blendColor(fogColor, frontColor, fade);
                        }

                        graphics.setColor(frontColor);
                        fillClippedRect(x0, y1, x1 - x0, y0 - y1);
                    }
                    else
                    {
                        int sideColor = blendColor(boxColors[boxIndex], 0, boxSideShade);

                        if(fade != 0)
                        {
                            sideColor = blendColor(fogColor, sideColor, fade);
                        }

                        graphics.setColor(sideColor);
                        drawTriangle(x0, y1, px0, py1, x0, py1);
                        drawTriangle(x0, y0, px0, py0, x0, py0);
                        fillClippedRect(x0, py1, px0 - x0 + 1, py0 - py1);

                        int frontColor = blendColor(boxColors[boxIndex], 0, boxFrontShade);

                        if(fade != 0)
                        {
                            frontColor = blendColor(fogColor, frontColor, fade);
                        }

                        graphics.setColor(frontColor);
                        fillClippedRect(x1, y1, x0 - x1, y0 - y1);
                    }
                }
            }
            else if((rowArchFlags[r] & 3) == 2)
            {
                int left = rowArchLeft[r];
                int right = rowArchRight[r];
                int groundY = rowArchBottom[r];
                int roofY = rowArchTop[r];

                // The segment parity switches between the two color pairs to give stripes. Bits 8
                // to 15 of rowArchFlags then blend both colors toward fogColor.
                int wallColor = (rowSegments[r] & 1) == 0 ? tunnelWallColorEven : tunnelWallColorOdd;
                int roofColor = (rowSegments[r] & 1) == 0 ? tunnelRoofColorEven : tunnelRoofColorOdd;
                int fade = ((rowArchFlags[r] >> 8) & 0xFF);

                if(fade != 0)
                {
                    wallColor = blendColor(fogColor, wallColor, fade);
                    roofColor = blendColor(fogColor, roofColor, fade);
                }

                graphics.setColor(wallColor);

                // When the nearer row r - 1 also has a gate or tunnel, the fill joins that row's edges;
                // otherwise it starts at clipTop.
                if(r > 0 && rowArchFlags[(r - 1)] != 0)
                {
                    int nearLeft = rowArchLeft[(r - 1)];
                    int nearRight = rowArchRight[(r - 1)];
                    int nearRoofY = rowArchTop[(r - 1)];

                    fillClippedRect(nearLeft, nearRoofY, left - nearLeft, groundY - nearRoofY);
                    fillClippedRect(right, nearRoofY, nearRight - right, groundY - nearRoofY);

                    graphics.setColor(roofColor);
                    fillClippedRect(left, nearRoofY, right - left, roofY - nearRoofY);
                }
                else
                {
                    fillClippedRect(0, clipTop, left, groundY - clipTop);
                    fillClippedRect(right, clipTop, 320 - right, groundY - clipTop);

                    graphics.setColor(roofColor);
                    fillClippedRect(left, clipTop, right - left, roofY - clipTop);
                }
            }
            else if((rowArchFlags[r] & 3) == 1)
            {
                int left = rowArchLeft[r];
                int right = rowArchRight[r];
                int groundY = rowArchBottom[r];
                int roofY = rowArchTop[r];

                // gatePostWidth is in thousandths of the span width, so a width of 100 with gatePostWidth 250
                // widens each side by 25.
                int postWidth = (((right - left) * gatePostWidth) / 1000);
                int raise = (((groundY - roofY) * gateHeight) / archHeight);

                int outerLeft = left - postWidth;
                int outerRight = right + postWidth;

                int outerTop = groundY - raise;

                int color = gateColor;

                int fade = ((rowArchFlags[r] >> 8) & 0xFF);

                if(fade != 0)
                {
                    color = blendColor(fogColor, color, fade);
                }

                graphics.setColor(color);
                fillClippedRect(outerLeft, outerTop, left - outerLeft, groundY - outerTop);
                fillClippedRect(right, outerTop, outerRight - right, groundY - outerTop);

                fillClippedRect(left, outerTop, right - left, roofY - outerTop);
            }
            resetClip();

            if(rowActorCounts[r] > 0)
            {
                // Rows beyond 12 draw no actors.
                if(r > 12){
                    continue;
                }
                for(int i = 0; i < rowActorCounts[r]; i++)
                {
                    short actorId = 0;

                    // the low 12 bits give the kind, the high bits the index
                    if((actorId = (rowActorIds[r][i])) == 0)
                    {
                        player.drawPlayerInRow(r);
                    }
                    else if((actorId & 4095) == 2)
                    {
                        bots[(actorId >> 12)].drawInRow(r);
                    }
                    else if((actorId & 4095) == 1)
                    {
                        rivals[(actorId >> 12)].drawInRow(r);
                    }
                    else if(actorId == 3)
                    {
                        finishLine.drawInRow(r);
                    }
                    else if(actorId == 5)
                    {
                        hazard.drawInRow(r);
                    }
                    else if((actorId & 4095) == 4)
                    {
                        activeEntities[(actorId >> 12)].drawInRow(r);
                    }
                    else if(actorId == 6)
                    {
                        flagActor.drawInRow(r);
                    }
                }
            }

            // Actors are drawn with the clip cleared, and the row band is set again before the
            // sprite.
            resetClip();

            addClipRect(0, clipTop, 320, rowClipBottom[r] - clipTop);

            if((segmentFlag & 0xF000) == 0x3000 && r < 12)
            {
                int mirrored = segmentFlag & 2048;
                int placement = segmentFlag & 2047;

                // & 255 reads the byte as unsigned, and ids with bit 128 set draw nothing.
                if((entityTypeIds[placement]& 255 & 128) == 0)
                {
                    int offy = entityOffsets[placement];
                    int spriteX = offy + rowX[r];
                    int spriteZ = rowZ[r] + 500;
                    offy = rowY[r] + objectElevations[entityTypeIds[placement] & 255];

                    // This holds only for a positive depth, which keeps the divisions below away
                    // from zero.
                    if(spriteZ > 500)
                    {
                        int x0 = 160 + ((spriteX * focalLength) / spriteZ);
                        int y0 = horizonY - ((offy * focalLength) / spriteZ);

                        int scale = 0;
                        int width = 0;
                        int height = 0;
                        int offsetX = 0;
                        int offsetY = 0;

                        // scale the sprite down when it is far away
                        if((scale = ((objectScales[(entityTypeIds[placement]& 255)] * focalLength) / spriteZ)) < 512)
                        {
                            width =  ((frameWidths[5 + (entityTypeIds[placement] & 255)][0]* scale) >> 9);
                            height = ((frameHeights[5 + (entityTypeIds[placement]& 255)][0] * scale) >> 9);

                            offsetX = ((frameOffsetX[5 + (entityTypeIds[placement]& 255)][0] * scale) >> 9);
                            offsetY = ((frameOffsetY[5 + (entityTypeIds[placement]& 255)][0] * scale) >> 9);
                            if(width < 1) width = 1;
                            if(height < 1) height = 1;
                        }
                        else
                        {
                            width = frameWidths[5 + (entityTypeIds[placement] & 255)][0];
                            height = frameHeights[5 + (entityTypeIds[placement] & 255)][0];
                            offsetX = frameOffsetX[5 + (entityTypeIds[placement] & 255)][0];
                            offsetY = frameOffsetY[5 + (entityTypeIds[placement] & 255)][0];
                        }

                        drawBestImage(scaledFrames[5 + (entityTypeIds[placement] & 255)][0], scale, frameWidths[5 + (entityTypeIds[placement] & 255)][0], x0, y0,
                                offsetX, offsetY, mirrored, rowClipBottom[r], width, height,
                                frameWidths[5 + (entityTypeIds[placement] & 255)][0], frameHeights[5 + (entityTypeIds[placement] & 255)][0]);
                    }
                }
            }
        }

        resetClip();
    }

    /* Joins two byte strings with a space between them. */
    public static final byte[] concatBytes(byte[] a, byte[] b)
    {
	// One extra byte holds the separating space, so an empty a yields a leading space.
	byte[] joined = new byte[a.length + b.length + 1];

	for(int i = 0; i < a.length; i++)
	{
	    joined[i] = a[i];
	}

	joined[a.length] = ' ';

	for(int i = a.length + 1; i < a.length + b.length + 1; i++)
	{
	    joined[i] = b[i - (a.length + 1)];
	}

	return joined;
    }

    // Runs one frame of the current screen; keys released this frame are (~keyState & prevKeyState).
    public static final void updateGame() {
        // oddFrame flips on every call, so it alternates from frame to frame whatever the screen.
        oddFrame = !oddFrame;
        previousFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        // Frame delta in ms. Example: a previous stamp of 1000 and now 1040 give 40.
        frameMs = (int) (frameTime - previousFrameTime);
        totalTime += frameMs;
        frameCounter++;
        // counter stops at -1. Screens treat counter < 1 or < 0 as the end of their intro, and
        // counter == 10 as the first frame after it was set to 11.
        if (counter >= 0) {
            counter--;
        }
        // restart the menu music once it has stopped
        if (gameState < 43 && gameState > 7 && (gameState < 14 || gameState > 19) && gameState != 34 && gameState != 35) {
            if (!isAnyPlaying()) {
                if (counter < 0 && --musicDelay < 0) {
                    playSound(0, 1);
                }
            } else {
                musicDelay = 5;
            }
        }
        // restart the garage music once it has stopped
        if (gameState >= 14 && gameState <= 19) {
            if (!isAnyPlaying()) {
                if (counter < 0 && --musicDelay < 0) {
                    playSound(1, 0);
                }
            } else {
                musicDelay = 5;
            }
        }
        // Keys must be sampled before the switch so every screen sees the same edges this frame.
        updateKeys();
        screens:
        switch (gameState) {
            case 0:
                counter = 40;
                gameState = 1;
                loadStep = 0;
                detectLocale();
                // If loading saved data fails, settingsMissing routes the splash to the language screen (state 5)
                // instead of state 7.
                if (!persistData(false)) {
                    settingsMissing = true;
                }
                // fall through
            case 1:
            case 2:
            case 3: {
                // fullRedraw here redraws the loading screen from scratch and restarts at step
                // 0.
                if (fullRedraw) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawLoadingBackground();
                    loadStep = 0;
                    // State 3 passes false to the loader and states 1 and 2 pass true, both here
                    // and for each step below.
                    if (gameState == 3) {
                        releaseMenuAssets(false);
                    } else {
                        releaseMenuAssets(true);
                    }
                }
                if (gameState == 1 && loadStep == 0) {
                    if (spriteFrames[0][0] == null) {
                        loadImageFromPak("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawImage(spriteFrames[0][0], 160, 120, 3);
                }
                if (gameState == 3) {
                    loadMenuAssets(loadStep++, false);
                } else {
                    loadMenuAssets(loadStep++, true);
                }
                drawProgressBar(160, 228, loadStep, 19);
                // Loading has 19 steps. State 1 holds the splash for 3000 ms, state 3 opens the
                // main menu on item 4, and state 2 picks the results screen.
                if (loadStep == 19) {
                    int startItem = 0;
                    if (gameState == 1) {
                        gameState = 4;
                        selectedIndex = 0;
                        splashEndTime = System.currentTimeMillis() + 3000L;
                    } else if (gameState == 3) {
                        gameState = 10;
                        startItem = 4;
                    } else if (gameState == 2) {
                        fontSprite.sprite = sprites[1];
                        fontSprite.style = 0;
                        if (racePaid) {
                            if (carSettings[2] == 0) {
                                gameState = 26;
                            } else if (carSettings[2] == 1) {
                                gameState = 28;
                            } else if (carSettings[2] == 2) {
                                gameState = 30;
                            } else if (carSettings[2] == 3) {
                                gameState = 32;
                            }
                            counter = 1;
                        } else {
                            gameState = 10;
                        }
                        clearMenuKeys();
                        // Cleared so a later reload through state 2 ends on the main menu unless a
                        // race sets it again.
                        racePaid = false;
                    }
                    System.gc();
                    // Entering the main menu resets the menu stack, with the main menu as its
                    // root, and zeroes all 12 carSettings.
                    if (gameState == 10) {
                        selectedIndex = startItem;
                        menuDepth = 0;
                        menuStates[menuDepth] = gameState;
                        for (int n = 0; n < 12; n++) {
                            carSettings[n] = 0;
                        }
                        extractSprite(1, 1, 1);
                    }
                }
                break;
            }
            case 4:
                // The splash stays until the time set when loading finished.
                if (System.currentTimeMillis() >= splashEndTime) {
                    clearImageSlot(0);
                    System.gc();
                    if (settingsMissing) {
                        gameState = 5;
                        break;
                    }
                    textData = readTextBlocks(0);
                    gameState = 7;
                    break;
                }
                fullRedraw = false;
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawImage(spriteFrames[0][0], 160, 120, 3);
                break;
            case 5:
                initLanguageMenu();
                break;
            case 6:
                if (updateLanguageMenu()) {
                    persistData(true);
                    gameState = 7;
                }
                break;
            case 7: {
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawBytes(textData[98], 0, 160, 60, 17);
                drawSoftKeys(-1, 95);
                for (int item = 0; item < 2; item++) {
                    drawBytes(textData[94 - item], 0, 150, 120 + fontMetrics[0][1] * item, 20);
                    if (item == selectedIndex) {
                        drawBytes(textData[1], 0, 145, 120 + fontMetrics[0][1] * item, 24);
                    }
                }
                // Both lists wrap. The 0x201 mask moves from 0 to 1, and 0x8002 moves from 1 to 0.
                if ((~keyState & prevKeyState & 0x201) != 0) {
                    selectedIndex = selectedIndex == 0 ? 1 : selectedIndex - 1;
                    break;
                }
                if ((~keyState & prevKeyState & 0x8002) != 0) {
                    selectedIndex = selectedIndex == 1 ? 0 : selectedIndex + 1;
                    break;
                }
                // Either the 0x1010 or the 0x200000 mask confirms, here and on the other screens.
                if ((~keyState & prevKeyState & 0x1010) == 0 && (~keyState & prevKeyState & 0x200000) == 0) {
                    break;
                }
                // Row 0 turns a soundLevel of 0 into 2 and leaves other values alone. Row 1 sets
                // it to 0.
                if (selectedIndex == 0) {
                    if (soundLevel == 0) {
                        soundLevel = 2;
                    }
                } else {
                    soundLevel = 0;
                }
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                gameState = 8;
                selectedIndex = 0;
                break;
            }
            case 8:
                loadBannerTexts();
                extractSprite(1, 0, 1);
                clearMenuKeys();
                gameState = 9;
                // fall through
            case 9: {
                // title screen: wait for a key
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawImage(spriteFrames[1][0], 160, 16, 17);
                drawSeparator(0, 203);
                // Blinks with 8 frames shown and 8 hidden.
                if (frameCounter % 16 < 8) {
                    drawBytes(textData[99], 1, 160, 205, 17);
                }
                if (hasNewKeyPress()) {
                    playSound(4, 1);
                    gameState = 10;
                    selectedIndex = 0;
                    menuDepth = 0;
                    menuStates[menuDepth] = gameState;
                    for (int n = 0; n < 12; n++) {
                        carSettings[n] = 0;
                    }
                    clearImageSlot(1);
                    System.gc();
                    extractSprite(1, 1, 1);
                }
                break;
            }
            case 10: {
                // menuIcons[0..7] hold the plain entries and [8..15] the selected versions. Entry
                // 3 is rendered in style 2 in both sets.
                byte[][] entries = {textData[2], textData[3], textData[4], bannerTexts[0],
                        textData[5], textData[6], textData[7], textData[8]};
                menuIcons = new Image[16];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                for (int item = 0; item < entries.length; item++) {
                    if (item == 3) {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 2;
                        menuIcons[item] = renderTextImage(entries[item], 0, 20);
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 0;
                    } else {
                        menuIcons[item] = renderTextImage(entries[item], 0, 20);
                    }
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int item = entries.length; item < entries.length * 2; item++) {
                    menuIcons[item] = renderTextImage(entries[item - entries.length], 0, 20);
                }
                clearMenuKeys();
                gameState = 11;
                counter = 11;
                quickRace = false;
            }
            // fall through
            case 11: {
                // main menu
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 5);
                fillClippedRect(0, 194, 320, 24);
                drawTitle(160, 16);
                drawSeparator(0, 203);
                drawSoftKeys(-1, 95);
                if (counter < 1) {
                    drawSelectionRow(22, 80, fontMetrics[0][1] + 2, true);
                }
                for (int item = 0; item < 8; item++) {
                    int icon = item == selectedIndex ? item + 8 : item;
                    if (item == 3) {
                        if (menuIcons[item].getWidth() > 242) {
                            if (computeScrollOffset(item) == 0) {
                                AdBanner.drawNewBadge(graphics, 280, 80 + (fontMetrics[0][1] + 2) * item + 1, 6);
                            }
                            // the long entry scrolls back and forth
                            if (marqueeOffset < -40 || marqueeOffset > 40) {
                                marqueeStep = -marqueeStep;
                            }
                            marqueeOffset += marqueeStep;
                            setClipRect(33, 80 + (fontMetrics[0][1] + 2) * item - (fontMetrics[0][1] + 2 >> 1), 242,
                                    fontMetrics[0][1]);
                            // -25 + 58 gives 33, the left edge of the other rows, when marqueeOffset
                            // is 0.
                            drawImage(menuIcons[icon], -25 + marqueeOffset + 58 + computeScrollOffset(item),
                                    80 + (fontMetrics[0][1] + 2) * item, 6);
                            setClipRect(0, 0, 320, 240);
                        } else {
                            if (computeScrollOffset(item) == 0) {
                                AdBanner.drawNewBadge(graphics, 33 + menuIcons[item].getWidth() + 2,
                                        80 + (fontMetrics[0][1] + 2) * item + 1, 6);
                            }
                            drawImage(menuIcons[icon], 33 + computeScrollOffset(item), 80 + (fontMetrics[0][1] + 2) * item, 6);
                        }
                    } else {
                        drawImage(menuIcons[icon], 33 + computeScrollOffset(item), 80 + (fontMetrics[0][1] + 2) * item, 6);
                    }
                }
                int choice;
                // Callers treat a positive result as a choice, a negative one as going back, and 0
                // as no decision.
                if ((choice = handleMenuInput(8, 0)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            gameState = 43;
                            break;
                        case 1:
                            gameState = 12;
                            break;
                        case 2:
                            gameState = 14;
                            break;
                        case 3:
                            // The screen size must be set before init. State 55 then opens the
                            // extras and state 53 runs them each frame.
                            AdBanner.screenWidth = 320;
                            AdBanner.screenHeight = 240;
                            AdBanner.drawBackdrop(graphics, 0, 5);
                            gameState = 55;
                            break;
                        case 4:
                            gameState = 24;
                            break;
                        case 5:
                            gameState = 36;
                            break;
                        case 6:
                            gameState = 40;
                            break;
                        case 7:
                            gameState = 42;
                            break;
                        default:
                            break;
                    }
                    enterSubMenu();
                    break;
                }
                if (choice == 0) {
                    // cheat key sequence
                    switch (cheatStep) {
                        case 0:
                            if ((~keyState & prevKeyState & 0x4000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keyState & prevKeyState & 0x400) == 0 && (~keyState & prevKeyState & 0x10000) == 0
                                    && (~keyState & prevKeyState & 0x100) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 1:
                            if ((~keyState & prevKeyState & 0x400) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keyState & prevKeyState & 0x4000) == 0 && (~keyState & prevKeyState & 0x10000) == 0
                                    && (~keyState & prevKeyState & 0x100) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 2:
                            if ((~keyState & prevKeyState & 0x10000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keyState & prevKeyState & 0x400) == 0 && (~keyState & prevKeyState & 0x4000) == 0
                                    && (~keyState & prevKeyState & 0x100) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 3:
                            if ((~keyState & prevKeyState & 0x100) != 0) {
                                cheatStep++;
                                break;
                            }
                            if ((~keyState & prevKeyState & 0x400) == 0 && (~keyState & prevKeyState & 0x10000) == 0
                                    && (~keyState & prevKeyState & 0x4000) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        case 4:
                            if ((~keyState & prevKeyState & 0x100) != 0) {
                                playSound(4, 1);
                                cheatUnlocked = true;
                                cheatStep = 0;
                                // carsOpen, tracksOpen and modesOpen are compared with
                                // car, track and mode indexes. 10, 8 and 4 open all cars, tracks
                                // and modes, and -1 owns every upgrade level of every car.
                                money = 10000000;
                                carsOpen = 10;
                                tracksOpen = 8;
                                modesOpen = 4;
                                for (int car = 0; car < 10; car++) {
                                    ownedUpgrades[car] = -1;
                                }
                                saveProgress();
                                break;
                            }
                            if ((~keyState & prevKeyState & 0x400) != 0) {
                                playSound(4, 1);
                                cheatStep = 0;
                                money += 10000;
                                saveProgress();
                                break;
                            }
                            if ((~keyState & prevKeyState & 0x4000) == 0 && (~keyState & prevKeyState & 0x10000) == 0) {
                                break;
                            }
                            cheatStep = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 12: {
                menuIcons = new Image[13];
                for (int item = 0; item < 4; item++) {
                    // Modes from modesOpen up get a "^ " prefix and style 1, and they are drawn
                    // 9 px further left.
                    if (item < modesOpen) {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 0;
                    } else {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 1;
                    }
                    int textId = 10 + item;
                    if (item < modesOpen) {
                        menuIcons[item] = renderTextImage(textData[textId], 0, 20);
                    } else {
                        String text = "";
                        try {
                            // If the encoding is rejected, the entry is drawn from an empty
                            // string.
                            text = "^ " + new String(textData[textId], "ISO8859_1");
                        } catch (Exception e) {}
                        menuIcons[item] = createTextImage(text, 0, 20);
                    }
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int item = 4; item < 8; item++) {
                    menuIcons[item] = renderTextImage(textData[10 + item - 4], 0, 20);
                }
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                int item;
                for (item = 8; item < 12; item++) {
                    byte[] wrapped = wrapText(textData[47 + item - 8], 1, 318, 44);
                    menuIcons[item] = renderTextImage(wrapped, 1, 17);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[item] = renderTextImage(textData[9], 0, 20);
                clearMenuKeys();
                gameState = 13;
                counter = 11;
            }
            // fall through
            case 13: {
                // game mode menu
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 5);
                fillClippedRect(0, 194, 320, 24);
                drawTitle(160, 16);
                drawSeparator(0, 150);
                fillClippedRect(0, 152, 320, 52);
                drawSeparator(0, 203);
                drawSoftKeys(91, 95);
                drawImage(menuIcons[12], 160, 49, 17);
                if (counter < 1) {
                    drawSelectionRow(47, 78, fontMetrics[0][1] + 2, true);
                    drawImage(menuIcons[8 + selectedIndex], 160, 171, 3);
                }
                // A mode flagged new in newModes stops blinking once it has been selected.
                if ((newModes & 1 << selectedIndex) != 0) {
                    newModes &= ~(1 << selectedIndex);
                }
                for (int mode = 0; mode < 4; mode++) {
                    int icon = mode == selectedIndex ? mode + 4 : mode;
                    if ((newModes & 1 << mode) != 0 && frameCounter % 16 < 8) {
                        iconSprite.sprite = sprites[3];
                        iconSprite.setSequence(14);
                        iconSprite.paint(48, 78 + (fontMetrics[0][1] + 2) * mode);
                    }
                    drawImage(menuIcons[icon], 58 + computeScrollOffset(mode) - (mode < modesOpen ? 0 : 9),
                            78 + (fontMetrics[0][1] + 2) * mode, 6);
                }
                int choice;
                // The first argument limits choices to the unlocked modes.
                if ((choice = handleMenuInput(modesOpen, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            gameState = 20;
                            carSettings[2] = 0;
                            break;
                        case 1:
                            gameState = 22;
                            carSettings[2] = 1;
                            // Modes 1 and 3 pick the track at random, with tracksOpen as the
                            // bound, instead of showing track selection.
                            carSettings[1] = randomInt(0, tracksOpen);
                            break;
                        case 2:
                            gameState = 20;
                            carSettings[2] = 2;
                            break;
                        case 3:
                            gameState = 44;
                            carSettings[2] = 3;
                            carSettings[1] = randomInt(0, tracksOpen);
                            break;
                        default:
                            break;
                    }
                    enterSubMenu();
                    break;
                }
                if (choice < 0) {
                    goBackMenu();
                }
                break;
            }
            case 14: {
                menuIcons = new Image[17];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                for (int car = 0; car < 10; car++) {
                    if (car < carsOpen) {
                        menuIcons[car] = renderTextImage(textData[102 + car], 0, 20);
                    } else {
                        String text = "";
                        try {
                            // Locked cars show their price. Example: car 4 shows 100000 $.
                            text = new String(textData[101], "ISO8859_1") + " " + carThresholds[car] + " $";
                        } catch (Exception e) {}
                        menuIcons[car] = createTextImage(text, 0, 20);
                    }
                }
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                for (int item = 10; item < 13; item++) {
                    int textId;
                    // Text 115 is replaced by 116 when useMetric is off.
                    if ((textId = 112 + item - 10) == 115 && !useMetric) {
                        textId++;
                    }
                    menuIcons[item] = renderTextImage(textData[textId], 1, 20);
                }
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[16] = createTextImage(money + " $", 2, 20);
                unpackUpgradeLevels();
                selectedIndex = carSettings[0];
                cursor = carSettings[4];
                extractCarImages();
                clearMenuKeys();
                gameState = 15;
                resetImageScroll(0);
            }
            // fall through
            case 15: {
                // car selection
                setClipRect(0, 0, 320, 240);
                drawTitle(160, 13);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 42);
                fillClippedRect(0, 191, 320, 13);
                drawSeparator(0, 203);
                if (selectedIndex < carsOpen) {
                    drawSoftKeys(91, 95);
                } else {
                    drawSoftKeys(91, -1);
                }
                drawSeparator(0, 15);
                drawSeparator(0, 32);
                drawSeparator(0, 42);
                drawSeparator(0, 74);
                drawSeparator(0, 125);
                drawSeparator(0, 190);
                graphics.setColor(2894892);
                fillClippedRect(0, 44, 320, 29);
                if (selectedIndex < carsOpen) {
                    // carSpecs[car][0][6] is the number of colour swatches and carSpecs[car][33]
                    // their colours. The swatches are 8 px apart.
                    for (int color = 0; color < carSpecs[selectedIndex][0][6]; color++) {
                        graphics.setColor(carSpecs[selectedIndex][33][color]);
                        fillClippedRect(274, 44 + 8 * color, 26, 6);
                        if (color == cursor) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(274, 44 + 8 * color, 25, 5);
                    }
                }
                drawScrollingImage(menuIcons[selectedIndex], 22, 23, 6, 0);
                drawCarSprite(selectedIndex, 58, 58);
                if (selectedIndex < carsOpen) {
                    iconSprite.sprite = sprites[5 + selectedIndex];
                    iconSprite.setSequence(1);
                    iconSprite.paint(0, 24);
                }
                iconSprite.sprite = sprites[3];
                int previousCar = selectedIndex == 0 ? 9 : selectedIndex - 1;
                // A neighbour flagged new in newCars blinks, while an unflagged one is always drawn.
                // Locked neighbours use style 2.
                if ((newCars & 1 << previousCar) != 0 && frameCounter % 16 < 8 || (newCars & 1 << previousCar) == 0) {
                    iconSprite.style = (byte) (previousCar < carsOpen ? 0 : 2);
                    iconSprite.setSequence(0);
                    iconSprite.paint(10, 58);
                }
                int nextCar = selectedIndex == 9 ? 0 : selectedIndex + 1;
                if ((newCars & 1 << nextCar) != 0 && frameCounter % 16 < 8 || (newCars & 1 << nextCar) == 0) {
                    iconSprite.style = (byte) (nextCar < carsOpen ? 0 : 2);
                    iconSprite.setSequence(1);
                    iconSprite.paint(108, 58);
                }
                iconSprite.style = 0;
                if (labels[0] == null) {
                    fillCarStats(selectedIndex);
                    fontSprite.sprite = sprites[1];
                    fontSprite.style = 0;
                    for (int line = 13; line < 16; line++) {
                        menuIcons[line] = createTextImage(labels[line - 13], 1, 20);
                    }
                }
                for (int line = 0; line < 3; line++) {
                    drawImage(menuIcons[10 + line], 260, 86 + fontMetrics[1][1] * line, 10);
                    drawImage(menuIcons[13 + line], 260 + fontMetrics[0][2], 86 + fontMetrics[1][1] * line, 6);
                }
                drawImage(menuIcons[16], 320, 191, 24);
                // The 0x804 and 0x2008 masks change car. The 0x201 and 0x8002 masks cycle colours
                // for owned cars only.
                if ((~keyState & prevKeyState & 0x804) == 0 && (~keyState & prevKeyState & 0x2008) == 0) {
                    if ((~keyState & prevKeyState & 0x201) != 0) {
                        if (selectedIndex >= carsOpen) {
                            break;
                        }
                        cursor = cursor == 0 ? carSpecs[selectedIndex][0][6] - 1 : cursor - 1;
                        carSettings[4] = cursor;
                        extractSprite(carImageSlots[selectedIndex][0], cursor, 1);
                        break;
                    }
                    if ((~keyState & prevKeyState & 0x8002) != 0) {
                        if (selectedIndex >= carsOpen) {
                            break;
                        }
                        cursor = cursor == carSpecs[selectedIndex][0][6] - 1 ? 0 : cursor + 1;
                        carSettings[4] = cursor;
                        extractSprite(carImageSlots[selectedIndex][0], cursor, 1);
                        break;
                    }
                    if ((~keyState & prevKeyState & 0x1010) == 0 && (~keyState & prevKeyState & 0x200000) == 0) {
                        if ((~keyState & prevKeyState & 0x500000) != 0) {
                            // Going back never leaves a locked car remembered in carSettings[0].
                            if (carSettings[0] >= carsOpen) {
                                carSettings[0] = 0;
                            }
                            for (int n = 0; n < carImageSlots[selectedIndex].length; n++) {
                                clearImageSlot(carImageSlots[selectedIndex][n]);
                            }
                            System.gc();
                            goBackMenu();
                            playSound(4, 1);
                        }
                        break;
                    }
                    if (selectedIndex >= carsOpen) {
                        break;
                    }
                    // Coming straight from the main menu opens tuning directly. Otherwise the car
                    // screen with race and tune options follows.
                    if (menuStates[menuDepth - 1] == 10) {
                        gameState = 18;
                    } else {
                        gameState = 16;
                    }
                    newCars &= ~(1 << selectedIndex);
                    packUpgradeLevels();
                    enterSubMenu();
                    playSound(4, 1);
                    break;
                }
                // Before switching, an owned car's choice is stored, its image slots are freed and
                // its new flag is cleared.
                if (selectedIndex < carsOpen) {
                    carSettings[0] = selectedIndex;
                    carSettings[4] = cursor;
                    packUpgradeLevels();
                }
                if ((newCars & 1 << selectedIndex) != 0) {
                    newCars &= ~(1 << selectedIndex);
                }
                for (int n = 0; n < carImageSlots[selectedIndex].length; n++) {
                    clearImageSlot(carImageSlots[selectedIndex][n]);
                }
                if ((~keyState & prevKeyState & 0x804) != 0) {
                    selectedIndex = selectedIndex == 0 ? 9 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 9 ? 0 : selectedIndex + 1;
                }
                carSettings[0] = selectedIndex;
                unpackUpgradeLevels();
                cursor = carSettings[4];
                extractCarImages();
                resetImageScroll(0);
                // Clearing labels makes the stats rebuild for the new car on the next frame.
                for (int n = 0; n < labels.length; n++) {
                    labels[n] = null;
                }
                System.gc();
                break;
            }
            case 16: {
                menuIcons = new Image[12];
                labelX = 320;
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                for (int item = 0; item < 2; item++) {
                    menuIcons[item] = renderTextImage(textData[117 + item], 0, 20);
                    // labelX keeps the widest option inside the screen. Example: widths of 120 and
                    // 150 give 170.
                    labelX = Math.min(320 - menuIcons[item].getWidth(), labelX);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int item = 2; item < 4; item++) {
                    menuIcons[item] = renderTextImage(textData[117 + item - 2], 0, 20);
                    labelX = Math.min(320 - menuIcons[item].getWidth(), labelX);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[4] = renderTextImage(textData[102 + carSettings[0]], 0, 20);
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                for (int item = 5; item < 8; item++) {
                    int textId;
                    if ((textId = 112 + item - 5) == 115 && !useMetric) {
                        textId++;
                    }
                    menuIcons[item] = renderTextImage(textData[textId], 1, 20);
                }
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[11] = createTextImage(money + " $", 2, 20);
                clearMenuKeys();
                gameState = 17;
                resetImageScroll(0);
            }
            // fall through
            case 17: {
                // chosen car: tune it or race
                setClipRect(0, 0, 320, 240);
                drawTitle(160, 13);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 42);
                fillClippedRect(0, 191, 320, 13);
                drawSeparator(0, 203);
                drawSoftKeys(91, 95);
                drawSeparator(0, 15);
                drawSeparator(0, 32);
                drawSeparator(0, 42);
                drawSeparator(0, 74);
                drawSeparator(0, 125);
                drawSeparator(0, 190);
                graphics.setColor(2894892);
                fillClippedRect(0, 44, 320, 29);
                drawCarSprite(carSettings[0], 78, 58);
                iconSprite.sprite = sprites[5 + carSettings[0]];
                iconSprite.setSequence(1);
                iconSprite.paint(0, 24);
                drawScrollingImage(menuIcons[4], 22, 23, 6, 0);
                drawSelectionRow(labelX - 11, 138, fontMetrics[0][1] + 2, true);
                for (int option = 0; option < 2; option++) {
                    int icon = option == selectedIndex ? option + 2 : option;
                    drawImage(menuIcons[icon], labelX - 2, 138 + (fontMetrics[0][1] + 2) * option, 6);
                }
                if (labels[0] == null) {
                    fillCarStats(carSettings[0]);
                    fontSprite.sprite = sprites[1];
                    fontSprite.style = 0;
                    for (int line = 8; line < 11; line++) {
                        menuIcons[line] = createTextImage(labels[line - 8], 1, 20);
                    }
                }
                for (int line = 0; line < 3; line++) {
                    drawImage(menuIcons[5 + line], 260, 86 + fontMetrics[1][1] * line, 10);
                    drawImage(menuIcons[8 + line], 260 + fontMetrics[0][2], 86 + fontMetrics[1][1] * line, 6);
                }
                drawImage(menuIcons[11], 320, 191, 24);
                int choice;
                if ((choice = handleMenuInput(2, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            gameState = 18;
                            break;
                        case 1:
                            gameState = 44;
                            break;
                        default:
                            break;
                    }
                    enterSubMenu();
                    break;
                }
                if (choice < 0) {
                    goBackMenu();
                }
                break;
            }
            case 18: {
                menuIcons = new Image[22];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int item = 0; item < 8; item++) {
                    menuIcons[item] = renderTextImage(textData[119 + item], 0, 20);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[8] = renderTextImage(textData[102 + carSettings[0]], 0, 20);
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                for (int item = 13; item < 17; item++) {
                    int textId;
                    if ((textId = 112 + item - 13) == 115 && !useMetric) {
                        textId++;
                    }
                    menuIcons[item] = renderTextImage(textData[textId], 1, 20);
                }
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[21] = createTextImage(money + " $", 2, 20);
                clearMenuKeys();
                cursor = carSettings[4];
                slideBackward = false;
                needsRedraw = true;
                gameState = 19;
                counter = 11;
                fullRedraw = true;
                resetImageScroll(0);
            }
            // fall through
            case 19: {
                // tuning: parts and their upgrade levels
                setClipRect(0, 0, 320, 240);
                // Unless a full redraw is due, only the band of the title image behind the level
                // list is redrawn.
                if (counter != 10 && !fullRedraw && !needsRedraw) {
                    drawClippedRegion(spriteFrames[1][0], 0, 83, 320, 45, 0, 0, 96, 20);
                } else {
                    drawImage(spriteFrames[1][0], 160, 13, 17);
                }
                if (counter == 10 || fullRedraw || needsRedraw) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 22);
                    fillClippedRect(0, 191, 320, 13);
                    fillClippedRect(0, 227, 320, 13);
                    drawSeparator(0, 203);
                    if (menuStates[menuDepth - 1] == 16) {
                        drawSoftKeys(91, 97);
                    } else {
                        drawSoftKeys(91, -1);
                    }
                    drawSeparator(0, 22);
                    drawSeparator(0, 54);
                    drawSeparator(0, 64);
                    drawSeparator(0, 80);
                    drawSeparator(0, 94);
                    drawSeparator(0, 144);
                    drawSeparator(0, 190);
                    graphics.setColor(2894892);
                    fillClippedRect(0, 24, 320, 29);
                    drawCarSprite(carSettings[0], 78, 38);
                    iconSprite.sprite = sprites[5 + carSettings[0]];
                    iconSprite.setSequence(1);
                    iconSprite.paint(0, 10);
                    iconSprite.sprite = sprites[3];
                    for (int part = 0; part < 8; part++) {
                        if (part == selectedIndex) {
                            iconSprite.style = 0;
                        } else if (carSpecs[carSettings[0]][part * 4 + 1][0] != 65535) {
                            iconSprite.style = 1;
                        } else {
                            iconSprite.style = 2;
                        }
                        iconSprite.setSequence(4 + part);
                        iconSprite.paint(11 + part * 22, 72);
                    }
                    drawImage(menuIcons[selectedIndex], 24, 86, 6);
                    iconSprite.style = 0;
                    iconSprite.setSequence(0);
                    iconSprite.paint(24 - fontMetrics[0][2], 87);
                    iconSprite.setSequence(1);
                    iconSprite.paint(24 + menuIcons[selectedIndex].getWidth() + fontMetrics[0][2], 87);
                    // Rows part * 4 + 1 to part * 4 + 4 hold up to four levels, with [0] the text
                    // and [1] the price in thousands. The list stops at the first 65535.
                    if (menuIcons[9] == null && carSpecs[carSettings[0]][selectedIndex * 4 + 1][0] != 65535) {
                        fontSprite.sprite = sprites[1];
                        fontSprite.style = 0;
                        int textId;
                        for (int level = 9; level < 13
                                && (textId = carSpecs[carSettings[0]][selectedIndex * 4 + 1 + level - 9][0]) != 65535; level++) {
                            int car = carSettings[0];
                            // Ownership bit of a level. Example: part 2, level 3 is bit 11.
                            if ((ownedUpgrades[car] & 1 << selectedIndex * 4 + (level - 9)) != 0) {
                                menuIcons[level] = renderTextImage(textData[textId], 1, 20);
                            } else {
                                // Example: a stored 12 shows as 12000 $.
                                int price = carSpecs[carSettings[0]][selectedIndex * 4 + 1 + level - 9][1] * 1000;
                                String text = "";
                                try {
                                    text = new String(textData[101], "ISO8859_1") + " " + price + " $";
                                } catch (Exception e) {}
                                menuIcons[level] = createTextImage(text, 1, 20);
                            }
                        }
                        for (int level = 1; level <= 4; level++) {
                            resetImageScroll(level);
                        }
                    }
                }
                setClipRect(0, 0, 320, 240);
                drawScrollingImage(menuIcons[8], 22, 9, 6, 0);
                if (counter < 1) {
                    graphics.setColor(16095010);
                    fillClippedRect(23, 97 + (fontMetrics[1][1] + 1) * cursor, menuIcons[9 + cursor].getWidth() + 2,
                            menuIcons[9 + cursor].getHeight() - 1);
                }
                // Drawing stops at the first missing level.
                for (int level = 0; level < 4 && menuIcons[9 + level] != null; level++) {
                    // Levels flagged in newUpgrades blink every 2 frames once the intro has
                    // ended.
                    if (counter >= 0 || (frameCounter & 2) == 0
                            || (newUpgrades[carSettings[0]] & 1 << selectedIndex * 4 + level) == 0) {
                        drawScrollingImage(menuIcons[9 + level], 24 + computeScrollOffset(level),
                                95 + (fontMetrics[1][1] + 1) * level, 20, level + 1);
                    }
                }
                if (counter == 10 || fullRedraw || needsRedraw) {
                    if (labels[0] == null) {
                        fillCarStats(carSettings[0]);
                        fontSprite.sprite = sprites[1];
                        fontSprite.style = 0;
                        for (int line = 17; line < 21; line++) {
                            menuIcons[line] = createTextImage(labels[line - 17], 1, 20);
                        }
                    }
                    for (int line = 0; line < 4; line++) {
                        drawImage(menuIcons[13 + line],
                                154 - (menuIcons[13 + line].getWidth() + fontMetrics[0][2] + menuIcons[17 + line].getWidth()
                                >> 1), 145 + fontMetrics[1][1] * line, 20);
                        drawImage(menuIcons[17 + line],
                                154 - (menuIcons[13 + line].getWidth() + fontMetrics[0][2] + menuIcons[17 + line].getWidth()
                                >> 1) + menuIcons[13 + line].getWidth() + fontMetrics[0][2],
                                145 + fontMetrics[1][1] * line, 20);
                    }
                    drawImage(menuIcons[21], 320, 191, 24);
                }
                needsRedraw = false;
                // Input is ignored while counter >= 0, which is about 12 frames after a part
                // change.
                if (counter >= 0) {
                    break;
                }
                if ((~keyState & prevKeyState & 0x804) == 0 && (~keyState & prevKeyState & 0x2008) == 0
                        && (~keyState & prevKeyState & 0x1010) == 0) {
                    if ((~keyState & prevKeyState & 0x201) == 0 && (~keyState & prevKeyState & 0x8002) == 0) {
                        // This mask only starts a race when tuning was opened from the car screen
                        // (state 16).
                        if ((~keyState & prevKeyState & 0x200000) != 0) {
                            if (menuStates[menuDepth - 1] == 16) {
                                gameState = 44;
                                packUpgradeLevels();
                                enterSubMenu();
                                playSound(4, 1);
                            }
                            break;
                        }
                        if ((~keyState & prevKeyState & 0x500000) != 0) {
                            packUpgradeLevels();
                            goBackMenu();
                            playSound(4, 1);
                        }
                        break;
                    }
                    int car = carSettings[0];
                    // move to the previous or next owned upgrade level
                    chooseLevel: {
                        if ((~keyState & prevKeyState & 0x201) != 0) {
                            // With no owned level below, the cursor jumps to the highest owned
                            // one. The scan has no lower bound, so every part shown needs at least
                            // one owned level.
                            if (cursor <= 0 || (ownedUpgrades[car] & 1 << selectedIndex * 4 + cursor - 1) == 0) {
                                cursor = 3;
                                while (true) {
                                    if (carSpecs[carSettings[0]][selectedIndex * 4 + 1 + cursor][0] != 65535
                                            && (ownedUpgrades[car] & 1 << selectedIndex * 4 + cursor) != 0) {
                                        break chooseLevel;
                                    }
                                    cursor--;
                                }
                            }
                            cursor--;
                        } else {
                            if ((~keyState & prevKeyState & 0x8002) == 0) {
                                break screens;
                            }
                            // Moving forward wraps to level 0 at the last owned level.
                            if (cursor < 3 && carSpecs[carSettings[0]][selectedIndex * 4 + 1 + cursor + 1][0] != 65535
                                    && (ownedUpgrades[car] & 1 << selectedIndex * 4 + cursor + 1) != 0) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                        }
                    }
                    carSettings[4 + selectedIndex] = cursor;
                    newUpgrades[car] &= ~(1 << selectedIndex * 4 + cursor);
                    // Part 0 reloads the car body for the level. Parts 2 and 3 load their image
                    // for levels above 0.
                    if (selectedIndex == 0) {
                        extractSprite(carImageSlots[car][0], cursor, 1);
                    } else if (selectedIndex == 2 && cursor != 0) {
                        extractSprite(carImageSlots[car][3], cursor - 1, 1);
                    } else if (selectedIndex == 3 && cursor != 0) {
                        extractSprite(carImageSlots[car][2], cursor - 1, 1);
                    }
                    needsRedraw = true;
                    for (int n = 0; n < labels.length; n++) {
                        labels[n] = null;
                    }
                    System.gc();
                    break;
                }
                if ((~keyState & prevKeyState & 0x804) != 0) {
                    selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    // Skips parts without levels; at least one part must have levels or this never
                    // ends.
                    while (carSpecs[carSettings[0]][selectedIndex * 4 + 1][0] == 65535) {
                        selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    }
                } else {
                    selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    while (carSpecs[carSettings[0]][selectedIndex * 4 + 1][0] == 65535) {
                        selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    }
                }
                cursor = carSettings[4 + selectedIndex];
                counter = 11;
                for (int n = 0; n < labels.length; n++) {
                    labels[n] = null;
                }
                // Clearing slots 9 to 12 makes the level list rebuild for the new part.
                for (int level = 9; level < 13; level++) {
                    menuIcons[level] = null;
                }
                System.gc();
                break;
            }
            case 20: {
                menuIcons = new Image[41];
                for (int track = 0; track < 8; track++) {
                    if (track < tracksOpen) {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 0;
                    } else {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 1;
                    }
                    int textId = 127 + track;
                    if (track < tracksOpen) {
                        menuIcons[track] = renderTextImage(textData[textId], 0, 20);
                    } else {
                        String text = "";
                        try {
                            text = "^ " + new String(textData[textId], "ISO8859_1");
                        } catch (Exception e) {}
                        menuIcons[track] = createTextImage(text, 0, 20);
                    }
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int track = 8; track < 16; track++) {
                    menuIcons[track] = renderTextImage(textData[127 + track - 8], 0, 20);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int track = 16; track < 24; track++) {
                    menuIcons[track] = renderTextImage(textData[135 + track - 16], 0, 20);
                }
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                for (int track = 24; track < 32; track++) {
                    int textId;
                    // Texts 143 to 150 are used with useMetric on, and 151 to 158 with it off.
                    if (useMetric) {
                        textId = 143 + track - 24;
                    } else {
                        textId = 151 + track - 24;
                    }
                    String text = "";
                    try {
                        if (languageCodes[languageIndex] == "FR") {
                            text = new String(textData[160], "ISO8859_1") + " : " + new String(textData[textId], "ISO8859_1");
                        } else {
                            text = new String(textData[160], "ISO8859_1") + ": " + new String(textData[textId], "ISO8859_1");
                        }
                    } catch (Exception e) {}
                    menuIcons[track] = createTextImage(text, 1, 20);
                }
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                for (int track = 32; track < 40; track++) {
                    // Tracks 0 to 2 use text 88, tracks 3 to 5 text 89, and tracks 6 and 7 text
                    // 90.
                    int textId = 88 + trackTierTable[track - 32];
                    String text = "";
                    try {
                        if (languageCodes[languageIndex] == "FR") {
                            text = new String(textData[159], "ISO8859_1") + " : " + new String(textData[textId], "ISO8859_1");
                        } else {
                            text = new String(textData[159], "ISO8859_1") + ": " + new String(textData[textId], "ISO8859_1");
                        }
                    } catch (Exception e) {}
                    menuIcons[track] = createTextImage(text, 1, 20);
                }
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[40] = createTextImage(money + " $", 2, 20);
                extractSprite(44, 0, 1);
                clearMenuKeys();
                gameState = 21;
            }
            // fall through
            case 21: {
                // track selection
                setClipRect(0, 0, 320, 240);
                if (counter <= 0 || counter == 10 || fullRedraw) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 8);
                    fillClippedRect(0, 191, 320, 13);
                    drawTitle(160, 13);
                    drawSeparator(0, 203);
                    drawSoftKeys(91, 95);
                    drawSeparator(0, 9);
                    drawSeparator(0, 43);
                    drawSeparator(0, 168);
                    drawSeparator(0, 180);
                }
                if (counter <= 0) {
                    drawImage(spriteFrames[4 + selectedIndex][0], 0, 11, 20);
                } else {
                    // slide the track pictures vertically
                    setClipRect(0, 11, 320, 31);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    if (slideBackward) {
                        // counter runs from 11 to 0, so the offset goes from 31 to 0. Example:
                        // counter 5 gives 14 px. The two pictures meet at y 11 + offset.
                        offset = counter * 31 / 11;
                        upperImage = 4 + (selectedIndex == 7 ? 0 : selectedIndex + 1);
                        lowerImage = 4 + selectedIndex;
                    } else {
                        offset = 31 - counter * 31 / 11;
                        upperImage = 4 + selectedIndex;
                        lowerImage = 4 + (selectedIndex == 0 ? 7 : selectedIndex - 1);
                    }
                    drawImage(spriteFrames[upperImage][0], 0, 11 + offset, 36);
                    drawImage(spriteFrames[lowerImage][0], 0, 11 + offset, 20);
                    setClipRect(0, 0, 320, 240);
                }
                drawImage(menuIcons[16 + selectedIndex], 316, 42, 10);
                if (counter <= 0 || counter == 10 || fullRedraw) {
                    drawSelectionRow(12, 56, fontMetrics[0][1], selectedIndex < tracksOpen);
                    drawImage(menuIcons[40], 320, 183, 24);
                    drawImage(menuIcons[32 + selectedIndex], 6, 168, 20);
                    drawImage(menuIcons[24 + selectedIndex], 160, 168, 20);
                    if ((newTracks & 1 << selectedIndex) != 0) {
                        newTracks &= ~(1 << selectedIndex);
                    }
                    for (int track = 0; track < 8; track++) {
                        int icon = track == selectedIndex && track < tracksOpen ? track + 8 : track;
                        if ((newTracks & 1 << track) != 0 && frameCounter % 16 < 8) {
                            iconSprite.sprite = sprites[3];
                            iconSprite.setSequence(14);
                            iconSprite.paint(13, 56 + fontMetrics[0][1] * track);
                        }
                        drawImage(menuIcons[icon], 23 - (track < tracksOpen ? 0 : 9), 56 + fontMetrics[0][1] * track, 6);
                    }
                    if (selectedIndex < tracksOpen) {
                        iconSprite.sprite = sprites[3];
                        iconSprite.setSequence(15 + selectedIndex);
                        iconSprite.paint(170, 59);
                    }
                }
                int previousTrack = selectedIndex;
                int choice;
                // A confirm on a locked track does nothing; the checks below still run.
                if ((choice = handleMenuInput(8, 3)) > 0 && selectedIndex < tracksOpen) {
                    carSettings[1] = selectedIndex;
                    // Mode 3 skips car selection and goes straight to race loading.
                    if (carSettings[2] == 3) {
                        gameState = 44;
                    } else {
                        gameState = 14;
                    }
                    newTracks &= ~(1 << selectedIndex);
                    enterSubMenu();
                    break;
                }
                if (choice < 0) {
                    clearImageSlot(44 + previousTrack);
                    System.gc();
                    goBackMenu();
                    break;
                }
                if ((~keyState & prevKeyState & 0x201) == 0 && (~keyState & prevKeyState & 0x8002) == 0) {
                    break;
                }
                counter = 11;
                // Only one track preview slot is kept loaded at a time.
                clearImageSlot(44 + previousTrack);
                extractSprite(44 + selectedIndex, 0, 1);
                System.gc();
                if ((~keyState & prevKeyState & 0x201) != 0) {
                    slideBackward = true;
                    break;
                }
                slideBackward = false;
                break;
            }
            case 22: {
                menuIcons = new Image[7];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                for (int bet = 0; bet < 3; bet++) {
                    // Bets are 10000, 20000 and 50000. The chosen index goes to carSettings[3],
                    // and a win in mode 1 pays that amount.
                    String text = "" + betAmounts[bet] + " $";
                    menuIcons[bet] = createTextImage(text, 0, 20);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                int bet;
                for (bet = 3; bet < 6; bet++) {
                    String text = "" + betAmounts[bet - 3] + " $";
                    menuIcons[bet] = createTextImage(text, 0, 20);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[bet] = renderTextImage(textData[43], 0, 20);
                clearMenuKeys();
                gameState = 23;
                counter = 11;
            }
            // fall through
            case 23: {
                // bet selection
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 5);
                fillClippedRect(0, 194, 320, 24);
                drawTitle(160, 16);
                drawSeparator(0, 203);
                drawSoftKeys(91, 95);
                if (counter < 1) {
                    drawSelectionRow(47, 78, fontMetrics[0][1] + 6, true);
                }
                drawImage(menuIcons[6], 160, 49, 17);
                for (int bet = 0; bet < 3; bet++) {
                    int icon = bet == selectedIndex ? bet + 3 : bet;
                    drawImage(menuIcons[icon], 58 + computeScrollOffset(bet), 78 + (fontMetrics[0][1] + 6) * bet, 6);
                }
                int choice;
                if ((choice = handleMenuInput(3, 3)) > 0) {
                    gameState = 14;
                    carSettings[3] = selectedIndex;
                    enterSubMenu();
                    break;
                }
                if (choice < 0) {
                    goBackMenu();
                }
                break;
            }
            case 24: {
                menuIcons = new Image[40];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                for (int item = 0; item < 20; item++) {
                    menuIcons[item] = renderTextImage(textData[14 + item], 0, 20);
                }
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int item = 20; item < 40; item++) {
                    menuIcons[item] = renderTextImage(textData[14 + item - 20], 0, 20);
                }
                clearMenuKeys();
                gameState = 25;
            }
            // fall through
            case 25: {
                // options
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 5);
                fillClippedRect(0, 194, 320, 24);
                drawTitle(160, 16);
                drawSeparator(0, 203);
                drawSoftKeys(91, 95);
                drawSelectionRow(9, 72, fontMetrics[0][1] + 6, false);
                for (int option = 0; option < 4; option++) {
                    int icon = option == selectedIndex ? option + 20 : option;
                    drawImage(menuIcons[icon], 20, 72 + (fontMetrics[0][1] + 6) * option, 6);
                    switch (option) {
                        case 0:
                            // Value icons: units 10 and 11, soundLevel 6 to 9, vibrationOn 4 and 5,
                            // language 13 to 18. The selected versions are 20 higher.
                            icon = (option == selectedIndex ? 30 : 10) + (useMetric ? 0 : 1);
                            break;
                        case 1:
                            icon = (option == selectedIndex ? 26 : 6) + soundLevel;
                            break;
                        case 2:
                            icon = (option == selectedIndex ? 24 : 4) + (vibrationOn ? 1 : 0);
                            break;
                        case 3:
                            icon = (option == selectedIndex ? 33 : 13) + languageIndex;
                            break;
                        default:
                            break;
                    }
                    if (option != selectedIndex) {
                        drawImage(menuIcons[icon], 300, 72 + (fontMetrics[0][1] + 6) * option, 10);
                    } else {
                        iconSprite.sprite = sprites[3];
                        iconSprite.setSequence(1);
                        iconSprite.paint(298, 72 + (fontMetrics[0][1] + 6) * option);
                        iconSprite.measureFrame(0);
                        // The value is right-aligned so the right arrow fits at x 298, and the
                        // left arrow sits just before it.
                        int valueRight = 300 - (iconSprite.frameWidth - fontMetrics[0][2]);
                        drawImage(menuIcons[icon], valueRight, 72 + (fontMetrics[0][1] + 6) * option, 10);
                        int valueLeft = valueRight - (menuIcons[icon].getWidth() + fontMetrics[0][2]);
                        iconSprite.setSequence(0);
                        iconSprite.paint(valueLeft + 2, 72 + (fontMetrics[0][1] + 6) * option);
                    }
                }
                int choice;
                // Leaving options saves the settings.
                if ((choice = handleMenuInput(4, 2)) < 0) {
                    goBackMenu();
                    persistData(true);
                    break;
                }
                // Values change on a confirm or on either side mask. The 0x804 mask steps backward
                // for ranged options.
                if (choice <= 0 && (~keyState & prevKeyState & 0x804) == 0 && (~keyState & prevKeyState & 0x2008) == 0) {
                    break;
                }
                switch (selectedIndex) {
                    case 0:
                        useMetric = !useMetric;
                        break;
                    case 1: {
                        int previous = soundLevel;
                        if ((~keyState & prevKeyState & 0x804) != 0) {
                            soundLevel = soundLevel == 0 ? 3 : soundLevel - 1;
                        } else {
                            soundLevel = soundLevel == 3 ? 0 : soundLevel + 1;
                        }
                        // Sounds are stopped only when the value actually changed.
                        if (previous != soundLevel) {
                            stopAllSounds();
                        }
                        break;
                    }
                    case 2:
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            Display.getDisplay(GloftASP2.instance).vibrate(400);
                        }
                        break;
                    case 3:
                        if ((~keyState & prevKeyState & 0x804) != 0) {
                            languageIndex = languageIndex == 0 ? 5 : languageIndex - 1;
                        } else {
                            languageIndex = languageIndex == 5 ? 0 : languageIndex + 1;
                        }
                        // Six languages wrap from 5 to 0. Texts and resources are reloaded and the
                        // screen is rebuilt as state 24.
                        setLocale(languageCodes[languageIndex]);
                        textData = readTextBlocks(0);
                        loadBannerTexts();
                        redrawPriceLabels();
                        gameState = 24;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 26:
            case 30:
            case 32: {
                selectedIndex = 0;
                menuDepth = 0;
                menuStates[menuDepth] = gameState;
                menuIcons = new Image[32];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[0] = renderTextImage(textData[53], 0, 20);
                menuIcons[2] = renderTextImage(textData[56], 0, 20);
                menuWidth = Math.max(158, menuIcons[2].getWidth());
                if (gameState != 32) {
                    // raceResults layout. [0..15] hold 8 pairs of count and amount, [16..20]
                    // single amounts, [21] an amount shown with a minus, [22] the rank, [23] the
                    // total, and [24..27] the counts shown on state 34.
                    int rank = raceResults[22];
                    fontSprite.sprite = sprites[1];
                    fontSprite.style = 2;
                    try {
                        menuIcons[1] = createTextImage(new String(textData[54], "ISO8859_1") + " "
                                + new String(textData[77 + rank], "ISO8859_1"), 1, 20);
                    } catch (Exception e) {}
                } else {
                    fontSprite.sprite = sprites[1];
                    fontSprite.style = 2;
                    menuIcons[1] = renderTextImage(textData[59], 1, 20);
                }
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[3] = createTextImage(raceResults[23] + " $", 2, 20);
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                for (int n = 0; n < 8; n++) {
                    if (raceResults[n * 2] != 0) {
                        int textId;
                        if (gameState == 32 && n == 0) {
                            textId = 74;
                        } else if (gameState == 32 && n == 5) {
                            textId = 75;
                        } else {
                            textId = 60 + n;
                        }
                        String text = "";
                        try {
                            if (languageCodes[languageIndex] == "FR") {
                                text = new String(textData[textId], "ISO8859_1") + " X " + raceResults[n * 2] + " :";
                            } else {
                                text = new String(textData[textId], "ISO8859_1") + " X " + raceResults[n * 2] + ":";
                            }
                        } catch (Exception e) {}
                        menuIcons[4 + n * 2] = createTextImage(text, 1, 20);
                        menuIcons[4 + n * 2 + 1] = createTextImage(raceResults[n * 2 + 1] + " $", 1, 20);
                    }
                }
                for (int n = 8; n < 13; n++) {
                    if (raceResults[16 + (n - 8)] != 0) {
                        int textId;
                        if (gameState == 32 && n == 12) {
                            textId = 76;
                        } else {
                            textId = 68 + n - 8;
                        }
                        String text = "";
                        try {
                            if (languageCodes[languageIndex] == "FR") {
                                text = new String(textData[textId], "ISO8859_1") + " :";
                            } else {
                                text = new String(textData[textId], "ISO8859_1") + ":";
                            }
                        } catch (Exception e) {}
                        menuIcons[4 + n * 2] = createTextImage(text, 1, 20);
                        menuIcons[4 + n * 2 + 1] = createTextImage(raceResults[16 + n - 8] + " $", 1, 20);
                    }
                }
                if (raceResults[21] != 0) {
                    String text = "";
                    try {
                        if (languageCodes[languageIndex] == "FR") {
                            text = new String(textData[73], "ISO8859_1") + " :";
                        } else {
                            text = new String(textData[73], "ISO8859_1") + ":";
                        }
                    } catch (Exception e) {}
                    menuIcons[30] = createTextImage(text, 1, 20);
                    menuIcons[31] = createTextImage("-" + raceResults[21] + " $", 1, 20);
                }
                System.gc();
                if (gameState == 30) {
                    menuIcons[4] = null;
                    menuIcons[5] = null;
                }
                // Starts on the first filled line, of which there must be at least one among 14.
                // State 30 hides the first line.
                while (menuIcons[4 + selectedIndex * 2] == null) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                }
                // The same random choice picks image slot 52 + resultPicture and frame 2 +
                // resultPicture of sprite 4.
                resultPicture = randomInt(0, 2);
                extractSprite(1, 1, 1);
                System.gc();
                extractSprite(52 + resultPicture, 0, 1);
                System.gc();
                if (gameState != 32) {
                    extractCarImages();
                    System.gc();
                } else {
                    extractSprite(111, 0, 1);
                    System.gc();
                }
                clearMenuKeys();
                if (gameState == 26) {
                    gameState = 27;
                } else if (gameState == 30) {
                    gameState = 31;
                } else if (gameState == 32) {
                    gameState = 33;
                }
            }
            // fall through
            case 27:
            case 31:
            case 33: {
                // race results, one line of earnings at a time
                setClipRect(0, 0, 320, 240);
                drawTitle(160, -4);
                iconSprite.sprite = sprites[4];
                iconSprite.setSequence(2 + resultPicture);
                iconSprite.paint(160, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 27);
                fillClippedRect(0, 156, 320, 48);
                drawSeparator(0, 203);
                drawSoftKeys(-1, 92);
                drawSeparator(0, 28);
                drawSeparator(0, 123);
                drawSeparator(0, 155);
                drawSeparator(0, 173);
                graphics.setColor(2894892);
                fillClippedRect(0, 125, 320, 29);
                drawImage(menuIcons[0], 160, 1, 17);
                drawImage(menuIcons[1], 160, 14, 17);
                // The two footer texts are centred with a 4 px gap. Example: widths of 100 and 60
                // give 78, so the first starts at 78 and the second ends at 242.
                menuWidth = 320 - menuIcons[2].getWidth() - menuIcons[3].getWidth() - 4 >> 1;
                drawImage(menuIcons[2], menuWidth, 181, 6);
                drawImage(menuIcons[3], 320 - menuWidth, 182, 10);
                if (gameState != 33) {
                    drawCarSprite(carSettings[0], 160, 136);
                } else {
                    iconSprite.sprite = sprites[41];
                    iconSprite.setSequence(1);
                    iconSprite.paint(160, 136);
                }
                iconSprite.sprite = sprites[3];
                iconSprite.setSequence(0);
                iconSprite.paint(9, 164);
                iconSprite.setSequence(1);
                iconSprite.paint(311, 164);
                drawImage(menuIcons[4 + selectedIndex * 2], 15, 163, 6);
                drawImage(menuIcons[4 + selectedIndex * 2 + 1], 305, 163, 10);
                if ((~keyState & prevKeyState & 0x804) != 0) {
                    selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    while (menuIcons[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    }
                    break;
                }
                if ((~keyState & prevKeyState & 0x2008) != 0) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    while (menuIcons[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    }
                    break;
                }
                if ((~keyState & prevKeyState & 0x1010) == 0 && (~keyState & prevKeyState & 0x200000) == 0) {
                    break;
                }
                // With nothing counted in [24..27], the results return to the main menu. In mode
                // 0, outside a quick race, the mode menu opens on top of it.
                if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
                    // The sprite's frames are dropped before its image slots are freed.
                    iconSprite.partImage = null;
                    iconSprite.sprite = null;
                    clearImageSlot(54 + carSettings[0] * 2);
                    clearImageSlot(52 + resultPicture);
                    clearImageSlot(111);
                    gameState = 10;
                    enterSubMenu();
                    menuDepth = 0;
                    menuStates[menuDepth] = gameState;
                    menuSelections[menuDepth] = 0;
                    if (carSettings[2] == 0 && !quickRace) {
                        gameState = 12;
                        enterSubMenu();
                    }
                    break;
                }
                gameState = 34;
                enterSubMenu();
                menuDepth = 0;
                menuStates[menuDepth] = gameState;
                menuSelections[menuDepth] = 0;
                break;
            }
            case 28: {
                selectedIndex = 0;
                menuDepth = 0;
                menuStates[menuDepth] = gameState;
                menuIcons = new Image[5];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[0] = renderTextImage(textData[53], 0, 20);
                menuIcons[2] = renderTextImage(textData[57], 0, 20);
                menuIcons[4] = renderTextImage(textData[58], 0, 20);
                int rank = raceResults[22];
                fontSprite.sprite = sprites[1];
                fontSprite.style = 2;
                try {
                    menuIcons[1] = createTextImage(new String(textData[54], "ISO8859_1") + " "
                            + new String(textData[77 + rank], "ISO8859_1"), 1, 20);
                } catch (Exception e) {}
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[3] = createTextImage(raceResults[23] + " $", 2, 20);
                resultPicture = randomInt(0, 2);
                extractSprite(1, 1, 1);
                System.gc();
                extractSprite(52 + resultPicture, 0, 1);
                System.gc();
                extractCarImages();
                System.gc();
                clearMenuKeys();
                gameState = 29;
            }
            // fall through
            case 29: {
                setClipRect(0, 0, 320, 240);
                drawTitle(160, -4);
                iconSprite.sprite = sprites[4];
                iconSprite.setSequence(2 + resultPicture);
                iconSprite.paint(160, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 27);
                fillClippedRect(0, 156, 320, 48);
                drawSeparator(0, 203);
                drawSoftKeys(-1, 92);
                drawSeparator(0, 28);
                drawSeparator(0, 123);
                drawSeparator(0, 155);
                drawSeparator(0, 173);
                graphics.setColor(2894892);
                fillClippedRect(0, 125, 320, 29);
                drawImage(menuIcons[0], 160, 1, 17);
                drawImage(menuIcons[1], 160, 14, 17);
                drawImage(menuIcons[2], 158, 181, 10);
                drawImage(menuIcons[3], 162, 182, 6);
                drawImage(menuIcons[4], 160, 157, 17);
                drawCarSprite(carSettings[0], 160, 136);
                if ((~keyState & prevKeyState & 0x1010) == 0 && (~keyState & prevKeyState & 0x200000) == 0) {
                    break;
                }
                if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
                    iconSprite.partImage = null;
                    iconSprite.sprite = null;
                    clearImageSlot(54 + carSettings[0] * 2);
                    clearImageSlot(52 + resultPicture);
                    gameState = 10;
                    enterSubMenu();
                    menuDepth = 0;
                    menuStates[menuDepth] = gameState;
                    menuSelections[menuDepth] = 0;
                    if (carSettings[2] == 0 && !quickRace) {
                        gameState = 12;
                        enterSubMenu();
                    }
                    break;
                }
                gameState = 34;
                enterSubMenu();
                menuDepth = 0;
                menuStates[menuDepth] = gameState;
                menuSelections[menuDepth] = 0;
                break;
            }
            case 34: {
                menuIcons = new Image[7];
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                menuIcons[0] = renderTextImage(textData[53], 0, 20);
                menuIcons[1] = renderTextImage(textData[55], 0, 20);
                fontSprite.sprite = sprites[2];
                fontSprite.style = 0;
                menuIcons[2] = createTextImage(money + " $", 2, 20);
                menuWidth = 320 - menuIcons[1].getWidth() - menuIcons[2].getWidth() - 4 >> 1;
                fontSprite.sprite = sprites[0];
                fontSprite.style = 2;
                for (int n = 0; n < 4; n++) {
                    int count;
                    if ((count = raceResults[24 + n]) != 0) {
                        String text = "" + count + " ";
                        try {
                            // A count above 1 uses text 84 + n, otherwise text 80 + n.
                            if (count > 1) {
                                text = text + new String(textData[84 + n], "ISO8859_1");
                            } else {
                                text = text + new String(textData[80 + n], "ISO8859_1");
                            }
                        } catch (Exception e) {}
                        menuIcons[3 + n] = createTextImage(text, 0, 20);
                    }
                }
                playSound(2, 1);
                clearMenuKeys();
                gameState = 35;
            }
            // fall through
            case 35: {
                setClipRect(0, 0, 320, 240);
                drawTitle(160, -14);
                iconSprite.sprite = sprites[4];
                iconSprite.setSequence(2 + resultPicture);
                iconSprite.paint(160, 66);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 17);
                fillClippedRect(0, 156, 320, 48);
                drawSeparator(0, 203);
                drawSoftKeys(-1, 92);
                drawSeparator(0, 18);
                drawSeparator(0, 113);
                drawSeparator(0, 173);
                graphics.setColor(2894892);
                fillClippedRect(0, 115, 320, 57);
                drawImage(menuIcons[0], 160, 1, 17);
                if (frameCounter % 16 < 8) {
                    int row = 0;
                    for (int n = 0; n < 4; n++) {
                        if (menuIcons[3 + n] != null) {
                            drawImage(menuIcons[3 + n], 160, 121 + fontMetrics[0][1] * row, 3);
                            row++;
                        }
                    }
                }
                drawImage(menuIcons[1], menuWidth, 181, 6);
                drawImage(menuIcons[2], 320 - menuWidth, 182, 10);
                if ((~keyState & prevKeyState & 0x1010) == 0 && (~keyState & prevKeyState & 0x200000) == 0) {
                    break;
                }
                playSound(4, 1);
                iconSprite.partImage = null;
                iconSprite.sprite = null;
                clearImageSlot(54 + carSettings[0] * 2);
                clearImageSlot(52 + resultPicture);
                clearImageSlot(111);
                gameState = 10;
                enterSubMenu();
                menuDepth = 0;
                menuStates[menuDepth] = gameState;
                menuSelections[menuDepth] = 0;
                if (carSettings[2] == 0 && !quickRace) {
                    gameState = 12;
                    enterSubMenu();
                }
                break;
            }
            case 36:
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                drawBytes(textData[0], 0, 160, 120, 17);
                drawProgressBar(160, 228, 0, 14);
                releaseMenuAssets(false);
                loadStep = 0;
                gameState = 37;
                break;
            case 37:
                if (fullRedraw) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawLoadingBackground();
                    loadStep = 0;
                    releaseHelpAssets();
                }
                // Help has 14 loading steps.
                loadHelpAssets(loadStep++);
                drawProgressBar(160, 228, loadStep, 14);
                if (loadStep == 14) {
                    clearMenuKeys();
                    gameState = 39;
                    selectedIndex = 0;
                    counter = 2;
                    helpSprite.sprite = sprites[17];
                    helpSprite.setSequence(32);
                    helpOverlay.idle = true;
                }
                break;
            case 38:
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                fontSprite.sprite = sprites[0];
                fontSprite.style = 0;
                drawBytes(textData[0], 0, 160, 120, 17);
                releaseHelpAssets();
                loadStep = 0;
                gameState = 3;
                break;
            case 39: {
                // help pages with animated examples
                setClipRect(0, 0, 320, 240);
                if (counter == 1 || fullRedraw) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 5);
                    fillClippedRect(0, 194, 320, 24);
                    drawTitle(160, 16);
                    drawSeparator(0, 203);
                    drawSoftKeys(91, -1);
                    drawSeparator(0, 107);
                    drawSeparator(0, 157);
                    fontSprite.sprite = sprites[1];
                    fontSprite.style = 0;
                    drawBytes(wrapText(textData[34 + selectedIndex], 1, 142, 64), 1, 160, 86, 3);
                }
                setClipRect(0, 109, 320, 47);
                graphics.setColor(6579300);
                fillClippedRect(0, 109, 320, 47);
                if (helpSprite.idle) {
                    switch (selectedIndex) {
                        case 0:
                            helpSprite.sprite = sprites[17];
                            helpSprite.setSequence(32);
                            break;
                        case 1:
                            helpSprite.sprite = sprites[17];
                            helpSprite.setSequence(33);
                            break;
                        case 2:
                            helpSprite.sprite = sprites[17];
                            helpSprite.setSequence(34);
                            break;
                        case 3:
                            helpSprite.sprite = sprites[17];
                            helpSprite.setSequence(35);
                            break;
                        case 4:
                            helpSprite.sprite = sprites[30];
                            helpSprite.setSequence(5);
                            break;
                        case 5:
                            helpSprite.sprite = sprites[31];
                            helpSprite.setSequence(39);
                            break;
                        case 6:
                            helpSprite.sprite = sprites[31];
                            helpSprite.setSequence(41);
                            break;
                        case 7:
                            helpSprite.sprite = sprites[31];
                            helpSprite.setSequence(42);
                            break;
                        default:
                            break;
                    }
                }
                if (helpOverlay.idle) {
                    switch (selectedIndex) {
                        case 1:
                            helpOverlay.sprite = sprites[16];
                            helpOverlay.setSequence(6);
                            break;
                        case 2:
                            helpOverlay.sprite = sprites[15];
                            helpOverlay.setSequence(24);
                            break;
                        case 3:
                            helpOverlay.sprite = sprites[15];
                            helpOverlay.setSequence(23);
                            break;
                        case 5:
                            helpOverlay.sprite = sprites[31];
                            helpOverlay.setSequence(40);
                            break;
                        case 7:
                            helpOverlay.sprite = sprites[31];
                            helpOverlay.setSequence(43);
                            break;
                        default:
                            break;
                    }
                }
                if (!helpSprite.idle) {
                    helpSprite.paint(160, 133);
                }
                if (!helpOverlay.idle) {
                    helpOverlay.paint(160, 133);
                }
                if (counter == 1 || fullRedraw) {
                    setClipRect(0, 0, 320, 240);
                    iconSprite.sprite = sprites[3];
                    if (selectedIndex != 0) {
                        iconSprite.setSequence(0);
                        iconSprite.paint(15, 88);
                    }
                    if (selectedIndex != 8) {
                        iconSprite.setSequence(1);
                        iconSprite.paint(305, 88);
                    }
                }
                if ((~keyState & prevKeyState & 0x804) == 0 && (~keyState & prevKeyState & 0x2008) == 0) {
                    if ((~keyState & prevKeyState & 0x500000) != 0) {
                        gameState = 38;
                        playSound(4, 1);
                    }
                    break;
                }
                counter = 2;
                if ((~keyState & prevKeyState & 0x804) != 0) {
                    // Help pages 0 to 8 stop at the ends instead of wrapping.
                    selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 8 ? 8 : selectedIndex + 1;
                }
                switch (selectedIndex) {
                    case 0:
                        helpSprite.sprite = sprites[17];
                        helpSprite.setSequence(32);
                        helpOverlay.idle = true;
                        break;
                    case 1:
                        helpSprite.sprite = sprites[17];
                        helpSprite.setSequence(33);
                        helpOverlay.sprite = sprites[16];
                        helpOverlay.setSequence(6);
                        break;
                    case 2:
                        helpSprite.sprite = sprites[17];
                        helpSprite.setSequence(34);
                        helpOverlay.sprite = sprites[15];
                        helpOverlay.setSequence(24);
                        break;
                    case 3:
                        helpSprite.sprite = sprites[17];
                        helpSprite.setSequence(35);
                        helpOverlay.sprite = sprites[15];
                        helpOverlay.setSequence(23);
                        break;
                    case 4:
                        helpSprite.sprite = sprites[30];
                        helpSprite.setSequence(5);
                        helpOverlay.idle = true;
                        break;
                    case 5:
                        helpSprite.sprite = sprites[31];
                        helpSprite.setSequence(39);
                        helpOverlay.sprite = sprites[31];
                        helpOverlay.setSequence(40);
                        break;
                    case 6:
                        helpSprite.sprite = sprites[31];
                        helpSprite.setSequence(41);
                        helpOverlay.idle = true;
                        break;
                    case 7:
                        helpSprite.sprite = sprites[31];
                        helpSprite.setSequence(42);
                        helpOverlay.sprite = sprites[31];
                        helpOverlay.setSequence(43);
                        break;
                    case 8:
                        helpSprite.sprite = sprites[15];
                        helpSprite.setSequence(25);
                        helpOverlay.idle = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 40: {
                // credits: split every text block into lines
                freeTextBlocks();
                System.gc();
                textData = readTextBlocks(1);
                int visibleLines;
                // One slot more than fits in the window, so a new line can be placed while the top
                // one is still leaving. Example: a line height of 14 gives 130 / 14 + 1 = 10
                // slots.
                menuIcons = new Image[visibleLines = 130 / fontMetrics[1][1] + 1];
                layoutData = new int[visibleLines];
                loadStep = 0;
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                String[] texts = new String[89];
                for (int n = 0; n < 89; n++) {
                    try {
                        if (n == 1) {
                            texts[n] = new String(textData[n], "ISO8859_1") + " "
                                    + GloftASP2.instance.getAppProperty("MIDlet-Version");
                        } else if (textData[n][0] != 10) {
                            texts[n] = new String(wrapText(textData[n], 1, 310, 130), "ISO8859_1");
                        } else {
                            texts[n] = null;
                        }
                    } catch (Exception e) {}
                }
                // Each block counts its newlines plus one, and a blank block counts one. Example:
                // "A\nB" counts 2.
                int lineTotal = 0;
                for (int n = 0; n < texts.length; n++) {
                    int lines = 1;
                    if (texts[n] != null) {
                        for (int c = 0; c < texts[n].length(); c++) {
                            if ((byte) texts[n].charAt(c) == 10) {
                                lines++;
                            }
                        }
                    }
                    lineTotal += lines;
                }
                labels = new String[lineTotal];
                int line = 0;
                for (int n = 0; n < texts.length; n++) {
                    if (texts[n] == null) {
                        labels[line++] = null;
                    } else {
                        int start;
                        int end;
                        for (start = 0; (end = texts[n].indexOf(10, start)) != -1; start = end + 1) {
                            labels[line++] = texts[n].substring(start, end);
                        }
                        // A block that ends in a newline fills one fewer entry than was counted.
                        // The unused entries stay null at the end of labels and scroll as blank
                        // lines.
                        if (start < texts[n].length()) {
                            labels[line++] = texts[n].substring(start, texts[n].length());
                        }
                    }
                }
                for (int n = 0; n < texts.length; n++) {
                    texts[n] = null;
                }
                System.gc();
                // Slots start stacked from y 189, the bottom of the 130 px window that begins at y
                // 59, so the first lines scroll in from below. loadStep ends up pointing at the
                // next label to load.
                for (int n = 0; n < menuIcons.length; n++) {
                    if (n == 0) {
                        layoutData[n] = 189;
                    } else if (menuIcons[n - 1] != null) {
                        layoutData[n] = layoutData[n - 1] + menuIcons[n - 1].getHeight() + 1;
                    } else {
                        layoutData[n] = layoutData[n - 1] + fontMetrics[1][1] + 1;
                    }
                    if (labels[loadStep] != null) {
                        menuIcons[n] = createTextImage(labels[loadStep], 1, 17);
                    } else {
                        menuIcons[n] = null;
                    }
                    loadStep++;
                }
                clearMenuKeys();
                gameState = 41;
            }
            // fall through
            case 41: {
                // scroll the credits every other frame
                creditsSkipFrame = !creditsSkipFrame;
                if (creditsStopped) {
                    creditsSkipFrame = true;
                }
                if (!creditsSkipFrame) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 5);
                    fillClippedRect(0, 194, 320, 24);
                    drawTitle(160, 16);
                    drawSeparator(0, 203);
                    drawSoftKeys(90, -1);
                    fontSprite.sprite = sprites[1];
                    fontSprite.style = 0;
                    int speed;
                    if (!creditsFast) {
                        speed = 1;
                    } else {
                        speed = 4;
                    }
                    setClipRect(0, 59, 320, 130);
                    for (int n = 0; n < menuIcons.length; n++) {
                        if (menuIcons[n] != null) {
                            drawImage(menuIcons[n], 160, layoutData[n], 17);
                        }
                        layoutData[n] -= speed;
                        int bottom;
                        if (menuIcons[n] != null) {
                            bottom = layoutData[n] + menuIcons[n].getHeight() + 1;
                        } else {
                            bottom = layoutData[n] + fontMetrics[1][1] + 1;
                        }
                        if (bottom < 59) {
                            // reuse the line that left the top for the next text line
                            int previous = n == 0 ? menuIcons.length - 1 : n - 1;
                            // Slots form a ring. Slot 0's predecessor is the last slot, which this
                            // loop has not moved yet this frame, so speed is subtracted to keep
                            // the spacing right once that slot moves.
                            if (menuIcons[previous] != null) {
                                layoutData[n] = layoutData[previous] + menuIcons[previous].getHeight() + 1
                                        - (n == 0 ? speed : 0);
                            } else {
                                layoutData[n] = layoutData[previous] + fontMetrics[1][1] + 1 - (n == 0 ? speed : 0);
                            }
                            if (labels[loadStep] != null) {
                                menuIcons[n] = createTextImage(labels[loadStep], 1, 17);
                            } else {
                                menuIcons[n] = null;
                            }
                            // Labels wrap to index 0 after the last one, so the credits repeat.
                            loadStep = loadStep == labels.length - 1 ? 0 : loadStep + 1;
                        }
                    }
                }
                // These four tests use both edges of the 0x8002 and 0x201 masks. One edge sets
                // creditsFast (scroll speed 4) or creditsStopped (scrolling stops), and the other edge
                // clears the flag.
                if ((keyState & ~prevKeyState & 0x8002) != 0) {
                    creditsFast = true;
                    break;
                }
                if ((~keyState & prevKeyState & 0x8002) != 0) {
                    creditsFast = false;
                    break;
                }
                if ((keyState & ~prevKeyState & 0x201) != 0) {
                    creditsStopped = true;
                    break;
                }
                if ((~keyState & prevKeyState & 0x201) != 0) {
                    creditsStopped = false;
                    break;
                }
                if ((~keyState & prevKeyState & 0x500000) != 0) {
                    // Credits had replaced textData with block 1, so block 0 is read back.
                    freeTextBlocks();
                    textData = readTextBlocks(0);
                    layoutData = null;
                    creditsFast = false;
                    goBackMenu();
                    playSound(4, 1);
                }
                break;
            }
            case 42: {
                // exit confirmation
                if (fullRedraw) {
                    // A fresh entry starts on the first row.
                    selectedIndex = 0;
                }
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawTitle(160, 16);
                drawSeparator(0, 203);
                drawSoftKeys(91, 95);
                drawBytes(textData[100], 0, 160, 60, 17);
                drawSelectionRow(139, 110, fontMetrics[0][1] + 2, true);
                for (int item = 0; item < 2; item++) {
                    if (item == selectedIndex) {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 2;
                    } else {
                        fontSprite.sprite = sprites[0];
                        fontSprite.style = 0;
                    }
                    drawBytes(textData[93 + item], 0, 150, 110 + (fontMetrics[0][1] + 2) * item, 6);
                }
                int choice;
                if ((choice = handleMenuInput(2, 3)) > 0) {
                    if (selectedIndex == 1) {
                        // -1 matches no screen in this switch.
                        gameState = -1;
                        break;
                    }
                    goBackMenu();
                    break;
                }
                if (choice < 0) {
                    goBackMenu();
                }
                break;
            }
            case 43:
                // Quick race: quickRace is set, and the car and track are drawn at random with
                // carsOpen and tracksOpen as the bounds.
                quickRace = true;
                carSettings[2] = 0;
                carSettings[0] = randomInt(0, carsOpen);
                carSettings[1] = randomInt(0, tracksOpen);
                unpackUpgradeLevels();
                gameState = 44;
                // fall through
            case 44: {
                // race loading screen with a random tip
                int variant = randomInt(0, 2);
                extractSprite(52 + variant, 0, 1);
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                for (int line = 0; line <= 127; line++) {
                    int y = line + 58;
                    // Blend factor 0 at the top line and 255 at the bottom, across 128 lines from
                    // y 58 to 185.
                    int color = blendColor(204940, 0, line * 255 / 127);
                    graphics.setColor(color);
                    graphics.drawLine(0, y, 320, y);
                }
                drawSeparator(0, 58);
                drawSeparator(0, 185);
                iconSprite.sprite = sprites[4];
                iconSprite.setSequence(variant);
                iconSprite.paint(320, 122);
                fontSprite.sprite = sprites[1];
                fontSprite.style = 1;
                drawBytes(textData[51 + variant], 1, 160, 172, 17);
                // The tip depends on the mode. Mode 0 picks from texts starting at 44.
                if (carSettings[2] == 0) {
                    variant = 44 + randomInt(0, 4);
                } else if (carSettings[2] == 1) {
                    variant = 48;
                } else if (carSettings[2] == 2) {
                    variant = 49;
                } else if (carSettings[2] == 3) {
                    variant = 50;
                }
                byte[] tip = wrapText(textData[variant], 1, 94, 62);
                fontSprite.sprite = sprites[1];
                fontSprite.style = 0;
                drawBytes(tip, 1, 129, 107, 3);
                drawProgressBar(160, 155, 0, 24);
                playSound(0, 1);
                persistData(true);
                releaseMenuAssets(true);
                loadStep = 0;
                gameState = 45;
                break;
            }
            case 45:
                if (fullRedraw) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawLoadingBackground();
                    loadStep = 0;
                    releaseResources();
                }
                // When loading ends, the race starts in state 48 with all raceResults cleared.
                if (!init(loadStep++)) {
                    gameState = 48;
                    fontSprite.sprite = sprites[0];
                    fontSprite.style = 0;
                    for (int n = 0; n < raceResults.length; n++) {
                        raceResults[n] = 0;
                    }
                    clearMenuKeys();
                }
                drawProgressBar(160, 155, loadStep, 24);
                break;
            case 46:
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawBytes(textData[0], 0, 160, 120, 17);
                releaseResources();
                drawProgressBar(160, 228, 0, 19);
                loadStep = 0;
                gameState = 2;
                break;
            case 47:
            case 48:
            case 49:
            case 50: {
                // the race itself; 49 and 50 are the pause menu and its confirmation
                int menuOpen = gameState != 49 && gameState != 50 ? 0 : 1;
                int mode = carSettings[2];
                // Payout happens only once the race is over and the player has stopped. It also
                // waits until sounds 5 and 6 are silent and 5000 ms have been added up at the end
                // of this block. finishWait grows only while this condition holds.
                if (menuOpen == 0 && (mode == 3 && isChaseOver() || mode != 3 && currentLap > raceLaps)
                        && player.speed == 0) {
                    if (!isSoundPlaying(5) && !isSoundPlaying(6) && finishWait > 5000L) {
                        if (mode == 1) {
                            // Mode 1 pays the chosen bet, betAmounts[carSettings[3]], only when
                            // position is 0.
                            if (position + 1 == 1) {
                                racePaid = true;
                                raceMoney += betAmounts[carSettings[3]];
                                // money gains the running raceMoney, not just this payout.
                                // Example: raceMoney of 3000 before a 5000 win gives raceMoney 8000, and
                                // 8000 is added to money and stored in raceResults[23].
                                money += raceMoney;
                                raceResults[23] = raceMoney;
                            } else {
                                racePaid = false;
                            }
                        } else if (mode == 2) {
                            // Mode 2 pays by racePoints: 10 or more pays 10000 with rank 0, 8 or 9
                            // pays 5000 with rank 1, 6 or 7 pays 2500 with rank 2, and anything
                            // lower pays nothing.
                            if (racePoints >= 10) {
                                raceMoney += 10000;
                                money += raceMoney;
                                racePaid = true;
                                raceResults[20] = 10000;
                                raceResults[23] = raceMoney;
                                raceResults[22] = 0;
                            } else if (racePoints >= 8) {
                                raceMoney += 5000;
                                money += raceMoney;
                                racePaid = true;
                                raceResults[20] = 5000;
                                raceResults[23] = raceMoney;
                                raceResults[22] = 1;
                            } else if (racePoints >= 6) {
                                raceMoney += 2500;
                                money += raceMoney;
                                racePaid = true;
                                raceResults[20] = 2500;
                                raceResults[23] = raceMoney;
                                raceResults[22] = 2;
                            } else {
                                racePaid = false;
                            }
                        } else if (mode == 0) {
                            // Mode 0 pays bonusAmounts[position] for position 0, 1 or 2 (5000,
                            // 2500 or 1000). It pays nothing from 3 up.
                            if (position + 1 <= 3) {
                                raceMoney += bonusAmounts[position];
                                money += raceMoney;
                                raceResults[22] = position;
                                raceResults[23] = raceMoney;
                                raceResults[20] = bonusAmounts[position];
                                racePaid = true;
                            } else {
                                racePaid = false;
                            }
                        } else if (mode == 3) {
                            if (Actor.raceData[0][4] <= 0) {
                                raceMoney += 5000;
                                money += raceMoney;
                                raceResults[22] = 0;
                                raceResults[23] = raceMoney;
                                raceResults[20] = 5000;
                                racePaid = true;
                            } else {
                                racePaid = false;
                            }
                        } else {
                            racePaid = false;
                        }
                        // State 46 reloads the menus through state 2. After the 19 loading steps,
                        // racePaid true opens the results screen for carSettings[2] (26, 28, 30
                        // or 32); false returns to the main menu.
                        gameState = 46;
                        break;
                    }
                    finishWait += frameMs;
                }
                if ((menuOpen == 0 || fullRedraw) && wrecked) {
                    if (wreckTextShown && !isAnyPlaying() && wreckTimer <= 2000) {
                        playSound(13, 1);
                    }
                    if (wreckKind != 2) {
                        setupResultView();
                        setViewOffset(0, -44);
                        cameraHeight = 250;
                        cameraHeightFixed = cameraHeight << 8;
                    }
                    wreckTimer += frameMs;
                    // The result view ends after 3500 ms once sound 13 has stopped, or after 5000
                    // ms in any case.
                    if (wreckTimer >= 3500 && (!isSoundPlaying(13) || wreckTimer >= 5000)) {
                        stopAllSounds();
                        setViewOffset(0, 0);
                        graphics.setColor(0);
                        setClipRect(0, 0, 320, 240);
                        fillClippedRect(0, 0, 320, 240);
                        keyState &= ~0x1010;
                        player.placeAt(player.segment, player.depth);
                        meter = 0;
                        finishLine.active = false;
                        hazard.active = false;
                        flagActor.active = false;
                        wrecked = false;
                        // Half of raceMoney is kept and that same half is added to the amount
                        // raceResults[21] shows with a minus sign. Example: 6000 becomes 3000, and
                        // 3000 is added to raceResults[21].
                        raceMoney /= 2;
                        raceResults[21] += raceMoney;
                        fullRedraw = true;
                        for (int n = 0; n < 2; n++) {
                            if (rivals[n].active && rivals[n].health() > 0
                                    && rivals[n].state != 4 && rivals[n].state != 3
                                    && Math.abs(player.distance(player, rivals[n])) < 10000) {
                                rivals[n].moveTo(player.segment, player.depth, 10000);
                                rivals[n].aiTimer = 0;
                                if (rivals[n].state == 2) {
                                    rivals[n].state = 0;
                                }
                            }
                        }
                        if (mode == 1 && currentLap < 2) {
                            extraPoints += 30;
                            triggerEvent(26);
                        }
                    } else {
                        // While the result view is held, the frame delta is zeroed, so the timers
                        // and the world below do not advance.
                        frameMs = 0;
                    }
                }
                int step = frameMs;
                if (slowMotionTimer > 0) {
                    slowMotionTimer -= step;
                    // When the slow motion runs out, each of the three meters gains 30, capped at
                    // 119, but only while nitroCameraTime is positive. fullRedraw is set so the
                    // next frame redraws everything.
                    if (slowMotionTimer <= 0) {
                        fullRedraw = true;
                        slowMotion = false;
                        if (nitroCameraTime > 0) {
                            comboCount2 += 30;
                            meterNew += 30;
                            meterTarget += 30;
                            if (comboCount2 > 119) {
                                comboCount2 = 119;
                            }
                            if (meterNew > 119) {
                                meterNew = 119;
                            }
                            if (meterTarget > 119) {
                                meterTarget = 119;
                            }
                            graphics.setColor(bottomBandColor);
                            fillClippedRect(73, 231, 12, 12);
                            iconSprite.setSequence(5 + nitroCount);
                            iconSprite.paint(160, 139);
                            if (lastNitroCount < nitroCount) {
                                alertPainter.setSequence(3);
                            }
                            lastNitroCount = nitroCount;
                        }
                    } else {
                        // slow motion: ease in and out of the slowed time step
                        int slowdown = 8192;
                        // Time is scaled by 1024 / slowdown, so 8192 plays at one eighth speed and
                        // 2048 at one half. Example: at slowMotionTimer 1800 the value is 2048, at 1300
                        // it is 2048 + (500 << 10) / 500 * 6 = 8192, and a 40 ms frame at 8192
                        // becomes 5 ms.
                        if (slowMotionTimer >= 1300) {
                            slowdown = 2048 + (1800 - slowMotionTimer << 10) / 500 * 6;
                        }
                        // In the last 500 ms the slowdown eases back, from 8192 at 500 to 2048 at
                        // 0. Between 1300 and 500 it stays at 8192.
                        if (slowMotionTimer <= 500) {
                            slowdown = 2048 + (slowMotionTimer << 10) / 500 * 6;
                        }
                        // The floor only matters for slowMotionTimer values from 1884 up, where (1800 -
                        // slowMotionTimer) is negative. There it keeps the step at real time instead of
                        // speeding it up.
                        if (slowdown < 1024) {
                            slowdown = 1024;
                        }
                        step = (step << 10) / slowdown;
                        slowMotion = true;
                    }
                }
                if (menuOpen == 0 && !wrecked && snapshotTimer > 0) {
                    snapshotTimer -= step;
                }
                if (menuOpen == 0 && !wrecked && nitroTimer > 0) {
                    nitroTimer -= step;
                }
                Graphics screenGraphics = graphics;
                int savedScale = cameraHeightFixed;
                // With the pause menu or its confirmation open, nothing advances. The scene below
                // is only redrawn when fullRedraw asks for it.
                if (menuOpen != 0) {
                    frameMs = 0;
                    step = 0;
                } else {
                    // In state 48 the world stands still. The step is restored from frameMs
                    // further down, so the briefing and start countdown still run in real time.
                    if (gameState == 48) {
                        step = 0;
                    }
                    roadPosition += step;
                    if (messageTimer > -3000) {
                        messageTimer -= step;
                        if (messageTimer < 0 && messageIndex != 18) {
                            messageIndex = 18;
                        }
                    }
                    if (lapBannerTimer > 0) {
                        lapBannerTimer -= step;
                    }
                    if (step == 0) {
                        update(0);
                    } else {
                        // The world advances in chunks of at most 80 ms. Example: a 200 ms step
                        // runs 80, 80 and 40. A zero step still makes one call with 0.
                        for (; step > 80; step -= 80) {
                            update(80);
                        }
                        if (step != 0) {
                            update(step);
                        }
                    }
                    if (!wrecked) {
                        updateTraffic();
                        for (int n = 0; n < activeEntities.length; n++) {
                            activeEntities[n].update();
                        }
                    }
                    // The whole scene is drawn into snapshotImage this frame. graphics,
                    // cameraHeightFixed and cameraHeight must be restored after the objects are
                    // drawn, as done further down, or the next frame would draw off screen.
                    if (takeSnapshot) {
                        // render this frame into the snapshot image
                        graphics.setColor(16777215);
                        fillClippedRect(0, 44, 320, 172);
                        graphics = snapshotImage.getGraphics();
                        // This translate maps screen x 160 to the middle of the image. The same
                        // offsets are undone by the opposite translate before graphics is switched
                        // back.
                        graphics.translate(-(160 - snapshotImage.getWidth() / 2), -(216 - snapshotImage.getHeight() - 30) + 20);
                        // 46080 is 180 << 8, so cameraHeight becomes 180 while drawing into the
                        // image.
                        cameraHeightFixed = 46080;
                        cameraHeight = cameraHeightFixed >> 8;
                    }
                    // The snapshot turns grey the frame after the scene was drawn into snapshotImage,
                    // because snapshotReady is set only at the end of that frame.
                    if (snapshotReady) {
                        greySnapshot(snapshotImage);
                        snapshotReady = false;
                    }
                    if (gameState == 48) {
                        step = frameMs;
                    }
                    projectRoadRows();
                    projectArches();
                    updateSpeedLines(frameMs);
                }
                if (menuOpen == 0 || fullRedraw) {
                    resetClip();
                    addClipRect(0, clipTop, 320, clipBottom - clipTop);
                    graphics.setColor(groundColor);
                    int groundY;
                    // The ground top is clamped between y 44 and horizonLimit. Four bands 3, 6, 12
                    // and 24 px high (45 px in all) then fade from groundColor toward
                    // nearGroundColor, at 64, 128, 192 and 256 out of 256.
                    if ((groundY = backdropY + backdropHeight) > horizonLimit) {
                        groundY = horizonLimit;
                    }
                    if (groundY < 44) {
                        groundY = 44;
                    }
                    if (216 - groundY > 0) {
                        for (int band = 0; band < 4; band++) {
                            graphics.setColor(blendColor(groundColor, nearGroundColor, (band + 1) * 256 / 4));
                            fillClippedRect(0, groundY, 320, 3 << band);
                            groundY += 3 << band;
                        }
                    }
                    fillClippedRect(0, groundY, 320, 216 - groundY);
                    graphics.setColor(skyColor);
                    resetClip();
                    addClipRect(0, 44, 320, 172);
                    if (backdropY > clipTop) {
                        fillClippedRect(0, clipTop, 320, backdropY - clipTop);
                    }
                    drawRoadSlices();
                    resetClip();
                    // draw the backdrop only where the road does not cover it
                    int gapRight = 320;
                    int gapLeft = 0;
                    int horizonClip = horizonLimit;
                    int horizonBottom = horizonLimit;
                    if (horizonLimit > backdropY + backdropHeight) {
                        horizonBottom = horizonClip = backdropY + backdropHeight;
                    }
                    int spanLeft = 0;
                    int spanRight = 320;
                    int spanTop = backdropY;
                    backdropImage.getWidth();
                    backdropImage.getHeight();
                    backdropImage.getWidth();
                    // The low two bits of rowArchFlags decide how a road row affects the backdrop.
                    // A value of 2 only narrows the visible span. A value of 1 first draws the
                    // backdrop left of, right of and above a box widened around the row, then
                    // narrows the span.
                    for (int column = 0; column < rowCount; column++) {
                        if ((rowArchFlags[column] & 3) != 0) {
                            if ((rowArchFlags[column] & 3) == 2) {
                                if (rowArchRight[column] < spanRight) {
                                    spanRight = rowArchRight[column];
                                }
                                if (rowArchLeft[column] > spanLeft) {
                                    spanLeft = rowArchLeft[column];
                                }
                                if (rowArchTop[column] > spanTop) {
                                    spanTop = rowArchTop[column];
                                }
                            } else if ((rowArchFlags[column] & 3) == 1) {
                                int left = rowArchLeft[column];
                                int right = rowArchRight[column];
                                int top = rowArchBottom[column];
                                int bottom = rowArchTop[column];
                                // Example: a row 100 px wide with gatePostWidth 200 is widened by 20 px
                                // on each side.
                                int widen = (right - left) * gatePostWidth / 1000;
                                int raise = (top - bottom) * gateHeight / archHeight;
                                int outerLeft = left - widen;
                                int outerRight = right + widen;
                                int outerTop = top - raise;
                                if (outerRight > 0) {
                                    gapLeft = outerRight;
                                }
                                if (outerLeft < 320) {
                                    gapRight = outerLeft;
                                }
                                if (outerTop < horizonClip) {
                                    horizonClip = outerTop;
                                }
                                if (spanLeft < gapRight) {
                                    drawImageSlice(backdropImage, backdropX, spanTop - backdropY, spanLeft, spanTop,
                                            gapRight - spanLeft, horizonBottom - spanTop);
                                }
                                if (spanRight > gapLeft) {
                                    drawImageSlice(backdropImage, backdropX, spanTop - backdropY, gapLeft, spanTop,
                                            spanRight - gapLeft, horizonBottom - spanTop);
                                }
                                if (spanTop < horizonClip) {
                                    drawImageSlice(backdropImage, backdropX, spanTop - backdropY, spanLeft, spanTop,
                                            spanRight - spanLeft, horizonClip - spanTop);
                                }
                                if (rowArchRight[column] < spanRight) {
                                    spanRight = rowArchRight[column];
                                }
                                if (rowArchLeft[column] > spanLeft) {
                                    spanLeft = rowArchLeft[column];
                                }
                                if (rowArchTop[column] > spanTop) {
                                    spanTop = rowArchTop[column];
                                }
                                gapRight = 320;
                                gapLeft = 0;
                                horizonClip = horizonLimit;
                                if (horizonLimit > backdropY + backdropHeight) {
                                    horizonClip = backdropY + backdropHeight;
                                }
                            }
                        }
                    }
                    if (spanTop < horizonClip) {
                        drawImageSlice(backdropImage, backdropX, spanTop - backdropY, spanLeft, spanTop,
                                spanRight - spanLeft, horizonClip - spanTop);
                    }
                    // sort every visible object into the road row it stands on
                    if (!wrecked) {
                        // Rows count from firstRowSegment and wrap around trackLength. Example: with
                        // trackLength 500 and firstRowSegment 490, segment 5 falls in row 15.
                        for (int n = 0; n < activeEntities.length; n++) {
                            if (activeEntities[n].active) {
                                int row;
                                if ((row = activeEntities[n].segment - firstRowSegment) < 0) {
                                    row = activeEntities[n].segment + trackLength - firstRowSegment;
                                }
                                if (row >= 0 && row < rowCount) {
                                    short count = rowActorCounts[row];
                                    // The list index sits above bit 12 of the packed entry. The
                                    // short stays positive only while kind is below 4096 and n
                                    // is at most 7.
                                    rowActorIds[row][count] = (short) (activeEntities[n].kind + (n << 12));
                                    rowActorDepths[row][count] = activeEntities[n].depth;
                                    // A row's arrays must have room for every object that lands in
                                    // it; the count is not bounds-checked here.
                                    rowActorCounts[row]++;
                                }
                            }
                        }
                    }
                    if (currentLap <= raceLaps && flagActor.active) {
                        int row;
                        if ((row = flagActor.segment - firstRowSegment) < 0) {
                            row = flagActor.segment + trackLength - firstRowSegment;
                        }
                        if (row >= 0 && row < rowCount) {
                            short count = rowActorCounts[row];
                            // Objects without a list index are stored as a bare kind. The
                            // player is stored as 0.
                            rowActorIds[row][count] = (short) flagActor.kind;
                            rowActorDepths[row][count] = flagActor.depth;
                            rowActorCounts[row]++;
                        }
                    }
                    for (int n = 0; n < bots.length; n++) {
                        if (bots[n].active) {
                            int row;
                            if ((row = bots[n].segment - firstRowSegment) < 0) {
                                row = bots[n].segment + trackLength - firstRowSegment;
                            }
                            if (row >= 0 && row < rowCount) {
                                short count = rowActorCounts[row];
                                rowActorIds[row][count] = (short) (bots[n].kind + (n << 12));
                                rowActorDepths[row][count] = bots[n].depth;
                                rowActorCounts[row]++;
                            }
                        }
                    }
                    for (int n = 0; n < rivals.length; n++) {
                        if (rivals[n].active) {
                            int row;
                            if ((row = rivals[n].segment - firstRowSegment) < 0) {
                                row = rivals[n].segment + trackLength - firstRowSegment;
                            }
                            if (row >= 0 && row < rowCount) {
                                short count = rowActorCounts[row];
                                rowActorIds[row][count] = (short) (rivals[n].kind + (n << 12));
                                rowActorDepths[row][count] = rivals[n].depth;
                                rowActorCounts[row]++;
                            }
                        }
                    }
                    if (currentLap <= raceLaps && finishLine.active) {
                        int row;
                        if ((row = finishLine.segment - firstRowSegment) < 0) {
                            row = finishLine.segment + trackLength - firstRowSegment;
                        }
                        if (row >= 0 && row < rowCount) {
                            short count = rowActorCounts[row];
                            rowActorIds[row][count] = (short) finishLine.kind;
                            rowActorDepths[row][count] = finishLine.depth;
                            rowActorCounts[row]++;
                        }
                    }
                    if (currentLap <= raceLaps && hazard.active) {
                        int row;
                        if ((row = hazard.segment - firstRowSegment) < 0) {
                            row = hazard.segment + trackLength - firstRowSegment;
                        }
                        if (row >= 0 && row < rowCount) {
                            short count = rowActorCounts[row];
                            rowActorIds[row][count] = (short) hazard.kind;
                            rowActorDepths[row][count] = 0;
                            rowActorCounts[row]++;
                        }
                    }
                    int playerRow;
                    if ((playerRow = player.segment - firstRowSegment) < 0) {
                        playerRow = player.segment + trackLength - firstRowSegment;
                    }
                    if (playerRow >= 0 && playerRow < rowCount) {
                        short count = rowActorCounts[playerRow];
                        rowActorIds[playerRow][count] = 0;
                        rowActorDepths[playerRow][count] = player.depth;
                        rowActorCounts[playerRow] = (short) (count + 1);
                    }
                    // order each row back to front
                    for (int row = 0; row < rowCount; row++) {
                        if (rowActorCounts[row] > 1) {
                            for (int first = 0; first < rowActorCounts[row] - 1; first++) {
                                for (int second = first + 1; second < rowActorCounts[row]; second++) {
                                    // Larger depth values move to the front of the row and are
                                    // drawn first.
                                    if (rowActorDepths[row][first] < rowActorDepths[row][second]) {
                                        short swappedPath = rowActorIds[row][first];
                                        rowActorIds[row][first] = rowActorIds[row][second];
                                        rowActorIds[row][second] = swappedPath;
                                        int swappedDepth = rowActorDepths[row][first];
                                        rowActorDepths[row][first] = rowActorDepths[row][second];
                                        rowActorDepths[row][second] = swappedDepth;
                                    }
                                }
                            }
                        }
                    }
                    renderSegments();
                    if (!wrecked && player.speed > player.speedLimits[1]) {
                        // speed lines
                        resetClip();
                        addClipRect(1, 45, 318, 170);
                        for (int line = 0; line < 12; line++) {
                            int dx = -sinLookup(speedLines[line][0]);
                            int dy = cosLookup(speedLines[line][0]);
                            int length = (60 - horizonShift + speedLines[line][1]) / 10;
                            if (speedLines[line][0] >= 78 && speedLines[line][0] <= 177) {
                                graphics.setColor(upperSpeedLineColor);
                            } else {
                                graphics.setColor(lowerSpeedLineColor);
                            }
                            // dx and dy are shifted right by 8, so each line runs from 20/256 to
                            // length/256 of the direction vector away from the centre near (160,
                            // 130 + horizonShift).
                            graphics.drawLine(160 + (dx * 20 >> 8),
                                    130 + horizonShift + (dy * 20 >> 8),
                                    160 + speedLineShift + (dx * length >> 8),
                                    130 + horizonShift + (dy * length >> 8));
                        }
                        finishSpeedLines();
                    }
                    if (takeSnapshot) {
                        snapshotReady = true;
                        graphics.translate(160 - snapshotImage.getWidth() / 2, 216 - snapshotImage.getHeight() - 30 + 20);
                        drawDigits(formatSpeed(player.speed), 0, 0, 0, 20, 4);
                        graphics = screenGraphics;
                        cameraHeightFixed = savedScale;
                        cameraHeight = cameraHeightFixed >> 8;
                    }
                    if (snapshotTimer > 0 && !takeSnapshot && !wrecked) {
                        // bonus popup slides in and out
                        resetClip();
                        int slideX = 0;
                        int slideY = 0;
                        // snapshotTimer counts down in ms. Above 3000 the popup slides down into
                        // place, and below 1000 it slides out to the right. Example: 3500 gives 50
                        // px up, and 500 gives 50 px right.
                        if (snapshotTimer < 1000) {
                            slideX = (1000 - snapshotTimer) / 10;
                        } else if (snapshotTimer > 3000) {
                            slideY = (snapshotTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillClippedRect(98 + slideX, 46 - slideY, snapshotImage.getWidth() + 4, snapshotImage.getHeight() + 4);
                        drawImage(snapshotImage, 100 + slideX, 48 - slideY, 20);
                        fillClippedRect(98 + slideX, 46 - slideY + snapshotImage.getHeight() + 4, 74, 12);
                        drawText("+ " + jumpMoney + " $", 0,
                                98 + (4 + snapshotImage.getWidth() >> 1) + slideX,
                                46 + snapshotImage.getHeight() + 2 + 12 - slideY, 33);
                    }
                    takeSnapshot = false;
                    if (gameState != 48 && (briefingConfirmed || !fullRedraw)) {
                        // The camera moves in three parts. Above 3500 ms left it eases toward the
                        // boost entry of the batch tables. It then holds until 1500 ms. Below that
                        // it eases back to entry 0.
                        if (nitroCameraTime >= 0) {
                            // A value of 0 steps once more to -1, which leaves the whole block
                            // idle.
                            if (nitroCameraTime == 0) {
                                nitroCameraTime--;
                            } else if (nitroCameraTime > 3500) {
                                int remaining;
                                // The divisor never drops below this frame's delta, so the last
                                // step lands exactly on the target instead of overshooting it.
                                if ((remaining = nitroCameraTime - 3500) < frameMs) {
                                    remaining = frameMs;
                                }
                                cameraHeightFixed -= frameMs * (cameraHeightFixed - boostCameraHeights[player.boostLevel - 1 + 1]) / remaining;
                                focalLengthFixed -= frameMs * (focalLengthFixed - boostFocalLengths[player.boostLevel - 1 + 1]) / remaining;
                                horizonShiftFixed -= frameMs * (horizonShiftFixed - boostHorizonShifts[player.boostLevel - 1 + 1]) / remaining;
                            } else if (nitroCameraTime < 1500) {
                                int remaining;
                                if ((remaining = nitroCameraTime) < frameMs) {
                                    remaining = frameMs;
                                }
                                cameraHeightFixed += frameMs * (boostCameraHeights[0] - cameraHeightFixed) / remaining;
                                focalLengthFixed += frameMs * (boostFocalLengths[0] - focalLengthFixed) / remaining;
                                horizonShiftFixed += frameMs * (boostHorizonShifts[0] - horizonShiftFixed) / remaining;
                            } else {
                                cameraHeightFixed = boostCameraHeights[player.boostLevel - 1 + 1];
                                focalLengthFixed = boostFocalLengths[player.boostLevel - 1 + 1];
                                horizonShiftFixed = boostHorizonShifts[player.boostLevel - 1 + 1];
                            }
                            nitroCameraTime -= frameMs;
                            // After the move ends the camera returns to fixed values. 76800 is 300
                            // << 8, matching cameraHeight 300.
                            if (nitroCameraTime < 0) {
                                cameraHeight = 300;
                                cameraHeightFixed = 76800;
                                focalLength = 128;
                                horizonShift = 0;
                                player.boostLevel = 0;
                            } else {
                                cameraHeight = cameraHeightFixed >> 8;
                                focalLength = focalLengthFixed >> 8;
                                horizonShift = horizonShiftFixed >> 8;
                            }
                        }
                    } else {
                        // race briefing, then the start countdown
                        String message = "";
                        int textIndex;
                        if (quickRace) {
                            textIndex = 4;
                        } else {
                            textIndex = mode - 0;
                        }
                        resetClip();
                        try {
                            message = new String(textData[56 + textIndex], "ISO8859_1");
                        } catch (Exception e) {}
                        drawText(" -- " + message + " -- ", 0, 160, 50, 3);
                        if (!briefingConfirmed) {
                            nitroCameraTime = -1;
                            int lines = 0;
                            int firstText = 0;
                            if (mode == 0) {
                                lines = 3;
                                firstText = 84;
                            }
                            if (mode == 2) {
                                lines = 5;
                                firstText = 73;
                            } else if (mode == 1) {
                                lines = 3;
                                firstText = 81;
                            } else if (mode == 3) {
                                lines = 3;
                                firstText = 78;
                            }
                            resetClip();
                            int y = 78;
                            for (int line = 0; line < lines; line++) {
                                try {
                                    message = "- " + new String(textData[firstText + line], "ISO8859_1");
                                } catch (Exception e) {}
                                // Each newline in a briefing line pushes it 14 px further down. A
                                // line with two different newline positions moves 28 px.
                                if (message.indexOf(10) != -1) {
                                    y += 14;
                                }
                                if (message.lastIndexOf(10) != message.indexOf(10)) {
                                    y += 14;
                                }
                                drawText(message, 0, 20, y, 36);
                                y += 14;
                            }
                            // After a redraw caused by fullRedraw, the prompt keeps its last
                            // blink state instead of following frameCounter.
                            if (frameCounter % 16 < 8 && !fullRedraw || fullRedraw && blinkVisible) {
                                drawBytes(textData[72], 0, 160, 172, 33);
                                blinkVisible = true;
                            } else {
                                blinkVisible = false;
                            }
                            // Confirming is ignored while the 0x40000 bit is held, and inside the
                            // pause menu.
                            if ((keyState & 0x40000) == 0 && hasNewKeyPress() && gameState != 49) {
                                briefingConfirmed = true;
                            }
                        } else {
                            int frame = -1;
                            if (startSequenceTime < 1000) {
                                cameraHeight = 300;
                                int fade;
                                // Quadratic ease of the camera height from 1100 down to 300 over
                                // the first 1000 ms. Example: at startSequenceTime 500, fade is 512,
                                // eased is 256 and the height is 300 + 200 = 500.
                                int eased = (fade = 1024 - (startSequenceTime << 10) / 1000) * fade >> 10;
                                cameraHeight += 800 * eased >> 10;
                                cameraHeightFixed = cameraHeight << 8;
                            } else if (startSequenceTime >= 1200) {
                                if (startSequenceTime < 2300) {
                                    playSound(7, 1);
                                    frame = 11;
                                } else if (startSequenceTime < 3400) {
                                    frame = 12;
                                } else if (startSequenceTime < 4500) {
                                    frame = 13;
                                } else if (startSequenceTime < 5600) {
                                    frame = 14;
                                } else {
                                    stopSound(13);
                                    gameState = 47;
                                    bonusUnlocked = true;
                                }
                            }
                            if (frame != -1) {
                                resetClip();
                                countdownSprite.setSequence(frame);
                                countdownSprite.paint(160, 125);
                            }
                            if (startSequenceTime >= 1200) {
                                if (mode == 3) {
                                    if (frameCounter % 16 < 8) {
                                        resetClip();
                                        drawText(" $$ " + formatMoney(10000) + " $$ ", 0, 160, 135, 3);
                                    }
                                } else if (mode == 1 && frameCounter % 16 < 8) {
                                    resetClip();
                                    try {
                                        message = new String(textData[52], "ISO8859_1") + "\n"
                                                + new String(textData[61 + rivalCarPairs[carSettings[0] * 2 + 1]], "ISO8859_1");
                                    } catch (Exception e) {}
                                    drawText(message, 0, 160, 140, 3);
                                }
                            }
                            startSequenceTime += step;
                        }
                    }
                    if (wrecked) {
                        if (viewOffsetY == -44 || wreckKind == 2) {
                            wreckTextShown = true;
                            cameraHeight = 300;
                            cameraHeightFixed = cameraHeight << 8;
                            setViewOffset(0, 0);
                            String message = "";
                            if (mode == 1) {
                                message = "";
                            } else {
                                try {
                                    message = new String(textData[46], "ISO8859_1") + "\n" + raceMoney / 2 + " ";
                                    String unit = new String(textData[47], "ISO8859_1");
                                    message = message + unit;
                                } catch (Exception e) {}
                            }
                            if (wreckKind != 2) {
                                setClipRect(0, 0, 320, 240);
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 320, 84);
                                fillClippedRect(0, 153, 320, 240);
                                drawBytes(textData[45], 0, 160, 42, 3);
                                drawText(message, 0, 160, 198, 3);
                            } else {
                                setClipRect(0, 0, 320, 240);
                                graphics.setColor(0);
                                fillClippedRect(0, 0, 320, 52);
                                fillClippedRect(0, 208, 320, 32);
                                drawBytes(textData[45], 0, 160, 26, 3);
                                drawText(message, 0, 160, 220, 3);
                            }
                        }
                        iconSprite.sprite = sprites[31];
                        iconSprite.setSequence(38);
                        iconSprite.paint(191, 137);
                    }
                    if (slowMotion) {
                        setClipRect(0, 0, 320, 240);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 320, 45);
                        fillClippedRect(0, 195, 320, 240);
                        drawBytes(textData[messageIndex], 0, 160, 24, 3);
                        drawText("NITRO + 2", 0, 160, 201, 3);
                        // The red dot blinks every 50 ms of frameTime.
                        if (frameTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(304, 16, 10, 10, 0, 360);
                        }
                        iconSprite.sprite = sprites[31];
                        iconSprite.setSequence(38);
                        iconSprite.paint(191, 137);
                        iconSprite.setSequence(2);
                        iconSprite.paint(160, 139);
                        int range = gaugeMax - gaugeMin;
                        int filled;
                        // The gauge fills as slowMotionTimer falls from 1800. Example: a range of 100
                        // at slowMotionTimer 900 gives 50 px past gaugeMin.
                        if ((filled = (1800 - slowMotionTimer) * range / 1800) > 0) {
                            setClipRect(85, 195, gaugeMin + filled, 45);
                            iconSprite.setSequence(4);
                            iconSprite.paint(160, 139);
                        }
                    }
                    if (currentLap > raceLaps || mode == 3 && isChaseOver()) {
                        // race over: show the outcome
                        int won = 0;
                        if (mode == 1) {
                            won = position == 0 ? 1 : 0;
                        } else if (mode == 2) {
                            won = racePoints >= 6 ? 1 : 0;
                        } else if (mode == 0) {
                            won = position <= 2 ? 1 : 0;
                        } else if (mode == 3) {
                            won = Actor.raceData[0][4] <= 0 ? 1 : 0;
                        }
                        // currentLap counts up once per frame from raceLaps + 1 and stops at
                        // raceLaps + 3. The win or loss sound therefore plays exactly once.
                        // Example: with 4 laps, the sound plays when currentLap is 6.
                        if (currentLap == raceLaps + 2) {
                            if (won != 0) {
                                playSound(6, 1);
                            }
                            if (won == 0) {
                                playSound(5, 1);
                            }
                        }
                        if (currentLap < raceLaps + 3) {
                            currentLap++;
                        }
                        resetClip();
                        if (won != 0) {
                            byte rank = position;
                            // Mode 2 ranks by racePoints with the same thresholds as the payout.
                            // Frame 11 + (2 - rank) is 13 for rank 0.
                            if (mode == 2) {
                                if (racePoints >= 10) {
                                    rank = 0;
                                } else if (racePoints >= 8) {
                                    rank = 1;
                                } else if (racePoints >= 6) {
                                    rank = 2;
                                }
                            }
                            if (mode != 3) {
                                rankSprite.setSequence(11 + (2 - rank));
                                rankSprite.paint(160, 123);
                            }
                        }
                        graphics.setColor(0);
                        for (int y = 113; y < 127; y += 2) {
                            fillClippedRect(0, y, 320, 1);
                        }
                        if (won != 0) {
                            drawBytes(textData[48], 0, 160, 118, 3);
                        } else if (mode == 1) {
                            drawBytes(textData[51], 0, 160, 118, 3);
                        } else {
                            drawBytes(textData[49], 0, 160, 118, 3);
                        }
                        if (player.speed == 0) {
                            if (mode == 2) {
                                String message = "";
                                try {
                                    message = racePoints + " " + new String(textData[53], "ISO8859_1");
                                } catch (Exception e) {}
                                drawText(message, 0, 160, 52, 3);
                            } else if (mode == 3) {
                                int textId = 55;
                                if (won != 0) {
                                    textId = 54;
                                }
                                drawBytes(textData[textId], 0, 160, 70, 3);
                                if (won != 0 && frameCounter % 16 < 8) {
                                    drawText("$$ " + formatMoney(raceMoney) + " $$", 0, 160, 92, 3);
                                }
                            }
                        }
                    }
                    if (!wrecked && !slowMotion) {
                        drawRaceHud();
                    }
                    // In state 50 fullRedraw survives the frame, so the confirmation can choose
                    // its default row on its first frame.
                    if (gameState != 50) {
                        fullRedraw = false;
                    }
                }
                if (gameState == 49) {
                    // pause menu
                    if (clearScreenNeeded) {
                        graphics.setClip(0, 0, 320, 240);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 320, 240);
                    }
                    resetClip();
                    for (int line = 0; line < 92; line++) {
                        int y = line + 75;
                        // Blend factor goes from 0 to 252 over 92 lines (91 * 255 / 92).
                        int color = blendColor(7698565, 3356485, line * 255 / 92);
                        graphics.setColor(color);
                        graphics.drawLine(82, y, 238, y);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(81, 74, 158, 93);
                    graphics.drawLine(81, 150, 238, 150);
                    graphics.drawLine(81, 152, 238, 152);
                    graphics.setColor(16777215);
                    graphics.drawRect(80, 73, 160, 95);
                    graphics.drawLine(81, 151, 239, 151);
                    iconSprite.sprite = sprites[31];
                    iconSprite.setSequence(37);
                    iconSprite.paint(91, 166);
                    drawBytes(textData[18], 0, 96, 167, 36);
                    drawRowBox(83, fontMetrics[0][1]);
                    for (int item = 0; item < 5; item++) {
                        byte[] line;
                        switch (item) {
                            case 1:
                                // The soundLevel text (7 to 10) and the vibrationOn text (11 or 12)
                                // are inserted into their lines.
                                line = concatBytes(textData[2 + item], textData[7 + soundLevel]);
                                break;
                            case 2:
                                line = concatBytes(textData[2 + item], textData[11 + (vibrationOn ? 1 : 0)]);
                                break;
                            default:
                                line = textData[2 + item];
                                break;
                        }
                        drawBytes(line, 0, 160, 83 + fontMetrics[0][1] * item, 3);
                    }
                    int choice;
                    if ((choice = handleMenuInput(5, 1)) <= 0
                            && (~keyState & prevKeyState & 0x804) == 0
                            && (~keyState & prevKeyState & 0x2008) == 0) {
                        // Backing out resumes the saved state and forces a full redraw through
                        // fullRedraw.
                        if (choice < 0) {
                            gameState = resumeState;
                            fullRedraw = true;
                        }
                        break;
                    }
                    // Rows 1 and 2 change on confirm or on either side mask. Rows 3 and 4 need a
                    // confirm, and they store the row in cursor for state 50.
                    switch (selectedIndex) {
                        case 0:
                            if (choice > 0) {
                                gameState = resumeState;
                                fullRedraw = true;
                            }
                            break screens;
                        case 1: {
                            if ((~keyState & prevKeyState & 0x804) != 0) {
                                soundLevel = soundLevel == 0 ? 3 : soundLevel - 1;
                            } else {
                                soundLevel = soundLevel == 3 ? 0 : soundLevel + 1;
                            }
                            stopAllSounds();
                            persistData(true);
                            break screens;
                        }
                        case 2: {
                            vibrationOn = !vibrationOn;
                            if (vibrationOn) {
                                Display.getDisplay(GloftASP2.instance).vibrate(400);
                            }
                            persistData(true);
                            break screens;
                        }
                        case 3:
                        case 4:
                            if (choice > 0) {
                                cursor = selectedIndex;
                                selectedIndex = 0;
                                gameState = 50;
                                fullRedraw = true;
                            }
                            break screens;
                        default:
                            break screens;
                    }
                }
                if (gameState == 50) {
                    // confirmation for restarting or quitting the race
                    if (fullRedraw) {
                        fullRedraw = false;
                        if (cursor == 3) {
                            selectedIndex = 1;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    resetClip();
                    for (int line = 0; line < 65; line++) {
                        int y = line + 88;
                        int color = blendColor(7698565, 3356485, line * 255 / 65);
                        graphics.setColor(color);
                        graphics.drawLine(82, y, 238, y);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(81, 87, 158, 66);
                    graphics.drawLine(81, 139, 238, 139);
                    graphics.drawLine(81, 141, 238, 141);
                    graphics.setColor(16777215);
                    graphics.drawRect(80, 86, 160, 68);
                    graphics.drawLine(81, 140, 239, 140);
                    iconSprite.sprite = sprites[31];
                    iconSprite.setSequence(37);
                    iconSprite.paint(90, 153);
                    drawBytes(textData[18], 0, 95, 154, 36);
                    drawRowBoxAlt(112, fontMetrics[0][1]);
                    drawBytes(textData[13], 0, 160, 96, 3);
                    for (int item = 0; item < 2; item++) {
                        int textId;
                        if (cursor == 3) {
                            textId = 15 - item;
                        } else {
                            textId = 14 + item;
                        }
                        drawBytes(textData[textId], 0, 160, 112 + fontMetrics[0][1] * item, 3);
                    }
                    if (handleMenuInput(2, 1) > 0) {
                        // From cursor 3 the first row leaves through state 46 with racePaid
                        // false, so the reload ends on the main menu. From cursor 4 the second row
                        // sets the state to -1.
                        if (cursor == 3) {
                            if (selectedIndex == 0) {
                                // resumeState is the state to resume in; it is set whenever the
                                // race is left or paused.
                                resumeState = gameState;
                                gameState = 46;
                                racePaid = false;
                            } else {
                                gameState = 49;
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 1) {
                            gameState = -1;
                        } else {
                            gameState = 49;
                            selectedIndex = 0;
                        }
                    }
                    break;
                }
                // A release of the 0x500000 mask pauses. The current state is kept in resumeState
                // so backing out of the pause menu resumes it.
                if ((~keyState & prevKeyState & 0x500000) != 0) {
                    resumeState = gameState;
                    gameState = 49;
                    selectedIndex = 0;
                }
                break;
            }
            case 53:
                updateMoreGames();
                break;
            case 55:
                loadMoreGames();
                gameState = 53;
                break;
            default:
                break;
        }
        // fullRedraw carries into the next frame only in the race states 47, 48 and 50, which
        // use it to redraw the whole scene once.
        if (gameState != 47 && gameState != 50 && gameState != 48) {
            fullRedraw = false;
        }
        // clearScreenNeeded is only kept while the pause menu stays open.
        if (gameState != 49) {
            clearScreenNeeded = false;
        }
    }

   public Renderer() {
      // paint returns at once while this is set.
      initializing = true;
      Actor.raceData = null;
      clearKeys();
      gameState = 0;
      isPaused = false;
      spriteFrames = new Image[112][4];
      spriteData = new byte[112][];
      sprites = new Sprite2[42];
      fontSprite = new Sprite();
      iconSprite = new Sprite();
      roadSignSprite = new Sprite();
      rankSprite = new Sprite();
      countdownSprite = new Sprite();
      alertPainter = new Sprite();
      hudSprite = new Sprite();
      carSettings = new int[12];
      menuStates = new int[8];
      menuSelections = new int[8];
      labels = new String[4];
      raceResults = new int[28];
      ownedUpgrades = new int[10];
      newUpgrades = new int[10];
      fittedUpgrades = new int[10];
      // Defaults until a saved record is read: the levels reached with a score of 0, and level 0
      // of each of the 8 parts owned and fitted on every car.
      useMetric = true;
      soundLevel = 1;
      vibrationOn = true;
      money = 0;
      modesOpen = 2;
      tracksOpen = 2;
      carsOpen = 3;
      for(int car = 0; car < 10; ++car) {
         ownedUpgrades[car] = 0x11111111;
         fittedUpgrades[car] = 0x11111111;
      }

      loadFont();
      buildSineTable();
      new SoundPlayer();
      initializing = false;
      random = new Random(System.currentTimeMillis());
   }

   public final void showNotify() {
      // The frame loop stopped while hidden; it restarts here with a full redraw.
      if(isPaused) {
         isPaused = false;
         fullRedraw = true;
         run();
      }
   }

   public final void hideNotify() {
      onPause();
   }

   public final void onResume() {
      if(isPaused) {
         clearKeys();
         setFullScreenMode(true);
      }

      showNotify();
   }

   public static final void onPause() {
      // A running race is left in its pause menu.
      if(gameState == 47 || gameState == 48) {
         resumeState = gameState;
         gameState = 49;
         selectedIndex = 0;
      }

      isPaused = true;
      clearKeys();
      stopAllSounds();
   }

   public final void run() {
      if(!isPaused) {
         // gameState -1 is the exit chosen in the menus.
         if(gameState == -1) {
            GloftASP2.instance.destroyApp(true);
            return;
         }

         // Frames are counted as 40 ms each, as a phone paints them; MicroEmulator paints as
         // often as it is asked, so the rest of the 40 ms is waited out here.
         long wait = frameTime + 40 - System.currentTimeMillis();
         if(wait > 0) {
            try {
               Thread.sleep(wait);
            } catch (InterruptedException ex) {
               ;
            }
         }

         repaint();
         // Runs again after the repaint, which forms the frame loop.
         Display.getDisplay(GloftASP2.instance).callSerially(this);
      }
   }

   public final void paint(Graphics g) {
      if(initializing || isPaused) {
         return;
      }

      graphics = g;
      // paint gets its graphics untranslated, so the current view offset is applied again.
      graphics.translate(viewOffsetX, viewOffsetY);
      updateGame();
   }

   public static final void closeResource() {
      if(pakName != null) {
         try {
            if(dataStream != null) {
               dataStream.close();
               dataStream = null;
            }
         } catch (Exception ex) {
            ;
         }

         streamPos = -1;
         pakName = null;
         System.gc();
      }
   }

   // A pak starts with a 16-bit entry count, then one 32-bit offset per entry, counted from the end
   // of this table. All values are little-endian.
   public static final boolean openResource(String name) {
      // The same name object with its stream still open is kept.
      if(name == pakName && streamPos != -1) {
         return true;
      }

      closeResource();
      if(buffer == null) {
         buffer = new byte[1024];
      }

      pakName = name;
      try {
         dataStream = Renderer.class.getResourceAsStream(name);
         entryCount = dataStream.read() & 0xFF | (dataStream.read() & 0xFF) << 8;
         pakHeaderSize = 2 + (entryCount << 2);
         offsets = new int[entryCount];
         entrySizes = new int[entryCount];
         for(int i = 0; i < entryCount; ++i) {
            offsets[i] = dataStream.read() & 0xFF | (dataStream.read() & 0xFF) << 8 | (dataStream.read() & 0xFF) << 16 | (dataStream.read() & 0xFF) << 24;
            // Each size is the gap to the next offset, so the last entry's size stays 0.
            if(i != 0) {
               entrySizes[i - 1] = offsets[i] - offsets[i - 1];
            }
         }

         // streamPos counts the bytes read from the stream from here on.
         streamPos = pakHeaderSize;
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public static final void seekTo(int entry) {
      if(entry < 0 || entry >= entryCount) {
         return;
      }

      int start = offsets[entry] + pakHeaderSize;
      try {
         if(start >= streamPos) {
            skipBytes(start - streamPos);
            return;
         }

         // Backwards: the stream is opened again and read up to the entry.
         if(dataStream != null) {
            dataStream.close();
         }

         dataStream = Renderer.class.getResourceAsStream(pakName);
         streamPos = 0;
         skipBytes(start);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public static final int readBytes(byte[] data, int length) {
      return readBytesAt(data, 0, length);
   }

   public static final int readBytesAt(byte[] data, int offset, int length) {
      int read = 0;
      try {
         // A stream may return fewer bytes than asked, so reading goes on to the end of the range.
         int got;
         while(read < length && (got = dataStream.read(data, offset + read, length - read)) > 0) {
            read += got;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      streamPos += length;
      return read;
   }

   public static final int readUnsignedByte() {
      return readByte() & 0xFF;
   }

   // The raw byte, -1 at the end of the stream.
   public static final int readByte() {
      try {
         ++streamPos;
         return dataStream.read();
      } catch (Exception ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   public static final int readUnsignedShort() {
      return readUnsignedByte() | readUnsignedByte() << 8;
   }

   public static final short readShort() {
      return (short)readUnsignedShort();
   }

   public static final void skipBytes(int length) {
      while(length > 0) {
         int step = length > 1024 ? 1024 : length;
         readBytesAt(buffer, 0, step);
         length -= step;
      }
   }

   public static final void playSound(int sound, int loops) {
      SoundPlayer.requestSound(sound, loops);
   }

   public static final boolean isAnyPlaying() {
      return SoundPlayer.isPlaying();
   }

   public static final boolean isSoundPlaying(int sound) {
      return SoundPlayer.isSoundActive(sound);
   }

   public static final void stopAllSounds() {
      SoundPlayer.stopSound();
   }

   public static final void stopSound(int sound) {
      if(SoundPlayer.isSoundActive(sound)) {
         SoundPlayer.stopSound();
      }
   }

   // Reads the sounds of BGM.pak on the game thread, between loading steps, so SoundPlayer's
   // thread plays them without opening the pack the loading steps read from.
   public static final void loadAllSounds(int count) {
      openResource("/BGM.pak");
      SoundPlayer.soundData = new byte[19][];
      for(int i = 0; i < 19; ++i) {
         seekTo(i);
         SoundPlayer.soundData[i] = new byte[entrySizes[i]];
         readBytes(SoundPlayer.soundData[i], entrySizes[i]);
      }

      closeResource();
   }

   // SoundPlayer makes a sound's player when it plays it, so there is no player to prefetch.
   public static final void prefetchSound(int sound) {
   }

   public static final int randomInt(int min, int max) {
      // min to max - 1, or max when both are equal.
      if(max != min) {
         randomValue = random.nextInt();
         if(randomValue < 0) {
            randomValue = -randomValue;
         }

         return min + randomValue % (max - min);
      }

      return max;
   }

   // Clip rectangles are given in screen coordinates; the view offset is taken out.
   public static final void setClipRect(int x, int y, int width, int height) {
      graphics.setClip(x - viewOffsetX, y - viewOffsetY, width, height);
   }

   // The play area between the two HUD bands.
   public static final void resetClip() {
      setClipRect(0, 44, 320, 172);
   }

   public static final void addClipRect(int x, int y, int width, int height) {
      graphics.clipRect(x - viewOffsetX, y - viewOffsetY, width, height);
   }

   public static final void setViewOffset(int x, int y) {
      // The old offset is taken back first, so offsets do not add up.
      graphics.translate(-viewOffsetX, -viewOffsetY);
      viewOffsetX = (byte)x;
      viewOffsetY = (byte)y;
      graphics.translate(viewOffsetX, viewOffsetY);
   }

   // Shakes the view while shakeMode is set: shakeDuration is the length in ms, shakeTime the time
   // passed, shakePhaseX and shakePhaseY the start phases; the low and high 3 bits of shakeMode
   // pick the rows of shakeTable for x and y.
   public static final void updateViewShake(int step) {
      if(oddFrame || wrecked || shakeMode == 0) {
         return;
      }

      if(shakeTime > shakeDuration) {
         shakeMode = 0;
         return;
      }

      int progress = (shakeTime << 8) / 1000;
      int rowX = shakeMode & 7;
      int rowY = (shakeMode & 0x38) >> 3;
      int fade = (shakeDuration - 1 - shakeTime << 10) / shakeDuration;
      shakeOffsetX = (byte)(sinLookup(progress * shakeTable[rowX * 2 + 1] + shakePhaseX & 0xFF) * (shakeTable[rowX * 2] * fade >> 10) >> 12);
      shakeOffsetY = (byte)(sinLookup(progress * shakeTable[rowY * 2 + 1] + shakePhaseY & 0xFF) * (shakeTable[rowY * 2] * fade >> 10) >> 12);
      setViewOffset(shakeOffsetX, shakeOffsetY);
      if(gameState == 47) {
         resetClip();
      }

      shakeTime += step;
   }

   // Draws text in font 0..2 with fontSprite, whose data must be that font's sprite set. Anchor
   // bits as in Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER; otherwise top left.
   public static final void drawBytes(byte[] text, int font, int x, int y, int anchor) {
      short[] glyphs = glyphIndices[font];
      short[] metrics = fontMetrics[font];
      int height = metrics[1];
      int width = 0;
      int startX = x;
      int startY = y;
      fontSprite.setSequence(0);
      // The first line's width and the height of all lines.
      for(int i = 0; i < text.length; ++i) {
         int ch = text[i] & 0xFF;
         if(ch < glyphs.length) {
            if(ch == 10) {
               height += metrics[1];
            } else if(height == metrics[1]) {
               width += glyphWidth(glyphs, metrics, ch);
            }
         }
      }

      if((anchor & 8) != 0) {
         startX -= width - 1;
      } else if((anchor & 1) != 0) {
         startX -= width >> 1;
      }

      if((anchor & 32) != 0) {
         startY -= height;
      } else if((anchor & 2) != 0) {
         startY -= height >> 1;
      }

      for(int i = 0; i < text.length; ++i) {
         int ch = text[i] & 0xFF;
         if(ch >= glyphs.length) {
            ch = 32;
         }

         if(ch == 10) {
            // Each line is aligned on its own width.
            startX = x;
            int lineWidth = 0;
            for(int j = i + 1; j < text.length && text[j] != 10; ++j) {
               if((text[j] & 0xFF) < glyphs.length) {
                  lineWidth += glyphWidth(glyphs, metrics, text[j] & 0xFF);
               }
            }

            if((anchor & 8) != 0) {
               startX -= lineWidth - 1;
            } else if((anchor & 1) != 0) {
               startX -= lineWidth >> 1;
            }

            startY += metrics[1];
         } else if(glyphs[ch] < 0) {
            startX += metrics[2];
         } else {
            fontSprite.measureFrame(glyphs[ch]);
            fontSprite.paint(startX, startY);
            startX += metrics[0] + fontSprite.frameWidth;
         }
      }
   }

   // A space or a code without glyph is metrics[2] wide; a glyph is its frame plus metrics[0].
   private static int glyphWidth(short[] glyphs, short[] metrics, int ch) {
      if(ch == 32 || glyphs[ch] < 0) {
         return metrics[2];
      }

      fontSprite.measureFrame(glyphs[ch]);
      return metrics[0] + fontSprite.frameWidth;
   }

   public static final void drawText(String text, int font, int x, int y, int anchor) {
      drawBytes(toBytes(text), font, x, y, anchor);
   }

   // Keeps the low 8 bits of each char, the ISO-8859-1 code of the text packs.
   private static byte[] toBytes(String text) {
      byte[] bytes = new byte[text.length()];
      for(int i = 0; i < bytes.length; ++i) {
         bytes[i] = (byte)text.charAt(i);
      }

      return bytes;
   }

   // Breaks text into lines at most maxWidth wide and keeps at most maxHeight / line height lines.
   public static final byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
      short[] glyphs = glyphIndices[font];
      short[] metrics = fontMetrics[font];
      fontSprite.setSequence(0);
      int maxLines = maxHeight / metrics[1];
      byte[] out = new byte[text.length * 2 + 1];
      int outLength = 0;
      int lineWidth = 0;
      int lines = 0;
      int i = 0;
      while(i < text.length) {
         // One word with the spaces before it.
         int start = i;
         int width = 0;
         while(i < text.length && text[i] == 32) {
            width += metrics[2];
            ++i;
         }

         while(i < text.length && text[i] != 32 && text[i] != 10) {
            if((text[i] & 0xFF) < glyphs.length) {
               width += glyphWidth(glyphs, metrics, text[i] & 0xFF);
            }

            ++i;
         }

         if(lineWidth > 0 && lineWidth + width > maxWidth) {
            // The word opens the next line without its spaces.
            if(++lines == maxLines) {
               break;
            }

            out[outLength++] = 10;
            lineWidth = 0;
            while(start < i && text[start] == 32) {
               width -= metrics[2];
               ++start;
            }
         }

         while(start < i) {
            out[outLength++] = text[start++];
         }

         lineWidth += width;
         if(i < text.length && text[i] == 10) {
            if(++lines == maxLines) {
               break;
            }

            out[outLength++] = 10;
            lineWidth = 0;
            ++i;
         }
      }

      byte[] result = new byte[outLength];
      System.arraycopy(out, 0, result, 0, outLength);
      return result;
   }

   public static final Image createTextImage(String text, int font, int anchor) {
      return renderTextImage(toBytes(text), font, anchor);
   }

   // An image of the text, 1 px wider and taller than it, with a transparent background; null
   // when the text has no width.
   public static final Image renderTextImage(byte[] text, int font, int anchor) {
      short[] glyphs = glyphIndices[font];
      short[] metrics = fontMetrics[font];
      fontSprite.setSequence(0);
      int height = metrics[1];
      int lineWidth = 0;
      int width = 0;
      for(int i = 0; i < text.length; ++i) {
         int ch = text[i] & 0xFF;
         if(ch < glyphs.length) {
            if(ch == 10) {
               height += metrics[1];
               lineWidth = 0;
            } else {
               lineWidth += glyphWidth(glyphs, metrics, ch);
            }

            width = Math.max(width, lineWidth);
         }
      }

      if(width <= 0) {
         return null;
      }

      ++width;
      ++height;
      int x = 0;
      int y = 0;
      if((anchor & 8) != 0) {
         x = width;
      } else if((anchor & 1) != 0) {
         x = width >> 1;
      }

      if((anchor & 32) != 0) {
         y = height;
      } else if((anchor & 2) != 0) {
         y = height >> 1;
      }

      Graphics screen = graphics;
      int key = displayColor();
      Image image = Image.createImage(width, height);
      graphics = image.getGraphics();
      graphics.setColor(16711935);
      fillClippedRect(0, 0, width, height);
      drawBytes(text, font, x, y, anchor);
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      graphics = screen;
      // The magenta background becomes transparent.
      for(int i = 0; i < pixels.length; ++i) {
         if((pixels[i] & 16777215) == key) {
            pixels[i] = 16777215;
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   // Writes value right-aligned into the 10-byte digitBuffer, blank-padded, with unit cells at the
   // end: count 2 gives " $" and count 4 the speed unit.
   public static final void drawDigits(int value, int font, int x, int y, int anchor, int count) {
      for(int i = 0; i < digitBuffer.length - count; ++i) {
         if(value > 0) {
            digitBuffer[digitBuffer.length - count - i - 1] = (byte)(48 + value % 10);
         } else {
            digitBuffer[digitBuffer.length - count - i - 1] = (byte)(i == 0 ? 48 : 32);
         }

         value /= 10;
      }

      String unit = count == 2 ? " $" : count == 4 ? (useMetric ? "KM/H" : " MPH") : "";
      for(int i = 0; i < unit.length(); ++i) {
         digitBuffer[digitBuffer.length - count + i] = (byte)unit.charAt(i);
      }

      drawBytes(digitBuffer, font, x, y, anchor);
   }

   public static final void drawNumber(int value, int font, int x, int y, int anchor) {
      drawDigits(value, font, x, y, anchor, 0);
   }

   // The speed shown: 2560 internal units make 36 km/h or 22 mph.
   public static final int formatSpeed(int speed) {
      if(speed == 0) {
         return 0;
      }

      return useMetric ? (speed * 36 + 18) / 2560 : (speed * 22 + 11) / 2560;
   }

   // A space before the last three digits: 25000 gives "25 000".
   public static final String formatMoney(int value) {
      String text = "" + value;
      if(text.length() > 3) {
         text = text.substring(0, text.length() - 3) + " " + text.substring(text.length() - 3);
      }

      return text;
   }

   // Saves or loads the settings and the progress; false when there is no record or it fails.
   public static final boolean persistData(boolean save) {
      try {
         RecordStore store = RecordStore.openRecordStore("settings320", true);
         if(save) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(useMetric);
            out.writeByte(soundLevel);
            out.writeBoolean(vibrationOn);
            out.writeByte(languageIndex);
            out.writeInt(money);
            out.writeByte(carsOpen);
            out.writeByte(tracksOpen);
            out.writeByte(modesOpen);
            out.writeInt(newCars);
            out.writeInt(newModes);
            out.writeInt(newTracks);
            for(int car = 0; car < 10; ++car) {
               out.writeInt(ownedUpgrades[car]);
               out.writeInt(newUpgrades[car]);
               out.writeInt(fittedUpgrades[car]);
            }

            byte[] data = bytes.toByteArray();
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } else {
            if(store.getNumRecords() == 0) {
               store.closeRecordStore();
               return false;
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            useMetric = in.readBoolean();
            soundLevel = in.readByte();
            vibrationOn = in.readBoolean();
            languageIndex = in.readByte();
            money = in.readInt();
            carsOpen = in.readByte();
            tracksOpen = in.readByte();
            modesOpen = in.readByte();
            newCars = in.readInt();
            newModes = in.readInt();
            newTracks = in.readInt();
            for(int car = 0; car < 10; ++car) {
               ownedUpgrades[car] = in.readInt();
               newUpgrades[car] = in.readInt();
               fittedUpgrades[car] = in.readInt();
            }

            setLocale(languageCodes[languageIndex]);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public static final void saveProgress() {
      persistData(true);
   }

   // Gives the 12 speed lines a direction 0..255 and a length 0..49.
   public static final void resetRaceState() {
      // Objects are spawned from segment 0 again.
      spawnSegment = 0;
      for(int line = 0; line < 12; ++line) {
         speedLines[line][0] = randomInt(0, 256);
         speedLines[line][1] = randomInt(0, 50);
      }
   }

   // Speed lines move outwards with time; a line past length 50 starts again in a new direction.
   public static final void updateSpeedLines(int step) {
      for(int line = 0; line < 12; ++line) {
         speedLines[line][1] += step >> 3;
         if(speedLines[line][1] >= 50) {
            speedLines[line][0] = randomInt(0, 256);
            speedLines[line][1] = 0;
         }
      }
   }

   // Ends the speed lines drawn in the narrowed clip.
   public static final void finishSpeedLines() {
      resetClip();
   }

   // Spawns the track objects of the segments that have reached the nearest road row; each pass
   // through segment 0 is one more lap in currentLap.
   public static final void updateTraffic() {
      while(rowSegments[0] >= spawnSegment && rowSegments[0] - spawnSegment < trackLength / 2 || spawnSegment - rowSegments[0] > trackLength / 2) {
         if(spawnSegment == 0 && currentLap <= raceLaps) {
            ++currentLap;
            // The lap is shown for 3000 ms.
            lapBannerTimer = 3000;
         }

         short flag = segmentFlags[spawnSegment];
         // Flags 0x6xxx place an object; on the last lap none in the final 50 segments.
         if((flag & 0xF000) == 0x6000 && (currentLap != raceLaps || spawnSegment + 50 < trackLength)) {
            int objIndex = flag & 0x7FF;
            int type = entityTypeIds[objIndex] & 0xFF;
            // Objects of aux kinds 1 and 4 are skipped at random, fewer on later laps.
            boolean skip = (objectAuxRows[type][2] == 4 || objectAuxRows[type][2] == 1) && currentLap != raceLaps && randomInt(0, 5) >= currentLap;
            for(int j = 0; !skip && j < activeEntities.length; ++j) {
               if(!activeEntities[j].active) {
                  activeEntities[j].active = true;
                  activeEntities[j].segment = spawnSegment;
                  activeEntities[j].depth = 0;
                  activeEntities[j].speed = 0;
                  activeEntities[j].lateral = entityOffsets[objIndex];
                  activeEntities[j].attachAnimation(5 + type);
                  activeEntities[j].state = objectAuxRows[type][2];
                  break;
               }
            }
         } else if((flag & 0xF000) == 0x7000 && currentLap == 2 && carSettings[2] != 3 && carSettings[2] != 1) {
            triggerEvent(8);
         }

         if(++spawnSegment == trackLength) {
            spawnSegment = 0;
         }
      }

      if((segmentFlags[rowSegments[10]] & 0xF000) == 0x7000 && currentLap == 2 && carSettings[2] != 3 && carSettings[2] != 1) {
         triggerEvent(7);
      }
   }

   // Turns the mutable image grey, a few rows at a time through pixelBuffer.
   public static final void greySnapshot(Image image) {
      Graphics g = image.getGraphics();
      int width = image.getWidth();
      int height = image.getHeight();
      int rows = pixelBuffer.length / width;
      for(int top = 0; top < height; top += rows) {
         int count = Math.min(rows, height - top);
         image.getRGB(pixelBuffer, 0, width, 0, top, width, count);
         for(int i = 0; i < count * width; ++i) {
            int grey = ((pixelBuffer[i] & 0xFF) + (pixelBuffer[i] >> 8 & 0xFF) + (pixelBuffer[i] >> 16 & 0xFF)) / 3;
            pixelBuffer[i] = grey + (grey << 8) + (grey << 16);
         }

         g.drawRGB(pixelBuffer, 0, width, 0, top, width, count, false);
      }
   }

   // A 100 px bar centred on x, filled in red in proportion to value / max.
   public static final void drawProgressBar(int x, int y, int value, int max) {
      x -= 50;
      --y;
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 101, 3);
      graphics.setColor(4737096);
      fillClippedRect(x, y, 100, 2);
      if(value > 0) {
         graphics.setColor(16711680);
         fillClippedRect(x, y, value * 100 / max, 2);
      }
   }

   // Draws a strip of the image starting srcX + x into it, wrapping round its right edge.
   public static final void drawImageSlice(Image image, int srcX, int srcY, int x, int y, int width, int height) {
      int imageWidth = image.getWidth();
      while(width < 0) {
         width += imageWidth;
      }

      int start = (srcX + x) % imageWidth;
      int first = Math.min(width, imageWidth - start);
      height = Math.min(height, image.getHeight() - srcY);
      drawClippedRegion(image, start, srcY, first, height, 0, x, y, 20);
      if(first != width) {
         drawClippedRegion(image, 0, srcY, width - first, height, 0, x + first, y, 20);
      }
   }

   // The race ends once the laps are done, or in mode 3 when the chased car has no energy left and
   // no message is shown.
   public static final boolean isChaseOver() {
      return currentLap > raceLaps || Actor.raceData[0][4] <= 0 && messageIndex == 18;
   }

   // Pays for a race event, caps the bar and the nitro count, and shows the event's message
   // (textData[event + 18]) unless a newer one is up.
   public static final void triggerEvent(int event) {
      int mode = carSettings[2];
      switch(event) {
      case 1:
         // Rate events collect the frame time and pay once per full second.
         event1Time += frameMs;
         if(event1Time > 1000) {
            event1Time -= 1000;
            payEvent(false, 25, 2, 3, 13, 12);
         }
         break;
      case 2:
         event2Time += frameMs;
         if(event2Time > 1000) {
            event2Time -= 1000;
            payEvent(false, 50, 3, 4, 15, 14);
         }
         break;
      case 3:
         payEvent(false, 10, 2, 1, 17, -1);
         break;
      case 4:
         if(player.speed > 0) {
            eventTimer += frameMs;
            if(eventTimer > 1000) {
               eventTimer -= 1000;
               payEvent(true, 10, 2, 2, 16, -1);
            }
         }
         break;
      case 5:
         if(player.speed > 0) {
            event5Time += frameMs;
            if(event5Time > 1000) {
               event5Time -= 1000;
               payEvent(true, 5, 1, 1, 16, -1);
            }
         }
         break;
      case 6:
         if(player.speed > 14222) {
            payEvent(false, 50, 3, (player.speed - 14222) / 256, 17, -1);
         }
         break;
      case 8:
         // A jump: the payout grows with the speed, and the frame is kept as the popup snapshot.
         if(mode != 3 && player.speed > 10667) {
            jumpMoney = (short)(((player.speed - 10667) >> 8) * 10 + 50);
            payEvent(true, jumpMoney, 5, 2, 19, -1);
            playSound(18, 1);
            takeSnapshot = true;
            snapshotTimer = 4000;
         }
         break;
      case 9:
         payEvent(true, 100, 2, 4, 11, 10);
         break;
      case 10:
      case 25:
         payEvent(true, 50, 5, 4, 9, 8);
         break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 27:
         // Event 27 pays the negative amount and then counts as 14.
         if(event == 27) {
            event = 14;
            payEvent(true, -250, 5, 15, 7, 6);
         } else {
            payEvent(true, 250, 5, 15, 7, 6);
         }
         break;
      case 15:
      case 16:
         payEvent(true, 250, 5, 6, 7, 6);
         break;
      case 18:
      case 19:
      case 24:
         payEvent(true, event == 24 ? -2000 : 2000, 15, 200, 5, 4);
         break;
      case 20:
      case 21:
         payEvent(true, 3000, 20, 200, 1, 0);
         break;
      case 22:
         payEvent(true, 250, 5, 6, 3, 2);
         break;
      case 23:
         payEvent(true, 2000, 15, 200, 1, 0);
         break;
      case 26:
         if(currentLap >= 2) {
            return;
         }
         break;
      default:
         break;
      }

      // The bar holds 0..500; every 100 of nitroProgress is one more nitro, at most 8.
      if(meter > 500) {
         meter = 500;
      }

      if(nitroCount >= 8) {
         nitroProgress = 0;
         nitroCount = 8;
      } else if(nitroProgress >= 100) {
         nitroCount += nitroProgress / 100;
         nitroProgress = 0;
         if(nitroCount > 8) {
            nitroCount = 8;
         }
      }

      // Events 1 to 5 replace a message only after it has been gone for 3000 ms.
      if(event >= 1 && (messageTimer <= 0 || event + 18 > messageIndex || slowMotion) && (event > 5 || messageTimer <= -3000)) {
         messageIndex = event + 18;
         messageTimer = 1000;
      }
   }

   // The top band of the race HUD: the message while it lasts and the race money.
   public static final void drawTopBand() {
      setClipRect(0, 0, 320, 44);
      graphics.setColor(skyColor);
      fillClippedRect(0, 30, 320, 14);
      if(messageTimer > 0 && messageIndex >= 19) {
         drawBytes(textData[messageIndex], 0, 160, 31, 17);
      }

      fillClippedRect(220, 0, 100, 14);
      drawDigits(raceMoney, 0, 318, 1, 24, 2);
   }

   // Shows the title image.
   public static final void drawTitle(int x, int y) {
      drawImage(spriteFrames[1][0], x, y, 17);
   }

   // Draws a left-anchored label; one wider than the room between x and 320 - x scrolls to and fro,
   // with its own step counter per slot.
   public static final void drawScrollingImage(Image image, int x, int y, int anchor, int slot) {
      int over = image.getWidth() - (320 - 2 * x);
      if(over <= 0 || labelScrollSteps == null) {
         drawImage(image, x, y, anchor);
         return;
      }

      int step = labelScrollSteps[slot]++ % (2 * over);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x - viewOffsetX, 0, 320 - 2 * x, 240);
      drawImage(image, x - (step < over ? step : 2 * over - step), y, anchor);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // Starts the label of a drawScrollingImage slot at its left end.
   public static final void resetImageScroll(int slot) {
      if(labelScrollSteps == null) {
         labelScrollSteps = new int[5];
      }

      labelScrollSteps[slot] = 0;
   }

   // Redraws the screen behind a loading that starts again: the splash while it is loaded,
   // otherwise the loading text.
   public static final void drawLoadingBackground() {
      if(spriteFrames[0][0] != null) {
         drawImage(spriteFrames[0][0], 160, 120, 3);
      } else if(textData != null && sprites[0] != null) {
         fontSprite.sprite = sprites[0];
         fontSprite.style = 0;
         drawBytes(textData[0], 0, 160, 120, 17);
      }
   }

   // The result view shows the scene alone: no bonus popup and no slow motion.
   public static final void setupResultView() {
      snapshotTimer = 0;
      slowMotionTimer = 0;
      slowMotion = false;
   }

   // Projects the 20 road rows ahead of the camera: per row its segment, position and direction
   // steps (rowSegments..rowStepY) and the screen ends of its road slice (sliceX1..sliceW2). Angles
   // run 1440 to the turn; a straight road heads at 360.
   public static final void projectRoadRows() {
      int segment = cameraSegment;
      int headingAngle = trackCurve[segment] * (1000 - cameraSegmentOffset) / 1000 + 360;
      if(takeSnapshot) {
         headingAngle -= 40;
      }

      headingAngle = (headingAngle % 1440 + 1440) % 1440;
      int slopeAngle = ((trackHeight[segment] - currentHeight) % 1440 + 1440) % 1440;
      int x = -cameraX;
      int z = -cameraSegmentOffset;
      int y = -cameraHeight;
      firstRowSegment = segment;
      rowCount = 0;
      // The highest screen row the road reaches; the ground and the backdrop meet there.
      horizonLimit = 216;
      for(int row = 0; row < 20; ++row) {
         rowActorCounts[row] = 0;
         int stepX = sin1440(headingAngle + 360) * 1000 >> 12;
         int stepZ = (sin1440(headingAngle) * sin1440(slopeAngle + 360) >> 12) * 1000 >> 12;
         int stepY = sin1440(slopeAngle) * 1000 >> 12;
         int nearZ = z;
         int farZ = z + stepZ;
         int nearX = x - roadHalfWidth;
         int farX = nearX + stepX;
         int nearY = y;
         int farY = y + stepY;
         // Rows whose far end lies before nearClip keep their old slice; a near end before it is
         // moved onto it.
         if(farZ >= nearClip) {
            if(nearZ < nearClip) {
               nearX += (farX - nearX) * (nearClip - nearZ) / (farZ - nearZ);
               nearY += (farY - nearY) * (nearClip - nearZ) / (farZ - nearZ);
               nearZ = nearClip;
            }

            int scale = (focalLength << 16) / nearZ;
            int farScale = (focalLength << 16) / farZ;
            sliceX1[row] = 160 + (nearX * scale >> 16);
            sliceY1[row] = horizonY - (nearY * scale >> 16);
            sliceW1[row] = (roadHalfWidth << 1) * scale >> 16;
            sliceX2[row] = 160 + (farX * farScale >> 16);
            sliceY2[row] = horizonY - (farY * farScale >> 16);
            sliceW2[row] = (roadHalfWidth << 1) * farScale >> 16;
            if(lineStep == 2) {
               sliceY1[row] = sliceY1[row] + 1 & -2;
               sliceY2[row] = sliceY2[row] + 1 & -2;
            }

            horizonLimit = Math.min(horizonLimit, sliceY2[row]);
         }

         rowSegments[row] = segment;
         rowX[row] = x;
         rowZ[row] = z;
         rowY[row] = y;
         rowStepX[row] = stepX;
         rowStepZ[row] = stepZ;
         rowStepY[row] = stepY;
         ++rowCount;
         if(++segment >= trackLength) {
            segment = 0;
         }

         x += stepX;
         z += stepZ;
         y += stepY;
         headingAngle = ((headingAngle + trackCurve[segment]) % 1440 + 1440) % 1440;
         slopeAngle = ((trackHeight[segment] - currentHeight) % 1440 + 1440) % 1440;
      }
   }

   // Sine of an angle of 0..1799 in 1440 steps to the turn, scaled by 4096.
   private static int sin1440(int angle) {
      return sineTable[angle * 2048 / 1440] << 1;
   }

   // Renders the frames of the sequences seqs of sprite set group into slot: every frame becomes
   // limit images, from full size down to 1 / limit, in scaledFrames[slot][frame], with its size
   // and the position of its origin in frameWidths, frameHeights, frameOffsetX, frameOffsetY and
   // frameRects; sequenceStarts[slot] holds the first frame of each sequence. Parts take their
   // images from spriteFrames, or from entry when their own is not loaded; variant is the colour
   // already extracted into entry.
   public static final void loadSprite(int slot, int group, int entry, int[] seqs, int variant, int limit) {
      Sprite2 set = sprites[group];
      int total = 0;
      for(int i = 0; i < seqs.length; ++i) {
         total += (set.sequenceOffsets[seqs[i] + 1] & 0xFFFF) - (set.sequenceOffsets[seqs[i]] & 0xFFFF);
      }

      scaledFrames[slot] = new Image[total][];
      frameWidths[slot] = new int[total];
      frameHeights[slot] = new int[total];
      frameOffsetX[slot] = new int[total];
      frameOffsetY[slot] = new int[total];
      sequenceStarts[slot] = new int[seqs.length];
      frameRects[slot] = new int[total][];
      int index = 0;
      for(int i = 0; i < seqs.length; ++i) {
         sequenceStarts[slot][i] = index;
         for(int frame = set.sequenceOffsets[seqs[i]] & 0xFFFF; frame < (set.sequenceOffsets[seqs[i] + 1] & 0xFFFF); ++frame) {
            Image image = renderFrame(set, frame, entry);
            int width = image.getWidth();
            int height = image.getHeight();
            frameWidths[slot][index] = width;
            frameHeights[slot][index] = height;
            frameOffsetX[slot][index] = partLeft;
            frameOffsetY[slot][index] = partTop;
            frameRects[slot][index] = new int[]{partLeft, partTop, width, height};
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            scaledFrames[slot][index] = new Image[limit];
            for(int size = 0; size < limit; ++size) {
               int w = Math.max(1, width * (limit - size) / limit);
               int h = Math.max(1, height * (limit - size) / limit);
               int[] scaled = new int[w * h];
               for(int py = 0; py < h; ++py) {
                  for(int px = 0; px < w; ++px) {
                     scaled[py * w + px] = pixels[py * height / h * width + px * width / w];
                  }
               }

               scaledFrames[slot][index][size] = Image.createRGBImage(scaled, w, h, true);
            }

            ++index;
         }
      }

      System.gc();
   }

   // Origin of the frame drawn last by renderFrame, measured from its top left corner.
   private static int partLeft;
   private static int partTop;

   // Draws one frame of set onto a transparent image as large as its parts.
   private static Image renderFrame(Sprite2 set, int frame, int entry) {
      int ref = (set.frameData[frame * 5] & 0xFF | (set.frameData[frame * 5 + 1] & 0xFF) << 8) & 8191;
      int flags = (set.frameData[frame * 5 + 1] & 0xFF) >> 5;
      int first = set.pointOffsets[ref] & 0xFFFF;
      int last = set.pointOffsets[ref + 1] & 0xFFFF;
      int[] box = new int[(last - first) * 5];
      int left = 0;
      int top = 0;
      int right = 1;
      int bottom = 1;
      for(int cursor = first; cursor < last; ++cursor) {
         int part = (set.pointData[cursor * 4] & 0xFF | (set.pointData[cursor * 4 + 1] & 0xFF) << 8) & 8191;
         int width = set.partData[part * 6 + 3] & 0xFF;
         int height = set.partData[part * 6 + 4] & 0xFF;
         int x = set.frameData[frame * 5 + 3] + set.pointData[cursor * 4 + 2];
         int y = set.frameData[frame * 5 + 4] + set.pointData[cursor * 4 + 3];
         int transform = (set.pointData[cursor * 4 + 1] & 0xFF) >> 5;
         if((flags & 1) != 0) {
            x = set.frameData[frame * 5 + 3] - set.pointData[cursor * 4 + 2] - width;
            transform ^= 1;
         }

         if((flags & 2) != 0) {
            y = set.frameData[frame * 5 + 4] - set.pointData[cursor * 4 + 3] - height;
            transform ^= 2;
         }

         int b = (cursor - first) * 5;
         box[b] = part;
         box[b + 1] = x;
         box[b + 2] = y;
         box[b + 3] = transform;
         box[b + 4] = 1;
         if(cursor == first) {
            left = x;
            top = y;
            right = x + width;
            bottom = y + height;
         }

         left = Math.min(left, x);
         top = Math.min(top, y);
         right = Math.max(right, x + width);
         bottom = Math.max(bottom, y + height);
      }

      partLeft = -left;
      partTop = -top;
      Image image = Image.createImage(right - left, bottom - top);
      Graphics screen = graphics;
      int key = displayColor();
      graphics = image.getGraphics();
      graphics.setColor(16711935);
      graphics.fillRect(0, 0, right - left, bottom - top);
      for(int b = 0; b < box.length; b += 5) {
         int part = box[b];
         if((set.partData[part * 6] & 0x80) != 0) {
            Image source = spriteFrames[(set.partData[part * 6] & 0x7F) + 40][0];
            if(source == null) {
               source = spriteFrames[entry][0];
            }

            drawClippedRegion(source, set.partData[part * 6 + 1] & 0xFF, set.partData[part * 6 + 2] & 0xFF,
                  set.partData[part * 6 + 3] & 0xFF, set.partData[part * 6 + 4] & 0xFF, flipTransforms[box[b + 3]],
                  box[b + 1] - left, box[b + 2] - top, 20);
         }
      }

      int[] pixels = new int[(right - left) * (bottom - top)];
      image.getRGB(pixels, 0, right - left, 0, 0, right - left, bottom - top);
      graphics = screen;
      for(int i = 0; i < pixels.length; ++i) {
         if((pixels[i] & 16777215) == key) {
            pixels[i] = 16777215;
         }
      }

      return Image.createRGBImage(pixels, right - left, bottom - top, true);
   }

   // Ends a race's resources beyond its images: the sounds and the sound data read for them.
   public static final void freeCommonResources() {
      stopAllSounds();
      SoundPlayer.soundData = null;
   }

   // Magenta as an image stores it, the key colour of images drawn on a transparent background.
   // Read back from a probe image: MicroEmulator's Graphics has no getDisplayColor.
   private static int maskKey = -1;

   public static final int displayColor() {
      if(maskKey == -1) {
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

   // Draws text block index of textData in the given font sprite set; used by AdBanner.
   public static final void drawTextBlock(Sprite2 font, int index, int x, int y, int anchor) {
      fontSprite.sprite = font;
      fontSprite.style = 0;
      drawBytes(textData[index], font == sprites[1] ? 1 : font == sprites[2] ? 2 : 0, x, y, anchor);
   }
}
