/*
 * Runs the game from a single background thread that startApp creates on its first call, while
 * every later call only resumes play. The thread shows the splash and intro, then loops on the
 * runIntro result. A result of 255 or more quits, 3 plays one ChaseLevel(-1), and any other value
 * plays a chain of levels until a level returns 0 or the fifth level ends. Pausing works through
 * the canvas: pauseApp sets canvas.paused, the game thread blocks in the canvas refresh, and
 * startApp clears the flag and notifies on the canvas monitor to wake it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChaseMIDlet extends MIDlet implements Runnable {
    /**
     * Checked in startApp so that resuming after a pause reuses the running thread instead of
     * starting a second game loop.
     */
    public static Thread gameThread = null;
    public static GameCanvas2 canvas = new GameCanvas2();
    public static int[] config;
    public static int[] hiscores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int newHiscore = -1;
    public static Display display;

    public ChaseMIDlet() {
        // Negative sizes are raised to the screen size, so the buffer covers exactly the display;
        // the buffer must exist before any setScreen call, because setScreen sets the clip on the
        // buffer graphics.
        canvas.createBuffer(-1, -1);
        canvas.initSounds();
    }

    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        // Holds the canvas monitor so notifyAll can wake a game thread that is waiting inside
        // refresh while paused.
        synchronized (canvas) {
            canvas.paused = false;
            canvas.notifyAll();
        }
    }

    public final void run() {
        canvas.setBacklight(255);
        MainScreen mainScreen = new MainScreen(0);
        canvas.setScreen(mainScreen);
        mainScreen.showSplash();
        mainScreen.runScene(4, 0);
        int result;
        do {
            int i = 0;
            if (newHiscore >= 0) {
                mainScreen.showHiscoreTable();
            }
            result = mainScreen.runIntro();
            // Cleared after the intro so the high-score table is shown only once per new entry.
            newHiscore = -1;
            if (result >= 255) {
                break;
            }
            if (result != 3) {
                if (result == 4) {
                    // Starts the chain partway; for example config[7] = 9 gives 9 >> 2 = 2, so
                    // play begins at the third level.
                    i = config[7] >> 2;
                }
                do {
                    mainScreen.runScene(1, i);
                    // Detaching the old screen before System.gc lets its images and data be
                    // collected before the next, memory-heavy screen is built.
                    canvas.setScreen(null);
                    System.gc();
                    ChaseLevel chaseLevel = new ChaseLevel(i);
                    canvas.setScreen(chaseLevel);
                    result = chaseLevel.runLevel();
                    canvas.setScreen(null);
                    System.gc();
                    mainScreen = new MainScreen(0);
                    canvas.setScreen(mainScreen);
                    mainScreen.runScene(result, i);
                    // After the fifth level (i == 4), a non-zero result plays the story and forces
                    // result to 0, which ends the chain; the loop also stops on a 0 result from
                    // any earlier level.
                    if (i >= 4 && result != 0) {
                        mainScreen.runStory();
                        result = 0;
                    }
                    ++i;
                } while (result != 0 && i <= 4);
            }
            else {
                canvas.setScreen(null);
                ChaseLevel chaseLevel = new ChaseLevel(-1);
                canvas.setScreen(chaseLevel);
                chaseLevel.runLevel();
                newHiscore = -1;
                mainScreen = new MainScreen(0);
                canvas.setScreen(mainScreen);
            }
        } while (result < 255);
        destroyApp(true);
        this.notifyDestroyed();
    }

    public final void pauseApp() {
        // Only sets the flag; the game thread stops at its next refresh and stays there until
        // startApp clears it.
        canvas.paused = true;
    }

    public final void destroyApp(final boolean b) {
    }
}
