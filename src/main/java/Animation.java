/**
 * A race actor of the 208x208 build: the player car (kind 0), a rival (1), a body (2), the enemy
 * car (3), traffic (4), the hazard (5) or the finish flag (6). GameCanvas keeps them in player,
 * rivals, bodies, enemy, traffic, hazard and finishFlag.
 *
 * Positions run along the track in segments of 1000 units: column is the segment, posX (kept
 * equal to depth, which GameCanvas sorts by) the offset inside it, posY the offset across the road
 * (positive to the right). Speeds are in the units toDisplaySpeed reads (2560 = 36 km/h); a car
 * covers speed / 1024 units a millisecond.
 */
public final class Animation {

    /**
     * The race table, one row of 7 per racer from TRACK.pak: [0] speed out of 256, [1], [2] times
     * 1000, [3], [4] energy (above 0 while in the race), [5] the starting energy, [6] the rank.
     * Row 0 leads; the player starts behind every row and meets them from the last row forward,
     * each through one of the two rivals. A row the player has left behind is ranked -2.
     */
    public static int[][] raceTable;
    // [0] the centre of each lane across the road.
    public static int[][] laneCentres;

    public boolean active;
    public int kind;
    public int variant;
    // Rivals: 0 racing, 2 attacking the player, 3 keeps its row (the bet rival, or the target in
    // mode 3), 4 wrecked.
    // Traffic: its object kind, 0 parked, 1 slow, 3 faster, 4 oncoming.
    public int mode;
    // 9 = stopped by a crash (the player), wrecked (a rival or the enemy) or knocked aside (traffic).
    public int state;
    public int tableRow;

    // Position: segment (column), depth, offset inside the segment (posX) and across it (posY).
    public int column;
    public int depth;
    public int posX;
    public int posY;
    public int slot;
    public int frameSlot;
    public int startPosY;
    public int speed;
    public int closingSpeed;
    public int wait;
    public int steer;
    public int spawnBlock;
    public int spriteId;
    public int cameraEntry;
    public int[] speedThresholds;

    // Car data from CAR.pak, filled by GameCanvas.loadCar.
    public short[] stats;
    public int[] accelerations = new int[5];
    public int[] speeds = new int[5];
    public byte paintCount;
    public boolean mirrored;
    public short[] dimensions;

    // Players registered with GameCanvas.requestAnim; they get their AnimData when the race loads.
    public AnimPlayer[] parts;

    // Energy of the actors without a race table row, and the lifetime or wreck timer.
    private int energy;
    private int timer;
    // Where across the road the actor heads; traffic keeps 1 here while it is ahead of the player
    // (for the near miss).
    private int lane;
    private int drawnSequence = -1;

    private static final int CAR_LENGTH = 500, CAR_WIDTH = 380;
    // A rival left this far behind is passed for good and takes the next row ahead.
    private static final int PASSED = 3000;
    // Closing speed above which the player wrecks on traffic (about 127 km/h).
    private static final int CRASH_SPEED = 9000;
    private static final int COAST = 1500, BRAKE = 12000;
    private static int frameStep;
    private static boolean overSpeed;

