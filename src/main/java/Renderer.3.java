import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's state lives in static fields shared by every instance. init and releaseResources
 * build up and tear down that state for one race.
 */
public final class Renderer extends Canvas implements Runnable {

    public static Graphics graphics;   // current drawing target
    public static InputStream resourceStream;
    public static int frameCounter;
    public static long frameStartTime;
    public static long frameEndTime;
    public static long lastFrameTime;
    public static long elapsedTime;

    /**
     * set by the last loading step once the loaded raw data was released
     */
    public static boolean dispose;

    /**
     * loading step; a step that is not finished yet decrements it to run again
     */
    public static int loadStep;
    /**
     * Read by init. [0] picks the car, [1] is passed to loadTrack and [2] picks the branches (0, 1
     * and 3 are handled specially). [4] is the car colour variant and [5] to [7] pick the car
     * extras.
     */
    public static int[] raceSettings;
    public static boolean raceRunning;
    public static boolean optionEnabled;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static int raceTimer;
    public static int lapTimer;
    public static int timeBudget;
    public static int lapCount;
    public static int elapsedRaceTime;
    public static int bestTime;
    public static int bestLap;
    public static int recordTime;
    public static int recordLap;
    public static int steerAngle;
    public static int maxSteer;
    public static byte raceState;
    public static long raceStartTime;
    public static boolean endRaceCount;
    public static short checkpointIndex;
    public static Image bufferImage;
    public static int scrollOffset;
    public static Sprite2[] spriteSets;
    public static Image[][] images;
    public static byte[][] spriteData;
    public static int[] pixelBuffer;
    public static int[][] roadTable;
    public static int[][] curveTable;
    public static int[][] hillTable;
    public static int[][] sceneryTable;
    public static int[][] trafficTable;
    public static int[][][] animationTable;
    public static Image[][][] animationImages;
    public static Sprite hudSprite;
    public static Sprite backgroundSprite;
    public static Sprite dustSpriteLeft;
    public static Sprite dustSpriteCenter;
    public static Sprite dustSpriteRight;
    public static Sprite signSprite;
    public static Sprite shadowSprite;
    public static byte gear;
    public static byte lastGear;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static byte[][] textBlocks;
    public static int segmentCount;
    public static int roadWidth;
    public static int segmentLength;
    public static int segmentLengthFixed;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraAngle;
    public static int playerPosition;
    public static int prevCameraZ;
    public static int prevCameraAngle;
    public static int viewDistance;
    public static int horizonY;
    public static int[] trackInfo;
    public static int backgroundSlot;
    public static Image backgroundImage;
    public static int backgroundX;
    public static int backgroundY;
    public static int backgroundHeight;
    public static int backgroundScrollX;
    public static int backgroundScrollY;
    public static Image[][] tileImages;
    public static byte[] roadTypes;
    public static byte[] roadCurves;
    public static byte[] roadHills;
    public static byte[] roadObjects;
    public static byte[][] roadData;
    public static byte[] tileFlags;
    public static short[][][] tileCoordinates;
    public static int[] tileOffsets;
    public static byte[][] mapLayers;
    public static byte[][] collisionLayers;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    public static byte[] objectFlags;
    public static byte[] objectFrames;
    public static byte[] objectStates;
    public static short[] objectWidths;
    public static short[] objectHeights;
    public static int[] segmentX;
    public static int[] segmentY;
    public static int[] segmentZ;
    public static int[] segmentCurve;
    public static int[] segmentHill;
    public static int[] segmentScreenX;
    public static int[] segmentScreenY;
    public static int[] segmentScreenWidth;
    public static short[] segmentColors;
    public static short[][] segmentSpriteIds;
    public static int[][] segmentSpriteX;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedWidth;
    public static int[] projectedClipY;
    public static int[] projectedScale;
    public static int[] projectedDepth;
    public static int[] stripeOffsets;
    public static short[] laneMarks;
    public static short[] sideMarks;
    public static int[] carX;
    public static int[] carY;
    public static int[] carZ;
    public static int[] carSpeed;
    public static int[] carLane;
    public static int[] rankOrder;
    public static int[] rankTimes;
    public static int[] rankLaps;
    public static int playerCarSlot;
    public static int playerCarList;
    public static int trafficCarSlot;
    public static int trafficCarList;
    public static int loadIndex;
    public static Actor playerCar;
    public static Actor[] bots;
    public static boolean showHud;
    public static Actor rivalCar;
    public static Actor obstacle;
    public static Actor[] trafficCars;
    public static Actor flagActor;
    public static Actor[] effects;
    public static int effectIndex;
    public static byte lastCheckpoint;
    public static byte nextCheckpoint;
    public static int lastSign;
    public static int bonusTime;
    public static boolean optionActive;
    public static boolean finished;
    public static int arcadeTime;
    public static int rivalCount;
    /**
     * Pairs of (car, arcade traffic car). Index 2k holds k and index 2k+1 holds the mapped car, so
     * car 2 maps to entry 5, which is 7. The 20 entries cover cars 0 to 9.
     */
    public static byte[] arcadeCarMap = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
    public static boolean[] spriteUsed;
    public static boolean[] spriteLoaded;
    public static byte[] spritePack;
    public static boolean[] spriteSetUsed;
    public static Sprite[][] spriteSetSprites;
    public static int crashCount;

