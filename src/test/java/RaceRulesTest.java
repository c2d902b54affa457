/*
 * Drives a race on a 208x208 emulated screen through MicroEmu, with sound off for every test. Each
 * test starts a quick race from a new game at its briefing, then presses keys or writes game
 * fields by reflection, and checks the state, the fields and the saved record that follow.
 * finishIn ends a race by writing its lap and place directly instead of driving it. The tests
 * cover the pause menu, the place taken from the race table, a place race's payout, the nitro
 * level bar and the cost of a wreck.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules a race rests on: its pause menu, places from the race table, payouts, wrecks. */
class RaceRulesTest {

    @BeforeAll
    static void phone() {
        MicroEmu.init(208, 208);
        // A static flag, so it holds for every test in the class.
        Game.soundOff = true;
    }

    /** A quick race (a place race) of a new game, at its briefing. */
    static void quickRace() throws Exception {
        // The no-op lambda leaves the saved record as a new game has it.
        Game.mainMenuWith(record -> { });
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFor("briefing", 30000, () -> Game.state() == Game.BRIEFING);
    }

    static int[][] raceTable() {
        // The tests write into the returned rows and expect the game to read the change on its
        // next frames.
        return (int[][]) MicroEmu.get("Animation", "raceTable");
    }

    static Object player() {
        return MicroEmu.get(Game.GC, "player");
    }

    /** Ends the race at once in this place (0 = first) and waits until it is settled. */
    static void finishIn(int place) throws InterruptedException {
        // Lap 4 is past the last lap, so the race ends at once; both fields are written as bytes.
        MicroEmu.set(Game.GC, "lap", (byte) 4);
        MicroEmu.set(Game.GC, "racePlace", (byte) place);
        // Race states are numbered 40 and above, so a state under 40 means the race has been left.
        MicroEmu.waitFor("the race unloaded", 15000, () -> Game.state() < 40);
    }

    @Test
    void pauseMenuFreezesTheRaceSetsTheSoundAndQuits() throws Exception {
        quickRace();
        Game.startRace();
        MicroEmu.display().keyPressed(MicroEmu.UP);
        // Going above 3000 makes a frozen car tell from a moving one at the check after the sound
        // change.
        MicroEmu.waitFor("speed", 5000, () -> Game.actor(player(), "speed") > 3000);
        MicroEmu.display().keyReleased(MicroEmu.UP);
        MicroEmu.press(MicroEmu.SOFT2);
        assertEquals(Game.PAUSE, Game.state());
        // Column and posX are folded into one number, e.g. column 2 and posX 350 give 2350.
        int column = Game.actor(player(), "column") * 1000 + Game.actor(player(), "posX");
        // DOWN reaches the sound row and RIGHT raises the level, which is saved at once as byte 1
        // of the record.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.RIGHT);
        assertEquals(1, MicroEmu.record()[1], "sound level saved");
        assertEquals(column, Game.actor(player(), "column") * 1000 + Game.actor(player(), "posX"), "frozen");
        MicroEmu.press(MicroEmu.SOFT1);
        assertEquals(Game.RACE, Game.state());
        // Reopens the pause menu and goes two rows down from resume to quit race; FIRE asks to
        // confirm.
        MicroEmu.press(MicroEmu.SOFT2, MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.FIRE);
        assertEquals(Game.CONFIRM, Game.state());
        MicroEmu.press(MicroEmu.FIRE);
        Game.waitState(Game.MAIN);
        // A new game has no money, so any payout would show here.
        assertEquals(0, Game.at(MicroEmu.record(), Game.MONEY), "a quit race pays nothing");
    }

    @Test
    void pausedMidletPausesTheRaceAndExitAsksFirst() throws Exception {
        quickRace();
        Object midlet = MicroEmu.get("cMIDlet", "instance");
        // Called by reflection, as the phone does when it interrupts the game.
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(Game.PAUSE, Game.state());
        // The phone shows the canvas again.
        Object canvas = MicroEmu.get("cMIDlet", "gameCanvas");
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        // UP from the first pause row lands on the exit row, and FIRE asks to confirm.
        MicroEmu.press(MicroEmu.UP, MicroEmu.FIRE);
        assertEquals(Game.CONFIRM, Game.state());
        MicroEmu.press(MicroEmu.FIRE);
        assertEquals(Game.PAUSE, Game.state(), "no keeps the game");
        // Reopens the question, moves to yes and confirms, which closes the MIDlet.
        MicroEmu.press(MicroEmu.UP, MicroEmu.FIRE, MicroEmu.DOWN, MicroEmu.FIRE);
        MicroEmu.waitFor("the game closed", 5000, MicroEmu::destroyed);
    }

