/*
 * Selecting New game shows the level intro and its badge, then a race at difficulty 0 with
 * config[7] still 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theLevelIntroLeadsToLevelOne() {
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the level intro", () -> Phone.pixel(44, 30) == 0x4080c0, 10000);
        Phone.waitFor("the level's badge", () -> Phone.pixel(80, 60) == 0x20a040, 5000);
        ChaseLevel level = Phone.startLevel();
        assertEquals(0, level.difficulty);
        assertEquals(0, ChaseMIDlet.config[7]);
    }
}
