/*
 * Up from New game wraps to Exit at the bottom, and selecting it must stop the game thread within
 * five seconds.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void upWrapsToExitWhichEndsTheMidlet() {
        Phone.start();
        Phone.toMenu();
        Phone.menu(Phone.UP, 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the end of the game", () -> !ChaseMIDlet.gameThread.isAlive(), 5000);
    }
}
