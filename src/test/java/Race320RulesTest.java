/*
 * Tests single race rules of the 320x240 build inside a running quick race. Each test edits fields
 * of the Renderer class and its objects reflectively, often while paused so nothing moves during
 * the setup. racing starts from cleared records and returns the player's car once gameState
 * reaches 47, the racing state. field, intField and set read and write private fields. The
 * assertions name gameState 49 as the pause menu, 50 as the quit confirmation and 11 as the menus.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules a 320x240 race rests on, set up in a running quick race. */
class Race320RulesTest {

    /**
     * The class whose static fields the tests read and write through MicroEmu.
     */
    static final String R = "Renderer";

    @BeforeAll
    static void phone() {
        MicroEmu.init(320, 240);
    }

    @Test
    void placeCountsTheRacersAhead() throws Exception {
        Object player = racing();
        // The player's position is the base around which the racers' distances are placed.
        int at = intField(player, "position");
        // Paused, nothing runs: two racers out of sight ahead, one in sight ahead, one in sight
        // behind, one out of sight behind.
        MicroEmu.press(MicroEmu.SOFT2);
        assertEquals(49, MicroEmu.getInt(R, "gameState"), "paused");
        // Each raceData row is a racer. Column 2 is set to its distance and column 1 to 0, and
        // column 4 is zeroed later to wreck one.
        int[][] racers = (int[][]) MicroEmu.get("Actor", "raceData");
        int[] leader = racers[0];
        int[] distances = {at + 40000, at + 30000, at + 5000, at - 1000, at - 20000};
        for (int i = 0; i < 5; i++) {
            racers[i][2] = distances[i];
            racers[i][1] = 0;
        }
        // The rival objects are switched off and unlinked from their rows, leaving the raceData
        // values as set.
        for (Object rival : (Object[]) MicroEmu.get(R, "rivals")) {
            set(rival, "active", false);
            set(rival, "row", null);
        }
        // FIRE leaves the pause menu, and three frames pass before the place is read.
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFrames(3);
        // position is zero-based, so three racers ahead give 3, which is fourth place.
        assertEquals(3, MicroEmu.getInt(R, "position"), "three racers ahead: fourth place");
        // leader is racers[0], the one 40000 ahead. Zeroing its column 4 removes it, leaving two
        // ahead and position 2.
        leader[4] = 0;
        MicroEmu.waitFrames(3);
        assertEquals(2, MicroEmu.getInt(R, "position"), "a wrecked racer is out of the race");
    }

    @Test
    void wreckHalvesTheRaceMoney() throws Exception {
        Object player = racing();
        MicroEmu.display().keyPressed(MicroEmu.UP);
        MicroEmu.waitFor("speed", 10000, () -> intField(player, "speed") > 6000);
        // raceMoney is set so the wreck has money to halve.
        MicroEmu.set(R, "raceMoney", 6000);
        // Oncoming traffic in the player's lane, just ahead.
        Object car = ((Object[]) MicroEmu.get(R, "activeEntities"))[0];
        set(car, "aiTimer", 1);
        set(car, "state", 3);
        set(car, "speed", -3000);
        set(car, "lateral", intField(player, "lateral"));
        set(car, "segment", (intField(player, "segment") + 2) % MicroEmu.getInt(R, "trackLength"));
        set(car, "depth", 0);
        set(car, "hitTimer", 0);
        set(car, "active", true);
        // The first traffic entity was made an oncoming car, speed -3000, at the player's lateral
        // position two segments ahead. The modulo wraps past the track's end, so segment 99 + 2 on
        // a 100-segment track becomes 1.
        MicroEmu.waitFor("the wreck", 5000, () -> (Boolean) MicroEmu.get(R, "wrecked"));
        // The money is read at the wreck rather than assumed to be 6000, since race events may
        // have changed it by then.
        int money = MicroEmu.getInt(R, "raceMoney");
        assertEquals(0, intField(player, "speed"));
        MicroEmu.waitFor("back on the road", 10000, () -> !(Boolean) MicroEmu.get(R, "wrecked"));
        // Halving uses integer division: 6000 keeps 3000, and an odd 6001 also keeps 3000;
        // raceResults[21] shows the same half.
        assertEquals(money / 2, MicroEmu.getInt(R, "raceMoney"), "half the race money kept");
        assertEquals(money / 2, ((int[]) MicroEmu.get(R, "raceResults"))[21], "and shown as the crash loss");
        MicroEmu.waitFor("driving again", 5000, () -> intField(player, "speed") > 0);
        MicroEmu.display().keyReleased(MicroEmu.UP);
    }

