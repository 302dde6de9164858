package Welberel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 15: the game loop waits while the canvas is hidden and goes on when it shows again. */
public class PauseTest {
    @Test
    public void hiddenCanvasPausesTheGame() {
        Phone.newGame();
        GameScreen hud = Phone.hud();
        Phone.display().setCurrent(new Form("来电"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.get(CatMID.game, "paused"));
        int frame = Phone.num(hud, "bobIndex");
        Phone.pause(300);
        assertEquals(frame, Phone.num(hud, "bobIndex"));
        Phone.display().setCurrent(CatMID.game);
        Phone.waitFor("the game to go on", () -> Phone.num(hud, "bobIndex") != frame);
    }
}
