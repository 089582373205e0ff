/*
 * The zero key pauses with state 250 and banner 6, Resume; down moves to banner 7, Quit, which
 * ends the level with result 0 and the game over picture.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseKeyOffersResumeAndQuit() {
        Phone.start();
        Phone.toMenu();
        ChaseLevel level = Phone.startLevel();
        Phone.press(Phone.ZERO);
        assertEquals(250, level.state);
        assertEquals(6, level.bannerIndex);
        Phone.press(Phone.SELECT);
        assertEquals(0, level.state);
        Phone.press(Phone.ZERO);
        // Zero twice pauses and unpauses, leaving state 0.
        Phone.press(Phone.ZERO);
        assertEquals(0, level.state);
        Phone.press(Phone.ZERO);
        Phone.press(Phone.DOWN);
        assertEquals(7, level.bannerIndex);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the end of the level", () -> Phone.mainScreen() != null, 5000);
        assertEquals(0, level.result);
        Phone.waitFor("the game over picture", () -> Phone.pixel(44, 30) == 0x602020, 5000);
    }
}
