/*
 * Plays each race mode of the 320x240 build from the menus to its results screen and checks the
 * prize and money. newGame clears the records and can enter the cheat that opens every mode. mode,
 * startRace and drive walk the menus by gameState number, and drive steers the player each frame
 * from the Renderer's fields until the race ends. raceResults gives [20] the prize, [22] the place
 * and [23] the total added to money. The results screens passed to drive, 27, 29, 31 and 33, are
 * gameState values like the constants.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One race of each mode of the 320x240 build (GloftASP2), from the menus to its results screen,
 * driven with the keys: accelerate held, nitro now and then, steering to keep on the road (or, in
 * the pursuit, onto the chased car).
 */
class Race320Test {

    static final String R = "Renderer";
    static final int MAIN = 11, MODES = 13, TRACKS = 21, BET = 23, CARS = 15, CHOSEN = 17, BRIEFING = 48, RACING = 47;

    @BeforeAll
    static void phone() {
        MicroEmu.init(320, 240);
    }

    @Test
    void quickRaceEndsInItsResults() throws Exception {
        newGame(false);
        // Money is read before the race so the payout can be checked as a difference.
        int money = MicroEmu.getInt(R, "money");
        // FIRE on the first main menu row starts a quick race straight away.
        MicroEmu.press(MicroEmu.FIRE);
        drive(27);
        int[] results = results();
        // The place index chooses the prize: 0 pays 5000, 1 pays 2500, 2 pays 1000.
        assertEquals(new int[] {5000, 2500, 1000}[results[22]], results[20], "the place's prize");
        int total = MicroEmu.getInt(R, "money");
        assertEquals(money + results[23], total);
        // 5000 $ opens the third track: the unlock summary follows the results.
        assertEquals(total >= 5000 ? 3 : 2, MicroEmu.getInt(R, "tracksOpen"));
        MicroEmu.press(MicroEmu.FIRE);
        // From 5000 on, the unlock summary, state 35, comes next, and below it FIRE returns to the
        // main menu.
        waitState(total >= 5000 ? 35 : MAIN);
    }

    @Test
    void placeRacePaysItsPlace() throws Exception {
        newGame(true);
        int money = MicroEmu.getInt(R, "money");
        // Mode 0 leads to track selection, where FIRE picks the track and leads to the car screen.
        mode(0);
        MicroEmu.press(MicroEmu.FIRE);
        waitState(CARS);
        startRace();
        drive(27);
        int[] results = results();
        assertEquals(new int[] {5000, 2500, 1000}[results[22]], results[20]);
        assertEquals(money + results[23], MicroEmu.getInt(R, "money"));
    }

    @Test
    void betRaceWonPaysTheStake() throws Exception {
        newGame(true);
        int money = MicroEmu.getInt(R, "money");
        mode(1);
        // On the bet screen DOWN selects the second stake before FIRE.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        waitState(CARS);
        startRace();
        // Money made in the race before the win, as its events pay it.
        MicroEmu.waitFor("briefing", 30000, () -> state() == BRIEFING);
        MicroEmu.set(R, "raceMoney", 3000);
        drive(29);
        // The total must exceed 20000, the second stake together with the 3000 of race money.
        assertTrue(results()[23] > 20000, "the second stake and the race money: " + results()[23]);
        assertEquals(money + results()[23], MicroEmu.getInt(R, "money"));
    }

    @Test
    void pointsRacePaysItsPoints() throws Exception {
        newGame(true);
        int money = MicroEmu.getInt(R, "money");
        mode(2);
        MicroEmu.press(MicroEmu.FIRE);
        waitState(CARS);
        startRace();
        drive(31);
        // drive also returns on the main menu, and reaching it here means the race paid nothing.
        if (state() == MAIN) {
            assertEquals(money, MicroEmu.getInt(R, "money"), "fewer than 6 points pay nothing");
            return;
        }
        int points = MicroEmu.getInt(R, "racePoints");
        int[] results = results();
        // 10 or more points pay 10000, 8 or 9 pay 5000, otherwise 2500.
        assertEquals(points >= 10 ? 10000 : points >= 8 ? 5000 : 2500, results[20], points + " points");
        assertEquals(money + results[23], MicroEmu.getInt(R, "money"));
    }

    @Test
    void pursuitEndsWithTheTargetDown() throws Exception {
        newGame(true);
        int money = MicroEmu.getInt(R, "money");
        mode(3);
        // Mode 3 needs no track, car or stake screen, so drive is called at once and waits for the
        // briefing itself.
        drive(33);
        int[] results = results();
        assertEquals(5000, results[20]);
        assertTrue(results[23] <= 15000, "10000 to start, less the damage, and the prize");
        assertEquals(money + results[23], MicroEmu.getInt(R, "money"));
    }

    // ---- playing ------------------------------------------------------------------------------

    /** A new game on the main menu, without sound; with the cheat code, every mode is open. */
    static void newGame(boolean cheat) throws Exception {
        MicroEmu.clearRecords();
        Game320.newGame();
        if (cheat) {
            // This is the unlock-all code from the main menu, after which modesOpen must be 4.
            MicroEmu.press('7', '3', '9', '1', '1');
            assertEquals(4, MicroEmu.getInt(R, "modesOpen"), "all modes open");
        }
    }

