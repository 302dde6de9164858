/*
 * Tests item spots in one shared new game. The first test walks onto a silver spot on map 0 and
 * checks the gain and the text. It walks over the spot again for nothing, then saves, writes a
 * kind back into the spot and loads, to see the taken mark return. The second test calls
 * collectItem directly on maps 2 and 5.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: walking onto a pick-up gives it once, with a text, and it stays taken. */
public class PickupTest {
    static GameScreen2 screen;

    @BeforeClass
    public static void start() {
        screen = Phone.newGame();
    }

    /**
     * Reads byte 2 of a spot's entry. The asserts treat -1 as taken.
     */
    static byte kind(int map, int spawn) {
        return ((byte[][][]) Phone.get(screen, "itemSpawns"))[map][spawn][2];
    }

    @Test
    public void silverIsPickedUpOnceAndStaysTakenThroughSaveAndLoad() {
        screen.enterArea(0);
        int silver = GameScreen.silver;
        Phone.place(2, 14);
        Phone.hold(Phone.UP, "the pick-up text", () -> !screen.isDialogDone());
        int gained = GameScreen.silver - silver;
        // The gain must be 50, 100, 150, 200 or 250.
        assertTrue(gained >= 50 && gained <= 250 && gained % 50 == 0);
        assertTrue(((String[]) Phone.get(screen, "dialogLines"))[0].contains("银子"));
        assertEquals(-1, kind(0, 2));
        Phone.closeTexts();

        Phone.place(2, 14);
        // Holding UP until y is below 288 walks back across the spot, and silver must not change.
        Phone.hold(Phone.UP, "walking over the taken spot", () -> Phone.num(screen, "playerY") < 12 * 24);
        assertEquals(silver + gained, GameScreen.silver);

        // Saves with item 3, then sets the kind to 2 by hand, so only the load through item 0 can
        // bring back -1.
        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(3);
        ((byte[][][]) Phone.get(screen, "itemSpawns"))[0][2][2] = 2;
        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(0);
        Phone.waitFor("the load", () -> kind(0, 2) == -1);
    }

    @Test
    public void potionsComeFromTheirSpotsOnMapsTwoAndFive() {
        screen.enterArea(2);
        int potions = GameScreen.itemCounts[0];
        // collectItem returns true once for (17, 8) and false the second time. Spot (5, 5) on map
        // 5 gives nothing.
        assertTrue(screen.collectItem(17, 8));
        assertEquals(potions + 1, GameScreen.itemCounts[0]);
        assertFalse("taken once", screen.collectItem(17, 8));
        Phone.closeTexts();
        screen.enterArea(5);
        int pills = GameScreen.itemCounts[1];
        assertTrue(screen.collectItem(22, 15));
        assertEquals(pills + 1, GameScreen.itemCounts[1]);
        assertTrue(((String[]) Phone.get(screen, "dialogLines"))[0].contains("小还丹"));
        Phone.closeTexts();
        assertFalse("no spot there", screen.collectItem(5, 5));
    }
}
