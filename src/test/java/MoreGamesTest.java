/*
 * Drives the 320x240 build through its "more games" pages with simulated keys. It checks them by
 * reading the gameMenu object's public fields reflectively and by sampling screen pixels.
 * openPages selects main menu row 3 and polls the loaded flag, then picture and badgeSeen judge
 * what is drawn. The emulated phone is initialised once for the class, so records and JAD
 * properties carry over between tests. That is why the first test clears the records itself and
 * the URL test restores the properties it removes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 320x240 build's "more games" pages (AdBanner), opened from main menu row 3. */
class MoreGamesTest {

    /** The placeholder colours of the pictures: the three entries, the two fixed pages, the "new" badge. */
    static final int[] PAGE_PICTURES = {0x404080, 0x408040, 0x804040, 0x203060, 0x306020};
    static final int BADGE = 0xE02020;

    @BeforeAll
    static void phone() {
        MicroEmu.init(320, 240);
    }

    /**
     * Uses getField, so only public fields of the menu object's class or its supertypes can be
     * read. Each call fetches gameMenu afresh and so reads whichever instance the game holds at
     * that moment.
     */
    static Object banner(String field) throws ReflectiveOperationException {
        Object banner = MicroEmu.get(Game320.R, "gameMenu");
        return banner.getClass().getField(field).get(banner);
    }

    /** Opens the pages from the main menu and waits until they have loaded. */
    static void openPages() throws Exception {
        Game320.choose(3, Game320.MORE_GAMES);
        // The condition catches the reflective exception and rethrows it unchecked, so a missing
        // field fails the test at once instead of running out the 2000 ms wait.
        MicroEmu.waitFor("the pages loaded", 2000, () -> {
            try {
                return (Boolean) banner("loaded");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        MicroEmu.waitFrames(2);
    }

    /** The picture a page shows: the colour at the middle of its top part. */
    static int picture() {
        // The point is the horizontal centre of the 320-pixel-wide screen, 50 pixels down.
        return MicroEmu.pixel(160, 50);
    }

    /** Whether the "new" badge shows beside row 3 within a second (it blinks every 500 ms). */
    static boolean badgeSeen() throws InterruptedException {
        // Rows start at y 80 and are one font line (fontMetrics[0][1]) plus 2 pixels apart, so row
        // 3 lies three steps down: with a line height of 14 it would be 80 + 3 * 16 = 128.
        int row3 = 80 + 3 * (((short[][]) MicroEmu.get(Game320.R, "fontMetrics"))[0][1] + 2);
        // Polling 30 frames instead of sampling once lets the scan fall in the visible half of a
        // blink. It samples every second pixel from x 100 to 318 on that one line.
        for (int frame = 0; frame < 30; frame++) {
            MicroEmu.waitFrames(1);
            for (int x = 100; x < 320; x += 2) {
                if (MicroEmu.pixel(x, row3) == BADGE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void pagesLoadShowTheirPicturesTurnBothWaysAndGoBackAndTheBadgeEndsWithTheFirstVisit() throws Exception {
        // Clearing the records first makes this a first start, before the pages have ever been
        // visited.
        MicroEmu.clearRecords();
        Game320.newGame();
        assertTrue(badgeSeen(), "the badge beside the row before a visit");
        openPages();
        assertEquals(6, banner("loadStep"), "3 pages + 3 steps");
        for (int page = 0; page < 5; page++) {
            assertEquals(page, banner("selected"));
            assertEquals(PAGE_PICTURES[page], picture(), "picture of page " + page);
            // The RIGHT pressed after the fifth page is what makes the wrap asserted next.
            MicroEmu.press(MicroEmu.RIGHT);
        }
        assertEquals(0, banner("selected"), "right from the last page: the first");
        MicroEmu.press(MicroEmu.LEFT);
        assertEquals(4, banner("selected"), "left from the first page: the last");
        Game320.back(Game320.MAIN);
        assertEquals(3, Game320.cursor());
        assertFalse(badgeSeen(), "no badge after the visit");
        // Stopping and starting a new game without clearing the records shows the visit is kept in
        // the stored record, not only in memory.
        MicroEmu.stop();
        Game320.newGame();
        assertFalse(badgeSeen(), "nor after a restart");
    }

    @Test
    void aLabelWiderThanTheScreenIsWrappedWordByWord() throws Exception {
        Game320.newGame();
        openPages();
        Object banner = MicroEmu.get(Game320.R, "gameMenu");
        String label = "THE FASTEST STREET RACES IN THE WHOLE CITY WITH FIFTY CARS";
        // wrapText is invoked reflectively with a width of 295 pixels, and its result marks each
        // line break with a '^' in place of a space.
        String wrapped = (String) banner.getClass().getMethod("wrapText", String.class, int.class).invoke(banner, label, 295);
        // An index above 0 proves there is at least one break and that the text does not begin
        // with one.
        assertTrue(wrapped.indexOf('^') > 0, "wrapped: " + wrapped);
        // Turning every '^' back into a space gives the label back exactly only if breaks replace
        // spaces and no word is cut, dropped or repeated.
        assertEquals(label, wrapped.replace('^', ' '), "every word once, in order");
    }

    @Test
    void choosingAPageAsksThePhoneToOpenItsUrlAndLeavesTheGame() throws Exception {
        Game320.newGame();
        openPages();
        // One RIGHT selects the second entry, whose URL the assertion below expects.
        MicroEmu.press(MicroEmu.RIGHT);
        // Earlier requests are cleared so the list holds only what this key press causes.
        MicroEmu.platformRequests.clear();
        // The key is pressed and released by hand with two frames between, so the game sees it
        // held for those frames.
        MicroEmu.display().keyPressed(MicroEmu.FIRE);
        MicroEmu.waitFrames(2);
        MicroEmu.display().keyReleased(MicroEmu.FIRE);
        // Opening the page ends the MIDlet, so the check waits until the emulator reports it
        // destroyed before comparing the single request made.
        MicroEmu.waitFor("the MIDlet ended", 2000, MicroEmu::destroyed);
        assertEquals(List.of("http://localhost/mdpl"), MicroEmu.platformRequests);
    }

    @Test
    void aPageWithoutItsUrlOpensNothingAndTheSportsPageWithoutOneIsSkipped() throws Exception {
        // Setting a JAD property to null removes it for the starts that follow. The finally block
        // puts both back because the phone is shared by every test in the class.
        MicroEmu.jadProperty("URL-PPTT", null);
        MicroEmu.jadProperty("URL-SPORTS", null);
        try {
            Game320.newGame();
            openPages();
            MicroEmu.platformRequests.clear();
            // FIRE on the first entry, whose URL property is gone, requests nothing, and the game
            // stays on the pages.
            MicroEmu.press(MicroEmu.FIRE);
            assertEquals(List.of(), MicroEmu.platformRequests);
            assertEquals(Game320.MORE_GAMES, Game320.state());
            // From the first page LEFT wraps to the last, 4, and the next LEFT lands on 2, so page
            // 3, the sports page, is not offered without its URL.
            MicroEmu.press(MicroEmu.LEFT, MicroEmu.LEFT);
            assertEquals(2, banner("selected"), "from the last page straight to the third entry");
            assertNotNull(banner("urls"));
        } finally {
            MicroEmu.jadProperty("URL-PPTT", "http://localhost/pptt");
            MicroEmu.jadProperty("URL-SPORTS", "http://localhost/sports");
        }
    }
}
