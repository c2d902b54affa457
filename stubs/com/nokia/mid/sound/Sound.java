// Stand-in for the Nokia UI API's Sound, the phone's tone player (a device): plays nothing.
// Only what the game calls.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
