/*
 * Puts two stored entries in the hiscore table and checks they appear one after the other, rows 48
 * pixels apart, and that the zero key returns to the menu.
 */
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HiscoresTest {
    /**
     * The colour of an entry's plate; this colour at a row's position means that row is shown.
     */
    static final int PLATE = 0xf0f0c0;

    @Test
    public void storedEntriesAppearOneByOneWithTheirHitsAndAKeyReturns() {
        Phone.start();
        Phone.toTitle();
        int[] stored = {3 | 5 << 8, 'A', 'B', 'C', 1 | 2 << 8, 'D', 'E', 'F'};
        System.arraycopy(stored, 0, ChaseMIDlet.hiscores, 0, stored.length);
        Phone.leaveTitle();
        // Four rows down from New game is the hiscore table.
        Phone.menu(Phone.DOWN, 4);
        // all the phone's sound slots taken, as after five visits to the table
        ChaseMIDlet.canvas.soundCount = ChaseMIDlet.canvas.sounds.length;
        Phone.press(Phone.SELECT);
        Phone.waitFor("the first entry", () -> Phone.pixel(13, 25) == PLATE, 5000);
        // When the first plate shows, the second at y 73 does not yet.
        assertNotEquals(PLATE, Phone.pixel(13, 73));
        Phone.waitFor("the first entry's badge and hits", () -> Phone.pixel(138, 33) == 0xe02020 && Phone.pixel(142, 33) == 0x404040, 200);
        Phone.waitFor("the second entry", () -> Phone.pixel(13, 73) == PLATE, 3000);
        Phone.waitFor("the second entry's hits", () -> Phone.pixel(118, 81) == 0x404040, 200);
        // After 3.5 s a third plate at y 121 still has not appeared, as only two entries were
        // stored.
        Phone.pause(3500);
        assertNotEquals(PLATE, Phone.pixel(13, 121));
        Phone.pressUntil("the menu", Phone.ZERO, Phone::inMenu, 5000);
    }
}
