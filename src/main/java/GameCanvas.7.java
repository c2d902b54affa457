import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static int blinkTimer;
    public static int phase = 0;
    public static int angle;
    public static int bonusTimer;
    public static String statusText;

    public static int[] pixelBuffer;
    public static int[][] frameWidths;
    public static int[][] frameHeights;
    public static int[][] frameOffsetX;
    public static int[][] frameOffsetY;
    public static int[][][] framePixels;

    public static int bulletCount;

    public static int horizonY2;
    public static int carY;

    public static int fogColor;
    public static int fogStart;
    public static int exitY;

    public static byte[] compressedData;
    public static short[][][] levelData;

    public static int[] costs;
    public static int[] frameCounts;
    public static byte[] compressed;
    public static short[] itemOffsets;
    public static short[] segmentFlags;
    public static int columnCount;
    public static int[] objX;
    public static int[] objY;
    public static int[] hitBoxes;
    public static int[] animFrames;
    public static int[] deltaX;
    public static int[] deltaY;
    public static int[] deltaZ;
    public static int[] angles;
    public static short[] columnFill;
    public static short[][] mapGrid;
    public static int fps;
    public static int colorFadeA;
    public static int colorFadeB;
    public static int minFrames;
    public static int[] baseColors;
    public static short[] shapeX;
    public static short[] shapeY;
    public static int cursorIndex;
    public static int cursorMax;
    public static int menuOffset;
    public static int menuWidth;
    public static int grassColor;
    public static int buttonIndex;
    public static int buttonCount;
    public static int buttonPadding;
    public static int[] columnFlags;
    public static int[] columnLeft;
    public static int[] columnRight;
    public static int[] columnTop;
    public static int[] columnBottom;

    public static Animation player;
    public static Animation[] bodies;
    public static Animation enemy;
    public static Animation ambientSky;
    public static Animation[] cloudHandlers;
    public static Animation finishSpriteSet;

    public static Animation[] bridgeHandlers;
    public static int lastSegmentStep = 0;

    // Projects column boxes to screen coordinates; the fog level is kept in bits 8-15 of the flags.
    private static void projectSprites() {
        // Every flag is cleared first. Columns whose segment is not 4096 or 4097, or whose depth
        // is 100 or less, end with flags 0, and drawScene draws no box for them.
        for (int i = columnCount - 1; i >= 0; i--) {
            columnFlags[i] = 0;
            short flags = segmentFlags[objX[i]];

            if (flags == 4096 || flags == 4097) {
                int boxLeft = -1 * exitY + objY[i];
                int boxRight = exitY + objY[i];
                int boxBottom = 0 + animFrames[i];
                int boxTop = buttonPadding + animFrames[i];

                int z = hitBoxes[i];
                if (z > 100) {
                    columnFlags[i] = flags & 1;
                    // The low two bits become 1 for segment flags 4096 and 2 for 4097; drawScene
                    // draws a shoulder strip for 1 and a wall box for 2.
                    columnFlags[i] = columnFlags[i] + 1;

                    int fog = 0;
                    if (z >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 20000. For
                        // example, fogStart 10000 and z 15000 give 5000*255/10000 = 127.
                        fog = ((z - fogStart) * 255) / (20000 - fogStart);
                    }

                    columnFlags[i] |= (fog << 8);
                    // Perspective scale in 16.16 fixed point. For example, bulletCount 200 and z
                    // 1000 give 13107, so a world x of -500 maps to 104 + (-100) = 4.
                    int scale = (bulletCount << 16) / z;

                    columnLeft[i] = 104 + ((boxLeft * scale) >> 16);
                    columnRight[i] = 104 + ((boxRight * scale) >> 16);
                    // Screen y grows downward, so the lower world edge gives the larger value,
                    // which is stored in columnTop.
                    columnTop[i] = carY - ((boxBottom * scale) >> 16);
                    columnBottom[i] = carY - ((boxTop * scale) >> 16);
                }
            }
        }
    }

    /**
     * Draws the visible columns far to near (highest index first), so nearer columns paint over
     * farther ones. Each column is clipped between horizonY2 and angles[k] while its geometry is
     * drawn.
     */
    private static void drawScene() {
        lastSegmentStep = (objY[3] - objY[0]) / 10;

        for (int k = columnCount - 1; k >= 0; k--) {
            resetClip();
            clipArea(0, horizonY2, 208, angles[k] - horizonY2);

            int segmentIndex = objX[k];
            // Segment 0 gets a two-row, eight-cell black and white checkerboard above the road.
            if (segmentIndex == 0 && hitBoxes[k] > 100) {
                int boxLeft = -1 * exitY + objY[k];
                int boxRight = exitY + objY[k];
                int boxBottom = 500 + animFrames[k];
                int boxTop = 800 + animFrames[k];

                int scale = (bulletCount << 16) / hitBoxes[k];

                int left = 104 + ((boxLeft * scale) >> 16);
                int right = 104 + ((boxRight * scale) >> 16);
                int top = carY - ((boxTop * scale) >> 16);
                int bottom = carY - ((boxBottom * scale) >> 16);

                for (int dy = 0; dy < 2; dy++) {
                    // Starting the colour at dy & 1 shifts the second row by one cell, so the
                    // cells alternate in both directions.
                    int triangleType = dy & 1;

                    for (int dx = 0; dx < 8; dx++) {
                        if (triangleType == 0)
                            screenGraphics.setColor(0);
                        else
                            screenGraphics.setColor(16777215);

                        // Cell width is one eighth of the span and cell height is one half. The
                        // shifts truncate, so a pixel or two can stay unpainted at the right and
                        // bottom edges.
                        fillClippedRect(((right - left) * dx >> 3) + left, ((bottom - top) * dy >> 1) + top, right - left >> 3, bottom - top >> 1);

                        triangleType++;
                        triangleType &= 1;
                    }
                }
            }

            boolean drawn = false;
            boolean batchMode = (segmentFlags[segmentIndex] & 61440) == 20480 || ((columnFlags[k] & 3) != 0 && (objX[k] & 1) == 1);

            // Shape lists are drawn only for batch-mode columns with index 1 to 14. Every other
            // column goes straight to the structures below.
            if (!batchMode || k == 0 || k >= 15) {
                drawn = true;
            }

            if (!drawn) {
                short flags = segmentFlags[segmentIndex];
                boolean isFlipped = ((flags & 2048) != 0);
                int tunnelType = flags & 2047;

                // A column that carries a wall or shoulder box always uses shape list 0 instead of
                // its segment's own list.
                if ((columnFlags[k] & 3) != 0) {
                    tunnelType = 0;
                }

                int fog = 0;
                if (hitBoxes[k] >= fogStart) {
                    fog = ((hitBoxes[k] - fogStart) * 255) / (20000 - fogStart);
                }

                int fillColor = 0;

                if (hitBoxes[k] > 100) {
                    // Shapes run in list order. A colour command (type 0) stays in force for the
                    // shapes after it, and the colour starts as black.
                    for (int d = 0; d < compressedData[tunnelType]; d++) {
                        short[] shapeDef = levelData[tunnelType][d];

                        if (shapeDef[0] == 0) {
                            // Components 1, 2 and 3 are red, green and blue. For example, 255, 128
                            // and 0 give 0xFF8000.
                            fillColor = shapeDef[3] + (shapeDef[2] << 8) + (shapeDef[1] << 16);

                            if (fog != 0)
                                fillColor = blendColor(fogColor, fillColor, fog);

                        } else if (shapeDef[0] == 1) {
                            // Type 1 is a rectangle with x at index 1, y at 2, width at 3 and
                            // height at 4. When flipped, it is mirrored about the column centre,
                            // so its left edge becomes -x - width.
                            int boxLeft, boxRight;

                            if (isFlipped) {
                                boxLeft = -shapeDef[1] - shapeDef[3] + objY[k];
                                boxRight = -shapeDef[1] + objY[k];
                            } else {
                                boxLeft = shapeDef[1] + objY[k];
                                boxRight = shapeDef[1] + shapeDef[3] + objY[k];
                            }

                            int boxBottom = shapeDef[2] + animFrames[k];
                            int boxTop = shapeDef[2] + shapeDef[4] + animFrames[k];

                            if (hitBoxes[k] != 0) {
                                int scale = (bulletCount << 16) / hitBoxes[k];

                                int left, right, bottom, top;
                                left = 104 + ((boxLeft * scale) >> 16);
                                right = 104 + ((boxRight * scale) >> 16);
                                top = carY - ((boxBottom * scale) >> 16);
                                bottom = carY - ((boxTop * scale) >> 16);

                                screenGraphics.setColor(fillColor);
                                fillClippedRect(left, bottom, right - left, top - bottom);
                            }
                        } else if (shapeDef[0] == 2) {
                            int targetZ1, targetZ2, targetZ3;
                            int idx1 = k, idx2 = k, idx3 = k;

                            short val1 = shapeDef[2];
                            short val2 = shapeDef[4];
                            short val3 = shapeDef[6];

                            // The top two bits select the column offset of each vertex.
                            targetZ1 = val1 >> 14;
                            if (targetZ1 >= 0) idx1 = k + targetZ1;
                            else idx1 = k + (4 + targetZ1);

                            // The short is sign-extended before the shift, so the selector is -2
                            // to 1 and maps to a column offset of +2, +3, +0 or +1. For example,
                            // 0xC064 selects k + 3 and leaves y = 100. The mask keeps 13 bits, so
                            // bit 13 is ignored.
                            val1 &= 0x1FFF;

                            targetZ2 = val2 >> 14;
                            if (targetZ2 >= 0) idx2 = k + targetZ2;
                            else idx2 = k + (4 + targetZ2);

                            val2 &= 0x1FFF;

                            targetZ3 = val3 >> 14;
                            if (targetZ3 >= 0) idx3 = k + targetZ3;
                            else idx3 = k + (4 + targetZ3);

                            val3 &= 0x1FFF;

                            int boxLeft1, boxLeft2, boxLeft3;

                            if (isFlipped) {
                                boxLeft1 = -shapeDef[1] + objY[idx1];
                                boxLeft2 = -shapeDef[3] + objY[idx2];
                                boxLeft3 = -shapeDef[5] + objY[idx3];
                            } else {
                                boxLeft1 = shapeDef[1] + objY[idx1];
                                boxLeft2 = shapeDef[3] + objY[idx2];
                                boxLeft3 = shapeDef[5] + objY[idx3];
                            }

                            // A zero depth at any vertex skips the triangle, because it would
                            // divide by zero.
                            if (hitBoxes[idx2] != 0 && hitBoxes[idx1] != 0 && hitBoxes[idx3] != 0) {
                                int scale1 = (bulletCount << 16) / hitBoxes[idx1];
                                int scale2 = (bulletCount << 16) / hitBoxes[idx2];
                                int scale3 = (bulletCount << 16) / hitBoxes[idx3];

                                int sx1 = 104 + ((boxLeft1 * scale1) >> 16);
                                int sx2 = 104 + ((boxLeft2 * scale2) >> 16);
                                int sx3 = 104 + ((boxLeft3 * scale3) >> 16);

                                int sy1 = carY - (((val1 + animFrames[idx1]) * scale1) >> 16);
                                int sy2 = carY - (((val2 + animFrames[idx2]) * scale2) >> 16);
                                int sy3 = carY - (((val3 + animFrames[idx3]) * scale3) >> 16);

                                screenGraphics.setColor(fillColor);
                                fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                            }
                        } else if (shapeDef[0] == 3) {
                            // Type 3 is a line. Setting bit 15 of a y value takes that end from
                            // column k + 1.
                            int targetA = k, targetB = k;
                            int valA = shapeDef[2];
                            int valB = shapeDef[4];

                            if ((valA & 32768) != 0) {
                                targetA = k + 1;
                                // The value is negative once bit 15 is set, so adding 32768 clears
                                // the flag. For example, (short)0x8064 = -32668 becomes 100.
                                valA = valA - -32768;
                            }
                            if ((valB & 32768) != 0) {
                                targetB = k + 1;
                                valB = valB - -32768;
                            }

                            int boxLeft1, boxLeft2;

                            if (isFlipped) {
                                boxLeft1 = -shapeDef[1] + objY[targetA];
                                boxLeft2 = -shapeDef[3] + objY[targetB];
                            } else {
                                boxLeft1 = shapeDef[1] + objY[targetA];
                                boxLeft2 = shapeDef[3] + objY[targetB];
                            }

                            if (hitBoxes[targetA] != 0 && hitBoxes[targetB] != 0) {
                                int scale1 = (bulletCount << 16) / hitBoxes[targetA];
                                int scale2 = (bulletCount << 16) / hitBoxes[targetB];

                                int sx1 = 104 + ((boxLeft1 * scale1) >> 16);
                                int sx2 = 104 + ((boxLeft2 * scale2) >> 16);

                                int sy1 = carY - (((valA + animFrames[targetA]) * scale1) >> 16);
                                int sy2 = carY - (((valB + animFrames[targetB]) * scale2) >> 16);

                                screenGraphics.setColor(fillColor);
                                screenGraphics.drawLine(sx1, sy1, sx2, sy2);
                            }
                        } else if (shapeDef[0] == 4) {
                            // Type 4 fills side walls between column k and k + 1. Bit 0 selects
                            // the right side and bit 1 the left side, and index 2 gives the offset
                            // from the column centre.
                            int rawSide = shapeDef[1];

                            short valTop = shapeDef[2];

                            // Mirroring swaps the two side bits, so flipped segments keep their
                            // walls on the mirrored side.
                            if (isFlipped) {
                                int b0 = rawSide & 1;
                                int b1 = (rawSide & 2) >> 1;
                                rawSide = b0 << 1 | b1;
                            }

                            if (hitBoxes[k] == 0 || hitBoxes[k + 1] == 0) {
                                // skip
                            } else {
                                int scale1 = (bulletCount << 16) / hitBoxes[k];
                                int scale2 = (bulletCount << 16) / hitBoxes[k + 1];

                                int sy1 = carY - ((animFrames[k] * scale1) >> 16);
                                int sy2 = carY - ((animFrames[k + 1] * scale2) >> 16);
                                screenGraphics.setColor(fillColor);

                                if ((rawSide & 1) != 0) {
                                    int sx1 = 104 + (((valTop + objY[k]) * scale1) >> 16);
                                    int sx2 = 104 + (((valTop + objY[k + 1]) * scale2) >> 16);
                                    int _x2, _y2;
                                    if (sx1 > sx2) {
                                        _x2 = sx1;
                                        _y2 = sy2;
                                    } else {
                                        _x2 = sx2;
                                        _y2 = sy1;
                                    }
                                    // The triangle fills the slanted edge between the two columns.
                                    // The rectangle then extends the wall from the outer edge to
                                    // the right screen edge at 208.
                                    fillTriangle(sx2, sy2, _x2, _y2, sx1, sy1);
                                    fillClippedRect(_x2, sy2, 208 - _x2, sy1 - sy2);
                                }

                                if ((rawSide & 2) != 0) {
                                    int sx2 = 104 + (((-valTop + objY[k]) * scale1) >> 16);
                                    int sx1 = 104 + (((-valTop + objY[k + 1]) * scale2) >> 16);
                                    int _x2, _y2;
                                    if (sx2 < sx1) {
                                        _x2 = sx2;
                                        _y2 = sy2;
                                    } else {
                                        _x2 = sx1;
                                        _y2 = sy1;
                                    }
                                    fillTriangle(sx1, sy2, _x2, _y2, sx2, sy1);
                                    // The mirror of the right wall: this fills from the left
                                    // screen edge to the inner edge.
                                    fillClippedRect(0, sy2, _x2 - 0, sy1 - sy2);
                                }
                            }
                        }
                    }
                }
            }

            int tunnel = objX[k];
            short tunnelFlags = segmentFlags[tunnel];
            // Segment type sits in the top nibble (0xF000), the mirror flag in bit 11 (2048), and
            // an index in the low 11 bits. Type 0x2000 is an extruded block.
            if ((tunnelFlags & 61440) == 8192) {
                int lengthIdx = tunnelFlags & 2047;
                // The block's near edge sits exitY + fps units from the column centre. Mirroring
                // negates both this offset and the block width.
                int drawLength = exitY + fps;

                int valX = shapeX[lengthIdx];
                if ((tunnelFlags & 2048) != 0) {
                    drawLength *= -1;
                    valX *= -1;
                }

                int boxLeft = drawLength + objY[k];
                int boxRight = boxLeft + valX;
                int boxBottom = 0 + animFrames[k];
                int boxTop = shapeY[lengthIdx] + animFrames[k];

                int z = hitBoxes[k];
                int fog = 0;
                if (z >= fogStart) {
                    fog = ((z - fogStart) * 255) / (20000 - fogStart);
                }

                if (z > 100) {
                    int scale = (bulletCount << 16) / z;

                    int left1, right1, bottom1, top1;
                    left1 = 104 + ((boxLeft * scale) >> 16);
                    right1 = 104 + ((boxRight * scale) >> 16);
                    bottom1 = carY - ((boxBottom * scale) >> 16);
                    top1 = carY - ((boxTop * scale) >> 16);

                    // The second projection is the block's back face, offset by deltaX, deltaY and
                    // deltaZ. It gives the far end of the side face.
                    scale = (bulletCount << 16) / (z + deltaY[k]);

                    int left2, bottom2, top2;
                    left2 = 104 + (((boxLeft + deltaX[k]) * scale) >> 16);
                    bottom2 = carY - (((boxBottom + deltaZ[k]) * scale) >> 16);
                    top2 = carY - (((boxTop + deltaZ[k]) * scale) >> 16);

                    // With a positive width the side face lies left of the front face; a mirrored
                    // block draws it on the right instead. Either way the side is painted first,
                    // so the front face covers the seam.
                    if (left1 <= right1) {
                        // The side face is the base colour blended toward white by minFrames. The
                        // front face is blended toward black by colorFadeA.
                        int color1 = blendColor(baseColors[lengthIdx], 16777215, minFrames);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillTriangle(left2, top2, left1, top1, left1, top2);
                        fillTriangle(left2, bottom2, left1, bottom1, left1, bottom2);
                        fillClippedRect(left2, top2, left1 - left2, bottom2 - top2);

                        color1 = blendColor(baseColors[lengthIdx], 0, colorFadeA);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillClippedRect(left1, top1, right1 - left1, bottom1 - top1);
                    } else {
                        int color1 = blendColor(baseColors[lengthIdx], 0, colorFadeB);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillTriangle(left1, top1, left2, top2, left1, top2);
                        fillTriangle(left1, bottom1, left2, bottom2, left1, bottom2);
                        // The extra pixel closes the gap between the side strip and the front face
                        // on this side.
                        fillClippedRect(left1, top2, left2 - left1 + 1, bottom2 - top2);

                        color1 = blendColor(baseColors[lengthIdx], 0, colorFadeA);
                        if (fog != 0) color1 = blendColor(fogColor, color1, fog);

                        screenGraphics.setColor(color1);
                        fillClippedRect(right1, top1, left1 - right1, bottom1 - top1);
                    }
                }
            } else if ((columnFlags[k] & 3) == 2) {
                int left = columnLeft[k];
                int right = columnRight[k];
                int top = columnTop[k];
                int bottom = columnBottom[k];

                int sideColor;
                int frontColor;

                // Even and odd segment indices alternate between two colour pairs, which striped
                // consecutive walls.
                if ((objX[k] & 1) == 0) {
                    sideColor = cursorIndex;
                    frontColor = cursorMax;
                } else {
                    sideColor = menuOffset;
                    frontColor = menuWidth;
                }

                // Fog comes from bits 8-15 stored by projectSprites.
                int fog = (columnFlags[k] >> 8) & 255;
                if (fog != 0) {
                    sideColor = blendColor(fogColor, sideColor, fog);
                    frontColor = blendColor(fogColor, frontColor, fog);
                }

                screenGraphics.setColor(sideColor);

                // When column k - 1 also has a box, the side and front strips span the gap between
                // the two projected boxes. Otherwise they run up from the horizon.
                if (k > 0 && columnFlags[k - 1] != 0) {
                    int backLeft = columnLeft[k - 1];
                    int backRight = columnRight[k - 1];
                    int backTop = columnTop[k - 1];
                    int backBottom = columnBottom[k - 1];

                    fillClippedRect(backLeft, backBottom, left - backLeft, top - backBottom);
                    fillClippedRect(right, backBottom, backRight - right, top - backBottom);

                    screenGraphics.fillTriangle(backLeft, top, left, top, backLeft, backTop);
                    screenGraphics.fillTriangle(backRight, top, right, top, backRight, backTop);

                    screenGraphics.setColor(frontColor);
                    fillClippedRect(left, backBottom, right - left, bottom - backBottom);

                    screenGraphics.fillTriangle(backLeft, backBottom, left, bottom, left, backBottom);
                    screenGraphics.fillTriangle(backRight, backBottom, right, bottom, right, backBottom);
                } else {
                    fillClippedRect(0, horizonY2, left, top - horizonY2);
                    fillClippedRect(right, horizonY2, 208 - right, top - horizonY2);

                    screenGraphics.setColor(frontColor);
                    fillClippedRect(left, horizonY2, right - left, bottom - horizonY2);
                }
            } else if ((columnFlags[k] & 3) == 1) {
                int left = columnLeft[k];
                int right = columnRight[k];
                int top = columnTop[k];
                int bottom = columnBottom[k];

                // buttonIndex widens the strip in thousandths of the box width; for example, width
                // 100 and 250 widen it by 25 pixels on each side. buttonCount / buttonPadding
                // raises it by that fraction of the box height.
                int leftShift = ((right - left) * buttonIndex) / 1000;
                int topShift = ((top - bottom) * buttonCount) / buttonPadding;

                int shiftedLeft = left - leftShift;
                int shiftedRight = right + leftShift;
                int shiftedTop = top - topShift;

                int roadColor = grassColor;
                int fog = (columnFlags[k] >> 8) & 255;

                if (fog != 0) roadColor = blendColor(fogColor, roadColor, fog);

                screenGraphics.setColor(roadColor);

                fillClippedRect(shiftedLeft, shiftedTop, left - shiftedLeft, top - shiftedTop);
                fillClippedRect(right, shiftedTop, shiftedRight - right, top - shiftedTop);
                fillClippedRect(left, shiftedTop, right - left, bottom - shiftedTop);
            }

            // The clip is dropped before sprites so they can draw outside the column band. Items
            // below re-apply it.
            resetClip();

            if (columnFill[k] > 0) {
                // Sprites are skipped for columns beyond 12.
                if (k > 12) {
                    continue;
                } else {
                    for (int l = 0; l < columnFill[k]; l++) {
                        // The low 12 bits give the sprite kind and the upper bits index the
                        // handler array. Ids 0, 3, 5 and 6 are compared whole, so their index bits
                        // must be zero.
                        short spriteId = mapGrid[k][l];

                        if (spriteId == 0) {
                            player.drawAsPlayer(k);
                        } else if ((spriteId & 4095) == 2) {
                            bodies[spriteId >> 12].draw(k);
                        } else if ((spriteId & 4095) == 1) {
                            cloudHandlers[spriteId >> 12].draw(k);
                        } else if (spriteId == 3) {
                            enemy.draw(k);
                        } else if (spriteId == 5) {
                            ambientSky.draw(k);
                        } else if ((spriteId & 4095) == 4) {
                            bridgeHandlers[spriteId >> 12].draw(k);
                        } else if (spriteId == 6) {
                            finishSpriteSet.draw(k);
                        }
                    }
                }

            }

            resetClip();
            clipArea(0, horizonY2, 208, angles[k] - horizonY2);
            int itemFlags = tunnelFlags;

            // Type 0x3000 is a roadside item, drawn only for columns below 12.
            if ((itemFlags & 61440) == 12288 && k < 12) {
                int flipFlag = itemFlags & 2048;
                int itemIndex = itemFlags & 2047;
                short itemOffset = itemOffsets[itemIndex];
                int spriteType = compressed[itemIndex] & 255;

                // Items whose type byte has bit 7 set are never drawn.
                if ((spriteType & 128) == 0) {
                    int worldX = itemOffset + objY[k];
                    // Items are placed 500 units deeper than their column. depth > 500 therefore
                    // holds only when the column depth is positive, which keeps the divisions
                    // below defined.
                    int depth = hitBoxes[k] + 500;

                    int worldY = animFrames[k] + costs[spriteType];

                    if (depth > 500) {
                        int screenX = 104 + worldX * bulletCount / depth;
                        int screenY = carY - worldY * bulletCount / depth;
                        // At scale 512 the sprite is drawn at native size. Larger scales are
                        // capped there, so items are never magnified.
                        int scale = (frameCounts[spriteType] * bulletCount) / depth;

                        int spriteW, spriteH;
                        int offsetX, offsetY;

                        // Scale factor is fixed point with 512 as full size.
                        if (scale < 512) {
                            // The >> 9 divides by 512; for example, a 40-pixel frame at scale 256
                            // becomes 20 pixels.
                            spriteW = (frameWidths[spriteType + 5][0] * scale) >> 9;
                            spriteH = (frameHeights[spriteType + 5][0] * scale) >> 9;
                            offsetX = (frameOffsetX[spriteType + 5][0] * scale) >> 9;
                            offsetY = (frameOffsetY[spriteType + 5][0] * scale) >> 9;

                            // A floor of one pixel keeps distant items visible and avoids
                            // zero-sized drawing.
                            if (spriteW < 1) spriteW = 1;
                            if (spriteH < 1) spriteH = 1;
                        } else {
                            spriteW = frameWidths[spriteType + 5][0];
                            spriteH = frameHeights[spriteType + 5][0];
                            offsetX = frameOffsetX[spriteType + 5][0];
                            offsetY = frameOffsetY[spriteType + 5][0];
                        }

                        // Item sprite types use frame sets starting at slot 5, always with frame
                        // 0. angles[k] is passed along with the native size for scaling.
                        drawTransformed(pixelBuffer, framePixels[spriteType + 5][0], spriteW, spriteH, frameWidths[spriteType + 5][0], frameHeights[spriteType + 5][0], screenX, screenY, offsetX, offsetY, flipFlag,
                                angles[k]);
                    }
                }
            }
        }
        resetClip();
    }

}
