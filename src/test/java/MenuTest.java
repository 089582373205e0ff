/*
 * Six presses of down from New game pass all six rows and land on New game again, which starts a
 * game: state 254 while the panel slides out, then the level intro.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void downMovesThroughTheSixRowsAndWrapsToNewGame() {
        Phone.start();
        Phone.toMenu();
        Phone.menu(Phone.DOWN, 6);
        Phone.press(Phone.SELECT);
        MainScreen main = Phone.mainScreen();
        Phone.waitFor("the panel sliding out", () -> main.state == 254, 3000);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the level intro", () -> Phone.pixel(44, 30) == 0x4080c0, 10000);
        assertEquals(true, ChaseMIDlet.gameThread.isAlive());
    }
}