    @Test
    void speedCameraPaysWithItsSnapshot() throws Exception {
        Object player = racing();
        MicroEmu.display().keyPressed(MicroEmu.UP);
        // Speed must pass 11500 before the camera is placed.
        MicroEmu.waitFor("speed", 15000, () -> intField(player, "speed") > 11500);
        // Paused, a camera on the second lap a few segments ahead, on a road with no cars to slow
        // the player before it.
        MicroEmu.press(MicroEmu.SOFT2);
        // currentLap is set as a Byte because the value must match the field's byte type.
        MicroEmu.set(R, "currentLap", (byte) 2);
        short[] flags = (short[]) MicroEmu.get(R, "segmentFlags");
        // The camera flag goes four segments ahead, wrapped by the modulo at the end of the
        // segment table.
        flags[(intField(player, "segment") + 4) % flags.length] = 0x7000;
        for (String cars : new String[] {"rivals", "activeEntities"}) {
            for (Object car : (Object[]) MicroEmu.get(R, cars)) {
                set(car, "active", false);
            }
        }
        MicroEmu.press(MicroEmu.FIRE);
        // snapshotTimer above 0 shows the camera has fired, and raceResults[19] then holds what it
        // paid, at least 50.
        MicroEmu.waitFor("the photo", 5000, () -> MicroEmu.getInt(R, "snapshotTimer") > 0);
        int paid = ((int[]) MicroEmu.get(R, "raceResults"))[19];
        assertTrue(paid >= 50, "paid by the speed: " + paid);
        MicroEmu.waitFrames(10);
        // Ten frames later the payment must be counted in raceMoney.
        assertTrue(MicroEmu.getInt(R, "raceMoney") >= paid);
        MicroEmu.display().keyReleased(MicroEmu.UP);
    }

    @Test
    void pauseStopsTheRaceAndResumes() throws Exception {
        Object player = racing();
        MicroEmu.display().keyPressed(MicroEmu.UP);
        MicroEmu.waitFor("speed", 10000, () -> intField(player, "speed") > 3000);
        MicroEmu.press(MicroEmu.SOFT2);
        assertEquals(49, MicroEmu.getInt(R, "gameState"), "the pause menu");
        // Position is read while paused and must not change over ten frames.
        int at = intField(player, "position");
        MicroEmu.waitFrames(10);
        assertEquals(at, intField(player, "position"), "nothing moves while paused");
        MicroEmu.press(MicroEmu.FIRE);
        assertEquals(47, MicroEmu.getInt(R, "gameState"), "resumed");
        MicroEmu.waitFrames(5);
        assertTrue(intField(player, "position") > at);
        MicroEmu.display().keyReleased(MicroEmu.UP);
        MicroEmu.press(MicroEmu.SOFT2);
        boolean vibration = (Boolean) MicroEmu.get(R, "vibrationOn");
        // In the pause menu two DOWNs and FIRE toggle vibration. The check compares with the
        // earlier value, so it holds whichever way it started.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.FIRE);
        assertEquals(!vibration, MicroEmu.get(R, "vibrationOn"), "vibration switched");
        // Quit race, yes: back to the menus, nothing paid.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.FIRE);
        assertEquals(50, MicroEmu.getInt(R, "gameState"), "are you sure?");
        // UP moves to yes before FIRE confirms.
        MicroEmu.press(MicroEmu.UP, MicroEmu.FIRE);
        MicroEmu.waitFor("the menus", 20000, () -> MicroEmu.getInt(R, "gameState") == 11);
        // A quit race is not paid, so the fresh game's money stays 0.
        assertFalse((Boolean) MicroEmu.get(R, "racePaid"));
        assertEquals(0, MicroEmu.getInt(R, "money"));
    }

    @Test
    void pausingTheMidletPausesTheRace() throws Exception {
        racing();
        MIDlet midlet = (MIDlet) MicroEmu.get("GloftASP2", "instance");
        // MIDletBridge.getMIDletAccess gives the emulator's access to the running MIDlet, and
        // pauseApp is called as the phone would call it when interrupting the app.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(49, MicroEmu.getInt(R, "gameState"), "the race waits in its pause menu");
    }

    /** A new game, sound off, in a quick race just started; returns the player's car. */
    static Object racing() throws Exception {
        MicroEmu.clearRecords();
        Game320.newGame();
        MicroEmu.press(MicroEmu.FIRE);
        // 48 is the briefing screen, and FIRE there starts the race, state 47.
        MicroEmu.waitFor("briefing", 30000, () -> MicroEmu.getInt(R, "gameState") == 48);
        MicroEmu.waitFrames(5);
        MicroEmu.press(MicroEmu.FIRE);
        MicroEmu.waitFor("start", 20000, () -> MicroEmu.getInt(R, "gameState") == 47);
        return MicroEmu.get(R, "player");
    }

    static int intField(Object o, String name) {
        try {
            // The reflective exception is rethrown as an AssertionError so intField can be used
            // inside the waitFor conditions.
            return (Integer) field(o, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones, and setAccessible lets private ones be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        // The value must match the field's type once unboxed, or Field.set throws.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
