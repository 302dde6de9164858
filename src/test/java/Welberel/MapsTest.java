/*
 * Tests map changes by placing the hero next to an exit and holding an arrow until currentMap
 * changes. The resulting map, pixel position and facing are compared with arrival(). All tests
 * share the one new game from start(). Because walkOut calls enterArea only when the map differs,
 * each test starts wherever the one before it left the hero. The west way from map 0 depends on
 * entityTable[1][0][7], which one test sets and then clears.
 */
package Welberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: exits load the other map at its arrival cell, and map 1's doors lead in. */
public class MapsTest {
    static GameScreen2 screen;

    @BeforeClass
    public static void start() {
        screen = Phone.newGame();
    }

    /** From map `from` at tile (col, row), holds `key` until the map changes; returns {map, x, y, facing}. */
    static int[] walkOut(int from, int col, int row, int key) {
        // Reloads the area only when the hero is on another map.
        if (Phone.num(screen, "currentMap") != from) screen.enterArea(from);
        Phone.place(col, row);
        Phone.hold(key, "map " + from + " to change", () -> Phone.num(screen, "currentMap") != from);
        return new int[] {Phone.num(screen, "currentMap"), Phone.num(screen, "playerX"), Phone.num(screen, "playerY"),
            Phone.num(screen, "direction")};
    }

    /** The arrival pixel {map, x, y, facing}: the step that crossed the exit goes on one step in the new facing. */
    static int[] arrival(int map, int x, int y, int facing) {
        // Facings 0 to 3 move x by -4 or +4, or y by -4 or +4, in that order. For example,
        // arrival(1, 552, 216, 0) gives {1, 548, 216, 0}.
        return new int[] {map, x + new int[] {-4, 4, 0, 0}[facing], y + new int[] {0, 0, -4, 4}[facing], facing};
    }

    @Test
    public void walkingIntoAnExitLoadsTheOtherMap() {
        assertArrayEquals(arrival(1, 23 * 24, 9 * 24, 0), walkOut(0, 22, 13, Phone.RIGHT));
    }

    @Test
    public void everyExitArrivesAtItsCell() {
        assertArrayEquals(arrival(1, 12 * 24, 19 * 24, 0), walkOut(0, 22, 3, Phone.RIGHT));
        assertArrayEquals(arrival(1, 1 * 24, 9 * 24, 1), walkOut(0, 1, 19, Phone.LEFT));
        assertArrayEquals(arrival(0, 23 * 24, 5 * 24, 0), walkOut(1, 11, 19, Phone.DOWN));
        assertArrayEquals(arrival(0, 23 * 24, 14 * 24, 0), walkOut(1, 22, 8, Phone.RIGHT));
        assertArrayEquals(arrival(0, 1 * 24, 19 * 24, 1), walkOut(1, 1, 9, Phone.LEFT));
        assertArrayEquals(arrival(2, 1 * 24, 20 * 24, 1), walkOut(1, 11, 1, Phone.UP));
        assertArrayEquals(arrival(1, 12 * 24, 1 * 24, 3), walkOut(2, 2, 20, Phone.LEFT));
        assertArrayEquals(arrival(0, 1 * 24, 1 * 24, 1), walkOut(5, 22, 7, Phone.RIGHT));
    }

    @Test
    public void theWestWayOpensOnlyAfterTheFightOnMapOne() {
        screen.enterArea(0);
        // With the flag at 0, walking left from tile (1, 1) shows event 28 and stays on map 0.
        Phone.place(1, 1);
        Phone.hold(Phone.LEFT, "event 28", () -> !screen.isDialogDone());
        assertArrayEquals(screen.loadDialogLines(28), (String[]) Phone.get(screen, "dialogLines"));
        Phone.closeTexts();
        assertEquals(0, Phone.num(screen, "currentMap"));
        // Setting the flag to 1 opens the way to map 5. It is reset afterwards so that later steps
        // see 0.
        GameScreen2.entityTable[1][0][7] = 1;
        assertArrayEquals(arrival(5, 23 * 24, 8 * 24 - 12, 0), walkOut(0, 1, 1, Phone.LEFT));
        GameScreen2.entityTable[1][0][7] = 0;
    }

    @Test
    public void mapOneDoorsLeadToTheHouseAndTheShops() {
        // Through this door the hero lands exactly on (96, 120), facing 2, with no extra step.
        assertArrayEquals("a door blocks the step", new int[] {3, 4 * 24, 5 * 24, 2}, walkOut(1, 8, 12, Phone.UP));
        assertArrayEquals(arrival(1, 9 * 24, 12 * 24, 3), walkOut(3, 4, 5, Phone.DOWN));

        // Tile (16, 9) going up opens screenMode 8. Two right soft presses return to 0.
        Phone.place(16, 9);
        Phone.hold(Phone.UP, "the shop", () -> GameScreen.screenMode == 8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenMode);

        // Tile (15, 12) going up opens screenMode 12, which shows event 25.
        Phone.place(15, 12);
        Phone.hold(Phone.UP, "the medicine shop", () -> GameScreen.screenMode == 12);
        Phone.waitFor("event 25", () -> !screen.isDialogDone());
        assertArrayEquals(screen.loadDialogLines(25), (String[]) Phone.get(screen, "dialogLines"));
    }
}
