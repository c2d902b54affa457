import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics    lcdGraphics;
    public static Graphics    backGraphics;
    public static Image       backImage;
    public static long        backTime;
    public static long        nextWakeTime;
    public static int         idleFrameCount;
    public static int         appState = 0;
    public static int         currentPage;
    public static int[]       storedGearState;
    public static int[]       menuSelection;
    public static int[][][]   shopItemPrices;
    public static String[]    shopLabels;
    public static Image[]     shopItemImages;
    public static boolean     isDirty;
    public static int         currentLevel;
    public static int         lastPlayedLevel;
    public static int         unlockedLevels;
    public static int         selectedCar;
    public static AnimData[]  animDataStore;
    public static Image[][]   frameImages;
    public static byte[][]    frameImageData;
    public static int[][]     menuFrameDurations;
    public static int[][]     slotFrameX;
    public static int[][]     slotFrameY;
    public static int[][]     slotFrameWidths;
    public static int[][]     slotFrameHeights;
    public static int[][][]   slotFrameData;
    public static Image[][][] cachedMapTiles;
    public static AnimPlayer  carPlayer;
    public static AnimPlayer  ownerPlayer;
    public static byte[][]    textData;
    public static int         trackScale;
    public static int[]       levelBestTimes;
    public static int         fogStart;
    public static int         fogEndDist;
    public static int         fogNear;
    public static int         fogFar;
    public static int         fogMaxHeight;
    public static int         roadWidth;
    public static int         roadHeight;
    public static int         trackColor1;
    public static int         trackColor2;
    public static int         roadColor;
    public static byte        difficulty4;
    public static int         ammo;
    public static int         maxWater;
    public static int         laneStartOffset;
    public static int         electricLaneCount;
    public static int         freeLaneCount;
    public static int         treeCapacity;
    public static int         electricTrees;
    public static byte[]      flameSlots;
    public static int         tunnelCount;
    public static byte[]      trackTriples;
    public static byte[]      checkNodes;
    public static byte[]      itemList;
    public static boolean     isLooped;
    public static short       trackSize;
    public static byte[]      minGoals;
    public static short[][][] spaceMask;
    public static int[]       laneBase;
    public static byte[][]    dialogData;
    public static byte[][]    dialogText;
    public static int[]       objectX;
    public static int[]       objectDistance;
    public static int[]       objectY;
    public static byte[]      buttonBytes;
    public static byte[]      objectKinds;
    public static short       musicPointCount;
    public static byte[]      pointObjectIds;
    public static short[]     pointPositions;
    public static short[]     trackSegments;
    public static int         fogPaletteIndex2;
    public static int         fogStart2;
    public static int         fogEnd;
    public static int         fogEnd2;
    public static int         junctionDuration;
    public static int[]       boxCapacity;
    public static short[]     junctionType;
    public static short[]     boxFlag;
    public static int         fogDepth;
    public static int         fogHeight;
    public static int         fogVisibility;
    public static int         backgroundColor1;
    public static int         backgroundColor2;
    public static int         loopSize;
    public static int         loopOffset;
    public static int         loopCount;
    public static int[]       maxDepthList;
    public static int[]       laneWidthList;
    public static int[]       heightList;
    public static byte        moveableFrameTotal;
    public static boolean     isMuted;
    public static boolean     isPaused;

    public static byte[]   CAR_PRICES     = { 15, 16, 25, 22, 9, 16, 11 };
    public static int[]    FUEL_PRICES    = { 0, 0, 5000, 60000, 120000, 200000, 300000 };
    public static byte[][] SHOP_ANIM_IDS  = { { 54, 55, 56, 57 }, { 58, 59, 60, 61 }, { 62, 63 },
            { 64, 65, 66, 67 }, { 72, 73, 74, 75 }, { 76, 77, 78 }, { 79, 80 }, { 81, 82 }, { 83, 84 } };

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
                for (int j = 0; j < SHOP_ANIM_IDS[i].length; j++) {
                    loadPackedData("/SPRITE.pak", SHOP_ANIM_IDS[i][j]);
                }
            }
            loadPackedData("/SPRITE.pak", 111);
            break;
        case 10:
            if (dataReady) {
                // Entries 0-3 are built only when dataReady. Entry 0 must exist before carPlayer
                // uses it below.
                animDataStore[0] = new AnimData(0);
                animDataStore[1] = new AnimData(1);
                animDataStore[2] = new AnimData(2);
                animDataStore[3] = new AnimData(3);
            }
            animDataStore[4] = new AnimData(4);
            carPlayer.anim = animDataStore[0];
            ownerPlayer.anim = animDataStore[3];
            break;
        case 11:
            for (i = 0; i < 9; i++) animDataStore[5 + i] = new AnimData(5 + i);
            animDataStore[38] = new AnimData(38);
            break;
        case 12:
            if (dataReady) textData = loadTextData(0);
            break;
        case 13:
            // Returning here has the same effect as the break, because nothing follows the switch.
            if (dataReady) return;
            break;
        case 14:
            loadCarStats();
            if (isDirty) {
                checkUnlocks();
                persistRecords(true);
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
            // Drawing goes into a 208x31 offscreen strip by pointing lcdGraphics at it. The saved
            // context is put back after the loop. This stage needs textData from stage 12 and the
            // sets loaded in stage 2.
            Graphics lg = lcdGraphics;
            for (i = 0; i < 7; i++) {
                Image image = Image.createImage(208, 31);
                lcdGraphics = image.getGraphics();
                if (i < unlockedLevels) {
                    buildFrameInPlace(4 + i, 0, 1);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Each set is drawn raised by its
                    // CAR_PRICES entry.
                    drawImage(frameImages[4 + i][0], 0, 0 - CAR_PRICES[i], 20);
                    clearFrames(4 + i);
                } else {
                    lcdGraphics.setColor(0);
                    fillClippedRect(0, 0, 208, 31);
                    String priceInfo = new StringBuffer().append(new String(textData[93])).append(" ")
                            .append(FUEL_PRICES[i]).append(" $").toString();
                    carPlayer.anim = animDataStore[0];
                    carPlayer.paletteIndex = 0;
                    // 104 is half of the 208-pixel strip width.
                    drawText(priceInfo, 0, 104, 13, 3);
                }
                // The composed strip replaces frame 0 of the set, and the packed data is no longer
                // needed.
                frameImages[4 + i][0] = image;
                frameImageData[4 + i] = null;
            }
            lcdGraphics = lg;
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
            frameImageData[41] = null;
            frameImageData[43] = null;
            break;
        default:
            break;
        }
    }

    private static void unloadStage(boolean permanentOnly) {
        int i;

        // Reset player images
        carPlayer.frameImage = null;
        carPlayer.anim = null;
        ownerPlayer.frameImage = null;
        ownerPlayer.anim = null;

        // Entry 0 is never cleared here, so carPlayer can be pointed back at it further down.
        if (permanentOnly) {
            if (animDataStore[1] != null) {
                animDataStore[1].clear();
                animDataStore[1] = null;
            }
            if (animDataStore[2] != null) {
                animDataStore[2].clear();
                animDataStore[2] = null;
            }
            if (animDataStore[3] != null) {
                animDataStore[3].clear();
                animDataStore[3] = null;
            }
        }

        // Entries 4-13 and 38 are the ones loadStage creates in stages 10 and 11, and they are
        // always released.
        if (animDataStore[4] != null) {
            animDataStore[4].clear();
            animDataStore[4] = null;
        }
        for (i = 0; i < 9; i++) {
            if (animDataStore[5 + i] != null) {
                animDataStore[5 + i].clear();
                animDataStore[5 + i] = null;
            }
        }
        if (animDataStore[38] != null) {
            animDataStore[38].clear();
            animDataStore[38] = null;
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
            for (int j = 0; j < SHOP_ANIM_IDS[i].length; j++) {
                clearFrames(SHOP_ANIM_IDS[i][j]);
            }
        }

        if (shopItemPrices != null) {
            for (i = 0; i < 9; i++) {
                if (shopItemPrices[i] != null) {
                    for (int j = 0; j < shopItemPrices[i].length; j++)
                        shopItemPrices[i][j] = null;
                    shopItemPrices[i] = null;
                }
            }
            shopItemPrices = null;
        }

        if (permanentOnly) {
            // Set 40 has to be built before the loop below discards every entry of frameImageData.
            if (frameImageData[40] != null) buildFrameInPlace(40, 3, 1);
            clearTextData();
            carPlayer.anim = animDataStore[0];
            carPlayer.paletteIndex = 0;
        }

        for (i = 0; i < frameImageData.length; i++)
            frameImageData[i] = null;
        System.gc();
    }

    private static void loadCarStats() {
        // Each of the 9 entries has 34 rows. Row 0 holds seven header values, rows 1-32 hold three
        // shorts each, and row 33 holds the palette.
        shopItemPrices = new int[9][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 9; i++) {
            shopItemPrices[i] = new int[34][];
            seekEntry(i);
            try {
                skipBytes(23);
                shopItemPrices[i][0] = new int[7];
                shopItemPrices[i][0][0] = readUShortLe();
                int gbt = readUShortLe();
                // Bits 12-15, 10-11 and 0-9 are split out. Example: 0x5A37 gives 5, 2 and 567.
                shopItemPrices[i][0][1] = (gbt & 0xF000) >> 12;
                shopItemPrices[i][0][2] = (gbt & 0x0C00) >> 10;
                shopItemPrices[i][0][3] = (gbt & 0x03FF);
                shopItemPrices[i][0][4] = readByteRaw();
                shopItemPrices[i][0][5] = readUShortLe();
                for (int j = 1; j < 33; j++) {
                    shopItemPrices[i][j] = new int[3];
                    for (int k = 0; k < 3; k++)
                        shopItemPrices[i][j][k] = readUShortLe();
                }
                int numPalettes = readUByte();
                // The palette count is stored in row 0 as well as setting the length of row 33.
                shopItemPrices[i][0][6] = numPalettes;
                shopItemPrices[i][33] = new int[numPalettes];
                for (int p = 0; p < numPalettes; p++) {
                    shopItemPrices[i][33][p] = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8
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

    private static void loadTrackData(int level) {
        openResource("/TRACK.pak");
        seekEntry(level);
        levelBestTimes = new int[6];
        try {
            levelBestTimes[0] = readUByte();
            // Java evaluates the operands left to right, so the first byte read lands in bits
            // 16-23. Bytes 0x12, 0x34, 0x56 give the opaque colour 0xFF123456.
            fogStart = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogEndDist = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogNear = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogFar = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogMaxHeight = readUShortLe();
            levelBestTimes[1] = readUByte();
            levelBestTimes[2] = readUByte();
            levelBestTimes[3] = readUShortLe();
            levelBestTimes[4] = readUShortLe();
            levelBestTimes[5] = readUShortLe();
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
            roadWidth = readUShortLe();
            roadHeight = readUShortLe();
            readUShortLe();
            trackColor1 = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            trackColor2 = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            // low 7 bits: lane count, high bit: looped track
            byte hp = (byte) readUByte();
            difficulty4 = (byte) (hp & 0x7F);
            isLooped = (hp & 0x80) != 0;
            // A lane count of zero throws on the division in the next few lines, and the catch
            // then abandons the rest of this level's data.
            flameSlots = new byte[difficulty4];
            byte waterSlots = (byte) readUByte();
            // Worked example with roadWidth 500 and 3 lanes: ammo = 500*16/100 = 80, maxWater =
            // (500-80)*2/3 = 280, laneStartOffset = -280-140 = -420, then +140 gives -280.
            ammo = roadWidth * 16 / 100;
            maxWater = (roadWidth - ammo) * 2 / difficulty4;
            // Each branch puts the start at -(lanes/2) lane widths. Adding half a width afterwards
            // moves it to the centre of the leftmost lane, so the lanes sit evenly around zero.
            // With 2 lanes that is -w/2 and +w/2.
            if (difficulty4 == 2) {
                laneStartOffset = -maxWater;
            } else if (difficulty4 == 3) {
                laneStartOffset = -maxWater - maxWater / 2;
            } else if (difficulty4 == 4) {
                laneStartOffset = -2 * maxWater;
            }
            laneStartOffset += maxWater / 2;
            // The high nibble and low nibble are per-lane bit masks, bit i for lane i. Only the
            // first difficulty4 bits are counted.
            treeCapacity = (byte) ((waterSlots & 0xF0) >>> 4) & 0xF;
            electricTrees = (byte) (waterSlots & 0xF);
            electricLaneCount = 0;
            freeLaneCount = 0;
            // Example: waterSlots 0x36 gives treeCapacity 3 and electricTrees 6. With 3 lanes,
            // electricLaneCount is 2 (bits 1 and 2) and freeLaneCount is 1, because 6 & ~3 = 4.
            for (int i = 0; i < difficulty4; i++) {
                if ((electricTrees >> i & 1) == 1) electricLaneCount++;
            }
            for (int i = 0; i < difficulty4; i++) {
                if (((electricTrees & ~treeCapacity) >> i & 1) == 1) freeLaneCount++;
            }

            roadColor = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            tunnelCount = readUShortLe();
            trackTriples = new byte[tunnelCount];
            checkNodes = new byte[tunnelCount];
            itemList = new byte[tunnelCount];
            for (int i = 0; i < tunnelCount; i++) {
                // The shift and byte cast keep only the low 6 bits of the raw value, times 4. For
                // example 20 becomes 80, and 40 becomes 160, which is stored as -96.
                trackTriples[i] = (byte) (readByteRaw() << 2);
                checkNodes[i] = (byte) (readByteRaw() << 2);
                itemList[i] = (byte) readByteRaw();
            }

            fogDepth = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogHeight = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            fogVisibility = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            backgroundColor1 = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
            backgroundColor2 = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);

            loopCount = readUShortLe();
            loopOffset = readUShortLe();
            loopSize = readUShortLe();
            fogPaletteIndex2 = readUShortLe();
            fogStart2 = readUShortLe();
            fogEnd = readUShortLe();
            fogEnd2 = readUShortLe();

            junctionDuration = readUShortLe();
            // When the count is zero the three arrays are null rather than empty, so readers must
            // check for null.
            if (junctionDuration != 0) {
                boxCapacity = new int[junctionDuration];
                junctionType = new short[junctionDuration];
                boxFlag = new short[junctionDuration];
                for (int i = 0; i < junctionDuration; i++) {
                    boxCapacity[i] = 0xFF << 24 | readUByte() << 16 | (readUByte() & 0xFF) << 8 | (readUByte() & 0xFF);
                    // These two fields use readUShort, like trackSize at 511, not readUShortLe.
                    // The reader chosen must keep matching the file layout.
                    junctionType[i] = readUShort();
                    boxFlag[i] = readUShort();
                }
            } else {
                boxCapacity = null;
                junctionType = null;
                boxFlag = null;
            }

            int objectCount = readUShortLe();
            objectX = new int[objectCount];
            objectDistance = new int[objectCount];
            objectY = new int[objectCount];
            buttonBytes = new byte[objectCount];
            objectKinds = new byte[objectCount];
            dialogData = new byte[objectCount][];
            dialogText = new byte[objectCount][];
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
                    dialogData[i] = new byte[3];
                    dialogData[i][0] = p0;
                    dialogData[i][1] = p1;
                    dialogData[i][2] = p2;
                }
                if (p3 != -1 || p4 != -1 || p5 != -1) {
                    dialogText[i] = new byte[3];
                    dialogText[i][0] = p3;
                    dialogText[i][1] = p4;
                    dialogText[i][2] = p5;
                }
                objectX[i] = readUShortLe();
                objectDistance[i] = readUShortLe();
                objectY[i] = readUShortLe();
                buttonBytes[i] = (byte) readByteRaw();
                objectKinds[i] = (byte) readByteRaw();
                // The product stays inside int only for raw distances up to 6553, and trackScale
                // must be set and non-zero before this runs. With trackScale 100 and raw 50:
                // 50*327680/10000 = 1638.
                objectDistance[i] = objectDistance[i] * 640 * 512 / (trackScale * 100);
            }

            trackSize = readUShort();
            minGoals = new byte[trackSize];
            spaceMask = new short[trackSize][][];
            laneBase = new int[trackSize];
            for (int layoutIndex = 0; layoutIndex < trackSize; layoutIndex++) {
                minGoals[layoutIndex] = (byte) readByteRaw();
                // The shape count is a signed byte, so a count of 128 or more is negative and
                // throws here.
                spaceMask[layoutIndex] = new short[minGoals[layoutIndex]][];
                laneBase[layoutIndex] = readUShortLe();
                for (int shapeIndex = 0; shapeIndex < minGoals[layoutIndex]; shapeIndex++) {
                    byte shapeType = (byte) readByteRaw();
                    // The record length depends on the type: 0 has three byte fields, 1 and 3 have
                    // four shorts, 2 has six shorts and 4 has two shorts. Element 0 always holds
                    // the type. An unknown type leaves the slot null and reads no payload.
                    if (shapeType == 0) {
                        spaceMask[layoutIndex][shapeIndex] = new short[4];
                        spaceMask[layoutIndex][shapeIndex][0] = (short) shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUByte();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUByte();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUByte();
                    } else if (shapeType == 1) {
                        spaceMask[layoutIndex][shapeIndex] = new short[5];
                        spaceMask[layoutIndex][shapeIndex][0] = (short) shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                    } else if (shapeType == 2) {
                        spaceMask[layoutIndex][shapeIndex] = new short[7];
                        spaceMask[layoutIndex][shapeIndex][0] = (short) shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][5] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][6] = (short) readUShortLe();
                    } else if (shapeType == 3) {
                        spaceMask[layoutIndex][shapeIndex] = new short[5];
                        spaceMask[layoutIndex][shapeIndex][0] = (short) shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][3] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][4] = (short) readUShortLe();
                    } else if (shapeType == 4) {
                        spaceMask[layoutIndex][shapeIndex] = new short[3];
                        spaceMask[layoutIndex][shapeIndex][0] = (short) shapeType;
                        spaceMask[layoutIndex][shapeIndex][1] = (short) readUShortLe();
                        spaceMask[layoutIndex][shapeIndex][2] = (short) readUShortLe();
                    }
                }
            }

            // This table must be read before the segments below, which index into it.
            musicPointCount = (short) readUShortLe();
            pointObjectIds = new byte[musicPointCount];
            pointPositions = new short[musicPointCount];
            for (int i = 0; i < musicPointCount; i++) {
                pointObjectIds[i] = (byte) readUByte();
                pointPositions[i] = (short) readUShortLe();
            }

            // There is one segment per entry of trackTriples; both use tunnelCount.
            trackSegments = new short[tunnelCount];
            for (int i = 0; i < tunnelCount; i++) {
                short segment = (short) readUShortLe();
                // segments of type 0x6000 refer to an object point; some are dropped depending on the gear state
                if ((segment & 0xF000) == 0x6000) {
                    // The low 11 bits index the point table, and the id is masked to an unsigned
                    // object index. That object must have a second triple, because its third byte
                    // is read as the kind. storedGearState must already be set.
                    int objectIndex = pointObjectIds[segment & 0x7FF] & 0xFF;
                    byte kind = dialogText[objectIndex][2];
                    if (storedGearState[2] != 1 && storedGearState[2] != 3 || kind == 0 || kind == 1) {
                        trackSegments[i] = segment;
                    } else {
                        trackSegments[i] = 0;
                    }
                } else {
                    trackSegments[i] = segment;
                }
            }

            // Slots 0-4 are kept apart; object t uses slot 5+t, as loadFrames does in
            // loadDialogFrames.
            cachedMapTiles = new Image[5 + objectCount][][];
            slotFrameData = new int[5 + objectCount][][];
            menuFrameDurations = new int[5 + objectCount][];
            slotFrameX = new int[5 + objectCount][];
            slotFrameY = new int[5 + objectCount][];
            slotFrameWidths = new int[5 + objectCount][];
            slotFrameHeights = new int[5 + objectCount][];

            moveableFrameTotal = (byte) readUByte();
            // Two more rows are allocated than the file describes. They stay all zero.
            MovingEntities.moveableEntityState = new int[moveableFrameTotal + 2][];
            for (int i = 0; i < moveableFrameTotal + 2; i++) {
                MovingEntities.moveableEntityState[i] = new int[7];
            }
            for (int i = 0; i < moveableFrameTotal; i++) {
                // The file order is [0], [1], [2], [5], [3]. [4] starts as a copy of [5], and [6]
                // starts at -1.
                MovingEntities.moveableEntityState[i][0] = readUByte();
                MovingEntities.moveableEntityState[i][1] = readUShortLe();
                MovingEntities.moveableEntityState[i][2] = readUByte();
                MovingEntities.moveableEntityState[i][5] = readUByte();
                MovingEntities.moveableEntityState[i][3] = readUShortLe();
                MovingEntities.moveableEntityState[i][4] = MovingEntities.moveableEntityState[i][5];
                MovingEntities.moveableEntityState[i][6] = -1;
                // This turns a percentage into a value out of 256: 50 becomes 12800/100 = 128. [2]
                // is scaled by 1000, so 3 becomes 3000.
                MovingEntities.moveableEntityState[i][0] = (short) ((MovingEntities.moveableEntityState[i][0] << 8) / 100);
                MovingEntities.moveableEntityState[i][2] *= 1000;
            }

            maxDepthList = new int[3];
            maxDepthList[0] = 76800;
            maxDepthList[1] = 69120;
            maxDepthList[2] = 64000;
            laneWidthList = new int[3];
            laneWidthList[0] = 32768;
            laneWidthList[1] = 29184;
            laneWidthList[2] = 26880;
            heightList = new int[3];
            heightList[0] = 0;
            heightList[1] = 2560;
            heightList[2] = 5120;
            isMuted = false;
            isPaused = false;
        } catch (Exception e) {}
        // Any read failure ends parsing silently. Fields after the failing point keep their
        // previous values. The stream is released either way.
        releaseStream();
    }

    /**
     * When skipBuild is true this builds each referenced frame, copies it into the object's slot
     * and then clears the shared frames. dialogData is null afterwards, so it must be reloaded
     * before another call.
     */
    private static void loadDialogFrames(boolean skipBuild) {
        // The same one-element array is reused for every loadFrames call.
        int[] dummy = new int[1];
        if (skipBuild) {
            for (int t = 0; t < dialogData.length; t++) {
                if (dialogData[t] != null) {
                    int path = dialogData[t][1];
                    if (frameImages[path][0] == null) {
                        buildFrameInPlace(path, 0, 1);
                        // Once frame 0 is built the packed data is dropped, which also stops later
                        // objects that share the path from rebuilding it.
                        frameImageData[path] = null;
                    }
                }
            }
            System.gc();
        }
        for (int t = 0; t < dialogData.length; t++) {
            if (dialogData[t] != null) {
                byte s1 = dialogData[t][0];
                byte s2 = dialogData[t][1];
                byte s3 = dialogData[t][2];
                if (skipBuild) {
                    dummy[0] = s3;
                    loadFrames(5 + t, s1, s2, dummy);
                } else {
                    setFlag(s2, true, -1);
                    addSlot(s1, null);
                }
                // The second triple is used only when bit 1 of the object's button byte is set,
                // and is registered only when skipBuild is false.
                if ((buttonBytes[t] & 2) != 0 && dialogText[t] != null) {
                    s1 = dialogText[t][0];
                    s2 = dialogText[t][1];
                    if (s1 >= 0 && !skipBuild) {
                        setFlag(s2, false, 0);
                        addSlot(s1, null);
                    }
                }
            }
        }
        if (skipBuild == true) {
            for (int t = 0; t < dialogData.length; t++) {
                if (dialogData[t] != null) {
                    int path = dialogData[t][1];
                    if (frameImages[path][0] != null) {
                        clearFrames(path);
                    }
                    dialogData[t] = null;
                }
            }
            dialogData = null;
        }
        System.gc();
    }
}
