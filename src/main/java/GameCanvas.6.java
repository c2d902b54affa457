import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布。
 * 本部分负责位图字体的文字排版与绘制、赛道各段的透视投影与路面绘制，
 * 以及每帧对象更新、排名计算和摄像机位置更新。
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics screenGraphics;
    public static Graphics offscreenGraphics;
    public static long lastTickTime;
    public static int statusValue = 0;
    public static int selection;
    public static boolean inIntro;
    public static int itemCount;
    public static int auxY;
    public static int auxZ;
    public static byte stage;
    public static boolean flag;
    public static short tableValue;
    public static short[] shortTable;
    public static Sprite glyphFont;
    public static boolean raisedView;
    public static short[][] glyphIndex;
    public static short[][] collisionData;
    public static int mapWidth;
    public static int altitudeBase;
    public static int horizonY2;
    public static int horizonY;
    public static int jumpHeight;
    public static int currentSlot;
    public static int playerX;
    public static int playerY;
    public static int playerVx;
    public static int playerVy;
    public static int finishLine;
    public static int clipMin;
    public static int clipMax;
    public static int carY;
    public static int cloudX;
    public static int cloudY;
    public static int carOffsetX;

    /**
     * 路面图片组，按赛道段序号的奇偶选取，组内按宽度排列。
     */
    public static Image[][] imageGrid;
    public static int maxSpriteWidth;
    public static int minSpriteWidth;
    public static int exitX;
    public static int exitY;
    public static byte difficulty2;
    public static byte[] entryTimers;
    public static int musicPos;
    public static byte[] mapDataB;
    public static byte[] mapDataC;
    public static byte[] levelFlags;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int[] objX;
    public static int[] objY;
    public static int[] hitBoxes;
    public static int[] animFrames;
    public static int[] animTimes;
    public static int[] deltaY;
    public static int[] deltaZ;
    public static int[] segmentTopY;
    public static short[] objWidths;
    public static int drawLimitY;
    public static int[] labelX;
    public static int[] labelY;
    public static int[] labelW;
    public static int[] labelH;
    public static int[] bottomY;
    public static int[] labelAlpha;
    public static Animation player;
    public static Animation[] bodies;
    public static boolean endFlag;
    public static Animation enemy;
    public static Animation ambientSky;
    public static Animation[] cloudHandlers;
    public static Animation finishSpriteSet;
    public static Animation[] bridgeHandlers;
    public static byte bodyTotal;
    public static byte activeIndex;
    public static boolean paused2;
    public static int heatLimit;
    public static int fullCircle = 205887;
    /**
     * Scratch space for writeNumberField, valid only until the next call.
     */
    public static final byte[] keyBuffer = new byte[10];

    private static void writeNumberField(int n, int font, int start, int end, int flag, int count) {
        int i;
        // 数字右对齐写入，高位不足处补空格，末尾留出 count 个字符给单位
        for (i = 0; i < keyBuffer.length - count; i++) {
            if (n > 0) {
                keyBuffer[(keyBuffer.length - (i + 1)) - count] = (byte) ((n % 10) + 48);
            } else if (i == 0) {
                keyBuffer[(keyBuffer.length - (i + 1)) - count] = 48;
            } else {
                keyBuffer[(keyBuffer.length - (i + 1)) - count] = 32;
            }
            n /= 10;
        }
        // keyBuffer is shared, so any count other than 0, 2 or 4 leaves the unit cells as the
        // previous call wrote them.
        if (count == 2) {
            // " $"
            keyBuffer[keyBuffer.length - count] = 32;
            keyBuffer[(keyBuffer.length - count) + 1] = 36;
        } else if (count == 4) {
            if (inIntro) {
                // "KM/H"
                keyBuffer[keyBuffer.length - count] = 75;
                keyBuffer[(keyBuffer.length - count) + 1] = 77;
                keyBuffer[(keyBuffer.length - count) + 2] = 47;
                keyBuffer[(keyBuffer.length - count) + 3] = 72;
            } else {
                // " MPH"
                keyBuffer[keyBuffer.length - count] = 32;
                keyBuffer[(keyBuffer.length - count) + 1] = 77;
                keyBuffer[(keyBuffer.length - count) + 2] = 80;
                keyBuffer[(keyBuffer.length - count) + 3] = 72;
            }
        }
        drawTextLines(keyBuffer, font, start, end, flag);
    }

    /**
     * Breaks text into lines no wider than maxWidth and at most maxHeight / line height lines.
     * Returns the bytes with newlines inserted and no trailing newline. Spaces measure
     * charWidths[2] each; glyphs measure charWidths[0] plus the frame's anchorX.
     */
    private static byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
        short[] subFontWidths = glyphIndex[font];
        short[] charWidths = collisionData[font];
        int totalWidth = 0;
        int lineCount = 0;
        glyphFont.startSequence(0);
        int maxLines = maxHeight / charWidths[1];
        // One line is gathered here, so a line cannot exceed 256 bytes. The copy below stops at
        // the first zero, so text must hold no zero bytes.
        byte[] wordBuffer = new byte[256];
        // Leaves room for an extra newline per narrowest line. maxWidth must be at least
        // charWidths[1] - 1 and charWidths[1] above 1, or the division throws ArithmeticException.
        byte[] wrappedText = new byte[text.length + (text.length / (maxWidth / (charWidths[1] - 1)))];
        int bufferIndex = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int lineIndex = 0;
        for (int charIndex = 0; charIndex < text.length; charIndex++) {
            int spaceStart = charIndex;
            if (charIndex < text.length && text[spaceStart] == 32) {
                spaceWidth = 0;
                while (spaceStart < text.length && text[spaceStart] == 32) {
                    spaceWidth += charWidths[2];
                    spaceStart++;
                }
            }
            if (spaceStart < text.length && text[spaceStart] != 32 && text[spaceStart] != 10) {
                wordWidth = 0;
                wordStart = spaceStart;
                while (spaceStart < text.length && text[spaceStart] != 32 && text[spaceStart] != 10) {
                    if ((text[spaceStart] & 255) < subFontWidths.length) {
                        glyphFont.setFrameWithAnchor(subFontWidths[text[spaceStart] & 255]);
                        wordWidth += glyphFont.anchorX + charWidths[0];
                    }
                    spaceStart++;
                }
            }
            // 单词放得下时并入当前行缓冲
            if (wordWidth + spaceWidth + totalWidth <= maxWidth) {
                totalWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for (int i = charIndex; i < spaceStart; i++) {
                    wordBuffer[lineIndex] = text[i];
                    lineIndex++;
                }
                if (spaceStart < text.length) {
                    charIndex = spaceStart - 1;
                }
            }
            // 行满、文本结束或遇到换行时输出当前行
            if (wordWidth + spaceWidth + totalWidth > maxWidth || spaceStart == text.length || text[spaceStart] == 10) {
                if (lineIndex != 0) {
                    for (int bufIdx = 0; wordBuffer[bufIdx] != 0; bufIdx++) {
                        wrappedText[bufferIndex++] = wordBuffer[bufIdx];
                    }
                    for (int i = 0; i < 256; i++) {
                        wordBuffer[i] = 0;
                    }
                    // An overflowing word restarts the next line at wordStart, since the loop adds
                    // one, and the spaces before it are dropped. Otherwise scanning resumes past
                    // the newline or at the end.
                    charIndex = (wordWidth + spaceWidth) + totalWidth > maxWidth ? wordStart - 1 : spaceStart;
                    wordWidth = 0;
                    spaceWidth = 0;
                    lineIndex = 0;
                } else {
                    charIndex = spaceStart;
                }
                if (charIndex != text.length) {
                    wrappedText[bufferIndex++] = 10;
                }
                totalWidth = 0;
                // Text beyond maxLines is dropped.
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }
        byte[] finalText = new byte[bufferIndex];
        System.arraycopy(wrappedText, 0, finalText, 0, bufferIndex);
        return finalText;
    }

    private static void drawText(String str, int font, int dstX, int dstY, int anchor) {
        byte[] text = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // The cast keeps only the low 8 bits of each char.
            text[i] = (byte) str.charAt(i);
        }
        drawTextLines(text, font, dstX, dstY, anchor);
    }

    /**
     * Draws byte text with glyphFont. Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM,
     * 2 VCENTER; anything else draws from the top-left.
     */
    private static void drawTextLines(byte[] text, int font, int dstX, int dstY, int anchor) {
        short[] subFontWidths = glyphIndex[font];
        short[] charWidths = collisionData[font];
        int fontHeight = charWidths[1];
        int totalWidth = 0;
        int startX = dstX;
        int startY = dstY;
        glyphFont.startSequence(0);
        // This pass measures only the first line's width but the full height, adding one line
        // height per newline. Later lines are measured again at each newline so every line aligns
        // on its own.
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 255;
            if (ch < subFontWidths.length) {
                if (ch == 10) {
                    fontHeight += charWidths[1];
                } else if (fontHeight == charWidths[1]) {
                    if (ch == 32 || subFontWidths[ch] < 0) {
                        totalWidth += charWidths[2];
                    } else {
                        glyphFont.setFrameWithAnchor(subFontWidths[ch]);
                        totalWidth += charWidths[0] + glyphFont.anchorX;
                    }
                }
            }
        }
        if ((anchor & 8) != 0) {
                // Subtracting width - 1 puts the last pixel of the line on dstX.
                startX -= totalWidth - 1;
        } else if ((anchor & 1) != 0) {
                startX -= totalWidth >> 1;
        }
        if ((anchor & 32) != 0) {
            startY -= fontHeight;
        } else if ((anchor & 2) != 0) {
            startY -= fontHeight >> 1;
        }
        for (int i2 = 0; i2 < text.length; i2++) {
            int ch = text[i2] & 255;
            if (ch >= subFontWidths.length) {
                ch = 32;
            }
            if (ch == 10) {
                startX = dstX;
                int lineWidth = 0;
                for (int j = i2 + 1; j < text.length; j++) {
                    int nextCh = text[j] & 255;
                    if (nextCh == 10) {
                        break;
                    }
                    if (nextCh == 32 || subFontWidths[nextCh] < 0) {
                        lineWidth += charWidths[2];
                    } else {
                        glyphFont.setFrameWithAnchor(subFontWidths[nextCh]);
                        lineWidth += charWidths[0] + glyphFont.anchorX;
                    }
                }
                if ((anchor & 8) != 0) {
                    startX -= lineWidth - 1;
                } else if ((anchor & 1) != 0) {
                    startX -= lineWidth >> 1;
                }
                startY += charWidths[1];
            } else if (subFontWidths[ch] < 0) {
                startX += charWidths[2];
            } else {
                glyphFont.setFrameWithAnchor(subFontWidths[ch]);
                glyphFont.draw(startX, startY);
                startX += charWidths[0] + glyphFont.anchorX;
            }
        }
    }

    private static Image createTextImage(String str, int font, int anchor) {
        byte[] text = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            text[i] = (byte) str.charAt(i);
        }
        return renderTextImage(text, font, anchor);
    }

    /**
     * Returns an image as wide as the widest line and as tall as all lines, each plus 1 px, with a
     * transparent background. Returns null when nothing measures wider than zero, e.g. empty text
     * or only newlines.
     */
    private static Image renderTextImage(byte[] text, int font, int anchor) {
        short[] subFontWidths = glyphIndex[font];
        short[] charWidths = collisionData[font];
        int fontHeight = charWidths[1];
        int currentWidth = 0;
        int fontWidth = 0;
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 255;
            if (ch < subFontWidths.length) {
                if (ch == 10) {
                    fontHeight += charWidths[1];
                    if (currentWidth > fontWidth) {
                        fontWidth = currentWidth;
                    }
                    currentWidth = 0;
                } else if (ch == 32 || subFontWidths[ch] < 0) {
                    currentWidth += charWidths[2];
                } else {
                    glyphFont.setFrameWithAnchor(subFontWidths[ch]);
                    currentWidth += charWidths[0] + glyphFont.anchorX;
                }
            }
        }
        if (currentWidth > fontWidth) {
            fontWidth = currentWidth;
        }
        if (fontWidth <= 0) {
            return null;
        }
        int fontWidth2 = fontWidth + 1;
        int fontHeight2 = fontHeight + 1;
        // These offsets place the anchor point inside the image, so the alignment shift in
        // drawTextLines lands the text within it.
        int xOffset = 0;
        int yOffset = 0;
        if ((anchor & 8) != 0) {
            xOffset = fontWidth2;
        } else if ((anchor & 1) != 0) {
            xOffset = fontWidth2 >> 1;
        }
        if ((anchor & 32) != 0) {
            yOffset = fontHeight2;
        } else if ((anchor & 2) != 0) {
            yOffset = fontHeight2 >> 1;
        }
        // screenGraphics points at the image so fillClippedRect and drawTextLines draw into it. It
        // is restored only when the method returns normally.
        Graphics savedGraphics = screenGraphics;
        Image textImage = Image.createImage(fontWidth2, fontHeight2);
        int[] pixels = new int[fontWidth2 * fontHeight2];
        screenGraphics = textImage.getGraphics();
        screenGraphics.setColor(16711935);
        fillClippedRect(0, 0, fontWidth2, fontHeight2);
        drawTextLines(text, font, xOffset, yOffset, anchor);
        textImage.getRGB(pixels, 0, fontWidth2, 0, 0, fontWidth2, fontHeight2);
        // 将品红底色替换为全透明像素
        int bgColor = screenGraphics.getDisplayColor(16711935);
        for (int i2 = 0; i2 < fontWidth2 * fontHeight2; i2++) {
            if ((pixels[i2] & 16777215) == bgColor) {
                // 0x00FFFFFF has zero alpha, and createRGBImage with alpha processing treats it as
                // fully transparent.
                pixels[i2] = 16777215;
            }
        }
        screenGraphics = savedGraphics;
        return Image.createRGBImage(pixels, fontWidth2, fontHeight2, true);
    }

    /**
     * 从当前赛道段起向前计算 20 段的三维位置、方向增量及两端的屏幕投影。
     */
    private static void computeOrbitPoints() {
        int trackSegment = currentSlot;
        // playerX is the 0..999 position inside the segment, so only the part of the bend not yet
        // run is applied. Bend 40 at playerX 250 gives 30.
        int mapX = (mapDataB[trackSegment] * (1000 - playerX)) / 1000;
        int pitch = mapX + 360;
        if (flag) {
            pitch -= 40;
        }
        while (pitch < 0) {
            pitch += 1440;
        }
        while (pitch >= 1440) {
            pitch -= 1440;
        }
        // roll is taken per segment from mapDataC relative to the player's jumpHeight. pitch
        // instead accumulates bends.
        int roll = mapDataC[trackSegment] - jumpHeight;
        while (roll < 0) {
            roll += 1440;
        }
        while (roll >= 1440) {
            roll -= 1440;
        }
        int visualX = -playerY;
        int dx = -playerX;
        int dy = raisedView ? (-altitudeBase) + 100 : -altitudeBase;
        mapOffsetX = trackSegment;
        mapOffsetY = 0;
        for (int idx = 0; idx < 20; idx++) {
            objWidths[idx] = 0;
            // Angles wrap at 1440, and (angle << 12) / 1440 maps 0..1439 to 0..4095. The +360
            // offsets reach 1799, index 5117, so shortTable must hold at least 5118 entries.
            int directionX = ((shortTable[((pitch + 360) << 12) / 1440] * 2) * 1000) >> 12;
            int directionY = ((((shortTable[(pitch << 12) / 1440] * 2) * (shortTable[((roll + 360) << 12) / 1440] * 2)) >> 12) * 1000) >> 12;
            int directionZ = ((shortTable[(roll << 12) / 1440] * 2) * 1000) >> 12;
            int baseX = dx;
            int baseY = dx + directionY;
            int widthStart = exitY << 1;
            int widthEnd = exitY << 1;
            int baseZ = visualX - exitY;
            int topZ = baseZ + directionX;
            int topDy = dy;
            int baseDy = dy + directionZ;
            // A segment whose far end is not beyond finishLine is left unprojected, and its label
            // arrays keep earlier values.
            if (baseY >= finishLine) {
                // 近端在裁剪面之前时，插值到裁剪面上
                if (baseX < finishLine) {
                    baseZ += ((topZ - baseZ) * (finishLine - baseX)) / (baseY - baseX);
                    topDy += ((baseDy - topDy) * (finishLine - baseX)) / (baseY - baseX);
                    baseX = finishLine;
                }
                // scale is mapWidth / depth in 16.16. Screen x is centred on 104, and y is
                // measured upward from carY.
                int scale = (mapWidth << 16) / baseX;
                int perspectiveDy = carY - ((topDy * scale) >> 16);
                int perspectiveZ = 104 + ((baseZ * scale) >> 16);
                int perspectiveW = (widthStart * scale) >> 16;
                int scale2 = (mapWidth << 16) / baseY;
                int perspectiveDy2 = carY - ((baseDy * scale2) >> 16);
                int perspectiveZ2 = 104 + ((topZ * scale2) >> 16);
                int perspectiveW2 = (widthEnd * scale2) >> 16;
                // Two-row mode rounds rows up to even, e.g. 5 becomes 6, so row stepping in
                // drawOrbitTrail stays aligned.
                if (exitX == 2) {
                    perspectiveDy = (perspectiveDy + 1) & -2;
                    perspectiveDy2 = (perspectiveDy2 + 1) & -2;
                }
                labelX[idx] = perspectiveZ;
                labelY[idx] = perspectiveDy;
                labelW[idx] = perspectiveW;
                labelH[idx] = perspectiveZ2;
                bottomY[idx] = perspectiveDy2;
                labelAlpha[idx] = perspectiveW2;
            }
            // drawOrbitTrail reads these per-row starts and directions. hitBoxes plus deltaY is
            // the far depth it tests.
            objX[idx] = trackSegment;
            objY[idx] = visualX;
            hitBoxes[idx] = dx;
            animFrames[idx] = dy;
            animTimes[idx] = directionX;
            deltaY[idx] = directionY;
            deltaZ[idx] = directionZ;
            mapOffsetY++;
            trackSegment++;
            if (trackSegment >= musicPos) {
                trackSegment = 0;
            }
            visualX += directionX;
            dx += directionY;
            dy += directionZ;
            // The bend of the segment just entered is added after trackSegment wraps at musicPos.
            pitch += mapDataB[trackSegment];
            roll = mapDataC[trackSegment] - jumpHeight;
            while (pitch < 0) {
                pitch += 1440;
            }
            while (pitch >= 1440) {
                pitch -= 1440;
            }
            while (roll < 0) {
                roll += 1440;
            }
            while (roll >= 1440) {
                roll -= 1440;
            }
        }
    }

    /**
     * 按赛道段由近及远绘制路面贴图。
     * 每段在两端的投影之间逐行插值横向位置与宽度，按宽度选取缩放好的图片绘制。
     */
    private static void drawOrbitTrail() {
        int segmentIndex = currentSlot;
        drawLimitY = 180;
        int previousY = 180;
        screenGraphics.setColor(16711680);
        resetClip();
        for (int row = 0; row < 20; row++) {
            int farDepth = hitBoxes[row] + deltaY[row];
            // Must match the test in computeOrbitPoints. Rows whose far end lies before finishLine
            // keep stale projection values and are skipped here. segmentIndex still advances, so
            // it stays equal to currentSlot + row modulo musicPos, the same as objX.
            if (farDepth < finishLine) {
                segmentIndex++;
                if (segmentIndex >= musicPos) {
                    segmentIndex = 0;
                }
            } else {
                segmentTopY[row] = previousY;
                int x = labelX[row];
                int y1 = labelY[row];
                int w = labelW[row];
                int h = labelH[row];
                int nextY = bottomY[row];
                int wAdj = labelAlpha[row];
                if (y1 >= clipMin && nextY <= clipMax) {
                    // A near end above its far end on screen means the segment is hidden behind a
                    // crest. It is not painted and only moves previousY.
                    if (y1 < nextY) {
                        if (y1 < previousY) {
                            previousY = y1 + 1;
                        }
                        segmentTopY[row] = previousY;
                    } else if (y1 >= nextY) {
                        int y = y1;
                        // drawLimitY holds the highest row already painted by nearer segments.
                        // Starting below it keeps farther road from painting over nearer road.
                        if (y1 >= drawLimitY) {
                            y = drawLimitY - exitX;
                        }
                        if (y >= clipMax) {
                            y = clipMax - exitX;
                        }
                        if (nextY < clipMin) {
                            nextY = clipMin;
                        }
                        if (y >= nextY) {
                            // Rows run upward from the near end, so nextY - y1 - 1 is at most -1
                            // and never zero. The 16.16 steps are subtracted per row to move
                            // toward the far end. Near x 80, far x 90, y1 150 and nextY 120 give
                            // xStep of about -0.32 px, so x reaches about 90 at the far row.
                            int xStep = ((h - x) << 16) / (nextY - y1 - 1);
                            int wStep = ((wAdj - w) << 16) / (nextY - y1 - 1);
                            int fracX = (x << 16) + (y - y1) * xStep;
                            int fracW = (w << 16) + (y - y1) * wStep;
                            // In two-row mode each step covers two rows, matching the even rows
                            // produced in computeOrbitPoints.
                            if (exitX == 2) {
                                xStep <<= 1;
                                wStep <<= 1;
                            }
                            // Only the 12 nearest rows get images. Farther visible rows just raise
                            // drawLimitY.
                            if (row < 12) {
                                Image[] images = imageGrid[segmentIndex & 1];
                                while (y >= nextY) {
                                    int spriteW = fracW >> 16;
                                    if (spriteW >= minSpriteWidth && spriteW <= maxSpriteWidth) {
                                        // Images are spaced every 2 px of width from
                                        // minSpriteWidth, so width 27 with minSpriteWidth 20 picks
                                        // index 3. Each set needs at least (maxSpriteWidth -
                                        // minSpriteWidth) / 2 + 1 entries.
                                        int imgIndex = (spriteW - minSpriteWidth) / 2;
                                        int imgW = images[imgIndex].getWidth();
                                        int wOverall = imgW - spriteW;
                                        // The image is wider than the projected road. Half the
                                        // excess centres it, and the rest shifts it in proportion
                                        // to playerY over the full road width exitY * 2.
                                        int drawX = ((fracX >> 16) - (wOverall >> 1)) - ((wOverall * playerY) / (exitY << 1));
                                        // Flag 16 draws only the middle half of the image, exitX
                                        // rows tall, anchored top-left (20).
                                        if ((levelFlags[segmentIndex] & 16) != 0) {
                                            drawClippedRegion(images[imgIndex], imgW >> 2, 0, imgW >> 1, exitX, 0, drawX + (imgW >> 2), y, 20);
                                        } else {
                                            drawImage(images[imgIndex], drawX, y, 20);
                                        }
                                    }
                                    y -= exitX;
                                    fracX -= xStep;
                                    fracW -= wStep;
                                }
                                drawLimitY = y + exitX;
                            } else {
                                drawLimitY = nextY;
                            }
                        }
                    }
                }
                segmentIndex++;
                if (segmentIndex >= musicPos) {
                    segmentIndex = 0;
                }
            }
        }
        resetClip();
    }

    /**
     * 推进一帧：更新各对象，计算车辆排名，并更新摄像机位置与背景滚动。
     */
    private static void advanceTime(int frameDelta) {
        for (int i = 0; i < difficulty2; i++) {
            // Only positive timers count down, and a large frameDelta can take one below zero.
            if (entryTimers[i] > 0) {
                entryTimers[i] -= frameDelta;
            }
        }
        for (int i = 0; i < bodies.length; i++) {
            bodies[i].age(frameDelta);
        }
        player.update(frameDelta);
        for (int i = 0; i < cloudHandlers.length; i++) {
            cloudHandlers[i].updateCloud(frameDelta);
        }
        enemy.updateTimers(frameDelta);
        ambientSky.updateSky(frameDelta);
        // State 9 stops all chasing. The player's own step is gated separately by paused2 and
        // stage.
        boolean isPlayerDead = player.state == 9;
        if (!isPlayerDead) {
            for (int i = 0; i < bridgeHandlers.length; i++) {
                if (bridgeHandlers[i].active) {
                    bridgeHandlers[i].chase(player);
                }
            }
        }
        if (!isPlayerDead) {
            for (int i = 0; i < cloudHandlers.length; i++) {
                // Handlers run only when their lane is less than three ahead of the player, and
                // any behind always qualify. remainingTime is checked again because tickTimers may
                // use it up.
                if (cloudHandlers[i].active && cloudHandlers[i].lane - player.lane < 3) {
                    if (cloudHandlers[i].remainingTime() > 0) {
                        cloudHandlers[i].tickTimers(frameDelta);
                    }
                    if (cloudHandlers[i].remainingTime() > 0) {
                        cloudHandlers[i].chase(player);
                    }
                    cloudHandlers[i].step(frameDelta);
                }
            }
        }
        if (!isPlayerDead) {
            for (int i = 0; i < bodies.length; i++) {
                if (bodies[i].active) {
                    bodies[i].chase(player);
                    bodies[i].step(frameDelta);
                }
            }
        }
        if (!paused2) {
            finishSpriteSet.updateFinish(frameDelta);
        }
        if (!paused2 && stage <= heatLimit) {
            player.tickTimers(frameDelta);
            player.step(frameDelta);
        }
        boolean isPlayerDeadAfterUpdate = player.state == 9;
        if (!isPlayerDeadAfterUpdate && enemy.active) {
            if (enemy.remainingTime() > 0) {
                enemy.tickTimers(frameDelta);
            }
            if (enemy.remainingTime() > 0) {
                enemy.chase(player);
            }
            enemy.step(frameDelta);
        }
        if (stage <= heatLimit) {
            int idx = 0;
            int activeCars = 0;
            int idleCars = 0;
            // Racing cars (slot 4 above 0) get consecutive ranks in slot 6 in array order, and
            // others get -1. Cars already at -2 keep it and count as idle.
            for (int i = 0; i < bodyTotal; i++) {
                if (Animation.carState[i][4] > 0) {
                    activeCars++;
                    if (Animation.carState[i][6] == -2) {
                        idleCars++;
                    } else {
                        Animation.carState[i][6] = idx;
                        idx++;
                    }
                } else {
                    Animation.carState[i][6] = -1;
                }
            }
            activeIndex = -1;
            // Only the first two cloudHandlers are checked. Those with time left and a negative
            // delay put the lowest rank into activeIndex, then their own rank moves one down.
            for (int i = 0; i < 2; i++) {
                int ci;
                if (cloudHandlers[i].active && (ci = cloudHandlers[i].carIndex) >= 0 && cloudHandlers[i].remainingTime() > 0 && cloudHandlers[i].getDelay() < 0) {
                    int rank = Animation.carState[ci][6];
                    if (activeIndex == -1 || activeIndex > rank) {
                        activeIndex = (byte) rank;
                    }
                    int[] iArr = Animation.carState[ci];
                    iArr[6] = iArr[6] + 1;
                }
            }
            // With no such handler, activeIndex is 0 if no ranked racing car exists. Otherwise it
            // is one past the highest rank held by a handler with time left, or the count of
            // ranked cars.
            if (activeIndex == -1) {
                int firstNormal = 0;
                while (firstNormal < bodyTotal && (Animation.carState[firstNormal][6] < 0 || Animation.carState[firstNormal][4] <= 0)) {
                    firstNormal++;
                }
                if (firstNormal == bodyTotal) {
                    activeIndex = 0;
                } else {
                    int highestActive = -1;
                    for (int i = 0; i < 2; i++) {
                        int ci2;
                        if (cloudHandlers[i].active && (ci2 = cloudHandlers[i].carIndex) >= 0 && cloudHandlers[i].remainingTime() > 0) {
                            int rank = Animation.carState[ci2][6];
                            if (rank > highestActive) {
                                highestActive = rank;
                            }
                        }
                    }
                    if (highestActive == -1) {
                        activeIndex = (byte) (activeCars - idleCars);
                    } else {
                        activeIndex = (byte) (highestActive + 1);
                    }
                }
            }
            if (!enemy.active && (activeCars <= 0 || activeIndex == 0)) {
                endFlag = true;
            }
        }
        updateShake(frameDelta);
        clipMin = 34;
        clipMax = 180;
        carY = 116 + (carOffsetX >> 1);
        horizonY2 = 640;
        // The previous slot and fraction must be saved before currentSlot is overwritten, because
        // the scroll update below uses them.
        playerVx = currentSlot;
        playerVy = playerX;
        currentSlot = player.lane;
        // A negative result borrows one segment: posX 300 gives playerX 660 on the previous slot.
        // A single borrow is enough only while posX is at least -360.
        playerX = player.posX - horizonY2;
        if (playerX < 0) {
            playerX += 1000;
            currentSlot--;
            if (currentSlot < 0) {
                currentSlot += musicPos;
            }
        }
        playerY = player.posY;
        int prevSlot = currentSlot - 1;
        if (prevSlot < 0) {
            prevSlot += musicPos;
        }
        int slopeY = mapDataC[currentSlot] - mapDataC[prevSlot];
        // Height is interpolated between the previous and current slot: 20 and 60 at playerX 250
        // give 30.
        jumpHeight = ((slopeY * playerX) / 1000) + mapDataC[prevSlot];
        cloudY = 54 + (carOffsetX << 1) + ((computeSin((jumpHeight * fullCircle) / 720) * 128) >> 16);
        // Scroll adds bend times distance run. On a slot change it adds the rest of the old slot
        // plus the part of the new one, which covers at most one boundary per frame.
        if (playerVx == currentSlot) {
            horizonY -= ((mapDataB[playerVx] * 16) * (playerX - playerVy)) / 1000;
        } else {
            horizonY -= ((mapDataB[playerVx] * 16) * (1000 - playerVy)) / 1000;
            horizonY -= ((mapDataB[currentSlot] * 16) * playerX) / 1000;
        }
        while (horizonY < 0) {
            horizonY += 5760;
        }
        // horizonY ends in 0..5760 inclusive. cloudX scales it to 0..208, so 2880 gives 104.
        while (horizonY > 5760) {
            horizonY -= 5760;
        }
        cloudX = (208 * horizonY) / 5760;
        while (cloudX < 0) {
            cloudX += 208;
        }
        while (cloudX > 208) {
            cloudX -= 208;
        }
    }
}
