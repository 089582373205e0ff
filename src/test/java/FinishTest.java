/*
 * Jumps to level five, ends it with one more hit on the runner and puts six short story pages into
 * the loaded file. It then follows the story page by page, the closing text and the hiscore form
 * back to the title.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class FinishTest {
    @Test
    public void afterLevelFiveTheStoryAndClosingTextLeadBackToTheTitle() throws IOException {
        Phone.start();
        Phone.toTitle();
        // (4 << 2) + 2 saves level 4, which starts at difficulty 4, level five.
        ChaseMIDlet.config[7] = (4 << 2) + 2;
        Phone.leaveTitle();
        ChaseLevel level = Phone.startLevel();
        assertEquals(4, level.difficulty);
        // With 15 hits already, the hit from ramRunner leads on into the story.
        level.runner.hits = 15;
        Phone.ramRunner(level);
        // The first page has ten lines so it overflows the paper; the others are one line each.
        storyPages("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n", "Top\n", "3\n", "4\n", "5\n", "End\n");
        Phone.waitFor("the story", () -> Phone.mainScreen() != null && Phone.mainScreen().stripeImage != null, 15000);
        MainScreen main = Phone.mainScreen();
        Phone.waitFor("the runner on the road", () -> Phone.pixel(92, 70) == 0xff8000, 3000);
        // textY past 100 shows the ten-line page scrolling beyond the paper's height.
        Phone.waitFor("a page longer than the paper", () -> main.textY > 100, 10000);
        // textY back at 0 with typing begun marks the next page; the pixel check rules out a frame
        // caught while the screen is cleared.
        Phone.waitFor("the next page's first line on the paper", () -> main.textY == 0 && main.charIndex > 1 && inkOnPaperTop(), 10000);
        Phone.pressUntil("the closing text", Phone.SELECT, () -> main.stripeImage == null, 60000);
        // After the story, the saved level is back at 1.
        assertEquals(1, ChaseMIDlet.config[7]);
        // Set before pressing on, so the select key can leave the closing text.
        main.pauseCount = 4;
        Phone.pressUntil("the hiscore form", Phone.SELECT, Phone::hasForm, 10000);
        Phone.enterInitials("END");
        Phone.closeHiscoreTable();
        // The new entry lands at the top of the table.
        assertEquals(5 | 8 << 8, ChaseMIDlet.hiscores[0]);
    }

    /** Loads 1.res with these story pages in it; the level loads nothing more, and the story reads them from there. */
    static void storyPages(String... pages) throws IOException {
        // Force flag 1 reads the file again, so bytes changed by an earlier test are replaced by
        // the file's own.
        new MainScreen(0).loadResourceFile(244881, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written as a big-endian int count followed by writeUTF strings, each with a two-byte
        // length, the counted UTF layout the resource reader uses.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(pages.length);
        for (String page : pages) {
            out.writeUTF(page);
        }
        // Overwrites the loaded file's bytes in place from offset 906, inside the static array the
        // story reads.
        System.arraycopy(bytes.toByteArray(), 0, ResourceScreen.resourceData, 906, bytes.size());
    }

    /** Some black text on the paper's first line; a screen just cleared for the next frame is black all over. */
    static boolean inkOnPaperTop() {
        // 152 by 10 pixels from (12, 118), 1520 values.
        int[] rgb = new int[152 * 10];
        ChaseMIDlet.canvas.buffer.getRGB(rgb, 0, 152, 12, 118, 152, 10);
        int ink = 0;
        for (int colour : rgb) {
            if ((colour & 0xFFFFFF) == 0) {
                ink++;
            }
        }
        // Between 1 and 759 black pixels counts as ink; 760 or more, half of 1520, is taken as a
        // screen cleared to black.
        return ink > 0 && ink < rgb.length / 2;
    }
}
