/*
 * Drives the emulated phone from the menu into the tutorial, checks the text of banners 8 to 11,
 * then waits through banners 8 to 14 in turn until the game returns to the title screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void theBannersNameThePlayersKeysAndTheTutorialReturns() {
        Phone.start();
        Phone.toMenu();
        Phone.menu(Phone.DOWN, 3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the tutorial", () -> Phone.level() != null && Phone.level().palette != null, 15000);
        ChaseLevel level = Phone.level();
        assertEquals("Press UP to accelerate", level.bannerTexts[8]);
        assertEquals("Press DOWN to brake", level.bannerTexts[9]);
        assertEquals("Steer with LEFT-RIGHT", level.bannerTexts[10]);
        assertEquals("Press 0 to pause", level.bannerTexts[11]);
        // Banners are awaited by index in order, so a skipped banner fails its 5-second wait.
        for (int banner = 8; banner <= 14; banner++) {
            int shown = banner;
            Phone.waitFor("banner " + banner, () -> level.bannerIndex == shown, 5000);
            level.labelOffset = level.labelSlide;
        }
        Phone.waitFor("the title", Phone::atTitle, 10000);
    }
}
