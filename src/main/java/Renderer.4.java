import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer extends Canvas implements Runnable
{
    public static Graphics graphics;
    public static long pausedElapsed;
    public static long startTime;
    public static long frameDelta;
    public static long elapsedTime;
    public static boolean isPaused;
    public static int cursor;
    public static int menuDepth;
    public static int[] carSettings;
    public static int[][][] carData2;
    public static boolean carsLoaded;
    public static boolean bonusUnlocked;
    public static boolean crashed;
    public static boolean finished;
    public static boolean finished2;
    public static int unlockedCars;
    public static int bonus;
    public static int lapCount;
    public static short bonusPoints;
    public static Image logoImage;
    public static byte[] buffer;
    public static Sprite2[] sprites;
    public static Image[][] spriteFrames;
    public static byte[][] spriteData;
    public static int[][] frameWidths;
    public static int[][] frameHeights;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int[][] frameIndices;
    public static int[][][] collisionMap;
    public static Image[][][] effectFrames;
    public static Sprite carSprite;
    public static Sprite enemySprite;
    public static byte[][] textData;
    public static int focalLength;
    public static int[] layoutData;
    public static int skyColor;
    public static int groundColor;
    public static int colorTertiary;
    public static int colorQuaternary;
    public static int fadeStart;
    public static int bestY;
    public static int acceleration;
    public static int colorPrimary;
    public static int colorGrass;
    public static int colorAccent;
    public static byte channelCount;
    public static int edgeWidth;
    public static int channelSpacing;
    public static int firstChannelOffset;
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
    public static short bestScore2;
    public static byte[] mapDataE;
    public static short[][][] animTable;
    public static int[] pathStarts;
    public static byte[][] objectSpriteIds;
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
    public static int[] batchNormals;
    public static int[] batchUvs;
    public static int[] batchIndices;
    public static byte lapTotal;
    public static boolean dirtyA;
    public static boolean dirtyB;
    public static byte[] carPowerTable = {15, 16, 25, 22, 9, 16, 11, 33};
    public static int[] powerThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
    public static byte[][] frameIndices2 = {{54, 55, 56, 57}, {58, 59, 60, 61}, {62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71},
            {72, 73, 74, 75}, {76, 77, 78}, {79, 80}, {81, 82}, {83, 84}};
    public static String textPath;

    /**
     * Groups 0–9 read pak entries, 10 and 11 wrap slots in Sprite2, and 16–18 extract frames. Any
     * other group number does nothing.
     */
    public static final void loadSpriteGroup(final int group, final boolean fullLoad) {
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
                    for (int frame = 0; frame < Renderer.frameIndices2[l].length; ++frame) {
                        loadSpriteFromPak("/SPRITE.pak", Renderer.frameIndices2[l][frame]);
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
                Renderer.carSprite.frame = Renderer.sprites[0];
                Renderer.enemySprite.frame = Renderer.sprites[3];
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
                loadCarData();
                // Unlocks are updated and saved only when car data has loaded.
                if (Renderer.carsLoaded) {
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
                final Graphics graphics = Renderer.graphics;
                for (int slot = 0; slot < 8; ++slot) {
                    final Image image = Image.createImage(320, 31);
                    Renderer.graphics = image.getGraphics();
                    if (slot < Renderer.unlockedCars) {
                        extractSprite(4 + slot, 0, 1);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the car is lifted by its
                        // carPowerTable entry.
                        drawImage(Renderer.spriteFrames[4 + slot][0], 0, 0 - Renderer.carPowerTable[slot], 20);
                        clearImageSlot(4 + slot);
                    }
                    else {
                        // locked slot: show the price label instead of the car
                        Renderer.graphics.setColor(0);
                        fillClippedRect(0, 0, 320, 31);
                        String s = "";
                        try {
                            s = String.valueOf(new StringBuffer().append(new String(Renderer.textData[101], "ISO8859_1")).append(" ").append(Renderer.powerThresholds[slot]).append(" $"));
                        }
                        catch (Exception ex) {}
                        Renderer.carSprite.frame = Renderer.sprites[0];
                        Renderer.carSprite.frameIndex = 0;
                        drawString(s, 0, 160, 13, 3);
                    }
                    // The rendered image replaces the frame and the raw pak bytes are dropped.
                    // This group therefore needs groups 2 and 12 loaded first.
                    Renderer.spriteFrames[4 + slot][0] = image;
                    Renderer.spriteData[4 + slot] = null;
                }
                Renderer.graphics = graphics;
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
    public static final void releaseSprites(final boolean full) {
        Renderer.carSprite.extra = null;
        Renderer.carSprite.frame = null;
        Renderer.enemySprite.extra = null;
        Renderer.enemySprite.frame = null;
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
            for (int frame = 0; frame < Renderer.frameIndices2[car].length; ++frame) {
                clearImageSlot(Renderer.frameIndices2[car][frame]);
            }
        }
        if (Renderer.carData2 != null) {
            for (int car = 0; car < 10; ++car) {
                if (Renderer.carData2[car] != null) {
                    for (int row = 0; row < Renderer.carData2[car].length; ++row) {
                        Renderer.carData2[car][row] = null;
                    }
                    Renderer.carData2[car] = null;
                }
            }
            Renderer.carData2 = null;
        }
        if (full) {
            if (Renderer.spriteData[40] != null) {
                // Must run before the loop below nulls every spriteData entry, because it extracts
                // from the data in slot 40.
                extractSprite(40, 3, 1);
            }
            freeTextBlocks();
            Renderer.carSprite.frame = Renderer.sprites[0];
            Renderer.carSprite.frameIndex = 0;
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
    public static final void loadCarData() {
        Renderer.carData2 = new int[10][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 10; ++i) {
            Renderer.carData2[i] = new int[34][];
            seekTo(i);
            try {
                skipBytes(23);
                Renderer.carData2[i][0] = new int[7];
                Renderer.carData2[i][0][0] = readUnsignedShort();
                final int unsignedShort = readUnsignedShort();
                // One short packs three fields in bits 15–12, 11–10 and 9–0; 0x5C2A gives 5, 3 and
                // 42.
                Renderer.carData2[i][0][1] = (unsignedShort & 0xF000) >> 12;
                Renderer.carData2[i][0][2] = (unsignedShort & 0xC00) >> 10;
                Renderer.carData2[i][0][3] = (unsignedShort & 0x3FF);
                Renderer.carData2[i][0][4] = readByte();
                Renderer.carData2[i][0][5] = readUnsignedShort();
                for (int j = 1; j < 33; ++j) {
                    Renderer.carData2[i][j] = new int[3];
                    for (int k = 0; k < 3; ++k) {
                        Renderer.carData2[i][j][k] = readUnsignedShort();
                    }
                }
                final int unsignedByte = readUnsignedByte();
                Renderer.carData2[i][0][6] = unsignedByte;
                Renderer.carData2[i][33] = new int[unsignedByte];
                for (int l = 0; l < unsignedByte; ++l) {
                    // opaque ARGB colour from three RGB bytes
                    Renderer.carData2[i][33][l] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
                }
            }
            catch (Exception ex) {}
        }
        closeResource();
    }
    
    /**
     * Rebuilds price labels for the locked slots from unlockedCars to 7; nothing happens once all
     * eight are unlocked. textData must be loaded, and the label is decoded with the platform
     * default charset.
     */
    public static final void redrawPriceLabels() {
        final Graphics graphics = Renderer.graphics;
        for (int i = Renderer.unlockedCars; i < 8; ++i) {
            Renderer.spriteFrames[4 + i][0] = null;
            final Image image = Image.createImage(320, 31);
            Renderer.graphics = image.getGraphics();
            Renderer.graphics.setColor(0);
            fillClippedRect(0, 0, 320, 31);
            final String string = new StringBuffer().append(new String(Renderer.textData[101])).append(" ").append(Renderer.powerThresholds[i]).append(" $").toString();
            Renderer.carSprite.frame = Renderer.sprites[0];
            Renderer.carSprite.frameIndex = 0;
            drawString(string, 0, 160, 13, 3);
            Renderer.spriteFrames[4 + i][0] = image;
            Renderer.spriteData[4 + i] = null;
        }
        Renderer.graphics = graphics;
    }
    
    public static final byte[][] readTextBlocks(final int index) {
        byte[][] array = null;
        openResource(Renderer.textPath);
        seekTo(index);
        try {
            short unsignedShort;
            // The layout is a block count, then for each block a length followed by that many
            // bytes. Counts are cast to short, so a count above 32767 goes negative and the
            // allocation throws. The catch then returns null. A failure partway through returns
            // the array with null entries at the end.
            array = new byte[unsignedShort = (short)readUnsignedShort()][];
            for (int i = 0; i < unsignedShort; ++i) {
                short unsignedShort2;
                final byte[] array2 = new byte[unsignedShort2 = (short)readUnsignedShort()];
                readBytes(array2, array2.length);
                array[i] = array2;
            }
        }
        catch (Exception ex) {}
        closeResource();
        return array;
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
            Renderer.colorTertiary = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.colorQuaternary = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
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
            Renderer.bestY = readUnsignedShort();
            Renderer.acceleration = readUnsignedShort();
            readUnsignedShort();
            Renderer.colorPrimary = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.colorGrass = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            // low 7 bits: channel count, high bit: flag
            final byte channelByte;
            Renderer.channelCount = (byte)((channelByte = (byte)readUnsignedByte()) & 0x7F);
            Renderer.musicPlaying = ((channelByte & 0x80) != 0x0);
            Renderer.mapDataA = new byte[Renderer.channelCount];
            final byte channelConfig = (byte)readUnsignedByte();
            // The edge width is 16% of bestY, rounded down; 200 gives 32.
            Renderer.edgeWidth = Renderer.bestY * 16 / 100;
            // Lanes split twice the width left after the edge into channelCount equal parts. A
            // channelCount of zero throws here, and the catch then abandons the rest of the track.
            // With bestY 200, edgeWidth is 32 and three channels get a spacing of (200 - 32) * 2 /
            // 3 = 112.
            Renderer.channelSpacing = (Renderer.bestY - Renderer.edgeWidth) * 2 / Renderer.channelCount;
            if (Renderer.channelCount == 2) {
                Renderer.firstChannelOffset = -Renderer.channelSpacing;
            }
            else if (Renderer.channelCount == 3) {
                Renderer.firstChannelOffset = -Renderer.channelSpacing - Renderer.channelSpacing / 2;
            }
            else if (Renderer.channelCount == 4) {
                Renderer.firstChannelOffset = -2 * Renderer.channelSpacing;
            }
            // Shifts the first offset by half a spacing so the lanes sit around the centre. For
            // three channels with spacing 112 this gives -112, 0 and 112. Two channels with
            // spacing 168 give -84 and 84, and four channels with spacing 84 give -126, -42, 42
            // and 126.
            Renderer.firstChannelOffset += Renderer.channelSpacing / 2;
            // The high nibble of channelConfig becomes enableMask and the low nibble becomes
            // channelMask; 0x35 gives 3 and 5.
            Renderer.enableMask = (byte)((channelConfig & 0xF0) >>> 4) & 0xF;
            Renderer.channelMask = (byte)(channelConfig & 0xF);
            Renderer.activeChannels = 0;
            Renderer.mutedChannels = 0;
            for (int i = 0; i < Renderer.channelCount; ++i) {
                if ((Renderer.channelMask >> i & 0x1) == 0x1) {
                    ++Renderer.activeChannels;
                }
            }
            // Counts the bits set in channelMask but clear in enableMask, looking only at the
            // first channelCount bits. With masks 5 and 3 and three channels, 5 & ~3 = 4, so one
            // channel is muted while two are active.
            for (int j = 0; j < Renderer.channelCount; ++j) {
                if (((Renderer.channelMask & ~Renderer.enableMask) >> j & 0x1) == 0x1) {
                    ++Renderer.mutedChannels;
                }
            }
            Renderer.colorAccent = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.trackLength = readUnsignedShort();
            Renderer.angleSteps = new byte[Renderer.trackLength];
            Renderer.mapDataC = new byte[Renderer.trackLength];
            Renderer.gearTable = new byte[Renderer.trackLength];
            for (int k = 0; k < Renderer.trackLength; ++k) {
                // Values are multiplied by four and kept as bytes, so only inputs from -32 to 31
                // survive without wrapping; 10 becomes 40.
                Renderer.angleSteps[k] = (byte)(readByte() << 2);
                Renderer.mapDataC[k] = (byte)(readByte() << 2);
                Renderer.gearTable[k] = (byte)readByte();
            }
            Renderer.colorSun = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.colorMoon = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.ceilColorA = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.ceilColorB = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.colorShadow = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
            Renderer.batchSize = readUnsignedShort();
            Renderer.batchCount = readUnsignedShort();
            Renderer.fogFar = readUnsignedShort();
            Renderer.colorFog = readUnsignedShort();
            Renderer.colorSky = readUnsignedShort();
            Renderer.colorHorizon = readUnsignedShort();
            Renderer.blinkLevel = readUnsignedShort();
            Renderer.glowLevel = readUnsignedShort();
            // With glowLevel 0 the three arrays are null rather than empty, so readers must check
            // for null.
            if (Renderer.glowLevel != 0) {
                Renderer.glowTable = new int[Renderer.glowLevel];
                Renderer.itemXs = new short[Renderer.glowLevel];
                Renderer.itemYs = new short[Renderer.glowLevel];
                for (int l = 0; l < Renderer.glowLevel; ++l) {
                    Renderer.glowTable[l] = (0xFF000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF));
                    Renderer.itemXs[l] = readShort();
                    Renderer.itemYs[l] = readShort();
                }
            }
            else {
                Renderer.glowTable = null;
                Renderer.itemXs = null;
                Renderer.itemYs = null;
            }
            final int unsignedShort;
            Renderer.colorTable = new int[unsignedShort = readUnsignedShort()];
            Renderer.objectScales = new int[unsignedShort];
            Renderer.objectDistances = new int[unsignedShort];
            Renderer.fileBuffer = new byte[unsignedShort];
            Renderer.objectFlags = new byte[unsignedShort];
            Renderer.objectSpriteIds = new byte[unsignedShort][];
            Renderer.auxLoadQueue = new byte[unsignedShort][];
            for (int obj = 0; obj < unsignedShort; ++obj) {
                final byte sprite0 = (byte)readUnsignedByte();
                final byte sprite1 = (byte)readUnsignedByte();
                final byte sprite2 = (byte)readUnsignedByte();
                final byte aux0 = (byte)readUnsignedByte();
                final byte aux1 = (byte)readUnsignedByte();
                final byte aux2 = (byte)readUnsignedByte();
                // -1 marks an absent entry
                if (sprite0 != -1) {
                    (Renderer.objectSpriteIds[obj] = new byte[3])[0] = sprite0;
                    Renderer.objectSpriteIds[obj][1] = sprite1;
                    Renderer.objectSpriteIds[obj][2] = sprite2;
                }
                // Unlike the sprite row, which needs only its first byte, the aux row is kept when
                // any of its three bytes is not -1.
                if (aux0 != -1 || aux1 != -1 || aux2 != -1) {
                    (Renderer.auxLoadQueue[obj] = new byte[3])[0] = aux0;
                    Renderer.auxLoadQueue[obj][1] = aux1;
                    Renderer.auxLoadQueue[obj][2] = aux2;
                }
                Renderer.colorTable[obj] = readUnsignedShort();
                Renderer.objectScales[obj] = readUnsignedShort();
                Renderer.objectDistances[obj] = readUnsignedShort();
                Renderer.fileBuffer[obj] = (byte)readByte();
                Renderer.objectFlags[obj] = (byte)readByte();
                // Rescales the raw value by 640 * 512 / (focalLength * 100), so focalLength must
                // be set and non-zero before loading. A raw value of 100 with focalLength 256
                // gives 100 * 327680 / 25600 = 1280. The product stays within int only for raw
                // values up to 6553.
                Renderer.objectScales[obj] = Renderer.objectScales[obj] * 640 * 512 / (Renderer.focalLength * 100);
            }
            Renderer.bestScore2 = readShort();
            // A negative count here makes the allocation throw and ends the load. So does a
            // per-path count above 127, because it is read as a signed byte.
            Renderer.mapDataE = new byte[Renderer.bestScore2];
            Renderer.animTable = new short[Renderer.bestScore2][][];
            Renderer.pathStarts = new int[Renderer.bestScore2];
            for (int i = 0; i < Renderer.bestScore2; ++i) {
                Renderer.mapDataE[i] = (byte)readByte();
                Renderer.animTable[i] = new short[Renderer.mapDataE[i]][];
                Renderer.pathStarts[i] = readUnsignedShort();
                for (int j = 0; j < Renderer.mapDataE[i]; ++j) {
                    // entry length depends on its kind
                    final byte kind;
                    // An unrecognised kind leaves the entry null and reads no further bytes for
                    // it.
                    if ((kind = (byte)readByte()) == 0) {
                        (Renderer.animTable[i][j] = new short[4])[0] = kind;
                        Renderer.animTable[i][j][1] = (short)readUnsignedByte();
                        Renderer.animTable[i][j][2] = (short)readUnsignedByte();
                        Renderer.animTable[i][j][3] = (short)readUnsignedByte();
                    }
                    else if (kind == 1) {
                        (Renderer.animTable[i][j] = new short[5])[0] = kind;
                        Renderer.animTable[i][j][1] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][2] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][3] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (kind == 2) {
                        (Renderer.animTable[i][j] = new short[7])[0] = kind;
                        Renderer.animTable[i][j][1] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][2] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][3] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][4] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][5] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][6] = (short)readUnsignedShort();
                    }
                    else if (kind == 3) {
                        (Renderer.animTable[i][j] = new short[5])[0] = kind;
                        Renderer.animTable[i][j][1] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][2] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][3] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][4] = (short)readUnsignedShort();
                    }
                    else if (kind == 4) {
                        (Renderer.animTable[i][j] = new short[3])[0] = kind;
                        Renderer.animTable[i][j][1] = (short)readUnsignedShort();
                        Renderer.animTable[i][j][2] = (short)readUnsignedShort();
                    }
                }
            }
            // The entity count is cast to short, so it must stay below 32768.
            Renderer.maxSpeed = (short)readUnsignedShort();
            Renderer.entityTypeIds = new byte[Renderer.maxSpeed];
            Renderer.entityOffsets = new short[Renderer.maxSpeed];
            for (int i = 0; i < Renderer.maxSpeed; ++i) {
                Renderer.entityTypeIds[i] = (byte)readUnsignedByte();
                Renderer.entityOffsets[i] = (short)readUnsignedShort();
            }
            Renderer.segmentFlags = new short[Renderer.trackLength];
            for (int i = 0; i < Renderer.trackLength; ++i) {
                final short segmentFlag;
                // Flags whose top nibble is 6 name an entity through their low 11 bits. That
                // entity's auxLoadQueue row must exist, so objects must be read before this loop;
                // a null row throws and ends the load. When carSettings[2] is 1 or 3, such a
                // segment is kept only if the entity's third aux byte is 0 or 1, and is otherwise
                // stored as 0.
                if (((segmentFlag = (short)readUnsignedShort()) & 0xF000) == 0x6000) {
                    final int entity = Renderer.entityTypeIds[segmentFlag & 0x7FF] & 0xFF;
                    final byte auxKind = Renderer.auxLoadQueue[entity][2];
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
            Renderer.effectFrames = new Image[5 + unsignedShort][][];
            Renderer.collisionMap = new int[5 + unsignedShort][][];
            Renderer.frameWidths = new int[5 + unsignedShort][];
            Renderer.frameHeights = new int[5 + unsignedShort][];
            Renderer.frameOffsetX = new int[5 + unsignedShort][];
            Renderer.frameOffsetY = new int[5 + unsignedShort][];
            Renderer.frameIndices = new int[5 + unsignedShort][];
            Renderer.lapTotal = (byte)readUnsignedByte();
            Race.raceData = new int[Renderer.lapTotal + 2][];
            for (int i = 0; i < Renderer.lapTotal + 2; ++i) {
                Race.raceData[i] = new int[7];
            }
            // Only the first lapTotal rows come from the file; the two extra rows keep seven
            // zeros. Fields are read in the order 0, 1, 2, 5, 3. Then [4] copies [5] and [6]
            // starts at -1.
            for (int i = 0; i < Renderer.lapTotal; ++i) {
                Race.raceData[i][0] = readUnsignedByte();
                Race.raceData[i][1] = readUnsignedShort();
                Race.raceData[i][2] = readUnsignedByte();
                Race.raceData[i][5] = readUnsignedByte();
                Race.raceData[i][3] = readUnsignedShort();
                Race.raceData[i][4] = Race.raceData[i][5];
                Race.raceData[i][6] = -1;
                // Turns a percentage into 8.8 fixed point: 50 becomes (50 << 8) / 100 = 128, and
                // 100 becomes 256.
                Race.raceData[i][0] = (short)((Race.raceData[i][0] << 8) / 100);
                Race.raceData[i][2] *= 1000;
            }
            Renderer.batchNormals = new int[3];
            Renderer.batchNormals[0] = 76800;
            Renderer.batchNormals[1] = 69120;
            Renderer.batchNormals[2] = 64000;
            Renderer.batchUvs = new int[3];
            Renderer.batchUvs[0] = 32768;
            Renderer.batchUvs[1] = 29184;
            Renderer.batchUvs[2] = 26880;
            Renderer.batchIndices = new int[3];
            Renderer.batchIndices[0] = 0;
            Renderer.batchIndices[1] = 2560;
            Renderer.batchIndices[2] = 5120;
            Renderer.dirtyA = false;
            Renderer.dirtyB = false;
        }
        catch (Exception ex) {}
        closeResource();
    }
}
