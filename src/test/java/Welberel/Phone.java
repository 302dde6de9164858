package Welberel;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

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
        while ((Integer) get(CatMID.game, "selectedItem") != item) press(DOWN);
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
        waitFor("the game screen", () -> get(CatMID.game, "screen") != null);
        return (GameScreen2) get(CatMID.game, "screen");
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

    /** Presses and lets go of a key; returns once the phone has handled both. */
    static void press(int key) {
        DisplayAccess phone = display();
        phone.keyPressed(key);
        phone.keyReleased(key);
        handled(phone);
    }

    /** Waits until the phone's event thread has handled every key handed to it so far. */
    static void handled(DisplayAccess phone) {
        CountDownLatch done = new CountDownLatch(1);
        phone.getDisplay().callSerially(done::countDown);
        poll("the phone to handle the key", () -> done.getCount() == 0 || CatMID.app == null);
    }

    /** Waits until the game loop sleeps between frames, so that the frame it was in has ended. */
    static void idle() {
        poll("the game loop's frame", () -> {
            Thread loop = CatMID.game == null ? null : (Thread) get(CatMID.game, "m_GameThread");
            return loop == null || loop.getState() == Thread.State.TIMED_WAITING || loop.getState() == Thread.State.TERMINATED;
        });
    }

    /** Lets go of a held key, then waits for the phone and the frame in hand, and sets normal frames again. */
    static void letGo(int key) {
        display().keyReleased(key);
        handled(display());
        idle();
        set(CatMID.game, "delay", 60);
    }

    /** Holds a key until the condition holds, then lets go; slow frames leave time to let go before the next step. */
    static void hold(int key, String what, Check check) {
        set(CatMID.game, "delay", 150);
        display().keyPressed(key);
        try {
            waitFor(what, check);
        } finally {
            letGo(key);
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
            letGo(key);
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
     * Waits for the battle, then plays it as a player would, with the game running fast: the hero
     * under the cursor is picked, 攻击 is chosen, and the first enemy is the target. Returns when
     * the map shows again.
     */
    static void fight() {
        GameScreen2 screen = screen();
        GameScreen hud = hud();
        waitFor("a battle", () -> num(screen, "gameState") == 2);
        set(CatMID.game, "delay", 10);
        long end = System.currentTimeMillis() + 120000;
        try {
            while (num(screen, "gameState") == 2 && System.currentTimeMillis() < end) {
                // a text shown as the battle ends, like the defeat's, is the map's and stays
                if (!screen.isDialogDone() && GameScreen.screenMode == 9) press(RIGHT_SOFT);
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
        idle();
    }

    /** Moves the command cross's focus back to 攻击: left from every button but 物品, which needs right. */
    static void focusAttack(GameScreen hud) {
        if (num(hud, "buttonFocus") != 0) press(num(hud, "buttonFocus") == 3 ? RIGHT : LEFT);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Looks again and again for ms milliseconds: the condition must hold at every look. */
    static void stays(String what, long ms, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; pause(20)) {
            if (!check.holds()) throw new AssertionError(what);
        }
    }

    /** Polls the condition with a time limit, then lets the game loop end the frame that it may be in. */
    static void waitFor(String what, Check check) {
        poll(what, check);
        idle();
    }

    private static void poll(String what, Check check) {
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
