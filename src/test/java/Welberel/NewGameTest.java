/*
 * Sets silver to 5 before picking 新游戏, so the later check for 300 proves that a new game resets
 * it. It then checks that event 0's text is shown, the two heroes and which one is active, five of
 * item 0, and the start on map 0 at tile (13, 21)'s centre, (324, 516).
 */
package Welberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: 新游戏 starts fresh with the opening text. */
public class NewGameTest {
    @Test
    public void newGameStartsOnMapZeroWithTheOpeningText() {
        Phone.title();
        GameScreen.silver = 5;
        Phone.pick(1);
        GameScreen2 screen = Phone.screen();
        Phone.waitFor("the opening text", () -> !screen.isDialogDone());
        assertArrayEquals(screen.loadDialogLines(0), (String[]) Phone.get(screen, "dialogLines"));
        assertEquals("慕成雪", GameScreen.heroes[0].getName());
        assertTrue(GameScreen.heroes[0].isActive());
        assertEquals("云青青", GameScreen.heroes[1].getName());
        assertFalse(GameScreen.heroes[1].isActive());
        assertEquals("silver of an earlier game is gone", 300, GameScreen.silver);
        assertEquals(5, GameScreen.itemCounts[0]);
        assertEquals(0, Phone.num(screen, "currentMap"));
        assertEquals(13 * 24 + 12, Phone.num(screen, "playerX"));
        assertEquals(21 * 24 + 12, Phone.num(screen, "playerY"));
    }
}
