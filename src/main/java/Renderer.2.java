import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer extends Canvas implements Runnable {

    public static boolean running = true;
    public static Graphics graphics;
    public static InputStream dataStream;

    public static long startTime;
    public static long startTime2;
    public static long elapsedTime;
    public static int counter;
    public static long elapsedTime2;

    public static boolean exitRequested;

    public static int selectedIndex;
    public static int cursor;
    public static int menuDepth;
    public static int[] carSettings;
    public static Image[] menuIcons;

    public static int pendingAction;
    public static boolean finished;
    public static int coins;
    public static int lapCount;
    public static short bonusPoints;
    public static Image cachedImage;
    public static byte[] byteBuffer;

    public static Sprite2[] sprites;
    public static Image[][] spriteFrames;
    public static byte[][] spriteData;
    public static Sprite leftSprite;
    public static Sprite panelSprite;

    public static short[][] carData;
    public static short[][] fontMetrics;
    public static byte[][] textData;

    public static int keyState;
    public static int keyPressed;

    public static int languageIndex;
    public static String[] languageCodes;
    public static boolean[] flagsA;
    public static boolean[] flagsB;
    public static byte[] musicBuffer;
    public static boolean[] flagsC;
    public static Sprite[][] spriteGrid;

    public static final boolean updateMenu() {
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
        drawCarIcons(-1, 95);
        int menuInput;

        // Returns true only when handleMenuInput reports a positive value.
        if ((menuInput = handleMenuInput(6, 0)) > 0) {
            redrawPriceLabels();
            enterSubMenu();
            return true;
        }

        // Acts only on bits set in keyPressed and clear in keyState, masked by 0x201 or 0x8002.
        if ((menuInput == 0 && ((~Renderer.keyState & Renderer.keyPressed & 0x201) != 0 || (~Renderer.keyState & Renderer.keyPressed & 0x8002) != 0)) ) 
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
                actor.angles[i] = angle << 8;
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
                final int[] baseAngles = new int[actor.angles.length];
                System.arraycopy(actor.angles, 0, baseAngles, 0, baseAngles.length);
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
                    applyCarUpgrade(actor, firstType, firstAmount, baseStats, baseAngles, baseGears);
                }
                final int secondLevel = carSettings[9];
                final short secondEntry;
                final int secondType = ((secondEntry = upgradeTable[12 + secondLevel * 3 + 2]) & 57344) >> 13;
                final int secondAmount = (secondEntry & 8191) >> 0;
                if (secondLevel > 0) {
                    applyCarUpgrade(actor, secondType, secondAmount, baseStats, baseAngles, baseGears);
                }
                final int thirdLevel = carSettings[10];
                final short thirdEntry;
                final int thirdType = ((thirdEntry = upgradeTable[24 + thirdLevel * 3 + 2]) & 57344) >> 13;
                final int thirdAmount = (thirdEntry & 8191) >> 0;
                if (thirdLevel > 0) {
                    applyCarUpgrade(actor, thirdType, thirdAmount, baseStats, baseAngles, baseGears);
                }
                final int fourthLevel = carSettings[11];
                final short fourthEntry;
                final int fourthType = ((fourthEntry = upgradeTable[36 + fourthLevel * 3 + 2]) & 57344) >> 13;
                final int fourthAmount = (fourthEntry & 8191) >> 0;
                if (fourthLevel > 0) {
                    applyCarUpgrade(actor, fourthType, fourthAmount, baseStats, baseAngles, baseGears);
                }
            }
            actor.type = (byte)readUnsignedByte();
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

    public static final void applyCarUpgrade(final Actor actor, final int upgradeType, final int amount, final short[] baseStats, final int[] baseAngles, final int[] baseGears) {
        switch (upgradeType) {
        case 0: {
            applyPercentDelta(actor.angles, baseAngles, 1, amount);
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
            applyPercentDelta(actor.angles, baseAngles, 1, -amount);
            applyPercentDeltaShort(actor.stats, baseStats, 4, amount);
            return;
        }
        case 3: {
            applyPercentDelta(actor.angles, baseAngles, 1, amount);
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
        Renderer.carData = new short[3][];
        Renderer.fontMetrics = new short[3][3];
        openResource("/FONT.pak");
        seekTo(0);
        try {
            for (int i = 0; i < 3; ++i) {
                final int glyphCount = readUnsignedShort();
                // The table size is the highest character code plus one. Codes without a glyph
                // stay -1.
                Renderer.carData[i] = new short[readUnsignedShort() + 1];
                for (int j = 0; j < 3; ++j) {
                    Renderer.fontMetrics[i][j] = readShort();
                }
                for (int k = 0; k < Renderer.carData[i].length; ++k) {
                    Renderer.carData[i][k] = -1;
                }
                // maps each character code to its glyph index
                for (int l = 0; l < glyphCount; ++l) {
                    // A code beyond the table throws, which stops loading the remaining fonts, but
                    // closeResource still runs.
                    Renderer.carData[i][readUnsignedShort()] = (short)l;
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
    public static final void loadSpriteGroup(final int group) {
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
            Renderer.leftSprite = new Sprite();
            Renderer.panelSprite = new Sprite();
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
     * Clears the same slots that loadSpriteGroup fills. The null checks allow calling it when some
     * were never created.
     */
    public static final void releaseSprites() {
        if (Renderer.leftSprite != null) {
            Renderer.leftSprite.extra = null;
            Renderer.leftSprite.data = null;
        }
        if (Renderer.panelSprite != null) {
            Renderer.panelSprite.extra = null;
            Renderer.panelSprite.data = null;
        }
        Renderer.leftSprite = null;
        Renderer.panelSprite = null;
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
        final int readOffset = 0;
        final int writeOffset = 0;
        final int otherFrameSize = frameData[4] & 0xFF | (frameData[5] & 0xFF) << 8;
        final int imageStart = 6 + frameCount * frameSize;
        final int copyOffset = 0;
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
    
    public static final void setSpriteParam(final int slot, final boolean enabled, final int value) {
        // Only the first call for a slot takes effect. An enabled slot stores -1; otherwise value
        // is truncated to a byte.
        if (!Renderer.flagsA[slot]) {
            Renderer.flagsA[slot] = true;
            Renderer.flagsB[slot] = enabled;
            if (!enabled) {
                Renderer.musicBuffer[slot] = (byte)value;
            }
            else {
                Renderer.musicBuffer[slot] = -1;
            }
        }
    }
    
    /**
     * The list for a slot holds four sprites. A fifth add runs past its end and throws.
     */
    public static final void addSpriteList(final int slot, final Sprite sprite) {
        // The list is allocated on first use only, so later adds append instead of replacing.
        if (!Renderer.flagsC[slot]) {
            Renderer.spriteGrid[slot] = new Sprite[4];
            Renderer.flagsC[slot] = true;
        }
        int index;
        for (index = 0; index < 4 && Renderer.spriteGrid[slot][index] != null; ++index) {}
        Renderer.spriteGrid[slot][index] = sprite;
    }
}
