import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics screenGraphics;
    public static InputStream resourceStream;
    public static Graphics backGraphics;
    public static Image loadedImage;
    public static long startTime;
    public static long lastTime;
    public static long elapsedTime;
    public static boolean exitRequested;
    public static int phase = 0;
    public static int level;
    public static int gravity;
    public static int carIdx;
    public static int[] carState;
    public static int fuelCons;
    public static boolean isDirty;
    public static boolean skipUnlocked;
    public static int bestScore;
    public static int scoreTotal;
    public static int damageTaken;
    public static int carIndex;
    public static int distance;
    public static int bonusPoints;
    public static int balance;
    public static int lapTime;
    public static int level2;
    public static int bonusTimer;
    public static int bonusTimer2;
    public static int deathTimer;
    public static int damage;
    public static int fuel;
    public static int difficulty;
    public static byte stage;
    public static long gameTicks;
    public static boolean showBonus;
    public static Image backgroundImage;
    public static AnimData[] sprites;
    public static Image[][] frameImages;
    public static byte[][] animationData;
    public static int[] pixelBuffer;
    public static int[][] frameWidths;
    public static int[][] frameHeights;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int[][] frameIds;
    public static int[][][] framePixels;
    public static AnimPlayer glyphFont;
    public static AnimPlayer carSprite;
    public static AnimPlayer effectRenderer;
    public static AnimPlayer scoreSprite;
    public static AnimPlayer arrowSprite;
    public static AnimPlayer alarmSprite;
    public static AnimPlayer menuExtras;
    public static byte pendingPoints;
    public static byte lastPending;
    public static int barTarget;
    public static int barCurrent;
    public static int barMax;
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
    public static Image[][] imageGrid;
    public static byte[] entryTimers;
    public static byte[] mapDataB;
    public static byte[] mapDataC;
    public static byte[] levelFlags;
    public static byte[][] pakEntries;
    public static byte[] compressed;
    public static short[][][] shapeTables;
    public static int[] shapeOffsets;
    public static byte[][] tileData;
    public static byte[][] tileMasks;
    public static int[] segmentX;
    public static int[] segmentY;
    public static int[] segmentZ;
    public static byte[] compressedData;
    public static byte[] segmentTypes;
    public static byte[] segmentColors;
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
    public static short[] shapeX;
    public static short[] shapeY;
    public static int[] buttonX;
    public static int[] buttonY;
    public static int[] buttonW;
    public static int[] buttonH;
    public static int[] buttonColor;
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
    public static int countdown2;
    public static byte activeIndex;
    public static byte brakeDirection;
    public static int lastCount;
    public static int comboCount;
    public static boolean canSkip;
    public static boolean paused2;
    public static int bonusCounter;
    public static int gearCount;
    public static boolean[] loadedFlags = null;
    public static boolean[] explored = null;
    public static byte[] flagBytes = null;
    public static boolean[] blocked = null;
    public static AnimPlayer[][] rendererGrid = null;
    public static byte[] gearTable = {0, 1, 1, 0, 2, 6, 3, 4, 4, 3, 5, 7, 6, 2, 7, 8, 8, 7};
    public static int barTimer;

    // Performs one step of the staged loading sequence; returns false once loading is done.
    private static boolean loadStep(int step) {
        // Steps run in increasing order. Later steps rely on the arrays made in step 2, the level
        // loaded in step 3 and the animations created in step 11.
        switch (step) {
            case 1:
                arrowIcons = readBlocks(2);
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
                buttonX = new int[20];
                buttonY = new int[20];
                buttonW = new int[20];
                buttonH = new int[20];
                buttonColor = new int[20];
                backgroundImage = Image.createImage(70, 60);
                // The flag arrays hold 112 entries, matching the per-entry passes of steps 12 and
                // 13. blocked and rendererGrid hold 39, matching the loop in step 14.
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
                loadLevel(carState[1]);
                currentLevel = levelParams[0];
                break;
            case 4:
                setFlag(levelParams[0], false, 0);
                break;
            case 5:
                pakEntries = new byte[2][];
                // The stream opened here stays open into step 6, which decodes the second bitmap
                // and releases it, so steps 5 and 6 must run back to back and in this order.
                openResource("/ROAD.pak");
                pakEntries[0] = decodeBitmap(levelParams[1]);
                break;
            case 6:
                pakEntries[1] = decodeBitmap(levelParams[2]);
                releaseStream();
                break;
            case 7:
                loadCarImages();
                break;
            case 8:
                prepareBuffers(false);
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
                addSlot(30, effectRenderer);
                addSlot(30, scoreSprite);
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
                player.state = 0;
                player.slot = 0;
                if (carState[2] == 3) {
                    int[] e = new int[2];
                    loadCar(0, player, e, true);
                    hitTimer = e[0];
                    flashTimer = e[1];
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
                int i2;
                if ((i2 = carState[5]) > 0) {
                    setFlag(n + i2 - 1, true, -1);
                }
                i2 = carState[6];
                if (i2 > 0) {
                    setFlag(n + 3, true, -1);
                }
                if ((i2 = carState[7]) > 0) {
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
                addSlot(14, menuExtras);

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
                // Each call handles one of the 112 entries. level is stepped back on every call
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
                byte i1;
                if (loadedFlags[index]) {
                    if (!explored[index]) {
                        // Only sets that were loaded, are not marked explored and have a
                        // non-negative variant in flagBytes are built here. Their raw data is
                        // dropped right after building to keep peak memory low.
                        if ((i1 = flagBytes[index]) >= 0) {
                            buildFrameInPlace(index, i1, 1);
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
                            // rendererGrid[n] must hold at least four entries for every blocked
                            // set. Null entries are skipped.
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
                // The loop exits only on a value different from carState[4], so randomRange(0,
                // player.range) must be able to return some other value. n is used only in the
                // else branch.
                for (n = carState[4]; n == carState[4]; n = randomRange(0, player.range)) {}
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
                    Graphics buff = screenGraphics;
                    // screenGraphics points at the offscreen image while the parts are composited.
                    // The saved context in buff is restored at the end of this branch, so nothing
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
                        buildFrameOverlay(part, hitTimer, carState[4], 1);
                        drawImage(frameImages[part][0], 0, 0, 20);
                        clearFrames(part);
                        animationData[part] = null;
                        System.gc();
                    }

                    // The pixels are read back only after every part is drawn. This takes width *
                    // height ints at once, e.g. 4800 for an 80 x 60 frame.
                    int[] imgRGB = new int[width * height];
                    image.getRGB(imgRGB, 0, width, 0, 0, width, height);
                    System.gc();

                    // getDisplayColor gives the colour the device actually stores for the key, so
                    // the match still works on screens with fewer colour bits. Only the low 24
                    // bits are compared because getRGB fills in the alpha byte.
                    int keyColor = screenGraphics.getDisplayColor(16711935);
                    int k = width * height;
                    for (int k2 = 0; k2 < k; k2++) {
                        // 16777215 is 0x00FFFFFF. Its alpha byte is zero, so with processAlpha set
                        // to true in createRGBImage these pixels become fully transparent.
                        if ((imgRGB[k2] & 0xFFFFFF) == keyColor) imgRGB[k2] = 16777215;
                    }
                    frameImages[hitTimer][0] = Image.createRGBImage(imgRGB, width, height, true);
                    screenGraphics = buff;
                    System.gc();
                }

                // Both branches drop the raw data for hitTimer. From here on only
                // frameImages[hitTimer] is used.
                animationData[hitTimer] = null;
                break;
            case 17:
                prepareBuffers(true);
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
                int[] slotArr;
                (slotArr = new int[2])[0] = 2;
                slotArr[1] = 19;
                loadFrames(0, 14, 85, slotArr);
                buildFrameInPlace(99, 0, 1);

                int[] fr;
                (fr = new int[2])[0] = 1;
                fr[1] = 0;
                // Set 99 and slot 27 are the ones marked for the bodies in step 11.
                loadFrames(2, 27, 99, fr);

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
                    // A single pixelBuffer sized for the largest frame is shared by all sets. For
                    // example, frames of 40 x 30 and 64 x 16 give 1200 ints. If no frame has any
                    // area, pixelBuffer keeps its previous value.
                    pixelBuffer = new int[maxArea];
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
                bonusTimer2 = 0;
                bonusPoints = 0;
                level2 = 2;
                barTimer = 0;
                balance = 0;
                stage = 0;
                comboCount = 0;

                if (carState[2] == 0 && skipUnlocked) {
                    canSkip = true;
                } else {
                    canSkip = false;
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
                barCurrent = 0;
                barMax = 0;
                alarmSprite.anim = sprites[29];
                alarmSprite.finished = true;
                endFlag = true;
                countdown2 = 0;
                Animation.reset();
                initSpawnPositions();
                gameTicks = 0L;
                gearCount = 3;
                // Mode 1 gets 2 gears and a bonusCounter of 20. Mode 3 gets a balance of 10000 and
                // a level2 of 8. Other modes keep 3 gears and a level2 of 2.
                if (carState[2] == 1) {
                    bonusCounter = 20;
                    gearCount = 2;
                } else if (carState[2] == 3) {
                    balance = 10000;
                    level2 = 8;
                }
                // This chained assignment overwrites the zeros given to bonusTimer and bonusTimer2
                // above, so all four start at 1000.
                damage = deathTimer = bonusTimer2 = bonusTimer = 1000;
                showBonus = false;
                break;
            case 22:
                flushState();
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
        buttonX = null;
        buttonY = null;
        buttonW = null;
        buttonH = null;
        buttonColor = null;
        backgroundImage2 = null;
        mapDataB = null;
        mapDataC = null;
        levelFlags = null;
        entryTimers = null;
        baseColors = null;
        shapeX = null;
        shapeY = null;
        segmentX = null;
        segmentY = null;
        segmentZ = null;
        compressedData = null;
        segmentTypes = null;
        if (tileData != null) {
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = null;
            }
            tileData = null;
        }
        if (tileMasks != null) {
            for (int i = 0; i < tileMasks.length; i++) {
                tileMasks[i] = null;
            }
            tileMasks = null;
        }
        segmentColors = null;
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
        shapeOffsets = null;
        compressed = null;
        if (shapeTables != null) {
            for (int i = 0; i < shapeTables.length; i++) {
                if (shapeTables[i] != null) {
                    for (int j = 0; j < shapeTables[i].length; j++) {
                        shapeTables[i][j] = null;
                    }
                    shapeTables[i] = null;
                }
            }
            shapeTables = null;
        }
        buttonAlpha = null;
        buttonIds = null;
        buttonStates = null;
        // The shared AnimPlayer objects themselves are kept. Only their frame data and AnimData
        // links are cleared.
        if (glyphFont != null) {
            glyphFont.frameData = null;
            glyphFont.anim = null;
        }
        if (carSprite != null) {
            carSprite.frameData = null;
            carSprite.anim = null;
        }
        if (effectRenderer != null) {
            effectRenderer.frameData = null;
            effectRenderer.anim = null;
        }
        if (scoreSprite != null) {
            scoreSprite.frameData = null;
            scoreSprite.anim = null;
        }
        if (arrowSprite != null) {
            arrowSprite.frameData = null;
            arrowSprite.anim = null;
        }
        if (alarmSprite != null) {
            alarmSprite.frameData = null;
            alarmSprite.anim = null;
        }
        if (menuExtras != null) {
            menuExtras.frameData = null;
            menuExtras.anim = null;
        }
        pixelBuffer = null;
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
                    sprites[i].dispose();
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
}
