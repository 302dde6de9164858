package Welberel;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CatMID in MicroEmulator's headless phone (record stores in memory) and presses its keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "Welberel.CatMID"});
        waitFor("the canvas", () -> CatMID.game != null && current() == CatMID.game);
    }

    /** Starts the phone, skips the splash and waits for the title menu. */
    static void title() {
        start();
        press(UP);
        waitFor("the title", () -> (Integer) get(CatMID.game, "state") == 21 && (Boolean) get(CatMID.game, "menuOpen"));
    }

    /** With the game menu open, picks item (0-based) with the arrows and the left soft key. */
    static void pick(int item) {
        while ((Integer) get(CatMID.game, "selFrame") != item) press(DOWN);
        press(LEFT_SOFT);
    }

    /** A fresh game with the opening text closed. */
    static GameScreen2 newGame() {
        title();
        return play();
    }

    /** Picks 新游戏 on the title and closes the opening text. */
    static GameScreen2 play() {
        pick(1);
        GameScreen2 screen = screen();
        waitFor("the opening text", () -> !screen.isDialogDone());
        closeTexts();
        return screen;
    }

    static GameScreen2 screen() {
        waitFor("the game screen", () -> get(CatMID.game, "menu") != null);
        return (GameScreen2) get(CatMID.game, "menu");
    }

    static GameScreen hud() {
        return (GameScreen) get(screen(), "hud");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        pause(150);
    }

    /** Holds a key until the condition holds, then lets go; slow frames leave time to let go before the next step. */
    static void hold(int key, String what, Check check) {
        set(CatMID.game, "delay", 150);
        display().keyPressed(key);
        try {
            waitFor(what, check);
        } finally {
            display().keyReleased(key);
            set(CatMID.game, "delay", 60);
            pause(150);
        }
    }

    /** Holds a key until the hero stops moving, and returns where he stopped as {x, y}. */
    static int[] holdUntilStopped(int key) {
        GameScreen2 screen = screen();
        set(CatMID.game, "delay", 150);
        display().keyPressed(key);
        int[] at = {-1, -1};
        try {
            for (int still = 0; still < 8; pause(100)) {
                int[] now = {num(screen, "playerX"), num(screen, "playerY")};
                still = now[0] == at[0] && now[1] == at[1] ? still + 1 : 0;
                at = now;
            }
        } finally {
            display().keyReleased(key);
            set(CatMID.game, "delay", 60);
            pause(150);
        }
        return at;
    }

    /** Presses the right soft key until no text is shown. */
    static void closeTexts() {
        GameScreen2 screen = screen();
        for (int i = 0; i < 20 && !screen.isDialogDone(); i++) press(RIGHT_SOFT);
        waitFor("the texts to close", screen::isDialogDone);
    }

    /** Moves the hero to tile (col, row) of the current map, standing at the tile's centre. */
    static void place(int col, int row) {
        placePx(col * 24 + 12, row * 24 + 12);
    }

    static void placePx(int x, int y) {
        GameScreen2 screen = screen();
        set(screen, "playerX", x);
        set(screen, "playerY", y);
        screen.centerOn(x, y);
    }

    /** Walks into whatever stands ahead until a battle starts. */
    static void engage(int key) {
        GameScreen2 screen = screen();
        hold(key, "a battle", () -> num(screen, "gameState") == 2);
    }

    /**
     * Plays the battle as a player would, with the game running fast: the hero under the cursor is
     * picked, 攻击 is chosen, and the first enemy is the target. Returns when the map shows again.
     */
    static void fight() {
        GameScreen2 screen = screen();
        GameScreen hud = hud();
        set(CatMID.game, "delay", 10);
        long end = System.currentTimeMillis() + 120000;
        try {
            while (num(screen, "gameState") == 2 && System.currentTimeMillis() < end) {
                if (!screen.isDialogDone()) press(RIGHT_SOFT);
                else if (GameScreen.battlePhase == 0 || GameScreen.battlePhase == 1 || GameScreen.battlePhase == 2) press(LEFT_SOFT);
                else if (GameScreen.battlePhase == 3) {
                    focusAttack(hud);
                    press(LEFT_SOFT);
                }
                else pause(20);
            }
        } finally {
            set(CatMID.game, "delay", 60);
        }
        if (num(screen, "gameState") == 2) throw new AssertionError("the battle did not end");
    }

    /** Moves the command cross's focus back to 攻击: left from every button but 物品, which needs right. */
    static void focusAttack(GameScreen hud) {
        if (num(hud, "buttonFocus") != 0) press(num(hud, "buttonFocus") == 3 ? RIGHT : LEFT);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.holds()) return;
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field field = field(owner, name);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
