package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash counts down and any key skips it to the title with the game menu open. */
public class StartTest {
    @Test
    public void splashLeadsToTheTitleMenu() {
        Phone.start();
        MainCanvas canvas = CatMID.game;
        assertEquals(23, Phone.num(canvas, "state"));
        assertNotNull("splash logo", Phone.get(canvas, "m_languageLogo"));
        assertTrue(Phone.num(canvas, "m_loadingDelay") > 1);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the title menu", () -> Phone.num(canvas, "state") == 21 && (Boolean) Phone.get(canvas, "menuOpen"));
        assertNotNull("title logo", Phone.get(canvas, "m_languageLogo"));
        assertEquals(6, ((String[]) Phone.get(canvas, "menuItems")).length);
    }
}
