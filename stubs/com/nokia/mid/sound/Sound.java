package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API, which no registry serves. It keeps the tone data and the
 * playing state; it makes no noise.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int gain = -1;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
