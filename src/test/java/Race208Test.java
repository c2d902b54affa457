/*
 * Plays one race of each mode in the 208x208 build, from the menus to its results screen, with
 * sound off, and checks the prizes. finish drives the car through Game.drive and waits for the
 * mode's results state. The constants are the state numbers of each results screen and of the
 * unlock summary. achievements()[20] holds the prize, [22] the place and [23] the total paid,
 * which the quick, points and chase tests compare with the money saved in the record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One race of each mode, driven with the keys from the main menu to its results screen. */
class Race208Test {

    static final int PLACE_RESULTS = 24, BET_RESULTS = 26, POINTS_RESULTS = 28, CHASE_RESULTS = 30, UNLOCKS = 32;

    @BeforeAll
    static void phone() {
        MicroEmu.init(208, 208);
        // soundOff is set once for the class, before any game starts.
        Game.soundOff = true;
    }

    static int[] achievements() {
        return Game.ints("achievements");
    }

    /** Drives the race to its end and waits for the results screen of the mode. */
    static void finish(int results) throws Exception {
        Game.drive(150000);
        MicroEmu.waitFor("results", 30000, () -> Game.state() == results);
        MicroEmu.waitFrames(2);
    }

    static boolean differ(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
        // Returns true at the first differing pixel. b must be at least as large as a, or getRGB
        // throws.
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int savedMoney() throws Exception {
        return Game.at(MicroEmu.record(), Game.MONEY);
    }

    @Test
    void quickRaceIsWonAndItsMoneyUnlocksATrack() throws Exception {
        Game.newGame();
        MicroEmu.press(MicroEmu.FIRE);
        Game.startRace();
        // The 62 by 14 area at (144, 188) is where the speed readout is sampled. It is captured
        // while the car stands still, to compare with the same area after accelerating.
        java.awt.image.BufferedImage stopped = MicroEmu.screen().getSubimage(144, 188, 62, 14);
        MicroEmu.display().keyPressed(MicroEmu.UP);
        MicroEmu.waitFor("speed", 5000, () -> Game.actor(MicroEmu.get(Game.GC, "player"), "speed") > 5000);
        MicroEmu.display().keyPressed(MicroEmu.RIGHT);
        MicroEmu.waitFrames(10);
        MicroEmu.display().keyReleased(MicroEmu.RIGHT);
        // Ten frames of RIGHT must move the car's posY above 100.
        assertTrue(Game.actor(MicroEmu.get(Game.GC, "player"), "posY") > 100, "steered right");
        assertTrue(differ(stopped, MicroEmu.screen().getSubimage(144, 188, 62, 14)), "the speed shown changed");
        finish(PLACE_RESULTS);
        int place = achievements()[22];
        // Prizes by place index: first 5000, second 2500, third 1000, so place 1 expects 2500 in
        // achievements()[20].
        int[] pay = {5000, 2500, 1000};
        assertTrue(place <= 2, "a paid place");
        assertEquals(pay[place], achievements()[20]);
        assertEquals(MicroEmu.getInt(Game.GC, "balance"), achievements()[23]);
        // The total must exceed the prize, since money made during the race is paid along with it.
        assertTrue(achievements()[23] > pay[place], "the race's own earnings are paid too");
        assertEquals(achievements()[23], savedMoney());
        MicroEmu.press(MicroEmu.FIRE);
        Game.waitState(UNLOCKS);
        // Byte 5 of the record is the open track count, and the payout is expected to have opened
        // a third track.
        assertEquals(3, MicroEmu.record()[5], "a third track");
        MicroEmu.press(MicroEmu.FIRE);
        Game.waitState(Game.MAIN);
    }

    @Test
    void betRaceWonPaysTheStake() throws Exception {
        Game.mainMenuWith(record -> { });
        Game.raceOfMode(1);
        // The chase test reads this same slot of raceTable's first row to judge whether its target
        // is down.
        assertEquals(0, ((int[][]) MicroEmu.get("Animation", "raceTable"))[0][4], "the rival comes on lap 2");
        finish(BET_RESULTS);
        assertEquals(0, MicroEmu.getInt(Game.GC, "racePlace"), "won");
        // The record started with no money, so the 10000 saved is the whole payout of the won bet.
        assertEquals(10000, savedMoney());
    }

    @Test
    void pointsRaceCountsTakedowns() throws Exception {
        // Byte 3 set to 4 opens all four modes, so modes 2 and 3 can be chosen.
        Game.mainMenuWith(record -> record[3] = 4);
        Game.raceOfMode(2);
        Game.drive(150000);
        // Fewer than 6 points pay nothing: the menus come back without a results screen.
        MicroEmu.waitFor("results or the modes", 30000, () -> Game.state() == POINTS_RESULTS || Game.state() == Game.MODES);
        MicroEmu.waitFrames(2);
        if (Game.state() == Game.MODES) {
            assertEquals(0, savedMoney(), "a lost points race pays nothing");
            return;
        }
        int points = MicroEmu.getInt(Game.GC, "racePoints");
        assertTrue(points >= 6, points + " points");
        // Points to prize: 10 or more pay 10000, 8 or 9 pay 5000, 6 or 7 pay 2500, so 9 points
        // expect 5000.
        assertEquals(points >= 10 ? 10000 : points >= 8 ? 5000 : 2500, achievements()[20]);
        assertEquals(achievements()[23], savedMoney());
    }

    @Test
    void chaseEndsWhenTheTargetIsDown() throws Exception {
        Game.mainMenuWith(record -> record[3] = 4);
        Game.raceOfMode(3);
        // The chase starts with its budget in the balance, checked before any driving.
        assertEquals(10000, MicroEmu.getInt(Game.GC, "balance"), "the chase budget");
        finish(CHASE_RESULTS);
        assertTrue(((int[][]) MicroEmu.get("Animation", "raceTable"))[0][4] <= 0, "target down");
        assertEquals(5000, achievements()[20]);
        assertEquals(achievements()[23], savedMoney());
    }
}
