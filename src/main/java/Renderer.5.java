import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer extends Canvas implements Runnable {
    public static Graphics graphics;

    public static long startTime2, elapsedTime;

    public static int cameraX3;

    public static int counter, keyState, keyPressed;

    public static boolean paused;

    public static int halfPeriod, edgeWidth;

    public static long elapsedTime2;

    public static boolean gameOver = false;

    public static int selectedIndex, cursor, menuDepth;

    public static boolean musicOn;

    public static int[] carSettings;

    public static int[] laneOffsets, carSpeeds;

    public static int[][][] carData2;

    public static String[] labels;

    public static int gameState;

    public static Image[] menuIcons;

    public static int[] raceResults;

    public static boolean useMetric;

    public static int totalScore, soundVolume, graphicsQuality, controlMode;

    public static int[] checkpointTimes;

    public static int coins, bestTime, coins2;

    public static int[] carBestScores, carStars;

    public static int[] powerThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};

    public static int[] scoreThresholds = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};

    public static int[] handlingThresholds = {0, 0, 20000, 90000};

    public static int meter;

    public static int cameraX4;

    public static String[] gradeLabels = {"V", "I", "L"};

    public static int bonus, bonus2, boostTimer;

    public static byte[][] frameIndices2 = {
        {54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63},
        {64, 65, 66, 67}, {68, 69, 70, 71}, {72, 73, 74, 75},
        {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}
    };

    /**
     * After a reload fontData is set to null, so any later call to this method throws.
     */
    public static final void refreshAssets(boolean reload) {
        int[] flags = new int[1];
        if (reload) {
            for (int i = 0; i < fontData.length; i++) {
                if (fontData[i] != null) {
                    byte index = fontData[i][1];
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
        for (int i = 0; i < fontData.length; i++) {
            if (fontData[i] != null) {
                byte group = fontData[i][0];
                byte index = fontData[i][1];
                byte count = fontData[i][2];
                if (reload) {
                    flags[0] = count;
                    int limit = 5;
                    // Index 100 uses a limit of 3 instead of 5.
                    if (index == 100) limit = 3;
                    loadSprite(5 + i, group, index, flags, 0, limit);
                } else {
                    setSpriteParam(index, true, -1);
                    addSpriteList(group, null);
                }
                if ((fileBuffer[i] & 2) != 0 && auxLoadQueue[i] != null) {
                    byte code = auxLoadQueue[i][0];
                    byte param = auxLoadQueue[i][1];
                    int limit = 0;
                    if (code >= 0 && !reload) {
                        setSpriteParam(param, false, 0);
                        addSpriteList(code, null);
                    }
                }
            }
        }
        if (reload) {
            for (int i = 0; i < fontData.length; i++) {
                if (fontData[i] != null) {
                    byte index = fontData[i][1];
                    if (spriteFrames[index][0] != null) {
                        clearImageSlot(index);
                    }
                    fontData[i] = null;
                }
            }
            fontData = null;
        }
        System.gc();
    }

    public static byte stateCode;

    public static SpriteSet[] sprites;

    public static Image[][] spriteFrames;

    public static byte[][] spriteData;

    public static SpritePlayer carSprite;

    public static SpritePlayer enemySprite;

    public static short[][] fontMetrics;

    public static byte[][] textData;

    public static int[] layoutData;

    public static byte[][] pakChunks;

    public static byte[][] fontData;

    public static byte[][] auxLoadQueue;

    public static byte[] fileBuffer;

    public static int clipMaxX;

    public static int clipMinX;

    public static int bestX;

    public static Image[][] hudImages;

    public static int groundColor;

    public static int colorTertiary;

    /**
     * This frees pakChunks and layoutData, so it can run only once. layoutData[5], [4] and [3]
     * give farStart, nearEnd and depthScale.
     */
    public static final void initTiles() {
        clipMinX = 40;
        clipMaxX = 484;
        hudImages = new Image[2][256];
        bestX = 2;
        byte[][] tiles = new byte[2][];
        expandTileSheet(tiles, pakChunks);
        buildScaledImages(tiles, hudImages, clipMaxX, clipMinX, 0, bestX, groundColor, colorTertiary,
            layoutData[5], layoutData[4], layoutData[3]);
        pakChunks[1] = null;
        pakChunks[0] = null;
        pakChunks = null;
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
            int start = 0;
            int rows = tiles[s][1] & 0xFF;
            int slot = 0;
            int width = minWidth;
            int step = 0;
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
                int depth;
                int scaledRow;
                // Narrower images map to deeper source rows: depth = 256000/width, so width 40
                // gives 6400, scaled by rows-1 over depthScale and wrapped into the sheet.
                int row = (scaledRow = (depth = 256000 / width) * (rows - 1) / depthScale) % rows;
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
                int blue;
                int green;
                int mixed;
                int color = mixed = ((blue = ((colorA & 0xFF) * (255 - frac)
                    + (colorB & 0xFF) * frac) / 255 & 0xFF)
                    | (green = ((colorA & 0xFF00) * (255 - frac)
                    + (colorB & 0xFF00) * frac) / 255 & 0xFF00))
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
     * a runs from 0 to 256 as the weight of tint t over each palette colour. With a=128, red 255
     * over 0 gives 127. Entry a2 becomes fully transparent, and -1 skips none.
     */
    public static final void fillTintedPalette(int[] p, byte[] data, int t, int a, int a2) {
        int r = ((t >> 16) & 0xFF) * a;
        int g = ((t >> 8) & 0xFF) * a;
        int b = (t & 0xFF) * a;
        int inv = 256 - a;
        int pos = 2;
        int idx = 0;
        while (idx < 256) {
            int cr = data[pos++] & 0xFF;
            int cg = data[pos++] & 0xFF;
            int cb = data[pos++] & 0xFF;
            if (idx == a2) {
                p[idx++] = 0;
            } else {
                p[idx++] = 0xFF000000
                    | ((r + cr * inv) >> 8) << 16
                    | ((g + cg * inv) >> 8) << 8
                    | ((b + cb * inv) >> 8);
            }
        }
    }

    public static final void fillPalette(int[] p, byte[] data, int skip) {
        int pos = 2;
        int idx = 0;
        while (idx < 256) {
            int cr = data[pos++] & 0xFF;
            int cg = data[pos++] & 0xFF;
            int cb = data[pos++] & 0xFF;
            if (idx == skip) {
                p[idx++] = 0;
            } else {
                p[idx++] = 0xFF000000 | (cr << 16) | (cg << 8) | cb;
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
        int result;
        return result = 0xFF000000
            | (((c1 >> 16) & 0xFF) * alpha / 255 + ((c2 >> 16) & 0xFF) * (255 - alpha) / 255) << 16
            | (((c1 >> 8) & 0xFF) * alpha / 255 + ((c2 >> 8) & 0xFF) * (255 - alpha) / 255) << 8
            | (((c1 >> 0) & 0xFF) * alpha / 255 + ((c2 >> 0) & 0xFF) * (255 - alpha) / 255) << 0;
    }

    public static final int multiplyFixed(int a, int b) {
        // 16.16 multiply through a long so the product cannot overflow before the shift. For
        // example, (2<<16)*(3<<16) gives 6<<16.
        long product;
        return (int) ((product = (long) a * b) >> 16);
    }

    // Polynomial sine approximation in 16.16 fixed point, folded into the first quarter period.
    public static final int sineFixed(int angle) {
        int sign = 1;
        if (angle > edgeWidth && angle <= halfPeriod) {
            angle = halfPeriod - angle;
        } else if (angle > halfPeriod && angle <= halfPeriod + edgeWidth) {
            angle -= halfPeriod;
            sign = -1;
        } else if (angle > halfPeriod + edgeWidth) {
            angle = (halfPeriod << 1) - angle;
            sign = -1;
        }
        int square = multiplyFixed(angle, angle);
        int spare = 0;
        int cubic;
        int shifted;
        int partial;
        int poly;
        return sign * multiplyFixed(poly = (partial = multiplyFixed(shifted = (cubic = multiplyFixed(498, square)) - 10882, square)) + 65536, angle);
    }

    public static short[] sineTable;

    public static final void buildSineTable() {
        try {
            int offset = 0;
            sineTable = new short[2560];
            for (int i = 0; i < 2560; i++) {
                // The table holds 2048 entries per full period plus 512 more, so cosLookup can
                // read a quarter period ahead. Entries past the period give negative folded
                // angles, which the odd polynomial still maps correctly.
                int angle = ((i * halfPeriod) * 2) / 2048;
                int extra = 0;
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
     * The band sits row*selectedIndex below y, starting half a font height above its centre and
     * filled two pixels taller than the font.
     */
    public static final void drawSelectionRow(int x, int y, int row, boolean active) {
        graphics.setColor(0);
        fillClippedRect(0, y + 1 + row * selectedIndex - (fontMetrics[0][1] - fontMetrics[0][1] / 2 + 0), 320, fontMetrics[0][1] + 2 + 0);
        drawImage(spriteFrames[3][0], x, y + 1 + row * selectedIndex - (fontMetrics[0][1] - fontMetrics[0][1] / 2 + 0), 20);
        drawImage(spriteFrames[3][0], x, y + 1 + row * selectedIndex + (fontMetrics[0][1] / 2 + 0), 20);
        if (active) {
            enemySprite.sprite2 = sprites[3];
            enemySprite.setFrame(1);
            enemySprite.setPosition(x, y + 1 + row * selectedIndex);
        }
    }

    public static final void drawRowBox(int y, int row) {
        graphics.setColor(0);
        graphics.drawRect(86, y + 1 + row * selectedIndex - fontMetrics[0][1] / 2, 148, fontMetrics[0][1]);
        graphics.setColor(2043745);
        graphics.fillRect(87, y + 2 + row * selectedIndex - fontMetrics[0][1] / 2, 147, fontMetrics[0][1] - 1);
    }

    public static final void drawRowBoxAlt(int y, int row) {
        graphics.setColor(0);
        graphics.drawRect(86, y + 1 + row * selectedIndex - fontMetrics[0][1] / 2, 148, fontMetrics[0][1]);
        graphics.setColor(2043745);
        graphics.fillRect(87, y + 2 + row * selectedIndex - fontMetrics[0][1] / 2, 147, fontMetrics[0][1] - 1);
    }

    public static final void drawCarIcons(int left, int right) {
        // carSprite is switched to sprites[1] only for these icons and returned to sprites[0]
        // afterwards.
        enemySprite.sprite2 = sprites[3];
        carSprite.sprite2 = sprites[1];
        carSprite.frame = 0;
        if (right != -1) {
            enemySprite.setFrame(2);
            enemySprite.setPosition(0, 240);
            drawBytes(textData[right], 1, 8, 240 - 2, 36);
        }
        if (left != -1) {
            enemySprite.setFrame(3);
            enemySprite.setPosition(320, 240);
            drawBytes(textData[left], 1, 311, 240 - 2, 40);
        }
        carSprite.sprite2 = sprites[0];
        carSprite.frame = 0;
    }

    public static final boolean hasNewKeyPress() {
        // True when some bit is set in keyState but not in keyPressed.
        return (keyState & ~keyPressed) != 0 ? true : false;
    }

    public static final void reloadMenu() {
        clearKeys();
    }

    // Returns 1 on confirm, -1 on back and 0 otherwise.
    public static final int handleMenuInput(int count, int flags) {
        // Bits set in keyPressed but not in keyState select the action, checked in this order.
        // Moving wraps, so count must be above 0. Flag bit 0 sounds moves and confirm, bit 1
        // sounds back.
        if ((~keyState & keyPressed & 513) != 0) {
            selectedIndex = selectedIndex == 0 ? count - 1 : selectedIndex - 1;
            if ((flags & 1) != 0) {
                playSound(3, 1);
            }
            return 0;
        } else if ((~keyState & keyPressed & 32770) != 0) {
            selectedIndex = selectedIndex == count - 1 ? 0 : selectedIndex + 1;
            if ((flags & 1) != 0) {
                playSound(3, 1);
            }
            return 0;
        } else if ((~keyState & keyPressed & 4112) != 0 || (~keyState & keyPressed & 2097152) != 0) {
            if ((flags & 1) != 0) {
                playSound(4, 1);
            }
            return 1;
        } else if ((~keyState & keyPressed & 5242880) != 0) {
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
        carSprite.sprite2 = sprites[0];
        carSprite.frame = 0;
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
        carSpeeds[menuDepth] = selectedIndex;
        menuIcons = null;
        musicOn = false;
        selectedIndex = 0;
        cursor = 0;
        menuDepth++;
        laneOffsets[menuDepth] = gameState;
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
        musicOn = true;
        selectedIndex = 0;
        cursor = 0;
        laneOffsets[menuDepth] = 0;
        menuDepth--;
        gameState = laneOffsets[menuDepth];
        selectedIndex = carSpeeds[menuDepth];
        System.gc();
    }

    /**
     * Scrolls in steps of 20. With musicOn false, row 7 and counter 1 give 40. With musicOn true,
     * row 0 and counter 3 give -40.
     */
    public static final int computeScrollOffset(int row) {
        if (musicOn) {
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
            if ((carStars[car] & 1 << bit) != 0) {
                carSettings[4 + (bit / 4)] = bit % 4;
            }
        }
    }

    /**
     * carStars[car] holds eight one-hot nibbles, slot s having bit s*4+level set. Slot 2 at level
     * 1 sets bit 9. Levels must be 0..3 or they spill into the next slot.
     */
    public static final void packUpgradeLevels() {
        int car = carSettings[0];
        for (int slot = 0; slot < 8; slot++) {
            int level = carSettings[4 + slot];
            carStars[car] &= ~(15 << slot * 4);
            carStars[car] |= 1 << slot * 4 + level;
        }
    }

    public static final void drawUpgradeIcons() {
        int car = carSettings[0];
        for (int i = 0; i < frameIndices2[car].length; i++) {
            if (i == 0) {
                int value;
                if (car >= soundVolume) {
                    value = carData2[car][0][6];
                } else {
                    value = carSettings[4];
                }
                extractSprite(frameIndices2[car][i], value, 1);
            } else if (i == 1) {
                extractSprite(frameIndices2[car][i], 0, 1);
            } else if (i == 2 && carSettings[7] != 0) {
                extractSprite(frameIndices2[car][i], carSettings[7] - 1, 1);
            } else if (i == 3 && carSettings[6] != 0) {
                extractSprite(frameIndices2[car][i], carSettings[6] - 1, 1);
            }
        }
    }

    public static final void fillCarStats(int car) {
        int powerBonus = 0;
        int handlingBonus = 0;
        int speedBonus = 0;
        int weightBonus = 0;
        // Cars at or beyond soundVolume, the level count reached in updateUnlocks, show
        // placeholders. labels needs at least four entries.
        if (car < soundVolume) {
            for (int upgrade = 1; upgrade < 8; upgrade++) {
                int level = carSettings[4 + upgrade];
                int effect;
                // Each upgrade owns four rows, one per level, after row 0. Effects come from
                // carSettings[0]'s table, but base stats come from car.
                if ((effect = carData2[carSettings[0]][upgrade * 4 + 1 + level][2]) != 0) {
                    // Bits 13-15 of an effect give its kind and the remaining bits give a
                    // percentage amount.
                    int kind = (effect & 57344) >> 13;
                    int amount = effect & -57345;
                    if (kind == 0) {
                        speedBonus -= amount / 2;
                        handlingBonus += amount;
                    } else if (kind == 1) {
                        powerBonus += amount;
                        handlingBonus += amount;
                    } else if (kind == 2) {
                        weightBonus += amount;
                        speedBonus += amount / 2;
                    } else if (kind == 3) {
                        weightBonus -= amount;
                        speedBonus -= amount / 2;
                    }
                }
            }
            int speed = carData2[car][0][0] + carData2[car][0][0] * powerBonus / 100;
            int power = carData2[car][0][3] + carData2[car][0][3] * handlingBonus / 100;
            int time = carData2[car][0][4] + carData2[car][0][4] * speedBonus / 100;
            int weight = carData2[car][0][5] + carData2[car][0][5] * weightBonus / 100;
            if (!useMetric) {
                // km/h to mph: 200 becomes 124.
                speed = speed * 62139 / 100000;
            }
            labels[0] = new String(new StringBuffer().append(speed).append(useMetric ? " KM/H" : " MPH").toString());
            labels[1] = new String(new StringBuffer().append(gradeLabels[carData2[car][0][2]]).append(carData2[car][0][1]).append(" ").append(power).append(" HP").toString());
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
        enemySprite.sprite2 = sprites[5 + index];
        enemySprite.setFrame(0);
        enemySprite.setPosition(x, y);
        if (carSettings[6] != 0) {
            enemySprite.setFrame(5);
            enemySprite.setPosition(x, y);
        }
        enemySprite.setFrame(2 + carSettings[5]);
        enemySprite.setPosition(x, y);
        if (carSettings[7] != 0) {
            enemySprite.setFrame(6);
            enemySprite.setPosition(x, y);
        }
    }

    public static final void updateUnlocks() {
        int handlingLevel;
        // The loop counts how many thresholds totalScore reaches. Bits are set only for levels
        // from the old level upward, and the gain is recorded in raceResults.
        for (handlingLevel = 0; handlingLevel < 4 && totalScore >= handlingThresholds[handlingLevel]; handlingLevel++) {
            if (handlingLevel >= controlMode) {
                coins2 |= 1 << handlingLevel;
            }
        }
        if (controlMode < handlingLevel) {
            raceResults[24] = handlingLevel - controlMode;
            controlMode = handlingLevel;
        }
        int powerLevel;
        // The first two thresholds are 0, so any non-negative score reaches level 2. A score of
        // 70000 reaches level 4.
        for (powerLevel = 0; powerLevel < 8 && totalScore >= powerThresholds[powerLevel]; powerLevel++) {
            if (powerLevel >= graphicsQuality) {
                bestTime |= 1 << powerLevel;
            }
        }
        if (graphicsQuality < powerLevel) {
            raceResults[25] = powerLevel - graphicsQuality;
            graphicsQuality = powerLevel;
        }
        int scoreLevel;
        for (scoreLevel = 0; scoreLevel < 10 && totalScore >= scoreThresholds[scoreLevel]; scoreLevel++) {
            if (scoreLevel >= soundVolume) {
                coins |= 1 << scoreLevel;
            }
        }
        if (soundVolume < scoreLevel) {
            raceResults[26] = scoreLevel - soundVolume;
            soundVolume = scoreLevel;
        }
        for (int car = 0; car < 10; car++) {
            for (int bit = 0; bit < 32; bit++) {
                int required;
                // 65535 marks a row with no requirement. The score must be strictly above the
                // value times 1000, and a bit already set is never counted again.
                if (carData2[car][1 + bit][1] != 65535 && (checkpointTimes[car] & 1 << bit) == 0 && (required = carData2[car][1 + bit][1] * 1000) < totalScore) {
                    raceResults[27]++;
                    checkpointTimes[car] |= 1 << bit;
                    carBestScores[car] |= 1 << bit;
                }
            }
        }
    }

    public static final void applyUpgradeEffect(boolean active, int points, int distance, int extra, int resultSlot, int counterSlot) {
        // A running boostTimer doubles the points.
        int scaled = points * (boostTimer > 0 ? 2 : 1);
        cameraX4 += distance;
        bonus += extra;
        // In this mode the points are subtracted. bonus2 is floored at 0, but the raceResults
        // entry is not floored.
        if (carSettings[2] == 3 && active) {
            bonus2 -= scaled;
            if (bonus2 < 0) {
                bonus2 = 0;
            }
            if (Math.abs(points) != 2000) {
                Math.abs(points);
            }
            raceResults[resultSlot] += -scaled;
        } else {
            bonus2 += scaled;
            raceResults[resultSlot] += scaled;
        }
        if (counterSlot != -1) {
            raceResults[counterSlot]++;
        }
    }
}
