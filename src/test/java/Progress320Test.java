/*
 * Checks how the 320x240 build loads and saves its "settings320" record, and how money and cheat
 * codes change what is open. startWith produces a first-start record by running a new game, edits
 * it through a ByteBuffer and writes it back, so the next start reads the edited bytes. The other
 * tests drive the menus with keys, or set fields and call methods reflectively, then read the
 * stored record back. Integer fields are read and written big-endian, ByteBuffer's default order.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The 320x240 build's settings and progress record, the cheat codes, tuning and the unlock rules. */
class Progress320Test {

    static final String R = Game320.R, STORE = "settings320";
    /** Record offsets: settings, money, open cars / tracks / modes, then per car owned, new and fitted upgrade levels. */
    static final int LANGUAGE = 3, MONEY = 4, CARS = 8, TRACKS = 9, MODES = 10, OWNED = 23, FITTED = 31;

    @BeforeAll
    static void phone() {
        MicroEmu.init(320, 240);
    }

    /** A game started on this record (the one a first start writes, changed by edit). */
    static byte[] startWith(java.util.function.Consumer<ByteBuffer> edit) throws Exception {
        MicroEmu.clearRecords();
        Game320.newGame();
        // The game is stopped before the edited record is written, so the next MicroEmu.start
        // reads the edited bytes from the store.
        MicroEmu.stop();
        byte[] record = MicroEmu.record(STORE);
        // ByteBuffer.wrap shares the array, so the edit changes record itself. The returned array
        // is exactly what the game should read and later write back.
        edit.accept(ByteBuffer.wrap(record));
        MicroEmu.writeRecord(STORE, record);
        return record;
    }

