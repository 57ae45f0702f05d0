import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashShowsTwoImagesThenTheMainMenu() {
        DCLoop game = Phone.start();
        // image 3 for 2 s, then image 5 for 5 s: placeholders of one colour each
        Phone.waitFor(() -> Phone.pixel(120, 160) == 0xC83C3C, 2000);
        Phone.waitFor(() -> Phone.pixel(120, 160) == 0x3C3CC8, 3000);
        long shown = System.currentTimeMillis();
        Phone.pause(1000);
        assertEquals(0x3C3CC8, Phone.pixel(120, 160));
        Phone.key(Phone.FIRE);
        Phone.waitForState(5);
        assertTrue(System.currentTimeMillis() - shown < 4000);

        assertEquals(0x80000017, game.music.playing);
        int scroll = DCLoop.scrollOffset;
        Phone.waitFor(() -> DCLoop.scrollOffset > scroll + 20, 2000);
        // the scenery beside the menu, and the soft-key bar with the Select label
        assertEquals(RaceRenderer.skyBands[0], Phone.pixel(2, 30));
        assertEquals(0x28283C, Phone.pixel(100, 315));
        assertTrue(Phone.shows(0xFFFFFF, 190, 300, 50, 20));
    }
}
