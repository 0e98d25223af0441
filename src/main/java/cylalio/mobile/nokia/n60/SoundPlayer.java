package cylalio.mobile.nokia.n60;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import cylalio.mobile.Resources;

/**
 * A class for playing sounds. It wraps the Nokia sound APIs.
 */
public final class SoundPlayer {
    /** Values of the sounds. */
    private Vector sounds;
    /**
     * -1 means no gain is set and the device default applies.
     */
    private int volume = -1;

    /** Reference to the current sound. */
    private Sound current;

    /** Whether sounds are enabled. */
    private boolean enabled = true;

    /**
     * Loads a number of sounds from common text prefixes.
     * 
     * @param prefixes
     *                prefixes of the sounds in the directory
     */
    public final void load(String[] prefixes) {
        // Each call replaces the whole list of sounds.
        sounds = new Vector();

        for (int k = 0; k < prefixes.length; k++) {
            byte[] sound = Resources.readResource(prefixes[k] + ".nokia");

            try {
                current = new Sound(sound, Sound.FORMAT_TONE);
            } catch (Exception ex) {
                current = null;
            }

            // An element is appended for every prefix, so indexes match the prefixes array; on
            // failure it is null.
            sounds.addElement(current);
        }
    }

    /**
     * Plays a sound with a specific index, starting the sound right away.
     * 
     * @param idx
     *                sound to play
     * @param loop
     *                times to loop, zero or less to loop the sound forever
     * @param stop
     *                whether to stop a sound currently playing
     */
    public final void play(int idx, int loop, boolean stop) {
        // ignore the request if sounds are disabled or the index is invalid
        if (enabled == false || idx < 0 || idx >= sounds.size()) {
            return;
        }

        // signal sound to stop if repeating
        if (stop) {
            stop();
        }

        // A sound that failed to load is null and does not play.
        if (sounds.elementAt(idx) != null) {
            try {
                stop();
                current = (Sound) sounds.elementAt(idx);

                if (volume != -1) {
                    // Maps 0..100 percent onto the 0..255 gain range, e.g. 50 gives 127.
                    current.setGain(volume * 255 / 100);
                }

                // Zero or negative counts become 0, which the javadoc above defines as looping
                // forever.
                if (loop <= 0) {
                    loop = 0;
                }

                current.play(loop);
            } catch (Exception ex) {
            }
        }
    }

    /** Stops the current sound's playback at its first opportunity. */
    public final void stop() {
        if (current != null) {
            current.stop();
        }
    }

    /** Sets the sound volume. */
    public final void setVolume(int newVolume) {
        // Out-of-range values become -1, so no gain is applied.
        if (newVolume < 0 || newVolume > 100) {
            newVolume = -1;
        }

        volume = newVolume;
    }

    /** Checks whether the sound is playing. */
    public final boolean isPlaying() {
        if (current == null
                || current.getState() != Sound.SOUND_PLAYING) {
            return false;
        }

        return true;
    }

    /** Sets whether the sounds are enabled or disabled. */
    public final void setEnabled(boolean s) {
        enabled = s;

        // stop a playing sound if it is started
        if (enabled == false) {
            stop();
        }
    }

    /** Plays a sound with a specific index. */
    public final void playSound(int num) {
        // Plays once, interrupting any current sound.
        play(num, 1, true);
    }
}
