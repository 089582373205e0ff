/*
 * Skips the splash into the opening story, state 7, and in each part presses select once after
 * typing starts; the next part's picture must then appear with no further key, and after the
 * fourth part the title.
 */
import org.junit.Test;

public class OpeningStoryTest {
    /** The pictures of the four parts: level 3's scenery, two pictures, the loading strips. */
    static final int[] PICTURES = {0x202040, 0x205080, 0x805020, 0xe0e000};

    @Test
    public void aKeyCompletesEachPartsTextAndThePartsAdvanceByThemselves() {
        Phone.start();
        MainScreen main = Phone.mainScreen();
        Phone.pressUntil("the opening story", Phone.SELECT, () -> main.state == 7, 5000);
        for (int part = 0; part < PICTURES.length; part++) {
            int picture = PICTURES[part];
            Phone.waitFor("opening part " + part, () -> Phone.pixel(44, 30) == picture, 5000);
            // charIndex past 2 shows typing has started before the key is pressed.
            Phone.waitFor("typing", () -> main.charIndex > 2, 2000);
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor("the title", Phone::atTitle, 5000);
    }
}
