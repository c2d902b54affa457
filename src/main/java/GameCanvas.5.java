import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state is all static, so only one game exists at a time; it also reads
 * entries from a packed resource file.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics screenGraphics;
    public static InputStream resourceStream;
    public static Graphics bufferGraphics;
    public static int blinkTimer;
    public static long lastTick;
    public static long currentTick;
    public static int cameraX;
    public static boolean redrawHud;
    public static int phase = 0;
    public static int level;
    public static int cursor;
    public static int score;
    public static int menuItem;
    public static int[] carState;
    public static int[] labelsGroup;
    public static int[] prizePool;
    public static int[][][] preSpinBalances;
    public static String[] levelQuestions;
    public static Image[] menuFrame;
    public static boolean inIntro;
    public static int distance;
    public static int elapsed;
    public static int bonusA;
    public static int balance;
    public static int lapTime;
    public static int level2;
    public static int shownLevel;
    public static int bonusTimer;
    public static int timer;
    public static int deathTimer;
    public static int damage;
    public static int fuel;
    /**
     * Label index of the current message (event + 18); 18 means none.
     */
    public static int difficulty;
    public static int dropCounter;
    public static byte stage;
    public static int cooldown;
    public static boolean flag;
    public static short bodyCount;
    public static byte[] readBuffer;
    /**
     * Absolute byte position in the open resource; -1 when none is open.
     */
    public static int saveVersion;
    public static String statusText;
    public static int entryCount;
    public static int[] entryOffsets;
    public static int dataStart;
    public static int[] entrySizes;
    public static AnimData[] sprites;
    public static AnimPlayer enemy01;
    public static AnimPlayer fgRenderer;
    public static byte pendingPoints;
    public static byte lastPending;
    public static int barTarget;
    public static int transferStep;
    public static int gearCount;
    public static int barTargetB;
    public static boolean dragging;
    public static int offset;
    public static int offsetRight;
    public static short[][] collisionData;
    public static byte[][] arrowIcons;
    public static int fontColor;
    public static int highlightColor;
    public static int musicPos;
    public static Animation player;
    public static boolean endFlag;
    public static Animation car2;
    public static Animation car3;
    public static Animation[] carPool;
    public static int bulletTimer;
    public static byte bodyTotal;
    public static byte activeIndex;
    public static byte brakeDirection;
    public static int lastCount;
    public static boolean paused2;
    public static int bonusCounter;
    public static int stageLimit;
    public static int[] rewardLimits = {10000, 20000, 50000};
    public static int lastDistance;
    public static int bonusB;
    public static int bonusC;
    public static int background;
    /**
     * Countdown from 4000 driving the level-bar animation; at 0 or below none is running.
     */
    public static int wheelSpeedMultiplier;

    /**
     * Awards earnings for an event, then clamps distance and level, then decides whether the
     * event's label (index event + 18) replaces the current message. Events without a case, such
     * as 7 and 17, still reach the clamp and message steps.
     */
    public static final void triggerEvent(int event) {
        int mode = carState[2];

        switch (event) {
            case 1:
                // Rate events accumulate cameraX and pay once it exceeds 1000, keeping the
                // remainder, so 1200 pays once and carries 200.
                deathTimer += cameraX;
                if (deathTimer > 1000) {
                    deathTimer -= 1000;
                    applyEarnings(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                damage += cameraX;
                if (damage > 1000) {
                    damage -= 1000;
                    applyEarnings(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                applyEarnings(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                // Only paid while the player is moving.
                if (player.speed > 0) {
                    bonusTimer += cameraX;
                    if (bonusTimer > 1000) {
                        bonusTimer -= 1000;
                        applyEarnings(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    timer += cameraX;
                    if (timer > 1000) {
                        timer -= 1000;
                        applyEarnings(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (player.speed > 14222) {
                    // The fourth argument grows by one per 256 of speed above 14222, e.g. speed
                    // 14734 gives 2.
                    applyEarnings(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (mode != 3 && player.speed > 10667) {
                    // Speed 11179 gives ((512 >> 8) * 10) + 50 = 70; the speed test keeps this at
                    // 50 or more.
                    bodyCount = (short) ((((player.speed - 10667) >> 8) * 10) + 50);
                    applyEarnings(true, bodyCount, 5, 2, 19, -1);
                    queueEffect(18, 1);

                    flag = true;
                    cooldown = 4000;
                }
                break;
            case 9:
                applyEarnings(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                applyEarnings(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27:
                int amount = 250;
                // Event 27 pays the negative amount and is then handled as 14, so the message step
                // shows label 32 rather than 45.
                if (event == 27) {
                    amount = -250;
                    event = 14;
                }
                applyEarnings(true, amount, 5, 15, 7, 6);
                break;
            case 15:
            case 16:
                applyEarnings(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24:
                amount = 2000;
                // Event 24 keeps its own number for the message step, unlike 27.
                if (event == 24) {
                    amount = -2000;
                }
                applyEarnings(true, amount, 15, 200, 5, 4);
                break;
            case 20:
            case 21:
                applyEarnings(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                applyEarnings(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                applyEarnings(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                // From stage 2 on, event 26 returns before the clamp and message steps.
                if (stage >= 2) {
                    return;
                }
                break;
        }

        // The HUD bar maps 0..500 onto 68 pixels, so distance is capped at 500.
        if (distance > 500) {
            distance = 500;
        }
        if (level2 >= 8) {
            bonusA = 0;
            level2 = 8;
        } else if (bonusA >= 100) {
            bonusA /= 100;
            level2 += bonusA;
            bonusA = 0;
            if (level2 > 8) {
                level2 = 8;
            }
        }

        // A label is considered when no message is live (fuel <= 0), when its index exceeds the
        // current one, or while dragging. Events 1 to 5 only replace once fuel is -3000 or below;
        // fuel is then reset to 1000.
        if (event >= 1 && (fuel <= 0 || event + 19 - 1 > difficulty || dragging)) {
            if (event > 5 || fuel <= -3000) {
                difficulty = event + 19 - 1;
                fuel = 1000;
            }
        }
    }

    /**
     * Starts the animated shrink of the level bar. If none is running, the current width becomes
     * the start: level2 2 with bonusA 40 gives 14 + 15 + 6 = 35. barTarget is the width for the
     * lowered level, and drawHud2 interpolates between them while wheelSpeedMultiplier counts down
     * from 4000.
     */
    public static final void startLevelDrop() {
        if (wheelSpeedMultiplier <= 0) {
            if (level2 > 0) {
                gearCount = 14 + (level2 - 1) * 15;
                gearCount += bonusA * 15 / 100;
            } else {
                gearCount = bonusA * 14 / 100;
            }
            transferStep = gearCount;
        }

        wheelSpeedMultiplier = 4000;
        level2--;
        if (level2 > 0) {
            barTarget = 14 + (level2 - 1) * 15;
            return;
        }
        barTarget = 0;
    }

    /**
     * Places a 30-wide highlight span at the current bar width; from 119 on it collapses to zero
     * width.
     */
    public static final void startBarHighlight() {
        barTargetB = 1800;
        if (transferStep != 0) {
            offset = transferStep;
            offsetRight = transferStep + 30;
        } else {
            offset = barTarget;
            offsetRight = barTarget + 30;
        }

        if (offset < 119) {
            offsetRight = offset + 30;
        } else {
            offsetRight = offset;
        }
    }

    /**
     * Repaints the HUD incrementally: shownLevel, barTarget, elapsed, lapTime, brakeDirection,
     * lastCount and lastPending hold what is on screen, and only differences are painted unless
     * redrawHud asks for everything.
     */
    private static void drawHud2() {
        if (paused2) {
            return;
        }

        // Only one HUD element is refreshed per frame, chosen by the blink counter.
        int blink = blinkTimer % 6;
        // When the message label changed this frame, blink is -1, so no staggered field is redrawn
        // and none of their snapshots move.
        if (difficulty != dropCounter) {
            blink = -1;
        }

        int mode = carState[2];
        enemy01.anim = sprites[29];
        setClip(0, 180, 208, 24);

        int activeCount = 0;
        for (int i = 0; i < bodyTotal; i++) {
            if (Animation.entityData[i][4] > 0) {
                activeCount++;
            }
        }

        int newBar;
        if (wheelSpeedMultiplier > 0) {
            // Runs from gearCount at 4000 to barTarget at 0; 35 to 29 gives 32 at 2000. A shrink
            // is painted by drawing the background sequence over the lost span.
            newBar = barTarget + (gearCount - barTarget) * wheelSpeedMultiplier / 4000;

            int delta = newBar - transferStep;
            if (delta < 0) {
                setClip(20 + newBar, 190, delta * -1, 14);
                enemy01.startSequence(2);
                enemy01.draw(92, 102);
            }
            transferStep = newBar;
        } else if (transferStep != 0) {
            if (level2 > 0) {
                barTarget = 14 + (level2 - 1) * 15;
                barTarget += bonusA * 15 / 100;
            } else {
                barTarget = bonusA * 14 / 100;
            }

            enemy01.startSequence(2);
            enemy01.draw(92, 102);
            screenGraphics.setColor(highlightColor);
            fillClippedRect(5, 193, 12, 10);
            enemy01.startSequence(5 + level2);
            enemy01.draw(92, 102);
            shownLevel = level2;

            if (shownLevel < level2) {
                fgRenderer.startSequence(3);
            }

            if (barTarget > 0) {
                setClip(20, 190, barTarget, 14);
                enemy01.startSequence(4);
                enemy01.draw(92, 102);
            }

            transferStep = 0;
        }

        setClip(0, 180, 208, 24);

        if (!fgRenderer.finished) {
            fgRenderer.draw(92, 102);
        }

        if (redrawHud) {
            if (inIntro) {
                enemy01.startSequence(1);
            } else {
                enemy01.startSequence(0);
            }
            enemy01.draw(101, 104);
            enemy01.startSequence(38);
            enemy01.draw(120, 102);
            enemy01.startSequence(2);
            enemy01.draw(92, 102);

            if (transferStep != 0) {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                enemy01.startSequence(5 + shownLevel);
                enemy01.draw(92, 102);
                shownLevel = level2;

                setClip(20, 190, transferStep, 14);
                enemy01.startSequence(4);
                enemy01.draw(92, 102);
            } else {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                enemy01.startSequence(5 + level2);
                enemy01.draw(92, 102);

                shownLevel = level2;

                if (level2 > 0) {
                    barTarget = 14 + (level2 - 1) * 15;
                    barTarget += bonusA * 15 / 100;
                } else {
                    barTarget = bonusA * 14 / 100;
                }

                if (barTarget != 0) {
                    setClip(20, 190, barTarget, 14);
                    enemy01.startSequence(4);
                    enemy01.draw(92, 102);
                }
            }

            if (mode == 1) {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(fontColor);
                fillClippedRect(126, 0, 64, collisionData[0][1]);

                String text = new String(arrowIcons[50]);
                text = new StringBuffer().append(text).append(" ").append(new Integer(rewardLimits[carState[3]]).toString())
                        .append("$").toString();
                drawText(text, 0, 190, 0 + collisionData[0][1], 40);
            } else {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(fontColor);
                fillClippedRect(138, -4, 51, 14);
                writeNumberField(balance, 0, 189, -4, 24, 2);
            }

            setClip(0, 0, 208, 34);
            enemy01.startSequence(29 + activeIndex);
            enemy01.draw(104, 101);

            setClip(0, 0, 208, 34);
            enemy01.startSequence(28);
            enemy01.draw(104, 101);

            setClip(0, 0, 208, 34);
            enemy01.startSequence(18 + activeCount);
            enemy01.draw(104, 101);

            if (mode != 1 && mode != 3) {
                enemy01.startSequence(15);
                enemy01.draw(104, 101);

                // distance 250 fills 34 of the 68 pixels starting at x 123.
                int fillWidth = (distance * 68) / 500;
                if (fillWidth > 0) {
                    setClip(123, 0, fillWidth, 34);
                    enemy01.startSequence(16);
                    enemy01.draw(104, 101);
                }
            }

            if (mode == 2) {
                setClip(0, 0, 208, 34);
                drawText(new StringBuffer().append(pendingPoints).append(" PTS").toString(), 0, 205, 32, 40);
            }
        } else {
            if (shownLevel != level2 && (wheelSpeedMultiplier < 0 || level2 < shownLevel)) {
                screenGraphics.setColor(highlightColor);
                fillClippedRect(5, 193, 12, 10);
                enemy01.startSequence(5 + level2);
                enemy01.draw(92, 102);

                if (shownLevel < level2) {
                    fgRenderer.startSequence(3);
                }
                shownLevel = level2;
            }

            if (wheelSpeedMultiplier <= 0) {
                if (level2 > 0) {
                    newBar = 14 + (level2 - 1) * 15;
                    newBar += bonusA * 15 / 100;
                } else {
                    newBar = bonusA * 14 / 100;
                }

                // Compares with the width last painted so only the changed span is redrawn.
                int delta = newBar - barTarget;
                if (delta > 0) {
                    setClip(20 + barTarget, 190, delta, 14);
                    enemy01.startSequence(4);
                    enemy01.draw(92, 102);
                } else if (delta < 0) {
                    setClip(20 + newBar, 190, delta * -1, 14);
                    enemy01.startSequence(2);
                    enemy01.draw(92, 102);
                }
                barTarget = newBar;
            }

            setClip(0, 0, 208, 146);

            if (mode != 1 && balance != lapTime && blink == 3) {
                screenGraphics.setColor(fontColor);
                fillClippedRect(138, -4, 51, 14);
                writeNumberField(balance, 0, 189, -4, 24, 2);
            }

            if (brakeDirection != activeIndex && blink == 4) {
                screenGraphics.setColor(fontColor);
                fillClippedRect(18, 1, 27, 18);
                enemy01.startSequence(29 + activeIndex);
                enemy01.draw(104, 101);
            }

            if (activeCount != lastCount && blink == 5) {
                screenGraphics.setColor(fontColor);
                fillClippedRect(59, 1, 12, 9);
                enemy01.startSequence(18 + activeCount);
                enemy01.draw(104, 101);
            }

            if (mode != 1 && mode != 3 && elapsed != distance && blink == 0) {
                // Same 68-pixel scale as the full redraw; growth paints the gained span with the
                // fill sequence, a drop repaints the lost span with the empty one.
                int oldX = elapsed * 68 / 500 + 123;
                int newX = distance * 68 / 500 + 123;

                if (elapsed < distance && newX - oldX > 0) {
                    setClip(oldX, 0, newX - oldX, 34);
                    enemy01.startSequence(16);
                    enemy01.draw(104, 101);
                }

                if (elapsed != distance && oldX - newX > 0) {
                    setClip(newX, 0, oldX - newX, 34);
                    screenGraphics.setColor(fontColor);
                    fillClippedRect(123, 8, 15, 11);
                    fillClippedRect(138, 10, 53, 9);
                    enemy01.startSequence(15);
                    enemy01.draw(104, 101);
                }
            }
        }

        if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
            if (difficulty != dropCounter) {
                setClip(0, 0, 208, 34);
                screenGraphics.setColor(fontColor);
                if (mode == 2) {
                    fillClippedRect(0, 21, 168, 14);
                } else {
                    fillClippedRect(0, 21, 208, 14);
                }

                if (fuel > 0) {
                    if (difficulty >= 19) {
                        if (mode == 2) {
                            drawTextLines(arrowIcons[difficulty], 0, 84, 22, 17);
                        } else {
                            String label = new String(arrowIcons[difficulty]);

                            if (mode == 1 && difficulty == 44) {
                                // The prize is the remaining distance times 10, plus 9 percent
                                // outside the intro: musicPos 300, position 250 and bonusCounter 0
                                // give 500, or 545.
                                int points = (musicPos - player.position + bonusCounter) * 1000;
                                int prize = points / 100;
                                if (!inIntro) {
                                    prize = (prize * 109) / 100;
                                }

                                String prizeText = new StringBuffer().append(label).append(" ").append(prize).toString();
                                if (inIntro) {
                                    label = new StringBuffer().append(prizeText).append(" M").toString();
                                } else {
                                    label = new StringBuffer().append(prizeText).append(" Y").toString();
                                }
                            }

                            drawText(label, 0, 104, 22, 17);
                        }
                    }
                } else {
                    // An expired message leaves the line cleared above and resets to 18, below
                    // every index triggerEvent sets, so no label is drawn.
                    difficulty = 18;
                }
            }
        }

        if (mode == 2 && pendingPoints != lastPending) {
            setClip(0, 0, 208, 34);
            screenGraphics.setColor(fontColor);
            fillClippedRect(165, 22, 40, 9);
            drawText(new StringBuffer().append(pendingPoints).append(" PTS").toString(), 0, 205, 32, 40);
        }

        // Recording the label here makes the clear and draw above happen once per change.
        dropCounter = difficulty;

        if (blink == 0) {
            elapsed = distance;
        }

        if (blink == 3) {
            lapTime = balance;
        }

        if (blink == 4) {
            brakeDirection = activeIndex;
        }

        if (blink == 5) {
            lastCount = activeCount;
        }

        // Until a blink-5 frame records it, the points text is redrawn on every frame where it
        // differs.
        if (blink == 5) {
            lastPending = pendingPoints;
        }
    }

    /**
     * Kind 3 scores 1; kind 1 scores 2 when its tier (entity column 6 plus 1) is 1 to 3, else 1;
     * other kinds score nothing.
     */
    public static final void countPoint(Animation animation) {
        if (animation.kind == 3) {
            pendingPoints++;
            return;
        }
        if (animation.kind == 1) {
            int tier = Animation.entityData[animation.index][6] + 1;
            if (tier < 1 || tier > 3) {
                pendingPoints++;
                return;
            }

            pendingPoints += 2;
        }
    }

    /**
     * Maps a contact to an event by the other animation's status, kind and range; in mode 3 an
     * other with index 0 yields the negative-amount events 27 and 24.
     */
    public static final void onEvent(Animation animation, Animation other) {
        int mode = carState[2];

        if (animation.kind == 0) {
            if (other.getStatus() > 0) {
                if (other.kind == 2) {
                    if (mode == 3) {
                        triggerEvent(25);
                        return;
                    }
                    triggerEvent(10);
                    return;
                }

                if (other.kind == 1) {
                    if (mode == 3) {
                        if (other.index == 0) {
                            triggerEvent(27);
                            return;
                        }
                        triggerEvent(22);
                        return;
                    }

                    if (other.variant == 1) {
                        if (bulletTimer < 800) {
                            triggerEvent(12);
                            return;
                        }

                        triggerEvent(11);
                        return;
                    }

                    if (other.range < 1400) {
                        triggerEvent(13);
                        return;
                    }

                    triggerEvent(14);
                    return;
                }

                if (other.kind == 3) {
                    if (other.range < 1400) {
                        triggerEvent(15);
                        return;
                    }
                    triggerEvent(16);
                    return;
                }

                triggerEvent(9);
                return;
            }

            if (mode == 3) {
                if (other.index == 0) {
                    triggerEvent(24);
                    return;
                }
                triggerEvent(23);
                return;
            }

            if (mode == 2) {
                countPoint(other);
            }

            if (other.kind == 3) {
                triggerEvent(20);
                return;
            }

            if (other.kind == 1) {
                triggerEvent(18);
                return;
            }

            return;
        }

        // Event 17 has no earnings case, so it only runs the clamp and message steps.
        if (other.kind == 0 && mode == 2) {
            triggerEvent(17);
        }
    }

    private static void updateTimers(int step) {
        if (carState[2] == 1) {
            if (background == 44) {
                int variant = carState[3];

                // Variant 2 runs both timers; each pays once per 5000 of step while its car is
                // inactive, then restarts from 0.
                if (variant == 0 || variant == 2) {
                    if (!car2.active) {
                        bonusB += step;
                        if (bonusB >= 5000) {
                            Animation.grantBonusB();
                            bonusB = 0;
                        }
                    }
                }

                if (variant == 1 || variant == 2) {
                    if (!car3.active) {
                        bonusC += step;
                        if (bonusC >= 5000) {
                            Animation.grantBonusC();
                            bonusC = 0;
                        }
                    }
                }
            }

            if (stage == 2 && player.position == 3 && !carPool[0].active) {
                if (bonusCounter < musicPos) {
                    Animation.entityData[0][0] = 243;
                    Animation.entityData[0][1] = 0;
                    Animation.entityData[0][2] = 300000;
                    Animation.entityData[0][3] = 150;
                    Animation.entityData[0][5] = 130;
                    Animation.entityData[0][4] = 130;

                    // Multiplying before dividing keeps the 50 percent raise to one truncation,
                    // e.g. 7 becomes 10.
                    carPool[0].stats[4] *= 150;
                    carPool[0].stats[4] /= 100;
                    carPool[0].index = 0;
                    carPool[0].active = true;
                    carPool[0].setup(player.position, player.lane, bonusCounter * 1000);
                    carPool[0].mode = 3;
                    carPool[0].speed = player.speed;
                    carPool[0].activate();
                }
            }

            // Also set on frames where the spawn above is skipped because bonusCounter has reached
            // musicPos.
            if (stage >= 2 && !carPool[0].active) {
                endFlag = true;
            }

            if (player.position % 50 == 0 || player.position == 1) {
                if (player.position != 0 && stage < 2 && player.speed != 0 && difficulty != 38 && difficulty != 39 && difficulty != 44) {
                    triggerEvent(26);
                }
            }
            return;
        }

        if (carState[2] == 0 || carState[2] == 2) {
            // If distance went back, the baseline follows so the thresholds can be crossed again.
            if (lastDistance > distance) {
                lastDistance = distance;
            }

            if (distance >= 190 && distance < 345) {
                // The bonuses at 190 and 345 are granted only on the frame distance crosses them.
                if (lastDistance < 190) {
                    Animation.grantBonusB();
                }
            } else if (distance >= 345 && distance < 420) {
                if (lastDistance < 345) {
                    Animation.grantBonusC();
                }
            } else if (distance >= 420 && distance < 500) {
                if (lastDistance > 420 && bonusC < 5000) {
                    bonusC += step;
                } else if (player.position <= musicPos - 20 || stage < stageLimit) {
                    Animation.resetBonus();
                    bonusC = 0;
                }
            } else if (distance >= 500) {
                // From 500 on, bonusB pays every 10000 of step while car2 is inactive and is held
                // at 0 while it is active.
                if (car2.active) {
                    bonusB = 0;
                } else if (bonusB >= 10000) {
                    Animation.grantBonusB();
                    bonusB = 0;
                } else {
                    bonusB += step;
                }

                Animation.grantBonusC();
            }

            lastDistance = distance;
        }
    }

    /**
     * Does nothing when no resource is open. Close errors are ignored; saveVersion -1 then forces
     * openResource to reopen even for the same name.
     */
    public static final void releaseStream() {
        if (statusText != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
            }

            saveVersion = -1;
            statusText = null;
            System.gc();
        }
    }

    // Resource pack header: 16-bit entry count, then one 32-bit little-endian offset per entry.
    public static final boolean openResource(String resourceName) {
        // Reuse is by reference: only the same String object with a stream still open skips the
        // reopen.
        if (resourceName == statusText && saveVersion != -1) {
            return true;
        }

        releaseStream();

        // This 1024-byte buffer is shared by skipBytes and backward seeks, whose chunk size
        // matches it.
        if (readBuffer == null) {
            readBuffer = new byte[1024];
        }

        statusText = resourceName;
        try {
            resourceStream = statusText.getClass().getResourceAsStream(resourceName);
            entryCount = (resourceStream.read() & 255) | (resourceStream.read() & 255) << 8;
            // Table offsets count from the first byte after the header, so dataStart is 2 plus 4
            // per entry; 3 entries give 14.
            dataStart = 2 + (entryCount << 2);

            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = ((resourceStream.read() & 255)
                        | ((resourceStream.read() & 255) << 8)
                        | ((resourceStream.read() & 255) << 16)
                        | ((resourceStream.read() & 255) << 24));
                // Each size is the gap to the next offset, so the last entry's size stays 0.
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // From here saveVersion must equal the bytes consumed, and every read below keeps it
            // in step.
            saveVersion = dataStart;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void seekEntry(int index) {
        // Out-of-range indices leave the stream where it is and report nothing.
        if (index < 0 || index >= entryCount) {
            return;
        }

        int start = entryOffsets[index] + dataStart;
        try {
            // Forward seeks skip from the current position, e.g. at 100 with an entry starting at
            // 340, 240 bytes are read and discarded.
            if (start >= saveVersion) {
                int target = start - saveVersion;
                skipBytes(target);
                return;
            }

            // Seeking backwards: reopen the stream and skip from the beginning.
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception e) {
            }
            System.gc();

            resourceStream = statusText.getClass().getResourceAsStream(statusText);
            // The target is recorded before the skip because these reads bypass skipBytes and its
            // counting.
            saveVersion = start;

            int remaining = start;
            while (remaining > 1024) {
                resourceStream.read(readBuffer, 0, 1024);
                remaining -= 1024;
            }

            if (remaining > 0) {
                resourceStream.read(readBuffer, 0, remaining);
            }
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static final int readBytes(byte[] buffer, int length) {
        int read = 0;
        try {
            read = resourceStream.read(buffer, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The counter advances by the requested length, not the returned count, so it matches the
        // stream position only when the read delivers all of it.
        saveVersion += length;

        return read;
    }

    private static int readBytesAt(byte[] buffer, int offset, int length) {
        int read = 0;
        try {
            read = resourceStream.read(buffer, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveVersion += length;

        return read;
    }

    public static final int readUByte() {
        try {
            saveVersion++;
            // At end of stream read() gives -1, which the mask turns into 255.
            return resourceStream.read() & 255;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int readByteRaw() {
        try {
            saveVersion++;
            // Unlike readUByte, this passes -1 through at end of stream.
            return resourceStream.read();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final short readUShort() {
        try {
            saveVersion += 2;
            // Little-endian; the short cast makes values from 32768 up come back negative, while
            // readUShortLe keeps 0..65535.
            return (short) ((resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int readUShortLe() {
        try {
            saveVersion += 2;
            return (resourceStream.read() & 255) | ((resourceStream.read() & 255) << 8);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static void skipBytes(int length) {
        try {
            // The counter moves by the full length up front, even if a read below throws.
            saveVersion += length;
            while (length > 1024) {
                resourceStream.read(readBuffer, 0, 1024);
                length -= 1024;
            }
            if (length > 0) {
                resourceStream.read(readBuffer, 0, length);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void stopMusic(int effect) {
        MusicPlayer.initMusic();
    }

    private static void playSound(int effect) {
        MusicPlayer.prefetchTrack(effect);
    }

    /**
     * Posts the request through MusicPlayer's shared fields and yields so another thread can act
     * on it.
     */
    public static final void queueEffect(int effect, int repeat) {
        MusicPlayer.pendingTrack = effect;
        MusicPlayer.pendingLoopCount = repeat;
        MusicPlayer.playPending = true;
        Thread.yield();
    }

    private static boolean checkFlag(int flag) {
        return MusicPlayer.isPlaying(flag);
    }

    private static boolean isReady() {
        return MusicPlayer.isCurrentPlaying();
    }

    private static void flushState() {
        MusicPlayer.playFallbackTrack();
    }

    private static int getSelection() {
        return MusicPlayer.currentTrack;
    }

    private static void showStatus(int value, int style, int x, int y, int width) {
        writeNumberField(value, style, x, y, width, 0);
    }
}
