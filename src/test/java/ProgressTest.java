/*
 * Tests the 208x208 build's 131-byte progress record, started as cMIDlet. It covers what a first
 * start writes, how a saved record feeds the menus and is rewritten unchanged, and what the main
 * menu cheat codes do. It also covers how unlocks follow money when a paid race is booked.
 * Game.mainMenuWith and MicroEmu.record give the record, and Game.at and Game.put read and write
 * its ints.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The progress record (131 bytes, big-endian ints) and what feeds it: saving, unlocks, cheats. */
class ProgressTest {

    @BeforeAll
    static void phone() {
        MicroEmu.init(208, 208);
    }

    @Test
    void firstStartSavesANewGame() throws Exception {
        MicroEmu.clearRecords();
        MicroEmu.start("cMIDlet");
        // The record is read as soon as state 1 is reached, so this relies on the first-start save
        // being written by then.
        MicroEmu.waitFor("loading", 5000, () -> Game.state() == 1);
        byte[] r = MicroEmu.record();
        assertEquals(131, r.length);
        assertArrayEquals(new byte[] {1, 1, 1, 2, 3, 2}, java.util.Arrays.copyOf(r, 6),
                "metric, sound, vibration, 2 modes, 3 cars, 2 tracks");
        // The per-car fields are consecutive 4-byte words, car i at OWNED + 4 * i, for nine cars.
        for (int car = 0; car < 9; car++) {
            assertEquals(0x1111111F, Game.at(r, Game.OWNED + 4 * car), "all paints and the stock parts");
            assertEquals(0, Game.at(r, Game.NEW_OPTIONS + 4 * car));
            assertEquals(0x11111111, Game.at(r, Game.CHOSEN_OPTIONS + 4 * car), "stock parts fitted");
        }
        assertEquals(0, Game.at(r, Game.NEW_MODES) | Game.at(r, Game.NEW_CARS) | Game.at(r, Game.NEW_TRACKS));
        assertEquals(0, Game.at(r, Game.MONEY));
    }

    @Test
    void savedProgressFeedsTheMenusAndIsWrittenBackAsRead() throws Exception {
        // mainMenuWith returns the record as edited here. Bytes 3, 4 and 5 hold the open modes,
        // cars and tracks counts, as the first-start check names them, and byte 0 at 0 turns
        // metric off.
        byte[] saved = Game.mainMenuWith(r -> {
            r[0] = 0;
            r[3] = 3;
            r[4] = 4;
            r[5] = 3;
            Game.put(r, Game.NEW_MODES, 1 << 2);
            Game.put(r, Game.NEW_CARS, 1 << 3);
            Game.put(r, Game.NEW_TRACKS, 1 << 2);
            // Offset 12 is car index 3, the fourth car: 4 * 3.
            Game.put(r, Game.NEW_OPTIONS + 12, 1 << 5);
            Game.put(r, Game.OWNED + 12, 0x1111113F);
            Game.put(r, Game.CHOSEN_OPTIONS + 12, 0x11111121);
            Game.put(r, Game.MONEY, 123456);
        });
        Game.choose(3, Game.OPTIONS);
        Game.back(Game.MAIN);
        assertArrayEquals(saved, MicroEmu.record(), "each field read is written back to its place");
        assertEquals(123456, MicroEmu.getInt(Game.GC, "money"));
        Game.choose(1, Game.MODES);
        // With 3 modes open, two DOWNs reach the last, index 2, and a third wraps to 0.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.DOWN);
        assertEquals(2, Game.cursor(), "3 modes open");
        MicroEmu.press(MicroEmu.DOWN);
        assertEquals(0, Game.cursor());
        Game.back(Game.MAIN);
        Game.choose(2, Game.CARS);
        // Three RIGHTs move to the fourth car, index 3, opened because byte 4 is 4. FIRE then
        // opens its parts screen.
        MicroEmu.press(MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.FIRE);
        Game.waitState(Game.PARTS);
        assertEquals(3, Game.ints("carState")[0], "car 4 owned");
        // In the chosen word only the second nibble differs from stock, 2 instead of 1, and that
        // is what shows as body kit 1.
        assertEquals(1, Game.ints("carState")[5], "its body kit 1 fitted");
    }

