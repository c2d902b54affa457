/*
 * Walks a new game's menus on a 208x208 screen, from the main menu to race loading. It checks how
 * the cursor skips locked rows, the settings written to carState, pixels of the car screen and the
 * saved record. The menu tests share one running game and step back to the main menu at their end.
 * The three tests that reach a race carry @Order values that run them as quick race, chosen car,
 * then parts screen; the later two start from a new game or record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The menus that set up a race, up to its loading screen (a new game: 2 modes, 2 tracks, 3 cars). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class) // the menus share a game; a race ends it
class RaceSetupTest {

    /**
     * The first state number of the race; raceLoading waits for any state from here up.
     */
    static final int LOADING = 41;

    @BeforeAll
    static void phone() {
        MicroEmu.init(208, 208);
    }

    static void raceLoading() throws InterruptedException {
        MicroEmu.waitFor("race loading", 3000, () -> Game.state() >= LOADING);
    }

    static int setting(int i) {
        // Indexes in use: 0 car, 1 track, 2 mode (0 place, 1 bet), 3 stake, 5 body kit, 6 spoiler.
        return Game.ints("carState")[i];
    }

    /** The white frame around the swatch of paint p on the car screen. */
    static boolean paintFramed(int p) {
        // Swatches sit 8 px apart, so paint 1 is framed at y 54.
        return MicroEmu.pixel(170, 46 + 8 * p) == 0xFFFFFF;
    }

    @Test
    void raceModesSkipTheLockedOnes() throws Exception {
        Game.mainMenu();
        Game.choose(1, Game.MODES);
        // DOWN goes to bet race, and a second DOWN skips the locked modes and wraps to 0; UP from
        // 0 wraps back past them to 1.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.DOWN);
        assertEquals(0, Game.cursor(), "modes 2 and 3 are locked");
        MicroEmu.press(MicroEmu.UP);
        assertEquals(1, Game.cursor());
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        Game.waitState(Game.TRACKS);
        assertEquals(0, setting(2), "place race");
        Game.back(Game.MODES);
        Game.back(Game.MAIN);
    }

    @Test
    void trackChoiceRefusesLockedTracks() throws Exception {
        Game.mainMenu();
        Game.choose(1, Game.MODES);
        Game.choose(0, Game.TRACKS);
        byte[][] texts = (byte[][]) MicroEmu.get(Game.GC, "textData");
        // Track 0 has 120 segments of 10 m: 1200 m gives 1.2 KM, and 1200 * 621 / 1000 = 745 gives
        // 0.7 MI.
        assertEquals("DIFFICULTY 1.2 KM 0.7 MI", new String(texts[146]) + " " + new String(texts[132]) + " " + new String(texts[139]));
        // UP from track 0 wraps to row 6, the last of 7 tracks.
        MicroEmu.press(MicroEmu.UP, MicroEmu.FIRE);
        assertEquals(6, Game.cursor());
        assertEquals(Game.TRACKS, Game.state(), "track 7 is locked");
        MicroEmu.press(MicroEmu.DOWN);
        Game.choose(1, Game.CARS);
        assertEquals(1, setting(1));
        Game.back(Game.TRACKS);
        Game.back(Game.MODES);
        Game.back(Game.MAIN);
    }

    @Test
    void betRaceTakesTheChosenStake() throws Exception {
        Game.mainMenu();
        Game.choose(1, Game.MODES);
        // Row 1 is bet race, which opens the stake screen; row 2 there is the 50000 $ stake.
        Game.choose(1, Game.BET);
        Game.choose(2, Game.CARS);
        assertEquals(1, setting(2), "bet race");
        assertEquals(2, setting(3), "50000 $");
        // A bet race picks its own track, one of the two open ones.
        assertTrue(setting(1) < 2, "an open track");
        Game.back(Game.BET);
        Game.back(Game.MODES);
        Game.back(Game.MAIN);
    }

    @Test
    void carChoicePaintsOwnedCarsAndRefusesLockedOnes() throws Exception {
        Game.mainMenu();
        Game.choose(2, Game.CARS);
        assertTrue(paintFramed(0));
        MicroEmu.press(MicroEmu.DOWN);
        assertTrue(paintFramed(1) && !paintFramed(0), "second paint");
        // Three RIGHTs reach car 3; a new game owns cars 0 to 2.
        MicroEmu.press(MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.FIRE);
        assertEquals(3, Game.cursor());
        assertEquals(0x2C2C2C, MicroEmu.pixel(170, 48), "a locked car shows no paints");
        assertEquals(Game.CARS, Game.state(), "and cannot be chosen");
        // Back to the first car, whose second paint is still framed.
        MicroEmu.press(MicroEmu.LEFT, MicroEmu.LEFT, MicroEmu.LEFT);
        assertTrue(paintFramed(1), "car 1 kept its paint");
        MicroEmu.press(MicroEmu.FIRE);
        Game.waitState(Game.PARTS);
        Game.back(Game.CARS);
        Game.back(Game.MAIN);
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void chosenCarLeadsToPartsAndToTheRaceWhichSavesTheGame() throws Exception {
        // A fresh record makes the saved options start from their new-game value.
        MicroEmu.clearRecords();
        Game.newGame();
        Game.choose(1, Game.MODES);
        Game.choose(0, Game.TRACKS);
        Game.choose(0, Game.CARS);
        // Picks the second paint, then chooses the car.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        Game.waitState(Game.CHOSEN);
        // Visiting the parts screen and coming back saves nothing.
        Game.choose(0, Game.PARTS);
        Game.back(Game.CHOSEN);
        assertEquals(0x11111111, Game.at(MicroEmu.record(), Game.CHOSEN_OPTIONS), "nothing saved yet");
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        raceLoading();
        // Only the lowest hex digit changes, from 1 to 2.
        assertEquals(0x11111112, Game.at(MicroEmu.record(), Game.CHOSEN_OPTIONS), "paint 2 of car 1 saved");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void partsScreenChoosesAmongOwnedOptionsAndStoresThem() throws Exception {
        // The record's owned parts are set before the menu loads them.
        Game.mainMenuWith(r -> Game.put(r, Game.OWNED, 0x111111FF));
        Game.choose(1, Game.MODES);
        Game.choose(0, Game.TRACKS);
        Game.choose(0, Game.CARS);
        Game.choose(0, Game.CHOSEN);
        Game.choose(0, Game.PARTS);
        tab(MicroEmu.RIGHT);
        tab(MicroEmu.RIGHT);
        // DOWN on the spoiler tab finds no other owned spoiler, so the stock one stays chosen.
        MicroEmu.press(MicroEmu.DOWN);
        assertEquals(0, setting(6), "only the stock spoiler is owned");
        tab(MicroEmu.LEFT);
        // Three DOWNs pass stock, body kit 1 and body kit 2 and wrap back to stock.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.DOWN);
        assertEquals(0, setting(5), "body kits 1 and 2 are owned, 3 is absent");
        int firstRow = highlightBox();
        MicroEmu.press(MicroEmu.DOWN);
        assertEquals(1, setting(5));
        assertTrue(highlightBox() > firstRow, "the highlight moved to body kit 1");
        // SOFT2 starts the race from the parts screen.
        MicroEmu.press(MicroEmu.SOFT2);
        raceLoading();
        // The second-lowest hex digit goes from 1 to 2 for body kit 1, as the lowest did for the
        // second paint.
        assertEquals(0x11111121, Game.at(MicroEmu.record(), Game.CHOSEN_OPTIONS));
    }

    /** Another tab of the parts screen; its options slide in before keys count again. */
    static void tab(int key) throws InterruptedException {
        MicroEmu.press(key);
        // Waits until the screen has settled again, so the next key is not lost.
        Game.waitState(Game.PARTS);
    }

    static int highlightBox() {
        // Returns the first y in column 40, from 90 to 159, that has the highlight colour, or -1
        // if none has it.
        for (int y = 90; y < 160; y++) {
            if (MicroEmu.pixel(40, y) == 16095010) {
                return y;
            }
        }
        return -1;
    }

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void quickRaceTakesAnOwnedCarAndAnOpenTrackToTheLoadingScreen() throws Exception {
        Game.mainMenu();
        // FIRE on the first row, quick race, goes straight to loading.
        MicroEmu.press(MicroEmu.FIRE);
        raceLoading();
        assertEquals(0, setting(2));
        assertTrue(setting(0) < 3 && setting(1) < 2);
        // Byte 130 of the record marks a quick race.
        assertEquals(1, MicroEmu.record()[130], "saved as a quick race");
    }
}
