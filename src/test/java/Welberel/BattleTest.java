/*
 * Plays real battles in the headless phone. start() makes one new game that both tests share, so
 * stats, items and foes carry over from one test to the next. Each test places the hero below a
 * foe and walks UP into it through Phone.engage. It then either lets Phone.fight play out the
 * whole battle, or steers each round with command and nextRound. command waits for the command
 * cross, moves focus to the wanted button and confirms it. nextRound runs fast frames until the
 * round is over.
 */
package Welberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: battles started by touching a foe, their commands, victory and defeat. */
public class BattleTest {
    static GameScreen2 screen;
    static GameScreen hud;

    @BeforeClass
    public static void start() {
        screen = Phone.newGame();
        hud = Phone.hud();
    }

    /**
     * Buttons are 0 攻击, 1 防御, 2 绝招, 3 物品 and 4 逃跑. keys[0] is never used, because 攻击 needs no
     * move. If the battle sits at phase 0 instead of 3, the left soft key is pressed first. The
     * buttonFocus assert checks that the arrow landed on the intended button.
     */
    static void command(int button) {
        Phone.waitFor("the command cross", () -> GameScreen.battlePhase == 3 || GameScreen.battlePhase == 0);
        if (GameScreen.battlePhase == 0) Phone.press(Phone.LEFT_SOFT);
        // from 攻击 (0): right 绝招, up 防御, left 物品, down 逃跑
        int[] keys = {0, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.DOWN};
        Phone.focusAttack(hud);
        if (button != 0) Phone.press(keys[button]);
        assertEquals(button, Phone.num(hud, "buttonFocus"));
        Phone.press(Phone.LEFT_SOFT);
    }

    static void nextRound() {
        // Frames run at a delay of 10 while waiting for phase 0, then go back to 60, the normal
        // delay that Phone also restores.
        Phone.set(CatMID.game, "delay", 10);
        Phone.waitFor("the next round", () -> GameScreen.battlePhase == 0);
        Phone.set(CatMID.game, "delay", 60);
    }

    @Test
    public void touchingAFoeFightsItToVictory() {
        screen.enterArea(0);
        Phone.placePx(9 * 24, 21 * 24 + 6);
        Phone.engage(Phone.UP);
        assertEquals(9, GameScreen.screenMode);
        assertEquals(3, GameScreen.battlePhase);
        assertEquals(1, Phone.num(hud, "enemyCount"));
        int silver = GameScreen.silver;
        Phone.fight();
        // The won fight leaves stat 1 at 225. The foe's entity slot then reads -1, and screenMode
        // returns to 0.
        assertEquals("experience", 225, GameScreen.heroes[0].getStatCurrent(1));
        assertTrue(GameScreen.silver >= silver);
        assertEquals("the foe is gone", -1, GameScreen2.entityTable[0][2][2]);
        assertEquals(0, GameScreen.screenMode);
    }

    @Test
    public void potionsDefenceSkillsThrownItemsAndFlight() {
        screen.enterArea(0);
        BattleState hero = GameScreen.heroes[0];
        // Taking 50 off stat 2 leaves room to heal, so the wait for a value above 50 proves the
        // potion worked.
        hero.changeStat(2, -50);
        Phone.placePx(6 * 24, 21 * 24 + 6);
        Phone.engage(Phone.UP);

        // the other test's victory may have dropped a 金创药
        int potions = GameScreen.itemCounts[0];
        // 物品 leads to phase 5, and the left soft key uses the first item listed. One 金创药 is spent.
        command(3);
        assertEquals(5, GameScreen.battlePhase);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(potions - 1, GameScreen.itemCounts[0]);
        Phone.waitFor("金创药 heals", () -> hero.getStatCurrent(2) > 50);
        nextRound();

        int hp = hero.getStatCurrent(2);
        // The foe's hit in the following round costs exactly 1 while 防御 is chosen.
        command(1);
        nextRound();
        assertEquals("defending takes 1", hp - 1, hero.getStatCurrent(2));

        // With 内力 drained to 0, confirming the skill shows event 31's text instead. After 25 is
        // added back, the skill goes through and leaves 5, so it costs 20.
        hero.changeStat(3, -100);
        command(2);
        assertEquals(4, GameScreen.battlePhase);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("event 31", () -> !screen.isDialogDone());
        assertArrayEquals(screen.loadDialogLines(31), (String[]) Phone.get(screen, "dialogLines"));
        Phone.closeTexts();
        hero.changeStat(3, 25);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the skill's cost", () -> hero.getStatCurrent(3) == 5);
        nextRound();

        GameScreen.itemCounts[16] = 1;
        command(3);
        while (((int[]) Phone.get(hud, "visibleIndices"))[Phone.num(hud, "cursorRow")] != 16) Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameScreen.itemCounts[16]);
        Phone.waitFor("the thrown item's hit", () -> GameScreen.battlePhase > 5);
        nextRound();

        // After 逃跑 the map returns with gameState 0, and the foe's entry is not cleared.
        command(4);
        Phone.waitFor("the flight", () -> Phone.num(screen, "gameState") == 0);
        assertTrue("the foe stays", GameScreen2.entityTable[0][1][2] != -1);
    }
}
