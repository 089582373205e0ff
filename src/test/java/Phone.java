import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/** Starts ChaseMIDlet in MicroEmulator's headless phone and works its keys. */
final class Phone {
    /**
     * Arrow and select keys use MicroEmulator's negative key codes; ZERO and FIVE are the ASCII
     * codes of the digit keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int ZERO = 48;
    static final int FIVE = 53;

    private Phone() {
    }

    static void start() {
        // The MIDlet is named, so the game starts for real.
        Headless.main(new String[] {"--usesystemclassloader", "ChaseMIDlet"});
        waitFor("the splash", () -> ChaseMIDlet.canvas.screen != null, 10000);
    }

    static void press(int key) {
        ChaseMIDlet.canvas.keyPressed(key);
        // Down for 40 ms, then 80 ms before anything else: 120 ms a press.
        pause(40);
        ChaseMIDlet.canvas.keyReleased(key);
        pause(80);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is always tried at least once, even with a zero timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    /** Presses the key every 120 ms until the condition holds. */
    static void pressUntil(String what, int key, BooleanSupplier condition, long millis) {
        waitFor(what, () -> {
            // Checked before each press, so no press follows the condition becoming true.
            if (condition.getAsBoolean()) {
                return true;
            }
            press(key);
            return false;
        }, millis);
    }

    static MainScreen mainScreen() {
        ResourceScreen screen = ChaseMIDlet.canvas.screen;
        return screen instanceof MainScreen ? (MainScreen) screen : null;
    }

    static ChaseLevel level() {
        ResourceScreen screen = ChaseMIDlet.canvas.screen;
        return screen instanceof ChaseLevel ? (ChaseLevel) screen : null;
    }

    static boolean atTitle() {
        MainScreen main = mainScreen();
        // config must be loaded too, not just the intro sprite on screen.
        return main != null && main.introSprite != null && main.state == 0 && ChaseMIDlet.config != null;
    }

    static boolean inMenu() {
        MainScreen main = mainScreen();
        // A pending action means the menu is still moving.
        return main != null && main.state == 5 && MainScreen.pendingAction == 0;
    }

    /** Splash and opening story skipped with the select key, up to the title. */
    static void toTitle() {
        pressUntil("the opening's last part", SELECT, () -> pixel(44, 30) == 0xe0e000, 30000);
        MainScreen main = mainScreen();
        waitFor("typing", () -> main.charIndex > 2, 3000);
        press(SELECT);
        waitFor("the title", Phone::atTitle, 10000);
    }

    static void toMenu() {
        toTitle();
        leaveTitle();
    }

    static void leaveTitle() {
        press(SELECT);
        waitFor("the menu", Phone::inMenu, 10000);
    }

    /** Moves the selection in the menu and waits until the row is open. */
    static void menu(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
            // Each press waits for the menu to settle, so the next one isn't lost.
            waitFor("the menu row", Phone::inMenu, 5000);
        }
    }

    /** From the selected menu row that starts a level, through its intro, to the race. */
    static ChaseLevel startLevel() {
        press(SELECT);
        // The first SELECT picks the row; the rest skip the intro until a level screen shows.
        pressUntil("the level", SELECT, () -> level() != null, 30000);
        ChaseLevel level = level();
        // The race starts once both the runner and the banner texts exist.
        waitFor("the race", () -> level.runner != null && level.bannerTexts != null, 20000);
        return level;
    }

    /** Plays level 1 over the given hiscore table until the clock runs out, with the runner hit so often. */
    static ChaseLevel loseLevelOne(int[] table, int hits) {
        toTitle();
        // The table goes in at the title, before the menu starts the level.
        System.arraycopy(table, 0, ChaseMIDlet.hiscores, 0, table.length);
        leaveTitle();
        ChaseLevel level = startLevel();
        level.runner.hits = hits;
        // Zeroing both halves of the clock brings time up on the next tick.
        level.countdownLeft = 0;
        level.countdownTick = 0;
        // Banner 0 is time up.
        waitFor("time up", () -> level.bannerIndex == 0, 3000);
        waitFor("the end of the level", () -> mainScreen() != null, 15000);
        return level;
    }

    /** Puts the runner just ahead in the car's lane until the car hits him. */
    static void ramRunner(ChaseLevel level) {
        int hits = level.runner.hits;
        // A distance of -5 puts the runner just ahead of the car.
        level.runner.distance = -5;
        waitFor("a hit on the runner", () -> {
            Racer runner = level.runner;
            // The runner can be null for a moment, so the check waits instead of failing.
            if (runner == null) {
                return false;
            }
            // Kept on the car's line every poll; targetX is set to match so he doesn't drift off
            // it.
            runner.x = -level.lateralOffset;
            runner.targetX = runner.x;
            return runner.hits > hits;
        }, 5000);
    }

    static boolean hasForm() {
        return ChaseMIDlet.display.getCurrent() instanceof Form;
    }

    /** Types the initials into the hiscore form and presses its OK command. */
    static void enterInitials(String initials) {
        Form form = (Form) ChaseMIDlet.display.getCurrent();
        ((TextField) form.get(0)).setString(initials);
        MainScreen main = mainScreen();
        // Calls the form's OK command directly, as pressing it would.
        main.commandAction(main.okCommand, form);
    }

    /** Once the table has shown its four rows, a key closes it. */
    static void closeHiscoreTable() {
        // newHiscore returns to -1 once the table closes.
        pressUntil("the end of the table", ZERO, () -> ChaseMIDlet.newHiscore == -1, 10000);
        waitFor("the title", Phone::atTitle, 10000);
    }

    static int[] record(String name) {
        // Sixteen ints fit four hiscore entries of four ints each.
        int[] values = new int[16];
        new MainScreen(0).loadIntsFromRecord(name, values);
        return values;
    }

    /** The colour on the screen the game draws into, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ChaseMIDlet.canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped.
        return rgb[0] & 0xFFFFFF;
    }
}
