/*
 * Runs menu items 2 and 4 in turn. For each, it opens the game menu, picks the item, and checks
 * the form's title and that the canvas is paused. It then fires a 了解 command straight at the form
 * and waits until the canvas is shown and unpaused again.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 5: 帮助 and 制作组 show a form whose command 了解 returns to the game. */
public class FormsTest {
    @Test
    public void helpAndCreditsReturnToThePausedGame() {
        Phone.newGame();
        for (int item : new int[] {2, 4}) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.pick(item);
            Phone.waitFor("the form", () -> Phone.current() instanceof Form);
            Form form = (Form) Phone.current();
            assertEquals(item == 2 ? "帮助" : "制作组", form.getTitle());
            assertEquals(true, Phone.get(CatMID.game, "paused"));
            // A new Command with label 了解 and type 3 (Command.CANCEL) goes straight to the
            // display's commandAction, as if the user had chosen it.
            Phone.display().commandAction(new javax.microedition.lcdui.Command("了解", 3, 1), form);
            Phone.waitFor("the game", () -> Phone.current() == CatMID.game);
            assertSame(CatMID.game, Phone.current());
            Phone.waitFor("the game to go on", () -> !(Boolean) Phone.get(CatMID.game, "paused"));
        }
    }
}
