/*
 * Drives the 320x240 build "GloftASP2" through MicroEmu with a French locale: the first test
 * clears every record store and starts the game, then tests in a fixed @Order walk the main menu,
 * race set-up, options, help, credits and exit on that same running game, each from
 * Game320.mainMenu(). Game state is read by reflection as static fields of the class named by R.
 * Later tests depend on earlier ones: the options test steps the language chosen on the first
 * start, and the exit, which ends the MIDlet, runs last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.IntStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The 320x240 build from its first start to the main menu and the screens the menu opens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class) // one game serves all; the exit ends it
class Menu320Test {

    /**
     * The class name handed to MicroEmu's reflective getters throughout.
     */
    static final String R = Game320.R;

    @BeforeAll
    static void phone() {
        // A no-op if another test class already initialised the emulator in this JVM, in which
        // case the phone keeps that size.
        MicroEmu.init(320, 240);
        // Set before the first test's start, so the game sees it when it picks its language row.
        System.setProperty("microedition.locale", "fr-FR");
    }

    /**
     * The named static field of R cast to int[]; a field of another type throws
     * ClassCastException.
     */
    static int[] ints(String field) {
        return (int[]) MicroEmu.get(R, field);
    }

    @Test
    @Order(1)
    void firstStartGoesThroughSplashLanguageSoundPromptAndTitleToTheMainMenu() throws Exception {
        int logFrom = MicroEmu.log().length();
        // With no saved records the start counts as a first start, which is what brings up the
        // language screen.
        MicroEmu.clearRecords();
        MicroEmu.start("GloftASP2");
        MicroEmu.waitFor("loading", 5000, () -> Game320.state() == 1);
        long loading = System.currentTimeMillis();
        Game320.waitState(Game320.LANGUAGE);
        assertTrue(System.currentTimeMillis() - loading >= 2900, "splash held 3 s");
        // The rows follow EN, DE, ES, FR, IT, BR, so fr-FR is row 3.
        assertEquals(3, Game320.cursor(), "the phone's locale (fr-FR) picks the row");
        // DOWN from row 3 reaches row 4, IT, and the text file switches at once.
        MicroEmu.press(MicroEmu.DOWN);
        assertEquals("/TEXT_IT.pak", MicroEmu.get(R, "textPath"), "moving the row switches the language");
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.SOUND);
        // DOWN then FIRE picks the second sound row, after which soundLevel reads 0.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        Game320.waitState(Game320.TITLE);
        assertEquals(0, MicroEmu.getInt(R, "soundLevel"), "sound off");
        MicroEmu.press('0');
        Game320.waitState(Game320.MAIN);
        int top = Game320.highlightY(0);
        // The range allows for how the highlight box sits around the row at y 80.
        assertTrue(top > 60 && top < 80, "the highlight on the first row (y 80): " + top);
        // Lines with "Must be implemented" count as failures as well as exceptions and errors.
        String[] troubles = Arrays.stream(MicroEmu.log().substring(logFrom).split("\n"))
                .filter(l -> (l.contains("Exception") || l.contains("Error") || l.contains("Must be implemented"))
                        && !l.contains("MidiUnavailableException") && !l.contains("No line matching"))
                .toArray(String[]::new);
        assertEquals(0, troubles.length, "exceptions other than the missing sound line:\n" + String.join("\n", troubles));
    }

    @Test
    @Order(2)
    void mainMenuWrapsAndItsRowsOpenTheirScreensAndComeBack() throws Exception {
        Game320.mainMenu();
        // Eight rows: UP from row 0 wraps to row 7, DOWN returns to 0, and SOFT2 leaves the state
        // at MAIN.
        MicroEmu.press(MicroEmu.UP);
        assertEquals(7, Game320.cursor());
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.SOFT2);
        assertEquals(Game320.MAIN, Game320.state(), "no way back from the main menu");
        // Row 5 opens help through a loading state and is tested on its own.
        int[][] rows = {{1, Game320.MODES}, {2, Game320.CARS}, {4, Game320.OPTIONS}, {6, Game320.CREDITS},
                {7, Game320.EXIT}};
        for (int[] row : rows) {
            Game320.choose(row[0], row[1]);
            Game320.back(Game320.MAIN);
            assertEquals(row[0], Game320.cursor());
        }
    }

    @Test
    @Order(3)
    void raceSetUpRefusesLockedModesTracksAndCarsAndStacksItsMenus() throws Exception {
        Game320.mainMenu();
        Game320.choose(1, Game320.MODES);
        // From mode 0, UP wraps to 1, and two DOWNs come back to 1.
        MicroEmu.press(MicroEmu.UP);
        assertEquals(1, Game320.cursor(), "the cursor wraps over the two open modes only");
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.DOWN);
        assertEquals(1, Game320.cursor());
        Game320.choose(1, Game320.BET);
        // Bet row 2 opens the cars, and carSettings[3] records that row.
        Game320.choose(2, Game320.CARS);
        assertEquals(2, ints("carSettings")[3], "the bet row");
        Game320.back(Game320.BET);
        Game320.back(Game320.MODES);
        assertEquals(1, Game320.cursor());
        Game320.choose(0, Game320.TRACKS);
        // The open track's banner colour at (4, 20), compared with the locked one below.
        int openBanner = MicroEmu.pixel(4, 20);
        // Two DOWNs reach track index 2, shown as track 3 in the messages.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.DOWN);
        MicroEmu.waitFrames(14);
        assertEquals(0, MicroEmu.pixel(4, 20), "a locked track's banner: its price in place of its picture");
        assertTrue(IntStream.range(60, 260).anyMatch(x -> MicroEmu.pixel(x, 24) != 0), "the price written");
        assertTrue(openBanner != 0);
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFrames(3);
        assertEquals(Game320.TRACKS, Game320.state(), "track 3 is locked");
        // UP to track 1, whose FIRE opens the cars with carSettings[1] set to 1.
        MicroEmu.press(MicroEmu.UP);
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.CARS);
        assertEquals(1, ints("carSettings")[1]);
        // LEFT from car 0 wraps to 9, so there are ten cars.
        MicroEmu.press(MicroEmu.LEFT);
        assertEquals(9, Game320.cursor(), "cars wrap");
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFrames(3);
        assertEquals(Game320.CARS, Game320.state(), "car 10 is locked");
        // Two RIGHTs go 9, 0, 1 (car 2) and DOWN picks its second paint.
        MicroEmu.press(MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.DOWN);
        assertEquals(1, ints("carSettings")[4], "the second paint of car 2");
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.CHOSEN);
        Game320.choose(0, Game320.TUNING);
        // Each back returns to the screen before it with its cursor where it was, ending on
        // main-menu row 1.
        Game320.back(Game320.CHOSEN);
        Game320.back(Game320.CARS);
        assertEquals(1, Game320.cursor());
        Game320.back(Game320.TRACKS);
        assertEquals(1, Game320.cursor());
        Game320.back(Game320.MODES);
        Game320.back(Game320.MAIN);
        assertEquals(1, Game320.cursor());
    }

    @Test
    @Order(4)
    void optionsChangeEachSettingAndAreSavedOnLeaving() throws Exception {
        Game320.mainMenu();
        Game320.choose(4, Game320.OPTIONS);
        // The current texts array is kept so the language change below can be shown to replace it.
        byte[][] texts = (byte[][]) MicroEmu.get(R, "textData");
        int language = MicroEmu.getInt(R, "languageIndex");
        MicroEmu.press(MicroEmu.FIRE);
        // DOWN to the sound row; LEFT from 0 wraps to 3.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.LEFT);
        assertEquals(3, MicroEmu.getInt(R, "soundLevel"), "the sound volume steps back and wraps");
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        // DOWN to the language row and RIGHT steps it by one, reloading the texts before OPTIONS
        // is seen again.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.RIGHT);
        Game320.waitState(Game320.OPTIONS);
        assertEquals(language + 1, MicroEmu.getInt(R, "languageIndex"));
        // The first test left IT (4), so this expects 5, "/TEXT_BR.pak"; a start on BR would make
        // the index overflow the array.
        assertEquals("/TEXT_" + new String[] {"EN", "DE", "ES", "FR", "IT", "BR"}[language + 1] + ".pak", MicroEmu.get(R, "textPath"));
        assertNotSame(texts, MicroEmu.get(R, "textData"), "the texts are read again at once");
        Game320.back(Game320.MAIN);
        // Leaving saves the four settings as bytes 0 to 3 of the "settings320" record.
        byte[] record = MicroEmu.record("settings320");
        assertEquals(0, record[0], "imperial units");
        assertEquals(3, record[1], "sound volume");
        assertEquals(0, record[2], "vibration off");
        assertEquals(language + 1, record[3], "language");
    }

    @Test
    @Order(5)
    void helpLoadsItsPagesTurnsThemAndReloadsTheMenus() throws Exception {
        Game320.mainMenu();
        // choose waits for state 37, and the next line waits for the game to leave it.
        Game320.choose(5, 37);
        MicroEmu.waitFor("the help load", 5000, () -> Game320.state() != 37);
        assertEquals(14, MicroEmu.getInt(R, "loadStep"), "14 loading steps");
        Game320.waitState(Game320.HELP);
        MicroEmu.press(MicroEmu.LEFT);
        assertEquals(0, Game320.cursor(), "no page before the first");
        // Nine presses, but the cursor stops on page 8.
        for (int page = 1; page < 10; page++) {
            MicroEmu.press(MicroEmu.RIGHT);
        }
        assertEquals(8, Game320.cursor(), "nine pages");
        MicroEmu.press(MicroEmu.SOFT2);
        Game320.waitState(Game320.MAIN);
        // After the help pages the menus are loaded again and the cursor lands on row 4.
        assertEquals(4, Game320.cursor(), "the reload ends on the options row");
    }

    @Test
    @Order(6)
    void creditsScrollFasterWhileDownIsHeldAndStopWhileUpIsHeld() throws Exception {
        Game320.mainMenu();
        Game320.choose(6, Game320.CREDITS);
        int slow = scrolledIn(0);
        int fast = scrolledIn(MicroEmu.DOWN);
        int held = scrolledIn(MicroEmu.UP);
        // Holding DOWN scrolls 4 px a frame instead of 1; requiring only three times the slow
        // distance allows for uneven frame timing, e.g. 20 against 80.
        assertTrue(fast >= 3 * slow && slow > 0, "4 px instead of 1: " + slow + " " + fast);
        assertEquals(0, held);
        Game320.back(Game320.MAIN);
        // Entry 8 reads "EXIT" once the credits are left.
        assertEquals("EXIT", new String(((byte[][]) MicroEmu.get(R, "textData"))[8]), "the menu texts are back");
    }

    /** How far the first credits line moves in 20 frames while this key (0: none) is held. */
    static int scrolledIn(int key) throws InterruptedException {
        // The key is held two frames before measuring, so the changed speed is already in effect.
        if (key != 0) {
            MicroEmu.display().keyPressed(key);
            MicroEmu.waitFrames(2);
        }
        // Element 0 is the first credits line's y; it falls as the text scrolls up, so from minus
        // now is positive, e.g. 100 to 80 gives 20.
        int from = ints("layoutData")[0];
        MicroEmu.waitFrames(20);
        int moved = from - ints("layoutData")[0];
        if (key != 0) {
            // Releasing and waiting three frames makes sure the next measurement starts with no
            // key held.
            MicroEmu.display().keyReleased(key);
            MicroEmu.waitFrames(3);
        }
        return moved;
    }

    @Test
    @Order(7)
    void exitAsksAndEndsTheMidletOnYes() throws Exception {
        Game320.mainMenu();
        Game320.choose(7, Game320.EXIT);
        // FIRE on the first row answers NO and returns to the menu.
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.MAIN);
        Game320.choose(7, Game320.EXIT);
        // DOWN moves to YES; FIRE is held two frames, and the test then waits for the MIDlet's end
        // instead of for frames.
        MicroEmu.press(MicroEmu.DOWN);
        MicroEmu.display().keyPressed(MicroEmu.FIRE);
        MicroEmu.waitFrames(2);
        MicroEmu.display().keyReleased(MicroEmu.FIRE);
        MicroEmu.waitFor("the MIDlet ended", 2000, MicroEmu::destroyed);
    }
}
