/*
 * Starts level one and checks the road is drawn, rival cars take lanes 48 pixels apart, up speeds
 * the car, down brakes it to a stop, left and right steer, and the clock runs throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void theControlKeysDriveTheCarWhileTheClockRuns() {
        Phone.start();
        Phone.toMenu();
        ChaseLevel level = Phone.startLevel();
        // The two colours at the left edge, at y 110 and 130, show the road scene is drawn.
        Phone.waitFor("the road", () -> Phone.pixel(2, 110) == 0x6fa8ff && Phone.pixel(2, 130) == 0x206020, 3000);
        byte[] road = ChaseLevel.trackData;
        byte lanes = road[3];
        // The shared track data is changed in place for the next car; the old byte is put back
        // once the lane is checked.
        road[3] = 4;
        Racer rival = level.rival;
        Phone.waitFor("the car ahead to go", () -> rival.position < 0, 5000);
        // position below 0 and then back at 0 or above waits for a new car ahead, which takes its
        // lane from the changed data.
        Phone.waitFor("the next car ahead", () -> rival.position >= 0, 1000);
        Phone.pause(100);
        // targetX less the centring offset must be a multiple of 48; for a 24-pixel frame the
        // offset is 12, so targetX 60 gives 48, remainder 0.
        assertEquals("a lane of the three on its own stretch", 0, (rival.targetX - ((48 - level.rivalSprite.frameWidth) >> 1)) % 48);
        road[3] = lanes;
        int tick = level.countdownLeft * 10 + level.countdownTick;
        ChaseMIDlet.canvas.keyPressed(Phone.UP);
        Phone.waitFor("speed", () -> level.speed > 6000, 4000);
        ChaseMIDlet.canvas.keyReleased(Phone.UP);
        ChaseMIDlet.canvas.keyPressed(Phone.DOWN);
        // steerVelocity below 0 shows the brake has taken hold.
        Phone.waitFor("the brake", () -> level.steerVelocity < 0, 1000);
        Phone.waitFor("a stop", () -> level.speed == 0, 4000);
        ChaseMIDlet.canvas.keyReleased(Phone.DOWN);
        int side = level.lateralOffset;
        ChaseMIDlet.canvas.keyPressed(Phone.LEFT);
        // Left raises lateralOffset and right lowers it, each by more than 20 here.
        Phone.waitFor("steering left", () -> level.lateralOffset > side + 20, 2000);
        ChaseMIDlet.canvas.keyReleased(Phone.LEFT);
        ChaseMIDlet.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("steering right", () -> level.lateralOffset < side - 20, 3000);
        ChaseMIDlet.canvas.keyReleased(Phone.RIGHT);
        assertTrue(level.countdownLeft * 10 + level.countdownTick < tick);
        assertEquals(0, level.state);
    }
}
