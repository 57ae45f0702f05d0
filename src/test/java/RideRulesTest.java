import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

// The game's own frame loop is stopped: the tests run the ride a frame at a time on tracks of their own.
public class RideRulesTest {
    private static DCLoop game;

    @BeforeClass
    public static void start() {
        game = Phone.menu();
        game.canvas.stop();
        Phone.pause(500);
        GameState.setState(34);
        // no hints and no messages
        StageData.nextHint = 4;
        DCLoop.shownMask = -1;
    }

    // starts the stage on a track made of the line, and rides until it is riding
    private static void begin(int stage, String line, int mode) {
        StageData.stages[stage] = line;
        DCLoop.stage = stage;
        game.mode = mode;
        game.clearLevel();
        game.board.start();
        while (TrigMath.state != 1) {
            frame();
        }
    }

    // one frame, and what the scene's painting does to the wipe and panel timers
    private static void frame() {
        game.board.update(40, 0);
        if (TrigMath.state == 0 || TrigMath.state == 16 || TrigMath.state == 7) {
            game.openTimer++;
        } else if (TrigMath.state >= 9) {
            game.closeTimer++;
        }
    }

    // frames with right held, then frames without; the front car's distance along the track
    private static int ride(int pushed, int coasting) {
        game.board.rightHeld = true;
        for (int f = 0; f < pushed + coasting && TrigMath.state == 1; f++) {
            game.board.rightHeld = f < pushed;
            frame();
        }
        return game.distance;
    }

    private static int speed() {
        return TrigMath.sqrt(TrigMath.velocityX[0] * TrigMath.velocityX[0] + TrigMath.velocityY[0] * TrigMath.velocityY[0]);
    }

    @Test
    public void gravityPullsTheTrainAlongTheSlope() {
        begin(0, "F800", 4);
        int still = ride(0, 50);
        assertEquals(66, still);
        assertEquals(0, speed());

        begin(0, "A30 F800", 4);
        ride(20, 40);
        int before = speed();
        ride(0, 20);
        assertTrue(speed() > before);

        begin(0, "A-30 F800", 4);
        int top = ride(60, 60);
        int back = TrigMath.pointX[0];
        ride(0, 10);
        assertTrue(TrigMath.pointX[0] < back);
        assertEquals(top, game.distance);
    }

    // the fall panel (17) after the panel opens
    private static void assertFell() {
        assertEquals(7, TrigMath.state);
        while (TrigMath.state == 7) {
            frame();
        }
        assertEquals(17, TrigMath.state);
        assertTrue(game.stopped && !game.drawWheels);
    }

    @Test
    public void aSlowTrainFallsAtTheTopOfALoop() {
        // the loop starts 420 pixels along and is 283 long
        begin(0, "F300 L45 F800", 4);
        ride(200, 0);
        assertEquals(1, TrigMath.state);
        assertTrue(game.distance > 720);

        begin(0, "F300 L45 F800", 4);
        ride(80, 200);
        assertTrue(game.distance > 420 && game.distance < 720);
        assertFell();
    }

    @Test
    public void aTrainShortOfAGapFalls() {
        // the gap starts 420 pixels along and is 100 wide
        begin(0, "F300 G100 F800", 4);
        ride(200, 0);
        assertEquals(1, TrigMath.state);
        assertTrue(game.distance > 530);

        begin(0, "F300 G100 F800", 4);
        ride(50, 200);
        assertTrue(game.distance < 430);
        assertFell();
    }

    @Test
    public void checkpointsScoreByTheirKind() {
        begin(0, "F200 C3 F200 C1 F2000", 4);
        ride(60, 0);
        assertEquals(0, game.score);
        ride(100, 0);
        assertEquals(400, game.score);
    }

    @Test
    public void reachingTheLastPointWinsTheStage() {
        DCLoop.stats[0] = 0;
        game.progress = 5;
        begin(4, "F800", 4);
        ride(2000, 0);
        assertEquals(7, TrigMath.state);
        assertTrue(game.stageWon);
        assertEquals(Track.distances[Track.count - 1], game.distance);
        assertEquals(game.distance, DCLoop.stats[0]);
        // stage 5 and the rounds mode open
        assertEquals(6, game.progress);
        assertEquals(0, GameState.status(16));
        while (TrigMath.state == 7) {
            frame();
        }
        assertEquals(10, TrigMath.state);
        assertEquals(3, game.phase);
        // the closing wipe, then the stage is over once
        game.board.firePressed = true;
        frame();
        while (TrigMath.state != 15) {
            frame();
        }
        assertTrue(game.board.update(40, 0));
    }

    // the x of each ground tile that the scene draws for the camera
    private static List<Integer> ground(int cameraX) {
        List<Integer> xs = new ArrayList<>();
        new RaceRenderer(game).drawGround(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                xs.add(x);
            }
        }, cameraX);
        return xs;
    }

    @Test
    public void theGroundMovesAPixelForFourOfTheCameraAndDrawsOnlyWhatShows() {
        RaceRenderer.theme = 0;
        int width = RaceRenderer.images[17].getWidth();
        assertEquals(ground(0).get(0) - 1, (int) ground(4).get(0));
        List<Integer> far = ground(400000);
        assertTrue(far.get(0) > -width && far.size() <= 240 / width + 2);
    }
}
