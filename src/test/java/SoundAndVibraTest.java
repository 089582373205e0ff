/*
 * Rams the runner with config[9] and config[10] at 0, then at 1: while off, vibrateTicks stays -1
 * and the hit sound's state stays 1, and once on both change after a hit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundAndVibraTest {
    @Test
    public void aHitSoundsAndShakesThePhoneOnlyWhenSwitchedOn() {
        Phone.start();
        Phone.toMenu();
        ChaseLevel level = Phone.startLevel();
        ChaseMIDlet.config[9] = 0;
        ChaseMIDlet.config[10] = 0;
        Phone.ramRunner(level);
        // 200 ms for the hit's effects to show before checking that none started.
        Phone.pause(200);
        assertEquals(-1, ChaseMIDlet.canvas.vibrateTicks);
        assertEquals(1, ChaseMIDlet.canvas.sounds[level.sfxA].getState());
        ChaseMIDlet.config[9] = 1;
        ChaseMIDlet.config[10] = 1;
        Phone.ramRunner(level);
        Phone.waitFor("vibration", () -> ChaseMIDlet.canvas.vibrateTicks > 0, 1000);
        Phone.waitFor("the hit sound", () -> ChaseMIDlet.canvas.sounds[level.sfxA].getState() == 0, 1000);
    }
}
