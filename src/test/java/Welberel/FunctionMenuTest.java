/*
 * Walks one new game through the function menu, which the right soft key opens as screenMode 2,
 * checking the mode and the hero's state after each step. It goes through 属性 (3), 技能 (4), 装备 (5)
 * and 物品 (6), then activates the second hero to reach the hero choice (13). Each section is left
 * with the right soft key before DOWN moves to the next entry, so the order of presses matters.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 13: the function menu's 属性, 技能, 装备 and 物品. */
public class FunctionMenuTest {
    @Test
    public void attributesSkillsEquipmentAndItems() {
        GameScreen2 screen = Phone.newGame();
        GameScreen hud = Phone.hud();
        BattleState hero = GameScreen.heroes[0];
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameScreen.screenMode);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameScreen.screenMode);
        // With no points the page starts at 4. After 100 experience brings points, it starts at 0.
        assertEquals("no points: stats only", 4, Phone.num(hud, "pageStart"));
        Phone.press(Phone.RIGHT_SOFT);
        hero.changeStat(1, 100);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.num(hud, "pageStart"));
        // The left soft key, three RIGHT presses and the left soft key spend both points on
        // attribute 0, taking it to 22.
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("配点 spends both points", 22, hero.getAttribute(0));
        assertEquals(0, hero.getPoints());
        Phone.press(Phone.RIGHT_SOFT);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameScreen.screenMode);
        // Only one skill is listed, at index 0, which the message names 妙手空空.
        assertEquals("only 妙手空空 is learned", 1, Phone.num(hud, "visibleCount"));
        assertEquals(0, ((int[]) Phone.get(hud, "visibleIndices"))[0]);
        Phone.press(Phone.RIGHT_SOFT);

        // Gives one each of items 10, 12 and 13 so that the 装备 list has entries.
        GameScreen.itemCounts[10] = 1;
        GameScreen.itemCounts[12] = 1;
        GameScreen.itemCounts[13] = 1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, GameScreen.screenMode);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("青钢刺 is 云青青's", 2, Phone.num(hud, "visibleCount"));
        // The second entry is refused, and weapon slot 2 stays at -1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("玄铁剑 needs rank 3", -1, hero.getEquipped(2));
        // Equipping the first entry puts item 10 in slot 2 and takes it out of the inventory.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, hero.getEquipped(2));
        assertEquals(0, GameScreen.itemCounts[10]);
        Phone.press(Phone.RIGHT_SOFT);

        // The potion is used after stat 2 loses 50, and the assert expects 50 + 30 + 5 afterwards.
        hero.changeStat(2, -50);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, GameScreen.screenMode);
        while (Phone.num(hud, "categoryIndex") != 2) Phone.press(Phone.RIGHT);
        assertEquals(0, ((int[]) Phone.get(hud, "visibleIndices"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameScreen.itemCounts[0]);
        assertEquals(50 + 30 + 5, hero.getStatCurrent(2));
        Phone.press(Phone.RIGHT_SOFT);

        // With two active heroes, 物品 first asks which hero. DOWN picks the second one, and
        // choiceIndex becomes 1.
        GameScreen.heroes[1].setActive(true);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("two heroes: pick one first", 13, GameScreen.screenMode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, GameScreen.screenMode);
        assertEquals(1, Phone.num(hud, "choiceIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenMode);
        // Two right soft presses return to the map, and input is no longer locked.
        assertFalse(GameScreen2.inputLocked);
    }
}
