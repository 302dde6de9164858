/*
 * Picks 退出, item 5, from the title, waits until CatMID.app is null, and checks that the canvas is
 * no longer shown.
 */
package Welberel;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 6: 退出 ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitEndsTheMidlet() {
        Phone.title();
        Phone.pick(5);
        Phone.waitFor("the MIDlet to end", () -> CatMID.app == null);
        assertNull(CatMID.app);
        assertNotSame(CatMID.game, Phone.current());
    }
}
