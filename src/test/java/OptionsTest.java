/*
 * Toggles music, sound and vibra in the options row and checks that the Prefs record is written
 * only when the row is left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void rowsToggleMusicSoundAndVibraAndThePrefsRecordKeepsThem() {
        Phone.start();
        Phone.toMenu();
        Phone.menu(Phone.DOWN, 1);
        Phone.menu(Phone.SELECT, 1);
        Phone.menu(Phone.SELECT, 1);
        // config[6] starts at 1 in the data file, so one select turns it off.
        assertEquals(0, ChaseMIDlet.config[6]);
        Phone.menu(Phone.RIGHT, 1);
        Phone.menu(Phone.SELECT, 1);
        assertEquals(0, ChaseMIDlet.config[10]);
        Phone.menu(Phone.RIGHT, 1);
        Phone.menu(Phone.SELECT, 1);
        // Two selects on this row flip config[9] twice, leaving it at 1.
        Phone.menu(Phone.SELECT, 1);
        assertEquals(1, ChaseMIDlet.config[9]);
        // Nothing has been written to Prefs yet.
        assertEquals(0, Phone.record("Prefs")[0]);
        Phone.menu(Phone.RIGHT, 1);
        Phone.menu(Phone.SELECT, 1);
        Phone.menu(Phone.UP, 1);
        Phone.press(Phone.SELECT);
        // The first stored value is config[0], the up key code -1, so seeing it shows the record
        // was written.
        Phone.waitFor("the saved options", () -> Phone.record("Prefs")[0] == -1, 5000);
        int[] prefs = Phone.record("Prefs");
        assertEquals(0, prefs[6]);
        assertEquals(0, prefs[10]);
        assertEquals(1, prefs[9]);
    }
}
