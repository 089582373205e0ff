/*
 * The splash is drawn from the top down, its colour showing at y 65 before y 154; one key draws it
 * whole while state stays 0, and a second moves on to state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SplashTest {
    static final int SPLASH = 0x2040a0;

    @Test
    public void aKeyShowsTheSplashWholeAndASecondKeyEndsIt() {
        Phone.start();
        MainScreen main = Phone.mainScreen();
        Phone.waitFor("the splash's top row", () -> Phone.pixel(88, 65) == SPLASH, 5000);
        assertNotEquals(SPLASH, Phone.pixel(88, 154));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the whole splash", () -> Phone.pixel(88, 154) == SPLASH, 2000);
        assertEquals(0, main.state);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the end of the splash", () -> main.state == 7, 2000);
    }
}
