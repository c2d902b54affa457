/**
 * A race actor of the 208x208 build: the player car (kind 0), a rival (1), a body (2), the enemy
 * car (3), traffic (4), the hazard (5) or the finish flag (6). GameCanvas keeps them in player,
 * cloudHandlers, bodies, enemy, bridgeHandlers, ambientSky and finishSpriteSet.
 */
public final class Animation {

    /**
     * The race table, one row of 7 per racer from TRACK.pak: [0] speed out of 256, [1], [2] times
     * 1000, [3], [4] energy (above 0 while in the race), [5] the starting energy, [6] the rank.
     */
    public static int[][] moveableEntityState;
    public static int[][] pathTables;

    public boolean active;
    public int kind;
    public int variant;
    public int mode;
    public int state;
    public int index;

    // Position: segment (column), depth, offset inside the segment (posX) and across it (posY).
    public int column;
    public int depth;
    public int posX;
    public int posY;
    public int slot;
    public int sequence;
    public int y;
    public int speed;
    public int range;
    public int wait;
    public int steer;
    public int spawnBlock;
    public int spriteId;
    public int stepIndex;
    public int[] timeTable;

    // Car data from CAR.pak, filled by GameCanvas.loadCar.
    public short[] stats;
    public int[] offsets = new int[5];
    public int[] speeds = new int[5];
    public byte gear;
    public boolean mirrored;
    public short[] scores;

    // Players registered with GameCanvas.addSlot; they get their AnimData when the race loads.
    public AnimPlayer[] parts;

    public Animation(int kind, int variant) {
        this.kind = kind;
        this.variant = variant;
        parts = new AnimPlayer[5];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new AnimPlayer();
        }
        timeTable = new int[2];
    }

    public static void reset() {
    }

    public static void grantBonusB() {
    }

    public static void grantBonusC() {
    }

    public static void resetBonus() {
    }

    public static int distanceBetween(Animation a, Animation b) {
        return 0;
    }

    public void reset(int column, int depth) {
        setPosition(column, depth);
        speed = 0;
        state = 0;
    }

    public void setPosition(int column, int depth) {
        this.column = column;
        this.depth = depth;
    }

    public void moveTo(int column, int depth, int distance) {
        setPosition(column, depth);
    }

    public void activate() {
        active = true;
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

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setModel(int model) {
    }

    public void update(int step) {
    }

    public void age(int step) {
    }

    public void updateCloud(int step) {
    }

    public void updateTimers(int step) {
    }

    public void updateSky(int step) {
    }

    public void updateFinish(int step) {
    }

    public void tickTimers(int step) {
    }

    public void step(int step) {
    }

    public void chase(Animation other) {
    }

    public int remainingTime() {
        return 0;
    }

    public int getDelay() {
        return 0;
    }

    public void draw(int column) {
    }

    public void drawAsPlayer(int column) {
    }

    public void finished() {
    }
}
