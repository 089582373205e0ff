/*
 * Tests Racer without a phone: level one's road is read from the data file once into the shared
 * ChaseLevel.trackData, and each test builds a Racer and calls collide or advance directly,
 * checking hits, speeds and target lanes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RacerRulesTest {
    @BeforeClass
    public static void levelOnesRoad() {
        MainScreen screen = new MainScreen(0);
        screen.loadResourceFile(56036, 0);
        ChaseLevel.trackData = screen.readChunk(25952634);
    }

    @Test
    public void aHitSlowsTheCarCountsAndSendsTheRunnerToAnotherLane() {
        Racer runner = new Racer(0, 0, 0, 13568, null);
        runner.laneIndex = 1;
        // A hit takes 2560 from the speed given, 10000 to 7440, counts the hit, sends the runner
        // from lane 1 to targetX 48 and adds 2304 to his speed.
        assertEquals(10000 - 2560, runner.collide(10000));
        assertEquals(1, runner.hits);
        assertEquals(48, runner.targetX);
        assertEquals(13568 + 2304, runner.speed);
        // 1000 less 2560 would be negative and 0 comes back; the second hit moves the target to
        // -48.
        assertEquals(0, runner.collide(1000));
        assertEquals(2, runner.hits);
        assertEquals(-48, runner.targetX);
    }

    @Test
    public void theRunnerTakesHisLanesFromTheRecordHeIsOn() {
        byte[] road = ChaseLevel.trackData;
        // A copy is changed so the shared road is untouched, and finally puts the original back
        // for the other tests.
        ChaseLevel.trackData = road.clone();
        ChaseLevel.trackData[3] = 4;
        try {
            Racer runner = new Racer(9, 0, 0, 13568, null);
            runner.laneIndex = 1;
            runner.collide(10000);
            assertEquals(48, runner.targetX);
            runner.speed = 16384;
            // One step at 16384 moves the target from 48 to -48, the other lane on the changed
            // record.
            runner.advance();
            assertEquals(-48, runner.targetX);
        } finally {
            ChaseLevel.trackData = road;
        }
    }

    @Test
    public void aParkedCarOnlySlowsTheCar() {
        Racer parked = new Racer(0, 0, 0, 0, null);
        // Mode 1 makes a parked car: the speed loses only 512, and neither hits nor target change.
        parked.mode = 1;
        assertEquals(10000 - 512, parked.collide(10000));
        assertEquals(0, parked.hits);
        assertEquals(0, parked.targetX);
    }

    @Test
    public void theRunnerChangesLaneByHisPatternAndDriftsThereAPixelAStep() {
        Racer runner = new Racer(0, 0, 0, 16384, null);
        for (int step = 1; step <= 5; step++) {
            // Speed is set again before each step so every step runs at 16384.
            runner.speed = 16384;
            runner.advance();
        }
        // Five steps at 16384 advance distance by 1 each; the pattern has set the target to -48
        // and x has drifted 4 pixels toward it.
        assertEquals(5, runner.distance);
        assertEquals(-48, runner.targetX);
        assertEquals(-4, runner.x);
        runner.speed = 16384;
        runner.advance();
        // On the sixth step x still takes one pixel toward -48, to -5, while the target switches
        // to 48.
        assertEquals(48, runner.targetX);
        assertEquals(-5, runner.x);
    }
}