    /**
     * Runs one loading step for the given phase. It returns true to keep going and false only from
     * phase 23, which ends loading. Phases depend on earlier ones: 21 reads backgroundSlot from 3,
     * 15 and 16 use slots picked in 11, and 12 to 14 work on the sprites marked before them.
     */
    public static final boolean init(int phase) {

        switch (phase) {

            case 1:
                textBlocks = readTextBlocks(2);
                break;

            case 2:
                segmentX = new int[20];
                segmentY = new int[20];
                segmentZ = new int[20];
                segmentCurve = new int[20];
                segmentHill = new int[20];
                segmentScreenX = new int[20];
                segmentScreenY = new int[20];
                segmentScreenWidth = new int[20];
                segmentColors = new short[20];
                segmentSpriteIds = new short[20][10];
                segmentSpriteX = new int[20][10];
                projectedX = new int[20];
                projectedY = new int[20];
                projectedWidth = new int[20];
                projectedScale = new int[20];
                projectedClipY = new int[20];
                projectedDepth = new int[20];
                carX = new int[8];
                carY = new int[8];
                carZ = new int[8];
                carSpeed = new int[8];
                carLane = new int[8];
                // 70 by 60 pixels; pixelBuffer in phase 20 is sized to match it.
                bufferImage = Image.createImage(70, 60);
                spriteUsed = new boolean[112];
                spritePack = new byte[112];
                spriteLoaded = new boolean[112];
                spriteSetUsed = new boolean[42];
                spriteSetSprites = new Sprite[42][];
                segmentCount = 128;
                roadWidth = 32768;
                segmentLength = 1100;
                // 1100 << 8 = 281600; the length kept with 8 fractional bits.
                segmentLengthFixed = segmentLength << 8;
                backgroundScrollX = 0;
                backgroundScrollY = 0;
                raceRunning = false;
                break;

            case 3:
                // Sets trackInfo. Phases 4 to 6 index into it, so this must run first.
                loadTrack(raceSettings[1]);
                backgroundSlot = trackInfo[0];
                break;

            case 4:
                setSpriteParam(trackInfo[0], false, 0);
                break;

            case 5: {
                roadData = new byte[2][];
                // The pak stays open into phase 6, which reads the second road block and only then
                // closes it.
                openResource("/ROAD.pak");
                roadData[0] = decodeImageBytes(trackInfo[1]);
                break;
            }

            case 6:
                roadData[1] = decodeImageBytes(trackInfo[2]);
                closeResource();
                break;

            case 7:
                initTiles();
                break;

            case 8:
                refreshAssets(false);
                break;

            case 9:
                setSpriteParam(85, false, 0);
                setSpriteParam(86, false, 0);
                break;

            case 10:
                setSpriteParam(101, false, 0);
                setSpriteParam(102, false, 0);
                setSpriteParam(102, false, 0);
                addSpriteList(31, null);

                addSpriteList(32, dustSpriteLeft);
                addSpriteList(32, dustSpriteCenter);
                addSpriteList(32, dustSpriteRight);
                break;

            case 11: {
                int[] tt = new int[2];
                playerCar = new Actor(0, 5);
                // In mode 3 the player car is first loaded as car 10. Its slot and list are then
                // taken from a second load as car 0, below.
                if (raceSettings[2] == 3) {
                    loadCarData(10, playerCar, tt, false);
                } else {
                    loadCarData(raceSettings[0], playerCar, tt, true);
                }

                playerCar.speed = 0;
                playerCar.position = 0;

                if (raceSettings[2] == 3) {
                    int[] t = new int[2];
                    loadCarData(0, playerCar, t, true);
                    playerCarSlot = t[0];
                    playerCarList = t[1];
                    setSpriteParam(playerCarSlot, true, -1);
                    addSpriteList(playerCarList, null);
                    setSpriteParam(97, false, 0);
                    addSpriteList(27, playerCar.sprites[0]);
                } else {
                    playerCarSlot = tt[0];
                    playerCarList = tt[1];
                    setSpriteParam(playerCarSlot, true, -1);
                    addSpriteList(playerCarList, playerCar.sprites[0]);
                }

                addSpriteList(15, playerCar.sprites[1]);
                addSpriteList(16, playerCar.sprites[2]);
                addSpriteList(16, playerCar.sprites[4]);

                // Four sprite slots per car follow slot 12. For car 2 that is slots 20 to 23.
                // Phase 16 reads the same slots, so the mapping here and there must stay the same:
                // [5] gives base + value - 1, [6] gives base + 3 and [7] gives base + 2.
                int extraBase = 12 + raceSettings[0] * 4;
                int tmp;
                if ((tmp = raceSettings[5]) > 0) {
                    setSpriteParam(extraBase + tmp - 1, true, -1);
                }
                if ((tmp = raceSettings[6]) > 0) {
                    setSpriteParam(extraBase + 3, true, -1);
                }
                if ((tmp = raceSettings[7]) > 0) {
                    setSpriteParam(extraBase + 2, true, -1);
                }

                effects = new Actor[6];
                for (int i = 0; i < 6; i++) {
                    effects[i] = new Actor(4, 0);
                }

                setSpriteParam(99, true, -1);
                addSpriteList(29, null);

                bots = new Actor[1];
                for (int i = 0; i < 1; i++) {
                    bots[i] = new Actor(2, 0);
                    bots[i].params = new short[10];
                    bots[i].params[5] = 250;
                    bots[i].params[6] = 350;
                }

                int carType = raceSettings[0];
                if (raceSettings[2] == 1) {
                    // Mode 1 uses the arcade counterpart of the chosen car for traffic.
                    carType = arcadeCarMap[(carType * 2) + 1];
                }
                if (raceSettings[2] == 3) {
                    carType = 0;
                }

                trafficCars = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    trafficCars[i] = new Actor(1, 1);
                    // Both traffic cars load the same type, so tt ends up holding that type's slot
                    // and list.
                    loadCarData(carType, trafficCars[i], tt, false);
                }
                // trafficCarSlot is only set in modes 1 and 3; phase 15 uses it only in those
                // modes.
                if (raceSettings[2] == 1 || raceSettings[2] == 3) {
                    trafficCarSlot = tt[0];
                    trafficCarList = tt[1];
                    setSpriteParam(trafficCarSlot, true, -1);
                    addSpriteList(trafficCarList, null);
                }

                rivalCar = new Actor(3, 2);
                loadCarData(10, rivalCar, tt, false);
                if (raceSettings[2] != 3) {
                    setSpriteParam(97, false, 0);
                    addSpriteList(27, rivalCar.sprites[0]);
                }

                obstacle = new Actor(5, 1);
                setSpriteParam(98, false, 0);
                addSpriteList(28, obstacle.sprites[0]);

                addSpriteList(15, shadowSprite);

                flagActor = new Actor(6, 0);
                flagActor.params = new short[10];
                flagActor.params[5] = 500;
                flagActor.params[6] = 350;
                setSpriteParam(111, true, -1);
                addSpriteList(41, null);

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
                int i2 = loadIndex;
                byte b;
                // A negative pack entry means the slot is not extracted here. Raw data is dropped
                // right after extraction to keep peak memory low.
                if (spriteUsed[i2] && !spriteLoaded[i2] && (b = spritePack[i2]) >= 0) {
                    extractSprite(i2, b, 1);
                    spriteData[i2] = null;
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
                        spriteSets[i3] = new Sprite2(i3);
                        // Each used set is expected to have at least four entries in
                        // spriteSetSprites. Non-null ones are bound to the new set and reset to
                        // frame 0.
                        for (int j2 = 0; j2 < 4; j2++) {
                            if (spriteSetSprites[i3][j2] != null) {
                                spriteSetSprites[i3][j2].spriteSet = spriteSets[i3];
                                spriteSetSprites[i3][j2].frame = 0;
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
                // Draws random values until one differs from raceSettings[4]. The range given by
                // variantCount must therefore hold another value.
                for (trafficColor = raceSettings[4]; trafficColor == raceSettings[4]; trafficColor = randomInt(0, playerCar.variantCount)) {
                }

                int[] info = new int[3];
                info[0] = 7;
                info[1] = 6;
                info[2] = 30;
                // In modes other than 1 and 3, traffic reuses the player car's sprites in the
                // other colour. Modes 1 and 3 use the traffic car's own slot with variant 0.
                if (raceSettings[2] != 1 && raceSettings[2] != 3) {
                    extractSprite(playerCarSlot, trafficColor, 1);
                    loadSprite(1, playerCarList, playerCarSlot, info, trafficColor, 5);
                    for (int j = 0; j < 2; j++) {
                        trafficCars[j].attachAnimation(1);
                    }
                    clearImageSlot(playerCarSlot);
                    System.gc();
                    break;
                }
                extractSprite(trafficCarSlot, 0, 1);
                loadSprite(1, trafficCarList, trafficCarSlot, info, 0, 5);
                for (int j = 0; j < 2; j++) {
                    trafficCars[j].attachAnimation(1);
                }
                clearImageSlot(trafficCarSlot);
                System.gc();
                break;
            }

            case 16: // player car and its extras are merged into one image
                if (raceSettings[2] == 3) {
                    extractSprite(playerCarSlot, 0, 1);
                } else {

                    extractSprite(playerCarSlot, raceSettings[4], 1);
                    int x = images[playerCarSlot][0].getWidth();
                    int y = images[playerCarSlot][0].getHeight();
                    Image image = Image.createImage(x, y);
                    // The static graphics is pointed at the off-screen image so fillClippedRect
                    // and drawImage draw into it. It is put back once the merge ends.
                    Graphics gr = graphics;
                    graphics = image.getGraphics();
                    // -65281 is 0xFFFF00FF, opaque magenta, used as the background key colour.
                    graphics.setColor(-65281);
                    fillClippedRect(0, 0, x, y);
                    drawImage(images[playerCarSlot][0], 0, 0, 20);
                    clearImageSlot(playerCarSlot);
                    System.gc();

                    // Extras are drawn in this order: [7], then [6], then [5]. Later ones cover
                    // earlier ones, and each slot's images and raw data are freed right after use.
                    int extraBase = 12 + raceSettings[0] * 4;

                    int extra;
                    if ((extra = raceSettings[7]) > 0) {
                        int slot = extraBase + 2;
                        extractSprite(slot, extra - 1, 1);
                        drawImage(images[slot][0], 0, 0, 20);

                        clearImageSlot(slot);
                        spriteData[slot] = null;
                        System.gc();
                    }
                    if ((extra = raceSettings[6]) > 0) {
                        int slot = extraBase + 3;
                        extractSprite(slot, extra - 1, 1);
                        drawImage(images[slot][0], 0, 0, 20);

                        clearImageSlot(slot);
                        spriteData[slot] = null;
                        System.gc();
                    }
                    // This extra is combined with the player car in the chosen colour before it is
                    // drawn.
                    if ((extra = raceSettings[5]) > 0) {
                        int slot = extraBase + extra - 1;
                        combineSprites(slot, playerCarSlot, raceSettings[4], 1);
                        drawImage(images[slot][0], 0, 0, 20);
                        clearImageSlot(slot);
                        spriteData[slot] = null;
                        System.gc();
                    }

                    int[] pixels = new int[x * y];
                    image.getRGB(pixels, 0, x, 0, 0, x, y);
                    System.gc();
                    // The key colour is compared as the display actually stores it. A display with
                    // fewer colour bits would otherwise not match 0xFF00FF exactly.
                    int maskColor = graphics.getDisplayColor(16711935);
                    int pixelCount = x * y;
                    for (int i5 = 0; i5 < pixelCount; i5++) {  // magenta background becomes transparent
                        if ((pixels[i5] & 16777215) == maskColor) {
                            // 0x00FFFFFF has alpha 0, so these pixels become transparent in the
                            // image built below with alpha processing on.
                            pixels[i5] = 16777215;
                        }
                    }

                    // Replaces the car image with the merged, transparent one; the off-screen
                    // image is no longer used.
                    images[playerCarSlot][0] = Image.createRGBImage(pixels, x, y, true);
                    graphics = gr;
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
                // 4200 = 70 * 60, one int per pixel of bufferImage.
                pixelBuffer = new int[4200];
                break;

            case 21:
                // Needs the background slot from phase 3 to be extracted already.
                backgroundImage = images[backgroundSlot][0];
                backgroundHeight = backgroundImage.getHeight();
                cameraX = 0;
                cameraY = 0;
                cameraZ = 0;
                cameraAngle = 360;
                playerPosition = 0;
                // Previous camera values start equal to the current ones.
                prevCameraZ = cameraZ;
                prevCameraAngle = cameraAngle;
                backgroundX = 0;
                backgroundY = 58;
                viewDistance = 500;
                horizonY = 116;
                lastCheckpoint = -1;
                nextCheckpoint = -1;
                lastSign = -1;
                raceTimer = 0;
                bestTime = 0;
                bestLap = 0;
                lapTimer = 0;
                lapCount = 2;
                crashCount = 0;
                timeBudget = 0;
                raceState = 0;
                bonusTime = 0;

                // optionActive is on only in mode 0 with the option enabled.
                if (raceSettings[2] == 0 && optionEnabled) {
                    optionActive = true;
                } else {
                    optionActive = false;
                }

                finished = false;
                // Overrides the 0 set above with the car's start position.
                playerPosition = playerCar.startPosition;
                gear = 0;
                lastGear = 0;
                maxSteer = 18;
                steerAngle = 0;
                shakeX = 0;
                shakeY = 0;
                shakeTime = 0;
                signSprite.spriteSet = spriteSets[31];
                signSprite.visible = true;
                showHud = true;
                effectIndex = 0;
                Actor.resetAll();
                resetRaceState();
                raceStartTime = 0L;
                rivalCount = 3;
                // Mode 1 gets arcadeTime 20 and only 2 rivals. Mode 3 gets a time budget of 10000
                // and 8 laps instead of 2.
                if (raceSettings[2] == 1) {
                    arcadeTime = 20;
                    rivalCount = 2;
                } else if (raceSettings[2] == 3) {
                    timeBudget = 10000;
                    lapCount = 8;
                }

                // These overwrite the zeros given to bestTime and bestLap above.
                recordTime = 1000;
                recordLap = 1000;
                bestLap = 1000;
                bestTime = 1000;
                endRaceCount = false;
                break;

            case 22:
                stopSound();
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
                dispose = true;
                // The only phase that returns false, marking loading as finished.
                return false;

            default:
                break;
        }

        return true;
    }

    /**
     * Frees what init built, nulling inner arrays before outer ones. The shared sprites keep their
     * objects; only their frame data and set are cleared. raceSettings and textBlocks are left as
     * they are.
     */
    public static final void releaseResources() {
        trackInfo = null;
        bufferImage = null;
        spriteUsed = null;
        spritePack = null;
        spriteLoaded = null;
        spriteSetUsed = null;
        if (spriteSetSprites != null) {
            for (int i = 0; i < spriteSetSprites.length; i++) {
                spriteSetSprites[i] = null;
            }
            spriteSetSprites = null;
        }
        segmentX = null;
        segmentY = null;
        segmentZ = null;
        segmentCurve = null;
        segmentHill = null;
        segmentScreenX = null;
        segmentScreenY = null;
        segmentScreenWidth = null;
        segmentColors = null;
        if (segmentSpriteIds != null) {
            for (int i = 0; i < segmentSpriteIds.length; i++) {
                segmentSpriteIds[i] = null;
            }
            segmentSpriteIds = null;
        }
        if (segmentSpriteX != null) {
            for (int i = 0; i < segmentSpriteX.length; i++) {
                segmentSpriteX[i] = null;
            }
            segmentSpriteX = null;
        }
        projectedX = null;
        projectedY = null;
        projectedWidth = null;
        projectedScale = null;
        projectedClipY = null;
        projectedDepth = null;
        carX = null;
        carY = null;
        carZ = null;
        carSpeed = null;
        carLane = null;
        backgroundImage = null;
        roadCurves = null;
        roadHills = null;
        roadObjects = null;
        roadTypes = null;
        stripeOffsets = null;
        laneMarks = null;
        sideMarks = null;
        objectX = null;
        objectY = null;
        objectType = null;
        objectFlags = null;
        objectFrames = null;
        if (mapLayers != null) {
            for (int i = 0; i < mapLayers.length; i++) {
                mapLayers[i] = null;
            }
            mapLayers = null;
        }
        if (collisionLayers != null) {
            for (int i = 0; i < collisionLayers.length; i++) {
                collisionLayers[i] = null;
            }
            collisionLayers = null;
        }
        objectStates = null;
        objectWidths = null;
        objectHeights = null;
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
        tileOffsets = null;
        tileFlags = null;
        if (tileCoordinates != null) {
            for (int i = 0; i < tileCoordinates.length; i++) {
                if (tileCoordinates[i] != null) {
                    for (int k = 0; k < tileCoordinates[i].length; k++) {
                        tileCoordinates[i][k] = null;
                    }
                    tileCoordinates[i] = null;
                }
            }
            tileCoordinates = null;
        }
        rankOrder = null;
        rankTimes = null;
        rankLaps = null;
        if (hudSprite != null) {
            hudSprite.frameData = null;
            hudSprite.spriteSet = null;
        }
        if (backgroundSprite != null) {
            backgroundSprite.frameData = null;
            backgroundSprite.spriteSet = null;
        }
        if (dustSpriteLeft != null) {
            dustSpriteLeft.frameData = null;
            dustSpriteLeft.spriteSet = null;
        }
        if (dustSpriteCenter != null) {
            dustSpriteCenter.frameData = null;
            dustSpriteCenter.spriteSet = null;
        }
        if (dustSpriteRight != null) {
            dustSpriteRight.frameData = null;
            dustSpriteRight.spriteSet = null;
        }
        if (signSprite != null) {
            signSprite.frameData = null;
            signSprite.spriteSet = null;
        }
        if (shadowSprite != null) {
            shadowSprite.frameData = null;
            shadowSprite.spriteSet = null;
        }
        pixelBuffer = null;
        if (playerCar != null) {
            playerCar.release();
            playerCar = null;
        }
        if (flagActor != null) {
            flagActor.release();
            flagActor = null;
        }
        if (obstacle != null) {
            obstacle.release();
            obstacle = null;
        }
        if (rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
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
        if (trafficCars != null) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i] != null) {
                    trafficCars[i].release();
                    trafficCars[i] = null;
                }
            }
            trafficCars = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].release();
                    effects[i] = null;
                }
            }
            effects = null;
        }
        if (Actor.tables != null) {
            for (int i = 0; i < Actor.tables.length; i++) {
                Actor.tables[i] = null;
            }
            Actor.tables = null;
        }
        if (animationTable != null) {
            for (int i = 0; i < animationTable.length; i++) {
                if (animationTable[i] != null) {
                    for (int k = 0; k < animationTable[i].length; k++) {
                        animationTable[i][k] = null;
                    }
                    animationTable[i] = null;
                }
            }
            animationTable = null;
        }
        if (roadTable != null) {
            for (int i = 0; i < roadTable.length; i++) {
                roadTable[i] = null;
            }
            roadTable = null;
        }
        if (curveTable != null) {
            for (int i = 0; i < curveTable.length; i++) {
                curveTable[i] = null;
            }
            curveTable = null;
        }
        if (hillTable != null) {
            for (int i = 0; i < hillTable.length; i++) {
                hillTable[i] = null;
            }
            hillTable = null;
        }
        if (sceneryTable != null) {
            for (int i = 0; i < sceneryTable.length; i++) {
                sceneryTable[i] = null;
            }
            sceneryTable = null;
        }
        if (trafficTable != null) {
            for (int i = 0; i < trafficTable.length; i++) {
                trafficTable[i] = null;
            }
            trafficTable = null;
        }
        // sprite set 0 and image slot 40 are kept
        if (spriteSets != null) {
            // Entries of other sets are released and cleared; the spriteSets array itself is kept.
            for (int i = 0; i < spriteSets.length; i++) {
                if (spriteSets[i] != null && i != 0) {
                    spriteSets[i].release();
                    spriteSets[i] = null;
                }
            }
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null && i != 40) {
                    clearImageSlot(i);
                }
            }
        }
        freeCommonResources();
        if (animationImages != null) {
            for (int i = 0; i < animationImages.length; i++) {
                if (animationImages[i] != null) {
                    for (int k = 0; k < animationImages[i].length; k++) {
                        if (animationImages[i][k] != null) {
                            for (int m = 0; m < animationImages[i][k].length; m++) {
                                animationImages[i][k][m] = null;
                            }
                            animationImages[i][k] = null;
                        }
                    }
                    animationImages[i] = null;
                }
            }
            animationImages = null;
        }
        // Entries are cleared but the array is kept, matching phase 23.
        if (spriteData != null) {
            for (int i = 0; i < spriteData.length; i++) {
                spriteData[i] = null;
            }
        }
        System.gc();
    }

}
