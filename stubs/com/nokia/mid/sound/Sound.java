/*
 * Stand-in for the Nokia sound API's Sound, which no package registry serves: a silent speaker
 * that keeps whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
