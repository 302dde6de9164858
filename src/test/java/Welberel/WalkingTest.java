/*
 * Walks the hero on one new game, shared by both tests, by placing him on a tile and holding an
 * arrow. Positions are in pixels, at 24 per tile.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: the arrows walk the hero; tiles, scenery, edges and doors stop him. */
public class WalkingTest {
    static GameScreen2 screen;

    @BeforeClass
    public static void start() {
        screen = Phone.newGame();
    }

    @Test
    public void arrowsWalkWithTheViewAndReleaseStops() throws Exception {
        Phone.place(13, 21);
        boolean[] cycled = new boolean[3];
        // frameNo must stay within 0 to 2. The hold ends once frames 0 and 2 have both shown and
        // playerX is past 13 × 24 + 40 = 352.
        Phone.hold(Phone.RIGHT, "a walk cycle", () -> {
            cycled[Phone.num(screen, "frameNo")] = true;
            return cycled[0] && cycled[2] && Phone.num(screen, "playerX") > 13 * 24 + 40;
        });
        int x = Phone.num(screen, "playerX");
        assertFalse((Boolean) Phone.get(screen, "moving"));
        // The view keeps the hero centred: offsetX = screenWidth / 2 − playerX, e.g. 240 / 2 − 360
        // = −240.
        assertEquals(MainCanvas.screenWidth / 2 - x, screen.getOffsetX());
        Phone.stays("releasing stops the walk", 200, () -> Phone.num(screen, "playerX") == x);
    }

    @Test
    public void tilesSceneryEdgesAndDoorsStopTheHero() {
        Phone.place(16, 14);
        // holdUntilStopped returns {x, y}. The wall on row 12 stops him flush at 13 × 24 = 312,
        // while the tree stops him at 320, 8 px lower.
        assertEquals("wall row 12", 13 * 24, Phone.holdUntilStopped(Phone.UP)[1]);
        Phone.place(8, 14);
        assertEquals("tree at (8,12)", 320, Phone.holdUntilStopped(Phone.UP)[1]);
        Phone.place(1, 5);
        assertEquals("left edge", 12, Phone.holdUntilStopped(Phone.LEFT)[0]);
        screen.enterArea(1);
        Phone.place(7, 11);
        // He stops at x 196 and stays on map 1, so this door does not lead anywhere.
        assertEquals("door 4 of map 1", 196, Phone.holdUntilStopped(Phone.RIGHT)[0]);
        assertEquals(1, Phone.num(screen, "currentMap"));
        assertTrue(screen.isWalkable(7 * 24, 11 * 24));
    }
}
