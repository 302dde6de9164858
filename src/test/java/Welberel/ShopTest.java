/*
 * Plays one new game through both shops on map 1. The shop at tile (16, 9) is used to buy from the
 * weapon and armour lists and to sell. The medicine shop at (15, 12) is used to buy item 0. Silver
 * starts at 300, and each expected balance follows from the one before.
 */
package Welberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: the shop behind door 3 buys and sells; the medicine shop behind door 5 sells medicine. */
public class ShopTest {
    /**
     * Copies only the first visibleCount entries, because the array can be longer than what is
     * shown.
     */
    static int[] list() {
        GameScreen hud = Phone.hud();
        int[] shown = new int[Phone.num(hud, "visibleCount")];
        System.arraycopy((int[]) Phone.get(hud, "visibleIndices"), 0, shown, 0, shown.length);
        return shown;
    }

    @Test
    public void buyingAndSellingInBothShops() {
        GameScreen2 screen = Phone.newGame();
        screen.enterArea(1);
        Phone.place(16, 9);
        Phone.hold(Phone.UP, "the shop", () -> GameScreen.screenMode == 8);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, GameScreen.screenMode);
        assertArrayEquals("weapons", new int[] {10, 12, 13, 14}, list());
        // Buying item 10 takes silver from 300 to 200, so it costs 100.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(200, GameScreen.silver);
        assertEquals(1, GameScreen.itemCounts[10]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        // Item 12 costs 600, more than the 200 left, so nothing is bought.
        assertEquals("600 is too dear", 0, GameScreen.itemCounts[12]);
        Phone.press(Phone.RIGHT);
        assertArrayEquals("armour", new int[] {2, 3, 4, 7, 8, 23}, list());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenMode);

        Phone.place(16, 9);
        Phone.hold(Phone.UP, "the shop", () -> GameScreen.screenMode == 8);
        // In the shop, the right soft key opens selling (mode 11), which lists only the item 10
        // just bought.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, GameScreen.screenMode);
        assertArrayEquals(new int[] {10}, list());
        // Selling item 10 brings silver back to 300 and empties the list.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(300, GameScreen.silver);
        assertEquals(0, list().length);
        Phone.press(Phone.RIGHT_SOFT);

        Phone.place(15, 12);
        Phone.hold(Phone.UP, "the medicine shop", () -> GameScreen.screenMode == 12);
        Phone.waitFor("event 25", () -> !screen.isDialogDone());
        Phone.closeTexts();
        assertArrayEquals(new int[] {0, 1}, list());
        // Buying item 0 costs 30: silver goes from 300 to 270, and the count from 5 to 6.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(270, GameScreen.silver);
        assertEquals(6, GameScreen.itemCounts[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenMode);
    }
}