    @Test
    void cheatCodesOnTheMainMenu() throws Exception {
        MicroEmu.clearRecords();
        Game.newGame();
        // This sequence breaks off at a wrong key, so it pays nothing and money stays 0.
        MicroEmu.press('1', '3', '1', '3', '3', '1');
        assertEquals(0, MicroEmu.getInt(Game.GC, "money"), "a wrong key starts over");
        MicroEmu.press('3', '3', '1', '3');
        assertEquals(10000, Game.at(MicroEmu.record(), Game.MONEY), "+10000 $ saved");
        MicroEmu.press('1', '3', '3', '1', '1');
        assertEquals(10000000, MicroEmu.getInt(Game.GC, "money"));
        Game.choose(1, Game.MODES);
        // UP from the first mode wraps to the last open one, so landing on 3 shows all four modes
        // are open.
        MicroEmu.press(MicroEmu.UP);
        assertEquals(3, Game.cursor(), "all 4 modes open");
        Game.back(Game.MAIN);
        Game.choose(3, Game.OPTIONS);
        Game.back(Game.MAIN);
        // After the unlock-all code the options trip saves nothing. The record still holds the
        // 10000 from the first code rather than 10000000.
        assertEquals(10000, Game.at(MicroEmu.record(), Game.MONEY), "unlocking all turns saving off");
    }

    @Test
    void unlocksFollowTheMoneyAndAreSavedAfterAPaidRace() throws Exception {
        MicroEmu.clearRecords();
        // The steps below run after the game is stopped, calling its code directly rather than
        // through the menus.
        MicroEmu.start("cMIDlet");
        MicroEmu.waitFor("loading", 5000, () -> Game.state() == 1);
        MicroEmu.stop();
        // money, then modes, tracks, cars, car 1's parts, new modes, new tracks, new cars, its new parts
        int[][] steps = {
            {4999, 2, 2, 3, 0x1111111F, 0, 0, 0, 0},
            {5000, 2, 3, 3, 0x1111111F, 0, 1 << 2, 0, 0},
            {5001, 2, 3, 3, 0x1111333F, 0, 1 << 2, 0, 0x2220},
            {20000, 3, 3, 3, 0x3333777F, 1 << 2, 1 << 2, 0, 0x22226660},
            {50000, 3, 3, 4, 0x7777777F, 1 << 2, 1 << 2, 1 << 3, 0x66666660},
        };
        // The steps build on each other with nothing reset. New-part bits are the owned bits
        // gained over the first-start 0x1111111F, e.g. 0x1111333F ^ 0x1111111F = 0x2220 at 5001,
        // and flags set at one threshold stay set at higher ones.
        for (int[] step : steps) {
            MicroEmu.set(Game.GC, "money", step[0]);
            MicroEmu.set(Game.GC, "rewardBooked", true);
            // rewardBooked plus loadStage(14, true) makes the game pay and save as after a race,
            // so the record read next shows the unlocks for that money.
            MicroEmu.call(Game.GC, "loadStage", 14, true);
            byte[] r = MicroEmu.record();
            // Bytes 3, 5 and 4 are taken in that order to match the table's modes, tracks, cars
            // columns.
            int[] seen = {Game.at(r, Game.MONEY), r[3], r[5], r[4], Game.at(r, Game.OWNED), Game.at(r, Game.NEW_MODES),
                Game.at(r, Game.NEW_TRACKS), Game.at(r, Game.NEW_CARS), Game.at(r, Game.NEW_OPTIONS)};
            assertArrayEquals(step, seen, "with " + step[0] + " $");
        }
    }
}
