import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Consumer;

/**
 * Plays the 208x208 build (cMIDlet) through MicroEmu as a player does. Screens are the values of
 * GameCanvas.screenState; each is built in an odd state and shown in the even one after it.
 */
final class Game {

    static final String GC = "GameCanvas";
    static final int MAIN = 8, MODES = 10, CARS = 12, CHOSEN = 14, PARTS = 16, TRACKS = 18, BET = 20,
            OPTIONS = 22, HELP = 36, CREDITS = 38, EXIT = 39;
    /** Save record offsets: nine ints each for owned options, new-option marks, chosen options. */
    static final int OWNED = 6, NEW_MODES = 42, NEW_CARS = 46, NEW_TRACKS = 50, NEW_OPTIONS = 54, CHOSEN_OPTIONS = 90,
            MONEY = 126;

    static int state() {
        return MicroEmu.getInt(GC, "screenState");
    }

    static int cursor() {
        return MicroEmu.getInt(GC, "cursor");
    }

    static int[] ints(String field) {
        return (int[]) MicroEmu.get(GC, field);
    }

    /** Waits until this screen shows and has slid in. */
    static void waitState(int screen) throws InterruptedException {
        MicroEmu.waitFor("screen " + screen, 15000, () -> state() == screen && MicroEmu.getInt(GC, "transitionFrames") < 0);
        MicroEmu.waitFrames(1);
    }

    /** The main menu on its first row: the game running there, else a new one. */
    static void mainMenu() throws Exception {
        if (MicroEmu.running() && state() == MAIN && MicroEmu.getInt(GC, "pageIndex") == 0) {
            while (cursor() != 0) {
                MicroEmu.press(MicroEmu.UP);
            }
            return;
        }
        newGame();
    }

    /**
     * Set, new games answer no to the sound: MicroEmulator without a sound device reports a
     * started player as playing for ever, and a race pays only once its win or lose tune ended.
     */
    static boolean soundOff;

    /** A new game started as a player does: sound on, past the title, on the main menu. */
    static void newGame() throws Exception {
        MicroEmu.start("cMIDlet");
        waitState(4);
        if (soundOff) {
            MicroEmu.press(MicroEmu.DOWN);
        }
        MicroEmu.press(MicroEmu.FIRE);
        waitState(6);
        MicroEmu.press(MicroEmu.FIRE);
        waitState(MAIN);
    }

    /** Takes the record a first start writes, lets edit change it, then starts a game with it. */
    static byte[] mainMenuWith(Consumer<byte[]> edit) throws Exception {
        MicroEmu.clearRecords();
        MicroEmu.start("cMIDlet");
        waitState(4);
        byte[] record = MicroEmu.record();
        edit.accept(record);
        MicroEmu.writeRecord(record);
        newGame();
        return record;
    }

    /** Moves down to this row of the menu shown, selects it and waits for the next screen. */
    static void choose(int row, int next) throws InterruptedException {
        for (int i = 0; i < 12 && cursor() != row; i++) {
            MicroEmu.press(MicroEmu.DOWN);
        }
        assertEquals(row, cursor());
        MicroEmu.press(MicroEmu.FIRE);
        waitState(next);
    }

    /** Goes back with the left soft key (BACK) and waits for the screen below. */
    static void back(int below) throws InterruptedException {
        MicroEmu.press(MicroEmu.SOFT1);
        waitState(below);
    }

    /** A big-endian int of the save record. */
    static int at(byte[] record, int offset) {
        return (record[offset] & 255) << 24 | (record[offset + 1] & 255) << 16 | (record[offset + 2] & 255) << 8
                | record[offset + 3] & 255;
    }

