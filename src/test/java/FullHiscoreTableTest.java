/*
 * Fills all four table entries of four ints each, then loses level one with five hits, a score the
 * test name says ties the lowest entry, 1 | 2 << 8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FullHiscoreTableTest {
    @Test
    public void aScoreThatOnlyTiesTheLowestEntryIsNotEntered() {
        Phone.start();
        int[] table = {
            5 | 8 << 8, 'A', 'A', 'A', 3 | 1 << 8, 'B', 'B', 'B',
            1 | 6 << 8, 'C', 'C', 'C', 1 | 2 << 8, 'D', 'D', 'D'};
        Phone.loseLevelOne(table, 5);
        // -1 means no new entry; the table must stay exactly as given, also after returning to the
        // title.
        assertEquals(-1, ChaseMIDlet.newHiscore);
        Phone.pressUntil("the title", Phone.ZERO, () -> Phone.atTitle() || Phone.inMenu(), 20000);
        assertArrayEquals(table, ChaseMIDlet.hiscores);
    }
}