    @Test
    void placeComesFromTheRaceTable() throws Exception {
        quickRace();
        // The test counts racers as the table length less 2; with 7 rows that gives 5.
        int rows = raceTable().length - 2;
        MicroEmu.waitFrames(2);
        // Place is counted from 0, so with 5 racers the player starts in place 5.
        assertEquals(rows, MicroEmu.getInt(Game.GC, "racePlace"), "behind every racer at the start");
        // A -2 in column 6 marks a racer as passed; with 5 racers the place becomes 3.
        raceTable()[rows - 1][6] = -2;
        raceTable()[rows - 2][6] = -2;
        MicroEmu.waitFrames(2);
        assertEquals(rows - 2, MicroEmu.getInt(Game.GC, "racePlace"), "two racers passed");
        // A 0 in column 4 of the leader counts as a wreck and takes one more place off, here from
        // 3 to 2.
        raceTable()[0][4] = 0;
        MicroEmu.waitFrames(2);
        assertEquals(rows - 3, MicroEmu.getInt(Game.GC, "racePlace"), "the leader wrecked");
    }

    @Test
    void placeRacePaysTheFirstThreePlacesOnly() throws Exception {
        quickRace();
        Game.startRace();
        // The race money a payout is added to.
        MicroEmu.set(Game.GC, "balance", 3000);
        finishIn(1);
        MicroEmu.waitFor("results", 30000, () -> Game.state() == Race208Test.PLACE_RESULTS);
        // Place 1 (second) earns 2500, so the saved money is 3000 + 2500 = 5500.
        assertEquals(2500, Game.ints("achievements")[20]);
        assertEquals(5500, Game.at(MicroEmu.record(), Game.MONEY));
        Game.newGame();
        MicroEmu.press(MicroEmu.FIRE);
        Game.startRace();
        // Fourth place goes back to the main menu with no results screen, and the money stays
        // 5500.
        finishIn(3);
        Game.waitState(Game.MAIN);
        assertEquals(5500, Game.at(MicroEmu.record(), Game.MONEY));
    }

    /** A nitro takes a level: the level bar runs down to the level left and stops there. */
    @Test
    void nitroRunsTheLevelBarDown() throws Exception {
        quickRace();
        Game.startRace();
        int level = MicroEmu.getInt(Game.GC, "nitroLevel");
        MicroEmu.display().keyPressed(MicroEmu.UP);
        // FIRE fires the nitro here, with the car already rolling.
        MicroEmu.waitFor("rolling", 5000, () -> Game.actor(player(), "speed") > 500);
        MicroEmu.display().keyReleased(MicroEmu.UP);
        MicroEmu.press(MicroEmu.FIRE);
        assertEquals(level - 1, MicroEmu.getInt(Game.GC, "nitroLevel"), "the nitro took a level");
        MicroEmu.waitFor("the bar run down", 8000, () -> MicroEmu.getInt(Game.GC, "levelDropTimer") <= 0);
        // A few more frames let the bar's last step be drawn.
        MicroEmu.waitFrames(3);
        assertEquals(0, MicroEmu.getInt(Game.GC, "barDropWidth"), "the bar stopped");
        assertEquals(level - 1, MicroEmu.getInt(Game.GC, "shownLevel"), "at the level left");
    }

    @Test
    void wreckCostsHalfTheRaceMoney() throws Exception {
        quickRace();
        Game.startRace();
        MicroEmu.set(Game.GC, "balance", 4000);
        MicroEmu.display().keyPressed(MicroEmu.UP);
        // The hazard is spawned ahead of the player.
        MicroEmu.call("Animation", "spawnHazard");
        Object hazard = MicroEmu.get(Game.GC, "hazard");
        int held = 0;
        while (!(Boolean) MicroEmu.get(Game.GC, "crashed")) {
            // Fails once the player has passed the hazard by 1000 without hitting it.
            assertTrue(Game.ahead(player(), hazard) > -1000, "the hazard was missed");
            // Integer division makes gaps under 100 count as 0: a gap of 250 gives 1 (right), -80
            // gives 0 (straight).
            int turn = Integer.signum((Game.actor(hazard, "posY") - Game.actor(player(), "posY")) / 100);
            // A key is held only while the direction stays the same; on a change the old key is
            // released before the new one is pressed.
            if (turn != held) {
                if (held != 0) {
                    MicroEmu.display().keyReleased(held < 0 ? MicroEmu.LEFT : MicroEmu.RIGHT);
                }
                if (turn != 0) {
                    MicroEmu.display().keyPressed(turn < 0 ? MicroEmu.LEFT : MicroEmu.RIGHT);
                }
                held = turn;
            }
            MicroEmu.waitFrames(1);
        }
        MicroEmu.display().keyReleased(MicroEmu.UP);
        if (held != 0) {
            MicroEmu.display().keyReleased(held < 0 ? MicroEmu.LEFT : MicroEmu.RIGHT);
        }
        // The balance as it stands when the crash begins.
        int money = MicroEmu.getInt(Game.GC, "balance");
        MicroEmu.waitFor("back on the road", 6000, () -> !(Boolean) MicroEmu.get(Game.GC, "crashed"));
        // Half the race money is the crash loss, e.g. 4000 gives 2000.
        assertEquals(money / 2, Game.ints("achievements")[21]);
        assertEquals(0, Game.actor(player(), "speed"));
    }
}