    static void put(byte[] record, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            record[offset + i] = (byte) (value >>> 24 - 8 * i);
        }
    }

    /** The first row from the top where the menu highlight (its orange edge) crosses x 150. */
    static int highlightY() {
        for (int y = 0; y < 208; y++) {
            if (MicroEmu.pixel(150, y) == 0xF0A020) {
                return y;
            }
        }
        return -1;
    }

    static final int RACE = 44, BRIEFING = 45, PAUSE = 46, CONFIRM = 47;

    /** A field of a race actor (an Animation the game holds). */
    static int actor(Object animation, String field) {
        try {
            java.lang.reflect.Field f = animation.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(animation) instanceof Boolean ? ((Boolean) f.get(animation) ? 1 : 0) : ((Number) f.get(animation)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How far the actor runs ahead of the player along the track. */
    static int ahead(Object player, Object animation) {
        int lap = MicroEmu.getInt(GC, "segmentCount") * 1000;
        int d = (actor(animation, "column") - actor(player, "column")) * 1000 + actor(animation, "posX") - actor(player, "posX");
        return d > lap / 2 ? d - lap : d < -lap / 2 ? d + lap : d;
    }

    /** From the main menu: a race of this mode on the first track with the first car, to its briefing. */
    static void raceOfMode(int mode) throws InterruptedException {
        choose(1, MODES);
        if (mode == 3) {
            for (int i = 0; i < 4 && cursor() != 3; i++) {
                MicroEmu.press(MicroEmu.DOWN);
            }
            MicroEmu.press(MicroEmu.FIRE);
        } else {
            choose(mode, mode == 1 ? BET : TRACKS);
            choose(0, CARS);
            MicroEmu.press(MicroEmu.FIRE);
            waitState(CHOSEN);
            choose(1, BRIEFING);
        }
        startRace();
    }

    /** From the briefing: starts the countdown and waits for the race. */
    static void startRace() throws InterruptedException {
        MicroEmu.waitFor("briefing", 30000, () -> state() == BRIEFING);
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFor("the start", 10000, () -> state() == RACE);
    }

    /**
     * Drives as a player does until the race stops being driven or the time is up: holds up,
     * goes for the rivals close ahead, keeps off the traffic and the hazard in other lanes, and
     * lets off a nitro when one is ready and nothing is in the way.
     */
    static void drive(long millis) throws InterruptedException {
        MicroEmu.display().keyPressed(MicroEmu.UP);
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (state() == RACE || state() == PAUSE)) {
            Object player = MicroEmu.get(GC, "player");
            int y = actor(player, "posY");
            int target = 0;
            int nearest = 6000;
            for (Object rival : (Object[]) MicroEmu.get(GC, "rivals")) {
                int gap = ahead(player, rival);
                if (actor(rival, "active") == 1 && gap > -300 && gap < nearest) {
                    nearest = gap;
                    target = actor(rival, "posY");
                }
            }
            Object enemy = MicroEmu.get(GC, "enemy");
            if (nearest == 6000 && actor(enemy, "active") == 1 && Math.abs(ahead(player, enemy)) < 2000) {
                target = actor(enemy, "posY");
            }
            boolean clear = true;
            java.util.List<Object> obstacles = new java.util.ArrayList<>(java.util.List.of((Object[]) MicroEmu.get(GC, "traffic")));
            obstacles.add(MicroEmu.get(GC, "hazard"));
            int[] lanes = {0, -672, 672};
            for (int pass = 0; pass < 4; pass++) {
                boolean moved = false;
                for (Object o : obstacles) {
                    int gap = ahead(player, o);
                    if (actor(o, "active") == 1 && actor(o, "state") != 9 && gap > 0 && gap < 6000) {
                        clear = false;
                        if (Math.abs(actor(o, "posY") - target) < 600) {
                            target = lanes[(pass + 1) % 3] == actor(o, "posY") ? lanes[(pass + 2) % 3] : lanes[(pass + 1) % 3];
                            moved = true;
                        }
                    }
                }
                if (!moved) {
                    break;
                }
            }
            int turn = target - y > 120 ? 1 : target - y < -120 ? -1 : 0;
            if (turn != held) {
                if (held != 0) {
                    MicroEmu.display().keyReleased(held < 0 ? MicroEmu.LEFT : MicroEmu.RIGHT);
                }
                if (turn != 0) {
                    MicroEmu.display().keyPressed(turn < 0 ? MicroEmu.LEFT : MicroEmu.RIGHT);
                }
                held = turn;
            }
            if (clear && state() == RACE && MicroEmu.getInt(GC, "nitroLevel") > 0 && MicroEmu.getInt(GC, "boost") <= 0) {
                MicroEmu.press(MicroEmu.FIRE);
            }
            MicroEmu.waitFrames(1);
        }
        if (held != 0) {
            MicroEmu.display().keyReleased(held < 0 ? MicroEmu.LEFT : MicroEmu.RIGHT);
        }
        MicroEmu.display().keyReleased(MicroEmu.UP);
    }
}