    static void mode(int mode) throws InterruptedException {
        // DOWN then FIRE on the main menu opens the modes screen from row 1.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        waitState(MODES);
        for (int i = 0; i < mode; i++) {
            MicroEmu.press(MicroEmu.DOWN);
        }
        MicroEmu.press(MicroEmu.FIRE);
        // Modes 0 and 2 lead to track selection and mode 1 to the bet screen; for mode 3 nothing
        // is awaited here.
        if (mode == 0 || mode == 2) {
            waitState(TRACKS);
        } else if (mode == 1) {
            waitState(BET);
        }
    }

    /** From the car screen: this car, then "start race". */
    static void startRace() throws InterruptedException {
        // FIRE chooses the car shown, and on the next screen DOWN and FIRE pick "start race".
        MicroEmu.press(MicroEmu.FIRE);
        waitState(CHOSEN);
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
    }

    /** Past the briefing, then the race driven until the results screen shows. */
    static void drive(int resultsScreen) throws Exception {
        MicroEmu.waitFor("briefing", 30000, () -> state() == BRIEFING);
        MicroEmu.waitFrames(5);
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFor("start", 20000, () -> state() == RACING);
        Object player = MicroEmu.get(R, "player");
        MicroEmu.display().keyPressed(MicroEmu.UP);
        int steering = 0;
        int frames = 0;
        // carSettings[2] equal to 3 marks a pursuit, and only then does the player chase a rival
        // and skip nitro.
        boolean pursuit = ((int[]) MicroEmu.get(R, "carSettings"))[2] == 3;
        boolean accelerating = true;
        while (state() == RACING) {
            int target = 0;
            Object chased = null;
            // The loop keeps the last active rival, so with several active the one latest in the
            // array is chased.
            for (Object rival : (Object[]) MicroEmu.get(R, "rivals")) {
                if ((Boolean) field(rival, "active")) {
                    chased = rival;
                }
            }
            if (pursuit && chased != null) {
                // Onto the chased car from behind: it in the middle of the sights, never past it.
                target = (Integer) field(chased, "lateral");
                // behind is true while the chased car's position is greater than the player's. UP
                // is held only then, so the player does not overtake it.
                boolean behind = (Integer) field(chased, "position") > (Integer) field(player, "position");
                // Keys are pressed or released only when the wanted state changes, so each press
                // has one matching release.
                if (behind != accelerating) {
                    if (behind) {
                        MicroEmu.display().keyPressed(MicroEmu.UP);
                    } else {
                        MicroEmu.display().keyReleased(MicroEmu.UP);
                    }
                    accelerating = behind;
                }
            }
            int off = (Integer) field(player, "lateral") - target;
            // A dead band of 120 either side of the target keeps the steering still near it.
            // Lateral 300 against target 0 gives off 300 and LEFT, while 100 gives no key.
            int want = off > 120 ? MicroEmu.LEFT : off < -120 ? MicroEmu.RIGHT : 0;
            if (want != steering) {
                if (steering != 0) {
                    MicroEmu.display().keyReleased(steering);
                }
                if (want != 0) {
                    MicroEmu.display().keyPressed(want);
                }
                steering = want;
            }
            // Nitro now and then, never into traffic ahead: that would wreck the car.
            if (++frames % 100 == 0 && !pursuit && clear(player, 0)) {
                MicroEmu.display().keyPressed(MicroEmu.FIRE);
                MicroEmu.waitFrames(2);
                MicroEmu.display().keyReleased(MicroEmu.FIRE);
            }
            MicroEmu.waitFrames(1);
        }
        // Keys still held are released so the menus after the race see none pressed.
        if (steering != 0) {
            MicroEmu.display().keyReleased(steering);
        }
        MicroEmu.display().keyReleased(MicroEmu.UP);
        // A race that pays nothing goes back to the main menu without a results screen.
        MicroEmu.waitFor("results", 60000, () -> state() == resultsScreen || state() == MAIN);
    }

    /** No traffic close ahead in this lane. */
    static boolean clear(Object player, int lane) throws ReflectiveOperationException {
        for (Object car : (Object[]) MicroEmu.get(R, "activeEntities")) {
            // A car counts only if it is active and within 500 of the given lateral position.
            if ((Boolean) field(car, "active") && Math.abs((Integer) field(car, "lateral") - lane) < 500) {
                // Distance is measured as segment * 1000 + depth on both sides. A car at segment
                // 12, depth 300, and the player at segment 10, depth 800, give 12300 - 10800 =
                // 1500.
                int ahead = (Integer) field(car, "segment") * 1000 + (Integer) field(car, "depth")
                        - (Integer) field(player, "segment") * 1000 - (Integer) field(player, "depth");
                // Anything from over -500 to under 20000 blocks, so 1500 makes clear return false.
                if (ahead > -500 && ahead < 20000) {
                    return false;
                }
            }
        }
        return true;
    }

    static int[] results() {
        return (int[]) MicroEmu.get(R, "raceResults");
    }

    static int state() {
        return MicroEmu.getInt(R, "gameState");
    }

    static void waitState(int state) throws InterruptedException {
        MicroEmu.waitFor("screen " + state, 20000, () -> state() == state);
        MicroEmu.waitFrames(12);
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        // Only fields declared on the object's own class are found; setAccessible opens private
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
