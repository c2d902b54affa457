import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer extends Canvas implements Runnable {
    public static Graphics offscreen;
    public static long timeStamp;
    public static String[] texts;
    public static boolean enabled;
    public static boolean visible;
    public static int tick;
    public static int delay;
    public static byte gamePhase;
    public static int level;
    public static int focalLength;
    public static int cameraOffset;
    public static int wanderSpeed;
    public static int currentHeight;
    public static int cameraSegment;
    public static int cameraSegmentOffset;
    public static int cameraX;
    public static int prevSegment;
    public static int prevSegmentOffset;
    public static int nearClip;
    public static int clipTop;
    public static int clipBottom;
    public static int horizonY;
    public static int wanderPhase;
    public static int backgroundY;
    public static int verticalShift;
    public static int fadeStart;
    public static Image[][] sceneryImages;
    public static int maxSpriteSize;
    public static int minSpriteSize;
    public static int lineStep;
    public static int halfRoadWidth;
    public static byte timerCount;
    public static byte[] timers;
    public static int totalLength;
    public static byte[] trackCurve;
    public static byte[] trackHeight;
    public static byte[] segmentFlags;
    public static short[] objectTypes;
    public static int bufferSize;
    public static int[] objectIds;
    public static int[] objectX;
    public static int[] objectZ;
    public static int[] objectY;
    public static int[] objectDepth;
    public static int[] sliceTop;
    public static int drawBottom;
    public static int[] sliceX1;
    public static int[] sliceY1;
    public static int[] sliceW1;
    public static int[] sliceX2;
    public static int[] sliceY2;
    public static int[] sliceW2;
    public static int objectHeight;
    public static int[] spriteFlags;
    public static int[] spriteLeft;
    public static int[] spriteRight;
    public static int[] spriteBottom;
    public static int[] spriteTop;
    public static Racer player;
    public static Racer[] npcs;
    public static boolean raceFinished;
    public static Racer finishLine;
    public static Racer hazard;
    public static Racer[] rivals;
    public static Racer aux;
    public static Racer[] particles;
    public static byte racerCount;
    public static byte position;
    public static boolean paused;
    public static int racingPhase;
    public static int pitchScale;

    public static final void drawRoadSlices() {
        int segment = cameraSegment;
        // Drawing starts at the bottom of the clip window that update sets.
        drawBottom = 216;
        int sliceY = 216;
        offscreen.setColor(16711680);
        resetClip();
        for (int i = 0; i < 8; i++) {
            int nearZ;
            int farZ = (nearZ = objectZ[i]) + objectDepth[i];
            // A slice entirely in front of the near clip is skipped, but the segment still
            // advances so it stays matched to slice i.
            if (farZ < nearClip) {
                if (++segment >= totalLength) {
                    segment = 0;
                }
            } else {
                sliceTop[i] = sliceY;
                int x1 = sliceX1[i];
                int y1 = sliceY1[i];
                int w1 = sliceW1[i];
                int x2 = sliceX2[i];
                int y2 = sliceY2[i];
                int w2 = sliceW2[i];
                if (y1 >= clipTop && y2 <= clipBottom) {
                    if (y1 < y2) {
                        if (y1 < sliceY) {
                            sliceY = y1 + 1;
                        }
                        sliceTop[i] = sliceY;
                    } else if (y1 >= y2) {
                        int y = y1;
                        // drawBottom is the highest row a nearer slice has already drawn; slices
                        // run near to far, so farther slices stop above it and never paint over
                        // nearer ones.
                        if (y1 >= drawBottom) {
                            y = drawBottom - lineStep;
                        }
                        if (y >= clipBottom) {
                            y = clipBottom - lineStep;
                        }
                        if (y2 < clipTop) {
                            y2 = clipTop;
                        }
                        if (y >= y2) {
                            // 16.16 fixed-point steps per scanline
                            int dx = (x2 - x1 << 16) / (y2 - y1 - 1);
                            int dw = (w2 - w1 << 16) / (y2 - y1 - 1);
                            int x = (x1 << 16) + (y - y1) * dx;
                            int w = (w1 << 16) + (y - y1) * dw;
                            // At a line step of 2 every other scanline is skipped, so the per-row
                            // steps are doubled to keep x and w on the same line.
                            if (lineStep == 2) {
                                dx <<= 1;
                                dw <<= 1;
                            }
                            if (i < 12) {
                                // Alternate segments take alternate image sets.
                                Image[] images = sceneryImages[segment & 1];
                                while (y >= y2) {
                                    int size;
                                    // Rows whose width is outside the sprite size range draw
                                    // nothing but still advance x, w and y.
                                    if ((size = w >> 16) >= minSpriteSize && size <= maxSpriteSize) {
                                        int sliceWidth = size;
                                        int sizeOffset;
                                        // One image covers 12 sizes, so size minSpriteSize+25
                                        // picks image 2; each images array needs at least
                                        // (maxSpriteSize-minSpriteSize)/12+1 entries.
                                        int imageIndex = (sizeOffset = size - minSpriteSize) / 12;
                                        int width;
                                        int overhang = (width = images[imageIndex].getWidth()) - sliceWidth;
                                        // The image is centred on the slice, then shifted by part
                                        // of its overhang according to cameraX. An overhang of 40
                                        // with cameraX equal to halfRoadWidth moves it 20 pixels
                                        // left.
                                        int drawX = (x >> 16) - (overhang >> 1) - overhang * cameraX / (halfRoadWidth << 1);
                                        // Flag 0x10 draws only the middle half of the row, width/4
                                        // in and width/2 wide, one line step tall. Anchor 20 is
                                        // TOP|LEFT.
                                        if ((segmentFlags[segment] & 0x10) != 0) {
                                            drawClippedRegion(images[imageIndex], width >> 2, 0, width >> 1, lineStep, 0,
                                                    drawX + (width >> 2), y, 20);
                                        } else {
                                            drawImage(images[imageIndex], drawX, y, 20);
                                        }
                                    }
                                    y -= lineStep;
                                    x -= dx;
                                    w -= dw;
                                }
                                // The next slice may not draw at or below the last row drawn here.
                                drawBottom = y + lineStep;
                            } else {
                                drawBottom = y2;
                            }
                        }
                    }
                }
                if (++segment >= totalLength) {
                    segment = 0;
                }
            }
        }
        resetClip();
    }

    public static final void update(int dt) {
        for (int i = 0; i < timerCount; i++) {
            // Only positive timers count down; one may end below zero by up to dt-1.
            if (timers[i] > 0) {
                timers[i] -= dt;
            }
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].updateTraffic(dt);
        }
        player.updatePlayer(dt);
        for (int i = 0; i < rivals.length; i++) {
            rivals[i].updateRival(dt);
        }
        finishLine.updateFinish(dt);
        hazard.updateHazard(dt);
        // In state 9 particles, rivals and traffic neither interact nor move.
        boolean stopped = player.state == 9;
        if (!stopped) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i].active) {
                    particles[i].interact(player, dt);
                }
            }
        }
        if (!stopped) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i].active) {
                    if (rivals[i].getEnergy() > 0) {
                        rivals[i].drive(dt);
                    }
                    // Energy is read again so that if drive leaves it at zero, interact is skipped
                    // while move still runs.
                    if (rivals[i].getEnergy() > 0) {
                        rivals[i].interact(player, dt);
                    }
                    rivals[i].move(dt);
                }
            }
        }
        if (!stopped) {
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i].active) {
                    npcs[i].interact(player, dt);
                    npcs[i].move(dt);
                }
            }
        }
        if (!paused) {
            aux.updateAux(dt);
        }
        if (!paused && gamePhase <= racingPhase) {
            player.drive(dt);
            player.move(dt);
        }
        // the player's state may have changed above
        boolean stoppedNow = player.state == 9;
        if (!stoppedNow && finishLine.active) {
            if (finishLine.getEnergy() > 0) {
                finishLine.drive(dt);
            }
            if (finishLine.getEnergy() > 0) {
                finishLine.interact(player, dt);
            }
            finishLine.move(dt);
        }
        if (gamePhase <= racingPhase) {
            int ranked = 0;
            int entered = 0;
            int retired = 0;
            // Entered racers not retired (-2) get consecutive ranks in index order; racers not
            // entered get -1.
            for (int i = 0; i < racerCount; i++) {
                if (Racer.raceData[i][4] > 0) {
                    entered++;
                    if (Racer.raceData[i][6] == -2) {
                        retired++;
                    } else {
                        Racer.raceData[i][6] = ranked;
                        ranked++;
                    }
                } else {
                    Racer.raceData[i][6] = -1;
                }
            }
            position = -1;
            // Only the first two rivals are checked, so rivals needs at least two entries.
            // position takes the best rank among the live, unfinished rivals. Each stored rank is
            // then bumped by one; ranks are rebuilt on every update.
            for (int i = 0; i < 2; i++) {
                if (rivals[i].active && rivals[i].racerIndex >= 0 && rivals[i].getEnergy() > 0
                        && rivals[i].getFinishOrder() < 0) {
                    int rank = Racer.raceData[rivals[i].racerIndex][6];
                    if (position == -1 || position > rank) {
                        position = (byte) rank;
                    }
                    Racer.raceData[rivals[i].racerIndex][6]++;
                }
            }
            // With no such rival, position is 0 if no entered racer has a rank, else one past the
            // highest rival rank, or the count still running.
            if (position == -1) {
                int i;
                for (i = 0; i < racerCount && (Racer.raceData[i][6] < 0 || Racer.raceData[i][4] <= 0); i++) {}
                if (i == racerCount) {
                    position = 0;
                } else {
                    int highest = -1;
                    for (int j = 0; j < 2; j++) {
                        int rank;
                        if (rivals[j].active && rivals[j].racerIndex >= 0 && rivals[j].getEnergy() > 0
                                && (rank = Racer.raceData[rivals[j].racerIndex][6]) > highest) {
                            highest = rank;
                        }
                    }
                    if (highest == -1) {
                        position = (byte) (entered - retired);
                    } else {
                        position = (byte) (highest + 1);
                    }
                }
            }
            // The race ends once the finish line is inactive and nobody entered or the player
            // leads.
            if (!finishLine.active && (entered <= 0 || position == 0)) {
                raceFinished = true;
            }
        }
        updateVibration(dt);
        clipTop = 44;
        clipBottom = 216;
        horizonY = 116 + (verticalShift >> 1);
        cameraOffset = 640;
        prevSegment = cameraSegment;
        prevSegmentOffset = cameraSegmentOffset;
        cameraSegment = player.segment;
        // The camera sits 640 units behind the player. Segments are 1000 long, so a player offset
        // of 300 puts the camera at 660 in the previous segment.
        cameraSegmentOffset = player.segmentOffset - cameraOffset;
        // the camera trails the player, possibly into the previous segment
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1000;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += totalLength;
            }
        }
        cameraX = player.lateral;
        int prevIdx;
        if ((prevIdx = cameraSegment - 1) < 0) {
            prevIdx += totalLength;
        }
        int heightDelta;
        // Height is interpolated from the previous segment's height to this one's. Heights 10 and
        // 30 at offset 250 give 15.
        currentHeight = (heightDelta = trackHeight[cameraSegment] - trackHeight[prevIdx]) * cameraSegmentOffset / 1000
                + trackHeight[prevIdx];
        int angle = currentHeight * pitchScale / 720;
        backgroundY = 54 + (verticalShift << 1) + (sineFixed(angle) * 128 >> 16);
        // Curve is added for the distance moved since the last update. On a segment change, the
        // rest of the old segment and the part of the new one both count; segments passed over
        // entirely in between are not added.
        if (prevSegment == cameraSegment) {
            int turn = trackCurve[prevSegment] * 16 * (cameraSegmentOffset - prevSegmentOffset) / 1000;
            wanderSpeed -= turn;
        } else {
            int turn = trackCurve[prevSegment] * 16 * (1000 - prevSegmentOffset) / 1000;
            wanderSpeed -= turn;
            int nextTurn = trackCurve[cameraSegment] * 16 * cameraSegmentOffset / 1000;
            wanderSpeed -= nextTurn;
        }
        // Keeps wanderSpeed within 0..5760 inclusive, so wanderPhase maps onto 0..320; 2880 gives
        // 160.
        while (wanderSpeed < 0) {
            wanderSpeed += 5760;
        }
        while (wanderSpeed > 5760) {
            wanderSpeed -= 5760;
        }
        wanderPhase = 320 * wanderSpeed / 5760;
        while (wanderPhase < 0) {
            wanderPhase += 320;
        }
        while (wanderPhase > 320) {
            wanderPhase -= 320;
        }
    }

    public static final void projectSprites() {
        for (int i = bufferSize - 1; i >= 0; i--) {
            // Flags are cleared first, so entries that are skipped or closer than depth 500 stay
            // 0.
            spriteFlags[i] = 0;
            int id = objectIds[i];
            short type;
            if ((type = objectTypes[id]) == 4096 || type == 4097) {
                int left = halfRoadWidth * -1 + objectX[i];
                int right = halfRoadWidth + objectX[i];
                int bottom = 0 + objectY[i];
                int top = objectHeight + objectY[i];
                int depth;
                if ((depth = objectZ[i]) > 500) {
                    // The low bit of the type gives flag 1 or 2.
                    spriteFlags[i] = (type & 1) + 1;
                    int fade;
                    if (depth >= fadeStart) {
                        // Fade runs 0 at fadeStart to 255 at depth 8000; fadeStart 6000 and depth
                        // 7000 give 127. fadeStart must stay below 8000.
                        fade = (depth - fadeStart) * 255 / (8000 - fadeStart);
                    } else {
                        fade = 0;
                    }
                    spriteFlags[i] |= fade << 8;
                    // perspective scale in 16.16 fixed point
                    int scale = (focalLength << 16) / depth;
                    spriteLeft[i] = 160 + (left * scale >> 16);
                    spriteRight[i] = 160 + (right * scale >> 16);
                    spriteBottom[i] = horizonY - (bottom * scale >> 16);
                    spriteTop[i] = horizonY - (top * scale >> 16);
                }
            }
        }
    }
}
