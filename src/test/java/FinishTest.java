import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinishTest {
    @Test
    public void afterLevelFiveTheStoryAndClosingTextLeadBackToTheTitle() {
        Phone.start();
        Phone.toTitle();
        ChaseMIDlet.config[7] = (4 << 2) + 2;
        Phone.leaveTitle();
        ChaseLevel level = Phone.startLevel();
        assertEquals(4, level.difficulty);
        level.runner.updates = 15;
        Phone.ramRunner(level);
        Phone.waitFor("the story", () -> Phone.mainScreen() != null && Phone.mainScreen().stripeImage != null, 15000);
        MainScreen main = Phone.mainScreen();
        Phone.waitFor("the runner on the road", () -> Phone.pixel(92, 70) == 0xff8000, 3000);
        Phone.pressUntil("the closing text", Phone.SELECT, () -> main.stripeImage == null, 60000);
        assertEquals(1, ChaseMIDlet.config[7]);
        main.pauseCount = 4;
        Phone.pressUntil("the hiscore form", Phone.SELECT, Phone::hasForm, 10000);
        Phone.enterInitials("END");
        Phone.closeHiscoreTable();
        assertEquals(5 | 8 << 8, ChaseMIDlet.counters[0]);
    }
}
