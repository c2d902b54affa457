import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every load and release method works on the shared fields.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable {

    public static Graphics screenGraphics;
    public static Graphics backGraphics;

    public static long lastTime;
    public static long elapsedTime;

    public static int phase = 0;

    public static int cursor;
    public static int frameIndex;
    public static int pageIndex;

    public static int[] carState;

    public static int[] backgroundStack;
    public static String[] labels;

    public static Image[] images;

    public static AnimData[] sprites;
    public static Image[][] frameImages;
    public static byte[][] animationData;

    public static AnimPlayer bufferA;
    public static AnimPlayer bufferB;

    public static short[][] glyphIndex;
    public static short[][] collisionData;

    /**
     * Parallel arrays share one flag index; setFlag writes the first three and addSlot the last
     * two.
     */
    public static boolean[] loadedFlags = null;
    public static boolean[] explored = null;
    public static byte[] flagBytes = null;
    public static boolean[] blocked = null;
    public static AnimPlayer[][] rendererGrid = (AnimPlayer[][]) null;

    //加载车
    private static void loadCar(int type, Animation anim, int[] various, boolean loadModifiers)
    {        
        int i;

        openResource("/CAR.pak");
        seekEntry(type);
        anim.reset(0, 0);
        
        try {
            various[0] = readUByte();
            various[1] = readUByte();

            //signed bytes
            for (i = 0; i <= 4; i++) {
                int value = readUByte();

                // Turns the unsigned byte into the range -128..127, so 200 becomes -56. The shift
                // then scales it by 256, giving -14336.
                if (value > 127) {
                    value = -(256 - value);
                }
                anim.offsets[i] = value << 8;
            }

            for (i = 0; i <= 4; i++) {
                int n;
                if (i == 1)
                    n = readUShortLe();
                else
                    n = readUByte() * 2;
                // Adding 18, half of 36, rounds n * 2560 / 36 to the nearest integer; for n = 1
                // this gives (2560 + 18) / 36 = 71.
                anim.speeds[i] = (n * 0xa00 + 18) / 36;
            }

            anim.stats = new short[10];
            anim.stats[0] = (short)(readUByte() * 10);
            anim.stats[1] = (short)(readUByte() * 10);
            anim.stats[2] = (short)(readUByte() * 100);
            anim.stats[3] = (short)(readUByte() * 100);
            anim.stats[4] = (short)readUByte();
            anim.stats[5] = (short)(readUByte() * 10);
            anim.stats[6] = (short)(readUByte() * 10);
            anim.stats[7] = (short)readUByte();
            anim.stats[8] = (short)readUByte();
            anim.stats[9] = (short)readUByte();

            skipBytes(7);
            if (loadModifiers) {
                // These are snapshots of the unmodified values. Every kit percentage is taken from
                // these bases, so several kits add up rather than compound. They must be copied
                // before any applyModifier call.
                short basicStats[] = new short[anim.stats.length];
                System.arraycopy(anim.stats, 0, basicStats, 0, basicStats.length);
                int[] basicOffsets = new int[anim.offsets.length];
                System.arraycopy(anim.offsets, 0, basicOffsets, 0, basicOffsets.length);
                int[] basicSpeeds = new int[anim.speeds.length];
                System.arraycopy(anim.speeds, 0, basicSpeeds, 0, basicSpeeds.length);

                // The 96 bytes skipped here plus the 48 shorts read below make the same 192 bytes
                // skipped in the else branch. This way the gear byte is read from the same offset
                // in both branches.
                skipBytes(96);

                int j;
                short[] Modifiers = new short[48];
                for (j = 0; j < Modifiers.length; j++) {
                    Modifiers[j] = (short)readUShort();
                }

                //套件调整参数: 3 bits type, 13 bits value
                int mIndex = 0;
                int mType;
                int mValue;
                
                mIndex = carState[8] * 3;
                // Each of the four kit groups spans 12 shorts. A group's entries start at offset
                // 2, are 3 shorts apart, and are picked by kit level, so level 2 in group 0 reads
                // Modifiers[8]. The top 3 bits (0xE000) give type 0..7 even for a negative short,
                // and the low 13 bits (0x1FFF) give the value. For example, 0x4064 gives type 2,
                // value 100.
                mType = (Modifiers[(0 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (Modifiers[(0 * 12 + 2) + mIndex] & 8191) >> 0;
                
                // Level 0 means no kit; the entry is still read but not applied.
                if (carState[8] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
                mIndex = carState[9] * 3;
                mType = (Modifiers[(1 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (Modifiers[(1 * 12 + 2) + mIndex] & 8191) >> 0;
                
                if (carState[9] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
                mIndex = carState[10] * 3;
                mType = (Modifiers[(2 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (Modifiers[(2 * 12 + 2) + mIndex] & 8191) >> 0;
                
                if (carState[10] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
                mIndex = carState[11] * 3;
                mType = (Modifiers[(3 * 12 + 2) + mIndex] & 57344) >> 13;
                mValue = (Modifiers[(3 * 12 + 2) + mIndex] & 8191) >> 0;
                
                if (carState[11] > 0) {
                    applyModifier(anim, mType, mValue, basicStats, basicOffsets, basicSpeeds);
                }
            }
            else {                                
                // Must stay equal to 96 plus the 96-byte modifier table, or the gear byte shifts.
                skipBytes(192);
            }
            // Read last. Any exception above is swallowed, so on a short stream the fields not yet
            // read keep their earlier values.
            anim.gear = (byte)readUByte();
        }
        catch (Exception ignored) {
        }

        // When carState[2] is 3 the mirrored flag is left untouched; otherwise only types 2 and 6
        // are mirrored.
        if (carState[2] != 3) {
            anim.mirrored = (type == 2) || (type == 6);
        }
    }

    //根据套件加成
    private static void addPercent(int[] arr, int[] basicArr, int index, int pct)
    {
        // Adds pct percent of the base, truncating toward zero: base 250 at 15 adds 37, and at -15
        // subtracts 37.
        arr[index] += basicArr[index] * pct / 100;
    }

    private static void addPercentShort(short[] arr, short[] basicArr, int index, int pct)
    {
        // The compound assignment narrows the sum back to short without a range check.
        arr[index] += basicArr[index] * pct / 100;
    }

    private static void applyModifier(Animation anim, int type, int value, short[] basicStats, int[] basicOffsets, int[] basicSpeeds)
    {
        // Types 5 to 7, possible with 3 bits, change nothing.
        switch (type) {            
            case 0:
                addPercent(anim.offsets, basicOffsets, 1, value);
                return;
            case 1:
                addPercent(anim.speeds, basicSpeeds, 1, value);
                addPercent(anim.speeds, basicSpeeds, 2, value);
                addPercent(anim.speeds, basicSpeeds, 3, value);
                addPercent(anim.speeds, basicSpeeds, 4, value);
                return;
            case 2:
                addPercent(anim.offsets, basicOffsets, 1, -value);
                addPercentShort(anim.stats, basicStats, 4, value);
                return;            
            case 3:
                addPercent(anim.offsets, basicOffsets, 1, value);
                addPercentShort(anim.stats, basicStats, 4, -value);
                // Unlike the other changes this adds a fixed 10 per point of value, not a
                // percentage.
                anim.stats[2] = (short)(anim.stats[2] + value * 10);
                return;
            case 4: 
                addPercentShort(anim.stats, basicStats, 0, -value);
                addPercentShort(anim.stats, basicStats, 1, -value);
                return;
        }
    }

    //FONT.pak
    private static void loadFont()
    {
        int i;
        int fi;

        int chars;
        int maxCharNo;

        glyphIndex = new short[3][];
        collisionData = new short[3][3];
        openResource("/FONT.pak");
        seekEntry(0);

        try {
            for (fi = 0; fi < 3; fi++) {
                chars = readUShortLe();
                maxCharNo = readUShortLe();
                glyphIndex[fi] = new short[maxCharNo + 1];

                //unknown 3参数
                for (i = 0; i < 3; i++) {
                    collisionData[fi][i] = (short)readUShort();
                }

                //Initialize character-to-glyph index map.
                for (i = 0; i < glyphIndex[fi].length; i++) {
                    // -1 marks a character code with no glyph.
                    glyphIndex[fi][i] = -1;
                }

                for (i = 0; i < chars; i++) {
                    // Maps a character code to its glyph number, and a repeated code keeps the
                    // later number. A code above maxCharNo throws, and the catch ends loading of
                    // this and all later fonts.
                    glyphIndex[fi][readUShortLe()] = (short)i;
                }
            }
        }
        catch (Exception ignored) {
        }

        releaseStream();
    }
    
   private static void loadSpriteGroup(int loadType) {        
        // Cases 12 and 13 decode from animationData filled by cases 0 to 9, so those must run
        // first; a missing entry throws NullPointerException.
        switch (loadType) {                   
            default:
            	return;
            case 0:
                loadPackedData("/SPRITE.pak", 1);
                return;
            case 1:
                loadPackedData("/SPRITE.pak", 2);
                return;
            case 2:
                loadPackedData("/SPRITE.pak", 40);
                return;
            case 3:
                loadPackedData("/SPRITE.pak", 41);
                return;
            case 4:
                loadPackedData("/SPRITE.pak", 43);
                return;
            case 5:
                loadPackedData("/SPRITE.pak", 85);
                return;
            case 6:
                loadPackedData("/SPRITE.pak", 86);
                return;
            case 7:
                loadPackedData("/SPRITE.pak", 87);
                return;
            case 8:
                loadPackedData("/SPRITE.pak", 100);
                return;
            case 9:
                loadPackedData("/SPRITE.pak", 101);
                return;
            case 10:
                sprites[14] = new AnimData(14);
                sprites[15] = new AnimData(15);
                sprites[16] = new AnimData(16);
                sprites[28] = new AnimData(28);
                sprites[29] = new AnimData(29);
                bufferA = new AnimPlayer();
                bufferB = new AnimPlayer();
                return;
            case 11:
                releaseStream();
                System.gc();
                return;                
            case 12:
                buildFrameInPlace(85, 0, 1);
                buildFrameInPlace(86, 0, 1);
                buildFrameInPlace(87, 0, 1);
                buildFrameInPlace(100, 0, 1);
                buildFrameInPlace(101, 0, 1);
                return;
            case 13:
                // Entry 1 is built from its frame block 1, the others from block 0.
                buildFrameInPlace(1, 1, 1);
                buildFrameInPlace(2, 0, 1);
                buildFrameInPlace(43, 0, 1);
                buildFrameInPlace(40, 0, 1);
                buildFrameInPlace(41, 0, 1);
                return;
        }
    }

    //释放图片
    private static void releaseSprites()
    {
        if (bufferA != null)
        {
            bufferA.frameImage = null;
            bufferA.anim = null;
        }

        if (bufferB != null)
        {
            bufferB.frameImage = null;
            bufferB.anim = null;
        }

        bufferA = null;
        bufferB = null;

        // These are the entries cases 12 and 13 build; animationData itself is kept.
        clearFrames(85);
        clearFrames(86);
        clearFrames(87);
        clearFrames(100);
        clearFrames(101);
        clearFrames(1);

        clearFrames(2);
        clearFrames(43);
        clearFrames(40);
        clearFrames(41);

        if (sprites[14] != null) {
            sprites[14].clear();
            sprites[14] = null;
        }

        if (sprites[15] != null) {
            sprites[15].clear();
            sprites[15] = null;
        }

        if (sprites[16] != null) {
            sprites[16].clear();
            sprites[16] = null;
        }

        if (sprites[28] != null) {
            sprites[28].clear();
            sprites[28] = null;
        }

        if (sprites[29] != null) {
            sprites[29].clear();
            sprites[29] = null;
        }

        System.gc();
    }

    //读原始png
    private static Image loadImage(String fileName, int index, int frame, int backPat)
    {
        // After four little-endian shorts come length1 head bytes, length2 tail bytes, then frame
        // blocks of length3 each. The image is assembled as head, chosen frame, tail. With length1
        // 100, length3 50 and length2 20 the buffer is 170 bytes, and frame 2 skips 100 bytes.
        // Returns null on a short read or any exception.
        byte[] buffer;
        int i;

        int length1;
        int length2;
        int length3;
        int maxLength;

        try
        {
            openResource(fileName);
            seekEntry(index);
            length1 = readUShortLe();
            length2 = readUShortLe();
            length3 = readUShortLe();
            maxLength = readUShortLe();
            buffer = new byte[length1 + length3 + length2];

            // Reads follow the stream order: head, tail, skip earlier frames, then the wanted
            // frame.
            if (readBytes(buffer, length1) != length1) {
                return null;
            }
            if (readBytesAt(buffer, length1 + length3, length2) != length2) {
                return null;
            }
            if (frame != 0) {
                skipBytes(frame * length3);
            }
            if (readBytesAt(buffer, length1, length3) != length3) {
                return null;
            }

            Image img = Image.createImage(buffer, 0, length1 + length3 + length2);

            // Bit 0 set with bit 1 clear puts one image in all four slots. Both bits set fill only
            // slot frame, which must be below 4. With bit 0 clear nothing is cached.
            if ((backPat & 1) != 0 && (backPat & 2) == 0) {
                for (i = 0; i < 4; i++) {
                    frameImages[index][i] = img;
                }
            }
            else if ((backPat & 1) != 0 && (backPat & 2) != 0) {
                frameImages[index][frame] = img;
            }
            return img;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void loadPackedData(String fileName, int index)
    {
        byte[] buffer = null;

        int length1;
        int length2;
        int length3;
        int frames;

        //Layout: frames, length1, length3 (16-bit little endian each),
        //then all frame blocks, then length1 bytes, one frame slot, length2 bytes.

        try {
            openResource(fileName);
            seekEntry(index);

            length1 = readUShortLe();
            length2 = readUShortLe();
            length3 = readUShortLe();
            frames = readUShortLe();

            // Holds a 6-byte header, all frame blocks, the head, one empty frame slot, then the
            // tail. buildFrameInPlace copies a chosen frame into the empty slot.
            buffer = new byte[6 + length1 + length3 + length2 + frames * length3];

            // The header is stored little-endian so the build methods can decode it from the
            // array.
            buffer[0] = (byte)(frames & 0xff);
            buffer[1] = (byte)((frames >> 8) & 0xff);
            buffer[2] = (byte)(length1 & 0xff);
            buffer[3] = (byte)((length1 >> 8) & 0xff);
            buffer[4] = (byte)(length3 & 0xff);
            buffer[5] = (byte)((length3 >> 8) & 0xff);

            // A short read returns without storing. An exception still stores the partly filled
            // buffer, or null if the buffer was never allocated.
            if (readBytesAt(buffer, 6 + frames * length3, length1) != length1) {
                return;
            }
            if (readBytesAt(buffer, 6 + frames * length3 + length1 + length3, length2) != length2) {
                return;
            }
            if (readBytesAt(buffer, 6, frames * length3) != frames * length3) {
                return;
            }
        }
        catch (Exception e) {
        }
        animationData[index] = buffer;
    }

    //combine body data with a frame block taken from another entry
    private static Image buildFrame(int bodyIndex, int wheelIndex, int wheelFrame, int backPat)
    {
        // Builds a new array of head, frame wheelFrame of wheelIndex, and tail, leaving bodyData
        // untouched. Here length2 is this entry's frame size and length4 the other entry's, so the
        // result is the body's head, slot and tail with the slot resized by length4 - length2.
        byte[] bodyData = animationData[bodyIndex];

        int frames1 = (bodyData[0] & 0xff) | ((bodyData[1] & 0xff) << 8);
        int length1 = (bodyData[2] & 0xff) | ((bodyData[3] & 0xff) << 8);
        int length2 = (bodyData[4] & 0xff) | ((bodyData[5] & 0xff) << 8);
        byte[] wheelData = animationData[wheelIndex];

        int length4 = (wheelData[4] & 0xff) | ((wheelData[5] & 0xff) << 8);
        int i = 6 + frames1 * length2;

        byte[] data = new byte[bodyData.length - i + (length4 - length2)];

        System.arraycopy(bodyData, i, data, 0, length1);
        System.arraycopy(wheelData, 6 + wheelFrame * length4, data, length1, length4);
        System.arraycopy(bodyData, i + length1 + length2, data, length1 + length4, (bodyData.length - (i + length1 + length2)));

        Image carImg = Image.createImage(data, 0, data.length);
        // With both bits set, only slot 0 is filled.
        if ((backPat & 1) != 0 && (backPat & 2) == 0) {
            for (i = 0; i < 4; i++)
            {
                frameImages[bodyIndex][i] = carImg;
            }
        }
        else if ((backPat & 1) != 0 && (backPat & 2) != 0) {
            frameImages[bodyIndex][0] = carImg;
        }
        return carImg;
    }

    private static Image buildFrameInPlace(int bodyIndex, int wheelIndex, int backPat)
    {
        // Copies frame block wheelIndex into the empty slot after the head and decodes straight
        // from bodyData. No new array is made, but the slot is overwritten on each call. With 3
        // frames of 50 bytes, block 1 starts at 56 and the image data at 156. Returns null when
        // the image was cached, and the image only when bit 0 is clear.
        byte[] bodyData = animationData[bodyIndex];

        int frames = (bodyData[0] & 0xff) | ((bodyData[1] & 0xff) << 8);
        int length1 = (bodyData[2] & 0xff) | ((bodyData[3] & 0xff) << 8);
        int length2 = (bodyData[4] & 0xff) | ((bodyData[5] & 0xff) << 8);
        int src = 6 + length2 * wheelIndex;
        int dest = 6 + frames * length2;

        System.arraycopy(bodyData, src, bodyData, dest + length1, length2);
        Image img = Image.createImage(bodyData, dest, (bodyData.length - dest));

        if ((backPat & 1) != 0 && (backPat & 2) == 0) {
            int i;
            for (i = 0; i < 4; i++) {
                frameImages[bodyIndex][i] = img;
            }
            img = null;
        }
        else if ((backPat & 1) != 0 && (backPat & 2) != 0) {
            frameImages[bodyIndex][wheelIndex] = img;
            img = null;
        }
        return img;
    }

    private static void clearFrames(int n)
    {
        for (int i = 0; i < 4; i++) {
            frameImages[n][i] = null;
        }
    }

    //读texture
    private static byte[] decodeBitmap(int index)
    {
        // Only seeks, so the caller must already have the resource open. Output is 2 size bytes, a
        // 768-byte palette of 256 RGB triples, then peaks rows of pixels bytes. Returns null on
        // any exception.
        int i;

        int v1;
        int v2;

        int v3;
        int extraSkip;

        int sents;
        int transps;

        int peaks;
        int pixels;

        int flags;
        int bPos;

        byte[] buffer = null;
        seekEntry(index);

        try {
            extraSkip = readUByte();
            readUByte();
            readUByte();
            sents = readUShortLe();
            transps = readUShortLe();
            readUByte();
            skipBytes(4);
            peaks = readUShortLe();
            pixels = readUShortLe();
            readUByte();

            flags = readUByte();

            if (extraSkip != 0) {
                skipBytes(extraSkip);
            }

            buffer = new byte[2 + 768 + peaks * pixels];

            i = 0;
            // Only the low byte of each size is stored, so sizes above 255 wrap.
            buffer[i++] = (byte)(peaks & 0xff);
            buffer[i++] = (byte)(pixels & 0xff);

            // sents zero entries come first, then transps read entries. Together they must not
            // exceed 256, or they run into the pixel area.
            while (sents != 0) {
                sents--;
                buffer[i++] = (byte)(0 & 0xff);
                buffer[i++] = (byte)(0 & 0xff);
                buffer[i++] = (byte)(0 & 0xff);
            }

            while (transps != 0) {
                transps--;
                v1 = readUByte();
                v2 = readUByte();
                v3 = readUByte();
                // The source order v1, v2, v3 is stored reversed.
                buffer[i++] = (byte)v3;
                buffer[i++] = (byte)v2;
                buffer[i++] = (byte)v1;
            }

            //bit 0x20 set: rows stored top-down, otherwise bottom-up
            if ((32 & flags) == 0)
                bPos = 2 + 768 + ((peaks - 1) * pixels);
            else
                bPos = 2 + 768;

            // When stored bottom-up with peaks 4 and pixels 10, the first row lands at 800 and
            // each next one 10 bytes lower.
            while (peaks != 0) {
                peaks--;
                readBytesAt(buffer, bPos, pixels);
                if ((32 & flags) == 0)
                    bPos -= pixels;
                else
                    bPos += pixels;
            }
        }
        catch (Exception e) {
            buffer = null;
        }
        return buffer;
    }

    private static void setFlag(int flagIndex, boolean isBool, int byteValue)
    {
        // The first write wins and later calls for the same index are ignored. A boolean flag
        // stores 255 in flagBytes.
        if (!loadedFlags[flagIndex]) {
            loadedFlags[flagIndex] = true;
            explored[flagIndex] = isBool;
            if (!isBool)
                flagBytes[flagIndex] = (byte)byteValue;
            else
                flagBytes[flagIndex] = (byte)255;
        }
    }
    
    private static void addSlot(int flagIndex, AnimPlayer animPlayer)
    {
        // The four-slot row is allocated on first use, and blocked records that it exists.
        if (!blocked[flagIndex]) {
            rendererGrid[flagIndex] = new AnimPlayer[4];
            blocked[flagIndex] = true;
        }

        int i;
        // Finds the first free slot; a fifth player for the same index throws
        // ArrayIndexOutOfBoundsException.
        for (i = 0; i < 4 && rendererGrid[flagIndex][i] != null; i++) {
        }

        rendererGrid[flagIndex][i] = animPlayer;
    }
}
