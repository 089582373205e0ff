/*
 * Writes a five-value Prefs record and a one-entry Hiscores record while the splash runs, then
 * checks at the title that config holds the data file's 11 values with the record's first five
 * laid over them, and that the table takes the record's entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void settingsComeFromTheDataFileWithTheSavedRecordsLaidOver() {
        Phone.start();
        new MainScreen(0).saveIntsToRecord("Prefs", new int[] {-1, -2, -3, -4, 35});
        new MainScreen(0).saveIntsToRecord("Hiscores", new int[] {2 | 5 << 8, 'A', 'B', 'C'});
        Phone.toTitle();
        Phone.waitFor("the title picture", () -> Phone.pixel(88, 110) == 0xc02020, 2000);
        assertEquals(11, ChaseMIDlet.config.length);
        // 35 from the record replaces the file's 48; config[10] lies past the record's five values
        // and keeps the file's 1.
        assertEquals(35, ChaseMIDlet.config[4]);
        assertEquals(1, ChaseMIDlet.config[10]);
        assertEquals(0, ChaseMIDlet.config[7]);
        assertEquals(2 | 5 << 8, ChaseMIDlet.hiscores[0]);
        assertEquals('C', ChaseMIDlet.hiscores[3]);
        // Still at the title after 300 ms, so it does not move on by itself that soon.
        Phone.pause(300);
        assertEquals(true, Phone.atTitle());
        Phone.leaveTitle();
    }
}
