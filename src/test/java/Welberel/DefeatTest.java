/*
 * Leaves the hero with 1 in stat 2 and walks into a foe. Phone.fight plays the battle to a loss.
 * The test then checks that the text shown is event 30's and that closing it reaches canvas state
 * 21, the title state that Phone.title waits for.
 */
package Welberel;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 12: a lost battle plays event 30 and returns to the title. */
public class DefeatTest {
    @Test
    public void defeatPlaysEventThirtyAndReturnsToTheTitle() {
        GameScreen2 screen = Phone.newGame();
        // Subtracting the current value minus 1 leaves exactly 1, whatever the starting amount.
        GameScreen.heroes[0].changeStat(2, -GameScreen.heroes[0].getStatCurrent(2) + 1);
        Phone.placePx(2 * 24, 18 * 24);
        Phone.engage(Phone.UP);
        Phone.fight();
        Phone.waitFor("event 30", () -> !screen.isDialogDone());
        assertArrayEquals(screen.loadDialogLines(30), (String[]) Phone.get(screen, "dialogLines"));
        Phone.closeTexts();
        Phone.waitFor("the title", () -> Phone.num(CatMID.game, "state") == 21);
    }
}
