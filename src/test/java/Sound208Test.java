/*
 * Checks which MusicPlayer track plays, and with what loop count, on a 208x208 screen. It reads
 * MusicPlayer's players array, currentTrack and pendingLoopCount, and the loop count inside
 * MicroEmulator's player. Stopping a Player by hand stands for a track reaching its end, which
 * lets the game move to its next sound. The tests cover menu music followed by a menu-move effect,
 * the countdown that opens a race, and sound turned off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the 208x208 build's sounds bring to MusicPlayer's players. MicroEmulator's MIDI players are
 * silent and never reach the end of their media, so a test ends a track by stopping its player,
 * as the end of the media does on a phone.
 */
class Sound208Test {

    static final String MUSIC = "MusicPlayer";

    @BeforeAll
    static void phone() {
        MicroEmu.init(208, 208);
    }

    static Player track(int i) {
        return (Player) ((Object[]) MicroEmu.get(MUSIC, "players"))[i];
    }

    /** The track being played, or -1. */
    static int playing() {
        int current = MicroEmu.getInt(MUSIC, "currentTrack");
        Player p = track(current);
        // Only a STARTED player counts; stopped or idle players give -1.
        return p != null && p.getState() == Player.STARTED ? current : -1;
    }

    /** The loop count MicroEmulator's player was given. */
    static int loops(Player p) throws ReflectiveOperationException {
        // getDeclaredField searches only the player's own class, where MicroEmulator keeps this
        // field.
        Field f = p.getClass().getDeclaredField("iLoopCount");
        f.setAccessible(true);
        return f.getInt(p);
    }

    static void waitPlaying(int track) throws InterruptedException {
        MicroEmu.waitFor("track " + track, 40000, () -> playing() == track);
    }

    @Test
    void menuMusicPlaysOnTheMenusAndAMenuMovePlaysItsEffectOnceTheMusicHasEnded() throws Exception {
        Game.newGame();
        waitPlaying(0);
        assertEquals(1, loops(track(0)));
        // Ends the menu music, so the effect of the next menu move can start.
        track(0).stop();
        MicroEmu.press(MicroEmu.DOWN);
        waitPlaying(4);
        assertEquals(1, MicroEmu.getInt(MUSIC, "pendingLoopCount"));
        assertEquals(1, loops(track(4)));
    }

    @Test
    void aRaceStartsWithTheCountdownSoundAndItsLoadClosesTheMenuLoadsPlayers() throws Exception {
        Game.mainMenu();
        // Kept before the race so its state can be checked once it is replaced.
        Player menuTune = track(0);
        MicroEmu.press(MicroEmu.FIRE);
        waitPlaying(7);
        assertEquals(1, MicroEmu.getInt(MUSIC, "pendingLoopCount"));
        assertEquals(1, loops(track(7)));
        // The race's load closes the menu's players.
        assertEquals(Player.CLOSED, menuTune.getState(), "the menu load's player is closed");
    }

    @Test
    void soundSetToOffInTheOptionsStopsTheMusicAtOnceAndNothingPlaysAfter() throws Exception {
        Game.newGame();
        waitPlaying(0);
        Game.choose(3, Game.OPTIONS);
        // DOWN reaches the sound row and LEFT lowers it to 0.
        MicroEmu.press(MicroEmu.DOWN, MicroEmu.LEFT);
        assertEquals(0, MicroEmu.getInt(Game.GC, "soundLevel"));
        assertEquals(-1, playing(), "the music stopped");
        Game.back(Game.MAIN);
        Game.choose(1, Game.MODES);
        // A menu move that would otherwise play its effect; ten frames give it time to start.
        MicroEmu.press(MicroEmu.DOWN);
        MicroEmu.waitFrames(10);
        Object[] players = (Object[]) MicroEmu.get(MUSIC, "players");
        for (int i = 0; i < players.length; i++) {
            assertFalse(players[i] != null && ((Player) players[i]).getState() == Player.STARTED, "track " + i + " plays");
        }
    }
}
