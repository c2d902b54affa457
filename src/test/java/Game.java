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
        MicroEmu.waitFor("screen " + screen, 15000, () -> state() == screen && MicroEmu.getInt(GC, "cameraY") < 0);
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

    /** A new game started as a player does: sound on, past the title, on the main menu. */
    static void newGame() throws Exception {
        MicroEmu.start("cMIDlet");
        waitState(4);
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

    /** Goes back with the right soft key and waits for the screen below. */
    static void back(int below) throws InterruptedException {
        MicroEmu.press(MicroEmu.SOFT2);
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
}
