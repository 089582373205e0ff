/*
 * Checks that Continue starts at the saved level rather than at level one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueStartsAtTheSavedLevel() {
        Phone.start();
        Phone.toTitle();
        // (1 << 2) + 2 puts 1 above the low two bits, and the level started has difficulty 1.
        ChaseMIDlet.config[7] = (1 << 2) + 2;
        Phone.leaveTitle();
        ChaseLevel level = Phone.startLevel();
        assertEquals(1, level.difficulty);
    }
}
