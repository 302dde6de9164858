/*
 * On the title, UP from item 0 wraps to item 5, and DOWN wraps back to 0. In play, the left soft
 * key opens the menu, and bobIndex must then stay unchanged for 300 ms. The right soft key closes
 * the menu, returns to canvas state 22 and lets bobIndex move again.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the game menu wraps, picks with the left soft key, and in play freezes the game behind it. */
public class GameMenuTest {
    @Test
    public void menuWrapsPicksAndFreezesThePlay() throws Exception {
        Phone.title();
        MainCanvas canvas = CatMID.game;
        Phone.press(Phone.UP);
        assertEquals(5, Phone.num(canvas, "selectedItem"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.num(canvas, "selectedItem"));

        Phone.play();
        GameScreen hud = Phone.hud();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get(canvas, "menuOpen"));
        // Waiting for the loop to sleep keeps a frame that was already running from changing
        // bobIndex after it is read.
        Phone.idle();
        int frame = Phone.num(hud, "bobIndex");
        Phone.stays("frozen behind the menu", 300, () -> Phone.num(hud, "bobIndex") == frame);

        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get(canvas, "menuOpen"));
        assertEquals(22, Phone.num(canvas, "state"));
        Phone.waitFor("the game to go on", () -> Phone.num(hud, "bobIndex") != frame);
    }
}
