/*
 * Drives the 208x208 build of "cMIDlet" on MicroEmu's headless phone by pressing keys and waiting
 * whole frames, then checks painted pixels, the game's static fields (read and called by
 * reflection), the record store and the captured console log. The first test starts the game and
 * the unannotated middle tests reuse that running game, each returning to the menu through
 * Game.mainMenu(). With OrderAnnotation, tests without @Order take JUnit's default order value, so
 * they run after Order(1) and before Order(Integer.MAX_VALUE), whose exit ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The 208x208 build from its start to the main menu and the screens the menu opens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class) // one game serves all but the last
class MainMenuTest {

    /**
     * MicroEmu.init returns at once after its first call in a JVM, so this size only applies when
     * this class is the first to init the emulator.
     */
    @BeforeAll
    static void phone() {
        MicroEmu.init(208, 208);
    }

    @Test
    @Order(1)
    void startsThroughSplashLoadingSoundPromptAndTitleToTheMainMenu() throws Exception {
        // Only log output after this point is scanned at the end, so earlier classes' output in
        // the same JVM is ignored.
        int logFrom = MicroEmu.log().length();
        MicroEmu.start("cMIDlet");
        // waitFor polls every 10 ms; the splash timer starts when state 1 is first seen.
        MicroEmu.waitFor("loading", 5000, () -> Game.state() == 1);
        long loading = System.currentTimeMillis();
        // Two frames make sure the frame buffer holds a painted splash; (104, 104) is the centre
        // of the 208x208 screen.
        MicroEmu.waitFrames(2);
        assertEquals(0x202020, MicroEmu.pixel(104, 104), "splash picture");
        Game.waitState(4);
        // 2900 rather than 3000 ms leaves room for the 10 ms polling and the frame timing.
        assertTrue(System.currentTimeMillis() - loading >= 2900, "splash held 3 s");
        // Pressing FIRE at state 4 moves the game to state 6, after which soundLevel reads 1.
        MicroEmu.press(MicroEmu.FIRE);
        Game.waitState(6);
        assertEquals(1, MicroEmu.getInt(Game.GC, "soundLevel"), "sound on");
        MicroEmu.press(MicroEmu.SOFT1);
        Game.waitState(Game.MAIN);
        assertEquals(0, Game.cursor());
        assertEquals(0x102040, MicroEmu.pixel(4, 180), "the title picture is the menu's backdrop");
        // Every one of the 43264 pixels is checked: x is i % 208 and y is i / 208, so i = 209 is
        // (1, 1).
        for (int i = 0; i < 208 * 208; i++) {
            assertNotEquals(0xFF00FF, MicroEmu.pixel(i % 208, i / 208), "labels drawn without their key colour");
        }
        // MIDI and "No line matching" messages are left out, since the headless JVM has no sound
        // device.
        String[] troubles = Arrays.stream(MicroEmu.log().substring(logFrom).split("\n"))
                .filter(l -> (l.contains("Exception") || l.contains("Error")) && !l.contains("MidiUnavailableException")
                        && !l.contains("No line matching"))
                .toArray(String[]::new);
        // The failure message lists each offending log line.
        assertEquals(0, troubles.length, "exceptions other than the missing sound line:\n" + String.join("\n", troubles));
    }

    /** The pack reader takes an entry whole from a stream that gives a few bytes a read, as a jar's may. */
    @Test
    void packEntriesAreReadWholeThroughShortReads() throws Exception {
        Game.mainMenu();
        // The pack's table is a little-endian short count at byte 0, then count 4-byte offsets
        // from byte 2; an entry's data starts at 2 + 4 * count plus its offset.
        byte[] pak = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("src/main/resources/ANIM.pak"));
        java.nio.ByteBuffer table = java.nio.ByteBuffer.wrap(pak).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int count = table.getShort(0);
        // The last entry but one is used so that entry + 1 still has an offset to end it; with
        // count 10 the offsets sit at bytes 34 and 38 and data starts at 42 + offset.
        int entry = count - 2;
        int start = 2 + 4 * count + table.getInt(2 + 4 * entry);
        int size = table.getInt(2 + 4 * (entry + 1)) - table.getInt(2 + 4 * entry);
        // openResource must run first so resourceStream exists to wrap; the wrapper caps every
        // read at 100 bytes, forcing readBytes to loop until the whole entry is in.
        MicroEmu.call(Game.GC, "openResource", "/ANIM.pak");
        java.io.InputStream stream = (java.io.InputStream) MicroEmu.get(Game.GC, "resourceStream");
        MicroEmu.set(Game.GC, "resourceStream", new java.io.FilterInputStream(stream) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        byte[] data = new byte[size];
        MicroEmu.call(Game.GC, "seekEntry", entry);
        assertEquals(size, MicroEmu.call(Game.GC, "readBytes", data, size));
        // The stream is released before comparing, so a failed comparison leaves no stream open.
        MicroEmu.call(Game.GC, "releaseStream");
        assertTrue(Arrays.equals(Arrays.copyOfRange(pak, start, start + size), data), "entry " + entry + " as packed");
    }

    @Test
    void mainMenuWrapsAndItsRowsOpenTheirScreensAndComeBack() throws Exception {
        Game.mainMenu();
        // The highlight's y on row 0 is the base for every row position below.
        int top = Game.highlightY();
        MicroEmu.press(MicroEmu.UP);
        assertEquals(6, Game.cursor());
        // Up from row 0 wraps to row 6, so the highlight moved six rows: with top 60 and 150 this
        // gives 15 px a row.
        int rowHeight = (Game.highlightY() - top) / 6;
        assertTrue(rowHeight > 8, "highlight on the last row");
        MicroEmu.press(MicroEmu.DOWN);
        assertEquals(top, Game.highlightY());
        // Each pair is a menu row and the state it opens; the cursor must come back on that row,
        // e.g. row 3 at top + 45 with 15 px rows.
        int[][] rows = {{1, Game.MODES}, {2, Game.CARS}, {3, Game.OPTIONS}};
        for (int[] row : rows) {
            Game.choose(row[0], row[1]);
            Game.back(Game.MAIN);
            assertEquals(row[0], Game.cursor());
            assertEquals(top + row[0] * rowHeight, Game.highlightY());
        }
    }

    @Test
    void keypadDigitsSoftKeysAndQuickTapsWork() throws Exception {
        Game.mainMenu();
        // '8' moves down like DOWN and '2' up: from row 1, two presses of '2' reach 0 and wrap to
        // 6.
        MicroEmu.press('8');
        assertEquals(1, Game.cursor());
        MicroEmu.press('2', '2');
        assertEquals(6, Game.cursor());
        MicroEmu.press('0', '#', '*', MicroEmu.LEFT, MicroEmu.RIGHT);
        assertEquals(6, Game.cursor(), "keys the menu does not use");
        // Pressed and released with no wait between, the press must still move the cursor, here
        // from 6 wrapping to 0.
        MicroEmu.display().keyPressed(MicroEmu.DOWN);
        MicroEmu.display().keyReleased(MicroEmu.DOWN);
        MicroEmu.waitFrames(3);
        assertEquals(0, Game.cursor(), "a press and release within one frame");
        // '8' moves to row 1 and '5' selects it.
        MicroEmu.press('8', '5');
        Game.waitState(Game.MODES);
        Game.back(Game.MAIN);
        // After back the cursor is on row 1 again, so SOFT2 also opens the modes screen.
        MicroEmu.press(MicroEmu.SOFT2);
        Game.waitState(Game.MODES);
        Game.back(Game.MAIN);
    }

    @Test
    void optionsChangeUnitsAndSoundLevelAndAreSavedOnLeaving() throws Exception {
        Game.mainMenu();
        Game.choose(3, Game.OPTIONS);
        // FIRE on the first options row leaves metricUnits false.
        MicroEmu.press(MicroEmu.FIRE);
        assertEquals(false, MicroEmu.get(Game.GC, "metricUnits"), "imperial units");
        // DOWN reaches the sound row; two RIGHTs take it from 1 to 3.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.RIGHT, MicroEmu.RIGHT);
        assertEquals(3, MicroEmu.getInt(Game.GC, "soundLevel"));
        MicroEmu.press(MicroEmu.RIGHT);
        assertEquals(0, MicroEmu.getInt(Game.GC, "soundLevel"), "wraps to off");
        // The first record store's record still holds sound level 1 while the screen is open.
        assertEquals(1, MicroEmu.record()[1], "not saved before leaving");
        // Leaving saves byte 0 (units, 0 here) and byte 1 (sound level, 0 after the wrap).
        Game.back(Game.MAIN);
        byte[] record = MicroEmu.record();
        assertEquals(0, record[0]);
        assertEquals(0, record[1]);
    }

    @Test
    void helpTurnsItsNinePagesAndGoesBackToTheMenu() throws Exception {
        Game.mainMenu();
        Game.choose(4, Game.HELP);
        // Rows 40 to 99 of the help text, kept to compare with page 8.
        int[] text = MicroEmu.screen().getRGB(0, 40, 208, 60, null, 0, 208);
        MicroEmu.press(MicroEmu.LEFT);
        assertEquals(0, Game.cursor(), "no page before the first");
        // Eight presses turn pages 1 to 8; the cursor is the page index.
        for (int page = 1; page <= 8; page++) {
            MicroEmu.press(MicroEmu.RIGHT);
            assertEquals(page, Game.cursor());
        }
        assertNotEquals(Arrays.hashCode(text), Arrays.hashCode(MicroEmu.screen().getRGB(0, 40, 208, 60, null, 0, 208)),
                "the page text changed");
        MicroEmu.press(MicroEmu.RIGHT);
        assertEquals(8, Game.cursor(), "no page after the last");
        Game.back(Game.MAIN);
        assertEquals(4, Game.cursor());
    }

    @Test
    void creditsScrollUpUntilBack() throws Exception {
        Game.mainMenu();
        Game.choose(5, Game.CREDITS);
        int[] before = MicroEmu.screen().getRGB(0, 46, 208, 130, null, 0, 208);
        long start = System.currentTimeMillis();
        // At 25 frames a second ten frames take 400 ms; 350 leaves slack.
        MicroEmu.waitFrames(10);
        assertTrue(System.currentTimeMillis() - start >= 350, "25 frames a second");
        int[] after = MicroEmu.screen().getRGB(0, 46, 208, 130, null, 0, 208);
        // One pixel a frame: the first snapshot from row 10 on must equal the second up to 10 rows
        // before its end, an offset of 10 * 208 pixels.
        assertTrue(Arrays.equals(Arrays.copyOfRange(before, 10 * 208, before.length),
                Arrays.copyOfRange(after, 0, after.length - 10 * 208)), "moved up 10 px in 10 frames");
        Game.back(Game.MAIN);
        assertEquals(5, Game.cursor());
        // Entry 2 reads "QUICK RACE" again once the credits are left.
        assertEquals("QUICK RACE", new String(((byte[][]) MicroEmu.get(Game.GC, "textData"))[2]), "menu texts again");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Game.mainMenu();
        Game.choose(6, Game.EXIT);
        // Cursor 0 is the NO row, and FIRE on it goes back to the menu.
        assertEquals(0, Game.cursor(), "NO first");
        MicroEmu.press(MicroEmu.FIRE);
        Game.waitState(Game.MAIN);
        // The exit prompt is opened twice more: once to leave it with back, once to answer YES.
        Game.choose(6, Game.EXIT);
        Game.back(Game.MAIN);
        Game.choose(6, Game.EXIT);
        MicroEmu.press(MicroEmu.DOWN);
        // The release is followed by waitFor on destroyed rather than press()'s frame wait,
        // because the ending MIDlet is what is awaited.
        MicroEmu.display().keyPressed(MicroEmu.FIRE);
        MicroEmu.display().keyReleased(MicroEmu.FIRE);
        MicroEmu.waitFor("the MIDlet ends", 3000, MicroEmu::destroyed);
    }
}
