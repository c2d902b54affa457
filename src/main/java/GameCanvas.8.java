import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics screenGraphics;
    public static InputStream resourceStream;
    public static Graphics backGraphics;
    public static Image loadedImage;
    public static int blinkTimer;
    public static long startTime;
    public static long lastTime;
    /**
     * This is the timestamp of the frame before lastTime.
     */
    public static long elapsedTime;
    /**
     * Milliseconds since the previous frame; race code zeroes it to stop time for the rest of a
     * frame.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean paused;
    /**
     * A full-redraw request, cleared at the end of each frame outside the race states.
     */
    public static boolean exitRequested;
    public static boolean isLoading = false;
    public static int menuCounter;
    public static boolean finished;
    public static int phase = 0;
    public static int gameState;
    public static int level;
    public static int cursor;
    /**
     * Holds the paint index, the shop option index or the confirmation kind, depending on the
     * screen.
     */
    public static int frameIndex;
    public static int pageIndex;
    public static boolean isGameOver;
    public static boolean musicOn;
    /**
     * Layout: [0] car, [1] track, [2] mode 0 to 3, [3] reward tier, [4..11] chosen option per shop
     * tab, where tab 0 is the paint. renderFrame clears 12 entries.
     */
    public static int[] carState;
    /**
     * Screen stack; pageIndex indexes its top.
     */
    public static int[] backgroundStack;
    public static int[] buttonStates2;
    public static int[][][] carStats;
    public static String[] labels;
    public static Image[] images;
    public static int mapWidth;
    /**
     * Set when a reward was booked; it tells state 2 to show the results.
     */
    public static boolean isDirty;
    /**
     * Layout: [0..15] count and amount pairs, [16..20] single amounts with [20] the base reward,
     * and [21] amounts lost on restarts. [22] holds the place, [23] the race total and [24..27]
     * the unlock counts.
     */
    public static int[] achievements;
    public static boolean inMenu;
    public static boolean hasSavedGame;
    public static boolean inIntro;
    public static int difficulty3;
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
    /**
     * Per car, the owned options as bit tab * 4 + option; -1 owns them all.
     */
    public static int[] bestTimes;
    /**
     * Per car, the car-selection arrows that blink; a bit clears when that car is confirmed or
     * left.
     */
    public static int bossHealth;
    /**
     * Per track blink bits, cleared when the track is visited or chosen.
     */
    public static int bonus;
    /**
     * Per mode blink bits, cleared when the mode is visited.
     */
    public static int medals;
    /**
     * Per car, the shop options drawn blinking; a bit clears when that option is chosen.
     */
    public static int[] bestLaps;
    public static int distance;
    public static int elapsed;
    public static int bonusPoints;
    /**
     * Race earnings; halved on each restart and added in full to bestScore at the finish.
     */
    public static int balance;
    public static int lapTime;
    public static int boost;
    public static int level2;
    public static int angle;
    public static int bonusTimer;
    public static int bonusTimer2;
    public static int deathTimer;
    public static int damage;
    public static int fuel;
    public static int difficulty;
    /**
     * Above heatLimit the race is over; it counts up to heatLimit + 3.
     */
    public static byte stage;
    /**
     * Milliseconds spent on the finish display.
     */
    public static long gameTicks;
    public static int countdown;
    public static int cooldown;
    /**
     * Take a snapshot this frame; cleared after drawing.
     */
    public static boolean flag;
    public static short bodyCount;
    public static Image backgroundImage;
    /**
     * Set after a snapshot so the image is greyed on the next frame.
     */
    public static boolean hasSave;
    public static String statusText;
    public static SpriteSheet[] sprites;
    public static Image[][] frameImages;
    public static int[][] frameOffsetX;
    public static SpritePlayer glyphFont;
    public static SpritePlayer carSprite;
    public static SpritePlayer bufferA;
    public static SpritePlayer bufferB;
    public static SpritePlayer hudRenderer;
    public static SpritePlayer bgRenderer;
    public static SpritePlayer fgRenderer;
    /**
     * Mode 2 points; 6, 8 and 10 are the reward thresholds.
     */
    public static byte pendingPoints;
    public static int roadDistance;
    public static int barTarget;
    public static int barCurrent;
    public static int barMax;
    /**
     * Countdown whose fill is measured against 1800. Time runs slower while it is positive.
     */
    public static int barTargetB;
    public static boolean dragging;
    public static int barTop;
    public static int barBottom;
    public static short[][] collisionData;
    public static byte[][] arrowIcons;
    public static int bulletCount;
    public static int bulletSpeed;
    public static int altitudeBase;
    public static int enemySpeed;
    public static int horizonY2;
    public static int cursorX;
    public static int[] levelParams;
    public static Image backgroundImage2;
    public static int cloudX;
    public static int cloudY;
    public static int cloudSpeed;
    public static int carOffsetX;
    public static int carOffsetY;
    public static int fontColor;
    public static int lightLevel;
    public static int fogDensity;
    public static int keyMax;
    public static int hpMax;
    public static int highlightColor;
    public static int musicPos;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static short[] objWidths;
    public static short[][] mapGrid;
    public static int[][] gridCounts;
    public static int gridSize;
    public static int skewX;
    public static int skewY;
    public static int skewScale;
    public static int[] buttonX;
    public static int[] buttonY;
    public static int[] buttonW;
    public static int[] buttonH;
    public static int[] buttonColor;
    public static int[] buttonAlpha;
    public static int[] buttonIds;
    public static int[] buttonStates;
    public static Animation player;
    public static Animation[] bodies;
    public static Animation enemy;
    public static Animation ambientSky;
    public static Animation[] cloudHandlers;
    public static Animation bomb;
    public static Animation[] bridgeHandlers;
    /**
     * Zero-based finishing place.
     */
    public static byte activeIndex;
    /**
     * Milliseconds since the start countdown began.
     */
    public static int comboCount;
    public static boolean nitroReady;
    public static boolean paused2;
    public static boolean isRunning;
    public static byte deathReason;
    /**
     * Milliseconds since paused2 was set; the restart comes after 2500.
     */
    public static int stateTimer;
    public static int bonusCounter;
    public static int heatLimit;
    /**
     * Per track, the offset of its difficulty label from text 80.
     */
    public static byte[] difficultyTable = new byte[]{0, 0, 0, 1, 1, 1, 2};
    /**
     * Price of each of the 9 cars; the first three cost nothing.
     */
    public static int[] carCosts = new int[]{0, 0, 0, 50000, 150000, 225000, 300000, 400000, 600000};
    /**
     * Mode 0 payouts for places 0, 1 and 2.
     */
    public static int[] rewardAmounts = new int[]{5000, 2500, 1000};
    /**
     * Mode 1 payouts, one per tier chosen in state 20.
     */
    public static int[] rewardLimits = new int[]{10000, 20000, 50000};
    /**
     * Per car frame ids, 2 to 4 each. [0] is the body in its paint variant, and [3] and [2] are
     * parts for shop tabs 2 and 3. All are released when the car is left.
     */
    public static byte[][] tileIndexGroups = new byte[][]{{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
    /**
     * Two entries per car. Mode 1 shows text 61 plus entry car * 2 + 1; car 2 reads entry 5 = 6,
     * which is text 67.
     */
    public static byte[] gearTable = new byte[]{0, 1, 1, 0, 2, 6, 3, 4, 4, 3, 5, 7, 6, 2, 7, 8, 8, 7,};
    /**
     * State 9 reuses these as vertical offsets for the mode descriptions.
     */
    public static byte[] keyHeld = new byte[4];
    public static boolean needsRepaint = true;
    public static boolean soundMuted = false;
    public static boolean fullscreen = false;
    public static byte animStep = 0;
    /**
     * Key states; the code treats a negative entry as pressed.
     */
    public static byte[] dataBuffer1;
    public static int screenState;
    public static int previousScreenMode;
    /**
     * Camera move timer in milliseconds; negative when idle.
     */
    public static int barTimer;
    public static boolean loaded;
    /**
     * Twelve speed-line pairs: [0] the angle and [1] the length offset.
     */
    public static int[][] spawnPositions = new int[12][2];
    public static int lastSegmentStep = 0;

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
        // effect 0. This happens once the countdown is over and isReady() is false, subject to the
        // getSelection() tests.
        if (screenState < 40 && screenState > 4 && (screenState < 11 || screenState > 16) && screenState != 31 && screenState != 32 && !isReady() && (getSelection() != 0 || screenState < 6) && getSelection() != 4 && cameraY < 0) {
            queueEffect(0, 1);
        }

        // The shop group 11 to 16 queues effect 1 instead, under the same countdown and isReady()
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
                    if (!persistRecords(false)) {
                        persistRecords(true);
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
                    drawSelectorArrows(-1, 87);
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
                        byte[] tempBuff = wrapText(arrowIcons[38 + slot - 8], 1, 192, 34);
                        int breaks = 0;
                        for (int pos = 0; pos < tempBuff.length; pos++) {
                            if (tempBuff[pos] == 10) {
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
                        images[slot] = renderTextImage(tempBuff, 1, 17);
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
                    buildStatLabels();
                    // The car screen opens on the current car and its stored paint, carState[0]
                    // and carState[4].
                    cursor = carState[0];
                    frameIndex = carState[4];
                    drawUpgradeIcons();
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
                    mapWidth = randomRange(0, 2);
                    buildFrameInPlace(1, 1, 1);
                    System.gc();
                    buildFrameInPlace(52 + mapWidth, 0, 1);
                    System.gc();
                    if (screenState != 29) {
                        drawUpgradeIcons();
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
                    mapWidth = randomRange(0, 2);
                    buildFrameInPlace(1, 1, 1);
                    System.gc();
                    buildFrameInPlace(52 + mapWidth, 0, 1);
                    System.gc();
                    drawUpgradeIcons();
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
                    drawSeparator(0, 190);
                    drawSelectorArrows(-1, 84);
                    drawSeparator(0, 28);
                    drawSeparator(0, 123);
                    drawSeparator(0, 155);
                    drawSeparator(0, 173);
                    screenGraphics.setColor(2894892);
                    fillClippedRect(0, 125, 208, 29);
                    drawImage(images[0], 104, 1, 17);
                    drawImage(images[1], 104, 14, 17);
                    drawImage(images[2], 102, 181, 10);
                    drawImage(images[3], 106, 182, 6);
                    drawImage(images[4], 104, 157, 17);
                    drawCarSprite(carState[0], 104, 136);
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
                        // pushState is followed by a reset, so state 7 becomes the root. Unless
                        // inMenu is set, mode selection 9 is pushed on top.
                        pushState();
                        pageIndex = 0;
                        backgroundStack[pageIndex] = screenState;
                        buttonStates2[pageIndex] = 0;
                        if (!inMenu) {
                            screenState = 9;
                            pushState();
                        }
                        break section1;
                    }
                    screenState = 31;
                    pushState();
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
                    drawSeparator(0, 190);
                    drawSelectorArrows(-1, 84);
                    drawSeparator(0, 18);
                    drawSeparator(0, 113);
                    drawSeparator(0, 173);
                    screenGraphics.setColor(2894892);
                    fillClippedRect(0, 115, 208, 57);
                    drawImage(images[0], 104, 1, 17);
                    if (blinkTimer % 10 >= 5) {
                        int scanI = 0;
                        for (int slot = 0; slot < 4; slot++) {
                            if (images[3 + slot] != null) {
                                // Present lines are packed upward, so a zero count leaves no gap.
                                drawImage(images[3 + slot], 104, 121 + collisionData[0][1] * scanI, 3);
                                scanI++;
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
                    pushState();
                    pageIndex = 0;
                    backgroundStack[pageIndex] = screenState;
                    buttonStates2[pageIndex] = 0;
                    if (!inMenu) {
                        screenState = 9;
                        pushState();
                    }
                    break section1;
                case 33:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    glyphFont.anim = sprites[0];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(arrowIcons[0], 0, 104, 102, 17);
                    drawProgressBar(104, 192, 0, 14);
                    fadeScreen(false);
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
                    drawProgressBar(104, 192, level, 14);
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
                        drawSeparator(0, 190);
                        drawSelectorArrows(83, -1);
                        drawSeparator(0, 107);
                        drawSeparator(0, 157);
                        glyphFont.anim = sprites[1];
                        glyphFont.paletteIndex = 0;
                        byte[] tempBuff;
                        drawTextLines(tempBuff = wrapText(arrowIcons[25 + cursor], 1, 180, 68), 1, 104, 68, 3);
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
                    releaseTextData();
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
                    String[] mapArrIcons = new String[111];
                    for (int slo = 0; slo < 111; slo++) {
                        // Text 1 gets the MIDlet-Version property appended. A text starting with
                        // byte 10 becomes a blank row.
                        if (slo == 1) {
                            mapArrIcons[slo] = new StringBuffer().append(new String(arrowIcons[0 + slo])).append(" ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                        } else if (arrowIcons[0 + slo][0] != 10) {
                            mapArrIcons[slo] = new String(wrapText(arrowIcons[0 + slo], 1, 198, 130));
                        } else {
                            mapArrIcons[slo] = null;
                        }
                    }
                    // Each text counts as 1 row plus one per newline, which sizes labels.
                    int lines = 0;
                    int pendingLines = 0;
                    for (int slot1 = 0; slot1 < mapArrIcons.length; slot1++) {
                        int lineCount = 1;
                        if (mapArrIcons[slot1] != null) {
                            for (int slo = 0; slo < mapArrIcons[slot1].length(); slo++) {
                                byte ch;
                                if ((ch = (byte) mapArrIcons[slot1].charAt(slo)) == 10) {
                                    lineCount++;
                                }
                            }
                        }
                        lines += lineCount;
                    }
                    labels = new String[lines];
                    int lin = 0;
                    int scanRow = 0;
                    int scanColumn = 0;
                    for (int slot1 = 0; slot1 < mapArrIcons.length; slot1++) {
                        if (mapArrIcons[slot1] == null) {
                            labels[lin++] = null;
                        } else {
                            int next;
                            int actLen;
                            // Each piece between newlines becomes a row; a trailing piece is
                            // stored only if it is not empty.
                            for (next = 0; (actLen = mapArrIcons[slot1].indexOf(10, next)) != -1; next = actLen + 1) {
                                labels[lin++] = mapArrIcons[slot1].substring(next, actLen);
                            }
                            if (next < mapArrIcons[slot1].length()) {
                                int length = mapArrIcons[slot1].length();
                                labels[lin++] = mapArrIcons[slot1].substring(next, length);
                            }
                        }
                    }
                    for (int slot1 = 0; slot1 < mapArrIcons.length; slot1++) {
                        mapArrIcons[slot1] = null;
                    }
                    System.gc();
                    // Rows start just below the window at y 174 (44 + 130). Each one stacks below
                    // the last by that image's height plus 1, or by the row height plus 1 for a
                    // blank row.
                    for (int slot1 = 0; slot1 < images.length; slot1++) {
                        if (slot1 == 0) {
                            levelParams[slot1] = 174;
                        } else if (images[slot1 - 1] != null) {
                            levelParams[slot1] = levelParams[slot1 - 1] + images[slot1 - 1].getHeight() + 1;
                        } else {
                            levelParams[slot1] = levelParams[slot1 - 1] + collisionData[1][1] + 1;
                        }
                        if (labels[level] != null) {
                            images[slot1] = createTextImage(labels[level], 1, 17);
                        } else {
                            images[slot1] = null;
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
                    drawSeparator(0, 190);
                    drawSelectorArrows(112, -1);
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
                    // Text set 0 is restored before popState, so the menus find their strings
                    // again.
                    releaseTextData();
                    arrowIcons = loadTextData(0);
                    levelParams = null;
                    popState();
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
                    drawSeparator(0, 190);
                    drawSelectorArrows(83, 87);
                    drawTextLines(arrowIcons[92], 0, 104, 51, 17);
                    drawRowFrame2(63, 92, collisionData[0][1] + 2, true);
                    for (int ripeti = 0; ripeti < 2; ripeti++) {
                        if (ripeti == cursor) {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 2;
                        } else {
                            glyphFont.anim = sprites[0];
                            glyphFont.paletteIndex = 0;
                        }
                        drawTextLines(arrowIcons[85 + ripeti], 0, 74, 92 + (collisionData[0][1] + 2) * ripeti, 6);
                    }
                    int input;
                    // A positive result is treated as confirm and a negative one as back.
                    // Confirming row 1 sets state -1; row 0 or back returns.
                    if ((input = handleMenuInput(2, 3)) > 0) {
                        if (cursor == 1) {
                            screenState = -1;
                            break section1;
                        }
                        popState();
                        break section1;
                    }
                    if (input < 0) {
                        popState();
                    }
                    break section1;
                }
                case 40:
                    inMenu = true;
                    // This race uses mode 0 with a random car below damage2 and a random track
                    // below unlockedEngines.
                    carState[2] = 0;
                    carState[0] = randomRange(0, damage2);
                    carState[1] = randomRange(0, unlockedEngines);
                    buildStatLabels();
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
                    int pick = randomRange(0, 2);
                    buildFrameInPlace(52 + pick, 0, 1);
                    for (int slot = 0; slot < 124; slot++) {
                        int slo = slot + 40;
                        int coluri = blendColor(204940, 0, slot * 255 / 124);
                        screenGraphics.setColor(coluri);
                        screenGraphics.drawLine(0, slo, 208, slo);
                    }
                    drawSeparator(0, 38);
                    drawSeparator(0, 165);
                    carSprite.anim = sprites[4];
                    carSprite.startSequence(0 + pick);
                    carSprite.draw(208, 102);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 1;
                    drawTextLines(arrowIcons[42 + pick + 1], 1, 104, 152, 17);
                    // The tip depends on the mode. Mode 0 picks a random text from 35 on; modes 1
                    // to 3 use texts 39, 40 and 41.
                    if (carState[2] == 0) {
                        pick = 35 + randomRange(0, 4);
                    } else if (carState[2] == 1) {
                        pick = 39;
                    } else if (carState[2] == 2) {
                        pick = 40;
                    } else if (carState[2] == 3) {
                        pick = 41;
                    }
                    byte[] tempBuff = wrapText(arrowIcons[pick], 1, 94, 62);
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    drawTextLines(tempBuff, 1, 71, 87, 3);
                    drawProgressBar(104, 135, 0, 24);
                    queueEffect(0, 1);
                    persistRecords(true);
                    fadeScreen(true);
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
                    // One load step runs per frame, on a bar of 24. When runLoadStep returns false
                    // the race starts in state 156, achievements are cleared and the off-screen
                    // picture is dropped.
                    if (!runLoadStep(level++)) {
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
                    drawProgressBar(104, 135, level, 24);
                    break section1;
                case 43:
                    setClip(0, 0, 208, 204);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 204);
                    drawTextLines(arrowIcons[0], 0, 104, 102, 17);
                    releaseResources();
                    drawProgressBar(104, 192, 0, 19);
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
                    // The race is over when mode 3 reports isStageComplete(), or in other modes
                    // when stage has passed heatLimit. The result is settled only while
                    // player.state is 0.
                    if (overlay == 0 && (mode == 3 && isStageComplete() || mode != 3 && stage > heatLimit) && player.state == 0) {
                        // gameTicks counts the milliseconds spent on the finish display. After
                        // 5000 ms the reward is booked and state 43 starts unloading, unless flag
                        // 5 or 6 is set.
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
                                // Mode 3 pays 5000 once Animation.counters[0][4] is 0 or below.
                                if (Animation.counters[0][4] <= 0) {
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
                        gameTicks += (long) cameraX;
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
                        // After 2500 ms, or 4000 ms while flag 19 is set, the player is put back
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
                            bomb.active = false;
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
                            for (int cloudidx = 0; cloudidx < 2; cloudidx++) {
                                int dist;
                                if (cloudHandlers[cloudidx].active && cloudHandlers[cloudidx].getRemaining() > 0
                                        && cloudHandlers[cloudidx].kind != 4 && cloudHandlers[cloudidx].kind != 3
                                        && (dist = Math.abs(Animation.distanceBetween(player, cloudHandlers[cloudidx]))) < 10000) {
                                    cloudHandlers[cloudidx].moveTo(player.column, player.depth, 10000);
                                    cloudHandlers[cloudidx].wait = 0;
                                    if (cloudHandlers[cloudidx].kind == 2) {
                                        cloudHandlers[cloudidx].kind = 0;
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
                                barMax += 30;
                                barCurrent += 30;
                                if (barTarget > 119) {
                                    barTarget = 119;
                                }
                                if (barMax > 119) {
                                    barMax = 119;
                                }
                                if (barCurrent > 119) {
                                    barCurrent = 119;
                                }
                                screenGraphics.setColor(highlightColor);
                                fillClippedRect(5, 193, 12, 10);
                                carSprite.startSequence(5 + level2);
                                carSprite.draw(104, 102);
                                if (angle < level2) {
                                    fgRenderer.startSequence(3);
                                }
                                angle = level2;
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
                        // Time reaches advanceTime2 in steps of at most 80 ms; for example, 200 ms
                        // gives 80, 80 and 40. A zero step is still passed once.
                        if (animTimeBase == 0) {
                            advanceTime2(0);
                        } else {
                            for (; animTimeBase > 80; animTimeBase -= 80) {
                                advanceTime2(80);
                            }
                            if (animTimeBase != 0) {
                                advanceTime2(animTimeBase);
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
                        drawScene2();
                        projectSprites();
                        timers(cameraX);
                    }
                    // Ground below groundTop is filled in four fog bands of 3, 6, 12 and 24 px (45
                    // px in total). Each band is blended a further quarter from lightLevel toward
                    // fogDensity.
                    if (overlay == 0 || exitRequested) {
                        resetClip();
                        clipArea(0, horizonY2, 208, cursorX - horizonY2);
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
                        int groundHeight;
                        if ((groundHeight = 180 - groundTop) > 0) {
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
                            // The low two bits of buttonX classify a column. Value 2 only narrows
                            // the open sky rectangle. Value 1 also paints sky around its skewed
                            // outline before narrowing. Value 0 is ignored.
                            if ((buttonX[column] & 3) != 0) {
                                if ((buttonX[column] & 3) == 2) {
                                    if (buttonW[column] < openRight) {
                                        openRight = buttonW[column];
                                    }
                                    if (buttonY[column] > openLeft) {
                                        openLeft = buttonY[column];
                                    }
                                    if (buttonColor[column] > openTop) {
                                        openTop = buttonColor[column];
                                    }
                                } else if ((buttonX[column] & 3) == 1) {
                                    int left = buttonY[column];
                                    int right = buttonW[column];
                                    int top = buttonH[column];
                                    int bottom = buttonColor[column];
                                    // The outline widens by (right - left) * skewX / 1000 on each
                                    // side; a 40 px span with skewX 250 adds 10 px. The top rises
                                    // by (top - bottom) * skewY / skewScale.
                                    int buttonXOffset = (right - left) * skewX / 1000;
                                    int buttonYOffset = (top - bottom) * skewY / skewScale;
                                    int skewedLeft = left - buttonXOffset;
                                    int skewedRight = right + buttonXOffset;
                                    int skewedTop = top - buttonYOffset;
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
                                        fillTiled(backgroundImage2, cloudX, openTop - cloudY, openLeft, openTop, startX - openLeft, fullBottom - openTop);
                                    }
                                    if (openRight > endX) {
                                        fillTiled(backgroundImage2, cloudX, openTop - cloudY, endX, openTop, openRight - endX, fullBottom - openTop);
                                    }
                                    if (openTop < openBottom) {
                                        fillTiled(backgroundImage2, cloudX, openTop - cloudY, openLeft, openTop, openRight - openLeft, openBottom - openTop);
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
                            fillTiled(backgroundImage2, cloudX, openTop - cloudY, openLeft, openTop, openRight - openLeft, openBottom - openTop);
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
                            if (stage <= heatLimit && bomb.active) {
                                int column;
                                if ((column = bomb.column - mapOffsetX) < 0) {
                                    column = bomb.column + musicPos - mapOffsetX;
                                }
                                short sub;
                                if (column >= 0 && column < mapOffsetY && (sub = objWidths[column]) < mapGrid[column].length) {
                                    mapGrid[column][sub] = (short) bomb.spriteId;
                                    gridCounts[column][sub] = bomb.depth;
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
                                                mapGrid[column][second] = (short) swapId;
                                                int swapDepth = gridCounts[column][first];
                                                gridCounts[column][first] = gridCounts[column][second];
                                                gridCounts[column][second] = swapDepth;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        updateSkew();
                        // Speed lines appear once player.state exceeds timeTable[1]. There are 12
                        // rays from (104, 112 + carOffsetX). sinAt and cosAt values are scaled
                        // down by >> 8, so a value of 256 puts the inner end 20 px out.
                        if (!paused2 && player.state > player.timeTable[1]) {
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
                            drawSeparator2(getTextWidth(player.state), 0, 0, 0, 20, 4);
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
                            String text;
                            drawText(text = new StringBuffer().append("+ ").append(bodyCount).append(" $").toString(), 0,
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
                                if (dataBuffer1[10] == 0 && anyKeyHeld() && screenState != 46) {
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
                                        hasSavedGame = true;
                                    }
                                }
                                if (sequence != -1) {
                                    resetClip();
                                    bgRenderer.startSequence(sequence);
                                    bgRenderer.draw(104, 102);
                                }
                                if (comboCount >= 1200) {
                                    if (mode == 3) {
                                        if (blinkTimer % 4 < 2) {
                                            resetClip();
                                            drawText(new StringBuffer().append(" $$ ").append(formatNumber(10000)).append(" $$ ").toString(), 0, 104, 135, 3);
                                        }
                                    } else if (mode == 1 && blinkTimer % 4 < 2) {
                                        resetClip();
                                        String text;
                                        drawText(text = new StringBuffer().append(new String(arrowIcons[52])).append("\n")
                                                .append(new String(arrowIcons[61 + gearTable[carState[0] * 2 + 1]])).toString(), 0, 104, 140, 3);
                                    }
                                }
                                // comboCount advances with the scaled time, which state 45
                                // restores above.
                                comboCount += animTimeBase;
                            }
                        }
                        if (paused2) {
                            // The summary appears once animStep reaches -34, or at once for
                            // deathReason 2. Mode 1 shows no amount; the other modes show balance
                            // / 2.
                            if (animStep == -34 || deathReason == 2) {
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
                            int span = barBottom - barTop;
                            int filled;
                            // The bar fill is the elapsed share of 1800; for example, barTargetB
                            // 900 over a span of 100 fills 50.
                            if ((filled = (1800 - barTargetB) * span / 1800) > 0) {
                                setClip(20, 164, barTop + filled, 40);
                            }
                            carSprite.startSequence(45);
                            carSprite.draw(104, 102);
                        }
                        if (stage > heatLimit || mode == 3 && isStageComplete()) {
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
                                won = Animation.counters[0][4] <= 0 ? 1 : 0;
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
                                    hudRenderer.startSequence(11 + (2 - place));
                                    hudRenderer.draw(104, 105);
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
                            if (player.state == 0) {
                                if (mode == 2) {
                                    String text;
                                    drawText(text = new StringBuffer().append(pendingPoints).append(" ")
                                            .append(new String(arrowIcons[53])).toString(), 0, 104, 52, 3);
                                } else if (mode == 3) {
                                    int messageIndex = 55;
                                    if (won != 0) {
                                        messageIndex = 54;
                                    }
                                    drawTextLines(arrowIcons[messageIndex], 0, 104, 52, 3);
                                    if (won != 0 && blinkTimer % 4 < 2) {
                                        drawText(new StringBuffer().append("$$ ").append(formatNumber(balance)).append(" $$").toString(), 0, 104, 80, 3);
                                    }
                                }
                            }
                        }
                        if (!paused2 && !dragging) {
                            drawHud();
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
                        drawRowBox(69, collisionData[0][1] + 3);
                        for (int row = 0; row < 4; row++) {
                            String str;
                            switch (row) {
                                case 1:
                                    str = new StringBuffer().append(new String(arrowIcons[2 + row])).append(" ")
                                            .append(new String(arrowIcons[7 + difficulty3])).toString();
                                    break;
                                default:
                                    // Row 1 joins text 3 with the difficulty name 7 + difficulty3;
                                    // rows 0, 2 and 3 use texts 2, 5 and 6.
                                    str = new String(arrowIcons[2 + (row <= 1 ? row : row + 1)]);
                                    break;
                            }
                            drawText(str, 0, 104, 69 + (collisionData[0][1] + 3) * row, 3);
                        }
                        int input;
                        // With no confirm and no left or right press, back resumes the state saved
                        // in previousScreenMode and requests a full redraw.
                        if ((input = handleMenuInput(4, 0)) <= 0 && dataBuffer1[3] >= 0 && dataBuffer1[4] >= 0) {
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
                                    // Difficulty cycles 0 to 3 in both directions and is saved at
                                    // once.
                                    difficulty3 = difficulty3 == 0 ? 3 : difficulty3 - 1;
                                } else {
                                    difficulty3 = difficulty3 == 3 ? 0 : difficulty3 + 1;
                                }
                                flushState();
                                persistRecords(true);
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
                        drawRowBox(93, collisionData[0][1] + 4);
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
                        if ((input = handleMenuInput(2, 0)) > 0) {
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
            drawSeparator(0, 190);
            drawSelectorArrows(-1, 84);
            drawSeparator(0, 28);
            drawSeparator(0, 123);
            drawSeparator(0, 155);
            drawSeparator(0, 173);
            screenGraphics.setColor(2894892);
            fillClippedRect(0, 125, 208, 29);
            drawImage(images[0], 104, 1, 17);
            drawImage(images[1], 104, 14, 17);
            drawImage(images[2], 102, 181, 10);
            drawImage(images[3], 106, 182, 6);
            // State 30 shows a fixed sprite in place of the car.
            if (screenState != 30) {
                drawCarSprite(carState[0], 104, 136);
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
                pushState();
                pageIndex = 0;
                backgroundStack[pageIndex] = screenState;
                buttonStates2[pageIndex] = 0;
                if (!inMenu) {
                    screenState = 9;
                    pushState();
                }
                break section1;
            }
            screenState = 31;
            pushState();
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
            drawSeparator(0, 190);
            drawSelectorArrows(83, 87);
            drawRowFrame2(9, 88, collisionData[0][1] + 6, false);
            int markerX = 0;
            int markerY = 0;
            for (int row = 0; row < 2; row++) {
                // Images 0 to 10 are plain and 11 to 21 are highlighted copies. Row labels are 0/1
                // or 11/12, the inIntro value is 9/10 or 20/21, and the difficulty3 value is 5 to
                // 8 or 16 to 19.
                int imageIndex = row == cursor ? row + 11 : row;
                drawImage(images[imageIndex], 20, 88 + (collisionData[0][1] + 6) * row, 6);
                switch (row) {
                    case 0: {
                        int base;
                        imageIndex = (base = row == cursor ? 20 : 9) + (inIntro ? 0 : 1);
                        break;
                    }
                    case 1: {
                        int base;
                        imageIndex = (base = row == cursor ? 16 : 5) + difficulty3;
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
                    carSprite.measureFrame(0);
                    // With the right arrow at 188, the value is right-aligned to the arrow's width
                    // less the gap collisionData[0][2]. The left arrow then sits one gap before
                    // the value.
                    int valueRight = 188 - (carSprite.frameWidth - collisionData[0][2]);
                    drawImage(images[imageIndex], valueRight, 88 + (collisionData[0][1] + 6) * row, 10);
                    int arrowX = valueRight - (images[imageIndex].getWidth() + collisionData[0][2]);
                    carSprite.startSequence(0);
                    carSprite.draw(arrowX, 89 + (collisionData[0][1] + 6) * row);
                }
            }
            int optionInput;
            // Back leaves the screen and saves the options.
            if ((optionInput = handleMenuInput(2, 2)) < 0) {
                popState();
                persistRecords(true);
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
                    int previousDifficulty = difficulty3;
                    if (dataBuffer1[3] < 0) {
                        difficulty3 = difficulty3 == 0 ? 3 : difficulty3 - 1;
                    } else {
                        difficulty3 = difficulty3 == 3 ? 0 : difficulty3 + 1;
                    }
                    if (previousDifficulty != difficulty3) {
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
            drawSeparator(0, 190);
            drawSelectorArrows(83, 87);
            // The highlight bar waits until the transition countdown has reached 0.
            if (cameraY < 1) {
                drawHighlightBar(51, 78, collisionData[0][1] + 6, true);
            }
            drawImage(images[6], 104, 49, 17);
            for (int row = 0; row < 3; row++) {
                int imageIndex = row == cursor ? row + 3 : row;
                drawImage(images[imageIndex], 62 + itemShift(row), 78 + (collisionData[0][1] + 6) * row, 6);
            }
            int rewardInput;
            // The chosen tier goes into carState[3] and sets the mode 1 first-place payout from
            // rewardLimits.
            if ((rewardInput = handleMenuInput(3, 3)) > 0) {
                screenState = 11;
                carState[3] = cursor;
                pushState();
                break section1;
            }
            if (rewardInput < 0) {
                popState();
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
                drawSeparator(0, 190);
                drawSelectorArrows(83, 87);
                drawSeparator(0, 7);
                drawSeparator(0, 41);
                drawSeparator(0, 165);
                drawSeparator(0, 180);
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
                drawHighlightBar(12, 60, collisionData[0][1], cursor < unlockedEngines);
                drawImage(images[35], 208, 181, 24);
                drawImage(images[28 + cursor], 6, 166, 20);
                drawImage(images[21 + cursor], 202, 166, 24);
                // Visiting a track clears its blink bit in bonus.
                if ((bonus & 1 << cursor) != 0) {
                    bonus &= ~(1 << cursor);
                }
                for (int row = 0; row < 7; row++) {
                    int imageIndex = row == cursor && row < unlockedEngines ? row + 7 : row;
                    if ((bonus & 1 << row) != 0 && blinkTimer % 8 >= 4) {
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
            // previousTrack keeps the cursor from before handleMenuInput, so that track's frame
            // set 44 + previousTrack can be released.
            int previousTrack = cursor;
            int trackInput;
            // Only tracks below unlockedEngines can be chosen. Mode 3 goes straight to loading and
            // the other modes to the car screen.
            if ((trackInput = handleMenuInput(7, 3)) > 0 && cursor < unlockedEngines) {
                carState[1] = cursor;
                if (carState[2] == 3) {
                    screenState = 41;
                } else {
                    screenState = 11;
                }
                bonus &= ~(1 << cursor);
                pushState();
                break section1;
            }
            if (trackInput < 0) {
                clearFrames(44 + previousTrack);
                System.gc();
                popState();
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
                drawImageRegion(frameImages[1][0], 0, 83, 208, 42, 0, 0, 96, 20);
            } else {
                drawImage(frameImages[1][0], 104, 13, 17);
            }
            // musicOn is a one-frame full-redraw flag for this screen and is cleared after
            // drawing.
            if (cameraY == 10 || exitRequested || musicOn) {
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 208, 22);
                fillClippedRect(0, 191, 208, 13);
                drawSeparator(0, 190);
                if (backgroundStack[pageIndex - 1] == 13) {
                    drawSelectorArrows(83, 89);
                } else {
                    drawSelectorArrows(83, -1);
                }
                drawSeparator(0, 22);
                drawSeparator(0, 54);
                drawSeparator(0, 63);
                drawSeparator(0, 79);
                drawSeparator(0, 95);
                drawSeparator(0, 139);
                drawSeparator(0, 180);
                screenGraphics.setColor(2894892);
                fillClippedRect(0, 24, 208, 29);
                drawCarSprite(carState[0], 104, 38);
                carSprite.anim = sprites[5 + carState[0]];
                carSprite.startSequence(1);
                carSprite.draw(0, 10);
                drawImage(images[8], 22, 9, 6);
                carSprite.anim = sprites[3];
                for (int tab = 0; tab < 8; tab++) {
                    if (tab == cursor) {
                        carSprite.paletteIndex = 0;
                    } else if (carStats[carState[0]][tab * 4 + 1 + 0][0] != 65535) {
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
                // by bit tab * 4 + option of bestTimes[car], show their name. Others show text 93
                // and the price, so a stored 25 shows 25000.
                if (images[9] == null && carStats[carState[0]][cursor * 4 + 1 + 0][0] != 65535) {
                    glyphFont.anim = sprites[1];
                    glyphFont.paletteIndex = 0;
                    int textIndex;
                    for (int option = 9; option < 13
                            && (textIndex = carStats[carState[0]][cursor * 4 + 1 + option - 9][0]) != 65535; option++) {
                        int car = carState[0];
                        // bestTimes[car] holds one bit per option, 8 tabs of 4, which fills all 32
                        // bits; tab 7 option 3 is bit 31.
                        if ((bestTimes[car] & 1 << cursor * 4 + (option - 9)) != 0) {
                            images[option] = renderTextImage(arrowIcons[textIndex], 1, 20);
                        } else {
                            int price = carStats[carState[0]][cursor * 4 + 1 + option - 9][1] * 1000;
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
                // Options whose bit is set in bestLaps[car] blink on 7 of every 14 frames once the
                // transition ends.
                if (cameraY >= 0 || blinkTimer % 14 < 7 || (bestLaps[carState[0]] & 1 << cursor * 4 + option) == 0) {
                    drawImage(images[9 + option], 32 + itemShift(option), 95 + collisionData[1][1] * option, 20);
                }
            }
            if (cameraY == 10 || exitRequested || musicOn) {
                // Stat labels are rebuilt whenever a change has cleared labels[0].
                if (labels[0] == null) {
                    buildCarStats(carState[0]);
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
                            storeSelection();
                            pushState();
                            queueEffect(3, 1);
                        }
                        break section1;
                    }
                    if (dataBuffer1[9] < 0) {
                        storeSelection();
                        popState();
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
                        if (frameIndex <= 0 || (bestTimes[car] & 1 << cursor * 4 + frameIndex - 1) == 0) {
                            frameIndex = 3;
                            while (true) {
                                if (carStats[carState[0]][cursor * 4 + 1 + frameIndex][0] != 65535
                                        && (bestTimes[car] & 1 << cursor * 4 + frameIndex) != 0) {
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
                        if (frameIndex < 3 && carStats[carState[0]][cursor * 4 + 1 + frameIndex + 1][0] != 65535
                                && (bestTimes[car] & 1 << cursor * 4 + frameIndex + 1) != 0) {
                            frameIndex++;
                        } else {
                            frameIndex = 0;
                        }
                    }
                }
                // The choice is stored per tab in carState[4 + tab], and its blink bit is cleared.
                carState[4 + cursor] = frameIndex;
                bestLaps[car] &= ~(1 << cursor * 4 + frameIndex);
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
                while (carStats[carState[0]][cursor * 4 + 1 + 0][0] == 65535) {
                    cursor = cursor == 0 ? 7 : cursor - 1;
                }
            } else {
                cursor = cursor == 7 ? 0 : cursor + 1;
                while (carStats[carState[0]][cursor * 4 + 1 + 0][0] == 65535) {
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
            drawSeparator(0, 190);
            drawSelectorArrows(83, 87);
            drawSeparator(0, 15);
            drawSeparator(0, 32);
            drawSeparator(0, 42);
            drawSeparator(0, 74);
            drawSeparator(0, 125);
            drawSeparator(0, 180);
            screenGraphics.setColor(2894892);
            fillClippedRect(0, 44, 208, 29);
            drawCarSprite(carState[0], 104, 58);
            carSprite.anim = sprites[5 + carState[0]];
            carSprite.startSequence(1);
            carSprite.draw(0, 24);
            drawImage(images[4], 22, 23, 6);
            drawRowFrame2(43, 138, collisionData[0][1] + 2, true);
            for (int row = 0; row < 2; row++) {
                int imageIndex = row == cursor ? row + 2 : row;
                drawImage(images[imageIndex], 54, 138 + (collisionData[0][1] + 2) * row, 6);
            }
            if (labels[0] == null) {
                buildCarStats(carState[0]);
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
            if ((garageInput = handleMenuInput(2, 3)) > 0) {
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
                pushState();
                break section1;
            }
            if (garageInput < 0) {
                popState();
            }
            break section1;
        }
            // Car selection (state 12)
            setClip(0, 0, 208, 204);
            drawImage(frameImages[1][0], 104, 13, 17);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 42);
            fillClippedRect(0, 191, 208, 13);
            drawSeparator(0, 190);
            if (cursor < damage2) {
                drawSelectorArrows(83, 87);
            } else {
                drawSelectorArrows(83, -1);
            }
            drawSeparator(0, 15);
            drawSeparator(0, 32);
            drawSeparator(0, 42);
            drawSeparator(0, 74);
            drawSeparator(0, 125);
            drawSeparator(0, 180);
            screenGraphics.setColor(2894892);
            fillClippedRect(0, 44, 208, 29);
            if (cursor < damage2) {
                int swatchOffset = 0;
                // carStats[car][0][6] is the paint count and carStats[car][33] holds the colours.
                // Two swatches are shifted 8 px down, to y 52 and 60.
                if (carStats[cursor][0][6] == 2) {
                    swatchOffset = 8;
                }
                for (int color = 0; color < carStats[cursor][0][6]; color++) {
                    screenGraphics.setColor(carStats[cursor][33][color]);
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
            drawCarSprite(cursor, 72, 58);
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
                buildCarStats(cursor);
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
                    frameIndex = frameIndex == 0 ? carStats[cursor][0][6] - 1 : frameIndex - 1;
                    carState[4] = frameIndex;
                    buildFrameInPlace(tileIndexGroups[cursor][0], frameIndex, 1);
                    break section1;
                }
                if (dataBuffer1[2] < 0) {
                    queueEffect(4, 1);
                    if (cursor >= damage2) {
                        break section1;
                    }
                    frameIndex = frameIndex == carStats[cursor][0][6] - 1 ? 0 : frameIndex + 1;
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
                        popState();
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
                storeSelection();
                pushState();
                queueEffect(3, 1);
                break section1;
            }
            queueEffect(4, 1);
            // An unlocked car is saved as current before moving. A locked one still goes into
            // carState[0] for display and is undone on back.
            if (cursor < damage2) {
                carState[0] = cursor;
                carState[4] = frameIndex;
                storeSelection();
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
            buildStatLabels();
            frameIndex = carState[4];
            drawUpgradeIcons();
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
            drawSeparator(0, 145);
            fillClippedRect(0, 147, 208, 42);
            drawSeparator(0, 190);
            drawSelectorArrows(83, 87);
            drawImage(images[12], 104, 49, 17);
            // After the transition, the row frame and the description are drawn. keyHeld[cursor]
            // moves shorter descriptions down.
            if (cameraY < 1) {
                drawRowFrame2(51, 78, collisionData[0][1] + 2, cursor < carIndex);
                drawImage(images[8 + cursor], 104, 151 + keyHeld[cursor], 17);
            }
            if ((medals & 1 << cursor) != 0) {
                medals &= ~(1 << cursor);
            }
            for (int row = 0; row < 4; row++) {
                int imageIndex = row == cursor ? row + 4 : row;
                if ((medals & 1 << row) != 0 && blinkTimer % 8 >= 4) {
                    carSprite.anim = sprites[3];
                    carSprite.startSequence(14);
                    carSprite.draw(52, 78 + (collisionData[0][1] + 2) * row);
                }
                drawImage(images[row < carIndex ? imageIndex : row], 62 + itemShift(row) - (row < carIndex ? 0 : 9), 78 + (collisionData[0][1] + 2) * row, 6);
            }
            int modeInput;
            // Only modes below carIndex can be chosen. Modes 1 and 3 draw a random track. Mode 1
            // goes to the reward choice (19), mode 3 straight to loading (41), and modes 0 and 2
            // to track selection (17).
            if ((modeInput = handleMenuInput(carIndex, 3)) > 0 && cursor < carIndex) {
                switch (cursor) {
                    case 0:
                        screenState = 17;
                        carState[2] = 0;
                        break;
                    case 1:
                        screenState = 19;
                        carState[2] = 1;
                        carState[1] = randomRange(0, unlockedEngines);
                        break;
                    case 2:
                        screenState = 17;
                        carState[2] = 2;
                        break;
                    case 3:
                        screenState = 41;
                        carState[2] = 3;
                        carState[1] = randomRange(0, unlockedEngines);
                        break;
                    default:
                        break;
                }
                pushState();
                break section1;
            }
            if (modeInput < 0) {
                popState();
            }
            break section1;
        }
            // Main menu (state 8)
            setClip(0, 0, 208, 204);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 208, 5);
            fillClippedRect(0, 181, 208, 24);
            drawImage(frameImages[1][0], 104, 5, 17);
            drawSeparator(0, 190);
            drawSelectorArrows(-1, 87);
            if (cameraY < 1) {
                drawRowFrame2(51, 60, collisionData[0][1] + 2, true);
            }
            for (int row = 0; row < 7; row++) {
                int imageIndex = row == cursor ? row + 7 : row;
                drawImage(images[imageIndex], 62 + itemShift(row), 60 + (collisionData[0][1] + 2) * row, 6);
            }
            int menuInput;
            if ((menuInput = handleMenuInput(7, 1)) > 0) {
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
                pushState();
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
                            finished = true;
                            menuCounter = 0;
                            bestScore = 10000000;
                            damage2 = 9;
                            unlockedEngines = 7;
                            carIndex = 4;
                            for (int idx = 0; idx < 9; idx++) {
                                bestTimes[idx] = -1;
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
            drawSeparator(0, 190);
            if (blinkTimer % 8 >= 4) {
                drawTextLines(arrowIcons[91], 1, 104, 191, 17);
            }
            // Any key opens the main menu as the stack root, clears carState and rebuilds the menu
            // backdrop.
            if (anyKeyHeld()) {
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
                    fadeScreen(false);
                } else {
                    fadeScreen(true);
                }
            }
            // State 1 shows the splash from SPRITE.pak on the first step, loading it if
            // frameImages[0][0] is empty.
            if (screenState == 1 && level == 0) {
                if (frameImages[0][0] == null) {
                    loadPackage("/SPRITE.pak", 0, 0, 1);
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
                    loadResourceStep(level++, false);
                } else {
                    loadResourceStep(level++, true);
                }
                drawProgressBar(104, 192, level, 19);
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
                            pushState();
                            pageIndex = 0;
                            backgroundStack[pageIndex] = screenState;
                            buttonStates2[pageIndex] = 0;
                            screenState = 9;
                            pushState();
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
}
