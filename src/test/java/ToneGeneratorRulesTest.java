import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToneGeneratorRulesTest {
    @BeforeClass
    public static void levelOnesRoad() {
        MainScreen screen = new MainScreen(0);
        screen.loadResourceFile(56036, 0);
        ChaseLevel.trackData = screen.readChunk(25952634);
    }

    @Test
    public void aHitSlowsTheCarCountsAndSendsTheRunnerToAnotherLane() {
        ToneGenerator runner = new ToneGenerator(0, 0, 0, 13568, null);
        runner.noteIndex = 1;
        assertEquals(10000 - 2560, runner.collide(10000));
        assertEquals(1, runner.updates);
        assertEquals(48, runner.targetPitch);
        assertEquals(13568 + 2304, runner.level);
        assertEquals(0, runner.collide(1000));
        assertEquals(2, runner.updates);
        assertEquals(-48, runner.targetPitch);
    }

    @Test
    public void theRunnerTakesHisLanesFromTheRecordHeIsOn() {
        byte[] road = ChaseLevel.trackData;
        ChaseLevel.trackData = road.clone();
        ChaseLevel.trackData[3] = 4;
        try {
            ToneGenerator runner = new ToneGenerator(9, 0, 0, 13568, null);
            runner.noteIndex = 1;
            runner.collide(10000);
            assertEquals(48, runner.targetPitch);
            runner.level = 16384;
            runner.advance();
            assertEquals(-48, runner.targetPitch);
        } finally {
            ChaseLevel.trackData = road;
        }
    }

    @Test
    public void aParkedCarOnlySlowsTheCar() {
        ToneGenerator parked = new ToneGenerator(0, 0, 0, 0, null);
        parked.mode = 1;
        assertEquals(10000 - 512, parked.collide(10000));
        assertEquals(0, parked.updates);
        assertEquals(0, parked.targetPitch);
    }

    @Test
    public void theRunnerChangesLaneByHisPatternAndDriftsThereAPixelAStep() {
        ToneGenerator runner = new ToneGenerator(0, 0, 0, 16384, null);
        for (int step = 1; step <= 5; step++) {
            runner.level = 16384;
            runner.advance();
        }
        assertEquals(5, runner.cycles);
        assertEquals(-48, runner.targetPitch);
        assertEquals(-4, runner.pitch);
        runner.level = 16384;
        runner.advance();
        assertEquals(48, runner.targetPitch);
        assertEquals(-5, runner.pitch);
    }
}
