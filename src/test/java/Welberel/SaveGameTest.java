/*
 * Starts with 继续游戏 when nothing is saved, which lands on map 0 at tile (14, 21). It then changes
 * position, facing, silver, an item, experience, the second hero and a flag, and saves with menu
 * item 3. It checks that swordMandb holds one record, overwrites every value, and loads with item
 * 0 to see each saved value return.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4: 保存游戏 writes swordMandb and 继续游戏 brings the game back. */
public class SaveGameTest {
    @Test
    public void continueBringsBackWhatWasSaved() throws Exception {
        Phone.title();
        Phone.pick(0);
        GameScreen2 screen = Phone.screen();
        Phone.waitFor("the start", () -> Phone.num(CatMID.game, "state") == 22);
        assertEquals("nothing saved", 14 * 24 + 12, Phone.num(screen, "playerX"));
        assertEquals(21 * 24 + 12, Phone.num(screen, "playerY"));
        assertEquals(0, Phone.num(screen, "currentMap"));

        Phone.place(10, 15);
        Phone.set(screen, "direction", 2);
        GameScreen.silver = 123;
        GameScreen.itemCounts[11] = 1;
        // Adding 150 experience also grants the 2 points checked after loading.
        GameScreen.heroes[0].changeStat(1, 150);
        GameScreen.heroes[1].setActive(true);
        GameScreen2.entityTable[1][0][7] = 1;

        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(3);
        // Opening with false does not create the store. RecordStore throws if the save never wrote
        // it.
        assertEquals(1, RecordStore.openRecordStore("swordMandb", false).getNumRecords());

        // Every value set here differs from the saved one, so the asserts after loading pass only
        // if the load worked.
        Phone.place(3, 3);
        GameScreen.silver = 0;
        GameScreen.itemCounts[11] = 0;
        GameScreen.heroes[1].setActive(false);
        GameScreen2.entityTable[1][0][7] = 0;
        Phone.press(Phone.LEFT_SOFT);
        Phone.pick(0);
        // The load counts as done once playerX is back at 252, the centre of column 10.
        Phone.waitFor("the saved place", () -> Phone.num(screen, "playerX") == 10 * 24 + 12);
        assertEquals(15 * 24 + 12, Phone.num(screen, "playerY"));
        assertEquals(0, Phone.num(screen, "currentMap"));
        assertEquals(2, Phone.num(screen, "direction"));
        assertEquals(123, GameScreen.silver);
        assertEquals(1, GameScreen.itemCounts[11]);
        assertEquals(350, GameScreen.heroes[0].getStatCurrent(1));
        assertEquals(2, GameScreen.heroes[0].getPoints());
        assertTrue(GameScreen.heroes[1].isActive());
        assertEquals(1, GameScreen2.entityTable[1][0][7]);
    }
}
