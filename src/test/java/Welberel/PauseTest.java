package Welberel;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 15: the game loop waits while the canvas is hidden and goes on when it shows again. */
public class PauseTest {
    @Test
    public void hiddenCanvasPausesTheGame() throws Exception {
        Phone.newGame();
        GameScreen hud = Phone.hud();
        Phone.display().setCurrent(new Form("来电"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.get(CatMID.game, "paused"));
        int frame = Phone.num(hud, "bobIndex");
        Phone.stays("the game waits", 300, () -> Phone.num(hud, "bobIndex") == frame);
        Phone.display().setCurrent(CatMID.game);
        Phone.waitFor("the game to go on", () -> Phone.num(hud, "bobIndex") != frame);
    }
}
