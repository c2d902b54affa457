import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Plays the 320x240 build (GloftASP2) through MicroEmu as a player does. Screens are the values of
 * Renderer.gameState; most are built in one state and shown in the next.
 */
final class Game320 {

    static final String R = "Renderer";
    static final int LANGUAGE = 6, SOUND = 7, TITLE = 9, MAIN = 11, MODES = 13, CARS = 15, CHOSEN = 17, TUNING = 19,
            TRACKS = 21, BET = 23, OPTIONS = 25, HELP = 39, CREDITS = 41, EXIT = 42, MORE_GAMES = 53;

    static int state() {
        return MicroEmu.getInt(R, "gameState");
    }

    static int cursor() {
        return MicroEmu.getInt(R, "selectedIndex");
    }

    /** Waits until this screen shows and has slid in. */
    static void waitState(int screen) throws InterruptedException {
        MicroEmu.waitFor("screen " + screen, 15000, () -> state() == screen && MicroEmu.getInt(R, "counter") < 0);
        MicroEmu.waitFrames(1);
    }

    /**
     * A game started as a player does, through the language screen on a first start, to the main
     * menu. Sound off: a sound played reads BGM.pak on SoundPlayer's thread through the pak reader
     * the game's own loading uses at the same time.
     */
    static void newGame() throws Exception {
        MicroEmu.start("GloftASP2");
        MicroEmu.waitFor("language or sound prompt", 15000, () -> state() == LANGUAGE || state() == SOUND);
        if (state() == LANGUAGE) {
            waitState(LANGUAGE);
            MicroEmu.press(MicroEmu.FIRE);
        }
        waitState(SOUND);
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        waitState(TITLE);
        MicroEmu.press(MicroEmu.FIRE);
        waitState(MAIN);
    }

    /** The main menu on its first row: the game running there, else a new one. */
    static void mainMenu() throws Exception {
        if (MicroEmu.running() && state() == MAIN) {
            while (cursor() != 0) {
                MicroEmu.press(MicroEmu.UP);
            }
            return;
        }
        newGame();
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

    /** The first y from this one down where the menu highlight (its orange edge) crosses x 160. */
    static int highlightY(int from) {
        for (int y = from; y < 240; y++) {
            if (MicroEmu.pixel(160, y) == 0xF0A020) {
                return y;
            }
        }
        return -1;
    }
}
