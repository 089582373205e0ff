/*
 * The phone's pauseApp must park the game thread in WAITING and freeze the level clock; startApp
 * lets it count down again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PhonePauseTest {
    @Test
    public void thePhonePausingTheGameStopsTheClockUntilItResumes() throws Exception {
        Phone.start();
        Phone.toMenu();
        ChaseLevel level = Phone.startLevel();
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        Phone.waitFor("the game to wait", () -> ChaseMIDlet.gameThread.getState() == Thread.State.WAITING, 2000);
        // countdownLeft and countdownTick combine into one number, so 12 and 3 give 123, and any
        // tick of the clock changes it.
        int clock = level.countdownLeft * 10 + level.countdownTick;
        Phone.pause(2000);
        assertEquals(clock, level.countdownLeft * 10 + level.countdownTick);
        phone.startApp();
        Phone.waitFor("the clock", () -> level.countdownLeft * 10 + level.countdownTick < clock, 3000);
    }
}
