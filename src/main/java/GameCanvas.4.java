import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * PLANE_ANGLE is π in 16.16 fixed point (205887 / 65536 ≈ 3.14159). computeSin expects angles
     * in 0..2π and does not fold negative ones.
     */
    public static int PLANE_ANGLE = 205887, HALF_ANGLE = PLANE_ANGLE / 2;
    public static int engineCosts[] =
    { 0, 0, 5000, 60000, 120000, 200000, 300000 };
    public static int starCosts[] =
    { 0, 0, 0, 50000, 150000, 225000, 300000, 400000, 600000 };

    public static int premium[] =
    { 0, 0, 20000, 90000 };
    public static String typeLetters[] =
    { "V", "I", "L" };
    public static byte orders[][] = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 }, { 64, 65, 66, 67 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 }, { 83, 84 } };

    public static Graphics g;
    public static Graphics bufferGraphics;

    public static int time1;
    public static long time2;
    public static long time;
    public static int slideFrame;
    public static boolean loaded;
    public static boolean loading = false; 
    public static boolean repaint;
    public static int mode = 0;
    public static int modetime;
    public static int menuIndex;
    public static int menuScroll;
    public static int menuDepth;
    public static boolean menuBack;
    public static int[] status;
    public static int[] depthValues;
    public static int[] depthSelections;
    public static int[][][] carData;
    public static String[] infoTexts;
    public static Image[] menuImages;
    public static int[] counters;
    public static boolean metric;
    public static int totalScore;
    public static int carsUnlocked;
    public static int engineLevel;
    public static int premiumLevel;
    public static int[] unlockedParts;
    public static int newCars;
    public static int newEngines;
    public static int newPremium;
    public static int[] newParts;
    public static int[] partConfig;
    public static int bonusSum;
    public static int stateValue;
    public static int extraSum;
    public static int score;
    public static int doubleTimer;
    public static byte subMode;
    public static AnimData[] sprites;
    public static Image[][] chimg;
    public static short[] shortTable;
    public static AnimPlayer text;
    public static AnimPlayer cplayer;
    public static short[][] tables;
    public static byte[][] yedits;
    public static int[] levelParams;
    public static int red;
    public static int green;
    public static Image[][] skins;
    public static int clipMax;
    public static int clipMin;
    public static int exitX;
    public static byte[][] backgrounds;
    public static byte[] keyStates;
    public static int menuValue;

    private static void loadCarImages()
    {
        clipMin = 4;
        clipMax = 512;
        skins = new Image[2][1024];
        exitX = 1;
        byte[][] imgs = new byte[2][];
        unpackSprites(imgs, backgrounds);

        // clipMin 4 to clipMax 512 in steps of 2 gives 255 images per pass, which fits the 1024
        // slots of each skins row.
        buildScaledImages(imgs, skins, clipMax, clipMin, exitX, red, green, levelParams[5], levelParams[4], levelParams[3]);

        // The sources are dropped before System.gc so their memory can be reclaimed. Because
        // backgrounds and levelParams end up null, this can run only once per load of them.
        backgrounds[1] = null;
        backgrounds[0] = null;
        backgrounds = null;
        imgs[1] = null;
        imgs[0] = null;
        levelParams = null;
        System.gc();
    }

    // Widens every image row to twice its width and mirrors the left half into the right half.
    private static void unpackSprites(byte[][] dest, byte[][] data)
    {
        for (int i = 0; i < 2; i++)
        {
            int v1 = data[i][0] & 0xff;
            int v2 = data[i][1] & 0xff;
            int len = v1 * 2;
            dest[i] = new byte[2 + 256 * 3 + len * v2];

            // A width of 128 or more does not fit in this byte.
            dest[i][0] = (byte) len;
            dest[i][1] = (byte) v2;

            System.arraycopy(data[i], 2, dest[i], 2, 256 * 3);

            int idx1 = 2 + 256 * 3;
            int idx2 = 2 + 256 * 3;

            for (int k = 0; k < v2; k++)
            {
                System.arraycopy(data[i], idx1, dest[i], idx2, v1);
                idx1 += v1;
                idx2 += len;
            }

            idx1 = 2 + 256 * 3;
            // The mirror writes run backwards from the end of each row. With v1 = 3 and len = 6, a
            // row a b c becomes a b c c b a.
            idx2 = 2 + 256 * 3 + len - 1;

            for (int k = 0; k < v2; k++)
            {
                for (int j = len >> 1; j != 0; j--)
                {
                    dest[i][idx2--] = dest[i][idx1++];
                }
                // idx2 moved back len/2, so adding len + len/2 puts it at the last byte of the
                // next row. idx1 likewise moves on to the next row start.
                idx2 += len + (len >> 1);
                idx1 += len >> 1;
            }
        }
    }

    // Builds one image per width step, tinting the palette towards k1 for wide and k2 for narrow images.
    private static void buildScaledImages(byte[][] pixels, Image[][] dest, int width1, int width2, int height, int k1, int k2, int i, int base_idx, int j)
    {
        int[] imgData1 = new int[width1 * 2];
        int[] imgData2 = new int[256];

        for (int pass = 0; pass < 2; pass++)
        {
            int ydit_y = pixels[pass][1] & 0xff;
            int k4 = 0;
            int k3 = 0;
            for (int final_width = width2; final_width <= width1; final_width += 2)
            {
                int alpha = 0;
                if (final_width >= i)
                {
                    // alpha ramps from 0 at i to 256 at width1, where the tint fully replaces the
                    // palette. Widths between base_idx and i keep the plain palette.
                    alpha = ((final_width - i) << 8) / (width1 - i);
                    k3 = k1;
                } else if (final_width <= base_idx)
                {
                    alpha = ((base_idx - final_width) << 8) / (base_idx - width2);
                    k3 = k2;
                }

                if (alpha != 0)
                    fillTintedPalette(imgData2, pixels[pass], k3, alpha, -1);
                else
                    fillPalette(imgData2, pixels[pass], -1);

                // The source row is inversely proportional to the width. With ydit_y = 64 and j =
                // 1000, width 256 picks row 63 and width 512 picks row 31.
                int b = ((256000 / final_width) * (ydit_y - 1) / j);

                b %= ydit_y;
                blendScanline(imgData1, imgData2, pixels[pass], 0, final_width, b);

                // The copy must follow blendScanline, which also writes index final_width. The
                // buffer holds two rows, so imgData1 is width1 * 2 long.
                System.arraycopy(imgData1, 0, imgData1, final_width, final_width);

                dest[pass][k4] = Image.createRGBImage(imgData1, final_width, height, false);

                k4++;
            }
        }

        System.gc();
    }

    // Samples one source row into a symmetric scanline, interpolating between neighbouring pixels.
    private static void blendScanline(int[] dest, int[] palette, byte[] src, int offset1, int final_width, int b)
    {
        int offset2 = final_width;
        int yedit_x = src[0] & 0xff;

        // b becomes a byte offset into src in 24.8 fixed point, skipping the 2-byte header and the
        // 768-byte palette. Adding half a step samples at pixel centres.
        b = ((b * yedit_x) + (2 + 256 * 3)) << 8;

        int inc = (yedit_x << 8) / final_width;

        b += inc >> 1;

        // There are final_width / 2 + 1 steps, so only the first half of the source row is read.
        // Each sample is written from both ends.
        for (; final_width >= offset2 / 2; final_width--)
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

                int _b = (color1 & 0xff0000) * (255 - k) + (color2 & 0xff0000) * k;

                _b = (_b / 255) & 0xff0000;

                int a = ((color1 & 0xff000000) * (255 - k) + (color2 & 0xff000000) * k) / 255;
                a &= 0xff000000;

                int color = r | g | _b | a;

                dest[offset1++] = color;
                dest[final_width] = color;
            }
            else
            {
                dest[offset1++] = palette[src[b >> 8] & 0xff];
                dest[final_width] = palette[src[b >> 8] & 0xff];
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
        int a = ((tint >> 16) & 0xff) * alpha;
        int a2 = ((tint >> 8) & 0xff) * alpha;
        int a3 = (tint & 0xff) * alpha;
        // With tint 0xff0000 and alpha 128, a red of 0 becomes (255 * 128) >> 8 = 127.
        int alpha_left = 256 - alpha;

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
                        | (((a + (r * alpha_left)) >> 8) << 16)
                        | (((a2 + (g * alpha_left)) >> 8) << 8)
                        | (((a3 + (b * alpha_left)) >> 8));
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
        g.setColor(0);
        g.drawLine(x, y - 1, x + 208, y - 1);
        // Anchor 20 is TOP | LEFT.
        drawImage(chimg[2][0], x, y, 20);
        g.drawLine(x, y + 1, x + 208, y + 1);
    }

    // Highlights the selected menu row, optionally with the cursor sprite.
    private static void drawMenuRow(int x, int top, int rowHeight, boolean showCursor)
    {
        g.setColor(0);
        fillBox(0, top + 1 + rowHeight * menuIndex - tables[0][1] / 2, 208, tables[0][1] + 2 - 1);
        drawImage(chimg[3][0], x, top + 1 + rowHeight * menuIndex - tables[0][1] / 2, 20);
        drawImage(chimg[3][0], x, top + 1 + rowHeight * menuIndex + tables[0][1] / 2, 20);
        if (showCursor)
        {
            cplayer.anim = sprites[3];
            cplayer.setFrame(1);
            cplayer.draw(x, top + 1 + rowHeight * menuIndex);
        }
    }

    private static void drawMenuRowTall(int x, int top, int rowHeight, boolean showCursor)
    {
        g.setColor(0);
        fillBox(0, top + 1 - 1 + rowHeight * menuIndex - tables[0][1] / 2, 208, tables[0][1] + 2 - 1 + 2);
        drawImage(chimg[3][0], x, top + 1 - 1 + rowHeight * menuIndex - tables[0][1] / 2, 20);
        drawImage(chimg[3][0], x, top + 1 + 1 + rowHeight * menuIndex + tables[0][1] / 2, 20);
        if (showCursor)
        {
            cplayer.anim = sprites[3];
            cplayer.setFrame(1);
            cplayer.draw(x, top + 1 + rowHeight * menuIndex);
        }
    }

    private static void drawSelectionBox(int top, int rowHeight)
    {
        g.setColor(0);
        g.drawRect(30, top + 1 + rowHeight * menuIndex - tables[0][1] / 2 - 1, 148, tables[0][1] + 2);
        g.setColor(2043745);
        g.fillRect(31, top + 2 + rowHeight * menuIndex - tables[0][1] / 2 - 1, 147, tables[0][1] - 1 + 2);
    }

    // Draws the left and right soft key labels; -1 leaves a side empty.
    private static void drawSoftKeys(int left, int right)
    {
        cplayer.anim = sprites[3];
        text.anim = sprites[1];
        text.counter = 0;
        if (left != -1)
        {
            cplayer.setFrame(2);
            cplayer.draw(0, 204);
            drawText(yedits[left], 1, 8, 202, 36);
        }
        if (right != -1)
        {
            cplayer.setFrame(3);
            cplayer.draw(208, 204);
            drawText(yedits[right], 1, 199, 202, 40);
        }
        // Restores the default font so later text is not drawn with the soft key font.
        text.anim = sprites[0];
        text.counter = 0;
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
            menuIndex = menuIndex == 0 ? itemCount - 1 : menuIndex - 1;
            playSound(4, 1);
            return 0;
        }
        if (keyStates[2] < 0)
        {
            menuIndex = menuIndex == itemCount - 1 ? 0 : menuIndex + 1;
            playSound(4, 1);
            return 0;
        }
        // Key 7 or 8 selects. Key 9 backs out only when neither is pressed. Bit 0 of soundMask
        // sounds on select, bit 1 on back.
        if (keyStates[7] >= 0 && keyStates[8] >= 0)
        {
            if (keyStates[9] < 0)
            {
                if ((soundMask & 2) != 0)
                    playSound(3, 1);
                return -1;
            }
            return 0;
        }
        if ((soundMask & 1) != 0)
            playSound(3, 1);
        return 1;
    }

    private static void enterSubmenu()
    {
        text.anim = sprites[0];
        text.counter = 0;
        if (infoTexts != null)
        {
            for (int i = 0; i < infoTexts.length; i++)
                infoTexts[i] = null;
        }
        if (menuImages != null)
        {
            for (int i = 0; i < menuImages.length; i++)
                menuImages[i] = null;
        }
        // The selection is saved at the current depth before descending, so leaveSubmenu can
        // restore it.
        depthSelections[menuDepth] = menuIndex;
        menuImages = null;
        menuBack = false;
        menuIndex = 0;
        menuScroll = 0;
        menuDepth++;
        depthValues[menuDepth] = menuValue;
        System.gc();
    }

    private static void leaveSubmenu()
    {
        if (infoTexts != null)
        {
            for (int i = 0; i < infoTexts.length; i++)
                infoTexts[i] = null;
        }
        if (menuImages != null)
        {
            for (int i = 0; i < menuImages.length; i++)
                menuImages[i] = null;
        }
        menuImages = null;
        menuBack = true;
        menuIndex = 0;
        menuScroll = 0;
        // This depth's value is cleared before moving up, then the parent's value and selection
        // are restored.
        depthValues[menuDepth] = 0;
        menuDepth--;
        menuValue = depthValues[menuDepth];
        menuIndex = depthSelections[menuDepth];
        System.gc();
    }

    // Horizontal offset of a menu row while the menu slides in.
    private static int rowSlideOffset(int row)
    {
        if (menuBack)
        {
            int shift = -row + (slideFrame - 1);
            if (shift < 0)
                shift = 0;
            return -shift * 20;
        }
        // Rows from index 5 - (slideFrame - 1) onward are shifted 20 px per step. Row 3 at
        // slideFrame 3 is shifted 20.
        int shift = row - 5 + (slideFrame - 1);
        if (shift < 0)
            shift = 0;
        return shift * 20;
    }

    // Each car keeps eight 4-bit slots, one bit set per slot for the chosen part.
    private static void loadPartChoices()
    {
        int car = status[0];
        for (int bit = 0; bit < 32; bit++)
        {
            // If several bits are set in one slot, the highest wins. 0x21 gives slot 0 choice 0
            // and slot 1 choice 1.
            if ((partConfig[car] & 1 << bit) != 0)
                status[4 + bit / 4] = bit % 4;
        }
    }

    private static void storePartChoices()
    {
        int car = status[0];
        for (int slot = 0; slot < 8; slot++)
        {
            int choice = status[4 + slot];
            partConfig[car] &= ~(15 << slot * 4);
            // choice must be 0..3, or the bit lands in the next slot. Slot 2 with choice 3 sets
            // bit 11.
            partConfig[car] |= 1 << slot * 4 + choice;
        }
    }

    private static void applyCarParts()
    {
        int car = status[0];
        for (int idx = 0; idx < orders[car].length; idx++)
        {
            if (idx == 0)
            {
                int variant;
                if (car >= carsUnlocked)
                    variant = carData[car][0][6];
                else
                    variant = status[4];
                loadAsset(orders[car][idx], variant, 1);
            }
            else if (idx == 1)
            {
                loadAsset(orders[car][idx], 0, 1);
            }
            else if (idx == 2 && status[7] != 0)
            {
                loadAsset(orders[car][idx], status[7] - 1, 1);
            }
            else if (idx == 3 && status[6] != 0)
            {
                loadAsset(orders[car][idx], status[6] - 1, 1);
            }
        }
    }

    private static void buildCarInfo(int car)
    {
        int speedBonus = 0;
        int powerBonus = 0;
        int accelBonus = 0;
        int weightBonus = 0;
        if (car < carsUnlocked)
        {
            for (int slot = 1; slot < 8; slot++)
            {
                int choice = status[4 + slot];
                // Part rows 1..32 hold 8 slots of 4 choices each. Slot 0 is skipped here and
                // handled by applyCarParts.
                int modifier = carData[status[0]][slot * 4 + 1 + choice][2];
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
            int speed = carData[car][0][0] + carData[car][0][0] * speedBonus / 100;
            int power = carData[car][0][3] + carData[car][0][3] * powerBonus / 100;
            int accel = carData[car][0][4] + carData[car][0][4] * accelBonus / 100;
            int weight = carData[car][0][5] + carData[car][0][5] * weightBonus / 100;
            if (!metric)
                speed = speed * 62139 / 100000;
            infoTexts[0] = speed + (metric ? " KM/H" : " MPH");
            infoTexts[1] = typeLetters[carData[car][0][2]] + carData[car][0][1] + " " + power + " HP";
            infoTexts[2] = weight + " KG";
            // accel holds tenths of a second, so 57 shows as "5,7 S".
            infoTexts[3] = accel / 10 + "," + accel % 10 + " S";
            return;
        }
        infoTexts[0] = "????";
        infoTexts[1] = "????";
        infoTexts[2] = "????";
        infoTexts[3] = "????";
    }

    private static void drawCar(int view, int x, int y)
    {
        cplayer.anim = sprites[5 + view];
        cplayer.setFrame(0);
        cplayer.draw(x, y);
        if (status[6] != 0)
        {
            cplayer.setFrame(5);
            cplayer.draw(x, y);
        }
        cplayer.setFrame(2 + status[5]);
        cplayer.draw(x, y);
        if (status[7] != 0)
        {
            cplayer.setFrame(6);
            cplayer.draw(x, y);
        }
    }

    // Unlocks everything whose score threshold has been reached and counts the new unlocks.
    private static void checkUnlocks()
    {
        int tier;
        // Each loop stops at the first threshold not reached, so the cost arrays must ascend. The
        // final count is the number of tiers reached.
        for (tier = 0; tier < 4 && totalScore >= premium[tier]; tier++)
        {
            if (tier >= premiumLevel)
                newPremium |= 1 << tier;
        }
        if (premiumLevel < tier)
        {
            // counters 24..26 are overwritten with the count of new unlocks, while counters[27]
            // accumulates.
            counters[24] = tier - premiumLevel;
            premiumLevel = tier;
        }
        int engine;
        for (engine = 0; engine < 7 && totalScore >= engineCosts[engine]; engine++)
        {
            if (engine >= engineLevel)
                newEngines |= 1 << engine;
        }
        if (engineLevel < engine)
        {
            counters[25] = engine - engineLevel;
            engineLevel = engine;
        }
        int cars;
        for (cars = 0; cars < 9 && totalScore >= starCosts[cars]; cars++)
        {
            if (cars >= carsUnlocked)
                newCars |= 1 << cars;
        }
        if (carsUnlocked < cars)
        {
            counters[26] = cars - carsUnlocked;
            carsUnlocked = cars;
        }
        for (int car = 0; car < 9; car++)
        {
            for (int part = 0; part < 32; part++)
            {
                int price;
                // 65535 marks a part that never unlocks here. Prices are in thousands and compared
                // strictly, so a price of 50 needs more than 50000.
                if (carData[car][1 + part][1] != 65535 && (unlockedParts[car] & 1 << part) == 0 && (price = carData[car][1 + part][1] * 1000) < totalScore)
                {
                    counters[27]++;
                    unlockedParts[car] |= 1 << part;
                    newParts[car] |= 1 << part;
                }
            }
        }
    }

    private static void addScore(boolean penalize, int points, int bonus, int extra, int counterIndex, int eventIndex)
    {
        // doubleTimer doubles points. bonus and extra are added even under a penalty.
        int gained = points * (doubleTimer > 0 ? 2 : 1);
        bonusSum += bonus;
        extraSum += extra;
        if (status[2] == 3 && penalize)
        {
            // The score is clamped at zero, but the counter still takes the full deduction.
            score -= gained;
            if (score < 0)
                score = 0;
            if (Math.abs(points) != 2000)
            {
                Math.abs(points);
            }
            counters[counterIndex] += -gained;
        }
        else
        {
            score += gained;
            counters[counterIndex] += gained;
        }
        if (eventIndex != -1)
            counters[eventIndex]++;
    }
}
