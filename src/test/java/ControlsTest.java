/*
 * Walks the menu to the controls, rebinds the accelerator to the 5 key, then checks in a race that
 * up no longer speeds the car and 5 does.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void theNextKeyPressedBecomesTheAccelerator() {
        Phone.start();
        Phone.toMenu();
        Phone.menu(Phone.DOWN, 2);
        Phone.menu(Phone.SELECT, 1);
        Phone.menu(Phone.SELECT, 1);
        // Two selects from the third row flip config[8] to 1.
        assertEquals(1, ChaseMIDlet.config[8]);
        Phone.menu(Phone.SELECT, 1);
        Phone.menu(Phone.RIGHT, 1);
        Phone.press(Phone.SELECT);
        // State 4 is the screen waiting for any key; the next key pressed is stored in config[0].
        Phone.waitFor("Press a key...", () -> Phone.mainScreen().state == 4, 2000);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the controls again", Phone::inMenu, 2000);
        assertEquals(Phone.FIVE, ChaseMIDlet.config[0]);
        Phone.menu(Phone.RIGHT, 5);
        Phone.menu(Phone.SELECT, 1);
        Phone.menu(Phone.UP, 2);
        ChaseLevel level = Phone.startLevel();
        ChaseMIDlet.canvas.keyPressed(Phone.UP);
        Phone.pause(500);
        // Up, the old accelerator, leaves the speed at 0 after half a second.
        assertEquals(0, level.speed);
        ChaseMIDlet.canvas.keyPressed(Phone.FIVE);
        Phone.waitFor("speed", () -> level.speed > 2000, 3000);
    }
}
