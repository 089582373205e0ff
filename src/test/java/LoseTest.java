/*
 * Loses level one with eight hits over a full table, then checks the game over picture, where the
 * new entry goes, its blinking row and that the table is saved to the Hiscores record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest {
    /**
     * Row colour while the new entry blinks.
     */
    static final int HIGHLIGHT = 0x2020ff;

    @Test
    public void timeUpEndsTheLevelAndAQualifyingScoreTakesItsPlaceInTheTable() {
        Phone.start();
        int[] table = {
            2 | 4 << 8, 'A', 'A', 'A', 1 | 6 << 8, 'B', 'B', 'B',
            1 | 2 << 8, 'C', 'C', 'C', 1 | 1 << 8, 'D', 'D', 'D'};
        ChaseLevel level = Phone.loseLevelOne(table, 8);
        assertEquals(0, level.result);
        Phone.waitFor("the game over picture", () -> Phone.pixel(44, 30) == 0x602020, 5000);
        // newHiscore holds 8 while the entry waits for initials; -1 would mean no entry.
        assertEquals(8, ChaseMIDlet.newHiscore);
        Phone.pressUntil("the hiscore form", Phone.SELECT, Phone::hasForm, 20000);
        Phone.enterInitials("XYZ");
        // The new entry ranks third, between 1 | 6 << 8 and 1 | 2 << 8; C moves down a row and D
        // drops out.
        int[] expected = {
            2 | 4 << 8, 'A', 'A', 'A', 1 | 6 << 8, 'B', 'B', 'B',
            1 | 4 << 8, 'X', 'Y', 'Z', 1 | 2 << 8, 'C', 'C', 'C'};
        Phone.waitFor("the initials", () -> ChaseMIDlet.hiscores[9] == 'X', 5000);
        assertArrayEquals(expected, ChaseMIDlet.hiscores);
        boolean blinked = false;
        // 150 checks 40 ms apart watch six seconds: the third row at y 122 must highlight at least
        // once and the second row at y 74 never.
        for (int i = 0; i < 150; i++) {
            blinked |= Phone.pixel(2, 122) == HIGHLIGHT;
            assertTrue(Phone.pixel(2, 74) != HIGHLIGHT);
            Phone.pause(40);
        }
        assertTrue(blinked);
        Phone.closeHiscoreTable();
        assertArrayEquals(expected, Phone.record("Hiscores"));
    }
}
