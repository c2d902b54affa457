/*
 * Repeats the sound checks on a 320x240 screen, where SoundPlayer holds a single player and
 * Renderer's gameState and counter tell the screen. mainMenu starts the MIDlet afresh, answers the
 * language prompt when one shows, accepts sound and leaves the title once sound 0 plays. choose
 * presses DOWN until Renderer's selectedIndex matches the row, then FIRE, then waits for the next
 * screen. The tests cover a menu effect followed by garage music that restarts, a countdown played
 * once, and sound turned off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the 320x240 build's sounds bring to SoundPlayer's player. MicroEmulator's MIDI players are
 * silent and never reach the end of their media, so a test ends a sound by stopping its player,
 * as the end of the media does on a phone.
 */
class Sound320Test {

    static final String R = "Renderer", SOUND = "SoundPlayer";
    /**
     * Values of Renderer's gameState for the screens used here.
     */
    static final int LANGUAGE = 6, SOUND_PROMPT = 7, TITLE = 9, MAIN = 11, MODES = 13, GARAGE = 15, OPTIONS = 25, BRIEFING = 48;

    @BeforeAll
    static void phone() {
        MicroEmu.init(320, 240);
    }

    static int state() {
        return MicroEmu.getInt(R, "gameState");
    }

    /** Waits until this screen shows and has slid in. */
    static void waitState(int screen) throws InterruptedException {
        // A counter below 0 means the screen has finished sliding in; one more frame follows.
        MicroEmu.waitFor("screen " + screen, 40000, () -> state() == screen && MicroEmu.getInt(R, "counter") < 0);
        MicroEmu.waitFrames(1);
    }

    /** A new game on the main menu, sound on, its music playing. */
    static void mainMenu() throws Exception {
        MicroEmu.start("GloftASP2");
        // The language screen may not show, so either prompt is accepted.
        MicroEmu.waitFor("language or sound prompt", 20000, () -> state() == LANGUAGE || state() == SOUND_PROMPT);
        if (state() == LANGUAGE) {
            waitState(LANGUAGE);
            MicroEmu.press(MicroEmu.FIRE);
        }
        waitState(SOUND_PROMPT);
        MicroEmu.press(MicroEmu.FIRE);
        waitState(TITLE);
        waitPlaying(0);
        MicroEmu.press(MicroEmu.FIRE);
        waitState(MAIN);
    }

    static void choose(int row, int next) throws InterruptedException {
        // At most 8 DOWNs, so an unreachable row cannot loop forever; FIRE is pressed either way.
        for (int i = 0; i < 8 && MicroEmu.getInt(R, "selectedIndex") != row; i++) {
            MicroEmu.press(MicroEmu.DOWN);
        }
        MicroEmu.press(MicroEmu.FIRE);
        waitState(next);
    }

    static Player player() {
        return (Player) MicroEmu.get(SOUND, "player");
    }

    /** The sound being played, or -1. */
    static int playing() {
        Player p = player();
        // soundCurr is read only while the player is STARTED.
        return p != null && p.getState() == Player.STARTED ? MicroEmu.getInt(SOUND, "soundCurr") : -1;
    }

    /** The loop count MicroEmulator's player was given. */
    static int loops(Player p) throws ReflectiveOperationException {
        Field f = p.getClass().getDeclaredField("iLoopCount");
        f.setAccessible(true);
        return f.getInt(p);
    }

    static void waitPlaying(int sound) throws InterruptedException {
        MicroEmu.waitFor("sound " + sound, 40000, () -> playing() == sound);
    }

    @Test
    void aMenuMovePlaysItsEffectAndTheGarageMusicRestartsWhenItEnds() throws Exception {
        mainMenu();
        choose(1, MODES);
        // The menu music, sound 0, plays on into the modes screen.
        assertEquals(0, playing());
        assertEquals(1, loops(player()));
        player().stop();
        // Leaves Renderer's pack reader on CAR.pak, so the check on pakName can show the sound
        // thread did not move it.
        MicroEmu.call(R, "openResource", "/CAR.pak"); // as a loading step leaves it
        MicroEmu.display().keyPressed(MicroEmu.DOWN);
        MicroEmu.display().keyReleased(MicroEmu.DOWN);
        waitPlaying(3);
        assertEquals(1, loops(player()));
        assertEquals("/CAR.pak", MicroEmu.get(R, "pakName"), "the sound thread left the game's pack reader alone");
        MicroEmu.press(MicroEmu.SOFT2);
        waitState(MAIN);
        // Row 2 opens the garage; stopping the current sound lets the garage music, sound 1,
        // begin.
        choose(2, GARAGE);
        player().stop();
        waitPlaying(1);
        Player music = player();
        assertEquals(1, loops(music), "the garage music asks for 0 loops; SoundPlayer plays every sound once");
        music.stop();
        // A new Player for sound 1 must start within 2 s of the old one stopping.
        MicroEmu.waitFor("garage music again", 2000, () -> playing() == 1 && player() != music);
    }

    @Test
    void aRaceStartsWithTheCountdownSoundPlayedOnce() throws Exception {
        mainMenu();
        MicroEmu.press(MicroEmu.FIRE);
        waitState(BRIEFING);
        // The briefing plays no sound.
        assertEquals(-1, playing(), "sounds stopped for the race");
        MicroEmu.press(MicroEmu.FIRE);
        waitPlaying(7);
        Player countdown = player();
        assertEquals(1, loops(countdown));
        MicroEmu.waitFrames(15);
        // The same Player object 15 frames later shows the countdown was not started again.
        assertSame(countdown, player(), "asked for on every frame of its step, it is not restarted");
    }

    @Test
    void soundSetToOffInTheOptionsStopsTheMusicAtOnceAndNothingPlaysAfter() throws Exception {
        mainMenu();
        choose(4, OPTIONS);
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.LEFT);
        assertEquals(0, MicroEmu.getInt(R, "soundLevel"));
        // Unlike the 208 build, turning sound off here leaves no player at all.
        assertNull(player(), "the music stopped");
        MicroEmu.press(MicroEmu.SOFT2);
        waitState(MAIN);
        choose(1, MODES);
        MicroEmu.press(MicroEmu.DOWN);
        MicroEmu.waitFrames(10);
        assertNull(player());
    }
}