    public Animation(int kind, int variant) {
        this.kind = kind;
        this.variant = variant;
        spriteId = kind;
        tableRow = -1;
        parts = new AnimPlayer[5];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new AnimPlayer();
        }
        speedThresholds = new int[2];
    }

    /** Puts every actor on the start line for the mode in carState[2]. */
    public static void reset() {
        int mode = GameCanvas.carState[2];
        int lanes = GameCanvas.laneCount;
        laneCentres = new int[1][lanes];
        for (int i = 0; i < lanes; i++) {
            laneCentres[0][i] = GameCanvas.laneStartOffset + i * GameCanvas.laneWidth;
        }
        Animation player = GameCanvas.player;
        player.setPosition(0, 600);
        player.active = true;
        player.posY = player.startPosY;
        player.speedThresholds[0] = player.speeds[1];
        player.speedThresholds[1] = player.speeds[1] * 9 / 10;
        overSpeed = false;
        int rows = GameCanvas.raceRowCount;
        if (mode == 1) {
            // The bet race has one rival, the row GameCanvas.updateTimers writes when lap 2 begins.
            for (int i = 0; i < rows; i++) {
                raceTable[i][4] = 0;
            }
        }
        Animation[] rivals = GameCanvas.rivals;
        for (int i = 0; i < rivals.length; i++) {
            Animation r = rivals[i];
            r.active = false;
            r.tableRow = -1;
            r.mode = 0;
            r.state = 0;
            if (mode == 1) {
                continue;
            }
            // Mode 3 chases row 0, the target; the others meet the last rows first.
            int row = mode == 3 ? i : rows - 1 - i;
            if (row >= 0 && row < rows) {
                r.takeRow(row, player, 1500 + 1500 * i);
                r.speed = 0;
                r.posY = laneCentres[0][(i * 2) % lanes];
            }
        }
        if (mode == 3) {
            rivals[0].mode = 3;
        }
        for (int i = 0; i < GameCanvas.bodies.length; i++) {
            GameCanvas.bodies[i].active = false;
        }
        for (int i = 0; i < GameCanvas.traffic.length; i++) {
            GameCanvas.traffic[i].active = false;
        }
        GameCanvas.enemy.active = false;
        GameCanvas.hazard.active = false;
        GameCanvas.finishFlag.active = false;
    }

    /** The enemy car joins the race behind the player. */
    public static void spawnEnemy() {
        Animation enemy = GameCanvas.enemy;
        Animation player = GameCanvas.player;
        if (enemy.active || player.state == 9) {
            return;
        }
        enemy.moveTo(player.column, player.posX, -4000);
        enemy.posY = player.posY;
        enemy.speed = player.speed;
        enemy.energy = 60;
        enemy.timer = 20000;
        enemy.state = 0;
        enemy.activate();
    }

    /** The hazard is put on a lane ahead of the player. */
    public static void spawnHazard() {
        Animation hazard = GameCanvas.hazard;
        Animation player = GameCanvas.player;
        if (hazard.active || player.state == 9) {
            return;
        }
        hazard.moveTo(player.column, player.posX, 12000);
        hazard.posY = laneCentres[0][GameCanvas.rnd(0, laneCentres[0].length)];
        hazard.lane = hazard.posY;
        hazard.energy = 1;
        hazard.activate();
    }

    /** Takes the hazard off the road. */
    public static void removeHazard() {
        GameCanvas.hazard.active = false;
    }

    /** How far b runs ahead of a, the shorter way round the track. */
    public static int distanceBetween(Animation a, Animation b) {
        int lap = GameCanvas.segmentCount * 1000;
        int d = (b.column - a.column) * 1000 + b.posX - a.posX;
        if (d > lap / 2) {
            d -= lap;
        } else if (d < -lap / 2) {
            d += lap;
        }
        return d;
    }

    public void reset(int column, int depth) {
        setPosition(column, depth);
        speed = 0;
        state = 0;
    }

    /** Puts the actor back on the road here, stopped and in the middle (the restart after a wreck). */
    public void setPosition(int column, int depth) {
        this.column = column;
        this.depth = depth;
        posX = depth;
        speed = 0;
        state = 0;
        steer = 0;
        if (kind == 0) {
            posY = 0;
        }
    }

    public void moveTo(int column, int depth, int distance) {
        setPosition(column, depth);
        advance(distance);
    }

    public void activate() {
        active = true;
        state = 0;
        wait = 0;
        drawnSequence = -1;
        if (kind == 1 && tableRow >= 0) {
            lane = posY;
        }
    }

    public void release() {
        active = false;
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i] = null;
            }
            parts = null;
        }
    }

    public void setFrameSlot(int sequence) {
        this.frameSlot = sequence;
    }

    /** Traffic: the object whose frames it draws (frame slot 5 + object). */
    public void setModel(int model) {
        frameSlot = model;
        state = 0;
        energy = 1;
        drawnSequence = -1;
    }

    /** The player each frame: once the race is over it brakes to a stop by itself. */
    public void update(int step) {
        frameStep = step;
        if (raceOver() && speed > 0) {
            speed -= BRAKE / 2 * step / 1000;
            if (speed < 0) {
                speed = 0;
            }
            advance(speed * step >> 10);
        }
    }

    /** A body left by a takedown slides to a stop and goes after a while. */
    public void age(int step) {
        if (active) {
            timer -= step;
            if (timer <= 0) {
                active = false;
            }
        }
    }

    /** A rival left behind, or wrecked a while ago, takes the next row ahead of the player. */
    public void updateRival(int step) {
        Animation player = GameCanvas.player;
        if (mode == 3 || raceOver()) {
            return;
        }
        if (!active) {
            if (mode == 4) {
                timer -= step;
                if (timer <= 0) {
                    nextRow(player);
                }
            }
            return;
        }
        if (tableRow >= 0 && distanceBetween(player, this) < -PASSED) {
            raceTable[tableRow][6] = -2;
            nextRow(player);
        }
    }

    /** The enemy car drops back and leaves when its time is up or the player got away. */
    public void updateEnemy(int step) {
        if (!active) {
            return;
        }
        timer -= step;
        if (timer <= 0 || distanceBetween(GameCanvas.player, this) < -15000) {
            active = false;
        }
    }

    /** The hazard wrecks the player who runs into it, and goes once the player has passed it. */
    public void updateHazard(int step) {
        Animation player = GameCanvas.player;
        int gap = distanceBetween(player, this);
        if (active && gap < -3000) {
            active = false;
        } else if (active && player.state != 9 && Math.abs(gap) < CAR_LENGTH && Math.abs(player.posY - posY) < CAR_WIDTH) {
            collide(player, gap);
        }
    }

    /** The finish flag stands over the line during the last lap. */
    public void updateFinish(int step) {
        boolean lastLap = GameCanvas.lap == GameCanvas.lapCount;
        if (lastLap && !active) {
            setPosition(0, 0);
        }
        active = lastLap;
    }

    public void tickTimers(int step) {
        if (wait > 0) {
            wait -= step;
        }
    }

    /** Drives the actor for step milliseconds: the player from the keys, the others by themselves. */
    public void step(int step) {
        if (kind == 0) {
            // No time passes before the start, when a key press starts the countdown instead.
            if (!raceOver() && step > 0) {
                drive(step);
            }
            return;
        }
        int target = 0;
        int accel = accelerations[1];
        Animation player = GameCanvas.player;
        int gap = distanceBetween(player, this);
        if (kind == 1) {
            if (state == 9) {
                target = 0;
            } else {
                target = speeds[1] * raceTable[tableRow][0] >> 8;
            }
        } else if (kind == 3) {
            target = gap < 0 ? speeds[1] : player.speed;
            if (energy <= 0) {
                target = 0;
            }
        } else {
            accel = -4000;
        }
        if (speed < target) {
            speed += accel * step / 1000;
            if (speed > target) {
                speed = target;
            }
        } else {
            speed -= BRAKE * step / 1000;
            if (speed < target) {
                speed = target;
            }
        }
        if (speed < 0) {
            speed = 0;
        }
        int reach = lane - posY;
        int move = 900 * step / 1000;
        if (reach > move) {
            reach = move;
        } else if (reach < -move) {
            reach = -move;
        }
        posY += reach;
        steer = reach > 0 ? 1 : reach < 0 ? -1 : 0;
        advance(speed * step >> 10);
    }

    /**
     * Rivals, bodies and the enemy pick where across the road to go, traffic drives on; each meets
     * the player if they touch.
     */
    public void chase(Animation other) {
        int gap = distanceBetween(other, this);
        if (kind == 4) {
            if (state != 9) {
                speed = mode == 1 ? 4200 : mode == 3 ? 6400 : mode == 4 ? -4200 : 0;
            } else {
                speed = 0;
            }
            advance(speed * frameStep >> 10);
            gap = distanceBetween(other, this);
            int side = other.posY - posY;
            // Passing close by without touching is a near miss.
            if (gap < -CAR_LENGTH && lane == 1 && state != 9 && Math.abs(side) < CAR_WIDTH * 2) {
                GameCanvas.triggerEvent(3);
            }
            lane = gap > 0 ? 1 : 0;
        } else if (kind == 1 && state != 9) {
            if (wait <= 0) {
                wait = raceTable[tableRow][2] > 0 ? 2000 + raceTable[tableRow][2] / 4 : 3000;
                int[] lanes = laneCentres[0];
                if (Math.abs(gap) < 3000 && GameCanvas.rnd(0, 2) == 0) {
                    // Close to the player it goes for the player's line.
                    mode = mode == 3 ? 3 : 2;
                    lane = other.posY;
                } else {
                    if (mode != 3) {
                        mode = 0;
                    }
                    lane = lanes[GameCanvas.rnd(0, lanes.length)];
                }
            }
        } else if (kind == 3) {
            lane = other.posY;
        }
        if (!active || state == 9 && kind != 2 || other.state == 9) {
            return;
        }
        int length = kind == 2 ? dimensions[6] : CAR_LENGTH;
        int width = kind == 2 ? dimensions[5] : CAR_WIDTH;
        if (Math.abs(gap) < length && Math.abs(other.posY - posY) < width) {
            collide(other, gap);
        }
    }

    public int remainingEnergy() {
        if (kind == 1) {
            return tableRow >= 0 ? raceTable[tableRow][4] : 0;
        }
        return energy;
    }

    /** How far the rival runs ahead of the player (below 0 once the player is past it). */
    public int distanceAhead() {
        return distanceBetween(GameCanvas.player, this);
    }

    /** Draws the actor in road column k, scaled by its distance from the camera. */
    public void draw(int k) {
        int[] at = project(k, posX, posY);
        if (at == null) {
            return;
        }
        if (kind == 3 || kind == 5) {
            if (parts[0].anim != null) {
                parts[0].draw(at[0], at[1]);
            }
            return;
        }
        int slot = frameSlot;
        if (GameCanvas.framePixels == null || slot >= GameCanvas.framePixels.length || GameCanvas.framePixels[slot] == null) {
            return;
        }
        int[] ids = GameCanvas.sequenceStarts[slot];
        int group = 0;
        if (state == 9 && ids.length > 3) {
            group = 2;
        } else if (steer != 0 && ids.length > 2) {
            group = 1;
        }
        int frame = ids[group];
        if (frame >= GameCanvas.framePixels[slot].length) {
            return;
        }
        int scale = at[2];
        if (scale > 512) {
            scale = 512;
        }
        int srcW = GameCanvas.frameWidths[slot][frame];
        int srcH = GameCanvas.frameHeights[slot][frame];
        int w = srcW * scale >> 9;
        int h = srcH * scale >> 9;
        if (w < 1 || h < 1 || GameCanvas.rgbBuffer == null || w * h > GameCanvas.rgbBuffer.length) {
            return;
        }
        GameCanvas.drawTransformed(GameCanvas.rgbBuffer, GameCanvas.framePixels[slot][frame], w, h, srcW, srcH, at[0], at[1],
                GameCanvas.frameOffsetX[slot][frame] * scale >> 9, GameCanvas.frameOffsetY[slot][frame] * scale >> 9,
                steer > 0 ? 1 : 0, GameCanvas.columnClipY[k]);
    }

    /** Draws the player's car where the camera follows it, turned as it steers. */
    public void drawAsPlayer(int k) {
        int[] at = project(k, posX, posY);
        if (at == null) {
            return;
        }
        int look = state == 9 ? 3 : steer < 0 ? 1 : steer > 0 ? 2 : 0;
        if (look != drawnSequence) {
            parts[0].startSequence(look);
            drawnSequence = look;
        }
        parts[0].draw(at[0], at[1]);
        if (GameCanvas.boost > 0 && parts[2] != null && parts[2].anim != null) {
            parts[2].draw(at[0], at[1]);
        }
    }

    /** Nothing is left of traffic the player is past, or that is far out of sight. */
    public void dropIfOutOfRange() {
        if (active) {
            int gap = distanceBetween(GameCanvas.player, this);
            if (gap < -2000 || gap > 30000) {
                active = false;
            }
        }
    }

    // Screen x, y and scale (512 = the size at the player's distance) of a point in road column k,
    // or null when it is behind the camera.
    private static int[] project(int k, int along, int across) {
        int z = GameCanvas.columnDepths[k] + GameCanvas.columnStepDepth[k] * along / 1000;
        if (z <= 100) {
            return null;
        }
        int x = GameCanvas.columnX[k] + GameCanvas.columnStepX[k] * along / 1000 + across;
        int height = GameCanvas.columnHeights[k] + GameCanvas.columnStepHeight[k] * along / 1000;
        int[] at = new int[3];
        at[0] = 104 + x * GameCanvas.focalLength / z;
        at[1] = GameCanvas.viewCenterY - height * GameCanvas.focalLength / z;
        at[2] = 512 * 640 / z;
        return at;
    }

    // Moves the actor this many units along the track, across segment ends and the lap.
    private void advance(int units) {
        int segments = GameCanvas.segmentCount;
        posX += units;
        while (posX >= 1000) {
            posX -= 1000;
            if (++column >= segments) {
                column = 0;
            }
        }
        while (posX < 0) {
            posX += 1000;
            if (--column < 0) {
                column = segments - 1;
            }
        }
        depth = posX;
    }

    private static boolean raceOver() {
        return GameCanvas.lap > GameCanvas.lapCount
                || GameCanvas.carState[2] == 3 && raceTable[0][4] <= 0;
    }

    // The player's car: up accelerates, down brakes, left and right steer, fire lets off a nitro.
    private void drive(int step) {
        byte[] keys = GameCanvas.keyStates;
        int top = speeds[1];
        int accel = accelerations[1];
        if (GameCanvas.boost > 0) {
            top = top * 5 / 4;
            accel *= 2;
        }
        boolean offRoad = Math.abs(posY) > GameCanvas.roadHalfWidth;
        if (offRoad) {
            top /= 2;
        }
        // Each higher gear pulls less: full below speeds[2], then 3/4, 1/2 and 1/4.
        for (int g = 2; g <= 4; g++) {
            if (speed > speeds[g]) {
                accel = accel * (6 - g) / (7 - g);
            }
        }
        if (keys[2] > 0) {
            speed -= BRAKE * step / 1000;
        } else if (keys[1] > 0 && speed < top) {
            speed += accel * step / 1000;
            if (speed > top) {
                speed = top;
            }
        } else {
            speed -= (speed > top ? 4 * COAST : COAST) * step / 1000;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (keys[7] < 0) {
            keys[7] = 0;
            if (GameCanvas.nitroLevel > 0 && GameCanvas.boost <= 0 && speed > 0) {
                GameCanvas.startLevelDrop();
                GameCanvas.boost = 5000;
                GameCanvas.cameraMoveTimer = 5000;
                cameraEntry = 1;
            }
        }
        steer = 0;
        if (speed > 0) {
            int turn = (600 + speed / 12) * step / 1000;
            if (keys[3] > 0) {
                posY -= turn;
                steer = -1;
            } else if (keys[4] > 0) {
                posY += turn;
                steer = 1;
            }
            // Bends push the car toward their outside.
            posY -= GameCanvas.segmentBends[column] * speed * step >> 18;
        }
        int edge = GameCanvas.roadHalfWidth + 500;
        if (posY > edge) {
            posY = edge;
        } else if (posY < -edge) {
            posY = -edge;
        }
        advance(speed * step >> 10);
        if (speed > 0) {
            GameCanvas.triggerEvent(speed * 3 >= speeds[1] * 2 ? 4 : 5);
            if (posY < -GameCanvas.laneWidth / 2 && speed * 2 > speeds[1]) {
                // On the far lane, against the traffic.
                GameCanvas.triggerEvent(2);
            }
            if (steer != 0 && GameCanvas.segmentBends[column] != 0 && speed * 3 >= speeds[1] * 2) {
                GameCanvas.triggerEvent(1);
            }
        }
        if (speed > 14222 && !overSpeed) {
            GameCanvas.triggerEvent(6);
        }
        overSpeed = speed > 14222;
    }

    // The player (other) and this actor touch; gap is how far this one runs ahead of the player.
    private void collide(Animation player, int gap) {
        int closing = gap > 0 ? player.speed - speed : speed - player.speed;
        closingSpeed = Math.abs(closing);
        if (kind == 4) {
            if (state == 9) {
                return;
            }
            if (gap > 0 && closing > CRASH_SPEED || mode == 4) {
                crash(1);
                return;
            }
            GameCanvas.onEvent(player, this);
            state = 9;
            energy = 0;
            posY += player.posY < posY ? 400 : -400;
            player.speed -= closingSpeed / 2;
            GameCanvas.startShake(300, 1, 1);
            return;
        }
        if (kind == 5) {
            crash(2);
            return;
        }
        if (kind == 2) {
            if (energy > 0) {
                GameCanvas.onEvent(player, this);
                energy = 0;
                player.speed = player.speed * 3 / 4;
                GameCanvas.startShake(300, 1, 2);
            }
            return;
        }
        // Cars: the one behind, or the player steering into the side of one, does the hitting.
        boolean playerHits = gap > CAR_LENGTH / 3 || player.steer != 0 && (player.steer > 0) == (posY > player.posY);
        if (playerHits) {
            int damage = 25 + closingSpeed * player.stats[4] / 10000;
            if (kind == 1) {
                raceTable[tableRow][4] -= damage;
            } else {
                energy -= damage;
            }
            speed -= closingSpeed / 2;
            posY += posY > player.posY ? 250 : -250;
            if (remainingEnergy() <= 0) {
                takedown();
            }
            GameCanvas.onEvent(player, this);
            GameCanvas.startShake(400, 2, 1);
        } else {
            GameCanvas.onEvent(this, player);
            player.speed -= closingSpeed / 2 + 500;
            player.posY += player.posY > posY ? 250 : -250;
            GameCanvas.startShake(400, 1, 3);
        }
        // A hit is counted once; the cars must part before they meet again.
        if (gap > 0) {
            player.speed = Math.min(player.speed, speed);
            player.advance(-(CAR_LENGTH - gap));
        } else {
            advance(-(CAR_LENGTH + gap));
        }
        if (player.speed < 0) {
            player.speed = 0;
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    // A rival or the enemy wrecked by the player: it stops, leaves a body and slows the game.
    private void takedown() {
        state = 9;
        active = false;
        if (kind == 1) {
            mode = mode == 3 ? 3 : 4;
            timer = 4000;
        } else {
            energy = 0;
        }
        Animation body = GameCanvas.bodies[0];
        body.setPosition(column, posX);
        body.posY = posY;
        body.lane = posY;
        body.speed = speed;
        body.energy = 1;
        body.timer = 8000;
        body.active = true;
        GameCanvas.cameraMoveTimer = 5000;
        GameCanvas.startBarHighlight();
    }

    // The player wrecks: the race waits in GameCanvas until it puts the car back on the road.
    private static void crash(int reason) {
        Animation player = GameCanvas.player;
        if (GameCanvas.crashed) {
            return;
        }
        GameCanvas.crashed = true;
        GameCanvas.deathReason = (byte) reason;
        GameCanvas.crashTimer = 0;
        GameCanvas.crashSummaryShown = false;
        player.speed = 0;
        player.state = 9;
        GameCanvas.startShake(600, 2, 3);
    }

    // Takes the race table row, the player meets it gap units ahead.
    private void takeRow(int row, Animation player, int gap) {
        tableRow = row;
        moveTo(player.column, player.posX, gap);
        posY = laneCentres[0][GameCanvas.rnd(0, laneCentres[0].length)];
        speed = player.speed * 9 / 10;
        activate();
    }

    // The nearest row ahead of the player that no rival holds: it shows up some way ahead.
    private void nextRow(Animation player) {
        Animation[] rivals = GameCanvas.rivals;
        int below = GameCanvas.raceRowCount;
        for (int i = 0; i < rivals.length; i++) {
            if (rivals[i] != this && rivals[i].tableRow >= 0 && rivals[i].tableRow < below) {
                below = rivals[i].tableRow;
            }
        }
        int row = below - 1;
        while (row >= 0 && (raceTable[row][4] <= 0 || raceTable[row][6] == -2)) {
            row--;
        }
        active = false;
        tableRow = -1;
        mode = 0;
        state = 0;
        if (row >= 0) {
            takeRow(row, player, 4000 + raceTable[row][2] / 2);
        }
    }
}
