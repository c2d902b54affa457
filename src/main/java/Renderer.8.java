import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Renderer extends Canvas implements Runnable {

    public static boolean running = true;

    public static Graphics graphics;

    public static InputStream dataStream;

    public static int frameCounter;

    public static long totalTime;

    public static long elapsedTime;

    public static long startTime;

    public static int cameraX3;

    public static int counter;

    public static boolean paused;

    public static long elapsedTime2;

    public static boolean exitRequested;

    public static boolean gameOver = false;

    public static int hudAlpha;

    public static boolean cheatUnlocked;

    public static int animIndex;

    public static int selectedIndex;

    public static int cursor;

    public static int menuDepth;

    public static boolean musicOn;

    public static boolean needsRedraw;

    /**
     * Layout: [0] car, [1] track, [2] mode 0 to 3, [3] bet index into bonusLimits, [4..11] the
     * chosen level of each of the 8 parts. [4] is also the colour on the car screen.
     */
    public static int[] carSettings;

    /**
     * Stack of state numbers indexed by menuDepth. [0] is the root, and [menuDepth - 1] tells a
     * screen which one opened it.
     */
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

    /**
     * Per car, bit part * 4 + level is set for each owned upgrade level. -1 owns all of them.
     */
    public static int[] checkpointTimes;

    /**
     * One bit per car flagged new. coins2 does the same per mode and bestTime per track.
     */
    public static int coins;

    public static int bestTime;

    public static int coins2;

    /**
     * Same bit layout as checkpointTimes. These bits mark levels that blink until the cursor lands
     * on them.
     */
    public static int[] carBestScores;

    public static int meter;

    public static int cameraX4;

    public static int bonus;

    public static int bonus2;

    public static int boostTimer;

    public static int lapCount;

    public static int bestLevel;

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

    public static int auxTimer;

    public static int auxLimit;

    public static String currentText;

    public static Sprite2[] sprites;

    public static Image[][] spriteFrames;

    public static int[][] frameOffsetX;

    public static int[][][] collisionMap;

    public static Sprite carSprite;

    public static Sprite enemySprite;

    public static Sprite leftSprite;

    public static Sprite panelSprite;

    public static Sprite buttonSprite;

    public static Sprite bulletSprite;

    public static Sprite alertPainter;

    public static byte moveDir;

    public static int roadPosition;

    public static int comboCount2;

    public static int meterTarget;

    public static int meterNew;

    public static int countdown2;

    public static boolean countdownActive;

    public static int gaugeMin;

    public static int gaugeMax;

    public static short[][] fontMetrics;

    public static byte[][] textData;

    public static int focalLength;

    public static int cameraY;

    public static int cameraHeight;

    public static int cameraScaleFixed;

    public static int clipLeft;

    public static int clipBottom;

    public static int[] layoutData;

    public static Image backdropImage;

    public static int angleIndex;

    public static int backdropY;

    public static int backdropWidth;

    public static int horizonY2;

    public static int cameraOffset;

    public static int skyColor;

    public static int groundColor;

    public static int colorTertiary;

    public static int colorPrimary;

    public static int colorGrass;

    public static int colorAccent;

    public static int trackLength;

    public static int firstIndex;

    public static int columnCount;

    public static short[] bulletKinds;

    public static short[][] bulletPaths;

    public static int[][] bulletTimers;

    public static int horizonLimit;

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

    public static Actor player;

    public static Actor[] enemies;

    public static Actor bossUnit;

    public static Actor floorEffect;

    public static Actor[] enemies2;

    public static Actor endUnit;

    public static Actor[] activeEntities;

    public static byte bonusLevel;

    public static int eventCount;

    public static boolean confirmReady;

    public static boolean clearScreenNeeded = false;

    public static boolean demoMode;

    public static boolean finalScreenShown;

    public static byte resultState;

    public static int stateTimer;

    public static int extraPoints;

    public static int detailThreshold;

    /**
     * Read in pairs per car, at index car * 2 + 1, for the mode 1 briefing.
     */
    public static byte[] animationOrder = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};

    /**
     * Text tier per track 0 to 7.
     */
    public static byte[] carTierTable = {0, 0, 0, 1, 1, 1, 2, 2};

    /**
     * Price per car 0 to 9. The first three cost nothing.
     */
    public static int[] scoreThresholds = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};

    /**
     * Indexed by bonusLevel 0 to 2 in mode 0.
     */
    public static int[] bonusAmounts = {5000, 2500, 1000};

    public static int[] bonusLimits = {10000, 20000, 50000};

    /**
     * Image slots per car. [0] holds the body, and [2] and [3] the part images. All of them are
     * freed when leaving that car.
     */
    public static byte[][] frameIndices2 = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67},
            {68, 69, 70, 71}, {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};

    public static byte[][] labelIndices;

    /**
     * A bit set in keyPressed and clear here is a new press. The reverse test, keyState &
     * ~keyPressed, catches the other edge.
     */
    public static int keyState;

    public static int keyPressed;

    public static int languageIndex;

    public static String[] languageCodes;

    public static int labelX;

    public static int menuWidth;

    public static boolean fastMode;

    public static int channelCount;

    public static byte portB;

    public static int gameState;

    public static int bonusIndex;

    public static int autoScrollTime;

    public static boolean blinkVisible;

    public static int[][] matrix;

    public static int matrixIndex;

    // Runs one frame of the current screen; keys newly pressed this frame are (~keyState & keyPressed).
    public static final void updateGame() {
        // paused flips on every call, so it alternates from frame to frame whatever the screen.
        paused = !paused;
        startTime = elapsedTime;
        elapsedTime = System.currentTimeMillis();
        // Frame delta in ms. Example: a previous stamp of 1000 and now 1040 give 40.
        cameraX3 = (int) (elapsedTime - startTime);
        totalTime += (long) cameraX3;
        frameCounter++;
        // counter stops at -1. Screens treat counter < 1 or < 0 as the end of their intro, and
        // counter == 10 as the first frame after it was set to 11.
        if (counter >= 0) {
            counter--;
        }
        // restart the menu music once it has stopped
        if (gameState < 43 && gameState > 7 && (gameState < 14 || gameState > 19) && gameState != 34 && gameState != 35) {
            if (!isAnyPlaying()) {
                if (counter < 0 && --channelCount < 0) {
                    playSound(0, 1);
                }
            } else {
                channelCount = 5;
            }
        }
        // restart the garage music once it has stopped
        if (gameState >= 14 && gameState <= 19) {
            if (!isAnyPlaying()) {
                if (counter < 0 && --channelCount < 0) {
                    playSound(1, 0);
                }
            } else {
                channelCount = 5;
            }
        }
        // Keys must be sampled before the switch so every screen sees the same edges this frame.
        updateKeys();
        screens:
        switch (gameState) {
            case 0:
                counter = 40;
                gameState = 1;
                animIndex = 0;
                detectLocale();
                // If loading saved data fails, gameOver routes the splash to state 5 instead of
                // the language screen.
                if (!persistData(false)) {
                    gameOver = true;
                }
                // fall through
            case 1:
            case 2:
            case 3: {
                // exitRequested here redraws the loading screen from scratch and restarts at step
                // 0.
                if (exitRequested) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawLoadingBackground();
                    animIndex = 0;
                    // State 3 passes false to the loader and states 1 and 2 pass true, both here
                    // and for each step below.
                    if (gameState == 3) {
                        prepareLoading(false);
                    } else {
                        prepareLoading(true);
                    }
                }
                if (gameState == 1 && animIndex == 0) {
                    if (spriteFrames[0][0] == null) {
                        loadPack("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawImage(spriteFrames[0][0], 160, 120, 3);
                }
                if (gameState == 3) {
                    loadMenuStep(animIndex++, false);
                } else {
                    loadMenuStep(animIndex++, true);
                }
                drawProgressBar(160, 228, animIndex, 19);
                // Loading has 19 steps. State 1 holds the splash for 3000 ms, state 3 opens the
                // main menu on item 4, and state 2 picks the results screen.
                if (animIndex == 19) {
                    int startItem = 0;
                    if (gameState == 1) {
                        gameState = 4;
                        selectedIndex = 0;
                        elapsedTime2 = System.currentTimeMillis() + 3000L;
                    } else if (gameState == 3) {
                        gameState = 10;
                        startItem = 4;
                    } else if (gameState == 2) {
                        carSprite.sprite = sprites[1];
                        carSprite.style = 0;
                        if (carsLoaded) {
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
                        reloadMenu();
                        // Cleared so a later reload through state 2 ends on the main menu unless a
                        // race sets it again.
                        carsLoaded = false;
                    }
                    System.gc();
                    // Entering the main menu resets the menu stack, with the main menu as its
                    // root, and zeroes all 12 carSettings.
                    if (gameState == 10) {
                        selectedIndex = startItem;
                        menuDepth = 0;
                        laneOffsets[menuDepth] = gameState;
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
                if (System.currentTimeMillis() >= elapsedTime2) {
                    clearImageSlot(0);
                    System.gc();
                    if (gameOver) {
                        gameState = 5;
                        break;
                    }
                    textData = readTextBlocks(0);
                    gameState = 7;
                    break;
                }
                exitRequested = false;
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawImage(spriteFrames[0][0], 160, 120, 3);
                break;
            case 5:
                initImages();
                break;
            case 6:
                if (updateMenu()) {
                    persistData(true);
                    gameState = 7;
                }
                break;
            case 7: {
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawBytes(textData[98], 0, 160, 60, 17);
                drawCarIcons(-1, 95);
                for (int item = 0; item < 2; item++) {
                    drawBytes(textData[94 - item], 0, 150, 120 + fontMetrics[0][1] * item, 20);
                    if (item == selectedIndex) {
                        drawBytes(textData[1], 0, 145, 120 + fontMetrics[0][1] * item, 24);
                    }
                }
                // Both lists wrap. The 0x201 mask moves from 0 to 1, and 0x8002 moves from 1 to 0.
                if ((~keyState & keyPressed & 0x201) != 0) {
                    selectedIndex = selectedIndex == 0 ? 1 : selectedIndex - 1;
                    break;
                }
                if ((~keyState & keyPressed & 0x8002) != 0) {
                    selectedIndex = selectedIndex == 1 ? 0 : selectedIndex + 1;
                    break;
                }
                // Either the 0x1010 or the 0x200000 mask confirms, here and on the other screens.
                if ((~keyState & keyPressed & 0x1010) == 0 && (~keyState & keyPressed & 0x200000) == 0) {
                    break;
                }
                // Row 0 turns a difficulty2 of 0 into 2 and leaves other values alone. Row 1 sets
                // it to 0.
                if (selectedIndex == 0) {
                    if (difficulty2 == 0) {
                        difficulty2 = 2;
                    }
                } else {
                    difficulty2 = 0;
                }
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                gameState = 8;
                selectedIndex = 0;
                break;
            }
            case 8:
                loadResources();
                extractSprite(1, 0, 1);
                reloadMenu();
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
                if (anyKeyPressed()) {
                    playSound(4, 1);
                    gameState = 10;
                    selectedIndex = 0;
                    menuDepth = 0;
                    laneOffsets[menuDepth] = gameState;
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
                byte[][] entries = {textData[2], textData[3], textData[4], labelIndices[0],
                        textData[5], textData[6], textData[7], textData[8]};
                menuIcons = new Image[16];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                for (int item = 0; item < entries.length; item++) {
                    if (item == 3) {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 2;
                        menuIcons[item] = renderTextImage(entries[item], 0, 20);
                        carSprite.sprite = sprites[0];
                        carSprite.style = 0;
                    } else {
                        menuIcons[item] = renderTextImage(entries[item], 0, 20);
                    }
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int item = entries.length; item < entries.length * 2; item++) {
                    menuIcons[item] = renderTextImage(entries[item - entries.length], 0, 20);
                }
                reloadMenu();
                gameState = 11;
                counter = 11;
                firstRun = false;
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
                drawCarIcons(-1, 95);
                if (counter < 1) {
                    drawSelectionBar(22, 80, fontMetrics[0][1] + 2, true);
                }
                for (int item = 0; item < 8; item++) {
                    int icon = item == selectedIndex ? item + 8 : item;
                    if (item == 3) {
                        if (menuIcons[item].getWidth() > 242) {
                            if (itemOffset(item) == 0) {
                                Extras.drawIcon(graphics, 280, 80 + (fontMetrics[0][1] + 2) * item + 1, 6);
                            }
                            // the long entry scrolls back and forth
                            if (levelIndex < -40 || levelIndex > 40) {
                                difficulty = -difficulty;
                            }
                            levelIndex += difficulty;
                            setClipRect(33, 80 + (fontMetrics[0][1] + 2) * item - (fontMetrics[0][1] + 2 >> 1), 242,
                                    fontMetrics[0][1]);
                            // -25 + 58 gives 33, the left edge of the other rows, when levelIndex
                            // is 0.
                            drawImage(menuIcons[icon], -25 + levelIndex + 58 + itemOffset(item),
                                    80 + (fontMetrics[0][1] + 2) * item, 6);
                            setClipRect(0, 0, 320, 240);
                        } else {
                            if (itemOffset(item) == 0) {
                                Extras.drawIcon(graphics, 33 + menuIcons[item].getWidth() + 2,
                                        80 + (fontMetrics[0][1] + 2) * item + 1, 6);
                            }
                            drawImage(menuIcons[icon], 33 + itemOffset(item), 80 + (fontMetrics[0][1] + 2) * item, 6);
                        }
                    } else {
                        drawImage(menuIcons[icon], 33 + itemOffset(item), 80 + (fontMetrics[0][1] + 2) * item, 6);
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
                            Extras.screenWidth = 320;
                            Extras.screenHeight = 240;
                            Extras.init(graphics, 0, 5);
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
                    pushMenu();
                    break;
                }
                if (choice == 0) {
                    // cheat key sequence
                    switch (hudAlpha) {
                        case 0:
                            if ((~keyState & keyPressed & 0x4000) != 0) {
                                hudAlpha++;
                                break;
                            }
                            if ((~keyState & keyPressed & 0x400) == 0 && (~keyState & keyPressed & 0x10000) == 0
                                    && (~keyState & keyPressed & 0x100) == 0) {
                                break;
                            }
                            hudAlpha = 0;
                            break;
                        case 1:
                            if ((~keyState & keyPressed & 0x400) != 0) {
                                hudAlpha++;
                                break;
                            }
                            if ((~keyState & keyPressed & 0x4000) == 0 && (~keyState & keyPressed & 0x10000) == 0
                                    && (~keyState & keyPressed & 0x100) == 0) {
                                break;
                            }
                            hudAlpha = 0;
                            break;
                        case 2:
                            if ((~keyState & keyPressed & 0x10000) != 0) {
                                hudAlpha++;
                                break;
                            }
                            if ((~keyState & keyPressed & 0x400) == 0 && (~keyState & keyPressed & 0x4000) == 0
                                    && (~keyState & keyPressed & 0x100) == 0) {
                                break;
                            }
                            hudAlpha = 0;
                            break;
                        case 3:
                            if ((~keyState & keyPressed & 0x100) != 0) {
                                hudAlpha++;
                                break;
                            }
                            if ((~keyState & keyPressed & 0x400) == 0 && (~keyState & keyPressed & 0x10000) == 0
                                    && (~keyState & keyPressed & 0x4000) == 0) {
                                break;
                            }
                            hudAlpha = 0;
                            break;
                        case 4:
                            if ((~keyState & keyPressed & 0x100) != 0) {
                                playSound(4, 1);
                                cheatUnlocked = true;
                                hudAlpha = 0;
                                // soundVolume, graphicsQuality and controlMode are compared with
                                // car, track and mode indexes. 10, 8 and 4 open all cars, tracks
                                // and modes, and -1 owns every upgrade level of every car.
                                totalScore = 10000000;
                                soundVolume = 10;
                                graphicsQuality = 8;
                                controlMode = 4;
                                for (int car = 0; car < 10; car++) {
                                    checkpointTimes[car] = -1;
                                }
                                saveProgress();
                                break;
                            }
                            if ((~keyState & keyPressed & 0x400) != 0) {
                                playSound(4, 1);
                                hudAlpha = 0;
                                totalScore += 10000;
                                saveProgress();
                                break;
                            }
                            if ((~keyState & keyPressed & 0x4000) == 0 && (~keyState & keyPressed & 0x10000) == 0) {
                                break;
                            }
                            hudAlpha = 0;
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
                    // Modes from controlMode up get a "^ " prefix and style 1, and they are drawn
                    // 9 px further left.
                    if (item < controlMode) {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 0;
                    } else {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 1;
                    }
                    int textId = 10 + item;
                    if (item < controlMode) {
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
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int item = 4; item < 8; item++) {
                    menuIcons[item] = renderTextImage(textData[10 + item - 4], 0, 20);
                }
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                int item;
                for (item = 8; item < 12; item++) {
                    byte[] wrapped = wrapText(textData[47 + item - 8], 1, 318, 44);
                    menuIcons[item] = renderTextImage(wrapped, 1, 17);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[item] = renderTextImage(textData[9], 0, 20);
                reloadMenu();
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
                drawCarIcons(91, 95);
                drawImage(menuIcons[12], 160, 49, 17);
                if (counter < 1) {
                    drawSelectionBar(47, 78, fontMetrics[0][1] + 2, true);
                    drawImage(menuIcons[8 + selectedIndex], 160, 171, 3);
                }
                // A mode flagged new in coins2 stops blinking once it has been selected.
                if ((coins2 & 1 << selectedIndex) != 0) {
                    coins2 &= ~(1 << selectedIndex);
                }
                for (int mode = 0; mode < 4; mode++) {
                    int icon = mode == selectedIndex ? mode + 4 : mode;
                    if ((coins2 & 1 << mode) != 0 && frameCounter % 16 < 8) {
                        enemySprite.sprite = sprites[3];
                        enemySprite.setFrame(14);
                        enemySprite.paint(48, 78 + (fontMetrics[0][1] + 2) * mode);
                    }
                    drawImage(menuIcons[icon], 58 + itemOffset(mode) - (mode < controlMode ? 0 : 9),
                            78 + (fontMetrics[0][1] + 2) * mode, 6);
                }
                int choice;
                // The first argument limits choices to the unlocked modes.
                if ((choice = handleMenuInput(controlMode, 3)) > 0) {
                    switch (selectedIndex) {
                        case 0:
                            gameState = 20;
                            carSettings[2] = 0;
                            break;
                        case 1:
                            gameState = 22;
                            carSettings[2] = 1;
                            // Modes 1 and 3 pick the track at random, with graphicsQuality as the
                            // bound, instead of showing track selection.
                            carSettings[1] = randomInt(0, graphicsQuality);
                            break;
                        case 2:
                            gameState = 20;
                            carSettings[2] = 2;
                            break;
                        case 3:
                            gameState = 44;
                            carSettings[2] = 3;
                            carSettings[1] = randomInt(0, graphicsQuality);
                            break;
                        default:
                            break;
                    }
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
                }
                break;
            }
            case 14: {
                menuIcons = new Image[17];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                for (int car = 0; car < 10; car++) {
                    if (car < soundVolume) {
                        menuIcons[car] = renderTextImage(textData[102 + car], 0, 20);
                    } else {
                        String text = "";
                        try {
                            // Locked cars show their price. Example: car 4 shows 100000 $.
                            text = new String(textData[101], "ISO8859_1") + " " + scoreThresholds[car] + " $";
                        } catch (Exception e) {}
                        menuIcons[car] = createTextImage(text, 0, 20);
                    }
                }
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                for (int item = 10; item < 13; item++) {
                    int textId;
                    // Text 115 is replaced by 116 when useMetric is off.
                    if ((textId = 112 + item - 10) == 115 && !useMetric) {
                        textId++;
                    }
                    menuIcons[item] = renderTextImage(textData[textId], 1, 20);
                }
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[16] = createTextImage(totalScore + " $", 2, 20);
                helpMenuSetup();
                selectedIndex = carSettings[0];
                cursor = carSettings[4];
                enterSubMenu();
                reloadMenu();
                gameState = 15;
                goBackMenu(0);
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
                if (selectedIndex < soundVolume) {
                    drawCarIcons(91, 95);
                } else {
                    drawCarIcons(91, -1);
                }
                drawSeparator(0, 15);
                drawSeparator(0, 32);
                drawSeparator(0, 42);
                drawSeparator(0, 74);
                drawSeparator(0, 125);
                drawSeparator(0, 190);
                graphics.setColor(2894892);
                fillClippedRect(0, 44, 320, 29);
                if (selectedIndex < soundVolume) {
                    // carData2[car][0][6] is the number of colour swatches and carData2[car][33]
                    // their colours. The swatches are 8 px apart.
                    for (int color = 0; color < carData2[selectedIndex][0][6]; color++) {
                        graphics.setColor(carData2[selectedIndex][33][color]);
                        fillClippedRect(274, 44 + 8 * color, 26, 6);
                        if (color == cursor) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(274, 44 + 8 * color, 25, 5);
                    }
                }
                drawImageStyled(menuIcons[selectedIndex], 22, 23, 6, 0);
                drawCarPreview(selectedIndex, 58, 58);
                if (selectedIndex < soundVolume) {
                    enemySprite.sprite = sprites[5 + selectedIndex];
                    enemySprite.setFrame(1);
                    enemySprite.paint(0, 24);
                }
                enemySprite.sprite = sprites[3];
                int previousCar = selectedIndex == 0 ? 9 : selectedIndex - 1;
                // A neighbour flagged new in coins blinks, while an unflagged one is always drawn.
                // Locked neighbours use style 2.
                if ((coins & 1 << previousCar) != 0 && frameCounter % 16 < 8 || (coins & 1 << previousCar) == 0) {
                    enemySprite.style = (byte) (previousCar < soundVolume ? 0 : 2);
                    enemySprite.setFrame(0);
                    enemySprite.paint(10, 58);
                }
                int nextCar = selectedIndex == 9 ? 0 : selectedIndex + 1;
                if ((coins & 1 << nextCar) != 0 && frameCounter % 16 < 8 || (coins & 1 << nextCar) == 0) {
                    enemySprite.style = (byte) (nextCar < soundVolume ? 0 : 2);
                    enemySprite.setFrame(1);
                    enemySprite.paint(108, 58);
                }
                enemySprite.style = 0;
                if (labels[0] == null) {
                    buildCarStats(selectedIndex);
                    carSprite.sprite = sprites[1];
                    carSprite.style = 0;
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
                if ((~keyState & keyPressed & 0x804) == 0 && (~keyState & keyPressed & 0x2008) == 0) {
                    if ((~keyState & keyPressed & 0x201) != 0) {
                        if (selectedIndex >= soundVolume) {
                            break;
                        }
                        cursor = cursor == 0 ? carData2[selectedIndex][0][6] - 1 : cursor - 1;
                        carSettings[4] = cursor;
                        extractSprite(frameIndices2[selectedIndex][0], cursor, 1);
                        break;
                    }
                    if ((~keyState & keyPressed & 0x8002) != 0) {
                        if (selectedIndex >= soundVolume) {
                            break;
                        }
                        cursor = cursor == carData2[selectedIndex][0][6] - 1 ? 0 : cursor + 1;
                        carSettings[4] = cursor;
                        extractSprite(frameIndices2[selectedIndex][0], cursor, 1);
                        break;
                    }
                    if ((~keyState & keyPressed & 0x1010) == 0 && (~keyState & keyPressed & 0x200000) == 0) {
                        if ((~keyState & keyPressed & 0x500000) != 0) {
                            // Going back never leaves a locked car remembered in carSettings[0].
                            if (carSettings[0] >= soundVolume) {
                                carSettings[0] = 0;
                            }
                            for (int n = 0; n < frameIndices2[selectedIndex].length; n++) {
                                clearImageSlot(frameIndices2[selectedIndex][n]);
                            }
                            System.gc();
                            popMenu();
                            playSound(4, 1);
                        }
                        break;
                    }
                    if (selectedIndex >= soundVolume) {
                        break;
                    }
                    // Coming straight from the main menu opens tuning directly. Otherwise the car
                    // screen with race and tune options follows.
                    if (laneOffsets[menuDepth - 1] == 10) {
                        gameState = 18;
                    } else {
                        gameState = 16;
                    }
                    coins &= ~(1 << selectedIndex);
                    storeCarSetup();
                    pushMenu();
                    playSound(4, 1);
                    break;
                }
                // Before switching, an owned car's choice is stored, its image slots are freed and
                // its new flag is cleared.
                if (selectedIndex < soundVolume) {
                    carSettings[0] = selectedIndex;
                    carSettings[4] = cursor;
                    storeCarSetup();
                }
                if ((coins & 1 << selectedIndex) != 0) {
                    coins &= ~(1 << selectedIndex);
                }
                for (int n = 0; n < frameIndices2[selectedIndex].length; n++) {
                    clearImageSlot(frameIndices2[selectedIndex][n]);
                }
                if ((~keyState & keyPressed & 0x804) != 0) {
                    selectedIndex = selectedIndex == 0 ? 9 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 9 ? 0 : selectedIndex + 1;
                }
                carSettings[0] = selectedIndex;
                helpMenuSetup();
                cursor = carSettings[4];
                enterSubMenu();
                goBackMenu(0);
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
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                for (int item = 0; item < 2; item++) {
                    menuIcons[item] = renderTextImage(textData[117 + item], 0, 20);
                    // labelX keeps the widest option inside the screen. Example: widths of 120 and
                    // 150 give 170.
                    labelX = Math.min(320 - menuIcons[item].getWidth(), labelX);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int item = 2; item < 4; item++) {
                    menuIcons[item] = renderTextImage(textData[117 + item - 2], 0, 20);
                    labelX = Math.min(320 - menuIcons[item].getWidth(), labelX);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[4] = renderTextImage(textData[102 + carSettings[0]], 0, 20);
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                for (int item = 5; item < 8; item++) {
                    int textId;
                    if ((textId = 112 + item - 5) == 115 && !useMetric) {
                        textId++;
                    }
                    menuIcons[item] = renderTextImage(textData[textId], 1, 20);
                }
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[11] = createTextImage(totalScore + " $", 2, 20);
                reloadMenu();
                gameState = 17;
                goBackMenu(0);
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
                drawCarIcons(91, 95);
                drawSeparator(0, 15);
                drawSeparator(0, 32);
                drawSeparator(0, 42);
                drawSeparator(0, 74);
                drawSeparator(0, 125);
                drawSeparator(0, 190);
                graphics.setColor(2894892);
                fillClippedRect(0, 44, 320, 29);
                drawCarPreview(carSettings[0], 78, 58);
                enemySprite.sprite = sprites[5 + carSettings[0]];
                enemySprite.setFrame(1);
                enemySprite.paint(0, 24);
                drawImageStyled(menuIcons[4], 22, 23, 6, 0);
                drawSelectionBar(labelX - 11, 138, fontMetrics[0][1] + 2, true);
                for (int option = 0; option < 2; option++) {
                    int icon = option == selectedIndex ? option + 2 : option;
                    drawImage(menuIcons[icon], labelX - 2, 138 + (fontMetrics[0][1] + 2) * option, 6);
                }
                if (labels[0] == null) {
                    buildCarStats(carSettings[0]);
                    carSprite.sprite = sprites[1];
                    carSprite.style = 0;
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
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
                }
                break;
            }
            case 18: {
                menuIcons = new Image[22];
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int item = 0; item < 8; item++) {
                    menuIcons[item] = renderTextImage(textData[119 + item], 0, 20);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[8] = renderTextImage(textData[102 + carSettings[0]], 0, 20);
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                for (int item = 13; item < 17; item++) {
                    int textId;
                    if ((textId = 112 + item - 13) == 115 && !useMetric) {
                        textId++;
                    }
                    menuIcons[item] = renderTextImage(textData[textId], 1, 20);
                }
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[21] = createTextImage(totalScore + " $", 2, 20);
                reloadMenu();
                cursor = carSettings[4];
                musicOn = false;
                needsRedraw = true;
                gameState = 19;
                counter = 11;
                exitRequested = true;
                goBackMenu(0);
            }
            // fall through
            case 19: {
                // tuning: parts and their upgrade levels
                setClipRect(0, 0, 320, 240);
                // Unless a full redraw is due, only the band of the title image behind the level
                // list is redrawn.
                if (counter != 10 && !exitRequested && !needsRedraw) {
                    drawImageRegion(spriteFrames[1][0], 0, 83, 320, 45, 0, 0, 96, 20);
                } else {
                    drawImage(spriteFrames[1][0], 160, 13, 17);
                }
                if (counter == 10 || exitRequested || needsRedraw) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 22);
                    fillClippedRect(0, 191, 320, 13);
                    fillClippedRect(0, 227, 320, 13);
                    drawSeparator(0, 203);
                    if (laneOffsets[menuDepth - 1] == 16) {
                        drawCarIcons(91, 97);
                    } else {
                        drawCarIcons(91, -1);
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
                    drawCarPreview(carSettings[0], 78, 38);
                    enemySprite.sprite = sprites[5 + carSettings[0]];
                    enemySprite.setFrame(1);
                    enemySprite.paint(0, 10);
                    enemySprite.sprite = sprites[3];
                    for (int part = 0; part < 8; part++) {
                        if (part == selectedIndex) {
                            enemySprite.style = 0;
                        } else if (carData2[carSettings[0]][part * 4 + 1][0] != 65535) {
                            enemySprite.style = 1;
                        } else {
                            enemySprite.style = 2;
                        }
                        enemySprite.setFrame(4 + part);
                        enemySprite.paint(11 + part * 22, 72);
                    }
                    drawImage(menuIcons[selectedIndex], 24, 86, 6);
                    enemySprite.style = 0;
                    enemySprite.setFrame(0);
                    enemySprite.paint(24 - fontMetrics[0][2], 87);
                    enemySprite.setFrame(1);
                    enemySprite.paint(24 + menuIcons[selectedIndex].getWidth() + fontMetrics[0][2], 87);
                    // Rows part * 4 + 1 to part * 4 + 4 hold up to four levels, with [0] the text
                    // and [1] the price in thousands. The list stops at the first 65535.
                    if (menuIcons[9] == null && carData2[carSettings[0]][selectedIndex * 4 + 1][0] != 65535) {
                        carSprite.sprite = sprites[1];
                        carSprite.style = 0;
                        int textId;
                        for (int level = 9; level < 13
                                && (textId = carData2[carSettings[0]][selectedIndex * 4 + 1 + level - 9][0]) != 65535; level++) {
                            int car = carSettings[0];
                            // Ownership bit of a level. Example: part 2, level 3 is bit 11.
                            if ((checkpointTimes[car] & 1 << selectedIndex * 4 + (level - 9)) != 0) {
                                menuIcons[level] = renderTextImage(textData[textId], 1, 20);
                            } else {
                                // Example: a stored 12 shows as 12000 $.
                                int price = carData2[carSettings[0]][selectedIndex * 4 + 1 + level - 9][1] * 1000;
                                String text = "";
                                try {
                                    text = new String(textData[101], "ISO8859_1") + " " + price + " $";
                                } catch (Exception e) {}
                                menuIcons[level] = createTextImage(text, 1, 20);
                            }
                        }
                        for (int level = 1; level <= 4; level++) {
                            goBackMenu(level);
                        }
                    }
                }
                setClipRect(0, 0, 320, 240);
                drawImageStyled(menuIcons[8], 22, 9, 6, 0);
                if (counter < 1) {
                    graphics.setColor(16095010);
                    fillClippedRect(23, 97 + (fontMetrics[1][1] + 1) * cursor, menuIcons[9 + cursor].getWidth() + 2,
                            menuIcons[9 + cursor].getHeight() - 1);
                }
                // Drawing stops at the first missing level.
                for (int level = 0; level < 4 && menuIcons[9 + level] != null; level++) {
                    // Levels flagged in carBestScores blink every 2 frames once the intro has
                    // ended.
                    if (counter >= 0 || (frameCounter & 2) == 0
                            || (carBestScores[carSettings[0]] & 1 << selectedIndex * 4 + level) == 0) {
                        drawImageStyled(menuIcons[9 + level], 24 + itemOffset(level),
                                95 + (fontMetrics[1][1] + 1) * level, 20, level + 1);
                    }
                }
                if (counter == 10 || exitRequested || needsRedraw) {
                    if (labels[0] == null) {
                        buildCarStats(carSettings[0]);
                        carSprite.sprite = sprites[1];
                        carSprite.style = 0;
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
                if ((~keyState & keyPressed & 0x804) == 0 && (~keyState & keyPressed & 0x2008) == 0
                        && (~keyState & keyPressed & 0x1010) == 0) {
                    if ((~keyState & keyPressed & 0x201) == 0 && (~keyState & keyPressed & 0x8002) == 0) {
                        // This mask only starts a race when tuning was opened from the car screen
                        // (state 16).
                        if ((~keyState & keyPressed & 0x200000) != 0) {
                            if (laneOffsets[menuDepth - 1] == 16) {
                                gameState = 44;
                                storeCarSetup();
                                pushMenu();
                                playSound(4, 1);
                            }
                            break;
                        }
                        if ((~keyState & keyPressed & 0x500000) != 0) {
                            storeCarSetup();
                            popMenu();
                            playSound(4, 1);
                        }
                        break;
                    }
                    int car = carSettings[0];
                    // move to the previous or next owned upgrade level
                    chooseLevel: {
                        if ((~keyState & keyPressed & 0x201) != 0) {
                            // With no owned level below, the cursor jumps to the highest owned
                            // one. The scan has no lower bound, so every part shown needs at least
                            // one owned level.
                            if (cursor <= 0 || (checkpointTimes[car] & 1 << selectedIndex * 4 + cursor - 1) == 0) {
                                cursor = 3;
                                while (true) {
                                    if (carData2[carSettings[0]][selectedIndex * 4 + 1 + cursor][0] != 65535
                                            && (checkpointTimes[car] & 1 << selectedIndex * 4 + cursor) != 0) {
                                        break chooseLevel;
                                    }
                                    cursor--;
                                }
                            }
                            cursor--;
                        } else {
                            if ((~keyState & keyPressed & 0x8002) == 0) {
                                break screens;
                            }
                            // Moving forward wraps to level 0 at the last owned level.
                            if (cursor < 3 && carData2[carSettings[0]][selectedIndex * 4 + 1 + cursor + 1][0] != 65535
                                    && (checkpointTimes[car] & 1 << selectedIndex * 4 + cursor + 1) != 0) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                        }
                    }
                    carSettings[4 + selectedIndex] = cursor;
                    carBestScores[car] &= ~(1 << selectedIndex * 4 + cursor);
                    // Part 0 reloads the car body for the level. Parts 2 and 3 load their image
                    // for levels above 0.
                    if (selectedIndex == 0) {
                        extractSprite(frameIndices2[car][0], cursor, 1);
                    } else if (selectedIndex == 2 && cursor != 0) {
                        extractSprite(frameIndices2[car][3], cursor - 1, 1);
                    } else if (selectedIndex == 3 && cursor != 0) {
                        extractSprite(frameIndices2[car][2], cursor - 1, 1);
                    }
                    needsRedraw = true;
                    for (int n = 0; n < labels.length; n++) {
                        labels[n] = null;
                    }
                    System.gc();
                    break;
                }
                if ((~keyState & keyPressed & 0x804) != 0) {
                    selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    // Skips parts without levels; at least one part must have levels or this never
                    // ends.
                    while (carData2[carSettings[0]][selectedIndex * 4 + 1][0] == 65535) {
                        selectedIndex = selectedIndex == 0 ? 7 : selectedIndex - 1;
                    }
                } else {
                    selectedIndex = selectedIndex == 7 ? 0 : selectedIndex + 1;
                    while (carData2[carSettings[0]][selectedIndex * 4 + 1][0] == 65535) {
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
                    if (track < graphicsQuality) {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 0;
                    } else {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 1;
                    }
                    int textId = 127 + track;
                    if (track < graphicsQuality) {
                        menuIcons[track] = renderTextImage(textData[textId], 0, 20);
                    } else {
                        String text = "";
                        try {
                            text = "^ " + new String(textData[textId], "ISO8859_1");
                        } catch (Exception e) {}
                        menuIcons[track] = createTextImage(text, 0, 20);
                    }
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int track = 8; track < 16; track++) {
                    menuIcons[track] = renderTextImage(textData[127 + track - 8], 0, 20);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int track = 16; track < 24; track++) {
                    menuIcons[track] = renderTextImage(textData[135 + track - 16], 0, 20);
                }
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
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
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                for (int track = 32; track < 40; track++) {
                    // Tracks 0 to 2 use text 88, tracks 3 to 5 text 89, and tracks 6 and 7 text
                    // 90.
                    int textId = 88 + carTierTable[track - 32];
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
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[40] = createTextImage(totalScore + " $", 2, 20);
                extractSprite(44, 0, 1);
                reloadMenu();
                gameState = 21;
            }
            // fall through
            case 21: {
                // track selection
                setClipRect(0, 0, 320, 240);
                if (counter <= 0 || counter == 10 || exitRequested) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 8);
                    fillClippedRect(0, 191, 320, 13);
                    drawTitle(160, 13);
                    drawSeparator(0, 203);
                    drawCarIcons(91, 95);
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
                    if (musicOn) {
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
                if (counter <= 0 || counter == 10 || exitRequested) {
                    drawSelectionBar(12, 56, fontMetrics[0][1], selectedIndex < graphicsQuality);
                    drawImage(menuIcons[40], 320, 183, 24);
                    drawImage(menuIcons[32 + selectedIndex], 6, 168, 20);
                    drawImage(menuIcons[24 + selectedIndex], 160, 168, 20);
                    if ((bestTime & 1 << selectedIndex) != 0) {
                        bestTime &= ~(1 << selectedIndex);
                    }
                    for (int track = 0; track < 8; track++) {
                        int icon = track == selectedIndex && track < graphicsQuality ? track + 8 : track;
                        if ((bestTime & 1 << track) != 0 && frameCounter % 16 < 8) {
                            enemySprite.sprite = sprites[3];
                            enemySprite.setFrame(14);
                            enemySprite.paint(13, 56 + fontMetrics[0][1] * track);
                        }
                        drawImage(menuIcons[icon], 23 - (track < graphicsQuality ? 0 : 9), 56 + fontMetrics[0][1] * track, 6);
                    }
                    if (selectedIndex < graphicsQuality) {
                        enemySprite.sprite = sprites[3];
                        enemySprite.setFrame(15 + selectedIndex);
                        enemySprite.paint(170, 59);
                    }
                }
                int previousTrack = selectedIndex;
                int choice;
                // A confirm on a locked track does nothing; the checks below still run.
                if ((choice = handleMenuInput(8, 3)) > 0 && selectedIndex < graphicsQuality) {
                    carSettings[1] = selectedIndex;
                    // Mode 3 skips car selection and goes straight to race loading.
                    if (carSettings[2] == 3) {
                        gameState = 44;
                    } else {
                        gameState = 14;
                    }
                    bestTime &= ~(1 << selectedIndex);
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    clearImageSlot(44 + previousTrack);
                    System.gc();
                    popMenu();
                    break;
                }
                if ((~keyState & keyPressed & 0x201) == 0 && (~keyState & keyPressed & 0x8002) == 0) {
                    break;
                }
                counter = 11;
                // Only one track preview slot is kept loaded at a time.
                clearImageSlot(44 + previousTrack);
                extractSprite(44 + selectedIndex, 0, 1);
                System.gc();
                if ((~keyState & keyPressed & 0x201) != 0) {
                    musicOn = true;
                    break;
                }
                musicOn = false;
                break;
            }
            case 22: {
                menuIcons = new Image[7];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                for (int bet = 0; bet < 3; bet++) {
                    // Bets are 10000, 20000 and 50000. The chosen index goes to carSettings[3],
                    // and a win in mode 1 pays that amount.
                    String text = "" + bonusLimits[bet] + " $";
                    menuIcons[bet] = createTextImage(text, 0, 20);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                int bet;
                for (bet = 3; bet < 6; bet++) {
                    String text = "" + bonusLimits[bet - 3] + " $";
                    menuIcons[bet] = createTextImage(text, 0, 20);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[bet] = renderTextImage(textData[43], 0, 20);
                reloadMenu();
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
                drawCarIcons(91, 95);
                if (counter < 1) {
                    drawSelectionBar(47, 78, fontMetrics[0][1] + 6, true);
                }
                drawImage(menuIcons[6], 160, 49, 17);
                for (int bet = 0; bet < 3; bet++) {
                    int icon = bet == selectedIndex ? bet + 3 : bet;
                    drawImage(menuIcons[icon], 58 + itemOffset(bet), 78 + (fontMetrics[0][1] + 6) * bet, 6);
                }
                int choice;
                if ((choice = handleMenuInput(3, 3)) > 0) {
                    gameState = 14;
                    carSettings[3] = selectedIndex;
                    pushMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
                }
                break;
            }
            case 24: {
                menuIcons = new Image[40];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                for (int item = 0; item < 20; item++) {
                    menuIcons[item] = renderTextImage(textData[14 + item], 0, 20);
                }
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
                for (int item = 20; item < 40; item++) {
                    menuIcons[item] = renderTextImage(textData[14 + item - 20], 0, 20);
                }
                reloadMenu();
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
                drawCarIcons(91, 95);
                drawSelectionBar(9, 72, fontMetrics[0][1] + 6, false);
                for (int option = 0; option < 4; option++) {
                    int icon = option == selectedIndex ? option + 20 : option;
                    drawImage(menuIcons[icon], 20, 72 + (fontMetrics[0][1] + 6) * option, 6);
                    switch (option) {
                        case 0:
                            // Value icons: units 10 and 11, difficulty2 6 to 9, finished2 4 and 5,
                            // language 13 to 18. The selected versions are 20 higher.
                            icon = (option == selectedIndex ? 30 : 10) + (useMetric ? 0 : 1);
                            break;
                        case 1:
                            icon = (option == selectedIndex ? 26 : 6) + difficulty2;
                            break;
                        case 2:
                            icon = (option == selectedIndex ? 24 : 4) + (finished2 ? 1 : 0);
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
                        enemySprite.sprite = sprites[3];
                        enemySprite.setFrame(1);
                        enemySprite.paint(298, 72 + (fontMetrics[0][1] + 6) * option);
                        enemySprite.measureFrame(0);
                        // The value is right-aligned so the right arrow fits at x 298, and the
                        // left arrow sits just before it.
                        int valueRight = 300 - (enemySprite.frameWidth - fontMetrics[0][2]);
                        drawImage(menuIcons[icon], valueRight, 72 + (fontMetrics[0][1] + 6) * option, 10);
                        int valueLeft = valueRight - (menuIcons[icon].getWidth() + fontMetrics[0][2]);
                        enemySprite.setFrame(0);
                        enemySprite.paint(valueLeft + 2, 72 + (fontMetrics[0][1] + 6) * option);
                    }
                }
                int choice;
                // Leaving options saves the settings.
                if ((choice = handleMenuInput(4, 2)) < 0) {
                    popMenu();
                    persistData(true);
                    break;
                }
                // Values change on a confirm or on either side mask. The 0x804 mask steps backward
                // for ranged options.
                if (choice <= 0 && (~keyState & keyPressed & 0x804) == 0 && (~keyState & keyPressed & 0x2008) == 0) {
                    break;
                }
                switch (selectedIndex) {
                    case 0:
                        useMetric = !useMetric;
                        break;
                    case 1: {
                        int previous = difficulty2;
                        if ((~keyState & keyPressed & 0x804) != 0) {
                            difficulty2 = difficulty2 == 0 ? 3 : difficulty2 - 1;
                        } else {
                            difficulty2 = difficulty2 == 3 ? 0 : difficulty2 + 1;
                        }
                        // Sounds are stopped only when the value actually changed.
                        if (previous != difficulty2) {
                            stopAllSounds();
                        }
                        break;
                    }
                    case 2:
                        finished2 = !finished2;
                        if (finished2) {
                            Display.getDisplay(GloftASP2.instance).vibrate(400);
                        }
                        break;
                    case 3:
                        if ((~keyState & keyPressed & 0x804) != 0) {
                            languageIndex = languageIndex == 0 ? 5 : languageIndex - 1;
                        } else {
                            languageIndex = languageIndex == 5 ? 0 : languageIndex + 1;
                        }
                        // Six languages wrap from 5 to 0. Texts and resources are reloaded and the
                        // screen is rebuilt as state 24.
                        setLanguage(languageCodes[languageIndex]);
                        textData = readTextBlocks(0);
                        loadResources();
                        reloadLanguage();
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
                laneOffsets[menuDepth] = gameState;
                menuIcons = new Image[32];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[0] = renderTextImage(textData[53], 0, 20);
                menuIcons[2] = renderTextImage(textData[56], 0, 20);
                menuWidth = Math.max(158, menuIcons[2].getWidth());
                if (gameState != 32) {
                    // raceResults layout. [0..15] hold 8 pairs of count and amount, [16..20]
                    // single amounts, [21] an amount shown with a minus, [22] the rank, [23] the
                    // total, and [24..27] the counts shown on state 34.
                    int rank = raceResults[22];
                    carSprite.sprite = sprites[1];
                    carSprite.style = 2;
                    try {
                        menuIcons[1] = createTextImage(new String(textData[54], "ISO8859_1") + " "
                                + new String(textData[77 + rank], "ISO8859_1"), 1, 20);
                    } catch (Exception e) {}
                } else {
                    carSprite.sprite = sprites[1];
                    carSprite.style = 2;
                    menuIcons[1] = renderTextImage(textData[59], 1, 20);
                }
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[3] = createTextImage(raceResults[23] + " $", 2, 20);
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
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
                // The same random choice picks image slot 52 + pendingAction and frame 2 +
                // pendingAction of sprite 4.
                pendingAction = randomInt(0, 2);
                extractSprite(1, 1, 1);
                System.gc();
                extractSprite(52 + pendingAction, 0, 1);
                System.gc();
                if (gameState != 32) {
                    enterSubMenu();
                    System.gc();
                } else {
                    extractSprite(111, 0, 1);
                    System.gc();
                }
                reloadMenu();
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
                enemySprite.sprite = sprites[4];
                enemySprite.setFrame(2 + pendingAction);
                enemySprite.paint(160, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 27);
                fillClippedRect(0, 156, 320, 48);
                drawSeparator(0, 203);
                drawCarIcons(-1, 92);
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
                    drawCarPreview(carSettings[0], 160, 136);
                } else {
                    enemySprite.sprite = sprites[41];
                    enemySprite.setFrame(1);
                    enemySprite.paint(160, 136);
                }
                enemySprite.sprite = sprites[3];
                enemySprite.setFrame(0);
                enemySprite.paint(9, 164);
                enemySprite.setFrame(1);
                enemySprite.paint(311, 164);
                drawImage(menuIcons[4 + selectedIndex * 2], 15, 163, 6);
                drawImage(menuIcons[4 + selectedIndex * 2 + 1], 305, 163, 10);
                if ((~keyState & keyPressed & 0x804) != 0) {
                    selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    while (menuIcons[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 0 ? 13 : selectedIndex - 1;
                    }
                    break;
                }
                if ((~keyState & keyPressed & 0x2008) != 0) {
                    selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    while (menuIcons[4 + selectedIndex * 2] == null) {
                        selectedIndex = selectedIndex == 13 ? 0 : selectedIndex + 1;
                    }
                    break;
                }
                if ((~keyState & keyPressed & 0x1010) == 0 && (~keyState & keyPressed & 0x200000) == 0) {
                    break;
                }
                // With nothing counted in [24..27], the results return to the main menu. In mode
                // 0, outside a quick race, the mode menu opens on top of it.
                if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
                    // The sprite's frames are dropped before its image slots are freed.
                    enemySprite.frameCache = null;
                    enemySprite.sprite = null;
                    clearImageSlot(54 + carSettings[0] * 2);
                    clearImageSlot(52 + pendingAction);
                    clearImageSlot(111);
                    gameState = 10;
                    pushMenu();
                    menuDepth = 0;
                    laneOffsets[menuDepth] = gameState;
                    carSpeeds[menuDepth] = 0;
                    if (carSettings[2] == 0 && !firstRun) {
                        gameState = 12;
                        pushMenu();
                    }
                    break;
                }
                gameState = 34;
                pushMenu();
                menuDepth = 0;
                laneOffsets[menuDepth] = gameState;
                carSpeeds[menuDepth] = 0;
                break;
            }
            case 28: {
                selectedIndex = 0;
                menuDepth = 0;
                laneOffsets[menuDepth] = gameState;
                menuIcons = new Image[5];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[0] = renderTextImage(textData[53], 0, 20);
                menuIcons[2] = renderTextImage(textData[57], 0, 20);
                menuIcons[4] = renderTextImage(textData[58], 0, 20);
                int rank = raceResults[22];
                carSprite.sprite = sprites[1];
                carSprite.style = 2;
                try {
                    menuIcons[1] = createTextImage(new String(textData[54], "ISO8859_1") + " "
                            + new String(textData[77 + rank], "ISO8859_1"), 1, 20);
                } catch (Exception e) {}
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[3] = createTextImage(raceResults[23] + " $", 2, 20);
                pendingAction = randomInt(0, 2);
                extractSprite(1, 1, 1);
                System.gc();
                extractSprite(52 + pendingAction, 0, 1);
                System.gc();
                enterSubMenu();
                System.gc();
                reloadMenu();
                gameState = 29;
            }
            // fall through
            case 29: {
                setClipRect(0, 0, 320, 240);
                drawTitle(160, -4);
                enemySprite.sprite = sprites[4];
                enemySprite.setFrame(2 + pendingAction);
                enemySprite.paint(160, 76);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 27);
                fillClippedRect(0, 156, 320, 48);
                drawSeparator(0, 203);
                drawCarIcons(-1, 92);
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
                drawCarPreview(carSettings[0], 160, 136);
                if ((~keyState & keyPressed & 0x1010) == 0 && (~keyState & keyPressed & 0x200000) == 0) {
                    break;
                }
                if (raceResults[24] == 0 && raceResults[26] == 0 && raceResults[27] == 0 && raceResults[25] == 0) {
                    enemySprite.frameCache = null;
                    enemySprite.sprite = null;
                    clearImageSlot(54 + carSettings[0] * 2);
                    clearImageSlot(52 + pendingAction);
                    gameState = 10;
                    pushMenu();
                    menuDepth = 0;
                    laneOffsets[menuDepth] = gameState;
                    carSpeeds[menuDepth] = 0;
                    if (carSettings[2] == 0 && !firstRun) {
                        gameState = 12;
                        pushMenu();
                    }
                    break;
                }
                gameState = 34;
                pushMenu();
                menuDepth = 0;
                laneOffsets[menuDepth] = gameState;
                carSpeeds[menuDepth] = 0;
                break;
            }
            case 34: {
                menuIcons = new Image[7];
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                menuIcons[0] = renderTextImage(textData[53], 0, 20);
                menuIcons[1] = renderTextImage(textData[55], 0, 20);
                carSprite.sprite = sprites[2];
                carSprite.style = 0;
                menuIcons[2] = createTextImage(totalScore + " $", 2, 20);
                menuWidth = 320 - menuIcons[1].getWidth() - menuIcons[2].getWidth() - 4 >> 1;
                carSprite.sprite = sprites[0];
                carSprite.style = 2;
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
                reloadMenu();
                gameState = 35;
            }
            // fall through
            case 35: {
                setClipRect(0, 0, 320, 240);
                drawTitle(160, -14);
                enemySprite.sprite = sprites[4];
                enemySprite.setFrame(2 + pendingAction);
                enemySprite.paint(160, 66);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 17);
                fillClippedRect(0, 156, 320, 48);
                drawSeparator(0, 203);
                drawCarIcons(-1, 92);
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
                if ((~keyState & keyPressed & 0x1010) == 0 && (~keyState & keyPressed & 0x200000) == 0) {
                    break;
                }
                playSound(4, 1);
                enemySprite.frameCache = null;
                enemySprite.sprite = null;
                clearImageSlot(54 + carSettings[0] * 2);
                clearImageSlot(52 + pendingAction);
                clearImageSlot(111);
                gameState = 10;
                pushMenu();
                menuDepth = 0;
                laneOffsets[menuDepth] = gameState;
                carSpeeds[menuDepth] = 0;
                if (carSettings[2] == 0 && !firstRun) {
                    gameState = 12;
                    pushMenu();
                }
                break;
            }
            case 36:
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                drawBytes(textData[0], 0, 160, 120, 17);
                drawProgressBar(160, 228, 0, 14);
                prepareLoading(false);
                animIndex = 0;
                gameState = 37;
                break;
            case 37:
                if (exitRequested) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawLoadingBackground();
                    animIndex = 0;
                    restartLoading();
                }
                // Help has 14 loading steps.
                loadHelpStep(animIndex++);
                drawProgressBar(160, 228, animIndex, 14);
                if (animIndex == 14) {
                    reloadMenu();
                    gameState = 39;
                    selectedIndex = 0;
                    counter = 2;
                    leftSprite.sprite = sprites[17];
                    leftSprite.setFrame(32);
                    panelSprite.idle = true;
                }
                break;
            case 38:
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                carSprite.sprite = sprites[0];
                carSprite.style = 0;
                drawBytes(textData[0], 0, 160, 120, 17);
                restartLoading();
                animIndex = 0;
                gameState = 3;
                break;
            case 39: {
                // help pages with animated examples
                setClipRect(0, 0, 320, 240);
                if (counter == 1 || exitRequested) {
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 5);
                    fillClippedRect(0, 194, 320, 24);
                    drawTitle(160, 16);
                    drawSeparator(0, 203);
                    drawCarIcons(91, -1);
                    drawSeparator(0, 107);
                    drawSeparator(0, 157);
                    carSprite.sprite = sprites[1];
                    carSprite.style = 0;
                    drawBytes(wrapText(textData[34 + selectedIndex], 1, 142, 64), 1, 160, 86, 3);
                }
                setClipRect(0, 109, 320, 47);
                graphics.setColor(6579300);
                fillClippedRect(0, 109, 320, 47);
                if (leftSprite.idle) {
                    switch (selectedIndex) {
                        case 0:
                            leftSprite.sprite = sprites[17];
                            leftSprite.setFrame(32);
                            break;
                        case 1:
                            leftSprite.sprite = sprites[17];
                            leftSprite.setFrame(33);
                            break;
                        case 2:
                            leftSprite.sprite = sprites[17];
                            leftSprite.setFrame(34);
                            break;
                        case 3:
                            leftSprite.sprite = sprites[17];
                            leftSprite.setFrame(35);
                            break;
                        case 4:
                            leftSprite.sprite = sprites[30];
                            leftSprite.setFrame(5);
                            break;
                        case 5:
                            leftSprite.sprite = sprites[31];
                            leftSprite.setFrame(39);
                            break;
                        case 6:
                            leftSprite.sprite = sprites[31];
                            leftSprite.setFrame(41);
                            break;
                        case 7:
                            leftSprite.sprite = sprites[31];
                            leftSprite.setFrame(42);
                            break;
                        default:
                            break;
                    }
                }
                if (panelSprite.idle) {
                    switch (selectedIndex) {
                        case 1:
                            panelSprite.sprite = sprites[16];
                            panelSprite.setFrame(6);
                            break;
                        case 2:
                            panelSprite.sprite = sprites[15];
                            panelSprite.setFrame(24);
                            break;
                        case 3:
                            panelSprite.sprite = sprites[15];
                            panelSprite.setFrame(23);
                            break;
                        case 5:
                            panelSprite.sprite = sprites[31];
                            panelSprite.setFrame(40);
                            break;
                        case 7:
                            panelSprite.sprite = sprites[31];
                            panelSprite.setFrame(43);
                            break;
                        default:
                            break;
                    }
                }
                if (!leftSprite.idle) {
                    leftSprite.paint(160, 133);
                }
                if (!panelSprite.idle) {
                    panelSprite.paint(160, 133);
                }
                if (counter == 1 || exitRequested) {
                    setClipRect(0, 0, 320, 240);
                    enemySprite.sprite = sprites[3];
                    if (selectedIndex != 0) {
                        enemySprite.setFrame(0);
                        enemySprite.paint(15, 88);
                    }
                    if (selectedIndex != 8) {
                        enemySprite.setFrame(1);
                        enemySprite.paint(305, 88);
                    }
                }
                if ((~keyState & keyPressed & 0x804) == 0 && (~keyState & keyPressed & 0x2008) == 0) {
                    if ((~keyState & keyPressed & 0x500000) != 0) {
                        gameState = 38;
                        playSound(4, 1);
                    }
                    break;
                }
                counter = 2;
                if ((~keyState & keyPressed & 0x804) != 0) {
                    // Help pages 0 to 8 stop at the ends instead of wrapping.
                    selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
                } else {
                    selectedIndex = selectedIndex == 8 ? 8 : selectedIndex + 1;
                }
                switch (selectedIndex) {
                    case 0:
                        leftSprite.sprite = sprites[17];
                        leftSprite.setFrame(32);
                        panelSprite.idle = true;
                        break;
                    case 1:
                        leftSprite.sprite = sprites[17];
                        leftSprite.setFrame(33);
                        panelSprite.sprite = sprites[16];
                        panelSprite.setFrame(6);
                        break;
                    case 2:
                        leftSprite.sprite = sprites[17];
                        leftSprite.setFrame(34);
                        panelSprite.sprite = sprites[15];
                        panelSprite.setFrame(24);
                        break;
                    case 3:
                        leftSprite.sprite = sprites[17];
                        leftSprite.setFrame(35);
                        panelSprite.sprite = sprites[15];
                        panelSprite.setFrame(23);
                        break;
                    case 4:
                        leftSprite.sprite = sprites[30];
                        leftSprite.setFrame(5);
                        panelSprite.idle = true;
                        break;
                    case 5:
                        leftSprite.sprite = sprites[31];
                        leftSprite.setFrame(39);
                        panelSprite.sprite = sprites[31];
                        panelSprite.setFrame(40);
                        break;
                    case 6:
                        leftSprite.sprite = sprites[31];
                        leftSprite.setFrame(41);
                        panelSprite.idle = true;
                        break;
                    case 7:
                        leftSprite.sprite = sprites[31];
                        leftSprite.setFrame(42);
                        panelSprite.sprite = sprites[31];
                        panelSprite.setFrame(43);
                        break;
                    case 8:
                        leftSprite.sprite = sprites[15];
                        leftSprite.setFrame(25);
                        panelSprite.idle = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 40: {
                // credits: split every text block into lines
                releaseMenu();
                System.gc();
                textData = readTextBlocks(1);
                int visibleLines;
                // One slot more than fits in the window, so a new line can be placed while the top
                // one is still leaving. Example: a line height of 14 gives 130 / 14 + 1 = 10
                // slots.
                menuIcons = new Image[visibleLines = 130 / fontMetrics[1][1] + 1];
                layoutData = new int[visibleLines];
                animIndex = 0;
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                String[] texts = new String[89];
                for (int n = 0; n < 89; n++) {
                    try {
                        if (n == 1) {
                            texts[n] = new String(textData[n], "ISO8859_1") + " "
                                    + ((MIDlet) GloftASP2.instance).getAppProperty("MIDlet-Version");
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
                // 59, so the first lines scroll in from below. animIndex ends up pointing at the
                // next label to load.
                for (int n = 0; n < menuIcons.length; n++) {
                    if (n == 0) {
                        layoutData[n] = 189;
                    } else if (menuIcons[n - 1] != null) {
                        layoutData[n] = layoutData[n - 1] + menuIcons[n - 1].getHeight() + 1;
                    } else {
                        layoutData[n] = layoutData[n - 1] + fontMetrics[1][1] + 1;
                    }
                    if (labels[animIndex] != null) {
                        menuIcons[n] = createTextImage(labels[animIndex], 1, 17);
                    } else {
                        menuIcons[n] = null;
                    }
                    animIndex++;
                }
                reloadMenu();
                gameState = 41;
            }
            // fall through
            case 41: {
                // scroll the credits every other frame
                fastMode = !fastMode;
                if (finished) {
                    fastMode = true;
                }
                if (!fastMode) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 5);
                    fillClippedRect(0, 194, 320, 24);
                    drawTitle(160, 16);
                    drawSeparator(0, 203);
                    drawCarIcons(90, -1);
                    carSprite.sprite = sprites[1];
                    carSprite.style = 0;
                    int speed;
                    if (!crashed) {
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
                            if (labels[animIndex] != null) {
                                menuIcons[n] = createTextImage(labels[animIndex], 1, 17);
                            } else {
                                menuIcons[n] = null;
                            }
                            // Labels wrap to index 0 after the last one, so the credits repeat.
                            animIndex = animIndex == labels.length - 1 ? 0 : animIndex + 1;
                        }
                    }
                }
                // These four tests use both edges of the 0x8002 and 0x201 masks. One edge sets
                // crashed (scroll speed 4) or finished (scrolling stops), and the other edge
                // clears the flag.
                if ((keyState & ~keyPressed & 0x8002) != 0) {
                    crashed = true;
                    break;
                }
                if ((~keyState & keyPressed & 0x8002) != 0) {
                    crashed = false;
                    break;
                }
                if ((keyState & ~keyPressed & 0x201) != 0) {
                    finished = true;
                    break;
                }
                if ((~keyState & keyPressed & 0x201) != 0) {
                    finished = false;
                    break;
                }
                if ((~keyState & keyPressed & 0x500000) != 0) {
                    // Credits had replaced textData with block 1, so block 0 is read back.
                    releaseMenu();
                    textData = readTextBlocks(0);
                    layoutData = null;
                    crashed = false;
                    popMenu();
                    playSound(4, 1);
                }
                break;
            }
            case 42: {
                // exit confirmation
                if (exitRequested) {
                    // A fresh entry starts on the first row.
                    selectedIndex = 0;
                }
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawTitle(160, 16);
                drawSeparator(0, 203);
                drawCarIcons(91, 95);
                drawBytes(textData[100], 0, 160, 60, 17);
                drawSelectionBar(139, 110, fontMetrics[0][1] + 2, true);
                for (int item = 0; item < 2; item++) {
                    if (item == selectedIndex) {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 2;
                    } else {
                        carSprite.sprite = sprites[0];
                        carSprite.style = 0;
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
                    popMenu();
                    break;
                }
                if (choice < 0) {
                    popMenu();
                }
                break;
            }
            case 43:
                // Quick race: firstRun is set, and the car and track are drawn at random with
                // soundVolume and graphicsQuality as the bounds.
                firstRun = true;
                carSettings[2] = 0;
                carSettings[0] = randomInt(0, soundVolume);
                carSettings[1] = randomInt(0, graphicsQuality);
                helpMenuSetup();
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
                enemySprite.sprite = sprites[4];
                enemySprite.setFrame(variant);
                enemySprite.paint(320, 122);
                carSprite.sprite = sprites[1];
                carSprite.style = 1;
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
                carSprite.sprite = sprites[1];
                carSprite.style = 0;
                drawBytes(tip, 1, 129, 107, 3);
                drawProgressBar(160, 155, 0, 24);
                playSound(0, 1);
                persistData(true);
                prepareLoading(true);
                animIndex = 0;
                gameState = 45;
                break;
            }
            case 45:
                if (exitRequested) {
                    setClipRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 320, 240);
                    drawLoadingBackground();
                    animIndex = 0;
                    restartRaceLoading();
                }
                // When loading ends, the race starts in state 48 with all raceResults cleared.
                if (!loadRaceStep(animIndex++)) {
                    gameState = 48;
                    carSprite.sprite = sprites[0];
                    carSprite.style = 0;
                    for (int n = 0; n < raceResults.length; n++) {
                        raceResults[n] = 0;
                    }
                    reloadMenu();
                }
                drawProgressBar(160, 155, animIndex, 24);
                break;
            case 46:
                setClipRect(0, 0, 320, 240);
                graphics.setColor(0);
                fillClippedRect(0, 0, 320, 240);
                drawBytes(textData[0], 0, 160, 120, 17);
                restartRaceLoading();
                drawProgressBar(160, 228, 0, 19);
                animIndex = 0;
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
                // of this block. elapsedMs grows only while this condition holds.
                if (menuOpen == 0 && (mode == 3 && isChaseOver() || mode != 3 && phase > detailThreshold)
                        && player.speed == 0) {
                    if (!isSoundPlaying(5) && !isSoundPlaying(6) && elapsedMs > 5000L) {
                        if (mode == 1) {
                            // Mode 1 pays the chosen bet, bonusLimits[carSettings[3]], only when
                            // bonusLevel is 0.
                            if (bonusLevel + 1 == 1) {
                                carsLoaded = true;
                                bonus2 = bonusLimits[carSettings[3]];
                                // totalScore gains the running bonus2, not just this payout.
                                // Example: bonus2 of 3000 before a 5000 win gives bonus2 8000, and
                                // 8000 is added to totalScore and stored in raceResults[23].
                                totalScore += bonus2;
                                raceResults[23] = bonus2;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (mode == 2) {
                            // Mode 2 pays by moveDir: 10 or more pays 10000 with rank 0, 8 or 9
                            // pays 5000 with rank 1, 6 or 7 pays 2500 with rank 2, and anything
                            // lower pays nothing.
                            if (moveDir >= 10) {
                                bonus2 += 10000;
                                totalScore += bonus2;
                                carsLoaded = true;
                                raceResults[20] = 10000;
                                raceResults[23] = bonus2;
                                raceResults[22] = 0;
                            } else if (moveDir >= 8) {
                                bonus2 += 5000;
                                totalScore += bonus2;
                                carsLoaded = true;
                                raceResults[20] = 5000;
                                raceResults[23] = bonus2;
                                raceResults[22] = 1;
                            } else if (moveDir >= 6) {
                                bonus2 += 2500;
                                totalScore += bonus2;
                                carsLoaded = true;
                                raceResults[20] = 2500;
                                raceResults[23] = bonus2;
                                raceResults[22] = 2;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (mode == 0) {
                            // Mode 0 pays bonusAmounts[bonusLevel] for bonusLevel 0, 1 or 2 (5000,
                            // 2500 or 1000). It pays nothing from 3 up.
                            if (bonusLevel + 1 <= 3) {
                                bonus2 += bonusAmounts[bonusLevel];
                                totalScore += bonus2;
                                raceResults[22] = bonusLevel;
                                raceResults[23] = bonus2;
                                raceResults[20] = bonusAmounts[bonusLevel];
                                carsLoaded = true;
                            } else {
                                carsLoaded = false;
                            }
                        } else if (mode == 3) {
                            if (Actor.stats[0][4] <= 0) {
                                bonus2 += 5000;
                                totalScore += bonus2;
                                raceResults[22] = 0;
                                raceResults[23] = bonus2;
                                raceResults[20] = 5000;
                                carsLoaded = true;
                            } else {
                                carsLoaded = false;
                            }
                        } else {
                            carsLoaded = false;
                        }
                        // State 46 reloads the menus through state 2. After the 19 loading steps,
                        // carsLoaded true opens the results screen for carSettings[2] (26, 28, 30
                        // or 32); false returns to the main menu.
                        gameState = 46;
                        break;
                    }
                    elapsedMs += (long) cameraX3;
                }
                if ((menuOpen == 0 || exitRequested) && demoMode) {
                    if (finalScreenShown && !isAnyPlaying() && stateTimer <= 2000) {
                        playSound(13, 1);
                    }
                    if (resultState != 2) {
                        setupResultView();
                        setViewOffset(0, -44);
                        cameraHeight = 250;
                        cameraScaleFixed = cameraHeight << 8;
                    }
                    stateTimer += cameraX3;
                    // The result view ends after 3500 ms once sound 13 has stopped, or after 5000
                    // ms in any case.
                    if (stateTimer >= 3500 && (!isSoundPlaying(13) || stateTimer >= 5000)) {
                        stopAllSounds();
                        setViewOffset(0, 0);
                        graphics.setColor(0);
                        setClipRect(0, 0, 320, 240);
                        fillClippedRect(0, 0, 320, 240);
                        keyState &= ~0x1010;
                        player.placeAt(player.segment, player.depth);
                        meter = 0;
                        bossUnit.active = false;
                        floorEffect.active = false;
                        endUnit.active = false;
                        demoMode = false;
                        // Half of bonus2 is kept and that same half is added to the amount
                        // raceResults[21] shows with a minus sign. Example: 6000 becomes 3000, and
                        // 3000 is added to raceResults[21].
                        bonus2 /= 2;
                        raceResults[21] += bonus2;
                        exitRequested = true;
                        for (int n = 0; n < 2; n++) {
                            if (enemies2[n].active && enemies2[n].health() > 0
                                    && enemies2[n].state != 4 && enemies2[n].state != 3
                                    && Math.abs(player.distance(player, enemies2[n])) < 10000) {
                                enemies2[n].moveTo(player.segment, player.depth, 10000);
                                enemies2[n].aiTimer = 0;
                                if (enemies2[n].state == 2) {
                                    enemies2[n].state = 0;
                                }
                            }
                        }
                        if (mode == 1 && phase < 2) {
                            extraPoints += 30;
                            triggerEvent(26);
                        }
                    } else {
                        // While the result view is held, the frame delta is zeroed, so the timers
                        // and the world below do not advance.
                        cameraX3 = 0;
                    }
                }
                int step = cameraX3;
                if (countdown2 > 0) {
                    countdown2 -= step;
                    // When the slow motion runs out, each of the three meters gains 30, capped at
                    // 119, but only while autoScrollTime is positive. exitRequested is set so the
                    // next frame redraws everything.
                    if (countdown2 <= 0) {
                        exitRequested = true;
                        countdownActive = false;
                        if (autoScrollTime > 0) {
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
                            graphics.setColor(colorAccent);
                            fillClippedRect(73, 231, 12, 12);
                            enemySprite.setFrame(5 + lapCount);
                            enemySprite.paint(160, 139);
                            if (bestLevel < lapCount) {
                                alertPainter.setFrame(3);
                            }
                            bestLevel = lapCount;
                        }
                    } else {
                        // slow motion: ease in and out of the slowed time step
                        int slowdown = 8192;
                        // Time is scaled by 1024 / slowdown, so 8192 plays at one eighth speed and
                        // 2048 at one half. Example: at countdown2 1800 the value is 2048, at 1300
                        // it is 2048 + 1024 / 500 * 500 * 6 = 8192, and a 40 ms frame at 8192
                        // becomes 5 ms.
                        if (countdown2 >= 1300) {
                            slowdown = 2048 + (1800 - countdown2 << 10) / 500 * 6;
                        }
                        // In the last 500 ms the slowdown eases back, from 8192 at 500 to 2048 at
                        // 0. Between 1300 and 500 it stays at 8192.
                        if (countdown2 <= 500) {
                            slowdown = 2048 + (countdown2 << 10) / 500 * 6;
                        }
                        // The floor only matters for countdown2 values from 1884 up, where (1800 -
                        // countdown2) is negative. There it keeps the step at real time instead of
                        // speeding it up.
                        if (slowdown < 1024) {
                            slowdown = 1024;
                        }
                        step = (step << 10) / slowdown;
                        countdownActive = true;
                    }
                }
                if (menuOpen == 0 && !demoMode && bonusTimer > 0) {
                    bonusTimer -= step;
                }
                if (menuOpen == 0 && !demoMode && boostTimer > 0) {
                    boostTimer -= step;
                }
                Graphics screenGraphics = graphics;
                int savedScale = cameraScaleFixed;
                // With the pause menu or its confirmation open, nothing advances. The scene below
                // is only redrawn when exitRequested asks for it.
                if (menuOpen != 0) {
                    cameraX3 = 0;
                    step = 0;
                } else {
                    // In state 48 the world stands still. The step is restored from cameraX3
                    // further down, so the briefing and start countdown still run in real time.
                    if (gameState == 48) {
                        step = 0;
                    }
                    roadPosition += step;
                    if (brake > -3000) {
                        brake -= step;
                        if (brake < 0 && messageIndex != 18) {
                            messageIndex = 18;
                        }
                    }
                    if (countdown > 0) {
                        countdown -= step;
                    }
                    if (step == 0) {
                        updateWorld(0);
                    } else {
                        // The world advances in chunks of at most 80 ms. Example: a 200 ms step
                        // runs 80, 80 and 40. A zero step still makes one call with 0.
                        for (; step > 80; step -= 80) {
                            updateWorld(80);
                        }
                        if (step != 0) {
                            updateWorld(step);
                        }
                    }
                    if (!demoMode) {
                        updateTraffic();
                        for (int n = 0; n < activeEntities.length; n++) {
                            activeEntities[n].update();
                        }
                    }
                    // The whole scene is drawn into logoImage this frame. graphics,
                    // cameraScaleFixed and cameraHeight must be restored after the objects are
                    // drawn, as done further down, or the next frame would draw off screen.
                    if (bonusReady) {
                        // render this frame into the snapshot image
                        graphics.setColor(16777215);
                        fillClippedRect(0, 44, 320, 172);
                        graphics = logoImage.getGraphics();
                        // This translate maps screen x 160 to the middle of the image. The same
                        // offsets are undone by the opposite translate before graphics is switched
                        // back.
                        graphics.translate(-(160 - logoImage.getWidth() / 2), -(216 - logoImage.getHeight() - 30) + 20);
                        // 46080 is 180 << 8, so cameraHeight becomes 180 while drawing into the
                        // image.
                        cameraScaleFixed = 46080;
                        cameraHeight = cameraScaleFixed >> 8;
                    }
                    // The capture runs the frame after the scene was drawn into logoImage, because
                    // snapshotReady is set only at the end of that frame.
                    if (snapshotReady) {
                        captureSnapshot(logoImage);
                        snapshotReady = false;
                    }
                    if (gameState == 48) {
                        step = cameraX3;
                    }
                    updatePlayer();
                    updateCamera();
                    updateParticles(cameraX3);
                }
                if (menuOpen == 0 || exitRequested) {
                    resetClip();
                    setViewClip(0, clipLeft, 320, clipBottom - clipLeft);
                    graphics.setColor(groundColor);
                    int groundY;
                    // The ground top is clamped between y 44 and horizonLimit. Four bands 3, 6, 12
                    // and 24 px high (45 px in all) then fade from groundColor toward
                    // colorTertiary, at 64, 128, 192 and 256 out of 256.
                    if ((groundY = backdropY + backdropWidth) > horizonLimit) {
                        groundY = horizonLimit;
                    }
                    if (groundY < 44) {
                        groundY = 44;
                    }
                    if (216 - groundY > 0) {
                        for (int band = 0; band < 4; band++) {
                            graphics.setColor(blendColor(groundColor, colorTertiary, (band + 1) * 256 / 4));
                            fillClippedRect(0, groundY, 320, 3 << band);
                            groundY += 3 << band;
                        }
                    }
                    fillClippedRect(0, groundY, 320, 216 - groundY);
                    graphics.setColor(skyColor);
                    resetClip();
                    setViewClip(0, 44, 320, 172);
                    if (backdropY > clipLeft) {
                        fillClippedRect(0, clipLeft, 320, backdropY - clipLeft);
                    }
                    drawRoad();
                    resetClip();
                    // draw the backdrop only where the road does not cover it
                    int gapRight = 320;
                    int gapLeft = 0;
                    int horizonClip = horizonLimit;
                    int horizonBottom = horizonLimit;
                    if (horizonLimit > backdropY + backdropWidth) {
                        horizonBottom = horizonClip = backdropY + backdropWidth;
                    }
                    int spanLeft = 0;
                    int spanRight = 320;
                    int spanTop = backdropY;
                    backdropImage.getWidth();
                    backdropImage.getHeight();
                    backdropImage.getWidth();
                    // The low two bits of batchOffsets decide how a road row affects the backdrop.
                    // A value of 2 only narrows the visible span. A value of 1 first draws the
                    // backdrop left of, right of and above a box widened around the row, then
                    // narrows the span.
                    for (int column = 0; column < columnCount; column++) {
                        if ((batchOffsets[column] & 3) != 0) {
                            if ((batchOffsets[column] & 3) == 2) {
                                if (batchColors[column] < spanRight) {
                                    spanRight = batchColors[column];
                                }
                                if (batchIndex[column] > spanLeft) {
                                    spanLeft = batchIndex[column];
                                }
                                if (batchVerts[column] > spanTop) {
                                    spanTop = batchVerts[column];
                                }
                            } else if ((batchOffsets[column] & 3) == 1) {
                                int left = batchIndex[column];
                                int right = batchColors[column];
                                int top = batchTextures[column];
                                int bottom = batchVerts[column];
                                // Example: a row 100 px wide with fogFar 200 is widened by 20 px
                                // on each side.
                                int widen = (right - left) * fogFar / 1000;
                                int raise = (top - bottom) * batchCount / batchSize;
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
                                    drawImageSlice(backdropImage, angleIndex, spanTop - backdropY, spanLeft, spanTop,
                                            gapRight - spanLeft, horizonBottom - spanTop);
                                }
                                if (spanRight > gapLeft) {
                                    drawImageSlice(backdropImage, angleIndex, spanTop - backdropY, gapLeft, spanTop,
                                            spanRight - gapLeft, horizonBottom - spanTop);
                                }
                                if (spanTop < horizonClip) {
                                    drawImageSlice(backdropImage, angleIndex, spanTop - backdropY, spanLeft, spanTop,
                                            spanRight - spanLeft, horizonClip - spanTop);
                                }
                                if (batchColors[column] < spanRight) {
                                    spanRight = batchColors[column];
                                }
                                if (batchIndex[column] > spanLeft) {
                                    spanLeft = batchIndex[column];
                                }
                                if (batchVerts[column] > spanTop) {
                                    spanTop = batchVerts[column];
                                }
                                gapRight = 320;
                                gapLeft = 0;
                                horizonClip = horizonLimit;
                                if (horizonLimit > backdropY + backdropWidth) {
                                    horizonClip = backdropY + backdropWidth;
                                }
                            }
                        }
                    }
                    if (spanTop < horizonClip) {
                        drawImageSlice(backdropImage, angleIndex, spanTop - backdropY, spanLeft, spanTop,
                                spanRight - spanLeft, horizonClip - spanTop);
                    }
                    // sort every visible object into the road row it stands on
                    if (!demoMode) {
                        // Rows count from firstIndex and wrap around trackLength. Example: with
                        // trackLength 500 and firstIndex 490, segment 5 falls in row 15.
                        for (int n = 0; n < activeEntities.length; n++) {
                            if (activeEntities[n].active) {
                                int row;
                                if ((row = activeEntities[n].segment - firstIndex) < 0) {
                                    row = activeEntities[n].segment + trackLength - firstIndex;
                                }
                                if (row >= 0 && row < columnCount) {
                                    short count = bulletKinds[row];
                                    // The list index sits above bit 12 of the packed entry. The
                                    // short stays positive only while spriteId is below 4096 and n
                                    // is at most 7.
                                    bulletPaths[row][count] = (short) (activeEntities[n].spriteId + (n << 12));
                                    bulletTimers[row][count] = activeEntities[n].depth;
                                    // A row's arrays must have room for every object that lands in
                                    // it; the count is not bounds-checked here.
                                    bulletKinds[row]++;
                                }
                            }
                        }
                    }
                    if (phase <= detailThreshold && endUnit.active) {
                        int row;
                        if ((row = endUnit.segment - firstIndex) < 0) {
                            row = endUnit.segment + trackLength - firstIndex;
                        }
                        if (row >= 0 && row < columnCount) {
                            short count = bulletKinds[row];
                            // Objects without a list index are stored as a bare spriteId. The
                            // player is stored as 0.
                            bulletPaths[row][count] = (short) endUnit.spriteId;
                            bulletTimers[row][count] = endUnit.depth;
                            bulletKinds[row]++;
                        }
                    }
                    for (int n = 0; n < enemies.length; n++) {
                        if (enemies[n].active) {
                            int row;
                            if ((row = enemies[n].segment - firstIndex) < 0) {
                                row = enemies[n].segment + trackLength - firstIndex;
                            }
                            if (row >= 0 && row < columnCount) {
                                short count = bulletKinds[row];
                                bulletPaths[row][count] = (short) (enemies[n].spriteId + (n << 12));
                                bulletTimers[row][count] = enemies[n].depth;
                                bulletKinds[row]++;
                            }
                        }
                    }
                    for (int n = 0; n < enemies2.length; n++) {
                        if (enemies2[n].active) {
                            int row;
                            if ((row = enemies2[n].segment - firstIndex) < 0) {
                                row = enemies2[n].segment + trackLength - firstIndex;
                            }
                            if (row >= 0 && row < columnCount) {
                                short count = bulletKinds[row];
                                bulletPaths[row][count] = (short) (enemies2[n].spriteId + (n << 12));
                                bulletTimers[row][count] = enemies2[n].depth;
                                bulletKinds[row]++;
                            }
                        }
                    }
                    if (phase <= detailThreshold && bossUnit.active) {
                        int row;
                        if ((row = bossUnit.segment - firstIndex) < 0) {
                            row = bossUnit.segment + trackLength - firstIndex;
                        }
                        if (row >= 0 && row < columnCount) {
                            short count = bulletKinds[row];
                            bulletPaths[row][count] = (short) bossUnit.spriteId;
                            bulletTimers[row][count] = bossUnit.depth;
                            bulletKinds[row]++;
                        }
                    }
                    if (phase <= detailThreshold && floorEffect.active) {
                        int row;
                        if ((row = floorEffect.segment - firstIndex) < 0) {
                            row = floorEffect.segment + trackLength - firstIndex;
                        }
                        if (row >= 0 && row < columnCount) {
                            short count = bulletKinds[row];
                            bulletPaths[row][count] = (short) floorEffect.spriteId;
                            bulletTimers[row][count] = 0;
                            bulletKinds[row]++;
                        }
                    }
                    int playerRow;
                    if ((playerRow = player.segment - firstIndex) < 0) {
                        playerRow = player.segment + trackLength - firstIndex;
                    }
                    if (playerRow >= 0 && playerRow < columnCount) {
                        short count = bulletKinds[playerRow];
                        bulletPaths[playerRow][count] = 0;
                        bulletTimers[playerRow][count] = player.depth;
                        bulletKinds[playerRow] = (short) (count + 1);
                    }
                    // order each row back to front
                    for (int row = 0; row < columnCount; row++) {
                        if (bulletKinds[row] > 1) {
                            for (int first = 0; first < bulletKinds[row] - 1; first++) {
                                for (int second = first + 1; second < bulletKinds[row]; second++) {
                                    // Larger depth values move to the front of the row and are
                                    // drawn first.
                                    if (bulletTimers[row][first] < bulletTimers[row][second]) {
                                        short swappedPath = bulletPaths[row][first];
                                        bulletPaths[row][first] = bulletPaths[row][second];
                                        bulletPaths[row][second] = (short) swappedPath;
                                        int swappedDepth = bulletTimers[row][first];
                                        bulletTimers[row][first] = bulletTimers[row][second];
                                        bulletTimers[row][second] = swappedDepth;
                                    }
                                }
                            }
                        }
                    }
                    drawObjects();
                    if (!demoMode && player.speed > player.speedLimits[1]) {
                        // speed lines
                        resetClip();
                        setViewClip(1, 45, 318, 170);
                        for (int line = 0; line < 12; line++) {
                            int dx = -cosine(matrix[line][0]);
                            int dy = sine(matrix[line][0]);
                            int length = (60 - horizonY2 + matrix[line][1]) / 10;
                            if (matrix[line][0] >= 78 && matrix[line][0] <= 177) {
                                graphics.setColor(colorPrimary);
                            } else {
                                graphics.setColor(colorGrass);
                            }
                            // dx and dy are shifted right by 8, so each line runs from 20/256 to
                            // length/256 of the direction vector away from the centre near (160,
                            // 130 + horizonY2).
                            graphics.drawLine(160 + (dx * 20 >> 8),
                                    130 + horizonY2 + (dy * 20 >> 8),
                                    160 + matrixIndex + (dx * length >> 8),
                                    130 + horizonY2 + (dy * length >> 8));
                        }
                        finishSpeedLines();
                    }
                    if (bonusReady) {
                        snapshotReady = true;
                        graphics.translate(160 - logoImage.getWidth() / 2, 216 - logoImage.getHeight() - 30 + 20);
                        drawDigits(formatSpeed(player.speed), 0, 0, 0, 20, 4);
                        graphics = screenGraphics;
                        cameraScaleFixed = savedScale;
                        cameraHeight = cameraScaleFixed >> 8;
                    }
                    if (bonusTimer > 0 && !bonusReady && !demoMode) {
                        // bonus popup slides in and out
                        resetClip();
                        int slideX = 0;
                        int slideY = 0;
                        // bonusTimer counts down in ms. Above 3000 the popup slides down into
                        // place, and below 1000 it slides out to the right. Example: 3500 gives 50
                        // px up, and 500 gives 50 px right.
                        if (bonusTimer < 1000) {
                            slideX = (1000 - bonusTimer) / 10;
                        } else if (bonusTimer > 3000) {
                            slideY = (bonusTimer - 3000) / 10;
                        }
                        graphics.setColor(16777215);
                        fillClippedRect(98 + slideX, 46 - slideY, logoImage.getWidth() + 4, logoImage.getHeight() + 4);
                        drawImage(logoImage, 100 + slideX, 48 - slideY, 20);
                        fillClippedRect(98 + slideX, 46 - slideY + logoImage.getHeight() + 4, 74, 12);
                        drawText("+ " + bonusPoints + " $", 0,
                                98 + (4 + logoImage.getWidth() >> 1) + slideX,
                                46 + logoImage.getHeight() + 2 + 12 - slideY, 33);
                    }
                    bonusReady = false;
                    if (gameState != 48 && (confirmReady || !exitRequested)) {
                        // The camera moves in three parts. Above 3500 ms left it eases toward the
                        // boost entry of the batch tables. It then holds until 1500 ms. Below that
                        // it eases back to entry 0.
                        if (autoScrollTime >= 0) {
                            // A value of 0 steps once more to -1, which leaves the whole block
                            // idle.
                            if (autoScrollTime == 0) {
                                autoScrollTime--;
                            } else if (autoScrollTime > 3500) {
                                int remaining;
                                // The divisor never drops below this frame's delta, so the last
                                // step lands exactly on the target instead of overshooting it.
                                if ((remaining = autoScrollTime - 3500) < cameraX3) {
                                    remaining = cameraX3;
                                }
                                cameraScaleFixed -= cameraX3 * (cameraScaleFixed - batchNormals[player.boostLevel - 1 + 1]) / remaining;
                                cameraY -= cameraX3 * (cameraY - batchUvs[player.boostLevel - 1 + 1]) / remaining;
                                cameraOffset -= cameraX3 * (cameraOffset - batchIndices[player.boostLevel - 1 + 1]) / remaining;
                            } else if (autoScrollTime < 1500) {
                                int remaining;
                                if ((remaining = autoScrollTime) < cameraX3) {
                                    remaining = cameraX3;
                                }
                                cameraScaleFixed += cameraX3 * (batchNormals[0] - cameraScaleFixed) / remaining;
                                cameraY += cameraX3 * (batchUvs[0] - cameraY) / remaining;
                                cameraOffset += cameraX3 * (batchIndices[0] - cameraOffset) / remaining;
                            } else {
                                cameraScaleFixed = batchNormals[player.boostLevel - 1 + 1];
                                cameraY = batchUvs[player.boostLevel - 1 + 1];
                                cameraOffset = batchIndices[player.boostLevel - 1 + 1];
                            }
                            autoScrollTime -= cameraX3;
                            // After the move ends the camera returns to fixed values. 76800 is 300
                            // << 8, matching cameraHeight 300.
                            if (autoScrollTime < 0) {
                                cameraHeight = 300;
                                cameraScaleFixed = 76800;
                                focalLength = 128;
                                horizonY2 = 0;
                                player.boostLevel = 0;
                            } else {
                                cameraHeight = cameraScaleFixed >> 8;
                                focalLength = cameraY >> 8;
                                horizonY2 = cameraOffset >> 8;
                            }
                        }
                    } else {
                        // race briefing, then the start countdown
                        String message = "";
                        int textIndex;
                        if (firstRun) {
                            textIndex = 4;
                        } else {
                            textIndex = mode - 0;
                        }
                        resetClip();
                        try {
                            message = new String(textData[56 + textIndex], "ISO8859_1");
                        } catch (Exception e) {}
                        drawText(" -- " + message + " -- ", 0, 160, 50, 3);
                        if (!confirmReady) {
                            autoScrollTime = -1;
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
                            // After a redraw caused by exitRequested, the prompt keeps its last
                            // blink state instead of following frameCounter.
                            if (frameCounter % 16 < 8 && !exitRequested || exitRequested && blinkVisible) {
                                drawBytes(textData[72], 0, 160, 172, 33);
                                blinkVisible = true;
                            } else {
                                blinkVisible = false;
                            }
                            // Confirming is ignored while the 0x40000 bit is held, and inside the
                            // pause menu.
                            if ((keyState & 0x40000) == 0 && anyKeyPressed() && gameState != 49) {
                                confirmReady = true;
                            }
                        } else {
                            int frame = -1;
                            if (eventCount < 1000) {
                                cameraHeight = 300;
                                int fade;
                                // Quadratic ease of the camera height from 1100 down to 300 over
                                // the first 1000 ms. Example: at eventCount 500, fade is 512,
                                // eased is 256 and the height is 300 + 200 = 500.
                                int eased = (fade = 1024 - (eventCount << 10) / 1000) * fade >> 10;
                                cameraHeight += 800 * eased >> 10;
                                cameraScaleFixed = cameraHeight << 8;
                            } else if (eventCount >= 1200) {
                                if (eventCount < 2300) {
                                    playSound(7, 1);
                                    frame = 11;
                                } else if (eventCount < 3400) {
                                    frame = 12;
                                } else if (eventCount < 4500) {
                                    frame = 13;
                                } else if (eventCount < 5600) {
                                    frame = 14;
                                } else {
                                    stopSound(13);
                                    gameState = 47;
                                    bonusUnlocked = true;
                                }
                            }
                            if (frame != -1) {
                                resetClip();
                                bulletSprite.setFrame(frame);
                                bulletSprite.paint(160, 125);
                            }
                            if (eventCount >= 1200) {
                                if (mode == 3) {
                                    if (frameCounter % 16 < 8) {
                                        resetClip();
                                        drawText(" $$ " + formatMoney(10000) + " $$ ", 0, 160, 135, 3);
                                    }
                                } else if (mode == 1 && frameCounter % 16 < 8) {
                                    resetClip();
                                    try {
                                        message = new String(textData[52], "ISO8859_1") + "\n"
                                                + new String(textData[61 + animationOrder[carSettings[0] * 2 + 1]], "ISO8859_1");
                                    } catch (Exception e) {}
                                    drawText(message, 0, 160, 140, 3);
                                }
                            }
                            eventCount += step;
                        }
                    }
                    if (demoMode) {
                        if (portB == -44 || resultState == 2) {
                            finalScreenShown = true;
                            cameraHeight = 300;
                            cameraScaleFixed = cameraHeight << 8;
                            setViewOffset(0, 0);
                            String message = "";
                            if (mode == 1) {
                                message = "";
                            } else {
                                try {
                                    message = new String(textData[46], "ISO8859_1") + "\n" + bonus2 / 2 + " ";
                                    String unit = new String(textData[47], "ISO8859_1");
                                    message = message + unit;
                                } catch (Exception e) {}
                            }
                            if (resultState != 2) {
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
                        enemySprite.sprite = sprites[31];
                        enemySprite.setFrame(38);
                        enemySprite.paint(191, 137);
                    }
                    if (countdownActive) {
                        setClipRect(0, 0, 320, 240);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 320, 45);
                        fillClippedRect(0, 195, 320, 240);
                        drawBytes(textData[messageIndex], 0, 160, 24, 3);
                        drawText("NITRO + 2", 0, 160, 201, 3);
                        // The red dot blinks every 50 ms of elapsedTime.
                        if (elapsedTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(304, 16, 10, 10, 0, 360);
                        }
                        enemySprite.sprite = sprites[31];
                        enemySprite.setFrame(38);
                        enemySprite.paint(191, 137);
                        enemySprite.setFrame(2);
                        enemySprite.paint(160, 139);
                        int range = gaugeMax - gaugeMin;
                        int filled;
                        // The gauge fills as countdown2 falls from 1800. Example: a range of 100
                        // at countdown2 900 gives 50 px past gaugeMin.
                        if ((filled = (1800 - countdown2) * range / 1800) > 0) {
                            setClipRect(85, 195, gaugeMin + filled, 45);
                            enemySprite.setFrame(4);
                            enemySprite.paint(160, 139);
                        }
                    }
                    if (phase > detailThreshold || mode == 3 && isChaseOver()) {
                        // race over: show the outcome
                        int won = 0;
                        if (mode == 1) {
                            won = bonusLevel == 0 ? 1 : 0;
                        } else if (mode == 2) {
                            won = moveDir >= 6 ? 1 : 0;
                        } else if (mode == 0) {
                            won = bonusLevel <= 2 ? 1 : 0;
                        } else if (mode == 3) {
                            won = Actor.stats[0][4] <= 0 ? 1 : 0;
                        }
                        // phase counts up once per frame from detailThreshold + 1 and stops at
                        // detailThreshold + 3. The win or loss sound therefore plays exactly once.
                        // Example: with a threshold of 4, the sound plays when phase is 6.
                        if (phase == detailThreshold + 2) {
                            if (won != 0) {
                                playSound(6, 1);
                            }
                            if (won == 0) {
                                playSound(5, 1);
                            }
                        }
                        if (phase < detailThreshold + 3) {
                            phase++;
                        }
                        resetClip();
                        if (won != 0) {
                            byte rank = bonusLevel;
                            // Mode 2 ranks by moveDir with the same thresholds as the payout.
                            // Frame 11 + (2 - rank) is 13 for rank 0.
                            if (mode == 2) {
                                if (moveDir >= 10) {
                                    rank = 0;
                                } else if (moveDir >= 8) {
                                    rank = 1;
                                } else if (moveDir >= 6) {
                                    rank = 2;
                                }
                            }
                            if (mode != 3) {
                                buttonSprite.setFrame(11 + (2 - rank));
                                buttonSprite.paint(160, 123);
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
                                    message = moveDir + " " + new String(textData[53], "ISO8859_1");
                                } catch (Exception e) {}
                                drawText(message, 0, 160, 52, 3);
                            } else if (mode == 3) {
                                int textId = 55;
                                if (won != 0) {
                                    textId = 54;
                                }
                                drawBytes(textData[textId], 0, 160, 70, 3);
                                if (won != 0 && frameCounter % 16 < 8) {
                                    drawText("$$ " + formatMoney(bonus2) + " $$", 0, 160, 92, 3);
                                }
                            }
                        }
                    }
                    if (!demoMode && !countdownActive) {
                        drawHud();
                    }
                    // In state 50 exitRequested survives the frame, so the confirmation can choose
                    // its default row on its first frame.
                    if (gameState != 50) {
                        exitRequested = false;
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
                    enemySprite.sprite = sprites[31];
                    enemySprite.setFrame(37);
                    enemySprite.paint(91, 166);
                    drawBytes(textData[18], 0, 96, 167, 36);
                    drawPauseCursor(83, fontMetrics[0][1]);
                    for (int item = 0; item < 5; item++) {
                        byte[] line;
                        switch (item) {
                            case 1:
                                // The difficulty2 text (7 to 10) and the finished2 text (11 or 12)
                                // are inserted into their lines.
                                line = insertParam(textData[2 + item], textData[7 + difficulty2]);
                                break;
                            case 2:
                                line = insertParam(textData[2 + item], textData[11 + (finished2 ? 1 : 0)]);
                                break;
                            default:
                                line = textData[2 + item];
                                break;
                        }
                        drawBytes(line, 0, 160, 83 + fontMetrics[0][1] * item, 3);
                    }
                    int choice;
                    if ((choice = handleMenuInput(5, 1)) <= 0
                            && (~keyState & keyPressed & 0x804) == 0
                            && (~keyState & keyPressed & 0x2008) == 0) {
                        // Backing out resumes the saved state and forces a full redraw through
                        // exitRequested.
                        if (choice < 0) {
                            gameState = bonusIndex;
                            exitRequested = true;
                        }
                        break;
                    }
                    // Rows 1 and 2 change on confirm or on either side mask. Rows 3 and 4 need a
                    // confirm, and they store the row in cursor for state 50.
                    switch (selectedIndex) {
                        case 0:
                            if (choice > 0) {
                                gameState = bonusIndex;
                                exitRequested = true;
                            }
                            break screens;
                        case 1: {
                            if ((~keyState & keyPressed & 0x804) != 0) {
                                difficulty2 = difficulty2 == 0 ? 3 : difficulty2 - 1;
                            } else {
                                difficulty2 = difficulty2 == 3 ? 0 : difficulty2 + 1;
                            }
                            stopAllSounds();
                            persistData(true);
                            break screens;
                        }
                        case 2: {
                            finished2 = !finished2;
                            if (finished2) {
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
                                exitRequested = true;
                            }
                            break screens;
                        default:
                            break screens;
                    }
                }
                if (gameState == 50) {
                    // confirmation for restarting or quitting the race
                    if (exitRequested) {
                        exitRequested = false;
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
                    enemySprite.sprite = sprites[31];
                    enemySprite.setFrame(37);
                    enemySprite.paint(90, 153);
                    drawBytes(textData[18], 0, 95, 154, 36);
                    drawConfirmCursor(112, fontMetrics[0][1]);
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
                        // From cursor 3 the first row leaves through state 46 with carsLoaded
                        // false, so the reload ends on the main menu. From cursor 4 the second row
                        // sets the state to -1.
                        if (cursor == 3) {
                            if (selectedIndex == 0) {
                                // bonusIndex is the state to resume in; it is set whenever the
                                // race is left or paused.
                                bonusIndex = gameState;
                                gameState = 46;
                                carsLoaded = false;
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
                // A new press of the 0x500000 mask pauses. The current state is kept in bonusIndex
                // so backing out of the pause menu resumes it.
                if ((~keyState & keyPressed & 0x500000) != 0) {
                    bonusIndex = gameState;
                    gameState = 49;
                    selectedIndex = 0;
                }
                break;
            }
            case 53:
                updateExtras();
                break;
            case 55:
                openExtras();
                gameState = 53;
                break;
            default:
                break;
        }
        // exitRequested carries into the next frame only in the race states 47, 48 and 50, which
        // use it to redraw the whole scene once.
        if (gameState != 47 && gameState != 50 && gameState != 48) {
            exitRequested = false;
        }
        // clearScreenNeeded is only kept while the pause menu stays open.
        if (gameState != 49) {
            clearScreenNeeded = false;
        }
    }
}