    @Test
    void aSavedGameSkipsTheLanguageScreenAndIsReadBackAsItWasWritten() throws Exception {
        byte[] record = startWith(b -> b.put(0, (byte) 0).put(1, (byte) 0).put(LANGUAGE, (byte) 2).putInt(MONEY, 123456).put(CARS, (byte) 5));
        // A one-element array lets the lambda record, across polls, whether the language screen
        // ever appeared, since a captured local could not be assigned.
        boolean[] languageShown = {false};
        MicroEmu.start("GloftASP2");
        MicroEmu.waitFor("the sound prompt", 15000, () -> {
            languageShown[0] |= Game320.state() == Game320.LANGUAGE;
            return Game320.state() == Game320.SOUND;
        });
        assertFalse(languageShown[0]);
        assertEquals("/TEXT_ES.pak", MicroEmu.get(R, "textPath"));
        // DOWN then FIRE answers the sound prompt, which leads on to the title screen.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        Game320.waitState(Game320.TITLE);
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.MAIN);
        assertEquals(123456, MicroEmu.getInt(R, "money"));
        assertEquals(5, MicroEmu.getInt(R, "carsOpen"), "five cars open");
        // A trip to the options and back makes the game save. Comparing the stored bytes with the
        // edited record then shows each field is written back unchanged.
        Game320.choose(4, Game320.OPTIONS);
        Game320.back(Game320.MAIN);
        assertArrayEquals(record, MicroEmu.record(STORE));
    }

    @Test
    void aBrokenRecordCountsAsAFirstStart() throws Exception {
        MicroEmu.clearRecords();
        // A two-byte record must be treated like no record at all, so the start goes to the
        // language screen as a first start does.
        MicroEmu.writeRecord(STORE, new byte[] {1, 2});
        MicroEmu.start("GloftASP2");
        Game320.waitState(Game320.LANGUAGE);
    }

    @Test
    void cheatCodesAddMoneyOrOpenEverythingAndAreSaved() throws Exception {
        MicroEmu.clearRecords();
        Game320.newGame();
        MicroEmu.press('7', '3', '9', '1', '3');
        // Reading the store, not the field, shows the first code's 10000 is saved at once.
        assertEquals(10000, ByteBuffer.wrap(MicroEmu.record(STORE)).getInt(MONEY));
        // A wrong key partway through resets the code, so this sequence completes none and the
        // money stays 10000.
        MicroEmu.press('7', '3', '1', '9', '1', '1');
        assertEquals(10000, MicroEmu.getInt(R, "money"), "a wrong key starts the code again");
        MicroEmu.press('7', '3', '9', '1', '1');
        ByteBuffer saved = ByteBuffer.wrap(MicroEmu.record(STORE));
        assertEquals(10000000, saved.getInt(MONEY));
        // The unlock-all code opens 10 cars, 8 tracks and 4 modes and sets every bit of the
        // upgrade words, so the last car's owned word reads -1.
        assertEquals(10, saved.get(CARS));
        assertEquals(8, saved.get(TRACKS));
        assertEquals(4, saved.get(MODES));
        assertEquals(-1, saved.getInt(OWNED + 12 * 9), "every upgrade level of the last car");
    }

    @Test
    void tuningChoosesAmongOwnedLevelsOnlyAndKeepsTheChoice() throws Exception {
        // car 1: levels 0 and 2 of its first part owned
        startWith(b -> b.putInt(OWNED, 0x11111115));
        Game320.newGame();
        Game320.choose(2, Game320.CARS);
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.TUNING);
        // Tuning opens with the cursor on level 0 of the first part.
        assertEquals(0, MicroEmu.getInt(R, "cursor"));
        // The owned word's low nibble 5 has bits 0 and 2 set, which are the only levels of this
        // part the cursor may rest on.
        MicroEmu.press(MicroEmu.DOWN);
        assertEquals(0, MicroEmu.getInt(R, "cursor"), "level 1 is not owned: back to the first");
        MicroEmu.press(MicroEmu.UP);
        assertEquals(2, MicroEmu.getInt(R, "cursor"), "up from the first: the highest owned level");
        Game320.back(Game320.CARS);
        // Leaving tuning stores the choice as one bit per level in the part's nibble: level 2
        // becomes 1 << 2 = 0x4.
        assertEquals(0x4, ((int[]) MicroEmu.get(R, "fittedUpgrades"))[0] & 15);
        MicroEmu.press(MicroEmu.FIRE);
        Game320.waitState(Game320.TUNING);
        assertEquals(2, MicroEmu.getInt(R, "cursor"), "the stored level is chosen again");
        Game320.back(Game320.CARS);
        Game320.back(Game320.MAIN);
        Game320.choose(4, Game320.OPTIONS);
        Game320.back(Game320.MAIN);
        // After the options round trip saves, the fitted word keeps 1 in the other seven nibbles
        // and 4 in the first: 0x11111114.
        assertEquals(0x11111114, ByteBuffer.wrap(MicroEmu.record(STORE)).getInt(FITTED), "saved with the settings");
    }

    @Test
    void moneyOpensModesTracksCarsAndUpgradeLevelsAtTheirThresholds() throws Exception {
        MicroEmu.clearRecords();
        Game320.newGame();
        MicroEmu.set(R, "money", 20000);
        // updateUnlocks is called straight after the money is set, with no race, so only the money
        // thresholds decide what opens.
        MicroEmu.call(R, "updateUnlocks");
        assertEquals(3, MicroEmu.getInt(R, "modesOpen"), "20000 reaches the third mode");
        assertEquals(3, MicroEmu.getInt(R, "tracksOpen"), "5000 the third track, 60000 not yet");
        assertEquals(3, MicroEmu.getInt(R, "carsOpen"), "50000 for the fourth car not yet");
        int[] results = (int[]) MicroEmu.get(R, "raceResults");
        assertEquals(1, results[24]);
        assertEquals(1, results[25]);
        assertEquals(0, results[26]);
        int[][][] cars = (int[][][]) MicroEmu.get(R, "carSpecs");
        int[] owned = (int[]) MicroEmu.get(R, "ownedUpgrades");
        for (int bit = 0; bit < 32; bit++) {
            // carSpecs[0][1 + bit][1] is the price, in thousands, of car 0's level for that bit.
            // Prices of 65535 and the stock bits of 0x11111111 are left out of the check.
            int price = cars[0][1 + bit][1];
            if (price != 65535 && (0x11111111 & 1 << bit) == 0) {
                // A level is owned exactly when its price times 1000 is below the money. Price 15
                // gives 15000 < 20000, so it is owned; price 20 gives 20000, not below, so it is
                // not.
                assertEquals(price * 1000 < 20000, (owned[0] & 1 << bit) != 0, "level bit " + bit + " priced " + price);
            }
        }
        assertTrue(results[27] > 0);
    }
}
