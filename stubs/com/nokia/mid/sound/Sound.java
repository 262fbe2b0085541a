/*
 * Stand-in for the phone's sound device (the Nokia UI sound API), which no registry serves.
 * Only the members the game calls; it keeps its state and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int state = SOUND_STOPPED;
    private int loops;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void resume() {
        state = SOUND_PLAYING;
    }
}
