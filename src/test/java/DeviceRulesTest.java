/*
 * Checks tile sheet drawing and help-text line breaking against a screen set up once: the emulator
 * starts with no MIDlet name, a canvas buffer is created and a bare MainScreen is installed. The
 * sheet test clears the buffer, draws, and reads single pixels back; the text test swaps in a
 * recording Graphics and compares the strings drawn with the text in the data file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Rules that need the phone's screen, on MicroEmulator's launcher without the game running. */
public class DeviceRulesTest {
    /**
     * The runner's orange as 0xRRGGBB, used to find where a frame landed.
     */
    static final int RUNNER = 0xff8000;
    static MainScreen screen;

    /**
     * Runs once for the class; both tests share this screen and buffer.
     */
    @BeforeClass
    public static void phone() {
        Headless.main(new String[] {"--usesystemclassloader"});
        ChaseMIDlet.canvas.createBuffer(-1, -1);
        screen = new MainScreen(0);
        ChaseMIDlet.canvas.setScreen(screen);
    }

    /**
     * Whites out the whole 176 by 220 screen with a full clip, so an earlier clip cannot hide part
     * of the fill and a test sees only what it draws next.
     */
    static void clear() {
        Graphics g = ChaseMIDlet.canvas.graphics;
        g.setClip(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
    }

    @Test
    public void aSheetCutsItsImageIntoFramesAndItsPaletteChoosesTheTile() throws Exception {
        // Loads the file the sheets are read from before they are built.
        screen.loadResourceFile(213170, 0);
        TileSheet runner = new TileSheet(81071034, screen, 2);
        assertEquals(8, runner.frameCount);
        assertEquals(16, runner.frameWidth);
        assertEquals(24, runner.frameHeight);
        assertEquals(3, runner.palettes.length);
        clear();
        // With palette entry 0, frame 0 starts at x 100, so x 99 stays white.
        runner.draw(100, 0, 0);
        assertEquals(0xffffff, Phone.pixel(99, 5));
        assertEquals(RUNNER, Phone.pixel(100, 5));
        // Pointing palette 1's first entry at frame 5 shifts the whole strip left by 5 frames of
        // 16 pixels, so it now begins at 100 - 80 = 20.
        runner.palettes[1][0] = 5;
        runner.setPalette(1);
        clear();
        runner.draw(100, 0, 0);
        assertEquals(0xffffff, Phone.pixel(19, 5));
        assertEquals(RUNNER, Phone.pixel(20, 5));
        clear();
        // drawClipped shows only the chosen 16-pixel frame: x 100 to 115 are drawn and x 116 stays
        // white.
        runner.drawClipped(100, 0, 0);
        assertEquals(RUNNER, Phone.pixel(115, 5));
        assertEquals(0xffffff, Phone.pixel(116, 5));
        screen.loadResourceFile(118723, 0);
        // This sheet lays its 16 frames two to a row: frame 3 sits at column 1, row 1, both 8
        // pixels in, and frame 4 begins a new row at x 0.
        TileSheet flames = new TileSheet(2, 8, 41684109, screen, 2);
        assertEquals(16, flames.frameCount);
        assertEquals(8, flames.frameX[3]);
        assertEquals(8, flames.frameY[3]);
        assertEquals(0, flames.frameX[4]);
    }

    /** Records the strings drawn, as a phone's screen would show them. */
    static class Recorder extends Graphics {
        /**
         * Every string in draw order, across all frames drawn.
         */
        final List<String> drawn = new ArrayList<String>();
        Font font;

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public synchronized void drawString(String text, int x, int y, int anchor) {
            drawn.add(text);
        }
    }

    @Test
    public void theClosingTextBreaksIntoTheWidestLinesThatFitTheScreen() throws Exception {
        Recorder recorder = new Recorder();
        screen.graphics = recorder;
        // showHelpText keeps drawing frames until a key comes, so it runs on its own thread while
        // this one watches the recorder.
        Thread closing = new Thread(screen::showHelpText);
        closing.start();
        // The first line drawn a second time means a second frame has begun, so one whole frame is
        // in the list.
        Phone.waitFor("two frames", () -> recorder.drawn.size() > 2 && recorder.drawn.lastIndexOf(recorder.drawn.get(0)) > 0, 5000);
        // The pause count and a pending key are set so the help text can end; join then waits up
        // to five seconds for the thread.
        screen.pauseCount = 4;
        screen.keyPending = true;
        closing.join(5000);
        // The first frame's lines are everything before the second appearance of its first line.
        List<String> lines = recorder.drawn.subList(0, recorder.drawn.lastIndexOf(recorder.drawn.get(0)));
        String text = screen.readStringArray(37224901)[5];
        // Joined with single spaces, the lines hold the same words in the same order as the sixth
        // string, whatever its spacing or line breaks.
        assertEquals(Arrays.asList(text.trim().split("\\s+")), Arrays.asList(String.join(" ", lines).split(" ")));
        // Each line must fit in 176 - 10 = 166 pixels.
        int width = 176 - 10;
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.get(i), recorder.font.stringWidth(lines.get(i)) <= width);
            // A line that ends at a newline of the text itself may be short; any other must be
            // full, so adding the next line's first word has to go past 166.
            if (i + 1 < lines.size() && !text.contains(lines.get(i) + "\n")) {
                String longer = lines.get(i) + " " + lines.get(i + 1).split(" ")[0];
                assertTrue(longer, recorder.font.stringWidth(longer) > width);
            }
        }
        assertEquals("The End", lines.get(lines.size() - 1));
    }
}
