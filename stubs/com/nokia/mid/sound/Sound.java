/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound),
 * which no registry serves. The emulated phone has no speaker: a sound is
 * played silently, lasting 20 ms a data byte for each loop (0 loops: until
 * stopped), and its state follows the play, stop and release calls.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private static final long MILLIS_PER_BYTE = 20;

    private final byte[] data;
    private boolean released;
    private long playingUntil = -1;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV) {
            throw new IllegalArgumentException("type " + type);
        }
        this.data = data;
    }

    public int getState() {
        if (released) {
            return SOUND_UNINITIALIZED;
        }
        if (System.currentTimeMillis() < playingUntil) {
            return SOUND_PLAYING;
        }
        return SOUND_STOPPED;
    }

    public void play(int loop) {
        if (released) {
            throw new IllegalStateException("released");
        }
        if (loop < 0 || loop > 255) {
            throw new IllegalArgumentException("loop " + loop);
        }
        if (loop == 0) {
            playingUntil = Long.MAX_VALUE;
        } else {
            playingUntil = System.currentTimeMillis() + MILLIS_PER_BYTE * data.length * loop;
        }
    }

    public void stop() {
        playingUntil = -1;
    }

    public void release() {
        released = true;
        playingUntil = -1;
    }
}
