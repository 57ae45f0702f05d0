import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each test starts and ends in the main menu; the last one opens Resume there.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static DCLoop game;

    @BeforeClass
    public static void start() {
        game = Phone.menu();
    }

    @Test
    public void menusMoveChooseAndGoBack() {
        // Resume (entry 10) is hidden: the cursor opens on Play and skips it going up
        assertEquals(1, GameState.cursor);
        Phone.key(Phone.UP);
        assertEquals(5, GameState.cursor);
        Phone.key(Phone.DOWN, Phone.RIGHT_SOFT);
        Phone.waitForState(7);
        // Continue (entry 11) is hidden; Rounds (entry 15) is locked and keeps its value
        assertEquals(1, GameState.cursor);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, GameState.cursor);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(9, GameState.value(15));
        // Tiers needs entry 16 open: Mode stays Single
        Phone.key(Phone.UP, Phone.RIGHT_SOFT);
        assertEquals(4, GameState.value(13));
        GameState.setStatus(16, 0);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(8, GameState.value(13));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, GameState.value(13));
        GameState.setStatus(16, 2);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
        // Help, and back
        Phone.choose(3);
        Phone.waitForState(46);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(46, GameState.state());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }

    @Test
    public void optionsSwitchTheMusicAndCycleTheDifficulty() {
        Phone.choose(2);
        Phone.waitForState(8);
        assertEquals(0x80000017, game.music.playing);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, GameState.value(3));
        assertEquals(-1, game.music.playing);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, GameState.value(3));
        assertEquals(0x80000017, game.music.playing);
        Phone.key(Phone.DOWN);
        int[] cycle = {6, 7, 5};
        for (int value : cycle) {
            Phone.key(Phone.RIGHT_SOFT);
            assertEquals(value, GameState.value(14));
        }
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }

    @Test
    public void stageLoadingShowsTheLoadingScreen() {
        Phone.choose(1);
        Phone.waitForState(7);
        Phone.choose(5);
        Phone.waitForState(24);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(13);
        Phone.waitFor(() -> Phone.shows(RaceRenderer.barFillColors[0], 8, 160, 40, 10), 2000);
        assertEquals(0, Phone.pixel(2, 2));
        // text 77 in the first bar colour
        assertTrue(Phone.shows(RaceRenderer.barFillColors[0], 60, 100, 120, 20));
        Phone.waitForState(34);
        Phone.quitRide();
    }
}
