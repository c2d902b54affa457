import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Renderer extends Canvas implements Runnable {
   public static int[] directionOrder = {0, 2, 1, 3, 5, 4, 7, 6};
   public static boolean running = true;
   public static Graphics graphics;
   public static InputStream dataStream;
   public static int frameCounter;
   public static long startTime;
   public static long startTime2;
   public static long elapsedTime;
   public static int cameraX3;
   public static int counter;
   public static boolean paused;
   public static long elapsedTime2;
   public static boolean exitRequested;
   public static boolean gameOver = false;
   public static int hudAlpha;
   public static boolean hudVisible;
   public static int animIndex;
   public static int selectedIndex;
   public static int cursor;
   public static int menuDepth;
   public static boolean musicOn;
   public static boolean needsRedraw;
   public static int[] carSettings;
   public static int[] laneOffsets;
   public static int[] carSpeeds;
   public static int[][][] carData2;
   public static String[] labels;
   public static Image[] menuIcons;
   public static int pendingAction;
   public static boolean carsLoaded;
   public static int[] raceResults;
   public static boolean firstRun;
   public static boolean bonusUnlocked;
   public static boolean crashed;
   public static boolean finished;
   public static int difficulty = 1;
   public static int levelIndex = 0;
   public static boolean finished2;
   public static boolean useMetric;
   public static int difficulty2;
   public static int totalScore;
   public static int soundVolume;
   public static int graphicsQuality;
   public static int controlMode;
   public static int[] checkpointTimes;
   public static int lapTimer;
   public static int coins;
   public static int bestTime;
   public static int[] carBestScores;
   public static int[] carStars;
   public static int meter;
   public static int cameraX4;
   public static int bonus;
   public static int bonus2;
   public static int damage;
   public static int boostTimer;
   public static int lapCount;
   public static int boostLevel;
   public static boolean menuOpen = false;
   public static int cameraX;
   public static int comboCount;
   public static int distanceTravelled;
   public static int drawnSegments;
   public static int brake;
   public static int messageIndex;
   public static int gearIndex;
   public static byte phase;
   public static long elapsedMs;
   public static int countdown;
   public static int bonusTimer;
   public static boolean bonusReady;
   public static short bonusPoints;
   public static Image logoImage;
   public static boolean snapshotReady;
   public static int lapIndex;
   public static int worldZ;
   public static int bestScore;
   public static boolean inGarage;
   public static int selectedCar;
   public static byte[] buffer;
   public static int bufferPos;
   public static String currentText;
   public static int entryCount;
   public static int[] offsets;
   public static int bonusTimer2;
   public static int[] sideTraffic;
   public static Sprite2[] sprites;
   public static Image[][] spriteFrames;
   public static byte[][] spriteData;
   public static int[] animIndex2;
   public static int[][] frameWidths;
   public static int[][] frameHeights;
   public static int[][] frameOffsetX;
   public static int[][] frameOffsetY;
   public static int[][] frameIndices;
   public static int[][][] collisionMap;
   public static Image[][][] effectFrames;
   public static short[] sineTable;
   public static Sprite carSprite;
   public static Sprite enemySprite;
   public static Sprite leftSprite;
   public static Sprite panelSprite;
   public static Sprite bossSprite;
   public static Sprite buttonSprite;
   public static Sprite bulletSprite;
   public static Sprite alertPainter;
   public static Sprite hudSprite;
   public static byte moveDir;
   public static byte fireDir;
   public static int rankX;
   public static int rankY;
   public static int laneX;
   public static int lastGear;
   public static int comboCount2;
   public static int meterTarget;
   public static int meterNew;
   public static int countdown2;
   public static boolean countdownActive;
   public static int roadWidth;
   public static int roadCenter;
   public static short[][] carData;
   public static short[][] fontMetrics;
   public static byte[][] textData;
   public static int focalLength;
   public static int cameraY;
   public static int cameraHeight;
   public static int cameraScaleFixed;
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
   public static int clipLeft;
   public static int[] layoutData;
   public static int stageIndex;
   public static Image backdropImage;
   public static int angleIndex;
   public static int backdropY;
   public static int backdropWidth;
   public static int horizonY2;
   public static int cameraOffset;
   public static int skyColor;
   public static int groundColor;
   public static int colorTertiary;
   public static int colorQuaternary;
   public static int fadeStart;
   public static Image[][] hudImages;
   public static int clipMaxX;
   public static int clipMinX;
   public static int bestX;
   public static int bestY;
   public static int acceleration;
   public static int colorPrimary;
   public static int colorGrass;
   public static int colorAccent;
   public static byte channelCount2;
   public static int rivalX;
   public static int gearSpacing;
   public static int gearBase;
   public static int activeChannels;
   public static int mutedChannels;
   public static int enableMask;
   public static int channelMask;
   public static byte[] mapDataA;
   public static int trackLength;
   public static byte[] angleSteps;
   public static byte[] mapDataC;
   public static byte[] gearTable;
   public static boolean musicPlaying;
   public static byte[][] pakChunks;
   public static short bestScore2;
   public static byte[] mapDataE;
   public static short[][][] animTable;
   public static int[] pathStarts;
   public static byte[][] fontData;
   public static byte[][] auxLoadQueue;
   public static int[] colorTable;
   public static int[] objectScales;
   public static int[] objectDistances;
   public static byte[] fileBuffer;
   public static byte[] objectFlags;
   public static short maxSpeed;
   public static byte[] entityTypeIds;
   public static short[] entityOffsets;
   public static short[] segmentFlags;
   public static int firstIndex;
   public static int columnCount;
   public static int[] enemyX;
   public static int[] enemyY;
   public static int[] enemyVx;
   public static int[] enemyVy;
   public static int[] edgeFrom;
   public static int[] edgeTo;
   public static int[] edgeWeight;
   public static int[] edgeFlags;
   public static short[] bulletKinds;
   public static short[][] bulletPaths;
   public static int[][] bulletTimers;
   public static int horizonLimit;
   public static int[] edgeX0;
   public static int[] edgeY0;
   public static int[] edgeX1;
   public static int[] edgeY1;
   public static int[] edgeX2;
   public static int[] edgeY2;
   public static int colorFog;
   public static int colorSky;
   public static int colorHorizon;
   public static int blinkLevel;
   public static int glowLevel;
   public static int[] glowTable;
   public static short[] itemXs;
   public static short[] itemYs;
   public static int colorSun;
   public static int colorMoon;
   public static int ceilColorA;
   public static int ceilColorB;
   public static int colorShadow;
   public static int fogFar;
   public static int batchCount;
   public static int batchSize;
   public static int[] batchOffsets;
   public static int[] batchIndex;
   public static int[] batchColors;
   public static int[] batchTextures;
   public static int[] batchVerts;
   public static int[] batchNormals;
   public static int[] batchUvs;
   public static int[] batchIndices;
   public static int bossPhase;
   public static int frameLimit;
   public static int fpsCounter;
   public static int laneGapA;
   public static int fpsTime;
   public static Actor player;
   public static Actor[] enemies;
   public static boolean levelFailed;
   public static Actor bossUnit;
   public static int opponentCount;
   public static Actor floorEffect;
   public static Actor[] enemies2;
   public static Actor endUnit;
   public static Actor[] activeEntities;
   public static int stageTicks;
   public static int spawnDelay;
   public static int distance;
   public static byte lapTotal;
   public static byte bonusLevel;
   public static byte levelIndexB;
   public static int weatherTimer;
   public static int dayTimer;
   public static int nightTimer;
   public static int eventTimer;
   public static int eventCount;
   public static boolean confirmReady;
   public static boolean clearScreenNeeded = false;
   public static boolean demoMode;
   public static boolean finalScreenShown;
   public static byte resultState;
   public static int stateTimer;
   public static long pauseStart;
   public static long pauseTotal;
   public static boolean dirtyA;
   public static boolean dirtyB;
   public static int extraPoints;
   public static int detailThreshold;
   public static byte[] animationOrder = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
   public static byte[] carPowerTable = {15, 16, 25, 22, 9, 16, 11, 33};
   public static byte[] carTierTable = {0, 0, 0, 1, 1, 1, 2, 2};
   public static int[] powerThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
   public static int[] scoreThresholds = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
   public static int[] handlingThresholds = {0, 0, 20000, 90000};
   public static String[] gradeLabels = {"V", "I", "L"};
   public static int[] bonusAmounts = {5000, 2500, 1000};
   public static int[] bonusLimits = {10000, 20000, 50000};
   public static byte[][] frameIndices2 = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71},
         {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
   public static String[] menuCodes = {"PPTT", "MDPL", "RF06"};
   public static AdBanner gameMenu = null;
   public static byte[][] labelIndices;
   public static int pressedKeys;
   public static int releasedKeys;
   public static int keyState;
   public static int keyEdges;
   public static int keyPressed;
   public static String textPath;
   public static int languageIndex;
   public static String[] languageCodes;
   public static String[] localePaths;
   public static boolean[] flagsA;
   public static boolean[] flagsB;
   public static byte[] musicBuffer;
   public static boolean[] flagsC;
   public static Sprite[][] spriteGrid;
   public static int halfPeriod;
   public static int edgeWidth;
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
   public static final byte[] noteBuffer;
   public static int menuWidth;
   public static int labelX;
   public static boolean fastMode;
   public static int channelCount;
   public static int[] samples;
   public static int[] sampleSteps;
   public static byte[] envelopeTable;
   public static byte offsetX;
   public static byte offsetY;
   public static byte shakeMode;
   public static short pitchBend;
   public static short modWheel;
   public static short expression;
   public static short shakeBaseY;
   public static byte portA;
   public static byte portB;
   private static boolean initializing;
   public static int gameState;
   public static int bonusIndex;
   public static boolean raceStarted;
   public static Random random;
   public static int randomCount;
   public static long frameStartTime;
   public static int autoScrollTime;
   public static boolean blinkVisible;
   public static int[][] matrix;
   public static int matrixIndex;

   static {
      int[][] keyLayouts = {{16384, 65536, 512, 32768, 256, 1024}, {256, 1024, 32768, 512, 16384, 65536},
            {8192, 16384, 256, 2048, 65536, 1024}, {2048, 65536, 1024, 8192, 16384, 256}};
      languageIndex = 0;
      languageCodes = new String[]{"EN", "DE", "ES", "FR", "IT", "BR"};
      localePaths = new String[]{"/TEXT_EN.pak", "/TEXT_DE.pak", "/TEXT_ES.pak", "/TEXT_FR.pak", "/TEXT_IT.pak",
            "/TEXT_BR.pak"};
      flagsA = null;
      flagsB = null;
      musicBuffer = null;
      flagsC = null;
      spriteGrid = null;
      // pi in 16.16 fixed point
      halfPeriod = 205887;
      // pi / 2 in the same format, 102943.
      edgeWidth = halfPeriod / 2;
      mimeTypes = new String[]{"audio/midi", "audio/x-wav"};
      sequenceData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
      byte[] soundFlags = {1, 1, 1, 0, 1, 1, 1, 1, 3, 4, 4, 4, 2, 5, 2, 2, 3, 1, 4};
      // Four volume steps from 0 to 100.
      volumeLevels = new byte[]{0, 33, 66, 100};
      currentSoundId = -1;
      audioOn = true;
      noteBuffer = new byte[10];
      fastMode = false;
      samples = new int[5];
      sampleSteps = new int[5];
      envelopeTable = new byte[]{0, 1, 4, 6, 6, 6, 6, 8};
      portA = 0;
      portB = 0;
      matrix = new int[12][2];
      matrixIndex = 0;
   }

   public static final void setState(byte state) {
      // Ignored while demoMode is set, so only the first request takes effect until demoMode is
      // cleared.
      if(!demoMode) {
         resultState = state;
         demoMode = true;
         stateTimer = 0;
         autoScrollTime = 0;
         finalScreenShown = false;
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
         // The first image is taken as the starting best whatever its area. A later image replaces
         // it only if it is closer to the target area and not smaller than it. The array must not
         // be empty, or images[-1] is read.
         if(best == -1) {
            best = idx;
            bestArea = area;
            continue;
         }
         if(Math.abs(targetArea - area) < Math.abs(targetArea - bestArea) && area >= targetArea) {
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

   public static final void loadResources() {
      labelIndices = readTextBlocks(3);
      AdBanner.configure("Asphalt2", true, false, true, true);
   }

   public static final void loadMenu() {
      // Cleared first so that any failure below leaves gameMenu null. handleMenuInput calls
      // gameMenu.update without a check, so it needs a menu built here.
      gameMenu = null;
      String[] entries = new String[5];
      loadStrings(entries);

      try {
         // Slots 3 and 4 are always overwritten here, whatever loadStrings put there.
         entries[3] = new String(labelIndices[6], "ISO8859_1");
         entries[4] = new String(labelIndices[5], "ISO8859_1");
         gameMenu = new AdBanner(320, 240, GloftASP2.instance, GloftASP2.display, 3, true, "Asphalt2", menuCodes, entries, new String(labelIndices[1], "ISO8859_1"), new String(labelIndices[2], "ISO8859_1"), new String(labelIndices[7], "ISO8859_1"));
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
               if(menuCodes[codeIndex].compareTo(new String(labelIndices[block], "ISO8859_1")) == 0) {
                  entries[count] = new String(labelIndices[35 + block - 8], "ISO8859_1");
                  ++count;
               }
            }
         }

      } catch (Exception ex) {
         ;
      }
   }

   // Maps keys released this frame to a menu action.
   public static final void handleMenuInput() {
      int action = 0;
      // ~keyState & keyPressed gives keys that were down last frame and are up now, so actions
      // fire on release. Each mask joins a digit-key flag with a negative key code flag. For
      // example, 4112 = 4096 ('5') | 16 (code -5). The first matching mask wins.
      if((~keyState & keyPressed & 4112) != 0 || (~keyState & keyPressed & 2097152) != 0) {
         action = 1;
      } else if((~keyState & keyPressed & 5242880) != 0) {
         action = 2;
      } else if((~keyState & keyPressed & 2052) != 0) {
         action = 3;
      } else if((~keyState & keyPressed & 8200) != 0) {
         action = 4;
      } else if((~keyState & keyPressed & 513) != 0) {
         action = 5;
      } else if((~keyState & keyPressed & 32770) != 0) {
         action = 6;
      }

      if(gameMenu.update(graphics, action)) {
         goBackMenu();
      }

   }

   public final void renderLoading(Graphics g, boolean startHidden) {
      // selectedIndex is 0 when startHidden is set, otherwise 1.
      selectedIndex = startHidden ? 0 : 1;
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
      for(int i = 0; i < 2; i++) drawBytes(labelIndices[3 + i], 0, 160, ly + 13 + fontMetrics[0][1] * i, 3);
   }

   public static final void renderGame() {
      // Screen bands used below on the 320x240 canvas: top 0..44, play area 44..216 (172 high),
      // bottom 216..240.
      setTranslation(0, 0);
      if(exitRequested) {
         graphics.setColor(skyColor);
         setClipRect(0, 0, 320, 44);
         fillClippedRect(0, 0, 320, 44);
         graphics.setColor(colorAccent);
         setClipRect(0, 216, 320, 24);
         fillClippedRect(0, 216, 320, 24);
         setClipRect(0, 0, 320, 44);
         graphics.setColor(16777215);
         graphics.drawLine(0, 29, 320, 29);
         graphics.setColor(2128330);
         graphics.drawLine(0, 28, 320, 28);
      }

      setClipRect(0, 44, 320, 172);
      if(bonusTimer <= 0 && phase <= detailThreshold && (carSettings[2] != 3 || !shouldEndRace())) {
         int gear;
         // Only the low two bits of the gear entry pick the animation. 0 draws nothing, and 1..3
         // select animations 0..2.
         if((gear = gearTable[player.segment] & 3) != 0) {
            // The animation restarts at frame 0 only when those bits differ from the previous
            // frame, so a steady value keeps animating.
            if((lastGear & 3) != gear) {
               bossSprite.setAnim(gear - 1);
               bossSprite.setFrame(0);
            }

            bossSprite.draw(160, 60);
         }

         // The full byte is stored, which is why the comparison above masks it again.
         lastGear = gearTable[player.segment];
      }

      drawFrame();
      setClipRect(0, 216, 320, 24);
      if(exitRequested || player.state != 0 || player.speed == 0) {
         graphics.setColor(colorAccent);
         fillClippedRect(209, 227, 21, 10);
         drawNumber(scaleToScreen(player.speed), 0, 230, 237, 40);
      }

      setClipRect(0, 0, 320, 44);
      if(carSettings[2] != 3 && carSettings[2] != 1 && meter == 500) {
         // Bit 3 of the frame counter toggles every 8 frames. Frames 0..7 show animation 15 and
         // frames 8..15 show animation 17.
         if((frameCounter >> 3 & 1) == 0) {
            enemySprite.setAnim(15);
         } else {
            enemySprite.setAnim(17);
         }

         enemySprite.draw(108, 105);
      }

      setClipRect(0, 44, 320, 172);
      if(countdown > 0 && !demoMode && phase <= detailThreshold && gameState != 48 && confirmReady) {
         // Switches enemySprite to the data of sprites[31] before drawing. It is not switched back
         // here.
         enemySprite.animData = sprites[31];
         // phase 1 selects animation 29, and each further phase selects the next one.
         enemySprite.setAnim(29 + phase - 1);
         int slot = 0;
         enemySprite.draw(230, 190);
         enemySprite.setAnim(28);
         enemySprite.draw(228, 190);
         if(carSettings[2] == 1) {
            enemySprite.setAnim(26);
         } else {
            enemySprite.setAnim(27);
         }

         enemySprite.draw(228, 190);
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
      keyPressed = keyState;
      keyState &= ~releasedKeys;
      keyState &= ~keyEdges;
      keyEdges = pressedKeys & releasedKeys;
      keyState |= pressedKeys;
      // Accumulators are reset so each key event counts in one frame only.
      releasedKeys = 0;
      pressedKeys = 0;
   }

   public static final void clearKeys() {
      keyState = 0;
      keyEdges = 0;
      keyPressed = 0;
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

   public static final void initImages() {
      selectedIndex = languageIndex;
      menuIcons = new Image[12];
      carSprite.animData = sprites[0];
      carSprite.transform = 0;

      // Slots 0..5 hold text blocks 27..32 rendered with carSprite unmirrored. Slots 6..11 hold
      // the same six texts rendered with transform 2 (mirrored).
      for(int index = 0; index < 6; ++index) {
         menuIcons[index] = renderTextImage(textData[27 + index], 0, 20);
      }

      carSprite.animData = sprites[0];
      carSprite.transform = 2;

      for(int index = 6; index < 12; ++index) {
         menuIcons[index] = renderTextImage(textData[27 + index - 6], 0, 20);
      }

      reloadMenu();
      gameState = 6;
      counter = 11;
   }
}
