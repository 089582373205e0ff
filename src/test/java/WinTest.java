/*
 * Plays a level to a win with one ram, then checks the result, the progress kept in config slot 7
 * and the next level's difficulty.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinTest {
    @Test
    public void sixteenHitsCatchTheRunnerAndTheNextLevelFollows() {
        Phone.start();
        Phone.toMenu();
        ChaseLevel level = Phone.startLevel();
        // Presetting fifteen hits lets the single ram below be the sixteenth.
        level.runner.hits = 15;
        Phone.ramRunner(level);
        Phone.waitFor("the caught banner", () -> level.bannerIndex == 5, 1000);
        Phone.waitFor("the end of the level", () -> Phone.mainScreen() != null, 10000);
        assertEquals(2, level.result);
        Phone.waitFor("level 2's intro", () -> ChaseMIDlet.config[7] == 6, 5000);
        Phone.waitFor("the saved progress", () -> Phone.record("Prefs")[7] == 6, 5000);
        ChaseLevel next = Phone.startLevel();
        assertEquals(1, next.difficulty);
    }
}
