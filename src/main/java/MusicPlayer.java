import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music player thread.
 * Handles MIDI music playback for the game.
 */
public final class MusicPlayer extends Thread {

    // Music players
    public static Player[] players;
    public static Player currentPlayer;
    public static int currentTrack = -1;
    public static boolean playPending = false;
    public static int pendingTrack;
    public static int pendingLoopCount = 0;
    
    // Sound effect
    public static Sound soundEffect;
    
    // Track priorities (negative = skip, higher = more important)
    public static byte[] priorities = {
        1, 1, 1, 2, 0, 100, 100, 1, 6, 2, 2, 3, 5, 11, 12, 3, 15, 6, 10, 20
    };
    
    // Track interruptibility
    public static boolean[] interruptible = {
        false, false, false, false, false,
        false, false, false, true, true,
        true, false, true, false, false,
        false, true, false, false, false
    };

    /**
     * Initializes the music system and loads all music tracks.
     */
    public static final void initMusic() {
        // The players of an earlier load are closed, so their sequencers do not stay open.
        for (int i = 0; players != null && i < 20; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        players = new Player[20];
        GameCanvas.openResource("/BGM.pak");
        
        for (int i = 0; i < 20; i++) {
            loadTrack(i);
        }
        
        GameCanvas.releaseStream();
        initSoundEffect();
        soundEffect.play(1);
        
        playPending = false;
        currentPlayer = players[0];
        currentTrack = 0;
        
        System.gc();
    }

    /**
     * Loads a music track from the BGM package.
     * @param trackIndex Track index to load
     */
    private static void loadTrack(int trackIndex) {
        try {
            // A negative priority marks a track that is never loaded, leaving its player null.
            if (priorities[trackIndex] < 0) {
                return;
            }
            
            GameCanvas.seekEntry(trackIndex);
            byte[] musicData = new byte[GameCanvas.entrySizes[trackIndex]];
            GameCanvas.readBytes(musicData, musicData.length);
            players[trackIndex] = Manager.createPlayer(
                    new ByteArrayInputStream(musicData), "audio/midi");
            players[trackIndex].realize();
        } catch (Exception e) {
            // Ignore errors during loading
        }
    }

    /**
     * Plays a music track with specified loop count.
     * @param trackIndex Track index to play
     * @param loopCount Number of loops (-1 for infinite)
     * @return true if a playing track kept the request out or playback failed; false once it
     *         started, and also when the track has no player or the sound is off
     */
    private static boolean playTrack(int trackIndex, int loopCount) {
        if (players == null || players[trackIndex] == null) {
            return false;
        }
        // trackIndex is range-checked only after players[trackIndex] has already been indexed.
        if (GameCanvas.soundLevel == 0 || trackIndex < 0 || trackIndex >= 20) {
            return false;
        }
        
        boolean restart = false;
        
        // Check if track is already playing
        if (players[trackIndex].getState() == Player.STARTED) {
            if (trackIndex == 8 || trackIndex == 12 || trackIndex == 4) {
                restart = true;
            } else {
                return true;
            }
        }
        
        byte currentPriority = priorities[MusicPlayer.currentTrack];
        byte newPriority = priorities[trackIndex];
        int currentState = currentPlayer.getState();
        
        // Don't interrupt higher priority non-interruptible tracks
        if (currentState == Player.STARTED && newPriority < currentPriority && 
                !interruptible[MusicPlayer.currentTrack]) {
            return true;
        }
        
        // Deallocate current player if needed
        if (players != null && currentPlayer != null && 
                MusicPlayer.currentTrack != trackIndex && !restart) {
            // Switching tracks releases the old player's resources first.
            if (currentState == Player.PREFETCHED || currentState == Player.STARTED) {
                try {
                    currentPlayer.deallocate();
                } catch (Exception e) {
                    return true;
                }
            }
        }
        
        // Prepare the track, or rewind it when it restarts
        if (!restart) {
            try {
                ((VolumeControl) players[trackIndex].getControl("VolumeControl"))
                        .setLevel(GameCanvas.volumeLevels[GameCanvas.soundLevel]);
                players[trackIndex].setLoopCount(loopCount);
            } catch (Exception e) {
                // Ignore volume control errors
            }
        } else {
            try {
                if (currentState == Player.PREFETCHED || currentState == Player.STARTED) {
                    currentPlayer.stop();
                }
                // A restart stops and rewinds the current player; it is the same track as the one
                // requested.
                currentPlayer.setMediaTime(-1L);
            } catch (Exception e) {
                // Ignore errors
            }
        }
        
        try {
            players[trackIndex].start();
        } catch (Exception e) {
            // A failed start plays the short sound effect.
            soundEffect.play(1);
            return true;
        }
        
        currentPlayer = players[trackIndex];
        MusicPlayer.currentTrack = trackIndex;
        return false;
    }

    /**
     * Prefetches a music track without playing it.
     * @param trackIndex Track index to prefetch
     */
    public static void prefetchTrack(int trackIndex) {
        if (players == null || players[trackIndex] == null) {
            return;
        }
        if (GameCanvas.soundLevel == 0 || trackIndex < 0 || trackIndex >= 20) {
            return;
        }
        
        if (players[trackIndex].getState() == Player.STARTED) {
            return;
        }
        
        byte currentPriority = priorities[MusicPlayer.currentTrack];
        byte newPriority = priorities[trackIndex];
        int currentState = currentPlayer.getState();
        
        // Prefetch never displaces a playing track of higher priority, whether or not it is
        // interruptible.
        if (newPriority < currentPriority && currentState == Player.STARTED) {
            return;
        }
        
        if (players != null && currentPlayer != null && 
                MusicPlayer.currentTrack != trackIndex) {
            if (currentState == Player.PREFETCHED || currentState == Player.STARTED) {
                try {
                    currentPlayer.deallocate();
                } catch (Exception e) {
                    return;
                }
            }
        }
        
        try {
            players[trackIndex].prefetch();
        } catch (Exception e) {
            return;
        }
        
        // A prefetched track becomes current, so a later request for it skips the deallocation
        // step.
        currentPlayer = players[trackIndex];
        MusicPlayer.currentTrack = trackIndex;
    }

    /**
     * Checks if a specific track is currently playing.
     * @param trackIndex Track index to check
     * @return Whether the track is playing
     */
    public static final boolean isPlaying(int trackIndex) {
        if (currentPlayer == null || players == null || 
                players[trackIndex] == null) {
            return false;
        }
        if (GameCanvas.soundLevel == 0 || trackIndex < 0 || trackIndex >= 20) {
            return false;
        }
        if (currentTrack == trackIndex && 
                players[trackIndex].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the current track is playing.
     * @return Whether a track is playing
     */
    public static final boolean isCurrentPlaying() {
        if (currentPlayer == null || players == null || 
                players[currentTrack] == null) {
            return false;
        }
        if (GameCanvas.soundLevel == 0) {
            return false;
        }
        if (players[currentTrack].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Releases the current track and makes track 3 the current one.
     */
    public static final void releaseCurrentTrack() {
        if (players == null || players[currentTrack] == null) {
            return;
        }
        
        int state = players[currentTrack].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            try {
                currentPlayer.deallocate();
            } catch (Exception e) {
                return;
            }
        }
        
        playPending = false;
        // Track 3 becomes current but is not started; playPending is cleared so a queued request
        // is dropped.
        currentPlayer = players[3];
        currentTrack = 3;
    }

    /**
     * Thread run loop - handles pending track playback.
     */
    public final void run() {
        while (true) {
            if (playPending) {
                // Cleared before the call, so a request posted while playTrack runs is kept.
                playPending = false;
                playTrack(pendingTrack, pendingLoopCount);
            }
            // The loop never blocks, only yields, so it polls playPending continuously.
            Thread.yield();
        }
    }

    /**
     * Initializes the sound effect player.
     */
    private static void initSoundEffect() {
        try {
            byte[] sfxData = new byte[]{
                2, 74, 58, 64, 4, 0, 7, 28, 127, 12, 0
            };
            soundEffect = new Sound(sfxData, 1);
        } catch (Exception e) {
            // Ignore sound effect errors
        }
    }
}
